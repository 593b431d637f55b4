/*
 * Sends each post as a JSON body through okhttp's asynchronous enqueue, then hands the outcome to
 * the main looper through a Handler. A transport failure goes to onFailure. Any HTTP answer, error
 * codes included, goes to onResponse, with its body parsed as a JSON object when possible. The
 * response is closed on every path before the callback is posted.
 */
package restimpl;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rest.RestCallback;
import rest.RestClient;

/**
 * RestClient on okhttp: the request runs on okhttp's threads, the callback on the main thread
 * (the callers touch views).
 */
public class RestClientImpl implements RestClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient http;
    /**
     * Bound to the main looper at construction, so posted callbacks run on the main thread
     * whichever thread built this object.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public RestClientImpl(OkHttpClient http) {
        this.http = http;
    }

    @Override
    public void post(String url, JSONObject body, final RestCallback callback) {
        // body must be non-null; its toString is the request payload.
        Request request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON)).build();
        http.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainThread.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Read before the body, so the code is still reported when reading the body fails.
                int code = response.code();
                JSONObject json = null;
                try {
                    String text = response.body().string();
                    // A blank body leaves json null instead of failing the parse; for example, an
                    // empty 204 answer gives onResponse(204, null).
                    if (!text.trim().isEmpty())
                        json = new JSONObject(text);
                } catch (IOException | JSONException e) {
                    // No JSON object: the caller reports the HTTP code.
                } finally {
                    // Closing in finally releases the response even when reading or parsing
                    // throws.
                    response.close();
                }
                // Copied into an effectively final local so the lambda can capture it.
                JSONObject answer = json;
                mainThread.post(() -> callback.onResponse(code, answer));
            }
        });
    }
}
