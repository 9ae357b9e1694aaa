package unnamed;

import java.util.Observable;

/**
 * The observable side of a byte stream: StreamProcessor hands it the bytes of each reply it finds.
 */
public abstract class ObservableStream extends Observable {
    public abstract void handleBytes(byte[] bytes);
}
