package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
	private int mode = 0;
	private long pendingKey = -1;
	private int tick;
	int pendingState = 0;
	private boolean animating = false;
	private int animOffset = 0;
	private int contentHeight;
	private int contentWidth;
	private int listWidth;
	private long startTime;
	private int selectedIndex;
	private int listX;
	private int listY;
	private boolean firstOptionSelected = true;
	private char[] itemLabels;
	private char[] text;
	private int[] itemLengths;
	private int[] textColors;
	private GlyphFont font;
	PromptListener listener;
	private char[] levelLabel;
	private MusicPlayer musicPlayer;
	private static Image frameImage;
	int scrollOffset = 0;
	// Swaps the order in which the two prompt options are drawn
	private boolean optionsSwapped;

	public DialogBox() {
	this.font = GlyphFont.getInstance();
	this.musicPlayer = MusicPlayer.getInstance();
	StringTable strings = StringTable.getInstance();
	this.levelLabel = strings.getString((short) 0x5b);
	// frameImage is static, so every new DialogBox fetches it again for all instances.
	frameImage = ImageCache.getInstance().getImage(202);

	}

	public final void update() {

		KeyState keys;
		if((keys = GameData.battleManager.keyState).isKeyDown(14)) {
			this.handleKey(-5);
			// Clearing all key bits stops the same press from being handled again on the next
			// update. Only the first matching key in this chain is handled.
			keys.keyBits = 0;
		} else if(keys.isKeyDown(17)) {
			this.handleKey(-6);
			keys.keyBits = 0;
		} else if(keys.isKeyDown(18)) {
			this.handleKey(-7);
			keys.keyBits = 0;
		} else if(keys.isKeyDown(11)) {
			this.handleKey(-1);
			keys.keyBits = 0;
		} else if(keys.isKeyDown(2)) {
			this.handleKey('2');
			keys.keyBits = 0;
		} else if(keys.isKeyDown(5)) {
			this.handleKey('5');
			keys.keyBits = 0;
		} else if(keys.isKeyDown(13)) {
			this.handleKey(-2);
			keys.keyBits = 0;
		} else if(keys.isKeyDown(8)) {
			this.handleKey('8');
			keys.keyBits = 0;
		} else if(keys.isKeyDown(9)) {
			this.handleKey('9');
			keys.keyBits = 0;
		} else if(keys.isKeyDown(7)) {
			this.handleKey('7');
			keys.keyBits = 0;
		} else if(keys.isKeyDown(3)) {
			this.handleKey('3');
			keys.keyBits = 0;
		}

		if(this.mode != 2) {
			return;
		} else {
			// Only the progress dialog (mode 2) closes itself, 2000 ms after layoutText or
			// showProgress stamped startTime.
			if (MainCanvas.currentTime - this.startTime >= 2000L) {
				this.close();
			}
		}
	}

	public final boolean isOpen() {
		return this.mode != 0;
	}

	/**
	 * Handles a keypress for this dialog.
	 * 
	 * @param key the raw key code
	 */
	public final void handleKey(int key) {
		// Input is dropped until the opening animation finishes in paint.
		if (animating) {
			return;
		}
		
		switch(this.mode) {
			case 1: {
				// tick only advances in paint, so confirm is ignored until more than five frames
				// of this dialog have been drawn.
				if(!this.animating && this.tick > 5 && (key == -5 || key == 53)) {
					close();
				}
				// A digit key (key - '0') matching the pending key dismisses the dialog
				if(this.pendingKey >= 0L && key - 48 == this.pendingKey) {
					this.pendingKey = -1L;
					this.mode = 0;
					this.text = null;
					this.itemLengths = null;
					this.textColors = null;
					Script transition;
					if(this.listener != null && (transition = this.listener.getWaitingScript()) != null) {
						transition.onResult(0, 0, null);
					}
				}
				return;
			}
			case 3://Question
				switch(key) {
					case -5:
					case 53:
						this.close();
						if(this.listener != null) {
							// firstOptionSelected always tracks the top row, so enter() follows
							// the top row whichever glyph optionsSwapped puts there.
							if(this.firstOptionSelected) {
								this.listener.onYes();
							} else {
								this.listener.onNo();
							}
						}
						break;
					case -2:
					case -1:
					case 50:
					case 56:
						firstOptionSelected = !firstOptionSelected;
						return;
					default:
						break;
				}
				return;
			case 4://List Items
				switch(key) {
					case -5:
					case 53: {
						// Confirming a list reports selectedIndex instead of going through
						// close(), so the pendingKey check does not apply here.
						this.mode = 0;
						this.text = null;
						this.itemLengths = null;
						this.textColors = null;
						Script transition;
						if(this.listener != null && (transition = this.listener.getWaitingScript()) != null) {
							transition.onResult(this.selectedIndex, 0, null);
						}
						break;
					}
					case -2:
					case 56:
						// Clamped at the last item; moving up is clamped at 0. There is no
						// wrap-around.
						if(this.selectedIndex < this.itemLengths.length - 1) {
							selectedIndex++;
						}
						return;
					case -1:
					case 50:
						if(this.selectedIndex > 0) {
							selectedIndex--;
						}
						return;
					default:
						break;
				}
				return;
			default:
				return;
		}

	}

	public final void paint(Graphics graphics) {
		if (mode == 0) {
			return;
		}

		DialogBox dialog = this;
		switch(this.mode) {
			case 1:
			case 2: {
				tick++;
				// Because >> binds looser than -, this is (320 - width) / 2, centering on a
				// 320x240 screen. A 200 px width gives textX 60, frameX 49, frameWidth 222.
				int textX = 320 - dialog.contentWidth >> 1;
				int textY = 240 - dialog.contentHeight >> 1;
				int frameX = textX - 11;
				int frameY = textY - 7;
				int frameWidth = dialog.contentWidth + 22;
				int frameHeight = dialog.contentHeight + 14;
				// The frame grows 20 px per paint from 5 px, centered vertically. Text appears
				// only once it reaches full height.
				if(dialog.animating) {
					int frameTop = frameY - dialog.scrollOffset;
					drawFrame(graphics, frameX, frameTop + (frameHeight - dialog.animOffset >> 1), frameWidth, dialog.animOffset);
					dialog.animOffset += 20;
					if(dialog.animOffset >= frameHeight) {
						dialog.animOffset = 5;
						dialog.animating = false;
					}
					return;
				}
				drawFrame(graphics, frameX, frameY - dialog.scrollOffset, frameWidth, frameHeight);
				dialog.font.drawColorTextBlock(graphics, dialog.text, dialog.contentWidth, textX, textY + 2 - dialog.scrollOffset, 16777215, 16267311, 0);
				return;
			}
			case 3: {
				int textX = 320 - dialog.contentWidth >> 1;
				// The text is raised by 16 px to make room for the two 16 px option rows below it,
				// which are added to frameHeight.
				int textY = 240 - dialog.contentHeight - 32 >> 1;
				int frameX = textX - 11;
				int frameY = textY - 7;
				int frameWidth = dialog.contentWidth + 22;
				int frameHeight = dialog.contentHeight + 14 + 32 + 2;
				if(dialog.animating) {
					dialog.drawAnimatedFrame(graphics, frameX, frameY, frameWidth, frameHeight);
					return;
				}
				drawFlatFrame(graphics, frameX, frameY, frameWidth, frameHeight);
				dialog.font.drawColorTextBlock(graphics, dialog.text, dialog.contentWidth, textX, textY + 2 - dialog.scrollOffset, 16777215, 13697294, 3942942);
				graphics.setColor(16309558);
				int firstOption = 26159;
				int secondOption = 21542;
				if(dialog.optionsSwapped) {
					firstOption = 21542;
					secondOption = 26159;
				}

				int rowY = textY + dialog.contentHeight;
				int rowWidth = dialog.contentWidth + 16;
				if(dialog.firstOptionSelected) {
					graphics.setColor(2498353);
					graphics.fillRect(frameX + 3, rowY, rowWidth, 16);
					graphics.setColor(15555595);
				}

				int firstAdvance = dialog.font.getCharAdvance((char) firstOption);
				dialog.font.drawChar(graphics, (char) firstOption, 320 - firstAdvance >> 1, rowY + 1);
				graphics.setColor(16309558);
				rowY += 16;
				if(!dialog.firstOptionSelected) {
					graphics.setColor(2498353);
					graphics.fillRect(frameX + 3, rowY, rowWidth, 16);
					graphics.setColor(15555595);
				}

				int secondAdvance = dialog.font.getCharAdvance((char) secondOption);
				dialog.font.drawChar(graphics, (char) secondOption, 320 - secondAdvance >> 1, rowY + 1);
				return;
			}
			case 4: {
				int itemX = 320 - dialog.listWidth >> 1;
				int labelY = dialog.listY + 7;
				int frameWidth = dialog.contentWidth + 22;
				int frameHeight = dialog.contentHeight + 14;
				if(dialog.animating) {
					dialog.drawAnimatedFrame(graphics, dialog.listX, dialog.listY, frameWidth, frameHeight);
					return;
				}
				drawFlatFrame(graphics, dialog.listX, dialog.listY, frameWidth, frameHeight);
				int textStart = 0;
				graphics.setColor(16309045);
				int labelX = 160 - (dialog.contentWidth >> 1);
				// Item rows start below the header, offset by the value drawColorTextBlock returns
				// plus 16 px.
				int rowY = labelY + dialog.font.drawColorTextBlock(graphics, dialog.itemLabels, dialog.contentWidth, labelX, labelY, 16309045, 16267311, 3942944);
				rowY += 16;
				int count = dialog.itemLengths.length;

				for(int index = 0; index < count; ++index) {
					int entry = dialog.itemLengths[index];
					// Low 16 bits hold the item's character count. The upper bits hold the width
					// stored by showList.
					int length = entry & 0xFFFF;
					int color;
					if(index == dialog.selectedIndex) {
						graphics.setColor(2498353);
						graphics.fillRect(labelX, rowY - 2, dialog.contentWidth, 16);
						color = 15425290;
					} else {
						color = 16505910;
					}

					dialog.font.drawColoredText(graphics, dialog.text, textStart, length, itemX, rowY, color, 16267311);
					textStart += length;
					rowY += 16;
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Shows a text dialog box.
	 * @param chars the text characters to display
	 */
	public final void showText(char[] chars) {
		// Restarts the frame count that the confirm guard in handleKey depends on.
		tick = 0;
		mode = 1;
		layoutText(chars, 0xFFFFFF);
		pendingKey = -1;
	}

	/**
	 * Shows text from a string.
	 * @param text the text to display
	 */
	public final void showText(String text) {
		showText(text.toCharArray());
	}

	/**
	 * Shows text and waits for a specific key response.
	 * @param text the text to display
	 * @param key the digit (0-9) whose key dismisses the dialog
	 */
	public final void showTextWithKey(char[] text, long key) {
		showText(text);
		// This must come after showText, which resets pendingKey to -1.
		pendingKey = key;
	}

	/**
	 * Lays out text in the dialog box, calculating dimensions.
	 * @param text the text characters to layout
	 * @param unused unused parameter
	 */
	private void layoutText(char[] text, int unused) {
		animOffset = 5;
		animating = true;
		this.text = text;
		itemLengths = new int[1];
		itemLengths[0] = text.length;
		textColors = new int[1];
		textColors[0] = 0xFFFFFF;
		DialogBox dialog = this;
		int lineWidth = 0;
		dialog.contentWidth = 0;
		contentHeight = 0;
		scrollOffset = 0;
		int charIndex = 0;
		for (int i = dialog.text.length; charIndex < i; charIndex++) {
			char c = dialog.text[charIndex];
			// '&' forces a line break and is not measured. Text ending in '&' does not add an
			// extra empty line, because lineWidth is 0 at the end.
			if (c == '&') {
				// Line break character - move to next line
				dialog.contentHeight += 16;
				if (dialog.contentWidth < lineWidth) {
					dialog.contentWidth = lineWidth;
				}
				lineWidth = 0;
			} else {
				int charAdvance = dialog.font.getCharAdvance(c);
				// A character that would pass 263 px starts a new line and pins the width at 263.
				// For example, three 100 px glyphs give 100, 200, then a wrap: height 32, width
				// 263.
				if (lineWidth + charAdvance > 263) {
					dialog.contentWidth = 263;
					dialog.contentHeight += 16;
					lineWidth = charAdvance;
				} else {
					lineWidth += charAdvance;
				}
			}
		}
		// Counts the final unterminated line. Empty text leaves both dimensions at 0.
		if (lineWidth > 0) {
			dialog.contentHeight += 16;
		}
		if (dialog.contentWidth < lineWidth) {
			dialog.contentWidth = lineWidth;
		}
		startTime = MainCanvas.currentTime;
	}

	/**
	 * Shows a progress/auto-close dialog that closes after 2 seconds.
	 * @param chars the text characters to display
	 */
	public final void showProgress(char[] chars) {
		mode = 2;
		layoutText(chars, 0xFFFFFF);
		startTime = MainCanvas.currentTime;
	}

	/**
	 * Shows a two-option prompt with the options in swapped order; the first option starts selected.
	 * @param chars the question text to display
	 */
	public final void showPrompt(char[] chars) {
		mode = 3;
		firstOptionSelected = true;
		optionsSwapped = true;
		layoutText(chars, 0xFFFFFF);
	}

	/**
	 * Shows a two-option prompt with the options in normal order; the first option starts selected.
	 * @param chars the question text to display
	 */
	public final void showPromptNoDefault(char[] chars) {
		optionsSwapped = false;
		mode = 3;
		firstOptionSelected = true;
		layoutText(chars, 0xFFFFFF);
	}

	/**
	 * Shows a selection list.
	 * @param itemsText the concatenated text of all items
	 * @param itemLabels the header text shown above the items
	 * @param lengths the length of each item within the text; each entry gets the item's width stored in its upper 16 bits
	 */
	public final void showList(char[] itemsText, char[] itemLabels, int[] lengths) {
		DialogBox dialog = this;
		selectedIndex = 0;
		this.itemLabels = itemLabels;
		mode = 4;
		dialog.text = itemsText;
		dialog.itemLengths = lengths;
		dialog.contentWidth = dialog.font.measureRange(itemLabels, 0, itemLabels.length);
		// A header wider than 275 px is wrapped at 275. Otherwise it takes one 16 px line.
		if (dialog.contentWidth > 275) {
			dialog.contentWidth = 275;
			dialog.contentHeight = dialog.font.measureWrappedHeight(itemLabels, dialog.contentWidth);
		} else {
			dialog.contentHeight = 16;
		}
		dialog.listWidth = 0;
		int textStart = 0;
		int count = lengths.length;
		for (int index = 0; index < count; index++) {
			int length = lengths[index];
			int width;
			// contentWidth grows to the widest item, so it can exceed 275.
			if ((width = dialog.font.measureRange(itemsText, textStart, length)) > dialog.contentWidth) {
				dialog.contentWidth = width;
			}
			if (width > dialog.listWidth) {
				dialog.listWidth = width;
			}
			dialog.contentHeight += 16;
			textStart += length;
			// The item's width is packed into the upper 16 bits of the caller's own array, and
			// paint reads the length back with & 0xFFFF. Entries must therefore be raw lengths
			// below 65536 on entry, so the same array cannot be passed to showList a second time.
			lengths[index] |= width << 16;
		}
		animating = true;
		animOffset = 5;
		// Centers the whole frame, including its 22 px and 14 px borders. A 200 px content width
		// gives listX 49.
		listX = 320 - contentWidth - 22 >> 1;
		listY = 240 - contentHeight - 14 >> 1;
	}

	/**
	 * Draws the animated dialog frame during the opening animation.
	 * @param graphics the graphics context
	 * @param x the x position
	 * @param y the y position
	 * @param width the frame width
	 * @param height the frame height
	 */
	private void drawAnimatedFrame(Graphics graphics, int x, int y, int width, int height) {
		if (animating) {
			int clipHeight = height;
			int clipY = y + (clipHeight - animOffset >> 1);
			int clipWidth = width;
			drawFlatFrame(graphics, x, clipY, clipWidth, animOffset);
			animOffset += 20;
			if (animOffset >= clipHeight) {
				animOffset = 5;
				animating = false;
			}
		}
	}

	/**
	 * Draws a rectangular frame (with or without corner decorations).
	 * Used for text dialogs.
	 * @param graphics the graphics context
	 * @param x the x position
	 * @param y the y position
	 * @param width the frame width
	 * @param height the frame height
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0x321300);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0xBE760F);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(0xF4E46C);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(0x2F262D);
		graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
		graphics.setColor(0x625C66);
		graphics.fillRect(x + 4, y + 4, width - 6, height - 6);
		graphics.setColor(0x625C66);
		graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
		// Corner images are drawn only when the frame is at least four image heights tall. This
		// also drops them while the opening animation is still short.
		if (height < frameImage.getHeight() << 2) {
			// Frame too small for corners - skip them
			return;
		}
		// Draw corner decorations
		graphics.drawImage(frameImage, x, y, Graphics.TOP | Graphics.RIGHT);
		GameUtils.drawRegionClipped(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, x + width, y, Graphics.TOP | Graphics.LEFT);
		GameUtils.drawRegionClipped(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 1, x, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		GameUtils.drawRegionClipped(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 3, x + width, y + height, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draws a lighter frame variant used for prompts and list dialogs.
	 * @param graphics the graphics context
	 * @param x the x position
	 * @param y the y position
	 * @param width the frame width
	 * @param height the frame height
	 */
	public static void drawFlatFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0x321300);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(0xBE760F);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(0xF4E46C);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(0x2F262D);
		graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
		graphics.setColor(0x625C67);
		graphics.fillRect(x + 3, y + 3, width - 5, height - 5);
		if (height < frameImage.getHeight() << 2) {
			// Frame too small for corners - skip them
			return;
		}
		// Draw corner decorations
		graphics.drawImage(frameImage, x, y, Graphics.TOP | Graphics.RIGHT);
		GameUtils.drawRegionClipped(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, x + width, y, Graphics.TOP | Graphics.LEFT);
		GameUtils.drawRegionClipped(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 1, x, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		GameUtils.drawRegionClipped(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 3, x + width, y + height, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Closes the dialog and notifies the listener's transition.
	 */
	private void close() {
		// While a pending key is set, confirm cannot dismiss the dialog; only the matching digit
		// in handleKey clears it.
		if (pendingKey >= 0) {
			return;
		}
		{
		this.text = null;
		this.itemLengths = null;
		this.textColors = null;
		int closedMode = this.mode;
		this.mode = 0;
		// Prompts skip the transition callback because handleKey calls enter() or exit() right
		// after close().
		if (closedMode == 3) {
			// Mode 3 is a prompt - the caller notifies the listener itself
			return;
		}
		Script transition;
		if (listener == null) {
			return;
		}
		if ((transition = listener.getWaitingScript()) != null) {
			transition.onResult(0, 0, null);
		}

		}
	}

	/**
	 * Draws the volume label and its level bars.
	 * @param graphics the graphics context
	 * @param x unused
	 * @param y unused
	 * @param level unused
	 */
	public final void drawVolume(Graphics graphics, int x, int y, int level) {
		graphics.setColor(0);
		font.drawChars(graphics, levelLabel, 92, 110);
		// Draw level bars based on volume
		int barX = 122;
		int volume = musicPlayer.volumeLevel;
		int barHeight = 10;
		// Five bars, 13 px apart, each 3 px taller than the last (10 to 22 px), all bottom-aligned
		// at y 121. Bars up to volumeLevel are filled.
		for (int bar = 1; bar <= 5; bar++) {
			graphics.setColor(0);
			graphics.drawRect(barX, 121 - barHeight, 10, barHeight);
			if (bar <= volume) {
				graphics.setColor(4208452);
				graphics.fillRect(barX + 1, 121 - barHeight + 1, 8, barHeight - 2);
			}
			barHeight += 3;
			barX += 13;
		}
	}
}
