/*
 * Exercises the transaction screens end to end against a local test server. It covers placing
 * orders, the details screen's plain and shipping blocks, sharing and printing the receipt, and
 * the help and feedback flow with its 120-second hold. It also covers testimonials, buying again,
 * cancelling, bank and captcha payment confirmation, and the history list with its tabs, paging,
 * search and recreation. Orders come either through the UI (buy) or straight through the API
 * (order), and open() then starts the details screen and waits until its content shows. What the
 * app sent is checked by reading the server's store back.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.paketkuotadata.apk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;

/** Jobs on transactions: details (both blocks), receipt, help, testimonial, buy again, cancel, payment. */
public class TransactionJobsTest extends AppTest {

    /** Buys the first voucher of the pulsa list for 081234567890 through the order screen's sheet; returns the id. */
    int buy() {
        OrderActivity o = launch(this, OrderActivity.class, new Intent().putExtra("key", "pulsa"));
        // The vouchers and the validator list must both be loaded before the number is typed;
        // otherwise position 0 of the list may have no view holder and the click below would fail.
        waitForMovingClock(() -> session().getVouchers("pulsa").size() > 0 && session().getValidators().length() > 0);
        ((TextView) o.findViewById(R.id.phoneNumber)).setText("081234567890");
        // Lets the typed number reach the list before its first row is clicked.
        settle();
        click(((RecyclerView) o.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.buttonBuy));
        // The row's buy button only opens a sheet; the sheet's own buy button places the order,
        // after which the app opens the new transaction's details and the id is read from that
        // intent.
        click(dialog().findViewById(R.id.buttonBuy));
        return nextStartedMovingClock(TransactionDetailsActivity.class).getIntExtra("id", 0);
    }

    /** Places an order through the stand-in's `order` endpoint with the app's form keys; returns its id. */
    int order(int voucherId, String payment) throws Exception {
        // Sends an empty customer id and a quantity of one, and reads the new id from results.id
        // of the JSON reply.
        return postToApi("order", "voucher_id", String.valueOf(voucherId), "phone", "081234567890", "id_plgn", "",
                "quantity", "1", "payment", payment).getJSONObject("results").getInt("id");
    }

    /**
     * Starts a screen as a phone does (startHeld): its first frame (which builds the options menu) comes before the
     * stand-in's answer. Frames run only as the test's clock moves (settle), so endless animations (the bobbing arrow)
     * leave idling finite.
     */
    static <T extends android.app.Activity> T launch(AppTest t, Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        // The intent's component is replaced with the given type, so callers may pass an intent
        // aimed at another class or at none.
        return t.startHeld(type, intent.setClass(t.app, type));
    }

    /**
     * Opens the details screen for a transaction id and returns once its content is visible or the
     * screen is finishing; callers check which of the two happened.
     */
    TransactionDetailsActivity open(int id) {
        TransactionDetailsActivity a = launch(this, TransactionDetailsActivity.class, new Intent().putExtra("id", id));
        // The finishing branch stops the wait from running on when the screen closes instead of
        // showing content.
        waitForMovingClock(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE || a.isFinishing());
        settle();
        return a;
    }

    /** Clicks like a finger: the click, then what the click posts. */
    static void click(View v) {
        // Fails the test if the view has no click listener, because performClick returns false in
        // that case.
        assertTrue(v.performClick());
        settle();
    }

    /**
     * Presses an alert button by its DialogInterface constant, such as BUTTON_POSITIVE; the dialog
     * must be an androidx AlertDialog, or the cast fails.
     */
    static void button(Dialog d, int which) {
        click(((AlertDialog) d).getButton(which));
    }

    /** The list of the pager's tab at that position, once its first page has come. */
    static RecyclerView tab(android.app.Activity a, int position) {
        ViewPager pager = a.findViewById(R.id.pager);
        // Selecting the tab first lets the pager create and attach that page before its fragment
        // is looked up.
        pager.setCurrentItem(position);
        settle();
        Fragment f = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        // The page counts as ready when its view exists and its shimmer placeholder is gone.
        waitForMovingClock(() -> f.getView() != null && f.getView().findViewById(R.id.shimmer).getVisibility() == View.GONE);
        settle();
        return f.getView().findViewById(R.id.recyclerView);
    }

