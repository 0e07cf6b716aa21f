/*
 * Builds the requests for OTA key operations. Both constructors are private, so every request
 * comes from one of the nested builders. Each builder gathers the fields for one request shape,
 * then passes them to one of two private constructors in `create()`, leaving unrelated fields
 * null. `create()` never rejects anything: it stores the builder's `isValid()` result in the
 * request, and the caller must check `isValid()` on the returned object. Once a request is built,
 * it can only be read.
 */
package com.callebex.sdk.service.object.request;

import org.joda.time.DateTime;

public class OtaKeyRequest {
    private Long keyId;
    private Long vehicleId;
    private DateTime endDate;
    private DateTime beginDate;
    private Long otaId;
    private String extId, vehicleExtId, security;
    private Boolean enableNow, singleShotSecurity;
    private Integer tokenNbr;
    /**
     * A snapshot of the builder's check, taken when `create()` ran. Setters called on the builder
     * afterwards do not change it.
     */
    private boolean isValid;
    private Boolean privateMode;

    /**
     * This eleven-argument positional constructor serves all builders except the two private-mode
     * ones, and it leaves `keyId` and `privateMode` null. Its parameter order differs from the
     * field order: `endDate` comes first and `vehicleExtId` comes before `beginDate`. Two swapped
     * `DateTime` or `String` arguments would still compile, so match positions carefully when
     * editing a call.
     */
    private OtaKeyRequest(DateTime endDate, String vehicleExtId, DateTime beginDate, Long otaId, String extId, Boolean enableNow, String security, Long vehicleId, Integer tokenNbr, boolean isValid, Boolean singleShotSecurity) {
        this.endDate = endDate;
        this.vehicleExtId = vehicleExtId;
        this.beginDate = beginDate;
        this.extId = extId;
        this.otaId = otaId;
        this.enableNow = enableNow;
        this.security = security;
        this.vehicleId = vehicleId;
        this.isValid = isValid;
        this.tokenNbr = tokenNbr;
        this.singleShotSecurity = singleShotSecurity;
    }

    /**
     * Used only by the private-mode builders. Every other field stays null.
     */
    private OtaKeyRequest(Long keyId, Boolean privateMode, boolean isValid) {
        this.keyId = keyId;
        this.privateMode = privateMode;
        this.isValid = isValid;
    }

    /**
     * Returns `Boolean`, not `boolean`. Only `CreateKeyBuilder` sets this, and only after
     * `setTokenNumber`, so in every other case it is null and unboxing it would throw.
     */
    public Boolean isSingleShotSecurity() {
        return singleShotSecurity;
    }

