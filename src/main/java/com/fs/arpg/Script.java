package com.fs.arpg;

/**
 * A story or event script, run by name from the script archive (/script.idx, /script.pkg). A
 * script is a list of commands, each a byte followed by its operands (read with ByteReader:
 * big-endian numbers, strings as a short byte count and UTF-8). Jumps are byte offsets into the
 * script. Commands that wait (text, questions, opened screens, timers) pause the script until
 * onResult or update lets it go on.
 *
 * <pre>
 *  0 END
 *  1 TEXT str                 the message box; waits until it is closed
 *  2 ASK str                  a yes/no question; waits; the answer is the result
 *  3 SET name value:short     story status
 *  4 ADD name delta:short
 *  5 IF type:byte operand cmp:byte value:int to:short
 *                             a Condition of that type; unless (value cmp) holds, jump
 *                             (cmp 0 ==, 1 !=, 2 >=, 3 <)
 *  6 IFNO to:short            jump unless the last answer was yes
 *  7 GOTO to:short
 *  8 MAP name x:short y:short dir:byte   change map; x &lt; 0 keeps the map's start
 *  9 GIVE item:short count:short
 * 10 GOLD amount:int          souls
 * 11 OPEN what:byte ...       open a screen and wait until it is left:
 *                             0 shop n:byte n×item:short, 1 sell, 2 storage, 3 chests, 4 save,
 *                             5 destinations, 6 world map, 7 roulette, 8 sms type:byte,
 *                             9 the shop and SMS screen
 * 12 NPC role:short name x:short y:short dir:byte talk   a friendly unit; fire next to it runs talk
 * 13 SPAWN role:short name x:short y:short level:byte    an enemy
 * 14 ENTITY tx:byte ty:byte script   a tile that runs the script when the hero walks into it
 * 15 EVENT x:short y:short type:byte a marker on the map
 * 16 AREA x1 y1 x2 y2:short mode:byte script   the map's trigger area and what it runs
 * 17 MUSIC name
 * 18 TASK id:short done:bool  take or finish a quest
 * 19 WAIT ticks:short
 * 20 HIRE slot:byte           a mercenary joins; the first one follows at once
 * 21 EXP amount:int
 * 22 START x:short y:short title   where the hero enters this map unless told otherwise, and
 *                             the map's name
 * 23 TRANSFORM on:bool
 * </pre>
 */
public final class Script {

	/**
	 * One archive for all scripts, opened by the first reset.
	 */
	private static PackArchive archive;

	String name;
	/** What the screen the script opened was left with. */
	int returnState;
	private ByteReader reader = new ByteReader();
	private boolean loaded;
	/**
	 * Starts done, so onResult ignores a script that was never reset.
	 */
	private boolean done = true;
	private boolean waiting;
	private int waitTicks;
	private int result;

	public Script(String name) {
		this.name = name;
	}

	/** Back to the first command. */
	public final void reset() {
		// The bytes are read once per Script object. A name absent from the archive runs as an
		// empty script that ends at once.
		if (!loaded) {
			if (archive == null) {
				archive = new PackArchive("/script.idx", "/script.pkg");
			}
			byte[] data = archive.readBytes(name);
			reader.setData(data == null ? new byte[0] : data);
			loaded = true;
		}
		reader.position = 0;
		done = false;
		waiting = false;
		waitTicks = 0;
	}

	/** Starts the script as the one running. */
	public final void execute() {
		reset();
		// Registered before run, so a script that ends within run clears itself again.
		GameData.runningScript = this;
		run();
	}

	public final boolean isDone() {
		return done;
	}

	/** What the screen or question that the script waits for answered; the script goes on. */
	public final void onResult(int value, int state, Object data) {
		// Results that arrive while the script is not paused, or after it has ended, are dropped.
		if (!waiting || done) {
			return;
		}
		result = value;
		returnState = state;
		waiting = false;
		run();
	}

	/** Counts down a WAIT. */
	public final void update() {
		// Only WAIT sets waitTicks. Pre-decrement resumes on the update that reaches zero, so WAIT
		// 3 goes on at the third update.
		if (waitTicks > 0 && --waitTicks == 0) {
			waiting = false;
			run();
		}
	}

	/** An actor's animation came round; scripts that do not wait on it ignore it. */
	public final void onAnimationReset(MapActor actor) {
	}

	public final void onPathEnd() {
	}

	private void pause() {
		waiting = true;
	}

