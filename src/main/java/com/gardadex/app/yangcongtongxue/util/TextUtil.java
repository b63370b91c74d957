/*
 * Tells whether a string is null or has zero length.
 */
package com.gardadex.app.yangcongtongxue.util;

public class TextUtil {

    /**
     * null或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
