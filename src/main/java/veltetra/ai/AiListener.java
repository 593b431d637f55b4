/*
 * Receives a chosen move, progress fractions, or a finish without a move from an AI run.
 */
package veltetra.ai;

public interface AiListener {
    void onMoveChosen(AiController controller, int move);

    void onProgress(AiController controller, float progress);

    void onDone(AiController controller);
}
