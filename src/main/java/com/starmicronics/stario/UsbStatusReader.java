package com.starmicronics.stario;

/**
 * Reads the printer's status through a port's own writePort and readPort, with
 * StarIOPort.sendAndWaitForResponse. ESC ACK SOH is answered with a status whose first byte gives
 * its length; a portable ESC/POS printer is asked instead for its one-byte realtime status, which
 * has no ETB counter.
 */
class UsbStatusReader implements StatusQuerier {
    private static final byte[] STATUS_COMMAND = {0x1b, 0x06, 0x01};
    private static final int TIMEOUT_MILLIS = 3000;

    private final StarIOPort port;
    private final boolean realtime;

    UsbStatusReader(StarIOPort port) {
        this(port, false);
    }

    UsbStatusReader(StarIOPort port, boolean realtime) {
        this.port = port;
        this.realtime = realtime;
    }

    @Override
    public StarPrinterStatus queryStatus() throws StarIOPortException {
        final StarPrinterStatus status = new StarPrinterStatus();
        StarIOPort.sendAndWaitForResponse(port, new CommandRequest() {
            @Override
            public byte[] getCommand() {
                return realtime ? PrinterUtils.getRealtimeStatusCommand() : STATUS_COMMAND;
            }

            @Override
            public Result parseResponse(byte[] data, int length) {
                int statusLength = realtime ? 1 : PrinterUtils.decodeSetting(data[0]);
                if (length < statusLength) {
                    return Result.Incomplete;
                }
                System.arraycopy(data, 0, status.raw, 0, statusLength);
                status.rawLength = statusLength;
                return Result.Success;
            }
        }, TIMEOUT_MILLIS);

        if (realtime) {
            PrinterUtils.parseCompactStatus(status);
        } else {
            PrinterUtils.parseFullStatus(status);
        }
        return status;
    }

    @Override
    public void writeData(byte[] data, int offset, int length) throws StarIOPortException {
        port.writePort(data, offset, length);
    }
}
