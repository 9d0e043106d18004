/*
 * Opens one serial port and keeps it, together with its input and output streams, in static fields
 * that all instances share, including the TTL_Factory subclass and ReadThread. A single manager
 * instance comes from getMySerialPort. openport opens the port, starts a ReadThread when the input
 * stream has changed, and reports success or failure to a Handler. closeSerialPort clears the port
 * so that the next open call creates a new one.
 */
package com.fenvono.serial;

import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.fenvono.ttl_lablelibs.TTL_Factory;
import com.fenvono.ttl_lablelibs.image.PrinterStatus;
import com.fenvono.ttl_lablelibs.image.SerialPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class SerialPortManager {
    /**
     * These fields are static, so every instance and every subclass shares one port and one pair
     * of streams.
     */
    public static SerialPort mSerialPort;
    public static OutputStream mOutputStream;
    public static InputStream mInputStream;
    public ReadThread mReadThread;

    ReceiveCallBack recvCallBack = null;

    /**
     * getMySerialPort takes the class lock on every call and creates the instance only the first
     * time.
     */
    public static volatile SerialPortManager myserialPort;

    public static SerialPortManager getMySerialPort() {
        synchronized (SerialPortManager.class) {
            if (myserialPort == null) {
                myserialPort = new SerialPortManager();
            }
            return myserialPort;

        }
    }

    /**
     * Reports the outcome to the handler as a message with what = CONNECTION_STATE: arg1 is 1 when
     * the port opened and 0 when a SecurityException, InvalidParameterException or IOException was
     * caught.
     */
    public void openport(String comName, int bd, Handler mcallbackHandler) {
        Message msg;
        try {
            // Holds the stream from before the call so it can be compared with the stream of the
            // port that getSerialPort returns. That call keeps an existing port and ignores
            // comName and bd.
            InputStream reading = mInputStream;
            mOutputStream = (mSerialPort = getSerialPort(comName, bd)).getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            // A port that is already open keeps its one reader.
            if (mInputStream != reading) {
                mReadThread = new ReadThread(this);
                mReadThread.start();
            }
            msg = new Message();
            msg.what = TTL_Factory.CONNECTION_STATE;
            msg.arg1 = 1;
            mcallbackHandler.sendMessage(msg);
            PrinterStatus.init();
        } catch (SecurityException e) {
            msg = new Message();
            msg.what = TTL_Factory.CONNECTION_STATE;
            msg.arg1 = 0;
            mcallbackHandler.sendMessage(msg);
        } catch (InvalidParameterException e) {
            msg = new Message();
            msg.what = TTL_Factory.CONNECTION_STATE;
            msg.arg1 = 0;
            mcallbackHandler.sendMessage(msg);
        } catch (IOException e) {
            msg = new Message();
            msg.what = TTL_Factory.CONNECTION_STATE;
            msg.arg1 = 0;
            mcallbackHandler.sendMessage(msg);
            e.printStackTrace();
        }
    }

    /**
     * Opens the port lazily from saved preferences only when both the name and the baud rate are
     * set, and otherwise opens /dev/ttySAC0 at 115200. A baud string that is not numeric makes
     * parseInt throw NumberFormatException.
     */
    public SerialPort getSerialPort() {
        if (mSerialPort == null) {
            if (SerialPrefs.getBaudRate() != null && SerialPrefs.getComName() != null)
                mSerialPort = new SerialPort("/dev/" + SerialPrefs.getComName(), Integer.parseInt(SerialPrefs.getBaudRate()), 0);
            else
                mSerialPort = new SerialPort("/dev/ttySAC0", 115200, 0);
        }
        return mSerialPort;
    }

    /**
     * Uses the arguments only when comName is non-null and bd is positive: ("ttyS1", 9600) opens
     * /dev/ttyS1 at 9600, while (null, 9600) opens /dev/ttySAC0 at 115200. Once a port exists, it
     * is returned whatever the arguments are.
     */
    public static SerialPort getSerialPort(String comName, int bd) {
        if (mSerialPort == null) {
            if (comName != null && bd > 0)
                mSerialPort = new SerialPort("/dev/" + comName, bd, 0);
            else
                mSerialPort = new SerialPort("/dev/ttySAC0", 115200, 0);
        }
        return mSerialPort;
    }

    /**
     * Only the port field is cleared and the stream fields are left as they are. On the next
     * openport the new port's stream therefore differs from the stored one, and a new reader is
     * started.
     */
    public static void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    /**
     * ReadThread reads this field on every non-empty read, so replacing it takes effect on the
     * next read, and setting null stops delivery.
     */
    public void MyRecvCallBack(ReceiveCallBack recvCallBack) {
        this.recvCallBack = recvCallBack;
    }
}
