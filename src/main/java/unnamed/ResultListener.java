package unnamed;

/**
 * Callback that is handed each CommandResponse delivered to it.
 */
public interface ResultListener {

    public void onResult(final CommandResponse response);
}
