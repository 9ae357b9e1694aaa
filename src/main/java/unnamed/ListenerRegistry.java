package unnamed;

import java.util.EventListener;

/**
 * Keeps the listeners that EmbiCoreApi is given.
 */
public interface ListenerRegistry {
    void addListener(EventListener listener);
}
