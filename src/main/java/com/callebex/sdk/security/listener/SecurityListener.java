package com.callebex.sdk.security.listener;

public interface SecurityListener {
    /**
     * @param hexPublicKey the device's public key (modulus then exponent), in hex
     */
    void onKeyStoreInitialized(String hexPublicKey);
}
