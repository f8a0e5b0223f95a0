/*
 * Tests the home screen, which builds one child of the pages layout per entry of the server's
 * main_page list, in list order, and the product list opened from a section's view-more link.
 * Tests edit main_page in the server's store before opening home, so the sections come out in a
 * known shape. They then tap banners, categories, strips and links and check the Intent each one
 * starts. The ShopJobs base adds open, which starts an activity and lets it settle, and a toolbar
 * menu helper.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.paketkuotadata.apk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class HomeJobsTest extends ShopJobs {

    /**
     * Section 3's data is replaced with ids 1 to 11, so it holds more products than the 10 the
     * grid shows.
     */
    @Test
    public void homeShowsTheServersSectionsAndOpensWhatTheyOffer() throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 1; i <= 11; i++) ids.put(i);
        server.store().list("main_page").getJSONObject(3).put("data", ids);
        HomeActivity home = open(HomeActivity.class, startSignedIn("budi"));
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The drawer header fills in only once the account has loaded, so the test waits for the
        // name before reading the rest of the screen.
        waitFor(() -> "Budi Santoso".equals(text(nav.getHeaderView(0), R.id.navHeaderName)));
        assertEquals("budi@contoh.id", text(nav.getHeaderView(0), R.id.navHeaderEmail));
        BottomNavigationView top = home.findViewById(R.id.navigation_top);
        assertEquals(standin.Store.rupiah(250000), top.getMenu().findItem(R.id.navt_saldo).getTitle().toString());
        assertEquals("8", text(top, R.id.count));
        assertTrue(session().getPayments().size() > 0);

        LinearLayout pages = home.findViewById(R.id.pages);
        // banner: a tap opens its link
        ViewPager pager = (ViewPager) ((ViewGroup) pages.getChildAt(0).findViewById(R.id.carouselView)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        settle();
        pager.getChildAt(0).performClick();
        assertEquals(server.siteUrl() + "/blog", nextStarted(WebViewActivity.class).getStringExtra("url"));

        // categories: 3 shown and "other", which opens the sheet of all of them
        RecyclerView grid = pages.getChildAt(1).findViewById(R.id.recyclerView);
        assertEquals("Kategori", text(pages.getChildAt(1), R.id.title));
        assertEquals(4, grid.getAdapter().getItemCount());
        row(grid, 0).performClick();
        assertEquals("pulsa", nextStarted(OrderActivity.class).getStringExtra("key"));
        row(grid, 3).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView all = sheet.findViewById(R.id.recyclerView);
        assertEquals(4, all.getAdapter().getItemCount());
        row(all, 3).performClick();
        assertEquals("aksesoris", nextStarted(OrderActivity.class).getStringExtra("key"));
        assertTrue(!sheet.isShowing());

        // the horizontal strip and the grid fill from the stand-in
        RecyclerView strip = pages.getChildAt(2).findViewById(R.id.recyclerView);
        // The strip and the grid fill only after their products arrive, hence the waits for 4 and
        // 10 items.
        waitFor(() -> strip.getAdapter().getItemCount() == 4);
        row(strip, 0).findViewById(R.id.materialCardView).performClick();
        assertEquals("Telkomsel 5.000",
                ((com.app.model.Product) nextStarted(ProductDetailsActivity.class).getSerializableExtra("productModel")).getName());
        RecyclerView goods = pages.getChildAt(3).findViewById(R.id.recyclerView);
        waitFor(() -> goods.getAdapter().getItemCount() == 10);
        // With 11 ids and 10 shown, view more passes the whole id list, ending ", 10, 11]",
        // together with the section title to the product choices screen.
        pages.getChildAt(3).findViewById(R.id.viewMore).performClick();
        Intent more = nextStarted(ProductChoicesActivity.class);
        assertEquals("Aksesoris Pilihan", more.getStringExtra("title"));
        assertTrue(more.getStringExtra("product").endsWith(", 10, 11]"));
        // Five sections in order: banner, categories, strip, grid and a web section.
        assertEquals(5, pages.getChildCount());
        android.webkit.WebView web = pages.getChildAt(4).findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.siteUrl()));
        // a link in the web section opens as it is
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.siteUrl() + "/promo?kode=HEMAT"));
        assertEquals(server.siteUrl() + "/promo?kode=HEMAT", nextStarted(WebViewActivity.class).getStringExtra("url"));
    }

    /**
     * A category section with its own contents shows those items instead of the category list: 2
     * tiles, each opening the order screen with its id as the key.
     */
    @Test
    public void aCategorySectionWithItsOwnContentsShowsThem() throws Exception {
        server.store().list("main_page").getJSONObject(1).put("contents", new JSONArray()
                .put(new JSONObject().put("id", "token_pln").put("title", "Listrik").put("icon", "images/token_pln.png")
                        .put("link", "produk/token_pln"))
                .put(new JSONObject().put("id", "pulsa").put("title", "Isi Pulsa").put("icon", "images/pulsa.png")
                        .put("link", "produk/pulsa")));
        HomeActivity home = open(HomeActivity.class, startSignedIn("budi"));
        RecyclerView grid = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(1).findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Listrik", text(row(grid, 0), R.id.product));
        row(grid, 0).performClick();
        assertEquals("token_pln", nextStarted(OrderActivity.class).getStringExtra("key"));
    }

    /**
     * The drawer's price-list entry appears only after loading, so the test waits for it, while
     * testimonial is fired as a fixed item through MenuBuilder. The bottom bar's transactions item
     * opens with a left animation and the top bar's deposit item opens deposits. Pull-to-refresh
     * restarts home with no animation and finishes the old screen. One back press only toasts the
     * exit hint, and a second starts ExitActivity.
     */
    @Test
    public void drawerBarsRefreshAndBackLeadWhereTheySay() throws Exception {
        HomeActivity home = open(HomeActivity.class, startSignedIn("budi"));
        NavigationView nav = home.findViewById(R.id.nav_view);
        waitFor(() -> menuItem(nav.getMenu(), "Daftar Harga") != null);
        tapMenuItem(nav.getMenu(), "Daftar Harga");
        assertEquals(server.siteUrl() + "/harga", nextStarted(WebViewActivity.class).getStringExtra("url"));
        ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().findItem(R.id.navd_testimonial), 0);
        nextStarted(TestimonialActivity.class);

        BottomNavigationView bottom = home.findViewById(R.id.navigation_bottom);
        bottom.setSelectedItemId(R.id.navb_transaksi);
        assertEquals("left", nextStarted(TransactionsActivity.class).getStringExtra("animation"));
        BottomNavigationView top = home.findViewById(R.id.navigation_top);
        top.setSelectedItemId(R.id.navt_deposit);
        nextStarted(DepositActivity.class);

        pullToRefresh(home);
        assertEquals("none", nextStarted(HomeActivity.class).getStringExtra("animation"));
        assertTrue(home.isFinishing());

        HomeActivity again = open(HomeActivity.class, startSignedIn("budi"));
        again.onBackPressed();
        assertEquals(again.getString(R.string.click2exit), toast());
        again.onBackPressed();
        nextStarted(ExitActivity.class);
    }

    /** The home screen's first section made a strip "Semua" of the vouchers 1 to 13; the strip, once its 10 rows have come. */
    private RecyclerView stripOfThirteen() throws Exception {
        // Section 0 becomes a horizontal product strip of 13 ids; the strip stops at 10 rows, and
        // row 9 carries the view-more link.
        JSONArray ids = new JSONArray();
        for (int i = 1; i <= 13; i++) ids.put(i);
        server.store().list("main_page").put(0, new JSONObject().put("id", "product").put("title", "Semua")
                .put("orientation", "horizontal").put("data", ids));
        HomeActivity home = open(HomeActivity.class, startSignedIn("budi"));
        RecyclerView strip = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(0).findViewById(R.id.recyclerView);
        waitFor(() -> strip.getAdapter().getItemCount() == 10);
        return strip;
    }

    /**
     * The product choices screen loads the ids a page at a time: 10 rows, then 13 after a scroll,
     * and the last row opens product 13. A refused page is not lost: after the error caused by the
     * swapped token, restoring the token and scrolling again loads the rest.
     */
    @Test
    public void viewMoreListsTheSectionsVouchersPageByPage() throws Exception {
        RecyclerView strip = stripOfThirteen();
        row(strip, 9).findViewById(R.id.viewMore).performClick();
        Intent more = nextStarted(ProductChoicesActivity.class);
        assertEquals("Semua", more.getStringExtra("title"));

        ProductChoicesActivity list = open(ProductChoicesActivity.class, more);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        scrollToBottom(list.findViewById(R.id.nestedScrollView));
        waitFor(() -> rv.getAdapter().getItemCount() == 13);
        row(rv, 12).findViewById(R.id.materialCardView).performClick();
        assertEquals(13, ((com.app.model.Product) nextStarted(ProductDetailsActivity.class)
                .getSerializableExtra("productModel")).getId());

        // a page that the server refuses is asked for again on the next scroll
        ProductChoicesActivity again = open(ProductChoicesActivity.class, more);
        RecyclerView rv2 = again.findViewById(R.id.recyclerView);
        waitFor(() -> rv2.getAdapter().getItemCount() == 10);
        String token = session().getToken();
        // A token the server rejects makes the next page request fail with a dialog; the real
        // token is kept so it can be put back.
        session().setToken("berakhir");
        NestedScrollView scroll = again.findViewById(R.id.nestedScrollView);
        scrollToBottom(scroll);
        waitFor(() -> dialogMessage() != null);
        session().setToken(token);
        // Scrolling to the top first makes the following scroll to the bottom a fresh arrival at
        // the end, which asks for the refused page again.
        scroll.scrollTo(0, 0);
        scrollToBottom(scroll);
        waitFor(() -> rv2.getAdapter().getItemCount() == 13);

        // an id the server refuses: its message in the error dialog
        open(ProductChoicesActivity.class, new Intent(app, ProductChoicesActivity.class)
                .putExtra("title", "x").putExtra("product", "[x]"));
        // "[x]" holds an id the server does not accept, and the screen shows the server's own
        // message for it.
        waitFor(() -> "ID produk tidak valid".equals(dialogMessage()));

        // no answer at all for the first page: the placeholder goes and the error shows
        server.stop();
        ProductChoicesActivity offline = open(ProductChoicesActivity.class, more);
        waitFor(() -> offline.findViewById(R.id.shimmer).getVisibility() == View.GONE);
        assertEquals(offline.getString(R.string.error_connecting), dialogMessage());
        server = null;
    }

    /**
     * The first item and the view-more item use their own left and right panels. Binding holders
     * directly mimics recycling, and each rebinding must hide the panel the previous item left
     * visible: leftLayout when moving to position 9, rightLayout when moving to position 0.
     */
    @Test
    public void aStripRowReusedForTheFirstOrTheLastItemShowsOnlyItsOwnPanel() throws Exception {
        RecyclerView strip = stripOfThirteen();
        // scrolling: the holder of the first item is bound to the view-more item, then the other way round
        RecyclerView.ViewHolder holder = strip.getChildViewHolder(row(strip, 0));
        ((RecyclerView.Adapter) strip.getAdapter()).onBindViewHolder(holder, 9);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.leftLayout).getVisibility());
        holder = strip.getChildViewHolder(row(strip, 9));
        ((RecyclerView.Adapter) strip.getAdapter()).onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rightLayout).getVisibility());
    }
}

/** Helpers of the shop job tests (home, products, order). */
abstract class ShopJobs extends AppTest {

    /** Starts the activity with the Intent and lets its first frames run. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = start(type, intent);
        settle();
        return activity;
    }

    /** Taps the item of the screen's options menu (in its toolbar) that has this title. */
    protected void menu(Activity activity, String title) {
        // settle lets pending frames run so the toolbar's menu is in place before it is searched
        // by title.
        settle();
        tapMenuItem(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), title);
    }
}
