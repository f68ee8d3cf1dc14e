/*
 * Builds and draws a minimap. setMap reads a map's tile grid and placed sprites from the map
 * archive. It renders the tiles into one image at 16 pixels per tile, then paints collision rects
 * over them in color 0. render blits that image, can overlay the unit's areas, draws a marker,
 * then draws the effect sprites. save and load carry the accumulated rect list, and load paints
 * onto the existing image, so setMap must have built the image first.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map image, effects and loaded path are static, shared by every Minimap. setMap keys them by map
 * name. cachedRects collects distinct collision rects across setMap calls.
 */
public final class Minimap {
	/**
	 * Rects are kept in order of first sight. Only entries 0 to rectCount-1 are valid, and the
	 * initializer gives room for 100.
	 */
	private Rect[] cachedRects;
	private int rectCount;
	private short[] tileTypes;
	private int cols;
	private int rows;
	private int pixelWidth;
	private int pixelHeight;
	/**
	 * colOffsets[col] is col*rows, so the grids are column-major. With 10 rows, column 3 row 2 is
	 * index 32.
	 */
	private short[] colOffsets;
	/**
	 * Holds one packed tile per cell, or -1 for an empty cell. overlayIds uses the same format for
	 * a second layer.
	 */
	private int[] tileIds;
	private int[] overlayIds;
	private static Sprite[] effects;
	private static Image mapImage = null;
	private static String loadedPath = "";

	{
		cachedRects = new Rect[100];
	}

	public static void reset() {
		loadedPath = "";
		effects = null;
		mapImage = null;
	}

	public final int getPixelWidth() {
		return pixelWidth;
	}

	public final int getPixelHeight() {
		return pixelHeight;
	}

	private Rect[] collisionRects;

	public final void render(Graphics g, MinimapEntry unit, int x, int y) {
		g.drawImage(mapImage, x, y, 0);
		if (unit != null && (MainCanvas.debugFlags & 1) == 1) {
			drawRects(g, unit.areas, x, y, 16711680);
		}
		// The marker is centered on collisionRects[0], the rects from the last setMap, not on
		// unit.areas. It is drawn 10 pixels below that center.
		if (unit != null && unit.areas != null && unit.areas[0] != null) {
			GameData.mainState.mapMarkers.animation.drawFrame(g, 0, 0,
					x + collisionRects[0].x1 + (collisionRects[0].getWidth() >> 1),
					y + collisionRects[0].y1 + (collisionRects[0].getHeight() >> 1) + 10,
					GameData.mainState.mapMarkers);
		}
		// Sprites render with a camera offset, so negating the screen origin places them relative
		// to the image drawn at x,y.
		int cameraY = -y;
		int cameraX = -x;
		for (int i = 0; i < effects.length; i++) {
			effects[i].render(g, cameraX, cameraY);
		}
	}

	/**
	 * The loop stops at the first null or empty rect, so a partly filled array such as cachedRects
	 * ends at its first unused slot.
	 */
	private static void drawRects(Graphics g, Rect[] rects, int offsetX, int offsetY, int color) {
		int n = rects.length;
		for (int i = 0; i < n; i++) {
			if (rects[i] != null && !rects[i].isEmpty()) {
				g.setColor(color);
				g.fillRect(offsetX + rects[i].x1, offsetY + rects[i].y1,
						rects[i].x2 - rects[i].x1, rects[i].y2 - rects[i].y1);
			} else {
				break;
			}
		}
	}

