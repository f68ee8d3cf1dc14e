/*
 * Runs one unit's behaviour script: parallel arrays of condition codes and action codes, each with
 * an offset into a table of short parameters, all read by load. checkConditions decides whether
 * the script may fire. executeAction starts the action at the unit's targetStep, and isStepDone is
 * then polled until that action reports completion. recordTrigger refreshes the shared cooldown
 * entry and puts movement and facing actions into state 2. The cooldown tables are static, so
 * every script and unit shares them: reset empties them and isCoolingDown reads them.
 */
package com.fs.arpg;

import java.io.DataInputStream;

public final class TriggerRunner {
	
	/* 行为脚本
	 * 条件码（1字节)
	 * 行为码（1字节）
	 * 条件数据偏移（1字节，指向或偏移量）
	 * 行为数据偏移（1字节，同上）
	 * 条件数据表(2字节整数形式，首个字节表示条目数量)
	 * 行为数据表(2字节整数形式，首个字节表示条目数量)
	 */

	private byte[] conditionTypes;
	/**
	 * Action codes in script order, indexed by Unit.targetStep; the same index selects the start
	 * of that action's parameters through actionOffsets.
	 */
	byte[] actionTypes;
	/**
	 * Start index into conditionParams for each condition. It is read as a signed byte and used
	 * directly as an array index.
	 */
	private byte[] conditionOffsets;
	/**
	 * Start index into actionParams for each action. Actions read one to six consecutive entries
	 * from this start.
	 */
	private byte[] actionOffsets;
	
	private short[] conditionParams;
	private short[] actionParams;
	
	/**
	 * Cooldown table of ten parallel slots: the unit, the value it is keyed on (a targetIndex),
	 * the tick of its last trigger and its duration. Only the first trackedCount slots are
	 * searched.
	 */
	private static Unit[] trackedActors = new Unit[10];

	static int lastIndex = -1;
	private static int[] trackedValues = new int[10];
	private static int[] trackedTimes = new int[10];
	private static int[] trackedDurations = new int[10];
	private static int trackedCount;
	static int tally;
	/**
	 * Running count of minions spawned by action 4 across all scripts; it becomes the suffix of
	 * each minion's name.
	 */
	private static int minionCount;
	/**
	 * Scratch rectangles reused by the collision test in isStepDone instead of being allocated on
	 * each call.
	 */
	private static Rect scratchPosA = new Rect();
	private static Rect scratchPosB = new Rect();
	
	/**
	 * Replaces all four cooldown arrays and zeroes the count, so no unit stays on cooldown
	 * afterwards.
	 */
	public static void reset() {
		trackedActors = new Unit[10];
		trackedValues = new int[10];
		trackedTimes = new int[10];
		trackedDurations = new int[10];
		trackedCount = 0;
	}
	
