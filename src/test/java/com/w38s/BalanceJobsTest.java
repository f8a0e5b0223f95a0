/*
 * Drives the balance screens end to end with the launch, tab, click and dialog helpers borrowed
 * from TransactionJobsTest. Each test signs in, launches BalanceActivity, and acts on its views or
 * its send sheet. It then reads the next started Intent, the shown toast or dialog message, or the
 * balances held by the server's store. A screen change is never followed by the click alone: the
 * started Intent is fetched with nextStartedMovingClock and passed back into launch, so every hop
 * between screens is checked explicitly.
 */
package com.w38s;

import static com.w38s.TransactionJobsTest.click;
import static com.w38s.TransactionJobsTest.dialog;
import static com.w38s.TransactionJobsTest.launch;
import static com.w38s.TransactionJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.paketkuotadata.apk.R;

import org.junit.Test;

/** Jobs on the balance: history tabs with the date filter, sending balance, the deposit button, bottom bar. */
public class BalanceJobsTest extends AppTest {

    @Test
    public void historyTabsSplitDebitAndCreditAndTheDateFilterNarrowsThem() {
        HomeActivity home = launch(this, HomeActivity.class, startSignedIn("budi"));
        MenuItem balance = ((BottomNavigationView) home.findViewById(R.id.navigation_top)).getMenu().findItem(R.id.navt_saldo);
        // The balance item shows the dot3 placeholder until the account has loaded, so this wait
        // ends only once a real amount replaces it; tapping earlier would open the screen before
        // the balance is known.
        waitForMovingClock(() -> !home.getString(R.string.dot3).equals(String.valueOf(balance.getTitle())));
        home.menuClickListener(balance);
        BalanceActivity a = launch(this, BalanceActivity.class, nextStartedMovingClock(BalanceActivity.class));
        assertEquals("Rp 250.000", text(a, R.id.accountBalance));
        // Tab 0 lists all 10 history rows, tab 2 only the one credit with its "+" amount, and tab
        // 1 the debits, which carry a "-" prefix.
        RecyclerView all = tab(a, 0);
        assertEquals(10, all.getAdapter().getItemCount());
        RecyclerView credit = tab(a, 2);
        assertEquals(1, credit.getAdapter().getItemCount());
        assertEquals("+Rp 470.300", text(row(credit, 0), R.id.amount));
        RecyclerView debit = tab(a, 1);
        assertTrue(text(row(debit, 0), R.id.amount).startsWith("-Rp "));

        // The filter is the action view of the toolbar's second menu item; its badge stays hidden
        // while no date range is set.
        View filter = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().getItem(1).getActionView();
        assertEquals(View.GONE, filter.findViewById(R.id.badge).getVisibility());
        click(filter);
        Dialog sheet = dialog();
        ((TextView) sheet.findViewById(R.id.sDate1)).setText("01-02-2020");
        ((TextView) sheet.findViewById(R.id.sDate2)).setText("02-02-2020");
        // Applying the range restarts BalanceActivity with the dates as extras rather than
        // filtering in place, so the new Intent has to be launched to see the narrowed list of 2
        // rows and the now visible badge.
        click(sheet.findViewById(R.id.sButton1));
        Intent again = nextStartedMovingClock(BalanceActivity.class);
        assertEquals("01-02-2020", again.getStringExtra("s_from_date"));
        BalanceActivity filtered = launch(this, BalanceActivity.class, again);
        RecyclerView days = tab(filtered, 0);
        assertEquals(2, days.getAdapter().getItemCount());
        assertEquals("Transaksi #101 Telkomsel Data 1 GB / 30 Hari", text(row(days, 0), R.id.info));
        View badge = ((Toolbar) filtered.findViewById(R.id.toolbar)).getMenu().getItem(1).getActionView().findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Both the deposit button and the bottom bar's transactions item only start another
        // screen; the test checks which activity's Intent comes next.
        click(filtered.findViewById(R.id.addBalance));
        nextStartedMovingClock(DepositActivity.class);
        click(filtered.findViewById(R.id.navb_transaksi));
        nextStartedMovingClock(TransactionsActivity.class);
    }

    /**
     * All three fields are checked when the form is sent, so a 3-letter username, an empty amount
     * and an empty password each get their own input error at once. A well-formed form with a
     * wrong password reaches the server, whose message comes back in a dialog. A correct send
     * moves 10,000 from the sender's 250,000, leaving 240,000, and restarts the screen.
     */
    @Test
    public void sendBalanceChecksTheFormThenMovesTheAmountToTheOtherAccount() {
        signIn("budi");
        // The "transfer" extra makes the screen open the send sheet by itself, so dialog() already
        // returns it without any tap.
        BalanceActivity a = launch(this, BalanceActivity.class, new Intent().putExtra("transfer", true));
        Dialog sheet = dialog();
        assertTrue(sheet.isShowing());
        ((TextView) sheet.findViewById(R.id.user)).setText("sar");
        click(sheet.findViewById(R.id.button));
        assertEquals(a.getString(R.string.error_username_length), inputError(sheet, R.id.user));
        assertEquals(a.getString(R.string.error_transfer_amount), inputError(sheet, R.id.amount));
        assertEquals(a.getString(R.string.password_length_helper), inputError(sheet, R.id.password));

        ((TextView) sheet.findViewById(R.id.user)).setText("sari");
        ((TextView) sheet.findViewById(R.id.amount)).setText("10000");
        ((TextView) sheet.findViewById(R.id.password)).setText("salah12");
        click(sheet.findViewById(R.id.button));
        waitForMovingClock(() -> "Password salah".equals(dialogMessage()));
        assertEquals("Password salah", dialogMessage());

        // After the failed attempt the sheet is reopened from the toolbar's send_balance item, so
        // the same form is also shown to be reachable from the menu.
        tapMenuItem(((Toolbar) a.findViewById(R.id.toolbar)).getMenu(), a.getString(R.string.send_balance));
        Dialog form = dialog();
        ((TextView) form.findViewById(R.id.user)).setText("sari");
        ((TextView) form.findViewById(R.id.amount)).setText("10000");
        ((TextView) form.findViewById(R.id.note)).setText("arisan");
        ((TextView) form.findViewById(R.id.password)).setText("rahasia1");
        click(form.findViewById(R.id.button));
        nextStartedMovingClock(BalanceActivity.class);
        assertEquals("Saldo Rp 10.000 berhasil dikirim ke sari", toast());
        assertEquals(85000, server.store().account("sari").optInt("balance"));
        assertEquals(240000, server.store().account("budi").optInt("balance"));
    }

    /**
     * The restart after a successful transfer must not carry "transfer" as true, otherwise the new
     * screen would pop the send sheet open again right after the money was sent.
     */
    @Test
    public void aTransferFromAScreenOpenedForItDoesNotReopenTheSendSheet() {
        signIn("budi");
        launch(this, BalanceActivity.class, new Intent().putExtra("transfer", true));
        Dialog form = dialog();
        ((TextView) form.findViewById(R.id.user)).setText("sari");
        ((TextView) form.findViewById(R.id.amount)).setText("10000");
        ((TextView) form.findViewById(R.id.password)).setText("rahasia1");
        click(form.findViewById(R.id.button));
        assertFalse(nextStartedMovingClock(BalanceActivity.class).getBooleanExtra("transfer", false));
    }
}
