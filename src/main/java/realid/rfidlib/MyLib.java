/*
 * Adapts a UHF RFID reader to the UHFManager base class by forwarding most calls to a RealIDRfid
 * driver and turning its integer status codes and hex string replies into booleans, ints and
 * decoded strings. powerOn has to run before other calls, because it runs the base power-on and
 * then opens the serial port named by mKeyInfo; powerOff closes that port through Close_Com. Tags
 * are collected by calling startInventoryTag, then readTagFromBuffer repeatedly, then
 * stopInventory. The driver's success codes differ from call to call (0, 1, 1020, or anything but
 * -1000 and -1020), so each wrapper applies its own test.
 */
package realid.rfidlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.daltavel.base.UHFManager;

public class MyLib extends UHFManager {
    private RealIDRfid driver;
    public final int RESERVED = 0;
    public final int EPC = 1;
    public final int TID = 2;
    public final int USR = 3;

    public MyLib() {
        driver = new RealIDRfid();
    }

    public MyLib(Context appCont) {
        driver = new RealIDRfid();
        // con is inherited from UHFManager; keeping the application context instead of the passed
        // context means the object does not hold on to an Activity.
        con = appCont.getApplicationContext();
    }

    @Override
    public boolean powerOn() {
        boolean flag = super.powerOn();
        // The port is opened even when super.powerOn fails; only the combined result reports both.
        boolean init = openSerialPort(mKeyInfo.getSerialPortName());
        Log.e("cyd","init = " + init + " flag = " + flag + " portName = " + mKeyInfo.getSerialPortName());
        return flag && init;
    }

    @Override
    public boolean powerOff() {
        // Because && short-circuits, free runs only when super.powerOff returns true.
        return super.powerOff() && free();
    }

    private boolean openSerialPort(String port) {
        int init = driver.initRFID(port);
        // initRFID reports failure as -1000 or -1; any other value counts as an open port.
        return -1000 != init && init != -1;
    }

    private boolean free() {
        int value = driver.Close_Com();
        return 0 == value;
    }

    @Override
    public int powerGet() {
        int value = driver.TxPowerGet();
        // The two driver error codes, -1000 and -1020, both become -1, so callers check for a
        // single failure value.
        return -1000 == value || -1020 == value ? -1 : value;
    }

    @Override
    public  boolean powerSet(int value) {
        // TxPowerOnceSet reports success with 1020 rather than 0.
        return 1020 == driver.TxPowerOnceSet(value);
    }

    @Override public boolean frequencyModeSet(int mode) {
        Log.e("uhf","freMode = " + mode );
        // Mode 5 goes to the driver as 0xFF, the inverse of frequencyModeGetNotFixedFreq, which
        // maps 0xFF back to 5.
        if (5 == mode) {
            mode = 0xFF;
        }
        int value = driver.RegionSet(mode);
        return -1000 != value  && -1020 != value;
    }

    @Override
    public int frequencyModeGet() {
        int mode = driver.iData_GetFreq();
        // A driver value of 3 is reported as mode 4; every other value falls back to decoding the
        // region reply.
        if (3 == mode) {
            mode += 1;
        } else {
            mode = frequencyModeGetNotFixedFreq();
        }
        return mode;
    }

    @Override
    public int frequencyModeGetNotFixedFreq() {
        // Reads the third and fourth hex characters of the RegionGet reply as a one-byte code,
        // e.g. "0104..." gives 0x04 and so mode 2; bit codes 1, 2, 4 and 8 map to 0 to 3, 0xFF
        // maps to 5, and anything else gives -1.
        String mode = driver.RegionGet().substring(2,4);
        switch(Integer.parseInt(mode,16)) {
            case 0x01:
                return 0;
            case 0x02:
                return 1;
            case 0x04:
                return 2;
            case 0x08:
                return 3;
            case 0xFF:
                return 5;
            default:
                return -1;
        }
    }

    public boolean filterSet(int mem,int startAddr,int len,String filterData,boolean isInvert) {
        int value = driver.Filter_Data_Set(mem, startAddr, len, filterData, isInvert);
        return 0 == value;
    }

    public boolean lockMen(String password,int memBank,int locktype,int lockMen,String filterData,int times) {
        int value = driver.Lock_Tag_Data(password,memBank,locktype,lockMen,filterData,times);
        return 0 == value;
    }

    public boolean unlockMen(String password,int memBank,int locktype,int lockMen,String filterData,int times) {
        int value = driver.unLock_Tag_Data(password,memBank,locktype,lockMen,filterData,times);
        return 0 == value;
    }

    public boolean startInventoryTag() {
        int value = driver.readMore();
        // Only -1000 counts as failure here.
        return -1000 != value ;
    }

    public boolean stopInventory() {
        // Returns true whatever stopRead does.
        driver.stopRead();
        return true;
    }

