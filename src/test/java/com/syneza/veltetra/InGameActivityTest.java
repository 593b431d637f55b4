/*
 * Plays whole games on the game screen, started either from the custom-game screen or from the
 * riddle chooser, and supplies static helpers that CustomizeActivityTest also uses. Moves go in
 * through onColumnTapped. The helpers then wait by idling the main looper and drawing the board,
 * which runs the drop animations, until the move count or status changes; the AI replies on its
 * own thread, so waits poll real time. The tests cover a game against the AI under the
 * don't-connect-four rule, two players with undo and recreation, and a riddle that is first failed
 * and then solved.
 */
package com.syneza.veltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.syneza.veltetra.riddles.ui.RiddlesChooser;

import analytics.PlayStats;
import riddle.Riddle;
import riddle.RiddleManager;

@RunWith(RobolectricTestRunner.class)
public class InGameActivityTest {
    @Before
    public void newProcess() {
        Singletons.clear();
    }

    /**
     * One offscreen canvas is shared by every wait, because the board only needs somewhere to draw
     * its animation frames.
     */
    private static final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    /** Picks a row of the option dialog that the button opens. */
    static void pick(CustomizeActivity setup, int buttonId, int which) {
        // The click opens an AlertDialog, and the latest one is taken to be it; which is the row
        // index in its list.
        setup.findViewById(buttonId).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /** Play on the custom game screen, and the game screen it starts. */
    static ActivityController<InGameActivity> play(CustomizeActivity setup) {
        // The play button only starts an intent, so the game screen is built here from that intent
        // and taken through setup.
        setup.findViewById(R.id.customizePlayButton).performClick();
        Intent started = shadowOf(setup).getNextStartedActivity();
        return Robolectric.buildActivity(InGameActivity.class, started).setup();
    }

    static GameState game(InGameActivity activity) throws Exception {
        // Reads the private gameState field by reflection, the same way CustomizeActivityTest does
        // for its preview.
        Field field = InGameActivity.class.getDeclaredField("gameState");
        field.setAccessible(true);
        return (GameState) field.get(activity);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(InGameActivity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The end-of-game panel's info line (0), play-again (1), difficulty (2) or puzzles (3). */
    static View panel(InGameActivity activity, int child) {
        return ((ViewGroup) activity.findViewById(R.id.endOfGameView)).getChildAt(child);
    }

    /**
     * Runs the main looper and the board's animation frames until the condition holds, waiting
     * for the AI's thread at most 20 s.
     */
    static void await(InGameActivity activity, BooleanSupplier condition) throws InterruptedException {
        View board = activity.findViewById(R.id.board);
        // Each round advances the looper by 33 ms, about one frame, then sleeps 5 ms so the AI
        // thread can run; a 20 s wall-clock deadline bounds the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            board.draw(canvas);
            Thread.sleep(5);
        }
        // Re-checking after the loop turns a timeout into an assertion failure instead of a silent
        // return.
        assertTrue(condition.getAsBoolean());
    }

    /** A tap on a column, and its drop animated to its end. */
    static void tap(InGameActivity activity, int column) throws Exception {
        GameState game = game(activity);
        // The move count is read before the tap because a move is only counted once its drop has
        // run. A refused tap never changes it, so tap() would time out; refused taps call
        // onColumnTapped directly instead.
        int moves = game.getMoveCount();
        activity.onColumnTapped(column);
        await(activity, () -> game.getMoveCount() != moves);
    }

    /** The human's turn again, or the end, after the AI's reply. */
    static void awaitReply(InGameActivity activity, GameState.Player human) throws Exception {
        GameState game = game(activity);
        // Returns once the game has ended or the given side is to move again.
        await(activity, () -> game.getStatus() == GameState.Status.FINISHED || game.getCurrentPlayer() == human);
    }

    @Test
    public void aGameAgainstTheAiFromPlayEndsWithItsResultRecorded() throws Exception {
        CustomizeActivity setup = Robolectric.setupActivity(CustomizeActivity.class);
        // Row 1 of each list picks the AI as opponent, the second side choice and rule variant 1,
        // which is checked below.
        pick(setup, R.id.CustomizeVsButton, 1);
        pick(setup, R.id.CustomizeSideButton, 1);
        pick(setup, R.id.CustomizeRulesButton, 1);
        InGameActivity activity = play(setup).get();
        GameState game = game(activity);
        assertEquals(1, game.getVariant());
        assertEquals("Player 1", text(activity, R.id.p1L1));
        assertEquals("AI", text(activity, R.id.p2L1));

        // Whoever lines up four loses: the player keeps to the left, where its own discs soon
        // make a line.
        while (game.getStatus() != GameState.Status.FINISHED) {
            // Always plays the leftmost column with room, so the player's discs gather on the
            // left.
            int column = 0;
            while (!game.canPlay(column))
                column++;
            tap(activity, column);
            if (game.getStatus() == GameState.Status.FINISHED)
                break;
            // A second tap while the AI is thinking is refused with a toast and must not add a
            // move.
            activity.onColumnTapped(column);
            assertEquals("It is not your turn", ShadowToast.getTextOfLatestToast());
            awaitReply(activity, GameState.Player.PLAYER_1);
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.endOfGameView).getVisibility());
        boolean won = game.getWinner() == GameState.Player.PLAYER_1;
        // The info line gives the score and, in brackets, the number of games played.
        assertEquals(won ? "1 - 0 (1)" : "0 - 1 (1)", text(panel(activity, 0)));
        assertEquals(won ? "Play again" : "Try again", text(panel(activity, 1)));
        // Against the novice a loss offers no easier AI, but the riddles.
        assertEquals(won ? View.VISIBLE : View.GONE, panel(activity, 2).getVisibility());
        assertEquals(won ? View.GONE : View.VISIBLE, panel(activity, 3).getVisibility());
        // The result is stored asynchronously, so the test waits until the stats row for this mode
        // exists before reading it.
        await(activity, () -> VelteTraApplication.getInstance().getDatabase().getPlayStatsByName("mode.ai.avoid.easier") != null);
        PlayStats stats = VelteTraApplication.getInstance().getDatabase().getPlayStatsByName("mode.ai.avoid.easier");
        assertEquals(won ? 1 : 0, stats.getWins());
        assertEquals(won ? 0 : 1, stats.getLosses());

        // After a win the difficulty button leads back to the custom-game screen; after a loss the
        // puzzles button opens the riddle chooser.
        panel(activity, won ? 2 : 3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(won ? CustomizeActivity.class.getName() : RiddlesChooser.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void twoPlayersTakeTurnsUndoOneMoveAndKeepTheGameOnRotation() throws Exception {
        CustomizeActivity setup = Robolectric.setupActivity(CustomizeActivity.class);
        // Row 0 of the opponent list is two players on one device.
        pick(setup, R.id.CustomizeVsButton, 0);
        ActivityController<InGameActivity> controller = play(setup);
        InGameActivity activity = controller.get();
        assertEquals("Player 1 to move", text(activity, R.id.infoText));
        // Six drops fill column 0, so a column holds 6 discs.
        for (int column : new int[]{0, 0, 0, 0, 0, 0})
            tap(activity, column);
        // Called directly rather than through tap(), because the refused move never changes the
        // count tap() waits on.
        activity.onColumnTapped(0);
        assertEquals("This column is full", ShadowToast.getTextOfLatestToast());
        // After 11 moves player 2 is to move; the undo below removes player 1's last drop in
        // column 1.
        for (int column : new int[]{1, 2, 1, 2, 1})
            tap(activity, column);
        assertEquals("Player 2 to move", text(activity, R.id.infoText));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.undo));
        assertEquals("0,0,0,0,0,0,1,2,1,2", game(activity).getMoves());
        assertEquals("Player 1 to move", text(activity, R.id.infoText));

        // Recreation must restore the same move list, so the game survives a rotation.
        controller.recreate();
        activity = controller.get();
        assertEquals("0,0,0,0,0,0,1,2,1,2", game(activity).getMoves());
        // Player 1 now drops in column 1 a third and a fourth time, while player 2 plays column 3,
        // giving player 1 four in a column.
        tap(activity, 1);
        tap(activity, 3);
        tap(activity, 1);
        assertEquals("Player 1 wins!", text(activity, R.id.infoText));
        assertEquals("1 - 0 (1)", text(panel(activity, 0)));
        assertEquals("Play against the AI", text(panel(activity, 2)));

        // Play again swaps the sides (the default side pick alternates) on an empty board.
        panel(activity, 1).performClick();
        // Play again clears the board; with the sides swapped, the first name slot now shows
        // Player 2.
        assertEquals("", game(activity).getMoves());
        assertEquals("Player 2", text(activity, R.id.p1L1));
        assertEquals(View.GONE, activity.findViewById(R.id.endOfGameView).getVisibility());
        // An undo on an empty board is refused with a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.undo));
        assertEquals("There is no move to undo", ShadowToast.getTextOfLatestToast());
    }

    @After
    public void forgetRiddles() throws Exception {
        // Solving riddle A1 flags it in the RiddleManager instance; clearing the private flagged
        // field by reflection keeps it unsolved for later tests.
        Field flagged = Riddle.class.getDeclaredField("flagged");
        flagged.setAccessible(true);
        flagged.set(RiddleManager.getInstance(RuntimeEnvironment.getApplication()).findById("A1"), false);
    }

    @Test
    public void aRiddleFailedOffersTryAgainAndWonWithinItsMovesIsSolved() throws Exception {
        RiddlesChooser chooser = Robolectric.setupActivity(RiddlesChooser.class);
        ViewGroup grid = chooser.findViewById(R.id.riddle_recycler_view);
        // The first cell of the riddle grid is riddle A1, which starts from moves 1,5,3,5 with a
        // budget of 2 moves.
        grid.getChildAt(0).performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        InGameActivity activity = Robolectric.buildActivity(InGameActivity.class, started).setup().get();
        GameState game = game(activity);
        assertEquals("1,5,3,5", game.getMoves());
        assertEquals("Riddle A1. Moves to win: 2 (left: 2)", text(activity, R.id.infoText));

        // A first move the solution answers, then a second that does not win: the budget is spent.
        tap(activity, 6);
        // The riddle's scripted reply to 6 is 4, and the next move, 0, does not win, so the
        // two-move budget is used up.
        awaitReply(activity, GameState.Player.PLAYER_1);
        assertEquals("1,5,3,5,6,4", game.getMoves());
        tap(activity, 0);
        assertEquals("Not solved", text(panel(activity, 0)));
        assertEquals("Try again", text(panel(activity, 1)));
        panel(activity, 1).performClick();
        // Try again resets to the riddle's starting moves, not to an empty board.
        assertEquals("1,5,3,5", game.getMoves());

        // Playing 2, then 4 after the reply, wins within the budget and marks A1 solved.
        tap(activity, 2);
        awaitReply(activity, GameState.Player.PLAYER_1);
        tap(activity, 4);
        assertEquals("Solved!", text(panel(activity, 0)));
        assertTrue(RiddleManager.getInstance(activity).findById("A1").isSolved());
        assertEquals("Next riddle", text(panel(activity, 1)));
        panel(activity, 1).performClick();
        // Next riddle replaces the move list with the next riddle's start and hides the end panel.
        assertEquals("5,6,2,6,6,5,0,0", game.getMoves());
        assertEquals(View.GONE, activity.findViewById(R.id.endOfGameView).getVisibility());
    }
}
