// Stand-in for the app's back-api (stubs/server): wording and config, login by the encrypted
// payloads, members, favourites, comments, replies, likes, reactions, notifications, stickers and
// reports, kept in members.json/social.json state. Members are known by the X-Selsaro-Token header.
package org.selsaro.stub.server;

import static org.selsaro.stub.server.StubServer.GSON;
import static org.selsaro.stub.server.StubServer.abs;
import static org.selsaro.stub.server.StubServer.ago;
import static org.selsaro.stub.server.StubServer.byId;
import static org.selsaro.stub.server.StubServer.nextId;
import static org.selsaro.stub.server.StubServer.now;
import static org.selsaro.stub.server.StubServer.num;
import static org.selsaro.stub.server.StubServer.obj;
import static org.selsaro.stub.server.StubServer.status;
import static org.selsaro.stub.server.StubServer.str;
import static org.selsaro.stub.server.StubServer.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import org.selsaro.stub.server.StubServer.Part;
import org.selsaro.stub.server.StubServer.Req;
import org.selsaro.stub.server.StubServer.Res;

final class Api {
    private static final List<String> ACTIONS = List.of("like", "love", "haha", "wow", "sad", "angry");
    private static final String[] COLORS = {"#3F51B5", "#E91E63", "#009688", "#FF9800", "#795548", "#607D8B"};
    private final StubServer s;

    Api(StubServer s) {
        this.s = s;
    }

