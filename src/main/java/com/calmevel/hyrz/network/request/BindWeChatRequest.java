/*
 * POST request to the host's /v1/user/bind_wechat path; the constructor presets no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BindWeChatRequest extends BaseRequest {

    public BindWeChatRequest() {
        super(NetworkConstants.getInstance().getHost()+ "/v1/user/bind_wechat", KoalaRequestType.POST);
    }
}
