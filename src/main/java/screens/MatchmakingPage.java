/*
 * Shows the progress of an online matchmaking search: connection status, the player's nick and
 * code, the chosen mode and counts of players online. updateStatus is the main entry point and is
 * called with each connection state. In the logged state it marks a search as running, restarts
 * the search timer and starts a pulsing status text; in any other state it stops all three.
 * updateSearchMessage is meant to be polled and changes the status text only after set waiting
 * times while a search is running.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import app.client.Client;
import app.client.Statistics;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

import java.util.concurrent.TimeUnit;

public class MatchmakingPage extends OnlinePage {
    private TextView statusText;
    private TextView connInfo;
    private TextView nickInfo;
    private TextView codeInfo;
    private TextView modeInfo;
    private View view;
    private View nickBox;
    private boolean searching = false;
    /**
     * Monotonic start time of the current search. It is set at construction and reset by every
     * updateStatus call, so waiting time counts from the latest status update.
     */
    private long searchStartNanos = elapsedRealtimeNanos();

    private static long elapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    /**
     * Does nothing if the view already has an animation, so repeated logged updates keep one pulse
     * running instead of restarting it.
     */
    private void startPulse(View view) {
        if (view.getAnimation() != null) {
            return;
        }
        // Fades from full to 20% opacity over 1.5 s and back again, repeating until clearAnimation
        // is called for a non-logged state.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(1500);
        animation.setStartOffset(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    @Override
    public String getTitle() {
        return VelteTraApplication.getInstance().getString(R.string.actionBarTitle);
    }

    @Override
    public View createView(Context context) {
        if (this.view == null) {
            this.view = View.inflate(context, R.layout.mu_online_matchmaking, null);
            this.statusText = this.view.findViewById(R.id.matchmakingStatus);
            this.connInfo = this.view.findViewById(R.id.conn_info);
            this.nickInfo = this.view.findViewById(R.id.nick_info);
            this.codeInfo = this.view.findViewById(R.id.code_info);
            this.modeInfo = this.view.findViewById(R.id.progressGameMode);
            this.nickBox = this.view.findViewById(R.id.nick_box);
        }
        return this.view;
    }

    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme boardTheme, View content) {
    }

    public void updateSearchMessage() {
        if (!this.searching) {
            return;
        }

        // Elapsed time is truncated to whole seconds. At 10 s nothing changes, at 20 s the
        // please-wait text shows, and from 35 s on the thanks text shows.
        long elapsedNanos = elapsedRealtimeNanos() - this.searchStartNanos;
        int elapsedSeconds = (int) TimeUnit.NANOSECONDS.toSeconds(elapsedNanos);
        if (elapsedSeconds >= 35) {
            this.statusText.setText(R.string.online_matchmaking_searching_thanks);
            return;
        }

        if (elapsedSeconds >= 15) {
            this.statusText.setText(R.string.online_matchmaking_searching_please_wait);
        }
    }

    public void showConnecting() {
        this.statusText.setText(R.string.online_connecting);
        this.connInfo.setText("");
    }

    public void updateStatus(String nick, String code, Client.ConnectionState connectionState, Statistics stats, String mode, boolean friendsOnly) {
        Statistics.Entry modeStats;

        this.searchStartNanos = elapsedRealtimeNanos();
        this.nickInfo.setText(nick);
        this.codeInfo.setText(code);

        // The friends-only flag changes only the label of the default "" mode; an unknown mode
        // clears the label.
        if ("".equals(mode) && friendsOnly) {
            this.modeInfo.setText(R.string.mugs_legacy_classic6x7_friends);
        }
        else if ("".equals(mode)) {
            this.modeInfo.setText(R.string.mugs_ranking_6x7_boards);
        }
        else if ("surprise".equals(mode)) {
            this.modeInfo.setText(R.string.mugs_ranking_unusual_boards);
        }
        else if ("mugs7x7".equals(mode)) {
            this.modeInfo.setText(R.string.mugs_ranking_7x7_boards);
        }
        else if ("fast7x7".equals(mode)) {
            this.modeInfo.setText(R.string.mugs_legacy_fast7x7);
        }
        else {
            this.modeInfo.setText("");
        }

        if (connectionState == Client.ConnectionState.LOGGED) {
            this.searching = true;
            this.statusText.setText(R.string.online_matchmaking_searching);
            this.startPulse(this.statusText);
            this.nickBox.setVisibility(View.VISIBLE);

            if (stats != null) {
                // A null entry for the mode falls through to the message that shows only the
                // total.
                modeStats = stats.getEntry(mode);

                // In friends-only searches, the favourites online are shown regardless of the totals.
                if (friendsOnly) {
                    String template = this.view.getContext().getString(R.string.online_matchmaking_last_favorites_count_info);
                    this.connInfo.setText(String.format(template, stats.favoritesOnline));
                }
                else if (stats.onlineCount <= 2) {
                    this.connInfo.setText("");
                }
                else if (modeStats != null && modeStats.value > 0) {
                    // The mode count never exceeds the total count
                    int modeCount = modeStats.value <= stats.onlineCount ? modeStats.value : stats.onlineCount;

                    String template = this.view.getContext().getString(R.string.online_matchmaking_last_logged_and_mode_count_info);
                    this.connInfo.setText(String.format(template, stats.onlineCount, modeCount));
                }
                else {
                    String template = this.view.getContext().getString(R.string.online_matchmaking_last_logged_count_info);
                    this.connInfo.setText(String.format(template, stats.onlineCount));
                }
            }
            else {
                this.connInfo.setText("");
            }
            return;
        }

        // Any state other than LOGGED ends the search: updateSearchMessage stops changing the
        // text, the nick box is hidden and the pulse is removed before the state text is chosen.
        this.searching = false;
        this.nickBox.setVisibility(View.INVISIBLE);
        this.statusText.clearAnimation();

        switch (connectionState) {
            case CONNECTING:
                this.statusText.setText(R.string.online_connecting);
                this.connInfo.setText("");
                return;
            case CONNECTED:
                this.statusText.setText(R.string.online_starting_session);
                this.connInfo.setText(R.string.online_connected);
                return;
            // Every remaining state is reported as not logged, in both the status line and the
            // info line.
            default:
                this.statusText.setText(R.string.online_you_are_not_logged);
                this.connInfo.setText(R.string.online_you_are_not_logged);
                return;
        }
    }
}
