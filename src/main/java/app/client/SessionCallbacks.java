package app.client;

import message.ChatMessage;

/**
 * One callback carries configuration messages, the other session snapshots.
 */
public interface SessionCallbacks {

    void onConfigReceived(ChatMessage chatMessage);

    void onSnapshotReceived(Transport.Status status);
}
