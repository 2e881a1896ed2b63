package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.androie.CnGame;
import norvovia.androie.GameRenderer;

/** The CN activity: its own platform (CnGame), and its main menu in its own language. */
@RunWith(RobolectricTestRunner.class)
public class CnStartTest {
    @Test
    public void theCnStartRunsOnCnGameAndShowsItsMenuFromCnTxt() throws Exception {
        GameStart game = new GameStart();
        game.start(true);
        assertTrue(GameRenderer.renderer instanceof CnGame);
        assertSame(GameRenderer.renderer, GameLoader.platform);
        game.run(new BufferedReader(new FileReader("play/menu.txt")));
        assertEquals(1, FightMenu.screenState);
        assertTrue(game.shown.contains(BattleState.localize("ARCADE GAME")));
        assertEquals("\u8857\u673a\u6a21\u5f0f", GameStart.readable(BattleState.localize("ARCADE GAME")));
    }
}
