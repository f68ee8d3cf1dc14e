package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import cost.Cost;

/**
 * The game's globals: the MIDlet and display, the screens, story status, save slots in RMS and
 * random numbers.
 */
public final class GameData {

	public static Display display;
	public static GameMidlet midlet;
	public static MainCanvas canvas;
	/** Title and URL of the link site, from /logo.fs. */
	public static String linkTitle;
	public static String linkUrl;
	public static Cost costTable;
	/** Distribution channel; 0 unless a build sets it. */
	public static int selectedIndex;
	/** The help and about pages. */
	public static String helpText = "【操作】&方向键或2、4、6、8键移动，5键或确定键攻击、对话。&1、3、7、9键使用技能快捷键。&0键打开地图。&左软键打开菜单，右软键返回。"
			+ "&【菜单】&属性：升级得到的属性点在这里分配。&物品：使用道具，装备和卸下装备，用魂强化装备。&任务：查看主线和支线任务。"
			+ "&技能：学习和升级技能，设置1、3、7、9键的快捷技能。&佣兵：让雇来的佣兵出战或待命。&成就：查看成就并领取奖励。"
			+ "&系统：音乐开关、帮助、关于、个人统计，以及返回主菜单。&【提示】&打倒敌人得到经验和魂，等级太低时先去练级。&生命不多时记得喝药。";
	public static String aboutText = "动作角色扮演游戏&版本 1.0";
	public static BattleScreen battleManager;
	/** The in-game menu. */
	public static MenuScreen mainState;
	/** The shop and SMS screen. */
	public static SmsStoryScreen overlay;
	/** The hero. */
	public static Hero hero;
	/** The mercenary on the map, or null. */
	public static HiredHelper activeHelper;
	public static GameMap currentMap;
	/** The script that is running, or null. */
	public static Script runningScript;
	/** The unit whose death script is running. */
	public static Unit scriptOwner;
	/** The actor the hero has in sight; it is let go when it leaves. */
	public static MapActor mapData;
	/** The world map, told when the map it asked for has loaded. */
	public static BigMapScene pendingWorldMap;
	/** The draw layers: ground actors, summoned ones, and missiles on top. */
	public static DrawLayer groundLayer, summonLayer, rangedLayer;
	/** Counts kills for the quests. */
	public static Database questTracker = Database.getInstance();
	/** Units of another faction take hits only while this is theirs. */
	public static int currentFaction;
	/** Stops the enemies from acting. */
	public static boolean aiPaused;
	/** The title of the current map. */
	public static String mapTitle;
	/** The house storage. */
	public static ItemStack[] houseItems = new ItemStack[60];
	public static int storedCount;
	/** Weapon type of the hero, which is also the skill tree shown in the menu. */
	public static int weaponType;
	/** Captions of the save slots; slot 3 is the auto-save. */
	public static String[] slotNames = new String[4];
	/** The minimap's explored rooms, reset with each new game. */
	public static Minimap minimap;
	/** Rooms of a loaded game, painted once the minimap has its picture. */
	static byte[] savedRooms;

	private static Hashtable status = new Hashtable();
	private static Random random = new Random();

	public static int getStatus(String name) {
		// A name that was never set reads as 0, the same as one set to 0.
		Integer value = (Integer) status.get(name);
		return value == null ? 0 : value.intValue();
	}

	public static void setStatus(String name, int value) {
		status.put(name, new Integer(value));
	}

	public static void resetStatus() {
		status.clear();
	}

	/** A random number from min to max, both included. */
	public static int randomInRange(int min, int max) {
		// For example, (3, 5) adds nextInt(3), which is 0 to 2, giving 3 to 5. When max is not
		// above min, min is returned and no random number is drawn.
		return max <= min ? min : min + random.nextInt(max - min + 1);
	}

	public static Item getItem(short id) {
		return Item.get(id);
	}

	/** Puts an item into the house; a stackable joins its stack. */
	public static void addItem(ItemStack item) {
		for (int i = 0; i < storedCount; i++) {
			// A stackable merges into the first stack of the same Item object. Once all 60 slots
			// are used, an item that does not merge is not stored.
			if (item.unit.isStackable() && houseItems[i].unit == item.unit) {
				houseItems[i].stackSize += item.stackSize;
				return;
			}
		}
		if (storedCount < houseItems.length) {
			houseItems[storedCount++] = item;
		}
	}

