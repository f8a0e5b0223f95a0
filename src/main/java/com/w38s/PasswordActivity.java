/*
 * Sends a password-reset request for a username or email and reports the server's answer.
 * submitReset checks that the input has at least four characters and shows a blocking loading
 * dialog. It then posts to the "forgot-password" endpoint the session's auth params, without the
 * auth username and token, plus "user". On success it shows a toast and either opens
 * LoginActivity, when no referrer was given, or goes back, when the referrer is "forgot_password".
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {
    private Context context;
    private TextInputEditText usernameInput;
    private TextInputLayout usernameLayout;
    private AppPreferences session;
    /**
     * From the intent; when non-null it hides the footer and changes where a successful reset
     * leads.
     */
    private String referrer;

    private void showMessage(String message) {
        ErrorDialogHelper.showErrorDialog(context, message, false);
    }

    private void submitReset() {
        // requireNonNull throws if the field has no Editable.
        final String username = Objects.requireNonNull(usernameInput.getText()).toString();
        // For example, "abc" has 3 characters, so the error is shown and no request is sent.
        if (username.length() < 4) {
            usernameLayout.setError(getString(R.string.error_usermail_length));
            usernameLayout.setErrorEnabled(true);
            return;
        }

        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();

        Map<String, String> params = session.getAuthParams();
        // The reset request is identified only by "user", so the logged-in credentials are dropped
        // from the copy of the params.
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("user", username);


        (new ApiClient(PasswordActivity.this)).request((session.buildApiUrl("forgot-password")), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                dialog.dismiss();
                showMessage(message);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        String msg = json.getString("message");

                        StyledToast.makeToast(context, msg, Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                        // With no referrer, the login screen opens with a right-side animation and
                        // this screen closes.
                        if (referrer == null) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.putExtra("animation", "right");
                            startActivity(intent);
                            finish();
                        } else {
                            // Any other non-null referrer leaves the user on this screen after the
                            // toast.
                            if (referrer.equals("forgot_password")) {
                                onBackPressed();
                                finish();
                            }
                        }
                    } else {
                        showMessage(json.getString("message"));
                    }
                } catch(JSONException je) {
                    showMessage(je.getMessage());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));

        context = this;
        session = AppPreferences.getInstance(this);
        usernameInput = findViewById(R.id.username);
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent(); // getParent do it twice because textInputEditText wrapped inside FrameLayout and finally TextInputLayout

        referrer = getIntent().getStringExtra("referrer");
        // A non-null referrer hides the footer, which holds the register link.
        if (referrer != null) {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReset();
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Back opens the login screen instead of popping the stack, then closes this screen.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("animation", "right");
                startActivity(intent);
                finish();
            }
        });
    }
}
