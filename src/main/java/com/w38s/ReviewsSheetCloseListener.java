/*
 * On click, dismisses the bottomSheet of the activity reached through the ReviewsSheetListener it
 * was built with.
 */
package com.w38s;

import android.view.View;

/**
 * Closes the reviews sheet.
 */
class ReviewsSheetCloseListener implements View.OnClickListener {
    final ReviewsSheetListener sheetListener;

    ReviewsSheetCloseListener(ReviewsSheetListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    @Override
    public void onClick(View v) {
        sheetListener.activity.bottomSheet.dismiss();
    }
}
