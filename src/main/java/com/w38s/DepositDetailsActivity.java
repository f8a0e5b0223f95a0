/*
 * Shows one deposit, fetched by the id in the launching intent, and offers the actions that fit
 * its state. onCreate calls loadDepositDetails, which fills the deposit, recaptcha key, bank
 * account and saved payment methods, then calls populateView. populateView either hands off to a
 * web page and closes, or shows the details and wires the cancel, help and confirm actions. A
 * confirm goes to confirmPayment directly for some payment ids; for the others it goes through
 * verifyRecaptcha, requestPaymentCaptcha and showCaptchaDialog first. A 30-second cooldown, stored
 * in the session, limits repeated confirms, and a separate 120-second cooldown limits complaints.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.collection.ArrayMap;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.Deposit;
import com.app.model.PaymentMethod;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositDetailsActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used as the context for every dialog, toast and view
     * built here.
     */
    Context context;
    /**
     * Created in onCreate before the first request; each server call in this class goes through it
     * and reports back via ApiCallback.
     */
    ApiClient apiClient;
    /**
     * Taken from AppPreferences in onCreate; it supplies auth parameters and URLs, and stores the
     * payment list and both cooldown timestamps.
     */
    AppPreferences session;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Filled by loadDepositDetails and read by verifyRecaptcha; a null or empty value makes
     * verifyRecaptcha skip the SafetyNet check.
     */
    String recaptchaKey;
    /**
     * Stored by onCreateOptionsMenu. populateView adds the cancel item to it, so it has to be set
     * before the details load finishes.
     */
    Menu menu;
    /**
     * Built fresh by loadDepositDetails from the server reply. The handlers that read it are
     * installed by populateView after it is set.
     */
    Deposit deposit;
    /**
     * holds the bank account number and account name
     * when the deposit details contain a bank account
     */
    ArrayMap<String,String> bankAccount;
    /**
     * Assigned in populateView only when isBankAvailable is true; startConfirmCountdown disables
     * it and changes its text.
     */
    MaterialButton confirmButton;
    /**
     * Holds the running cooldown timer; onFinish sets it back to null and onDestroy cancels it if
     * one is still running.
     */
    CountDownTimer countDownTimer;
    /**
     * Assigned in populateView only for payment methods with a confirm button; the bounce
     * animation and onDestroy use it.
     */
    ImageView arrow;

    /**
     * Opens a bottom sheet where the user reports a transfer problem; title is the chosen help
     * topic, shown in the sheet and put into the message sent to the send-feedback endpoint.
     */
    private void showComplaintDialog(final String title){
        long lastSendFeedback = session.getLastSendFeedback();
        // Timestamps are in seconds. With last send 1000 and now 1100 the cutoff is 980, so 1000 >
        // 980 blocks the sheet; at now 1121 the cutoff is 1001 and the sheet opens.
        long cutoff = (System.currentTimeMillis() / 1000) - 120;
        if(lastSendFeedback > cutoff){
            StyledToast.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, StyledToast.TYPE_WARNING).show();
            return;
        }
        View view = View.inflate(context, R.layout.payment_help_dialog, null);
        ((TextView) view.findViewById(R.id.message)).setText(title);
        final AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        final TextInputEditText accountName = view.findViewById(R.id.accountName);
        final TextInputEditText accountNumber = view.findViewById(R.id.accountNumber);
        final TextInputEditText amount = view.findViewById(R.id.amount);
        final TextInputEditText dateInput = view.findViewById(R.id.date);
        final MaterialButton submitButton = view.findViewById(R.id.button);
        String[] banks = new String[]{
                "BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN",
                "BANK CIMB NIAGA", "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON",
                "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN",
                "BANK MAYAPADA", "BANK MEGA"
        };
        bankName.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks));
        // TYPE_NULL keeps the keyboard from opening, so the date can only be set through the
        // calendar dialog below.
        dateInput.setInputType(InputType.TYPE_NULL);
        dateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View focusedView, boolean hasFocus){
                if(hasFocus){
                    final CalendarView calendarView = new CalendarView(context);
                    // Today is the latest selectable day, so a transfer date cannot lie in the
                    // future.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    Dialog dialog = new MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.transfer_date)
                            .setView(calendarView)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dismissedDialog){
                                    // Clearing focus on dismiss lets the next tap focus the field
                                    // again, which reopens the calendar; without it a second tap
                                    // would not fire onFocusChange.
                                    dateInput.clearFocus();
                                }
                            })
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface shownDialog) {
                            // The listener is attached once the dialog is shown so it can dismiss
                            // that same dialog as soon as a day is picked.
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView calendar, int selectedYear, int selectedMonth, int selectedDay) {
                                    String day = String.valueOf(selectedDay);
                                    // CalendarView months start at 0, so 1 is added. Day 5 of
                                    // month 0 becomes "05-01-" followed by the year, the
                                    // DD-MM-YYYY form used in the message.
                                    String month = String.valueOf((selectedMonth + 1));
                                    String year = String.valueOf(selectedYear);
                                    String date = (day.length() == 1 ? "0" + day : day) + "-" +
                                            (month.length() == 1 ? "0" + month : month) + "-" + year;
                                    dateInput.setText(date);
                                    shownDialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }
        });
        final BottomSheetDialog complaintSheet = new BottomSheetDialog(context);
        complaintSheet.setContentView(view);
        complaintSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(final DialogInterface d) {
                BottomSheetDialog dialog = (BottomSheetDialog) d;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Setting the peek height to the content height opens the sheet fully expanded
                    // rather than half way.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                // Listeners are bound inside onShow, where the sheet dialog is at hand for the
                // close and success paths to dismiss.
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // The report is one text block with a fixed label on each line; fields are
                        // sent exactly as typed, including empty ones.
                        String message = "Komplain Deposit ID: " + deposit.getId() +
                                " > " + title + "\n" +
                                "BANK: " + bankName.getText().toString() + "\n" +
                                "NAMA: " + accountName.getText().toString() + "\n" +
                                "NO. REK: " + accountNumber.getText().toString() + "\n" +
                                "JUMLAH: " + amount.getText().toString() + "\n" +
                                "TANGGAL: " + dateInput.getText().toString();
                        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
                        builder.setMessage(getString(R.string.processing));
                        builder.setCancelable(false);
                        final LoadingDialog loadingDialog = builder.build();
                        loadingDialog.show();
                        // A copy of the auth parameters with the message and invoice id added; the
                        // same getAuthParams call starts each request in this class.
                        Map<String, String> param = session.getAuthParams();
                        param.put("message", message);
                        param.put("invoice_id", deposit.getInvoiceId());
                        // The JSON reply is handled in onSuccess. The text given to onError is
                        // shown as an error dialog.
                        apiClient.request(session.buildApiUrl("send-feedback"), param, new ApiClient.ApiCallback(){
                                @Override
                                public void onError(String error){
                                    loadingDialog.dismiss();
                                    ErrorDialogHelper.showErrorDialog(context, error, false);
                                }
                                @Override
                                public void onSuccess(String response){
                                    loadingDialog.dismiss();
                                    try {
                                        JSONObject result = new JSONObject(response);
                                        if(result.getBoolean("success")){
                                            // The sheet closes and the cooldown timestamp is
                                            // written only on success, so a failed send can be
                                            // retried at once.
                                            dialog.dismiss();
                                            session.setLastSendFeedback(System.currentTimeMillis() / 1000);
                                            StyledToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                                        } else {
                                            ErrorDialogHelper.showErrorDialog(context, result.getString("message"), false);
                                        }
                                    } catch (JSONException e) {
                                        ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                                    }
                                }
                            });
                    }
                });
            }
        });
        complaintSheet.show();
    }
       
    /**
     * Asks the server to mark the deposit as paid. token is the typed captcha code, and id/ts,
     * when both are present, are added as one extra parameter named by id with value ts; all three
     * are null for methods that need no captcha.
     */
    private void confirmPayment(String token, String id, String ts){
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> param = session.getAuthParams();
        if(token != null){
            param.put("captcha", token);
        }
        if(id != null && ts != null){
           param.put(id, ts);
        }
        // The path is built from the payment id and deposit id, with format=json so the reply can
        // be parsed below.
        final String url = session.buildUrl("/payment/" + deposit.getPaymentId() + "/deposit/" + deposit.getId() + "?format=json");
        apiClient.request(url, param, new ApiClient.ApiCallback(){
                @Override
                public void onError(String error){
                    loadingDialog.dismiss();
                    // A network error is treated like a refusal: the time is stored and the button
                    // is locked for 30 seconds, so the user cannot resend at once.
                    session.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                    startConfirmCountdown(30);
                    StyledToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, StyledToast.TYPE_INFO).show();
                }
                @Override
                public void onSuccess(String response){
                    loadingDialog.dismiss();
                    try {
                        JSONObject result = new JSONObject(response);
                        if(result.getBoolean("success")){
                            // On success the activity restarts with its own intent, which reloads
                            // the deposit and shows its new status.
                            startActivity(getIntent());
                            finish();
                        } else {
                            session.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                            startConfirmCountdown(30);
                            StyledToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, StyledToast.TYPE_INFO).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON gets the same cooldown and info toast as
                        // a refusal rather than an error dialog.
                        e.printStackTrace();
                        session.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                        startConfirmCountdown(30);
                        StyledToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, StyledToast.TYPE_INFO).show();
                    }
                }
            });
    }
    
    
    /**
     * Shows a captcha image from a data URI and sends the typed code with id and ts to
     * confirmPayment.
     */
    private void showCaptchaDialog(String base64String, final String id, final String ts){
        // Anything that is not a data:image URI is rejected with a generic error toast and no
        // dialog.
        if(!base64String.startsWith("data:image/")) {
            StyledToast.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            return;
        }
        // Only the PNG and JPEG data URI prefixes are removed, leaving the raw Base64 payload for
        // decoding.
        base64String = base64String
            .replace("data:image/png;base64,", "")
            .replace("data:image/jpeg;base64,", "");
        final View view = View.inflate(context, R.layout.captcha_dialog, null);
        final ImageView captchaImage = view.findViewById(R.id.image);
        final TextInputEditText codeInput = view.findViewById(R.id.code);
        byte[] imageByteArray = Base64.decode(base64String, Base64.DEFAULT);
        captchaImage.setImageBitmap(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length));
        new MaterialAlertDialogBuilder(context)
            .setTitle(R.string.security_code)
            .setMessage(getString(R.string.security_code_message))
            .setView(view)
            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int which){
                    String value = codeInput.getText().toString();
                    // Codes shorter than 3 characters are refused locally and no request is sent;
                    // the dialog still closes, so the user has to start the confirm again.
                    if(value.length() >= 3){
                        confirmPayment(value, id, ts);
                    } else {
                        StyledToast.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int which)
                {
                }
            })
            .setCancelable(false)
            .show();
    }
    
    /**
     * Checks the payment methods saved in the session for one whose id matches and whose confirm
     * button flag is set. Any such match returns true; no match, or an empty list, returns false.
     */
    private boolean isBankAvailable(String id){
        // Reads the list that loadDepositDetails saved just before calling populateView, so the
        // result reflects the latest reply.
        ArrayList<PaymentMethod> paymentMethods = session.getPayments();
        for(int i = 0; i < paymentMethods.size(); i++) {
            if(paymentMethods.get(i).getId().equals(id)){
                if(paymentMethods.get(i).isConfirmButton()){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Fetches a captcha for this deposit's payment method. token is the SafetyNet reCAPTCHA token,
     * or an empty string when no reCAPTCHA key exists.
     */
    private void requestPaymentCaptcha(String token){
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> param = session.getAuthParams();
        final String url = session.buildApiUrl("get");
        param.put("requests[payment_captcha][payment]", deposit.getPaymentId());
        param.put("requests[payment_captcha][token]", token);
        apiClient.request(url, param, new ApiClient.ApiCallback(){
			@Override
			public void onError(String error){
				loadingDialog.dismiss();
				ErrorDialogHelper.showErrorDialog(context, error, false);
			}
			@Override
			public void onSuccess(String response){
				loadingDialog.dismiss();
				try {
					JSONObject result = new JSONObject(response);
					// Two success flags are checked: the outer one for the whole request and the
					// inner one for the payment_captcha part, each with its own message on
					// failure.
					if(result.getBoolean("success")){
                        JSONObject paymentCaptcha = result.getJSONObject("payment_captcha");
                        if(paymentCaptcha.getBoolean("success")){
                            JSONObject results = paymentCaptcha.getJSONObject("results");
                            // The token field is Base64 text that decodes to two parts joined by a
                            // colon; the first part becomes the parameter name and the second its
                            // value in confirmPayment.
                            byte[] bytes  = Base64.decode(results.getString("token"), Base64.DEFAULT);
                            String decodedToken = new String(bytes);
                            String[] split = decodedToken.split(":");
                            String imageSrc = paymentCaptcha.getJSONObject("results").getString("captcha");
                            String id = split[0];
                            String ts = split[1];
                            showCaptchaDialog(imageSrc, id, ts);
                        } else {
                            ErrorDialogHelper.showErrorDialog(context, paymentCaptcha.getString("message"), false);
                        }
					} else {
						ErrorDialogHelper.showErrorDialog(context, result.getString("message"), false);
					}
				} catch (JSONException e){
					ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
				}
			}
        });
    }
    
    /**
     * Together with bounceArrowUp this forms an endless loop, which onDestroy ends. Each 600 ms
     * move starts the opposite one from its end listener.
     */
    private void bounceArrowDown(final int distance) {
        arrow
            .animate()
            .translationY(distance)
            .alpha(1.0f)
            .setDuration(600)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bounceArrowUp(distance);
                }
            });
    }

    /**
     * Moves the arrow back to its resting offset of 0 over 600 ms, then hands control back to
     * bounceArrowDown.
     */
    private void bounceArrowUp(final int distance) {
        arrow.animate().translationY(0).alpha(1.0f)
            .setDuration(600)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bounceArrowDown(distance);
                }
            });
    }
    
    /**
     * Makes one combined request for the reCAPTCHA key, the payment method list and this deposit's
     * details; failures show a toast and leave the screen.
     */
    private void loadDepositDetails(int id){
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.please_wait_));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> param = session.getAuthParams();
        final String url = session.buildApiUrl("get");
        // The get endpoint takes a list of named requests; the reply carries one object per
        // request under the keys recaptcha_key, payments and deposit_details.
        param.put("requests[0]", "recaptcha_key");
        param.put("requests[1]", "payments");
        param.put("requests[deposit_details][id]", String.valueOf(id));
        apiClient.request(url, param, new ApiClient.ApiCallback(){
                @Override
                public void onError(String error){
                    loadingDialog.dismiss();
                    StyledToast.makeToast(context, error, Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                    // Leaving on error, since the screen has nothing to show without a deposit.
                    onBackPressed();
                }
                @Override
                public void onSuccess(String response){
                    loadingDialog.dismiss();
                    try {
                        JSONObject result = new JSONObject(response);
                        if(result.getBoolean("success")){
                            // get recaptcha key
                            recaptchaKey = result.getJSONObject("recaptcha_key").getString("result");
                            // get deposit detail response
                            JSONObject depositDetail = result.getJSONObject("deposit_details");
                            if(depositDetail.getBoolean("success")){
                                JSONObject depositDetails = depositDetail.getJSONObject("results");
                                // initialize new deposit
                                deposit = new Deposit();
                                // set deposit values
                                deposit.setId(depositDetails.getInt("id"));
                                deposit.setInvoiceId(depositDetails.getString("invoice_id"));
                                deposit.setAmount(depositDetails.getInt("amount"));
                                deposit.setAmountStr(depositDetails.getString("amount_str"));
                                deposit.setPaymentId(depositDetails.getString("payment_id"));
                                deposit.setPaymentLogo(depositDetails.getString("payment_logo"));
                                deposit.setPayment(depositDetails.getString("payment"));
                                deposit.setStatus(depositDetails.getString("status"));
                                deposit.setExpiredTime(depositDetails.getString("expired_time"));
                                deposit.setSuccess(depositDetails.getBoolean("is_success"));
                                deposit.setInProcess(depositDetails.getBoolean("is_in_process"));
                                deposit.setWaitingPayment(depositDetails.getBoolean("is_waiting_payment"));
                                deposit.setRefund(depositDetails.getBoolean("is_refund"));
                                deposit.setExpired(depositDetails.getBoolean("is_expired"));
                                deposit.setDate(depositDetails.getString("date"));
                                // bank_account is optional; when it is absent the field keeps its
                                // previous value, which stays null on a fresh activity.
                                if(depositDetails.has("bank_account")){
                                    // if bank account has found
                                    bankAccount = new ArrayMap<>();
                                    bankAccount.put("account", depositDetails.getJSONObject("bank_account").getString("account"));
                                    bankAccount.put("name", depositDetails.getJSONObject("bank_account").getString("name"));
                                }
                                // save payments on session
                                session.savePayments(result.getJSONObject("payments").getJSONArray("results"));
                                // populate view for deposit details
                                populateView();
                            } else {
                                StyledToast.makeToast(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                                onBackPressed();
                            }
                        } else {
                            StyledToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                            onBackPressed();
                        }
                    } catch (JSONException e) {
                        StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                        onBackPressed();
                    }
                }
            });
    }
    
    /**
     * Disables the confirm button for the given number of seconds and shows the seconds left in
     * its label, enabling it again at the end.
     */
    private void startConfirmCountdown(int second){
        confirmButton.setEnabled(false);
        // Ticks once per second; second is multiplied by 1000 because CountDownTimer works in
        // milliseconds.
        countDownTimer = new CountDownTimer(second * 1000, 1000){
            public void onFinish(){
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                countDownTimer = null;
            }

            public void onTick(long millisUntilFinished){
                // Integer division truncates, so 2500 ms left shows as 2.
                long seconds = (millisUntilFinished / 1000);
                String txt = getString(R.string.payment_confirm) + " (" + seconds + ")";
                confirmButton.setText(txt);
            }
        };
        countDownTimer.start();
    }
    
    /**
     * Fills the screen from deposit and bankAccount and decides which actions to offer;
     * loadDepositDetails calls it after a successful load.
     */
    private void populateView(){
        // Payment ids for which this screen shows a waiting deposit itself; other waiting deposits
        // are opened on the web.
        String[] available = new String[]{
            "bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri",
            "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim",
            "bank_bjb"
        };
        // On that host, or for a waiting deposit whose payment id is not listed, the deposit web
        // page opens and this activity closes, so no views are filled.
        if(session.getHost().equals("okepay.co.id") || (deposit.isWaitingPayment() && Arrays.asList(available).indexOf(deposit.getPaymentId()) < 0)){
            session.openLink(session.buildUrl("akun/deposit/view/" + deposit.getId()));
            // close this activity
            finish();
            return;
        }
        // The content view becomes visible only here, after the redirect check has passed.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        // set deposit ID
        ((TextView)findViewById(R.id.depositId)).setText(String.valueOf(deposit.getId()));
        // set deposit date
        ((TextView)findViewById(R.id.date)).setText(deposit.getDate());
        // set deposit amount
        ((TextView)findViewById(R.id.amount)).setText(deposit.getAmountStr());
        // set payment type
        ((TextView)findViewById(R.id.payment)).setText(deposit.getPayment());
        // set deposit status
        ((TextView)findViewById(R.id.status)).setText(deposit.getStatus());
        // set on problem click
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showDepositHelpDialog();
            }
        });
        // Cancel, bank details and confirm are offered only while the deposit waits for payment.
        if(deposit.isWaitingPayment()){
            // The menu is empty at first (onCreateOptionsMenu adds nothing), so this is its only
            // item.
            MenuItem cancel = menu.add(R.string.cancel_deposit);
            cancel.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            cancel.setIcon(R.drawable.ic_close_white_24dp);
            cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                    public boolean onMenuItemClick(MenuItem item){
                        showCancelDialog();
                        return true;
                    }
                });
            // show the bank transfer details when a bank account is known
            if(bankAccount != null){
                final TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(deposit.getPayment());
                // With an empty logo URL only the text name shows; when the logo loads, it
                // replaces the name.
                if(!deposit.getPaymentLogo().isEmpty()){
                    final ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get()
                        .load(deposit.getPaymentLogo())
                        .into(paymentLogo, new Callback(){
                            public void onSuccess(){
                                paymentLogo.setVisibility(View.VISIBLE);
                                paymentName.setVisibility(View.GONE);
                            }
                            // When loading fails the name text stays visible, so nothing more is
                            // needed.
                            public void onError(Exception e){}
                        });
                }
                // set values to bank account layout widget
                ((TextView) findViewById(R.id.account))
                    .setText(bankAccount.get("account"));
                ((TextView) findViewById(R.id.account))
                    .setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View clickedView){
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                // Tapping the account number copies it to the clipboard so it can
                                // be pasted into a banking app.
                                ClipData clip = ClipData.newPlainText(getString(R.string.account_number), bankAccount.get("account"));
                                clipboard.setPrimaryClip(clip);
                                StyledToast.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                            }
                        });
                ((TextView) findViewById(R.id.accountName))
                    .setText(bankAccount.get("name"));
                ((TextView) findViewById(R.id.paymentAmount))
                    .setText(deposit.getAmountStr());
                ((TextView) findViewById(R.id.paymentAmount))
                    .setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View clickedView){
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the amount string as displayed, not the numeric amount.
                                ClipData clip = ClipData.newPlainText(getString(R.string.transfer_amount), deposit.getAmountStr());
                                clipboard.setPrimaryClip(clip);
                                StyledToast.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                            }
                        });
                ((TextView) findViewById(R.id.transfer_help))
                    .setText(getResources().getString(R.string.transfer_help).replace("{DATE}", deposit.getExpiredTime()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            if(isBankAvailable(deposit.getPaymentId())){
                // initialize arrow widget and bounce it
                arrow = findViewById(R.id.arrow);
                // Posted so it runs after layout, when getHeight returns the measured height used
                // as the bounce distance; before layout it would be 0.
                arrow.post(new Runnable(){
                        public void run(){
                            bounceArrowDown(arrow.getHeight());
                        }
                    });
                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View clickedView){
                            // These payment ids confirm straight away; every other id first passes
                            // reCAPTCHA and the server captcha.
                            switch(deposit.getPaymentId()){
                                case "bank_bca": case "bank_bni": case "bank_mandiri": case "bank_danamon":
                                case "bank_bri": case "bank_jatim": case "bank_muamalat":
                                    confirmPayment(null, null, null);
                                    break;
                                default: verifyRecaptcha();
                            }
                        }
                    });
                // checking confirm time out
                long systemSecond = System.currentTimeMillis() / 1000;
                long confirmSecond = session.getLastConfirmPayment();
                long cutoff = systemSecond - 30;
                if(confirmSecond > cutoff){
                    startConfirmCountdown((int)((session.getLastConfirmPayment() - cutoff)));
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Asks for confirmation, then sends the cancel_deposit request with the deposit id.
     */
    private void showCancelDialog(){
        new MaterialAlertDialogBuilder(context)
            .setTitle(getString(R.string.cancel_deposit))
            .setMessage(getString(R.string.cancel_deposit_message))
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int which){
                        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
                        builder.setMessage(getString(R.string.processing));
                        builder.setCancelable(false);
                        final LoadingDialog loadingDialog = builder.build();
                        loadingDialog.show();
                        Map<String, String> param = session.getAuthParams();
                        param.put("id", String.valueOf(deposit.getId()));
                        // As with the other requests here, the JSON reply arrives in onSuccess.
                        apiClient.request(session.buildApiUrl("cancel_deposit"), param, new ApiClient.ApiCallback(){
                                @Override
                                public void onError(String error){
                                    loadingDialog.dismiss();
                                    ErrorDialogHelper.showErrorDialog(context, error, false);
                                }
                                @Override
                                public void onSuccess(String response){
                                    loadingDialog.dismiss();
                                    try {
                                        JSONObject result = new JSONObject(response);
                                        if(result.getBoolean("success")){
                                            StyledToast.makeToast(context, result.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                                            // After a successful cancel the user goes to
                                            // DepositActivity and this screen closes, since the
                                            // deposit is no longer pending.
                                            startActivity(new Intent(context, DepositActivity.class));
                                            finish();
                                        } else {
                                            ErrorDialogHelper.showErrorDialog(context, result.getString("message"), false);
                                        }
                                    } catch (JSONException e){
                                        ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                                    }
                                }
                            });
                    }
                })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialogInterface, int which){
                    }
                })
            .show();
    }
    
    /**
     * Gets a reCAPTCHA token through SafetyNet and passes it to requestPaymentCaptcha; with no
     * site key it skips straight to requesting the captcha with an empty token.
     */
    private void verifyRecaptcha(){
        if(recaptchaKey == null || recaptchaKey.isEmpty()){
            requestPaymentCaptcha("");
            return;
        }
        Task<SafetyNetApi.RecaptchaTokenResponse> task = SafetyNet.getClient(context)
            .verifyWithRecaptcha(recaptchaKey);
        // Passing this activity ties the listeners to its lifecycle, so they are removed when the
        // activity stops.
        task.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>(){
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response){
                    // An empty token counts as a failed check and stops the flow with an error
                    // dialog.
                    if(!response.getTokenResult().isEmpty()){
                        requestPaymentCaptcha(response.getTokenResult());
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    }
                }
            });
        task.addOnFailureListener(this, new OnFailureListener(){
                @Override
                public void onFailure(Exception e){
                    // ApiException failures get a generic message; other exceptions show their own
                    // message.
                    if(e instanceof com.google.android.gms.common.api.ApiException){
                        ErrorDialogHelper.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                    }
                }
            });
    }
    
    /**
     * Shows the two help topics; picking one closes this dialog and opens the complaint sheet with
     * that topic's text as its title.
     */
    private void showDepositHelpDialog(){
        final View view = View.inflate(context, R.layout.deposit_help_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Click handlers are set in onShow, once the dialog exists, so each handler can dismiss
        // it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface shownDialog){
                view.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View clickedView){
                        dialog.dismiss();
                        showComplaintDialog(getString(R.string.transaction_help1));
                    }
                });
                view.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View clickedView){
                        dialog.dismiss();
                        showComplaintDialog(getString(R.string.transaction_help2));
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.context = this;
        // getIntExtra returns 0 when the extra is missing, so both a missing id and an id of 0 end
        // here before any layout is set.
        if(getIntent().getIntExtra("id", 0) == 0){
            StyledToast.makeToast(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
            onBackPressed();
            return;
        }
        setContentView(R.layout.deposit_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        session = AppPreferences.getInstance(context);
        apiClient = new ApiClient(this);
        // Runs asynchronously; the views and the menu must be ready when its reply calls
        // populateView.
        loadDepositDetails(getIntent().getIntExtra("id", 0));
        /**
         * refresh activity
         */
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
             {
                @Override
                 public void onRefresh(){
                    // Refreshing restarts the activity with the same intent, which runs the whole
                    // load again.
                    startActivity(getIntent());
                    finish();
                }
            });
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener goes first, so the cancelled move does not start the next one.
        if (arrow != null) {
            arrow.animate().setListener(null).cancel();
        }
        if (countDownTimer != null) {
            // Stops pending ticks, which would otherwise keep changing the button after the
            // activity is gone.
            countDownTimer.cancel();
        }
    }
}
