package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.io.ReplayRecord;
import app.net.MultiplayerSession;

/** The arcade ladder with Rounds set to 1: one knockout decides a match, each fight is logged, a loss after a win offers to continue. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeLadderTest {
    /** From the main menu: OPTIONS, Rounds 3 -> 1, back. */
    static final String ONE_ROUND = "tap 160 235\ntap 270 190\nwait 60\ntap 100 85\npress DPAD_LEFT\npress BACK\nwait 40\n";
    /** From the fighter select: a fighter, its power, the versus screen, the fight's start. */
    static final String PICK = "tap 140 114\nwait 10\ntap 50 160\nwait 30\ntap 50 160\nwait 420\n";
    /** Step in and punch. */
    static final String PUNCH = "down DPAD_RIGHT\nwait 8\nup DPAD_RIGHT\npress BUTTON_A\nwait 10\n";

    @Test
    public void aOneRoundWinLeadsToTheNextOpponentAndALossToTheContinueMenu() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // Rounds 1, then ARCADE GAME
        game.play(ONE_ROUND + "tap 160 135\ntap 270 190\nwait 90\n" + PICK);
        game.punchUntilTheFightEnds(60);
        assertEquals(1, BattleState.current.roundNumber);
        // the fight is logged; its date stays its own (as if it had been long ago)
        assertEquals(1, FightMenu.replays.size());
        MultiplayerSession.replayRecorder.dateStamp = "2000_01_01_000000";

        // the next opponent, then a fight lost doing nothing: logged with a date of its own
        game.play("wait 380\n" + PICK + "wait 1600");
        assertEquals(1, BattleState.current.winner);
        assertEquals(2, FightMenu.replays.size());
        assertNotEquals("2000_01_01_000000", ((ReplayRecord) FightMenu.replays.get(0)).dateStamp);
        game.play("wait 400");
        assertEquals(21, FightMenu.screenState);
        assertTrue(game.shown.contains("Try again"));
        assertTrue(game.shown.contains("End Arcade Mode"));
    }
}
