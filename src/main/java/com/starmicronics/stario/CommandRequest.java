package com.starmicronics.stario;

/**
 * A request to the printer, and the reading of its answer, for
 * StarIOPort.sendAndWaitForResponse.
 */
interface CommandRequest
{
    enum Result
    {
        Success,
        Incomplete
    }

    byte[] getCommand();

    /**
     * Called with all the bytes received so far.
     */
    Result parseResponse(byte[] data, int length);
}
