-- Stand-in for the EPB ERP database: the import types of the HH7 document actions (epbstub.Hh7Actions).
-- One row per type: where importHH7/importHH7B/importHH7C read the source document and what completeHH7(B) books back.
-- A part adds its type with one line in its own SQL file: merge into HH7_SRC_TYPE key(TYPE_CODE) values (...); see 10-grpo.sql.
create table if not exists HH7_SRC_TYPE (
    TYPE_CODE varchar2(32) primary key, -- the request's type without IMPORT_ / COMPLETE_ (IMPORT_HH7GRPO: HH7GRPO)
    HH_TYPE varchar2(32),               -- HH7_MAS.HH_TYPE of the document made (null: TYPE_CODE)
    SRC_APP_CODE varchar2(32),          -- HH7_MAS.SRC_APP_CODE
    MAS_TABLE varchar2(64),             -- source master, alias M, keyed by REC_KEY, with DOC_ID
    MAS_OPEN varchar2(512),             -- condition on M: the source may be worked on (null: always)
    MAS_COLS varchar2(1024),            -- select list on M named as HH7_MAS columns (STORE_ID1, REF1, ...), or null
    MAS_CLOSE varchar2(512),            -- set clause run on M when a complete leaves no line outstanding, or null
    LINE_TABLE varchar2(64),            -- source lines, alias L, keyed by REC_KEY, L.MAS_REC_KEY = M.REC_KEY
    LINE_COLS varchar2(2048),           -- select list on L (and M) named as HH7_LINE columns (STK_ID, NAME, UOM, ..., STK_QTY, PICK_FLG to override them)
    LINE_QTY varchar2(512),             -- the line's outstanding stock quantity: SRC_STK_QTY and STK_QTY; lines without any are left out
                                        -- (may name the import's ref1-ref4 as :ref1-:ref4, e.g. to keep the lines of one pick list)
    LINE_DONE varchar2(64));            -- column of L that a complete adds each booked line's STK_QTY to, or null
