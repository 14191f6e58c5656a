package com.starmicronics.stario;

/**
 * A network printer opened with "WL" settings. Nothing else sets it apart from TCPPort.
 */
class WlTCPPort extends TCPPort
{
    WlTCPPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
    {
        super(portName, portSettings, ioTimeoutMillis);
    }
}
