package unnamed;

import android.support.annotation.NonNull;

/**
 * Source of a {@link Task} that allows programmatic completion.
 */
public class TaskCompletionSource<TResult>
{
    /**
     * Internal source of results.
     */
    private final TaskImpl<TResult> task = new TaskImpl<TResult>();

    /**
     * Returns the {@link Task} controlled by this source.
     */
    @NonNull
    public Task<TResult> getTask() {
        // Returns the same task on every call, so all callers observe one completion.
        return task;
    }

    /**
     * Sets an exception for the {@link Task}.
     */
    public void setException(@NonNull Exception e) {
        // Only the first completion is accepted. Use trySetException or trySetResult when another
        // caller may complete the task first.
        task.setException(e);
    }

    /**
     * Sets a result for the {@link Task}.
     */
    public void setResult(TResult t) {
        // A null result still completes the task successfully.
        task.setResult(t);
    }

    /**
     * Tries to set an exception for the {@link Task}.
     *
     * @return True if the operation succeeds, or false if the task is already complete.
     */
    public boolean trySetException(@NonNull Exception e) {
        return task.trySetException(e);
    }

    /**
     * Tries to set a result for the {@link Task}.
     *
     * @return True if the operation succeeds, or false if the task is already complete.
     */
    public boolean trySetResult(TResult t) {
        return task.trySetResult(t);
    }
}
