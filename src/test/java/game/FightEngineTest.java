package game;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class FightEngineTest {
    /** As a match starts (startMatch): the best combo's readout at 0. */
    @Before
    public void startMatch() {
        BattleState.current.maxDamageText = "0";
    }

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
        assertEquals("2 HITS", attacker.popupText);
        assertEquals(1, victim.roundPhase);

        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 200, 0);
        assertEquals(0, victim.hp, 0);
        assertEquals(2, victim.roundPhase);
        assertEquals(2, attacker.roundPhase);
        assertEquals(8, victim.action);
    }

    /** A combo ends when the victim has recovered, so the same hit then does full damage again; guarded hits are no combo. */
    @Test
    public void aComboEndsWhenTheVictimRecovers() {
        GameUnit attacker = new GameUnit();
        GameUnit victim = new GameUnit();
        victim.hp = 100;
        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 10, 0);
        victim.hitStun = 1;
        FightEngine.countDown(victim);
        FightEngine.countDown(victim);
        assertEquals(1, victim.comboHits);

        victim.ready = true;
        FightEngine.countDown(victim);
        assertEquals(0, victim.comboHits);
        assertEquals(90, victim.healthShown, 0);
        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 10, 0);
        assertEquals(80, victim.hp, 0);

        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 10, 1);
        FightEngine.applyDamage(victim, attacker, attacker.effects[0], 10, 1);
        assertEquals(1, victim.comboHits);
        assertEquals(62, victim.hp, 0);
    }
}
