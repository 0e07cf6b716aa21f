/*
 * Sets up the Retrofit client for CalleBexApi and leaves each key server operation to a subclass,
 * which reports through a ResultCallback. The constructor and configureNetworkTimeouts both run
 * build. It makes a new Gson, OkHttp client and proxy and swaps them into calleBexApi, so
 * subclasses should fetch the proxy through getCalleBexApi at each call rather than keep it. The
 * interceptor reads the static serverTimeOffset and the security manager's token on every request.
 * A new offset or token therefore applies from the next request on, across every instance.
 */
package com.callebex.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.request.SdkVehicleRequest;
import com.callebex.sdk.api.dto.response.SdkGetPrivateModeResponse;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.serializer.DateTimeSerializer;
import com.callebex.sdk.api.serializer.RestKeySerializer;
import com.callebex.sdk.api.serializer.RestVehicleSerializer;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.api.enumerator.Url;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.joda.time.DateTime;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The HTTP client of the key server at the environment's Url. Every call but the server time carries
 * X-Timestamp (device time + serverTimeOffset); every call but that and the session opening carries
 * the session's bearer token.
 */
public abstract class AbstractApi {

    /**
     * Server clock minus device clock, in milliseconds; 0 until the server time has been fetched.
     */
    public static long serverTimeOffset = 0;

    protected final Context context;
    private final Url url;
    /**
     * Replaced on each build; calls already created keep the client they were made with.
     */
    private CalleBexApi calleBexApi;
    private OtaSecurityManager otaSecurityManager;

    /**
     * Builds at once, so getCalleBexApi returns a proxy as soon as the constructor ends; both
     * timeouts are in seconds.
     */
    public AbstractApi(Context context, Url url, long connectTimeout, long readTimeout) {
        this.context = context;
        this.url = url;
        build(connectTimeout, readTimeout);
    }

    /**
     * @param connectTimeout seconds
     * @param readTimeout    seconds
     */
    public void configureNetworkTimeouts(int connectTimeout, int readTimeout) {
        build(connectTimeout, readTimeout);
    }

    private void build(long connectTimeout, long readTimeout) {
        // The list adapters are keyed on the exact generic types List<RestKey> and
        // List<RestVehicle>, so they apply only to fields declared with those types, such as
        // SdkGetKeysResponse.keys and SdkGetVehiclesResponse.vehicles.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
                .registerTypeAdapter(new TypeToken<List<RestKey>>() {
                }.getType(), new RestKeySerializer())
                .registerTypeAdapter(new TypeToken<List<RestVehicle>>() {
                }.getType(), new RestVehicleSerializer())
                .create();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String path = request.url().encodedPath();
                    // The time call goes out untouched: it is how the offset is learnt, so it must
                    // not depend on that offset or on a session.
                    if (path.endsWith("/time")) {
                        return chain.proceed(request);
                    }
                    // With the device clock at 1,000,000 ms and serverTimeOffset at 2,500, the
                    // header reads "1002500"; while the offset is 0 it is the device clock alone.
                    Request.Builder builder = request.newBuilder()
                            .header("X-Timestamp", String.valueOf(System.currentTimeMillis() + serverTimeOffset));
                    // Opening a session is how the token is obtained, so that call carries the
                    // timestamp but no Authorization header.
                    if (!path.endsWith("/session")) {
                        builder.header("Authorization", "Bearer " + getOtaSecurityManager().getTokenApi());
                    }
                    return chain.proceed(builder.build());
                })
                .build();
        // Relative paths such as "sdk/v1/keys" resolve against this base, which Retrofit requires
        // to end with "/".
        calleBexApi = new Retrofit.Builder()
                .baseUrl(url.getUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(CalleBexApi.class);
    }

    protected CalleBexApi getCalleBexApi() {
        return calleBexApi;
    }

    /**
     * Created on first use with the stored context; the first use may be the interceptor, on the
     * thread that runs the request.
     */
    protected OtaSecurityManager getOtaSecurityManager() {
        if (otaSecurityManager == null) {
            otaSecurityManager = new OtaSecurityManager(context);
        }
        return otaSecurityManager;
    }

    public abstract void getSecuredRtcTime(Long otaVehicleId, String moduleRandom, ResultCallback<String> callback);

    public abstract void createKey(SdkKeyRequest request, ResultCallback<RestKey> callback);

    public abstract void enableKey(SdkKeyRequest request, ResultCallback<RestKey> callback);

    public abstract void updateKey(SdkKeyRequest request, ResultCallback<RestKey> callback);

    public abstract void endKey(SdkKeyRequest request, ResultCallback<RestKey> callback);

    public abstract void getKey(SdkKeyRequest request, ResultCallback<RestKey> callback);

    public abstract void getKeys(ResultCallback<List<RestKey>> callback);

    public abstract void getVehicles(SdkVehicleRequest request, ResultCallback<Pair<List<RestVehicle>, List<Long>>> callback);

    public abstract void sendSynthesis(SdkSendSynthesisRequest request, ResultCallback<Void> callback);

    public abstract void sendLogActions(SdkLogRequest request, ResultCallback<Void> callback);

    public abstract void openSession(SdkSessionRequest request, ResultCallback<Void> callback);

    public abstract void generateTokens(SdkKeyRequest request, ResultCallback<RestKey> resultCallback);

    public abstract void getPrivateModeStatus(SdkKeyRequest request, ResultCallback<SdkGetPrivateModeResponse> callback);

    public abstract void setPrivateMode(SdkKeyRequest request, ResultCallback<RestKey> callback);
}
