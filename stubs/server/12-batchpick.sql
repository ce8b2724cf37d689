-- Stand-in for the EPB ERP database: batch picking (HABPICKLIST) and batch pick check (HABPICKCHECK) of pick lists.
-- A pick list (PICKMAS, shared with the picking and pick-pack parts) goes STATUS_FLG 'L' (to pick) -> 'P' (picked:
-- PICK_COMPLETE_DATE set, every PICKLINE picked) -> 'E' (checked: every picked quantity checked, CHECK_QTY).
create table if not exists PICKMAS (REC_KEY number(20) primary key);
alter table PICKMAS add column if not exists ORG_ID varchar2(8);
alter table PICKMAS add column if not exists LOC_ID varchar2(8);
alter table PICKMAS add column if not exists DOC_ID varchar2(32);
alter table PICKMAS add column if not exists DOC_DATE date;
alter table PICKMAS add column if not exists OUR_REF varchar2(64);
alter table PICKMAS add column if not exists ACC_NAME varchar2(128);
alter table PICKMAS add column if not exists STATUS_FLG char(1);
alter table PICKMAS add column if not exists PICK_COMPLETE_DATE date;
create table if not exists PICKLINE (REC_KEY number(20) primary key);
alter table PICKLINE add column if not exists MAS_REC_KEY number(20);
alter table PICKLINE add column if not exists LINE_NO number(10);
alter table PICKLINE add column if not exists SRC_CODE varchar2(32);
alter table PICKLINE add column if not exists SRC_DOC_ID varchar2(32);
alter table PICKLINE add column if not exists PLU_ID varchar2(64);
alter table PICKLINE add column if not exists STK_ID varchar2(32);
alter table PICKLINE add column if not exists NAME varchar2(256);
alter table PICKLINE add column if not exists MODEL varchar2(128);
alter table PICKLINE add column if not exists UOM_ID varchar2(16);
alter table PICKLINE add column if not exists STKATTR1 varchar2(32);
alter table PICKLINE add column if not exists STKATTR2 varchar2(32);
alter table PICKLINE add column if not exists STKATTR3 varchar2(32);
alter table PICKLINE add column if not exists STKATTR4 varchar2(32);
alter table PICKLINE add column if not exists STKATTR5 varchar2(32);
alter table PICKLINE add column if not exists WH_ID varchar2(16);
alter table PICKLINE add column if not exists BIN_ID varchar2(32);
alter table PICKLINE add column if not exists STK_QTY number(20,6);
alter table PICKLINE add column if not exists PICK_QTY number(20,6);
alter table PICKLINE add column if not exists CHECK_QTY number(20,6);
-- the warehouse's picking tasks: the handheld marks the task of a pick line picked (PICK_STATUS Y/N) as it scans
create table if not exists WHQTY (REC_KEY number(20) primary key);
alter table WHQTY add column if not exists SRC_LINE_REC_KEY number(20);
alter table WHQTY add column if not exists PICK_STATUS char(1);
-- stock by bin as the app's SQL names it (the stock by bin of 00-core.sql)
create view if not exists WH_SUMMARY as select * from WH_SUMMARYS;

-- PK0201 at HQ to pick (sales order SO0201): 6 blue pens, 3 red notebooks
merge into PICKMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, OUR_REF, ACC_NAME, STATUS_FLG) key(REC_KEY) values
    (93001, '01', 'HQ', 'PK0201', current_date, 'REF-0201', 'Corner Shop', 'L');
merge into PICKLINE (REC_KEY, MAS_REC_KEY, LINE_NO, SRC_CODE, SRC_DOC_ID, PLU_ID, STK_ID, NAME, MODEL, UOM_ID, STKATTR1, STKATTR2, STKATTR3,
    STKATTR4, STKATTR5, WH_ID, BIN_ID, STK_QTY, PICK_QTY, CHECK_QTY) key(REC_KEY) values
    (93011, 93001, 1, 'SON', 'SO0201', 'STK001', 'STK001', 'Blue pen', 'BP-1', 'PCS', '*', '*', '*', '*', '*', 'WH1', 'A-01-01', 6, 0, 0),
    (93012, 93001, 2, 'SON', 'SO0201', 'STK002', 'STK002', 'Red notebook', 'RN-A5', 'PCS', '*', '*', '*', '*', '*', 'WH1', 'A-01-02', 3, 0, 0);
