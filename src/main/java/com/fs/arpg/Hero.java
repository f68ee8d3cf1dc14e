package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The hero: moved by the keys, attacks with fire and with the skills on the 1/3/7/9 hotkeys. It
 * holds the stats, the bag and the equipment, the skills, the souls and the counters that the
 * menu and the achievements show. Its actions (the Action records of its action states) are
 * the archive entry "hero" of the role archive: a byte count, then one Action record each.
 *
 * Stats: the bases grow with levels and stat points; items, skills and the mercenary write their
 * bonuses into the buckets; refreshStats sums them into the totals that combat uses: attackTotal (attack),
 * armor (defense), critChance (critical chance in percent) and maxHealth (most HP). currentHp is
 * the HP left.
 */
public final class Hero extends MapActor {

	int exp;
	int statPoints;
	int spentPoints;
	int skillPoints;
	int skillsLearned;
	int souls;
	/** Auto-potion: a potion is drunk when HP falls below this percent. */
	int autoPotionPercent = 30;
	boolean transformed;
	boolean isCaptured;
	boolean cutscene;
	boolean hardMode;
	/** Poison taken; the mercenary remarks on it from 100. */
	int poisoned;

	int baseAttack = 12;
	int baseDefense = 4;
	int baseSpeed = 4;
	int baseLuck = 2;
	int baseAgility = 4;
	int baseEndurance = 4;
	int basePower = 4;
	int baseMagic = 4;

	/** Buckets the item scripts add to. */
	int hp, mp, attack, defense, speed, magic, luck, agility;
	/** Buckets set by percent ops of item scripts and by skills and the mercenary. */
	int maxMp, maxAttack, maxDefense, attackBonus, defenseBonus, speedBonus, magicBonus;
	int endurance, enduranceBonus, power, powerBonus, luckBonus;
	int lifeSteal, counterDamage, critRate;
	/** Totals: attack, critical chance, most HP. armor (defense) is MapActor's. */
	int attackTotal, critChance, maxHealth;
	/** Lifesteal or thorns from the mercenary's aura. */
	Effect helperAura;
	/** Counts of the special effects that equipped items grant, by effect id. */
	private int[] effects = new int[16];
	/** Image ids drawn for the equipment; 4 + weapon type holds the weapon. */
	short[] equipment = new short[7];

	ItemStack[] items = new ItemStack[60];
	/** Number of stacks in the bag. */
	int itemCount;
	/** weapon, armour, accessory, helmet */
	private ItemStack[] equipped = new ItemStack[4];

	SkillInfo[] skills;
	int[] skillRanks;
	/** The skills on the hotkeys 1, 3, 7 and 9; -1 is empty. */
	int[] skillSlots = { -1, -1, -1, -1 };
	/** Points spent in each of the three skill trees. */
	int[] treePoints = new int[3];

	boolean[] unlocked = new boolean[7];
	int eliteKills, bossKillCount, miniBossKillCount, deathCount, combo, instantKills, summonKills;
	/** Tenths of a second played. */
	int playTime;
	private long lastClock;
	private long playedMs;
	/** Map exploration, deaths, elite kills, boss kills. */
	int[] progressCounts = new int[4];
	int[] ratingCounts = new int[5];

	private Action[] actions;
	/** The direction key held down; 0 for none. */
	private int heldKey;
	private boolean refreshing;
	private int regenTicks;
	private int comboTicks;

	public Hero() {
		kind = 0;
		name = "hero";
		hitBox.set(-8, -8, 8, 0);
		loadActions();
		loadSkills();
		unlocked[0] = true;
		// Sized to unlocked because save and load write one health per unlock entry.
		HiredHelper.savedHealth = new int[unlocked.length];
		moveDirection = 1;
		actionState = 2;
		refreshStats();
		currentHp = maxHealth;
	}

