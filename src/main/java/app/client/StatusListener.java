package app.client;

import message.ChatMessage;

public interface StatusListener {

    /**
     * Unlike Client.ConnectionState, this has no LOGGED state.
     */
    public static enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED;
    }

    void handleResponse(ChatMessage msg);
    void onConnected();
    void onDisconnected();
    void onStatusChanged(SessionCallbacks callbacks);

}
