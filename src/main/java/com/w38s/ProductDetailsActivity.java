/*
 * Shows one product's detail screen: a header image carousel, an HTML description, price, weight,
 * a favorite toggle and a buy button, plus bottom sheets that page through the product's past
 * transactions and reviews. Product data arrives either as a serialized Product extra, which
 * onCreate draws at once through showProduct, or as an id alone, in which case loadProductDetails
 * fetches the product and calls showProduct when the response arrives. Either way
 * loadProductDetails then fills in images, sold and review counts and the description. Both sheets
 * share the paging fields and view fields, which each show*Sheet call resets and rebinds before
 * its first page request; ReviewsSheetListener and TransactionsSheetListener finish the wiring
 * once a sheet is on screen.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.w38s.adapter.TestimonialAdapter;
import com.w38s.adapter.UserListAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.dialog2.OrderDialog;
import com.app.model.AppPreferences;
import com.app.model.CategoryItem;
import com.app.model.Customer;
import com.app.model.Product;
import com.app.model.Testimonial;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.StyledToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RequestContactActivity; its setContactInput and pickContact are called from the order
 * dialog's end-icon callbacks with the tapped input field.
 */
public class ProductDetailsActivity extends RequestContactActivity {
    /**
     * The activity itself, set in onCreate, so anonymous callbacks can pass it where this would
     * mean the callback object.
     */
    Context context;
    AppPreferences settings;
    CarouselView carousel;
    WebView descriptionView;
    RelativeLayout loadingLayout;
    ProgressBar progressBar;
    /**
     * True while a transactions or reviews page request is in flight; set by loadMore* and load*,
     * cleared in both callbacks of each request, and reset to false when a sheet opens.
     */
    boolean loading;
    /**
     * Page numbering starts at 1. currentPage is reset to it when a sheet opens and is incremented
     * by loadMore* just before the next request; callbacks compare the two to tell the first page,
     * which hides the sheet's full loading layout, from later pages.
     */
    int firstPage = 1;
    int currentPage;
    int loadedCount;
    int loadedTotal;
    /**
     * Page count reported by the most recent transactions or reviews response; reset to 0 when a
     * sheet opens.
     */
    int totalPages;
    /**
     * recyclerView and scrollView, like progressBar and loadingLayout, belong to whichever bottom
     * sheet was opened last; scrollView is assigned only by the sheet's OnShowListener.
     */
    RecyclerView recyclerView;
    NestedScrollView scrollView;
    UserListAdapter transactionAdapter;
    TestimonialAdapter reviewAdapter;
    /**
     * Catalog entry looked up by the product's code; showProduct leaves the screen when none is
     * found.
     */
    CategoryItem provider;
    ApiClient apiClient;
    Product product;
    /**
     * Optional intent extras, passed to OrderDialog as preset values; null when the caller did not
     * supply them.
     */
    String phoneNumber;
    String customerId;
    /**
     * Most recently opened sheet; each show*Sheet call replaces it.
     */
    BottomSheetDialog bottomSheet;
    /**
     * Stays null when showProduct never gets as far as opening it, which onDestroy checks.
     */
    SQLiteDatabase db;

    /**
     * Rounds to one decimal place by scaling by 10, rounding to the nearest whole number and
     * scaling back: 1.25 becomes 12.5, Math.round gives 13, result 1.3. Its one caller is the
     * kilogram weight label.
     */
    private double roundToOneDecimal(double value) {
        long factor = (long) Math.pow(10, 1);
        value *= factor;
        double tmp = Math.round(value);
        return tmp / factor;
    }

