/*
 * Base for clients bound to a service interface. It adapts the completion listeners into the
 * connection and failure listeners of BaseServiceClient, and it takes the account, client name and
 * scopes from a ClientConfig. Scopes pass through the overridable expandScopes hook once, at
 * construction, and that result is what getScopes later returns.
 */
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public abstract class ServiceClient<T extends IInterface>
        extends BaseServiceClient<T>
        implements ApiMethod.Client, ClientEventState {

    private final ClientConfig settings;

    private final Account account;

    /**
     * Holds the result of expandScopes, which may be a subset of the configured scopes.
     */
    private final Set<Scope> scopes;

    /**
     * Uses the shared supervisor and availability checker for this context; both listeners go
     * through Checks.checkNotNull.
     */
    protected ServiceClient(Context context,
                               Looper looper,
                               int clientSettingsId,
                               ClientConfig clientSettings,
                               CompletionListener.ConnectedListener connectedListener,
                               CompletionListener.FailedListener connectionFailedListener) {
        this(context,
                looper,
                ServiceSupervisor.getInstance(context),
                AvailabilityChecker.getInstance(),
                clientSettingsId,
                clientSettings,
                Checks.checkNotNull(connectedListener),
                Checks.checkNotNull(connectionFailedListener));
    }

    private ServiceClient(Context context,
                               Looper looper,
                               ServiceSupervisor gmsClientSupervisor,
                               AvailabilityChecker apiAvailability,
                               int clientSettingsId,
                               ClientConfig clientSettings,
                               CompletionListener.ConnectedListener connectedListener,
                               CompletionListener.FailedListener connectionFailedListener) {
        // A null listener would be passed on as null instead of wrapped; through the protected
        // constructor both listeners are already checked.
        super(context, looper, gmsClientSupervisor, apiAvailability, clientSettingsId,
                connectedListener == null ? null : new ConnectionCallbacksAdapter(connectedListener),
                connectionFailedListener == null ? null : new ConnectionFailedAdapter(connectionFailedListener),
                clientSettings.getClientName());
        this.settings = clientSettings;
        this.account = clientSettings.getAccount();
        Set<Scope> scopes = clientSettings.getScopes();
        // Subclasses may adjust the configured scopes.
        Set<Scope> expandedScopes = expandScopes(scopes);
        // Every adjusted scope must already be among the configured ones.
        for (Scope expandedScope : expandedScopes) {
            // Example: configured scopes {A, B} with a hook returning {A} are accepted, while a
            // hook returning {A, C} throws, since C was not configured.
            if (!scopes.contains(expandedScope)) {
                throw new IllegalStateException(
                        "Expanding scopes is not permitted, use implied scopes instead");
            }
        }
        this.scopes = expandedScopes;
    }

    /**
     * The default keeps the configured set. Because the constructor calls this method, an override
     * runs before the subclass's own field initialisers.
     */
    @NonNull
    protected Set<Scope> expandScopes(@NonNull Set<Scope> scopes) {
        return scopes;
    }

    @Override
    public final int getMinVersion() {
        // Fixed at -1 for every subclass, because the method is final.
        return -1;
    }

    @Override
    public final Account getAccount() {
        return account;
    }

    @Override
    protected final Set<Scope> getScopes() {
        return scopes;
    }

    @Override
    public ApiFeature[] getApiFeatures() {
        // Each call allocates a new empty array; subclasses may override this to declare features.
        return new ApiFeature[0];
    }
}
