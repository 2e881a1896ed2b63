package game;

/**
 * One pooled draw command that ElementRing hands out: where a sprite part is drawn, with what
 * scale, rotation and colour, and from which sprite bank.
 */
class Slot {
    int index;
    int layer;
    float x, y, scale, vx, vy, rot, sx, sy, right, bottom;
    final Sprite sprite = new Sprite();
    ElementPool owner;
}
