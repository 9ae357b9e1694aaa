/*
 * Stand-in for a Google Play services internal (the base of the listener-unregistering call) used
 * by the copies of Play services code in src/main/java/unnamed, which nothing in the app reaches:
 * only the members they call, no behaviour.
 */
package unnamed;

abstract class RegistrationTask<T> {
    protected final TaskCompletionSource<T> completionSource;

    RegistrationTask(int statusCode, TaskCompletionSource<T> completionSource) {
        this.completionSource = completionSource;
    }

    public abstract void onConnectionChanged(ResultData result, boolean connected);

    public abstract void unregisterListener(ApiCallbackSource<?> source);
}
