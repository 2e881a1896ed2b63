package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fighter select's colour button: the fighter's colour, as its label and the fight have it. */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    @Test
    public void theColorButtonChangesTheFightersColor() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // ARCADE GAME, a fighter (2), its colour button
        game.play("tap 160 135\ntap 270 190\nwait 90\ntap 180 114\nwait 10\ntap 50 128\nwait 10");
        assertTrue(game.shown.contains("Color 2"));
        game.play("tap 50 160\nwait 30\ntap 50 160\nwait 420");
        assertEquals(0, FightMenu.screenState);
        assertEquals(1, BattleState.current.colorIds[0]);
        // the fight draws the fighter in it
        assertEquals(BattleState.spriteOffsets[BattleState.current.fighterIds[0]][1], BattleState.fighters[0].animFrame);
    }
}
