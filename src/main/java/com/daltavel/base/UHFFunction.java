package com.daltavel.base;

/**
 * Operations every UHF module library provides. Per the docs, setters report success as a boolean
 * and mode getters return negative values when the setting can't be used.
 */
public interface UHFFunction {
    /**
     * Memory bank codes for the btMemBank, bank and fbtMemBank arguments: 0 reserved, 1 EPC, 2
     * TID, 3 user. writeTag's docs point to these constants. filterSet's bankModel uses the same 1
     * to 3 numbering.
     */
    public static final int RESERVED = 0;
    public static final int EPC = 1;
    public static final int TID = 2;
    public static final int USR = 3;

    /**
     * 开启盘点
     * @return false:失败(有可能是设备正在盘点中,请调用正确的过滤条件) true:成功
     */
    boolean startInventoryTag();

    /**
     * 设置读卡模式
     * @param mode 模式
     *             1:EPC+TID
     *             2:EPC
     * @param showTid是否显示tid  true:显示 false:不显示
     * @return
     */
    boolean readTagModeSet(int mode, boolean showTid);

    /**
     * 获取读卡模式
     * @return 能正确使用掉盘点函数 发挥设置会大于0 其余则为小于0
     */
    int readTagModeGet();

    /**
     * 获取模组类型
     */
    String getUHFModuleType();

    /**
     * 设置盘点模式(针对不固定频率模块使用)
     * @param type 0 单次  1 连续
     * @return
     */
    boolean slrInventoryModeSet(int type);

    /**
     * 获取盘点模式
     * @return 能正确使用掉盘点函数 发挥设置会大于0 其余则为小于0
     */
    int slrInventoryModelGet();

    /**
     * 设置盘点模式
     * @param type 0 单次  1 连续
     * @param inventoryIsDelayInfo 是否插入固定时间 true:是   false:否
     * @return
     */
    boolean inventoryModelSet(int type, boolean inventoryIsDelayInfo);

    /**
     *获取盘点模式
     * @return 能正确使用掉盘点函数 发挥设置会大于0 其余则为小于0
     */
    int inventoryModelGet();

    /**
     * 获取读取的EPC
     * @return
     */
    String[] readTagFromBuffer();

    /**
     * 停止扫描
     * @return
     */
    boolean stopInventory();

    /**
     * 读标签
     *
     * @param Password    密码(不固定长度)
     * @param btMemBank   访问区域
     * @param btWordAddr  访问地址
     * @param btWordCount 访问长度
     * @param filedate    过滤数据
     * @return
     */
    String readTag(String Password, int btMemBank, int btWordAddr, int btWordCount, String filedate,int fbtMemBank, int filedAdd, int filedCount);

    /**
     * killTag
     *
     * @param accessPassword 密码
     * @param bank           访问区域
     * @param offset         访问地址
     * @param length         访问长度
     * @param filterData     过滤数据
     * @return
     */
    boolean killTag(String accessPassword, int bank, int offset, int length, String filterData);

    /**
     * 锁卡
     *
     * @param btMemBank  锁定区域
     * @param accessPwd  访问密码(不固定长度)
     * @param lockModes  锁定模式
     *                   解锁/加锁 加锁: 0 解锁 1 区域   2
     * @param filterFlag 过滤模式
     * @param filterData 过滤数据m
     * @return
     */
    abstract boolean lockMen(String accessPwd, int btMemBank, int lockModes, int filterFlag, String filterData, int isUnlock);

    /**
     * 解锁
     */
    abstract boolean unlockMen(String accessPwd, int btMemBank, int lockModes, int filterFlag, String filterData, int isUnlock);

    /*
     * @param accessPassword  访问密码
     * @param btMemBank       存储区域编码参考：常量定义
     *                        访问区域
     * @param btWordAddr      起始地址
     * @param btWordCnt       长度
     * @param btData          要写的数据
     * @param fbtMemBank      过滤区域(为空时无需配置此参数)
     * @param filedAdd        过滤起始地址
     * @param filedCount      过滤长度
     * @param filterData      过滤数据
     * @return
     */
    boolean writeTag(String accessPassword, int btMemBank, int btWordAddr, int btWordCnt, String btData, int fbtMemBank, int filedAdd, int filedCount, String filterData);

    /**
     * 设置能量
     * @param value 0:最大， ... ，255：最小值
     * @return
     */
    boolean powerSet(int value);

    /**
     * 获取能量
     * @return 对应电压值250-2500
     */
    int powerGet();

    /**
     * 获取固件版本号
     * @return
     */
    String firmwareVerGet();

    /**
     * 设置单频率
     * @param frequency：频率配置表参考常量设置
     * @return
     */
    boolean frequencyModeSet(int frequency);

    /**
     * 设置扫描的频率范围
     */
    boolean frequenceRange_Set(int hzModel, int[] channel, boolean fre);

    /**
     * 获取频率
     * @return 返回对应的频率模式
     */
    int[] frequenceRange_Get();

    /**
     *获取不带fre的frequencyMode
     * @return
     */
    int frequencyModeGetNotFixedFreq();

    /**
     * 获取频率
     * @return （必须调用非Set方法的值才有效）返回频率的mapping值（与设置一一对应）
     */
    int frequencyModeGet();

    /**
     * 设置session
     * @param sessionValue
     * @return
     */
    boolean sessionModeSet(int sessionValue);

    /**
     * 获取session
     */
    int sessionModeGet();

    /**
     * 获取库版本
     * @return libs库版本
     */
    String getLibVer();

    /**
     * 获取软件版本号
     * @return "软件版本号："
     */
    String hardwareVerGet();

    /**
     * 设置盘点的等待时间
     * @param min 等待时间的最小值
     * @param max 等待时间的最大值
     * @param inventoryWaitTime 如果不是明华的模块 可以随意填写
     * @return
     */
    boolean inventoryWaitTime_Set(int min, int max, boolean inventoryWaitTime);

    /**
     * 获取盘点的等待时间
     * @return 返回值为盘点等待的最小值与最大值
     */
    int[] inventoryWaitTime_Get();

    /**
     * 设置过滤模式
     * @param bankModel 1 EPC  2 TID 3 USR
     * @param offset 数据表起始地址 长度固定（从1开始）
     * @param length 数据表长度 每次只能设置一个长度（从0开始）
     * @param data  过滤数据  16进制格式  不是的可以不用传任何东西
     * @param isMach 是否需要数据匹配  true：匹配  false：不匹配
     * @return
     */
    boolean filterSet(int bankModel,int offset,int length,String data,boolean isMach);

    /**
     * 刷固件
     * @param filePath  固件路径
     * @param phyAddr  物理地址
     * @return   返回值 true或者false
     */
    boolean updateFirmware(String filePath, String phyAddr);

    /**
     * 写数据进epc
     * @return
     */
    boolean writeDataToEpc(String password, int pc, int epc, String targetEpc);
}
