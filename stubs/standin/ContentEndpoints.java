// Stand-in API server (part): blog, testimonials, FAQ, notifications and feedback.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Store keys: "blog_categories" [{id, name, slug}], "blog_posts" [{id, title, slug, author, content, thumbnail
 * (site path, absolute URL, data URI or ""), category: ["<category id>", ...], total_comments, date}], "faqs"
 * [{id, title, content}], "testimonials" [{id, transaction_id, username, name, phone, message, is_published,
 * timestamp, date}] (send-testimonial adds to it), "notifications" [{id, username ("" = for every account), title,
 * message, date, read, is_security}], "feedbacks" [{id, username, message, invoice_id, date}] (send-feedback adds to it).
 */
public final class ContentEndpoints {

    static final int BLOG_PAGE_SIZE = 5;
    static final int TESTIMONIAL_PAGE_SIZE = 10;
    static final int NOTIFICATION_PAGE_SIZE = 10;

    private ContentEndpoints() {
    }

    public static void register(ApiServer server) {
        server.get("blog_category", false, (req, params) -> ApiServer.results(blogCategories(req.store())));
        server.get("blog", false, ContentEndpoints::blog);
        server.get("testimonial", false, ContentEndpoints::testimonial);
        server.get("faqs", false, (req, params) -> ApiServer.results(faqs(req.store())));
        server.get("notifications", ContentEndpoints::notifications);
        server.post("notifications-mark-as-read", ContentEndpoints::markAsRead);
        server.post("delete-notifications", ContentEndpoints::deleteNotifications);
        server.post("send-feedback", ContentEndpoints::sendFeedback);
    }

    // ---------------------------------------------------------------- blog

