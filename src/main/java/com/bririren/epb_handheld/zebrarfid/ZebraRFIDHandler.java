/*
 * Wraps the Zebra RFID SDK for one handheld reader. createInstance sets up a shared Bluetooth
 * Readers object. connect(name), or onResume, then picks and opens a reader, and ConfigureReader
 * registers EventHandler and applies trigger, antenna and singulation settings. The inventory
 * start and stop methods drive reads. EventHandler pulls each batch of tags, counts them in the
 * static hashMapTag and passes the batch and trigger presses to the ResponseHandlerInterface on
 * background threads. Readers, the selected device, reader and tag map are static, so every
 * instance shares them; after dispose, createInstance must run again before connecting.
 */
package com.bririren.epb_handheld.zebrarfid;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.bririren.epb_handheld.R;
import com.zebra.rfid.api3.ACCESS_OPERATION_CODE;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TriggerInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ZebraRFIDHandler implements Readers.RFIDReaderEventHandler {
    /**
     * Used both as the Android context for Readers and to look up message strings. It is set by
     * createInstance, so methods that read strings need that call first.
     */
    private ZebraRfidActivity context;
    static final String TAG = "RFID_SAMPLE";
    private static Readers readers;
    private static ReaderDevice readerDevice;
    public static RFIDReader reader;
    public static ArrayList<ReaderDevice> availableRFIDReaderList;
    private ZebraRFIDHandler.EventHandler eventHandler;
    /**
     * Replaced in ConfigureReader by the highest transmit power index the connected reader
     * reports.
     */
    public int MAX_POWER = 300;
    public int m_MAX_POWER = MAX_POWER;
    /**
     * Device name GetAvailableReader looks for when more than one reader is paired.
     */
    String readername = "RFD850019055523020209";
    TextView textView;
    private ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface;
    /**
     * Tags seen so far, keyed by tag ID, each with a read count. It is static, so it is shared by
     * all instances and kept across connects; only EventHandler writes to it.
     */
    public static HashMap<String, ZebraRfidTagInfo> hashMapTag = new HashMap<>();

    /**
     * Callbacks for the owner of this handler. handleTagdata and handleTriggerPress are invoked
     * from AsyncTask background threads, so implementations must move to the UI thread before
     * touching views.
     */
    interface ResponseHandlerInterface {
        void handleTagdata(TagData[] tagData);

        void handleTriggerPress(boolean pressed);

        void returnDeviceName(String deviceName);
    }

    /**
     * Forwards one tag batch to handleTagdata off the SDK event thread; params[0] is the array
     * given to executeOnExecutor.
     */
    private class AsyncDataUpdate extends AsyncTask<TagData[], Void, Void> {

        @Override
        protected Void doInBackground(TagData[]... params) {
            responseHandlerInterface.handleTagdata(params[0]);
            return null;
        }

    }


    /**
     * Must run before the other methods. It stores the activity and callback and creates the
     * Bluetooth Readers only if none exists yet, so a second instance reuses the first one's
     * Readers. Returns "OK" or the exception message instead of throwing.
     */
    public String createInstance(ZebraRfidActivity context, ZebraRFIDHandler.ResponseHandlerInterface responseHandlerInterface) {
        try {
            this.context = context;
            this.responseHandlerInterface = responseHandlerInterface;
            if (readers == null) {
                readers = new Readers(this.context, ENUM_TRANSPORT.BLUETOOTH);
            }
            return "OK";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Refreshes the static availableRFIDReaderList from the SDK and returns "OK" or an error text;
     * it never throws.
     */
    public String getAvailableRFIDReaderList() {
        try {
            if (readers != null) {
                if (readers.GetAvailableRFIDReaderList() != null) {
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                    return "OK";
                } else {
                    return "Can not get RFID Reader list";
                }
            } else {
                return "readers is null";
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Connects to the paired reader whose name equals sName exactly, configures it and returns
     * "OK". A failed connect returns the localized connect message plus the name. A null sName
     * fails at equals and returns the exception message from the catch.
     */
    public String connect(String sName) {
        try {
            if (readers != null) {
                if (readers.GetAvailableRFIDReaderList() != null) {
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                    // The first device whose name matches is the one selected.
                    for (int i = 0, len = availableRFIDReaderList.size(); i < len; i++) {
                        ReaderDevice rd = availableRFIDReaderList.get(i);
                        if (sName.equals(rd.getName())) {
                            readerDevice = rd;
                            reader = rd.getRFIDReader();
                            if (!reader.isConnected()) {
                                try {
                                    reader.connect();
                                } catch (Exception e) {
                                    return context.getString(R.string.string_rfid_message_connect) + " " + sName;
                                }
                                // Configuration registers the event listener, so tag and trigger
                                // events start only after this step.
                                ConfigureReader();
                                return "OK";
                            }
                        }
                    }
                    context.getString(R.string.string_rfid_message_connect);
                    return "Can not find reader: " + sName;
                } else {
                    return "Can not get RFID Reader list";
                }
            } else {
                return "readers is null";
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Clears the reader's tag buffer and starts an inventory. Because ConfigureReader set an
     * immediate start trigger, reading begins at once and runs until a stop call. hashMapTag is
     * not cleared here, so read counts keep growing across runs.
     */
    public String inventoryStart() {
        try {
            if (!isReaderConnected()) {
                return context.getString(R.string.string_rfid_message_connect2);
            }
            if (reader != null) {
                reader.Actions.purgeTags(); //清空RFID TAG ID
                reader.Actions.Inventory.perform();
                return "OK";
            } else {
                return "reader is null";
            }
        } catch (Exception e) {
            return "start read error: " + e.getMessage();
        }
    }

    /**
     * Not being connected counts as success, so callers can stop unconditionally on pause or
     * trigger release.
     */
    public String inventoryStop() {
        try {
            if (!isReaderConnected()) {
                return "OK";
            }
            if (reader != null) {
                reader.Actions.Inventory.stop();
                return "OK";
            } else {
                return "reader is null";
            }
        } catch (Exception e) {
            return "start read error: " + e.getMessage();
        }
    }

    /**
     * Called by Readers after attach(this) registers this handler. Appear and disappear events are
     * ignored, so the reader list changes only when it is fetched again.
     */
    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice) {

    }

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice) {

    }


    private boolean isReaderConnected() {
        if (reader != null && reader.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Lifecycle hooks for the owner: resume reconnects the reader already chosen, pause
     * disconnects it, and destroy releases the SDK.
     */
    String onResume() {
        return connect();
    }

    void onPause() {
        disconnect();
    }

    void onDestroy() {
        dispose();
    }


    /**
     * Registers for reader events and selects a reader. With exactly one paired device, that
     * device is taken; with several, the one named readername is taken, and the last match wins.
     * An empty list or an InvalidUsageException leaves reader unchanged.
     */
    private synchronized void GetAvailableReader() {
        if (readers != null) {
            readers.attach(this);
            try {
                if (readers.GetAvailableRFIDReaderList() != null) {
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                    if (availableRFIDReaderList.size() != 0) {
                        if (availableRFIDReaderList.size() == 1) {
                            readerDevice = availableRFIDReaderList.get(0);
                            reader = readerDevice.getRFIDReader();

                        } else {
                            ReaderDevice device = null;
                            for (int x = 0; x < availableRFIDReaderList.size(); x++) {
                                device = availableRFIDReaderList.get(x);
                                if (device.getName().equals(readername)) {
                                    readerDevice = device;
                                    reader = readerDevice.getRFIDReader();
                                }
                            }
                        }
                    }
                }
            } catch (InvalidUsageException e) {
            }
        }
    }

    /**
     * Reconnects the reader already held in the static field, configures it and returns
     * "CONNECTED". Returns an empty string when no reader is selected or it is already connected,
     * and a "Connection failed" text with the vendor message on SDK errors.
     */
    private synchronized String connect() {
        if (reader != null) {
            Log.d(TAG, "connect " + reader.getHostName());
            try {
                if (!reader.isConnected()) {
                    // Establish connection to the RFID Reader
                    reader.connect();
                    ConfigureReader();
                    return "CONNECTED";
                }
            } catch (InvalidUsageException e) {
                e.printStackTrace();
                String sFull = e.toString();
                return "Connection failed" + e.getVendorMessage() + " " + sFull;
            } catch (OperationFailureException e) {
                e.printStackTrace();
                Log.d(TAG, "OperationFailureException " + e.getVendorMessage());
                String sFull = e.getResults().toString();
                return "Connection failed" + e.getVendorMessage() + " " + sFull;
            }

        }
        return "";
    }

    /**
     * reader must be non-null; nothing happens if it is not connected. Any SDK error is printed
     * and skips the remaining steps, so the reader may be left partly configured.
     */
    private void ConfigureReader() {
        Log.d(TAG, "ConfigureReader " + reader.getHostName());
        if (reader.isConnected()) {
            // Immediate triggers make perform() start reading at once and stop() end it, rather
            // than waiting on the hardware trigger or a timer.
            TriggerInfo triggerInfo = new TriggerInfo();
            triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
            triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);
            try {

                // A single listener is reused across reconfigurations, and disconnect removes this
                // same instance.
                if (eventHandler == null)
                    eventHandler = new EventHandler();

                reader.Events.addEventsListener(eventHandler);
                // HH event
                reader.Events.setHandheldEvent(true);
                // tag event with tag data
                reader.Events.setTagReadEvent(true);
                // application will collect tag using getReadTags API
                reader.Events.setAttachTagDataWithReadEvent(false);
                // set trigger mode as rfid so scanner beam will not come
                reader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true);
                // set start and stop triggers
                reader.Config.setStartTrigger(triggerInfo.StartTrigger);
                reader.Config.setStopTrigger(triggerInfo.StopTrigger);
                // power levels are index based so maximum power supported get the last one
                MAX_POWER = reader.ReaderCapabilities.getTransmitPowerLevelValues().length - 1;
                // set antenna configurations
                Antennas.AntennaRfConfig config = reader.Config.Antennas.getAntennaRfConfig(1);
                config.setTransmitPowerIndex(m_MAX_POWER);
                config.setrfModeTableIndex(0);
                config.setTari(0);
                reader.Config.Antennas.setAntennaRfConfig(1, config);
                // Set the singulation control
                Antennas.SingulationControl s1_singulationControl = reader.Config.Antennas.getSingulationControl(1);
                s1_singulationControl.setSession(SESSION.SESSION_S0);
                s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
                s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
                reader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
                // delete any prefilters
                reader.Actions.PreFilters.deleteAll();

            } catch (InvalidUsageException e) {
                e.printStackTrace();
            } catch (OperationFailureException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Listener registered by ConfigureReader; its callbacks arrive on an SDK thread, not the UI
     * thread.
     */
    public class EventHandler implements RfidEventsListener {
        @Override
        public void eventReadNotify(RfidReadEvents e) {
            // Tag data is not attached to read events, so tags are pulled here, at most 100 per
            // call; a null result means nothing is buffered.
            TagData[] myTags = reader.Actions.getReadTags(100);
            if (myTags != null) {
                for (int index = 0; index < myTags.length; index++) {
                    String tagID = myTags[index].getTagID();
                    // A first sighting creates the entry through ZebraRfidDecode.decode and counts
                    // one read; later sightings only add to readCount. Example: a tag ID reported
                    // in three batches ends with readCount 3.
                    ZebraRfidTagInfo tagInfo = hashMapTag.get(tagID);
                    if (tagInfo == null) {
                        tagInfo = ZebraRfidDecode.decode(tagID);
                        tagInfo.tagId = tagID;
                        tagInfo.readCount++;
                        hashMapTag.put(tagID, tagInfo);
                        Log.d(TAG, "hashMapTag.size()=" + hashMapTag.size());
                    } else {
                        tagInfo.readCount++;
                    }
                    if (myTags[index].getOpCode() == ACCESS_OPERATION_CODE.ACCESS_OPERATION_READ) {
                        if (myTags[index].getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
                            myTags[index].getMemoryBankData().length();
                        }
                    }
                    // Location data, when present, is only logged.
                    if (myTags[index].isContainsLocationInfo()) {
                        int dist = (int) myTags[index].LocationInfo.getRelativeDistance();
                        Log.d(TAG, "Tag relative distance " + dist);
                    }
                }
                // The whole batch, including repeats, goes to handleTagdata on the thread pool, so
                // several batches may be handled at the same time.
                new AsyncDataUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myTags);
            }
        }

        /**
         * Only handheld trigger events are acted on. Press and release each start their own
         * AsyncTask, and execute() uses AsyncTask's default serial executor, so the callbacks run
         * in order.
         */
        @Override
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
            Log.d(TAG, "Status Notification: " + rfidStatusEvents.StatusEventData.getStatusEventType());
            if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            responseHandlerInterface.handleTriggerPress(true);
                            return null;
                        }
                    }.execute();
                }
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            responseHandlerInterface.handleTriggerPress(false);
                            return null;
                        }
                    }.execute();
                }
            }
        }
    }


    /**
     * Removes the listener before disconnecting so no events arrive for a closed session. reader
     * stays set, so onResume can reconnect the same device. All errors are printed and swallowed.
     */
    public synchronized void disconnect() {

        Log.d(TAG, "disconnect " + reader);
        try {
            if (reader != null) {
                reader.Events.removeEventsListener(eventHandler);
                reader.disconnect();
            }
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the selected reader and releases the shared Readers. Afterwards createInstance must
     * run again and a reader must be selected before connecting. Does nothing when Readers is
     * already null.
     */
    public synchronized void dispose() {
        try {
            if (readers != null) {
                reader = null;
                readers.Dispose();
                readers = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quiet forms of the inventory calls: they return without action when not connected and only
     * print SDK errors.
     */
    synchronized void performInventory() {
        if (!isReaderConnected()) {
            return;
        }
        try {
            reader.Actions.Inventory.perform();
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

    synchronized void stopInventory() {
        if (!isReaderConnected()) {
            return;
        }
        try {
            reader.Actions.Inventory.stop();
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

}
