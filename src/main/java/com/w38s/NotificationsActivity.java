/*
 * Shows the user's notifications in three swipeable tabs and offers menu actions to mark all of
 * them as read or to delete them on the server. onCreate fills a pager adapter with three
 * NotificationsFragment instances, each given a filter code. Both menu actions show a
 * non-cancelable loading dialog and send the stored auth parameters to an API endpoint. When the
 * JSON reply has a true "success" flag, the activity relaunches itself so the tabs reload.
 * Otherwise the server message or parse error is shown in an error dialog.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.fragment.NotificationsFragment;
import com.w38s.utils.ApiClient;
import com.w38s.utils.StyledToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * Holds this activity once onCreate runs; the dialogs and API callbacks below use it, and menu
     * actions can only fire after onCreate has set it.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notifications_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;

        final ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // Filter type per tab: 2 = all, 0 = unread, 1 = already read
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        // Pages appear in the order they are added, so position 0 is the all tab, 1 unread and 2
        // already read.
        adapter.addFragment(new NotificationsFragment(this, 2), getString(R.string.all));
        adapter.addFragment(new NotificationsFragment(this, 0), getString(R.string.unread));
        adapter.addFragment(new NotificationsFragment(this, 1), getString(R.string.already_read));

        viewPager.setAdapter(adapter);
        // The tab labels come from TabsAdapter.getPageTitle, i.e. the strings passed to
        // addFragment.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true consumes the selection; any other item, including the up arrow, falls
        // through to the superclass.
        if (item.getItemId() == R.id.mark_as_read) {
            markAllAsRead();
            return true;
        } else if (item.getItemId() == R.id.delete_all) {
            showDeleteDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the chosen type ("all" or "already_read", from showDeleteDialog) together with the
     * auth parameters to the delete-notifications endpoint.
     */
    private void deleteNotifications(String type) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();

        AppPreferences preferences = AppPreferences.getInstance(context);

        Map<String, String> params = preferences.getAuthParams();
        params.put("type", type);

        String url = preferences.buildApiUrl("delete-notifications");

        new ApiClient(this).request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                // The loading dialog is dismissed first on both paths so it never stays open over
                // the result.
                dialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // getBoolean throws JSONException if "success" is missing or not a boolean,
                    // and getString does the same for a missing "message"; both land in the catch
                    // below.
                    boolean success = json.getBoolean("success");
                    if (success) {
                        StyledToast.makeToast(context, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                        // Starting the same intent and finishing this instance recreates the
                        // activity and its fragments, so every tab reloads the updated list.
                        startActivity(getIntent());
                        finish();
                    } else {
                        String message = json.getString("message");
                        ErrorDialogHelper.showErrorDialog(context, message, false);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON shows the parser's exception message instead
                    // of a server message.
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Asks which set to delete before calling deleteNotifications; the dialog can only be closed
     * through its buttons, and cancel simply closes it.
     */
    private void showDeleteDialog() {
        View dialogView = View.inflate(context, R.layout.notifications_delete_dialog, null);
        final RadioGroup radioGroup = dialogView.findViewById(R.id.type);

        new MaterialAlertDialogBuilder(context).setView(dialogView).setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any state other than the all button being checked maps to
                        // "already_read"; for example, with nothing checked
                        // getCheckedRadioButtonId returns -1, which yields "already_read".
                        String type = radioGroup.getCheckedRadioButtonId() == R.id.all ?
                                "all" : "already_read";

                        deleteNotifications(type);
                    }
                }).show();

    }

    /**
     * Same flow as deleteNotifications, but sends only the auth parameters to the
     * notifications-mark-as-read endpoint with no type.
     */
    private void markAllAsRead() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();

        AppPreferences preferences = AppPreferences.getInstance(context);

        Map<String, String> params = preferences.getAuthParams();
        String url = preferences.buildApiUrl("notifications-mark-as-read");

        new ApiClient(this).request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                dialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        StyledToast.makeToast(context, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                        startActivity(getIntent());
                        finish();
                    } else {
                        String message = json.getString("message");
                        ErrorDialogHelper.showErrorDialog(context, message, false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each always describes the
     * same page. addFragment does not notify the pager, which is why onCreate adds every page
     * before setAdapter.
     */
    static class TabsAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabsAdapter(FragmentManager manager) {
            // With this behavior only the visible page reaches the resumed state; the other
            // fragments stay at started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onCreate instead of creating new ones; position
            // ranges from 0 to getCount() - 1.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
