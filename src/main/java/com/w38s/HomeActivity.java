/*
 * Builds the home screen from server-driven configuration and starts the purchase flows that begin
 * there. onCreate shows cached header and balance values, sets up the drawer and the two
 * navigation bars, and sends one API request for account, menu, notification and payment data. It
 * then hands the stored main-page JSON to populateSections, which builds a category, web, product
 * or banner section for each entry. Each product section sends its own request for up to ten
 * products through the shared apiClient. Horizontal sections share the measured widths in
 * horizontalListWidth and gridListWidth, and every builder reads prefs and context, so onCreate
 * sets both before any section is built.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.model.AppPreferences;
import com.app.model.BannerItem;
import com.app.model.CategoryItem;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;
import com.w38s.adapter.HomeProductAdapter;
import com.w38s.adapter.ProductAdapter;
import com.w38s.adapter.ProductHorizontalAdapter;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.dialog2.OrderDialog;
import com.w38s.utils.ApiClient;
import com.w38s.utils.IconProvider;
import com.w38s.utils.NavigationHelper;
import com.w38s.utils.StyledToast;
import com.w38s.utils.WebAppBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order dialogs use the setContactInput and pickContact methods inherited from
 * RequestContactActivity, and drawer item taps arrive through onNavigationItemSelected.
 */
