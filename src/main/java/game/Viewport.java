/*
 * Integer area with scale and offset values and a separate integer bound box, which getBounds
 * copies into a float array as left, top, right, bottom.
 */
package game;

class Viewport {
    /**
     * Shared by every no-argument getBounds call, so each call overwrites the previous result.
     */
    static float[] tmpBounds;

    public float[] getBounds() {
        return this.getBounds(Viewport.tmpBounds);
    }

    public float[] getBounds(final float[] array) {
        array[0] = boundLeft;
        array[1] = boundTop;
        array[2] = boundRight;
        array[3] = boundBottom;
        return array;
    }

    int x;
    int y;
    int w;
    int h;
    short[] shortA;
    short[] shortB;
    float scaleX;
    float scaleY;
    float offsetA;
    float offsetB;
    float offsetC;
    float offsetD;
    float offsetE;
    float offsetF;
    int anchor;
    int boundLeft;
    int boundTop;
    int flags;
    int boundRight;
    int boundBottom;

    static {
        Viewport.tmpBounds = new float[4];
    }
}
