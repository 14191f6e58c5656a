package com.starmicronics.stario;

/**
 * What CheckedBlockHandler needs of a port: the printer's status, and a way to send commands.
 */
interface StatusQuerier {
    StarPrinterStatus queryStatus() throws StarIOPortException;

    void writeData(byte[] data, int offset, int length) throws StarIOPortException;
}
