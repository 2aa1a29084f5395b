// Replacement for Fast Android Networking (com.androidnetworking), over OkHttp and Gson: request builders, the shared client, cancelling by tag.
package com.androidnetworking;

import android.content.Context;
import com.androidnetworking.common.ANRequest;
import okhttp3.OkHttpClient;

public final class AndroidNetworking {
    private static volatile OkHttpClient client;

    private AndroidNetworking() {}

    public static void initialize(Context context) {
        initialize(context, new OkHttpClient());
    }

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (AndroidNetworking.class) {
                if (client == null) client = new OkHttpClient();
            }
        }
        return client;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url);
    }

    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder("UPLOAD", url);
    }

    /** Cancels every queued or running request with this tag; each gets "requestCancelledError". */
    public static void forceCancel(Object tag) {
        if (tag != null) ANRequest.cancelByTag(tag);
    }

    public static void forceCancelAll() {
        ANRequest.cancelByTag(null);
    }
}
