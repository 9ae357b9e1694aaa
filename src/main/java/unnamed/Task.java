package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Executor;

/**
 * Represents the result of an asynchronous operation.
 */
public abstract class Task<TResult>
{
    /**
     * Adds a listener that is called on the given {@link Executor} when the task completes.
     * <p>
     * Not supported by default; subclasses override this.
     *
     * @param executor The executor that runs the listener.
     * @param listener The listener to be called.
     * @return This {@link Task}.
     */
    @NonNull
    public Task<TResult> addOnCompleteListener(
            @NonNull Executor executor, @NonNull OnCompleteListener<TResult> listener)
    {
        // Subclasses that do not override this method throw when a listener is added. TaskImpl
        // overrides it and queues the listener for completion.
        throw new UnsupportedOperationException ("addOnCompleteListener is not implemented");
    }

    /**
     * Returns true if this task completed successfully.
     *
     * @return True if the task has completed successfully.
     */
    public abstract boolean isSuccessful();

    /**
     * Returns the exception for a failed task.
     *
     * @return The exception that was thrown or null if there was no exception.
     */
    @Nullable
    public abstract Exception getException();
}
