/*
 * Represents an inclusive int range with step 1 on top of Kotlin's IntProgression, defining
 * emptiness, membership, equality and hashing by the first and last bounds alone; one shared 1..0
 * instance serves as the empty range, reachable statically or through Companion.
 */
package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {

    /**
     * An immutable range of integers from first to last inclusive, with step 1.
     */

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    public static final Companion Companion = new Companion(null);

    /**
     * An empty range of values of type Int.
     */

    public static final IntRange getEmpty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        // Any two empty ranges are equal whatever their bounds, so 5..3 equals 1..0; other
        // IntProgression types never match.
        if (other instanceof IntRange) {
            if (isEmpty() && ((IntRange) other).isEmpty()) return true;
            return getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every empty range hashes to -1 to agree with equals; 2..7 gives 2*31+7 = 69.
        if (isEmpty()) return -1;
        return getFirst() * 31 + getLast();
    }

    @Override
    public boolean isEmpty() { return getFirst() > getLast(); }

    public boolean contains(int value) { return getFirst() <= value && value <= getLast(); }

    public Integer endInclusiveBoxed() {
        return getLast();
    }

    public Integer startBoxed() {
        return getFirst();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    /**
     * 1..0 is empty because first exceeds last, so contains is false for every value.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public final static class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() { }

        public IntRange getEmpty() {
            return IntRange.getEmpty();
        }
    }
}
