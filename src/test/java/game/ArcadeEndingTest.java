package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The arcade game's end: the boss beaten, its story, the fighter's ending (BACK skips it) and GAME CLEAR. */
@RunWith(RobolectricTestRunner.class)
public class ArcadeEndingTest {
    @Test
    public void theBossBeatenShowsTheStoryTheEndingAndTheClearScreenEachForAWhile() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // Rounds 1, Difficulty Easy, ARCADE GAME; the first opponent beaten
        game.play(ArcadeLadderTest.ONE_ROUND.replace("press BACK", "tap 100 110\npress DPAD_LEFT\npress BACK") + "tap 160 135\ntap 270 190\nwait 90\n" + ArcadeLadderTest.PICK);
        game.punchUntilTheFightEnds(60);
        // as if all the others were beaten too: the boss is next
        BattleState.current.unlockMask = 0x3FF & ~(1 << 8);
        game.play("wait 340\n" + ArcadeLadderTest.PICK);
        assertEquals(8, BattleState.current.fighterIds[1]);
        game.punchUntilTheFightEnds(80);
        game.play("wait 400");
        // the story, the ending, GAME CLEAR: each stays beyond its first frames, then the main menu;
        // the ending runs as long as its text (over 270 frames) unless BACK cuts it short
        for (int screen : new int[] {5, 6, 18}) {
            assertEquals(screen, FightMenu.screenState);
            game.play(screen == 6 ? "wait 250" : "wait 100");
            assertEquals(screen, FightMenu.screenState);
            if (screen == 6) {
                game.play("press BACK\nwait 30");
                assertEquals(18, FightMenu.screenState);
            }
            while (FightMenu.screenState == screen) {
                game.play("wait 1");
            }
        }
        assertEquals(1, FightMenu.screenState);
    }
}
