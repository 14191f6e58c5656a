package com.starmicronics.stario;

/**
 * Reads the printer's status through a port's own writePort and readPort. ESC ACK SOH is answered
 * with a status whose first byte gives its length; a portable ESC/POS printer is asked instead for
 * its one-byte realtime status, which has no ETB counter.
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
        byte[] command = realtime ? PrinterUtils.getRealtimeStatusCommand() : STATUS_COMMAND;
        writeData(command, 0, command.length);

        StarPrinterStatus status = new StarPrinterStatus();
        int length = 1;
        long startTime = System.currentTimeMillis();
        while (status.rawLength < length) {
            if (System.currentTimeMillis() - startTime > TIMEOUT_MILLIS) {
                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
            int read = port.readPort(status.raw, status.rawLength, length - status.rawLength);
            if (read == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            status.rawLength += read;
            if (!realtime && status.rawLength > 0) {
                length = PrinterUtils.decodeSetting(status.raw[0]);
            }
        }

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
