package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.StandInPrinter;

public class NetworkPrinterTest {
    private final StandInPrinter printer = new StandInPrinter();
    private final StandInPrinter secondPrinter = new StandInPrinter();
    private StarIOPort port;

    @Before
    public void startPrinter() throws Exception {
        printer.listen("127.0.0.1");
    }

    @After
    public void stopPrinters() throws Exception {
        StarIOPort.releasePort(port);
        printer.close();
        secondPrinter.close();
    }

    private StarIOPort open(String settings) throws StarIOPortException {
        return StarIOPort.getPort("TCP:127.0.0.1", settings, 3000);
    }

    /**
     * Sends text as US-ASCII bytes; BluetoothPrinterTest and UsbPrinterTest reuse it.
     */
    static void print(StarIOPort port, String text) throws StarIOPortException {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        port.writePort(data, 0, data.length);
    }

    /**
     * Keys ports by name; a repeated name keeps the last PortInfo.
     */
    static Map<String, PortInfo> byName(List<PortInfo> ports) {
        Map<String, PortInfo> byName = new HashMap<>();
        for (PortInfo info : ports) {
            byName.put(info.getPortName(), info);
        }
        return byName;
    }

    @Test
    public void discoveryListsEveryPrinterThatAnswers() throws Exception {
        secondPrinter.macAddress = "02:00:00:00:00:02";
        secondPrinter.model = "RP-200";
        secondPrinter.listen("127.0.0.2");

        // The prefix is in lower case, yet the names come back as "TCP:", so the prefix is
        // expected to match regardless of case.
        List<PortInfo> found = StarIOPort.searchPrinter("tcp:");

        Map<String, PortInfo> byName = byName(found);
        assertEquals(2, found.size());
        assertEquals("02:00:00:00:00:01", byName.get("TCP:127.0.0.1").getMacAddress());
        assertEquals("RP-100", byName.get("TCP:127.0.0.1").getModelName());
        assertEquals("02:00:00:00:00:02", byName.get("TCP:127.0.0.2").getMacAddress());
        assertEquals("RP-200", byName.get("TCP:127.0.0.2").getModelName());
    }

    @Test
    public void getPortWritesReusesRefusesOtherSettingsAndReleases() throws Exception {
        port = open("");
        print(port, "Hello printer");
        port.retreiveStatus();
        assertTrue(printer.receivedText().contains("Hello printer"));

        // Opening the same name with the same settings is expected to return the same instance,
        // while different settings are refused as long as it is held.
        assertSame(port, open(""));
        StarIOPortException clash = assertThrows(StarIOPortException.class, () -> open("mini"));
        assertTrue(clash.getMessage().contains("different settings"));

        // The port is now held twice, so the first release leaves it writable and the second frees
        // it; only after that can "mini" open a new instance.
        StarIOPort.releasePort(port);
        print(port, "Second holder");
        StarIOPort.releasePort(port);
        StarIOPort reopened = open("mini");
        assertNotSame(port, reopened);
        port = reopened;
    }

    @Test
    public void getPortWithoutPrinterFails() {
        assertThrows(StarIOPortException.class, () -> StarIOPort.getPort("TCP:127.0.0.3", "", 1000));
    }

    @Test
    public void statusReportsCoverOpenAndPaperEmpty() throws Exception {
        port = open("");
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.coverOpen);
        assertTrue(status.offline);
        assertFalse(status.receiptPaperEmpty);

        printer.coverOpen = false;
        // An empty receipt paper also counts as offline, and sets 0x08 in status byte 5.
        printer.paperEmpty = true;
        status = port.retreiveStatus();
        assertFalse(status.coverOpen);
        assertTrue(status.offline);
        assertTrue(status.receiptPaperEmpty);
    }

    @Test
    public void checkedBlockEndsOnceThePrinterCountsBackToZero() throws Exception {
        port = open("");
        assertEquals(1, port.beginCheckedBlock().etbCounter);
        print(port, "Receipt");
        StarPrinterStatus end = port.endCheckedBlock();
        assertEquals(0, end.etbCounter);
        // holdPaper is off, so printed bytes never set the paper-present bit (byte 6, 0x02).
        assertFalse(end.paperPresent);
    }

    @Test
    public void checkedBlockWithPaperLeftFailsWithCodeMinusThree() throws Exception {
        // With holdPaper on, the first printed byte sets paperPresent and nothing clears it, so
        // the end of the block waits out the 300 ms hold-print timeout and fails with -3.
        printer.holdPaper = true;
        port = open("");
        port.setHoldPrintTimeoutMillis(300);
        port.beginCheckedBlock();
        print(port, "Receipt");
        StarIOPortException notRemoved = assertThrows(StarIOPortException.class, port::endCheckedBlock);
        assertEquals(-3, notRemoved.getErrorCode());
    }

    @Test
    public void checkedBlockOnAnOfflinePrinterIsRefused() throws Exception {
        port = open("");
        // The cover is opened before any block has begun, and the end is expected to refuse with
        // the offline message.
        printer.coverOpen = true;
        StarIOPortException offline = assertThrows(StarIOPortException.class, port::endCheckedBlock);
        assertEquals("Printer is offline", offline.getMessage());
    }

    @Test
    public void firmwareAndDipSwitchInformation() throws Exception {
        printer.model = "RP-300";
        printer.version = "2.3";
        printer.dipSwitches1 = 0x05;
        printer.dipSwitches2 = 0x80;
        port = open("");

        Map<String, String> firmware = port.getFirmwareInformation();
        assertEquals("RP-300", firmware.get("ModelName"));
        assertEquals("2.3", firmware.get("FirmwareVersion"));

        Map<String, Boolean> switches = port.getDipSwitchInformation();
        assertTrue(switches.get("DIPSW11"));
        assertFalse(switches.get("DIPSW12"));
        assertTrue(switches.get("DIPSW13"));
        assertFalse(switches.get("DIPSW21"));
        assertTrue(switches.get("DIPSW28"));
    }

    @Test
    public void portablePortReadsRealtimeStatusAndRefusesCheckedBlock() throws Exception {
        // These settings are expected to use the one-byte DLE EOT 4 status, which carries no ETB
        // counter.
        port = open("Portable;ESCPOS");
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertEquals(1, status.rawLength);
        assertTrue(status.coverOpen);
        assertFalse(status.etbAvailable);

        // The cover is closed again so that the refusal below comes from the missing ETB counter
        // rather than from the printer being offline.
        printer.coverOpen = false;
        StarIOPortException refused = assertThrows(StarIOPortException.class, port::endCheckedBlock);
        assertEquals("Checked block is not available for this printer", refused.getMessage());
    }
}
