/*
 * Holds one owned item and runs its script, a sequence of 16-bit opcodes with arguments read
 * through a single static ByteReader shared by all instances. run() applies the script's stat,
 * bonus, equipment and effect ops to GameData.hero, and revert() undoes them; both finish with
 * refreshStats(). computeStats() and readText() walk the same script to collect numbers or build a
 * description. Op 10 picks the entries for the current stage and op 11 gates entries on how many
 * of this item the hero holds; both move the reader to the script's end, so nothing after them
 * runs. Every walker calls setData first, so two walks must not interleave.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemStack {

	/**
	 * Shared by every instance and rewound by setData() at the start of each script walk; the
	 * nested calls made for ops 10 and 11 keep reading from the same position.
	 */
	private static ByteReader reader;
	/**
	 * Replaced by a fresh 20-slot array on each computeStats() call, so an array returned earlier
	 * is not overwritten by a later call.
	 */
	private static int[] statBuffer;
	Item unit;
	/**
	 * Stage count read from an op 10 header; 0 means it has not been read yet or there is no such
	 * header, so isBranchDone() reads the script again.
	 */
	private int branchCount;
	/**
	 * Set by run() and cleared by revert(), and written out by save().
	 */
	private boolean active;
	/**
	 * 1-based stage; op 10 skips stage - 1 entry lists before applying one, so stage 1 applies the
	 * first list.
	 */
	int stage;
	int stackSize;

	/**
	 * True only for codes 316, 317 and 318.
	 */
	static boolean isSpecialCode(short code) {
		short[] specialCodes = {316, 317, 318};

		for (short c : specialCodes) {
			if (code == c) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Field order must match load(). stage and stackSize are one byte each, so values above 255 are
	 * truncated.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeShort(this.unit.id);
		out.writeByte(this.stage);
		out.writeByte(this.stackSize);
		out.writeBoolean(this.active);
	}

	public final void load(DataInputStream in) throws IOException {
		short unitId = in.readShort();
		// Masking with 255 reads the signed byte back as 0..255, matching the one-byte write in
		// save().
		this.stage = in.readByte() & 255;
		this.stackSize = in.readByte() & 255;
		// The id is read before stage and stackSize but resolved afterwards, so the stream order
		// stays id, stage, size, flag.
		this.unit = GameData.getItem(unitId);
		this.active = in.readBoolean();
	}

	public ItemStack() {
		this.stage = 1;
		this.stackSize = 1;
	}

	public ItemStack(Item unit) {
		this.stage = 1;
		this.stackSize = 1;
		this.unit = unit;
	}

	/**
	 * Returns true when the script starts with neither op 10 nor op 17 plus its argument followed
	 * by op 10; otherwise it compares stage with the stage count, which it caches in branchCount.
	 */
	public final boolean isBranchDone() {
		if (this.branchCount != 0) {
			return this.stage >= this.branchCount;
		}
		reader.setData(this.unit.script);

		short op;
		if ((op = reader.readShort()) != 10 &&
			op != 17) {
			return true;
		}

		if (op == 17) {
			// Skips op 17's argument so the next short can be checked for op 10.
			reader.readShort();

			if ((op = reader.readShort()) != 10) {
				return true;
			}
		}

		// For a script starting 10, 3 this stores 3, and a stack at stage 3 then counts as done.
		this.branchCount = reader.readShort();
		return this.stage >= this.branchCount;
	}

	/**
	 * Joins the readDescription() text of each top-level op; ops 10 and 11 consume the rest of the
	 * script themselves.
	 */
	public final String readText() {
		reader.setData(this.unit.script);

		StringBuffer sb = new StringBuffer();

		while (!this.reader.isEnd()) {
			String line;
			if ((line = readDescription(reader, reader.readShort())) != null) {
				sb.append(line);
			}
		}

		return sb.toString();
	}

	/**
	 * Reads each short as an op and acts only on 8, which sets the hero's level from the next
	 * short, and 9, which passes the current level to setLevel().
	 */
	public final void execute() {
		Hero player = GameData.hero;

		reader.setData(this.unit.script);

		while (!reader.isEnd()) {
			switch (reader.readShort()) {
			case 8:
				player.setLevel(reader.readShort());
				break;
			case 9:
				player.setLevel(player.level);
			}
		}
	}

	/**
	 * Applies one op to GameData.hero and reads its argument from the shared reader; ops 0 to 7
	 * add a signed amount to a stat.
	 */
	private void executeOp(int op) {
		Hero player = GameData.hero;

		switch (op) {
		case 0:
			player.hp += (short) this.reader.readShort();
			return;
		case 1:
			player.mp += (short) this.reader.readShort();
			return;
		case 2:
			player.attack += (short) this.reader.readShort();
			return;
		case 3:
			player.defense += (short) this.reader.readShort();
			return;
		case 4:
			player.speed += (short) this.reader.readShort();
			return;
		case 5:
			player.magic += (short) this.reader.readShort();
			return;
		case 6:
			player.luck += (short) this.reader.readShort();
			return;
		case 7:
			player.agility += (short) this.reader.readShort();
			return;
		case 10:
			// After op 10 come the stage count and then one entry list per stage, each ended by
			// -1.
			this.branchCount = this.reader.readShort();

			// skip the entries of the lower stages
			for (int i = 0; i < this.stage - 1; i++) {
				while (this.reader.readShort() != -1) {
				}
			}
			// Runs the current stage's list up to its terminator; for stage 3, the loop above has
			// already discarded two lists.
			while ((op = this.reader.readShort()) >= 0) {
				executeOp(op);
			}

			// Moving to the end stops the loop in run(), so the lists of later stages are never
			// read as ops.
			this.reader.position = this.unit.script.length;
			return;
		case 11:
			// Set bonus: a first threshold and list, then a second threshold and list, each list
			// ended by a negative short.
			int count = this.reader.readShort();
			int owned = GameData.hero.countOf(this.unit.id);
			// With thresholds 2 and 4, owning one piece applies nothing and owning four applies
			// both lists.
			if (owned < count) {
				this.reader.position = this.unit.script.length;
				return;
			}

			while ((op = this.reader.readShort()) >= 0) {
				executeOp(op);
			}

			if (owned < this.reader.readShort()) {
				this.reader.position = this.unit.script.length;
				return;
			}

			while ((op = this.reader.readShort()) >= 0) {
				executeOp(op);
			}

			this.reader.position = this.unit.script.length;
			return;
		case 18:
			// Kinds 1, 6 and 7 select weapon types 0, 1 and 2; other kinds leave the type
			// unchanged.
			if (this.unit.kind == 1) {
				player.setWeaponType(0);
			}
			if (this.unit.kind == 6) {
				player.setWeaponType(1);
			}
			if (this.unit.kind == 7) {
				player.setWeaponType(2);
			}

			player.resetSlots();
			short weaponId = this.reader.readShort();
			// Computed after setWeaponType(), so the slot follows the type chosen just above.
			int weaponSlot = 4 + GameData.weaponType;
			player.unlinkSlot(weaponId);

			short oldWeaponId = player.equipment[weaponSlot];
			// Drops the cached image of the replaced weapon; getImage() below then loads the new
			// one.
			ImageCache.getInstance().images[oldWeaponId] = null;
			player.equipment[weaponSlot] = weaponId;

			ImageCache.getInstance().getImage(weaponId);
			return;
		case 13:
			this.reader.readShort();
			return;
		case 14:
			int attackBonusPercent = this.reader.readShort();
			// Cleared first so calcAttackBonus() runs without the previous bonus; a result of 200
			// at 15 percent gives 30.
			player.attackBonus = 0;
			player.attackBonus = player.calcAttackBonus() * attackBonusPercent / 100;
			return;
		case 15:
			int defenseBonusPercent = this.reader.readShort();
			player.defenseBonus = 0;
			player.defenseBonus = player.calcDefenseBonus() * defenseBonusPercent / 100;
			return;
		case 16:
			int speedBonusPercent = this.reader.readShort();
			player.speedBonus = 0;
			player.speedBonus = player.calcSpeedBonus() * speedBonusPercent / 100;
			return;
		case 17:
			short effectId = this.reader.readShort();
			player.changeEffect(effectId, 1);
			return;
		case 8:
		case 9:
		default:
			return;
		case 12:
			int hpBonusPercent = this.reader.readShort();
			// One percentage scales four maxima; with calcMaxHp() at 400 and 10 percent, armor
			// becomes 40.
			player.armor = 0;
			player.armor = player.calcMaxHp() * hpBonusPercent / 100;
			player.maxMp = 0;
			player.maxMp = player.calcMaxMp() * hpBonusPercent / 100;
			player.maxAttack = 0;
			player.maxAttack = player.calcMaxAttack() * hpBonusPercent / 100;
			player.maxDefense = 0;
			player.maxDefense = player.calcMaxDefense() * hpBonusPercent / 100;
			return;
		}
	}

	/**
	 * Marks the stack active and applies the whole script to the hero; revert() is its inverse.
	 */
	public final void run() {
		this.active = true;

		Hero player = GameData.hero;
		this.reader.setData(this.unit.script);

		while (!this.reader.isEnd()) {
			int op = this.reader.readShort();
			executeOp(op);
		}

		player.refreshStats();
	}

	/**
	 * Mirror of executeOp(): ops 0 to 7 subtract what it added, and the percentage bonuses are
	 * reset to 0 while their argument is still consumed, so the reader stays aligned.
	 */
	private void revertOp(int op) {
		Hero player = GameData.hero;

		switch (op) {
		case 0:
			player.hp -= (short) this.reader.readShort();
			return;
		case 1:
			player.mp -= (short) this.reader.readShort();
			return;
		case 2:
			player.attack -= (short) this.reader.readShort();
			return;
		case 3:
			player.defense -= (short) this.reader.readShort();
			return;
		case 4:
			player.speed -= (short) this.reader.readShort();
			return;
		case 5:
			player.magic -= (short) this.reader.readShort();
			return;
		case 6:
			player.luck -= (short) this.reader.readShort();
			return;
		case 7:
			player.agility -= (short) this.reader.readShort();
			return;
		case 10:
			this.branchCount = this.reader.readShort();

			// skip the entries of the lower stages
			for (int i = 0; i < this.stage - 1; i++) {
				while (this.reader.readShort() != -1) {
				}
			}
			while ((op = this.reader.readShort()) >= 0) {
				revertOp(op);
			}

			this.reader.position = this.unit.script.length;
			return;
		case 11:
			int count = this.reader.readShort();
			// Thresholds are checked against the current count, so only the blocks that this count
			// reaches are reverted.
			int owned = GameData.hero.countOf(this.unit.id);
			if (owned < count) {
				this.reader.position = this.unit.script.length;
				return;
			}

			while ((op = this.reader.readShort()) >= 0) {
				revertOp(op);
			}

			if (owned < this.reader.readShort()) {
				this.reader.position = this.unit.script.length;
				return;
			}

			while ((op = this.reader.readShort()) >= 0) {
				revertOp(op);
			}

			this.reader.position = this.unit.script.length;
			return;
		case 12:
			this.reader.readShort();
			player.armor = 0;
			player.maxMp = 0;
			player.maxAttack = 0;
			player.maxDefense = 0;
			return;
		case 13:
			this.reader.readShort();
			return;
		case 14:
			this.reader.readShort();
			player.attackBonus = 0;
			return;
		case 15:
			this.reader.readShort();
			player.defenseBonus = 0;
			return;
		case 16:
			this.reader.readShort();
			player.speedBonus = 0;
			return;
		case 17:
			short effectId = this.reader.readShort();
			player.changeEffect(effectId, -1);
			return;
		case 18:
			// Reads only the weapon id; the weapon equipped by op 18 stays in place.
			this.reader.readShort();
			return;
		case 8:
		case 9:
		default:
			return;
		}
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void revert() {
		this.active = false;

		Hero player = GameData.hero;
		this.reader.setData(this.unit.script);

		while (!this.reader.isEnd()) {
			int op = this.reader.readShort();
			revertOp(op);
		}

		player.refreshStats();
	}

	/**
	 * Stores each numeric op's argument in the slot named by the op; a repeated op keeps its last
	 * value rather than a sum, and a staged script contributes only the current stage's list.
	 */
	public final int[] computeStats() {
		statBuffer = new int[20];
		this.reader.setData(this.unit.script);

		while (!this.reader.isEnd()) {
			readStat(this.reader, statBuffer, this.reader.readShort());
		}

		return statBuffer;
	}

	/**
	 * Chooses the slot by the other stack's kind: slot 4 for kinds 1, 6 and 7, slot 7 for kinds 2
	 * and 3; other kinds and ties give false.
	 */
	public final boolean isBetterThan(ItemStack other) {
		int[] myStats = computeStats();
		int[] otherStats = other.computeStats();

		int statIndex = 4;

		switch (other.unit.kind) {
		case 1:
		case 6:
		case 7:
			statIndex = 4;
			return myStats[statIndex] > otherStats[statIndex];
		case 2:
		case 3:
			statIndex = 7;
			return myStats[statIndex] > otherStats[statIndex];
		}

		return false;
	}

	private void readStat(ByteReader reader, int[] buffer, int op) {
		switch (op) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			buffer[op] = reader.readShort();
			return;
		case 8:
		case 9:
		case 11:
		default:
			return;
		// Ops 17 and 18 consume their argument without recording it.
		case 17:
			reader.readShort();
			return;
		case 18:
			reader.readShort();
			return;
		case 10:
			this.branchCount = reader.readShort();

			// skip the entries of the lower stages
			for (int i = 0; i < this.stage - 1; i++) {
				while (reader.readShort() != -1) {
				}
			}
			while ((op = reader.readShort()) >= 0) {
				readStat(reader, buffer, op);
			}

			reader.position = this.unit.script.length;
			return;
		}
	}

	/**
	 * Turns one op into display text: the label from Item.labels for that op, followed by its
	 * value.
	 */
	private String readDescription(ByteReader reader, int op) {
		switch (op) {
		case 0:
			int hpVal;
			// Only op 0 hides a zero value; the other ops print it.
			if ((hpVal = reader.readShort()) == 0) {
				return "";
			}
			return new StringBuffer().append(Item.labels[op]).append(hpVal)
					.toString();
		case 1:
			int mpVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(mpVal)
					.toString();
		case 2:
			int atkVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(atkVal)
					.toString();
		case 3:
			int defVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(defVal)
					.toString();
		case 4:
			int spdVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(spdVal)
					.toString();
		case 5:
			int magVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(magVal)
					.toString();
		case 6:
			int lckVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(lckVal)
					.toString();
		case 7:
			int aglVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(aglVal)
					.toString();
		case 8:
			int lvlVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(lvlVal)
					.toString();
		case 10:
			StringBuffer sb = new StringBuffer();
			this.branchCount = reader.readShort();

			// skip the entries of the lower stages
			for (int i = 0; i < this.stage - 1; i++) {
				while (reader.readShort() != -1) {
				}
			}
			while ((op = reader.readShort()) >= 0) {
				sb.append(readDescription(reader, op));
			}

			reader.position = this.unit.script.length;
			return sb.toString();
		case 11:
			int needCount = reader.readShort();
			int curCount = GameData.hero.countOf(this.unit.id);
			StringBuffer bonusSb = new StringBuffer();

			// The text for each threshold is wrapped in brace markup that opens with one of two
			// prefixes, chosen by whether the hero owns at least that many of this item, and
			// closes with '}'.
			if (curCount >= needCount) {
				bonusSb.append("{0x9b6549");
			} else {
				bonusSb.append("{0xccccc4");
			}
			bonusSb.append(needCount).append("件套");

			while ((op = reader.readShort()) >= 0) {
				bonusSb.append(readDescription(reader, op));
			}
			bonusSb.append("}");

			int bigCount = reader.readShort();
			if (curCount >= bigCount) {
				bonusSb.append("{0x9b6549");
			} else {
				bonusSb.append("{0xccccc4");
			}
			bonusSb.append("&").append(bigCount).append("件套");

			while ((op = reader.readShort()) >= 0) {
				bonusSb.append(readDescription(reader, op));
			}
			bonusSb.append("}");

			reader.position = this.unit.script.length;
			return bonusSb.toString();
		case 12:
			int allStatVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(allStatVal)
					.toString();
		case 13:
			int hpPercentVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(hpPercentVal)
					.toString();
		case 14:
			int aBonusVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(aBonusVal)
					.toString();
		case 15:
			int dBonusVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(dBonusVal)
					.toString();
		case 16:
			int sBonusVal = reader.readShort();
			return new StringBuffer().append(Item.labels[op]).append(sBonusVal)
					.toString();
		case 17:
			reader.readShort();
			return "";
		case 18:
			reader.readShort();
			return "";
		// Op 9 and unknown ops add no text.
		case 9:
		}
		return "";
	}

	final int getUnitKind() {
		return this.unit.kind;
	}

	final short getUnitId() {
		return this.unit.id;
	}

	/**
	 * Relies on isBranchDone() filling branchCount as a side effect.
	 */
	final boolean hasStages() {
		isBranchDone();
		return this.branchCount != 0;
	}

	/**
	 * True only when the very first op is 17.
	 */
	final boolean grantsEffect() {
		this.reader.setData(this.unit.script);
		if (this.reader.readShort() == 17) {
			return true;
		}

		return false;
	}

	public final int upgradePrice() {
		// Level 3, stage 2, rank 1 costs 10 + 45 + 50 + 25 = 130.
		return 10 + this.unit.level * 15 + this.stage * 25 + this.unit.rank
				* 25;
	}

	static {
		reader = new ByteReader();
		statBuffer = new int[20];
	}
}
