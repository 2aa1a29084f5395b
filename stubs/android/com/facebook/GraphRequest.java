// Plain stand-in for Facebook Login: the "me" request, answered from the token's local account as
// {"id", "name", "email", "picture": {"data": {"url"}}}, limited to the "fields" parameter when given; absent values are left out.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers later, on the main thread; without a token the object is null. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = token == null ? null : me();
            callback.onCompleted(me, new GraphResponse());
        });
    }

    private JSONObject me() {
        String fields = parameters.getString("fields");
        Set<String> wanted = new HashSet<>();
        if (fields != null) for (String f : fields.split(",")) wanted.add(f.trim().split("[.(]")[0]);
        JSONObject me = new JSONObject();
        try {
            String[] names = {"id", "name", "email", "picture"};
            for (int i = 0; i < names.length; i++) {
                String value = token.part(i);
                if (value == null || (fields != null && !wanted.contains(names[i]))) continue;
                me.put(names[i], i < 3 ? value : new JSONObject().put("data", new JSONObject().put("url", value)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
