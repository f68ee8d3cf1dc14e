/*
 * Holds one skill's text and level table and turns them into description text, hero stat changes
 * and an icon. levels[0] is the kind and levels[1] the maximum level. Two entries per level
 * follow, a bonus type then a value, starting at index 3, or at index 4 for kind 2, whose
 * levels[3] goes to selectWeaponType. describe and applyEffect both read those pairs through
 * getBonus and getDamage. draw uses a shared icon sheet that is 7 icons wide.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillInfo {
	private static Image iconSheet;

	int spriteIndex;
	short[] levels;
	short[] bonusLevels;
	int slot;
	short[] effectIds;
	String title;
	String subtitle;
	int count;

	static Image blankTile;

	/**
	 * The first instance loads image 91 as the icon sheet. It also builds a 16x16 tile filled with
	 * one ARGB value, using alpha.
	 */
	public SkillInfo() {
		if (iconSheet == null) {
			iconSheet = ImageCache.getInstance().getImage(91);
			int[] pixels = new int[256];
			int n = pixels.length;
			for (int i = 0; i < n; i++)
				pixels[i] = -939524096;
			blankTile = Image.createRGBImage(pixels, 16, 16, true);
		}
	}

	public final String describe(int level) {
		// Level 0 means the skill is not learned yet.
		if (level == 0) {
			return new StringBuffer().append("还未学习").append(title).toString();
		}
		StringBuffer buf = new StringBuffer();
		buf.append(title).append(subtitle);
		switch (levels[0]) {
			case 0:
				buf.append("当前等级增加伤害{").append(getDamage(level)).append("点}。");
				// When level equals levels[1], the text says the skill is maxed instead of
				// describing the next level.
				if (levels[1] == level) {
					buf.append("已是最高等级");
				} else {
					buf.append("下一级增加伤害{").append(getDamage(level + 1)).append("点}。");
				}
				break;
			case 1:
				appendEffect(buf, level);
				if (levels[1] == level) {
					buf.append("已是最高等级");
				} else {
					buf.append("下一级");
					appendEffect(buf, level + 1);
				}
				break;
			case 2:
				buf.append("装备后");
				appendEffect(buf, level);
				if (levels[1] == level) {
					buf.append("已是最高等级");
				} else {
					buf.append("下一级");
					appendEffect(buf, level + 1);
				}
				break;
		}
		return buf.toString();
	}

	public final int getPrerequisite() {
		if (effectIds.length != 0) {
			return effectIds[effectIds.length - 1] % 7;
		}
		return -1;
	}

	/**
	 * For kind 1 at level 2 the bonus type is levels[5] and the value is levels[6]. Kind 2 shifts
	 * both by one.
	 */
	public final int getBonus(int level) {
		if (levels[0] == 2) {
			return levels[(level - 1 << 1) + 4];
		}
		return levels[(level - 1 << 1) + 3];
	}

	public final int getDamage(int level) {
		if (levels[0] == 2) {
			return levels[(level - 1 << 1) + 5];
		}
		return levels[(level - 1 << 1) + 4];
	}

	public final void draw(Graphics g, int x, int y, boolean locked, boolean isEmpty) {
		// Index 9 on the 7-wide sheet is column 2, row 1, so the source is (32,16).
		GameUtils.drawImageClipped(g, iconSheet, x, y, spriteIndex % 7 << 4, spriteIndex / 7 << 4, 16, 16);
		// A locked skill shows only its icon. An unlocked empty one gets the blank tile over it.
		if (locked)
			return;
		if (!locked && isEmpty) {
			g.drawImage(blankTile, x, y, 0);
		}
		// A non-empty skill gets the frame image twice: once at the left and once with transform
		// 2, placed so both sit around the icon.
		if (!isEmpty) {
			Image frame = GameData.mainState.frameImage;
			g.drawImage(frame, x - 2, y - 1, 0);
			GameUtils.drawRegionClipped(g, frame, 0, 0, frame.getWidth(), frame.getHeight(), 2,
					x + frame.getWidth() - 2, y - 1, 0);
		}
	}

	/**
	 * The bonus type picks the stat text. The value is shown as a percentage, except for type 7.
	 */
	private void appendEffect(StringBuffer buf, int level) {
		int effectType = getBonus(level);
		int bonus = getDamage(level);
		switch (effectType) {
			case 0:
				buf.append("提高攻击力{").append(bonus).append("%}。");
				break;
			case 1:
				buf.append("提高防御力{").append(bonus).append("%}。");
				break;
			case 2:
				buf.append("吸取生命{").append(bonus).append("%}。");
				break;
			case 3:
				buf.append("反伤{").append(bonus).append("%}。");
				break;
			case 4:
				buf.append("提高敏捷{").append(bonus).append("%}。");
				break;
			case 5:
				buf.append("提高所有属性{").append(bonus).append("%}。");
				break;
			case 6:
				buf.append("提高耐力{").append(bonus).append("%}。");
				break;
			case 7:
				buf.append("提高暴击{").append(bonus).append("。}");
				break;
			case 8:
				buf.append("提高力量{").append(bonus).append("%}。");
				break;
			default:
				break;
		}
	}

	/**
	 * Kind 0 changes no stat here. Percent types scale base plus bonus with integer division, so
	 * base 40 plus bonus 10 at value 120 gives 60. Case 5 falls through into case 8, so it also
	 * sets power.
	 */
	final void applyEffect(int level) {
		if (levels[0] == 0)
			return;
		int type = getBonus(level);
		int value = getDamage(level);
		if (levels[0] == 2) {
			// Equip skills also pass levels[3] to the hero before the stat is set.
			GameData.hero.selectWeaponType(levels[3]);
		}
		switch (type) {
			case 0:
				GameData.hero.attack = (GameData.hero.baseAttack + GameData.hero.attackBonus) * value
						/ 100;
				break;
			case 1:
				GameData.hero.defense = (GameData.hero.baseDefense + GameData.hero.defenseBonus) * value
						/ 100;
				break;
			case 2:
				GameData.hero.lifeSteal = value;
				break;
			case 3:
				GameData.hero.counterDamage = value;
				break;
			case 4:
				GameData.hero.agility = GameData.hero.baseAgility * value / 100;
				break;
			case 5:
				GameData.hero.agility = GameData.hero.baseAgility * value / 100;
				GameData.hero.endurance = (GameData.hero.baseEndurance + GameData.hero.enduranceBonus)
						* value / 100;
				GameData.hero.luck = (GameData.hero.baseLuck + GameData.hero.luckBonus) * value / 100;
				// fall-through
			case 8:
				GameData.hero.power = (GameData.hero.basePower + GameData.hero.powerBonus) * value / 100;
				break;
			case 6:
				GameData.hero.endurance = (GameData.hero.baseEndurance + GameData.hero.enduranceBonus)
						* value / 100;
				break;
			case 7:
				GameData.hero.critRate = value;
				break;
			default:
				break;
		}
	}
}
