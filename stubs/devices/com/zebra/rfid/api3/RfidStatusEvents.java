// Stand-in for the Zebra RFID API3 RfidStatusEvents: a reader status change (trigger events).
package com.zebra.rfid.api3;

public class RfidStatusEvents {
    public final Data StatusEventData;

    public RfidStatusEvents(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE trigger) {
        StatusEventData = new Data(type, trigger);
    }

    /**
     * Holds only the event type and trigger data; the Zebra class also carries other events' data,
     * such as battery.
     */
    public static class Data {
        private final STATUS_EVENT_TYPE type;
        public final TriggerData HandheldTriggerEventData;

        Data(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE trigger) {
            this.type = type;
            this.HandheldTriggerEventData = new TriggerData(trigger);
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }

    public static class TriggerData {
        private final HANDHELD_TRIGGER_EVENT_TYPE event;

        TriggerData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return event;
        }
    }
}
