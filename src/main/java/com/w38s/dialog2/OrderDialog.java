/*
 * Takes a buyer through ordering one product as a chain of bottom sheets, where each call to
 * show() picks one step from the current state: quantity, phone and customer id, shipping address,
 * or the order summary. A step's next action stores what was entered and calls reopen(), which
 * dismisses this sheet and shows a new OrderDialog carrying the collected values, so that sheet's
 * show() lands on the following step. Shipping products also fetch courier costs and offer a
 * courier list, and the summary lets the buyer pick a payment method. Placing the order posts the
 * collected fields, with GPS coordinates when a fix arrives in time, and keeps a broadcast
 * receiver open for a token the server may ask for.
 */
package com.w38s.dialog2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.w38s.TransactionDetailsActivity;
import com.w38s.dialog.LoadingDialog;
import com.app.model.CategoryItem;
import com.app.model.City;
import com.app.model.Courier;
import com.app.model.PaymentMethod;
import com.app.model.Product;
import com.app.model.Province;
import com.app.model.ShippingAddress;
import com.app.model.AppPreferences;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class OrderDialog extends BottomSheetDialog {
    /**
     * Views of one courier row. The fields are package-visible so CourierAdapter can bind them,
     * and as an inner class it is created through an OrderDialog instance.
     */
    class CourierViewHolder extends RecyclerView.ViewHolder {
        View divider;
        TextView name, estimation, cost;
        CourierViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            estimation = itemView.findViewById(R.id.estimation);
            cost = itemView.findViewById(R.id.cost);
        }
    }

    /**
     * Views of one payment method row, bound by PaymentAdapter, which shows the icon on disabled
     * methods.
     */
    class PaymentViewHolder extends RecyclerView.ViewHolder {
        View divider;
        TextView name;
        ImageView icon;
        PaymentViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Views of one saved address row, created and bound by the address list adapter in
     * showShippingDialog.
     */
    class ShippingViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private TextView receiverName, receiverPhone, addressText;
        ShippingViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            receiverName = itemView.findViewById(R.id.shippingReceiver);
            receiverPhone = itemView.findViewById(R.id.shippingPhone);
            addressText = itemView.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * When a listener is set, errors and created orders go to it instead of the built-in error
     * dialog and the transaction details screen, and the phone step's end icons call it.
     */
    public interface OrderListener {
        /**
         * Receives the phone field itself so the implementation can put a number into it.
         */
        void onPhoneEndIconClicked(TextInputEditText phone);
        void onCustomerIdEndIconClicked(TextInputEditText customerId);
        /**
         * Receives the server's id of the new transaction. Without a listener the dialog opens
         * TransactionDetailsActivity itself and finishes the activity instead.
         */
        void onOrderCreated(int transactionId);
        void onError(String message);
    }

    /**
     * Hosts the receivers, the location service and the API client, and is finished after a
     * successful order when no listener is set.
     */
    private Activity activity;
    /**
     * Shown on the summary; when null, the image view is hidden.
     */
    private Drawable icon;
    /**
     * Source of the auth parameters, catalogue lookups, regions, payment methods, price formatting
     * and the stored last phone.
     */
    private AppPreferences session;
    /**
     * Looked up from the product id in setProduct. A non-null customer id label makes the phone
     * step ask for a customer id, and the summary show it.
     */
    private CategoryItem providerInfo;
    /**
     * Non-null from the first submitOrder until the order ends. While it is set, a token broadcast
     * resends the same request.
     */
    private BroadcastReceiver receiver;
    /**
     * Built lazily and shared by submitWithLocation and submitOrder, so a resubmission after a
     * token reuses the dialog that is already showing.
     */
    private LoadingDialog progressDialog;
    private Product product;
    private OrderListener listener;
    /**
     * Zero means no quantity was entered yet. Both the order and the shipping cost request send it
     * as 1.
     */
    private int quantity;
    /**
     * Payment id sent with the order. It is reset to balance each time the summary is built, and
     * it is package-visible.
     */
    String paymentMethod;
    /**
     * The province index comes from the last province pick. The city index comes from the typed
     * city name's place in that province's list.
     */
    private int selectedProvinceIndex, selectedCityIndex;
    /**
     * These start as empty strings, not null, so show() can test isEmpty directly. The presets
     * only prefill the phone step, and reopen() does not copy them.
     */
    private String customerId = "", phone = "", presetCustomerId, presetPhone;
    /**
     * The most recently opened popup list (courier, payment or saved address). A saved address row
     * click dismisses it.
     */
    AlertDialog dialog;
    /**
     * The chosen courier. Its id is sent with the order, and the summary reads it whenever a
     * shipping address is set.
     */
    Courier courier;
    /**
     * Non-null only while a GPS fix is awaited. Whichever of the fix or the timeout finds it set
     * first clears it and submits the order.
     */
    private LocationListener locationListener;
    /**
     * Delivery address for shipping products. An id of zero means the address is not stored in the
     * local shipping_address table.
     */
    private ShippingAddress shipping;

    /**
     * Starts with quantity 0, so show() opens the quantity step first unless the product's range
     * includes 0 or its maximum is 1 or less.
     */
    public OrderDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        session = AppPreferences.getInstance(activity);
        quantity = 0;
    }

    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    private void setShipping(ShippingAddress shipping) {
        this.shipping = shipping;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Must run before show(), which reads both the product and the provider info looked up here
     * from the product id.
     */
    public void setProduct(Product product) {
        this.product = product;
        providerInfo = session.findProduct(product.getProductId());
    }

    /**
     * Null becomes an empty string so the emptiness checks in show() need no null test.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setPresetCustomerId(String presetCustomerId) {
        this.presetCustomerId = presetCustomerId;
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Turns the number into a local form. Input of three or more characters loses every non-digit,
     * and a leading 628 becomes 08, so "+62 811 2233" gives "628112233" and then "08112233". Null
     * becomes empty, and a shorter non-null value is kept as given.
     */
    public void setPhone(String phone) {
        if (phone != null && phone.length() >= 3) {
            phone = phone.replaceAll("[\\D]", "");
            // Stripping can leave fewer than three digits, so the length is checked again before
            // the prefix is read.
            if (phone.length() >= 3 && phone.substring(0, 3).equals("628")) phone = "08" + phone.substring(3);
        } else if (phone == null) phone = "";
        this.phone = phone;
    }

    public void setPresetPhone(String presetPhone) {
        this.presetPhone = presetPhone;
    }

    /**
     * Builds the order request from the collected state and submits it. It goes through the GPS
     * step when fine location is granted, or on platforms older than Marshmallow, where
     * permissions are granted at install.
     */
    private void placeOrder() {
        Map<String, String> params = session.getAuthParams();
        params.put("voucher_id", String.valueOf(product.getId()));
        params.put("id_plgn", customerId == null || customerId.isEmpty() ? "" : customerId);
        params.put("phone", phone);
        // A quantity of 0 means the quantity step never ran, so one item is ordered.
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        if (shipping != null) {
            // For shipping products, the receiver's phone replaces the phone from the phone step
            // under the plain phone key.
            params.put("phone", shipping.getPhone());
            params.put("shipping[name]", shipping.getName());
            params.put("shipping[phone]", shipping.getPhone());
            params.put("shipping[province_id]", String.valueOf(shipping.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shipping.getCityId()));
            params.put("shipping[postal_code]", shipping.getPostalCode());
            params.put("shipping[address]", shipping.getAddress());
        }
        if (courier != null) params.put("shipping[courier_id]", courier.getId());
        // An unset method goes out as an empty string.
        params.put("payment", paymentMethod == null ? "" : paymentMethod);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the fine location permission, the GPS step is skipped and the order goes out
            // with no coordinates.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                submitOrder(params);
            } else submitWithLocation(params);
        } else submitWithLocation(params);
    }

    /**
     * Moves to the next step. This sheet is dismissed, and a new OrderDialog receives quantity,
     * product, customer id, phone, icon, courier, shipping and listener; its show() then picks the
     * step from them. The values pass through the setters, so the phone is normalised again and a
     * null customer id becomes empty.
     */
    final void reopen() {
        if (super.isShowing()) {
            super.dismiss();
        }
        OrderDialog clone = new OrderDialog(activity);
        clone.setQuantity(quantity);
        clone.setProduct(product);
        clone.setCustomerId(customerId);
        clone.setPhone(phone);
        clone.setIcon(icon);
        clone.setCourier(courier);
        clone.setShipping(shipping);
        clone.setListener(listener);
        clone.show();
    }

    /**
     * Shows the progress dialog, then waits up to five seconds for one GPS fix to add latitude and
     * longitude before submitting. Without an enabled GPS provider it submits at once. The lint
     * check is silenced because placeOrder calls this only when fine location is granted or the
     * platform predates Marshmallow.
     */
    @SuppressLint("MissingPermission")
    private void submitWithLocation(final Map<String, String> params) {
        if (progressDialog == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // The location service is looked up on the activity; the listener and the timeout below
        // both capture it to stop updates.
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Stops after the first fix and clears the field, so the timeout below finds
                    // it null and does not submit a second time.
                    locationManager.removeUpdates(this);
                    OrderDialog.this.locationListener = null;
                    params.put("latitude", String.valueOf(location.getLatitude()));
                    params.put("longitude", String.valueOf(location.getLongitude()));
                    submitOrder(params);
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String provider) { }
                @Override public void onProviderDisabled(String provider) { }
            };
            // Asks for GPS updates at most every 2000 ms with no minimum distance; only the first
            // update is used.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0.0f, locationListener);
            // The handler posts to the calling thread's looper. After 5000 ms, a listener that is
            // still set means no fix came, so updates stop and the order goes without coordinates.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        locationManager.removeUpdates(locationListener);
                        locationListener = null;
                        submitOrder(params);
                    }
                }
            }, 5000L);
        } else {
            submitOrder(params);
        }
    }

    /**
     * Posts the parameters to the order endpoint with the progress dialog showing. If success and
     * status are both true, the order is created. If need_token is set, the receiver and progress
     * dialog stay up until a token broadcast resubmits the same map with a token added. Every
     * other outcome unregisters the receiver, closes the progress dialog and reports the error.
     */
    private void submitOrder(final Map<String, String> params) {
        if (progressDialog == null) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.processing));
            builder.setCancelable(false);
            progressDialog = builder.build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Registered only while no receiver exists, so a resubmission started by the token
        // broadcast reuses the receiver instead of adding another.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast carrying a token resends the order with it. A broadcast without
                    // one ends the wait and closes the progress dialog.
                    if (intent.getStringExtra("token") != null) {
                        params.put("token", intent.getStringExtra("token"));
                        submitOrder(params);
                    } else {
                        activity.unregisterReceiver(receiver);
                        receiver = null;
                        progressDialog.dismiss();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.w38s.TOKEN_RECEIVER");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
            ContextCompat.registerReceiver(activity, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        ApiClient apiClient = new ApiClient(activity);
        apiClient.request(session.buildApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                activity.unregisterReceiver(receiver);
                receiver = null;
                progressDialog.dismiss();
                showError(errorMessage);
            }
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // The order counts as created only when both success and status are true.
                    if (json.getBoolean("success")) {
                        if (json.getBoolean("status")) {
                            activity.unregisterReceiver(receiver);
                            receiver = null;
                            progressDialog.dismiss();
                            // The phone of a completed order becomes the number the phone step
                            // offers next time when no preset is given.
                            session.getPreferences().edit().putString("last_phone", phone).apply();
                            int id = json.getJSONObject("results").getInt("id");
                            // Without a listener, the dialog opens the transaction details for the
                            // new id itself and finishes the hosting activity.
                            if (listener == null) {
                                Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                                intent.putExtra("id", id);
                                getContext().startActivity(intent);
                                activity.finish();
                            } else listener.onOrderCreated(id);
                        } else if (json.has("need_token") && json.getBoolean("need_token")) {
                            // the order is sent again once the token broadcast arrives
                        } else {
                            activity.unregisterReceiver(receiver);
                            receiver = null;
                            progressDialog.dismiss();
                            showError(json.getString("message"));
                        }
                    } else {
                        activity.unregisterReceiver(receiver);
                        receiver = null;
                        progressDialog.dismiss();
                        showError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON is reported like a server error, using
                    // the parser's message.
                    activity.unregisterReceiver(receiver);
                    receiver = null;
                    progressDialog.dismiss();
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Turns the courier results into Courier objects and shows them in a cancelable popup kept in
     * the dialog field. Each estimation is the _estimation_ string with {EST} replaced by the etd
     * value, so an etd of "2-3" puts 2-3 where the placeholder was.
     */
    private void showCourierList(JSONArray array) {
        String estimation = getContext().getResources().getString(R.string._estimation_);
        ArrayList<Courier> couriers = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject c = array.getJSONObject(i);
                Courier courier = new Courier();
                courier.setId(c.getString("id"));
                courier.setName(c.getString("name"));
                courier.setCost(c.getInt("cost"));
                courier.setCostStr(c.getString("cost_str"));
                courier.setEstimation(estimation.replace("{EST}", c.getString("etd")));
                courier.setPaymentAmount(c.getInt("payment_amount"));
                courier.setPaymentAmountStr(c.getString("payment_amount_str"));
                couriers.add(courier);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View view = View.inflate(getContext(), R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // CourierAdapter gets this dialog because its view holders are inner instances of it.
        recyclerView.setAdapter(new CourierAdapter(this, couriers));
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getContext());
        b.setCancelable(true);
        b.setView(view);
        dialog = b.create();
        dialog.show();
    }

    /**
     * price is in whole currency units, formatted as the shop's Rupiah.
     */
    private String formatPrice(int price) {
        return session.formatRupiah(price);
    }

    /**
     * Errors go to the listener when one is set, otherwise to a standalone error dialog.
     */
    private void showError(String message) {
        if (listener == null) {
            ErrorDialogHelper.showErrorDialog(getContext(), message, false);
        } else {
            listener.onError(message);
        }
    }

    /**
     * Fills the summary sheet from the product, providerInfo, shipping, courier and the entered
     * fields, sets up the payment choice, and wires the buy button to placeOrder. Sections that do
     * not apply are hidden: shipment details for products without shipping, and customer id and
     * phone for products with it.
     */
    private void showDetailsDialog() {
        final View view = View.inflate(getContext(), R.layout.order_details_dialog, null);
        ImageView imageView = view.findViewById(R.id.imageView);
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else {
            imageView.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.productName)).setText(providerInfo.getName());
        ((TextView) view.findViewById(R.id.providerName)).setText(product.getProviderName());
        ((TextView) view.findViewById(R.id.labelProviderName)).setText(providerInfo.getProviderLabel());
        ((TextView) view.findViewById(R.id.voucher)).setText(product.getName());
        ((TextView) view.findViewById(R.id.labelVoucher)).setText(providerInfo.getVoucherLabel());
        // The voucher description is looked up by product id and voucher id, and the description
        // panel is shown only when it is non-empty.
        String description = session.findVoucherDescription(product.getProductId(), product.getId());
        if (description != null && !description.isEmpty()) {
            WebView webView = view.findViewById(R.id.webView);
            webView.getSettings().setUserAgentString("WebView");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    dismiss();
                    session.openLink(url);
                    return true;
                }
            });
            // The description is server-supplied HTML placed inside a fixed page shell, taken as it
            // is, so a '%' or '#' in it stays text. Link taps go to the handler above, which
            // dismisses the sheet and opens the link externally.
            webView.loadDataWithBaseURL(null, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>" + description + "</body></html>", "text/html", "UTF-8", null);
            view.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }
        // This branch reads the courier as well as the shipping address, so a shipping address
        // must come with a chosen courier by the time the summary shows.
        if (shipping != null) {
            ((TextView) view.findViewById(R.id.shippingReceiver)).setText(shipping.getName());
            ((TextView) view.findViewById(R.id.shippingPhone)).setText(shipping.getPhone());
            // The address line joins street, city, a dash, province and postal code.
            String address = shipping.getAddress() + " " + shipping.getCity() + " - " + shipping.getProvince() + " " + shipping.getPostalCode();
            ((TextView) view.findViewById(R.id.shippingAddress)).setText(address);
            ((TextView) view.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) view.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) view.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
            ((TextView) view.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
        } else {
            view.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.paymentAmount)).setText(product.getPriceStr());
        }
        // Only products without shipping collect a phone and customer id, so only they show them;
        // the customer id row also needs a provider label.
        if (product.getShipping() == 0) {
            if (providerInfo.getCustomerIdLabel() != null) {
                ((TextView) view.findViewById(R.id.customerId)).setText(customerId);
                ((TextView) view.findViewById(R.id.labelCustomerId)).setText(providerInfo.getCustomerIdLabel());
            } else {
                view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
                view.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.phoneNumber)).setText(phone);
        } else {
            view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
            view.findViewById(R.id.phoneDivider).setVisibility(View.GONE);
        }
        // More than one item shows unit price, count and total. For example, price 15000 with
        // quantity 3 shows formatPrice(15000), then x 3 =, then formatPrice(45000). Otherwise the
        // product's own price string is shown.
        if (quantity > 1) {
            String text = formatPrice(product.getPrice()) + " x " + quantity + " = " + formatPrice(product.getPrice() * quantity);
            ((TextView) view.findViewById(R.id.price)).setText(text);
        } else {
            ((TextView) view.findViewById(R.id.price)).setText(product.getPriceStr());
        }
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // With no payment methods configured, the order pays from balance and the selector is
        // hidden.
        final ArrayList<PaymentMethod> methods = session.getPayments();
        if (methods.size() == 0) {
            paymentMethod = "balance";
            view.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
            view.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
        } else {
            // One map holds both directions, id to name and name to id, so the balance id can be
            // turned into its display name.
            Map<String, String> map = new HashMap<>();
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < methods.size(); i++) {
                PaymentMethod method = methods.get(i);
                map.put(method.getId(), method.getName());
                map.put(method.getName(), method.getId());
                // Disabled methods stay in the map but are left out of the names used to decide
                // whether there is a real choice.
                if (!method.isDisabled()) names.add(method.getName());
            }
            // Every summary starts on balance, and the selector shows its display name, looked up
            // by id.
            paymentMethod = "balance";
            final TextView selectedName = view.findViewById(R.id.selectedPaymentName);
            selectedName.setText(map.get("balance"));

            // When balance is the only enabled method there is nothing to choose, so the selector
            // is hidden instead of opening the list.
            if (names.size() == 1 && names.get(0).equals(map.get("balance"))) {
                view.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
                view.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.selectedPaymentLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentList(methods, selectedName);
                    }
                });
            }
        }

        MaterialButton buttonBuy = view.findViewById(R.id.buttonBuy);
        // The button label follows the first matching rule: a product id starting with rental or
        // sewa, then one starting with donasi, then a product name starting with cek or bayar in
        // any case. If none matches, the layout's own label stays.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent_now);
        } else if (product.getProductId().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation_now);
        } else if (product.getName().toLowerCase().startsWith("cek")) {
            buttonBuy.setText(R.string.cek_now);
        } else if (product.getName().toLowerCase().startsWith("bayar")) {
            buttonBuy.setText(R.string.bayar_now);
        }
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });

        // The content replaces whatever the sheet held; show() calls super.show() after this.
        super.setContentView(view);
        // Once the sheet is shown, its peek height is set to the content's measured height, so the
        // sheet opens at full content height instead of partly collapsed.
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Opens the payment methods in a cancelable popup kept in the dialog field. PaymentAdapter
     * receives the summary's view that holds the selected method's name.
     */
    private void showPaymentList(ArrayList<PaymentMethod> methods, final TextView selectedName) {
        View view = View.inflate(getContext(), R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new PaymentAdapter(this, methods, selectedName));
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getContext());
        b.setCancelable(true);
        b.setView(view);
        dialog = b.create();
        dialog.show();
    }

    /**
     * Asks for a quantity within the product's minimum and maximum. A valid entry, from the
     * keyboard's done action or the next button, is stored, and the flow moves on through
     * reopen().
     */
    private void showQuantityDialog() {
        final View view = View.inflate(getContext(), R.layout.order_quantity_dialog, null);
        final TextInputEditText quantityView = view.findViewById(R.id.quantity);
        // The field is prefilled with the minimum. setSelection(1) puts the cursor after the first
        // character, which is the end of the text when the minimum has one digit.
        quantityView.setText(String.valueOf(product.getMinQty()));
        quantityView.setSelection(1);
        // TextInputLayout wraps its edit text in an inner frame, so the layout is the grandparent.
        final TextInputLayout layout = (TextInputLayout) quantityView.getParent().getParent();
        // Helper text with the range filled in; a minimum of 1 and a maximum of 10 replace {MIN}
        // and {MAX} with 1 and 10.
        final String message = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(product.getMinQty()))
                .replace("{MAX}", String.valueOf(product.getMaxQty()));

        quantityView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable text = quantityView.getText();
                    // An empty entry, or one outside the range, shows the range message and stays
                    // on this step. With a range of 1 to 10, 0 and 11 are refused and 10 passes.
                    if (text == null || text.length() == 0 || (Integer.parseInt(text.toString()) < product.getMinQty() || Integer.parseInt(text.toString()) > product.getMaxQty())) {
                        layout.setError(message);
                        layout.setErrorEnabled(true);
                        return false;
                    }
                    quantity = Integer.parseInt(text.toString());
                    reopen();
                }
                // Returning false leaves the done action to the keyboard's default handling.
                return false;
            }
        });

        final FloatingActionButton nextButton = view.findViewById(R.id.next);
        nextButton.setColorFilter(Color.WHITE);
        KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() { // Hide floating button on keyboard opened
            @Override public void onVisibilityChanged(boolean keyboardVisible) {
                nextButton.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            }
        });
        // The button runs the same check as the done action.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable text = quantityView.getText();
                if (text == null || text.length() == 0 || (Integer.parseInt(text.toString()) < product.getMinQty() || Integer.parseInt(text.toString()) > product.getMaxQty())) {
                    layout.setError(message);
                    layout.setErrorEnabled(true);
                    return;
                }
                quantity = Integer.parseInt(text.toString());
                reopen();
            }
        });
        // Keeps the keyboard open and resizes the sheet so the field stays above it.
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        super.setContentView(view);
        // Same peek height setup as the summary, using this step's content.
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Collects the phone number and, when the provider labels one, a customer id. A valid entry
     * from the done action or the next button stores the raw texts and calls reopen(), whose
     * setters normalise them.
     */
    private void showPhoneDialog() {
        final View view = View.inflate(getContext(), R.layout.order_phone_number_dialog, null);
        final TextInputEditText customerIdView = view.findViewById(R.id.customerId);
        final TextInputLayout customerIdLayout = (TextInputLayout) customerIdView.getParent().getParent();
        // The customer id field is made visible only when the provider has a label for it, and the
        // label becomes its hint.
        if (providerInfo.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(providerInfo.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
        }
        final TextInputEditText phoneView = view.findViewById(R.id.phoneNumber);
        final TextInputLayout phoneLayout = (TextInputLayout) phoneView.getParent().getParent();
        // The end icons hand their field to the listener, so they are wired only when a listener
        // is set.
        if (listener != null) {
            customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCustomerIdEndIconClicked(customerIdView);
                }
            });
            phoneLayout.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPhoneEndIconClicked(phoneView);
                }
            });
        }

        // The phone field is prefilled from the preset if there is one, otherwise from the last
        // phone stored by an earlier entry or order.
        String lastPhone = session.getPreferences().getString("last_phone", null);
        if (presetCustomerId != null) {
            customerIdView.setText(presetCustomerId);
            customerIdView.setSelection(presetCustomerId.length());
        }
        if (presetPhone != null) {
            phoneView.setText(presetPhone);
            phoneView.setSelection(presetPhone.length());
        } else if (lastPhone != null) {
            phoneView.setText(lastPhone);
            phoneView.setSelection(lastPhone.length());
        }
        phoneView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable idText = customerIdView.getText();
                    Editable phoneText = phoneView.getText();
                    if (phoneText != null) {
                        // Saves the number typed in the box, which the phone step offers next
                        // time.
                        session.getPreferences().edit().putString("last_phone", phoneText.toString()).apply();
                    }
                    // A customer id is required only when the provider labels one. It is checked
                    // before the phone, so at most one of the two errors shows at a time.
                    if (providerInfo.getCustomerIdLabel() != null && (idText == null || idText.length() == 0)) {
                        customerIdLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", providerInfo.getCustomerIdLabel()));
                        return false;
                    } else if (phoneText == null || phoneText.length() == 0) {
                        phoneLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                        phoneLayout.setErrorEnabled(true);
                        return false;
                    }
                    // The raw text is stored here; reopen() passes it through setPhone, which
                    // strips non-digits and rewrites 628 to 08.
                    phone = phoneText.toString();
                    if (idText != null) customerId = idText.toString();
                    reopen();
                }
                return false;
            }
        });

        final FloatingActionButton nextButton = view.findViewById(R.id.next);
        nextButton.setColorFilter(Color.WHITE);
        KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() { // Hide floating button on keyboard opened
            @Override public void onVisibilityChanged(boolean keyboardVisible) {
                nextButton.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            }
        });
        // The button repeats the done action's saving of the typed number and its checks.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable idText = customerIdView.getText();
                Editable phoneText = phoneView.getText();
                if (phoneText != null) {
                    session.getPreferences().edit().putString("last_phone", phoneText.toString()).apply();
                }
                if (providerInfo.getCustomerIdLabel() != null && (idText == null || idText.length() == 0)) {
                    customerIdLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", providerInfo.getCustomerIdLabel()));
                    return;
                } else if (phoneText == null || phoneText.length() == 0) {
                    phoneLayout.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                    phoneLayout.setErrorEnabled(true);
                    return;
                }
                phone = phoneText.toString();
                if (idText != null) customerId = idText.toString();
                reopen();
            }
        });
        // Keeps the keyboard open and resizes the sheet so the fields stay above it.
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        super.setContentView(view);
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Collects a delivery address, typed in or picked from the local shipping_address table,
     * optionally stores it, and requests shipping costs for it; a successful reply opens the
     * courier list. The database opened here serves both the saved-address list and the insert,
     * and stays open until the sheet is dismissed.
     */
    private void showShippingDialog() {
        final SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        final View view = View.inflate(getContext(), R.layout.order_shipping_dialog, null);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TextInputEditText nameField = view.findViewById(R.id.name), phoneField = view.findViewById(R.id.phoneNumber);
        final AutoCompleteTextView provinsiField = view.findViewById(R.id.provinsi), kotaField = view.findViewById(R.id.kota);
        final TextInputEditText kodePosField = view.findViewById(R.id.kodePos), alamatField = view.findViewById(R.id.alamat);
        MaterialCheckBox saveAddress = view.findViewById(R.id.saveAddress);
        // With 50 or more stored addresses, the save option is unchecked, disabled and hidden, so
        // no more rows are added.
        long currentRowCount = DatabaseUtils.queryNumEntries(db, "shipping_address");
        if (currentRowCount >= 50L) {
            saveAddress.setChecked(false);
            saveAddress.setEnabled(false);
            saveAddress.setVisibility(View.GONE);
        }
        // With no stored addresses there is nothing to pick, so the picker button is hidden.
        if (currentRowCount == 0) {
            view.findViewById(R.id.selectAddress).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.selectAddress).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<ShippingAddress> addresses = new ArrayList<>();
                    // Newest stored addresses come first.
                    Cursor cursor = db.rawQuery("select * from shipping_address order by id desc", null);
                    for (int i = 0, count = cursor.getCount(); i < count; i++) {
                        // The cursor starts before the first row, so the first pass moves it
                        // there, and every pass advances it after reading a row.
                        if (i == 0) cursor.moveToFirst();
                        ShippingAddress address = new ShippingAddress();
                        address.setId(cursor.getInt(cursor.getColumnIndex("id")));
                        address.setName(cursor.getString(cursor.getColumnIndex("name")));
                        address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                        address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
                        address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
                        address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
                        address.setCity(cursor.getString(cursor.getColumnIndex("city")));
                        address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
                        address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                        addresses.add(address);
                        cursor.moveToNext();
                    }
                    cursor.close();
                    View view = View.inflate(getContext(), R.layout.order_address_dialog, null);
                    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(new RecyclerView.Adapter<ShippingViewHolder>() {
                        @Override public int getItemCount() {
                            return addresses.size();
                        }
                        @Override public ShippingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            return new ShippingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent, false));
                        }
                        @Override public void onBindViewHolder(ShippingViewHolder viewHolder, int position) {
                            final ShippingAddress address = addresses.get(position);
                            // Only the first row shows its divider.
                            viewHolder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                            viewHolder.receiverName.setText(address.getName());
                            viewHolder.receiverPhone.setText(address.getPhone());
                            String addressText = address.getAddress() + ", " + address.getCity() + ", " + address.getProvince() + " " + address.getPostalCode();
                            viewHolder.addressText.setText(addressText);
                            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // At this point the dialog field holds this address list
                                    // popup, so the tap closes it.
                                    dialog.dismiss();
                                    // The chosen address fills and locks every field, and shipping
                                    // becomes the stored row. Its non-zero id makes the next press
                                    // skip both rebuilding and saving it.
                                    nameField.setText(address.getName());
                                    nameField.setEnabled(false);
                                    phoneField.setText(address.getPhone());
                                    phoneField.setEnabled(false);
                                    provinsiField.setText(address.getProvince());
                                    provinsiField.setEnabled(false);
                                    kotaField.setText(address.getCity());
                                    kotaField.setEnabled(false);
                                    kodePosField.setText(address.getPostalCode());
                                    kodePosField.setEnabled(false);
                                    alamatField.setText(address.getAddress());
                                    alamatField.setEnabled(false);
                                    saveAddress.setChecked(true);
                                    saveAddress.setEnabled(false);
                                    shipping = address;
                                }
                            });
                        }
                    });
                    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getContext());
                    b.setCancelable(true);
                    b.setView(view);
                    dialog = b.create();
                    dialog.show();
                }
            });
        }

        // Province names come from the session's regions; city names are filled only after a
        // province is picked.
        final ArrayList<Province> provinces = session.getRegions();
        final ArrayList<String> provinceNames = new ArrayList<>();
        final ArrayList<String> cityNames = new ArrayList<>();
        for (int i = 0; i < provinces.size(); i++) provinceNames.add(provinces.get(i).getName());
        provinsiField.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, provinceNames));
        provinsiField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dropdown lists only the names that match the typed text, so the picked name,
                // not its place in that shorter list, gives the province.
                position = provinceNames.indexOf(provinsiField.getText().toString());
                // Changing the province clears the city and postal code and rebuilds the city list
                // from the new province.
                kotaField.setText("");
                kodePosField.setText("");
                cityNames.clear();
                Province province = provinces.get(position);
                selectedProvinceIndex = position;
                ArrayList<City> cities = province.getCities();
                for (int i = 0; i < cities.size(); i++) cityNames.add(cities.get(i).getName());
                kotaField.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, cityNames));
            }
        });
        kotaField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the position in the filtered dropdown; the next button recomputes the
                // index from the city's name before using it.
                selectedCityIndex = position;
                kodePosField.setText("");
            }
        });
        // Checks every field and marks all failing ones at once rather than stopping at the first.
        // It then builds or reuses shipping, stores it if asked, and requests shipping costs.
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable name = nameField.getText();
                Editable phone = phoneField.getText();
                String provinsi = provinsiField.getText().toString();
                String kota = kotaField.getText().toString();
                Editable kodePos = kodePosField.getText();
                Editable alamat = alamatField.getText();
                boolean invalid = false;
                if (name == null || name.length() == 0) {
                    ((TextInputLayout) nameField.getParent().getParent()).setError(activity.getString(R.string.error_recipient_name_empty));
                    invalid = true;
                }
                if (phone == null || phone.length() == 0) {
                    ((TextInputLayout) phoneField.getParent().getParent()).setError(activity.getString(R.string.error_shipping_phone));
                    invalid = true;
                }
                if (provinsi.isEmpty()) {
                    ((TextInputLayout) provinsiField.getParent().getParent()).setError(activity.getString(R.string.error_shipping_province));
                    invalid = true;
                }
                // A typed or picked city counts only when it is one of the picked province's cities;
                // its place in that list gives the city id.
                selectedCityIndex = cityNames.indexOf(kota);
                // A disabled city field holds a picked stored address, whose city need not be in
                // cityNames, so only an enabled field must match the list.
                if (kota.isEmpty() || (kotaField.isEnabled() && selectedCityIndex < 0)) {
                    ((TextInputLayout) kotaField.getParent().getParent()).setError(activity.getString(R.string.error_shipping_city));
                    invalid = true;
                }
                // The postal code must be exactly five characters.
                if (kodePos == null || kodePos.length() != 5) {
                    ((TextInputLayout) kodePosField.getParent().getParent()).setError(activity.getString(R.string.error_postal_code_length));
                    invalid = true;
                }
                if (alamat == null || alamat.length() == 0) {
                    ((TextInputLayout) alamatField.getParent().getParent()).setError(activity.getString(R.string.error_shipping_address));
                    invalid = true;
                }
                if (!invalid) {
                    // Keeps digits and dots, then rewrites a leading 628 to 08, so "+62 811 2233"
                    // becomes "628112233" and then "08112233".
                    String phoneString = phone.toString().replaceAll("[^\\d.]", "");
                    if (phoneString.length() >= 3 && phoneString.substring(0, 3).equals("628")) {
                        phoneString = "08" + phoneString.substring(3);
                    }
                    // An address that is not saved is built again from the fields on every press,
                    // as they can still be edited after a failed courier request.
                    if (shipping == null || shipping.getId() == 0) {
                        shipping = new ShippingAddress();
                        shipping.setName(name.toString());
                        shipping.setPhone(phoneString);
                        // The province index comes from the last province pick, the city index
                        // from the city's name in that province's list.
                        shipping.setProvinceId(provinces.get(selectedProvinceIndex).getId());
                        shipping.setProvince(provinsi);
                        shipping.setCityId(provinces.get(selectedProvinceIndex).getCities().get(selectedCityIndex).getId());
                        shipping.setCity(kota);
                        shipping.setPostalCode(kodePos.toString());
                        shipping.setAddress(alamat.toString());
                    }
                    // Saving happens only for an address not yet stored. The insert's row id
                    // becomes the address id, and the fields are locked, so a later press sends
                    // the same stored address without inserting it again.
                    if (saveAddress.isChecked() && shipping.getId() == 0) {
                        shipping.setName(name.toString());
                        shipping.setPhone(phoneString);
                        shipping.setProvinceId(provinces.get(selectedProvinceIndex).getId());
                        shipping.setProvince(provinsi);
                        shipping.setCityId(provinces.get(selectedProvinceIndex).getCities().get(selectedCityIndex).getId());
                        shipping.setCity(kota);
                        shipping.setPostalCode(kodePos.toString());
                        shipping.setAddress(alamat.toString());
                        ContentValues values = new ContentValues();
                        values.put("name", shipping.getName());
                        values.put("phone", shipping.getPhone());
                        values.put("province_id", shipping.getProvinceId());
                        values.put("province", provinsi);
                        values.put("city_id", shipping.getCityId());
                        values.put("city", kota);
                        values.put("postal_code", shipping.getPostalCode());
                        values.put("address", shipping.getAddress());
                        long id = db.insert("shipping_address", null, values);
                        shipping.setId((int) id);
                        nameField.setEnabled(false);
                        phoneField.setEnabled(false);
                        provinsiField.setEnabled(false);
                        kotaField.setEnabled(false);
                        kodePosField.setEnabled(false);
                        alamatField.setEnabled(false);
                        saveAddress.setEnabled(false);
                    }
                    // A separate, non-cancelable progress dialog covers the cost request.
                    LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
                    builder.setMessage(getContext().getString(R.string.processing));
                    builder.setCancelable(false);
                    final LoadingDialog alert = builder.build();
                    alert.show();
                    // Asks the get endpoint for shipping costs for this product to the chosen
                    // province, city and postal code; a quantity of 0 counts as one item.
                    Map<String, String> params = session.getAuthParams();
                    params.put("requests[shipping_costs][voucher_id]", String.valueOf(product.getId()));
                    params.put("requests[shipping_costs][province_id]", String.valueOf(shipping.getProvinceId()));
                    params.put("requests[shipping_costs][city_id]", String.valueOf(shipping.getCityId()));
                    params.put("requests[shipping_costs][postal_code]", kodePos.toString());
                    params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
                    new ApiClient(activity).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                        @Override
                        public void onError(String errorMessage) {
                            alert.dismiss();
                            showError(errorMessage);
                        }
                        @Override
                        public void onSuccess(String data) {
                            // The progress dialog closes before the reply is read, whatever the
                            // reply holds.
                            alert.dismiss();
                            try {
                                JSONObject json = new JSONObject(data);
                                // Both the outer reply and its shipping_costs part must report
                                // success before the courier list opens; otherwise the failing
                                // part's message is shown.
                                if (json.getBoolean("success")) {
                                    json = json.getJSONObject("shipping_costs");
                                    if (json.getBoolean("success")) {
                                        showCourierList(json.getJSONArray("results"));
                                    } else {
                                        showError(json.getString("message"));
                                    }
                                } else {
                                    showError(json.getString("message"));
                                }
                            } catch (JSONException e) {
                                showError(e.getMessage());
                            }
                        }
                    });
                }
            }
        });
        super.setContentView(view);
        // Same peek height setup as the other steps, using this step's content.
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
            }
        });
        // The step's database is closed with the sheet.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                db.close();
            }
        });
    }

    /**
     * Picks the step from the current state before the sheet appears. A quantity outside the range
     * gives the quantity step, unless the maximum is 1 or less. Then a product without shipping
     * that lacks a phone, or lacks a required customer id, gives the phone step. A shipping
     * product without an address gives the shipping step. Anything else gives the summary. For
     * example, with a minimum of 1, a maximum of 10 and quantity 0, the quantity step opens; after
     * entering 3, the reopened sheet goes to the phone step if no phone is known.
     */
    @Override
    public void show() {
        // && binds tighter than ||, so this reads as minimum <= quantity <= maximum, or maximum <=
        // 1.
        if (product.getMinQty() <= quantity && quantity <= product.getMaxQty() || product.getMaxQty() <= 1) { // 'quantity' check
            if ((phone.isEmpty() || (providerInfo.getCustomerIdLabel() != null && customerId.isEmpty())) && product.getShipping() == 0) {
                showPhoneDialog();
            } else {
                if (product.getShipping() != 0 && shipping == null) {
                    showShippingDialog();
                } else {
                    showDetailsDialog();
                }
            }
        } else {
            showQuantityDialog();
        }
        // The chosen step has already set the content, so the sheet shows that step.
        super.show();
    }
}
