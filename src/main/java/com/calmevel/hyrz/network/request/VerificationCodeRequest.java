/*
 * Builds a POST to /v1/verification_codes, or to its /verify subpath for VERIFY_CODE, with
 * country_code preset to 86.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class VerificationCodeRequest extends BaseRequest
{
    public static final int GET_CODE = 0x0;
    public static final int VERIFY_CODE = 0x1;

    public VerificationCodeRequest(int vType)
    {
        method = KoalaRequestType.POST;
        // Any other value matches no case, so url keeps what BaseRequest's implicit no-argument
        // constructor set; unlike its sibling requests, this one does not store the kind.
        switch (vType)
        {
            case GET_CODE:
                url = NetworkConstants.getInstance().getHost() + "/v1/verification_codes";
                break;
            case VERIFY_CODE:
                url = NetworkConstants.getInstance().getHost() + "/v1/verification_codes/verify";
                break;
        }

        addParams("country_code", "86");
    }
}
