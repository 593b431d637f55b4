/*
 * One-input function contract turning a value into a result of type R.
 */
package ui.callback;

import kotlin.Function;

public interface Mapper<P1, R> extends Function<R> {

    R map(P1 p1);
}
