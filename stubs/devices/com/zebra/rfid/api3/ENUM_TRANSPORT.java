// Stand-in for the Zebra RFID API3 enum ENUM_TRANSPORT (transport of the readers listed): the values the app uses.
package com.zebra.rfid.api3;

public enum ENUM_TRANSPORT { BLUETOOTH }
