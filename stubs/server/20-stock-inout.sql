-- Stand-in for the EPB ERP database: stock in/out, transfers and returns to supplier (invin, invtrn1, rns, rnssj).
-- Their documents are HH7 documents without a source (newHH7); completing one books its lines on INVQTY (epbstub.StockInOutActions).

-- a second store at HQ: a transfer's first store is one of the location's stores, different from the second
merge into STOREMAS (ORG_ID, STORE_ID, NAME, STORE_TYPE, STATUS_FLG) key(STORE_ID) values ('01', 'S03', 'Returns store', 'S', 'A');
merge into STOREMAS_LOC (STORE_ID, LOC_ID) key(STORE_ID, LOC_ID) values ('S03', 'HQ');

-- transfer types (LOV INVTRNTYPE, kept in HH7_MAS.REF1 when a transfer completes)
create table if not exists INVTRNTYPE (ORG_ID varchar2(8), INVTRNTYPE_ID varchar2(16));
alter table INVTRNTYPE add column if not exists NAME varchar2(128);
merge into INVTRNTYPE (ORG_ID, INVTRNTYPE_ID, NAME) key(INVTRNTYPE_ID) values ('01', 'NORMAL', 'Normal transfer');
merge into INVTRNTYPE (ORG_ID, INVTRNTYPE_ID, NAME) key(INVTRNTYPE_ID) values (null, 'RETURN', 'Return transfer');

-- stock movement reasons (LOV INVMOVE_OUT: MOVE_FLG 'O' out, SYS_FLG 'N' user reasons; kept in HH7_MAS.REF1 by a stock out)
create table if not exists INVMOVE (INVMOVE_ID varchar2(16) primary key);
alter table INVMOVE add column if not exists NAME varchar2(128);
alter table INVMOVE add column if not exists MOVE_FLG char(1);
alter table INVMOVE add column if not exists SYS_FLG char(1);
merge into INVMOVE (INVMOVE_ID, NAME, MOVE_FLG, SYS_FLG) key(INVMOVE_ID) values ('DAMAGE', 'Damaged goods', 'O', 'N');
merge into INVMOVE (INVMOVE_ID, NAME, MOVE_FLG, SYS_FLG) key(INVMOVE_ID) values ('SAMPLE', 'Samples given', 'O', 'N');
merge into INVMOVE (INVMOVE_ID, NAME, MOVE_FLG, SYS_FLG) key(INVMOVE_ID) values ('FOUND', 'Stock found', 'I', 'N');

-- suppliers (REF1 'Y': goods may be returned to it in batches, LOV SUPPSJRNS) and the items each supplies (findPluSupp)
create table if not exists SUPPLIER (ORG_ID varchar2(8), SUPP_ID varchar2(32));
alter table SUPPLIER add column if not exists NAME varchar2(128);
alter table SUPPLIER add column if not exists STATUS_FLG char(1);
alter table SUPPLIER add column if not exists REF1 varchar2(256);
merge into SUPPLIER (ORG_ID, SUPP_ID, NAME, STATUS_FLG, REF1) key(ORG_ID, SUPP_ID) values ('01', 'SUP02', 'Stationery Wholesale', 'A', 'Y');
create table if not exists STKSUPP (ORG_ID varchar2(8), SUPP_ID varchar2(32), STK_ID varchar2(32));
merge into STKSUPP (ORG_ID, SUPP_ID, STK_ID) key(ORG_ID, SUPP_ID, STK_ID) values ('01', 'SUP02', 'STK001');
merge into STKSUPP (ORG_ID, SUPP_ID, STK_ID) key(ORG_ID, SUPP_ID, STK_ID) values ('01', 'SUP02', 'STK003');

-- return transfer (TMP) in: each scan of an item on the document adds one
merge into EP_APP_SETTING (ORG_ID, LOC_ID, APP_CODE, SETTING_ID, SETTING_VALUE) key(APP_CODE, SETTING_ID) values (null, null, 'HAINVTRNRTMP', 'SCANADDQTY', 'Y');
