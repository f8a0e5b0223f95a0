/*
 * Runs the email verification screen. It gets verification data either from the
 * "verification_data" intent extra or from the "my_verification" endpoint, then shows where the
 * code was sent and requests a code straight away. The user types a five-character code into the
 * pass-code view, and it is posted to "verification/send/email"; success closes the screen and
 * failure marks the view in error. Each network call replaces the shared loadingDialog field,
 * whose showing state also decides whether a typed code is sent. Every code request, whether it
 * succeeds or fails, restarts a 120-second countdown that keeps the resend button disabled.
 */
package com.w38s;

import android.app.Dialog;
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

public class EmailVerificationActivity extends AppCompatActivity {

	Context context;
	AppPreferences session;
	ApiClient apiClient;
	PassCodeView passCodeView;
	LoadingDialog loadingDialog;
	/**
	 * Parsed verification record; showVerificationStatus reads its "required" and "verifications"
	 * objects.
	 */
	JSONObject verificationData;
	MaterialButton resendButton;
	/**
	 * Only one countdown is kept, because restartResendTimer cancels the previous one before
	 * replacing it.
	 */
	CountDownTimer timer;
	TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.email_verification_activity);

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

		// The enter animation pairs with the right-side transitions that onBackPressed applies on
		// exit.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		context = this;
		session = AppPreferences.getInstance(context);
		apiClient = new ApiClient(this);

		messageView = findViewById(R.id.message);
		resendButton = findViewById(R.id.resend);
		resendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCode();
				}
			});

		passCodeView = findViewById(R.id.pass_code_view);
		passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
				@Override
				public void onTextChanged(String text) {
					// A code is sent only when exactly five characters are entered and a loading
					// dialog exists but is not showing. A code typed while a request is in flight,
					// or before any request has created a dialog, is ignored.
					if (text.length() == 5) {
						Dialog dialog = loadingDialog;
						if (dialog != null && !dialog.isShowing()) {
							sendCode(text);
						}
					}
				}
			});

		// An absent extra means the data must be fetched. A present one is parsed here, and
		// malformed JSON shows the parser message and leaves the screen.
		if (getIntent().getStringExtra("verification_data") == null) {
			loadVerification();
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

	private void sendCode(final String code) {
		LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
		builder.setMessage(getString(R.string.processing));
		builder.setCancelable(false);
		loadingDialog = builder.build();
		loadingDialog.show();

		Map<String, String> params = session.getAuthParams();
		params.put("code", code);

		// The endpoint answers with "success" and "message". A missing key throws and lands in the
		// catch below.
		apiClient.request(session.buildApiUrl("verification/send/email"), params, new ApiClient.ApiCallback() {
				@Override
				public void onError(String message) {
					loadingDialog.dismiss();
					ErrorDialogHelper.showErrorDialog(context, message, false);
				}

				@Override
				public void onSuccess(String response) {
					loadingDialog.dismiss();

					try {
						JSONObject payload = new JSONObject(response);

						if (payload.getBoolean("success")) {
							StyledToast.makeToast(context, payload.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
							onBackPressed();
						} else {
							StyledToast.makeToast(context, payload.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
							// The screen stays open so the user can retype the code.
							passCodeView.setError(true);
						}
					} catch (JSONException e) {
						ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
					}
				}
			});
	}

	private void loadVerification() {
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
						JSONObject payload = new JSONObject(response);

						if (payload.getBoolean("success")) {
							verificationData = payload.getJSONObject("results");
							showVerificationStatus();
						} else {
							// This path passes true to the error dialog, unlike the other error
							// paths in this class.
							ErrorDialogHelper.showErrorDialog(context, payload.getString("message"), true);
						}
					} catch (JSONException e) {
						ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
					}
				}
			});
	}

	private void requestCode() {
		LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
		builder.setMessage(getString(R.string.loading));
		builder.setCancelable(false);
		loadingDialog = builder.build();
		loadingDialog.show();

		apiClient.request(session.buildApiUrl("verification/request/email"), session.getAuthParams(), new ApiClient.ApiCallback() {
				@Override
				public void onError(String message) {
					// The timer restarts on both outcomes, so the resend button stays locked for
					// 120 seconds even after a failed request.
					restartResendTimer();
					loadingDialog.dismiss();
					ErrorDialogHelper.showErrorDialog(context, message, false);
				}

				@Override
				public void onSuccess(String response) {
					restartResendTimer();
					loadingDialog.dismiss();

					try {
						JSONObject payload = new JSONObject(response);

						if (payload.getBoolean("success")) {
							StyledToast.makeToast(context, payload.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
						} else {
							ErrorDialogHelper.showErrorDialog(context, payload.getString("message"), false);
						}
					} catch (JSONException e) {
						ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
					}
				}
			});
	}

	private void showVerificationStatus() throws JSONException {
		// Throws when the "required" section is missing
		verificationData.getJSONObject("required");
		// Both this lookup and the "email" lookups below throw JSONException when a key is
		// missing. Both callers catch it.
		JSONObject verifications = verificationData.getJSONObject("verifications");

		// For an already verified address the screen shows a warning and closes without requesting
		// a code.
		if (verifications.getJSONObject("email").getBoolean("verified")) {
			StyledToast.makeToast(context, getString(R.string.your_email_is_verified), Toast.LENGTH_SHORT, StyledToast.TYPE_WARNING).show();
			onBackPressed();
			return;
		}

		messageView.setText(getResources()
			.getString(R.string.verification_sent_to)
			.replace("{SOURCE}", verifications.getJSONObject("email").getString("data")));
		messageView.setVisibility(View.VISIBLE);
		// Requesting here means opening the screen sends a code without the user pressing resend.
		requestCode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later onTick and onFinish callbacks from updating the button after the
		// activity is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	private void restartResendTimer() {
		if (timer != null) {
			timer.cancel();
		}

		resendButton.setEnabled(false);

		// The countdown runs 120000 ms in total, ticking every 1000 ms.
		timer = new CountDownTimer(120000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 119500 ms remaining is shown as 119.
				long seconds = millisUntilFinished / 1000L;
				resendButton.setText(
					getResources().getString(R.string.resend_timer)
					.replace("{TIMER}", String.valueOf(seconds))
				);
			}

			@Override
			public void onFinish() {
				// The button is enabled again only here, once the full countdown has run out.
				resendButton.setText(R.string.resend);
				resendButton.setEnabled(true);
			}
		};
		timer.start(); // Start the countdown timer
	}
}
