/*
 * Stand-in for a Google Play services internal (the holder that binds a client's callbacks to its
 * connection) used by the copies of Play services code in src/main/java/unnamed, which nothing in
 * the app reaches: only the members they call, no behaviour.
 */
package unnamed;

public interface CallbackBinder {
    void bind(ClientConnectionHandler<?> handler);
}
