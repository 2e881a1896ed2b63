package game;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text typed as keys into the game's own box, and the message it answers with (OPTIONS' test types one that is taken). */
@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    @Test
    public void aFighterTagTypedAsKeysIsRefusedWhenTooShort() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // OPTIONS, then its FighterTag row
        game.play("tap 160 225\ntap 270 190\nwait 60\npress BUTTON_A\nwait 5\ntype ab\nwait 40");
        assertTrue(BattleState.message.startsWith("USERNAME MUST BE"));
        game.play("tap 160 120");
        assertNull(BattleState.message);
    }
}
