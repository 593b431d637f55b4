/*
 * Linear interpolation: b plus c times t over d.
 */
package ads;

public class LinearEasing {
    public static float linear(float t, float b, float c, float d) {
        return (c * t / d) + b;
    }
}
