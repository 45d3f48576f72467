/*
 * Fetches temporary storage credentials from the server and turns them into an OSS client.
 * requestOss gets and caches an STSResponse, and initClient needs that response for its endpoint
 * and token.
 */
package com.calmevel.hyrz.utils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.koalahttp.KoalaHttpLoader;
import com.calmevel.hyrz.network.request.STSRequest;
import com.calmevel.hyrz.network.response.STSResponse;

import java.io.IOException;

import okhttp3.Response;

public class STSRequestUtils {

    /**
     * Sends the token request synchronously with reason set to message. The body is read before
     * the response is closed, and only a successful reply is parsed, saved to preferences and
     * returned; otherwise the result is null.
     */
    public static STSResponse requestOss() {
        STSRequest stsRq = new STSRequest();
        stsRq.addParams("reason", "message");
        Response res;
        try {
            res = KoalaHttpLoader.getInstance().syncTask(stsRq);
            if (res != null) {
                String str = res.body().string();
                res.close();
                if (res.isSuccessful()) {
                    STSResponse stsRs = KoalaGson.fromJson(STSResponse.class, str);
                    PreferencesStore.getInstance().saveSTSResponse(stsRs);
                    return stsRs;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The endpoint host is derived from oss_area, and the key id, secret and security token feed
     * the STS credential provider.
     */
    public static OSSClient initClient(STSResponse stsRs) {
        String endpoint = "http://oss-" + stsRs.oss_area + ".aliyuncs.com";
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsRs.access_key_id, stsRs.access_key_secret, stsRs.security_token);
        return new OSSClient(MainApplication.getApp(), endpoint, credentialProvider);
    }
}