    /** A refused request: its status code and StatusResponse. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final Res res;

        Fail(int code, String message) {
            super(message, null, false, false);
            res = Res.json(code, status(false, message));
        }
    }

    Res route(Req r, String sub) throws Exception {
        try {
            return dispatch(r, sub, member(r));
        } catch (Fail f) {
            return f.res;
        }
    }

    private Res dispatch(Req r, String sub, JsonObject me) throws Exception {
        String b = r.base();
        switch (r.method + " " + sub) {
            case "GET wording": return Res.ok(obj("status", true, "message", "ok",
                    "data", put(abs(s.config.get("wording"), b).getAsJsonObject(), "host_cover_local", b)));
            case "GET main/config": return mainConfig(r, me);
            case "POST main/install": return install(r, me);
            case "POST authory/acknowledge": return login(r);
            case "POST authory/token": return token(r);
            case "POST authory/logout": return logout(r);
            case "GET sticker/list": return stickers(b);
            case "GET laporan/chapter": case "GET laporan/komentar":
                JsonObject l = s.config.getAsJsonObject("laporan").getAsJsonObject(sub.substring(8));
                return Res.ok(obj("status", true, "message", "ok", "note", l.get("note"), "problems", l.get("problems")));
            case "POST laporan/insert": return report(r, me);
            case "GET preview/series": return preview(r, me, false);
            case "GET preview/chapter": return preview(r, me, true);
            case "GET komentar_filter/series": return commentPage(r, me, toInt(r.q("idseries")), null, r.q("order"), r.q("page"));
            case "GET komentar_filter/chapter":
                return commentPage(r, me, toInt(r.q("idseries")), idchapter(r.q("idchapter")), r.q("order"), r.q("page"));
            case "GET reply": case "GET reply/notif": return replies(r, me, sub.endsWith("notif"));
            default: break;
        }
        if (me == null) throw new Fail(401, "Sesi tidak valid, silakan login terlebih dahulu");
        JsonObject body = r.json();
        switch (r.method + " " + sub) {
            case "GET member/notifikasi": return Res.ok(obj("status", true, "message", "ok", "total_notifikasi", unread(me)));
            case "POST member/update": return memberUpdate(r, me);
            case "POST member/image": return memberImage(r, me);
            case "GET favorit/list": return Res.ok(obj("status", true, "message", "ok", "data", favourites(b, me)));
            case "POST favorit/insert": return favouriteAdd(r, me);
            case "POST favorit/delete":
                JsonObject f = own(list("favorit"), toInt(r.form.get("id")), me, "Favorit");
                list("favorit").remove(f);
                return Res.ok(status(true, "Dihapus dari favorit"));
            case "POST favorit/bulkdelete": return favouriteBulkDelete(r, me);
            case "POST komentar/insert":
                JsonObject k = addComment(r, me);
                return Res.ok(obj("status", true, "message", "Komentar terkirim", "data", komentar(b, k, me), "total_komentar", countComments(k)));
            case "POST komentar_filter/insertkomik": case "POST komentar_filter/insertchapter":
                JsonObject nk = addComment(r, me);
                return commentPage(r, me, num(nk, "idseries"), sub.endsWith("chapter") ? toInt(nk.get("idchapter")) : null, "new", "1");
            case "POST komentar/update": return commentUpdate(r, me);
            case "POST komentar/delete":
                JsonObject dk = own(list("komentar"), toInt(r.form.get("id")), me, "Komentar");
                list("komentar").remove(dk);
                removeIf(list("reply"), x -> num(x, "komentar_id") == num(dk, "id"));
                return Res.ok(status(true, "Komentar dihapus"));
            case "POST komentar_action/insert": case "POST komentar_action/delete":
                JsonObject lk = find(list("komentar"), toInt(body.get("komentar_id")), "Komentar");
                like(lk, me, sub.endsWith("insert"));
                return Res.ok(obj("status", true, "message", "ok", "data", komentar(b, lk, me), "total_komentar", countComments(lk)));
            case "GET komentar/me": return myComments(r, me);
            case "POST komik_action/insert": return react(r, me);
            case "POST reply/insert": return replyAdd(r, me);
            case "POST reply/update": return replyUpdate(r, me);
            case "POST reply/delete":
                JsonObject dr = own(list("reply"), toInt(r.form.get("id")), me, "Balasan");
                list("reply").remove(dr);
                return Res.ok(status(true, "Balasan dihapus"));
            case "POST reply_action/insert": case "POST reply_action/delete":
                JsonObject rp = find(list("reply"), toInt(body.get("reply_id")), "Balasan");
                like(rp, me, sub.endsWith("insert"));
                return Res.ok(obj("status", true, "message", "ok", "data", reply(b, rp, me),
                        "komentar", komentar(b, find(list("komentar"), num(rp, "komentar_id"), "Komentar"), me)));
            case "GET notifikasi/seen": return notifications(r, me);
            case "POST notifikasi/delete":
                list("notifikasi").remove(own(list("notifikasi"), toInt(r.form.get("id")), me, "Notifikasi"));
                return Res.ok(status(true, "Notifikasi dihapus"));
            case "POST notifikasi/clear":
                removeIf(list("notifikasi"), x -> num(x, "member_id") == num(me, "id"));
                return Res.ok(status(true, "Notifikasi dibersihkan"));
            default: throw new Fail(404, "Tidak ditemukan: " + r.method + " /back-api/" + sub);
        }
    }

    // ---- helpers

    private JsonArray list(String name) {
        if (!s.social.has(name)) s.social.add(name, new JsonArray());
        return s.social.getAsJsonArray(name);
    }

    private static JsonObject put(JsonObject o, String k, Object v) {
        return StubServer.put(o, k, v);
    }

    private static JsonObject find(JsonArray l, Integer id, String what) throws Fail {
        JsonObject o = byId(l, id);
        if (o == null) throw new Fail(404, what + " tidak ditemukan");
        return o;
    }

    /** The row if the member owns it (admins own everything). */
    private static JsonObject own(JsonArray l, Integer id, JsonObject me, String what) throws Fail {
        JsonObject o = find(l, id, what);
        if (num(o, "member_id") != num(me, "id") && num(me, "active_as") != 2) throw new Fail(403, what + " bukan milik kamu");
        return o;
    }

    private static Integer idchapter(Object v) {
        Integer i = toInt(v);
        return i == null || i == 0 ? null : i;
    }

    private static String text(JsonObject body, String k) {
        String v = str(body, k);
        return v == null ? null : v.trim();
    }

    private static void removeIf(JsonArray l, Predicate<JsonObject> p) {
        for (java.util.Iterator<JsonElement> i = l.iterator(); i.hasNext(); ) if (p.test(i.next().getAsJsonObject())) i.remove();
    }

