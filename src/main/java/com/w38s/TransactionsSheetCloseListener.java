/*
 * On click, dismisses the bottomSheet of the activity held by the TransactionsSheetListener it was
 * built with.
 */
package com.w38s;

import android.view.View;

/**
 * Closes the transactions sheet.
 */
class TransactionsSheetCloseListener implements View.OnClickListener {
    final TransactionsSheetListener sheetListener;

    TransactionsSheetCloseListener(TransactionsSheetListener sheetListener) {
        this.sheetListener = sheetListener;
    }

    @Override
    public void onClick(View v) {
        sheetListener.activity.bottomSheet.dismiss();
    }
}
