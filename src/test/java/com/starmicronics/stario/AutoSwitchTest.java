package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ShadowPrinterBluetoothDevice;
import standin.ShadowPrinterUsbDeviceConnection;
import standin.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterBluetoothDevice.class, ShadowPrinterUsbDeviceConnection.class})
public class AutoSwitchTest {
    private static final String MAC_ADDRESS = "02:00:00:00:00:09";
    private final StandInPrinter printer = new StandInPrinter();
    private final Context context = RuntimeEnvironment.getApplication();
    // The preferences the port is expected to write, read back under the key names the assertions
    // use.
    private final SharedPreferences remembered = context.getSharedPreferences("stario_preference_key", Context.MODE_PRIVATE);
    private StarIOPort port;

    @After
    public void release() throws Exception {
        StarIOPort.releasePort(port);
        printer.close();
        ShadowPrinterBluetoothDevice.reset();
    }

    private StarIOPort autoSwitch() throws StarIOPortException {
        return StarIOPort.getPort("AUTOSWITCH:", "", 3000, context);
    }

    @Test
    public void usbPrinterWithASerialIsOpenedAndItsAddressesAreSaved() throws Exception {
        printer.macAddress = MAC_ADDRESS;
        printer.bluetoothAddress = BluetoothPrinterTest.ADDRESS;
        printer.usbSerial = "DEV1";
        UsbPrinterTest.attachDevice(context, printer, "DEV1", true);

        port = autoSwitch();

        assertEquals("USB:SN:DEV1", port.getPortName());
        assertEquals(MAC_ADDRESS, remembered.getString("mac_address_key", null));
        assertEquals(BluetoothPrinterTest.ADDRESS, remembered.getString("bluetooth_address_key", null));
        assertEquals("DEV1", remembered.getString("usb_serial_number_key", null));
    }

    @Test
    public void rememberedBluetoothAddressIsOpenedWithoutUsb() throws Exception {
        // A USB serial is stored next to the Bluetooth address, but no USB device is attached, and
        // the test expects that stale serial to be removed.
        remembered.edit().putString("bluetooth_address_key", BluetoothPrinterTest.ADDRESS).putString("usb_serial_number_key", "OLD").commit();
        ShadowPrinterBluetoothDevice.attach(BluetoothPrinterTest.ADDRESS, printer);

        port = autoSwitch();

        assertEquals("BT:" + BluetoothPrinterTest.ADDRESS, port.getPortName());
        assertNull(remembered.getString("usb_serial_number_key", null));
    }

    @Test
    public void rememberedMacAddressIsFoundOnTheLan() throws Exception {
        printer.macAddress = MAC_ADDRESS;
        printer.listen("127.0.0.1");
        remembered.edit().putString("mac_address_key", MAC_ADDRESS.toLowerCase()).commit();

        port = autoSwitch();

        assertEquals("TCP:127.0.0.1", port.getPortName());
    }

    @Test
    public void withNothingToOpenTheUsbSearchFailureComesOut() {
        // No printer is set up by any route, and the message expected is the one the USB search
        // gives in UsbPrinterTest, not a Bluetooth or network one.
        StarIOPortException none = assertThrows(StarIOPortException.class, this::autoSwitch);
        assertEquals("Cannot find printer", none.getMessage());
    }
}
