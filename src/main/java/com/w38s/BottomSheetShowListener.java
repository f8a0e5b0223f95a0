/*
 * Sizes a receipt bottom sheet when it appears. The sheet's peek height is set to the receipt
 * view's height. Content padding is cleared for print receipts but kept for shared ones.
 * BottomSheetPaddingRunnable is then queued on the content.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;

class BottomSheetShowListener implements DialogInterface.OnShowListener {

    final TransactionDetailsActivity activity;
    final View view;
    final boolean isShare;

    BottomSheetShowListener(TransactionDetailsActivity activity, View view, boolean share) {
        this.activity = activity;
        this.view = view;
        this.isShare = share;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());

            final LinearLayout content = view.findViewById(R.id.content);
            // Printed receipts have no padding
            if (!isShare) {
                content.setPadding(0, 0, 0, 0);
            }
            // post runs the runnable on the UI thread after this callback returns; when the sheet
            // frame is not found, none of these steps run.
            content.post(new BottomSheetPaddingRunnable(this, content, dialog));
        }
    }
}
