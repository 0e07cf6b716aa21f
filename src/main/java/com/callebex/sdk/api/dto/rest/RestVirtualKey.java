package com.callebex.sdk.api.dto.rest;

/**
 * A virtual key: the two token halves (hex) and the Bluetooth name of the vehicle module.
 */
public class RestVirtualKey {
    private Integer index;
    private String tokenPart1;
    private String tokenPart2;
    private String bluetoothMacAddress;
    private String bluetoothName;
    private String random;
    private String t2;

    public Integer getIndex() {
        return index;
    }

    public String getTokenPart1() {
        return tokenPart1;
    }

    public String getTokenPart2() {
        return tokenPart2;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getRandom() {
        return random;
    }

    public String getT2() {
        return t2;
    }
}
