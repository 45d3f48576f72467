/*
 * Reports whether boardId equals some entry of boardIds. The list must be non-null and free of
 * null entries.
 */
package com.calmevel.hyrz.utils;

import java.util.List;

public class PermissionUtils {

    public static boolean checkPermission(String boardId,List<String> boardIds){
        boolean result = false;
        for (String s:boardIds){
            if (s.equals(boardId)){
                result = true;
                break;
            }
        }
        return result;
    }
}
