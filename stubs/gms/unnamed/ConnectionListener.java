/*
 * Stand-in for the listener interface that EmptyConnectionListener implements (where it comes from
 * is not known; no member of it is called). EmptyConnectionListener is reached by nothing in the app.
 */
package unnamed;

interface ConnectionListener {
}
