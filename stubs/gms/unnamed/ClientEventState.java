/*
 * Stand-in for a Google Play services internal (GmsClientEventManager.GmsClientEventState;
 * ServiceClient named it ClientInfo, the name of the app's own SOAP class) used by the copies of
 * Play services code in src/main/java/unnamed, which nothing in the app reaches: only the members
 * they call, no behaviour.
 */
package unnamed;

interface ClientEventState {
}
