package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: the map and its three draw layers, the hero and the actors, the HUD and the
 * message box. It routes the keys to the message box, the in-game menu, the shop and SMS screen
 * or the hero, runs the current script, and answers the menu's confirmations.
 */
public final class BattleScreen extends Widget implements PromptListener {

	KeyState keyState = new KeyState();
	DialogBox dialog;
	boolean paused;
	/** 2 while playing. */
	int mode;
	/** Hit sparks are showing; no new hits land until they end. */
	boolean sparksShowing;
	boolean sparksEnded = true;
	boolean inCutscene;
	boolean inTransition;
	boolean dialogOpen;
	/** Set while a destination is being entered. */
	boolean stateFlag;
	MapActor lastTarget;
	int lastDirection;
	/** The script waiting for a screen it opened. */
	Script waitingScript;
	/** What the map's trigger area runs. */
	Script areaScript;
	Object pendingEvent;
	/** A chest reward offered for equipping. */
	ItemStack pendingItem;
	Hashtable speechByName = new Hashtable();
	Hashtable pendingNames = new Hashtable();
	Hashtable deadNames = new Hashtable();
	int killCount;
	int enemyCount;
	/** The camera. */
	int posX, posY;
	/** Where the hero enters the map when no one says otherwise. */
	int startX = 160, startY = 160;
	Sprite statusSprite, markSprite, poisonSprite, auraSprite, effectSprite, coinSprite;
	Image lockIcon;
	RouletteScene roulette;

	private Sprite sparkSprite;
	/**
	 * showHitSparks copies into this array, so at most five spark positions fit.
	 */
	private int[] sparks = new int[5];
	private int sparkCount;
	private int sparkTicks;
	private Sprite[] effects = new Sprite[8];
	/**
	 * Eight slots reused round-robin by onDamage; a ninth number overwrites the oldest.
	 */
	private int[] numberX = new int[8], numberY = new int[8], numberValue = new int[8], numberTicks = new int[8];
	private int nextNumber;
	private int shakeTicks;
	/** Messages waiting for the top line, shown one after another. */
	private char[][] toasts = new char[4][];
	private int toastCount;
	private int toastTicks;
	private int downTicks;

	public BattleScreen() {
		visible = true;
		dialog = new DialogBox();
		dialog.listener = this;
	}

	/** Loads what the screen draws with and makes the menu. */
	private void setup() {
		statusSprite = new Sprite((short) 100);
		markSprite = new Sprite((short) 101);
		poisonSprite = new Sprite((short) 102);
		auraSprite = new Sprite((short) 103);
		effectSprite = new Sprite((short) 104);
		coinSprite = new Sprite((short) 105);
		sparkSprite = new Sprite((short) 106);
		lockIcon = ImageCache.getInstance().getImage(190);
		MapActor.sharedImage = ImageCache.getInstance().getImage(191);
		Item.iconImage = ImageCache.getInstance().getImage(150);
		GameData.mainState = new MenuScreen();
		GameData.mainState.loadImages();
		GameData.mainState.minimapView = GameData.minimap;
		mode = 2;
	}

	/** A new game: a new hero and empty world. */
	public final void prepare() {
		GameData.groundLayer = new DrawLayer();
		GameData.rangedLayer = new DrawLayer();
		GameData.summonLayer = new DrawLayer();
		EntityManager.getInstance().clearAll();
		GameData.activeHelper = null;
		GameData.houseItems = new ItemStack[60];
		GameData.storedCount = 0;
		GameData.minimap = new Minimap();
		GameData.currentMap = new GameMap();
		setup();
		GameData.hero = new Hero();
	}

	/** Starts the story. */
	public final void begin() {
		new Script("intro").execute();
	}

	/** Shows a game that GameData.readSlot restored. */
	public final void start() {
		setup();
		GameData.mainState.refreshMinimap();
		// The saved rooms are used once and then cleared, so a later start does not reload them.
		if (GameData.savedRooms != null) {
			GameData.minimap.load(new DataInputStream(new ByteArrayInputStream(GameData.savedRooms)));
			GameData.savedRooms = null;
		}
		Hero hero = GameData.hero;
		hero.actionState = 2;
		hero.activate();
		GameData.groundLayer.place(hero, hero.x, hero.y);
		hero.refreshStats();
		follow();
	}

