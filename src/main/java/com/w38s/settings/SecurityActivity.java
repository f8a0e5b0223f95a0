/*
 * Implements a screen for editing the account's security options: how OTP is delivered, whether
 * logins trigger a notification, and whether orders need password verification. onCreate requires
 * a serialized Account extra and checks the three radio groups from its verification settings.
 * saveSecurity maps the checked buttons to request values and posts them to "update-security"
 * behind a modal loading dialog. On success it returns to AccountActivity and finishes this
 * screen.
 */
package com.w38s.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.paketkuotadata.apk.R;
import com.app.model.Account;
import com.app.model.AppPreferences;
import com.w38s.AccountActivity;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityActivity extends AppCompatActivity {

    Context context;
    RadioGroup otpGroup;
    RadioGroup loginNotifyGroup;
    RadioGroup orderVerifyGroup;

    private void saveSecurity() {
        AppPreferences appPreferences = AppPreferences.getInstance(context);

        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);

        final LoadingDialog dialog = builder.build();
        dialog.show();

        Map<String, String> params = appPreferences.getAuthParams();
        // Nested choice: otpSms gives "sms", otpEmail gives "email", and anything else gives
        // "none", including no selection (id -1).
        params.put("otp", otpGroup.getCheckedRadioButtonId() == R.id.otpSms ? "sms" : otpGroup.getCheckedRadioButtonId() == R.id.otpEmail ? "email" : "none");
        // Login notify is sent as "1" or "0", while order verify below is sent as "yes" or "no".
        params.put("login_notify", loginNotifyGroup.getCheckedRadioButtonId() == R.id.loginNotifyYes ? "1" : "0");
        params.put("password_verify", orderVerifyGroup.getCheckedRadioButtonId() == R.id.orderVerifyYes ? "yes" : "no");

        ApiClient apiClient = new ApiClient(this);
        apiClient.request(appPreferences.buildApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                dialog.dismiss();
                if (errorMessage != null)
                    ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();

                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getBoolean("success")) {
                        StyledToast.makeToast(context, getString(R.string.change_saved), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                        Intent intent = new Intent(context, AccountActivity.class);
                        // CLEAR_TOP removes any activities above an existing AccountActivity in
                        // the stack, and finish drops this screen, so going back does not return
                        // here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // An unreadable response, or one without a boolean "success", shows the
                    // parser's message.
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an account extra the screen closes before any layout is inflated. The return
        // keeps the code below from reading a missing account.
        if (getIntent().getSerializableExtra("account") == null) {
            onBackPressed();
            return;
        }

        setContentView(R.layout.settings_security_activity);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out );

        // The same extra checked above, so it is non-null here.
        Account account = (Account) getIntent().getSerializableExtra("account");

        otpGroup = findViewById(R.id.otpGroup);
        // Any non-empty value other than "sms" or "none" selects email. An empty or null value, or
        // "none" as saveSecurity sends it, selects none.
        String otpChoice = account.getVerification().getOtp();
        if (otpChoice != null && !otpChoice.isEmpty() && !otpChoice.equals("none")) {
            if (otpChoice.equals("sms")) {
                otpGroup.check(R.id.otpSms);
            } else {
                otpGroup.check(R.id.otpEmail);
            }
        } else {
            otpGroup.check(R.id.otpNone);
        }

        loginNotifyGroup = findViewById(R.id.loginNotifyGroup);
        // The login notify group is checked from isLoginNotify. saveSecurity then
        // maps loginNotifyYes to "1".
        if (account.getVerification().isLoginNotify()) {
            loginNotifyGroup.check(R.id.loginNotifyYes);
        } else {
            loginNotifyGroup.check(R.id.loginNotifyNo);
        }

        // Any failure is shown in a dialog. The first two options load as described in the
        // comments here; order verify follows the rule below.
        orderVerifyGroup = findViewById(R.id.orderVerifyGroup);
        String orderVerifyChoice = account.getVerification().getOrderVerifyPassword();
        // Any non-empty value other than "no", as saveSecurity sends it, checks orderVerifyYes.
        if (orderVerifyChoice != null && !orderVerifyChoice.isEmpty() && !orderVerifyChoice.equals("no")) {
            orderVerifyGroup.check(R.id.orderVerifyYes);
        } else {
            orderVerifyGroup.check(R.id.orderVerifyNo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single Save action to the toolbar.
        MenuItem item = menu.add(getString(R.string.save));
        item.setIcon(R.drawable.ic_check_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection routed here saves, without checking which item was chosen.
        saveSecurity();
        return true;
    }
}
