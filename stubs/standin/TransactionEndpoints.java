// Stand-in API server (part): transactions, payment confirmation, deposits, balance history and transfers.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.ApiServer.Req;

/**
 * Store keys: "transactions" [{id, username, voucher_id, category, provider_id, quantity, phone, customer_id, payment,
 * price (total), original_amount (unit price), status OK|IP|WP|CL, sn, status_info, timestamp, date, expired_time,
 * shipping (null or {from, to, courier {id, name, cost, etd}, awb_number, delivery_status})}], "deposits" [{id,
 * username, invoice_id, amount, payment, status, timestamp, date, expired_time}], "balance_history" [{id, username,
 * debit, credit, balance, info, timestamp, date}], "deposit_terms" {allow_deposit, min, max, multiple, days,
 * payments [{id, min, max}]}; send-testimonial adds to "testimonials" (listed by ContentEndpoints).
 */
public final class TransactionEndpoints {

    static final int PAGE_SIZE = 10;
    /** Payments confirmed without a captcha (the app sends none for them). */
    static final List<String> DIRECT_BANKS = Arrays.asList("bank_mandiri", "bank_bca", "bank_bni", "bank_bri",
            "bank_jatim", "bank_muamalat", "bank_danamon");

    /** username -> {field, value, code} of the last payment captcha. */
    private static final Map<String, String[]> CAPTCHAS = new HashMap<>();

    private TransactionEndpoints() {
    }

    public static void register(ApiServer server) {
        // The reCAPTCHA site key is always an empty string in this stub, while a working reCAPTCHA
        // widget needs a site key issued for the site, so no client gets a usable key from here.
        server.get("recaptcha_key", false, (req, params) -> ApiServer.result(""));
        server.get("print_logo", false, (req, params) -> ApiServer.result(req.store().settings().optBoolean("print_logo", true)));
        server.get("transactions", TransactionEndpoints::transactions);
        server.get("transaction_details", TransactionEndpoints::transactionDetails);
        server.get("payment_captcha", TransactionEndpoints::paymentCaptcha);
        server.get("deposit_terms", TransactionEndpoints::depositTerms);
        server.get("deposit_history", TransactionEndpoints::depositHistory);
        server.get("deposit_details", TransactionEndpoints::depositDetails);
        server.get("balance_history", TransactionEndpoints::balanceHistory);
        server.post("send-testimonial", TransactionEndpoints::sendTestimonial);
        server.post("cancel_transaction", TransactionEndpoints::cancelTransaction);
        server.post("deposit", TransactionEndpoints::deposit);
        server.post("cancel_deposit", TransactionEndpoints::cancelDeposit);
        server.post("send-balance", TransactionEndpoints::sendBalance);
        server.site("/payment/", TransactionEndpoints::confirmPayment);
    }

    // ---------------------------------------------------------------- helpers for other endpoint classes

    /** The next transaction id. */
    public static int newTransactionId(Store store) {
        synchronized (store) {
            return Math.max(100, store.nextId("transactions"));
        }
    }

    /** Adds a balance history row for the account (after its balance was changed). */
    public static void addBalanceHistory(Store store, JSONObject account, int debit, int credit, String info) throws JSONException {
        synchronized (store) {
            JSONObject h = new JSONObject();
            h.put("id", store.nextId("balance_history"));
            h.put("username", account.getString("username"));
            h.put("debit", debit);
            h.put("credit", credit);
            h.put("balance", account.optInt("balance"));
            h.put("info", info);
            h.put("timestamp", System.currentTimeMillis() / 1000);
            h.put("date", Store.now());
            store.list("balance_history").put(h);
        }
    }

    // ---------------------------------------------------------------- transactions

    private static JSONObject ownTransaction(Req req, int id) throws ApiServer.Failure {
        JSONObject t = req.store().byId("transactions", id);
        if (t == null || !t.optString("username").equalsIgnoreCase(req.username())) {
            throw new ApiServer.Failure("Transaksi tidak ditemukan");
        }
        return t;
    }

    private static void putFlags(JSONObject o, String status) throws JSONException {
        o.put("is_success", status.equals("OK"));
        o.put("is_in_process", status.equals("IP"));
        o.put("is_waiting_payment", status.equals("WP"));
        o.put("is_refund", status.equals("RF"));
        o.put("is_expired", status.equals("EX"));
        o.put("is_cancel", status.equals("CL"));
    }

