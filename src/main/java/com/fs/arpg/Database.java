package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The quests from /task.dat and how far the player is with them. The file is big-endian:
 * short count; count × {short id, byte kind, bool main, UTF title, UTF description, short kills},
 * where kills is the number of kills the quest asks for (0: none).
 */
public final class Database {

	private static Database instance;
	private Task[] tasks = new Task[0];
	/** True while an active quest counts kills. */
	boolean countingKills;

	public static Database getInstance() {
		if (instance == null) {
			instance = new Database();
		}
		return instance;
	}

	private Database() {
		try {
			DataInputStream in = GameUtils.openDataStream("/task.dat");
			// The stored count sizes the array. A failed read is only printed.
			tasks = new Task[in.readShort()];
			for (int i = 0; i < tasks.length; i++) {
				Task t = tasks[i] = new Task();
				t.id = in.readShort();
				t.kind = in.readByte();
				t.main = in.readBoolean();
				t.title = in.readUTF();
				t.description = in.readUTF();
				t.target = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Forgets all progress, for a new game. */
	public final void reset() {
		for (int i = 0; i < tasks.length; i++) {
			tasks[i].active = tasks[i].done = false;
			tasks[i].count = 0;
		}
		countingKills = false;
	}

	/** The quest with that id, or null. */
	public final Task getTask(short id) {
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].id == id) {
				return tasks[i];
			}
		}
		return null;
	}

	/** The main (or side) quests the player has taken or finished, in file order. */
	public final Task[] listTasks(boolean main) {
		// Two passes, one to count and one to fill, so the array has exactly the listed quests.
		int n = 0;
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].main == main && (tasks[i].active || tasks[i].done)) {
				n++;
			}
		}
		Task[] list = new Task[n];
		n = 0;
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i].main == main && (tasks[i].active || tasks[i].done)) {
				list[n++] = tasks[i];
			}
		}
		return list;
	}

	/** Counts kills for the active quests that ask for them; a quest is done at its target. */
	public final void countKills(int kills) {
		// Recomputed here: it stays true only if some active quest is still short of its target
		// after this call.
		countingKills = false;
		for (int i = 0; i < tasks.length; i++) {
			Task t = tasks[i];
			if (t.active && !t.done && t.target > 0) {
				t.count += kills;
				if (t.count >= t.target) {
					// The count is capped at the target; with 8 of 10 and 5 new kills it becomes
					// 10 and the quest is done.
					t.count = t.target;
					t.done = true;
				} else {
					countingKills = true;
				}
			}
		}
	}

	/** Takes (active) or finishes (done) a quest, as scripts do. */
	public final void setState(short id, boolean done) {
		Task t = getTask(id);
		if (t != null) {
			t.active = true;
			// The |= means setState(id, false) never turns a finished quest back to unfinished.
			t.done |= done;
			if (t.target > 0 && !t.done) {
				countingKills = true;
			}
		}
	}

	public final void save(DataOutputStream out) throws IOException {
		// Saved as a count, then active, done and count for each quest in file order; load reads
		// the same layout.
		out.writeShort(tasks.length);
		for (int i = 0; i < tasks.length; i++) {
			out.writeBoolean(tasks[i].active);
			out.writeBoolean(tasks[i].done);
			out.writeShort(tasks[i].count);
		}
	}

	public final void load(DataInputStream in) throws IOException {
		// Entries past the current quest list are read and dropped. Quests past n keep their
		// present state.
		int n = in.readShort();
		countingKills = false;
		for (int i = 0; i < n; i++) {
			boolean active = in.readBoolean(), done = in.readBoolean();
			int count = in.readShort();
			if (i < tasks.length) {
				tasks[i].active = active;
				tasks[i].done = done;
				tasks[i].count = count;
				countingKills |= active && !done && tasks[i].target > 0;
			}
		}
	}
}
