/*
 * Provides one process-wide RFID reader implementation, together with the per-device power and
 * serial configuration it uses. getUHFImplSigleInstance builds the subclass that matches the
 * module type once, and every later call must pass the same type until clearConfigInfo resets both
 * static fields. Each constructor runs initInfo, which fills the shared DeviceInfo from the device
 * code. A device is then either marked as having a trigger and powered through system broadcasts,
 * or powered by writing command bytes to a power manager node. powerOn and powerOff follow
 * whichever path was set, and the broadcast path and changeConfig need the static con context to
 * be set first.
 */
package com.daltavel.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyd.serialport.SerialPortControl;
import com.daltavel.bean.DeviceInfo;

import realid.rfidlib.CommonUtil;
import realid.rfidlib.MyLib;

import slr.rfidlib.SLRLib;

/**
 * 基础配置信息
 */

public abstract class UHFManager implements UHFFunction {

    /**
     * Module type fixed by the first getUHFImplSigleInstance call; it and manager stay set until
     * clearConfigInfo clears them.
     */
    private static UHFModuleType type;
    private static UHFManager manager;

    private final String A25_Device = "A25V200";
    private final String A28_Device = "A28V200";
    private final String A20_Device = "A20V200";

    //M10X 系列
    private final String M102_Device = "M102";
    private final String H102_Device = "H102";

    private final String M107_Device = "M107";
    private final String L107_Device = "L107";
    private final String M116_Device = "M116";

    private final String V4G95_Device = "KBA2KV100";

    private final String X118_Device = "X118";
    private final String M118_Device = "M118";

    /**
     * Context used by changeConfig and to send the power and serial broadcasts; it must be set
     * before any of those calls.
     */
    public static Context con;
    protected DeviceInfo mKeyInfo;
    /**
     * Set true only in initKeyInfo, by the first three device codes of its switch, which share the
     * same power commands and ports.
     */
    private boolean ifJ06 = false;

    public static synchronized void clearConfigInfo() {
        type = null;
        manager = null;
    }

    /**
     * Returns the shared instance and creates it on the first call. Example: a call with UM_MODULE
     * builds the first implementation, and a second call with UM_MODULE returns that same object.
     * A call with SLR_MODULE then throws until clearConfigInfo runs, and a null type always
     * throws.
     */
    public static UHFManager getUHFImplSigleInstance(UHFModuleType module_Type) {
        synchronized (UHFManager.class) {
            if (module_Type == null)
                throw new RuntimeException("UHFModuleType can't not be null");
            if (manager == null) {
                synchronized (UHFManager.class) {
                    type = module_Type;
                    switch (type) {
                        case UM_MODULE:
                            manager = new MyLib();
                            break;
                        case SLR_MODULE:
                            manager = new SLRLib();
                            break;
                        default:
                            throw new RuntimeException("UnKnown UHFModuleType instance ,please use the correct object");
                    }
                }
            } else if (module_Type != type) {
                throw new RuntimeException("Please use the 'clearConfigInfo' function to clear the current instance first");
            }
            return manager;
        }
    }

    public static UHFModuleType getType() {
        return type;
    }

    public UHFManager() {
        initInfo();
    }

