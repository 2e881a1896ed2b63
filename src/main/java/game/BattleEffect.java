package game;

/**
 * One side banner of the fight HUD: its text, the side it slides in from, its position, colour
 * and remaining time.
 */
class BattleEffect {
    String text;
    int direction;
    float slide;
    float x, y;
    int phase;
    final float[] color = new float[4];
    float messageTime;
}
