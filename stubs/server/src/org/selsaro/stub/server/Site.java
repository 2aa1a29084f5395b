// Stand-in for the comic site's JSON pages (stubs/server): home feed, library lists with filters
// and paging, A-Z list, genres, series detail and the chapter reader, all computed from comics.json.
package org.selsaro.stub.server;

import static org.selsaro.stub.server.StubServer.GSON;
import static org.selsaro.stub.server.StubServer.ago;
import static org.selsaro.stub.server.StubServer.encrypt;
import static org.selsaro.stub.server.StubServer.num;
import static org.selsaro.stub.server.StubServer.obj;
import static org.selsaro.stub.server.StubServer.str;
import static org.selsaro.stub.server.StubServer.toInt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.selsaro.stub.server.StubServer.Req;
import org.selsaro.stub.server.StubServer.Res;

final class Site {
    private static final Pattern CHAPTER = Pattern.compile("^/([a-z0-9-]+)-chapter-(\\d+)/$");
    private final StubServer s;

    Site(StubServer s) {
        this.s = s;
    }

    Res route(Req r) throws Exception {
        String p = r.path.endsWith("/") ? r.path : r.path + "/";
        String[] seg = p.split("/");
        if (p.equals("/")) return r.q("s") != null || r.q("post_type") != null ? list(r, p, null, null) : home(r);
        if (p.equals("/daftar-genre/")) return genres(r);
        if (p.equals("/daftar-komik/")) return daftar(r);
        if (p.equals("/pustaka/") || p.equals("/manga/") || p.equals("/komik/")) return list(r, p, null, null);
        if (seg.length == 3 && (seg[1].equals("manga") || seg[1].equals("komik"))) return detail(r, seg[2]);
        if (seg.length == 3 && seg[1].equals("genres")) return list(r, p, seg[2], null);
        if (seg.length == 3 && seg[1].equals("other")) return list(r, p, null, seg[2]);
        Matcher m = CHAPTER.matcher(p);
        if (m.matches()) return reader(r, m.group(1), Integer.parseInt(m.group(2)));
        return Res.json(404, obj("success", false, "status", false, "message", "Halaman tidak ditemukan"));
    }

    // ---- comic helpers

