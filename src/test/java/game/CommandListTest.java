package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command lists: the player's own from a fight (MENU), then another fighter's from the list. */
@RunWith(RobolectricTestRunner.class)
public class CommandListTest {
    @Test
    public void commandListsShowTheFightersMoves() throws Exception {
        GameStart game = GameStart.atMainMenu();
        game.play("tap 160 135\ntap 270 190\nwait 90\n" + ArcadeLadderTest.PICK + "press MENU\nwait 60");
        assertEquals(10, FightMenu.screenState);
        assertEquals(BattleState.current.fighterIds[0] + 1, FightMenu.listOffset);
        assertTrue(game.shown.contains("26A"));
        assertTrue(game.shown.contains(BattleState.fighterNames[BattleState.current.fighterIds[0]]));

        // BACK: the list of fighters; the third row's fighter (its page is one past its id)
        game.play("press BACK\nwait 30\ntap 100 85\ntap 100 85\nwait 60");
        assertEquals(10, FightMenu.screenState);
        assertTrue(game.shown.contains("26A"));
        assertTrue(game.shown.contains(BattleState.fighterNames[FightMenu.listOffset - 1]));
    }
}
