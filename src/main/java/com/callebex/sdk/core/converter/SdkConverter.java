package com.callebex.sdk.core.converter;

import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.dto.rest.RestVehicleSynthesis;
import com.callebex.sdk.api.dto.rest.RestVirtualKey;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VirtualKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * This class is used to convert the REST object into SDK object.<br>
 *
 */
public class SdkConverter {
    /* VIRTUAL KEY */

    /**
     * Convert REST virtual key into SDK virtual key.<br>
     *
     * @param virtualKey     SDK virtual key
     * @param rsVirtualKey   REST virtual key
     * @return SDK virtual key
     */
    public static VirtualKey virtualKeyConverter(VirtualKey virtualKey, RestVirtualKey rsVirtualKey) {
        // A new VirtualKey is created before the REST check, but a null REST key still returns
        // null and the caller's key is left as it was.
        if (virtualKey == null) {
            virtualKey = new VirtualKey();
        }
        if (rsVirtualKey == null) {
            return null;
        }
        virtualKey.setTokenPart1(rsVirtualKey.getTokenPart1());
        virtualKey.setTokenPart2(rsVirtualKey.getTokenPart2());
        virtualKey.setBluetoothMacAddress(rsVirtualKey.getBluetoothMacAddress());
        virtualKey.setBluetoothName(rsVirtualKey.getBluetoothName());
        virtualKey.setRandom(rsVirtualKey.getRandom());
        virtualKey.setT2(rsVirtualKey.getT2());
        return virtualKey;
    }

    /**
     * Convert REST virtual key into SDK virtual key, for a specific SDK key.<br>
     *
     * @param key           SDK key
     * @param rsVirtualKey  REST virtual key
     * @return SDK virtual key
     */
    public static VirtualKey virtualKeyConverterWithKey(Key key, RestVirtualKey rsVirtualKey) {
        // Always builds a fresh VirtualKey, never reusing a stored one, and expects a non-null
        // REST key.
        VirtualKey virtualKey = new VirtualKey();
        virtualKey.setTokenPart1(rsVirtualKey.getTokenPart1());
        virtualKey.setTokenPart2(rsVirtualKey.getTokenPart2());
        virtualKey.setBluetoothMacAddress(rsVirtualKey.getBluetoothMacAddress());
        virtualKey.setBluetoothName(rsVirtualKey.getBluetoothName());
        virtualKey.setRandom(rsVirtualKey.getRandom());
        virtualKey.setT2(rsVirtualKey.getT2());
        virtualKey.setKey(key);
        return virtualKey;
    }

    /**
     * Convert REST virtual keys list into SDK virtual keys list.<br>
     *
     * @param key               SDK key
     * @param rsVirtualKeyList  REST virtual keys list
     * @return SDK virtual keys list
     */
    public static List<VirtualKey> virtualKeysConverter(Key key, List<RestVirtualKey> rsVirtualKeyList) {
        List<VirtualKey> virtualKeyList = new ArrayList<>();
        // Sorts the caller's list in place by index, so the returned keys follow index order and
        // the caller's list is reordered as well. An entry whose index is null makes the sort
        // throw.
        Collections.sort(rsVirtualKeyList, new Comparator<RestVirtualKey>() {
            @Override
            public int compare(RestVirtualKey o1, RestVirtualKey o2) {
                return o1.getIndex().compareTo(o2.getIndex());
            }
        });
        for (RestVirtualKey virtualKey : rsVirtualKeyList) {
            virtualKeyList.add(SdkConverter.virtualKeyConverterWithKey(key, virtualKey));
        }
        return virtualKeyList;
    }

    /* VEHICLE */

    /**
     * Convert REST vehicle into SDK vehicle.<br>
     *
     * @param vehicle       SDK vehicle
     * @param rsVehicle     REST vehicle
     * @return SDK vehicle
     */
    public static Vehicle vehicleConverter(Vehicle vehicle, RestVehicle rsVehicle) {
        // A null REST vehicle returns null, even though a Vehicle was just created here.
        if (vehicle == null) {
            vehicle = new Vehicle();
        }
        if (rsVehicle == null) {
            return null;
        }
        vehicle.setVin(rsVehicle.getVin());
        vehicle.setOtaId(rsVehicle.getOtaId());
        vehicle.setOtaExtId(rsVehicle.getOtaExtId());
        vehicle.setPlate(rsVehicle.getPlate());
        vehicle.setModel(rsVehicle.getModel());
        vehicle.setBrand(rsVehicle.getBrand());
        vehicle.setEnabled(rsVehicle.isEnabled());
        return vehicle;
    }

    /* KEY */

