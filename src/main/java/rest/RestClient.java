package rest;

import org.json.JSONObject;

/**
 * Asynchronous JSON requests to the account service.
 */
public interface RestClient {
    /** POSTs the body as JSON to the url; the callback runs on the main thread. */
    void post(String url, JSONObject body, RestCallback callback);
}
