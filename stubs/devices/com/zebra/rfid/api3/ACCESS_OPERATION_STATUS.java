// Stand-in for the Zebra RFID API3 enum ACCESS_OPERATION_STATUS (result of an access operation): the values the app uses.
package com.zebra.rfid.api3;

public enum ACCESS_OPERATION_STATUS { ACCESS_SUCCESS }
