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
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop and SMS screen that the village's fortune teller opens, its purchases through
 * cost.Cost (two confirmations a step, 6 s apart) and the gates in front of them.
 */
public class SmsShopTest {

	@BeforeClass
	public static void newGame() throws Exception {
		InGame.start();
	}

	/** Walks up to the fortune teller, asks for the shop (no roulette) and gets it. */
	private static void openShop() throws Exception {
		Hero hero = GameData.hero;
		// Held frames are the gap divided by 3, e.g. a hero 60 px short is held for 20 frames.
		Play.hold(hero.x < 294 ? RIGHT : LEFT, Math.abs(294 - hero.x) / 3);
		Play.hold(hero.y < 142 ? DOWN : UP, Math.abs(142 - hero.y) / 3);
		Play.hold(RIGHT, 8);
		keys(FIRE);
		// Declines the roulette, then accepts the shop.
		InGame.answer(false);
		InGame.answer(true);
		assertTrue(GameData.overlay.isActive());
	}

	/** Waits for Cost's thread to show its next page. */
	private static void paged() throws Exception {
		// costing stays true while Cost's thread works on the next page.
		Play.until(() -> !GameData.overlay.costing);
	}

	private static boolean storyGoesOn() {
		// No script, or one that has finished, means the story is not held up.
		return GameData.runningScript == null || GameData.runningScript.isDone();
	}

	@Test
	public void thePortableShopOpensOnceTheStoryAllows() throws Exception {
		// At 100 the shop answers "not yet"; at 130 it opens.
		Play.onLoop(() -> GameData.setStatus("progess", 100));
		openShop();
		keys(SOFT_RIGHT);
		assertFalse(GameData.overlay.isActive());
		assertTrue("leaving the shop lets the fortune teller finish", storyGoesOn());
		openShop();
		keys(FIRE);
		assertTrue("not yet", GameData.battleManager.dialog.isOpen());
		assertFalse(GameData.mainState.active);
		InGame.read();
		keys(SOFT_RIGHT);
		Play.onLoop(() -> GameData.setStatus("progess", 130));
		openShop();
		keys(FIRE);
		assertFalse(GameData.overlay.isActive());
		assertTrue(GameData.mainState.active);
		keys(SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
		assertTrue(storyGoesOn());
	}

	@Test
	public void soulsAreBoughtThroughCostsConfirmationsAndGrantedByItsResult() throws Exception {
		Hero hero = GameData.hero;
		// With no souls, the purchase has to go through SMS.
		Play.onLoop(() -> hero.souls = 0);
		// Read before the purchase so only this test's sends are counted.
		int spent = GameData.overlay.sentCount;
		openShop();
		keys(DOWN, FIRE, FIRE);
		InGame.answer(true);
		InGame.answer(true);
		assertTrue("too few souls: the SMS purchase of souls", GameData.overlay.sendOpen);
		keys(SOFT_LEFT, SOFT_LEFT);
		int confirmations = 0;
		// paged runs before every progressOpen check, so the flag is read only after Cost's thread
		// has settled.
		for (paged(); GameData.overlay.progressOpen; paged()) {
			// Souls stay at 0 until every confirmation is given: only Cost's result grants them.
			assertEquals(0, hero.souls);
			keys(SOFT_LEFT);
			confirmations++;
		}
		assertEquals("two steps, each confirmed twice", 4, confirmations);
		assertEquals(20000, hero.souls);
		// Two steps of 2 yuan add 4 to the count.
		assertEquals("2 steps of 2 yuan", spent + 4, GameData.overlay.sentCount);
		keys(FIRE, SOFT_RIGHT);
		assertFalse(GameData.overlay.isActive());
	}

	@Test
	public void thePackIsBoughtOnceAndAGiveUpAndAnUnpaidReviveGrantNothing() throws Exception {
		Hero hero = GameData.hero;
		openShop();
		keys(DOWN, DOWN, FIRE, SOFT_LEFT, SOFT_LEFT);
		for (paged(); GameData.overlay.progressOpen; paged()) {
			keys(SOFT_LEFT);
		}
		assertTrue("the value pack boosts kills", GameFlags.hasSmsBonus);
		keys(FIRE, SOFT_RIGHT);
		openShop();
		keys(DOWN, DOWN, FIRE);
		// A second purchase of the pack is refused with a dialog and sends nothing.
		assertTrue("already bought", GameData.battleManager.dialog.isOpen());
		assertFalse(GameData.overlay.sendOpen);
		InGame.read();
		int level = hero.level;
		int spent = GameData.overlay.sentCount;
		keys(DOWN, DOWN, FIRE, SOFT_LEFT, SOFT_LEFT);
		paged();
		// SOFT_RIGHT declines the first page, which gives up the purchase before anything is sent.
		keys(SOFT_RIGHT, SOFT_LEFT);
		assertFalse(GameData.overlay.progressOpen);
		assertEquals(level, hero.level);
		assertEquals("nothing was sent", spent, GameData.overlay.sentCount);
		keys(FIRE, SOFT_RIGHT);
		assertFalse(GameData.overlay.isActive());

		int gold = hero.souls;
		// A hit of 100000 from the hero himself leaves him dead and raises the revive offer.
		Play.onLoop(() -> hero.takeHit(hero, 100000));
		InGame.answer(true);
		assertTrue("the revive is an SMS purchase", GameData.overlay.sendOpen);
		// Declining the revive still returns him standing at full HP, and his souls are unchanged.
		keys(SOFT_RIGHT);
		assertFalse(GameData.overlay.isActive());
		assertEquals("back on the map, standing", 2, hero.actionState);
		assertEquals(hero.maxHealth, hero.currentHp);
		assertEquals(gold, hero.souls);
	}
}
