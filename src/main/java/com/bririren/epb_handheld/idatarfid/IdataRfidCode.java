package com.bririren.epb_handheld.idatarfid;

/**
 * Encodes a pluid and a sequence number into a 128-bit tag id (32 hex characters).
 * seq=Mapping Identifier， 0-16777215 (2^24)
 */
public class IdataRfidCode {

    public static void main(String[] args) {

        try {
            //英文 数字 符号
            String pluid = "MWTOECP9H09BLMM";
            // Any value from 0 to 16777215 is accepted here.
            int seq = 111;
            String tagId = getTagId(pluid, seq);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * pulid 可以为 ASCII 码 32-95 的可见符号。
     * 字符长度大于等于15 小于等于16
     * 每个ASCII标准转化为6位二进制
     * 如字符为15位时，后边补 01000000000000
     * 如字符为16位时，后边补 00000001
     * 再加 24 位序号，共 128 位
     * seq 序号
     * 0-16777215  2^24
     * 。
     */
    public static String getTagId(String pluid, int seq) throws Exception {
        // Rules: pluid not null and 15 or 16 chars with no char code above 95, seq 0..16777215 (24 bits). Every failure is
        // printed and rethrown with its message.
        try {
            if(pluid == null) {
                throw new Exception("pluId empty");
            }


            // With 15 characters the tag uses 15*6 = 90 bits plus 14 filler bits; with 16 it uses
            // 96 plus 8; both reach 104 bits before the 24-bit sequence.
            int len = pluid.length();
            if(len <15 || len > 16) {
                throw new Exception("pluId length equal 15 or 16");
            }

            for(int i = 0; i < len; i++) {
                // Only the upper bound is checked, which keeps every accepted character at or
                // below 95.
                if(pluid.charAt(i) > 95) {
                    throw new Exception("pluId char code <= 95");
                }
            }

            if(seq < 0) {
                throw new Exception("SEQ NO >= 0");
            }
            // 16777215 is 2^24 - 1, the largest value that fits the 24 sequence bits.
            if(seq > 16777215) {
                throw new Exception("SEQ NO <= 16777215");
            }

            return getTagIdHex(pluid, seq);

        } catch(Exception ex) {
            ex.printStackTrace();
            // The original exception is rethrown after printing, so callers see the same message.
            throw ex;
        }
    }

    public static String getFixLengthString(String source, int length) {
        int len = source.length();

        // Longer sources are returned unchanged rather than cut. Example: ("63", 12) gives
        // "000000000063".
        if(len >= length) {
            return source;
        }

        StringBuilder sb = new StringBuilder();
        for(int i = 0;i < (length - len);i++) {
            sb.append("0");
        }

        sb.append(source);

        return sb.toString();
    }

    public static String ascToString(int n){

        return Character.toString ((char)n);
    }

    /**
     * PLU编码为16个字节后转换16进制字符串
     * @param pluid
     * @param seq
     * @return
     */
    private static String getTagIdHex(String pluid, int seq) throws Exception {

        // Always 128 characters for inputs that pass getTagId, so the loop below can take exactly
        // 16 bytes.
        String array = getBinaryString128(pluid, seq);

        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 16; i++) {
            // Byte i covers bits i*8 up to (i+1)*8; byte 0 is bits 0..7, byte 15 is bits 120..127.
            sb.append(getHexFromBinary(array.substring(i*8, (i+1)*8)));
        }

        return sb.toString();
    }


    /**
     * 8位二进制转换成2位16进制
     * @param bin
     * @return
     */
    private static String getHexFromBinary(String bin){
        // An 8-bit string gives 0..255, so the hex text is one or two digits. Example: "00001010"
        // gives 10, then "a", padded to "0A".
        int i = Integer.valueOf(bin,2);
        String s = Integer.toHexString(i);
        int length = s.length();
        if(length == 0) {
            s = "00";
        } else if(length == 1) {
            s = "0" + s;
        }

        s = s.toUpperCase();

        return s;
    }


    private static String getBinaryString128(String pluid, int seq) throws Exception {
        int length = pluid.length();

        //转换成 6位的ASCII标准二进制字符串
        StringBuilder sb = new StringBuilder();
        char[] ch = pluid.toCharArray();
        for(int i = 0; i < ch.length; i++) {
            // Characters are appended in input order, so the first character takes bits 0..5.
            String b6 = getBinaryString6(ch[i]);
            sb.append(b6);
        }

        String pluArray = sb.toString();

        //序号转换成24位二级制
        String seqArray = getBinarySerial(seq);

        String result = "";
        // The filler sets bits 102..103 to "00" for 15 characters and to "01" for 16.
        // IdataRfidDecode reads these two bits to choose the layout.
        if(length == 15) {
            result = pluArray + "01000000000000" + seqArray;
        } else if(length == 16) {
            result = pluArray + "00000001" + seqArray;
        }

        return result;
    }

    /**
     * pluid 中的字符 > 32 与ASCII字符对应关系。
     * @param ch
     * @return
     */
    private static String getBinaryString6(char ch) {
        // Codes 32..95 map to 0..63, which fits in 6 bits. Example: 'M' (77) gives 45, binary
        // "101101"; '0' (48) gives 16, padded to "010000".
        int n = ch - 32;

        String strBinary = Integer.toBinaryString(n);
        int length = strBinary.length();
        // Only the low 6 bits are kept when the binary text is longer.
        if(length >= 6) {
            strBinary = strBinary.substring(length - 6, length);
        } else {
            StringBuilder sb = new StringBuilder();
            int l = (6 - length);
            for(int i = 0; i < l; i++) {
                sb.append("0");
            }
            sb.append(strBinary);

            strBinary = sb.toString();
        }

        return strBinary;
    }

    private static String getBinarySerial(int seq) {
        // Example: seq 111 is "1101111" (7 bits), so 17 zeros are prepended to make 24.
        String s = Integer.toBinaryString(seq);
        int length = s.length();
        StringBuilder sb = new StringBuilder();
        int l = (24 - length);
        for(int i = 0; i < l; i++) {
            sb.append("0");
        }

        return sb.toString() + s;
    }

    /**
     * 字符串转换
     * @param str
     * @return
     */
    public static String string2Unicode(String str) {
        StringBuilder result = new StringBuilder();
        String c0 = ascToString(0);
        for (int i = 0; i < str.length(); i++) {
            char chr1 = str.charAt(i);
            if (chr1 >>> 8 == 0){
                result.append(c0);
            }
            result.append(Character.toString(chr1));
        }
        return result.toString();
    }

}
