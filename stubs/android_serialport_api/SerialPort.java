/*
 * Stand-in for the serial-port library that the code was built against, whose native part can't
 * be had here. It opens the device for reading and writing and sets the line to raw at the given
 * speed with stty.
 */
package android_serialport_api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidParameterException;

public class SerialPort {

    private final InputStream mFileInputStream;
    private final OutputStream mFileOutputStream;

    /**
     * SecurityException when the device can't be opened, InvalidParameterException when stty
     * refuses the speed. Reads and writes go through channels of their own, as a channel's read
     * blocks its writes; a channel is closed even while a read is blocked on it.
     */
    public SerialPort(String path, int baudrate, int flags) {
        FileChannel in;
        FileChannel out;
        try {
            in = FileChannel.open(Paths.get(path), StandardOpenOption.READ);
            out = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new SecurityException("cannot open " + path, e);
        }
        int rc;
        try {
            rc = new ProcessBuilder("stty", "-F", path, "raw", "-echo", String.valueOf(baudrate))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor();
        } catch (IOException | InterruptedException e) {
            rc = -1;
        }
        if (rc != 0) {
            try {
                in.close();
                out.close();
            } catch (IOException ignored) {
            }
            throw new InvalidParameterException("speed " + baudrate + " refused for " + path);
        }
        mFileInputStream = Channels.newInputStream(in);
        mFileOutputStream = Channels.newOutputStream(out);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
