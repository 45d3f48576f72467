/*
 * Card wrapping one ConversationMessage of type VIEW_TYPE_PRIVATE_LETTER_MY, with a 1 dp divider
 * converted to pixels.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class MyMessageCard extends BaseCard {
    public ConversationMessage message;
    /**
     * The constructor never sets this; it starts true and other code must change it.
     */
    public boolean isSuccess=true;//消息发送是否成功
    public boolean showTime=false;

    public MyMessageCard(ConversationMessage message,boolean showTime) {
        super();
        this.message = message;
        this.showTime=showTime;
        this.type=VIEW_TYPE_PRIVATE_LETTER_MY;
        this.dividerHeight=DisplayMetricsTools.dp2px(1);
    }
}
