/*
 * Runs the sign-up flow. On create it fetches the terms text and a reCAPTCHA key from the
 * "register-terms" endpoint and shows them in a bottom sheet the user must close, then wires up
 * the form. Each tap on submit goes through these steps in order: the field checks, then
 * verifyRecaptcha, then submitWithToken, then requestLocation, which waits up to five seconds for
 * a GPS fix, then sendRegistration, which posts to "register". recaptchaSiteKey is set by the
 * terms response and read on submit. progressDialog is built on first use and shared by the
 * location and registration steps. On success it opens LoginActivity with the username and
 * password and finishes.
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
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    AppPreferences session;
    /**
     * Stays null until the terms response is parsed. verifyRecaptcha treats null or empty as "no
     * captcha", so a submit before the terms load, or after it fails, registers with an empty
     * token.
     */
    String recaptchaSiteKey;
    Context context;
    ApiClient apiClient;
    WebView tosWebView;
    TextInputEditText usernameField, emailField, phoneField, passwordField;
    MaterialButton submitButton;
    /**
     * Built the first time requestLocation or sendRegistration needs it and reused after that. It
     * is non-cancelable, so only the register request's callbacks dismiss it.
     */
    LoadingDialog progressDialog;
    /**
     * Non-null only while a GPS fix is awaited. The fix callback and the five-second timeout each
     * clear it. Whichever runs first sends the registration; the other is either unregistered or
     * sees null.
     */
    LocationListener locationListener;

    /**
     * The button stays disabled for the whole request. Every failure path (network error, server
     * refusal, bad JSON) enables it again. Success does not, because the activity finishes.
     */
    private void sendRegistration(String token, String latitude, String longitude) {
        submitButton.setEnabled(false);
        if (progressDialog == null) {
            LoadingDialog.Builder progressBuilder = new LoadingDialog.Builder(context);
            progressBuilder.setMessage(getString(R.string.processing));
            progressBuilder.setCancelable(false);
            progressDialog = progressBuilder.build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Form values are put into the map returned by getAuthParams, so any existing key with the
        // same name is replaced. A null field text becomes an empty string.
        Map<String, String> p = session.getAuthParams();
        p.put("username", (usernameField.getText() != null ? usernameField.getText().toString() : ""));
        p.put("email", (emailField.getText() != null ? emailField.getText().toString() : ""));
        // Only the phone is normalized before sending. For example, "+62 812-345" is filtered to
        // "62812345", and its leading "628" is then rewritten to give "0812345".
        p.put("phone", normalizePhone((phoneField.getText() != null ? phoneField.getText().toString() : "")));
        p.put("password", (passwordField.getText() != null ? passwordField.getText().toString() : ""));
        p.put("token", token);
        p.put("latitude", latitude);
        p.put("longitude", longitude);
        apiClient.request(session.buildApiUrl("register"), p, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMsg) {
                progressDialog.dismiss();
                submitButton.setEnabled(true);
                ErrorDialogHelper.showErrorDialog(context, errorMsg, false);
            }

            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A response without a boolean "success", or a successful one without
                    // results.username, throws JSONException and ends in the catch below, which
                    // shows the parser's message.
                    if (jsonObj.getBoolean("success")) {
                        StyledToast.makeToast(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                        Intent i = new Intent(context, LoginActivity.class);
                        // The username is taken from the server's results rather than the field.
                        // The typed password is passed as well, so LoginActivity receives both as
                        // extras.
                        i.putExtra("username", jsonObj.getJSONObject("results").getString("username"));
                        i.putExtra("password", passwordField.getText().toString());
                        startActivity(i);
                        finish();
                    } else {
                        submitButton.setEnabled(true);
                        // On a refusal the server's "message" text is shown as is, and the user
                        // can correct the form and resubmit.
                        ErrorDialogHelper.showErrorDialog(context, jsonObj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void requestLocation(final String token) {
        if (progressDialog == null) {
            LoadingDialog.Builder progressBuilder = new LoadingDialog.Builder(context);
            progressBuilder.setMessage(getString(R.string.processing));
            progressBuilder.setCancelable(false);
            progressDialog = progressBuilder.build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked and listened to; no other location source is used.
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (enabled) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Remove updates
                    locationManager.removeUpdates(this);
                    locationListener = null;
                    sendRegistration(token, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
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
            // Asks for updates every 2000 ms with no minimum distance. The first fix delivered
            // ends the wait.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);
            // Without a fix after five seconds, register without coordinates
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null listener means a fix already arrived and sendRegistration has run, so
                    // the timeout does nothing.
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;
                        sendRegistration(token, "", "");
                    }
                }
            }, 5000);
        } else {
            sendRegistration(token, "", "");
        }
    }

    private void submitWithToken(final String token) {
        // On API 23 and later, a missing runtime fine-location permission skips location and
        // registers at once with empty latitude and longitude. Below API 23 the check is skipped
        // and requestLocation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendRegistration(token, "", "");
        } else {
            requestLocation(token);
        }
    }

    private void verifyRecaptcha() {
        // With no key the captcha step is skipped entirely and an empty token is sent.
        if (recaptchaSiteKey == null || recaptchaSiteKey.isEmpty()) {
            submitWithToken("");
            return;
        }
        Task<SafetyNetApi.RecaptchaTokenResponse> task = SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaSiteKey);
        // Listeners are registered with this activity, so they are tied to its lifecycle rather
        // than kept indefinitely.
        task.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
            @Override
            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                // An empty token counts as a failed check. The flow stops here and nothing is
                // sent.
                if (!response.getTokenResult().isEmpty()) {
                    submitWithToken(response.getTokenResult());
                } else {
                    ErrorDialogHelper.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                }
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // ApiException failures get the generic "cannot verify" text. Any other exception
                // shows its own message.
                if (e instanceof ApiException) {
                    ErrorDialogHelper.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                } else {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    // Keeps digits and dots only and turns a leading "628" into "08"
    public String normalizePhone(String phone) {
        // Empty input is returned unchanged. For example, "62-811-22" is filtered to "6281122",
        // which starts with "628" and becomes "081122".
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            // Results shorter than three characters after filtering are returned as filtered. A
            // "628" later in the number is left alone.
            if (phone.length() >= 3) {
                String prefix = phone.substring(0, 3);
                if (prefix.equals("628")) {
                    phone = "08" + phone.substring(3);
                }
            }
        }
        return phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field so the anonymous listeners and request callbacks below can reach the
        // activity.
        context = this;
        session = AppPreferences.getInstance(context);
        apiClient = new ApiClient(this);
        setContentView(R.layout.register_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        // The sheet is inflated and shown before its content arrives. The request callback fills
        // the web view later and hides the progress layout.
        final View tosView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        tosWebView = tosView.findViewById(R.id.webView);
        // Whenever the request fails, or its terms content is missing, null or unparsable, the web
        // view loads the hosted "tos" page instead.
        apiClient.request(session.buildApiUrl("register-terms"), session.getAuthParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMsg) {
                tosView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                tosWebView.loadUrl(session.buildUrl("tos"));
            }

            @Override
            public void onSuccess(String response) {
                tosView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                // Returning true keeps tapped links from navigating the web view anywhere. A load
                // error hides the web view altogether.
                tosWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        tosWebView.setVisibility(View.GONE);
                    }
                });
                tosWebView.getSettings().setUserAgentString("WebView");
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing "recaptcha_key" throws here, which also skips the inline terms and
                    // falls back to the hosted page. The key then stays null and captcha is
                    // skipped on submit.
                    recaptchaSiteKey = jsonResponse.getString("recaptcha_key");
                    String tosContent = jsonResponse.getJSONObject("tos").getString("content");
                    // The literal "null" check covers a JSON null content value, which getString
                    // returns as the text null.
                    if (tosContent == null || tosContent.isEmpty() || tosContent.equals("null")) {
                        tosWebView.loadUrl(session.buildUrl("tos"));
                    } else {
                        // Wraps the server's HTML fragment in a minimal page with a fixed,
                        // non-zoomable mobile viewport and an external stylesheet.
                        String data = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>" + tosContent + "</body></html>";
                        tosWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                    }
                } catch (JSONException e) {
                    tosWebView.loadUrl(session.buildUrl("tos"));
                }
            }
        });
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(tosView);
        // Non-cancelable, so back or outside taps don't close it. Only the agree or disagree
        // buttons dismiss the sheet.
        dialog.setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Disagreeing abandons registration: it opens the login screen with the "right"
                // animation extra and finishes this one. Agreeing only dismisses the sheet,
                // revealing the form.
                tosView.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInterface.dismiss();
                        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                        finish();
                    }
                });
                tosView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogInterface.dismiss();
                    }
                });
                // The dim behind the sheet is cleared so the form stays visible. The peek height
                // is set to the inflated view's height so the sheet opens showing its full
                // content.
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                if (d.getWindow() != null) {
                    d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(tosView.getHeight());
                }
            }
        });
        dialog.show();
        // These fields belong to the activity layout, not the sheet, so they can be wired while
        // the sheet is still open.
        usernameField = findViewById(R.id.username);
        emailField = findViewById(R.id.email);
        phoneField = findViewById(R.id.phoneNumber);
        passwordField = findViewById(R.id.password);
        submitButton = findViewById(R.id.button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextInputLayout parent;
                // Checks run field by field and stop at the first failure, so one tap flags at
                // most one field. Limits: username 4 to 32 characters, email and phone at least 4,
                // password 6 to 32. Lengths use the raw text, before the phone is normalized. For
                // example, a 3-letter username is flagged even when every other field is empty.
                if (usernameField.getText() != null && (usernameField.getText().length() >= 4 && usernameField.getText().length() <= 32)) {
                    if (emailField.getText() != null && emailField.getText().length() >= 4) {
                        if (phoneField.getText() != null && phoneField.getText().length() >= 4) {
                            if (passwordField.getText() != null && (passwordField.getText().length() >= 6 && passwordField.getText().length() <= 32)) {
                                verifyRecaptcha();
                            } else {
                                // The edit text's grandparent is cast to TextInputLayout, matching
                                // how the layout nests each input.
                                parent = (TextInputLayout) passwordField.getParent().getParent();
                                parent.setErrorEnabled(true);
                                parent.setError(getString(R.string.password_length_helper));
                            }
                        } else {
                            parent = (TextInputLayout) phoneField.getParent().getParent();
                            parent.setErrorEnabled(true);
                            parent.setError(getString(R.string.error_phone));
                        }
                    } else {
                        parent = (TextInputLayout) emailField.getParent().getParent();
                        parent.setErrorEnabled(true);
                        parent.setError(getString(R.string.error_email));
                    }
                } else {
                    parent = (TextInputLayout) usernameField.getParent().getParent();
                    parent.setErrorEnabled(true);
                    parent.setError(getString(R.string.error_username_length));
                }
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as disagreeing with the terms: the login screen opens with the "right"
                // animation extra and this activity finishes.
                startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
                finish();
            }
        });
    }
}
