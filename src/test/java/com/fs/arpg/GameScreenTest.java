package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game, walking, talking, map changes, triggers, and save and load. */
public class GameScreenTest {

	@BeforeClass
	public static void newGame() throws Exception {
		// Start a new game, wait for map 1 and its opening message, then read two pages. The
		// frames before each press let the box take the key.
		Play.start();
		Play.frames(30);
		Play.press(Play.FIRE);
		Play.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameData.currentMap.mapId == 1 && GameData.battleManager.dialog.isOpen();
			}
		});
		Play.frames(10);
		Play.press(Play.FIRE);
		Play.frames(10);
		Play.press(Play.FIRE);
		Play.frames(5);
	}

	private static Callable<Boolean> onMap(final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return GameData.currentMap.mapId == id;
			}
		};
	}

	@Test
	public void wallsStopTheHero() throws Exception {
		Hero hero = GameData.hero;
		// Reloading map1 on the loop gives each test a fresh map, whatever the last test left.
		Play.onLoop(() -> GameData.battleManager.loadMap("map1"));
		Play.hold(Play.LEFT, 40);
		// The left edge of the hitbox must be stopped at 16 or further right.
		assertTrue(hero.x + hero.hitBox.x1 >= 16);
		int y = hero.y;
		Play.hold(Play.RIGHT, 4);
		assertTrue(hero.x > 24);
		// Walking right along the wall must not move the hero up or down.
		assertEquals(y, hero.y);
	}

	@Test
	public void aDirectionHeldThroughASwingWalksOnAfterIt() throws Exception {
		Hero hero = GameData.hero;
		Play.onLoop(() -> {
			GameData.battleManager.loadMap("map1");
			GameData.battleManager.placeHero(100, 168, 3);
		});
		// The canvas is called directly so RIGHT stays held across the whole swing.
		GameData.canvas.keyPressed(Play.RIGHT);
		Play.frames(3);
		GameData.canvas.keyPressed(Play.FIRE);
		// Release FIRE only once the swing is over. The held direction must then take over, so the
		// hero walks without a new press.
		Play.until(() -> hero.actionState == 0);
		GameData.canvas.keyReleased(Play.FIRE);
		Play.until(() -> hero.actionState != 0);
		assertEquals("walks on", 1, hero.actionState);
		int x = hero.x;
		Play.frames(4);
		assertTrue(hero.x > x);
		GameData.canvas.keyReleased(Play.RIGHT);
	}

	@Test
	public void talkingRunsTheScriptOfTheOneInFront() throws Exception {
		Play.onLoop(() -> {
			GameData.battleManager.loadMap("map1");
			// Direction 0 faces the one 24 pixels above, as in MenuPagesTest.talk.
			GameData.battleManager.placeHero(200, 124, 0);
		});
		Play.press(Play.FIRE);
		assertTrue(GameData.battleManager.dialog.isOpen());
		assertEquals("elder", GameData.runningScript.name);
		Play.frames(10);
		Play.press(Play.FIRE);
		Play.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameData.runningScript == null;
			}
		});
		// The elder's script leaves progess at 130.
		assertEquals(130, GameData.getStatus("progess"));
	}

	@Test
	public void thePassageChangesTheMapAndTheAreaRunsItsScript() throws Exception {
		Play.onLoop(() -> {
			GameData.battleManager.loadMap("map1");
			GameData.battleManager.placeHero(440, 150, 3);
		});
		// above the road, the hero slides into the gap of the passage
		Play.hold(Play.RIGHT, 20);
		Play.until(onMap(2));
		assertTrue(GameData.hero.x < 100);
		// Counted before entering the area, so the check is relative to however many entities the
		// map already has.
		int before = EntityManager.getInstance().entityByName.size();
		Play.onLoop(() -> GameData.battleManager.placeHero(190, 168, 3));
		Play.hold(Play.RIGHT, 8);
		Play.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameData.battleManager.dialog.isOpen();
			}
		});
		Play.frames(10);
		Play.press(Play.FIRE);
		assertEquals(before + 1, EntityManager.getInstance().entityByName.size());
	}

	@Test
	public void aSavedGameLoadsBackTheMapAndThePlace() throws Exception {
		Play.onLoop(() -> {
			GameData.battleManager.loadMap("map2");
			GameData.battleManager.placeHero(232, 200, 1);
			GameData.hero.souls = 777;
			// After saving, the map, souls and place are spoiled, so a load that restored nothing
			// would fail the asserts below.
			GameData.writeSlot(GameData.battleManager.buildSaveData(), 0);
			assertTrue(GameData.slotNames[0].startsWith(GameData.mapTitle));
			GameData.battleManager.loadMap("map1");
			GameData.hero.souls = 0;
			GameData.readSlot(0);
			// A fresh BattleScreen is started from what readSlot left in GameData.
			BattleScreen battle = new BattleScreen();
			GameData.battleManager = battle;
			MainCanvas.setScreen(battle);
			battle.start();
		});
		Play.frames(5);
		assertEquals(2, GameData.currentMap.mapId);
		assertEquals(232, GameData.hero.x);
		assertEquals(200, GameData.hero.y);
		assertEquals(777, GameData.hero.souls);
		assertTrue(GameData.activeHelper != null);
	}
}
