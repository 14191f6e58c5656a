package com.starmicronics.stario;

/**
 * A portable ESC/POS printer on the network. Its status is the one-byte realtime status, which
 * has no ETB counter, so CheckedBlockHandler refuses a checked block.
 */
class WTCPPort extends TCPPort
{
    WTCPPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
    {
        super(portName, portSettings, ioTimeoutMillis);
        useStatusQuerier(new UsbStatusReader(this, true));
    }
}