    /**
     * Requests the product_details block for one id from the get endpoint, with the stored auth
     * params. On success it builds the Product only if none came with the intent, then layers the
     * fetched extras over what showProduct drew. A false success flag at either level shows the
     * server message and leaves the screen; a malformed response only shows a toast and keeps the
     * screen open.
     */
    private void loadProductDetails(int productId) {
        Map<String, String> params = settings.getAuthParams();
        params.put("requests[product_details][id]", String.valueOf(productId));
        ApiClient connection = new ApiClient(this);
        connection.request(settings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The screen's spinner is hidden on every outcome, success or error.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        if (obj.getJSONObject("product_details").getBoolean("success")) {
                            JSONObject results = obj.getJSONObject("product_details").getJSONObject("results");
                            // Only the id-only launch path reaches this with product still null; a
                            // Product passed in the intent was already drawn in onCreate and is
                            // not rebuilt.
                            if (product == null) {
                                product = new Product();
                                product.setId(results.getInt("id"));
                                product.setCode(results.getString("code"));
                                product.setName(results.getString("name"));
                                product.setImageThumbnail(results.getString("image_thumbnail"));
                                product.setPrice(results.getInt("price"));
                                product.setPriceStr(results.getString("price_str"));
                                product.setShipping(results.getInt("shipping"));
                                product.setShippingFrom(results.getString("shipping_from"));
                                product.setWeight(results.getInt("weight"));
                                product.setMinQty(results.getInt("min_qty"));
                                product.setMaxQty(results.getInt("max_qty"));
                                product.setProductId(results.getString("product_id"));
                                product.setProviderId(results.getJSONObject("provider").getInt("id"));
                                product.setProviderName(results.getJSONObject("provider").getString("name"));
                                showProduct();
                            }
                            // The shipping origin row is shown only for a non-empty city, which
                            // replaces the {CITY} placeholder in the localized string.
                            if (!results.getString("shipping_from").isEmpty()) {
                                TextView shippingAddressView = findViewById(R.id.shippingAddress);
                                shippingAddressView.setText(getString(R.string.shipping_from).replace("{CITY}", results.getString("shipping_from")));
                                ((RelativeLayout) shippingAddressView.getParent()).setVisibility(View.VISIBLE);
                            }
                            // URLs are copied into a list first so the carousel listener can look
                            // them up by page position later.
                            final JSONArray images = results.getJSONArray("images");
                            List<String> imageUrls = new ArrayList<>();
                            for (int i = 0; i < images.length(); i++) {
                                imageUrls.add(images.getString(i));
                            }
                            // With images on, this replaces the single placeholder page set up by
                            // showProduct; an empty images array gives a page count of 0. Picasso
                            // shows image_default while loading and image_broken when a load
                            // fails.
                            if (settings.getShowImages()) {
                                carousel.setImageListener(new ImageListener() {
                                    @Override
                                    public void setImageForPosition(int position, ImageView imageView) {
                                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                        RequestCreator creator = Picasso.get().load(imageUrls.get(position));
                                        creator.placeholder(R.drawable.image_default);
                                        creator.error(R.drawable.image_broken);
                                        creator.into(imageView);
                                    }
                                });
                                carousel.setPageCount(imageUrls.size());
                            }
                            // The sold and review click listeners read these counts at tap time,
                            // so tapping does nothing until this response arrives with non-zero
                            // values.
                            totalTransactions = results.getInt("total_transactions");
                            totalReviews = results.getInt("total_reviews");
                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalTransactions));
                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));
                            // A non-empty description is cached under the product id so
                            // showProduct can render it straight away on a later visit.
                            if (!results.getString("description").isEmpty()) {
                                Map<String, String> cachedDescriptions = new HashMap<>();
                                cachedDescriptions.put(String.valueOf(productId), results.getString("description"));
                                settings.saveVoucherDescriptions(cachedDescriptions);
                                LinearLayout detailsView = findViewById(R.id.description);
                                // GONE means showProduct found no cached description; if it
                                // already rendered one, the fresh text is only cached here and
                                // appears next time.
                                if (detailsView.getVisibility() == View.GONE) {
                                    detailsView.setVisibility(View.VISIBLE);
                                    // Wraps the description in a full HTML page with a mobile
                                    // viewport and an external stylesheet, loaded with a null base
                                    // URL.
                                    String htmlDocument = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>" + results.getString("description") + "</body></html>";
                                    descriptionView.loadDataWithBaseURL(null, htmlDocument, "text/html", "UTF-8", null);
                                }
                            }
                        } else {
                            // A product-level failure shows that block's message and closes the
                            // screen, the same as a request-level failure below.
                            StyledToast.makeToast(context, obj.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                            onBackPressed();
                        }
                    } else {
                        StyledToast.makeToast(context, obj.getString("message"), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    // A JSON error keeps the screen open with whatever showProduct already drew.
                    StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                }
            }

            @Override
            public void onError(String message) {
                // Network errors show a toast but do not leave the screen.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                StyledToast.makeToast(context, message, Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            }
        });
    }

    /**
     * Draws everything that needs only the Product: toolbar, cached description, favorite state,
     * header mode, labels, weight and the click handlers. It relies on carousel and
     * descriptionView already being bound in onCreate. The catalog lookup comes first; with no
     * entry for the product's code it leaves the screen and sets none of this up.
     */
    private void showProduct() {
        provider = settings.findProduct(product.getCode());
        if (provider == null) {
            onBackPressed();
        } else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(product.getName());
            setSupportActionBar(toolbar);
            // getSupportActionBar() is read twice. The calls on it run only when it returns non-null.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(product.getName());
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Lets a description saved by an earlier loadProductDetails appear before the network
            // response; loadProductDetails then sees the section visible and does not load it
            // twice.
            String cachedDescription = settings.findVoucherDescription(product.getCode(), product.getId());
            if (cachedDescription != null && !cachedDescription.isEmpty()) {
                LinearLayout detailsView = findViewById(R.id.description);
                detailsView.setVisibility(View.VISIBLE);
                String htmlDocument = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>" + cachedDescription + "</body></html>";
                descriptionView.loadDataWithBaseURL(null, htmlDocument, "text/html", "UTF-8", null);
            }
            // This database handle is used by the favorite click listener below, so it stays open
            // for as long as the button can be clicked and is closed in onDestroy.
            db = new DatabaseHelper(this).getReadableDatabase();
            // The product counts as a favorite when at least one row matches its id.
            favorite = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id="+product.getId(), null) != 0;
            final ImageButton favoriteButton = findViewById(R.id.buttonFavorite);
            if (favorite) {
                favoriteButton.setImageDrawable(getDrawable(R.drawable.ic_favorite_primary_24dp));
            }
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The in-memory flag, not the database, picks the branch; it is flipped first,
                    // then the row is deleted or inserted and the icon and toast follow.
                    if (favorite) {
                        favorite = false;
                        db.delete("favorites", "voucher_id="+product.getId(), null);
                        favoriteButton.setImageDrawable(getDrawable(R.drawable.ic_favorite_border_black_24dp));
                        StyledToast.makeToast(v.getContext(), v.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    } else {
                        favorite = true;
                        // A favorite row stores the product code, the provider id and the product
                        // id; voucher_id is the column the lookup and delete match on.
                        ContentValues values = new ContentValues();
                        values.put("product_id", product.getCode());
                        values.put("provider_id", product.getProviderId());
                        values.put("voucher_id", product.getId());
                        db.insert("favorites", null, values);
                        favoriteButton.setImageDrawable(getDrawable(R.drawable.ic_favorite_primary_24dp));
                        StyledToast.makeToast(v.getContext(), v.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    }
                }
            });
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
            // With images on, the expanded title gets a transparent color and the carousel starts
            // with one default-image page, which loadProductDetails replaces with the fetched
            // URLs; with images off the expanded title is black.
            if (settings.getShowImages()) {
                collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
                carousel.setImageListener(new ImageListener() {
                    @Override
                    public void setImageForPosition(int position, ImageView imageView) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageDrawable(getDrawable(R.drawable.image_default));
                    }
                });
                carousel.setPageCount(1);
                carousel.setVisibility(View.VISIBLE);
            } else {
                collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.black));
            }
            // Tapping this row opens OrderActivity with the product code alone; the provider row
            // below passes the provider id as well.
            TextView productName = findViewById(R.id.productName);
            productName.setText(settings.findProduct(product.getCode()).getName());
            ((RelativeLayout) productName.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent order = new Intent(context, OrderActivity.class);
                    order.putExtra("id", product.getCode());
                    startActivity(order);
                }
            });
            ((TextView) findViewById(R.id.providerName)).setText(product.getProviderName());
            ((TextView) findViewById(R.id.voucher)).setText(product.getName());
            ((TextView) findViewById(R.id.price)).setText(product.getPriceStr());
            ((TextView) findViewById(R.id.paymentAmount)).setText(product.getPriceStr());
            // Weight is shown only for products with non-zero shipping. Below 1000 it stays in
            // grams (750 gives "750 gr"); from 1000 it is divided by 1000 and rounded to one
            // decimal (1250 gives "1.3 kg", 2000 gives "2.0 kg").
            if (product.getShipping() != 0) {
                TextView weightView = findViewById(R.id.weight);
                if (product.getWeight() < 1000) {
                    weightView.setText(product.getWeight() + " gr");
                } else {
                    double weightInKg = product.getWeight()/1000.0;
                    weightView.setText(roundToOneDecimal(weightInKg) + " kg");
                }
                weightView.setVisibility(View.VISIBLE);
            }
            if (provider != null) {
                TextView providerNameTextView = findViewById(R.id.labelProviderName);
                providerNameTextView.setText(provider.getProviderLabel());
                ((RelativeLayout) providerNameTextView.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent order = new Intent(context, OrderActivity.class);
                        order.putExtra("id", product.getCode());
                        order.putExtra("provider_id", product.getProviderId());
                        startActivity(order);
                    }
                });
            }
            MaterialButton buy = findViewById(R.id.buttonBuy);
            // The button label is chosen by prefix and the first match wins: the case-sensitive
            // code prefixes "rental"/"sewa" and "donasi" are checked before the lower-cased name
            // prefixes "cek" and "bayar", so a code starting "sewa" gets the rent label even when
            // the name starts with "Cek". Other products keep the layout's label.
            if (product.getCode().startsWith("rental") || product.getCode().startsWith("sewa")) {
                buy.setText(R.string.rent);
            } else if (product.getCode().startsWith("donasi")) {
                buy.setText(R.string.donation);
            }  else if (product.getName().toLowerCase().startsWith("cek")) {
                buy.setText(R.string.cek);
            } else if (product.getName().toLowerCase().startsWith("bayar")) {
                buy.setText(R.string.bayar);
            }
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a fresh OrderDialog seeded with the product and the optional
                    // preset customer id and phone.
                    OrderDialog orderDialog = new OrderDialog(ProductDetailsActivity.this);
                    orderDialog.setProduct(product);
                    orderDialog.setPresetCustomerId(customerId);
                    orderDialog.setPresetPhone(phoneNumber);
                    orderDialog.setListener(new OrderDialog.OrderListener() {
                        @Override
                        public void onOrderCreated(int transactionId) {
                            // A created order opens that transaction's details, and finish()
                            // removes this screen from the back stack.
                            Intent intent = new Intent(context, TransactionDetailsActivity.class);
                            intent.putExtra("id", transactionId);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onError(String message) {
                            ErrorDialogHelper.showErrorDialog(context, message, false);
                        }

                        @Override
                        public void onCustomerIdEndIconClicked(TextInputEditText editText) {
                            // Both end icons hand the tapped field to setContactInput before
                            // calling pickContact.
                            setContactInput(editText);
                            pickContact();
                        }

                        @Override
                        public void onPhoneEndIconClicked(TextInputEditText editText) {
                            setContactInput(editText);
                            pickContact();
                        }
                    });
                    orderDialog.show();
                }
            });
            findViewById(R.id.layoutSold).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sheets open only for a non-zero count; the reviews row below works the same
                    // way.
                    if (totalTransactions != 0) {
                        showTransactionsSheet();
                    }
                }
            });
            findViewById(R.id.layoutReview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (totalReviews != 0) {
                        showReviewsSheet();
                    }
                }
            });
        }
    }

    /**
     * Fetches page currentPage of the product's past transactions and appends each entry to
     * transactionAdapter. The first page's result hides the sheet's full loading layout; every
     * outcome hides the bottom progressBar shown by loadMoreTransactions and clears loading. A
     * server failure or parse error keeps the rows already loaded and only shows a toast.
     */
    private void loadTransactions() {
        loading = true;
        Map<String, String> params = settings.getAuthParams();
        params.put("requests[voucher_transactions][id]", String.valueOf(product.getId()));
        params.put("requests[voucher_transactions][page]", String.valueOf(currentPage));
        apiClient.request(settings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (currentPage == firstPage) {
                    loadingLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        JSONArray array = obj.getJSONObject("voucher_transactions").getJSONArray("results");
                        // Overwritten on every page with the page count the server reports for
                        // this product.
                        totalPages = obj.getJSONObject("voucher_transactions").getInt("pages");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            Customer customer = new Customer();
                            customer.setUser(jsonObject.getBoolean("is_user"));
                            customer.setName(jsonObject.getString("name"));
                            customer.setPhone(jsonObject.getString("phone"));
                            customer.setCustomerId(jsonObject.getString("customer_id"));
                            customer.setDate(jsonObject.getString("date"));
                            transactionAdapter.addItem(customer);
                        }
                    } else {
                        StyledToast.makeToast(context, obj.getString("message"), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                }
                // Reached on success, server failure and parse error alike, so the next page can
                // be requested after any of them.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == firstPage) {
                    loadingLayout.setVisibility(View.GONE);
                }
                StyledToast.makeToast(context, message, Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_details_activity);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");
        context = this;
        settings = AppPreferences.getInstance(this);
        apiClient = new ApiClient(this);
        carousel = findViewById(R.id.carouselView);
        descriptionView = findViewById(R.id.webView);
        // Every link tapped inside the description goes to settings.openLink; returning true stops
        // the WebView from loading it itself.
        descriptionView.getSettings().setUserAgentString("WebView");
        descriptionView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (final WebView view, String url) {
                settings.openLink(url);
                return  true;
            }
        });
        // Header height follows the screen width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        LinearLayout headerLayout = findViewById(R.id.carouselHeader);
        // One pixel less than the screen width, e.g. 1079 on a 1080-pixel-wide screen, giving a
        // near-square header.
        headerLayout.getLayoutParams().height = size.x - 1;
        int productId;
        // A serialized Product in the intent is drawn at once and its id reused; otherwise an int
        // "id" extra is required, and a missing or 0 id shows an error and leaves before any
        // request. In both valid cases the details request still runs to fetch images, counts and
        // description.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                StyledToast.makeToast(context, getString(R.string.error),
                        Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                onBackPressed();
                return;
            }
            productId = getIntent().getIntExtra("id", 0);
        } else {
            product = (Product) getIntent().getSerializableExtra("productModel");
            showProduct();
            productId = product.getId();
        }
        loadProductDetails(productId);
    }

    /**
     * Shows the bottom progress bar and defers the scroll and page request with post, so they run
     * after the bar is laid out; loading is set at once, so it is already true in the gap before
     * the posted request starts.
     */
    final void loadMoreReviews() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls the sheet to its bottom to bring the just-shown progress bar into view.
                scrollView.fullScroll(View.FOCUS_DOWN);
                currentPage++;
                loadReviews();
            }
        });
    }

    /**
     * Transactions version of loadMoreReviews; it needs scrollView to have been set by
     * TransactionsSheetListener when the sheet was shown.
     */
    final void loadMoreTransactions() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                currentPage++;
                loadTransactions();
            }
        });
    }

    /**
     * Reviews counterpart of loadTransactions: fetches page currentPage of voucher_reviews and
     * appends each testimonial to reviewAdapter, under the same loading, progress bar and
     * first-page rules.
     */
    private void loadReviews() {
        loading = true;
        Map<String, String> params = settings.getAuthParams();
        params.put("requests[voucher_reviews][id]", String.valueOf(product.getId()));
        params.put("requests[voucher_reviews][page]", String.valueOf(currentPage));
        apiClient.request(settings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == firstPage) {
                    loadingLayout.setVisibility(View.GONE);
                }
                StyledToast.makeToast(context, message, Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                if (currentPage == firstPage) {
                    loadingLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        JSONArray array = obj.getJSONObject("voucher_reviews").getJSONArray("results");
                        totalPages = obj.getJSONObject("voucher_reviews").getInt("pages");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            testimonial.setUser(jsonObject.getBoolean("is_user"));
                            testimonial.setName(jsonObject.getString("name"));
                            testimonial.setPhone(jsonObject.getString("phone"));
                            testimonial.setMessage(jsonObject.getString("message"));
                            testimonial.setDate(jsonObject.getString("date"));
                            reviewAdapter.addItem(testimonial);
                        }
                    } else {
                        StyledToast.makeToast(context, obj.getString("message"), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    StyledToast.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, StyledToast.TYPE_ERROR).show();
                }
                // Reached on success, server failure and parse error alike.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets the shared paging state and rebinds the shared view fields to a freshly inflated
     * reviews layout before the first request, since the callbacks of loadReviews use
     * loadingLayout and progressBar. The request starts before the dialog shows; scroll handling
     * is attached only when ReviewsSheetListener runs on show.
     */
    private void showReviewsSheet() {
        currentPage = firstPage;
        loading = false;
        totalPages = 0;
        loadedCount = 0;
        loadedTotal = 0;
        View view = View.inflate(context, R.layout.product_reviews_dialog, null);
        loadingLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(reviewAdapter);
        loadReviews();
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new ReviewsSheetListener(this, view, linearLayoutManager));
        bottomSheet.show();
    }

    /**
     * Same sequence as showReviewsSheet for transactions; opening either sheet discards the
     * other's paging state, because both use the same fields.
     */
    private void showTransactionsSheet() {
        currentPage = firstPage;
        loading = false;
        totalPages = 0;
        loadedCount = 0;
        loadedTotal = 0;
        View view = View.inflate(context, R.layout.product_transactions_dialog, null);
        loadingLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionAdapter = new UserListAdapter();
        recyclerView.setAdapter(transactionAdapter);
        loadTransactions();
        bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(view);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new TransactionsSheetListener(this, view, linearLayoutManager));
        bottomSheet.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toggle item is added only when the preference allows it, and its label follows the
        // current image setting.
        if (settings.getShowHideImage()) {
            if (settings.getShowImages()) {
                MenuItem hideImages = menu.add(getString(R.string.hide_images));
                hideImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                hideImages.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The setting is stored, then the activity relaunches itself with its own
                        // intent plus an "animation" extra and finishes, so onCreate rebuilds the
                        // header in the new mode.
                        settings.setShowImages(false);
                        Intent prodDetails = getIntent();
                        prodDetails.putExtra("animation", "");
                        startActivity(prodDetails);
                        finish();
                        return true;
                    }
                });
            } else {
                MenuItem showImages = menu.add(getString(R.string.show_images));
                showImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                showImages.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        settings.setShowImages(true);
                        Intent prodDetails = getIntent();
                        prodDetails.putExtra("animation", "");
                        startActivity(prodDetails);
                        finish();
                        return true;
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // db is null when showProduct never opened it, for instance when the screen left early
        // because no catalog entry was found.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Current favorite state; read from the favorites table in showProduct and flipped by the
     * favorite button.
     */
    boolean favorite;
    /**
     * Sold and review counts filled by loadProductDetails; they stay 0 until it succeeds.
     */
    private int totalTransactions = 0;
    private int totalReviews = 0;
}
