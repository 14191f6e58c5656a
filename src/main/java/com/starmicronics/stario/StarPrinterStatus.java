/*
 * Plain mutable holder of a printer status: the raw bytes as a reader copied them, plus flags and
 * counters that PrinterUtils decodes from them. The fields are public and start at Java's
 * defaults, false and 0, so any field a parser does not set keeps that value.
 */
package com.starmicronics.stario;

/**
 * A printer's status as PrinterUtils decodes it from the raw bytes the printer sent.
 */
public class StarPrinterStatus
{
    /** The first byte of a status gives its length, at most 31 bytes. */
    public byte[] raw = new byte[32];
    /**
     * UsbStatusReader sets this to the length given by the first raw byte, or to 1 for the
     * realtime status.
     */
    public int rawLength;

    /**
     * Which of these flags a status sets depends on the PrinterUtils parser that ran, the full one
     * or the compact one.
     */
    public boolean offline;
    public boolean coverOpen;
    public boolean compulsionSwitch;
    public boolean overTemp;
    public boolean unrecoverableError;
    public boolean cutterError;
    public boolean mechError;
    public boolean headThermistorError;
    public boolean receiveBufferOverflow;
    public boolean pageModeCmdError;
    public boolean paperDetectionError;
    public boolean blackMarkError;
    public boolean jamError;
    public boolean presenterPaperJamError;
    public boolean headUpError;
    public boolean voltageError;
    public boolean receiptBlackMarkDetection;
    public boolean rollPositionError;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    public boolean paperPresent;
    public boolean presenterPaperPresent;
    public boolean peelerPaperPresent;
    public boolean stackerFull;
    public boolean slipTOF;
    public boolean slipCOF;
    public boolean slipBOF;
    public boolean slipPaperPresent;
    public boolean validationPaperPresent;
    public boolean etbAvailable;
    /**
     * These int fields hold values as PrinterUtils decodes them, and stay 0 when the parser that
     * ran does not set them.
     */
    public int etbCounter;
    public int presenterState;
    public int connectedInterface;
    public int drawer1OpenedMethod;
    public boolean drawer1OpenCloseSignal;
    public int drawer2OpenedMethod;
    public boolean drawer2OpenCloseSignal;
    public boolean externalDevice1Connected;
    public boolean externalDevice2Connected;
    public boolean partsReplacementNotification;
    public boolean cleaningNotification;
    public int detectedPaperWidth;
}
