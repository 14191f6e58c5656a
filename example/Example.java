import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Finds a printer on the LAN, prints a few lines, reads its status and firmware information, and
 * releases the port. README.md tells how to run it against the stand-in printer.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        List<PortInfo> printers = StarIOPort.searchPrinter("TCP:");
        for (PortInfo printer : printers) {
            System.out.println("Found " + printer.getPortName() + " MAC " + printer.getMacAddress() + " model " + printer.getModelName());
        }
        if (printers.isEmpty()) {
            System.out.println("No printer answered.");
            return;
        }

        StarIOPort port = StarIOPort.getPort(printers.get(0).getPortName(), "", 10000);
        try {
            byte[] lines = "Receipt example\nItem 1      1.00\nTotal       1.00\n\n".getBytes(StandardCharsets.US_ASCII);
            port.writePort(lines, 0, lines.length);
            System.out.println("Printed " + lines.length + " bytes");

            StarPrinterStatus status = port.retreiveStatus();
            System.out.println("Status: offline " + status.offline + ", cover open " + status.coverOpen + ", paper empty " + status.receiptPaperEmpty);
            System.out.println("Firmware: " + port.getFirmwareInformation());
        } finally {
            StarIOPort.releasePort(port);
            System.out.println("Port released");
        }
    }
}
