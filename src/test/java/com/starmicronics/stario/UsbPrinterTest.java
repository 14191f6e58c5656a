package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ShadowPrinterUsbDeviceConnection;
import standin.StandInPrinter;
import standin.UsbAccessoryLink;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterUsbDeviceConnection.class)
public class UsbPrinterTest {
    private final StandInPrinter printer = new StandInPrinter();
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = context.getSystemService(UsbManager.class);
    private StarIOPort port;

    @After
    public void release() throws Exception {
        StarIOPort.releasePort(port);
        printer.close();
    }

    private void attachAccessory(String serial) {
        // The serial is given in the "UsSrN=" form, and search is expected to report it as "
        // SN:ACC1", with the port named "USB:SN:ACC1".
        UsbAccessory accessory = new UsbAccessory("STAR", "RP-300", "printer", "1.0", "", serial);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        shadowOf(usbManager).grantPermission(accessory);
    }

    static void attachDevice(Context context, StandInPrinter printer, final String serial, boolean permitted) {
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0003, 0, 0, 0, "Maker", "RP-400",
                "1.0", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        ShadowPrinterUsbDeviceConnection.attach(printer);
    }

    @Test
    public void searchListsAccessoriesAndDevicesTogether() throws Exception {
        attachAccessory("UsSrN=ACC1");
        attachDevice(context, printer, "DEV1", true);

        Map<String, PortInfo> found = NetworkPrinterTest.byName(StarIOPort.searchPrinter("USB:", context));
        assertEquals(2, found.size());
        // The serial number keeps a leading space before "SN:".
        assertEquals(" SN:ACC1", found.get("USB:SN:ACC1").getUSBSerialNumber());
        assertEquals("RP-300", found.get("USB:SN:ACC1").getModelName());
        assertEquals(" SN:DEV1", found.get("USB:SN:DEV1").getUSBSerialNumber());
        assertEquals("RP-400", found.get("USB:SN:DEV1").getModelName());
    }

    @Test
    public void searchWithoutPrintersFails() {
        StarIOPortException none = assertThrows(StarIOPortException.class, () -> StarIOPort.searchPrinter("USB:", context));
        assertEquals("Cannot find printer", none.getMessage());
    }

    @Test
    public void accessoryPortWritesReadsStatusAndRunsCheckedBlock() throws Exception {
        printer.listen("127.0.0.1");
        attachAccessory("UsSrN=ACC1");
        try (UsbAccessoryLink link = new UsbAccessoryLink("127.0.0.1")) {
            port = StarIOPort.getPort("USB:SN:ACC1", "", 3000, context);
            assertEquals(1, port.beginCheckedBlock().etbCounter);
            NetworkPrinterTest.print(port, "Over the accessory");
            assertEquals(0, port.endCheckedBlock().etbCounter);
            assertTrue(printer.receivedText().contains("Over the accessory"));

            printer.paperEmpty = true;
            assertTrue(port.retreiveStatus().receiptPaperEmpty);
            assertThrows(StarIOPortException.class, port::getDipSwitchInformation);
            StarIOPort.releasePort(port);

            // After release, the test expects writing and reading status through the same instance
            // to still reach the printer.
            NetworkPrinterTest.print(port, "Reopened");
            assertTrue(port.retreiveStatus().receiptPaperEmpty);
            assertTrue(printer.receivedText().contains("Reopened"));
            StarIOPort.releasePort(port);
        }
    }

    @Test
    public void devicePortWritesAndReadsStatus() throws Exception {
        attachDevice(context, printer, "DEV1", true);
        port = StarIOPort.getPort("USB:SN:DEV1", "", 3000, context);
        NetworkPrinterTest.print(port, "Over USB");
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.coverOpen);
        assertFalse(status.receiptPaperEmpty);
        assertTrue(printer.receivedText().contains("Over USB"));
    }

    @Test
    public void deviceWithoutPermissionIsRefused() {
        attachDevice(context, printer, "DEV1", false);
        // Without permission, opening "USB:" with no serial is also expected to fail.
        assertThrows(StarIOPortException.class, () -> StarIOPort.getPort("USB:", "", 3000, context));
    }
}
