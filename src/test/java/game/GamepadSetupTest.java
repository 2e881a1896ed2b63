package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.KeyEvent;

import app.net.MultiplayerSession;

/** OPTIONS' Gamepad Setup with a pad: its keys by name, a key rebound, and the binding read back by the next start. */
@RunWith(RobolectricTestRunner.class)
public class GamepadSetupTest {
    @Test
    public void aPadKeyIsReboundAndKept() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // a pad (its notice dismissed); OPTIONS, Gamepad Setup...: what each key does
        game.play("pad connect\nwait 40\ntap 160 120\nwait 20\ntap 160 235\ntap 270 190\nwait 60\ntap 100 60\ntap 100 60\nwait 60");
        assertEquals(26, FightMenu.screenState);
        assertTrue(game.shown.contains("(SL) Slash"));
        // Customize: the key rows name their keys
        String slash = GameLoader.platform.getKeyLabel(KeyEvent.KEYCODE_BUTTON_X);
        game.play("tap 100 185\ntap 100 185\nwait 60");
        assertEquals(12, FightMenu.screenState);
        assertTrue(game.shown.contains(slash));
        assertFalse(game.shown.contains("SEL_KEY_A"));

        // SL (Slash) takes the pad's Y, and Kick, which had Y, takes X
        game.play("tap 100 150\ntap 100 150\nwait 10\npad press BUTTON_Y\nwait 20");
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, Platform.keyMap[0][1]);
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, Platform.keyMap[0][3]);
        // back to the main menu: stored
        game.play("press BACK\nwait 40\npress BACK\nwait 40\npress BACK\nwait 40");
        assertEquals(1, FightMenu.screenState);

        // the next start: the pad's default keys, then the stored ones read back
        Platform.keyMap[0][1] = KeyEvent.KEYCODE_BUTTON_X;
        Platform.keyMap[0][3] = KeyEvent.KEYCODE_BUTTON_Y;
        MultiplayerSession.localPlayer.properties.clear();
        GameLoader.loadSettings(MultiplayerSession.localPlayer);
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, Platform.keyMap[0][1]);
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, Platform.keyMap[0][3]);
    }
}
