/*
 * Declares an abstract receiver of integer event codes, together with a static, weakly keyed map
 * from objects to instances and a lock object.
 */
package unnamed;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class WeakRegistry {
    private static final Map<Object, WeakRegistry> registry = new WeakHashMap<Object, WeakRegistry>();
    private static final Object mutex = new Object();

    /**
     * Receives an event code.
     */
    public abstract void onEvent(final int event);

}
