/*
 * Holds one game published by another player in the room. Its status starts as AVAILABLE and
 * changes only through these methods, called from the panel and adapter code. markWaiting follows
 * a join request, makeUnavailable a withdrawal, and remove a replacement by a newer entry with the
 * same name. isUnavailable is true only for NOT_AVAILABLE.
 */
package app.room;

public class PublishedEntry implements RoomEntry {
    private final boolean autoAccept;
    private final String name;
    private final boolean friend;
    public final String alias;
    public final String description;
    public final String displayName;
    private EntryStatus status;

    public PublishedEntry(String name, String displayName, String alias, String description, boolean autoAccept, boolean friend) {
        this.name = name;
        // A null or empty display name falls back to the user name, so the italic part of the card
        // is never blank.
        this.displayName = displayName == null || "".equals(displayName) ? name : displayName;
        this.alias = alias;
        this.description = description;
        this.status = EntryStatus.AVAILABLE;
        this.autoAccept = autoAccept;
        this.friend = friend;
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

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public boolean isAvailable() {
        return status == EntryStatus.AVAILABLE;
    }

    public boolean isWaiting() {
        return status == EntryStatus.WAITING;
    }

    public void markWaiting() {
        status = EntryStatus.WAITING;
    }

    @Override
    public void makeUnavailable() {
        status = EntryStatus.NOT_AVAILABLE;
    }
}
