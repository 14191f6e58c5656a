/*
 * Implements StarIOPort's operations on a pair of input and output streams and a closeable
 * connection that a subclass supplies through open(), which must come before any I/O. Status
 * requests go to a StatusQuerier, by default a UsbStatusReader that uses this port's own writePort
 * and readPort, and checked blocks go to a CheckedBlockHandler built on that same querier.
 * Firmware and DIP switch queries go through sendAndWaitForResponse. UsbPort overrides writing,
 * reading and closing and never calls open.
 */
package com.starmicronics.stario;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * What TCPPort, BluetoothPort and UsbPort share: writing to and reading from the connection's
 * streams, and status, checked block, firmware and DIP switch information through writePort and
 * readPort. Every wait is at least 10 s, as on UsbAccessoryPort.
 */
abstract class StreamPort extends StarIOPort
{
    /** Answered with the two DIP switch bytes as four hexadecimal digits. */
    private static final char DIP_SWITCH_REQUEST = 'D';
    /**
     * Applied with Math.max, so a 3000 ms timeout waits 10000 ms while 15000 ms stays 15000 ms.
     */
    private static final int MIN_WAIT_MILLIS = 10000;

    final int timeoutMillis;
    private int endCheckedBlockTimeoutMillis;
    private int holdPrintTimeoutMillis;
    private StatusQuerier statusQuerier;
    private CheckedBlockController checkedBlockController;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Closeable connection;

    StreamPort(int timeoutMillis)
    {
        this.timeoutMillis = timeoutMillis;
        endCheckedBlockTimeoutMillis = timeoutMillis;
        holdPrintTimeoutMillis = timeoutMillis;
        // Installed here as the default; a subclass can swap it afterwards with useStatusQuerier,
        // as WBluetoothPort does.
        useStatusQuerier(new UsbStatusReader(this));
    }

    void useStatusQuerier(StatusQuerier querier)
    {
        statusQuerier = querier;
        // The handler is rebuilt around the new querier so that checked blocks and retreiveStatus
        // read status the same way; the earlier handler, and any timeout set on it, is discarded.
        checkedBlockController = new CheckedBlockHandler(querier);
    }

    void open(InputStream inputStream, OutputStream outputStream, Closeable connection)
    {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.connection = connection;
    }

    @Override
    public void writePort(byte[] data, int offset, int size) throws StarIOPortException
    {
        try {
            // Flushing after each write makes the data leave at once instead of sitting in a
            // stream buffer.
            outputStream.write(data, offset, size);
            outputStream.flush();
        } catch (IOException e) {
            throw new StarIOPortException("Write failed.");
        }
    }

    /**
     * Returns what has arrived, up to size bytes, without waiting for more.
     */
    @Override
    public int readPort(byte[] data, int offset, int size) throws StarIOPortException
    {
        try {
            // Reading no more than available() keeps read from blocking: if 5 bytes are waiting
            // and size is 3, 3 are read, and 0 is returned when none are, so callers have to poll
            // until an answer is complete.
            int available = Math.min(inputStream.available(), size);
            return available > 0 ? inputStream.read(data, offset, available) : 0;
        } catch (IOException e) {
            throw new StarIOPortException("Read failed.");
        }
    }

    @Override
    protected void closePort() throws StarIOPortException
    {
        try {
            // The connection is the socket handed to open, and closing it ends both of its
            // streams.
            connection.close();
        } catch (IOException e) {
            throw new StarIOPortException("Close failed.");
        }
    }

    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException
    {
        return statusQuerier.queryStatus();
    }

    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException
    {
        // The hold-print timeout is handed to the handler again on each begin, so a new
        // setHoldPrintTimeoutMillis value takes effect at the next beginCheckedBlock.
        checkedBlockController.setEndCheckedBlockTimeoutMillis(holdPrintTimeoutMillis);
        return checkedBlockController.beginCheckedBlock(Math.max(timeoutMillis, MIN_WAIT_MILLIS));
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException
    {
        // Raised to the 10 s floor, e.g. a 2000 ms end timeout waits 10000 ms.
        return checkedBlockController.endCheckedBlock(Math.max(endCheckedBlockTimeoutMillis, MIN_WAIT_MILLIS));
    }

    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException
    {
        VersionRequest request = new VersionRequest();
        sendAndWaitForResponse(this, request, Math.max(timeoutMillis, MIN_WAIT_MILLIS));
        return PrinterUtils.parseModelInfoString(request.getResponse());
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException
    {
        InformationRequest request = new InformationRequest(DIP_SWITCH_REQUEST);
        sendAndWaitForResponse(this, request, Math.max(timeoutMillis, MIN_WAIT_MILLIS));
        // Parsed as hexadecimal: "1A2B" gives 0x1A2B, whose high byte 0x1A becomes the first
        // switch byte and low byte 0x2B the second. A non-hex answer throws NumberFormatException.
        int switches = Integer.parseInt(request.getResponse(), 16);
        return PrinterUtils.parseDipSwitches(new byte[] {(byte) (switches >> 8)}, new byte[] {(byte) switches});
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis)
    {
        endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    @Override
    public void setHoldPrintTimeoutMillis(int timeoutMillis)
    {
        holdPrintTimeoutMillis = timeoutMillis;
    }
}
