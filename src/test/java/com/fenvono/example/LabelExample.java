/*
 * Drives the factory as an app would: open the port, draw a label with text, a QR code, a barcode
 * and a 32x32 image, then ask for the paper state. The handler's messages arrive on its own looper
 * thread, so a latch carries the paper result back to the test thread. The test waits at most
 * three seconds for that result before closing.
 */
package com.fenvono.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenvono.ttl_lablelibs.TTL_Factory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints one label as an app would, on the port named by -Dport (default ttyPRN). Left out of the
 * test run: mvn -q test -Dtest=LabelExample -Dport=ttyPRN, with stubs/printer.py running.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelExample {

	@Test
	public void printLabel() throws Exception {
		String port = System.getProperty("port", "ttyPRN");
		CountDownLatch paperChecked = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("app");
		thread.start();
		// The callback runs on the app thread and returns true, marking every message handled.
		Handler handler = new Handler(thread.getLooper(), msg -> {
			if (msg.what == TTL_Factory.CONNECTION_STATE)
				System.out.println("CONNECTION_STATE arg1=" + msg.arg1);
			else if (msg.what == TTL_Factory.CHECKPAGE_RESULT) {
				System.out.println("CHECKPAGE_RESULT arg1=" + msg.arg1);
				paperChecked.countDown();
			}
			return true;
		});

		TTL_Factory factory = TTL_Factory.geTtl_Factory(handler);
		factory.OpenPort(port, 115200);
		// When the port won't open, the test prints the reason and returns without failing,
		// quitting the thread first.
		if (!factory.isConnection()) {
			System.out.println("could not connect to /dev/" + port);
			thread.quitSafely();
			return;
		}

		// Dark 4-pixel bands on the top and left edges plus the diagonal, on white, so the packed
		// image is plainly not blank.
		Bitmap logo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				logo.setPixel(x, y, x < 4 || y < 4 || x == y ? Color.BLACK : Color.WHITE);

		factory.LabelBegin(384, 240);
		factory.LableText(16, 16, 2, 1, "TTL label");
		factory.LabelQRCode(16, 80, 4, 1, "https://example.com");
		factory.LableBarcode(200, 80, 2, 2, 73, "123456");
		factory.LableImage(200, 180, 32, 32, logo);
		factory.Labelend();

		factory.Check_Paper();
		// The port is closed after at most three seconds, whether or not the paper reply came.
		paperChecked.await(3, TimeUnit.SECONDS);
		factory.ClosePort();
		thread.quitSafely();
	}
}
