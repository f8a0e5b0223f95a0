/*
 * Wraps the app's default SharedPreferences as one shared object that stores server-supplied JSON
 * (products, vouchers, voucher descriptions, payments, regions, validators, main page) and simple
 * settings, and rebuilds model objects from that JSON when asked. The token, username, PIN and
 * validators are also kept in fields: setters write both the field and preferences, and getters
 * fill the field from preferences on first read. URL helpers put the stored site URL in front of
 * relative paths, and openLink compares hosts to choose between the in-app WebView and an external
 * viewer. getInstance must be called first, and the Context from that first call is used for every
 * later intent, layout manager and package lookup.
 */
package com.app.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.recyclerview.widget.GridLayoutManager;

import com.w38s.WebViewActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * The one shared instance, created lazily by getInstance under lock.
     */
    private static AppPreferences instance;
    /**
     * Monitor that makes concurrent first calls to getInstance build only one object.
     */
    private static final Object lock   = new Object();

    private SharedPreferences prefs;
    private Context context;

    /**
     * In-memory copy of the "validators" array; null means it has not been loaded yet or was
     * cleared.
     */
    private JSONArray validators;
    /**
     * Cached preference values, where null means not read yet. host is derived from site_url and
     * is only ever assigned in getHost.
     */
    private String token, pinApp, username, host;

    /**
     * Maps category id to CategoryItem. findProduct fills it, and saveProducts and clearProducts
     * empty it, so stale items are not returned after the stored list changes.
     */
    private HashMap<String, CategoryItem> productCache;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap<>();
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first
     * caller's context.
     */
    public static AppPreferences getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppPreferences(context);
            }
            return instance;
        }
    }

    /**
     * Passes the target under the extra key "url", which the WebView activity receives.
     */
    private void openInWebView(String url) {
        Intent in = new Intent(context, WebViewActivity.class);
        in.putExtra("url", url);
        context.startActivity(in);
    }

    /**
     * Two columns only when the layout is "grid" and sort is true. Every other combination gives
     * one column; for example, layout "list" with sort true still yields span 1.
     */
    public GridLayoutManager getLayoutManager(boolean sort) {
        GridLayoutManager llm;
        if (getProductLayout().equals("grid")) {
            if (sort) {
                llm = new GridLayoutManager(context, 2);
            }
            else {
                llm = new GridLayoutManager(context, 1);
            }
        }
        else {
            llm = new GridLayoutManager(context, 1);
        }
        return llm;
    }

    /**
     * Uses the currency symbol and number grouping of the Indonesian locale ("in", "ID") for the
     * given amount.
     */
    public String formatRupiah(double value) {
        Locale locale = new Locale("in", "ID");
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        return format.format(value);
    }

    /**
     * Reads the flat "vouchers_description" object keyed by voucher id. Returns null when the key
     * is absent or the stored text is not valid JSON.
     */
    public String getVoucherDescription(int id) {

        String data = prefs.getString("vouchers_description", "{}");

        try {
            // Keys are stored as strings, so id 7 is looked up under "7".
            String k = String.valueOf(id);
            JSONObject obj = new JSONObject(data);
            if (obj.has(k)) {
                return obj.getString(k);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getSiteUrl() {
        return prefs.getString("site_url", "https://store.example");
    }

    /**
     * Puts the site URL and "/api/v2" in front of the path, adding a slash only if the path lacks
     * one: "orders" and "/orders" both give site + "/api/v2/orders". A non-null url must be
     * non-empty, because its first character is read.
     */
    public String buildApiUrl(String url) {
        if (url != null) {
            if (url.substring(0, 1).equals("/")) {
                return getSiteUrl() + "/api/v2" + url;
            }
            else {
                return getSiteUrl() + "/api/v2" + "/" + url;
            }
        }
        else {
            return getSiteUrl() + "/api/v2";
        }
    }

    /**
     * Looks for the voucher inside its category's array first. A missing category, a missing
     * voucher, a voucher without "description" or malformed JSON all fall through to the flat
     * lookup by id. An item without an int "id" ends the scan through the outer catch.
     */
    public String findVoucherDescription(String categoryId, int voucherId) {

        String data = prefs.getString("vouchers", "{}");

        try {
            JSONObject obj = new JSONObject(data);
            if (obj.has(categoryId)) {
                JSONArray arr = obj.getJSONArray(categoryId);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    int id = item.getInt("id");
                    if (id == voucherId) {
                        if (item.has("description")) {
                            return item.getString("description");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return getVoucherDescription(voucherId);
    }

    /**
     * Empties the in-memory cache as well as the stored key, so findProduct cannot keep serving
     * removed products.
     */
    public void clearProducts() {
        productCache.clear();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("products");
        editor.apply();
    }

    /**
     * Stored as a string; getLastConfirmPayment parses it back with Long.parseLong.
     */
    public void setLastConfirmPayment(long time) {
        prefs.edit().putString("last_confirm_payment", String.valueOf(time)).apply();
    }

    /**
     * Replaces only this category's array inside the "vouchers" object and keeps the other
     * categories. If the stored text is malformed, nothing is written.
     */
    public void putVouchers(String categoryId, JSONArray items) {

        // A null default marks the key as absent, and a fresh object is started in that case.
        String data = prefs.getString("vouchers", null);

        try {

            JSONObject obj;

            if (data == null) {
                obj = new JSONObject();
            }
            else {
                obj = new JSONObject(data);
            }

            obj.put(categoryId, items);

            prefs.edit().putString("vouchers", obj.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges into the stored map: new ids are added, existing ids are overwritten and ids not in
     * the argument are kept. Malformed stored JSON aborts the whole save.
     */
    public void saveVoucherDescriptions(Map<String, String> descriptions) {

        String data = prefs.getString("vouchers_description", "{}");

        try {

            JSONObject obj = new JSONObject(data);

            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                // Writes each pair to standard output.
                System.out.println(entry.getKey() +" = "+ entry.getValue());
                if (obj.has(entry.getKey())) {
                    obj.remove(entry.getKey());
                }
                obj.put(entry.getKey(), entry.getValue());
            }

            prefs.edit().putString("vouchers_description", obj.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cache first so the next findProduct miss rebuilds it from the new array.
     */
    public void saveProducts(JSONArray arr) {
        productCache.clear();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("products", arr.toString());
        prefsEditor.apply();
    }

    /**
     * The token, the username and the Base64 encoded redirect target are URL encoded into the
     * query string; NO_WRAP keeps line breaks out of it.
     */
    public String buildAutoLoginUrl(String url) {

        String u = getUsername();
        String t = getToken();

        String fullUrl = normalizeUrl(url);
        // Encodes the URL's bytes in the platform default charset.
        String b64 = Base64.encodeToString(fullUrl.getBytes(), Base64.NO_WRAP);

        // The path has no leading slash, so buildApiUrl inserts one after "/api/v2".
        String apiUrl = "autologin?auth_username=" + Uri.encode(u) + "&auth_token=" + Uri.encode(t) + "&redirect=" + Uri.encode(b64);

        return buildApiUrl(apiUrl);
    }

    /**
     * Removes every category's vouchers. Descriptions live under a separate key and stay.
     */
    public void clearVouchers() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("vouchers");
        prefsEditor.apply();
    }

    public void setLastSendFeedback(long time) {
        prefs.edit().putString("last_send_feedback", String.valueOf(time)).apply();
    }

    public void saveMainPage(JSONArray arr) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("main_page", arr.toString());
        prefsEditor.apply();
    }

    public void setShowHideImage(boolean show) {
        prefs.edit().putBoolean("show_hide_image", show).apply();
    }

    /**
     * On a miss, the whole cache is refilled from stored products before the second lookup. The
     * cache is emptied whenever the products are saved or cleared. An unknown id reparses all
     * products on every call.
     */
    public CategoryItem findProduct(String id) {

        if (!productCache.containsKey(id)) {

            ArrayList<CategoryItem> products = getProducts();

            for (int i = 0; i < products.size(); i++) {
                CategoryItem item = products.get(i);
                // If two products share an id, the later one overwrites the earlier one in the
                // cache.
                productCache.put(item.getId(), item);
            }

            if (!productCache.containsKey(id)) {
                return null;
            }
        }

        return productCache.get(id);
    }

    public void clearVoucherDescriptions() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("vouchers_description");
        prefsEditor.apply();
    }

    public void savePayments(JSONArray arr) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("payments", arr.toString());
        prefsEditor.apply();
    }

    public void setShowImages(boolean show) {
        prefs.edit().putBoolean("show_images", show).apply();
    }

    /**
     * A null provider returns vouchers from every category; otherwise only the category with that
     * key. A malformed item is skipped; the items after it are still read.
     */
    public ArrayList<Product> getVouchers(String provider) {

        ArrayList<Product> result = new ArrayList<>();
        String data = prefs.getString("vouchers", "{}");

        try {

            JSONObject obj = new JSONObject(data);

            // A named provider that is not a key gives an empty list without iterating.
            if (provider != null && !obj.has(provider)) {
                return result;
            }

            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {

                String key = keys.next();

                if (provider != null && !provider.equals(key)) {
                    continue;
                }

                // A category value that is not an array throws to the outer catch, which ends
                // iteration and returns the vouchers collected so far.
                JSONArray arr = obj.getJSONArray(key);

                for (int i = 0; i < arr.length(); i++) {

                    try {
                        JSONObject o = arr.getJSONObject(i);

                        Product p = new Product();
                        p.setId(o.getInt("id"));
                        p.setCode(o.getString("code"));
                        p.setName(o.getString("name"));
                        p.setImageThumbnail(o.getString("image_thumbnail"));
                        p.setPrice(o.getInt("price"));
                        p.setPriceStr(o.getString("price_str"));
                        p.setShipping(o.getInt("shipping"));
                        p.setWeight(o.getInt("weight"));
                        p.setMinQty(o.getInt("min_qty"));
                        p.setMaxQty(o.getInt("max_qty"));
                        p.setProductId(key); // category_id

                        JSONObject prov = o.getJSONObject("provider");
                        p.setProviderId(prov.getInt("id"));
                        p.setProviderName(prov.getString("name"));

                        result.add(p);
                    } catch (JSONException ignored) {}
                }
            }

        } catch (JSONException ignored) {}

        return result;
    }

    /**
     * Resetting the field makes the next getValidators reload from preferences, where the removed
     * key yields an empty array.
     */
    public void clearValidators() {
        validators = null;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("validators");
        prefsEditor.apply();
    }

    public void saveRegional(JSONArray arr) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("regional", arr.toString());
        prefsEditor.apply();
    }

    public void setSort(boolean sort) {
        prefs.edit().putBoolean("sort", sort).apply();
    }

    /**
     * Same joining rule as buildApiUrl without "/api/v2": "help" and "/help" both give site +
     * "/help". A non-null url must be non-empty.
     */
    public String buildUrl(String url) {
        if (url != null) {
            if (url.substring(0, 1).equals("/")) {
                return getSiteUrl() + url;
            }
            else {
                return getSiteUrl() + "/" + url;
            }
        }
        else {
            return getSiteUrl();
        }
    }

    /**
     * Each call builds new CategoryItem objects. A malformed entry is skipped; the entries after it
     * are still read. "labels.customer_id" is optional; the other fields are required.
     */
    public ArrayList<CategoryItem> getProducts() {

        ArrayList<CategoryItem> result = new ArrayList<>();

        String data = prefs.getString("products", null);

        if (data == null) {
            return result;
        }

        try {

            JSONArray arr = new JSONArray(data);

            for (int i = 0; i < arr.length(); i++) {

                try {
                    JSONObject obj = arr.getJSONObject(i);
                    // An entry without a "labels" object is skipped.
                    JSONObject lbl = obj.getJSONObject("labels");

                    CategoryItem cat = new CategoryItem();
                    cat.setId(obj.getString("id"));
                    cat.setName(obj.getString("name"));
                    cat.setImage(obj.getString("image"));
                    cat.setProviderLabel(lbl.getString("provider"));
                    cat.setVoucherLabel(lbl.getString("voucher"));

                    if (lbl.has("customer_id")) {
                        cat.setCustomerIdLabel(lbl.getString("customer_id"));
                    }

                    result.add(cat);
                } catch (JSONException ignored) {}
            }
        } catch (JSONException ignored) {}

        return result;
    }

    /**
     * Keeps the caller's array object itself, so later changes to it show in getValidators but
     * reach preferences only when this is called again.
     */
    public void setValidators(JSONArray arr) {
        validators = arr;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("validators", arr.toString());
        prefsEditor.apply();
    }

    /**
     * The version fields stay empty strings if the package lookup fails. app_reg_id is the stored
     * FCM token, or "" if none was saved.
     */
    public Map<String, String> getAuthParams() {

        String versionName = "";
        String versionCode = "";

        try {
            // The app's own package is looked up, so the version values are those of the running
            // build.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final Map<String, String> postParams = new HashMap<>();
        postParams.put("auth_username", getUsername());
        postParams.put("auth_token", getToken());
        postParams.put("app_version_code", versionCode);
        postParams.put("app_version_name", versionName);
        postParams.put("app_reg_id", getFcmToken());

        return postParams;
    }

    public void openLink(String url) {
        String fullUrl = normalizeUrl(url);
        try {
            String h = new URI(fullUrl.toLowerCase()).getHost();
            // Only a leading "www." is stripped before the host is compared.
            if (h != null && h.replaceFirst("^www\\.", "").equals(getHost())) {
                openInWebView(fullUrl);
            }
            else {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
                context.startActivity(in);
            }
        } catch (URISyntaxException e) {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
            context.startActivity(in);
        }
    }

    public String getHost() {
        if (host != null) {
            return host;
        }
        try {
            host = new URI(getSiteUrl()).getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return host;
    }

    public String normalizeUrl(String url) {

        if (url.contains("http://") || url.contains("https://")) {
            return url;
        }

        return buildUrl(url);
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    public void setFcmToken(String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * "0" is returned when no time was ever stored.
     */
    public long getLastConfirmPayment() {
        return Long.parseLong(prefs.getString("last_confirm_payment", "0"));
    }

    public void setPinApp(String pin) {
        pinApp = pin;
        prefs.edit().putString("pin_app", pin).apply();
    }

    public long getLastSendFeedback() {
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    public void setProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    public String getMainPage() {
        return prefs.getString("main_page", "[]");
    }

    public void setToken(String t) {
        token = t;
        prefs.edit().putString("token", t).apply();
    }

    /**
     * Unlike getProducts, a malformed entry stops parsing, and only the methods read before it are
     * returned. "disabled" is required.
     */
    public ArrayList<PaymentMethod> getPayments() {

        ArrayList<PaymentMethod> result = new ArrayList<>();
        String data = prefs.getString("payments", "[]");

        try {
            JSONArray arr = new JSONArray(data);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                PaymentMethod item = new PaymentMethod();
                item.setId(obj.getString("id"));
                item.setName(obj.getString("name"));
                item.setTemplate(obj.getString("template"));
                item.setRate(obj.getInt("rate"));
                item.setRound(obj.getInt("round"));
                // A missing "confirm_button" counts as true; when present, its boolean value is
                // used.
                item.setConfirmButton(!obj.has("confirm_button") || obj.getBoolean("confirm_button"));
                item.setDisabled(obj.getBoolean("disabled"));
                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setUsername(String u) {
        username = u;
        prefs.edit().putString("username", u).apply();
    }

    /**
     * The "" default is cached as well, so later calls skip preferences.
     */
    public String getPinApp() {
        if (pinApp != null) {
            return pinApp;
        }
        pinApp = prefs.getString("pin_app", "");
        return pinApp;
    }

    /**
     * Writing "token", "username", "pin_app" or "validators" through this object bypasses the
     * cached fields, so their getters can keep returning old values.
     */
    public SharedPreferences getPreferences() { return prefs; }

    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    /**
     * Builds each province's cities before the province. A malformed province or city stops
     * parsing, and the province in progress is dropped, so only fully read provinces are returned.
     */
    public ArrayList<Province> getRegions() {

        ArrayList<Province> result = new ArrayList<>();
        String data = prefs.getString("regional", "[]");

        try {
            JSONArray arr = new JSONArray(data);
            for (int i = 0; i < arr.length(); i++) {

                JSONObject prov = arr.getJSONObject(i);
                JSONArray cit = prov.getJSONArray("cities");
                ArrayList<City> cities = new ArrayList<>();

                for (int j = 0; j < cit.length(); j++) {
                    JSONObject o = cit.getJSONObject(j);
                    City ct = new City();
                    ct.setId(o.getInt("id"));
                    ct.setName(o.getString("name"));
                    ct.setPostalCode(o.getInt("postal_code"));
                    cities.add(ct);
                }

                Province p = new Province();
                p.setId(prov.getInt("id"));
                p.setName(prov.getString("name"));
                p.setCities(cities);
                result.add(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getToken() {
        if (token != null) {
            return token;
        }
        // An empty string is cached too, so a token saved directly to preferences later is not
        // seen.
        token = prefs.getString("token", "");
        return token;
    }

    public String getUsername() {
        if (username != null) {
            return username;
        }
        username = prefs.getString("username", "");
        return username;
    }

    /**
     * Malformed stored text yields an empty array, and that empty array is cached.
     */
    public JSONArray getValidators() {
        if (validators != null) {
            return validators;
        }
        String data = prefs.getString("validators", "[]");
        try {
            validators = new JSONArray(data);
            return validators;
        } catch (JSONException e) {
            validators = new JSONArray();
        }
        return validators;
    }

    /**
     * Images are shown or hidden by default (true); getShowImages and getSort below default to
     * false.
     */
    public boolean getShowHideImage() {
        return prefs.getBoolean("show_hide_image", true);
    }

    public boolean getShowImages() {
        return prefs.getBoolean("show_images", false);
    }

    public boolean getSort() {
        return prefs.getBoolean("sort", false);
    }

}
