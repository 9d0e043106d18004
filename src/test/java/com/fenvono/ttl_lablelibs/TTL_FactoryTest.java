/*
 * Checks the factory by comparing the bytes that reach a printer process on /dev/ttyPRNtest, read
 * as hex, with expected frames, and by reading the messages the factory posts to a handler. Each
 * test gets a new printer answering status 12, plus a handler thread that copies each message into
 * a queue. tearDown closes the port, clears the stored settings and stops both. open() is the
 * connect path most tests start from: it expects CONNECTION_STATE 1 and the status request 10 04
 * 01. Consuming those bytes there means later take() calls see only each command's own bytes.
 */
package com.fenvono.ttl_lablelibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenvono.serial.SerialPortManager;
import com.fenvono.ttl_lablelibs.image.SerialPrefs;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTL_FactoryTest {

	private Printer printer;
	private HandlerThread thread;
	private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
	private TTL_Factory factory;

	@Before
	public void setUp() throws Exception {
		printer = new Printer("12");
		thread = new HandlerThread("app");
		thread.start();
		// The copy is needed because the looper recycles a message once the callback returns; add
		// returns true, so each message counts as handled.
		factory = TTL_Factory.geTtl_Factory(new Handler(thread.getLooper(), msg -> messages.add(Message.obtain(msg))));
	}

	@After
	public void tearDown() throws Exception {
		factory.ClosePort();
		// The stored settings are static, so storedPortIsOpened would otherwise leak into the next
		// test.
		SerialPrefs.setComName(null);
		SerialPrefs.setBaudRate(null);
		printer.stop();
		thread.quit();
	}

	/** arg1 of the next message of that kind. */
	private int next(int what) throws InterruptedException {
		// Messages of other kinds are dropped; the search fails only once the queue stays empty
		// for three seconds.
		for (Message msg; (msg = messages.poll(3, TimeUnit.SECONDS)) != null;)
			if (msg.what == what)
				return msg.arg1;
		throw new AssertionError("no message " + what);
	}

	private void open() throws InterruptedException {
		factory.OpenPort(Printer.NAME, 115200);
		assertEquals(1, next(TTL_Factory.CONNECTION_STATE));
		assertEquals("10 04 01", printer.take(3));
	}

	@Test
	public void connect() throws Exception {
		open();
		assertTrue(factory.isConnection());
	}

	@Test
	public void connectFailsOnMissingDeviceOrRefusedSpeed() throws Exception {
		factory.OpenPort("ttyNONE", 115200);
		assertEquals(0, next(TTL_Factory.CONNECTION_STATE));
		assertFalse(factory.isConnection());
		// The device exists, but stty refuses this speed, so the state is still 0.
		factory.OpenPort(Printer.NAME, 12345);
		assertEquals(0, next(TTL_Factory.CONNECTION_STATE));
		assertFalse(factory.isConnection());
	}

	@Test
	public void closeAndReopen() throws Exception {
		open();
		factory.ClosePort();
		assertFalse(factory.isConnection());
		open();
		factory.Disconnect();
		assertFalse(factory.isConnection());
	}

	@Test
	public void storedPortIsOpened() throws Exception {
		SerialPrefs.setComName(Printer.NAME);
		SerialPrefs.setBaudRate("9600");
		// With settings stored, the test expects the manager to open ttyPRNtest at 9600, and
		// OpenPort on a missing device then still connects.
		assertNotNull(SerialPortManager.getMySerialPort().getSerialPort());
		factory.OpenPort("ttyNONE", 115200);
		assertEquals(1, next(TTL_Factory.CONNECTION_STATE));
		assertEquals("10 04 01", printer.take(3));
	}

	@Test
	public void label() throws Exception {
		open();
		factory.LabelBegin(384, 240);
		// 384 is 0x0180, sent low byte first as 80 01; 240 goes out as F0 00.
		assertEquals("1A 5B 01 00 00 00 00 80 01 F0 00 00", printer.take(12));
		factory.LableText(0, 0, 2, 1, "AB");
		// The text goes out as its bytes 41 42 with a closing 00.
		assertEquals("1A 54 01 00 00 00 00 00 60 10 22 41 42 00", printer.take(14));
		factory.LabelQRCode(8, 16, 4, 1, "Q");
		// x 8 and y 16 go out as 08 00 and 10 00; Q is 51, then 00.
		assertEquals("1A 31 00 04 02 08 00 10 00 04 01 51 00", printer.take(13));
		factory.LableBarcode(1, 2, 3, 2, 73, "12");
		assertEquals("1A 30 00 01 00 02 00 0C 03 02 49 31 32 00", printer.take(14));
		factory.LableBarcode(1, 2, 5, 3, 2, 73, "12");
		// Only the byte after the coordinates differs: 0C from the six-argument call, 05 from this
		// call's third argument; 73 is 49.
		assertEquals("1A 30 00 01 00 02 00 05 03 02 49 31 32 00", printer.take(14));
		factory.Labelend();
		assertEquals("1A 5D 00 1A 4F 00", printer.take(6));
	}

	@Test
	public void images() throws Exception {
		open();
		Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 1, Color.BLACK);
		factory.LableImage(0, 0, 16, 2, bitmap);
		// Rows are two bytes: pixel 0 sets the high bit (80 00); pixel 9 lands in byte 9/8=1 as
		// 0x80>>1, giving 00 40.
		assertEquals("1A 21 01 00 00 00 00 10 00 02 00 00 00 80 00 00 40", printer.take(17));
		factory.LableImage2(0, 0, 16, bitmap);
		// Same bitmap; only the byte before the image data changes, 00 to 11.
		assertEquals("1A 21 01 00 00 00 00 10 00 02 00 00 11 80 00 00 40", printer.take(17));
	}

	@Test
	public void printerCommands() throws Exception {
		open();
		factory.PrintTestPage();
		assertEquals("1B 40 12 54", printer.take(4));
		factory.PaperCut();
		assertEquals("1D 56 41 00", printer.take(4));
		TTL_Factory.Align_Type("2");
		TTL_Factory.Align_Type("3");
		TTL_Factory.Align_Type(null);
		// "2" gives 01, "3" gives 02, and null gives 00.
		assertEquals("1B 61 01 1B 61 02 1B 61 00", printer.take(9));
		TTL_Factory.PrintByte(new byte[] { 1, 2 });
		assertEquals("01 02", printer.take(2));
		factory.ClosePort();
		TTL_Factory.PrintByte(new byte[] { 3 });
		// open() expects 10 04 01 first, so the 03 sent while closed never reached the printer.
		open();
	}

	@Test
	public void checkPaper() throws Exception {
		open();
		factory.Check_Paper();
		assertEquals("10 04 01", printer.take(3));
		assertEquals(1, next(TTL_Factory.CHECKPAGE_RESULT));
		factory.ClosePort();
		printer.stop();
		// A printer answering 1A instead must report 0.
		printer = new Printer("1A");
		open();
		factory.Check_Paper();
		assertEquals(0, next(TTL_Factory.CHECKPAGE_RESULT));
	}

	@Test
	public void statusAtConnectWaitsBounded() throws Exception {
		Instant start = Instant.now();
		open();
		assertTrue(Duration.between(start, Instant.now()).toMillis() < 800);
		factory.ClosePort();
		// SIGSTOP freezes the printer so no status reply comes; OpenPort then returns only after
		// the one-second wait in PrinterStatus.init.
		printer.signal("STOP");
		start = Instant.now();
		factory.OpenPort(Printer.NAME, 115200);
		long waited = Duration.between(start, Instant.now()).toMillis();
		printer.signal("CONT");
		assertTrue(waited >= 900 && waited < 3000);
		// The connection still succeeds without a status reply.
		assertEquals(1, next(TTL_Factory.CONNECTION_STATE));
	}

	@Test
	public void receiveCallBackGetsEachRead() throws Exception {
		LinkedBlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
		SerialPortManager.getMySerialPort().MyRecvCallBack(reads::add);
		try {
			open();
			byte[] read = reads.poll(3, TimeUnit.SECONDS);
			assertEquals(20, read.length);
			assertEquals(0x12, read[0]);
		} finally {
			// The parser is put back even on failure, so later tests keep their CHECKPAGE_RESULT
			// messages.
			SerialPortManager.getMySerialPort().MyRecvCallBack(new ResponseParser());
		}
	}
}