-- PK0202 at HQ picked, to check (sales order SO0202): 4 blue pens, 2 boxes of packing tape (batch controlled)
merge into PICKMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, OUR_REF, ACC_NAME, STATUS_FLG, PICK_COMPLETE_DATE) key(REC_KEY) values
    (93002, '01', 'HQ', 'PK0202', current_date, 'REF-0202', 'Corner Shop', 'P', current_date);
merge into PICKLINE (REC_KEY, MAS_REC_KEY, LINE_NO, SRC_CODE, SRC_DOC_ID, PLU_ID, STK_ID, NAME, MODEL, UOM_ID, STKATTR1, STKATTR2, STKATTR3,
    STKATTR4, STKATTR5, WH_ID, BIN_ID, STK_QTY, PICK_QTY, CHECK_QTY) key(REC_KEY) values
    (93021, 93002, 1, 'SON', 'SO0202', 'STK001', 'STK001', 'Blue pen', 'BP-1', 'PCS', '*', '*', '*', '*', '*', 'WH1', 'A-01-01', 4, 4, 0),
    (93022, 93002, 2, 'SON', 'SO0202', 'STK003', 'STK003', 'Packing tape', 'PT-48', 'BOX', '*', '*', '*', '*', '*', 'WH1', 'B-01-01', 2, 2, 0);
-- PK0203 of shop SH1, picked from the main warehouse WH1 (found from HQ where WHMAS CROSSWHCONT is 'B': by warehouse)
merge into PICKMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, OUR_REF, ACC_NAME, STATUS_FLG) key(REC_KEY) values
    (93003, '01', 'SH1', 'PK0203', current_date, 'REF-0203', 'Corner Shop', 'L');
merge into PICKLINE (REC_KEY, MAS_REC_KEY, LINE_NO, SRC_CODE, SRC_DOC_ID, PLU_ID, STK_ID, NAME, MODEL, UOM_ID, STKATTR1, STKATTR2, STKATTR3,
    STKATTR4, STKATTR5, WH_ID, BIN_ID, STK_QTY, PICK_QTY, CHECK_QTY) key(REC_KEY) values
    (93031, 93003, 1, 'SON', 'SO0203', 'STK002', 'STK002', 'Red notebook', 'RN-A5', 'PCS', '*', '*', '*', '*', '*', 'WH1', 'A-01-02', 2, 0, 0);
merge into WHQTY (REC_KEY, SRC_LINE_REC_KEY, PICK_STATUS) key(REC_KEY) values (93111, 93011, 'N'), (93112, 93012, 'N');

-- IMPORT_PICKLIST7 / COMPLETE_PICKLIST7 (batch picking): the pick list's lines still to pick; a complete adds the picked
-- quantity to PICK_QTY and marks the list picked once nothing is left to pick.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('PICKLIST7', 'HH7BPICKLIST', 'PICKLISTN', 'PICKMAS', 'M.STATUS_FLG = ''L''', null,
    'STATUS_FLG = ''P'', PICK_COMPLETE_DATE = current_date', 'PICKLINE',
    'L.PLU_ID, L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.STKATTR1, L.STKATTR2, L.STKATTR3, L.STKATTR4, L.STKATTR5, L.BIN_ID',
    'L.STK_QTY - nvl(L.PICK_QTY, 0)', 'PICK_QTY');
-- IMPORT_HH7PICKCHECK / COMPLETE_HH7PICKCHECK (batch pick check): the picked quantities still to check; a complete adds
-- the checked quantity to CHECK_QTY and marks the list checked once every picked quantity is checked.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7PICKCHECK', 'HH7BPICKCHECK', 'PICKLISTN', 'PICKMAS', 'M.STATUS_FLG = ''P''', null,
    'STATUS_FLG = ''E''', 'PICKLINE',
    'L.PLU_ID, L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.STKATTR1, L.STKATTR2, L.STKATTR3, L.STKATTR4, L.STKATTR5, L.BIN_ID',
    'nvl(L.PICK_QTY, 0) - nvl(L.CHECK_QTY, 0)', 'CHECK_QTY');