	/** Runs commands until one waits or the script ends. */
	public final void run() {
		BattleScreen screen = GameData.battleManager;
		while (!waiting && !done) {
			if (reader.isEnd()) {
				done = true;
				break;
			}
			int op = reader.readByte();
			switch (op) {
			case 1:
				screen.dialog.showText(reader.readString().toCharArray());
				pause();
				break;
			case 2:
				screen.dialog.showPromptNoDefault(reader.readString().toCharArray());
				screen.dialog.pendingState = 0;
				pause();
				break;
			case 3: {
				String key = reader.readString();
				GameData.setStatus(key, reader.readShort());
				break;
			}
			case 4: {
				String key = reader.readString();
				GameData.setStatus(key, GameData.getStatus(key) + reader.readShort());
				break;
			}
			case 5: {
				Condition c = new Condition(reader.readByte());
				c.readFrom(reader);
				int cmp = reader.readByte();
				int value = reader.readInt();
				int to = reader.readShort();
				int v = c.evaluate();
				// cmp 3 and any unknown cmp byte test v < value.
				boolean holds = cmp == 0 ? v == value : cmp == 1 ? v != value : cmp == 2 ? v >= value : v < value;
				if (!holds) {
					// Jump targets are absolute byte offsets from the start of the script.
					reader.position = to;
				}
				break;
			}
			case 6: {
				int to = reader.readShort();
				// Only result 1 is yes. Any other result, including a screen's, takes the jump.
				if (result != 1) {
					reader.position = to;
				}
				break;
			}
			case 7:
				reader.position = reader.readShort();
				break;
			case 8: {
				String map = reader.readString();
				int x = reader.readShort();
				int y = reader.readShort();
				int dir = reader.readByte();
				screen.loadMap(map);
				if (x >= 0) {
					screen.placeHero(x, y, dir);
				}
				break;
			}
			case 9: {
				Item item = GameData.getItem(reader.readShort());
				int n = reader.readShort();
				// An unknown item id still consumes its count, which keeps the reader aligned with
				// the operands.
				if (item != null) {
					GameData.hero.giveItem(new ItemStack(item), n);
					screen.showMessage(new StringBuffer("获得").append(item.name).toString().toCharArray());
				}
				break;
			}
			case 10:
				GameData.hero.souls += reader.readInt();
				break;
			case 11:
				open(screen, reader.readByte());
				break;
			case 12: {
				// Arguments are read left to right, matching the operand order role, name, x, y.
				Unit unit = spawn(reader.readShort(), reader.readString(), reader.readShort(), reader.readShort());
				unit.setDirection(reader.readByte());
				// The talk script runs when the player presses fire next to the unit.
				unit.setTrigger(new Script(reader.readString()), 0);
				unit.activate();
				break;
			}
			case 13: {
				Unit unit = spawn(reader.readShort(), reader.readString(), reader.readShort(), reader.readShort());
				unit.level = reader.readByte();
				unit.applyLevelStats();
				unit.playSpawnEffect();
				screen.enemyCount++;
				break;
			}
			case 14: {
				int tx = reader.readByte();
				int ty = reader.readByte();
				GameData.currentMap.putEntity(new Script(reader.readString()), tx, ty);
				break;
			}
			case 15:
				GameData.currentMap.addEvent(reader.readShort(), reader.readShort(), reader.readByte());
				break;
			case 16: {
				Rect area = new Rect(reader.readShort(), reader.readShort(), reader.readShort(), reader.readShort());
				GameData.currentMap.setTriggerArea(area, reader.readByte());
				screen.areaScript = new Script(reader.readString());
				break;
			}
			case 17:
				MusicPlayer.getInstance().requestTrack(reader.readString());
				break;
			case 18: {
				short id = reader.readShort();
				Database.getInstance().setState(id, reader.readBoolean());
				break;
			}
			case 19:
				waitTicks = reader.readShort();
				pause();
				break;
			case 20: {
				int slot = reader.readByte();
				// slot indexes both unlocked and spriteIds. A slot out of range throws.
				GameData.hero.unlocked[slot] = true;
				// A new helper appears, 24 px right of the hero, only when none is active.
				if (GameData.activeHelper == null) {
					HiredHelper helper = new HiredHelper(HiredHelper.spriteIds[slot], slot);
					EntityManager.getInstance().addEntity(helper);
					helper.placeAt(GameData.hero.x + 24, GameData.hero.y);
				}
				break;
			}
			case 21:
				GameData.hero.addExperience(reader.readInt());
				break;
			case 22:
				screen.startX = reader.readShort();
				screen.startY = reader.readShort();
				GameData.mapTitle = reader.readString();
				break;
			case 23:
				GameData.hero.transformed = reader.readBoolean();
				break;
			// An unknown opcode ends the script instead of misreading its operands as commands.
			default:
				done = true;
			}
		}
		// Clears the global only if it still points here, since another script may have become the
		// running one meanwhile.
		if (done && GameData.runningScript == this) {
			GameData.runningScript = null;
		}
	}

	private static Unit spawn(short role, String name, int x, int y) {
		Unit unit = new Unit(EntityManager.getInstance().getRole(role));
		unit.name = name;
		unit.x = x;
		unit.y = y;
		EntityManager.getInstance().addEntity(unit);
		// x and y are set before the unit is added and then placed at the same point.
		unit.placeAt(x, y);
		return unit;
	}

	/** Opens a screen that reports back through onResult when it is left. */
	private void open(BattleScreen screen, int what) {
		MenuScreen menu = GameData.mainState;
		// Registered so the screen's result reaches this script. The world map and overlay cases
		// clear it; the overlay ones report through its callback.
		screen.waitingScript = this;
		// Paused before the screen opens, so a result delivered while opening still resumes the
		// script.
		pause();
		switch (what) {
		case 0: {
			// The shop's item ids are operands and must be read before the screen opens.
			short[] ids = new short[reader.readByte()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = reader.readShort();
			}
			menu.openItemShop(ids);
			break;
		}
		case 1:
			menu.openSell();
			break;
		case 2:
			menu.openStorage();
			break;
		case 3:
			menu.openChestReward();
			break;
		case 4:
			menu.openSave();
			break;
		case 5:
			menu.openDestinations(BigMapScene.collectNodeNames());
			break;
		case 6:
			screen.waitingScript = null;
			new BigMapScene().open();
			break;
		case 7:
			screen.roulette = new RouletteScene();
			screen.roulette.visible = true;
			screen.roulette.start();
			MainCanvas.pushScreen(screen.roulette);
			break;
		case 8:
			screen.waitingScript = null;
			GameData.overlay.callback = this;
			GameData.overlay.selectSmsType(reader.readByte());
			break;
		// Any other byte, 9 included, opens the shop and SMS screen.
		default:
			screen.waitingScript = null;
			GameData.overlay.callback = this;
			GameData.overlay.openShop();
		}
	}
}
