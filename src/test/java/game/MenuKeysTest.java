package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.androie.ShadowGameRenderer;

/** Keys and a gamepad in the menus and a fight, from the main menu as a player uses them, returning to it often. */
@RunWith(RobolectricTestRunner.class)
public class MenuKeysTest {
    @Test
    public void keysPickAMenuItemAndBackLeavesFighterSelectAndPause() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // ACADEMY first, then two rows down to ARCADE GAME
        game.play("tap 160 95\npress DPAD_DOWN\npress DPAD_DOWN\npress BUTTON_A\nwait 30");
        assertEquals(2, FightMenu.screenState);
        assertEquals(17, BattleState.current.mode);
        // a fighter picked (the CPU picks its own), then BACK: the CPU's choices end with the select
        game.play("tap 140 114\nwait 10\ntap 50 160\nwait 5\npress BACK\nwait 30");
        assertEquals(1, FightMenu.screenState);
        game.play("wait 300");
        assertEquals(1, FightMenu.screenState);
        // eight more returns from the select: the menu slides back in each time
        game.play("press BUTTON_A\nwait 30\npress BACK\nwait 30\n".repeat(8) + "wait 30");
        assertEquals(" @120,125 80x20", ShadowGameRenderer.texts.get("ARCADE GAME"));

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
