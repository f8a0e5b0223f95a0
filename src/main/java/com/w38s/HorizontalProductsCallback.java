/*
 * Handles the reply to a product request for one home-screen section. Each entry of
 * vouchers_by_id.results becomes a Product that is appended to the adapter passed in. Descriptions
 * are gathered by id and saved in the app preferences. Either reply path stops the shimmer
 * placeholder. The section is hidden when the outer or inner success flag is false, when a field
 * is missing, or when the JSON cannot be parsed.
 */
package com.w38s;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.model.AppPreferences;
import com.app.model.Product;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.adapter.ProductAdapter;
import com.w38s.utils.ApiClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a product section of the home screen (the horizontal strip and the grid) from the
 * vouchers_by_id reply; the whole section is hidden when the reply fails.
 */
class HorizontalProductsCallback implements ApiClient.ApiCallback {
    private final AppPreferences prefs;
    private final RecyclerView recyclerView;
    private final ShimmerFrameLayout shimmer;
    private final ProductAdapter adapter;
    private final View section;

    HorizontalProductsCallback(HomeActivity activity, RecyclerView recyclerView, ShimmerFrameLayout shimmer, ProductAdapter adapter, View section) {
        this.prefs = AppPreferences.getInstance(activity);
        this.recyclerView = recyclerView;
        this.shimmer = shimmer;
        this.adapter = adapter;
        this.section = section;
    }

    @Override
    public void onSuccess(String response) {
        // The list is shown and the shimmer is removed before any parsing. A reply that later
        // hides the section has already swapped out the placeholder.
        recyclerView.setVisibility(View.VISIBLE);
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);

        try {
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean("success")) {
                if (obj.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    JSONArray ar = obj.getJSONObject("vouchers_by_id").getJSONArray("results");
                    // Keys are the entry id as text, for example id 42 becomes "42". Entries
                    // without a description are left out.
                    Map<String, String> descriptions = new HashMap<>();

                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject o = ar.getJSONObject(i);
                        if (o.has("description")) {
                            descriptions.put(String.valueOf(o.getInt("id")), o.getString("description"));
                        }

                        Product product = new Product();
                        product.setId(o.getInt("id"));
                        product.setCode(o.getString("code"));
                        product.setName(o.getString("name"));
                        product.setImageThumbnail(o.getString("image_thumbnail"));
                        product.setPrice(o.getInt("price"));
                        product.setPriceStr(o.getString("price_str"));
                        product.setShipping(o.getInt("shipping"));
                        product.setWeight(o.getInt("weight"));
                        product.setMinQty(o.getInt("min_qty"));
                        product.setMaxQty(o.getInt("max_qty"));
                        product.setProductId(o.getString("product_id"));
                        // A missing provider object or any absent field throws JSONException and
                        // hides the section. Products added before the failing entry remain in the
                        // adapter.
                        product.setProviderId(o.getJSONObject("provider").getInt("id"));
                        product.setProviderName(o.getJSONObject("provider").getString("name"));

                        adapter.addProduct(product);
                    }
                    // The save call is skipped when no entry carried a description.
                    if (descriptions.size() > 0) prefs.saveVoucherDescriptions(descriptions);
                } else section.setVisibility(View.GONE);
            } else section.setVisibility(View.GONE);
        } catch (JSONException e) {
            section.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String error) {
        shimmer.stopShimmer();
        // The shimmer is stopped, but its visibility is left as it was. Only the section is
        // hidden.
        section.setVisibility(View.GONE);
    }
}
