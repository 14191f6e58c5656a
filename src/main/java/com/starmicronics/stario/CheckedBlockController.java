package com.starmicronics.stario;

/**
 * Begins and ends a checked block, in which the printer confirms that what was sent was printed.
 */
interface CheckedBlockController {
    /** How long endCheckedBlock waits for the paper to be removed. */
    void setEndCheckedBlockTimeoutMillis(int timeoutMillis);

    StarPrinterStatus beginCheckedBlock(int timeoutMillis) throws StarIOPortException;

    StarPrinterStatus endCheckedBlock(int defaultTimeout) throws StarIOPortException;
}
