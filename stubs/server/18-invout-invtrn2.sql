-- Stand-in for the EPB ERP database: return transfers out packed in boxes (invoutrsj, HAINVOUTRSJ) and the
-- optional transfers (invtrn2: HAINVTRN-R and HAINVTRNIR on return transfers, HAINVTRNTI on transfers in).
-- STATUS_FLG 'E' is open for the handheld, 'F' done. Boxes and their booking: epbstub.InvoutInvtrn2Actions.

-- stock movement reasons (a return transfer out gives one)
create table if not exists INVMOVE (INVMOVE_ID varchar2(16) primary key);
alter table INVMOVE add column if not exists NAME varchar2(128);
merge into INVMOVE (INVMOVE_ID, NAME) key(INVMOVE_ID) values ('RTNSUPP', 'Return to supplier');

-- return transfers out: stock of store STORE_ID1 goes back, to be shipped by DLY_DATE; each line's SUPP_ID is the supplier
-- it goes back to (one supplier a box); OUT_STK_QTY is the stock quantity shipped so far
create table if not exists INVOUTRMAS (REC_KEY number(20) primary key);
alter table INVOUTRMAS add column if not exists ORG_ID varchar2(8);
alter table INVOUTRMAS add column if not exists LOC_ID varchar2(8);
alter table INVOUTRMAS add column if not exists DOC_ID varchar2(32);
alter table INVOUTRMAS add column if not exists DOC_DATE date;
alter table INVOUTRMAS add column if not exists DLY_DATE date;
alter table INVOUTRMAS add column if not exists INVMOVE_ID varchar2(16);
alter table INVOUTRMAS add column if not exists STORE_ID1 varchar2(16);
alter table INVOUTRMAS add column if not exists STATUS_FLG char(1);
create table if not exists INVOUTRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table INVOUTRLINE add column if not exists LINE_NO number(10);
alter table INVOUTRLINE add column if not exists STK_ID varchar2(32);
alter table INVOUTRLINE add column if not exists NAME varchar2(256);
alter table INVOUTRLINE add column if not exists MODEL varchar2(128);
alter table INVOUTRLINE add column if not exists UOM_ID varchar2(16);
alter table INVOUTRLINE add column if not exists UOM varchar2(16);
alter table INVOUTRLINE add column if not exists UOM_RATIO number(20,6);
alter table INVOUTRLINE add column if not exists STK_QTY number(20,6);
alter table INVOUTRLINE add column if not exists SUPP_ID varchar2(32);
alter table INVOUTRLINE add column if not exists OUT_STK_QTY number(20,6);

-- IOR0001 at HQ from store S01: 3 blue pens and 2 red notebooks back to SUP02, 1 box of tape back to SUP03
merge into INVOUTRMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, DLY_DATE, INVMOVE_ID, STORE_ID1, STATUS_FLG) key(REC_KEY)
    values (1801, '01', 'HQ', 'IOR0001', current_date, dateadd('DAY', 7, current_date), 'RTNSUPP', 'S01', 'E');
merge into INVOUTRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, SUPP_ID, OUT_STK_QTY) key(REC_KEY) values
    (18011, 1801, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 3, 'SUP02', 0),
    (18012, 1801, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 2, 'SUP02', 0),
    (18013, 1801, 3, 'STK003', 'Packing tape', 'PT-48', 'BOX', 'BOX', 1, 1, 'SUP03', 0);

-- IMPORT_/COMPLETE_HH7INVOUTRSJ: the document packed; its lines start unpacked and take what each completed box
-- (IMPORT_/COMPLETE_HH7INVOUTRPACKSJ) holds; the supplier shows as the line's BIN_ID. A complete adds the packed
-- quantity to OUT_STK_QTY and closes the return transfer once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7INVOUTRSJ', 'HH7INVOUTRSJ', 'INVOUTR', 'INVOUTRMAS', 'M.STATUS_FLG = ''E''',
    'M.STORE_ID1, (select S.NAME from STOREMAS S where S.STORE_ID = M.STORE_ID1) as STORE_NAME1', 'STATUS_FLG = ''F''',
    'INVOUTRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.SUPP_ID as BIN_ID, 0 as STK_QTY',
    'L.STK_QTY - nvl(L.OUT_STK_QTY, 0)', 'OUT_STK_QTY');

-- return transfers (shared with the return transfer in): from store STORE_ID1 to STORE_ID2, of a transfer type;
-- OUT_STK_QTY is the stock quantity shipped so far (HAINVTRN-R), IN_STK_QTY received so far (HAINVTRNIR)
create table if not exists INVTRNTYPE (ORG_ID varchar2(8), INVTRNTYPE_ID varchar2(16));
alter table INVTRNTYPE add column if not exists NAME varchar2(128);
merge into INVTRNTYPE (ORG_ID, INVTRNTYPE_ID, NAME) key(INVTRNTYPE_ID) values (null, 'RETURN', 'Return transfer');
create table if not exists INVTRNRMAS (REC_KEY number(20) primary key);
alter table INVTRNRMAS add column if not exists ORG_ID varchar2(8);
alter table INVTRNRMAS add column if not exists LOC_ID varchar2(8);
alter table INVTRNRMAS add column if not exists DOC_ID varchar2(32);
alter table INVTRNRMAS add column if not exists DOC_DATE date;
alter table INVTRNRMAS add column if not exists STATUS_FLG char(1);
alter table INVTRNRMAS add column if not exists USER_ID varchar2(32);
alter table INVTRNRMAS add column if not exists INVTRNTYPE_ID varchar2(16);
alter table INVTRNRMAS add column if not exists STORE_ID1 varchar2(16);
alter table INVTRNRMAS add column if not exists STORE_ID2 varchar2(16);
create table if not exists INVTRNRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table INVTRNRLINE add column if not exists LINE_NO number(10);
alter table INVTRNRLINE add column if not exists STK_ID varchar2(32);
alter table INVTRNRLINE add column if not exists NAME varchar2(256);
alter table INVTRNRLINE add column if not exists MODEL varchar2(128);
alter table INVTRNRLINE add column if not exists UOM_ID varchar2(16);
alter table INVTRNRLINE add column if not exists UOM varchar2(16);
alter table INVTRNRLINE add column if not exists UOM_RATIO number(20,6);
alter table INVTRNRLINE add column if not exists STK_QTY number(20,6);
alter table INVTRNRLINE add column if not exists IN_STK_QTY number(20,6);
alter table INVTRNRLINE add column if not exists OUT_STK_QTY number(20,6);

