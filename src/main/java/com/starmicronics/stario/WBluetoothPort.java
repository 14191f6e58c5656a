package com.starmicronics.stario;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * A portable ESC/POS printer over Bluetooth, with WTCPPort's realtime status. InterruptOpen
 * aborts an open under way by closing the socket being connected.
 */
class WBluetoothPort extends BluetoothPort
{
    private static volatile BluetoothSocket connectingSocket;

    WBluetoothPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
    {
        super(portName, portSettings, ioTimeoutMillis);
        useStatusQuerier(new UsbStatusReader(this, true));
    }

    public static void InterruptOpen()
    {
        BluetoothSocket socket = connectingSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    void connect(BluetoothSocket socket, int timeoutMillis) throws IOException
    {
        connectingSocket = socket;
        try {
            super.connect(socket, timeoutMillis);
        } finally {
            connectingSocket = null;
        }
    }
}
