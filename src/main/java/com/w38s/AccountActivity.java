/*
 * Shows the signed-in user's account screen: a bottom navigation bar plus two swipeable tabs, a
 * menu tab and a profile tab, both filled from a single API response. onCreate picks the entry
 * transition, builds the session and client, creates both fragments and the pager adapter, then
 * calls loadAccount. loadAccount batches three named requests into one "get" call; on success it
 * builds an Account and pushes its values into the toolbar and both fragments, and on failure it
 * shows an error dialog. The account field stays null until that response arrives, and the edit
 * action only opens the edit screen once it is set.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.paketkuotadata.apk.R;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.Account;
import com.app.model.AppPreferences;
import com.w38s.ui.account.AccountMenuFragment;
import com.w38s.ui.account.AccountProfileFragment;
import com.w38s.utils.ApiClient;
import com.w38s.utils.NavigationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    AppPreferences session;
    ApiClient api;
    AccountMenuFragment menuFragment;
    AccountProfileFragment profileFragment;
    /**
     * Null until loadAccount's success callback assigns it; onOptionsItemSelected uses that null
     * check to decide whether the edit screen can open yet.
     */
    Account account;

    Context context;
    /**
     * Set in onCreate and defaulted to "none" when the extra is absent, so the equals calls in
     * onCreate and onBackPressed always have a non-null receiver.
     */
    String animation;

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position; addFragment
     * appends to both, so index i of each list describes the same page, and positions at or past
     * getCount() throw from List.get.
     */
    static class TabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        /**
         * Only the visible page is resumed; the other pages are held at a lower
         * lifecycle state.
         */
        TabAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Starts from the session's auth parameters and adds three indexed request names, so one
     * network round trip returns a JSON object with one entry per request name, read back below by
     * those same names.
     */
    private void loadAccount() {
        Map<String, String> params = session.getAuthParams();
        params.put("requests[0]", "account_details");
        params.put("requests[1]", "account_menu");
        params.put("requests[2]", "unread_notification_count");

        api.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                // A null error shows no dialog at all.
                if (error != null) {
                    ErrorDialogHelper.showErrorDialog(context, error, false);
                }
            }

            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // When the server reports success as false, its message is shown with the
                    // second flag true, unlike the network and parse error paths, which pass
                    // false.
                    if (jsonObject.getBoolean("success")) {
                        // Every get* call throws JSONException on a missing key or a mistyped
                        // value; that jumps to the catch below and skips every later step, so a
                        // missing field such as "data" leaves the tabs and toolbar partly updated.
                        JSONObject userObject = jsonObject.getJSONObject("account_details").getJSONObject("results");
                        account = new Account();
                        account.setId(userObject.getInt("id"));
                        account.setUsername(userObject.getString("username"));
                        account.setName(userObject.getString("name"));
                        account.setEmail(userObject.getString("email"));
                        account.setGender(userObject.getString("gender"));
                        account.setPhone(userObject.getString("phone"));
                        account.setAddress(userObject.getString("address"));
                        account.setBalance(userObject.getInt("balance"));
                        account.setBalanceStr(userObject.getString("balance_str"));
                        account.setStatus(userObject.getString("status"));
                        account.setType(userObject.getString("type"));

                        JSONObject dataObject = userObject.getJSONObject("data");

                        Account.Verification v = new Account.Verification();
                        v.setPhoneVerified(dataObject.getBoolean("phone_verified"));
                        v.setEmailVerified(dataObject.getBoolean("email_verified"));
                        v.setKtpVerified(dataObject.getBoolean("ktp_verified"));
                        v.setOtp(dataObject.getString("otp"));
                        v.setLoginNotify(dataObject.getBoolean("login_notify"));
                        v.setOrderVerifyPassword(dataObject.getString("order_verify_password"));
                        account.setVerification(v);

                        account.setTotalTrx(userObject.getInt("total_trx"));
                        account.setRegDate(userObject.getString("reg_date"));

                        // Hands the account object to the menu fragment before the individual
                        // display values are set.
                        menuFragment.setAccount(account);

                        Toolbar toolbar = findViewById(R.id.toolbar);
                        toolbar.setTitle(userObject.getString("name"));
                        setSupportActionBar(toolbar);

                        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
                        collapsingToolbarLayout.setTitle(userObject.getString("name"));

                        menuFragment.setBalance(userObject.getString("balance_str"));
                        // getString on a numeric JSON value returns its text form, so a total_trx
                        // of 12 is passed as "12" while setTotalTrx above stores the int.
                        menuFragment.setTransactionCount(userObject.getString("total_trx"));

                        JSONArray menuArray = jsonObject.getJSONObject("account_menu").getJSONArray("results");
                        menuFragment.addMenuItems(menuArray);

                        // The unread count is optional here; when the key is absent the menu
                        // fragment's notification count is left as it was.
                        if (jsonObject.has("unread_notification_count")) {
                            int unreadCount = jsonObject.getJSONObject("unread_notification_count").getInt("result");
                            menuFragment.setNotificationCount(unreadCount);
                        }

                        profileFragment.setFullName(userObject.getString("name"));
                        profileFragment.setUsername(userObject.getString("username"));
                        profileFragment.setEmail(userObject.getString("email"));
                        profileFragment.setGender(userObject.getString("gender"));
                        profileFragment.setAddress(userObject.getString("address"));
                        profileFragment.setPhoneNumber(userObject.getString("phone"));
                        profileFragment.setVerificationStatus(userObject.getString("status"));
                        profileFragment.setAccountType(userObject.getString("type"));
                        profileFragment.setRegistrationDate(userObject.getString("reg_date"));
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added without an id, and onOptionsItemSelected does not check ids, so any
        // selected item is treated as this edit action.
        MenuItem editMenuItem = menu.add(getString(R.string.edit_profile));
        editMenuItem.setIcon(R.drawable.ic_edit_white_24dp);
        editMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the account response arrives, the selection falls through to the default handling
        // instead of opening an empty edit screen.
        if (account != null) {
            Intent intent = new Intent(context, EditProfileActivity.class);
            // Passing the Account through putExtra requires it to be Serializable or Parcelable
            // for this call to compile.
            intent.putExtra("account", account);
            startActivity(intent);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Override back button aksi
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Mirrors the entry transition: a screen opened with the left slide in onCreate closes
        // with the right slide.
        if (animation.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);

        Intent intent = getIntent();
        // Optional extra chosen by the caller to select the opening and closing transitions.
        animation = intent.getStringExtra("animation");

        if (animation == null) {
            animation = "none";
        }

        if (animation.equals("left")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }

        // The activity itself serves as the Context for dialogs, preferences, the API client and
        // intents.
        context = AccountActivity.this;
        session = AppPreferences.getInstance(context);
        api = new ApiClient(context);

        // Navigation Bottom
        BottomNavigationView bnv = findViewById(R.id.navigation_bottom);
        Menu menu = bnv.getMenu();
        MenuItem menuItem = menu.findItem(R.id.navb_akun);
        // Marks the account item as the current one in the bottom navigation.
        menuItem.setChecked(true);

        // Tabs
        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // Both fragments are created here and kept in fields so the asynchronous callback in
        // loadAccount can write into them later; their addFragment order sets the tab order, menu
        // first and profile second.
        menuFragment = new AccountMenuFragment(AccountActivity.this);
        profileFragment = new AccountProfileFragment();

        TabAdapter adapter = new TabAdapter(getSupportFragmentManager());
        adapter.addFragment(menuFragment, getResources().getString(R.string.menu));
        adapter.addFragment(profileFragment, getResources().getString(R.string.profile));
        // The adapter and tabs are attached before loadAccount runs, so the fragments already
        // exist when the callback fills them.
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Memuat info akun
        loadAccount();
    }

    public void menuClickListener(MenuItem item) {
        // Selecting the account item, which is this screen, does nothing; any other item is passed
        // to NavigationHelper to move to its screen.
        if (item.getItemId() != R.id.navb_akun) NavigationHelper.navigate(context, item);
    }
}
