/*
 * Acts as the printer facade. The single instance comes from geTtl_Factory, which stores the
 * Handler used for results and registers a ResponseParser as the receive callback of the shared
 * SerialPortManager. Callers open the port and then send a label: LabelBegin, then text, barcode,
 * QR or image commands, then Labelend. Each command is built into bytes and written to the static
 * output stream. Printer replies come back through ReadThread and ResponseParser and are posted to
 * the stored Handler.
 */
package com.fenvono.ttl_lablelibs;

import android.graphics.Bitmap;
import android.os.Handler;

import com.fenvono.serial.ReadThread;
import com.fenvono.serial.SerialPortManager;
import com.fenvono.ttl_lablelibs.image.BitmapConverter;
import com.fenvono.ttl_lablelibs.image.ByteUtils;
import com.fenvono.ttl_lablelibs.image.PrinterStatus;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Random;

public class TTL_Factory extends SerialPortManager {

	public static SerialPortManager mMySerialPort;
	public static Handler mcallbackHandler = null;
	public static volatile TTL_Factory ttl_factory;
	public ReadThread mReadThread;
	/**
	 * These are the Message.what codes posted to the handler: 9 reports the connection state and
	 * 25 reports the paper-check result.
	 */
	public final static int CONNECTION_STATE = 9;
	public final static int CHECKPAGE_RESULT = 25;
	public static int randomprintcount = 0;
	/**
	 * Set by Check_Paper on the caller's thread, then read and cleared by ResponseParser on the
	 * reader thread, hence volatile.
	 */
	static volatile boolean ischeckpage = false;

