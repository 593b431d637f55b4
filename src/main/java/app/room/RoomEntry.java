/*
 * Shared contract that lets the panel's add and remove helpers treat published games and requests
 * alike.
 */
package app.room;

public interface RoomEntry {
    String getName();
    boolean isFriend();
    void remove();
    boolean isUnavailable();
    void makeUnavailable();
    enum EntryStatus {
        AVAILABLE,
        WAITING,
        NOT_AVAILABLE,
        REMOVED
    }
}
