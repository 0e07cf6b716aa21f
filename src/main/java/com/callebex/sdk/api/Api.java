package com.callebex.sdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.api.dto.response.SdkAuthenticateResponse;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkCreateKeyResponse;
import com.callebex.sdk.api.dto.response.SdkEnableKeyResponse;
import com.callebex.sdk.api.dto.response.SdkEndKeyResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeyResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeysResponse;
import com.callebex.sdk.api.dto.response.SdkGetPrivateModeResponse;
import com.callebex.sdk.api.dto.response.SdkGetTokensResponse;
import com.callebex.sdk.api.dto.response.SdkGetVehiclesResponse;
import com.callebex.sdk.api.dto.response.SdkLogResponse;
import com.callebex.sdk.api.dto.response.SdkRtcTimeResponse;
import com.callebex.sdk.api.dto.response.SdkSendSynthesisResponse;
import com.callebex.sdk.api.dto.response.SdkSetPrivateModeResponse;
import com.callebex.sdk.api.dto.response.SdkUpdateKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.handler.AuthenticateHandler;
import com.callebex.sdk.api.handler.CreateKeyHandler;
import com.callebex.sdk.api.handler.EnableKeyHandler;
import com.callebex.sdk.api.handler.EndKeyHandler;
import com.callebex.sdk.api.handler.GetKeyHandler;
import com.callebex.sdk.api.handler.GetKeysHandler;
import com.callebex.sdk.api.handler.GetPrivateModeHandler;
import com.callebex.sdk.api.handler.GetTokensHandler;
import com.callebex.sdk.api.handler.GetVehiclesHandler;
import com.callebex.sdk.api.handler.LogHandler;
import com.callebex.sdk.api.handler.RtcTimeHandler;
import com.callebex.sdk.api.handler.SendSynthesisHandler;
import com.callebex.sdk.api.handler.ServerTimeHandler;
import com.callebex.sdk.api.handler.SetPrivateModeHandler;
import com.callebex.sdk.api.handler.UpdateKeyHandler;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.KeycoreService;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;

import java.util.Calendar;
import java.util.List;

/**
 * {@link Api} class to communicate with the OTA KEYS server from the SDK.
 * <p>
 * Every request checks the network connection and the server time offset before calling the server.
 *
 */
public final class Api extends AbstractApi {

    /**
     * TAG of the class
     */
    private static final String TAG = "KeycoreApi";

    /**
     * Minimal time in seconds for the connection between the device and the CALLEBEX server
     */
    public static final long TIMEOUT_CONNECT_MIN = 8L;

    /**
     * Maximal time in seconds for the connection between the device and the CALLEBEX server
     */
    public static final long TIMEOUT_CONNECT_MAX = 60L;

    /**
     * Default time in seconds for the connection between the device and the CALLEBEX server
     */
    public static final long TIMEOUT_CONNECT_DEFAULT = 10L;

    /**
     * Minimal time in seconds for the read between the device and the CALLEBEX server
     */
    public static final long TIMEOUT_READ_MIN = 8L;

    /**
     * Maximal time in seconds for the read between the device and the CALLEBEX server
     */
    public static final long TIMEOUT_READ_MAX = 60L;

    /**
     * Default time in seconds for the read between the device and the CALLEBEX server
     */
    public static final long TIMEOUT_READ_DEFAULT = 20L;

    /**
     * Handler to switch on main thread for callbacks
     */
    private Handler handler;

    /**
     * Initialize a new instance of {@link Api}
     *
     * @param context to init and check the REST calls
     * @param url     to check the end-points
     */
    public Api(final Context context, final Url url) {
        // Java requires the superclass call first, so it runs with the default timeouts (10 s
        // connect, 20 s read) even when the context check below then throws.
        super(context, url, TIMEOUT_CONNECT_DEFAULT, TIMEOUT_READ_DEFAULT);
        // Bound to the main looper so every result and failure below reaches the caller on the UI
        // thread, whatever thread the network layer answers on.
        this.handler = new Handler(Looper.getMainLooper());

        // A null context is rejected, so only a KeycoreService can build this class and the
        // service stays the single entry point of the SDK.
        if (context == null) {
            throw new IllegalArgumentException("Trying to access internal method from OTA keys SDK, please use CalleBexService class as central point");
        } else {
            // Any other Context, such as an Activity or the Application, is rejected with the same
            // message.
            if (!(context instanceof KeycoreService)) {
                throw new IllegalArgumentException("Trying to access internal method from OTA keys SDK, please use CalleBexService class as central point");
            }
        }
    }

