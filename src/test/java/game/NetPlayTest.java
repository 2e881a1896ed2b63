package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.io.PacketBuffer;
import app.net.MultiplayerSession;
import app.net.PlayerProfile;

/** NET PLAY: the server's messages as the session hands them on, in the lobby and the leaderboard, and an online match's result. */
@RunWith(RobolectricTestRunner.class)
public class NetPlayTest {
    @Test
    public void theLobbyListsItsPlayersTheLeaderboardItsRanksAndAResultItsScore() throws Exception {
        GameStart game = GameStart.atMainMenu();
        // NET PLAY, RANKED MATCH: the lobby; the server's list of players
        game.play("tap 160 115\ntap 270 190\nwait 60\ntap 100 37\ntap 100 37\nwait 60");
        assertEquals(11, FightMenu.screenState);
        PacketBuffer list = new PacketBuffer("T");
        list.writeNamedInt("COUNT", 2);
        list.writeNamedString("OP0", "Kaz");
        list.writeNamedString("OP1", "Vera");
        list.beginPacket();
        FightMenu.handleMessage("T", list);
        game.play("wait 10");
        assertTrue(game.shown.contains("Kaz"));
        assertTrue(game.shown.contains("Vera"));

        // an online match's result screen, then the server's score: a win
        BattleState.current.mode = 6;
        FightMenu.changeScreen(4);
        game.play("wait 300");
        assertEquals(4, FightMenu.screenState);
        PacketBuffer score = new PacketBuffer("S");
        score.writeNamedInt("WINNER", MultiplayerSession.localPlayer.playerId);
        score.writeNamedInt("WSCORE", 15);
        score.beginPacket();
        FightMenu.handleMessage("S", score);
        game.play("wait 30");
        assertTrue(game.shown.contains("SCORE: 15(+15)"));
        assertEquals("YOU WIN", Widget.widgets[3].lines[0]);
        // a leaderboard page of two players, then their ranks (50 and 10): listed by rank
        PacketBuffer page = new PacketBuffer();
        page.position = 6;
        page.writeInt(0);
        page.writeInt(0);
        page.writeInt(2);
        for (String name : new String[] {"Kaz", "Vera"}) {
            page.writeString(name);
            page.writeInt(120);
            page.writeByte(0);
            page.writeByte(50);
        }
        page.writeByte('-');
        page.writeByte('I');
        page.writeInt(50);
        page.writeInt(10);
        FightMenu.handleMessage("I", page);
        game.play("wait 60");
        assertEquals(27, FightMenu.screenState);
        assertEquals(2, FightMenu.entries.size());
        assertEquals("Vera", ((PlayerProfile) FightMenu.entries.get(0)).playerName);
        assertEquals(10, ((PlayerProfile) FightMenu.entries.get(0)).rank);
        assertEquals("Kaz", ((PlayerProfile) FightMenu.entries.get(1)).playerName);

    }
}
