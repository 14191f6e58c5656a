/*
 * Opens a USB accessory chosen by port name, wraps its file descriptor in input and output
 * streams, and starts a ReaderThread that is handed this port. Several fields are package-visible
 * so that thread and the UsbStatusReader built from this port can reach them; receiveBuffer,
 * guarded by readLock, is what readPort drains. Status queries and checked blocks go through a
 * UsbStatusReader and CheckedBlockHandler created on each open and cleared on close, so those
 * calls need an open port. writePort reopens a closed port itself, while closePort releases
 * streams, descriptor and thread in a fixed order.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UsbAccessoryPort extends StarIOPort {

    // one open retry on Android 9 and below.
    private final int openRetries;
    private Context context;
    private Thread readerThread;
    /**
     * Makes open and closePort return early when repeated.
     */
    boolean isOpen;
    FileInputStream inputStream;
    private FileOutputStream outputStream;
    final Object readLock = new Object();
    /**
     * Bytes queue in arrival order; readPort removes them from the head.
     */
    final List<Byte> receiveBuffer = new ArrayList<>();
    private String portName, portSettings;
    /**
     * Both extra timeouts start equal to timeoutMillis and change only through their setters.
     */
    private int timeoutMillis, endCheckedBlockTimeoutMillis, holdPrintTimeoutMillis;
    private StatusQuerier statusQuerier;
    private CheckedBlockController checkedBlockController;
    private ParcelFileDescriptor parcelFd;

    UsbAccessoryPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        openRetries = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? 1 : 0;

        // This thread is never started: open replaces it before starting, so closePort joins only
        // a thread that open started.
        readerThread = new ReaderThread(this);

        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
        endCheckedBlockTimeoutMillis = this.timeoutMillis;
        holdPrintTimeoutMillis = this.timeoutMillis;
        this.context = context;
        // Opening in the constructor means a missing device or denied permission makes
        // construction throw.
        open();
    }

    private void writeBytes(byte[] bytes, int offset, int length) throws IOException {
        outputStream.write(bytes, offset, length);
    }

    /**
     * The accessory is looked up by port name on every open, and each failure stage throws its own
     * message.
     */
    public void open() throws StarIOPortException {
        if (isOpen) {
            return;
        }

        UsbAccessory accessoryToOpen = (new UsbAccessoryEnumerator(this.context)).findAccessory(this.portName);
        if (accessoryToOpen != null) {
            /*
             * Check for permission before trying to open accessory. This is just an extra check.
             */
            UsbPermissionChecker permissionChecker = new UsbPermissionChecker(this.context);
            if (permissionChecker.hasPermission(accessoryToOpen)) {

                UsbManager systemService = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
                if (systemService != null) {

                    int tries = 0;
                    ParcelFileDescriptor parcelFileDescriptor = systemService.openAccessory(accessoryToOpen);
                    // Retries only while the descriptor is null and attempts remain; an
                    // interrupted sleep still leads to the next attempt.
                    while (parcelFileDescriptor == null && tries < openRetries) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }

                        parcelFileDescriptor = systemService.openAccessory(accessoryToOpen);
                        ++tries;
                    }

                    if (parcelFileDescriptor != null) {
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        FileInputStream newInputStream = new FileInputStream(fileDescriptor);
                        FileOutputStream newOutputStream = new FileOutputStream(fileDescriptor);

                        // The fields are assigned only after a descriptor exists, so a failed open
                        // leaves them as they were.
                        UsbStatusReader reader = new UsbStatusReader(this);
                        parcelFd = parcelFileDescriptor;
                        inputStream = newInputStream;
                        outputStream = newOutputStream;
                        statusQuerier = reader;
                        checkedBlockController = new CheckedBlockHandler(reader);

                        isOpen = true;
                        // A thread starts only once, so each open after a close needs a new one.
                        readerThread = new ReaderThread(this);
                        readerThread.start();
                        return;
                    } else {
                        throw new StarIOPortException("Open failed.");
                    }
                } else {
                    throw new StarIOPortException("Get system service failed.");
                }
            } else {
                throw new StarIOPortException("Permission denied");
            }
        } else {
            throw new StarIOPortException("Device not found.");
        }
    }

    @Override
    public void writePort(byte[] commands, int offset, int length) throws StarIOPortException {
        // A closed port is reopened before writing; an IOException is turned into
        // StarIOPortException.
        open();
        try {
            writeBytes(commands, offset, length);
        } catch (IOException ignored) {
            throw new StarIOPortException("Write failed.");
        }
    }

    @Override
    public int readPort(byte[] data, int offset, int length) throws StarIOPortException {
        // Does not block: it copies at most length bytes and may return 0. Example: with 5 bytes
        // buffered and length 3, it copies 3 and leaves 2.
        int i = 0;
        synchronized (readLock) {
            while (i < length && !receiveBuffer.isEmpty()) {
                data[offset] = receiveBuffer.get(0);
                receiveBuffer.remove(0);
                ++i;
                ++offset;
            }
            return i;
        }
    }

    @Override
    protected void closePort() throws StarIOPortException {
        if (!isOpen) {
            return;
        }

        // Cleared first so a repeated close returns at the top.
        isOpen = false;
        // On Android 9 and below, a three-byte command is sent before closing; any failure is
        // ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                byte[] command = {0x1B, 0x06, 0x01};
                writeBytes(command, 0, command.length);
            } catch (Exception ignored) {
            }
        }

        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        inputStream = null;

        try {
            outputStream.close();
        } catch (IOException ignored) {
        }
        outputStream = null;

        try {
            parcelFd.close();
        } catch (IOException ignored) {
        }
        parcelFd = null;

        statusQuerier = null;
        checkedBlockController = null;

        // Runs after the streams and descriptor are closed, and waits for the reader thread to
        // end.
        try {
            readerThread.join();
        } catch (InterruptedException ignored) {
        }

        // Drops leftover bytes so they are not read after the next open.
        receiveBuffer.clear();
    }

    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        // statusQuerier is null until open succeeds and again after close.
        return statusQuerier.queryStatus();
    }

    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        // Waits at least 10000 ms: a timeout of 3000 gives 10000, one of 15000 gives 15000. The
        // hold-print timeout is passed on as the controller's end timeout.
        int checkSpan = Math.max(timeoutMillis, 10000);

        checkedBlockController.setEndCheckedBlockTimeoutMillis(holdPrintTimeoutMillis);
        return checkedBlockController.beginCheckedBlock(checkSpan);
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        // Uses the same 10000 ms floor, applied to the end-checked-block timeout.
        int checkSpan = Math.max(endCheckedBlockTimeoutMillis, 10000);

        return checkedBlockController.endCheckedBlock(checkSpan);
    }

    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        int checkSpan = Math.max(timeoutMillis, 10000);

        VersionRequest portCommand = new VersionRequest();
        // The response fills portCommand, whose model and firmware fields are then read out.
        sendAndWaitForResponse(this, portCommand, checkSpan);
        Map<String, String> info = new HashMap<>();
        info.put(PrinterUtils.MODEL_NAME_KEY, portCommand.getModelName());
        info.put(PrinterUtils.FIRMWARE_VERSION_KEY, portCommand.getFirmwareVersion());
        return info;
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        // DIP switch information is never available on this port type; the call always throws.
        throw new StarIOPortException("This model is not supported this method.");
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        // Takes effect at the next endCheckedBlock call.
        endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    @Override
    public void setHoldPrintTimeoutMillis(int timeoutMillis) {
        // Read at the next beginCheckedBlock, which passes it to the controller.
        holdPrintTimeoutMillis = timeoutMillis;
    }
}
