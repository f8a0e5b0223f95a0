/*
 * Checks the in-app web page screen and its JavaScript bridge. On the link side it covers
 * autologin wrapping, routing site paths to native screens and sending other hosts to the browser,
 * along with the error layout and back navigation. Each test starts from a signed-in blog post
 * opened in @Before, because that screen sets up the preferences object the link helper uses.
 * Bridge methods are called from a separate thread, as page scripts do, and frames are then run so
 * the UI work they post takes effect.
 */
package com.w38s;

import static com.w38s.ContentJobsTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;
import com.w38s.utils.WebAppBridge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Jobs of the in-app web page (WebViewActivity) and its JavaScript bridge. */
public class WebJobsTest extends AppTest {

    BlogSinglePostActivity post;

    /**
     * Signs budi in and opens a blog post: as on a phone, a screen (not the Application) makes the preferences
     * singleton that the app opens links with.
     */
    @Before
    public void openAPost() throws Exception {
        signIn("budi");
        post = start(BlogSinglePostActivity.class, new Intent(app, BlogSinglePostActivity.class).putExtra("id", 1));
        // Waits until the post's category chips are shown, which means the post has loaded.
        waitFor(() -> ((LinearLayout) post.findViewById(R.id.category)).getChildCount() > 0);
    }

    /** Opens a link as the app's callers do (AppPreferences.openLink) and starts the web page screen it asks for. */
    WebViewActivity open(String url) {
        // For a site URL, openLink starts the web page screen, whose intent is picked up next.
        session().openLink(url);
        // The started intent is built into a real activity, so its web view and client exist.
        return start(WebViewActivity.class, nextStarted(WebViewActivity.class));
    }

    static WebView page(WebViewActivity web) {
        return web.findViewById(R.id.webView);
    }

    static WebResourceRequest request(String url) {
        // Defaults to a main-frame request.
        return request(url, true);
    }

    /** A request of the page itself (main frame) or of one of its images or scripts. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the headers are null and the method is always
        // GET.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Calls the bridge on a thread of its own, as the page's JavaScript does, then lets the UI thread run. */
    static void js(Runnable call) throws Exception {
        // The array lets the thread hand back its failure, and join makes the test read it only
        // after the thread is done.
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join();
        // Rethrows the bridge's failure on the test thread, since an exception on the other thread
        // would not fail the test.
        if (failed[0] != null) throw new AssertionError(failed[0]);
        // Runs the UI work the bridge posted to the main thread.
        frames();
    }

    @Test
    public void storeLinkOpensThroughAutologinAndBackWalksHistory() throws Exception {
        // a store link in the post's content
        String url = server.siteUrl() + "/promo";
        WebView content = post.findViewById(R.id.webView);
        // The post's web view takes over the store link instead of loading it, and starts the web
        // page screen.
        assertTrue(shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, url));
        WebViewActivity web = start(WebViewActivity.class, nextStarted(WebViewActivity.class));
        String loaded = shadowOf(page(web)).getLastLoadedUrl();
        // The page opens through the autologin endpoint with the user's name and token, and the
        // target goes in the redirect parameter.
        assertTrue(loaded, loaded.startsWith(server.siteUrl() + "/api/v2/autologin?auth_username=budi&auth_token="
                + session().getToken() + "&redirect="));
        // a well-formed URL whose query gives the link back
        assertEquals(loaded, new java.net.URI(loaded).toString());
        // The redirect value is the Base64 encoding of the original URL.
        assertEquals(url, new String(Base64.decode(Uri.parse(loaded).getQueryParameter("redirect"), Base64.DEFAULT)));
        // The bridge is registered under the name w38s.
        assertTrue(shadowOf(page(web)).getJavascriptInterface("w38s") instanceof WebAppBridge);

