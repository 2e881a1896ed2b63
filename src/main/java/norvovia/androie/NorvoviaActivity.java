/*
 * Hosts the plain build of the game. It creates a GameRenderer, offers key events to it first, and
 * relays pause, resume and destroy to GameRenderer's static handlers. The GL view is hidden before
 * pausing and becomes visible again only when the window regains focus, not in onResume.
 */
package norvovia.androie;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class NorvoviaActivity extends Activity {
    GameRenderer renderer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        renderer = new GameRenderer();
        renderer.init(this, renderer, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameRenderer.onActivityExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The activity's default key handling runs only when the renderer returns false.
        return renderer.onKeyDown(keyCode, msg) || super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return renderer.onKeyUp(keyCode, msg) || super.onKeyUp(keyCode, msg);
    }

    @Override
    protected void onPause() {
        GameRenderer.glView.setVisibility(View.GONE);
        super.onPause();
        GameRenderer.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameRenderer.onActivityResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This is where visibility comes back after a pause, since onResume leaves the view
        // hidden.
        if (hasFocus && GameRenderer.glView.getVisibility() == View.GONE) {
            GameRenderer.glView.setVisibility(View.VISIBLE);
        }
    }
}
