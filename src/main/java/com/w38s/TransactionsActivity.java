/*
 * Shows the user's transactions in five status tabs that share one TransactionFilter, which the
 * user edits in a bottom-sheet search dialog. The filter travels in intent extras: onCreate builds
 * it from them. Applying or resetting the search, or toggling images, restarts the same intent and
 * finishes this instance, so every change rebuilds the screen and its fragments. An animation
 * extra picks the slide on entry and the opposite one on back; restarts set it to an empty string,
 * so they run without a slide. Users without a stored username or token are sent to LoginActivity
 * instead.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.w38s.fragment.TransactionsFragment;
import com.app.model.AppPreferences;
import com.app.model.CategoryItem;
import com.app.model.TransactionFilter;
import com.w38s.utils.NavigationHelper;
import com.w38s.utils.StyledToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactionsActivity extends AppCompatActivity {
    Context context;
    AppPreferences session;
    /**
     * Created once in onCreate, handed to every tab fragment and changed in place by the search
     * dialog's text watchers.
     */
    TransactionFilter filter;
    ArrayList<CategoryItem> products;
    /**
     * right or left picks the slide animations. Any other value, including the none default, gives
     * no custom transition.
     */
    String transitionType;

    /**
     * Parses a dd-MM-yyyy string into epoch milliseconds with the configuration's locale. Text
     * that does not parse returns 0, which the date picker treats as no date.
     */
    private long parseDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        long millis = 0;
        try {
            Date date = format.parse(value);
            millis = date.getTime();
        } catch (ParseException e) {
            //Ignored exception
        }
        return millis;
    }

    /**
     * A new sheet view is inflated on each call. All wiring happens in onShow, when the view has a
     * measured height to use as the peek height.
     */
    private void showSearchDialog() {
        final View view = View.inflate(context, R.layout.transactions_search_dialog, null);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // A peek height equal to the content height makes the sheet open showing the
                    // whole form.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }

                AutoCompleteTextView sName = view.findViewById(R.id.sProduk);
                EditText sSid = view.findViewById(R.id.sNomor);
                TextInputEditText sDate1 = view.findViewById(R.id.sDate1);
                TextInputEditText sDate2 = view.findViewById(R.id.sDate2);
                // Fields start from the current filter. The text watchers are attached only at the
                // end of onShow, so this prefill does not write back into the filter.
                sName.setText(filter.getName());
                sSid.setText(filter.getSid());
                sDate1.setText(filter.getFromDate());
                sDate2.setText(filter.getToDate());

                // Entry 0 is the "all" option, so list position p maps to product p-1. For
                // example, position 3 maps to products.get(2).
                if (products.size() != 0) {
                    // One extra slot holds the all entry ahead of the product names.
                    String[] productNames = new String[products.size() + 1];
                    productNames[0] = getString(R.string.__all__);

                    for (int i = 0; i < products.size(); i++) {
                        productNames[i + 1] = products.get(i).getName();
                    }
                    sName.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, productNames));
                    sName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                // An empty key clears the product restriction.
                                filter.setKey("");
                            } else {
                                filter.setKey(products.get(position - 1).getId());
                            }
                        }
                    });
                } else {
                    // With no products, the whole product row is hidden. The cast assumes the view
                    // three parents above the field is a LinearLayout in this layout.
                    LinearLayout linearLayout = (LinearLayout) sName.getParent().getParent().getParent();
                    linearLayout.setVisibility(View.GONE);
                }
                // The title passed here is also how each listener tells whether it serves the from
                // date or the to date.
                sDate1.setOnClickListener(new DatePickerClickListener(sDate1, getResources().getString(R.string.from_date)));
                sDate2.setOnClickListener(new DatePickerClickListener(sDate2, getResources().getString(R.string.to_date)));
                view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.sButton1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Restarting the same intent with the filter in its extras rebuilds every
                        // tab with it. The empty animation extra means no slide on entry.
                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        intent.putExtra("s_key", filter.getKey());
                        intent.putExtra("s_name", filter.getName());
                        intent.putExtra("s_sid", filter.getSid());
                        intent.putExtra("s_from_date", filter.getFromDate());
                        intent.putExtra("s_to_date", filter.getToDate());
                        startActivity(intent);
                        finish();
                    }
                });
                view.findViewById(R.id.sButton2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Clearing all five extras makes the restarted screen begin with an empty
                        // filter.
                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        intent.putExtra("s_key", "");
                        intent.putExtra("s_name", "");
                        intent.putExtra("s_sid", "");
                        intent.putExtra("s_from_date", "");
                        intent.putExtra("s_to_date", "");
                        startActivity(intent);
                        finish();
                    }
                });

                // From here on, every edit is copied into the shared filter at once, including a
                // date picked in the calendar or a field cleared by the picker.
                sName.addTextChangedListener(new FilterTextWatcher("s_name"));
                sSid.addTextChangedListener(new FilterTextWatcher("s_sid"));
                sDate1.addTextChangedListener(new FilterTextWatcher("s_from_date"));
                sDate2.addTextChangedListener(new FilterTextWatcher("s_to_date"));
            }
        });
        dialog.show();
    }

    /**
     * Opens a CalendarView dialog for one date field and writes the chosen day back into it in
     * dd-MM-yyyy form.
     */
    class DatePickerClickListener implements View.OnClickListener {
        TextInputEditText editText;
        String title;

        DatePickerClickListener(TextInputEditText editText, String title) {
            this.editText = editText;
            this.title = title;
        }

        @Override public void onClick(View v) {
            // Clearing the field also clears the matching filter date through its text watcher, so
            // closing the dialog without a pick leaves both empty.
            editText.setText("");
            final CalendarView calendar = new CalendarView(context);
            // Days after today cannot be chosen.
            calendar.setMaxDate(Calendar.getInstance().getTimeInMillis());
            long millis;
            if (title.equals(getResources().getString(R.string.from_date))) {
                if (! filter.getFromDate().isEmpty()) {
                    millis = parseDate(filter.getFromDate());
                    if (millis != 0) {
                        calendar.setDate(millis);
                    }
                }
            } else {
                // For the to date, a from date that parses becomes the earliest selectable day, so
                // the range cannot end before it starts.
                millis = parseDate(filter.getFromDate());
                if (millis != 0) {
                    calendar.setMinDate(millis);
                }
                if (! filter.getToDate().isEmpty()) {
                    millis = parseDate(filter.getToDate());
                    if (millis != 0) {
                        calendar.setDate(millis);
                    }
                }
            }
            final Dialog dialog = new MaterialAlertDialogBuilder(context).setTitle(title).setView(calendar).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface di) {
                    // The change listener is attached once the dialog is shown; picking any day
                    // fills the field and closes the dialog.
                    calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        @Override public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                            String dayStr = String.valueOf(day);
                            // CalendarView months are zero-based, hence the plus one. Day 7 of
                            // month index 8 gives 07 and 09 after padding.
                            String monthStr = String.valueOf(month + 1);
                            String yearStr = String.valueOf(year);
                            if (dayStr.length() == 1) {
                                dayStr = "0" + dayStr;
                            }
                            if (monthStr.length() == 1) {
                                monthStr = "0" + monthStr;
                            }
                            editText.setText(dayStr + "-" + monthStr + "-" + yearStr);
                            di.dismiss();
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    /**
     * After every change, copies a search field's text into the filter field named by filterKey.
     * An unknown key maps to -1 and changes nothing.
     */
    class FilterTextWatcher implements TextWatcher {
        String filterKey;

        FilterTextWatcher(String filterKey) {
            this.filterKey = filterKey;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            //do nothing
        }

        @Override public void afterTextChanged(Editable s) {
            int key = -1;
            switch (filterKey) {
                case "s_name":
                    key = 0;
                    break;
                case "s_sid":
                    key = 1;
                    break;
                case "s_from_date":
                    key = 2;
                    break;
                case "s_to_date":
                    key = 3;
                    break;
            }
            switch (key) {
                case 0:
                    // Picking the all entry fills the field with its label, which is stored as an
                    // empty name.
                    if (s.toString().equals(getResources().getString(R.string.__all__))) {
                        filter.setName("");
                    } else {
                        filter.setName(s.toString());
                    }
                    break;
                case 1:
                    filter.setSid(s.toString());
                    break;
                case 2:
                    filter.setFromDate(s.toString());
                    break;
                case 3:
                    filter.setToDate(s.toString());
                    break;
            }
        }
    }

    /**
     * Plays the reverse slide: a screen that came in from the right leaves to the left, and the
     * other way round.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (transitionType.equals("right")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (transitionType.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);
        context = this;
        session = AppPreferences.getInstance(context);
        // Without a stored username and token, the screen closes and opens the login screen; the
        // return skips the rest of setup.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        transitionType =  getIntent().getStringExtra("animation");
        // A missing animation extra becomes none, so the equals checks here and in onBackPressed
        // have a value to compare.
        if (transitionType == null) {
            transitionType = "none";
        }
        if (transitionType.equals("right")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else if (transitionType.equals("left")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The session's product list feeds the product choices in the search dialog.
        products = session.getProducts();
        filter = new TransactionFilter();
        // The filter is rebuilt from the extras written by the search dialog; on a plain launch
        // these extras are absent.
        filter.setKey(getIntent().getStringExtra("s_key"));
        filter.setName(getIntent().getStringExtra("s_name"));
        filter.setSid(getIntent().getStringExtra("s_sid"));
        filter.setFromDate(getIntent().getStringExtra("s_from_date"));
        filter.setToDate(getIntent().getStringExtra("s_to_date"));
        ((BottomNavigationView) findViewById(R.id.navigation_bottom)).getMenu().findItem(R.id.navb_transaksi).setChecked(true);
        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Each tab is a TransactionsFragment for one status code, paired with its title, and all
        // of them hold the same filter object.
        TransactionsPagerAdapter adapter = new TransactionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TransactionsFragment("all", filter), getString(R.string.all));
        adapter.addFragment(new TransactionsFragment("ok", filter), getString(R.string.status_ok));
        adapter.addFragment(new TransactionsFragment("ip", filter), getString(R.string.status_ip));
        adapter.addFragment(new TransactionsFragment("wp", filter), getString(R.string.status_wp));
        adapter.addFragment(new TransactionsFragment("cl", filter), getString(R.string.status_cl));
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Holds fragments and titles in two parallel lists, so index i of each belongs to the same
     * tab; addFragment keeps them in step.
     */
    static class TransactionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TransactionsPagerAdapter(FragmentManager fm) {
            // With this behaviour, only the selected tab's fragment is moved to the resumed state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override public int getCount() {
            return fragments.size();
        }

        @Override public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Adds the search action with a custom view whose badge stays visible only while name, sid or
     * either date is set. When the session allows it, it also adds an overflow item that toggles
     * images.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(R.string.search);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View view = View.inflate(context, R.layout.search_menu_item, null);
        if ((! filter.getName().isEmpty())
                || (! filter.getSid().isEmpty())
                || (! filter.getFromDate().isEmpty())
                || (! filter.getToDate().isEmpty())) {
        } else {
            view.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        item.setActionView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showSearchDialog();
            }
        });
        MenuItem imageItem;
        if (session.getShowHideImage()) {
            // The label shows the action opposite to the current setting. Clicking it stores the
            // new setting, shows a toast and restarts the screen so the tabs are rebuilt with it.
            if (session.getShowImages()) {
                imageItem = menu.add(getString(R.string.hide_images));
                imageItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        session.setShowImages(false);
                        StyledToast.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            } else {
                imageItem = menu.add(getString(R.string.show_images));
                imageItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        session.setShowImages(true);
                        StyledToast.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            }
        }
        return true;
    }

    /**
     * Passes bottom navigation taps other than the transactions item to NavigationHelper, so
     * choosing the current screen does nothing.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_transaksi) {
            NavigationHelper.navigate(context, item);
        }
    }
}
