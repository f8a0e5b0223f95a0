/*
 * Starts loadMoreReviews from the bottom edge of the scroll view. Paging state is read directly
 * from the ProductDetailsActivity.
 */
package com.w38s;

import androidx.core.widget.NestedScrollView;

/**
 * Asks for the next page of reviews when the sheet's scroll view reaches its bottom.
 */
class ReviewsSheetScrollChangeListener implements NestedScrollView.OnScrollChangeListener {
    final ReviewsSheetListener sheetListener;

    ReviewsSheetScrollChangeListener(ReviewsSheetListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        ProductDetailsActivity activity = sheetListener.activity;
        // Bottom means scrollY equals the child height minus the viewport height, e.g. 1800 - 600
        // = 1200. Only that exact value counts.
        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
            // No request is made while a load is running or once the last page is reached.
            if (!activity.loading && activity.currentPage < activity.totalPages) {
                activity.loadMoreReviews();
            }
        }
    }
}