    /**
     * Interface for getServerTime callback
     */
    public interface ServerTimeCallback {

        /**
         * Execute the this method when we have a timestamp
         *
         * @param success boolean to know if we have a success for the callback or not
         * @param status  http status when we have an error
         * @param code    api code when we have an error
         */
        void onTimeUpdated(boolean success, HttpStatus status, ApiCode code);

    }

    /**
     * Execute a call on the server to get the time server
     *
     * @param serverTimeCallback to get our callback
     */
    public void getServerTime(final ServerTimeCallback serverTimeCallback) {
        // No retry is attempted for the time request itself; a failure goes straight to the
        // callback.
        getCalleBexApi().getTime().enqueue(new ServerTimeHandler() {
            @Override
            public void onGetServerTime(final Long serverTime) {
                // The offset is in milliseconds, server clock minus device clock. A server time of
                // 12,000 and a device time of 7,000 give 5,000, so the device is 5 s behind. It is
                // a static in AbstractApi, shared by every instance. If both clocks match exactly
                // the result is 0, which the request methods read as "not fetched yet", so they
                // fetch the time again.
                AbstractApi.serverTimeOffset = serverTime - Calendar.getInstance().getTimeInMillis();
                // Success carries no status or code; callers only read those when success is
                // false.
                serverTimeCallback.onTimeUpdated(true, null, null);
            }

            @Override
            public void onFailure(final HttpStatus status, final ApiCode code) {
                serverTimeCallback.onTimeUpdated(false, status, code);
            }
        });
    }

    /**
     * Retrieves the secured RTC time of a vehicle
     *
     * @param otaVehicleId to identify the vehicle
     * @param moduleRandom random given by the module
     * @param callback     to retrieve the result
     */
    @Override
    public void getSecuredRtcTime(final Long otaVehicleId, final String moduleRandom, final ResultCallback<String> callback) {
        // Without a network the request fails at once with HTTP_NO_NETWORK and UNKNOWN_ERROR and
        // never reaches the server. Every request method below starts with this same check.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        // An offset of 0 means the server time has not been fetched. The time is fetched first,
        // then the whole method runs again from the top, network check included. A failed time
        // fetch is passed on as is, with no retry.
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        // On this second pass the offset is set, so the call takes the else branch
                        // unless the computed offset was exactly 0.
                        getSecuredRtcTime(otaVehicleId, moduleRandom, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().getRtcTime(otaVehicleId, moduleRandom).enqueue(new RtcTimeHandler<SdkCommonResponse<SdkRtcTimeResponse>>(false) {
                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    // Only ERROR_INVALID_AUTH_TIME_DELAY triggers the retry below, which reruns
                    // the whole method with the same arguments. Every other failure reaches the
                    // callback.
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            getSecuredRtcTime(otaVehicleId, moduleRandom, callback);
                        }
                    });
                }

