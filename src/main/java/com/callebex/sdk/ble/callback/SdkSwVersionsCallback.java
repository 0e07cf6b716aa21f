/*
 * Receives the module's CSM and BLE software versions as Float, or errors.
 */
package com.callebex.sdk.ble.callback;

public interface SdkSwVersionsCallback extends SdkBleErrorCallback {
    void onSwVersions(Float csmVersion, Float bleVersion);
}