-- TRO0001 at HQ: 3 blue pens and 2 red notebooks from S02 back to S01
merge into INVTRNRMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, USER_ID, INVTRNTYPE_ID, STORE_ID1, STORE_ID2) key(REC_KEY)
    values (1811, '01', 'HQ', 'TRO0001', current_date, 'E', 'ADMIN', 'RETURN', 'S02', 'S01');
merge into INVTRNRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, IN_STK_QTY, OUT_STK_QTY) key(REC_KEY) values
    (18111, 1811, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 3, 0, 0),
    (18112, 1811, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 2, 0, 0);

-- transfers in: from store STORE_ID1 into STORE_ID2; IN_STK_QTY is the stock quantity received so far
create table if not exists INVTRNIMAS (REC_KEY number(20) primary key);
alter table INVTRNIMAS add column if not exists ORG_ID varchar2(8);
alter table INVTRNIMAS add column if not exists LOC_ID varchar2(8);
alter table INVTRNIMAS add column if not exists DOC_ID varchar2(32);
alter table INVTRNIMAS add column if not exists DOC_DATE date;
alter table INVTRNIMAS add column if not exists STATUS_FLG char(1);
alter table INVTRNIMAS add column if not exists USER_ID varchar2(32);
alter table INVTRNIMAS add column if not exists INVTRNTYPE_ID varchar2(16);
alter table INVTRNIMAS add column if not exists STORE_ID1 varchar2(16);
alter table INVTRNIMAS add column if not exists STORE_ID2 varchar2(16);
create table if not exists INVTRNILINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table INVTRNILINE add column if not exists LINE_NO number(10);
alter table INVTRNILINE add column if not exists STK_ID varchar2(32);
alter table INVTRNILINE add column if not exists NAME varchar2(256);
alter table INVTRNILINE add column if not exists MODEL varchar2(128);
alter table INVTRNILINE add column if not exists UOM_ID varchar2(16);
alter table INVTRNILINE add column if not exists UOM varchar2(16);
alter table INVTRNILINE add column if not exists UOM_RATIO number(20,6);
alter table INVTRNILINE add column if not exists STK_QTY number(20,6);
alter table INVTRNILINE add column if not exists IN_STK_QTY number(20,6);

-- TRI0001 at HQ: 6 blue pens from S02 into S01
merge into INVTRNIMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, USER_ID, STORE_ID1, STORE_ID2) key(REC_KEY)
    values (1821, '01', 'HQ', 'TRI0001', current_date, 'E', 'ADMIN', 'S02', 'S01');
merge into INVTRNILINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, IN_STK_QTY) key(REC_KEY) values
    (18211, 1821, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 6, 0);

-- IMPORT_/COMPLETE_HH7INVTRN-R, HH7INVTRNIR, HH7INVTRNTI: the lines still to ship or receive; a complete adds the
-- quantity to the line's done column and closes the transfer once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7INVTRN-R', 'HH7INVTRN-R', 'INVTRNR', 'INVTRNRMAS', 'M.STATUS_FLG = ''E''',
    'M.STORE_ID1, M.STORE_ID2', 'STATUS_FLG = ''F''', 'INVTRNRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO',
    'L.STK_QTY - nvl(L.OUT_STK_QTY, 0)', 'OUT_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7INVTRNIR', 'HH7INVTRNIR', 'INVTRNR', 'INVTRNRMAS', 'M.STATUS_FLG = ''E''',
    'M.STORE_ID1, M.STORE_ID2', 'STATUS_FLG = ''F''', 'INVTRNRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO',
    'L.STK_QTY - nvl(L.IN_STK_QTY, 0)', 'IN_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7INVTRNTI', 'HH7INVTRNTI', 'INVTRNI', 'INVTRNIMAS', 'M.STATUS_FLG = ''E''',
    'M.STORE_ID1, M.STORE_ID2', 'STATUS_FLG = ''F''', 'INVTRNILINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO',
    'L.STK_QTY - nvl(L.IN_STK_QTY, 0)', 'IN_STK_QTY');

-- the location's default store, which HAINVTRN-R and HAINVTRNTI list transfers to when the app setting DEFSTOREFLG is Y
alter table EP_LOC add column if not exists STORE_ID varchar2(16);
update EP_LOC set STORE_ID = 'S01' where LOC_ID = 'HQ' and STORE_ID is null;
update EP_LOC set STORE_ID = 'S02' where LOC_ID = 'SH1' and STORE_ID is null;
