/*
 * Connects a TCP socket to port 9100 of the host named after the prefix and hands its streams to
 * StreamPort, using one timeout both for connecting and for blocking socket reads.
 * discoverPrinters runs one blocking PortSearch and returns the printers it found.
 */
package com.starmicronics.stario;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

/**
 * A printer on the network, at port 9100 of the address after "TCP:".
 */
class TCPPort extends StreamPort
{
    private static final int PRINTER_PORT = 9100;

    static boolean isTcpPortName(String portName)
    {
        return portName.toUpperCase(Locale.US).startsWith(TCP_PREFIX);
    }

    static List<PortInfo> discoverPrinters()
    {
        PortSearch search = new PortSearch();
        // Blocks for the one-second discovery window.
        search.scan();
        return search.getResults();
    }

    TCPPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException
    {
        super(ioTimeoutMillis);
        Socket socket = new Socket();
        try {
            // Everything after the prefix is taken as the host, a name or an IP address; a port
            // number written in the name is not parsed.
            socket.connect(new InetSocketAddress(portName.substring(TCP_PREFIX.length()), PRINTER_PORT), ioTimeoutMillis);
            socket.setSoTimeout(ioTimeoutMillis);
            open(socket.getInputStream(), socket.getOutputStream(), socket);
        } catch (IOException e) {
            try {
                // Closed on failure because the caller gets no port to release.
                socket.close();
            } catch (IOException ignored) {
            }
            throw new StarIOPortException("Failed to open port: " + e.getMessage());
        }
    }
}
