package com.starmicronics.stario;

import java.util.EnumMap;
import java.util.Map;

/**
 * Asks the printer for its addresses: ESC # I LF NUL, answered with "field=value" pairs joined by
 * ';', each field a PortInfoField name, for example "MacAddress=02:00:00:00:00:01;UsbSerialNumber=A1".
 * An address the printer does not have is left out.
 */
class DeviceInfoRequest extends InformationRequest
{
    DeviceInfoRequest()
    {
        super('I');
    }

    Map<PortInfoField, String> getDeviceInformation()
    {
        Map<PortInfoField, String> information = new EnumMap<>(PortInfoField.class);
        for (String field : getResponse().split(";")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                information.put(PortInfoField.valueOf(pair[0]), pair[1]);
            }
        }
        return information;
    }
}