    public String[] readTagFromBuffer() {
        String value = driver.BufDataGet();
        // An empty reply or "-1000" means nothing is buffered, and the caller gets null instead of
        // an array.
        if (TextUtils.isEmpty(value) || value.equals("-1000")) {
            return null;
        } else {
            String[] buffer = new String[3];
            String data = value.substring(4);
            // length of the EPC part in hex characters, taken from the header word
            int len = (Integer.parseInt(value.substring(0, 2),16)/8) * 4;
            // For a header "30", 48/8*4 = 24, so buffer[1] holds the first 24 characters after the
            // 4-character header and buffer[0] the rest, up to the last 6 characters, which carry
            // RSSI.
            buffer[0] = data.substring(len,data.length() - 6);
            buffer[1] = data.substring(0,len);
            Log.e("cyd","buf.len = " + value.length() + " len = " + buffer[1]);
            // The four hex characters before the final two are cast to short so values above
            // 0x7FFF turn negative, e.g. "FCE0" is 64736, which becomes -800.
            StringBuilder Rssi = new StringBuilder("" + (int)(short) Integer.parseInt(data.substring(data.length() - 6, data.length() - 2),16));
            // A point goes in before the last digit, so -800 reads as "-80.0".
            buffer[2] = Rssi.insert(Rssi.length() - 1,".").toString();
            return buffer;
        }
    }

    public boolean writeDataToEpc(String pwd,int wordAddr,int lenght,String data) {
        int ret = driver.Write_Epc_Data(pwd,wordAddr,lenght,data);
        return  0 == ret;
    }

    public boolean writeTag(String password, int memBank, int ptr, int cnt, String writeData, int bank, int times, int interval, String filterData) {
        int ret = driver.Write_Data_Tag(password,memBank,ptr,cnt,writeData,bank,times,interval,filterData);
        return 0 == ret;
    }

    public String readTag(String password, int memBank, int ptr, int cnt, String filter, int filterMemBank, int interval, int times) {
        return driver.Read_Data_Tag(password,memBank,ptr,cnt,filter,filterMemBank,interval,times);
    }

    public boolean killTag(String killPassword,int checkPassword,int memBank,int times,String accesspassword) {
        int value = driver.Kill_Tag(killPassword,checkPassword,memBank,times,accesspassword);
        return 0 == value;
    }

    @Override
    public String hardwareVerGet() {
        String ver = driver.ModelHwVer();
        // An empty reply, or one containing '-', is reported as an empty version string.
        if (ver.isEmpty()) {
            return "";
        } else if (ver.contains("-")) {
            return "";
        } else {
            return getDesignatedDecimalData(ver);
        }
    }

    @Override
    public String firmwareVerGet() {
        String ver = driver.ModelFwVer();
        if (ver.isEmpty()) {
            return "";
        } else if (ver.contains("-")) {
            return "";
        } else {
            return getDesignatedDecimalData(ver);
        }
    }

    private String getDesignatedDecimalData(String version) {
        StringBuilder Drv_Version = new StringBuilder();
        int j = 0;
        // Turns the first three hex byte pairs into decimals joined by dots, e.g. "010A03" becomes
        // "1.10.3"; the input needs at least six characters.
        for(int i = 0; i < 3; i++) {
            String str = version.substring(j, j + 2);
            int value = Integer.parseInt(str, 16);

            if(i < 2) {
                Drv_Version.append(value + ".");
            } else {
                Drv_Version.append("" + value);
            }

            j = j + 2;

        }
        return Drv_Version.toString();
    }

    @Override
    public boolean updateFirmware(String path,String fw) {
        // Any non-negative driver result counts as success.
        return driver.Down_LoadFw(path,fw) > -1;
    }

    public boolean readTagModeSet(int model,boolean isSave) {
        return driver.readTagModeSet(model, isSave);
    }

    public int readTagModeGet() {
        return driver.readTagModeGet();
    }

    public boolean sessionModeSet(int value) {
        // Values outside 0 to 3 are rejected before the driver is called; the driver signals
        // success with 1.
        return value >= 0 && value <= 3 && 1 == driver.sessionSet(value);
    }

    public int sessionModeGet() {
        return driver.sessionGet();
    }

    public boolean inventoryModelSet(int target,boolean isSave) {
        return driver.inventoryModelSet(target, isSave);
    }

    public int inventoryModelGet() {
        return driver.inventoryModelGet();
    }

    public boolean write1KData(String password,int len4,int Address, int MemBank,String AppPwd,int WriteType,
                               int Interval, int Attempted,String WriteData) {
        return 0 == driver.write1KData(password,len4,Address,MemBank,AppPwd,WriteType,Interval,Attempted,WriteData);
    }

    public boolean inventoryWaitTime_Set(int time,int num,boolean isSave) {
        return driver.inventoryWaitTime_Set(time, num, isSave);
    }

    public int[] inventoryWaitTime_Get() {
        String value = driver.inventoryWaitTime_Get();
        if (null == value) {
            return null;
        }
        // Drops the first two hex characters, then reads two big-endian 16-bit values, e.g.
        // "0100C80003" gives 0x00C8 = 200 and 0x0003 = 3.
        value = value.substring(2);
        return new int[] {Integer.parseInt(value.substring(0,2),16) * 256 + Integer.parseInt(value.substring(2,4),16),
                Integer.parseInt(value.substring(4,6),16) * 256 + Integer.parseInt(value.substring(6,8),16) };
    }

    public boolean frequenceRange_Set(int model,int[] freValue,boolean isSave) {
        return driver.frequenceRange_Set(model, freValue, isSave);
    }

    public int[] frequenceRange_Get() {
        return driver.frequenceRange_Get();
    }

    /**
     * This method and the two after it return fixed values and never call the driver.
     */
    public String getUHFModuleType() {
        return null;
    }

    public boolean slrInventoryModeSet(int mode) {
        return false;
    }

    public int slrInventoryModelGet() {
        return -1;
    }

    public String getLibVer() {
        return "1.4.0";
    }
}
