/*
 * Implements a screen that changes the transaction PIN on the server. The code is taken from a
 * PassCodeView, checked locally to be 4 to 6 characters, and then posted to the "change-pin" API
 * together with the stored auth parameters. A modal loading dialog stays up until the callback
 * returns. Success shows a toast and closes the screen. A rejected request or an unreadable
 * response is shown in an error dialog. The Save item appears only once at least 4 characters are
 * typed.
 */
package com.w38s.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTrxActivity extends AppCompatActivity {

    Context context;
    PassCodeView passCodeView;
    MenuItem saveMenuItem;

    private void submitPin() {
        String pin = passCodeView.getPassCodeText();
        // The same inclusive 4 to 6 range as the app PIN screen; for example, a 3-digit entry
        // never reaches the server.
        if (pin != null && pin.length() >= 4 && pin.length() <= 6) {

            AppPreferences appPreferences = AppPreferences.getInstance(context);

            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            // The dialog cannot be cancelled, so no second request can start while one is pending;
            // both callbacks dismiss it.
            builder.setCancelable(false);

            final LoadingDialog dialog = builder.build();
            dialog.show();

            Map<String, String> params = appPreferences.getAuthParams();
            // The PIN is sent under the key "pin_sms" next to the auth parameters; nothing is
            // stored locally here.
            params.put("pin_sms", pin);

            ApiClient apiClient = new ApiClient(this);
            apiClient.request(appPreferences.buildApiUrl("change-pin"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String errorMessage) {
                    dialog.dismiss();
                    // A null message dismisses the dialog without showing an error.
                    if (errorMessage != null) {
                        ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();

                    try {
                        // The response must be a JSON object with a boolean "success"; a missing
                        // key or invalid JSON lands in the catch below.
                        JSONObject object = new JSONObject(response);

                        if (object.getBoolean("success")) {
                            StyledToast.makeToast(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                            // Closes through the override below, so the slide-out animation plays.
                            onBackPressed();
                        } else {
                            ErrorDialogHelper.showErrorDialog(context, object.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                    }
                }
            });
        } else {
            // The error path only shows a toast and marks the view; no request is made.
            StyledToast.makeToast(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            passCodeView.setError(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide-in animation applied in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_trx_activity);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out );

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Init
        context = this;

        // Initialize Pass Code View
        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // This depends on saveMenuItem having been set by onCreateOptionsMenu before the
                // user types.
                saveMenuItem.setVisible(text.length() >= 4);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        saveMenuItem = menu.add(getString(R.string.save));
        saveMenuItem.setIcon(R.drawable.ic_check_white_24dp);
        // Hidden at first, so a submit cannot start before at least 4 characters exist.
        saveMenuItem.setVisible(false);
        saveMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection routed here submits, without checking which item was chosen.
        submitPin();
        return true;
    }
}
