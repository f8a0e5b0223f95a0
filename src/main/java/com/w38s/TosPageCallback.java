/*
 * Handles the terms-of-service reply and decides what the WebView shows. Returned HTML is wrapped
 * in a minimal page with a device-width viewport. If the result is empty or the text "null", the
 * hosted tos URL is loaded instead. The fields are package-visible so TosWebViewClient can reach
 * the progress layout. A false success flag, bad JSON or a request error hides the layout and
 * shows the error dialog without finishing the activity.
 */
package com.w38s;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.app.model.AppPreferences;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.utils.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the "tos" request of TosActivity: loads the terms page into the WebView, whose
 * TosWebViewClient reads the views and preferences held here.
 */
class TosPageCallback implements ApiClient.ApiCallback {
    final TosActivity activity;
    final AppPreferences prefs;
    final WebView webView;
    final RelativeLayout layout;
    final Activity context;

    TosPageCallback(TosActivity activity, AppPreferences prefs, WebView webView, RelativeLayout layout, Activity context) {
        this.activity = activity;
        this.prefs = prefs;
        this.webView = webView;
        this.layout = layout;
        this.context = context;
    }

    @Override
    public void onSuccess(String response) {
        // Installed before either load, so page events of both branches reach the client.
        webView.setWebViewClient(new TosWebViewClient(this));
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                String content = json.getJSONObject("tos").getString("result");
                // Without content the hosted terms page is shown, as on the registration screen.
                if (content.isEmpty() || content.equals("null")) {
                    webView.loadUrl(prefs.buildUrl("tos"));
                } else {
                    String data = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>" + content + "</body></html>";
                    // The buildUrl("/") base lets relative links and images in the content resolve
                    // against the site.
                    webView.loadDataWithBaseURL(prefs.buildUrl("/"), data, "text/html", "UTF-8", null);
                }
            } else {
                layout.setVisibility(View.GONE);
                ErrorDialogHelper.showErrorDialog(context, json.getString("message"), false);
            }
        } catch (JSONException e) {
            layout.setVisibility(View.GONE);
            ErrorDialogHelper.showErrorDialog(context, e.getMessage(), false);
        }
    }

    @Override
    public void onError(String message) {
        layout.setVisibility(View.GONE);
        // A null message hides the layout but shows no dialog.
        if (message != null) {
            ErrorDialogHelper.showErrorDialog(context, message, false);
        }
    }
}
