/*
 * Runs once the reviews bottom sheet is on screen and finishes the wiring that showReviewsSheet
 * left open. It sets the sheet's peek height to the content view's height at show time, then binds
 * the activity's shared scrollView, which loadMoreReviews scrolls, to this sheet and attaches the
 * scroll, recycler-scroll and close listeners. Each listener is constructed with this object,
 * whose fields expose the activity, view and layout manager.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;

class ReviewsSheetListener implements DialogInterface.OnShowListener {
    final ProductDetailsActivity activity;
    final View view;
    final LinearLayoutManager manager;

    ReviewsSheetListener(ProductDetailsActivity activity, final View view, final LinearLayoutManager linearLayoutManager) {
        this.activity = activity;
        this.view = view;
        this.manager = linearLayoutManager;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior =  BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
        activity.scrollView = view.findViewById(R.id.nestedScrollView);
        activity.scrollView.setOnScrollChangeListener(new ReviewsSheetScrollChangeListener(this));
        activity.recyclerView.addOnScrollListener(new ReviewsSheetScrollListener(this));
        view.findViewById(R.id.close).setOnClickListener(new ReviewsSheetCloseListener(this));
    }
}
