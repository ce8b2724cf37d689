// Stand-in for the Zebra RFID API3 RfidReadEvents: tells that tags wait in the reader's buffer.
package com.zebra.rfid.api3;

public class RfidReadEvents {
}
