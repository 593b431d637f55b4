/*
 * Hosts online play by swapping pages in a two-child ViewSwitcher and sending each client callback
 * either to the page on screen or to the OnlineGamePresenter of the current match. currentScreen
 * is the shared state that most callbacks read, and gameController holds the match across page
 * changes. Account creation, login and migration post JSON through a lazily built RestClient, and
 * a successful response writes credentials into SharedPrefsStorage. The lifecycle drives the
 * connection. onStart registers this activity as the client listener, onResume starts a 250 ms
 * poll and connects if the page is loading, and onPause disconnects. When the client reports
 * LOGGED, the page on screen decides which request is sent next.
 */
package com.syneza.veltetra.multiplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.CuatroEnLinea;
import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.GamePreferenceActivity;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

import app.client.ClientListener;
import app.client.Client;
import app.client.Preferences;
import app.client.MatchListener;
import app.client.MatchSession;
import app.client.GameRating;
import app.client.Rating;
import app.client.Statistics;
import app.client.UserProfile;

import dialogs.NoticeDialog;
import dialogs.PlayerClickListener;

import ads.ActivityHook;
import ads.NoOpActivityHook;
import ads.PremiumManager;

import app.room.CasualRoomPanel;

import screens.CustomMatchmakePage;
import screens.FavoritesPage;
import screens.LeaderboardPage;
import screens.LoginPage;
import screens.MatchmakingPage;
import screens.NoPublicIdPage;
import screens.OnlinePage;
import screens.QuickMatchPage;
import screens.RankingPage;
import screens.RegisterPage;

import analytics.StatsUpdater;

import net.SharedPrefsStorage;

import util.ToolbarHelper;

import message.ChatMessage;

import rest.RestCallback;
import rest.RestClient;

import restimpl.RestClientBuilder;
import restimpl.RestClientImpl;

