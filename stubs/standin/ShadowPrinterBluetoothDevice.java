/*
 * Host stand-in for Bluetooth under Robolectric, whose RFCOMM sockets are piped streams that
 * nothing serves. This BluetoothDevice shadow, on Robolectric's own, gives each socket the
 * stand-in printer attached to the device's address as its peer, and can hold connect() until
 * the socket is closed.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowPrinterBluetoothDevice extends ShadowBluetoothDevice {
    private static final Map<String, StandInPrinter> printers = new ConcurrentHashMap<>();
    private static volatile boolean holdConnect;

    @RealObject
    private BluetoothDevice device;

    public static void attach(String address, StandInPrinter printer) {
        printers.put(address, printer);
    }

    public static void holdConnect(boolean hold) {
        holdConnect = hold;
    }

    public static void reset() {
        printers.clear();
        holdConnect = false;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        StandInPrinter printer = printers.get(device.getAddress());
        if (printer != null) {
            printer.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        }
        if (holdConnect) {
            shadowSocket.blockConnect();
        }
        return socket;
    }
}
