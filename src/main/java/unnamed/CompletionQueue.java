/*
 * Holds pending completion handlers and runs them against a finished task. Only one thread drains
 * at a time, while other threads may keep enqueuing.
 */
package unnamed;

import android.support.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

final class CompletionQueue<TResult>
{

    private final Object lock = new Object();

    private Queue<CompletionHandler<TResult>> queue;

    private boolean draining;

    public final void drain(@NonNull
    Task<TResult> task)
    {
        synchronized (lock) {
            // Returns when nothing has been queued yet, or when another thread is already looping
            // below; that thread also picks up newly added handlers.
            if (queue == null || draining) {
                return;
            }
            draining = true;
        }
        while (true) {
            final CompletionHandler<TResult> handler;
            synchronized (lock) {
                // Poll under the lock, but run the handler outside of it
                handler = queue.poll();
                if (handler == null) {
                    draining = false;
                    return;
                }
            }
            // Runs outside the lock so other threads can enqueue meanwhile; each polled handler
            // has been removed, so it runs once.
            handler.handle(task);
        }
    }

    public final void enqueue(@NonNull
    CompletionHandler<TResult> handler)
    {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<CompletionHandler<TResult>>();
            }
            queue.add(handler);
        }
    }
}
