// Replacement for Fast Android Networking's request (com.androidnetworking), over OkHttp and Gson: it runs on a
// priority-ordered background executor and answers its listener once, on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

public class ANRequest implements Runnable, Comparable<ANRequest> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "AndroidNetworking");
                t.setDaemon(true);
                return t;
            });

    private interface Parser<T> { T parse(String body) throws Exception; }

    private interface Answer<T> { void deliver(T value); }

    private static final Set<ANRequest> RUNNING = ConcurrentHashMap.newKeySet();

    private final Builder b;
    private final long sequence = SEQUENCE.getAndIncrement();
    private volatile boolean cancelled;
    private volatile Call call;
    private boolean delivered;
    private volatile boolean posted;
    private Runnable work;
    private Answer<ANError> failure;

    ANRequest(Builder b) {
        this.b = b;
    }

    /** Cancels every queued or running request with this tag, or all of them for a null tag. */
    public static void cancelByTag(Object tag) {
        for (ANRequest r : RUNNING) if (tag == null || tag.equals(r.b.tag)) r.cancel();
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<T> listener) {
        // Parsing here always uses a new default Gson, while the library parses with whatever
        // factory is set through AndroidNetworking.setParserFactory, Gson by default.
        submit(body -> new Gson().fromJson(body, type), listener::onResponse, listener::onError);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        submit(JSONObject::new, listener::onResponse, listener::onError);
    }

    private <T> void submit(Parser<T> parser, Answer<T> ok, Answer<ANError> fail) {
        work = () -> execute(parser, ok, fail);
        failure = fail;
        RUNNING.add(this);
        EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        if (!cancelled) work.run();
    }

    private <T> void execute(Parser<T> parser, Answer<T> ok, Answer<ANError> fail) {
        String body;
        int code;
        try {
            call = AndroidNetworking.getClient().newCall(toOkHttp());
            if (cancelled) call.cancel();
            try (Response response = call.execute()) {
                code = response.code();
                body = response.body() == null ? "" : response.body().string();
            }
        } catch (IOException | RuntimeException e) {
            answer(fail, new ANError(0, null, cancelled ? "requestCancelledError" : "connectionError", e), cancelled);
            return;
        }
        if (code >= 400) {
            answer(fail, new ANError(code, body, "responseFromServerError", null), false);
            return;
        }
        T value;
        try {
            value = parser.parse(body);
            if (value == null) throw new IOException("empty body");
        } catch (Exception e) {
            answer(fail, new ANError(0, body, "parseError", e), false);
            return;
        }
        answer(ok, value, false);
    }

    /** Its listener gets "requestCancelledError" unless it was already answered. */
    private void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) c.cancel();
        if (!posted) answer(failure, new ANError(0, null, "requestCancelledError", null), true);
    }

    private <T> void answer(Answer<T> to, T value, boolean cancelError) {
        posted = true;
        MAIN.post(() -> {
            // Until its answer is delivered a request can still be cancelled.
            RUNNING.remove(this);
            if (delivered) return;
            delivered = true;
            if (cancelled && !cancelError) failure.deliver(new ANError(0, null, "requestCancelledError", null));
            else to.deliver(value);
        });
    }

    private Request toOkHttp() {
        HttpUrl.Builder url = HttpUrl.get(b.url).newBuilder();
        for (Map.Entry<String, String> q : b.query.entrySet()) url.addQueryParameter(q.getKey(), q.getValue());
        Request.Builder r = new Request.Builder().url(url.build());
        for (Map.Entry<String, String> h : b.headers.entrySet()) r.header(h.getKey(), h.getValue());
        if (b.method.equals("GET")) return r.get().build();
        RequestBody body;
        if (b.method.equals("UPLOAD")) {
            MultipartBody.Builder m = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : b.body.entrySet()) m.addFormDataPart(p.getKey(), p.getValue());
            for (Map.Entry<String, File> f : b.files.entrySet()) {
                String type = URLConnection.guessContentTypeFromName(f.getValue().getName());
                m.addFormDataPart(f.getKey(), f.getValue().getName(),
                        RequestBody.create(f.getValue(), MediaType.get(type == null ? "application/octet-stream" : type)));
            }
            body = m.build();
        } else if (b.json != null) {
            body = RequestBody.create(b.json.toString(), MediaType.get("application/json; charset=utf-8"));
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> p : b.body.entrySet()) form.add(p.getKey(), p.getValue());
            body = form.build();
        }
        return r.post(body).build();
    }

    @Override
    public int compareTo(ANRequest o) {
        int byPriority = o.b.priority.compareTo(b.priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, o.sequence);
    }

    public static class Builder {
        final String method;
        final String url;
        Priority priority = Priority.MEDIUM;
        Object tag;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> body = new LinkedHashMap<>();
        final Map<String, File> files = new LinkedHashMap<>();
        JSONObject json;

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder addHeaders(Map<String, String> headers) {
            if (headers != null) this.headers.putAll(headers);
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            query.put(key, value);
            return this;
        }

        public Builder addBodyParameter(String key, String value) {
            body.put(key, value);
            return this;
        }

        public Builder addJSONObjectBody(JSONObject json) {
            this.json = json;
            return this;
        }

        public Builder addMultipartFile(String key, File file) {
            files.put(key, file);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
