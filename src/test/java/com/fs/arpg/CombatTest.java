package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In the wilds a goblin chases the hero and strikes him, dies to his swings for souls and
 * experience, and what the goblins drop is picked up by walking over it.
 */
public class CombatTest {

	/**
	 * The hero is moved on the game loop each time the test starts, so he begins at the same place
	 * on the road.
	 */
	@Test
	public void goblinsChaseStrikeDieAndDropWhatIsPickedUp() throws Exception {
		InGame.start();
		final Hero hero = GameData.hero;
		Play.onLoop(() -> GameData.battleManager.placeHero(440, 168, 3));
		Play.hold(Play.RIGHT, 12);
		Play.until(() -> GameData.currentMap.mapId == 2);
		final MapActor goblin = EntityManager.getInstance().findEntity("哥布林");
		// This is the starting gap. The goblin must close at least 40 of it, which shows it chased
		// the hero rather than standing still.
		int far = goblin.x - hero.x;
		Play.hold(Play.RIGHT, 20);
		Play.until(() -> goblin.x - hero.x < 40 || hero.currentHp < hero.maxHealth);
		assertTrue(goblin.x - hero.x < far - 40);
		Play.until(() -> hero.currentHp < hero.maxHealth);
		// Swing up to 30 times, and stop early once no entity of that name is left.
		for (int i = 0; i < 30 && EntityManager.getInstance().findEntity("哥布林") != null; i++) {
			Play.press(Play.FIRE);
		}
		// 7 is the state the goblin is left in once it has gone from the entity list.
		assertEquals(7, goblin.actionState);
		assertTrue(hero.exp > 0 && hero.souls > 0);
		// goblins keep coming along the road; the drops land where they fall
		for (int i = 0; i < 300 && hero.itemCount == 0; i++) {
			boolean near = false;
			EntityManager manager = EntityManager.getInstance();
			// Only as many slots of entities are scanned as entityByName holds names.
			for (int j = 0; j < manager.entityByName.size(); j++) {
				MapActor a = manager.entities[j];
				near |= a.hostile && Math.abs(a.x - hero.x) < 40 && Math.abs(a.y - hero.y) < 24;
			}
			// FIRE both closes an open message and swings at a hostile within reach; otherwise the
			// hero walks right toward the next goblin.
			if (GameData.battleManager.dialog.isOpen() || near) {
				Play.press(Play.FIRE);
			} else {
				Play.hold(Play.RIGHT, 3);
			}
		}
		assertTrue(hero.itemCount > 0);
		// The hero must not have ended in the goblin's dead state.
		assertTrue(hero.actionState != 7);
	}
}
