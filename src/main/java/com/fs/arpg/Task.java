package com.fs.arpg;

/**
 * A quest: its text, whether it has been taken (active) and finished (done), and its kill count.
 * kind picks where it shows: the world map marks the node of kinds 14 to 28.
 */
public final class Task {

	short id;
	int kind;
	boolean main;
	String title;
	String description;
	boolean active;
	boolean done;
	int count;
	int target;

	/** "count/target" while kills are counted, or the state. */
	final String getProgressText() {
		// done outranks everything. The count shows whenever target is positive, even for a quest
		// not yet taken.
		if (done) {
			return "已完成";
		}
		if (target > 0) {
			return new StringBuffer().append("进度：").append(count).append('/').append(target).toString();
		}
		return active ? "进行中" : "未接受";
	}
}
