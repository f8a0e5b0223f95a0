package com.w38s.dialog2;

import android.view.View;

/**
 * Takes the tapped courier, closes the courier list and reopens the order sheet, which then goes
 * on to the details step.
 */
class CourierClickListener implements View.OnClickListener {
    final CourierAdapter adapter;
    final int position;

    CourierClickListener(CourierAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.orderDialog.courier = adapter.couriers.get(position);
        adapter.orderDialog.dialog.dismiss();
        adapter.orderDialog.reopen();
    }
}
