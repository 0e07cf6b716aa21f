package com.callebex.sdk.ble.parser;

import java.nio.charset.StandardCharsets;

/**
 * Reads the advertisement's AD structures [length, type, data]: TX power level (0x0A), local name (0x09 or
 * 0x08), and the module's BLE version from the manufacturer data (0xFF) [company id (2), major, minor].
 */
public class AdvertisementPacketParser {

    /**
     * The data of the first structure of that type, or null.
     */
    private static byte[] find(byte[] scanRecord, int... types) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] > 0) {
            int length = scanRecord[i] & 0xFF;
            for (int type : types) {
                if ((scanRecord[i + 1] & 0xFF) == type && i + 1 + length <= scanRecord.length) {
                    byte[] data = new byte[length - 1];
                    System.arraycopy(scanRecord, i + 2, data, 0, length - 1);
                    return data;
                }
            }
            i += length + 1;
        }
        return null;
    }

    /**
     * @return the TX power level in dBm, 0 when not advertised
     */
    public static int decodeTxPower(byte[] scanRecord) {
        byte[] data = find(scanRecord, 0x0A);
        return data == null || data.length == 0 ? 0 : data[0];
    }

    /**
     * @return major + minor / 10, 0 when not advertised
     */
    public static float decodeVersion(byte[] scanRecord) {
        byte[] data = find(scanRecord, 0xFF);
        return data == null || data.length < 4 ? 0 : (data[2] & 0xFF) + (data[3] & 0xFF) / 10f;
    }

    public static String decodeDeviceName(byte[] scanRecord) {
        byte[] data = find(scanRecord, 0x09, 0x08);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
