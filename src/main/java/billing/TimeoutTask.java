/*
 * When run, checks the watched Future: if it is still pending, cancels it with interruption,
 * passes a message to zzc.zzn, then runs the optional onTimeout callback.
 */
package billing;

import com.google.android.gms.internal.play_billing.zzc;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.onTimeout = runnable;
    }

    @Override
    public final void run() {
        Runnable runnable = this.onTimeout;
        Future future = this.future;
        // A future that is already done or cancelled is left alone, and onTimeout is skipped.
        if (!future.isDone() && !future.isCancelled()) {
            future.cancel(true);
            zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
