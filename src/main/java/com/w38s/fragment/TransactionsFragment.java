/*
 * Shows one status tab of the transaction history as a paged list fetched from the server.
 * onCreateView sets up the views and sends the first request. fetchTransactions turns the filter,
 * status and current page into request parameters and posts them; on reply it appends parsed rows
 * to the adapter and switches between the shimmer placeholder, the list and the info layout. Near
 * the list's end the scroll listener raises currentPage and calls fetchTransactions again, guarded
 * by the loading flag and by totalPages from the last reply. Pull-to-refresh and the refresh
 * button go through resetAndFetch to start over from page 1, and all paging state lives in fields
 * shared by these paths.
 */
package com.w38s.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.paketkuotadata.apk.R;
import com.w38s.adapter.TransactionAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.Transaction;
import com.app.model.TransactionFilter;
import com.w38s.utils.ApiClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    /**
     * Status value sent to the server unless it is "all"; it is read back from the arguments when
     * the fragment is rebuilt through the no-arg constructor.
     */
    private String status;
    private TransactionFilter filter;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;
    private TransactionAdapter adapter;
    /**
     * Paging state: currentPage starts at 1, totalPages comes from each successful reply, and the
     * next page loads once the last visible position is within visibleThreshold of the item count.
     */
    private int currentPage, totalPages, lastVisibleItem, totalItemCount, visibleThreshold = 1;
    /**
     * True from the moment the scroll listener starts a page load until a callback clears it, so
     * one burst of scroll events cannot start several requests.
     */
    private boolean loading;
    private AppPreferences api;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Map from getAuthParams that each fetch fills in place; the filter and status keys are put
     * again on every call and the page key is overwritten, so this one map serves all requests of
     * the fragment.
     */
    private Map<String, String> requestParams;
    private LinearLayout layoutInfo;
    /**
     * Kept after the first inflation so onCreateView returns the same view tree, with its loaded
     * rows and listeners, whenever the view is asked for again.
     */
    private View rootView;

    /**
     * The framework rebuilds a restored fragment with this constructor; onCreateView then reads
     * the status and the filter back from the arguments.
     */
    public TransactionsFragment() {
    }

    /**
     * Stores status and filter in the fields and also copies them into the arguments bundle, so
     * onCreateView can rebuild them when only the no-arg constructor ran.
     */
    public TransactionsFragment(String status, TransactionFilter filter) {
        this.status = status;
        this.filter = filter;

        Bundle args = new Bundle();
        args.putString("status", status);
        args.putString("key", filter.getKey());
        args.putString("sid", filter.getSid());
        args.putString("from_date", filter.getFromDate());
        args.putString("to_date", filter.getToDate());
        setArguments(args);
    }

    /**
     * Sends one page request built from the current filter, status and currentPage, then updates
     * the views from the reply; callers set currentPage first, to 1 for a fresh list or raised by
     * one for the next page.
     */
    private void fetchTransactions() {
        // Without an activity there is no context for the ApiClient and no screen to update.
        if (getActivity() == null) {
            return;
        }

        // Only the first page replaces the whole screen with the shimmer placeholder; later pages
        // keep the list visible and rely on the progress bar shown by the scroll listener.
        if (currentPage == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.stopShimmer();
            }

            recyclerView.setVisibility(View.GONE);
            layoutInfo.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Each filter value is sent only when it is non-empty, so an empty field adds no parameter
        // to the request.
        if (!filter.getKey().isEmpty()) {
            requestParams.put("requests[transactions][produk]", filter.getKey());
        }

        if (!filter.getSid().isEmpty()) {
            requestParams.put("requests[transactions][sid]", filter.getSid());
        }

        if (!filter.getFromDate().isEmpty()) {
            requestParams.put("requests[transactions][dari_tanggal]", filter.getFromDate());
        }

        if (!filter.getToDate().isEmpty()) {
            requestParams.put("requests[transactions][ke_tanggal]", filter.getToDate());
        }

        // The "all" tab sends no status parameter.
        if (!status.equals("all")) {
            requestParams.put("requests[transactions][status]", status);
        }

        // Page is sent as text; for example the third scroll-triggered load after the first page
        // sends "4".
        requestParams.put("requests[transactions][page]", String.valueOf(currentPage));

        new ApiClient(getActivity()).request(api.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // Both callbacks end the refresh spinner and clear loading before the detached
                // check, so these flags are reset even when the fragment is no longer attached.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;

                if (getActivity() == null) {
                    return;
                }

                // A failed first page leaves nothing to show, so the info layout replaces the
                // shimmer.
                if (currentPage == 1 && getContext() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    layoutInfo.setVisibility(View.VISIBLE);
                }

                ErrorDialogHelper.showErrorDialog(getContext(), response, false);

                // Pages after the first were started by the scroll listener, which hid the bottom
                // bar and showed the progress bar and raised the page; this restores all three, so
                // the next scroll asks for the failed page again.
                if (currentPage > 1) {
                    BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
                    bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    currentPage--;
                }
            }

            @Override
            public void onSuccess(String response) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;

                if (getActivity() == null) {
                    return;
                }

                // The placeholder is hidden on every reply that reaches here, including an
                // unsuccessful or unparseable one.
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // Only a reply with success true is read for pages and rows; any other shows
                    // the server's message in a dialog.
                    if (jsonResponse.getBoolean("success")) {
                        JSONObject transactionsObj = jsonResponse.getJSONObject("transactions");

                        // Stored on every successful page so the scroll listener knows when to
                        // stop; for example with pages 3 the listener requests page 2 and page 3,
                        // then stops because 3 < 3 fails.
                        totalPages = transactionsObj.getInt("pages");

                        JSONArray results = transactionsObj.getJSONArray("results");

                        if (results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                // A missing required field throws JSONException and ends the loop;
                                // rows already added from this reply stay in the list.
                                JSONObject result = results.getJSONObject(i);
                                Transaction item = new Transaction();

                                item.setId(result.getInt("id"));

                                // When image is missing or empty, the image falls back to an
                                // /assets/ URL named after the product id; for example product id
                                // 12 gives buildUrl("/assets/12.png").
                                if (result.has("image")) {
                                    String image = result.getString("image");

                                    if (!image.isEmpty()) {
                                        item.setImage(image);
                                    } else {
                                        image = api.buildUrl(
                                                "/assets/" + result.getJSONObject("product").getString("id") + ".png");
                                        item.setImage(image);
                                    }
                                } else {
                                    String image = api.buildUrl(
                                            "/assets/" + result.getJSONObject("product").getString("id") + ".png");
                                    item.setImage(image);
                                }

                                item.setProviderName(result.getJSONObject("provider").getString("name"));
                                item.setVoucherName(result.getJSONObject("voucher").getString("name"));
                                // customer_id is preferred for the phone column; phone is used
                                // only when customer_id is empty.
                                item.setPhone(!result.getString("customer_id").isEmpty()
                                        ? result.getString("customer_id")
                                        : result.getString("phone"));
                                item.setPriceStr(result.getString("price_str"));
                                // Status is upper-cased before it is stored on the item.
                                item.setStatus(result.getString("status").toUpperCase());
                                item.setDate(result.getString("date"));

                                // The presence of is_success is taken to mean all six flag fields
                                // are present; without it every flag is set to false.
                                if (result.has("is_success")) {
                                    item.setSuccess(result.getBoolean("is_success"));
                                    item.setInProcess(result.getBoolean("is_in_process"));
                                    item.setWaitingPayment(result.getBoolean("is_waiting_payment"));
                                    item.setRefund(result.getBoolean("is_refund"));
                                    item.setExpired(result.getBoolean("is_expired"));
                                    item.setCanceled(result.getBoolean("is_cancel"));
                                } else {
                                    item.setSuccess(false);
                                    item.setInProcess(false);
                                    item.setWaitingPayment(false);
                                    item.setRefund(false);
                                    item.setExpired(false);
                                    item.setCanceled(false);
                                }

                                // Rows are appended, so later pages extend the list rather than
                                // replacing it.
                                adapter.addItem(item);
                            }

                            // On page 1 the list replaces the info layout; on later pages the list
                            // is already visible.
                            if (currentPage == 1) {
                                layoutInfo.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An empty first page shows the info layout; an empty later page
                            // changes nothing on screen.
                            if (currentPage == 1) {
                                recyclerView.setVisibility(View.GONE);
                                layoutInfo.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (currentPage == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            layoutInfo.setVisibility(View.VISIBLE);
                        }

                        // Unlike the transport and parse error paths, this dialog gets true as its
                        // third argument.
                        String message = jsonResponse.getString("message");
                        ErrorDialogHelper.showErrorDialog(getContext(), message, true);
                    }
                } catch (JSONException e) {
                    // After a parse error on page 1, the info layout covers any rows added before
                    // the failure.
                    if (currentPage == 1 && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        layoutInfo.setVisibility(View.VISIBLE);
                    }

                    ErrorDialogHelper.showErrorDialog(getContext(), e.getMessage(), false);
                }

                // Undoes the scroll listener's hiding of the bottom bar and its showing of the
                // progress bar; unlike onError, currentPage keeps its raised value here.
                if (currentPage > 1) {
                    BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
                    bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Restarts the list from page 1: resets the paging fields, hides the list and info layout, and
     * swaps in a new empty adapter so rows from the earlier load are dropped.
     */
    private void resetAndFetch() {
        currentPage = 1;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        layoutInfo.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();

        adapter = new TransactionAdapter(api.getShowImages());

        fetchTransactions();

        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }

        // status is null only when the no-arg constructor was used, so the values come back from
        // the arguments bundle written by the other constructor.
        if (status == null) {
            status = getArguments().getString("status");
            filter = new TransactionFilter();
            filter.setKey(getArguments().getString("key"));
            filter.setSid(getArguments().getString("sid"));
            filter.setFromDate(getArguments().getString("from_date"));
            filter.setToDate(getArguments().getString("to_date"));
        }

        currentPage = 1;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        rootView = inflater.inflate(R.layout.transactions_fragment, container, false);

        // These fields must all be assigned before fetchTransactions, which reads every one of
        // them.
        api = AppPreferences.getInstance(getContext());
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        requestParams = api.getAuthParams();
        shimmerLayout = rootView.findViewById(R.id.shimmer);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        layoutInfo = rootView.findViewById(R.id.layoutInfo);
        adapter = new TransactionAdapter(api.getShowImages());

        fetchTransactions();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (getActivity() == null) {
                    return;
                }

                // Example: with 20 rows and position 19 visible, 20 <= 19 + 1 holds and the next
                // page is requested; with position 17 visible it does not.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // load the next page once the list is scrolled near its end
                if (!swipeRefresh.isRefreshing() && currentPage < totalPages && !loading
                        && totalItemCount <= lastVisibleItem + visibleThreshold) {

                    // loading is set before the request so later scroll events are skipped until a
                    // callback clears it.
                    loading = true;
                    currentPage++;

                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);

                    // Slides the bottom navigation down by its own height while the page loads;
                    // both callbacks move it back to 0.
                    bottomNav.animate()
                            .translationY(bottomNav.getHeight())
                            .alpha(1.0f)
                            .setListener(null);

                    fetchTransactions();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetAndFetch();
            }
        });

        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pull-to-refresh shows the spinner on its own, but the button sets it here; the
                // callbacks' isRefreshing check then turns it off, and the scroll listener stays
                // idle while it spins.
                swipeRefresh.setRefreshing(true);
                resetAndFetch();
            }
        });

        return rootView;
    }
}
