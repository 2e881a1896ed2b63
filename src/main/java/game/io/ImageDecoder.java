/*
 * Reads a PNG image's chunks once in the constructor, keeping the header's size and colour type,
 * the palette, and all compressed image data joined in order. read then inflates that data, undoes
 * each row's filter against the row above, and expands every pixel to four RGBA bytes in the
 * caller's buffer. The constructor must finish before read is called. read starts again from the
 * stored bytes each time, so it can be called more than once.
 */
package game.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decodes a PNG image (8-bit grey, grey and alpha, RGB, RGBA or palette, not interlaced) when the
 * platform's own decoder cannot.
 */
public class ImageDecoder {
    private final int width, height, colorType;
    /**
     * Room for 256 RGB palette entries; a longer PLTE body is cut to fit.
     */
    private final byte[] palette = new byte[768];
    private final byte[] data;

    public ImageDecoder(InputStream in) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        // The standard eight-byte PNG signature must open the stream.
        if (stream.readLong() != 0x89504e470d0a1a0aL) {
            throw new IOException("Not a PNG image");
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        int w = 0, h = 0, type = 0;
        while (true) {
            // Each chunk is a length, a type, a body, then a four-byte CRC.
            int length = stream.readInt();
            int chunk = stream.readInt();
            byte[] body = new byte[length];
            stream.readFully(body);
            // The CRC is read only to step past it.
            stream.readInt();
            // IHDR: big-endian width at 0, height at 4, colour type at 9.
            if (chunk == 0x49484452) {
                w = readInt(body, 0);
                h = readInt(body, 4);
                type = body[9];
                // Only 8-bit samples without interlacing are decoded.
                if (body[8] != 8 || body[12] != 0) {
                    throw new IOException("Unsupported PNG image");
                }
            } else if (chunk == 0x504c5445) {
                System.arraycopy(body, 0, palette, 0, Math.min(body.length, palette.length));
            } else if (chunk == 0x49444154) {
                // IDAT bodies are joined because one zlib stream may span several chunks.
                packed.write(body);
            } else if (chunk == 0x49454e44) {
                // IEND stops the loop; a stream that ends first makes readInt throw EOFException.
                break;
            }
        }
        width = w;
        height = h;
        colorType = type;
        data = packed.toByteArray();
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Writes the image's pixels, stride bytes a row. */
    public void read(byte[] out, int stride, PixelFormat format) throws IOException {
        // Bytes per pixel: RGB 3, grey and alpha 2, RGBA 4, grey or palette 1. For example, RGBA
        // at width 10 gives 40 bytes a row.
        int channels = colorType == 2 ? 3 : colorType == 4 ? 2 : colorType == 6 ? 4 : 1;
        int rowBytes = width * channels;
        // Starts as zeros, so the first row's Up and Paeth filters see an all-zero row above.
        byte[] previous = new byte[rowBytes];
        byte[] row = new byte[rowBytes];
        DataInputStream in = new DataInputStream(new InflaterInputStream(new java.io.ByteArrayInputStream(data)));
        for (int y = 0; y < height; y++) {
            int filter = in.readUnsignedByte();
            in.readFully(row);
            for (int i = 0; i < rowBytes; i++) {
                // left and corner are the same channel one pixel back, or 0 in the first pixel.
                int left = i >= channels ? row[i - channels] & 0xff : 0;
                int up = previous[i] & 0xff;
                int corner = i >= channels ? previous[i - channels] & 0xff : 0;
                int add;
                switch (filter) {
                    case 1: add = left; break;
                    case 2: add = up; break;
                    case 3: add = (left + up) / 2; break;
                    case 4: {
                        // Paeth: left 10, up 20, corner 5 give p 25 and distances 15, 5, 20, so up
                        // is added.
                        int p = left + up - corner;
                        int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - corner);
                        add = pa <= pb && pa <= pc ? left : pb <= pc ? up : corner;
                        break;
                    }
                    default: add = 0;
                }
                // Byte addition wraps modulo 256, as the filters require.
                row[i] = (byte) (row[i] + add);
            }
            for (int x = 0; x < width; x++) {
                // Output is four bytes a pixel from y * stride, so out must hold (height - 1) *
                // stride + width * 4 bytes.
                int at = y * stride + x * 4;
                int v = row[x * channels] & 0xff;
                switch (colorType) {
                    case 3:
                        // The palette index picks three RGB bytes; alpha is opaque.
                        out[at] = palette[v * 3];
                        out[at + 1] = palette[v * 3 + 1];
                        out[at + 2] = palette[v * 3 + 2];
                        out[at + 3] = (byte) 255;
                        break;
                    case 0:
                    case 4:
                        out[at] = out[at + 1] = out[at + 2] = (byte) v;
                        out[at + 3] = colorType == 4 ? row[x * 2 + 1] : (byte) 255;
                        break;
                    default:
                        out[at] = row[x * channels];
                        out[at + 1] = row[x * channels + 1];
                        out[at + 2] = row[x * channels + 2];
                        out[at + 3] = colorType == 6 ? row[x * 4 + 3] : (byte) 255;
                }
            }
            // The decoded row becomes the next row's previous without a copy.
            byte[] swap = previous;
            previous = row;
            row = swap;
        }
    }
}
