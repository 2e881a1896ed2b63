/*
 * Starts the CN activity instead of the default one, plays the menu script and checks that the
 * main menu shows the localized ARCADE GAME label.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CN activity: its main menu in its own language. */
@RunWith(RobolectricTestRunner.class)
public class CnStartTest {
    @Test
    public void theCnStartShowsItsMenuFromCnTxt() throws Exception {
        GameStart game = new GameStart();
        game.start(true);
        game.run(new BufferedReader(new FileReader("play/menu.txt")));
        assertEquals(1, FightMenu.screenState);
        assertTrue(game.shown.contains(BattleState.localize("ARCADE GAME")));
        // readable turns the game's 0x800-based font characters back into the characters they
        // index.
        assertEquals("\u8857\u673a\u6a21\u5f0f", GameStart.readable(BattleState.localize("ARCADE GAME")));
    }
}
