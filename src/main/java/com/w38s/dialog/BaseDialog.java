package com.w38s.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Dialog base of the loading ring.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The shorter side of the screen in pixels.
     */
    public int getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
