/*
 * Finds the USB accessories attached to the Android device whose manufacturer string exactly
 * matches one of two accepted values, keeps only those this app already has permission for, and
 * gives each a port name. getAccessories filters by manufacturer, extractSerial derives the serial
 * part of a name, and getPortMap combines them into a fresh PortInfo-to-accessory map on every
 * call. findAccessory resolves a port name against that map, and runScan reports every mapped port
 * to a listener about every 10 ms while scanning lasts.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class UsbAccessoryEnumerator extends PortScanner {

    private static final String PR_SERIAL_PREFIX = "PrSrN=";
    /**
     * Only serials that begin with this prefix count as serials; the prefix is stripped before
     * use.
     */
    private static final String USB_SERIAL_PREFIX = "UsSrN=";
    private static final String STAR_MICRONICS_MANUFACTURER = "Star Micronics";
    private static final String STAR_MANUFACTURER = "STAR";
    private Context context;

    public UsbAccessoryEnumerator(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty array when the USB service or the accessory list is unavailable; the
     * manufacturer test is exact and case-sensitive.
     */
    private UsbAccessory[] getAccessories() {
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return new UsbAccessory[0];
        }

        List<UsbAccessory> accessories = new ArrayList<>();
        UsbAccessory[] usbAccessories = usbManager.getAccessoryList();
        if (usbAccessories != null) {
            for (UsbAccessory accessory : usbAccessories) {
                if (accessory.getManufacturer().equals(STAR_MANUFACTURER) || accessory.getManufacturer().equals(STAR_MICRONICS_MANUFACTURER)) {
                    accessories.add(accessory);
                }
            }
        }
        return accessories.toArray(new UsbAccessory[0]);
    }

    /**
     * Example: a serial of "UsSrN=1234" gives "1234"; a null serial or one with any other prefix
     * gives null, so getPortMap falls back to a numbered name.
     */
    private String extractSerial(UsbAccessory accessory) {
        String serial = accessory.getSerial();
        if (serial == null || !serial.startsWith(USB_SERIAL_PREFIX)) {
            return null;
        }

        return serial.substring(USB_SERIAL_PREFIX.length());
    }

    @Override
    protected void runScan(PortScanner.PortListener listener) {
        // The map is rebuilt on each pass, so the same port is reported again every cycle;
        // interruption is swallowed, so only isScanning() returning false ends the loop.
        while (isScanning()) {
            for (Map.Entry<PortInfo, UsbAccessory> entry : getPortMap().entrySet()) {
                reportPort(entry.getKey(), listener);
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The bare name "USB:" matches whichever entry the HashMap yields first, which has no defined
     * order; any other name must equal a port name exactly; null means no match.
     */
    public UsbAccessory findAccessory(String portName) {
        for (Map.Entry<PortInfo, UsbAccessory> entry : getPortMap().entrySet()) {
            PortInfo info = entry.getKey();
            UsbAccessory accessory = entry.getValue();
            if (Objects.equals(portName, "USB:") || Objects.equals(portName, info.getPortName())) {
                return accessory;
            }
        }

        return null;
    }

    public Map<PortInfo, UsbAccessory> getPortMap() {
        Map<PortInfo, UsbAccessory> portInfos = new HashMap<>();
        // The index counts only permitted accessories and also advances for ones with a serial, so
        // a serial-less accessory that follows one with a serial is named "USB:2", not "USB:1".
        int index = 1;

        for (UsbAccessory accessory : this.getAccessories()) {
            /*
             * If user doesn't already have permission to open this accessory, we do not add it to
             * list. (It would fail to open anyways.)
             */
            UsbPermissionChecker permissionChecker = new UsbPermissionChecker(this.context);
            if (permissionChecker.hasPermission(accessory)) {
                String model = accessory.getModel();
                String usbSerial = this.extractSerial(accessory);
                // Example: serial "1234" gives "USB:SN:1234"; no serial at index 3 gives "USB:3".
                String portName = usbSerial == null ? "USB:" + index : "USB:SN:" + usbSerial;
                String macAddress = "";
                // Holds " SN:" and the serial, or "" when there is no serial.
                String usbSerialNumber = usbSerial == null ? "" : " SN:" + usbSerial;
                portInfos.put(new PortInfo(portName, macAddress, model, usbSerialNumber), accessory);
                ++index;
            }
        }

        return portInfos;
    }
}
