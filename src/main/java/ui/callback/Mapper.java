package ui.callback;

import core.ResultCallback;

/**
 * A callback that turns one input into its result.
 */
public interface Mapper<P1, R> extends ResultCallback<R> {

    R map(P1 p1);
}
