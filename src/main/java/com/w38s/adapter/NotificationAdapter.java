/*
 * Lists notifications with an icon, title, date and a one-line message, and styles unread ones in
 * bold black. Items are appended with addNotification, replaced in place with updateNotification
 * and emptied with clear. getNotification lets a click handler fetch the item at the position it
 * was given.
 */
package com.w38s.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.app.model.NotificationItem;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {
    private ArrayList<NotificationItem> notifications;
    /**
     * Optional; taps are ignored while it is null.
     */
    private OnNotificationClickListener listener;

    public NotificationAdapter() {
        this.notifications = new ArrayList<NotificationItem>();
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notifications_list, parent, false);

        return new NotificationHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, final int position) {
        NotificationItem notification = notifications.get(position);
        Context ctx = holder.rowView.getContext();

        // Security notices use the security icon whether they are read or not; all others switch
        // between two notification icons on the read flag.
        if (notification.isSecurity()) {
            holder.iconView.setImageDrawable(ctx
                    .getDrawable(R.drawable.ic_security_black_24dp));
        } else if (!notification.isRead()) {
            holder.iconView.setImageDrawable(ctx
                    .getDrawable(R.drawable.ic_notifications_black_24dp));
        } else {
            holder.iconView.setImageDrawable(ctx
                    .getDrawable(R.drawable.ic_notifications_none_black_24dp));
        }

        // Both branches set all three styles, because a recycled row may still carry the other
        // state.
        if (!notification.isRead()) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.messageView.setTextColor(ctx.getResources().getColor(R.color.black));
            holder.dateView.setTextColor(ctx.getResources().getColor(R.color.black));
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.messageView.setTextColor(ctx.getResources().getColor(R.color.textInWhite));
            holder.dateView.setTextColor(ctx.getResources().getColor(R.color.textInWhite));
        }

        holder.titleView.setText(notification.getTitle());
        holder.dateView.setText(notification.getDate());
        // Line breaks become spaces, so "Hi\r\nthere" shows as "Hi there". The \r\n pair is
        // matched first, giving one space rather than two.
        holder.messageView.setText(notification.getMessage().replaceAll("\\r\\n|\\r|\\n", " "));

        // The position is fixed at bind time; updateNotification rebinds the row, so a replaced
        // item is reported at the same position.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Appends and reports only the inserted row, leaving the others bound as they are.
     */
    public void addNotification(NotificationItem item) {
        notifications.add(item);
        // The new item is the last one, at the count less one.
        notifyItemInserted(getItemCount() - 1);
    }

    public void updateNotification(NotificationItem item, int position) {
        // The position must already exist, as set() throws IndexOutOfBoundsException otherwise;
        // notifyItemChanged then rebinds only that row.
        notifications.set(position, item);
        notifyItemChanged(position);
    }

    public void clear() {
        // Redraws every row, since all items are gone.
        notifications.clear();
        notifyDataSetChanged();
    }

    /**
     * Throws for a position outside the list, for example after clear.
     */
    public NotificationItem getNotification(int position) {
        return notifications.get(position);
    }

    /**
     * rowView is the whole inflated row, used as the tap target and the source of the context.
     */
    class NotificationHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView dateView;
        TextView messageView;
        View rowView;

        NotificationHolder(@NonNull View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.icon);
            this.titleView = itemView.findViewById(R.id.title);
            this.dateView = itemView.findViewById(R.id.date);
            this.messageView = itemView.findViewById(R.id.message);
            this.rowView = itemView;
        }
    }

    public void setListener(OnNotificationClickListener listener) {
        this.listener = listener;
    }

    public interface OnNotificationClickListener {
        void onItemClick(View view, int position);
    }
}
