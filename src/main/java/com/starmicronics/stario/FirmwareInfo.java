package com.starmicronics.stario;

/**
 * The firmware version request under the name the ports use for their firmware information.
 */
class FirmwareInfo extends VersionRequest
{
    String getFirmwareVersion()
    {
        return getVersion();
    }
}
