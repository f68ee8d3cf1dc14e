package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules combat rests on, on the wilds map of a new game that the test steps tick by tick:
 * behaviour conditions and actions, damage and defense, the status effects and level scaling.
 */
public class CombatRulesTest {

	private Hero hero;
	private Unit goblin;

	@BeforeClass
	public static void device() {
		Host.boot();
		GameData.overlay = new SmsStoryScreen();
	}

	@Before
	public void wilds() {
		BattleScreen battle = new BattleScreen();
		GameData.battleManager = battle;
		battle.prepare();
		battle.loadMap("map2");
		hero = GameData.hero;
		goblin = (Unit) EntityManager.getInstance().findEntity("哥布林");
	}

	private static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			GameData.battleManager.onUpdate();
			// The counter moves after each update, as it does on the device.
			MainCanvas.ticks++;
		}
	}

	/** A behaviour in the role format: conditions and actions, each its type and then its params. */
	private static TriggerRunner behaviour(int[][] conditions, int[][] actions) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int part = 0; part < 3; part++) {
			for (int[][] list : new int[][][] { conditions, actions }) {
				int n = 0;
				for (int[] entry : list) {
					n += entry.length - 1;
				}
				// The first two passes count entries; the params pass counts shorts.
				out.writeByte(part < 2 ? list.length : n);
				// at adds up the earlier entries' param counts, so each entry points at its own
				// first param.
				for (int i = 0, at = 0; i < list.length; at += list[i].length - 1, i++) {
					if (part == 0) {
						out.writeByte(list[i][0]);
					} else if (part == 1) {
						out.writeByte(at);
					} else {
						for (int k = 1; k < list[i].length; k++) {
							out.writeShort(list[i][k]);
						}
					}
				}
			}
		}
		TriggerRunner runner = new TriggerRunner();
		runner.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return runner;
	}

	private void heroAt(int x, int y) {
		GameData.battleManager.placeHero(x, y, 3);
		hero.posX = x;
		hero.posY = y;
	}

	@Test
	public void conditionsMeasureAcrossAndAllMustHold() throws Exception {
		heroAt(goblin.posX - 30, goblin.posY + 60);
		assertTrue(behaviour(new int[][] { { 0, 0, 32 } }, new int[0][]).checkConditions(goblin));
		assertFalse(behaviour(new int[][] { { 0, 31, 0 }, { 2 } }, new int[0][]).checkConditions(goblin));
		assertTrue(behaviour(new int[][] { { 0, 10, 0 }, { 1, 101 } }, new int[0][]).checkConditions(goblin));
		assertFalse(behaviour(new int[][] { { 2 }, { 1, 0 } }, new int[0][]).checkConditions(goblin));
		// At a quarter of full health, condition 7 holds with 30 and fails with 20. An unknown
		// type such as 99 fails rather than passing.
		goblin.currentHp = goblin.fullHealth / 4;
		assertTrue(behaviour(new int[][] { { 7, 30 } }, new int[0][]).checkConditions(goblin));
		assertFalse(behaviour(new int[][] { { 7, 20 } }, new int[0][]).checkConditions(goblin));
		assertFalse(behaviour(new int[][] { { 99 } }, new int[0][]).checkConditions(goblin));
	}

	@Test
	public void theGoblinWaitsThenChasesThenStepsInAndStrikes() throws Exception {
		heroAt(40, 168);
		ticks(3);
		// With the hero far off, the goblin is in action state 2 after 3 ticks.
		assertEquals(2, goblin.actionState);
		heroAt(goblin.x - 100, goblin.y + 40);
		int far = Math.abs(goblin.x - hero.x) + Math.abs(goblin.y - hero.y);
		ticks(20);
		// Within 20 ticks the goblin must close the across-distance by more than 10.
		assertTrue(Math.abs(goblin.x - hero.x) + Math.abs(goblin.y - hero.y) < far - 10);
		heroAt(goblin.x - 20, goblin.y);
		int hp = hero.currentHp;
		ticks(30);
		assertEquals(2, goblin.moveDirection);
		assertTrue(hero.currentHp < hp);
	}

	@Test
	public void aWaitEndsAfterItsTicksAndASpawnJoinsNearTheUnit() throws Exception {
		TriggerRunner wait = behaviour(new int[0][], new int[][] { { 3, 500 } });
		goblin.targetStep = 0;
		wait.executeAction(goblin);
		assertEquals(2, goblin.actionState);
		// With the param 500, the wait is not done on the fourth tick and is done on the fifth.
		MainCanvas.ticks += 4;
		assertFalse(wait.isStepDone(goblin));
		MainCanvas.ticks += 1;
		assertTrue(wait.isStepDone(goblin));
		int before = EntityManager.getInstance().entityByName.size();
		goblin.level = 3;
		// Action 4 with params 1, 20, 0, 0 spawns one unit 20 px right of the goblin. The unit
		// takes the goblin's level and gives no reward when killed.
		behaviour(new int[0][], new int[][] { { 4, 1, 20, 0, 0 } }).executeAction(goblin);
		// The new entity is stored at the index equal to the old count.
		MapActor minion = EntityManager.getInstance().entities[before];
		assertEquals(before + 1, EntityManager.getInstance().entityByName.size());
		assertEquals(goblin.x + 20, minion.x);
		assertEquals(3, minion.level);
		assertFalse(((Unit) minion).rewardsOnKill);
	}

	@Test
	public void hitsBelowDefenseTakeOnePointAndAKillPaysOnce() throws Exception {
		heroAt(40, 168);
		int hp = goblin.currentHp;
		// A hit below armor still costs exactly one point.
		assertTrue(goblin.takeHit(hero, goblin.getArmor() - 1));
		assertEquals(hp - 1, goblin.currentHp);
		goblin.takeHit(hero, 10);
		assertEquals(hp - 11, goblin.currentHp);
		assertEquals(4, goblin.actionState);
		assertEquals(2, goblin.moveDirection);
		// High bit set: the 10 goes through whole. In hardMode, a flagged 5 costs 10.
		goblin.takeHit(hero, 10 | 0x80000000);
		assertEquals(hp - 21, goblin.currentHp);
		hero.hardMode = true;
		goblin.takeHit(hero, 5 | 0x80000000);
		assertEquals(hp - 31, goblin.currentHp);
		hero.hardMode = false;
		goblin.takeHit(hero, 100);
		// State 7 is death, and a dead unit refuses further hits.
		assertEquals(7, goblin.actionState);
		assertFalse(goblin.takeHit(hero, 100));
		ticks(20);
		assertNull(EntityManager.getInstance().findEntity("哥布林"));
		// The kill pays 15 exp and 7 souls, once, even though it was hit twice.
		assertEquals(15, hero.exp);
		assertEquals(7, hero.souls);
		int heroHp = hero.currentHp;
		hero.takeHit(goblin, 10);
		// The hero loses damage minus half his armor; a hit of 1 still costs 1.
		assertEquals(heroHp - (10 - hero.armor / 2), hero.currentHp);
		hero.takeHit(goblin, 1);
		assertEquals(heroHp - (10 - hero.armor / 2) - 1, hero.currentHp);
		hero.takeHit(goblin, 1000);
		assertEquals(7, hero.actionState);
	}

	@Test
	public void theValuePackDoublesTheExperienceAndSoulsOfAKill() {
		heroAt(40, 168);
		int exp = hero.exp, gold = hero.souls;
		goblin.takeHit(hero, 1000);
		ticks(20);
		int expGained = hero.exp - exp, soulsGained = hero.souls - gold;
		assertTrue(expGained > 0 && soulsGained > 0);
		EntityManager manager = EntityManager.getInstance();
		Unit next = null;
		// Looks for another goblin of the same level to kill with the bonus on.
		for (int i = 0; next == null; i++) {
			if (manager.entities[i].name.startsWith("哥布林") && manager.entities[i].level == goblin.level) {
				next = (Unit) manager.entities[i];
			}
		}
		GameFlags.hasSmsBonus = true;
		next.takeHit(hero, 1000);
		ticks(20);
		GameFlags.hasSmsBonus = false;
		// 3 × gained: the first kill's reward plus a doubled second.
		assertEquals(exp + 3 * expGained, hero.exp);
		assertEquals(gold + 3 * soulsGained, hero.souls);
	}

	@Test
	public void stunHoldsTheUnitAndShieldsItFromAllButTheHero() {
		heroAt(40, 168);
		// Effect 0 for 5 updates stuns: state 10, waiting, and only the hero's hits land.
		goblin.statusEffect = new Effect(0, 5);
		goblin.updateLogic();
		assertTrue(goblin.waiting);
		assertEquals(10, goblin.actionState);
		int hp = goblin.currentHp;
		assertFalse(goblin.takeHit(EntityManager.getInstance().findEntity("石像守卫"), 50));
		assertTrue(goblin.takeHit(hero, 5));
		assertEquals(hp - 5, goblin.currentHp);
		for (int i = 0; i < 5; i++) {
			goblin.updateLogic();
		}
		assertFalse(goblin.waiting);
		assertNull(goblin.statusEffect);
	}

	@Test
	public void poisonStrikesEveryEighthTickForFiftyTicks() {
		heroAt(40, 168);
		int hp = goblin.currentHp;
		Effect poison = new Effect(1, 3);
		MainCanvas.ticks = 0;
		// Poison lasts 50 ticks and strikes every eighth. Ticks 0, 8, … 48 make 7 strikes of 3,
		// which is 21.
		for (int i = 0; i < 60; i++, MainCanvas.ticks++) {
			poison.update(goblin);
		}
		assertFalse(poison.active);
		assertEquals(hp - 7 * 3, goblin.currentHp);
	}

	@Test
	public void reflectHurtsTheAttackerAndLifestealHealsTheHero() {
		heroAt(40, 168);
		hero.helperAura = new Effect(3, 50);
		int hp = goblin.currentHp;
		hero.takeHit(goblin, 10);
		// Reflect with 50 returns half the attacker's attack damage to it.
		assertEquals(hp - goblin.getAttackDamage() / 2, goblin.currentHp);
		hero.helperAura = new Effect(2, 10);
		int heroHp = hero.currentHp;
		goblin.takeHit(hero, 20);
		// Lifesteal with 10 heals the hero a tenth of the target's full health.
		assertEquals(heroHp + goblin.fullHealth / 10, hero.currentHp);
	}

	@Test
	public void statsGrowWithLevelAndThresholdsRaiseTheRates() {
		// Goblin stats are base plus level × growth: health 24 + 12 per level, so 60 at level 3.
		// Attack is 4 + 2 per level, armor 1 + 1.
		assertEquals(24 + 12, goblin.fullHealth);
		goblin.level = 3;
		goblin.applyLevelStats();
		assertEquals(24 + 3 * 12, goblin.currentHp);
		assertEquals(4 + 3 * 2, goblin.getAttackDamage());
		assertEquals(1 + 3, goblin.getArmor());
		Unit guard = (Unit) EntityManager.getInstance().findEntity("石像守卫");
		guard.level = 4;
		guard.applyLevelStats();
		// The guard gains 20 health per level at level 4 (180) and 40 at level 5 (300); passing a
		// threshold raises the rate.
		assertEquals(100 + 4 * 20, guard.currentHp);
		guard.level = 5;
		guard.applyLevelStats();
		assertEquals(100 + 5 * 40, guard.currentHp);
		assertEquals(8 + 5 * 4, guard.getAttackDamage());
	}
}
