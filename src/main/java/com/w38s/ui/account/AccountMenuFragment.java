/*
 * Builds the account screen's navigation menu. Fixed items from the layout open their activities,
 * and the favorite and shipping-address entries show row counts read from the local database.
 * Items from a JSON array are appended, followed by settings and exit. The owner pushes data in
 * through setAccount, setBalance, setTransactionCount, setNotificationCount and addMenuItems;
 * apart from setAccount, these use menu, which exists only after onCreateView has run. session
 * comes either from the context constructor or from onAttach.
 */
package com.w38s.ui.account;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.paketkuotadata.apk.R;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.NotificationsActivity;
import com.w38s.SettingsActivity;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionsActivity;
import com.w38s.dialog2.LogoutDialogHelper;
import com.app.model.Account;
import com.app.model.AppPreferences;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.IconProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountMenuFragment extends Fragment {

    /**
     * Used only by the link items added in addMenuItems.
     */
    private AppPreferences session;
    private Menu menu;
    /**
     * Passed to the settings screen; until setAccount is called, the settings item leaves clicks
     * unhandled.
     */
    private Account account;
    /**
     * Cached after the first inflation so the menu and its added items survive later onCreateView
     * calls.
     */
    private View rootView;

    /**
     * AppPreferences is taken from the passed context, so session is ready before onCreateView.
     */
    public AccountMenuFragment(Context context) {
        this.session = AppPreferences.getInstance(context);
    }

    /**
     * The one the system calls when it restores the fragment (after a rotation or a restart);
     * session is then taken in onAttach.
     */
    public AccountMenuFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        session = AppPreferences.getInstance(context);
    }

    /**
     * Wires the three fixed items to their activities and fills count badges from the local
     * database; each count goes into the item's action view, which is cast to TextView.
     */
    private void setupMenuItems() {
        menu.findItem(R.id.transaction)
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                startActivity(new Intent(getContext(), TransactionsActivity.class));
                                return true;
                            }
                        }
                );

        menu.findItem(R.id.balance)
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                startActivity(new Intent(getContext(), BalanceActivity.class));
                                return true;
                            }
                        }
                );

        menu.findItem(R.id.notification)
                .setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                startActivity(new Intent(getContext(), NotificationsActivity.class));
                                return true;
                            }
                        }
                );

        // One readable database serves both counts and is closed at the end of the method.
        SQLiteDatabase db = new DatabaseHelper(getContext()).getReadableDatabase();
        MenuItem favoriteItem = menu.findItem(R.id.favorite);
        TextView textView = ((TextView) favoriteItem.getActionView());

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.black));
        // For example, three rows in favorites shows "3"; a count of zero is still shown.
        textView.setText(String.valueOf(DatabaseUtils.queryNumEntries(db, "favorites")));

        favoriteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(getContext(), FavoritesActivity.class));
                return true;
            }
        });

        long shippingAddressCount = DatabaseUtils.queryNumEntries(db, "shipping_address");

        // The shipping-address item is made visible and given its count and click action only when
        // the table has rows; with zero rows it is left as the layout defines it.
        if (shippingAddressCount > 0) {
            MenuItem shippingAddressItem = menu.findItem(R.id.shipping_address);
            shippingAddressItem.setVisible(true);

            TextView shippingAddressCountView = ((TextView) shippingAddressItem.getActionView());
            shippingAddressCountView.setGravity(Gravity.CENTER_VERTICAL);
            shippingAddressCountView.setTextColor(getResources().getColor(R.color.black));
            shippingAddressCountView.setText(String.valueOf(shippingAddressCount));

            shippingAddressItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(new Intent(getContext(), ShippingAddressActivity.class));
                    return true;
                }
            });
        }

        db.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.account_menu_fragment, container, false);

        NavigationView navigationView = rootView.findViewById(R.id.menu);

        // Turns off the overscroll glow on every direct child of the NavigationView.
        for (int i = 0; i < navigationView.getChildCount(); i++) {
            navigationView.getChildAt(i).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        menu = navigationView.getMenu();

        setupMenuItems();

        return rootView;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Appends one item per JSON entry, with its label, an icon looked up by that label and a click
     * that opens the normalized url; settings and exit are then appended after them.
     */
    public void addMenuItems(JSONArray menuItems) {
        if (menuItems.length() > 0) {
            try {
                IconProvider iconProvider = new IconProvider(getContext());

                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject jsonObject = menuItems.getJSONObject(i);

                    // url and label are final so each click listener keeps its own entry's values.
                    final String url = jsonObject.getString("url");
                    final String label = jsonObject.getString("label");
                    MenuItem menuItem = menu.add(label);

                    menuItem.setIcon(iconProvider.getIcon(label));
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            session.openLink(session.normalizeUrl(url));
                            return true;
                        }
                    });
                }
            } catch (JSONException e) {
                // A malformed entry stops the loop; items added before it stay, and settings and
                // exit are still appended.
                e.printStackTrace();
            }
        }

        MenuItem settingsItem = menu.add(R.string.settings);

        settingsItem.setIcon(R.drawable.ic_settings_black_24dp);
        settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false leaves the click unhandled when no account has been set.
                if (account == null) {
                    return false;
                }

                Intent intent = new Intent(getContext(), SettingsActivity.class);
                intent.putExtra("account", account);
                startActivity(intent);
                return true;
            }
        });

        MenuItem exitItem = menu.add(R.string.exit);

        exitItem.setIcon(R.drawable.ic_exit_to_app_black_24dp);
        exitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LogoutDialogHelper.showLogoutConfirm(getContext());
                return true;
            }
        });
    }

    public void setBalance(String balance) {
        // Writes the text into the balance item's action view; menu must already be set by
        // onCreateView.
        MenuItem balanceItem = menu.findItem(R.id.balance);
        TextView textView = ((TextView) balanceItem.getActionView());

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setText(balance);
    }

    public void setTransactionCount(String count) {
        MenuItem transactionItem = menu.findItem(R.id.transaction);
        TextView textView = ((TextView) transactionItem.getActionView());

        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setText(count);
    }

    public void setNotificationCount(int count) {
        // Zero returns early, so any count shown before stays; values above 99 are capped, for
        // example 150 shows "99+" and 42 shows "42".
        if (count == 0) {
            return;
        }

        MenuItem notificationItem = menu.findItem(R.id.notification);
        TextView textView = ((TextView) notificationItem.getActionView());

        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Uses the danger color, while the other badges use black.
        textView.setTextColor(getResources().getColor(R.color.danger));
        textView.setText(count > 99 ? "99+" : String.valueOf(count));
    }
}
