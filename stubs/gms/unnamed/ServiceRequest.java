/*
 * Stand-in for a Google Play services internal (GetServiceRequest) used by the copies of Play
 * services code in src/main/java/unnamed, which nothing in the app reaches: only the members they
 * call, no behaviour.
 */
package unnamed;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.Scope;

final class ServiceRequest {
    ServiceRequest(int versionCode, int clientVersion, int connectFlags, String packageName, IBinder binder,
            Scope[] scopes, Bundle extraArgs, Account account, ApiFeature[] features) {
    }
}
