/*
 * Shows a paged list or grid of vouchers whose ids arrive in the "product" intent extra as
 * bracketed text separated by ", ", with the "title" extra as the toolbar title. Ids are requested
 * from the "get" endpoint ten at a time. onCreate loads the first page, and the scroll listener
 * loads each later page when the bottom of the scroll view is reached. currentPage,
 * lastLoadedIndex and pageItemCount are advanced for each request and rolled back when it fails,
 * so the same ids are asked for again on the next scroll. Tapping a product opens its details,
 * buying opens an order dialog whose fields can be filled from the contact picker, and a created
 * order opens its transaction.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.app.model.Product;
import com.w38s.adapter.ProductAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.dialog2.OrderDialog;
import com.w38s.utils.ApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends RequestContactActivity {
    Context context;
    AppPreferences session;
    ApiClient apiClient;
    RecyclerView productList;
    GridLayoutManager layoutManager;
    ProductAdapter adapter;
    /**
     * Ids parsed from the intent extra; Arrays.asList gives a fixed-size list.
     */
    List<String> productIds;
    /**
     * Number of ids put into the latest page request. It is subtracted from lastLoadedIndex to
     * undo a failed page.
     */
    int pageItemCount = 0;
    int lastLoadedIndex = 0;
    int pageSize = 10;
    /**
     * Page being loaded or last loaded, counted from 1. onCreate's first loadNextPage counts as
     * page 1 without an increment.
     */
    int currentPage = 1;
    int pageCount = 0;
    /**
     * True while a scroll-triggered page request is running; onCreate's first request does not set
     * it.
     */
    boolean loading = false;
    int scrollThreshold = 1;
    /**
     * Written only by the scroll listener.
     */
    int totalItemCount = 0, lastVisibleItem = 0;

    /**
     * Sends the next block of up to pageSize ids after lastLoadedIndex. With 23 ids the blocks are
     * indices 0–9, 10–19 and 20–22, the last with pageItemCount 3. The ids go into one parameter
     * with a leading comma, as in ",12,7,30".
     */
    private void loadNextPage() {
        pageItemCount = 0;

        // An empty id list sends nothing and leaves pageItemCount at 0.
        if(productIds.size() == 0) {
            return;
        }

        // A lastLoadedIndex of 0 or below starts the block at index 0. This covers the first page,
        // and also the value -1 left after a first page is rolled back.
        int start = (lastLoadedIndex > 0) ? lastLoadedIndex + 1 : 0;
        int total = productIds.size();
        StringBuilder str = new StringBuilder();

        for (int i = start; i < start + pageSize; i++) {
            if(i < total && pageItemCount < pageSize) {
                pageItemCount++;
                lastLoadedIndex = i;
                str.append(",").append(productIds.get(i));

            } else {
                break;
            }
        }

        Map<String, String> params = session.getAuthParams();
        params.put("requests[vouchers_by_id][id]", str.toString());

        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // Undoes the page. After indices 10–19 were sent, lastLoadedIndex is 19 and
                // pageItemCount is 10, so it returns to 9 and the retry starts at 10. A failed
                // first page leaves currentPage at 0, hence the shimmer check.
                lastLoadedIndex -= pageItemCount;
                currentPage--;

                if(currentPage == 0) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                ErrorDialogHelper.showErrorDialog(context, message, false);
                loading = false;
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                // Set once the page's products are listed; a refused or unreadable page is rolled
                // back below, as in onError.
                boolean listed = false;
                // A missing field in any item throws into the catch and leaves listed false.
                try {
                    JSONObject obj = new JSONObject(response);

                    if(obj.getBoolean("success")) {

                        if(obj.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = obj.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> voucherDescriptions = new HashMap<>();

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);

                                // Descriptions are keyed by the id as text and are saved only when
                                // at least one item has one.
                                if(item.has("description")) {
                                    voucherDescriptions.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }

                                Product product = new Product();
                                product.setId(item.getInt("id"));
                                product.setCode(item.getString("code"));
                                product.setName(item.getString("name"));
                                product.setImageThumbnail(item.getString("image_thumbnail"));
                                product.setPrice(item.getInt("price"));
                                product.setPriceStr(item.getString("price_str"));
                                product.setShipping(item.getInt("shipping"));
                                product.setWeight(item.getInt("weight"));
                                product.setMinQty(item.getInt("min_qty"));
                                product.setMaxQty(item.getInt("max_qty"));
                                product.setProductId(item.getString("product_id"));
                                product.setProviderId(item.getJSONObject("provider").getInt("id"));
                                product.setProviderName(item.getJSONObject("provider").getString("name"));
                                adapter.addProduct(product);
                            }

                            if(voucherDescriptions.size() > 0) {
                                session.saveVoucherDescriptions(voucherDescriptions);
                            }
                            listed = true;

                        } else {
                            ErrorDialogHelper.showErrorDialog(context, obj.getJSONObject("vouchers_by_id").getString("message"), false);
                        }

                    } else {
                        ErrorDialogHelper.showErrorDialog(context, obj.getString("message"), false);
                    }

                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }

                loading = false;

                // This is checked before the rollback below, so the first page hides the shimmer
                // whether or not it was listed.
                if(currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }

                // Same rollback as in onError, letting the next scroll retry this block.
                if(!listed) {
                    lastLoadedIndex -= pageItemCount;
                    currentPage--;
                }

                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without both extras the screen closes. The return skips the setup that reads the
        // "product" extra.
        if(getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            onBackPressed();
            return;
        }

        setContentView(R.layout.product_choices_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String str = getIntent().getStringExtra("product");
        // Strips the first and last characters and splits on ", ", so "[12, 7, 30]" gives the ids
        // 12, 7 and 30.
        productIds = Arrays.asList(str.substring(1, str.length() - 1).split(", "));
        // Pages of ten, rounded up: 23 ids give 3 pages.
        pageCount = (int)Math.ceil((double) productIds.size() / pageSize);
        context = this;
        session = AppPreferences.getInstance(context);
        apiClient = new ApiClient(this);
        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipeRefreshLayout);

        // Refresh restarts the activity with the same intent, which resets all paging state and
        // the adapter.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        productList = findViewById(R.id.recyclerView);
        // Chosen by the saved show-images setting and kept in a field, because the scroll listener
        // and the menu both work with the current manager.
        layoutManager = session.getLayoutManager(session.getShowImages());
        productList.setLayoutManager(layoutManager);
        productList.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductAdapter(context);

        adapter.setClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onProductClick(int position) {
                Intent i = new Intent(context, ProductDetailsActivity.class);
                i.putExtra("productModel", adapter.getProduct(position));
                startActivity(i);
            }

            // Phone and customer id start empty. Both end icons point the contact picker at the
            // field they belong to.
            @Override
            public void onBuyClick(int position) {
                OrderDialog dialog = new OrderDialog(ProductChoicesActivity.this);
                dialog.setProduct(adapter.getProduct(position));
                dialog.setPhone(null);
                dialog.setCustomerId(null);

                dialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int orderId) {
                        // A created order opens its transaction details and closes this list.
                        Intent i = new Intent(context, TransactionDetailsActivity.class);
                        i.putExtra("id", orderId);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onPhoneEndIconClicked(TextInputEditText editText) {
                        setContactInput(editText);
                        pickContact();
                    }

                    @Override
                    public void onError(String message) {
                        ErrorDialogHelper.showErrorDialog(context, message, false);
                    }

                    @Override
                    public void onCustomerIdEndIconClicked(TextInputEditText editText) {
                        setContactInput(editText);
                        pickContact();
                    }
                });

                dialog.show();
            }
        });

        productList.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    // At the bottom of the NestedScrollView
                    totalItemCount = layoutManager.getItemCount();
                    // With scrollThreshold 1 the last adapter item must be visible: for 10 items
                    // lastVisibleItem must reach 9, since 10 <= 9 + 1.
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // The loading flag keeps one page request at a time. currentPage is raised
                    // before the request and lowered again when the page fails.
                    if ((currentPage < pageCount) && !loading && (totalItemCount <= lastVisibleItem + scrollThreshold)) {
                        loading = true;
                        currentPage++;

                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after this callback, bringing the progress bar
                        // that was just shown into view.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });

                        loadNextPage();
                    }
                }
            }
        });

        // First page: currentPage is already 1 and loading stays false.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Image toggling is offered only when the session allows it. The two items are shown one
        // at a time, offering the state not in use.
        if(session.getShowHideImage()) {
            MenuItem mi_show_images = menu.add(getString(R.string.show_images));
            mi_show_images.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            final MenuItem mi_hide_images = menu.add(getString(R.string.hide_images));
            mi_hide_images.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            if (session.getShowImages()) {
                mi_show_images.setVisible(false);
            } else {
                mi_hide_images.setVisible(false);
            }

            mi_show_images.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Saves the choice and swaps in the matching layout manager, replacing the
                    // field so later scroll checks use the new one; the adapter switches mode to
                    // match.
                    session.setShowImages(true);
                    layoutManager = session.getLayoutManager(true);
                    productList.setLayoutManager(layoutManager);
                    adapter.setGridMode(true);
                    mi_hide_images.setVisible(true);
                    mi_show_images.setVisible(false);
                    return true;
                }
            });

            mi_hide_images.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    session.setShowImages(false);
                    layoutManager = session.getLayoutManager(false);
                    productList.setLayoutManager(layoutManager);
                    adapter.setGridMode(false);
                    mi_show_images.setVisible(true);
                    mi_hide_images.setVisible(false);
                    return true;
                }
            });

        }

        return super.onCreateOptionsMenu(menu);
    }
}
