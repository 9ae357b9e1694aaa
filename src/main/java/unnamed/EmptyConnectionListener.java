/*
 * A ConnectionListener implementation that declares no members of its own.
 */
package unnamed;

public final class EmptyConnectionListener implements ConnectionListener {
}
