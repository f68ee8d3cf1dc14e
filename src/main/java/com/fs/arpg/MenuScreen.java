/*
 * Runs the in-game menu: a bar of seven tabs plus separate pages for the shop, storage, save and
 * load, minimap, chest reward, community, challenge card and destination list. The integer state
 * picks which page paint draws and which branch of handleKey reads keys. The closing, opening and
 * transitionIn flags put the tab bar and the slide-in animations on top of that. The open methods
 * fill the fields a page reads (item lists, indices, mode flags) and then set state, so they must
 * run before the page is drawn or keyed. Actions that need a confirmation store a number in
 * dialog.pendingState, and onConfirm later runs the matching branch. loadImages must run once
 * before any drawing, because the draw methods read the images and strings it loads without
 * checking them.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * When true, learning a skill at rank 0 costs no skill point and asks nothing. Giving an item
	 * to a helper skips the rank, equipped and helper checks. The sure upgrade runs without a
	 * price prompt and without its success message.
	 */
	public boolean visible;
	/**
	 * Tab highlighted on the tab bar, from 0 to tabLabels.length - 1, wrapping at both ends.
	 * Confirming a tab copies it into state, so tab numbers are also page numbers, except that tab
	 * 5 is sent to page 13.
	 */
	private int tabIndex = 0;
	public Minimap minimapView;
	/**
	 * The Image and Sprite fields from here to mapMarkers are filled by loadImages, mostly from
	 * ImageCache slots. The draw methods use them with no null checks.
	 */
	Image tabBackground;
	private Image scrollBarBuffer;
	private Image leftArrow;
	private Image rightArrow;
	private Image headerImage;
	private Image progressImage;
	private Image buttonImage;
	private Image panelImage;
	private Image[] sideIcons;
	private Image checkImage;
	private Image panelBackground;
	private Image shadowImage;
	private Image slotIcon;
	Image bannerImage;
	Image frameImage;
	private Image emptyStarImage;
	private Image selectedHelperIcon;
	private Image helperIcon;
	private Image barImage;
	private Image barMarker;
	private Image numberImage;
	private Image checkmarkImage;
	private Image headerFill;
	private Image headerFillRight;
	Image tabIcon;
	Image lockImage;
	private Image selectedBadge;
	private Image progressStrip;
	private Image progressFill;
	private Image progressCap;
	private Image helperSkillIcons;
	private Image activeBadge;
	/**
	 * Animated cursor drawn over the selected cell, stat row, slot or helper. Every cursor move
	 * sets direction 1 and resets it. Once that run reaches its last frame, paint returns it to
	 * direction 0 and keeps looping it.
	 */
	Sprite shakeEffect;
	/**
	 * The four card sprites are all sprite 77, with directions 0 to 3. drawChestReward draws A or
	 * B for a full or emptied common chest, and C or D for a full or emptied special chest.
	 */
	private Sprite cardEffectA;
	private Sprite cardEffectB;
	private Sprite cardEffectC;
	private Sprite cardEffectD;
	/**
	 * Frames 0, 1 and 2 of its animation are the three legend markers on the minimap page.
	 */
	Sprite mapMarkers;
	/**
	 * Page being shown and keyed: 0 stats, 1 inventory, 2 tasks, 3 skills, 4 helpers, 6 settings,
	 * 10 help or about text, 11 shop, 12 chest reward, 13 achievements, 14 statistics, 15 save, 16
	 * load, 17 storage, 18 minimap, 19 community, 20 and 23 loading, 21 and 22 challenge card, 24
	 * destination list. Any other value draws no page.
	 */
	private int state;
	/**
	 * While this is false, paint and handleKey return false at once and change nothing.
	 */
	boolean active;
	/**
	 * Slide-in of a page. paint widens a centred panel for three frames (transitionFrame 1 to 3)
	 * and then clears the flag. handleKey swallows every key until then.
	 */
	private boolean transitionIn;
	private byte transitionFrame;
	/**
	 * While set, paint draws the tab bar instead of a page and handleKey picks a tab. Confirming a
	 * tab clears it and enters that page. On most pages -7 sets it again to go back to the tab
	 * bar.
	 */
	private boolean closing;
	/**
	 * Rising animation of the tab bar. paint only reads it while closing is set, and openingFrame
	 * counts its three frames.
	 */
	private boolean opening;
	private byte openingFrame;
	private GlyphFont fontRenderer = GlyphFont.getInstance();
	private String[] sideLabels;
	private String[] subtitles;
	private String[] footerLabels;
	private char[] titleChars;
	private char[] subtitleChars;
	private char[] infoTitle;
	private char[][] descriptionLines;
	private char[] tabLabelA;
	private char[] tabLabelB;
	private char[] tabLabelC;
	private char[] tabLabelD;
	private char[] tabLabelE;
	private char[] tabLabelF;
	private char[] tabLabelG;
	private char[][] tabLabels;
	private char[] levelText;
	private char[] baseLabel0;
	private char[] baseLabel1;
	private char[] baseLabel2;
	private char[] baseLabel3;
	private char[] statLabel0;
	private char[] statLabel1;
	private char[] statLabel2;
	private char[] statLabel3;
	private char[] levelLabel;
	private char[] hpLabel;
	private char[] skillTitle;
	private char[] helperInfoMiddle;
	private char[] helperInfoBottom;
	private char[] helperInfoTop;
	private char[] idleLabel;
	private char[] deployedLabel;
	private char[] buyTitle;
	private char[] sellTitle;
	private char[] buyPrompt;
	private char[] sellPrompt;
	private char[] upgradeTitle;
	private String[] upgradeLabels;
	private char[] upgradeCost;
	private char[] upgradeA;
	private char[] upgradeB;
	private char[] achTitle;
	private char[] descTitle;
	private char[] rewardTitle;
	private char[] statsTitle;
	private char[] saveTitle;
	/**
	 * True while an action popup is shown. The page that owns it sends keys to the popup before
	 * anything else.
	 */
	private boolean popupOpen;
	/**
	 * Only the first actionCount entries of actionCodes are valid. actionIndex is the highlighted
	 * entry and is kept within 0 to actionCount - 1.
	 */
	private int actionCount;
	private int actionIndex;
	private char[] pendingMessage;
	/**
	 * Popup labels joined by single spaces, one label per action code and in the same order.
	 * drawItemPopup splits the labels at spaces, so a label must not contain a space.
	 */
	private char[] popupChars;
	/**
	 * popupHeight is actionCount * 16, one 16-pixel row per entry. popupWidth is two or four
	 * character widths, and labels are centred within it.
	 */
	private int popupHeight;
	private int popupWidth;
	/**
	 * Codes behind the popup entries: 0 upgrade submenu, 2 equip, 5 use, 6 give to helper, 7 raise
	 * skill, 8 hotkey submenu, 9 to 12 hotkey slots 0 to 3, 13 describe skill or revert and
	 * unequip item, 14 and 15 the two upgrade prompts, 16 deposit, 17 withdraw. Code 4 has no
	 * branch of its own, so choosing it only closes the popup.
	 */
	private int[] actionCodes;
	private String[] helperNames;
	/**
	 * Minimap entries read by loadMinimap, keyed by Integer map id. refreshMinimap looks up the
	 * current map here.
	 */
	private Hashtable minimapTable = new Hashtable();
	private MinimapEntry minimapEntry;
	private ItemStack selectedItem;
	boolean loaded;
	/**
	 * Item ids the shop was opened with. buildItemList(2) makes a new ItemStack for each one.
	 */
	private short[] pendingItemIds;
	/**
	 * Five rolled items per chest row. A taken or opened chest is set to null, and that is how
	 * drawing and key handling tell it is empty.
	 */
	private ItemStack[] commonChests;
	private ItemStack[] specialChests;
	/**
	 * Price tier of the special chests. Each opening costs 100 * (chestTier + 2) souls and then
	 * raises the tier, so the prices run 300, 400, 500 and so on. openChestReward resets it to 1.
	 */
	private int chestTier = 1;
	/**
	 * Selected chest row: 0 for the common chests, 1 for the special chests.
	 */
	private int chestMode;
	/**
	 * Set once a common chest is taken. Only one common chest may be taken per reward screen.
	 */
	private boolean commonTaken;
	/**
	 * grades[0..4] are the grades of the five statistics, from 0 (best) to 4.
	 */
	private int[] grades;
	private int overallGrade;
	/**
	 * Counts the frames of the row that is still rolling. rollDone marks the rows whose grade has
	 * been revealed.
	 */
	private int rollFrame;
	private boolean[] rollDone;
	/**
	 * Common chest item ids, one row per ten hero levels. openChestReward picks one random entry
	 * of the row for each chest.
	 */
	private short[][] commonChestItems = {{1, 32, 64, -1, -1, -1}, {6, 37, 69, 74, -1, -1, -1}, {11, 42, 79, -1, -1, -1},
			{16, 47, 84, -1, -1, -1}, {21, 52, -1, -1, -1}, {26, 57, 89, -1, -1, -1}};
	/**
	 * Special chest ids in the same layout. The last two rows are equal, so hero levels 40 and
	 * above share one pool.
	 */
	private short[][] specialChestItems = {{111, 116, 121, -1, -1, -1}, {126, 131, 136, -1, -1, -1}, {141, 146, 151, -1, -1, -1},
			{156, 161, 166, -1, -1, -1}, {171, 176, 181, -1, -1, -1}, {171, 176, 181, -1, -1, -1}};
	/**
	 * First of the seven visible destination rows. listIndex is the selected row.
	 */
	private int listScrollTop = 0;
	private int listIndex = 0;
	/**
	 * Display names and script values from openDestinations. The same index belongs to the same
	 * option in both arrays.
	 */
	private String[] listNames;
	private String[] listValues;
	/**
	 * Twenty ids in four groups of five. hasCompleteSet tests the first four ids of each group.
	 * buildItemList(3) shows all twenty, with a placeholder for each one the hero does not own.
	 */
	public static final short[] trainingItemIds = {61, 98, 99, 100, 400, 93, 95, 96, 97, 401, 30, 101, 102, 103, 402, 94, 104, 105,
			106, 403};
	/**
	 * Unit ids, not kinds, that are left out of the sell list.
	 */
	private int[] equipFilterTypes = {0, 31, 63};
	/**
	 * Selected stat row, 0 to 3. It also selects the line of descriptionLines shown under the
	 * rows, and it is the index passed to addStat.
	 */
	private int statRow;
	/**
	 * Four rows of {current value, base value}. The array is rebuilt after every point spent,
	 * because the page draws these cached numbers, not live ones.
	 */
	private int[][] statTable = new int[0][];
	private ItemStack[] itemList;
	/**
	 * Index of the item in the top-left cell. handleGridKey moves it in steps of gridCols.
	 */
	private int gridScroll;
	private int itemIndex;
	/**
	 * Grid size of the page drawn last. paint sets it each frame, and handleGridKey reads it for
	 * row moves and scrolling.
	 */
	private int gridRows;
	private int gridCols;
	/**
	 * Focus is on the sub tabs above the grid rather than on the grid itself. Both the inventory
	 * and storage pages start here.
	 */
	private boolean onTabBar = true;
	/**
	 * Focus is on the equipment panel. The info box then shows the item in equipSlot instead of
	 * the grid item.
	 */
	private boolean inDetail;
	/**
	 * Selected sub tab. In the inventory, 0 lists items and 1 lists the training sets. In storage,
	 * 0 is deposit and 1 is withdraw.
	 */
	private int subTab;
	/**
	 * Screen position of the selected cell. It is written while the grid, the equipment panel or
	 * the skill slots are drawn, and popups are placed from it, so a popup must be drawn after
	 * those.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Selected equipment row, 0 to equipSlots().length - 1.
	 */
	private int equipSlot;
	/**
	 * Tasks on the current task page: Database.listTasks(true) for page 0 and listTasks(false) for
	 * page 1.
	 */
	private Task[] mapTasks;
	/**
	 * First of the eight visible task rows. selectedEntry is the selected task.
	 */
	private int scrollList;
	private int selectedEntry;
	/**
	 * pageIndex is the task page. listEmpty set to true means focus is on the page tabs, not on
	 * the list.
	 */
	private int pageIndex;
	private boolean listEmpty;
	/**
	 * Selected settings row. subMenuOpen means the auto-potion slider has focus.
	 */
	private int menuIndex;
	private boolean subMenuOpen;
	/**
	 * Settings rows. Their order matches the menuIndex branches in handleKey, and row 2 gets the
	 * music state appended when drawn.
	 */
	private String[] settingNames = {"\u7ee7\u7eed\u6e38\u620f", "\u4e2a\u4eba\u7edf\u8ba1", "\u6e38\u620f\u97f3\u4e50\uff1a",
			"\u81ea\u52a8\u559d\u836f\u9650\u5236", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e",
			"\u8fd4\u56de\u4e3b\u83dc\u5355"};
	/**
	 * Seven (x, y) pairs, one per skill index. Skills 0 to 2 form a column at x 44, skills 3 to 5
	 * a column at x 100, and skill 6 sits below at (72, 161). length >> 1 gives the slot count 7,
	 * and length >> 2 gives the column height 3 used by left and right moves.
	 */
	private int[] skillSlotPos = {44, 56, 44, 91, 44, 126, 100, 56, 100, 91, 100, 126, 72, 161};
	/**
	 * Top-left corners of the four slotIcon images drawn between the skill slots.
	 */
	private int[] iconPos = {50, 80, 50, 115, 106, 80, 106, 115};
	private int skillSelected;
	private int helperSelected;
	/**
	 * Selected skill of the selected helper. helperListOpen means focus is on that skill row
	 * rather than on the helper row.
	 */
	private int helperSkillSel;
	private boolean helperListOpen;
	/**
	 * Animation group of the helper portrait, helperSelected * 2 + 1. animStep is its current
	 * frame and animFrameCount is the number of frames in that group.
	 */
	private int cursorPos;
	private int animStep;
	private int animFrameCount;
	private String infoText;
	/**
	 * depositMode and withdrawMode give the storage direction, and buyMode and sellMode give the
	 * shop direction. confirmMode shows the quantity picker.
	 */
	private boolean depositMode;
	private boolean withdrawMode;
	private boolean buyMode;
	private boolean sellMode;
	private boolean confirmMode;
	/**
	 * Quantity in the picker. It runs from 0 up to 1000 when buying and up to the stack size
	 * otherwise. Confirming 0 does nothing.
	 */
	private int quantity;
	/**
	 * Pixel width of the drawn quantity, used to place the right arrow.
	 */
	private int quantityWidth;
	/**
	 * quantityChanged moves one arrow outward for one frame, and quantityDown says which arrow.
	 */
	private boolean quantityChanged;
	private boolean quantityDown;
	public String[] logLines;
	/**
	 * Labels for the counts of grades 0 to 4, indexed like hero.ratingCounts.
	 */
	private String[] ratingLabels = {"S \u7ea7\u8bc4\u4ef7\u6b21\u6570", "A \u7ea7\u8bc4\u4ef7\u6b21\u6570",
			"B \u7ea7\u8bc4\u4ef7\u6b21\u6570", "C \u7ea7\u8bc4\u4ef7\u6b21\u6570", "D \u7ea7\u8bc4\u4ef7\u6b21\u6570"};
	private int featureIndex;
	private int chestIndex;
	/**
	 * Labels for hero.progressCounts, with the same index.
	 */
	private String[] featureLabels = {"\u5730\u56fe\u63a2\u7d22\u5ea6", "\u4e3b\u89d2\u6b7b\u4ea1\u6b21\u6570",
			"\u7cbe\u82f1\u602a\u7269\u51fb\u6740\u6570", "BOSS\u51fb\u6740\u6570"};
	/**
	 * First visible row of the statistics page. achScroll is the first visible achievement row.
	 */
	private int featureScroll;
	private int achScroll;
	private int achIndex;
	/**
	 * Selected save slot, 0 to 2.
	 */
	public int confirmIndex;
	private char[] rollingText;
	/**
	 * While busy is set, a rolling text box is drawn over any page. spinnerFrame cycles from 0 to
	 * 3.
	 */
	private boolean busy;
	private int spinnerFrame;
	private char[] challengeText;
	private Sprite titleSprite;
	private int pageStart;
	private int pageEnd;
	/**
	 * Selected community row, 0 to communityLabels.length - 1.
	 */
	private int communityIndex;
	private String[] communityLabels;
	private String[] loadedLabels;
	private int[] loadedIds;

	/**
	 * Returns true when every active skill (category 0) has reached its max rank (levels[1]). It is also
	 * true when there are no such skills. skills must be at least as long as skillRanks.
	 */
	private static boolean everyActiveSkillMaxed() {
		SkillInfo[] skills = GameData.hero.skills;
		int[] ranks = GameData.hero.skillRanks;
		for (int i = 0, n = ranks.length; i < n; i++)
			if (skills[i].levels[0] == 0 && ranks[i] < skills[i].levels[1])
				return false;

		return true;
	}

	/**
	 * Same test as everyActiveSkillMaxed, but for category 1 skills (levels[0] == 1). It is also
	 * true when there are none. After a skill reaches its max rank, it decides whether an
	 * achievement counter is raised.
	 */
	private static boolean everyPassiveSkillMaxed() {
		SkillInfo[] skills = GameData.hero.skills;
		int[] ranks = GameData.hero.skillRanks;
		for (int i = 0, n = ranks.length; i < n; i++)
			if (skills[i].levels[0] == 1 && ranks[i] < skills[i].levels[1])
				return false;

		return true;
	}

	/**
	 * Creates the minimap view on first use and points it at the current map. When the table has
	 * no entry for the map, minimapEntry becomes null and setMap is skipped, so the view keeps the
	 * map it was last given.
	 */
	public final void refreshMinimap() {
		if (minimapView == null)
			minimapView = new Minimap();
		// Hashtable keys are compared with equals, so a new Integer finds the entry stored under
		// the same id.
		this.minimapEntry = (MinimapEntry) this.minimapTable.get(new Integer(GameData.currentMap.mapId));
		if (this.minimapEntry == null)
			return;
		this.minimapView.setMap(this.minimapEntry.name, this.minimapEntry.areas);
	}

	/**
	 * Opens the minimap page directly, without the tab bar or slide-in. Nothing happens while the
	 * hero is locked or a battle event is pending, and a status value below 140 only shows a
	 * message.
	 */
	public final void openMap() {
		if (GameData.hero.isLocked())
			return;

		if (GameData.battleManager.pendingEvent != null)
			return;

		if (GameData.getStatus("progess") < 140) {
			GameData.battleManager.dialog.showText("\u5f53\u524d\u8fd8\u4e0d\u80fd\u4f7f\u7528\u3002");
			return;
		}
		refreshMinimap();
		this.active = true;
		this.state = 18;
	}

	/**
	 * Reads the minimap table. The format is a short count, then for each entry a short id, a UTF
	 * name, a byte area count and that many Rect records. Any exception is printed and ends the
	 * read. Entries read before it stay in the table.
	 */
	private void loadMinimap() {
		try {
			DataInputStream in = GameUtils.openDataStream("/minimap");

			short count = in.readShort();

			// Records are read strictly in file order, so the layout here must match the data byte
			// for byte.
			for (int i = 0; i < count; i++) {
				MinimapEntry entry = new MinimapEntry();
				entry.id = in.readShort();
				entry.name = in.readUTF();
				entry.areas = new Rect[in.readByte()];

				for (int j = 0, k = entry.areas.length; j < k; j++) {
					entry.areas[j] = new Rect();
					entry.areas[j].read(in);
				}

				// An entry with an id already in the table replaces the earlier one.
				minimapTable.put(new Integer(entry.id), entry);
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pulls itemIndex back into the list after the list shrinks, scrolls up one row if the index
	 * moved above gridScroll, and refreshes selectedItem. For example, a list that shrinks from 8
	 * to 7 items with index 7 moves the index to 6. An empty list leaves itemIndex at -1 and
	 * selectedItem null.
	 */
	private void clampSelection() {
		if (this.itemIndex >= this.itemList.length)
			this.itemIndex = this.itemList.length - 1;
		if (this.itemIndex < 0) {
			this.selectedItem = null;
			return;
		}
		if (this.itemIndex < this.gridScroll)
			this.gridScroll -= this.gridCols;
		this.selectedItem = this.itemList[this.itemIndex];
	}

	/**
	 * Loads every image, sprite and string the menu draws, then the minimap table. The loaded flag
	 * makes repeated calls do nothing. Two kinds of image are built here rather than taken from
	 * the cache: a 320-pixel strip and two 223-pixel columns made by tiling small pieces.
	 */
	public final void loadImages() {
		if (this.loaded)
			return;
		this.loaded = true;
		ImageCache cache = ImageCache.getInstance();

		progressImage = cache.getImage(58);
		Image strip = cache.getImage(76);
		// The buffer is 320 wide and as tall as the source is wide, because each copy is drawn
		// rotated by TRANS_ROT90 (5).
		scrollBarBuffer = Image.createImage(320, strip.getWidth());
		Graphics g = scrollBarBuffer.getGraphics();

		// width / piece height + 1 copies cover the whole width. For a 16-pixel piece that is 320
		// / 16 + 1 = 21 copies.
		for (int i = 0, n = scrollBarBuffer.getWidth() / strip.getHeight() + 1; i < n; i++)
			g.drawRegion(strip, 0, 0, strip.getWidth(), strip.getHeight(), 5, i * strip.getHeight(), 0, 0);

		// The cache slot is cleared after tiling. Later code reads only the tiled buffer.
		cache.images[76] = null;
		panelBackground = cache.getImage(93);
		shadowImage = cache.getImage(92);
		bannerImage = cache.getImage(75);
		tabBackground = cache.getImage(73);
		leftArrow = cache.getImage(80);
		rightArrow = cache.getImage(81);
		headerImage = cache.getImage(189);
		headerFill = cache.getImage(78);

		// Tile the border pieces into full-height columns
		Image column = Image.createImage(headerFill.getHeight(), 223);
		g = column.getGraphics();

		// Each copy is rotated by TRANS_ROT270 (6), so the piece's width runs down the column.
		// height / width + 1 copies fill all 223 rows, for example 223 / 16 + 1 = 14 copies for a
		// 16-pixel piece.
		for (int i = 0, n = column.getHeight() / headerFill.getWidth() + 1; i < n; i++)
			g.drawRegion(headerFill, 0, 0, headerFill.getWidth(), headerFill.getHeight(), 6, 0, i * headerFill.getWidth(), 0);

		// From here on, headerFill (and headerFillRight below) refer to the tiled columns, not to
		// the cached pieces.
		headerFill = column;
		cache.images[78] = null;
		buttonImage = cache.getImage(82);
		headerFillRight = cache.getImage(79);

		column = Image.createImage(headerFillRight.getHeight(), 223);
		g = column.getGraphics();

		for (int i = 0, n = column.getHeight() / headerFillRight.getWidth() + 1; i < n; i++)
			g.drawRegion(headerFillRight, 0, 0, headerFillRight.getWidth(), headerFillRight.getHeight(), 6, 0, headerFillRight.getWidth() * i, 0);

		headerFillRight = column;
		cache.images[79] = null;
		panelImage = cache.getImage(72);
		cache.getImage(89);
		cache.getImage(88);
		sideIcons = new Image[4];

		// Four side icons from slots 84 to 87, one per equipment row in drawEquipPanel and
		// matching sideLabels.
		for (short index = 0; index < sideIcons.length; index++)
			sideIcons[index] = cache.getImage(index + 84);

		slotIcon = cache.getImage(94);
		checkImage = cache.getImage(90);
		progressStrip = cache.getImage(151);
		progressFill = cache.getImage(152);
		cache.getImage(154);
		progressCap = cache.getImage(153);
		frameImage = cache.getImage(99);
		emptyStarImage = cache.getImage(100);
		selectedHelperIcon = cache.getImage(106);
		helperIcon = cache.getImage(107);
		barImage = cache.getImage(104);
		barMarker = cache.getImage(105);
		helperSkillIcons = cache.getImage(173);
		activeBadge = cache.getImage(175);
		// Each card sprite gets its direction before reset, so it starts in that direction.
		shakeEffect = new Sprite((short) 51);
		shakeEffect.reset();
		cardEffectA = new Sprite((short) 77);
		cardEffectA.reset();
		cardEffectB = new Sprite((short) 77);
		cardEffectB.direction = 1;
		cardEffectB.reset();
		cardEffectC = new Sprite((short) 77);
		cardEffectC.direction = 2;
		cardEffectC.reset();
		cardEffectD = new Sprite((short) 77);
		cardEffectD.direction = 3;
		cardEffectD.reset();
		lockImage = cache.getImage(138);
		tabIcon = cache.getImage(145);
		mapMarkers = new Sprite((short) 79);
		numberImage = cache.getImage(168);
		checkmarkImage = cache.getImage(171);
		selectedBadge = cache.getImage(170);

		StringTable strings = StringTable.getInstance();
		// One name per helper sprite id, taken from string 108 onward. drawHelpers shows the
		// selected helper's name.
		helperNames = new String[HiredHelper.spriteIds.length];

		for (int i = 0; i < helperNames.length; i++)
			helperNames[i] = new String(strings.getString((short) (i + 108)));

		// Six action slots. The skill hotkey submenu uses the most, five.
		actionCodes = new int[6];
		sideLabels = new String[4];

		for (int i = 0; i < sideLabels.length; i++)
			sideLabels[i] = new String(strings.getString((short) (i + 22)));

		subtitles = new String[2];

		for (int i = 0; i < subtitles.length; i++)
			subtitles[i] = new String(strings.getString((short) (i + 26)));

		footerLabels = new String[2];

		for (int i = 0; i < footerLabels.length; i++)
			footerLabels[i] = new String(strings.getString((short) (i + 98)));

		// Strings 18 to 21, one description per stat row, indexed by statRow.
		descriptionLines = new char[4][];

		for (short id = 18; id < 22; id++)
			descriptionLines[id - 18] = strings.getString(id);

		rollingText = strings.getString((short) 102);
		levelText = strings.getString((short) 15);
		// Seven tab captions in tab order. Entry 5 is then replaced with a literal caption, while
		// tabLabelF keeps string 5.
		tabLabels = new char[7][];
		tabLabelA = strings.getString((short) 0);
		tabLabels[0] = tabLabelA;
		tabLabelB = strings.getString((short) 1);
		tabLabels[1] = tabLabelB;
		tabLabelC = strings.getString((short) 2);
		tabLabels[2] = tabLabelC;
		tabLabelD = strings.getString((short) 3);
		tabLabels[3] = tabLabelD;
		tabLabelE = strings.getString((short) 4);
		tabLabels[4] = tabLabelE;
		tabLabelF = strings.getString((short) 5);
		tabLabels[5] = tabLabelF;
		tabLabels[5] = "\u6210\u5c31".toCharArray();
		tabLabelG = strings.getString((short) 6);
		tabLabels[6] = tabLabelG;
		baseLabel0 = strings.getString((short) 11);
		baseLabel1 = strings.getString((short) 12);
		baseLabel2 = strings.getString((short) 13);
		baseLabel3 = strings.getString((short) 14);
		statLabel0 = strings.getString((short) 7);
		statLabel1 = strings.getString((short) 8);
		statLabel2 = strings.getString((short) 9);
		statLabel3 = strings.getString((short) 10);
		levelLabel = strings.getString((short) 16);
		hpLabel = strings.getString((short) 17);
		skillTitle = strings.getString((short) 41);
		helperInfoMiddle = strings.getString((short) 43);
		helperInfoBottom = strings.getString((short) 44);
		helperInfoTop = strings.getString((short) 45);
		idleLabel = strings.getString((short) 46);
		deployedLabel = strings.getString((short) 47);
		buyTitle = strings.getString((short) 48);
		sellTitle = strings.getString((short) 49);
		buyPrompt = strings.getString((short) 50);
		sellPrompt = strings.getString((short) 51);
		upgradeTitle = strings.getString((short) 52);
		upgradeLabels = new String[5];

		for (int idx = 0; idx < 5; idx++)
			upgradeLabels[idx] = new String(strings.getString((short) (idx + 53)));

		upgradeCost = strings.getString((short) 58);
		upgradeA = strings.getString((short) 59);
		upgradeB = strings.getString((short) 60);
		achTitle = strings.getString((short) 61);
		descTitle = strings.getString((short) 62);
		rewardTitle = strings.getString((short) 63);
		statsTitle = strings.getString((short) 64);
		saveTitle = strings.getString((short) 130);
		titleChars = strings.getString((short) 31);
		subtitleChars = strings.getString((short) 32);
		infoTitle = strings.getString((short) 33);
		strings.getString((short) 34);
		communityLabels = new String[3];

		for (int i = 0; i < communityLabels.length; i++)
			communityLabels[i] = new String(strings.getString((short) (i + 104)));

		// The minimap table is read last. refreshMinimap finds nothing until this has run.
		loadMinimap();
	}

	/**
	 * Draws a 20-pixel dialog frame with tabIcon at its left corner and a mirrored copy at the
	 * right corner.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h) {
		DialogBox.drawFrame(g, x, y, w, 20);
		g.drawImage(tabIcon, x + 3, y - 1, 24);
		GameUtils.drawRegionClipped(g, tabIcon, 0, 0, tabIcon.getWidth(), tabIcon.getHeight(), 2, x + w - 3, y - 1, 0);
	}

	/**
	 * Draws one frame and returns true, or returns false while inactive. The tab bar comes first,
	 * then the slide-in, then the page for state. The busy box, the cursor animation and the
	 * overlay are handled only on page frames, because the first two cases return early.
	 */
	public final boolean paint(Graphics g) {
		if (!this.active)
			return false;
		// Opening animation of the tab bar. openingFrame is raised before drawing, so the bar's
		// top is at 210, 180 and then 150. After that it rests at 140.
		if (this.closing) {
			if (this.opening) {
				this.openingFrame++;
				drawCaptionBar(g, 240 - this.openingFrame * 30);
				if (this.openingFrame >= 3)
					this.opening = false;
				return true;
			}
			drawCaptionBar(g, 140);
			GameData.mainState.drawSoftKeys(g, "\u786e\u5b9a", null, "\u8fd4\u56de");
			return true;
		}
		// The panel is centred on x 160: frame 1 draws x 120 and width 80, frame 2 x 80 and width
		// 160, frame 3 x 40 and width 240. The full page appears on the next frame.
		if (this.transitionIn) {
			this.transitionFrame++;
			drawPanel(g, 160 - this.transitionFrame * 40, 9, this.transitionFrame * 80, 225);
			if (this.transitionFrame >= 3)
				this.transitionIn = false;
			return true;
		}
		switch (this.state) {
		case 0: {
			// Stats page: level and HP at the top, four stat rows with a plus button each, the
			// description of the selected row and the unspent points.
			Hero player = GameData.hero;
			drawBackground(g);
			drawBox(g, 126, 136, 164, 71);
			g.setColor(9987400);
			g.setColor(10118216);
			g.fillRect(27, 25, 66, 66);
			g.setColor(1845330);
			g.fillRect(30, 28, 60, 60);

			GameUtils.drawImageClipped(g, progressImage, 30, 28, 55, 10, 59, 59);

			this.fontRenderer.drawChars(g, levelLabel, 127, 26);
			this.fontRenderer.drawOutlined(g, "" + player.level, 157, 26, 0, 16777215, 0);

			// The bar is as wide as the HP text plus 4, and the green part is that width scaled by
			// currentHp / maxHealth in integer math. For example, a 36-pixel text gives a 40-pixel
			// bar, and 50 of 200 HP fills 10 pixels.
			String hpText = new StringBuffer().append(player.currentHp).append("/").append(player.maxHealth).toString();

			g.setColor(9987400);
			this.fontRenderer.drawChars(g, hpLabel, 183, 26);
			int barWidth = this.fontRenderer.measureString(hpText) + 4;
			g.setColor(8419445);
			g.fillRect(213, 30, barWidth, 6);
			g.setColor(65280);
			g.fillRect(213, 30, barWidth * player.currentHp / player.maxHealth, 6);
			this.fontRenderer.drawOutlined(g, hpText, 213, 26, 0, 16777215, 0);

			int y = 45;
			g.setColor(9987400);
			// Pairs of (stat name, base value name) per row
			char[][] attrLabels = {this.statLabel0, this.baseLabel0, this.statLabel1, this.baseLabel1,
					this.statLabel2, this.baseLabel2, this.statLabel3, this.baseLabel3};

			for (int row = 0; row < 4; row++) {
				// Only the selected row gets the highlight and the cursor, and its plus button is
				// lit only while statPoints is above 0.
				if (row == this.statRow) {
					g.setColor(7463093);
					g.fillRect(145, y - 2, 160, 15);
					int toggleY = y - 3;

					if (GameData.hero.statPoints > 0)
						drawToggle(g, 127, toggleY, true);
					else
						drawToggle(g, 127, toggleY, false);
					// Sprite.draw is given negated screen coordinates, as everywhere in this
					// class.
					this.shakeEffect.draw(g, -135, -(toggleY + 8));
				} else {
					drawToggle(g, 127, y - 3, false);
				}

				g.setColor(9987400);
				// Row r uses attrLabels[2r] as the stat name and attrLabels[2r + 1] as the
				// base-value name, and statTable[r] for the two numbers.
				this.fontRenderer.drawChars(g, attrLabels[row << 1], 145, y);
				this.fontRenderer.drawChars(g, attrLabels[(row << 1) + 1], 216, y);
				drawBox(g, 170, y, 26, 11);
				drawBox(g, 241, y, 30, 11);
				g.setColor(4209991);
				this.fontRenderer.drawString(g, new StringBuffer().append("").append(this.statTable[row][0]).toString(), 175, y, 0);
				this.fontRenderer.drawString(g, new StringBuffer().append("").append(this.statTable[row][1]).toString(), 246, y, 0);
				y += 19;
			}

			this.fontRenderer.drawColorTagText(g, this.descriptionLines[this.statRow], 134, 144, 148, 9987400);
			g.setColor(9987400);
			this.fontRenderer.drawCharsAnchored(g, this.levelText, 59, 125, 33);
			g.setColor(5121036);
			g.fillRect(40, 125, 39, 12);
			this.fontRenderer.drawOutlined(g, new StringBuffer().append("").append(player.statPoints).toString(), 59, 125, 17, 3866407, 5055242);
			drawSoftKeys(g, null, "\u589e\u52a0", "\u8fd4\u56de");
			break;
		}

		case 1:
			drawBackground(g);
			drawSubTabs(g, this.subtitles, 50, 32);

			// An empty list skips the info box, because itemList[itemIndex] would be out of range.
			if (this.itemList.length != 0) {
				ItemStack item;

				if (this.inDetail) {
					item = GameData.hero.itemAt(this.equipSlot);
				} else {
					item = this.itemList[this.itemIndex];
				}

				drawItemInfo(g, item, 25, 123);
			}

			// The grid size is set every frame, because handleGridKey reads these fields for row
			// moves.
			this.gridCols = 5;
			this.gridRows = 3;
			// The cursor is drawn in the grid only while focus is neither on the sub tabs nor on
			// the equipment panel.
			drawItemGrid(g, 50, 50, this.gridCols, this.gridRows, !this.onTabBar && !this.inDetail);
			drawEquipPanel(g, 187, 35);
			drawGoldBadge(g, 41, 118);
			// The popup is placed from cursorX and cursorY, which drawItemGrid or drawEquipPanel
			// wrote earlier in this same frame.
			if (this.popupOpen)
				drawItemPopup(g, this.popupChars, this.cursorX + 15, this.cursorY + 8);
			drawSoftKeys(g, null, "\u786e\u5b9a", "\u8fd4\u56de");
			break;

		case 2:
			drawTasks(g);
			break;

		case 3:
			drawSkills(g);
			break;

		case 4:
			drawHelpers(g);
			break;

		case 6:
			drawSettings(g);
			break;

		case 10:
			drawBackground(g);
			g.setColor(12556650);
			this.fontRenderer.drawTextBox(g, this.infoText, 30, 50, 280, 160, 2);
			drawSoftKeys(g, null, null, "\u8fd4\u56de");
			break;

		case 11:
			drawBackground(g);
			drawEquipPanel(g, 200, 30);
			// The shop uses a 6 by 3 grid for buying and a 4 by 5 grid for selling. Both modes may
			// not be set at once, or both grids are drawn.
			if (this.buyMode) {
				this.fontRenderer.drawChars(g, this.buyTitle, 48, 30);
				this.gridCols = 6;
				this.gridRows = 3;
				drawItemGrid(g, 45, 45, this.gridCols, this.gridRows, !this.inDetail);
			}

			if (this.sellMode) {
				this.fontRenderer.drawChars(g, this.sellTitle, 48, 30);
				this.gridCols = 4;
				this.gridRows = 5;
				drawItemGrid(g, 33, 45, this.gridCols, this.gridRows, !this.inDetail);
			}

			drawGoldBadge(g, 40, 115);
			// itemIndex must lie inside itemList here. The open methods and the key handlers keep
			// it there.
			if ((this.itemList != null) && (this.itemList.length > 0)) {
				ItemStack item = this.itemList[this.itemIndex];

				if (this.inDetail)
					item = GameData.hero.itemAt(this.equipSlot);
				drawItemInfo(g, item, 25, 115);
			}
			if (this.confirmMode)
				drawConfirmPrompt(g);

			if (this.buyMode)
				drawSoftKeys(g, null, "\u4e70\u5165", "\u53d6\u6d88");
			if (this.sellMode) {
				drawSoftKeys(g, null, "\u5356\u51fa", "\u53d6\u6d88");
			}
			break;

		case 12:
			drawChestReward(g);
			break;

		case 13:
			drawAchievements(g);
			break;

		case 14:
			drawStatistics(g);
			break;

		// Save (15) and load (16) draw the same slot list and differ only in their soft-key label
		// and in their keys.
		case 15:
			drawSaveSlots(g);
			drawSoftKeys(g, null, "\u4fdd\u5b58", "\u8fd4\u56de");
			break;

		case 16:
			drawSaveSlots(g);
			drawSoftKeys(g, null, "\u8bfb\u53d6", "\u8fd4\u56de");
			break;

		case 17:
			// Storage page: a 5 by 5 grid with deposit and withdraw sub tabs.
			drawBackground(g);
			drawSubTabs(g, this.footerLabels, 23, 32);
			this.gridCols = 5;
			this.gridRows = 5;
			drawItemGrid(g, 23, 50, this.gridCols, this.gridRows, !this.onTabBar && !this.inDetail);
			drawEquipPanel(g, 137, 28);
			drawGoldBadge(g, 35, 167);

			if (this.popupOpen)
				drawItemPopup(g, this.popupChars, this.cursorX + 15, this.cursorY + 8);

			if (this.confirmMode)
				drawConfirmPrompt(g);

			if (this.itemList.length != 0) {
				ItemStack item = this.itemList[this.itemIndex];

				if (this.inDetail) {
					item = GameData.hero.itemAt(this.equipSlot);
				}

				drawItemInfo(g, item, 27, 186);
				drawSoftKeys(g, null, "\u786e\u5b9a", "\u8fd4\u56de");
			}

			break;

		case 18:
			// Minimap page: a dark field with banner pieces at the four corners, the minimap
			// centred in it, the map title and a three-entry legend.
			drawBackground(g);

			g.setColor(3087641);
			g.fillRect(60, 55, 200, 130);
			g.drawImage(this.bannerImage, 60, 185, 36);
			GameUtils.drawRegionClipped(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(),
					5, 60, 55, 0);
			GameUtils.drawRegionClipped(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(),
					3, 260, 55, 24);
			GameUtils.drawRegionClipped(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(),
					2, 260, 185, 40);

			// Subtracting half of the map's pixel size centres it on the point (160, 120).
			this.minimapView.render(g, this.minimapEntry, 160 - (this.minimapView.getPixelWidth() >> 1), 120 - (this.minimapView.getPixelHeight() >> 1));

			g.setColor(0);
			// The map title is skipped while the hero can level up.
			if (!GameData.hero.canLevelUp()) {
				this.fontRenderer.drawString(g, GameData.mapTitle, 160, 40, 17);
			}

			// Legend: player position, boss, elite monster
			this.mapMarkers.animation.drawFrame(g, 0, 0, 50, 215, this.mapMarkers);
			this.fontRenderer.drawString(g, "\u4e3b\u89d2\u4f4d\u7f6e", 70, 200, 0);

			this.mapMarkers.animation.drawFrame(g, 1, 0, 140, 215, this.mapMarkers);
			this.fontRenderer.drawString(g, "BOSS", 160, 200, 0);

			this.mapMarkers.animation.drawFrame(g, 2, 0, 210, 215, this.mapMarkers);
			this.fontRenderer.drawString(g, "\u7cbe\u82f1\u602a", 230, 200, 0);

			drawSoftKeys(g, null, null, "\u8fd4\u56de");
			break;

		case 19: {
			drawBackground(g);

			g.setColor(9987400);
			int y = 35;

			// Three community rows, 60 pixels apart, with the selected one highlighted.
			for (int row = 0; row < 3; row++) {
				if (row == this.communityIndex) {
					drawIconBar(g, 75, y - 3, 170, 36, 0, 7462580);
				}

				drawBox(g, 80, y, 160, 30);
				g.setColor(9987400);
				this.fontRenderer.drawString(g, this.communityLabels[row], 160, y + 10, 17);
				y += 60;
			}

			drawSoftKeys(g, "\u793e\u533a", null, "\u8fd4\u56de");
			break;
		}

		case 20:
			drawLoadingDots(g);
			break;

		case 21:
			drawTitleCard(g);
			drawSoftKeys(g, null, "\u6311\u6218", "\u8fd4\u56de");
			break;

		case 22:
			drawTitleCard(g);
			drawSoftKeys(g, "\u653e\u5f03", "\u6311\u6218", "\u8fd4\u56de");
			break;

		case 23:
			drawLoadingDots(g);
			break;

		case 24: {
			drawBackground(g);
			drawWindow(g, 27, 27, 284, 222);
			g.setColor(10776648);

			this.fontRenderer.drawCharsAnchored(g, this.saveTitle, 160, 47, 17);

			int y = 67;

			// Seven destination rows starting at listScrollTop. Rows past the end of the list are
			// drawn as empty boxes.
			for (int row = 0; row < 7; row++) {
				int localIndex = this.listScrollTop + row;
				if (this.listIndex == localIndex)
					drawIconBar(g, 42, y - 3, 260, 20, 0, 7462580);
				drawBox(g, 47, y, 250, 14);
				g.setColor(10776648);
				if (localIndex < this.listNames.length) {
					this.fontRenderer.drawString(g, this.listNames[localIndex], 160, y + 2, 17);
				}
				y += 21;
			}

			this.fontRenderer.drawScrollBar(g, 35, 70, 135, this.listIndex, this.listNames.length);
			drawSoftKeys(g, null, "\u786e\u5b9a", "\u8fd4\u56de");
			break;
		}

		default:
			break;
		}

		// Busy box. The length argument given to drawCentered grows by one each frame from
		// rollingText.length - 3, then wraps after four frames.
		if (this.busy) {
			DialogBox.drawFlatFrame(g, 110, 120, 100, 24);
			g.setColor(4208452);
			this.fontRenderer.drawCentered(g, this.rollingText, 0, this.rollingText.length - 3 + this.spinnerFrame, 160, 124);
			this.spinnerFrame++;
			if (this.spinnerFrame >= 4) {
				this.spinnerFrame = 0;
			}
		}

		// Keeps the cursor sprite looping. After a move-triggered run (direction 1) ends, it goes
		// back to direction 0.
		if (this.shakeEffect.isLastFrame()) {
			if (this.shakeEffect.direction == 1) {
				this.shakeEffect.direction = 0;
				this.shakeEffect.reset();
			}
			this.shakeEffect.restart();
		} else {
			this.shakeEffect.advanceFrame();
		}

		// The overlay is drawn last, on top of the page.
		if (GameData.overlay.isActive()) {
			GameData.overlay.draw(g);
		}

		return true;
	}

	/**
	 * Routes a key to the tab bar or to the page for state, and returns whether the menu took it.
	 * It returns false only while inactive. During the tab bar's rise or a slide-in it takes the
	 * key and does nothing.
	 */
	public final boolean handleKey(int key) {
		if (!this.active)
			return false;
		if (this.closing && this.opening || (!this.closing && this.active && this.transitionIn))
			return true;

		if (this.closing) {
			switch (key) {
			// From the tab bar, -7 leaves the menu entirely.
			case -7:
				this.active = false;
				this.closing = false;
				break;
			// Confirming a tab starts a slide-in and makes the tab number the page number. Each
			// page then gets the setup it needs before its first paint.
			case -6:
			case -5:
			case 53:
				this.transitionFrame = 0;
				this.transitionIn = true;
				this.closing = false;
				this.popupOpen = false;
				this.state = this.tabIndex;
				switch (this.state) {
				case 0:
					this.statRow = 0;
					// statTable is rebuilt from the hero so the page shows current values.
					this.statTable = new int[][] {{GameData.hero.attackStat(), GameData.hero.baseAttack}, {GameData.hero.defenseStat(), GameData.hero.baseDefense},
							{GameData.hero.speedStat(), GameData.hero.baseSpeed}, {GameData.hero.luckStat(), GameData.hero.baseLuck}};
					break;
				case 1:
					openInventory();
					break;
				case 2:
					this.scrollList = 0;
					this.selectedEntry = 0;
					this.pageIndex = 0;
					this.listEmpty = true;
					// The task page opens on page 0, with focus on the page tabs.
					this.mapTasks = Database.getInstance().listTasks(true);
					break;
				case 3:
					// When HiredHelper.hasProgressAbove110() is false, closing is set again, so
					// the tab bar stays and a message is shown.
					if (!HiredHelper.hasProgressAbove110()) {
						this.closing = true;
						GameData.battleManager.dialog.showText("\u60a8\u8fd8\u4e0d\u80fd\u4f7f\u7528\u8fd9\u4e2a\u7cfb\u7edf");
						break;
					}
					this.skillSelected = 0;
					break;
				case 4:
					// The helper tab is gated the same way, by hasProgressAbove120.
					if (!HiredHelper.hasProgressAbove120()) {
						this.closing = true;
						GameData.battleManager.dialog.showText("\u60a8\u8fd8\u4e0d\u80fd\u4f7f\u7528\u8fd9\u4e2a\u7cfb\u7edf");
						break;
					}
					this.helperListOpen = false;
					this.helperSelected = 0;
					this.helperSkillSel = 0;
					// Helper 0 uses animation group 1. The frame count is read from the active
					// helper's animation for that group.
					this.cursorPos = (this.helperSelected << 1) + 1;
					this.animStep = 0;
					this.animFrameCount = GameData.activeHelper.animation.getGroupSize(this.cursorPos);
					break;
				case 5:
					// Tab 5 opens page 13 (achievements), not a page numbered 5.
					this.state = 13;
					this.achScroll = 0;
					this.achIndex = 0;
					break;
				case 6:
					this.menuIndex = 0;
					break;
				default:
					break;
				}
				break;
			// Right and '6' move to the next tab, wrapping from the last tab back to 0. Left and
			// '4' do the reverse.
			case -4:
			case 54:
				if (this.tabIndex < this.tabLabels.length - 1) {
					this.tabIndex++;
					break;
				}
				this.tabIndex = 0;
				break;
			case -3:
			case 52:
				if (this.tabIndex > 0) {
					this.tabIndex--;
					break;
				}
				this.tabIndex = this.tabLabels.length - 1;
				break;
			default:
				break;
			}
			return true;
		}

		// Page keys, one case per state. On most pages -7 goes back to the tab bar by setting
		// closing.
		keys: switch (this.state) {
		case 0:
			switch (key) {
			case -7:
				this.closing = true;
				break;
			case -5:
			case 53:
				// Spending a point raises spentPoints, lowers statPoints and adds 1 to the
				// selected stat. statTable is then rebuilt so the page shows the new values.
				if (GameData.hero.statPoints == 0) {
					GameData.battleManager.dialog.showText("\u6ca1\u6709\u70b9\u6570");
					break;
				}
				GameData.hero.spentPoints++;
				GameData.hero.statPoints--;
				GameData.hero.addStat(this.statRow, 1);
				this.statTable = new int[][] {{GameData.hero.attackStat(), GameData.hero.baseAttack}, {GameData.hero.defenseStat(), GameData.hero.baseDefense},
						{GameData.hero.speedStat(), GameData.hero.baseSpeed}, {GameData.hero.luckStat(), GameData.hero.baseLuck}};
				break;
			case -2:
			case 56:
				// The row count comes from descriptionLines, which has four entries, one per stat
				// row.
				if (this.statRow < this.descriptionLines.length - 1) {
					this.statRow++;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			case -1:
			case 50:
				if (this.statRow > 0) {
					this.statRow--;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			default:
				break;
			}
			break;

		case 1:
			// Inventory keys go, in order, to the popup, then the equipment panel, then the sub
			// tabs, then the grid.
			if (this.popupOpen) {
				handlePopupKey(key);
				break;
			}
			if (this.inDetail) {
				switch (key) {
				case -7:
					this.inDetail = false;
					break;
				case -6:
				case -5:
				case 53: {
					// Popup for the equipped item in equipSlot. Upgradeable kinds (1 to 4, 6, 7)
					// get the upgrade entry (code 0) until isBranchDone, then code 13 and the
					// close entry (code 4). For an unfinished weapon the codes are {0, 13, 4} and
					// the popup is 48 pixels high. Kind 10 and an empty slot open nothing.
					this.selectedItem = GameData.hero.itemAt(this.equipSlot);
					ItemStack item = this.selectedItem;
					StringTable strings = StringTable.getInstance();

					if (item != null && item.unit.kind != 10) {
						this.pendingMessage = null;
						int kind = item.unit.kind;
						this.popupOpen = true;
						this.actionIndex = 0;

						StringBuffer message = new StringBuffer();
						int count = 0;

						switch (kind) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
							if (!item.isBranchDone()) {
								strings.appendString((short) 88, message);
								message.append(' ');
								this.actionCodes[0] = 0;
								count++;
							}
							break;
						case 9:
							this.popupOpen = false;
							// break keys leaves handleKey before any popup is built, so kind 9
							// opens nothing.
							break keys;
						default:
							break;
						}

						strings.appendString((short) 120, message);
						message.append(' ');
						this.actionCodes[count] = 13;
						count++;

						strings.appendString((short) 30, message);
						this.actionCodes[count] = 4;
						count++;
						this.actionCount = count;
						this.popupChars = message.toString().toCharArray();
						this.popupHeight = this.actionCount << 4;
						this.popupWidth = this.fontRenderer.getCharWidth() << 1;
					}
					break;
				}
				case -4:
				case 54:
					this.inDetail = false;
					// Moving right from the panel returns focus to the grid and steps the grid
					// selection forward one.
					if (this.itemIndex < this.itemList.length - 1)
						this.itemIndex++;
					break;
				case -3:
				case 52:
					this.inDetail = false;
					break;
				case -2:
				case 56:
					// equipSlot walks the equipment slots returned by equipSlots, which
					// drawEquipPanel draws as four rows.
					if (this.equipSlot < GameData.hero.equipSlots().length - 1) {
						this.equipSlot++;
						this.shakeEffect.direction = 1;
						this.shakeEffect.reset();
					}
					break;
				case -1:
				case 50:
					if (this.equipSlot > 0) {
						this.equipSlot--;
						this.shakeEffect.direction = 1;
						this.shakeEffect.reset();
					}
					break;
				default:
					break;
				}
				break;
			}
			if (this.onTabBar) {
				switch (key) {
				case -7:
					this.closing = true;
					break;
				case -5:
				case -2:
				case 53:
				case 56:
					// Confirm or down from the sub tabs enters the grid at index 0, but only when
					// the list has items.
					this.itemIndex = 0;
					if ((this.itemList != null) && (this.itemList.length != 0)) {
						this.selectedItem = this.itemList[this.itemIndex];
						this.onTabBar = false;
					}
					break;
				case -4:
				case 54:
					// With two sub tabs, left and right both flip between them. Index and scroll
					// are reset first, then the list is rebuilt from source 0 (items) or 3
					// (training sets).
					this.subTab = (this.subTab == 0 ? 1 : 0);
					this.itemIndex = 0;
					this.gridScroll = 0;

					if (this.subTab == 0)
						buildItemList(0);
					else
						buildItemList(3);
					break;
				case -3:
				case 52:
					this.subTab = (this.subTab == 1 ? 0 : 1);
					this.itemIndex = 0;
					this.gridScroll = 0;

					if (this.subTab == 0)
						buildItemList(0);
					else
						buildItemList(3);
					break;
				default:
					break;
				}
				break;
			}
			// Moving right off the last column jumps to the equipment slots
			if (!this.inDetail && (this.itemIndex % 5 == 4 || this.itemIndex == this.itemList.length - 1) && (key == -4 || key == 54)) {
				this.inDetail = true;
				this.equipSlot = 0;
				break;
			}

			switch (key) {
			case -7:
				this.closing = true;
				break;
			case -6:
			case -5:
			case 53: {
				// Popup for the grid item. Kind 0 gets use (5). Equipment kinds get equip (2) and,
				// until finished, upgrade (0). Give to helper (6) is added unless the kind is 5 or
				// the item grantsEffect. The close entry (4) always comes last. For example, a
				// potion gives {5, 6, 4} and an unfinished sword gives {2, 0, 6, 4}.
				this.selectedItem = this.itemList[this.itemIndex];
				ItemStack item = this.itemList[this.itemIndex];
				StringTable strings = StringTable.getInstance();

				if (item != null && item.unit.kind != 10) {
					this.pendingMessage = null;
					int kind = item.unit.kind;
					this.popupOpen = true;
					this.actionIndex = 0;

					StringBuffer message = new StringBuffer();
					int count = 0;

					switch (kind) {
					case 0:
						strings.appendString((short) 28, message);
						message.append(' ');
						this.actionCodes[0] = 5;
						count++;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 6:
					case 7:
						strings.appendString((short) 29, message);
						message.append(' ');
						this.actionCodes[0] = 2;
						count++;
						if (!item.isBranchDone()) {
							strings.appendString((short) 88, message);
							message.append(' ');
							this.actionCodes[1] = 0;
							count++;
						}
						break;
					case 9:
						this.popupOpen = false;
						break keys;
					default:
						break;
					}

					if (kind != 5 && !item.grantsEffect()) {
						strings.appendString((short) 35, message);
						message.append(' ');
						this.actionCodes[count] = 6;
						count++;
					}
					strings.appendString((short) 30, message);
					this.actionCodes[count] = 4;
					count++;
					this.actionCount = count;
					this.popupChars = message.toString().toCharArray();
					this.popupHeight = this.actionCount << 4;
					this.popupWidth = this.fontRenderer.getCharWidth() << 1;
				}
				break;
			}
			default:
				handleGridKey(key);
				break;
			}
			break;

		case 2:
			// -7 returns to the tab bar even while focus is on the page tabs.
			if (key == -7) {
				this.closing = true;
				break;
			}
			// While focus is on the page tabs, right and left load the other task page and down
			// enters the list, if it has any tasks.
			if (this.listEmpty) {
				switch (key) {
				case -4:
				case 54:
					this.pageIndex = 1;
					this.mapTasks = Database.getInstance().listTasks(false);
					break;
				case -3:
				case 52:
					this.pageIndex = 0;
					this.mapTasks = Database.getInstance().listTasks(true);
					break;
				case -2:
				case 56:
					if (this.mapTasks.length > 0)
						this.listEmpty = false;
					break;
				default:
					break;
				}
				break;
			}
			switch (key) {
			case -2:
			case 56:
				if (this.selectedEntry < this.mapTasks.length - 1)
					this.selectedEntry++;
				break;
			case -1:
			case 50:
				if (this.selectedEntry > 0) {
					this.selectedEntry--;
					break;
				}
				// Up from the first task moves focus back to the page tabs.
				this.listEmpty = true;
				break;
			default:
				break;
			}

			// Keeps the selection in the eight-row window. For example, selectedEntry 8 with
			// scrollList 0 moves scrollList to 1.
			if (this.selectedEntry < this.scrollList)
				this.scrollList = this.selectedEntry;
			if (this.selectedEntry - this.scrollList >= 8) {
				this.scrollList++;
			}
			break;

		case 3:
			if (this.popupOpen) {
				switch (key) {
				case -7:
					this.popupOpen = false;
					this.popupChars = null;
					break;
				case -6:
				case -5:
				case 53: {
					SkillInfo[] skills = GameData.hero.skills;
					int[] ranks = GameData.hero.skillRanks;
					int[] slots = GameData.hero.skillSlots;

					// Runs the highlighted skill action. Most actions fall through to the
					// popupOpen = false below. The ones that break keys keep the popup open.
					switch (this.actionCodes[this.actionIndex]) {
					case 7: {
						short maxRank = skills[this.skillSelected].levels[1];
						// At max rank only a message is shown. The inner break still reaches the
						// code that closes the popup.
						if (ranks[this.skillSelected] >= maxRank) {
							GameData.battleManager.dialog.showText("\u5df2\u7ecf\u662f\u6700\u9ad8\u7b49\u7ea7");
							break;
						}
						if (GameData.hero.skillPoints == 0) {
							GameData.battleManager.dialog.showText("\u6280\u80fd\u70b9\u4e0d\u8db3");
							// With no skill points the message is shown and break keys leaves the
							// popup open.
							break keys;
						}

						GameData.hero.skillPoints--;
						GameData.hero.skillsLearned++;
						// The per-tree spent counter is indexed by GameData.weaponType, the same
						// index drawSkills uses for the highlighted tree tab. Prerequisite checks
						// compare against this counter.
						GameData.hero.treePoints[GameData.weaponType]++;
						GameData.hero.learnSkill(this.skillSelected);

						// ranks is read again after learnSkill to choose between the max-rank
						// message and the new-rank message.
						if (ranks[this.skillSelected] >= maxRank) {
							GameData.battleManager.dialog.showText(new StringBuffer().append(skills[this.skillSelected].title)
									.append("\u5347\u5230\u6700\u9ad8\u7b49\u7ea7").toString());
						} else {
							GameData.battleManager.dialog.showText(new StringBuffer().append(skills[this.skillSelected].title)
									.append("\u5347\u5230").append(ranks[this.skillSelected]).append("\u7ea7").toString());
						}

						GameData.hero.refreshSkills();
						// When a skill reaches max rank, an active skill sets
						// AchievementManager.bossKills to 1 and a passive skill sets wave to 1.
						// scrolls or level is raised only when every skill of that category is
						// maxed.
						if (ranks[this.skillSelected] >= maxRank) {
							if (skills[this.skillSelected].levels[0] == 0) {
								AchievementManager.getInstance().bossKills = 1;
								if (everyActiveSkillMaxed())
									AchievementManager.getInstance().scrolls++;
							}
							if (skills[this.skillSelected].levels[0] == 1) {
								AchievementManager.getInstance().wave = 1;
								if (everyPassiveSkillMaxed())
									AchievementManager.getInstance().level++;
							}
						}
						break;
					}
					case 8: {
						// Offer the four hotkey slots
						StringTable strings = StringTable.getInstance();
						this.pendingMessage = null;
						this.popupOpen = true;
						this.actionIndex = 0;

						StringBuffer buffer = new StringBuffer();

						strings.appendString((short) 37, buffer);
						buffer.append(' ');
						this.actionCodes[0] = 9;
						strings.appendString((short) 38, buffer);
						buffer.append(' ');
						this.actionCodes[1] = 10;
						strings.appendString((short) 39, buffer);
						buffer.append(' ');
						this.actionCodes[2] = 11;
						strings.appendString((short) 40, buffer);
						buffer.append(' ');
						this.actionCodes[3] = 12;
						strings.appendString((short) 30, buffer);
						this.actionCodes[4] = 4;
						this.actionCount = 5;
						this.popupChars = buffer.toString().toCharArray();
						this.popupHeight = this.actionCount << 4;
						this.popupWidth = this.fontRenderer.getCharWidth() << 1;
						// break keys skips the popupOpen = false below, so the hotkey submenu
						// replaces the action list on screen.
						break keys;
					}
					// Codes 9 to 12 put the selected skill into hotkey slot 0 to 3, and
					// refreshSkills then applies the slots.
					case 9:
						slots[0] = this.skillSelected;
						GameData.hero.refreshSkills();
						break;
					case 10:
						slots[1] = this.skillSelected;
						GameData.hero.refreshSkills();
						break;
					case 11:
						slots[2] = this.skillSelected;
						GameData.hero.refreshSkills();
						break;
					case 12:
						slots[3] = this.skillSelected;
						GameData.hero.refreshSkills();
						break;
					// Shows the skill's description at its current rank.
					case 13: {
						SkillInfo entry = GameData.hero.skills[this.skillSelected];
						int skillLevel = GameData.hero.skillRanks[this.skillSelected];
						GameData.battleManager.dialog.showText(entry.describe(skillLevel));
						break;
					}
					default:
						break;
					}
					this.popupOpen = false;
					break;
				}
				case -2:
				case 56:
					if (this.actionIndex < this.actionCount - 1)
						this.actionIndex++;
					break;
				case -1:
				case 50:
					if (this.actionIndex > 0)
						this.actionIndex--;
					break;
				default:
					break;
				}
				break;
			}
			switch (key) {
			case -7:
				this.closing = true;
				break;
			case -5:
			// Confirm on a skill at rank 0 starts learning it. On a learned skill it opens the
			// action popup.
			case 53: {
				SkillInfo[] skills = GameData.hero.skills;
				int[] ranks = GameData.hero.skillRanks;

				String prompt = new StringBuffer().append("\u662f\u5426\u5b66\u4e60").append(skills[this.skillSelected].title).append("?").toString();
				if (ranks[this.skillSelected] == 0) {
					// With visible set, the skill is learned at once, without spending a point and
					// without checking its prerequisite.
					if (this.visible) {
						GameData.hero.skillsLearned++;
						GameData.hero.treePoints[GameData.weaponType]++;
						GameData.hero.learnSkill(this.skillSelected);
						GameData.battleManager.dialog.showText(new StringBuffer().append("\u4e60\u5f97\u6280\u80fd:")
								.append(GameData.hero.skills[this.skillSelected].title).toString());
						GameData.hero.refreshSkills();
						break;
					}
					// A negative effect type means the requirement is a number of points already
					// spent in the current tree. Otherwise it names a skill whose rank must reach
					// levels[2]. The actual learning happens in onConfirm under id 9, which spends
					// the point.
					int prerequisite = skills[this.skillSelected].getPrerequisite();
					short requirement = skills[this.skillSelected].levels[2];

					if (prerequisite < 0) {
						if (requirement > GameData.hero.treePoints[GameData.weaponType]) {
							GameData.battleManager.dialog.showText(new StringBuffer().append("\u9700\u8981\u5b66\u4e60").append(requirement)
									.append("\u70b9\u624d\u53ef\u4e60\u5f97\u6b64\u6280\u80fd").toString());
							break;
						}
						GameData.battleManager.dialog.showPromptNoDefault(prompt.toCharArray());
						GameData.battleManager.dialog.pendingState = 9;
						break;
					}

					if (ranks[prerequisite] < requirement) {
						GameData.battleManager.dialog.showText(new StringBuffer().append("\u6280\u80fd:").append(skills[prerequisite].title)
								.append("\u9700\u8981\u8fbe\u5230").append(requirement)
								.append("\u7ea7\u624d\u53ef\u4e60\u5f97").toString());
						break;
					}

					GameData.battleManager.dialog.showPromptNoDefault(prompt.toCharArray());
					GameData.battleManager.dialog.pendingState = 9;
					break;
				}

				// The action popup for a learned skill. Categories 0 and 2 get the hotkey entry
				// (code 8) and category 1 does not. All of them get raise (7), describe (13) and
				// close (4), so an active skill shows {8, 7, 13, 4}.
				SkillInfo selectedSkill = skills[this.skillSelected];
				StringTable strings = StringTable.getInstance();

				this.pendingMessage = null;
				this.popupOpen = true;
				this.actionIndex = 0;

				StringBuffer buffer = new StringBuffer();
				int idx = 0;

				switch (selectedSkill.levels[0]) {
				case 0:
				case 2:
					strings.appendString((short) 29, buffer);
					buffer.append(' ');
					this.actionCodes[0] = 8;
					idx++;
					break;
				default:
					break;
				}

				strings.appendString((short) 36, buffer);
				buffer.append(' ');
				this.actionCodes[idx] = 7;
				idx++;

				strings.appendString((short) 42, buffer);
				buffer.append(' ');
				this.actionCodes[idx] = 13;
				idx++;

				strings.appendString((short) 30, buffer);
				this.actionCodes[idx] = 4;
				idx++;

				this.actionCount = idx;
				this.popupChars = buffer.toString().toCharArray();
				this.popupHeight = this.actionCount << 4;
				this.popupWidth = this.fontRenderer.getCharWidth() << 1;
				break;
			}
			case -4:
			case 54:
				// Right jumps three slots, to the next column, while the target stays below 6. So
				// 0 to 2 go to 3 to 5, and 3 or more stays put.
				if (this.skillSelected + (this.skillSlotPos.length >> 2) < (this.skillSlotPos.length >> 1) - 1) {
					this.skillSelected += this.skillSlotPos.length >> 2;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			case -3:
			case 52:
				// Left jumps three slots back while the result stays at 0 or more. Slot 6 goes to
				// 3.
				if (this.skillSelected - (this.skillSlotPos.length >> 2) >= 0) {
					this.skillSelected -= this.skillSlotPos.length >> 2;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			case -2:
			case 56:
				// Down from slot 2 jumps to slot 6, the single slot under both columns. Otherwise
				// down steps by one, up to slot 6.
				if (this.skillSelected == 2) {
					this.skillSelected = (this.skillSlotPos.length >> 1) - 1;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
					break;
				}
				if (this.skillSelected < (this.skillSlotPos.length >> 1) - 1) {
					this.skillSelected++;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			case -1:
			case 50:
				if (this.skillSelected > 0) {
					this.skillSelected--;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			default:
				break;
			}
			break;

		case 4:
			handleHelperKey(key);
			break;

		case 6:
			// The slider moves the auto-potion threshold in steps of 5, staying within 20 to 70.
			if (this.subMenuOpen) {
				switch (key) {
				case -7:
					this.subMenuOpen = false;
					break;
				case -4:
				case 54:
					if (GameData.hero.autoPotionPercent < 70)
						GameData.hero.autoPotionPercent += 5;
					break;
				case -3:
				case 52:
					if (GameData.hero.autoPotionPercent > 20)
						GameData.hero.autoPotionPercent -= 5;
					break;
				default:
					break;
				}
				break;
			}
			switch (key) {
			case -7:
				this.closing = true;
				break;
			case -5:
			case 53:
				// Confirm acts on the settings row. Row 0 closes the menu, row 1 opens statistics,
				// row 2 toggles music (volume set to 3 when turned on), row 3 focuses the slider,
				// rows 4 and 5 show the help or about text, and row 6 asks before exiting
				// (confirmation 17).
				switch (this.menuIndex) {
				case 0:
					this.active = false;
					break;
				case 1:
					this.state = 14;
					break;
				case 2:
					MusicPlayer.getInstance().enabled = !MusicPlayer.getInstance().enabled;
					if (!MusicPlayer.getInstance().enabled) {
						MusicPlayer.getInstance().stop();
						break;
					}
					MusicPlayer.getInstance().volumeLevel = 3;
					break;
				case 3:
					this.subMenuOpen = true;
					break;
				case 4:
					this.state = 10;
					this.fontRenderer.clearLastText();
					this.infoText = GameData.helpText;
					break;
				case 5:
					this.state = 10;
					this.fontRenderer.clearLastText();
					this.infoText = GameData.aboutText;
					break;
				case 6:
					GameData.battleManager.dialog.showPromptNoDefault("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f".toCharArray());
					GameData.battleManager.dialog.pendingState = 17;
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				// Down and up wrap around the seven rows.
				if (this.menuIndex < this.settingNames.length - 1) {
					this.menuIndex++;
					break;
				}
				this.menuIndex = 0;
				break;
			case -1:
			case 50:
				if (this.menuIndex > 0) {
					this.menuIndex--;
					break;
				}
				this.menuIndex = this.settingNames.length - 1;
				break;
			default:
				break;
			}
			break;

		// On the help or about text, -7 goes back to the settings page rather than to the tab bar.
		case 10:
			if (key == -7) {
				returnToSettings();
			}
			break;

		case 11:
			// While the quantity picker is open, it receives every key.
			if (this.confirmMode) {
				handleQuantityKey(key);
				break;
			}
			// Leaving the shop reports result (0, 0) to a waiting script and clears it, then
			// closes the menu and both shop modes.
			if (key == -7) {
				if (GameData.battleManager.waitingScript != null) {
					GameData.battleManager.waitingScript.onResult(0, 0, null);
					GameData.battleManager.waitingScript = null;
				}
				this.active = false;
				this.sellMode = false;
				this.buyMode = false;
				break;
			}
			if (this.buyMode) {
				switch (key) {
				case -7:
					this.active = false;
					this.closing = false;
					break;
				case -5:
				case 53:
					// Buying is refused when the item grantsEffect and the hero already has one.
					// Kind 0 opens the quantity picker, and any other kind goes straight to
					// confirmPurchase with quantity 1.
					if (this.selectedItem.grantsEffect() && GameData.hero.hasItem(this.selectedItem.unit.id)) {
						GameData.battleManager.dialog.showText("\u60a8\u5df2\u7ecf\u62e5\u6709\u8fd9\u4ef6\u88c5\u5907\u4e86");
						break;
					}
					if (this.selectedItem.getUnitKind() == 0) {
						this.confirmMode = true;
						this.quantity = 1;
						updateQuantityWidth();
						break;
					}
					this.quantity = 1;
					confirmPurchase();
					break;
				default:
					handleGridKey(key);
					break;
				}
				break;
			}
			switch (key) {
			case -7:
				this.active = false;
				this.closing = false;
				break;
			case -5:
			case 53:
				if (this.selectedItem != null) {
					// Selling refuses equipped items. An item that is not stackable asks for
					// confirmation 5 with quantity 1, and a stackable item opens the quantity
					// picker.
					if (this.selectedItem.isActive()) {
						GameData.battleManager.dialog.showText("\u5df2\u7ecf\u88c5\u5907\u7684\u7269\u54c1\u4e0d\u80fd\u5356\u51fa\u3002");
					} else if (!this.selectedItem.unit.isStackable()) {
						this.quantity = 1;
						GameData.battleManager.dialog.pendingState = 5;
						GameData.battleManager.dialog.showPromptNoDefault("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
					} else {
						this.confirmMode = true;
						this.quantity = 1;
						updateQuantityWidth();
					}
				}
				break;
			default:
				handleGridKey(key);
				break;
			}
			break;

		case 12:
			handleChestKey(key);
			break;

		case 13:
			if (key == -7) {
				this.closing = true;
				break;
			}
			switch (key) {
			case -2:
			case 56:
				if (this.achIndex < AchievementManager.getInstance().achievementNames.length - 1)
					this.achIndex++;
				break;
			case -1:
			case 50:
				if (this.achIndex > 0)
					this.achIndex--;
				break;
			default:
				break;
			}
			// Keeps the selection in the seven-row achievement window by moving the scroll one row
			// at a time.
			if (this.achIndex < this.achScroll)
				this.achScroll--;
			if (this.achIndex - this.achScroll >= 7)
				this.achScroll++;
			break;

		case 14:
			switch (key) {
			case -7:
				returnToSettings();
				break;
			case -2:
			case 56:
				if (this.featureIndex < this.featureLabels.length - 1)
					this.featureIndex++;
				break;
			case -1:
			case 50:
				if (this.featureIndex > 0)
					this.featureIndex--;
				break;
			default:
				break;
			}
			// Keeps a four-row window. With four labels the index never goes past 3, so
			// featureScroll stays at 0.
			if (this.featureIndex < this.featureScroll)
				this.featureScroll--;
			if (this.featureIndex - this.featureScroll >= 4)
				this.featureScroll++;
			break;

		case 15:
			// While a save is running, every key is ignored. The slot index stops at 0 and 2 here,
			// while the load page wraps.
			if (!this.busy) {
				switch (key) {
				case -7:
					if (GameData.battleManager.waitingScript != null) {
						GameData.battleManager.waitingScript.onResult(0, 0, null);
						GameData.battleManager.waitingScript = null;
					}
					this.active = false;
					this.closing = false;
					break;
				case -5:
				case 53:
					GameData.battleManager.dialog.showPromptNoDefault("\u662f\u5426\u4fdd\u5b58\uff1f".toCharArray());
					GameData.battleManager.dialog.pendingState = 10;
					break;
				case -2:
				case 56:
					if (this.confirmIndex < 2)
						this.confirmIndex++;
					break;
				case -1:
				case 50:
					if (this.confirmIndex > 0)
						this.confirmIndex--;
					break;
				default:
					break;
				}
			}
			break;

		// The load page closes without reporting to any waiting script. Its confirmation is number
		// 6.
		case 16:
			switch (key) {
			case -7:
				this.active = false;
				this.closing = false;
				break;
			case -5:
			case 53:
				GameData.battleManager.dialog.showPromptNoDefault("\u662f\u5426\u8bfb\u53d6\uff1f".toCharArray());
				GameData.battleManager.dialog.pendingState = 6;
				break;
			case -2:
			case 56:
				if (this.confirmIndex < 2) {
					this.confirmIndex++;
					break;
				}
				this.confirmIndex = 0;
				break;
			case -1:
			case 50:
				if (this.confirmIndex > 0) {
					this.confirmIndex--;
					break;
				}
				this.confirmIndex = 2;
				break;
			default:
				break;
			}
			break;

		// Storage keys go, in order, to the popup, then the quantity picker, then -7, then the sub
		// tabs, then the grid.
		case 17:
			if (this.popupOpen) {
				handlePopupKey(key);
				break;
			}
			if (this.confirmMode) {
				handleQuantityKey(key);
				break;
			}
			if (key == -7) {
				if (GameData.battleManager.waitingScript != null) {
					GameData.battleManager.waitingScript.onResult(0, 0, null);
					GameData.battleManager.waitingScript = null;
				}
				this.active = false;
				this.depositMode = false;
				this.withdrawMode = false;
				break;
			}
			if (this.onTabBar) {
				switch (key) {
				case -4:
				case 54:
					// Right switches to withdraw (source 5) and left to deposit (source 4). Each
					// is rebuilt only when it is not already the current mode.
					if (!this.withdrawMode) {
						this.subTab = 1;
						this.withdrawMode = true;
						this.depositMode = false;
						buildItemList(5);
					}
					break;
				case -3:
				case 52:
					if (!this.depositMode) {
						this.subTab = 0;
						this.depositMode = true;
						this.withdrawMode = false;
						buildItemList(4);
					}
					break;
				case -2:
				case 56:
					// Down enters the grid only when the list has items, so itemIndex stays inside
					// it.
					if (this.itemList.length > 0)
						this.onTabBar = false;
					break;
				default:
					break;
				}
				break;
			}
			// Deposit and withdraw handle keys the same way. showStorageActions reads depositMode
			// to choose the entry.
			if (this.depositMode) {
				switch (key) {
				case -7:
					this.active = false;
					this.closing = false;
					break;
				case -6:
				case -5:
				case 53:
					showStorageActions(this.selectedItem);
					break;
				default:
					handleGridKey(key);
					break;
				}
				break;
			}
			switch (key) {
			case -7:
				this.active = false;
				this.closing = false;
				break;
			case -6:
			case -5:
			case 53:
				showStorageActions(this.selectedItem);
				break;
			default:
				handleGridKey(key);
				break;
			}
			break;

		// Only -7 or the '0' key (48) closes the minimap page.
		case 18:
			if ((key != -7) && (key != 48))
				break;
			close();
			break;

		case 19:
			switch (key) {
			case -7:
				this.closing = true;
				break;
			// -6 returns to the settings page and then calls Battle.open.
			case -6:
				returnToSettings();
				Battle.open();
				break;
			case -5:
			case 53:
				// Confirm clears the paging and the loaded results, shows the loading page (20)
				// and calls Battle.open.
				this.pageStart = 0;
				this.pageEnd = 0;
				this.loadedLabels = null;
				this.loadedIds = null;
				this.state = 20;
				Battle.open();
				break;
			case -2:
			case 56:
				if (this.communityIndex < this.communityLabels.length - 1)
					this.communityIndex++;
				break;
			case -1:
			case 50:
				if (this.communityIndex > 0)
					this.communityIndex--;
				break;
			default:
				break;
			}
			break;

		// -7 on the loading page returns to the community page with its first row selected.
		case 20:
			if (key == -7) {
				this.communityIndex = 0;
				this.state = 19;
			}
			break;

		case 21:
			switch (key) {
			case -7:
				this.state = 20;
				break;
			case -6:
			case -5:
				Battle.open();
				Battle.open();
				break;
			default:
				break;
			}
			break;

		case 22:
			switch (key) {
			case -7:
				returnToSettings();
				break;
			case -6:
				GameData.battleManager.dialog.showPromptNoDefault("\u8981\u653e\u5f03\u5f53\u524d\u6311\u6218\u4e48\uff1f".toCharArray());
				GameData.battleManager.dialog.pendingState = 19;
				break;
			case -5:
				Battle.open();
				break;
			default:
				break;
			}
			break;

		case 23:
			if (key == -7)
				returnToSettings();
			break;

		case 24:
			switch (key) {
			// -7 acts only while a script waits. It closes the menu and reports result (0, 73) to
			// the script.
			case -7:
				if (GameData.battleManager.waitingScript != null) {
					this.active = false;
					this.closing = false;
					this.transitionIn = true;
					GameData.battleManager.waitingScript.onResult(0, 73, null);
					GameData.battleManager.waitingScript = null;
				}
				break;
			case -5:
			case 53: {
				StringBuffer text = new StringBuffer();
				text.append("\u662f\u5426\u8fdb\u5165").append(this.listNames[this.listIndex]).append("?");

				// Confirm asks before entering the destination. onConfirm case 26 then runs
				// listValues[listIndex].
				GameData.battleManager.dialog.showPromptNoDefault(text.toString().toCharArray());
				GameData.battleManager.dialog.pendingState = 26;
				break;
			}
			case -2:
			case 56:
				if (this.listIndex < this.listNames.length - 1) {
					this.listIndex++;
				}
				break;
			case -1:
			case 50:
				if (this.listIndex > 0) {
					this.listIndex--;
				}
				break;
			default:
				break;
			}

			// Scrolls by one row so that listIndex stays within the seven rows from listScrollTop.
			if (this.listIndex - this.listScrollTop >= 7) {
				this.listScrollTop++;
				break;
			}
			if (this.listIndex < this.listScrollTop)
				this.listScrollTop--;
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Draws the tab bar with its top at yTop. The body runs to y 240, so its height is 240 - yTop.
	 * Seven tabs, each 31 pixels wide and 33 pixels apart from x 42, span 42 to 271. The tab at
	 * tabIndex gets the light caption colour.
	 */
	private void drawCaptionBar(Graphics g, int yTop)
	{
		g.setColor(5914388);
		g.fillRect(36, yTop + 8, 248, 1);
		g.fillRect(36, yTop + 10, 248, 3);

		g.setColor(12356913);
		g.fillRect(36, yTop + 9, 248, 2);

		g.setColor(1971228);
		g.fillRect(36, yTop + 13, 248, 1);

		g.setColor(6446184);
		g.fillRect(36, yTop + 14, 248, 240 - yTop);

		g.setColor(5914386);
		g.fillRect(34, yTop, 2, 240 - yTop);
		g.fillRect(284, yTop, 2, 240 - yTop);

		g.setColor(9999247);
		g.fillRect(36, yTop + 14, 248, 1);
		g.fillRect(36, yTop + 36, 248, 1);

		g.drawImage(this.tabBackground, 28, yTop, 0);
		GameUtils.drawRegionClipped(g, this.tabBackground, 0, 0, this.tabBackground.getWidth(), this.tabBackground.getHeight(), 2, 292, yTop, 24);

		int y = yTop + 17;
		int x = 42;

		for (int i = 0, cnt = this.tabLabels.length; i < cnt; i++) {
			g.setColor(2434082);
			g.fillRect(x, y, 31, 17);
			g.setColor(this.tabIndex == i ? 15855586 : 7892844);

			this.fontRenderer.drawChars(g, this.tabLabels[i], x + 3, y + 3);
			x += 33;
		}
	}

	/**
	 * Shows the menu starting on the tab bar with its rising animation. transitionIn is also set,
	 * but paint does not reach it until a tab is confirmed, and confirming sets it again.
	 */
	final void open() {
		this.tabIndex = 0;
		this.active = true;
		this.closing = true;
		this.opening = true;
		this.openingFrame = 0;
		this.transitionFrame = 0;
		this.transitionIn = true;
	}

	/**
	 * Hides the menu and resets the tab bar to tab 0.
	 */
	final void close() {
		this.tabIndex = 0;
		this.active = false;
		this.closing = false;
	}

	/**
	 * Opens the save page with a slide-in and no tab bar, with the first slot selected.
	 */
	public final void openSave() {
		this.confirmIndex = 0;
		this.state = 15;
		this.active = true;
		this.closing = false;
		this.transitionIn = true;
		this.transitionFrame = 0;
	}

	/**
	 * Opens the shop in buy mode. pendingItemIds must be set before buildItemList(2) reads it, and
	 * itemIndex is reset first so the new list is not clamped against an old index.
	 */
	public final void openItemShop(short[] ids) {
		this.pendingItemIds = ids;
		this.buyMode = true;
		this.itemIndex = 0;
		buildItemList(2);
		this.gridScroll = 0;
		this.state = 11;
		this.active = true;
		this.closing = false;
	}

	/**
	 * Opens storage in deposit mode with a slide-in. Focus starts on the sub tabs and the list is
	 * what the hero can deposit.
	 */
	public final void openStorage() {
		this.onTabBar = true;
		this.subTab = 0;
		this.selectedItem = null;
		this.depositMode = true;
		this.itemIndex = 0;
		buildItemList(4);
		this.gridScroll = 0;
		this.state = 17;
		this.active = true;
		this.closing = false;
		this.transitionIn = true;
		this.transitionFrame = 0;
	}

	/**
	 * Opens the skills page directly on skill 0, with no popup and no slide-in.
	 */
	public final void openSkills() {
		this.popupOpen = false;
		this.skillSelected = 0;
		this.active = true;
		this.closing = false;
		this.state = 3;
	}

	/**
	 * Opens the stats page directly, with statTable freshly read from the hero and row 0 selected.
	 */
	public final void openStats() {
		this.closing = true;
		this.popupOpen = false;
		this.statTable = new int[][] {{GameData.hero.attackStat(), GameData.hero.baseAttack}, {GameData.hero.defenseStat(), GameData.hero.baseDefense},
				{GameData.hero.speedStat(), GameData.hero.baseSpeed}, {GameData.hero.luckStat(), GameData.hero.baseLuck}};

		this.statRow = 0;
		this.active = true;
		this.closing = false;
		this.state = 0;
	}

	/**
	 * Opens the shop in sell mode with the list of sellable items.
	 */
	public final void openSell() {
		this.sellMode = true;
		this.itemIndex = 0;
		buildItemList(1);
		this.gridScroll = 0;
		this.state = 11;
		this.active = true;
		this.closing = false;
	}

	/**
	 * Builds the chest reward page. Five statistics are graded from 0 to 4, the most common grade
	 * becomes the overall grade and is counted in hero.ratingCounts, and five common and five
	 * special chests are rolled from the row for the hero's level. The last threshold in each
	 * table (Integer.MAX_VALUE or 0) gives every non-negative statistic a grade.
	 */
	public final void openChestReward()
	{
		this.chestTier = 1;
		this.overallGrade = 0;
		this.rollFrame = 0;
		this.rollDone = new boolean[5];
		this.grades = new int[5];

		// Grade each statistic from 0 (best) to 4 and count the grades
		int[] counts = new int[5];

		// The first threshold at or above the value gives the grade. For example, playTime 1600
		// gives 160, which first fits 180, so grade 2.
		int seconds = GameData.hero.playTime / 10;
		int[] timeThresholds = {90, 150, 180, 210, Integer.MAX_VALUE};

		for (int grade = 0; grade < timeThresholds.length; grade++) {
			if (seconds <= timeThresholds[grade]) {
				this.grades[0] = grade;
				counts[this.grades[0]]++;
				break;
			}
		}

		// Fewer deaths is better. 3 deaths first fit 5, so grade 2.
		int[] deathThresholds = {0, 2, 5, 10, Integer.MAX_VALUE};
		for (int grade = 0; grade < deathThresholds.length; grade++) {
			if (GameData.hero.deathCount <= deathThresholds[grade]) {
				this.grades[1] = grade;
				counts[this.grades[1]]++;
				break;
			}
		}

		// For kill counts the first threshold the count reaches gives the grade. 7 boss kills
		// first reach 6, so grade 2.
		int[] bossThresholds = {10, 8, 6, 4, 0};
		for (int grade = 0; grade < bossThresholds.length; grade++) {
			if (GameData.hero.bossKillCount >= bossThresholds[grade]) {
				this.grades[2] = grade;
				counts[this.grades[2]]++;
				break;
			}
		}

		// eliteKills 1 reaches only the final 0, so grade 4.
		int[] eliteThresholds = {5, 4, 3, 2, 0};
		for (int grade = 0; grade < eliteThresholds.length; grade++) {
			if (GameData.hero.eliteKills >= eliteThresholds[grade]) {
				this.grades[3] = grade;
				counts[this.grades[3]]++;
				break;
			}
		}

		// 22 mini-boss kills first reach 20, so grade 2. With the examples above the counts are
		// {0, 0, 4, 0, 1} and the overall grade is 2.
		int[] miniBossThresholds = {30, 25, 20, 15, 0};
		for (int grade = 0; grade < miniBossThresholds.length; grade++) {
			if (GameData.hero.miniBossKillCount >= miniBossThresholds[grade]) {
				this.grades[4] = grade;
				counts[this.grades[4]]++;
				break;
			}
		}

		// Picks the grade that the most statistics received. The scan runs from grade 4 down to 0
		// with a strict comparison, so a tie keeps the worse (higher) grade. For example, counts
		// {2,0,1,0,2} give overallGrade 4, not 0.
		int best = 0;
		for (int grade = 4; grade >= 0; grade--) {
			if (best < counts[grade]) {
				this.overallGrade = grade;
				best = counts[grade];
			}
		}

		// Counted each time the page is opened. drawStatistics shows these counts.
		GameData.hero.ratingCounts[this.overallGrade]++;

		this.chestMode = 0;
		this.commonTaken = false;
		this.commonChests = new ItemStack[5];
		this.specialChests = new ItemStack[5];

		// One chest row per ten levels, capped at the last row. Level 37 uses row 3, and level 65
		// would be 6 and is capped to 5.
		int chestIdx = GameData.hero.level / 10;
		if (chestIdx >= this.specialChestItems.length)
			chestIdx = this.specialChestItems.length - 1;

		for (int idx = 0; idx < 5; idx++)
		{
			// The -1 padding entries are picked like any other entry, and the rows have different
			// lengths. grantChestItem treats an ItemStack whose unit is null as an empty box and pays a
			// random bonus instead.
			short itemA = this.commonChestItems[chestIdx][GameData.randomInRange(0, this.commonChestItems[chestIdx].length - 1)];
			this.commonChests[idx] = new ItemStack(GameData.getItem(itemA));

			short itemB = this.specialChestItems[chestIdx][GameData.randomInRange(0, this.specialChestItems[chestIdx].length - 1)];
			this.specialChests[idx] = new ItemStack(GameData.getItem(itemB));
		}

		// The slide-in runs first, and the grades then roll one row at a time in drawChestReward.
		this.active = true;
		this.closing = false;
		this.transitionIn = true;
		this.transitionFrame = 0;
		this.state = 12;
	}

	/**
	 * Opens the destination list. options must have an even length, as name, value pairs. For
	 * example, {"A", "a", "B", "b"} gives names {A, B} and values {a, b}.
	 */
	public final void openDestinations(String[] options)
	{
		this.active = true;
		this.closing = false;
		this.transitionIn = true;
		this.transitionFrame = 0;
		this.listNames = new String[options.length >> 1];
		this.listValues = new String[options.length >> 1];

		// Options alternate between display name and value
		for (int i = 0, j = options.length; i < j; i++)
			if ((i & 1) == 0)
				this.listNames[i >> 1] = options[i];
			else {
				this.listValues[i >> 1] = options[i];
			}
		this.listScrollTop = 0;
		this.listIndex = 0;
		this.state = 24;
	}

	/**
	 * True when the hero owns the first four ids of any one of the four five-id groups in
	 * trainingItemIds. For example, set 1 needs the ids at indices 5 to 8. success is cleared at
	 * the first missing piece, so it is still true after the inner loop only when all four were
	 * found.
	 */
	public static boolean hasCompleteSet() {
		boolean success = false;

		for (int set = 0; set < 4; set++) {
			for (int piece = 0; piece < 4; piece++) {
				if (!GameData.hero.hasItem(trainingItemIds[piece + set * 5])) {
					success = false;
					break;
				}

				success = true;
			}

			if (success) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds itemList for a source. 0 is the inventory without kind 5 or end markers. 1 is
	 * sellable items. 2 is the shop's pendingItemIds as new item instances. 3 is the item sets. 4 is
	 * items that can be deposited. 5 is storage. Every branch except 3 returns early.
	 */
	private void buildItemList(int tab) {
		this.selectedItem = null;

		if (tab == 0) {
			// Filled into an array of itemCount slots, then trimmed to the count actually kept.
			this.itemList = new ItemStack[GameData.hero.itemCount];

			int pos = 0;
			for (int i = 0, j = GameData.hero.itemCount; i < j; i++) {
				ItemStack item = GameData.hero.items[i];
				if ((item.getUnitKind() != 5) && (!item.grantsEffect())) {
					this.itemList[pos] = item;
					pos++;
				}
			}

			ItemStack[] equipment = new ItemStack[pos];
			System.arraycopy(this.itemList, 0, equipment, 0, pos);
			this.itemList = equipment;
			// Selects the first item. clampSelection runs only when an earlier index is above 0,
			// which pulls it back inside the new list.
			this.selectedItem = (this.itemList.length > 0 ? this.itemList[0] : null);
			if (this.itemIndex > 0)
				clampSelection();
			return;
		}

		if (tab == 1) {
			this.itemList = new ItemStack[GameData.hero.itemCount];

			int count = 0;
			for (int i = 0, j = GameData.hero.itemCount; i < j; i++) {
				ItemStack item = GameData.hero.items[i];
				if (item.getUnitKind() != 5) {
					short id = item.getUnitId();
					boolean allowed = true;

					// The filter compares unit ids against equipFilterTypes, not unit kinds.
					for (int k = 0, n = this.equipFilterTypes.length; k < n; k++) {
						if (id == this.equipFilterTypes[k]) {
							allowed = false;
							break;
						}
					}

					if (allowed && (!item.grantsEffect()) && (!item.isActive()) && (item.getUnitKind() != 10)) {
						this.itemList[count] = item;
						count++;
					}
				}
			}

			ItemStack[] filtered = new ItemStack[count];
			System.arraycopy(this.itemList, 0, filtered, 0, count);
			this.itemList = filtered;
			this.selectedItem = (this.itemList.length > 0 ? this.itemList[0] : null);
			if (this.itemIndex > 0)
				clampSelection();
			return;
		}

		if (tab == 4) {
			// Two passes over the inventory with the same test, one to size the array and one to
			// fill it, so no trim is needed.
			int count = 0;
			for (int i = 0, j = GameData.hero.itemCount; i < j; i++) {
				ItemStack item = GameData.hero.items[i];
				if (!item.grantsEffect() && !item.isActive() && item.getUnitKind() != 5 && item.getUnitKind() != 10) {
					count++;
				}
			}

			this.itemList = new ItemStack[count];

			count = 0;
			for (int i = 0, j = GameData.hero.itemCount; i < j; i++) {
				ItemStack item = GameData.hero.items[i];
				if (!item.grantsEffect() && !item.isActive() && item.getUnitKind() != 5 && item.getUnitKind() != 10) {
					this.itemList[count] = item;
					count++;
				}
			}

			this.selectedItem = (this.itemList.length > 0 ? this.itemList[0] : null);
			if (this.itemIndex > 0)
				clampSelection();
			return;
		}

		if (tab == 5) {
			// Storage shows the first storedCount entries of houseItems, as a copy of the array.
			ItemStack[] stored = new ItemStack[GameData.storedCount];
			System.arraycopy(GameData.houseItems, 0, stored, 0, GameData.storedCount);
			this.itemList = stored;
			this.selectedItem = (this.itemList.length > 0 ? this.itemList[0] : null);
			if (this.itemIndex > 0)
				clampSelection();
			return;
		}

		if (tab == 3) {
			// Missing pieces are shown as a placeholder item
			ItemStack hiddenItem = new ItemStack(GameData.getItem((short) 405));
			this.itemList = new ItemStack[trainingItemIds.length];
			for (int i = 0, j = trainingItemIds.length; i < j; i++) {
				// An owned piece is the hero's own ItemStack. Every missing piece shares one
				// placeholder ItemStack.
				if (GameData.hero.hasItem(trainingItemIds[i]))
					this.itemList[i] = GameData.hero.findItem(trainingItemIds[i]);
				else {
					this.itemList[i] = hiddenItem;
				}
			}
		}

		if (tab == 2) {
			// Shop entries are new ItemStacks, separate from anything the hero holds.
			this.itemList = new ItemStack[this.pendingItemIds.length];

			for (int i = 0, j = this.pendingItemIds.length; i < j; i++) {
				this.itemList[i] = new ItemStack(GameData.getItem(this.pendingItemIds[i]));
			}

			this.selectedItem = (this.itemList.length > 0 ? this.itemList[0] : null);
			if (this.itemIndex > 0)
				clampSelection();
			return;
		}

		// Only source 3 gets here. Its list always has twenty entries, so clampSelection runs and
		// sets selectedItem.
		if (this.itemList.length != 0) {
			clampSelection();
			return;
		}
		this.itemIndex = 0;
		this.selectedItem = null;
	}

	/**
	 * Draws the 16 by 16 plus button beside a stat row: a bright plus when enabled, a grey one
	 * otherwise.
	 */
	private static void drawToggle(Graphics g, int x, int y, boolean enabled) {
		g.setColor(5194082);
		g.fillRect(127, y, 16, 16);
		g.setColor(3879241);
		g.fillRect(127, y, 16, 1);
		g.setColor(9731759);
		g.fillRect(128, y + 1, 14, 1);
		g.fillRect(128, y + 16 - 2, 14, 1);

		g.setColor(3813702);
		g.fillRect(128, y + 2, 14, 1);
		g.fillRect(128, y + 2, 14, 1);
		g.fillRect(128, y + 2, 1, 14);
		g.fillRect(141, y + 2, 1, 14);
		if (enabled) {
			g.setColor(16574210);
			g.fillRect(134, y + 3, 2, 10);
			g.fillRect(130, y + 8 - 1, 10, 2);
			g.setColor(16777215);
			g.fillRect(130, y + 8 - 1, 10, 1);
			g.setColor(0);
			g.fillRect(130, y + 8 + 1, 10, 1);
			return;
		}
		g.setColor(8882057);
		g.fillRect(134, y + 3, 2, 10);
		g.fillRect(130, y + 8 - 1, 10, 3);
		g.setColor(12040632);
		g.fillRect(130, y + 8 - 1, 10, 1);
		g.setColor(3223344);
		g.fillRect(130, y + 8 + 1, 10, 1);
	}

	/**
	 * Draws a cols by rows grid of 18-pixel cells, 22 pixels apart, starting at gridScroll. For 5
	 * columns the box is 5 * 22 + 4 = 114 pixels wide. Each filled cell shows the item on its
	 * rarity colour with at most one badge. It also records the selected cell's position in
	 * cursorX and cursorY for the popup.
	 */
	private void drawItemGrid(Graphics g, int x, int y, int cols, int rows, boolean highlight)
	{
		// The scroll bar to the left of the grid uses the selected index against the list length.
		this.fontRenderer.drawScrollBar(g, x - 7, y + 5, rows * 22 - 10, this.itemIndex, this.itemList.length);

		int width = cols * 22 + 4;
		int height = rows * 22 + 4;

		g.setColor(3087641);
		g.fillRect(x, y, width, height);

		g.setColor(7497053);

		int cellY = y + 4;
		int idx = this.gridScroll;

		for (int r = 0; r < rows; r++) {
			int cellX = x + 4;
			for (int c = 0; c < cols; c++) {
				g.setColor(7497053);
				g.fillRect(cellX, cellY, 18, 18);

				if ((this.itemList != null) && (idx < this.itemList.length) && (this.itemList[idx] != null))
				{
					ItemStack item = this.itemList[idx];
					g.setColor(Item.rarityColor(item.unit));
					g.fillRect(cellX, cellY, 18, 18);
					item.unit.render(g, cellX + 1, cellY + 1);

					if (item.isActive()) {
						g.drawImage(this.activeBadge, cellX - 5, cellY - 5, 0);
					}

					// Upgradeable items still in progress show their stage drawn from
					// selectedBadge, and finished ones show a checkmark. Stackable items other
					// than placeholder id 405 show their stack count, with numberImage split into
					// ten equal-width digit frames.
					if ((item.hasStages()) && (!item.isBranchDone())) {
						GameUtils.drawNumberRight(g, item.stage, this.selectedBadge, 5, 1, cellX + 18, cellY + 18 - 6);
						GameUtils.drawImageClipped(g, this.selectedBadge, cellX + 2, cellY + 18 - 6, 50, 0, 11, this.selectedBadge.getHeight());
					} else if ((item.hasStages()) && (item.isBranchDone())) {
						g.drawImage(this.checkmarkImage, cellX + 18, cellY + 18 - 6, 24);
					} else if ((item.unit.isStackable()) && (item.unit.id != 405)) {
						GameUtils.drawNumberRight(g, item.stackSize, this.numberImage,
								this.numberImage.getWidth() / 10, 1, cellX + 18, cellY + 18 - 6);
					}
				}

				// The cursor sprite is drawn only when highlight is set. The cursor position is
				// recorded either way.
				if ((highlight) && (this.itemIndex == idx)) {
					this.shakeEffect.draw(g, -(cellX + 9), -(cellY + 9));
				}

				if (this.itemIndex == idx) {
					this.cursorX = cellX;
					this.cursorY = cellY;
				}

				cellX += 22;
				idx++;
			}
			cellY += 22;
		}
	}

	/**
	 * Draws the sub tab captions 57 pixels apart from x. The tab at subTab gets a dark box with a
	 * light edge and a brighter caption.
	 */
	private void drawSubTabs(Graphics g, String[] labels, int x, int y) {
		for (int i = 0, n = labels.length; i < n; i++) {
			if (i == this.subTab) {
				g.setColor(3087643);
				g.fillRect(x + i * 57, 32, 57, 18);
				g.setColor(14667173);
				g.fillRect(x + i * 57 + 1, 33, 55, 1);
				g.fillRect(x + i * 57 + 1, 33, 1, 16);
				g.fillRect(x + i * 57 + 57 - 2, 33, 1, 16);
				g.setColor(14602148);
			} else {
				g.setColor(10184009);
			}

			this.fontRenderer.drawString(g, labels[i], x + i * 57 + 4, 37, 0);
		}
	}

	/**
	 * Draws the equipment panel: a mirrored frame, three dividers at y + 42, + 77 and + 112, and
	 * four rows 35 pixels apart from y + 20. Each row shows a side icon, a label and an 18-pixel
	 * slot holding the item from equipSlots. In equipment focus it draws the cursor on equipSlot
	 * and records its position for the popup.
	 */
	private void drawEquipPanel(Graphics g, int x, int y)
	{
		int dividerY = y + 42;

		g.drawImage(this.panelImage, x, y, 0);
		GameUtils.drawRegionClipped(g, this.panelImage, 0, 0, this.panelImage.getWidth(), this.panelImage.getHeight(), 2, x + 105, y, 24);

		g.setColor(12687468);
		g.fillRect(x + 4, y + 26, 1, 129);
		g.fillRect(x + 105 - 5, y + 26, 1, 129);
		g.fillRect(x + 4, y + 155 - 2, 97, 2);
		g.fillRect(x + 20, y + 5, 65, 1);
		for (int i = 0; i < 3; i++) {
			g.fillRect(x + 5, dividerY, 95, 1);
			dividerY += 35;
		}
		int slotY = y + 20;

		// equipSlots must return at least as many entries as there are side icons (four). A null
		// entry draws an empty slot.
		ItemStack[] items = GameData.hero.equipSlots();

		for (int i = 0, n = this.sideIcons.length; i < n; i++) {
			g.drawImage(this.sideIcons[i], x + 9, slotY, 0);
			g.setColor(12556652);
			this.fontRenderer.drawString(g, this.sideLabels[i], x + 28, slotY + 2, 0);
			drawIconFrame(g, x + 65, slotY, 7627612, 10842184);

			if (items[i] != null) {
				items[i].unit.render(g, x + 65 + 2, slotY + 2);
			}
			if ((this.inDetail) && (i == this.equipSlot)) {
				this.shakeEffect.draw(g, -(x + 65 + 9), -(slotY + 9));
				this.cursorX = (x + 40);
				this.cursorY = slotY;
			}
			slotY += 35;
		}
	}

	/**
	 * Draws the info box: icon, name in its rarity colour and a text part that depends on the
	 * kind. Equipment kinds show the level needed, the price and a comparison with the equipped
	 * item of that kind. Kind 5 uses colour-tagged text and kind 0 shows its price above the
	 * wrapped text. A null item leaves only the empty box.
	 */
	private void drawItemInfo(Graphics g, ItemStack item, int x, int y) {
		drawBox(g, x + 9, y + 18, 150, 71);
		drawIconFrame(g, x + 10, y + 19, 7758687, 3087641);

		if (item == null) return;

		item.unit.render(g, x + 11, y + 20);
		g.setColor(Item.rarityColor(item.unit));
		this.fontRenderer.drawString(g, item.unit.name, x + 35, y + 22, 0);

		int gold = item.unit.price;
		// In sell mode the price shown is half the unit price, as onConfirm pays. For example, 101
		// shows 50.
		if (this.sellMode) {
			gold >>= 1;
		}
		g.setColor(10184009);

		String text;
		if (item.getUnitKind() == 0) {
			text = item.readText();
		} else if (item.getUnitKind() == 10) {
			text = item.unit.description;
		} else {
			// Append a comparison with the currently equipped item
			StringBuffer buffer = new StringBuffer();
			buffer.append(item.readText());
			ItemStack equipped = GameData.hero.getEquipped(item.getUnitKind());
			if (equipped != null && equipped != item) {
				int[] stats = item.computeStats();
				int[] equippedStats = equipped.computeStats();
				buffer.append("|");
				buffer.append("\u5f53\u524d\u88c5\u5907\uff1a");
				buffer.append("|");
				buffer.append(describeDiff(stats, equippedStats));
			}
			text = buffer.toString();
		}

		// Kinds 1 to 4, 6 and 7 are the equipment kinds.
		if (item.getUnitKind() > 0 && item.getUnitKind() <= 4 || item.getUnitKind() >= 6 && item.getUnitKind() <= 7) {
			this.fontRenderer.drawString(g,
					new StringBuffer().append("\u9700\u8981").append(item.unit.level).append("\u7ea7 \u4ef7\u683c").append(gold)
					.toString(), x + 35, y + 36, 0);
			g.setColor(10184009);
			this.fontRenderer.drawTextBox(g, text, x + 35, y + 50, 128, 36, 3);
			return;
		}
		if (item.getUnitKind() == 5) {
			this.fontRenderer.drawColorTagText(g, text.toCharArray(), x + 35, y + 40, 128, 10184009);
			return;
		}
		if (item.getUnitKind() == 0) {
			this.fontRenderer.drawString(g, new StringBuffer().append("\u4ef7\u683c\uff1a").append(gold).toString(), x + 35, y + 40, 0);
			this.fontRenderer.drawWrappedText(g, text.toCharArray(), x + 35, y + 58, 128);
			return;
		}
		this.fontRenderer.drawWrappedText(g, text.toCharArray(), x + 35, y + 40, 128);
	}

	/**
	 * Builds colour-tagged text listing each attribute in Item.attrIds where the equipped item's
	 * value is not 0. The value shown is the equipped one. Red means the equipped item is higher,
	 * green means the new item is higher, and the third colour means they are equal. For example,
	 * equipped 12 against a new 10 gives "{0xff0000" + label + "12}".
	 */
	private static String describeDiff(int[] stats, int[] equipped) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0, j = Item.attrIds.length; i < j; i++) {
			int idx = Item.attrIds[i];
			if (equipped[idx] != 0) {
				if (equipped[idx] > stats[idx]) {
					buf.append("{0xff0000");
				} else if (equipped[idx] == stats[idx]) {
					buf.append("{0x9b6549");
				} else {
					buf.append("{0x00ff00");
				}

				buf.append(Item.labels[idx]);
				buf.append(equipped[idx]);
				buf.append("}");
			}
		}

		return buf.toString();
	}

	/**
	 * Draws the action popup beside (x, y). Each space-separated label gets a 16-pixel row,
	 * centred in popupWidth, and the row at actionIndex is highlighted. For example, "ab cd" gives
	 * "ab" from 0 with length 2, and then "cd" from 3.
	 */
	private void drawItemPopup(Graphics g, char[] chars, int x, int y) {
		if (chars == null) {
			return;
		}

		int boxWidth = this.popupWidth + 8;
		int boxHeight = this.popupHeight + 6;

		// A popup that would cross the 320-pixel screen edge is moved to the left of x. For
		// example, x 300 with a 40-pixel box moves to 255.
		if (x + boxWidth > 320)
			x -= boxWidth + 5;

		g.setColor(7303767);
		g.fillRect(x, y, boxWidth, boxHeight);
		g.setColor(10418462);
		g.drawLine(x, y - 1, x + boxWidth - 1, y - 1);
		g.drawLine(x, y + boxHeight, x + boxWidth - 1, y + boxHeight);
		g.drawLine(x - 1, y, x - 1, y + boxHeight - 1);
		g.drawLine(x + boxWidth, y, x + boxWidth, y + boxHeight - 1);

		int lineY = y + 3;
		int line = 0;

		// Entries are separated by spaces
		int lineLen;
		for (int start = 0, n = chars.length; start < n; start += lineLen + 1) {
			lineLen = 0;
			for (int k = start; k < chars.length && chars[k] != ' '; k++) {
				lineLen++;
			}

			if (line == this.actionIndex) {
				g.setColor(3026981);
				g.fillRect(x, lineY - 1, boxWidth, 13);
				g.setColor(16711422);
			} else {
				g.setColor(15129624);
			}

			// A label wider than popupWidth gives a negative centring offset and starts left of
			// the box's inner edge.
			int w = this.fontRenderer.measureRange(chars, start, lineLen);
			this.fontRenderer.drawText(g, chars, start, lineLen,
					x + 4 + 1 + (this.popupWidth - w >> 1), lineY);
			lineY += 16;
			line++;
		}
	}

	/**
	 * An 18-pixel square in borderColor with a 16-pixel fill inset by one pixel.
	 */
	private static void drawIconFrame(Graphics g, int xOff, int yOff, int fillColor, int borderColor) {
		g.setColor(borderColor);
		g.fillRect(xOff, yOff, 18, 18);
		g.setColor(fillColor);
		g.fillRect(xOff + 1, yOff + 1, 16, 16);
	}

	/**
	 * Draws the page panel at y 9 and height h from the tiled strip and columns built in
	 * loadImages, with corner arrows just outside its left and right edges. The slide-in calls it
	 * with a growing width.
	 */
	private void drawPanel(Graphics g, int x1, int y1, int w, int h)
	{
		g.setColor(14732966);
		g.fillRect(x1, 9, w, h);

		GameUtils.drawImageClipped(g, this.scrollBarBuffer, x1, 9, 0, 0, w, h);
		GameUtils.drawRegionClipped(g, this.scrollBarBuffer, 0, 0, w, h, 2, x1, h + 9, 36);

		g.drawImage(this.headerFill, x1, 9, 0);

		GameUtils.drawImageClipped(g, this.headerFillRight, x1 + w - this.headerFillRight.getWidth(), 9, 0, 0, w, h);

		GameUtils.drawRegionClipped(g, this.leftArrow, 0, 0, this.leftArrow.getWidth(), this.leftArrow.getHeight(), 4, x1 - 4, -1, 0);
		GameUtils.drawRegionClipped(g, this.leftArrow, 0, 0, this.leftArrow.getWidth(), this.leftArrow.getHeight(), 6, x1 - 4, h + 9 - 10, 0);
		GameUtils.drawRegionClipped(g, this.rightArrow, 0, 0, this.rightArrow.getWidth(), this.rightArrow.getHeight(), 4, x1 + w + 1, 4, 24);
		GameUtils.drawRegionClipped(g, this.rightArrow, 0, 0, this.rightArrow.getWidth(), this.rightArrow.getHeight(), 6, x1 + w + 1, h + 9, 24);
	}

	/**
	 * The full-screen page panel that every page draws first.
	 */
	public final void drawBackground(Graphics g)
	{
		drawPanel(g, 5, 9, 315, 223);
	}

	/**
	 * A window with a header image, a mirrored copy of it and two-colour side and bottom bars. Its
	 * left edge is fixed near x 27.
	 */
	public final void drawWindow(Graphics g, int x, int y, int w, int h)
	{
		g.drawImage(this.headerImage, 27, y, 0);
		GameUtils.drawRegionClipped(g, this.headerImage, 0, 0, this.headerImage.getWidth(), this.headerImage.getHeight(), 2, 27 + this.headerImage.getWidth() + 1, y, 0);
		g.setColor(12556652);
		g.fillRect(30, y + 24, 2, h - 24);
		g.fillRect(w + 27 - 9, y + 24, 2, h - 24);
		g.fillRect(30, y + h, w - 10, 2);
		g.setColor(10053970);
		g.fillRect(30, y + h + 2, w - 10, 2);
	}

	/**
	 * A light box with a darker line along its top and left edges, one pixel outside the box.
	 */
	private static void drawBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(15984589);
		g.fillRect(x, y, width, height);
		g.setColor(13744020);
		g.fillRect(x, y - 1, width, 1);
		g.fillRect(x - 1, y, 1, height);
	}

	/**
	 * Draws up to three soft-key buttons along y 217: left at x 3, centre centred on x 160, right
	 * ending at x 317. A null caption leaves that button out.
	 */
	public final void drawSoftKeys(Graphics g, String left, String center, String right)
	{
		g.setColor(8778219);

		if (left != null) {
			g.drawImage(this.buttonImage, 3, 217, 0);
			this.fontRenderer.drawString(g, left, 11, 222, 0);
		}

		if (center != null) {
			g.drawImage(this.buttonImage, 160 - (this.buttonImage.getWidth() >> 1), 217, 0);
			this.fontRenderer.drawString(g, center, 160 - (this.buttonImage.getWidth() >> 1) + 8, 222, 0);
		}

		if (right != null) {
			g.drawImage(this.buttonImage, 317 - this.buttonImage.getWidth(), 217, 0);
			this.fontRenderer.drawString(g, right, 317 - this.buttonImage.getWidth() + 8, 222, 0);
		}
	}

	/**
	 * Same layout as the String version, with the captions drawn from char arrays.
	 */
	public final void drawSoftKeys(Graphics g, char[] left, char[] center, char[] right)
	{
		g.setColor(8778219);

		if (left != null) {
			g.drawImage(this.buttonImage, 3, 217, 0);
			this.fontRenderer.drawCharsAnchored(g, left, 11, 222, 0);
		}

		if (center != null) {
			g.drawImage(this.buttonImage, 160 - (this.buttonImage.getWidth() >> 1), 217, 0);
			this.fontRenderer.drawCharsAnchored(g, center, 160 - (this.buttonImage.getWidth() >> 1) + 8, 222, 0);
		}

		if (right != null) {
			g.drawImage(this.buttonImage, 317 - this.buttonImage.getWidth(), 217, 0);
			this.fontRenderer.drawCharsAnchored(g, right, 317 - this.buttonImage.getWidth() + 8, 222, 0);
		}
	}

	private void drawGoldBadge(Graphics g, int x, int y)
	{
		// Alternates between two coin frames on frameTick and shows player.souls.
		GameData.battleManager.coinSprite.animation.drawFrame(g, 0, MainCanvas.frames % 2, x, y + 9, GameData.battleManager.coinSprite);
		this.fontRenderer.drawOutlined(g, new StringBuffer().append("").append(GameData.hero.souls).toString(), x + 15, y + 4, 0, 16441663, 5120521);
	}

	/**
	 * Handles keys while an item popup is open. Confirm runs the highlighted action on
	 * selectedItem and then usually closes the popup at the end. Branches that return early either
	 * open a follow-up (submenu, quantity picker) or leave the popup state to the branch.
	 */
	private void handlePopupKey(int key) {
		switch (key) {
		case -7:
			this.popupOpen = false;
			this.popupChars = null;
			return;
		case -6:
		case -5:
		case 53:
			if (this.selectedItem != null) {
				Hero player = GameData.hero;
				short unitId = this.selectedItem.getUnitId();

				// Confirm does nothing when no item is selected, and the popup then stays open.
				switch (this.actionCodes[this.actionIndex]) {
				case 0: {
					// Upgrade sub-menu
					StringTable strings = StringTable.getInstance();
					this.pendingMessage = null;
					this.popupOpen = true;
					this.actionIndex = 0;
					StringBuffer buffer = new StringBuffer();

					strings.appendString((short) 90, buffer);
					buffer.append(' ');
					this.actionCodes[0] = 15;

					strings.appendString((short) 89, buffer);
					buffer.append(' ');
					this.actionCodes[1] = 14;

					strings.appendString((short) 30, buffer);
					this.actionCodes[2] = 4;

					this.actionCount = 3;
					this.popupChars = buffer.toString().toCharArray();
					this.popupHeight = this.actionCount << 4;
					// The upgrade submenu has codes {15, 14, 4} and is twice as wide as the other
					// popups.
					this.popupWidth = this.fontRenderer.getCharWidth() << 2;
					return;
				}
				// Equipping an item already equipped is skipped.
				case 2:
					if (!this.selectedItem.isActive()) {
						GameData.hero.equipItem(this.selectedItem);
					}
					break;
				case 5: {
					int original = GameData.hero.itemCount;

					player.discardItem(this.selectedItem);
					GameData.hero.useItem(this.selectedItem);
					// For ids that ItemStack.isSpecialCode accepts, the inventory is refreshed
					// after use.
					if (ItemStack.isSpecialCode(unitId)) {
						player.refreshInventory();
					}
					// A smaller itemCount means the use consumed the last of the stack, so the
					// list is rebuilt. Focus returns to the tabs if nothing is left.
					if (original > GameData.hero.itemCount) {
						this.selectedItem = null;
						buildItemList(0);
						clampSelection();

						if (this.selectedItem == null) {
							this.onTabBar = true;
						}
					}
					break;
				}
				case 6:
					// With visible set, the item goes straight to the helper. Otherwise it is
					// refused for rank 1, for an equipped item, with no helper or when the helper
					// is full, and confirmation 12 asks first.
					if (this.visible) {
						this.popupOpen = false;
						giveToHelper();
						return;
					}
					if (this.selectedItem.unit.rank == 1) {
						GameData.battleManager.dialog.showText("\u4e0d\u80fd\u7ed9\u4e88\u7c97\u7cd9\u7b49\u7ea7\u7269\u54c1\u3002");
						return;
					}

					if (this.selectedItem.isActive()) {
						GameData.battleManager.dialog.showText("\u4e0d\u80fd\u7ed9\u4e88\u5f53\u524d\u88c5\u5907\u7269\u54c1\u3002");
						return;
					}

					if (GameData.activeHelper == null) {
						GameData.battleManager.dialog.showText("\u6ca1\u6709\u96c7\u4f63\u5175");
						return;
					}

					if (GameData.activeHelper.isFullHealth()) {
						GameData.battleManager.dialog.showText("\u96c7\u4f63\u5175\u9ed8\u5951\u503c\u5df2\u6ee1");
						return;
					}

					GameData.battleManager.dialog.showPromptNoDefault(new StringBuffer().append("\u662f\u5426\u5c06").append(this.selectedItem.unit.name)
							.append("\u7ed9\u4e88\u96c7\u4f63\u5175\uff1f").toString().toCharArray());
					GameData.battleManager.dialog.pendingState = 12;
					break;
				// Reverts the item's effect between beginItemChange and endItemChange, then
				// unequips it.
				case 13:
					GameData.hero.beginItemChange();
					this.selectedItem.revert();
					GameData.hero.endItemChange();
					GameData.hero.unequipItem(this.selectedItem);
					break;
				// The chance upgrade: confirmation 13 at upgradePrice.
				case 14: {
					StringBuffer buffer = new StringBuffer();
					buffer.append("\u662f\u5426\u82b1\u8d39").append(this.selectedItem.upgradePrice())
							.append("\u9b42\u4ee550%\u51e0\u7387\u5f3a\u5316?");
					GameData.battleManager.dialog.showPromptNoDefault(buffer.toString().toCharArray());
					GameData.battleManager.dialog.pendingState = 13;
					break;
				}
				case 15: {
					if (this.visible) {
						this.popupOpen = false;
						upgradeItem();
						return;
					}
					StringBuffer buffer = new StringBuffer();
					// The sure upgrade costs half as much again. For example, price 200 asks 300,
					// which is what onConfirm case 14 charges.
					buffer.append("\u662f\u5426\u82b1\u8d39").append(this.selectedItem.upgradePrice() * 3 / 2)
							.append("\u9b42\u4ee5100%\u51e0\u7387\u5f3a\u5316?");
					GameData.battleManager.dialog.showPromptNoDefault(buffer.toString().toCharArray());
					GameData.battleManager.dialog.pendingState = 14;
					break;
				}
				case 16:
				case 17:
					// Kinds other than 0 move the single item at once. Kind 0 opens the quantity
					// picker, which moves the chosen amount.
					if (this.selectedItem.getUnitKind() != 0) {
						if (this.depositMode) {
							depositItem(1);
							this.selectedItem = null;
							if (this.itemList != null && this.itemList.length > 0) {
								clampSelection();
							}
							this.popupOpen = false;
							if (this.selectedItem == null) {
								this.onTabBar = true;
								return;
							}
						} else {
							withdrawItem(1);
							this.selectedItem = null;
							if (this.itemList != null && this.itemList.length > 0) {
								clampSelection();
							}
							this.popupOpen = false;
							if (this.selectedItem == null) {
								this.onTabBar = true;
							}
						}
						return;
					}
					// The popup closes below while confirmMode keeps the picker on screen for the
					// next keys.
					this.confirmMode = true;
					this.quantity = 1;
					updateQuantityWidth();
					break;
				default:
					break;
				}

				this.popupOpen = false;
			}
			return;
		case -2:
		case 56:
			if (this.actionIndex < this.actionCount - 1) {
				this.actionIndex++;
			}
			return;
		case -1:
		case 50:
			if (this.actionIndex > 0)
				this.actionIndex--;
			return;
		default:
			return;
		}
	}

	/**
	 * Moves the grid selection and keeps it on screen. Left and right step by one. Down steps a
	 * row or, near the end, jumps to the last item. Up steps a row, then to index 0, then from
	 * index 0 hands focus to the sub tabs. An empty list ignores every key.
	 */
	private void handleGridKey(int key) {
		if ((this.itemList == null) || (this.itemList.length == 0))
			return;
		switch (key) {
		case -7:
			this.closing = true;
			break;
		case -4:
		case 54:
			if (this.itemList == null)
				return;
			if (this.itemIndex < this.itemList.length - 1) {
				this.itemIndex++;
				this.shakeEffect.direction = 1;
				this.shakeEffect.reset();
			}
			break;
		case -3:
		case 52:
			if (this.itemList == null)
				return;
			if (this.itemIndex > 0) {
				this.itemIndex--;
				this.shakeEffect.direction = 1;
				this.shakeEffect.reset();
			}
			break;
		case -2:
		case 56:
			if (this.itemList == null)
				return;
			// Down steps a row only while the index is below length - cols - 1, and otherwise
			// jumps to the last item. With 12 items and 5 columns, index 5 goes to 10, and index 6
			// goes to 11.
			if (this.itemIndex < this.itemList.length - this.gridCols - 1) {
				this.itemIndex += this.gridCols;
				this.shakeEffect.direction = 1;
				this.shakeEffect.reset();
				break;
			}
			this.itemIndex = (this.itemList.length - 1);
			this.shakeEffect.direction = 1;
			this.shakeEffect.reset();
			break;
		case -1:
		case 50:
			if (this.itemList == null)
				return;
			// Up from the first row goes to index 0, for example 3 to 0. Up from 0 leaves the
			// grid.
			if (this.itemIndex >= this.gridCols) {
				this.itemIndex -= this.gridCols;
				this.shakeEffect.direction = 1;
				this.shakeEffect.reset();
				break;
			}
			if (this.itemIndex > 0) {
				this.itemIndex = 0;
				this.shakeEffect.direction = 1;
				this.shakeEffect.reset();
				break;
			}
			// Returning here skips the selection and scroll update below, so selectedItem keeps
			// the item at index 0.
			this.onTabBar = true;
			return;
		default:
			break;
		}

		this.selectedItem = this.itemList[this.itemIndex];

		// Scrolls whole rows until the index lies within the gridCols * gridRows window. With 5 by
		// 3, index 15 at scroll 0 moves scroll to 5, and index 4 at scroll 5 moves it back to 0.
		while (this.itemIndex < this.gridScroll)
			this.gridScroll -= this.gridCols;
		while (this.itemIndex - this.gridScroll >= this.gridCols * this.gridRows)
			this.gridScroll += this.gridCols;
	}

	/**
	 * Opens the storage popup for item. Kinds 0 to 4, 6 and 7 get deposit (16) or withdraw (17) by
	 * depositMode, and every item gets the close entry. A null item or kind 10 opens nothing.
	 */
	private void showStorageActions(ItemStack item)
	{
		StringTable strings = StringTable.getInstance();

		if (item == null)
			return;
		if (item.unit.kind == 10)
			return;
		this.pendingMessage = null;
		int code = item.unit.kind;
		this.popupOpen = true;
		this.actionIndex = 0;

		StringBuffer message = new StringBuffer();
		int j = 0;

		switch (code) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			if (this.depositMode) {
				strings.appendString((short) 100, message);
				message.append(' ');
				this.actionCodes[0] = 16;
				j++;
				break;
			}
			strings.appendString((short) 101, message);
			message.append(' ');
			this.actionCodes[0] = 17;
			j++;
			break;
		default:
			break;
		}
		strings.appendString((short) 30, message);
		this.actionCodes[j] = 4;
		j++;

		this.actionCount = j;
		this.popupChars = message.toString().toCharArray();
		this.popupHeight = this.actionCount << 4;
		this.popupWidth = this.fontRenderer.getCharWidth() << 1;
	}

	/**
	 * Draws the task page: page tabs, eight task rows from scrollList with a done or not-done mark
	 * and status text, and the selected task's description and progress in two panels on the
	 * right.
	 */
	private void drawTasks(Graphics g)
	{
		drawBackground(g);

		int offX;
		// The tab frame sits under page 0's caption at x 28 or page 1's at x 97.
		if (this.pageIndex == 0) {
			offX = 28;
		} else {
			offX = 97;
		}
		int offY = 60;

		g.setColor(10842695);
		g.drawRect(32, 54, 144, 150);

		drawPanelFrame(g, offX, 30, 69, 24, false);
		drawBox(g, offX + 9, 37, 51, 16);

		g.setColor(10842695);
		this.fontRenderer.drawChars(g, this.titleChars, 39, 38);
		this.fontRenderer.drawChars(g, this.subtitleChars, 108, 38);

		if (this.mapTasks.length != 0) {
			this.fontRenderer.drawScrollBar(g, 179, 54, 150, this.selectedEntry, this.mapTasks.length);
		}

		if ((this.mapTasks != null) && (this.mapTasks.length != 0)) {
			// The highlight is drawn only while focus is in the list. Rows past the end are drawn
			// as empty boxes.
			for (int i = 0; i < 8; i++) {
				if ((!this.listEmpty) && (this.scrollList + i == this.selectedEntry)) {
					drawIconBar(g, 34, offY - 3, 139, 20, 472096, 7462580);
				}

				drawBox(g, 51, offY, 120, 14);
				g.setColor(10842695);
				if (this.scrollList + i < this.mapTasks.length) {
					g.setColor(10842695);
					Task task = this.mapTasks[(this.scrollList + i)];

					this.fontRenderer.drawString(g, task.title, 58, offY + 1, 0);

					int clipY = offY + 1;

					g.setColor(7824226);
					g.fillRect(36, clipY, 12, 12);

					// checkImage holds two equal frames: the left half for a finished task and the
					// right half for an unfinished one.
					int frameW = this.checkImage.getWidth() >> 1;
					int frameH = this.checkImage.getHeight();

					if (task.done) {
						GameUtils.drawImageClipped(g, this.checkImage, 37, clipY + 1, 0, 0, frameW, frameH);
					} else {
						GameUtils.drawImageClipped(g, this.checkImage, 37, clipY + 1, frameW, 0, frameW, frameH);
					}

					if (task.done) {
						g.setColor(13941138);
						this.fontRenderer.drawString(g, "(\u5b8c\u6210)", 164, offY + 1, 24);
					} else if (task.active) {
						g.setColor(7520161);
						this.fontRenderer.drawString(g, "(\u672a\u5b8c\u6210)", 164, offY + 1, 24);
					}
				}
				offY += 18;
			}
		} else {
			g.setColor(10842695);
			this.fontRenderer.drawString(g, "\u5f53\u524d\u6ca1\u6709\u4efb\u52a1", 104, 74, 17);
		}

		drawPanelFrame(g, 184, 50, 116, 100, true);

		g.setColor(10842695);
		this.fontRenderer.drawChars(g, this.infoTitle, 196, 58);
		if ((this.mapTasks != null) && (this.mapTasks.length != 0)) {
			this.fontRenderer.drawWrappedText(g, this.mapTasks[this.selectedEntry].description.toCharArray(), 196, 74, 92);
		}

		drawPanelFrame(g, 184, 160, 116, 48, true);
		if ((this.mapTasks != null) && (this.mapTasks.length != 0)) {
			String progress = this.mapTasks[this.selectedEntry].getProgressText();
			g.setColor(10842695);
			this.fontRenderer.drawTextBox(g, progress, 194, 170, 84, 36, 3);
		}

		drawSoftKeys(g, null, null, "\u8fd4\u56de");
	}

	/**
	 * Fills the box in outer, then an inner box inset by border on every side. A 22-pixel box with
	 * border 2 leaves an 18-pixel centre at +2.
	 */
	public static void drawFrameBox(Graphics g, int x, int y, int w, int h, int border, int outer, int inner) {
		g.setColor(outer);
		g.fillRect(x, y, w, h);
		g.setColor(inner);
		g.fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
	}

	/**
	 * A one-pixel outline in bgColor around a fixed highlight fill. It marks the selected row on
	 * several pages.
	 */
	private static void drawIconBar(Graphics g, int x, int y, int width, int height, int bgColor, int fillColor) {
		g.setColor(bgColor);
		g.fillRect(x, y, width, height);
		g.setColor(7462580);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * Draws panelImage at the left corner and a mirrored copy ending at x + w, then a top line,
	 * side lines from y + 23 and, with hasFooter, a bottom line.
	 */
	private void drawPanelFrame(Graphics g, int x, int y, int w, int h, boolean hasFooter) {
		g.drawImage(this.panelImage, x, y, 0);
		GameUtils.drawRegionClipped(g, this.panelImage, 0, 0, this.panelImage.getWidth(), this.panelImage.getHeight(),
				2, x + w, y, 24);
		g.setColor(12687468);
		g.fillRect(x + 20, y + 4, w - 40, 1);
		g.fillRect(x + 4, y + 23, 1, h - 23);
		g.fillRect(x + w - 5, y + 23, 1, h - 23);
		if (hasFooter)
			g.fillRect(x + 4, y + h - 1, w - 8, 1);
	}

	/**
	 * Draws the seven settings rows, with row 2 showing the music state. When the slider has focus
	 * it is drawn over the list and the soft keys drop the confirm button.
	 */
	private void drawSettings(Graphics g) {
		drawBackground(g);
		drawWindow(g, 27, 27, 280, 190);

		int y = 45;
		for (int i = 0, n = this.settingNames.length; i < n; i++) {
			if (i == this.menuIndex) {
				drawIconBar(g, 79, y - 3, 160, 20, 0, 7462580);
			}

			drawBox(g, 84, y, 150, 14);
			g.setColor(12687468);

			if (i == 2) {
				this.fontRenderer.drawString(g, new StringBuffer().append(this.settingNames[i])
						.append(MusicPlayer.getInstance().enabled ? "\u5173" : "\u5f00").toString(), 160, y + 2, 17);
			} else {
				this.fontRenderer.drawString(g, this.settingNames[i], 160, y + 2, 17);
			}

			y += 19;
		}

		if (this.subMenuOpen)
		{
			// Slider for the auto-potion threshold (20% to 70%)
			g.setColor(15984589);
			g.fillRect(35, 126, 250, 42);
			drawPanelFrame(g, 30, 120, 260, 50, true);
			g.setColor(13162091);
			GameUtils.fillTriangle(g, 40, 165, 270, 142, 270, 165);
			g.setColor(10842441);
			this.fontRenderer.drawString(g, new StringBuffer().append(GameData.hero.autoPotionPercent).append("%").toString(), 160, 130, 17);
			g.setColor(16711680);
			// The marker moves 230 pixels across the 20 to 70 range. 20 gives x 40, 45 gives 40 +
			// 25 * 230 / 50 = 155, and 70 gives 270, the triangle's right edge.
			g.fillRect(40 + (GameData.hero.autoPotionPercent - 20) * 230 / 50, 142, 1, 23);
			drawSoftKeys(g, null, null, "\u8fd4\u56de");
			return;
		}
		drawSoftKeys(g, null, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	private void drawSkills(Graphics g)
	{
		// Captions of the four hotkey slots, in slot order.
		String[] triggerLabels = {"1", "3", "7", "9"};
		drawBackground(g);

		g.setColor(3087641);
		g.fillRect(27, 50, 117, 158);

		g.drawImage(this.bannerImage, 30, 205, 36);
		GameUtils.drawRegionClipped(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(),
				2, 141, 205, 40);

		g.drawImage(this.panelBackground, 27, 50, 36);
		g.setColor(7463093);
		g.fillRect(27, 50, this.panelBackground.getWidth(), 1);

		g.setColor(3087641);
		// panelBackground is three tree tabs wide. GameData.weaponType selects which tab is
		// highlighted and which third of shadowImage is drawn.
		int tabW = this.panelBackground.getWidth() / 3;

		g.fillRect(27 + tabW * GameData.weaponType, 50 - this.panelBackground.getHeight(),
				tabW, this.panelBackground.getHeight() + 2);

		int shadowW = this.shadowImage.getWidth();
		int shadowH = this.shadowImage.getHeight() / 3;

		GameUtils.drawImageClipped(g, this.shadowImage, 27 + tabW * GameData.weaponType + 2,
				50 - this.panelBackground.getHeight() + 1, 0, shadowH * GameData.weaponType, shadowW, shadowH);

		g.setColor(7463093);
		g.fillRect(27 + tabW * GameData.weaponType, 50 - this.panelBackground.getHeight(), tabW, 1);
		g.fillRect(27 + tabW * GameData.weaponType - 1, 50 - this.panelBackground.getHeight(), 1, this.panelBackground.getHeight());
		g.fillRect(27 + tabW * (GameData.weaponType + 1), 50 - this.panelBackground.getHeight(), 1, this.panelBackground.getHeight());

		// One skill per (x, y) pair in skillSlotPos, so skill index i >> 1. A skill is drawn as
		// learned when its rank is above 0, and as learnable when it is learned or its
		// prerequisite is met.
		for (int i = 0, n = this.skillSlotPos.length; i < n; i += 2)
		{
			drawFrameBox(g, this.skillSlotPos[i], this.skillSlotPos[i + 1], 22, 22, 2, 5127994, 7758685);

			SkillInfo skill = GameData.hero.skills[i >> 1];
			int x = this.skillSlotPos[i] + 2;
			int y = this.skillSlotPos[i + 1] + 2;

			boolean learned = GameData.hero.skillRanks[i >> 1] > 0;
			int index = i >> 1;
			SkillInfo[] skills = GameData.hero.skills;
			int[] levels = GameData.hero.skillRanks;
			boolean canLearn;

			if (levels[index] == 0) {
				// Java's % keeps the sign of the left side, so a negative prerequisite stays
				// negative and still selects the tree-points test.
				int prerequisite = skills[index].getPrerequisite() % 7;
				short requirement = skills[index].levels[2];
				canLearn = prerequisite < 0 ? requirement <= GameData.hero.treePoints[GameData.weaponType] : levels[prerequisite] >= requirement;
			} else {
				canLearn = true;
			}

			skill.draw(g, x, y, learned, canLearn);

			if (GameData.hero.skillRanks[i >> 1] > 0)
				GameUtils.drawNumberRight(g, GameData.hero.skillRanks[i >> 1], this.numberImage,
						this.numberImage.getWidth() / 10, 1, this.skillSlotPos[i] + 18, this.skillSlotPos[i + 1] + 12);

			// i / 2 is the skill index of this pair, as i >> 1 is above.
			if (i / 2 == this.skillSelected) {
				this.cursorX = this.skillSlotPos[i];
				this.cursorY = this.skillSlotPos[i + 1];
				this.shakeEffect.draw(g, -(this.skillSlotPos[i] + 11), -(this.skillSlotPos[i + 1] + 11));
			}
		}
		for (int i = 0, n = this.iconPos.length; i < n; i += 2) {
			g.drawImage(this.slotIcon, this.iconPos[i], this.iconPos[i + 1], 0);
		}

		g.setColor(12752746);
		g.drawRect(160, 45, 140, 67);

		g.setColor(8015142);
		this.fontRenderer.drawChars(g, this.skillTitle, 168, 30);

		this.fontRenderer.drawString(g, new StringBuffer().append("\u6280\u80fd\u70b9:").append(GameData.hero.skillPoints).toString(), 160, 115, 0);

		g.setColor(12752746);
		g.fillRect(160, 59, 140, 14);
		g.fillRect(160, 93, 140, 14);

		// Hotkey slots
		for (int i = 0; i < 4; i++) {
			this.fontRenderer.drawOutlined(g, triggerLabels[i], 168 + i / 2 * 70, 59 + i % 2 * 34 + 2, 0, 16777215, 5120266);
			g.setColor(8015142);
			this.fontRenderer.drawString(g, "\u952e", 180 + i / 2 * 70, 59 + i % 2 * 34 + 2, 0);
			// Slot i is drawn at column i / 2 (70 pixels apart) and row i % 2 (34 pixels apart).
			// Slot 3 is at (268, 89).
			drawFrameBox(g, 198 + i / 2 * 70, 55 + i % 2 * 34, 22, 22, 2, 5127994, 7758685);

			// A negative slot value means the slot is empty.
			if (GameData.hero.skillSlots[i] >= 0) {
				GameData.hero.skills[GameData.hero.skillSlots[i]].draw(g, 198 + i / 2 * 70 + 3,
						55 + i % 2 * 34 + 3, true, true);
			}
		}

		drawBox(g, 160, 136, 145, 70);
		g.setColor(8015142);
		// The lower box always shows the selected skill's title and subtitle.
		this.fontRenderer.drawString(g, GameData.hero.skills[this.skillSelected].title, 170, 141, 0);
		this.fontRenderer.drawTextBox(g, GameData.hero.skills[this.skillSelected].subtitle, 170, 156, 125, 50, 3);
		if (this.popupOpen) {
			drawItemPopup(g, this.popupChars, this.cursorX + 15, this.cursorY + 8);
			drawSoftKeys(g, null, "\u786e\u5b9a", "\u8fd4\u56de");
			return;
		}
		drawSoftKeys(g, null, "\u5b66\u4e60", "\u8fd4\u56de");
	}

	/**
	 * Draws the helper page: a row of helper icons (locked ones drawn with the lock image), the
	 * selected helper's animated portrait, health bar, star row, deployed state, its skill icons,
	 * and then either its name or the selected skill's description. The soft keys offer deploy
	 * only for an unlocked helper that is not the current one.
	 */
	private void drawHelpers(Graphics g)
	{
		drawBackground(g);

		int sx = 35;
		int selX = 0;

		// Icons are 27 pixels apart from x 35, and the selected icon's x is kept for the cursor.
		for (int i = 0, n = HiredHelper.spriteIds.length; i < n; i++) {
			if (i == this.helperSelected) {
				if (!GameData.hero.unlocked[i]) {
					drawFrameBox(g, sx, 28, 22, 22, 2, 7824220, 5127994);
					g.drawImage(this.lockImage, sx, 31, 0);
					GameUtils.drawRegionClipped(g, this.lockImage, 0, 0, this.lockImage.getWidth(), this.lockImage.getHeight(),
							2, sx + this.lockImage.getWidth(), 31, 0);
				} else {
					drawFrameBox(g, sx, 28, 22, 22, 2, 3153177, 5127994);
					g.drawImage(this.selectedHelperIcon, sx + 3, 31, 0);
				}
				selX = sx;
			} else if (!GameData.hero.unlocked[i]) {
				drawFrameBox(g, sx, 28, 22, 22, 2, 7824220, 5127994);
				g.drawImage(this.lockImage, sx, 31, 0);
				GameUtils.drawRegionClipped(g, this.lockImage, 0, 0, this.lockImage.getWidth(), this.lockImage.getHeight(),
						2, sx + this.lockImage.getWidth(), 31, 0);
			} else {
				drawFrameBox(g, sx, 28, 22, 22, 2, 7824220, 5127994);
				g.drawImage(this.helperIcon, sx + 3, 31, 0);
			}
			sx += 27;
		}

		g.setColor(5258810);
		g.fillRect(35, 48, 263, 165);
		g.setColor(3087641);

		// Outside the skill row, the cursor sits on the selected helper's icon.
		if (!this.helperListOpen)
			this.shakeEffect.draw(g, -(selX + 11), -39);
		g.fillRect(37, 50, 259, 161);
		g.drawImage(this.bannerImage, 37, 211, 36);
		GameUtils.drawRegionClipped(g, this.bannerImage, 0, 0, this.bannerImage.getWidth(), this.bannerImage.getHeight(),
				2, 296, 211, 40);
		g.setColor(6637634);
		g.fillRect(37, 64, 55, 64);
		// GameData.activeHelper must be non-null. Its portrait set is drawn even for helpers not yet hired.
		GameData.activeHelper.animation.drawFrame(g, this.cursorPos, this.animStep, 64, 125, GameData.activeHelper);

		// animStep advances one frame per paint and wraps after animFrameCount frames.
		if (this.animStep < this.animFrameCount - 1)
			this.animStep++;
		else
			this.animStep = 0;

		g.setColor(12687720);
		this.fontRenderer.drawChars(g, this.helperInfoTop, 99, 65);
		this.fontRenderer.drawChars(g, this.helperInfoMiddle, 99, 95);
		this.fontRenderer.drawChars(g, this.helperInfoBottom, 99, 120);
		g.setColor(6637634);
		g.fillRect(107, 143, 169, 68);
		drawPanelFrame(g, 102, 136, 179, 75, true);
		g.drawImage(this.barImage, 176, 121, 0);
		// The marker is placed at savedHealth / 500 of the bar's width. With an 80-pixel bar, 250
		// lands at 40, and the text shows "250/500".
		g.drawImage(this.barMarker, 176 + this.barImage.getWidth() * HiredHelper.savedHealth[this.helperSelected] / 500, 119, 17);
		this.fontRenderer.drawOutlined(g, new StringBuffer().append(HiredHelper.savedHealth[this.helperSelected]).append("/").append(500).toString(),
				176 + (this.barImage.getWidth() >> 1), 118, 17, 16777215, 0);
		drawSlotRow(g, 162, 59, HiredHelper.levelTable[this.helperSelected]);

		g.setColor(6637634);
		g.fillRect(45, 135, 40, 18);

		g.setColor(16705407);
		if ((GameData.activeHelper.serial == HiredHelper.spriteIds[this.helperSelected]) && (GameData.activeHelper.isAlive())) {
			this.fontRenderer.drawChars(g, this.deployedLabel, 47, 138);
		} else {
			this.fontRenderer.drawChars(g, this.idleLabel, 47, 138);
		}

		int skillX = 161;
		int selSkillX = 0;
		int frameW = this.helperSkillIcons.getWidth() / 12;
		int frameH = this.helperSkillIcons.getHeight();

		// One icon per skill of this helper, tierTable[helperSelected] in all, 29 pixels apart.
		for (int i = 0; i < HiredHelper.tierTable[this.helperSelected]; i++) {
			if (i == this.helperSkillSel)
				selSkillX = skillX;
			g.setColor(5390139);
			g.fillRect(skillX, 86, 24, 24);
			g.setColor(3153175);
			g.fillRect(skillX + 2, 88, 20, 20);
			g.setColor(7758685);
			g.fillRect(skillX + 3, 89, 18, 18);

			// helperSkillIcons has twelve equal frames. Each helper's skill icons begin after the
			// icons of all earlier helpers, so with tiers {2,3,…} the third helper starts at frame
			// 5.
			GameUtils.drawImageClipped(g, this.helperSkillIcons, skillX + 4, 90, frameW * (hiredBonusOffset(this.helperSelected) + i), 0, frameW, frameH);

			skillX += 29;
		}

		if (this.helperListOpen) {
			this.shakeEffect.draw(g, -(selSkillX + 12), -98);
			g.setColor(12687466);
			// The description is skillDescriptions at HiredHelper.bonusPercents[helperSelected]
			// plus the selected skill.
			this.fontRenderer.drawTextBox(g, HiredHelper.skillDescriptions[HiredHelper.bonusPercents[this.helperSelected] + this.helperSkillSel], 116, 153, 151, 55, 2);
			if (GameData.activeHelper.serial != HiredHelper.spriteIds[this.helperSelected]) {
				drawSoftKeys(g, "\u51fa\u6218", "\u67e5\u770b", "\u8fd4\u56de");
				return;
			}
			drawSoftKeys(g, null, null, "\u8fd4\u56de");
			return;
		}
		g.setColor(12687466);
		this.fontRenderer.drawTextBox(g, this.helperNames[this.helperSelected], 116, 153, 151, 55, 2);
		if ((GameData.hero.unlocked[this.helperSelected]) && (GameData.activeHelper.serial != HiredHelper.spriteIds[this.helperSelected])) {
			drawSoftKeys(g, "\u51fa\u6218", "\u67e5\u770b", "\u8fd4\u56de");
			return;
		}
		if (GameData.hero.unlocked[this.helperSelected]) {
			drawSoftKeys(g, null, "\u67e5\u770b", "\u8fd4\u56de");
			return;
		}
		drawSoftKeys(g, null, null, "\u8fd4\u56de");
	}

	/**
	 * Sum of tierTable over the helpers before targetIndex, which is where that helper's icons
	 * start in helperSkillIcons. With tiers {2, 3, ...}, index 1 gives 2.
	 */
	private static int hiredBonusOffset(int targetIndex)
	{
		int sum = 0;

		for (int i = 0; i < targetIndex; i++)
			sum += HiredHelper.tierTable[i];

		return sum;
	}

	/**
	 * Draws three star slots 27 pixels apart from startX, each as an image plus a mirrored copy to
	 * its right: filledSlots from frameImage, then the rest from emptyStarImage.
	 */
	private void drawSlotRow(Graphics g, int startX, int baseY, int filledSlots)
	{
		for (int i = 0; i < filledSlots; i++) {
			g.drawImage(this.frameImage, startX, 59, 0);
			GameUtils.drawRegionClipped(g, this.frameImage, 0, 0, this.frameImage.getWidth(), this.frameImage.getHeight(),
					2, startX + this.frameImage.getWidth(), 59, 0);

			startX += 27;
		}

		for (int i = filledSlots; i < 3; i++) {
			g.drawImage(this.emptyStarImage, startX, 59, 0);
			GameUtils.drawRegionClipped(g, this.emptyStarImage, 0, 0, this.emptyStarImage.getWidth(), this.emptyStarImage.getHeight(),
					2, startX + this.emptyStarImage.getWidth(), 59, 0);

			startX += 27;
		}
	}

	/**
	 * Handles keys on the helper page. In the skill row, -7, up or '2' go back and left or right
	 * move within the helper's skills. In the helper row, confirm or down open an unlocked
	 * helper's skills, and left or right skip to the next unlocked helper. -6 deploys the selected
	 * helper from either row.
	 */
	private void handleHelperKey(int key)
	{
		if (this.helperListOpen) {
			switch (key) {
			case -7:
			case -1:
			case 50:
				this.helperListOpen = false;
				return;
			case -6:
				deployHelper();
				return;
			case -4:
			case 54:
				// The skill selection stays within tierTable[helperSelected] entries.
				if (this.helperSkillSel < HiredHelper.tierTable[this.helperSelected] - 1) {
					this.helperSkillSel++;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
					return;
				}
				break;
			case -3:
			case 52:
				if (this.helperSkillSel > 0) {
					this.helperSkillSel--;
					this.shakeEffect.direction = 1;
					this.shakeEffect.reset();
				}
				break;
			default:
				break;
			}
			return;
		}

		switch (key) {
		case -7:
			this.closing = true;
			return;
		case -6:
			deployHelper();
			return;
		case -5:
		case -2:
		case 56:
			// A helper that has not been hired cannot open its skill row.
			if (!GameData.hero.unlocked[this.helperSelected])
				return;
			this.helperSkillSel = 0;
			this.helperListOpen = true;
			return;
		case -4:
		case 54: {
			// Skip helpers that have not been hired yet
			int oldHelper = this.helperSelected;
			// Steps right past helpers that are not unlocked. When none remain, the old selection
			// is restored. With unlocked {T, F, F, T}, 0 goes to 3, and 3 stays at 3.
			if (this.helperSelected < HiredHelper.spriteIds.length - 1) {
				this.helperSelected++;
				while (!GameData.hero.unlocked[this.helperSelected]) {
					this.helperSelected++;
					if (this.helperSelected >= HiredHelper.spriteIds.length) {
						this.helperSelected = oldHelper;
						break;
					}
				}

				// The portrait group and its frame count are read again for the new helper, and
				// the animation restarts.
				this.cursorPos = (this.helperSelected << 1) + 1;
				this.animStep = 0;
				this.animFrameCount = GameData.activeHelper.animation.getGroupSize(this.cursorPos);
				return;
			}
			break;
		}
		case -3:
		case 52: {
			int oldHelper = this.helperSelected;
			if (this.helperSelected > 0) {
				this.helperSelected--;
				while (!GameData.hero.unlocked[this.helperSelected]) {
					this.helperSelected--;
					if (this.helperSelected < 0) {
						this.helperSelected = oldHelper;
						break;
					}
				}

				this.cursorPos = (this.helperSelected << 1) + 1;
				this.animStep = 0;
				this.animFrameCount = GameData.activeHelper.animation.getGroupSize(this.cursorPos);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Raises the selected item's stage by one. An equipped item has its effect reverted first and
	 * reapplied with run() afterwards, all between beginItemChange and endItemChange, so the
	 * hero's stats follow the new stage. It also marks an achievement once the item isBranchDone.
	 */
	private void upgradeItem() {
		boolean equipped = this.selectedItem.isActive();

		if (equipped) {
			GameData.hero.beginItemChange();
			this.selectedItem.revert();
		}

		this.selectedItem.stage++;

		if (equipped) {
			this.selectedItem.run();
			GameData.hero.endItemChange();
		}

		// With visible set, no success message is shown.
		if (!this.visible)
			GameData.battleManager.dialog.showText(new StringBuffer().append(this.selectedItem.unit.name).append("\u5347\u7ea7\u6210\u529f").toString());

		if (this.selectedItem.isBranchDone())
			AchievementManager.getInstance().items = 1;
	}

	/**
	 * Gives selectedItem to the active helper for affinity = unit rank + stage / 2, at least 1.
	 * Rank 2 at stage 3 gives 3, and rank 0 at stage 1 gives 1. The list is rebuilt for the
	 * current sub tab, and focus returns to the sub tabs if nothing is left.
	 */
	private void giveToHelper()
	{
		GameData.hero.discardItem(this.selectedItem);

		int affinity = this.selectedItem.unit.rank + (this.selectedItem.stage >> 1);

		if (affinity == 0) {
			affinity++;
		}

		if (this.subTab == 0)
			buildItemList(0);
		else {
			buildItemList(3);
		}
		this.selectedItem = null;

		if ((this.itemList != null) && (this.itemList.length != 0))
			clampSelection();
		if (this.selectedItem == null) {
			this.onTabBar = true;
		}
		// Health is added only after the list is rebuilt. The amount comes from the item read
		// before it was discarded.
		GameData.activeHelper.addHealth(affinity);

		GameData.battleManager.dialog.showText(new StringBuffer().append("\u96c7\u4f63\u5175\u9ed8\u5951\u503c+").append(affinity).toString());
		GameData.hero.refreshInventory();
	}

	/**
	 * Runs the action behind the confirmation that was last shown. dialog.pendingState is set next
	 * to each showPromptNoDefault call.
	 */
	final void onConfirm() {
		switch (GameData.battleManager.dialog.pendingState) {
		// Sell: an equipped item is reverted and unequipped first. Souls rise by half the unit
		// price per unit, rounded down before multiplying, so price 101 times 3 pays 150. One unit
		// is discarded whole, more are removed from the stack, and the sell list is rebuilt.
		case 5:
			if (this.selectedItem.isActive()) {
				GameData.hero.beginItemChange();
				this.selectedItem.revert();
				GameData.hero.endItemChange();
				GameData.hero.unequipItem(this.selectedItem);
			}
			GameData.hero.souls += (this.selectedItem.unit.price >> 1) * this.quantity;
			if (this.quantity == 1)
				GameData.hero.discardItem(this.selectedItem);
			else
				GameData.hero.removeItems(this.selectedItem, this.quantity);
			buildItemList(1);
			GameData.battleManager.dialog.showText("\u5356\u51fa\u7269\u54c1\u6210\u529f.");
			return;
		// Confirmation 8 comes from notEnoughSoul and opens overlay type 5.
		case 8:
			GameData.overlay.selectSmsType(5);
			return;
		// Learning a skill after its prompt. It checks for a skill point again, because points
		// could have changed since the prompt was shown.
		case 9:
			if (GameData.hero.skillPoints == 0) {
				GameData.battleManager.dialog.showText("\u6280\u80fd\u70b9\u6570\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5b66\u4e60");
				return;
			}

			GameData.hero.skillPoints--;
			GameData.hero.skillsLearned++;
			GameData.hero.treePoints[GameData.weaponType]++;
			GameData.hero.learnSkill(this.skillSelected);

			GameData.battleManager.dialog.showText(new StringBuffer().append("\u4e60\u5f97\u6280\u80fd:")
					.append(GameData.hero.skills[this.skillSelected].title).toString());

			GameData.hero.refreshSkills();
			return;
		// Confirmation 12 comes from the give-to-helper entry.
		case 12:
			giveToHelper();
			break;
		case 13:
			// 50% chance upgrade
			if (GameData.hero.souls < this.selectedItem.upgradePrice()) {
				notEnoughSoul();
				this.popupOpen = false;
				return;
			}

			GameData.hero.souls -= this.selectedItem.upgradePrice();

			// The price is paid before the roll, so a failed roll still costs it. Rolls above 50
			// fail.
			if (GameData.randomInRange(0, 100) > 50) {
				GameData.battleManager.dialog.showText("\u5347\u7ea7\u5931\u8d25");
				this.popupOpen = false;
				return;
			}

			upgradeItem();
			return;
		case 14:
			// Guaranteed upgrade at 1.5x cost
			if (GameData.hero.souls < this.selectedItem.upgradePrice() * 3 / 2) {
				notEnoughSoul();
				this.popupOpen = false;
				return;
			}

			GameData.hero.souls -= this.selectedItem.upgradePrice() * 3 / 2;
			upgradeItem();
			return;
		// Confirmation 17 comes from the last settings row.
		case 17:
			GameData.battleManager.exitToMainMenu();
			return;
		// Confirmation 19 comes from the challenge card: it returns to settings and calls
		// Battle.open.
		case 19:
			returnToSettings();
			Battle.open();
			return;
		case 20:
			GameData.battleManager.openMenu();
			return;
		// Leaves the menu, stops the hero and runs the chosen destination's script. transitionIn
		// is cleared so the menu does not slide in if it is opened again.
		case 26:
			this.active = false;
			this.closing = false;
			this.transitionIn = false;
			GameData.hero.stopWalking();
			GameData.battleManager.stateFlag = true;

			GameData.runningScript = null;
			// Each option value has "map" replaced by "scene" before it is handed to Script.
			GameData.runningScript = new Script(GameUtils.replaceAll(this.listValues[this.listIndex], "map", "scene"));
			GameData.runningScript.execute();
			return;
		// Buy after the confirmPurchase prompt: souls drop by quantity * price and the hero gets a
		// new ItemStack of that unit in that quantity. The shop list is rebuilt with fresh stacks.
		case 27: {
			Hero player = GameData.hero;
			int price = this.quantity * this.selectedItem.unit.price;

			player.souls -= price;
			player.giveItem(new ItemStack(this.selectedItem.unit), this.quantity);

			StringBuffer sb = new StringBuffer();
			sb.append("\u7269\u54c1\u8d2d\u4e70\u6210\u529f, \u5171\u82b1\u8d39");
			sb.append(price);
			sb.append("\u9b42");
			GameData.battleManager.dialog.showText(sb.toString().toCharArray());

			buildItemList(2);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Selects helper index and deploys it, with the same checks as the -6 key.
	 */
	final void selectHelper(int index)
	{
		this.helperSelected = index;
		deployHelper();
	}

	/**
	 * Replaces the active helper with the selected one at the same position. Nothing happens when
	 * that helper is already deployed and alive, and a locked helper only shows a message. The old
	 * helper leaves the entity manager and its layer before the new one is added, and hero skills
	 * are refreshed afterwards.
	 */
	private void deployHelper() {
		if ((GameData.activeHelper.isAlive()) && (GameData.activeHelper.serial == HiredHelper.spriteIds[this.helperSelected]))
			return;
		if (!GameData.hero.unlocked[this.helperSelected]) {
			GameData.battleManager.dialog.showText("\u60a8\u8fd8\u6ca1\u6709\u8fd9\u4e2a\u96c7\u4f63\u5175");
			return;
		}

		EntityManager.getInstance().removeEntity(GameData.activeHelper);
		GameData.activeHelper.removeFromLayer();

		int x = GameData.activeHelper.x;
		int y = GameData.activeHelper.y;
		HiredHelper old = GameData.activeHelper;

		// The new helper is built from the sprite id and helper index of the selection.
		HiredHelper helper = new HiredHelper(HiredHelper.spriteIds[this.helperSelected], this.helperSelected);
		helper.placeAt(x, y);

		EntityManager.getInstance().addEntity(helper);
		if (old != null)
			old.release();
		GameData.activeHelper = helper;
		GameData.hero.refreshSkills();
	}

	/**
	 * Draws the quantity picker: the title and prompt for selling or buying, then the quantity
	 * between '<' and '>'.
	 */
	private void drawConfirmPrompt(Graphics g)
	{
		DialogBox.drawFlatFrame(g, 10, 87, 300, 33);
		g.setColor(16374580);
		char[] title = this.buyTitle;

		if (this.sellMode) {
			title = this.sellTitle;
		}
		this.fontRenderer.drawCenteredLine(g, title, 160, 91);

		char[] prompt = this.buyPrompt;

		if (this.sellMode) {
			prompt = this.sellPrompt;
		}

		this.fontRenderer.drawChars(g, prompt, 35, 103);

		// Arrows nudge outward briefly after the quantity changes
		int offsetX = 112;

		// Each arrow moves 3 pixels outward for the one frame after a change, and the flag is
		// cleared as it is drawn. '<' moves from 112 to 109, and '>' with a 16-pixel quantity
		// moves from 140 to 143.
		if (this.quantityChanged && this.quantityDown) {
			offsetX -= 3;
			this.quantityChanged = false;
		}
		this.fontRenderer.drawChar(g, '<', offsetX, 103);
		this.fontRenderer.drawNumber(g, this.quantity, 122, 103);

		offsetX = 122 + this.quantityWidth + 2;
		if (this.quantityChanged && !this.quantityDown) {
			offsetX += 3;
			this.quantityChanged = false;
		}
		this.fontRenderer.drawChar(g, '>', offsetX, 103);
	}

	/**
	 * Equipped items are unequipped first. Kind 0 moves `amount` units as a new stack, while other
	 * kinds move the same ItemStack object.
	 */
	private void depositItem(int amount) {
		if (this.selectedItem.isActive()) {
			GameData.hero.unequipItem(this.selectedItem);
			GameData.hero.beginItemChange();
			this.selectedItem.revert();
			GameData.hero.endItemChange();
		}
		GameData.hero.removeItems(this.selectedItem, amount);

		if (this.selectedItem.getUnitKind() == 0) {
			ItemStack stack = new ItemStack(this.selectedItem.unit);
			stack.stackSize = amount;

			GameData.addItem(stack);
		} else {
			GameData.addItem(this.selectedItem);
		}

		buildItemList(4);
	}

	/**
	 * Takes amount from storage and gives it to the hero. Kind 0 arrives as a new stack of that
	 * amount, other kinds as the same ItemStack. The withdraw list is rebuilt.
	 */
	private void withdrawItem(int amount) {
		GameData.removeItem(this.selectedItem, amount);

		if (this.selectedItem.getUnitKind() == 0) {
			ItemStack stack = new ItemStack(this.selectedItem.unit);
			stack.stackSize = amount;

			GameData.hero.receiveItem(stack);
		} else {
			GameData.hero.receiveItem(this.selectedItem);
		}

		buildItemList(5);
	}

	/**
	 * Width of the drawn quantity: the digit count from GameUtils.digitCount times
	 * narrowGlyphWidth + 2. Three digits with a 6-pixel glyph give 24.
	 */
	private void updateQuantityWidth() {
		this.quantityWidth = GameUtils.digitCount(this.quantity) * (this.fontRenderer.narrowGlyphWidth + 2);
	}

	/**
	 * Handles keys in the quantity picker. Confirm closes it and acts by mode: buy, deposit,
	 * withdraw, or otherwise the sell confirmation 5. -7 closes it without acting.
	 */
	private void handleQuantityKey(int key) {
		switch (key) {
		case -7:
			this.confirmMode = false;
			return;
		case -6:
		case -5:
		case 53:
			this.confirmMode = false;

			// A quantity of 0 closes the picker and does nothing.
			if (this.quantity == 0) {
				return;
			}
			if (this.buyMode) {
				confirmPurchase();
				return;
			}
			// buildItemList, run inside depositItem, sets selectedItem to the first remaining item
			// or null, so null means the list is now empty.
			if (this.depositMode) {
				depositItem(this.quantity);
				if (this.selectedItem == null)
					this.onTabBar = true;
				return;
			}
			if (this.withdrawMode) {
				withdrawItem(this.quantity);
				if (this.selectedItem == null)
					this.onTabBar = true;
				return;
			}

			// Sell with a chosen quantity asks confirmation 5. onConfirm pays and removes that
			// many.
			GameData.battleManager.dialog.pendingState = 5;
			GameData.battleManager.dialog.showPromptNoDefault("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
			return;
		case -4:
		case 54:
			this.quantityDown = false;

			// When buying, the cap is 1000. In every other mode it is the size of the stack.
			if ((!this.sellMode) && (!this.depositMode) && (!this.withdrawMode)) {
				if (this.quantity < 1000) {
					this.quantity++;
					updateQuantityWidth();
					this.quantityChanged = true;
				}
				return;
			}
			if (this.quantity < this.selectedItem.stackSize) {
				this.quantity++;
				updateQuantityWidth();
				this.quantityChanged = true;
			}
			return;
		case -3:
		case 52:
			this.quantityDown = true;

			if (this.quantity > 0) {
				this.quantity--;
				updateQuantityWidth();
				this.quantityChanged = true;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Prices quantity units of selectedItem. When the hero cannot pay, it offers souls through
	 * notEnoughSoul. Otherwise it asks confirmation 27, and souls are taken only when onConfirm
	 * runs.
	 */
	private void confirmPurchase() {
		Hero player = GameData.hero;
		int price = this.quantity * this.selectedItem.unit.price;

		if (price > player.souls) {
			notEnoughSoul();
			return;
		}

		GameData.battleManager.dialog.pendingState = 27;

		StringBuffer msg = new StringBuffer();
		msg.append("\u662f\u5426\u82b1\u8d39");
		msg.append(price);
		msg.append("\u9b42\u8d2d\u4e70");
		msg.append(this.quantity);
		msg.append("\u4e2a");
		msg.append(this.selectedItem.unit.name);
		msg.append("?");

		GameData.battleManager.dialog.showPromptNoDefault(msg.toString().toCharArray());
	}

	private static void notEnoughSoul() {
		// When GameData.selectedIndex is 2, only a notice is shown. Otherwise the player is offered
		// the soul purchase (confirmation 8, which opens overlay 5).
		if (GameData.selectedIndex == 2) {
			GameData.battleManager.dialog.showText("\u9b42\u4e0d\u8db3".toCharArray());
			return;
		}

		GameData.battleManager.dialog.pendingState = 8;
		GameData.battleManager.dialog.showPromptNoDefault("\u9b42\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u9b42\uff1f".toCharArray());
	}

	/**
	 * Draws the chest reward page: five statistic labels with their grades revealed one row at a
	 * time, then the overall grade, then both chest rows once every grade is shown.
	 */
	private void drawChestReward(Graphics g)
	{
		drawBackground(g);
		drawWindow(g, 27, 27, 280, 190);
		g.setColor(12687213);
		this.fontRenderer.drawCharsAnchored(g, this.upgradeTitle, 160, 47, 17);

		g.drawRect(35, 75, 100, 88);

		int y = 81;
		for (int i = 0, n = this.upgradeLabels.length; i < n; i++) {
			this.fontRenderer.drawString(g, this.upgradeLabels[i], 40, y, 0);
			y += 16;
		}

		// Grades are revealed one by one with a short spinning animation
		int lineY = 81;
		int frameW = this.progressStrip.getWidth() / 5;
		int frameH = this.progressStrip.getHeight();

		int row;
		// Only the first unrevealed row animates. The loop breaks there, so rows below it are not
		// drawn yet.
		for (row = 0; row < 5; row++) {
			if (!this.rollDone[row]) {
				GameUtils.drawImageClipped(g, this.progressStrip, 115, lineY, frameW * (this.rollFrame % 5), 0, frameW, frameH);
				this.rollFrame++;
				// A row stops after 10 + grade frames. Grade 3 rolls for 13 frames, then shows
				// frame 3.
				if (this.rollFrame >= 10 + this.grades[row]) {
					this.rollDone[row] = true;
					this.rollFrame = 0;
				}
				break;
			}
			GameUtils.drawImageClipped(g, this.progressStrip, 115, lineY, frameW * this.grades[row], 0, frameW, frameH);
			lineY += 16;
		}
		// All five rows are revealed, so the overall grade is drawn under them.
		if (row >= 5) {
			g.drawImage(this.progressCap, 108, lineY + 10, 0);
			GameUtils.drawImageClipped(g, this.progressFill, 115, lineY + 15, this.progressFill.getWidth() / 5 * this.overallGrade, 0,
					this.progressFill.getWidth() / 5, frameH);
		}

		g.setColor(12687213);
		this.fontRenderer.drawChars(g, this.upgradeCost, 40, 180);

		drawBox(g, 140, 75, 154, 50);
		drawBox(g, 140, 135, 154, 50);

		g.setColor(12687213);
		this.fontRenderer.drawChars(g, this.upgradeA, 145, 80);
		this.fontRenderer.drawChars(g, this.upgradeB, 145, 140);

		int cardX = 158;

		// The chests appear, and are animated, only after the last grade is revealed.
		if (this.rollDone[this.rollDone.length - 1])
		{
			for (int i = 0, n = this.commonChests.length; i < n; i++) {
				if (this.commonChests[i] != null) {
					this.cardEffectA.draw(g, -cardX, -121);
				} else {
					this.cardEffectB.draw(g, -cardX, -121);
				}

				if ((this.chestMode == 0) && (this.chestIndex == i)) {
					g.setColor(6930942);
					g.drawRect(cardX - 16, 93, 30, 30);
				}

				if (this.specialChests[i] != null) {
					this.cardEffectC.draw(g, -cardX, -183);
				} else {
					this.cardEffectD.draw(g, -cardX, -183);
				}

				if ((this.chestMode == 1) && (this.chestIndex == i)) {
					g.setColor(6930942);
					g.drawRect(cardX - 16, 152, 31, 31);
				}

				cardX += 30;
			}
			// Only the common-row sprites are advanced here.
			this.cardEffectA.tick();
			this.cardEffectB.tick();
		}

		drawSoftKeys(g, null, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	/**
	 * Handles keys on the chest page. Left and right move along a row of five, and up and down
	 * switch rows and reset the index. Confirm takes a common chest once or asks to open a special
	 * one. -7 closes the page and reports returnState to a waiting script.
	 */
	private void handleChestKey(int key) {
		// Any key skips the grading animation
		if (!this.rollDone[this.rollDone.length - 1]) {
			// Key code 0 does not skip.
			if (key != 0) {
				for (int i = 0; i < this.rollDone.length; i++) {
					this.rollDone[i] = true;
				}
			}

			return;
		}

		switch (key) {
		case -7:
			close();
			if (GameData.battleManager.waitingScript != null) {
				GameData.battleManager.waitingScript.onResult(0, GameData.battleManager.waitingScript.returnState, null);
				GameData.battleManager.waitingScript = null;
			}
			break;
		case -4:
		case 54:
			if (this.chestIndex < this.commonChests.length - 1)
				this.chestIndex++;
			break;
		case -3:
		case 52:
			if (this.chestIndex > 0)
				this.chestIndex--;
			break;
		case -2:
		case 56:
			if (this.chestMode <= 0) {
				this.chestMode++;
				this.chestIndex = 0;
			}
			break;
		case -1:
		case 50:
			if (this.chestMode > 0) {
				this.chestMode--;
				this.chestIndex = 0;
			}
			break;
		default:
			break;
		}

		// Only confirm goes on to take or open a chest.
		if (key != 53 && key != -5)
			return;

		if (this.chestMode == 0) {
			// Only one common chest per screen. The taken chest is emptied before its item is
			// granted.
			if (this.commonTaken) {
				GameData.battleManager.dialog.showText("\u5df2\u7ecf\u9009\u62e9\u666e\u901a\u7269\u54c1\u4e86");
				return;
			}

			this.commonTaken = true;

			ItemStack item = this.commonChests[this.chestIndex];
			this.commonChests[this.chestIndex] = null;

			grantChestItem(item);
			return;
		}
		if (this.chestMode == 1) {
			// Opening a special chest only asks here. openSpecialChest does the charging and
			// granting.
			if (this.specialChests[this.chestIndex] == null) {
				GameData.battleManager.dialog.showText("\u7bb1\u5b50\u5df2\u7ecf\u7a7a\u4e86");
				return;
			}

			// Tier 1 costs 100 * 3 = 300 souls, and each chest opened adds 100.
			int cost = 100 * (this.chestTier + 2);
			StringBuffer msg = new StringBuffer("\u662f\u5426\u82b1\u8d39");
			msg.append(cost);
			msg.append("\u7075\u9b42\u5f00\u542f\u7279\u6b8a\u5b9d\u7bb1\uff1f");

			GameData.battleManager.dialog.showPromptNoDefault(msg.toString().toCharArray());
			GameData.battleManager.dialog.pendingState = 22;
		}
	}

	/**
	 * Gives a chest's content to the hero. Kind 0 items only announce themselves. Equipment is
	 * offered to equip (confirmation 24, kept in pendingItem) when no item of that kind is
	 * equipped or the new one isBetterThan it.
	 */
	private void grantChestItem(ItemStack item)
	{
		if (item.unit != null) {
			GameData.hero.receiveItem(item);

			if (item.getUnitKind() == 0) {
				GameData.battleManager.dialog.showText(new StringBuffer().append("\u83b7\u5f97").append(item.unit.name).toString());
				return;
			}
			ItemStack equipped = GameData.hero.getEquipped(item.getUnitKind());

			if ((equipped != null) && (!item.isBetterThan(equipped))) {
				GameData.battleManager.dialog.showText(new StringBuffer().append("\u83b7\u5f97").append(item.unit.name).toString());
				return;
			}
			GameData.battleManager.pendingItem = item;
			StringBuffer buffer = new StringBuffer();
			buffer.append("\u662f\u5426\u88c5\u5907").append(item.unit.name).append("?");
			GameData.battleManager.dialog.showPromptNoDefault(buffer.toString().toCharArray());
			GameData.battleManager.dialog.pendingState = 24;
			return;
		}

		// Empty chest: random soul, experience or enhancement stones
		int choice = GameData.randomInRange(0, 100);

		// Below 30 gives 250 souls, below 60 gives 300 experience, and anything else gives five
		// enhancement stones, item 318.
		if (choice < 30) {
			GameData.hero.souls += 250;
			GameData.battleManager.dialog.showText("\u83b7\u5f97250\u9b42");
			return;
		}
		if (choice < 60) {
			GameData.hero.addExperience(300);
			GameData.battleManager.dialog.showText("\u83b7\u5f97300\u7ecf\u9a8c");
			return;
		}
		ItemStack stones = new ItemStack(GameData.getItem((short) 318));
		GameData.hero.giveItem(stones, 5);

		GameData.battleManager.dialog.showText(new StringBuffer().append("\u83b7\u5f975\u4e2a").append(stones.unit.name).toString());
	}

	/**
	 * Charges the current special chest price and grants the selected special chest. When the hero
	 * cannot pay, it offers souls instead and nothing changes. The tier is raised before the item
	 * is granted, so the next chest costs 100 more.
	 */
	public final void openSpecialChest()
	{
		int cost = 100 * (this.chestTier + 2);

		if (GameData.hero.souls < cost) {
			notEnoughSoul();
			return;
		}

		this.chestTier++;
		GameData.hero.souls -= cost;

		ItemStack item = this.specialChests[this.chestIndex];
		this.specialChests[this.chestIndex] = null;

		grantChestItem(item);
	}

	/**
	 * Keeps a copy of the first count entries of entries as logLines.
	 */
	public final void setLogLines(int count, String[] entries)
	{
		this.logLines = new String[count];

		System.arraycopy(entries, 0, this.logLines, 0, count);
	}

	/**
	 * Draws the statistics page: four progress counts on the left and five grade counts on the
	 * right, each column seven rows 21 pixels apart, with empty boxes filling the unused rows.
	 */
	private void drawStatistics(Graphics g)
	{
		drawBackground(g);
		drawWindow(g, 27, 27, 280, 190);
		int y = 64;

		for (int i = 0; i < 7; i++) {
			if (i >= 4) {
				drawBox(g, 46, y, 120, 14);
			} else {
				// Rows 0 to 3 show featureLabels[featureScroll + i]. Rows 4 to 6 are empty boxes.
				int index = this.featureScroll + i;
				drawBox(g, 46, y, 120, 14);
				g.setColor(10776648);
				if (index < this.featureLabels.length) {
					this.fontRenderer.drawString(g, this.featureLabels[index], 50, y + 2, 0);
					this.fontRenderer.drawNumberRight(g, GameData.hero.progressCounts[index], 164, y + 2);
				}
			}
			y += 21;
		}

		g.setColor(10776648);
		this.fontRenderer.drawCharsAnchored(g, this.statsTitle, 160, 47, 17);
		y = 64;
		g.setColor(12556652);
		g.fillRect(164, 44, 140, 1);

		// Rows past the five grade labels are drawn as empty boxes.
		for (int i = 0; i < 7; i++) {
			if (i >= this.ratingLabels.length) {
				drawBox(g, 174, y, 120, 14);
				y += 21;
			} else {
				drawBox(g, 174, y, 120, 14);
				g.setColor(10776648);
				this.fontRenderer.drawString(g, this.ratingLabels[i], 179, y + 2, 0);
				this.fontRenderer.drawNumberRight(g, GameData.hero.ratingCounts[i], 289, y + 2);
				y += 21;
			}
		}

		drawSoftKeys(g, null, null, "\u8fd4\u56de");
	}

	/**
	 * Draws the achievement list in seven rows from achScroll, marking unfinished ones. The
	 * description and reward of achIndex appear on the right.
	 */
	private void drawAchievements(Graphics g)
	{
		drawBackground(g);
		drawWindow(g, 27, 27, 280, 190);
		g.setColor(10776648);
		this.fontRenderer.drawCharsAnchored(g, this.achTitle, 41, 47, 0);

		int y = 62;
		String description = null;

		for (int i = 0; i < 7; i++) {
			int current = this.achScroll + i;
			// Only the selected row sets description, so the text box shows the entry at achIndex.
			if (this.achIndex == current) {
				drawIconBar(g, 36, y - 3, 131, 20, 0, 7462580);
				description = AchievementManager.getInstance().achievementDescriptions[current];
			}
			drawBox(g, 41, y, 121, 14);
			g.setColor(10776648);
			// Rows past the end of the list are drawn as empty boxes.
			if (current < AchievementManager.getInstance().achievementNames.length) {
				String achievementTitle = new StringBuffer().append(AchievementManager.getInstance().achievementNames[current])
						.append(AchievementManager.getInstance().achieved[current] ? "" : "(\u672a\u5b8c\u6210)").toString();
				this.fontRenderer.drawString(g, achievementTitle, 43, y + 2, 0);
			}

			y += 20;
		}

		this.fontRenderer.drawScrollBar(g, 29, 65, 150, this.achIndex, AchievementManager.getInstance().achievementNames.length);

		g.setColor(10776648);
		this.fontRenderer.drawCharsAnchored(g, this.descTitle, 168, 63, 36);
		drawBox(g, 168, 63, 128, 50);
		g.setColor(10776648);
		this.fontRenderer.drawTextBox(g, description, 173, 65, 118, 46, 1);

		g.setColor(10776648);
		this.fontRenderer.drawCharsAnchored(g, this.rewardTitle, 168, 140, 36);
		drawBox(g, 168, 140, 128, 64);

		// Reward is packed as (type << 16) | amount
		String rewardText;
		int reward = AchievementManager.getInstance().achievementRewards[this.achIndex];

		// Reward 0 shows nothing. Otherwise, for example, (2 << 16) | 10 is type 2 with amount 10.
		// Type 3 treats the amount as an item id, and an unknown type gives a null text.
		if (reward == 0) {
			rewardText = "";
		} else {
			int type = reward >> 16;
			int amount = reward & 0xFFFF;

			StringBuffer b = new StringBuffer();

			if (type == 2) {
				b.append("\u5f3a\u5316\u77f3:");
				b.append(amount);
				b.append("\u4e2a");
				rewardText = b.toString();
			} else if (type == 0) {
				b.append("\u6210\u5c31\u70b9:");
				b.append(amount);
				rewardText = b.toString();
			} else if (type == 1) {
				b.append("\u9b42:");
				b.append(amount);
				rewardText = b.toString();
			} else if (type == 3) {
				b.append("\u88c5\u5907:");
				b.append(GameData.getItem((short) amount).name);
				rewardText = b.toString();
			} else {
				rewardText = null;
			}
		}

		g.setColor(10776648);
		this.fontRenderer.drawTextBox(g, rewardText, 173, 145, 118, 59, 2);
		drawSoftKeys(g, null, null, "\u8fd4\u56de");
	}

	/**
	 * Draws three save slots 45 pixels apart. The selected one gets the light text colour, and a
	 * null slot name shows the empty-slot label.
	 */
	private void drawSaveSlots(Graphics g)
	{
		drawBackground(g);
		drawWindow(g, 27, 33, 280, 180);

		int y = 60;

		for (int i = 0; i < 3; i++) {
			drawBox(g, 80, y, 160, 30);

			if (i == this.confirmIndex)
				g.setColor(12491370);
			else {
				g.setColor(6637634);
			}
			if (GameData.slotNames[i] == null)
				this.fontRenderer.drawString(g, "\u7a7a", 160, y + 10, 17);
			else {
				this.fontRenderer.drawWrappedText(g, GameData.slotNames[i].toCharArray(), 83, y + 3, 154);
			}

			y += 45;
		}
	}

	/**
	 * Starts the busy box over the current page. While it is set, the save page ignores keys.
	 */
	public final void showBusy() {
		this.busy = true;
		this.spinnerFrame = 0;
	}

	public final void hideBusy() {
		this.busy = false;
		this.spinnerFrame = 0;
	}

	/**
	 * Opens the helper page directly on helper 0, with no tab bar and no slide-in.
	 */
	final void openHelpers() {
		this.helperSelected = 0;
		this.helperSkillSel = 0;
		this.active = true;
		this.closing = false;
		this.state = 4;
	}

	/**
	 * Opens the inventory directly on the first sub tab, with focus on the sub tabs.
	 */
	final void openInventory() {
		this.popupOpen = false;
		this.closing = false;
		this.active = true;
		this.state = 1;
		this.subTab = 0;
		this.gridScroll = 0;
		this.onTabBar = true;
		this.itemIndex = 0;
		buildItemList(0);
	}

	/**
	 * Draws the challenge card: titleSprite at (160, 80), advanced one step each frame, above a
	 * window holding challengeText.
	 */
	private void drawTitleCard(Graphics g)
	{
		this.titleSprite.y = 80;
		drawBackground(g);
		this.titleSprite.x = 160;
		this.titleSprite.draw(g, 0, 0);
		this.titleSprite.tick();
		drawWindow(g, 27, 100, 280, 96);
		drawBox(g, 38, 120, 258, 71);
		GlyphFont.wrapDrawHeight(g, this.challengeText, 46, 136, 242);
	}

	/**
	 * Cycles through one, two and three trailing dots on every three frames of MainCanvas.frames.
	 */
	private void drawLoadingDots(Graphics g)
	{
		drawBackground(g);
		g.setColor(9987400);
		if (MainCanvas.frames % 3 == 0)
			this.fontRenderer.drawString(g, "\u83b7\u53d6\u6570\u636e\u4e2d.", 160, 120, 17);
		else if (MainCanvas.frames % 3 == 1)
			this.fontRenderer.drawString(g, "\u83b7\u53d6\u6570\u636e\u4e2d..", 160, 120, 17);
		else
			this.fontRenderer.drawString(g, "\u83b7\u53d6\u6570\u636e\u4e2d...", 160, 120, 17);
		drawSoftKeys(g, null, null, "\u8fd4\u56de");
	}

	/**
	 * Goes to the settings page with its first row selected.
	 */
	private void returnToSettings() {
		this.menuIndex = 0;
		this.state = 6;
	}

	/**
	 * Same as openInventory, except that focus starts in the grid, so the list must have items for
	 * itemIndex 0 to be valid.
	 */
	final void openInventoryGrid() {
		this.popupOpen = false;
		this.closing = false;
		this.active = true;
		this.state = 1;
		this.subTab = 0;
		this.gridScroll = 0;
		this.onTabBar = false;
		this.itemIndex = 0;
		buildItemList(0);
	}
}
