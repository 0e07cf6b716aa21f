/*
 * Keeps the SDK's persistent identifiers, tokens, server key and network and sensor settings in
 * the private "HCECardlet" SharedPreferences file, and exposes the device RSA public key held by
 * OtaKeyStore under one fixed alias. Each constructor creates an app ID, a device ID and an SDK
 * instance ID the first time they are missing. initSecurity starts a background
 * KeyPairGeneratorTask when the alias is absent. On completion the task hands the hex-encoded
 * public key to the listener passed in and to any listener that getDevicePublicKey stored earlier.
 * All writes use apply(), which updates the in-memory values at once and saves to disk
 * asynchronously.
 */
package com.callebex.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.core.tool.HashingTool;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.security.listener.SecurityListener;
import com.callebex.sdk.service.CalleBexService;

import java.security.KeyStoreException;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;
import java.util.UUID;

public final class OtaSecurityManager {
    private final static String TAG = "SecurityManager";

    private static final String DATA_SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String DATA_SERVER_PUBLIC_KEY_MODULUS = "ServerPublicKeyModulus";
    private static final String DATA_SERVER_PUBLIC_KEY_EXPONENT = "ServerPublicKeyExponent";
    private static final String DATA_CONNECT_TIMEOUT = "CONNECT_TIMEOUT";
    private static final String DATA_READ_TIMEOUT = "READ_TIMEOUT";
    private static final String DATA_GPS_ENABLED = "GPS_ENABLED";
    private static final String DATA_NFC_ENABLED = "NFC_ENABLED";
    private static final String DATA_AUTHENTICATED = "AUTHENTICATED";
    private static final String DATA_API_KEY = "API_KEY";
    private static final String DATA_TOKEN_API = "TOKEN_API";
    private static final String DATA_TOKEN_DEVICE = "TOKEN_DEVICE";
    private static final String DATA_APP_ID = "APP_UUID";
    private static final String DATA_DEVICE_ID = "DEVICE_UUID";
    private static final String DATA_SDK_INSTANCE_ID = "SDK_INSTANCE_UUID";

    /**
     * Default for the string getters when a key was never written; the init methods treat a stored
     * value equal to it as unset. A UUID with its dashes removed has the same length, 32
     * characters.
     */
    private static final String DEFAULT_EMPTY = "00000000000000000000000000000000";

    private static final String KEYPAIR_ALIAS = "SeKoRKeyPair";
    private static final String PREFS_CARDLET = "HCECardlet";

    /**
     * Listener stored by getDevicePublicKey when the key was not ready yet;
     * KeyPairGeneratorTask.onPostExecute notifies it. Only one is kept, so a later call replaces
     * an earlier one.
     */
    private SecurityListener mSecurityListener;
    private SharedPreferences dataCardlet;
    private OtaKeyStore mOtaKeyStore;

    /**
     * CalleBexService.getContext() must be non-null here, since the preferences are opened on it.
     */
    public OtaSecurityManager() {
        mOtaKeyStore = new OtaKeyStore();
        dataCardlet = CalleBexService.getContext().getSharedPreferences(PREFS_CARDLET, Context.MODE_PRIVATE);

        initSecurityParameters(CalleBexService.getContext());
    }

    public OtaSecurityManager(Context context) {
        mOtaKeyStore = new OtaKeyStore();
        dataCardlet = context.getSharedPreferences(PREFS_CARDLET, Context.MODE_PRIVATE);

        initSecurityParameters(context);
    }

    private void initSecurityParameters(Context context) {
        initAppId();
        initDeviceUuid(context);
        initSdkInstanceId();
    }

    /**
     * Writes a fresh dash-free UUID only when none is stored, so the ID persists across restarts
     * until getAccessDeviceToken(true) or setAccessDeviceTokenDebug replaces it.
     */
    private void initSdkInstanceId() {
        String sdkInstanceString = dataCardlet.getString(DATA_SDK_INSTANCE_ID, DEFAULT_EMPTY);
        if (sdkInstanceString.equals(DEFAULT_EMPTY)) {
            String uniqueId = UUID.randomUUID().toString();
            uniqueId = uniqueId.replaceAll("-", "");

            SharedPreferences.Editor editor = dataCardlet.edit();
            editor.putString(DATA_SDK_INSTANCE_ID, uniqueId);
            editor.apply();
        }
    }

