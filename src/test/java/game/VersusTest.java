package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 2 PLAYERS: side 1 on the device's touches and keys, side 2 on a gamepad; the stage select; the result menu's Rematch and Change Fighter. */
@RunWith(RobolectricTestRunner.class)
public class VersusTest {
    @Test
    public void twoHumanSidesFightAndRematch() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // Rounds 1; a pad (its notice dismissed); 2 PLAYERS
        game.play(ArcadeLadderTest.ONE_ROUND + "pad connect\nwait 40\ntap 160 120\ntap 160 175\ntap 270 190\nwait 90");
        assertEquals(2, FightMenu.screenState);
        assertEquals(10, BattleState.current.mode);
        // side 1 picks by touch, side 2 by its pad, the same fighter; both powers, the stage, the versus screen
        game.play("tap 140 80\nwait 10\ntap 50 160\nwait 30\npad press BUTTON_A\nwait 30\ntap 50 160\nwait 10\npad press BUTTON_A\nwait 30");
        // the stage select, set up whichever side confirmed last
        assertTrue(game.shown.contains("Sky Bridge"));
        game.play("tap 160 120\nwait 400");
        assertEquals(0, FightMenu.screenState);
        assertEquals(0, BattleState.fighters[0].controlType);
        assertEquals(0, BattleState.fighters[1].controlType);
        // a mirror match: side 2 in the next colour
        assertEquals(1, BattleState.current.colorIds[1]);
        assertEquals(BattleState.spriteOffsets[BattleState.current.fighterIds[1]][1], BattleState.fighters[1].animFrame);

        // side 2 walks in on its pad, side 1 punches it out
        float x = BattleState.fighters[1].effects[0].posX;
        game.play("pad down DPAD_LEFT\nwait 30\npad up DPAD_LEFT");
        assertTrue(BattleState.fighters[1].effects[0].posX < x);
        game.punchUntilTheFightEnds(40);
        game.play("wait 60");
        assertEquals(22, FightMenu.screenState);
        assertEquals(0, BattleState.current.winner);

        // Rematch: the same fighters at full health
        game.play("tap 100 70\nwait 30");
        assertEquals(0, FightMenu.screenState);
        assertEquals(100, BattleState.fighters[1].hp, 0);

        // Change Fighter: both sides pick again, the touch side last this time
        game.punchUntilTheFightEnds(40);
        game.play("wait 60\ntap 100 92\ntap 100 92\nwait 60");
        assertEquals(2, FightMenu.screenState);
        game.shown.clear();
        game.play("tap 140 114\nwait 10\ntap 50 160\nwait 30\npad press BUTTON_A\nwait 30\npad press BUTTON_A\nwait 10\ntap 50 160\nwait 30");
        assertTrue(game.shown.contains("Sky Bridge"));
    }
}
