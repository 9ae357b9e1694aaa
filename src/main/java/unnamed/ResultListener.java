package unnamed;

/**
 * Callback that is handed each ReaderResponse delivered to it.
 */
public interface ResultListener {

    public void onResult(final ReaderResponse response);
}