	/** Takes n of an item out of the house. */
	public static void removeItem(ItemStack item, int n) {
		// A stack larger than n only shrinks. Otherwise the stack is found by identity and the
		// later entries shift down, so slots 0 to storedCount-1 stay filled and the rest stay
		// null.
		if (item.unit.isStackable() && item.stackSize > n) {
			item.stackSize -= n;
			return;
		}
		for (int i = 0; i < storedCount; i++) {
			if (houseItems[i] == item) {
				System.arraycopy(houseItems, i + 1, houseItems, i, storedCount - i - 1);
				houseItems[--storedCount] = null;
				return;
			}
		}
	}

	/** Everything a save holds, after its caption; readSlot reads it back in this order. */
	static void saveGame(DataOutputStream out) throws IOException {
		// Each block must be written in the order readSlot reads it. The status count is a short,
		// so at most 32767 keys round-trip.
		out.writeShort(status.size());
		for (Enumeration e = status.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			out.writeUTF(key);
			out.writeInt(getStatus(key));
		}
		hero.save(out);
		Database.getInstance().save(out);
		AchievementManager.getInstance().save(out);
		MusicPlayer.getInstance().saveState(out);
		out.writeShort(storedCount);
		for (int i = 0; i < storedCount; i++) {
			houseItems[i].save(out);
		}
		currentMap.writeState(out);
		EntityManager.getInstance().save(out);
		minimap.save(out);
	}

	/**
	 * Record 1 holds the whole save. A missing store, an empty store or any RMS failure gives
	 * null.
	 */
	private static byte[] readRecord(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + slot, false);
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads the caption of every slot; an empty slot has none. */
	public static void loadSlots() {
		for (int i = 0; i < slotNames.length; i++) {
			slotNames[i] = null;
			byte[] data = readRecord(i);
			if (data != null) {
				try {
					// The caption is the record's first UTF string; a slot whose record cannot be
					// read keeps null.
					slotNames[i] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean hasSlotName() {
		for (int i = 0; i < slotNames.length; i++) {
			if (slotNames[i] != null) {
				return true;
			}
		}
		return false;
	}

	/** Stores a save made by BattleScreen.buildSaveData, which starts with its caption. */
	public static void writeSlot(byte[] data, int slot) {
		try {
			// Creates the store if needed and always keeps the save in record 1. Failures are
			// dropped, and the captions are re-read either way, so slotNames matches what is
			// stored.
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		loadSlots();
	}

	/** Restores the globals from a slot; BattleScreen.start then shows them. */
	public static void readSlot(int slot) {
		try {
			// Any exception, including a missing record, ends the restore where it happens.
			// Globals replaced before that point keep their new values.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(slot)));
			in.readUTF();
			resetStatus();
			for (int n = in.readShort(); n > 0; n--) {
				String key = in.readUTF();
				setStatus(key, in.readInt());
			}
			// The layers are replaced before the map state is read, because loadMap places the
			// map's sprites into groundLayer and rangedLayer.
			groundLayer = new DrawLayer();
			summonLayer = new DrawLayer();
			rangedLayer = new DrawLayer();
			EntityManager.getInstance().clearAll();
			activeHelper = null;
			hero = new Hero();
			hero.load(in);
			Database.getInstance().load(in);
			AchievementManager.getInstance().load(in);
			MusicPlayer.getInstance().loadState(in);
			// The count comes from the save; a value above 60 fails on the array and ends the
			// restore.
			storedCount = in.readShort();
			houseItems = new ItemStack[60];
			for (int i = 0; i < storedCount; i++) {
				(houseItems[i] = new ItemStack()).load(in);
			}
			currentMap = new GameMap();
			currentMap.readState(in);
			EntityManager.getInstance().load(in);
			minimap = new Minimap();
			// Minimap.save is written last, so every byte left in the stream is taken as the saved
			// rooms.
			savedRooms = new byte[in.available()];
			in.readFully(savedRooms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
