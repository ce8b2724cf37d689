/*
 * Turns a 128-bit tag ID back into PLU fields. decodeDecks reverses ZebraRfidCode's layout: it
 * converts hex to bits, uses bits 102-103 to choose a 15- or 16-character PLU of 6-bit characters,
 * and reads the sequence number from the final 24 bits. decode, which the RFID handler calls for
 * each new tag, does not parse the ID and returns an entry with empty fields and status "I".
 * Results carry status "S" on success and "F" on failure instead of throwing.
 */
package com.bririren.epb_handheld.zebrarfid;

public class ZebraRfidDecode {
    public ZebraRfidDecode() {
    }

    public static void main(String[] args) {
        try {
            ZebraRfidDecode dc = new ZebraRfidDecode();
            String tagId = "B77D2F963C19A10662B2DB500000003F";
            dc.decode(tagId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static ZebraRfidTagInfo decodeDecks(String tagId) {
        ZebraRfidTagInfo tagInfo = new ZebraRfidTagInfo();
        tagInfo.tagId = tagId;
        tagInfo.message = "";
        try {
            if (tagId == null) {
                tagInfo.status = "F";
                tagInfo.message = "TagId empty";
                return tagInfo;
            }
            // 32 hex digits are exactly the 128 bits that the fixed offsets below assume.
            if (tagId.length() != 32) {
                tagInfo.status = "F";
                tagInfo.message = "TagId length is not 32";
                return tagInfo;
            }
            String tagIdBinary = getBinaryString(tagId);
            // Bits 102-103 fall inside the marker written by ZebraRfidCode: "00" means a
            // 15-character PLU and "01" means 16.
            String pStr = tagIdBinary.substring(102, 104);
            String plu = "";
            String stkId = "";
            String color = "";
            String size = "";
            if ("00".equals(pStr)) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < 15; i++) {
                    String ms = tagIdBinary.substring(i * 6, (i + 1) * 6);
                    // Adds back the 32 removed during encoding, so each 6-bit value 0..63 becomes
                    // a character from 32 to 95.
                    s.append(ascToString(Integer.valueOf(ms, 2) + 32));
                }
                plu = s.toString();
                // A 15-character PLU splits 11/2/2 into stock ID, color and size; a 16-character
                // PLU splits 11/3/2.
                stkId = plu.substring(0, 11);
                color = plu.substring(11, 13);
                size = plu.substring(13, 15);
            } else if ("01".equals(pStr)) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    String ms = tagIdBinary.substring(i * 6, (i + 1) * 6);
                    s.append(ascToString(Integer.valueOf(ms, 2) + 32));
                }
                plu = s.toString();
                stkId = plu.substring(0, 11);
                color = plu.substring(11, 14);
                size = plu.substring(14, 16);
            } else {
                tagInfo.status = "F";
                tagInfo.message = "TagId invalid";
                return tagInfo;
            }

            // The last 24 bits fit easily in an int. The QR code is the PLU followed by the
            // sequence number padded to 12 digits; for example, seqNo 7 appends eleven zeros and
            // then 7.
            Long seqNoL = Long.valueOf(tagIdBinary.substring(104), 2);
            int seqNo = seqNoL.intValue();
            String qrcode = plu + ZebraRfidCode.getFixLengthString("" + seqNo, 12);
            tagInfo.pluId = plu;
            tagInfo.stkId = stkId;
            tagInfo.color = color;
            tagInfo.size = size;
            tagInfo.seqNo = seqNo;
            tagInfo.qrcode = qrcode;
            tagInfo.status = "S";
            tagInfo.message = "Success";
            return tagInfo;

        } catch (Exception e) {
            // A non-hex digit ends up here through NumberFormatException; the status becomes "F"
            // but the message stays empty.
            tagInfo.status = "F";
            e.printStackTrace();
            return tagInfo;
        }
    }

    /**
     * A non-null ID always gets status "I", seqNo 1 and empty fields; only a null ID gives "F".
     */
    public static ZebraRfidTagInfo decode(String tagId) {
        ZebraRfidTagInfo tagInfo = new ZebraRfidTagInfo();
        tagInfo.tagId = tagId;
        tagInfo.message = "";
        try {
            if (tagId == null) {
                tagInfo.status = "F";
                tagInfo.message = "TagId empty";
                return tagInfo;
            }
            tagInfo.pluId = "";
            tagInfo.stkId = "";
            tagInfo.color = "";
            tagInfo.size = "";
            tagInfo.seqNo = 1;
            tagInfo.qrcode = "";
            tagInfo.status = "I";
            tagInfo.message = "";
            return tagInfo;
        } catch (Exception e) {
            tagInfo.status = "F";
            e.printStackTrace();
            return tagInfo;
        }
    }

    private static String getBinaryString(String tagId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = tagId.length(); i < len; ) {
            String tmp = tagId.substring(i, i + 1);
            // Each hex digit becomes exactly four bits, padded on the left. Example: "A" is 10,
            // binary "1010"; "3" is "11", padded to "0011".
            String binary = Integer.toBinaryString(Integer.valueOf(tmp, 16));
            int l = binary.length();
            if (l == 0) {
                binary = "0000";
            } else if (l == 1) {
                binary = "000" + binary;
            } else if (l == 2) {
                binary = "00" + binary;
            } else if (l == 3) {
                binary = "0" + binary;
            }
            sb.append(binary);
            i++;
        }
        return sb.toString();
    }

    private static String ascToString(int i) {
        return Character.toString((char) i);
    }
}
