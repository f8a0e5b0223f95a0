/*
 * Shows the user's favourite vouchers by keeping only their ids in a local SQLite "favorites"
 * table and fetching each voucher's details from the server a page at a time. onCreate checks the
 * login, counts the rows to fix the page count, reads every id in order with loadFavoriteIds and
 * then calls loadNextPage. loadNextPage sends the next slice of ids and appends the returned
 * products to the adapter. A scroll listener asks for further pages, guarded by the shared loading
 * flag and currentPage. Swiping removes an item at once but deletes its row only after the undo
 * snackbar closes, and the menu toggles images or clears every favourite.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.app.model.Product;
import com.w38s.adapter.ProductAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.dialog2.OrderDialog;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.NavigationHelper;
import com.w38s.utils.StyledToast;
import com.w38s.utils.SwipeBackgroundDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses setContactInput and pickContact from RequestContactActivity so the order dialog can fill a
 * phone or customer id field from a picked contact.
 */
public class FavoritesActivity extends RequestContactActivity {

    Context context;
    AppPreferences session;
    BottomNavigationView bottomNavigation;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    ProductAdapter adapter;
    ApiClient apiClient;
    ProgressBar progressBar;
    String animation;
    SQLiteDatabase database;

    /**
     * Number of ids sent in one request; also divides the row count in onCreate to give
     * totalPages.
     */
    int pageSize = 10;
    /**
     * One-based; page 1 is loaded from onCreate and the scroll listener increments this before
     * each later load, so callbacks use it to tell the first page apart.
     */
    int currentPage = 1;
    /**
     * Fixed once in onCreate from the row count and not updated when favourites are deleted; it
     * caps how many scroll-triggered loads happen.
     */
    int totalPages = 0;
    /**
     * Set by the scroll listener before a request and cleared in both callbacks, so a second
     * scroll to the bottom cannot start an overlapping request.
     */
    boolean loading = false;
    int visibleThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;
    /**
     * Every favourite voucher id in the order of the database query, filled once by
     * loadFavoriteIds.
     */
    ArrayList<Integer> voucherIds = new ArrayList<>();
    /**
     * Ids of the most recent page only; its last element marks where the next page starts, and it
     * also lists which ids the server was asked for.
     */
    ArrayList<Integer> loadedVoucherIds = new ArrayList<>();
    /**
     * Id whose row deletion waits for the snackbar to close; 0 means nothing is pending, which is
     * how undo cancels the delete.
     */
    int pendingVoucherId;

