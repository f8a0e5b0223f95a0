/*
 * Shows a list of balance history entries, each as a signed, colored amount with the running
 * balance, info text and date. Entries are appended one at a time through addItem, which redraws
 * the whole list. Each bind reads the entry at its position and picks the sign and color from its
 * debit and credit strings.
 */
package com.w38s.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.app.model.BalanceHistoryItem;

import java.util.ArrayList;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceAdapter.BalanceHolder> {
    /**
     * Starts empty and grows only through addItem.
     */
    private ArrayList<BalanceHistoryItem> items = new ArrayList<BalanceHistoryItem>();

    @NonNull
    @Override
    public BalanceHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                       int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.balance_list_item, parent, false);
        return new BalanceHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BalanceHolder holder, int position) {
        Context ctx = holder.amountView.getContext();
        String debit = items.get(position).getDebit();
        String credit = items.get(position).getCredit();

        // Debit "0" with credit "500" shows "+500" in the success color. Any other pair shows "-"
        // and the debit, so debit "0" with credit "0" reads "-0" in the danger color. The strings
        // are compared exactly, so "0.00" does not count as zero.
        if (debit.equals("0") && !credit.equals("0")) {
            holder.amountView.setText("+" + credit);
            holder.amountView.setTextColor(ctx.getResources().getColor(R.color.success));
        } else {
            holder.amountView.setText("-" + debit);
            holder.amountView.setTextColor(ctx.getResources().getColor(R.color.danger));
        }

        // The label comes from resources, so with the string "Balance" the row reads "Balance:
        // 12000".
        String balanceBase = ctx.getString(R.string.balance) + ": ";
        String balance = balanceBase + items.get(position).getBalance();
        holder.balanceView.setText(balance);

        holder.infoView.setText(items.get(position).getInfo());
        holder.dateView.setText(items.get(position).getDate());
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void addItem(BalanceHistoryItem item) {
        this.items.add(item);
        // Redraws every row, not just the new one.
        notifyDataSetChanged();
    }

    /**
     * Caches the four text views of one row, so a bind does not look them up again.
     */
    class BalanceHolder extends RecyclerView.ViewHolder {
        private TextView infoView;
        private TextView amountView;
        private TextView dateView;
        private TextView balanceView;

        BalanceHolder(@NonNull View itemView) {
            super(itemView);
            infoView = itemView.findViewById(R.id.info);
            amountView = itemView.findViewById(R.id.amount);
            dateView = itemView.findViewById(R.id.date);
            balanceView = itemView.findViewById(R.id.balance);
        }
    }
}
