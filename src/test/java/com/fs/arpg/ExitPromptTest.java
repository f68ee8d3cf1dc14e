package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Without /1.link: Exit asks first, and with the logo's address offers that site and quits. */
public class ExitPromptTest {

	@Test
	public void exitAsksAndTheSiteConfirmationQuits() throws Exception {
		Play.start();
		Play.frames(30);
		Field links = MainMenuScreen.class.getDeclaredField("hasLinks");
		links.setAccessible(true);
		String site = GameData.linkUrl;
		Widget menu = MainCanvas.top();
		// Forced on every loop, so Exit sees no links and no address whatever the menu sets.
		Play.onLoop(() -> {
			links.set(menu, Boolean.FALSE);
			GameData.linkUrl = null;
		});
		TitleMenuTest.select(5);
		// "是否退出?" has 否 on its top row
		Play.press(Play.FIRE);
		// The box takes no key until it has painted a few frames.
		Play.frames(5);
		Play.press(Play.FIRE);
		// The top row answered no, so the game must still run.
		assertTrue(MainCanvas.running);
		// With the address back, Exit offers the site instead of asking.
		Play.onLoop(() -> GameData.linkUrl = site);
		Play.press(Play.FIRE);
		assertEquals(6, TitleMenuTest.number("selectedItem"));
		GameData.canvas.keyPressed(Play.SOFT_LEFT);
		Play.until(() -> !MainCanvas.running);
		assertEquals(site, Host.lastRequest);
	}
}
