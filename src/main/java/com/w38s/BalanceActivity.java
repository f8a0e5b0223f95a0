/*
 * Shows the signed-in user's balance with a tabbed history, lets the user send balance to another
 * user, and filters the history by date range. onCreate checks the stored session and sets up the
 * tabs and pager. It can also open the send sheet at once when the intent asks for it. A transfer
 * passes from the send sheet's checks through submitTransfer, which may wait briefly for a GPS
 * position, to sendTransfer, which posts to the send-balance endpoint. Applying a filter or
 * completing a transfer restarts this activity with its own modified intent, so new dates or a new
 * balance come from a fresh onCreate. One filterDates object is shared by the filter sheet, its
 * date pickers and watchers, and all three history fragments.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.app.model.DateFilter;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.fragment.BalanceHistoryFragment;
import com.w38s.utils.ApiClient;
import com.w38s.utils.NavigationHelper;
import com.w38s.utils.StyledToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {
    /**
     * Shows the loading dialog, then tries to attach the device position to the transfer. With GPS
     * on, it asks for updates every 2000 ms and sends on the first one. A 5000 ms timer sends with
     * empty coordinates if no position came. locationListener serves as the flag that lets only
     * one of those two paths call sendTransfer. With GPS off, it sends at once without
     * coordinates.
     */
    @SuppressLint("MissingPermission")
    private void submitTransfer(final String receiver, final String amount, final String note, final String password) {
        // The dialog is built once and kept in the field, so later calls reuse the same instance.
        if (loadingDialog == null) {
            LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(activityContext);
            loadingBuilder.setMessage(getString(R.string.processing));
            loadingBuilder.setCancelable(false);
            loadingDialog = loadingBuilder.build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Stopping updates and clearing the field first means the pending timer finds
                    // null and does not send a second time.
                    locationManager.removeUpdates(this);
                    locationListener = null;

                    sendTransfer(receiver, amount, note, password,
                            String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };
            // A minimum distance of 0 means any position is delivered, not only one reported after
            // the device moves.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListener);

            // Stop location requests after 5 seconds if no location has arrived and send without it
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null listener here means a position already arrived and the transfer was
                    // already sent, so the timer does nothing more.
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;

                        sendTransfer(receiver, amount, note, password, "", "");
                    }
                }
            }, 5000);
            // Returning leaves the send to whichever callback fires first; the call below runs
            // only when GPS is off.
            return;
        }
        sendTransfer(receiver, amount, note, password, "", "");
    }

    /**
     * Builds the request from the session's auth parameters plus the form values and the optional
     * coordinates, and posts it with submit set to send. Latitude and longitude are empty strings
     * when no position was used. When the success flag is set, it shows the server message and
     * restarts the activity. A false flag, a JSON error or a request error each keep the activity
     * as it is and show an error dialog.
     */
    private void sendTransfer(String receiver, String amount, String note, String password, String latitude, String longitude) {
        if (loadingDialog == null) {
            LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(activityContext);
            loadingBuilder.setMessage(getString(R.string.processing));
            loadingBuilder.setCancelable(false);
            loadingDialog = loadingBuilder.build();
        }
        // Shown here as well because the permission-less path reaches sendTransfer directly,
        // without going through submitTransfer.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // The form values are put into the map returned by getAuthParams; any of these keys
        // already in it are replaced.
        final Map<String, String> params = session.getAuthParams();
        params.put("receiver", receiver);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", password);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("submit", "send");

        // A new ApiClient is made for each request; both callbacks dismiss the loading dialog
        // before anything else.
        final ApiClient apiClient = new ApiClient(this);
        apiClient.request(session.buildApiUrl("send-balance"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Dismissing before parsing closes the dialog on every response, including one
                // whose JSON cannot be read.
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean and getString throw JSONException when success or message is
                    // absent or of the wrong type, which lands in the catch below.
                    if (jsonObject.getBoolean("success")) {
                        StyledToast.makeToast(activityContext, jsonObject.getString("message"),
                                Toast.LENGTH_LONG, StyledToast.TYPE_SUCCESS).show();

                        // Restarting with an empty "animation" extra matches neither "right" nor
                        // "left", so the reload runs without a slide transition. It also fetches
                        // the updated balance and history. The "transfer" extra is dropped, so the
                        // send sheet does not open again.
                        getIntent().removeExtra("transfer");
                        startActivity(getIntent().putExtra("animation", "")); // Refresh activity content
                        // finish after startActivity removes the current instance, so only the
                        // refreshed one stays on the back stack.
                        finish();
                        return;
                    }
                    // Reached when success is false; the server's message is shown and the send
                    // sheet stays open, since nothing here dismisses it.
                    ErrorDialogHelper.showErrorDialog(activityContext, jsonObject.getString("message"), false);
                } catch (JSONException exc) {
                    ErrorDialogHelper.showErrorDialog(activityContext, exc.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialogHelper.showErrorDialog(activityContext, message, false);
            }
        });
    }

    /**
     * Inflates the send form into a bottom sheet. Its listeners are attached in onShow. The send
     * button checks the input, then hands off to sendTransfer or submitTransfer depending on the
     * API level and the location permission.
     */
    private void showSendBalanceDialog() {
        @SuppressLint("InflateParams") final View dialogView = View.inflate(activityContext, R.layout.send_balance_dialog, null);

        final BottomSheetDialog sendDialog = new BottomSheetDialog(activityContext);
        sendDialog.setContentView(dialogView);
        sendDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInstance) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInstance;
                FrameLayout bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheetLayout != null) {
                    // Peek height is set to the form's measured height once the sheet is shown, so
                    // the collapsed sheet displays the whole form.
                    BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(dialogView.getHeight());
                }
                dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextInputEditText userField = dialogView.findViewById(R.id.user);
                        TextInputEditText amountField = dialogView.findViewById(R.id.amount);
                        TextInputEditText noteField = dialogView.findViewById(R.id.note);
                        TextInputEditText passwordField = dialogView.findViewById(R.id.password);

                        // All three checks run, so every failing field gets its error in one tap
                        // instead of stopping at the first.
                        boolean didError = false;
                        // The error goes on the ancestor two levels up, which is cast to
                        // TextInputLayout; the cast throws ClassCastException if the layout nests
                        // the field differently.
                        if (userField.getText() == null || userField.getText().length() < 4) {
                            ((TextInputLayout)userField.getParent().getParent()).setError(getString(R.string.error_username_length));
                            didError = true;
                        }
                        // Lengths are counted in characters, not by numeric value: an amount of
                        // "50" has length 2 and fails, while "100" has length 3 and passes.
                        if (amountField.getText() == null || amountField.getText().length() < 3) {
                            ((TextInputLayout)amountField.getParent().getParent()).setError(getString(R.string.error_transfer_amount));
                            didError = true;
                        }
                        // The note has no length rule and becomes an empty string when its text is
                        // null.
                        if (passwordField.getText() == null || passwordField.getText().length() < 6) {
                            ((TextInputLayout)passwordField.getParent().getParent()).setError(getString(R.string.password_length_helper));
                            didError = true;
                        }
                        if (!didError) {
                            // Runtime permission checks exist only from API 23 on; below that, the
                            // location path is taken directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Without fine location, the transfer goes out at once with empty
                                // coordinates; no permission request is made here.
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    // Proceed without location
                                    sendTransfer(userField.getText().toString(), amountField.getText().toString(),
                                            noteField.getText() != null ? noteField.getText().toString() : "",
                                            passwordField.getText().toString(), "", "");
                                    return;
                                }
                                // Get location
                                submitTransfer(userField.getText().toString(), amountField.getText().toString(),
                                        noteField.getText() != null ? noteField.getText().toString() : "",
                                        passwordField.getText().toString());
                                return;
                            }
                            // Get location
                            submitTransfer(userField.getText().toString(), amountField.getText().toString(),
                                    noteField.getText() != null ? noteField.getText().toString() : "",
                                    passwordField.getText().toString());
                        }
                    }
                });
            }
        });
        sendDialog.show();
    }

    /**
     * Opens a bottom sheet with from and to date fields, prefilled from filterDates. Apply
     * restarts the activity with the current dates as extras, reset restarts it with both dates
     * empty, and close only dismisses the sheet. The watchers write every change into filterDates
     * immediately, so a date picked and then closed without applying still stays in filterDates.
     */
    private void showFilterDialog() {
        @SuppressLint("InflateParams") final View dialogView = View.inflate(activityContext, R.layout.balance_filter_dialog, null);

        final BottomSheetDialog filterDialog = new BottomSheetDialog(activityContext);
        filterDialog.setContentView(dialogView);
        filterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInstance) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInstance;
                FrameLayout bottomSheetLayout = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                if (bottomSheetLayout != null) {
                    BottomSheetBehavior.from(bottomSheetLayout).setPeekHeight(dialogView.getHeight());
                }
                final TextInputEditText fromDateField = dialogView.findViewById(R.id.sDate1);
                final TextInputEditText toDateField = dialogView.findViewById(R.id.sDate2);

                // The fields are filled before the watchers are attached below, so this prefill
                // does not write back into filterDates.
                fromDateField.setText(filterDates.getFromDate());
                toDateField.setText(filterDates.getToDate());

                // Both fields use the same listener class, which tells from and to apart by the
                // title string passed here.
                fromDateField.setOnClickListener(new DatePickerClickListener(fromDateField, getResources().getString(R.string.from_date)));
                toDateField.setOnClickListener(new DatePickerClickListener(toDateField, getResources().getString(R.string.to_date)));
                dialogView.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInstance.dismiss();
                    }
                });
                dialogView.findViewById(R.id.sButton1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInstance.dismiss();

                        // The current intent is reused, less its "transfer" extra, so the
                        // restarted activity does not open the send sheet again.
                        Intent intent = getIntent();
                        // getIntent returns the intent that started this activity, so it is
                        // changed in place and then launched again.
                        intent.removeExtra("transfer");
                        intent.putExtra("animation", "");
                        // The dates are read from filterDates, which the watchers keep in step
                        // with the fields, and onCreate reads them back from these extras.
                        intent.putExtra("s_from_date", filterDates.getFromDate());
                        intent.putExtra("s_to_date", filterDates.getToDate());

                        startActivity(intent);
                        finish();
                    }
                });
                dialogView.findViewById(R.id.sButton2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInstance.dismiss();

                        Intent intent = getIntent();
                        intent.removeExtra("transfer");
                        intent.putExtra("animation", "");
                        // Empty strings are put rather than removing the extras, so the restarted
                        // onCreate passes empty dates to filterDates.
                        intent.putExtra("s_from_date", "");
                        intent.putExtra("s_to_date", "");

                        startActivity(intent);
                        finish();
                    }
                });
                // Watchers also fire on the clearing done by DatePickerClickListener, not only
                // when a day is picked.
                fromDateField.addTextChangedListener(new DateFilterWatcher("s_from_date"));
                toDateField.addTextChangedListener(new DateFilterWatcher("s_to_date"));
            }
        });
        filterDialog.show();
    }

    /**
     * Parses a dd-MM-yyyy string with the configuration's locale and returns epoch milliseconds.
     * An empty or unparsable string yields 0, which the date picker reads as no date.
     */
    private long parseDate(String dateText) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date date = sdf.parse(dateText);
            if (date != null) {
                return date.getTime();
            }
        } catch (ParseException exc) {
            return 0;
        }
        return 0;
    }

    /**
     * Hands any bottom navigation item other than this screen's own balance item to
     * NavigationHelper, so tapping the current tab does nothing.
     */
    public void menuClickListener(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.navb_saldo)
            NavigationHelper.navigate(activityContext, menuItem);
    }

    @Override
    public void onBackPressed() {
        // The exit animation mirrors the entry: a screen that slid in with the right animations
        // leaves with the left ones, and the reverse. "none" and the empty string used on refresh
        // match neither, so the default transition applies.
        super.onBackPressed();
        if (transition.equals("right")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (transition.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);

        activityContext = this;

        session = AppPreferences.getInstance(activityContext);

        // Without both a stored username and a token, the user is sent to login and the rest of
        // onCreate is skipped.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // A missing extra becomes "none", so the equals calls here and in onBackPressed do not run
        // on null.
        transition = getIntent().getStringExtra("animation");
        if (transition == null) {
            transition = "none";
        }
        if (transition.equals("right")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else if (transition.equals("left")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
        setSupportActionBar(findViewById(R.id.toolbar));

        ((TextView) findViewById(R.id.accountBalance))
                .setText(session.getPreferences().getString("balance_str", getString(R.string.dot3)));

        // Auto show transfer dialog
        if (getIntent().getBooleanExtra("transfer", false)) {
            // Opened before filterDates and the pager are set up; the send sheet does not read
            // either of them.
            showSendBalanceDialog();
        }

        FloatingActionButton addButton = findViewById(R.id.addBalance);
        addButton.setColorFilter(Color.WHITE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activityContext, DepositActivity.class));
            }
        });

        // Dates come from the extras written by the filter sheet; on a plain launch those extras
        // are absent and getStringExtra returns null.
        filterDates = new DateFilter();
        filterDates.setFromDate(getIntent().getStringExtra("s_from_date"));
        filterDates.setToDate(getIntent().getStringExtra("s_to_date"));

        BottomNavigationView bottomNavigation = findViewById(R.id.navigation_bottom);
        bottomNavigation.getMenu().findItem(R.id.navb_saldo).setChecked(true);

        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state; the other pages stop at started.
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // All three fragments receive the same filterDates instance and differ only in their first
        // string argument.
        pagerAdapter.addFragment(new BalanceHistoryFragment("all", filterDates), getString(R.string.all));
        pagerAdapter.addFragment(new BalanceHistoryFragment("debet", filterDates), getString(R.string.debit));
        pagerAdapter.addFragment(new BalanceHistoryFragment("kredit", filterDates), getString(R.string.credit));

        // The adapter is filled before setAdapter, so the pager and the tab strip see all three
        // pages from the start.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both actions are added in code with SHOW_AS_ACTION_ALWAYS, so they appear in the toolbar
        // rather than the overflow menu.
        MenuItem sendOption = menu.add(getString(R.string.send_balance));
        sendOption.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        sendOption.setIcon(R.drawable.ic_send_white);
        sendOption.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showSendBalanceDialog();
                return true;
            }
        });

        MenuItem filterOption = menu.add(getString(R.string.filter));
        filterOption.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        @SuppressLint("InflateParams") View filterView = View.inflate(activityContext, R.layout.filter_menu_item, null);
        // The badge stays visible whenever either date is set, marking the history as filtered; it
        // is decided each time the menu is built.
        boolean noFilter = filterDates.getFromDate().isEmpty() && filterDates.getToDate().isEmpty();

        if (noFilter) {
            filterView.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        // Because the item has a custom action view, the click is wired on that view instead of
        // through a menu item callback.
        filterOption.setActionView(filterView);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
        return true;
    }

    // Variables
    Context activityContext;
    /**
     * Entry animation key from the intent: "right", "left", "none" when absent, or empty on an
     * in-place refresh.
     */
    String transition;
    /**
     * Session store that supplies the username, token, auth parameters, API URLs and the cached
     * balance text.
     */
    AppPreferences session;

    //// Loading dialog
    LoadingDialog loadingDialog;

    //// Location Listener
    LocationListener locationListener;

    /* Class listeners */
    class DatePickerClickListener implements View.OnClickListener {
        /**
         * The title serves as both the dialog heading and the mode switch: if it equals the
         * from_date string, the listener acts for the from field; otherwise, for the to field.
         */
        DatePickerClickListener(TextInputEditText editText, String title) {
            this.dateField = editText;
            this.title = title;
        }

        /**
         * Builds a CalendarView capped at today and, for the to field, floored at the from date.
         * It preselects the current filter date if that date parses, then clears the field and
         * shows the picker. Picking a day writes it back as dd-MM-yyyy and closes the dialog;
         * closing without picking leaves the field and its filter date empty.
         */
        @Override
        public void onClick(View view) {
            final CalendarView datePicker = new CalendarView(activityContext);
            datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());

            long selectionDate;
            if (title.equals(getResources().getString(R.string.from_date))) {
                if (!filterDates.getFromDate().isEmpty()) {
                    selectionDate = parseDate(filterDates.getFromDate());
                    if (selectionDate != 0) {
                        datePicker.setDate(selectionDate);
                    }
                }
            } else {
                // parseDate returns 0 for an empty or unparsable from date, and in that case no
                // lower bound is set.
                long minDate = parseDate(filterDates.getFromDate());
                if (minDate != 0)
                    datePicker.setMinDate(minDate);

                if (!filterDates.getToDate().isEmpty()) {
                    selectionDate = parseDate(filterDates.getToDate());
                    if (selectionDate != 0) {
                        datePicker.setDate(selectionDate);
                    }
                }
            }
            // Clearing the field also clears the matching filter date through DateFilterWatcher,
            // until a day is picked; it is done after the picker has read the date.
            this.dateField.setText("");
            Dialog alertDialog = new MaterialAlertDialogBuilder(activityContext)
                    .setTitle(title)
                    .setView(datePicker)
                    .create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    datePicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        @Override
                        public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                            // CalendarView months start at 0, hence the +1. Single digits are
                            // zero-padded so the text matches the dd-MM-yyyy format that parseDate
                            // reads. For example, month index 8 with day 3 gives 03-09- followed
                            // by the year.
                            String dateString, yearString, monthString = String.valueOf(month + 1), dayString = String.valueOf(dayOfMonth);
                            if (dayString.length() == 1) {
                                dayString = "0" + dayString;
                            }
                            if (monthString.length() == 1) {
                                monthString = "0" + monthString;
                            }
                            yearString = String.valueOf(year);
                            dateString = dayString + "-" + monthString + "-" + yearString;

                            // Setting the text fires DateFilterWatcher, which copies the new date
                            // into filterDates.
                            dateField.setText(dateString);
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }

        private String title;
        private TextInputEditText dateField;
    }

    /**
     * Copies one date field into filterDates after every change, chosen by key; any key other than
     * the two date extras is ignored.
     */
    class DateFilterWatcher implements TextWatcher {
        DateFilterWatcher(String key) {
            this.key = key;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (this.key) {
                case "s_from_date":
                    filterDates.setFromDate(editable.toString());
                    break;
                case "s_to_date":
                    filterDates.setToDate(editable.toString());
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        private String key;
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position. addFragment adds
     * to both together, and it has to run before the adapter is given to the pager.
     */
    static class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance added earlier rather than creating one; a position past the
            // list size throws IndexOutOfBoundsException.
            return fragments.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows the fragment list, so each addFragment call adds one tab.
            return fragments.size();
        }

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> fragmentTitles = new ArrayList<>();
    }

    //// Filter fragment dates
    DateFilter filterDates;
}
