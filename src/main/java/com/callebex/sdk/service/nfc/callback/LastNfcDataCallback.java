/*
 * Returns the last NFC event with its vehicle data, or an NfcError such as FEATURE_NOT_AVAILABLE
 * or NO_OPERATION.
 */
package com.callebex.sdk.service.nfc.callback;

import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaVehicleData;

public interface LastNfcDataCallback {
    void onNfcLastData(OtaEvent otaEvent, OtaVehicleData otaVehicleData);

    void onNfcError(NfcError nfcError);
}
