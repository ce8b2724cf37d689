// Stand-in for the Zebra RFID API3 enum START_TRIGGER_TYPE (when an inventory starts): the values the app uses.
package com.zebra.rfid.api3;

public enum START_TRIGGER_TYPE { START_TRIGGER_TYPE_IMMEDIATE }
