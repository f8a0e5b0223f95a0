/*
 * Implements a screen for changing the account password. password1 holds the new password,
 * password2 its confirmation and password3 the current password, as the request parameters show.
 * savePassword validates all three fields locally and shows errors on their layouts. Only when
 * every check passes does it post to the "change-password" API with the stored auth parameters,
 * behind a modal loading dialog. The Save action in the toolbar triggers savePassword. On success
 * a toast is shown and the screen closes.
 */
package com.w38s.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the API callbacks and dialogs use it after the request returns.
     */
    Context context;

    TextInputEditText password1;
    TextInputEditText password2;
    TextInputEditText password3;

    private void savePassword() {
        String password1t = Objects.requireNonNull(password1.getText()).toString();
        // Reaching the TextInputLayout as the grandparent assumes the edit text sits in an inner
        // frame of the layout. The cast throws if the layout hierarchy changes.
        TextInputLayout password1TextInputLayout = (TextInputLayout) password1.getParent().getParent();

        String password2t = Objects.requireNonNull(password2.getText()).toString();
        TextInputLayout password2TextInputLayout = (TextInputLayout) password2.getParent().getParent();

        String password3t = Objects.requireNonNull(password3.getText()).toString();
        TextInputLayout password3TextInputLayout = (TextInputLayout) password3.getParent().getParent();

        // Every check below runs, rather than stopping at the first failure, so several fields can
        // show errors at once.
        boolean error = false;

        // The confirmation is compared only when the new password has at least 6 characters; a
        // short new password shows just the length error.
        if (password1t.length() < 6) {
            password1TextInputLayout.setError(getResources().getString(R.string.password_length_helper));
            password1TextInputLayout.setErrorEnabled(true);
            error = true;
        }  else if (!password2t.equals(password1t)) {
            password2TextInputLayout.setError(getString(R.string.error_confirm_password));
            password2TextInputLayout.setErrorEnabled(true);
            error = true;
        }

        if (password3t.length() < 6) {
            password3TextInputLayout.setError(getString(R.string.password_length_helper));
            password3TextInputLayout.setErrorEnabled(true);
            error = true;
        }

        // This check runs after the length check and overwrites field 1's message. Example: new
        // "abc" and current "abc" first set the length error on field 1, then replace it with the
        // same-password error, while field 3 keeps its own length error.
        if (password3t.equals(password1t)) {
            password1TextInputLayout.setError(getString(R.string.error_password_same));
            password1TextInputLayout.setErrorEnabled(true);
            error = true;
        }

        if (!error) {
            AppPreferences appPreferences = AppPreferences.getInstance(context);

            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.loading));
            // The dialog cannot be cancelled, which blocks a second submit while the request is
            // pending; both callbacks dismiss it.
            builder.setCancelable(false);

            final LoadingDialog dialog = builder.build();
            dialog.show();

            // The auth map is extended with the two passwords and sent as the request parameters.
            Map<String, String> params = appPreferences.getAuthParams();
            params.put("new_password", password1t);
            params.put("current_password", password3t);

            ApiClient apiClient = new ApiClient(this);
            apiClient.request(appPreferences.buildApiUrl("change-password"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String errorMessage) {
                    dialog.dismiss();
                    // A null message dismisses the dialog without showing an error.
                    if (errorMessage != null)
                        ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
                }

                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();

                    try {
                        JSONObject object = new JSONObject(response);

                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean; the catch below then shows the parser's message instead.
                        if (object.getBoolean("success")) {
                            StyledToast.makeToast(context, getString(R.string.password_change_ok), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                            // Closes the screen through the override below, so the slide-out
                            // animation plays.
                            onBackPressed();
                        } else {
                            ErrorDialogHelper.showErrorDialog(context, object.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the slide-in applied in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_password_activity);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out );

        password1 = findViewById(R.id.password1);
        password2 = findViewById(R.id.password2);
        password3 = findViewById(R.id.password3);

        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password flow uses a different activity, com.w38s.PasswordActivity,
                // which is told through the referrer extra which mode to open in.
                Intent intent = new Intent(context, com.w38s.PasswordActivity.class);
                intent.putExtra("referrer", "forgot_password");
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds a single item, and onOptionsItemSelected does not check which item was
        // chosen. Any item routed there runs savePassword.
        MenuItem item = menu.add(getString(R.string.save));
        item.setIcon(R.drawable.ic_check_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        savePassword();
        return true;
    }
}
