package com.fs.arpg;

import static com.fs.arpg.InGame.keys;
import static com.fs.arpg.Play.DOWN;
import static com.fs.arpg.Play.FIRE;
import static com.fs.arpg.Play.LEFT;
import static com.fs.arpg.Play.RIGHT;
import static com.fs.arpg.Play.SOFT_LEFT;
import static com.fs.arpg.Play.SOFT_RIGHT;
import static com.fs.arpg.Play.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tabs of the in-game menu, opened with the left soft key in play. */
public class MenuTabsTest {

	@BeforeClass
	public static void newGame() throws Exception {
		InGame.start();
	}

	@Test
	public void aStatPointRaisesAttack() throws Exception {
		Hero hero = GameData.hero;
		// One point, spent by the first row of the first tab.
		Play.onLoop(() -> hero.statPoints = 1);
		int attack = hero.attackStat();
		keys(SOFT_LEFT, FIRE, FIRE);
		assertEquals(0, hero.statPoints);
		assertEquals(attack + 1, hero.attackStat());
		// With no points left, FIRE only opens a message.
		keys(FIRE);
		assertTrue("no points left", GameData.battleManager.dialog.isOpen());
		InGame.read();
		keys(SOFT_RIGHT, SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void itemsAreUsedEquippedUpgradedAndTakenOff() throws Exception {
		Hero hero = GameData.hero;
		ItemStack sword = new ItemStack(GameData.getItem((short) 61));
		Play.onLoop(() -> {
			// Two of item 316, the sword, missing health and souls enough for an upgrade.
			hero.giveItem(new ItemStack(GameData.getItem((short) 316)), 2);
			hero.receiveItem(sword);
			hero.currentHp = 40;
			hero.souls = 1000;
		});
		int attack = hero.attackStat();
		keys(SOFT_LEFT, RIGHT, FIRE, DOWN, FIRE, FIRE);
		// Using one 316 fills health and leaves one in the stack.
		assertEquals(hero.maxHealth, hero.currentHp);
		assertEquals(1, hero.findItem((short) 316).stackSize);
		keys(RIGHT, FIRE, FIRE);
		assertSame(sword, hero.getEquipped(1));
		// The sword at its first stage adds 4 attack. Upgrading to stage 2 costs 112 souls and
		// adds 3 more.
		assertEquals(attack + 4, hero.attackStat());
		keys(FIRE, DOWN, FIRE, FIRE);
		InGame.answer(true);
		assertEquals(2, sword.stage);
		assertEquals(1000 - 112, hero.souls);
		assertEquals(attack + 7, hero.attackStat());
		InGame.read();
		keys(RIGHT, FIRE, DOWN, FIRE);
		assertNull(hero.getEquipped(1));
		// Taking the sword off returns attack to where it began.
		assertEquals(attack, hero.attackStat());
		keys(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void theTasksTabListsTheQuestsTaken() throws Exception {
		// Talk to the elder first, so the quests are taken.
		Play.onLoop(() -> GameData.battleManager.placeHero(200, 124, 0));
		keys(FIRE);
		InGame.read();
		// Loading map2 completes quest 2, reaching the wilds.
		Play.onLoop(() -> GameData.battleManager.loadMap("map2"));
		keys(SOFT_LEFT, RIGHT, RIGHT, FIRE);
		Task[] main = (Task[]) InGame.menu("mapTasks");
		assertEquals(2, main.length);
		assertFalse(main[0].done);
		assertEquals("前往荒野", main[1].title);
		assertTrue("reaching the wilds is quest 2", main[1].done);
		keys(DOWN, DOWN, UP, UP, RIGHT);
		// After RIGHT, the list shown has no tasks.
		assertEquals(0, ((Task[]) InGame.menu("mapTasks")).length);
		keys(SOFT_RIGHT, SOFT_RIGHT);
		// Back to map1, so later tests start in the village.
		Play.onLoop(() -> GameData.battleManager.loadMap("map1"));
	}

	@Test
	public void aSkillIsLearnedPutOnAHotkeyAndUsed() throws Exception {
		Hero hero = GameData.hero;
		Play.onLoop(() -> {
			// Set on the loop so the skill tab allows learning with the one point.
			GameData.setStatus("progess", 130);
			hero.skillPoints = 1;
		});
		keys(SOFT_LEFT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
		InGame.answer(true);
		assertEquals(1, hero.skillRanks[0]);
		assertEquals(0, hero.skillPoints);
		InGame.read();
		keys(FIRE, FIRE, DOWN, FIRE);
		// Slot 1 now holds skill 0. Key code 51, '3', then casts it and spends mana.
		assertEquals(0, hero.skillSlots[1]);
		keys(SOFT_RIGHT, SOFT_RIGHT, 51);
		assertTrue(hero.mpSpent > 0);
	}

	@Test
	public void anAchievementIsPaidAndShown() throws Exception {
		Hero hero = GameData.hero;
		int gold = hero.souls;
		// Setting items to 1 meets achievement 23, which pays 500 souls.
		Play.onLoop(() -> AchievementManager.getInstance().items = 1);
		Play.until(() -> AchievementManager.getInstance().achieved[23]);
		assertEquals(gold + 500, hero.souls);
		keys(SOFT_LEFT, LEFT, LEFT, FIRE, DOWN, SOFT_RIGHT, SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
	}
}
