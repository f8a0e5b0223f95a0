/*
 * WebViewClient for the terms page that shares state with a TosPageCallback, reading its prefs,
 * progress layout, context and activity. Link taps go to prefs.openLink instead of loading in the
 * web view. A finished page slides the progress layout away, and a load error hides it and shows a
 * connection error dialog.
 */
package com.w38s;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.paketkuotadata.apk.R;
import com.w38s.dialog2.ErrorDialogHelper;

class TosWebViewClient extends WebViewClient {
    final TosPageCallback callback;

    TosWebViewClient(TosPageCallback callback) {
        this.callback = callback;
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        callback.prefs.openLink(url);
        // Returning true tells the WebView the URL was handled, so the page itself does not
        // navigate away.
        return true;
    }

    @Override public void onPageFinished(WebView view, String url) {
        // Moves the layout down by its own height over 600 ms; the end of the animation is handled
        // by ProgressLayoutAnimatorListener.
        callback.layout.animate().translationY(callback.layout.getHeight()).alpha(1.0f).setDuration(600).setListener(new ProgressLayoutAnimatorListener(this));
    }

    /**
     * WebView reports HTTP errors for any resource of the page, so one page load can show more
     * than one dialog.
     */
    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        callback.layout.setVisibility(View.GONE);
        ErrorDialogHelper.showErrorDialog(callback.context, callback.activity.getString(R.string.error_connecting), false);
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        callback.layout.setVisibility(View.GONE);
        ErrorDialogHelper.showErrorDialog(callback.context, callback.activity.getString(R.string.error_connecting), false);
    }
}
