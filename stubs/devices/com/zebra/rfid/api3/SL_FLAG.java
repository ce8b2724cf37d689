// Stand-in for the Zebra RFID API3 enum SL_FLAG (Gen2 SL flag): the values the app uses.
package com.zebra.rfid.api3;

public enum SL_FLAG { SL_ALL }
