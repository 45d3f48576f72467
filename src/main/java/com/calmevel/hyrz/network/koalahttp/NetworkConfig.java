/*
 * Timeouts in milliseconds, plus the disk response cache name and size (32 MiB, 33,554,432 bytes)
 * that OkHttpUtils uses to build its shared client.
 */
package com.calmevel.hyrz.network.koalahttp;

public class NetworkConfig {
    //超时时间
    public static final int HTTP_CONNECT_TIMEOUT = 10 * 1000;
    public static final int HTTP_READ_TIMEOUT = 15 * 1000;//read
    public static final int HTTP_WRITE_TIMEOUT = 15 * 1000;

    //cache配置
    public static final String RESPONSE_CACHE = "cache_response";
    public static final int RESPONSE_CACHE_SIZE = 1024 * 1024 * 32;//32M
}
