package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The logo of /logo.fs, then the title menu; Exit shows the link list, whose back key quits. */
public class LogoAndExitTest {

	@Test
	public void theLogoLeadsToTheMenuAndExitQuitsFromTheLinkList() throws Exception {
		long start = System.currentTimeMillis();
		Host.startGame();
		assertTrue(MainCanvas.top() instanceof LogoScreen);
		assertEquals("http://localhost/", GameData.linkUrl);
		Play.until(() -> MainCanvas.top() instanceof MainMenuScreen);
		// The logo must stay at least two seconds.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// keys pressed while the menu loads are dropped
		GameData.canvas.keyPressed(Play.FIRE);
		GameData.canvas.keyPressed(Play.FIRE);
		// Both presses were dropped, so after 40 frames the title menu is still on top.
		Play.frames(40);
		assertTrue(MainCanvas.top() instanceof MainMenuScreen);
		TitleMenuTest.select(5);
		Play.press(Play.FIRE);
		// exitSelected is static, hence the null target.
		assertEquals(Boolean.TRUE, TitleMenuTest.field(null, "exitSelected"));
		GameData.canvas.keyPressed(Play.SOFT_RIGHT);
		Play.until(() -> !MainCanvas.running);
	}
}
