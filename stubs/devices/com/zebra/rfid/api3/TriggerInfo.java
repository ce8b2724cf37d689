// Stand-in for the Zebra RFID API3 TriggerInfo: the start and stop triggers of an inventory (the
// stand-in's inventory starts and stops when told, so it keeps no trigger type).
package com.zebra.rfid.api3;

public class TriggerInfo {
    public final StartTrigger StartTrigger = new StartTrigger();
    public final StopTrigger StopTrigger = new StopTrigger();

    public static class StartTrigger {
        /**
         * Ignores the type, unlike Zebra's StartTrigger, which keeps it.
         */
        public void setTriggerType(START_TRIGGER_TYPE type) {
        }
    }

    public static class StopTrigger {
        public void setTriggerType(STOP_TRIGGER_TYPE type) {
        }
    }
}
