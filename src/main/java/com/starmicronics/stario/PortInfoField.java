package com.starmicronics.stario;

/**
 * The addresses a printer reports about itself, remembered by auto-switch.
 */
public enum PortInfoField
{
    MacAddress,
    BluetoothAddress,
    UsbSerialNumber
}
