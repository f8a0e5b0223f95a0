/*
 * Lists couriers in a RecyclerView for the courier popup of OrderDialog. Each row shows the
 * courier's name, estimation and cost, and only the first row shows its divider. Row views come
 * from the inner CourierViewHolder class of OrderDialog, so holders are created through the dialog
 * instance. Each bind gives the row a CourierClickListener that holds this adapter and the row's
 * position.
 */
package com.w38s.dialog2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.app.model.Courier;

import java.util.ArrayList;

class CourierAdapter extends RecyclerView.Adapter<OrderDialog.CourierViewHolder> {

    final ArrayList<Courier> couriers;
    final OrderDialog orderDialog;

    CourierAdapter(OrderDialog orderDialog, ArrayList<Courier> couriers) {
        this.orderDialog = orderDialog;
        this.couriers = couriers;
    }

    @Override
    public int getItemCount() {
        return couriers.size();
    }

    @Override
    public void onBindViewHolder(OrderDialog.CourierViewHolder holder, int position) {
        holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.name.setText(couriers.get(position).getName());
        holder.estimation.setText(couriers.get(position).getEstimation());
        holder.cost.setText(couriers.get(position).getCostStr());
        holder.itemView.setOnClickListener(new CourierClickListener(this, position));
    }

    @Override
    public OrderDialog.CourierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return orderDialog.new CourierViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.order_courier_list, parent, false));
    }
}
