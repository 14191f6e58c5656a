/*
 * Drives a USB printer-class device with bulk transfers instead of streams, so it overrides
 * writePort, readPort and closePort and never calls StreamPort.open. Both discovery and opening go
 * through findPrinters, which lists the devices the app may open that have a printer-class
 * interface and names them. The constructor picks a device by that name, takes the bulk endpoints
 * of its printer interface, opens the device and claims the interface; status, firmware and
 * checked-block calls inherited from StreamPort then run over these transfers.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A printer attached as a USB device: bulk transfers on its printer-class interface.
 */
class UsbPort extends StreamPort
{
    /**
     * Short enough that readPort returns almost at once when the printer has nothing to send.
     */
    private static final int READ_TIMEOUT_MILLIS = 10;

    private final UsbDeviceConnection deviceConnection;
    private final UsbInterface printerInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    static boolean isUsbPortName(String portName)
    {
        return portName.toUpperCase(Locale.US).startsWith(USB_PREFIX);
    }

    static List<PortInfo> discoverPrinters(Context context)
    {
        // The LinkedHashMap keeps the order in which findPrinters met the devices, so the list
        // follows UsbManager's order.
        return new ArrayList<>(findPrinters(context).keySet());
    }

    /**
     * The attached printers the app may open, named as UsbAccessoryEnumerator names accessories:
     * "USB:SN:<serial>" when the serial can be read, else "USB:<index>".
     */
    private static Map<PortInfo, UsbDevice> findPrinters(Context context)
    {
        Map<PortInfo, UsbDevice> printers = new LinkedHashMap<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return printers;
        }
        UsbPermissionChecker permissionChecker = new UsbPermissionChecker(context);
        // The index counts only the listed printers, including those named by serial: if the first
        // has a serial and the second does not, the second is "USB:2". Names by index can change
        // when devices are attached or removed.
        int index = 1;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (findPrinterInterface(device) != null && permissionChecker.hasPermission(device)) {
                String serial = device.getSerialNumber();
                String portName = serial == null ? USB_PREFIX + index : USB_SN_PREFIX + serial;
                // The MAC address is left empty, and the serial field is "" or " SN:" followed by
                // the serial.
                printers.put(new PortInfo(portName, "", device.getProductName(), serial == null ? "" : " SN:" + serial), device);
                ++index;
            }
        }
        return printers;
    }

    private static UsbInterface findPrinterInterface(UsbDevice device)
    {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // The first printer-class interface is used and any later one is ignored.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    /**
     * "USB:" alone opens the first printer found.
     */
    UsbPort(String portName, String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        super(ioTimeoutMillis);
        UsbDevice device = null;
        for (Map.Entry<PortInfo, UsbDevice> entry : findPrinters(context).entrySet()) {
            // "USB:" alone takes the first entry; any other name must equal a name findPrinters
            // gives exactly, case included, so "usb:1" finds nothing.
            if (portName.equals(USB_PREFIX) || portName.equals(entry.getKey().getPortName())) {
                device = entry.getValue();
                break;
            }
        }
        if (device == null) {
            throw new StarIOPortException("Device not found.");
        }

        // Cannot be null, because findPrinters lists only devices that have a printer interface.
        printerInterface = findPrinterInterface(device);
        for (int i = 0; i < printerInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = printerInterface.getEndpoint(i);
            // Only bulk endpoints count; if there are several in one direction, the last one wins.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = endpoint;
                } else {
                    inEndpoint = endpoint;
                }
            }
        }
        deviceConnection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
        // The conditions are checked in order, so claimInterface runs only once a connection and
        // both endpoints exist; its true argument forces the claim even if a kernel driver holds
        // the interface.
        if (deviceConnection == null || outEndpoint == null || inEndpoint == null || !deviceConnection.claimInterface(printerInterface, true)) {
            throw new StarIOPortException("Open failed.");
        }
    }

    @Override
    public void writePort(byte[] data, int offset, int size) throws StarIOPortException
    {
        // bulkTransfer returns a negative number on failure or timeout, and uses the I/O timeout
        // kept by StreamPort.
        if (deviceConnection.bulkTransfer(outEndpoint, data, offset, size, timeoutMillis) < 0) {
            throw new StarIOPortException("Write failed.");
        }
    }

    /**
     * A bulk IN transfer with a short timeout: returns what came, possibly nothing.
     */
    @Override
    public int readPort(byte[] data, int offset, int size) throws StarIOPortException
    {
        // A negative result is turned into 0, so a failed read and a read with no data look the
        // same to callers.
        return Math.max(deviceConnection.bulkTransfer(inEndpoint, data, offset, size, READ_TIMEOUT_MILLIS), 0);
    }

    @Override
    protected void closePort() throws StarIOPortException
    {
        // The interface is released before the connection is closed.
        deviceConnection.releaseInterface(printerInterface);
        deviceConnection.close();
    }
}
