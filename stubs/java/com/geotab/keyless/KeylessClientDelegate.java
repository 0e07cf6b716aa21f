package com.geotab.keyless;

import java.util.Set;

/** Stand-in for the Geotab keyless SDK's delegate, told the outcome of connections and operations. */
public interface KeylessClientDelegate {
    void onClientConnect(KeylessClient client);

    void onClientDisconnect(KeylessClient client);

    void onClientDisconnectedUnexpectedly(KeylessClient client, Error reason);

    void onClientOperationsSucceed();

    void onClientOperationsFailed(Set<? extends Operation> operations, Error reason);
}
