/*
 * Lists deposits with amount, payment method, a status badge and date, and opens a details screen
 * for the tapped deposit. Deposits are appended one by one through addDeposit. Each bind picks the
 * badge background from the deposit's status code and shows the raw code as the badge text.
 */
package com.w38s.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.w38s.DepositDetailsActivity;
import com.app.model.Deposit;

import java.util.ArrayList;

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositHolder> {
    private ArrayList<Deposit> deposits;

    public DepositAdapter() {
        deposits = new ArrayList<Deposit>();
    }

    @NonNull
    @Override
    public DepositHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.deposit_list, viewGroup, false);
        return new DepositHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DepositHolder depositHolder, int position) {
        // Final so the click listener below can capture it.
        final Deposit dep = deposits.get(position);

        depositHolder.amountView.setText(dep.getAmountStr());
        depositHolder.paymentView.setText(dep.getPayment());

        String status = dep.getStatus();

        int resource;

        // Four status codes each pick a background; any other code, including an empty one, falls
        // to the default. A null status throws here, since a switch on a String calls hashCode.
        switch (status) {
            case "WP":
                resource = R.drawable.bg_status_warning;
                break;
            case "IP":
                resource = R.drawable.bg_status_info;
                break;
            case "OK":
                resource = R.drawable.bg_status_success;
                break;
            case "CL":
                resource = R.drawable.bg_status_danger;
                break;
            default:
                resource = R.drawable.bg_status_default;
        }

        // Set on every bind, because a recycled row keeps the previous deposit's badge.
        depositHolder.statusView.setBackground(depositHolder.statusView.getContext()
                .getResources().getDrawable(resource));

        // The badge shows the code itself, such as "OK", not a translated label.
        depositHolder.statusView.setText(status);
        depositHolder.dateView.setText(dep.getDate());

        // Replaces any listener left from an earlier bind, so a tap always opens the deposit now
        // shown.
        depositHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(depositHolder.itemView.getContext(),
                        DepositDetailsActivity.class);
                // The details screen gets nothing from the list except this id.
                intent.putExtra("id", dep.getId());
                depositHolder.itemView.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return deposits.size();
    }

    /**
     * Appends and reports only the new row, so rows already shown are not rebound.
     */
    public void addDeposit(Deposit deposit) {
        deposits.add(deposit);
        // The new item is the last one, at the count less one.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Holds the four text views of one deposit row, looked up once when the row is inflated.
     */
    class DepositHolder extends RecyclerView.ViewHolder {
        TextView amountView;
        TextView paymentView;
        TextView statusView;
        TextView dateView;

        public DepositHolder(@NonNull View itemView) {
            super(itemView);
            amountView = itemView.findViewById(R.id.amount);
            paymentView = itemView.findViewById(R.id.payment);
            statusView = itemView.findViewById(R.id.status);
            dateView = itemView.findViewById(R.id.date);
        }
    }
}
