/*
 * Card holding one Invitation, typed VIEW_TYPE_INVITATION, with the base zero divider and default
 * color.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.Invitation;

public class InvitationCard extends BaseCard {
    public Invitation invitation;

    public InvitationCard(Invitation invitation) {
        type=VIEW_TYPE_INVITATION;
        this.invitation=invitation;
    }
}
