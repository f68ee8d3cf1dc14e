package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A mercenary deployed from the menu's tab 4 follows the hero and fights; then its rules:
 * affinity from gifts kept by the save, its aura bonuses by affinity band, walking to the hero.
 */
public class MercenaryTest {

	/** Both tests end in the village. */
	@BeforeClass
	public static void newGame() throws Exception {
		InGame.start();
	}

	/** Hires the mercenary of the slot, then deploys it from tab 4 of the menu. */
	private static void deploy(int slot) throws Exception {
		Play.onLoop(() -> {
			// Runs on the loop thread so the game never sees these fields change in the middle of
			// an update.
			GameData.setStatus("progess", 160);
			GameData.hero.unlocked[slot] = true;
		});
		// SOFT_LEFT opens the menu and four RIGHTs step from the first tab to tab 4.
		InGame.keys(Play.SOFT_LEFT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE);
		Play.frames(10);
		// Steps right until the menu's cursor is on the slot, so the cursor's starting slot does
		// not matter.
		while (((Integer) InGame.menu("helperSelected")).intValue() != slot) {
			InGame.keys(Play.RIGHT);
		}
		InGame.keys(Play.SOFT_LEFT, Play.SOFT_RIGHT, Play.SOFT_RIGHT);
		// A deployed helper's serial is the sprite id of its slot.
		assertEquals(HiredHelper.spriteIds[slot], GameData.activeHelper.serial);
	}

	private static int distanceToHero() {
		// The larger of the two axis gaps, so a bound on it bounds both x and y.
		return Math.max(Math.abs(GameData.activeHelper.x - GameData.hero.x), Math.abs(GameData.activeHelper.y - GameData.hero.y));
	}

	@Test
	public void aDeployedMercenaryFollowsTheHeroAndStrikesAGoblin() throws Exception {
		deploy(1);
		// At most 12 holds of 20 frames walking east, checking the follow distance after each,
		// until the map changes.
		for (int i = 0; i < 12 && GameData.currentMap.mapId == 1; i++) {
			Play.hold(Play.RIGHT, 20);
			assertTrue("it follows", distanceToHero() < 80);
		}
		assertEquals(2, GameData.currentMap.mapId);
		Play.hold(Play.RIGHT, 20);
		// The hero never strikes: only the mercenary can hurt the goblins coming at him.
		Play.until(() -> {
			EntityManager manager = EntityManager.getInstance();
			for (int i = 0; i < manager.entityByName.size(); i++) {
				MapActor goblin = manager.entities[i];
				if (goblin.hostile && goblin.currentHp < goblin.fullHealth) {
					return true;
				}
			}
			return false;
		});
		// Back through the west gate, it stands beside the hero again.
		for (int i = 0; i < 8 && GameData.currentMap.mapId == 2; i++) {
			Play.hold(Play.LEFT, 20);
		}
		assertEquals(1, GameData.currentMap.mapId);
		assertTrue(distanceToHero() < 80);
	}

	@Test
	public void giftsAuraBandsAndTheWalkToTheHero() throws Exception {
		// A gift of quality 2 raises affinity by 2, and the save keeps it.
		int slot = Arrays.binarySearch(HiredHelper.spriteIds, GameData.activeHelper.serial);
		int affinity = HiredHelper.savedHealth[slot] + 2;
		Play.onLoop(() -> {
			// An empty bag makes item 93 the first entry, which the key path below picks.
			GameData.hero.itemCount = 0;
			GameData.hero.giveItem(new ItemStack(GameData.getItem((short) 93)), 1);
		});
		InGame.keys(Play.SOFT_LEFT, Play.RIGHT, Play.FIRE);
		Play.frames(10);
		InGame.keys(Play.FIRE, Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE);
		InGame.answer(true);
		InGame.read();
		InGame.keys(Play.SOFT_RIGHT, Play.SOFT_RIGHT);
		assertEquals(affinity, HiredHelper.savedHealth[slot]);
		Play.onLoop(() -> GameData.mainState.openSave());
		Play.frames(10);
		InGame.keys(Play.FIRE);
		InGame.answer(true);
		InGame.read();
		InGame.keys(Play.SOFT_RIGHT);
		BattleScreen before = GameData.battleManager;
		Play.onLoop(() -> {
			// Changes affinity after the save, so the equality after loading shows that the load
			// restored the saved value.
			GameData.activeHelper.addHealth(5);
			before.dialog.showPromptNoDefault("load".toCharArray());
			before.dialog.pendingState = 6;
		});
		InGame.answer(true);
		// A load builds a new battle screen, so a different instance shows the load has finished.
		Play.until(() -> GameData.battleManager != before && GameData.activeHelper != null);
		assertEquals(affinity, HiredHelper.savedHealth[slot]);

		// The life aura of mercenary 3 adds 5% of the most HP, 15% from affinity 400, once each time.
		Play.frames(10);
		Hero hero = GameData.hero;
		int most = hero.maxHealth;
		deploy(3);
		// With 200 most HP this is 210.
		assertEquals(most + most * 5 / 100, hero.maxHealth);
		Play.onLoop(() -> {
			GameData.activeHelper.addHealth(400);
			// Refreshing twice must not stack the aura: with 200 most HP this gives 230, not 260.
			hero.refreshStats();
			hero.refreshStats();
		});
		assertEquals(most + most * 15 / 100, hero.maxHealth);

		// Far from the hero, it walks back to his side across both axes.
		Play.onLoop(() -> GameData.activeHelper.placeAt(hero.x > 240 ? hero.x - 200 : hero.x + 200, hero.y + 64));
		Play.until(() -> distanceToHero() <= 40);
	}
}
