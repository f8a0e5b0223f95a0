/*
 * Robolectric tests that drive the order screen, OrderActivity, and its dialogs against the server
 * and session helpers inherited from ShopJobs. Each test signs in, opens a category through
 * orderScreen, acts on views, and then asserts on shown text, started intents and the server
 * store's accounts and transactions. cableSheet, shippingStep, pick, typeAddress and
 * couriersAfterNext chain the shipped-goods flow: quantity step, then shipping step, then courier
 * list, then order details. voucherPictures and picture put thumbnails into Picasso before the
 * picture tests rebind rows while holding the server object's monitor. Contacts answers every
 * contacts query with one prepared cursor, for the contact picker.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.model.Product;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.paketkuotadata.apk.R;
import com.squareup.picasso.Picasso;
import com.w38s.adapter.ProductAdapter;
import com.w38s.services.W38sMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;

/**
 * Inherits app, server and the screen helpers (open, waitFor, settle, row, text, inputError,
 * nextStarted) from ShopJobs. Every test here calls startSignedIn before it opens any screen.
 */
public class OrderJobsTest extends ShopJobs {

    /**
     * Opens the screen with the category in the "key" extra. It then blocks until the session
     * holds vouchers for that key and a non-empty validator list, so the list and the field checks
     * exist before the test types anything. settle then lets the queued main-looper work run.
     */
    private OrderActivity orderScreen(String key) {
        OrderActivity order = open(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("key", key));
        waitFor(() -> session().getVouchers(key).size() > 0 && session().getValidators().length() > 0);
        settle();
        return order;
    }

