/*
 * Card for a message from the other party: wraps one ConversationMessage, a caller-chosen showTime
 * flag and a 1 dp divider. Unlike MyMessageCard it has no send-success flag.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class ReceiverMessageCard extends BaseCard {
    public ConversationMessage message;
    public boolean showTime=false;
    public ReceiverMessageCard(ConversationMessage message, boolean showTime) {
        super();
        this.message = message;
        this.showTime=showTime;
        this.type=VIEW_TYPE_PRIVATE_LETTER_RECEIVER;
        this.dividerHeight=DisplayMetricsTools.dp2px(1);
    }
}
