package com.telvetia.pc.core.utils;

import android.telephony.PhoneNumberUtils;
import android.text.Html;

import java.text.DecimalFormat;

import org.apache.commons.lang.ArrayUtils;

/**
 * 스트링 유틸
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 숫자인 경우 '-' 추가 메소드
     * 
     * @param num
     * @return 변환된 str
     */
    public static String addDash(String num) {

        String data = "";

        // Spaces and dashes are stripped first so already formatted input is reformatted from bare
        // digits, e.g. "010 1234-5678" becomes "01012345678". A null num throws
        // NullPointerException here.
        num = num.replaceAll(" ", "");
        if (num.contains("-")) {
            num = num.replace("-", "");
        }

        if (num.compareTo("") == 0) {
            return "";
        }

        // Input with anything but ASCII digits, such as a leading '+', is returned stripped but
        // not formatted.
        if (!isNum(num))
            return num;

        data = PhoneNumberUtils.formatNumber(num);

        return data;
    }

    /**
     * 볼드 처리
     * 
     * @param value
     * @return 치환 value
     */
    public static String getBold(String value) {
        String source = "<b>" + value + "</b>";
        // toString() drops the span styling from fromHtml, so only the text is returned, with HTML
        // entities in value decoded.
        return Html.fromHtml(source).toString();
    }

    /**
     * String to int
     * 
     * @param value
     * @return int value
     */
    public static int getInt(String value) {
        int result = 0;
        // null, the literal "null", "" and unparsable or overflowing input such as "2147483648"
        // all give 0. A real 0 can't be told apart from a failure.
        if (value == null || value.equals("null") || value.equals("")) {
        } else {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                return 0;
            }
        }
        return result;
    }

    /**
     * String to float
     * 
     * @param {String} value
     * @return float value
     */
    public static float getFloat(String value) {
        float result = 0;
        if (value == null || value.equals("null") || value.equals("")) {
        } else {
            try {
                result = Float.parseFloat(value);
            } catch (Exception e) {
                return 0;
            }
        }
        return result;
    }

    /**
     * String to double
     * 
     * @param {String} value
     * @return double value
     */
    public static double getDouble(String value) {
        double result = 0;
        if (value == null || value.equals("null") || value.equals("")) {
        } else {
            try {
                result = Double.parseDouble(value);
            } catch (Exception e) {
                return 0;
            }
        }
        return result;
    }

    /**
     * String to boolean
     * 
     * @param value
     * @return boolean value
     */
    public static boolean getBoolean(String value) {
        // Only exactly "1" or "Y" is true. "y", "true" and null are false.
        if ("1".equals(value))
            return true;
        if ("Y".equals(value))
            return true;
        return false;
    }

    /**
     * null to ""
     * 
     * @param value
     * @return String value
     */
    public static String nullToBlank(String value) {
        // The literal text "null" is treated the same as a null reference.
        if (value == null || value.equals("null"))
            return "";
        return value;
    }

    /**
     * null to "" and trim
     * 
     * @param value
     * @return String value
     */
    public static String nullToBlankTrim(String value) {
        String temp = nullToBlank(value);
        return temp.trim();
    }

    /**
     * "" || null 인지 체크
     * 
     * @param value
     * @return boolean value
     */
    public static boolean isBlank(String value) {
        String temp = nullToBlankTrim(value);
        // After trimming, CR, LF and the "&nbsp;" entity also count as blank, so " &nbsp;\r\n" is
        // blank.
        temp = temp.replaceAll("\r", "");
        temp = temp.replaceAll("\n", "");
        temp = temp.replaceAll("&nbsp;", "");
        if (!temp.equals(""))
            return false;
        return true;
    }

    /**
     * 숫자인지 체크
     * 
     * @param value
     * @return boolean value
     */

    public static boolean isNum(String value) {

        if (isBlank(value)) {
            return false;
        }

        char chars[] = value.trim().toCharArray();

        int len = chars.length;

        if (len <= 0) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            // Only ASCII '0' to '9' pass, so signs, decimal points and full-width digits make it
            // false. Surrounding spaces are allowed because of the trim.
            if (chars[i] < '0' || chars[i] > '9')
                return false;
        }
        return true;
    }

    /**
     * null 또는 공백인 경우 0으로 변경
     * 
     * @param value
     * @return String value
     */
    public static String nullOrBlankToZero(String value) {
        if (value == null || isBlank(value))
            return "0";
        return value;
    }

    /**
     * String 숫자 3자리수 끊어치기.
     * 
     * @param value
     * @return formatter
     */
    public static String numberFormat(long value) {
        // Groups thousands with the default locale's separator, e.g. 1234567 gives "1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###");
        return formatter.format(value);
    }

    /**
     * String 숫자 3자리수 끊어치기.
     * 
     * @param value
     * @return decimalFormat
     */

    public static String numberFormat(float value) {
        // Keeps at most two fraction digits, e.g. 1234.5f gives "1,234.5".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.##");
        return decimalFormat.format(value);
    }

    /**
     * Boolean to String 'Y' || 'N'
     * 
     * @param isBoolean
     * @return result
     */
    public static String getYNString(boolean isBoolean) {
        String result = "N";
        if (isBoolean)
            result = "Y";
        return result;
    }

    /**
     * 뒤에 특정값 쓰기
     * 
     * @param org_text
     *                   , 문자열 길이 고정 길이 , 더미 문자열
     * @return cutString
     */
    public static String setPostfixLen(String org_text, int leng, String dummyStr) {
        try {
            String lsTemp = "";
            // Length is counted in bytes of the default charset, not in chars. "abc" with leng 5
            // becomes "abc  ", and a negative leng gives "".
            if (leng <= org_text.getBytes().length) {
                byte[] tmpString;
                byte[] cutString;

                tmpString = org_text.getBytes();
                cutString = ArrayUtils.subarray(tmpString, 0, leng);

                org_text = new String(cutString);
            } else {
                // 부족한 길이만큼 공백으로 채움
                for (int i = leng - org_text.getBytes().length; i > 0; i--) {
                    lsTemp += " ";
                }
                org_text = org_text + lsTemp;
            }

            return org_text;
        } catch (Exception e) {
            // A null org_text throws inside the try, so null is returned.
            return org_text;
        }
    }

}
