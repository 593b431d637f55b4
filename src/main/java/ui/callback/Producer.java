package ui.callback;

import core.ResultCallback;

/**
 * A callback that builds its result from no inputs.
 */
public interface Producer<R> extends ResultCallback<R> {

    R produce();
}
