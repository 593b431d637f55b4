/*
 * Declares the contract a chat connection offers: connect, send messages, disconnect, and report
 * session events to the callbacks set on it.
 */
package app.client;

import message.ChatMessage;

public interface Transport {

    /**
     * Unlike Client.ConnectionState, this has no LOGGED state.
     */
    public static enum Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED;
    }

    void send(ChatMessage msg);
    void disconnect();
    void connect();
    void setCallbacks(SessionCallbacks callbacks);

}
