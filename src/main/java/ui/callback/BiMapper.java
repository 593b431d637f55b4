/*
 * Two-input function contract combining a pair of values into a result.
 */
package ui.callback;

import kotlin.Function;

public interface BiMapper<P1, P2, R> extends Function<R> {

    R combine(P1 p1, P2 p2);
}
