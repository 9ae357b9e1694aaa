/*
 * Stores registered EventListener objects in an unsynchronized list, in registration order. Each
 * registry instance also creates its own single-thread executor.
 */
package unnamed;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadListenerRegistry implements ListenerRegistry {
    private List<EventListener> listeners = new ArrayList<>();
    /**
     * Unlike the frame dispatcher's executor, this one uses the default thread factory, so any
     * thread it starts is non-daemon and keeps the JVM running while alive.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

}
