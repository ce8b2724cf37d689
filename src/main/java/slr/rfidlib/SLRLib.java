/*
 * Adapts a UHF RFID reader object to the UHFManager interface: powerOn opens the serial port and
 * registers two listeners, and each setting or tag operation is forwarded to slreader as a
 * parameter get/set or command whose error code becomes a boolean, number or string. During
 * inventory the read listener turns each reported tag into a comma-joined text line in the shared
 * Alstr buffer, and readTagFromBuffer drains that buffer into flat data/EPC/RSSI triples, with
 * lockobj guarding both sides. The expected order is powerOn, optional settings,
 * startInventoryTag, repeated readTagFromBuffer, stopInventory, then powerOff. Single-tag commands
 * set a tag filter first and clear it afterwards.
 */
package slr.rfidlib;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.daltavel.api.cls.BackReadOption;
import com.daltavel.api.cls.ErrInfo;
import com.daltavel.api.cls.ReadExceptionListener;
import com.daltavel.api.cls.ReadListener;
import com.daltavel.api.cls.Reader;
import com.daltavel.base.UHFManager;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SLRLib extends UHFManager {
    /**
     * Bit flags for AsyncStartReading_IT_CT, rebuilt on each start when inventoryModel is neither
     * 0 nor 1.
     */
    private int option = 0; //盘点参数设置

    /**
     * Memory bank numbers; TID and USR choose the embedded-data bank in readTagModeSet.
     */
    public final int RESERVED = 0; //保留区
    public final int EPC = 1; //EPC区
    public final int TID = 2; // TID区
    public final int USR = 3; //用户区

    /**
     * All hardware commands go through this one instance, which powerOn initializes and powerOff
     * closes.
     */
    private Reader slreader = new Reader();
    /**
     * Antenna count, passed to reader initialization and used as the number of antennas powerSet
     * configures.
     */
    private int rtype = 1; //读写器天线的数量
    /**
     * Also the only entry in the antenna list handed to the inventory start calls.
     */
    private int opant = 1; //操作标签时使用的天线
    /**
     * Passed as a short to each single-tag command.
     */
    private int optime = 1000; //操作标签的超时时间
    /**
     * 0 stores EPC and RSSI only; 1 and 2 also store embedded TID or user data; set through
     * readTagModeSet.
     */
    private int readTagMode;
    /**
     * 0 and 1 each pick their own start path; every other accepted value shares the asynchronous
     * path in startInventoryTag and stopInventory.
     */
    private int inventoryModel;
    /**
     * Read duration and interval, handed to the reader as ReadDuration and ReadInterval; their
     * ratio also picks the fast-read duty level.
     */
    private int readtimout;
    private int sleep;
    /**
     * Tag lines filled by RL and drained by readTagFromBuffer; every access holds lockobj.
     */
    ArrayList<String> Alstr;
    Lock lockobj = new ReentrantLock();

    /**
     * Acts only on failures: it fetches the detailed error code and text from the reader and
     * prints them; inventory is neither stopped nor retried here.
     */
    ReadExceptionListener REL = new ReadExceptionListener() {
        public void tagReadException(Reader r, Reader.READER_ERR er) {
            if (er != Reader.READER_ERR.MT_OK_ERR) { //只处理出错的情况
                ErrInfo deei = new ErrInfo();
                r.GetLastDetailError(deei);
                System.out.println("last errcode:" + Integer.toHexString(deei.derrcode) + "  errstr:" + deei.errstr);
            }
        }
    };

    /**
     * Called with a batch of tags; each kept tag becomes one line "data,epc,rssi". Once the buffer
     * holds more than 5000 lines the oldest is dropped before adding, so it peaks at 5001 lines.
     */
    ReadListener RL = new ReadListener() {
        public void tagRead(Reader r, Reader.TAGINFO[] t) {
            if (readTagMode == 0) {
                String saveEpc = "";
                lockobj.lock();
                for (int nIndex = 0; nIndex < t.length; nIndex++) {
                    // The leading comma leaves the data field empty so the line still splits into
                    // three parts, e.g. ",E2003412,-55" gives "", "E2003412" and "-55".
                    saveEpc = "," + Reader.bytes_Hexstr(t[nIndex].EpcId) + ",";
                    saveEpc += (String.valueOf(t[nIndex].RSSI));
                    if (Alstr.size() > 5000)
                        Alstr.remove(0);
                    Alstr.add(saveEpc);
                }
                lockobj.unlock();
            } else if (readTagMode == 1 || readTagMode == 2) {
                lockobj.lock();
                for (int nIndex = 0; nIndex < t.length; nIndex++) {
                    // Tags that arrive without embedded data are skipped in these modes and never
                    // reach the buffer.
                    if (t[nIndex].EmbededDatalen > 0) {
                        // Each byte becomes two hex characters, so 12 embedded bytes give a
                        // 24-character data field.
                        char[] pchar = new char[(t[nIndex].EmbededDatalen) * 2];
                        slreader.Hex2Str(t[nIndex].EmbededData, t[nIndex].EmbededDatalen, pchar);
                        String saveEpc = String.valueOf(pchar) + ",";
                        saveEpc += Reader.bytes_Hexstr(t[nIndex].EpcId) + ",";
                        saveEpc += (String.valueOf(t[nIndex].RSSI));
                        if (Alstr.size() > 5000)
                            Alstr.remove(0);
                        Alstr.add(saveEpc);
                    }
                }
                lockobj.unlock();
            }
        }
    };

    /**
     * Stores the application context, not the passed one, in the inherited con field; every other
     * field gets the same defaults as the no-argument constructor.
     */
    public SLRLib(Context context) {
        super();
        this.Alstr = new ArrayList<>();
        this.rtype = 1;
        this.opant = 1;
        this.optime = 1000;
        this.readTagMode = 0;
        this.inventoryModel = 2;
        this.readtimout = 200;
        this.sleep = 0;
        con = context.getApplicationContext();
    }

    /**
     * Defaults: one antenna, timeout 1000, EPC-only read mode, inventory model 2, read duration
     * 200 and interval 0.
     */
    public SLRLib() {
        super();
        this.Alstr = new ArrayList<>();
        this.rtype = 1;
        this.opant = 1;
        this.optime = 1000;
        this.readTagMode = 0;
        this.inventoryModel = 2;
        this.readtimout = 200;
        this.sleep = 0;
    }

    @Override
    public boolean updateFirmware(String firmwarePath, String firmwareName) {
        return false;
    }

    @Override
    public boolean powerOn() {
        // Succeeds only when both the base power-on and reader initialization succeed, with an 800
        // ms pause between them.
        boolean flag = super.powerOn();
        SystemClock.sleep(800);
        //Reader模块初始化
        Reader.READER_ERR init = slreader.InitReader_Notype(mKeyInfo.getSerialPortName(), rtype);

        // Listeners are registered only after a successful initialization; without them inventory
        // never fills Alstr.
        if (init == Reader.READER_ERR.MT_OK_ERR) { //初始化成功后添加监听
            slreader.addReadListener(RL);
            slreader.addReadExceptionListener(REL);
        }

        boolean iflag = false;
        if (init == Reader.READER_ERR.MT_OK_ERR)
            iflag = true;
        Log.e("cyd", "init = "+ iflag +" flag = "+ flag +" portName = "+mKeyInfo.getSerialPortName());

        if (flag && iflag)
            return true;

        return false;
    }

    @Override
    public boolean powerOff() {
        // Reports true whatever the base call and CloseReader return.
        super.powerOff();
        if (slreader != null)
            slreader.CloseReader(); // 关闭操作模块
        return true;
    }

    @Override
    public int powerGet() {
        // Reads the first antenna's read power, held by the reader in hundredths, and converts it
        // by integer division, e.g. 3000 becomes 30; returns 0 when the query fails.
        int v = 0;
        Reader.AntPowerConf pwrlist = slreader.new AntPowerConf();
        Reader.READER_ERR er = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, pwrlist); //获取天线功率
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            v = pwrlist.Powers[0].readPower;
            v = (v / 100);
        }
        return v;
    }

    @Override
    public boolean powerSet(int trpower) {
        // Values below 5 are raised to 5 and values above 33 rejected; the accepted value is
        // scaled by 100 and written as both read and write power for antennas 1 to rtype, e.g. 30
        // becomes 3000.
        boolean rev = false;
        if (trpower < 5)
            trpower = 5;
        if (trpower > 33) {
            return rev;
        }
        Reader.AntPowerConf rapcf = slreader.new AntPowerConf();
        rapcf.antcnt = rtype; //要设置发射功率的天线数量
        int[] readPower = new int[rapcf.antcnt];
        int[] writePower = new int[rapcf.antcnt];
        for (int ii = 0; ii < rapcf.antcnt; ii++) { //发射功率及天线设置
            Reader.AntPower ap = slreader.new AntPower();
            ap.antid = ii + 1; // 天线编号
            ap.readPower = (short) (trpower * 100); //0~3300
            readPower[ii] = ap.readPower;
            ap.writePower = (short) (trpower * 100); //0~3300
            writePower[ii] = ap.writePower;
            rapcf.Powers[ii] = ap;
        }
        Reader.READER_ERR er = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_RF_ANTPOWER, rapcf); //发射功率设置
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            rev = true;
        }

        return rev;
    }

    //频率设置 0,1,2,3
    @Override
    public boolean frequencyModeSet(int mode) {
        // Maps modes 0 to 3 onto four fixed regions; any other mode returns false before the
        // reader is touched.
        boolean rev = false;
        Reader.Region_Conf r;
        switch (mode) {
            case 0:
                r = Reader.Region_Conf.RG_PRC2;
                break;
            case 1:
                r = Reader.Region_Conf.RG_PRC;
                break;
            case 2:
                r = Reader.Region_Conf.RG_EU3;
                break;
            case 3:
                r = Reader.Region_Conf.RG_NA;
                break;
            default:
                return false;
        }
        Log.e("cyd", "frequencyModeSet = "+r.value());

        Reader.READER_ERR er = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, r); //频率设置
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            rev = true;
        }
        return rev;
    }

    @Override
    public int frequencyModeGet() {
        // Inverse of frequencyModeSet: -1 when the query fails, 0 for a region outside the four
        // known ones.
        int mode = -1;
        Reader.Region_Conf[] r = new Reader.Region_Conf[1];
        Reader.READER_ERR er = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_FREQUENCY_REGION, r);
        // r[0] may still be null after a failed query, so the log line guards it; the switch runs
        // only on success.
        Log.e("cyd", "frequencyModeGet = "+(r[0] == null ? "null" : String.valueOf(r[0].value())));
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            switch (r[0]) {
                case RG_PRC2:
                    mode = 0;
                    break;
                case RG_PRC:
                    mode = 1;
                    break;
                case RG_EU3:
                    mode = 2;
                    break;
                case RG_NA:
                    mode = 3;
                    break;
                default:
                    return 0;
            }
        }
        return mode;
    }

    @Override
    public int frequencyModeGetNotFixedFreq() {
        return frequencyModeGet();
    }

    @Override
    public boolean startInventoryTag() {
        // Clears stale lines under the lock before starting, so readTagFromBuffer returns only
        // tags from this run.
        boolean rev = false;
        lockobj.lock();
        Alstr.clear();
        lockobj.unlock();
        int[] antid = {opant};

        BackReadOption op = new BackReadOption();
        Reader.READER_ERR re = Reader.READER_ERR.MT_OK_ERR;

        // Model 0: session 0 and normal reading with the stored duration and interval.
        if (inventoryModel == 0) {
            this.sessionModeSet(0);
            op.IsFastRead = false;    //非快速盘存
            op.ReadDuration = (short) readtimout;
            op.ReadInterval = sleep;
            re = slreader.StartReading(antid, 1, op);
        } else if (inventoryModel == 1) {
            // Model 1: session 1 and fast reading that requests embedded data and RSSI.
            this.sessionModeSet(1);
            op.IsFastRead = true;
            op.TMFlags.IsEmdData = true;
            op.TMFlags.IsRSSI = true;
            // The interval/duration ratio picks a duty level 0 to 10 in steps of 0.05, e.g. sleep
            // 50 and readtimout 200 give 0.25, level 5; sleep 0 with a positive readtimout gives
            // level 0.
            double fastReadDutyRatio = (double) sleep * 1.0 / (double) readtimout;
            if (fastReadDutyRatio < 0.05) {
                op.FastReadDutyRation = 0;
            } else if (fastReadDutyRatio >= 0.05 && fastReadDutyRatio < 0.1) {
                op.FastReadDutyRation = 1;
            } else if (fastReadDutyRatio >= 0.1 && fastReadDutyRatio < 0.15) {
                op.FastReadDutyRation = 2;
            } else if (fastReadDutyRatio >= 0.15 && fastReadDutyRatio < 0.2) {
                op.FastReadDutyRation = 3;
            } else if (fastReadDutyRatio >= 0.2 && fastReadDutyRatio < 0.25) {
                op.FastReadDutyRation = 4;
            } else if (fastReadDutyRatio >= 0.25 && fastReadDutyRatio < 0.3) {
                op.FastReadDutyRation = 5;
            } else if (fastReadDutyRatio >= 0.3 && fastReadDutyRatio < 0.35) {
                op.FastReadDutyRation = 6;
            } else if (fastReadDutyRatio >= 0.35 && fastReadDutyRatio < 0.4) {
                op.FastReadDutyRation = 7;
            } else if (fastReadDutyRatio >= 0.4 && fastReadDutyRatio < 0.45) {
                op.FastReadDutyRation = 8;
            } else if (fastReadDutyRatio >= 0.45 && fastReadDutyRatio < 0.5) {
                op.FastReadDutyRation = 9;
            } else if (fastReadDutyRatio >= 0.5)
                op.FastReadDutyRation = 10;
            re = slreader.StartReading(antid, 1, op);
        } else {
            // Every other model uses the asynchronous start with these flags and session 0.
            option = 4 << 13;
            option |= 512; //附加EPC数据
            option |= 16;  //RSSI有效位
            this.sessionModeSet(0);
            re = slreader.AsyncStartReading_IT_CT(antid, 1, option);
        }

        if (re != Reader.READER_ERR.MT_OK_ERR) {
            rev = false;
        } else {
            rev = true;
        }

        return rev;
    }

    @Override
    public boolean stopInventory() {
        // Must match the path used at start: models 0 and 1 call StopReading, others the
        // asynchronous stop, so changing inventoryModel while reading sends the stop to the other
        // call.
        Reader.READER_ERR re = Reader.READER_ERR.MT_OK_ERR;
        if (inventoryModel == 0 || inventoryModel == 1) {
            re = slreader.StopReading();
        } else {
            re = slreader.AsyncStopReading_IT_CT();
        }

        if (re == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String[] readTagFromBuffer() {
        // Drains the buffer into a flat array of three strings per line (data, EPC, RSSI); returns
        // null when nothing was buffered or readTagMode is 3. In mode 0 the data entries are empty
        // strings.
        String[] strAray = null;
        int count = 0;
        if (readTagMode == 0) {
            String[] tmArray = null;
            lockobj.lock();
            if (Alstr.size() > 0) {
                // Two buffered lines give six elements: indexes 0 to 2 for the first tag, 3 to 5
                // for the second.
                strAray = new String[(Alstr.size()) * 3];
                while (count < Alstr.size()) {
                    tmArray = Alstr.get(count).split(",");
                    strAray[3 * count] = tmArray[0];//data
                    strAray[3 * count + 1] = tmArray[1];//epc
                    strAray[3 * count + 2] = tmArray[2];//rssi
                    count++;
                }
                // Cleared inside the same lock, so RL cannot add a line between the copy and the
                // clear.
                Alstr.clear();
            }
            lockobj.unlock();
        } else if (readTagMode == 1 || readTagMode == 2) {
            String[] tmArray = null;
            lockobj.lock();
            if (Alstr.size() > 0) {
                strAray = new String[(Alstr.size()) * 3];
                while (count < Alstr.size()) {
                    tmArray = Alstr.get(count).split(",");
                    strAray[3 * count] = tmArray[0];//data
                    strAray[3 * count + 1] = tmArray[1];//epc
                    strAray[3 * count + 2] = tmArray[2];//rssi
                    count++;
                }
                Alstr.clear();
            }
            lockobj.unlock();
        }
        return strAray;
    }

    @Override
    public boolean filterSet(int memBank, int nPtr, int nLenbit, String strEPC, boolean match) {
        // A zero bit length or an empty pattern clears the reader's tag filter and reports true
        // without checking the reader's answer; otherwise a non-inverted filter is installed and
        // the reader's answer decides the result.
        boolean rev = true;
        if (nLenbit == 0) { //取消过滤标签
            slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, null);
            rev = true;
            return rev;
        }

        if (strEPC == null || strEPC.isEmpty()) {
            slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, null);
            rev = true;
            return rev;
        }

        Reader.TagFilter_ST f = slreader.new TagFilter_ST();

        f.bank = memBank;              //匹配数据所在的内存区，0为保留区，1为EPC区，2为TID区，3为用户区
        f.startaddr = nPtr;            //匹配的起始地址
        f.isInvert = 0;
        int strLen = strEPC.length();
        // Odd hex lengths are rounded up so the byte array also holds the last half byte, e.g.
        // "ABC" gets 2 bytes.
        if (strLen == 1 || strLen % 2 == 1) {
            strLen += 1;
        }
        f.fdata = new byte[strLen / 2];
        slreader.Str2Hex(strEPC, strLen, f.fdata);
        // The bit length is taken as given, not checked against the pattern's byte count.
        f.flen = nLenbit;              //匹配数据的bit长度
        Reader.READER_ERR re = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_FILTER, f); //发送给底层进行过滤操作
        if (re != Reader.READER_ERR.MT_OK_ERR) {
            rev = false;
        }
        return rev;
    }

    //标签锁定
    @Override
    public boolean lockMen(String acspass, int memBank, int startAddr, int nLenbit, String label, int lockType) {
        // Narrows the command to tags matching the filter; if the filter cannot be set, nothing is
        // sent.
        if (!filterSet(memBank, startAddr, nLenbit, label, false)) {
            return false;
        }
        // lockType is shifted by one: -1 selects the access password, 0 the kill password, 1 to 3
        // banks 1 to 3.
        int itemType = lockType + 1;
        Reader.Lock_Type e = null;
        Reader.Lock_Obj l = null;

        if (itemType == 0) {
            e = Reader.Lock_Type.ACCESS_PASSWD_LOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
        } else if (itemType == 1) {
            e = Reader.Lock_Type.KILL_PASSWORD_LOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD;
        } else if (itemType == 2) {
            e = Reader.Lock_Type.BANK1_LOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_BANK1;
        } else if (itemType == 3) {
            e = Reader.Lock_Type.BANK2_LOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_BANK2;
        } else if (itemType == 4) {
            e = Reader.Lock_Type.BANK3_LOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_BANK3;
        }

        Reader.READER_ERR re = Reader.READER_ERR.MT_CMD_FAILED_ERR;
        // Four-byte access password; when acspass is non-empty its hex text is packed two
        // characters per byte.
        byte[] password = new byte[4];
        if (!acspass.equals("")) {
            slreader.Str2Hex(acspass, acspass.length(), password);
        }
        re = slreader.LockTag(opant, (byte) l.value(), (short) e.value(), password, (short) optime);
        // Clears the filter after the command, whatever it returned, so later inventory and
        // commands are not restricted.
        filterSet(memBank, startAddr, 0, "", false);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        }
        return false;
    }

    //解锁标签
    @Override
    public boolean unlockMen(String acspass, int memBank, int startAddr, int nLenbit, String label, int unlockType) {
        // Same flow and lockType mapping as lockMen, using the unlock variant of each lock type.
        if (!filterSet(memBank, startAddr, nLenbit, label, false))
            return false;
        int itemType = unlockType + 1;
        Reader.Lock_Type e = null;
        Reader.Lock_Obj l = null;
        if (itemType == 0) {
            e = Reader.Lock_Type.ACCESS_PASSWD_UNLOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_ACCESS_PASSWD;
        } else if (itemType == 1) {
            e = Reader.Lock_Type.KILL_PASSWORD_UNLOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_KILL_PASSWORD;
        } else if (itemType == 2) {
            e = Reader.Lock_Type.BANK1_UNLOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_BANK1;
        } else if (itemType == 3) {
            e = Reader.Lock_Type.BANK2_UNLOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_BANK2;
        } else if (itemType == 4) {
            e = Reader.Lock_Type.BANK3_UNLOCK;
            l = Reader.Lock_Obj.LOCK_OBJECT_BANK3;
        }
        byte[] password = new byte[4];
        if (!acspass.equals("")) {
            slreader.Str2Hex(acspass, acspass.length(), password);
        }
        Reader.READER_ERR re = slreader.LockTag(opant, (byte) l.value(), (short) e.value(), password, (short) optime);
        filterSet(memBank, startAddr, 0, "", false);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        }
        return false;
    }

    //写数据到标签的EPC区
    @Override
    public boolean writeDataToEpc(String acspass, int filterMemBank, int filterAddr, String str) {
        // Writes the EPC through WriteTagEpcEx on the operating antenna without setting a tag
        // filter; the hex text must have even length, e.g. "3000ABCD" becomes 4 bytes.
        Reader.READER_ERR re = Reader.READER_ERR.MT_CMD_FAILED_ERR;
        byte[] btpass = new byte[4];
        if (!acspass.equals("")) {
            slreader.Str2Hex(acspass, acspass.length(), btpass);
        }
        if (str.length() % 2 != 0) {
            return false;
        }
        byte[] btData = new byte[str.length() / 2];
        slreader.Str2Hex(str, str.length(), btData);
        re = slreader.WriteTagEpcEx(opant, btData, btData.length, btpass, (short) optime);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        }
        return false;
    }

    //写标签数据
    @Override
    public boolean writeTag(String acsPass, int filterMemBank, int filterAddr, int nLenbit, String fiterStr, int targetMemBank, int startAddr, int btWordLen, String str) {
        // Sets the filter, writes str as bytes into targetMemBank at startAddr, then clears the
        // filter.
        if (!filterSet(filterMemBank, filterAddr, nLenbit, fiterStr, false)) {
            return false;
        }
        byte[] btpass = new byte[4];
        if (!acsPass.equals("")) {
            slreader.Str2Hex(acsPass, acsPass.length(), btpass);
        }
        if (str.length() % 2 != 0)
            return false;
        byte[] btData = new byte[str.length() / 2];
        slreader.Str2Hex(str, str.length(), btData);
        // The byte count comes from the hex text, e.g. 8 characters write 4 bytes.
        Reader.READER_ERR re = slreader.WriteTagData(opant, (char) targetMemBank, startAddr, btData, btData.length, btpass, (short) optime);
        filterSet(filterMemBank, filterAddr, 0, "", false);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        }
        return false;
    }

    //读标签数据
    @Override
    public String readTag(String acsPass, int filterMemBank, int filterAddr, int nLenbit, String fiterStr, int targetMemBank, int startAddr, int btWordLen) {
        // Returns the data read as hex text, or null when the filter or the read fails.
        String strTmp = "";
        if (!filterSet(filterMemBank, filterAddr, nLenbit, fiterStr, false)) {
            return null;
        }
        byte[] btpass = new byte[4];
        if (!acsPass.equals("")) {
            slreader.Str2Hex(acsPass, acsPass.length(), btpass);
        }
        // btWordLen counts 16-bit words: 6 words need 12 bytes and yield 24 hex characters.
        byte[] btReadTmp = new byte[btWordLen * 2];
        Reader.READER_ERR re = slreader.GetTagData(opant, (char) targetMemBank, startAddr, btWordLen, btReadTmp, btpass, (short) optime);
        filterSet(filterMemBank, filterAddr, 0, "", false);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            char[] pchar = new char[btReadTmp.length * 2];
            slreader.Hex2Str(btReadTmp, btReadTmp.length, pchar);
            strTmp = String.valueOf(pchar);
            return strTmp;
        } else {
            return null;
        }
    }

    @Override
    public boolean killTag(String acspass, int memBank, int startAddr, int nLenbit, String str) {
        // Filters by str, sends the kill with the packed access password, then clears the filter.
        if (!filterSet(memBank, startAddr, nLenbit, str, false)) {
            return false;
        }
        byte[] btpass = new byte[4];
        if (!acspass.equals("")) {
            slreader.Str2Hex(acspass, acspass.length(), btpass);
        }
        Reader.READER_ERR re = Reader.READER_ERR.MT_CMD_FAILED_ERR;
        re = slreader.KillTag(opant, btpass, (short) optime);
        filterSet(memBank, startAddr, 0, "", false);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String hardwareVerGet() {
        // Both version getters issue the same reader query and return an empty string when it
        // fails.
        String a = "";
        Reader.ReaderVersion r = slreader.new ReaderVersion();
        Reader.READER_ERR re = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_READER_VERSION, r);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            a = r.hardwareVer;
        }
        return a;
    }

    @Override
    public String firmwareVerGet() {
        String a = "";
        Reader.ReaderVersion r = slreader.new ReaderVersion();
        Reader.READER_ERR re = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_READER_VERSION, r);
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            a = r.softwareVer;
        }
        return a;
    }

    //读卡模式设置：mode 为0,1,2,3
    @Override
    public boolean readTagModeSet(int mode, boolean enableMultiRead) {
        // Accepts 0 to 3 and stores the mode read by RL and readTagFromBuffer; modes 1 and 2 ask
        // the reader to attach 12 bytes from address 0 of TID or user memory to each tag, other
        // modes clear that request.
        if (mode < 0 || mode > 3) {
            return false;
        } else {
            readTagMode = mode;
        }

        Reader.READER_ERR re = Reader.READER_ERR.MT_CMD_FAILED_ERR;
        Reader.EmbededData_ST ee = slreader.new EmbededData_ST();
        if (mode == 1) { // 1,tid; 2,user;
            ee.accesspwd = null;
            ee.bank = TID;
            ee.startaddr = 0;
            ee.bytecnt = 12;
        } else if (mode == 2) {
            ee.accesspwd = null;
            ee.bank = USR;
            ee.startaddr = 0;
            ee.bytecnt = 12;
        } else {
            ee = null;
        }
        re = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_TAG_EMBEDEDDATA, ee); //设置模块的附加数据区
        // Returns true once the mode is stored, independent of the reader's answer.
        return true;
    }

    @Override
    public int readTagModeGet() {
        return readTagMode;
    }

    @Override
    public boolean sessionModeSet(int session) {
        // Sessions 0 to 3 are sent as a one-element int array; startInventoryTag also calls this.
        boolean rev = false;
        if (session < 0 || session >= 4) {
            return rev;
        }
        Reader.READER_ERR er = slreader.ParamSet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, new int[]{session});
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            rev = true;
        }
        return rev;
    }

    @Override
    public int sessionModeGet() {
        // Returns -1 when the query fails.
        int[] seesion = new int[]{-1};
        Reader.READER_ERR er = slreader.ParamGet(Reader.Mtr_Param.MTR_PARAM_POTL_GEN2_SESSION, seesion);
        if (er == Reader.READER_ERR.MT_OK_ERR) {
            return seesion[0];
        }
        return -1;
    }

    @Override
    public boolean inventoryModelSet(int model, boolean b) {
        // Reports failure without changing anything; inventoryModel is set through
        // slrInventoryModeSet.
        return false;
    }

    @Override
    public int inventoryModelGet() {
        return -1;
    }

    @Override
    public boolean slrInventoryModeSet(int model) {
        // Accepts 0 to 4; startInventoryTag treats 2, 3 and 4 alike, and the value takes effect at
        // the next start.
        if (model < 0 || model > 4) {
            return false;
        } else {
            inventoryModel = model;
            return true;
        }
    }

    @Override
    public int slrInventoryModelGet() {
        return inventoryModel;
    }

    @Override
    public boolean inventoryWaitTime_Set(int readTimout, int sleep, boolean AvoidUnreadTag) {
        // Stored without range checks and read only at the next startInventoryTag.
        this.readtimout = readTimout;
        this.sleep = sleep;
        return true;
    }

    @Override
    public int[] inventoryWaitTime_Get() {
        return new int[]{readtimout, sleep};
    }

    @Override
    public String getUHFModuleType() {
        // Returns the module enum name, or null when the details query fails.
        String type = null;
        Reader.HardwareDetails r = slreader.new HardwareDetails();
        Reader.READER_ERR re = slreader.GetHardwareDetails(r); //获取硬件模块
        if (re == Reader.READER_ERR.MT_OK_ERR) {
            type = r.module.name();
        }
        return type;
    }

    @Override
    public int[] frequenceRange_Get() {
        // Reports no frequency range; frequenceRange_Set below reports failure.
        return null;
    }

    @Override
    public boolean frequenceRange_Set(int profile, int[] customFreqItems, boolean saveOnReader) {
        return false;
    }

    @Override
    public String getLibVer() {
        // Returns a fixed library version string.
        String ver = "r4.8.10.0";
        return ver;
    }
}
