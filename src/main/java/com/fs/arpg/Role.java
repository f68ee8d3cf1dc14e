package com.fs.arpg;

import java.io.DataInputStream;

/**
 * A unit's definition: its flags, parameters, the action of each action state and its behaviours.
 * The record is the entry "role" + id of the role archive, big-endian:
 *
 * <pre>
 * byte flags (bit 0 boss, 1 stationary, 2 hostile, 3 ranged, 4 summoned, 5 direct moves)
 * byte nParams; nParams × short      params, as Unit.initFromSpawn reads them
 * byte nActions; nActions × action   Action.read records, indexed by action state
 * byte nBehaviors; nBehaviors × behaviour   TriggerRunner.load blocks
 * </pre>
 *
 * The entry "levels" holds Unit.levelStats: short stride, short rows, rows × stride shorts.
 */
public final class Role {

	/** The attack id that the last attack action started with. */
	static int pendingId;
	/**
	 * One empty action shared by every role for states it lacks.
	 */
	private static final Action NONE = new ConstantAction();

	short id;
	boolean isBoss;
	boolean stationary;
	boolean hostile;
	boolean ranged;
	boolean summoned;
	boolean directMoves;
	int[] params = new int[0];
	TriggerRunner[] behaviors;
	private Action[] actions = new Action[0];

	public Role(int id) {
		this.id = (short) id;
	}

	public final void init() {
		// A failed read is printed and ends loading. Fields read so far stay; the rest keep their
		// defaults (no params, no actions, behaviors null).
		try {
			// Level stats are static and shared by all units, so the first role to init reads
			// them.
			if (Unit.levelStats == null) {
				DataInputStream levels = EntityManager.getInstance().archive.openStream("levels");
				// Row-major table: row r starts at r × stride. A stride of 4 with 10 rows gives 40
				// shorts.
				Unit.statStride = levels.readShort();
				Unit.levelCount = levels.readShort();
				Unit.levelStats = new int[Unit.statStride * Unit.levelCount];
				for (int i = 0; i < Unit.levelStats.length; i++) {
					Unit.levelStats[i] = levels.readShort();
				}
			}
			DataInputStream in = EntityManager.getInstance().archive.openStream("role" + id);
			int flags = in.readByte();
			isBoss = (flags & 1) != 0;
			stationary = (flags & 2) != 0;
			hostile = (flags & 4) != 0;
			ranged = (flags & 8) != 0;
			summoned = (flags & 16) != 0;
			directMoves = (flags & 32) != 0;
			// Counts are signed bytes. A count above 127 goes negative, so the array creation
			// throws into the catch below.
			params = new int[in.readByte()];
			for (int i = 0; i < params.length; i++) {
				params[i] = in.readShort();
			}
			actions = new Action[in.readByte()];
			for (int i = 0; i < actions.length; i++) {
				actions[i] = Action.read(in);
			}
			behaviors = new TriggerRunner[in.readByte()];
			for (int i = 0; i < behaviors.length; i++) {
				behaviors[i] = new TriggerRunner();
				behaviors[i].load(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The action of a state; a state the role lacks gives an empty action. */
	public final Action getAction(int state) {
		// Callers never get null: out-of-range or empty states map to NONE.
		if (state < 0 || state >= actions.length || actions[state] == null) {
			return NONE;
		}
		return actions[state];
	}
}
