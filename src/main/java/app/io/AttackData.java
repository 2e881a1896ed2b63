/*
 * Holds one attack's hitbox, timing and hit effects; hitTest measures how much that box overlaps a
 * square centred on a point.
 */
package app.io;

import game.GameLoader;

public class AttackData {

    public float boxX;
    public float boxY;
    public float boxWidth;
    public float boxHeight;
    public boolean active;
    public float duration;
    public int startFrame;
    public int damage;
    public int hitstun;
    public int knockback;
    public float offsetX;
    public float offsetY;

    public AttackData(final int damage, final int startFrame, final int hitstun, final int knockback, final float offsetX, final float offsetY, final int duration) {
        this.startFrame = startFrame;
        this.damage = damage;
        this.hitstun = hitstun;
        this.knockback = knockback;
        active = true;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Duration arrives in hundredths, so 50 becomes 0.5.
        this.duration = duration * 0.01f;
    }

    public float hitTest(final float centerX, final float centerY, final float extent) {
        // The box fields are not set by the constructor. A square of side extent is passed as
        // half-extents, so extent 20 gives 10 each way.
        return GameLoader.overlapArea(boxX, boxY, boxWidth, boxHeight, centerX, centerY, extent / 2.0f, extent / 2.0f);
    }
}
