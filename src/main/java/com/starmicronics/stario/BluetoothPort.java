/*
 * Opens a paired Bluetooth printer by its address or its paired name and hands the connected
 * socket's streams to StreamPort, which then does the reading, writing and status work.
 * searchPrinter lists the bonded devices. The constructor resolves the text after the prefix with
 * findDevice, creates an RFCOMM socket and connects it under a watchdog that closes it once the
 * timeout passes. An IOException while opening closes the socket and is rethrown as a
 * StarIOPortException.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * A paired Bluetooth printer, "BT:<address>" or "BT:<device name>", over an RFCOMM socket with the
 * serial-port profile.
 */
class BluetoothPort extends StreamPort
{
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static boolean isBluetoothPortName(String portName)
    {
        // The name is upper-cased before the prefix test, so "bt:Printer1" also matches; Locale.US
        // keeps the upper-casing the same whatever the device's locale.
        return portName.toUpperCase(Locale.US).startsWith(BT_PREFIX);
    }

    /**
     * Lists the paired devices, each named "BT:<address>".
     */
    public static ArrayList<PortInfo> searchPrinter(String portName) throws StarIOPortException
    {
        ArrayList<PortInfo> printers = new ArrayList<>();
        // The portName argument is not used, and the bonded devices are listed without any
        // filtering.
        for (BluetoothDevice device : getAdapter().getBondedDevices()) {
            printers.add(new PortInfo(BT_PREFIX + device.getAddress(), device.getAddress(), device.getName(), ""));
        }
        return printers;
    }

    private static BluetoothAdapter getAdapter() throws StarIOPortException
    {
        // getDefaultAdapter gives null on hardware without Bluetooth, which is turned into an
        // exception here so callers need no null check.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new StarIOPortException("Bluetooth is not available.");
        }
        return adapter;
    }

    private static BluetoothDevice findDevice(String addressOrName) throws StarIOPortException
    {
        BluetoothAdapter adapter = getAdapter();
        // A MAC-shaped string goes straight to getRemoteDevice without checking that it is paired;
        // any other text must equal a bonded device's name exactly, case included, and the first
        // match is used.
        if (PrinterUtils.isMacAddress(addressOrName)) {
            return adapter.getRemoteDevice(addressOrName);
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (addressOrName.equals(device.getName())) {
                return device;
            }
        }
        throw new StarIOPortException("Cannot find printer");
    }

    BluetoothPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
    {
        super(ioTimeoutMillis);
        // Everything after the prefix is taken as it stands, so "BT:Printer1" looks up "Printer1".
        BluetoothDevice device = findDevice(portName.substring(BT_PREFIX.length()));
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            // connect runs before open, so the streams are handed over only after the socket has
            // connected.
            connect(socket, ioTimeoutMillis);
            open(socket.getInputStream(), socket.getOutputStream(), socket);
        } catch (IOException e) {
            try {
                // The socket is closed here because the caller gets no port object it could
                // release.
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            throw new StarIOPortException("Failed to open port: " + e.getMessage());
        }
    }

    /**
     * Connects, closing the socket when it has not connected within the timeout.
     */
    void connect(final BluetoothSocket socket, final int timeoutMillis) throws IOException
    {
        // The watchdog sleeps for the timeout and then closes the socket, which makes a
        // still-blocked socket.connect() fail with an IOException; if connect finishes first, the
        // interrupt below ends the sleep and the thread exits without closing anything.
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Thread.sleep(timeoutMillis);
                    socket.close();
                } catch (InterruptedException | IOException ignored) {
                }
            }
        });
        // As a daemon, a watchdog that is still sleeping does not keep the JVM running.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            socket.connect();
        } finally {
            watchdog.interrupt();
        }
    }
}
