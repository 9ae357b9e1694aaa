/*
 * Checked exception that carries a message, a cause, and the ConnectionState at the time it was
 * raised.
 */
package unnamed;

public class ReaderException
        extends java.lang.Exception {
    private ConnectionState state;

    public ReaderException(ConnectionState state, String message, Exception exception) {
        super(message, exception);
        this.state = state;
    }

}
