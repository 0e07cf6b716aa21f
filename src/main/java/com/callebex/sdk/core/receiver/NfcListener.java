/*
 * Receives a vehicle event from an NFC action together with the vehicle synthesis.
 */
package com.callebex.sdk.core.receiver;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.database.VehicleSynthesis;

public interface NfcListener {
    void onNfcAction(EventValue eventValue, VehicleSynthesis vehicleSynthesis);
}
