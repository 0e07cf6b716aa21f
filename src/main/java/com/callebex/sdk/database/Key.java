/*
 * Stores one key on ActiveAndroid's Model base: its identifiers, a scheduled validity window,
 * enabled and used flags, two argument strings, and links to its vehicle and reusable virtual key.
 * Every field is a bare getter and setter with no checks, so rules such as a single used key, or a
 * start date before the end date, must be kept by the code that sets these fields.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;

import java.util.Date;

/**
 * A key stored on the phone. "used" marks the one key the vehicle actions use; virtualKey is its
 * reusable virtual key, while single-use ones are VirtualKey rows that refer to the key.
 */
public class Key extends Model {
    /**
     * Object-typed, so otaId stays null until set.
     */
    private Long otaId;
    private String extId;
    /**
     * Either scheduled date may be null; nothing here compares the two.
     */
    private Date startDateScheduled;
    private Date endDateScheduled;
    /**
     * Primitive booleans default to false, so a new key is neither enabled nor used until set.
     */
    private boolean enabled;
    private boolean used;
    /**
     * Both argument strings are kept exactly as given, without parsing.
     */
    private String keyArgs;
    private String keySensitiveArgs;
    private Vehicle vehicle;
    private VirtualKey virtualKey;

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public Date getStartDateScheduled() {
        return startDateScheduled;
    }

    public void setStartDateScheduled(Date startDateScheduled) {
        this.startDateScheduled = startDateScheduled;
    }

    public Date getEndDateScheduled() {
        return endDateScheduled;
    }

    public void setEndDateScheduled(Date endDateScheduled) {
        this.endDateScheduled = endDateScheduled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public void setKeyArgs(String keyArgs) {
        this.keyArgs = keyArgs;
    }

    public String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public void setKeySensitiveArgs(String keySensitiveArgs) {
        this.keySensitiveArgs = keySensitiveArgs;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public VirtualKey getVirtualKey() {
        return virtualKey;
    }

    public void setVirtualKey(VirtualKey virtualKey) {
        this.virtualKey = virtualKey;
    }
}
