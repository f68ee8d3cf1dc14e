package com.fs.arpg;

import static com.fs.arpg.InGame.keys;
import static com.fs.arpg.Play.DOWN;
import static com.fs.arpg.Play.FIRE;
import static com.fs.arpg.Play.RIGHT;
import static com.fs.arpg.Play.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pages that the village's people and tiles open (shop, storage, save, destinations),
 * the chest of the wilds and the map view of the 0 key.
 */
public class MenuPagesTest {

	@BeforeClass
	public static void newGame() throws Exception {
		InGame.start();
	}

	@Before
	public void emptyBag() throws Exception {
		// Each test starts with an empty bag, so the counts of an item are exact.
		Play.onLoop(() -> GameData.hero.itemCount = 0);
	}

	/** Faces the one at (x, y - 24) on the map and talks. */
	private static void talk(String map, int x, int y) throws Exception {
		Play.onLoop(() -> {
			GameData.battleManager.loadMap(map);
			GameData.battleManager.placeHero(x, y, 0);
		});
		keys(FIRE);
	}

	@Test
	public void theMerchantSellsAndBuys() throws Exception {
		Hero hero = GameData.hero;
		// With 100 souls, two of item 316 leave 40, and selling one back brings 55.
		Play.onLoop(() -> hero.souls = 100);
		talk("map1", 120, 284);
		InGame.answer(true);
		keys(FIRE, RIGHT, FIRE);
		InGame.answer(true);
		assertEquals(40, hero.souls);
		assertEquals(2, hero.countOf((short) 316));
		InGame.read();
		// SOFT_RIGHT leaves the buy page. The answers that follow take the merchant's other
		// branch, selling.
		keys(SOFT_RIGHT, FIRE);
		InGame.answer(false);
		InGame.answer(true);
		keys(FIRE, FIRE);
		InGame.answer(true);
		assertEquals(55, hero.souls);
		assertEquals(1, hero.countOf((short) 316));
		InGame.read();
		keys(SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void theKeeperStoresAnItemAndGivesItBack() throws Exception {
		// The test keeps this very stack, so assertSame can follow it into storage and back.
		ItemStack sword = new ItemStack(GameData.getItem((short) 61));
		Play.onLoop(() -> GameData.hero.receiveItem(sword));
		talk("map1", 300, 284);
		InGame.read();
		keys(DOWN, FIRE, FIRE);
		assertSame(sword, GameData.houseItems[0]);
		assertFalse(GameData.hero.hasItem((short) 61));
		keys(RIGHT, DOWN, FIRE, FIRE);
		// Giving the item back empties storage.
		assertEquals(0, GameData.storedCount);
		assertTrue(GameData.hero.hasItem((short) 61));
		keys(SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void theChestGivesAnItemAndASpecialOneForSouls() throws Exception {
		Hero hero = GameData.hero;
		Play.onLoop(() -> hero.souls = 300);
		talk("map2", 440, 72);
		InGame.read();
		ItemStack common = new ItemStack(GameData.getItem((short) 1));
		ItemStack special = new ItemStack(GameData.getItem((short) 111));
		// Replacing the first entry of each chest list fixes what the chest gives.
		Play.onLoop(() -> {
			((ItemStack[]) InGame.menu("commonChests"))[0] = common;
			((ItemStack[]) InGame.menu("specialChests"))[0] = special;
		});
		keys(FIRE, FIRE);
		InGame.answer(true);
		// The common item is put on at once, in slot 1.
		assertSame(common, hero.getEquipped(1));
		keys(DOWN, FIRE);
		InGame.answer(true);
		// The special item costs all 300 souls.
		assertEquals(0, hero.souls);
		assertTrue(hero.hasItem((short) 111));
		InGame.read();
		keys(SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
		// Opening the chest completes task 3.
		assertTrue(Database.getInstance().getTask((short) 3).done);
	}

	@Test
	public void theSaveStoneSavesToASlot() throws Exception {
		talk("map1", 104, 88);
		InGame.answer(true);
		keys(FIRE);
		InGame.answer(true);
		assertNotNull(GameData.slotNames[0]);
		keys(SOFT_RIGHT);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void theSaveStoneSendsTheHeroToADestination() throws Exception {
		talk("map1", 104, 88);
		// Answering no to the first question leads on to the destinations.
		InGame.answer(false);
		InGame.answer(true);
		keys(DOWN, FIRE);
		InGame.answer(true);
		Play.until(() -> GameData.currentMap.mapId == 2);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void theZeroKeyShowsTheMapOnceTheStoryAllows() throws Exception {
		// At 130 the 0 key only shows a message. At 140 it opens the map view, state 18, and a
		// second press closes it.
		Play.onLoop(() -> GameData.setStatus("progess", 130));
		keys(48);
		assertFalse(GameData.mainState.active);
		InGame.read();
		Play.onLoop(() -> GameData.setStatus("progess", 140));
		keys(48);
		assertEquals(18, InGame.menu("state"));
		keys(48);
		assertFalse(GameData.mainState.active);
	}

	@Test
	public void theMapViewKeepsTheFirstRoomOfARegion() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Play.onLoop(() -> {
			// Reset first, so only the two maps loaded here are in the saved view.
			Minimap.reset();
			GameData.battleManager.loadMap("map1");
			GameData.battleManager.loadMap("map2");
			GameData.minimap.save(new DataOutputStream(saved));
		});
		assertEquals(2, new DataInputStream(new ByteArrayInputStream(saved.toByteArray())).readShort());
	}
}
