/*
 * Host stand-in for a USB accessory's data path under Robolectric, whose openAccessory opens
 * usb-accessory/usb-accessory-file in its temp directory. socat puts a link to a pty there and
 * joins the pty to a stand-in printer's TCP port.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;

public class UsbAccessoryLink implements Closeable {
    private final Process socat;

    public UsbAccessoryLink(String printerAddress) throws IOException, InterruptedException {
        Path link = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
        Files.deleteIfExists(link);
        socat = new ProcessBuilder("socat", "PTY,link=" + link + ",raw,echo=0",
                "TCP:" + printerAddress + ":" + StandInPrinter.PRINTER_PORT).inheritIO().start();
        for (int i = 0; i < 500 && !Files.exists(link); i++) {
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
