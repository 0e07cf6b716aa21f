/*
 * Receives the module's RtcTime or confirms its clock configuration; errors via BleError.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.csm.RtcTime;

public interface SdkRtcTimeCallback extends SdkBleErrorCallback {
    void onRtcTimeRevoked(RtcTime rtcTime);

    void onRtcConfigured();
}
