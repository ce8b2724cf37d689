-- Stand-in for the EPB ERP database: batch stock in (HABSTOCKIN) and the JJ orders (HAFGRJJ, HAMATIJJ, HAJOBJJ).
-- Batch stock in receives against a purchase order (PON), a shipment plan (SPN) or a customer return request (RNCRN):
-- one import type a source (HHBSTOCKIN<source>, chosen by the request's ref1, see epbstub.BatchStockinJjActions).
-- Purchase orders and customer returns are shared with other parts: created if missing, columns added if missing.
create table if not exists POMAS (REC_KEY number(20) primary key);
alter table POMAS add column if not exists ORG_ID varchar2(8);
alter table POMAS add column if not exists LOC_ID varchar2(8);
alter table POMAS add column if not exists DOC_ID varchar2(32);
alter table POMAS add column if not exists DOC_DATE date;
alter table POMAS add column if not exists STATUS_FLG char(1);
create table if not exists POLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table POLINE add column if not exists LINE_NO number(10);
alter table POLINE add column if not exists STK_ID varchar2(32);
alter table POLINE add column if not exists NAME varchar2(256);
alter table POLINE add column if not exists UOM_ID varchar2(16);
alter table POLINE add column if not exists UOM varchar2(16);
alter table POLINE add column if not exists UOM_RATIO number(20,6);
alter table POLINE add column if not exists STK_QTY number(20,6);
alter table POLINE add column if not exists NET_PRICE number(20,6);
alter table POLINE add column if not exists GR_STK_QTY number(20,6);
create table if not exists RNCRMAS (REC_KEY number(20) primary key);
alter table RNCRMAS add column if not exists ORG_ID varchar2(8);
alter table RNCRMAS add column if not exists LOC_ID varchar2(8);
alter table RNCRMAS add column if not exists DOC_ID varchar2(32);
alter table RNCRMAS add column if not exists DOC_DATE date;
alter table RNCRMAS add column if not exists STATUS_FLG char(1);
create table if not exists RNCRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table RNCRLINE add column if not exists LINE_NO number(10);
alter table RNCRLINE add column if not exists STK_ID varchar2(32);
alter table RNCRLINE add column if not exists NAME varchar2(256);
alter table RNCRLINE add column if not exists UOM_ID varchar2(16);
alter table RNCRLINE add column if not exists UOM varchar2(16);
alter table RNCRLINE add column if not exists UOM_RATIO number(20,6);
alter table RNCRLINE add column if not exists STK_QTY number(20,6);
alter table RNCRLINE add column if not exists NET_PRICE number(20,6);
alter table RNCRLINE add column if not exists RN_STK_QTY number(20,6);
-- shipment plans: STATUS_FLG 'E' open, 'F' all received; GR_STK_QTY the stock quantity received so far
create table if not exists SPMAS (REC_KEY number(20) primary key, ORG_ID varchar2(8), LOC_ID varchar2(8), DOC_ID varchar2(32), DOC_DATE date, STATUS_FLG char(1));
create table if not exists SPLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20), LINE_NO number(10), STK_ID varchar2(32), NAME varchar2(256),
    UOM_ID varchar2(16), UOM varchar2(16), UOM_RATIO number(20,6), STK_QTY number(20,6), NET_PRICE number(20,6), GR_STK_QTY number(20,6));

-- PO0013 at HQ: 10 blue pens and 4 boxes of packing tape (kept by batch); SP0013: 6 red notebooks; RNCR0013: 2 blue pens back
merge into POMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG) key(REC_KEY) values (1301, '01', 'HQ', 'PO0013', current_date, 'E');
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, GR_STK_QTY)
    key(REC_KEY) values (13011, 1301, 1, 'STK001', 'Blue pen', 'PCS', 'PCS', 1, 10, 10, 0);
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, GR_STK_QTY)
    key(REC_KEY) values (13012, 1301, 2, 'STK003', 'Packing tape', 'BOX', 'BOX', 1, 4, 40, 0);
merge into SPMAS key(REC_KEY) values (1302, '01', 'HQ', 'SP0013', current_date, 'E');
merge into SPLINE key(REC_KEY) values (13021, 1302, 1, 'STK002', 'Red notebook', 'PCS', 'PCS', 1, 6, 25, 0);
merge into RNCRMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG) key(REC_KEY) values (1303, '01', 'HQ', 'RNCR0013', current_date, 'E');
merge into RNCRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, RN_STK_QTY)
    key(REC_KEY) values (13031, 1303, 1, 'STK001', 'Blue pen', 'PCS', 'PCS', 1, 2, 12, 0);
-- a customer return is received whole (no partial receipt)
insert into EP_APP_SETTING values ('01', null, 'HABSTOCKIN', 'RNCRN_PARTIAL', 'N');

merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HHBSTOCKINPON', 'HH7BSTOCKIN', 'PON', 'POMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'POLINE', 'L.STK_ID, L.NAME, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.GR_STK_QTY, 0)', 'GR_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HHBSTOCKINSPN', 'HH7BSTOCKIN', 'SPN', 'SPMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'SPLINE', 'L.STK_ID, L.NAME, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.GR_STK_QTY, 0)', 'GR_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HHBSTOCKINRNCRN', 'HH7BSTOCKIN', 'RNCRN', 'RNCRMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'RNCRLINE', 'L.STK_ID, L.NAME, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.RN_STK_QTY, 0)', 'RN_STK_QTY');

-- JJ orders: finished goods receipt (FGR), material issue (MATI), job (JOB) orders; STATUS_FLG 'A' approved (open), 'F' done.
-- A line is one item of one batch (BATCH_ID1-4, '*' for none); DONE_STK_QTY the stock quantity the handheld has booked on it.
create table if not exists FGRMAS (REC_KEY number(20) primary key, ORG_ID varchar2(8), LOC_ID varchar2(8), DOC_ID varchar2(32), DOC_DATE date,
    STATUS_FLG char(1), USER_ID varchar2(32));
create table if not exists FGRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20), LINE_NO number(10), STK_ID varchar2(32), NAME varchar2(256),
    UOM_ID varchar2(16), UOM varchar2(16), UOM_RATIO number(20,6), STK_QTY number(20,6), BATCH_ID1 varchar2(32), BATCH_ID2 varchar2(32),
    BATCH_ID3 varchar2(32), BATCH_ID4 varchar2(32), DONE_STK_QTY number(20,6));
create table if not exists MATIMAS as select * from FGRMAS where 1 = 0;
create table if not exists MATILINE as select * from FGRLINE where 1 = 0;
create table if not exists JOBMAS as select * from FGRMAS where 1 = 0;
create table if not exists JOBLINE as select * from FGRLINE where 1 = 0;

-- FGR0013: 2 boxes of 12 blue pens and 3 boxes of packing tape of batch T01; MATI0013: 5 red notebooks; JOB0013: 4 blue pens
merge into FGRMAS key(REC_KEY) values (1311, '01', 'HQ', 'FGR0013', current_date, 'A', 'ADMIN');
merge into FGRLINE key(REC_KEY) values (13111, 1311, 1, 'STK001', 'Blue pen', 'BOX', 'BOX', 12, 24, '*', '*', '*', '*', 0);
merge into FGRLINE key(REC_KEY) values (13112, 1311, 2, 'STK003', 'Packing tape', 'BOX', 'BOX', 1, 3, 'T01', '*', '*', '*', 0);
merge into MATIMAS key(REC_KEY) values (1312, '01', 'HQ', 'MATI0013', current_date, 'A', 'ADMIN');
merge into MATILINE key(REC_KEY) values (13121, 1312, 1, 'STK002', 'Red notebook', 'PCS', 'PCS', 1, 5, '*', '*', '*', '*', 0);
merge into JOBMAS key(REC_KEY) values (1313, '01', 'HQ', 'JOB0013', current_date, 'A', 'USER1');
merge into JOBLINE key(REC_KEY) values (13131, 1313, 1, 'STK001', 'Blue pen', 'PCS', 'PCS', 1, 4, '*', '*', '*', '*', 0);

-- IMPORT_/COMPLETE_ HH7FGRJJ, HH7MATIJJ, HH7JOBJJ: the order's lines still outstanding, nothing scanned yet (each scan adds
-- its quantity); a complete adds the booked quantity to the order line and closes the order once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7FGRJJ', 'HAFGRJJ', 'FGR', 'FGRMAS', 'M.STATUS_FLG = ''A''', null, 'STATUS_FLG = ''F''', 'FGRLINE',
    'L.STK_ID, L.NAME, L.UOM_ID, L.UOM, L.UOM_RATIO, L.BATCH_ID1, L.BATCH_ID2, L.BATCH_ID3, L.BATCH_ID4, 0 as STK_QTY', 'L.STK_QTY - nvl(L.DONE_STK_QTY, 0)', 'DONE_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7MATIJJ', 'HAMATIJJ', 'MATI', 'MATIMAS', 'M.STATUS_FLG = ''A''', null, 'STATUS_FLG = ''F''', 'MATILINE',
    'L.STK_ID, L.NAME, L.UOM_ID, L.UOM, L.UOM_RATIO, L.BATCH_ID1, L.BATCH_ID2, L.BATCH_ID3, L.BATCH_ID4, 0 as STK_QTY', 'L.STK_QTY - nvl(L.DONE_STK_QTY, 0)', 'DONE_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7JOBJJ', 'HAJOBJJ', 'JOB', 'JOBMAS', 'M.STATUS_FLG = ''A''', null, 'STATUS_FLG = ''F''', 'JOBLINE',
    'L.STK_ID, L.NAME, L.UOM_ID, L.UOM, L.UOM_RATIO, L.BATCH_ID1, L.BATCH_ID2, L.BATCH_ID3, L.BATCH_ID4, 0 as STK_QTY', 'L.STK_QTY - nvl(L.DONE_STK_QTY, 0)', 'DONE_STK_QTY');
