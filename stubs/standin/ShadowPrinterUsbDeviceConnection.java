/*
 * Host stand-in for a USB printer's bulk transfers under Robolectric, whose UsbDeviceConnection
 * writes every bulk transfer outward. This shadow, on Robolectric's own, sends OUT transfers to
 * the attached stand-in printer and fills IN transfers from what it answered.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowPrinterUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private static volatile StandInPrinter printer;
    private PipedOutputStream toPrinter;
    private PipedInputStream fromPrinter;

    public static void attach(StandInPrinter standInPrinter) {
        printer = standInPrinter;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        try {
            toPrinter = new PipedOutputStream();
            PipedOutputStream answers = new PipedOutputStream();
            fromPrinter = new PipedInputStream(answers);
            printer.serve(new PipedInputStream(toPrinter), answers);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        try {
            toPrinter.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toPrinter.write(buffer, offset, length);
                return length;
            }
            // A timeout of 0 here polls once and returns -1 if nothing has arrived, whereas
            // Android treats 0 as no limit.
            long end = System.currentTimeMillis() + timeout;
            while (fromPrinter.available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            int available = Math.min(fromPrinter.available(), length);
            return available > 0 ? fromPrinter.read(buffer, offset, available) : -1;
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }
}
