/*
 * Turns a 32-character hex tag id back into its pluid, stock id, color, size and sequence number,
 * and builds a QR-code string from them. decodeDecks expands the hex to 128 bits with
 * getBinaryString. Bits 102..103 choose between the 15-character and the 16-character layout, and
 * each 6-bit group is mapped back to a character by adding 32. Results and errors come back in an
 * IdataRfidTagInfo with status "S" or "F" and a message. decode only checks for null and returns
 * empty fields, seqNo 1 and status "I".
 */
package com.bririren.epb_handheld.idatarfid;

public class IdataRfidDecode {

    public static void main(String[] args) {
        try {

            IdataRfidDecode decoder = new IdataRfidDecode();

            String tagId = "B77D2F963C19A10662B2DB500000003F";
            IdataRfidTagInfo tagInfo = decode(tagId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public static IdataRfidTagInfo decodeDecks(String tagId) {
        IdataRfidTagInfo ret = new IdataRfidTagInfo();
        ret.tagId = tagId;
        // Paths that fail through an exception keep this empty message; only explicit checks set
        // one.
        ret.message = "";

        try {
            if(tagId == null) {
                ret.status = "F";
                ret.message = "TagId empty";
                return ret;
            }

            int len = tagId.length();
            // 32 hex characters times 4 bits gives the 128 bits that the substrings below index
            // into.
            if(len != 32) {
                ret.status = "F";
                ret.message = "TagId length is not 32";
                return ret;
            }

            String pluId = "";
            String stkId = "";
            String color = "";
            String size = "";
            int seq = 0;

            String binString = getBinaryString(tagId);

            // These two bits are the last two filler bits written by IdataRfidCode: "00" marks a
            // 15-character pluid and "01" marks a 16-character one.
            String strType = binString.substring(102, 104);

            if("00".equals(strType)) {

                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < 15; i++) {
                    // Group i is bits 6i..6i+5; 15 groups cover bits 0..89.
                    String item = binString.substring(0+i*6, 6+i*6);
                    int iItem = Integer.valueOf(item, 2);
                    sb.append(ascToString(32 + iItem));
                }

                pluId = sb.toString();

                // The split is 11 + 2 + 2 characters for the 15-character form.
                stkId = pluId.substring(0, 11);
                color = pluId.substring(11, 13);
                size = pluId.substring(13, 15);

                // Bits 104..127 are 24 bits, at most 16777215, so intValue keeps the value
                // exactly.
                Long lSeq = Long.valueOf(binString.substring(104), 2);
                seq = lSeq.intValue();

                StringBuilder sb1 = new StringBuilder();
                sb1.append(pluId);
                // The sequence is written in decimal and zero-padded to 12 digits. Example: seq 63
                // appends "000000000063", giving a 27-character qrcode for a 15-character pluid.
                sb1.append(IdataRfidCode.getFixLengthString(lSeq + "", 12));
                String qrcode = sb1.toString();


                ret.pluId = pluId;
                ret.stkId = stkId;
                ret.color = color;
                ret.size = size;
                ret.seqNo = seq;
                ret.qrcode = qrcode;

            } else if("01".equals(strType)) {

                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < 16; i++) {
                    String item = binString.substring(0 + i * 6, 6 + i * 6);
                    int iItem = Integer.valueOf(item, 2);
                    sb.append(ascToString(32 + iItem));
                }

                pluId = sb.toString();

                stkId = pluId.substring(0, 11);
                // The 16-character form gives color 3 characters (11..13) and size 2 (14..15).
                color = pluId.substring(11, 14);
                size = pluId.substring(14, 16);

                Long lSeq = Long.valueOf(binString.substring(104), 2);
                seq = lSeq.intValue();

                StringBuilder sb1 = new StringBuilder();
                sb1.append(pluId);
                sb1.append(IdataRfidCode.getFixLengthString(lSeq + "", 12));
                String qrcode = sb1.toString();


                ret.pluId = pluId;
                ret.stkId = stkId;
                ret.color = color;
                ret.size = size;
                ret.seqNo = seq;
                ret.qrcode = qrcode;

            } else {
                ret.status = "F";
                ret.message = "TagId invalid";
                return ret;
            }

            ret.status = "S";
            ret.message = ("Success");

            return ret;

        } catch(Exception ex) {
            // Reached, for example, when a non-hex character makes Integer.valueOf throw in
            // getBinaryString; fields set before the failure stay in ret.
            ret.status = "F";

            ex.printStackTrace();
        }


        return ret;
    }

    public static IdataRfidTagInfo decode(String tagId) {
        IdataRfidTagInfo ret = new IdataRfidTagInfo();
        ret.tagId = tagId;
        ret.message = "";

        try {
            if(tagId == null) {
                ret.status = "F";
                ret.message = "TagId empty";
                return ret;
            }

            String pluId = "";
            String stkId = "";
            String color = "";
            String size = "";
            // These values are returned as they are, with status "I" instead of "S".
            int seq = 1;
            String qrcode = "";

            ret.pluId = pluId;
            ret.stkId = stkId;
            ret.color = color;
            ret.size = size;
            ret.seqNo = seq;
            ret.qrcode = qrcode;

            ret.status = "I";
            ret.message = "";

        } catch(Exception ex) {
            ret.status = "F";

            ex.printStackTrace();
        }


        return ret;
    }



    /**
     * Converts each hex character into a 4-bit binary string.
     */
    private static String getBinaryString(String s) {

        StringBuilder sb = new StringBuilder();

        int length = s.length();
        for(int i = 0; i < length; i++) {

            // Each character is parsed as a single hex digit 0..15. Example: "3" gives "11",
            // padded below to "0011"; "A" gives "1010".
            String bin = Integer.toBinaryString(Integer.valueOf(s.substring(i, i+1), 16));
            int binLength = bin.length();
            if(binLength == 0) {
                bin = "0000";
            } else if(binLength == 1) {
                bin = "000" + bin;
            } else if(binLength == 2) {
                bin = "00"  + bin;
            } else if(binLength == 3) {
                bin = "0" +  bin;
            }

            sb.append(bin);
        }

        return sb.toString();
    }

    private static String ascToString(int n){

        return Character.toString ((char) n);
    }
}
