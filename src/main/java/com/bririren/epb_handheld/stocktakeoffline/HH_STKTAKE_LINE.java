/*
 * Holds one handheld stock take line and builds the SQL INSERT statement that stores it in the
 * HH_STKTAKE_LINE table. Text fields are embedded as quoted literals with any single quotes
 * doubled, and the two decimal fields are written as bare numbers.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import java.io.Serializable;
import java.math.BigDecimal;

public class HH_STKTAKE_LINE   implements Serializable
    {
        /**
         * getInsertSql does not write this field, nor sREMARK, nor the BATCH_ID and SRN_ID fields.
         */
        public int iSequence = 0;
        public String sMAS_REC_KEY_LOCAL = "";
        public String sREC_KEY_LOCAL = "";
        public String sPLU_ID = "";
        public String sSTK_ID = "";
        public String sNAME = "";
        public String sUOM_ID = "";
        public String sSTKATTR1 = "";
        public String sSTKATTR2 = "";
        public String sSTKATTR3 = "";
        public String sSTKATTR4 = "";
        public String sSTKATTR5 = "";
        public String sBATCH_ID1 = "";
        public String sBATCH_ID2 = "";
        public String sBATCH_ID3 = "";
        public String sBATCH_ID4 = "";
        public String sSRN_ID = "";
        public String sZONE_ID = "";
        /**
         * Appended to the SQL through BigDecimal.toString, so the value must stay non-null; for
         * example, 2.50 goes in as 2.50.
         */
        public BigDecimal dTAKE_QTY= BigDecimal.ZERO;
        public BigDecimal dLIST_PRICE = BigDecimal.ZERO;
        public String sREMARK = "";
        public String sCREATE_USER_ID = "";

        public String getInsertSql() {
            String sql = "";

            try {
                // replaceAll doubles any quote inside each string field before it is wrapped in
                // quotes, so a'b becomes 'a''b' and stays one literal. A null string field throws
                // NullPointerException here. The five empty literals fill BATCH_ID1 to BATCH_ID4
                // and SRN_ID, so those columns always receive empty text whatever the fields hold.
                sql = "INSERT INTO HH_STKTAKE_LINE ("
                        + "MAS_REC_KEY_LOCAL,REC_KEY_LOCAL,PLU_ID,STK_ID,NAME,UOM_ID," +
                        "STKATTR1,STKATTR2,STKATTR3,STKATTR4,STKATTR5, BATCH_ID1, BATCH_ID2," +
                        " BATCH_ID3, BATCH_ID4,SRN_ID, ZONE_ID, TAKE_QTY,LIST_PRICE,CREATE_USER_ID) VALUES ( "
                        + "'" + this.sMAS_REC_KEY_LOCAL.replaceAll("'","''") + "',"
                        + "'" + this.sREC_KEY_LOCAL.replaceAll("'","''") + "',"
                        + "'" + this.sPLU_ID.replaceAll("'","''") + "',"
                        + "'" + this.sSTK_ID.replaceAll("'","''") + "',"
                        + "'" + this.sNAME.replaceAll("'","''") + "',"
                        + "'" + this.sUOM_ID.replaceAll("'","''") + "',"

                        + "'" + this.sSTKATTR1.replaceAll("'","''") + "',"
                        + "'" + this.sSTKATTR2.replaceAll("'","''") + "',"
                        + "'" + this.sSTKATTR3.replaceAll("'","''") + "',"
                        + "'" + this.sSTKATTR4.replaceAll("'","''") + "',"
                        + "'" + this.sSTKATTR5.replaceAll("'","''") + "',"
                        +"'','','','','',"
                        +"'" + this.sZONE_ID.replaceAll("'", "''") + "',"
                        + this.dTAKE_QTY + "," + this.dLIST_PRICE + ","
                        + "'" + this.sCREATE_USER_ID.replaceAll("'","''") + "')";


            } catch (Exception e) {
                // The exception is passed on unchanged, so a failure reaches the caller instead of
                // the method returning an empty string.
                throw e;
            }
            return sql;
        }

}
