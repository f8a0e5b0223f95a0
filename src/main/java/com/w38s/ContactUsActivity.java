/*
 * Sends a feedback message to the send-feedback endpoint, optionally tied to a transaction passed
 * in the intent. With a transaction, its summary card is shown and the message is prefixed with
 * its id. A successful send stores the send time in seconds in AppPreferences and starts a
 * cooldown that disables the send button. onCreate resumes any cooldown still running from that
 * stored time, so the limit survives leaving and reopening the screen, and onDestroy cancels the
 * timer.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.app.model.AppPreferences;
import com.app.model.Transaction;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity {
    Context context;
    AppPreferences prefs;
    ApiClient api;
    MaterialButton sendButton;
    /**
     * Non-null only while a cooldown runs; onFinish clears it and onDestroy cancels it.
     */
    CountDownTimer countDownTimer;

    /**
     * Set only when the intent carries a "transaction" extra.
     */
    Transaction transaction;

    /**
     * Cooldown length in seconds, used both after a send and when resuming one.
     */
    int cooldownSeconds = 120;

    /**
     * A non-cancelable loading dialog blocks input until either callback dismisses it.
     */
    private void sendFeedback(String message) {

        LoadingDialog.Builder builderAlert = new LoadingDialog.Builder(context);
        builderAlert.setMessage(getString(R.string.processing));
        builderAlert.setCancelable(false);
        final LoadingDialog dialog = builderAlert.build();
        dialog.show();

        Map<String, String> params = prefs.getAuthParams();

        // With a transaction, the text sent is a fixed label, the transaction id, " > " and then
        // the user's message.
        params.put("message", transaction != null ? "Komplain Transaksi ID: " + transaction.getId() + " > " + message : message);

        api.request(prefs.buildApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String err) {
                dialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, err, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // Stored in seconds; onCreate compares it with the current time to resume
                        // the cooldown.
                        prefs.setLastSendFeedback(System.currentTimeMillis() / 1000);
                        startCooldown(cooldownSeconds);
                        StyledToast.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                        // The screen closes right after success; onDestroy cancels this timer, and
                        // the next visit resumes the cooldown from the stored time.
                        onBackPressed();
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });

    }

    /**
     * Disables the button and relabels it each second with the seconds left, re-enabling it when
     * the count ends.
     */
    private void startCooldown(int seconds) {
        sendButton.setEnabled(false);
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 119700 ms left shows 119.
                long remainingSeconds = millisUntilFinished / 1000;
                String text = getString(R.string.send) + " (" + remainingSeconds + ")";
                sendButton.setText(text);
            }

            @Override
            public void onFinish() {
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                countDownTimer = null;
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);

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

        if (getIntent().getSerializableExtra("transaction") != null) {
            transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        }

        context = this;
        prefs = AppPreferences.getInstance(context);

        api = new ApiClient(this);

        if (transaction != null) {
            ImageView image = findViewById(R.id.image);
            // The image loads only when image display is enabled and the transaction has a
            // non-empty image, with a placeholder while loading and a broken-image drawable on
            // failure.
            if (prefs.getShowImages() && !transaction.getImage().isEmpty()) {
                RequestCreator requestCreator = Picasso.get().load(transaction.getImage());
                requestCreator.placeholder(R.drawable.image_default);
                requestCreator.error(R.drawable.image_broken);
                requestCreator.into(image);
                image.setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.product)).setText(transaction.getProductName());
            ((TextView) findViewById(R.id.provider)).setText(transaction.getProviderName());
            ((TextView) findViewById(R.id.voucher)).setText(transaction.getVoucherName());

            String transactionId = getString(R.string.transaction_id_).replace("{ID}", String.valueOf(transaction.getId()));
            ((TextView) findViewById(R.id.transactionId)).setText(transactionId);

            String transactionStatus = getString(R.string.status_).replace("{STATUS}", transaction.getStatus());
            ((TextView) findViewById(R.id.status)).setText(transactionStatus);

            MaterialCardView card = findViewById(R.id.transaction);
            // Tapping the transaction card closes this screen.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            card.setVisibility(View.VISIBLE);
        }

        final TextInputEditText text = findViewById(R.id.message);
        sendButton = findViewById(R.id.button);

        // Resume the send cooldown if the last feedback was sent recently
        long now = System.currentTimeMillis() / 1000;
        // A cooldown is active when the last send was less than 120 seconds ago, e.g. now 1000 and
        // last 950: 950 > 880, so 950 - 880 = 70 seconds remain.
        if (prefs.getLastSendFeedback() > now - cooldownSeconds) {
            int remainingCooldown = (int) (prefs.getLastSendFeedback() - (now - cooldownSeconds));
            startCooldown(remainingCooldown);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messages shorter than two characters are ignored without any feedback.
                if (text.getText() != null && text.getText().toString().length() > 1) {
                    sendFeedback(text.getText().toString());
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer from updating the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
