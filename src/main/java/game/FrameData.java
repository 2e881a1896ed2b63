package game;

/**
 * One row of frame timings and factors: five counts and four scales (main.txt "P" rows).
 */
class FrameData {
    final int[] frames;
    final float[] factors;

    FrameData() {
        this(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    FrameData(int a, int b, int c, int d, int e, float f, float g, float h, float i) {
        frames = new int[] {a, b, c, d, e};
        factors = new float[] {f, g, h, i};
    }
}
