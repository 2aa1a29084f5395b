// Stand-in for the Google Drive v3 REST API (stubs/server), the part the history backup uses:
// files.list with q, files.create/update (metadata, multipart, media and resumable uploads),
// files.get (metadata, or alt=media also under /download/) and files.delete, on files kept in memory.
package org.selsaro.stub.server;

import static org.selsaro.stub.server.StubServer.obj;
import static org.selsaro.stub.server.StubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.selsaro.stub.server.StubServer.Part;
import org.selsaro.stub.server.StubServer.Req;
import org.selsaro.stub.server.StubServer.Res;

/**
 * Serves an in-memory imitation of Drive v3 file calls; unlike Drive, it numbers ids in sequence
 * and returns the whole stored file object from gets and lists, because it never reads the fields
 * parameter, where Drive returns only a small default set.
 */
final class Drive {
    private static final Pattern IN_PARENTS = Pattern.compile("^\\s*'([^']*)'\\s+in\\s+parents\\s*$");
    private static final Pattern COND = Pattern.compile("^\\s*(\\w+)\\s*(!=|=|contains)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(\\w+))\\s*$");
    private final List<JsonObject> files = new ArrayList<>();
    private final Map<String, byte[]> content = new HashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private int seq, uploads;

    void reset() {
        files.clear();
        content.clear();
        sessions.clear();
        seq = 0;
        uploads = 0;
    }

    Res route(Req r) {
        boolean upload = r.path.startsWith("/upload/");
        String rest = r.path.replaceFirst("^/(upload|download)/", "/").substring("/drive/v3/files".length());
        String id = rest.length() > 1 ? rest.substring(1) : null;
        if (r.q("upload_id") != null) return resume(r);
        JsonObject f = id == null ? null : file(id);
        if (id != null && f == null) return error(404, "File not found: " + id);
        switch (r.method) {
            case "GET":
                if (f == null) return list(r);
                if ("media".equals(r.q("alt"))) return new Res(200, str(f, "mimeType"), content.getOrDefault(id, new byte[0]));
                return Res.ok(f);
            case "POST":
            case "PATCH":
                if (r.method.equals("POST") && f != null) break;
                if (r.method.equals("PATCH") && f == null) break;
                return write(r, f, upload);
            case "DELETE":
                if (f == null) break;
                files.remove(f);
                content.remove(id);
                return new Res(204, "application/json", new byte[0]);
            default:
                break;
        }
        return error(405, "Method not allowed");
    }

    private JsonObject file(String id) {
        for (JsonObject f : files) if (id.equals(str(f, "id"))) return f;
        return null;
    }

    private static Res error(int code, String message) {
        return Res.json(code, obj("error", obj("code", code, "message", message)));
    }

    private static String time() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private Res list(Req r) {
        JsonArray out = new JsonArray();
        // Results come newest first and all in one reply, with no nextPageToken, since orderBy,
        // pageSize and pageToken are not read, whereas Drive honours them.
        for (int i = files.size() - 1; i >= 0; i--) if (matches(files.get(i), r.q("q"))) out.add(files.get(i));
        return Res.ok(obj("kind", "drive#fileList", "incompleteSearch", false, "files", out));
    }

