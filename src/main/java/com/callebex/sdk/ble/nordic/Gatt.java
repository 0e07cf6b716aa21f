package com.callebex.sdk.ble.nordic;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Contains the bluetooth gatt status codes and helpers around the gatt cache
 */
abstract class Gatt {

    private static final String TAG = "Gatt";

    /******************************************************************************************/
    /********************************** CONNECTION STATUS *************************************/
    /*****************************************************************************************/
    /**
     * A GATT operation completed successfully
     */
    public static final int GATT_OK = 0;
    /**
     * The connection has been terminated locally
     */
    public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    /**
     * TimeOut
     */
    public static final int GATT_CONN_TIMEOUT = 0x08;
    /**
     * The connection has been terminated by peer user
     */
    public static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    /**
     * Connection Failed to Establish
     */
    public static final int GATT_CONN_FAIL_ESTABLISH = 0x3E;
    /**
     * A GATT operation failed, errors other than the above
     */
    public static final int GATT_ERROR = 0x85;
    public static final int GATT_INTERNAL_ERROR = 0x81;

    /**
     * Convert status code (connect/disconnect) to string representation
     */
    static String convertStatusCode(int status) {
        // Codes without a name, GATT_OK included, fall back to the decimal value, e.g. 0 gives
        // "Status: 0".
        switch (status) {
            case GATT_CONN_TERMINATE_LOCAL_HOST:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case GATT_CONN_TIMEOUT:
                return "GATT_CONN_TIMEOUT";
            case GATT_CONN_TERMINATE_PEER_USER:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case GATT_CONN_FAIL_ESTABLISH:
                return "GATT_CONN_FAIL_ESTABLISH";
            case GATT_ERROR:
                return "GATT_ERROR";
            case GATT_INTERNAL_ERROR:
                return "GATT_INTERNAL_ERROR";
            default:
                return "Status: " + status;
        }
    }

    /**
     * Clears the cached services of the device through the hidden refresh method
     */
    static boolean refresh(BluetoothGatt gatt) {
        try {
            // refresh is not in the public BluetoothGatt API, so it is looked up by reflection;
            // any failure to find or call it ends in false.
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null)
                return (boolean) method.invoke(gatt);
        } catch (Exception e) {
            // Only the cause is logged; for a failed invoke that is the exception thrown by
            // refresh itself.
            Log.e(TAG, "An exception occurred while performing: " + "refresh", e.getCause());
        }
        return false;
    }

    /**
     * Submits a device Refresh to reset the GATT server cache, logging the result.
     */
    static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method method = gatt.getClass().getMethod("refresh");
            if (method != null) {
                // Unboxing a null result throws, which lands in the catch and reports false.
                boolean refreshed = ((Boolean) method.invoke(gatt)).booleanValue();
                Log.d(TAG, String.format("refreshDeviceCache : %b", refreshed));
                return refreshed;
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device: " + e.toString());
        }
        // Reached only after an exception, so callers see false both when refresh fails and when
        // it cannot be called.
        Log.d(TAG, "refreshDeviceCache : false");
        return false;
    }

}
