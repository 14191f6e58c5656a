package com.starmicronics.stario;

/**
 * Asks for the printer's model and firmware version: ESC # * LF NUL, answered with
 * "<model>Ver<version>".
 */
class VersionRequest extends InformationRequest
{
    VersionRequest()
    {
        super('*');
    }

    String getModelName()
    {
        return PrinterUtils.parseModelInfoString(getResponse()).get(PrinterUtils.MODEL_NAME_KEY);
    }

    String getFirmwareVersion()
    {
        return PrinterUtils.parseModelInfoString(getResponse()).get(PrinterUtils.FIRMWARE_VERSION_KEY);
    }
}
