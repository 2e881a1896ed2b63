/*
 * Runnable that starts video playback through GameRenderer.startVideo when run.
 */
package norvovia.androie;

class GameTask implements Runnable {
    final GameRenderer game;

    GameTask(GameRenderer game) {
        this.game = game;
    }

    @Override
    public void run() {
        GameRenderer.startVideo();
    }
}
