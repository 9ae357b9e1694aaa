/*
 * A task whose outcome is set once, as a result or an exception, with completion listeners queued
 * until then. Setters record the outcome under the lock, then drain the completion queue outside
 * it. A listener added after completion triggers an immediate drain, so late listeners still run.
 * Only the first outcome is recorded: the set methods call checkNotComplete first, while the try
 * methods return false.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

/**
 * Internal implementation of {@link Task}.
 */
final class TaskImpl<TResult> extends Task<TResult> {

    /**
     * Guards complete, exception and result; the completion queue has its own separate lock.
     */
    private final Object lock = new Object();

    private final CompletionQueue<TResult> completionQueue = new CompletionQueue<TResult>();

    private boolean complete;

    private Exception exception;

    private TResult result;

    private final void checkNotComplete()
    {
        Checks.checkState(!complete, "Task is already complete");
    }

    private final void notifyIfComplete()
    {
        synchronized (lock) {
            // Still pending: the listener waits in the queue for the setter's drain.
            if (!complete) {
                return;
            }
        }

        completionQueue.drain(this);
    }

    @NonNull
    @Override
    public final Task<TResult> addOnCompleteListener(@NonNull
    Executor executor, @NonNull
    OnCompleteListener<TResult> listener)
    {
        completionQueue.enqueue(new OnCompleteListenerWrapper<TResult>(executor, listener));
        notifyIfComplete();
        return this;
    }

    /**
     * @see TaskCompletionSource#setException(Exception)
     */
    public final void setException(@NonNull
    Exception exception) {
        Checks.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            checkNotComplete();

            complete = true;
            this.exception = exception;
        }
        // Drained after leaving the lock, so handlers never run while this task's lock is held.
        completionQueue.drain(this);
    }

    /**
     * @see TaskCompletionSource#setResult(Object)
     */
    public final void setResult(TResult result)
    {
        synchronized (lock) {
            checkNotComplete();

            complete = true;
            this.result = result;
        }
        completionQueue.drain(this);
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            // A null result still counts as success; only an exception or a pending task gives
            // false.
            return complete && exception == null;
        }
    }

    @Nullable
    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /**
     * @see TaskCompletionSource#trySetException(Exception)
     */
    public final boolean trySetException(@NonNull Exception exception) {
        Checks.checkNotNull(exception, "Exception must not be null");
        synchronized (lock) {
            // Already completed: keep the first outcome and leave the queue untouched.
            if (complete) {
                return false;
            }

            complete = true;
            this.exception = exception;
        }
        completionQueue.drain(this);
        return true;
    }

    /**
     * @see TaskCompletionSource#trySetResult(Object)
     */
    public final boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (complete) {
                return false;
            }

            complete = true;
            this.result = result;
        }
        completionQueue.drain(this);
        return true;
    }
}
