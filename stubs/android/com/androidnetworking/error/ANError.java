// Replacement for Fast Android Networking's error: errorCode is the HTTP status (0 when no answer came), errorBody the
// answer's body, errorDetail one of "connectionError", "parseError", "requestCancelledError", "responseFromServerError".
package com.androidnetworking.error;

import com.google.gson.Gson;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /** The error body parsed by Gson, or null when there is none or it does not parse. */
    public <T> T getErrorAsObject(Class<T> type) {
        try {
            return errorBody == null ? null : new Gson().fromJson(errorBody, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
