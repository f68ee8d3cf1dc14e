package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The message box rules the menus rest on: prompt rows, list selection, and when a text may close. */
public class DialogBoxTest {

	/**
	 * Listener callbacks are appended in order, so one string checks both which answers came and
	 * their sequence.
	 */
	private final StringBuilder calls = new StringBuilder();
	private DialogBox box;
	private Graphics g;

	@BeforeClass
	public static void device() {
		Host.boot();
	}

	@Before
	public void box() {
		g = Image.createImage(320, 240).getGraphics();
		box = new DialogBox();
		box.listener = new PromptListener() {
			public void onYes() {
				calls.append("onYes ");
			}

			public void onNo() {
				calls.append("onNo ");
			}

			public Script getWaitingScript() {
				return null;
			}
		};
	}

	/**
	 * Each paint counts one frame of the box. The text test shows that a key is taken only after
	 * five frames.
	 */
	private void paint(int frames) {
		for (int i = 0; i < frames; i++) {
			box.paint(g);
		}
	}

	@Test
	public void aPromptsTopRowEntersAndItsBottomRowExits() {
		box.showPrompt("?".toCharArray());
		paint(4);
		box.handleKey(Play.FIRE);
		// From this prompt, one DOWN reaches the row that answers onNo.
		box.showPromptNoDefault("?".toCharArray());
		paint(4);
		box.handleKey(Play.DOWN);
		box.handleKey(Play.FIRE);
		assertEquals("onYes onNo ", calls.toString());
		assertFalse(box.isOpen());
	}

	@Test
	public void aTextClosesOnlyAfterFivePaintedFrames() {
		box.showText("...");
		paint(5);
		box.handleKey(Play.FIRE);
		assertTrue(box.isOpen());
		paint(1);
		box.handleKey(Play.FIRE);
		assertFalse(box.isOpen());
	}

	@Test
	public void aListSelectionStopsAtBothEnds() throws Exception {
		// The list has three entries, so selectedIndex runs from 0 to 2; UP at 0 and the fourth
		// DOWN must both stop at an end.
		box.showList("abc".toCharArray(), "?".toCharArray(), new int[] { 1, 1, 1 });
		paint(4);
		box.handleKey(Play.UP);
		// selectedIndex is private, so it is read by reflection.
		assertEquals(0, TitleMenuTest.field(box, "selectedIndex"));
		for (int i = 0; i < 4; i++) {
			box.handleKey(Play.DOWN);
		}
		assertEquals(2, TitleMenuTest.field(box, "selectedIndex"));
	}
}
