package app.io;

public class Stats {

    public int glyphCount;
    public short[] metrics;
    public short[] wideMetrics;
    public float scaleX;
    public float scaleY;

    public Stats() {
        metrics = new short[3080];
    }
}
