/*
 * Iterates an int progression from first towards last by step, yielding last exactly once and
 * stopping there; a progression empty for its direction starts finished.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {

    private final int last;
    private boolean hasNext;
    private final int step;
    private int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        if (step > 0) {
            this.hasNext = first <= last;
        } else {
            this.hasNext = first >= last;
        }
        this.next = hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public int nextInt() {
        final int value = this.next;
        // Reaching last ends iteration: 1 to 5 step 2 yields 1, 3, 5. An empty start sets next to
        // last, so 5 to 1 step 1 throws at once.
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next += step;
        }
        return value;
    }
}
