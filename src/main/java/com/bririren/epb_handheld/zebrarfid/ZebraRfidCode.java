/*
 * Builds a 32-hex-digit (128-bit) tag ID from a 15- or 16-character PLU and a sequence number, in
 * the layout ZebraRfidDecode.decodeDecks reads back. Each PLU character becomes 6 bits, a marker
 * pads the bits up to bit 104, and the last 24 bits hold the sequence number. The bit string is
 * then cut into 16 bytes of uppercase hex.
 */
package com.bririren.epb_handheld.zebrarfid;

public class ZebraRfidCode {

    public static void main(String[] args) {
        try {
            String pluId = "MWTOECP9H09BLMM"; //15
            int seqNo = 111;
            getTagId(pluId, seqNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates before encoding. A null PLU, a length other than 15 or 16, or a seqNo outside
     * 0..16777215 (the largest 24-bit value) throws; the exception is printed and rethrown.
     */
    public static String getTagId(String pluId, int seqNo)throws Exception  {
        try {
            if (pluId == null) {
                throw new Exception("pluId empty");
            }
            int pl = pluId.length();
            if (pl < 15 || pl > 16) {
                throw new Exception("pluId length equal 15 or 16");
            }
            if (seqNo < 0) {
                throw new Exception("SEQ NO >= 0");
            }
            if (seqNo > 16777215) {
                throw new Exception("SEQ NO <= 16777215");
            }
            String tagId = getTagIdHex(pluId, seqNo);
            return tagId;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Left-pads with '0' up to fixLen and returns longer strings unchanged. Example: ("42", 5)
     * gives "00042".
     */
    public static String getFixLengthString(String str, int fixLen) {
        String r = "";
        int len = str.length();
        if (len >= fixLen) {
            r = str;
        } else {
            StringBuilder sb = new StringBuilder();
            int cLen = fixLen - len;
            for (int i = 0; i < cLen; i++) {
                sb.append("0");
            }
            sb.append(str);
            r = sb.toString();
        }
        return r;
    }

    public static String ascToString(int i) {
        return Character.toString((char) i);
    }

    private static String getTagIdHex(String pluId, int seqNo) throws Exception {

        String tagIdBinary = getBinaryString128(pluId, seqNo);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            String hex = getHexFromBinary(tagIdBinary.substring(i * 8, (i + 1) * 8));
            sb.append(hex);
        }
        return sb.toString();
    }

    // 8-bit binary string to two hex digits
    private static String getHexFromBinary(String binary) {
        // Example: "00001010" is 10, hex "a", padded and uppercased to "0A".
        int dec = Integer.valueOf(binary, 2);
        String r = Integer.toHexString(dec);
        int len = r.length();
        if (len == 0) {
            r = "00";
        } else if (len == 1) {
            r = "0" + r;
        }
        r = r.toUpperCase();
        return r;
    }

    private static String getBinaryString128(String pluId, int seqNo) throws Exception {
        int pl = pluId.length();
        StringBuilder sb = new StringBuilder();
        char[] carr = pluId.toCharArray();
        for (int i = 0; i < carr.length; i++) {
            sb.append(getBinaryString6(carr[i]));
        }
        String pluStr = sb.toString();
        String serialStr = getBinarySerial(seqNo);
        String binStr = "";
        // The marker keeps the total at 128 bits and makes bits 102-103 name the layout. 90 PLU
        // bits plus 14 marker bits end in "00"; 96 PLU bits plus 8 marker bits end in "01".
        // decodeDecks reads those two bits.
        if (pl == 15) {
            binStr = pluStr + "01000000000000" + serialStr;
        } else if (pl == 16) {
            binStr = pluStr + "00000001" + serialStr;
        }
        return binStr;
    }

    /**
     * Shifts the character down by 32 and keeps the low 6 bits. Characters 32 through 95 map to
     * 0..63 and decode back unchanged; other characters wrap. Example: 'A' (65) gives 33, which is
     * "100001".
     */
    private static String getBinaryString6(char c) {
        int i = c;
        i -= 32;
        String b = Integer.toBinaryString(i);
        int len = b.length();
        String r = null;
        if (len >= 6) {
            r = b.substring(len - 6, len);
        } else {
            StringBuilder sb = new StringBuilder();
            int cLen = 6 - len;
            for (i = 0; i < cLen; i++) {
                sb.append("0");
            }
            sb.append(b);
            r = sb.toString();
        }
        return r;
    }

    /**
     * Produces 24-bit zero-padded binary; getTagId has already limited seqNo, so it never needs
     * more than 24 digits. Example: 5 gives 21 zeros followed by "101".
     */
    private static String getBinarySerial(int seqNo) {
        String r = null;
        String b = Integer.toBinaryString(seqNo);
        int len = b.length();
        StringBuilder sb = new StringBuilder();
        int cLen = 24 - len;
        for (int i = 0; i < cLen; i++) {
            sb.append("0");
        }
        sb.append(b);
        r = sb.toString();
        return r;
    }
    /**
     * Puts a U+0000 character before every character below 256, so each of those becomes a
     * two-character pair. Characters from 256 up are appended as they are.
     */
    public static String string2Unicode(String string) {
        String nilStr = ascToString(0);
        StringBuilder unicode = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c >>> 8 == 0) {
                unicode.append(nilStr);
            }
            unicode.append(Character.toString(c));
        }
        return unicode.toString();
    }
}
