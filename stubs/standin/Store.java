// Stand-in API server (part): the in-memory state, loaded from stubs/standin/seed.json.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in's state: the seed JSON object (top-level keys, one or more per endpoint class) plus issued tokens and
 * pending login OTPs. Every method is synchronized on the Store; a handler that reads and then changes state
 * (e.g. debits a balance) does it inside {@code synchronized (store) { ... }}. The JSONObjects returned are the
 * live state (not copies): change them in place to change the state.
 *
 * <p>Seed keys of the core: accounts, categories, vouchers, providers, provinces, payments, main_page,
 * settings. An endpoint class adds its own top-level keys and reads them with {@link #list(String)} / {@link #object(String)}.
 *
 * <p>Account keys: id, username, password, name, email, phone, gender, address, balance (int), pin (transaction
 * PIN), status, type, otp ("" | "sms" | "email": login asks a code), login_notify (bool), order_verify_password
 * ("" or "yes"), phone_verified, email_verified, ktp_verified (bools), required {phone, email, ktp} (bools:
 * verifications the account must finish before the `get` API serves it), reg_date.
 */
public final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject data;
    /** token -> username (lower case). */
    private final Map<String, String> tokens = new HashMap<>();
    /** username (lower case) -> {code, expires}. */
    private final Map<String, Object[]> loginOtps = new HashMap<>();

    private Store(JSONObject data) {
        this.data = data;
    }

    /**
     * Loads the seed: the file named by -Dstandin.seed, else stubs/standin/seed.json under the working
     * directory, else the class path resource /standin/seed.json.
     */
    public static Store load() throws IOException {
        String text = null;
        String prop = System.getProperty("standin.seed");
        Path file = prop != null ? Paths.get(prop) : Paths.get("stubs", "standin", "seed.json");
        if (Files.isRegularFile(file)) {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = Store.class.getResourceAsStream("/standin/seed.json")) {
                if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        if (text == null) {
            throw new IOException("seed.json not found (stubs/standin/seed.json or class path /standin/seed.json)");
        }
        return fromJson(text);
    }

    public static Store fromJson(String json) throws IOException {
        try {
            return new Store(new JSONObject(json));
        } catch (JSONException e) {
            throw new IOException("bad seed.json: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- generic

    /** The whole state object (live). */
    public synchronized JSONObject data() {
        return data;
    }

    /** The top-level array under key, created empty when absent. */
    public synchronized JSONArray list(String key) {
        JSONArray a = data.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(key, a);
        }
        return a;
    }

    /** The top-level object under key, created empty when absent. */
    public synchronized JSONObject object(String key) {
        JSONObject o = data.optJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            put(key, o);
        }
        return o;
    }

    /** One more than the highest int "id" in the list under key (1 for an empty list). */
    public synchronized int nextId(String key) {
        int max = 0;
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) max = Math.max(max, o.optInt("id", 0));
        }
        return max + 1;
    }

    /** The object with that int "id" in the list under key, or null. */
    public synchronized JSONObject byId(String key, int id) {
        for (JSONObject o : ApiServer.objects(list(key))) {
            if (o.optInt("id", Integer.MIN_VALUE) == id) return o;
        }
        return null;
    }

    /** The object whose string field equals value in the list under key, or null. */
    public synchronized JSONObject find(String key, String field, String value) {
        for (JSONObject o : ApiServer.objects(list(key))) {
            if (value != null && value.equals(o.optString(field, null))) return o;
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts and tokens

    public synchronized JSONArray accounts() {
        return list("accounts");
    }

    /** The account with that username (case ignored), or null. */
    public synchronized JSONObject account(String username) {
        if (username == null) return null;
        for (JSONObject o : ApiServer.objects(accounts())) {
            if (username.equalsIgnoreCase(o.optString("username"))) return o;
        }
        return null;
    }

    /** The account with that e-mail (case ignored), or null. */
    public synchronized JSONObject accountByEmail(String email) {
        if (email == null) return null;
        for (JSONObject o : ApiServer.objects(accounts())) {
            if (email.equalsIgnoreCase(o.optString("email"))) return o;
        }
        return null;
    }

    public synchronized JSONObject accountById(int id) {
        return byId("accounts", id);
    }

    /** Adds an account (fields as in the class comment; missing ones get defaults) and gives it an id. */
    public synchronized JSONObject addAccount(JSONObject acc) {
        try {
            acc.put("id", nextId("accounts"));
            putDefault(acc, "name", acc.optString("username"));
            putDefault(acc, "gender", "");
            putDefault(acc, "address", "");
            putDefault(acc, "balance", 0);
            putDefault(acc, "pin", "");
            putDefault(acc, "status", "Belum Terverifikasi");
            putDefault(acc, "type", "Member");
            putDefault(acc, "otp", "");
            putDefault(acc, "login_notify", false);
            putDefault(acc, "order_verify_password", "");
            putDefault(acc, "phone_verified", false);
            putDefault(acc, "email_verified", false);
            putDefault(acc, "ktp_verified", false);
            if (!acc.has("required")) {
                JSONObject req = new JSONObject();
                req.put("phone", false);
                req.put("email", false);
                req.put("ktp", false);
                acc.put("required", req);
            }
            putDefault(acc, "reg_date", now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        accounts().put(acc);
        return acc;
    }

    /** Issues a new login token for the account. */
    public synchronized String issueToken(String username) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        String token = sb.toString();
        tokens.put(token, username.toLowerCase(Locale.ROOT));
        return token;
    }

    /** The account when the token was issued to that username, else null. */
    public synchronized JSONObject accountByToken(String username, String token) {
        if (username == null || token == null || token.isEmpty()) return null;
        String owner = tokens.get(token);
        if (owner == null || !owner.equals(username.toLowerCase(Locale.ROOT))) return null;
        return account(username);
    }

    /** Ends every session of the account (logout, password change). */
    public synchronized void revokeTokens(String username) {
        String u = username.toLowerCase(Locale.ROOT);
        tokens.values().removeIf(u::equals);
    }

    /** Ends one session. */
    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** True when every verification in the account's "required" is done. */
    public synchronized boolean isVerified(JSONObject acc) {
        JSONObject req = acc.optJSONObject("required");
        if (req == null) return true;
        for (String k : new String[]{"phone", "email", "ktp"}) {
            if (req.optBoolean(k) && !acc.optBoolean(k + "_verified")) return false;
        }
        return true;
    }

    /** A new login OTP for the account, valid 5 minutes (sent by the caller, i.e. logged). */
    synchronized String newLoginOtp(String username) {
        String code = code(5);
        loginOtps.put(username.toLowerCase(Locale.ROOT), new Object[]{code, System.currentTimeMillis() + 5 * 60_000L});
        return code;
    }

    /** 1 = the code is the pending OTP (then used up), 0 = no OTP pending, -1 = one pending but another code. */
    synchronized int checkLoginOtp(String username, String code) {
        String u = username.toLowerCase(Locale.ROOT);
        Object[] p = loginOtps.get(u);
        if (p == null) return 0;
        if ((Long) p[1] < System.currentTimeMillis()) {
            loginOtps.remove(u);
            return 0;
        }
        if (p[0].equals(code)) {
            loginOtps.remove(u);
            return 1;
        }
        return -1;
    }

    // ---------------------------------------------------------------- catalogue

    /** Categories: {id (string), name, image (site path), labels {provider, voucher, customer_id?}, shipping (bool)}. */
    public synchronized JSONArray categories() {
        return list("categories");
    }

    public synchronized JSONObject category(String id) {
        return find("categories", "id", id);
    }

    /**
     * Vouchers (products): {id (int), category, provider (provider id), code, name, price, image (site path),
     * shipping (0/1: goods sent by courier), weight (grams), min_qty, max_qty, stock, description (HTML)}.
     */
    public synchronized JSONArray vouchers() {
        return list("vouchers");
    }

    public synchronized JSONObject voucher(int id) {
        return byId("vouchers", id);
    }

    public synchronized List<JSONObject> vouchersOf(String categoryId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : ApiServer.objects(vouchers())) {
            if (v.optString("category").equals(categoryId)) out.add(v);
        }
        return out;
    }

    /** Providers: {id (int), name, prefixes [phone-number prefixes like "0812"]}. */
    public synchronized JSONArray providers() {
        return list("providers");
    }

    public synchronized JSONObject provider(int id) {
        return byId("providers", id);
    }

    /** The provider whose prefix starts the number (after +62/62 becomes 0), or null. */
    public synchronized JSONObject providerByPhone(String phone) {
        if (phone == null) return null;
        String p = phone.replaceAll("[^0-9]", "");
        if (p.startsWith("62")) p = "0" + p.substring(2);
        for (JSONObject prov : ApiServer.objects(providers())) {
            JSONArray prefixes = prov.optJSONArray("prefixes");
            if (prefixes == null) continue;
            for (int i = 0; i < prefixes.length(); i++) {
                if (p.startsWith(prefixes.optString(i))) return prov;
            }
        }
        return null;
    }

    /** Provinces: {id, name, cities [{id, name, postal_code}]}. */
    public synchronized JSONArray provinces() {
        return list("provinces");
    }

    public synchronized JSONObject province(int id) {
        return byId("provinces", id);
    }

    /** The city with that id in any province, or null. */
    public synchronized JSONObject city(int id) {
        for (JSONObject prov : ApiServer.objects(provinces())) {
            for (JSONObject c : ApiServer.objects(prov.optJSONArray("cities"))) {
                if (c.optInt("id") == id) return c;
            }
        }
        return null;
    }

    /** The province holding that city, or null. */
    public synchronized JSONObject provinceOfCity(int cityId) {
        for (JSONObject prov : ApiServer.objects(provinces())) {
            for (JSONObject c : ApiServer.objects(prov.optJSONArray("cities"))) {
                if (c.optInt("id") == cityId) return prov;
            }
        }
        return null;
    }

    /**
     * Payment methods: {id (string, "balance" = pay from the balance), name, template, rate, round,
     * confirm_button, disabled, account_number?, account_name?}.
     */
    public synchronized JSONArray payments() {
        return list("payments");
    }

    public synchronized JSONObject payment(String id) {
        return find("payments", "id", id);
    }

    /** Site-wide settings: product_layout, show_hide_image, ... */
    public synchronized JSONObject settings() {
        return object("settings");
    }

    // ---------------------------------------------------------------- helpers

    /** Writes to the server log (codes a real server would send by SMS, e-mail or push go here). */
    public static void log(String message) {
        System.out.println("[standin] " + message);
    }

    /** A random numeric code of that many digits. */
    public static String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** "Rp 15.000" */
    public static String rupiah(long value) {
        String s = String.format(Locale.ROOT, "%,d", Math.abs(value)).replace(',', '.');
        return (value < 0 ? "-Rp " : "Rp ") + s;
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return date(System.currentTimeMillis());
    }

    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    /** A copy of a JSON object (for answers that must not expose or share live state). */
    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putDefault(JSONObject o, String key, Object value) throws JSONException {
        if (!o.has(key)) o.put(key, value);
    }
}
