// Stand-in API server (part): registration, password reset, verification, account, profile and security endpoints.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Seed keys of this class: "tos" {content} (terms HTML), "account_menu" [{url, label}] (the account screen's
 * extra links), "registration" {required {phone, email, ktp}} (verifications a new account must finish).
 * Runtime keys: "verification_codes" {"username/phone|email": code}, "ktp_uploads" [{id, username, filename,
 * content_type, size, date}].
 */
public final class AccountEndpoints {

    private AccountEndpoints() {
    }

    public static void register(ApiServer server) {
        server.get("account_details", (req, params) -> ApiServer.results(accountDetails(req)));
        server.get("account_menu", (req, params) -> ApiServer.results(copyList(req.store(), "account_menu")));
        server.get("unread_notification_count", (req, params) -> ApiServer.result(unreadNotifications(req)));
        server.get("tos", false, (req, params) -> ApiServer.result(tosContent(req.store())));

        server.post("register-terms", false, AccountEndpoints::registerTerms);
        server.post("register", false, AccountEndpoints::register);
        server.post("forgot-password", false, AccountEndpoints::forgotPassword);

        server.post("my_verification", req -> req.json(myVerification(req)));
        server.post("verification/request/phone", req -> requestCode(req, "phone"));
        server.post("verification/request/email", req -> requestCode(req, "email"));
        server.post("verification/send/phone", req -> checkCode(req, "phone"));
        server.post("verification/send/email", req -> checkCode(req, "email"));
        server.post("verification/send/ktp", AccountEndpoints::sendKtp);

        server.post("update-profile", AccountEndpoints::updateProfile);
        server.post("change-password", AccountEndpoints::changePassword);
        server.post("change-pin", AccountEndpoints::changePin);
        server.post("update-security", AccountEndpoints::updateSecurity);
    }

    // ---------------------------------------------------------------- get entries

    /** The account as AccountActivity reads it. */
    private static JSONObject accountDetails(ApiServer.Req req) throws JSONException {
        Store store = req.store();
        synchronized (store) {
            JSONObject acc = req.account;
            JSONObject o = new JSONObject();
            o.put("id", acc.getInt("id"));
            for (String k : new String[]{"username", "name", "email", "gender", "phone", "address", "status", "type", "reg_date"}) {
                o.put(k, acc.optString(k, ""));
            }
            o.put("balance", acc.optInt("balance"));
            o.put("balance_str", Store.rupiah(acc.optInt("balance")));
            JSONObject data = new JSONObject();
            data.put("phone_verified", acc.optBoolean("phone_verified"));
            data.put("email_verified", acc.optBoolean("email_verified"));
            data.put("ktp_verified", acc.optBoolean("ktp_verified"));
            data.put("otp", acc.optString("otp", ""));
            data.put("login_notify", acc.optBoolean("login_notify"));
            data.put("order_verify_password", acc.optString("order_verify_password", ""));
            o.put("data", data);
            int trx = 0;
            for (JSONObject t : ApiServer.objects(store.list("transactions"))) {
                if (acc.getString("username").equalsIgnoreCase(t.optString("username"))) trx++;
            }
            o.put("total_trx", trx);
            return o;
        }
    }

    /** Notifications of the account (or for everyone) not read yet. */
    private static int unreadNotifications(ApiServer.Req req) {
        Store store = req.store();
        int n = 0;
        synchronized (store) {
            for (JSONObject o : ApiServer.objects(store.list("notifications"))) {
                String owner = o.optString("username", "");
                if ((owner.isEmpty() || owner.equalsIgnoreCase(req.username())) && !o.optBoolean("read")) n++;
            }
        }
        return n;
    }

    private static String tosContent(Store store) {
        synchronized (store) {
            return store.object("tos").optString("content", "");
        }
    }

    private static JSONArray copyList(Store store, String key) throws JSONException {
        synchronized (store) {
            return new JSONArray(store.list(key).toString());
        }
    }

    // ---------------------------------------------------------------- registration, password reset

    /** {success, recaptcha_key, tos {content}}; the key is empty: reCAPTCHA needs Google Play services. */
    private static void registerTerms(ApiServer.Req req) throws Exception {
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("recaptcha_key", "");
        JSONObject tos = new JSONObject();
        tos.put("content", tosContent(req.store()));
        o.put("tos", tos);
        req.json(o);
    }

