/*
 * Hides the text input field and then runs input command 27 through InputHandler.
 */
package norvovia.androie;

import game.InputHandler;

class ResetRunnable implements Runnable {
    final GameRenderer game;

    ResetRunnable(GameRenderer game) {
        this.game = game;
    }

    @Override
    public void run() {
        game.hideTextInput();
        InputHandler.runCommand(27);
    }
}
