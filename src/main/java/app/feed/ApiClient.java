/*
 * Builds the feed's HTTP stack once, in a static initializer: a disk-cached OkHttp client whose
 * two interceptors keep responses usable offline, a plain client, and Retrofit instances that
 * share one lenient Gson. Callers get the cached-client FeedApi from getFeedApi and fall back to
 * loadBundledResults, which parses a feed packaged as a raw resource. MyApp.getAppContext() must
 * return a context when the class is first used, since the cache directory and the offline check
 * both need it.
 */
package app.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.prisanex.fourd.hd.MyApp;
import com.prisanex.fourd.hd.R;
import com.prisanex.fourd.hd.SearchResultList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit cachedRetrofit, cachedRetrofitAlt, noCacheRetrofit;
    private static Gson gson;
    private static OkHttpClient cachedClient;
    private static OkHttpClient plainClient;
    private static Cache cache;
    private static HttpLoggingInterceptor loggingInterceptor;
    /**
     * Read only while the static initializer builds the Retrofit instances, so assigning it later
     * does not redirect requests; Retrofit needs it to end in a slash.
     */
    public static String BASE_URL = "http://feed.example/";
    /**
     * Disk cache cap in bytes: 10 * 1024 * 1024 = 10,485,760.
     */
    private static int CACHE_SIZE = 10 * 1024 * 1024;

    // Without a network, allows cached responses up to 5 days old
    private static final Interceptor offlineCacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Registered as an application interceptor, it runs before OkHttp's cache lookup, so
            // with no network the added max-stale lets an expired cached entry be returned instead
            // of a request being attempted.
            if (!isNetworkAvailable(MyApp.getAppContext()))
                request = request.newBuilder()
                        .header("Cache-Control", "max-stale=" + 432000)
                        .build();

            return chain.proceed(request);
        }
    };

    // Marks responses cacheable for one hour, stale for up to 5 days
    private static final Interceptor onlineCacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // As a network interceptor it sees only responses that really came from the server;
            // overwriting Cache-Control makes them storable and fresh for an hour whatever the
            // server sent.
            Response response = chain.proceed(chain.request());
            Response.Builder responseBuilder = response.newBuilder();
            responseBuilder.header("Cache-Control", "public, max-age=" + 3600 + ", max-stale=" + 432000);
            return responseBuilder.build();
        }
    };

    private static final FeedApi feedApi;

    static {
        cache = new Cache(MyApp.getAppContext().getCacheDir(), CACHE_SIZE);

        loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.cache(cache);
        clientBuilder.addInterceptor(loggingInterceptor);
        // Application interceptors run in the order added, outside the cache; the network
        // interceptor runs inside it, only on real fetches.
        clientBuilder.addInterceptor(offlineCacheInterceptor);
        clientBuilder.addNetworkInterceptor(onlineCacheInterceptor);
        cachedClient = clientBuilder.build();

        OkHttpClient.Builder plainBuilder = new OkHttpClient.Builder();
        plainBuilder.addInterceptor(loggingInterceptor);
        plainClient = plainBuilder.build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Lenient parsing accepts slightly malformed JSON from the feed instead of failing the
        // call.
        gsonBuilder.setLenient();
        gson = gsonBuilder.create();

        cachedRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(cachedClient)
                .build();

        noCacheRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(plainClient)
                .build();

        cachedRetrofitAlt = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(cachedClient)
                .build();

        feedApi = cachedRetrofit.create(FeedApi.class);

        FeedApi noCacheFeedApi = noCacheRetrofit.create(FeedApi.class);
        FeedApi cachedAltFeedApi = cachedRetrofitAlt.create(FeedApi.class);

    }

    /**
     * Always returns the one FeedApi backed by the cached client; the flag does not change it.
     */
    public static FeedApi getFeedApi(boolean retry) {
        return feedApi;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static SearchResultList loadBundledResults() {
        try{
            InputStream inputStream = MyApp.getAppContext().getResources().openRawResource(R.raw.list_json_4);
            // The whole resource is read into a buffer sized by available(), then decoded with the
            // platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            String json = new String(buffer);

            Type searchResultListType = new TypeToken<SearchResultList>() {}.getType();
            Gson gson = new Gson();

            return gson.fromJson(json, searchResultListType);

        } catch (Exception e) {
            e.printStackTrace();
            // Any read or parse failure yields null; FeedRepository's fallbacks then fail inside
            // their try blocks and report an error.
            return null;
        }
    }

}
