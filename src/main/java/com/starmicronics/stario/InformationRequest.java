package com.starmicronics.stario;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A request "ESC # id LF NUL", which the printer answers with "ESC # id ," then text, then
 * "LF NUL". parseResponse keeps the text once the whole answer has arrived.
 */
class InformationRequest implements CommandRequest
{
    private final byte id;
    private String response;

    InformationRequest(char id)
    {
        this.id = (byte) id;
    }

    @Override
    public byte[] getCommand()
    {
        return new byte[] {0x1b, 0x23, id, 0x0a, 0x00};
    }

    @Override
    public Result parseResponse(byte[] data, int length)
    {
        byte[] text = PrinterUtils.extractBetweenMarkers(Arrays.copyOf(data, length), new byte[] {0x1b, 0x23, id, 0x2c}, new byte[] {0x0a, 0x00});
        if (text == null) {
            return Result.Incomplete;
        }
        response = new String(text, StandardCharsets.US_ASCII);
        return Result.Success;
    }

    String getResponse()
    {
        return response;
    }
}
