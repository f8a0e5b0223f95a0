// Stand-in API server (part): account header, drawer menu, catalogue, product pages, shipping costs and orders.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shop's entries of the {@code get} multiplexer and the {@code order} endpoint.
 *
 * <p>Seed keys of this class: {@code navigation_menu} [{label, url}] (the drawer's extra links), {@code couriers}
 * [{id, name, cost_per_kg, etd, etd_same_province}] and {@code order_tokens} {username: token} (pending order
 * verification tokens, filled at run time).
 *
 * <p>Orders are stored under the top-level key {@code transactions} in the form that TransactionEndpoints reads
 * (see there); a balance payment also adds a balance history row.
 */
public final class ShopEndpoints {

    private static final int PAGE_SIZE = 10;

    private ShopEndpoints() {
    }

    public static void register(ApiServer server) {
        server.get("account", (req, params) -> ApiServer.results(account(req)));
        server.get("balance", (req, params) -> ApiServer.results(balance(req)));
        server.get("navigation_menu", (req, params) ->
                ApiServer.results(new JSONArray(req.store().list("navigation_menu").toString())));
        server.get("validators", (req, params) -> ApiServer.results(validators(req.store())));
        server.get("vouchers", ShopEndpoints::vouchers);
        server.get("vouchers_by_id", ShopEndpoints::vouchersById);
        server.get("product_details", ShopEndpoints::productDetails);
        server.get("voucher_transactions", ShopEndpoints::voucherTransactions);
        server.get("voucher_reviews", ShopEndpoints::voucherReviews);
        server.get("shipping_costs", ShopEndpoints::shippingCosts);
        server.post("order", ShopEndpoints::order);
    }

    // ---------------------------------------------------------------- account

    /** {id, username, name, email, phone, balance, balance_str}: the home screen's header and top bar. */
    private static JSONObject account(ApiServer.Req req) throws JSONException {
        synchronized (req.store()) {
            JSONObject acc = req.account;
            JSONObject o = new JSONObject();
            o.put("id", acc.getInt("id"));
            o.put("username", acc.optString("username"));
            o.put("name", acc.optString("name"));
            o.put("email", acc.optString("email"));
            o.put("phone", acc.optString("phone"));
            o.put("balance", acc.optInt("balance"));
            o.put("balance_str", Store.rupiah(acc.optInt("balance")));
            return o;
        }
    }

    /** {balance, balance_str} */
    private static JSONObject balance(ApiServer.Req req) throws JSONException {
        synchronized (req.store()) {
            JSONObject o = new JSONObject();
            o.put("balance", req.account.optInt("balance"));
            o.put("balance_str", Store.rupiah(req.account.optInt("balance")));
            return o;
        }
    }

    /** One validator per provider with prefixes: {regex (the number's start, 0/62/+62 form), providers [id]}. */
    private static JSONArray validators(Store store) throws JSONException {
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (JSONObject p : ApiServer.objects(store.providers())) {
                JSONArray prefixes = p.optJSONArray("prefixes");
                if (prefixes == null || prefixes.length() == 0) continue;
                StringBuilder alt = new StringBuilder();
                for (int i = 0; i < prefixes.length(); i++) {
                    if (i > 0) alt.append('|');
                    alt.append(prefixes.getString(i).replaceFirst("^0", ""));
                }
                JSONObject v = new JSONObject();
                v.put("regex", "^(\\+?62|0)(" + alt + ")");
                v.put("providers", new JSONArray().put(p.getInt("id")));
                out.put(v);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- catalogue

    /**
     * A voucher as the screens read it: {id, code, product_id (both the category key, which the app looks its
     * category up by), name, image_thumbnail, price, price_str, shipping, weight, min_qty, max_qty,
     * provider {id, name}, description}.
     */
    private static JSONObject voucherJson(ApiServer.Req req, JSONObject v) throws JSONException {
        Store store = req.store();
        JSONObject o = new JSONObject();
        o.put("id", v.getInt("id"));
        o.put("code", v.getString("category"));
        o.put("product_id", v.getString("category"));
        o.put("name", v.getString("name"));
        o.put("image_thumbnail", req.url(v.optString("image", "images/voucher-" + v.getInt("id") + ".png")));
        o.put("price", v.getInt("price"));
        o.put("price_str", Store.rupiah(v.getInt("price")));
        o.put("shipping", v.optInt("shipping"));
        o.put("weight", v.optInt("weight"));
        o.put("min_qty", v.optInt("min_qty", 1));
        o.put("max_qty", v.optInt("max_qty", 1));
        JSONObject prov = store.provider(v.optInt("provider"));
        JSONObject p = new JSONObject();
        p.put("id", v.optInt("provider"));
        p.put("name", prov == null ? "" : prov.optString("name"));
        o.put("provider", p);
        o.put("description", v.optString("description", ""));
        return o;
    }

    /** requests[vouchers][product] = category key: every voucher of that category. */
    private static JSONObject vouchers(ApiServer.Req req, Map<String, String> params) throws Exception {
        String category = params.get("product");
        Store store = req.store();
        JSONArray out = new JSONArray();
        synchronized (store) {
            if (category == null || store.category(category) == null) throw new ApiServer.Failure("Produk tidak ditemukan");
            for (JSONObject v : store.vouchersOf(category)) out.put(voucherJson(req, v));
        }
        return ApiServer.results(out);
    }

    /** requests[vouchers_by_id][id] = ",1,2,3": those vouchers in that order; unknown ids are left out. */
    private static JSONObject vouchersById(ApiServer.Req req, Map<String, String> params) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (String s : params.getOrDefault("id", "").split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            try {
                ids.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw new ApiServer.Failure("ID produk tidak valid");
            }
        }
        if (ids.isEmpty()) throw new ApiServer.Failure("ID produk kosong");
        Store store = req.store();
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (int id : ids) {
                JSONObject v = store.voucher(id);
                if (v != null) out.put(voucherJson(req, v));
            }
        }
        return ApiServer.results(out);
    }

    /** requests[product_details][id]: the voucher plus shipping_from, images, total_transactions, total_reviews. */
    private static JSONObject productDetails(ApiServer.Req req, Map<String, String> params) throws Exception {
        Store store = req.store();
        synchronized (store) {
            JSONObject v = store.voucher(parseInt(params.get("id")));
            if (v == null) throw new ApiServer.Failure("Produk tidak ditemukan");
            JSONObject o = voucherJson(req, v);
            String from = "";
            if (v.optInt("shipping") != 0) {
                JSONObject city = store.city(store.settings().optInt("shipping_origin_city"));
                if (city != null) from = city.optString("name");
            }
            o.put("shipping_from", from);
            o.put("images", new JSONArray().put(o.getString("image_thumbnail")));
            o.put("total_transactions", transactionsOf(store, v.getInt("id")).size());
            o.put("total_reviews", reviewsOf(store, v.getInt("id")).size());
            return ApiServer.results(o);
        }
    }

    private static List<JSONObject> transactionsOf(Store store, int voucherId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = store.list("transactions");
        // newest first
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.optJSONObject(i);
            if (t != null && t.optInt("voucher_id") == voucherId) out.add(t);
        }
        return out;
    }

    /** Published testimonials written for a transaction of this voucher, newest first. */
    private static List<JSONObject> reviewsOf(Store store, int voucherId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = store.list("testimonials");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.optJSONObject(i);
            if (t == null || !t.optBoolean("is_published", true)) continue;
            JSONObject trx = store.byId("transactions", t.optInt("transaction_id"));
            if (trx != null && trx.optInt("voucher_id") == voucherId) out.add(t);
        }
        return out;
    }

    /** requests[voucher_transactions][id|page]: {is_user, name, phone, customer_id, date}, 10 a page. */
    private static JSONObject voucherTransactions(ApiServer.Req req, Map<String, String> params) throws Exception {
        Store store = req.store();
        synchronized (store) {
            int id = parseInt(params.get("id"));
            if (store.voucher(id) == null) throw new ApiServer.Failure("Produk tidak ditemukan");
            List<JSONObject> list = transactionsOf(store, id);
            JSONArray out = new JSONArray();
            for (JSONObject t : page(list, params)) {
                JSONObject acc = store.account(t.optString("username"));
                JSONObject o = new JSONObject();
                o.put("is_user", acc != null);
                o.put("name", acc == null ? "" : acc.optString("name"));
                o.put("phone", mask(t.optString("phone")));
                o.put("customer_id", mask(t.optString("customer_id")));
                o.put("date", t.optString("date"));
                out.put(o);
            }
            return ApiServer.paged(out, pages(list.size()));
        }
    }

    /** requests[voucher_reviews][id|page]: {is_user, name, phone, message, date}, 10 a page. */
    private static JSONObject voucherReviews(ApiServer.Req req, Map<String, String> params) throws Exception {
        Store store = req.store();
        synchronized (store) {
            int id = parseInt(params.get("id"));
            if (store.voucher(id) == null) throw new ApiServer.Failure("Produk tidak ditemukan");
            List<JSONObject> list = reviewsOf(store, id);
            JSONArray out = new JSONArray();
            for (JSONObject t : page(list, params)) {
                JSONObject o = new JSONObject();
                o.put("is_user", !t.optString("username").isEmpty());
                o.put("name", t.optString("name"));
                o.put("phone", mask(t.optString("phone")));
                o.put("message", t.optString("message"));
                o.put("date", t.optString("date"));
                out.put(o);
            }
            return ApiServer.paged(out, pages(list.size()));
        }
    }

    private static List<JSONObject> page(List<JSONObject> list, Map<String, String> params) {
        int page = Math.max(1, parseInt(params.getOrDefault("page", "1")));
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static int pages(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    // ---------------------------------------------------------------- shipping

    /** One courier offer for the goods: {id, name, cost, cost_str, etd, payment_amount, payment_amount_str}. */
    private static JSONArray courierOffers(Store store, JSONObject voucher, int quantity, int provinceId) throws JSONException {
        int grams = Math.max(1, voucher.optInt("weight")) * quantity;
        int kilos = (grams + 999) / 1000;
        JSONObject origin = store.provinceOfCity(store.settings().optInt("shipping_origin_city"));
        boolean sameProvince = origin != null && origin.optInt("id") == provinceId;
        int goods = voucher.getInt("price") * quantity;
        JSONArray out = new JSONArray();
        for (JSONObject c : ApiServer.objects(store.list("couriers"))) {
            int cost = c.getInt("cost_per_kg") * kilos * (sameProvince ? 1 : 2);
            JSONObject o = new JSONObject();
            o.put("id", c.getString("id"));
            o.put("name", c.getString("name"));
            o.put("cost", cost);
            o.put("cost_str", Store.rupiah(cost));
            o.put("etd", sameProvince ? c.optString("etd_same_province", c.optString("etd")) : c.optString("etd"));
            o.put("payment_amount", goods + cost);
            o.put("payment_amount_str", Store.rupiah(goods + cost));
            out.put(o);
        }
        return out;
    }

    private static JSONObject shippedVoucher(Store store, int voucherId, int quantity) throws ApiServer.Failure {
        JSONObject v = store.voucher(voucherId);
        if (v == null) throw new ApiServer.Failure("Produk tidak ditemukan");
        if (v.optInt("shipping") == 0) throw new ApiServer.Failure("Produk ini tidak dikirim");
        if (quantity < v.optInt("min_qty", 1) || quantity > v.optInt("max_qty", 1)) {
            throw new ApiServer.Failure("Jumlah harus " + v.optInt("min_qty", 1) + " sampai " + v.optInt("max_qty", 1));
        }
        return v;
    }

    private static void checkAddress(Store store, int provinceId, int cityId, String postalCode) throws ApiServer.Failure {
        JSONObject province = store.provinceOfCity(cityId);
        if (store.province(provinceId) == null || province == null || province.optInt("id") != provinceId) {
            throw new ApiServer.Failure("Kota tujuan tidak ditemukan");
        }
        if (postalCode == null || !postalCode.matches("\\d{5}")) throw new ApiServer.Failure("Kode pos harus 5 digit");
    }

    /** requests[shipping_costs][voucher_id|province_id|city_id|postal_code|quantity] */
    private static JSONObject shippingCosts(ApiServer.Req req, Map<String, String> params) throws Exception {
        Store store = req.store();
        synchronized (store) {
            int quantity = parseInt(params.getOrDefault("quantity", "1"));
            JSONObject v = shippedVoucher(store, parseInt(params.get("voucher_id")), quantity);
            int provinceId = parseInt(params.get("province_id"));
            checkAddress(store, provinceId, parseInt(params.get("city_id")), params.get("postal_code"));
            return ApiServer.results(courierOffers(store, v, quantity, provinceId));
        }
    }

    // ---------------------------------------------------------------- order

    /**
     * voucher_id, id_plgn, phone, quantity, payment, optional shipping[...] with shipping[courier_id],
     * latitude, longitude, token. With balance payment the total is debited at once ("success"); other methods
     * wait for payment. An account with order verification on gets need_token first; the token goes to the log
     * (a real server pushes it: data {"token": ...} to W38sMessagingService) and the app sends the order again
     * with it.
     */
    private static void order(ApiServer.Req req) throws Exception {
        Store store = req.store();
        JSONObject answer = new JSONObject();
        synchronized (store) {
            JSONObject acc = req.account;
            String username = acc.getString("username");
            JSONObject v = store.voucher(req.intParam("voucher_id", 0));
            if (v == null) throw new ApiServer.Failure("Produk tidak ditemukan");
            JSONObject category = store.category(v.getString("category"));
            int quantity = req.intParam("quantity", 1);
            if (quantity < v.optInt("min_qty", 1) || quantity > v.optInt("max_qty", 1)) {
                throw new ApiServer.Failure("Jumlah harus " + v.optInt("min_qty", 1) + " sampai " + v.optInt("max_qty", 1));
            }
            if (v.optInt("stock", Integer.MAX_VALUE) < quantity) throw new ApiServer.Failure("Stok tidak mencukupi");
            String customerId = req.param("id_plgn", "").trim();
            String phone = req.param("phone", "").trim();
            JSONObject labels = category == null ? null : category.optJSONObject("labels");
            if (labels != null && labels.has("customer_id") && customerId.isEmpty()) {
                throw new ApiServer.Failure(labels.optString("customer_id") + " harus diisi");
            }
            if (!phone.replaceAll("[^0-9]", "").matches("\\d{9,15}")) throw new ApiServer.Failure("Nomor HP tidak valid");

            JSONObject shipping = null;
            JSONObject courier = null;
            if (v.optInt("shipping") != 0) {
                shipping = new JSONObject();
                for (String k : new String[]{"name", "phone", "province_id", "city_id", "postal_code", "address"}) {
                    String value = req.param("shipping[" + k + "]", "").trim();
                    if (value.isEmpty()) throw new ApiServer.Failure("Alamat pengiriman belum lengkap");
                    shipping.put(k, value);
                }
                int provinceId = shipping.getInt("province_id");
                int cityId = shipping.getInt("city_id");
                checkAddress(store, provinceId, cityId, shipping.getString("postal_code"));
                shipping.put("province_id", provinceId);
                shipping.put("city_id", cityId);
                shipping.put("province", store.province(provinceId).optString("name"));
                shipping.put("city", store.city(cityId).optString("name"));
                String courierId = req.param("shipping[courier_id]", "");
                for (JSONObject c : ApiServer.objects(courierOffers(store, v, quantity, provinceId))) {
                    if (c.getString("id").equals(courierId)) courier = c;
                }
                if (courier == null) throw new ApiServer.Failure("Kurir belum dipilih");
            }

            String paymentId = req.param("payment", "");
            if (paymentId.isEmpty()) paymentId = "balance";
            JSONObject payment = store.payment(paymentId);
            if (payment == null || payment.optBoolean("disabled")) throw new ApiServer.Failure("Metode pembayaran tidak tersedia");

            if (acc.optString("order_verify_password").equals("yes")) {
                JSONObject tokens = store.object("order_tokens");
                String token = req.param("token", "");
                if (token.isEmpty() || !token.equals(tokens.optString(username, null))) {
                    if (!token.isEmpty()) throw new ApiServer.Failure("Token verifikasi salah");
                    String code = Store.code(6);
                    tokens.put(username, code);
                    Store.log("Token verifikasi pesanan untuk " + username + " (push data {\"token\":\"" + code + "\"}): " + code);
                    answer.put("success", true);
                    answer.put("status", false);
                    answer.put("need_token", true);
                    answer.put("message", "Token verifikasi telah dikirim");
                    req.json(answer);
                    return;
                }
                tokens.remove(username);
            }

            int unit = v.getInt("price");
            int courierCost = courier == null ? 0 : courier.getInt("cost");
            int total = unit * quantity + courierCost;
            boolean byBalance = paymentId.equals("balance");
            if (byBalance) {
                if (acc.optInt("balance") < total) throw new ApiServer.Failure("Saldo tidak mencukupi");
                acc.put("balance", acc.optInt("balance") - total);
                TransactionEndpoints.addBalanceHistory(store, acc, total, 0, "Pembelian " + v.getString("name"));
            }
            if (v.has("stock")) v.put("stock", v.getInt("stock") - quantity);

            int id = TransactionEndpoints.newTransactionId(store);
            long now = System.currentTimeMillis();
            JSONObject t = new JSONObject();
            t.put("id", id);
            t.put("username", username);
            t.put("voucher_id", v.getInt("id"));
            t.put("category", v.getString("category"));
            t.put("provider_id", v.optInt("provider"));
            t.put("quantity", quantity);
            t.put("phone", phone);
            t.put("customer_id", customerId);
            t.put("payment", paymentId);
            t.put("price", total);
            t.put("original_amount", unit);
            // paid from the balance: a digital voucher is delivered at once, goods wait for the courier
            t.put("status", byBalance ? (shipping == null ? "OK" : "IP") : "WP");
            t.put("sn", byBalance && shipping == null ? Store.code(16) : "");
            t.put("status_info", "");
            t.put("timestamp", now / 1000);
            t.put("date", Store.date(now));
            t.put("expired_time", byBalance ? "" : Store.date(now + 24L * 3600 * 1000));
            t.put("latitude", req.param("latitude", ""));
            t.put("longitude", req.param("longitude", ""));
            if (shipping == null) {
                t.put("shipping", JSONObject.NULL);
            } else {
                JSONObject from = new JSONObject();
                int originCity = store.settings().optInt("shipping_origin_city");
                JSONObject originProvince = store.provinceOfCity(originCity);
                from.put("province_id", originProvince == null ? 0 : originProvince.optInt("id"));
                from.put("province", originProvince == null ? "" : originProvince.optString("name"));
                from.put("city_id", originCity);
                from.put("city", store.city(originCity) == null ? "" : store.city(originCity).optString("name"));
                JSONObject c = new JSONObject();
                for (String k : new String[]{"id", "name", "cost", "etd"}) c.put(k, courier.get(k));
                JSONObject s = new JSONObject();
                s.put("from", from);
                s.put("to", shipping);
                s.put("courier", c);
                s.put("awb_number", "");
                s.put("delivery_status", "");
                t.put("shipping", s);
            }
            store.list("transactions").put(t);

            answer.put("success", true);
            answer.put("status", true);
            answer.put("message", "Pesanan berhasil dibuat");
            answer.put("results", new JSONObject().put("id", id));
        }
        req.json(answer);
    }

    // ---------------------------------------------------------------- helpers

    private static int parseInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "0812****7890": the middle of a number shown to other buyers is hidden. */
    private static String mask(String s) {
        if (s == null || s.length() <= 8) return s == null ? "" : s;
        return s.substring(0, 4) + "*".repeat(s.length() - 8) + s.substring(s.length() - 4);
    }
}
