package com.w38s.utils;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Close button of the web page bottom sheet: dismisses the sheet.
 */
class BottomSheetCloseListener implements View.OnClickListener {
    final BottomSheetDialog dialog;

    BottomSheetCloseListener(BottomSheetShowListener listener, BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