    private static List<JsonObject> where(JsonArray l, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : l) if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    /** Adds or removes the member's like (its id in "likes"). */
    private static void like(JsonObject o, JsonObject me, boolean on) {
        if (!o.has("likes")) o.add("likes", new JsonArray());
        JsonArray likes = o.getAsJsonArray("likes");
        for (java.util.Iterator<JsonElement> i = likes.iterator(); i.hasNext(); ) if (i.next().getAsInt() == num(me, "id")) i.remove();
        if (on) likes.add(num(me, "id"));
    }

    private static boolean liked(JsonObject o, JsonObject me) {
        if (me == null || !o.has("likes")) return false;
        for (JsonElement e : o.getAsJsonArray("likes")) if (e.getAsInt() == num(me, "id")) return true;
        return false;
    }

    private static int likes(JsonObject o) {
        return o.has("likes") ? o.getAsJsonArray("likes").size() : 0;
    }

    /** limit/page paging into out's prev, next and data. */
    private static JsonObject page(Req r, String pageParam, List<JsonObject> l, JsonObject out, Function<JsonObject, JsonObject> f) {
        Integer lim = toInt(r.q("limit")), pg = toInt(pageParam);
        int limit = lim == null || lim < 1 ? 15 : lim, page = pg == null || pg < 1 ? 1 : pg;
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(l.size(), page * limit); i++) data.add(f.apply(l.get(i)));
        return put(put(put(out, "prev", page > 1 ? String.valueOf(page - 1) : ""),
                "next", page * limit < l.size() ? String.valueOf(page + 1) : ""), "data", data);
    }

    // ---- members

    private JsonObject member(Req r) {
        String t = r.header("X-Selsaro-Token");
        if (t == null || t.isEmpty()) return null;
        for (JsonElement e : s.members) {
            JsonObject m = e.getAsJsonObject();
            if (m.has("logged_out")) continue;
            if (t.startsWith("ALT:") ? t.substring(4).trim().equals(str(m, "social_id")) : t.equals(str(m, "fcm_token"))) return m;
        }
        return null;
    }

    private JsonObject bySocialId(String id) {
        for (JsonElement e : s.members) if (id.equals(str(e.getAsJsonObject(), "social_id"))) return e.getAsJsonObject();
        return null;
    }

    /** A member as the app stores it; without a photo there is no img, and the app shows the letter tile. */
    private static JsonObject memberData(String b, JsonObject m) {
        return obj("id", num(m, "id"), "social_id", str(m, "social_id"), "name", str(m, "name"), "email", str(m, "email"),
                "photo", str(m, "photo"), "fcm_token", str(m, "fcm_token"), "img", img(b, m).isEmpty() ? null : img(b, m), "img_color", str(m, "img_color"),
                "gender", str(m, "gender"));
    }

    private static String img(String b, JsonObject m) {
        String i = m == null ? null : str(m, "img");
        return i == null || i.isEmpty() ? "" : abs(b, i);
    }

    /** A device token belongs to one member: the last one who signed in with it. */
    private void setToken(JsonObject m, String token) {
        if (token == null || token.isEmpty()) return;
        for (JsonElement e : s.members) if (token.equals(str(e.getAsJsonObject(), "fcm_token"))) e.getAsJsonObject().remove("fcm_token");
        put(m, "fcm_token", token);
    }

    private static Res loginResponse(String b, JsonObject m, String message) {
        return Res.ok(obj("status", true, "message", message, "data", memberData(b, m),
                "login_state", m.has("login_state") ? num(m, "login_state") : 0, "active_as", num(m, "active_as")));
    }

    private static JsonObject decrypted(Req r) throws Fail {
        try {
            return JsonParser.parseString(StubServer.decrypt(r.form.get("data"))).getAsJsonObject();
        } catch (Exception e) {
            throw new Fail(400, "Data tidak valid");
        }
    }

    private Res login(Req r) throws Fail {
        JsonObject d = decrypted(r);
        String sid = text(d, "social_id");
        if (sid == null || sid.isEmpty()) throw new Fail(400, "Akun tidak valid");
        JsonObject m = bySocialId(sid);
        if (m == null) {
            int id = nextId(s.members);
            String name = text(d, "name");
            m = obj("id", id, "social_id", sid, "name", name == null || name.isEmpty() ? "tanpa nama" : name, "img", "",
                    "img_color", COLORS[id % COLORS.length], "active_as", 0, "created", now());
            s.members.add(m);
        }
        for (String k : new String[]{"email", "photo"}) if (text(d, k) != null && !text(d, k).isEmpty()) put(m, k, text(d, k));
        setToken(m, text(d, "fcm_token"));
        m.remove("logged_out");
        return loginResponse(r.base(), m, "Login berhasil");
    }

    private Res token(Req r) throws Fail {
        JsonObject d = decrypted(r);
        JsonObject m = text(d, "social_id") == null ? null : bySocialId(text(d, "social_id"));
        if (m == null) throw new Fail(404, "Member tidak ditemukan");
        setToken(m, text(d, "fcm_token"));
        return loginResponse(r.base(), m, "Token diperbarui");
    }

    private Res logout(Req r) throws Fail {
        JsonObject d = decrypted(r);
        JsonObject m = byId(s.members, toInt(d.get("member_id")));
        if (m == null || !String.valueOf(str(m, "social_id")).equals(text(d, "social_id"))) throw new Fail(403, "Akun tidak cocok");
        m.remove("fcm_token");
        m.addProperty("logged_out", true);
        return Res.ok(status(true, "Berhasil keluar"));
    }

    private Res mainConfig(Req r, JsonObject me) throws Exception {
        String fcm = r.q("fcm_token");
        if (me != null && fcm != null && !fcm.startsWith("ALT:")) setToken(me, fcm);
        JsonObject premium = obj("alive", 0, "active_as", me == null ? 0 : num(me, "active_as"));
        String extra = StubServer.encrypt(GSON.toJson(obj("adconfig", s.config.get("adconfig"), "premium", premium)));
        return Res.ok(obj("status", true, "message", "ok", "konfig", abs(s.config.get("konfig"), r.base()),
                "total_notifikasi", me == null ? 0 : unread(me), "extraText", extra));
    }

    private Res install(Req r, JsonObject me) {
        String sid = r.form.getOrDefault("social_id", r.q("social_id"));
        list("install").add(obj("social_id", sid, "member_id", me == null ? null : num(me, "id"), "created", now()));
        return Res.ok(status(true, "Tercatat"));
    }

    private Res memberUpdate(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json();
        String name = text(d, "name"), gender = text(d, "gender");
        if (name != null) {
            if (name.isEmpty() || name.length() > 50) throw new Fail(400, "Nama harus 1-50 huruf");
            put(me, "name", name);
        }
        if (gender != null) {
            if (!gender.equals("L") && !gender.equals("P")) throw new Fail(400, "Jenis kelamin tidak valid");
            put(me, "gender", gender);
        }
        return loginResponse(r.base(), me, "Profil diperbarui");
    }

    private Res memberImage(Req r, JsonObject me) throws Fail {
        for (Part p : StubServer.multipart(r)) {
            if (!p.header("Content-Disposition").contains("name=\"filefoto\"") || p.data.length == 0) continue;
            String path = "/img/upload/" + num(me, "id") + "/" + (s.uploads.size() + 1) + ".png";
            s.uploads.put(path, p.data);
            put(me, "img", path);
            return loginResponse(r.base(), me, "Foto diperbarui");
        }
        throw new Fail(400, "Foto tidak ada");
    }

    /** member_name, member_img, member_img_color and active_as of a member into o. */
    private void author(JsonObject o, String b, int memberId) {
        JsonObject m = byId(s.members, memberId);
        put(o, "member_name", m == null ? "Anggota" : str(m, "name"));
        put(o, "member_img", img(b, m));
        put(o, "member_img_color", m == null || str(m, "img_color") == null ? "#9E9E9E" : str(m, "img_color"));
        put(o, "active_as", m == null ? 0 : num(m, "active_as"));
    }

    // ---- favourites

    private JsonArray favourites(String b, JsonObject me) {
        JsonArray a = new JsonArray();
        List<JsonObject> l = where(list("favorit"), f -> num(f, "member_id") == num(me, "id"));
        l.sort(Comparator.comparingInt((JsonObject f) -> -num(f, "id")));
        for (JsonObject f : l) a.add(favourite(b, f));
        return a;
    }

    private JsonObject favourite(String b, JsonObject f) {
        JsonObject c = s.site.comic(num(f, "idseries"));
        JsonObject o = obj("id", num(f, "id"), "member_id", num(f, "member_id"), "idseries", num(f, "idseries"));
        put(o, "link", str(f, "link") != null ? str(f, "link") : c == null ? null : Site.seriesLink(b, c));
        put(o, "name", str(f, "name") != null ? str(f, "name") : c == null ? null : str(c, "name"));
        put(o, "img", str(f, "img") != null ? str(f, "img") : c == null ? null : Site.cover(b, c));
        return put(o, "tipe_genre", str(f, "tipe_genre") != null ? str(f, "tipe_genre") : c == null ? null
                : Site.tipe(c) + ", " + c.getAsJsonArray("genres").get(0).getAsString());
    }

    private Res favouriteAdd(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json();
        Integer ids = toInt(d.get("idseries"));
        if (ids == null) throw new Fail(400, "idseries kosong");
        for (JsonObject f : where(list("favorit"), f -> num(f, "member_id") == num(me, "id") && num(f, "idseries") == ids))
            return Res.ok(obj("status", true, "message", "Sudah ada di favorit", "data", favourite(r.base(), f)));
        JsonObject f = obj("id", nextId(list("favorit")), "member_id", num(me, "id"), "idseries", ids, "link", str(d, "link"),
                "name", str(d, "name"), "img", str(d, "img"), "tipe_genre", str(d, "tipe_genre"), "created", now());
        list("favorit").add(f);
        return Res.ok(obj("status", true, "message", "Ditambahkan ke favorit", "data", favourite(r.base(), f)));
    }

    private Res favouriteBulkDelete(Req r, JsonObject me) {
        List<Integer> ids = new ArrayList<>();
        JsonElement e = r.json().get("ids");
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (toInt(x) != null) ids.add(toInt(x));
        int before = list("favorit").size();
        removeIf(list("favorit"), x -> num(x, "member_id") == num(me, "id") && ids.contains(num(x, "id")));
        return Res.ok(obj("status", true, "message", (before - list("favorit").size()) + " favorit dihapus", "data", favourites(r.base(), me)));
    }

    // ---- comments

    private JsonObject komentar(String b, JsonObject k, JsonObject me) {
        JsonObject c = s.site.comic(num(k, "idseries"));
        Integer ch = toInt(k.get("idchapter"));
        int id = num(k, "id");
        JsonObject o = obj("total_action", likes(k), "total_reply", where(list("reply"), x -> num(x, "komentar_id") == id).size(),
                "id", id, "member_id", num(k, "member_id"), "idseries", num(k, "idseries"), "idchapter", ch,
                "link", c == null ? null : Site.seriesLink(b, c),
                "reader_link", c == null || ch == null ? null : Site.readerLink(b, c, ch % 100),
                "title", ch != null ? Site.chapterTitle(ch) : c == null ? null : str(c, "name"),
                "text", str(k, "text"), "active", 1, "liked", liked(k, me) ? 1 : 0, "show_update", ago(str(k, "created")),
                "sticker", abs(b, str(k, "sticker")));
        author(o, b, num(k, "member_id"));
        return o;
    }

    /** Comments of a series, or of one of its chapters. */
    private List<JsonObject> comments(int idseries, Integer idchapter) {
        return where(list("komentar"), k -> num(k, "idseries") == idseries && (idchapter == null || idchapter.equals(toInt(k.get("idchapter")))));
    }

    private int countComments(JsonObject k) {
        return comments(num(k, "idseries"), toInt(k.get("idchapter"))).size();
    }

    private static void order(List<JsonObject> l, String order) {
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject k) -> str(k, "created")).thenComparingInt(k -> num(k, "id")).reversed();
        if ("old".equals(order)) l.sort(newest.reversed());
        else if ("best".equals(order)) l.sort(Comparator.comparingInt((JsonObject k) -> -likes(k)).thenComparing(newest));
        else l.sort(newest);
    }

    private JsonObject addComment(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json();
        Integer ids = toInt(d.get("idseries")), ch = idchapter(d.get("idchapter"));
        if (s.site.comic(ids) == null) throw new Fail(404, "Komik tidak ditemukan");
        if (ch != null && (ch / 100 != ids || ch % 100 < 1 || ch % 100 > num(s.site.comic(ids), "chapters")))
            throw new Fail(404, "Chapter tidak ditemukan");
        String text = text(d, "text"), sticker = text(d, "sticker");
        if ((text == null || text.isEmpty()) && (sticker == null || sticker.isEmpty())) throw new Fail(400, "Komentar tidak boleh kosong");
        JsonObject k = obj("id", nextId(list("komentar")), "member_id", num(me, "id"), "idseries", ids, "idchapter", ch,
                "text", text, "sticker", sticker == null || sticker.isEmpty() ? null : sticker, "created", now(), "likes", new JsonArray());
        list("komentar").add(k);
        return k;
    }

    private Res commentUpdate(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json(), k = own(list("komentar"), toInt(d.get("id")), me, "Komentar");
        String text = text(d, "text"), sticker = text(d, "sticker");
        if ((text == null || text.isEmpty()) && (sticker == null || sticker.isEmpty())) throw new Fail(400, "Komentar tidak boleh kosong");
        put(k, "text", text);
        k.remove("sticker");
        put(k, "sticker", sticker);
        return Res.ok(obj("status", true, "message", "Komentar diubah", "data", komentar(r.base(), k, me), "total_komentar", countComments(k)));
    }

    private Res commentPage(Req r, JsonObject me, Integer idseries, Integer idchapter, String order, String page) throws Fail {
        if (s.site.comic(idseries) == null) throw new Fail(404, "Komik tidak ditemukan");
        List<JsonObject> l = comments(idseries, idchapter);
        order(l, order);
        JsonObject out = reactions(idseries, idchapter, me);
        put(out, "status", true);
        put(out, "message", l.isEmpty() ? "data komentar tidak ada." : "ok");
        return Res.ok(page(r, page, l, out, k -> komentar(r.base(), k, me)));
    }

    private Res myComments(Req r, JsonObject me) {
        List<JsonObject> l = where(list("komentar"), k -> num(k, "member_id") == num(me, "id"));
        order(l, "new");
        JsonObject out = obj("status", true, "message", l.isEmpty() ? "Belum ada komentar" : "ok", "total_komentar", l.size());
        return Res.ok(page(r, r.q("page"), l, out, k -> komentar(r.base(), k, me)));
    }

    private Res preview(Req r, JsonObject me, boolean chapter) {
        Integer ids = toInt(r.q("idseries")), ch = chapter ? idchapter(r.q("idchapter")) : null;
        List<JsonObject> l = ids == null ? new ArrayList<>() : comments(ids, ch);
        order(l, "new");
        JsonObject out = ids == null ? obj("total_komentar", 0) : reactions(ids, ch, me);
        put(out, "status", !l.isEmpty());
        put(out, "message", l.isEmpty() ? "data komentar tidak ada." : "ok");
        JsonArray data = new JsonArray();
        for (int i = 0; i < Math.min(3, l.size()); i++) data.add(komentar(r.base(), l.get(i), me));
        return Res.ok(put(out, "data", data));
    }

    // ---- reactions: one per member on a series (idchapter 0) or a chapter

    private JsonObject reactions(int idseries, Integer idchapter, JsonObject me) {
        int ch = idchapter == null ? 0 : idchapter;
        List<JsonObject> l = where(list("reaction"), x -> num(x, "idseries") == idseries && num(x, "idchapter") == ch);
        JsonObject o = obj("total_komentar", comments(idseries, idchapter).size(), "total_action", l.size(), "total_komik_action", l.size());
        String mine = null;
        for (JsonObject x : l) if (me != null && num(x, "member_id") == num(me, "id")) mine = str(x, "action");
        put(o, "komik_liked", me == null ? null : mine == null ? 0 : 1);
        put(o, "komik_action", me == null ? null : mine == null ? "" : mine);
        for (String a : ACTIONS) put(o, "action_" + a, String.valueOf(l.stream().filter(x -> a.equals(str(x, "action"))).count()));
        return o;
    }

    private Res react(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json();
        Integer ids = toInt(d.get("idseries")), ch = idchapter(d.get("idchapter"));
        String action = text(d, "action");
        if (s.site.comic(ids) == null) throw new Fail(404, "Komik tidak ditemukan");
        if (!ACTIONS.contains(action)) throw new Fail(400, "Reaksi tidak dikenal");
        int c = ch == null ? 0 : ch;
        removeIf(list("reaction"), x -> num(x, "member_id") == num(me, "id") && num(x, "idseries") == ids && num(x, "idchapter") == c);
        list("reaction").add(obj("member_id", num(me, "id"), "idseries", ids, "idchapter", c, "action", action));
        JsonObject out = reactions(ids, ch, me);
        put(out, "status", true);
        return Res.ok(put(out, "message", "Reaksi tersimpan"));
    }

    // ---- replies

    private JsonObject reply(String b, JsonObject x, JsonObject me) {
        JsonObject o = obj("total_action", likes(x), "id", num(x, "id"), "komentar_id", num(x, "komentar_id"),
                "member_id", num(x, "member_id"), "text", str(x, "text"), "tag", str(x, "tag"), "active", 1,
                "created_at", str(x, "created"), "updated_at", str(x, "updated") == null ? str(x, "created") : str(x, "updated"),
                "liked", liked(x, me) ? 1 : 0, "show_update", ago(str(x, "created")), "sticker", abs(b, str(x, "sticker")));
        author(o, b, num(x, "member_id"));
        return o;
    }

    private Res replies(Req r, JsonObject me, boolean fromNotification) throws Fail {
        JsonObject k = find(list("komentar"), toInt(r.q("komentar_id")), "Komentar");
        JsonObject n = byId(list("notifikasi"), toInt(r.q("notifikasi_id")));
        if (fromNotification && n != null && me != null && num(n, "member_id") == num(me, "id")) {
            n.addProperty("seen", 1);
            n.addProperty("accessed", 1);
        }
        List<JsonObject> l = where(list("reply"), x -> num(x, "komentar_id") == num(k, "id"));
        l.sort(Comparator.comparing((JsonObject x) -> str(x, "created")).thenComparingInt(x -> num(x, "id")).reversed());
        JsonObject out = obj("status", !l.isEmpty(), "message", l.isEmpty() ? "data reply tidak ada." : "ok",
                "total_reply", l.size(), "komentar", komentar(r.base(), k, me));
        return Res.ok(page(r, r.q("page"), l, out, x -> reply(r.base(), x, me)));
    }

    private Res replyAdd(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json(), k = find(list("komentar"), toInt(d.get("komentar_id")), "Komentar");
        String text = text(d, "text"), sticker = text(d, "sticker");
        if ((text == null || text.isEmpty()) && (sticker == null || sticker.isEmpty())) throw new Fail(400, "Balasan tidak boleh kosong");
        Integer tagId = toInt(d.get("tag_id"));
        JsonObject x = obj("id", nextId(list("reply")), "komentar_id", num(k, "id"), "member_id", num(me, "id"), "text", text,
                "tag_id", tagId, "tag", str(d, "tag"), "sticker", sticker == null || sticker.isEmpty() ? null : sticker,
                "created", now(), "likes", new JsonArray());
        list("reply").add(x);
        String name = str(me, "name");
        notify(num(k, "member_id"), me, k, name + " membalas komentar kamu");
        if (tagId != null && tagId != num(k, "member_id")) notify(tagId, me, k, name + " menyebut kamu dalam balasan");
        return Res.ok(obj("status", true, "message", "Balasan terkirim", "data", reply(r.base(), x, me), "komentar", komentar(r.base(), k, me)));
    }

    private Res replyUpdate(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json(), x = own(list("reply"), toInt(d.get("id")), me, "Balasan");
        String text = text(d, "text"), sticker = text(d, "sticker");
        if ((text == null || text.isEmpty()) && (sticker == null || sticker.isEmpty())) throw new Fail(400, "Balasan tidak boleh kosong");
        put(x, "text", text);
        x.remove("sticker");
        put(x, "sticker", sticker);
        put(x, "updated", now());
        return Res.ok(obj("status", true, "message", "Balasan diubah", "data", reply(r.base(), x, me),
                "komentar", komentar(r.base(), find(list("komentar"), num(x, "komentar_id"), "Komentar"), me)));
    }

    // ---- notifications

    private void notify(int to, JsonObject from, JsonObject komentar, String message) {
        if (to == num(from, "id") || byId(s.members, to) == null) return;
        list("notifikasi").add(obj("id", nextId(list("notifikasi")), "member_id", to, "from_id", num(from, "id"), "type", "balasan",
                "refferal", String.valueOf(num(komentar, "id")), "message", message, "seen", 0, "accessed", 0, "created", now()));
    }

    private int unread(JsonObject me) {
        return where(list("notifikasi"), n -> num(n, "member_id") == num(me, "id") && num(n, "seen") == 0).size();
    }

    private Res notifications(Req r, JsonObject me) {
        List<JsonObject> l = where(list("notifikasi"), n -> num(n, "member_id") == num(me, "id"));
        l.sort(Comparator.comparing((JsonObject n) -> str(n, "created")).thenComparingInt(n -> num(n, "id")).reversed());
        JsonObject out = obj("status", true, "message", l.isEmpty() ? "Belum ada notifikasi" : "ok", "total_notifikasi", l.size());
        String b = r.base();
        page(r, r.q("page"), l, out, n -> {
            JsonObject o = obj("id", num(n, "id"), "member_id", num(n, "member_id"), "from_id", num(n, "from_id"),
                    "message", str(n, "message"), "type", str(n, "type"), "refferal", str(n, "refferal"), "seen", num(n, "seen"),
                    "accessed", num(n, "accessed"), "from_img", img(b, byId(s.members, num(n, "from_id"))), "show_update", ago(str(n, "created")));
            n.addProperty("seen", 1);
            return o;
        });
        return Res.ok(out);
    }

    // ---- stickers and reports

    private Res stickers(String b) {
        JsonArray category = new JsonArray(), data = new JsonArray();
        for (JsonElement e : s.config.getAsJsonArray("stickers")) {
            JsonObject p = e.getAsJsonObject();
            int id = num(p, "id");
            String logo = b + "/img/logo/" + id + ".png";
            category.add(obj("id", id, "title", str(p, "title"), "logo", logo, "special", str(p, "special")));
            JsonArray urls = new JsonArray();
            for (int i = 1; i <= num(p, "count"); i++) urls.add(b + "/img/sticker/" + id + "/" + i + ".png");
            data.add(obj("id", id, "title", str(p, "title"), "logo", logo, "special", str(p, "special"), "sticker", urls));
        }
        return Res.ok(obj("status", true, "message", "ok", "category", category, "data", data));
    }

    private Res report(Req r, JsonObject me) throws Fail {
        JsonObject d = r.json();
        String kategori = text(d, "kategori");
        if (!List.of("chapter", "komentar", "balasan").contains(kategori)) throw new Fail(400, "Kategori laporan tidak dikenal");
        if (d.get("problem") == null || d.get("problem").isJsonNull()) throw new Fail(400, "Pilih masalahnya dulu");
        list("laporan").add(obj("id", nextId(list("laporan")), "member_id", me == null ? null : num(me, "id"), "kategori", kategori,
                "refferal", d.get("refferal"), "problem", d.get("problem"), "created", now()));
        return Res.ok(status(true, "Laporan terkirim, terima kasih"));
    }
}
