/*
 * Shows a bottom sheet for WebAppBridge on the UI thread. It inflates the sheet layout, sets the
 * title, renders the given HTML in an embedded WebView, and opens a BottomSheetDialog. The
 * dialog's show listener then sizes the sheet and wires the close button. The values the sheet
 * needs are held as fields, so the runnable can be posted once through runOnUiThread.
 */
package com.w38s.utils;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;

class BottomSheetRunnable implements Runnable {
    final WebAppBridge bridge;
    /**
     * The title is set as plain text, while content is spliced into the page body as raw HTML, so
     * any tags in it render as markup.
     */
    final String title, content;
    final boolean cancelable;

    BottomSheetRunnable(WebAppBridge bridge, String title, String content, boolean cancelable) {
        this.bridge = bridge;
        this.title = title;
        this.content = content;
        this.cancelable = cancelable;
    }

    @Override
    public void run() {
        final View view = View.inflate(bridge.activity, R.layout.webapp_bottomsheetdialog, null);
        final ImageButton closeButton = view.findViewById(R.id.close);
        TextView tvTitle = view.findViewById(R.id.title);

        tvTitle.setText(title);

        WebView webView = view.findViewById(R.id.webView);
        // Links inside the sheet are not followed
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        // Wraps content in a full page with a viewport fixed to device width with zoom disabled,
        // and links a Bootstrap stylesheet from a public CDN so simple markup gets styled.
        String data = "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>"
                + "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" "
                + "integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">"
                + "</head><body>" + content + "</body></html>";

        // Loaded with a base URL so the data is taken as it is; loadData would read it as
        // URL-encoded, and a '#' or '%' in content would cut off or garble the page.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

        BottomSheetDialog dialog = new BottomSheetDialog(bridge.activity);
        // When false, back presses and taps outside the sheet do not close it.
        dialog.setCancelable(cancelable);
        dialog.setContentView(view);
        dialog.setOnShowListener(new BottomSheetShowListener(this, view, closeButton));
        dialog.show();
    }
}
