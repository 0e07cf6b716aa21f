/*
 * Builds one Retrofit client for EidApi on OkHttp, with Gson bodies and RxJava2 return types. A
 * single interceptor both adds the bearer header and records the Set-Cookie values before Retrofit
 * sees each response.
 */
package eu.wellevex.sdklite.video.network;

import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.contract.api.rest.EidApi;
import eu.wellevex.sdklite.video.service.StickySessionsKt;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The REST side of the video-ID server: every call carries the environment's token, and the
 * sticky-session cookies of each answer are kept for the stream.
 */
public class RestClient {
    private final EidApi api;

    public RestClient(Environment environment) {
        // This interceptor runs for every call the API makes. The cookies are recorded even on
        // error responses, because recording happens before the response is handed back.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Response response = chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + environment.getAuthorizationToken()).build());
            StickySessionsKt.keepStickySessions(response.headers("Set-Cookie"));
            return response;
        }).build();
        // A trailing slash is appended because Retrofit requires base URLs to end in "/". For
        // example, a URL ending in /api becomes /api/, so "sdk/settings" resolves beneath it.
        api = new Retrofit.Builder()
                .baseUrl(environment.getUrl() + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(EidApi.class);
    }

    public EidApi getApi() {
        return api;
    }
}
