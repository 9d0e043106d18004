package com.fenvono.serial;

/**
 * Takes the buffer of each read of the open port.
 */
public interface ReceiveCallBack {
	void onReceive(byte[] response);
}
