package message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the game server's line protocol: command, sender, receiver, optional session id,
 * status (an HTTP-like code in replies, 0 in pushes), body and parameters. On the wire it is one
 * JSON object per line: {"cmd","from","to","sid","status","body","params"}. Parameter values are
 * strings, lists of strings, maps of strings or lists of such maps.
 */
public class ChatMessage {
    private final String command;
    private final String from;
    private final String to;
    private final String sessionId;
    private final int status;
    private String body = "";
    private final JSONObject params;

    private ChatMessage(String command, String from, String to, String sessionId, int status, JSONObject params) {
        this.command = command;
        this.from = from;
        this.to = to;
        this.sessionId = sessionId;
        this.status = status;
        this.params = params;
    }

    public static ChatMessage create(String command, String from, String to) {
        return createForSession(command, from, to, "");
    }

    public static ChatMessage createForSession(String command, String from, String to, String sessionId) {
        return new ChatMessage(command, from, to, sessionId, 0, new JSONObject());
    }

    /**
     * Returns null for a line that is not a message, such as the empty line a client starts with.
     */
    public static ChatMessage parse(String line) {
        try {
            JSONObject o = new JSONObject(line);
            JSONObject params = o.optJSONObject("params");
            ChatMessage m = new ChatMessage(o.getString("cmd"), o.optString("from"), o.optString("to"), o.optString("sid"),
                    o.optInt("status"), params == null ? new JSONObject() : params);
            m.body = o.optString("body");
            return m;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * One line: JSON escapes line breaks inside strings.
     */
    public String encode() {
        try {
            JSONObject o = new JSONObject();
            o.put("cmd", command);
            o.put("from", from);
            o.put("to", to);
            o.put("sid", sessionId);
            o.put("status", status);
            o.put("body", body);
            o.put("params", params);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getCommand() {
        return command;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body == null ? "" : body;
    }

    /**
     * "" when absent.
     */
    public String getParam(String key) {
        return params.optString(key, "");
    }

    /**
     * def when absent or not a number.
     */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getParam(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setParam(String key, String value) {
        put(key, value);
    }

    public void setParamList(String key, Collection<String> values) {
        put(key, values == null ? new JSONArray() : new JSONArray(values));
    }

    /**
     * An empty list when absent.
     */
    public List<String> getList(String key) {
        List<String> list = new ArrayList<String>();
        JSONArray a = params.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++)
            list.add(a.optString(i));
        return list;
    }

    /**
     * null when absent.
     */
    public Map<String, String> getMap(String key) {
        return toMap(params.optJSONObject(key));
    }

    /**
     * null when absent.
     */
    public List<Map<String, String>> getMapList(String key) {
        JSONArray a = params.optJSONArray(key);
        if (a == null)
            return null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < a.length(); i++)
            list.add(toMap(a.optJSONObject(i)));
        return list;
    }

    private static Map<String, String> toMap(JSONObject o) {
        if (o == null)
            return null;
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = o.keys(); keys.hasNext();) {
            String k = keys.next();
            map.put(k, o.optString(k));
        }
        return map;
    }

    private void put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
