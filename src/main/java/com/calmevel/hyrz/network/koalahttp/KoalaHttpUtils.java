/*
 * Helpers for building requests. One joins a string map into a URL-encoded query string, and the
 * other reads the first generic type argument of a listener's superclass to use as a model class.
 */
package com.calmevel.hyrz.network.koalahttp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KoalaHttpUtils {

    public static String getNameValuePair(Map<String, String> params) {
        String StrArgs = null;
        Set set = params.entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            try {
                // Only values are URL-encoded, and the first pair gets no leading ampersand. For
                // example, {a=1, b=x y} gives a=1&b=x+y in the map's iteration order. An empty map
                // returns null, not an empty string.
                if (StrArgs == null) {
                    StrArgs = me.getKey() + "=" + URLEncoder.encode((String) me.getValue(), "UTF-8");
                } else {
                    StrArgs = StrArgs + "&" + me.getKey() + "=" + URLEncoder.encode((String) me.getValue(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return StrArgs;
    }

    public static Class parserClass(KoalaTaskListener task) {
        Type type = task.getClass().getGenericSuperclass();
        if (type == null || !(type instanceof ParameterizedType)) {
            return null;
        }
        // This needs the task's direct superclass to be parameterized: class X extends Base<User>
        // yields User.class, while an argument that is itself generic or a type variable fails
        // this Class cast.
        Class model = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
        if (model == null) {
            return null;
        }
        return model;
    }

}
