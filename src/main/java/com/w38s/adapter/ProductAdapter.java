/*
 * Binds a list of Product items into product_list rows for a RecyclerView, and each row holds a
 * grid layout and a list layout of which only one is shown. Two flags taken from preferences
 * decide the look. gridMode, read from the show-images setting, controls whether thumbnails load
 * through Picasso and which buy button appears. viewMode picks grid or list and is forced to
 * "list" whenever images are off. The list changes only through insertProduct, addProduct,
 * removeProduct and clearProducts, each of which notifies the RecyclerView, while setGridMode
 * rebinds every row; taps reach a ProductClickListener as adapter positions that getProduct maps
 * back to items.
 */
package com.w38s.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.app.model.Product;
import com.app.model.AppPreferences;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    /**
     * Null until setClickListener is called; rows bound while it is null get no click handlers at
     * all.
     */
    private ProductClickListener clickListener;
    private ArrayList<Product> products = new ArrayList<>();
    /**
     * Shared by every grid row: null until the first grid bind has measured its image area, then
     * reused so each image area gets the same square size.
     */
    private LinearLayout.LayoutParams gridLayoutParams;
    /**
     * True when images are shown; it decides whether images load and which of buyButton2 and
     * buyButton3 is visible.
     */
    private boolean gridMode;
    /**
     * Compared against "grid" in onBindViewHolder; any other value, including "list", shows the
     * list layout.
     */
    private String viewMode;
    private AppPreferences settings;


    /**
     * Holds the views of both layout variants, so a bind switches between grid and list by
     * visibility alone without inflating another layout.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        LinearLayout gridLayout;
        RelativeLayout listLayout;
        RelativeLayout imageLayout;
        ImageView image;
        ImageView image2;
        TextView voucher;
        TextView provider;
        TextView product;
        TextView price;
        TextView price2;
        TextView provider2;
        TextView voucher2;
        ImageView shipping;
        ImageView shipping2;
        MaterialButton buyButton;
        ImageButton buyButton2;
        MaterialButton buyButton3;
        // Picasso holds a Target only weakly, so the holder keeps the one of its pending image.
        Target imageLoader;

        ProductViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.materialCardView);
            gridLayout = itemView.findViewById(R.id.grid);
            listLayout = itemView.findViewById(R.id.list);

            imageLayout = itemView.findViewById(R.id.imageLayout);
            image = itemView.findViewById(R.id.image);
            image2 = itemView.findViewById(R.id.image2);
            voucher = itemView.findViewById(R.id.voucher);
            provider = itemView.findViewById(R.id.provider);
            product = itemView.findViewById(R.id.product);
            price = itemView.findViewById(R.id.price);
            provider2 = itemView.findViewById(R.id.provider2);
            voucher2 = itemView.findViewById(R.id.voucher2);
            price2 = itemView.findViewById(R.id.price2);
            shipping = itemView.findViewById(R.id.shipping);
            shipping2 = itemView.findViewById(R.id.shipping2);
            buyButton = itemView.findViewById(R.id.buttonBuy);
            buyButton2 = itemView.findViewById(R.id.buttonBuy2);
            buyButton3 = itemView.findViewById(R.id.buttonBuy3);
        }
    }

    /**
     * Reads the preferences once: with show-images off, viewMode becomes "list" whatever product
     * layout is stored, and it changes again only through setGridMode.
     */
    public ProductAdapter(Context context) {
        super();

        settings = AppPreferences.getInstance(context);
        gridMode = settings.getShowImages();
        viewMode = gridMode ? settings.getProductLayout() : "list";
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    /**
     * Inserts an item into the list.
     * @param position The position to insert the item at.
     * @param product The product data source.
     */
    public void insertProduct(int position, Product product) {
        // ArrayList.add throws IndexOutOfBoundsException for a position below zero or above the
        // current size, before any notification is sent.
        products.add(position, product);

        notifyItemInserted(position);
    }

    /**
     * An item click listener.
     * @param clickListener A click listener for this adapter instance.
     */
    public void setClickListener(ProductClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        Product product = products.get(position);

        if (viewMode.equals("grid")) {
            // Before the params exist, each grid bind posts its own runnable; if several rows bind
            // before the first one runs, each runnable builds new params and the last to run is
            // the one kept.
            if (gridLayoutParams == null) {
                // Once the image area has been measured, make it as tall
                // as it is wide and reuse these params for every item.
                holder.cardView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The height passed is the measured width, so an image area 320 px wide
                        // becomes 320 by 320.
                        gridLayoutParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        holder.imageLayout.getWidth());

                        holder.imageLayout.setLayoutParams(gridLayoutParams);
                    }
                });
            } else {
                holder.imageLayout.setLayoutParams(gridLayoutParams);
            }

            // Both visibilities are set on every bind because a recycled holder may still show the
            // other variant.
            holder.gridLayout.setVisibility(View.VISIBLE);
            holder.listLayout.setVisibility(View.GONE);
        }
        else {
            holder.listLayout.setVisibility(View.VISIBLE);
            holder.gridLayout.setVisibility(View.GONE);
        }

        // Labels are chosen in order, product id prefixes first and then name prefixes, and the
        // first match wins: an id starting with "donasi" gets the donation label even if the name
        // starts with "bayar". Names are lowercased before the check, so "Cek" and "CEK" match
        // too, and both label-bearing buttons get the same text whichever mode is active.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            holder.buyButton.setText(R.string.rent);
            holder.buyButton3.setText(R.string.rent);
        }
        else if (product.getProductId().startsWith("donasi")) {
            holder.buyButton.setText(R.string.donation);
            holder.buyButton3.setText(R.string.donation);
        }
        else if (product.getName().toLowerCase().startsWith("cek")) {
            holder.buyButton.setText(R.string.cek);
            holder.buyButton3.setText(R.string.cek);
        }
        else if (product.getName().toLowerCase().startsWith("bayar")) {
            holder.buyButton.setText(R.string.bayar);
            holder.buyButton3.setText(R.string.bayar);
        }
        else {
            holder.buyButton.setText(R.string.buy);
            holder.buyButton3.setText(R.string.buy);
        }

        // Images load only in grid mode; otherwise both image views are hidden and no request is
        // made.
        if (gridMode) {
            final Context context = holder.image.getContext();

            // Show the placeholder while the image loads.
            holder.image.setImageDrawable(context.getDrawable(R.drawable.image_default));
            holder.image2.setImageDrawable(context.getDrawable(R.drawable.image_default));

            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);

            String url = product.getImageThumbnail();

            // One Target fills both image views with the same bitmap, or with the broken-image
            // drawable on failure, so each bind makes a single request.
            Target imageLoader = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.image.setImageBitmap(bitmap);
                    holder.image2.setImageBitmap(bitmap);
                }

                @Override
                public void onPrepareLoad(Drawable errorDrawable) { }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    holder.image.setImageDrawable(context.getDrawable(R.drawable.image_broken));
                    holder.image2.setImageDrawable(context.getDrawable(R.drawable.image_broken));
                }
            };

            // A request still pending for the product that the holder showed before is cancelled,
            // so its image cannot overwrite this one.
            if (holder.imageLoader != null) {
                Picasso.get().cancelRequest(holder.imageLoader);
            }
            holder.imageLoader = imageLoader;

            // The request runs asynchronously, and the placeholder set above stays visible until a
            // callback arrives.
            Picasso.get()
                    .load(url)
                    .into(imageLoader);

            // With images on, buyButton2 is shown and buyButton3 hidden; the branch below flips
            // this, and buyButton's visibility is never changed in this method.
            holder.buyButton2.setVisibility(View.VISIBLE);
            holder.buyButton3.setVisibility(View.GONE);
        }
        else {
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.buyButton2.setVisibility(View.GONE);
            holder.buyButton3.setVisibility(View.VISIBLE);
        }

        // The product title comes from settings.findProduct, looked up by the product id, rather
        // than from the Product itself; provider2 joins that title and the provider as "Title /
        // Provider".
        holder.provider.setText(product.getProviderName());
        holder.product.setText(settings.findProduct(product.getProductId()).getName());
        holder.voucher.setText(product.getName());
        holder.price.setText(product.getPriceStr());
        holder.provider2.setText(settings.findProduct(product.getProductId()).getName() + " / " + product.getProviderName());
        holder.voucher2.setText(product.getName());
        holder.price2.setText(product.getPriceStr());

        // The shipping image
        if (product.getShipping() != 0) {
            holder.shipping.setVisibility(View.VISIBLE);
            holder.shipping2.setVisibility(View.VISIBLE);
        }
        else {
            holder.shipping.setVisibility(View.GONE);
            holder.shipping2.setVisibility(View.GONE);
        }

        // All three buy buttons report onBuyClick and the card reports onProductClick, so the
        // listener cannot tell which buy button was pressed.
        if (clickListener != null) {
            holder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The holder's current position, as items inserted or removed before it move
                    // it without a new bind.
                    clickListener.onProductClick(holder.getAdapterPosition());
                }
            });

            holder.buyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, when the
                    // holder is no longer bound to an item, so a listener that indexes with it
                    // must check for that value.
                    clickListener.onBuyClick(holder.getAdapterPosition());
                }
            });

            holder.buyButton2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickListener.onBuyClick(holder.getAdapterPosition());
                }
            });

            holder.buyButton3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clickListener.onBuyClick(holder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Adds an item to the bottom of the list.
     * @param product The product data source.
     */
    public void addProduct(Product product) {
        products.add(product);

        // The new item is the last one, at the count less one.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params resolve against it.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list, parent, false);

        return new ProductViewHolder(v);
    }

    /**
     * Recomputes viewMode from the stored product layout before rebinding every row;
     * gridLayoutParams is kept, so grid rows reuse the square size already measured.
     */
    public void setGridMode(boolean gridMode) {
        viewMode = gridMode ? settings.getProductLayout() : "list";
        this.gridMode = gridMode;

        notifyDataSetChanged();
    }

    /**
     * Clears the products list.
     */
    public void clearProducts() {
        // An empty list is left alone, so no needless full rebind is triggered.
        if (getItemCount() != 0) {
            products.clear();
            notifyDataSetChanged();
        }
    }

    public ProductClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Gets the product object for this position in the list.
     * @param position Position in the recycler view.
     * @return The selected product object.
     */
    public Product getProduct(int position) {
        // Positions from ProductClickListener callbacks index into this list; ArrayList.get throws
        // for any position outside zero to size less one, including -1.
        return products.get(position);
    }

    /**
     * Remove a product from the list.
     * @param index The item's index to remove.
     */
    public void removeProduct(int index) {
        // The item is removed before notifying so that the notifications describe a list that
        // already matches the data; the count passed for the changed range is the new full size.
        products.remove(index);

        notifyItemRemoved(index);
        // The range from the removed index to the end is refreshed so that later rows are bound
        // again at their shifted positions.
        notifyItemRangeChanged(index, products.size());
    }

    /**
     * Both callbacks receive the adapter position read at the moment of the click, not the one the
     * row was bound with.
     */
    public interface ProductClickListener {
        void onProductClick(int position);
        void onBuyClick(int position);
    }
}
