/*
 * Runs the lobby for one named online room. It lists the games other players have published and
 * the requests to join this player's own game, and it shows a line of user counts and names.
 * Client connection events choose the panel state. On login the room is joined again, and room
 * messages then add, mark or remove entries and replace the stats snapshot. A removed entry first
 * stays visible as not available and leaves its list a few seconds later. The publish settings are
 * static, so every panel shares them and resume can send them again.
 */
package app.room;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import app.client.Client;

import util.ToolbarHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import message.ChatMessage;

import screens.OnlinePage;

/**
 * Room panel listing published games and pending join requests in one room. It switches its
 * visible content by PanelState, and the lists are cleared and refilled from room messages on each
 * login.
 */
public class CasualRoomPanel extends OnlinePage {
    /**
     * OBSERVER shows the published games with the publish button. PUBLISHING shows the settings
     * form over the same list. PUBLISHED shows requests to the player's own game. CONNECTING and
     * DISCONNECTED hide both lists behind a status text.
     */
    private enum PanelState {
        OBSERVER, PUBLISHING, PUBLISHED, CONNECTING, DISCONNECTED
    }

    /**
     * Stays null until setState runs after createView has built the view. Until then
     * updateEmptyView does nothing, even though emptyListSpace is still unset.
     */
    private PanelState state = null;

    // Views
    private ListView publishedGamesList;
    private ListView pendingRequestsList;
    /**
     * The adapters are null until createView, which is why addEntry and removeEntry check them
     * before notifying.
     */
    private RoomEntryAdapter publishedAdapter;
    private RoomEntryAdapter pendingAdapter;
    private View rootView;
    private View emptyListSpace;
    /**
     * Set when a stats message carries published names or a friend count. Only this line and the
     * declaration assign it, so once true it stays true for this panel.
     */
    private boolean hasStats = false;

    private View roomStatsView;
    private TextView userCountText;
    private TextView userNamesText;

    private final String roomName;
    private final Client session;
    private final OnlineGameView lobby;
    /**
     * Membership decides the friend flag of each entry, which puts the entry at the front of its
     * list and shows the card icon. The whole set is also passed to joinRoom.
     */
    private final Set<String> favoriteNames;
    /**
     * Each of these two lists is the backing list of its adapter, so every change must be followed
     * by notifyDataSetChanged.
     */
    private final LinkedList<RoomEntry> pendingRequests;
    private final LinkedList<RoomEntry> publishedEntries;

    public CasualRoomPanel(String roomName, Client session, Set<String> favoriteNames, OnlineGameView lobby) {
        this.roomName = roomName;
        this.session = session;

        this.lobby = lobby;

        this.favoriteNames = favoriteNames;

        pendingRequests = new LinkedList<>();
        publishedEntries = new LinkedList<>();
        // Built here, not in createView, because onRoomMessage copies it even before any view
        // exists.
        roomStats = new RoomStats();
    }

    @Override
    public String getTitle() {
        // Uses the application context, so the title is available before createView.
        Context ctx = VelteTraApplication.getInstance();
        return ctx.getString(R.string.casual_room);
    }

    @Override
    public View createView(Context ctx) {
        // The view is inflated once, and later calls return it unchanged, so the adapters, lists
        // and button selection carry over.
        if (rootView != null) {
            return rootView;
        }

        rootView = View.inflate(ctx, R.layout.mu_online_room, null);
        publishedGamesList = rootView.findViewById(R.id.publishedGamesList);
        publishedAdapter = new RoomEntryAdapter(ctx, publishedEntries, this);
        publishedGamesList.setAdapter(publishedAdapter);

        pendingRequestsList = rootView.findViewById(R.id.pendingRequestsList);
        pendingAdapter = new RoomEntryAdapter(ctx, pendingRequests, this);
        pendingRequestsList.setAdapter(pendingAdapter);

        emptyListSpace = rootView.findViewById(R.id.emptyListSpace);

        // --- Stats: hidden until stats arrive ---
        roomStatsView = rootView.findViewById(R.id.roomStats);
        roomStatsView.setVisibility(View.INVISIBLE);
        userCountText = rootView.findViewById(R.id.userCount);
        userCountText.setVisibility(View.INVISIBLE);
        userNamesText = rootView.findViewById(R.id.userNames);
        userNamesText.setVisibility(View.GONE);

        // setState runs last because it looks up the content panels and both lists, and it only
        // records the state once the view exists.
        setupButtons();
        setState(PanelState.OBSERVER);
        return rootView;
    }

