/*
 * Stand-in for a Google Play services internal (ClientSettings) used by the copies of Play
 * services code in src/main/java/unnamed, which nothing in the app reaches: only the members they
 * call, no behaviour.
 */
package unnamed;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public interface ClientConfig {
    String getClientName();

    Account getAccount();

    Set<Scope> getScopes();
}