    /**
     * The device code is read from system properties only when DeviceInfo has none yet. Which
     * property is read depends on whether the platform is below API level P.
     */
    protected void initInfo() {
        mKeyInfo = DeviceInfo.getInstance();
        if (TextUtils.isEmpty(mKeyInfo.getDeviceCode())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                mKeyInfo.setDeviceCode(CommonUtil.getSystemProp("persist.idata.device.code"));
            } else {
                mKeyInfo.setDeviceCode(CommonUtil.getSystemProp("ro.idata.product.hardware"));
            }
        }
        // An empty code makes initKeyInfo throw. The exception is only printed, so construction
        // still succeeds, and powerOn and powerOff later return false for the empty code.
        try {
            initKeyInfo(mKeyInfo.getDeviceCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean ifJ06() {
        return ifJ06;
    }

    public DeviceInfo getDeviceInfo() {
        return mKeyInfo;
    }

    /**
     * Fills DeviceInfo with power commands, power node and serial port chosen by device code. Any
     * code not listed joins the M102 and H102 group: it is marked as having a trigger and gets
     * ttyS1 only for those two codes, ttyMT2 otherwise.
     */
    protected void initKeyInfo(String deviceCode) throws Exception {
        if (TextUtils.isEmpty(deviceCode))
            throw new Exception("DeviceCode is null ");
        Log.e("cyd", "deviceCode = " + deviceCode);


        switch (deviceCode) {

            case A25_Device: //A25V200
                ifJ06 = true;
                mKeyInfo.setPowerOnCMD(new byte[]{0x22, 0x24});
                mKeyInfo.setPowerOffCMD(new byte[]{0x25, 0x23});
                mKeyInfo.setPowerManagerName("/dev/scandev");
                mKeyInfo.setSerialPortName("/dev/ttyMT0");
                break;
            case A28_Device:
                ifJ06 = true;
                mKeyInfo.setPowerOnCMD(new byte[]{0x22, 0x24});
                mKeyInfo.setPowerOffCMD(new byte[]{0x25, 0x23});
                mKeyInfo.setPowerManagerName("/dev/scandev");
                mKeyInfo.setSerialPortName("/dev/ttyMT0");
                break;
            case A20_Device:
                ifJ06 = true;
                mKeyInfo.setPowerOnCMD(new byte[]{0x22, 0x24});
                mKeyInfo.setPowerOffCMD(new byte[]{0x25, 0x23});
                mKeyInfo.setPowerManagerName("/dev/scandev");
                mKeyInfo.setSerialPortName("/dev/ttyMT0");
                break;
            case M102_Device: //M102
            case H102_Device:
            // Although default sits among the cases, Java takes it only when no case matches, so
            // the cases listed after it still match.
            default:
                mKeyInfo.setIfHaveTrigger(true);
                mKeyInfo.setSerialPortName(deviceCode.equals(M102_Device) || deviceCode.equals(H102_Device) ?
                        "/dev/ttyS1" : "/dev/ttyMT2");  //102渠道的串口是不固定的
                break;
            case M107_Device: //M107
            case L107_Device:
            case M116_Device:
                mKeyInfo.setPowerOnCMD(new byte[]{0x05});
                mKeyInfo.setPowerOffCMD(new byte[]{0x06});
                mKeyInfo.setPowerManagerName("/dev/idata_uhf");
                // In this group only the M116 code uses ttyS1; the other two codes use ttyS0.
                mKeyInfo.setSerialPortName(deviceCode.equals(M116_Device) ? "/dev/ttyS1" : "/dev/ttyS0");
                break;
            case V4G95_Device:
                mKeyInfo.setPowerOnCMD(new byte[]{0x03, 0x15});
                mKeyInfo.setPowerOffCMD(new byte[]{0x04, 0x16});
                mKeyInfo.setPowerManagerName("/dev/scandev");
                mKeyInfo.setSerialPortName("/dev/ttyMT2");
                break;
            case X118_Device: //X118
            case M118_Device:
                mKeyInfo.setPowerOnCMD(new byte[]{0x01});
                mKeyInfo.setPowerOffCMD(new byte[]{0x00});
                mKeyInfo.setPowerManagerName("/dev/uhf_dev");
                mKeyInfo.setSerialPortName("/dev/ttyS1");
                break;
        }
    }

    /**
     * Acts only for the M102 device code; for every other code, and for an empty code, it returns
     * without changes.
     */
    public void changeConfig(boolean isContinue) {
        String deviceCode = mKeyInfo.getDeviceCode();
        if (TextUtils.isEmpty(deviceCode))
            return;
        if (deviceCode.equals("M102")) {
            String type8General = CommonUtil.replaceBlank(CommonUtil.getSystemProp("persist.idata.camtype"));
            if (TextUtils.isEmpty(type8General)) {
                type8General = CommonUtil.replaceBlank(CommonUtil.getSystemProp("ro.idata.camtype"));
            }
            //camtype为空或不在1~9范围内时切换扫描
            if (TextUtils.isEmpty(type8General) || (Integer.parseInt(type8General) < 1 || Integer.parseInt(type8General) > 9)) {
                CommonUtil.switchIScan(con, !isContinue);
            }
            // For M102 the key mapping is changed whatever the camtype is.
            CommonUtil.changKeyCodeMapping(con, isContinue);
        }
    }

    /**
     * 上电
     * @return false:上电失败  true:上电成功
     */
    public boolean powerOn() {
        // On the trigger path this starts true and is never reassigned, so that path returns true
        // without any check that the broadcasts were acted on.
        boolean ioVla = mKeyInfo.isIfHaveTrigger();
        if (TextUtils.isEmpty(mKeyInfo.getDeviceCode())) {
            return false;
        }
        if (ioVla) {
            //打开串口通信
            enableUartComm_UHF(true);
            //切换上电广播接口
            setPowerState_UHF(true);
        } else {
            //无触发键，走正常按键逻辑
            for (byte io : mKeyInfo.getPowerOnCMD()) {
                // Command bytes are written in array order, and the method stops at the first
                // failed write. With an empty command array, ioVla keeps its false start value and
                // powerOn returns false.
                ioVla = SerialPortControl.ioControl(mKeyInfo.getPowerManagerName(), io);
                Log.e("cyd", "powerOn: ioVla = " + io);
                if (!ioVla) {
                    return false;
                }
            }
        }
        return ioVla;
    }

    /**
     * 下电
     */
    public boolean powerOff() {
        if (TextUtils.isEmpty(mKeyInfo.getDeviceCode())) {
            return false;
        }
        // The trigger path closes the serial link before cutting power, the reverse of powerOn's
        // order, and it then returns true.
        if (mKeyInfo.isIfHaveTrigger()) {
            //关闭串口通信
            enableUartComm_UHF(false);
            //切换下电广播接口
            setPowerState_UHF(false);
        } else {
            // Unlike powerOn, an empty off-command array yields true here, because no write can
            // fail.
            for (byte io : mKeyInfo.getPowerOffCMD()) {
                if (!SerialPortControl.ioControl(mKeyInfo.getPowerManagerName(), io)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 打开串口/关闭串口
     *
     * @param enable false:关闭串口   true:打开串口
     */
    protected void enableUartComm_UHF(boolean enable) {
        // The request goes out as a broadcast whose arg1 extra is 1 to enable and 0 to disable;
        // nothing here confirms it was handled.
        Intent intent = new Intent("android.intent.extra.EMSH_REQUEST");
        intent.putExtra("cmd", "emsh.REQUEST_ENABLE_UHF_COMM");
        intent.putExtra("arg1", enable ? 1 : 0);
        con.sendBroadcast(intent);
    }

    /**
     * 通知系统切换GPIO引脚给UHF上电/下电
     *
     * @param power false:下电  true:上电
     */
    protected void setPowerState_UHF(boolean power) {
        Intent intent = new Intent("android.intent.extra.EMSH_REQUEST");
        intent.putExtra("cmd", "emsh.REQUEST_SET_POWER_MODE");
        // arg1 is 2 for power on and 0 for power off.
        intent.putExtra("arg1", power ? 2 : 0);
        con.sendBroadcast(intent);
    }
}
