/*
 * Parses the vehicle state reported by the module into typed fields while keeping the original
 * hex. The constructor and setRawSynthesis share one path: store the text, check it with
 * isSynthesisValid, and only then decode. Invalid text leaves every decoded field as it was, which
 * for a new object means false, zero or null. setEngineRunning is the only way to change a decoded
 * field without new hex.
 */
package com.callebex.sdk.csm;

import com.callebex.sdk.core.converter.TypeConverter;

import java.util.Arrays;
import java.util.Date;

/**
 * A vehicle synthesis kept as hex; from 19 bytes on (more are ignored) it reads: flags (bit 0 doors locked,
 * 1 engine running, 2 on charger, 3 malfunction lamp), date (u32 s), mileage start and current (u24 km each), then
 * one byte each: energy start %, energy current %, energy type, fuel unit, odometer unit, distance type, active
 * DTC count, battery voltage (0.1 V).
 */
public class Synthesis {
    /**
     * Minimum length in bytes; isSynthesisValid compares it against hex characters, hence two
     * characters per byte.
     */
    private static final int LENGTH = 19;

    private String rawSynthesis;
    private boolean doorsLocked;
    private boolean engineRunning;
    /**
     * Set from flag bit 2, the on-charger bit.
     */
    private boolean connectedToLoader;
    private boolean malfunctionIndicatorLamp;
    private Date date;
    private int mileageStart;
    private int mileageCurrent;
    private int energyStart;
    private int energyCurrent;
    private int energyType;
    private int fuelUnit;
    private int odometerUnit;
    private int distanceType;
    private int activeDtcErrorCode;
    private float batteryVoltage;

    public Synthesis(String rawSynthesis) {
        setRawSynthesis(rawSynthesis);
    }

    public String getRawSynthesis() {
        return rawSynthesis;
    }

    /**
     * Keeps the hex and, when it is valid, decodes it.
     */
    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
        // On invalid text the decoded fields keep their previous values; only rawSynthesis
        // changes.
        if (!isSynthesisValid()) {
            return;
        }
        // Validity guarantees at least 19 bytes, so indexes 0 to 18 below are in range.
        byte[] b = TypeConverter.hexStringToByteArray(rawSynthesis);
        doorsLocked = (b[0] & 0x01) != 0;
        engineRunning = (b[0] & 0x02) != 0;
        connectedToLoader = (b[0] & 0x04) != 0;
        malfunctionIndicatorLamp = (b[0] & 0x08) != 0;
        // Masked to an unsigned 32-bit value before scaling to milliseconds, so an int read as
        // negative counts as unsigned; e.g. -1 becomes 4294967295 seconds.
        date = new Date((TypeConverter.byteArrayToInt(Arrays.copyOfRange(b, 1, 5)) & 0xFFFFFFFFL) * 1000L);
        // Bytes 5 to 7 and 8 to 10, since copyOfRange's end index is exclusive.
        mileageStart = TypeConverter.byteArrayToInt(Arrays.copyOfRange(b, 5, 8));
        mileageCurrent = TypeConverter.byteArrayToInt(Arrays.copyOfRange(b, 8, 11));
        // Single bytes are masked with 0xFF so values 128 to 255 stay positive instead of becoming
        // negative ints.
        energyStart = b[11] & 0xFF;
        energyCurrent = b[12] & 0xFF;
        energyType = b[13] & 0xFF;
        fuelUnit = b[14] & 0xFF;
        odometerUnit = b[15] & 0xFF;
        distanceType = b[16] & 0xFF;
        activeDtcErrorCode = b[17] & 0xFF;
        // Tenths of a volt; e.g. a byte of 126 gives 12.6.
        batteryVoltage = (b[18] & 0xFF) / 10f;
    }

    public boolean isSynthesisValid() {
        // Needs at least 38 characters made only of hex digit pairs; e.g. 40 hex characters pass,
        // while 39 characters or any space fail, and null is simply invalid.
        return rawSynthesis != null && rawSynthesis.length() >= 2 * LENGTH && rawSynthesis.matches("([0-9a-fA-F]{2})+");
    }

    public boolean isDoorsLocked() {
        return doorsLocked;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    /**
     * Changes engineRunning without touching rawSynthesis, so the two can differ afterwards.
     */
    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public boolean isConnectedToLoader() {
        return connectedToLoader;
    }

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public Date getDate() {
        return date;
    }

    public int getMileageStart() {
        return mileageStart;
    }

    public int getMileageCurrent() {
        return mileageCurrent;
    }

    public int getEnergyStart() {
        return energyStart;
    }

    public int getEnergyCurrent() {
        return energyCurrent;
    }

    public int getEnergyType() {
        return energyType;
    }

    public int getFuelUnit() {
        return fuelUnit;
    }

    public int getOdometerUnit() {
        return odometerUnit;
    }

    public int getDistanceType() {
        return distanceType;
    }

    public int getActiveDtcErrorCode() {
        return activeDtcErrorCode;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }
}
