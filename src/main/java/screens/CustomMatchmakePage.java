/*
 * Builds a form of four option groups (board size, turn time, rejection, rounds) and preselects
 * them from navigator.loadMatchSettings. When the matchmake button is pressed, it turns the
 * selections into a Client.MatchmakingRules, saves the rules if they changed and passes them to
 * navigator.startMatchmaking. Every selection change reruns updateVisibility, which shows or hides
 * the rejection group and the tips based on the current values. The view is built once, on the
 * first createView call; submit and updateVisibility return early until then because the groups
 * are still null.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.R;
import com.syneza.veltetra.multiplayer.OnlineGameView;
import com.syneza.veltetra.ui.BoardTheme;

import app.client.Client;

import util.ToolbarHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Form for custom matchmaking rules. Each option value is the same string that loadMatchSettings returns
 * and that Client.MatchmakingRules carries.
 */
public class CustomMatchmakePage extends OnlinePage {
    private final OnlineGameView navigator;
    /**
     * Settings loaded in createView; stays null until then. It is not replaced after a submit, so
     * submit always compares against the values loaded when the view was built.
     */
    private Client.MatchmakingRules lastSettings = null;
    private SelectionGroup sizeChoice;
    private SelectionGroup turnChoice;
    private SelectionGroup rejectionChoice;
    private SelectionGroup roundsChoice;
    /**
     * This view and those below are looked up once in createView and stay null before it.
     */
    private View rejectionUnavailableMessage;
    private View tipMayReject;
    private View tipDontLimit;
    private View tip6x7MorePeople;
    private TextView timeOfDayTip;
    private View root;
    private View rejectionGroup;

    public CustomMatchmakePage(OnlineGameView navigator) {
        // setInteractive(false) is called on the navigator as soon as the page is constructed,
        // before any view exists.
        navigator.setInteractive(false);
        this.navigator = navigator;
    }

