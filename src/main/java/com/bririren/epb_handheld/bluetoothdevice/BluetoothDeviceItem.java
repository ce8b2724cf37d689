/*
 * Serializable pair of name and address strings, each defaulting to an empty string.
 */
package com.bririren.epb_handheld.bluetoothdevice;

import java.io.Serializable;

public class BluetoothDeviceItem implements Serializable {
	public String sNAME = "";
	public String sADDRESS = "";
}
