/*
 * Stand-in for a receipt printer, a device that is not rebuilt here. It answers the commands the
 * library sends: ESC ACK SOH (status), DLE EOT 4 (one-byte realtime status), ESC # id LF NUL
 * (firmware version '*', addresses 'I', DIP switches 'D'), the checked-block sequences (ETB counts
 * up, ESC RS E n sets the counter), and the LAN discovery probe. Every other byte is printed.
 * It serves TCP port 9100 at a loopback address it is given, the probe on 127.255.255.255, and any
 * pair of streams. Its state is set by the caller; it keeps what it was sent.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInPrinter implements Closeable {
    public static final int PRINTER_PORT = 9100;
    public static final int DISCOVERY_PORT = 22222;
    public static final String DISCOVERY_ADDRESS = "127.255.255.255";

    public volatile boolean coverOpen;
    public volatile boolean paperEmpty;
    /** Printed paper stays in the printer (paperPresent) until the caller clears paperPresent. */
    public volatile boolean holdPaper;
    public volatile boolean paperPresent;
    public volatile String model = "RP-100";
    public volatile String version = "1.0";
    public volatile String macAddress = "02:00:00:00:00:01";
    public volatile String bluetoothAddress;
    public volatile String usbSerial;
    public volatile int dipSwitches1;
    public volatile int dipSwitches2;

    private volatile int etbCounter;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<Thread> listeners = new CopyOnWriteArrayList<>();

    private interface Task {
        void run() throws IOException;
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        new StandInPrinter().listen(address);
        System.out.println("Stand-in printer at TCP:" + address + ", discovery on " + DISCOVERY_ADDRESS + ":" + DISCOVERY_PORT);
        Thread.currentThread().join();
    }

    public String receivedText() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** Serves TCP port 9100 at address, and answers the discovery probe from address. */
    public StandInPrinter listen(String address) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PRINTER_PORT));
        sockets.add(server);
        listeners.add(start(() -> {
            while (true) {
                Socket client = server.accept();
                sockets.add(client);
                serve(client.getInputStream(), client.getOutputStream());
            }
        }));

        final DatagramSocket probes = new DatagramSocket(null);
        probes.setReuseAddress(true);
        probes.bind(new InetSocketAddress(DISCOVERY_ADDRESS, DISCOVERY_PORT));
        final DatagramSocket answers = new DatagramSocket(new InetSocketAddress(address, 0));
        sockets.add(probes);
        sockets.add(answers);
        listeners.add(start(() -> {
            byte[] buffer = new byte[64];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                probes.receive(probe);
                if (new String(buffer, 0, probe.getLength(), StandardCharsets.US_ASCII).equals("SEARCH_PRINTER")) {
                    byte[] answer = ("PRINTER_FOUND;" + macAddress + ";" + model).getBytes(StandardCharsets.US_ASCII);
                    answers.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
                }
            }
        }));
        return this;
    }

    /** Answers on out what comes in on in, on a thread of its own, until in ends. */
    public void serve(InputStream in, OutputStream out) {
        start(() -> {
            while (true) {
                int b = next(in);
                if (b == 0x17) {
                    etbCounter++;
                } else if (b == 0x10 && next(in) == 0x04 && next(in) == 0x04) {
                    out.write((paperEmpty ? 0x01 : 0) | (coverOpen ? 0x02 : 0));
                } else if (b == 0x1b) {
                    escape(next(in), in, out);
                } else {
                    paperPresent |= holdPaper;
                }
                out.flush();
            }
        });
    }

    private void escape(int command, InputStream in, OutputStream out) throws IOException {
        if (command == 0x06 && next(in) == 0x01) {
            out.write(status());
        } else if (command == 0x23) {
            int id = next(in);
            next(in);
            next(in);
            String text = id == '*' ? model + "Ver" + version
                    : id == 'I' ? addresses()
                    : id == 'D' ? String.format("%02X%02X", dipSwitches1, dipSwitches2) : null;
            if (text != null) {
                out.write(new byte[] {0x1b, 0x23, (byte) id, 0x2c});
                out.write(text.getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[] {0x0a, 0x00});
            }
        } else if (command == 0x1e && next(in) == 'E') {
            etbCounter = next(in);
        } else if (command == 0x1d) {
            skip(in, 4);
        } else if (command == 0x2a) {
            skip(in, 2);
        }
    }

    /** Nine bytes; the first gives the length, the eighth the ETB counter, both in the same code. */
    private byte[] status() {
        boolean offline = coverOpen || paperEmpty;
        byte[] status = new byte[9];
        status[0] = (byte) (lengthCode(9) | 0x01);
        status[2] = (byte) ((offline ? 0x08 : 0) | (coverOpen ? 0x20 : 0));
        status[5] = (byte) (paperEmpty ? 0x08 : 0);
        status[6] = (byte) (paperPresent ? 0x02 : 0);
        status[7] = (byte) lengthCode(etbCounter);
        return status;
    }

    private static int lengthCode(int value) {
        return (value & 0x07) << 1 | (value & 0x18) << 2;
    }

    private String addresses() {
        StringBuilder text = new StringBuilder();
        append(text, "MacAddress", macAddress);
        append(text, "BluetoothAddress", bluetoothAddress);
        append(text, "UsbSerialNumber", usbSerial);
        return text.toString();
    }

    private static void append(StringBuilder text, String field, String value) {
        if (value != null) {
            text.append(text.length() > 0 ? ";" : "").append(field).append('=').append(value);
        }
    }

    private int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        synchronized (received) {
            received.write(b);
        }
        return b;
    }

    private void skip(InputStream in, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            next(in);
        }
    }

    private Thread start(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ended) {
                // The connection or the socket was closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Returns once the listening sockets are released, so that another stand-in can bind. */
    @Override
    public void close() throws IOException {
        for (Closeable socket : sockets) {
            socket.close();
        }
        for (Thread listener : listeners) {
            try {
                listener.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