    // Converts an HH:mm time in UTC to the device's time zone
    private String convertTime(String time) {
        // Parsing in UTC gives milliseconds after midnight of 1 January 1970 UTC; for example
        // "21:30" parses to 21 × 3,600,000 + 30 × 60,000 = 77,400,000 ms.
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // The time is put on today's UTC date, so the device zone's offset of today (summer
            // time included) applies, not that of 1 January 1970.
            Date d = new Date(formatter.parse(time).getTime() + System.currentTimeMillis() / 86400000L * 86400000L);
            TimeZone tz = TimeZone.getDefault();
            DateFormat formatter2 = new SimpleDateFormat("HH:mm");
            formatter2.setTimeZone(tz);
            // Only the time of day is formatted, so a result past midnight wraps; with a device
            // zone of UTC+2, 77,400,000 ms after today's UTC midnight formats as "23:30".
            return formatter2.format(d);
        } catch (ParseException e) {
        }
        // Reached only when the input is not in HH:mm form; showTimeTip treats null as a reason to
        // skip the tip.
        return null;
    }

    private void showTimeTip() {
        String vancouverTime = convertTime("21:30");
        String eastTime = convertTime("14:30");
        // If either conversion fails, the tip view keeps the text the layout gave it.
        if (vancouverTime == null || eastTime == null) return;

        // The resource string is used as a format whose arguments are the two converted times, in
        // this order, and the result is rendered as HTML.
        String timeTip = String.format(timeOfDayTip.getContext().getString(R.string.mugs_custom_tip_daytime_html), vancouverTime, eastTime);
        timeOfDayTip.setText(ToolbarHelper.fromHtml(timeTip));
    }

    /**
     * Does nothing until createView has built the groups. The rules go to saveMatchSettings only when
     * they differ from those loaded at creation, but they always go to startMatchmaking.
     */
    private void submit() {
        if (sizeChoice == null || turnChoice == null || rejectionChoice == null || roundsChoice == null) return;

        Client.MatchmakingRules newRules = new Client.MatchmakingRules(
                sizeChoice.getSelectedValue(),
                turnChoice.getSelectedValue(),
                rejectionChoice.getSelectedValue(),
                roundsChoice.getSelectedValue());
        if (newRules.equals(lastSettings) == false)  {
            navigator.saveMatchSettings(newRules);
        }
        navigator.startMatchmaking(newRules, false);
    }

    private void reset() {

    }

    private void updateVisibility() {
        if (sizeChoice == null || turnChoice == null || rejectionChoice == null || roundsChoice == null) return;

        // The 6x7 option carries the empty string, so an empty size value means the classic board;
        // "mugs7x7" and "surprise" both count as non-classic.
        boolean isClassic = sizeChoice.getSelectedValue().equals("");

        // For non-classic sizes the rejection group is hidden and rejectionUnavailableMessage and
        // the 6x7 tip are shown in its place; the classic size reverses all three.
        rejectionGroup.setVisibility(isClassic ? View.VISIBLE : View.GONE);
        rejectionUnavailableMessage.setVisibility(isClassic ? View.GONE : View.VISIBLE);
        tip6x7MorePeople.setVisibility(isClassic ? View.GONE : View.VISIBLE);

        // Example: classic size with rejection "yes" or "dc" shows the tip; rejection "no" or any
        // non-classic size hides it.
        boolean showTipMayReject = isClassic && rejectionChoice.getSelectedValue().equals("no") == false;
        tipMayReject.setVisibility(showTipMayReject ? View.VISIBLE : View.GONE);

        // The tip is shown only when some option is limited
        boolean noLimits = isClassic == false || rejectionChoice.getSelectedValue().equals("dc");
        // Example: size "mugs7x7", turn "dc", rounds "1" gives true from the first line, false
        // after rounds, so the tip is shown; classic size with all three groups at "dc" stays true
        // and hides it.
        noLimits &= roundsChoice.getSelectedValue().equals("dc");
        noLimits &= turnChoice.getSelectedValue().equals("dc");
        tipDontLimit.setVisibility(noLimits ? View.GONE : View.VISIBLE);
    }

    @Override
    public String getTitle() {
        // Uses the same title string as QuickMatchPage.
        return VelteTraApplication.getInstance().getString(R.string.quickmatch_modes);
    }

    @Override
    public View createView(Context context)  {
        // Built only once; later calls return the same root, which keeps the user's current
        // selections.
        if (root == null) {
            root = View.inflate(context, R.layout.mu_online_custom_matchmake, null);
            rejectionGroup = root.findViewById(R.id.rejection_group);
            rejectionUnavailableMessage = root.findViewById(R.id.rejection_not_available_message);
            tipMayReject = root.findViewById(R.id.matchmake_tip_may_reject);
            tipDontLimit = root.findViewById(R.id.matchmake_tip_dont_limit);
            tip6x7MorePeople = root.findViewById(R.id.matchmake_tip_6x7_more_people);
            timeOfDayTip = root.findViewById(R.id.matchmake_tip_time_of_day);

            // A single listener is shared by all four groups, so a change in any of them refreshes
            // visibility.
            SelectionGroup.SelectionListener listener = new SelectionGroup.SelectionListener() {
                @Override
                public void onSelectionChanged(SelectionGroup group) {
                    updateVisibility();
                }
            };

            // Each local shadows the field of the same name and is stored into it only after its
            // options and listener are added.
            SelectionGroup sizeChoice = new SelectionGroup("");
            sizeChoice.addOption(root.findViewById(R.id.choice_size_6x7), "");
            sizeChoice.addOption(root.findViewById(R.id.choice_size_7x7), "mugs7x7");
            sizeChoice.addOption(root.findViewById(R.id.choice_size_unusual), "surprise");
            sizeChoice.setListener(listener);
            this.sizeChoice = sizeChoice;

            SelectionGroup turnChoice = new SelectionGroup("dc");
            turnChoice.addOption(root.findViewById(R.id.choice_turn_fast), "fast");
            turnChoice.addOption(root.findViewById(R.id.choice_turn_slow), "slow");
            turnChoice.addOption(root.findViewById(R.id.choice_turn_dc), "dc");
            turnChoice.setListener(listener);
            this.turnChoice = turnChoice;

            SelectionGroup rejectionChoice = new SelectionGroup("dc");
            rejectionChoice.addOption(root.findViewById(R.id.choice_rejection_no), "no");
            rejectionChoice.addOption(root.findViewById(R.id.choice_rejection_yes), "yes");
            rejectionChoice.addOption(root.findViewById(R.id.choice_rejection_dc), "dc");
            rejectionChoice.setListener(listener);
            this.rejectionChoice = rejectionChoice;

            SelectionGroup roundsChoice = new SelectionGroup("dc");
            roundsChoice.addOption(root.findViewById(R.id.choice_rounds_1), "1");
            roundsChoice.addOption(root.findViewById(R.id.choice_rounds_2), "2");
            roundsChoice.addOption(root.findViewById(R.id.choice_rounds_dc), "dc");
            roundsChoice.setListener(listener);
            this.roundsChoice = roundsChoice;

            // loadMatchSettings must not return null here. Its fields preselect each group, and
            // lastSettings is the baseline submit compares against.
            lastSettings = navigator.loadMatchSettings();
            sizeChoice.selectValue(lastSettings.mode);
            turnChoice.selectValue(lastSettings.turnTime);
            rejectionChoice.selectValue(lastSettings.rejection);
            roundsChoice.selectValue(lastSettings.rounds);

            // showTimeTip and updateVisibility run after the groups are preselected, so the tips
            // reflect the loaded settings.
            showTimeTip();
            updateVisibility();
            // The button is wired last; each click calls submit, which reads the selections at
            // that moment.
            root.findViewById(R.id.matchmake).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
        }
        return root;
    }

    @Override
    public boolean canGoBack() {
        // Overrides the base default of true.
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onShow() {
        reset();
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme theme, View root) {
        theme.applyTheme(activity, null, root, new TextView[0], true);
    }
}
