/*
 * Shows the terms of service screen. After wiring the toolbar's back navigation and
 * pull-to-refresh, it requests the tos entry from the API using the session's auth parameters.
 * Handling of the reply is handed to TosPageCallback, which is given the session, the web view,
 * the progress layout and this activity, passed as both context and activity.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.utils.ApiClient;

import java.util.Map;

public class TosActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refreshing restarts the activity with its own intent, so the whole request is simply
        // made again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        final AppPreferences session = AppPreferences.getInstance(this);
        final RelativeLayout layout = findViewById(R.id.progressLayout);
        final WebView wv = findViewById(R.id.webView);
        Map<String, String> params = session.getAuthParams();
        // This value names the entry this screen asks the get endpoint for.
        params.put("requests[0]", "tos");
        new ApiClient(this).request(session.buildApiUrl("get"), params, new TosPageCallback(this, session, wv, layout, this));
    }
}
