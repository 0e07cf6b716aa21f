package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.CalleBexService;

/**
 * Told once the service has been created; the Application implements it to be handed the service.
 */
public interface ServiceStateCallback {
    void onServiceReady(CalleBexService service);
}
