package com.fs.arpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data read back through the game's readers: archives, strings, images, animations. */
public class ResourcesTest {

	@BeforeClass
	public static void device() {
		// Starts only the device, not the game, so the readers run without a game loop.
		Host.boot();
	}

	@Test
	public void anAnimationDrawsItsFrameFromTheImageCache() {
		Sprite hero = new Sprite((short) 110);
		hero.x = 40;
		hero.y = 60;
		Image canvas = Image.createImage(80, 80);
		hero.draw(canvas.getGraphics(), 0, 0);
		int[] pixel = new int[1];
		// Samples 10 px above and below the anchor. The frame covers the first point; the second
		// keeps a new mutable image's white.
		canvas.getRGB(pixel, 0, 1, 40, 50, 1, 1);
		// The mask drops the alpha byte that getRGB returns.
		assertEquals(0x3c6ee6, pixel[0] & 0xffffff);
		canvas.getRGB(pixel, 0, 1, 40, 70, 1, 1);
		assertEquals(0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void archiveEntriesAndStringsReadBackWhatWasStored() {
		byte[] track = new PackArchive("/music.idx", "/music.pkg").readBytes("main.mid");
		// A standard MIDI file begins with the bytes "MThd".
		assertArrayEquals("MThd".getBytes(), new byte[] { track[0], track[1], track[2], track[3] });
		// A missing entry gives null, not an exception.
		assertNull(new PackArchive("/music.idx", "/music.pkg").openStream("none.mid"));
		assertEquals("属性", new String(StringTable.getInstance().getString((short) 0)));
		assertNull(StringTable.getInstance().getString((short) 9999));
	}

	@Test
	public void theAnimationCacheDropsAnAnimationWhenItsLastUserLetsGo() {
		AnimationCache cache = AnimationCache.getInstance();
		// getAnimation takes no hold of its own: after two acquires, only the second release drops
		// the animation.
		assertNotNull(cache.getAnimation(88));
		cache.acquire(88);
		cache.acquire(88);
		cache.release(88);
		assertNotNull(cache.animations[88]);
		cache.release(88);
		assertNull(cache.animations[88]);
	}
}
