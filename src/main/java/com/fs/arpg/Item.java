package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item definition from /item.dat, and the icon sheet the HUD draws items and status icons
 * from. The file is big-endian:
 *
 * <pre>
 * short count; count × {short id, UTF name, UTF description, byte kind, short level, byte rank,
 *                        int price, short icon, short scriptLength, scriptLength bytes}
 * </pre>
 *
 * kind: 0 consumable, 1/6/7 weapons of the three types, 2 armour, 3 accessory, 4 helmet, 5 quest
 * item, 9 and 10 special. rank 1 is crude; higher ranks are rarer. The script is the ItemStack
 * program (pairs of big-endian shorts).
 */
public final class Item {

	/** Stat label per script op, also the names of the stats that items are compared by. */
	static String[] labels = { "生命+", "法力+", "攻击+", "防御+", "速度+", "魔法+", "幸运+", "敏捷+", "等级", "", "", "",
			"全属性%", "生命恢复", "攻击%", "防御%", "速度%", "", "" };
	/** The stat indexes shown when an item is compared with the equipped one. */
	static int[] attrIds = { 0, 2, 3, 4, 6, 7 };
	static Image iconImage;
	static int iconWidth = 16;
	static int iconHeight = 16;

	private static Item[] table;

	short id;
	String name;
	String description;
	int kind;
	int level;
	int rank;
	int price;
	int icon;
	byte[] script;

	/**
	 * Loads the whole file into a 1000-slot table on the first call. An exception stops the load
	 * and is only printed, and since the table is then non-null, later calls keep the partial
	 * table and never retry. An id outside 0..999 gives null.
	 */
	static Item get(short id) {
		if (table == null) {
			table = new Item[1000];
			try {
				DataInputStream in = GameUtils.openDataStream("/item.dat");
				int n = in.readShort();
				for (int i = 0; i < n; i++) {
					Item item = new Item();
					item.id = in.readShort();
					item.name = in.readUTF();
					item.description = in.readUTF();
					item.kind = in.readByte();
					item.level = in.readShort();
					item.rank = in.readByte();
					item.price = in.readInt();
					item.icon = in.readShort();
					item.script = new byte[in.readShort()];
					in.readFully(item.script);
					// A later entry with the same id replaces the earlier one.
					table[item.id] = item;
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id < 0 || id >= table.length ? null : table[id];
	}

	/** Consumables stack in one bag slot. */
	final boolean isStackable() {
		return kind == 0;
	}

	/** Draws the 16x16 icon. */
	final void render(Graphics g, int x, int y) {
		// The sheet is fetched on the first render and then shared by every item.
		if (iconImage == null) {
			iconImage = ImageCache.getInstance().getImage(150);
		}
		// Icons are numbered row by row across the sheet. A 128px-wide sheet has 8 columns, so
		// icon 10 is drawn from (32, 16).
		int columns = iconImage.getWidth() / iconWidth;
		GameUtils.drawImageClipped(g, iconImage, x, y, icon % columns * iconWidth, icon / columns * iconHeight, iconWidth,
				iconHeight);
	}

	/** The cell colour behind an item, by rank. */
	static int rarityColor(Item item) {
		switch (item.rank) {
		case 1:
			return 0x5a4a3a;
		case 2:
			return 0x2f6b2f;
		case 3:
			return 0x2f4f8f;
		case 4:
			return 0x6f2f8f;
		case 5:
			return 0x9f6f1f;
		default:
			return 0x72655d;
		}
	}
}
