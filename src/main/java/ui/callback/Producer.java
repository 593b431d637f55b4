/*
 * No-argument contract that yields a value of type R when called.
 */
package ui.callback;

import kotlin.Function;

public interface Producer<R> extends Function<R> {

    R produce();
}
