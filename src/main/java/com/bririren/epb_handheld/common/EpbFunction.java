/*
 * Stateless static helpers shared across screens. They hash a password to lowercase hex, format
 * dates with zero-padded month and day, map the system language to the app's language codes,
 * detect tablets by screen size, and turn a null string into an empty one. Each date helper takes
 * the current Calendar, optionally shifts it back, and formats year, month and day in the same
 * way.
 */
package com.bririren.epb_handheld.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;

public class EpbFunction {
    //密码加密处理
    public static String getEncodedPassword(String vPassword) throws Exception {
        // Returns null for null input. Otherwise it hashes the password's bytes, in the platform
        // default charset, with the "SHA" digest and writes each digest byte as two lowercase hex
        // digits.
        String sPassword = null;
        if (vPassword == null) return null;
        try {
            byte[] unencodedPassword = vPassword.getBytes();
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.reset();
            byte[] encodedPassword = md.digest(unencodedPassword);
            StringBuilder buf = new StringBuilder();
            for (byte anEncodedPassword : encodedPassword) {
                // The do-while runs twice per byte, high nibble first and then low nibble, so byte
                // 0xA3 appends 'a' then '3'. Masking with 0x0F drops the sign bits that a negative
                // byte gains when promoted to int.
                int halfOfByte = (anEncodedPassword >>> 4) & 0x0F;
                int twoHalfBytes = 0;
                do {
                    if ((0 <= halfOfByte) && (halfOfByte <= 9)) {
                        buf.append((char) ('0' + halfOfByte));
                    } else {
                        buf.append((char) ('a' + (halfOfByte - 10)));
                    }
                    halfOfByte = anEncodedPassword & 0x0F;
                } while (twoHalfBytes++ < 1);
            }
            sPassword = buf.toString();
        } catch (Exception ex) {
            throw ex;
        }
        return sPassword;
    }

    //返回 "yyyy-MM-dd"格式 的日期字符串
    public static String getDateStr(int iYear, int iMonth, int iDay) {
        // Month and day get a leading zero below 10, so month 3 and day 5 give year-03-05. The
        // year is appended unpadded, and no value is range-checked.
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("-0" + iMonth);
        } else {
            dateStr.append("-" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("-0" + iDay);
        } else {
            dateStr.append("-" + iDay);
        }
        return dateStr.toString();
    }

    //返回 "yyMMdd"格式 的日期字符串
    public static String getDateStrShort(int iYear, int iMonth, int iDay) {
        // Builds the same digits without dashes, then drops the first two characters so a
        // four-digit year keeps only its last two digits; month 7 and day 12 give yy0712.
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("0" + iMonth);
        } else {
            dateStr.append("" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("0" + iDay);
        } else {
            dateStr.append("" + iDay);
        }
        return dateStr.substring(2);
    }

    //返回当前日期的字符串
    public static String getCurrentDateStr() {
        Calendar iCalendar = Calendar.getInstance();
        int iYear = iCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        int iMonth = iCalendar.get(Calendar.MONTH) + 1;
        int iDay = iCalendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("-0" + iMonth);
        } else {
            dateStr.append("-" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("-0" + iDay);
        } else {
            dateStr.append("-" + iDay);
        }
        return dateStr.toString();
    }

    //返回两周前date的字符串
    public static String getTwoWeekDateStr(){
        // add rolls across month and year boundaries, so going 14 days back from the 5th lands in
        // the previous month.
        Calendar iCalendar = Calendar.getInstance();
        //获取两星期前
        iCalendar.add(Calendar.DAY_OF_MONTH,-14);
        int iYear = iCalendar.get(Calendar.YEAR);
        int iMonth = iCalendar.get(Calendar.MONTH) + 1;
        int iDay = iCalendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("-0" + iMonth);
        } else {
            dateStr.append("-" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("-0" + iDay);
        } else {
            dateStr.append("-" + iDay);
        }
        return dateStr.toString();
    }

    //返回几天前date的字符串
    public static String getNextDateStr(int x){
        // Goes x days back from today; x of 0 gives today, and a negative x gives a later date.
        Calendar iCalendar = Calendar.getInstance();
        //获取x天前
        iCalendar.add(Calendar.DAY_OF_MONTH,-x);
        int iYear = iCalendar.get(Calendar.YEAR);
        int iMonth = iCalendar.get(Calendar.MONTH) + 1;
        int iDay = iCalendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("-0" + iMonth);
        } else {
            dateStr.append("-" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("-0" + iDay);
        } else {
            dateStr.append("-" + iDay);
        }
        return dateStr.toString();
    }

    //返回一个月前date的字符串
    public static String getOneMonthDateStr(){
        // If today's day number does not exist in the earlier month, Calendar clamps to that
        // month's last day; day 31 moved into a 30-day month becomes day 30.
        Calendar iCalendar = Calendar.getInstance();
        //获取上一个月
        iCalendar.add(Calendar.MONTH,-1);
        int iYear = iCalendar.get(Calendar.YEAR);
        int iMonth = iCalendar.get(Calendar.MONTH) + 1;
        int iDay = iCalendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("-0" + iMonth);
        } else {
            dateStr.append("-" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("-0" + iDay);
        } else {
            dateStr.append("-" + iDay);
        }
        return dateStr.toString();
    }

    //返回两个月前date的字符串
    public static String getTwoMonthDateStr(){
        // Applies the same clamping as the one-month version, but goes two months back.
        Calendar iCalendar = Calendar.getInstance();
        //获取上两个月
        iCalendar.add(Calendar.MONTH,-2);
        int iYear = iCalendar.get(Calendar.YEAR);
        int iMonth = iCalendar.get(Calendar.MONTH) + 1;
        int iDay = iCalendar.get(Calendar.DAY_OF_MONTH);
        StringBuffer dateStr = new StringBuffer();
        dateStr.append(iYear);
        if (iMonth < 10) {
            dateStr.append("-0" + iMonth);
        } else {
            dateStr.append("-" + iMonth);
        }
        if (iDay < 10) {
            dateStr.append("-0" + iDay);
        } else {
            dateStr.append("-" + iDay);
        }
        return dateStr.toString();
    }

    //获取当前系统语言
    public static String getSysLang(Context context){
        // From API 24 the configuration holds a list of locales, and the first entry is the top
        // preferred language. Earlier versions use the single locale field.
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0有多语言设置获取顶部的语言
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        // getLanguage gives only the bare language code, so every Chinese locale returns zh
        // whatever its region.
        String language = locale.getLanguage();
        return language;
    }

    //判断当前系统语言，返回EPC对应语言
    public static String getEpbLang(Context context){
        // zh maps to zhs, and every other language falls back to eng.
        String sLang = "eng";
        String language = EpbFunction.getSysLang(context);
        if ("zh".equals(language)){
            sLang = "zhs";
        }
        return sLang;
    }

    //判断当前设备是平板，还是手机,平板为true，手机为false
    public static boolean isPad(Context context) {
        Configuration cf = context.getResources().getConfiguration(); //获取设备的配置信息
        // The mask keeps only the size bits: LARGE and XLARGE count as a tablet, while SMALL,
        // NORMAL and UNDEFINED do not.
        int ssl = cf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return ssl >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    //空转换空字符串
    public static String getString(String num){
        // Non-null strings are returned unchanged.
        if(num==null){
            return "";
        }
        return num;
    }

}
