/*
 * POST request to the host's /v1/user/bind_weibo path; the constructor presets no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BindWeiBoRequest extends BaseRequest {

    public BindWeiBoRequest() {
        super(NetworkConstants.getInstance().getHost()+ "/v1/user/bind_weibo", KoalaRequestType.POST);
    }
}
