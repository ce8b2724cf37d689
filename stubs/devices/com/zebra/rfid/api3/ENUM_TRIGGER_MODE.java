// Stand-in for the Zebra RFID API3 enum ENUM_TRIGGER_MODE (what the reader's trigger drives): the values the app uses.
package com.zebra.rfid.api3;

public enum ENUM_TRIGGER_MODE { RFID_MODE }
