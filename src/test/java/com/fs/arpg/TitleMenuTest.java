package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu's carousel and what its items open. */
public class TitleMenuTest {

	@BeforeClass
	public static void titleMenu() throws Exception {
		Play.start();
		// Lets the title menu settle before the first test turns the carousel.
		Play.frames(30);
	}

	/** A private field of the object; the title menu's when owner is null. */
	static Object field(Object owner, String name) throws Exception {
		// top() is the title menu only while no other screen is pushed above it.
		owner = owner == null ? MainCanvas.top() : owner;
		// getDeclaredField looks only at the runtime class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int number(String name) throws Exception {
		return ((Integer) field(null, name)).intValue();
	}

	/** Turns the carousel right to the item. */
	static void select(int item) throws Exception {
		// At most 7 presses: with six items, that reaches any item from any start.
		for (int i = 0; i < 7 && number("selectedItem") != item; i++) {
			Play.press(Play.RIGHT);
		}
		assertEquals(item, number("selectedItem"));
	}

	private static String message() throws Exception {
		return new String((char[]) field(field(null, "dialog"), "text"));
	}

	@Test
	public void leftAndRightTurnTheCarouselRound() throws Exception {
		select(0);
		// Turning left from item 0 wraps to item 5.
		Play.press(Play.LEFT);
		assertEquals(5, number("selectedItem"));
		Play.press(Play.RIGHT, Play.RIGHT);
		assertEquals(1, number("selectedItem"));
	}

	@Test
	public void theVolumePanelStepsTheMusicAndZeroTurnsItOff() throws Exception {
		MusicPlayer music = MusicPlayer.getInstance();
		// no audio line here: keeps tick from trying to play, which fails and turns music off
		Play.onLoop(() -> music.paused = true);
		assertEquals("main.mid", field(music, "currentTrack"));
		select(2);
		// FIRE opens the volume panel, and two RIGHTs step up to 5.
		Play.press(Play.FIRE, Play.RIGHT, Play.RIGHT);
		assertEquals(5, music.volumeLevel);
		assertTrue(music.enabled);
		// One more step past 5 wraps to 0, which also turns the music off. LEFT from 0 wraps back
		// to 5.
		Play.press(Play.RIGHT);
		assertEquals(0, music.volumeLevel);
		assertFalse(music.enabled);
		Play.press(Play.LEFT);
		assertEquals(5, music.volumeLevel);
		assertTrue(music.enabled);
		// Steps down to 4 and closes the panel, which keeps the level.
		Play.press(Play.LEFT, Play.SOFT_RIGHT);
		assertEquals(4, music.volumeLevel);
		assertEquals(Boolean.FALSE, field(null, "dialogOpen"));
		// Unpauses so the tests that follow run with the music as before.
		Play.onLoop(() -> music.paused = false);
	}

	@Test
	public void theHelpPageScrollsAndTheShortAboutPageDoesNot() throws Exception {
		select(3);
		Play.press(Play.FIRE);
		Play.frames(10);
		Play.press(Play.DOWN, Play.DOWN, Play.UP);
		// Two steps down and one up leave one step of 16 px.
		assertEquals(16, number("scrollY"));
		// Closes help, then turns to the about item and opens it.
		Play.press(Play.SOFT_RIGHT, Play.RIGHT, Play.FIRE);
		Play.frames(10);
		Play.press(Play.DOWN);
		// The about page fits the screen, so DOWN leaves it at 0.
		assertEquals(0, number("scrollY"));
		Play.press(Play.SOFT_RIGHT);
	}

	@Test
	public void loadTellsWhenThereIsNothingToLoad() throws Exception {
		select(1);
		Play.press(Play.FIRE);
		assertEquals("您没有存档", message());
		// Lets the message show for a few frames before FIRE dismisses it.
		Play.frames(6);
		Play.press(Play.FIRE);
		// a save made in another session: its record starts with its caption
		ByteArrayOutputStream save = new ByteArrayOutputStream();
		// writeUTF writes a two-byte length and then the modified UTF-8 bytes.
		new DataOutputStream(save).writeUTF("村庄 Lv1");
		Play.onLoop(() -> GameData.writeSlot(save.toByteArray(), 0));
		// the auto-save slot, drawn at the top, is empty
		Play.press(Play.FIRE, Play.UP, Play.FIRE);
		assertEquals("空存档无法读取", message());
		Play.frames(6);
		Play.press(Play.FIRE, Play.SOFT_RIGHT);
	}

	@Test
	public void theLinkListBrowsesAndOpensALink() throws Exception {
		Play.press(Play.SOFT_RIGHT);
		assertEquals(Boolean.TRUE, field(null, "linkListOpen"));
		// LEFT from link 0 wraps to link 1, so there are two links.
		Play.press(Play.LEFT);
		assertEquals(1, number("linkIndex"));
		Play.press(Play.RIGHT);
		assertEquals(0, number("linkIndex"));
		Play.press(Play.FIRE);
		assertEquals("http://localhost/game1", Host.lastRequest);
		Play.press(Play.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, field(null, "linkListOpen"));
	}
}
