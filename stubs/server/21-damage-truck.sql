-- Stand-in for the EPB ERP database: damage (damagesj), GR inspection without source (grnosrcsj) and the store's truck note (trucknotesj).
-- Damage and GR inspection are HH7 documents without a source (newHH7); completing one books the stock (epbstub.DamageTruckActions).

-- damage reasons (LOV GLANAID02; a damage line keeps its reason in STORE_ID/STORE_NAME)
create table if not exists GLANA_DTL (GLANA_ID varchar2(16), CODE varchar2(16));
alter table GLANA_DTL add column if not exists NAME varchar2(128);
merge into GLANA_DTL (GLANA_ID, CODE, NAME) key(GLANA_ID, CODE) values ('GLANAID02', 'R01', 'Broken in store');
merge into GLANA_DTL (GLANA_ID, CODE, NAME) key(GLANA_ID, CODE) values ('GLANAID02', 'R02', 'Past its date');

-- GR inspection: suppliers that deliver to the store (REF1 'Y', LOV SUPPSJRNS), the items each supplies at its price,
-- and the items kept by shelf life (the check is on with the GRN setting SHELFLIFE)
create table if not exists SUPPLIER (ORG_ID varchar2(8), SUPP_ID varchar2(32));
alter table SUPPLIER add column if not exists NAME varchar2(128);
alter table SUPPLIER add column if not exists STATUS_FLG char(1);
alter table SUPPLIER add column if not exists REF1 varchar2(256);
merge into SUPPLIER (ORG_ID, SUPP_ID, NAME, STATUS_FLG, REF1) key(ORG_ID, SUPP_ID) values ('01', 'SUP21', 'Office Goods Trading', 'A', 'Y');
create table if not exists STKSUPP (ORG_ID varchar2(8), SUPP_ID varchar2(32), STK_ID varchar2(32));
alter table STKSUPP add column if not exists PUR_PRICE number(20,6);
merge into STKSUPP (ORG_ID, SUPP_ID, STK_ID, PUR_PRICE) key(ORG_ID, SUPP_ID, STK_ID) values ('01', 'SUP21', 'STK001', 8.5);
merge into STKSUPP (ORG_ID, SUPP_ID, STK_ID, PUR_PRICE) key(ORG_ID, SUPP_ID, STK_ID) values ('01', 'SUP21', 'STK002', 20);
alter table STKMAS add column if not exists WARRANTY_DURATION number(10);
update STKMAS set WARRANTY_DURATION = 365 where STK_ID = 'STK002';

-- truck note: the day's logistics notices (a driver's truck, found by its return code) and the stock-out documents
-- packed in boxes (REF3 the box number, DEPT_ID where it goes) that the store loads on it
create table if not exists SHOP_LOGISTICS_NOTICE (REC_KEY number(20) primary key);
alter table SHOP_LOGISTICS_NOTICE add column if not exists LOC_ID varchar2(8);
alter table SHOP_LOGISTICS_NOTICE add column if not exists RETURN_CODE varchar2(32);
alter table SHOP_LOGISTICS_NOTICE add column if not exists RETURN_TYPE varchar2(16);
alter table SHOP_LOGISTICS_NOTICE add column if not exists STATUS_FLG char(1);
alter table SHOP_LOGISTICS_NOTICE add column if not exists TRUCK_DATE date;
alter table SHOP_LOGISTICS_NOTICE add column if not exists ARRIVAL_DATE date;
alter table SHOP_LOGISTICS_NOTICE add column if not exists SENDER varchar2(64);
alter table SHOP_LOGISTICS_NOTICE add column if not exists SENDER1 varchar2(64);
alter table SHOP_LOGISTICS_NOTICE add column if not exists SENDER2 varchar2(64);
alter table SHOP_LOGISTICS_NOTICE add column if not exists TRUCK_REF varchar2(32);
alter table SHOP_LOGISTICS_NOTICE add column if not exists TRUCK_ID varchar2(32);
alter table SHOP_LOGISTICS_NOTICE add column if not exists DRIVER_ID varchar2(32);
alter table SHOP_LOGISTICS_NOTICE add column if not exists DRIVER_NAME varchar2(128);
alter table SHOP_LOGISTICS_NOTICE add column if not exists TOTAL_WEIGHT number(20,6);
alter table SHOP_LOGISTICS_NOTICE add column if not exists TOTAL_BOXS number(10);
alter table SHOP_LOGISTICS_NOTICE add column if not exists TOTAL_MIX_BOXS number(10);
merge into SHOP_LOGISTICS_NOTICE (REC_KEY, LOC_ID, RETURN_CODE, RETURN_TYPE, STATUS_FLG, TRUCK_DATE, ARRIVAL_DATE, SENDER, TRUCK_REF, TRUCK_ID,
    DRIVER_ID, DRIVER_NAME, TOTAL_BOXS) key(REC_KEY) values
    (93101, 'HQ', 'RC7788', 'B', 'A', current_timestamp, current_timestamp, 'DC', 'DL0501', 'TK21', 'DR21', 'Lee Driver', 2);