    /**
     * Convert REST key into SDK key.<br>
     *
     * @param key           SDK key
     * @param rsKey         REST key
     * @param isDefault     tells if the key is the default key
     * @return SDK key
     */
    public static Key keyConverter(Key key, RestKey rsKey, boolean isDefault) {
        if (key == null) {
            key = new Key();
        }
        if (rsKey == null) {
            return null;
        }
        // The stored dates are read before they are overwritten so the last branch below can tell
        // whether the schedule moved.
        Date oldBeginDate = key.getStartDateScheduled();
        Date oldEndDate = key.getEndDateScheduled();
        // Begin and end dates must both be present in the REST key.
        Date newBeginDate = rsKey.getBeginDate().toDate();
        Date newEndDate = rsKey.getEndDate().toDate();
        key.setStartDateScheduled(rsKey.getBeginDate().toDate());
        key.setEndDateScheduled(rsKey.getEndDate().toDate());
        key.setOtaId(rsKey.getOtaId());
        key.setExtId(rsKey.getExtId());
        key.setKeyArgs(rsKey.getKeyArgs());
        key.setKeySensitiveArgs(rsKey.getKeySensitiveArgs());
        // The stored vehicle is replaced only when the REST key carries one, otherwise it is kept.
        if (rsKey.getVehicle() != null) {
            key.setVehicle(vehicleConverter(key.getVehicle(), rsKey.getVehicle()));
        }
        // The synthesis is merged into the key's vehicle; a key without a vehicle has no place for it.
        if (rsKey.getVehicleSynthesis() != null && key.getVehicle() != null) {
            LastVehicleSynthesis lastVehicleSynthesis = vehicleSynthesisConverter(key.getVehicle(), rsKey.getVehicleSynthesis());
            key.getVehicle().setLastVehicleSynthesis(lastVehicleSynthesis);
        }
        // A single virtual key, either with no list or with a list of exactly one, is merged into
        // the stored virtual key. A list of more than one enables the key without setting a
        // virtual key. An empty list, or no list with an unchanged schedule, leaves enabled and
        // used as they were.
        if (rsKey.getVirtualKey() != null && (rsKey.getVirtualKeys() == null || rsKey.getVirtualKeys().size() == 1)) {
            VirtualKey virtualKey = SdkConverter.virtualKeyConverter(key.getVirtualKey(), rsKey.getVirtualKey());
            if (virtualKey != null) {
                key.setVirtualKey(virtualKey);
                key.setEnabled(true);
                key.setUsed(isDefault);
            }
        } else if (rsKey.getVirtualKeys() != null && rsKey.getVirtualKeys().size() > 1) {
            key.setEnabled(true);
            key.setUsed(isDefault);
        } else if (rsKey.getVirtualKeys() == null &&
                (!equalsDate(oldBeginDate, newBeginDate) || !equalsDate(oldEndDate, newEndDate))) {
                // This runs when a stored date was missing or either date moved by more than a
                // minute. A new key has null dates, so without virtual keys it always ends up
                // disabled.
                key.setEnabled(false);
                key.setUsed(isDefault);
        }
        return key;
    }

    // The same time to the minute, with a tolerance of one minute
    private static boolean equalsDate(Date dateOne, Date dateTwo) {
        // A null date never matches. Dates match when their minutes are within one of each other,
        // across an hour or a day too. For example, 10:30 matches 10:31, and 10:59 matches 11:00.
        return (dateOne != null && dateTwo != null &&
                Math.abs(dateOne.getTime() / 60000 - dateTwo.getTime() / 60000) <= 1);
    }

