package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The village gate opens the world map, the fortune teller the roulette. */
public class WorldMapTest {

	@BeforeClass
	public static void newGame() throws Exception {
		InGame.start();
	}

	@Test
	public void theGateTravelsToTheNewestPlaceAndFireGoesOn() throws Exception {
		Play.onLoop(() -> {
			// Loading the map and placing the hero happen on the loop thread, between updates.
			GameData.battleManager.loadMap("map1");
			GameData.battleManager.placeHero(392, 88, 0);
		});
		// facing the gate, with the fortune teller nearby
		InGame.keys(Play.FIRE);
		InGame.answer(true);
		// the newest node is the wilds; past its threshold it is loaded through script "scene2"
		Play.until(() -> GameData.currentMap.mapId == 2);
		// Two frames after the map change, before the hero's position is read.
		Play.frames(2);
		Hero hero = GameData.hero;
		int x = hero.x;
		Play.hold(Play.RIGHT, 6);
		// While the world map is open it takes the keys, so the hero does not move until FIRE
		// closes it.
		assertEquals("the world map keeps the keys", x, hero.x);
		InGame.keys(Play.FIRE);
		Play.hold(Play.RIGHT, 6);
		assertTrue(hero.x > x);
	}

	@Test
	public void theWheelStopsOnAnItemAndGivesIt() throws Exception {
		Play.onLoop(() -> {
			GameData.battleManager.loadMap("map1");
			GameData.battleManager.placeHero(340, 164, 0);
		});
		InGame.keys(Play.FIRE);
		InGame.answer(true);
		RouletteScene wheel = GameData.battleManager.roulette;
		// cursor is private, so it is read through reflection.
		Field cursor = RouletteScene.class.getDeclaredField("cursor");
		cursor.setAccessible(true);
		int bag = GameData.hero.itemCount;
		InGame.keys(Play.FIRE);
		// The bag grows once the wheel has stopped and given its item.
		Play.until(() -> GameData.hero.itemCount > bag);
		int slot = cursor.getInt(wheel);
		// Ten frames with the same cursor show that the wheel stays stopped.
		Play.frames(10);
		assertEquals("stopped", slot, cursor.getInt(wheel));
		// The new item lands at index bag, the old count, and its id is the cursor's slot.
		assertEquals(slot, GameData.hero.items[bag].unit.id);
		InGame.keys(Play.FIRE, Play.SOFT_RIGHT);
		Play.until(() -> GameData.battleManager.roulette == null);
		// Closing the wheel leaves no script running.
		assertNull(GameData.runningScript);
	}
}
