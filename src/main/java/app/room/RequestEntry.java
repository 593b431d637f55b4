/*
 * Holds one request to join this player's published game. It has the same status steps as
 * PublishedEntry: AVAILABLE when created, WAITING after accepting, NOT_AVAILABLE after a
 * withdrawal, and REMOVED once a newer request from the same name replaces it.
 */
package app.room;

public class RequestEntry implements RoomEntry {
    private final String name;
    private final boolean friend;
    public final String alias;
    private EntryStatus status;

    public RequestEntry(String name, String alias, boolean friend) {
        this.name = name;
        this.alias = alias;
        this.friend = friend;
        this.status = EntryStatus.AVAILABLE;
    }

    @Override
    public boolean isUnavailable() {
        return status == EntryStatus.NOT_AVAILABLE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isFriend() {
        return friend;
    }

    @Override
    public void remove() {
        status = EntryStatus.REMOVED;
    }

    @Override
    public void makeUnavailable() {
        status = EntryStatus.NOT_AVAILABLE;
    }

    public boolean isWaiting() {
        return status == EntryStatus.WAITING;
    }

    public boolean isAvailable() {
        return status == EntryStatus.AVAILABLE;
    }

    public void markWaiting() {
        status = EntryStatus.WAITING;
    }
}
