/*
 * Lists Transaction items as transactions_list_item rows, each showing provider, voucher, phone,
 * price, date and a status badge. When showImages is set, a rounded thumbnail loads through
 * Picasso with placeholder and error drawables; otherwise the image view is hidden. The badge text
 * is the raw status string. Its background comes from the two-letter code when the string has
 * exactly two characters and from the transaction's state checks otherwise, with
 * resolveStatusBackground mapping codes to drawables. Tapping a row opens
 * TransactionDetailsActivity with the transaction id, and addItem appends an item and rebinds the
 * whole list.
 */
package com.w38s.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.TransactionDetailsActivity;
import com.w38s.utils.RoundedCornersTransform;
import com.app.model.Transaction;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
    /**
     * Fixed at construction; there is no setter, so changing it takes a new adapter.
     */
    private boolean showImages;
    private ArrayList<Transaction> items = new ArrayList<>();

    class TransactionViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout body;
        private ImageView image;
        private TextView provider;
        private TextView voucher;
        private TextView phoneNumber;
        private TextView price;
        private TextView date;
        private TextView status;

        TransactionViewHolder(View v) {
            super(v);

            body = v.findViewById(R.id.body);
            image = v.findViewById(R.id.image);
            provider = v.findViewById(R.id.provider);
            voucher = v.findViewById(R.id.voucher);
            phoneNumber = v.findViewById(R.id.phoneNumber);
            price = v.findViewById(R.id.price);
            date = v.findViewById(R.id.date);
            status = v.findViewById(R.id.status);
        }
    }

    /**
     * Maps a status code to its badge drawable; "DF" and every unlisted code, for example "XX",
     * share the default drawable.
     */
    private Drawable resolveStatusBackground(Context context, String code) {
        switch (code) {
            case "DF":
            default:
                return context.getResources().getDrawable(R.drawable.bg_status_default2);

            case "OK":
                return context.getResources().getDrawable(R.drawable.bg_status_success);

            case "IP":
                return context.getResources().getDrawable(R.drawable.bg_status_info);

            case "WP":
                return context.getResources().getDrawable(R.drawable.bg_status_warning);

            case "CL":
                return context.getResources().getDrawable(R.drawable.bg_status_danger);
        }
    }

    public TransactionAdapter(boolean showImages) {
        this.showImages = showImages;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when items is null instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        final Transaction transaction = items.get(position);

        if (showImages) {
            String url = transaction.getImage();

            // Each RequestCreator call configures the same builder, so these separate statements
            // act like a chain. into starts the load, and Picasso drops any earlier request for
            // the same ImageView, so a recycled row does not receive the previous row's image.
            RequestCreator requestCreator = Picasso.get().load(url);
            requestCreator.placeholder(R.drawable.image_default);
            requestCreator.error(R.drawable.image_broken);
            requestCreator.transform(new RoundedCornersTransform(15, 0));
            requestCreator.into(holder.image);
        }
        else {
            holder.image.setVisibility(View.GONE);
        }

        holder.provider.setText(transaction.getProviderName());
        holder.voucher.setText(transaction.getVoucherName());
        holder.phoneNumber.setText(transaction.getPhone());
        holder.price.setText(transaction.getPriceStr());
        holder.date.setText(transaction.getDate());

        String statusCode = transaction.getStatus();
        Context context = holder.status.getContext();

        // All five drawables are resolved on each bind, and only one of them is applied below.
        Drawable bgWaitingPayment = resolveStatusBackground(context, "WP");
        Drawable bgInProcess = resolveStatusBackground(context, "IP");
        Drawable bgSuccess = resolveStatusBackground(context, "OK");
        Drawable bgClosed = resolveStatusBackground(context, "CL");
        Drawable bgDefault = resolveStatusBackground(context, "DF");

        // A string of exactly two characters selects by code: "IP" gives the info background and
        // an unlisted pair such as "ZZ" the default one. Any other length, empty included, falls
        // to the state checks, where success is tested first, so a transaction that reports more
        // than one state takes the earliest match.
        if (statusCode.length() == 2) {
            switch (statusCode) {
                case "WP":
                    holder.status.setBackground(bgWaitingPayment);
                    break;

                case "IP":
                    holder.status.setBackground(bgInProcess);
                    break;

                case "OK":
                    holder.status.setBackground(bgSuccess);
                    break;

                case "CL":
                    holder.status.setBackground(bgClosed);
                    break;

                default:
                    holder.status.setBackground(bgDefault);
                    break;
            }
        }
        else {
            // Not a two-letter code: pick the background from the transaction's state.
            if (transaction.isSuccess()) {
                holder.status.setBackground(bgSuccess);
            }
            else if (transaction.isWaitingPayment()) {
                holder.status.setBackground(bgWaitingPayment);
            }
            else if (transaction.isInProcess()) {
                holder.status.setBackground(bgInProcess);
            }
            else if (transaction.isCanceled() || transaction.isRefund()) {
                // Canceled and refunded share the closed background.
                holder.status.setBackground(bgClosed);
            }
            else {
                holder.status.setBackground(bgDefault);
            }
        }

        // The badge shows the raw status string whichever branch picked its background.
        holder.status.setText(statusCode);

        // A new listener is set on every bind and captures this row's transaction, so a recycled
        // row opens the details of the transaction it now shows.
        holder.body.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The details screen receives the transaction id under the "id" extra.
                Intent details = new Intent(v.getContext(), TransactionDetailsActivity.class);
                details.putExtra("id", transaction.getId());

                v.getContext().startActivity(details);
            }
        });
    }

    public void addItem(Transaction transaction) {
        // Rebinds every row rather than only the new last one, so each append costs a full
        // refresh.
        items.add(transaction);

        notifyDataSetChanged();
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transactions_list_item, parent, false);

        return new TransactionViewHolder(v);
    }
}
