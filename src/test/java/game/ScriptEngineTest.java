package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Fight scripts as the engine runs them, a frame up to its Q. */
public class ScriptEngineTest {
    private static void run(GameUnit fighter, GameUnit opponent, EntityData sprite, String script) {
        ScriptEngine.fighter1 = fighter;
        ScriptEngine.fighter2 = opponent;
        sprite.label = script;
        sprite.levelB = 0;
        ScriptEngine.runScript(sprite);
    }

    /** A register of another effect (#3.3: register 3 of effect 3), and a condition on the fighter's round wins. */
    @Test
    public void registersAndConditionsReadTheValuesTheScriptNames() {
        GameUnit fighter = new GameUnit();
        EntityData main = fighter.effects[0];
        fighter.effects[3].matrix[3] = 7;
        run(fighter, null, main, "T0=#3.3 Q");
        assertEquals(7, main.matrix[0], 0);

        fighter.roundWins = 1;
        run(fighter, null, main, "T0=0 If wins= 1 >>L1 Q :L1 T0=1 Q");
        assertEquals(1, main.matrix[0], 0);
        run(fighter, null, main, "T0=0 If wins= 2 >>L1 Q :L1 T0=1 Q");
        assertEquals(0, main.matrix[0], 0);
    }

    /** A depth relative to the main sprite, a text for the opponent's sprite, a camera mode with no fighter. */
    @Test
    public void commandsActOnTheSpritesTheyName() {
        GameUnit fighter = new GameUnit();
        GameUnit opponent = new GameUnit();
        fighter.effects[0].stateB = 10;
        run(fighter, null, fighter.effects[1], "Z-5 Q");
        assertEquals(5, fighter.effects[1].stateB);

        run(fighter, opponent, fighter.effects[0], "T0=0 tS='KICK' Q");
        assertEquals("KICK", opponent.effects[0].groupName);

        BattleState.current.cameraMode = 0;
        run(null, null, fighter.effects[2], "Camera 1 Q");
        assertEquals(1, BattleState.current.cameraMode);
    }
}