    /** The clauses of a Drive query joined by "and": field = / != / contains 'value', and 'id' in parents. */
    private static boolean matches(JsonObject f, String q) {
        if (q == null || q.trim().isEmpty()) return true;
        for (String clause : q.split("(?i)\\s+and\\s+")) {
            Matcher m = IN_PARENTS.matcher(clause);
            if (m.matches()) {
                boolean in = false;
                if (f.has("parents")) for (JsonElement p : f.getAsJsonArray("parents")) in |= p.getAsString().equals(m.group(1));
                if (!in) return false;
                continue;
            }
            m = COND.matcher(clause);
            // A clause that fits neither pattern is skipped and so matches every file, whereas
            // Drive rejects an invalid query with an error.
            if (!m.matches()) continue;
            String v = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4);
            // trashed always reads as false, so trashed = true matches nothing; a delete removes
            // the file outright, with no trash.
            String actual = m.group(1).equals("trashed") ? "false" : str(f, m.group(1));
            boolean ok;
            if (m.group(2).equals("contains")) ok = actual != null && actual.toLowerCase().contains(v.toLowerCase());
            else ok = v.equals(actual) == m.group(2).equals("=");
            if (!ok) return false;
        }
        return true;
    }

    /** files.create (f null) or files.update, by metadata only or by an upload. */
    private Res write(Req r, JsonObject f, boolean upload) {
        String type = upload ? String.valueOf(r.q("uploadType")) : "";
        JsonObject meta = new JsonObject();
        byte[] data = null;
        String dataType = null;
        if (type.equals("multipart")) {
            List<Part> parts = StubServer.multipart(r);
            if (parts.size() < 2) return error(400, "Multipart body needs metadata and media");
            meta = jsonOf(parts.get(0).data);
            data = parts.get(1).data;
            dataType = parts.get(1).header("Content-Type");
        } else if (type.equals("media")) {
            data = r.body;
            dataType = r.contentType;
        } else {
            meta = r.json();
        }
        if (type.equals("resumable")) {
            String uploadId = String.valueOf(++uploads);
            sessions.put(uploadId, new Object[]{f == null ? null : str(f, "id"), meta, new ByteArrayOutputStream()});
            Res res = new Res(200, "application/json", new byte[0]);
            res.headers.put("Location", r.base() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            return res;
        }
        return Res.ok(save(r, f, meta, data, dataType));
    }

    private static JsonObject jsonOf(byte[] b) {
        try {
            JsonElement e = com.google.gson.JsonParser.parseString(new String(b, java.nio.charset.StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private JsonObject save(Req r, JsonObject f, JsonObject meta, byte[] data, String dataType) {
        if (f == null) {
            f = obj("kind", "drive#file", "id", "file" + (++seq), "name", "Untitled", "createdTime", time(), "trashed", false);
            String mime = str(meta, "mimeType");
            f.addProperty("mimeType", mime != null ? mime : dataType != null && !dataType.isEmpty() ? dataType.split(";")[0] : "application/octet-stream");
            f.add("parents", meta.has("parents") ? meta.get("parents") : new JsonArray());
            files.add(f);
        } else if (meta.has("mimeType")) {
            f.add("mimeType", meta.get("mimeType"));
        }
        if (meta.has("name")) f.add("name", meta.get("name"));
        if (meta.has("description")) f.add("description", meta.get("description"));
        JsonArray parents = f.getAsJsonArray("parents");
        if (r.q("removeParents") != null) for (String p : r.q("removeParents").split(",")) parents.remove(new com.google.gson.JsonPrimitive(p));
        if (r.q("addParents") != null) for (String p : r.q("addParents").split(",")) parents.add(p);
        if (data != null) {
            content.put(str(f, "id"), data);
            f.addProperty("size", String.valueOf(data.length));
        }
        f.addProperty("modifiedTime", time());
        return f;
    }

    /** A resumable upload's data (PUT to the session URI); 308 until all bytes are in. */
    private Res resume(Req r) {
        Object[] session = sessions.get(r.q("upload_id"));
        if (session == null) return error(404, "Upload session not found");
        ByteArrayOutputStream buf = (ByteArrayOutputStream) session[2];
        // Each chunk is appended without checking the start offset in Content-Range, which Drive
        // checks against the bytes it already holds.
        buf.writeBytes(r.body);
        String range = r.header("Content-Range");
        String total = range == null ? null : range.substring(range.indexOf('/') + 1).trim();
        if (total != null && (total.equals("*") || buf.size() < Long.parseLong(total))) {
            Res res = new Res(308, "application/json", new byte[0]);
            if (buf.size() > 0) res.headers.put("Range", "bytes=0-" + (buf.size() - 1));
            return res;
        }
        sessions.remove(r.q("upload_id"));
        JsonObject f = session[0] == null ? null : file((String) session[0]);
        return Res.ok(save(r, f, (JsonObject) session[1], buf.toByteArray(), r.contentType));
    }
}
