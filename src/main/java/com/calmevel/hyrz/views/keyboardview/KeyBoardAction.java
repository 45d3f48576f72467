/*
 * Maps each keyboard action name to its icon resource in a static table filled once when the class
 * loads; names not in the table get -1.
 */
package com.calmevel.hyrz.views.keyboardview;

import com.calmevel.hyrz.R;

import java.util.HashMap;
import java.util.Map;

public class KeyBoardAction {

    /**
     * HashMap iteration is not insertion order, so page and cell order in KeyBoardView follows the
     * map's own ordering.
     */
    public static Map<String, Integer> actionMap = new HashMap<>();

    static {
        actionMap.put("action_send_location", R.mipmap.ic_location_on_black_48dp);
        actionMap.put("action_send_video", R.mipmap.ic_video_library_black_48dp);
        actionMap.put("action_take_photo", R.mipmap.ic_add_a_photo_black_48dp);
        actionMap.put("action_pick_photo", R.mipmap.ic_insert_photo_black_48dp);
    }

    public static int getImgByName(String imgName) {
        Integer integer = actionMap.get(imgName);
        return integer == null ? -1 : integer;
    }

}