                @Override
                public void onRtcTime(final String timeSyncData) {
                    // The time sync data string from the server is posted to the main thread
                    // unchanged.
                    dispatchInMainThread(callback, timeSyncData);
                }
            });
        }
    }

    /**
     * To create a key inside the core
     *
     * @param request  to create the key
     * @param callback to retrieve the result
     */
    @Override
    public void createKey(final SdkKeyRequest request, final ResultCallback<RestKey> callback) {
        // Same flow as getSecuredRtcTime: network check, time offset check, then the server call,
        // with a rerun on an auth time delay error.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        createKey(request, callback);
                    }
                }
            });
        } else {
            // The request object is sent as given, and a rerun sends the same object again.
            this.getCalleBexApi().createKey(request).enqueue(new CreateKeyHandler<SdkCommonResponse<SdkCreateKeyResponse>>() {
                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            createKey(request, callback);
                        }
                    });
                }

                @Override
                public void onKeyCreated(final RestKey key) {
                    dispatchInMainThread(callback, key);
                }
            });
        }
    }

    /**
     * To enable a key inside the core
     *
     * @param request  to enable the key
     * @param callback to retrieve the result
     */
    @Override
    public void enableKey(final SdkKeyRequest request, final ResultCallback<RestKey> callback) {
        // Same flow as createKey, with the enableKey end-point.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        enableKey(request, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().enableKey(request).enqueue(new EnableKeyHandler<SdkCommonResponse<SdkEnableKeyResponse>>() {
                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            enableKey(request, callback);
                        }
                    });
                }

                @Override
                public void onKeyEnabled(final RestKey key) {
                    dispatchInMainThread(callback, key);
                }
            });
        }
    }

    /**
     * To update a key in the core
     *
     * @param request  to update the key
     * @param callback to retrieve the result
     */
    @Override
    public void updateKey(final SdkKeyRequest request, final ResultCallback<RestKey> callback) {
        // Same flow as createKey, with the updateKey end-point.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        updateKey(request, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().updateKey(request).enqueue(new UpdateKeyHandler<SdkCommonResponse<SdkUpdateKeyResponse>>() {
                @Override
                public void onKeyUpdated(final RestKey key) {
                    dispatchInMainThread(callback, key);
                }

                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            updateKey(request, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * To end a key inside the core
     *
     * @param request  to end the key
     * @param callback to retrieve the result
     */
    @Override
    public void endKey(final SdkKeyRequest request, final ResultCallback<RestKey> callback) {
        // Same flow as createKey, with the endKey end-point.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        endKey(request, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().endKey(request).enqueue(new EndKeyHandler<SdkCommonResponse<SdkEndKeyResponse>>() {
                @Override
                public void onKeyEnded(final RestKey key) {
                    dispatchInMainThread(callback, key);
                }

                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            endKey(request, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * To get a key from the core
     *
     * @param request  to retrieve the key from its OTA ID or OTA External ID
     * @param callback to retrieve the result
     */
    @Override
    public void getKey(final SdkKeyRequest request, final ResultCallback<RestKey> callback) {
        // Same flow as createKey; only the two IDs of the request are sent.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        getKey(request, callback);
                    }
                }
            });
        } else {
            // Both the OTA ID and the OTA external ID of the request are passed to the end-point.
            this.getCalleBexApi().getKey(request.getOtaId(), request.getOtaExtId()).enqueue(new GetKeyHandler<SdkCommonResponse<SdkGetKeyResponse>>() {
                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            getKey(request, callback);
                        }
                    });
                }

                @Override
                public void onGetKey(final RestKey key) {
                    dispatchInMainThread(callback, key);
                }
            });
        }
    }

    /**
     * To get all the keys from the core
     *
     * @param callback to retrieve the result
     */
    @Override
    public void getKeys(final ResultCallback<List<RestKey>> callback) {
        // getKeys takes no request, so a rerun only needs the callback.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        getKeys(callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().getKeys().enqueue(new GetKeysHandler<SdkCommonResponse<SdkGetKeysResponse>>() {
                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            getKeys(callback);
                        }
                    });
                }

                @Override
                public void onGetKeys(final List<RestKey> keys) {
                    dispatchInMainThread(callback, keys);
                }
            });
        }
    }

    /**
     * Retrieve a page of the vehicles from the server
     *
     * @param request  to retrieve the vehicles
     * @param callback to retrieve the result
     */
    @Override
    public void getVehicles(final SdkVehicleRequest request, final ResultCallback<Pair<List<RestVehicle>, List<Long>>> callback) {
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        getVehicles(request, callback);
                    }
                }
            });
        } else {
            // The page and size values from the request are sent unchanged.
            this.getCalleBexApi().getVehicles(request.getPage(), request.getSize()).enqueue(new GetVehiclesHandler<SdkCommonResponse<SdkGetVehiclesResponse>>() {
                @Override
                public void onGetVehicles(final List<RestVehicle> restVehicles, final List<Long> otaIds) {
                    // The vehicles go first in the pair and their OTA IDs second, in the order the
                    // handler gives them.
                    dispatchInMainThread(callback, new Pair<>(restVehicles, otaIds));
                }

                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            getVehicles(request, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Send a synthesis to the OTA keys server
     *
     * @param request  to send the synthesis
     * @param callback to retrieve the result
     */
    @Override
    public void sendSynthesis(final SdkSendSynthesisRequest request, final ResultCallback<Void> callback) {
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        sendSynthesis(request, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().sendSynthesis(request).enqueue(new SendSynthesisHandler<SdkCommonResponse<SdkSendSynthesisResponse>>() {
                @Override
                public void onSynthesisSent() {
                    // The result type is Void, so success carries null.
                    dispatchInMainThread(callback, null);
                }

                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            sendSynthesis(request, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * To send and store a log inside the core
     *
     * @param request  to send the logged actions
     * @param callback to retrieve the result
     */
    @Override
    public void sendLogActions(final SdkLogRequest request, final ResultCallback<Void> callback) {
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        sendLogActions(request, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().log(request).enqueue(new LogHandler<SdkCommonResponse<SdkLogResponse>>() {
                @Override
                public void onLogSent() {
                    // The result type is Void, so success carries null.
                    dispatchInMainThread(callback, null);
                }

                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            sendLogActions(request, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * Authenticate on the server and store the returned API token
     *
     * @param request  to authenticate
     * @param callback to retrieve the result
     */
    @Override
    public void openSession(final SdkSessionRequest request, final ResultCallback<Void> callback) {
        // Same flow as createKey, ending in storing the API token.
        if (!isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        openSession(request, callback);
                    }
                }
            });
        } else {
            // The string "accessDevice" is sent with every authentication as it stands.
            this.getCalleBexApi().authenticate(request, "accessDevice").enqueue(new AuthenticateHandler<SdkCommonResponse<SdkAuthenticateResponse>>() {
                @Override
                public void onAuthenticate(String jwt) {
                    // The token is stored before the authenticated flag is raised and before the
                    // callback is posted. The caller's success code therefore already finds the
                    // session open.
                    getOtaSecurityManager().setTokenApi(jwt);
                    getOtaSecurityManager().setAuthenticated(true);
                    dispatchInMainThread(callback, null);
                }

                @Override
                public void onFailure(final HttpStatus status, final ApiCode code) {
                    dispatchInMainThread(callback, status, code, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            openSession(request, callback);
                        }
                    });
                }
            });
        }
    }

    /**
     * To generate the tokens of a key
     *
     * @param request        to generate the tokens
     * @param resultCallback to retrieve the result
     */
    @Override
    public void generateTokens(final SdkKeyRequest request, final ResultCallback<RestKey> resultCallback) {
        // Same flow as createKey up to the server call; failures are handled differently below.
        if (!this.isThereInternetConnection()) {
            this.dispatchInMainThread(resultCallback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(resultCallback, status, code, null);
                    } else {
                        generateTokens(request, resultCallback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().generateToken(request).enqueue(new GetTokensHandler<SdkCommonResponse<SdkGetTokensResponse>>() {
                @Override
                public void onGetTokens(RestKey token) {
                    dispatchInMainThread(resultCallback, token);
                }

                @Override
                public void onFailure(HttpStatus status, ApiCode apiCode) {
                    // Unlike the other requests, a failure here is passed on with no retry
                    // callback. ERROR_INVALID_AUTH_TIME_DELAY therefore reaches the caller instead
                    // of rerunning the call.
                    dispatchInMainThread(resultCallback, status, apiCode, null);
                }
            });
        }
    }

    /**
     * Get the private mode status of a key
     *
     * @param request  to get the private mode
     * @param callback to retrieve the result
     */
    @Override
    public void getPrivateModeStatus(final SdkKeyRequest request, final ResultCallback<SdkGetPrivateModeResponse> callback) {
        if (!this.isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        getPrivateModeStatus(request, callback);
                    }
                }
            });
        } else {
            // Only the key ID of the request is sent.
            this.getCalleBexApi().getPrivateMode(request.getKeyId()).enqueue(new GetPrivateModeHandler<SdkCommonResponse<SdkGetPrivateModeResponse>>() {
                @Override
                public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                    dispatchInMainThread(callback, httpStatus, apiCode, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            getPrivateModeStatus(request, callback);
                        }
                    });
                }

                @Override
                public void onGetPrivateMode(SdkGetPrivateModeResponse sdkGetPrivateModeResponse) {
                    dispatchInMainThread(callback, sdkGetPrivateModeResponse);
                }
            });
        }
    }

    /**
     * Set and update the private mode of a key
     *
     * @param request  to set the private mode
     * @param callback to retrieve the result
     */
    @Override
    public void setPrivateMode(final SdkKeyRequest request, final ResultCallback<RestKey> callback) {
        // Same flow as createKey, with the setPrivateMode end-point.
        if (!this.isThereInternetConnection()) {
            this.dispatchInMainThread(callback, HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR, null);
            return;
        }
        if (AbstractApi.serverTimeOffset == 0) {
            this.getServerTime(new ServerTimeCallback() {
                @Override
                public void onTimeUpdated(final boolean success, final HttpStatus status, final ApiCode code) {
                    if (!success) {
                        dispatchInMainThread(callback, status, code, null);
                    } else {
                        setPrivateMode(request, callback);
                    }
                }
            });
        } else {
            this.getCalleBexApi().setPrivateMode(request).enqueue(new SetPrivateModeHandler<SdkCommonResponse<SdkSetPrivateModeResponse>>() {
                @Override
                public void onFailure(HttpStatus httpStatus, ApiCode apiCode) {
                    dispatchInMainThread(callback, httpStatus, apiCode, new RetryTimeCallback() {
                        @Override
                        public void onTimeUpdated() {
                            setPrivateMode(request, callback);
                        }
                    });
                }

                @Override
                public void onSetPrivateMode(final RestKey statusRestKey) {
                    dispatchInMainThread(callback, statusRestKey);
                }
            });
        }
    }

    /**
     * Verify that the device is connected to the Internet
     *
     * @return true if an active network is connected or connecting
     */
    private boolean isThereInternetConnection() {
        // check connexion
        final ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        final NetworkInfo activeNet = connManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so a request can pass this check
        // and then fail in the network layer.
        return activeNet != null && activeNet.isConnectedOrConnecting();
    }

    /**
     * Execute a callback success in Main thread
     *
     * @param callback to set the result to
     * @param result   result of the request
     */
    private <T> void dispatchInMainThread(final ResultCallback<T> callback, final T result) {
        // A null callback drops the result silently; the server call has already been made by
        // then.
        if (callback == null) {
            return;
        }
        // The callback is posted even when already on the main thread, so it runs after the
        // current method returns, never inside it.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.success(result);
            }
        });
    }

    /**
     * Interface for retry checking
     */
    private interface RetryTimeCallback {

        /**
         * Execute the this method when the check of the time is updated
         */
        void onTimeUpdated();

    }

    /**
     * Execute a callback failure in Main thread
     *
     * @param callback      to set the result to
     * @param httpStatus    HTTP error status
     * @param apiCode       HTTP error code
     * @param retryCallback to process retry
     */
    private void dispatchInMainThread(final ResultCallback callback, final HttpStatus httpStatus, final ApiCode apiCode, final RetryTimeCallback retryCallback) {
        // The retry is taken only when a retry was supplied and the server answered
        // ERROR_INVALID_AUTH_TIME_DELAY. All other failures are reported, as is every failure
        // where no retry was supplied (time fetch, generateTokens).
        if (retryCallback != null && apiCode != null && apiCode == ApiCode.ERROR_INVALID_AUTH_TIME_DELAY) {
            // try to retry the request
            OtaLogger.log(Log.WARN, TAG, "Invalid auth time delay raised, retry !");
            // The rerun starts synchronously on the thread that delivered the failure, not on the
            // main thread. The caller hears nothing until the rerun ends in success or another
            // failure.
            retryCallback.onTimeUpdated();
        } else {
            // A null callback drops the failure. It is checked only here, since a retry needs no
            // callback of its own.
            if (callback == null) {
                return;
            }
            // Posted like the success path, so failures also reach the caller on the main thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.failure(httpStatus, apiCode);
                }
            });
        }
    }

}