    public boolean isValid() {
        return isValid;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public String getVehicleExtId() {
        return vehicleExtId;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public String getExtId() {
        return extId;
    }

    public Long getOtaId() {
        return otaId;
    }

    public Boolean isEnableNow() {
        return enableNow;
    }

    public String getSecurity() {
        return security;
    }

    public Integer getTokenNbr() {
        return tokenNbr;
    }

    public Long getKeyId() {
        return keyId;
    }

    public Boolean getPrivateMode() {
        return privateMode;
    }

    /**
     * Valid when an end date is present together with either vehicle identifier. Both identifiers
     * may be set, and both are passed on.
     */
    public static class CreateKeyBuilder implements RequestValidator {
        private String _vehicleExtId;
        private Long _vehicleId;
        private DateTime _beginDate;
        private DateTime _endDate;
        private String _extId;
        private Boolean _enableNow;
        private String _security;
        private Integer _tokenNbr;
        private Boolean _singleShotToken;

        /**
         * The end date is the only constructor argument. A null is accepted here but makes
         * `isValid()` false.
         */
        public CreateKeyBuilder(DateTime endDate) {
            _endDate = endDate;
        }

        public CreateKeyBuilder setVehicleId(Long vehicleId) {
            _vehicleId = vehicleId;
            return this;
        }

        public CreateKeyBuilder setVehicleExtId(String vehicleExtId) {
            _vehicleExtId = vehicleExtId;
            return this;
        }

        /**
         * Setting a token number also marks the request single-shot. This builder cannot produce a
         * token number without that flag.
         */
        public CreateKeyBuilder setTokenNumber(Integer tokenNbr) {
            _tokenNbr = tokenNbr;
            _singleShotToken = true;
            return this;
        }

        public CreateKeyBuilder setBeginDate(DateTime beginDate) {
            _beginDate = beginDate;
            return this;
        }

        public CreateKeyBuilder setExtId(String extId) {
            _extId = extId;
            return this;
        }

        /**
         * Takes a primitive, which is autoboxed. The field is therefore non-null once called and
         * null otherwise.
         */
        public CreateKeyBuilder setEnableNow(boolean enableNow) {
            _enableNow = enableNow;
            return this;
        }

        public CreateKeyBuilder setSecurity(String security) {
            _security = security;
            return this;
        }

        public OtaKeyRequest create() {
            // `otaId` is passed as null. `isValid()` is evaluated at this moment.
            return new OtaKeyRequest(_endDate, _vehicleExtId, _beginDate, null, _extId, _enableNow, _security, _vehicleId, _tokenNbr, isValid(), _singleShotToken);
        }

        @Override
        public boolean isValid() {
            // Example: with `vehicleId` 7 and an end date set, the result is true. With only
            // `vehicleExtId` set and no end date, the result is false.
            return (_vehicleExtId != null || _vehicleId != null) && _endDate != null;
        }
    }

    public static class EnableKeyBuilder implements RequestValidator {
        private Long _otaId;
        private String _security;
        private Integer _tokenNbr;

        public EnableKeyBuilder(Long otaId) {
            _otaId = otaId;
        }

        public EnableKeyBuilder setSecurity(String security) {
            _security = security;
            return this;
        }

        public EnableKeyBuilder setTokenNumber(Integer tokenNbr) {
            _tokenNbr = tokenNbr;
            return this;
        }

        public OtaKeyRequest create() {
            // Only `otaId`, `security` and `tokenNbr` are carried. All date, vehicle and flag
            // fields stay null.
            return new OtaKeyRequest(null, null, null, _otaId, null, null, _security, null, _tokenNbr, isValid(), null);
        }

        @Override
        public boolean isValid() {
            return _otaId != null;
        }
    }

    public static class GenerateVirtualKeys implements RequestValidator {
        private String _extId;
        private Long _otaId;
        private Integer _tokenNbr;

        /**
         * The `int` parameter is boxed into `_tokenNbr`, so the field is never null here and the
         * `> 0` comparison in `isValid()` cannot throw on unboxing.
         */
        public GenerateVirtualKeys(Long otaId, int tokenNbr) {
            _otaId = otaId;
            _tokenNbr = tokenNbr;
        }

        public GenerateVirtualKeys setExtId(String extId) {
            _extId = extId;
            return this;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(null, null, null, _otaId, _extId, null, null, null, _tokenNbr, isValid(), null);
        }

        @Override
        public boolean isValid() {
            // Example: `otaId` 5 with 3 tokens gives true. Any count of 0 or less gives false.
            return _otaId != null && _tokenNbr > 0;
        }
    }

    public static class UpdateKeyBuilder implements RequestValidator {
        private Long _otaId;
        private DateTime _beginDate;
        private DateTime _endDate;
        private Boolean _enableNow;
        private String _security;
        private Integer _tokenNbr;

        /**
         * All three values are required. A null in any of them makes `isValid()` false.
         */
        public UpdateKeyBuilder(Long otaId, DateTime beginDate, DateTime endDate) {
            _otaId = otaId;
            _beginDate = beginDate;
            _endDate = endDate;
        }

        /**
         * Takes a `Boolean`, unlike `CreateKeyBuilder`, so an explicit null is possible and is
         * passed on as-is.
         */
        public UpdateKeyBuilder setEnableNow(Boolean enableNow) {
            _enableNow = enableNow;
            return this;
        }

        public UpdateKeyBuilder setSecurity(String security) {
            _security = security;
            return this;
        }

        public UpdateKeyBuilder setTokenNumber(Integer tokenNbr) {
            _tokenNbr = tokenNbr;
            return this;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(_endDate, null, _beginDate, _otaId, null, _enableNow, _security, null, _tokenNbr, isValid(), null);
        }

        @Override
        public boolean isValid() {
            return _otaId != null && _endDate != null && _beginDate != null;
        }
    }

    public static class EndKeyBuilder implements RequestValidator {
        private Long _otaId;

        public EndKeyBuilder(Long otaId) {
            _otaId = otaId;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(null, null, null, _otaId, null, null, null, null, null, isValid(), null);
        }

        @Override
        public boolean isValid() {
            return _otaId != null;
        }
    }

    /**
     * Has no constructor arguments. Setting either identifier is enough to be valid, and both may
     * be set.
     */
    public static class GetKeyBuilder implements RequestValidator {
        private Long _otaId;
        private String _extId;

        public GetKeyBuilder setOtaId(Long otaId) {
            _otaId = otaId;
            return this;
        }

        public GetKeyBuilder setExtId(String extId) {
            _extId = extId;
            return this;
        }

        public OtaKeyRequest create() {
            return new OtaKeyRequest(null, null, null, _otaId, _extId, null, null, null, null, isValid(), null);
        }

        @Override
        public boolean isValid() {
            return _extId != null || _otaId != null;
        }
    }

    public static class SetPrivateModeBuilder implements RequestValidator {
        private Long _keyId;
        private Boolean _privateMode;


        public SetPrivateModeBuilder setKeyId(Long keyId) {
            _keyId = keyId;
            return this;
        }

        public SetPrivateModeBuilder setPrivateMode(Boolean privateMode) {
            _privateMode = privateMode;
            return this;
        }

        @Override
        public boolean isValid() {
            return _keyId != null;
        }

        /**
         * `privateMode` stays null if its setter was never called. Validity depends on `keyId`
         * alone.
         */
        public OtaKeyRequest create() {
            return new OtaKeyRequest(_keyId, _privateMode, isValid());
        }
    }

    public  static class GetPrivateModeBuilder implements RequestValidator {
        private Long _keyId;

        public GetPrivateModeBuilder setKeyId(Long keyId) {
            _keyId = keyId;
            return this;
        }

        @Override
        public boolean isValid() {
            return _keyId != null;
        }

        /**
         * Carries only `keyId`. `privateMode` is null.
         */
        public OtaKeyRequest create() {
            return new OtaKeyRequest(_keyId, null, isValid());
        }
    }
}
