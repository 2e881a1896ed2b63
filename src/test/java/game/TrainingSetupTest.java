package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The training menu's rows in the fight: Show Helpers, a CPU dummy and the pause, Ultimate Power, Control Mode. */
@RunWith(RobolectricTestRunner.class)
public class TrainingSetupTest {
    @Test
    public void theTrainingRowsReachTheFightAndStay() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // TRAINING; Action: Attack (the CPU); Ultimate Power (4 rows down): Level 2; Control Mode (5 down): the other;
        // Show Helpers (2 down): Stamina; Continue
        game.play("tap 160 195\ntap 270 190\nwait 60\ntap 100 135\npress DPAD_RIGHT\n" + "press DPAD_DOWN\n".repeat(4)
                + "press DPAD_RIGHT\n".repeat(2) + "press DPAD_DOWN\n".repeat(5) + "press DPAD_RIGHT\n"
                + "press DPAD_DOWN\n".repeat(2) + "press DPAD_RIGHT\n".repeat(2) + "tap 100 35\ntap 100 35\nwait 40");
        // the damage readout from the fight's first frames
        assertEquals(0, FightMenu.screenState);
        assertTrue(game.shown.contains("COMBO DMG :"));
        assertTrue(game.shown.contains("MAX DAMAGE :"));
        // SHIN against SHIN: side 2 in the next colour
        assertEquals(BattleState.spriteOffsets[0][1], BattleState.fighters[1].animFrame);

        // paused next to the CPU dummy and stepped One Frame (C) at a time: the dummy's keys neither save, load nor go on
        game.play("down DPAD_RIGHT\nwait 30\nup DPAD_RIGHT\npress MENU\n" + "press BUTTON_Y\nwait 3\n".repeat(60));
        assertTrue(BattleState.paused);
        assertFalse(game.shown.contains("State Saved"));

        // Ultimate Power Level 2: the level the engine gives an ultimate (ScriptEngine's FlashPow), whatever the meter
        assertEquals(2, BattleState.current.powerOverride);

        // the training menu again (BACK) and Continue: Control Mode stays as chosen
        game.play("press MENU\nwait 10\npress BACK\nwait 60");
        assertEquals(8, FightMenu.screenState);
        game.play("tap 100 35\ntap 100 35\nwait 40");
        assertEquals(0, FightMenu.screenState);
        assertEquals(1, BattleState.current.controlMode);
    }
}
