package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.androie.GameRenderer;

/** On a console, OPTIONS has a Frame Rate row: its 30 paces the renderer, is stored and shown again. */
@RunWith(RobolectricTestRunner.class)
public class FrameRateTest {
    @Test
    public void theFrameRateRowPacesTheRendererAndIsStored() throws Exception {
        Platform.consoleMode = true;
        GameStart game = GameStart.atMainMenu();
        // OPTIONS, the last row (FrameRate): 60 -> 30
        game.play("tap 160 215\ntap 270 190\nwait 60\ntap 100 235\npress DPAD_RIGHT\nwait 2");
        assertEquals(1, GameRenderer.frameRate);
        game.play("press BACK\nwait 40");
        assertEquals("1", GameRenderer.prefs.getString("FSKIP", null));
        // OPTIONS again: the row shows the rate in use
        game.play("tap 160 215\ntap 270 190\nwait 60");
        assertTrue(game.shown.contains("30"));
    }
}