	/**
	 * Matches on unit identity and value. The first matching slot decides the result: with time
	 * 100 and duration 30 it reports cooling down for ticks 100 to 129. If no slot matches, the
	 * result is false.
	 */
	public static boolean isCoolingDown(Unit actor, int value) {
		if (trackedCount == 0) {
			return false;
		}
		for (int i = 0; i < trackedCount; i++) {
			if (trackedActors[i] == actor && value == trackedValues[i]) {
				if (MainCanvas.ticks < trackedTimes[i] + trackedDurations[i]) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The first four counts are signed bytes, but both parameter counts are masked to 0..255, so a
	 * count byte of 0xC8 gives 200 shorts. Any read failure is swallowed: arrays filled before the
	 * failure stay in place and later ones keep their previous contents.
	 */
	public final void load(DataInputStream stream) {
		try {
			conditionTypes = new byte[stream.readByte()];
			stream.readFully(conditionTypes);
			actionTypes = new byte[stream.readByte()];
			stream.readFully(actionTypes);
			conditionOffsets = new byte[stream.readByte()];
			stream.readFully(conditionOffsets);
			actionOffsets = new byte[stream.readByte()];
			stream.readFully(actionOffsets);
			conditionParams = new short[stream.readByte() & 0xFF];
			for (int _offset = 0; _offset < conditionParams.length; _offset++) {
				conditionParams[_offset] = stream.readShort();
			}
			actionParams = new short[stream.readByte() & 0xFF];
			for (int _offset = 0; _offset < actionParams.length; _offset++) {
				actionParams[_offset] = stream.readShort();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Polled after executeAction for the current step; true lets the caller move on. Codes 4, 5, 7
	 * and 9 to 13 act instantly and report done at once.
	 */
	final boolean isStepDone(Unit target) {
		Unit _target = target;
		int p = target.targetStep;
		Rect _rect;
		int _x;
		int _y;
		switch (actionTypes[p]) {
			case 1:
			case 6:
				return target.isActionFinished();
			case 0: {
				_rect = GameData.hero.hitBox;
				// Aim point is one hero hitbox width beside the hero, on the side the target is
				// on. Coordinates are divided by 16 before computeDirection.
				_x = GameData.hero.posX + (_target.posX > GameData.hero.posX ? _rect.getWidth() : -_rect.getWidth());
				_y = GameData.hero.posY;
				// A changed route direction ends this chase step, so executeAction can pick a
				// fresh direction on the next step.
				if (GameData.currentMap.computeDirection(_target, _target.posX >> 4, _target.posY >> 4, _x >> 4, _y >> 4,
					_target.spawnInfo.directMoves) != _target.moveDirection) {
					_target.chasing = false;
					return true;
				}
				boolean _finished;
				if (_finished = _target.isActionFinished()) {
					_target.chasing = false;
				}
				return _finished;
			}
			case 2:
				// Wandering: once stepInterval ticks have passed, the unit jumps to a random point
				// inside the x range in parameters 2 and 3 and the y range in parameters 4 and 5.
				if (target.stepInterval > 0 && MainCanvas.ticks - _target.targetTime >= _target.stepInterval) {
					_target.targetTime = MainCanvas.ticks;
					_target.placeAt(GameData.randomInRange(actionParams[actionOffsets[p] + 2],
							actionParams[actionOffsets[p] + 3]), GameData.randomInRange(actionParams[actionOffsets[p] + 4],
							actionParams[actionOffsets[p] + 5]));
				}
				int _count = EntityManager.getInstance().entityByName.size();
				MapActor _actor;
				Unit _targetActor;
				// The loop bound is the size of entityByName while the units come from the
				// entities array. Any kind-0 unit whose spawn id is 133 and whose draw bounds
				// overlap this unit's kills it with no kill reward, and that alone ends the step.
				for (int _offset = 0; _offset < _count; _offset++) {
					if ((_actor = EntityManager.getInstance().entities[_offset]).kind == 0 &&
						(_targetActor = (Unit) _actor).spawnInfo.id == 133) {
						target.getDrawBounds(scratchPosA);
						scratchPosA.translate(target.posX, target.posY);
						_targetActor.getDrawBounds(scratchPosB);
						scratchPosB.translate(_targetActor.posX, _targetActor.posY);
						if (scratchPosA.intersects(scratchPosB)) {
							target.currentHp = 0;
							target.actionState = 7;
							target.activate();
							target.rewardsOnKill = false;
							target.targetTime = MainCanvas.ticks;
							return true;
						}
					}
				}
				// A unit that has left the map horizontally or vertically is put back at a random
				// point in the same ranges.
				if (target.posX < 0 || target.posX > GameData.currentMap.pixelWidth) {
					_target.targetTime = MainCanvas.ticks;
					_target
						.placeAt(
								GameData.randomInRange(actionParams[actionOffsets[p] +
									2],
									actionParams[actionOffsets[p] + 3]),
								GameData.randomInRange(actionParams[actionOffsets[p] +
									4],
									actionParams[actionOffsets[p] + 5]));
				}
				if ((target.posY < 0) || (target.posY > GameData.currentMap.pixelHeight)) {
					_target.targetTime = MainCanvas.ticks;
					_target
						.placeAt(
								GameData.randomInRange(actionParams[actionOffsets[p] +
									2],
									actionParams[actionOffsets[p] + 3]),
								GameData.randomInRange(actionParams[actionOffsets[p] +
									4],
									actionParams[actionOffsets[p] + 5]));
				}
				// Wandering never ends by time; only the collision above finishes it.
				return false;
			case 3:
				// Wait step: with parameter 2500, stepInterval is 25, so this returns true 25
				// ticks after executeAction stored targetTime.
				if (MainCanvas.ticks - _target.targetTime >= _target.stepInterval) {
					return true;
				}
				return false;
			case 8:
				// Waits on the script that action 8 stored in GameData.runningScript; with no
				// script running, the step is done at once.
				if (GameData.runningScript == null) {
					return true;
				} else {
					return target.isActionFinished();
				}
			case 5:
			case 13:
			case 7:
			case 10:
			case 9:
			case 4:
			case 11:
			case 12:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Stamps the current tick into the first cooldown slot for this unit and its targetIndex, if
	 * one exists. Codes 0, 1 and 6 then put the unit into state 2.
	 */
	final void recordTrigger(Unit target) {
		int _offset = target.targetStep;
		byte type = actionTypes[_offset];
		int index = target.targetIndex;
		int curTime = MainCanvas.ticks;
		if (trackedCount != 0) {
			for (int i = 0; i < trackedCount; i++) {
				if (trackedActors[i] == target &&
					trackedValues[i] == index) {
					trackedTimes[i] = curTime;
					break;
				}
			}
		}
		switch (type) {
			case 0:
			case 1:
			case 6:
				target.actionState = 2;
				target.activate();
				return;
			default:
				return;
		}
	}

	final void executeAction(Unit target) {
		if (actionTypes == null || actionTypes.length == 0) {
			return;
		}
		int _offset = target.targetStep;
		switch (actionTypes[_offset]) {
			case 0:
				int px;
				int py;
				int dir;
				Unit _target = target;
				// computeDirection runs on coordinates divided by 16 toward the point beside the
				// hero. Any result other than 10 starts a chase in that direction; on 10 nothing
				// changes.
				if ((dir = GameData.currentMap.computeDirection(_target, _target.posX >> 4, _target.posY >> 4, (px = GameData.hero.posX +
					(_target.posX > GameData.hero.posX ?
						GameData.hero.hitBox.getWidth() :
						-GameData.hero.hitBox.getWidth())) >> 4, (py =
					GameData.hero.posY) >> 4,
					_target.spawnInfo.directMoves)) != 10) {
					_target.chasing = true;
					_target.setDirection(dir);
					_target.actionState = 1;
					_target.activate();
				}
				return;
			case 1:
				// Faces the hero: moveDirection is 2 when the unit is to the hero's right,
				// otherwise 3, and the unit is flipped only for 3. The parameter goes into
				// Role.pendingId.
				Role.pendingId = actionParams[actionOffsets[_offset]];
				target.moveDirection = target.posX > GameData.hero.posX ? 2 : 3;
				target.flipped = target.moveDirection == 3;
				target.actionState = 0;
				target.setDirection(target.flipped ? 3 : 2);
				target.activate();
				return;
			case 6:
				// Same as action 1 but faces GameData.activeHelper instead of the hero.
				Role.pendingId = actionParams[actionOffsets[_offset]];
				target.moveDirection = target.posX > GameData.activeHelper.posX ? 2 : 3;
				target.flipped = target.moveDirection == 3;
				target.actionState = 0;
				target.setDirection(target.flipped ? 3 : 2);
				target.activate();
				return;
			case 2:
				target.actionState = 1;
				// The first parameter is the move direction; the second becomes the wander
				// interval checked by isStepDone.
				target.moveDirection = actionParams[actionOffsets[_offset]];
				target.activate();
				target.targetTime = MainCanvas.ticks;
				// The second param over 100 becomes the interval isStepDone reads; 2500 gives 25.
				target.stepInterval = actionParams[actionOffsets[_offset] + 1] / 100;
				return;
			case 3:
				target.targetTime = MainCanvas.ticks;
				// The first parameter divided by 100 gives the wait length in ticks, measured from
				// targetTime.
				target.stepInterval = actionParams[actionOffsets[_offset]] / 100;
				target.actionState = 2;
				target.activate();
				return;
			case 4:
				// spawn a minion; mode selects where it is placed
				minionCount++;
				short roleId = actionParams[actionOffsets[_offset]];
				short offsetX = actionParams[actionOffsets[_offset] + 1];
				short offsetY = actionParams[actionOffsets[_offset] + 2];
				short mode = actionParams[actionOffsets[_offset] + 3];
				Role role = new Role(roleId);
				role.init();
				Unit spawn = new Unit(role);
				spawn.name = new StringBuffer().append("\u5c0f\u5f1f").append(minionCount).toString();
				spawn.level = target.level;
				spawn.actionState = 2;
				// Modes 1 and 3 spawn blocked. Modes 2 and 3 place the minion relative to the
				// hero, and 1 or below relative to this unit. Above 3 it goes to a random spot
				// from battleManager's position up to 320 across and 224 down.
				spawn.blocked = mode == 1 || mode == 3;
				spawn.activate();
				spawn.applyLevelStats();
				spawn.rewardsOnKill = false;
				if (mode >= 2 && mode <= 3) {
					spawn.placeAt(GameData.hero.posX + offsetX, GameData.hero.posY + offsetY);
					spawn.setSelected(true);
				} else if (mode <= 1) {
					spawn.placeAt(target.posX + offsetX, target.posY + offsetY);
					spawn.setSelected(true);
				} else {
					spawn.placeAt(GameData.randomInRange(GameData.battleManager.posX,
							GameData.battleManager.posX + 320),
							GameData.randomInRange(GameData.battleManager.posY,
									GameData.battleManager.posY + 240 - 16));
					spawn.setSelected(true);
				}
				EntityManager.getInstance().addEntity(spawn);
				// The minion inherits countsAsKill, and only counted minions raise the battle's
				// enemy count.
				if ((spawn.countsAsKill = target.countsAsKill)) {
					GameData.battleManager.enemyCount++;
				}
				return;
			case 5:
				target.blocked = true;
				target.setSelected(true);
				GameData.battleManager.playEffect(0, 3);
				return;
			case 8:
				// Only one script runs at a time, so while one is running this action does
				// nothing. A missing trigger also ends the action silently.
				if (GameData.runningScript == null) {
					Script script;
					if ((script = target.getTrigger(actionParams[actionOffsets[_offset]])) == null) {
						try {
							throw new Exception("这里要运行脚本的");
						} catch (Exception ignored) {
							return;
						}
					}
					script.reset();
					script.run();
					// A script that does not finish in its first run stays in runningScript, which
					// isStepDone case 8 waits on.
					if (!script.isDone()) {
						GameData.runningScript = script;
					}
				}
				return;
			case 9:
				px = actionParams[actionOffsets[_offset]] + target.posX;
				py = actionParams[actionOffsets[_offset] + 1] + target.posY;
				// The move is skipped entirely, not clamped, when the shifted position falls
				// outside the map's pixel bounds.
				if (px < 0 || px >= GameData.currentMap.pixelWidth ||
					py < 0 || py >= GameData.currentMap.pixelHeight) {
					return;
				}
				target.placeAt(px, py);
				return;
			case 7:
				// Parameter 1 blocks the unit; any other value unblocks it and restarts state 2.
				target.blocked = actionParams[actionOffsets[_offset]] == 1;
				if (!target.blocked) {
					target.actionState = 2;
					target.activate();
				}
				return;
			case 10:
				// Condition 8 compares against this value.
				target.sleepTimer = actionParams[actionOffsets[_offset]];
				return;
			case 13:
				target.isWaiting = actionParams[actionOffsets[_offset]] == 1;
				return;
			case 11:
				return;
			case 12: {
				int _actionData = actionParams[actionOffsets[_offset]];
				Unit _target2 = target;
				// Value 2 marks the unit special, 0 clears both special and aura, and 3 sets aura;
				// other values change nothing.
				switch (_actionData) {
					case 2:
						_target2.isSpecial = true;
						return;
					case 0:
						_target2.hasAura = false;
						_target2.isSpecial = false;
						return;
					case 3:
						_target2.hasAura = true;
						return;
					default:
						return;
				}
			}
			default:
				return;
		}
	}

	/**
	 * Conditions are ANDed in order, and the loop stops at the first failure. An empty condition
	 * list returns true.
	 */
	public final boolean checkConditions(Unit target) {
		int count = conditionTypes.length;
		boolean allMet = true;
		for (int i = 0; allMet && i < count; i++) {
			int _offset = i;
			int minRange;
			int maxRange;
			int mapId;
			int playerMap;
			Unit _target;
			TriggerRunner _self;
			switch (conditionTypes[i]) {
				case 0:
					_self = this;
					_target = target;
					// Passes when the horizontal distance to the hero lies between the two
					// parameters inclusive, and a maximum of 0 means no upper limit. With 16 and
					// 0, a distance of 40 passes; both other branches fail.
					minRange = _self.conditionParams[_self.conditionOffsets[_offset]];
					if ((maxRange =
							_self.conditionParams[_self.conditionOffsets[_offset] +
								1]) == 0) {
						maxRange = 0x7fffffff;
					}
					if ((mapId = Math.abs(_target.posX - GameData.hero.posX)) >= minRange && mapId <= maxRange) {
						allMet = true;
					} else if (Math.abs(_target.posY - GameData.hero.posY) <=
						16) {
						allMet = false;
					} else {
						allMet = false;
					}
					break;
				case 2:
					allMet = true;
					break;
				case 1:
					// Random check: passes when the parameter exceeds the value
					// GameData.randomInRange(0, 100) returns.
					allMet = (_self = this).conditionParams[_self.conditionOffsets[_offset]] >
						GameData.randomInRange(0, 100) ? true : false;
					break;
				case 5:
					allMet = !target.blocked;
					break;
				case 4:
					allMet = target.blocked;
					break;
				case 3:
					// Fails outright when there is no active helper. Unlike case 0, a unit outside
					// the range still passes when it is more than 16 pixels from the helper
					// vertically.
					playerMap = !(GameData.activeHelper == null || !GameData.activeHelper.active) ? 1 : 0;
					if (playerMap == 0) {
						allMet = false;
					} else {
						_self = this;
						_target = target;
						minRange = _self.conditionParams[_self.conditionOffsets[_offset]];
						if ((maxRange =
								_self.conditionParams[_self.conditionOffsets[_offset] +
									1]) == 0) {
							maxRange = 0x7fffffff;
						}
						if ((mapId = Math.abs(_target.posX - GameData.activeHelper.posX)) >= minRange && mapId <= maxRange) {
							allMet = true;
						} else if (Math.abs(_target.posY -
							GameData.activeHelper.posY) <= 16) {
							allMet = false;
						} else {
							allMet = true;
						}
					}
					break;
				case 9:
					// The parameter divided by 100 is the idle threshold, so 3000 needs idleTicks
					// of at least 30.
					allMet = target.idleTicks >=
						(_self = this).conditionParams[_self.conditionOffsets[_offset]] / 100;
					break;
				case 10:
					allMet = EntityManager.getInstance().countHostile() < (_self = this).conditionParams[_self.conditionOffsets[_offset]];
					break;
				case 8:
					allMet = target.sleepTimer == (_self = this).conditionParams[_self.conditionOffsets[_offset]];
					break;
				case 6:
					// Needs the current map id to match. Negative values for both coordinates
					// accept any position; otherwise the unit must be within 4 pixels of the point
					// on each axis.
					mapId = (_self = this).conditionParams[_self.conditionOffsets[_offset]];
					playerMap = _self.conditionParams[_self.conditionOffsets[_offset] + 1];
					int posY = _self.conditionParams[_self.conditionOffsets[_offset] + 2];
					allMet = false;
					if (GameData.currentMap.mapId == mapId) {
						allMet =
							playerMap < 0 && posY < 0 ||
								Math.abs(target.posX - playerMap) < 5 &&
									Math.abs(target
										.posY -
										posY) < 5;
					}
					break;
				case 7:
					// Integer health percentage: 30 of 120 hit points gives 25, which passes a
					// parameter of 30.
					allMet = target.currentHp * 100 / target.fullHealth <
						(_self = this).conditionParams[_self.conditionOffsets[_offset]];
					break;
				default:
					// Unknown condition codes always fail.
					allMet = false;
			}
		}
		return allMet;
	}

}