	/**
	 * If an image already exists, only the collision rects are painted over it. Otherwise a fresh
	 * image gets a background fill, then every tile, then the rects.
	 */
	private void rebuildImage() {
		if (mapImage != null) {
			Graphics g = mapImage.getGraphics();
			drawRects(g, collisionRects, 0, 0, 0);
			return;
		}
		mapImage = Image.createImage(pixelWidth, pixelHeight);
		Graphics g = mapImage.getGraphics();
		g.setColor(3087641);
		g.fillRect(0, 0, mapImage.getWidth(),
				mapImage.getHeight());
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int tileVal;
				// packed as image index, source column, source row and transform, one byte each
				if ((tileVal = tileIds[colOffsets[col] + row]) >= 0) {
					Image chunk = ImageCache.getInstance().getImage(tileTypes[tileVal >>> 24]);
					// Source coordinates are the column and row bytes times 16. For tileVal
					// 0x02030401 it draws from tileTypes[2] at source (48,64) with transform 1, at
					// cell col*16, row*16.
					GameUtils.drawRegionClipped(g, chunk, (tileVal >> 16 & 0xFF) << 4,
							(tileVal >> 8 & 0xFF) << 4,
							16, 16, tileVal & 0xFF, col << 4, row << 4,
							0);
				}
			}
		}
		drawRects(g, collisionRects, 0, 0, 0);
	}

	/**
	 * Writes the count as a short, then each cached rect. load reads back the same layout.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeShort(rectCount);
		for (int i = 0; i < rectCount; i++) {
			Rect rect = cachedRects[i];
			rect.write(out);
		}
	}

	/**
	 * load overwrites the first rectCount entries and paints the cached rects onto the current
	 * static image, which must already exist.
	 */
	public final void load(DataInputStream in) {
		try {
			Graphics g = mapImage.getGraphics();
			rectCount = in.readShort();
			for (int i = 0; i < rectCount; i++) {
				Rect r = new Rect();
				r.read(in);
				cachedRects[i] = r;
			}
			drawRects(g,
					cachedRects, 0, 0, 0);
		} catch (IOException ex) {
			throw Minimap.<RuntimeException>rethrow(ex);
		}
	}

	// Passes a checked exception on without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Merges e into cachedRects, skipping exact duplicate corners. The same map name only repaints
	 * the rects on the existing image. A new name releases the old sprites and reads the archive.
	 * Any exception is printed and swallowed, which can leave the map half loaded.
	 */
	public final void setMap(String mapName, Rect[] e) {
		try {
			collisionRects = e;
			// A new map restarts the rect list before its own rects are merged.
			if (!loadedPath.equals(mapName)) {
				cachedRects = new Rect[100];
				rectCount = 0;
			}
			for (Rect ei : e) {
				boolean exists = false;
				for (int j = 0; j < rectCount; j++) {
					Rect ci = cachedRects[j];
					// Duplicates inside e are dropped too, because each added rect joins the list
					// searched for the next.
					if (ei.x2 == ci.x2 && ei.x1 == ci.x1 && ei.y2 == ci.y2 && ei.y1 == ci.y1) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					cachedRects[rectCount] = ei;
					rectCount++;
				}
			}
			if (loadedPath.equals(mapName)) {
				rebuildImage();
				return;
			}
			loadedPath = mapName;
			mapImage = null;
			if (effects != null) {
				for (int i = 0; i < effects.length; i++) {
					effects[i].release();
				}
			}
			DataInputStream in = GameMap.mapArchive.openStream(mapName);
			ImageCache ic = ImageCache.getInstance();
			// The stream holds a tile-type count byte, that many image ids (each preloaded), and
			// columns and rows as shorts. Per cell it then holds a tile entry and an overlay
			// entry. After that come a skipped short and the sprite list.
			int tiletypecount = in.readByte();
			tileTypes = new short[tiletypecount];
			for (int i = 0; i < tiletypecount; i++) {
				tileTypes[i] = in.readShort();
				ic.getImage(tileTypes[i]);
			}
			cols = in.readShort();
			rows = in.readShort();
			this.pixelWidth = this.cols << 4;
			this.pixelHeight = this.rows << 4;
			tileIds = new int[cols * rows];
			overlayIds = new int[cols * rows];
			colOffsets = new short[cols];
			for (int i = 0; i < cols; i++)
				colOffsets[i] = (short) (rows * i);
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// A negative first byte is an empty entry and uses one byte. Otherwise three
					// more bytes follow, making a four-byte packed value.
					int attr = in.readByte();
					if (attr < 0)
						tileIds[colOffsets[col] + row] = -1;
					else {
						int tileData = attr << 24 | in.readByte() << 16 | in.readByte() << 8 | in.readByte() & 0xFF;
						tileIds[colOffsets[col] + row] = tileData;
					}
					attr = in.readByte();
					if (attr < 0)
						overlayIds[colOffsets[col] + row] = -1;
					else {
						int overlayData = attr << 24 | in.readByte() << 16 | in.readByte() << 8 | in.readByte() & 0xFF;
						overlayIds[colOffsets[col] + row] = overlayData;
					}
				}
			}
			rebuildImage();
			in.readShort();
			effects = new Sprite[in.readShort()];
			for (int i = 0; i < effects.length; i++) {
				int col = in.readByte();
				int row = in.readByte();
				short animId = in.readShort();
				short dir = in.readShort();
				Sprite s = new Sprite(animId);
				s.direction = dir;
				s.reset();
				effects[i] = s;
				// Sprites sit at the horizontal center and bottom edge of their cell. Column 2,
				// row 3 gives x 40, y 64, since row + 1 << 4 is (row+1)*16.
				effects[i].x = (col << 4) + 8;
				effects[i].y = row + 1 << 4;
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
