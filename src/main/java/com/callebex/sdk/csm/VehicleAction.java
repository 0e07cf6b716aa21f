package com.callebex.sdk.csm;

/**
 * A command to the vehicle module; its value is the first byte of both token packets.
 */
public enum VehicleAction {
    UNLOCK_DOORS(0x01),
    LOCK_DOORS(0x02),
    ENABLE_ENGINE(0x03),
    DISABLE_ENGINE(0x04),
    UNLOCK_DOORS_NO_AUTH_START(0x05),
    UNNAMED_ACTION_ONE(0x11),
    UNNAMED_ACTION_TWO(0x12),
    UNNAMED_ACTION_THREE(0x13),
    UNNAMED_ACTION_FOUR(0x14),
    UNNAMED_ACTION_FIVE(0x15),
    UNNAMED_ACTION_SIX(0x16);

    private final int value;

    VehicleAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
