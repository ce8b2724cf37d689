-- Stand-in for the EPB ERP database: DO against SO (doso), customer returns (rncrncr) and returns to supplier (rnsrnsr):
-- the source documents and their HH7 import types.
-- A source's STATUS_FLG 'E' is open, 'F' done; a line's DLY_STK_QTY / RN_STK_QTY is the stock quantity delivered / returned so far.
create table if not exists CUSTOMER (ORG_ID varchar2(8), CUST_ID varchar2(32));
alter table CUSTOMER add column if not exists NAME varchar2(128);
alter table CUSTOMER add column if not exists STATUS_FLG char(1);
create table if not exists SUPPLIER (ORG_ID varchar2(8), SUPP_ID varchar2(32));
alter table SUPPLIER add column if not exists NAME varchar2(128);
alter table SUPPLIER add column if not exists STATUS_FLG char(1);

create table if not exists SOMAS (REC_KEY number(20) primary key);
alter table SOMAS add column if not exists ORG_ID varchar2(8);
alter table SOMAS add column if not exists LOC_ID varchar2(8);
alter table SOMAS add column if not exists DOC_ID varchar2(32);
alter table SOMAS add column if not exists DOC_DATE date;
alter table SOMAS add column if not exists STATUS_FLG char(1);
alter table SOMAS add column if not exists CUST_ID varchar2(32);
create table if not exists SOLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table SOLINE add column if not exists LINE_NO number(10);
alter table SOLINE add column if not exists STK_ID varchar2(32);
alter table SOLINE add column if not exists NAME varchar2(256);
alter table SOLINE add column if not exists MODEL varchar2(128);
alter table SOLINE add column if not exists UOM_ID varchar2(16);
alter table SOLINE add column if not exists UOM varchar2(16);
alter table SOLINE add column if not exists UOM_RATIO number(20,6);
alter table SOLINE add column if not exists STK_QTY number(20,6);
alter table SOLINE add column if not exists NET_PRICE number(20,6);
alter table SOLINE add column if not exists DLY_STK_QTY number(20,6);

create table if not exists RNCRMAS (REC_KEY number(20) primary key);
create table if not exists RNSRMAS (REC_KEY number(20) primary key);
alter table RNCRMAS add column if not exists CUST_ID varchar2(32);
alter table RNSRMAS add column if not exists SUPP_ID varchar2(32);
create table if not exists RNCRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
create table if not exists RNSRLINE (REC_KEY number(20) primary key, MAS_REC_KEY number(20));
alter table RNCRMAS add column if not exists ORG_ID varchar2(8);
alter table RNCRMAS add column if not exists LOC_ID varchar2(8);
alter table RNCRMAS add column if not exists DOC_ID varchar2(32);
alter table RNCRMAS add column if not exists DOC_DATE date;
alter table RNCRMAS add column if not exists STATUS_FLG char(1);
alter table RNCRMAS add column if not exists DEPT_ID varchar2(32);
alter table RNCRMAS add column if not exists EMP_ID varchar2(32);
alter table RNCRMAS add column if not exists MARKING varchar2(64);
alter table RNSRMAS add column if not exists ORG_ID varchar2(8);
alter table RNSRMAS add column if not exists LOC_ID varchar2(8);
alter table RNSRMAS add column if not exists DOC_ID varchar2(32);
alter table RNSRMAS add column if not exists DOC_DATE date;
alter table RNSRMAS add column if not exists STATUS_FLG char(1);
alter table RNSRMAS add column if not exists DEPT_ID varchar2(32);
alter table RNSRMAS add column if not exists EMP_ID varchar2(32);
alter table RNSRMAS add column if not exists MARKING varchar2(64);
alter table RNCRLINE add column if not exists LINE_NO number(10);
alter table RNCRLINE add column if not exists STK_ID varchar2(32);
alter table RNCRLINE add column if not exists NAME varchar2(256);
alter table RNCRLINE add column if not exists MODEL varchar2(128);
alter table RNCRLINE add column if not exists UOM_ID varchar2(16);
alter table RNCRLINE add column if not exists UOM varchar2(16);
alter table RNCRLINE add column if not exists UOM_RATIO number(20,6);
alter table RNCRLINE add column if not exists STK_QTY number(20,6);
alter table RNCRLINE add column if not exists NET_PRICE number(20,6);
alter table RNCRLINE add column if not exists RN_STK_QTY number(20,6);
alter table RNSRLINE add column if not exists LINE_NO number(10);
alter table RNSRLINE add column if not exists STK_ID varchar2(32);
alter table RNSRLINE add column if not exists NAME varchar2(256);
alter table RNSRLINE add column if not exists MODEL varchar2(128);
alter table RNSRLINE add column if not exists UOM_ID varchar2(16);
alter table RNSRLINE add column if not exists UOM varchar2(16);
alter table RNSRLINE add column if not exists UOM_RATIO number(20,6);
alter table RNSRLINE add column if not exists STK_QTY number(20,6);
alter table RNSRLINE add column if not exists NET_PRICE number(20,6);
alter table RNSRLINE add column if not exists RN_STK_QTY number(20,6);

