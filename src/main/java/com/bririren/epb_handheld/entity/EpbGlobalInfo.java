/*
 * Static fields hold app-wide pick state; because they are static, they are never serialized.
 */
package com.bririren.epb_handheld.entity;

import java.io.Serializable;

/**
 * 全局信息
 *
 */
public class EpbGlobalInfo implements Serializable {

    public static String PICKMAS_LAST = "";
    public static String PICKMAS_LOC_ID = "";
}