        // With two history entries, the first back goes back once inside the page; the second
        // finds no history left and closes the screen.
        shadowOf(page(web)).pushEntryToHistory(url);
        shadowOf(page(web)).pushEntryToHistory(server.siteUrl() + "/promo/2");
        web.onBackPressed();
        assertEquals(1, shadowOf(page(web)).getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // an autologin link is loaded as it is
        WebViewActivity again = open(loaded);
        // A URL that already goes through autologin is not wrapped again.
        assertEquals(loaded, shadowOf(page(again)).getLastLoadedUrl());
    }

    @Test
    public void siteLinksRouteToTheirScreensOtherHostsToTheBrowser() {
        String site = server.siteUrl();
        WebViewActivity web = open(site + "/promo");
        WebView view = page(web);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Returning false leaves the load to the web view, so site pages without a native screen
        // stay in the page.
        assertFalse(client.shouldOverrideUrlLoading(view, request(site + "/halaman/syarat")));
        // A product URL ending in a number opens the product screen with that number as its id:
        // "-10rb-7" gives 7, and the web page stays open.
        assertTrue(client.shouldOverrideUrlLoading(view, request(site + "/produk/pulsa/telkomsel/pulsa-10rb-7")));
        assertEquals(7, nextStarted(ProductDetailsActivity.class).getIntExtra("id", 0));
        assertFalse(web.isFinishing());
        // a product page with no id at its end stays in the page
        assertFalse(client.shouldOverrideUrlLoading(view, request(site + "/produk/pulsa/telkomsel/promo")));

        shadowOf(view).pushEntryToHistory(site + "/promo");
        shadowOf(view).pushEntryToHistory(site + "/halaman/syarat");
        // A link to another host opens an ACTION_VIEW intent for the browser, and the web view
        // also goes back once.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/berita")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/berita", browser.getDataString());
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // A download is handed to an outside viewer with the file URL as its data.
        shadowOf(view).getDownloadListener().onDownloadStart(site + "/file/harga.pdf", "WebView", "", "application/pdf", 10);
        assertEquals(site + "/file/harga.pdf", shadowOf(app).getNextStartedActivity().getDataString());

        // Each site path is paired with the screen it opens; after routing, the web page screen
        // finishes.
        Object[][] routes = {
                {"/faq", FaqActivity.class}, {"/testimonial", TestimonialActivity.class},
                {"/blog/cara-cek-kuota", BlogActivity.class}, {"/akun/notifikasi", NotificationsActivity.class},
                {"/user/login", LoginActivity.class}, {"/akun/riwayat-saldo", BalanceActivity.class},
                {"/akun/deposit", DepositActivity.class}, {"/", HomeActivity.class},
        };
        for (Object[] route : routes) {
            WebViewActivity w = open(site + route[0]);
            WebViewClient c = shadowOf(page(w)).getWebViewClient();
            assertTrue(c.shouldOverrideUrlLoading(page(w), request(site + route[0])));
            nextStarted((Class<? extends android.app.Activity>) route[1]);
            assertTrue(w.isFinishing());
        }
        WebViewActivity w = open(site + "/promo");
        // The transfer path opens the balance screen with the transfer flag set.
        assertTrue(shadowOf(page(w)).getWebViewClient().shouldOverrideUrlLoading(page(w), request(site + "/akun/transfer-saldo")));
        assertTrue(nextStarted(BalanceActivity.class).getBooleanExtra("transfer", false));
    }

