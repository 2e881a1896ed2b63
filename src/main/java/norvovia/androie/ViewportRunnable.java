package norvovia.androie;

import game.BattleState;

/**
 * The position and size are fixed at creation. The name and input flags are read from BattleState
 * only when this runs.
 */
class ViewportRunnable implements Runnable {
    final GameRenderer owner;
    private final int lines;
    private final int x;
    private final int y;
    private final int width;

    ViewportRunnable(GameRenderer owner, int lines, int x, int y, int width) {
        this.owner = owner;
        this.lines = lines;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    @Override
    public void run() {
        owner.showInputField(BattleState.current.inputText, lines, x, y, width, BattleState.inputFlags);
    }
}
