package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game as Android starts it, driven by touches and keys as a player would. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void theTitleOpensTheMainMenuAndAnArcadeWinLeadsToTheNextOpponent() throws Exception {
        GameStart game = new GameStart();
        game.start(false);
        game.run(new BufferedReader(new FileReader("play/menu.txt")));
        assertEquals(1, FightMenu.screenState);
        assertTrue(game.shown.contains("ARCADE GAME"));

        // ARCADE GAME, a fighter, its power, the fight: punched out
        game.play("tap 160 135\ntap 270 190\nwait 90\n" + ArcadeLadderTest.PICK);
        game.punchUntilTheFightEnds(120);
        // best of three: two rounds, the CPU knocked out in the last; then the winner's screen
        assertEquals(2, BattleState.current.roundNumber);
        assertEquals(0, BattleState.fighters[1].hp, 0);
        assertTrue(BattleState.fighters[0].hp > 0);
        game.play("wait 40");
        assertEquals(4, FightMenu.screenState);

        // the ladder: back at the fighter select for the next opponent, the beaten one marked
        game.play("wait 340");
        assertEquals(2, FightMenu.screenState);
        assertEquals(1 << BattleState.fighters[1].fighterType, BattleState.current.unlockMask);
    }
}
