/*
 * Lets an AI run be started, cancelled, given a preset move, and fed progress.
 */
package veltetra.ai;

public interface AiController {
    void setMove(int move);

    void setProgress(float progress);

    void start();

    void cancel();
}
