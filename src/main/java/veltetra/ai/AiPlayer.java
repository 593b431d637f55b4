/*
 * An engine's play returns a chosen move or throws InterruptedException, and cancel asks a running
 * play to stop. Difficulty lists the selectable levels.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;

public interface AiPlayer {
    int play(GameState game, AiController controller) throws InterruptedException;

    void cancel();

    public enum Difficulty {
        DEMO,
        DUMB,
        EASY,
        NORMAL,
        ADVANCED,
        HARD,
        SPECIAL_FOR_RIDDLES_NORMAL,
        SPECIAL_FOR_RIDDLES_POP_OUT;
    }
}