merge into CUSTOMER (ORG_ID, CUST_ID, NAME, STATUS_FLG) key(ORG_ID, CUST_ID) values ('01', 'C001', 'Corner Shop', 'A');
merge into SUPPLIER (ORG_ID, SUPP_ID, NAME, STATUS_FLG) key(ORG_ID, SUPP_ID) values ('01', 'SUP01', 'Paper Supplies Ltd', 'A');
-- SO0001 at HQ: 6 blue pens and 4 red notebooks to deliver; SO0002 already delivered
merge into SOMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, CUST_ID) key(REC_KEY) values (1101, '01', 'HQ', 'SO0001', current_date, 'E', 'C001');
merge into SOMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, CUST_ID) key(REC_KEY) values (1102, '01', 'HQ', 'SO0002', current_date, 'F', 'C001');
merge into SOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, DLY_STK_QTY)
    key(REC_KEY) values (11011, 1101, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 6, 12, 0);
merge into SOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, DLY_STK_QTY)
    key(REC_KEY) values (11012, 1101, 2, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 4, 30, 0);
merge into SOLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, DLY_STK_QTY)
    key(REC_KEY) values (11021, 1102, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 2, 12, 2);
-- RNCR0001 at HQ: Corner Shop returns 3 blue pens
merge into RNCRMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, CUST_ID, DEPT_ID, EMP_ID, MARKING) key(REC_KEY)
    values (1111, '01', 'HQ', 'RNCR0001', current_date, 'E', 'C001', 'D01', 'E001', null);
merge into RNCRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, RN_STK_QTY)
    key(REC_KEY) values (11111, 1111, 1, 'STK001', 'Blue pen', 'BP-1', 'PCS', 'PCS', 1, 3, 12, 0);
-- RNSR0001 at HQ: 2 red notebooks go back to Paper Supplies
merge into RNSRMAS (REC_KEY, ORG_ID, LOC_ID, DOC_ID, DOC_DATE, STATUS_FLG, SUPP_ID, DEPT_ID, EMP_ID, MARKING) key(REC_KEY)
    values (1121, '01', 'HQ', 'RNSR0001', current_date, 'E', 'SUP01', 'D01', 'E001', null);
merge into RNSRLINE (REC_KEY, MAS_REC_KEY, LINE_NO, STK_ID, NAME, MODEL, UOM_ID, UOM, UOM_RATIO, STK_QTY, NET_PRICE, RN_STK_QTY)
    key(REC_KEY) values (11211, 1121, 1, 'STK002', 'Red notebook', 'RN-A5', 'PCS', 'PCS', 1, 2, 25, 0);

-- IMPORT_/COMPLETE_ HH7DOSO, HH7RNCRNCR, HH7RNSRNSR: the source's lines still outstanding; a complete adds the booked
-- quantity to the source line and closes the source once nothing is left.
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7DOSO', 'HH7DOSO', 'SON', 'SOMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'SOLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.DLY_STK_QTY, 0)', 'DLY_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7RNCRNCR', 'HH7RNCRNCR', 'RNCR', 'RNCRMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'RNCRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.RN_STK_QTY, 0)', 'RN_STK_QTY');
merge into HH7_SRC_TYPE key(TYPE_CODE) values ('HH7RNSRNSR', 'HH7RNSRNSR', 'RNSR', 'RNSRMAS', 'M.STATUS_FLG = ''E''', null, 'STATUS_FLG = ''F''',
    'RNSRLINE', 'L.STK_ID, L.NAME, L.MODEL, L.UOM_ID, L.UOM, L.UOM_RATIO, L.NET_PRICE', 'L.STK_QTY - nvl(L.RN_STK_QTY, 0)', 'RN_STK_QTY');

-- DO against SO runs in scan mode: after a scan the next scan follows (else the quantity field takes the focus)
insert into EP_APP_SETTING values ('01', null, 'HADOSO', 'SCANFLG', 'Y');
