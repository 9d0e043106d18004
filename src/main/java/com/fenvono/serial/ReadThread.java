/*
 * Runs a background loop that reads up to 20 bytes at a time from the input stream held in
 * SerialPortManager's static field and passes each non-empty read to that manager's receive
 * callback. The loop stops when the thread is interrupted, when the stream is null, or when a read
 * throws IOException.
 */
package com.fenvono.serial;

import com.fenvono.ttl_lablelibs.ResponseParser;

import java.io.IOException;

public final class ReadThread extends Thread {

	private SerialPortManager portManager;

	public ReadThread(SerialPortManager portManager) {
		this.portManager = portManager;
	}

	@Override
	public final void run() {
		super.run();
		while (!isInterrupted()) {
			int size;
			try {
				// A new array is made on each pass, so a callback that keeps the array it was
				// given does not see it overwritten by the next read.
				byte[] buffer = new byte[20];
				if (SerialPortManager.mInputStream == null)
					return;
				size = SerialPortManager.mInputStream.read(buffer);
				if (size > 0) {
					ResponseParser.toHexString(buffer, 0, buffer.length);

					if (portManager.recvCallBack != null)
						portManager.recvCallBack.onReceive(buffer);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

	}

}
