/*
 * Runs as an Android started service that coordinates the SDK: it authenticates with the server
 * through Api, stores keys, virtual keys and vehicle syntheses in the ActiveAndroid database, and
 * drives a lazily built BleManager that connects to and commands a vehicle. Most entry points
 * first check authentication, then either call the server or go through getBleManager. Server
 * results are stored on the single-thread databaseExecutor and handed back on the main thread.
 * getBleManager ties the BLE session to the key in use, mUsedKey. Clock-related BLE errors go
 * through configureCsmTime, which writes a server-signed time and reruns the action once, while
 * vehicle data from BLE or NFC is saved, queued for server sync and passed to listeners registered
 * by id.
 */
package com.callebex.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.R;
import com.callebex.sdk.api.Api;
import com.callebex.sdk.api.ResultCallback;
import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.api.dto.response.SdkGetPrivateModeResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.ble.BleManager;
import com.callebex.sdk.ble.callback.SdkActionCallback;
import com.callebex.sdk.ble.callback.SdkBleListener;
import com.callebex.sdk.ble.callback.SdkConnectionCallback;
import com.callebex.sdk.ble.callback.SdkCsmDataCallback;
import com.callebex.sdk.ble.callback.SdkDisconnectionCallback;
import com.callebex.sdk.ble.callback.SdkReadRssiCallback;
import com.callebex.sdk.ble.callback.SdkRtcTimeCallback;
import com.callebex.sdk.ble.callback.SdkRtcTimeSetCallback;
import com.callebex.sdk.ble.callback.SdkScanningCallback;
import com.callebex.sdk.ble.callback.SdkSwVersionsCallback;
import com.callebex.sdk.ble.exception.BleException;
import com.callebex.sdk.core.converter.ApiConverter;
import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.core.converter.OtaConverter;
import com.callebex.sdk.core.receiver.BleStateListener;
import com.callebex.sdk.core.receiver.BleStateReceiver;
import com.callebex.sdk.core.receiver.NfcListener;
import com.callebex.sdk.core.receiver.NfcReceiver;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.database.service.ApiKeyService;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.database.service.LastVehicleSynthesisService;
import com.callebex.sdk.database.service.LogActionService;
import com.callebex.sdk.database.service.VehicleSynthesisService;
import com.callebex.sdk.nfc.NfcStorage;
import com.callebex.sdk.nfc.exception.NfcException;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.api.callback.ApiErrorCallback;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GenerateTokensCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.GetPrivateModeCallback;
import com.callebex.sdk.service.api.callback.GetVehiclesCallback;
import com.callebex.sdk.service.api.callback.SetPrivateModeCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleErrorCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleReadRssiCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.DataLoader;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.core.exception.CoreException;
import com.callebex.sdk.service.nfc.callback.LastNfcDataCallback;
import com.callebex.sdk.service.nfc.callback.NfcEventCallback;
import com.callebex.sdk.service.nfc.enumerator.NfcError;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.request.OtaVehicleRequest;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The main SDK service.
 */
