/*
 * Builds the on-device SQLite schema that the offline handheld code reads and writes. It has
 * master/line table pairs keyed by locally assigned keys (HH_STKTAKE_* and HH_OFFLINE_*), and
 * local copies of item, price-lookup, zone, bin, user, organisation, location, store and
 * per-location setting tables. It also has a download bookkeeping table and a one-row version
 * table. SQLiteOpenHelper calls onCreate the first time the file is opened through
 * getWritableDatabase or getReadableDatabase. onCreate runs every CREATE statement, then the three
 * item indexes, then seeds HH_VERSION. Every CREATE uses IF NOT EXISTS, so existing tables are
 * skipped rather than raising an error.
 */
package com.bririren.epb_handheld.stocktakeoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the single database file; creating an instance does not touch disk, and all schema work
 * happens lazily inside the callbacks below.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Passed to the superclass, which records it in the file's user_version; opening a file whose
	 * stored number is lower makes the helper call onUpgrade instead of onCreate.
	 */
	private static final int version = 1;
	/**
	 * File name inside the app's databases directory; every instance uses it, so all of them share
	 * one file and onCreate runs once per file, not once per instance.
	 */
	private static final String name = "database";
	
	  /**
	   * The null CursorFactory selects the default cursor type; the file is only opened, and
	   * created if absent, on the first getWritableDatabase or getReadableDatabase call.
	   */
	  public DatabaseHelper(Context context) {
		    super(context, name, null, version);
	   }

	   /**
	    * SQLiteOpenHelper wraps this call in a transaction, so if any statement throws, every
	    * table created so far is rolled back and no version is recorded; the next open tries again
	    * from scratch. Tables must come before their indexes, and HH_VERSION before its seed
	    * insert.
	    */
	   @Override
	   public void onCreate(SQLiteDatabase db) {
		   // SQLite maps NVARCHAR(n) to TEXT affinity and does not enforce the length, so a
		   // 40-character USER_ID is stored whole despite the 32 here. REC_KEY_LOCAL is the key
		   // and is NOT NULL, so the caller must supply a distinct value on every insert; REC_KEY
		   // may stay NULL. Because BIGINT is not spelled INTEGER, the key is not a rowid alias
		   // and is not filled in automatically.
		   db.execSQL("CREATE TABLE IF NOT EXISTS HH_STKTAKE_MAS (\r\n"+
				   "REC_KEY        \tBIGINT,\t\r\n"+
				   "REC_KEY_LOCAL         BIGINT     NOT NULL,\t\r\n"+
				   "ORG_ID\t\tNVARCHAR(8),\r\n"+
				   "LOC_ID\t\tNVARCHAR(8)         NOT NULL,\r\n"+
				   "USER_ID\t\tNVARCHAR(32)        NOT NULL,\r\n"+
				   "TAKE_ID\t\tNVARCHAR(32),\r\n"+
				   "STORE_ID\t    \tNVARCHAR(16),\r\n"+
				   "EMP_ID\t\tNVARCHAR(32),\r\n"+
				   "REMARK\t\tNVARCHAR(2000),\r\n"+
				   "STATUS_FLG\t\tNVARCHAR(1)                 DEFAULT 'A',\r\n"+
				   "CREATE_DATE\t\tDATETIME,\r\n"+
				   "CREATE_USER_ID\tNVARCHAR(32),\r\n"+
				   "CONSTRAINT PK_HH_STKTAKE_MAS PRIMARY KEY (REC_KEY_LOCAL)\r\n"+
				   ")");
		   // Lines point at their master through MAS_REC_KEY_LOCAL, but no FOREIGN KEY is
		   // declared, so deleting a master row leaves its lines in place unless they are deleted
		   // separately. REC_KEY_LOCAL is unique across all lines, not per master. NUMBER(20,6)
		   // gets NUMERIC affinity: a TAKE_QTY of '3.500' is stored as 3.5, with no six-decimal
		   // rounding.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  HH_STKTAKE_LINE (\r\n"+
				   "MAS_REC_KEY          \tBIGINT,\r\n"+
				   "REC_KEY           \tBIGINT,\t\r\n"+
				   "MAS_REC_KEY_LOCAL  \tBIGINT      NOT NULL,\r\n"+
				   "REC_KEY_LOCAL      \tBIGINT      NOT NULL,\t\r\n"+
				   "PLU_ID\t\tNVARCHAR(128),\r\n"+
				   "STK_ID\t\tNVARCHAR(32),\r\n"+
				   "NAME\t\t\tNVARCHAR(256),\r\n"+
				   "UOM_ID\t\tNVARCHAR(32),\r\n"+
				   "STKATTR1\t\tNVARCHAR(16),\r\n"+
				   "STKATTR2\t\tNVARCHAR(16),\r\n"+
				   "STKATTR3\t\tNVARCHAR(16),\r\n"+
				   "STKATTR4\t\tNVARCHAR(16),\r\n"+
				   "STKATTR5\t\tNVARCHAR(16),\r\n"+
				   "BATCH_ID1    \t\tNVARCHAR(32),\r\n"+
				   "BATCH_ID2    \t\tNVARCHAR(32),\r\n"+
				   "BATCH_ID3    \t\tNVARCHAR(32),\r\n"+
				   "BATCH_ID4    \t\tNVARCHAR(32),\r\n"+
				   "SRN_ID    \t\tNVARCHAR(32),\r\n"+
				   "TAKE_QTY\t\tNUMBER(20,6),\r\n"+
				   "ZONE_ID\t\tNVARCHAR(16),\r\n"+
				   "LIST_PRICE\tNUMBER(20,6)\t\tDEFAULT 0,\r\n"+
				   "REMARK\t\tNVARCHAR(2000),\r\n"+
				   "CREATE_DATE\t\tDATETIME,\r\n"+
				   "CREATE_USER_ID\tNVARCHAR(32),\r\n"+
				   "STATUS_FLG    \tNVARCHAR(1)\t\tDEFAULT 'A',\r\n"+
				   "CONSTRAINT PK_HH_STKTAKE_LINE PRIMARY KEY (REC_KEY_LOCAL)\r\n"+
				   ")");	  
		   // REC_KEY is the key but is not NOT NULL. For a non-INTEGER key SQLite accepts NULL,
		   // and NULLs never clash, so several keyless rows can coexist. ZONE_ID must be unique
		   // across the whole table regardless of ORG_ID.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  EP_ZONE (\r\n"+
				   	  "REC_KEY\t\tBIGINT,\r\n"+
				   	  "ORG_ID\t\tNVARCHAR(8),\r\n"+
				   	  "ZONE_ID\t\tNVARCHAR(32) NOT NULL,\r\n"+
				   	  "NAME\t\t\tNVARCHAR(128) NOT NULL,\r\n"+
				   	  "CONSTRAINT PK_EP_ZONE PRIMARY KEY (REC_KEY),\r\n"+
				   	  "CONSTRAINT UNQ_EP_ZONE UNIQUE (ZONE_ID)\r\n"+
				   	  ")");
		   // The pair (WH_ID, WHBIN_ID) is unique, so bin B1 may exist in both warehouse W1 and W2
		   // but not twice in W1. An insert that omits STATUS_FLG gets 'A', while an explicit NULL
		   // is rejected by NOT NULL.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  WHBINMAS (\r\n"+
				      "REC_KEY\t\tBIGINT,\r\n"+
				      "WH_ID\t\t\tNVARCHAR(16) NOT NULL,\r\n"+
				      "WHZONE_ID\t\tNVARCHAR(16) NOT NULL,\r\n"+
				      "WHBIN_ID\t\tNVARCHAR(32) NOT NULL,\r\n"+
				      "STATUS_FLG\t\tCHAR(1) DEFAULT 'A' NOT NULL,\r\n"+
				      "CONSTRAINT PK_WHBINMAS PRIMARY KEY (REC_KEY),\r\n"+
				      "CONSTRAINT UNQ_WHBINMAS UNIQUE (WH_ID,WHBIN_ID)\r\n"+
				      ")");
		   // STK_ID is unique over the whole table even though ORG_ID is present, so the same item
		   // code cannot be held for two organisations. Each price column is NOT NULL with DEFAULT
		   // 0: omitting it stores 0, passing NULL fails the insert. The batch, serial and
		   // attribute flags default to 'N'.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  STKMAS (\r\n"+
							"REC_KEY\t\tNUMBER(20),\r\n"+
							"LINE_TYPE\t\tCHAR(1) DEFAULT 'S' NOT NULL,\r\n"+
							"ORG_ID\t\tNVARCHAR(8),\r\n"+
							"STK_ID\t\tNVARCHAR(32) NOT NULL,\r\n"+
							"NAME\t\t\tNVARCHAR(512) NOT NULL,\r\n"+
							"MODEL\t\t\tNVARCHAR(128),\r\n"+
							"NAME_LANG\t\tNVARCHAR(512),\r\n"+
							"UOM_ID\t\tNVARCHAR(16) NOT NULL,\r\n"+
							"STATUS_FLG\t\tCHAR(1) DEFAULT 'A', \r\n"+
							"TYPE\t\t\tCHAR(1) DEFAULT 'F' NOT NULL,\r\n"+
							"BAR_CODE1\t\tNVARCHAR(32),\r\n"+
							"BAR_CODE2\t\tNVARCHAR(32),\r\n"+
							"BATCH1_CONT_FLG\tCHAR(1) DEFAULT 'N',\r\n"+
							"BATCH2_CONT_FLG\tCHAR(1) DEFAULT 'N',\r\n"+
							"BATCH3_CONT_FLG\tCHAR(1) DEFAULT 'N',\r\n"+
							"BATCH4_CONT_FLG\tCHAR(1) DEFAULT 'N',\r\n"+
							"SRN_CONT_FLG\t\tCHAR(1) DEFAULT 'N',\r\n"+
							"STKATTR1_FLG\t\tCHAR(1) DEFAULT 'N',\r\n"+
							"STKATTR2_FLG\t\tCHAR(1) DEFAULT 'N',\r\n"+
							"STKATTR3_FLG\t\tCHAR(1) DEFAULT 'N',\r\n"+
							"STKATTR4_FLG\t\tCHAR(1) DEFAULT 'N',\r\n"+
							"STKATTR5_FLG\t\tCHAR(1) DEFAULT 'N',\r\n"+
							"STKATTR1_ID\t\tNVARCHAR(16),\r\n"+
							"STKATTR2_ID\t\tNVARCHAR(16),\r\n"+
							"STKATTR3_ID\t\tNVARCHAR(16),\r\n"+
							"STKATTR4_ID\t\tNVARCHAR(16),\r\n"+
							"STKATTR5_ID\t\tNVARCHAR(16),\r\n"+
							"LIST_PRICE\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"DISC_CHR\t\tNVARCHAR(32),\r\n"+
							"DISC_NUM\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"NET_PRICE\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"MIN_PRICE\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_LIST_PRICE\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_DISC_CHR\tNVARCHAR(32),\r\n"+
							"RETAIL_DISC_NUM\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_NET_PRICE\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_MIN_PRICE\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"CONSTRAINT PK_STKMAS PRIMARY KEY (REC_KEY),\r\n"+
							"CONSTRAINT UNQ_STKMAS UNIQUE (STK_ID)\r\n"+
							")");
		   // Leads with STK_ID, so lookups by STK_ID alone or by STK_ID plus ORG_ID can use it; a
		   // filter on ORG_ID alone cannot. The square brackets are identifier quoting that SQLite
		   // accepts.
		   db.execSQL("CREATE INDEX IF NOT EXISTS INX_STKMAS1 ON [STKMAS] ([STK_ID],[ORG_ID])");
		   // BAR_CODE1 has no uniqueness rule, so a barcode lookup through this index can return
		   // several item rows.
		   db.execSQL("CREATE INDEX IF NOT EXISTS INX_STKMAS2 ON [STKMAS] ([BAR_CODE1],[ORG_ID])");
		   // A scan matched against either barcode column needs both this and the previous index;
		   // each covers only its own leading column.
		   db.execSQL("CREATE INDEX IF NOT EXISTS INX_STKMAS3 ON [STKMAS] ([BAR_CODE2],[ORG_ID])");
		   // PLU_ID is unique per ORG_ID, so one code may appear under two organisations. ORG_ID
		   // is NOT NULL here, unlike in STKMAS, so both parts of that pair are always present.
		   // STK_ID is nullable, and the attributes are held as id/value column pairs, such as
		   // STKATTR1_ID with STKATTR1.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  PLUMAS (\r\n"+
							"REC_KEY\t\t\tNUMBER(20),\r\n"+
							"ORG_ID\t\t\tNVARCHAR(8)  NOT NULL,\r\n"+
							"PLU_ID\t\t\tNVARCHAR(128) NOT NULL,\r\n"+
							"LINE_TYPE\t\t\tCHAR(1) DEFAULT 'S',\r\n"+
							"STK_ID\t\t\tNVARCHAR(32),\r\n"+
							"STKATTR1_ID\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR1\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR2_ID\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR2\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR3_ID\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR3\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR4_ID\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR4\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR5_ID\t\t\tNVARCHAR(16),\r\n"+
							"STKATTR5\t\t\tNVARCHAR(16),\r\n"+
							"LIST_PRICE\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"DISC_CHR\t\tNVARCHAR(32),\r\n"+
							"DISC_NUM\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"NET_PRICE\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"MIN_PRICE\t\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_LIST_PRICE\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_DISC_CHR\tNVARCHAR(32),\r\n"+
							"RETAIL_DISC_NUM\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_NET_PRICE\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"RETAIL_MIN_PRICE\tNUMBER(20,6) DEFAULT 0 NOT NULL,\r\n"+
							"CONSTRAINT PK_PLUMAS PRIMARY KEY (REC_KEY),\r\n"+
							"CONSTRAINT UNQ_PLUMAS UNIQUE (PLU_ID,ORG_ID)\r\n"+
							")");
		   // The composite key allows one SET_STR per (organisation, location, setting id).
		   // Writing an existing triple with a plain INSERT fails, while INSERT OR REPLACE
		   // overwrites it. Values are stored as text, so readers must parse any numbers
		   // themselves.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  HH_SETTING_LOC (\r\n"+
				   	  "ORG_ID\t\t\tNVARCHAR(8) NOT NULL,\r\n"+
				   	  "LOC_ID\t\t\tNVARCHAR(8) NOT NULL,\r\n"+
				   	  "SET_ID\t\t\tNVARCHAR(32) NOT NULL,\r\n"+
				   	  "SET_STR\t\t\tNVARCHAR(256),\r\n"+
				   	  "CONSTRAINT PK_HH_SETTING_LOC PRIMARY KEY (ORG_ID,LOC_ID,SET_ID)\r\n"+
				   	  ")");
		   // UNIQUE(TABLE_NAME) keeps one row per table name, but the column is nullable and NULL
		   // names never collide. TABLE_REC_KEY gets INTEGER affinity from BIGINT.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  HH_DOWNLOAD_MANAGE\r\n"+
                       	"(\r\n"+
                       	"  TABLE_NAME\t\t\tNVARCHAR(32),\r\n"+
                       	"  TABLE_REC_KEY\t\t\tBIGINT,\r\n"+
                       	"  CONSTRAINT UK_HH_DOWNLOAD_MANAGE UNIQUE (TABLE_NAME)\r\n" +
                       	")");
		   // REC_KEY is unique, and the seed at the end of onCreate fills row 1; a later insert of
		   // REC_KEY 1 fails unless it replaces the row.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  HH_VERSION\r\n"+
                       	"(\r\n"+
                       	"  REC_KEY     \t\t\tBIGINT,\r\n"+
                       	"  VER_NUM\t\t\tBIGINT,\r\n"+
                       	"  VER_STR\t\t\tNVARCHAR(16),\r\n"+
                       	"  CONSTRAINT UK_HH_VERSION UNIQUE (REC_KEY)\r\n"+
                       	")");
		   // This and the following statements separate lines with \n rather than \r\n; SQLite
		   // treats both as whitespace, so the choice does not change the schema. USER_ID is
		   // unique, CHAR_SET defaults to 'eng', and STATUS_FLG is NOT NULL with DEFAULT 'A'.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  EP_USER (\n"+
						"  REC_KEY\t\tNUMBER(20),\n"+
						"  TIME_STAMP\t\tNVARCHAR(64),\n"+
						"  USER_ID\t      \tNVARCHAR(32) NOT NULL,\n"+
						"  USER_PWD\t  \tNVARCHAR(64) NOT NULL,\n"+
						"  NAME\t\t\tNVARCHAR(128),\n"+
						"  NAME_LANG\t\tNVARCHAR(128),\n"+
						"  STATUS_FLG\t\tCHAR(1) DEFAULT 'A' NOT NULL,\n"+
						"  TIMEZONE\t\tNVARCHAR(8),\n"+
						"  CHAR_SET\t\tNVARCHAR(16) default 'eng',\n"+
						"  ADMIN_FLG\t\tCHAR(1) DEFAULT 'N',\n"+
						"  EMP_ID\t\tNVARCHAR(32),\n"+
						"  DEF_PB\t\tCHAR(1),\n"+
						"  SMS_PHONE\t\tNVARCHAR(32),\n"+
						"  EMAIL_ADDR            NVARCHAR(128),\n"+
						"  EMAIL_ADDR_CC         NVARCHAR(128),\n"+
						"  PWD_INIT_DATE\t\tDATETIME,\n"+
						"  PWD_EXP_DATE\t\tDATETIME,\n"+
						"  PWD_LOCK_FLG\t\tCHAR(1) DEFAULT 'N',\n"+
						"  PWD_LOCK_DATE\t\tDATETIME,\n"+
						"  PWD_FORCE_CHANGE\tCHAR(1) DEFAULT 'N',\n"+
						"  REMARK\t\tNVARCHAR(2000),\n"+
						"  PACK_ID\t\tNVARCHAR(32),\n"+
						"  EPB_ID\t\tNVARCHAR(32),\n"+
						"  AGENT_USER_ID\t      \tNVARCHAR(32),\n"+
						"  ROCKEY_FLG  CHAR(1) DEFAULT 'Y',\n"+
						"  EMAIL_USER_NAME \tNVARCHAR(64),\n"+
						"  EMAIL_PASSWORD \tNVARCHAR(64),\n"+
						"  CREATE_DATE\t\tDATETIME,\n"+
						"  CREATE_USER_ID\tNVARCHAR(32),\n"+
						"  LASTUPDATE\t\tDATETIME,\n"+
						"  LASTUPDATE_USER_ID\tNVARCHAR(32),\n"+
						"  LAYOUT_ADJUST_FLG\tCHAR(1) DEFAULT 'Y',\n"+
						"  GOOGLE_ACCOUNT_ID     NVARCHAR(128),\n"+
						"  CONSTRAINT PK_EP_USER PRIMARY KEY (REC_KEY),\n"+
						"  CONSTRAINT UNQ_EP_USER UNIQUE (USER_ID)\n"+
						")");
		   // ORG_ID is unique and CURR_ID is mandatory. REPORT_EXG_RATE gets NUMERIC affinity, so
		   // a fractional rate is held as a double, and the declared nine-decimal scale is neither
		   // kept nor checked.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  EP_ORG ( \n"+
						"  REC_KEY\t\tNUMBER(20),\n"+
						"  TIME_STAMP\t\tNVARCHAR(64),\n"+
						"  ORG_ID\t\tNVARCHAR(8) NOT NULL,\n"+
						"  NAME\t\t\tNVARCHAR(256) NOT NULL,\n"+
						"  ORG_NAME\t\tNVARCHAR(256),\n"+
						"  TAX_REG_NO\t\tNVARCHAR(32),\n"+
						"  CO_REG_NO\t\tNVARCHAR(32),\n"+
						"  CURR_ID\t\tNVARCHAR(8) NOT NULL,\n"+
						"  ACC_CLOSE_DAY\t\tNUMBER(4),\n"+
						"  ADDRESS1\t\tNVARCHAR(256),\n"+
						"  ADDRESS2\t\tNVARCHAR(256),\n"+
						"  ADDRESS3\t\tNVARCHAR(256),\n"+
						"  ADDRESS4\t\tNVARCHAR(256),\n"+
						"  CITY_ID\t\tNVARCHAR(32),\n"+
						"  STATE_ID\t\tNVARCHAR(64),\n"+
						"  COUNTRY_ID\t\tNVARCHAR(32),\n"+
						"  POSTALCODE\t\tNVARCHAR(32),\n"+
						"  PHONE\t\t\tNVARCHAR(32),\n"+
						"  FAX\t\t\tNVARCHAR(32),\n"+
						"  EMAIL_ADDR\t \tNVARCHAR(128),\n"+
						"  URL_ADDR\t \tNVARCHAR(128),\n"+
						"  REMARK\t\tNVARCHAR(256),\n"+
						"  PREFIX\t\tNVARCHAR(8),\n"+
						"  PACK_ID\t\tNVARCHAR(32),\n"+
						"  EPB_ID\t\tNVARCHAR(32),\n"+
						"  IN_TAX_ID\t\tNVARCHAR(8),\n"+
						"  OUT_TAX_ID\t\tNVARCHAR(8),\n"+
						"  SET_ORG_ID\t\tNVARCHAR(8),\n"+
						"  MAS_ORG_ID\t\tNVARCHAR(8),\n"+
						"  REPORT_EXG_RATE   \tNUMBER(20,9),\n"+
						"  TAX_CENTER\t\tNVARCHAR(64),\n"+
						"  PERMIT_DATE\t\tDATETIME,\n"+
						"  PERMIT_WORD\t\tNVARCHAR(64),\n"+
						"  PERMIT_NUMBER\t\tNVARCHAR(64),\n"+
						"  CREATE_DATE\t\tDATETIME,\n"+
						"  CREATE_USER_ID\tNVARCHAR(32),\n"+
						"  LASTUPDATE\t\tDATETIME,\n"+
						"  LASTUPDATE_USER_ID\tNVARCHAR(32),\n"+
						"  CONSTRAINT PK_EP_ORG PRIMARY KEY (REC_KEY),\n"+
						"  CONSTRAINT UNQ_EP_ORG UNIQUE (ORG_ID)\n"+
						")");
		   // LOC_ID is unique across the whole table, not per organisation, and ORG_ID is
		   // mandatory. SORT_NUM and the other typed columns accept any value SQLite can coerce.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  EP_LOC (\n"+
						"  REC_KEY\t\tNUMBER(20),\n"+
						"  TIME_STAMP\t\tNVARCHAR(64),\n"+
						"  LOC_ID         \tNVARCHAR(8) NOT NULL,\n"+
						"  NAME       \t\tNVARCHAR(256) NOT NULL,\n"+
						"  LOC_NAME       \tNVARCHAR(256),\n"+
						"  SORT_NUM\t\tNUMBER(8,2),\n"+
						"  ORG_ID\t\tNVARCHAR(8) NOT NULL,\n"+
						"  STATUS_FLG\t\tCHAR(1) DEFAULT 'A' NOT NULL,\n"+
						"  DEF_PB\t\tCHAR(1),\n"+
						"  TIMEZONE\t\tNVARCHAR(8),\n"+
						"  DAYLIGHT\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ADDRESS1\t\tNVARCHAR(256),\n"+
						"  ADDRESS2\t\tNVARCHAR(256),\n"+
						"  ADDRESS3\t\tNVARCHAR(256),\n"+
						"  ADDRESS4\t\tNVARCHAR(256),\n"+
						"  CITY_ID\t\tNVARCHAR(32),\n"+
						"  STATE_ID\t\tNVARCHAR(64),\n"+
						"  COUNTRY_ID\t\tNVARCHAR(32),\n"+
						"  POSTALCODE\t\tNVARCHAR(32),\n"+
						"  PHONE\t\t\tNVARCHAR(32),\n"+
						"  FAX\t\t\tNVARCHAR(32),\n"+
						"  EMAIL_ADDR\t \tNVARCHAR(128),\n"+
						"  STORE_ID\t\tNVARCHAR(16),\n"+
						"  REMARK\t\tNVARCHAR(256),\n"+
						"  PREFIX\t\tNVARCHAR(8),\n"+
						"  PACK_ID\t\tNVARCHAR(32),\n"+
						"  WEATHER_CITY_CODE\tNVARCHAR(128),\n"+
						"  CREATE_DATE\t\tDATETIME,\n"+
						"  CREATE_USER_ID\tNVARCHAR(32),\n"+
						"  LASTUPDATE\t\tDATETIME,\n"+
						"  LASTUPDATE_USER_ID\tNVARCHAR(32),\n"+
						"  CONSTRAINT PK_EP_LOC PRIMARY KEY (REC_KEY),\n"+
						"  CONSTRAINT UNQ_EP_LOC UNIQUE (LOC_ID)\n"+
						")");
		   // One row per (USER_ID, LOC_ID) pair, with LOGIN_FLG defaulting to 'Y'. There is no
		   // foreign key to EP_USER or EP_LOC, so a row may name a user or location that has no
		   // row in those tables.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  EP_USER_LOC ( \n"+
						"  REC_KEY\t\tNUMBER(20),\n"+
						"  TIME_STAMP\t\tNVARCHAR(64),\n"+
						"  USER_ID\t\tNVARCHAR(32) NOT NULL,\n"+
						"  LOC_ID\t\tNVARCHAR(8) NOT NULL,\n"+
						"  LOGIN_FLG\t\tCHAR(1) DEFAULT 'Y',\n"+
						"  CREATE_DATE\t\tDATETIME,\n"+
						"  CREATE_USER_ID\tNVARCHAR(32),\n"+
						"  LASTUPDATE\t\tDATETIME,\n"+
						"  LASTUPDATE_USER_ID\tNVARCHAR(32),\n"+
						"  CONSTRAINT PK_EP_USER_LOC PRIMARY KEY (REC_KEY),\n"+
						"  CONSTRAINT UNQ_EP_USER_LOC UNIQUE (USER_ID,LOC_ID)\n"+
						")");
		   // STORE_ID alone must be unique across all organisations, and (ORG_ID, STORE_ID) must
		   // also be unique. DEF_ZONE_ID is declared VARCHAR rather than NVARCHAR, and both get
		   // TEXT affinity. DIST_RATIO defaults to 1 and the ATP_/RES_ flags default to 'Y' or 'N'
		   // as written.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  STOREMAS (\n"+
						"  REC_KEY\t\tNUMBER(20),\n"+
						"  TIME_STAMP\t\tNVARCHAR(64),\n"+
						"  ORG_ID\t\tNVARCHAR(8) NOT NULL,\n"+
						"  STORE_ID\t\tNVARCHAR(16) NOT NULL,\n"+
						"  NAME\t\t\tNVARCHAR(128) NOT NULL,\n"+
						"  SORT_NUM\t\tNUMBER(8,2),\n"+
						"  STORE_TYPE\t\tCHAR(1) DEFAULT 'N' NOT NULL,\n"+
						"  STATUS_FLG\t\tCHAR(1) DEFAULT 'A' NOT NULL,\n"+
						"  STORETYPE_ID\t\tNVARCHAR(16),\n"+
						"  ACC_ID\t\tNVARCHAR(16),\n"+
						"  VALAREA_ID\t\tNVARCHAR(16),\n"+
						"  QTYAREA_ID\t\tNVARCHAR(16),\n"+
						"  CS_ID\t\t\tNVARCHAR(32),\n"+
						"  INTRANSIT_STORE_ID\tNVARCHAR(16),\n"+
						"  WIP_STORE_ID\t\tNVARCHAR(16),\n"+
						"  STORECAT1_ID\t\tNVARCHAR(16),\n"+
						"  STORECAT2_ID\t\tNVARCHAR(16),\n"+
						"  STORECAT3_ID\t\tNVARCHAR(16),\n"+
						"  VIEW_BY_OTHERS\tCHAR(1) DEFAULT 'N',\n"+
						"  DEF_WH_ID\t\tNVARCHAR(16),\n"+
						"  DEF_ZONE_ID\t\tVARCHAR(16),\n"+
						"  DEF_WHBIN_ID\t\tNVARCHAR(32),\n"+
						"  IO_CONT_FLG\t\tCHAR(1) DEFAULT 'N',\n"+
						"  USER_CONT_FLG\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ITEM_CONT_FLG\t\tCHAR(1) DEFAULT 'N',\n"+
						"  WO_REC_KEY_CONT_FLG\tCHAR(1) DEFAULT 'N',\n"+
						"  AUTO_ADJ\t\tCHAR(1) DEFAULT 'Y',\n"+
						"  ATP_STK\t\tCHAR(1) DEFAULT 'Y',\n"+
						"  ATP_PO\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ATP_IP\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ATP_PR\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ATP_INTRANSIT\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ATP_SP\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ATP_SQC\t\tCHAR(1) DEFAULT 'N',\n"+
						"  RES_STK\t\tCHAR(1) DEFAULT 'Y',\n"+
						"  RES_PO\t\tCHAR(1) DEFAULT 'N',\n"+
						"  RES_IP\t\tCHAR(1) DEFAULT 'N',\n"+
						"  RES_PR\t\tCHAR(1) DEFAULT 'N',\n"+
						"  RES_INTRANSIT\t\tCHAR(1) DEFAULT 'N',\n"+
						"  RES_SP\t\tCHAR(1) DEFAULT 'N',\n"+
						"  RES_SQC\t\tCHAR(1) DEFAULT 'N',\n"+
						"  ADDRESS1\t\tNVARCHAR(256),\n"+
						"  ADDRESS2\t\tNVARCHAR(256),\n"+
						"  ADDRESS3\t\tNVARCHAR(256),\n"+
						"  ADDRESS4\t\tNVARCHAR(256),\n"+
						"  CITY_ID\t\tNVARCHAR(32),\n"+
						"  STATE_ID\t\tNVARCHAR(64),\n"+
						"  COUNTRY_ID\t\tNVARCHAR(32),\n"+
						"  POSTALCODE\t\tNVARCHAR(32),\n"+
						"  PHONE\t\t\tNVARCHAR(32),\n"+
						"  FAX\t\t\tNVARCHAR(32),\n"+
						"  ZONE_ID\t\t\tNVARCHAR(32),\n"+
						"  DEPT_ID\t\t\tNVARCHAR(16),\n"+
						"  ZERO_VALUE_FLG\tCHAR(1) DEFAULT 'N',\n"+
						"  REMARK\t\tNVARCHAR(2000),\n"+
						"  LOCK_DATE\t\tDATETIME,\n"+
						"  EPB_ID\t\tNVARCHAR(32),\n"+
						"  DIST_RATIO\t\tNUMBER(4,2) DEFAULT 1,\n"+
						"  STORE3PL_ID\t\tNVARCHAR(16),\n"+
						"  CREATE_DATE\t\tDATETIME,\n"+
						"  CREATE_USER_ID\tNVARCHAR(32),\n"+
						"  LASTUPDATE\t\tDATETIME,\n"+
						"  LASTUPDATE_USER_ID\tNVARCHAR(32),\n"+
						"  CURR_VALAREA_ID\tNVARCHAR(16),\n"+
						"  CROSS_ORG_STORE_ID\tNVARCHAR(16),\n"+
						"  CONSTRAINT PK_STOREMAS PRIMARY KEY (REC_KEY),\n"+
						"  CONSTRAINT UNQ_STOREMAS UNIQUE (STORE_ID),\n"+
						"  CONSTRAINT UNQ_STOREMAS1 UNIQUE (ORG_ID,STORE_ID)\n"+
						")");
		   // MODIFY_DATE and CREATE_DATE are filled only when an insert omits them, with text in
		   // the form YYYY-MM-DD HH:MM:SS in the device's local time. No trigger exists, so an
		   // UPDATE leaves MODIFY_DATE unchanged unless the caller sets it. REC_KEY_LOCAL is a
		   // NUMBER(20) key without NOT NULL, so NULL keys are accepted.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  HH_OFFLINE_MAS (\n"+
						"  REC_KEY        \t\tNUMBER(20),\n"+
						"  REC_KEY_LOCAL         NUMBER(20),\n"+
						"  HH_TYPE\t\t\t\tNVARCHAR(32),\n"+
						"  APP_CODE\t\t\t\tNVARCHAR(32),\n"+
						"  ORG_ID\t\t\t\tNVARCHAR(8),\n"+
						"  LOC_ID\t\t\t\tNVARCHAR(8),\n"+
						"  DOC_ID\t\t\t\tNVARCHAR(32),\n"+
						"  DOC_DATE\t\t\t\tDATETIME,\n"+
						"  USER_ID\t\t\t\tNVARCHAR(32),\n"+
						"  USER_NAME\t\t\t\tNVARCHAR(256),\n"+
						"  STATUS_FLG\t\t\tNVARCHAR(1)                 DEFAULT 'A',\n"+
						"  STORE_ID1\t    \t\tNVARCHAR(16),\n"+
						"  STORE_NAME1\t\t\tNVARCHAR(256),\n"+
						"  STORE_ID2\t    \t\tNVARCHAR(16),\n"+
						"  STORE_NAME2\t\t\tNVARCHAR(256),\n"+
						"  REMARK\t\t\t\tNVARCHAR(2000),  \n"+
						"  MODIFY_DATE\t\t\tDATETIME\t\t\tDEFAULT (datetime('now', 'localtime')),\n"+
						"  CREATE_DATE\t\t\tDATETIME\t\t\tDEFAULT (datetime('now', 'localtime')),\n"+
						"  CONSTRAINT PK_HH_OFFLINE_MAS PRIMARY KEY (REC_KEY_LOCAL)\n"+
						")");
		   // Lines link to HH_OFFLINE_MAS through MAS_REC_KEY_LOCAL, with no declared foreign key
		   // and no REC_KEY column of their own. REC_KEY_LOCAL is unique across all lines. STK_QTY
		   // and both prices default to 0, and the two dates default as in the master table.
		   db.execSQL("CREATE TABLE IF NOT EXISTS  HH_OFFLINE_LINE (\n"+
						"  MAS_REC_KEY          \tNUMBER(20),\n"+
						"  MAS_REC_KEY_LOCAL  \tNUMBER(20),\n"+
						"  REC_KEY_LOCAL      \tNUMBER(20),\n"+
						"  LINE_TYPE\t\t\t\tCHAR(1)\t\t\t\tDEFAULT 'S',\n"+
						"  PLU_ID\t\t\t\tNVARCHAR(128),\n"+
						"  STK_ID\t\t\t\tNVARCHAR(32),\n"+
						"  NAME\t\t\t\t\tNVARCHAR(256),\n"+
						"  STKATTR1_ID\t\t\tNVARCHAR(16),\n"+
						"  STKATTR1\t\t\t\tNVARCHAR(16),\n"+
						"  STKATTR2_ID\t\t\tNVARCHAR(16),\n"+
						"  STKATTR2\t\t\t\tNVARCHAR(16),\n"+
						"  STKATTR3_ID\t\t\tNVARCHAR(16),\n"+
						"  STKATTR3\t\t\t\tNVARCHAR(16),\n"+
						"  STKATTR4_ID\t\t\tNVARCHAR(16),\n"+
						"  STKATTR4\t\t\t\tNVARCHAR(16),\n"+
						"  STKATTR5_ID\t\t\tNVARCHAR(16),\n"+
						"  STKATTR5\t\t\t\tNVARCHAR(16),\n"+
						"  MODEL\t\t\t\tNVARCHAR(128),\n"+
						"  STK_QTY\t\t\t\tNUMBER(20,6)\t\tDEFAULT 0,\n"+
						"  UOM_ID\t\t\t\tNVARCHAR(32),\n"+
						"  LIST_PRICE\t\t\tNUMBER(20,6)\t\tDEFAULT 0,\n"+
						"  NET_PRICE\t\t\t\tNUMBER(20,6)\t\tDEFAULT 0,\n"+
						"  REMARK\t\t\t\tNVARCHAR(2000),\n"+
						"  MODIFY_DATE\t\t\tDATETIME\t\t\tDEFAULT (datetime('now', 'localtime')),\n"+
						"  CREATE_DATE\t\t\tDATETIME\t\t\tDEFAULT (datetime('now', 'localtime')),\n"+
						"  CONSTRAINT PK_HH_OFFLINE_LINE PRIMARY KEY (REC_KEY_LOCAL)\n"+
						")");

		   // Runs in the same transaction as the CREATE statements, so a new file ends up with
		   // exactly one HH_VERSION row. VER_NUM and VER_STR are separate from the helper's
		   // version constant: changing one does not change the other.
		   db.execSQL("insert into HH_VERSION (REC_KEY,VER_NUM,VER_STR) values(1,1,'1.0')");

	   }

	  /**
	   * Called when the stored user_version is below the constant passed to the constructor. No
	   * statements run here, so an existing file keeps the schema it was first created with, and
	   * onCreate is not called again for it.
	   */
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	  }

}
