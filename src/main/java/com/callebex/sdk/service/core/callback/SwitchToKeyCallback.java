package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface SwitchToKeyCallback {
    /**
     * @param otaKey the key now in use, or null when it was unknown or not enabled
     */
    void onKeySwitched(OtaKey otaKey);
}
