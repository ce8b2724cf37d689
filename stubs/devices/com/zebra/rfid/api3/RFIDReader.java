// Stand-in for the Zebra RFID API3 RFIDReader. No reader is here: it connects, takes the settings
// it is given (nothing reads them back), and an inventory reports the tags it is fed, once per perform(): RFIDReader.TAGS,
// or else the file named by the system property "rfid.tags" (EPC hex strings, one a line). The
// tags wait in the reader's buffer (getReadTags) and a read event tells each events listener, on
// a thread of its own, as the reader's own events come.
package com.zebra.rfid.api3;

import realid.rfidlib.RealIDRfid;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RFIDReader {
    public static final List<String> TAGS = new ArrayList<String>();

    private final String hostName;
    private volatile boolean connected;
    private final LinkedList<TagData> buffer = new LinkedList<TagData>();

    public final ActionsImpl Actions = new ActionsImpl();
    public final EventsImpl Events = new EventsImpl();
    public final ConfigImpl Config = new ConfigImpl();
    public final Capabilities ReaderCapabilities = new Capabilities();

    RFIDReader(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always succeeds without reaching a device, where the real API connects over the reader's
     * transport and throws when it cannot.
     */
    public void connect() throws InvalidUsageException, OperationFailureException {
        connected = true;
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        if (!connected) {
            throw new InvalidUsageException("Reader not connected");
        }
        Actions.Inventory.running = false;
        connected = false;
    }

    void release() {
        connected = false;
        Events.listeners.clear();
    }


    public class ActionsImpl {
        public final InventoryImpl Inventory = new InventoryImpl();
        public final PreFiltersImpl PreFilters = new PreFiltersImpl();

        public void purgeTags() {
            synchronized (buffer) {
                buffer.clear();
            }
        }

        /** Takes up to count tags from the buffer; null when it is empty. */
        public TagData[] getReadTags(int count) {
            synchronized (buffer) {
                if (buffer.isEmpty()) return null;
                int n = Math.min(count, buffer.size());
                TagData[] tags = new TagData[n];
                for (int i = 0; i < n; i++) tags[i] = buffer.removeFirst();
                return tags;
            }
        }
    }

    public class InventoryImpl {
        volatile boolean running;

        public void perform() throws InvalidUsageException, OperationFailureException {
            if (!connected) throw new InvalidUsageException("Reader not connected");
            running = true;
            List<String> epcs = RealIDRfid.fedTags(TAGS);
            synchronized (buffer) {
                for (String epc : epcs) buffer.add(new TagData(epc));
            }
            if (epcs.isEmpty() || !Events.tagReadEvent) return;
            new Thread(new Runnable() {
                public void run() {
                    for (RfidEventsListener l : new ArrayList<RfidEventsListener>(Events.listeners)) {
                        if (running) l.eventReadNotify(new RfidReadEvents());
                    }
                }
            }).start();
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            if (!connected) throw new InvalidUsageException("Reader not connected");
            running = false;
        }
    }

    public class PreFiltersImpl {
        public void deleteAll() throws InvalidUsageException, OperationFailureException {
            // the stand-in keeps no pre-filters
        }
    }

    public class EventsImpl {
        final List<RfidEventsListener> listeners = new ArrayList<RfidEventsListener>();
        boolean tagReadEvent;

        public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public void removeEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
            listeners.remove(listener);
        }

        /**
         * Ignored here: no trigger status events are ever sent to listeners, though a real reader
         * sends them when this is enabled.
         */
        public void setHandheldEvent(boolean enable) {
        }

        public void setTagReadEvent(boolean enable) {
            tagReadEvent = enable;
        }

        public void setAttachTagDataWithReadEvent(boolean enable) {
        }
    }

    public class ConfigImpl {
        public final Antennas Antennas = new Antennas();

        public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean isPersistent) throws InvalidUsageException, OperationFailureException {
            if (!connected) throw new InvalidUsageException("Reader not connected");
        }

        /**
         * Start and stop triggers are ignored, so here an inventory runs only from perform() to
         * stop(), while a real reader can start and stop on its triggers.
         */
        public void setStartTrigger(TriggerInfo.StartTrigger trigger) throws InvalidUsageException, OperationFailureException {
        }

        public void setStopTrigger(TriggerInfo.StopTrigger trigger) throws InvalidUsageException, OperationFailureException {
        }
    }

    public static class Capabilities {
        /** Transmit power levels in tenths of dBm, 0 to 30.0 dBm. */
        public int[] getTransmitPowerLevelValues() {
            int[] levels = new int[301];
            for (int i = 0; i < levels.length; i++) levels[i] = i;
            return levels;
        }
    }
}
