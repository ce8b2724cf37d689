// Stand-in for the UHF SDK's com.daltavel.api.cls.BackReadOption: options of a background
// inventory (Reader.StartReading).
package com.daltavel.api.cls;

public class BackReadOption {
    public boolean IsFastRead;
    public short ReadDuration;
    public int ReadInterval;
    public int FastReadDutyRation;
    public final TagMetaFlags TMFlags = new TagMetaFlags();

    public static class TagMetaFlags {
        public boolean IsEmdData;
        public boolean IsRSSI;
    }
}
