/*
 * Fades a disc's alpha linearly from its value at construction to a target alpha over the
 * duration.
 */
package com.syneza.veltetra.ui.board;

import ads.LinearEasing;

class FadeAnimation extends DiscAnimation {

    final int fromAlpha;
    final int toAlpha;

    public FadeAnimation(Disc disc, long duration, int toAlpha) {
        super(disc, duration);
        fromAlpha = disc.alpha;
        this.toAlpha = toAlpha;
    }

    @Override
    public void update() {
        // Set exactly at the end, so the last frame lands on toAlpha.
        if (elapsed >= duration) {
            disc.alpha = toAlpha;
        } else {
            disc.alpha = (int)LinearEasing.linear(elapsed, fromAlpha, toAlpha - fromAlpha, duration);
        }
    }
}
