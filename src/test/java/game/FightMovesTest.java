package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 2 PLAYERS, side 2 on a pad: one press one attack, a combo, the listed Power Blast, a jump attack, guard damage, a time-over draw. */
@RunWith(RobolectricTestRunner.class)
public class FightMovesTest {
    static final String STEP_IN = "down DPAD_RIGHT\nwait 20\nup DPAD_RIGHT\n";

    /** Down, then forward (side 1 faces right), then a button: 26 and the button. */
    static String quarterCircle(String button) {
        return "down DPAD_DOWN\nwait 2\ndown DPAD_RIGHT\nwait 2\nup DPAD_DOWN\nwait 2\npress " + button + "\nup DPAD_RIGHT\nwait 3\n";
    }

    @Test
    public void movesCostsAndADrawFollowTheData() throws Exception {
        GameStart game = GameStart.atMainMenu();
        game.play("pad connect\nwait 40\ntap 160 120\ntap 160 175\ntap 270 190\nwait 90");
        game.play("tap 140 114\nwait 10\ntap 50 160\nwait 30\npad press BUTTON_A\nwait 30\ntap 50 160\nwait 10\npad press BUTTON_A\nwait 30\ntap 160 120\nwait 400");
        GameUnit one = BattleState.fighters[0];
        GameUnit two = BattleState.fighters[1];
        assertEquals(0, FightMenu.screenState);
        // the meter's levels where main.txt's P row draws them
        assertEquals(48, one.impulseX, 0);
        assertEquals(80, one.impulseY, 0);
        assertEquals(96, one.maxPower, 0);

        // one press, one attack: after it the fighter stands
        game.play("down DPAD_RIGHT\nwait 40\nup DPAD_RIGHT\npress BUTTON_X\nwait 40");
        assertEquals(0, one.action);
        assertEquals(94, two.hp, 0);
        // A, A: a combo, and its counter
        game.play(STEP_IN + "press BUTTON_X\nwait 12\npress BUTTON_X\nwait 5");
        assertEquals(2, two.comboHits);
        assertEquals("2 HITS", one.popupText);
        game.play("wait 30");

        // the command list's Power Blast, entered as it lists it (26A): it hits for 20
        float hp = two.hp;
        game.play(STEP_IN + quarterCircle("BUTTON_X"));
        assertEquals(32, one.action);
        assertEquals(hp - 20, two.hp, 0);
        game.play("wait 40");

        // a jump attack hits
        hp = two.hp;
        game.play(STEP_IN + "down DPAD_UP\nwait 6\nup DPAD_UP\npress BUTTON_X\nwait 3");
        assertEquals(24, one.action);
        game.play("wait 40");
        assertTrue(two.hp < hp);

        // side 2 guards (holds back) it: a fifth of its 20
        float taken = two.damageTaken;
        game.play("pad down DPAD_RIGHT\nwait 2\n" + quarterCircle("BUTTON_X"));
        assertEquals(32, one.action);
        game.play("wait 20\npad up DPAD_RIGHT\nwait 30");
        assertEquals(taken + 4, two.damageTaken, 0);

        // the clock runs out on equal health: EVENLY MATCHED, a round to each, the next round
        one.hp = two.hp = 50;
        BattleState.current.timeLeft = 1;
        for (int frame = 0; frame < 200 && !game.shown.contains("EVENLY/MATCHED!"); frame++) {
            game.play("wait 1");
        }
        assertTrue(game.shown.contains("EVENLY/MATCHED!"));
        game.play("wait 300");
        assertEquals(1, one.roundWins);
        assertEquals(1, two.roundWins);
        assertEquals(100, two.hp, 0);
        // and a knockout still ends the match (2-1)
        two.hp = 5;
        game.punchUntilTheFightEnds(20);
        game.play("wait 60");
        assertEquals(22, FightMenu.screenState);
        assertEquals(0, BattleState.current.winner);
    }
}
