package com.callebex.sdk.csm;

import com.callebex.sdk.core.converter.TypeConverter;

import java.util.Arrays;

/**
 * The vehicle clock exchange on the time-set characteristic: the module notifies [action, 1 if its clock is set,
 * random bytes]; the answer written back is [SET_CHALLENGE, the server's secure time bytes].
 */
public class RtcTime {

    public enum Action {
        NEW_CHALLENGE(0x01),
        SET_CHALLENGE(0x02),
        ASK_CHALLENGE(0x03);

        private final int value;

        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Action action;
    private boolean timeSet;
    private String random;
    private String secureTime;

    public RtcTime() {
    }

    public RtcTime(byte[] value) {
        for (Action a : Action.values()) {
            if (a.getValue() == (value[0] & 0xFF)) {
                action = a;
            }
        }
        timeSet = value.length > 1 && value[1] == 1;
        random = TypeConverter.byteArrayToHexString(Arrays.copyOfRange(value, Math.min(2, value.length), value.length));
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public boolean isTimeSet() {
        return timeSet;
    }

    /**
     * The module's random, in hex.
     */
    public String getRandom() {
        return random;
    }

    public void setSecureTime(String secureTime) {
        this.secureTime = secureTime;
    }

    public byte[] getSecureTimeResponse() {
        byte[] time = TypeConverter.hexStringToByteArray(secureTime);
        byte[] response = new byte[time.length + 1];
        response[0] = (byte) action.getValue();
        System.arraycopy(time, 0, response, 1, time.length);
        return response;
    }
}
