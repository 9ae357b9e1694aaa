/*
 * The callback contract for code that reacts once a task has completed.
 */
package unnamed;

import android.support.annotation.NonNull;

interface CompletionHandler<TResult>
{
    void handle(@NonNull
    Task<TResult> task);
}
