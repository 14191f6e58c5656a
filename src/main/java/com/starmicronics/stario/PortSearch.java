/*
 * Sends one UDP probe and collects the answers for a fixed one-second window, reporting each valid
 * one as a PortInfo named "TCP:" plus the address the answer came from. scan clears the earlier
 * results and runs runScan through PortScanner.startScan; reportPort drops answers that arrive
 * after stop(), and each port it passes on is stored and handed to every added listener.
 * getResults returns a copy, so callers cannot change the stored list.
 */
package com.starmicronics.stario;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds printers on the LAN. A UDP probe goes to the discovery port at the address in the system
 * property "printer.discovery.address", by default the LAN broadcast, and each printer answers from
 * its own address with "PRINTER_FOUND;<MAC address>;<model>".
 */
class PortSearch extends PortScanner {

    private static final String ADDRESS_PROPERTY = "printer.discovery.address";
    private static final String DEFAULT_ADDRESS = "255.255.255.255";
    private static final int DISCOVERY_PORT = 22222;
    private static final byte[] PROBE = "SEARCH_PRINTER".getBytes(StandardCharsets.US_ASCII);
    private static final String ANSWER = "PRINTER_FOUND";
    private static final int WINDOW_MILLIS = 1000;
    private static final int RECEIVE_SLICE_MILLIS = 100;

    /**
     * Copy-on-write lists let other threads add listeners or read results while a scan is running.
     */
    private final List<PortListener> listeners = new CopyOnWriteArrayList<>();
    private final List<PortInfo> results = new CopyOnWriteArrayList<>();

    void addListener(PortListener listener) {
        listeners.add(listener);
    }

    /**
     * Blocks until the discovery window closes or stop() is called.
     */
    void scan() {
        // Cleared first, so that after a repeated scan only the latest answers are held.
        results.clear();
        startScan(new PortListener() {
            @Override
            public void onPortFound(PortInfo port) {
                results.add(port);
                for (PortListener listener : listeners) {
                    listener.onPortFound(port);
                }
            }
        });
    }

    List<PortInfo> getResults() {
        return new ArrayList<>(results);
    }

    @Override
    protected void runScan(PortListener listener) {
        // Any IOException, including a failed send or an unresolvable address, ends the scan
        // quietly with whatever was already reported.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // The short receive timeout makes the loop recheck isScanning and the window every 100
            // ms, so stop() takes effect within about one slice.
            socket.setSoTimeout(RECEIVE_SLICE_MILLIS);
            InetAddress address = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
            socket.send(new DatagramPacket(PROBE, PROBE.length, address, DISCOVERY_PORT));

            // The buffer is reused for each packet, which works because every answer is decoded
            // before the next receive; a datagram longer than 512 bytes is cut off.
            byte[] buffer = new byte[512];
            long startTime = System.currentTimeMillis();
            // The window counts from after the send, so a printer answering 1200 ms later is
            // missed.
            while (isScanning() && System.currentTimeMillis() - startTime < WINDOW_MILLIS) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // The limit of 3 keeps any ';' inside the model: "PRINTER_FOUND;m;A;B" yields MAC
                // "m" and model "A;B". Answers with fewer fields or another first field are
                // skipped.
                String[] fields = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).split(";", 3);
                if (fields.length == 3 && fields[0].equals(ANSWER)) {
                    // The port name comes from the packet's sender, not from the answer's text.
                    String portName = StarIOPort.TCP_PREFIX + packet.getAddress().getHostAddress();
                    reportPort(new PortInfo(portName, fields[1], fields[2], ""), listener);
                }
            }
        } catch (IOException e) {
            // Without a network nothing is found.
        }
    }
}
