package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CPU opponent of an arcade fight, and the round clock. */
@RunWith(RobolectricTestRunner.class)
public class CpuTest {
    @Test
    public void theCpuHitsAnIdlePlayerAndTheRoundEndsWhenTimeRunsOut() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // ARCADE GAME, a fighter, its power, the versus screen: the fight
        game.play("tap 160 135\ntap 270 190\nwait 90\ntap 140 114\nwait 10\ntap 50 160\nwait 30\ntap 50 160\nwait 420");
        assertEquals(0, FightMenu.screenState);
        game.play("wait 300");
        assertTrue(BattleState.fighters[0].hp < 100);

        // the clock near its end: the round is decided on health, nobody knocked out
        BattleState.current.timeLeft = 1;
        game.play("wait 120");
        assertEquals(0, BattleState.current.timeLeft, 0);
        assertTrue(BattleState.fighters[0].hp > 0);
        game.play("wait 100");
        assertEquals(1, BattleState.fighters[1].roundWins);
        assertEquals(1, BattleState.current.roundNumber);
    }
}
