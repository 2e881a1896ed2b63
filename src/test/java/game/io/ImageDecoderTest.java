/*
 * Checks that ImageDecoder reads a 256 by 256 PNG's size and fills an RGBA buffer whose last pixel
 * has the expected colour.
 */
package game.io;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;

import org.junit.Test;

public class ImageDecoderTest {
    /** The fallback decoder reads a shipped image: its size and its colour, row by row. */
    @Test
    public void aShippedImageDecodesToItsSizeAndColour() throws Exception {
        ImageDecoder decoder = new ImageDecoder(new FileInputStream("src/main/res/raw/kanae_win.png"));
        assertEquals(256, decoder.width());
        assertEquals(256, decoder.height());
        // Four bytes per pixel gives 262144 bytes, and each row spans 1024 bytes, the stride
        // passed to read.
        byte[] pixels = new byte[256 * 256 * 4];
        decoder.read(pixels, 256 * 4, PixelFormat.RGBA);
        // The last pixel starts at byte 262140; masking with 0xff turns signed bytes into 0 to
        // 255, so 220 and 255 compare correctly.
        int last = pixels.length - 4;
        assertEquals(220, pixels[last] & 0xff);
        assertEquals(60, pixels[last + 1] & 0xff);
        assertEquals(60, pixels[last + 2] & 0xff);
        assertEquals(255, pixels[last + 3] & 0xff);
    }
}
