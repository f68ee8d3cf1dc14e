/*
 * Represents a map combatant built from a role record (spawnInfo), whose params array sets its
 * sprite group, level-table row, elite or mini-boss flag, hit box, faction and spawn flags. Each
 * tick, updateLogic fires the touch trigger, advances the status effect, runs role behaviors
 * through runBehaviors, applies the current action and moves the unit. takeHit drains currentHp
 * and switches actionState to 4 (hit), 5 (knockback) or 7 (death), refreshing the action each
 * time. restart advances action steps and sets expired when the state-7 action ends, and
 * updateLogic then grants rewards and removes the unit. save and load use one field order, and
 * load rebuilds from the role before applying saved values.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Unit extends MapActor {

    /**
     * Negative means no faction; otherwise takeHit ignores hits unless GameData.currentFaction
     * equals this value.
     */
    byte          faction   = -1;
    /**
     * Reset by playSpawnEffect and raised once per tick in which updateLogic lets runBehaviors
     * run.
     */
    int           idleTicks;

    /**
     * Flat table of statStride ints per level row, read by applyLevelStats; levelCount bounds the
     * row index.
     */
    public static int[] levelStats;
    public static int   levelCount;
    public static int   statStride;
    /**
     * Both are set only by applyLevelStats and paid out in updateLogic after the unit expires;
     * soulReward of 0 gives no souls and no message.
     */
    private int         expReward;
    private int         soulReward;
    /**
     * When false, an expired hostile unit still counts toward killCount but grants no experience,
     * drops or souls.
     */
    boolean             rewardsOnKill    = true;
    private Sprite      spriteAnimator;
    /**
     * While set, render draws only spriteAnimator, advancing it one frame per render call, and
     * clears the flag once its last frame has shown.
     */
    private boolean     playingIntro;
    /**
     * Cleared for role ids 81 to 83 and overridable by params[7]; saved and loaded with the unit.
     */
    boolean             countsAsKill     = true;
    private boolean     isRanged;
    private boolean     isSummon;
    boolean             hasTarget;
    /**
     * targetIndex picks the entry in spawnInfo.behaviors being run, targetStep its current action
     * step, and targetTime the tick it was chosen.
     */
    int                 targetIndex;
    int                 targetStep;
    int                 targetTime;
    /**
     * Enables the shadow drawn under the unit in render; cleared for summons, stationary ranged
     * units, units with a custom hit box, and on death.
     */
    boolean             visible3         = true;
    private Script slotWeapon;
    boolean             chasing;
    int                 stepInterval;
    /**
     * Row of levelStats, clamped into range by applyLevelStats.
     */
    private int         levelIndex;
    boolean             isCaptured;
    /**
     * Only one effect at a time; updateLogic drops it once inactive, and death or a hard-mode
     * low-health roll in takeHit replaces or clears it.
     */
    Effect              statusEffect;
    private boolean     stunned;
    private boolean     silenced;
    private boolean     blinded;
    private boolean     frozen;
    private boolean     weakened;
    private boolean     poisoned;
    private boolean     marked;
    private boolean     fearful;
    boolean             isElite;
    private boolean     isMiniBoss;
    boolean             isSpecial;
    boolean             hasAura;
    /**
     * From params[0]: a value of 30 gives 2, and the default is -1.
     */
    byte                spriteGroup      = -1;
    int                 sleepTimer;
    /**
     * Consumed in updateLogic while in action state 4: copied into speed once, then zeroed.
     */
    int                 pendingRegen;
    boolean             isWaiting;
    /**
     * Role record shared by construction, load, action binding and behaviors; every method that
     * reads it needs it set first.
     */
    Role         spawnInfo;
    /**
     * Tick of the last touch-trigger check, enforcing the 30-tick gap in updateLogic.
     */
    private int         lastAlertTick;
    /**
     * Set in takeHit when the killing hit was Integer.MAX_VALUE, then read in updateLogic to
     * multiply drops and souls.
     */
    private boolean     instantKilled;

    /**
     * Leaves spawnInfo and spriteAnimator unset, so this form is only usable after load, which
     * creates both.
     */
    public Unit() {
        this.kind = (byte) 0;
    }

    /**
     * Positions and restarts the spawn animation at the unit; the intro then plays only for a unit
     * that is hostile, has alive unset, is not a stationary ranged unit and is not in action state
     * 7.
     */
    final void playSpawnEffect() {
        this.isWaiting = false;
        this.idleTicks = 0;
        this.spriteAnimator.x = this.x;
        this.spriteAnimator.y = this.y;
        this.spriteAnimator.reset();
        this.playingIntro = true;
        if (this.isRanged && this.spawnInfo.stationary) {
            this.playingIntro = false;
        }
        if (this.alive) {
            this.playingIntro = false;
        }
        if (!this.hostile) {
            this.playingIntro = false;
        }
        if (this.actionState == 7) {
            this.playingIntro = false;
        }
    }

    /**
     * Copies isBoss before initFromSpawn so the role flag is in place before the first action is
     * bound.
     */
    public Unit(final Role spawnInfo) {
        this.isBoss = spawnInfo.isBoss;
        this.spawnInfo = spawnInfo;
        // Start values only; applyLevelStats, when called, replaces both with level-table values.
        this.currentHp = 10000;
        this.fullHealth = 10000;
        this.initFromSpawn();
    }

    /**
     * Rebuilds all role-derived state; load calls it too, so any field set here is later
     * overwritten by saved values where those exist.
     */
    private void initFromSpawn() {

        this.spriteAnimator = new Sprite((short) 73);
        this.stopped = this.spawnInfo.stationary;
        this.kind = (byte) 0;
        this.hostile = this.spawnInfo.hostile;
        this.isRanged = this.spawnInfo.ranged;
        this.isSummon = this.spawnInfo.summoned;
        // Sprite group and level row both use tens digits minus one: params[0] of 20 gives group
        // 1, and params[1] of 32 gives levelIndex 2.
        this.spriteGroup = (byte) (this.spawnInfo.params[0] / 10 - 1);
        this.levelIndex = this.spawnInfo.params[1] / 10 - 1;
        // The units digit of params[1] picks the rank: 31 is elite, 32 is a mini boss, any other
        // digit neither.
        this.isElite = this.spawnInfo.params[1] % 10 == 1;
        this.isMiniBoss = this.spawnInfo.params[1] % 10 == 2;
        this.actionState = (byte) 2;
        if (this.spawnInfo.id >= 81 && this.spawnInfo.id <= 83) {
            this.countsAsKill = false;
        }
        // actionState was just set to 2, so this binds and applies the role's action 2 before the
        // hit box is read.
        this.refreshAction();
        // Non-hostile units share the collision box object; hostile ones take their draw bounds
        // but a fixed height of -8 to 8.
        if (!this.hostile) {
            this.hitBox = this.collisionBox;
        } else {
            this.getDrawBounds(this.hitBox);
            this.hitBox.y1 = -8;
            this.hitBox.y2 = 8;
        }
        if (this.isSummon || this.stopped && this.isRanged) {
            this.visible3 = false;
        }
        // A params length above 2 is read as a full box in params[2] to params[5], so such roles
        // need at least six entries; an all-zero box resets the hit box.
        if (this.spawnInfo.params.length > 2) {
            this.hitBox.set(this.spawnInfo.params[2], this.spawnInfo.params[3], this.spawnInfo.params[4], this.spawnInfo.params[5]);
            if (this.hitBox.getWidth() == 0 && this.hitBox.getHeight() == 0) {
                this.hitBox.reset();
            }
            this.visible3 = false;
        }
        if (this.spawnInfo.params.length > 6) {
            this.faction = (byte) this.spawnInfo.params[6];
        }
        if (this.spawnInfo.params.length > 7) {
            this.countsAsKill = this.spawnInfo.params[7] == 1;
        }
        // params[8] equal to 1 sets alive, which enables the intro skip, the pendingNames removal
        // and the deadNames record.
        if (this.spawnInfo.params.length > 8) {
            this.alive = this.spawnInfo.params[8] == 1;
        }
    }

    /**
     * Reads the role's action for the current actionState; callers change actionState first.
     */
    public final void bindAction() {
        this.currentAction = this.spawnInfo.getAction(this.actionState);
    }

    /**
     * Callers set actionState and then call this; binding must come before apply so the new
     * action's first step is the one applied.
     */
    public final void refreshAction() {
        this.bindAction();
        this.relocate(true);
        this.reset();
        this.currentAction.apply(this);
    }

    /**
     * Does nothing while the battle manager reports busy, so animation and frame sounds freeze
     * with it.
     */
    public final void update() {
        if (GameData.battleManager.isBusy()) {
            return;
        }
        // Captured before tick so a frame change made by this tick can be detected.
        final byte previousKeyFrame = this.frame;
        this.tick();
        // Frame sounds play only on a key-frame change, and only while isExpired() is false.
        if (this.frame != previousKeyFrame && !this.isExpired()) {
            int sound;
            if ((sound = this.currentAction.lookup(this.actionStep, this.frame)) >= 0) {
                GameData.battleManager.playEffect(sound, 0);
            }
        }
    }

    @Override
    public void render(final Graphics g, final int offsetX, final int offsetY) {
        // Friendly units vanish during cutscenes and transitions; blocked or hidden units are
        // never drawn.
        if (!this.hostile && (GameData.battleManager.inCutscene || GameData.battleManager.inTransition)) {
            return;
        }
        if (this.blocked) {
            return;
        }
        if (!this.visible2) {
            return;
        }
        if (this.playingIntro) {
            this.spriteAnimator.render(g, offsetX, offsetY);
            if (this.spriteAnimator.isLastFrame()) {
                this.playingIntro = false;
            } else {
                this.spriteAnimator.advanceFrame();
            }
        } else {
            // The status marker is drawn for marked units and for living elites; mini bosses get
            // markSprite instead, also hidden in state 7.
            if ((this.marked || (this.isElite && this.actionState != (byte) 7))) {
                GameData.battleManager.statusSprite.x = this.x;
                GameData.battleManager.statusSprite.y = this.y;
                GameData.battleManager.statusSprite.render(g, offsetX, offsetY);
            }
            if (this.isMiniBoss && this.actionState != (byte) 7) {
                GameData.battleManager.markSprite.x = this.x;
                GameData.battleManager.markSprite.y = this.y;
                GameData.battleManager.markSprite.render(g, offsetX, offsetY);
            }
            // Both pieces meet at the unit's x: anchor 40 is Graphics BOTTOM|RIGHT, and the second
            // piece uses 36, BOTTOM|LEFT, 3 pixels below y.
            if (this.visible3) {
                g.drawImage(MapActor.sharedImage, this.x - offsetX, this.y - offsetY + 3, 40);
                GameUtils.drawRegionClipped(g, MapActor.sharedImage, 0, 0, MapActor.sharedImage.getWidth(), MapActor.sharedImage.getHeight(), 2, this.x - offsetX, this.y - offsetY + 3, 36);
            }
            // The body comes after markers and shadow so it covers them, and the status effect is
            // drawn over the body.
            this.draw(g, offsetX, offsetY);
            if (this.statusEffect != null) {
                this.statusEffect.render(g, this, offsetX, offsetY);
            }
            if (this.actionState != 7) {
                // sharedPoint is a shared static box, so its height is valid only until the next
                // getDrawBounds call anywhere.
                this.getDrawBounds(Unit.sharedPoint);
                // Centers the icon on x and lifts it 5 pixels above the draw-bounds height; with
                // an icon 16 wide and 12 high, bounds 30 high, y 100 and offsetY 0, iconY is 100 -
                // 12 - 30 - 5 = 53.
                final int iconX = this.x - offsetX - (Item.iconWidth >> 1);
                final int iconY = this.y - offsetY - Item.iconHeight - Unit.sharedPoint.getHeight() - 5;
                // Only one status icon shows, in this order of priority. None is drawn in state 7,
                // and poison is hidden on GameData.mapData.
                if (this.fearful) {
                    // Fear draws the left half of lockIcon ending at x, then the same half again
                    // starting at x with anchor 36, so the icon sits centered on the unit.
                    GameUtils.drawImageClipped(g, GameData.battleManager.lockIcon, this.x - (GameData.battleManager.lockIcon.getWidth() >> 1) - offsetX, this.y - GameData.battleManager.lockIcon.getHeight() - offsetY - Unit.sharedPoint.getHeight(), 0, 0, GameData.battleManager.lockIcon.getWidth() >> 1, GameData.battleManager.lockIcon.getHeight());
                    GameUtils.drawRegionClipped(g, GameData.battleManager.lockIcon, 0, 0, GameData.battleManager.lockIcon.getWidth() >> 1, GameData.battleManager.lockIcon.getHeight(), 2, this.x - offsetX, this.y - offsetY - Unit.sharedPoint.getHeight(), 36);
                } else if (this.blinded) {
                    GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth << 1, Item.iconHeight * 7, Item.iconWidth, Item.iconHeight);
                } else if (this.frozen) {
                    GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth << 1, Item.iconHeight * 11, Item.iconWidth, Item.iconHeight);
                } else if (this.stunned) {
                    GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth * 3, Item.iconHeight * 6, Item.iconWidth, Item.iconHeight);
                } else if (this.silenced) {
                    GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth << 2, Item.iconHeight * 6, Item.iconWidth, Item.iconHeight);
                } else if (this.weakened) {
                    GameUtils.drawImageClipped(g, Item.iconImage, iconX, iconY, Item.iconWidth * 5, Item.iconHeight * 6, Item.iconWidth, Item.iconHeight);
                } else if (this.poisoned && (this != GameData.mapData)) {
                    final int effectX = this.x - offsetX;
                    final int effectY = this.y - offsetY - Unit.sharedPoint.getHeight() - 5;
                    // Poison cycles three frames and the auras below cycle four, both driven by
                    // the global frame counter, so every unit animates in step.
                    GameData.battleManager.poisonSprite.animation.drawFrame(g, 4, MainCanvas.frames % 3, effectX, effectY, GameData.battleManager.poisonSprite);
                } else if (this.isSpecial) {
                    final int effectX = this.x - offsetX;
                    // The special aura uses the top edge of the draw bounds, not the height plus 5
                    // used by the other icons.
                    final int effectY = this.y - offsetY - Math.abs(Unit.sharedPoint.y1);
                    GameData.battleManager.auraSprite.animation.drawFrame(g, 2, MainCanvas.frames % 4, effectX, effectY, GameData.battleManager.auraSprite);
                } else if (this.hasAura) {
                    final int effectX = this.x - offsetX;
                    final int effectY = this.y - offsetY - Unit.sharedPoint.getHeight() - 5;
                    GameData.battleManager.auraSprite.animation.drawFrame(g, 1, MainCanvas.frames % 4, effectX, effectY, GameData.battleManager.auraSprite);
                }
            }
        }
    }

    /**
     * Hidden units are never placed, so a unit with visible2 false stays out of every layer.
     */
    @Override
    public void placeAt(final int targetX, final int targetY) {
        if (!this.visible2) {
            return;
        }
        // Ranged takes priority over summon, and all other units use the melee controller.
        // removeFromLayer dispatches in the same order.
        if (this.isRanged) {
            GameData.rangedLayer.place(this, targetX, targetY);
        } else if (this.isSummon) {
            GameData.summonLayer.place(this, targetX, targetY);
        } else {
            GameData.groundLayer.place(this, targetX, targetY);
        }
    }

    @Override
    public void updateLogic() {
        // While a frame swap is pending, all logic, including death handling, waits.
        if (this.pendingFrames != null) {
            return;
        }
        if (!this.visible2) {
            return;
        }
        // Fires when the hero is less than 16 pixels away on both axes, at most once per 30 ticks,
        // and never while another script runs.
        if (this.touchTrigger != null) {
            final int abs = Math.abs(GameData.hero.x - this.x);
            final int abs2 = Math.abs(GameData.hero.y - this.y);
            if (abs < 16 && abs2 < 16) {
                if (GameData.runningScript == null) {
                    if (MainCanvas.ticks - this.lastAlertTick >= 30) {
                        this.lastAlertTick = MainCanvas.ticks;
                        this.touchTrigger.reset();
                        // The trigger is run once immediately; if it does not finish, it becomes
                        // GameData.runningScript and the rest runs elsewhere.
                        this.touchTrigger.run();
                        if (!this.touchTrigger.isDone()) {
                            GameData.runningScript = this.touchTrigger;
                        }
                    }
                } else {
                    // While another script runs, the cooldown keeps restarting, so the trigger can
                    // fire only 30 ticks after the hero is found in range with no script running.
                    this.lastAlertTick = MainCanvas.ticks;
                }
            }
        }
        if (this.statusEffect != null) {
            if (!this.statusEffect.active) {
                this.statusEffect = null;
            } else if (this.actionState != 7) {
                this.statusEffect.update(this);
            }
        }
        // Death handling runs once the death action has finished, which restart marks by calling
        // setExpired.
        if (this.isExpired()) {
            // Achievement flags are keyed by role id and set to 1, so repeating this on later
            // ticks while a script delays removal has no further effect.
            if (this.isBoss) {
                if (this.spawnInfo.id == 107) {
                    AchievementManager.getInstance().kills = 1;
                }
                if (this.spawnInfo.id == 31) {
                    AchievementManager.getInstance().rank = 1;
                }
                if (this.spawnInfo.id == 69) {
                    AchievementManager.getInstance().waves = 1;
                }
                if (this.spawnInfo.id == 50) {
                    AchievementManager.getInstance().pets = 1;
                }
                if (this.spawnInfo.id == 51) {
                    AchievementManager.getInstance().equipments = 1;
                }
            }
            // Removal and rewards wait for any running script to finish; this whole branch repeats
            // each tick until then.
            if (GameData.runningScript != null && !GameData.runningScript.isDone()) {
                return;
            }
            if (this.alive) {
                GameData.battleManager.pendingNames.remove(this.name);
            }
            // A paused battle removes the unit without kill counts, rewards or triggers.
            if (GameData.battleManager.paused) {
                this.setRemoved(true);
                return;
            }
            // killCount counts only hostile units that count as kills.
            if (this.countsAsKill && this.hostile) {
                ++GameData.battleManager.killCount;
            }
            if (this.hostile && this.rewardsOnKill) {
                ByteReader drops;
                // With the bonus flag, experience is doubled: an expReward of 40 gives 80.
                if (GameFlags.hasSmsBonus) {
                    GameData.hero.addExperience(this.expReward << 1);
                } else {
                    GameData.hero.addExperience(this.expReward);
                }
                // Hard-mode item drops come from the role's byte table, read from position 0 each
                // time.
                if (GameData.hero.hardMode && (drops = EntityManager.getInstance().roleItems[this.spawnInfo.id]) != null) {
                    drops.position = 0;
                    // Entries: level range, then (chance, item) pairs; a failed roll moves on to the next entry
                    entries:
                    while (!drops.isEnd()) {
                        final short minLevel = drops.readShort();
                        final short maxLevel = drops.readShort();
                        // The level check is inclusive: an entry for 5 to 10 matches levels 5 and
                        // 10.
                        if (this.level >= minLevel && this.level <= maxLevel) {
                            for (int count = drops.readByte() & 0xFF, i = 0; i < count; ++i) {
                                final byte chance = drops.readByte();
                                final short itemId = drops.readShort();
                                // A roll below chance drops the item: chance 25 succeeds when
                                // randomInRange returns 0 to 24, and the first success ends the
                                // whole table scan.
                                if (GameData.randomInRange(0, 100) < chance) {
                                    GameData.currentMap.addDrop(itemId, this.x, this.y);
                                    break entries;
                                }
                            }
                            // A matching entry whose rolls all fail has already been consumed, so
                            // the scan moves straight to the next entry.
                            continue;
                        }
                        // Each (chance, item) pair is one byte plus one short, so a non-matching
                        // entry with 4 pairs skips 12 bytes.
                        drops.position += (drops.readByte() & 0xFF) * 3;
                    }
                }
                if ((GameData.questTracker != null) && GameData.questTracker.countingKills) {
                    GameData.questTracker.countKills(1);
                }
                // One drop type from randomInRange(0, 3) always spawns, and the condition below
                // adds two more.
                GameData.battleManager.spawnDrop(GameData.randomInRange(0, 3), this.x, this.y);
                // An instant kill or the bought value pack yields three drops instead of one, and the
                // same condition doubles the soul reward below.
                if (this.instantKilled || GameFlags.hasSmsBonus) {
                    GameData.battleManager.spawnDrop(GameData.randomInRange(0, 3), this.x, this.y);
                    GameData.battleManager.spawnDrop(GameData.randomInRange(0, 3), this.x, this.y);
                }
                if (this.soulReward != 0) {
                    int soulReward = this.soulReward;
                    if (this.instantKilled || GameFlags.hasSmsBonus) {
                        soulReward <<= 1;
                    }
                    // The message is the prefix string, the number and the suffix string,
                    // converted to a char array for showMessage.
                    GameData.hero.souls += soulReward;
                    final StringBuffer sb = new StringBuffer("\u83b7\u5f97");
                    sb.append(soulReward).append("\u9b42");
                    GameData.battleManager.showMessage(sb.toString().toCharArray());
                }
            }
            // Removal happens before the progress updates and death trigger, so the trigger runs
            // with the unit already flagged removed.
            this.setRemoved(true);
            if (this.spawnInfo.isBoss) {
                GameData.hero.addProgress(3, 1);
                // Killing a boss role also clears every remaining enemy and counts toward progress
                // 3.
                EntityManager.getInstance().removeRemainingEnemies();
            }
            if (this.isMiniBoss) {
                GameData.hero.addProgress(3, 1);
                ++GameData.hero.eliteKills;
            }
            if (this.isElite) {
                ++GameData.hero.eliteKills;
                GameData.hero.addProgress(2, 1);
            }
            if (this.deathTrigger != null) {
                // scriptOwner points at this unit only while the trigger's first run happens, and
                // is cleared even if the trigger keeps running.
                GameData.scriptOwner = this;
                this.deathTrigger.reset();
                this.deathTrigger.run();
                if (!this.deathTrigger.isDone()) {
                    GameData.runningScript = this.deathTrigger;
                }
                GameData.scriptOwner = null;
            }
            return;
        }
        if (GameData.battleManager.isBusy()) {
            return;
        }
        // Units friendly both now and by role always run behaviors; hostile ones run them only
        // when AI is unpaused, no dialog or script is active, the unit is not waiting and it is
        // not in state 4, 5 or 7.
        if (!this.hostile && !this.spawnInfo.hostile || !GameData.aiPaused && this.hostile && !GameData.battleManager.dialogOpen && GameData.runningScript == null && !this.waiting && this.actionState != 4 && this.actionState != 5 && this.actionState != 7) {
            ++this.idleTicks;
            this.runBehaviors();
        }
        // Path following and sliding moves take over movement for the tick, skipping the speed
        // step below.
        if (this.followingPath) {
            this.currentAction.apply(this);
            this.followPath(this.isRanged, false);
            return;
        }
        if (this.slidingMove) {
            this.currentAction.apply(this);
            this.stepAlongRoute(this.isRanged, false);
            return;
        }
        this.currentAction.apply(this);
        // Non-boss units in the hit state move with pendingRegen for one tick; zeroing it means
        // later ticks in that state get a speed of 0.
        if (this.actionState == 4 && !this.isBoss) {
            this.speed = this.pendingRegen;
            this.pendingRegen = 0;
        }
        if (this.speed != 0) {
            this.moveTowards(this, this.moveDirection, this.speed);
            // Stationary roles are re-placed in their own layer directly; others move only if
            // resolveCollision accepts the new posX and posY.
            if (this.spawnInfo.stationary || EntityManager.getInstance().resolveCollision(this)) {
                if (this.spawnInfo.stationary) {
                    if (this.spawnInfo.ranged) {
                        GameData.rangedLayer.place(this, this.posX, this.posY);
                    } else {
                        GameData.groundLayer.place(this, this.posX, this.posY);
                    }
                } else {
                    GameData.currentMap.moveActorAnimated(this, this.moveDirection, this.x, this.y, this.posX, this.posY, this.spawnInfo.ranged, this.spawnInfo.summoned);
                }
            }
        }
    }

    /**
     * Cutscenes cancel the current behavior and force the default action 2; otherwise a behavior
     * is chosen if none is active, then its steps advance.
     */
    public final void runBehaviors() {

        if (GameData.hero.cutscene) {
            this.hasTarget = false;
            if (this.actionState != 2) {
                this.actionState = 2;
                this.refreshAction();
            }
            return;
        }
        final Role spawnInfo;
        final Unit self = this;
        if ((spawnInfo = this.spawnInfo).behaviors != null) {
            if (!self.hasTarget) {
                for (int length = spawnInfo.behaviors.length, i = 0; i < length; ++i) {

                    // Only boss roles honor per-behavior cooldowns.
                    if (spawnInfo.isBoss && TriggerRunner.isCoolingDown(self, i))
                        continue;
                    // The shared tally is cleared before each condition check so counts from
                    // earlier behaviors do not carry over.
                    TriggerRunner.tally = 0;
                    if (spawnInfo.behaviors[i].checkConditions(self)) {
                        self.hasTarget = true;
                        self.targetIndex = i;
                        self.targetStep = 0;
                        self.targetTime = MainCanvas.ticks;
                        spawnInfo.behaviors[i].executeAction(self);
                        // executeAction may clear hasTarget, in which case the scan goes on to the
                        // next behavior whose conditions pass.
                        if (self.hasTarget) {
                            break;
                        }
                    }
                }
            }
            // A behavior chosen above is checked again in the same call, so a step that is already
            // done advances at once.
            if (self.hasTarget && spawnInfo.behaviors[self.targetIndex].isStepDone(self)) {
                spawnInfo.behaviors[self.targetIndex].recordTrigger(self);
                ++self.targetStep;
                // After the last step, or if the next step clears hasTarget, the behavior ends and
                // the next call scans again from the first behavior.
                if (self.targetStep < spawnInfo.behaviors[self.targetIndex].actionTypes.length) {
                    spawnInfo.behaviors[self.targetIndex].executeAction(self);
                    if (self.hasTarget) {
                        return;
                    }
                }
                self.hasTarget = false;
            }
        }
    }

    /**
     * Fills soulReward, currentHp, fullHealth, damage, armor and expReward from the unit's level
     * row, each as base plus level times a per-level value.
     */
    final void applyLevelStats() {
        // Any index outside the table falls back to the last row rather than failing.
        if (this.levelIndex > Unit.levelCount - 1 || this.levelIndex < 0) {
            this.levelIndex = Unit.levelCount - 1;
        }
        // Each row holds base/per-level pairs followed by level-threshold overrides
        final int base;
        // base points two ints past the row start, at the health pair; with statStride 20 and
        // levelIndex 1, row is 20 and base is 22.
        final int row = (base = this.levelIndex * Unit.statStride + 2) - 2;
        this.soulReward = Unit.levelStats[row] + this.level * Unit.levelStats[row + 1];
        final int speed = (this.currentHp = Unit.levelStats[row + 2] + this.level * Unit.levelStats[row + 3]);
        // fullHealth keeps the starting currentHp, and takeHit compares the drained currentHp
        // against it.
        this.fullHealth = speed;
        this.damage = Unit.levelStats[row + 4] + this.level * Unit.levelStats[row + 5];
        this.armor = Unit.levelStats[row + 6] + this.level * Unit.levelStats[row + 7];
        this.expReward = Unit.levelStats[row + 8] + this.level * Unit.levelStats[row + 9];
        // Threshold entries come in threes (level, health per level, damage per level) after the
        // five pairs; with statStride 20, i takes 8, 11 and 14, and later met thresholds override
        // earlier ones.
        for (int i = 8; i < Unit.statStride - 3; i += 3) {
            if (Unit.levelStats[base + i] != 0 && this.level >= Unit.levelStats[base + i]) {
                // An override keeps the row's base health and base damage but swaps the per-level
                // values: threshold 10, base 100, per-level 20 at level 12 gives 340.
                final int boostedSpeed = (this.currentHp = Unit.levelStats[base] + Unit.levelStats[base + i + 1] * this.level);
                this.fullHealth = boostedSpeed;
                this.damage = Unit.levelStats[base + 2] + Unit.levelStats[base + i + 2] * this.level;
            }
        }
    }

    final int getAttackDamage() {
        return this.damage;
    }

    @Override
    public void moveTowards(final MapActor target, final int direction, final int step) {
        // A stopped unit that is chasing steps toward the hero on each axis separately, so it can
        // move diagonally; other units use the inherited movement.
        if (this.stopped && this.chasing) {
            this.posX = this.x;
            this.posY = this.y;
            final int dx = this.x - GameData.hero.x;
            final int dy = this.y - GameData.hero.y;
            // Axes closer than one step stay put: with step 3, dx of 5 moves posX 3 toward the
            // hero, while dx of 2 leaves it.
            if (dx >= step) {
                this.posX -= step;
            }
            if (dx <= -step) {
                this.posX += step;
            }
            if (dy >= step) {
                this.posY -= step;
            }
            if (dy <= -step) {
                this.posY += step;
            }
        } else {
            super.moveTowards(target, direction, step);
        }
    }

    /**
     * Advances the current action one step; when steps run out, the state decides whether the unit
     * expires, returns to action 2 or loops.
     */
    public final void restart() {
        ++this.actionStep;
        if (this.actionStep >= this.currentAction.getCount()) {
            this.actionStep = 0;
            this.currentAction.apply(this);
            // Finishing the death action marks the unit expired, which updateLogic handles on its
            // next call.
            if (this.actionState == 7) {
                this.setExpired(true);
                this.hasTarget = false;
            } else if (this.actionState != 4 && this.actionState != 5) {
                this.resetAnimation();
            } else {
                this.actionState = (byte) 2;
                this.refreshAction();
            }
        } else {
            // Mid-action steps pick their direction from the step table using moveDirection and
            // flipped.
            this.direction = this.currentAction.valueFor(this.moveDirection, this.actionStep, this.flipped);
            this.resetAnimation();
            this.currentAction.apply(this);
        }
    }

    /**
     * Uses the same ranged, summon, then ground order as placeAt, so a unit is removed from the
     * layer it was placed in.
     */
    public final void removeFromLayer() {
        if (this.isRanged) {
            GameData.rangedLayer.remove(this);
        } else if (this.isSummon) {
            GameData.summonLayer.remove(this);
        } else {
            GameData.groundLayer.remove(this);
        }
    }

    /**
     * Returns true when the hit landed and the unit reacted or died, and false when the hit was
     * ignored, was zero, or landed while already in hit or knockback state.
     */
    public final boolean takeHit(final MapActor attacker, final int hit) {
        if (this.faction >= 0 && GameData.currentFaction != this.faction) {
            return false;
        }
        if (this.actionState == 7) {
            return false;
        }
        // A holding status effect shields the unit from everyone but the hero.
        if (this.statusEffect != null && this.statusEffect.isHold() && attacker != GameData.hero) {
            return false;
        }
        // Integer.MAX_VALUE is the instant-kill hit. Units with isBoss set, which is copied from
        // spawnInfo.isBoss, ignore it entirely.
        if (this.isBoss && hit == Integer.MAX_VALUE) {
            return false;
        }
        // The attacker is told of the landing before the zero-hit check, so onHitLanded runs even
        // for a hit of 0.
        attacker.onHitLanded(this);
        int amount = hit;
        if (hit == 0) {
            return false;
        }
        boolean critical = false;
        // Outside hard mode only the low 24 bits count, so the result is never negative and never
        // critical; in hard mode a negative hit is critical and its low 24 bits are doubled, so a
        // low part of 100 becomes 200.
        if (!GameData.hero.hardMode) {
            amount = hit & 0xFFFFFF;
        }
        if (amount < 0) {
            critical = true;
            amount = ((amount & 0xFFFFFF) << 1);
        }
        // fullHealth keeps the value applyLevelStats gave currentHp, so this fires below a third of
        // it: with 300, at 99 or less. Bosses, units that already have an effect and roles without
        // action 10 are excluded.
        if (GameData.hero.hardMode && !this.isBoss && this.statusEffect == null && !this.spawnInfo.getAction(10).isEmpty() && this.currentHp < this.fullHealth / 3 && GameData.randomInRange(0, 100) < 30) {
            this.statusEffect = new Effect(0, 30);
        }
        // currentHp is the pool that damage drains here, and the unit dies at zero or below. A hit
        // smaller than getArmor() removes a single point and shows no damage number. Only hits of
        // at least getArmor() take the full amount.
        if (amount - this.getArmor() < 0) {
            --this.currentHp;
        } else {
            this.currentHp -= amount;
            GameData.battleManager.onDamage(this, amount, critical);
        }
        // Surviving units in the waiting state take the damage but keep their action.
        if (this.currentHp > 0) {
            if (this.isWaiting) {
                return true;
            }
            // Knockback needs a non-boss unit, an attacker that causes it, and a role with action
            // 5; it faces the attacker, using 3 when the attacker is to the right and 2 otherwise.
            if (!this.isBoss && attacker.causesKnockback() && this.actionState != 5 && !this.spawnInfo.getAction(5).isEmpty()) {
                this.actionState = (byte) 5;
                this.moveDirection = (byte) ((attacker.x > this.x) ? 3 : 2);
                this.refreshAction();
                return true;
            }
            // Without an action 4 the unit just keeps its current action; while already in state 4
            // or 5 further hits drain health but return false.
            if (this.actionState != 4 && this.actionState != 5) {
                if (this.spawnInfo.getAction(4).isEmpty()) {
                    return true;
                }
                this.actionState = (byte) 4;
                this.moveDirection = (byte) ((attacker.x > this.x) ? 3 : 2);
                this.refreshAction();
                return true;
            } else {
                return false;
            }
        } else {
            if (this.actionState == 7) {
                return false;
            }
            // Clearing first means only the killing hit decides the instant-kill reward.
            this.instantKilled = false;
            this.statusEffect = null;
            if (hit == Integer.MAX_VALUE) {
                this.instantKilled = true;
                ++GameData.hero.instantKills;
            }
            // Kills by an attacker of kind 3 count toward the hero's summon kills.
            if (attacker.kind == 3) {
                ++GameData.hero.summonKills;
            }
            if (this.alive) {
                // The key is the map id, the letter r and the unit name, so the same name on
                // different maps stays distinct.
                GameData.battleManager.deadNames.put(new StringBuffer().append(GameData.currentMap.mapId).append("r").append(this.name).toString(), this.name);
            }
            // Roles without a death action return here with state, shadow and health left
            // unchanged.
            if (this.spawnInfo.getAction(7).isEmpty()) {
                return true;
            }
            this.visible3 = false;
            this.currentHp = 0;
            this.actionState = (byte) 7;
            this.refreshAction();
            return true;
        }
    }

    /**
     * Drops cache references for the role's action 2 animation and its images, and first for the
     * current animation when that differs.
     */
    final void release() {
        if (this.spriteAnimator != null) {
            this.spriteAnimator.release();
        }

        final SpriteFrames frames;
        // If the unit is left on another animation, that one's group and first image are released
        // separately.
        if ((frames = AnimationCache.getInstance().getAnimation(this.spawnInfo.getAction(2).type)) != this.animation) {
            AnimationCache.getInstance().release(this.animation.groupCount);
            final short imageId = AnimationCache.getInstance().imageIds[AnimationCache.getInstance().imageStart[this.animation.groupCount]];
            ImageCache.getInstance().releaseRef(imageId);
        }
        AnimationCache.getInstance().release(frames.groupCount);
        final byte frameCount = AnimationCache.getInstance().imageCount[frames.groupCount];
        // A single-image group frees one image; larger groups free each image from imageStart
        // onward.
        if (frameCount == 1) {
            final short imageId = AnimationCache.getInstance().imageIds[AnimationCache.getInstance().imageStart[frames.groupCount]];
            ImageCache.getInstance().releaseRef(imageId);
        } else {
            for (int i = 0; i < frameCount; ++i) {
                final short imageId = AnimationCache.getInstance().imageIds[AnimationCache.getInstance().imageStart[frames.groupCount] + i];
                ImageCache.getInstance().releaseRef(imageId);
            }
        }
    }

    /**
     * Slots run 0 to 3; any other slot reads as null, and setTrigger ignores it.
     */
    final Script getTrigger(final int slot) {
        switch (slot) {
            case 0: {
                return this.slotWeapon;
            }
            case 1: {
                return this.deathTrigger;
            }
            case 2: {
                return this.lockedEntity;
            }
            case 3: {
                return this.touchTrigger;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public void setTrigger(final Script trigger, final int slot) {
        switch (slot) {
            case 0: {
                this.slotWeapon = trigger;
                break;
            }
            case 1: {
                this.deathTrigger = trigger;
                break;
            }
            case 2: {
                this.lockedEntity = trigger;
                break;
            }
            case 3: {
                this.touchTrigger = trigger;
                break;
            }
        }
    }

    /**
     * The field order here must match load exactly, since the stream carries no field tags.
     */
    @Override
    public void save(final DataOutputStream dataOutputStream) throws IOException {
        super.save(dataOutputStream);
        dataOutputStream.writeShort(this.spawnInfo.id);
        // The level is stored in one byte, so only its low 8 bits survive, and load reads it back
        // as 0 to 255.
        dataOutputStream.writeByte(this.level & 0xFF);
        dataOutputStream.writeShort(this.x);
        dataOutputStream.writeShort(this.y);
        dataOutputStream.writeByte(this.moveDirection);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeBoolean(this.hostile);
        dataOutputStream.writeBoolean(this.countsAsKill);
        dataOutputStream.writeBoolean(this.stopped);
        dataOutputStream.writeBoolean(this.visible2);
        dataOutputStream.writeBoolean(this.isCaptured);
        dataOutputStream.writeBoolean(this.isBlocked());
        // Refs are written in slot order 0 to 3, the same numbering used by getTrigger and
        // setTrigger.
        EntityManager.writeRef(dataOutputStream, this.slotWeapon);
        EntityManager.writeRef(dataOutputStream, this.deathTrigger);
        EntityManager.writeRef(dataOutputStream, this.lockedEntity);
        EntityManager.writeRef(dataOutputStream, this.touchTrigger);
        dataOutputStream.writeBoolean(this.isSelected());
        // A pending frame swap stores the active animation group and direction so load can restore
        // the swapped-in state.
        if (this.pendingFrames != null) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeShort(this.animation.groupCount);
            dataOutputStream.writeShort(this.direction);
            dataOutputStream.writeBoolean(this.swapLocked);
            dataOutputStream.writeBoolean(this.swapPending);
        } else {
            dataOutputStream.writeBoolean(false);
        }
        // A presence flag precedes the effect, so a unit without one writes a single false.
        if (this.statusEffect == null) {
            dataOutputStream.writeBoolean(false);
        } else {
            dataOutputStream.writeBoolean(true);
            this.statusEffect.save(dataOutputStream);
        }
    }

    /**
     * initFromSpawn resets the fields from the role, and the saved values then overwrite them.
     * currentHp is not saved: applyLevelStats refills it from level stats after stepCount is read,
     * so a reloaded unit starts at its level-derived value.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        // Covers units made with the no-argument constructor, which lacks a spawn sprite.
        if (this.spriteAnimator == null) {
            this.spriteAnimator = new Sprite((short) 73);
        }
        this.spawnInfo = EntityManager.getInstance().getRole(dataInputStream.readShort());
        this.isBoss = this.spawnInfo.isBoss;
        // Role defaults are rebuilt first, then the saved values below override the matching
        // fields.
        this.initFromSpawn();
        this.level = (dataInputStream.readByte() & 0xFF);
        this.x = dataInputStream.readShort();
        this.y = dataInputStream.readShort();
        this.moveDirection = dataInputStream.readByte();
        this.name = dataInputStream.readUTF();
        this.hostile = dataInputStream.readBoolean();
        this.countsAsKill = dataInputStream.readBoolean();
        this.stopped = dataInputStream.readBoolean();
        this.visible2 = dataInputStream.readBoolean();
        this.isCaptured = dataInputStream.readBoolean();
        this.setBlocked(dataInputStream.readBoolean());
        // The action is rebuilt in the default state 2, whatever state the unit was saved in.
        this.actionState = 2;
        this.refreshAction();
        this.applyLevelStats();
        this.slotWeapon = EntityManager.readRef(dataInputStream);
        this.deathTrigger = EntityManager.readRef(dataInputStream);
        this.lockedEntity = EntityManager.readRef(dataInputStream);
        this.touchTrigger = EntityManager.readRef(dataInputStream);
        this.setSelected(dataInputStream.readBoolean());
        if (dataInputStream.readBoolean()) {
            final short animationId = dataInputStream.readShort();
            final short frameId = dataInputStream.readShort();
            this.swapLocked = dataInputStream.readBoolean();
            this.swapPending = dataInputStream.readBoolean();
            // The freshly bound action-2 animation becomes the pending one to return to, and the
            // saved animation and direction go live.
            this.pendingFrames = this.animation;
            this.pendingDirection = this.direction;
            this.animation = AnimationCache.getInstance().getAnimation(animationId);
            this.direction = frameId;
            // The swapped-in animation is registered and reset while inactive, matching the
            // pending-swap state that updateLogic waits on.
            this.active = false;
            this.register();
            this.reset();
        }
        if (dataInputStream.readBoolean()) {
            (this.statusEffect = new Effect(0, 0)).load(dataInputStream);
        }
    }

    /** The death animation has ended. */
    final boolean isExpired() {
        return this.expired;
    }

    /**
     * restart sets this when the death action ends; updateLogic then handles rewards and removal.
     */
    final void setExpired(final boolean expired) {
        this.expired = expired;
    }

    /** The last frame of the last step of the current action. */
    final boolean isActionFinished() {
        return this.actionStep >= this.currentAction.getCount() - 1 && this.isLastFrame();
    }

    /**
     * Clears six flags but leaves weakened and marked set.
     */
    public final void clearStatus() {
        this.fearful = false;
        this.poisoned = false;
        this.blinded = false;
        this.frozen = false;
        this.stunned = false;
        this.silenced = false;
    }

    /**
     * Codes 0 to 8 set one flag each, code 4 clears via clearStatus, and other codes do nothing;
     * render shows only the highest-priority flag.
     */
    public final void applyStatus(final int status) {
        switch (status) {
            case 0: {
                this.stunned = true;
                break;
            }
            case 1: {
                this.blinded = true;
                break;
            }
            case 2: {
                this.frozen = true;
                break;
            }
            case 3: {
                this.weakened = true;
                break;
            }
            case 4: {
                this.clearStatus();
                break;
            }
            case 5: {
                this.poisoned = true;
                break;
            }
            case 6: {
                this.marked = true;
                break;
            }
            case 7: {
                this.fearful = true;
                break;
            }
            case 8: {
                this.silenced = true;
                break;
            }
        }
    }
}
