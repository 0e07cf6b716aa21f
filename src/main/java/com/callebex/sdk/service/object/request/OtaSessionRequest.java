package com.callebex.sdk.service.object.request;

/**
 * Opens a session with the device token the partner backend got for this device's access device
 * token.
 */
public class OtaSessionRequest {
    private final String deviceToken;
    private final boolean isValid;

    private OtaSessionRequest(String deviceToken, boolean isValid) {
        this.deviceToken = deviceToken;
        this.isValid = isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Valid only with a non-empty token.
     */
    public static class AccessDeviceBuilder implements RequestValidator {
        private final String _deviceToken;

        public AccessDeviceBuilder(String deviceToken) {
            _deviceToken = deviceToken;
        }

        public OtaSessionRequest create() {
            return new OtaSessionRequest(_deviceToken, isValid());
        }

        @Override
        public boolean isValid() {
            return _deviceToken != null && !_deviceToken.isEmpty();
        }
    }
}
