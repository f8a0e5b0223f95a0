/*
 * Exposes @JavascriptInterface methods to the JavaScript of a WebView page hosted by the given
 * activity. Through them the page can show sheets, alerts and toasts, open app screens by id, read
 * fixed app identity values and favorite voucher ids, and open links. JavaScript calls arrive off
 * the main thread, so each method that touches views posts its work with runOnUiThread.
 */
package com.w38s.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.paketkuotadata.apk.R;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.LoginActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.TransactionDetailsActivity;
import com.app.model.AppPreferences;

import org.json.JSONArray;

public class WebAppBridge {
    /**
     * Fetched once through getInstance when the bridge is built, and used only by openURL.
     */
    private AppPreferences prefs;

    /**
     * Package-private so that BottomSheetRunnable can use it as the context for inflating views
     * and for the dialog.
     */
    Activity activity;

    public WebAppBridge(Activity activity) {
        this.activity = activity;
        this.prefs = AppPreferences.getInstance(activity);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String content) {
        // The two-argument form for pages that omit the flag. The sheet then closes on a back
        // press or an outside tap.
        showBottomSheetDialog(title, content, true);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String content, boolean cancelable) {
        activity.runOnUiThread(new BottomSheetRunnable(this, title, content, cancelable));
    }

    @JavascriptInterface
    public void showAlert(final String title, final String message) {
        // Shown non-cancelable; only the close button dismisses it. Built on the UI thread, like the sheet.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(title)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .show();
            }
        });
    }

    @JavascriptInterface
    public void showToast(String type, String messages) {
        // Always short; the page cannot choose the duration.
        int length = Toast.LENGTH_SHORT;

        int toastType = StyledToast.TYPE_DEFAULT;
        // An unrecognised type string keeps TYPE_DEFAULT, so "notice" shows a plain toast with no
        // icon. A null type throws NullPointerException at the switch.
        switch (type) {
            case "success":
                toastType = StyledToast.TYPE_SUCCESS;
                break;
            case "error":
                toastType = StyledToast.TYPE_ERROR;
                break;
            case "warning":
                toastType = StyledToast.TYPE_WARNING;
                break;
            case "info":
                toastType = StyledToast.TYPE_INFO;
                break;
        }

        // toastType is reassigned in the switch, so the Runnable cannot capture it directly; it
        // captures this final copy instead.
        final int styledType = toastType;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StyledToast.makeToast(activity, messages, length, styledType).show();
            }
        });
    }

    /**
     * This method and the two version getters return hard-coded constants rather than values read
     * from the installed package.
     */
    @JavascriptInterface
    public String getAppPackageName() {
        return "com.paketkuotadata.apk";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 200213;
    }

    @JavascriptInterface
    public String getAppVersionName() {
        return "20.02.13";
    }

    @JavascriptInterface
    public void loginPage() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String voucher) {
        Intent intent = new Intent(activity, OrderActivity.class);
        // Here "id" is the voucher String, while the detail pages below put "id" as an int, so
        // each receiving activity must read it with the matching getter.
        intent.putExtra("id", voucher);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String voucher, int provider) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("id", voucher);
        intent.putExtra("provider_id", provider);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void blogSinglePostPage(int postId) {
        Intent intent = new Intent(activity, BlogSinglePostActivity.class);
        intent.putExtra("id", postId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void productDetailsPage(int productId) {
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra("id", productId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void transactionDetailsPage(int transactionId) {
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void depositDetailsPage(int depositId) {
        Intent intent = new Intent(activity, DepositDetailsActivity.class);
        intent.putExtra("id", depositId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public String getFavorites() {
        JSONArray favorites = new JSONArray();

        // Opens the database afresh on every call, and closes both the cursor and the database
        // before returning.
        SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        // Rows come in ascending last_order, with ties broken by descending id.
        Cursor cur = db.rawQuery("select * from favorites order by last_order, id desc", null);

        int rows = cur.getCount();
        cur.moveToFirst();

        // The loop walks exactly getCount rows after moveToFirst, and an empty table skips it and
        // yields "[]". Example: voucher ids 12 then 7 give the string "[12,7]" for the page to
        // parse.
        for (int i = 0; i < rows; i++) {
            int vouchId = cur.getInt(cur.getColumnIndex("voucher_id"));
            favorites.put(vouchId);

            cur.moveToNext();
        }
        cur.close();
        db.close();

        return favorites.toString();
    }

    @JavascriptInterface
    public void openURL(String url) {
        // Normalizing and then opening the URL are both delegated to the preferences object, in
        // that order.
        prefs.openLink(prefs.normalizeUrl(url));
    }
}
