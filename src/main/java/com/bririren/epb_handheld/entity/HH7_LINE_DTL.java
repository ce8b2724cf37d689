/*
 * Plain record for one detail row of a document line, carrying quantity, unit, bin, batch and
 * serial identifiers. HH7_LINE keeps these in m_Line_Dtl_List, sets iSequence to the list position
 * when selecting one, and links new rows to itself through sMAS_REC_KEY.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONObject;

public class HH7_LINE_DTL implements Serializable {

    public int iSequence = 0;

    public String sMAIN_REC_KEY = "";
    public String sMAS_REC_KEY = "";
    public String sREC_KEY = "";
    public int iLINE_NO = 0;
    /**
     * Quantities start at ZERO here, unlike the parent line's ONE, so a new detail row counts
     * nothing until set; only dUOM_RATIO starts at ONE.
     */
    public BigDecimal dSTK_QTY = BigDecimal.ZERO;
    public BigDecimal dSTK_QTY_TEMP = BigDecimal.ZERO;
    public String sUOM_ID = "";
    public String sUOM = "";
    public BigDecimal dUOM_RATIO = BigDecimal.ONE;
    public BigDecimal dUOM_QTY = BigDecimal.ZERO;
    public BigDecimal dUOM_QTY_TEMP = BigDecimal.ZERO;
    public String sBIN_ID = "";
    public String sBATCH1_CONT_FLG = "N";
    public String sBATCH2_CONT_FLG = "N";
    public String sBATCH3_CONT_FLG = "N";
    public String sBATCH4_CONT_FLG = "N";
    public String sSRN_CONT_FLG = "N";
    public String sBATCH_ID1 = "";
    public String sBATCH_ID2 = "";
    public String sBATCH_ID3 = "";
    public String sBATCH_ID4 = "";
    /**
     * HH7_LINE reads and writes this through batch number 5 in its batch ID methods and
     * findBATCH_ID.
     */
    public String sSRN_ID = "";
    public String sREF1 = "";
    public String sREMARK = "";

    public String sMessage = "";

    /**
     * Keys are the field names without their type prefix; iSequence, the _TEMP copies and sMessage
     * are left out, and a null argument throws NullPointerException.
     */
    public static JSONObject getItemDtlJson(HH7_LINE_DTL lineDtlDTO) throws Exception {
        JSONObject itemDtlJson = new JSONObject();

        itemDtlJson.put("MAIN_REC_KEY", lineDtlDTO.sMAIN_REC_KEY);
        itemDtlJson.put("MAS_REC_KEY", lineDtlDTO.sMAS_REC_KEY);
        itemDtlJson.put("REC_KEY", lineDtlDTO.sREC_KEY);
        itemDtlJson.put("LINE_NO", lineDtlDTO.iLINE_NO);
        itemDtlJson.put("STK_QTY", lineDtlDTO.dSTK_QTY);
        itemDtlJson.put("UOM_ID", lineDtlDTO.sUOM_ID);
        itemDtlJson.put("UOM_RATIO", lineDtlDTO.dUOM_RATIO);
        itemDtlJson.put("UOM", lineDtlDTO.sUOM);
        itemDtlJson.put("UOM_QTY", lineDtlDTO.dUOM_QTY);
        itemDtlJson.put("BIN_ID", lineDtlDTO.sBIN_ID);
        itemDtlJson.put("BATCH1_CONT_FLG", lineDtlDTO.sBATCH1_CONT_FLG);
        itemDtlJson.put("BATCH2_CONT_FLG", lineDtlDTO.sBATCH2_CONT_FLG);
        itemDtlJson.put("BATCH3_CONT_FLG", lineDtlDTO.sBATCH3_CONT_FLG);
        itemDtlJson.put("BATCH4_CONT_FLG", lineDtlDTO.sBATCH4_CONT_FLG);
        itemDtlJson.put("SRN_CONT_FLG", lineDtlDTO.sSRN_CONT_FLG);
        itemDtlJson.put("BATCH_ID1", lineDtlDTO.sBATCH_ID1);
        itemDtlJson.put("BATCH_ID2", lineDtlDTO.sBATCH_ID2);
        itemDtlJson.put("BATCH_ID3", lineDtlDTO.sBATCH_ID3);
        itemDtlJson.put("BATCH_ID4", lineDtlDTO.sBATCH_ID4);
        itemDtlJson.put("SRN_ID", lineDtlDTO.sSRN_ID);
        itemDtlJson.put("REF1", lineDtlDTO.sREF1);
        itemDtlJson.put("REMARK", lineDtlDTO.sREMARK);

        return itemDtlJson;
    }
}
