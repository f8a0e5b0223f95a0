/*
 * Transactions counterpart of ReviewsSheetListener, run when the transactions bottom sheet is
 * shown. It sets the sheet's peek height to the content view's height, then points the activity's
 * shared scrollView, which loadMoreTransactions scrolls, at this sheet and attaches the
 * transactions scroll, recycler-scroll and close listeners. Each listener is constructed with this
 * object, whose fields expose the activity, the view and the layout manager.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.paketkuotadata.apk.R;

class TransactionsSheetListener implements DialogInterface.OnShowListener {
    final ProductDetailsActivity activity;
    final View view;
    final LinearLayoutManager manager;

    TransactionsSheetListener(ProductDetailsActivity activity, final View view, final LinearLayoutManager linearLayoutManager) {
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
        activity.scrollView.setOnScrollChangeListener(new TransactionsSheetScrollChangeListener(this));
        activity.recyclerView.addOnScrollListener(new TransactionsSheetScrollListener(this));
        view.findViewById(R.id.close).setOnClickListener(new TransactionsSheetCloseListener(this));
    }
}
