/*
 * Helpers for fixed-width text, hashing and date checks. Width is counted in columns: each
 * character in the CJK range U+4E00 to U+9FA5 takes two columns and every other character takes
 * one. getSize, subString and getFormatString all use this rule, so the padding and cutting they
 * do line up with each other.
 */
package com.bririren.epb_handheld.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StringUtil {
    /**
     * Example: "a中b" is 1 + 2 + 1 = 4 columns. A null name throws.
     */
    public static int getSize(String name) {
        int iSize = 0;
        for (int i = 0; i < name.length(); i++) {
            String strBuffer = Character.toString(name.charAt(i));
            if(strBuffer.matches("^[\u4e00-\u9fa5]{1}$")){
                iSize = iSize + 2;
            } else {
                iSize = iSize + 1;
            }
        }
        return iSize;
    }

    /**
     * iStart and iLength are in columns. A character is kept when its ending column lies past
     * iStart and no more than iLength beyond it. For "a中b" with iStart 1 and iLength 2: 'a' ends
     * at 1 and is skipped, '中' ends at 3 (3 - 1 = 2) and is kept, 'b' ends at 4 and stops the
     * loop, giving "中". A wide character that straddles iStart is kept whole, while one that
     * straddles the end is dropped.
     */
    public static String subString(String name, int iStart, int iLength) {

        StringBuilder sbfRest = new StringBuilder();

        int iSize = 0;
        for (int i = 0; i < name.length(); i++) {
            String strBuffer = Character.toString(name.charAt(i));
            if(strBuffer.matches("^[\u4e00-\u9fa5]{1}$")){
                iSize = iSize + 2;
            } else {
                iSize = iSize + 1;
            }
            if(iSize > iStart && (iSize - iStart) <= iLength){
                sbfRest.append(strBuffer);
            }
            // Every later character ends further right, so once one is past the window none can be
            // kept.
            if((iSize - iStart) > iLength){
                break;
            }
        }

        return sbfRest.toString();
    }

    /**
     * Pads with spaces up to pSzie columns. Text that is already that wide or wider comes back
     * unchanged and is never cut. An align value other than L, R or C also returns the text
     * unchanged.
     */
    public static String getFormatString(String pData, String pAlign, int pSzie) {        
        String strRet = pData;
        int iSize = getSize(strRet);        
        if(iSize >= pSzie){
            return strRet;
        }        
        if("L".equals(pAlign)){
            StringBuilder sbfLeftAlign = new StringBuilder();
            sbfLeftAlign.append(strRet);
            for(int i = 0; i < (pSzie - iSize); i ++){
                sbfLeftAlign.append(" ");
            }
            strRet = sbfLeftAlign.toString();
        } else if ("R".equals(pAlign)){
            StringBuilder sbfRightAlign = new StringBuilder();
            for(int i = 0; i < (pSzie - iSize); i ++){
                sbfRightAlign.append(" ");
            }
            strRet = sbfRightAlign.toString() + strRet;
        } else if("C".equals(pAlign)){
            // Integer division drops an odd column: "ab" centred in 5 columns gets one space on
            // each side and ends up 4 columns wide.
            int iSpaceNum = (pSzie - iSize) / 2;            
            StringBuilder sbfCenterAlign = new StringBuilder();
            for(int i = 0; i < iSpaceNum; i ++){
                sbfCenterAlign.append(" ");
            }
            sbfCenterAlign.append(strRet);
            for(int i = 0; i < iSpaceNum; i ++){
                sbfCenterAlign.append(" ");
            }
            strRet = sbfCenterAlign.toString();
        }
        return strRet;
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or "" if MD5 or UTF-8 is unavailable.
     */
    public static String md5Java(String message){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(message.getBytes("UTF8"));
            //converting byte array to Hexadecimal
            StringBuilder sb = new StringBuilder(2 * hash.length);
            for(byte b : hash){
                // Masking turns the signed byte into 0..255, so a byte of -1 prints as "ff"
                // instead of a negative number.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex){
            System.out.println(ex.toString());
        } catch (UnsupportedEncodingException ex) {
            System.out.println(ex.toString());
        }
        return "";
    }

    /**
     * An invalid pattern in inFormat throws IllegalArgumentException, which is not caught here.
     */
    public static boolean isValidDate(String inFormat, String inDate) {
        boolean isVliadDate = true;
        SimpleDateFormat dateFormat = new SimpleDateFormat(inFormat);
        try {
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over. parse reads from the start of the text and does not need to consume all of it,
            // so trailing characters after a valid date still pass.
            dateFormat.setLenient(false);
            dateFormat.parse(inDate);
        }
        catch (ParseException pe) {
            isVliadDate = false;
        }
        return isVliadDate;
    }

    /**
     * Returns the last length characters, for example "abcdef" with 2 gives "ef". Null gives "". A
     * negative length gives "", because max(length, 0) makes the substring start at the end.
     */
    public static String subStringLast(String string, int length) {
        if (string == null) {
            return "";
        }
        if (string.length() <= length) {
            return string;
        } else {
            return string.substring(string.length() - Math.max(length, 0));
        }
    }
}