    @Override
    public void attachToHost(Activity ctx, BoardTheme theme, View rootZoomView) { }

    @Override
    public void onShow() { }

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    public boolean isLoading() { return true; }

    /**
     * CONNECTING and CONNECTED both only show the connecting text. Only LOGGED touches the lists
     * or the room.
     */
    public void onConnectionState(Client.ConnectionState state) {
        switch (state) {
            case DISCONNECTED:
                setState(PanelState.DISCONNECTED);
                break;
            case CONNECTING:
            case CONNECTED:
                onConnecting();
                break;
            // The lists are emptied before joinRoom so the messages that follow refill them
            // without stale entries. The adapters are notified only if createView has made them.
            case LOGGED:
                publishedEntries.clear();
                pendingRequests.clear();
                updateEmptyView();
                if (rootView != null) {
                    publishedAdapter.notifyDataSetChanged();
                    pendingAdapter.notifyDataSetChanged();
                }
                if (roomStatsView != null) {
                    roomStatsView.setVisibility(View.INVISIBLE);
                }
                session.joinRoom(roomName, favoriteNames);
                break;
        }
    }

    // Back to observer mode, publishing again the last published game if there was one.
    public void resume() {
        setState(PanelState.OBSERVER);

        // hasPublished belongs to this instance while the settings are static. So only a panel
        // that confirmed a publish sends one again, using the last settings confirmed by any
        // panel.
        if (hasPublished) {
            sendPublish(boardRows, boardCols, turnTimeSeconds, autoAccept);
        }
    }

    public void onConnecting() {
        setState(PanelState.CONNECTING);
    }

    /**
     * Applies any stats the message carries first, then acts on the "e" action for the user named
     * in "w". Actions about this player's own public id are skipped, except "out", which goes to
     * onSelfLeft, and "pub", which updates the publish header.
     */
    public void onRoomMessage(ChatMessage message) {
        // Only messages whose "n" names this panel's room are handled.
        String room = message.getParam("n");
        if (!this.roomName.equals(room)) {
            return; // not for this panel
        }

        String action = message.getParam("e");
        String target = message.getParam("w");

        // Vea si tenemos nuevas estadísticas en el mensaje y aplíquelas.
        int matchCount = message.getInt("rm", -1);
        int pubStatsCount = message.getInt("pps", -1);
        int friendStatsCount = message.getInt("fvs", -1);
        List<String> friendNames = message.getList("fvns");
        List<String> usernames = message.getList("ppns");

        if ((pubStatsCount > 0 && usernames.size() > 0) || friendStatsCount != -1) {
            hasStats = true;
        }

        // A copy is changed and then swapped in, so updateStatsView receives both snapshots. The
        // copy shares the old name lists, and the setters replace those lists rather than change
        // them.
        if (matchCount != -1 || pubStatsCount != -1 || friendStatsCount != -1) {
            RoomStats prevStats = roomStats;
            RoomStats stats = roomStats.copy();
            stats.setPublished(pubStatsCount, usernames);
            stats.setMatchCount(matchCount);
            stats.setFriends(friendStatsCount, friendNames);
            roomStats = stats;
            updateStatsView(roomStats, prevStats);
        }

        if (action.equals("in")) {
            // Entering users need no handling
            target.equals(session.getPublicId());
        } else if (action.equals("out")) {
            if (target.equals(session.getPublicId())) {
                onSelfLeft();
            } else {
                onPublisherLeft(target);
            }
        } else if (action.equals("pub")) {
            // The message's "alias" becomes the entry's alias and "d" its description, because the
            // constructor takes alias before description. When "aa" is absent, auto-accept is
            // false.
            String displayName = message.getParam("rdisp");
            String description = message.getParam("alias");
            String longDescription = message.getParam("d");
            boolean autoAccept = "yes".equals(message.getParam("aa"));

            if (target.equals(session.getPublicId())) {
                showPublishConfirmed(longDescription);
            } else {
                // Friends go to the front of the published list.
                PublishedEntry entry = new PublishedEntry(target, displayName, description, longDescription, autoAccept,
                        isFavorite(target));
                addPublished(entry);
            }
        } else if (action.equals("unpub")) {
            // Our own game is never added to publishedEntries, since our own "pub" only changes
            // the header, so our own "unpub" has nothing to remove.
            if (!target.equals(session.getPublicId())) {
                removePublished(target);
            }
        } else if (action.equals("reqin")) {
            String description = message.getParam("alias");
            if (!target.equals(session.getPublicId())) {
                addRequest(new RequestEntry(target, description, isFavorite(target)));
            }
        } else if (action.equals("reqout")) {
            if (!target.equals(session.getPublicId())) {
                removeRequest(target);
            }
        }
    }

