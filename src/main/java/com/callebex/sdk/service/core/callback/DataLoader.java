/*
 * Generic one-method callback that hands over loaded data of type T.
 */
package com.callebex.sdk.service.core.callback;

public interface DataLoader<T> {
    void onDataLoaded(T data);
}
