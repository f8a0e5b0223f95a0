/*
 * Shows one transaction, chosen by the int "id" intent extra, and runs the follow-up actions on
 * it. onCreate sends one bundled "get" request. Its callback parses the reply into the
 * transaction, account, testimonial, bank account and ppobProduct fields, saves the payment list
 * to the session, then calls populateDetails. populateDetails builds the screen and adds items to
 * the menu captured in onCreateOptionsMenu. Payment confirmation goes to submitPayment directly or
 * through reCAPTCHA and a server captcha; receipts pass through showPriceDialog into
 * showBottomSheet. Several successful actions reload by starting this activity's own intent and
 * finishing.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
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
import com.w38s.dialog2.OrderDialog;
import com.app.model.Account;
import com.app.model.AppPreferences;
import com.app.model.CategoryItem;
import com.app.model.Courier;
import com.app.model.PaymentMethod;
import com.app.model.Product;
import com.app.model.ShippingAddress;
import com.app.model.Testimonial;
import com.app.model.Transaction;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailsActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used as the context for most dialogs, toasts and
     * intents here.
     */
    Context context;
    /**
     * Preferences singleton that supplies the auth form fields, endpoint URLs, the cached payment
     * list, and the last-feedback and last-confirm timestamps used for throttling.
     */
    AppPreferences session;
    /**
     * Client for the API posts here, except sendTestimonial, which builds its own.
     */
    ApiClient apiRequest;
    /**
     * Captured by onCreateOptionsMenu. populateNoShippingView, populateShippingView and
     * populateDetails add their items to it, so it must be set before the details reply is
     * handled.
     */
    Menu menu;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Receives whichever details layout, with or without shipping, populateDetails chooses.
     */
    LinearLayout detailsContainer;
    /**
     * Null until loadTransactionDetails parses a successful reply; almost every handler reads it
     * afterwards.
     */
    Transaction transaction;
    /**
     * Built only when the reply has bank_account, with the keys "account" and "name".
     * populateDetails shows the transfer block only when it is non-null.
     */
    ArrayMap<String, String> bankAccount;
    /**
     * Looked up by product id during loading, which stops when the lookup returns null. The detail
     * view and the receipt read its customer id label.
     */
    CategoryItem productCategory;
    /**
     * reCAPTCHA site key from the reply. When it is null or empty, SafetyNet is skipped and an
     * empty token is sent.
     */
    String recaptchaKey;
    /**
     * Holds the running confirm-button countdown; set back to null when the countdown finishes.
     */
    CountDownTimer countDownTimer;
    /**
     * Assigned only when the payment method has a confirm button; startPaymentCountdown needs it
     * to be set.
     */
    MaterialButton confirmButton;
    /**
     * Existing testimonial for this transaction, or null. It chooses between the review and create
     * dialogs and suppresses the testimonial prompt.
     */
    Testimonial testimonial;
    /**
     * Defaults to true and is overwritten by the reply's print_logo result when that is present;
     * false hides the logo on receipts.
     */
    boolean printLogo = true;
    /**
     * Confirm-hint arrow that animateArrowUp and animateArrowDown move back and forth.
     */
    ImageView arrowView;

    /**
     * Selling price printed on a receipt. showPriceDialog resets it to the transaction price each
     * time and may replace it with user input.
     */
    String price;
    /**
     * Bitmap that saveReceiptImage writes; it must be set before requestStoragePermission leads
     * there.
     */
    Bitmap receiptBitmap;

    /**
     * Account from the reply; receipts print its name in upper case as the header.
     */
    Account account;
    /**
     * Set only when the reply has ppob_product; a non-null value shows the pay button on
     * successful transactions.
     */
    Product ppobProduct;

    /**
     * Writes receiptBitmap as a PNG into a folder named after the package at the root of external
     * storage, then hands the file to shareFile. The name joins the transaction_details string, a
     * dash and the id: transaction 1234 gives "<label>-1234.png", so a later save for the same
     * transaction targets the same file. An IOException only prints a stack trace, and nothing is
     * shared.
     */
    private void saveReceiptImage() {
        String filename = getString(R.string.transaction_details) + "-" + transaction.getId() + ".png";
        File directory = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
        File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + filename);

        if (!directory.exists()) {
            directory.mkdir();
        }

        // Removing the earlier receipt of this transaction first means the share always gets the
        // newest image.
        if (file.exists()) {
            file.delete();
        }

        // The stream is closed even when writing or flushing fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            receiptBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            // Sharing runs only after the bitmap has been written and flushed without an
            // exception.
            shareFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the existing testimonial read-only, with close and edit buttons; edit closes this
     * dialog and opens showEditTestimonialDialog. Requires testimonial to be non-null.
     */
    private void showReviewDialog() {
        View view = View.inflate(context, R.layout.transaction_review_dialog, null);

        TextView user = view.findViewById(R.id.user);
        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        TextView date = view.findViewById(R.id.date);
        TextView message = view.findViewById(R.id.message);

        user.setText(testimonial.getName());
        phoneNumber.setText(testimonial.getPhone());
        date.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());

        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton editButton = view.findViewById(R.id.edit);

        // Seconds since the epoch, the same unit as the testimonial's timestamp.
        long timestamp = System.currentTimeMillis() / 1000;

        // A testimonial can only be edited within 48 hours
        if ((testimonial.getTimestamp() + (60 * 60 * 48)) < timestamp) {
            // Example: a testimonial stamped 1000000 keeps its edit button until the current time
            // passes 1172800, since 60 × 60 × 48 = 172800 seconds.
            editButton.setVisibility(View.GONE);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);

        Dialog dialog = builder.create();

        // Click handlers are attached once the dialog is shown and dismiss it through the
        // DialogInterface passed in.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                    }
                });

                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        di.dismiss();
                        showEditTestimonialDialog();
                    }
                });

            }

        });

        dialog.show();
    }

    /**
     * Shows the empty testimonial form as a non-cancelable dialog, so back or an outside tap
     * cannot close it. TestimonialDialogListener receives the close button, send button and text
     * field when the dialog is shown.
     */
    private void showTestimonialDialog() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);

        TextInputEditText text = view.findViewById(R.id.message);
        MaterialButton close = view.findViewById(R.id.close);
        MaterialButton send = view.findViewById(R.id.send);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();

        dialog.setOnShowListener(new TestimonialDialogListener(this, close, send, text));

        dialog.show();
    }

    /**
     * Opens a prepared receipt view in a non-cancelable bottom sheet. The share flag goes to
     * BottomSheetShowListener, which keeps padding for shared receipts and clears it for printed
     * ones.
     */
    private void showBottomSheet(View view, boolean share) {
        // When the server turned logo printing off, the receipt's logo view is hidden before
        // showing.
        if (!printLogo) {
            view.findViewById(R.id.logo).setVisibility(View.GONE);
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setContentView(view);

        bottomSheetDialog.setOnShowListener(new BottomSheetShowListener(this, view, share));

        bottomSheetDialog.show();
    }

    /**
     * Offers a saved receipt image to apps that accept images, through the system chooser.
     */
    private void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        // From Android 7, a file URI passed to another app throws FileUriExposedException, so a
        // FileProvider content URI is used instead. Its authority must match a provider declared
        // in the manifest, and the flag grants the receiving app read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, "com.paketkuotadata.apk.provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Older versions accept a plain file URI.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        // createChooser shows the app picker every time instead of going straight to a default
        // app.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Opens a complaint form in a bottom sheet for the given subject. It collects bank, account
     * name, account number, amount and transfer date, and posts them to send-feedback. Opening is
     * refused with a warning toast when feedback was sent within the last 120 seconds.
     */
    private void showComplaintDialog(String subject) {
        long timestamp = System.currentTimeMillis() / 1000;

        // Example: with the last send at 1000, opening at 1100 is refused (1000 > 980), while
        // opening at 1120 is allowed (1000 > 1000 is false).
        if (session.getLastSendFeedback() > (timestamp - 120)) {
            StyledToast.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, StyledToast.TYPE_WARNING).show();
            return;
        }

        View view = View.inflate(context, R.layout.payment_help_dialog, null);

        TextView msg = view.findViewById(R.id.message);
        msg.setText(subject);

        AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        TextInputEditText accountName = view.findViewById(R.id.accountName);
        TextInputEditText accountNumber = view.findViewById(R.id.accountNumber);
        TextInputEditText amount = view.findViewById(R.id.amount);
        TextInputEditText date = view.findViewById(R.id.date);
        MaterialButton button = view.findViewById(R.id.button);

        // Fixed suggestions offered by the bank name field's dropdown.
        String[] bankList = {
                "BANK BRI",
                "BANK MANDIRI",
                "BANK BCA",
                "BANK BNI",
                "BANK BTN",
                "BANK CIMB NIAGA",
                "BANK OCBC NISP",
                "BANK MAYBANK",
                "BANK DANAMON",
                "BANK PERMATA",
                "BANK BJB",
                "BANK HSBC",
                "BANK DBS",
                "BANK BUKOPIN",
                "BANK MAYAPADA",
                "BANK MEGA"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, bankList);
        bankName.setAdapter(adapter);

        // TYPE_NULL keeps the soft keyboard from opening, so the date comes only from the calendar
        // dialog shown on focus.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    final CalendarView calendarView = new CalendarView(context);

                    // Days after today cannot be picked.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());

                    Dialog dateDialog = new MaterialAlertDialogBuilder(context).setTitle(R.string.transfer_date)
                            .setView(calendarView).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Clearing focus on dismiss lets the next tap on the field
                                    // gain focus again and reopen the picker. A field that kept
                                    // its focus would not fire onFocusChange again.
                                    date.clearFocus();
                                }
                            }).create();

                    dateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface di) {

                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                                    // The callback's month is zero-based, hence the +1, and day
                                    // and month are padded to two digits. Day 5 of month index 2
                                    // becomes "05-03-" followed by the year.
                                    String d = String.valueOf(dayOfMonth);
                                    String m = String.valueOf(month + 1);

                                    if (d.length() == 1) {
                                        d = "0" + d;
                                    }

                                    if (m.length() == 1) {
                                        m = "0" + m;
                                    }

                                    date.setText("" + d + "-" + m + "-" + year);

                                    // Picking a day closes the picker; its dismiss listener then
                                    // clears the field's focus.
                                    di.dismiss();
                                }
                            });

                        }

                    });

                    dateDialog.show();
                }
            }
        });

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    // Peeking at the full form height opens the sheet with the whole form visible.
                    behavior.setPeekHeight(view.getHeight());
                }

                // d is the shown bottom sheet; the close button dismisses it without sending
                // anything.
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Combines the transaction id, the subject and the five form fields into
                        // one labelled text. Fields are read as typed, so empty fields are sent
                        // empty.
                        String message = "Komplain Transaksi ID: " + transaction.getId() + " > " + subject +
                                "\nBANK: " + bankName.getText().toString() +
                                "\nNAMA: " + accountName.getText().toString() +
                                "\nNO. REK: " + accountNumber.getText().toString() +
                                "\nJUMLAH: " + amount.getText().toString() +
                                "\nTANGGAL: " + date.getText().toString();

                        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
                        l.setMessage(getString(R.string.processing));
                        l.setCancelable(false);

                        final LoadingDialog loading = l.build();
                        loading.show();

                        // The session's auth parameters form the base of the request; the message
                        // and a fixed invoice_id are added to them.
                        Map<String, String> form = session.getAuthParams();
                        form.put("message", message);
                        form.put("invoice_id", "0");

                        apiRequest.request(session.buildApiUrl("send-feedback"), form, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String errorMessage) {
                                loading.dismiss();

                                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                loading.dismiss();

                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    if (jsonObject.getBoolean("success")) {
                                        // The sheet closes only on success, so after an error the
                                        // filled form stays open for another try.
                                        dialog.dismiss();

                                        // Recording the send time arms the 120-second check at the
                                        // top of this method.
                                        session.setLastSendFeedback(System.currentTimeMillis() / 1000);

                                        StyledToast.makeToast(context, jsonObject.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                                    } else {
                                        ErrorDialogHelper.showErrorDialog(context, jsonObject.getString("message"), false);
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

        bottomSheetDialog.show();
    }

    /**
     * Posts the payment confirmation for this transaction, adding the optional captcha answer and
     * a server-chosen field. A reply with success true reloads the page. Any other outcome,
     * including a network error or unreadable JSON, starts the 30-second countdown on the confirm
     * button and shows the same info toast.
     */
    private void submitPayment(String captcha, String token, String value) {
        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
        l.setMessage(getString(R.string.please_wait_));
        l.setCancelable(false);

        final LoadingDialog loading = l.build();
        loading.show();

        Map<String, String> form = session.getAuthParams();

        // A null captcha comes from the direct path off the confirm button, which sends no captcha
        // fields.
        if (captcha != null) {
            form.put("captcha", captcha);
        }

        // token is used as the field name and value as its value. Both come from the decoded token
        // in verifyCaptcha, and the field is added only when both are present.
        if (token != null && value != null) {
            form.put(token, value);
        }

        // Example: payment id "bank_bca" and transaction 55 give
        // "/payment/bank_bca/trx/55?format=json", which is passed to buildUrl.
        final String url = session.buildUrl("/payment/" + transaction.getPaymentId() + "/trx/" + transaction.getId() + "?format=json");

        apiRequest.request(url, form, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loading.dismiss();

                // The recorded time lets populateDetails resume the remaining countdown after a
                // reload.
                session.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                startPaymentCountdown(30);

                StyledToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, StyledToast.TYPE_INFO).show();
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        // Starting this activity's own intent and finishing reloads the details,
                        // which then show the new status.
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached when success is false or when parsing failed.
                session.setLastConfirmPayment(System.currentTimeMillis() / 1000);
                startPaymentCountdown(30);

                StyledToast.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, StyledToast.TYPE_INFO).show();
            }
        });
    }

    /**
     * Lets the user set the selling price shown on a receipt before the receipt opens. The field
     * starts with the transaction price and the cursor at its end. Next writes the chosen price
     * into the receipt's price view and passes the view and share flag to showBottomSheet; Cancel
     * closes without showing anything.
     */
    private void showPriceDialog(final View view, boolean isShare) {
        price = transaction.getPriceStr();

        final View priceView = View.inflate(context, R.layout.harga_jual_dialog, null);

        final TextInputEditText priceEditText = priceView.findViewById(R.id.price);
        priceEditText.setText(price);
        priceEditText.setSelection(price.length());

        new MaterialAlertDialogBuilder(context).setTitle(R.string.selling_price).setView(priceView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // An empty field keeps the transaction price; any other text is used
                        // exactly as typed.
                        if (priceEditText.getText() != null && !priceEditText.getText().toString().isEmpty()) {
                            price = priceEditText.getText().toString();
                        }

                        TextView priceTextView = view.findViewById(R.id.price);
                        priceTextView.setText(price);

                        showBottomSheet(view, isShare);
                    }
                }).show();
    }

    /**
     * Shows a server captcha image and sends the typed answer, together with the token field, to
     * submitPayment.
     */
    private void showCaptchaDialog(String captchaKey, final String token, final String value) {
        // Only data URIs are accepted; anything else ends with an error toast and no dialog.
        if (!captchaKey.startsWith("data:image/")) {
            StyledToast.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            return;
        }

        View view = View.inflate(context, R.layout.captcha_dialog, null);

        ImageView image = view.findViewById(R.id.image);
        final TextInputEditText code = view.findViewById(R.id.code);

        // Removing the png or jpeg data-URI header leaves just the base64 payload for decoding.
        captchaKey = captchaKey.replace("data:image/png;base64,", "");
        captchaKey = captchaKey.replace("data:image/jpeg;base64,", "");

        byte[] imageBytes = Base64.decode(captchaKey, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        image.setImageBitmap(bitmap);

        new MaterialAlertDialogBuilder(context).setTitle(R.string.security_code).setMessage(getString(R.string.security_code_message)).setView(view)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String c = code.getText().toString();

                        // Answers shorter than three characters are refused with a toast. The
                        // dialog still closes, because AlertDialog buttons dismiss it, so the user
                        // must start again from the confirm button.
                        if (c.length() >= 3) {
                            submitPayment(c, token, value);
                        } else {
                            StyledToast.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Scans the payment methods that loadTransactionDetails cached in the session. Returns true
     * only for one whose id equals code and whose confirm-button flag is set; an empty list gives
     * false.
     */
    private boolean isPaymentMethodAvailable(String code) {
        ArrayList<PaymentMethod> payments = session.getPayments();

        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getId().equals(code) && payments.get(i).isConfirmButton()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the reCAPTCHA token, possibly empty, with the payment id as a payment_captcha
     * sub-request to the get endpoint. A successful sub-result carries a captcha image and a
     * base64 token, which becomes the field name and value for showCaptchaDialog. Failures show an
     * error dialog.
     */
    private void verifyCaptcha(final String recaptchaToken) {
        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
        l.setMessage(getString(R.string.please_wait_));
        l.setCancelable(false);

        final LoadingDialog loading = l.build();
        loading.show();

        Map<String, String> form = session.getAuthParams();

        form.put("requests[payment_captcha][payment]", transaction.getPaymentId());
        form.put("requests[payment_captcha][token]", recaptchaToken);

        apiRequest.request(session.buildApiUrl("get"), form, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loading.dismiss();

                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Two success flags are checked in turn, first for the whole request and then
                    // for the payment_captcha sub-request, each with its own message.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject captchaObject = jsonObject.getJSONObject("payment_captcha");

                        if (captchaObject.getBoolean("success")) {
                            // The token holds "field:value" for the payment form
                            byte[] decodedByte = Base64.decode(captchaObject.getJSONObject("results").getString("token"), 0);
                            String decodedString = new String(decodedByte);
                            // split returns every colon-separated part; keys[0] becomes the field
                            // name and keys[1] its value.
                            String[] keys = decodedString.split(":");

                            showCaptchaDialog(captchaObject.getJSONObject("results").getString("captcha"), keys[0], keys[1]);
                        } else {
                            ErrorDialogHelper.showErrorDialog(context, captchaObject.getString("message"), false);
                        }
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Moves the arrow by height pixels along Y over 600 ms, then starts animateArrowDown, which
     * returns it and calls back here. The two keep alternating, one full cycle every 1.2 seconds.
     */
    private void animateArrowUp(final int height) {
        // setListener replaces the animator's previous listener, so only one end callback keeps
        // the chain going.
        arrowView.animate().translationY(height).alpha(1.0f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateArrowDown(height);
            }
        });
    }

    /**
     * Sends a fixed-subject complaint without a form; the third help option uses it. Success
     * records the send time, which showComplaintDialog checks before opening its form.
     */
    private void submitComplaint(String subject) {
        // The message carries only the transaction id and the subject.
        String message = "Komplain Transaksi ID: " + transaction.getId() + " > " + subject;

        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
        l.setMessage(getString(R.string.processing));
        l.setCancelable(false);

        final LoadingDialog loading = l.build();
        loading.show();

        Map<String, String> form = session.getAuthParams();
        form.put("message", message);
        form.put("invoice_id", "0");

        apiRequest.request(session.buildApiUrl("send-feedback"), form, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loading.dismiss();

                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        session.setLastSendFeedback(System.currentTimeMillis() / 1000);

                        StyledToast.makeToast(context, jsonObject.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Returns the arrow to its resting offset of 0, then hands back to animateArrowUp with the
     * same height.
     */
    private void animateArrowDown(final int height) {
        arrowView.animate().translationY(0).alpha(1.0f).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateArrowUp(height);
            }
        });
    }

    /**
     * Posts a new or edited testimonial for this transaction; both send listeners call it. On
     * success the page reloads, so the saved testimonial is read back from the server.
     */
    void sendTestimonial(String message) {
        // An unchanged message sends nothing, so saving an edit with no changes just closes the
        // form.
        if ((testimonial != null) && testimonial.getMessage().equals(message)) {
            return;
        }

        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
        l.setMessage(getString(R.string.processing));
        l.setCancelable(false);

        final LoadingDialog loading = l.build();
        loading.show();

        Map<String, String> form = session.getAuthParams();
        form.put("message", message);
        form.put("transaction_id", String.valueOf(transaction.getId()));

        ApiClient apiClient = new ApiClient(this);

        apiClient.request(session.buildApiUrl("send-testimonial"), form, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loading.dismiss();

                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        StyledToast.makeToast(context, jsonObject.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();
                        // Finishing and then starting the same intent replaces this screen with a
                        // fresh copy.
                        finish();
                        startActivity(getIntent());
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Fetches everything this screen needs in one request to the get endpoint, fills the shared
     * fields and calls populateDetails. Each of these ends with an error toast and onBackPressed:
     * a network error, a false success flag, a failed transaction_details sub-result, an unknown
     * product, or a missing JSON key.
     */
    private void loadTransactionDetails(int trxId) {
        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
        l.setMessage(getString(R.string.please_wait_));
        l.setCancelable(false);

        final LoadingDialog loading = l.build();
        loading.show();

        Map<String, String> form = session.getAuthParams();
        // The indexed entries ask for values without parameters. The keyed entries pass the
        // transaction id to the testimonial and transaction_details sub-requests, and the reply
        // uses the same names as its keys.
        form.put("requests[0]", "recaptcha_key");
        form.put("requests[1]", "account");
        form.put("requests[2]", "print_logo");
        form.put("requests[3]", "payments");
        form.put("requests[testimonial][transaction_id]", String.valueOf(trxId));
        form.put("requests[transaction_details][id]", String.valueOf(trxId));

        apiRequest.request(session.buildApiUrl("get"), form, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loading.dismiss();

                StyledToast.makeToast(context, errorMessage, Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(final String response) {
                loading.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.getBoolean("success")) {
                        recaptchaKey = jsonObject.getJSONObject("recaptcha_key").getString("result");

                        // The account is parsed before the transaction_details check, so a missing
                        // account object fails the whole load through the JSONException branch.
                        JSONObject accountObject = jsonObject.getJSONObject("account").getJSONObject("results");
                        account = new Account();
                        account.setId(accountObject.getInt("id"));
                        account.setUsername(accountObject.getString("username"));
                        account.setName(accountObject.getString("name"));
                        account.setEmail(accountObject.getString("email"));
                        account.setPhone(accountObject.getString("phone"));
                        account.setBalance(accountObject.getInt("balance"));
                        account.setBalanceStr(accountObject.getString("balance_str"));

                        JSONObject transaction_details = jsonObject.getJSONObject("transaction_details");

                        if (transaction_details.getBoolean("success")) {
                            // print_logo is optional; without it printLogo keeps its default.
                            if (jsonObject.has("print_logo")) {
                                printLogo = jsonObject.getJSONObject("print_logo").getBoolean("result");
                            }

                            JSONObject results = transaction_details.getJSONObject("results");
                            JSONObject payment = results.getJSONObject("payment");
                            JSONObject product = results.getJSONObject("product");
                            JSONObject provider = results.getJSONObject("provider");
                            JSONObject voucher = results.getJSONObject("voucher");

                            // A testimonial is built only when its results are a JSON object. Any
                            // other value leaves testimonial null, which the screen treats as none
                            // existing.
                            if (jsonObject.getJSONObject("testimonial").getBoolean("success") && jsonObject.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                                JSONObject testimonialJson = jsonObject.getJSONObject("testimonial").getJSONObject("results");

                                testimonial = new Testimonial();
                                testimonial.setId(testimonialJson.getInt("id"));
                                testimonial.setName(testimonialJson.getString("name"));
                                testimonial.setPhone(testimonialJson.getString("phone"));
                                testimonial.setPublished(testimonialJson.getBoolean("is_published"));
                                testimonial.setMessage(testimonialJson.getString("message"));
                                testimonial.setTimestamp(testimonialJson.getInt("timestamp"));
                                testimonial.setDate(testimonialJson.getString("date"));
                            }

                            // Unknown products stop the load here, so later code can rely on
                            // productCategory being non-null.
                            productCategory = session.findProduct(product.getString("id"));

                            if (productCategory == null) {
                                StyledToast.makeToast(context, getString(R.string.error), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                                onBackPressed();
                                return;
                            }

                            transaction = new Transaction();
                            transaction.setId(results.getInt("id"));

                            String image = results.getString("image");

                            // An empty image falls back to the site asset named after the product;
                            // product "token_pln" gives "/assets/token_pln.png".
                            if (image.isEmpty()) {
                                transaction.setImage(session.buildUrl("/assets/" + product.getString("id") + ".png"));
                            } else {
                                transaction.setImage(image);
                            }

                            transaction.setProductId(product.getString("id"));
                            transaction.setProductName(product.getString("name"));
                            transaction.setProviderId(provider.getInt("id"));
                            transaction.setProviderName(provider.getString("name"));
                            transaction.setVoucherId(voucher.getInt("id"));
                            transaction.setVoucherName(voucher.getString("name"));
                            transaction.setWeight(results.getString("weight"));
                            transaction.setPaymentId(payment.getString("id"));
                            transaction.setPaymentLogo(payment.getString("logo"));
                            transaction.setPaymentName(payment.getString("name"));
                            transaction.setCustomerId(results.getString("customer_id"));
                            transaction.setPhone(results.getString("phone"));
                            transaction.setQuantity(results.getInt("quantity"));
                            transaction.setWeight(results.getString("weight"));
                            transaction.setOriginalAmount(results.getString("original_amount"));
                            transaction.setPriceStr(results.getString("price_str"));
                            transaction.setDate(results.getString("date"));
                            transaction.setStatus(results.getString("status"));
                            transaction.setSn(results.getString("sn"));

                            // The first present key among status_info, gg and error fills the
                            // status info. With none, it stays unset, which populateNoShippingView
                            // checks for null.
                            if (results.has("status_info")) {
                                transaction.setStatusInfo(results.getString("status_info"));
                            } else if (results.has("gg")) {
                                transaction.setStatusInfo(results.getString("gg"));
                            } else if (results.has("error")) {
                                transaction.setStatusInfo(results.getString("error"));
                            }

                            transaction.setExpiredTime(results.getString("expired_time"));
                            transaction.setSuccess(results.getBoolean("is_success"));
                            transaction.setInProcess(results.getBoolean("is_in_process"));
                            transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                            transaction.setRefund(results.getBoolean("is_refund"));
                            transaction.setExpired(results.getBoolean("is_expired"));

                            // Optional; when it is absent, bankAccount stays null and the transfer
                            // block stays hidden.
                            if (results.has("bank_account")) {
                                bankAccount = new ArrayMap<>();
                                bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                                bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                            }

                            // get throws when the key is missing, so shipping must be in the
                            // reply. A non-object value means no shipping, leaving getShippingFrom
                            // null, and populateDetails then uses the no-shipping layout. from, to
                            // and courier are set together here, so a non-null shippingFrom
                            // implies the others are set.
                            if (results.get("shipping") instanceof JSONObject) {
                                JSONObject shippingObject = results.getJSONObject("shipping");
                                JSONObject from = shippingObject.getJSONObject("from");

                                ShippingAddress shippingFrom = new ShippingAddress();
                                shippingFrom.setProvinceId(from.getInt("province_id"));
                                shippingFrom.setProvince(from.getString("province"));
                                shippingFrom.setCityId(from.getInt("city_id"));
                                shippingFrom.setCity(from.getString("city"));

                                transaction.setShippingFrom(shippingFrom);

                                JSONObject to = shippingObject.getJSONObject("to");

                                ShippingAddress shippingTo = new ShippingAddress();
                                shippingTo.setName(to.getString("name"));
                                shippingTo.setPhone(to.getString("phone"));
                                shippingTo.setProvinceId(to.getInt("province_id"));
                                shippingTo.setProvince(to.getString("province"));
                                shippingTo.setCityId(to.getInt("city_id"));
                                shippingTo.setCity(to.getString("city"));
                                shippingTo.setPostalCode(to.getString("postal_code"));
                                shippingTo.setAddress(to.getString("address"));

                                transaction.setShippingTo(shippingTo);

                                JSONObject courier = shippingObject.getJSONObject("courier");

                                Courier shippingCourier = new Courier();
                                shippingCourier.setId(courier.getString("id"));
                                shippingCourier.setName(courier.getString("name"));
                                shippingCourier.setCostStr(courier.getString("cost"));
                                shippingCourier.setEstimation(courier.getString("etd"));

                                transaction.setCourier(shippingCourier);

                                transaction.setAwbNumber(shippingObject.getString("awb_number"));
                                transaction.setDeliveryStatus(shippingObject.getString("delivery_status"));
                            }

                            // Optional. Its description is cached in the session under the product
                            // id as a string, and the Product built here drives the pay button.
                            if (results.has("ppob_product")) {
                                JSONObject productObject = results.getJSONObject("ppob_product");

                                Map<String, String> map = new HashMap<>();
                                map.put(String.valueOf(productObject.getInt("id")), productObject.getString("description"));

                                session.saveVoucherDescriptions(map);

                                ppobProduct = new Product();
                                ppobProduct.setId(productObject.getInt("id"));
                                ppobProduct.setCode(productObject.getString("code"));
                                ppobProduct.setName(productObject.getString("name"));
                                ppobProduct.setImageThumbnail(productObject.getString("image_thumbnail"));
                                ppobProduct.setPrice(productObject.getInt("price"));
                                ppobProduct.setPriceStr(productObject.getString("price_str"));
                                ppobProduct.setShipping(productObject.getInt("shipping"));
                                ppobProduct.setWeight(productObject.getInt("weight"));
                                ppobProduct.setMinQty(productObject.getInt("min_qty"));
                                ppobProduct.setMaxQty(productObject.getInt("max_qty"));
                                ppobProduct.setProductId(productObject.getString("product_id"));
                                ppobProduct.setProviderId(productObject.getJSONObject("provider").getInt("id"));
                                ppobProduct.setProviderName(productObject.getJSONObject("provider").getString("name"));
                            }

                            // Payments must be saved before populateDetails, because
                            // isPaymentMethodAvailable reads them from the session.
                            session.savePayments(jsonObject.getJSONObject("payments").getJSONArray("results"));

                            populateDetails();

                            // Ask once per transaction for a testimonial within 6 hours of a successful transaction
                            if (transaction.isSuccess() && testimonial == null && results.has("timestamp")) {
                                // Example: a transaction stamped 1000000 can prompt until the
                                // current time reaches 1021600, since 60 × 60 × 6 = 21600 seconds.
                                if (results.getInt("timestamp") + (60 * 60 * 6) > (int)(System.currentTimeMillis() / 1000)) {
                                    // Brackets keep id 12 from matching inside an earlier "[123]".
                                    // The preference holds every prompted id concatenated, such as
                                    // "[123][12]".
                                    String key = "[" + transaction.getId() + "]";
                                    String value = session.getPreferences().getString("testimonial_alert", "");

                                    if (!value.contains(key)) {
                                        // The key is saved before the dialog appears, so choosing
                                        // later still counts as asked and the prompt is not shown
                                        // again for this transaction.
                                        session.getPreferences().edit().putString("testimonial_alert", value + key).apply();

                                        new MaterialAlertDialogBuilder(context).setIcon(R.drawable.ic_comment_black_24dp)
                                                .setTitle(R.string.testimonial).setMessage(getString(R.string.testimonial_alert))
                                                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setPositiveButton(R.string.send_testimonial, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showTestimonialDialog();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            }

                            // Returning here skips the onBackPressed below, which both failure
                            // branches reach.
                            return;
                        } else {
                            StyledToast.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                        }
                    } else {
                        StyledToast.makeToast(context, jsonObject.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                    }

                    onBackPressed();
                } catch (JSONException e) {
                    StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Disables the confirm button for timer seconds and shows the remaining whole seconds in its
     * label each second, then restores the plain label and enables it. Callers pass 30 after a
     * submit, or the unexpired part of 30 after a reload.
     */
    private void startPaymentCountdown(int timer) {
        confirmButton.setEnabled(false);

        countDownTimer = new CountDownTimer(timer * 1000, 1000) {
            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                // Clearing the field marks that no countdown is running.
                countDownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 14600 ms left shows as 14.
                long counter = millisUntilFinished / 1000;
                String text = getString(R.string.payment_confirm) + " (" + counter + ")";

                confirmButton.setText(text);
            }
        };

        countDownTimer.start();
    }

    /**
     * Shows the shipment tracking page for this transaction's airway bill number in a WebView
     * inside a bottom sheet.
     */
    private void showDeliveryStatus() {
        View view = View.inflate(context, R.layout.delivery_status_dialog, null);

        WebView webView = view.findViewById(R.id.webView);
        String ua = "WebView";
        webView.getSettings().setUserAgentString(ua);

        // Returning true cancels link navigation inside the view, so the tracking page stays the
        // one shown.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // Example: transaction 55 with airway bill "ABC" loads
        // buildUrl("status-pengiriman/trx/55/ABC").
        String trackingLink = "status-pengiriman/trx/" + transaction.getId() + "/" + transaction.getAwbNumber();
        webView.loadUrl(session.buildUrl(trackingLink));

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);

        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    // The peek height equals the content height, so the sheet opens fully.
                    behavior.setPeekHeight(view.getHeight());
                }

                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Fills the details layout for transactions without shipping and appends it to
     * detailsContainer. Successful transactions also get share and print menu items, and each tap
     * builds a fresh receipt with buildReceiptView.
     */
    private void populateNoShippingView() {
        View view = View.inflate(context, R.layout.transaction_details_no_shipping, null);

        TextView transactionId = view.findViewById(R.id.transactionId);
        transactionId.setText(String.valueOf(transaction.getId()));

        String productName = transaction.getVoucherName();

        // The provider and product names are prefixed only when the name does not already contain
        // them, ignoring case. Voucher "10GB", provider "X" and product "Data" give "X 10GB" and
        // then "Data X 10GB"; a voucher already named "Data X 10GB" stays unchanged.
        if (!productName.toLowerCase().contains(transaction.getProviderName().toLowerCase())) {
            productName = transaction.getProviderName() + " " + productName;
        }

        if (!productName.toLowerCase().contains(transaction.getProductName().toLowerCase())) {
            productName = transaction.getProductName() + " " + productName;
        }

        TextView product = view.findViewById(R.id.product);
        product.setText(productName);

        TextView price = view.findViewById(R.id.price);
        price.setText(transaction.getPriceStr());

        // The customer id rows appear only when the transaction has one, labelled with the
        // category's label.
        if (!transaction.getCustomerId().isEmpty()) {
            TextView customerIdLabel = view.findViewById(R.id.customerIdLabel);
            customerIdLabel.setText(productCategory.getCustomerIdLabel());

            TextView customerId = view.findViewById(R.id.customerId);
            customerId.setText(transaction.getCustomerId());

            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }

        // A success shows the serial number when there is one, and an unsuccessful transaction
        // with status info shows that instead. A success with an empty serial shows neither row.
        if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
            TextView sn = view.findViewById(R.id.sn);
            sn.setText(transaction.getSn());

            view.findViewById(R.id.snLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.snDivider).setVisibility(View.VISIBLE);
        } else if (!transaction.isSuccess() && (transaction.getStatusInfo() != null) && !transaction.getStatusInfo().isEmpty()) {
            TextView keterangan = view.findViewById(R.id.keterangan);
            keterangan.setText(transaction.getStatusInfo());

            view.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
        }

        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        phoneNumber.setText(transaction.getPhone());

        TextView payment = view.findViewById(R.id.payment);
        payment.setText(transaction.getPaymentName());

        TextView status = view.findViewById(R.id.status);
        status.setText(transaction.getStatus());

        TextView date = view.findViewById(R.id.date);
        date.setText(transaction.getDate());

        detailsContainer.addView(view);

        // Items are added to the menu at runtime, so menu must already be captured.
        if (transaction.isSuccess()) {
            MenuItem share = menu.add(getString(R.string.share));
            share.setIcon(R.drawable.ic_share_white_24dp);
            share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The second argument true builds a share receipt; the print item passes
                    // false.
                    showPriceDialog(buildReceiptView(), true);
                    return true;
                }
            });

            MenuItem print = menu.add(getString(R.string.print));
            print.setIcon(R.drawable.ic_print_white_24dp);
            print.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            print.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showPriceDialog(buildReceiptView(), false);
                    return true;
                }
            });
        }
    }

    /**
     * Fills the details layout for shipped goods and appends it to detailsContainer. On success it
     * adds share and print items that build receipts with buildShippingReceiptView. It reads
     * shippingFrom, shippingTo and courier, which loadTransactionDetails sets together.
     */
    private void populateShippingView() {
        View view = View.inflate(context, R.layout.transaction_details_with_shipping, null);

        TextView transactionId = view.findViewById(R.id.transactionId);
        transactionId.setText(String.valueOf(transaction.getId()));

        TextView product = view.findViewById(R.id.product);
        product.setText(transaction.getVoucherName());

        TextView weight = view.findViewById(R.id.weight);
        weight.setText(transaction.getWeight());

        TextView price = view.findViewById(R.id.price);
        // The price row shows the original amount, while the amount row below shows the total
        // price string.
        price.setText(transaction.getOriginalAmount());

        TextView quantity = view.findViewById(R.id.quantity);
        quantity.setText(String.valueOf(transaction.getQuantity()));

        TextView amount = view.findViewById(R.id.amount);
        amount.setText(transaction.getPriceStr());

        TextView payment = view.findViewById(R.id.payment);
        payment.setText(transaction.getPaymentName());

        TextView date = view.findViewById(R.id.date);
        date.setText(transaction.getDate());

        String shippingFrom = transaction.getShippingFrom().getCity() + " - " + transaction.getShippingFrom().getProvince();
        TextView from = view.findViewById(R.id.shippingFrom);
        from.setText(shippingFrom);

        TextView courierName = view.findViewById(R.id.courierName);
        courierName.setText(transaction.getCourier().getName());

        TextView shippingAmount = view.findViewById(R.id.shippingAmount);
        shippingAmount.setText(transaction.getCourier().getCostStr());

        // The {EST} placeholder in the string resource takes the courier's estimate.
        String estimation = getString(R.string.estimation_).replace("{EST}", transaction.getCourier().getEstimation());
        TextView etd = view.findViewById(R.id.etd);
        etd.setText(estimation);

        TextView awbNumber = view.findViewById(R.id.awbNumber);
        awbNumber.setText(transaction.getAwbNumber());

        // Example: "in_transit" becomes "IN TRANSIT".
        String deliveryStatus = transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
        TextView status = view.findViewById(R.id.status);
        status.setText(deliveryStatus);

        view.findViewById(R.id.viewStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeliveryStatus();
            }
        });

        TextView shippingReceiver = view.findViewById(R.id.shippingReceiver);
        shippingReceiver.setText(transaction.getShippingTo().getName());

        TextView shippingPhone = view.findViewById(R.id.shippingPhone);
        shippingPhone.setText(transaction.getShippingTo().getPhone());

        // The address line joins address, city, a dash, province and postal code, separated by
        // spaces.
        String shippingAddress = transaction.getShippingTo().getAddress() + " " + transaction.getShippingTo().getCity() + " - " + transaction.getShippingTo().getProvince() + " " + transaction.getShippingTo().getPostalCode();
        TextView address = view.findViewById(R.id.shippingAddress);
        address.setText(shippingAddress);

        detailsContainer.addView(view);

        if (transaction.isSuccess()) {
            MenuItem share = menu.add(getString(R.string.share));
            share.setIcon(R.drawable.ic_share_white_24dp);
            share.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showPriceDialog(buildShippingReceiptView(), true);
                    return true;
                }
            });

            MenuItem print = menu.add(getString(R.string.print));
            print.setIcon(R.drawable.ic_print_white_24dp);
            print.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            print.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showPriceDialog(buildShippingReceiptView(), false);
                    return true;
                }
            });
        }
    }

    /**
     * Builds the main screen from transaction once it has loaded. Unpaid transactions whose
     * payment is outside the transfer list are handed to the website, and this activity ends.
     * Otherwise the header is filled and the shipping or no-shipping layout is chosen. Then either
     * the success footer (help, testimonial, pay) or the plain help button is set up. Unpaid
     * transactions also get a cancel item, transfer details and, where the method allows, the
     * confirm button.
     */
    private void populateDetails() {
        String[] manualTransferPayments = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        // indexOf returns -1 for ids not in the list, so the flag is true only for ids listed
        // above.
        boolean transferIsSuitable = Arrays.asList(manualTransferPayments).indexOf(transaction.getPaymentId()) >= 0;

        // Unpaid transactions with other payment methods are continued on the website
        if (transaction.isWaitingPayment() && !transferIsSuitable) {
            // The transaction continues on the page opened through session.openLink; finishing and
            // returning skip all later setup.
            session.openLink(session.buildUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }

        // The content becomes visible only here, after the data has loaded.
        findViewById(R.id.content).setVisibility(View.VISIBLE);

        findViewById(R.id.productLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the product opens its details page, prefilled with this transaction's
                // phone, its customer id when present, and its voucher id.
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("phoneNumber", transaction.getPhone());

                if (!transaction.getCustomerId().isEmpty()) {
                    intent.putExtra("customerId", transaction.getCustomerId());
                }

                intent.putExtra("id", transaction.getVoucherId());
                startActivity(intent);
            }
        });

        TextView voucher = findViewById(R.id.voucher);
        voucher.setText(transaction.getVoucherName());

        String providerName = transaction.getProductName() + " / " + transaction.getProviderName();
        TextView provider = findViewById(R.id.provider);
        provider.setText(providerName);

        // A non-null shippingFrom marks a shipped transaction.
        if (transaction.getShippingFrom() != null) {
            populateShippingView();
        } else {
            populateNoShippingView();
        }

        if (transaction.isSuccess()) {
            // On success the footer appears, and the plain help button is hidden in favour of
            // help2 in the footer.
            findViewById(R.id.footerContent).setVisibility(View.VISIBLE);
            findViewById(R.id.help).setVisibility(View.GONE);

            findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpOptions();
                }
            });

            if (testimonial != null) {
                ImageView icon = findViewById(R.id.testimonialIcon);
                // The filled comment icon signals that a testimonial already exists.
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_comment_black_24dp));
            }

            findViewById(R.id.testimonial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // testimonial is read at click time, so the tap opens the review or the create
                    // dialog to match the loaded state.
                    if (testimonial != null) {
                        showReviewDialog();
                    } else {
                        showTestimonialDialog();
                    }
                }
            });

            if (ppobProduct != null) {
                MaterialButton payButton = findViewById(R.id.payButton);
                // {AMOUNT} in the button text is replaced by the product's price string.
                payButton.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", ppobProduct.getPriceStr()));
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderDialog dialog = new OrderDialog(TransactionDetailsActivity.this);
                        dialog.setProduct(ppobProduct);
                        dialog.setPhone(transaction.getPhone());
                        dialog.setCustomerId(transaction.getCustomerId());
                        dialog.setListener(new OrderDialog.OrderListener() {
                            @Override
                            public void onOrderCreated(int trxId) {
                                // A new order opens its own details screen, which replaces this
                                // one.
                                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                intent.putExtra("id", trxId);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onPhoneEndIconClicked(TextInputEditText phone) {
                                // The end icons refill the fields with this transaction's phone
                                // and customer id.
                                phone.setText(transaction.getPhone());
                            }

                            @Override
                            public void onError(String errorMessage) {
                                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
                            }

                            @Override
                            public void onCustomerIdEndIconClicked(TextInputEditText customerId) {
                                customerId.setText(transaction.getCustomerId());
                            }
                        });
                        dialog.show();
                    }
                });

                findViewById(R.id.payButtonLayout).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpOptions();
                }
            });
        }

        // Unpaid transactions reaching this point use a payment id from the transfer list, because
        // the others were redirected at the top.
        if (transaction.isWaitingPayment()) {
            MenuItem delete = menu.add(getString(R.string.cancel_transaction));
            delete.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete.setIcon(R.drawable.ic_close_white_24dp);
            delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    confirmCancelTransaction();
                    return true;
                }
            });

            if (bankAccount != null) {
                final TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(transaction.getPaymentName());

                if (!transaction.getPaymentLogo().isEmpty()) {
                    final ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    // The logo replaces the payment name only after it loads; on error the name
                    // stays visible.
                    Picasso.get().load(transaction.getPaymentLogo()).into(paymentLogo, new Callback() {
                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentName.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                }

                final TextView account = findViewById(R.id.account);
                account.setText(bankAccount.get("account"));
                // Tapping the account number, or the amount below, copies it to the clipboard and
                // confirms with a toast.
                account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_number), bankAccount.get("account")));
                        StyledToast.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                    }
                });

                TextView accountName = findViewById(R.id.accountName);
                accountName.setText(bankAccount.get("name"));

                final TextView paymentAmount = findViewById(R.id.paymentAmount);
                paymentAmount.setText(transaction.getPriceStr());
                paymentAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.transfer_amount), transaction.getPriceStr()));
                        StyledToast.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                    }
                });

                TextView transfer_help = findViewById(R.id.transfer_help);
                // {DATE} in the help text becomes the expiry time.
                transfer_help.setText(getResources().getString(R.string.transfer_help).replace("{DATE}", transaction.getExpiredTime()));

                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }

            if (isPaymentMethodAvailable(transaction.getPaymentId())) {
                arrowView = findViewById(R.id.arrow);
                // Posting defers the call until after layout, when getHeight returns the measured
                // height instead of 0.
                arrowView.post(new Runnable() {
                    @Override
                    public void run() {
                        animateArrowUp(arrowView.getHeight());
                    }
                });

                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These methods confirm directly; any other payment id goes through
                        // reCAPTCHA and the server captcha first.
                        switch (transaction.getPaymentId()) {
                            case "bank_mandiri":
                            case "bank_bca":
                            case "bank_bni":
                            case "bank_bri":
                            case "bank_jatim":
                            case "bank_muamalat":
                            case "bank_danamon":
                                submitPayment(null, null, null);
                                break;
                            default:
                                verifyRecaptchaThenSubmit();
                        }
                    }
                });

                // Confirmation is allowed once every 30 seconds
                long nowTimestamp = System.currentTimeMillis() / 1000;
                // Example: last confirmation at 1000 and now at 1010 give allowTimestamp 980, so
                // the countdown resumes with 20 seconds. At 1030 or later, no countdown starts.
                long paymentTimestamp = session.getLastConfirmPayment();
                long allowTimestamp = nowTimestamp - 30;

                if (paymentTimestamp > allowTimestamp) {
                    startPaymentCountdown((int) (session.getLastConfirmPayment() - allowTimestamp));
                }

                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for confirmation, then posts the transaction id to cancel_transaction. Success opens
     * the transaction list and ends this screen; No closes the dialog without sending anything.
     */
    private void confirmCancelTransaction() {
        new MaterialAlertDialogBuilder(context).setTitle(getString(R.string.cancel_transaction))
                .setMessage(getString(R.string.cancel_transaction_message))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoadingDialog.Builder l = new LoadingDialog.Builder(context);
                        l.setMessage(getString(R.string.processing));
                        l.setCancelable(false);

                        final LoadingDialog loading = l.build();
                        loading.show();

                        Map<String, String> form = session.getAuthParams();
                        form.put("id", String.valueOf(transaction.getId()));

                        apiRequest.request(session.buildApiUrl("cancel_transaction"), form, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String errorMessage) {
                                loading.dismiss();

                                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                loading.dismiss();

                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    if (jsonObject.getBoolean("success")) {
                                        StyledToast.makeToast(context, jsonObject.getString("message"), Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();

                                        startActivity(new Intent(context, TransactionsActivity.class));
                                        finish();
                                    } else {
                                        ErrorDialogHelper.showErrorDialog(context, jsonObject.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Gets a reCAPTCHA token through SafetyNet when a site key is known and passes it to
     * verifyCaptcha. An empty token result or a failure shows an error dialog. Without a key,
     * verifyCaptcha is called with an empty token.
     */
    private void verifyRecaptchaThenSubmit() {
        if ((recaptchaKey != null) && !recaptchaKey.isEmpty()) {
            Task<SafetyNetApi.RecaptchaTokenResponse> task = SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey);

            // Listeners registered with the activity are removed when it stops, so results that
            // arrive afterwards are dropped.
            task.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse recaptchaResponse) {
                    if (!recaptchaResponse.getTokenResult().isEmpty()) {
                        verifyCaptcha(recaptchaResponse.getTokenResult());
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    }
                }
            });

            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // Play services ApiException failures show a generic message; other exceptions
                    // show their own message.
                    if (exception instanceof com.google.android.gms.common.api.ApiException) {
                        ErrorDialogHelper.showErrorDialog(context, getString(R.string.cannot_verify_request), false);
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, exception.getMessage(), false);
                    }
                }
            });
        } else {
            verifyCaptcha("");
        }
    }

    /**
     * Reuses the testimonial form for editing. The title and send label change, and the field
     * holds the current message with the cursor at its end. EditTestimonialDialogListener wires
     * the form up when it is shown. Requires testimonial to be non-null.
     */
    private void showEditTestimonialDialog() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.edit_testimonial);

        TextInputEditText text = view.findViewById(R.id.message);
        text.setText(testimonial.getMessage());
        text.setSelection(testimonial.getMessage().length());

        MaterialButton close = view.findViewById(R.id.close);
        MaterialButton send = view.findViewById(R.id.send);
        send.setText(R.string.save);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();

        dialog.setOnShowListener(new EditTestimonialDialogListener(this, close, send, text));

        dialog.show();
    }

    /**
     * Lists four help options in a dialog, and each one dismisses the dialog first. The first two
     * open the complaint form with different subjects. The third posts a one-tap complaint, and
     * the fourth opens the contact screen with a short summary of this transaction.
     */
    private void showHelpOptions() {
        View view = View.inflate(context, R.layout.transaction_help_dialog, null);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlg) {
                view.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        showComplaintDialog(getString(R.string.transaction_help1));
                    }
                });

                view.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        showComplaintDialog(getString(R.string.transaction_help2));
                    }
                });

                LinearLayout help3 = view.findViewById(R.id.help3);

                // The third option acts only for successful transactions; otherwise it is disabled
                // and gets no click handler.
                if (transaction.isSuccess()) {
                    help3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            submitComplaint(getResources().getString(R.string.transaction_help3));
                        }
                    });
                } else {
                    help3.setEnabled(false);
                }

                view.findViewById(R.id.help4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // The summary copies only id, image, names and status into a new
                        // Transaction, which is passed as an intent extra.
                        Transaction summary = new Transaction();
                        summary.setId(transaction.getId());
                        summary.setImage(transaction.getImage());
                        summary.setProductName(transaction.getProductName());
                        summary.setProviderName(transaction.getProviderName());
                        summary.setVoucherName(transaction.getVoucherName());
                        summary.setStatus(transaction.getStatus());

                        Intent intent = new Intent(context, ContactUsActivity.class);
                        intent.putExtra("transaction", summary);
                        startActivity(intent);
                    }
                });

                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Builds a receipt view for transactions without shipping. Its price is filled with the
     * transaction price here and then overwritten by showPriceDialog. Requires account and
     * productCategory to be set.
     */
    private View buildReceiptView() {
        View view = View.inflate(context, R.layout.struk_trx, null);

        TextView header = view.findViewById(R.id.header);
        header.setText(account.getName().toUpperCase());

        TextView date = view.findViewById(R.id.date);
        date.setText(transaction.getDate());

        TextView transactionId = view.findViewById(R.id.transactionId);
        transactionId.setText(String.valueOf(transaction.getId()));

        String providerName = transaction.getProductName() + " " + transaction.getProviderName();
        TextView product = view.findViewById(R.id.product);
        product.setText(providerName);

        TextView voucher = view.findViewById(R.id.voucher);
        voucher.setText(transaction.getVoucherName());

        if (!transaction.getCustomerId().isEmpty()) {
            TextView customerIdLabel = view.findViewById(R.id.customerIdLabel);
            customerIdLabel.setText(productCategory.getCustomerIdLabel());

            TextView customerId = view.findViewById(R.id.customerId);
            customerId.setText(transaction.getCustomerId());

            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }

        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        phoneNumber.setText(transaction.getPhone());

        TextView price = view.findViewById(R.id.price);
        price.setText(transaction.getPriceStr());

        TextView serialNumberLabel = view.findViewById(R.id.serialNumberLabel);

        // Product "token_pln" relabels the serial number row with the _token_ string.
        if (transaction.getProductId().equals("token_pln")) {
            serialNumberLabel.setText(R.string._token_);
        }

        TextView sn = view.findViewById(R.id.serialNumber);
        // An empty serial prints as "-".
        sn.setText(transaction.getSn().isEmpty() ? "-" : transaction.getSn());

        return view;
    }

    /**
     * Builds the shipped-goods receipt with quantity and the receiver's name, phone and address.
     * It reads shippingTo, so it needs a shipped transaction.
     */
    private View buildShippingReceiptView() {
        View view = View.inflate(context, R.layout.struk_trx_shiping, null);

        TextView header = view.findViewById(R.id.header);
        header.setText(account.getName().toUpperCase());

        TextView date = view.findViewById(R.id.date);
        date.setText(transaction.getDate());

        TextView transactionId = view.findViewById(R.id.transactionId);
        transactionId.setText(String.valueOf(transaction.getId()));

        String providerName = transaction.getProductName() + " " + transaction.getProviderName();
        TextView product = view.findViewById(R.id.product);
        product.setText(providerName);

        TextView voucher = view.findViewById(R.id.voucher);
        voucher.setText(transaction.getVoucherName());

        TextView quantity = view.findViewById(R.id.quantity);
        quantity.setText(String.valueOf(transaction.getQuantity()));

        TextView price = view.findViewById(R.id.price);
        price.setText(transaction.getPriceStr());

        TextView shippingReceiver = view.findViewById(R.id.shippingReceiver);
        shippingReceiver.setText(transaction.getShippingTo().getName());

        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        phoneNumber.setText(transaction.getShippingTo().getPhone());

        String shippingAddress = transaction.getShippingTo().getAddress() + " " + transaction.getShippingTo().getCity() + " - " + transaction.getShippingTo().getProvince() + " " + transaction.getShippingTo().getPostalCode();
        TextView address = view.findViewById(R.id.shippingAddress);
        address.setText(shippingAddress);

        return view;
    }

    /**
     * Sends a bitmap to a printer app identified by its package name, or offers to install that
     * app. getPackageInfo throws NameNotFoundException when the package is absent, which marks the
     * app as not installed.
     */
    protected void printReceipt(Bitmap bitmap) {
        boolean isRawBTInstalled;
        PackageManager pm = getPackageManager();

        try {
            pm.getPackageInfo("ru.a402d.rawbtprinter", 0);
            isRawBTInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isRawBTInstalled = false;
        }

        if (isRawBTInstalled) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            // The PNG is base64-encoded into a data URI behind the app's own scheme, and the
            // intent is pinned to that package so no other app receives it.
            String encodedPng = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
            String urlPNG = "rawbt:data:image/png;base64," + encodedPng;

            Intent printIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPNG));
            printIntent.setPackage("ru.a402d.rawbtprinter");
            startActivity(printIntent);
        } else {
            new MaterialAlertDialogBuilder(context).setMessage(getString(R.string.rawbt_not_installed))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    }).setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The market URI needs a store app; without one, ActivityNotFoundException
                    // falls back to the store's web page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.a402d.rawbtprinter")));
                    } catch (ActivityNotFoundException ignored) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.a402d.rawbtprinter")));
                    }
                }
            }).show();
        }
    }

    /**
     * Requires an int "id" extra. A value of 0, which is also the default when the extra is
     * missing, shows not-found and leaves before any layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        if (getIntent().getIntExtra("id", 0) == 0) {
            StyledToast.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, StyledToast.TYPE_ERROR).show();
            onBackPressed();
            return;
        }

        setContentView(R.layout.transaction_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // session and apiRequest must exist before loadTransactionDetails, which uses both.
        session = AppPreferences.getInstance(context);
        apiRequest = new ApiClient(this);

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh restarts the activity with the same intent and reloads
                // everything.
                startActivity(getIntent());
                finish();
            }
        });

        detailsContainer = findViewById(R.id.details);

        loadTransactionDetails(getIntent().getIntExtra("id", 0));
    }

    /**
     * Adds no items itself; the populate methods add them later to the stored menu. Returning true
     * lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        return true;
    }

    /**
     * Request code 1 matches requestStoragePermission. Saving runs only when the first result is
     * granted; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveReceiptImage();
        }
    }

    /**
     * Before Android 6, permissions are granted at install, so the image is saved straight away.
     * Newer versions ask first when the permission is not yet granted.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            saveReceiptImage();
        }
    }

}