	/**
	 * Goes to a map. "scene" names are story scripts that load their map themselves; a map name
	 * loads the map, then runs its script of the same name, which places its people. Entering a
	 * map saves the game into the auto-save slot.
	 */
	public final void loadMap(String name) {
		if (name.startsWith("scene")) {
			new Script(name).execute();
			return;
		}
		EntityManager manager = EntityManager.getInstance();
		// Entities, layers and the old map are all cleared before the new map loads, so nothing
		// from the previous map stays on screen.
		manager.clearAll();
		GameData.groundLayer.clear();
		GameData.rangedLayer.clear();
		GameData.summonLayer.clear();
		GameData.currentMap.unload();
		GameData.currentMap = new GameMap();
		GameData.currentMap.loadMap(name);
		// Per-map state is reset before the map script runs, because that script may set the start
		// point, the trigger script and the enemy count.
		enemyCount = 0;
		areaScript = null;
		startX = 160;
		startY = 160;
		Script mapScript = new Script(name);
		// The map script runs before the hero is placed, so a start position it sets takes effect
		// here.
		mapScript.reset();
		mapScript.run();
		Hero hero = GameData.hero;
		placeHero(startX, startY, hero.moveDirection);
		HiredHelper helper = GameData.activeHelper;
		if (helper != null) {
			manager.addEntity(helper);
			// The helper stands 24 pixels to the right of the hero.
			helper.placeAt(startX + 24, startY);
		}
		GameData.mainState.refreshMinimap();
		// openScene reloads this name when the hero declines to revive after a fall.
		GameFlags.returnScene = name;
		// Slot 3 is the auto-save slot, written on every map entry.
		GameData.writeSlot(buildSaveData(), 3);
		if (GameData.pendingWorldMap != null) {
			GameData.pendingWorldMap.onLoadFinished();
			GameData.pendingWorldMap = null;
		}
	}

	final void placeHero(int x, int y, int direction) {
		Hero hero = GameData.hero;
		hero.setDirection(direction);
		hero.actionState = 2;
		hero.activate();
		GameData.groundLayer.place(hero, x, y);
		if (GameData.activeHelper != null) {
			GameData.activeHelper.placeAt(x + 24, y);
		}
		follow();
	}

	/** After a fall that was not revived: back to the map, standing, with full HP. */
	public final void openScene(String name) {
		GameData.hero.revive(false);
		loadMap(name);
	}

	final void onHeroDown() {
		downTicks = 1;
	}

	/** Runs the script of the actor or tile in front of the hero; false when there is none. */
	final boolean talk() {
		if (EntityManager.getInstance().talkToFacedActor() != null) {
			return true;
		}
		Hero hero = GameData.hero;
		// Offsets per moveDirection 0 to 3: 16 pixels above, 16 below, 16 left or 16 right. The
		// sideways probes also sit 8 pixels up.
		int[] dx = { 0, 0, -16, 16 };
		int[] dy = { -16, 16, -8, -8 };
		Script tile = GameData.currentMap.getEntity(hero.x + dx[hero.moveDirection], hero.y + dy[hero.moveDirection]);
		if (tile != null) {
			tile.execute();
			return true;
		}
		return false;
	}

	public final boolean isBusy() {
		return paused || dialog.isOpen();
	}

	/** A line at the top of the screen for a moment; lines that come meanwhile wait their turn. */
	public final void showMessage(char[] text) {
		// With all four slots waiting, a new message is dropped.
		if (toastCount == toasts.length) {
			return;
		}
		toasts[toastCount++] = text;
		// Only the first queued message starts the timer. Later ones get their 40 ticks in drawHud
		// when they reach the front.
		if (toastCount == 1) {
			toastTicks = 40;
		}
	}

	/** Souls are short: offers to buy them. */
	public final void showPrompt(String text) {
		dialog.showPromptNoDefault(text.toCharArray());
		// State 8 has no case of its own in onYes, so a yes goes to menu.onConfirm.
		dialog.pendingState = 8;
	}

