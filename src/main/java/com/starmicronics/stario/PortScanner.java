package com.starmicronics.stario;

/**
 * A search for printers. runScan reports each port it finds until it ends or the scan is stopped.
 */
abstract class PortScanner {

    interface PortListener {
        void onPortFound(PortInfo port);
    }

    private volatile boolean scanning;

    protected abstract void runScan(PortListener listener);

    /**
     * Runs the scan on the calling thread. It returns when runScan does, or after stop().
     */
    void startScan(PortListener listener) {
        scanning = true;
        try {
            runScan(listener);
        } finally {
            scanning = false;
        }
    }

    void stop() {
        scanning = false;
    }

    boolean isScanning() {
        return scanning;
    }

    /**
     * Ports found after stop() are not reported.
     */
    protected void reportPort(PortInfo port, PortListener listener) {
        if (scanning) {
            listener.onPortFound(port);
        }
    }
}
