/*
 * A prize wheel of 16 slots around a square, each holding the item whose id equals its index. A
 * confirm key starts a spin in a random direction. onUpdate advances the cursor through the phases
 * in moveSteps, each lasting a frame count drawn in start. After the last phase it shows the won
 * item's name in a dialog and gives that item to the hero. start must run before a spin, because
 * onUpdate reads stepDelays.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class RouletteScene extends Widget implements PromptListener {

	private DialogBox dialog;
	/**
	 * Slot offsets are relative to (38,72) and run clockwise from the top-left: top row, right
	 * column, bottom row, left column.
	 */
	private int[][] positions;
	private Item[] slots;
	private boolean running;
	private boolean rollRight;
	private int cursor;
	private boolean started;
	private int frameTicks;
	private int stepTicks;
	private int stepIndex;
	private int[] moveSteps;
	private int[] stepDelays;

	public RouletteScene() {
		positions = new int[][] { { 3, 6 }, { 35, 6 }, { 67, 6 }, { 99, 6 }, { 131, 6 },
				{ 131, 39 }, { 131, 73 }, { 131, 105 },
				{ 131, 138 }, { 99, 138 }, { 67, 138 }, { 35, 138 },
				{ 3, 138 }, { 3, 105 }, { 3, 73 }, { 3, 39 } };
		slots = new Item[positions.length];
		// Holds one entry per phase. A positive n moves one slot every n frames, and -2 moves two
		// slots every frame, so the spin slows across the phases.
		moveSteps = new int[] { -2, 1, 2, 4 };
		init();
	}

	private void init() {
		dialog = new DialogBox();
		dialog.listener = this;
		for (int i = 0, n = slots.length; i < n; i++) {
			slots[i] = GameData.getItem((short) i);
		}
	}

	@Override
	public final void onYes() {
	}

	@Override
	public final void onNo() {
	}

	/**
	 * Each phase gets its own duration from randomInRange(10, 30), drawn once per start call.
	 */
	public final void start() {
		started = true;
		stepDelays = new int[moveSteps.length];
		for (int i = 0; i < stepDelays.length; i++) {
			stepDelays[i] = GameData.randomInRange(10, 30);
		}
	}

	@Override
	public final void onUpdate() {
		if (!running)
			return;
		frameTicks++;
		if (frameTicks >= moveSteps[stepIndex]) {
			// a negative step moves the cursor several slots in one frame
			if (moveSteps[stepIndex] > 0) {
				moveCursor();
			} else {
				for (int count = moveSteps[stepIndex]; count < 0; count++)
					moveCursor();
			}
			frameTicks = 0;
		}
		stepTicks++;
		// When the final phase runs out, the item under the cursor is the prize. Any earlier phase
		// moves on with both counters reset.
		if (stepTicks >= stepDelays[stepIndex]) {
			if (stepIndex == stepDelays.length - 1) {
				StringBuffer sb = new StringBuffer();
				ItemStack reply = new ItemStack(slots[cursor]);
				sb.append("获得:");
				sb.append(reply.unit.name);
				running = false;
				dialog.showText(sb.toString());
				GameData.hero.receiveItem(reply);
			} else {
				stepIndex++;
				stepTicks = 0;
				frameTicks = 0;
			}
		}
	}

	@Override
	public final Script getWaitingScript() {
		return null;
	}

	public final boolean isStarted() {
		return started;
	}

	@Override
	public final void paint(Graphics g) {
		GameData.mainState.drawBackground(g);
		for (int i = 0, n = positions.length; i < n; i++) {
			slots[i].render(g, 38 + positions[i][0], 72 + positions[i][1]);
			if (i == cursor) {
				GameData.mainState.shakeEffect.x = 38 + positions[i][0] + (Item.iconWidth >> 1);
				GameData.mainState.shakeEffect.y = 72 + positions[i][1] + (Item.iconHeight >> 1);
				GameData.mainState.shakeEffect.render(g, 0, 0);
				GameData.mainState.shakeEffect.update();
			}
		}
		if (dialog.isOpen()) {
			dialog.paint(g);
		}
	}

	@Override
	public final void onPress(int key) {
		if (dialog.isOpen()) {
			dialog.handleKey(key);
		} else if (!running) {
			// Key -7 sends result 0 to the battle manager's waiting script, if one exists, and
			// clears started.
			if (key == -7) {
				if (GameData.battleManager.waitingScript != null) {
					GameData.battleManager.waitingScript.onResult(0, 0, null);
					GameData.battleManager.waitingScript = null;
					started = false;
				}
			} else if (!running && (key == -5 || key == 53)) {
				running = true;
				// Rolling 50 or more on randomInRange(0, 100) spins the wheel rightward.
				rollRight = GameData.randomInRange(0, 100) >= 50;
				frameTicks = 0;
				stepTicks = 0;
				stepIndex = 0;
			}
		}
	}

	/**
	 * The cursor wraps at both ends, so moving left from 0 gives 15.
	 */
	private void moveCursor() {
		if (rollRight)
			cursor++;
		else {
			cursor--;
		}
		if (cursor < 0)
			cursor = positions.length - 1;
		if (cursor >= positions.length)
			cursor = 0;
	}
}
