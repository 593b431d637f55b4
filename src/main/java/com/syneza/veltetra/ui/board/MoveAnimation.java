/*
 * Moves a disc from its position at construction to an end point, linearly or, after bounce, with
 * a bounce-out ease, and snaps to the end once the duration has elapsed. An optional end action
 * fires once, the first time the disc reaches the target row or starts moving away from it.
 */
package com.syneza.veltetra.ui.board;

import ads.BounceEasing;
import ads.LinearEasing;

class MoveAnimation extends DiscAnimation {

    final float startX;
    final float startY;
    final float endX;
    final float endY;
    private boolean bouncing = false;
    private float lastDistance;
    private Runnable endAction = null;

    public MoveAnimation(Disc disc, long duration, float endX, float endY) {
        super(disc, duration);
        this.startX = disc.x;
        this.startY = disc.y;
        this.endX = endX;
        this.endY = endY;
        lastDistance = Math.abs(endY - startY);
    }

    private void checkArrival() {
        if (endAction == null) {
            return;
        }

        final float distance = Math.abs(endY - disc.y);
        // Distance growing means the disc has touched the target between frames and is rebounding,
        // so arrival is caught even when no frame lands exactly at distance 0.
        if (distance == 0 || distance > lastDistance) {
            endAction.run();
            endAction = null;
        }

        lastDistance = distance;
    }

    @Override
    public void update() {
        if (elapsed >= duration) {
            disc.x = endX;
            disc.y = endY;
        } else if (bouncing) {
            disc.x = (float)BounceEasing.bounceOut(elapsed, startX, endX - startX, duration);
            disc.y = (float)BounceEasing.bounceOut(elapsed, startY, endY - startY, duration);
        } else {
            disc.x = (float)LinearEasing.linear(elapsed, startX, endX - startX, duration);
            disc.y = (float)LinearEasing.linear(elapsed, startY, endY - startY, duration);
        }
        checkArrival();
    }

    public void setEndAction(Runnable action) {
        this.endAction = action;
    }

    public MoveAnimation bounce() {
        bouncing = true;
        return this;
    }
}
