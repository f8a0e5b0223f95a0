package com.w38s.dialog2;

import android.view.View;

import com.app.model.PaymentMethod;

/**
 * Makes the tapped payment method the order's method, shows its name and closes the list.
 */
class PaymentClickListener implements View.OnClickListener {
    final PaymentAdapter adapter;
    final int position;

    PaymentClickListener(PaymentAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PaymentMethod method = adapter.methods.get(position);
        adapter.orderDialog.paymentMethod = method.getId();
        adapter.selectedName.setText(method.getName());
        adapter.orderDialog.dialog.dismiss();
    }
}
