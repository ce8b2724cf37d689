// Stand-in for the Zebra RFID API3 enum STOP_TRIGGER_TYPE (when an inventory stops): the values the app uses.
package com.zebra.rfid.api3;

public enum STOP_TRIGGER_TYPE { STOP_TRIGGER_TYPE_IMMEDIATE }
