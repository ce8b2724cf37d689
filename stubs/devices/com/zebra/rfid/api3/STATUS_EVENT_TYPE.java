// Stand-in for the Zebra RFID API3 enum STATUS_EVENT_TYPE (kind of status event): the values the app uses.
package com.zebra.rfid.api3;

public enum STATUS_EVENT_TYPE { HANDHELD_TRIGGER_EVENT }
