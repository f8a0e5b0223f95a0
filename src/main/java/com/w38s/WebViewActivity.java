package com.w38s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.paketkuotadata.apk.R;
import com.app.model.AppPreferences;
import com.w38s.utils.WebAppBridge;

/**
 * Loads in-app pages of the configured host, routes known site paths to native screens, and sends
 * other hosts to the browser.
 */
public class WebViewActivity extends AppCompatActivity {

    LinearLayout errorLayout;
    ProgressBar progressBar;
    NestedScrollView scrollView;
    SwipeRefreshLayout swipeRefresh;
    WebView webView;

    Context context;
    AppPreferences session;
    String host;

    /**
     * The back press runs first, so with no WebView history this activity finishes and the browser
     * opens on top of the previous screen.
     */
    private void openInBrowser(Uri uri) {
        // Go back, closing this activity if the WebView has no history
        onBackPressed();
        // Start default browser to open the URL
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * JavaScript stays on because pages use the bridge registered below under the name "w38s".
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url) {
        // Every load path ends by hiding the progress bar, either when the page finishes or in the
        // error handler.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hide progressbar
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);

                // Stop swipe refresh animation
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                // If error is showing, hide it
                if (errorLayout.getVisibility() == View.VISIBLE) {
                    errorLayout.setVisibility(View.GONE);
                }

                // Show webview if it's hidden
                if (scrollView.getVisibility() == View.GONE) {
                    scrollView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Swaps the page for the error layout when the page itself fails; a failed image or
            // script of a loaded page leaves it showing. The platform description is read only on
            // API 23 and later; older levels show a fixed string.
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                if (!request.isForMainFrame()) return;

                // Hide webview
                scrollView.setVisibility(View.GONE);

                // Find text message
                TextView message = findViewById(R.id.message);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Set error message
                    message.setText(error.getDescription().toString());
                }
                // if not, set custom error message
                else message.setText(getString(R.string.webview_error_message));

                // Show error layout
                errorLayout.setVisibility(View.VISIBLE);