    /**
     * Unlike the other two IDs, the stored device ID is HashingTool.toMd5 of a new UUID rather
     * than the UUID itself. A null context returns early, leaving getDeviceId at its default until
     * a later construction with a context.
     */
    private void initDeviceUuid(Context context) {
        if (context == null) {
            return;
        }
        String deviceString = dataCardlet.getString(DATA_DEVICE_ID, DEFAULT_EMPTY);
        if (deviceString.equals(DEFAULT_EMPTY)) {
            String uniqueId = UUID.randomUUID().toString();
            uniqueId = uniqueId.replaceAll("-", "");

            SharedPreferences.Editor editor = dataCardlet.edit();
            editor.putString(DATA_DEVICE_ID, HashingTool.toMd5(uniqueId));
            editor.apply();
        }
    }

    private void initAppId() {
        String appIdString = dataCardlet.getString(DATA_APP_ID, DEFAULT_EMPTY);
        if (appIdString.equals(DEFAULT_EMPTY)) {
            String uniqueId = UUID.randomUUID().toString();
            uniqueId = uniqueId.replaceAll("-", "");

            SharedPreferences.Editor editor = dataCardlet.edit();
            editor.putString(DATA_APP_ID, uniqueId);
            editor.apply();
        }
    }

    public String getTokenApi() {
        return dataCardlet.getString(DATA_TOKEN_API, DEFAULT_EMPTY);
    }