    /** [{id, name, slug, total_posts}] */
    static JSONArray blogCategories(Store store) throws JSONException {
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (JSONObject c : ApiServer.objects(store.list("blog_categories"))) {
                String id = String.valueOf(c.getInt("id"));
                int total = 0;
                for (JSONObject p : ApiServer.objects(store.list("blog_posts"))) {
                    if (contains(p.optJSONArray("category"), id)) total++;
                }
                JSONObject o = new JSONObject();
                o.put("id", c.getInt("id"));
                o.put("name", c.getString("name"));
                o.put("slug", c.getString("slug"));
                o.put("total_posts", total);
                out.put(o);
            }
        }
        return out;
    }

    /**
     * By id or slug: the one post (results empty when there is none). Otherwise one page of posts, newest first;
     * with a category slug only that category's posts ("uncategorized": the posts with none).
     */
    static JSONObject blog(ApiServer.Req req, Map<String, String> params) throws Exception {
        Store store = req.store();
        List<JSONObject> posts = new ArrayList<>();
        synchronized (store) {
            String id = params.get("id");
            String slug = params.get("slug");
            String category = params.get("category");
            JSONObject inCategory = store.find("blog_categories", "slug", category);
            for (JSONObject p : ApiServer.objects(store.list("blog_posts"))) {
                if (id != null && !id.equals(String.valueOf(p.getInt("id")))) continue;
                if (slug != null && !slug.equals(p.getString("slug"))) continue;
                JSONArray cats = p.optJSONArray("category");
                if ("uncategorized".equals(category) && cats != null && cats.length() > 0) continue;
                if (category != null && !"uncategorized".equals(category)
                        && (inCategory == null || !contains(cats, String.valueOf(inCategory.getInt("id"))))) continue;
                posts.add(post(req, p));
            }
            if (id != null || slug != null) {
                return ApiServer.paged(new JSONArray(posts), 1);
            }
        }
        Collections.reverse(posts);
        return page(posts, params, BLOG_PAGE_SIZE);
    }

    private static JSONObject post(ApiServer.Req req, JSONObject p) throws JSONException {
        JSONObject o = Store.copy(p);
        String thumb = o.optString("thumbnail", "");
        if (thumb.startsWith("/")) o.put("thumbnail", req.url(thumb));
        JSONArray cats = new JSONArray();
        JSONArray in = p.optJSONArray("category");
        for (int i = 0; in != null && i < in.length(); i++) cats.put(in.getString(i));
        o.put("category", cats);
        o.put("total_comments", p.optInt("total_comments", 0));
        return o;
    }

    // ---------------------------------------------------------------- testimonials

    /**
     * With transaction_id: the signed-in account's testimonial of that transaction as an object
     * {id, name, phone, is_published, message, timestamp, date}, or results false when it has none.
     * Otherwise one page of all testimonials, newest first: {is_user, name, phone, message, date}.
     */
    static JSONObject testimonial(ApiServer.Req req, Map<String, String> params) throws Exception {
        Store store = req.store();
        String trx = params.get("transaction_id");
        List<JSONObject> rows = new ArrayList<>();
        synchronized (store) {
            if (trx != null) {
                if (req.account == null) throw new ApiServer.Failure(ApiServer.UNAUTHORIZED);
                for (JSONObject t : ApiServer.objects(store.list("testimonials"))) {
                    if (trx.equals(t.optString("transaction_id")) && req.username().equals(t.optString("username"))) {
                        JSONObject o = new JSONObject();
                        o.put("id", t.getInt("id"));
                        o.put("name", t.optString("name"));
                        o.put("phone", t.optString("phone"));
                        o.put("is_published", t.optBoolean("is_published", true));
                        o.put("message", t.optString("message"));
                        o.put("timestamp", t.optInt("timestamp", 0));
                        o.put("date", t.optString("date"));
                        return ApiServer.results(o);
                    }
                }
                return ApiServer.results(false);
            }
            for (JSONObject t : ApiServer.objects(store.list("testimonials"))) {
                JSONObject o = new JSONObject();
                o.put("is_user", !t.optString("username", "").isEmpty());
                o.put("name", t.optString("name"));
                o.put("phone", maskPhone(t.optString("phone")));
                o.put("message", t.optString("message"));
                o.put("date", t.optString("date"));
                rows.add(o);
            }
        }
        Collections.reverse(rows);
        return page(rows, params, TESTIMONIAL_PAGE_SIZE);
    }

    /** "081234567890" -> "0812****7890" */
    static String maskPhone(String phone) {
        if (phone.length() < 8) return phone;
        StringBuilder sb = new StringBuilder(phone.substring(0, 4));
        for (int i = 4; i < phone.length() - 4; i++) sb.append('*');
        return sb.append(phone.substring(phone.length() - 4)).toString();
    }

    // ---------------------------------------------------------------- faq

    static JSONArray faqs(Store store) throws JSONException {
        JSONArray out = new JSONArray();
        synchronized (store) {
            for (JSONObject f : ApiServer.objects(store.list("faqs"))) {
                JSONObject o = new JSONObject();
                o.put("id", f.getInt("id"));
                o.put("title", f.getString("title"));
                o.put("content", f.getString("content"));
                out.put(o);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- notifications

    /** The account's notifications of a type (2 all, 0 unread, 1 read), newest first, one page. */
    static JSONObject notifications(ApiServer.Req req, Map<String, String> params) throws Exception {
        int type = parseInt(params.get("type"), 2);
        if (type < 0 || type > 2) throw new ApiServer.Failure("Jenis notifikasi tidak dikenal");
        Store store = req.store();
        List<JSONObject> rows = new ArrayList<>();
        synchronized (store) {
            for (JSONObject n : ApiServer.objects(store.list("notifications"))) {
                if (!mine(req, n)) continue;
                boolean read = n.optBoolean("read");
                if ((type == 0 && read) || (type == 1 && !read)) continue;
                JSONObject o = new JSONObject();
                o.put("id", n.getInt("id"));
                o.put("title", n.optString("title"));
                o.put("message", n.optString("message"));
                o.put("date", n.optString("date"));
                o.put("is_read", read);
                o.put("is_security", n.optBoolean("is_security"));
                rows.add(o);
            }
        }
        Collections.reverse(rows);
        return page(rows, params, NOTIFICATION_PAGE_SIZE);
    }

    /** With id: that notification of the account; without: all of them. */
    static void markAsRead(ApiServer.Req req) throws Exception {
        String id = req.param("id");
        Store store = req.store();
        synchronized (store) {
            boolean found = false;
            for (JSONObject n : ApiServer.objects(store.list("notifications"))) {
                if (!mine(req, n)) continue;
                if (id != null && !id.equals(String.valueOf(n.optInt("id")))) continue;
                n.put("read", true);
                found = true;
            }
            if (id != null && !found) throw new ApiServer.Failure("Notifikasi tidak ditemukan");
        }
        req.ok(id != null ? "Notifikasi ditandai sudah dibaca" : "Semua notifikasi ditandai sudah dibaca");
    }

    /** type "all": every notification of the account; "already_read": the read ones. */
    static void deleteNotifications(ApiServer.Req req) throws Exception {
        String type = req.param("type", "");
        if (!type.equals("all") && !type.equals("already_read")) {
            throw new ApiServer.Failure("Jenis hapus tidak dikenal");
        }
        Store store = req.store();
        int removed = 0;
        synchronized (store) {
            JSONArray list = store.list("notifications");
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject n = list.getJSONObject(i);
                if (!mine(req, n)) continue;
                if (type.equals("already_read") && !n.optBoolean("read")) continue;
                list.remove(i);
                removed++;
            }
        }
        req.ok(removed + " notifikasi dihapus");
    }

    // ---------------------------------------------------------------- feedback

    /** Stores the message of the account (with invoice_id when sent). */
    static void sendFeedback(ApiServer.Req req) throws Exception {
        String message = req.param("message", "").trim();
        if (message.length() < 2) throw new ApiServer.Failure("Pesan terlalu pendek");
        Store store = req.store();
        synchronized (store) {
            JSONObject f = new JSONObject();
            f.put("id", store.nextId("feedbacks"));
            f.put("username", req.username());
            f.put("message", message);
            f.put("invoice_id", req.param("invoice_id", ""));
            f.put("date", Store.now());
            store.list("feedbacks").put(f);
            Store.log("Pesan dari " + req.username() + ": " + message);
        }
        req.ok("Pesan Anda telah terkirim, kami akan segera menanggapinya");
    }

    // ---------------------------------------------------------------- helpers

    /** One page (params "page", 1-based) of rows: {success, results, pages}. */
    static JSONObject page(List<JSONObject> rows, Map<String, String> params, int size)
            throws JSONException {
        int pages = Math.max(1, (rows.size() + size - 1) / size);
        int page = Math.max(1, parseInt(params.get("page"), 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) out.put(rows.get(i));
        return ApiServer.paged(out, pages);
    }

    /** A notification of the signed-in account, or one for every account (username ""). */
    private static boolean mine(ApiServer.Req req, JSONObject n) {
        String owner = n.optString("username", "");
        return owner.isEmpty() || owner.equalsIgnoreCase(req.username());
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (value.equals(a.optString(i))) return true;
        }
        return false;
    }

    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
