package com.elsatec.eccoboxlib;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * The four listeners through which the key box library answers: scan, connection, operations and RSSI.
 */
public interface EBResponseListener {

    interface ScanResponseListner {
        void ScanResponse(int code, List<ScanResult> results);
    }

    interface ConnectionResponseListener {
        void ConnectionResponse(int code, String msg);
    }

    interface OperationsResponseListener {
        void OperationsResponse(int code);
    }

    interface RssiResponseListner {
        void RssiResponse(int value);
    }
}
