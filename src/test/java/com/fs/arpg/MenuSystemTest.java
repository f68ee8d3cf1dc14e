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

import java.lang.reflect.Field;

import org.junit.Test;

/** The system tab of the in-game menu. */
public class MenuSystemTest {

	@Test
	public void musicAutoPotionPagesAndBackToTheTitle() throws Exception {
		InGame.start();
		MusicPlayer music = MusicPlayer.getInstance();
		// This machine has no audio line: a paused player does not try one, which would turn music off.
		Play.onLoop(() -> {
			// Applied on every loop, so the state holds while the keys are pressed.
			music.paused = true;
			music.enabled = true;
		});
		// SOFT_LEFT opens the menu and LEFT reaches the system tab. Two rows down is the music
		// switch: one FIRE turns it off, the next turns it on again.
		keys(SOFT_LEFT, LEFT, FIRE, DOWN, DOWN, FIRE);
		assertFalse(music.enabled);
		keys(FIRE);
		assertTrue(music.enabled);
		int chance = GameData.hero.autoPotionPercent;
		// RIGHT raises the auto-potion chance by 5; SOFT_RIGHT leaves the page and keeps the new
		// value.
		keys(DOWN, FIRE, RIGHT, SOFT_RIGHT);
		assertEquals(chance + 5, GameData.hero.autoPotionPercent);
		keys(DOWN, FIRE);
		assertEquals(10, InGame.menu("state"));
		keys(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(14, InGame.menu("state"));
		keys(SOFT_RIGHT, UP, FIRE);
		InGame.answer(true);
		// screens is private and static. Going back must leave the title menu as its first entry.
		Field screens = MainCanvas.class.getDeclaredField("screens");
		screens.setAccessible(true);
		assertTrue(((Object[]) screens.get(null))[0] instanceof MainMenuScreen);
	}
}
