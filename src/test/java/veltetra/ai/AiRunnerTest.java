/*
 * Robolectric tests of AiRunner: each request is built with a random seed, a GameState, a
 * difficulty and a recording listener, then started on its own single-thread executor and waited
 * for, and it must end in exactly one listener call. The tests check that each level in each of
 * four variants, plus the demo and riddle levels, answers a playable column. They also check that
 * HARD plays the winning or blocking column, that a preset move is returned as given, and that a
 * cancelled request ends without a move.
 */
package veltetra.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syneza.veltetra.GameState;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiRunnerTest {
    private static final AiPlayer.Difficulty[] LEVELS = {AiPlayer.Difficulty.DUMB, AiPlayer.Difficulty.EASY,
            AiPlayer.Difficulty.NORMAL, AiPlayer.Difficulty.ADVANCED, AiPlayer.Difficulty.HARD};

    /** What the listener heard: the move, or null after onDone. */
    private static class Answer implements AiListener {
        /**
         * Boxed so that it stays null when the request ends through onDone instead of
         * onMoveChosen.
         */
        Integer move;
        /**
         * Counts both onMoveChosen and onDone; ask demands exactly 1, so a request that answers
         * twice or not at all fails.
         */
        int calls;

        @Override
        public void onMoveChosen(AiController controller, int move) {
            this.move = move;
            calls++;
        }

        @Override
        public void onProgress(AiController controller, float progress) {}

        @Override
        public void onDone(AiController controller) {
            calls++;
        }
    }

    /** Runs one request on an executor thread, as the game screens do. */
    private static Answer ask(GameState game, AiPlayer.Difficulty difficulty, int presetMove, boolean cancel) throws Exception {
        Answer answer = new Answer();
        AiRunner runner = new AiRunner(new Random().nextLong(), game, difficulty, answer, 0);
        if (presetMove >= 0)
            runner.setMove(presetMove);
        if (cancel)
            runner.cancel();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // get waits until start has returned and rethrows anything it threw, so the listener must
        // have been called by then for the count check below to pass.
        executor.submit(runner::start).get();
        executor.shutdown();
        assertEquals(1, answer.calls);
        return answer;
    }

    private static GameState game(String moves, int variant) {
        GameState game = new GameState();
        game.setup(6, 7, moves, 1, variant);
        return game;
    }

    @Test
    public void everyLevelOfEveryVariantAnswersALegalMove() throws Exception {
        for (int variant = 0; variant < 4; variant++)
            for (AiPlayer.Difficulty level : LEVELS) {
                GameState game = game("3,3,2,4,4,2", variant);
                int move = ask(game, level, -1, false).move;
                assertTrue(level + " in variant " + variant + " played " + move, game.canPlay(move));
            }
        GameState demo = new GameState(7, 9);
        assertTrue(demo.canPlay(ask(demo, AiPlayer.Difficulty.DEMO, -1, false).move));
        GameState riddle = game("3,3,2", 0);
        assertTrue(riddle.canPlay(ask(riddle, AiPlayer.Difficulty.SPECIAL_FOR_RIDDLES_NORMAL, -1, false).move));
        GameState popRiddle = game("3,3,2", 3);
        assertTrue(popRiddle.canPlay(ask(popRiddle, AiPlayer.Difficulty.SPECIAL_FOR_RIDDLES_POP_OUT, -1, false).move));
    }

    @Test
    public void hardTakesTheWinAndBlocksTheOpponentsFour() throws Exception {
        for (int variant : new int[]{0, 2, 3}) {
            // PLAYER_1 to move with three in column 5; then PLAYER_2 to move against it.
            assertEquals(Integer.valueOf(5), ask(game("5,1,5,1,5,2", variant), AiPlayer.Difficulty.HARD, -1, false).move);
            // Five moves leave the second player to move, so 5 is the one column that stops the
            // first player's fourth disc there.
            assertEquals(Integer.valueOf(5), ask(game("5,1,5,1,5", variant), AiPlayer.Difficulty.HARD, -1, false).move);
        }
    }

    @Test
    public void aPresetReplySkipsTheSearchAndACancelledRequestEndsWithoutAMove() throws Exception {
        assertEquals(Integer.valueOf(6), ask(game("", 0), AiPlayer.Difficulty.SPECIAL_FOR_RIDDLES_NORMAL, 6, false).move);
        // The request is cancelled before it starts, so the one call counted must be onDone.
        assertNull(ask(game("", 0), AiPlayer.Difficulty.HARD, -1, true).move);
    }
}
