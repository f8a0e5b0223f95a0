/*
 * Shows products in a horizontal strip built on ProductAdapter. It adds a count panel to the first
 * item and, when there are more products than the threshold, a "view more" button to the item at
 * threshold - 1. setCount, setThreshold and setItemWidth must be called before rows are bound,
 * since none of them triggers a refresh. Taps reach the listener given to setListener, which also
 * receives onViewMore. Every holder is a ViewMoreHolder, which the casts in onBindViewHolder rely
 * on.
 */
package com.w38s.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.paketkuotadata.apk.R;

public class ProductHorizontalAdapter extends ProductAdapter {
    /**
     * Total number of products, shown in the first row's panel; it may exceed the number of items
     * bound.
     */
    private int count = 0;
    /**
     * The button goes on position threshold - 1, so the default of 10 puts it on the tenth item.
     */
    private int threshold = 10;
    /**
     * Null until setItemWidth runs; after that, this one params object is applied to every row.
     */
    private LinearLayout.LayoutParams itemParams;

    public ProductHorizontalAdapter(Context context) {
        super(context);
    }

    public void setListener(OnViewMoreListener listener) {
        // Stored through the base class, so getClickListener returns it when the button is tapped.
        super.setClickListener(listener);
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list_horizontal, parent, false);
        // Returns the subclass holder so onBindViewHolder can cast to it.
        return new ViewMoreHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder viewHolder, int position) {
        // Without a set width, the row keeps the params from its layout file.
        if (itemParams != null) {
            ((ViewMoreHolder) viewHolder).itemLayout.setLayoutParams(itemParams);
        }

        // Position 0 always shows the count panel; when it also equals threshold - 1 (threshold 1)
        // the view-more branch is never reached. Each branch hides the other panel, which a
        // recycled holder may still show.
        if (position == 0) {
            ((ViewMoreHolder) viewHolder).countText.setText(String.valueOf(count));
            ((ViewMoreHolder) viewHolder).leftLayout.setVisibility(View.VISIBLE);
            ((ViewMoreHolder) viewHolder).rightLayout.setVisibility(View.GONE);
        } else if (count > threshold && position == (threshold - 1)) {
            // The last shown item gets a "view more" button when more items exist
            ((ViewMoreHolder) viewHolder).viewMoreButton.setColorFilter(Color.WHITE);
            ((ViewMoreHolder) viewHolder).viewMoreButton.setOnClickListener(new View.OnClickListener() {
                // With count 25 and threshold 10, the button sits at position 9 and passes 9 here;
                // with count 10 no button is shown. The cast needs the listener given through
                // setListener.
                @Override
                public void onClick(View v) {
                    ((OnViewMoreListener) getClickListener()).onViewMore(position);
                }
            });
            ((ViewMoreHolder) viewHolder).rightLayout.setVisibility(View.VISIBLE);
            ((ViewMoreHolder) viewHolder).leftLayout.setVisibility(View.GONE);
        } else {
            ((ViewMoreHolder) viewHolder).leftLayout.setVisibility(View.GONE);
            ((ViewMoreHolder) viewHolder).rightLayout.setVisibility(View.GONE);
        }

        // The panels are set first, and then the base adapter binds the row.
        super.onBindViewHolder(viewHolder, position);
    }

    class ViewMoreHolder extends ProductViewHolder {
        LinearLayout leftLayout;
        TextView countText;
        LinearLayout itemLayout;
        LinearLayout rightLayout;
        FloatingActionButton viewMoreButton;

        ViewMoreHolder(@NonNull View itemView) {
            super(itemView);
            leftLayout = itemView.findViewById(R.id.leftLayout);
            countText = itemView.findViewById(R.id.count);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            rightLayout = itemView.findViewById(R.id.rightLayout);
            viewMoreButton = itemView.findViewById(R.id.viewMore);
        }
    }

    /**
     * Takes effect at the next bind, since the adapter is not notified.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setItemWidth(int width) {
        // The width is in pixels and the height wraps the content.
        itemParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Adds the view-more callback to the base click listener.
     */
    public interface OnViewMoreListener extends ProductClickListener {
        void onViewMore(int position);
    }
}
