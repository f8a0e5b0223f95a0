/*
 * Exercises the deposit screens against the test server with the launch, click, dialog and button
 * helpers from TransactionJobsTest, reading deposits back from the server's store by id.
 * openDeposits and details wait until their screen has loaded, so each test starts from a
 * filled-in screen. From there the tests check the amount limits of the deposit form and the
 * paging of the history. On the details screen they check copying, confirming, complaining and
 * cancelling, and that the confirm arrow's animation ends with the screen.
 */
package com.w38s;

import static com.w38s.TransactionJobsTest.button;
import static com.w38s.TransactionJobsTest.click;
import static com.w38s.TransactionJobsTest.dialog;
import static com.w38s.TransactionJobsTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Jobs on deposits: terms and balance, a new deposit, history paging, details, cancel, complaint, payment. */
public class DepositJobsTest extends AppTest {

    /**
     * Signs in before launching, since the screen loads with the session; the wait for the hidden
     * progress layout means callers read a loaded screen.
     */
    DepositActivity openDeposits() {
        signIn("budi");
        DepositActivity a = launch(this, DepositActivity.class, new Intent());
        waitForMovingClock(() -> a.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Expects the caller to have signed in already; waits until the content view turns visible,
     * which it is not while the deposit is loading.
     */
    DepositDetailsActivity details(int id) {
        DepositDetailsActivity d = launch(this, DepositDetailsActivity.class, new Intent().putExtra("id", id));
        waitForMovingClock(() -> d.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return d;
    }

    JSONObject deposit(int id) {
        return server.store().byId("deposits", id);
    }

    /**
     * Limits are checked in turn. 5,000 is under the 10,000 minimum. 15,500 passes that but is not
     * a multiple of 1,000. 6,000,000 is within the general 10,000,000 maximum but over the
     * 5,000,000 maximum of Transfer Bank Mandiri, the second payment method. A valid 50,000 then
     * creates a deposit whose id comes in the details Intent.
     */
    @Test
    public void depositScreenChecksTheAmountAgainstTheTermsAndANewDepositOpensItsDetails() {
        DepositActivity a = openDeposits();
        assertEquals("Rp 250.000", ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(0).getTitle().toString());
        AutoCompleteTextView payment = a.findViewById(R.id.payment);
        assertEquals("Transfer Bank BCA", payment.getText().toString());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        TextView amount = a.findViewById(R.id.amount);
        amount.setText("5000");
        click(a.findViewById(R.id.button));
        assertEquals("Jumlah deposit minimal " + session().formatRupiah(10000) + " dan maksimal "
                + session().formatRupiah(10000000), dialogMessage());
        amount.setText("15500");
        click(a.findViewById(R.id.button));
        assertEquals("Jumlah deposit harus kelipatan " + session().formatRupiah(1000), dialogMessage());
        // The payment method is picked through the dropdown; settle lets the popup show before
        // position 1 is selected and completed.
        payment.showDropDown();
        settle();
        assertTrue(payment.isPopupShowing());
        payment.setListSelection(1);
        payment.performCompletion();
        amount.setText("6000000");
        click(a.findViewById(R.id.button));
        assertEquals("Deposit via Transfer Bank Mandiri minimal " + session().formatRupiah(10000) + " dan maksimal "
                + session().formatRupiah(5000000), dialogMessage());

        amount.setText("50000");
        click(a.findViewById(R.id.button));
        Intent next = nextStartedMovingClock(DepositDetailsActivity.class);
        JSONObject made = deposit(next.getIntExtra("id", 0));
        assertEquals(50000, made.optInt("amount"));
        assertEquals("bank_mandiri", made.optString("payment"));
    }

    /**
     * 99,999,999,999 is beyond Java's int maximum of 2,147,483,647, yet it gets the same minimum
     * and maximum message instead of failing to parse.
     */
    @Test
    public void anAmountBeyondTheIntRangeGetsTheAmountDialog() {
        DepositActivity a = openDeposits();
        ((TextView) a.findViewById(R.id.amount)).setText("99999999999");
        click(a.findViewById(R.id.button));
        assertEquals("Jumlah deposit minimal " + session().formatRupiah(10000) + " dan maksimal "
                + session().formatRupiah(10000000), dialogMessage());
    }

    @Test
    public void historyLoadsTheNextPageAtTheBottomAndARowOpensItsDetails() throws Exception {
        // Adds 10 cancelled deposits to the account's 2, so the history holds 12 and the first
        // page shows 10.
        for (int i = 0; i < 10; i++) {
            server.store().list("deposits").put(new JSONObject().put("id", 10 + i).put("username", "budi")
                    .put("invoice_id", "DEP" + (10 + i)).put("amount", 20000).put("payment", "bank_bca").put("status", "CL")
                    .put("timestamp", 1581000000).put("date", "2020-02-10 10:00:00").put("expired_time", ""));
        }
        DepositActivity a = openDeposits();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToBottom(a.findViewById(R.id.nestedScrollView));
        // Scrolling to the bottom asks for the next page, which brings the last 2; the final row,
        // position 11, is the oldest deposit, id 1.
        waitForMovingClock(() -> list.getAdapter().getItemCount() == 12);
        settle();

        click(list.findViewHolderForAdapterPosition(11).itemView);
        assertEquals(1, nextStartedMovingClock(DepositDetailsActivity.class).getIntExtra("id", 0));
    }

    /**
     * Deposit 2 is waiting for payment. Its account number and payment amount copy to the
     * clipboard, the amount with a toast. A direct confirmation credits 50,000, raising the
     * balance from 250,000 to 300,000. A new 20,000 Permata deposit is confirmed through a captcha
     * dialog instead, raising it to 320,000.
     */
    @Test
    public void detailsOfAWaitingDepositCopyTheBankAccountAndADirectOrACaptchaConfirmationCreditsTheBalance() throws Exception {
        signIn("budi");
        DepositDetailsActivity d = details(2);
        assertEquals("2", text(d, R.id.depositId));
        assertEquals("Rp 50.000", text(d, R.id.amount));
        assertEquals(View.VISIBLE, d.findViewById(R.id.bankAccount).getVisibility());
        click(d.findViewById(R.id.account));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1310012345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(d.findViewById(R.id.paymentAmount));
        assertEquals("Rp 50.000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(d.getString(R.string.transfer_amount_copied), toast());

        click(d.findViewById(R.id.confirm_button));
        assertEquals(2, nextStartedMovingClock(DepositDetailsActivity.class).getIntExtra("id", 0));
        assertEquals("OK", deposit(2).optString("status"));
        assertEquals(300000, server.store().account("budi").optInt("balance"));

        TransactionJobsTest.permata(this);
        server.store().list("deposits").put(new JSONObject().put("id", 3).put("username", "budi").put("invoice_id", "DEP3")
                .put("amount", 20000).put("payment", "bank_permata").put("status", "WP").put("timestamp", 1581566400)
                .put("date", "2020-02-13 11:00:00").put("expired_time", "2020-02-14 11:00:00"));
        DepositDetailsActivity p = details(3);
        // The captcha helper is handed the confirm button and returns the code the dialog asks
        // for; typing it in and pressing the positive button sends the confirmation.
        String code = TransactionJobsTest.captcha(p.findViewById(R.id.confirm_button));
        ((TextView) dialog().findViewById(R.id.code)).setText(code);
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, nextStartedMovingClock(DepositDetailsActivity.class).getIntExtra("id", 0));
        assertEquals("OK", deposit(3).optString("status"));
        assertEquals(320000, server.store().account("budi").optInt("balance"));
    }

    /**
     * The choreographer is paused so the arrow's animation only advances as the test moves the
     * clock. The update listener counts animation frames. After the screen is paused, stopped and
     * destroyed, 2 seconds of idling must add none.
     */
    @Test
    public void theConfirmArrowStopsBouncingWhenTheDetailsAreClosed() {
        signIn("budi");
        ShadowChoreographer.setPaused(true);
        ActivityController<DepositDetailsActivity> screen = Robolectric.buildActivity(DepositDetailsActivity.class,
                new Intent(app, DepositDetailsActivity.class).putExtra("id", 2));
        synchronized (server.store()) {
            screen.setup();
            settle();
        }
        // A one-element array lets the lambda change the count, since captured locals must be
        // effectively final.
        int[] moves = {0};
        screen.get().findViewById(R.id.arrow).animate().setUpdateListener(a -> moves[0]++);
        waitForMovingClock(() -> moves[0] > 0);
        screen.pause().stop().destroy();
        moves[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, moves[0]);
    }

    /**
     * The help menu's second choice opens a sheet asking for the bank. Sending it stores a
     * complaint tagged with the invoice id, whose message starts with the deposit id, the chosen
     * help text and the bank. The first choice only shows a notice toast. Cancelling from the
     * toolbar, once confirmed, returns to the deposit list and sets the status to CL.
     */
    @Test
    public void cancelAndComplaintOfADeposit() throws Exception {
        signIn("budi");
        DepositDetailsActivity d = details(2);
        click(d.findViewById(R.id.help));
        click(dialog().findViewById(R.id.help2));
        android.app.Dialog sheet = dialog();
        ((TextView) sheet.findViewById(R.id.bankName)).setText("BANK MANDIRI");
        click(sheet.findViewById(R.id.button));
        waitForMovingClock(() -> !sheet.isShowing());
        org.json.JSONArray feedbacks = server.store().list("feedbacks");
        JSONObject sent = feedbacks.getJSONObject(0);
        assertEquals("DEP2", sent.getString("invoice_id"));
        assertTrue(sent.getString("message").startsWith("Komplain Deposit ID: 2 > "
                + d.getString(R.string.transaction_help2) + "\nBANK: BANK MANDIRI\n"));
        click(d.findViewById(R.id.help));
        click(dialog().findViewById(R.id.help1));
        assertEquals(d.getString(R.string.send_feedback_notice), toast());

        tapMenuItem(((Toolbar) d.findViewById(R.id.toolbar)).getMenu(), d.getString(R.string.cancel_deposit));
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        nextStartedMovingClock(DepositActivity.class);
        assertEquals("CL", deposit(2).optString("status"));
    }
}
