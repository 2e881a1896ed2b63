package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TRAINING: its menu's dummy and helpers, and pausing the fight. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    @Test
    public void theDummyGuardsAllAndHealsAndAPauseStopsTheFight() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // TRAINING; Action: Guard All (5 right of Idle); Auto-Heal (5 rows down): Instant; Continue
        game.play("tap 160 195\ntap 270 190\nwait 60\ntap 100 135\n" + "press DPAD_RIGHT\n".repeat(5)
                + "press DPAD_DOWN\n".repeat(5) + "press DPAD_RIGHT\ntap 100 35\ntap 100 35\nwait 300");
        assertEquals(0, FightMenu.screenState);
        assertEquals(5, BattleState.fighters[1].controlType);

        // walking in and punching: each punch guarded takes a fifth (2 of 10), and the dummy's health comes back
        game.play(ArcadeLadderTest.PUNCH.repeat(7));
        assertTrue(BattleState.fighters[1].damageTaken > 0);
        assertEquals("2", BattleState.current.damageText);
        game.play("wait 30");
        assertEquals(100, BattleState.fighters[1].hp, 0);

        // MENU pauses: the fight stands still while keys are held; MENU again goes on
        game.play("press MENU");
        float x = BattleState.fighters[0].effects[0].posX;
        game.play("down DPAD_LEFT\nwait 30");
        assertEquals(x, BattleState.fighters[0].effects[0].posX, 0);
        game.play("press MENU\nwait 20\nup DPAD_LEFT");
        assertTrue(BattleState.fighters[0].effects[0].posX < x);

        // paused, B saves the state (and goes on); paused again, A loads it, the clock with it
        BattleState.current.timeLeft = 42;
        game.play("press MENU\npress BUTTON_A\nwait 2");
        BattleState.current.timeLeft = 7;
        game.play("press MENU\npress BUTTON_X\nwait 2");
        assertEquals(42, BattleState.current.timeLeft, 0);
    }
}
