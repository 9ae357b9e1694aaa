/*
 * Wraps an already constructed client so the api layer hands it out instead of building one.
 * buildClient binds the given connection handler into the callback binder and returns that same
 * client. createConnector builds a fresh AuxiliaryConnector from the stored config and factory.
 * The instance registers itself with the inherited manager at the end of construction.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * Api access that hands out an already built client and creates auxiliary connectors from the
 * given configuration and factory.
 *
 * @param <O> options type of the api
 */
public final class ClientBuilder<O extends ApiMethod.Options>
        extends ApiAccess<O> {

    private final ApiMethod.Client client;

    private final CallbackBinder clientSettings;

    private final ClientConfig sessionHelper;

    private final ApiMethod.ClientFactory<? extends AuxiliaryClient, AuxiliaryOptions> clientBuilderFactory;

    public ClientBuilder(@NonNull Context context,
                            ApiMethod<O> api,
                            Looper clientLooper,
                            @NonNull ApiMethod.Client client,
                            @NonNull CallbackBinder clientSettings,
                            ClientConfig sessionHelper,
                            ApiMethod.ClientFactory<? extends AuxiliaryClient, AuxiliaryOptions>
                                    clientBuilderFactory) {
        super(context, api, clientLooper);
        this.client = client;
        this.clientSettings = clientSettings;
        this.sessionHelper = sessionHelper;
        this.clientBuilderFactory = clientBuilderFactory;
        // Registration comes last, so every field above is already assigned when the manager
        // receives this instance.
        manager.register(this);
    }

    @Override
    public final ApiMethod.Client buildClient(Looper looper,
                                           ClientConnectionHandler<O> callbackHandler) {
        // The looper argument is ignored; each call rebinds the handler and returns the one shared
        // client.
        this.clientSettings.bind(callbackHandler);
        return this.client;
    }

    @Override
    public final AuxiliaryConnector createConnector(Context context,
                                                        Handler handler) {
        // Every call yields a new connector, yet all of them share the same config and factory.
        return new AuxiliaryConnector(context, handler, this.sessionHelper, this.clientBuilderFactory);
    }

    public final ApiMethod.Client getClient() {
        return this.client;
    }
}
