/*
 * Confirms that the vehicle clock was set, or reports a BLE error.
 */
package com.callebex.sdk.ble.callback;

public interface SdkRtcTimeSetCallback extends SdkBleErrorCallback {
    void onTimeSet();
}