	/** The save: its caption, then the whole game. GameData.readSlot reads it back. */
	public final byte[] buildSaveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Hero hero = GameData.hero;
			// Caption first, for example "Town Lv12". A null title gives " Lv12".
			out.writeUTF(new StringBuffer().append(GameData.mapTitle == null ? "" : GameData.mapTitle)
					.append(" Lv").append(hero.level).toString());
			GameData.saveGame(out);
			return bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Hit sparks at packed (x << 16 | y) positions; hits pause until they end. */
	public final void showHitSparks(int[] packed, boolean[] flags, int n) {
		sparkCount = Math.min(n, packed.length);
		System.arraycopy(packed, 0, sparks, 0, sparkCount);
		sparkTicks = 6;
		sparksShowing = true;
		// sparksEnded stays false until sparkTicks runs out in onUpdate, six updates later.
		sparksEnded = false;
	}

	/** A short shake of the screen. */
	public final void playEffect(int a, int b) {
		// The shake lasts twice the larger argument in paints; (3, 5) gives 10.
		shakeTicks = Math.max(a, b) * 2;
	}

	/** A one-shot effect (group of animation 107) at a map position. */
	public final void spawnEffect(int group, int x, int y) {
		// When all eight slots are busy, the effect is not shown.
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				Sprite s = effects[i] = new Sprite((short) 107);
				s.direction = (short) group;
				s.reset();
				s.x = x;
				s.y = y;
				return;
			}
		}
	}

	/** What a kill leaves behind: 0 a life potion, 1 a mana potion, 2 a stone, 3 nothing. */
	public final void spawnDrop(int kind, int x, int y) {
		short[] items = { 316, 317, 318 };
		if (kind < items.length) {
			// Item id in the low 16 bits and kind in the high bits; kind 1 gives 317 | 1 << 16. x
			// varies by up to 8 pixels either way. Kind 3 and above drop nothing.
			GameData.currentMap.addDrop(items[kind] | kind << 16, x + GameData.randomInRange(-8, 8), y);
		}
	}

	/** A damage number over the actor. */
	public final void onDamage(MapActor target, int amount, boolean critical) {
		// The mask keeps the slot in 0 to 7 even after nextNumber wraps past Integer.MAX_VALUE.
		int i = nextNumber++ & 7;
		numberX[i] = target.x;
		numberY[i] = target.y - 30;
		// A negative value marks a critical hit; paint draws it in yellow using the absolute
		// value.
		numberValue[i] = critical ? -amount : amount;
		// 12 ticks, in which the number rises one pixel per paint.
		numberTicks[i] = 12;
	}

	/** Back to the title menu; the game in progress is dropped. */
	final void exitToMainMenu() {
		GameData.mainState.close();
		MusicPlayer.getInstance().release();
		MainCanvas.setScreen(new MainMenuScreen());
	}

	public final void openMenu() {
		GameData.mainState.open();
	}

	/** Yes in a prompt. */
	public final void onYes() {
		MenuScreen menu = GameData.mainState;
		switch (dialog.pendingState) {
		case 0:
			if (GameData.runningScript != null) {
				// State 0 is a script's question; 1 answers yes.
				GameData.runningScript.onResult(1, 0, null);
			}
			break;
		case 6:
			menu.close();
			// Loading a slot replaces this screen with a fresh BattleScreen built from the
			// restored data.
			GameData.readSlot(menu.confirmIndex);
			BattleScreen battle = new BattleScreen();
			GameData.battleManager = battle;
			MainCanvas.setScreen(battle);
			battle.start();
			break;
		case 10:
			// State 10 saves into the slot chosen in the menu.
			GameData.writeSlot(buildSaveData(), menu.confirmIndex);
			break;
		case 15:
			GameData.overlay.buyItem();
			break;
		case 22:
			menu.openSpecialChest();
			break;
		case 24:
			GameData.hero.equipItem(pendingItem);
			pendingItem = null;
			break;
		case 30:
			GameData.overlay.selectSmsType(7);
			break;
		default:
			menu.onConfirm();
		}
	}

	/** No in a prompt. */
	public final void onNo() {
		// No answers only the script question (state 0) and the revive prompt (state 30); other
		// states do nothing here.
		if (dialog.pendingState == 0 && GameData.runningScript != null) {
			GameData.runningScript.onResult(0, 0, null);
		}
		if (dialog.pendingState == 30) {
			// Declining to revive reloads the last entered map through openScene, which restores
			// the hero first.
			openScene(GameFlags.returnScene);
		}
	}

	/** The script that waits for the message box. */
	public final Script getWaitingScript() {
		return GameData.runningScript;
	}

	public final void onPress(int key) {
		// Recorded before the checks below, so held keys stay tracked while input is blocked.
		keyState.pressKey(key);
		if (dialog.isOpen() || downTicks > 0) {
			return;
		}
		if (GameData.overlay.isActive()) {
			GameData.overlay.handleKey(key);
		} else if (GameData.mainState.active) {
			GameData.mainState.handleKey(key);
		} else if (GameData.runningScript == null || GameData.runningScript.isDone()) {
			if (key == -6) {
				GameData.hero.stopWalking();
				GameData.mainState.open();
			} else if (key == 48) {
				GameData.mainState.openMap();
			} else {
				GameData.hero.onKey(key, true);
			}
		}
	}

	public final void onRelease(int key) {
		// Releases reach the hero even while a dialog, menu or overlay takes the presses.
		GameData.hero.onKey(key, false);
	}

	private void follow() {
		Hero hero = GameData.hero;
		GameMap map = GameData.currentMap;
		// Centres the hero on the 320 × 240 screen, clamped to the map. On a 640-wide map with the
		// hero at x 600, posX is min(440, 320) = 320. Maps smaller than the screen give 0.
		posX = Math.max(0, Math.min(hero.x - 160, map.pixelWidth - 320));
		posY = Math.max(0, Math.min(hero.y - 120, map.pixelHeight - 240));
	}

	public final void onUpdate() {
		if (dialog.isOpen()) {
			dialog.update();
		}
		// Once the roulette has ended, this screen takes over again.
		if (roulette != null && !roulette.isStarted()) {
			MainCanvas.setScreen(this);
			roulette = null;
		}
		if (GameData.runningScript != null) {
			GameData.runningScript.update();
		}
		// Counts from 1 to 30 after a fall, then asks about reviving with state 30. onPress
		// ignores keys meanwhile.
		if (downTicks > 0 && ++downTicks == 30) {
			downTicks = 0;
			dialog.showPromptNoDefault("你倒下了。是否复活继续游戏？".toCharArray());
			dialog.pendingState = 30;
		}
		// While paused or in the menu, the world stops, but the dialog, the script and the fall
		// timer above still advance.
		if (paused || GameData.mainState.active) {
			return;
		}
		// Achievements are checked every 20 ticks.
		if (MainCanvas.ticks % 20 == 0) {
			AchievementManager.getInstance().checkAchievements();
		}
		EntityManager manager = EntityManager.getInstance();
		manager.updateEntities();
		manager.resolveHits();
		if (!isBusy()) {
			GameData.groundLayer.update();
			GameData.summonLayer.update();
			GameData.rangedLayer.update();
		}
		Hero hero = GameData.hero;
		GameMap map = GameData.currentMap;
		if (areaScript != null && (GameData.runningScript == null || GameData.runningScript.isDone())
				&& (map.isTriggeredOnEnter(hero.x, hero.y) || map.isTriggeredOnExit(hero.x, hero.y))) {
			// The area and the script are cleared before execute, so the trigger fires only once.
			map.setTriggerArea(new Rect(), 0);
			Script script = areaScript;
			areaScript = null;
			script.execute();
		}
		if (hero.actionState == 1 && (GameData.runningScript == null || GameData.runningScript.isDone())) {
			// Probe 12 pixels ahead for up, left and right, but only 4 for down.
			int[] dx = { 0, 0, -12, 12 };
			int[] dy = { -12, 4, 0, 0 };
			Script tile = map.getEntity(hero.x + dx[hero.moveDirection], hero.y + dy[hero.moveDirection]);
			if (tile != null) {
				hero.stopWalking();
				tile.execute();
			}
		}
		// Hits resume once the six spark ticks run out.
		if (sparkTicks > 0 && --sparkTicks == 0) {
			sparksEnded = true;
			sparksShowing = false;
		}
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				// An effect is released on its last frame rather than looping.
				if (effects[i].isLastFrame()) {
					effects[i].release();
					effects[i] = null;
				} else {
					effects[i].advanceFrame();
				}
			}
		}
		follow();
	}

	public final void paint(Graphics g) {
		int cx = posX, cy = posY;
		if (shakeTicks > 0) {
			// (shakeTicks & 2) - 1 is either -1 or +1, and it flips every two paints.
			cy += (shakeTicks-- & 2) - 1;
		}
		GameMap map = GameData.currentMap;
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		// The map tiles get a camera clamped at 0; the layers below use the shaken y, which can be
		// -1.
		map.paint(g, Math.max(0, cx), Math.max(0, cy));
		map.drawObjects(g);
		map.drawEvents(g, cx, cy);
		GameData.groundLayer.render(g, cx, cy);
		GameData.summonLayer.render(g, cx, cy);
		GameData.rangedLayer.render(g, cx, cy);
		map.drawDrops(g, cx, cy);
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null) {
				effects[i].render(g, cx, cy);
			}
		}
		for (int i = 0; i < sparkCount && sparkTicks > 0; i++) {
			// x comes from the high 15 bits and y is the signed low 16 bits.
			sparkSprite.x = sparks[i] >> 16 & 0x7FFF;
			sparkSprite.y = (short) sparks[i];
			sparkSprite.render(g, cx, cy);
		}
		GlyphFont font = GlyphFont.getInstance();
		for (int i = 0; i < 8; i++) {
			if (numberTicks[i] > 0) {
				numberTicks[i]--;
				g.setColor(numberValue[i] < 0 ? 0xffff00 : 0xffffff);
				// The offset grows from 1 to 12 as ticks fall from 11 to 0, so the number floats
				// upward.
				font.drawNumberRight(g, Math.abs(numberValue[i]), numberX[i] - cx, numberY[i] - cy - (12 - numberTicks[i]));
			}
		}
		if (GameData.activeHelper != null) {
			GameData.activeHelper.drawSpeechBubble(g, cx, cy);
		}
		drawHud(g, font);
		// The menu and the overlay are never drawn together. The dialog is drawn last, on top of
		// both.
		if (GameData.mainState.active) {
			GameData.mainState.paint(g);
		} else if (GameData.overlay.isActive()) {
			GameData.overlay.draw(g);
		}
		dialog.paint(g);
	}

	private void drawHud(Graphics g, GlyphFont font) {
		Hero hero = GameData.hero;
		g.setColor(0x202020);
		g.fillRect(4, 4, 102, 14);
		g.setColor(0xc02020);
		// The bar is 100 pixels at full HP; 30 of 120 HP gives 25. A zero maximum avoids the
		// division.
		g.fillRect(5, 5, hero.maxHealth == 0 ? 0 : 100 * hero.currentHp / hero.maxHealth, 6);
		g.setColor(0x2040c0);
		int mp = hero.calcMaxMp();
		// Remaining MP on the same 100-pixel scale.
		g.fillRect(5, 12, mp == 0 ? 0 : 100 * (mp - hero.mpSpent) / mp, 5);
		g.setColor(0xffffff);
		font.drawString(g, new StringBuffer("Lv").append(hero.level).toString(), 110, 4, 20);
		font.drawString(g, new StringBuffer().append(hero.souls).append("魂").toString(), 316, 4, 24);
		if (toastCount > 0) {
			// Anchor 17 is Graphics.HCENTER | TOP. Above, 20 is TOP | LEFT and 24 is TOP | RIGHT.
			font.drawCharsAnchored(g, toasts[0], 160, 24, 17);
			if (--toastTicks == 0) {
				// Shifts the queue forward and restarts the timer for the next message.
				System.arraycopy(toasts, 1, toasts, 0, --toastCount);
				toastTicks = 40;
			}
		}
	}
}
