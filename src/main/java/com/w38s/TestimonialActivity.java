/*
 * Shows a paged list of testimonials fetched from the API and loads the next page when the user
 * scrolls to the end. The RecyclerView sits inside a NestedScrollView, so two scroll listeners can
 * trigger loadNextPage. That method advances page and calls loadTestimonials, whose callback
 * appends results to the adapter, updates totalPages and clears loading. The fields page,
 * totalPages and loading are shared by these paths. loading is set before each load so a second
 * scroll event cannot start a duplicate request.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paketkuotadata.apk.R;
import com.w38s.adapter.TestimonialAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.Testimonial;
import com.w38s.utils.ApiClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends AppCompatActivity {
    TestimonialAdapter adapter;
    AppPreferences session;
    Context context;
    ApiClient apiClient;
    /**
     * One-based page to request next. loadNextPage raises it before the request and onError lowers
     * it again, so a failed page is requested again on the next trigger.
     */
    int page = 1;
    /**
     * Stays 0 until the first successful response, so page < totalPages is false and no further
     * page loads before page 1 arrives.
     */
    int totalPages = 0;
    boolean loading = false;
    /**
     * How close to the end the last visible item must be. With 1, a list of 20 items loads more
     * once position 19 is visible, since 20 <= 19 + 1.
     */
    int loadMoreItemsCount = 1;
    int totalItemCount, lastVisibleItem;
    ProgressBar progressBar;
    NestedScrollView nestedScrollView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimonial_activity);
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

        context = this;
        session = AppPreferences.getInstance(context);
        apiClient = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refreshing restarts the activity with its own intent and finishes this one, so the list
        // and all paging fields start over instead of being reloaded in place.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View view = v.getChildAt(0);
                // Child content height minus viewport height is the largest scrollY the view can
                // reach; for 2400 px of content in an 1800 px viewport, diff is 600.
                int diff = view.getMeasuredHeight() - v.getMeasuredHeight();
                // scrolled to the very bottom of the content
                if (scrollY == diff) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (page < totalPages && !loading && totalItemCount <= lastVisibleItem + loadMoreItemsCount) {
                        loading = true;
                        loadNextPage();
                    }
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Covers a first page too short to fill the screen, where the outer view cannot
                // scroll and so never reaches its bottom. Like the branch above, it sets loading
                // first.
                if (page < totalPages && !loading && rv.getHeight() <= nestedScrollView.getHeight()) {
                    loading = true;
                    loadNextPage();
                }
            }
        });

        loadTestimonials();
    }

    /**
     * Both callers set loading before calling this. It shows the footer progress bar, then in a
     * posted runnable scrolls to the bottom so the bar is in view, advances page and starts the
     * request.
     */
    private void loadNextPage() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                page++;
                loadTestimonials();
            }
        });
    }

    private void loadTestimonials() {
        // The session's auth parameters plus the page number form the request, and the reply is
        // read from its testimonial object.
        Map<String, String> params = session.getAuthParams();
        params.put("requests[testimonial][page]", String.valueOf(page));
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The full-screen progress layout covers only the first load; later pages use the
                // small progress bar instead.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // Updated from every successful response, so a change in the server's page
                        // count is picked up on the next scroll.
                        totalPages = object.getJSONObject("testimonial").getInt("pages");
                        JSONArray array = object.getJSONObject("testimonial").getJSONArray("results");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            testimonial.setUser(item.getBoolean("is_user"));
                            testimonial.setName(item.getString("name"));
                            testimonial.setPhone(item.getString("phone"));
                            testimonial.setMessage(item.getString("message"));
                            testimonial.setDate(item.getString("date"));
                            // Items are appended, so each page lands after the ones already shown.
                            adapter.addItem(testimonial);
                        }
                    } else {
                        // A reply with success false shows its message; no items are added and
                        // totalPages keeps its old value.
                        ErrorDialogHelper.showErrorDialog(context, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
                // Reached after a success, an unsuccessful reply or a parse error alike, so
                // loading is cleared in all three cases and a later scroll can trigger the next
                // load.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override public void onError(String message) {
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    // Undoes the increment from loadNextPage so the same page is requested again.
                    // Page 1 is never lowered, which keeps page at least 1.
                    page--;
                }
                ErrorDialogHelper.showErrorDialog(context, message, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
