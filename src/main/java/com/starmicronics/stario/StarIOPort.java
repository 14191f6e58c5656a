/*
 * Creates, shares and releases connections to printers over TCP, Bluetooth and USB, and discovers
 * printers on those interfaces. getPort and openPort pick a concrete port class from the port-name
 * prefix and from keywords in the settings. They register the port in a static list and return the
 * same object to later requests for that name, counting each request in openCount; releasePort
 * closes the port once that count reaches zero. The "AUTOSWITCH:" path tries a USB printer by
 * serial number, then the Bluetooth and Ethernet addresses stored in SharedPreferences. It waits
 * for the printer to answer and then stores the addresses the printer reports for the next call.
 * Static helpers also query device information over an open port and compress raster image data.
 */
package com.starmicronics.stario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public abstract class StarIOPort
{
    /**
     * Response timeout for the device-information and firmware-version queries sent through
     * sendAndWaitForResponse.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 1000;

    protected static final String AUTOSWITCH_PREFIX = "AUTOSWITCH:";
    protected static final String TCP_PREFIX        = "TCP:";
    protected static final String BT_PREFIX         = "BT:";
    protected static final String USB_PREFIX        = "USB:";
    /**
     * Evaluates to "USB:SN:". Auto-switch only considers USB ports whose names start with it,
     * because only those can be matched against a stored serial number.
     */
    protected static final String USB_SN_PREFIX     = USB_PREFIX + "SN:";

    /**
     * SharedPreferences file and keys for the addresses saved after a successful auto-switch.
     * saveLastPortAddresses writes them and the openPortBy... methods read them.
     */
    private static final String PREFERENCE_KEY          = "stario_preference_key";
    private static final String USB_SERIAL_NUMBER_KEY   = "usb_serial_number_key";
    private static final String MAC_ADDRESS_KEY         = "mac_address_key";
    private static final String BLUETOOTH_ADDRESS_KEY   = "bluetooth_address_key";

    /**
     * Registry of ports currently handed out. It is searched linearly by exact port name, and a
     * port leaves it only when releasePort brings its count to zero.
     */
    private static final Vector<StarIOPort> openPorts = new Vector<>();

    /**
     * Both are set by getPort or openPort only after the subclass constructor has run, so they are
     * still empty strings during construction.
     */
    private String portName = "";
    private String portSettings = "";

    /**
     * Number of getPort or openPort calls that returned this object. It is 1 on creation and is
     * incremented under the port's own lock on each reuse, and decremented by releasePort.
     */
    private int openCount = 0;

    /**
     * PORTABLE here and ESCPOS in CommandSet supply the keywords compressRasterData looks for in
     * the port settings.
     */
    private enum PrinterModel
    {
        DESKTOP,
        DKAIRCASH,
        PORTABLE,
        MPOP
    }

    private enum CommandSet
    {
        STAR,
        ESCPOS
    }

    private enum InterfaceType
    {
        BT,
        BLE,
        TCP,
        USB
    }

    /**
     * This method does not query USB printers, please note.
     */
    public static synchronized ArrayList<PortInfo> searchPrinter(String portName) throws StarIOPortException
    {
        // Upper-casing makes the prefix tests case-insensitive; a null portName throws
        // NullPointerException here.
        portName = portName.toUpperCase();

        ArrayList<PortInfo> arrayDiscovery = new ArrayList<>();

        if (portName.startsWith(TCP_PREFIX)) {
            arrayDiscovery.addAll(TCPPort.discoverPrinters());
        }
        else if (portName.startsWith(BT_PREFIX)) {
            arrayDiscovery.addAll(BluetoothPort.searchPrinter(portName));
        }
        else if (portName.startsWith("STARIOVER:")) {
            // The version string is returned as the exception message, so a "STARIOVER:" query
            // always ends in an exception rather than a list.
            throw new StarIOPortException(getStarIOVersion());
        }
        else {
            throw new StarIOPortException("Invalid argument.");
        }

        return arrayDiscovery;
    }

    /**
     * @param portName Printer Interface
     * @param context Context (If "portName" parameter does not contain "USB", it is allowed to set null in this parameter)
     * @return Array of PortInfo
     * @throws StarIOPortException A device was not found or the argument is invalid.
     */
    public static synchronized ArrayList<PortInfo> searchPrinter(String portName, Context context) throws StarIOPortException
    {
        // Same dispatch as the one-argument overload, plus a USB branch, which is the only one
        // that passes context on.
        portName = portName.toUpperCase();

        ArrayList<PortInfo> arrayDiscovery = new ArrayList<>();

        if (portName.startsWith(TCP_PREFIX)) {
            arrayDiscovery.addAll(TCPPort.discoverPrinters());
        }
        else if (portName.startsWith(BT_PREFIX)) {
            arrayDiscovery.addAll(BluetoothPort.searchPrinter(portName));
        }
        else if (portName.startsWith(USB_PREFIX)) {
            arrayDiscovery.addAll(searchUsbPrinters(context));
        }
        else {
            throw new StarIOPortException("Invalid argument.");
        }

        return arrayDiscovery;
    }

    private static ArrayList<PortInfo> searchUsbPrinters(Context context) throws StarIOPortException
    {
        ArrayList<PortInfo> arrayDiscovery = new ArrayList<>();

        // Accessory enumeration and USB host discovery are tried separately and each failure is
        // swallowed, so either source can supply results alone.
        try {
            UsbAccessoryEnumerator usbAccessoryEnumerator = new UsbAccessoryEnumerator(context);
            Map<PortInfo, ?> accessories = usbAccessoryEnumerator.getPortMap();
            for (Map.Entry<PortInfo, ?> entry : accessories.entrySet()) {
                arrayDiscovery.add(entry.getKey());
            }
        } catch (Exception ignore) {
        }

        try {
            arrayDiscovery.addAll(UsbPort.discoverPrinters(context));
        } catch (Exception ignore) {
        }

        if (!arrayDiscovery.isEmpty()) {
            return arrayDiscovery;
        }
        // Reached only when both USB sources found nothing or both failed.
        throw new StarIOPortException("Cannot find printer");
    }

    /**
     * This method allows you to create and open an input/output port for communication with a Star printer.
     *
     * @param portName        Port name beginning with "TCP:" or "BT:".
     *
     * @param portSettings    Port settings.
     *
     * @param ioTimeoutMillis I/O timeout in milliseconds.
     */
    public static synchronized StarIOPort getPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
    {
        if (portName == null) {
            throw new StarIOPortException("Invalid port name.");
        }

        // Null settings become "", so a later request with null or "" settings matches this port
        // in the reuse check below.
        if (portSettings == null) {
            portSettings = "";
        }

        // Reuse requires an exact, case-sensitive name match and identical settings. A mismatch in
        // settings throws rather than returning a port configured differently. The same instance
        // goes to every caller, so each caller must call releasePort once.
        for (int i = 0; i < openPorts.size(); i++) {
            StarIOPort port = openPorts.get(i);
            if (port.getPortName().equals(portName)) {
                if (!port.portSettings.equals(portSettings)) {
                    throw new StarIOPortException("This port is already opened and is configured with different settings.");
                }

                // The count is incremented under the port's lock, the same lock releasePort holds
                // while counting it down.
                synchronized (port) {
                    port.openCount++;
                }
                return port;
            }
        }

        StarIOPort port;

        if (TCPPort.isTcpPortName(portName)) {
            // Settings are upper-cased with Locale.US so the keyword tests don't depend on the
            // device locale. MINI is tested first. For example, "portable;escpos" gives WTCPPort,
            // "mini;wl" also gives WTCPPort, "wl" gives WlTCPPort, and "" gives TCPPort.
            if ((portSettings.toUpperCase(Locale.US).contains("MINI") == true) || ((portSettings.toUpperCase(Locale.US).contains("PORTABLE") == true) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS") == true))) {
                port = new WTCPPort(portName, portSettings, ioTimeoutMillis);
            }
            else if (portSettings.toUpperCase(Locale.US).contains("WL") == true) {
                port = new WlTCPPort(portName, portSettings, ioTimeoutMillis);
            } else {
                port = new TCPPort(portName, portSettings, ioTimeoutMillis);
            }
        } else if (BluetoothPort.isBluetoothPortName(portName)) {
            if ((portSettings.toUpperCase(Locale.US).contains("MINI") == true) || ((portSettings.toUpperCase(Locale.US).contains("PORTABLE") == true) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS") == true))) {
                port = new WBluetoothPort(portName, portSettings, ioTimeoutMillis);
            } else {
                port = new BluetoothPort(portName, portSettings, ioTimeoutMillis);
            }
        } else {
            // Without a Context this overload has no USB branch, so USB names end here; the
            // four-argument overload handles them.
            throw new StarIOPortException("Failed to open port");
        }

        // The count starts at 1 for this caller. Because the class lock is held, no other static
        // lookup can see the port before its name and settings are filled in below.
        port.openCount = 1;

        openPorts.add(port);
        port.portName = portName;
        port.portSettings = portSettings;

        return port;
    }

    /**
     * This method allows you to create and open an input/output port for communication with a Star printer.
     *
     * @param portName         Port name beginning with "TCP:", "BT:", "USB:" or "AUTOSWITCH:".
     *
     * @param portSettings     Port settings.
     *
     * @param ioTimeoutMillis  I/O timeout in milliseconds.
     *
     * @param context          For USB printer, context of application.
     */
    public static synchronized StarIOPort getPort(String portName, String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        if (portName == null) {
            throw new StarIOPortException("Invalid port name.");
        }
        // Only the prefix matters; the rest of the name is ignored, and the target comes from
        // connected USB devices and stored addresses.
        if (portName.toUpperCase().startsWith(AUTOSWITCH_PREFIX)) {
            return getPortAutoSwitch(portSettings, ioTimeoutMillis, context);
        }
        return openPort(portName, portSettings, ioTimeoutMillis, context);
    }

    @SuppressLint("ApplySharedPref")
    private static StarIOPort getPortAutoSwitch(String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        StarIOPort port = openPortForAutoSwitch(portSettings, ioTimeoutMillis, context);
        if (port == null) {
            throw new StarIOPortException("Failed to open port");
        }

        // If the printer never answers or the address query fails, the port is released before
        // rethrowing, which undoes this call's open count.
        try {
            if (!waitForInterfaceSwitch(port)) {
                throw new StarIOPortException("Failed to wait interface switch time.");
            }
            // Addresses are stored only after the printer has answered, so a port that opened but
            // never responded leaves the stored values unchanged.
            saveLastPortAddresses(port, context);
            return port;
        } catch (StarIOPortException e) {
            releasePort(port);
            throw e;
        }
    }

    private static void saveLastPortAddresses(StarIOPort port, Context context) throws StarIOPortException
    {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        // Query Port Information
        Map<PortInfoField, String> deviceInformation = queryDeviceInformation(port);

        String macAddress = null;
        String btAddress = null;
        String usbSn = null;

        if (deviceInformation.containsKey(PortInfoField.MacAddress)) {
            macAddress = deviceInformation.get(PortInfoField.MacAddress);
        }
        if (deviceInformation.containsKey(PortInfoField.BluetoothAddress)) {
            btAddress = deviceInformation.get(PortInfoField.BluetoothAddress);
        }
        if (deviceInformation.containsKey(PortInfoField.UsbSerialNumber)) {
            usbSn = deviceInformation.get(PortInfoField.UsbSerialNumber);
        }

        // A field the printer does not report is written as null, which SharedPreferences treats
        // as removal. Addresses from an earlier printer are therefore cleared rather than left to
        // be tried next time.
        settings.edit().putString(MAC_ADDRESS_KEY, macAddress).apply();
        settings.edit().putString(BLUETOOTH_ADDRESS_KEY, btAddress).apply();
        settings.edit().putString(USB_SERIAL_NUMBER_KEY, usbSn).apply();
    }

    private static StarIOPort openPortForAutoSwitch(String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        StarIOPort port = null;
        // The USB failure is held back instead of thrown, so the stored Bluetooth and Ethernet
        // addresses still get a try.
        StarIOPortException exceptionUsb = null;

        // Try open by USB Serial Number
        try {
            port = openUsbPortBySerial(portSettings, ioTimeoutMillis, context);
        } catch (StarIOPortException e) {
            exceptionUsb = e;
        }
        if (port != null) {
            return port;
        }

        // Try open by last port addresses (Ethernet, Bluetooth)
        StarIOPort lastPort = openPortByRememberedAddress(portSettings, ioTimeoutMillis, context);

        // If cannot connect USB printer and ethernet or bluetooth, throw StarIOPortException of USB
        if ((lastPort == null) && (exceptionUsb != null)) {
            throw exceptionUsb;
        }

        return lastPort;
    }

    private static StarIOPort openUsbPortBySerial(String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        /* Get USB Port Information */
        // searchPrinter throws when no USB printer is found at all, so that case reaches the
        // caller as an exception, not as null.
        ArrayList<PortInfo> ports = StarIOPort.searchPrinter(USB_PREFIX, context);
        /* Create USB Port List */
        ArrayList<PortInfo> usbPorts = new ArrayList<>();
        for (PortInfo port : ports) {
            // Ports not named by serial number are dropped, since they cannot be matched against
            // the stored serial.
            if (port.getPortName().startsWith(USB_SN_PREFIX)) {
                usbPorts.add(port);
            }
        }
        /* Select USB Port */
        PortInfo target = null;
        // With one candidate it is used even if no serial is stored. With several, only a stored
        // serial that matches picks one; otherwise null lets the caller fall back to the stored
        // addresses.
        if (usbPorts.size() == 0) {
            return null;
        } else if (usbPorts.size() == 1) {
            target = usbPorts.get(0);
        } else {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            String knownSerial = pref.getString(USB_SERIAL_NUMBER_KEY, null);
            if (knownSerial != null) {
                for (PortInfo port : usbPorts) {
                    // Delete prefix
                    String serial = port.getUSBSerialNumber().replace(" SN:", "");
                    if (serial.equals(knownSerial)) {
                        target = port;
                        break;
                    }
                }
            }
        }
        if (target == null) {
            return null;
        }
        String interfaceName = target.getPortName();
        /* Open Port */
        return openPort(interfaceName, portSettings, ioTimeoutMillis, context);
    }

    /**
     * Repeats the three-argument getPort's lookup, reuse counting and class selection, adding a
     * USB branch that needs context.
     */
    private static StarIOPort openPort(String portName, String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        if (portName == null) {
            throw new StarIOPortException("Invalid port name.");
        }

        if (portSettings == null) {
            portSettings = "";
        }

        for (int i = 0; i < openPorts.size(); i++) {
            StarIOPort port = openPorts.get(i);
            if (port.getPortName().equals(portName)) {
                if (!port.portSettings.equals(portSettings)) {
                    throw new StarIOPortException("This port is already opened and is configured with different settings.");
                }

                synchronized (port) {
                    port.openCount++;
                }
                return port;
            }
        }

        StarIOPort port;

        if (TCPPort.isTcpPortName(portName)) {
            if ((portSettings.toUpperCase(Locale.US).contains("MINI") == true) || ((portSettings.toUpperCase(Locale.US).contains("PORTABLE") == true) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS") == true))) {
                port = new WTCPPort(portName, portSettings, ioTimeoutMillis);
            }
            else if (portSettings.toUpperCase(Locale.US).contains("WL") == true) {
                port = new WlTCPPort(portName, portSettings, ioTimeoutMillis);
            } else {
                port = new TCPPort(portName, portSettings, ioTimeoutMillis);
            }
        } else if (BluetoothPort.isBluetoothPortName(portName)) {
            if ((portSettings.toUpperCase(Locale.US).contains("MINI") == true) || ((portSettings.toUpperCase(Locale.US).contains("PORTABLE") == true) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS") == true))) {
                port = new WBluetoothPort(portName, portSettings, ioTimeoutMillis);
            } else {
                port = new BluetoothPort(portName, portSettings, ioTimeoutMillis);
            }
        } else if (UsbPort.isUsbPortName(portName)) {
            // USB names go to createPortForDevice, which chooses between accessory and host mode.
            port = createPortForDevice(portName, portSettings, ioTimeoutMillis, context);
        } else {
            throw new StarIOPortException("Failed to open port");
        }

        port.openCount = 1;

        openPorts.add(port);
        port.portName = portName;
        port.portSettings = portSettings;

        return port;
    }

    private static StarIOPort createPortForDevice(String portName, String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        UsbAccessoryEnumerator usbAccessoryEnumerator = new UsbAccessoryEnumerator(context);
        final StarIOPort port;
        // A name the accessory enumerator recognises becomes a UsbAccessoryPort; every other USB
        // name is opened as a UsbPort.
        if (usbAccessoryEnumerator.findAccessory(portName) != null) {
            port = new UsbAccessoryPort(portName, portSettings, ioTimeoutMillis, context);
        } else {
            port = new UsbPort(portName, portSettings, ioTimeoutMillis, context);
        }
        return port;
    }

    private static StarIOPort openPortByRememberedAddress(String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        // Bluetooth is tried before Ethernet. When both throw, the Ethernet exception is the one
        // reported.
        StarIOPort port = null;
        StarIOPortException exceptionEthernet = null;
        StarIOPortException exceptionBT = null;

        // Open by Bluetooth Address
        try {
            port = openPortByBluetoothAddress(portSettings, ioTimeoutMillis, context);
        } catch (StarIOPortException e) {
            exceptionBT = e;
        }
        if (port != null) {
            return port;
        }

        // Open by MAC Address
        try {
            port = openPortByMacAddress(portSettings, ioTimeoutMillis, context);
        } catch (StarIOPortException e) {
            exceptionEthernet = e;
        }
        if (port != null) {
            return port;
        }

        // If cannot connect ethernet and bluetooth,
        // throw StarIOPortException of ethernet or bluetooth
        if (exceptionEthernet != null) {
            throw exceptionEthernet;
        } else if (exceptionBT != null) {
            throw exceptionBT;
        } else {
            // Failed to open port
            return null;
        }
    }

    private static StarIOPort openPortByMacAddress(String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        String knownMacAddress = pref.getString(MAC_ADDRESS_KEY, null);
        if (knownMacAddress == null) {
            return null;
        }
        // Runs a network scan for the stored MAC; if no scanned port matches, the method returns
        // null without opening anything.
        PortInfo info = findPortByMacAddress(knownMacAddress);
        if (info == null) {
            return null;
        }
        // Goes back through the public getPort, so an already open port for this name is reused.
        // Calling the synchronized method while holding the class lock is allowed because the lock
        // is reentrant.
        return getPort(info.getPortName(), portSettings, ioTimeoutMillis, context);
    }

    private static PortInfo findPortByMacAddress(final String macAddress)
    {
        final PortSearch search = new PortSearch();
        // The listener only stops the scan early at the first matching MAC. The results are then
        // searched again for the same case-insensitive match to obtain the PortInfo.
        search.addListener(new PortScanner.PortListener() {
            @Override
            public void onPortFound(PortInfo port)
            {
                if (port.getMacAddress().equalsIgnoreCase(macAddress)) {
                    search.stop();
                }
            }
        });
        search.scan();
        for (PortInfo port : search.getResults()) {
            if (port.getMacAddress().equalsIgnoreCase(macAddress)) {
                return port;
            }
        }
        return null;
    }

    private static StarIOPort openPortByBluetoothAddress(String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException
    {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        String knownBluetoothAddress = pref.getString(BLUETOOTH_ADDRESS_KEY, null);
        if (knownBluetoothAddress == null) {
            return null;
        }
        // The stored address has no prefix; prepending "BT:" turns it into a port name that
        // getPort routes to a Bluetooth port class.
        knownBluetoothAddress = BT_PREFIX + knownBluetoothAddress;
        return getPort(knownBluetoothAddress, portSettings, ioTimeoutMillis, context);
    }

    private static String queryFirmwareVersion(StarIOPort port) throws StarIOPortException
    {
        VersionRequest request = new VersionRequest();
        // Throws if no complete reply arrives within DEFAULT_TIMEOUT_MILLIS, so getFirmwareVersion
        // is read only after a Success parse.
        sendAndWaitForResponse(port, request, DEFAULT_TIMEOUT_MILLIS);
        return request.getFirmwareVersion();
    }

    private static Map<PortInfoField, String> queryDeviceInformation(StarIOPort port) throws StarIOPortException
    {
        DeviceInfoRequest request = new DeviceInfoRequest();
        sendAndWaitForResponse(port, request, DEFAULT_TIMEOUT_MILLIS);
        return request.getDeviceInformation();
    }

    protected static void sendAndWaitForResponse(StarIOPort port, CommandRequest request, int timeout) throws StarIOPortException
    {
        // Bytes from every read are appended to one buffer, and the whole buffer is re-parsed from
        // the start each time, because the request alone decides when the reply is complete. Any
        // result other than Success keeps waiting. With a 1000 ms timeout and 10 ms sleeps, this
        // gives roughly 100 polls at most.
        byte[] command = request.getCommand();
        port.writePort(command, 0, command.length);

        List<Byte> datas = new ArrayList<>();
        byte[] read = new byte[1024];
        final long start = System.currentTimeMillis();
        while (timeout >= (System.currentTimeMillis() - start)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            // A read of 0 or fewer bytes adds nothing and the loop keeps polling until the
            // deadline.
            int len = port.readPort(read, 0, read.length);
            if (len > 0) {
                // Accumulate the bytes which was received.
                for (int i = 0; i < len; i++) {
                    datas.add(read[i]);
                }

                // Convert to array
                byte[] data = new byte[datas.size()];
                int index = 0;
                for (byte b : datas) {
                    data[index] = b;
                    index++;
                }

                // Get status which indicates whether the `data` is completed or not.
                CommandRequest.Result result = request.parseResponse(data, data.length);

                if (result == CommandRequest.Result.Success) {
                    return;
                }
            }
        }
        throw new StarIOPortException("There was no response of the device within the timeout period.");
    }

    private static boolean waitForInterfaceSwitch(StarIOPort port)
    {
        // Allows up to 15 seconds for the printer to answer before auto-switch gives up.
        final int MAX_WAIT_TIME = 15 * 1000;
        try {
            // Send ESC # * LF NUL.
            byte[] command = {0x1b, 0x23, 0x2a, 0x0a, 0x00};
            port.writePort(command, 0, command.length);

            byte[] read = new byte[1024];
            long startTime = System.currentTimeMillis();
            while (true) {
                int len = port.readPort(read, 0, read.length);
                // Any nonzero read result counts as the printer having answered; the content of
                // the reply is not checked.
                if (len != 0) {
                    return true;
                }

                // Timeout
                long currentTime = System.currentTimeMillis();
                if (MAX_WAIT_TIME < (currentTime - startTime)) {
                    break;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        } catch (StarIOPortException ignored) {
        }
        return false;
    }

    /**
     * Called only from releasePort once the open count reaches zero, and any exception it throws
     * is ignored there.
     */
    protected abstract void closePort() throws StarIOPortException;

    public static void InterruptOpen() throws StarIOPortException
    {
        // Delegates only to WBluetoothPort's static InterruptOpen.
        WBluetoothPort.InterruptOpen();
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException
    {
        // A null port is a no-op, so callers can release in cleanup code without checking.
        if (port == null) {
            return;
        }

        synchronized (port) {
            // Each getPort or openPort call that returned this port is released on its own; the
            // port closes only when the last of them is released.
            if (--port.openCount > 0) {
                return;
            }
            try {
                // A failure to close is swallowed so the port is still removed from the registry.
                // A later getPort for the same name then constructs a new port instead of
                // returning this one.
                port.closePort();
            } catch (StarIOPortException e) {
            }
            port.openCount = 0;
            openPorts.remove(port);
        }
    }

    @Deprecated
    public static byte[] generateBitImageCommand(int width, int height, byte[] imageData, String portSettings) throws StarIOPortException
    {
        // Kept as an alias that returns exactly what compressRasterData returns.
        return compressRasterData(width, height, imageData, portSettings);
    }

    public static byte[] compressRasterData(int width, int height, byte[] imageData, String portSettings) throws StarIOPortException
    {
        byte[] data;

        // Returns null unless the settings contain MINI, or both PORTABLE and ESCPOS. The tests
        // use the default locale for upper-casing.
        if (portSettings.toUpperCase().contains("MINI") == true) {
        } else if ((portSettings.toUpperCase().contains(PrinterModel.PORTABLE.toString().toUpperCase()) == true) &&
                (portSettings.toUpperCase().contains(CommandSet.ESCPOS.toString().toUpperCase()) == true)) {
        } else {
            return null;
        }

        // Images are sent in bands of at most 255 rows so each band height fits in one header
        // byte. A run covers at most 58 bytes.
        final int MAX_TRANSFER_HEIGHT = 255;
        final int MAX_RUN_LENGTH = 58;

        if (width <= 0) {
            throw new StarIOPortException("The specified width is invalid. - The current width is 0 or less than 0");
        }

        if (height <= 0) {
            throw new StarIOPortException("The specified height is invalid. - The current width is 0 or less than 0");
        }

        if (imageData == null) {
            throw new StarIOPortException("The specified imageData is invalid. - The current imageData is null.");
        }

        ArrayList<Byte> arrayGraphicsData = new ArrayList<>();

        int dataIndex = 0, row = 0;
        int currentHeight = 0;

        // For example, a height of 600 gives bands of 255, 255 and 90 rows. Each band gets a
        // header, its compressed width * rows bytes, and a footer.
        while (row < height) {
            //***** Header *****//
            if ((height - row) > MAX_TRANSFER_HEIGHT) {
                currentHeight = MAX_TRANSFER_HEIGHT;
            } else {
                currentHeight = height - row;
            }

            byte[] header = {0x1b, 0x58, 0x33, (byte) width, (byte) currentHeight};

            for (int h = 0; h < header.length; h++) {
                arrayGraphicsData.add(header[h]);
            }

            // Now calculate size for compression
            int sizeForCompress = width * currentHeight;
            int i = 0;
            while (sizeForCompress > 0) {
                // A single trailing byte is written as a literal run of length one, 0x81 followed
                // by the byte.
                if (sizeForCompress < 2) {
                    arrayGraphicsData.add((byte) (1 | 0x80));
                    arrayGraphicsData.add(imageData[dataIndex]);
                    sizeForCompress -= 1;
                    dataIndex += 1;
                } else {
                    // Two equal bytes start a repeat run, written as count | 0xC0 followed by the
                    // byte. For example, five 0x00 bytes become 0xC5 0x00.
                    if (imageData[dataIndex] == imageData[dataIndex + 1]) {
                        i = 2;
                        byte repeatChar = imageData[dataIndex];
                        sizeForCompress -= 2;
                        dataIndex += 2;

                        // i = 2 is number of sames that is already found out
                        while (sizeForCompress > 0 && i < MAX_RUN_LENGTH && repeatChar == imageData[dataIndex]) {
                            i++;
                            sizeForCompress -= 1;
                            dataIndex += 1;
                        }
                        arrayGraphicsData.add((byte) (i | 0xc0));
                        arrayGraphicsData.add(repeatChar);
                    } else {
                        // Otherwise a literal run is written as count | 0x80 followed by the
                        // bytes, and it stops before any pair of equal bytes so that the pair
                        // starts a repeat run. For example, 01 02 03 03 becomes 0x82 01 02, then
                        // 0xC2 03.
                        ArrayList<Byte> willAddData = new ArrayList<>();

                        i = 0;
                        willAddData.add(imageData[dataIndex]);
                        while (sizeForCompress > 0 && i < MAX_RUN_LENGTH) {
                            i++;
                            dataIndex++;
                            sizeForCompress--;

                            if (sizeForCompress > 1 && imageData[dataIndex] == imageData[dataIndex + 1]) {
                                break;
                            } else {
                                // Adds the byte the next iteration will count. When the run is
                                // full or the band is exhausted, that byte is not added and is
                                // left for the next run, so i always equals the number of bytes
                                // added.
                                if ((sizeForCompress > 0) && (i < MAX_RUN_LENGTH)) {
                                    willAddData.add(imageData[dataIndex]);
                                }
                            }
                        }

                        arrayGraphicsData.add((byte) (i | 0x80));
                        arrayGraphicsData.addAll(willAddData);
                    }
                }
            }

            byte[] footer = {0x1b, 0x58, 0x32, (byte) currentHeight};

            for (int h = 0; h < footer.length; h++) {
                arrayGraphicsData.add(footer[h]);
            }

            // Every row of the band has been consumed at this point, because the inner loop runs
            // until sizeForCompress reaches zero.
            row += currentHeight;
        }

        data = new byte[arrayGraphicsData.size()];
        for (int j = 0; j < arrayGraphicsData.size(); j++) {
            data[j] = arrayGraphicsData.get(j);
        }

        return data;
    }

    public static synchronized String getStarIOVersion()
    {
        return BuildConfig.VERSION_NAME;
    }

    public synchronized String getPortName()
    {
        return portName;
    }

    public synchronized String getPortSettings()
    {
        return portSettings;
    }

    /**
     * readPort and writePort are what sendAndWaitForResponse and waitForInterfaceSwitch use. Both
     * polling loops treat a readPort result of 0 as no data yet.
     */
    abstract public void writePort(byte[] data, int offset, int size) throws StarIOPortException;

    abstract public int readPort(byte[] data, int offset, int size) throws StarIOPortException;

    abstract public StarPrinterStatus retreiveStatus() throws StarIOPortException;

    abstract public StarPrinterStatus beginCheckedBlock() throws StarIOPortException;

    abstract public StarPrinterStatus endCheckedBlock() throws StarIOPortException;

    abstract public Map<String, String> getFirmwareInformation() throws StarIOPortException;

    abstract public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException;

    abstract public void setEndCheckedBlockTimeoutMillis(int timeout);

    abstract public void setHoldPrintTimeoutMillis(int timeout);
}