    private static String imageOf(Req req, JSONObject voucher) {
        return voucher == null || voucher.optString("image").isEmpty() ? "" : req.url(voucher.optString("image"));
    }

    /** Compares "yyyy-MM-dd ..." with a "dd-MM-yyyy" bound; true when the date is inside [from, to]. */
    static boolean inRange(String date, String from, String to) {
        String day = date.length() >= 10 ? date.substring(0, 10) : date;
        return (from == null || from.isEmpty() || day.compareTo(isoDay(from)) >= 0)
                && (to == null || to.isEmpty() || day.compareTo(isoDay(to)) <= 0);
    }

    private static String isoDay(String ddMMyyyy) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                    .format(new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).parse(ddMMyyyy));
        } catch (ParseException e) {
            return ddMMyyyy;
        }
    }

    /** Newest first, page of PAGE_SIZE. */
    private static JSONObject page(List<JSONObject> rows, int page) throws JSONException {
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray out = new JSONArray();
        int from = (Math.max(1, page) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(rows.size(), from + PAGE_SIZE); i++) out.put(rows.get(i));
        return ApiServer.paged(out, pages);
    }

    /** requests[transactions][produk|sid|dari_tanggal|ke_tanggal|status|page] */
    static JSONObject transactions(Req req, Map<String, String> p) throws Exception {
        Store store = req.store();
        String produk = p.getOrDefault("produk", ""), sid = p.getOrDefault("sid", "");
        String status = p.getOrDefault("status", "").toUpperCase(Locale.ROOT);
        List<JSONObject> rows = new ArrayList<>();
        synchronized (store) {
            List<JSONObject> all = ApiServer.objects(store.list("transactions"));
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject t = all.get(i);
                if (!t.optString("username").equalsIgnoreCase(req.username())) continue;
                if (!produk.isEmpty() && !produk.equals(t.optString("category"))) continue;
                if (!sid.isEmpty() && !(t.optString("phone") + " " + t.optString("customer_id")).contains(sid)) continue;
                if (!status.isEmpty() && !status.equals(t.optString("status"))) continue;
                if (!inRange(t.optString("date"), p.get("dari_tanggal"), p.get("ke_tanggal"))) continue;
                JSONObject voucher = store.voucher(t.optInt("voucher_id"));
                JSONObject provider = store.provider(t.optInt("provider_id"));
                JSONObject o = new JSONObject();
                o.put("id", t.getInt("id"));
                o.put("image", imageOf(req, voucher));
                o.put("product", new JSONObject().put("id", t.optString("category")));
                o.put("provider", new JSONObject().put("name", provider == null ? "" : provider.optString("name")));
                o.put("voucher", new JSONObject().put("name", voucher == null ? "" : voucher.optString("name")));
                o.put("customer_id", t.optString("customer_id"));
                o.put("phone", t.optString("phone"));
                o.put("price_str", Store.rupiah(t.optInt("price")));
                o.put("status", t.optString("status"));
                o.put("date", t.optString("date"));
                putFlags(o, t.optString("status"));
                rows.add(o);
            }
        }
        return page(rows, parseInt(p.get("page"), 1));
    }

    /** requests[transaction_details][id] */
    static JSONObject transactionDetails(Req req, Map<String, String> p) throws Exception {
        Store store = req.store();
        synchronized (store) {
            JSONObject t = ownTransaction(req, parseInt(p.get("id"), 0));
            JSONObject voucher = store.voucher(t.optInt("voucher_id"));
            JSONObject provider = store.provider(t.optInt("provider_id"));
            JSONObject category = store.category(t.optString("category"));
            JSONObject payment = store.payment(t.optString("payment"));
            String status = t.optString("status");
            JSONObject o = new JSONObject();
            o.put("id", t.getInt("id"));
            o.put("image", imageOf(req, voucher));
            o.put("payment", new JSONObject().put("id", t.optString("payment"))
                    .put("logo", payment == null || t.optString("payment").equals("balance") ? "" : req.url("/images/" + t.optString("payment") + ".png"))
                    .put("name", payment == null ? t.optString("payment") : payment.optString("name")));
            o.put("product", new JSONObject().put("id", t.optString("category"))
                    .put("name", category == null ? t.optString("category") : category.optString("name")));
            o.put("provider", new JSONObject().put("id", t.optInt("provider_id")).put("name", provider == null ? "" : provider.optString("name")));
            o.put("voucher", new JSONObject().put("id", t.optInt("voucher_id")).put("name", voucher == null ? "" : voucher.optString("name")));
            o.put("weight", String.valueOf((voucher == null ? 0 : voucher.optInt("weight")) * t.optInt("quantity", 1)) + " gram");
            o.put("customer_id", t.optString("customer_id"));
            o.put("phone", t.optString("phone"));
            o.put("quantity", t.optInt("quantity", 1));
            o.put("original_amount", Store.rupiah(t.optInt("original_amount")));
            o.put("price_str", Store.rupiah(t.optInt("price")));
            o.put("date", t.optString("date"));
            o.put("status", status);
            o.put("sn", t.optString("sn"));
            if (!t.optString("status_info").isEmpty()) o.put("status_info", t.optString("status_info"));
            o.put("expired_time", t.optString("expired_time"));
            putFlags(o, status);
            o.put("timestamp", t.optLong("timestamp"));
            if (status.equals("WP") && payment != null && payment.has("account_number")) {
                o.put("bank_account", new JSONObject().put("account", payment.optString("account_number"))
                        .put("name", payment.optString("account_name")));
            }
            JSONObject shipping = t.optJSONObject("shipping");
            if (shipping != null) {
                JSONObject s = Store.copy(shipping);
                JSONObject courier = s.getJSONObject("courier");
                courier.put("cost", Store.rupiah(courier.optInt("cost")));
                courier.put("etd", String.valueOf(courier.opt("etd")));
                o.put("shipping", s);
            } else {
                o.put("shipping", false);
            }
            if (voucher != null) {
                JSONObject pp = new JSONObject();
                pp.put("id", voucher.getInt("id"));
                pp.put("code", voucher.optString("code"));
                pp.put("name", voucher.optString("name"));
                pp.put("description", voucher.optString("description"));
                pp.put("image_thumbnail", imageOf(req, voucher));
                pp.put("price", voucher.optInt("price"));
                pp.put("price_str", Store.rupiah(voucher.optInt("price")));
                pp.put("shipping", voucher.optInt("shipping"));
                pp.put("weight", voucher.optInt("weight"));
                pp.put("min_qty", voucher.optInt("min_qty", 1));
                pp.put("max_qty", voucher.optInt("max_qty", 1));
                pp.put("product_id", voucher.optString("category"));
                pp.put("provider", new JSONObject().put("id", voucher.optInt("provider")).put("name", provider == null ? "" : provider.optString("name")));
                o.put("ppob_product", pp);
            }
            return ApiServer.results(o);
        }
    }

    /** POST cancel_transaction: id; only a transaction waiting for payment. */
    static void cancelTransaction(Req req) throws Exception {
        synchronized (req.store()) {
            JSONObject t = ownTransaction(req, req.intParam("id", 0));
            if (!t.optString("status").equals("WP")) throw new ApiServer.Failure("Transaksi ini tidak dapat dibatalkan");
            t.put("status", "CL");
        }
        req.ok("Transaksi #" + req.intParam("id", 0) + " dibatalkan");
    }

    /** POST send-testimonial: message, transaction_id; a new one, or an edit within 48 hours. */
    static void sendTestimonial(Req req) throws Exception {
        Store store = req.store();
        String message = req.param("message", "").trim();
        int trxId = req.intParam("transaction_id", 0);
        if (message.length() < 2) throw new ApiServer.Failure("Testimoni minimal 2 karakter");
        long now = System.currentTimeMillis() / 1000;
        synchronized (store) {
            JSONObject t = ownTransaction(req, trxId);
            if (!t.optString("status").equals("OK")) throw new ApiServer.Failure("Testimoni hanya untuk transaksi sukses");
            for (JSONObject old : ApiServer.objects(store.list("testimonials"))) {
                if (old.optInt("transaction_id") == trxId && old.optString("username").equalsIgnoreCase(req.username())) {
                    if (old.optLong("timestamp") + 48 * 3600 < now) throw new ApiServer.Failure("Testimoni tidak dapat diubah lagi");
                    old.put("message", message);
                    req.ok("Testimoni disimpan");
                    return;
                }
            }
            JSONObject o = new JSONObject();
            o.put("id", store.nextId("testimonials"));
            o.put("transaction_id", trxId);
            o.put("username", req.username());
            o.put("name", req.account.optString("name"));
            o.put("phone", req.account.optString("phone"));
            o.put("message", message);
            o.put("is_published", false);
            o.put("timestamp", now);
            o.put("date", Store.now());
            store.list("testimonials").put(o);
        }
        req.ok("Terima kasih, testimoni Anda telah dikirim");
    }

    // ---------------------------------------------------------------- payment confirmation

    /** requests[payment_captcha][payment|token]: an image code for confirming that payment. */
    static JSONObject paymentCaptcha(Req req, Map<String, String> p) throws Exception {
        String payment = p.getOrDefault("payment", "");
        if (req.store().payment(payment) == null) throw new ApiServer.Failure("Metode pembayaran tidak ditemukan");
        String code = Store.code(5);
        String field = "c" + Store.code(6);
        String value = String.valueOf(System.currentTimeMillis() / 1000);
        synchronized (CAPTCHAS) {
            CAPTCHAS.put(req.username().toLowerCase(Locale.ROOT), new String[]{field, value, code});
        }
        Store.log("payment captcha for " + req.username() + " (" + payment + "): " + code);
        JSONObject r = new JSONObject();
        r.put("token", Base64.getEncoder().encodeToString((field + ":" + value).getBytes(StandardCharsets.UTF_8)));
        r.put("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(captchaPng(code)));
        return ApiServer.results(r);
    }

    static byte[] captchaPng(String code) throws Exception {
        BufferedImage img = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
        g.drawString(code, 20, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Direct banks need no code; the others need the last captcha's code and its field=value pair. */
    private static boolean captchaPassed(Req req, String payment) {
        if (DIRECT_BANKS.contains(payment)) return true;
        String[] c;
        synchronized (CAPTCHAS) {
            c = CAPTCHAS.remove(req.username().toLowerCase(Locale.ROOT));
        }
        return c != null && c[2].equalsIgnoreCase(req.param("captcha", "")) && c[1].equals(req.param(c[0]));
    }

    /** /payment/<payment>/trx/<id>?format=json and /payment/<payment>/deposit/<id>?format=json */
    static void confirmPayment(Req req) throws Exception {
        if (req.account == null) throw new ApiServer.Failure(ApiServer.UNAUTHORIZED);
        String[] parts = req.path.split("/");
        if (parts.length < 5) {
            req.notFound();
            return;
        }
        String payment = parts[2], kind = parts[3];
        int id = parseInt(parts[4], 0);
        Store store = req.store();
        synchronized (store) {
            JSONObject row = kind.equals("trx") ? store.byId("transactions", id)
                    : kind.equals("deposit") ? store.byId("deposits", id) : null;
            if (row == null || !row.optString("username").equalsIgnoreCase(req.username())
                    || !row.optString("payment").equals(payment) || !row.optString("status").equals("WP")) {
                throw new ApiServer.Failure("Tagihan tidak ditemukan");
            }
            if (!captchaPassed(req, payment)) throw new ApiServer.Failure("Kode keamanan salah");
            // A bill becomes paid as soon as the ownership, payment, status and captcha checks
            // pass: this stub takes in no money and asks no payment service before setting the
            // status to OK or, for a deposit, crediting the balance.
            if (kind.equals("trx")) {
                row.put("status", "OK");
                if (row.optString("sn").isEmpty()) row.put("sn", Store.code(16));
            } else {
                row.put("status", "OK");
                JSONObject acc = req.account;
                acc.put("balance", acc.optInt("balance") + row.optInt("amount"));
                addBalanceHistory(store, acc, 0, row.optInt("amount"), "Deposit #" + id + " via " + payment);
            }
        }
        req.ok("Pembayaran diterima");
    }

    // ---------------------------------------------------------------- deposits

    private static JSONObject ownDeposit(Req req, int id) throws ApiServer.Failure {
        JSONObject d = req.store().byId("deposits", id);
        if (d == null || !d.optString("username").equalsIgnoreCase(req.username())) {
            throw new ApiServer.Failure("Deposit tidak ditemukan");
        }
        return d;
    }

    /** requests[N]=deposit_terms: the terms with the deposit payment methods named from the store. */
    static JSONObject depositTerms(Req req, Map<String, String> p) throws Exception {
        Store store = req.store();
        synchronized (store) {
            JSONObject terms = Store.copy(store.object("deposit_terms"));
            JSONArray payments = new JSONArray();
            for (JSONObject dp : ApiServer.objects(terms.optJSONArray("payments") == null ? new JSONArray() : terms.getJSONArray("payments"))) {
                JSONObject pm = store.payment(dp.optString("id"));
                if (pm == null || pm.optBoolean("disabled")) continue;
                payments.put(new JSONObject().put("id", pm.getString("id")).put("name", pm.optString("name"))
                        .put("rate", pm.optInt("rate", 1)).put("round", pm.optInt("round"))
                        .put("min", dp.optInt("min")).put("max", dp.optInt("max")).put("template", pm.optString("template")));
            }
            terms.put("payments", payments);
            return ApiServer.results(terms);
        }
    }

    /** requests[deposit_history][page] */
    static JSONObject depositHistory(Req req, Map<String, String> p) throws Exception {
        Store store = req.store();
        List<JSONObject> rows = new ArrayList<>();
        synchronized (store) {
            List<JSONObject> all = ApiServer.objects(store.list("deposits"));
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject d = all.get(i);
                if (!d.optString("username").equalsIgnoreCase(req.username())) continue;
                JSONObject pm = store.payment(d.optString("payment"));
                rows.add(new JSONObject().put("id", d.getInt("id")).put("amount_str", Store.rupiah(d.optInt("amount")))
                        .put("payment", pm == null ? d.optString("payment") : pm.optString("name"))
                        .put("status", d.optString("status")).put("date", d.optString("date")));
            }
        }
        return page(rows, parseInt(p.get("page"), 1));
    }

    /** requests[deposit_details][id] */
    static JSONObject depositDetails(Req req, Map<String, String> p) throws Exception {
        Store store = req.store();
        synchronized (store) {
            JSONObject d = ownDeposit(req, parseInt(p.get("id"), 0));
            JSONObject pm = store.payment(d.optString("payment"));
            String status = d.optString("status");
            JSONObject o = new JSONObject();
            o.put("id", d.getInt("id"));
            o.put("invoice_id", d.optString("invoice_id"));
            o.put("amount", d.optInt("amount"));
            o.put("amount_str", Store.rupiah(d.optInt("amount")));
            o.put("payment_id", d.optString("payment"));
            o.put("payment_logo", req.url("/images/" + d.optString("payment") + ".png"));
            o.put("payment", pm == null ? d.optString("payment") : pm.optString("name"));
            o.put("status", status);
            o.put("expired_time", d.optString("expired_time"));
            putFlags(o, status);
            o.put("date", d.optString("date"));
            if (status.equals("WP") && pm != null && pm.has("account_number")) {
                o.put("bank_account", new JSONObject().put("account", pm.optString("account_number"))
                        .put("name", pm.optString("account_name")));
            }
            return ApiServer.results(o);
        }
    }

    /** POST deposit: amount, payment; {success, status, message, results {id}} */
    static void deposit(Req req) throws Exception {
        Store store = req.store();
        int amount = req.intParam("amount", 0);
        String payment = req.param("payment", "");
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        synchronized (store) {
            JSONObject terms = store.object("deposit_terms");
            JSONObject dp = null;
            for (JSONObject x : ApiServer.objects(terms.optJSONArray("payments") == null ? new JSONArray() : terms.getJSONArray("payments"))) {
                if (x.optString("id").equals(payment)) dp = x;
            }
            String error = null;
            if (!terms.optBoolean("allow_deposit")) error = "Deposit sedang tidak tersedia";
            else if (dp == null || store.payment(payment) == null) error = "Metode pembayaran tidak ditemukan";
            else if (amount < terms.optInt("min") || amount > terms.optInt("max")
                    || amount < dp.optInt("min") || (dp.optInt("max") != 0 && amount > dp.optInt("max"))) error = "Jumlah deposit tidak valid";
            else if (terms.optInt("multiple", 1) > 0 && amount % terms.optInt("multiple", 1) != 0) error = "Jumlah deposit harus kelipatan " + Store.rupiah(terms.optInt("multiple"));
            if (error != null) {
                answer.put("status", false);
                answer.put("message", error);
            } else {
                int id = store.nextId("deposits");
                long now = System.currentTimeMillis();
                JSONObject d = new JSONObject();
                d.put("id", id);
                d.put("username", req.username());
                d.put("invoice_id", "DEP" + id);
                d.put("amount", amount);
                d.put("payment", payment);
                d.put("status", "WP");
                d.put("timestamp", now / 1000);
                d.put("date", Store.date(now));
                d.put("expired_time", Store.date(now + 24L * 3600 * 1000));
                store.list("deposits").put(d);
                answer.put("status", true);
                answer.put("message", "Deposit #" + id + " dibuat");
                answer.put("results", new JSONObject().put("id", id));
            }
        }
        req.json(answer);
    }

    /** POST cancel_deposit: id; only a deposit waiting for payment. */
    static void cancelDeposit(Req req) throws Exception {
        synchronized (req.store()) {
            JSONObject d = ownDeposit(req, req.intParam("id", 0));
            if (!d.optString("status").equals("WP")) throw new ApiServer.Failure("Deposit ini tidak dapat dibatalkan");
            d.put("status", "CL");
        }
        req.ok("Deposit #" + req.intParam("id", 0) + " dibatalkan");
    }

    // ---------------------------------------------------------------- balance

    /** requests[balance_history][page|type (debet|kredit)|dari_tanggal|ke_tanggal] */
    static JSONObject balanceHistory(Req req, Map<String, String> p) throws Exception {
        Store store = req.store();
        String type = p.getOrDefault("type", "");
        List<JSONObject> rows = new ArrayList<>();
        synchronized (store) {
            List<JSONObject> all = ApiServer.objects(store.list("balance_history"));
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject h = all.get(i);
                if (!h.optString("username").equalsIgnoreCase(req.username())) continue;
                if (type.equals("debet") && h.optInt("debit") == 0) continue;
                if (type.equals("kredit") && h.optInt("credit") == 0) continue;
                if (!inRange(h.optString("date"), p.get("dari_tanggal"), p.get("ke_tanggal"))) continue;
                rows.add(new JSONObject()
                        .put("debit", h.optInt("debit") == 0 ? "0" : Store.rupiah(h.optInt("debit")))
                        .put("credit", h.optInt("credit") == 0 ? "0" : Store.rupiah(h.optInt("credit")))
                        .put("balance", Store.rupiah(h.optInt("balance")))
                        .put("info", h.optString("info")).put("date", h.optString("date")));
            }
        }
        return page(rows, parseInt(p.get("page"), 1));
    }

    /** POST send-balance: receiver, amount, note, user_password, latitude, longitude, submit=send */
    static void sendBalance(Req req) throws Exception {
        Store store = req.store();
        String receiverName = req.param("receiver", "").trim();
        int amount = req.intParam("amount", 0);
        String note = req.param("note", "").trim();
        synchronized (store) {
            JSONObject sender = req.account;
            if (!sender.optString("password").equals(req.param("user_password", ""))) throw new ApiServer.Failure("Password salah");
            JSONObject receiver = store.account(receiverName);
            if (receiver == null) throw new ApiServer.Failure("Username penerima tidak ditemukan");
            if (receiver.optString("username").equalsIgnoreCase(sender.optString("username"))) throw new ApiServer.Failure("Tidak dapat mengirim saldo ke akun sendiri");
            if (amount < 100) throw new ApiServer.Failure("Jumlah minimal " + Store.rupiah(100));
            if (amount > sender.optInt("balance")) throw new ApiServer.Failure("Saldo tidak mencukupi");
            sender.put("balance", sender.optInt("balance") - amount);
            receiver.put("balance", receiver.optInt("balance") + amount);
            String suffix = note.isEmpty() ? "" : " (" + note + ")";
            addBalanceHistory(store, sender, amount, 0, "Kirim saldo ke " + receiver.optString("username") + suffix);
            addBalanceHistory(store, receiver, 0, amount, "Terima saldo dari " + sender.optString("username") + suffix);
        }
        req.ok("Saldo " + Store.rupiah(amount) + " berhasil dikirim ke " + receiverName);
    }

    static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
