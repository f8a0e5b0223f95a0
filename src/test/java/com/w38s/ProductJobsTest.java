package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.paketkuotadata.apk.R;
import com.w38s.utils.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

public class ProductJobsTest extends ShopJobs {

    private SQLiteDatabase db() {
        return new DatabaseHelper(app).getReadableDatabase();
    }

    /** Scrolls a sheet or screen to its bottom, where the next page is asked. */
    private void scrollDown(NestedScrollView scroll, RecyclerView rv, int count) {
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        waitFor(() -> rv.getAdapter().getItemCount() == count);
    }

    @Test
    public void productDetailsShowTheVoucherItsSalesAndReviews() throws Exception {
        startUp("budi");
        // 14 sales of voucher 1 and 12 reviews of them
        JSONArray trx = server.store().list("transactions");
        JSONObject first = trx.getJSONObject(0);
        for (int i = 0; i < 12; i++) trx.put(new JSONObject(first.toString()).put("id", 200 + i));
        for (int i = 0; i < 12; i++) {
            server.store().list("testimonials").put(new JSONObject().put("id", 300 + i).put("transaction_id", 200 + i)
                    .put("username", "budi").put("name", "Budi").put("phone", "081234567890")
                    .put("message", "Ulasan " + i).put("is_published", true).put("date", "2020-03-01 10:00:00"));
        }
        ProductDetailsActivity details = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("id", 1));
        waitFor(() -> "14".equals(text(details.getWindow().getDecorView(), R.id.sold)));
        assertEquals("12", text(details.getWindow().getDecorView(), R.id.review));
        assertEquals("Pulsa", text(details.getWindow().getDecorView(), R.id.productName));
        assertEquals("Telkomsel 5.000", text(details.getWindow().getDecorView(), R.id.voucher));

        // favourite on and off
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(details.getString(R.string.added_to_favorites), toast());
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "favorites", "voucher_id=1", null));
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "favorites"));

        // the sold sheet and the reviews sheet, a page at a time
        details.findViewById(R.id.layoutSold).performClick();
        Dialog sold = ShadowDialog.getLatestDialog();
        RecyclerView buyers = sold.findViewById(R.id.recyclerView);
        waitFor(() -> buyers.getAdapter().getItemCount() == 10);
        settle();
        scrollDown(sold.findViewById(R.id.nestedScrollView), buyers, 14);
        sold.findViewById(R.id.close).performClick();
        details.findViewById(R.id.layoutReview).performClick();
        Dialog reviews = ShadowDialog.getLatestDialog();
        RecyclerView rv = reviews.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        settle();
        scrollDown(reviews.findViewById(R.id.nestedScrollView), rv, 12);

        // hide images: the screen starts again
        boolean images = session().getShowImages();
        menu(details, details.getString(images ? R.string.hide_images : R.string.show_images));
        assertEquals(!images, session().getShowImages());
        assertEquals(1, nextStarted(ProductDetailsActivity.class).getIntExtra("id", 0));

        // buy: the order sheet with the number the order screen passed on
        Intent fromList = new Intent(app, ProductDetailsActivity.class).putExtra("phoneNumber", "081234567890")
                .putExtra("productModel", details.product);
        ProductDetailsActivity again = open(ProductDetailsActivity.class, fromList);
        again.findViewById(R.id.buttonBuy).performClick();
        assertEquals("081234567890", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.phoneNumber));
    }

    @Test
    public void unknownOrMissingProductLeavesTheScreen() {
        startUp("budi");
        ProductDetailsActivity unknown = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("id", 999));
        waitFor(unknown::isFinishing);
        assertEquals("Produk tidak ditemukan", toast());
        ProductDetailsActivity none = open(ProductDetailsActivity.class, new Intent(app, ProductDetailsActivity.class));
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.error), toast());
    }

    private void favourite(int voucherId, String category, int provider) {
        ContentValues v = new ContentValues();
        v.put("product_id", category);
        v.put("provider_id", provider);
        v.put("voucher_id", voucherId);
        db().insert("favorites", null, v);
    }

    /** The user swipes the row away. */
    private void swipe(RecyclerView rv, int position) throws Exception {
        ItemTouchHelper helper = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
        }
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        row(rv, position);
        ((ItemTouchHelper.Callback) f.get(helper)).onSwiped(rv.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        settle();
    }

    private void undo(View root) {
        root.getRootView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void confirmDeleteAll(android.app.Activity activity) {
        menu(activity, activity.getString(R.string.delete_all));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void favouritesListSwipeUndoAndDeleteAll() throws Exception {
        startUp("budi");
        favourite(1, "pulsa", 1);
        favourite(6, "paket_data", 1);
        favourite(11, "aksesoris", 5);
        FavoritesActivity fav = open(FavoritesActivity.class, new Intent(app, FavoritesActivity.class).putExtra("animation", "left"));
        RecyclerView rv = fav.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);

        swipe(rv, 0);
        assertEquals(2, rv.getAdapter().getItemCount());
        undo(rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(3, DatabaseUtils.queryNumEntries(db(), "favorites"));
        swipe(rv, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "favorites"));

        confirmDeleteAll(fav);
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "favorites"));
        assertEquals(fav.getString(R.string.favorites_deleted_all), toast());
        FavoritesActivity empty = open(FavoritesActivity.class, nextStarted(FavoritesActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void shippingAddressesListSwipeUndoAndDeleteAll() throws Exception {
        startUp("budi");
        for (String name : new String[] {"Budi", "Sari"}) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("phone", "081234567890");
            v.put("province_id", 1);
            v.put("province", "Jawa Barat");
            v.put("city_id", 1);
            v.put("city", "Bandung");
            v.put("postal_code", "40111");
            v.put("address", "Jl. Merdeka 10");
            db().insert("shipping_address", null, v);
        }
        ShippingAddressActivity sa = open(ShippingAddressActivity.class, new Intent(app, ShippingAddressActivity.class));
        RecyclerView rv = sa.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        View newest = row(rv, 0);
        assertEquals("Sari", text(newest, R.id.shippingReceiver));
        assertEquals("Jl. Merdeka 10, Bandung, 40111 Jawa Barat", text(newest, R.id.shippingAddress));

        swipe(rv, 0);
        undo(rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        swipe(rv, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "shipping_address"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "shipping_address", "name='Budi'", null));

        confirmDeleteAll(sa);
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "shipping_address"));
        ShippingAddressActivity empty = open(ShippingAddressActivity.class, nextStarted(ShippingAddressActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
    }
}
