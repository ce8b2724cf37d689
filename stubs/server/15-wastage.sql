-- Stand-in for the EPB ERP database: wastage transfers (HAWHTRNIR returns out of a warehouse, HAWHTRNTI receipts into one).
-- WHTRNRMAS/WHTRNRLINE: a return from warehouse WH_ID1 to WH_ID2; WHTRNIMAS/WHTRNILINE: a transfer into warehouse WH_ID2 from WH_ID1.
-- STATUS_FLG 'E' is open for the handheld, 'F' done; DONE_STK_QTY is the stock quantity shipped (return) or received (transfer in) so far.
-- A complete also moves the bin stock (WH_SUMMARYS) and store stock (INVQTY): epbstub.WastageActions.
create table if not exists WHTRNRMAS (REC_KEY number(20) primary key);
alter table WHTRNRMAS add column if not exists ORG_ID varchar2(8);
alter table WHTRNRMAS add column if not exists DOC_ID varchar2(32);
alter table WHTRNRMAS add column if not exists DOC_DATE date;
alter table WHTRNRMAS add column if not exists WH_ID1 varchar2(16);
alter table WHTRNRMAS add column if not exists WH_ID2 varchar2(16);
alter table WHTRNRMAS add column if not exists STATUS_FLG char(1);
create table if not exists WHTRNRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table WHTRNRLINE add column if not exists LINE_NO number(10);
alter table WHTRNRLINE add column if not exists STK_ID varchar2(32);
alter table WHTRNRLINE add column if not exists NAME varchar2(256);
alter table WHTRNRLINE add column if not exists MODEL varchar2(128);
alter table WHTRNRLINE add column if not exists UOM_ID varchar2(16);
alter table WHTRNRLINE add column if not exists UOM varchar2(16);
alter table WHTRNRLINE add column if not exists UOM_RATIO number(20,6);
alter table WHTRNRLINE add column if not exists STK_QTY number(20,6);
alter table WHTRNRLINE add column if not exists DONE_STK_QTY number(20,6);
create table if not exists WHTRNIMAS (REC_KEY number(20) primary key);
alter table WHTRNIMAS add column if not exists ORG_ID varchar2(8);
alter table WHTRNIMAS add column if not exists DOC_ID varchar2(32);
alter table WHTRNIMAS add column if not exists DOC_DATE date;
alter table WHTRNIMAS add column if not exists WH_ID1 varchar2(16);
alter table WHTRNIMAS add column if not exists WH_ID2 varchar2(16);
alter table WHTRNIMAS add column if not exists STATUS_FLG char(1);
create table if not exists WHTRNILINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table WHTRNILINE add column if not exists LINE_NO number(10);
alter table WHTRNILINE add column if not exists STK_ID varchar2(32);
alter table WHTRNILINE add column if not exists NAME varchar2(256);
alter table WHTRNILINE add column if not exists MODEL varchar2(128);
alter table WHTRNILINE add column if not exists UOM_ID varchar2(16);
alter table WHTRNILINE add column if not exists UOM varchar2(16);
alter table WHTRNILINE add column if not exists UOM_RATIO number(20,6);
alter table WHTRNILINE add column if not exists STK_QTY number(20,6);
alter table WHTRNILINE add column if not exists DONE_STK_QTY number(20,6);

-- WR0001: 5 blue pens and 3 red notebooks to return from WH1 (HQ) to WH2
merge into WHTRNRMAS (REC_KEY, ORG_ID, DOC_ID, DOC_DATE, WH_ID1, WH_ID2, STATUS_FLG) key(REC_KEY)
    values (15001, '01', 'WR0001', current_date, 'WH1', 'WH2', 'E');
merge into WHTRNRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, DONE_STK_QTY) key(REC_KEY) values
    (150011, 15001, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 5, 0),
    (150012, 15001, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 3, 0);
-- WI0001: 4 blue pens coming into WH1 (HQ) from WH2
merge into WHTRNIMAS (REC_KEY, ORG_ID, DOC_ID, DOC_DATE, WH_ID1, WH_ID2, STATUS_FLG) key(REC_KEY)
    values (15101, '01', 'WI0001', current_date, 'WH2', 'WH1', 'E');
merge into WHTRNILINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, DONE_STK_QTY) key(REC_KEY) values
    (151011, 15101, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 4, 0);
-- WI0002: 2 red notebooks coming into WH2 (SH1) from WH1
merge into WHTRNIMAS (REC_KEY, ORG_ID, DOC_ID, DOC_DATE, WH_ID1, WH_ID2, STATUS_FLG) key(REC_KEY)
    values (15102, '01', 'WI0002', current_date, 'WH1', 'WH2', 'E');
merge into WHTRNILINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, DONE_STK_QTY) key(REC_KEY) values
    (151021, 15102, 1, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 2, 0);

-- IMPORT_/COMPLETE_HH7WHTRNIR and HH7WHTRNTI: the lines still to ship or receive; a complete adds the quantity to DONE_STK_QTY
-- and closes the document once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7WHTRNIR', 'HAWHTRNIR', 'WHTRNR', 'WHTRNRMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'WHTRNRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO', 'L.STK_QTY - nvl(L.DONE_STK_QTY, 0)', 'DONE_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7WHTRNTI', 'HAWHTRNTI', 'WHTRNI', 'WHTRNIMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'WHTRNILINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO', 'L.STK_QTY - nvl(L.DONE_STK_QTY, 0)', 'DONE_STK_QTY');
