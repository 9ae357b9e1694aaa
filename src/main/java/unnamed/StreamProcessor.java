package unnamed;

/**
 * Splits bytes read from a port into packets and hands them to the observable stream.
 */
public interface StreamProcessor {
    void process(byte[] incoming, ObservableStream obs);
}
