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

        // the moves' grid font lays a right-aligned text out line by line, whatever its words; a
        // text wrapped in a narrow box takes as many lines as it needs
        GameLoader.setFont(FightMenu.symbolFont);
        GameLoader.drawText("2 3 6 A / 2 1 4 B / C", GameLoader.textArea(0, 0, 320, 20), null, 4, 0.5F);
        GameLoader.setFont(FightMenu.impactFont);
        float line = GameLoader.drawText("POWER", GameLoader.textArea(0, 0, 60, 20), null, 16, 0.5F);
        float text = GameLoader.drawText("POWER BLAST POWER BLAST POWER BLAST POWER BLAST POWER BLAST", GameLoader.textArea(0, 0, 60, 20), null, 16, 0.5F);
        assertEquals(10 * line, text, 0.01F);
    }
}
