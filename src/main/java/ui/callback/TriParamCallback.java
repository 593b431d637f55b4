package ui.callback;

import kotlin.Function;

/**
 * Declares three input types but adds no method beyond kotlin.Function.
 */
public interface TriParamCallback<P1, P2, P3, R> extends Function<R> {
}
