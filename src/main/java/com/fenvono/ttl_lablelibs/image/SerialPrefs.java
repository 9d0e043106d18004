package com.fenvono.ttl_lablelibs.image;

/**
 * The stored serial settings: the device's name under /dev and the baud rate as a decimal string,
 * null while nothing is stored.
 */
public class SerialPrefs {

	private static String comName = null;
	private static String baudRate = null;

	public static String getComName() {
		return comName;
	}

	public static void setComName(String comName) {
		SerialPrefs.comName = comName;
	}

	public static String getBaudRate() {
		return baudRate;
	}

	public static void setBaudRate(String baudRate) {
		SerialPrefs.baudRate = baudRate;
	}
}