public class HomeActivity extends RequestContactActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned to this in onCreate before any section is built, and used by the builders and their
     * callbacks to inflate views and start activities.
     */
    Context context;
    /**
     * Taken from the "animation" intent extra and defaulting to "none"; only "right" selects a
     * custom transition.
     */
    String animationType;
    /**
     * Created in onCreate before populateSections runs, because the product section builders send
     * their requests through it.
     */
    ApiClient apiClient;
    
    /**
     * Supplies auth parameters, API and login URLs, the layout and image flags, and the cached
     * user values.
     */
    AppPreferences prefs;
    TextView headerNameView;
    TextView headerEmailView;
    /**
     * The stored category list, used by every category section whose JSON has no non-empty
     * "contents" array.
     */
    ArrayList<CategoryItem> categories;
    /**
     * Read once in onCreate; the layout listeners in horizontal sections compare against this
     * value, not against later preference changes.
     */
    String layoutMode;
    /**
     * Both are 0 until the first horizontal section is laid out. Each is then written once by its
     * layout listener and reused by every later horizontal section.
     */
    int horizontalListWidth, gridListWidth;
    /**
     * Read once in onCreate; the image toggle writes the preference but does not update this
     * field.
     */
    boolean imagesShown;
    /**
     * drawerMenu gets the server's navigation entries appended; topMenu holds the balance title
     * and the item that receives the unread badge.
     */
    Menu drawerMenu, topMenu;
    /**
     * exitPending stays true for two seconds after the first back press; showHideEnabled decides
     * whether sections show the image toggle at all.
     */
    boolean exitPending = false, showHideEnabled;
    
    /**
     * Inflates a titled category block backed by a four-column grid. maxVisible and circleIcon go
     * straight to HomeProductAdapter. Tapping an item opens OrderActivity with the category id as
     * the "key" extra. The adapter's "more" action opens a bottom sheet listing the same
     * categories.
     */
    private View createCategorySection(String title, ArrayList<CategoryItem> categories, int maxVisible, boolean circleIcon) {
        View view = View.inflate(context, R.layout.home_category_content, null);
        
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        HomeProductAdapter adapter = new HomeProductAdapter(categories, maxVisible, circleIcon);
        adapter.setListener(new HomeProductAdapter.OnProductClickListener() {
            @Override
            public void onItemClick(int position) {
                // Uses the list passed in, which may be the section's own contents rather than the
                // stored field.
                CategoryItem category = categories.get(position);
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra("key", category.getId());
                context.startActivity(intent);
            }

            @Override
            public void onMoreClick(int position) {
                showAllCategoriesDialog(title, categories, circleIcon);
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        
        return view;
    }
    
    /**
     * Inflates a horizontally scrolling product row. It shows a shimmer placeholder while the
     * first ten listed product IDs are fetched. Two one-time layout listeners then choose the
     * adapter's item width from the measured views.
     */
    private View createHorizontalProductSection(String title, List<Integer> product) {
        View view = View.inflate(context, R.layout.home_product_content_horizontal, null);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        ProductHorizontalAdapter adapter = new ProductHorizontalAdapter(context);
        // The adapter gets the full ID count and a threshold of 10, the same cap the request below
        // places on IDs.
        adapter.setCount(product.size());
        adapter.setThreshold(10);
        // Measures the shimmer's width into gridListWidth. Passes where the width is still 0
        // return early and keep the listener registered, so a later pass can measure. In grid mode
        // with images shown this listener leaves the item width alone, because the frame listener
        // below sets it. For example, with layout "list" this listener sets the width and the
        // frame listener returns early.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(gridListWidth == 0) {
                    if(shimmer.getWidth() == 0) return;
                    gridListWidth = shimmer.getWidth();
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(layoutMode.equals("grid") && imagesShown) return;
                    adapter.setItemWidth(gridListWidth);
                    if(adapter.getItemCount() == 0) return;
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(layoutMode.equals("grid") && imagesShown) return;
                    adapter.setItemWidth(gridListWidth);
                    if(adapter.getItemCount() == 0) return;
                }
                // Only reached when a width was applied and the adapter already has items; an
                // empty adapter is left until its data arrives.
                adapter.notifyDataSetChanged();
            }
        });
        // Measures the frame into horizontalListWidth. The width is stored even outside grid mode,
        // so the image toggle can use it later. It is only applied to the adapter when the layout
        // is "grid" and images were shown at creation time.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(horizontalListWidth == 0) {
                    if(frameLayout.getWidth() == 0) return;
                    horizontalListWidth = frameLayout.getWidth();
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(!layoutMode.equals("grid")) return;
                    if(imagesShown) {
                        adapter.setItemWidth(horizontalListWidth);
                        if(adapter.getItemCount() == 0) return;
                    } else return;
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if(!layoutMode.equals("grid")) return;
                    if(imagesShown) {
                        adapter.setItemWidth(horizontalListWidth);
                        if(adapter.getItemCount() == 0) return;
                    } else return;
                }
                adapter.notifyDataSetChanged();
            }
        });
        adapter.setListener(new ProductHorizontalAdapter.OnViewMoreListener() {
            @Override
            public void onViewMore(int position) {
                // Passes the title and all product IDs, not just the ten loaded here.
                // List.toString formats them as a bracketed, comma-separated string such as "[12,
                // 34]".
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", product.toString());
                startActivity(intent);
            }

            @Override
            public void onProductClick(int position) {
                Intent i = new Intent(context, ProductDetailsActivity.class);
                i.putExtra("productModel", adapter.getProduct(position));
                startActivity(i);
            }
            @Override
            public void onBuyClick(int position) {
                // The order dialog starts with no phone or customer id. A created order opens its
                // transaction details and finishes this screen. Either contact icon hands its
                // field to setContactInput before pickContact is called.
                OrderDialog orderDialog = new OrderDialog(HomeActivity.this);
                orderDialog.setProduct(adapter.getProduct(position));
                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int id) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        finish();
                    }
                    @Override
                    public void onError(String message) {
                        ErrorDialogHelper.showErrorDialog(context, message, false);
                    }
                    @Override
                    public void onPhoneEndIconClicked(TextInputEditText e) {
                        setContactInput(e);
                        pickContact();
                    }
                    @Override
                    public void onCustomerIdEndIconClicked(TextInputEditText e) {
                        setContactInput(e);
                        pickContact();
                    }
                });
                orderDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        // Show Hide (Jika diaktifkan)
        if (showHideEnabled) {
            View showHide = view.findViewById(R.id.showHideImage);
            showHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle does nothing until both shared widths have been measured by the
                    // layout listeners.
                    if (horizontalListWidth == 0 || gridListWidth == 0) return;
                    // Hiding images always uses gridListWidth with grid mode off. Showing them
                    // uses horizontalListWidth only when the current layout preference is "grid",
                    // and gridListWidth otherwise. The layout is read fresh from prefs here rather
                    // than from layoutMode.
                    if (prefs.getShowImages()) {
                        prefs.setShowImages(false);
                        adapter.setItemWidth(gridListWidth);
                        adapter.setGridMode(false);
                        StyledToast.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    } else {
                        prefs.setShowImages(true);
                        if (prefs.getProductLayout().equals("grid")) {
                            adapter.setItemWidth(horizontalListWidth);
                        } else {
                            adapter.setItemWidth(gridListWidth);
                        }
                        adapter.setGridMode(true);
                        StyledToast.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    }
                }
            });
        } else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        // API CALL
        StringBuilder str = new StringBuilder();
        // Builds a comma-prefixed ID string from at most the first ten IDs; for example, IDs 5 and
        // 7 give ",5,7". With twelve IDs the last two are left out.
        for(int i=0; i<product.size(); i++) {
            if (i < 10) {
                str.append(",").append(product.get(i));
            }
        }

        // Each section builds a fresh map from the auth parameters and adds its own vouchers_by_id
        // request key.
        Map<String, String> map = prefs.getAuthParams();
        map.put("requests[vouchers_by_id][id]", str.toString());

        // The callback receives the list, placeholder, adapter and section root so it can fill the
        // row when the response arrives.
        apiClient.request(prefs.buildApiUrl("get"), map, new HorizontalProductsCallback(this, recyclerView, shimmer, adapter, view));

        return view;
    }
    
    /**
     * Builds an image carousel with one page per banner. Each page loads its image through Picasso
     * stretched with FIT_XY. A tap opens the banner's URL only when that URL is non-empty.
     * populateSections skips empty banner arrays, so carousels built from there always have at
     * least one page.
     */
    private View createBannerSection(ArrayList<BannerItem> banners) {
        View view = View.inflate(context, R.layout.home_banner_content, null);
        CarouselView carouselView = view.findViewById(R.id.carouselView);
        carouselView.setPageCount(banners.size());
        carouselView.setImageListener(new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Picasso.get().load(banners.get(position).getImage()).into(imageView);
            }
        });
        carouselView.setImageClickListener(new ImageClickListener() {
            @Override
            public void onClick(int position) {
                if(!banners.get(position).getUrl().isEmpty()) prefs.openLink(banners.get(position).getUrl());
            }
        });
        return view;
    }
    
    /**
     * Builds sections in array order and appends each to pages. The "id" field picks the builder,
     * and unknown ids are skipped. Any missing required key throws JSONException, which ends the
     * loop. Sections already added stay, and onCreate catches and logs the exception.
     */
    private void populateSections(LinearLayout pages, JSONArray array) throws JSONException {
        View child;
        for(int i=0; i<array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            switch(obj.getString("id")) {
                case "category": {
                    String title = obj.has("title") ? obj.getString("title") : getString(R.string.category);
                    
                    // These defaults apply when "data" is present but not an object. A category
                    // entry with no "data" key at all makes obj.get throw and ends the whole loop.
                    int maxVisible = 0;
                    boolean circleIcon = true;
                    
                    if (obj.get("data") instanceof JSONObject) {
                        JSONObject data = obj.getJSONObject("data");
                        maxVisible = data.getInt("max_visible");
                        circleIcon = data.getBoolean("circle_icon");
                    }
                    
                    // The section's own contents replace the stored categories when it lists some.
                    ArrayList<CategoryItem> categories = this.categories;
                    // An empty "contents" array keeps the stored list. Each content entry maps its
                    // "id", "title" and "icon" to the category's id, name and image.
                    if(obj.has("contents")) {
                        if(obj.getJSONArray("contents").length() > 0) {
                            categories = new ArrayList<>();
                            JSONArray ar = obj.getJSONArray("contents");
                            for(int c=0; c<ar.length(); c++) {
                                JSONObject o = ar.getJSONObject(c);
                                CategoryItem category = new CategoryItem();
                                category.setId(o.getString("id"));
                                category.setName(o.getString("title"));
                                category.setImage(o.getString("icon"));
                                categories.add(category);
                            }
                        }
                    }

                    child = createCategorySection(title, categories, maxVisible, circleIcon);
                    break;
                }
                case "webview": {
                    // For web sections, "data" holds the page URL itself rather than an object.
                    String link = obj.getString("data");
                    child = createWebSection(link);
                    break;
                }
                case "product": {
                    JSONArray ar = obj.getJSONArray("data");
                    // Here continue applies to the for loop, so an empty product list adds no
                    // section.
                    if(ar.length() <= 0) continue;
                    List<Integer> product = new ArrayList<>();
                    for(int j = 0; j<ar.length(); j++) {
                        product.add(j, ar.getInt(j));
                    }
                    // Only the exact value "horizontal" builds a scrolling row; any other
                    // orientation builds the grid section.
                    boolean isHorizontal = obj.getString("orientation").equals("horizontal");
                    String title = obj.getString("title");
                    child = isHorizontal ? createHorizontalProductSection(title, product) : createGridProductSection(title, product);
                    break;
                }
                case "banner": {
                    JSONArray ar = obj.getJSONArray("data");
                    if (ar.length() <= 0) continue;
                    ArrayList<BannerItem> list = new ArrayList<>();
                    for(int b=0; b<ar.length(); b++) {
                        BannerItem item = new BannerItem();
                        item.setImage(ar.getJSONObject(b).getString("image"));
                        item.setUrl(ar.getJSONObject(b).getString("url"));
                        list.add(item);
                    }
                    child = createBannerSection(list);
                    break;
                }
                // Unrecognised section ids skip addView, because continue jumps to the next array
                // entry.
                default: continue;
            }
            // Reached only through a case's break, with child assigned by that case.
            pages.addView(child);
        }
    }

    /**
     * Shows the full category list in a bottom sheet with four columns, passing 0 as maxVisible.
     * Inside onShow the peek height is set to the content's measured height, and the click
     * listeners are attached. A tapped item dismisses the sheet before OrderActivity is started
     * with the category id.
     */
    private void showAllCategoriesDialog(String title, ArrayList<CategoryItem> categories, boolean circleIcon) {
        View view = View.inflate(context, R.layout.all_category_dialog, null);
        
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        HomeProductAdapter adapter = new HomeProductAdapter(categories, 0, circleIcon);
        
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if(bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    // The content view has its measured height only once the sheet is showing,
                    // which is why this runs in the show listener.
                    bottomSheetBehavior.setPeekHeight(view.getHeight());
                }
                adapter.setListener(new HomeProductAdapter.OnProductClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        dialog.dismiss();
                        CategoryItem category = categories.get(position);
                        Intent intent = new Intent(context, OrderActivity.class);
                        intent.putExtra("key", category.getId());
                        context.startActivity(intent);
                    }

                    @Override
                    public void onMoreClick(int position) {
                        // Not used in this adapter instance
                    }
                });
                view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }
    
    /**
     * Appends one drawer item per server menu entry, with the icon chosen by its label. Every item
     * opens its normalised URL and closes the drawer. An entry whose label equals the checked
     * literal reuses the existing contact item instead of adding a duplicate. A JSONException
     * stops the loop, and items added so far stay.
     */
    private void setupDrawerMenu(JSONArray array) {
        if(array.length() > 0) {
            try {
                IconProvider iconProvider = new IconProvider(context);
                for(int i=0; i<array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    final String url = obj.getString("url");
                    final String title = obj.getString("label");
                    if (title.equals("Hubungi Kami")) {
                        MenuItem contact = drawerMenu.findItem(R.id.navd_contact_us);
                        contact.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                prefs.openLink(prefs.normalizeUrl(url));
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                                // Returning true marks the item click as handled.
                                return true;
                            }
                        });
                        continue;
                    }
                    MenuItem item = drawerMenu.add(title);
                    item.setIcon(iconProvider.getIcon(title));
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            prefs.openLink(prefs.normalizeUrl(url));
                            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                            return true;
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an embedded web block that loads the auto-login form of the section URL. Navigation
     * is kept to that one page; every other link goes out through prefs.openLink. Any load error
     * or HTTP error hides the whole section.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View createWebSection(String url) {
        View section = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = section.findViewById(R.id.webView);
        ProgressBar progressBar = section.findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Stored username and token are sent only when the challenge host matches the
                // section URL's host, compared case-insensitively. Other hosts get the default
                // WebViewClient handling.
                String sectionHost = Uri.parse(prefs.normalizeUrl(url)).getHost();
                if (sectionHost != null && sectionHost.equalsIgnoreCase(host)) {
                    handler.proceed(prefs.getUsername(), prefs.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String toLoad) {
                // Both URLs get a trailing slash and are compared case-insensitively. For example,
                // a base ending "/promo" and a request ending "/Promo/" count as the same page and
                // load in place. Any other URL is handed to openLink, and returning true stops the
                // WebView from loading it.
                String baseURL = prefs.normalizeUrl(url).toLowerCase();
                if (!baseURL.endsWith("/")) baseURL = baseURL + "/";
                String loadURL = toLoad;
                if (!loadURL.endsWith("/")) loadURL = loadURL + "/";
                if ((loadURL.toLowerCase()).equals(baseURL)) return false;
                prefs.openLink(toLoad);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Android reports this for any failing resource, including images and frames, so
                // one failed subresource also hides the section.
                section.setVisibility(View.GONE);
            }
            
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                section.setVisibility(View.GONE);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // This replaces the entire user-agent string, not just a suffix.
        webSettings.setUserAgentString("WebView");
        // Pages loaded here can call the WebAppBridge methods under the JavaScript name "w38s".
        webView.addJavascriptInterface(new WebAppBridge(this), "w38s");
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        // Loads the auto-login URL, while the host and link checks above compare against
        // normalizeUrl of the plain section URL.
        webView.loadUrl(prefs.buildAutoLoginUrl(url));
        return section;
    }
    
    /**
     * Builds a vertical product block whose layout manager comes from prefs for the current image
     * setting. It requests the first ten IDs and shows a "view more" button when more IDs exist.
     * Unlike the horizontal row, its image toggle needs no measured widths: it swaps the layout
     * manager and flips the adapter's grid mode.
     */
    private View createGridProductSection(String title, List<Integer> products) {
        View view = View.inflate(context, R.layout.home_product_content, null);
        
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // The layout manager is chosen from the live preference, not from the imagesShown
        // snapshot.
        recyclerView.setLayoutManager(prefs.getLayoutManager(prefs.getShowImages()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        
        ProductAdapter adapter = new ProductAdapter(context);
        adapter.setClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onProductClick(int position) {
                Intent i = new Intent(context, ProductDetailsActivity.class);
                i.putExtra("productModel", adapter.getProduct(position));
                startActivity(i);
            }
            @Override
            public void onBuyClick(int position) {
                // Same order flow as the horizontal row: on success this screen finishes after
                // opening the transaction details.
                OrderDialog orderDialog = new OrderDialog(HomeActivity.this);
                orderDialog.setProduct(adapter.getProduct(position));
                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int id) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        finish();
                    }
                    @Override
                    public void onError(String message) {
                        ErrorDialogHelper.showErrorDialog(context, message, false);
                    }
                    @Override
                    public void onPhoneEndIconClicked(TextInputEditText e) {
                        setContactInput(e);
                        pickContact();
                    }
                    @Override
                    public void onCustomerIdEndIconClicked(TextInputEditText e) {
                        setContactInput(e);
                        pickContact();
                    }
                });
                orderDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        if (showHideEnabled) {
            View showHide = view.findViewById(R.id.showHideImage);
            showHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getShowImages()) {
                        prefs.setShowImages(false);
                        // Each toggle replaces the layout manager to match the new image setting
                        // before switching the adapter's mode.
                        recyclerView.setLayoutManager(prefs.getLayoutManager(false));
                        adapter.setGridMode(false);
                        StyledToast.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    } else {
                        prefs.setShowImages(true);
                        recyclerView.setLayoutManager(prefs.getLayoutManager(true));
                        adapter.setGridMode(true);
                        StyledToast.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    }
                }
            });
        } else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        
        StringBuilder str = new StringBuilder();
        for(int i=0; i<products.size(); i++) {
            if (i < 10) str.append(",").append(products.get(i));
        }
        
        // For example, twelve IDs load the first ten here, and the button opens
        // ProductChoicesActivity with all twelve. The button label fills the {NAME} token with the
        // lowercased title.
        if(products.size() > 10) {
            MaterialButton viewMore = view.findViewById(R.id.viewMore);
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProductChoicesActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("product", products.toString());
                    startActivity(intent);
                }
            });
        }

        Map<String, String> map = prefs.getAuthParams();
        map.put("requests[vouchers_by_id][id]", str.toString());

        // The response goes to HorizontalProductsCallback here too, given this section's list,
        // shimmer, ProductAdapter and root view.
        apiClient.request(prefs.buildApiUrl("get"), map, new HorizontalProductsCallback(this, recyclerView, shimmer, adapter, view));
        return view;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
        } else if (itemId == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
        } else if (itemId == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
        } else if (itemId == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
        } else if (itemId == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
        } else if (itemId == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
        } else if (itemId == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
        } else if (itemId == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
        } else if (itemId == R.id.navd_notification) {
            intent = new Intent(this, NotificationsActivity.class);
        }
        if (intent != null) startActivity(intent);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    public void menuClickListener(MenuItem item) {
        // Home is skipped because this screen is already home; other items go to NavigationHelper.
        if (item.getItemId() != R.id.navb_home) {
            NavigationHelper.navigate(context, item);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exitPending) {
                ExitActivity.exitApplication(context);
            } else {
                exitPending = true;
                StyledToast.makeToast(this, getString(R.string.click2exit), 2000, StyledToast.TYPE_INFO).show();
                // Handler() without a Looper binds to the calling thread, here the main thread,
                // which resets exitPending after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        
        animationType = getIntent().getStringExtra("animation");
        if(animationType == null) animationType = "none";
        if(animationType.equals("right")) overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        
        SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh waits one second, then restarts this activity through its own intent
                // with "animation" set to "none", so the restarted screen skips the slide
                // transition.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        startActivity(getIntent().putExtra("animation", "none"));
                        finish();
                    }
                }, 1000);
            }
        });
        
        context = this;
        prefs = AppPreferences.getInstance(context);
        categories = prefs.getProducts();
        layoutMode = prefs.getProductLayout();
        imagesShown = prefs.getShowImages();
        showHideEnabled = prefs.getShowHideImage();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerMenu = navigationView.getMenu();

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
        bottomNavigationView.getMenu().findItem(R.id.navb_home).setChecked(true);
        
        View headerView = navigationView.getHeaderView(0);
        headerNameView = headerView.findViewById(R.id.navHeaderName);
        headerEmailView = headerView.findViewById(R.id.navHeaderEmail);
        
        BottomNavigationView topNavigationView = findViewById(R.id.navigation_top);
        topMenu = topNavigationView.getMenu();
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
        // Cached values, or a placeholder string, are shown at once and replaced when the account
        // request succeeds.
        topMenu.findItem(R.id.navt_saldo).setTitle(prefs.getPreferences().getString("balance_str", getString(R.string.dot3)));
        
        headerNameView.setText(prefs.getPreferences().getString("user_name", getString(R.string.dot3)));
        headerEmailView.setText(prefs.getPreferences().getString("user_email", getString(R.string.dot3)));

        // One request asks for four resources, keyed requests[0] to requests[3].
        Map<String, String> map = prefs.getAuthParams();
        apiClient = new ApiClient(this);
        
        map.put("requests[0]", "account");
        map.put("requests[1]", "navigation_menu");
        map.put("requests[2]", "unread_notification_count");
        map.put("requests[3]", "payments");

        apiClient.request(prefs.buildApiUrl("get"), map, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // When "success" is false nothing changes. A JSONException skips every later
                    // step. For example, a missing navigation_menu leaves the cached values
                    // unsaved and the drawer unchanged.
                    if(obj.getBoolean("success")) {
                        JSONObject account = obj.getJSONObject("account").getJSONObject("results");
                        headerNameView.setText(account.getString("name"));
                        headerEmailView.setText(account.getString("email"));

                        if(obj.has("unread_notification_count")) {
                            View view = View.inflate(context, R.layout.notification_menu_item, null);
                            int unreadCount = obj.getJSONObject("unread_notification_count").getInt("result");
                            // A count of 0 adds no badge, and counts above 99 show as "99+"; 150
                            // becomes "99+" and 7 stays "7".
                            if (unreadCount != 0) {
                                String count;
                                if (unreadCount > 99) {
                                    count = "99+";
                                } else {
                                    count = String.valueOf(unreadCount);
                                }
                                TextView countView = view.findViewById(R.id.count);
                                countView.setText(count);
                                // Unread badge on the top menu
                                ((BottomNavigationItemView) ((BottomNavigationMenuView) topNavigationView.getChildAt(0))
                                    .getChildAt(2))
                                    .addView(view);
                            }
                        }

                        // Read before the cache is written, so a missing menu key also skips
                        // saving the account values below.
                        JSONArray navigationMenu = obj.getJSONObject("navigation_menu").getJSONArray("results");
                        // Save
                        prefs.getPreferences().edit()
                            .putString("balance_str", account.getString("balance_str"))
                            .putString("user_name", account.getString("name"))
                            .putString("user_email", account.getString("email"))
                            .apply();
                        
                        topMenu.findItem(R.id.navt_saldo).setTitle(account.getString("balance_str"));
                        setupDrawerMenu(navigationMenu);
                        
                        prefs.savePayments(obj.getJSONObject("payments").getJSONArray("results"));
                        
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
            @Override
            public void onError(String error) {
        
            }
        });

        // Malformed page JSON is caught and logged, leaving only the sections built before the
        // error.
        String pageJson = prefs.getMainPage();
        LinearLayout wrapper = findViewById(R.id.pages);
        try {
            populateSections(wrapper, new JSONArray(pageJson));
        } catch (JSONException e) { e.printStackTrace(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
    }
}
