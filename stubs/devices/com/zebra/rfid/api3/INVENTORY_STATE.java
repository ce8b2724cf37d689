// Stand-in for the Zebra RFID API3 enum INVENTORY_STATE (singulation target): the values the app uses.
package com.zebra.rfid.api3;

public enum INVENTORY_STATE { INVENTORY_STATE_A }
