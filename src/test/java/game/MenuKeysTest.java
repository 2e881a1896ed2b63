package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys and a gamepad in the menus and a fight, from the main menu as a player uses them. */
@RunWith(RobolectricTestRunner.class)
public class MenuKeysTest {
    @Test
    public void keysPickAMenuItemAndBackLeavesFighterSelectAndPause() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // ACADEMY first, then two rows down to ARCADE GAME
        game.play("tap 160 95\npress DPAD_DOWN\npress DPAD_DOWN\npress BUTTON_A\nwait 30");
        assertEquals(2, FightMenu.screenState);
        assertEquals(17, BattleState.current.mode);
        game.play("press BACK\nwait 30");
        assertEquals(1, FightMenu.screenState);

        // an arcade fight, played with a connected pad
        game.play("tap 160 135\npress BUTTON_A\nwait 90\ntap 140 114\nwait 10\ntap 50 160\nwait 30\ntap 50 160\nwait 380\npad connect\nwait 5");
        assertEquals(0, FightMenu.screenState);
        float x = BattleState.fighters[0].effects[0].posX;
        game.play("pad down DPAD_RIGHT\nwait 20\npad up DPAD_RIGHT");
        assertTrue(BattleState.fighters[0].effects[0].posX > x);
        game.play("press BACK\nwait 5");
        assertEquals(13, FightMenu.screenState);
        game.play("press BACK\nwait 20");
        assertEquals(0, FightMenu.screenState);
    }
}
