/*
 * Runs one AI move request on the calling thread and reports the outcome to an AiListener. start
 * picks an engine from the difficulty and, for most levels, the game's variant. It then either
 * uses a move preset through setMove or blocks in the engine's play, which calls back into
 * setProgress. The answer is held back until minDelayMillis have passed, unless that wait is
 * interrupted. cancel sets a volatile flag and forwards to the engine, and the listener then gets
 * onDone instead of a move.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.concurrent.TimeUnit;
import diagnostics.Diagnostics;

public class AiRunner implements AiController {
    private final AiPlayer.Difficulty difficulty;
    private final long seed;
    private final GameState game;
    private final int minDelayMillis;
    private final AiListener callback;
    private boolean responded;
    /**
     * Volatile so that a cancel made from another thread is seen by start and by finish.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because cancel reads it while start may be assigning it.
     */
    private volatile AiPlayer ai;
    /**
     * -1000 means no preset. start skips the search only for a non-negative value, so a negative
     * move passed to setMove still runs the search.
     */
    private int presetMove;
    /**
     * Taken at the top of start. It gates progress reports and sets the base for the minimum
     * delay.
     */
    private long startTime;

    public AiRunner(long seed, GameState game, AiPlayer.Difficulty difficulty, AiListener callback, int minDelayMillis) {
        this.seed = seed;
        this.game = game;
        this.responded = false;
        this.cancelled = false;
        this.difficulty = difficulty;
        this.callback = callback;
        this.minDelayMillis = minDelayMillis;
        this.presetMove = -1000;
    }

    private void finishWithoutMove() {
        this.finish(false, 0);
    }

    private void finishWithMove(int move) {
        this.finish(true, move);
    }

    /**
     * Only a move from a run that was not cancelled reaches onMoveChosen. A move that arrives
     * after cancel, and every finish without a move, is reported as onDone. With a null callback
     * nothing is reported.
     */
    private void finish(boolean hasMove, int move) {
        this.responded = true;
        if (this.callback != null) {
            if (hasMove && !this.cancelled) {
                this.callback.onMoveChosen(this, move);
            } else if (hasMove && this.cancelled) {
                this.callback.onDone(this);
            } else {
                this.callback.onDone(this);
            }
        }

    }

    @Override
    public void setMove(int move) {
        this.presetMove = move;
    }

    @Override
    public void setProgress(float progress) {
        // startTime is set only in start(), so after the first second every call is
        // forwarded.
        long now = System.nanoTime();
        // Progress is only reported once the search has been running for at least a second
        if (now - this.startTime >= TimeUnit.SECONDS.toNanos(1L) && this.callback != null) {
            this.callback.onProgress(this, progress);
        }

    }

    @Override
    public void start() {
        // Set before the engine is built, so construction time counts toward both the one-second
        // progress gate and the minimum delay.
        this.startTime = System.nanoTime();
        // Variants 1, 2 and 3 select VelteTraAi, AlphaBetaAi and ConnectFourAi. Any other variant
        // falls back to MinimaxPlayer, or to MinimaxAi for HARD. NORMAL and ADVANCED pass the same
        // level 4 to the variant engines. DEMO and both riddle levels ignore the variant. A null
        // difficulty throws NullPointerException at this switch.
        switch (this.difficulty) {
            case DEMO:
                this.ai = new ThreatAi(1, this.game, true);
                break;
            case DUMB:
                if (this.game.getVariant() == 1) {
                    this.ai = new VelteTraAi(0, this.game, true);
                } else if (this.game.getVariant() == 2) {
                    this.ai = new AlphaBetaAi(0, this.game, true);
                } else if (this.game.getVariant() == 3) {
                    this.ai = new ConnectFourAi(0, this.game, true);
                } else {
                    this.ai = new MinimaxPlayer(MinimaxPlayer.Difficulty.BABY, this.game, true);
                }
                break;
            case EASY:
                if (this.game.getVariant() == 1) {
                    this.ai = new VelteTraAi(1, this.game, true);
                } else if (this.game.getVariant() == 2) {
                    this.ai = new AlphaBetaAi(1, this.game, true);
                } else if (this.game.getVariant() == 3) {
                    this.ai = new ConnectFourAi(1, this.game, true);
                } else {
                    this.ai = new MinimaxPlayer(MinimaxPlayer.Difficulty.EASY, this.game, true);
                }
                break;
            case NORMAL:
                if (this.game.getVariant() == 1) {
                    this.ai = new VelteTraAi(4, this.game, true);
                } else if (this.game.getVariant() == 2) {
                    this.ai = new AlphaBetaAi(4, this.game, true);
                } else if (this.game.getVariant() == 3) {
                    this.ai = new ConnectFourAi(4, this.game, true);
                } else {
                    this.ai = new MinimaxPlayer(MinimaxPlayer.Difficulty.NORMAL, this.game, true);
                }
                break;
            case ADVANCED:
                if (this.game.getVariant() == 1) {
                    this.ai = new VelteTraAi(4, this.game, true);
                } else if (this.game.getVariant() == 2) {
                    this.ai = new AlphaBetaAi(4, this.game, true);
                } else if (this.game.getVariant() == 3) {
                    this.ai = new ConnectFourAi(4, this.game, true);
                } else {
                    this.ai = new MinimaxPlayer(MinimaxPlayer.Difficulty.ADVANCED, this.game, true);
                }
                break;
            case HARD:
                if (this.game.getVariant() == 1) {
                    this.ai = new VelteTraAi(6, this.game, true);
                } else if (this.game.getVariant() == 2) {
                    this.ai = new AlphaBetaAi(6, this.game, true);
                } else if (this.game.getVariant() == 3) {
                    this.ai = new ConnectFourAi(6, this.game, true);
                } else {
                    this.ai = new MinimaxAi(6, this.game, true);
                }
                break;
            case SPECIAL_FOR_RIDDLES_NORMAL:
                // With randomize false, MinimaxAi keeps its fixed weights and column order, so the
                // same position gives the same move.
                this.ai = new MinimaxAi(5, this.game, false);
                break;
            case SPECIAL_FOR_RIDDLES_POP_OUT:
                this.ai = new ConnectFourAi(5, this.game, false);
        }

        // A cancel that came before the engine existed could not forward to it, so the flag is
        // checked here and no search runs.
        if (this.cancelled) {
            this.finishWithoutMove();
        } else {
            try {
                // A preset move is used without searching, although the engine was still
                // constructed above.
                int move = this.presetMove;
                if (move < 0) {
                    move = this.ai.play(this.game, this);
                }

                System.gc();
                // Example: minDelayMillis 800 and a 300 ms search give a 500 ms sleep; a search of
                // 800 ms or more gives no sleep.
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startTime);
                // Enforce a minimum response time so the AI does not answer instantly
                if (elapsedMillis < this.minDelayMillis) {
                    try {
                        // An interrupt ends the wait early, and the move is still reported.
                        Thread.sleep(this.minDelayMillis - elapsedMillis);
                    } catch (InterruptedException ignored) {
                    }
                }

                // If cancel arrived during a play that still returned normally, finish reports
                // onDone instead of this move.
                this.finishWithMove(move);
            } catch (InterruptedException e) {
                Diagnostics.log("AI", "AI request canceled");
                this.finishWithoutMove();
            }

        }
    }

    @Override
    public void cancel() {
        // Only the first call acts; later calls do nothing.
        if (!this.cancelled) {
            this.cancelled = true;
            if (this.ai != null) {
                this.ai.cancel();
            }
        }

    }
}