    /**
     * This reuses the vehicle's existing synthesis, so updates change that object in place. Each
     * group of fields is replaced only when the REST capture date is strictly newer, and equal
     * dates keep the stored values.
     */
    private static LastVehicleSynthesis vehicleSynthesisConverter(Vehicle vehicle, RestVehicleSynthesis rsVehicleSynthesis) {
        if (rsVehicleSynthesis == null) {
            return null;
        }
        LastVehicleSynthesis lastVehicleSynthesis;
        if (vehicle != null && vehicle.getLastVehicleSynthesis() != null) {
            lastVehicleSynthesis = vehicle.getLastVehicleSynthesis();
        } else {
            lastVehicleSynthesis = new LastVehicleSynthesis();
        }
        // The REST capture date is read only when a stored one exists.
        if (lastVehicleSynthesis.getLastCaptureDate() == null ||
                lastVehicleSynthesis.getLastCaptureDate().before(rsVehicleSynthesis.getLastCaptureDate().toDate())) {
            lastVehicleSynthesis.setDoorsState(rsVehicleSynthesis.getDoorsState());
            lastVehicleSynthesis.setActiveDtcNumber(rsVehicleSynthesis.getActiveDtcNumber());
            lastVehicleSynthesis.setBatteryVoltage(rsVehicleSynthesis.getBatteryVoltage());
            lastVehicleSynthesis.setConnectedToCharger(rsVehicleSynthesis.isConnectedToCharger());
            lastVehicleSynthesis.setEnergyType(rsVehicleSynthesis.getEnergyType());
            lastVehicleSynthesis.setEngineRunning(rsVehicleSynthesis.isEngineRunning());
            lastVehicleSynthesis.setFuelUnit(rsVehicleSynthesis.getFuelUnit());
            lastVehicleSynthesis.setOdometerUnit(rsVehicleSynthesis.getOdometerUnit());
            lastVehicleSynthesis.setLastCaptureDate(rsVehicleSynthesis.getLastCaptureDate().toDate());
            lastVehicleSynthesis.setMalfunctionIndicatorLamp(rsVehicleSynthesis.isMalfunctionIndicatorLamp());
        }
        // A REST mileage without a capture date is ignored. Otherwise the check is on mileage, not
        // its date: a stored mileage always has its capture date.
        if (rsVehicleSynthesis.getLastMileageCaptureDate() != null && (lastVehicleSynthesis.getMileage() == null || lastVehicleSynthesis.getLastMileageCaptureDate()
                .before(rsVehicleSynthesis.getLastMileageCaptureDate().toDate()))) {
            lastVehicleSynthesis.setMileage(rsVehicleSynthesis.getMileage());
            lastVehicleSynthesis.setLastMileageCaptureDate(rsVehicleSynthesis.getLastMileageCaptureDate().toDate());
        }
        // Same rule for energy.
        if (rsVehicleSynthesis.getLastEnergyCaptureDate() != null && (lastVehicleSynthesis.getEnergyLevel() == null ||
                lastVehicleSynthesis.getLastEnergyCaptureDate().before(rsVehicleSynthesis.getLastEnergyCaptureDate().toDate()))) {
            lastVehicleSynthesis.setLastEnergyCaptureDate(rsVehicleSynthesis.getLastEnergyCaptureDate().toDate());
            lastVehicleSynthesis.setEnergyLevel(rsVehicleSynthesis.getEnergyLevel());
        }
        // A REST fix without a capture date is ignored. A stored position without a date is
        // overwritten by any dated fix.
        if (rsVehicleSynthesis.getGpsCoordinates() != null && rsVehicleSynthesis.getGpsCoordinates().getLastCaptureDate() != null &&
                (lastVehicleSynthesis.getLastGpsCaptureDate() == null || (lastVehicleSynthesis.getLastGpsCaptureDate()
                        .before(rsVehicleSynthesis.getGpsCoordinates().getLastCaptureDate().toDate())))) {
            lastVehicleSynthesis.setLastGpsCaptureDate(rsVehicleSynthesis.getGpsCoordinates().getLastCaptureDate().toDate());
            lastVehicleSynthesis.setGpsLatitude(rsVehicleSynthesis.getGpsCoordinates().getLatitude());
            lastVehicleSynthesis.setGpsLongitude(rsVehicleSynthesis.getGpsCoordinates().getLongitude());
        }
        // Phone positions are kept apart from vehicle GPS, with their own date and accuracy.
        if (rsVehicleSynthesis.getSdkGpsCoordinates() != null && rsVehicleSynthesis.getSdkGpsCoordinates().getLastCaptureDate() != null &&
                (lastVehicleSynthesis.getPhoneGpsCaptureDate() == null || (lastVehicleSynthesis.getPhoneGpsCaptureDate()
                        .before(rsVehicleSynthesis.getSdkGpsCoordinates().getLastCaptureDate().toDate())))) {
            lastVehicleSynthesis.setPhoneGpsCaptureDate(rsVehicleSynthesis.getSdkGpsCoordinates().getLastCaptureDate().toDate());
            lastVehicleSynthesis.setPhoneGpsLatitude(rsVehicleSynthesis.getSdkGpsCoordinates().getLatitude());
            lastVehicleSynthesis.setPhoneGpsLongitude(rsVehicleSynthesis.getSdkGpsCoordinates().getLongitude());
            lastVehicleSynthesis.setPhoneGpsAccuracy(rsVehicleSynthesis.getSdkGpsCoordinates().getAccuracy());
        }
        return lastVehicleSynthesis;
    }

    /**
     * Convert REST key into SDK key.<br>
     *
     * @param restKey   REST key
     * @param isDefault tells if the key is the default key
     * @return SDK key
     */
    public static Key keyConverter(RestKey restKey, boolean isDefault) {
        // The key always starts blank, so its old dates are null and, without virtual keys, the
        // result is disabled.
        return keyConverter(new Key(), restKey, isDefault);
    }

    /* VEHICLE LIST */

    /**
     * Convert REST vehicles list into SDK vehicles list.<br>
     *
     * @param rsVehicles    REST vehicles list
     * @return SDK vehicles list
     */
    public static List<Vehicle> vehiclesConverter(List<RestVehicle> rsVehicles) {
        // An empty list gives null rather than an empty list. A null element yields a null entry.
        if (rsVehicles == null || rsVehicles.isEmpty()) {
            return null;
        }
        List<Vehicle> vehicles = new ArrayList<>();
        for (RestVehicle rsVehicle : rsVehicles) {
            vehicles.add(vehicleConverter(null, rsVehicle));
        }
        return vehicles;
    }
}