    /**
     * Allows left and right swipes but no drag moves; a swiped item leaves the list immediately
     * while its database row survives until the snackbar is dismissed without undo.
     */
    private void setupSwipeToDelete() {
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured before removal so undo can reinsert the same product at
                // the same place.
                int position = viewHolder.getAdapterPosition();
                final Product product = adapter.getProduct(position);
                adapter.removeProduct(position);

                Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the id before the snackbar's dismissal callback runs makes
                        // onDismissed skip the database delete.
                        pendingVoucherId = 0;
                        adapter.insertProduct(position, product);
                    }
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        super.onShown(transientBottomBar);
                        // The id becomes pending only once the snackbar is shown, and the bottom
                        // navigation slides down by its own height until onDismissed slides it
                        // back.
                        pendingVoucherId = product.getId();
                        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1).setListener(null);
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // A non-zero id means undo was not pressed, so the row is deleted now; if
                        // that left the table empty the empty-state view is shown.
                        if (pendingVoucherId != 0) {
                            database.delete("favorites", "voucher_id=" + pendingVoucherId, null);
                            if (DatabaseUtils.queryNumEntries(database, "favorites") == 0) {
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                            }
                        }
                        bottomNavigation.animate().translationY(0).alpha(1).setListener(null);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger colour and a delete icon behind the row before the default
                // drawing moves the row with the swipe.
                SwipeBackgroundDrawer.Builder builder = new SwipeBackgroundDrawer.Builder(context, c, recyclerView,viewHolder, dX, dY, actionState, isCurrentlyActive);
                builder.setBackgroundColor(ContextCompat.getColor(context, R.color.danger));
                builder.setIcon(R.drawable.ic_delete_forever_white_24dp);
                SwipeBackgroundDrawer background = builder.build();
                background.draw();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        new ItemTouchHelper(itemTouchHelperCallback)
                .attachToRecyclerView(recyclerView);
    }

    /**
     * "No" only closes the dialog; "Yes" deletes every row, shows a success toast and restarts
     * this activity so the screen is rebuilt in its empty state.
     */
    private void confirmDeleteAll() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.delete_all)
                .setMessage(getString(R.string.clear_favorite_message))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        database.delete("favorites", null, null);
                        StyledToast.makeToast(context, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, StyledToast.TYPE_SUCCESS).show();
                        // An empty animation extra matches neither "right" nor "left", so the
                        // restart runs without a custom transition.
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    }
                }).show();
    }

    private void loadFavoriteIds() {
        // Sorts by last_order ascending and breaks ties by id descending; voucherIds keeps that
        // order for paging.
        Cursor c = database.rawQuery("select * from favorites order by last_order, id desc", null);
        int numOfRows = c.getCount();
        c.moveToFirst();
        // The loop runs getCount times, so an empty table reads nothing even though moveToFirst
        // fails. Ids are appended, so a second call would duplicate them.
        for (int i = 0; i < numOfRows; i++) {
            voucherIds.add(c.getInt(c.getColumnIndex("voucher_id")));
            c.moveToNext();
        }
        c.close();
    }

    private void loadNextPage() {
        // With no favourites nothing is requested, so the shimmer and progress bar keep their
        // current state.
        if (voucherIds.size() == 0) return;
        int startIndex = 0;
        if (loadedVoucherIds.size() != 0) {
            // The next page starts just after the last id of the previous one: with 25 ids, the
            // first call takes indices 0 to 9, the second finds index 9 and takes 10 to 19, the
            // third takes 20 to 24.
            startIndex = voucherIds.indexOf(loadedVoucherIds.get(loadedVoucherIds.size() - 1)) + 1;
            loadedVoucherIds.clear();
        }
        int indexLength = voucherIds.size();
        StringBuilder voucherIdStr = new StringBuilder();
        for (int i = startIndex; i < startIndex + pageSize; i++) {
            if (i < indexLength) {
                if (loadedVoucherIds.size() >= pageSize) break;
                loadedVoucherIds.add(voucherIds.get(i));
                // Each id is prefixed with a comma, so the string sent looks like ",5,8,12" with a
                // leading comma.
                voucherIdStr.append(",").append(voucherIds.get(i));
            }
        }
        // The authentication parameters are extended with one vouchers_by_id request whose id
        // value is the comma-joined list.
        Map<String, String> params = session.getAuthParams();
        params.put("requests[vouchers_by_id][id]", voucherIdStr.toString());
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // Only the first page hides the shimmer placeholder; later pages show the progress
                // bar instead.
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                ErrorDialogHelper.showErrorDialog(context, message, false);
                loading = false;
                // Restores the bottom navigation and hides the progress bar, mirroring what the
                // scroll listener set before the request.
                bottomNavigation.animate().translationY(0).alpha(1).setListener(null);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
                    shimmerFrameLayout.stopShimmer();
                    shimmerFrameLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Success is checked at two levels, the whole response and the vouchers_by_id
                    // sub-request, and each failure shows its own message.
                    if (responseObj.getBoolean("success")) {
                        if (responseObj.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray resultsObj = responseObj.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> vouchers = new HashMap<>();
                            // A requested id that the server no longer returns is removed from
                            // the favourites after the loop.
                            ArrayList<Integer> missingIds = new ArrayList<>(loadedVoucherIds);
                            for (int i = 0; i < resultsObj.length(); i++) {
                                JSONObject voucher = resultsObj.getJSONObject(i);
                                // Integer.valueOf makes this remove the matching id value rather
                                // than the element at that index.
                                missingIds.remove(Integer.valueOf(voucher.getInt("id")));
                                // Only vouchers that carry a description are collected, keyed by
                                // id as a string, and saved together after the loop.
                                if (voucher.has("description")) {
                                    vouchers.put(String.valueOf(voucher.getInt("id")), voucher.getString("description"));
                                }
                                // Any missing field throws JSONException, which ends the loop
                                // early: products already added stay in the adapter, while the
                                // missing-id cleanup and description saving are skipped.
                                Product product = new Product();
                                product.setId(voucher.getInt("id"));
                                product.setCode(voucher.getString("code"));
                                product.setName(voucher.getString("name"));
                                product.setImageThumbnail(voucher.getString("image_thumbnail"));
                                product.setPrice(voucher.getInt("price"));
                                product.setPriceStr(voucher.getString("price_str"));
                                product.setShipping(voucher.getInt("shipping"));
                                product.setWeight(voucher.getInt("weight"));
                                product.setMinQty(voucher.getInt("min_qty"));
                                product.setMaxQty(voucher.getInt("max_qty"));
                                product.setProductId(voucher.getString("product_id"));
                                product.setProviderId(voucher.getJSONObject("provider").getInt("id"));
                                product.setProviderName(voucher.getJSONObject("provider").getString("name"));
                                adapter.addProduct(product);
                            }
                            // Ids the server did not return are deleted from the favourites table,
                            // but voucherIds and totalPages stay unchanged for this screen.
                            for (Integer id : missingIds) {
                                database.delete("favorites", "voucher_id=" + id, null);
                            }
                            if (vouchers.size() > 0) {
                                session.saveVoucherDescriptions(vouchers);
                            }
                        } else {
                            ErrorDialogHelper.showErrorDialog(context, responseObj.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, responseObj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
                }
                // Reached on every outcome, including error dialogs and JSON failures, so the next
                // page can always be requested afterwards.
                loading = false;
                bottomNavigation.animate().translationY(0).alpha(1).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void menuClickListener(MenuItem item) {
        // Selecting the favourites item does nothing because this screen is already showing; any
        // other item is handed to NavigationHelper.
        if (item.getItemId() == R.id.navb_favorite) {
            // Already on Favorites
        } else {
            NavigationHelper.navigate(context, item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the opposite transition of the one used on entry, so a screen that arrived from
        // the right leaves toward the left and vice versa.
        if (animation.equals("right")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (animation.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);

        context = this;
        session = AppPreferences.getInstance(context);
        // Without a username or token the user is sent to login, and nothing below runs, so the
        // views, database and adapter stay unset.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            apiClient = new ApiClient(this);
            // Set animation
            animation = getIntent().getStringExtra("animation");
            // A missing extra becomes "none" so the equals calls here and in onBackPressed never
            // meet null.
            if (animation == null) {
                animation = "none";
            }
            if (animation.equals("right")) {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            } else if (animation.equals("left")) {
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
            setSupportActionBar(findViewById(R.id.toolbar));
            // Database
            database = new DatabaseHelper(context).getReadableDatabase();
            long numOfRows = DatabaseUtils.queryNumEntries(database, "favorites");
            // Rounds up so a partial page still counts: 23 rows with pageSize 10 gives 3 pages.
            totalPages = (int) Math.ceil((double) numOfRows / pageSize);
            // With no rows the empty view replaces the scroll view; loadNextPage later returns
            // early because no ids are read.
            if (numOfRows == 0) {
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
            }
            // Navigation
            bottomNavigation = findViewById(R.id.navigation_bottom);
            bottomNavigation.getMenu().findItem(R.id.navb_favorite).setChecked(true);
            // Set progress bar
            progressBar = findViewById(R.id.progressBar);
            // Set refresh
            SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
            // Pull-to-refresh restarts the activity, so the row count, ids and pages are all
            // recomputed from the database.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startActivity(getIntent().putExtra("animation", ""));
                    finish();
                }
            });
            // Set nested scroll view
            NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
            // Set recycler view
            recyclerView = findViewById(R.id.recyclerView);
            // The layout manager comes from the saved preference on whether images are shown.
            layoutManager = session.getLayoutManager(session.getShowImages());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Specify an adapter
            adapter = new ProductAdapter(context);
            adapter.setClickListener(new ProductAdapter.ProductClickListener() {
                @Override
                public void onProductClick(int position) {
                    Intent i = new Intent(context, ProductDetailsActivity.class);
                    i.putExtra("productModel", adapter.getProduct(position));
                    startActivity(i);
                }

                @Override
                public void onBuyClick(int position) {
                    // The dialog starts with no preset phone or customer id; both field end icons
                    // route a picked contact into the tapped field.
                    OrderDialog orderDialog = new OrderDialog(FavoritesActivity.this);
                    orderDialog.setProduct(adapter.getProduct(position));
                    orderDialog.setPhone(null);
                    orderDialog.setCustomerId(null);
                    orderDialog.setListener(new OrderDialog.OrderListener() {
                        @Override
                        public void onOrderCreated(int orderId) {
                            // After an order is created its transaction details open and this
                            // screen closes.
                            Intent intent = new Intent(context, TransactionDetailsActivity.class);
                            intent.putExtra("id", orderId);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onPhoneEndIconClicked(TextInputEditText editText) {
                            setContactInput(editText);
                            pickContact();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            ErrorDialogHelper.showErrorDialog(context, errorMessage, false);
                        }

                        @Override
                        public void onCustomerIdEndIconClicked(TextInputEditText editText) {
                            setContactInput(editText);
                            pickContact();
                        }
                    });
                    orderDialog.show();
                }
            });
            recyclerView.setAdapter(adapter);
            setupSwipeToDelete();
            // Load the next page once the scroll view reaches its bottom
            nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Bottom is reached only when the scroll offset equals content height minus
                    // viewport height, e.g. content 3000 and viewport 1800 give 1200.
                    if (scrollY == (nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight())) {
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // Loads only if pages remain, no request is running and the last visible
                        // item is within visibleThreshold of the end of the list.
                        if (currentPage < totalPages && !loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                            loading = true;
                            currentPage++;
                            loadNextPage();
                            progressBar.setVisibility(View.VISIBLE);
                            bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1).setListener(null);
                        }
                    }
                }
            });
            // Ids must be read before the first page is requested, since loadNextPage returns at
            // once on an empty list.
            loadFavoriteIds();
            loadNextPage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The show and hide image items are added only when the session allows switching, and only
        // one of them is visible at a time.
        if (session.getShowHideImage()) {
            final MenuItem showImage = menu.add(getString(R.string.show_images));
            showImage.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            final MenuItem hideImage = menu.add(getString(R.string.hide_images));
            hideImage.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            showImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showImage.setVisible(false);
                    hideImage.setVisible(true);
                    session.setShowImages(true);
                    StyledToast.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    // Replacing the field as well as the view's manager keeps the scroll listener
                    // reading positions from the manager actually in use.
                    layoutManager = session.getLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setGridMode(true);
                    return true;
                }
            });
            hideImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    hideImage.setVisible(false);
                    showImage.setVisible(true);
                    session.setShowImages(false);
                    StyledToast.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    layoutManager = session.getLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setGridMode(false);
                    return true;
                }
            });
            // Hides whichever item matches the current preference, so the menu offers only the
            // opposite action.
            if (session.getShowImages()) {
                showImage.setVisible(false);
            } else {
                hideImage.setVisible(false);
            }
        }
        // The delete-all item is always present, whatever the image setting.
        final MenuItem deleteAll = menu.add(getString(R.string.delete_all));
        deleteAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                confirmDeleteAll();
                return true;
            }
        });
        return true;
    }
}
