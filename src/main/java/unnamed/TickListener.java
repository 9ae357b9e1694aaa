/*
 * Callback that receives each tick's time in onTick and can be reset.
 */
package unnamed;

public interface TickListener {

    public void onTick(final long tickTime);

    public void reset();
}
