/*
 * Holds one document's summary: record key, number, date, and party code and name, as Serializable
 * strings that default to empty.
 */
package com.bririren.epb_handheld.rnssj;

import java.io.Serializable;

public class RnssjDocumentItem implements Serializable {

    public String recKey = ""; // REC_KEY
    public String docId = ""; // 單據號碼
    public String docDate = ""; // 單據日期
    public String suppId = ""; //客戶代號
    public String suppName = ""; //客戶名稱
}
