package abs.la.activity.adapters.draganddrop;

/**
 * Notified when the active pointer is released during a drag, never when the gesture is cancelled.
 */
public interface DropListener {

	/**
     * Called when a drop occurred, that is when a view has been moved to a new
     * position.
     */
    public void onDrop();
	
}