    private void addRequest(RequestEntry entry) {
        addEntry(pendingRequests, entry, entry.isFriend(), pendingAdapter);
    }

    private boolean isFavorite(String name) {
        return favoriteNames.contains(name);
    }

    private void removePublished(String name) {
        removeEntry(publishedEntries, name, publishedAdapter);
    }

    private void removeRequest(String name) {
        removeEntry(pendingRequests, name, pendingAdapter);
    }

    private void addPublished(PublishedEntry entry) {
        addEntry(publishedEntries, entry, entry.isFriend(), publishedAdapter);
    }

    /**
     * All three content panels are hidden first, then the one for the new state is shown.
     * CONNECTING and DISCONNECTED show none of them and also reset the stats, so a new connection
     * starts from an empty snapshot. Before createView the call does nothing, and state stays
     * null.
     */
    private void setState(PanelState state) {
        if (rootView == null) {
            return;
        }

        this.state = state;

        View watcherContent = rootView.findViewById(R.id.watcherContent);
        View publishedContent = rootView.findViewById(R.id.publishedContent);
        View publishingContent = rootView.findViewById(R.id.publishingContent);

        publishingContent.setVisibility(View.GONE);
        publishedContent.setVisibility(View.GONE);
        watcherContent.setVisibility(View.GONE);

        // emptyListSpace doubles as the status text. This method sets its visibility only for
        // CONNECTING and DISCONNECTED, and updateEmptyView sets it for the other states.
        TextView createGamesList = rootView.findViewById(R.id.emptyListSpace);

        switch (state) {
            case PUBLISHING:
                publishingContent.setVisibility(View.VISIBLE);
                createGamesList.setText(R.string.mugs_room_no_published_games);
                publishedGamesList.setVisibility(View.VISIBLE);
                pendingRequestsList.setVisibility(View.GONE);
                break;
            case PUBLISHED:
                // lista de solicitudes
                publishedContent.setVisibility(View.VISIBLE);
                createGamesList.setText(R.string.mugs_room_no_pending_requests);
                publishedGamesList.setVisibility(View.GONE);
                pendingRequestsList.setVisibility(View.VISIBLE);
                break;
            case CONNECTING:
                createGamesList.setVisibility(View.VISIBLE);
                createGamesList.setText(R.string.online_connecting);
                publishedGamesList.setVisibility(View.GONE);
                pendingRequestsList.setVisibility(View.GONE);
                resetStats();
                roomStatsView.setVisibility(View.INVISIBLE);
                break;
            case DISCONNECTED:
                createGamesList.setVisibility(View.VISIBLE);
                createGamesList.setText(R.string.online_you_are_not_logged);
                publishedGamesList.setVisibility(View.GONE);
                pendingRequestsList.setVisibility(View.GONE);

                resetStats();
                roomStatsView.setVisibility(View.INVISIBLE);
                break;
            default: // OBSERVER
                watcherContent.setVisibility(View.VISIBLE);
                createGamesList.setText(R.string.mugs_room_no_published_games);
                publishedGamesList.setVisibility(View.VISIBLE);
                pendingRequestsList.setVisibility(View.GONE);
                break;
        }
        updateEmptyView();
    }
    // para lista
    private boolean addEntry(LinkedList<RoomEntry> entries, RoomEntry newEntry, boolean first, RoomEntryAdapter adapter) {
        // An existing entry with the same name is left unchanged unless it is marked not
        // available, and in that case the method returns false. A not-available entry is replaced
        // at its position and set to REMOVED. For example, [A, B(not available)] plus a new B
        // gives [A, new B], while a new friend C gives [C, A, B].
        RoomEntry oldEntry = null;
        int position = 0;
        for (; position < entries.size(); position++) {
            RoomEntry entry = entries.get(position);
            if (entry.getName().equals(newEntry.getName())) {
                oldEntry = entry;
                break;
            }
        }
        if (oldEntry == null || oldEntry.isUnavailable()) {
            if (oldEntry != null) {
                entries.set(position, newEntry);
                oldEntry.remove();
            } else {
                if (first) {
                    entries.addFirst(newEntry);
                } else {
                    entries.addLast(newEntry);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();
            return true;
        }
        return false;
    }

    /**
     * Each list state toggles the empty text by the list it shows. INVISIBLE is used so the layout
     * keeps its space, and CONNECTING and DISCONNECTED keep the visibility setState gave them.
     */
    private void updateEmptyView() {
        if (state == PanelState.PUBLISHED) {
            emptyListSpace.setVisibility(pendingRequests.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        } else if (state == PanelState.OBSERVER || state == PanelState.PUBLISHING) {
            emptyListSpace.setVisibility(publishedEntries.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A user who leaves may have published a game or sent a request, so both lists are searched.
     */
    private void onPublisherLeft(String target) {
        removeEntry(publishedEntries, target, publishedAdapter);
        removeEntry(pendingRequests, target, pendingAdapter);
    }

    private void onSelfLeft() { }

    /**
     * Marks the first entry with this name not available and redraws, so its row turns disabled at
     * once. It then removes that same object 3500 ms later through postDelayed on the UI thread.
     * Without a view nothing is scheduled, and the entry stays in the list until addEntry replaces
     * it or a login clears it. Returns false if no entry has the name.
     */
    private boolean removeEntry(LinkedList<RoomEntry> entries, String name, RoomEntryAdapter adapter) {
        RoomEntry oldEntry = null;
        for (RoomEntry entry : entries) {
            if (entry.getName().equals(name)) {
                oldEntry = entry;
                break;
            }
        }
        if (oldEntry == null) {
            return false;
        }
        oldEntry.makeUnavailable();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (rootView != null) {
            final RoomEntry toRemove = oldEntry;
            final BaseAdapter baseAdapter = adapter;
            final LinkedList<RoomEntry> list = entries;
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Neither entry class overrides equals, so this removes by identity. A
                    // replacement that addEntry put in the same slot during the delay is therefore
                    // kept.
                    list.remove(toRemove);
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                }
            }, 3500);
        }
        return true;
    }

    //region room stats handling and layout
    private class RoomStats {
        /**
         * Holds one snapshot of room counts and name lists. otherNames always holds the published
         * names that are not in friendNames, and friendCount is -1 until a friend count arrives.
         */
        private int matchCount = 0;
        private int publishedCount = 0;
        private List<String> publishedNames;

        private int friendCount = -1;
        private List<String> friendNames;
        private List<String> otherNames;

        RoomStats() {
            publishedNames = new ArrayList<>();
            friendNames = new ArrayList<>();
            otherNames = new ArrayList<>();
        }

        /**
         * The lists are shared with this object. Because the setters assign new lists instead of
         * altering these, the previous snapshot keeps its names.
         */
        public RoomStats copy() {
            RoomStats copy = new RoomStats();
            copy.matchCount = this.matchCount;
            copy.publishedCount = this.publishedCount;
            copy.friendCount = this.friendCount;
            copy.publishedNames = this.publishedNames;
            copy.friendNames = this.friendNames;
            copy.otherNames = this.otherNames;
            return copy;
        }

        /**
         * Builds a new list rather than editing the old one. For example, published [a, b, c] with
         * friends [b] gives others [a, c].
         */
        void computeOtherNames() {
            List<String> newNames = new ArrayList<>();
            for (String name : publishedNames) {
                if (!friendNames.contains(name)) {
                    newNames.add(name);
                }
            }
            otherNames = newNames;
        }

        /**
         * A count of -1 changes nothing. The names are replaced only when the count is 0 or a
         * positive count comes with names. A count of 3 with an empty list therefore updates the
         * count but keeps the previous names.
         */
        void setFriends(int count, List<String> names) {
            if (count == -1) {
                return;
            }
            friendCount = count;
            if (count == 0 || (count > 0 && names.size() > 0)) {
                friendNames = names;
                computeOtherNames();
            }
        }

        void setMatchCount(int count) {
            if (count == -1) {
                return;
            }
            matchCount = count;
        }

        /**
         * Same rule as setFriends. For example, count 5 with no names sets publishedCount to 5 and
         * leaves publishedNames and otherNames as they were.
         */
        void setPublished(int count, List<String> names) {
            if (count == -1) {
                return;
            }
            publishedCount = count;
            if (count == 0 || (count > 0 && names.size() > 0)) {
                publishedNames = names;
                computeOtherNames();
            }
        }
    }

    private RoomStats roomStats;

    /**
     * Only the snapshot is replaced; hasStats keeps its value.
     */
    private void resetStats() {
        roomStats = new RoomStats();
    }

    /**
     * The whole stats block is hidden when the published count is 0 or below. Names are listed in
     * this order: this user in italics through the "you" format if found among otherNames, then
     * friends in bold, then the other names. Both groups run in reverse list order. remaining
     * counts the names still to come so the last name gets no comma. For example, friends [F] and
     * others [me, O] give remaining 3 and produce "me (you), F, O".
     */
    private void updateStatsView(RoomStats stats, RoomStats oldStats) {
        if (roomStatsView == null) return;
        if (stats.publishedCount <= 0) {
            roomStatsView.setVisibility(View.INVISIBLE);
            return;
        }
        roomStatsView.setVisibility(View.VISIBLE);

        if (!hasStats) {
            updateCounts(stats.publishedCount,  stats.matchCount);
            return;
        }

        updateCounts(stats.publishedCount,  stats.matchCount);
        // Counts stay visible, but the name line is hidden when there are no published names.
        if (stats.publishedNames.isEmpty()) {
            userNamesText.setVisibility(View.GONE);
            return;
        }
        int remaining = stats.friendNames.size() + stats.otherNames.size();
        StringBuilder userNames = new StringBuilder();
        String thisUser = session.getUsername();
        if (stats.otherNames.contains(thisUser)) {
            userNames.append("<i>");
            userNames.append(String.format(VelteTraApplication.getInstance().getString(R.string.mugs_room_stats_you), thisUser));
            userNames.append("</i>");
            if (--remaining != 0) {
                userNames.append(", ");
            }
        }

        for (int i = stats.friendNames.size() - 1; i >= 0; i--) {
            userNames.append("<b>");
            userNames.append(stats.friendNames.get(i));
            userNames.append("</b>");
            if (--remaining != 0) {
                userNames.append(", ");
            }
        }
        for (int i = stats.otherNames.size() - 1; i >= 0; i--) {
            String name = stats.otherNames.get(i);
            if (name.equals(thisUser)) {
                continue;
            }
            userNames.append(name);
            if (--remaining != 0) {
                userNames.append(", ");
            }
        }
        userNamesText.setText(ToolbarHelper.fromHtml(userNames.toString()));
        userNamesText.setVisibility(View.VISIBLE);
    }

    /**
     * With matchCount below 1, only the user count is shown, and it is hidden when the count is 0
     * or less. Otherwise the text with both numbers is always shown. For example, 4 and 0 give the
     * user-only text, while 4 and 2 use both values.
     */
    private void updateCounts(int count, int matchCount) {
        if (matchCount < 1) {
            userCountText.setText(String.format(VelteTraApplication.getInstance().getString(R.string.mugs_room_user_count),
                    count));
            userCountText.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            userCountText.setText(String.format(VelteTraApplication.getInstance().getString(R.string.mugs_room_user_and_matches_count),
                    count, matchCount));
            userCountText.setVisibility(View.VISIBLE);
        }
    }

    //region publish button panel handling
    private void selectButton(Button[] groupButtons, Button button) {
        // The chosen button turns red and non-clickable, and the rest turn blue and clickable.
        // confirmPublish reads the choice back from this clickable flag alone.
        for (Button groupButton : groupButtons) {
            if (groupButton == button) {
                groupButton.setBackgroundResource(R.drawable.front_flat_red_button);
                groupButton.setClickable(false);
            } else {
                groupButton.setBackgroundResource(R.drawable.front_flat_blue_button);
                groupButton.setClickable(true);
            }
        }
    }

    /**
     * Listeners are attached before the initial selectButton calls. setOnClickListener makes a
     * view clickable, so calling it later would erase the selection marker.
     */
    private void setupButtons() {
        final Button make6x7 = rootView.findViewById(R.id.publish6x7);
        final Button make7x7 = rootView.findViewById(R.id.publish7x7);
        final Button make7x9 = rootView.findViewById(R.id.publish7x9);
        final Button[] sizeButtons = new Button[] {
                make6x7,
                make7x7,
                make7x9
        };
        final Button make20sec = rootView.findViewById(R.id.publish20sec);
        final Button make60sec = rootView.findViewById(R.id.publish60sec);
        final Button[] timeButtons = new Button[] {
                make20sec,
                make60sec
        };

        for (int i = 0; i < sizeButtons.length; i++ ) {
            sizeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(sizeButtons, (Button) v);
                }
            });
        }
        for (int i = 0; i < timeButtons.length; i++ ) {
            timeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(timeButtons, (Button) v);
                }
            });
        }
        // The initial selection comes from the last confirmed settings. Any size other than 7x7 or
        // 7x9 selects 6x7, and any time other than 60 selects 20 seconds.
        if (boardRows == 7 && boardCols == 7) {
            selectButton(sizeButtons, make7x7);
        } else if (boardRows == 7 && boardCols == 9) {
            selectButton(sizeButtons, make7x9);
        } else {
            selectButton(sizeButtons, make6x7);
        }
        if (turnTimeSeconds == 60) {
            selectButton(timeButtons, make60sec);
        } else {
            selectButton(timeButtons, make20sec);
        }
        CheckBox autoAcceptCb = rootView.findViewById(R.id.autoacceptCheckbox);
        autoAcceptCb.setChecked(autoAccept);

        final Button publishButton = rootView.findViewById(R.id.publishButton);
        // This button only opens the settings form; nothing is sent until confirm is pressed.
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(PanelState.PUBLISHING);
            }
        });

        final Button confirmButton = rootView.findViewById(R.id.confirmPublishButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPublish();
            }
        });
    }

    /**
     * These fields are static, so they are shared by every panel and outlive it. confirmPublish
     * writes them, and setupButtons and resume read them. The defaults are a 6x7 board, 20 seconds
     * and auto-accept on.
     */
    private static int boardRows = 6;
    private static int boardCols = 7;
    private static int turnTimeSeconds = 20;
    private static boolean autoAccept = true;
    /**
     * Per panel; confirmPublish sets it and resume checks it.
     */
    private boolean hasPublished;
    /**
     * If no button in a group is non-clickable, that group falls back to 20 seconds or 6x7.
     */
    private void confirmPublish() {
        CheckBox autoAcceptCb = rootView.findViewById(R.id.autoacceptCheckbox);
        boolean isAutoAccept = autoAcceptCb.isChecked();
        // The selected option of each group is the one that is not clickable
        int time = 20;
        if (!rootView.findViewById(R.id.publish20sec).isClickable()) {
            time = 20;
        } else if (!rootView.findViewById(R.id.publish60sec).isClickable()) {
            time = 60;
        }
        int rows = 6;
        int cols = 7;
        if (!rootView.findViewById(R.id.publish6x7).isClickable()) {
            rows = 6;
            cols = 7;
        } else if (!rootView.findViewById(R.id.publish7x7).isClickable()) {
            rows = 7;
            cols = 7;
        } else if (!rootView.findViewById(R.id.publish7x9).isClickable()) {
            rows = 7;
            cols = 9;
        }
        boardRows = rows;
        boardCols = cols;
        turnTimeSeconds = time;
        autoAccept = isAutoAccept;
        hasPublished = true;

        sendPublish(rows, cols, time, isAutoAccept);
    }

    /**
     * The settings are sent as strings with the room name. The panel moves to PUBLISHED before the
     * server answers, so the request list is shown at once.
     */
    private void sendPublish(int rows, int cols, int time, boolean autoAccept) {
        // The publish command goes to session.send; the header shows progress until our
        // own "pub" arrives and showPublishConfirmed replaces it.
        ChatMessage cmd = ChatMessage.create("rpub", session.getPublicId(), session.getPublicId());

        cmd.setParam("n", roomName);
        cmd.setParam("frr", ""+rows);
        cmd.setParam("frc", ""+cols);
        cmd.setParam("match_turn_time", ""+time);
        cmd.setParam("aa", autoAccept ? "yes" : "no");
        session.send(cmd);

        if (rootView != null) {
            TextView publishInfo = rootView.findViewById(R.id.publishedInfoHeader);
            publishInfo.setText(R.string.mugs_room_publisher_progress);
        }
        setState(PanelState.PUBLISHED);
    }

    /**
     * The header is formatted from the "d" value of our own "pub" message and this user's name.
     */
    private void showPublishConfirmed(String longDescription) {
        TextView publishInfo = rootView.findViewById(R.id.publishedInfoHeader);
        Context ctx = VelteTraApplication.getInstance();
        publishInfo.setText(String.format(ctx.getString(R.string.mugs_room_publisher_confirmed), longDescription,
                session.getUsername()));
    }
    //endregion

    protected void acceptRequest(RequestEntry entry) {
        // Marking the entry waiting and redrawing before sending makes the adapter show the
        // confirming text and disable the row while the accept is pending.
        entry.markWaiting();
        pendingAdapter.notifyDataSetChanged();
        session.acceptRoomRequest(roomName, entry.getName());
    }

    protected void requestJoin(PublishedEntry entry) {
        // Follows the same order as acceptRequest: the row shows the waiting text and stops taking
        // clicks before the request goes out.
        entry.markWaiting();
        publishedAdapter.notifyDataSetChanged();
        session.sendRoomRequest(roomName, entry.getName());
    }
}
