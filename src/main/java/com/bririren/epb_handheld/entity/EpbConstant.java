/*
 * Shared numeric constants: a fetch row count, codes for quantity operations and query modes, and
 * limits on the length and value of quantity input.
 */
package com.bririren.epb_handheld.entity;

import java.math.BigDecimal;

public class EpbConstant {
    public static final int FETCH_ROWS = 500;
    public static final int OPERATE_QTY_PLUS = 0; // 数量合并
    public static final int OPERATE_QTY_MODIFY = 1; // 数量修改
    public static final int QUERY_QUERY_DOC = 1; // 查询单据
    public static final int QUERY_FIND_DOC = 2; // 查找单据
    public static final int QTY_MAX_LENGTH = 7; // 数量最大长度
    public static final BigDecimal QTY_MAX_VALUE = new BigDecimal("999999"); // 数量最大值

}
