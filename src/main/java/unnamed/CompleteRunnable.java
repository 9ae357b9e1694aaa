/*
 * A Runnable posted to an executor that hands one completed task to a wrapper's listener.
 */
package unnamed;

final class CompleteRunnable implements Runnable
{

    private Task task;
    private OnCompleteListenerWrapper wrapper;
	CompleteRunnable(OnCompleteListenerWrapper wrapper, Task task){
		this.wrapper = wrapper;
		this.task = task;
	}
    @SuppressWarnings ("unchecked")
    @Override
    public final void run()
    {
        // Synchronize on lock to ensure ordering of listeners.
        synchronized (wrapper.lock) {
            // Rechecked under the wrapper's lock, because the listener field is non-final and may
            // be null by the time this runs.
            if (wrapper.listener != null) {
                wrapper.listener.onComplete(task);
            }
        }
    }
}
