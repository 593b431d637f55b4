package app.client;

import message.ChatMessage;

/**
 * What the transport reports: each message received and each change of the connection's status.
 */
public interface SessionCallbacks {

    void onMessage(ChatMessage message);

    void onStatusChanged(Transport.Status status);
}
