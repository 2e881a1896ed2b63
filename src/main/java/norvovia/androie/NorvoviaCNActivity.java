/*
 * Hosts the cn build. onCreate sets up lifecycle tracking, a CnGame kept in the static game field,
 * the language and the network mode, and then ads and billing. The other callbacks pass key,
 * pause, resume and activity-result events on to those parts, with billing results going to
 * BillingHelper.handleActivityResult. onDestroy unbinds billing and destroys the banner before the
 * activity ends.
 */
package norvovia.androie;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ui.vi.AppLifecycle;

import game.Platform;
import app.net.MultiplayerSession;

public class NorvoviaCNActivity extends Activity {
    public static CnGame game = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLifecycle.init(this);
        game = new CnGame();
        Platform.setLanguage("cn");
        MultiplayerSession.localOnly = false;
        game.init(this, game, 0);
        // Only the interstitial is set up (flag 2, no banner), and only while totalProgress is
        // below 2.
        if (GameRenderer.totalProgress() < 2) {
            AdHelper.init(this, 2);
        }
        // Billing starts only on API level HONEYCOMB_MR2 or later, and those devices get "MTGZ"
        // instead of "MTZ".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Platform.applyOptions("MTGZ");
            BillingHelper.init();
        } else {
            Platform.applyOptions("MTZ");
        }
    }

    @Override
    protected void onDestroy() {
        BillingHelper.disconnect();
        AdHelper.destroyBanner();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return game.onKeyDown(keyCode, msg) || super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return game.onKeyUp(keyCode, msg) || super.onKeyUp(keyCode, msg);
    }

    @Override
    protected void onPause() {
        GameRenderer.glView.setVisibility(View.GONE);
        super.onPause();
        AppLifecycle.pauseApp(this);
        GameRenderer.onActivityPause();
        // AdHelper.pause and resume do nothing while no banner exists, as in the interstitial-only
        // setup from onCreate.
        AdHelper.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLifecycle.resumeApp(this);
        AdHelper.resume();
        GameRenderer.onActivityResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && GameRenderer.glView.getVisibility() == View.GONE) {
            GameRenderer.glView.setVisibility(View.VISIBLE);
        }
    }
}
