package game.io;

/** The pixel layout ImageDecoder writes. */
public enum PixelFormat {
    RGBA
}
