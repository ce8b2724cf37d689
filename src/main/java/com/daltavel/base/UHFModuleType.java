package com.daltavel.base;

/**
 * Chooses the library that getUHFImplSigleInstance builds: MyLib or SLRLib.
 */
public enum  UHFModuleType {
    UM_MODULE,  //明华模块
    SLR_MODULE; //UCODE9 模块
}
