/*
 * Formats server timestamps given in seconds as dates or date-times in the device's default time
 * zone.
 */
package com.gardadex.app.yangcongtongxue.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 服务器时间戳（秒）转日期
 */
public class DateUtils {

    /**
     * 时间戳转 年-月-日 时:分
     */
    public static String convert2times(String time) {
        // Seconds become milliseconds, so "60" gives one minute past the epoch; text that is not a
        // number throws NumberFormatException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(time) * 1000));
    }

    /**
     * 时间戳转 年-月-日
     */
    public static String times(String time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time) * 1000));
    }
}
