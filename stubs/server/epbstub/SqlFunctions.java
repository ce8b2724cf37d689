// Stand-in for the EPB ERP database's PL/SQL package functions (ep_sysutl, ep_misc, EP_HANDHELD) that the app's SQL calls.
package epbstub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * H2 aliases (CREATE ALIAS in 00-core.sql, one schema per package). Each reads the stand-in's
 * tables; a missing value is NULL, as a PL/SQL function that finds no row returns.
 */
public final class SqlFunctions {
    private SqlFunctions() {
    }

    /** ep_sysutl.get_app_str_setting(org, loc, app code, setting): the location's row before the org-wide one. */
    public static String getAppStrSetting(Connection c, String orgId, String locId, String appCode, String settingId) throws SQLException {
        return first(c, "select SETTING_VALUE from EP_APP_SETTING where APP_CODE = ? and SETTING_ID = ?"
                + " and (ORG_ID = ? or ORG_ID is null) and (LOC_ID = ? or LOC_ID is null)"
                + " order by LOC_ID nulls last, ORG_ID nulls last", appCode, settingId, orgId, locId);
    }

    /** ep_sysutl.get_sys_str_setting(setting). */
    public static String getSysStrSetting(Connection c, String settingId) throws SQLException {
        return first(c, "select SETTING_VALUE from EP_SYS_SETTING where SETTING_ID = ?", settingId);
    }

    /** ep_misc.get_batch1_cont_flg(stk, org): whether the item is kept by batch 1. */
    public static String getBatch1ContFlg(Connection c, String stkId, String orgId) throws SQLException {
        return first(c, "select BATCH1_CONT_FLG from STKMAS where STK_ID = ? and (ORG_ID = ? or ORG_ID is null)", stkId, orgId);
    }

    /** ep_misc.get_batch2_cont_flg(stk, org). */
    public static String getBatch2ContFlg(Connection c, String stkId, String orgId) throws SQLException {
        return first(c, "select BATCH2_CONT_FLG from STKMAS where STK_ID = ? and (ORG_ID = ? or ORG_ID is null)", stkId, orgId);
    }

    /** ep_misc.get_customer_term(org, cust, date): the customer's payment term (CUSTOMER is the sales part's table). */
    public static String getCustomerTerm(Connection c, String orgId, String custId, String date) throws SQLException {
        return first(c, "select TERM_ID from CUSTOMER where ORG_ID = ? and CUST_ID = ?", orgId, custId);
    }

    /** EP_HANDHELD.get_def_bin_id(org, wh, stk): the item's default bin in the warehouse. */
    public static String getDefBinId(Connection c, String orgId, String whId, String stkId) throws SQLException {
        return first(c, "select DEF_BIN_ID from STKMAS_WH where ORG_ID = ? and DEF_WH_ID = ? and STK_ID = ?", orgId, whId, stkId);
    }

    /** EP_HANDHELD.get_first_bin_id(pick list rec key): the first bin of the pick list (PICKLINE is the picking part's table). */
    public static String getFirstBinId(Connection c, BigDecimal masRecKey) throws SQLException {
        return first(c, "select BIN_ID from PICKLINE where MAS_REC_KEY = ? and BIN_ID is not null order by BIN_ID", masRecKey);
    }

    /** EP_HANDHELD.get_first_src_code(pick list rec key): the source document type of its first line. */
    public static String getFirstSrcCode(Connection c, BigDecimal masRecKey) throws SQLException {
        return first(c, "select SRC_CODE from PICKLINE where MAS_REC_KEY = ? and SRC_CODE is not null order by REC_KEY", masRecKey);
    }

    private static String first(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
