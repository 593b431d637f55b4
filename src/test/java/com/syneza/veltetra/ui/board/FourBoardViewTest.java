/*
 * Exercises FourBoardView laid out at 480x640 with a listener that counts its callbacks: taps map
 * to columns, and each dropDisc animation reports landing and end. AsyncTasks run inline, and
 * show() idles the main looper so the board's bitmaps are built; layOut() stops before that.
 * runAnimation then draws frames until onAnimationDone fires. A separate test loads disc bitmaps
 * from a BoardTheme and compares their centre pixel with each player's role colour.
 */
package com.syneza.veltetra.ui.board;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syneza.veltetra.GameState;
import com.syneza.veltetra.ui.BoardTheme;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FourBoardViewTest {
    /**
     * Keeps the last tapped column, which is -1 before any tap, and counts calls to onBoardReady
     * and onAnimationDone.
     */
    private static class Events implements FourBoardView.BoardListener {
        int tapped = -1, landed, done;

        @Override
        public void onColumnTapped(int column) {
            tapped = column;
        }

        @Override
        public void onBoardReady() {
            landed++;
        }

        @Override
        public void onAnimationDone() {
            done++;
        }
    }

    private final Events events = new Events();
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));

    /** A board laid out on a 480x640 view, with its bitmaps built and onBoardComputed not yet run. */
    private FourBoardView layOut(GameState game) {
        // AsyncTasks run on the calling thread at once, so the only pending board work is what
        // sits on the main looper until it is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FourBoardView view = new FourBoardView(RuntimeEnvironment.getApplication(), null);
        view.setGameState(game);
        view.setListener(events);
        view.setTouchable(true);
        view.layout(0, 0, 480, 640);
        return view;
    }

    /** A board laid out on a 480x640 view, with its bitmaps built. */
    private FourBoardView show(GameState game) {
        FourBoardView view = layOut(game);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Draws frames 33 ms apart until the running animation reports its end. */
    private void runAnimation(FourBoardView view) {
        // Each frame idles the looper 33 ms and draws once, so the animation advances. The loop is
        // capped at 100 frames, about 3.3 s, and stops once onAnimationDone has fired.
        for (int frame = 0; frame < 100 && events.done == 0; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            view.draw(canvas);
        }
    }

    private void tap(FourBoardView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapReportsTheColumnAndADropLandsAndEnds() {
        GameState game = new GameState(6, 7);
        FourBoardView view = show(game);
        // Seven columns over 480 px are about 68.6 px each: x 470 falls in column 6, and x 10
        // below falls in column 0.
        tap(view, 470, 320);
        assertEquals(6, events.tapped);
        tap(view, 10, 320);
        assertEquals(0, events.tapped);

        // One drop in column 3 should give exactly one landing and one end.
        view.dropDisc(3, true);
        runAnimation(view);
        assertEquals(1, events.landed);
        assertEquals(1, events.done);
    }

    @Test
    public void aMoveAskedBeforeOnBoardComputedRunsDropsOneDisc() {
        // The drop is asked before the looper is idled; the counts show it yields exactly one
        // disc, neither none nor two.
        FourBoardView view = layOut(new GameState(6, 7));
        view.dropDisc(3, true);
        runAnimation(view);
        assertEquals(1, events.landed);
        assertEquals(1, events.done);
    }

    @Test
    public void poppingTheOnlyDiscOfAColumnEndsTheMove() {
        GameState game = new GameState();
        // The same move, 7, is played on two set-ups; each must end with exactly one
        // onAnimationDone.
        game.setup(6, 7, "0,1", 1, 3);
        FourBoardView view = show(game);
        view.dropDisc(7, true);
        runAnimation(view);
        assertEquals(1, events.done);

        game.setup(6, 7, "0,1,0,1", 1, 3);
        view.setGameState(game);
        view.draw(canvas);
        // The counter is reset because runAnimation stops as soon as it is non-zero; left at 1,
        // the second animation would not be run.
        events.done = 0;
        view.dropDisc(7, true);
        runAnimation(view);
        assertEquals(1, events.done);
    }

    @Test
    public void theGrayscaleSkinGivesEachPlayerADiscOfItsOwnColour() {
        int skin = BoardTheme.getSkinId();
        BoardTheme theme = new BoardTheme(100);
        // The skin id is global, so it is put back in finally for the tests that follow.
        try {
            Bitmap disc1 = theme.loadDiscBitmap(RuntimeEnvironment.getApplication().getResources(), BoardTheme.DiscOwner.DISC_PLAYER_1, 8);
            Bitmap disc2 = theme.loadDiscBitmap(RuntimeEnvironment.getApplication().getResources(), BoardTheme.DiscOwner.DISC_PLAYER_2, 8);
            // Pixel (4, 4) is the centre of the 8 px disc.
            assertEquals(theme.getRoleColor(BoardTheme.ColorRole.PLAYER_1), disc1.getPixel(4, 4));
            assertEquals(theme.getRoleColor(BoardTheme.ColorRole.PLAYER_2), disc2.getPixel(4, 4));
        } finally {
            theme.setSkinId(skin);
        }
    }
}
