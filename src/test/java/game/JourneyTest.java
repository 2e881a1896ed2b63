package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JOURNEY MODE: a fighter created with a typed name fights, gains a level, is kept and listed by name beside a second one. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
    @Test
    public void aFighterIsCreatedFightsAndPicksAReward() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // JOURNEY MODE, its first (empty) slot, a fighter; its name asked for
        game.play("tap 160 155\ntap 270 190\nwait 60\ntap 250 145\nwait 90\ntap 140 114\nwait 10\ntap 50 160\nwait 20");
        assertEquals(2, FightMenu.screenState);
        assertEquals(1041, BattleState.current.mode);
        assertNotNull(BattleState.current.inputText);
        // too short: asked again; then taken
        game.play("type ab\nwait 10");
        assertNotNull(BattleState.current.inputText);
        game.play("type Hero_7\nwait 10");
        assertEquals("Hero_7", BattleState.current.report.label);

        // its power, the versus screen, the fight won
        game.play("tap 50 160\nwait 400");
        game.punchUntilTheFightEnds(60);
        game.play("wait 40");
        assertEquals(21, FightMenu.screenState);
        assertTrue(game.shown.contains("PICK YOUR REWARD"));
        for (String text : game.shown) {
            assertFalse(text.startsWith("SMENU_"));
        }
        // a reward picked: back to the journey's fighters, the fight's experience and a level gained
        game.play("tap 100 70\nwait 40");
        assertEquals(23, FightMenu.screenState);
        assertEquals(1, BattleState.current.report.health);
        assertTrue(BattleState.current.report.posX > 0);
        assertTrue(game.shown.contains("LEVEL 1"));

        // a minute later (the flags drawn all along), BACK; JOURNEY MODE again: the fighter is kept, listed and continued
        game.play("wait 3600\npress BACK\nwait 60\ntap 160 155\ntap 270 190\nwait 60");
        assertEquals(23, FightMenu.screenState);
        assertTrue(game.shown.contains("Hero_7"));
        assertFalse(game.shown.contains("1. <EMPTY SLOT>"));
        game.play("tap 100 35\ntap 100 35\nwait 60");
        assertEquals(24, FightMenu.screenState);
        assertEquals("Hero_7", BattleState.current.report.label);
        assertEquals(1, BattleState.current.report.health);

        // a second fighter in the second slot, left before its fight: both are listed by name
        game.play("press BACK\nwait 60\ntap 100 60\ntap 100 60\nwait 90\ntap 140 114\nwait 10\ntap 50 160\nwait 20\ntype Vera_42\nwait 10\n"
                + "tap 50 160\nwait 400\npress BACK\nwait 30\ntap 100 110\ntap 100 110\nwait 60");
        assertEquals(23, FightMenu.screenState);
        assertTrue(game.shown.contains("Hero_7"));
        assertTrue(game.shown.contains("Vera_42"));
    }
}
