// Stand-in for the Zebra RFID API3 TagData: one tag report of an inventory (no access operation,
// no memory bank data, no location).
package com.zebra.rfid.api3;

public class TagData {
    private final String tagId;
    public final Location LocationInfo = new Location();

    public TagData(String tagId) {
        this.tagId = tagId;
    }

    public String getTagID() {
        return tagId;
    }

    public ACCESS_OPERATION_CODE getOpCode() {
        return ACCESS_OPERATION_CODE.ACCESS_OPERATION_NONE;
    }

    public ACCESS_OPERATION_STATUS getOpStatus() {
        return null;
    }

    public String getMemoryBankData() {
        return null;
    }

    public boolean isContainsLocationInfo() {
        return false;
    }

    public static class Location {
        public short getRelativeDistance() {
            return 0;
        }
    }
}
