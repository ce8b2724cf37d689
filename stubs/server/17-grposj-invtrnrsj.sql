-- Stand-in for the EPB ERP database: goods receipt against purchase orders by case (grposj, HAGRPOSJ) and return
-- transfers in (invtrnrsj, HAINVTRNRSJ): the purchase order and return transfer sources, projects, and their HH7 import types.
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
alter table POMAS add column if not exists NAME varchar2(128);
-- the supplier's reference, the purchase type and the delivery date (a type 1 order past its delivery date shows in red)
alter table POMAS add column if not exists SUPP_REF varchar2(64);
alter table POMAS add column if not exists PURTYPE_ID varchar2(16);
alter table POMAS add column if not exists DLY_DATE date;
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
alter table POLINE add column if not exists GR_STK_QTY number(20,6);
-- the pallet a line comes on (the pallet list of a receipt by pallet)
alter table POLINE add column if not exists LINE_REF varchar2(64);

merge into SUPPLIER (ORG_ID, SUPP_ID, NAME, STATUS_FLG) key(ORG_ID, SUPP_ID) values ('01', 'SUP02', 'Office Goods Co', 'A');
-- POSJ001 at HQ: 12 blue pens, 3 boxes of 10 red notebooks
merge into POMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, SUPP_ID, NAME, SUPP_REF, PURTYPE_ID, DLY_DATE) key(REC_KEY)
    values (1701, '01', 'HQ', 'POSJ001', current_date, 'E', 'SUP02', 'Office Goods Co', 'OG-77', '1', current_date);
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY, NET_PRICE, GR_STK_QTY, LINE_REF)
    key(REC_KEY) values (17011, 1701, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 12, 12, 10, 0, 'P1');
merge into POLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, UOM_QTY, STK_QTY, NET_PRICE, GR_STK_QTY, LINE_REF)
    key(REC_KEY) values (17012, 1701, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'BOX', 10, 3, 30, 250, 0, 'P1');

-- IMPORT_HH7GRPOSJ / COMPLETE_HH7GRPOSJ: the PO's lines still to receive, nothing received yet (each scan adds a unit);
-- OTHER_QTY is the most the line may receive. A complete adds the received quantity to the PO line.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7GRPOSJ', 'HH7GRPOSJ', 'PON', 'POMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'POLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE, 0 as STK_QTY, L.STK_QTY - nvl(L.GR_STK_QTY, 0) as OTHER_QTY',
    'L.STK_QTY - nvl(L.GR_STK_QTY, 0)', 'GR_STK_QTY');

-- return transfers: a store sends stock back; STATUS_FLG 'E' is open for receiving, 'F' fully received;
-- INVTRNRLINE IN_STK_QTY is the stock quantity received so far
create table if not exists INVTRNRMAS (REC_KEY number(20) primary key);
alter table INVTRNRMAS add column if not exists ORG_ID varchar2(8);
alter table INVTRNRMAS add column if not exists LOC_ID varchar2(8);
alter table INVTRNRMAS add column if not exists DOC_ID varchar2(32);
alter table INVTRNRMAS add column if not exists DOC_DATE date;
alter table INVTRNRMAS add column if not exists STATUS_FLG char(1);
alter table INVTRNRMAS add column if not exists OUR_REF varchar2(64);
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

-- TRR0001 at HQ (our ref RT-5): 5 blue pens and 2 red notebooks come back
merge into INVTRNRMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, OUR_REF) key(REC_KEY)
    values (1711, '01', 'HQ', 'TRR0001', current_date, 'E', 'RT-5');
merge into INVTRNRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, IN_STK_QTY)
    key(REC_KEY) values (17111, 1711, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 5, 0);
merge into INVTRNRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, IN_STK_QTY)
    key(REC_KEY) values (17112, 1711, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 2, 0);

-- IMPORT_HH7INVTRNRSJ / COMPLETE_HH7INVTRNRSJ: the lines still to receive, nothing received yet; our ref shows as REF2.
-- A complete adds the received quantity to the transfer line and closes the transfer once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7INVTRNRSJ', 'HH7INVTRNRSJ', 'INVTRNR', 'INVTRNRMAS', 'M.STATUS_FLG = ''E''', 'M.OUR_REF as REF2',
    'STATUS_FLG = ''F''', 'INVTRNRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, 0 as STK_QTY',
    'L.STK_QTY - nvl(L.IN_STK_QTY, 0)', 'IN_STK_QTY');

-- projects a short-received line is booked to
create table if not exists PROJMAS (ORG_ID varchar2(8), PROJ_ID varchar2(32));
alter table PROJMAS add column if not exists NAME varchar2(128);
merge into PROJMAS (ORG_ID, PROJ_ID, NAME) key(ORG_ID, PROJ_ID) values ('01', 'PJ01', 'Store refit');
