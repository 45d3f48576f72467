/*
 * Pairs the invitation code list with its Meta paging record; both start null until filled.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Invitation;
import com.calmevel.hyrz.network.response.model.Meta;

import java.util.List;

/**
 * @describe : 获得我的邀请码
 */

public class GetMyInvitationResponse extends BaseResponse{

   public List<Invitation> invitation_codes;

    public Meta meta;
}
