/*
 * Shows a paged balance history in a RecyclerView. fetchHistory posts the dates, type and page
 * number through ApiClient and appends the returned rows to the adapter. The scroll listener
 * raises currentPage and calls fetchHistory again once the last row comes into view. currentPage,
 * totalPages and loading are shared between that listener and the callbacks, and they decide
 * whether another page may start. Swipe-to-refresh and the refresh button both go through
 * resetAndFetch, which starts again at page 1 with an empty adapter. Page 1 uses the shimmer
 * placeholder and the empty-state layout; later pages use the activity's progress bar and bottom
 * bar.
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
import com.w38s.adapter.BalanceAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.app.model.AppPreferences;
import com.app.model.BalanceHistoryItem;
import com.app.model.DateFilter;
import com.w38s.utils.ApiClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the balance history of one type ("all", "debet" or "kredit") between the filter's dates,
 * fetching a page at a time and appending each page to the adapter as the list is scrolled.
 */
public class BalanceHistoryFragment extends Fragment {

    private String type;
    private DateFilter filter;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;
    private BalanceAdapter adapter;
    /**
     * currentPage is the last page asked for, counting from 1. totalPages comes from the server's
     * pages field and stays 0 until the first answer, so no scroll can load more before then. A
     * visibleThreshold of 1 means the next page is asked for only once the last row is visible.
     */
    private int currentPage, totalPages, lastVisibleItem, itemCount, visibleThreshold = 1;
    private boolean loading;
    private AppPreferences session;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the auth params taken in onCreateView. Each fetch puts its keys into this same map, so
     * the page key is overwritten on every call.
     */
    private Map<String, String> requestParams;
    private LinearLayout layoutInfo;
    /**
     * Kept after the first inflation so onCreateView can hand back the same view, with its loaded
     * rows, when it is asked again.
     */
    private View rootView;

    /**
     * A type of "all" sends no type parameter, so the server is not asked to narrow by type.
     */
    public BalanceHistoryFragment(String type, DateFilter filter) {
        this.type = type;
        this.filter = filter;
    }

