/*
 * Covers StarIOPort's static helpers that need no printer: the version string, which searchPrinter
 * throws as its message for the "StarIOVer:" prefix; the refusal of an unknown prefix; and the
 * raster commands from compressRasterData. The raster test decodes the command bytes itself and
 * compares them with the source image, so it pins down the command format rather than one exact
 * encoding.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class StarIOPortTest {
    @Test
    public void versionIsReportedAndCarriedBySearch() {
        assertEquals("2.11.1", StarIOPort.getStarIOVersion());
        StarIOPortException version = assertThrows(StarIOPortException.class, () -> StarIOPort.searchPrinter("StarIOVer:"));
        assertEquals("2.11.1", version.getMessage());
        StarIOPortException invalid = assertThrows(StarIOPortException.class, () -> StarIOPort.searchPrinter("LPT:"));
        assertEquals("Invalid argument.", invalid.getMessage());
    }

    @Test
    public void rasterIsCompressedInBlocksOfAtMost255Rows() throws Exception {
        int width = 2;
        int height = 300;
        byte[] image = new byte[width * height];
        // The first 100 bytes (rows 0 to 49) stay zero to give repeated runs, and the rest vary,
        // so both kinds of control byte are needed.
        for (int i = 100; i < image.length; i++) {
            image[i] = (byte) (i % 251);
        }

        byte[] commands = StarIOPort.compressRasterData(width, height, image, "mini");

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int at = 0;
        // 300 rows split into blocks of at most 255, giving 255 and 45; each block opens with ESC
        // X 3 width rows and closes with ESC X 2 rows.
        for (int rows : new int[] {255, 45}) {
            assertArrayEquals(new byte[] {0x1b, 0x58, 0x33, (byte) width, (byte) rows}, slice(commands, at, 5));
            at += 5;
            int end = decoded.size() + width * rows;
            while (decoded.size() < end) {
                // The low six bits of the control byte give a count of up to 63; bit 0x40 means
                // the next byte repeats count times, and otherwise count literal bytes follow.
                int control = commands[at++] & 0xff;
                int count = control & 0x3f;
                for (int i = 0; i < count; i++) {
                    decoded.write(commands[(control & 0x40) != 0 ? at : at + i]);
                }
                at += (control & 0x40) != 0 ? 1 : count;
            }
            assertArrayEquals(new byte[] {0x1b, 0x58, 0x32, (byte) rows}, slice(commands, at, 4));
            at += 4;
        }
        // Every byte must be used by the decoding, so no trailing data is allowed.
        assertEquals(commands.length, at);
        assertArrayEquals(image, decoded.toByteArray());
    }

    @Test
    public void rasterIsOnlyCompressedForPortableEscPosSettings() throws Exception {
        assertNull(StarIOPort.compressRasterData(1, 1, new byte[1], "Portable"));
        // "Portable" alone gives null, but the settings match regardless of case, and with ESCPOS
        // the result equals the "MINI" bit-image command.
        assertArrayEquals(StarIOPort.compressRasterData(1, 1, new byte[1], "portable;escpos"), StarIOPort.generateBitImageCommand(1, 1, new byte[1], "MINI"));
    }

    private static byte[] slice(byte[] data, int from, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, from, part, 0, length);
        return part;
    }
}