    static Dialog dialog() {
        // The latest dialog stays here even after it is dismissed, so callers check isShowing
        // where it matters.
        return ShadowDialog.getLatestDialog();
    }

    JSONObject trx(int id) {
        // Reads the transaction as the store holds it now, so status changes made through the app
        // show up here.
        return server.store().byId("transactions", id);
    }

    @Test
    public void detailsOfAnOrderShowThePlainBlockOpenTheProductAndRefresh() throws Exception {
        startSignedIn("budi");
        // The order is placed through the UI, so the details shown belong to a purchase the app
        // itself made.
        int id = buy();
        TransactionDetailsActivity a = open(id);

        assertEquals(String.valueOf(id), text(a, R.id.transactionId));
        assertEquals("Telkomsel 10.000", text(a, R.id.voucher));
        assertEquals("Pulsa / Telkomsel", text(a, R.id.provider));
        assertEquals("Pulsa Telkomsel 10.000", text(a, R.id.product));
        assertEquals("Rp 11.500", text(a, R.id.price));
        // The serial number comes from the server, so it is compared with the stored value rather
        // than with a literal.
        assertEquals(trx(id).getString("sn"), text(a, R.id.sn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.snLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.customerIdLayout).getVisibility());

        click(a.findViewById(R.id.productLayout));
        Intent product = nextStartedMovingClock(ProductDetailsActivity.class);
        // Tapping the product opens its details with product id 2 from the test data and the
        // number the order was placed for.
        assertEquals(2, product.getIntExtra("id", 0));
        assertEquals("081234567890", product.getStringExtra("phoneNumber"));

        // Pull-to-refresh starts the details screen again for the same id and finishes the current
        // one, instead of reloading in place.
        pullToRefresh(a);
        assertEquals(id, nextStartedMovingClock(TransactionDetailsActivity.class).getIntExtra("id", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void shippingBlockShowsCourierAndReceiverAndOpensDeliveryTracking() {
        startSignedIn("budi");
        // Transaction 103 in the test data carries a shipping block, so the courier and receiver
        // rows are filled.
        TransactionDetailsActivity a = open(103);

        assertEquals("Kabel Data USB-C 1 Meter", text(a, R.id.product));
        assertEquals("Rp 25.000", text(a, R.id.price));
        assertEquals("Rp 34.000", text(a, R.id.amount));
        assertTrue(text(a, R.id.courierName).startsWith("JNE"));
        assertFalse(text(a, R.id.shippingReceiver).isEmpty());

        click(a.findViewById(R.id.viewStatus));
        WebView web = dialog().findViewById(R.id.webView);
        String awb = trx(103).optJSONObject("shipping").optString("awb_number");
        // Tracking loads the site's delivery-status page in a dialog's web view; the URL is built
        // from the transaction id and the shipping record's awb_number.
        assertEquals(server.siteUrl() + "/status-pengiriman/trx/103/" + awb, shadowOf(web).getLastLoadedUrl());
        click(dialog().findViewById(R.id.close));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void shareSavesTheReceiptWithTheSellingPriceAndPrintAsksToInstallRawBt() throws Exception {
        startSignedIn("budi");
        // The receipt is saved to external storage, so that permission is granted up front.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TransactionDetailsActivity a = open(100);

        tapMenuItem(a.menu, a.getString(R.string.share));
        // Sharing first asks for the selling price to print on the receipt, and the positive
        // button carries it over to the preview sheet.
        AlertDialog price = (AlertDialog) dialog();
        ((TextView) price.findViewById(R.id.price)).setText("Rp 7.000");
        button(price, DialogInterface.BUTTON_POSITIVE);
        Dialog sheet = dialog();
        assertEquals("Rp 7.000", text(sheet, R.id.price));
        assertEquals("BUDI SANTOSO", text(sheet, R.id.header));

        // The app shares through a chooser that wraps an ACTION_SEND intent; its stream is a
        // content URI from the app's file provider.
        Intent chooser = nextStartedIntent();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.paketkuotadata.apk.provider", uri.getAuthority());
        // The saved image is named after the transaction-details string plus the id, inside a
        // folder named after the package.
        File saved = new File(android.os.Environment.getExternalStorageDirectory(),
                app.getPackageName() + "/" + a.getString(R.string.transaction_details) + "-100.png");
        assertTrue(saved.length() > 0);
        // The preview sheet closes once sharing starts.
        assertFalse(sheet.isShowing());

        tapMenuItem(a.menu, a.getString(R.string.print));
        // Confirming the print prompt leads to an alert saying the print app is not installed, and
        // that alert's positive button opens the store listing.
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Waits until the latest dialog carries the not-installed message, since the print prompt
        // may still be the latest dialog for a while.
        waitForMovingClock(() -> dialog() != null && dialog().findViewById(android.R.id.message) != null
                && a.getString(R.string.rawbt_not_installed).equals(text(dialog(), android.R.id.message)));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent market = nextStartedIntent();
        assertEquals("market://details?id=ru.a402d.rawbtprinter", market.getDataString());
    }

    JSONObject lastFeedback() {
        org.json.JSONArray f = server.store().list("feedbacks");
        // Takes the last feedback row; optJSONObject gives null when the list is empty.
        return f.optJSONObject(f.length() - 1);
    }

    @Test
    public void helpPassesTheTransactionToContactUsHolds120SecondsThenSendsTheFormAndTheFixedText() throws Exception {
        startSignedIn("budi");
        // For transaction 112 the third help option is disabled, and the fourth passes the
        // transaction on to the contact form.
        TransactionDetailsActivity a = open(112);
        click(a.findViewById(R.id.help));
        assertFalse(dialog().findViewById(R.id.help3).isEnabled());
        click(dialog().findViewById(R.id.help4));
        // The contact form is started held, like the other screens, from the intent the help sheet
        // started.
        ContactUsActivity contact = launch(this, ContactUsActivity.class, nextStartedMovingClock(ContactUsActivity.class));
        assertEquals("Indosat Freedom 2 GB / 30 Hari", text(contact, R.id.voucher));
        ((TextView) contact.findViewById(R.id.message)).setText("Belum masuk");
        click(contact.findViewById(R.id.button));
        waitForMovingClock(contact::isFinishing);
        // The app puts the complaint label and the transaction id before the typed message, joined
        // by " > ".
        assertEquals("Komplain Transaksi ID: 112 > Belum masuk", lastFeedback().getString("message"));

        click(a.findViewById(R.id.help));
        click(dialog().findViewById(R.id.help1));
        // A second feedback inside the hold is refused with a notice and nothing is stored, so the
        // count stays at one.
        assertEquals(a.getString(R.string.send_feedback_notice), toast());
        assertEquals(1, server.store().list("feedbacks").length());

        // 120 s later: the app compares the stamp with the wall clock, so the stamp moves back instead
        session().setLastSendFeedback(session().getLastSendFeedback() - 120);
        click(a.findViewById(R.id.help));
        click(dialog().findViewById(R.id.help1));
        Dialog sheet = dialog();
        ((TextView) sheet.findViewById(R.id.bankName)).setText("BANK BCA");
        ((TextView) sheet.findViewById(R.id.accountName)).setText("Budi");
        ((TextView) sheet.findViewById(R.id.accountNumber)).setText("555");
        ((TextView) sheet.findViewById(R.id.amount)).setText("20000");
        // The refund form's four fields are added after the help text as labelled lines, ending
        // with an empty date line.
        click(sheet.findViewById(R.id.button));
        waitForMovingClock(() -> !sheet.isShowing());
        assertEquals("Komplain Transaksi ID: 112 > " + a.getString(R.string.transaction_help1)
                + "\nBANK: BANK BCA\nNAMA: Budi\nNO. REK: 555\nJUMLAH: 20000\nTANGGAL:", lastFeedback().getString("message"));
        // invoice_id is sent as 0 for a transaction complaint.
        assertEquals("0", lastFeedback().getString("invoice_id"));

        TransactionDetailsActivity ok = open(100);
        click(ok.findViewById(R.id.help2));
        click(dialog().findViewById(R.id.help3));
        // This path shows no screen change to wait on, so the test waits for the third stored
        // feedback instead.
        waitForMovingClock(() -> server.store().list("feedbacks").length() == 3);
        assertEquals("Komplain Transaksi ID: 100 > " + a.getString(R.string.transaction_help3), lastFeedback().getString("message"));
    }

    static long prompts(Context c) {
        // Counts every dialog shown so far whose message is the testimonial prompt; shown dialogs
        // stay in the list after dismissal, so the count never goes down.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) instanceof TextView
                && c.getString(R.string.testimonial_alert).equals(text(d, android.R.id.message))).count();
    }

    @Test
    public void testimonialIsAskedOnceThenWrittenAndEditableFor48Hours() throws Exception {
        startSignedIn("budi");
        int id = buy();
        TransactionDetailsActivity a = open(id);
        // The prompt appears on the first open of a fresh purchase.
        assertEquals(1, prompts(a));
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
        TransactionDetailsActivity again = open(id);
        // Reopening after declining adds no new prompt, so the total stays at one.
        assertEquals(1, prompts(a));

        click(again.findViewById(R.id.testimonial));
        Dialog form = dialog();
        click(form.findViewById(R.id.send));
        // An empty message is refused with an error on the field.
        assertEquals(a.getString(R.string.error_testimonial_message), inputError(form, R.id.message));
        ((TextView) form.findViewById(R.id.message)).setText("Cepat sekali");
        click(form.findViewById(R.id.send));
        // Saving starts the details screen again, and its intent carries the id to reopen.
        Intent restart = nextStartedMovingClock(TransactionDetailsActivity.class);
        JSONObject saved = server.store().find("testimonials", "message", "Cepat sekali");
        assertEquals(id, saved.getInt("transaction_id"));

        TransactionDetailsActivity written = open(restart.getIntExtra("id", 0));
        click(written.findViewById(R.id.testimonial));
        assertEquals("Cepat sekali", text(dialog(), R.id.message));
        click(dialog().findViewById(R.id.edit));
        ((TextView) dialog().findViewById(R.id.message)).setText("Cepat dan murah");
        click(dialog().findViewById(R.id.send));
        nextStartedMovingClock(TransactionDetailsActivity.class);
        // The edit changes the same stored record in place, so the object read earlier now holds
        // the new text.
        assertEquals("Cepat dan murah", saved.getString("message"));

        // A testimonial is put straight into the store for transaction 101 with a fixed past
        // timestamp, and for it the dialog hides the edit button.
        server.store().list("testimonials").put(new JSONObject().put("id", 99).put("transaction_id", 101)
                .put("username", "budi").put("name", "Budi").put("phone", "0812").put("message", "Lama")
                .put("is_published", true).put("timestamp", 1580608800).put("date", "2020-02-02 10:00:00"));
        TransactionDetailsActivity old = open(101);
        click(old.findViewById(R.id.testimonial));
        assertEquals(View.GONE, dialog().findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void buyAgainOrdersTheSameVoucherAndCancelEndsATransactionWaitingForPayment() throws Exception {
        startSignedIn("budi");
        TransactionDetailsActivity a = open(100);
        // Transaction 100 shows the pay button, which here orders the same voucher again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.payButtonLayout).getVisibility());
        click(a.findViewById(R.id.payButton));
        // The sheet's buy button orders the same voucher for the same number; the new transaction
        // gets its own id, and the old screen finishes.
        click(dialog().findViewById(R.id.buttonBuy));
        int id = nextStartedMovingClock(TransactionDetailsActivity.class).getIntExtra("id", 0);
        assertEquals(1, trx(id).getInt("voucher_id"));
        assertEquals("081234567890", trx(id).getString("phone"));
        assertTrue(a.isFinishing());

        // An API order paid by bank transfer gives a transaction whose menu offers cancelling.
        int waiting = order(6, "bank_bca");
        TransactionDetailsActivity w = open(waiting);
        tapMenuItem(w.menu, w.getString(R.string.cancel_transaction));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Cancelling returns to the history list, and the stored status changes.
        nextStartedMovingClock(TransactionsActivity.class);
        assertEquals("CL", trx(waiting).getString("status"));
    }

    @Test
    public void bankPanelCopiesAccountAndAmountAndADirectBankConfirmationPays() throws Exception {
        startSignedIn("budi");
        int id = order(6, "bank_bca");
        TransactionDetailsActivity a = open(id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bankAccount).getVisibility());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        click(a.findViewById(R.id.account));
        // Tapping the account number copies it as plain text and shows a toast; the amount is
        // copied formatted, with the currency prefix and a thousands dot.
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.account_number_copied), toast());
        click(a.findViewById(R.id.paymentAmount));
        assertEquals("Rp 15.000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(View.VISIBLE, a.findViewById(R.id.confirm_layout).getVisibility());
        // For this bank the confirm button pays without a captcha, and the screen restarts for the
        // same id.
        click(a.findViewById(R.id.confirm_button));
        assertEquals(id, nextStartedMovingClock(TransactionDetailsActivity.class).getIntExtra("id", 0));
        assertEquals("OK", trx(id).getString("status"));
    }

    /** Adds a bank whose payments are confirmed with the image captcha (not one of the direct banks). */
    static void permata(AppTest t) throws Exception {
        // Added to the store's payment list before ordering, so an order with this id finds it.
        t.server.store().payments().put(new JSONObject().put("id", "bank_permata").put("name", "Transfer Bank Permata")
                .put("template", "").put("rate", 1).put("round", 0).put("confirm_button", true).put("disabled", false)
                .put("account_number", "9988776655").put("account_name", "PT Toko"));
    }

    /**
     * Clicks the confirm button and returns the code of the captcha it brings, as the stand-in writes it to its log
     * (a real server shows it only in the image).
     */
    static String captcha(View confirm) {
        // The log capture closes when the block ends, even if the wait fails.
        try (StandInLog log = StandInLog.capture()) {
            click(confirm);
            waitForMovingClock(() -> dialog().findViewById(R.id.code) != null && dialog().isShowing());
            // The pattern's single group is the code; the two earlier \w+ parts match whatever
            // comes before it in the log line.
            return log.find("payment captcha for \\w+ \\(\\w+\\): (\\w+)");
        }
    }

    @Test
    public void captchaConfirmationRefusesAWrongCodeFor30SecondsThenTheRightCodePays() throws Exception {
        startSignedIn("budi");
        permata(this);
        int id = order(6, "bank_permata");
        TransactionDetailsActivity a = open(id);
        MaterialButton confirm = a.findViewById(R.id.confirm_button);
        click(confirm);
        waitForMovingClock(() -> dialog().findViewById(R.id.code) != null);
        ((TextView) dialog().findViewById(R.id.code)).setText("ab");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.incorrect_security_code), toast());

        click(confirm);
        waitForMovingClock(() -> dialog().findViewById(R.id.code) != null && dialog().isShowing());
        ((TextView) dialog().findViewById(R.id.code)).setText("wrong");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A wrong code of full length is refused: the status stays unchanged and the button is
        // disabled for a countdown, with the remaining seconds shown in brackets on its label.
        waitForMovingClock(() -> !confirm.isEnabled());
        settle();
        assertEquals(a.getString(R.string.confirm_payment_result), toast());
        assertTrue(confirm.getText().toString().startsWith(a.getString(R.string.payment_confirm) + " ("));
        assertEquals("WP", trx(id).getString("status"));
        // the countdown runs on the looper's clock, moved here by hand (waitForMovingClock moves it as the stand-in answers)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        // After 29 seconds the button is still off; one more second ends the countdown at exactly
        // 30.
        assertFalse(confirm.isEnabled());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(confirm.isEnabled());
        // a screen opened meanwhile holds too (the stamp is kept against the wall clock)
        assertFalse(open(id).<MaterialButton>findViewById(R.id.confirm_button).isEnabled());

        // The code is read from the server's log, since the captcha image cannot be read here.
        String code = captcha(confirm);
        ((TextView) dialog().findViewById(R.id.code)).setText(code);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        nextStartedMovingClock(TransactionDetailsActivity.class);
        assertEquals("OK", trx(id).getString("status"));
    }

    @Test
    public void historyTabsByStatusPageOnScrollAndTheSearchSheetImageToggleAndBottomBarWork() {
        startSignedIn("budi");
        TransactionsActivity a = launch(this, TransactionsActivity.class, new Intent());
        // Five status tabs, where tab 0 lists every transaction.
        assertEquals(5, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
        RecyclerView all = tab(a, 0);
        // The first page holds 10 rows; scrolling to the last row asks for the next page, which
        // adds 3 more for a total of 13.
        assertEquals(10, all.getAdapter().getItemCount());
        all.scrollToPosition(9);
        waitForMovingClock(() -> all.getAdapter().getItemCount() == 13);
        RecyclerView waiting = tab(a, 3);
        // Tab 3 holds a single transaction, with status WP.
        assertEquals(1, waiting.getAdapter().getItemCount());
        assertEquals("WP", text(row(waiting, 0), R.id.status));
        click(waiting.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.body));
        assertEquals(112, nextStartedMovingClock(TransactionDetailsActivity.class).getIntExtra("id", 0));

        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        View search = menu.getItem(0).getActionView();
        // The search badge stays hidden until a filter is applied.
        assertEquals(View.GONE, search.findViewById(R.id.badge).getVisibility());
        click(search);
        Dialog sheet = dialog();
        AutoCompleteTextView product = sheet.findViewById(R.id.sProduk);
        product.showDropDown();
        settle();
        // Picks the fourth product from the dropdown, and performCompletion fills the field as a
        // user's tap would.
        product.setListSelection(3);
        product.performCompletion();
        ((TextView) sheet.findViewById(R.id.sDate1)).setText("03-02-2020");
        ((TextView) sheet.findViewById(R.id.sDate2)).setText("03-02-2020");
        click(sheet.findViewById(R.id.sButton1));
        // Searching starts the history again with the filter in the extras; s_key holds the chosen
        // product's key.
        Intent searched = nextStartedMovingClock(TransactionsActivity.class);
        assertEquals("token_pln", searched.getStringExtra("s_key"));
        TransactionsActivity found = launch(this, TransactionsActivity.class, searched);
        RecyclerView rows = tab(found, 0);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Token PLN 20.000", text(row(rows, 0), R.id.voucher));
        Menu foundMenu = ((Toolbar) found.findViewById(R.id.toolbar)).getMenu();
        // The relaunched list shows only the matching row, and the badge marks the filter as
        // active.
        assertEquals(View.VISIBLE, foundMenu.getItem(0).getActionView().findViewById(R.id.badge).getVisibility());

        // Turning images on stores the setting and starts the list again.
        tapMenuItem(foundMenu, a.getString(R.string.show_images));
        assertEquals(a.getString(R.string.image_showing), toast());
        assertTrue(session().getShowImages());
        nextStartedMovingClock(TransactionsActivity.class);
        // The bottom bar's balance item opens the balance screen.
        click(found.findViewById(R.id.navb_saldo));
        nextStartedMovingClock(BalanceActivity.class);
    }

    @Test
    public void aHistoryPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
        startSignedIn("budi");
        TransactionsActivity a = launch(this, TransactionsActivity.class, new Intent());
        RecyclerView all = tab(a, 0);
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so
        // requests to it fail with a connection error.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        // The app reads the site URL from the default preferences, so pointing it at the closed
        // port makes the next page request fail and an error dialog appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", "http://127.0.0.1:" + closedPort).commit();
        all.scrollToPosition(9);
        waitForMovingClock(() -> dialogMessage() != null);
        // With the URL restored, scrolling back up and then down again must send the same page
        // request anew, ending at 13 rows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("site_url", server.siteUrl()).commit();
        all.scrollToPosition(0);
        settle();
        all.scrollToPosition(9);
        waitForMovingClock(() -> all.getAdapter().getItemCount() == 13);
    }

    @Test
    public void historyTabsComeBackWhenTheScreenIsRecreated() {
        startSignedIn("budi");
        Intent intent = new Intent(app, TransactionsActivity.class);
        ActivityController<TransactionsActivity> screen = Robolectric.buildActivity(TransactionsActivity.class, intent).setup();
        ((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(3);
        settle();
        Bundle saved = new Bundle();
        // Tears the screen down after saving its state, as the system does, and setup(saved)
        // rebuilds it from that bundle.
        screen.pause().saveInstanceState(saved).stop().destroy();
        TransactionsActivity again = Robolectric.buildActivity(TransactionsActivity.class, intent).setup(saved).get();
        // the pager shows the fragments that the system restored
        Fragment restored = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        waitForMovingClock(() -> restored.getView().findViewById(R.id.shimmer).getVisibility() == View.GONE);
        RecyclerView waiting = restored.getView().findViewById(R.id.recyclerView);
        // The restored tab loads its data again and shows the single row.
        assertEquals(1, waiting.getAdapter().getItemCount());
        assertEquals("WP", text(row(waiting, 0), R.id.status));
    }
}
