package ui.callback;

import core.ResultCallback;

/**
 * A callback that combines two inputs into a single result.
 */
public interface BiMapper<P1, P2, R> extends ResultCallback<R> {

    R combine(P1 p1, P2 p2);
}
