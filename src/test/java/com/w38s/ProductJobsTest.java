/*
 * Robolectric tests for the product details screen, the favourites list and the shipping-address
 * list. Each test seeds data first, either in the server store it inherits from ShopJobs or as
 * local table rows through insertRow. It then opens a screen, waits with waitFor until the
 * asynchronous load has drawn, taps views, and checks text, table row counts, toasts and the next
 * started intent. The private helpers swipe, undo and confirmDeleteAll act out the list gestures.
 * swipe calls the ItemTouchHelper callback directly and then settles, while undo taps the snackbar
 * action and lets the main looper run on.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.app.model.Product;
import com.paketkuotadata.apk.R;
import com.w38s.adapter.ProductAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

public class ProductJobsTest extends ShopJobs {

    @Test
    public void productDetailsShowTheVoucherItsSalesAndReviews() throws Exception {
        // Every test here begins from a signed-in account, either directly or through
        // favourites().
        startSignedIn("budi");
        // 14 sales of voucher 1 and 12 reviews of them
        JSONArray trx = server.store().list("transactions");
        // Each copy is parsed from the first transaction's JSON text, so setting its id leaves the
        // original untouched. The store starts with 2 sales of voucher 1, so these 12 copies (ids
        // 200 to 211) bring the sold count to 14.
        JSONObject first = trx.getJSONObject(0);
        for (int i = 0; i < 12; i++) trx.put(new JSONObject(first.toString()).put("id", 200 + i));
        for (int i = 0; i < 12; i++) {
            // Review i points at transaction 200 + i, so every one of the 12 reviews belongs to
            // one of the copied sales.
            server.store().list("testimonials").put(new JSONObject().put("id", 300 + i).put("transaction_id", 200 + i)
                    .put("username", "budi").put("name", "Budi").put("phone", "081234567890")
                    .put("message", "Ulasan " + i).put("is_published", true).put("date", "2020-03-01 10:00:00"));
        }
        ProductDetailsActivity details = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("id", 1));
        // The details arrive asynchronously, so the test waits on the sold count and reads the
        // other fields only after that.
        waitFor(() -> "14".equals(text(details, R.id.sold)));
        assertEquals("12", text(details, R.id.review));
        assertEquals("Pulsa", text(details, R.id.productName));
        assertEquals("Telkomsel 5.000", text(details, R.id.voucher));

        // favourite on and off
        details.findViewById(R.id.buttonFavorite).performClick();
        // The first tap writes one favourites row keyed by voucher 1, and the second tap removes
        // it, which leaves the table empty.
        assertEquals(details.getString(R.string.added_to_favorites), toast());
        assertEquals(1, rowCount("favorites", "voucher_id=1"));
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(0, rowCount("favorites", null));

        // the sold sheet and the reviews sheet, a page at a time
        details.findViewById(R.id.layoutSold).performClick();
        // The latest dialog is the sheet that the tap on the sold block opened.
        Dialog sold = ShadowDialog.getLatestDialog();
        RecyclerView buyers = sold.findViewById(R.id.recyclerView);
        // The first page holds 10 buyers. Scrolling the sheet to its bottom loads the remaining 4
        // (10 + 4 = 14), and the reviews sheet below does the same with 10 + 2 = 12.
        waitFor(() -> buyers.getAdapter().getItemCount() == 10);
        scrollToBottom(sold.findViewById(R.id.nestedScrollView));
        waitFor(() -> buyers.getAdapter().getItemCount() == 14);
        sold.findViewById(R.id.close).performClick();
        details.findViewById(R.id.layoutReview).performClick();
        Dialog reviews = ShadowDialog.getLatestDialog();
        RecyclerView rv = reviews.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        scrollToBottom(reviews.findViewById(R.id.nestedScrollView));
        waitFor(() -> rv.getAdapter().getItemCount() == 12);

        // hide images: the screen starts again
        boolean images = session().getShowImages();
        // The menu title depends on the current setting, so reading it first lets the step work
        // whichever way the session starts. Toggling the setting restarts the screen with the same
        // product id.
        menu(details, details.getString(images ? R.string.hide_images : R.string.show_images));
        assertEquals(!images, session().getShowImages());
        assertEquals(1, nextStarted(ProductDetailsActivity.class).getIntExtra("id", 0));

        // buy: the order sheet with the number the order screen passed on
        Intent fromList = new Intent(app, ProductDetailsActivity.class).putExtra("phoneNumber", "081234567890")
                .putExtra("productModel", details.product);
        // This intent carries the phone number and the already loaded product, as an opening from
        // the order list would. The buy sheet must show that number.
        ProductDetailsActivity again = open(ProductDetailsActivity.class, fromList);
        again.findViewById(R.id.buttonBuy).performClick();
        assertEquals("081234567890", text(ShadowDialog.getLatestDialog(), R.id.phoneNumber));
    }

    @Test
    public void aDescriptionWithPercentAndHashShowsWhole() throws Exception {
        startSignedIn("budi");
        // A percent sign and a hash mark are special in percent-encoded and fragment parts of page
        // data, so the test checks that the whole string reaches the page.
        String description = "<p>Diskon 10% untuk #pelanggan baru</p>";
        server.store().voucher(1).put("description", description);
        ProductDetailsActivity details = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("id", 1));
        waitFor(() -> details.findViewById(R.id.description).getVisibility() == View.VISIBLE);
        assertTrue(shownPage(details.findViewById(R.id.webView)).contains(description));
        // the next visit shows the saved copy at once
        ProductDetailsActivity again = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("productModel", details.product));
        assertTrue(shownPage(again.findViewById(R.id.webView)).contains(description));
    }

    @Test
    public void aSoldRowThatShowedAGuestShowsARegisteredBuyerPlain() throws Exception {
        startSignedIn("budi");
        JSONArray trx = server.store().list("transactions");
        // This adds one sale under a different username, making 3 sales of voucher 1. The loop
        // below finds whichever row shows the guest label.
        trx.put(new JSONObject(trx.getJSONObject(0).toString()).put("id", 200).put("username", "tamu"));
        ProductDetailsActivity details = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("id", 1));
        waitFor(() -> "3".equals(text(details, R.id.sold)));
        details.findViewById(R.id.layoutSold).performClick();
        RecyclerView buyers = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        waitFor(() -> buyers.getAdapter().getItemCount() == 3);
        int guest = 0;
        while (!details.getString(R.string.guest).equals(text(row(buyers, guest), R.id.user))) guest++;
        // Any row other than the guest row serves as the registered buyer, and its tint is taken
        // as the plain style.
        int registered = guest == 0 ? 1 : 0;
        View plain = row(buyers, registered);
        ColorStateList plainTint = plain.findViewById(R.id.left).getBackgroundTintList();
        // scrolling: the guest's row is bound to the registered buyer
        RecyclerView.ViewHolder holder = buyers.getChildViewHolder(row(buyers, guest));
        ((RecyclerView.Adapter) buyers.getAdapter()).onBindViewHolder(holder, registered);
        // Nothing from the guest styling may remain: the tint must match the plain row, and the
        // icon must not be the help icon.
        assertEquals(plainTint, holder.itemView.findViewById(R.id.left).getBackgroundTintList());
        assertNotEquals(R.drawable.ic_help_outline_black_24dp,
                shadowOf(((ImageView) holder.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unknownOrMissingProductLeavesTheScreen() {
        startSignedIn("budi");
        ProductDetailsActivity unknown = open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("id", 999));
        // An unknown id is refused only once the server answers, so the test waits for the finish.
        // With neither an id nor a product, the screen finishes at once without a wait.
        waitFor(unknown::isFinishing);
        assertEquals("Produk tidak ditemukan", toast());
        ProductDetailsActivity none = open(ProductDetailsActivity.class, new Intent(app, ProductDetailsActivity.class));
        assertTrue(none.isFinishing());
        assertEquals(none.getString(R.string.error), toast());
    }

    /** The user swipes the row away. */
    private void swipe(RecyclerView rv, int position) throws Exception {
        // The helper is found among the item decorations, where an attached ItemTouchHelper
        // appears. The last match wins.
        ItemTouchHelper helper = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rv.getItemDecorationAt(i);
        }
        // The callback is read by reflection and called directly with a left swipe, instead of
        // driving touch events.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        // Fetching the row first makes sure the holder for that position exists, because
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        row(rv, position);
        ((ItemTouchHelper.Callback) f.get(helper)).onSwiped(rv.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        settle();
    }

    private void undo(View root) {
        // The snackbar is attached to the window, not to the list, so its action is searched from
        // the root view. The one-second idle lets the undo take effect.
        root.getRootView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void confirmDeleteAll(android.app.Activity activity) {
        menu(activity, activity.getString(R.string.delete_all));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The favourites screen of three saved vouchers (pulsa, data package, cable), once their rows have come. */
    private FavoritesActivity favourites() {
        startSignedIn("budi");
        // The three favourites use different products and providers: vouchers 1 and 6 under
        // provider 1, and voucher 11 under provider 5.
        insertRow("favorites", "product_id", "pulsa", "provider_id", 1, "voucher_id", 1);
        insertRow("favorites", "product_id", "paket_data", "provider_id", 1, "voucher_id", 6);
        insertRow("favorites", "product_id", "aksesoris", "provider_id", 5, "voucher_id", 11);
        FavoritesActivity fav = open(FavoritesActivity.class, new Intent(app, FavoritesActivity.class).putExtra("animation", "left"));
        // The rows load asynchronously, so callers get the screen only once all 3 rows are shown.
        waitFor(() -> ((RecyclerView) fav.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        return fav;
    }

    @Test
    public void favouritesListSwipeUndoAndDeleteAll() throws Exception {
        FavoritesActivity fav = favourites();
        RecyclerView rv = fav.findViewById(R.id.recyclerView);

        swipe(rv, 0);
        // A swipe removes the row from the list at once, but the table row stays until the
        // snackbar runs out. After the undo the list is back to 3 and the table still holds 3
        // rows.
        assertEquals(2, rv.getAdapter().getItemCount());
        undo(rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(3, rowCount("favorites", null));
        swipe(rv, 0);
        // Five seconds without an undo let the snackbar expire, and only then is the row deleted
        // from the table (3 → 2).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, rowCount("favorites", null));

        confirmDeleteAll(fav);
        assertEquals(0, rowCount("favorites", null));
        assertEquals(fav.getString(R.string.favorites_deleted_all), toast());
        // After deleting everything the screen starts itself again. Opening that intent shows the
        // empty view.
        FavoritesActivity empty = open(FavoritesActivity.class, nextStarted(FavoritesActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aRowBelowAFavouritePutBackByUndoOpensItsOwnProduct() throws Exception {
        RecyclerView rv = favourites().findViewById(R.id.recyclerView);
        swipe(rv, 0);
        undo(rv);
        // After the undo, row 1 must still open the product the adapter holds at position 1, so
        // list positions and products stay matched.
        row(rv, 1).findViewById(R.id.materialCardView).performClick();
        assertEquals(((ProductAdapter) rv.getAdapter()).getProduct(1).getId(),
                ((Product) nextStarted(ProductDetailsActivity.class).getSerializableExtra("productModel")).getId());
    }

    @Test
    public void shippingAddressesListSwipeUndoAndDeleteAll() throws Exception {
        startSignedIn("budi");
        for (String name : new String[] {"Budi", "Sari"}) {
            insertRow("shipping_address", "name", name, "phone", "081234567890", "province_id", 1, "province", "Jawa Barat",
                    "city_id", 1, "city", "Bandung", "postal_code", "40111", "address", "Jl. Merdeka 10");
        }
        ShippingAddressActivity sa = open(ShippingAddressActivity.class, new Intent(app, ShippingAddressActivity.class));
        RecyclerView rv = sa.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        View newest = row(rv, 0);
        // The row inserted last comes first. The address line joins street, city, postal code and
        // province, as in "Jl. Merdeka 10, Bandung, 40111 Jawa Barat".
        assertEquals("Sari", text(newest, R.id.shippingReceiver));
        assertEquals("Jl. Merdeka 10, Bandung, 40111 Jawa Barat", text(newest, R.id.shippingAddress));

        swipe(rv, 0);
        undo(rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        swipe(rv, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, rowCount("shipping_address", null));
        // The remaining row is the one inserted first, which shows that the swipe at position 0
        // removed the newest row.
        assertEquals(1, rowCount("shipping_address", "name='Budi'"));

        confirmDeleteAll(sa);
        assertEquals(0, rowCount("shipping_address", null));
        ShippingAddressActivity empty = open(ShippingAddressActivity.class, nextStarted(ShippingAddressActivity.class));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void twoQuickSwipesDeleteBothShippingAddresses() throws Exception {
        startSignedIn("budi");
        // Pausing the Choreographer freezes animation frames, so the second swipe arrives while
        // the first snackbar is still sliding in.
        ShadowChoreographer.setPaused(true); // the second swipe comes while the first snackbar still slides in
        insertRow("shipping_address", "name", "Budi");
        insertRow("shipping_address", "name", "Sari");
        ShippingAddressActivity sa = open(ShippingAddressActivity.class, new Intent(app, ShippingAddressActivity.class));
        RecyclerView rv = sa.findViewById(R.id.recyclerView);
        swipe(rv, 0);
        swipe(rv, 0);
        // The test settles 100 times in small steps instead of taking one long idle, so that both
        // snackbars' timeouts run and both deletions reach the table.
        for (int i = 0; i < 100; i++) settle(); // 10 s of the snackbars' time, a step at a time
        assertEquals(0, rowCount("shipping_address", null));
    }
}
