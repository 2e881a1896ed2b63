/*
 * Holds font glyph metrics; 3080 shorts give eight per character code 0-384.
 */
package app.io;

public class Stats {

    public int glyphCount;
    public short[] metrics;
    public short[] wideMetrics;
    public float spaceWidth;
    public float lineHeight;

    public Stats() {
        metrics = new short[3080];
    }
}
