/*
 * Checks user input: mainland mobile numbers against a regex, and bank card numbers by length and
 * the Luhn checksum.
 */
package com.gardadex.app.yangcongtongxue.util;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class RegularValidation {

    // 大陆手机号：1开头，第二位3-9，共11位
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobileNO(String mobiles) {
        return mobiles != null && MOBILE.matcher(mobiles).matches();
    }

    /**
     * 银行卡号：全是数字且通过Luhn校验
     */
    public static boolean checkBankCard(String cardNo) {
        // Only 12 to 19 digits pass, so spaces, dashes or letters are rejected before the sum.
        if (cardNo == null || !cardNo.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = cardNo.length() - 1, n = 0; i >= 0; i--, n++) {
            int digit = cardNo.charAt(i) - '0';
            // n counts from the rightmost digit, so every second digit from the right is doubled;
            // 8 becomes 16, then 7.
            if (n % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