                // Hide progressbar
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);
            }

            // Only the app's own host gets the stored username and token, so other hosts never
            // receive them.
            @Override
            public void onReceivedHttpAuthRequest(
                    WebView view,
                    HttpAuthHandler handler,
                    String host,
                    String realm
            ) {
                // Answer HTTP auth with the stored credentials for the app's own host
                if (host != null
                        && host.toLowerCase().replaceFirst("^www\\.", "")
                        .equals(WebViewActivity.this.host)) {
                    handler.proceed(session.getUsername(), session.getToken());
                }
                else super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Show indeterminate progressbar
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);

                // Returning true means the link was handled natively or sent elsewhere; false lets
                // the WebView load it.
                return handleNavigation(request);
            }
        });

        // Configure WebView settings
        WebSettings settings = webView.getSettings();
        // Enable JavaScript
        settings.setJavaScriptEnabled(true);
        // Change User-Agent header
        settings.setUserAgentString("WebView");

        // Add js interface to WebView
        webView.addJavascriptInterface(new WebAppBridge(this), "w38s");

        // Handle download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(
                    String url,
                    String userAgent,
                    String contentDisposition,
                    String mimeType,
                    long contentLength
            ) {
                // Hide progressbar
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.GONE);

                // Hand the download URL to another app
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // Load provided URL
        webView.loadUrl(url);

        // Reload WebView after swiped to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        // Add click listener to button refresh
        findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload WebView
                webView.reload();
            }
        });
    }

    /**
     * Maps links on the own host to native screens; most branches finish this activity. Unmatched
     * paths on the own host return false and stay in the WebView.
     */
    private boolean handleNavigation(WebResourceRequest resourceRequest) {
        // Get request URL
        Uri uri = resourceRequest.getUrl();

        // Check if host is null
        String h = uri.getHost();
        // Links with no host, such as mailto: or tel:, go to an outside app.
        if (h == null) {
            // Open the link in the default browser
            openInBrowser(uri);
            return true;
        }

        // Jika host link sama dengan host webview
        if (h.toLowerCase().replaceFirst("^www\\.", "").equals(host)) {

            // Check if link has no path
            if (uri.getPath() == null) {
                // Go back
                onBackPressed();
                // Start HomeActivity
                startActivity(new Intent(context, HomeActivity.class));
                return true;
            }

            // Get url path from uri
            String p = uri.getPath().toLowerCase();

            // Check if path link is a login url
            if (p.startsWith("/user/login")) {
                // Launch login activity
                startActivity(new Intent(context, LoginActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a forgot password url
            else if (p.startsWith("/user/forgot-password")) {
                // Launch password activity
                startActivity(new Intent(context, PasswordActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a faq url
            else if (p.startsWith("/faq")) {
                // Launch faq activity
                startActivity(new Intent(context, FaqActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a verifications url
            else if (!h.equals("reseller.example") && p.startsWith("/akun/verifikasi")) {
                // Launch verifications activity
                startActivity(new Intent(context, VerificationsActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a account url
            else if (p.startsWith("/akun/profil") || p.startsWith("/user/logout")) {
                // Launch account activity
                startActivity(new Intent(context, AccountActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a balance url
            else if (p.startsWith("/akun/riwayat-saldo")) {
                // Launch balance activity
                startActivity(new Intent(context, BalanceActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a notifications url
            else if (p.startsWith("/akun/notifikasi")) {
                // Launch notifications activity
                startActivity(new Intent(context, NotificationsActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a transfer url
            else if (p.startsWith("/akun/transfer-saldo")) {
                // Launch transfer activity
                startActivity(new Intent(context, BalanceActivity.class).putExtra("transfer", true));
                // Finish webview activity
                finish();
            }

            // Check if path link is a deposit url
            else if (p.equals("/akun/deposit")) {
                // Launch deposit activity
                startActivity(new Intent(context, DepositActivity.class).putExtra("transfer", true));
                // Finish webview activity
                finish();
            }

            // Check if path link is a transactions url
            else if (p.equals("/akun/riwayat-transaksi")) {
                // Launch transactions activity
                startActivity(new Intent(context, TransactionsActivity.class)
                        .putExtra("transfer", true));
                // Finish webview activity
                finish();
            }

            // Check if path link is a settings url
            else if (p.startsWith("/akun/pengaturan")) {
                // Launch settings activity
                startActivity(new Intent(context, SettingsActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a testimonial url
            else if (p.startsWith("/testimonial")) {
                // Launch testimonial activity
                startActivity(new Intent(context, TestimonialActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a blog url
            else if (p.startsWith("/blog")) {
                // Launch blog activity
                startActivity(new Intent(context, BlogActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a dashboard url
            else if (p.equals("/")) {
                // Launch dashboard activity
                startActivity(new Intent(context, HomeActivity.class));
                // Finish webview activity
                finish();
            }

            // Check if path link is a product url
            else if (p.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                // The id is the text after the last hyphen, e.g. "/produk/pulsa/xl/paket-10gb-123"
                // gives "123". A final segment that does not end in "-" and a number stays in the
                // WebView.
                String[] parts = p.split("-");
                // Get product id
                Integer id;
                try {
                    id = Integer.valueOf(parts[parts.length - 1]);
                } catch (NumberFormatException e) {
                    return false;
                }
                // Create intent
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                // Add data to intent
                intent.putExtra("id", id);
                // Start the product details activity
                context.startActivity(intent);

                // Hide progressbar
                hideProgress();
            }

            // otherwise return false
            else return false;

            // The link was handled by an activity
            return true;
        }

        // Open the link in the default browser
        openInBrowser(uri);
        return true;
    }

    // Hide progressbar
    private void hideProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    // If user click back button while webview is active
    @Override
    public void onBackPressed() {
        // Back walks the WebView history before it closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set WebViewActivity Activity layout
        setContentView(R.layout.activity_web_view2);

        // Set custom toolbar to the activity
        setSupportActionBar(findViewById(R.id.toolbar));

        // Enable up navigation
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get progressbar
        progressBar = findViewById(R.id.progressBar);

        // Configure cookies to WebView
        CookieManager cm = CookieManager.getInstance();
        // Clears any previous session's cookies so that login comes only from the auto-login URL.
        cm.removeAllCookies((value) -> {});
        cm.setAcceptCookie(true);

        // Find webview object by id
        webView = findViewById(R.id.webView);

        // Find swipeRefresh object by id
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        // Find scrollView object by id
        scrollView = findViewById(R.id.nestedScrollView);

        // Find error layout object by id
        errorLayout = findViewById(R.id.errorLayout);

        // Get app preferences
        session = AppPreferences.getInstance(context);

        // Get the url from previous activity
        String url = getIntent().getStringExtra("url");
        // If no url was passed, close this activity
        if (url == null) onBackPressed();
        else {
            // Get link from url
            Uri link = Uri.parse(url);

            // Check if link has a host
            if (link.getHost() != null) {
                // Set activity context
                context = this;
                // Get host
                host = session.getHost();
                // Jika host link sama dengan host webview
                if (link.getHost().toLowerCase().replaceFirst("^www\\.", "").equals(host)) {

                    // Add auth token to url unless it is already an autologin url
                    if (link.getPath() != null
                            && link.getPath().toLowerCase().contains("/api/v2/autologin")) {
                        // An existing auto-login URL is loaded as is so the token is not added
                        // twice.
                        setupWebView(url);
                    }
                    else setupWebView(session.buildAutoLoginUrl(url));
                    return;
                }
            }

            // Open the link in the default browser
            openInBrowser(link);
        }
    }
}
