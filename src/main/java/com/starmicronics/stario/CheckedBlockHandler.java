/*
 * Runs the printer's checked-block handshake through a StatusQuerier, which supplies both the
 * status polls and the raw writes. beginCheckedBlock writes a begin command and polls every 200 ms
 * until the printer reports offline or an etbCounter of 1. endCheckedBlock first checks that the
 * printer is online and supports the feature. It then writes the end sequence and polls every 100
 * ms until the counter is 0 with no paper present, and finally writes a closing command. The only
 * state is the end timeout stored by setEndCheckedBlockTimeoutMillis, which stays in force for
 * every later endCheckedBlock call.
 */
package com.starmicronics.stario;

/**
 * Class to control the checked block feature.
 */
class CheckedBlockHandler implements CheckedBlockController {
    private final StatusQuerier port;
    /**
     * A negative value means unset, and endCheckedBlock then uses its defaultTimeout argument for
     * the paper-removal wait as well.
     */
    private int endCheckedBlockTimeoutMillis = -1;

    CheckedBlockHandler(StatusQuerier port) {
        this.port = port;
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    @Override
    public StarPrinterStatus endCheckedBlock(int defaultTimeout) throws StarIOPortException {
        // Two limits apply below: the paper-removal wait uses this value, and the no-response wait
        // always uses defaultTimeout.
        int timeout = endCheckedBlockTimeoutMillis;
        if (timeout < 0) {
            timeout = defaultTimeout;
        }
        // Receive status from printer.
        StarPrinterStatus status = port.queryStatus();

        if (status.offline) {
            throw new StarIOPortException("Printer is offline");
        }
        if (!status.etbAvailable) {
            throw new StarIOPortException("Checked block is not available for this printer");
        }

        // Send ESC * r B, ESC GS ETX EOT NUL NUL, ESC RS E NUL
        byte[] data = {0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x1b, 0x1e, 0x45, 0x00};
        port.writeData(data, 0, data.length);
        long startTime = System.currentTimeMillis();
        while (true) {
            // Get current status.
            status = port.queryStatus();

            if (status.offline) {
                throw new StarIOPortException("Printer is offline");
            }

            // Success needs both conditions. The counter back at 0 while paper is still present
            // keeps the loop waiting for removal.
            if ((status.etbCounter == 0) && !status.paperPresent) {
                // Send ESC GS 0x03 0x03 0x00 0x00
                byte[] closeCommand = {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
                port.writeData(closeCommand, 0, closeCommand.length);
                return status;
            }
            // Both limits are measured from the same start time. For example, with a configured
            // 5000 ms and a default of 1000 ms, paper may stay up to 5000 ms. If the paper is
            // taken at 3000 ms but the counter is not yet 0, the next poll already exceeds 1000 ms
            // and throws.
            if (status.paperPresent) {
                if (System.currentTimeMillis() - startTime > timeout) {
                    // The -3 code lets callers tell a paper-not-removed failure apart from the
                    // other exceptions here, which carry no code.
                    throw new StarIOPortException("Paper was not removed.", -3);
                }
            } else {
                if (System.currentTimeMillis() - startTime > defaultTimeout) {
                    throw new StarIOPortException("There was no response of the printer within the timeout period.");
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public StarPrinterStatus beginCheckedBlock(int timeoutMillis) throws StarIOPortException {
        // Execute Begin-Of-Block
        byte[] data = {0x17, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
        port.writeData(data, 0, data.length);

        long startTime = System.currentTimeMillis();
        StarPrinterStatus status;
        while (true) {
            // Get current status.
            status = port.queryStatus();
            // An offline printer ends the wait without an exception, so the caller must check
            // offline on the returned status.
            if (status.offline || status.etbCounter == 1) {
                break;
            }

            // The timeout counts from after the begin command was written, so any time spent in
            // writeData is not included.
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return status;
    }
}
