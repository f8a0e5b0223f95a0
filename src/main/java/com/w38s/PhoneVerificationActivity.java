/*
 * Lets the user confirm their phone number with a five-digit code. On start it takes the
 * verification status from the "verification_data" intent extra, or fetches it from the
 * "my_verification" endpoint when that extra is absent. showVerificationStatus then either closes
 * the screen at once for a verified phone, or shows the target number and asks the server to send
 * a code. Every code request, whether it succeeds or fails, starts a five-minute lockout on the
 * resend button. Typing the fifth digit posts the code, and a success closes the screen through
 * onBackPressed.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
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

public class PhoneVerificationActivity extends AppCompatActivity {
    Context context;
    /**
     * Each request method replaces this with a fresh non-cancelable dialog. The callbacks dismiss
     * whichever dialog the field holds, and the pass-code listener reads it to tell whether a
     * request is running.
     */
    LoadingDialog loadingDialog;
    AppPreferences session;
    TextView messageView;
    PassCodeView passCodeView;
    CountDownTimer resendTimer;
    MaterialButton resendButton;
    ApiClient apiClient;
    /**
     * Server payload with "required" and "verifications" objects, set from the intent extra or
     * from the "results" of my_verification.
     */
    JSONObject verificationData;

    /**
     * Posts the entered code with the session's auth parameters. On success the server message is
     * shown and the screen closes. On a refusal the message is shown and the pass-code view is
     * marked in error so the user can type again.
     */
    private void sendVerificationCode(String code) {

        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();

        Map<String, String> params = session.getAuthParams();
        params.put("code", code);

        apiClient.request(session.buildApiUrl("verification/send/phone"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {

                loadingDialog.dismiss();

                try {
                    JSONObject obj = new JSONObject(response);

                    if(obj.getBoolean("success")) {
                        StyledToast.makeToast(context, obj.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                        onBackPressed();
                    } else {
                        StyledToast.makeToast(context, obj.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                        passCodeView.setError(true);
                    }

                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Used when no status came with the intent. It stores "results" in verificationData and hands
     * over to showVerificationStatus, whose JSONException lands in the catch below.
     */
    private void showLoadingAndFetchVerification() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();

        apiClient.request(session.buildApiUrl("my_verification"), session.getAuthParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject obj = new JSONObject(response);

                    if(obj.getBoolean("success")) {
                        verificationData = obj.getJSONObject("results");
                        showVerificationStatus();
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, obj.getString("message"), true);
                    }

                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Both callbacks start the resend timer before dismissing the dialog, so the resend button is
     * locked for five minutes after any attempt, even a failed one.
     */
    private void requestVerificationCode() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();

        apiClient.request(session.buildApiUrl("verification/request/phone"), session.getAuthParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                startResendTimer();
                loadingDialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                startResendTimer();
                loadingDialog.dismiss();

                try {
                    JSONObject obj = new JSONObject(response);

                    if(obj.getBoolean("success")) {
                        StyledToast.makeToast(context, obj.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, obj.getString("message"), false);
                    }

                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Requires verificationData to be set. A verified phone gives a warning toast and closes the
     * screen. Otherwise the phone's "data" value replaces {SOURCE} in the message and a code is
     * requested at once. Any missing key throws to the caller, which reports it.
     */
    private void showVerificationStatus() throws JSONException {

        // Throws a JSONException when the "required" section is missing
        verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        if(verifications.getJSONObject("phone").getBoolean("verified")) {
            StyledToast.makeToast(context, getString(R.string.your_phone_is_verified), Toast.LENGTH_SHORT, StyledToast.TYPE_WARNING).show();
            onBackPressed();

        } else {
            messageView.setText(getResources().getString(R.string.verification_sent_to).replace("{SOURCE}", verifications.getJSONObject("phone").getString("data")));
            messageView.setVisibility(View.VISIBLE);
            requestVerificationCode();

        }
    }

    /**
     * Cancelling the previous timer first keeps a single countdown writing to the button when
     * requests repeat.
     */
    private void startResendTimer() {
        if(resendTimer != null) {
            resendTimer.cancel();
        }
        resendButton.setEnabled(false);
        // Five minutes in one-second ticks; the button stays disabled until onFinish.
        resendTimer = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 299400 ms remaining shows as 299.
                long seconds = millisUntilFinished / 1000;
                resendButton.setText(getResources().getString(R.string.resend_timer).replace("{TIMER}", String.valueOf(seconds)));
            }

            @Override
            public void onFinish() {
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }
        };
        resendTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer here keeps its remaining ticks from updating the button after the
        // activity is destroyed.
        if(resendTimer != null) {
            resendTimer.cancel();
        }
    }

    /**
     * The toolbar arrow and every automatic close in this class come through here, so all of them
     * use the same exit transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        context = this;
        session = AppPreferences.getInstance(context);
        apiClient = new ApiClient(this);
        messageView = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode();
            }
        });

        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // Five digits trigger a submit. The null check ignores input before any request
                // has built a dialog, and the isShowing check drops input while a request is still
                // running, so only one code is posted at a time.
                if(text.length() == 5 && loadingDialog != null && !loadingDialog.isShowing()) {
                    sendVerificationCode(text);
                }
            }
        });

        // If the payload from the intent is malformed or incomplete, a toast is shown and the
        // screen closes.
        if(getIntent().getStringExtra("verification_data") == null) {
            showLoadingAndFetchVerification();
        } else {
            try {
                verificationData = new JSONObject(getIntent().getStringExtra("verification_data"));
                showVerificationStatus();
            } catch (JSONException e) {
                StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                onBackPressed();
            }
        }
    }
}
