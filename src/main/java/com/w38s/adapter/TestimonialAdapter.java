/*
 * Shows Testimonial items as testimonial_list rows, styling each by whether it came from a
 * registered user. A non-user row gets a black tint, a help icon and the fixed guest label in
 * place of a name. A user row gets the primary color, a person icon and its own name, while phone,
 * message and date are copied as given. Items are only appended, through addItem, and rows have no
 * click handling.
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
import com.app.model.Testimonial;

import java.util.ArrayList;

public class TestimonialAdapter extends RecyclerView.Adapter<TestimonialAdapter.TestimonialViewHolder>
{
    /**
     * Starts empty and only grows through addItem; nothing here removes or replaces entries.
     */
    private ArrayList<Testimonial> items = new ArrayList<>();

    class TestimonialViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout leftLayout;
        ImageView icon;
        TextView userName;
        TextView message;
        TextView phoneNumber;
        TextView date;

        TestimonialViewHolder(View view)
        {
            super(view);

            leftLayout = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            userName = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            date = view.findViewById(R.id.date);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TestimonialViewHolder holder, int position)
    {
        Testimonial item = items.get(position);

        // Both branches set the tint and icon, as a recycled holder keeps the previous row's look.
        if (!item.isUser())
        {
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(
                holder.leftLayout.getContext().getResources().getColor(R.color.black)));

            holder.icon.setImageDrawable(holder.icon.getContext().getDrawable(R.drawable.ic_help_outline_black_24dp));
            // The item's own name is ignored for non-users, so every guest row reads the same.
            holder.userName.setText(holder.userName.getContext().getString(R.string.guest));
        }
        else
        {
            holder.leftLayout.setBackgroundTintList(ColorStateList.valueOf(
                holder.leftLayout.getContext().getResources().getColor(R.color.colorPrimary)));

            holder.icon.setImageDrawable(holder.icon.getContext().getDrawable(R.drawable.ic_person_white_24dp));
            holder.userName.setText(item.getName());
        }

        // These three fields are filled the same way for both kinds of row.
        holder.phoneNumber.setText(item.getPhone());
        holder.message.setText(item.getMessage());
        holder.date.setText(item.getDate());
    }

    public void addItem(Testimonial item)
    {
        items.add(item);
        // The new item is the last one, at the count less one.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public TestimonialViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_list, parent, false);
        return new TestimonialViewHolder(view);
    }
}
