/*
 * Card for one User in search results, typed VIEW_TYPE_SEARCH_USER, with a 1 dp divider converted
 * by dp2px.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.User;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class SearchUserCard extends BaseCard {
    public User user;

    public SearchUserCard(User user) {
        super();
        this.type=VIEW_TYPE_SEARCH_USER;
        this.dividerHeight= DisplayMetricsTools.dp2px(1);
        this.user=user;
    }


}
