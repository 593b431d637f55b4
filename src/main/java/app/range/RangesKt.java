package app.range;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;

class RangesKt extends RangeChecks {

    public static int coerceAtLeast(int value, int minimumValue) {
        if (value < minimumValue) {
            return minimumValue;
        }
        return value;
    }

    public static int coerceAtMost(int value, int maximumValue) {
        if (value > maximumValue) {
            return maximumValue;
        }
        return value;
    }

    /**
     * Inverted bounds throw even when the value lies between them. For example, coerceIn(5, 10, 0)
     * throws.
     */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue
                    + " is less than minimum " + minimumValue + ".");
        }
        if (value < minimumValue) {
            return minimumValue;
        }
        if (value > maximumValue) {
            return maximumValue;
        }
        return value;
    }

    /**
     * Returns a progression from the first argument down to the second, with step -1.
     */
    public static IntProgression downTo(int from, int to) {
        return IntProgression.Companion.fromClosedRange(from, to, -1);
    }

    /**
     * Returns a progression over the same bounds with the given positive step, keeping the direction.
     */
    public static IntProgression step(IntProgression progression, int step) {
        Intrinsics.checkNotNullParameter(progression, "<this>");
        // The step must be positive. A step of zero or less throws through RangeChecks.
        RangeChecks.checkStepIsPositive(step > 0, step);
        // The sign comes from the original progression. Stepping downTo(10, 1) by 3 gives step -3,
        // so the values are 10, 7, 4, 1.
        return IntProgression.Companion.fromClosedRange(progression.getFirst(), progression.getLast(), progression.getStep() > 0 ? step : -step);
    }

    /**
     * Returns the range from the first argument up to, but not including, the second.
     */
    public static IntRange until(int a, int b) {
        // Without this check, b - 1 would wrap to Integer.MAX_VALUE and give a huge range instead
        // of an empty one.
        if (b <= Integer.MIN_VALUE) return IntRange.Companion.getEmpty();
        // For example, until(1, 4) gives 1..3, and until(4, 4) gives the empty 4..3.
        return new IntRange(a, b - 1);
    }
}
