/*
 * Converts stored database entities and REST response objects into the Ota response types the SDK
 * hands out. Every single-object converter returns null for null input. List converters call them
 * once per element, so a null element becomes a null entry. Only vehicleDataListConverter checks
 * its list, returning null for a null or empty one, while the other list converters need a
 * non-null list. keyConverter nests a vehicle whose last data comes from lastVehicleDataConverter,
 * restVehicleConverter fills it through restLastVehicleDataConverter, and vehicleConverter leaves
 * it unset. All methods are static and keep no state.
 */
package com.callebex.sdk.core.converter;

import com.callebex.sdk.api.dto.response.SdkGetPrivateModeResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.dto.rest.RestVehicleSynthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaPrivateMode;
import com.callebex.sdk.service.object.response.OtaVehicle;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class OtaConverter {

    public static List<OtaVehicleData> vehicleDataListConverter(List<VehicleSynthesis> vehicleSynthesisList) {
        List<OtaVehicleData> otaVehicleDataList;
        // Callers get null, not an empty list, both for null and for empty input. Records without
        // raw synthesis come back as null elements.
        if (vehicleSynthesisList == null || vehicleSynthesisList.isEmpty()) {
            return null;
        } else {
            otaVehicleDataList = new ArrayList<>();
            for (VehicleSynthesis vehicleSynthesis : vehicleSynthesisList) {
                otaVehicleDataList.add(vehicleDataConverter(vehicleSynthesis));
            }
            return otaVehicleDataList;
        }
    }

    public static OtaVehicleData vehicleDataConverter(VehicleSynthesis vehicleSynthesis) {
        // Raw synthesis is required because most fields below come from the parsed getSynthesis()
        // view. The id, BLE flag, doors state, GPS values and operation state and code come from
        // the stored record itself.
        if (vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null) {
            return null;
        }
        OtaVehicleData otaVehicleData = new OtaVehicleData(vehicleSynthesis.getId());
        otaVehicleData.setIsBleCaptured(vehicleSynthesis.isBleCaptured());
        otaVehicleData.setDate(vehicleSynthesis.getSynthesis().getDate());
        otaVehicleData.setConnectedToCharger(vehicleSynthesis.getSynthesis().isConnectedToLoader());
        otaVehicleData.setDoorsState(vehicleSynthesis.getDoorsState());
        otaVehicleData.setEnergyCurrent(vehicleSynthesis.getSynthesis().getEnergyCurrent());
        otaVehicleData.setFuelUnit(vehicleSynthesis.getSynthesis().getFuelUnit());
        otaVehicleData.setEnergyStart(vehicleSynthesis.getSynthesis().getEnergyStart());
        otaVehicleData.setEngineRunning(vehicleSynthesis.getSynthesis().isEngineRunning());
        otaVehicleData.setGpsAccuracy(vehicleSynthesis.getGpsAccuracy());
        // A missing GPS capture date is reported as the moment of conversion, so the result never
        // carries a null GPS date even when no position was captured.
        DateTime gpsDate = (vehicleSynthesis.getGpsCaptureDate() != null) ? new DateTime(vehicleSynthesis.getGpsCaptureDate().getTime()) : new DateTime();
        otaVehicleData.setGpsCaptureDate(gpsDate);
        otaVehicleData.setGpsLatitude(vehicleSynthesis.getGpsLatitude());
        otaVehicleData.setGpsLongitude(vehicleSynthesis.getGpsLongitude());
        otaVehicleData.setMalfunctionIndicatorLamp(vehicleSynthesis.getSynthesis().isMalfunctionIndicatorLamp());
        otaVehicleData.setMileageCurrent(vehicleSynthesis.getSynthesis().getMileageCurrent());
        otaVehicleData.setMileageStart(vehicleSynthesis.getSynthesis().getMileageStart());
        otaVehicleData.setActiveDtcErrorCode(vehicleSynthesis.getSynthesis().getActiveDtcErrorCode());
        otaVehicleData.setOdometerUnit(vehicleSynthesis.getSynthesis().getOdometerUnit());
        otaVehicleData.setOperationState(vehicleSynthesis.getOperationState());
        otaVehicleData.setOperationCode(vehicleSynthesis.getOperationCode());
        otaVehicleData.setBatteryVoltage(vehicleSynthesis.getSynthesis().getBatteryVoltage());
        otaVehicleData.setDistanceType(vehicleSynthesis.getSynthesis().getDistanceType());
        // The doors state above comes from the stored record, while this lock flag comes from the
        // parsed synthesis; both are exposed side by side.
        otaVehicleData.setDoorsLocked(vehicleSynthesis.getSynthesis().isDoorsLocked());
        otaVehicleData.setEnergyType(vehicleSynthesis.getSynthesis().getEnergyType());
        return otaVehicleData;
    }

    public static OtaKey keyConverter(Key key) {
        // Null gives null. The nested vehicle is built field by field here and, unlike
        // vehicleConverter, also gets the last vehicle data.
        OtaKey otaKey = new OtaKey();
        if (key == null) {
            return null;
        }
        otaKey.setBeginDate(new DateTime(key.getStartDateScheduled()));
        otaKey.setEndDate(new DateTime(key.getEndDateScheduled()));
        otaKey.setExtId(key.getExtId());
        otaKey.setOtaId(key.getOtaId());
        otaKey.setEnabled(key.isEnabled());
        otaKey.setIsUsed(key.isUsed());
        otaKey.setKeyArgs(key.getKeyArgs());
        otaKey.setKeySensitiveArgs(key.getKeySensitiveArgs());
        if (key.getVehicle() != null) {
            OtaVehicle otaVehicle = new OtaVehicle();
            otaVehicle.setVin(key.getVehicle().getVin());
            otaVehicle.setOtaExtId(key.getVehicle().getOtaExtId());
            otaVehicle.setOtaId(key.getVehicle().getOtaId());
            otaVehicle.setPlate(key.getVehicle().getPlate());
            otaVehicle.setModel(key.getVehicle().getModel());
            otaVehicle.setBrand(key.getVehicle().getBrand());
            otaVehicle.setEnabled(key.getVehicle().isEnabled());
            // Last vehicle data stays unset when the stored vehicle has no last synthesis.
            if (key.getVehicle().getLastVehicleSynthesis() != null) {
                otaVehicle.setLastVehicleData(lastVehicleDataConverter(key.getVehicle().getLastVehicleSynthesis()));
            }
            otaKey.setVehicle(otaVehicle);
        }

        return otaKey;
    }

    public static List<OtaKey> keysConverter(List<Key> keys) {
        // A null list throws NullPointerException; null keys become null entries through
        // keyConverter.
        List<OtaKey> calleBex = new ArrayList<>();
        for (Key key : keys) {
            calleBex.add(keyConverter(key));
        }
        return calleBex;
    }

    public static OtaVehicle vehicleConverter(Vehicle vehicle) {
        if (vehicle == null) {
            return null;
        }
        // Copies only identity fields and the enabled flag. Last vehicle data is left out, unlike
        // restVehicleConverter and the vehicle nested by keyConverter.
        OtaVehicle otaVehicle = new OtaVehicle();
        otaVehicle.setOtaExtId(vehicle.getOtaExtId());
        otaVehicle.setOtaId(vehicle.getOtaId());
        otaVehicle.setVin(vehicle.getVin());
        otaVehicle.setBrand(vehicle.getBrand());
        otaVehicle.setModel(vehicle.getModel());
        otaVehicle.setPlate(vehicle.getPlate());
        otaVehicle.setEnabled(vehicle.isEnabled());

        return otaVehicle;
    }


    public static List<OtaVehicle> restVehicleListConverter(List<RestVehicle> vehicleList) {
        // Needs a non-null list; each element goes through restVehicleConverter, so null elements
        // stay null.
        List<OtaVehicle> otaVehicleList = new ArrayList<>();
        for (RestVehicle vehicleRest : vehicleList) {
            otaVehicleList.add(restVehicleConverter(vehicleRest));
        }
        return otaVehicleList;
    }

    private static OtaVehicle restVehicleConverter(RestVehicle vehicle) {
        if (vehicle == null) {
            return null;
        }
        OtaVehicle otaVehicle = new OtaVehicle();
        otaVehicle.setOtaExtId(vehicle.getOtaExtId());
        otaVehicle.setOtaId(vehicle.getOtaId());
        otaVehicle.setVin(vehicle.getVin());
        otaVehicle.setBrand(vehicle.getBrand());
        otaVehicle.setModel(vehicle.getModel());
        otaVehicle.setPlate(vehicle.getPlate());
        otaVehicle.setEnabled(vehicle.isEnabled());
        // Last data is null when the REST vehicle carries no synthesis.
        otaVehicle.setLastVehicleData(restLastVehicleDataConverter(vehicle.getVehicleSynthesis()));
        return otaVehicle;
    }

    private static OtaLastVehicleData restLastVehicleDataConverter(RestVehicleSynthesis vehicleSynthesisRest) {
        if (vehicleSynthesisRest == null) {
            return null;
        }
        // Each block below replaces values on this target only when it holds none yet or holds an
        // older capture date, comparing java.util.Date values with before.
        OtaLastVehicleData otaLastVehicleData = new OtaLastVehicleData();

        // The general fields need the REST synthesis to carry a last capture date, since it is
        // converted with toDate when copied at the end of this block.
        if (otaLastVehicleData.getLastCaptureDate() == null || otaLastVehicleData.getLastCaptureDate().before(vehicleSynthesisRest.getLastCaptureDate().toDate())) {
            otaLastVehicleData.setDoorsState(vehicleSynthesisRest.getDoorsState());
            otaLastVehicleData.setActiveDtcNumber(vehicleSynthesisRest.getActiveDtcNumber());
            otaLastVehicleData.setBatteryVoltage(vehicleSynthesisRest.getBatteryVoltage());
            otaLastVehicleData.setConnectedToCharger(vehicleSynthesisRest.isConnectedToCharger());
            otaLastVehicleData.setEnergyType(vehicleSynthesisRest.getEnergyType());
            otaLastVehicleData.setEngineRunning(vehicleSynthesisRest.isEngineRunning());
            otaLastVehicleData.setFuelUnit(vehicleSynthesisRest.getFuelUnit());
            otaLastVehicleData.setOdometerUnit(vehicleSynthesisRest.getOdometerUnit());
            otaLastVehicleData.setLastCaptureDate(vehicleSynthesisRest.getLastCaptureDate().toDate());
            otaLastVehicleData.setMalfunctionIndicatorLamp(vehicleSynthesisRest.isMalfunctionIndicatorLamp());
        }

        // Mileage and energy, like the positions below, are copied only with their capture date.
        if (vehicleSynthesisRest.getLastMileageCaptureDate() != null && (otaLastVehicleData.getMileage() == null || otaLastVehicleData.getLastMileageCaptureDate().before(vehicleSynthesisRest.getLastMileageCaptureDate().toDate()))) {
            // Within this method mileage and its capture date are set as a pair, as are energy
            // level and its date below, so a copied value always has its date.
            otaLastVehicleData.setMileage(vehicleSynthesisRest.getMileage());
            otaLastVehicleData.setLastMileageCaptureDate(vehicleSynthesisRest.getLastMileageCaptureDate().toDate());
        }

        if (vehicleSynthesisRest.getLastEnergyCaptureDate() != null && (otaLastVehicleData.getEnergyLevel() == null || otaLastVehicleData.getLastEnergyCaptureDate().before(vehicleSynthesisRest.getLastEnergyCaptureDate().toDate()))) {
            otaLastVehicleData.setLastEnergyCaptureDate(vehicleSynthesisRest.getLastEnergyCaptureDate().toDate());
            otaLastVehicleData.setEnergyLevel(vehicleSynthesisRest.getEnergyLevel());
        }

        if (vehicleSynthesisRest.getGpsCoordinates() != null && vehicleSynthesisRest.getGpsCoordinates().getLastCaptureDate() != null &&
                (otaLastVehicleData.getLastGpsCaptureDate() == null || otaLastVehicleData.getLastGpsCaptureDate().before(vehicleSynthesisRest.getGpsCoordinates().getLastCaptureDate().toDate()))) {
            // Backend coordinates fill the plain GPS fields without accuracy. The SDK coordinates
            // below fill the separate sdkGps fields with accuracy, so both positions are kept side
            // by side with their own dates.
            otaLastVehicleData.setLastGpsCaptureDate(vehicleSynthesisRest.getGpsCoordinates().getLastCaptureDate().toDate());
            otaLastVehicleData.setGpsLatitude(vehicleSynthesisRest.getGpsCoordinates().getLatitude());
            otaLastVehicleData.setGpsLongitude(vehicleSynthesisRest.getGpsCoordinates().getLongitude());
        }

        if (vehicleSynthesisRest.getSdkGpsCoordinates() != null && vehicleSynthesisRest.getSdkGpsCoordinates().getLastCaptureDate() != null &&
                (otaLastVehicleData.getSdkGpsCaptureDate() == null || otaLastVehicleData.getSdkGpsCaptureDate().before(vehicleSynthesisRest.getSdkGpsCoordinates().getLastCaptureDate().toDate()))) {

            // The SDK block is gated on its own capture date, independent of the backend block, so
            // one position can be copied while the other is skipped.
            otaLastVehicleData.setSdkGpsCaptureDate(vehicleSynthesisRest.getSdkGpsCoordinates().getLastCaptureDate().toDate());
            otaLastVehicleData.setSdkGpsAccuracy(vehicleSynthesisRest.getSdkGpsCoordinates().getAccuracy());
            otaLastVehicleData.setSdkGpsLongitude(vehicleSynthesisRest.getSdkGpsCoordinates().getLongitude());
            otaLastVehicleData.setSdkGpsLatitude(vehicleSynthesisRest.getSdkGpsCoordinates().getLatitude());
        }

        return otaLastVehicleData;
    }

    /**
     * Same contract as restVehicleListConverter: the list must be non-null and null elements stay
     * null, but no last data is set here.
     */
    public static List<OtaVehicle> vehicleListConverter(List<Vehicle> vehicleList) {
        List<OtaVehicle> otaVehicleList = new ArrayList<>();
        for (Vehicle vehicle : vehicleList) {
            otaVehicleList.add(vehicleConverter(vehicle));
        }
        return otaVehicleList;
    }

    public static OtaLastVehicleData lastVehicleDataConverter(LastVehicleSynthesis lastVehicleSynthesis) {
        if (lastVehicleSynthesis == null) {
            return null;
        }
        // A straight copy with no date comparison, unlike restLastVehicleDataConverter: each
        // value, null included, is taken as stored. The phone GPS fields of the stored record fill
        // the sdkGps fields.
        OtaLastVehicleData otaLastVehicleData = new OtaLastVehicleData();
        otaLastVehicleData.setConnectedToCharger(lastVehicleSynthesis.isConnectedToCharger());
        otaLastVehicleData.setEnergyType(lastVehicleSynthesis.getEnergyType());
        otaLastVehicleData.setActiveDtcNumber(lastVehicleSynthesis.getActiveDtcNumber());
        otaLastVehicleData.setBatteryVoltage(lastVehicleSynthesis.getBatteryVoltage());
        otaLastVehicleData.setDoorsState(lastVehicleSynthesis.getDoorsState());
        otaLastVehicleData.setEnergyLevel(lastVehicleSynthesis.getEnergyLevel());
        otaLastVehicleData.setOdometerUnit(lastVehicleSynthesis.getOdometerUnit());
        otaLastVehicleData.setMileage(lastVehicleSynthesis.getMileage());
        otaLastVehicleData.setMalfunctionIndicatorLamp(lastVehicleSynthesis.isMalfunctionIndicatorLamp());
        otaLastVehicleData.setLastMileageCaptureDate(lastVehicleSynthesis.getLastMileageCaptureDate());
        otaLastVehicleData.setLastGpsCaptureDate(lastVehicleSynthesis.getLastGpsCaptureDate());
        otaLastVehicleData.setLastEnergyCaptureDate(lastVehicleSynthesis.getLastEnergyCaptureDate());
        otaLastVehicleData.setGpsLongitude(lastVehicleSynthesis.getGpsLongitude());
        otaLastVehicleData.setGpsLatitude(lastVehicleSynthesis.getGpsLatitude());
        otaLastVehicleData.setFuelUnit(lastVehicleSynthesis.getFuelUnit());
        otaLastVehicleData.setLastCaptureDate(lastVehicleSynthesis.getLastCaptureDate());
        otaLastVehicleData.setEngineRunning(lastVehicleSynthesis.isEngineRunning());
        otaLastVehicleData.setSdkGpsAccuracy(lastVehicleSynthesis.getPhoneGpsAccuracy());
        otaLastVehicleData.setSdkGpsCaptureDate(lastVehicleSynthesis.getPhoneGpsCaptureDate());
        otaLastVehicleData.setSdkGpsLatitude(lastVehicleSynthesis.getPhoneGpsLatitude());
        otaLastVehicleData.setSdkGpsLongitude(lastVehicleSynthesis.getPhoneGpsLongitude());
        return otaLastVehicleData;
    }


    public static OtaPrivateMode restPrivateModeConverter(SdkGetPrivateModeResponse sdkGetPrivateModeResponse) {
        if (sdkGetPrivateModeResponse == null) {
            return null;
        }
        OtaPrivateMode otaPrivateMode = new OtaPrivateMode();
        // Only the current flag and whether it can be edited are carried over.
        otaPrivateMode.setCurrentPrivateMode(sdkGetPrivateModeResponse.isCurrentPrivateMode());
        otaPrivateMode.setEditable(sdkGetPrivateModeResponse.isEditable());

        return otaPrivateMode;

    }

    public static OtaKey setPrivateModeConverter(RestKey restKey) {

        if (restKey == null) {
            return null;
        }
        // The key carries only its id and private mode. Dates, vehicle and the other fields stay
        // unset, so it is not a full key like the output of keyConverter.
        OtaKey otaKey = new OtaKey();
        otaKey.setCurrentPrivateMode(restKey.getPrivateMode());
        otaKey.setOtaId(restKey.getOtaId());

        return otaKey;
    }
}
