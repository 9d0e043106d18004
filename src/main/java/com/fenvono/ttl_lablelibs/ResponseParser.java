/*
 * Encodes label-printer commands (barcode, bitmap, QR code, text) as byte arrays for TTL_Factory
 * to write to the port, and reads the printer's replies as the receive callback that ReadThread
 * calls. Coordinates and sizes are written as two bytes, low byte first. Strings are encoded in
 * GBK and followed by a terminating zero. A reply goes to a check-paper result message or to a
 * PrinterStatus wake-up, depending on static flags that TTL_Factory and PrinterStatus set
 * beforehand.
 */
package com.fenvono.ttl_lablelibs;

import android.os.Message;

import com.fenvono.serial.ReceiveCallBack;
import com.fenvono.ttl_lablelibs.image.ByteUtils;
import com.fenvono.ttl_lablelibs.image.PrinterStatus;

import java.io.UnsupportedEncodingException;

public class ResponseParser implements ReceiveCallBack {

	/**
	 * The array holds an 11-byte header, the GBK data and a trailing zero. For data "123" that is
	 * 15 bytes, and x = 300 is written as 0x2C, 0x01.
	 */
	public static byte[] buildBarcode(int x, int y, int module_width, int unknow2,
									  int HRI, int type, String data) {

		byte[] b = null;
		try {
			b = data.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 11 counts the bytes written before the data: 2 head bytes, 1 parameter byte, 4 position
		// bytes, then module width, unknow2, HRI and type.
		int len = b.length + 11 + 1;
		byte[] res = new byte[len];
		int j = 0;
		{
			// head
			res[j++] = 0x1A;
			res[j++] = 0x30;

			// parameter
			res[j++] = 0x00;
			// 显示的位置
			res[j++] = (byte) x;
			res[j++] = (byte) (x >> 8);
			res[j++] = (byte) y;
			res[j++] = (byte) (y >> 8);
			res[j++] = (byte) module_width;
			res[j++] = (byte) unknow2;
			// 文字的打印位置
			res[j++] = (byte) HRI;
			// 条码类型
			res[j++] = (byte) type;

			// data
			ByteUtils.copyBytes(b, 0, res, j, b.length);
			j += b.length;

			// end
			res[j++] = 0x00;
		}
		return res;
	}

	/**
	 * 打印数组
	 */
	public static byte[] buildBitmap(int x, int y, int width,
									 int height, int pLinearMapMode, byte[] print_data) {

		// The packed size: 384x100 gives 4800 bytes, 4813 in total.
		int dataLen = (width * height) / 8;
		// 共13个头
		byte[] data = new byte[player_cmd_labelbitmap_len + dataLen];
		int j = 0;
		data[j++] = 0x1A;
		data[j++] = 0x21;
		data[j++] = 0x01;
		data[j++] = (byte) x;
		data[j++] = (byte) (x >> 8);
		data[j++] = (byte) y;
		data[j++] = (byte) (y >> 8);
		data[j++] = (byte) width;
		data[j++] = (byte) (width >> 8);
		data[j++] = (byte) height;
		data[j++] = (byte) (height >> 8);
		// The mode is written as two bytes, low byte first; the 0x1100 passed by LableImage2
		// becomes 0x00 then 0x11.
		data[j++] = (byte) pLinearMapMode;
		data[j++] = (byte) (pLinearMapMode >> 8);

		// print_data must be at most dataLen bytes, or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(print_data, 0, data, player_cmd_labelbitmap_len,
				print_data.length);

		return data;
	}

