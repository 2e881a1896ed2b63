/*
 * Carries a screen rectangle to a later run, where GameRenderer shows its input field at that
 * rectangle with the current BattleState's text and input flags. The text and flags are read when
 * run is called, not when the object is constructed.
 */
package norvovia.androie;

import game.BattleState;

class ViewportRunnable implements Runnable {
    final GameRenderer owner;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    ViewportRunnable(GameRenderer owner, int x, int y, int width, int height) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        owner.showInputField(BattleState.current.inputText, x, y, width, height, BattleState.inputFlags);
    }
}
