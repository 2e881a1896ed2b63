/*
 * GL surface that turns Android touch events into the game's touch state. Each event's pointers
 * are scaled to 320x240 game space and stored in Platform's per-id arrays. Platform.handleTouch
 * then receives the action, the index of the pointer that changed and the pointer count.
 * Constructing the view also makes it the static instance and calls GameLoader.setPlatform with
 * the renderer.
 */
package norvovia.androie;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import game.AiController;
import game.FightMenu;
import game.GameLoader;
import game.Platform;

public class TouchSurfaceView extends GLSurfaceView {

    /**
     * Names for masked action codes 0 to 6; codes 3 and 4 appear as plain numbers.
     */
    static final String[] touchNames = {"DOWN", "UP", "MOVE", "3", "4", "POINTER_DOWN", "POINTER_UP"};
    public static TouchSurfaceView instance = null;

    public TouchSurfaceView(Context context) {
        super(context);
        instance = this;
        GameLoader.setPlatform(GameRenderer.renderer, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean ignorePosition = true;
        boolean interactionDone = false;
        int touchIndex = -1;
        float scaleX, scaleY;
        // Any other action, such as CANCEL, goes unhandled and returns false.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            if (AiController.chained && FightMenu.screenState == 0) {
                // Consume the touch without handling it in this state
                interactionDone = true;
            } else {
                // ignorePosition stays true for UP and POINTER_UP, so a lifted finger keeps its last
                // stored position.
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    touchIndex = event.getActionIndex();
                    ignorePosition = false;
                } else if (action == MotionEvent.ACTION_POINTER_UP) {
                    touchIndex = event.getActionIndex();
                } else if (action == MotionEvent.ACTION_UP) {
                    touchIndex = 0;
                } else if (action == MotionEvent.ACTION_DOWN) {
                    touchIndex = 0;
                    ignorePosition = false;
                    // A first finger touching down also stops any video that is playing.
                    if (GameRenderer.videoPlayer != null) {
                        GameRenderer.stopVideo();
                    }
                } else {
                    // MOVE keeps touchIndex at -1, because no single pointer changed, and updates
                    // every pointer's position.
                    ignorePosition = false;
                }
                // Map screen coordinates to the 320x240 game space
                scaleX = 320.0F / this.getWidth();
                // For example, on a 1280x720 view a touch at (640, 360) maps to (160, 120).
                scaleY = 240.0F / this.getHeight();
                for (int i = 0; i < event.getPointerCount(); i++) {
                    float x = event.getX(i) * scaleX;
                    float y = event.getY(i) * scaleY;
                    // Masking keeps ids within 0 to 15 for use as array indexes; touchIds maps
                    // pointer index i to that id.
                    int touchId = event.getPointerId(i) & 0xF;
                    Platform.touchIds[i] = touchId;
                    if (!ignorePosition) {
                        Platform.touchXs[touchId] = x;
                        Platform.touchYs[touchId] = y;
                    }
                }
                return Platform.handleTouch(action, touchIndex, event.getPointerCount());
            }
        }
        return interactionDone;
    }
}
