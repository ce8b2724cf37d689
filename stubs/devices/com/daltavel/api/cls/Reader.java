// Stand-in for the UHF SDK's com.daltavel.api.cls.Reader (the SLR module driver). No module is
// here: it opens any named port, keeps the parameters it is given, and a started inventory reports
// the tags it is fed to its read listeners, once per start: Reader.TAGS, or else the file named by
// the system property "rfid.tags" (EPC hex strings, one a line). The tags have no memory banks
// here, so tag reads, writes, locks and kills find no tag.
package com.daltavel.api.cls;

import realid.rfidlib.RealIDRfid;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class Reader {
    public static final List<String> TAGS = new ArrayList<String>();

    public enum READER_ERR { MT_OK_ERR, MT_CMD_FAILED_ERR }

    public enum Mtr_Param {
        MTR_PARAM_RF_ANTPOWER, MTR_PARAM_FREQUENCY_REGION, MTR_PARAM_TAG_FILTER,
        MTR_PARAM_READER_VERSION, MTR_PARAM_TAG_EMBEDEDDATA, MTR_PARAM_POTL_GEN2_SESSION
    }

    public enum Region_Conf {
        RG_NA(1), RG_PRC(6), RG_EU3(8), RG_PRC2(10);
        private final int value;
        Region_Conf(int value) { this.value = value; }
        public int value() { return value; }
    }

    public enum Lock_Obj {
        LOCK_OBJECT_KILL_PASSWORD(1), LOCK_OBJECT_ACCESS_PASSWD(2), LOCK_OBJECT_BANK1(4),
        LOCK_OBJECT_BANK2(8), LOCK_OBJECT_BANK3(16);
        private final int value;
        Lock_Obj(int value) { this.value = value; }
        public int value() { return value; }
    }

    public enum Lock_Type {
        KILL_PASSWORD_UNLOCK(0), KILL_PASSWORD_LOCK(0x200), ACCESS_PASSWD_UNLOCK(0),
        ACCESS_PASSWD_LOCK(0x80), BANK1_UNLOCK(0), BANK1_LOCK(0x20), BANK2_UNLOCK(0),
        BANK2_LOCK(0x08), BANK3_UNLOCK(0), BANK3_LOCK(0x02);
        private final int value;
        Lock_Type(int value) { this.value = value; }
        public int value() { return value; }
    }

    public enum Module_Type { MODOULE_SLR1200 }

    public static class TAGINFO {
        public byte[] EpcId;
        public int RSSI;
        public short EmbededDatalen;
        public byte[] EmbededData;
    }

    public class AntPower {
        public int antid;
        public short readPower;
        public short writePower;
    }

    public class AntPowerConf {
        public int antcnt;
        public AntPower[] Powers = new AntPower[16];
    }

    public class TagFilter_ST {
        public int bank;
        public int startaddr;
        public int isInvert;
        public byte[] fdata;
        public int flen;
    }

    public class EmbededData_ST {
        public byte[] accesspwd;
        public int bank;
        public int startaddr;
        public int bytecnt;
    }

    public class ReaderVersion {
        public String hardwareVer = "";
        public String softwareVer = "";
    }

    public class HardwareDetails {
        public Module_Type module;
    }

    private String port;
    private final Map<Mtr_Param, Object> params = new EnumMap<Mtr_Param, Object>(Mtr_Param.class);
    private final List<ReadListener> readListeners = new ArrayList<ReadListener>();
    private final List<ReadExceptionListener> exceptionListeners = new ArrayList<ReadExceptionListener>();
    private volatile boolean reading;
    private READER_ERR lastErr = READER_ERR.MT_OK_ERR;

    public static String bytes_Hexstr(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    public void Hex2Str(byte[] buf, int len, char[] out) {
        String hex = bytes_Hexstr(buf);
        hex.getChars(0, Math.min(len * 2, hex.length()), out, 0);
    }

    public void Str2Hex(String str, int len, byte[] out) {
        String s = str.length() < len ? str + "0" : str;
        for (int i = 0; i + 1 < len && i / 2 < out.length; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }
    }

    private READER_ERR result(boolean ok) {
        lastErr = ok ? READER_ERR.MT_OK_ERR : READER_ERR.MT_CMD_FAILED_ERR;
        return lastErr;
    }

    /**
     * Starts from fixed values (3000 read and write power per antenna, region RG_NA, session 0),
     * where the real driver reads what the module holds.
     */
    public READER_ERR InitReader_Notype(String port, int antcnt) {
        if (port == null || port.isEmpty()) return result(false);
        this.port = port;
        AntPowerConf conf = new AntPowerConf();
        conf.antcnt = antcnt;
        for (int i = 0; i < antcnt; i++) {
            conf.Powers[i] = new AntPower();
            conf.Powers[i].antid = i + 1;
            conf.Powers[i].readPower = conf.Powers[i].writePower = 3000;
        }
        params.put(Mtr_Param.MTR_PARAM_RF_ANTPOWER, conf);
        params.put(Mtr_Param.MTR_PARAM_FREQUENCY_REGION, Region_Conf.RG_NA);
        params.put(Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, new int[]{0});
        return result(true);
    }

    public void CloseReader() {
        reading = false;
        port = null;
    }

    public void addReadListener(ReadListener l) {
        readListeners.add(l);
    }

    /**
     * These listeners are never called in this stub, so no inventory error ever reaches them,
     * unlike the real driver, which reports errors to them.
     */
    public void addReadExceptionListener(ReadExceptionListener l) {
        exceptionListeners.add(l);
    }

    public void GetLastDetailError(ErrInfo info) {
        info.derrcode = lastErr.ordinal();
        info.errstr = lastErr == READER_ERR.MT_OK_ERR ? "" : (port == null ? "reader not open" : "no tag");
    }

    public READER_ERR ParamSet(Mtr_Param key, Object value) {
        if (port == null) return result(false);
        params.put(key, value);
        return result(true);
    }

    public READER_ERR ParamGet(Mtr_Param key, Object out) {
        if (port == null) return result(false);
        Object v = params.get(key);
        if (key == Mtr_Param.MTR_PARAM_RF_ANTPOWER) {
            AntPowerConf src = (AntPowerConf) v;
            ((AntPowerConf) out).antcnt = src.antcnt;
            System.arraycopy(src.Powers, 0, ((AntPowerConf) out).Powers, 0, src.antcnt);
        } else if (key == Mtr_Param.MTR_PARAM_FREQUENCY_REGION) {
            ((Region_Conf[]) out)[0] = (Region_Conf) v;
        } else if (key == Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION) {
            ((int[]) out)[0] = ((int[]) v)[0];
        } else if (key == Mtr_Param.MTR_PARAM_READER_VERSION) {
            ((ReaderVersion) out).hardwareVer = "1.0.0";
            ((ReaderVersion) out).softwareVer = "1.0.0";
        } else {
            return result(false);
        }
        return result(true);
    }

    /**
     * Always reports an SLR1200, and ParamGet always gives version 1.0.0, where the real driver
     * asks the module.
     */
    public READER_ERR GetHardwareDetails(HardwareDetails details) {
        if (port == null) return result(false);
        details.module = Module_Type.MODOULE_SLR1200;
        return result(true);
    }


    /** Reports every fed tag once to the read listeners, on a thread of its own. */
    private READER_ERR startInventory() {
        if (port == null || reading) return result(false);
        reading = true;
        new Thread(new Runnable() {
            public void run() {
                List<String> epcs = RealIDRfid.fedTags(TAGS);
                TAGINFO[] tags = new TAGINFO[epcs.size()];
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = new TAGINFO();
                    tags[i].EpcId = new byte[epcs.get(i).length() / 2];
                    Str2Hex(epcs.get(i), epcs.get(i).length(), tags[i].EpcId);
                    // RSSI is a fixed -55 and embedded data stays empty, where a real module
                    // reports the measured RSSI and any embedded data it was set to read.
                    tags[i].RSSI = -55;
                    tags[i].EmbededData = new byte[0];
                }
                if (reading && tags.length > 0) {
                    for (ReadListener l : readListeners) l.tagRead(Reader.this, tags);
                }
            }
        }).start();
        return result(true);
    }

    public READER_ERR StartReading(int[] ants, int antcnt, BackReadOption option) {
        return startInventory();
    }

    public READER_ERR AsyncStartReading_IT_CT(int[] ants, int antcnt, int option) {
        return startInventory();
    }

    public READER_ERR StopReading() {
        reading = false;
        return result(port != null);
    }

    public READER_ERR AsyncStopReading_IT_CT() {
        return StopReading();
    }

    public READER_ERR LockTag(int ant, byte lockObj, short lockType, byte[] pwd, short timeout) {
        return result(false);
    }

    public READER_ERR KillTag(int ant, byte[] pwd, short timeout) {
        return result(false);
    }

    public READER_ERR WriteTagEpcEx(int ant, byte[] data, int len, byte[] pwd, short timeout) {
        return result(false);
    }

    public READER_ERR WriteTagData(int ant, char bank, int addr, byte[] data, int len, byte[] pwd, short timeout) {
        return result(false);
    }

    public READER_ERR GetTagData(int ant, char bank, int addr, int wordCnt, byte[] out, byte[] pwd, short timeout) {
        return result(false);
    }
}
