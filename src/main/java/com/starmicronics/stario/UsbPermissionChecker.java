package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Tells whether the app may open a USB accessory or device. Without a UsbManager it may not.
 */
class UsbPermissionChecker {
    private final UsbManager usbManager;

    UsbPermissionChecker(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    boolean hasPermission(UsbAccessory accessory) {
        return usbManager != null && usbManager.hasPermission(accessory);
    }

    boolean hasPermission(UsbDevice device) {
        return usbManager != null && usbManager.hasPermission(device);
    }
}
