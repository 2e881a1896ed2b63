package game;

/**
 * A custom banner from the server list: an image drawn on one screen, with the rectangle that
 * opens its link when touched.
 */
class HitZone {
    int screen;
    int sprite;
    String url;
    final float[] bounds = new float[4];
    int pressed;
}
