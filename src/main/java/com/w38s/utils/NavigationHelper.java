/*
 * Starts the activity for a tapped navigation menu item. For the five bottom-bar tabs it also tags
 * the intent with an "animation" extra, chosen by the exact class of the calling activity. The
 * tabs act as an ordered row: home, transactions, balance, favorites, account. Moving to a tab
 * further along the row gets "left", and moving back gets "right".
 */
package com.w38s.utils;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.paketkuotadata.apk.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.DepositActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;
import com.w38s.TransactionsActivity;

public class NavigationHelper {
    public static void navigate(Context fromContext, MenuItem item) {
        Intent intent = null;
        // The class is compared with equals, so a subclass of one of these activities matches none
        // of them and gets no animation extra.
        Class currentActivity = fromContext.getClass();
        switch (item.getItemId()) {
            // From home to home no branch adds an extra, yet a new HomeActivity is still started.
            // The same holds for each tab tapped from its own screen.
            case R.id.navb_home:
                intent = new Intent(fromContext, HomeActivity.class);
                if (currentActivity.equals(TransactionsActivity.class) || currentActivity.equals(BalanceActivity.class) || currentActivity.equals(FavoritesActivity.class) || currentActivity.equals(AccountActivity.class))
                    intent.putExtra("animation", "right");
                break;
            case R.id.navb_transaksi:
                intent = new Intent(fromContext, TransactionsActivity.class);
                // Example: from HomeActivity, which sits left of transactions, the intent gets
                // "left"; from AccountActivity, at the far end of the row, it gets "right".
                if (currentActivity.equals(HomeActivity.class))
                    intent.putExtra("animation", "left");
                else if (currentActivity.equals(BalanceActivity.class) || currentActivity.equals(FavoritesActivity.class) || currentActivity.equals(AccountActivity.class))
                    intent.putExtra("animation", "right");
                break;
            case R.id.navb_saldo:
                intent = new Intent(fromContext, BalanceActivity.class);
                if (currentActivity.equals(AccountActivity.class) || currentActivity.equals(FavoritesActivity.class))
                    intent.putExtra("animation", "right");
                else if (currentActivity.equals(HomeActivity.class) || currentActivity.equals(TransactionsActivity.class))
                    intent.putExtra("animation", "left");
                break;
            case R.id.navb_favorite:
                intent = new Intent(fromContext, FavoritesActivity.class);
                if (currentActivity.equals(AccountActivity.class))
                    intent.putExtra("animation", "right");
                else if (currentActivity.equals(HomeActivity.class) || currentActivity.equals(TransactionsActivity.class) || currentActivity.equals(BalanceActivity.class))
                    intent.putExtra("animation", "left");
                break;
            case R.id.navb_akun:
                intent = new Intent(fromContext, AccountActivity.class);
                if (currentActivity.equals(HomeActivity.class) || currentActivity.equals(TransactionsActivity.class) || currentActivity.equals(BalanceActivity.class) || currentActivity.equals(FavoritesActivity.class))
                    intent.putExtra("animation", "left");
                break;
            // The navt_ items open their screens with no animation extra, whatever the caller.
            case R.id.navt_saldo:
                intent = new Intent(fromContext, BalanceActivity.class);
                break;
            case R.id.navt_notifikasi:
                intent = new Intent(fromContext, NotificationsActivity.class);
                break;
            case R.id.navt_deposit:
                intent = new Intent(fromContext, DepositActivity.class);
                break;
        }
        // An item id that matches no case leaves intent null, so nothing is started.
        if (intent != null)
            fromContext.startActivity(intent);
    }
}
