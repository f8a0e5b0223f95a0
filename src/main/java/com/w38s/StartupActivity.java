/*
 * Runs the app's launch sequence: it shows a splash drawable if one exists, makes sure a Firebase
 * messaging token is stored, asks for location access, applies the optional PIN lock, requests
 * startup data from the API and then opens the next screen. The steps are chained through
 * callbacks rather than run in one pass. onCreate leads to checkLocationPermission, which reaches
 * setupPinLock either directly, through onRequestPermissionsResult, or through
 * checkLocationService and onActivityResult. setupPinLock then sends the user to login, straight
 * to fetchStartupData, or to the PIN pad first. Cached app data lives in the shared AppPreferences
 * session, and the action and data extras read in onCreate decide where openNextScreen goes.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity {
    Context context;
    /**
     * Preferences wrapper holding the login, PIN, token and cached data that are read and written
     * at every step.
     */
    AppPreferences session;
    PassCodeView passCodeView;
    ProgressBar progressBar;
    LinearLayout progressLayout;
    NestedScrollView pinLayout;

    /**
     * Used both for the permission request and for the location settings screen; the answers come
     * back through different callbacks, onRequestPermissionsResult and onActivityResult, so
     * sharing the value does not mix them up.
     */
    protected int locationRequestCode = 1;
    /**
     * Launch extras naming a target screen and its argument; both must be present for
     * openNextScreen to route anywhere but home.
     */
    String actionExtra, actionData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        progressLayout = findViewById(R.id.progressLayout);
        pinLayout = findViewById(R.id.pinLayout);

        Drawable drawable = null;
        // getIdentifier returns 0 when the package has no drawable named splash, which selects the
        // branch with a plain white navigation bar.
        int drawableId = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (drawableId != 0) {
            // The theme-aware getDrawable overload exists from Lollipop on; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(drawableId, getTheme());
            } else {
                drawable = getResources().getDrawable(drawableId);
            }

            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
            // With a splash, the splash layout is shown and the spinner hidden until the PIN or
            // loading step changes them.
            progressLayout.setBackground(drawable);
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        }

        actionExtra = getIntent().getStringExtra("action");
        actionData = getIntent().getStringExtra("data");

        context = this;
        session = AppPreferences.getInstance(context);
        // Drops the testimonial_alert flag on every launch.
        session.getPreferences().edit().remove("testimonial_alert").apply();
        passCodeView = findViewById(R.id.pass_code_view);

        String fcmToken = session.getFcmToken();
        // A token is fetched only when none is stored; success saves it, and both success and
        // failure continue to checkLocationPermission, so a failed token request does not stop
        // startup.
        if (fcmToken.isEmpty()) {
            Task<InstanceIdResult> instanceId = FirebaseInstanceId.getInstance().getInstanceId();
            instanceId.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult result) {
                    session.setFcmToken(result.getToken());
                    checkLocationPermission();
                }
            });

            instanceId.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    checkLocationPermission();
                }
            });
        } else {
            checkLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single permission requested in
        // checkLocationPermission.
        if (requestCode == locationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationService(true);
            } else {
                // A denial is stored, so on later launches checkLocationPermission goes straight
                // to the PIN step while the flag stays true.
                session.getPreferences().edit()
                        .putBoolean("share_location_rejected", true)
                        .apply();
                setupPinLock();
            }
        }
    }

    /**
     * prompt chooses between asking the user to turn on GPS and simply recording the outcome. With
     * GPS off and prompt true it shows a non-cancelable dialog and stops; the chain resumes in
     * onActivityResult, which calls back with prompt false. Otherwise it stores
     * share_location_rejected, false when GPS is on and true when it is still off, and moves on to
     * setupPinLock.
     */
    @SuppressLint("MissingPermission")
    private void checkLocationService(boolean prompt) {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        SharedPreferences.Editor editor;
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (prompt) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setIcon(R.drawable.ic_location_on_black_24dp);
                builder.setTitle("Layanan Lokasi");
                builder.setCancelable(false);
                builder.setMessage("Untuk melanjutkan silakan aktifkan layanan lokasi.");
                builder.setPositiveButton("Aktifkan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opened for a result, so coming back from the settings screen re-enters
                        // the chain through onActivityResult.
                        startActivityForResult(intent, locationRequestCode);
                    }
                });
                builder.setCancelable(false);

                Dialog dialog = builder.create();
                dialog.show();

                // Stops here so setupPinLock is not reached until the user comes back from the
                // settings screen.
                return;
            } else {
                editor = session.getPreferences().edit()
                        .putBoolean("share_location_rejected", true);
            }
        } else {
            editor = session.getPreferences().edit()
                    .putBoolean("share_location_rejected", false);
        }

        // Both remaining branches assign the editor, so the flag is always written before the PIN
        // step.
        editor.apply();
        setupPinLock();
    }

    /**
     * Chooses the first location step: a stored rejection skips location entirely, a missing
     * runtime permission on Android 6 and later triggers the system request, and otherwise GPS is
     * checked with a prompt.
     */
    private void checkLocationPermission() {
        // skip the location prompt if the user rejected it before
        SharedPreferences sp = session.getPreferences();
        boolean shareLocationRejected = sp.getBoolean("share_location_rejected", false);
        if (shareLocationRejected) {
            setupPinLock();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
        } else {
            checkLocationService(true);
        }
    }

    /**
     * No stored username or token sends the user to login. An empty PIN skips the lock and starts
     * loading; otherwise the PIN pad is shown and loading waits for a matching entry.
     */
    private void setupPinLock() {
        String username = session.getUsername();
        String token = session.getToken();
        if (username.isEmpty() || token.isEmpty()) {
            goToLogin();
        } else {
            final String pin = session.getPinApp();
            if (pin.isEmpty()) {
                fetchStartupData();
            } else {
                passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
                    @Override
                    public void onTextChanged(String input) {
                        // The input is compared at 4, 5 and 6 digits, so a PIN of any of those
                        // lengths unlocks as soon as it is complete, and only a wrong 6-digit
                        // entry shows an error. With a stored PIN of 1234 the fourth digit
                        // unlocks; with 123456 the 4- and 5-digit prefixes fail quietly and the
                        // sixth digit decides.
                        switch (input.length()) {
                            case 4:
                            case 5:
                                if (!input.equals(pin)) {
                                    return;
                                }
                                break;
                            case 6:
                                if (!input.equals(pin)) {
                                    passCodeView.setError(true);
                                    return;
                                }

                                break;
                            default:
                                return;
                        }

                        // Swaps the PIN pad for the spinner while the startup request runs.
                        progressBar.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        fetchStartupData();
                    }
                });

                // The PIN pad uses a white navigation bar and hides both loading views, replacing
                // the splash setup from onCreate.
                getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
                progressBar.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.forgot_pin).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                        builder.setTitle(R.string.forgot_pin)
                                .setMessage(getString(R.string.reset_pin_message))
                                .setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Relogin only starts LoginActivity and closes this
                                        // screen; no session data is cleared here.
                                        startActivity(new Intent(context, LoginActivity.class));
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                })
                                .show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the location settings screen checks GPS again without prompting, so a
        // user who left it off is recorded as rejected instead of seeing the dialog again.
        if (requestCode == locationRequestCode) {
            checkLocationService(false);
        }
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Builds one batched API call with keys indexed as requests[n]. regional, at index 2, is asked
     * for only when no regions are cached, so that index can be missing, leaving requests 0, 1, 3,
     * 4 and 5.
     */
    private void fetchStartupData() {
        Map<String, String> params = session.getAuthParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        if (session.getRegions().size() == 0) {
            params.put("requests[2]", "regional");
        }
        params.put("requests[3]", "product_layout");
        params.put("requests[4]", "payments");
        params.put("requests[5]", "show_hide_image");
        ApiClient client = new ApiClient(this);
        client.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Cached products and vouchers are cleared before parsing, so a JSON error below
                // leaves them empty and shows the error as onError does.
                session.clearVouchers();
                session.clearValidators();
                session.clearVoucherDescriptions();
                session.clearProducts();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.getBoolean("success");
                    // On success, main_page, products and payments are required and a missing one
                    // throws JSONException into onError; regional, show_hide_image and
                    // product_layout are optional.
                    if (success) {
                        jsonObject = jsonObject.getJSONObject("main_page");
                        session.saveMainPage(jsonObject.getJSONArray("results"));

                        // Each section is read from a fresh parse of result because jsonObject was
                        // reassigned to the previous section; without re-parsing, the next lookup
                        // would search inside that section instead of the root object.
                        jsonObject = new JSONObject(result);
                        jsonObject = jsonObject.getJSONObject("products");
                        session.saveProducts(jsonObject.getJSONArray("results"));

                        jsonObject = new JSONObject(result);
                        if (jsonObject.has("regional")) {
                            jsonObject = jsonObject.getJSONObject("regional");
                            session.saveRegional(jsonObject.getJSONArray("results"));
                        }

                        jsonObject = new JSONObject(result);
                        if (jsonObject.has("show_hide_image")) {
                            jsonObject = jsonObject.getJSONObject("show_hide_image");
                            boolean showHide = jsonObject.getBoolean("result");
                            session.setShowHideImage(showHide);
                            // A false from the server also turns the user's image setting off;
                            // true leaves that setting as it was.
                            if (!showHide) {
                                session.setShowImages(false);
                            }
                        }

                        // The server's product layout is used only on Android 7.0 (API 24) and
                        // later; older versions, and responses without product_layout, fall back
                        // to list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            jsonObject = new JSONObject(result);
                            if (jsonObject.has("product_layout")) {
                                jsonObject = jsonObject.getJSONObject("product_layout");
                                String layout = jsonObject.getString("result");
                                session.setProductLayout(layout);
                            } else {
                                session.setProductLayout("list");
                            }
                        } else {
                            session.setProductLayout("list");
                        }

                        jsonObject = new JSONObject(result);
                        jsonObject = jsonObject.getJSONObject("payments");
                        session.savePayments(jsonObject.getJSONArray("results"));

                        // Reached only after every required section has been saved.
                        openNextScreen();
                    } else {
                        String errorCode = "";
                        if (jsonObject.has("error_code")) {
                            errorCode = jsonObject.getString("error_code");
                        }

                        // An unverified account gets a warning toast and the verification screen;
                        // this activity is not finished here.
                        if (errorCode.equals("unverified")) {
                            StyledToast.makeToast(context, jsonObject.getString("message"),
                                    Toast.LENGTH_SHORT, StyledToast.TYPE_WARNING).show();

                            Intent intent = new Intent(context, VerificationsActivity.class);
                            startActivity(intent);
                        } else {
                            // Any other failure shows a non-cancelable dialog whose buttons offer
                            // exit or a fresh login.
                            String message = jsonObject.getString("message");
                            final View view = View.inflate(context, R.layout.error_dialog, null);
                            ((TextView) view.findViewById(R.id.message)).setText(message);

                            final MaterialButton closeButton = view.findViewById(R.id.close);
                            closeButton.setText(R.string.exit);

                            final MaterialButton actionButton = view.findViewById(R.id.button);
                            actionButton.setText(R.string.relogin);

                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            builder.setView(view);
                            builder.setCancelable(false);

                            final Dialog dialog = builder.create();
                            // Button listeners are attached once the dialog is shown, so they can
                            // dismiss it through the DialogInterface passed to onShow.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(final DialogInterface dialogInterface) {
                                    closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialogInterface.dismiss();
                                            ExitActivity.exitApplication(context);
                                        }
                                    });

                                    actionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialogInterface.dismiss();
                                            goToLogin();
                                        }
                                    });
                                }
                            });

                            dialog.show();
                        }
                    }
                } catch (JSONException ex) {
                    // Parse failures reuse the error dialog below, with the exception message as
                    // its text.
                    onError(ex.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                // Offers exit, or continuing to the next screen with whatever data is still cached
                // in the session.
                final View view = View.inflate(context, R.layout.error_dialog, null);
                TextView textView = view.findViewById(R.id.message);
                textView.setText(message);

                final MaterialButton closeButton = view.findViewById(R.id.close);
                closeButton.setText(R.string.exit);

                final MaterialButton actionButton = view.findViewById(R.id.button);
                actionButton.setText(R.string.keep_logged_in);
                // Without cached regions the continue button is hidden, leaving exit as the only
                // choice.
                if (session.getRegions().size() == 0) {
                    actionButton.setVisibility(View.GONE);
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setView(view);
                builder.setCancelable(false);

                final Dialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogInterface.dismiss();
                                ExitActivity.exitApplication(context);
                            }
                        });

                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogInterface.dismiss();
                                openNextScreen();
                            }
                        });
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Picks the screen from the launch extras: transaction_details and deposit_details pass data
     * as an int id, webview passes it as a url, and any other action, or a missing extra, opens
     * HomeActivity with the startup flag. For example, action transaction_details with data 42
     * opens TransactionDetailsActivity with id 42. Integer.parseInt throws NumberFormatException
     * if data is not a whole number.
     */
    private void openNextScreen() {
        Intent intent;
        if (actionExtra == null || actionData == null) {
            intent = new Intent(context, HomeActivity.class);
            intent.putExtra("startup", true);
        } else {
            switch (actionExtra) {
                case "transaction_details":
                    intent = new Intent(context, TransactionDetailsActivity.class);
                    intent.putExtra("id", Integer.parseInt(actionData));
                    break;
                case "deposit_details":
                    intent = new Intent(context, DepositDetailsActivity.class);
                    intent.putExtra("id", Integer.parseInt(actionData));
                    break;
                case "webview":
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", actionData);
                    break;
                default:
                    intent = new Intent(context, HomeActivity.class);
                    intent.putExtra("startup", true);
                    break;
            }
        }

        // finish removes the startup screen, so going back does not return to it.
        startActivity(intent);
        finish();
    }
}
