/*
 * Shows a deposit form above a paged list of past deposits. onCreate wires the views and two
 * scroll listeners, then calls loadDepositData; the first response also carries the deposit terms
 * and balance. From the terms it builds depositTerms and calls setupPaymentSpinner, which fills
 * the payment dropdown and attaches the button handler, so submitDeposit cannot run before
 * depositTerms exists. submitDeposit checks the amount against the global limits and the chosen
 * payment's limits, posts it, and opens DepositDetailsActivity with the new deposit's id. The
 * fields page, pageCount and loading are shared by the loader and both scroll listeners, so only
 * one history request runs at a time.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.w38s.adapter.DepositAdapter;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.Deposit;
import com.app.model.DepositTerms;
import com.w38s.utils.ApiClient;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends AppCompatActivity {
    /**
     * Payment names in the same order as depositTerms.getPayments(), so one index addresses both
     * lists.
     */
    ArrayList<String> paymentNames;
    TextInputEditText amountInput;
    AutoCompleteTextView paymentSpinner;
    MaterialButton depositButton;
    /**
     * Stays null until a response containing deposit_terms is parsed; loadDepositData checks for
     * null to decide whether to request the terms and balance.
     */
    DepositTerms depositTerms;
    /**
     * selectedPaymentIndex starts at 0 to match the first name prefilled in the dropdown; page is
     * the 1-based history page last requested; pageCount is the total number of pages reported by
     * the server.
     */
    int selectedPaymentIndex = 0, page = 1, pageCount = 0, balance;
    /**
     * Starts true so the scroll listeners cannot request a page before the first load finishes;
     * each response or error resets it to false.
     */
    boolean loading = true;
    ApiClient apiClient;
    AppPreferences session;
    ProgressBar progressBar;
    Context context;
    SwipeRefreshLayout refreshLayout;
    DepositAdapter historyAdapter;
    /**
     * Created in onCreateOptionsMenu; its title is replaced by the server's formatted balance
     * string when that arrives.
     */
    MenuItem balanceItem;
    /**
     * The bottom-scroll listener loads more once the item count is at most the last visible
     * position plus preloadThreshold.
     */
    int preloadThreshold = 1, totalItemCount = 0, lastVisibleItem = 0;

    /**
     * Checks run in order: deposits allowed, a payment exists, the amount is present, it is within
     * the global limits, it is a whole multiple, and it is within the payment's limits. The first
     * failing check shows its dialog and returns, so nothing is sent.
     */
    private void submitDeposit() {
        if (!depositTerms.isAllowDeposit()) {
            ErrorDialogHelper.showErrorDialog(context, getString(R.string.deposit_unavailable), false);
            return;
        }
        // An empty payment list also protects the get(selectedPaymentIndex) call further down.
        if (paymentNames.size() == 0) {
            ErrorDialogHelper.showErrorDialog(context, getString(R.string.payment_not_found), false);
            return;
        }
        String stringAmount = amountInput.getText().toString();
        // An empty field gets the same min/max message as an out-of-range amount.
        if (stringAmount.isEmpty()) {
            String error = getString(R.string.error_deposit_amount)
                    .replace("{MIN}", session.formatRupiah(depositTerms.getMin()))
                    .replace("{MAX}", session.formatRupiah(depositTerms.getMax()));
            ErrorDialogHelper.showErrorDialog(context, error, false);
            return;
        }
        // The input is parsed as an int; a value that is not a plain integer or is beyond int
        // range counts as -1, which the range check below refuses with its dialog.
        int amount;
        try {
            amount = Integer.parseInt(stringAmount);
        } catch (NumberFormatException e) {
            amount = -1;
        }
        if (amount < depositTerms.getMin() || amount > depositTerms.getMax()) {
            String error = getString(R.string.error_deposit_amount)
                    .replace("{MIN}", session.formatRupiah(depositTerms.getMin()))
                    .replace("{MAX}", session.formatRupiah(depositTerms.getMax()));
            ErrorDialogHelper.showErrorDialog(context, error, false);
            return;
        }
        // Integer division truncates, so the product matches the amount only for exact multiples.
        // With a multiple of 10000, an amount of 25000 gives quotient 2 and 20000 ≠ 25000, which
        // is refused; 30000 gives 3 × 10000 and passes.
        int quotient = amount / depositTerms.getMultiple();
        if (quotient * depositTerms.getMultiple() != amount) {
            String error = getString(R.string.error_deposit_multiple)
                    .replace("{AMOUNT}", session.formatRupiah(depositTerms.getMultiple()));
            ErrorDialogHelper.showErrorDialog(context, error, false);
            return;
        }
        // The dropdown position matches the payments list order, because setupPaymentSpinner
        // builds the names from that list in sequence.
        DepositTerms.DepositPayment payment = depositTerms.getPayments().get(selectedPaymentIndex);
        // A payment maximum of 0 means the method has no upper limit
        if (amount < payment.getMin() || (amount > payment.getMax() && payment.getMax() != 0)) {
            // With no maximum, the second template is used; the third template is used when a
            // maximum exists. Both get the same {PAYMENT}, {MIN} and {MAX} replacements.
            String error = payment.getMax() == 0
                    ? getString(R.string.error_deposit_amount2)
                    : getString(R.string.error_deposit_amount3);
            error = error.replace("{PAYMENT}", payment.getName())
                    .replace("{MIN}", session.formatRupiah(payment.getMin()))
                    .replace("{MAX}", session.formatRupiah(payment.getMax()));
            ErrorDialogHelper.showErrorDialog(context, error, false);
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        LoadingDialog dialog = builder.build();
        dialog.show();
        // Credentials come from the session map, which is then extended. The raw input string is
        // sent as the amount; by this point it has parsed as an integer.
        Map<String, String> body = session.getAuthParams();
        body.put("amount", stringAmount);
        body.put("payment", payment.getId());
        apiClient.request(session.buildApiUrl("deposit"), body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // success reports whether the request was handled; status reports
                            // whether the deposit was created. Only then is the new deposit's
                            // results.id passed to the details screen as the "id" extra.
                            if (obj.getBoolean("success")) {
                                if (obj.getBoolean("status")) {
                                    Intent intent = new Intent(DepositActivity.this.context, DepositDetailsActivity.class);
                                    intent.putExtra("id", obj.getJSONObject("results").getInt("id"));
                                    DepositActivity.this.startActivity(intent);
                                } else {
                                    ErrorDialogHelper.showErrorDialog(DepositActivity.this.context, obj.getString("message"), false);
                                }
                            } else {
                                ErrorDialogHelper.showErrorDialog(context, obj.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            // A missing key or malformed body raises JSONException, and its
                            // message is shown to the user.
                            ErrorDialogHelper.showErrorDialog(DepositActivity.this.context, e.getMessage(), false);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        dialog.dismiss();
                        ErrorDialogHelper.showErrorDialog(context, error, false);
                    }
                });
    }

    /**
     * Runs once, right after the terms are parsed. That is the only time depositTerms is null
     * beforehand, so paymentNames is filled just once.
     */
    private void setupPaymentSpinner() {
        for (int i = 0; i < depositTerms.getPayments().size(); i++) {
            paymentNames.add(depositTerms.getPayments().get(i).getName());
        }
        // Prefills the first name so the text shown matches the initial selectedPaymentIndex of 0.
        if (paymentNames.size() > 0) {
            paymentSpinner.setText(paymentNames.get(0));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, paymentNames);
        paymentSpinner.setAdapter(adapter);
        paymentSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPaymentIndex = position;
            }
        });
        depositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDeposit();
            }
        });
    }

    /**
     * Disabling the swipe refresh while the request is in flight stops a refresh from restarting
     * the screen mid-load; both callbacks enable it again.
     */
    private void loadDepositData() {
        refreshLayout.setEnabled(false);
        Map<String, String> body = session.getAuthParams();
        // Terms and balance are only requested until the terms have been loaded once
        if (depositTerms == null) {
            body.put("requests[0]", "deposit_terms");
            body.put("requests[1]", "balance");
        }
        // The history page is requested on every call, using the current value of page. The scroll
        // listeners increment page before calling here.
        body.put("requests[deposit_history][page]", String.valueOf(page));
        apiClient.request(session.buildApiUrl("get"), body,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Only the first page has the shimmer placeholder; later pages use the
                        // bottom progress bar instead.
                        if (page == 1) {
                            ((ShimmerFrameLayout) findViewById(R.id.shimmer)).stopShimmer();
                            findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getBoolean("success")) {
                                // The key is present only when it was requested, which happens on
                                // the first load.
                                if (obj.has("deposit_terms")) {
                                    JSONObject results = obj.getJSONObject("deposit_terms").getJSONObject("results");
                                    depositTerms = new DepositTerms();
                                    depositTerms.setAllowDeposit(results.getBoolean("allow_deposit"));
                                    depositTerms.setMin(results.getInt("min"));
                                    depositTerms.setMax(results.getInt("max"));
                                    depositTerms.setMultiple(results.getInt("multiple"));
                                    JSONObject days = results.getJSONObject("days");
                                    DepositTerms.DepositDays depositDays = new DepositTerms.DepositDays();
                                    depositDays.setSunday(days.getString("sun"));
                                    depositDays.setMonday(days.getString("mon"));
                                    depositDays.setTuesday(days.getString("tue"));
                                    depositDays.setWednesday(days.getString("wed"));
                                    depositDays.setThursday(days.getString("thu"));
                                    depositDays.setFriday(days.getString("fri"));
                                    depositDays.setSaturday(days.getString("sat"));
                                    depositTerms.setDays(depositDays);
                                    JSONArray payments = results.getJSONArray("payments");
                                    ArrayList<DepositTerms.DepositPayment> paymentList = new ArrayList<>();
                                    for (int i = 0; i < payments.length(); i++) {
                                        JSONObject payment = payments.getJSONObject(i);
                                        DepositTerms.DepositPayment depositPayment = new DepositTerms.DepositPayment();
                                        depositPayment.setId(payment.getString("id"));
                                        depositPayment.setName(payment.getString("name"));
                                        depositPayment.setRate(payment.getInt("rate"));
                                        depositPayment.setRound(payment.getInt("round"));
                                        depositPayment.setMin(payment.getInt("min"));
                                        depositPayment.setMax(payment.getInt("max"));
                                        depositPayment.setTemplate(payment.getString("template"));
                                        paymentList.add(depositPayment);
                                    }
                                    depositTerms.setPayments(paymentList);
                                    // Called only after depositTerms is fully set, because
                                    // submitDeposit, once attached, reads the terms and payments.
                                    DepositActivity.this.setupPaymentSpinner();
                                }
                                if (obj.has("balance")) {
                                    balance = obj.getJSONObject("balance").getJSONObject("results").getInt("balance");
                                    // The number is kept in balance, while the toolbar shows the
                                    // server's own formatted text.
                                    balanceItem.setTitle(obj.getJSONObject("balance").getJSONObject("results").getString("balance_str"));
                                }
                                // deposit_history is required in every successful response; if it
                                // is missing, JSONException is raised and an error dialog is
                                // shown.
                                JSONObject history = obj.getJSONObject("deposit_history");
                                pageCount = history.getInt("pages");
                                JSONArray list = history.getJSONArray("results");
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject item = list.getJSONObject(i);
                                    Deposit deposit = new Deposit();
                                    deposit.setId(item.getInt("id"));
                                    deposit.setAmountStr(item.getString("amount_str"));
                                    deposit.setPayment(item.getString("payment"));
                                    deposit.setStatus(item.getString("status"));
                                    deposit.setDate(item.getString("date"));
                                    // Rows are appended, so the list grows page by page rather
                                    // than being replaced.
                                    historyAdapter.addDeposit(deposit);
                                }
                                // The empty-state view appears only when the first page has no
                                // rows.
                                if (page == 1 && list.length() == 0) {
                                    findViewById(R.id.empty).setVisibility(View.VISIBLE);
                                }
                            } else {
                                ErrorDialogHelper.showErrorDialog(context, obj.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            ErrorDialogHelper.showErrorDialog(DepositActivity.this.context, e.getMessage(), false);
                        }
                        // Runs after both the success and error branches of the parse, so the next
                        // page can be requested either way.
                        refreshLayout.setEnabled(true);
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String error) {
                        loading = false;
                        refreshLayout.setEnabled(true);
                        if (page == 1) {
                            ((ShimmerFrameLayout) findViewById(R.id.shimmer)).stopShimmer();
                            findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                        ErrorDialogHelper.showErrorDialog(context, error, false);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        session = AppPreferences.getInstance(context);
        amountInput = findViewById(R.id.amount);
        paymentSpinner = findViewById(R.id.payment);
        depositButton = findViewById(R.id.button);
        progressBar = findViewById(R.id.progressBar);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A refresh restarts this screen with its own intent and finishes the current one. The new
        // screen starts again from page 1 with depositTerms null.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DepositActivity.this.startActivity(DepositActivity.this.getIntent());
                DepositActivity.this.finish();
            }
        });
        paymentNames = new ArrayList<>();
        apiClient = new ApiClient(this);
        historyAdapter = new DepositAdapter();
        // The RecyclerView sits inside a NestedScrollView, so reaching the end of the list is
        // detected from the scroll view's position.
        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(historyAdapter);
        // Load the next history page once the scroll view reaches its bottom
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(final NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY equals the content height minus the viewport height exactly when the view is
                // scrolled to the very bottom.
                if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Example: with 10 items and last visible position 9, 10 ≤ 9 + 1, so the next
                    // page loads, but only if more pages remain and no request is running.
                    if (page < pageCount && !loading && totalItemCount <= lastVisibleItem + preloadThreshold) {
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // Posting runs after the progress bar is shown, so fullScroll brings it
                        // into view. page is incremented before loadDepositData reads it.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                ++page;
                                loadDepositData();
                            }
                        });
                    }
                }
            }
        });
        // Keep loading pages while the list is still shorter than the scroll view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // A list no taller than the scroll view cannot be scrolled to the bottom, so this
                // listener fetches more pages until it fills the screen or pages run out.
                if (page < pageCount && !loading && view.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            ++page;
                            loadDepositData();
                        }
                    });
                }
            }
        });
        // The first request has page 1 and a null depositTerms, so it also asks for the terms and
        // balance.
        loadDepositData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The dot3 string is a placeholder title until loadDepositData sets the balance text.
        balanceItem = menu.add(R.string.dot3);
        balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