    @Test
    public void pageThatFailsShowsTheErrorLayoutUntilReloaded() {
        WebViewActivity web = open(server.siteUrl() + "/promo");
        WebView view = page(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An error object for a refused connection.
        WebResourceError refused = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // an image of the page that fails leaves the page showing
        client.onReceivedError(view, request(server.siteUrl() + "/images/promo.png", false), refused);
        assertEquals(View.GONE, web.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.nestedScrollView).getVisibility());
        client.onReceivedError(view, request(server.siteUrl() + "/promo"), refused);
        assertEquals(View.VISIBLE, web.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.nestedScrollView).getVisibility());
        assertEquals("net::ERR_CONNECTION_REFUSED", text(web, R.id.message));
        // Refresh reloads the page, and the error layout stays until onPageFinished hides it.
        web.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        client.onPageFinished(view, server.siteUrl() + "/promo");
        assertEquals(View.GONE, web.findViewById(R.id.errorLayout).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.nestedScrollView).getVisibility());
    }

    @Test
    public void bridgeShowsSheetAlertAndToast() throws Exception {
        WebViewActivity web = open(server.siteUrl() + "/promo");
        WebAppBridge w38s = (WebAppBridge) shadowOf(page(web)).getJavascriptInterface("w38s");

        js(() -> w38s.showBottomSheetDialog("Info", "<p>Diskon 10% untuk #pelanggan baru</p>"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertEquals("Info", text(sheet, R.id.title));
        // The sheet shows the HTML in its own web view; it is cancelable by default, but not when
        // false is passed as the third argument.
        assertTrue(shownPage(sheet.findViewById(R.id.webView)).contains("<p>Diskon 10% untuk #pelanggan baru</p>"));
        assertTrue(shadowOf(sheet).isCancelable());
        sheet.findViewById(R.id.close).performClick();
        assertFalse(sheet.isShowing());
        js(() -> w38s.showBottomSheetDialog("Wajib", "<p>x</p>", false));
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        js(() -> w38s.showAlert("Perhatian", "Stok habis"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Stok habis", text(alert, android.R.id.message));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The alert closes only once its button is clicked and the frames have run.
        frames();
        assertFalse(alert.isShowing());

        js(() -> w38s.showToast("success", "Tersimpan"));
        assertEquals("Tersimpan", toast());
    }

    @Test
    public void bridgeOpensPagesGivesFavouritesAndOpensUrls() throws Exception {
        // Each row is {voucher_id, last_order}.
        int[][] favourites = {{7, 0}, {9, 0}, {3, 1}};
        for (int[] f : favourites) {
            insertRow("favorites", "product_id", "pulsa", "voucher_id", f[0], "last_order", f[1]);
        }
        WebViewActivity web = open(server.siteUrl() + "/promo");
        WebAppBridge w38s = (WebAppBridge) shadowOf(page(web)).getJavascriptInterface("w38s");

        String[] json = new String[1];
        js(() -> json[0] = w38s.getFavorites());
        // The bridge returns the favourite voucher ids as a JSON array string.
        assertEquals("[9,7,3]", json[0]);

        js(w38s::loginPage);
        nextStarted(LoginActivity.class);
        js(() -> w38s.orderPage("pulsa", 3));
        Intent order = nextStarted(OrderActivity.class);
        // orderPage passes the product key as id and the provider as provider_id; without a
        // provider, that extra is absent.
        assertEquals("pulsa", order.getStringExtra("id"));
        assertEquals(3, order.getIntExtra("provider_id", 0));
        js(() -> w38s.orderPage("data"));
        assertFalse(nextStarted(OrderActivity.class).hasExtra("provider_id"));
        js(() -> w38s.blogSinglePostPage(5));
        assertEquals(5, nextStarted(BlogSinglePostActivity.class).getIntExtra("id", 0));
        js(() -> w38s.productDetailsPage(7));
        assertEquals(7, nextStarted(ProductDetailsActivity.class).getIntExtra("id", 0));
        js(() -> w38s.transactionDetailsPage(100));
        assertEquals(100, nextStarted(TransactionDetailsActivity.class).getIntExtra("id", 0));
        js(() -> w38s.depositDetailsPage(1));
        assertEquals(1, nextStarted(DepositDetailsActivity.class).getIntExtra("id", 0));

        // A relative path is resolved against the site URL and opened in the web page screen,
        // while a full URL to another host goes to the browser.
        js(() -> w38s.openURL("akun/riwayat-transaksi"));
        assertEquals(server.siteUrl() + "/akun/riwayat-transaksi", nextStarted(WebViewActivity.class).getStringExtra("url"));
        js(() -> w38s.openURL("https://example.org/promo"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/promo", browser.getDataString());
        // Only the browser intent was started for that call, so no other started activity is left.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
