// Stand-in for the Zebra RFID API3 enum ACCESS_OPERATION_CODE (access operation a tag report belongs to): the values the app uses.
package com.zebra.rfid.api3;

public enum ACCESS_OPERATION_CODE { ACCESS_OPERATION_NONE, ACCESS_OPERATION_READ }
