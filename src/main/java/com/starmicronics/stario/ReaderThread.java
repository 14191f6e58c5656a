package com.starmicronics.stario;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Moves what the accessory sends from the port's inputStream to its receiveBuffer while the port
 * is open. It reads only what is already available, so it ends soon after closePort, which joins
 * it.
 */
class ReaderThread extends Thread {
    private final UsbAccessoryPort port;

    ReaderThread(UsbAccessoryPort port) {
        this.port = port;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (port.isOpen) {
            FileInputStream inputStream = port.inputStream;
            if (inputStream == null) {
                return;
            }
            try {
                int read = inputStream.available() > 0 ? inputStream.read(buffer) : 0;
                if (read > 0) {
                    synchronized (port.readLock) {
                        for (int i = 0; i < read; i++) {
                            port.receiveBuffer.add(buffer[i]);
                        }
                    }
                } else {
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }
}