import util.HashUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineVelteTraActivity extends AppCompatActivity implements
        ClientListener, MatchListener, PlayerClickListener, OnlineGameView {
    /**
     * Starts at "c4" and changes only in openRoom.
     */
    private String	 currentRoom = "c4";
    /**
     * Created once in onCreate and reused as the fallback page for back presses, logout, account
     * results and room refusals.
     */
    private OnlineMenuTab menuScreen;
    /**
     * Backend client from the application singleton, so it outlives this activity. This activity
     * connects and disconnects it as pages change.
     */
    private Client	 session;
    /**
     * Game services from the application, used for favorite entries, sounds, theme settings and
     * alias visibility.
     */
    private AppController favorites;
    /**
     * Holds credentials under "publicid", "auth" and "customUser", plus the "mm.*" matchmaking
     * keys.
     */
    private Preferences prefs;
    private List<GameRating> quickMatchGames;
    /**
     * Written from SystemClock.elapsedRealtime, so it counts time since boot and does not follow
     * changes to the wall clock.
     */
    private long gamesUpdateTime;
    /**
     * Holds at most two children, because switchScreen removes the hidden child before it adds the
     * new one.
     */
    private ViewSwitcher screenSwitcher;
    /**
     * Page now shown. It is null only before the first switchScreen in onCreate, and most
     * callbacks test its type to decide where events go.
     */
    private OnlinePage currentScreen;
    /**
     * Set in setupViews. The banner is shown only while the current page reports canGoBack.
     */
    private ActivityHook adBanner;
    /**
     * Starts as four empty strings. startMatchmaking and restoreState replace it, and
     * onSaveInstanceState writes it to the bundle.
     */
    private Client.MatchmakingRules matchSettings = new Client.MatchmakingRules("","","","");
    /**
     * Each message with what 0 reschedules itself, so one chain runs every 250 ms until
     * stopPolling removes it.
     */
    private Handler pollHandler;
    /**
     * Presenter for the current match. It stays null until a match is attached or restored, and it
     * is kept after the game page is left.
     */
    private OnlineGamePresenter gameController;
    /**
     * One dialog reused for every notice. exitReason records why it was last shown.
     */
    private NoticeDialog noticeDialog;
    /**
     * When true, the LOGGED handler passes the favorite keys to setMatchmaking; otherwise it
     * passes null.
     */
    private boolean friendsOnly = false;
    /**
     * Created on first use and reused, so the search page keeps its state between visits.
     */
    private MatchmakingPage searchScreen;
    /**
     * Set by openRanking and kept afterwards. onBackPressed returns to it from a leaderboard, and
     * onRatings keeps filling it.
     */
    private RankingPage rankingScreen;
    /**
     * Countdown page shown before a match starts, created on first use.
     */
    private VersusTab gameScreen;
    /**
     * Board page created on first use. onPlayerClicked updates its bottom box.
     */
    private OnlineGameFragment liveGameScreen;
    private RestClient restClient;
    /**
     * Null until a notice is shown for a reason. CONNECTION makes onBackPressed ignore the back
     * key while the dialog is up.
     */
    private ExitReason exitReason;

    /**
     * Match callbacks reach the presenter only if one exists. Without a presenter the event is
     * dropped.
     */
    @Override
    public void onRemoteMove(MatchSession match, String from, int moveCount, String lastMove, long moveSentAgo) {
        if (gameController != null) {
            gameController.onRemoteMove(match, from, moveCount, lastMove, moveSentAgo);
        }
    }

    /**
     * The match listener's rematch start is reported to the presenter as an accepted rematch.
     */
    @Override
    public void onRematchStarted(MatchSession match) {
        if (gameController != null) {
            gameController.onRematchAccepted(match);
        }
    }

    @Override
    public void onMoveAcknowledged(MatchSession match, int moveCount, long moveSentAgo) {
        if (gameController != null) {
            gameController.onMoveAcknowledged(match, moveCount, moveSentAgo);
        }
    }

    /**
     * Rankings are not handled here; onRatings fills rankingScreen instead.
     */
    @Override
    public void onRanking(String type, String mode, Map<String, String> own, List<Map<String, String>> rows) {
    }

    /**
     * A deactivated match is reported to the presenter as a rejected rematch.
     */
    @Override
    public void onDeactivated(MatchSession match) {
        if (gameController != null) {
            gameController.onRematchRejected(match);
        }
    }

    /**
     * A completion request is reported to the presenter as a rematch that is still waiting.
     */
    @Override
    public void onCompleteRequested(MatchSession match) {
        if (gameController != null) {
            gameController.onRematchWaiting(match);
        }
    }

    /**
     * The result reaches the favorites page only while it is shown, and it is not stored anywhere
     * else.
     */
    @Override
    public void onFavoriteRemoved(String user, boolean removed) {
        if (currentScreen instanceof FavoritesPage) {
            ((FavoritesPage) currentScreen).onFavoriteChanged(user, removed);
        }
    }

    /**
     * The checks run in order, so an open dialog takes precedence over the page type. For example,
     * while a quitter notice is open, back only closes it and the game stays on screen.
     */
    @Override
    public void onBackPressed() {
        if (noticeDialog.isShowing() && exitReason == ExitReason.CONNECTION) {
        	// back is blocked while the connection notice is shown
        } else if (noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        } else if (currentScreen == null || currentScreen instanceof OnlineMenuTab) {
            // A null page or the menu leaves online play for the home activity.
            returnToHome();
        } else if (currentScreen instanceof MatchmakingPage) {
            switchScreen(menuScreen);
        } else if (currentScreen instanceof LeaderboardPage) {
            // A leaderboard opened after the ranking page returns to that page. If ranking was
            // never opened, it returns to the menu.
            if (rankingScreen != null) {
                switchScreen(rankingScreen);
            } else {
                switchScreen(menuScreen);
            }
        } else if (currentScreen instanceof VersusTab || currentScreen instanceof OnlineGameFragment) {
            // This relies on a presenter existing whenever a game page is shown. Only when
            // needsQuitConfirmation is true does the user get a keep/quit choice. Otherwise the game is
            // left at once.
            if (gameController.needsQuitConfirmation()) {
                // Dismissing first makes the quitter notice replace whatever notice was up.
                noticeDialog.dismiss();
                exitReason = ExitReason.QUITTER;
                noticeDialog.show(getString(R.string.online_quitter_notice_title),
                        getString(R.string.online_quitter_notice_text),
                        getString(R.string.online_quitter_keep),
                        getString(R.string.online_quitter_quit),
                        new Runnable() {
                        	@Override
                            public void run() {
                        		// keep playing
                            }
                        },
                        new Runnable() {
                        	@Override
                            public void run() {
                                // The page is switched before the session is left, so
                                // leaveCurrentScreen sends ready=false for the game page while the
                                // match is still joined.
                                switchScreen(menuScreen);
                                session.leaveSession(gameController.getMatch(), true);
                            }
                        });
            } else {
                switchScreen(menuScreen);
                session.leaveSession(gameController.getMatch(), true);
            }
        } else {
            // Every other page, such as login, register, favorites or a room, returns to the menu.
            // Leaving a room page also leaves the room on the server.
            switchScreen(menuScreen);
        }
    }

    // Section: Activity methods

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The banner is created again in R.id.ads after the configuration change, and shown again
        // only on pages that can go back.
        super.onConfigurationChanged(newConfig);
        if (adBanner != null) {
            adBanner.create(R.id.ads, this);
            if (currentScreen != null && currentScreen.canGoBack()) {
                adBanner.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Both services come from the application singleton, and the preferences are loaded before
        // any page can read them.
        favorites = VelteTraApplication.getInstance().getGameServices();
        favorites.loadPreferences();
        prefs = new SharedPrefsStorage("com.syneza.veltetra", getApplicationContext());
        session = VelteTraApplication.getInstance().getBackend();
        this.setupViews();
        ToolbarHelper.setTitle(R.string.play_new_online, this);
        // A Handler built without a Looper binds to the calling thread, here the main thread, so
        // periodicUpdate runs on the UI thread.
        pollHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		if (msg.what == 0) {
        			periodicUpdate();
        			// The next tick is queued after the update runs, so the real period is 250 ms
        			// plus the time the update takes.
        			sendEmptyMessageDelayed(0, 250L);
        		}
        	}
        };
        // The menu is shown before the saved state is restored, so a restored ongoing match
        // switches away from the menu.
        menuScreen = new OnlineMenuTab(this);
        this.switchScreen(menuScreen);
        if (savedInstanceState != null) {
        	restoreState(savedInstanceState);
        }
        handleIntent(this.getIntent());
    }

    @Override
    protected void onDestroy() {
        adBanner.onDestroy(this);
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        handleIntent(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back on the menu and returns to the home activity.
        if (item.getItemId() == android.R.id.home) {
            this.returnToHome();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // These steps run before session.disconnect at the end, so the search settings and
        // ready=false are sent while the client is still connected.
        if (currentScreen instanceof MatchmakingPage) {
            this.saveSearchSettings();
        } else if (currentScreen instanceof OnlineGameFragment
                && gameController != null) {
            session.sendReady(gameController.getMatch(), false);
        }
        if (gameController != null) {
            // The match stops delivering events to the paused activity. onResume attaches the
            // listener again.
            gameController.getMatch().detachListener();
        }
        stopPolling();
        adBanner.onPause(this);
        currentScreen.onPause(this);
        session.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Polling starts on every resume, but the client connects only for pages that report
        // isLoading.
        super.onResume();
        adBanner.onResume(this);
        currentScreen.onResume(this);
        startPolling();
        if (gameController != null) {
            gameController.getMatch().attachListener(this);
        }
        if (currentScreen.isLoading()) {
            // Before connecting, the search and room pages show their connecting state. The
            // matching updates come later through onStateChanged.
            if (currentScreen instanceof MatchmakingPage) {
                ((MatchmakingPage) currentScreen).showConnecting();
            }
            if (currentScreen instanceof CasualRoomPanel) {
                ((CasualRoomPanel) currentScreen).onConnecting();
            }
            session.connect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle retainedData) {
        super.onSaveInstanceState(retainedData);
        // These keys must match the ones restoreState reads.
        retainedData.putString("lastGameMode", matchSettings.mode);
        retainedData.putString("lastPrefRejection", matchSettings.rejection);
        retainedData.putString("lastPrefTurnTime", matchSettings.turnTime);
        retainedData.putString("lastPrefRounds", matchSettings.rounds);
        retainedData.putBoolean("lastFriendsOnlyChosen", friendsOnly);
        if (gameController != null) {
            // The presenter writes its own keys. OnlineGamePresenter.restore reads them back in
            // restoreState.
            gameController.saveState(retainedData);
        }
    }

    /**
     * Public and takes a View, so a layout can bind it as an onClick handler. It leaves the match
     * held by the presenter.
     */
    public void onSearchAnother(View view) {
        MatchSession match = gameController.getMatch();
        session.leaveSession(match, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added on every start and pairs with session.stop in onStop.
        session.addListener(this);
        if (adBanner != null && currentScreen != null && currentScreen.canGoBack()) {
            adBanner.show();
        }
        // The background is applied again on every start, so the page picks up the current theme
        // settings.
        applyBackground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        session.stop();
    }

    // Section: Implementation of actions

    @Override
    public void logout() {
        // Logout clears all stored credentials through onSessionClosed, which also shows the
        // session-closed toast.
        onSessionClosed();
    }

    @Override
    public void onInvite(MatchSession match) {
        // Before attaching, the invited match's first mover is reset to its initial first mover.
        favorites.playSound(1);
        match.setFirstMoverId(match.getInitialFirstMoverId());
        attachMatch(match);
    }

    @Override
    public void openMatchModes() {
        // On LOGGED, the custom matchmaking page makes onStateChanged request the quick-match
        // modes.
        switchScreen(new CustomMatchmakePage(this));
        session.connect();
    }

    @Override
    public void onClosed(MatchSession match, MatchSession.SessionStatus status) {
        // Only the presenter's own match counts, compared by identity. Close events for other
        // matches are ignored.
        if (gameController.getMatch() != match) {
            return;
        }
        // Only a CLOSED match reaches the presenter, and only while a game page is shown. Every
        // other state falls through and does nothing.
        switch (match.getState()) {
            case CLOSED:
                if (currentScreen instanceof VersusTab
                        || currentScreen instanceof OnlineGameFragment) {
                    gameController.onMatchClosed(match, status);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void openPreferences() {
        openGamePreferences();
    }

    @Override
    public void hideKeyboard() {
        View currentFocus = getCurrentFocus();
        // Without a focused view there is no window token to hide.
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    @Override
    public void onNextSession(MatchSession match) {
        MatchSession current = gameController.getMatch();
        String token = match.getPreviousSessionId();
        // A session that does not follow the current match is ignored.
        if (!token.equals(current.getToken())) {
            return;
        }
        // The match is registered with the client before attachMatch. Its previous session id is
        // not empty, so attachMatch reuses the presenter and starts a new round.
        match.setFirstMoverId(match.getInitialFirstMoverId());
        session.addSession(match);
        attachMatch(match);
    }

    /**
     * The old match must be the presenter's match, compared by identity. Unlike onNextSession and
     * onInvite, the first mover is left as it is.
     */
    @Override
    public void onRematchReady(MatchSession oldMatch, MatchSession newMatch) {
        MatchSession active = gameController.getMatch();
        if (oldMatch != active) {
            return;
        }
        session.addSession(newMatch);
        attachMatch(newMatch);
    }

    @Override
    public void createAccount(final String publicid, String password, final String email) {
        // The form's confirm button stays disabled until onResponse or onFailure turns it back on.
        setFormsEnabled(false);
        JSONObject data = new JSONObject();
        try {
            data.put("a", "create");
            data.put("u", publicid);
            // The email is sent only when it has non-blank text; otherwise the "e" key is left
            // out.
            if (email != null && email.trim().length() > 0) {
                data.put("e", email);
            }
            data.put("p", HashUtil.hash(password));
            // "h" is the hash of the public id followed by "create". For a public id of "ana",
            // HashUtil hashes "anacreate".
            data.put("h", HashUtil.hash(publicid+"create"));
            data.put("lang", prefs.getLanguage());
        } catch (Exception e) {
            Toast.makeText(this, "JSON Error", Toast.LENGTH_SHORT).show();
        }
        // The public id is URL-encoded into the request path.
        String url = "https://api.game-service.example/users/" + urlEncode(publicid) + "/create";
        getRestClient().post(url, data, new RestCallback() {
            @Override
            public void onResponse(int httpCode, JSONObject body) {
                setFormsEnabled(true);
                // A 200 status is not enough on its own: storeCredentials must also find both
                // publicid and token. A 200 body without a token falls to the error branch, and
                // handleErrorResponse shows nothing if the body has no "error".
                if (httpCode == 200 && storeCredentials(body)) {
                    onCreateSuccess(publicid);
                } else {
                    // A 403 has its own message. Other failures show the server's error text if a
                    // body came back, and otherwise a message that includes the HTTP code.
                    if (httpCode == 403) {
                        showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_not_authenticated));
                    } else if (body != null) {
                        handleErrorResponse(body);
                    } else {
                        showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_response_error, httpCode));
                    }
                }
            }

            @Override
            public void onFailure(IOException error) {
                setFormsEnabled(true);
                showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_connection_error));
            }
        });
    }

    /**
     * Same request flow as createAccount, with action "token" and no email, language or "h" key.
     */
    @Override
    public void login(final String publicid, String password) {
        setFormsEnabled(false);
        JSONObject data = new JSONObject();
        try {
            data.put("a", "token");
            data.put("u", publicid);
            data.put("p", HashUtil.hash(password));
        } catch (Exception e) {
            Toast.makeText(this, "JSON Error", Toast.LENGTH_SHORT).show();
        }
        String url = "https://api.game-service.example/users/" + urlEncode(publicid) + "/token";
        getRestClient().post(url, data, new RestCallback() {
            @Override
            public void onResponse(int httpCode, JSONObject body) {
                setFormsEnabled(true);
                if (httpCode == 200 && storeCredentials(body)) {
                    // The success toast names the public id returned by the server.
                    onLoginSuccess(body.optString("publicid", publicid));
                } else {
                    if (httpCode == 403) {
                        showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_not_authenticated));
                    } else if (body != null) {
                        handleErrorResponse(body);
                    } else {
                        showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_response_error, httpCode));
                    }
                }
            }

            @Override
            public void onFailure(IOException error) {
                setFormsEnabled(true);
                showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_connection_error));
            }
        });
    }

    @Override
    public void migrateAccount(final String publicid, String password, final String email) {
        setFormsEnabled(false);
        // The request identifies the account now stored on the device. Its saved auth token is
        // sent as "token", and the new id goes in "target".
        String customUser = prefs.lookup("publicid", "");
        String uuid = prefs.lookup("auth", "");
        JSONObject data = new JSONObject();
        try {
            data.put("a", "migrate");
            data.put("u", customUser);
            data.put("target", publicid);
            data.put("token", uuid);
            if (email != null && email.trim().length() > 0) {
                data.put("e", email);
            }
            data.put("p", HashUtil.hash(password));
            data.put("lang", prefs.getLanguage());
            // The local favorite keys go along as a JSON array.
            data.put("favs", new JSONArray(favorites.getKeys()));
        } catch (Exception e) {
            Toast.makeText(this, "JSON Error", Toast.LENGTH_SHORT).show();
        }
        // The URL path uses the currently stored id, not the new target id.
        String url = "https://api.game-service.example/users/" + urlEncode(customUser) + "/migrate";
        getRestClient().post(url, data, new RestCallback() {
            @Override
            public void onResponse(int httpCode, JSONObject body) {
                setFormsEnabled(true);
                // On success the new credentials overwrite the old ones through storeCredentials.
                if (httpCode == 200 && storeCredentials(body)) {
                    onMigrateSuccess(publicid, customUser);
                } else {
                    if (httpCode == 403) {
                        showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_not_authenticated));
                    } else if (body != null) {
                        handleErrorResponse(body);
                    } else {
                        showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_response_error, httpCode));
                    }
                }
            }

            @Override
            public void onFailure(IOException error) {
                setFormsEnabled(true);
                showLongToast(VelteTraApplication.getInstance().getString(R.string.rest_connection_error));
            }
        });
    }

    /**
     * Nothing is written unless the body has both publicid and token. The customUser flag makes
     * getPublicIdState report CUSTOM_PUBLICID, and the alias is reset to a single space.
     */
    private boolean storeCredentials(JSONObject data) {
        // A null body comes from a response that had no parseable JSON.
        if (data == null) {
            return false;
        }
        String publicID = data.optString("publicid", null);
        String token = data.optString("token", null);
        if (publicID == null || token == null) {
            return false;
        }
        // updatePublicIDForSession removes these same keys, along with others.
        this.prefs.store("publicid", publicID);
        this.prefs.store("auth", token);
        this.prefs.store("customUser", "1");
        this.prefs.store("online_alias", " ");
        return true;
    }

    /**
     * States returned by getPublicIdState. They depend on the "publicid" and "customUser"
     * preference keys.
     */
    public enum PublicIdState {
        NO_PUBLICID, RANDOM_PUBLICID, CUSTOM_PUBLICID
    }

    @Override
    public PublicIdState getPublicIdState() {
        String pid = this.prefs.lookup("publicid", "");
        String set1 = this.prefs.lookup("customUser", "");
        // A stored id with an empty customUser is RANDOM_PUBLICID. After storeCredentials writes
        // customUser "1", the same id is reported as CUSTOM_PUBLICID.
        if (pid.length() == 0) {
            return PublicIdState.NO_PUBLICID;
        } else if (set1.length() == 0) {
            return PublicIdState.RANDOM_PUBLICID;
        } else {
            return PublicIdState.CUSTOM_PUBLICID;
        }
    }

    @Override
    public String getPublicId() {
        return prefs.lookup("publicid", "");
    }

    @Override
    public void openMigrateAccount() {
        // The client is disconnected while the account forms are open. RegisterPage is created in
        // migrate mode through the true flag.
        session.disconnect();
        switchScreen(new RegisterPage(this, true));
    }

    @Override
    public void openLogin() {
        session.disconnect();
        switchScreen(new LoginPage(this));
    }

    @Override
    public void startQuickMatch(String mode, boolean friendsOnly) {
        // Quick matches use MatchmakingRules built from the mode alone.
        startMatchmaking(new Client.MatchmakingRules(mode), friendsOnly);
    }

    @Override
    public void setInteractive(boolean interactive) {
        // This toggles only the banner. The page itself is not changed here.
        if (adBanner != null) {
            if (interactive) {
                adBanner.show();
            } else {
                adBanner.hide();
            }
        }
    }

    @Override
    public void onPlayerClicked(String user) {
        // This toggles a favorite. A stored user is removed, and any other user is added. Both
        // changes need a live connection, and an add also needs a match so the remote alias can be
        // stored.
        MatchSession match = gameController.getMatch();
        if (this.favorites.hasEntry(user)) {
            if (this.session.isConnected()) {
                this.session.removeFavorite(user);
                this.favorites.deleteEntry(user);
                liveGameScreen.getBottomBox().setFavorite(false);
                Toast.makeText(this, R.string.remove_favorite_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.remove_favorite_fail, Toast.LENGTH_SHORT).show();
            }
        } else if (this.session.isConnected()) {
            // insertEntry returning false also gives the failed toast, and in that case nothing is
            // sent to the server.
            if (match == null || !this.favorites.insertEntry(user, match.getRemoteAlias())) {
                Toast.makeText(this, R.string.add_favorite_failed, Toast.LENGTH_SHORT).show();
            } else {
                this.session.addFavorite(user);
                // The success text is formatted with the number of slots left after the insert.
                String infoText = String.format(getString(R.string.add_favorite_success), this.favorites.remainingSlots());
                liveGameScreen.getBottomBox().setFavorite(true);
                Toast.makeText(this, infoText, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.add_favorite_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void saveMatchSettings(Client.MatchmakingRules opts) {
        // These keys must match the ones loadMatchSettings reads.
        Map<String, String> data = new HashMap<>();
        data.put("mm.mode", opts.mode);
        data.put("mm.turn", opts.turnTime);
        data.put("mm.rejection", opts.rejection);
        data.put("mm.rounds", opts.rounds);
        this.prefs.setValues(data);
    }

    /**
     * Defaults are an empty mode and "dc" for the other three. The keys must match saveMatchSettings.
     */
    @Override
    public Client.MatchmakingRules loadMatchSettings() {
        String mode = this.prefs.lookup("mm.mode", "");
        String turnTime = this.prefs.lookup("mm.turn", "dc");
        String rejection = this.prefs.lookup("mm.rejection", "dc");
        String rounds = this.prefs.lookup("mm.rounds", "dc");
        return new Client.MatchmakingRules(mode, turnTime, rejection, rounds);
    }

    @Override
    public void onStatistics(Statistics stats) {
        // The search page is refreshed without the connecting message.
        updateSearchScreen(false);
    }

    /**
     * The page is updated with the connecting message and then connected. The LOGGED branch of
     * onStateChanged then starts matchmaking.
     */
    private void showSearchScreen() {
        if (searchScreen == null) {
            searchScreen = new MatchmakingPage();
        }
        switchScreen(searchScreen);

        this.updateSearchScreen(true);
        this.session.connect();
    }

    private void updateSearchScreen(boolean showMessage) {
        if (currentScreen instanceof MatchmakingPage) {
            ((MatchmakingPage) currentScreen).updateStatus(this.session.getUsername(), this.session.getPublicId(), this.session.getState(), this.session.getStatistics(), matchSettings.mode, friendsOnly);
            if (showMessage) {
                ((MatchmakingPage) currentScreen).showConnecting();
            }
        }
    }

    @Override
    public void startMatchmaking(Client.MatchmakingRules opts, boolean friendsOnly) {
        // A friends-only search with no favorites is refused, and the previous settings and flag
        // stay as they were.
        if (friendsOnly && favorites.getEntryCount() == 0) {
            Toast.makeText(this, R.string.favorites_no_favorites, Toast.LENGTH_LONG).show();
        } else {
            this.matchSettings = opts;
            this.friendsOnly = friendsOnly;
            this.showSearchScreen();
        }
    }

    @Override
    public void searchAgain(String roomName) {
        // A non-empty room name reopens that room. A null or empty name starts a new search.
        if (roomName != null && roomName.length() > 0) {
            this.openRoom(roomName);
        } else {
            this.showSearchScreen();
        }
    }

    private void returnToHome() {
    	// The current page is left first, so a room is exited, ready=false is sent or search
    	// settings are saved before the activity finishes.
    	this.leaveCurrentScreen();
    	Intent intent = new Intent(OnlineVelteTraActivity.this, CuatroEnLinea.class);
    	// CLEAR_TOP brings an existing home activity to the front and closes the activities above
    	// it.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	finish();
    }

    @Override
    public void openPremium() {
        this.openPurchaseScreen();
    }

    public void openGamePreferences() {
        // This activity finishes, so returning from preferences does not come back to online play.
        startActivity(new Intent(OnlineVelteTraActivity.this, GamePreferenceActivity.class));
        finish();
    }

    @Override
    public void openCreateAccount() {
    	session.disconnect();
        this.switchScreen(new RegisterPage(this, false));
    }

    @Override
    public void openLeaderboard(String info) {
    	// On LOGGED, onStateChanged requests the leaderboard for the page's mode.
    	this.switchScreen(new LeaderboardPage(this, info));
    	session.connect();
    }

    @Override
    public void openAccountMenu() {
    	session.disconnect();
    	this.switchScreen(new AccountMenuTab(this));
    }

    private void showLongToast(final String message) {
    	showToastMessage(message, true);
    }

    private void showShortToast(final String message) {
        showToastMessage(message, false);
    }

    /**
     * Both toast helpers pass through here. The flag picks the long or short duration.
     */
    private void showToastMessage(final String message, final boolean longToast) {
        // Display the message to the user
        Toast.makeText(this, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public void openUrl(String url) {
        // Opens the URL with any app that handles ACTION_VIEW.
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    @Override
    public void openRanking() {
        // Without a public id the placeholder page is shown and the client is not connected.
        if (session.hasPublicId()) {
            switchScreen(rankingScreen = new RankingPage(this));
            session.connect();
        } else {
            switchScreen(new NoPublicIdPage());
        }
    }

    @Override
    public void onFavorites(Collection<String> userList, String favMod) {
        Set<String> storedNames = this.favorites.getNames();
        if (storedNames != null) {
            // missing holds the server names not yet stored locally. For stored {a,b} and server
            // {b,c}, it is {c}. c is added with an empty alias, and a stays stored.
            Set<String> missing = this.subtractSets(storedNames, userList);
            boolean populated = true;
            for (String name : missing) {
                if (! this.favorites.hasEntry(name)) {
                    if (! this.favorites.insertEntry(name, "")) {
                        populated = false;
                    }
                }
            }
            // favmod is saved only if every insert succeeded. If one fails, the stored marker
            // keeps its old value.
            if (populated) {
                this.prefs.store("favmod", favMod);
            }
        }
        if (currentScreen instanceof FavoritesPage) {
            ((FavoritesPage) currentScreen).refreshFavorites();
        }
    }

    @Override
    public void onFavoriteAdded(String user, boolean accepted, ChatMessage result) {
        if (currentScreen instanceof FavoritesPage) {
            ((FavoritesPage) currentScreen).onFriendRequestResult(user, accepted, result);
        }
    }

    @Override
    public void onRatings(List<Rating> user, int prev, int next) {
        if (rankingScreen != null) {
        	rankingScreen.setRankings(user, prev, next);
        }
    }

    @Override
    public void onGameRatings(List<GameRating> recentGames) {
        // The list and its arrival time are kept even when no quick-match page is shown.
        quickMatchGames = recentGames;
        gamesUpdateTime = SystemClock.elapsedRealtime();
        if (currentScreen instanceof QuickMatchPage) {
            ((QuickMatchPage) currentScreen).setGames(recentGames);
        }
    }

    @Override
    public void openFavorites() {
    	// On LOGGED, the favorites page sends its pending lookups.
    	this.switchScreen(new FavoritesPage(this, session));
    	session.connect();
    }

    @Override
    public void onRoomJoined(String room, boolean joined) {
        // Only events for the current room matter, and only while its panel is shown. A refusal
        // returns to the menu.
        if (room.equals(currentRoom) && currentScreen instanceof CasualRoomPanel) {
            if (joined) {
                ((CasualRoomPanel) currentScreen).resume();
            } else {
                this.switchScreen(menuScreen);
                Toast.makeText(this, R.string.mugs_room_cannot_join, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRoomEvent(final String room, final ChatMessage data) {
        // Events for any room other than currentRoom are dropped.
        if (! room.equals(currentRoom)) {
            return;
        }
        if (currentScreen instanceof CasualRoomPanel) {
            ((CasualRoomPanel) currentScreen).onRoomMessage(data);
        }
    }

    @Override
    public void onStateChanged(MatchSession match, String playerToken, MatchSession.PlayerState playerState, MatchSession.QuitReason reason, long remainingTimeout) {
        if (gameController != null) {
            // Opponent status changes go only to the presenter.
            gameController.onOpponentStatusChanged(match, playerToken, playerState, reason, remainingTimeout);
        }
    }

    @Override
    public void onLeaderboard(UserProfile player) {
        if (currentScreen instanceof LeaderboardPage) {
            ((LeaderboardPage) currentScreen).onRankingLoaded(player);
        }
    }

    @Override
    public void onLoginResult(Client.LoginResult reason, String input) {
        // The result is ignored unless the current page is waiting to load.
        if (! currentScreen.isLoading()) {
            return;
        }
        updateSearchScreen(false);
        if (reason == Client.LoginResult.FORBIDDEN) {
            Toast.makeText(this, R.string.online_forbidden_login_again, Toast.LENGTH_SHORT).show();
            // A forbidden login shows the login page, prefilled with the stored public id.
            showLoginScreen(getPublicId());
        } else if (reason == Client.LoginResult.ACCOUNT_DELETED) {
            onAccountDeleted();
        } else {
            AppController.showConnectionError(this, reason, input, session, noticeDialog);
            // Setting CONNECTION blocks the back key while the error is shown. The LOGGED branch
            // in onStateChanged dismisses it.
            exitReason = ExitReason.CONNECTION;
        }
    }

    @Override
    public void onStateChanged(Client.ConnectionState state) {
        // The game and room pages receive every connection state. The requests below are sent only
        // on LOGGED.
        if (currentScreen instanceof OnlineGameFragment) {
            gameController.onServiceStateChanged(state);
        }
        if (currentScreen instanceof CasualRoomPanel) {
            ((CasualRoomPanel) currentScreen).onConnectionState(state);
        }
        if (state == Client.ConnectionState.LOGGED) {
            if (exitReason == ExitReason.CONNECTION) {
                noticeDialog.dismiss();
            }
            if (currentScreen instanceof MatchmakingPage) {
                this.updateSearchScreen(false);
                // Matchmaking starts only after login, with favorite keys passed only for a
                // friends-only search.
                this.session.setMatchmaking(true, matchSettings, friendsOnly ? favorites.getKeys() : null);
            } else if (currentScreen instanceof OnlineGameFragment) {
                this.session.sendReady(gameController.getMatch(), true);
            } else if (currentScreen instanceof RankingPage) {
                this.session.requestRatings();
            } else if (currentScreen instanceof LeaderboardPage) {
                this.session.requestLeaderboard(((LeaderboardPage) currentScreen).getMode());
            } else if (currentScreen instanceof QuickMatchPage || currentScreen instanceof CustomMatchmakePage) {
                this.session.requestQuickMatchModes();
            } else if (currentScreen instanceof FavoritesPage) {
                ((FavoritesPage) currentScreen).sendPendingLookups();
            }
        }
    }

    private void setFormsEnabled(boolean enabled) {
        // Only the register and login pages have a button to toggle. On other pages this does
        // nothing.
        if (currentScreen instanceof RegisterPage) {
            ((RegisterPage) currentScreen).setConfirmEnabled(enabled);
        } else if (currentScreen instanceof LoginPage) {
            ((LoginPage) currentScreen).setLoginEnabled(enabled);
        }
    }

    @Override
    public void openGame(MatchSession match) {
        startOnlineGame(match);
    }

    @Override
    public void openRoom(String roomName) {
        // currentRoom filters onRoomJoined and onRoomEvent, and is sent when the room page is
        // left.
        currentRoom = roomName;
        this.switchScreen(new CasualRoomPanel(roomName, session, this.favorites.getKeys(), this));
        session.connect();
    }

    @Override
    public void showMatchClosed(final MatchSession match) {
        noticeDialog.dismiss();
        // An empty close reason falls back to the default title or description string.
        String title = (match.getLocalCloseReason().length() == 0) ? getString(R.string.online_playing_close_title) : match.getLocalCloseReason();
        String message = (match.getRemoteCloseReason().length() == 0) ? getString(R.string.online_playing_close_desc) : match.getRemoteCloseReason();
        String returnLabel = getString(R.string.online_search_again_button);
        noticeDialog.show(title, message, returnLabel, null, new Runnable() {
        	@Override
        	public void run() {
        		// A match from a room reopens that room. Any other starts a new
        		// search.
        		searchAgain(match.getRoom());
        	}
        }, null);
        // ABORTED_GAME does not block the back key, unlike CONNECTION.
        exitReason = ExitReason.ABORTED_GAME;
    }

    /**
     * An existing presenter is reused only when the match follows another session. Otherwise a fresh
     * presenter replaces it. The game page opens only if the presenter says it can continue.
     */
    private void attachMatch(MatchSession match) {
        // setListener routes the match's events to this activity's MatchListener methods.
        match.setListener(this);
        if (gameController != null && !match.isPreviousSessionIdEmpty()) {
            gameController.startRound(match, false);
        } else {
            gameController = new OnlineGamePresenter(this, session, match);
        }
        if (gameController.canContinue()) {
            this.startOnlineGame(match);
        }
    }

    private void handleIntent(Intent newIntent) {
    }

    private void updateGameTimer() {
        if (currentScreen instanceof VersusTab) {
            // At 100 ms or less left, the countdown gives way to the live game.
            long remaining = gameController.getMatch().getRemainingTimeout();
            if (remaining <= 100L) {
                startLiveGame();
            } else {
                // The seconds are truncated, so 2750 ms left shows 2.
                int seconds = (int) remaining / 1000;
                gameScreen.showCountdown(seconds);
            }
        }
    }

    /**
     * Runs on every 250 ms tick, and does work only on the countdown, game and search pages.
     */
    private void periodicUpdate() {
        if (currentScreen instanceof VersusTab) {
            this.updateGameTimer();
        }
        if (currentScreen instanceof OnlineGameFragment) {
            gameController.refreshClock();
        }
        if (currentScreen instanceof MatchmakingPage) {
            ((MatchmakingPage) currentScreen).updateSearchMessage();
        }
    }

    private void applyBackground() {
        View backgroundView = findViewById(R.id.backgroundLayout);
        // The theme is read again on every call, so theme changes show up on the next page switch
        // or start.
        BoardTheme theme = VelteTraApplication.getInstance().getGameServices().getThemeSettings();
        currentScreen.attachToHost(this, theme, backgroundView);
    }

    private Set<String> subtractSets(Collection<String> oldSet, Collection<String> newSet) {
		// Returns newSet minus oldSet as a new set, leaving both inputs unchanged. For old {a,b}
		// and new {b,c} the result is {c}.
		Set<String> diff = new HashSet<String>(newSet);
		diff.removeAll(oldSet);
		return diff;
	}

    private void startLiveGame() {
    	MatchSession match = gameController.getMatch();
    	// The start is recorded every time the live page is entered for the presenter's match.
    	StatsUpdater.recordGameStart(1, match.getToken(), match.getRemoteId(), match.getRemoteAlias());
        if (liveGameScreen == null) {
            liveGameScreen = new OnlineGameFragment();
        }
        switchScreen(liveGameScreen);
        // Multi-round matches show rounds won and single-round matches show wins.
        boolean multiRounds = match.getMaxRounds() > 1;
        OnlineGameFragment.GameUpdate status = new OnlineGameFragment.GameUpdate(session.getPublicId(), match.getLocalPlayer().rating, this.session.getUsername(), multiRounds ? match.getLocalRoundsWon() : match.getLocalWins(), match.getRemoteId(), match.getAlternateName(), match.getRemotePlayer().rating, match.getRemoteAlias(), multiRounds ? match.getRemoteRoundsWon() : match.getRemoteWins(), favorites.hasEntry(match.getRemoteId()), gameController.isLocalFirstPlayer(), favorites.isAliasShown(), match.hasTimeLimits(), match.isCompetitive());
        liveGameScreen.bindGameUpdate(status);
        liveGameScreen.setPlayerClickListener(this);
        // The presenter is attached after the page is switched in and filled, so that the page
        // shows its state (turn text, end overlay), also for a game restored in that state.
        gameController.attachView(liveGameScreen);
        // Connecting makes the LOGGED branch of onStateChanged send ready=true for this match.
        this.session.connect();
    }

    private void startOnlineGame(MatchSession info) {
    	// This uses the same 100 ms threshold as updateGameTimer, so a match that is nearly due
    	// skips the countdown.
    	if (info.getRemainingTimeout() <= 100L) {
            startLiveGame();
    		return;
    	}
        if (gameScreen == null) {
            gameScreen = new VersusTab();
        }
        this.switchScreen(gameScreen);
        fillGameScreen(gameScreen);
        updateGameTimer();
    }

    /**
     * local is true when the remote player moves first. Every role, id and profile pair
     * below is swapped on that flag.
     */
    private void fillGameScreen(VersusTab view) {
        MatchSession match = gameController.getMatch();
        // The remote player moves first when the first mover id equals the remote id. That player
        // is then placed in the local slot.
        boolean local = match.getFirstMoverId().equals(match.getRemoteId());
        String localRole, remoteRole;
        if (local) {
            localRole = match.getAlternateName();
        } else {
            localRole = session.getPublicId();
        }
        String localPublicId, remotePublicId;
        if (local) {
            localPublicId = match.getRemoteAlias();
        } else {
            localPublicId = session.getUsername();
        }
        MatchSession.PlayerProfile localProfile, remoteProfile;
        if (local) {
            localProfile = match.getRemotePlayer();
        } else {
            localProfile = match.getLocalPlayer();
        }

        if (local) {
            remoteRole = session.getPublicId();
        } else {
            remoteRole = match.getAlternateName();
        }
        if (local) {
            remotePublicId = session.getUsername();
        } else {
            remotePublicId = match.getRemoteAlias();
        }
        MatchSession.PlayerProfile remotePlayer;
        if (local) {
            remotePlayer = match.getLocalPlayer();
        } else {
            remotePlayer = match.getRemotePlayer();
        }
        // With aliases hidden, the opponent is shown as the opponent string instead of names.
        if (! favorites.isAliasShown()) {
            localRole = local ? getString(R.string.player_opponent) : session.getPublicId();
            remoteRole = local ? session.getPublicId() : getString(R.string.player_opponent);
            localPublicId = local ? "" : getString(R.string.player_you);
            remotePublicId = local ? getString(R.string.player_you) : "";
        }
        // Whichever slot holds this user is then relabelled "you" with an empty id. For example,
        // when local is false, localRole becomes the "you" string and localPublicId becomes empty.
        if (local) {
            remoteRole = getString(R.string.player_you);
            remotePublicId = "";
        } else {
            localRole = getString(R.string.player_you);
            localPublicId = "";
        }
        VersusTab.PlayerInfo localName = new VersusTab.PlayerInfo(localRole, localPublicId, localProfile);
        VersusTab.PlayerInfo remoteName = new VersusTab.PlayerInfo(remoteRole, remotePublicId, remotePlayer);
        VersusTab.PlayerPair players = new VersusTab.PlayerPair(localName, remoteName);
        view.bindPlayers(players, getResources(), favorites.getThemeSettings(), match.isRematchFirstRound(), match.mayReject(), match, matchSettings.mode);
    }

    private void startPolling() {
        // Pending ticks are cleared first, so repeated resumes never run two chains at once.
        stopPolling();
        pollHandler.sendEmptyMessage(0);
    }

    private void stopPolling() {
        pollHandler.removeMessages(0);
    }

    private RestClient getRestClient() {
        // Built on first use and reused for every account request.
        if (restClient == null) {
            this.restClient = new RestClientImpl(new RestClientBuilder().build());
        }
        return restClient;
    }

    private void setupViews() {
        // setupToolbar is given the layout id and must run before the findViewById calls below.
        ToolbarHelper.setupToolbar(R.layout.activity_mu_online, R.id.app_toolbar, this);
        screenSwitcher = this.findViewById(R.id.switcher);
        adBanner = new NoOpActivityHook().create(R.id.ads, this);
        // The stub can be inflated only once, so the dialog is built a single time here.
        noticeDialog = new NoticeDialog(((ViewStub) findViewById(R.id.stub_notice)).inflate());
    }

    /**
     * The MatchmakingRules argument order is mode, turn time, rejection, rounds, so pref2 (turn time)
     * comes before pref1 (rejection). The keys must match onSaveInstanceState.
     */
    private void restoreState(Bundle savedInstanceState) {
        String previousGameMode = savedInstanceState.getString("lastGameMode");
        String previousPref1 = savedInstanceState.getString("lastPrefRejection");
        String previousPref2 = savedInstanceState.getString("lastPrefTurnTime");
        String previousPref3 = savedInstanceState.getString("lastPrefRounds");
        this.matchSettings = new Client.MatchmakingRules(previousGameMode, previousPref2, previousPref1, previousPref3);
        this.friendsOnly = savedInstanceState.getBoolean("lastFriendsOnlyChosen", false);
        // restore may return null. Only an ONGOING match reopens a game page; other restored
        // matches stay on the menu.
        gameController = OnlineGamePresenter.restore(this, this, session, savedInstanceState);
        if (gameController != null) {
            MatchSession match = gameController.getMatch();
            if (match.getState() == MatchSession.SessionStatus.ONGOING) {
                startOnlineGame(gameController.getMatch());
            }
        }
    }

    public void switchScreen(OnlinePage child) {
        // Switching to the page already shown does nothing, so leaveCurrentScreen and onHide run
        // only on a real change.
        if (this.currentScreen != child) {
            // The old page is left while it is still currentScreen, because leaveCurrentScreen
            // checks its type.
            this.leaveCurrentScreen();
            OnlinePage previousContent = this.currentScreen;
            this.currentScreen = child;
            View childView = child.createView(this);
            // If the page's view is already displayed, the child list and title stay as they are.
            // The old page is still hidden and the banner updated.
            if (this.screenSwitcher.getCurrentView() != childView) {
                // The hidden child by the shown index (getNextView and showNext read the
                // animator's own index, which Robolectric's ViewAnimator shadow leaves at 0).
                View oldChild = this.screenSwitcher.getChildAt(this.screenSwitcher.getDisplayedChild() == 0 ? 1 : 0);
                this.screenSwitcher.removeView(oldChild);
                this.screenSwitcher.addView(childView);
                child.onShow();
                this.applyBackground();
                this.screenSwitcher.setDisplayedChild(this.screenSwitcher.indexOfChild(childView));
                ToolbarHelper.setTitle(child.getTitle(), this);
            }
            if (previousContent != null) {
                // The old page hears onHide only after the new page has been shown.
                previousContent.onHide();
            }
            if (this.adBanner != null && child.canGoBack()) {
                this.adBanner.show();
            }
        }
    }

    private void leaveCurrentScreen() {
        // These are the same exit steps used by onPause and returnToHome, chosen by the type of
        // the page being left.
        if (currentScreen instanceof OnlineGameFragment && gameController != null) {
            session.sendReady(gameController.getMatch(), false);
        } else if (currentScreen instanceof MatchmakingPage) {
            this.saveSearchSettings();
        } else if (currentScreen instanceof CasualRoomPanel) {
            this.session.leaveRoom(currentRoom);
        }
    }

    private void updatePublicIDForSession() {
        // All credential and favorites keys are cleared, so getPublicIdState then returns
        // NO_PUBLICID before the menu refreshes its account text.
        prefs.remove("publicid");
    	prefs.remove("auth");
    	prefs.remove("customUser");
        prefs.remove("uuid");
        prefs.remove("favmod");
        prefs.remove("online_alias");
        menuScreen.updateAccountDesc();
        switchScreen(menuScreen);
    }

    /**
     * A closed session drops the stored account and returns to the menu.
     */
    private void onSessionClosed() {
        Toast.makeText(this, R.string.online_session_closed_title, Toast.LENGTH_LONG).show();
        updatePublicIDForSession();
    }

    /**
     * Same as onSessionClosed apart from the toast text.
     */
    private void onAccountDeleted() {
        Toast.makeText(this, R.string.online_account_deleted_title, Toast.LENGTH_LONG).show();
        updatePublicIDForSession();
    }

    private void onCreateSuccess(String uid) {
        // The toast names the new id, and the menu's account text is refreshed before it is shown.
        String correctText = VelteTraApplication.getInstance().getString(R.string.create_correct, uid);
        showShortToast(correctText);
        menuScreen.updateAccountDesc();
        switchScreen(menuScreen);
    }

    private void onLoginSuccess(String uid) {
        String correctText = VelteTraApplication.getInstance().getString(R.string.login_correct, uid);
        showShortToast(correctText);
        menuScreen.updateAccountDesc();
        switchScreen(menuScreen);
    }

    private void onMigrateSuccess(String uuid, String originalPublicID) {
        // The toast names the target id chosen for the migrated account.
        String correctText = VelteTraApplication.getInstance().getString(R.string.migrate_correct, uuid);
        showShortToast(correctText);
        menuScreen.updateAccountDesc();
        switchScreen(menuScreen);
    }

    private void showLoginScreen(final String publicid) {
        // The client is disconnected before the login form opens.
        session.disconnect();
        switchScreen(new LoginPage(this, publicid));
    }

    private void handleErrorResponse(JSONObject data) {
        if (data == null) {
            return;
        }
        String field = data.optString("error_field", null);
        String message = data.optString("error", null);
        // The error text is toasted on every page, whether or not a field is named.
        if (message != null) {
            showShortToast(message);
        }
        if (field == null || message == null) {
            return;
        }
        // Field errors are marked only on the register page. For example,
        // {"error":"taken","error_field":"u"} toasts "taken" and marks the username field there.
        if (! (currentScreen instanceof RegisterPage)) {
            return;
        }
        RegisterPage next = (RegisterPage) currentScreen;
        if ("u".equals(field)) {
            next.setUsernameError(message);
        } else if ("e".equals(field)) {
            next.setEmailError(message);
        } else if ("p".equals(field)) {
            next.setPasswordError(message);
        }
    }

    public void saveSearchSettings() {
        // Calls setMatchmaking with false and the current rules; called when the search page is
        // left or the activity pauses.
        this.session.setMatchmaking(false, matchSettings);
    }

    public void openPurchaseScreen() {
        PremiumManager.getInstance().openPurchaseScreen(this);
    }

    private String urlEncode(String name) {
        try {
            // URLEncoder uses form encoding, so "a b" becomes "a+b". If an exception is caught,
            // the name is returned unchanged.
            name = URLEncoder.encode(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported
        }
        return name;
    }

    /**
     * Records why noticeDialog was last shown. onBackPressed and onStateChanged read it.
     */
    private enum ExitReason {
        CONNECTION, QUITTER, ABORTED_GAME
    }

}
