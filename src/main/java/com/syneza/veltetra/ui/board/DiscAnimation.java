/*
 * Base of timed disc animations; the callback runs only when the owner calls runCallback.
 */
package com.syneza.veltetra.ui.board;

class DiscAnimation {

    final Disc disc;
    final long duration;
    boolean finished = false;
    long elapsed;
    private Runnable callback;

    public DiscAnimation(Disc disc, long duration) {
        this.disc = disc;
        this.duration = duration;
    }

    public void advance(long delta) {
        if (finished) {
            return;
        }
        elapsed += delta;
        update();
        // Marked after update, so the last update already sees elapsed at or past duration and can
        // set final values; later advances return early.
        markFinished();
    }

    public void update() {
        // to be overriden
    }

    void markFinished() {
        if (!finished && elapsed >= duration) {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    void runCallback() {
        if (callback != null) {
            callback.run();
        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