@SuppressWarnings("MissingPermission")
public class KeycoreService extends Service implements BleStateListener, NfcListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "CalleBexService";

    /**
     * Database helpers shared by every path below. Most calls to them run on databaseExecutor, but
     * getRemainingTokenAmount, the synchronous getters and the BLE action methods call keyService
     * and the synthesis services on the caller's thread, and several network callbacks call them
     * on whatever thread Api delivers its result on.
     */
    private final LogActionService logActionService = new LogActionService();
    private final ApiKeyService apiKeyService = new ApiKeyService();
    private final KeyService keyService = new KeyService();
    private final VehicleSynthesisService vehicleSynthesisService = new VehicleSynthesisService();
    private final LastVehicleSynthesisService lastVehicleSynthesisService = new LastVehicleSynthesisService();

    /**
     * Action of the local broadcast that nfcReceiver is registered for in initBroadcastReceivers.
     * It goes through LocalBroadcastManager, so only senders inside this process can deliver it.
     */
    public static final String INTENT_NFC_EVENT = "com.callebex.sdk.NFC_EVENT";
    public static final String INTENT_SERVER_DATA_KEY = "com.callebex.sdk.SERVER_DATA";

    /**
     * Monitor for getBleManager's lazy creation of mBleManager and for its read of endingBooking;
     * endKey also holds it while validating its request and queuing its work.
     */
    private final Object locker = new Object();
    /**
     * Both receivers are created once in initBroadcastReceivers and kept here so
     * destroyBroadcastReceivers can unregister them; nfcReceiver is also given the key in use each
     * time setUsedKey runs.
     */
    private BleStateReceiver bleStateReceiver;
    private NfcReceiver nfcReceiver;

    /**
     * Created on first use by getSecurityManager and then kept for the life of the service; it
     * holds the authentication flag, tokens, app id, timeouts and the NFC and GPS switches read
     * throughout this class.
     */
    private OtaSecurityManager mOtaSecurityManager;
    /**
     * Key whose virtual key names the BLE device and signs every vehicle action. It is set through
     * setUsedKey, except for the direct fill in getUsedKey, and cleared by killBluetooth. While it
     * is null, getBleManager and saveSynthesis fall back to keyService.findUsedKey.
     */
    private Key mUsedKey;

    /**
     * Built on demand by getBleManager and set back to null by killBluetooth. Entry points reach
     * it through getBleManager, so after a reset the next BLE call builds a fresh manager for
     * whichever key is then in use.
     */
    private BleManager mBleManager;
    /**
     * BLE listeners keyed by a caller-chosen id. Registering the same id twice replaces the first
     * listener, and both dispatch methods iterate over the values of this HashMap.
     */
    private HashMap<Integer, BleListener> mBleEventCallback = new HashMap<>();
    /**
     * Raised on the database thread in endKey once the key is found locally, and lowered by either
     * server callback of that request; getBleManager throws IllegalStateException while it is
     * true.
     */
    private boolean endingBooking = false;
    /**
     * Handler on the main looper. Callbacks that start on databaseExecutor or on a network thread
     * are posted here so user code runs on the main thread.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so tasks queued here run one at a time in the order they were
     * submitted; log, resetLogState, syncVehicleData and the key calls all share it.
     */
    private Executor databaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Server client for the environment stored in shared preferences. It is rebuilt when the
     * environment changes, when SDK values are reset and on service creation, so other code must
     * read it from this field and not keep a copy.
     */
    private Api mApi;

    /**
     * NFC listeners keyed by a caller-chosen id. registerNfcEvent only fills this map when the
     * device has an NFC adapter, and onNfcAction iterates its values.
     */
    private HashMap<Integer, NfcEventCallback> mNfcEventCallback = new HashMap<>();

    /**
     * Raised once configureCsmTime has written a server-signed time to the vehicle. While it is
     * true, a later clock-related error goes straight to the caller instead of starting another
     * time sync, so a retried action cannot loop; disconnect, a BLE DISCONNECTED event and
     * resetSdkValues lower it again.
     */
    private boolean isTimeSet = false;

    /**
     * Static copy of the application context, set in onCreate; getContext returns null until a
     * service instance has been created.
     */
    protected static Context mContext;

    /**
     * Get the application context of the service
     *
     * @return Context object
     */
    public static Context getContext() {
        return KeycoreService.mContext;
    }

    /**
     * Software versions read right after each successful connection. connect sets both to null
     * first, and they stay null if the read fails; the three-argument unlockDoors uses csmVersion
     * to choose its unlock path, while bleVersion is only stored.
     */
    private Float bleVersion;
    private Float csmVersion;

    @Override
    public void onCreate() {
        super.onCreate();

        // Date handling and the database are initialised before anything else, because
        // resetLogState queues database work and the log calls below may touch dates.
        JodaTimeAndroid.init(this);
        ActiveAndroid.initialize(this, false);
        // Log rows left SYNC_IN_PROGRESS by an earlier process are set back to NEW, so the next
        // log batch sends them again.
        resetLogState();
        mContext = getApplicationContext();
        // The environment name defaults to PRODUCTION when nothing is stored; Url.valueOf throws
        // IllegalArgumentException if the stored string is not the name of a constant.
        SharedPreferences settings = getSharedPreferences(KEY_SHARED_PREFERENCE, 0);
        Url environment = Url.valueOf(settings.getString(KEY_API_SDK_URL, Url.PRODUCTION.toString()));

        // Builds mApi from the same stored environment; it must exist before anything here can
        // send a request.
        initializeApi();

        // Logging version
        OtaLogger.log(Log.VERBOSE, "OTA keys", "********************************************************************");
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK KeyCore Android v3.12.6");
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK Environment " + environment.toString() + " : " + environment.getUrl());
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* SDK APP ID key " + getSecurityManager().getAppId());
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device support NFC ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC));
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device support BLE ? " + getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device Manufacturer " + Build.MANUFACTURER);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device Model " + Build.MODEL);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "* Device API version " + android.os.Build.VERSION.SDK_INT);
        OtaLogger.log(Log.VERBOSE, "OTA keys", "********************************************************************");

        // Registers the Bluetooth state receiver and the local NFC receiver; the check for an
        // existing receiver keeps a second call from registering twice.
        initBroadcastReceivers();

        initGoogleApiClient();
    }

    private GoogleApiClient googleApiClient;

    /**
     * Builds the Google client only once, with the location API, and reconnects it on each call.
     * The same client is handed to every BleManager, and onDestroy disconnects it; the three
     * connection callbacks below are empty, so connection results are not acted on here.
     */
    private void initGoogleApiClient() {

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // connect is asynchronous; it returns at once and reports back through the empty callbacks
        // below.
        googleApiClient.connect();

    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    /**
     * Returning null means the service cannot be bound; it only works as a started service.
     */
    @Override
    public IBinder onBind(Intent paramIntent) {
        return null;
    }

    /**
     * Preference key under which the chosen environment name is stored, inside the preference file
     * named by KEY_SHARED_PREFERENCE.
     */
    private static final String KEY_API_SDK_URL = "PRODUCTION";
    private static final String KEY_SHARED_PREFERENCE = "CalleBexService";

    /**
     * Configure the environment to which to communicate to, PLEASE ONLY USE THIS FOR DEBUGGING PURPOSES
     * @param url - the new url which should be used
     */
    protected void configureEnvironment(Url url) {
        // A null url only logs an error and changes nothing.
        if (url  != null) {
            SharedPreferences settings = getSharedPreferences(KEY_SHARED_PREFERENCE, 0);
            String oldUrl = settings.getString(KEY_API_SDK_URL, Url.PRODUCTION.toString());
            Url urlOld = Url.valueOf(oldUrl);
            // Only a real change of environment does anything. For example, with PRODUCTION
            // stored, asking for PRODUCTION again just logs a warning. Any other value first runs
            // resetSdkValues, which wipes keys, syntheses and authentication and builds an Api for
            // the old stored URL. The new name is then saved and that Api is replaced by one for
            // the new URL.
            if (urlOld != url) {
                resetSdkValues();
                settings.edit()
                        .putString(KEY_API_SDK_URL, url.toString())
                        .apply();
                mApi = new Api(this, url);
            }
            else
                OtaLogger.log(Log.WARN, "CalleBexService", "configureEnvironment() Environment already configured with this value");
        }
        else {
            OtaLogger.log(Log.ERROR, "CalleBexService", "configureEnvironment() field missing");
        }
    }

    /**
     * Failures to unregister are swallowed, so this does not throw when a receiver was never
     * registered or is already gone.
     */
    private void destroyBroadcastReceivers() {
        if (bleStateReceiver != null) {
            try {
                unregisterReceiver(bleStateReceiver);
            } catch (Exception e) {
            }
        }
        if (nfcReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(nfcReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyBroadcastReceivers();
        // Relies on onCreate having built googleApiClient; the receivers are unregistered before
        // the client is disconnected.
        googleApiClient.disconnect();
    }

    /**
     * Wipes all local state when the environment changes, a session closes, a new token is
     * requested or the server rejects authentication.
     */
    private void resetSdkValues() {

        OtaLogger.log(Log.WARN, "CalleBexService", "resetSdkValues() erase all data");
        try {
            // Rows are deleted in a fixed order, syntheses first and keys last. An exception at
            // any step skips the remaining deletes, but authentication, BLE and the token are
            // still reset below.
            new Delete().from(VehicleSynthesis.class).execute();
            new Delete().from(LastVehicleSynthesis.class).execute();
            new Delete().from(VirtualKey.class).execute();
            new Delete().from(Vehicle.class).execute();
            new Delete().from(Key.class).execute();
        }
        catch (Exception e) {
            OtaLogger.log(Log.WARN, "CalleBexService", "resetSdkValues() Exception: " + e.getLocalizedMessage());
        }

        // Authentication is dropped first, so from here on every guarded entry point throws
        // CoreException until a new session is opened.
        getSecurityManager().setAuthenticated(false);
        isTimeSet = false;
        // Tears down the BLE manager and clears mUsedKey, but only when a key is in use.
        killBluetooth();
        // This is the security manager's own getAccessDeviceToken(true), not this class's
        // overload, so it does not call resetSdkValues again; it makes a fresh device token.
        getSecurityManager().getAccessDeviceToken(true);
        OtaLogger.log(Log.DEBUG, "CalleBexService", "New AccessDeviceToken generated");

        // The environment stays the same; mApi is rebuilt from the stored URL so the new client
        // starts without the old session.
        SharedPreferences settings = getSharedPreferences(KEY_SHARED_PREFERENCE, 0);
        String oldUrl = settings.getString(KEY_API_SDK_URL, Url.PRODUCTION.toString());
        Url urlOld = Url.valueOf(oldUrl);
        mApi = new Api(this, urlOld);
    }

    /**
     * Reads the stored environment, PRODUCTION by default, and builds mApi for it.
     */
    private void initializeApi() {
        SharedPreferences settings = getSharedPreferences(KEY_SHARED_PREFERENCE, 0);
        String oldUrl = settings.getString(KEY_API_SDK_URL, Url.PRODUCTION.toString());
        Url urlOld = Url.valueOf(oldUrl);
        mApi = new Api(this, urlOld);
    }

    private void initBroadcastReceivers() {

        // The Bluetooth receiver listens to system adapter state changes with this service as its
        // listener, so onBluetoothOff below can reset the BLE manager.
        if (bleStateReceiver == null) {
            bleStateReceiver = new BleStateReceiver(this);

            //listen OFF->ON or ON->OFF bluetooth
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bleStateReceiver, filter);
        }
        // The NFC receiver gets its own NfcStorage and this service as its listener; onNfcAction
        // is the method that gets its events.
        if (nfcReceiver == null) {
            nfcReceiver = new NfcReceiver(new NfcStorage(this), this);
            LocalBroadcastManager.getInstance(this).registerReceiver(nfcReceiver, new IntentFilter(INTENT_NFC_EVENT));
        }
    }

    /**
     * Switch the key to be used, this will also disconnect the bluetooth!
     *
     * @param otaKey          - the key to be used
     */
    protected void switchToKey(final OtaKey otaKey, final SwitchToKeyCallback useKeyCallback) {
        // Argument checks run on the caller's thread and throw; the database lookup runs on
        // databaseExecutor.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // An otaId of 0 is treated like a missing id.
        if (otaKey == null || otaKey.getOtaId() == null || otaKey.getOtaId() == 0) {
            throw new NullPointerException("key cannot be null");
        }
        // Choosing the key already in use skips the database, keeps the current BLE session and
        // just reports that key back on the main thread.
        if (mUsedKey != null && mUsedKey.getOtaId().equals(otaKey.getOtaId())) {
            OtaLogger.log(Log.WARN, TAG, "Key is already used");
            if (useKeyCallback != null)
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        useKeyCallback.onKeySwitched(OtaConverter.keyConverter(mUsedKey));
                    }
                });
            return;
        }
        // The switch runs on the database thread. When a different key is found, the old BLE
        // manager is torn down before the new key is set, so the next BLE call builds a manager
        // from the new key's virtual key.
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A null result means the key is not stored or not yet enabled. The current key
                // and its BLE session are then left untouched, and the callback still gets the
                // converted null key.
                final Key key = keyService.switchToKey(otaKey.getOtaId());
                if (key == null) {
                    OtaLogger.log(Log.ERROR, TAG, "Key has not been found or is not yet enabled!");
                }
                else {
                    // Only needed when a previous key exists: killBluetooth discards the manager
                    // that was built for it and clears mUsedKey, and setUsedKey then puts in the
                    // new key.
                    if (mUsedKey != null) {
                        killBluetooth();
                    }
                    setUsedKey(key);
                }
                if (useKeyCallback != null) {
                    // The logged success flag is whether any key is in use after the switch, not
                    // whether the requested key was found.
                    log("switchToKey", "OtaId:" + otaKey.getOtaId(), Sender.EXTERNAL, "onKeyUsed", "", mUsedKey != null);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            useKeyCallback.onKeySwitched(OtaConverter.keyConverter(key));
                        }
                    });
                }
            }
        });
    }

    /**
     * This returns the current AppId that you should have received from the backend when registering a new App
     * @return the AppId you should have receive
     */
    protected String getAppId() {
        return getSecurityManager().getAppId();
    }

    /**
     * Authenticate with an OTA Keys server, retrieving the access token that should be used next API calls
     *
     * @param authenticateCallback    - an optional data callback
     */
    protected void openSession(OtaSessionRequest request, final AuthenticateCallback authenticateCallback) {
        // The request is checked before anything else, so a missing or incomplete request throws
        // IllegalArgumentException even when the SDK is already authenticated.
        if (request == null || request.isValid() == false)
            throw new IllegalArgumentException(request == null ? "OtaSessionRequest object cannot be null" : "OtaSessionRequest has missing mandatory fields");

        // When already authenticated, the callback fires at once on the caller's thread and no
        // request is sent.
        if (getSecurityManager().isAuthenticated()) {
            if (authenticateCallback != null)
                authenticateCallback.onAuthenticated();
            return;
        }
        openInternalSession(request, authenticateCallback);
    }

    private void openInternalSession(OtaSessionRequest request, final AuthenticateCallback authenticateCallback) {

        // The locale sent is the bare language code of the device default, for example en.
        SdkSessionRequest sdkRequest = new SdkSessionRequest(request);
        sdkRequest.setLocale(Locale.getDefault().getLanguage());
        // The device token is stored before the request goes out, so it is already in place while
        // the server answers. On success, the callback is called directly on Api's callback thread
        // and is not posted to the main thread.
        getSecurityManager().setDeviceToken(request.getDeviceToken());
        mApi.openSession(sdkRequest, new ResultCallback<Void>() {
            @Override
            public void success(Void result) {

                if (authenticateCallback != null)
                    authenticateCallback.onAuthenticated();
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(authenticateCallback, status, errorCode);
            }
        });
    }

    /**
     * Close the current used session, this resets the SDK data and generates a new access device token
     */
    protected void closeSession() {
        // Calls getAccessDeviceToken(true), whose reset deletes every local key and synthesis and
        // drops authentication; the new token it returns is thrown away here.
        getAccessDeviceToken(true);
    }

    /**
     * Get the access device token, this value will be empty if the SDK is not yet authenticated
     *
     * @return the token or null if not yet retrieve
     */
    protected String getAccessDeviceToken() {
        return getAccessDeviceToken(false);
    }

    /**
     * Get the access device token
     *
     * @param newToken - if true the SDK values are reset and a NEW token is generated
     * @return a string, can be empty
     */
    protected String getAccessDeviceToken(boolean newToken) {
        // With newToken the full reset runs first, so asking for a new token also loses every
        // local key, the BLE session and the authentication.
        if (newToken)
            resetSdkValues();
        return getSecurityManager().getAccessDeviceToken();
    }

    /**
     * The key data and vehicle data history
     *
     * @return the list containing all vehicle data to be looked for
     */
    protected List<OtaVehicleData> getVehicleDataHistory(final OtaKey otaKey) {
        // Runs its query on the caller's thread; the overload that takes a DataLoader calls this
        // from databaseExecutor.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        return OtaConverter.vehicleDataListConverter(vehicleSynthesisService.getVehicleSynthesisList(otaKey));
    }

    /**
     * This will return the remaining token amount available
     * @param otaKey - the key for which compute the remaining amount left
     *
     * @return the number of remaining tokens
     */
    protected int getRemainingTokenAmount(final OtaKey otaKey) {
        // Unlike its neighbours, this skips the authentication check and counts the stored virtual
        // keys of that key on the caller's thread.
        return keyService.countVirtualKeys(otaKey);
    }

    /**
     * Get the last known vehicle data
     * This has nothing to do with connecting to the car
     * @return the OtaLastVehicleData object
     */
    protected OtaLastVehicleData getLastVehicleData(final OtaKey otaKey) {
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKey == null) {
            throw new IllegalArgumentException("OtaKey input object parameter is not supposed to be null");
        }
        return OtaConverter.lastVehicleDataConverter(lastVehicleSynthesisService.getLastVehicleSynthesis(otaKey));
    }

    /**
     * The key data and vehicle data history in a non-blocking way
     *
     * @param otaKey       - the ota key for which to get the vehicle data
     * @param dataLoader - the callback mandatory to get the data
     */
    protected void getVehicleDataHistory(final OtaKey otaKey, final DataLoader<List<OtaVehicleData>> dataLoader) {
        // Only authentication is checked before queuing. A null otaKey reaches the synchronous
        // overload on databaseExecutor, throws IllegalArgumentException there, and dataLoader is
        // never called.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Calls the synchronous overload, which checks authentication again on the worker
                // thread.
                final List<OtaVehicleData> result = getVehicleDataHistory(otaKey);
                if (dataLoader != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            dataLoader.onDataLoaded(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * return the security manager used for encryption
     */
    private OtaSecurityManager getSecurityManager() {
        // Created on first use; every authentication check in this class goes through this getter.
        if (mOtaSecurityManager == null) {
            mOtaSecurityManager = new OtaSecurityManager();
        }
        return mOtaSecurityManager;
    }

    /**
     * Use this to know if it's possible to use the BLE features of the SDK on this device
     *
     * @return boolean indicated if Ble Features are available
     */
    public boolean isDeviceSupportBle() {
        // BLE needs both API 18 (JELLY_BEAN_MR2) or later and the system feature; getBleManager
        // throws RuntimeException when this is false.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Use this to know if it's possible to use the NFC feature on this device
     *
     * @return boolean indicated if the NFC feature is available
     */
    public boolean isDeviceSupportNfc() {
        // Only checks that an adapter exists, so an adapter that is switched off still counts as
        // supported.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        return adapter != null;
    }

    /**
     * Use this to know the last NFC data obtained
     *
     * @param lastNfcDataCallback - the callback to retrieve the data asynchronously
     */
    protected void getLastNfcData(LastNfcDataCallback lastNfcDataCallback) {
        // Reports the last NFC snapshot that NfcStorage holds. The authentication check throws,
        // but every other problem reaches the callback synchronously as an NfcError.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        try {
            if (isDeviceSupportNfc() == false)
                throw new NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);

            // Both the synthesis and at least one event must be present, otherwise NO_OPERATION is
            // reported.
            VehicleSynthesis synthesis = CsmConverter.synthesisConverter(getLastNfcVehicleData());
            List<EventValue> events = getLastNfcEvents();
            if (synthesis == null || (events == null || events.isEmpty()))
                throw new NfcException("No NFC operation occurred", NfcError.NO_OPERATION);

            // Only the first event in the stored list is converted and reported, together with the
            // synthesis.
            if (lastNfcDataCallback != null)
                lastNfcDataCallback.onNfcLastData(CsmConverter.eventByteConverter(events.get(0).getEventByte()), OtaConverter.vehicleDataConverter(synthesis));

        } catch (NfcException nfc) {
            if (lastNfcDataCallback != null)
                lastNfcDataCallback.onNfcError(nfc.getNfcError());
        }
    }

    /**
     * Register an NfcListener
     *
     * @param id          - the id of the listener to register/
     * @param listener - the listener to listen to the event
     * @return return <b>true</b> if it was registered, <b>false</b> otherwise
     */
    protected boolean registerNfcEvent(int id, NfcEventCallback listener) {
        // Returns false and stores nothing when the device has no NFC adapter or the listener is
        // null. Reusing an id overwrites the earlier listener after a warning.
        try {
            if (isDeviceSupportNfc() == false)
                throw new NfcException("Device does not support NFC", NfcError.FEATURE_NOT_AVAILABLE);

            if (listener == null) {
                OtaLogger.log(Log.ERROR, TAG, "NfcEventCallback can not be null");
                return false;
            }
            // A listener that is already stored under this id is replaced by the put below.
            if (mNfcEventCallback.get(id) != null) {
                OtaLogger.log(Log.WARN, TAG, "register NFC Event on an existing one");
            }
            OtaLogger.log(Log.DEBUG, TAG, "register NFC listener with id " + id);
            mNfcEventCallback.put(id, listener);
            return true;
        } catch (NfcException e) {
            OtaLogger.log(Log.ERROR, TAG, "Cannot register NFC listener because: " + e.getMessage());
        }
        return false;
    }

    /**
     * Unregister the NFC event
     *
     * @return return <b>true</b> if no exception occurs, <b>false</b> otherwise
     */
    protected boolean unregisterNfcEvent(int id) {
        // Returns false when nothing is registered under the id; otherwise it removes the listener
        // and returns true.
        if (mNfcEventCallback.get(id) == null) {
            OtaLogger.log(Log.ERROR, TAG, "No NFC listener registered with the id " + id);
            return false;
        }
        OtaLogger.log(Log.DEBUG, TAG, "Unregister NFC listener with id " + id);
        return mNfcEventCallback.remove(id) != null;
    }


    /**
     * THIS IS FOR DEBUG ONLY, DO NOT USE THIS IN RELEASE MODE, YOU GET WARNED
     *
     * @param deviceName - the name if different than null
     * @param deviceUuid - the id if different than null
     */
    protected void debugSetAccessDevice(String deviceName, String deviceUuid) {
        // Has no effect outside OtaLogger debug mode. In debug mode it passes the device name and
        // uuid to the security manager for use in the access device token.
        if (OtaLogger.isInDebugMode() == false) {
            OtaLogger.log(Log.ERROR, TAG, "Not available in release mode, use CalleBexApplication#setDebugMode(boolean) to change this for debugging purposes");
            return;
        }
        OtaLogger.log(Log.WARN, TAG, "Only available for debugging purposes, do not forget to remove when releasing");
        getSecurityManager().setAccessDeviceTokenDebug(deviceName, deviceUuid);
    }

    /**
     * This returns the list of local tokens
     *
     * @param dataLoader - the callback to retrieve the tokens
     */
    protected void getLocalKeys(final DataLoader<List<OtaKey>> dataLoader) {
        // Checks authentication before queuing. The synchronous getLocalKeys below checks it again
        // on the worker thread, and its result is posted to the main thread only when dataLoader
        // is non-null.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<OtaKey> keys = getLocalKeys();
                if (dataLoader != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            dataLoader.onDataLoaded(keys);
                        }
                    });
                }
            }
        });
    }

    /**
     * This returns a list of the local token stored on the device
     *
     * @return - the list of local token
     */
    protected List<OtaKey> getLocalKeys() {
        // Converts every stored key, whatever its state, on the caller's thread.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        return OtaConverter.keysConverter(keyService.getKeys());
    }

    /**
     * Is the current instance of the SDK authenticated
     * @return boolean
     */
    protected boolean isAuthenticated() {
        return getSecurityManager().isAuthenticated();
    }

    /**
     * Get the last NFC EventValue
     *
     * @return the list of last half step
     */
    private List<EventValue> getLastNfcEvents() {
        // A fresh NfcStorage over the application context is built on each call to read the stored
        // events.
        return new NfcStorage(getApplicationContext()).getEventValues();
    }

    /**
     * Get the last NFC Synthesis
     *
     * @return the CSM Synthesis
     */
    private Synthesis getLastNfcVehicleData() {
        // Same as getLastNfcEvents, but for the stored synthesis.
        return new NfcStorage(getApplicationContext()).getSynthesis();
    }

    /**
     * @return the {@link OtaKey}, it will one that is used right now
     */
    protected OtaKey getUsedKey() {
        // When no key is cached, the stored used key is loaded and written to the field directly
        // rather than through setUsedKey. It returns the converted key, or the converted null when
        // there is none.
        if (mUsedKey == null) {
            mUsedKey = keyService.findUsedKey();
        }
        return OtaConverter.keyConverter(mUsedKey);
    }

    /**
     * Sets the specified Key to be used, this won't do much with it !
     *
     */
    private void setUsedKey(Key usedKey) {
        // Keeps nfcReceiver's key the same as mUsedKey; passing null clears both.
        mUsedKey = usedKey;
        if (nfcReceiver != null) {
            nfcReceiver.setKey(mUsedKey);
        }
    }

    /**
     * This will create a key within the Ota Keys server. This is necessary to then be able to generate the virtual tokens
     *
     * @param otaKeyRequest - the key request MANDATORY
     */
    protected void createKey(final OtaKeyRequest otaKeyRequest, final CreateKeyCallback createKeyCallback) {
        // The request is checked first. After the server creates the key, the REST result is
        // stored on databaseExecutor and the converted key is posted to the main thread.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");


        // createKeyCallback is called on success without a null check, so callers must pass one.
        mApi.createKey(new SdkKeyRequest(otaKeyRequest), new ResultCallback<RestKey>() {
            @Override
            public void success(final RestKey restKey) {
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Key key = apiKeyService.createKey(restKey);
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                createKeyCallback.onCreateKey(OtaConverter.keyConverter(key));
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(createKeyCallback, status, errorCode);
            }
        });
    }
    /**
     * Shared failure path for server calls; what happens here depends on the ApiCode before the
     * callback is told.
     */
    private void dispatchApiFailure(final ApiErrorCallback apiErrorCallback, final HttpStatus httpStatus, final ApiCode apiCode) {

        // Authentication errors run the full reset, so local keys, the BLE session and
        // authentication are gone before the callback hears about the error.
        if (apiCode == ApiCode.ACCESS_DENIED || apiCode == ApiCode.ERROR_INVALID_AUTH_API_KEY) {
            resetSdkValues();
        }
        // Key-level errors, such as a closed key, a bad id or PIN, a key not yet started or an
        // invalid token count, end a live BLE link and show a toast once the disconnect succeeds.
        if (apiCode == ApiCode.ERROR_KEY_IS_CLOSED ||
                apiCode == ApiCode.ERROR_KEY_ACCESS_DENIED_ID ||
                apiCode == ApiCode.ERROR_KEY_INVALID_ID ||
                apiCode == ApiCode.ERROR_KEY_INVALID_START ||
                apiCode == ApiCode.ERROR_KEY_INVALID_PIN_SECURITY ||
                apiCode == ApiCode.ERROR_KEY_ACTION_KEY_NOT_STARTED ||
                apiCode == ApiCode.ERROR_KEY_INVALID_TOKEN_NBR)
        {
            Log.d(TAG," entering ERROR_KEY_IS_CLOSED" );
            // isConnectedToVehicle returns false on its own BLE errors, but throws CoreException
            // if the SDK is not authenticated.
            if(isConnectedToVehicle()){
                Log.d(TAG," isConnectedToVehicle" );
                // If the BLE connection is happening this method will disconnect the vehicle
               disconnect(new BleDisconnectionCallback() {
                   @Override
                   public void onBleError(BleError bleError) {
                           Log.i(TAG,"bleError :"+bleError);

                   }

                   @Override
                   public void onDisconnected() {
                       Log.i(TAG,"Disconnected the vehice Successfully");
                       Toast.makeText(getApplicationContext(), "Vehicle is disconnected :"+"As Key is revoked, Please refresh the screen", Toast.LENGTH_SHORT).show();
                   }
               });
            }
            else
            Log.i(TAG,"Vehicle is not connected");

        }

        // The callback is posted to the main thread after the side effects above have been
        // started; a null callback is skipped.
        if (apiErrorCallback != null)
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    apiErrorCallback.onApiError(httpStatus, apiCode);
                }
            });
    }

    /**
     * This will generate a list of N tokens for a specific key
     *
     * @param otaKeyRequest    - the key request object
     * @param generateTokensCallback - the callback use to notify about the data generated
     */
    protected void generateVirtualKeys(final OtaKeyRequest otaKeyRequest, final GenerateTokensCallback generateTokensCallback) {
        // Same pattern as createKey; the request is sent to the server's token generation, and the
        // stored key is refreshed with its result.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");


        mApi.generateTokens(new SdkKeyRequest(otaKeyRequest), new ResultCallback<RestKey>() {
            @Override
            public void success(final RestKey restKey) {
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Key key = apiKeyService.generateTokens(restKey);
                        // After the tokens are stored, the cached key is reloaded from
                        // keyService.findUsedKey, which may be null if no key is marked as used.
                        // mBleManager is left as it is.
                        setUsedKey(keyService.findUsedKey());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                generateTokensCallback.onTokensUpdated(OtaConverter.keyConverter(key));
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(generateTokensCallback, status, errorCode);
            }
        });
    }

    /**
     * This will enable a key, you will be then able to start your first session
     *
     * @param otaKeyRequest    - the key request object
     * @param enableKeyCallback - the data callback use to notify about the enabled key
     */
    protected void enableKey(final OtaKeyRequest otaKeyRequest, final EnableKeyCallback enableKeyCallback) {
        // Same flow as generateVirtualKeys, calling the server's enable endpoint instead.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");

        mApi.enableKey(new SdkKeyRequest(otaKeyRequest), new ResultCallback<RestKey>() {
            @Override
            public void success(final RestKey result) {
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Key key = apiKeyService.enableKey(result);
                        // Reloads the used key after enabling, so a key the store now marks as
                        // used becomes mUsedKey for the next BLE call.
                        setUsedKey(keyService.findUsedKey());
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                enableKeyCallback.onEnableKey(OtaConverter.keyConverter(key));
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(enableKeyCallback, status, errorCode);
            }
        });
    }

    /**
     * Updates the key on the server and stores the result locally
     *
     * @param updateKeyCallback - the data callback use to notify about the updated key
     */
    protected void updateKey(final OtaKeyRequest otaKeyRequest, final UpdateKeyCallback updateKeyCallback) {
        // Same request and storage flow as the other key calls, with the server's update endpoint.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");

        mApi.updateKey(new SdkKeyRequest(otaKeyRequest), new ResultCallback<RestKey>() {
            @Override
            public void success(final RestKey result) {
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Key key = apiKeyService.updateKey(result);

                        // The cached key is replaced only when the updated key is the one in use.
                        // Updating another key leaves the BLE session's key untouched.
                        Key usedKey = keyService.findUsedKey();
                        if (usedKey != null && key != null && key.getOtaId().equals(usedKey.getOtaId())) {
                            setUsedKey(usedKey);
                        }

                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                updateKeyCallback.onUpdateKey(OtaConverter.keyConverter(key));
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(updateKeyCallback, status, errorCode);
            }
        });
    }

    /**
     * Mark the end of a key booking, you won't be able to use this key anymore afterwards
     *
     * @param endKeyCallback - the callback to receive the closed key
     */
    protected void endKey(final OtaKeyRequest otaKeyRequest, final EndKeyCallback endKeyCallback) {
        // Request validation and the queuing of the work happen under locker. The lock is released
        // as soon as the task is queued, and the flag itself is raised later on the worker thread.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        synchronized (locker) {
            if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
                throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");

            // The whole sequence runs on databaseExecutor: local lookup, flag, possible BLE
            // teardown, gathering syntheses, then the server call.
            databaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Looks the key up by otaId or extId from the request.
                    Key key = keyService.getKey(otaKeyRequest.getOtaId(), otaKeyRequest.getExtId());
                    if (key == null) {
                        OtaLogger.log(Log.ERROR, TAG, "You are trying to end a key which is not anymore in the SDK");
                        // A key missing locally is reported as HTTP_OK with
                        // ERROR_SDK_OBJECT_NOT_FOUND. That code triggers no reset or disconnect in
                        // dispatchApiFailure, and endingBooking is never raised on this path.
                        dispatchApiFailure(endKeyCallback, HttpStatus.HTTP_OK, ApiCode.ERROR_SDK_OBJECT_NOT_FOUND);
                        return;
                    }
                    // Set on the database thread after the local lookup, under locker as
                    // getBleManager reads it. Until the server answers, getBleManager rejects every
                    // BLE call.
                    synchronized (locker) {
                        endingBooking = true;
                    }


                    // kill the connection if the key being ended is the used one
                    if (mUsedKey != null && mUsedKey.getOtaId().equals(otaKeyRequest.getOtaId())) {
                        killBluetooth();
                    }

                    SdkKeyRequest request = new SdkKeyRequest(otaKeyRequest);

                    // Syntheses of this key that are not yet synchronized are attached to the end
                    // request.
                    request.setVehicleSynthesisList(ApiConverter.synthesisListConverter(vehicleSynthesisService.getNonSynchronizedVehicleSynthesisList(key)));
                    mApi.endKey(request, new ResultCallback<RestKey>() {
                        @Override
                        public void success(final RestKey result) {

                            // Cleared as soon as the server answers, before the closed key is
                            // stored on databaseExecutor.
                            endingBooking = false;

                            databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    final Key key = apiKeyService.endKey(result);
                                    if (endKeyCallback != null) {
                                        mainThread.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                endKeyCallback.onEndKey(OtaConverter.keyConverter(key));
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(HttpStatus status, ApiCode errorCode) {

                            // Failure clears the flag too; otherwise a failed end would leave
                            // getBleManager throwing until the service restarted.
                            endingBooking = false;
                            dispatchApiFailure(endKeyCallback, status, errorCode);
                        }
                    });
                }
            });
        }
    }

    /**
     * Get the remote server details of a key
     *
     * @param otaKeyRequest - the {@link OtaKeyRequest} containing the ids
     * @param getKeyCallback - the callback to receive the key details
     */
    protected void getKey(final OtaKeyRequest otaKeyRequest, final GetKeyCallback getKeyCallback) {
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");

        mApi.getKey(new SdkKeyRequest(otaKeyRequest), new ResultCallback<RestKey>() {
            @Override
            public void success(final RestKey result) {
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Key key = apiKeyService.getKey(result);
                        if (getKeyCallback != null) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    getKeyCallback.onGetKey(OtaConverter.keyConverter(key));
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(getKeyCallback, status, errorCode);
            }
        });
    }

    /**
     * Does nothing unless a key is in use. The listener is detached before reset so the manager no
     * longer holds this service's SdkBleListener. The manager is then dropped so getBleManager
     * rebuilds it, and foreground mode ends.
     */
    private void killBluetooth() {
        if (mUsedKey != null) {
            if (mBleManager != null) {
                OtaLogger.log(Log.WARN, TAG, "killing bluetooth !");
                mBleManager.listenBleEvents(null);
                mBleManager.reset();
                mBleManager = null;

                stopKeepServiceAlive();
            }
            // Runs even when no manager was built, so mUsedKey and nfcReceiver's key are cleared
            // whenever a key was in use.
            setUsedKey(null);
        }
    }

    /**
     * Retrieve the list of all {@link com.callebex.sdk.database.Key}
     *
     * @param getKeysCallback - the callback to receive the keys
     */
    protected void getKeys(final GetKeysCallback getKeysCallback) {
        // An empty or null list from the server deletes every local key and kills any session, and
        // the callback then gets an empty list directly on Api's callback thread. A non-empty list
        // is stored on databaseExecutor.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }

        mApi.getKeys(new ResultCallback<List<RestKey>>() {
            @Override
            public void success(final List<RestKey> result) {
                // The delete and killBluetooth run on Api's callback thread, not on
                // databaseExecutor.
                if (result == null || result.isEmpty()) {
                    keyService.deleteAll();

                    killBluetooth();

                    if (getKeysCallback != null)
                        getKeysCallback.onGetKeys(new ArrayList<OtaKey>());
                    return;
                }

                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<Key> keys = apiKeyService.getKeys(result);
                        // If the key in use no longer exists after the server list is stored, its
                        // BLE session is torn down; looking it up with a null extId matches by
                        // otaId alone.
                        if (mUsedKey != null) {
                            if (keyService.getKey(mUsedKey.getOtaId(), null) == null)
                                killBluetooth();
                        }
                        if (getKeysCallback != null) {
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    getKeysCallback.onGetKeys(OtaConverter.keysConverter(keys));
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(getKeysCallback, status, errorCode);
            }
        });
    }

    /**
     * Get the last {@link com.callebex.sdk.csm.Synthesis}
     *
     * @return - a nullable {@link OtaVehicleData}, null only if the key is not in the local database
     */
    protected OtaVehicleData getLastVehicleData() {
        // Uses only the cached mUsedKey, without the findUsedKey fallback that other paths use, so
        // it returns null until some path has set the key.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // there is no used key found for the moment, until the key is not anymore of use
        // all actions on bluetooth will be irrelevant
        if (mUsedKey == null) {
            OtaLogger.log(Log.ERROR, TAG, "No used key for now...");
            return null;
        }
        return OtaConverter.vehicleDataConverter(vehicleSynthesisService.getLastVehicleSynthesis(mUsedKey));
    }

    /**
     * Synchronize the vehicle data synthesis that need to be synced.
     */
    synchronized protected void syncVehicleData(final SyncVehicleDataCallback syncVehicleDataCallback) {
        // The synchronized modifier only covers queuing; the grouping and sending run later on
        // databaseExecutor, and saveSynthesis calls this with a null callback after each save.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        databaseExecutor.execute(new Runnable() {
            public void run() {
                // get the list of data that has to be sync with
                final List<VehicleSynthesis> vehicleSynthesisList = vehicleSynthesisService.getPendingVehicleSynthesis();
                // nothing new, finish the process
                if (vehicleSynthesisList == null || vehicleSynthesisList.isEmpty()) {
                    if (syncVehicleDataCallback != null)
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                syncVehicleDataCallback.onVehicleDataSync();
                            }
                        });
                    return;
                }

                // Pending syntheses are grouped by key otaId because each request carries a single
                // key id. For example, three rows for key 7 and one for key 9 make two requests.
                final HashMap<Long, List<VehicleSynthesis>> synthesesHashMap = new HashMap<>();
                for (VehicleSynthesis vehicleSynthesis : vehicleSynthesisList) {
                    if (!synthesesHashMap.containsKey(vehicleSynthesis.getKey().getOtaId())) {
                        synthesesHashMap.put(vehicleSynthesis.getKey().getOtaId(), new ArrayList<VehicleSynthesis>());
                    }
                    synthesesHashMap.get(vehicleSynthesis.getKey().getOtaId()).add(vehicleSynthesis);
                }

                // One request is sent per group without waiting for earlier answers, so several
                // can be in flight at once.
                final Iterator<Map.Entry<Long, List<VehicleSynthesis>>> entryIterator = synthesesHashMap.entrySet().iterator();
                // Each answer comes on the main thread; the last one to come ends the sync.
                final int[] pending = {synthesesHashMap.size()};
                while (entryIterator.hasNext()) {
                    final Map.Entry<Long, List<VehicleSynthesis>> entry = entryIterator.next();

                    SdkSendSynthesisRequest sdkSendSynthesisRequest = new SdkSendSynthesisRequest();
                    sdkSendSynthesisRequest.setVehicleSynthesisList(ApiConverter.synthesisListConverter(entry.getValue()));
                    sdkSendSynthesisRequest.setOtaKeyId(entry.getKey());

                    // Rows are marked SYNC_IN_PROGRESS before sending. Success moves them to
                    // SYNCHRONIZED and failure back to NEW, so a later sync picks them up again.
                    vehicleSynthesisService.changeSynthesisSyncState(entry.getValue(), SyncState.SYNC_IN_PROGRESS);

                    mApi.sendSynthesis(sdkSendSynthesisRequest, new ResultCallback<Void>() {
                        @Override
                        public void success(final Void result) {
                            OtaLogger.log(Log.INFO, TAG, "Vehicle Data correctly synchronized");
                            vehicleSynthesisService.changeSynthesisSyncState(entry.getValue(), SyncState.SYNCHRONIZED);
                            // With two groups the counter starts at 2: the first answer takes it
                            // to 1 and the second to 0, and only then is the callback called. Only
                            // the last answer decides whether success or failure is reported.
                            if (--pending[0] == 0 && syncVehicleDataCallback != null) {
                                syncVehicleDataCallback.onVehicleDataSync();
                            }
                        }

                        @Override
                        public void failure(HttpStatus status, ApiCode errorCode) {
                            OtaLogger.log(Log.ERROR, TAG, "Vehicle not correctly synchronized");
                            vehicleSynthesisService.changeSynthesisSyncState(entry.getValue(), SyncState.NEW);
                            // A failure that comes last is reported through dispatchApiFailure, so
                            // an authentication error here also resets the SDK.
                            if (--pending[0] == 0 && syncVehicleDataCallback != null) {
                                dispatchApiFailure(syncVehicleDataCallback, status, errorCode);
                            }
                        }
                    });
                    // Removing the entry from the map after its request is sent leaves the
                    // callbacks unaffected, since they hold the entry and its list.
                    entryIterator.remove();
                }
            }
        });
    }

    /**
     * Get a list of OtaVehicles
     *
     * @param otaVehicleRequest - the vehicle object
     * @param getVehiclesCallback - the callback containing the results
     */
    protected void getVehicles(final OtaVehicleRequest otaVehicleRequest, final GetVehiclesCallback getVehiclesCallback) {
        // Only page and size are copied from the request into the server call.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaVehicleRequest == null || otaVehicleRequest.isValid() == false)
            throw new IllegalArgumentException(otaVehicleRequest == null ? "OtaVehicleRequest object cannot be null" : "OtaVehicleRequest has missing mandatory fields");

        // A fresh SdkVehicleRequest carries just the paging values.
        SdkVehicleRequest vehicleRequest = new SdkVehicleRequest();
        vehicleRequest.setPage(otaVehicleRequest.getPage());
        vehicleRequest.setSize(otaVehicleRequest.getSize());

        mApi.getVehicles(vehicleRequest, new ResultCallback<Pair<List<RestVehicle>, List<Long>>>() {
            @Override
            public void success(final Pair<List<RestVehicle>, List<Long>> result) {
                if (getVehiclesCallback != null) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            getVehiclesCallback.onGetVehicles(OtaConverter.restVehicleListConverter(result.first));
                        }
                    });

                    // Both posts get the same vehicle list from result.first; onGetFreeVehicles
                    // also gets the id list in result.second, and the two run in this order on the
                    // main thread.
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            getVehiclesCallback.onGetFreeVehicles(OtaConverter.restVehicleListConverter(result.first), result.second);
                        }
                    });
                }
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(getVehiclesCallback, status, errorCode);
            }
        });
    }

    /**
     * set secured time on the car
     *
     * @param rtcTime - the random if to generate the secured time for the car
     * @param sdkRtcTimeCallback - the sdk callback to be used
     */
    private void setSecuredRtcTime(final RtcTime rtcTime, final SdkRtcTimeCallback sdkRtcTimeCallback) {
        // Returns silently, without calling sdkRtcTimeCallback, when there is no random, no key in
        // use or no vehicle on that key.
        if (rtcTime == null) {
            return;
        }
        if (mUsedKey == null) {
            return;
        }
        if (mUsedKey.getVehicle() == null) {
            return;
        }
        // The server signs a time for this vehicle from the random the CSM sent; the signed string
        // is then written over BLE.
        mApi.getSecuredRtcTime(mUsedKey.getVehicle().getOtaId(), rtcTime.getRandom(), new ResultCallback<String>() {
            @Override
            public void success(final String result) {
                // If the manager was dropped while the server answered, nothing is written and the
                // callback is not called.
                if (mBleManager != null) {
                    mBleManager.setSecuredRtcTime(result, new SdkRtcTimeSetCallback() {
                        @Override
                        public void onTimeSet() {

                            log("setSecuredRtcTime", null, Sender.INTERNAL, "onTimeSet", null, true);
                            if (sdkRtcTimeCallback != null)
                                sdkRtcTimeCallback.onRtcConfigured();
                        }

                        @Override
                        public void onSdkBleError(BleError e) {

                            log("setSecuredRtcTime", null, Sender.INTERNAL, "onSdkBleError::" + e, null, false);
                            if (sdkRtcTimeCallback != null) {
                                sdkRtcTimeCallback.onSdkBleError(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                OtaLogger.log(Log.ERROR, TAG, "setSecuredRtcTime() Api Error: " + errorCode + ", HTTP Status: " + status);
                // Any server failure is turned into NO_TIME_SET on the main thread, so
                // configureCsmTime reports it to the action's caller.
                if (sdkRtcTimeCallback != null)
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            sdkRtcTimeCallback.onSdkBleError(BleError.NO_TIME_SET);
                        }
                    });
            }
        });
    }

    /**
     * Start scanning for the connected key
     *
     * @param bleScanCallback - the main callback
     */
    protected void scan(BleScanCallback bleScanCallback) {
        // From Lollipop the scan is limited to LE devices; earlier versions pass
        // DEVICE_TYPE_UNKNOWN.
        scan(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_UNKNOWN, bleScanCallback);
    }

    /**
     * <b>Do not use this unless you really know what you are doing</b>
     * This scan the device BLE and DUAL device in most recent API, it is better to only use BLE device
     * Scan for the current connected key
     *
     * @param type            - the type of scan, if it should only scan for DUAL or BLE or not
     * @param bleScanCallback - the callback for the scan
     */
    protected void scan(int type, BleScanCallback bleScanCallback) {
        // The same guard order is used by every BLE entry point below: authentication, then
        // getBleManager, whose null result is reported as TOKENS_EMPTY.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // getBleManager throws rather than returning null when BLE is unsupported, a key is being
        // ended or no key is in use.
        if (getBleManager() == null) {
            if (bleScanCallback != null) bleScanCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        // The result is forwarded unchanged; a null callback is skipped, and nothing is posted to
        // the main thread.
        getBleManager().scanForDevice(type, new SdkScanningCallback() {
            @Override
            public void onDeviceFound() {
                if (bleScanCallback != null) bleScanCallback.onDeviceFound();
            }

            @Override
            public void onSdkBleError(BleError e) {
                if (bleScanCallback != null) bleScanCallback.onBleError(e);
            }
        });
    }

    /**
     * Abort the current scan, the bluetooth must be previously turned on and the used key selected
     */
    protected void stopScanning() {
        // Does nothing when the used key has no virtual key; getBleManager still throws in its own
        // cases.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            return;
        }
        getBleManager().stopScanning();
    }

    /**
     * Connect to the vehicle, the bluetooth must be previously turned on
     *
     * @param bleConnectionCallback - the callback for the connection
     */
    protected void connect(final boolean startKeepingAlive, final BleConnectionCallback bleConnectionCallback) {
        // On connection, the cached versions are cleared and foreground mode may start, then the
        // versions are read. onConnected reaches the caller only after that read ends, whether it
        // succeeded or not.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleConnectionCallback != null) bleConnectionCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().connect(new SdkConnectionCallback() {
            @Override
            public void onConnected(int rssi) {
                // Cleared before the read, so a failed read leaves both null rather than keeping
                // values from an earlier vehicle.
                csmVersion = null;
                bleVersion = null;

                log("connect", "showNotification::" + startKeepingAlive, Sender.EXTERNAL, "onConnected", "RSSI:" + rssi, true);

                if (startKeepingAlive) {
                    startKeepServiceAlive();
                }

                // getBleManager is called again inside the callback, so it throws here if a key
                // end has started since the connection began.
                getBleManager().readSoftwareVersions(new SdkSwVersionsCallback() {
                    @Override
                    public void onSwVersions(Float csmVersion, Float bleVersion) {
                        KeycoreService.this.csmVersion = csmVersion;
                        KeycoreService.this.bleVersion = bleVersion;

                        if (bleConnectionCallback != null)
                            bleConnectionCallback.onConnected();
                    }

                    // A failed version read is still reported as connected; csmVersion stays null,
                    // and unlockDoors then uses plain UNLOCK_DOORS.
                    @Override
                    public void onSdkBleError(BleError e) {
                        if (bleConnectionCallback != null)
                            bleConnectionCallback.onConnected();
                    }
                });

            }

            @Override
            public void onConnectionError(int rssi, BleError e) {
                log("connect", "showNotification::" + startKeepingAlive, Sender.EXTERNAL, "onConnectionError::" + e, "RSSI:" + rssi, false);
                if (bleConnectionCallback != null) bleConnectionCallback.onBleError(e);
            }
        });
    }

    /**
     * Connect to the vehicle, the bluetooth must be previously turned on
     *
     * @param bleConnectionCallback - the callback for the connection
     */
    protected void connect(final BleConnectionCallback bleConnectionCallback) {
        // The default keeps the service in the foreground for the whole connection.
        connect(true, bleConnectionCallback);
    }


    /**
     * Register a BLE event listener, this event refers mostly to the the doors and engine status
     * These may be useful to get the feedback if the door opening was successful
     *
     * @param id     - the id of the listener to register/
     * @param listener - the listener to listen to the event
     * @return return <b>true</b> if no exception occurs, <b>false</b> otherwise
     */
    protected boolean registerBleEvents(int id, BleListener listener) {
        // Checks only the BLE system feature, not the API level that getBleManager also requires.
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                throw new BleException(BleError.BLE_NOT_AVAILABLE, "Bluetooth Low energy is not available");
            }
            if (listener == null) {
                OtaLogger.log(Log.ERROR, TAG, "BleListener can not be null");
                return false;
            }
            // An id already in use is overwritten after a warning, as in registerNfcEvent.
            if (mBleEventCallback.get(id) != null) {
                OtaLogger.log(Log.WARN, TAG, "register BLE Event on an existing one");
            }
            OtaLogger.log(Log.DEBUG, TAG, "register BLE listener with id " + id);
            mBleEventCallback.put(id, listener);
            return true;
        } catch (BleException e) {
            OtaLogger.log(Log.ERROR, TAG, "Cannot register BLE listener because: " + e.getMessage());
        }
        return false;
    }

    /**
     * Unregister the Ble event listener
     */
    protected boolean unregisterBleEvent(int id) {
        // Returns false when no listener has that id; otherwise it removes the listener and
        // returns true.
        if (mBleEventCallback.get(id) == null) {
            OtaLogger.log(Log.ERROR, TAG, "no BLE listener registered with the id " + id);
            return false;
        }
        OtaLogger.log(Log.DEBUG, TAG, "unregister BLE listener with id " + id);
        return mBleEventCallback.remove(id) != null;
    }

    /**
     * Disconnect from the vehicle, the bluetooth must be previously turned on
     *
     * @param bleDisconnectionCallback - the callback to the disconnection
     */
    protected void disconnect(final BleDisconnectionCallback bleDisconnectionCallback) {
        // The disconnect request goes through the same guards as the other BLE calls.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleDisconnectionCallback != null)
                bleDisconnectionCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }

        // Cleared before the disconnect is sent, so the next connection syncs the clock again on a
        // time error.
        isTimeSet = false;

        getBleManager().disconnect(new SdkDisconnectionCallback() {
            @Override
            public void onDisconnected() {
                log("disconnect", null, Sender.EXTERNAL, "onDisconnected", null, true);
                // Foreground mode ends only when the disconnect is confirmed; on error the service
                // stays in the foreground.
                stopKeepServiceAlive();
                if (bleDisconnectionCallback != null)
                    bleDisconnectionCallback.onDisconnected();
            }

            @Override
            public void onSdkBleError(BleError e) {
                log("disconnect", null, Sender.EXTERNAL, "onSdkBleError::" + e, null, false);
                if (bleDisconnectionCallback != null) bleDisconnectionCallback.onBleError(e);
            }
        });
    }

    /**
     * If there is an used key and a vehicleSynthesis it will be stored in the local database
     *
     * @param vehicleSynthesis - the vehicleSynthesis data
     * @return the lastVehicleSynthesis saved or null at no data or key to save it to
     */
    private LastVehicleSynthesis saveSynthesis(VehicleSynthesis vehicleSynthesis) {
        // Stores a vehicle synthesis for the key in use and updates that key's last-known data.
        // Null syntheses, or ones without raw data, are dropped.
        if (vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null) {
            return null;
        }
        // Without a cached key, the stored used key is loaded and set; if there is none, nothing
        // is saved.
        if (mUsedKey == null) {
            Key key = keyService.findUsedKey();
            if (key == null) {
                OtaLogger.log(Log.ERROR, TAG, "No used key found ??!!");
                return null;
            }
            setUsedKey(key);
        }
        // Runs on the caller's thread, which is the BLE or NFC callback thread.
        vehicleSynthesisService.addVehicleSynthesis(vehicleSynthesis);

        // Each save queues a server sync of all pending syntheses, with no callback.
        syncVehicleData(null);

        // Returns the updated last-known record of the key in use; handleCsmDataCallback reports
        // it to the caller.
        return lastVehicleSynthesisService.updateLastVehicleSynthesis(mUsedKey, vehicleSynthesis);
    }

    /**
     * Unlock the doors with the vehicle
     *
     * @param requestVehicleData      - true if we must request the vehicle data
     * @param bleUnlockDoorsCallback - the Ble unlock doors callback
     */
    protected void unlockDoors(final boolean requestVehicleData, final BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        // The two-argument form always sends UNLOCK_DOORS, whatever the CSM version.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnlockDoorsCallback != null)
                bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        // The second argument here is true, unlike the false used in getBleManager; a null virtual
        // key is reported as TOKENS_EMPTY.
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnlockDoorsCallback != null)
                bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNLOCK_DOORS, mUsedKey,
                virtualKey, new SdkActionCallback() {
                    @Override
                    public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                        handleCsmDataCallback("unlockDoors", bleUnlockDoorsCallback, vehicleSynthesis);

                    }

                    @Override
                    public void onActionReceived() {
                        if (bleUnlockDoorsCallback != null)
                            bleUnlockDoorsCallback.onUnlockingDoors();
                    }

                    @Override
                    public void onActionPerformed(boolean wasSuccess) {
                        if (bleUnlockDoorsCallback != null)
                            bleUnlockDoorsCallback.onUnlockPerformed(wasSuccess);
                    }

                    @Override
                    public void onSdkBleError(BleError e) {
                        // Errors go through configureCsmTime: a clock-related error starts one
                        // time sync and then reruns this same call. Once isTimeSet is true, a
                        // repeated error reaches the callback, so the retry happens at most once
                        // until the next disconnect.
                        configureCsmTime("unlockDoors", bleUnlockDoorsCallback, e, new InternalTimeSet() {
                            @Override
                            public void onTimeSet() {
                                unlockDoors(requestVehicleData, bleUnlockDoorsCallback);
                            }
                        });
                    }
                });
    }

    /**
     * Unlock the doors with the vehicle
     *
     * @param requestVehicleData      - true if we must request the vehicle data
     * @param authorizeStart         - false to unlock without authorizing the engine start
     * @param bleUnlockDoorsCallback - the Ble unlock doors callback
     */
    protected void unlockDoors(final boolean requestVehicleData, final boolean authorizeStart, final BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        // Same guards as the two-argument form; authorizeStart only matters together with
        // csmVersion.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnlockDoorsCallback != null)
                bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }

        VehicleAction action = VehicleAction.UNLOCK_DOORS;
        // Example: csmVersion 12.0 with authorizeStart false sends the single action
        // UNLOCK_DOORS_NO_AUTH_START. csmVersion 11.5 sends UNLOCK_DOORS, then DISABLE_ENGINE once
        // the unlock is performed. A null csmVersion (versions not read on this connection) always
        // sends plain UNLOCK_DOORS with no follow-up.
        if (csmVersion != null && csmVersion >= 12.0f && !authorizeStart) {
            action = VehicleAction.UNLOCK_DOORS_NO_AUTH_START;
        }

        // The virtual key is fetched after the action is chosen; a missing one aborts with
        // TOKENS_EMPTY before anything is sent.
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnlockDoorsCallback != null)
                bleUnlockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        // For older CSM versions the disable-engine step starts only from onActionPerformed below,
        // whatever wasSuccess is.
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), action, mUsedKey,
                virtualKey, new SdkActionCallback() {
                    @Override
                    public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                        handleCsmDataCallback("unlockDoors", bleUnlockDoorsCallback, vehicleSynthesis);

                    }

                    @Override
                    public void onActionReceived() {
                        if (bleUnlockDoorsCallback != null)
                            bleUnlockDoorsCallback.onUnlockingDoors();
                    }

                    @Override
                    public void onActionPerformed(final boolean wasSuccess) {

                        // The unlock result is held back until disableEngine finishes, so the
                        // caller sees onUnlockPerformed only after the engine is disabled. An
                        // error from that step goes through configureCsmTime, which disables the
                        // engine again once the clock is set; else onUnlockPerformed is not called.
                        if (csmVersion != null && csmVersion < 12.0f && !authorizeStart) {
                            disableEngine(requestVehicleData, new BleDisableEngineCallback() {
                                @Override
                                public void onDisableEngine() {
                                    if (bleUnlockDoorsCallback != null)
                                        bleUnlockDoorsCallback.onUnlockPerformed(wasSuccess);
                                }

                                @Override
                                public void onBleError(BleError e) {
                                    // Refers to this disable callback, kept so the retry after a
                                    // clock sync reports to the same handler and still ends in
                                    // onUnlockPerformed.
                                    final BleDisableEngineCallback disableEngineCallback = this;
                                    configureCsmTime("unlockDoors", bleUnlockDoorsCallback, e, new InternalTimeSet() {
                                        @Override
                                        public void onTimeSet() {
                                            disableEngine(requestVehicleData, disableEngineCallback);
                                        }
                                    });
                                }
                            });

                        } else {
                            // Covers CSM 12.0 and later, a null csmVersion, and authorizeStart
                            // true: the result is forwarded directly.
                            if (bleUnlockDoorsCallback != null)
                                bleUnlockDoorsCallback.onUnlockPerformed(wasSuccess);
                        }
                    }

                    @Override
                    public void onSdkBleError(BleError e) {
                        configureCsmTime("unlockDoors", bleUnlockDoorsCallback, e, new InternalTimeSet() {
                            @Override
                            public void onTimeSet() {
                                // The retry keeps authorizeStart, so the version-based choice is
                                // made again on the rerun.
                                unlockDoors(requestVehicleData, authorizeStart, bleUnlockDoorsCallback);
                            }
                        });
                    }
                });
    }

    /**
     * Lock the doors with the vehicle
     *
     * @param requestVehicleData    - true if we must request the vehicle data
     * @param bleLockDoorsCallback - the Ble lock doors callback
     */
    protected void lockDoors(final boolean requestVehicleData, final BleLockDoorsCallback bleLockDoorsCallback) {
        // Same guard, virtual key and clock-retry pattern as unlockDoors, with LOCK_DOORS.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleLockDoorsCallback != null) bleLockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleLockDoorsCallback != null) bleLockDoorsCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        // Unlike the unnamed actions, this forwards both receipt and the performed result.
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.LOCK_DOORS, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("lockDoors", bleLockDoorsCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                if (bleLockDoorsCallback != null) bleLockDoorsCallback.onLockingDoors();
            }

            @Override
            public void onActionPerformed(boolean wasSuccess) {
                if (bleLockDoorsCallback != null) bleLockDoorsCallback.onLockPerformed(wasSuccess);
            }

            @Override
            public void onSdkBleError(BleError e) {
                // Clock-related errors rerun lockDoors once after the time sync; other errors
                // reach the callback.
                configureCsmTime("lockDoors", bleLockDoorsCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        lockDoors(requestVehicleData, bleLockDoorsCallback);
                    }
                });
            }
        });
    }

    /**
     * This will call the CSM unnamed action, use this at your own risks ! And into Core this can mean anything !
     *
     * @param requestVehicleData            - true if we must request the vehicle data
     * @param bleUnnamedActionOneCallback - the Ble unnamed action callback
     */
    protected void unnamedActionOne(final boolean requestVehicleData, final BleUnnamedActionOneCallback bleUnnamedActionOneCallback) {
        // Same guard and clock-retry pattern as the door actions with UNNAMED_ACTION_ONE, but no
        // performed result is forwarded.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnnamedActionOneCallback != null)
                bleUnnamedActionOneCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnnamedActionOneCallback != null)
                bleUnnamedActionOneCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNNAMED_ACTION_ONE, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("unnamedActionOne", bleUnnamedActionOneCallback, vehicleSynthesis);

            }

            // onActionReceived is the only success signal the caller gets for this action.
            @Override
            public void onActionReceived() {
                if (bleUnnamedActionOneCallback != null) bleUnnamedActionOneCallback.onUnnamedActionOne();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("unnamedActionOne", bleUnnamedActionOneCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        unnamedActionOne(requestVehicleData, bleUnnamedActionOneCallback);
                    }
                });
            }
        });
    }

    /**
     * This will call the CSM unnamed action, use this at your own risks ! And into Core this can mean anything !
     *
     * @param requestVehicleData            - true if we must request the vehicle data
     * @param bleUnnamedActionTwoCallback - the Ble unnamed action callback
     */
    protected void unnamedActionTwo(final boolean requestVehicleData, final BleUnnamedActionTwoCallback bleUnnamedActionTwoCallback) {
        // Same flow as unnamedActionOne, sending UNNAMED_ACTION_TWO and rerunning itself once
        // after a time sync on a clock error.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnnamedActionTwoCallback != null)
                bleUnnamedActionTwoCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnnamedActionTwoCallback != null)
                bleUnnamedActionTwoCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNNAMED_ACTION_TWO, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("unnamedActionTwo", bleUnnamedActionTwoCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                if (bleUnnamedActionTwoCallback != null)
                    bleUnnamedActionTwoCallback.onUnnamedActionTwo();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("unnamedActionTwo", bleUnnamedActionTwoCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        unnamedActionTwo(requestVehicleData, bleUnnamedActionTwoCallback);
                    }
                });
            }
        });
    }

    /**
     * This will call the CSM unnamed action, use this at your own risks ! And into Core this can mean anything !
     *
     * @param requestVehicleData              - true if we must request the vehicle data
     * @param bleUnnamedActionThreeCallback - the Ble unnamed action callback
     */
    protected void unnamedActionThree(final boolean requestVehicleData, final BleUnnamedActionThreeCallback bleUnnamedActionThreeCallback) {
        // Same flow as unnamedActionOne, sending UNNAMED_ACTION_THREE; the caller only hears
        // onUnnamedActionThree on receipt.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnnamedActionThreeCallback != null)
                bleUnnamedActionThreeCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnnamedActionThreeCallback != null)
                bleUnnamedActionThreeCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNNAMED_ACTION_THREE, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("unnamedActionThree", bleUnnamedActionThreeCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                if (bleUnnamedActionThreeCallback != null)
                    bleUnnamedActionThreeCallback.onUnnamedActionThree();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("unnamedActionThree", bleUnnamedActionThreeCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        unnamedActionThree(requestVehicleData, bleUnnamedActionThreeCallback);
                    }
                });
            }
        });
    }

    /**
     * This will call the CSM unnamed action, use this at your own risks ! And into Core this can mean anything !
     *
     * @param requestVehicleData             - true if we must request the vehicle data
     * @param bleUnnamedActionFourCallback - the Ble unnamed action callback
     */
    protected void unnamedActionFour(final boolean requestVehicleData, final BleUnnamedActionFourCallback bleUnnamedActionFourCallback) {
        // Same flow as unnamedActionOne, sending UNNAMED_ACTION_FOUR, with the same single retry
        // after a time sync.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnnamedActionFourCallback != null)
                bleUnnamedActionFourCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnnamedActionFourCallback != null)
                bleUnnamedActionFourCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNNAMED_ACTION_FOUR, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("unnamedActionFour", bleUnnamedActionFourCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                if (bleUnnamedActionFourCallback != null)
                    bleUnnamedActionFourCallback.onUnnamedActionFour();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("unnamedActionFour", bleUnnamedActionFourCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        unnamedActionFour(requestVehicleData, bleUnnamedActionFourCallback);
                    }
                });
            }
        });
    }

    /**
     * This will call the CSM unnamed action, use this at your own risks ! And into Core this can mean anything !
     *
     * @param requestVehicleData             - true if we must request the vehicle data
     * @param bleUnnamedActionFiveCallback - the Ble unnamed action callback
     */
    protected void unnamedActionFive(final boolean requestVehicleData, final BleUnnamedActionFiveCallback bleUnnamedActionFiveCallback) {
        // Same flow as unnamedActionOne, sending UNNAMED_ACTION_FIVE; vehicle data still goes
        // through handleCsmDataCallback.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnnamedActionFiveCallback != null)
                bleUnnamedActionFiveCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnnamedActionFiveCallback != null)
                bleUnnamedActionFiveCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNNAMED_ACTION_FIVE, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("unnamedActionFive", bleUnnamedActionFiveCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                if (bleUnnamedActionFiveCallback != null)
                    bleUnnamedActionFiveCallback.onUnnamedActionFive();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("unnamedActionFive", bleUnnamedActionFiveCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        unnamedActionFive(requestVehicleData, bleUnnamedActionFiveCallback);
                    }
                });
            }
        });
    }

    /**
     * This will call the CSM unnamed action, use this at your own risks ! And into Core this can mean anything !
     *
     * @param requestVehicleData            - true if we must request the vehicle data
     * @param bleUnnamedActionSixCallback - the Ble unnamed action callback
     */
    protected void unnamedActionSix(final boolean requestVehicleData, final BleUnnamedActionSixCallback bleUnnamedActionSixCallback) {
        // Same flow as unnamedActionOne, sending UNNAMED_ACTION_SIX, with receipt mapped to
        // onUnnamedActionSix.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleUnnamedActionSixCallback != null)
                bleUnnamedActionSixCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleUnnamedActionSixCallback != null)
                bleUnnamedActionSixCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.UNNAMED_ACTION_SIX, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("unnamedActionSix", bleUnnamedActionSixCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                if (bleUnnamedActionSixCallback != null)
                    bleUnnamedActionSixCallback.onUnnamedActionSix();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("unnamedActionSix", bleUnnamedActionSixCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        unnamedActionSix(requestVehicleData, bleUnnamedActionSixCallback);
                    }
                });
            }
        });
    }

    /**
     * Enable engine
     *
     * @param requestVehicleData           - true if we must request the vehicle data
     * @param bleEnableEngineCallback - the Ble enable engine callback
     */
    protected void enableEngine(final boolean requestVehicleData, final BleEnableEngineCallback bleEnableEngineCallback) {
        // Sends ENABLE_ENGINE with the usual guards and single clock retry.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleEnableEngineCallback != null)
                bleEnableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleEnableEngineCallback != null)
                bleEnableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.ENABLE_ENGINE, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("enableEngine", bleEnableEngineCallback, vehicleSynthesis);

            }

            // onEnableEngine fires when the vehicle acknowledges receipt; no performed result is
            // forwarded.
            @Override
            public void onActionReceived() {
                if (bleEnableEngineCallback != null) bleEnableEngineCallback.onEnableEngine();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("enableEngine", bleEnableEngineCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        enableEngine(requestVehicleData, bleEnableEngineCallback);
                    }
                });
            }
        });
    }

    /**
     * Disable engine
     *
     * @param requestVehicleData            - true if we must request the vehicle data
     * @param bleDisableEngineCallback - the Ble disable engine callback
     */
    protected void disableEngine(final boolean requestVehicleData, final BleDisableEngineCallback bleDisableEngineCallback) {
        // Sends DISABLE_ENGINE. The three-argument unlockDoors also calls it for CSM versions
        // below 12.0 when authorizeStart is false.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleDisableEngineCallback != null)
                bleDisableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, true);
        if (virtualKey == null) {
            if (bleDisableEngineCallback != null)
                bleDisableEngineCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().doVehicleAction(requestVehicleData, getSecurityManager().getPhoneGpsPosition(), VehicleAction.DISABLE_ENGINE, mUsedKey, virtualKey, new SdkActionCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("disableEngine", bleDisableEngineCallback, vehicleSynthesis);

            }

            @Override
            public void onActionReceived() {
                // onDisableEngine fires on receipt, which is the point at which unlockDoors
                // releases onUnlockPerformed.
                if (bleDisableEngineCallback != null) bleDisableEngineCallback.onDisableEngine();
            }

            @Override
            public void onSdkBleError(BleError e) {
                configureCsmTime("disableEngine", bleDisableEngineCallback, e, new InternalTimeSet() {
                    @Override
                    public void onTimeSet() {
                        disableEngine(requestVehicleData, bleDisableEngineCallback);
                    }
                });
            }
        });
    }

    /**
     * Saves first, then reports. A missing synthesis becomes OPERATION_ABORTED; otherwise the
     * callback gets two onVehicleDataUpdated calls, in order: the stored last-known record, then
     * the fresh synthesis as received.
     */
    private void handleCsmDataCallback(final String method, final BleVehicleDataCallback bleVehicleDataCallback, final VehicleSynthesis vehicleSynthesis) {

        String synth = vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null ? "Error" : vehicleSynthesis.getRawSynthesis();
        log(method, null, Sender.EXTERNAL, "onCsmData::" + synth, null, true);

        // Runs on the thread that delivered onCsmData and may queue a sync; it returns null when
        // nothing could be saved.
        final LastVehicleSynthesis lastVehicleSynthesis = saveSynthesis(vehicleSynthesis);

        if (bleVehicleDataCallback != null) {
            // The failure is logged as "Error" above and saved as nothing, and the caller sees
            // OPERATION_ABORTED.
            if (vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        bleVehicleDataCallback.onBleError(BleError.OPERATION_ABORTED);
                    }
                });
                return;
            }
            // Both posts go to the main thread in order, so the last-known record always arrives
            // before the raw synthesis.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    bleVehicleDataCallback.onVehicleDataUpdated(OtaConverter.lastVehicleDataConverter(lastVehicleSynthesis));
                }
            });
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    bleVehicleDataCallback.onVehicleDataUpdated(OtaConverter.vehicleDataConverter(vehicleSynthesis));
                }
            });
        }
    }

    /**
     * Get the current state of the bluetooth chip
     *
     * @return the current bluetooth state
     */
    protected BluetoothState getBluetoothState() {
        // Any failure to get a manager is mapped to DISCONNECTED. A null manager, when the used
        // key has no virtual key, causes a NullPointerException that is caught the same way.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        try {
            return getBleManager().getBluetoothState();
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, TAG, "getBluetoothState::Error::" + e.getMessage());
            return BluetoothState.DISCONNECTED;
        }
    }

    /**
     * Check if we are connected to the vehicle
     *
     * @return true if we are connected to the vehicle
     */
    protected boolean isConnectedToVehicle() {
        // Returns true only for CONNECTED; CONNECTING and DISCONNECTING count as not connected.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        try {
            return getBluetoothState() == BluetoothState.CONNECTED;
        } catch (Exception e) {
            OtaLogger.log(Log.ERROR, TAG, "isConnectedToVehicle::Error::" + e.getMessage());
            return false;
        }
    }

    /**
     * Tell if an operation is currently going on with the vehicle such as unlock or disconnecting
     *
     * @return true if a operation is in progress
     */
    protected boolean isOperationInProgress() {
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        // getBleManager may throw here, and unlike the two checks above nothing catches it.
        return getBleManager() != null && getBleManager().isOperationInProgress();
    }

    /**
     * Ask the vehicle for the last data available
     *
     * @param bleVehicleDataCallback - the callback for vehicle data
     */
    protected void getVehicleData(final BleVehicleDataCallback bleVehicleDataCallback) {
        // Unlike the action methods, clock-related errors are not passed to configureCsmTime here;
        // they reach the caller directly.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleVehicleDataCallback != null) bleVehicleDataCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().getVehicleData(mUsedKey, true, getSecurityManager().getPhoneGpsPosition(), new SdkCsmDataCallback() {
            @Override
            public void onCsmData(VehicleSynthesis vehicleSynthesis) {

                handleCsmDataCallback("getVehicleData", bleVehicleDataCallback, vehicleSynthesis);
            }

            // Errors are logged and forwarded without a retry.
            @Override
            public void onSdkBleError(BleError e) {
                log("getVehicleData", null, Sender.EXTERNAL, "onSdkBleError::" + e, null, false);
                if (bleVehicleDataCallback != null) bleVehicleDataCallback.onBleError(e);
            }
        });
    }

    /**
     * Attached once to each BleManager, right after it is created. Door and engine events first
     * start a vehicle-data read, so the stored synthesis shows the state after the action before
     * listeners are told. Other events are logged and dispatched at once.
     */
    private void listenBleEvent() {
        mBleManager.listenBleEvents(new SdkBleListener() {
            @Override
            public void onActionPerformed(EventValue eventValue) {
                OtaOperation operation = CsmConverter.getOtaOperation(eventValue.getEventByte());
                OtaState state = CsmConverter.getOtaState(eventValue.getEventByte());

                OtaLogger.log(Log.DEBUG, TAG, "General action event [" + operation + ", " + state + "], registered callback: " + mBleEventCallback.size());
                // Only these four operations lead to a read; any other operation is dispatched
                // without vehicle data.
                if (Arrays.asList(OtaOperation.ENGINE_START, OtaOperation.ENGINE_STOP, OtaOperation.LOCK_DOORS, OtaOperation.UNLOCK_DOORS).contains(operation)) {
                    getVehicleDataOnEvent(eventValue);
                } else {
                    log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), Sender.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state, true);
                    dispatchBleActionPerformed(operation, state);
                }
            }

            @Override
            public void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState) {
                OtaLogger.log(Log.INFO, TAG, "General bluetooth state changed event, registered callback: " + mBleEventCallback.size());

                // A DISCONNECTED state ends foreground mode and clears isTimeSet, whatever the
                // previous state was.
                if (newState == BluetoothState.DISCONNECTED) {
                    stopKeepServiceAlive();
                    isTimeSet = false;
                }

                // Only the three transitions that complete a connect or a disconnect are logged;
                // every transition is still dispatched below.
                if ((newState == BluetoothState.CONNECTED && previousState == BluetoothState.CONNECTING) ||
                        (newState == BluetoothState.DISCONNECTED && previousState == BluetoothState.CONNECTED) ||
                        (newState == BluetoothState.DISCONNECTED && previousState == BluetoothState.DISCONNECTING)) {

                    log("listenBleEvent", null, Sender.CSM, "onBluetoothStateChanged::" + newState.toString(), null, true);
                }

                // Listeners are called on the thread that delivered the state change.
                dispatchBleStateChanged(newState, previousState);
            }
        });
    }

    /**
     * Requests fresh vehicle data for a door or engine event; if the request cannot even be made,
     * the event is dispatched without data.
     */
    private void getVehicleDataOnEvent(final EventValue eventValue) {
        try {
            // getBleManager may throw or return null, which raises a NullPointerException; the
            // catch below handles both.
            getBleManager().getVehicleData(mUsedKey, true, getSecurityManager().getPhoneGpsPosition(), new ReadVehicleData(eventValue));
        } catch (Exception e) {
            // the vehicle data could not be requested, still dispatch the event
            OtaOperation operation = CsmConverter.getOtaOperation(eventValue.getEventByte());
            OtaState state = CsmConverter.getOtaState(eventValue.getEventByte());

            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), Sender.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Error:Exception", false);
            dispatchBleActionPerformed(operation, state);
        }
    }

    /**
     * Carries the event that started the read, so the synthesis can be tagged with its operation,
     * state, doors state and action id before saving, and the event dispatched afterwards.
     */
    private class ReadVehicleData implements SdkCsmDataCallback {

        final private EventValue eventValue;

        private ReadVehicleData(EventValue eventValue) {
            this.eventValue = eventValue;
        }

        /**
         * Saves the tagged synthesis when one came back, then logs and dispatches the event either
         * way.
         */
        @Override
        public void onCsmData(VehicleSynthesis vehicleSynthesis) {

            OtaLogger.log(Log.DEBUG, TAG, "Vehicle synthesis read, saving...");

            OtaOperation operation = CsmConverter.getOtaOperation(eventValue.getEventByte());
            OtaState state = CsmConverter.getOtaState(eventValue.getEventByte());

            // Without raw data nothing is saved, but listeners are still told about the event.
            if (vehicleSynthesis != null && vehicleSynthesis.getRawSynthesis() != null) {
                DoorsState doorsState = CsmConverter.doorsStateConverter(vehicleSynthesis.getSynthesis(), eventValue.getEventByte());
                vehicleSynthesis.setOperationCode(operation);
                vehicleSynthesis.setOperationState(state);
                vehicleSynthesis.setDoorsState(doorsState);
                vehicleSynthesis.setActionId(eventValue.getActionId());
                // The engine is marked running only for ENGINE_START with state OK; every other
                // event clears the flag.
                vehicleSynthesis.getSynthesis().setEngineRunning(operation == OtaOperation.ENGINE_START && state == OtaState.OK);
                saveSynthesis(vehicleSynthesis);
            }

            // Logged with success false even when the read worked, with the raw synthesis or
            // "Error" in the notes.
            String synth = vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null ? "Error" : vehicleSynthesis.getRawSynthesis();
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), Sender.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Synth:" + synth, false);
            dispatchBleActionPerformed(operation, state);
        }

        @Override
        public void onSdkBleError(BleError e) {

            // The read collided with an action still running. A new thread polls every 200 ms
            // until the manager is idle or gone, then reruns the read on the main thread. There is
            // no retry limit, and the event is dispatched only when a later read ends.
            if (e == BleError.OPERATION_IN_PROGRESS) {
                // The polling runs on its own thread so the BLE callback thread is not blocked
                // while the manager is busy.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            while (getBleManager().isOperationInProgress()) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                }
                            }
                        } catch (RuntimeException e) {
                            // No manager any more (key ended or without virtual key): the read
                            // below fails and dispatches the event without vehicle data.
                        }

                        // The new read is started on the main thread once the manager is idle or
                        // gone.
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {

                                getVehicleDataOnEvent(eventValue);
                            }
                        });
                    }
                }).start();
                return;
            }

            // Any other read error dispatches the event without saving data.
            OtaLogger.log(Log.DEBUG, TAG, "Cannot read synthesis because: " + e.toString());

            OtaOperation operation = CsmConverter.getOtaOperation(eventValue.getEventByte());
            OtaState state = CsmConverter.getOtaState(eventValue.getEventByte());
            log("listenBleEvent", "Registered listeners:" + mBleEventCallback.size(), Sender.CSM, "onActionPerformed", "Op:" + operation + ",St:" + state + ",Error:" + e, false);

            dispatchBleActionPerformed(operation, state);
        }
    }

    /**
     * Calls listeners on the thread that delivered the BLE event. They must not register or
     * unregister from inside the callback, since that changes the HashMap being iterated.
     */
    private void dispatchBleActionPerformed(OtaOperation operation, OtaState state) {
        for (BleListener bleListener : mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onActionPerformed(operation, state);
            }
        }
    }

    /**
     * Same iteration as dispatchBleActionPerformed, for state changes; null values are skipped.
     */
    private void dispatchBleStateChanged(BluetoothState newState, BluetoothState previousState) {
        for (BleListener bleListener : mBleEventCallback.values()) {
            if (bleListener != null) {
                bleListener.onBluetoothStateChanged(newState, previousState);
            }
        }
    }

    /**
     * Decides whether an action error is worth a clock sync. When it is, the CSM is asked for a
     * random, the server signs a time from it, and after the write isTimeSet is raised and
     * internalTimeSet reruns the action. For example, KEY_TOO_LATE on a fresh connection syncs and
     * retries, and a second KEY_TOO_LATE then reaches the caller.
     */
    private void configureCsmTime(final String method, final BleErrorCallback bleErrorCallback, final BleError e, final InternalTimeSet internalTimeSet) {

        // Once the time has been written on this connection, a repeated error is reported and not
        // synced again, which limits the retry to one.
        if (isTimeSet) {
            log(method, "configureCsmTime", Sender.EXTERNAL, "onSdkBleError::" + e, "Time already set", true);
            if (bleErrorCallback != null) bleErrorCallback.onBleError(e);
            return;
        }
        // Only these four errors lead to a time sync; anything else is passed straight to the
        // caller.
        if (e == BleError.NO_TIME_SET || e == BleError.KEY_INVALID || e == BleError.KEY_TOO_EARLY || e == BleError.KEY_TOO_LATE) {
            // ask new time validity
            getBleManager().askRandomRtcTime(true, new SdkRtcTimeCallback() {
                @Override
                public void onRtcTimeRevoked(RtcTime rtcTime) {
                    // Called when the CSM hands over a random; it starts the server request for a
                    // signed time.
                    OtaLogger.log(Log.DEBUG, TAG, "Rtc time revoked, Flag: " + rtcTime.getAction().toString() + ", random: " + rtcTime.getRandom() + ", time ok ? " + rtcTime.isTimeSet());

                    // Passes this same callback, so setSecuredRtcTime's success ends in
                    // onRtcConfigured below and its errors in onSdkBleError.
                    setSecuredRtcTime(rtcTime, this);
                }

                @Override
                public void onRtcConfigured() {
                    OtaLogger.log(Log.INFO, TAG, "rtc time configured");
                    log(method + "::configureCsmTime", null, Sender.INTERNAL, "onRtcConfigured", "RTC has been configured next will be blocked", true);

                    // Raised before the continuation runs, so an error during the retried action
                    // is reported instead of starting another sync.
                    isTimeSet = true;
                    if (internalTimeSet != null) internalTimeSet.onTimeSet();
                }

                @Override
                public void onSdkBleError(BleError e) {

                    log(method + "::configureCsmTime", null, Sender.INTERNAL, "onSdkBleError::" + e, null, false);
                    OtaLogger.log(Log.INFO, TAG, "Error during ask time validity ! " + e);
                    // An error in the sync itself is reported as that error, not as the action's
                    // original error.
                    if (bleErrorCallback != null) bleErrorCallback.onBleError(e);
                }
            });
        } else {
            log(method, "configureCsmTime", Sender.EXTERNAL, "onSdkBleError::" + e, "No need to set time for this error", true);
            if (bleErrorCallback != null) bleErrorCallback.onBleError(e);
        }
    }

    /**
     * Allow the use of the Nfc
     *
     * @param nfcEnabled - true if you want to allow read of the NFC
     */
    protected void setNfcEnabled(boolean nfcEnabled) {
        // Stored in the security manager.
        getSecurityManager().setNfcEnabled(nfcEnabled);
    }

    /**
     * @param enablePhoneGpsPosition - true to allow transmission of phone gps position to vehicle
     */
    protected void enablePhoneGpsPosition(boolean enablePhoneGpsPosition) {
        // Stored in the security manager, which supplies the position to every vehicle action and
        // data read.
        getSecurityManager().setPhoneGpsPosition(enablePhoneGpsPosition);
    }

    /**
     * Read Rssi value of connected bluetooth device
     *
     * @param bleReadRssiCallback - the callback for rssi
     */
    protected void readRssi(final BleReadRssiCallback bleReadRssiCallback) {
        // Starts RSSI reads on the connected device; results and errors are forwarded unchanged on
        // the BLE callback thread.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            if (bleReadRssiCallback != null) bleReadRssiCallback.onBleError(BleError.TOKENS_EMPTY);
            return;
        }
        getBleManager().readRssi(new SdkReadRssiCallback() {
            @Override
            public void onRssiRead(int rssi, int status) {
                if (bleReadRssiCallback != null) bleReadRssiCallback.onRssiRead(rssi, status);
            }

            @Override
            public void onSdkBleError(BleError bleError) {
                if (bleReadRssiCallback != null) bleReadRssiCallback.onBleError(bleError);
            }
        });
    }

    /**
     * Stop read Rssi of connected bluetooth device
     */
    protected void stopReadRssi() {
        // Does nothing when the used key has no virtual key; getBleManager still throws in its own
        // cases.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (getBleManager() == null) {
            return;
        }
        getBleManager().stopReadRssi();
    }

    /**
     * Throws RuntimeException when BLE is unsupported, and IllegalStateException while a key is
     * being ended or when no used key can be found. Returns null when the used key has no virtual
     * key, which callers report as TOKENS_EMPTY.
     */
    private BleManager getBleManager() {
        synchronized (locker) {
            // Checked before endingBooking, so on unsupported devices every BLE call fails with
            // this error first.
            if (!isDeviceSupportBle()) {
                throw new RuntimeException("Trying to use a Bluetooth Low Energy feature on Android SDK API < 18");
            }
            // Thrown rather than returning null, so callers that do not catch exceptions fail
            // while a key is being ended.
            if (endingBooking) {
                OtaLogger.log(Log.ERROR, TAG, "Key is being ended, please wait for response to this command before any further operations");
                throw new IllegalStateException("Key is being ended, please wait for response to this command before any further operations");
            }
            // Lazy initialization of the BleManager
            if (mBleManager == null) {
                // no used key, try to get another one
                if (mUsedKey == null) {
                    Key key = keyService.findUsedKey();
                    if (key == null) {
                        OtaLogger.log(Log.ERROR, TAG, "No enabled and used key found, create and enable a key first, or switch to an enabled key");
                        throw new IllegalStateException("No enabled and used key found, create and enable a key first, or switch to an enabled key");
                    }
                    setUsedKey(key);
                }

                // The false argument differs from the true used by the action methods; the manager
                // is named after this virtual key's Bluetooth name.
                VirtualKey virtualKey = keyService.getVirtualKey(mUsedKey, false);
                if (virtualKey != null) {
                    // The listener is attached at creation, so each manager gets exactly one
                    // listenBleEvent registration.
                    mBleManager = new BleManager(this, virtualKey.getBluetoothName(),googleApiClient);
                    listenBleEvent();
                } else {
                    OtaLogger.log(Log.ERROR, TAG, "The key used right now does not seems to be enabled");
                }
            }
            return mBleManager;
        }
    }

    /**
     * Puts the service in the foreground with the Application's notification when the Application
     * implements OtaNotificationInterface. A ClassCastException or a null notification falls back
     * to a plain notification with the launcher icon.
     */
    private void startKeepServiceAlive() {
        Notification notification;
        try {
            // The cast fails with ClassCastException when the Application does not implement the
            // interface; that case uses the fallback below.
            OtaNotificationInterface notificationInterface = (OtaNotificationInterface) getApplication();
            notification = notificationInterface.getNotification();
        } catch (ClassCastException e) {
            OtaLogger.log(Log.ERROR, TAG, "The Application class from the project does not implement the OtaNotificationInterface class");
            notification = null;
        } catch (Throwable e) {
            // Any other Throwable from getNotification still starts the foreground with a fallback
            // notification, then is rethrown to the caller of startKeepServiceAlive.
            OtaLogger.log(Log.WARN, TAG, "Notification was set to null, using Default notification object!");
            Notification defaultNotification;
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                defaultNotification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
            } else {
                defaultNotification = new Notification();
            }
            // The same fixed id is used in both places, so repeated calls update one foreground
            // notification.
            startForeground(5198913, defaultNotification); // id of the foreground notification
            throw e; // throw back that exception
        }
        // Above JELLY_BEAN the fallback is built with Notification.Builder; otherwise a bare
        // Notification is used.
        if (notification == null) {
            OtaLogger.log(Log.WARN, TAG, "Notification was set to null, using Default notification object!");
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
            } else {
                notification = new Notification();
            }
        }
        // Called from connect when startKeepingAlive is true.
        startForeground(5198913, notification); // id of the foreground notification
    }

    /**
     * stopForeground(true) also removes the notification; errors are ignored, so this can be
     * called when the service is not in the foreground.
     */
    private void stopKeepServiceAlive() {
        try {
            stopForeground(true);
        } catch (Exception e) {
        }
    }

    /**
     * get the key a bean identified by one of those fields.
     * At least one of the id should be put non-null
     *
     * @param otaId - the id given by the server
     * @param extId - the external id you set on your partner side
     */
    public OtaKey getOtaKey(Long otaId, String extId) {
        // Either id may be null, but not both; keyService.getKey does the lookup and the result is
        // converted, null included.
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaId == null && extId == null) {
            throw new IllegalArgumentException("otaId or extId should be present");
        }
        return OtaConverter.keyConverter(keyService.getKey(otaId, extId));
    }

    /**
     * Origin stored with each log row: INTERNAL for steps the SDK starts itself, such as writing
     * the time, EXTERNAL for calls the caller asked for, and CSM for events from the BLE listener.
     */
    private enum Sender {
        INTERNAL, EXTERNAL, CSM
    }

    /**
     * Each call writes one row, then sends every pending row in one batch. The synchronized
     * modifier only covers queuing, since the work runs on databaseExecutor.
     */
    private synchronized void log(final String methodCall, final String input, final Sender sender, final String output, final String notes, final boolean success) {
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // mUsedKey is read when the task runs, not when log was called, so a key
                    // switch queued in between changes the logged key id.
                    logActionService.createNewLog(input, mUsedKey == null ? null : mUsedKey.getOtaId(), sender.name(), notes, methodCall, output, success);

                    // The batch includes rows from earlier calls that failed to send.
                    final List<LogAction> logActionList = logActionService.getPendingLog();
                    if (logActionList == null || logActionList.isEmpty()) {
                        return;
                    }

                    SdkLogRequest sdkLogRequest = new SdkLogRequest();
                    sdkLogRequest.setActions(ApiConverter.logActionListConverter(logActionList));

                    // Rows are marked SYNC_IN_PROGRESS so a later log call does not send them a
                    // second time while this request is open.
                    logActionService.changeLogSyncState(logActionList, SyncState.SYNC_IN_PROGRESS);

                    mApi.sendLogActions(sdkLogRequest, new ResultCallback<Void>() {
                        @Override
                        public void success(Void result) {
                            databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Success deletes every synchronized row, and the delete is
                                    // queued back onto databaseExecutor.
                                    logActionService.deleteAllSynchronized();
                                }
                            });
                        }

                        @Override
                        public void failure(HttpStatus httpStatus, ApiCode errorCode) {
                            databaseExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Failure returns exactly this batch to NEW, so the next log
                                    // call tries it again.
                                    logActionService.changeLogSyncState(logActionList, SyncState.NEW);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    // logging must never make the client side crash
                }
            }
        });
    }

    /**
     * Queued at startup to put all log rows back to NEW; errors are ignored.
     */
    private void resetLogState() {
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<LogAction> logActionList = logActionService.getAll();
                    if (logActionList == null || logActionList.isEmpty()) {
                        return;
                    }
                    // Every row is reset, including ones already NEW.
                    logActionService.changeLogSyncState(logActionList, SyncState.NEW);
                } catch (Exception e) {
                }
            }
        });
    }

    //region Ble State callback
    @Override
    public void onBluetoothOff() {
        // Resets the manager when the adapter turns off. getBleManager builds a manager if none
        // exists yet, so this can create one just to reset it.
        try {
            getBleManager().reset();
            stopKeepServiceAlive();
        } catch (Exception e) {
            // only happen if there is no used key, nothing to do
        }
    }

    //endregion

    //region Nfc Action callback
    @Override
    public void onNfcAction(EventValue eventValue, VehicleSynthesis vehicleSynthesis) {
        // Listeners get the converted event and data before the synthesis is saved, on the thread
        // that delivered the NFC action.
        OtaEvent event = CsmConverter.eventByteConverter(eventValue.getEventByte());
        OtaVehicleData data = OtaConverter.vehicleDataConverter(vehicleSynthesis);

        for (NfcEventCallback listener : mNfcEventCallback.values()) {
            if (listener != null) {
                listener.onNfcEvent(event, data);
            }
        }
        // NFC data goes through the same save and server sync as BLE data.
        saveSynthesis(vehicleSynthesis);
    }

    //endregion

    /**
     * Configure the connection timeout and read timeout value for the network communication
     * Both values must be between 8 and 60.
     *
     * @param connectTimeout default is 10
     * @param readTimeout    default is 20
     * @return true or false if any values have been changed to initialize the ApiService
     */
    public boolean configureNetworkTimeouts(int connectTimeout, int readTimeout) {
        // If both values equal the stored ones, it returns false before any range check. For
        // example, a request of connectTimeout 12 and readTimeout 20 with 10 and 20 stored passes
        // this check because the connect value differs.
        if (getSecurityManager().getReadTimeout(Api.TIMEOUT_READ_DEFAULT) == readTimeout && getSecurityManager().getConnectTimeout(Api.TIMEOUT_CONNECT_DEFAULT) == connectTimeout) {
            OtaLogger.log(Log.WARN, TAG, "Same value referenced for timeouts, no need to initialize again!");
            return false;
        }
        // Both values must be within Api's bounds; if either is out of range, nothing is stored
        // and false is returned.
        if (connectTimeout > Api.TIMEOUT_CONNECT_MAX || connectTimeout < Api.TIMEOUT_CONNECT_MIN) {
            OtaLogger.log(Log.WARN, TAG, "Connect timeout not in min max value (8<<Value<<60");
            return false;
        }
        if (readTimeout > Api.TIMEOUT_READ_MAX || readTimeout < Api.TIMEOUT_READ_MIN) {
            OtaLogger.log(Log.WARN, TAG, "Read timeout not in min max value (8<<Value<<60");
            return false;
        }
        getSecurityManager().setReadTimeout(readTimeout);
        getSecurityManager().setConnectTimeout(connectTimeout);
        mApi.configureNetworkTimeouts(connectTimeout, readTimeout);
        return true;
    }


    /**
     * Same request checks as the key calls; the result is only converted and passed on, not stored
     * locally.
     */
    protected void getPrivateModeStatus(final OtaKeyRequest otaKeyRequest, final GetPrivateModeCallback getPrivateModeCallback) {
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");

        mApi.getPrivateModeStatus(new SdkKeyRequest(otaKeyRequest), new ResultCallback<SdkGetPrivateModeResponse>() {
            @Override
            public void success(final SdkGetPrivateModeResponse result) {
                // The hop through databaseExecutor does no database work; it only queues the
                // main-thread post behind database tasks already waiting.
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                getPrivateModeCallback.onGetPrivateMode(OtaConverter.restPrivateModeConverter(result));
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(getPrivateModeCallback, status, errorCode);
            }
        });
    }


    /**
     * Same pattern as getPrivateModeStatus; the returned RestKey is converted for the callback and
     * not written to the database.
     */
    protected void setPrivateMode(final OtaKeyRequest otaKeyRequest, final SetPrivateModeCallback setPrivateModeCallback) {
        if (getSecurityManager().isAuthenticated() == false) {
            throw new CoreException("The SDK is not authenticated.");
        }
        if (otaKeyRequest == null || otaKeyRequest.isValid() == false)
            throw new IllegalArgumentException(otaKeyRequest == null ? "OtaKeyRequest object cannot be null" : "OtaKeyRequest has missing mandatory fields");

        mApi.setPrivateMode(new SdkKeyRequest(otaKeyRequest), new ResultCallback<RestKey>() {
            @Override
            public void success(final RestKey result) {
                // As in getPrivateModeStatus, this hop only orders the post behind queued database
                // work.
                databaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                setPrivateModeCallback.onSetPrivateMode(OtaConverter.setPrivateModeConverter(result));
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(HttpStatus status, ApiCode errorCode) {
                dispatchApiFailure(setPrivateModeCallback, status, errorCode);
            }
        });
    }

    /**
     * Cleans bluetooth tokens associated with the key in the app
     * @param otaKey object to disable bluetooth tokens
     * @return true if operation succeeded otherwise false
     */
    protected boolean cleanTokens(OtaKey otaKey) {
        // Delegates to keyService on the caller's thread, with no authentication check.
        return keyService.cleanTokens(otaKey);
    }

    /**
     * Continuation passed to configureCsmTime; onTimeSet runs once the vehicle clock has been
     * written and, in every use here, reruns the action that failed.
     */
    public abstract static class InternalTimeSet {
        public abstract void onTimeSet();
    }
}
