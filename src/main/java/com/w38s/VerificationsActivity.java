/*
 * Loads the user's verification status from the "my_verification" API and shows three cards for
 * phone, email and KTP. Each card shows whether the item is required and whether it is verified,
 * and the phone and email cards also show the stored value. An unverified card opens its own
 * verification activity and passes the whole results object as a JSON string extra.
 * fetchVerifications stores the response in verificationData, and showVerifications reads it to
 * draw the cards; both onCreate and onResume start a fetch. Back and the home button restart the
 * app from StartupActivity, and one host is sent to the website instead.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationsActivity extends AppCompatActivity {

    Context context;
    AppPreferences session;
    /**
     * Holds the "results" object from the latest successful response and is replaced on every
     * fetch; the card listeners read it when clicked, so they pass the newest data rather than the
     * data present when they were attached.
     */
    JSONObject verificationData;

    /**
     * A response whose "success" is false shows the server's "message". Malformed JSON or a
     * missing key reaches the catch, and that includes a JSONException thrown inside
     * showVerifications, since it runs within the try.
     */
    private void fetchVerifications() {
        new ApiClient(this).request(
                session.buildApiUrl("my_verification"),
                session.getAuthParams(),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String message) {
                        ErrorDialogHelper.showErrorDialog(context, message, true);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // getBoolean throws when "success" is absent or not a boolean, so such
                            // a response also goes to the catch below.
                            if (result.getBoolean("success")) {
                                verificationData = result.getJSONObject("results");
                                showVerifications();
                            }
                            else ErrorDialogHelper.showErrorDialog(
                                    context, result.getString("message"), true
                            );
                        }
                        catch (JSONException ex) {
                            ErrorDialogHelper.showErrorDialog(
                                    context, ex.getMessage(), false
                            );
                        }
                    }
                }
        );
    }

    /**
     * Precondition: verificationData is set. It needs "required" with booleans phone, email and
     * ktp, and "verifications" with phone and email objects holding "data" and "verified", plus
     * ktp holding "verified". A missing key throws before the progress bar is hidden, so it keeps
     * showing.
     */
    private void showVerifications() throws JSONException {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);

        MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
        TextView phoneNumber = findViewById(R.id.phoneNumber);
        TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);

        MaterialCardView emailCard = findViewById(R.id.emailCard);
        TextView email = findViewById(R.id.email);
        TextView emailInfo = findViewById(R.id.emailInfo);

        MaterialCardView ktpCard = findViewById(R.id.ktpCard);
        TextView ktpInfo = findViewById(R.id.ktpInfo);

        JSONObject required = verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        phoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
        // A required item shows the "required" string and an optional one shows "option"; the KTP
        // card below uses "not_required" instead.
        phoneNumberInfo.setText(
                required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option)
        );

        // Check if phone number is verified
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            // Find chevron icon of phone number card
            ImageView chevron1 = findViewById(R.id.chevron1);
            // Set chevron icon to success icon
            chevron1.setImageDrawable(getDrawable(R.drawable.ic_check_circle_success_24dp));
            // A listener from an earlier pass, before the item was verified, is removed.
            phoneNumberCard.setOnClickListener(null);
        }
        else {
            // Add click listener to phone number card
            phoneNumberCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch phone number verification activity
                    startActivity(
                            new Intent(context, PhoneVerificationActivity.class)
                                    .putExtra("verification_data", verificationData.toString())
                    );
                }
            });
        }

        email.setText(verifications.getJSONObject("email").getString("data"));
        emailInfo.setText(
                required.getBoolean("email") ? getString(R.string.required) : getString(R.string.option)
        );

        // Check if email is verified
        if (verifications.getJSONObject("email").getBoolean("verified")) {
            // Find chevron icon of email card
            ImageView chevron2 = findViewById(R.id.chevron2);
            // Set chevron icon to success icon
            chevron2.setImageDrawable(getDrawable(R.drawable.ic_check_circle_success_24dp));
            // Cleared for the same reason as the phone card, because this method runs again after
            // every onResume fetch.
            emailCard.setOnClickListener(null);
        }
        else {
            // Add click listener to email card
            emailCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch email verification activity
                    startActivity(
                            new Intent(context, EmailVerificationActivity.class)
                                    .putExtra("verification_data", verificationData.toString())
                    );
                }
            });
        }

        // The KTP card has three states. When verified it shows the check icon and cannot be
        // clicked. When required but unverified it opens KtpVerificationActivity. When not
        // required it hides its chevron and no listener is attached.
        ktpInfo.setText(
                required.getBoolean("ktp") ? getString(R.string.required) : getString(R.string.not_required)
        );

        // Check if KTP is verified
        if (verifications.getJSONObject("ktp").getBoolean("verified")) {
            // Find chevron icon of KTP card
            ImageView chevron3 = findViewById(R.id.chevron3);
            // Set chevron icon to success icon
            chevron3.setImageDrawable(getDrawable(R.drawable.ic_check_circle_success_24dp));
            ktpCard.setOnClickListener(null);
        }
        // Check if KTP is required
        else if (required.getBoolean("ktp")) {
            // Add click listener to KTP card
            ktpCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch KTP verification activity
                    startActivity(
                            new Intent(context, KtpVerificationActivity.class)
                                    .putExtra("verification_data", verificationData.toString())
                    );
                }
            });
        }
        // if ktp is not required, hide chevron
        else {
            // Find chevron icon of KTP card
            ImageView chevron3 = findViewById(R.id.chevron3);
            // Set visibility to gone
            chevron3.setVisibility(View.GONE);
        }

        // Add click listener to home button
        findViewById(R.id.buttonHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call onBackPressed() method
                onBackPressed();
            }
        });

        // Reached only when every key above was read, so the layout never appears half-filled.
        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);
    }

    // Override onBackPressed() method to clear all activities and restart from StartupActivity
    @Override
    public void onBackPressed() {
        // NEW_TASK together with CLEAR_TASK empties the current task before StartupActivity
        // starts, so this screen and every screen beneath it is dropped. super.onBackPressed is
        // not called.
        Intent intent = new Intent(context, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        session = AppPreferences.getInstance(context);
        // This host handles verification on its website
        if (session.getHost().equals("reseller.example")) {
            // On this host the verification page is opened through the session and the screen
            // closes. Calling finish inside onCreate skips onStart and onResume, so no API fetch
            // is made.
            session.openLink("akun/verifikasi");
            finish();
            // The return skips setContentView; otherwise the layout would be inflated and a
            // request sent for an activity that is already finishing.
            return;
        }

        setContentView(R.layout.verifications_activity);

        // The screen draws its own header and home button, so the action bar is hidden when
        // present.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));

        fetchVerifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this follows onCreate, so two requests are made. On a later resume, such
        // as returning from a verification activity, it redraws the cards with the updated status.
        fetchVerifications();
    }
}
