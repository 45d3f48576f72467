package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Base of every request: the URL, the method and the parameters that KoalaHttpLoader sends.
 * Serializable because a request can travel in an Intent; the file parts cannot, so they are
 * transient.
 */
public class BaseRequest implements Serializable {

    public String url;
    public KoalaRequestType method;
    public String tag;
    /**
     * Seconds a cached answer may be served past its freshness; 0 means no stale answer.
     */
    public int maxStale;
    /**
     * One value per key, in the order added. A null value is kept, so callers can read it back,
     * but it is not sent.
     */
    private LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private transient List<Request> extras;

    public BaseRequest() {
    }

    public BaseRequest(String url, KoalaRequestType method) {
        this.url = url;
        this.method = method;
    }

    public BaseRequest addParams(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Adds a file part; the request is then sent as multipart form data.
     */
    public BaseRequest addExtra(Request request) {
        // Created here, because a deserialized request has no list.
        if (extras == null) {
            extras = new ArrayList<>();
        }
        extras.add(request);
        return this;
    }

    public List<Request> getExtras() {
        return extras;
    }

    /**
     * One file part of a multipart request.
     */
    public static class Request {
        public String name;
        public String fileName;
        public RequestBody body;

        public Request(String name, String fileName, RequestBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }
    }
}
