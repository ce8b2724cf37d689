-- Stand-in for the EPB ERP database: JJ delivery orders (HADOJJ) and finished goods received against work orders
-- (HAFGRWOAUTON, HAFGRWO2AUTON): the source documents, the work orders' auto-numbered batch labels, and their HH7 import types.
-- DOMAS STATUS_FLG 'L' is ready to deliver, 'F' delivered; DOLINE CHK_STK_QTY is the stock quantity delivered so far.
-- WOMAS STATUS_FLG 'E' is open for receiving, 'F' fully received; WOLINE holds the finished goods a work order makes,
-- FG_STK_QTY the stock quantity received so far; WOBATCH holds each label printed for a work order (STK_ID^BATCH_ID1^BATCH_ID2^qty).
create table if not exists DOMAS (REC_KEY number(20) primary key);
alter table DOMAS add column if not exists ORG_ID varchar2(8);
alter table DOMAS add column if not exists LOC_ID varchar2(8);
alter table DOMAS add column if not exists DOC_ID varchar2(32);
alter table DOMAS add column if not exists DOC_DATE date;
alter table DOMAS add column if not exists STATUS_FLG char(1);
alter table DOMAS add column if not exists USER_ID varchar2(32);
create table if not exists DOLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table DOLINE add column if not exists LINE_NO number(10);
alter table DOLINE add column if not exists STK_ID varchar2(32);
alter table DOLINE add column if not exists NAME varchar2(256);
alter table DOLINE add column if not exists MODEL varchar2(128);
alter table DOLINE add column if not exists UOM_ID varchar2(16);
alter table DOLINE add column if not exists UOM varchar2(16);
alter table DOLINE add column if not exists UOM_RATIO number(20,6);
alter table DOLINE add column if not exists STK_QTY number(20,6);
alter table DOLINE add column if not exists NET_PRICE number(20,6);
alter table DOLINE add column if not exists CHK_STK_QTY number(20,6);

create table if not exists WOMAS (REC_KEY number(20) primary key);
alter table WOMAS add column if not exists ORG_ID varchar2(8);
alter table WOMAS add column if not exists LOC_ID varchar2(8);
alter table WOMAS add column if not exists DOC_ID varchar2(32);
alter table WOMAS add column if not exists DOC_DATE date;
alter table WOMAS add column if not exists STATUS_FLG char(1);
alter table WOMAS add column if not exists STORE_ID varchar2(16);
create table if not exists WOLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table WOLINE add column if not exists LINE_NO number(10);
alter table WOLINE add column if not exists STK_ID varchar2(32);
alter table WOLINE add column if not exists NAME varchar2(256);
alter table WOLINE add column if not exists MODEL varchar2(128);
alter table WOLINE add column if not exists UOM_ID varchar2(16);
alter table WOLINE add column if not exists UOM varchar2(16);
alter table WOLINE add column if not exists UOM_RATIO number(20,6);
alter table WOLINE add column if not exists STK_QTY number(20,6);
alter table WOLINE add column if not exists FG_STK_QTY number(20,6);
create table if not exists WOBATCH (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table WOBATCH add column if not exists STK_ID varchar2(32);
alter table WOBATCH add column if not exists BATCH_ID1 varchar2(32);
alter table WOBATCH add column if not exists BATCH_ID2 varchar2(32);
alter table WOBATCH add column if not exists STK_QTY number(20,6);

-- DO0101 at HQ: 5 blue pens and 4 boxes of packing tape (batch controlled) to deliver
merge into DOMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, USER_ID) key(REC_KEY) values (1401, '01', 'HQ', 'DO0101', current_date, 'L', 'ADMIN');
merge into DOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, CHK_STK_QTY)
    key(REC_KEY) values (14011, 1401, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 5, 12, 0);
merge into DOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, CHK_STK_QTY)
    key(REC_KEY) values (14012, 1401, 2, 'STK003', 'Packing tape', 'PT-48', 'BOX', 'BOX', 1, 4, 45, 0);

-- WO0101 at HQ makes 10 red notebooks (two labels of 5), WO0102 makes 6 blue pens (one label); both into store S01
merge into WOMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, STORE_ID) key(REC_KEY) values (1411, '01', 'HQ', 'WO0101', current_date, 'E', 'S01');
merge into WOMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, STORE_ID) key(REC_KEY) values (1412, '01', 'HQ', 'WO0102', current_date, 'E', 'S01');
merge into WOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, FG_STK_QTY)
    key(REC_KEY) values (14111, 1411, 1, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 10, 0);
merge into WOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, FG_STK_QTY)
    key(REC_KEY) values (14121, 1412, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 6, 0);
merge into WOBATCH (REC_KEY, MAS_REC_KEY, STK_ID, BATCH_ID1, BATCH_ID2, STK_QTY) key(REC_KEY) values (14112, 1411, 'STK002', 'W2401', '01', 5);
merge into WOBATCH (REC_KEY, MAS_REC_KEY, STK_ID, BATCH_ID1, BATCH_ID2, STK_QTY) key(REC_KEY) values (14113, 1411, 'STK002', 'W2401', '02', 5);
merge into WOBATCH (REC_KEY, MAS_REC_KEY, STK_ID, BATCH_ID1, BATCH_ID2, STK_QTY) key(REC_KEY) values (14122, 1412, 'STK001', 'W2402', '01', 6);

-- IMPORT_HH7DOJJ / COMPLETE_HH7DOJJ (HADOJJ's screen, HH_TYPE HADOJJ): the DO's lines to deliver, a batch-controlled line at 0
-- (its batch rows add up to it); a complete adds the delivered quantity to the DO line and closes the DO once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7DOJJ', 'HADOJJ', 'DON', 'DOMAS', 'M.STATUS_FLG = ''L''', null, 'STATUS_FLG = ''F''',
    'DOLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE, case when (select S.BATCH1_CONT_FLG from STKMAS S
    where S.STK_ID = L.STK_ID) = ''Y'' then 0 else L.STK_QTY - nvl(L.CHK_STK_QTY, 0) end as STK_QTY', 'L.STK_QTY - nvl(L.CHK_STK_QTY, 0)', 'CHK_STK_QTY');
-- IMPORT_HAFGRWOAUTON / IMPORT_HAFGRWO2AUTON (one document from one or several work orders) and their completes: the finished
-- goods still to receive, nothing received yet (each scanned label adds its quantity, findStkBatchAuton).
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HAFGRWOAUTON', 'HH7FGRWOAUTON', 'WON', 'WOMAS', 'M.STATUS_FLG = ''E''', 'M.STORE_ID as STORE_ID1',
    'STATUS_FLG = ''F''', 'WOLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, 0 as STK_QTY', 'L.STK_QTY - nvl(L.FG_STK_QTY, 0)', 'FG_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HAFGRWO2AUTON', 'HH7FGRWO2AUTON', 'WON', 'WOMAS', 'M.STATUS_FLG = ''E''', 'M.STORE_ID as STORE_ID1',
    'STATUS_FLG = ''F''', 'WOLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, 0 as STK_QTY', 'L.STK_QTY - nvl(L.FG_STK_QTY, 0)', 'FG_STK_QTY');
