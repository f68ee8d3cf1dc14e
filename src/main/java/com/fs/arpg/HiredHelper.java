/*
 * A companion actor that follows the hero, picks and attacks nearby enemies, sometimes casts a
 * skill unit, lends the hero percentage stat and aura bonuses, and shows speech bubbles.
 * Construction or load reads its actions, ranges and skills from the archive stream named by its
 * serial, then registers it as GameData.activeHelper. Each tick updateLogic re-plans through
 * findTarget, which picks an aiState; setAiState and setActionState turn that state into an
 * animation action, while render and drawSpeechBubble draw the result. Health, kept per slot in
 * the static savedHealth array, goes up to 500, and health divided by 200 selects one of three
 * tiers for skill chance, damage and aura strength.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class HiredHelper extends MapActor {
	public static int[] levelTable = { 1, 1, 1, 2, 2, 2, 3 };
	public static int[] spriteIds = { 4, 75, 76, 77, 78, 79, 80 };
	/**
	 * Health per helper slot, shared by all instances; the slot constructor starts from it and
	 * addHealth writes back to it.
	 */
	public static int[] savedHealth = { 0, 0, 0, 0, 0, 0, 0 };
	public static int[] tierTable = { 1, 1, 1, 2, 2, 2, 3 };
	public static int[] bonusPercents = { 0, 1, 2, 3, 5, 7, 9 };
	public static String[] skillDescriptions = { 
		"落雷：利用意念，召唤天雷的攻击。", 
		"防御光环：多年的战斗经验，使他跟他的伙伴更能抵御来自外界的伤害。", 
		"致命光环：嗜血的战士，刀刀可以让你跟你的伙伴更加致命。", 
		"火焰：利用火焰攻击敌人。", 
		"生命光环：增加友军跟自己的生命最大值。", 
		"落石：利用岩石之王的力量攻击敌人。", 
		"吸血光环：让主角每次攻击之后可以偷取对方生命。", 
		"地刺：利用大地之王的力量攻击敌人。", 
		"荆棘光环：惩罚攻击者，对其自身造成伤害。", 
		"火雨：利用太阳神的火焰攻击敌人。", 
		"攻击光环：增加自身与主角的攻击力。", 
		"属性光环：增加自身与主角的所有属性。" };
	/**
	 * Percent bonuses for hero attack, defense, speed and magic, in that index order, applied by
	 * applySkillBonuses.
	 */
	private int[] statBonuses;
	private Role skillRole;
	/**
	 * Per health tier, the percent of the hero's attack damage given to a skill unit; null when
	 * the helper has no active skill.
	 */
	private int[] skillThresholds;
	/**
	 * Per health tier, the percent chance that a change into the attack state casts the skill.
	 */
	private int[] skillChances;
	/**
	 * One bit per passive skill id read from the data stream; applySkillBonuses acts on bits 0 to
	 * 6.
	 */
	private byte skillMask;
	/**
	 * Three values per passive skill, one per health tier, stored in the order the skills were
	 * read.
	 */
	private int[] skillEffects;
	private Action[] helperActions;
	private short[] helperData;
	/**
	 * Value given to attackCooldown after each granted attack; 30 unless the data file sets it.
	 */
	private int cooldownTicks;
	private int attackCooldown;
	private int health;
	/**
	 * Index into savedHealth.
	 */
	private int slotIndex;
	private boolean alive2;
	private Rect bubbleSize;
	private boolean pendingSpeech;
	private char[][] speechLines;
	/**
	 * Ticks since the last skill cast; a new cast needs at least 30.
	 */
	private int actionTimer;
	/**
	 * Aura sprites: leftEffect is drawn behind the body and moveTarget2 in front, while
	 * effectsActive is set.
	 */
	private Sprite leftEffect;
	private Sprite moveTarget2;
	private boolean effectsActive;
	/**
	 * Current enemy, kept between ticks so findTarget can keep tracking it without a new scan.
	 */
	private MapActor enemyTarget;
	/**
	 * Pixel ranges, always compared as squares: distance to the hero before the helper gives up,
	 * follow stop distance, enemy distance before it is dropped, and melee reach.
	 */
	private int detectRange;
	private int attackRange2;
	private int chaseRange;
	private int strikeRange;
	/**
	 * 0 follow the hero, 1 chase an enemy, 2 attack, 3 stand, 4 set while the hero's actionState
	 * is 3, 5 cast the skill.
	 */
	private int aiState;
	public int serial;
	/**
	 * One sprite shared by every helper, created on the first data load and shown 50 px above a
	 * casting helper.
	 */
	private static Sprite warningEffect;
	private boolean showingEffect;
	/**
	 * Frame of the appear or vanish bar; it starts at Integer.MAX_VALUE so nothing is drawn until
	 * setVisible resets it to 0.
	 */
	private int effectFrame;
	private int effectDirection;
	private char[] speechBubble;
	/**
	 * Frames the current bubble has been shown; the bubble clears at 40.
	 */
	private int speechFrames;
	/**
	 * Countdown per speech topic, in calls to drawSpeechBubble; slots 0, 1, 3 and 4 are used.
	 */
	private int[] speechCooldowns;

	/**
	 * Loads data at once, so GameData.hero must already exist: loadHelperData calls findTarget,
	 * which reads the hero's position.
	 */
	public HiredHelper(int serial, int slot) {
		this.statBonuses = new int[4];
		this.detectRange = 100;
		this.attackRange2 = 40;
		this.chaseRange = 80;
		this.strikeRange = 30;
		this.cooldownTicks = 30;
		this.effectFrame = Integer.MAX_VALUE;
		this.speechCooldowns = new int[10];
		this.bubbleSize = new Rect();
		this.alive2 = true;
		this.health = HiredHelper.savedHealth[slot];
		this.slotIndex = slot;
		this.kind = 3;
		this.serial = serial;
		this.loadHelperData();
	}

	/**
	 * Sets only defaults; load must follow to read the serial and load the helper data.
	 */
	public HiredHelper() {
		this.statBonuses = new int[4];
		this.detectRange = 100;
		this.attackRange2 = 40;
		this.chaseRange = 80;
		this.strikeRange = 30;
		this.cooldownTicks = 30;
		this.effectFrame = Integer.MAX_VALUE;
		this.speechCooldowns = new int[10];
		this.bubbleSize = new Rect();
		this.kind = 3;
		this.alive2 = true;
	}

	/**
	 * True when the "progess" status is 110 or more.
	 */
	public static boolean hasProgressAbove110() {
		if (GameData.getStatus("progess") >= 110) {
			return true;
		}
		return false;
	}

	public static boolean hasProgressAbove120() {
		if (GameData.getStatus("progess") >= 120) {
			return true;
		}
		return false;
	}

	/**
	 * Shows aura sprites of the given animation group, or releases them for a negative group. Once
	 * they exist, later non-negative calls return early, so the group cannot change until a call
	 * with -1.
	 */
	private void setEffects(int group) {
		if (group < 0) {
			this.effectsActive = false;
			if (this.leftEffect != null) {
				this.leftEffect.release();
				this.leftEffect = null;
			}
			if (this.moveTarget2 != null) {
				this.moveTarget2.release();
				this.moveTarget2 = null;
			}
			return;
		}
		if (this.moveTarget2 != null) {
			return;
		}
		this.effectsActive = true;
		if (this.leftEffect != null) {
			this.leftEffect.release();
			this.leftEffect = null;
		}
		if (this.moveTarget2 != null) {
			this.moveTarget2.release();
			this.moveTarget2 = null;
		}
		this.leftEffect = new Sprite((short) group);
		this.moveTarget2 = new Sprite((short) group);
		// leftEffect faces direction 1 while moveTarget2 keeps the sprite's default direction.
		this.leftEffect.direction = 1;
		this.leftEffect.reset();
		this.moveTarget2.reset();
	}

	/**
	 * Health is capped at 500 but has no lower bound. Above 480 it also reaches the affinity
	 * achievement (maxSkills 3).
	 */
	public final void addHealth(final int n) {
		this.health += n;
		if (this.health >= 500) {
			this.health = 500;
		}
		// Writing back keeps this health when a new helper is built for the same slot.
		HiredHelper.savedHealth[this.slotIndex] = this.health;
		if (this.health > 480) {
			AchievementManager.getInstance().maxSkills = 3;
		}
	}

	/**
	 * True only at the 500 cap that addHealth enforces.
	 */
	public final boolean isFullHealth() {
		if (this.health >= 500) {
			return true;
		}
		return false;
	}

	/**
	 * actionState indexes helperActions, so it must stay below the number of actions read from the
	 * data file.
	 */
	public final void bindAction() {
		this.currentAction = this.helperActions[this.actionState];
	}

	/**
	 * Every action change comes through here, so the action is reset before its first apply.
	 */
	public final void activate() {
		this.bindAction();
		this.relocate(true);
		this.reset();
		this.currentAction.apply(this);
	}

	/**
	 * Per-tick AI and movement, frozen while invisible or while the battle manager is busy;
	 * attackCooldown counts down only on ticks that pass those checks.
	 */
	@Override
	public final void updateLogic() {
		if (!this.visible2) {
			return;
		}
		if (GameData.battleManager.isBusy()) {
			return;
		}
		if (this.attackCooldown > 0) {
			--this.attackCooldown;
		}
		// Decisions are made only when no script runs and the hero is free; the movement step
		// below still runs either way.
		if (GameData.runningScript == null && !GameData.hero.busy) {
			final HiredHelper hiredHelper = this;
			boolean b2 = false;
			if (GameData.mainState.active) {
				hiredHelper.setAiState(3);
			} else if (GameData.hero.actionState == 3) {
				// On every 8th tick, three effects spawn at random points in a box the size of
				// this helper's draw bounds, centered on GameData.activeHelper.
				if ((MainCanvas.ticks & 0x7) == 0x0) {
					hiredHelper.getDrawBounds(this.sharedPoint);
					for (int i = 0; i < 3; ++i) {
						GameData.battleManager.spawnEffect(i, GameData.randomInRange(
										GameData.activeHelper.x - (this.sharedPoint.getWidth() >> 1), 
										GameData.activeHelper.x + (this.sharedPoint.getWidth() >> 1)), 
										GameData.randomInRange(
										GameData.activeHelper.y - (this.sharedPoint.getHeight() >> 1), 
										GameData.activeHelper.y + (this.sharedPoint.getHeight() >> 1)));
					}
				}
				hiredHelper.setAiState(4);
			} else {
				// In follow and chase states the helper re-plans once it reaches its goal:
				// strikeRange of the enemy or attackRange2 of the hero. Otherwise it steps once
				// and re-plans on a tile change or on the animation's last frame.
				if (hiredHelper.aiState == 0 || hiredHelper.aiState == 1) {
					if (hiredHelper.aiState == 1) {
						final int abs = Math.abs(hiredHelper.enemyTarget.x - hiredHelper.x);
						final int abs2 = Math.abs(hiredHelper.enemyTarget.y - hiredHelper.y);
						if (hiredHelper.strikeRange * hiredHelper.strikeRange >= abs * abs + abs2 * abs2) {
							b2 = true;
						}
					}
					if (!b2 && hiredHelper.aiState == 0) {
						final int abs3 = Math.abs(GameData.hero.x - hiredHelper.x);
						final int abs4 = Math.abs(GameData.hero.y - hiredHelper.y);
						if (hiredHelper.attackRange2 * hiredHelper.attackRange2 >= abs3
								* abs3 + abs4 * abs4) {
							b2 = true;
						}
					}
					if (!b2) {
						hiredHelper.moveTowards(hiredHelper, hiredHelper.moveDirection, hiredHelper.speed);
						// Re-plan whenever the step moved the helper into another tile
						if ((hiredHelper.moveDirection == 2 || hiredHelper.moveDirection == 3) && hiredHelper.posX / 16 != hiredHelper.x / 16) {
							b2 = true;
						} else if ((hiredHelper.moveDirection == 0 || hiredHelper.moveDirection == 1) && hiredHelper.posY / 16 != hiredHelper.y / 16) {
							b2 = true;
						} else {
							b2 = hiredHelper.isLastFrame();
						}
					}
				} else {
					// Attack, stand and cast states re-plan only when their animation ends.
					b2 = hiredHelper.isLastFrame();
				}
				if (b2) {
					// A target that is selected, blocked or hidden is dropped before findTarget
					// runs.
					if (hiredHelper.enemyTarget != null
							&& (hiredHelper.enemyTarget.isSelected() || hiredHelper.enemyTarget.blocked || !hiredHelper.enemyTarget.visible2)) {
						hiredHelper.enemyTarget = null;
						hiredHelper.setAiState(3);
					}
					if (GameData.runningScript == null) {
						hiredHelper.findTarget();
					}
					switch (hiredHelper.aiState) {
						case 0: {
							// The goal is one hero hitbox width beside the hero on the helper's
							// side, so the helper stops next to the hero, not on it.
							hiredHelper.moveToward(GameData.hero.x + ((hiredHelper.x > GameData.hero.x) ? GameData.hero.hitBox.getWidth() : (-GameData.hero.hitBox.getWidth())), GameData.hero.y);
							break;
						}
						case 1: {
							// Half the enemy's hitbox width beside it, on the helper's side.
							hiredHelper.moveToward(hiredHelper.enemyTarget.x + ((hiredHelper.x > hiredHelper.enemyTarget.x) ? (hiredHelper.enemyTarget.hitBox.getWidth() >> 1) : (-(hiredHelper.enemyTarget.hitBox.getWidth() >> 1))), hiredHelper.enemyTarget.y);
							break;
						}
						case 2: {
							// Action 0 is the attack; direction 3 faces a larger x, 2 faces a
							// smaller one.
							hiredHelper.setActionState(0, (hiredHelper.enemyTarget.x > hiredHelper.x) ? 3 : 2);
							break;
						}
						case 3: {
							hiredHelper.setActionState(2, hiredHelper.moveDirection);
							break;
						}
						case 5: {
							// Action 8 plays the cast while the shared warningEffect restarts
							// above the helper.
							hiredHelper.setActionState(8, (hiredHelper.enemyTarget.x > hiredHelper.x) ? 3 : 2);
							hiredHelper.showingEffect = true;
							warningEffect.reset();
							break;
						}
						default:
							break;
					}
				}
			}
		}
		// With a path set, followPath moves the helper. Otherwise the action's speed moves it
		// along moveDirection, and when resolveCollision returns true the map's moveActorAnimated
		// gets both x/y and posX/posY.
		if (this.followingPath) {
			this.currentAction.apply(this);
			this.followPath(false, false);
		} else {
			final HiredHelper hiredHelper = this;
			hiredHelper.currentAction.apply(hiredHelper);
			if (hiredHelper.speed != 0) {
				hiredHelper.moveTowards(hiredHelper, hiredHelper.moveDirection, hiredHelper.speed);
				if (EntityManager.getInstance().resolveCollision(hiredHelper)) {
					GameData.currentMap.moveActorAnimated(hiredHelper, hiredHelper.moveDirection, hiredHelper.x, hiredHelper.y, hiredHelper.posX, hiredHelper.posY, false, false);
				}
			}
		}
		// setAiState compares this count with 30 to allow a skill cast.
		++this.actionTimer;
	}

	@Override
	public final void render(final Graphics graphics, final int n, final int n2) {
		final Graphics graphics2 = graphics;
		final int n3 = n;
		final int n4 = n2;
		final HiredHelper hiredHelper = this;
		// The bar runs for six frames after setVisible: widths 0, 10 up to 50 while appearing, and
		// 60, 50 down to 10 while vanishing. It comes before the visibility check, so a vanishing
		// helper still shows it.
		if (hiredHelper.effectFrame < 6) {
			if (hiredHelper.effectDirection == 0) {
				BarRenderer.drawBar(graphics2, hiredHelper.x, hiredHelper.y, hiredHelper.effectFrame * 10, n3, n4, 1058047, 3992575, 16777215, 16777215, 16777215);
			} else {
				BarRenderer.drawBar(graphics2, hiredHelper.x, hiredHelper.y, 60 - hiredHelper.effectFrame * 10, n3, n4, 1058047, 3992575, 16777215, 16777215, 16777215);
			}
			final HiredHelper hiredHelper2 = hiredHelper;
			++hiredHelper2.effectFrame;
		}
		if (!this.visible2) {
			return;
		}
		// Anchors 40 (bottom, right) and 36 (bottom, left) place the image and its transform-2
		// copy on either side of x, 3 px below y.
		graphics.drawImage(MapActor.sharedImage, this.x - n, this.y - n2 + 3, 40);
		GameUtils.drawRegionClipped(graphics, MapActor.sharedImage, 0, 0, MapActor.sharedImage.getWidth(), MapActor.sharedImage.getHeight(), 2, this.x - n, this.y - n2 + 3, 36);
		// leftEffect is drawn before the body and moveTarget2 after it, so the aura sits both
		// behind and in front.
		if (this.effectsActive) {
			this.leftEffect.x = this.x;
			this.leftEffect.y = this.y;
			this.leftEffect.render(graphics, n, n2);
			this.leftEffect.update();
		}
		this.draw(graphics, n, n2);
		if (this.effectsActive) {
			this.moveTarget2.x = this.x;
			this.moveTarget2.y = this.y;
			this.moveTarget2.render(graphics, n, n2);
			this.moveTarget2.update();
		}
		final Graphics graphics3 = graphics;
		final int n5 = n;
		final int n6 = n2;
		final HiredHelper hiredHelper3 = this;
		// The warning sprite plays once, 50 px above the helper, and showingEffect clears on its
		// last frame.
		if (hiredHelper3.showingEffect) {
			HiredHelper.warningEffect.x = hiredHelper3.x;
			HiredHelper.warningEffect.y = hiredHelper3.y - 50;
			HiredHelper.warningEffect.render(graphics3, n5, n6);
			if (HiredHelper.warningEffect.isLastFrame()) {
				final HiredHelper hiredHelper4 = hiredHelper3;
				hiredHelper4.showingEffect = false;
			} else {
				HiredHelper.warningEffect.advanceFrame();
			}
		}
	}
	
	/**
	 * Like updateLogic, the inherited update is skipped while the battle manager is busy.
	 */
	public final void update() {
		if (GameData.battleManager.isBusy()) {
			return;
		}
		super.update();
	}
	
	/**
	 * Setting the current state again does nothing, so the skill roll happens only on a change
	 * into state 2.
	 */
	public final void setAiState(final int n) {
		if (this.aiState == n) {
			return;
		}
		this.aiState = n;
		if (this.aiState == 2) {
			// Health tier, for example 450 / 200 = 2 and 199 / 200 = 0.
			final int n2 = this.health / 200;
			// A cast needs a skill, 30 ticks since the last cast, and a roll below the tier's
			// chance; on success the state becomes 5 instead of 2.
			if (this.skillChances != null && this.actionTimer >= 30 && GameData.randomInRange(0, 100) < this.skillChances[n2]) {
				final Unit unit;
				(unit = new Unit(this.skillRole)).name = "佣兵技能" + GameData.randomInRange(0, 1000);
				unit.visible3 = false;
				final int priority;
				final boolean b = (priority = GameData.hero.getAttackDamage()) < 0;
				// The low 20 bits of the hero's damage are scaled by the tier percent, and a set
				// sign bit is carried over as a flag; for example, damage 200 at 150 percent gives
				// 300.
				unit.damage = ((priority & 1048575) * this.skillThresholds[n2]) / 100;
				if (b) {
					final Unit unit2 = unit;
					unit2.damage |= Integer.MIN_VALUE;
				}
				// The unit spawns 40 px ahead: to the right when flipped, to the left otherwise.
				if (this.flipped) {
					unit.setDirection(3);
					unit.placeAt(this.x + 40, this.y);
				} else {
					unit.setDirection(2);
					unit.placeAt(this.x - 40, this.y);
				}
				unit.actionState = 2;
				unit.activate();
				EntityManager.getInstance().addEntity(unit);
				this.actionTimer = 0;
				this.aiState = 5;
			}
		}
		// States 3 and 4 set their action here; states 0, 1, 2 and 5 get theirs in updateLogic.
		if (this.aiState == 3) {
			this.setActionState(2, this.moveDirection);
			return;
		}
		if (this.aiState == 4) {
			this.setActionState(3, this.moveDirection);
		}
	}

	/**
	 * Chooses aiState from squared distances. With the default ranges, a hero more than 100 px
	 * away means follow, an enemy more than 80 px away is dropped, and one within 30 px and 32 px
	 * vertically is attacked.
	 */
	private void findTarget() {
		// Targets with no health left or in actionState 7 are dropped first.
		if (this.enemyTarget != null && (this.enemyTarget.currentHp <= 0 || this.enemyTarget.actionState == 7)) {
			this.enemyTarget = null;
		}
		int abs = Math.abs(GameData.hero.x - this.x);
		int n = Math.abs(GameData.hero.y - this.y);
		final int playerDistance = abs * abs + n * n;
		if (playerDistance > this.detectRange * this.detectRange) {
			this.enemyTarget = null;
			this.setAiState(0);
			return;
		}
		final EntityManager instance = EntityManager.getInstance();
		MapActor enemyTarget = null;
		int n2 = Integer.MAX_VALUE;
		// With no target, the nearest matching entity wins; a tie keeps the earlier one because
		// the comparison is strict.
		if (this.enemyTarget == null) {
			// Scans the first entityByName.size() slots of the entities array.
			for (int i = 0, size = instance.entityByName.size(); i < size; ++i) {
				final MapActor mapActor;
				if ((mapActor = instance.entities[i]) != this && mapActor.hostile && mapActor.visible2 && 
						!mapActor.blocked && mapActor.kind == 0 && mapActor.actionState != 7 && !mapActor.alive) {
					abs = Math.abs(mapActor.x - this.x);
					n = Math.abs(mapActor.y - this.y);
					if (n2 > abs * abs + n * n) {
						n2 = abs * abs + n * n;
						enemyTarget = mapActor;
					}
				}
			}
			// With no enemy: follow if the hero is beyond attackRange2, otherwise stand.
			if (enemyTarget == null) {
				if (playerDistance > this.attackRange2 * this.attackRange2) {
					this.setAiState(0);
				} else {
					this.setAiState(3);
				}
				return;
			}
		} else {
			enemyTarget = this.enemyTarget;
			abs = Math.abs(enemyTarget.x - this.x);
			n = Math.abs(enemyTarget.y - this.y);
			n2 = abs * abs + n * n;
		}
		if (n2 > this.chaseRange * this.chaseRange) {
			this.enemyTarget = null;
			if (playerDistance > this.attackRange2 * this.attackRange2) {
				this.setAiState(0);
			} else {
				this.setAiState(3);
			}
			return;
		}
		abs = Math.abs(enemyTarget.x - GameData.hero.x);
		n = Math.abs(enemyTarget.y - GameData.hero.y);
		// An enemy beyond detectRange of the hero is not chased, but a current target stays set
		// for the next call.
		if (this.detectRange * this.detectRange < abs * abs + n * n) {
			if (playerDistance > this.attackRange2 * this.attackRange2) {
				this.setAiState(0);
			} else {
				this.setAiState(3);
			}
			return;
		}
		// Within reach, the helper stands while attackCooldown runs; a granted attack restarts the
		// cooldown.
		if (n2 <= this.strikeRange * this.strikeRange && Math.abs(enemyTarget.y - this.y) <= 32) {
			if (this.attackCooldown > 0) {
				this.setAiState(3);
			} else {
				this.attackCooldown = this.cooldownTicks;
				this.enemyTarget = enemyTarget;
				this.setAiState(2);
			}
			return;
		}
		this.enemyTarget = enemyTarget;
		this.setAiState(1);
	}
	
	/**
	 * Helper hits use the hero's attack damage value.
	 */
	final int getAttackDamage() {
		return GameData.hero.getAttackDamage();
	}
	
	/**
	 * Works in 16 px tiles; a result of 10 from computeDirection leaves the current action as it
	 * is.
	 */
	private void moveToward(final int n, final int n2) {
		int computeDirection;
		if ((computeDirection = GameData.currentMap.computeDirection(this, this.x >> 4, this.y >> 4, n >> 4, n2 >> 4, false)) != 10) {
			this.setActionState(1, computeDirection);
			return;
		}
	}
	
	/**
	 * Only a changed action or direction calls activate, so repeated calls do not restart the
	 * animation.
	 */
	private void setActionState(final int n, final int direction) {
		if (this.actionState == n && this.moveDirection == direction) {
			return;
		}
		this.actionState = n;
		this.setDirection(direction);
		this.activate();
	}
	
	/**
	 * Switches to action 2, the one state 3 uses, keeping the current direction.
	 */
	final void resetToFollow() {
		this.setActionState(2, this.moveDirection);
	}
	
	/**
	 * Frees the aura sprites, the animation group of the first action, and one image reference for
	 * each image in that group, counted from imageStart.
	 */
	final void release() {
		this.setEffects(-1);
		final SpriteFrames animation;
		final int groupCount;
		AnimationCache.getInstance().release(groupCount = (animation = AnimationCache.getInstance().getAnimation(this.helperActions[0].type)).groupCount);
		final byte b;
		if ((b = AnimationCache.getInstance().imageCount[groupCount]) == 1) {
			ImageCache.getInstance().releaseRef(AnimationCache.getInstance().imageIds[AnimationCache.getInstance().imageStart[animation.groupCount]]);
			return;
		}
		for (int n = 0; n < b; ++n) {
			ImageCache.getInstance().releaseRef(AnimationCache.getInstance().imageIds[AnimationCache.getInstance().imageStart[animation.groupCount] + n]);
		}
	}

	/**
	 * Starts the six-frame bar drawn in render, filling when shown and emptying when hidden.
	 */
	public final void setVisible(final boolean visible2) {
		this.visible2 = visible2;
		this.effectFrame = 0;
		if (visible2) {
			this.effectDirection = 0;
		} else {
			this.effectDirection = 1;
		}
	}
	
	/**
	 * After the superclass data, load reads the fields from serial on back in this order; x, y,
	 * health and slot are stored as 16-bit shorts.
	 */
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		super.save(dataOutputStream);
		dataOutputStream.writeShort(this.serial);
		dataOutputStream.writeShort(this.x);
		dataOutputStream.writeShort(this.y);
		dataOutputStream.writeByte(this.moveDirection);
		dataOutputStream.writeUTF(this.name);
		dataOutputStream.writeBoolean(this.hostile);
		dataOutputStream.writeBoolean(this.visible2);
		dataOutputStream.writeShort(this.health);
		dataOutputStream.writeShort(this.slotIndex);
	}
	
	/**
	 * Reads only this class's fields, starting at serial.
	 */
	public final void load(final DataInputStream dataInputStream) throws IOException {
		this.serial = dataInputStream.readShort();
		// Must run right after the serial is read, because it resets the name and `hostile`.
		// The fields read next then replace those values.
		this.loadHelperData();
		this.x = dataInputStream.readShort();
		this.y = dataInputStream.readShort();
		this.moveDirection = dataInputStream.readByte();
		this.name = dataInputStream.readUTF();
		this.hostile = dataInputStream.readBoolean();
		this.visible2 = dataInputStream.readBoolean();
		this.health = dataInputStream.readShort();
		this.slotIndex = dataInputStream.readShort();
	}

	/**
	 * Resets name and hostile, then parses the archive stream named "helper" plus the serial.
	 */
	private void loadHelperData() {
		this.hostile = false;
		this.name = "雇佣兵";
		final int serial = this.serial;
		final HiredHelper hiredHelper = this;
		try {
			final DataInputStream openStream;
			(openStream = EntityManager.getInstance().archive.openStream("helper" + serial)).readShort();
			openStream.readUTF();
			hiredHelper.helperActions = new Action[openStream.readByte()];
			for (int i = 0, length = hiredHelper.helperActions.length; i < length; ++i) {
				hiredHelper.helperActions[i] = Action.read(openStream);
			}
			// The shorts are kept in helperData and also copied to a byte buffer, so they can be
			// parsed again as typed fields.
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			hiredHelper.helperData = new short[openStream.readShort()];
			for (int j = 0, length2 = hiredHelper.helperData.length; j < length2; ++j) {
				hiredHelper.helperData[j] = openStream.readShort();
				dataOutputStream.writeShort(hiredHelper.helperData[j]);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			openStream.close();
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArray));
			int k = 0;
			// Layout: four stat bonuses, then detectRange, attackRange2, chaseRange, strikeRange
			// and cooldownTicks, then the skill data.
			for (final int length3 = hiredHelper.statBonuses.length; k < length3; ++k) {
				hiredHelper.statBonuses[k] = dataInputStream.readShort();
			}
			hiredHelper.detectRange = dataInputStream.readShort();
			hiredHelper.attackRange2 = dataInputStream.readShort();
			hiredHelper.chaseRange = dataInputStream.readShort();
			hiredHelper.strikeRange = dataInputStream.readShort();
			hiredHelper.cooldownTicks = dataInputStream.readShort();
			hiredHelper.readSkillData(dataInputStream);
			if (HiredHelper.warningEffect == null) {
				(HiredHelper.warningEffect = new Sprite((short) 35)).reset();
			}
		} catch (Exception ex) {
			// Any read error is printed, and fields not yet read keep their constructor defaults.
			ex.printStackTrace();
		}
		// Starts with the standing action facing direction 3, then forces state 3 whatever
		// findTarget chose.
		this.setActionState(2, 3);
		this.findTarget();
		this.aiState = 3;
		// The helper loaded last becomes GameData.activeHelper.
		GameData.activeHelper = this;
		this.loadSpeechLines();
	}
	
	/**
	 * Reads a passive skill count, then for each skill its id and three tier values, then the
	 * active-skill flag.
	 */
	private void readSkillData(final DataInputStream dataInputStream) throws IOException {
		final short short1;
		this.skillEffects = new int[(short1 = dataInputStream.readShort()) * 3];
		for (int i = 0; i < short1; ++i) {
			// For example, id 2 sets bit 0b100; only ids 0 to 7 fit in the byte mask.
			this.skillMask |= (byte)(1 << (dataInputStream.readShort() & 0xFFFF));
			this.skillEffects[i * 3] = dataInputStream.readShort();
			this.skillEffects[i * 3 + 1] = dataInputStream.readShort();
			this.skillEffects[i * 3 + 2] = dataInputStream.readShort();
		}
		// A zero flag means no active skill. `skillRole`, `skillThresholds` and `skillChances`
		// then stay null, and `setAiState` checks for that.
		if (dataInputStream.readShort() == 0) {
			return;
		}
		this.skillRole = new Role(dataInputStream.readShort());
		this.skillThresholds = new int[3];
		this.skillChances = new int[3];
		this.skillRole.init();
		// Threshold and chance are read in pairs, one pair per tier.
		for (int j = 0; j < 3; ++j) {
			this.skillThresholds[j] = dataInputStream.readShort();
			this.skillChances[j] = dataInputStream.readShort();
		}
	}
	
	/**
	 * Each nonzero statBonuses entry sets a hero bonus to that percent of base plus current stat;
	 * for example (40 + 10) * 20 / 100 gives 10 attack. Zero entries leave the hero field
	 * untouched.
	 */
	public final void applySkillBonuses() {
		final HiredHelper hiredHelper = this;
		for (int i = 0, length = hiredHelper.statBonuses.length; i < length; ++i) {
			if (hiredHelper.statBonuses[i] != 0) {
				switch (i) {
					case 0: {
						GameData.hero.attackBonus = (GameData.hero.baseAttack + GameData.hero.attack) * hiredHelper.statBonuses[i] / 100;
						break;
					}
					case 1: {
						GameData.hero.defenseBonus = (GameData.hero.baseDefense + GameData.hero.defense) * hiredHelper.statBonuses[i] / 100;
						break;
					}
					case 2: {
						GameData.hero.speedBonus = (GameData.hero.baseSpeed + GameData.hero.speed) * hiredHelper.statBonuses[i] / 100;
						break;
					}
					case 3: {
						GameData.hero.magicBonus = (GameData.hero.baseMagic + GameData.hero.magic) * hiredHelper.statBonuses[i] / 100;
						break;
					}
					default:
						break;
				}
			}
		}
		// Cleared first, so only skills 3 and 4 can set `helperAura`; when both are set, skill 4
		// wins.
		GameData.hero.helperAura = null;
		// n2 counts the set bits met so far, so the k-th set bit in ascending id order reads the
		// k-th triple at n2 * 3 + tier. For example, mask 0b101 at health 450 gives skill 0 index
		// 2 and skill 2 index 5.
		int n = hiredHelper.health / 200;
		int n2 = 0;
		short[] array = { 81, 87, 87, 83, 84, 82, 84 };
		for (int j = 0; j <= 6; ++j) {
			if ((hiredHelper.skillMask >> j & 0x1) != 0x0) {
				// Only the first set bit's group shows, since setEffects ignores new groups while
				// its sprites exist.
				hiredHelper.setEffects(array[j]);
				switch (j) {
					case 0: {
						// The percentages are added to the hero's current values, so each call
						// builds on the result of the previous one.
						GameData.hero.armor += GameData.hero.armor * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						break;
					}
					case 1: {
						GameData.hero.critChance += GameData.hero.critChance * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						break;
					}
					case 2: {
						GameData.hero.maxHealth += GameData.hero.maxHealth * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						break;
					}
					case 3: {
						GameData.hero.helperAura = new Effect(2, hiredHelper.skillEffects[n2 * 3 + n]);
						break;
					}
					case 4: {
						GameData.hero.helperAura = new Effect(3, hiredHelper.skillEffects[n2 * 3 + n]);
						break;
					}
					case 5: {
						GameData.hero.attackTotal += GameData.hero.attackTotal * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						break;
					}
					case 6: {
						GameData.hero.attackTotal += GameData.hero.attackTotal * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						GameData.hero.armor += GameData.hero.armor * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						GameData.hero.critChance += GameData.hero.critChance * hiredHelper.skillEffects[n2 * 3 + n] / 100;
						break;
					}
					default:
						break;
				}
				++n2;
			}
		}
	}
	
	public final boolean isAlive() {
		return this.alive2;
	}
	
	private void loadSpeechLines() {
		this.speechLines = new char[9][];
		for (int i = 0; i < 9; ++i) {
			this.speechLines[i] = StringTable.getInstance().getString((short)(i + 121));
		}
	}
	
	/**
	 * Draws the current bubble, or else picks a new line; nothing runs while a script is
	 * unfinished.
	 */
	public final void drawSpeechBubble(final Graphics graphics, final int n, final int n2) {
		if (GameData.runningScript != null && !GameData.runningScript.isDone()) {
			return;
		}
		this.getDrawBounds(this.bubbleSize);
		if (this.speechBubble != null && !GameData.battleManager.paused) {
			final char[] array = this.speechBubble;
			final int actorX = this.x;
			final int top = this.y - this.bubbleSize.getHeight();
			final boolean flipped = this.flipped;
			// Text wraps at 114 px inside a 124 px box with 5 px padding. The box is centered on
			// the helper and sits 10 px above its draw bounds; for example, helper x 100 with
			// camera 0 gives boxX 38.
			final int textHeight = GlyphFont.getInstance().measureWrappedHeight(array, 114) + 10;
			final int boxY = top - textHeight - 10 - n2;
			int boxX = actorX - 62 - n;
			// The tail tip is 10 px off the helper's x toward its facing side, with base points 20
			// and 8 px further out.
			int tipX = actorX - n + (flipped ? 10 : -10);
			int baseX1 = flipped ? (tipX + 20) : (tipX - 20);
			final int baseY1 = top - 10 - n2;
			int baseY2 = baseY1;
			int baseX2 = flipped ? (tipX + 8) : (tipX - 8);
			final boolean onScreen = MainCanvas.viewport.contains(actorX - n, top - n2);
			// Keep the bubble on screen; an off-screen speaker gets a tail at the screen edge
			if (boxX <= 0) {
				boxX = 10;
				baseX1 = tipX + 20;
				baseX2 = tipX + 8;
				if (!onScreen) {
					tipX = 0;
					baseX1 = 18;
					baseX2 = 10;
					baseY2 -= 8;
				}
			} else if (boxX >= 196) {
				// 186 plus the 124 px width ends at 310; for an off-screen speaker the tail tip is
				// pinned to x 0 or 320.
				boxX = 186;
				baseX1 = tipX - 20;
				baseX2 = tipX - 8;
				if (!onScreen) {
					tipX = 320;
					baseX1 = 300;
					baseX2 = 310;
					baseY2 -= 8;
				}
			}
			graphics.setColor(16777215);
			graphics.fillRect(boxX, boxY, 124, textHeight);
			GameUtils.fillTriangle(graphics, tipX, top - n2, baseX1, baseY1, baseX2, baseY2);
			graphics.setColor(0);
			GlyphFont.getInstance().drawColorTextBlock(graphics, array, 116, boxX + 5, boxY + 5, 0, 16711680, -1);
			// Each call counts as one frame; after 40 the bubble clears so the next call can pick
			// a new line.
			++this.speechFrames;
			if (this.speechFrames >= 40) {
				this.speechBubble = null;
				this.speechFrames = 0;
			}
			return;
		}
		// Cooldowns count down only while no bubble shows.
		for (int i = 0, length = this.speechCooldowns.length; i < length; ++i) {
			if (this.speechCooldowns[i] > 0) {
				--this.speechCooldowns[i];
			}
		}
		// Each battle line stores a tag in char 0. The scan stops at the first entry whose tag
		// equals GameData.weaponType, or whose speaker is missing or off screen; otherwise the
		// text after the tag becomes the bubble, and later entries overwrite it.
		if (!GameData.battleManager.speechByName.isEmpty() && this.speechCooldowns[1] == 0) {
			final Enumeration keys = GameData.battleManager.speechByName.keys();
			while (keys.hasMoreElements()) {
				final String instance = (String)keys.nextElement();
				char[] speechBubble;
				MapActor entity;
				if ((speechBubble = (char[])GameData.battleManager.speechByName.get(instance))[0] == GameData.weaponType
						|| (entity = EntityManager.getInstance().findEntity(instance)) == null
						|| !MainCanvas.viewport.contains(entity.x - n, entity.y - n2)) {
					break;
				}
				this.speechBubble = new char[speechBubble.length - 1];
				System.arraycopy(speechBubble, 1, this.speechBubble, 0, this.speechBubble.length);
				this.speechCooldowns[1] = 30;
			}
		}
		// The first matching case wins, and a line picked here replaces any battle line chosen
		// just above. A pending request needs no cooldown.
		if (this.pendingSpeech) {
			this.pendingSpeech = false;
			if (!hasProgressAbove120()) {
				this.speechBubble = this.speechLines[3];
			} else {
				this.speechBubble = this.speechLines[GameData.randomInRange(3, 4)];
			}
		} else if (GameData.hero.poisoned >= 100 && this.speechCooldowns[4] == 0) {
			this.speechBubble = this.speechLines[GameData.randomInRange(7, 8)];
			this.speechCooldowns[4] = GameData.randomInRange(50, 80);
		} else if (GameData.hero.currentHp < GameData.hero.maxHealth >> 4 && this.speechCooldowns[3] == 0) {
			this.speechBubble = this.speechLines[GameData.randomInRange(5, 6)];
			this.speechCooldowns[3] = GameData.randomInRange(30, 50);
		} else if (GameData.hero.level < 12 && hasProgressAbove120() && this.speechCooldowns[0] == 0) {
			this.speechBubble = this.speechLines[GameData.randomInRange(0, 1)];
			this.speechCooldowns[0] = GameData.randomInRange(30, 50);
		}
	}
	
	/**
	 * The request is kept only while the helper is alive and visible, and the next
	 * drawSpeechBubble call that has no bubble showing uses it.
	 */
	final void requestSpeech() {
		final HiredHelper hiredHelper = this;
		if (hiredHelper.alive2 && hiredHelper.visible2) {
			hiredHelper.pendingSpeech = true;
		}
	}
}
