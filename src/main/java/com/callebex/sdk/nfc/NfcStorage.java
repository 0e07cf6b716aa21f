package com.callebex.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;

import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;

import java.util.ArrayList;
import java.util.List;

/**
 * The last NFC exchange with the vehicle, as the card emulation stored it in the "HCECardlet"
 * preferences: NFC_EVENTS, the event values in hex separated by commas, and NFC_SYNTHESIS in hex.
 */
public class NfcStorage {
    private static final String PREFS_CARDLET = "HCECardlet";
    private static final String DATA_EVENTS = "NFC_EVENTS";
    private static final String DATA_SYNTHESIS = "NFC_SYNTHESIS";

    private final SharedPreferences preferences;

    public NfcStorage(Context context) {
        preferences = context.getSharedPreferences(PREFS_CARDLET, Context.MODE_PRIVATE);
    }

    public List<EventValue> getEventValues() {
        List<EventValue> events = new ArrayList<>();
        for (String hex : preferences.getString(DATA_EVENTS, "").split(",")) {
            if (hex.length() >= 4) {
                events.add(new EventValue(TypeConverter.hexStringToByteArray(hex)));
            }
        }
        return events;
    }

    /**
     * @return null when none was stored
     */
    public Synthesis getSynthesis() {
        String hex = preferences.getString(DATA_SYNTHESIS, null);
        return hex == null ? null : new Synthesis(hex);
    }
}
