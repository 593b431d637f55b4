/*
 * Computes a bounce-out easing value from four parabolic segments over the normalized time t / d,
 * scaled by the change c and offset by the start b.
 */
package ads;

public class BounceEasing {
    public static float bounceOut(float t, float b, float c, float d) {
        float scaledTime = t / d;
        float eased;
        if (scaledTime < 0.36363637f) {
            eased = 7.5625f * scaledTime * scaledTime;
        } else if (scaledTime < 0.72727275f) {
            scaledTime -= 0.54545456f;
            eased = (7.5625f * scaledTime * scaledTime) + 0.75f;
        } else if (scaledTime < 0.9090909090909091) {
            scaledTime -= 0.8181818f;
            eased = (7.5625f * scaledTime * scaledTime) + 0.9375f;
        } else {
            scaledTime -= 0.95454544f;
            eased = (7.5625f * scaledTime * scaledTime) + 0.984375f;
        }
        // At t = 0 this returns b. At t = d the last branch gives 7.5625 * 0.04545456² + 0.984375
        // ≈ 1, so the result is b + c.
        return (c * eased) + b;
    }
}