	/**
	 * Uses the same 11-byte header plus data plus terminator layout as buildBarcode, but the
	 * module width comes before the position here.
	 */
	public static byte[] buildQrCode(int x, int y,

									 int mWidth, int mECLevel, String msg) {
		byte[] b = null;
		try {
			b = msg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int len = b.length + 11 + 1;
		byte[] res = new byte[len];
		int j = 0;
		{
			// head
			res[j++] = 0x1A;
			res[j++] = 0x31;

			// parameter
			res[j++] = 0x00;
			res[j++] = (byte) mWidth;
			res[j++] = 2;
			// 显示的位置
			res[j++] = (byte) x;
			res[j++] = (byte) (x >> 8);

			res[j++] = (byte) y;
			res[j++] = (byte) (y >> 8);
			res[j++] = 4;
			res[j++] = (byte) mECLevel;

			// data
			ByteUtils.copyBytes(b, 0, res, j, b.length);
			j += b.length;

			// end
			res[j++] = 0x00;
		}
		return res;
	}

	/**
	 * Uses the same 11-byte header, GBK data and zero terminator layout as the other builders.
	 */
	public static byte[] buildText(int x, int y,

								   int WidFont, int HeiFont, String msg) {
		byte[] b = null;
		try {
			b = msg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int len = b.length + 11 + 1;
		byte[] res = new byte[len];
		int j = 0;
		{
			// head
			res[j++] = 0x1A;
			res[j++] = 0x54;

			// parameter
			res[j++] = 0x01;
			// 显示的位置
			res[j++] = (byte) x;
			res[j++] = (byte) (x >> 8);
			res[j++] = (byte) y;
			res[j++] = (byte) (y >> 8);
			res[j++] = 0x00;
			res[j++] = 0x60;
			// Only a height of exactly 1 sets 0x10; every other value writes 0x00.
			if (HeiFont == 1) {
				res[j++] = 0x10;
			} else {
				res[j++] = 0x00;
			}
			// Widths 2 to 6 repeat the digit in both nibbles (3 gives 0x33), 12 and 20 give 0x12
			// and 0x20, and any other value, including 1, gives 0x11.
			if (WidFont == 2) {
				res[j++] = 0x22;
			} else if (WidFont == 3) {
				res[j++] = 0x33;
			} else if (WidFont == 4) {
				res[j++] = 0x44;
			} else if (WidFont == 5) {
				res[j++] = 0x55;
			} else if (WidFont == 6) {
				res[j++] = 0x66;
			} else if (WidFont == 12) {
				res[j++] = 0x12;
			} else if (WidFont == 20) {
				res[j++] = 0x20;
			} else {
				res[j++] = 0x11;
			}

			// data
			ByteUtils.copyBytes(b, 0, res, j, b.length);
			j += b.length;

			// end
			res[j++] = 0x00;
		}
		return res;
	}

	/**
	 * Package-private, so only this package can create it; TTL_Factory registers one instance as
	 * the receive callback.
	 */
	ResponseParser() {
	}

	/**
	 * Equals the 13 header bytes that buildBitmap writes before the pixel data.
	 */
	private final static byte player_cmd_labelbitmap_len = 13;

	/**
	 * Runs on the reader thread. When a check-paper request is pending, the first two bytes are
	 * turned into hex: 0x12 0x00 gives "12 00", which contains none of "1A", "0C" or "50", so arg1
	 * is 1. Clearing the flag makes only the first reply after Check_Paper count.
	 */
	@Override
	public void onReceive(byte[] response) {
		toHexString(response, 0, 2);
		if (TTL_Factory.ischeckpage) {
			String str = toHexString(response, 0, 2);
			Message res = new Message();
			res.what = TTL_Factory.CHECKPAGE_RESULT;
			if (str.indexOf("1A") < 0 && str.indexOf("0C") < 0
					&& str.indexOf("50") < 0) {
				res.arg1 = 1;
			} else {
				res.arg1 = 0;
			}
			if (TTL_Factory.mcallbackHandler != null)
				TTL_Factory.mcallbackHandler.sendMessage(res);
			TTL_Factory.ischeckpage = false;
		}

		// The flag is cleared before notifyStatus so that a later reply is not handled as a status
		// reply too.
		if (PrinterStatus.waitingStatus) {
			PrinterStatus.waitingStatus = false;
			toHexString(response, 0, 12);
			PrinterStatus.notifyStatus();
		}
	}

	/**
	 * Formats the first len bytes as two uppercase hex digits each. The space rule checks the
	 * array length, not len, so a 20-byte buffer with len 2 gives "1A 05 " with a trailing space.
	 */
	public static String toHexString(byte[] byteArray, int start, int len) {
		final StringBuffer hexString = new StringBuffer(2 * byteArray.length);

		for (int i = 0; i < len; i++) {

			if ((byteArray[i] & 0xFF) < 0x10)

				hexString.append("0");

			hexString.append(Long.toString(byteArray[i] & 0xFF, 16));
			if (i < byteArray.length - 1) {
				hexString.append(" ");
			}
		}

		return hexString.toString().toUpperCase();
	}

}
