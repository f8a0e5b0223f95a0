package com.w38s;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Counts the transactions seen in the sheet's list and asks for the next page once the last loaded
 * one is visible.
 */
class TransactionsSheetScrollListener extends RecyclerView.OnScrollListener {
    final TransactionsSheetListener sheetListener;

    TransactionsSheetScrollListener(TransactionsSheetListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        ProductDetailsActivity activity = sheetListener.activity;
        activity.loadedTotal = sheetListener.manager.getItemCount();
        activity.loadedCount = sheetListener.manager.findLastVisibleItemPosition() + 1;
        if (dy > 0 && !activity.loading && activity.currentPage < activity.totalPages && activity.loadedCount >= activity.loadedTotal) {
            activity.loadMoreTransactions();
        }
    }
}
