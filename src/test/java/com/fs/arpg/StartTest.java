package com.fs.arpg;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 1 and 3: the MIDlet starts on the title menu, and New game opens the first map. */
public class StartTest {

	@Test
	public void newGameReachesTheFirstMap() throws Exception {
		Play.start();
		Play.frames(60);
		Play.press(Play.FIRE);
		Play.until(new Callable<Boolean>() {
			public Boolean call() {
				return GameData.currentMap != null && GameData.currentMap.mapId == 1;
			}
		});
		assertTrue(GameData.inventory.x > 0);
	}
}