    private static void register(ApiServer.Req req) throws Exception {
        String username = req.param("username", "").trim();
        String email = req.param("email", "").trim();
        String phone = req.param("phone", "").trim();
        String password = req.param("password", "");
        if (!username.matches("[A-Za-z0-9_]{4,32}")) {
            throw new ApiServer.Failure("Username harus 4–32 karakter berupa huruf, angka atau garis bawah");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiServer.Failure("Alamat email tidak valid");
        if (!phone.matches("0[0-9]{8,14}")) throw new ApiServer.Failure("Nomor HP tidak valid");
        if (password.length() < 6 || password.length() > 32) throw new ApiServer.Failure("Kata sandi harus 6–32 karakter");
        Store store = req.store();
        synchronized (store) {
            if (store.account(username) != null) throw new ApiServer.Failure("Username sudah digunakan");
            if (store.accountByEmail(email) != null) throw new ApiServer.Failure("Email sudah terdaftar");
            if (store.find("accounts", "phone", phone) != null) throw new ApiServer.Failure("Nomor HP sudah terdaftar");
            JSONObject acc = new JSONObject();
            acc.put("username", username);
            acc.put("password", password);
            acc.put("email", email);
            acc.put("phone", phone);
            acc.put("reg_latitude", req.param("latitude", ""));
            acc.put("reg_longitude", req.param("longitude", ""));
            JSONObject required = store.object("registration").optJSONObject("required");
            if (required != null) acc.put("required", new JSONObject(required.toString()));
            store.addAccount(acc);
            acc.put("status", store.isVerified(acc) ? "Terverifikasi" : "Belum Terverifikasi");
        }
        Store.log("Akun baru terdaftar: " + username + " (" + email + ", " + phone + ")");
        JSONObject results = new JSONObject();
        results.put("username", username);
        req.ok("Pendaftaran berhasil, silakan login", results);
    }

    /** user = username or e-mail: a new password is set and sent (logged) to the account's e-mail. */
    private static void forgotPassword(ApiServer.Req req) throws Exception {
        String user = req.param("user", "").trim();
        Store store = req.store();
        String email;
        synchronized (store) {
            JSONObject acc = store.account(user);
            if (acc == null) acc = store.accountByEmail(user);
            if (acc == null) throw new ApiServer.Failure("Akun dengan username atau email tersebut tidak ditemukan");
            String password = Store.code(8);
            acc.put("password", password);
            email = acc.optString("email");
            Store.log("Email ke " + email + ": kata sandi baru untuk akun " + acc.optString("username") + " adalah " + password);
        }
        req.ok("Kata sandi baru telah dikirim ke email " + email);
    }

    // ---------------------------------------------------------------- verification

    private static JSONObject myVerification(ApiServer.Req req) throws JSONException {
        Store store = req.store();
        JSONObject results = new JSONObject();
        synchronized (store) {
            JSONObject acc = req.account;
            JSONObject required = acc.optJSONObject("required");
            JSONObject req2 = new JSONObject();
            for (String k : new String[]{"phone", "email", "ktp"}) {
                req2.put(k, required != null && required.optBoolean(k));
            }
            results.put("required", req2);
            JSONObject v = new JSONObject();
            v.put("phone", new JSONObject().put("verified", acc.optBoolean("phone_verified")).put("data", acc.optString("phone")));
            v.put("email", new JSONObject().put("verified", acc.optBoolean("email_verified")).put("data", acc.optString("email")));
            v.put("ktp", new JSONObject().put("verified", acc.optBoolean("ktp_verified")));
            results.put("verifications", v);
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("message", "");
        o.put("results", results);
        return o;
    }

    private static String label(String kind) {
        return kind.equals("phone") ? "Nomor HP" : "Email";
    }

    /** A new 5-digit code for the phone or e-mail, sent (logged) to it. */
    private static void requestCode(ApiServer.Req req, String kind) throws Exception {
        Store store = req.store();
        String dest;
        synchronized (store) {
            JSONObject acc = req.account;
            if (acc.optBoolean(kind + "_verified")) throw new ApiServer.Failure(label(kind) + " Anda sudah terverifikasi");
            String code = Store.code(5);
            store.object("verification_codes").put(codeKey(acc, kind), code);
            dest = acc.optString(kind);
            Store.log("Kode verifikasi " + label(kind) + " untuk " + acc.optString("username") + " (ke " + dest + "): " + code);
        }
        req.ok("Kode verifikasi telah dikirim ke " + dest);
    }

    private static void checkCode(ApiServer.Req req, String kind) throws Exception {
        String code = req.param("code", "").trim();
        Store store = req.store();
        synchronized (store) {
            JSONObject acc = req.account;
            if (acc.optBoolean(kind + "_verified")) throw new ApiServer.Failure(label(kind) + " Anda sudah terverifikasi");
            JSONObject codes = store.object("verification_codes");
            String key = codeKey(acc, kind);
            String expected = codes.optString(key, "");
            if (expected.isEmpty()) throw new ApiServer.Failure("Silakan minta kode verifikasi terlebih dahulu");
            if (!expected.equals(code)) throw new ApiServer.Failure("Kode verifikasi salah");
            codes.remove(key);
            acc.put(kind + "_verified", true);
            updateStatus(store, acc);
        }
        req.ok(label(kind) + " berhasil diverifikasi");
    }

    /** Multipart: image (the photo) + auth fields. The photo is kept and the KTP counts as verified. */
    private static void sendKtp(ApiServer.Req req) throws Exception {
        ApiServer.Upload image = req.files.get("image");
        if (image == null || image.data.length == 0) throw new ApiServer.Failure("Foto KTP belum dikirim");
        if (image.contentType == null || !image.contentType.startsWith("image/")) {
            throw new ApiServer.Failure("File harus berupa gambar");
        }
        Store store = req.store();
        synchronized (store) {
            JSONObject acc = req.account;
            if (acc.optBoolean("ktp_verified")) throw new ApiServer.Failure("KTP Anda sudah terverifikasi");
            JSONObject upload = new JSONObject();
            upload.put("id", store.nextId("ktp_uploads"));
            upload.put("username", acc.optString("username"));
            upload.put("filename", image.filename);
            upload.put("content_type", image.contentType);
            upload.put("size", image.data.length);
            upload.put("date", Store.now());
            store.list("ktp_uploads").put(upload);
            acc.put("ktp_verified", true);
            updateStatus(store, acc);
        }
        req.ok("Foto KTP berhasil dikirim dan diverifikasi");
    }

    private static String codeKey(JSONObject acc, String kind) {
        return acc.optString("username").toLowerCase(Locale.ROOT) + "/" + kind;
    }

    private static void updateStatus(Store store, JSONObject acc) throws JSONException {
        if (store.isVerified(acc)) acc.put("status", "Terverifikasi");
    }

    // ---------------------------------------------------------------- profile, password, PIN, security

    /** nama, jenis_kelamin (male|female), alamat, nomor_hp. */
    private static void updateProfile(ApiServer.Req req) throws Exception {
        String name = req.param("nama", "").trim();
        String gender = req.param("jenis_kelamin", "");
        String address = req.param("alamat", "").trim();
        String phone = req.param("nomor_hp", "").trim();
        if (name.length() < 3 || name.length() > 32) throw new ApiServer.Failure("Nama lengkap harus 3–32 karakter");
        if (!gender.equals("male") && !gender.equals("female")) throw new ApiServer.Failure("Jenis kelamin tidak valid");
        if (address.length() < 3) throw new ApiServer.Failure("Alamat tidak valid");
        Store store = req.store();
        synchronized (store) {
            JSONObject acc = req.account;
            if (!phone.isEmpty() && !phone.equals(acc.optString("phone"))) {
                JSONObject other = store.find("accounts", "phone", phone);
                if (other != null && other != acc) throw new ApiServer.Failure("Nomor HP sudah terdaftar");
                acc.put("phone", phone);
                acc.put("phone_verified", false);
            }
            acc.put("name", name);
            acc.put("gender", gender.equals("male") ? "Laki-laki" : "Perempuan");
            acc.put("address", address);
        }
        req.ok("Profil berhasil diperbarui");
    }

    private static void changePassword(ApiServer.Req req) throws Exception {
        String current = req.param("current_password", "");
        String next = req.param("new_password", "");
        Store store = req.store();
        synchronized (store) {
            JSONObject acc = req.account;
            if (!current.equals(acc.optString("password"))) throw new ApiServer.Failure("Kata sandi saat ini salah");
            if (next.length() < 6 || next.length() > 32) throw new ApiServer.Failure("Kata sandi baru harus 6–32 karakter");
            if (next.equals(current)) throw new ApiServer.Failure("Kata sandi baru sama dengan kata sandi saat ini");
            acc.put("password", next);
        }
        req.ok("Kata sandi berhasil diubah");
    }

    /** pin_sms: the transaction PIN, 4–6 digits. */
    private static void changePin(ApiServer.Req req) throws Exception {
        String pin = req.param("pin_sms", "").trim();
        if (!pin.matches("[0-9]{4,6}")) throw new ApiServer.Failure("PIN harus 4–6 digit angka");
        Store store = req.store();
        synchronized (store) {
            req.account.put("pin", pin);
        }
        req.ok("PIN transaksi berhasil diubah");
    }

    /** otp (sms|email|none), login_notify (1|0), password_verify (yes|no). */
    private static void updateSecurity(ApiServer.Req req) throws Exception {
        String otp = req.param("otp", "none");
        String notify = req.param("login_notify", "0");
        String verify = req.param("password_verify", "no");
        if (!otp.equals("sms") && !otp.equals("email") && !otp.equals("none")) throw new ApiServer.Failure("Pilihan OTP tidak valid");
        Store store = req.store();
        synchronized (store) {
            JSONObject acc = req.account;
            acc.put("otp", otp.equals("none") ? "" : otp);
            acc.put("login_notify", notify.equals("1"));
            acc.put("order_verify_password", verify.equals("yes") ? "yes" : "");
        }
        req.ok("Pengaturan keamanan berhasil disimpan");
    }
}
