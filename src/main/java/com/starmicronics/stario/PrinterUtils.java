/*
 * Static helpers for code that talks to a printer over a byte stream. They build command buffers,
 * recognize and size framed replies, and decode status bytes into a caller-supplied
 * StarPrinterStatus. They also parse model/firmware text, DIP switch bytes and semicolon-separated
 * parameter strings, and list local site-local addresses. No mutable state is shared. The status
 * parsers read status.raw and, in parseFullStatus, status.rawLength, so the caller must fill those
 * before calling one of them.
 */
package com.starmicronics.stario;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PrinterUtils
{
  private static final int LEGACY_BUFFER_SIZE = 2496;
  /**
   * Length of the array newResetBuffer returns; every byte after the seven-byte reset sequence is
   * left zero.
   */
  private static final int BUFFER_SIZE = 2503;
  private static final byte[] RESET_COMMAND = { 27, 66, 27, 42, 114, 66, 0 };
  static final String MODEL_NAME_KEY = "ModelName";
  static final String FIRMWARE_VERSION_KEY = "FirmwareVersion";
  public static final String SETTING_UTILITY_NAME = "StarSettingUtility";

  /**
   * Allocates a new 2503-byte array on each call and copies RESET_COMMAND into its start, so each
   * caller owns its buffer and may write into the zero tail.
   */
  public static byte[] newResetBuffer()
  {
    byte[] buffer = new byte[BUFFER_SIZE];
    System.arraycopy(RESET_COMMAND, 0, buffer, 0, RESET_COMMAND.length);
    return buffer;
  }

  /**
   * Returns 0 when bit 0x80 or 0x10 is set or bit 0x01 is clear. Otherwise it packs bits 1-3 into
   * bits 0-2 and bits 5-6 into bits 3-4, giving 0..31; for example 0x2B gives (0x0A>>1)=5 plus
   * (0x20>>2)=8, so 13.
   */
  static int decodeSetting(byte value) {
    if (((value & 0x80) != 0) || ((value & 0x10) != 0) || ((value & 0x1) != 1)) {
      return 0;
    }
    return (value & 0xE) >> 1 | (value & 0x60) >> 2;
  }

  // Looks for the sequence ESC GS 0x03 (0|1) 0x00 0x00 0x01
  static int matchesStatusFrameEnd(byte[] data)
  {
    // state counts the sequence bytes matched so far; at 6 only the final 0x01 is still needed,
    // and that byte returns 1.
    int state = 0;
    for (int k = 0; k < data.length; k++) {
      // While idle, even-valued bytes are skipped; an odd byte other than 27 reaching the idle
      // branch ends the scan with 0 instead of continuing.
      if ((state != 0) || ((data[k] & 0x1) != 0))
      {
        if ((data[k] == 27) && (state == 0))
        {
          state = 1;
        } else if ((data[k] == 29) && (1 == state))
        {
          state = 2;
        } else if ((data[k] == 3) && (2 == state))
        {
          state = 3;
        } else if (((data[k] == 0) || (data[k] == 1)) && (3 == state))
        {
          // The fourth byte may be 0 or 1 here, whereas matchesStatusFrameStart requires 0 there
          // and 0 as its last byte.
          state = 4;
        } else if ((data[k] == 0) && (4 == state))
        {
          state = 5;
        } else if ((data[k] == 0) && (5 == state))
        {
          state = 6;
        } else {
          if ((data[k] == 1) && (6 == state))
            return 1;
          if (state == 0)
          {
            return 0;
          }
          // A mismatch after a partial match returns to idle without re-testing the mismatching
          // byte as a new 27.
          state = 0;
        }
      }
    }
    return 0;
  }

  // Looks for the sequence ESC GS 0x03 0x00 0x00 0x00 0x00
  static int matchesStatusFrameStart(byte[] data)
  {
    // Same state machine as matchesStatusFrameEnd, differing only in requiring 0 at the fourth and
    // last positions.
    int state = 0;

    for (int j = 0; j < data.length; j++) {
      if ((state != 0) || ((data[j] & 0x1) != 0))
      {
        if ((data[j] == 27) && (state == 0))
        {
          state = 1;
        } else if ((data[j] == 29) && (1 == state))
        {
          state = 2;
        } else if ((data[j] == 3) && (2 == state))
        {
          state = 3;
        } else if ((data[j] == 0) && (3 == state))
        {
          state = 4;
        } else if ((data[j] == 0) && (4 == state))
        {
          state = 5;
        } else if ((data[j] == 0) && (5 == state))
        {
          state = 6;
        } else {
          if ((data[j] == 0) && (6 == state))
            return 1;
          if (state == 0)
          {
            return 0;
          }
          state = 0;
        }
      }
    }
    return 0;
  }

  static void applyStatusByName(StarPrinterStatus status, String name)
  {
    // rawLength becomes 1 and every decoded field is cleared first, so nothing from an earlier
    // parse survives; only raw[0] is then read.
    status.rawLength = 1;
    status.paperDetectionError = false;
    status.blackMarkError = false;
    status.compulsionSwitch = false;
    status.coverOpen = false;
    status.cutterError = false;
    status.etbAvailable = false;
    status.etbCounter = 0;
    status.headThermistorError = false;
    status.headUpError = false;
    status.mechError = false;
    status.offline = false;
    status.overTemp = false;
    status.pageModeCmdError = false;
    status.peelerPaperPresent = false;
    status.jamError = false;
    status.presenterPaperJamError = false;
    status.paperPresent = false;
    status.presenterPaperPresent = false;
    status.presenterState = 0;
    status.receiptBlackMarkDetection = false;
    status.rollPositionError = false;
    status.receiptPaperEmpty = false;
    status.receiptPaperNearEmptyInner = false;
    status.receiptPaperNearEmptyOuter = false;
    status.receiveBufferOverflow = false;
    status.slipBOF = false;
    status.slipCOF = false;
    status.slipTOF = false;
    status.slipPaperPresent = false;
    status.stackerFull = false;
    status.unrecoverableError = false;
    status.validationPaperPresent = false;
    status.voltageError = false;
    status.connectedInterface = 0;
    status.drawer1OpenedMethod = 0;
    status.drawer1OpenCloseSignal = false;
    status.drawer2OpenedMethod = 0;
    status.drawer2OpenCloseSignal = false;
    status.externalDevice1Connected = false;
    status.externalDevice2Connected = false;
    status.partsReplacementNotification = false;
    status.cleaningNotification = false;
    status.detectedPaperWidth = 0;


    // PaperEmpty needs both 0x20 and 0x40 in raw[0]; raw[0]=0x20 alone leaves every flag false. A
    // name that matches no branch, or whose bits are not set, leaves just the cleared fields.
    if ((name.equals("PaperEmpty")) &&
      ((status.raw[0] & 0x60) == 0x60)) {
      status.offline = true;
      status.receiptPaperEmpty = true;
    } else if ((name.equals("CoverOpen")) &&
      ((status.raw[0] & 0x4) == 4)) {
      status.offline = true;
      status.coverOpen = true;
    } else if (name.equals("Online/CashDrawer")) {
      // For Online/CashDrawer, offline and compulsionSwitch are set independently from bits 0x08
      // and 0x04.
      if ((status.raw[0] & 0x8) == 8) {
        status.offline = true;
      }

      if ((status.raw[0] & 0x4) == 4)
        status.compulsionSwitch = true;
    }
  }

  static void parseBasicStatus(StarPrinterStatus status)
  {
    // Unlike the compact and name-based parsers, this leaves rawLength as the caller set it and
    // reads raw[0] and raw[2], so raw needs at least three bytes.
    status.paperDetectionError = false;
    status.blackMarkError = false;
    status.compulsionSwitch = false;
    status.coverOpen = false;
    status.cutterError = false;
    status.etbAvailable = false;
    status.etbCounter = 0;
    status.headThermistorError = false;
    status.headUpError = false;
    status.mechError = false;
    status.offline = false;
    status.overTemp = false;
    status.pageModeCmdError = false;
    status.peelerPaperPresent = false;
    status.jamError = false;
    status.presenterPaperJamError = false;
    status.paperPresent = false;
    status.presenterPaperPresent = false;
    status.presenterState = 0;
    status.receiptBlackMarkDetection = false;
    status.rollPositionError = false;
    status.receiptPaperEmpty = false;
    status.receiptPaperNearEmptyInner = false;
    status.receiptPaperNearEmptyOuter = false;
    status.receiveBufferOverflow = false;
    status.slipBOF = false;
    status.slipCOF = false;
    status.slipTOF = false;
    status.slipPaperPresent = false;
    status.stackerFull = false;
    status.unrecoverableError = false;
    status.validationPaperPresent = false;
    status.voltageError = false;
    status.connectedInterface = 0;
    status.drawer1OpenedMethod = 0;
    status.drawer1OpenCloseSignal = false;
    status.drawer2OpenedMethod = 0;
    status.drawer2OpenCloseSignal = false;
    status.externalDevice1Connected = false;
    status.externalDevice2Connected = false;
    status.partsReplacementNotification = false;
    status.cleaningNotification = false;
    status.detectedPaperWidth = 0;
    if ((status.raw[0] & 0x8) == 8) {
      status.offline = true;
    }

    if ((status.raw[0] & 0x4) == 4) {
      status.compulsionSwitch = true;
    }

    if ((status.raw[0] & 0x20) == 0x20) {
      status.coverOpen = true;
    }

    // Paper empty requires both 0x04 and 0x08 of raw[2]; raw[2]=0x08 leaves it false.
    if ((status.raw[2] & 0xC) == 0xC) {
      status.receiptPaperEmpty = true;
    }
  }

  static void parseCompactStatus(StarPrinterStatus status)
  {
    // Single-byte form: bits 0x01 and 0x02 of raw[0] each also force offline, while 0x04 sets
    // black-mark detection without affecting offline.
    status.rawLength = 1;
    status.paperDetectionError = false;
    status.blackMarkError = false;
    status.compulsionSwitch = false;
    status.coverOpen = false;
    status.cutterError = false;
    status.etbAvailable = false;
    status.etbCounter = 0;
    status.headThermistorError = false;
    status.headUpError = false;
    status.mechError = false;
    status.offline = false;
    status.overTemp = false;
    status.pageModeCmdError = false;
    status.peelerPaperPresent = false;
    status.jamError = false;
    status.presenterPaperJamError = false;
    status.paperPresent = false;
    status.presenterPaperPresent = false;
    status.presenterState = 0;
    status.receiptBlackMarkDetection = false;
    status.rollPositionError = false;
    status.receiptPaperEmpty = false;
    status.receiptPaperNearEmptyInner = false;
    status.receiptPaperNearEmptyOuter = false;
    status.receiveBufferOverflow = false;
    status.slipBOF = false;
    status.slipCOF = false;
    status.slipTOF = false;
    status.slipPaperPresent = false;
    status.stackerFull = false;
    status.unrecoverableError = false;
    status.validationPaperPresent = false;
    status.voltageError = false;
    status.connectedInterface = 0;
    status.drawer1OpenedMethod = 0;
    status.drawer1OpenCloseSignal = false;
    status.drawer2OpenedMethod = 0;
    status.drawer2OpenCloseSignal = false;
    status.externalDevice1Connected = false;
    status.externalDevice2Connected = false;
    status.partsReplacementNotification = false;
    status.cleaningNotification = false;
    status.detectedPaperWidth = 0;
    if ((status.raw[0] & 0x1) == 1) {
      status.offline = true;
      status.receiptPaperEmpty = true;
    }

    if ((status.raw[0] & 0x4) == 4) {
      status.receiptBlackMarkDetection = true;
    }

    if ((status.raw[0] & 0x2) == 2) {
      status.offline = true;
      status.coverOpen = true;
    }
  }

  static void parseFullStatus(StarPrinterStatus status)
  {
    // Each field is assigned straight from its bit instead of being cleared first. raw[2] through
    // raw[8] are read whatever rawLength says, so raw must hold at least nine bytes. Later bytes
    // are read only once rawLength reaches 12, 13, 15 or 16, and otherwise their fields are reset
    // to defaults.
    status.coverOpen = ((status.raw[2] & 0x20) != 0);
    status.offline = ((status.raw[2] & 0x8) != 0);
    status.compulsionSwitch = ((status.raw[2] & 0x4) != 0);
    status.overTemp = ((status.raw[3] & 0x40) != 0);
    status.unrecoverableError = ((status.raw[3] & 0x20) != 0);
    status.cutterError = ((status.raw[3] & 0x8) != 0);
    status.mechError = ((status.raw[3] & 0x4) != 0);
    status.headThermistorError = ((status.raw[3] & 0x4) != 0);
    status.receiveBufferOverflow = ((status.raw[4] & 0x40) != 0);
    status.pageModeCmdError = ((status.raw[4] & 0x20) != 0);
    status.paperDetectionError = ((status.raw[4] & 0x8) != 0);
    status.blackMarkError = ((status.raw[4] & 0x8) != 0);
    status.jamError = ((status.raw[4] & 0x4) != 0);
    status.presenterPaperJamError = ((status.raw[4] & 0x4) != 0);
    status.headUpError = ((status.raw[4] & 0x2) != 0);
    status.voltageError = ((status.raw[4] & 0x2) != 0);
    status.receiptBlackMarkDetection = ((status.raw[5] & 0x20) != 0);
    status.rollPositionError = ((status.raw[5] & 0x20) != 0);
    status.receiptPaperEmpty = ((status.raw[5] & 0x8) != 0);
    status.receiptPaperNearEmptyInner = ((status.raw[5] & 0x4) != 0);
    status.receiptPaperNearEmptyOuter = ((status.raw[5] & 0x2) != 0);
    status.paperPresent = ((status.raw[6] & 0x2) != 0);
    status.presenterPaperPresent = ((status.raw[6] & 0x2) != 0);
    status.peelerPaperPresent = ((status.raw[6] & 0x2) != 0);
    status.stackerFull = ((status.raw[6] & 0x2) != 0);
    // These three slip flags are inverted: each is true when its bit is clear.
    status.slipTOF = ((status.raw[6] & 0x2) == 0);
    status.slipCOF = ((status.raw[6] & 0x4) == 0);
    status.slipBOF = ((status.raw[6] & 0x8) == 0);
    // Both halves require bit 0x40 clear, so slip paper counts as present whenever 0x40 is clear,
    // whatever 0x20 holds; with 0x40 set, 0x20 clear means validation paper and 0x20 set means
    // neither.
    if (((status.raw[6] & 0x40) == 0) && ((status.raw[6] & 0x20) == 0) || ((status.raw[6] & 0x40) == 0) && ((status.raw[6] & 0x20) != 0))
    {
      status.slipPaperPresent = true;
      status.validationPaperPresent = false;
    } else if (((status.raw[6] & 0x40) != 0) && ((status.raw[6] & 0x20) == 0))
    {
      status.slipPaperPresent = false;
      status.validationPaperPresent = true;
    } else if (((status.raw[6] & 0x40) != 0) && ((status.raw[6] & 0x20) != 0))
    {
      status.slipPaperPresent = false;
      status.validationPaperPresent = false;
    }

    status.etbAvailable = (status.rawLength >= 9);
    // Bits 6 and 5 move down two places and bits 3-1 down one, giving a 5-bit count 0..31;
    // raw[7]=0x6A gives 0x10+0x08+0x04+0x01 = 29.
    status.etbCounter = ((status.raw[7] & 0x40) >> 2 | (status.raw[7] & 0x20) >> 2 | (status.raw[7] & 0x8) >> 1 | (status.raw[7] & 0x4) >> 1 | (status.raw[7] & 0x2) >> 1);

    // Bits 3-1 become bits 2-0, so presenterState ranges 0..7.
    status.presenterState = ((status.raw[8] & 0x8) >> 1 | (status.raw[8] & 0x4) >> 1 | (status.raw[8] & 0x2) >> 1);
    if (status.rawLength >= 12)
      status.connectedInterface = ((status.raw[11] & 0x20) >> 2 | (status.raw[11] & 0xE) >> 1);
    else {
      status.connectedInterface = 0;
    }
    if (status.rawLength >= 13) {
      // Each opened-method value is a single bit, so it is 0 or 1.
      status.drawer1OpenedMethod = (status.raw[12] & 0x40) >> 6;
      status.drawer1OpenCloseSignal = ((status.raw[12] & 0x20) != 0);
      status.drawer2OpenedMethod = ((status.raw[12] & 0x8) >> 3);
      status.drawer2OpenCloseSignal = ((status.raw[12] & 0x4) != 0);
    } else {
      status.drawer1OpenedMethod = 0;
      status.drawer1OpenCloseSignal = false;
      status.drawer2OpenedMethod = 0;
      status.drawer2OpenCloseSignal = false;
    }
    if (status.rawLength >= 15) {
      status.externalDevice1Connected = ((status.raw[14] & 0x40) != 0);
      status.externalDevice2Connected = ((status.raw[14] & 0x20) != 0);
    } else {
      status.externalDevice1Connected = false;
      status.externalDevice2Connected = false;
    }
    if (status.rawLength >= 16) {
      status.partsReplacementNotification = ((status.raw[15] & 0x40) != 0);
      status.cleaningNotification = ((status.raw[15] & 0x20) != 0);
      // Bits 3-1 of raw[15] give a width code 0..7.
      status.detectedPaperWidth = ((status.raw[15] & 0xE) >> 1);
    } else {
      status.partsReplacementNotification = false;
      status.cleaningNotification = false;
      status.detectedPaperWidth = 0;
    }
  }

  static byte[] getStatusRequestPrefix()
  {
    // A new array is built on each call, so callers may modify the result.
    return new byte[] { 
      27, 
      29 };
  }

  static String getModelPrefix() {
    return "SM-";
  }

  static byte[] getRealtimeStatusCommand() {
    // Rebuilt per call, like getStatusRequestPrefix.
    return new byte[] { 
      16, 
      4, 
      4 };
  }

  // Returns the bytes between the first start marker and the following end marker, or null if either is missing
  static byte[] extractBetweenMarkers(byte[] data, byte[] startMarker, byte[] endMarker) {
    int startIndex = -1; int endIndex = -1;
    byte[] startWindow = new byte[startMarker.length];
    byte[] endWindow = new byte[endMarker.length];

    // m is kept outside the loop so the end search starts right after the start marker. When no
    // start is found, m ends beyond the last valid position, the end loop never runs, and null is
    // returned.
    int m = 0;
    for (m = 0; m < data.length - startMarker.length + 1; m++) {
      System.arraycopy(data, m, startWindow, 0, startMarker.length);
      if (Arrays.equals(startWindow, startMarker)) {
        startIndex = m;
        break;
      }
    }
    m += startMarker.length;
    for (; 
      m < data.length - endMarker.length + 1; m++) {
      System.arraycopy(data, m, endWindow, 0, endMarker.length);
      if (Arrays.equals(endWindow, endMarker)) {
        endIndex = m;
        break;
      }
    }
    if ((startIndex >= 0) && (endIndex >= 0)) {
      // Example: data [1,2,A,B,5,6,C,7], start [A,B], end [C] gives startIndex 2 and endIndex 6,
      // so the result has 6-2-2 = 2 bytes, [5,6]; adjacent markers yield an empty array.
      byte[] result = new byte[endIndex - startIndex - startMarker.length];
      System.arraycopy(data, startIndex + startMarker.length, result, 0, endIndex - startIndex - startMarker.length);
      return result;
    }
    return null;
  }

  static int computeBasePort(byte[] data, int value) {
    // The top two bits of data[0] pick the offset; data[0]=0x45 gives 1, so value+10000, and 0xC0
    // or above returns value unchanged.
    int i = (data[0] & 0xFF) >> 6;
    switch (i) { case 0:
      i = value + 20000;
      break;
    case 1:
      i = value + 10000;
      break;
    case 2:
      i = value + 5000;
      break;
    default:
      i = value;
    }
    return i;
  }

  static Map<String, String> parseModelInfo(byte[] data)
  {
    Map<String, String> map = new HashMap<>();

    // Keys are the enum names MODEL_NAME and FW_VERSION, not the ModelName/FirmwareVersion keys
    // that parseModelInfoString uses, so callers must read with the matching set.
    map.put(PrinterInfoKey.MODEL_NAME.toString(), "");
    map.put(PrinterInfoKey.FW_VERSION.toString(), "");

    String text = "";
    try {
      // Every Java platform must support UTF-8, so the catch branch only re-puts the empty
      // defaults and text stays empty.
      text = new String(data, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      map.put(PrinterInfoKey.MODEL_NAME.toString(), "");
      map.put(PrinterInfoKey.FW_VERSION.toString(), "");
    }

    // The split is at the first "Ver", which is dropped; "ABC Ver1.0" yields model "ABC " and
    // version "1.0".
    if (text.indexOf("Ver") != -1) {
      int i = text.indexOf("Ver");
      map.put(PrinterInfoKey.MODEL_NAME.toString(), text.substring(0, i));
      map.put(PrinterInfoKey.FW_VERSION.toString(), text.substring(i + 3));
    }
    else if (text.startsWith("S7")) {
      map.put(PrinterInfoKey.MODEL_NAME.toString(), "SP700");
      // After the two-character prefix, a J, T or K at index 2 makes the version start at index 4;
      // any other character makes it start at index 2.
      if ((text.startsWith("J", 2)) || (text.startsWith("T", 2)) || (text.startsWith("K", 2))) {
        map.put(PrinterInfoKey.FW_VERSION.toString(), text.substring(4));
      }
      else {
        map.put(PrinterInfoKey.FW_VERSION.toString(), text.substring(2));
      }

    }
    else
    {
      map.put(PrinterInfoKey.MODEL_NAME.toString(), text);
      map.put(PrinterInfoKey.FW_VERSION.toString(), "");
    }

    return map;
  }

  static Map<String, String> parseModelInfoString(String text)
  {
    Map<String, String> map = new HashMap<>();
    // Same "Ver" split as parseModelInfo, without the prefix branch; without "Ver" the whole text
    // becomes the model and the version is empty.
    if (text.indexOf("Ver") != -1) {
      int i = text.indexOf("Ver");
      map.put(MODEL_NAME_KEY, text.substring(0, i));
      map.put(FIRMWARE_VERSION_KEY, text.substring(i + 3));
    }
    else {
      map.put(MODEL_NAME_KEY, text);
      map.put(FIRMWARE_VERSION_KEY, "");
    }

    return map;
  }

  static Map<String, Boolean> parseDipSwitches(byte[] switches1, byte[] switches2)
  {
    // Only the first byte of each array is read: bit n-1 becomes DIPSWxn, so switches1[0]=0x05
    // sets DIPSW11 and DIPSW13 true and the other six false.
    Map<String, Boolean> table = new Hashtable<>();

    table.put("DIPSW11", (switches1[0] & 0x1) != 0);
    table.put("DIPSW12", (switches1[0] & 0x2) != 0);
    table.put("DIPSW13", (switches1[0] & 0x4) != 0);
    table.put("DIPSW14", (switches1[0] & 0x8) != 0);
    table.put("DIPSW15", (switches1[0] & 0x10) != 0);
    table.put("DIPSW16", (switches1[0] & 0x20) != 0);
    table.put("DIPSW17", (switches1[0] & 0x40) != 0);
    table.put("DIPSW18", (switches1[0] & 0x80) != 0);

    table.put("DIPSW21", (switches2[0] & 0x1) != 0);
    table.put("DIPSW22", (switches2[0] & 0x2) != 0);
    table.put("DIPSW23", (switches2[0] & 0x4) != 0);
    table.put("DIPSW24", (switches2[0] & 0x8) != 0);
    table.put("DIPSW25", (switches2[0] & 0x10) != 0);
    table.put("DIPSW26", (switches2[0] & 0x20) != 0);
    table.put("DIPSW27", (switches2[0] & 0x40) != 0);
    table.put("DIPSW28", (switches2[0] & 0x80) != 0);

    return table;
  }

  static int parseLimitParameter(String parameters, int defaultValue) {
    // Result is -1 when no token starts with "l".
    int i = -1;

    // Every token starting with "l" overwrites the result, so the last one wins; "a;l500;x" yields
    // 500.
    for (String token : parameters.split(";")) {
      if (token.startsWith("l")) {
        token = token.substring(1);
        if (!token.isEmpty())
        {
          if (token.matches("^[0-9]+$")) {
            try {
              i = Integer.parseInt(token);
              // Digits outside 0..300000 fall back to defaultValue, so "l400000" returns the
              // default.
              if ((i < 0) || (i > 300000))
                i = defaultValue;
              continue;	//続けて実行
            }
            catch (NumberFormatException e) {
              // Digit strings too large for an int land here and give -1.
              i = -1;
            }
          }
          else {
        	  i = -1;
          }        	  
        } else {
          // A bare "l" selects the default, while non-digit text such as "l5x" gives -1.
          i = defaultValue;
        }
      }
    }

    return i;
  }

  static boolean isPageDataFrame(byte[] data, int length) {
    // The guard uses the length argument, not data.length, so a partly filled buffer is judged
    // only on its valid bytes; these two page checks differ only in the seventh byte, 50 versus
    // 51.
    if (length < 7) {
      return false;
    }
    return (data[0] == 27) && (data[1] == 29) && (data[2] == 41) && (data[3] == 76) && (data[4] == 3) && (data[5] == 0) && (data[6] == 50);
  }

  static boolean isPageEndFrame(byte[] data, int length)
  {
    if (length < 7) {
      return false;
    }
    return (data[0] == 27) && (data[1] == 29) && (data[2] == 41) && (data[3] == 76) && (data[4] == 3) && (data[5] == 0) && (data[6] == 51);
  }

  static boolean isStatusFrame(byte[] data, int length)
  {
    // Needs four valid bytes and checks a fixed four-byte prefix.
    if (length < 4) {
      return false;
    }

    return (data[0] == 27) && (data[1] == 29) && (data[2] == 66) && (data[3] == 50);
  }

  static int getFrameLength(byte[] data, int length)
  {
    // Bytes 7-8 hold a little-endian body size after a 9-byte header; data[7]=0x10 with
    // data[8]=0x01 gives 272+9 = 281, and -1 means too few bytes yet.
    if (length < 9) {
      return -1;
    }
    int low = data[7] & 0xFF;
    int high = data[8] & 0xFF;
    return (high << 8 | low) + 9;
  }

  static int getImageFrameLength(byte[] data, int length) {
    if (length < 11) {
      return -1;
    }

    // Exactly 11 bytes is a complete header-only frame; 12 or 13 return -1 because the width and
    // height fields are not all present.
    if (length == 11) {
      return 11;
    }
    else if (length < 14) {
      return -1;
    }

    // count is read as a signed byte, while width and height are unsigned little-endian 16-bit
    // values.
    int count = data[9];
    int widthLow = data[10] & 0xFF;
    int widthBytes = data[11] & 0xFF;
    widthBytes = widthBytes << 8 | widthLow;
    // Width in dots is rounded up to whole bytes: 10 dots gives 2.
    widthBytes = (widthBytes + 7) / 8;
    int heightLow = data[12] & 0xFF;
    int height = data[13] & 0xFF;
    height = height << 8 | heightLow;

    // Each of count blocks holds widthBytes*height bytes plus one, between a 14-byte header and a
    // 2-byte trailer; width 10, height 3, count 1 gives 14+7+2 = 23.
    return 14 + (widthBytes * height + 1) * count + 2;
  }

  static int getShortFrameLength(byte[] data, int length) {
    if (length < 6) {
      return -1;
    }

    int low = data[4] & 0xFF;
    int high = data[5] & 0xFF;
    // Bytes 4-5 hold a little-endian body size after a 6-byte header; -1 means too few bytes.
    return 6 + (high << 8 | low);
  }

  static boolean isMacAddress(String text) {
    // Six hex pairs, each of the first five optionally followed by ':' or '-', so
    // "00:11:22:33:44:55", "001122334455" and mixed separators all match; the anchors make find()
    // require the whole string.
    Pattern pattern = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$");
    Matcher matcher = pattern.matcher(text);
    return matcher.find();
  }

  static InetAddress[] getSiteLocalAddresses()
  {
    // Only site-local addresses, which for IPv4 means the private 10/8, 172.16/12 and 192.168/16
    // ranges, are kept from every interface.
    List<InetAddress> addresses = new ArrayList<>();

    try
    {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

      while (interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
          if (interfaceAddress.getAddress().isSiteLocalAddress())
            addresses.add(interfaceAddress.getAddress());
        }
      }
    } catch (SocketException e) {
    }
    // A SocketException ends the scan silently, so the array holds whatever was collected and may
    // be empty.
    return addresses.toArray(new InetAddress[0]);
  }

  /**
   * Default toString returns the constant name, which parseModelInfo uses as its map keys.
   */
  enum PrinterInfoKey
  {
    MODEL_NAME, FW_VERSION
  }
}
