package rest;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The answer to one RestClient request, delivered on the main thread.
 */
public interface RestCallback {
    /** Any HTTP answer; body is null when the answer has no JSON object. */
    void onResponse(int httpCode, JSONObject body);

    /** No answer: the connection failed. */
    void onFailure(IOException error);
}
