/*
 * Runs once the bottom sheet dialog is shown. It sets the sheet's peek height to the height of the
 * inflated content and attaches the close button's listener.
 */
package com.w38s.utils;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;

class BottomSheetShowListener implements DialogInterface.OnShowListener {
    final BottomSheetRunnable runnable;
    final View view;
    final ImageButton closeButton;

    BottomSheetShowListener(BottomSheetRunnable runnable, View view, ImageButton closeButton) {
        this.runnable = runnable;
        this.view = view;
        this.closeButton = closeButton;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        // onShow runs after layout, so view.getHeight() is the measured content height. If the
        // sheet frame is not found, the default peek height stays, but the button is still wired.
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
        closeButton.setOnClickListener(new BottomSheetCloseListener(this, dialog));
    }
}
