// Stand-in for the Zebra RFID API3 enum SESSION (Gen2 session): the values the app uses.
package com.zebra.rfid.api3;

public enum SESSION { SESSION_S0 }
