package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ACADEMY: a course's trial, its steps done one by one, and the course marked done. */
@RunWith(RobolectricTestRunner.class)
public class AcademyTest {
    @Test
    public void aCourseShowsItsTrialAndDoneStepsAdvanceIt() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // ACADEMY, its first course; the trial's description pages, each touched away
        game.play("tap 160 95\ntap 270 190\nwait 60\ntap 100 35\ntap 100 35\nwait 200\ntap 160 120\nwait 70\ntap 160 120\nwait 30");
        assertEquals(0, FightMenu.screenState);
        assertEquals(512, BattleState.current.mode);
        assertTrue(game.shown.contains("Basic Attacks"));
        assertTrue(game.shown.contains("Punch"));
        assertTrue(game.shown.contains("Kick"));
        assertEquals(0, BattleHud.highlightCount);

        // a hit is the first step; the second one ends the course's only trial
        for (int i = 0; i < 7 && BattleHud.highlightCount == 0; i++) {
            game.play(ArcadeLadderTest.PUNCH);
        }
        assertEquals(1, BattleHud.highlightCount);
        assertEquals(0, FightMenu.screenState);
        game.punchUntilTheFightEnds(7);
        game.play("wait 60");
        assertEquals(19, FightMenu.screenState);
        assertEquals(1, BattleState.current.academyData & 1);
        assertTrue(game.shown.contains("Complete!"));
    }
}
