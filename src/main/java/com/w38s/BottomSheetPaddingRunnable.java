package com.w38s;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;

/**
 * Runs once the receipt sheet is laid out: renders the receipt content into a bitmap for the
 * activity, then saves and shares it or prints it, and closes the sheet.
 */
class BottomSheetPaddingRunnable implements Runnable {
    final BottomSheetShowListener listener;
    final LinearLayout content;
    final DialogInterface dialog;

    BottomSheetPaddingRunnable(BottomSheetShowListener listener, LinearLayout content, DialogInterface dialog) {
        this.listener = listener;
        this.content = content;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));

        TransactionDetailsActivity activity = listener.activity;
        activity.receiptBitmap = bitmap;

        if (listener.isShare) {
            activity.requestStoragePermission();
        } else {
            activity.printReceipt(bitmap);
        }

        dialog.dismiss();
    }
}
