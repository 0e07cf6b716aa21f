/*
 * Stores one virtual key: two hex token parts, the module's Bluetooth name and MAC address, and
 * two further values. KeyService lists a key's token rows oldest first by Id, gives out the first
 * and deletes it when consumed. Once no token rows are left, it falls back to the key's reusable
 * virtual key, reached through Key.getVirtualKey.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;

/**
 * The tokens (hex) that open the vehicle module advertising bluetoothName. A row with a key is one of
 * that key's single-use tokens.
 */
public class VirtualKey extends Model {
    private String tokenPart1;
    private String tokenPart2;
    private String bluetoothMacAddress;
    private String bluetoothName;
    private String random;
    private String t2;
    private Key key;

    public String getTokenPart1() {
        return tokenPart1;
    }

    public void setTokenPart1(String tokenPart1) {
        this.tokenPart1 = tokenPart1;
    }

    public String getTokenPart2() {
        return tokenPart2;
    }

    public void setTokenPart2(String tokenPart2) {
        this.tokenPart2 = tokenPart2;
    }

    public void setBluetoothMacAddress(String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public void setT2(String t2) {
        this.t2 = t2;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
