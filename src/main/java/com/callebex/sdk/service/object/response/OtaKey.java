/*
 * Holds a key as returned in a response: its identifiers, validity window, mileage limit, vehicle,
 * used and enabled flags, two argument strings and private-mode state. The getters and setters
 * store and return values as given, with no checks or conversion.
 */
package com.callebex.sdk.service.object.response;

import java.io.Serializable;

import org.joda.time.DateTime;

public class OtaKey implements Serializable {
    private String extId, keyArgs, keySensitiveArgs;
    private Long otaId;
    /**
     * An `int`, so it reads 0 when never set. A real 0 limit cannot be told apart from an unset
     * one.
     */
    private int mileageLimit;
    private DateTime beginDate, endDate;
    private OtaVehicle vehicle;
    /**
     * Primitives default to false. `currentPrivateMode` is a `Boolean`, so it can also be null
     * when absent.
     */
    private boolean isUsed, isEnabled;
    private Boolean currentPrivateMode;

    public DateTime getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(DateTime beginDate) {
        this.beginDate = beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate;
    }

    public int getMileageLimit() {
        return mileageLimit;
    }

    public void setMileageLimit(int mileageLimit) {
        this.mileageLimit = mileageLimit;
    }

    public OtaVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(OtaVehicle vehicle) {
        this.vehicle = vehicle;
    }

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

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * `setEnabled` and `setIsEnabled` both write the same field, and the last call wins.
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setIsUsed(boolean used) {
        isUsed = used;
    }

    public void setIsEnabled(boolean enabled) {
        isEnabled = enabled;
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

    /**
     * May return null, so check for it before using the result as a primitive.
     */
    public Boolean isCurrentPrivateMode() {
        return currentPrivateMode;
    }

    public void setCurrentPrivateMode(Boolean currentPrivateMode) {
        this.currentPrivateMode = currentPrivateMode;
    }
}