create table if not exists INVOUTMAS (REC_KEY number(20) primary key);
alter table INVOUTMAS add column if not exists DOC_ID varchar2(32);
alter table INVOUTMAS add column if not exists DOC_DATE date;
alter table INVOUTMAS add column if not exists LOC_ID varchar2(8);
alter table INVOUTMAS add column if not exists STATUS_FLG char(1);
alter table INVOUTMAS add column if not exists INVMOVE_ID varchar2(16);
alter table INVOUTMAS add column if not exists REF3 varchar2(256);
alter table INVOUTMAS add column if not exists DEPT_ID varchar2(16);
alter table INVOUTMAS add column if not exists TOTAL_STK_QTY number(20,6);
merge into INVOUTMAS (REC_KEY, DOC_ID, DOC_DATE, LOC_ID, STATUS_FLG, INVMOVE_ID, REF3, DEPT_ID, TOTAL_STK_QTY) key(REC_KEY) values
    (93111, 'IO0101', current_date, 'HQ', 'A', 'DAMAGE', 'BOX-0101', 'D01', 12),
    (93112, 'IO0102', current_date, 'HQ', 'A', 'DAMAGE', 'BOX-0102', 'D01', 5),
    (93113, 'IO0103', current_date, 'HQ', 'A', 'XJZT', 'BOX-0103', 'D01', 3);
-- a truck note completed on the handheld (the reprint lists those of the location, STATUS_FLG 'E')
create table if not exists TRUCKNOTEMAS (REC_KEY number(20) primary key);
alter table TRUCKNOTEMAS add column if not exists DOC_ID varchar2(32);
alter table TRUCKNOTEMAS add column if not exists DOC_DATE date;
alter table TRUCKNOTEMAS add column if not exists LOC_ID varchar2(8);
alter table TRUCKNOTEMAS add column if not exists STATUS_FLG char(1);
alter table TRUCKNOTEMAS add column if not exists TRUCK_ID varchar2(32);
alter table TRUCKNOTEMAS add column if not exists DRIVER_ID varchar2(32);
alter table TRUCKNOTEMAS add column if not exists DRIVER_NAME varchar2(128);
alter table TRUCKNOTEMAS add column if not exists TRUCK_REF varchar2(32);
alter table TRUCKNOTEMAS add column if not exists LOAD_DATE date;
alter table TRUCKNOTEMAS add column if not exists LOAD_USER_ID varchar2(32);
create table if not exists TRUCKNOTELINE (REC_KEY number(20) primary key);
alter table TRUCKNOTELINE add column if not exists MAS_REC_KEY number(20);
alter table TRUCKNOTELINE add column if not exists LINE_NO number(10);
alter table TRUCKNOTELINE add column if not exists SRC_DOC_ID varchar2(32);
alter table TRUCKNOTELINE add column if not exists SRC_REC_KEY number(20);
alter table TRUCKNOTELINE add column if not exists REF3 varchar2(256);
