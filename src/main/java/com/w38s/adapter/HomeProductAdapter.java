/*
 * Shows home-screen product entries, optionally cut short by an "other" entry at a set position.
 * The constructor fixes the list, the cut-off position and the icon style. getItemCount and
 * onBindViewHolder both read moreIndex, so products at or past that position are not shown. Taps
 * go to the listener given to setListener, which learns either a product position or that the
 * "other" entry was tapped.
 */
package com.w38s.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.app.model.CategoryItem;
import com.w38s.utils.RoundedCornersTransform;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class HomeProductAdapter extends RecyclerView.Adapter<HomeProductAdapter.ProductHolder> {
    /**
     * Shared with the caller rather than copied; the constructor reads its size once to check
     * moreIndex.
     */
    private ArrayList<CategoryItem> products;
    private OnProductClickListener listener;
    private boolean circleIcon;
    /**
     * Zero means no cut-off, and the constructor also turns any index past the end into zero.
     */
    private int moreIndex;

    public HomeProductAdapter(ArrayList<CategoryItem> products, int moreIndex,
                              boolean circleIcon) {
        this.products = products;
        // With 10 products, moreIndex 7 is kept, while 10 or 12 become 0 and every item is shown.
        // The list must be non-null here, as size() is called on it.
        if (moreIndex < products.size()) {
            this.moreIndex = moreIndex;
        } else {
            this.moreIndex = 0;
        }
        this.circleIcon = circleIcon;
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_list_item_product, parent, false);
        return new ProductHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, final int position) {
        // A non-zero moreIndex turns that position into an "other" entry
        if (this.moreIndex != 0 && position == (this.moreIndex)) {
            // Both image views are set on each bind, because a recycled row may come from either
            // branch.
            holder.imageView.setVisibility(View.VISIBLE);
            holder.secondaryImageView.setVisibility(View.GONE);
            holder.imageView.setImageDrawable(holder.imageView.getContext().getResources()
                    .getDrawable(R.drawable.ic_more_horiz_black_24dp));
            holder.productNameView.setText(R.string.other);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener must be set before a row is tapped, as it is called without a
                    // check.
                    listener.onMoreClick(position);
                }
            });
        } else {
            // Shows image_default while loading and image_broken if the image fails to load.
            RequestCreator creator = Picasso.get().load(products.get(position).getImage());
            creator.placeholder(R.drawable.image_default);
            creator.error(R.drawable.image_broken);

            // Without circle icons, the picture loads into the secondary view with rounded corners
            // instead of the circle view.
            if (circleIcon) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.secondaryImageView.setVisibility(View.GONE);

                creator.into(holder.imageView);
            } else {
                holder.imageView.setVisibility(View.GONE);
                holder.secondaryImageView.setVisibility(View.VISIBLE);

                creator.transform(new RoundedCornersTransform(15, 0));
                creator.into(holder.secondaryImageView);
            }

            holder.productNameView.setText(products.get(position).getName());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the position captured at bind time, which indexes the products list
                    // directly.
                    listener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (products == null) return 0;

        // With moreIndex 7 this gives 8 rows: positions 0 to 6 are products and 7 is "other", so
        // products from index 7 on are not shown. With moreIndex 0 every product gets a row.
        return this.moreIndex == 0 ? this.products.size() : this.moreIndex + 1;
    }

    /**
     * One holder serves both icon styles; onBindViewHolder shows one image view and hides the
     * other.
     */
    class ProductHolder extends RecyclerView.ViewHolder {
        CircleImageView imageView;
        ImageView secondaryImageView;
        TextView productNameView;

        ProductHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            secondaryImageView = itemView.findViewById(R.id.imageView2);
            productNameView = itemView.findViewById(R.id.product);
        }
    }

    public void setListener(OnProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * onMoreClick receives the position of the "other" row, which equals moreIndex.
     */
    public interface OnProductClickListener {
        void onItemClick(int position);

        void onMoreClick(int position);
    }
}
