/*
 * Adapts an OnCompleteListener into a CompletionHandler. On completion it posts a CompleteRunnable
 * to the chosen executor, and that runnable calls the listener while holding the shared lock
 * field.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

final class OnCompleteListenerWrapper<TResult> implements CompletionHandler<TResult>
{
    /**
     * Shared with CompleteRunnable, which reads the listener under this same monitor.
     */
    final Object lock = new Object();

    OnCompleteListener<TResult> listener;

    private final Executor executor;

    public OnCompleteListenerWrapper(@NonNull
    Executor executor, @NonNull
    OnCompleteListener<TResult> onCompleteListener)
    {
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    @Override
    public final void handle(@NonNull Task<TResult> task)
    {
        // Skip the callback if the listener has been cleared; otherwise run it on the executor.
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        // Posted after the lock is released; the runnable repeats the null check when it actually
        // runs.
        executor.execute(new CompleteRunnable(this, task));
    }
}
