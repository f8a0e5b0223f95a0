/*
 * Shows Customer items in product_transactions_list rows, styled by whether each is a registered
 * user. Non-users get a black tint, a help icon and the fixed guest label, while users get their
 * own name, the ic_user icon and no tint. The phone line falls back to the customer id when the
 * phone is empty, and items are only appended, through addItem.
 */
package com.w38s.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.app.model.Customer;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {
    /**
     * Starts empty and only grows through addItem.
     */
    private ArrayList<Customer> items = new ArrayList<>();

    class UserViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout leftLayout;
        ImageView icon;
        TextView userName;
        TextView phoneNumber;
        TextView date;

        UserViewHolder(View view) {
            super(view);

            leftLayout = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            userName = view.findViewById(R.id.user);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            date = view.findViewById(R.id.date);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        Customer item = items.get(position);

        // Both branches set the tint and icon, as a recycled holder keeps the previous row's look.
        if (!item.isUser()) {
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(
                    holder.leftLayout.getContext().getResources().getColor(R.color.black)));

            holder.icon.setImageDrawable(
                    holder.icon.getContext().getDrawable(R.drawable.ic_help_outline_black_24dp));

            holder.userName.setText(
                    holder.userName.getContext().getString(R.string.guest));
        }
        else {
            // A null tint list removes any tint left from a guest row bound earlier, so the
            // layout's own background shows untinted.
            holder.leftLayout.setBackgroundTintList(null);

            holder.icon.setImageDrawable(
                    holder.icon.getContext().getDrawable(R.drawable.ic_user));

            holder.userName.setText(item.getName());
        }

        // An empty phone number falls back to the customer id, so the row always shows some
        // contact target.
        if (item.getPhone().isEmpty()) {
            holder.phoneNumber.setText(item.getCustomerId());
        }
        else {
            holder.phoneNumber.setText(item.getPhone());
        }

        // The date string is shown as given, with no formatting.
        holder.date.setText(item.getDate());
    }

    public void addItem(Customer item) {
        items.add(item);

        // The new item is the last one, at the count less one.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use the product_transactions_list layout; attachToRoot is false because
        // RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_transactions_list, parent, false);

        return new UserViewHolder(view);
    }
}
