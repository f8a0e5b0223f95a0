/*
 * Shows one product category's vouchers, filtered by provider, and lets the user open a voucher's
 * details or order it. The provider comes from a drop-down, or it is inferred from the typed phone
 * number by matching it against regex validators. onCreate reads cached vouchers and validators
 * from AppPreferences, wires the inputs, list and buttons, and then calls loadData to fetch
 * whatever is missing from the "get" endpoint. populateProviders builds the provider name map and
 * the drop-down from the products. matchProvider and the drop-down click both hand a provider id
 * to showProducts, which sorts the full list and loads only that provider's products into the
 * adapter. An optional barcode scanner in a bottom sheet fills the customer id field.
 */
package com.w38s;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.Result;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.paketkuotadata.apk.R;
import com.w38s.adapter.ProductAdapter;
import com.w38s.dialog.LoadingDialog;
import com.w38s.dialog2.ErrorDialogHelper;
import com.w38s.dialog2.OrderDialog;
import com.app.model.AppPreferences;
import com.app.model.CategoryItem;
import com.app.model.Product;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.StyledToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends RequestContactActivity implements ZXingScannerView.ResultHandler {
    Context context;
    RecyclerView recyclerView;
    ProductAdapter productAdapter;
    GridLayoutManager layoutManager;
    CategoryItem productInfo;
    ArrayList<Product> products;
    /**
     * Each entry is an object with a "regex" string and a "providers" array of integer provider
     * ids; it is cached in the session and fetched only when the cache is empty.
     */
    JSONArray validators;
    String productKey;
    TextInputEditText phoneInput;
    TextInputEditText customerIdInput;
    TextInputLayout phoneLayout;
    TextInputLayout customerIdLayout;
    AutoCompleteTextView providerInput;
    ProviderAdapter providerAdapter;
    /**
     * 0 means no provider is selected; showProducts does nothing for 0.
     */
    int providerId = 0;
    Timer timer;
    /**
     * True when the intent carried a nonzero provider_id, so populateProviders preselects that
     * provider if any product belongs to it.
     */
    boolean presetProvider = false;
    AppPreferences session;
    ZXingScannerView scanner;
    BottomSheetDialog scanDialog;
    /**
     * Set in setupInputs and read by onCreateOptionsMenu to decide whether the scan menu item
     * exists.
     */
    boolean scanEnabled = false;
    /**
     * The last phone text that matched a validator; longer input that starts with it skips
     * re-matching, so typing more digits keeps the chosen provider.
     */
    String lastPhone;
    /**
     * Maps a provider id as a string to its name; filled by populateProviders, and matchProvider
     * only accepts ids present here.
     */
    HashMap<String, String> providerNames;

    /**
     * Tries every validator against the phone text, and from each validator whose regex matches it
     * takes the first provider id that has products. Example: the phone matches a validator with
     * providers [5, 7], and only "7" is in providerNames, so provider 7 is chosen. Deleting a
     * character gives text that no longer starts with lastPhone, so the number is matched again.
     */
    private void matchProvider(String phone) {
        if (lastPhone != null && phone.startsWith(lastPhone)) {
            return;
        }
        // This local shadows the field; when no provider is found, the field and the provider box
        // are cleared.
        int providerId = 0;
        try {
            for (int i = 0; i < validators.length(); i++) {
                JSONObject providerInfo = validators.getJSONObject(i);
                Pattern pattern = Pattern.compile(providerInfo.getString("regex"));
                Matcher matcher = pattern.matcher(phone);
                // find() matches anywhere in the text unless the regex itself is anchored.
                if (matcher.find()) {
                    lastPhone = phone;

                    JSONArray providers = providerInfo.getJSONArray("providers");
                    for (int j = 0; j < providers.length(); j++) {
                        if (providerNames.containsKey(String.valueOf(providers.getInt(j)))) {
                            // Only the first known id across all matching validators is kept;
                            // later matches cannot override it.
                            if (providerId == 0) {
                                providerId = providers.getInt(j);
                            }
                        }
                    }
                }
            }
            if (providerId != 0) {
                this.providerId = providerId;
                providerInput.setText(providerNames.get(String.valueOf(providerId)));
                showProducts(this.providerId);
            } else {
                lastPhone = null;
                this.providerId = 0;
                providerInput.setText("");
                productAdapter.clearProducts();
            }
        } catch (JSONException e) {
            // A malformed validator entry stops the loop, and the selection is left as it was.
            e.printStackTrace();
        }

    }

    /**
     * Sorts the whole products list in place, then refills the adapter with the products of the
     * given provider only. With the sort flag on, the order is ascending by price; with it off, it
     * is by name.
     */
    private void showProducts(int providerId) {
        if (providerId == 0) return;
        if (session.getSort()) Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product p1, Product p2) {
                return p1.getPrice() - p2.getPrice();
            }
        });
        else Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product p1, Product p2) {
                return p1.getName().compareTo(p2.getName());
            }
        });

        providerInput.setAdapter(providerAdapter);

        // Clearing first keeps products from a previously selected provider from staying in the
        // list.
        productAdapter.clearProducts();
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getProviderId() == providerId) {
                productAdapter.addProduct(products.get(i));
            }
        }
    }

    /**
     * Shows the customer id field only when the category has a label for it. Scanning is enabled
     * only when the key or the label condition holds and the session host equals one fixed host.
     */
    private void setupInputs() {
        if (productInfo.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(productInfo.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            if ((productKey.equals("token_pln") || productInfo.getCustomerIdLabel().toLowerCase().contains("barcode")) && session.getHost().equals("reseller.example")) {
                scanEnabled = true;
            }
        }

        ((TextInputLayout) providerInput.getParent().getParent()).setHint(productInfo.getProviderLabel());
        ((TextView) findViewById(R.id.voucherLabel)).setText(productInfo.getVoucherLabel());

        // Both end icons pick a contact; setContactInput first sets which field receives the
        // picked contact.
        customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContactInput(customerIdInput);
                pickContact();
            }
        });
        phoneLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContactInput(phoneInput);
                pickContact();
            }
        });

        phoneInput.addTextChangedListener(new PhoneNumberWatcher(this));
    }

    private void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = session.getLayoutManager(session.getShowImages());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductAdapter(context);
        // Both clicks pass the current phone and customer id text along with the tapped product,
        // so the next screen starts prefilled.
        productAdapter.setClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                if (phoneInput.getText() != null) {
                    intent.putExtra("phoneNumber", phoneInput.getText().toString());
                }
                if (customerIdInput.getText() != null) {
                    intent.putExtra("customerId", customerIdInput.getText().toString());
                }
                intent.putExtra("productModel", productAdapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                OrderDialog orderDialog = new OrderDialog(OrderActivity.this);
                orderDialog.setProduct(productAdapter.getProduct(position));
                if (phoneInput.getText() != null) {
                    orderDialog.setPhone(phoneInput.getText().toString());
                }
                if (customerIdInput.getText() != null) {
                    orderDialog.setCustomerId(customerIdInput.getText().toString());
                }
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneEndIconClicked(TextInputEditText editText) {
                        setContactInput(editText);
                        pickContact();
                    }

                    @Override
                    public void onCustomerIdEndIconClicked(TextInputEditText editText) {
                        setContactInput(editText);
                        pickContact();
                    }

                    @Override
                    public void onError(String message) {
                        ErrorDialogHelper.showErrorDialog(context, message, false);
                    }

                    // Opens the new transaction and finishes this screen, so going back does not
                    // return to the order list.
                    @Override
                    public void onOrderCreated(int transactionId) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();
                    }
                });
                orderDialog.show();
            }
        });
        recyclerView.setAdapter(productAdapter);
    }

    /**
     * The image toggle exists only when the session allows it; it flips the stored flag, rebuilds
     * the layout manager for it and switches the adapter's grid mode. The sort toggle flips the
     * stored sort flag and re-sorts the current provider's list.
     */
    private void setupButtons() {
        if (session.getShowHideImage()) {
            this.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (session.getShowImages()) {
                        session.setShowImages(false);
                        StyledToast.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    } else {
                        session.setShowImages(true);
                        StyledToast.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                    }
                    layoutManager = session.getLayoutManager(session.getShowImages());
                    recyclerView.setLayoutManager(layoutManager);
                    productAdapter.setGridMode(session.getShowImages());

                }
            });
        } else {
            this.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        findViewById(R.id.sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.getSort()) {
                    session.setSort(false);
                    StyledToast.makeToast(context, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                } else {
                    session.setSort(true);
                    StyledToast.makeToast(context, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, StyledToast.TYPE_INFO).show();
                }
                // With no provider selected (0), showProducts returns at once, and the new order
                // applies on the next selection.
                showProducts(providerId);
            }
        });
    }

    /**
     * Fetches in one request what the session cache lacks: validators when their array is empty,
     * and vouchers for this category when products is empty. Balance is always requested. On
     * success both are written to the session, products is reloaded from it, and the providers are
     * rebuilt.
     */
    private void loadData() {
        // If either cache is empty, a request is made, but only the empty parts are requested.
        if (products.size() != 0 && validators.length() != 0) return;

        final LoadingDialog.Builder builder = new LoadingDialog.Builder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();

        Map<String, String> params = session.getAuthParams();
        params.put("requests[0]", "balance");

        // The keys follow the server's indexed requests[...] form; each key names one result
        // section that is read back below by the same name.
        if (validators.length() == 0) params.put("requests[2]", "validators");
        if (products.size() == 0) {
            params.put("requests[vouchers][product]", productInfo.getId());
        }

        (new ApiClient(this)).request((session.buildApiUrl("get")), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                dialog.dismiss();
                ErrorDialogHelper.showErrorDialog(context, message, false);
            }

            @Override
            public void onSuccess(String message) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(message);
                    // A false "success" shows the server's message; nothing is cached.
                    if (json.getBoolean("success")) {
                        if (json.has("validators")) {
                            validators = json.getJSONObject("validators").getJSONArray("results");
                            session.setValidators(validators);
                        }
                        if (json.has("vouchers")) {
                            session.putVouchers(productInfo.getId(), json.getJSONObject("vouchers").getJSONArray("results"));
                            products = session.getVouchers(productInfo.getId());

                            // Called only when vouchers arrived, because the provider list depends
                            // only on products.
                            populateProviders();
                        }
                    } else {
                        ErrorDialogHelper.showErrorDialog(context, json.getString("message"), false);
                    }
                } catch (JSONException je) {
                    ErrorDialogHelper.showErrorDialog(context, je.getMessage(), false);
                }
            }
        });
    }

    /**
     * Adds an always-visible scan item only when scanning was enabled during onCreate; tapping it
     * checks the camera permission first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (scanEnabled) {
            MenuItem item = menu.add("Scan Barcode");
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_crop_free_white_24dp);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    checkCameraPermission();
                    return true;
                }
            });
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // scanner is non-null only while a scan sheet exists, because the dismiss listener sets it
        // to null; this restarts the camera when the app returns with the sheet open.
        if (scanner != null) {
            // Register ourselves as a handler for scan results.
            scanner.setResultHandler(this);
            // Start camera on resume
            scanner.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (scanner != null) {
            // Stop camera on pause
            scanner.stopCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        customerIdInput.setText(rawResult.getText());
        if (scanDialog != null) scanDialog.dismiss();
    }

    private void checkCameraPermission() {
        // Runtime permission applies only from API 23 (M); below that, or when the permission is
        // already granted, the scanner opens directly.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        } else {
            showScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 matches checkCameraPermission; only the first result is checked, and a
        // denial does nothing.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showScanner();
        }
    }

    /**
     * Builds a fresh scanner view each time, inside the barcode_scanner layout, and shows it in a
     * bottom sheet.
     */
    private void showScanner() {
        View containerView = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = containerView.findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(this);
        contentFrame.addView(scanner);

        scanDialog = new BottomSheetDialog(context);
        scanDialog.setContentView(containerView);
        scanDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Setting the peek height to the full screen height makes the sheet open fully
                    // expanded.
                    behavior.setPeekHeight(displayMetrics.heightPixels);

                    // The camera starts only once the sheet is shown, and only if the sheet view
                    // was found.
                    scanner.setResultHandler(OrderActivity.this);
                    // Start camera
                    scanner.startCamera();

                }
            }
        });
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (scanner != null) {
                    scanner.stopCamera();
                    scanner = null;
                }
            }
        });
        scanDialog.show();
    }

    /**
     * Creates a new drop-down adapter and adds one entry per distinct provider id in products,
     * recording its name in providerNames. A duplicate id is skipped because its key is already in
     * the map. It then preselects the intent's provider when products exist for it.
     */
    private void populateProviders() {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);

        for (int i = 0; i < products.size(); i++) {
            String key = String.valueOf(products.get(i).getProviderId());
            if (!providerNames.containsKey(key)) {
                providerNames.put(key, products.get(i).getProviderName());
                ProviderItem item = new ProviderItem();
                item.setId(products.get(i).getProviderId());
                item.setName(products.get(i).getProviderName());
                item.setChecked(false);
                providerAdapter.addItem(item);
            }
        }
        providerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId returns the provider id, not the row position.
                int prvId = (int) providerAdapter.getItemId(position);
                // The list is rebuilt only when the selection changes.
                if (providerId != prvId) {
                    providerId = prvId;
                    showProducts(providerId);
                }
            }
        });
        if (presetProvider && providerNames.containsKey(String.valueOf(providerId))) {
            providerInput.setText(providerNames.get(String.valueOf(providerId)));
            showProducts(providerId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The "key" extra is preferred; "id" is used only when "key" is absent.
        productKey = intent.getStringExtra("key") == null ? (getIntent().getStringExtra("id") == null ? null : getIntent().getStringExtra("id")) : getIntent().getStringExtra("key");
        // With no key, or no matching product category below, the screen closes at once.
        if (productKey == null) {
            onBackPressed();
            return;
        }
        context = OrderActivity.this;
        session = AppPreferences.getInstance(context);
        productInfo = session.findProduct(productKey);

        if (productInfo == null) {
            onBackPressed();
            return;
        }

        // A provider_id of 0 or a missing extra means nothing is preselected.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            presetProvider = true;
            providerId = getIntent().getIntExtra("provider_id", 0);
        }
        setContentView(R.layout.order_activity);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setTitle(productInfo.getName());

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.getReadableDatabase();
        dbHelper.close();

        // These are created before the setup calls and populateProviders, which use them.
        providerNames = new HashMap<>();
        providerAdapter = new ProviderAdapter();

        products = session.getVouchers(productInfo.getId());
        validators = session.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        providerInput = findViewById(R.id.provider);

        // setupRecycler must run first because it creates productAdapter, which the phone watcher
        // and showProducts use.
        setupRecycler();
        setupInputs();
        setupButtons();

        // Cached vouchers give an immediate provider list; otherwise it is built when loadData
        // returns.
        if (products.size() != 0) populateProviders();

        loadData();

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refresh clears the cached vouchers and restarts this screen with the same intent, so
        // loadData fetches them again; cached validators are kept.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                session.clearVouchers();
                startActivity(getIntent());
                finish();
            }
        });

    }

    /**
     * Keeps its own item list and overrides the count, item and id methods, so the base
     * ArrayAdapter reads rows from that list. getItem returns the provider name, which the base
     * getView shows in R.id.name, and getItemId returns the provider id.
     */
    class ProviderAdapter extends ArrayAdapter {
        private ArrayList<ProviderItem> items = new ArrayList<>();

        ProviderAdapter() {
            super(context, R.layout.order_provider_list, R.id.name);
        }

        private void addItem(ProviderItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // The divider is shown only above the first row.
            if (position == 0) {
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return view;
        }
    }

    private class ProviderItem {
        private int id;
        private String name;

        public int getId() {
            return this.id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        private void setChecked(boolean value) {
        }

    }

    /**
     * Looks the provider up again on every change of the phone number.
     */
    static class PhoneNumberWatcher implements TextWatcher {
        private final OrderActivity activity;

        PhoneNumberWatcher(OrderActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit passes the whole current text, so matchProvider sees the full number each
            // time.
            activity.matchProvider(s.toString());
        }
    }
}
