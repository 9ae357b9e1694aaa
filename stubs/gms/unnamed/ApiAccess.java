/*
 * Stand-in for a Google Play services internal (GoogleApi) used by the copies of Play services
 * code in src/main/java/unnamed, which nothing in the app reaches: only the members they call, no
 * behaviour.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class ApiAccess<O> {
    protected Manager manager;

    protected ApiAccess(Context context, ApiMethod<O> api, Looper looper) {
    }

    public abstract ApiMethod.Client buildClient(Looper looper, ClientConnectionHandler<O> handler);

    public abstract AuxiliaryConnector createConnector(Context context, Handler handler);

    /** GoogleApiManager. */
    interface Manager {
        void register(ApiAccess<?> api);
    }
}
