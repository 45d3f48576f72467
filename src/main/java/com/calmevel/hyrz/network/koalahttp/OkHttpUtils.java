/*
 * Lazily builds one shared OkHttp client with a 32 MB disk cache under the app cache directory, a
 * 10 s connect timeout and 15 s read and write timeouts. getIMClient instead builds a new client
 * with no cache on every call, and sets all its timeouts to 0, which OkHttp treats as no timeout.
 */
package com.calmevel.hyrz.network.koalahttp;

import com.calmevel.hyrz.MainApplication;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpUtils instance;
    private OkHttpClient client;

    private OkHttpUtils() {
        File httpCacheDirectory = new File(MainApplication.getApp()
                .getCacheDir(), NetworkConfig.RESPONSE_CACHE);
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.cache(new Cache(httpCacheDirectory, NetworkConfig.RESPONSE_CACHE_SIZE));
        okHttpBuilder.connectTimeout(NetworkConfig.HTTP_CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        okHttpBuilder.readTimeout(NetworkConfig.HTTP_READ_TIMEOUT, TimeUnit.MILLISECONDS);
        okHttpBuilder.writeTimeout(NetworkConfig.HTTP_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);

        client = okHttpBuilder.build();
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check inside it stops two racing threads from each building a client and cache.
     */
    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getHttpClient() {
        return client;
    }

    public OkHttpClient getIMClient() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(0, TimeUnit.MILLISECONDS);
        okHttpBuilder.readTimeout(0, TimeUnit.MILLISECONDS);
        okHttpBuilder.writeTimeout(0, TimeUnit.MILLISECONDS);
        return okHttpBuilder.build();
    }

}
