package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving an arcade game through its question, the fight log of the fight just played, and the replay channel. */
@RunWith(RobolectricTestRunner.class)
public class QuitAndReplaysTest {
    @Test
    public void theQuitQuestionIsAnsweredAndTheFightIsLoggedWatchedAndDeleted() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // the fighter in its second colour (the colour button)
        game.play(ArcadeLadderTest.ONE_ROUND + "tap 160 135\ntap 270 190\nwait 90\n" + ArcadeLadderTest.PICK.replace("wait 10\n", "wait 10\ntap 50 128\nwait 10\n"));
        int color = BattleState.fighters[0].animFrame;
        game.punchUntilTheFightEnds(60);
        game.play("wait 380");
        assertEquals(2, FightMenu.screenState);

        // BACK at the next opponent's select asks; No (the right button, chosen) stays, Yes (left: choose, confirm) leaves
        game.play("press BACK\nwait 5");
        assertEquals("Will you exit to Main Menu?", BattleState.message);
        game.play("tap 197 141");
        assertNull(BattleState.message);
        assertEquals(2, FightMenu.screenState);
        game.play("press BACK\nwait 5\ntap 117 141\ntap 117 141\nwait 60");
        assertEquals(1, FightMenu.screenState);
        // the main menu offers to resume the arcade game: No
        assertEquals("Resume your Arcade Game?", BattleState.message);
        game.play("wait 30\ntap 197 141\ntap 197 141");
        assertNull(BattleState.message);

        // REPLAYS lists the fight; WATCH plays it back
        game.play("tap 160 215\ntap 270 190\nwait 60");
        assertEquals(28, FightMenu.screenState);
        assertEquals(1, FightMenu.replays.size());
        game.play("tap 270 110\nwait 300");
        assertEquals(0, FightMenu.screenState);
        assertEquals(4096, BattleState.current.mode);
        assertEquals(color, BattleState.fighters[0].animFrame);

        // the replay over, the main menu; the fight log again, and delete the fight: Yes is on the left
        game.play("wait 650");
        assertEquals(1, FightMenu.screenState);
        game.play("wait 30\ntap 197 141\ntap 197 141\ntap 160 215\ntap 270 190\nwait 60\ntap 270 140\nwait 5\ntap 117 141\ntap 117 141\nwait 10");
        assertEquals(28, FightMenu.screenState);
        assertEquals(0, FightMenu.replays.size());
        // BACK: the main menu, which REPLAYS was opened from
        game.play("press BACK\nwait 30");
        assertEquals(1, FightMenu.screenState);

        // (the resume question: No) NET PLAY's REPLAY CHANNEL with no replays listed: WATCH has nothing to play
        game.play("wait 30\ntap 197 141\ntap 197 141\ntap 160 115\ntap 270 190\nwait 60\ntap 100 87\ntap 100 87\nwait 60\ntype Hero_7\nwait 30\ntap 290 118\nwait 10");
        assertEquals(31, FightMenu.screenState);
    }
}
