/*
 * Tracks 24 achievements. checkAchievements copies counters from this object and from
 * GameData.hero and GameData.overlay into a progress array. It compares each entry with its
 * threshold, and for each newly met one it records a time stamp, grants the packed reward and adds
 * reward points to score. The single instance is created lazily by getInstance. save and load
 * write and read one fixed layout of stamps, flags and six counters, so the two must keep the same
 * field order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class AchievementManager {

	private AchievementManager() {
		rewardStamps = new long[64];
	}

	private static AchievementManager instance = null;

	public static AchievementManager getInstance() {
		if (instance == null) {
			instance = new AchievementManager();
		}
		return instance;
	}

	/**
	 * Writes 64 pairs of a long stamp and a boolean flag, then score, kills, waves, rank, pets and
	 * equipments; any IO error is swallowed, so the stream may end partway through.
	 */
	public final void save(DataOutputStream dos) {
		try {
			int i = 0, len = rewardStamps.length;
			for (; i < len; i++) {
				dos.writeLong(rewardStamps[i]);
				dos.writeBoolean(achieved[i]);
			}
			dos.writeInt(score);
			dos.writeInt(kills);
			dos.writeInt(waves);
			dos.writeInt(rank);
			dos.writeInt(pets);
			dos.writeInt(equipments);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads in exactly the order save writes; after an exception, fields not yet reached keep
	 * their current values.
	 */
	public final void load(DataInputStream dis) {
		try {
			int i = 0;
			for (final int len = rewardStamps.length; i < len; i++) {
				rewardStamps[i] = dis.readLong();
				achieved[i] = dis.readBoolean();
			}
			score = dis.readInt();
			kills = dis.readInt();
			waves = dis.readInt();
			rank = dis.readInt();
			pets = dis.readInt();
			equipments = dis.readInt();
		} catch (Exception ex) {
		}
	}

	public int kills;
	public int waves;
	public int rank;
	public int pets;
	public int equipments;
	public int score;
	public String[] achievementNames = { "精英杀手", "无伤者", "生死时速", "击杀波塞冬", "击杀盖亚", "击杀阿波罗", "可靠的伙伴", "忠诚的伙伴", "短信王",
			"初级连击者", "连击高手", "连击专家", "连击王", "初玩者", "在线高手", "在线专家", "在线王", "升级之王", "被动防御者", "主动攻击者", "防御之王",
			"攻击之王", "套装收集者", "我最强" };

	/**
	 * Sized from achievementNames, so it must stay declared after that field; thresholds, rewards
	 * and rewardPoints are read at the same positions.
	 */
	private int[] achievementProgress = new int[achievementNames.length];
	// Positive: progress must reach the value; negative: progress must not exceed its low 28 bits
	private final int[] achievementThresholds = { 10, -2147483647, -2147483048, 0, 0, 0, 1, 3, 20, 100, 200, 300, 500,
			9000, 36000, 180000, 360000, 100, 1, 1, 4, 12, 1, 1 };

	public String[] achievementDescriptions = { "杀死10个精英怪物。", "无伤通过地图。",
			"1分钟内通过地图，（不算读取地图时间）", "30秒内击杀波塞冬", "30秒内击杀盖亚", "30秒内击杀阿波罗", "获得一个品质最高的雇佣兵。",
			"佣兵默契值达到300。", "消费积累达到20元", "连击达到100", "连击达到200", "连击达到300", "连击达到500",
			"游戏累计时间达到15分钟。", "游戏累计时间达到1个小时。", "游戏累计时间达到5个小时。", "游戏累计时间达到10个小时。",
			"角色达到一百级", "一个被动技能达到满级", "一个主动技能达到满级", "所有被动技能达到满级", "所有主动技能达到满级", "拥有一套完整的套装",
			"强化一件装备至满级" };
	/**
	 * Each nonzero entry packs a reward type in the high 16 bits and an amount or item id in the
	 * low 16; for example 66036 is 65536 + 500, which is type 1 with 500 souls.
	 */
	public final int[] achievementRewards = { 0, 66036, 66036, 0, 0, 0, 66136, 66336, 66536, 0, 0, 0, 66336, 0, 0, 0,
			66536, 67536, 0, 0, 67036, 67036, 67036, 66036 };

	private short rewardPoints[] = new short[] {
		5 //精英杀手
		, 5 // 无伤者
		,10 // 生死时速
		,10 // 击杀波塞冬
		,10 // 击杀盖亚
		,10 // 击杀阿波罗
		,5 // 可靠的伙伴
		,10 // 忠诚的伙伴
		,10 // 短信王
		,5 // 初级连击者
		,5 // 连击高手
		,10 // 连击专家
		,10 // 连击王
		,5 // 初玩者
		,5 // 在线高手
		,10 // 在线专家
		,10 // 在线王
		,10 // 升级之王
		,5 // 被动防御者
		,5 // 主动攻击者
		,10 // 防御之王
		,10 // 攻击之王
		,10 // 套装收集者
		,10 // 我最强
	};

	/**
	 * Sized 64 to match rewardStamps and the save layout, though only the first 24 entries are
	 * checked.
	 */
	public boolean achieved[] = new boolean[64];

	int bossKills;
	int scrolls;
	int wave;
	int level;
	int skills;
	int items;
	int maxLevel;
	int maxSkills;

	/**
	 * Both start at Integer.MAX_VALUE, so the achievements with negative thresholds stay unmet
	 * until a smaller value is stored.
	 */
	int bestTime = Integer.MAX_VALUE;
	int bestRank = Integer.MAX_VALUE;
	/**
	 * Cleared at the start of each checkAchievements call; bit i is set only for achievements
	 * first met during that call.
	 */
	long achievedMask;
	private long[] rewardStamps;

	public final void checkAchievements() {
		AchievementManager self = this;
		achievedMask = 0;
		// 套装收集者: the four pieces of a set in the bag
		if (MenuScreen.hasCompleteSet()) {
			// Latches to 1, and nothing here sets it back to 0.
			self.skills = 1;
		}
		// 精英怪杀怪数
		self.achievementProgress[0] = GameData.hero.eliteKills;
		self.achievementProgress[1] = self.bestRank;
		self.achievementProgress[2] = self.bestTime;
		self.achievementProgress[3] = self.kills;
		self.achievementProgress[4] = self.waves;
		self.achievementProgress[5] = self.rank;
		self.achievementProgress[6] = self.maxLevel;
		self.achievementProgress[7] = self.maxSkills;
		self.achievementProgress[8] = GameData.overlay.sentCount;
		self.achievementProgress[9] = GameData.hero.combo;
		self.achievementProgress[10] = GameData.hero.combo;
		self.achievementProgress[11] = GameData.hero.combo;
		self.achievementProgress[12] = GameData.hero.combo;
		self.achievementProgress[13] = GameData.hero.playTime;
		self.achievementProgress[14] = GameData.hero.playTime;
		self.achievementProgress[15] = GameData.hero.playTime;
		self.achievementProgress[16] = GameData.hero.playTime;
		self.achievementProgress[17] = GameData.hero.level;
		self.achievementProgress[18] = self.wave;
		self.achievementProgress[19] = self.bossKills;
		self.achievementProgress[20] = self.level;
		self.achievementProgress[21] = self.scrolls;
		self.achievementProgress[22] = self.skills;
		self.achievementProgress[23] = self.items;
		
		int i = 0, len = self.achievementNames.length;
		for (; i < len; i++) {
			// Skips entries already achieved and entries with zero progress; a threshold of 0 lets
			// any nonzero progress pass. For index 1, -2147483647 is 0x80000001, which masks to 1,
			// so bestRank must be at most 1.
			if (self.achieved[i] || self.achievementProgress[i] == 0
					|| self.achievementThresholds[i] > 0 && self.achievementProgress[i] < self.achievementThresholds[i]
					|| self.achievementThresholds[i] < 0 && self.achievementProgress[i] > (self.achievementThresholds[i] & 0xFFFFFFF)) {
				continue;
			}
			
			// The stamp comes from MainCanvas.currentTime and is saved alongside the achieved
			// flag.
			self.rewardStamps[i] = MainCanvas.currentTime;

			self.achieved[i] = true;
			int rewardType = self.achievementRewards[i];
			if (rewardType != 0) {
				// Type 0 adds v to score, type 1 adds v to the hero's souls, and type 3 gives the
				// item with id v; any other type grants nothing, but the achievement is still
				// marked.
				int v = rewardType & 0xFFFF;
				rewardType >>= 16;
				StringBuffer rewardMessage = new StringBuffer();
				if (rewardType == 0) {
					self.score += v;
					rewardMessage.append("成就点数增加").append(v);
					GameData.battleManager.showMessage(rewardMessage.toString()
							.toCharArray());
				}
				if (rewardType == 1) {
					GameData.hero.souls += v;
					rewardMessage.append("获得魂:").append(v);
					GameData.battleManager.showMessage(rewardMessage.toString()
							.toCharArray());
				}
				if (rewardType == 3) {
					ItemStack reward = new ItemStack(GameData.getItem((short)v));
					GameData.hero.receiveItem(reward);
					rewardMessage.append("获得物品:")
							.append(reward.unit.name);
					GameData.battleManager.showMessage(rewardMessage.toString()
							.toCharArray());

				}
			}
			// mark as newly achieved in this check
			achievedMask |= (1L << i);
			// Reward points are added for every newly met achievement, whether or not a packed
			// reward applied.
			self.score += self.rewardPoints[i];
		}
		
	}
}
