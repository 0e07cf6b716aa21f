/*
 * Collects GATT operations into one unit that can be passed on and walked as a group.
 */
package com.callebex.sdk.ble.nordic;

import com.callebex.sdk.ble.nordic.operations.GattOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations queued together, in the order they were added.
 */
public class GattOperationBundle {
    private final List<GattOperation> operations = new ArrayList<>();

    public void addOperation(GattOperation operation) {
        operations.add(operation);
    }

    /**
     * Returns the list itself as an Iterable, so operations added later still appear to whoever
     * holds it.
     */
    public Iterable<GattOperation> getOperations() {
        return operations;
    }
}
