package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.net.MultiplayerSession;
import norvovia.androie.GameRenderer;

/** OPTIONS: its rows change what the game uses, the choices are stored, and QUIT GAME ends the game. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    @Test
    public void optionsAreUsedAndStoredAndQuitEndsTheGame() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // OPTIONS: Rounds 3 -> 1, Difficulty Normal -> Hard, Sound Volume 100% -> 75%, Fight Request On, a fighter tag
        game.play("tap 160 235\ntap 270 190\nwait 60\ntap 100 85\npress DPAD_LEFT\ntap 100 110\npress DPAD_RIGHT\n"
                + "tap 100 135\npress DPAD_LEFT\ntap 100 210\npress DPAD_RIGHT\ntap 100 35\npress BUTTON_A\nwait 5\ntype Player_7");
        assertEquals(1, BattleState.current.challengeFlag);
        assertEquals(0, BattleState.current.bouts);
        assertEquals(2, BattleState.current.difficulty);
        assertEquals(3, BattleState.current.initCount);
        game.play("press BACK\nwait 40");
        assertEquals(1, FightMenu.screenState);
        assertEquals("0", GameRenderer.prefs.getString("BOUTS", null));
        assertEquals("Player_7", GameRenderer.prefs.getString("NAME", null));

        // a second start reads them back (a new process: an empty profile, no name yet)
        MultiplayerSession.localPlayer.properties.clear();
        FightMenu.playerName = "";
        BattleState.current.bouts = BattleState.current.difficulty = BattleState.current.initCount = BattleState.current.challengeFlag = -1;
        GameLoader.loadSettings(MultiplayerSession.localPlayer);
        assertEquals(1, BattleState.current.challengeFlag);
        assertEquals(0, BattleState.current.bouts);
        assertEquals(2, BattleState.current.difficulty);
        assertEquals(3, BattleState.current.initCount);
        assertEquals("Player_7", FightMenu.playerName);

        // QUIT GAME, the last row: no fight, the game ends
        game.play("tap 160 95\npress DPAD_UP\nwait 2");
        for (int row = 0; row < 9; row++) {
            game.play("press DPAD_DOWN");
        }
        game.play("press BUTTON_A\nwait 20");
        assertNotEquals(0, FightMenu.screenState);
        assertTrue(game.activity.isFinishing());
    }
}
