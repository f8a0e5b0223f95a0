// Stand-in API server (part): login (with its OTP step) and the start-up entries of the `get` multiplexer.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/** Registered by ApiServer itself. */
final class CoreEndpoints {

    private static final String[] PAYMENT_KEYS = {"id", "name", "template", "rate", "round", "confirm_button", "disabled"};

    private CoreEndpoints() {
    }

    static void register(ApiServer server) {
        server.post("login", false, CoreEndpoints::login);
        server.get("products", (req, params) -> ApiServer.results(products(req)));
        server.get("main_page", (req, params) -> ApiServer.results(mainPage(req)));
        server.get("regional", (req, params) -> ApiServer.results(new JSONArray(req.store().provinces().toString())));
        server.get("product_layout", (req, params) ->
                ApiServer.result(req.store().settings().optString("product_layout", "list")));
        server.get("payments", (req, params) -> ApiServer.results(payments(req.store())));
        server.get("show_hide_image", (req, params) ->
                ApiServer.result(req.store().settings().optBoolean("show_hide_image", true)));
    }

    /**
     * username + password. An account with "otp" set gets a 5-digit code (logged) and the answer
     * {otp: channel, otp_value: destination}; the app then sends the code as the password.
     */
    private static void login(ApiServer.Req req) throws Exception {
        String username = req.param("username", "").trim();
        String password = req.param("password", "");
        Store store = req.store();
        JSONObject results = new JSONObject();
        synchronized (store) {
            JSONObject acc = store.account(username);
            if (acc == null) throw new ApiServer.Failure("Username atau password salah");
            String name = acc.getString("username");
            int otp = store.checkLoginOtp(name, password);
            if (otp != 1) {
                if (!password.equals(acc.optString("password"))) {
                    throw new ApiServer.Failure(otp == -1 ? "Kode OTP salah" : "Username atau password salah");
                }
                String channel = acc.optString("otp", "");
                if (!channel.isEmpty()) {
                    String code = store.newLoginOtp(name);
                    String dest = channel.equals("sms") ? acc.optString("phone") : acc.optString("email");
                    Store.log("OTP login untuk " + name + " (" + channel + " ke " + dest + "): " + code);
                    results.put("otp", channel);
                    results.put("otp_value", mask(dest));
                    req.ok("Kode OTP telah dikirim", results);
                    return;
                }
            }
            String token = store.issueToken(name);
            acc.put("last_login", Store.now());
            acc.put("last_latitude", req.param("latitude", ""));
            acc.put("last_longitude", req.param("longitude", ""));
            if (acc.optBoolean("login_notify")) {
                Store.log("Notifikasi login ke " + acc.optString("email") + ": akun " + name + " login pada "
                        + Store.now());
            }
            results.put("otp", "");
            results.put("token", token);
        }
        req.ok("Login berhasil", results);
    }

    /** {id, name, image (absolute URL), labels {provider, voucher, customer_id?}} per category. */
    private static JSONArray products(ApiServer.Req req) throws JSONException {
        JSONArray out = new JSONArray();
        Store store = req.store();
        synchronized (store) {
            for (JSONObject c : ApiServer.objects(store.categories())) {
                JSONObject o = new JSONObject();
                o.put("id", c.getString("id"));
                o.put("name", c.getString("name"));
                o.put("image", req.url(c.optString("image", "images/" + c.getString("id") + ".png")));
                o.put("labels", new JSONObject(c.getJSONObject("labels").toString()));
                out.put(o);
            }
        }
        return out;
    }

    /** The seed's main_page sections, with banner images as absolute URLs. */
    private static JSONArray mainPage(ApiServer.Req req) throws JSONException {
        JSONArray out;
        Store store = req.store();
        synchronized (store) {
            out = new JSONArray(store.list("main_page").toString());
        }
        for (JSONObject section : ApiServer.objects(out)) {
            if (section.optString("id").equals("banner")) {
                for (JSONObject b : ApiServer.objects(section.optJSONArray("data"))) {
                    b.put("image", req.url(b.optString("image")));
                }
            }
        }
        return out;
    }

    /** {id, name, template, rate, round, confirm_button, disabled} per payment method. */
    static JSONArray payments(Store store) throws JSONException {
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (JSONObject p : ApiServer.objects(store.payments())) {
                JSONObject o = new JSONObject();
                for (String k : PAYMENT_KEYS) {
                    if (p.has(k)) o.put(k, p.get(k));
                }
                if (!o.has("disabled")) o.put("disabled", false);
                out.put(o);
            }
        }
        return out;
    }

    /** "0857****5678", "sa**@contoh.id" */
    private static String mask(String s) {
        int at = s.indexOf('@');
        if (at > 0) {
            int keep = Math.min(2, at);
            return s.substring(0, keep) + "*".repeat(at - keep) + s.substring(at);
        }
        if (s.length() <= 8) return s;
        return s.substring(0, 4) + "*".repeat(s.length() - 8) + s.substring(s.length() - 4);
    }
}