    public void setTokenApi(String token) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putString(DATA_TOKEN_API, token);
        editor.apply();
    }

    public boolean isAuthenticated() {
        return dataCardlet.getBoolean(DATA_AUTHENTICATED, false);
    }

    public void setAuthenticated(boolean val) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putBoolean(DATA_AUTHENTICATED, val);
        editor.apply();
    }

    public String getDeviceToken() {
        return dataCardlet.getString(DATA_TOKEN_DEVICE, DEFAULT_EMPTY);
    }

    public void setDeviceToken(String token) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putString(DATA_TOKEN_DEVICE, token);
        editor.apply();
    }

    public String getAppId() {
        return dataCardlet.getString(DATA_APP_ID, DEFAULT_EMPTY);
    }

    public String getDeviceId() {
        return dataCardlet.getString(DATA_DEVICE_ID, DEFAULT_EMPTY);
    }

    /**
     * Builds "appId;sdkInstanceId" and Base64-encodes it without line breaks; for example, IDs
     * "abc" and "def" give "abc;def", encoded as "YWJjO2RlZg==". The device ID is not part of it.
     */
    public String getAccessDeviceToken() {
        String accessDevice = dataCardlet.getString(DATA_APP_ID, DEFAULT_EMPTY) +
                              ";" +
                              dataCardlet.getString(DATA_SDK_INSTANCE_ID, DEFAULT_EMPTY);

        return Base64.encodeToString(accessDevice.getBytes(), Base64.NO_WRAP);
    }

    public String getSdkInstanceId() {
        return dataCardlet.getString(DATA_SDK_INSTANCE_ID, DEFAULT_EMPTY);
    }

    /**
     * Hex of the exponent's two's-complement bytes, e.g. 65537 gives "010001". Here and in
     * getDevicePublicKeyModulus, the array passed on is null when no key exists.
     */
    public String getDevicePublicKeyExponent() {
        return TypeConverter.byteArrayToHexString(getUserPublicKeyExponent());
    }

    public String getDevicePublicKeyModulus() {
        return TypeConverter.byteArrayToHexString(getUserPublicKeyModulus());
    }

    /**
     * The deviceId argument is written to the app-ID key, which is the one getAccessDeviceToken
     * reads. A null or empty argument leaves the stored value untouched.
     */
    public void setAccessDeviceTokenDebug(String deviceId, String sdkInstanceId) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        if (deviceId !=null && !deviceId.equalsIgnoreCase("")) editor.putString(DATA_APP_ID, deviceId);
        if (sdkInstanceId !=null && !sdkInstanceId.equalsIgnoreCase("")) editor.putString(DATA_SDK_INSTANCE_ID, sdkInstanceId);
        editor.apply();
    }

    /**
     * With true, both the SDK instance ID and the app ID are regenerated and the authenticated
     * flag is cleared before the token is built. Because apply() updates memory immediately, the
     * returned token already carries the new IDs.
     */
    public String getAccessDeviceToken(boolean newSdkInstance) {
        if (newSdkInstance) {
            SharedPreferences.Editor editor = dataCardlet.edit();
            editor.putBoolean(DATA_AUTHENTICATED, false);
            editor.putString(DATA_SDK_INSTANCE_ID, UUID.randomUUID().toString().replaceAll("-", ""));
            editor.putString(DATA_APP_ID, UUID.randomUUID().toString().replaceAll("-", ""));
            editor.apply();
        }
        return getAccessDeviceToken();
    }

    /**
     * Reports the key at once when it already exists. Otherwise it stores the listener for
     * KeyPairGeneratorTask, so the listener fires only when a generation started by initSecurity
     * finishes.
     */
    public void getDevicePublicKey(SecurityListener listener) {
        byte[] keyDevice = getUserPublicKeyByteArray();

        if (keyDevice == null) {
            mSecurityListener = listener;
        } else {
            if (listener != null) {
                listener.onKeyStoreInitialized(TypeConverter.byteArrayToHexString(keyDevice));
            }
        }
    }

    /**
     * Expects a hex string whose first 256 characters are the 128-byte modulus and whose remainder
     * is the exponent, e.g. 262 characters split into 256 for the modulus and 6 ("010001") for the
     * exponent. A string shorter than 256 characters throws StringIndexOutOfBoundsException.
     */
    public void saveServerPublicKey(String serverPublicKey) {
        String mod = serverPublicKey.substring(0, 256);
        String exp = serverPublicKey.substring(256);

        writeServerPublicKey(exp, mod);
    }

    /**
     * When the alias already exists, nothing runs and securityListener is never called; callers
     * then need getDevicePublicKey to obtain the key.
     */
    public void initSecurity(Context context, SecurityListener securityListener) {
        Objects.requireNonNull(context, "Context can not be null");
        if (!mOtaKeyStore.isRSAKeyPairGenerated(KEYPAIR_ALIAS)) {
            KeyPairGeneratorTask generatorTask = new KeyPairGeneratorTask(context, securityListener);
            generatorTask.execute();
        }
    }

    private void writeServerPublicKey(String strExponent, String strModulus) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putString(DATA_SERVER_PUBLIC_KEY_EXPONENT, strExponent);
        editor.putString(DATA_SERVER_PUBLIC_KEY_MODULUS, strModulus);
        editor.apply();
    }

    /**
     * Lays out 128 modulus bytes followed by the exponent's bytes. A 1024-bit modulus has its top
     * bit set, so toByteArray returns 129 bytes starting with a zero sign byte. With exponent
     * 65537 (3 bytes) the result is 131 bytes. Returns null when the key cannot be read.
     */
    private byte[] getUserPublicKeyByteArray() {
        RSAPublicKey publicKey = (RSAPublicKey) mOtaKeyStore.getPublicKey(KEYPAIR_ALIAS);
        if (publicKey != null) {
            byte[] modulus = publicKey.getModulus().toByteArray();
            byte[] tmp = new byte[publicKey.getPublicExponent().toByteArray().length + 128];
            // Skip the sign byte BigInteger may prepend to the modulus
            if (modulus[0] == 0) {
                System.arraycopy(modulus, 1, tmp, 0, 128);
            } else {
                System.arraycopy(modulus, 0, tmp, 0, 128);
            }

            System.arraycopy(publicKey.getPublicExponent().toByteArray(), 0, tmp, 128
                    ,publicKey.getPublicExponent().toByteArray().length);

            return tmp;
        } else return null;
    }

    private byte[] getUserPublicKeyExponent() {
        RSAPublicKey publicKey = (RSAPublicKey) mOtaKeyStore.getPublicKey(KEYPAIR_ALIAS);
        if (publicKey != null) {
            return publicKey.getPublicExponent().toByteArray();
        } else return null;
    }

    /**
     * Same 128-byte modulus extraction as getUserPublicKeyByteArray, without the exponent.
     */
    private byte[] getUserPublicKeyModulus() {
        RSAPublicKey publicKey = (RSAPublicKey) mOtaKeyStore.getPublicKey(KEYPAIR_ALIAS);
        if (publicKey != null) {
            byte[] modulus = publicKey.getModulus().toByteArray();
            byte[] tmp = new byte[128];

            if (modulus[0] == 0) {
                System.arraycopy(modulus, 1, tmp, 0, 128);
            } else {
                System.arraycopy(modulus, 0, tmp, 0, 128);
            }
            return tmp;
        } else return null;
    }

    /**
     * Returns defaultValue until setReadTimeout has stored a value; getConnectTimeout works the
     * same way with setConnectTimeout.
     */
    public long getReadTimeout(long defaultValue) {
        return dataCardlet.getLong(DATA_READ_TIMEOUT, defaultValue);
    }

    public long getConnectTimeout(long defaultValue) {
        return dataCardlet.getLong(DATA_CONNECT_TIMEOUT, defaultValue);
    }

    public void setReadTimeout(long readTimeout) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putLong(DATA_READ_TIMEOUT, readTimeout);
        editor.apply();
    }

    public void setConnectTimeout(long connectTimeout) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putLong(DATA_CONNECT_TIMEOUT, connectTimeout);
        editor.apply();
    }

    public boolean isNfcEnabled() {
        return dataCardlet.getBoolean(DATA_NFC_ENABLED, false);
    }

    public void setNfcEnabled(boolean enabled) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putBoolean(DATA_NFC_ENABLED, enabled);
        editor.apply();
    }

    public void setPhoneGpsPosition(boolean enabled) {
        SharedPreferences.Editor editor = dataCardlet.edit();
        editor.putBoolean(DATA_GPS_ENABLED, enabled);
        editor.apply();
    }

    public boolean getPhoneGpsPosition() {
        return dataCardlet.getBoolean(DATA_GPS_ENABLED, false);
    }

    /**
     * As an inner class it reaches the outer mOtaKeyStore and mSecurityListener. doInBackground
     * runs on a worker thread and onPostExecute on the main thread.
     */
    final class KeyPairGeneratorTask extends AsyncTask<Void, Void, Boolean> {

        Context context;
        SecurityListener securityListener;

        KeyPairGeneratorTask(Context context, SecurityListener securityListener) {
            this.context = context;
            this.securityListener = securityListener;
        }

        /**
         * The result is false only when generateRSAKeyPair throws, which happens below KitKat;
         * failures it logs internally still return true here.
         */
        @Override
        protected Boolean doInBackground(Void... aVoid) {
            try {
                mOtaKeyStore.generateRSAKeyPair(context, KEYPAIR_ALIAS);
                return true;
            } catch (KeyStoreException e) {
                OtaLogger.log(Log.WARN, TAG, e.getLocalizedMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Both listeners receive the same hex string and are called independently, so an
            // object registered both ways is called twice.
            if (success) {
                String hex = TypeConverter.byteArrayToHexString(getUserPublicKeyByteArray());
                if (securityListener != null) {
                    securityListener.onKeyStoreInitialized(hex);
                }
                if (mSecurityListener != null) {
                    mSecurityListener.onKeyStoreInitialized(hex);
                }
            }
        }
    }
}
