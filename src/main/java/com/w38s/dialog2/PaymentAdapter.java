/*
 * Lists payment methods for the payment popup of OrderDialog. It holds the dialog, the methods and
 * the summary's selected-name view. Enabled rows show in black without the icon and get a
 * PaymentClickListener holding this adapter and the row's position. Disabled rows show in gray
 * with the icon.
 */
package com.w38s.dialog2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.app.model.PaymentMethod;

import java.util.ArrayList;

class PaymentAdapter extends RecyclerView.Adapter<OrderDialog.PaymentViewHolder> {

    /**
     * The summary's view with the chosen method's name, which the adapter keeps for its click
     * listeners.
     */
    final TextView selectedName;
    final ArrayList<PaymentMethod> methods;
    final OrderDialog orderDialog;

    PaymentAdapter(OrderDialog orderDialog, ArrayList<PaymentMethod> methods, TextView selectedName) {
        this.orderDialog = orderDialog;
        this.methods = methods;
        this.selectedName = selectedName;
    }

    @Override public int getItemCount() {
        return methods.size();
    }

    @Override public void onBindViewHolder(OrderDialog.PaymentViewHolder holder, int position) {
        // Only the first row shows its divider.
        holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.name.setText(methods.get(position).getName());
        if (methods.get(position).isDisabled()) {
            holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.gray));
            holder.icon.setVisibility(View.VISIBLE);
            // A disabled row gets no click listener, and a recycled row may still keep one from an
            // earlier bind, so the row itself is disabled.
            holder.itemView.setEnabled(false);
        } else {
            holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.black));
            holder.icon.setVisibility(View.GONE);
            // A recycled row may have been disabled by an earlier bind.
            holder.itemView.setEnabled(true);
            holder.itemView.setOnClickListener(new PaymentClickListener(this, position));
        }
    }

    @Override public OrderDialog.PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // PaymentViewHolder is an inner class of OrderDialog, so it is created through the dialog
        // instance.
        return orderDialog.new PaymentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.order_payment_list, parent, false));
    }
}
