/*
 * Queues frame notifications onto one daemon worker thread, so callers of dispatchFrame or
 * dispatchSentFrame return at once. Each call wraps the frame in a notifier Runnable, and the
 * worker runs these one at a time in submission order. Each notifier calls onFrameReceived or
 * onFrameSent on the registered listeners in registration order. The listener list is shared
 * between the registering thread and the worker.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FrameDispatcherImpl implements FrameDispatcher {
    /**
     * The worker thread iterates this list, so listeners should be added before frames start being
     * dispatched.
     */
    private List<FrameListener> listeners = new ArrayList<>();
    private ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Daemon threads do not keep the JVM alive, so notifications still queued at exit may
            // never run.
            t.setDaemon(true);
            return t;
        }
    });

    @Override
    public void addListener(FrameListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchFrame(byte[] frame) {
        executor.execute(new ReceivedFrameNotifier(frame));
    }

    /**
     * Not part of FrameDispatcher, so only code holding the concrete type can report sent frames.
     */
    public void dispatchSentFrame(byte[] frame){
        executor.execute(new SentFrameNotifier(frame));
    }

    public class SentFrameNotifier implements Runnable{
        private byte[] frame;

        public SentFrameNotifier(byte[] frame) {
            // Keeps the caller's array, not a copy, so the caller must not change it after
            // dispatching.
            this.frame = frame;
        }

        @Override
        public void run() {
            // An exception from one listener ends this loop and skips the rest for this frame; the
            // executor then starts a new worker, built by the same daemon factory, for later
            // frames.
            for (FrameListener listener : listeners) {
                listener.onFrameSent(frame);
            }
        }
    }


    public class ReceivedFrameNotifier implements Runnable{
        private byte[] frame;

        public ReceivedFrameNotifier(byte[] frame) {
            this.frame = frame;
        }

        @Override
        public void run() {
            for (FrameListener listener : listeners) {
                listener.onFrameReceived(frame);
            }
        }
    }

}