    private List<JsonObject> all() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : s.comics) l.add(e.getAsJsonObject());
        return l;
    }

    JsonObject comic(Integer id) {
        return StubServer.byId(s.comics, id);
    }

    private JsonObject bySlug(String slug) {
        for (JsonObject c : all()) if (slug.equals(str(c, "slug"))) return c;
        return null;
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).trim().replace(' ', '-');
    }

    static String seriesLink(String base, JsonObject c) {
        return base + "/manga/" + str(c, "slug") + "/";
    }

    static String readerLink(String base, JsonObject c, int n) {
        return base + "/" + str(c, "slug") + "-chapter-" + n + "/?json=1";
    }

    static String cover(String base, JsonObject c) {
        return base + "/img/cover/" + num(c, "id") + ".png";
    }

    static String tipe(JsonObject c) {
        String t = str(c, "tipe");
        return t.substring(0, 1).toUpperCase() + t.substring(1);
    }

    private static List<String> genreNames(JsonObject c) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("genres")) l.add(e.getAsString());
        return l;
    }

    private static boolean hasGenre(JsonObject c, String g) {
        if (g == null || g.isEmpty()) return true;
        for (String n : genreNames(c)) if (slug(n).equals(slug(g))) return true;
        return false;
    }

    private static String views(JsonObject c) {
        return String.format(Locale.forLanguageTag("id"), "%,d", num(c, "views"));
    }

    private static String label(JsonObject c) {
        String l = str(c, "label");
        return l == null ? "" : l;
    }

    private static String chapterDate(JsonObject c, int n) {
        long t = StubServer.millis(str(c, "updated")) - (num(c, "chapters") - n) * 7L * 86400000L;
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(t));
    }

    private static String shortDesc(JsonObject c) {
        String d = str(c, "sinopsis");
        return d.length() > 80 ? d.substring(0, 77) + "..." : d;
    }

    /** A list item (KomikShow). */
    private JsonObject show(String base, JsonObject c) {
        int n = num(c, "chapters");
        return obj("name", str(c, "name"), "link", seriesLink(base, c), "img", cover(base, c), "desc", shortDesc(c),
                "tipe_genre", tipe(c) + ", " + String.join(", ", genreNames(c)), "upd", ago(str(c, "updated")),
                "label", label(c), "hot_total", views(c),
                "chapter", obj("text", "Chapter " + n, "reader_link", readerLink(base, c, n)), "up", toInt(c.get("up")));
    }

    /** A home feed item (KomikBaru). */
    private JsonObject baru(String base, JsonObject c) {
        int n = num(c, "chapters");
        return obj("name", str(c, "name"), "link", seriesLink(base, c), "img", cover(base, c), "deskripsi", shortDesc(c),
                "baru", "Chapter " + n, "linkbaru", readerLink(base, c, n), "tipe", str(c, "tipe"), "time", ago(str(c, "updated")),
                "other", label(c), "genre", String.join(", ", genreNames(c)), "up", toInt(c.get("up")));
    }

    private static void sort(List<JsonObject> l, String orderby) {
        String o = orderby == null ? "" : orderby;
        Comparator<JsonObject> cmp;
        if (o.equals("meta_value_num") || o.equals("popular")) cmp = Comparator.comparingInt((JsonObject c) -> -num(c, "views"));
        else if (o.equals("title")) cmp = Comparator.comparing((JsonObject c) -> str(c, "name"));
        else if (o.equals("rating")) cmp = Comparator.comparingDouble((JsonObject c) -> -Double.parseDouble(str(c, "rate")));
        else cmp = Comparator.comparing((JsonObject c) -> str(c, "updated")).reversed();
        l.sort(cmp);
    }

    private JsonArray items(List<JsonObject> l, int max, java.util.function.Function<JsonObject, JsonObject> f) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < Math.min(max, l.size()); i++) a.add(f.apply(l.get(i)));
        return a;
    }

    private List<JsonObject> where(java.util.function.Predicate<JsonObject> p, String orderby) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : all()) if (p.test(c)) l.add(c);
        sort(l, orderby);
        return l;
    }

    // ---- lists

    /** This path with the request's filters and the given page; "" when there is no such page. */
    private String pageLink(Req r, String p, int page, int pages) {
        if (page < 1 || page > pages) return "";
        StringBuilder b = new StringBuilder(r.base()).append(p).append("?json=1");
        for (String[] kv : r.query)
            if (!kv[0].equals("json") && !kv[0].equals("page"))
                b.append('&').append(enc(kv[0])).append('=').append(enc(kv[1]));
        return b.append("&page=").append(page).toString();
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    private Res list(Req r, String p, String genre, String label) {
        Set<Integer> ids = null;
        if (r.q("id") != null) {
            ids = new HashSet<>();
            for (String id : r.q("id").split(",")) if (toInt(id) != null) ids.add(toInt(id));
        }
        String search = r.q("s") == null ? null : r.q("s").trim().toLowerCase();
        String cat = r.q("category_name"), status = r.q("status"), g1 = r.q("genre"), g2 = r.q("genre2");
        Set<Integer> idSet = ids;
        List<JsonObject> l = where(c -> (idSet == null || idSet.contains(num(c, "id")))
                && (cat == null || cat.isEmpty() || cat.equalsIgnoreCase(str(c, "tipe")))
                && (status == null || status.isEmpty() || status.equalsIgnoreCase(str(c, "status")))
                && hasGenre(c, genre) && hasGenre(c, g1) && hasGenre(c, g2)
                && (label == null || label(c).toLowerCase().contains(label))
                && (search == null || (str(c, "name") + " " + str(c, "alt")).toLowerCase().contains(search)), r.q("orderby"));
        int size = num(s.config, "page_size"), pages = Math.max(1, (l.size() + size - 1) / size);
        Integer asked = toInt(r.q("page"));
        int page = asked == null || asked < 1 ? 1 : asked;
        JsonArray komik = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(l.size(), page * size); i++) komik.add(show(r.base(), l.get(i)));
        JsonObject pagesObj = obj("next_link", pageLink(r, p, page + 1, pages), "prev_link", pageLink(r, p, page - 1, pages),
                "current_link", pageLink(r, p, page, pages));
        return Res.ok(obj("success", true, "message", l.isEmpty() ? "Komik tidak ditemukan" : "ok", "pages", pagesObj, "komik", komik));
    }

    private Res daftar(Req r) {
        String tipe = r.q("tipe");
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject c : where(c -> tipe == null || tipe.isEmpty() || tipe.equalsIgnoreCase(str(c, "tipe")), "title")) {
            char first = Character.toUpperCase(str(c, "name").charAt(0));
            String key = Character.isLetter(first) ? String.valueOf(first) : "#";
            groups.computeIfAbsent(key, k -> new JsonArray()).add(obj("name", str(c, "name"), "link", seriesLink(r.base(), c),
                    "gambar", cover(r.base(), c), "tipe", tipe(c), "genre", String.join(", ", genreNames(c)),
                    "status", str(c, "status"), "update", ago(str(c, "updated"))));
        }
        JsonObject o = new JsonObject();
        groups.forEach(o::add);
        return Res.ok(o);
    }

    private Res genres(Req r) {
        String b = r.base();
        TreeSet<String> names = new TreeSet<>();
        for (JsonObject c : all()) names.addAll(genreNames(c));
        JsonArray g = new JsonArray();
        for (String n : names) g.add(obj("text", n, "link", b + "/genres/" + slug(n) + "/"));
        JsonArray st = new JsonArray();
        st.add(obj("text", "Ongoing", "link", b + "/pustaka/?status=ongoing"));
        st.add(obj("text", "Tamat", "link", b + "/pustaka/?status=tamat"));
        JsonArray rate = new JsonArray();
        rate.add(obj("text", "Rating Tertinggi", "link", b + "/pustaka/?orderby=rating"));
        return Res.ok(obj("success", true, "genres", g, "status", st, "rate", rate));
    }

    private Res home(Req r) {
        String b = r.base();
        JsonObject t = s.config.getAsJsonObject("home");
        JsonArray trending = new JsonArray();
        List<JsonObject> top = where(c -> true, "meta_value_num");
        for (int i = 0; i < Math.min(11, top.size()); i++) {
            JsonObject c = top.get(i);
            int n = num(c, "chapters");
            trending.add(obj("name", str(c, "name"), "link", readerLink(b, c, n), "chapter_text", "Chapter " + n,
                    "link_series", seriesLink(b, c), "rank", i + 1, "img", cover(b, c), "type", tipe(c),
                    "time", ago(str(c, "updated")), "view", views(c)));
        }
        java.util.function.Function<JsonObject, JsonObject> f = c -> baru(b, c);
        JsonObject genre = obj("title", str(t, "genre"));
        for (String g : new String[]{"Fantasi", "Isekai", "Romantis"})
            genre.add(g.toLowerCase(), obj("title", g, "more", b + "/genres/" + slug(g) + "/",
                    "isi", items(where(c -> hasGenre(c, g), null), 8, f)));
        JsonObject kategori = obj("category_name", points("manga", "Manga", "manhwa", "Manhwa", "manhua", "Manhua"),
                "orderby", points("update", "Terbaru", "meta_value_num", "Populer", "title", "A-Z", "rating", "Rating"),
                "status", points("ongoing", "Ongoing", "tamat", "Tamat"));
        JsonArray genreOptions = new JsonArray();
        TreeSet<String> names = new TreeSet<>();
        for (JsonObject c : all()) names.addAll(genreNames(c));
        for (String n : names) genreOptions.add(obj("name", slug(n), "title", n));
        kategori.add("genre", genreOptions);
        return Res.ok(obj("success", true, "message", "ok",
                "trending", obj("title", str(t, "trending"), "isi", trending),
                "hot_baru", obj("title", str(t, "hot_baru"), "isi", items(where(c -> label(c).equals("Hot"), null), 8, f)),
                "crazy", obj("title", str(t, "crazy"), "more", b + "/pustaka/?orderby=update", "isi", items(where(c -> true, null), 8, f)),
                "kategori", kategori,
                "projek", obj("title", str(t, "projek"), "more", b + "/other/rekomendasi/?orderby=modified",
                        "isi", items(where(c -> label(c).equals("Rekomendasi"), null), 8, f)),
                "terbaru", obj("title", str(t, "terbaru"), "isi", items(where(c -> true, null), 12, f)),
                "genre", genre,
                "status", obj("title", str(t, "status"),
                        "tamat", obj("title", str(t, "tamat"), "more", b + "/pustaka/?status=tamat",
                                "isi", items(where(c -> "tamat".equals(str(c, "status")), null), 8, f)),
                        "baru", obj("title", str(t, "baru"), "more", b + "/pustaka/?status=ongoing",
                                "isi", items(where(c -> "ongoing".equals(str(c, "status")), null), 8, f))),
                "rekomendasi", obj("title", str(t, "rekomendasi"), "desc", str(t, "rekomendasi_desc"),
                        "isi", items(where(c -> true, "rating"), 6, f))));
    }

    private static JsonArray points(String... nameTitle) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < nameTitle.length; i += 2) a.add(obj("name", nameTitle[i], "title", nameTitle[i + 1]));
        return a;
    }

    // ---- series and chapters

    private Res detail(Req r, String slug) {
        JsonObject c = bySlug(slug);
        if (c == null) return Res.json(404, obj("success", false, "message", "Komik tidak ditemukan"));
        String b = r.base();
        int n = num(c, "chapters"), id = num(c, "id");
        JsonArray chapters = new JsonArray();
        for (int i = n; i >= 1; i--)
            chapters.add(obj("judul", "Chapter " + i, "idchapter", id * 100 + i, "reader_link", readerLink(b, c, i),
                    "tanggal", chapterDate(c, i), "download", readerLink(b, c, i)));
        JsonArray genres = new JsonArray(), preview = new JsonArray(), firstLast = new JsonArray();
        for (String g : genreNames(c)) genres.add(obj("text", g, "link", b + "/genres/" + slug(g) + "/"));
        for (int i = 1; i <= 3; i++) preview.add(b + "/img/preview/" + id + "/" + i + ".png");
        firstLast.add(obj("text", "Chapter 1", "reader_link", readerLink(b, c, 1)));
        firstLast.add(obj("text", "Chapter " + n, "reader_link", readerLink(b, c, n)));
        JsonArray rekomendasi = new JsonArray();
        for (JsonObject o : where(x -> x != c && genreNames(x).stream().anyMatch(g -> hasGenre(c, g)), "meta_value_num")) {
            if (rekomendasi.size() == 5) break;
            rekomendasi.add(obj("name", str(o, "name"), "img", cover(b, o), "tipe_genre", tipe(o) + ", " + String.join(", ", genreNames(o)),
                    "link", seriesLink(b, o), "desc", shortDesc(o), "rate_age", str(o, "age"), "label", label(o), "hot_total", views(o)));
        }
        JsonObject komik = obj("name", str(c, "name"), "subname", str(c, "alt"), "img", cover(b, c), "rate", str(c, "age"),
                "tipe", tipe(c), "genre", String.join(", ", genreNames(c)), "desc", shortDesc(c), "sinopsis", str(c, "sinopsis"),
                "genres", genres, "preview", preview, "chapter", firstLast);
        JsonObject info = obj("Komikus", str(c, "author"), "Status", "tamat".equals(str(c, "status")) ? "Tamat" : "Ongoing",
                "Skor", str(c, "rate"), "viewer", views(c));
        return Res.ok(obj("success", true, "title_parent", str(c, "name"), "backdrop", b + "/img/backdrop/" + id + ".png",
                "komik", komik, "informasi", info, "idseries", id, "chapter", chapters, "rekomendasi", rekomendasi));
    }

    private Res reader(Req r, String slug, int n) throws Exception {
        JsonObject c = bySlug(slug);
        if (c == null || n < 1 || n > num(c, "chapters"))
            return Res.json(404, obj("status", false, "message", "Chapter tidak ditemukan"));
        String b = r.base();
        int id = num(c, "id"), idchapter = id * 100 + n, pages = c.has("pages") ? num(c, "pages") : 3;
        JsonArray dataimg = new JsonArray(), gambar = new JsonArray();
        for (int i = 1; i <= pages; i++) {
            dataimg.add(b + "/img/page/nor/" + idchapter + "/" + i + ".png");
            // The reader swaps every "x" for the quality, so the quality URLs exist only on an x-free host.
            if (!b.contains("x")) gambar.add(b + "/img/page/x/" + idchapter + "/" + i + ".png");
        }
        c.addProperty("views", num(c, "views") + 1);
        String json = GSON.toJson(obj("success", true, "judul", str(c, "name"), "idseries", id, "idchapter", idchapter,
                "tipe", tipe(c), "rate", str(c, "age").replace("+", ""), "prev", textLink(b, c, n - 1),
                "current", textLink(b, c, n), "next", textLink(b, c, n + 1),
                "cara_baca", str(c, "tipe").equals("manga") ? "Baca dari kanan ke kiri" : "Baca dari atas ke bawah",
                "dataimg", dataimg, "gambar", gambar));
        JsonArray komoot = new JsonArray();
        komoot.add(json);
        return Res.ok(obj("data", encrypt(json), "komoot", komoot));
    }

    private static JsonObject textLink(String b, JsonObject c, int n) {
        boolean has = n >= 1 && n <= num(c, "chapters");
        return obj("text", has ? "Chapter " + n : "", "link", has ? readerLink(b, c, n) : "");
    }

    /** Title of a chapter id (series id * 100 + chapter number). */
    static String chapterTitle(int idchapter) {
        return "Chapter " + idchapter % 100;
    }
}
