/*
 * Shows a world map of nodes that unlock as the "progess" status grows, and loads the chosen map
 * in the background. loadMapData reads the map records once into shared static tables. open puts
 * the scene on screen in state 2 and starts run on a new thread, which builds the visible nodes,
 * their names and completion marks, then sets ready. onUpdate then switches to state 0, waits ten
 * ticks, parses the current node's entries and has the battle manager load its map. Once
 * onLoadFinished is called, key 5 or fire returns to the battle screen.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BigMapScene extends Widget implements PromptListener, Runnable {
	/**
	 * Set by the loader thread in run and polled by onUpdate, hence volatile.
	 */
	private volatile boolean ready;
	private ScreenEffect effect = new ScreenEffect();
	/**
	 * Counts update ticks in state 0; the map loads on tick 10 and counting stops at 11, so the
	 * load happens once per scene.
	 */
	private int loadDelay;
	private boolean loadFinished;
	static boolean inMap;
	/**
	 * Per visible node: 0 for no icon, 2 once markCompletedNodes finds a finished task for one of
	 * its tags.
	 */
	private int[] nodeStatus;
	private int[][] nodeTags;
	private Sprite mapSprite;
	private Sprite pathSprite;
	private GlyphFont textRenderer;
	/**
	 * 2 while run loads on its thread, 0 once the map is shown.
	 */
	private int state;
	private int lastKey;
	/**
	 * Map ids in the order the resource lists them; static, so every scene shares them.
	 */
	private static int[] mapIds;
	private Image endImage;
	private Image nodeImage;
	private Image background;
	private Image currentMarker;
	private ImageCache imageBank;
	/**
	 * Index into visibleIds of the newest reachable node; static, so it outlives the scene object.
	 */
	private static int currentIndex;
	private Integer currentId;
	/**
	 * Map id to the raw bytes of its record, filled once by loadMapData.
	 */
	private static Hashtable mapData = new Hashtable();
	/**
	 * Leading part of mapIds reachable at the current progress, as counted by run.
	 */
	private int[] visibleIds;
	private String[] nodeNames;
	private DialogBox overlay;
	private int scrollX;
	private int pathY;
	private String[] titles;
	private String[] names;
	private int[] thresholds;
	private boolean[] unlocked;
	
	/**
	 * Returns at once if records are already loaded. The stream holds a count byte, then per map
	 * an int id, a short length and that many bytes, stored under the id. On an error the trace is
	 * printed and whatever was read so far stays.
	 */
	public static void loadMapData() {
	    if (!mapData.isEmpty()) return;
	    try {
	        DataInputStream ds = GameUtils.openDataStream("/bigmapE62");
	        int count = ds.readByte();
	        mapIds = new int[count];
	        for (int i = 0; i < count; i++) {
	            int id = ds.readInt();
	            int len = ds.readShort();
	            mapIds[i] = id;
	            byte[] data = new byte[len];
	            ds.readFully(data);
	            mapData.put(new Integer(id), data);
	        }
	        ds.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Walks maps in order, skipping indices 3, 8, 10 and 16, and collects the first two strings of
	 * each entry as a pair until an entry's threshold is at least the progress. For progress 5 and
	 * thresholds 2 then 5, the first pair is kept and the second dropped. Returns null if anything
	 * throws, including when loadMapData has not run.
	 */
	public static String[] collectNodeNames() {
	    String[] result = new String[50];
	    int count = 0;
	    try {
	        int progress = GameData.getStatus("progess");
	        int total = mapIds.length;
	        for (int i = 0; i < total; i++) {
	            if (i == 3 || i == 8 || i == 10 || i == 16) continue;
	            byte[] data = (byte[])mapData.get(new Integer(mapIds[i]));
	            if (data != null) {
	                DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
	                ds.readShort();
	                int entryCount = ds.readByte();
	                for (int j = 0; j < entryCount; j++) {
	                    result[count++] = ds.readUTF();
	                    result[count++] = ds.readUTF();
	                    int threshold = ds.readInt();
	                    ds.readUTF();
	                    ds.readUTF();
	                    // stop at the first entry not yet passed, dropping its pair
	                    if (progress <= threshold) {
	                        // Setting i to total also ends the outer loop after the break.
	                        i = total;
	                        count -= 2;
	                        break;
	                    }
	                }
	            }
	        }
	        String[] trimmed = new String[count];
	        System.arraycopy(result, 0, trimmed, 0, count);
	        return trimmed;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	
	/**
	 * Joins every digit of key into one number, so "a4b3" gives 43, then reports whether an
	 * active, done task maps to it: kinds 14 to 18 give 16, 19 to 23 give 43, 24 to 28 give 55,
	 * and other kinds never match.
	 */
	private boolean hasCompletedNode(Task[] entries, String key) {
	    int target = 0;
	    char[] digits = key.toCharArray();
	    for (int i = 0, len = digits.length; i < len; i++) {
	        if (digits[i] >= '0' && digits[i] <= '9') {
	            target = target * 10 + (digits[i] - '0');
	        }
	    }
	    for (int i = 0, len = entries.length; i < len; i++) {
	        if (entries[i].active && entries[i].done) {
	            int type;
	            if (entries[i].kind >= 14 && entries[i].kind <= 18) {
	                type = 16;
	            } else if (entries[i].kind >= 19 && entries[i].kind <= 23) {
	                type = 43;
	            } else if (entries[i].kind >= 24 && entries[i].kind <= 28) {
	                type = 55;
	            } else {
	                continue;
	            }
	            if (type == target) return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Reallocates both arrays so earlier marks are cleared, then for each visible node reads its
	 * tags and marks the tag and the node with 2 when hasCompletedNode finds a finished task. run
	 * must have built visibleIds and sized both arrays first.
	 */
	private void markCompletedNodes() {
	    try {
	        this.nodeStatus = new int[this.nodeStatus.length];
	        this.nodeTags = new int[this.nodeTags.length][];
	        Task[] entries = Database.getInstance().listTasks(false);
	        for (int i = 0, len = this.visibleIds.length; i < len; i++) {
	            byte[] data = (byte[])mapData.get(new Integer(this.visibleIds[i]));
	            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
	            ds.readShort();
	            int tagCount = ds.readByte();
	            this.nodeTags[i] = new int[tagCount];
	            for (int j = 0; j < tagCount; j++) {
	                ds.readUTF();
	                String tag = ds.readUTF();
	                ds.readInt();
	                if (this.hasCompletedNode(entries, tag)) {
	                    this.nodeTags[i][j] = 2;
	                    this.nodeStatus[i] = 2;
	                }
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	public BigMapScene() {
		this.visible = true;
		this.imageBank = ImageCache.getInstance();
		this.textRenderer = GlyphFont.getInstance();
		this.overlay = new DialogBox();
		// The dialog reports its answers to this scene.
		this.overlay.listener = this;
	}
	
	/**
	 * State 2 draws only the screen effect; any other state also paints the overlay when open and
	 * steps the map sprite.
	 */
	public final void paint(Graphics g) {
		switch (this.state) {
			case 0:
				g.drawImage(this.background, 0, 0, 0);
				// map ids pack the node position as (x << 16) | y
				for (int i = this.visibleIds.length - 1, j = 0; j < i - 1; j++) {
					int x1 = this.visibleIds[j] >> 16 & 0xffff;
					int x2 = this.visibleIds[j] & 0xffff;
					int x3 = this.visibleIds[j + 1] >> 16 & 0xffff;
					int y3 = this.visibleIds[j + 1] & 0xffff;
					int dx = Math.abs(x1 - x3);
					int dy = Math.abs(x2 - y3);
					// Step along x is 12 when the segment is wider than tall, else dx * 12 / dy
					// with a minimum of 1, so steeper segments get denser dots; for dx 20 and dy
					// 60 the step is 4.
					int step = dx > dy ? 12 : (dx = dx * 12 / dy) > 0 ? dx : 1;
					int x, y;
					if (x1 < x3) for (x = x1; x < x3; x += step) {
						// Straight-line interpolation: the first node's y (held in x2) plus (y3 -
						// x2) * (x - x1) / (x3 - x1).
						y = x2 + ((y3 - x2) * x + x1 * x2 - x1 * y3) / (x3 - x1);
						this.pathSprite.animation.drawFrame(g, 3, 0, x, y, this.pathSprite);
					} else for (x = x1; x > x3; x -= step) {
						y = x2 + ((y3 - x2) * x + x1 * x2 - x1 * y3) / (x3 - x1);
						this.pathSprite.animation.drawFrame(g, 3, 0, x, y, this.pathSprite);
					}
				}
				int x1 = this.visibleIds[this.visibleIds.length - 2] >> 16 & 0xffff;
				int x2 = this.visibleIds[this.visibleIds.length - 2] & 0xffff;
				int x3 = this.visibleIds[this.visibleIds.length - 1] >> 16 & 0xffff;
				int y3 = this.visibleIds[this.visibleIds.length - 1] & 0xffff;
				// Markers sit l apart, a quarter of the segment's width and at least 1. For x1 100
				// and x3 180, l is 20, scrollX advances 20 per paint and wraps to 100 once past
				// 220, after the trailing marker has left the segment.
				int l = (l = Math.abs(x1 - x3) / 4) > 0 ? l : 1;
				int m = l << 1;
				int x, y;
				boolean headVisible, midVisible, tailVisible;
				// the last segment is animated with three markers moving towards the newest node
				if (x3 > x1) {
					this.scrollX += l;
					if (this.scrollX > x3 + m) this.scrollX = x1;
					x = this.scrollX - l;
					y = this.scrollX - m;
					// Each marker is drawn only strictly between the two endpoints.
					headVisible = this.scrollX < x3 && this.scrollX > x1;
					midVisible = x < x3 && x > x1;
					tailVisible = y < x3 && y > x1;
				} else {
					this.scrollX -= l;
					if (this.scrollX < x3 - m) this.scrollX = x1;
					x = this.scrollX + l;
					y = this.scrollX + m;
					headVisible = this.scrollX > x3 && this.scrollX < x1;
					midVisible = x > x3 && x < x1;
					tailVisible = y > x3 && y < x1;
				}
				if (midVisible) {
					this.pathY = x2 + ((y3 - x2) * x + x1 * x2 - x1 * y3) / (x3 - x1);
					this.pathSprite.animation.drawFrame(g, 1, 0, x, this.pathY, this.pathSprite);
				}
				if (tailVisible) {
					this.pathY = x2 + ((y3 - x2) * y + x1 * x2 - x1 * y3) / (x3 - x1);
					this.pathSprite.animation.drawFrame(g, 2, 0, y, this.pathY, this.pathSprite);
				}
				if (headVisible) {
					this.pathY = x2 + ((y3 - x2) * this.scrollX + x1 * x2 - x1 * y3) / (x3 - x1);
					this.pathSprite.animation.drawFrame(g, 0, 0, this.scrollX, this.pathY, this.pathSprite);
				}
				for (int i = 0, j = this.visibleIds.length; i < j; i++) {
					int nodeX = this.visibleIds[i] >> 16 & 0xffff;
					int nodeY = this.visibleIds[i] & 0xffff;
					if (i != j - 1) {
						g.drawImage(this.nodeImage, nodeX - (this.nodeImage.getWidth() >> 1), nodeY - (this.nodeImage.getHeight() >> 1), 0);
					} else {
						g.drawImage(this.endImage, nodeX - (this.endImage.getWidth() >> 1), nodeY - (this.endImage.getHeight() >> 1), 0);
					}
					// The current-node marker is built from its left half: drawn once as is, then
					// with transform 2 just right of the node's centre.
					if (i == currentIndex) {
						int halfWidth = this.currentMarker.getWidth() >> 1;
						int height = this.currentMarker.getHeight();
						GameUtils.drawImageClipped(g, this.currentMarker, nodeX - halfWidth + 1, nodeY - (height >> 1) + 15, 0, 0, halfWidth, height);
						GameUtils.drawRegionClipped(g, this.currentMarker, 0, 0, halfWidth, height, 2, nodeX + 1, nodeY - (height >> 1) + 15, 0);
					}
					// The icon cell is picked from Item.iconImage by column and row multiples of
					// the icon size and centred above the node.
					if (this.nodeStatus[i] != 0) {
						int iconX = nodeX - (Item.iconWidth >> 1);
						int iconY = nodeY - (Item.iconHeight + 3);
						switch (this.nodeStatus[i]) {
						case 1:
							GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth << 2, Item.iconHeight * 6, Item.iconWidth, Item.iconHeight);
							break;
						case 2:
							GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth << 1, Item.iconHeight * 7, Item.iconWidth, Item.iconHeight);
						}
					}
				}
				// The caption box sits at y 20 unless the newest node lies less than 80 pixels
				// below that; a node at y 60 moves it to 90, under the node.
				int boxY = 20;
				int lastY = this.visibleIds[this.visibleIds.length - 1] & 0xffff;
				if (lastY - boxY < 80) boxY = lastY + 30;
				int textY = boxY + 16;
				g.setColor(0);
				g.fillRect(0, boxY, 320, 80);
				g.setColor(10908473);
				g.fillRect(0, boxY + 3, 320, 1);
				g.setColor(6898741);
				g.fillRect(0, boxY + 80 - 2, 320, 1);
				g.setColor(15060616);
				g.drawImage(GameData.mainState.tabBackground, -8, boxY - 4, 0);
				g.drawImage(GameData.mainState.bannerImage, 0, boxY + 80 - 2, Graphics.BOTTOM | Graphics.LEFT);
				GameUtils.drawRegionClipped(g, GameData.mainState.tabBackground, 0, 0, GameData.mainState.tabBackground.getWidth(), GameData.mainState.tabBackground.getHeight(), 2, 328, boxY - 4, Graphics.TOP | Graphics.RIGHT);
				GameUtils.drawRegionClipped(g, GameData.mainState.bannerImage, 0, 0, GameData.mainState.bannerImage.getWidth(), GameData.mainState.bannerImage.getHeight(), 2, 320, boxY + 80 - 2, Graphics.BOTTOM | Graphics.RIGHT);
				GameUtils.drawRegionClipped(g, GameData.mainState.tabIcon, 0, 0, GameData.mainState.tabIcon.getWidth(), GameData.mainState.tabIcon.getHeight(), 2, 160, boxY - (GameData.mainState.tabIcon.getHeight() >> 2), 0);
				g.drawImage(GameData.mainState.tabIcon, 160, boxY - (GameData.mainState.tabIcon.getHeight() >> 2), Graphics.TOP | Graphics.RIGHT);
				// Clip the caption text to its box, then restore the whole 320 by 240 screen.
				g.setClip(16, textY, 288, 80);
				this.textRenderer.drawWrappedText(g, this.nodeNames[currentIndex].toCharArray(), 16, textY, 288);
				g.setClip(0, 0, 320, 240);
				// Until onLoadFinished is called, the loading label alternates with each frame's
				// parity.
				if (this.loadFinished) {
					GameData.mainState.drawSoftKeys(g, null, "\u7ee7\u7eed", null);
				} else if ((MainCanvas.frames & 1) == 0) {
					this.textRenderer.drawString(g, "\u8f7d\u5165\u4e2d..", 160, 230, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					this.textRenderer.drawString(g, "\u8f7d\u5165\u4e2d...", 160, 230, Graphics.BOTTOM | Graphics.HCENTER);
				}
				break;
			case 2:
				this.effect.paint(g);
				return;
		}
		if (this.overlay.isOpen()) this.overlay.paint(g);
		// The map sprite loops back to its start after its last frame.
		if (this.mapSprite.isLastFrame()) {
			this.mapSprite.resetAnimation();
		} else {
			this.mapSprite.advanceFrame();
		}
	}
	
	public final void onUpdate() {
		switch (this.state) {
			case 0:
				// key 5 or the fire key leaves the map once loading is done
				if (this.loadFinished && (this.lastKey == 53 || this.lastKey == -5)) {
					MainCanvas.clearScreens();
					MainCanvas.pushScreen(GameData.battleManager);
					BigMapScene.inMap = false;
					GameData.battleManager.paused = false;
					// A "scene" script run by the load has replaced and ended the waiting one.
					if (GameData.runningScript != null) GameData.runningScript.onResult(0, 0, null);
					this.background = null;
					this.imageBank.images[113] = null;
					GameData.battleManager.mode = 2;
				}
				// Cleared every tick, so one press acts on one tick only.
				this.lastKey = 0;
				if (this.loadDelay < 11) {
					this.loadDelay++;
					// Runs once, on the tenth tick after the scene appears.
					if (this.loadDelay == 10) {
						GameData.setStatus("map2push", 0);
						try {
							int i;
							byte[] data = (byte[])mapData.get(this.currentId);
							DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
							ds.readShort();
							int tagCount = ds.readByte();
							this.titles = new String[tagCount];
							this.names = new String[tagCount];
							this.thresholds = new int[tagCount];
							this.unlocked = new boolean[tagCount];
							int progress = GameData.getStatus("progess");
							
							for (i = 0; i < tagCount; i++) {
								this.titles[i] = ds.readUTF();
								this.names[i] = ds.readUTF();
								this.thresholds[i] = ds.readInt();
								ds.readUTF();
								ds.readUTF();
								// Entries whose threshold is at or below progress are unlocked.
								if (progress >= this.thresholds[i]) {
									this.unlocked[i] = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						GameData.mapTitle = this.titles[0];
						String mapName = this.names[0];
						// The name switches from "map" to "scene" only when progress is strictly
						// past the first threshold: with threshold 3, progress 4 loads the scene
						// variant, progress 3 the plain one.
						if (GameData.getStatus("progess") > this.thresholds[0]) {
							mapName = GameUtils.replaceAll(mapName, "map", "scene");
						}
						GameData.hero.stopWalking();
						GameData.battleManager.loadMap(mapName);
					}
				}
				break;
			case 2:
				// Waits for run to finish on its thread, then registers this as the pending world
				// map and shows it.
				if (this.ready) {
					this.ready = false;
					GameData.pendingWorldMap = this;
					BigMapScene.inMap = true;
					this.state = 0;
				}
				break;
		}
	}
	
	public final void onPress(int key) {
		// Kept until the next onUpdate or release.
		this.lastKey = key;
	}
	
	public final void onRelease(int key) {
		this.lastKey = 0;
	}
	
	public final void onYes() {}
	
	public final void onNo() {}
	
	public final Script getWaitingScript() {
		return null;
	}
	
	/**
	 * Runs on the thread started by open. It loads images and sprites, then builds the visible
	 * nodes, their names and completion marks, and sets ready last so onUpdate switches to state 0
	 * only when all of them exist.
	 */
	public final void run() {
		this.background = GameUtils.loadImage("/e62map.png");
		this.endImage = this.imageBank.getImage(130);
		this.nodeImage = this.imageBank.getImage(129);
		this.mapSprite = new Sprite((short) 51);
		this.mapSprite.direction = 2;
		this.mapSprite.reset();
		this.imageBank.getImage(75);
		this.currentMarker = this.imageBank.getImage(131);
		this.pathSprite = new Sprite((short) 89);
		this.nodeStatus = new int[mapIds.length];
		this.nodeTags = new int[mapIds.length][];
		try {
			int i, progress = GameData.getStatus("progess");
			int j = 0;
			boolean b = false;
			this.nodeNames = new String[mapIds.length];
			for (i = 0; i < mapIds.length; i++) {
				byte[] data = (byte[])mapData.get(new Integer(mapIds[i]));
				if (data != null) {
					DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
					ds.readShort();
					int tagCount = ds.readByte();
					for (int k = 0; k < tagCount; k++) {
						ds.readUTF();
						ds.readUTF();
						int threshold = ds.readInt();
						String title = ds.readUTF();
						String name = ds.readUTF();
						// An unlocked entry names the node with its fifth string, or its fourth
						// when progress equals the threshold exactly.
						if (progress >= threshold) {
							this.nodeNames[i] = name;
							if (progress == threshold) {
								this.nodeNames[i] = title;
							}
						} else {
							// Scanning stops at the first locked entry; the map still counts
							// unless its first entry is locked. If progress unlocks all of map 0
							// and only the first entry of map 1, j ends at 2 and currentIndex at
							// 1.
							if (k != 0) {
								j++;
							}
							b = true;
							break;
						}
					}
					if (b) {
						break;
					}
					j++;
				}
			}
			this.visibleIds = new int[j];
			System.arraycopy(mapIds, 0, this.visibleIds, 0, j);
			BigMapScene.currentIndex = j - 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keeps currentIndex inside visibleIds.
		if (BigMapScene.currentIndex >= this.visibleIds.length) {
			BigMapScene.currentIndex = this.visibleIds.length - 1;
		}
		this.currentId = new Integer(BigMapScene.mapIds[BigMapScene.currentIndex]);
		// The animation starts at the previous node's x, so at least two nodes must be visible.
		this.scrollX = BigMapScene.mapIds[BigMapScene.currentIndex - 1] >> 16 & 0xffff;
		this.markCompletedNodes();
		// Set last: onUpdate moves to state 0 when it sees this.
		this.ready = true;
	}
	
	public final void onLoadFinished() {
		this.loadFinished = true;
	}
	
	/**
	 * Shows the scene alone on screen in state 2 and starts run on a new thread; onUpdate picks up
	 * its result.
	 */
	public final void open() {
		this.state = 2;
		this.ready = false;
		MainCanvas.clearScreens();
		MainCanvas.pushScreen(this);
		new Thread(this).start();
	}
}
