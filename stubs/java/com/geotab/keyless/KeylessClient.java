package com.geotab.keyless;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * Stand-in for the Geotab keyless SDK's client: a simulated keyless device in the vehicle. It keeps
 * the connection (the token it was opened with), the door lock and the ignition, and answers the
 * delegate on the main thread from that state. An empty token is refused; operations need the
 * connection and its token.
 */
public class KeylessClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AndroidLogger logger;
    private KeylessClientDelegate delegate;
    private String connectedToken;
    private boolean locked = true;
    private boolean ignitionEnabled = false;

    public KeylessClient(Context context, AndroidLogger logger) {
        this.logger = logger;
    }

    public void setDelegate(KeylessClientDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return connectedToken != null;
    }

    public void connect(String token) {
        refuseEmpty(token);
        main.post(() -> {
            connectedToken = token;
            logger.log("connected");
            delegate.onClientConnect(this);
        });
    }

    public void execute(Set<Operation> operations, String token) {
        refuseEmpty(token);
        main.post(() -> {
            if (!isConnected()) {
                delegate.onClientOperationsFailed(operations, Error.NOT_CONNECTED);
            } else if (!connectedToken.equals(token)) {
                delegate.onClientOperationsFailed(operations, Error.INVALID_TOKEN);
            } else {
                for (Operation operation : operations) apply(operation);
                logger.log("locked " + locked + ", ignition enabled " + ignitionEnabled);
                delegate.onClientOperationsSucceed();
            }
        });
    }

    public void disconnect() {
        if (!isConnected()) return;
        connectedToken = null;
        main.post(() -> delegate.onClientDisconnect(this));
    }

    private void apply(Operation operation) {
        switch (operation) {
            case LOCK: locked = true; break;
            case UNLOCK_ALL: locked = false; break;
            case IGNITION_INHIBIT: ignitionEnabled = false; break;
            case IGNITION_ENABLE: ignitionEnabled = true; break;
        }
    }

    private static void refuseEmpty(String token) {
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("Empty keyless token");
    }
}