    /**
     * Joins each product name with a trailing ';'. Two products give "A;B;" and an empty list
     * gives "", which lets a whole ordering be compared in one assertion.
     */
    private static String names(RecyclerView rv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            b.append(((com.w38s.adapter.ProductAdapter) rv.getAdapter()).getProduct(i).getName()).append(';');
        }
        return b.toString();
    }

    /**
     * Typing a number picks the provider by its prefix, and the sort and image buttons then
     * reorder and redraw the same rows.
     */
    @Test
    public void aTypedNumberPicksTheProviderAndListsItsVouchers() throws Exception {
        startSignedIn("budi");
        OrderActivity order = orderScreen("pulsa");
        RecyclerView list = order.findViewById(R.id.recyclerView);
        AutoCompleteTextView provider = order.findViewById(R.id.provider);
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("0856123456");
        assertEquals("Indosat", provider.getText().toString());
        // The starting order follows the saved sort flag. By price, 5.000 comes before 10.000. By
        // name, "Indosat 10.000" sorts before "Indosat 5.000" because '1' precedes '5' in text.
        boolean byPrice = session().getSort();
        assertEquals(byPrice ? "Indosat 5.000;Indosat 10.000;" : "Indosat 10.000;Indosat 5.000;", names(list));
        order.findViewById(R.id.sort).performClick();
        // The toast names the mode just switched to: sort_by_name when the list was by price, and
        // sort_by_low_price otherwise.
        assertEquals(order.getString(byPrice ? R.string.sort_by_name : R.string.sort_by_low_price), toast());
        assertEquals(byPrice ? "Indosat 10.000;Indosat 5.000;" : "Indosat 5.000;Indosat 10.000;", names(list));
        boolean images = session().getShowImages();
        // The row's image visibility tracks the session's show-images flag. The toggle flips the
        // stored flag and redraws the bound rows, so row 0's visibility inverts.
        assertEquals(images ? View.VISIBLE : View.GONE, row(list, 0).findViewById(R.id.image).getVisibility());
        order.findViewById(R.id.showHideImage).performClick();
        assertEquals(!images, session().getShowImages());
        assertEquals(images ? View.GONE : View.VISIBLE, row(list, 0).findViewById(R.id.image).getVisibility());

        // the dropdown: XL
        provider.getOnItemClickListener().onItemClick(null, null, 2, 2);
        // Choosing dropdown position 2, with id 2, replaces the list with that provider's single
        // voucher even though the typed number named another provider.
        assertEquals("XL 10.000;", names(list));
        row(list, 0).findViewById(R.id.materialCardView).performClick();
        // Tapping a card passes the typed phone and the row's product, as a Serializable extra, to
        // the details screen.
        Intent details = nextStarted(ProductDetailsActivity.class);
        assertEquals("0856123456", details.getStringExtra("phoneNumber"));
        assertEquals(5, ((Product) details.getSerializableExtra("productModel")).getId());

        // the contact picker fills the number
        MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
        contact.addRow(new Object[] {"081298765432"});
        // Registers Contacts under the contacts authority so that the activity's query of the
        // picked URI returns the prepared cursor.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts(contact));
        // The end icon belongs to the TextInputLayout that sits two parents above the EditText, so
        // it is found from there.
        TextInputLayout phoneLayout = (TextInputLayout) order.findViewById(R.id.phoneNumber).getParent().getParent();
        phoneLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The icon first asks for READ_CONTACTS. The grant is delivered with the request code the
        // activity itself used, read back from the shadow.
        order.onRequestPermissionsResult(shadowOf(order).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the activity start an ACTION_PICK for a result.
        Intent pick = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned data URI names phone row "1". Contacts ignores the URI and yields
        // "081298765432", which fills the field and re-derives the provider from the new prefix.
        shadowOf(order).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("081298765432", ((EditText) order.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals("Telkomsel", provider.getText().toString());

        // a number that matches no provider clears the picked one: sorting lists nothing, picking it again lists its vouchers
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("0999123456");
        // A prefix matching no provider empties both the provider field and the list.
        assertEquals("", provider.getText().toString());
        assertEquals("", names(list));
        // Sorting with no provider chosen still lists nothing.
        order.findViewById(R.id.sort).performClick();
        assertEquals("", names(list));
        // Scans for the dropdown entry with item id 1 instead of assuming its position, then
        // clicks it with that position and id.
        int telkomsel = 0;
        while (provider.getAdapter().getItemId(telkomsel) != 1) telkomsel++;
        provider.getOnItemClickListener().onItemClick(null, null, telkomsel, 1);
        assertTrue(names(list).startsWith("Telkomsel "));

        // pull to refresh fetches the vouchers again
        pullToRefresh(order);
        // Refreshing clears the session's vouchers for the key and restarts the screen with the
        // same key.
        assertEquals(0, session().getVouchers("pulsa").size());
        assertEquals("pulsa", nextStarted(OrderActivity.class).getStringExtra("key"));
    }

    /** Starts loading the picture with Picasso into an ImageView of the test's own. */
    private ImageView picture(String url) {
        // A detached ImageView serves as a Picasso target, both to fill Picasso's cache and to
        // tell when a picture has arrived.
        ImageView view = new ImageView(app);
        Picasso.get().load(url).into(view);
        return view;
    }

    /**
     * Assumes Picasso set a BitmapDrawable. assertSame on the bitmaps then shows that two views
     * received one cached bitmap object.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The order screen's list of pulsa vouchers with their pictures; the first two pictures have come, the first is then dropped from Picasso's cache. */
    private RecyclerView voucherPictures() {
        // Images are switched on before the screen opens, so the bound rows request their
        // thumbnails.
        session().setShowImages(true);
        OrderActivity order = orderScreen("pulsa");
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        RecyclerView list = order.findViewById(R.id.recyclerView);
        ProductAdapter adapter = (ProductAdapter) list.getAdapter();
        // Loads the first two thumbnails and waits for each on a moving clock, so both are in
        // Picasso's cache.
        for (int i = 0; i < 2; i++) {
            ImageView loaded = picture(adapter.getProduct(i).getImageThumbnail());
            waitForMovingClock(() -> loaded.getDrawable() != null);
        }
        // Dropping the first thumbnail from the cache forces its next request to go to the server
        // again.
        Picasso.get().invalidate(adapter.getProduct(0).getImageThumbnail());
        return list;
    }

    @Test
    public void aPictureStillComingForARowIsShownWhenMemoryIsCollected() {
        startSignedIn("budi");
        RecyclerView list = voucherPictures();
        // The holder of row 1, which is rebound below to product 0.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, 1));
        ImageView first;
        // The rebind and the second request for the first picture both happen while the test holds
        // the server object's monitor. The picture is awaited only after the lock is released.
        synchronized (server) {
            ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(holder, 0);
            // Calls System.gc repeatedly until a fresh, weakly held object is cleared, which
            // proves a collection ran while the row's picture was still pending.
            WeakReference<Object> collected = new WeakReference<>(new Object());
            waitFor(() -> {
                System.gc();
                return collected.get() == null;
            });
            first = picture(((ProductAdapter) list.getAdapter()).getProduct(0).getImageThumbnail());
        }
        waitForMovingClock(() -> first.getDrawable() != null);
        // The row's image must end up with the same bitmap that the separate request for that URL
        // received.
        assertSame(bitmapOf(first), bitmapOf(holder.itemView.findViewById(R.id.image)));
    }

    @Test
    public void aRowBoundAgainBeforeItsPictureCameKeepsThePictureOfItsNewProduct() {
        startSignedIn("budi");
        RecyclerView list = voucherPictures();
        // The second thumbnail is still cached, so this view fills from the cache.
        ImageView second = picture(((ProductAdapter) list.getAdapter()).getProduct(1).getImageThumbnail());
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, 1));
        ImageView first;
        // The holder is bound to product 0, whose picture is delayed, and then back to product 1.
        // When the delayed picture arrives, it must not replace product 1's.
        synchronized (server) {
            // scrolling: the row is bound to the first voucher, whose picture does not come yet, then to its own again
            ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(holder, 0);
            ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(holder, 1);
            first = picture(((ProductAdapter) list.getAdapter()).getProduct(0).getImageThumbnail());
        }
        waitForMovingClock(() -> first.getDrawable() != null);
        // The row shows the second product's cached bitmap, not the late first picture.
        assertSame(bitmapOf(second), bitmapOf(holder.itemView.findViewById(R.id.image)));
    }

    @Test
    public void aVoucherDescriptionWithPercentAndHashIsShownWhole() throws Exception {
        JSONArray vouchers = server.store().list("vouchers");
        // Every voucher in the server store gets a description containing '%' and '#' before
        // sign-in, so the session loads these descriptions.
        for (int i = 0; i < vouchers.length(); i++) vouchers.getJSONObject(i).put("description", "<p>Bonus 10% kuota #hemat</p>");
        startSignedIn("budi");
        OrderActivity order = orderScreen("pulsa");
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        row(order.findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonBuy).performClick();
        // The buy dialog's web view must hold the whole paragraph, including the text after '%'
        // and '#'.
        assertTrue(shownPage(ShadowDialog.getLatestDialog().findViewById(R.id.webView)).contains("<p>Bonus 10% kuota #hemat</p>"));
    }

    @Test
    public void aPaymentRowThatShowedADisabledMethodCanBePickedForAnEnabledOne() throws Exception {
        // Marks the third payment method, at index 2, as disabled in the server store before the
        // session loads it.
        server.store().payments().getJSONObject(2).put("disabled", true);
        startSignedIn("budi");
        OrderActivity order = orderScreen("pulsa");
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        row(order.findViewById(R.id.recyclerView), 0).findViewById(R.id.buttonBuy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectedPaymentLayout).performClick();
        RecyclerView methods = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // scrolling: the disabled method's row is bound to an enabled one
        RecyclerView.ViewHolder holder = methods.getChildViewHolder(row(methods, 2));
        assertFalse(holder.itemView.isEnabled());
        ((RecyclerView.Adapter) methods.getAdapter()).onBindViewHolder(holder, 1);
        assertTrue(holder.itemView.isEnabled());
    }

    @Test
    public void barcodeScanFillsTheCustomerIdOnTheNamedSite() throws Exception {
        startSignedIn("budi");
        // The first opening and closing lets the session load the token_pln data. The reopening
        // below does not wait for it.
        orderScreen("token_pln").finish();
        // the site the code names
        session().getPreferences().edit().putString("site_url", "https://reseller.example").commit();
        resetPreferences();
        OrderActivity order = open(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("key", "token_pln"));
        menu(order, "Scan Barcode");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera grant is delivered with request code 101, the code this test expects the
        // screen to use for scanning.
        order.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan.isShowing());
        // A CODE_128 result carrying only text, with no raw bytes or points, must fill the
        // customer ID and close the scan dialog.
        order.handleResult(new Result("53123456789", null, null, BarcodeFormat.CODE_128));
        settle();
        assertEquals("53123456789", ((EditText) order.findViewById(R.id.customerID)).getText().toString());
        assertTrue(!scan.isShowing());
    }

    @Test
    public void placingAnOrderDebitsTheBalanceAndOpensTheTransaction() {
        startSignedIn("budi");
        OrderActivity order = orderScreen("pulsa");
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        RecyclerView list = order.findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.buttonBuy).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The buy sheet starts with the typed phone and the Saldo payment method.
        assertEquals("081234567890", text(sheet, R.id.phoneNumber));
        assertEquals("Saldo", text(sheet, R.id.selectedPaymentName));
        int price = ((com.w38s.adapter.ProductAdapter) list.getAdapter()).getProduct(0).getPrice();
        sheet.findViewById(R.id.buttonBuy).performClick();
        int id = nextStarted(TransactionDetailsActivity.class).getIntExtra("id", 0);
        assertTrue(order.isFinishing());
        // The assertion takes 250000 as the account's balance before the order. It must drop by
        // exactly the first voucher's price.
        assertEquals(250000 - price, server.store().account("budi").optInt("balance"));
        // The new transaction, looked up by the id from the started intent, stores the phone typed
        // on the order screen.
        assertEquals("081234567890", server.store().byId("transactions", id).optString("phone"));
    }

    /** The order sheet of goods that are shipped (the cable, voucher 11): its quantity step. */
    private Dialog cableSheet() {
        // The dropdown choice at position 0 with id 5 lists the shipped goods.
        OrderActivity order = orderScreen("aksesoris");
        ((AutoCompleteTextView) order.findViewById(R.id.provider)).getOnItemClickListener().onItemClick(null, null, 0, 5);
        RecyclerView list = order.findViewById(R.id.recyclerView);
        // Finds the row whose product id is 11. The last match wins, and cable stays -1 if no row
        // has that id.
        int cable = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (((com.w38s.adapter.ProductAdapter) list.getAdapter()).getProduct(i).getId() == 11) cable = i;
        }
        row(list, cable).findViewById(R.id.buttonBuy).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void goodsAreShippedToTheAddressByTheChosenCourier() throws Exception {
        startSignedIn("budi");
        // quantity: 1 to 10
        Dialog q = cableSheet();
        ((EditText) q.findViewById(R.id.quantity)).setText("11");
        // 11 is above the allowed range, so the error names it with {MIN} replaced by 1 and {MAX}
        // replaced by 10.
        q.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.quantity_helper).replace("{MIN}", "1").replace("{MAX}", "10"),
                inputError(q, R.id.quantity));
        ((EditText) q.findViewById(R.id.quantity)).setText("2");
        q.findViewById(R.id.next).performClick();
        settle();

        // shipping: every field is checked, then the stand-in's couriers and costs
        Dialog s = ShadowDialog.getLatestDialog();
        // Pressing next with empty fields reports the postal-code length and the missing recipient
        // name.
        s.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_postal_code_length),
                inputError(s, R.id.kodePos));
        assertEquals(app.getString(R.string.error_recipient_name_empty),
                inputError(s, R.id.name));
        ((EditText) s.findViewById(R.id.name)).setText("Budi");
        ((EditText) s.findViewById(R.id.phoneNumber)).setText("+62 812-3456-7890");
        AutoCompleteTextView prov = s.findViewById(R.id.provinsi), city = s.findViewById(R.id.kota);
        prov.setText("Jawa Barat");
        // Position 0 picks the province and position 1 picks the city. Each position is also
        // passed as the item id.
        prov.getOnItemClickListener().onItemClick(null, null, 0, 0);
        city.setText("Bogor");
        city.getOnItemClickListener().onItemClick(null, null, 1, 1);
        ((EditText) s.findViewById(R.id.kodePos)).setText("16111");
        ((EditText) s.findViewById(R.id.alamat)).setText("Jl. Pajajaran 1");
        ((android.widget.CompoundButton) s.findViewById(R.id.saveAddress)).setChecked(true);
        // Waits for a new dialog that has a list, because the courier request runs before the list
        // appears.
        s.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null
                && ShadowDialog.getLatestDialog() != s);
        Dialog couriers = ShadowDialog.getLatestDialog();
        RecyclerView cl = couriers.findViewById(R.id.recyclerView);
        assertEquals(2, cl.getAdapter().getItemCount());
        View jne = row(cl, 0);
        assertEquals("JNE REG", text(jne, R.id.name));
        // The rupiah formatting helper renders the expected cost the same way the row does.
        assertEquals(standin.Store.rupiah(9000), text(jne, R.id.cost));
        jne.performClick();
        settle();

        // details: address, courier, a payment method picked from the list
        Dialog d = ShadowDialog.getLatestDialog();
        // The typed "+62 812-3456-7890" is shown as "081234567890", with the +62 prefix replaced
        // by 0 and the spaces and dashes dropped.
        assertEquals("081234567890", text(d, R.id.shippingPhone));
        assertEquals("JNE REG", text(d, R.id.courierName));
        // 59000 is the courier's 9000 plus 50000 for the two cables.
        assertEquals(standin.Store.rupiah(59000), text(d, R.id.paymentAmount));
        d.findViewById(R.id.selectedPaymentLayout).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        RecyclerView pl = pay.findViewById(R.id.recyclerView);
        // Picking row 1 updates the details dialog's payment name at once. Row 0 is then picked
        // for the actual purchase.
        row(pl, 1).performClick();
        assertEquals("Transfer Bank BCA", text(d, R.id.selectedPaymentName));
        row(pl, 0).performClick();
        d.findViewById(R.id.buttonBuy).performClick();
        int id = nextStarted(TransactionDetailsActivity.class).getIntExtra("id", 0);
        // The balance drops by the full amount, shipping included.
        assertEquals(250000 - 59000, server.store().account("budi").optInt("balance"));
        JSONObject to = server.store().byId("transactions", id).getJSONObject("shipping").getJSONObject("to");
        assertEquals("Bogor", to.getString("city"));
        // Checking saveAddress leaves exactly one saved address row.
        assertEquals(1, rowCount("shipping_address", null));
    }

    /** The shipping step of the cable's order sheet. */
    private Dialog shippingStep() {
        // Presses next on the quantity step at its default value and returns the shipping dialog.
        cableSheet().findViewById(R.id.next).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the name from the field's dropdown, at its place in the full list. */
    private static void pick(Dialog shipping, int field, int position, String name) {
        // Sets the text first, then fires the listener with the position as both position and id,
        // as if the user had picked the full-list entry at that place.
        AutoCompleteTextView dropdown = shipping.findViewById(field);
        dropdown.setText(name);
        dropdown.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    /** Types the receiver, a phone, the postal code and the street into the shipping step. */
    private static void typeAddress(Dialog shipping, String name, String postalCode) {
        ((EditText) shipping.findViewById(R.id.name)).setText(name);
        ((EditText) shipping.findViewById(R.id.phoneNumber)).setText("081234567890");
        ((EditText) shipping.findViewById(R.id.kodePos)).setText(postalCode);
        ((EditText) shipping.findViewById(R.id.alamat)).setText("Jl. Pajajaran 1");
    }

    /** Presses next on the shipping step and waits for the courier list. */
    private static RecyclerView couriersAfterNext(Dialog shipping) {
        // Waits until a different dialog with a list is on top, so that the courier list returned
        // is not the shipping step's own.
        shipping.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != shipping && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
    }

    @Test
    public void anAddressEditedAfterARefusedCourierRequestIsTheOneShipped() {
        startSignedIn("budi");
        Dialog s = shippingStep();
        // The city is typed rather than picked. "1011x" is not five digits, so the courier request
        // is refused.
        pick(s, R.id.provinsi, 1, "DKI Jakarta");
        ((EditText) s.findViewById(R.id.kota)).setText("Jakarta Pusat");
        typeAddress(s, "Budi", "1011x");
        s.findViewById(R.id.next).performClick();
        // The refusal shows "Kode pos harus 5 digit" in a dialog while the shipping step stays
        // open.
        waitFor(() -> "Kode pos harus 5 digit".equals(dialogMessage()));
        typeAddress(s, "Sari", "10110");
        // The resubmission must send the edited receiver and postal code, not the values from the
        // refused request.
        row(couriersAfterNext(s), 0).performClick();
        settle();
        assertEquals("Sari", text(ShadowDialog.getLatestDialog(), R.id.shippingReceiver));
    }

    @Test
    public void aCityTypedAfterPickingAnotherProvinceIsOneOfThatProvincesCities() {
        startSignedIn("budi");
        Dialog s = shippingStep();
        // Bekasi is picked under the first province. The later switch to DKI Jakarta must make the
        // typed "Jakarta Pusat" resolve against DKI's cities.
        pick(s, R.id.provinsi, 0, "Jawa Barat");
        pick(s, R.id.kota, 2, "Bekasi");
        pick(s, R.id.provinsi, 1, "DKI Jakarta");
        ((EditText) s.findViewById(R.id.kota)).setText("Jakarta Pusat");
        typeAddress(s, "Budi", "10110");
        // Two couriers come back only if the city was matched within the newly picked province.
        assertEquals(2, couriersAfterNext(s).getAdapter().getItemCount());
    }

    @Test
    public void aProvincePickedFromTheNarrowedDropdownListsItsOwnCities() {
        startSignedIn("budi");
        Dialog s = shippingStep();
        AutoCompleteTextView prov = s.findViewById(R.id.provinsi);
        prov.setText("DKI");
        // Filtering is asynchronous, so the test waits until "DKI" narrows the adapter to a single
        // entry.
        waitFor(() -> prov.getAdapter().getCount() == 1);
        prov.showDropDown();
        settle();
        prov.setListSelection(0);
        // Completion picks entry 0 of the narrowed list. The city list must then come from that
        // entry, not from position 0 of the full province list.
        prov.performCompletion();
        assertEquals("DKI Jakarta", prov.getText().toString());
        assertEquals("Jakarta Selatan", ((AutoCompleteTextView) s.findViewById(R.id.kota)).getAdapter().getItem(0));
    }

    @Test
    public void aSavedAddressFillsTheShippingStep() {
        startSignedIn("budi");
        // A saved address is inserted before the sheet opens so that the address list offers it.
        insertRow("shipping_address", "name", "Sari", "phone", "085712345678", "province_id", 1, "province", "Jawa Barat",
                "city_id", 2, "city", "Bogor", "postal_code", "16111", "address", "Jl. Pajajaran 1");
        Dialog q = cableSheet();
        q.findViewById(R.id.next).performClick();
        settle();
        Dialog s = ShadowDialog.getLatestDialog();
        s.findViewById(R.id.selectAddress).performClick();
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), 0).performClick();
        // The shipping fields are read from the dialog's decor view, after the address list has
        // closed over it.
        View shipping = s.getWindow().getDecorView();
        assertEquals("Sari", text(shipping, R.id.name));
        assertEquals("085712345678", text(shipping, R.id.phoneNumber));
        assertEquals("Jawa Barat", text(shipping, R.id.provinsi));
        assertEquals("Bogor", text(shipping, R.id.kota));
        assertEquals("16111", text(shipping, R.id.kodePos));
        assertEquals("Jl. Pajajaran 1", text(shipping, R.id.alamat));
        s.findViewById(R.id.next).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null && ShadowDialog.getLatestDialog() != s);
        // Going on with a picked saved address still leaves one row, with no duplicate stored.
        assertEquals(1, rowCount("shipping_address", null));
    }

    @Test
    public void emptyPhoneOrCustomerIdIsRefused() {
        startSignedIn("budi");
        OrderActivity order = orderScreen("token_pln");
        RecyclerView list = order.findViewById(R.id.recyclerView);
        ((AutoCompleteTextView) order.findViewById(R.id.provider)).getOnItemClickListener().onItemClick(null, null, 0, 4);
        row(list, 0).findViewById(R.id.buttonBuy).performClick();
        Dialog p = ShadowDialog.getLatestDialog();
        // The customer ID is checked first. Its error names the field as the label shown.
        p.findViewById(R.id.next).performClick();
        assertEquals(order.getString(R.string.error_field_empty).replace("{FIELD}", "Nomor Meter / ID Pelanggan"),
                inputError(p, R.id.customerId));
        ((EditText) p.findViewById(R.id.customerId)).setText("53123456789");
        p.findViewById(R.id.next).performClick();
        // Only once the customer ID is filled does the empty phone get its error.
        assertEquals(order.getString(R.string.error_field_empty).replace("{FIELD}", order.getString(R.string.phone_number)),
                inputError(p, R.id.phoneNumber));
        ((EditText) p.findViewById(R.id.phoneNumber)).setText("081234567890");
        p.findViewById(R.id.next).performClick();
        settle();
        // The next dialog shows the customer ID entered on this step.
        assertEquals("53123456789", text(ShadowDialog.getLatestDialog(), R.id.customerId));
    }

    @Test
    public void anAccountWithOrderVerificationSendsTheTokenThatThePushBrings() throws Exception {
        // This account needs order verification, so buying does not debit its balance straight
        // away.
        startSignedIn("sari");
        OrderActivity order = orderScreen("pulsa");
        ((EditText) order.findViewById(R.id.phoneNumber)).setText("085712345678");
        RecyclerView list = order.findViewById(R.id.recyclerView);
        int price = ((com.w38s.adapter.ProductAdapter) list.getAdapter()).getProduct(0).getPrice();
        row(list, 0).findViewById(R.id.buttonBuy).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy).performClick();
        // The server keeps a token for each username, and the test waits for this account's token
        // to appear.
        JSONObject tokens = server.store().object("order_tokens");
        waitFor(() -> tokens.has("sari"));
        // The balance is unchanged until the token comes back.
        assertEquals(75000, server.store().account("sari").optInt("balance"));

        W38sMessagingService push = Robolectric.buildService(W38sMessagingService.class).create().get();
        // A push message that carries the token makes the app complete the order and open its
        // transaction.
        push.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("token", tokens.getString("sari")).build());
        int id = nextStarted(TransactionDetailsActivity.class).getIntExtra("id", 0);
        assertEquals("sari", server.store().byId("transactions", id).optString("username"));
        // The debit happens only after the push, by the price read before buying.
        assertEquals(75000 - price, server.store().account("sari").optInt("balance"));
    }

    /** The phone's contacts: the picked row's number. */
    static class Contacts extends ContentProvider {
        /**
         * The one cursor returned to every query. The provider does not close it.
         */
        private final Cursor cursor;

        Contacts(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and sort order, so any query of this authority
         * yields the same row.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return cursor; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
