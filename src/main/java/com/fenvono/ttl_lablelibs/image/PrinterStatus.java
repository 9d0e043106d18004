package com.fenvono.ttl_lablelibs.image;

import com.fenvono.serial.SerialPortManager;

import java.io.IOException;

/**
 * The status request at connect: init() asks the printer for its real-time status and waits, at
 * most about a second, until ResponseParser takes the reply and calls notifyStatus().
 */
public class PrinterStatus {

	public static volatile boolean waitingStatus = false;
	private static final Object lock = new Object();

	public static void init() throws IOException {
		synchronized (lock) {
			waitingStatus = true;
			SerialPortManager.mOutputStream.write(new byte[] { 0x10, 0x04, 0x01 });
			try {
				if (waitingStatus)
					lock.wait(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			waitingStatus = false;
		}
	}

	public static void notifyStatus() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
