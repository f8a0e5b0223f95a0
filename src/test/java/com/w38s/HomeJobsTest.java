package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.paketkuotadata.apk.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

public class HomeJobsTest extends ShopJobs {

    @Test
    public void homeShowsTheServersSectionsAndOpensWhatTheyOffer() throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 1; i <= 11; i++) ids.put(i);
        server.store().list("main_page").getJSONObject(3).put("data", ids);
        HomeActivity home = open(HomeActivity.class, startUp("budi"));
        NavigationView nav = home.findViewById(R.id.nav_view);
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
        waitFor(() -> strip.getAdapter().getItemCount() == 4);
        row(strip, 0).findViewById(R.id.materialCardView).performClick();
        assertEquals("Telkomsel 5.000",
                ((com.app.model.Product) nextStarted(ProductDetailsActivity.class).getSerializableExtra("productModel")).getName());
        RecyclerView goods = pages.getChildAt(3).findViewById(R.id.recyclerView);
        waitFor(() -> goods.getAdapter().getItemCount() == 10);
        pages.getChildAt(3).findViewById(R.id.viewMore).performClick();
        Intent more = nextStarted(ProductChoicesActivity.class);
        assertEquals("Aksesoris Pilihan", more.getStringExtra("title"));
        assertTrue(more.getStringExtra("product").endsWith(", 10, 11]"));
        assertEquals(5, pages.getChildCount());
        android.webkit.WebView web = pages.getChildAt(4).findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.siteUrl()));
    }

    @Test
    public void drawerBarsRefreshAndBackLeadWhereTheySay() throws Exception {
        HomeActivity home = open(HomeActivity.class, startUp("budi"));
        NavigationView nav = home.findViewById(R.id.nav_view);
        waitFor(() -> find(nav.getMenu(), "Daftar Harga") != null);
        ((MenuBuilder) nav.getMenu()).performItemAction(find(nav.getMenu(), "Daftar Harga"), 0);
        assertEquals(server.siteUrl() + "/harga", nextStarted(WebViewActivity.class).getStringExtra("url"));
        ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().findItem(R.id.navd_testimonial), 0);
        nextStarted(TestimonialActivity.class);

        BottomNavigationView bottom = home.findViewById(R.id.navigation_bottom);
        bottom.setSelectedItemId(R.id.navb_transaksi);
        assertEquals("left", nextStarted(TransactionsActivity.class).getStringExtra("animation"));
        BottomNavigationView top = home.findViewById(R.id.navigation_top);
        top.setSelectedItemId(R.id.navt_deposit);
        nextStarted(DepositActivity.class);

        swipeRefresh(home);
        assertEquals("none", nextStarted(HomeActivity.class).getStringExtra("animation"));
        assertTrue(home.isFinishing());

        HomeActivity again = open(HomeActivity.class, startUp("budi"));
        again.onBackPressed();
        assertEquals(again.getString(R.string.click2exit), toast());
        again.onBackPressed();
        nextStarted(ExitActivity.class);
    }

    @Test
    public void viewMoreListsTheSectionsVouchersPageByPage() throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 1; i <= 13; i++) ids.put(i);
        server.store().list("main_page").put(0, new JSONObject().put("id", "product").put("title", "Semua")
                .put("orientation", "horizontal").put("data", ids));
        HomeActivity home = open(HomeActivity.class, startUp("budi"));
        RecyclerView strip = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(0).findViewById(R.id.recyclerView);
        waitFor(() -> strip.getAdapter().getItemCount() == 10);
        row(strip, 9).findViewById(R.id.viewMore).performClick();
        Intent more = nextStarted(ProductChoicesActivity.class);
        assertEquals("Semua", more.getStringExtra("title"));

        ProductChoicesActivity list = open(ProductChoicesActivity.class, more);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        androidx.core.widget.NestedScrollView scroll = list.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        waitFor(() -> rv.getAdapter().getItemCount() == 13);
        row(rv, 12).findViewById(R.id.materialCardView).performClick();
        assertEquals(13, ((com.app.model.Product) nextStarted(ProductDetailsActivity.class)
                .getSerializableExtra("productModel")).getId());

        // an id the server refuses: its message in the error dialog
        open(ProductChoicesActivity.class, new Intent(app, ProductChoicesActivity.class)
                .putExtra("title", "x").putExtra("product", "[x]"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals("ID produk tidak valid", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
    }
}

/** Helpers of the area B job tests. */
abstract class ShopJobs extends AppTest {

    /** A signed-in start: StartupActivity loads the start-up data and starts the home screen, whose Intent is returned. */
    protected Intent startUp(String username) {
        signIn(username);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, StartupActivity.class.getName());
        Robolectric.buildActivity(StartupActivity.class, launch).setup();
        return nextStarted(HomeActivity.class);
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper a little, as the frames of a phone would. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        settle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth() > 0 ? rv.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getLeft() + rv.getMeasuredWidth(), rv.getTop() + rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** Taps the item of the screen's options menu (in its toolbar) that has this title. */
    protected void menu(Activity activity, String title) {
        settle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ((MenuBuilder) menu).performItemAction(find(menu, title), 0);
        settle();
    }

    protected static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_text);
    }

    /** The user pulls the screen down. */
    protected void swipeRefresh(Activity activity) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }
}
