package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FightEngineTest {
    /** Each hit of a combo does less, and the hit that empties the health bar ends the round. */
    @Test
    public void comboHitsAreScaledDownAndAKnockoutEndsTheRound() {
        GameUnit attacker = new GameUnit();
        GameUnit victim = new GameUnit();
        attacker.maxPower = victim.maxPower = 100;
        attacker.roundPhase = victim.roundPhase = 1;
        victim.hp = 100;

        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 10, 0);
        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 10, 0);
        assertEquals(81, victim.hp, 0);
        assertEquals(2, victim.comboHits);
        assertEquals(1, victim.roundPhase);

        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 200, 0);
        assertEquals(0, victim.hp, 0);
        assertEquals(2, victim.roundPhase);
        assertEquals(2, attacker.roundPhase);
        assertEquals(8, victim.action);
    }
}
