package com.calmevel.hyrz.network.koalahttp;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.response.model.Token;
import com.calmevel.hyrz.utils.PreferencesStore;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Turns a BaseRequest into an OkHttp call and runs it on the calling thread. GET parameters go in
 * the query; other methods send them as a form, or as multipart form data when the request has
 * file parts. The returned response is open: the caller reads and closes it.
 */
public class KoalaHttpLoader {

    private static final KoalaHttpLoader instance = new KoalaHttpLoader();

    public static KoalaHttpLoader getInstance() {
        return instance;
    }

    public Response syncTask(BaseRequest r) throws IOException {
        // Null values stay in the request's map but are not sent.
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.getParams().entrySet()) {
            if (e.getValue() != null) {
                params.put(e.getKey(), e.getValue());
            }
        }
        String url = r.url.trim();
        Request.Builder builder = new Request.Builder();
        if (r.method == null || r.method == KoalaRequestType.GET) {
            String query = KoalaHttpUtils.getNameValuePair(params);
            builder.url(query == null ? url : url + "?" + query).get();
        } else {
            builder.url(url);
            RequestBody body = null;
            if (r.getExtras() != null && !r.getExtras().isEmpty()) {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : params.entrySet()) {
                    multipart.addFormDataPart(e.getKey(), e.getValue());
                }
                for (BaseRequest.Request extra : r.getExtras()) {
                    multipart.addFormDataPart(extra.name, extra.fileName, extra.body);
                }
                body = multipart.build();
            } else if (!params.isEmpty() || r.method != KoalaRequestType.DELETE) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), e.getValue());
                }
                body = form.build();
            }
            switch (r.method) {
                case DELETE:
                    if (body == null) {
                        builder.delete();
                    } else {
                        builder.delete(body);
                    }
                    break;
                case PATCH:
                    builder.patch(body);
                    break;
                case POST:
                    builder.post(body);
                    break;
                default:
                    builder.put(body);
                    break;
            }
        }
        // The token goes only to the app's own server, not to the WeChat or Weibo APIs.
        Token token = PreferencesStore.getInstance().getSession();
        if (token != null && url.startsWith(NetworkConstants.getInstance().getHost())) {
            builder.header("Authorization", "Bearer " + token.token);
        }
        if (r.maxStale > 0) {
            builder.cacheControl(new CacheControl.Builder().maxStale(r.maxStale, TimeUnit.SECONDS).build());
        }
        builder.tag(r.tag);
        return OkHttpUtils.getInstance().getHttpClient().newCall(builder.build()).execute();
    }
}
