/*
 * Stand-in for a Google Play services internal (the sign-in coordinator) used by the copies of
 * Play services code in src/main/java/unnamed, which nothing in the app reaches: only the members
 * they call, no behaviour.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

final class AuxiliaryConnector {
    AuxiliaryConnector(Context context, Handler handler, ClientConfig config,
            ApiMethod.ClientFactory<? extends AuxiliaryClient, AuxiliaryOptions> factory) {
    }
}
