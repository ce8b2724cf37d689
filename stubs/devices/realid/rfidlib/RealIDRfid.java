// Stand-in for the UHF SDK's realid.rfidlib.RealIDRfid (the UM module driver). No module is here:
// it opens any named port, keeps the settings it is given, and an inventory reports the tags it
// is fed: RealIDRfid.TAGS, or else the file named by the system property "rfid.tags" (EPC hex
// strings, one a line). Each inventory start reports each fed tag once. The tags have no memory
// banks here, so tag reads, writes, locks and kills find no tag (-1000).
package realid.rfidlib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RealIDRfid {
    public static final List<String> TAGS = new ArrayList<String>();
    private static final int NO_TAG = -1000;

    private String port;
    private int power = 30;
    private int region = 0x08;
    private int session = 1;
    private int readTagMode;
    private int inventoryModel;
    private int waitTime;
    private int waitNum;
    private int[] freqRange;
    private final LinkedList<String> buffer = new LinkedList<String>();

    /** The tags a reader is fed: its own list, or else the file named by -Drfid.tags (the device stand-ins share this). */
    public static List<String> fedTags(List<String> fed) {
        synchronized (fed) {
            if (!fed.isEmpty()) {
                return new ArrayList<String>(fed);
            }
        }
        List<String> tags = new ArrayList<String>();
        String file = System.getProperty("rfid.tags");
        if (file != null && !file.isEmpty()) {
            try {
                for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) tags.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    public int initRFID(String port) {
        if (port == null || port.isEmpty()) return -1;
        this.port = port;
        return 0;
    }

    public int Close_Com() {
        port = null;
        synchronized (buffer) {
            buffer.clear();
        }
        return 0;
    }

    public int TxPowerGet() {
        return port == null ? -1000 : power;
    }

    public int TxPowerOnceSet(int value) {
        if (port == null) return -1000;
        if (value < 5 || value > 33) return -1020;
        power = value;
        return 1020;
    }

    public int RegionSet(int mode) {
        if (port == null) return -1000;
        if (mode == 0xFF) {
            region = 0xFF;
        } else if (mode >= 0 && mode <= 3) {
            region = 1 << mode;
        } else {
            return -1020;
        }
        return 0;
    }

    /** 3 while a custom frequency range is set, else 0. */
    public int iData_GetFreq() {
        return freqRange != null ? 3 : 0;
    }

    public String RegionGet() {
        return String.format("00%02X", region);
    }

    public int Filter_Data_Set(int mem, int startAddr, int len, String filterData, boolean isInvert) {
        return port == null ? -1000 : 0;
    }

    public int Lock_Tag_Data(String password, int memBank, int locktype, int lockMen, String filterData, int times) {
        return NO_TAG;
    }

    public int unLock_Tag_Data(String password, int memBank, int locktype, int lockMen, String filterData, int times) {
        return NO_TAG;
    }

    public int readMore() {
        if (port == null) return -1000;
        synchronized (buffer) {
            buffer.clear();
            for (String epc : fedTags(TAGS)) {
                // PC word (EPC length in words, in its top 5 bits), EPC, RSSI -55.0 dBm, antenna 1
                int words = (epc.length() + 3) / 4;
                buffer.add(String.format("%02X00", words << 3) + epc + "FDDA" + "01");
            }
        }
        return 0;
    }

    public int stopRead() {
        synchronized (buffer) {
            buffer.clear();
        }
        return 0;
    }

    /** The next tag read, or "" when none is waiting. */
    public String BufDataGet() {
        synchronized (buffer) {
            return buffer.isEmpty() ? "" : buffer.removeFirst();
        }
    }

    public int Write_Epc_Data(String pwd, int wordAddr, int length, String data) {
        return NO_TAG;
    }

    public int Write_Data_Tag(String password, int memBank, int ptr, int cnt, String writeData, int bank, int times, int interval, String filterData) {
        return NO_TAG;
    }

    public String Read_Data_Tag(String password, int memBank, int ptr, int cnt, String filter, int filterMemBank, int interval, int times) {
        return String.valueOf(NO_TAG);
    }

    public int Kill_Tag(String killPassword, int checkPassword, int memBank, int times, String accesspassword) {
        return NO_TAG;
    }

    public String ModelHwVer() {
        return port == null ? "" : "010000";
    }

    public String ModelFwVer() {
        return port == null ? "" : "010000";
    }

    /** No module here to take firmware. */
    public int Down_LoadFw(String path, String fw) {
        return -1;
    }

    public boolean readTagModeSet(int model, boolean isSave) {
        if (model < 0 || model > 3) return false;
        readTagMode = model;
        return true;
    }

    public int readTagModeGet() {
        return readTagMode;
    }

    public int sessionSet(int value) {
        session = value;
        return 1;
    }

    public int sessionGet() {
        return session;
    }

    public boolean inventoryModelSet(int target, boolean isSave) {
        inventoryModel = target;
        return true;
    }

    public int inventoryModelGet() {
        return inventoryModel;
    }

    public int write1KData(String password, int len4, int address, int memBank, String appPwd, int writeType, int interval, int attempted, String writeData) {
        return NO_TAG;
    }

    public boolean inventoryWaitTime_Set(int time, int num, boolean isSave) {
        waitTime = time;
        waitNum = num;
        return true;
    }

    public String inventoryWaitTime_Get() {
        return String.format("00%04X%04X", waitTime, waitNum);
    }

    public boolean frequenceRange_Set(int model, int[] freValue, boolean isSave) {
        freqRange = freValue;
        return true;
    }

    public int[] frequenceRange_Get() {
        return freqRange;
    }
}