	/**
	 * Counts as connected whenever a port object exists; ClosePort and Disconnect make this false.
	 */
	public boolean isConnection() {
		if (TTL_Factory.mSerialPort != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The handler is replaced on every call, but the instance, the manager, the random count from
	 * 1 to 20 and the callback registration are set up only on the first call, under the class
	 * lock.
	 */
	public static TTL_Factory geTtl_Factory(Handler mcallbackHandler) {
		TTL_Factory.mcallbackHandler = mcallbackHandler;
		synchronized (TTL_Factory.class) {
			if (ttl_factory == null) {
				ttl_factory = new TTL_Factory();
				mMySerialPort = SerialPortManager.getMySerialPort();
				Random random = new Random();
				randomprintcount = random.nextInt(20) + 1;
				DataBack();
			}
		}
		return ttl_factory;
	}

	public void OpenPort(String comName, int bd) {

		try {
			mMySerialPort.openport(comName, bd, mcallbackHandler);
		} catch (InvalidParameterException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

	}

	public void ClosePort() {
		TTL_Factory.closeSerialPort();
	}

	/**
	 * Needs an open port, because mOutputStream is written without a null check. The bytes begin
	 * with ESC @, the ESC/POS initialise command.
	 */
	public void PrintTestPage() {
		byte[] order = new byte[] { 27, 64, 0x12, 0x54 };
		try {
			mOutputStream.write(order);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When no port has been opened the bytes are dropped silently, and a write failure is printed
	 * rather than thrown.
	 */
	public static void PrintByte(byte[] msg) {
		try {
			if (mOutputStream == null)
				return;
			mOutputStream.write(msg, 0, msg.length);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets ischeckpage before sending so that the reply becomes a CHECKPAGE_RESULT message, and
	 * clears waitingStatus so the same reply is not also taken as a status reply. The bytes are
	 * the ESC/POS real-time status request DLE EOT 1.
	 */
	public void Check_Paper() {
		ischeckpage = true;
		PrinterStatus.waitingStatus = false;
		byte[] order = new byte[3];

		order[0] = 0x10;
		order[1] = 0x04;
		order[2] = 0x01;
		try {
			mOutputStream.write(order);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void DataBack() {
		mMySerialPort.MyRecvCallBack(new ResponseParser());
	}

	/**
	 * Sends ESC/POS ESC a n: "3" selects right and "2" selects center. Any other value, including
	 * null, selects left, whose third byte stays 0.
	 */
	public static void Align_Type(String type) {

		byte[] left;
		{
			left = new byte[3];
			int i = 0;
			left[i++] = 0x1B;
			left[i++] = 97;
		}
		byte[] center = new byte[] { 27, 'a', 1 };
		byte[] right = new byte[] { 27, 'a', 2 };
		byte[] order = left;
		if (type != null) {
			if (type.equals("3"))
				order = right;
			else if (type.equals("2"))
				order = center;
		}
		TTL_Factory.PrintByte(order);
	}

	/**
	 * Sends GS V 'A' followed by a fourth byte that stays zero.
	 */
	public void PaperCut() {
		byte[] order = new byte[4];

		int j = 0;
		{
			order[j++] = 0x1D;
			order[j++] = 'V';
			order[j++] = 'A';
		}
		try {
			mOutputStream.write(order);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends 12 bytes: head, a 0x01 parameter, four zero gap bytes, width and height low byte first
	 * (w = 400 gives 0x90, 0x01), and a zero cut byte.
	 */
	public void LabelBegin(int w, int h) {
		byte[] order = new byte[12];
		int i = 0;
		{
			order[i++] = 0x1A;
			order[i++] = '[';

			order[i++] = 0x01;
			// 标签间隙
			order[i++] = 0;
			order[i++] = 0;
			order[i++] = 0;
			order[i++] = 0;
			// 标签的长宽
			order[i++] = (byte) w;
			order[i++] = (byte) (w >> 8);
			order[i++] = (byte) h;
			order[i++] = (byte) (h >> 8);
			// 标签切割坐标
			order[i++] = 0;
		}
		TTL_Factory.PrintByte(order);
	}

	// 生成二维码
	public void LabelQRCode(int x, int y,

			int mWidth, int mECLevel, String msg) {

		byte[] data = ResponseParser.buildQrCode(x, y, mWidth, mECLevel, msg);
		PrintByte(data);
	}

	// 文本
	public void LableText(int x, int y,

			int WidFont, int HeiFont, String msg) {

		byte[] data = ResponseParser.buildText(x, y, WidFont, HeiFont, msg);
		PrintByte(data);
	}

	// 图像生成
	public void LableImage2(int x, int y,

			int width, Bitmap img) {
		// The target width, rounded up to a multiple of 8. For width 100, w = 104.
		int w = (width + 7) / 8 << 3;
		// The height scaled to keep the aspect ratio, rounded up to a multiple of 8. A
		// 200x100 image gives 100*104/200 = 52, then 56.
		int h = img.getHeight() * w / img.getWidth();
		h = (h + 7) / 8 << 3;
		// A bitmap that is already w pixels wide is not scaled, which is why the width and height
		// are read again from the image after padding.
		if (img.getWidth() != w) {
			img = BitmapConverter.scaleBitmap(img, w, h);
		}

		img = BitmapConverter.padWidthTo8(img, 8, 1, 0xffffffff);
		w = img.getWidth();
		h = img.getHeight();

		byte[] print_data = BitmapConverter.getBitmapBits(img);
		byte[] bs = ResponseParser.buildBitmap(x, y, w, h, 0x1100, print_data);
		PrintByte(bs);
	}

	/**
	 * The width is rounded up to a multiple of 8 (100 becomes 104), the bitmap is scaled to that
	 * size, turned to grayscale, thresholded at the mean and packed 8 pixels per byte, then sent
	 * with mode 0.
	 */
	public void LableImage(int x, int y,

			int width, int height, Bitmap bitmap) {
		// width must be the multiples of 8

		int pixelWidth = ((width + 7) / 8) * 8;

		int[] pixelsRes = new int[pixelWidth * height];

		bitmap = BitmapConverter.scaleBitmap(bitmap, pixelWidth, height);
		bitmap.getPixels(pixelsRes, 0, pixelWidth, 0, 0, pixelWidth, height);

		byte[] graData = BitmapConverter.toGrayscale(pixelsRes);

		boolean[] output = new boolean[pixelWidth * height];
		BitmapConverter.thresholdByMean(pixelWidth, height, graData, output);

		byte[] btmap = BitmapConverter.packBits(pixelWidth, height, output);

		byte[] data = ResponseParser.buildBitmap(x, y, pixelWidth, height, 0,
				btmap);
		PrintByte(data);
	}

	// 生成一维码
	// pHRIPos 文字的打印位置
	public void LableBarcode(int x, int y, int unkonw,

			int pHRIPos, int pLinearMapMode, String pLinearMapData) {

		byte[] data = ResponseParser.buildBarcode(x, y, 12, unkonw, pHRIPos,
				pLinearMapMode, pLinearMapData);

		PrintByte(data);
	}

	// 1维条码
	public void LableBarcode(int x, int y, int module_width, int unkonw,

			int pHRIPos, int pLinearMapMode, String pLinearMapData) {

		byte[] data = ResponseParser.buildBarcode(x, y, module_width, unkonw,
				pHRIPos, pLinearMapMode, pLinearMapData);

		PrintByte(data);
	}

	/**
	 * Only the six parameter bytes are written: 1A 5D 00 1A 4F 00.
	 */
	public void Labelend() {
		byte[] head = new byte[4];

		int j = 0;
		{
			head[j++] = 0x1D;
			head[j++] = 'V';
			head[j++] = 'A';
		}
		byte[] parameter = new byte[6];
		j = 0;
		{
			parameter[j++] = 0x1A;
			parameter[j++] = 0x5D;
			parameter[j++] = 0;
			parameter[j++] = 0x1A;
			parameter[j++] = 0x4F;
			parameter[j++] = 0;
		}
		byte[] data = ByteUtils.concatenate(new byte[][] { parameter });
		PrintByte(data);
	}

	/**
	 * Does the same thing as ClosePort.
	 */
	public void Disconnect() {
		TTL_Factory.closeSerialPort();
	}
}
