/*
 * Runs the game's main menu: a resource load spread over several update calls, a paint-driven
 * intro animation, a row of menu items stepped with left and right keys, pop-up panels for loading
 * a save, volume, help, about text and a web link, and a link carousel read from a packed
 * resource. onUpdate loads one step per call while needsReload is set, and onPress sends each key
 * to the topmost open layer: intro, dialog box, link carousel, panel, then the menu row. paint
 * draws whichever layer is active and advances the frame-counted animations as it goes. The
 * DialogBox answers through onYes and onNo, which read its pendingState to choose between starting
 * a new game, loading a slot and quitting. Before the battle screen takes over, the menu's images,
 * sprites and cache entries are dropped.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Widget implements PromptListener {
   /**
    * Menu position from 0 to 6. handleSelect treats 0 as new game, 1 as load, 2 as volume, 3 as
    * help, 4 as about, 5 as exit or link list and 6 as the web link confirmation; paint also uses
    * it as the row index into itemStrip.
    */
   private int selectedItem;
   /**
    * Number of equal rows that itemStrip is cut into. Load step 2 adds one when a desktop link
    * exists, and step 3 divides the strip height by this count to get itemHeight.
    */
   private int visibleItems = 6;
   /**
    * Height of the pop-up panel. It is reset to 10 on every selection and grows by 30 per paint up
    * to 200; panel content is drawn only once it reaches 200.
    */
   private int panelHeight = 10;
   /**
    * Pixel offset of the help or about text, kept between 0 and textHeight - 32 by
    * handleScrollKey.
    */
   private int scrollY;
   /**
    * Height returned by the last wrapped-text draw; handleScrollKey scrolls only when this is
    * above 170.
    */
   private int textHeight;
   private boolean needsReload = true;
   /**
    * Index of the next load step that onUpdate will run; the load finishes on the call that finds
    * it at 4.
    */
   private int loadStep = 0;
   /**
    * True while the panel for selectedItem is shown; paint and handleDialogKey both switch on
    * selectedItem while it is set.
    */
   private boolean dialogOpen;
   /**
    * Set in load step 2 from the cost table. It adds item 6 to the left/right cycle and changes
    * what the back key does in the item-6 panel.
    */
   private boolean isDesktopLink = false;
   private GlyphFont font;
   /**
    * Confirmation text built in load step 2 around linkName and drawn in the item-6 panel.
    */
   private char[] confirmChars = null;
   private Image logoImage;
   private Image buttonImage;
   private Image iconImage;
   private Image extraIcon;
   private Image footerImage;
   private Sprite menuSprite;
   private Sprite cursorSprite;
   private Sprite lowerSprite;
   private Image background;
   private Image itemStrip;
   private Sprite backgroundSprite;
   private Sprite introSprite;
   /**
    * Counts paints while the intro runs; each value selects one fixed picture in paint.
    */
   private int introFrame;
   /**
    * Cleared after intro frame 22 or by the first key press, whichever comes first.
    */
   private boolean introActive = true;
   private MusicPlayer musicPlayer;
   /**
    * Height of one row of itemStrip, computed in load step 3.
    */
   private int itemHeight;
   /**
    * Selected save slot in the load panel, from 0 to 3. Slot 3 is the auto-save drawn at the top,
    * while slots 0 to 2 are listed below it.
    */
   private int cursorSlot;
   /**
    * Set by a left or right key press; paint draws the matching arrow frame with the slide offset
    * and clears the flag once the offset passes 0.
    */
   private boolean scrollingLeft;
   private boolean scrollingRight;
   private int slideOffsetLeft;
   private int slideOffsetRight;
   /**
    * Parallel arrays filled by loadLinks, one entry per carousel link and indexed by linkIndex.
    */
   private Image[] linkImages;
   private String[] linkTitles;
   private String[] linkUrls;
   private int linkIndex;
   private boolean linkListOpen;
   /**
    * Set when the carousel is opened from item 5; the back key then ends the app instead of
    * closing the carousel.
    */
   private boolean exitSelected;
   /**
    * True only if loadLinks read at least one link and its shared images without an exception.
    */
   private boolean hasLinks;
   private Image overlayImage;
   private Image scrollImage;
   private Image pageImage;
   private Image pageRibbon;
   /**
    * Width of the carousel progress bar. It grows by 6 per paint, and at 258 the carousel moves to
    * the next link.
    */
   private int scrollProgress;
   /**
    * One-paint nudges of 2 pixels for the left and right scroll arrows, set by carousel keys and
    * cleared right after drawing.
    */
   private int scrollShiftX = 0;
   private int scrollShiftY = 0;
   private char[] titleText;
   private char[] leftLabel;
   private char[] rightLabel;
   private DialogBox dialog;
   private String linkName = null;
   /**
    * Link name rendered once into a transparent image in load step 2; it replaces the item-strip
    * row when item 6 is selected.
    */
   private Image linkNameImage = null;

   /**
    * Hands the canvas to a ScreenEffect and marks the menu for a full reload from step 0, so the
    * next time this screen updates it rebuilds everything it released.
    */
   public final void enterGameScene() {
      ScreenEffect effect;
      MainCanvas.setScreen(effect = new ScreenEffect());
      effect.play();
      this.needsReload = true;
      this.loadStep = 0;
   }

   /**
    * The dialog's listener is set to this screen so that its answers come back through onYes and
    * onNo.
    */
   public MainMenuScreen() {
      this.font = GlyphFont.getInstance();
      this.visible = true;
      this.dialog = new DialogBox();
      this.dialog.listener = this;
      this.musicPlayer = MusicPlayer.getInstance();
   }

   /**
    * pendingState 16 comes from the overwrite prompt for a new game, and 6 comes from the
    * load-slot prompt. The load path reads the chosen slot before it builds a fresh BattleScreen,
    * stops and releases the music, and publishes the screen in GameData.battleManager.
    */
   public final void onYes() {
      if(this.dialog.pendingState == 16) {
         this.dialogOpen = false;
         this.startNewGame();
      } else {
         if(this.dialog.pendingState == 6) {
            this.releaseImages();
            GameData.readSlot(this.cursorSlot);
            MainCanvas.clearInput();
            BattleScreen battle = new BattleScreen();
            MusicPlayer.getInstance().stop();
            MusicPlayer.getInstance().release();
            MainCanvas.setScreen(battle);
            GameData.battleManager = battle;
            battle.start();
         }

      }
   }

   public final Script getWaitingScript() {
      return null;
   }

   /**
    * Drops every menu image reference and clears the matching ImageCache slots so that the memory
    * can be reclaimed before battle. It calls release on sprites created in load step 1, so it
    * must run only after loading has finished. It also stores a fresh BattleScreen in
    * GameData.battleManager, which startNewGame then uses.
    */
   private void releaseImages() {
      ImageCache cache = ImageCache.getInstance();
      GameData.battleManager = new BattleScreen();
      this.linkImages = null;
      this.overlayImage = null;
      this.pageImage = null;
      this.pageRibbon = null;
      this.scrollImage = null;
      this.itemStrip = null;
      this.linkNameImage = null;
      this.logoImage = null;
      this.buttonImage = null;
      this.iconImage = null;
      this.extraIcon = null;
      this.footerImage = null;
      cache.images[184] = null;
      cache.images[185] = null;
      cache.images[186] = null;
      cache.images[187] = null;
      cache.images[188] = null;
      cache.images[113] = null;
      cache.images[133] = null;
      cache.images[132] = null;
      cache.images[134] = null;
      this.backgroundSprite.release();
      this.menuSprite.release();
      this.cursorSprite.release();
      this.lowerSprite.release();
   }

   /**
    * Final resting layout of the title elements; intro frame 17 draws them at the same positions.
    */
   private void drawButtons(Graphics g) {
      g.drawImage(this.buttonImage, 85, 118, 0);
      g.drawImage(this.logoImage, 57, 13, 0);
      g.drawImage(this.footerImage, 98, 150, 0);
      // Anchor 36 is BOTTOM|LEFT, so this icon sits with its bottom edge at y 150.
      g.drawImage(this.iconImage, 79, 150, 36);
   }

   public final void paint(Graphics g) {
      // Each paint shows one intro step, so its speed follows the paint rate. Frame 1 is black,
      // and frames 2 to 6 grow a 1-pixel line at x 160 by 48 pixels per frame: frame 2 is 48 tall
      // and frame 6 is 240, the full screen. Frames 9 to 18 bring the logo, button, footer and
      // icons in with small overshoots before they settle.
      if(this.introActive) {
         ++this.introFrame;
         if(this.introFrame == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
         } else if(this.introFrame >= 2 && this.introFrame <= 6) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(16736520);
            g.fillRect(160, 0, 1, 48 * (this.introFrame - 1));
         } else if(this.introFrame == 7) {
            this.drawLinkBackground(g);
         } else if(this.introFrame == 8) {
            g.setColor(16777215);
            g.fillRect(0, 0, 320, 240);
         } else if(this.introFrame == 9) {
            this.drawLinkBackground(g);
            g.drawImage(this.logoImage, 57, -137, 0);
         } else if(this.introFrame == 10) {
            this.drawLinkBackground(g);
            g.drawImage(this.logoImage, 57, 15, 0);
         } else if(this.introFrame == 11) {
            this.drawLinkBackground(g);
            g.drawImage(this.logoImage, 57, 13, 0);
         } else if(this.introFrame == 12) {
            this.drawLinkBackground(g);
            g.drawImage(this.logoImage, 57, 15, 0);
            g.drawImage(this.footerImage, 197, 150, 0);
         } else if(this.introFrame == 13) {
            this.drawLinkBackground(g);
            g.drawImage(this.buttonImage, 85, 120, 0);
            g.drawImage(this.logoImage, 57, 15, 0);
            g.drawImage(this.footerImage, 96, 150, 0);
         } else if(this.introFrame == 14) {
            this.drawLinkBackground(g);
            g.drawImage(this.buttonImage, 85, 120, 0);
            g.drawImage(this.logoImage, 57, 15, 0);
            g.drawImage(this.footerImage, 98, 150, 0);
         } else if(this.introFrame == 15) {
            this.drawLinkBackground(g);
            g.drawImage(this.buttonImage, 85, 118, 0);
            g.drawImage(this.logoImage, 57, 13, 0);
            g.drawImage(this.footerImage, 98, 150, 0);
            g.drawImage(this.iconImage, 79, 11, 36);
         } else if(this.introFrame == 16) {
            this.drawLinkBackground(g);
            g.drawImage(this.buttonImage, 85, 118, 0);
            g.drawImage(this.logoImage, 57, 13, 0);
            g.drawImage(this.footerImage, 98, 150, 0);
            g.drawImage(this.iconImage, 79, 152, 36);
         } else if(this.introFrame == 17) {
            this.drawLinkBackground(g);
            g.drawImage(this.buttonImage, 85, 118, 0);
            g.drawImage(this.logoImage, 57, 13, 0);
            g.drawImage(this.footerImage, 98, 150, 0);
            g.drawImage(this.iconImage, 79, 150, 36);
         } else if(this.introFrame == 18) {
            this.drawLinkBackground(g);
            g.drawImage(this.buttonImage, 85, 118, 0);
            g.drawImage(this.logoImage, 57, 13, 0);
            g.drawImage(this.footerImage, 98, 150, 0);
            g.drawImage(this.iconImage, 79, 150, 36);
            g.drawImage(this.extraIcon, 112, 145, 36);
         } else if(this.introFrame >= 19 && this.introFrame <= 21) {
            this.drawLinkBackground(g);
            this.drawButtons(g);
            this.introSprite.render(g, -146, -179);
            this.introSprite.update();
         } else {
            this.drawLinkBackground(g);
            this.drawButtons(g);
            this.introActive = false;
         }
      } else {
         // Link carousel: the current image is centred at the top, with its title wrapped below it
         // at the image's width, scroll arrows and a progress bar that moves the carousel on by
         // itself.
         if(this.linkListOpen) {
            int ribbonWidth = this.pageRibbon.getWidth();
            int ribbonHeight = this.pageRibbon.getHeight() >> 1;
            // left is the x of the image's left edge. For a 200-pixel image, left is 60 and the
            // title wraps within 320 - 120 = 200 pixels.
            int left = 160 - (this.linkImages[this.linkIndex].getWidth() >> 1);
            // Spreads the page ribbons evenly over the image width, with the last ribbon ending at
            // the right edge. Math.max keeps a single link from dividing by zero.
            int step = (this.linkImages[this.linkIndex].getWidth() - ribbonWidth) / Math.max(1, this.linkImages.length - 1);
            // pageImage holds one cell per link side by side; cell index is cut out at index *
            // pageWidth.
            int pageWidth = this.pageImage.getWidth() / this.linkImages.length;
            int pageHeight = this.pageImage.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(this.linkImages[this.linkIndex], 160, 15, 17);
            g.setColor(16777215);
            this.font.drawWrappedText(g, this.linkTitles[this.linkIndex].toCharArray(), left, 15 + this.linkImages[this.linkIndex].getHeight() + 10, 320 - (left << 1));
            g.drawImage(this.scrollImage, 10 - this.scrollShiftX, 214, 0);
            GameUtils.drawRegionClipped(g, this.scrollImage, 0, 0, this.scrollImage.getWidth(), this.scrollImage.getHeight(), 2, 310 + this.scrollShiftY, 214, 24);
            this.scrollShiftX = 0;
            this.scrollShiftY = 0;
            g.setColor(14423575);
            g.drawRect(29, 183, 262, 13);
            g.setColor(10921638);
            // The bar is drawn before it grows, so its widest drawn fill is 252, inside the
            // 262-wide outline. After 43 paints it reaches 258 and the next link is shown,
            // wrapping to 0 after the last.
            g.fillRect(31, 185, this.scrollProgress, 9);
            this.scrollProgress += 6;
            if(this.scrollProgress >= 258) {
               this.scrollProgress = 0;
               ++this.linkIndex;
               if(this.linkIndex >= this.linkImages.length) {
                  this.linkIndex = 0;
               }
            }

            int count = this.linkImages.length;
            for(int index = 0; index < count; ++index) {
               GameUtils.drawImageClipped(g, this.pageImage, left + 6 + step * index, 216, index * pageWidth, 0, pageWidth, pageHeight);
               if(this.linkIndex == index) {
                  // pageRibbon stacks two halves: the top half marks the current link and the
                  // bottom half marks the others.
                  GameUtils.drawImageClipped(g, this.pageRibbon, left + step * index, 212, 0, 0, ribbonWidth, ribbonHeight);
               } else {
                  GameUtils.drawImageClipped(g, this.pageRibbon, left + step * index, 212, 0, ribbonHeight, ribbonWidth, ribbonHeight);
               }
            }

            g.setColor(16777215);
            if(this.exitSelected) {
               // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so these labels sit in the
               // screen's bottom corners. The right label changes with exitSelected to match what
               // handleLinkKey does on the back key.
               this.font.drawString(g, "退出", 320, 240, 40);
            } else {
               this.font.drawString(g, "返回", 320, 240, 40);
            }

            this.font.drawString(g, "免费下载", 0, 240, 36);
         } else {
            this.drawLinkBackground(g);
            this.drawButtons(g);
            g.setColor(1447454);
            g.fillRect(101, 203, 118, 20);
            g.setColor(8760551);
            g.fillRect(102, 204, 116, 18);
            g.setColor(1513247);
            g.fillRect(103, 205, 114, 16);
            // A key press sets the offset to 0, and the first paint raises it to 1, which passes
            // 0, so the flag clears on that same paint.
            if(this.scrollingLeft) {
               this.menuSprite.animation.drawFrame(g, 6, this.slideOffsetLeft, 81, 225, this.menuSprite);
               this.slideOffsetLeft++;
               if(this.slideOffsetLeft > 0) {
                  this.slideOffsetLeft = 0;
                  this.scrollingLeft = false;
               }
            } else {
               this.menuSprite.animation.drawFrame(g, 6, 0, 81, 225, this.menuSprite);
            }

            if(this.scrollingRight) {
               this.menuSprite.animation.drawFrame(g, 5, this.slideOffsetRight, 239, 225, this.menuSprite);
               this.slideOffsetRight++;
               if(this.slideOffsetRight > 0) {
                  this.slideOffsetRight = 0;
                  this.scrollingRight = false;
               }
            } else {
               this.menuSprite.animation.drawFrame(g, 5, 0, 239, 225, this.menuSprite);
            }

            if(this.linkNameImage != null && this.selectedItem == 6) {
               // Shift binds looser than minus, so this is (320 - width) >> 1, which centres the
               // label. A 100-pixel-wide label lands at x 110, and the y term centres it within
               // the 20-pixel box at y 203.
               g.drawImage(this.linkNameImage, 320 - this.linkNameImage.getWidth() >> 1, 203 + (20 - this.linkNameImage.getHeight() >> 1), 0);
            } else {
               int item = this.selectedItem;
               // Cuts one row from itemStrip: with itemHeight 24 and item 2, source rows 48 to 71
               // are drawn.
               GameUtils.drawImageClipped(g, this.itemStrip, 121, 206, 0, this.itemHeight * item, this.itemStrip.getWidth(), this.itemHeight);
            }

            if(this.dialogOpen) {
               switch(this.selectedItem) {
               case 1:
                  this.drawFrame(g);
                  // Panel content appears only at full height. From 10, the panel takes seven
                  // paints (40, 70, ... 190, then 220 clamped to 200) to open.
                  if(this.panelHeight >= 200) {
                     int y = 80;

                     // Slots 0 to 2 are stacked at y 80, 120 and 160; a null slot name shows the
                     // empty marker.
                     for(int slot = 0; slot < 3; ++slot) {
                        drawHighlight(g, 80, y, 160, 30);
                        if(slot == this.cursorSlot) {
                           g.setColor(12491370);
                        } else {
                           g.setColor(6637634);
                        }

                        if(GameData.slotNames[slot] == null) {
                           this.font.drawString(g, "空", 160, y + 10, 17);
                        } else {
                           this.font.drawWrappedText(g, GameData.slotNames[slot].toCharArray(), 83, y + 3, 154);
                        }

                        y += 40;
                     }

                     // The auto-save slot (3) is drawn above the others at y 40, with its label
                     // anchored BOTTOM|LEFT just above the box.
                     drawHighlight(g, 80, 40, 160, 30);
                     if(3 == this.cursorSlot) {
                        g.setColor(12491370);
                     } else {
                        g.setColor(6637634);
                     }

                     this.font.drawString(g, "自动存档", 80, 40, 36);
                     if(GameData.slotNames[3] == null) {
                        this.font.drawString(g, "空", 160, 50, 17);
                     } else {
                        this.font.drawWrappedText(g, GameData.slotNames[3].toCharArray(), 83, 43, 154);
                     }

                     this.drawOptionButtons(g, this.titleText, this.rightLabel);
                  } else {
                     this.panelHeight += 30;
                     if(this.panelHeight >= 200) {
                        this.panelHeight = 200;
                     }
                  }
                  break;
               case 2:
                  this.drawFrame(g);
                  if(this.panelHeight >= 200) {
                     this.dialog.drawVolume(g, 0, 0, 4208452);
                     this.drawOptionButtons(g, null, this.rightLabel);
                  } else {
                     this.panelHeight += 30;
                     if(this.panelHeight >= 200) {
                        this.panelHeight = 200;
                     }
                  }
                  break;
               case 3:
                  this.drawText(g, GameData.helpText);
                  break;
               case 4:
                  this.drawText(g, GameData.aboutText);
                  break;
               case 5:
               default:
                  break;
               case 6:
                  this.drawFrame(g);
                  if(this.panelHeight >= 200) {
                     g.setColor(0);
                     GlyphFont.wrapDrawHeight(g, this.confirmChars, 20, 40, 280);
                     if(this.isDesktopLink) {
                        this.drawOptionButtons(g, this.leftLabel, this.rightLabel);
                     } else {
                        this.drawOptionButtons(g, this.leftLabel, "取消".toCharArray());
                     }
                  } else {
                     this.panelHeight += 30;
                     if(this.panelHeight >= 200) {
                        this.panelHeight = 200;
                     }
                  }
               }
            }

            // The dialog box is drawn after the menu and panel so that it covers them; the link
            // overlay is drawn last, in the bottom-right corner.
            if(this.dialog.isOpen()) {
               this.dialog.paint(g);
               if(this.hasLinks) {
                  g.drawImage(this.overlayImage, 320, 240, 40);
               }
            } else if(this.hasLinks) {
               g.drawImage(this.overlayImage, 320, 240, 40);
            }

         }
      }
   }

   private void drawFrame(Graphics g) {
      // Shift binds looser than minus, so top is (238 - panelHeight) >> 1; at the full 200 this
      // gives 19, which centres the panel vertically.
      int top = 238 - this.panelHeight >> 1;
      g.setColor(0);
      g.drawRect(0, top, 320, this.panelHeight);
      g.setColor(9395514);
      g.drawRect(1, top + 1, 318, this.panelHeight - 2);
      g.setColor(2103569);
      g.drawRect(2, top + 2, 316, this.panelHeight - 4);
      g.setColor(11261628);
      g.fillRect(3, top + 3, 315, this.panelHeight - 5);
   }

   /**
    * A null label leaves its corner empty; the left box sits at x 7 and the right one at x 272,
    * both at y 195.
    */
   private void drawOptionButtons(Graphics g, char[] leftText, char[] rightText) {
      if(leftText != null) {
         drawButtonBox(g, 7, 195, 41);
         GlyphFont.getInstance().drawShadowedText(g, leftText, 13, 200, 16777215, 0);
      }

      if(rightText != null) {
         drawButtonBox(g, 272, 195, 41);
         GlyphFont.getInstance().drawShadowedText(g, rightText, 278, 200, 16777215, 0);
      }

   }

   private static void drawButtonBox(Graphics g, int x, int y, int width) {
      g.setColor(1376851);
      g.fillRect(x, y, 41, 18);
      g.setColor(10663140);
      g.drawRect(x, y, 41, 18);
   }

   public final void onUpdate() {
      // Loading is spread over five calls: step 0 stops music; step 1 resets game state, builds
      // sprites and fetches cached images and strings; step 2 prepares the link texts and
      // carousel; step 3 loads save slots and the row height; and the call at step 4 finishes.
      if(this.needsReload) {
         ScreenEffect.curtainsShown = false;
         // resources are loaded over several frames
         switch(this.loadStep) {
         case 0:
            MusicPlayer.getInstance().stop();
            break;
         case 1:
            GameData.hero = null;
            if(GameData.minimap != null) {
               GameData.minimap.reset();
            }

            ImageCache cache = ImageCache.getInstance();
            GameData.resetStatus();
            Database.getInstance().reset();
            // Sprites and images made here are the ones releaseImages frees; the cache indices
            // must stay in step with the slots it clears.
            this.backgroundSprite = new Sprite((short)97);
            this.backgroundSprite.reset();
            this.introSprite = new Sprite((short)98);
            this.introSprite.reset();
            GameData.battleManager = new BattleScreen();
            this.itemStrip = cache.getImage(132);
            this.background = cache.getImage(134);
            this.menuSprite = new Sprite((short)36);
            this.cursorSprite = new Sprite((short)42);
            this.lowerSprite = new Sprite((short)40);
            this.logoImage = cache.getImage(184);
            this.buttonImage = cache.getImage(185);
            this.iconImage = cache.getImage(186);
            this.extraIcon = cache.getImage(187);
            this.footerImage = cache.getImage(188);
            BigMapScene.loadMapData();
            this.leftLabel = StringTable.getInstance().getString((short)74);
            this.rightLabel = StringTable.getInstance().getString((short)30);
            this.titleText = StringTable.getInstance().getString((short)103);
            break;
         case 2:
            this.linkName = GameData.linkTitle;
            this.isDesktopLink = GameData.costTable.isDesktopLink();
            // With a desktop link the menu gains a seventh row, and the link's own name replaces
            // the one from GameData.
            if(this.isDesktopLink) {
               ++this.visibleItems;
               this.linkName = GameData.costTable.desktopLinkName();
            }

            StringBuffer buffer;
            (buffer = new StringBuffer()).append("是否登录“");
            buffer.append(this.linkName);
            buffer.append("”？会自动打开网络链接，");
            buffer.append("是否确定？");
            this.confirmChars = buffer.toString().toCharArray();
            // The label image is built only for a desktop link whose name is not empty and does
            // not equal the excluded name.
            if(this.isDesktopLink && this.linkName != null && !this.linkName.equals("QQ游戏中心") && !this.linkName.equals("")) {
               char[] chars = this.linkName.toCharArray();
               // Each character advances by its width plus 2 pixels in the drawing loop below, so
               // the image is widened by 2 per character; the height gives 2 pixels above and
               // below the glyphs.
               int width = GlyphFont.defaultFont.charsWidth(chars, 0, chars.length) + (chars.length << 1);
               int height = GlyphFont.defaultFont.getHeight() + 4;
               int x = 0;
               // Offsets (1,0), (0,1) and (1,1) draw a black shadow to the lower right before the
               // white glyph is drawn over it.
               int[] shadowX = new int[]{1, 0, 1};
               int[] shadowY = new int[]{0, 1, 1};
               this.linkNameImage = Image.createImage(width, height);
               Graphics nameGraphics;
               (nameGraphics = this.linkNameImage.getGraphics()).setFont(GlyphFont.defaultFont);
               nameGraphics.setColor(65535);
               nameGraphics.fillRect(0, 0, width, height);

               for(int index = 0; index < chars.length; ++index) {
                  nameGraphics.setColor(0);

                  for(int shadow = 0; shadow < shadowX.length; ++shadow) {
                     nameGraphics.drawChar(chars[index], x + shadowX[shadow], 2 + shadowY[shadow], 0);
                  }

                  nameGraphics.setColor(16777215);
                  nameGraphics.drawChar(chars[index], x, 2, 0);
                  x += GlyphFont.defaultFont.charWidth(chars[index]) + 2;
               }

               int[] pixels = new int[width * height];
               this.linkNameImage.getRGB(pixels, 0, width, 0, 0, width, height);

               // the cyan fill colour becomes transparent
               for(int index = 0; index < pixels.length; ++index) {
                  if((pixels[index] & 16777215) == 65535) {
                     pixels[index] = 0;
                  }
               }

               // Creating the image with alpha processing makes the zeroed pixels fully
               // transparent.
               this.linkNameImage = Image.createRGBImage(pixels, width, height, true);
            }

            this.loadLinks();
            break;
         case 3:
            GameData.loadSlots();
            // Needs itemStrip from step 1 and visibleItems as adjusted in step 2, which is why it
            // runs last. A 168-pixel strip gives 28-pixel rows for 6 items or 24 for 7.
            this.itemHeight = this.itemStrip.getHeight() / this.visibleItems;
         }

         if(this.loadStep < 4) {
            ++this.loadStep;
         } else {
            // With any save present, the cursor starts on the load item instead of new game.
            if(GameData.hasSlotName()) {
               this.selectedItem = 1;
            }

            this.needsReload = false;
            MusicPlayer.getInstance().requestTrack("main.mid");
            MainCanvas.clearInput();
         }
      } else {
         int key = 0;
         if(key != 0) {
            if(this.introActive) {
               this.introActive = false;
            } else if(this.dialog.isOpen()) {
               this.dialog.handleKey(key);
            } else if(this.linkListOpen) {
               this.handleLinkKey(key);
            } else if(this.dialogOpen) {
               this.handleDialogKey(key);
            } else {
               switch(key) {
               case -7:
                  if(this.hasLinks) {
                     this.linkListOpen = true;
                     this.exitSelected = false;
                     this.linkIndex = 0;
                  }
                  break;
               case -5:
               case 53:
                  this.panelHeight = 10;
                  this.handleSelect();
                  break;
               case -4:
               case 54:
                  ++this.selectedItem;
                  System.out.println("isDesktopLink=" + this.isDesktopLink);
                  System.out.println("itemIdx=" + this.selectedItem);
                  if(this.isDesktopLink && this.selectedItem == 5) {
                     this.selectedItem = 6;
                  } else if(this.isDesktopLink && this.selectedItem == 7) {
                     this.selectedItem = 5;
                  } else if(this.selectedItem >= 6) {
                     this.selectedItem = 0;
                  }

                  this.scrollingRight = true;
                  this.slideOffsetRight = 0;
                  break;
               case -3:
               case 52:
                  --this.selectedItem;
                  if(this.isDesktopLink && this.selectedItem == 4) {
                     this.selectedItem = 6;
                  } else if(this.isDesktopLink && this.selectedItem == 5) {
                     this.selectedItem = 4;
                  } else if(this.selectedItem < 0) {
                     this.selectedItem = 5;
                  }

                  this.scrollingLeft = true;
                  this.slideOffsetLeft = 0;
                  break;
               default:
               }
            }
         }

         // The dialog box animation advances once per update while it is open, whatever the key
         // state.
         if(this.dialog.isOpen()) {
            this.dialog.update();
         }

      }
   }

   private void drawText(Graphics g, String text) {
      this.drawFrame(g);
      // While the panel grows, this call only enlarges it; text and buttons start at full height.
      // A null text shows just the right button.
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else if(text == null) {
         this.drawOptionButtons(g, null, this.rightLabel);
      } else {
         // Text is clipped to a 280×160 box and shifted up by scrollY. The clip is reset to the
         // full screen afterwards so that later drawing is not cut.
         g.setClip(20, 30, 280, 160);
         g.setColor(0);
         int lineHeight = GlyphFont.defaultFont.getHeight();
         this.textHeight = this.font.drawWrappedString(g, text, 20, 30 - this.scrollY, 280);
         g.setClip(0, 0, 320, 240);
         this.font.drawScrollBar(g, 310, 30, 160, this.scrollY, this.textHeight - lineHeight * 2);
         this.drawOptionButtons(g, null, this.rightLabel);
      }
   }

   public final void onPress(int key) {
      // Keys that come while the menu still loads are dropped: its images and sprites do not
      // exist yet.
      if(this.needsReload) {
         return;
      }
      // The first key only skips the intro and is not passed on. After that, each key goes only to
      // the topmost open layer, in this order.
      if(this.introActive) {
         this.introActive = false;
      } else if(this.dialog.isOpen()) {
         this.dialog.handleKey(key);
      } else if(this.linkListOpen) {
         this.handleLinkKey(key);
      } else if(this.dialogOpen) {
         this.handleDialogKey(key);
      } else {
         switch(key) {
         case -7:
            if(!this.hasLinks) {
               return;
            }

            this.linkListOpen = true;
            this.exitSelected = false;
            this.linkIndex = 0;
            break;
         case -5:
         case 53:
            this.panelHeight = 10;
            this.handleSelect();
            break;
         case -4:
         case 54:
            ++this.selectedItem;
            System.out.println("isDesktopLink=" + this.isDesktopLink);
            System.out.println("itemIdx=" + this.selectedItem);
            // With a desktop link, the right key steps through 0, 1, 2, 3, 4, 6, 5 and back to 0:
            // 5 is remapped to 6, and 7 (after 6) to 5. Without one it cycles 0 to 5.
            if(this.isDesktopLink && this.selectedItem == 5) {
               this.selectedItem = 6;
            } else if(this.isDesktopLink && this.selectedItem == 7) {
               this.selectedItem = 5;
            } else if(this.selectedItem >= 6) {
               this.selectedItem = 0;
            }

            this.scrollingRight = true;
            this.slideOffsetRight = 0;
            break;
         case -3:
         case 52:
            --this.selectedItem;
            // Mirror of the right-key order: from 5 the cursor goes to 4 and is remapped to 6,
            // from 6 it goes to 5 and is remapped to 4, and from 0 it wraps to 5.
            if(this.isDesktopLink && this.selectedItem == 4) {
               this.selectedItem = 6;
            } else if(this.isDesktopLink && this.selectedItem == 5) {
               this.selectedItem = 4;
            } else if(this.selectedItem < 0) {
               this.selectedItem = 5;
            }

            this.scrollingLeft = true;
            this.slideOffsetLeft = 0;
            break;
         default:
         }

      }
   }

   /**
    * Keys reach here only while a panel is open; a dialog box opened from the panel, such as the
    * empty-slot message, takes them first.
    */
   private void handleDialogKey(int key) {
      if(this.dialog.isOpen()) {
         this.dialog.handleKey(key);
      } else {
         switch(this.selectedItem) {
         case 1:
            switch(key) {
            case -7:
               this.dialogOpen = false;
               break;
            case -6:
            case -5:
            case 53:
               // Loading an empty slot only shows a message. Otherwise the confirmation sets
               // pendingState 6, and onYes does the load.
               if(GameData.slotNames[this.cursorSlot] == null) {
                  this.dialog.showText("空存档无法读取");
               } else {
                  this.dialog.showPromptNoDefault("是否读取这个进度？".toCharArray());
                  this.dialog.pendingState = 6;
               }
               break;
            case -2:
            case 56:
               // Down runs 0, 1, 2, 3 and wraps to 0; up runs the other way and wraps from 0 to 3.
               if(this.cursorSlot < 3) {
                  ++this.cursorSlot;
               } else {
                  this.cursorSlot = 0;
               }
               break;
            case -1:
            case 50:
               if(this.cursorSlot > 0) {
                  --this.cursorSlot;
               } else {
                  this.cursorSlot = 3;
               }
               break;
            default:
            }
            break;
         case 2:
            switch(key) {
            case -7:
               this.dialogOpen = false;
               break;
            case -4:
            case 54:
               this.musicPlayer.volumeUp();
               break;
            case -3:
            case 52:
               this.musicPlayer.volumeDown();
               break;
            default:
            }
            break;
         case 3:
         case 4:
            this.handleScrollKey(key);
            break;
         case 6:
            switch(key) {
            case -7:
               // Without a desktop link, back from this panel ends the app, while -6 opens the
               // link; openLink also stops the app in that case.
               if(this.isDesktopLink) {
                  this.dialogOpen = false;
               } else {
                  MainCanvas.running = false;
               }
               break;
            case -6:
               this.openLink();
               break;
            default:
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * The back key closes the panel and resets scrolling so that the next text starts at its top.
    * Scrolling moves 16 pixels per key and stops at textHeight - 32: with textHeight 300, scrollY
    * stops at 268.
    */
   private void handleScrollKey(int key) {
      switch(key) {
      case -7:
         this.dialogOpen = false;
         this.scrollY = 0;
         break;
      case -2:
      case 56:
         if(this.textHeight <= 170) {
            return;
         } else {
            this.scrollY += 16;
            if(this.scrollY >= this.textHeight - 32) {
               this.scrollY = this.textHeight - 32;
            }
         }
         break;
      case -1:
      case 50:
         if(this.textHeight <= 170) {
            return;
         } else {
            this.scrollY -= 16;
            if(this.scrollY < 0) {
               this.scrollY = 0;
            }
         }
      }

   }

   /**
    * releaseImages has just stored a fresh BattleScreen in GameData.battleManager, and that object
    * becomes the new screen; prepare runs before begin.
    */
   private void startNewGame() {
      GameData.weaponType = 0;
      this.releaseImages();
      Database.getInstance().reset();
      MusicPlayer.getInstance().release();
      MainCanvas.clearInput();
      BattleScreen battle = GameData.battleManager;
      MainCanvas.setScreen(GameData.battleManager);
      battle.prepare();
      battle.begin();
   }

   /**
    * Opens the layer that matches the current menu item.
    */
   private void handleSelect() {
      switch(this.selectedItem) {
      case 0:
         // Starting over with a save present needs confirmation: pendingState 16 makes onYes start
         // the game and onNo close the prompt.
         if(GameData.hasSlotName()) {
            this.dialogOpen = true;
            this.dialog.showPromptNoDefault("开始新游戏将会覆盖原有数据。是否重新开始?".toCharArray());
            this.dialog.pendingState = 16;
         } else {
            this.startNewGame();
         }
         break;
      case 1:
         if(!GameData.hasSlotName()) {
            this.dialog.showText("您没有存档".toCharArray());
            break;
         }

         this.dialogOpen = true;
         break;
      case 2:
         this.dialogOpen = true;
         break;
      case 3:
         this.font.clearLastText();
         this.dialogOpen = true;
         break;
      case 4:
         this.font.clearLastText();
         this.dialogOpen = true;
         break;
      case 5:
         // Item 5 opens the carousel in exit mode when links exist. Otherwise it goes to the web
         // link panel when a URL is present that is not the literal text "null", and failing both
         // it asks to quit with pendingState 26.
         if(this.hasLinks) {
            this.linkListOpen = true;
            this.exitSelected = true;
            this.linkIndex = 0;
            break;
         }

         if(GameData.linkUrl != null && !GameData.linkUrl.equals("null")) {
            this.selectedItem = 6;
            this.dialogOpen = true;
            break;
         }

         this.dialog.showPrompt("是否退出?".toCharArray());
         this.dialog.pendingState = 26;
         break;
      case 6:
         this.selectedItem = 6;
         this.dialogOpen = true;
         break;
      default:
      }

   }

   /**
    * Both checks read the pending state left by the last prompt. State 26 comes from the quit
    * prompt in handleSelect.
    */
   public final void onNo() {
      if(this.dialog.pendingState == 16) {
         this.dialogOpen = false;
      }

      if(this.dialog.pendingState == 26) {
         MainCanvas.running = false;
      }

   }

   /**
    * The platform request is wrapped so that a failed request leaves the menu as it was. In the
    * non-desktop case the app is marked to stop before the request is made.
    */
   private void openLink() {
      try {
         if(this.isDesktopLink) {
            GameData.midlet.platformRequest(GameData.costTable.desktopLink());
         } else {
            MainCanvas.running = false;
            GameData.midlet.platformRequest(GameData.linkUrl);
         }

      } catch (Exception e) {
         ;
      }
   }

   /**
    * Reads the unpacked link resource: an unsigned byte count, then per link an unsigned-short
    * length, that many image bytes, a UTF title and a UTF URL. A short and a byte image count
    * follow, then named images (UTF name, length, bytes). Any exception leaves hasLinks false, so
    * the carousel and its overlay stay hidden.
    */
   private void loadLinks() {
      try {
         byte[] data = GameUtils.unpackSkipShort(GameUtils.loadResourceBytes("/1.link"));
         DataInputStream stream;
         int count = (stream = new DataInputStream(new ByteArrayInputStream(data))).readByte() & 255;
         this.linkImages = new Image[count];
         this.linkTitles = new String[count];
         this.linkUrls = new String[count];

         for(int index = 0; index < count; ++index) {
            byte[] imageData = new byte[stream.readShort() & '\uffff'];
            stream.read(imageData);
            this.linkImages[index] = Image.createImage(imageData, 0, imageData.length);
            this.linkTitles[index] = stream.readUTF();
            this.linkUrls[index] = stream.readUTF();
            // When GameData.selectedIndex is 2, each link URL gets the MIDlet's "Term" application
            // property appended.
            if(GameData.selectedIndex == 2) {
               StringBuffer buffer = new StringBuffer();
               String[] urls = this.linkUrls;
               urls[index] = buffer.append(urls[index]).append(GameData.midlet.getAppProperty("Term")).toString();
            }
         }

         // With no links, the shared images are not read at all.
         if(count <= 0) {
            this.hasLinks = false;
            return;
         }

         Hashtable images = new Hashtable();
         stream.readShort();
         int imageCount = stream.readByte() & 255;

         for(int index = 0; index < imageCount; ++index) {
            String name = stream.readUTF();
            byte[] imageData = new byte[stream.readShort() & '\uffff'];
            stream.read(imageData);
            images.put(name, Image.createImage(imageData, 0, imageData.length));
         }

         // The shared images are looked up by file name: 0 is the corner overlay, 1 the scroll
         // arrow, 2 the page ribbon and 3 the page cells.
         this.overlayImage = (Image)images.get("0.png");
         this.scrollImage = (Image)images.get("1.png");
         this.pageImage = (Image)images.get("3.png");
         this.pageRibbon = (Image)images.get("2.png");
         this.hasLinks = true;
      } catch (Exception e) {
         this.hasLinks = false;
      }

   }

   /**
    * Fire, -6 and 5 open the current link's URL; left and right move one link with wrap-around,
    * restart the progress bar and nudge the matching arrow for one paint.
    */
   private void handleLinkKey(int key) {
      switch(key) {
      case -7:
         if(this.exitSelected) {
            MainCanvas.running = false;
         } else {
            this.linkListOpen = false;
         }

         return;
      case -6:
      case -5:
      case 53:
         try {
            GameData.midlet.platformRequest(this.linkUrls[this.linkIndex]);
            return;
         } catch (Exception e) {
            return;
         }
      case -4:
      case 54:
         if(this.linkIndex < this.linkImages.length - 1) {
            ++this.linkIndex;
         } else {
            this.linkIndex = 0;
         }

         this.scrollProgress = 0;
         this.scrollShiftY = 2;
         break;
      case -3:
      case 52:
         if(this.linkIndex > 0) {
            --this.linkIndex;
         } else {
            this.linkIndex = this.linkImages.length - 1;
         }

         this.scrollProgress = 0;
         this.scrollShiftX = 2;
      }

   }

   /**
    * Clears the screen, renders the background sprite, then draws the background image once at
    * each of the four corners: (1,1), (319,1), (319,239) and (1,239).
    */
   private void drawLinkBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 320, 240);
      this.backgroundSprite.render(g, -160, 0);
      int width = this.background.getWidth();
      int height = this.background.getHeight();
      g.drawImage(this.background, 1, 1, 0);
      GameUtils.drawRegionClipped(g, this.background, 0, 0, width, height, 2, 319, 1, 24);
      GameUtils.drawRegionClipped(g, this.background, 0, 0, width, height, 3, 319, 239, 40);
      GameUtils.drawRegionClipped(g, this.background, 0, 0, width, height, 1, 1, 239, 36);
   }

   /**
    * Fills a 160×30 box at x 80 with a one-pixel line along its top and left edges.
    */
   private static void drawHighlight(Graphics g, int x, int y, int width, int height) {
      g.setColor(15984589);
      g.fillRect(80, y, 160, 30);
      g.setColor(13744020);
      g.fillRect(80, y - 1, 160, 1);
      g.fillRect(79, y, 1, 30);
   }
}
