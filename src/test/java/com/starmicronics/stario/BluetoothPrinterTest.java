package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.ShadowPrinterBluetoothDevice;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterBluetoothDevice.class)
public class BluetoothPrinterTest {
    /**
     * Package-visible so AutoSwitchTest can remember and attach the same address.
     */
    static final String ADDRESS = "02:00:00:BB:00:01";
    private final StandInPrinter printer = new StandInPrinter();
    private StarIOPort port;

    @Before
    public void pairPrinters() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(pairedDevice(ADDRESS, "Printer A"));
        paired.add(pairedDevice("02:00:00:BB:00:02", "Printer B"));
        // A LinkedHashSet keeps Printer A ahead of Printer B, and the search test reads the
        // results in that order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        ShadowPrinterBluetoothDevice.attach(ADDRESS, printer);
    }

    private static BluetoothDevice pairedDevice(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @After
    public void release() throws Exception {
        StarIOPort.releasePort(port);
        ShadowPrinterBluetoothDevice.reset();
    }

    @Test
    public void searchListsPairedPrinters() throws Exception {
        List<PortInfo> found = StarIOPort.searchPrinter("BT:");
        assertEquals(2, found.size());
        assertEquals("BT:" + ADDRESS, found.get(0).getPortName());
        assertEquals(ADDRESS, found.get(0).getMacAddress());
        assertEquals("Printer A", found.get(0).getModelName());
        assertEquals("Printer B", found.get(1).getModelName());
    }

    @Test
    public void portByAddressWritesAndReadsStatus() throws Exception {
        port = StarIOPort.getPort("BT:" + ADDRESS, "", 3000);
        NetworkPrinterTest.print(port, "Over Bluetooth");
        printer.paperEmpty = true;
        assertTrue(port.retreiveStatus().receiptPaperEmpty);
        assertTrue(printer.receivedText().contains("Over Bluetooth"));
    }

    @Test
    public void portByDeviceNameOpensAndAnUnknownNameIsRefused() throws Exception {
        // The port name holds a bonded device's name rather than an address; Printer C is not
        // bonded, so opening it is expected to fail.
        port = StarIOPort.getPort("BT:Printer A", "", 3000);
        printer.coverOpen = true;
        assertTrue(port.retreiveStatus().coverOpen);
        assertThrows(StarIOPortException.class, () -> StarIOPort.getPort("BT:Printer C", "", 3000));
    }

    @Test
    public void portablePortReadsRealtimeStatus() throws Exception {
        // The "mini" settings are expected to use the one-byte DLE EOT 4 status, so rawLength is 1
        // instead of the nine bytes of ESC ACK SOH.
        port = StarIOPort.getPort("BT:" + ADDRESS, "mini", 3000);
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertEquals(1, status.rawLength);
        assertTrue(status.coverOpen);
    }

    @Test
    public void interruptOpenEndsAnOpenHeldInConnect() throws Exception {
        // With the hold on, connect() blocks until the socket is closed, so the open can only
        // finish early through the interrupt.
        ShadowPrinterBluetoothDevice.holdConnect(true);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread open = new Thread(() -> {
            try {
                port = StarIOPort.getPort("BT:" + ADDRESS, "mini", 20000);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        long start = System.currentTimeMillis();
        open.start();
        // InterruptOpen is called repeatedly because the first call may land before the other
        // thread has reached connect(); join(50) spaces the calls out.
        while (open.isAlive() && System.currentTimeMillis() - start < 5000) {
            StarIOPort.InterruptOpen();
            open.join(50);
        }
        assertNotNull(failure.get());
        // The 5000 ms bound is far below the 20000 ms open timeout, so a pass shows the interrupt
        // ended the open, not the timeout.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
