/*
 * Reduces text to pinyin initials with pinyin4j: lowercase and without tone marks, one output
 * character per input character.
 */
package com.gardadex.app.yangcongtongxue.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtil {

    /**
     * 每个汉字取拼音首字母，其他字符原样保留，如"北京"得"bj"
     */
    public static String getFirstSpell(String chinese) {
        StringBuilder builder = new StringBuilder();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // A null argument throws NullPointerException here, and an empty string gives an empty
        // result.
        for (char c : chinese.toCharArray()) {
            String[] pinyins = null;
            try {
                // Returns null for characters that are not Hanzi, such as "A" or "1", so they are
                // kept unchanged below.
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0) {
                // A character with several readings uses only the first reading pinyin4j lists.
                builder.append(pinyins[0].charAt(0));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
