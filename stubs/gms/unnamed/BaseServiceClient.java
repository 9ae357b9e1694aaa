/*
 * Stand-in for a Google Play services internal (BaseGmsClient) used by the copies of Play services
 * code in src/main/java/unnamed, which nothing in the app reaches: only the members they call, no
 * behaviour.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public abstract class BaseServiceClient<T extends IInterface> {
    BaseServiceClient(Context context, Looper looper, ServiceSupervisor supervisor,
            AvailabilityChecker availability, int clientSettingsId, ClientConnectionListener connectedListener,
            ClientFailureListener failedListener, String clientName) {
    }

    public abstract int getMinVersion();

    public abstract Account getAccount();

    protected abstract Set<Scope> getScopes();

    public abstract ApiFeature[] getApiFeatures();
}