	private void loadActions() {
		try {
			DataInputStream in = EntityManager.getInstance().archive.openStream("hero");
			// The count is a signed byte, so at most 127 actions.
			actions = new Action[in.readByte()];
			for (int i = 0; i < actions.length; i++) {
				actions[i] = Action.read(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * /skill.dat: short count; count × {UTF title, UTF subtitle, short icon, byte n, n × short
	 * levels, byte m, m × short effectIds}.
	 */
	private void loadSkills() {
		try {
			DataInputStream in = GameUtils.openDataStream("/skill.dat");
			skills = new SkillInfo[in.readShort()];
			for (int i = 0; i < skills.length; i++) {
				SkillInfo s = skills[i] = new SkillInfo();
				s.title = in.readUTF();
				s.subtitle = in.readUTF();
				s.spriteIndex = in.readShort();
				s.levels = new short[in.readByte()];
				for (int j = 0; j < s.levels.length; j++) {
					s.levels[j] = in.readShort();
				}
				s.effectIds = new short[in.readByte()];
				for (int j = 0; j < s.effectIds.length; j++) {
					s.effectIds[j] = in.readShort();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An empty table keeps the loops over skills working. skillRanks is sized after this,
			// so it always matches.
			skills = new SkillInfo[0];
		}
		skillRanks = new int[skills.length];
	}

	/** Binds the action of the current state. */
	public final void bindAction() {
		// A state with no action falls back to action 2, standing.
		currentAction = actionState < actions.length && actions[actionState] != null ? actions[actionState] : actions[2];
	}

	// ---- stats

	private int expToNext() {
		return level * level * 20 + 30;
	}

	final void addExperience(int amount) {
		exp += amount;
		// The loop handles several levels from one gain. The cost at level L is L*L*20 + 30: 50 at
		// level 1, 110 at level 2.
		while (exp >= expToNext()) {
			exp -= expToNext();
			levelUp();
		}
	}

	final boolean canLevelUp() {
		return exp >= expToNext();
	}

	/** One level more: stat and skill points, and full HP. */
	final void levelUp() {
		level++;
		statPoints += 4;
		skillPoints++;
		refreshStats();
		currentHp = maxHealth;
		GameData.battleManager.showMessage(new StringBuffer("升到").append(level).append("级").toString().toCharArray());
	}

	final void setLevel(int newLevel) {
		while (level < newLevel) {
			levelUp();
		}
	}

	/** Spends points on attack, defense, speed or luck. */
	final void addStat(int stat, int n) {
		switch (stat) {
		case 0:
			baseAttack += n;
			break;
		case 1:
			baseDefense += n;
			break;
		case 2:
			baseSpeed += n;
			break;
		default:
			baseLuck += n;
		}
		refreshStats();
	}

	/** Gives back every spent stat point. */
	final void resetStats() {
		// These must match the field start values, or a reset changes the stats.
		baseAttack = 12;
		baseDefense = 4;
		baseSpeed = 4;
		baseLuck = 2;
		statPoints += spentPoints;
		spentPoints = 0;
		refreshStats();
	}

	/** Forgets every skill and gives its points back. */
	final void resetSkills() {
		for (int i = 0; i < skillRanks.length; i++) {
			skillPoints += skillRanks[i];
			skillRanks[i] = 0;
		}
		treePoints = new int[3];
		skillsLearned = 0;
		for (int i = 0; i < skillSlots.length; i++) {
			skillSlots[i] = -1;
		}
		refreshSkills();
	}

	final int attackStat() {
		return attackTotal;
	}

	final int defenseStat() {
		return armor;
	}

	final int speedStat() {
		return baseSpeed + speed + speedBonus;
	}

	final int luckStat() {
		return baseLuck + luck + luckBonus;
	}

	final int calcAttackBonus() {
		return baseAttack + attack;
	}

	final int calcDefenseBonus() {
		return baseDefense + defense;
	}

	final int calcSpeedBonus() {
		return baseSpeed + speed;
	}

	final int calcMaxHp() {
		return 60 + level * 20 + hp;
	}

	final int calcMaxMp() {
		return 20 + level * 5 + mp;
	}

	final int calcMaxAttack() {
		return baseAttack + attack;
	}

	final int calcMaxDefense() {
		return baseDefense + defense;
	}

	/** A skill of kind 2 binds to the equipment of its weapon type. */
	final void selectWeaponType(short weaponType) {
		// Types outside 0 to 2 are ignored.
		if (weaponType >= 0 && weaponType < 3) {
			GameData.weaponType = weaponType;
		}
	}

	final void changeEffect(short id, int delta) {
		// Ids outside the 16 counters are ignored.
		if (id >= 0 && id < effects.length) {
			effects[id] += delta;
		}
	}

	final void setWeaponType(int type) {
		GameData.weaponType = type;
	}

	/** Only the weapon being put on keeps its image. */
	final void resetSlots() {
		// Places 4 to 6 hold one weapon image per weapon type, and all of them are cleared.
		for (int i = 4; i < equipment.length; i++) {
			equipment[i] = 0;
		}
	}

	/** Clears the image from any slot that still holds it. */
	final void unlinkSlot(short id) {
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i] == id) {
				equipment[i] = 0;
			}
		}
	}

	/**
	 * Recomputes every bonus from the equipped items, the learned skills and the mercenary, then
	 * the totals.
	 */
	final void refreshStats() {
		// A call that arrives while a refresh is already running returns at once. The refresh
		// under way recomputes every bucket anyway, so nested calls from item scripts or the
		// mercenary cannot recurse.
		if (refreshing) {
			return;
		}
		refreshing = true;
		// Every bucket is zeroed before the skills and items add to it again. Without this, each
		// refresh would stack the bonuses once more.
		hp = mp = attack = defense = speed = magic = luck = agility = 0;
		maxMp = maxAttack = maxDefense = attackBonus = defenseBonus = speedBonus = magicBonus = 0;
		endurance = enduranceBonus = power = powerBonus = luckBonus = 0;
		lifeSteal = counterDamage = critRate = 0;
		effects = new int[16];
		for (int i = 0; i < skills.length; i++) {
			// Only skills whose first level value is non-zero give lasting bonuses here. Those
			// with 0 are the damage skills that useSkill fires from the hotkeys.
			if (skillRanks[i] > 0 && skills[i].levels[0] != 0) {
				skills[i].applyEffect(skillRanks[i]);
			}
		}
		for (int i = 0; i < equipped.length; i++) {
			if (equipped[i] != null && equipped[i].isActive()) {
				equipped[i].run();
			}
		}
		// At level 1 with no bonuses this gives attackTotal 12, critChance 2 / 4 = 0, and
		// maxHealth 60 + 20 + (4 + 0) * 2 = 88.
		attackTotal = baseAttack + attack + attackBonus + maxAttack + power;
		armor = baseDefense + defense + defenseBonus + maxDefense + endurance;
		critChance = critRate + (baseLuck + luck + luckBonus) / 4;
		maxHealth = 60 + level * 20 + hp + maxMp + (baseEndurance + endurance) * 2;
		if (GameData.activeHelper != null) {
			GameData.activeHelper.applySkillBonuses();
			attackTotal += attackBonus;
			armor += defenseBonus;
		}
		// Losing equipment or skills can lower maxHealth, so the HP left is capped to it.
		if (currentHp > maxHealth) {
			currentHp = maxHealth;
		}
		refreshing = false;
	}

	/** Recomputes the stats after the skill ranks changed. */
	final void refreshSkills() {
		refreshStats();
	}

	final void learnSkill(int index) {
		skillRanks[index]++;
	}

	final void beginItemChange() {
	}

	final void endItemChange() {
		refreshStats();
	}

	final void heal(int amount) {
		currentHp += amount;
		if (currentHp > maxHealth) {
			currentHp = maxHealth;
		}
	}

	/** Counts kills in a category of progressCounts. */
	final void addProgress(int category, int n) {
		progressCounts[category] += n;
	}

	// ---- the bag and the equipment

	/** Puts a new item into the bag; stackables join a stack of the same item. */
	final void receiveItem(ItemStack item) {
		// An item with no unit is ignored.
		if (item.unit == null) {
			return;
		}
		if (item.unit.isStackable()) {
			ItemStack stack = findItem(item.unit.id);
			if (stack != null) {
				stack.stackSize += item.stackSize;
				return;
			}
		}
		// When all 60 places are taken, the item is dropped.
		if (itemCount < items.length) {
			items[itemCount++] = item;
		}
	}

	/** n of the item into the bag. */
	final void giveItem(ItemStack item, int n) {
		if (item.unit != null && item.unit.isStackable()) {
			// This overwrites the passed stack's size and adds that object itself.
			item.stackSize = n;
			receiveItem(item);
			return;
		}
		for (int i = 0; i < n; i++) {
			receiveItem(new ItemStack(item.unit));
		}
	}

	final ItemStack findItem(short id) {
		for (int i = 0; i < itemCount; i++) {
			if (items[i].unit.id == id) {
				return items[i];
			}
		}
		return null;
	}

	final int countOf(short id) {
		int n = 0;
		for (int i = 0; i < itemCount; i++) {
			if (items[i].unit.id == id) {
				n += items[i].unit.isStackable() ? items[i].stackSize : 1;
			}
		}
		return n;
	}

	final boolean hasItem(short id) {
		return findItem(id) != null;
	}

	final boolean hasItem(short id, int n) {
		return countOf(id) >= n;
	}

	/** Takes one of the item, or the item itself, out of the bag. */
	final void discardItem(ItemStack item) {
		removeItems(item, 1);
	}

	final void removeItems(ItemStack item, int n) {
		// A stackable with more than n left only shrinks. Otherwise the whole stack leaves the
		// bag, even if it held fewer than n.
		if (item.unit.isStackable() && item.stackSize > n) {
			item.stackSize -= n;
			return;
		}
		for (int i = 0; i < itemCount; i++) {
			if (items[i] == item) {
				// The items after it move down one place, which keeps the bag packed in
				// 0..itemCount-1 as findItem and save expect.
				System.arraycopy(items, i + 1, items, i, itemCount - i - 1);
				items[--itemCount] = null;
				return;
			}
		}
	}

	/** A consumable: its first stat heals, its second gives MP back, and its level ops apply. */
	final void useItem(ItemStack item) {
		int[] stats = item.computeStats();
		heal(stats[0]);
		// Restored MP never brings mpSpent below 0.
		mpSpent = Math.max(0, mpSpent - stats[1]);
		item.execute();
	}

	/** Drops emptied stacks. */
	final void refreshInventory() {
		// The loop walks backwards so that shifting after a removal does not skip a stack.
		for (int i = itemCount - 1; i >= 0; i--) {
			if (items[i].unit.isStackable() && items[i].stackSize <= 0) {
				// A size of 0 or less is never greater than n, so removeItems drops the whole
				// stack.
				removeItems(items[i], items[i].stackSize);
			}
		}
	}

	private static int slotOf(int kind) {
		// Kinds 1, 6 and 7 share the weapon slot. Any other kind has no slot, shown as -1.
		switch (kind) {
		case 1:
		case 6:
		case 7:
			return 0;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 3;
		default:
			return -1;
		}
	}

	final ItemStack[] equipSlots() {
		return equipped;
	}

	final ItemStack itemAt(int slot) {
		return equipped[slot];
	}

	final ItemStack getEquipped(int kind) {
		int slot = slotOf(kind);
		return slot < 0 ? null : equipped[slot];
	}

	/** Puts the item on in place of what its slot held; the bonus applies. */
	final void equipItem(ItemStack item) {
		int slot = slotOf(item.unit.kind);
		// A kind with no slot, or an item above the hero's level, is refused without a message.
		if (slot < 0 || item.unit.level > level) {
			return;
		}
		if (equipped[slot] != null) {
			// The old item's bonus is reverted before the new one runs, so the two bonuses never
			// hold together.
			equipped[slot].revert();
		}
		equipped[slot] = item;
		item.run();
	}

	/** Empties the slot that held the item; its bonus was removed by the caller. */
	final void unequipItem(ItemStack item) {
		for (int i = 0; i < equipped.length; i++) {
			if (equipped[i] == item) {
				equipped[i] = null;
			}
		}
		refreshStats();
	}

	// ---- play

	/** Locked during cutscenes and while a script runs. */
	final boolean isLocked() {
		return cutscene || GameData.runningScript != null && !GameData.runningScript.isDone();
	}

	/** Stands up again with full HP, after a revive. */
	final void revive(boolean keep) {
		refreshStats();
		currentHp = maxHealth;
		actionState = 2;
		activate();
	}

	/** Stops walking. */
	final void stopWalking() {
		heldKey = 0;
		if (actionState == 1) {
			actionState = 2;
			activate();
		}
	}

	/** A held direction key walks; fire attacks; 1, 3, 7 and 9 use the hotkey skills. */
	final void onKey(int key, boolean down) {
		if (!down) {
			// Only releasing the key that started the walk stops it.
			if (key == heldKey) {
				stopWalking();
			}
			return;
		}
		int dir = -1;
		switch (key) {
		// Each direction answers both to a game-action code and to a digit key (48 + digit). 5 is
		// fire; 1, 3, 7 and 9 are the hotkeys.
		case -1:
		case 50:
			dir = 0;
			break;
		case -2:
		case 56:
			dir = 1;
			break;
		case -3:
		case 52:
			dir = 2;
			break;
		case -4:
		case 54:
			dir = 3;
			break;
		case -5:
		case 53:
			swing();
			return;
		case 49:
			useSkill(0);
			return;
		case 51:
			useSkill(1);
			return;
		case 55:
			useSkill(2);
			return;
		case 57:
			useSkill(3);
			return;
		default:
			return;
		}
		heldKey = key;
		// The key is remembered even while swinging, casting, staggered or down, so restart can
		// walk on once the action ends.
		if (actionState == 0 || actionState == 3 || actionState == 4 || actionState == 7) {
			return;
		}
		setDirection(dir);
		actionState = 1;
		activate();
	}

	/** Fire: talk to whoever stands in front, else swing. */
	private void swing() {
		if (actionState == 0 || actionState == 3 || actionState == 7) {
			return;
		}
		if (GameData.battleManager.talk()) {
			stopWalking();
			return;
		}
		actionState = 0;
		activate();
	}

	/** A learned damage skill on the hotkey strikes the enemies within 64 pixels, for MP. */
	private void useSkill(int hotkey) {
		int index = skillSlots[hotkey];
		// Only learned damage skills, those with 0 as their first level value, can be used, and
		// not while casting or down.
		if (index < 0 || skillRanks[index] == 0 || skills[index].levels[0] != 0 || actionState == 3 || actionState == 7) {
			return;
		}
		// Rank 3 costs 5 + 3 * 2 = 11 MP. Mana left is calcMaxMp() minus mpSpent.
		int cost = 5 + skillRanks[index] * 2;
		if (calcMaxMp() - mpSpent < cost) {
			GameData.battleManager.showMessage("法力不足".toCharArray());
			return;
		}
		mpSpent += cost;
		actionState = 3;
		activate();
		GameData.battleManager.spawnEffect(skills[index].spriteIndex % 4, x, y);
		int damage = attackTotal + skills[index].getDamage(skillRanks[index]);
		EntityManager manager = EntityManager.getInstance();
		for (int i = manager.entityByName.size() - 1; i >= 0; i--) {
			MapActor target = manager.entities[i];
			// The reach is a 64-pixel square around the hero, not a circle.
			if (target.hostile && target.visible2 && Math.abs(target.x - x) <= 64 && Math.abs(target.y - y) <= 64) {
				target.takeHit(this, damage);
			}
		}
	}

	/** MP used by skills; it comes back over time. */
	int mpSpent;

	/** The per-tick update: movement, the end of actions, regeneration and the auto-potion. */
	final void updateLogic() {
		// Gaps of a second or more, such as the first tick or a pause, are not counted.
		// Milliseconds under 100 carry over: 250 ms adds 2 tenths and keeps 50.
		if (lastClock != 0 && MainCanvas.currentTime - lastClock < 1000) {
			playedMs += MainCanvas.currentTime - lastClock;
			playTime += playedMs / 100;
			playedMs %= 100;
		}
		lastClock = MainCanvas.currentTime;
		// The combo drops to 0 after 40 ticks without a landed hit.
		if (comboTicks > 0 && --comboTicks == 0) {
			combo = 0;
		}
		if (helperAura != null && helperAura.active) {
			helperAura.update(this);
		}
		if (actionState == 7) {
			return;
		}
		// One spent MP returns every 20 ticks, but not while the hero is down.
		if (++regenTicks >= 20) {
			regenTicks = 0;
			if (mpSpent > 0) {
				mpSpent--;
			}
		}
		// Whole-number form of HP% < autoPotionPercent. With 88 most HP and 30, it drinks at 26 HP
		// or less.
		if (currentHp * 100 < maxHealth * autoPotionPercent) {
			ItemStack potion = findItem((short) 316);
			if (potion != null) {
				// The potion leaves the bag before its effect runs. The last one of a stack is
				// removed, but the object is still used.
				discardItem(potion);
				useItem(potion);
			}
		}
		if (actionState == 1 && heldKey != 0) {
			currentAction.apply(this);
			moveTowards(this, moveDirection, super.speed);
			if (EntityManager.getInstance().resolveCollision(this)) {
				GameData.currentMap.moveActorAnimated(this, moveDirection, x, y, posX, posY, false, false);
			}
		}
	}

	/**
	 * The end of a swing, a skill or a hit walks on the way of a direction key still held, or
	 * stands; a fall stays down.
	 */
	void restart() {
		if (actionState == 7) {
			return;
		}
		// States 0, 3 and 4 (swing, skill, hit) end into standing, or into walking again if a
		// direction is still held. State 7 is down.
		if (actionState == 0 || actionState == 3 || actionState == 4) {
			actionState = 2;
			if (heldKey != 0) {
				onKey(heldKey, true);
			} else {
				activate();
			}
			return;
		}
		super.restart();
	}

	/** Damage dealt: the attack total, with the sign bit set for a critical hit. */
	final int getAttackDamage() {
		// Up to a quarter more is added at random: 12 attack gives 12 plus 0 to 3.
		int damage = attackTotal + GameData.randomInRange(0, attackTotal / 4);
		if (GameData.randomInRange(0, 99) < critChance) {
			damage |= 0x80000000;
		}
		return damage;
	}

	/** A kill streak counts while hits keep landing. */
	final void onHitLanded(MapActor target) {
		combo++;
		comboTicks = 40;
		if (lifeSteal > 0) {
			heal(attackTotal * lifeSteal / 100);
		}
		if (helperAura != null && helperAura.type == 2) {
			helperAura.drainLife(target);
		}
	}

	/** Taking a hit: defense takes its part, thorns strike back, and at 0 HP the hero falls. */
	final boolean takeHit(MapActor attacker, int hit) {
		if (actionState == 7 || hit == 0) {
			return false;
		}
		// The low 24 bits are the damage, which drops the critical flag that getAttackDamage sets.
		// Half the armor is taken off and at least 1 lands: a hit of 20 against armor 8 takes 16.
		int amount = (hit & 0xFFFFFF) - armor / 2;
		if (amount < 1) {
			amount = 1;
		}
		currentHp -= amount;
		GameData.battleManager.onDamage(this, amount, false);
		if (counterDamage > 0) {
			// Thorns return counterDamage percent of the damage actually taken.
			attacker.takeHit(this, amount * counterDamage / 100);
		}
		if (helperAura != null && helperAura.type == 3) {
			helperAura.reflectDamage(attacker);
		}
		if (currentHp <= 0) {
			currentHp = 0;
			deathCount++;
			progressCounts[1]++;
			actionState = 7;
			activate();
			GameData.battleManager.onHeroDown();
			return true;
		}
		// A swing or a skill is not broken off by the hit stagger.
		if (actionState != 0 && actionState != 3) {
			actionState = 4;
			activate();
		}
		return true;
	}

	// ---- save

	public final void save(DataOutputStream out) throws IOException {
		// The field order here must match load exactly. Adding a field means changing both.
		out.writeShort(x);
		out.writeShort(y);
		out.writeByte(moveDirection);
		int[] ints = { level, exp, statPoints, spentPoints, skillPoints, skillsLearned, souls, autoPotionPercent, baseAttack,
				baseDefense, baseSpeed, baseLuck, currentHp, eliteKills, bossKillCount, miniBossKillCount, deathCount,
				combo, instantKills, summonKills, playTime, GameData.weaponType };
		for (int i = 0; i < ints.length; i++) {
			out.writeInt(ints[i]);
		}
		for (int i = 0; i < 4; i++) {
			out.writeInt(progressCounts[i]);
		}
		for (int i = 0; i < 5; i++) {
			out.writeInt(ratingCounts[i]);
		}
		for (int i = 0; i < skillRanks.length; i++) {
			// Ranks, hotkeys and tree points are written as single bytes, so their values must fit
			// in a byte.
			out.writeByte(skillRanks[i]);
		}
		for (int i = 0; i < 4; i++) {
			out.writeByte(skillSlots[i]);
		}
		for (int i = 0; i < 3; i++) {
			out.writeByte(treePoints[i]);
		}
		for (int i = 0; i < unlocked.length; i++) {
			out.writeBoolean(unlocked[i]);
			out.writeShort(HiredHelper.savedHealth[i]);
		}
		out.writeShort(itemCount);
		for (int i = 0; i < itemCount; i++) {
			items[i].save(out);
		}
		for (int i = 0; i < equipped.length; i++) {
			int at = -1;
			for (int j = 0; j < itemCount; j++) {
				if (items[j] == equipped[i]) {
					at = j;
				}
			}
			// An equipped item is stored as its bag index, the last match, or -1 when no stack in
			// the bag is that item.
			out.writeByte(at);
		}
	}

	public final void load(DataInputStream in) throws IOException {
		x = posX = in.readShort();
		y = posY = in.readShort();
		moveDirection = in.readByte();
		level = in.readInt();
		exp = in.readInt();
		statPoints = in.readInt();
		spentPoints = in.readInt();
		skillPoints = in.readInt();
		skillsLearned = in.readInt();
		souls = in.readInt();
		autoPotionPercent = in.readInt();
		baseAttack = in.readInt();
		baseDefense = in.readInt();
		baseSpeed = in.readInt();
		baseLuck = in.readInt();
		int hpLeft = in.readInt();
		eliteKills = in.readInt();
		bossKillCount = in.readInt();
		miniBossKillCount = in.readInt();
		deathCount = in.readInt();
		combo = in.readInt();
		instantKills = in.readInt();
		summonKills = in.readInt();
		playTime = in.readInt();
		GameData.weaponType = in.readInt();
		for (int i = 0; i < 4; i++) {
			progressCounts[i] = in.readInt();
		}
		for (int i = 0; i < 5; i++) {
			ratingCounts[i] = in.readInt();
		}
		for (int i = 0; i < skillRanks.length; i++) {
			skillRanks[i] = in.readByte();
		}
		for (int i = 0; i < 4; i++) {
			skillSlots[i] = in.readByte();
		}
		for (int i = 0; i < 3; i++) {
			treePoints[i] = in.readByte();
		}
		for (int i = 0; i < unlocked.length; i++) {
			unlocked[i] = in.readBoolean();
			HiredHelper.savedHealth[i] = in.readShort();
		}
		itemCount = in.readShort();
		for (int i = 0; i < itemCount; i++) {
			(items[i] = new ItemStack()).load(in);
		}
		for (int i = 0; i < equipped.length; i++) {
			int at = in.readByte();
			equipped[i] = at < 0 ? null : items[at];
		}
		// HP is set after the refresh, so the cap inside refreshStats sees the old value and the
		// saved HP is taken as it was written.
		refreshStats();
		currentHp = hpLeft;
	}
}
