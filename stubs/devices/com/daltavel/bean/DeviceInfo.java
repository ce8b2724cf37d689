// Stand-in for the UHF SDK's com.daltavel.bean.DeviceInfo: the process-wide description of the
// handheld's UHF module (device code, power commands, power device and serial port).
package com.daltavel.bean;

public class DeviceInfo {
    private static DeviceInfo instance;

    private String deviceCode;
    private byte[] powerOnCMD = new byte[0];
    private byte[] powerOffCMD = new byte[0];
    private String powerManagerName;
    private String serialPortName;
    private boolean ifHaveTrigger;

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public byte[] getPowerOnCMD() {
        return powerOnCMD;
    }

    public void setPowerOnCMD(byte[] powerOnCMD) {
        this.powerOnCMD = powerOnCMD;
    }

    public byte[] getPowerOffCMD() {
        return powerOffCMD;
    }

    public void setPowerOffCMD(byte[] powerOffCMD) {
        this.powerOffCMD = powerOffCMD;
    }

    public String getPowerManagerName() {
        return powerManagerName;
    }

    public void setPowerManagerName(String powerManagerName) {
        this.powerManagerName = powerManagerName;
    }

    public String getSerialPortName() {
        return serialPortName;
    }

    public void setSerialPortName(String serialPortName) {
        this.serialPortName = serialPortName;
    }

    public boolean isIfHaveTrigger() {
        return ifHaveTrigger;
    }

    public void setIfHaveTrigger(boolean ifHaveTrigger) {
        this.ifHaveTrigger = ifHaveTrigger;
    }
}