    /**
     * Needs the views, session and requestParams that onCreateView sets. The answer is posted
     * later to the main thread's handler, so the callbacks read the fields as they stand at that
     * time.
     */
    private void fetchHistory() {
        // ApiClient is built from the activity, so nothing is requested while the fragment is
        // detached.
        if (getActivity() == null) {
            return;
        }

        // Only the first page swaps the whole list area for the shimmer; later pages keep the rows
        // on screen and add below them.
        if (currentPage == 1) {
            recyclerView.setVisibility(View.GONE);
            layoutInfo.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // An empty date puts no date parameter from this call.
        if (!filter.getFromDate().isEmpty()) {
            requestParams.put("requests[balance_history][dari_tanggal]", filter.getFromDate());
        }

        if (!filter.getToDate().isEmpty()) {
            requestParams.put("requests[balance_history][ke_tanggal]", filter.getToDate());
        }

        if (!type.equals("all")) {
            requestParams.put("requests[balance_history][type]", type);
        }

        // For example, after two scroll loads this sends "3".
        requestParams.put("requests[balance_history][page]", String.valueOf(currentPage));

        new ApiClient(getActivity()).request(session.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Stops the pull-to-refresh spinner, whether the refresh came from a swipe or from
                // the refresh button.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // Cleared whatever the outcome, so the scroll listener may start the next page.
                loading = false;

                if (getActivity() == null) {
                    return;
                }

                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    if (jsonResponse.getBoolean("success")) {
                        JSONObject historyObj = jsonResponse.getJSONObject("balance_history");
                        // The page count is taken again from every answer. With 3 pages, scroll
                        // loads stop once currentPage reaches 3.
                        totalPages = historyObj.getInt("pages");
                        JSONArray results = historyObj.getJSONArray("results");

                        // Rows go after those of earlier pages, in server order. A missing field
                        // throws JSONException midway; rows added before it stay in the adapter
                        // and the catch shows the error.
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            BalanceHistoryItem item = new BalanceHistoryItem();
                            item.setDebit(result.getString("debit"));
                            item.setCredit(result.getString("credit"));
                            item.setBalance(result.getString("balance"));
                            item.setInfo(result.getString("info"));
                            item.setDate(result.getString("date"));
                            adapter.addItem(item);
                        }

                        // On page 1 the list shows only when rows came back, and zero rows shows
                        // the info layout instead. Later pages leave visibility as it is, so an
                        // empty later page changes nothing on screen.
                        if (currentPage == 1) {
                            recyclerView.setVisibility(results.length() > 0 ? View.VISIBLE : View.GONE);
                            layoutInfo.setVisibility(results.length() > 0 ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        if (currentPage == 1) {
                            recyclerView.setVisibility(View.GONE);
                            layoutInfo.setVisibility(View.VISIBLE);
                        }

                        ErrorDialogHelper.showErrorDialog(getContext(), jsonResponse.getString("message"), true);
                    }
                } catch (JSONException e) {
                    if (currentPage == 1) {
                        recyclerView.setVisibility(View.GONE);
                        layoutInfo.setVisibility(View.VISIBLE);
                    }

                    ErrorDialogHelper.showErrorDialog(getContext(), e.getMessage(), false);
                }

                // Reached only with an activity present, because of the early return above.
                restoreBottomBar();
            }

            @Override
            public void onError(String message) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                loading = false;

                if (getActivity() == null) {
                    return;
                }

                // On page 1 the shimmer hid the list, so the list area is replaced by the info
                // layout. On later pages the rows already shown stay.
                if (currentPage == 1) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    layoutInfo.setVisibility(View.VISIBLE);
                }

                ErrorDialogHelper.showErrorDialog(getContext(), message, false);

                restoreBottomBar();
            }
        });
    }

    /**
     * Pages after the first were started by the scroll listener, which hid the bottom bar and
     * showed the progress bar; this restores both.
     */
    private void restoreBottomBar() {
        // currentPage is still the page that was loading, so a value above 1 means the scroll
        // listener started this request and changed the bar.
        if (currentPage > 1) {
            BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
            // translationY 0 brings the bar back to its resting place after the scroll listener
            // slid it down by its own height.
            bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
            getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Used by both refresh paths. It resets the paging state so the scroll listener cannot page
     * until the new answer sets totalPages.
     */
    private void resetAndFetch() {
        currentPage = 1;
        loading = false;
        totalPages = 0;

        layoutInfo.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // fetchHistory makes the shimmer visible, because currentPage is 1 again.
        shimmerLayout.startShimmer();

        // A fresh adapter drops the old rows. The callback adds to whichever adapter the field
        // holds when the answer arrives, which is this one.
        adapter = new BalanceAdapter();

        fetchHistory();

        // The answer is delivered later through the main-thread handler, so the list already shows
        // the new, empty adapter when the rows arrive.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view keeps the loaded pages and avoids a second first-page request.
        if (rootView != null) {
            return rootView;
        }

        currentPage = 1;
        loading = false;
        totalPages = 0;

        rootView = inflater.inflate(R.layout.transactions_fragment, container, false);

        session = AppPreferences.getInstance(getContext());
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        // The auth params are read once here and reused by every later fetch.
        requestParams = session.getAuthParams();
        shimmerLayout = rootView.findViewById(R.id.shimmer);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        layoutInfo = rootView.findViewById(R.id.layoutInfo);
        adapter = new BalanceAdapter();

        // The request goes out before the layout manager is set. That is harmless because the
        // answer only comes after onCreateView has returned.
        fetchHistory();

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

                // For example, with 20 items and the last visible row at position 19, 20 <= 19 + 1
                // holds and a page is requested; at position 18 it does not.
                itemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // load the next page once the list is scrolled near its end
                if (!swipeRefresh.isRefreshing() && currentPage < totalPages && !loading
                        && itemCount <= lastVisibleItem + visibleThreshold) {
                    // loading is set before the page number moves, so further scroll events while
                    // the request is out start nothing.
                    loading = true;
                    currentPage++;

                    // This progress bar and the bottom bar are the activity's. restoreBottomBar
                    // puts both back when the answer comes.
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                    BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation_bottom);
                    // Slides the bar down by its own height, out of the way while the next page
                    // loads.
                    bottomNav.animate()
                            .translationY(bottomNav.getHeight())
                            .alpha(1.0f)
                            .setListener(null);

                    fetchHistory();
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
                // Showing the spinner makes the scroll listener hold off during the reload. The
                // callbacks clear it again.
                swipeRefresh.setRefreshing(true);
                resetAndFetch();
            }
        });

        return rootView;
    }
}
