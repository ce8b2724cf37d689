-- Stand-in for the EPB ERP database: goods receipt against purchase orders (grpo): suppliers, purchase orders, and the PO as an HH7 import source.
-- POMAS STATUS_FLG 'E' is open for receiving, 'F' fully received; POLINE GR_STK_QTY is the stock quantity received so far.
create table if not exists SUPPLIER (ORG_ID varchar2(8), SUPP_ID varchar2(32));
alter table SUPPLIER add column if not exists NAME varchar2(128);
alter table SUPPLIER add column if not exists STATUS_FLG char(1);
create table if not exists POMAS (REC_KEY number(20) primary key);
alter table POMAS add column if not exists ORG_ID varchar2(8);
alter table POMAS add column if not exists LOC_ID varchar2(8);
alter table POMAS add column if not exists DOC_ID varchar2(32);
alter table POMAS add column if not exists DOC_DATE date;
alter table POMAS add column if not exists STATUS_FLG char(1);
alter table POMAS add column if not exists SUPP_ID varchar2(32);
alter table POMAS add column if not exists DEPT_ID varchar2(32);
alter table POMAS add column if not exists EMP_ID varchar2(32);
alter table POMAS add column if not exists MARKING varchar2(64);
alter table POMAS add column if not exists USER_ID varchar2(32);
alter table POMAS add column if not exists NAME varchar2(128);
create table if not exists POLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table POLINE add column if not exists LINE_NO number(10);
alter table POLINE add column if not exists STK_ID varchar2(32);
alter table POLINE add column if not exists NAME varchar2(256);
alter table POLINE add column if not exists MODEL varchar2(128);
alter table POLINE add column if not exists UOM_ID varchar2(16);
alter table POLINE add column if not exists UOM varchar2(16);
alter table POLINE add column if not exists UOM_RATIO number(20,6);
alter table POLINE add column if not exists UOM_QTY number(20,6);
alter table POLINE add column if not exists STK_QTY number(20,6);
alter table POLINE add column if not exists NET_PRICE number(20,6);
alter table POLINE add column if not exists SRC_CODE varchar2(16);
alter table POLINE add column if not exists SRC_DOC_ID varchar2(32);
alter table POLINE add column if not exists GR_STK_QTY number(20,6);
-- the batch numbers printed on the labels of an auto-numbered PO line (HAGRPOAUTON scans STK_ID^BATCH_ID1^BATCH_ID2^UOM_QTY)
alter table POLINE add column if not exists BATCH_ID1 varchar2(32);
alter table POLINE add column if not exists BATCH_ID2 varchar2(32);
-- stock units to a package (HAGRPOSUHANG shows the quantity received in packages)
alter table POLINE add column if not exists PACK_QTY number(20,6);

merge into SUPPLIER (ORG_ID, SUPP_ID, NAME, STATUS_FLG) key(ORG_ID, SUPP_ID) values ('01', 'SUP01', 'Paper Supplies Ltd', 'A');
-- PO0001 at HQ: 10 blue pens and 5 red notebooks (one package of 5) to receive
merge into POMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, SUPP_ID, DEPT_ID, EMP_ID, MARKING, USER_ID, NAME) key(REC_KEY)
    values (501, '01', 'HQ', 'PO0001', current_date, 'E', 'SUP01', 'D01', 'E001', null, 'ADMIN', 'Paper Supplies Ltd');
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY, NET_PRICE, SRC_CODE, SRC_DOC_ID, GR_STK_QTY)
    key(REC_KEY) values (5011, 501, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 10, 10, 10, null, null, 0);
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY, NET_PRICE, SRC_CODE, SRC_DOC_ID, GR_STK_QTY, PACK_QTY)
    key(REC_KEY) values (5012, 501, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 5, 5, 25, null, null, 0, 5);

-- IMPORT_HH7GRPO / COMPLETE_HH7GRPO: the PO's lines still to receive; a complete adds the received quantity to the PO line
-- and closes the PO once nothing is left to receive.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7GRPO', 'HH7GRPO', 'PON', 'POMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'POLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.GR_STK_QTY, 0)', 'GR_STK_QTY');

-- PO0002 at HQ, auto-numbered: 6 blue pens of batch L2401/A (bought for sales order SO0001), 2 boxes of 10 red notebooks of batch L2402/B
merge into POMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, SUPP_ID, DEPT_ID, EMP_ID, MARKING, USER_ID, NAME) key(REC_KEY)
    values (502, '01', 'HQ', 'PO0002', current_date, 'E', 'SUP01', 'D01', 'E001', null, 'USER1', 'Paper Supplies Ltd');
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY, NET_PRICE, SRC_CODE, SRC_DOC_ID, GR_STK_QTY, BATCH_ID1, BATCH_ID2)
    key(REC_KEY) values (5021, 502, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 6, 6, 10, 'SON', 'SO0001', 0, 'L2401', 'A');
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY, NET_PRICE, GR_STK_QTY, BATCH_ID1, BATCH_ID2)
    key(REC_KEY) values (5022, 502, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'BOX', 10, 2, 20, 240, 0, 'L2402', 'B');

-- IMPORT_HH7GRPOAUTON / COMPLETE_HH7GRPOAUTON: the lines by batch, nothing received yet (each scanned label adds its quantity).
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7GRPOAUTON', 'HH7GRPOAUTON', 'PON', 'POMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'POLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE, nvl(L.BATCH_ID1, ''*'') as BATCH_ID1, nvl(L.BATCH_ID2, ''*'') as BATCH_ID2, 0 as STK_QTY',
    'L.STK_QTY - nvl(L.GR_STK_QTY, 0)', 'GR_STK_QTY');
-- IMPORT_HH7GRPOSUHANG / COMPLETE_HH7GRPOSUHANG: as HH7GRPO, with the package size; the PO price is kept in EXCESS_QTY, the most the received price may be.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7GRPOSUHANG', 'HAGRPOSUHANG', 'PON', 'POMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'POLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE, L.NET_PRICE as EXCESS_QTY, nvl(L.PACK_QTY, 1) as PACK_QTY',
    'L.STK_QTY - nvl(L.GR_STK_QTY, 0)', 'GR_STK_QTY');
