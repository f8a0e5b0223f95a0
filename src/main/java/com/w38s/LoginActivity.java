/*
 * Signs a user in with username and password, optionally attaching a GPS position and handling a
 * one-time-code step. submitLoginForm validates the fields, then either sends at once with empty
 * coordinates or goes through loginWithLocation, which waits up to five seconds for a fix.
 * sendLogin posts to the "login" endpoint. An empty "otp" in its results stores the token and
 * opens StartupActivity, while a non-empty one opens the code sheet built by showOtpDialog. A
 * complete code in that sheet clicks the login button again, and submitLoginForm sends the code in
 * place of the password, with passCodeView, otpCode, locationListener and loadingDialog carrying
 * state between these steps.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Context context;

    /**
     * Non-null while a GPS request is waiting; the first fix clears it, and the five-second
     * timeout only sends the login when it is still set.
     */
    LocationListener locationListener;

    /**
     * Set when the code sheet opens and cleared by its close button; while it is set, sendLogin
     * reports every failure inside the sheet instead of opening another one.
     */
    PassCodeView passCodeView;

    /**
     * Code typed into the sheet, waiting for submitLoginForm; it is consumed and set back to null
     * on the next validation that passes.
     */
    private String otpCode;

    private AppPreferences session;

    private TextInputLayout usernameLayout;
    private TextInputEditText usernameInput;

    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;

    /**
     * Kept so a successful login can dismiss the sheet before leaving the screen.
     */
    BottomSheetDialog otpSheet;

    /**
     * Created on first need and reused by the login requests so a second dialog is not stacked;
     * the code sheet checks it so it does not submit while a request is showing it.
     */
    LoadingDialog loadingDialog;

    private void showError(String message) {
        ErrorDialogHelper.showErrorDialog(context, message, false);
    }

    /**
     * Callers choose this path only when fine location is granted on M and above; the suppression
     * covers the direct requestLocationUpdates call.
     */
    @SuppressLint("MissingPermission")
    private void loginWithLocation(final String username, final String password) {
        if (loadingDialog == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // With GPS off, the login goes out immediately with empty coordinates.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsEnabled) {
            this.locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    LoginActivity.this.locationListener = null;

                    LoginActivity.this.sendLogin(
                        username,
                        password,
                        String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude())
                    );
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            // Asks for updates every 2000 ms with no minimum distance; only the first fix is used,
            // because the listener unregisters itself.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000,
                0.0f,
                this.locationListener
            );

            // without a fix in time, log in without a location
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The listener field works as a once-only flag: a fix that already arrived
                    // cleared it, so a late timeout sends nothing and the login is not sent twice.
                    if (LoginActivity.this.locationListener != null) {
                        locationManager.removeUpdates(LoginActivity.this.locationListener);
                        LoginActivity.this.locationListener = null;

                        LoginActivity.this.sendLogin(
                            username,
                            password,
                            "",
                            ""
                        );
                    }
                }
            }, 5000);
        } else {
            LoginActivity.this.sendLogin(
                username,
                password,
                "",
                ""
            );
        }
    }

    /**
     * Starts from the session's auth parameters, removes auth_username and auth_token, and adds
     * the typed username and password; latitude and longitude are empty strings when no fix is
     * used.
     */
    private void sendLogin(
        final String username,
        final String password,
        final String latitude, 
        final String longitude
    ) {
        if (loadingDialog == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
            builder.setMessage(getString(R.string.processing));
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        Map<String, String> body = session.getAuthParams();
        body.remove("auth_username");
        body.remove("auth_token");
        body.put("username", username);
        body.put("password", password);
        body.put("latitude", latitude);
        body.put("longitude", longitude);

        final ApiClient apiClient = new ApiClient(this);
        apiClient.request(session.buildApiUrl("login"), body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoginActivity.this.loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The username is stored on every successful response, so the form is
                        // prefilled next time even while the code step is still pending.
                        LoginActivity.this.session.setUsername(username);

                        JSONObject results = json.getJSONObject("results");
                        String loginCode = results.getString("otp");
                        String otpValue = results.has("otp_value") ? results.getString("otp_value") : null;
                        // An empty "otp" means there is no code step: the token is saved, the app
                        // PIN is reset to empty, and StartupActivity takes over. A non-empty value
                        // goes to showOtpDialog as loginCode.
                        if (loginCode.isEmpty()) {
                            LoginActivity.this.session.setToken(results.getString("token"));
                            LoginActivity.this.session.setPinApp("");

                            if (otpSheet != null && otpSheet.isShowing()) {
                                otpSheet.dismiss();
                            }
                            
                            LoginActivity.this.startActivity(new Intent(LoginActivity.this.context, StartupActivity.class));
                            LoginActivity.this.finish();
                        } else if (passCodeView == null) {
                            showOtpDialog(loginCode, otpValue);
                        } else {
                            StyledToast.makeToast(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                            passCodeView.setError(true);
                        }
                    } else {
                        String message = json.getString("message");
                        // A failure whose message contains "OTP" opens the sheet with the generic
                        // prompt; with the sheet already open, any failure is reported there as a
                        // wrong code, whatever the message says.
                        if (message.contains("OTP")) {
                            if (passCodeView == null) {
                                showOtpDialog(null, null);
                            } else {
                                StyledToast.makeToast(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        } else {
                            if (passCodeView == null) {
                                showError(message);
                            } else {
                                StyledToast.makeToast(context, getString(R.string.wrong_otp_code), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                                passCodeView.setError(true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                LoginActivity.this.loadingDialog.dismiss();
                showError(message);
            }
        });
    }

    /**
     * Chooses the prompt: with no loginCode it is otp_message_1; with loginCode and otpValue it is
     * otp_message_2 with {SOURCE} replaced by otpValue; with loginCode alone it is otp_message_3
     * with {SOURCE} replaced by loginCode. For example, loginCode "x" with otpValue null gives
     * otp_message_3 with "x" in place of {SOURCE}.
     */
    private void showOtpDialog(String loginCode, String otpValue) {
        String otpMessage = getString(R.string.otp_message_1);
        if (loginCode != null) {
            if (otpValue != null) {
                otpMessage = getString(R.string.otp_message_2)
                    .replace("{SOURCE}", otpValue);
            } else {
                otpMessage = getString(R.string.otp_message_3)
                    .replace("{SOURCE}", loginCode);
            }
        }

        otpSheet = new BottomSheetDialog(context);
        otpSheet.setCancelable(false);

        final View sheetView = View.inflate(context, R.layout.otp_dialog, null);

        TextView messageTextView = sheetView.findViewById(R.id.message);
        messageTextView.setText(otpMessage);

        // Assigning this field marks the sheet as open for sendLogin's response handling.
        passCodeView = sheetView.findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // At five characters the code is stored and the login button is clicked in code,
                // which runs submitLoginForm. The sheet only opens from sendLogin, which has
                // already created loadingDialog, and the isShowing check skips submission while a
                // request is still in flight.
                if (text.length() == 5) {
                    if (loadingDialog != null) {
                        if (!loadingDialog.isShowing()) {
                            otpCode = text;
                            findViewById(R.id.button).performClick();
                        }
                    }
                }
            }
        });

        sheetView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing passCodeView makes sendLogin open a new sheet the next time a code is
                // requested.
                passCodeView.reset();

                passCodeView = null;

                otpSheet.dismiss();
            }
        });

        otpSheet.setContentView(sheetView);
        otpSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                BottomSheetDialog dialog = (BottomSheetDialog) d;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    // Setting the peek height to the sheet's measured height shows the whole sheet
                    // at once instead of a partly collapsed one.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
                }
            }
        });
        otpSheet.show();
    }

    /**
     * Validation rules: the username must be 4 to 16 characters and the password 5 to 32, and the
     * password check is skipped while a code is pending. For example, a 3-letter username marks
     * only the username field and sends nothing.
     */
    private void submitLoginForm() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        
        Editable usernameText = this.usernameInput.getText();
        Editable passwordText = this.passwordInput.getText();

        boolean isError = false;
        if (usernameText == null || usernameText.length() < 4 || usernameText.length() > 16) {
            isError = true;
            this.usernameLayout.setErrorEnabled(true);
            this.usernameLayout.setError(getString(R.string.error_username_length));
        }

        if (this.otpCode == null) {
            if (passwordText == null || passwordText.length() < 5 || passwordText.length() > 32) {
                isError = true;
                this.passwordLayout.setErrorEnabled(true);
                this.passwordLayout.setError(getString(R.string.password_length_helper));
            }
        }

        if (!isError) {
            this.usernameLayout.setErrorEnabled(false);
            this.passwordLayout.setErrorEnabled(false);

            // a pending OTP code is sent in place of the password
            String password;
            if (this.otpCode != null) {
                password = this.otpCode;
                this.otpCode = null;
            } else {
                // requireNonNull holds here, because with no pending code the password check above
                // already rejected null text.
                password = Objects.requireNonNull(passwordText).toString();
            }
            // Before M, location permission is granted at install, so the GPS path is always
            // tried; from M on it is tried only once fine location has been granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    this.sendLogin(
                        usernameText.toString(),
                        password,
                        "",
                        ""
                    );
                } else {
                    this.loginWithLocation(
                        usernameText.toString(), 
                        password
                    );
                }
            } else {
                this.loginWithLocation(
                    usernameText.toString(), 
                    password
                );
            }
        }
    }

    /**
     * Sends the Google ID token and email to "sign-with-google" together with the session's auth
     * parameters, using an empty string for either one when it is absent. Both outcomes, success
     * included, are shown through the error dialog, and nothing is stored.
     */
    public void signInWithGoogle(GoogleSignInAccount acct) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        // A fresh dialog replaces any previous one here, unlike the reuse in sendLogin.
        loadingDialog = builder.build();
        loadingDialog.show();

        Map<String, String> body = session.getAuthParams();
        body.put("token", acct.getIdToken() != null ? acct.getIdToken() : "");
        body.put("email", acct.getEmail() != null ? acct.getEmail() : "");

        final ApiClient apiClient = new ApiClient(this);
        apiClient.request(session.buildApiUrl("sign-with-google"), body, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                LoginActivity.this.loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        showError("Sign success");
                    } else {
                        String message = json.getString("message");

                        showError(message);
                    }
                } catch (JSONException e) {
                    LoginActivity.this.showError(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                LoginActivity.this.loadingDialog.dismiss();
                LoginActivity.this.showError(message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is handled as a Google sign-in result; an ApiException, such as a
        // cancelled sign-in, is ignored without any message.
        if (requestCode == 1) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    this.signInWithGoogle(account);
                }
            } catch (ApiException e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        String animation = getIntent().getStringExtra("animation");
        // An "animation" extra of "right" plays the slide-right transition on entry.
        if (animation != null && animation.equals("right")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }

        Window window = this.getWindow();
        window.setNavigationBarColor(getResources().getColor(R.color.white));

        findViewById(R.id.googleSignInButton).setVisibility(View.GONE);

        this.context = this;

        this.session = AppPreferences.getInstance(this);

        this.usernameInput = findViewById(R.id.username);
        // The cast assumes the input sits two levels below its TextInputLayout; any other nesting
        // fails here with a ClassCastException.
        this.usernameLayout = (TextInputLayout) this.usernameInput.getParent().getParent();

        this.passwordInput = findViewById(R.id.password);
        this.passwordLayout = (TextInputLayout) this.passwordInput.getParent().getParent();

        // A stored username is prefilled, and focus moves to the password field.
        if (!this.session.getUsername().isEmpty()) {
            this.usernameInput.setText(this.session.getUsername());
            this.passwordInput.requestFocus();
        }

        // Any focus change, gained or lost, clears that field's error.
        this.usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LoginActivity.this.usernameLayout.setErrorEnabled(false);
            }
        });

        this.passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                LoginActivity.this.passwordLayout.setErrorEnabled(false);
            }
        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.submitLoginForm();
            }
        });

        findViewById(R.id.pwdButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both navigation buttons finish this screen, so going back from the next screen
                // does not return here.
                LoginActivity.this.startActivity(new Intent(LoginActivity.this.context, PasswordActivity.class));
                LoginActivity.this.finish();
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.startActivity(new Intent(LoginActivity.this.context, RegisterActivity.class));
                LoginActivity.this.finish();
            }
        });

        String autoUsername = getIntent().getStringExtra("username");
        String autoPassword = getIntent().getStringExtra("password");
        // With both "username" and "password" extras the login starts immediately, skipping
        // submitLoginForm and its length checks; the choice between the location and no-location
        // paths matches submitLoginForm.
        if (autoUsername != null && autoPassword != null) {
            this.usernameInput.setText(autoUsername);
            this.passwordInput.setText(autoPassword);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.sendLogin(autoUsername, autoPassword, "", "");
            } else {
                this.loginWithLocation(
                    autoUsername,
                    autoPassword
                );
            }
        }
    }
}
