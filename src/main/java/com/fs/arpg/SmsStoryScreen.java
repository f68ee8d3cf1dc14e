/*
 * Runs the in-game shop and the SMS payment pages: a shop list, a soul-priced purchase list, a
 * send page with a confirm box, a progress page, a result page, and message and error boxes, each
 * shown while its own flag is set. handleKey moves between these pages and hands sends to
 * GameData.costTable, which reports back through remindProcess and remindResult; changeSmsData
 * supplies the text and step values read when a send is prepared. Per-entry ports, codes, step
 * counts and step sizes come from the /sms.fs resource. Paid progress per record is kept in the
 * smsCount record store, and three unlock flags are kept in the hengbanRms store. While costing is
 * set, key input is dropped and a waiting box with animated dots is drawn over the current page.
 */
package com.fs.arpg;

import cost.Cost;
import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SmsStoryScreen implements CostListener {
   /**
    * Persisted as the third boolean of the hengbanRms record; once true, selectSmsType(0) succeeds
    * at once without sending anything.
    */
   static boolean storyUnlocked;
   private int shopIndex;
   private char[][] shopItems;
   int sentCount;
   /**
    * Amount already paid towards each record's full price (step size times step count), indexed by
    * record; countStep wraps it back to zero when the full price is reached.
    */
   private int[] progress;
   private int sectionCount;
   private char[][] smsPorts;
   private char[][] smsCodes;
   private int[] stepCounts;
   private int[] stepSizes;
   private int smsType;
   private int smsIndex;
   private boolean shopOpen;
   boolean sendOpen;
   private boolean messageOpen;
   private boolean errorOpen;
   private char[] confirmText;
   private int recordCount;
   private char[][] smsNames;
   /**
    * Per record: the low 16 bits hold the slot of its first entry in smsPorts, smsCodes,
    * stepCounts and stepSizes, and bit 16 is set when a second entry follows it.
    */
   private int[] entryIndex;
   /**
    * Id of the hengbanRms record to overwrite; -1 until loadSettings finds a record or
    * saveSettings adds one.
    */
   private int settingsRecordId = -1;
   /**
    * Set while a send is in progress with Cost; handleKey ignores every key and draw adds the
    * waiting box until a callback clears it.
    */
   boolean costing;
   private char[] waitingText;
   /**
    * Cycles 0, 1, 2 on each waiting-box draw and selects how many of the trailing dots are shown.
    */
   private int dotFrame = 0;
   private char[] limitText;
   private char[] backText;
   private char[] sendPrompt;
   private char[] leftHint;
   private char[] sendLeftKey;
   private char[] sendRightKey;
   private char[] confirmLeftKey;
   private char[] confirmRightKey;
   private char[] resultText;
   boolean progressOpen;
   private boolean resultOpen;
   private char[] progressText;
   private char[] rightHint;
   private GlyphFont renderer;
   Script callback;
   private boolean sendConfirmOpen;
   private boolean purchaseOpen;
   /**
    * Added to the number of steps startCost asks Cost to send; set only through changeSmsData.
    */
   private int baseCount;
   private String smsText;
   /**
    * When nonzero, replaces the record's step size both for the amount sent per step and for the
    * progress counted per paid step.
    */
   private int fixedStep;
   private int scrollIndex = 0;
   private char[] messageText;
   public static String allPlotTitle = "全部剧情";
   private char[][] purchaseNames;
   /**
    * Soul prices in the same order as purchaseNames; buyItem checks against and subtracts the
    * entry at purchaseIndex.
    */
   private int[] purchasePrices = new int[]{25000, 25000, 25000, 25000};
   private int purchaseIndex;
   /**
    * Last step number passed to remindProcess, compared against the next report to detect the
    * repeat that marks a paid step.
    */
   private int lastStep;

   public SmsStoryScreen() {
      this.loadResources();
   }

   /**
    * True while any of the seven pages is shown.
    */
   public final boolean isActive() {
      return this.purchaseOpen || this.shopOpen || this.sendOpen || this.messageOpen || this.progressOpen || this.resultOpen || this.errorOpen;
   }

   public final void openShop() {
      this.shopOpen = true;
      this.shopIndex = 0;
   }

   /**
    * The constructor's only work: the UI strings, the SMS table, the saved flags and the saved
    * progress, loaded in that order.
    */
   private void loadResources() {
      StringTable table = StringTable.getInstance();
      this.shopItems = new char[6][];
      this.shopItems[0] = "随身商店".toCharArray();
      int index = 1;

      // Entry 0 is the literal title; entries 1 to 5 come from string ids 65 to 69.
      for(int count = this.shopItems.length; index < count; ++index) {
         this.shopItems[index] = table.getString((short)(64 + index));
      }

      this.purchaseNames = new char[4][];
      index = 0;

      for(int count = this.purchaseNames.length; index < count; ++index) {
         this.purchaseNames[index] = table.getString((short)(84 + index));
      }

      this.backText = table.getString((short)74);
      this.limitText = table.getString((short)30);
      this.renderer = GlyphFont.getInstance();
      this.waitingText = table.getString((short)76);
      table.getString((short)77);
      table.getString((short)78);
      this.sendPrompt = "是否发送".toCharArray();
      this.leftHint = table.getString((short)79);
      this.rightHint = table.getString((short)81);

      try {
         // Decoded as UTF-8; if decoding throws, the keys not yet assigned stay null and are drawn
         // as empty soft keys.
         this.sendLeftKey = (new String(sendLeftSoftKey, "UTF-8")).toCharArray();
         this.sendRightKey = (new String(sendRightSoftKey, "UTF-8")).toCharArray();
         this.confirmLeftKey = (new String(confirmLeftSoftKey, "UTF-8")).toCharArray();
         this.confirmRightKey = (new String(confirmRightSoftKey, "UTF-8")).toCharArray();
      } catch (Exception e) {
      }

      // The table must load first: it sizes progress to the record count, and loadSmsCount then
      // replaces it with the saved values when a saved record exists.
      this.loadSmsTable();
      this.loadSettings();
      this.loadSmsCount();
   }

   /**
    * Reads record 1 of smsCount: a short count, that many shorts of progress, then a short
    * sentCount, matching the layout saveSmsCount writes.
    */
   private void loadSmsCount() {
      try {
         RecordStore store;
         // An empty store means nothing was ever saved, so the zeroed progress from loadSmsTable
         // is kept.
         if ((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
            return;
         }

         byte[] record = store.getRecord(1);
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
         // The array is re-sized to the saved count, which may differ from the record count of the
         // table.
         this.progress = new int[input.readShort()];
         int index = 0;

         for(int count = this.progress.length; index < count; ++index) {
            this.progress[index] = input.readShort();
         }

         this.sentCount = input.readShort();
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Writes hasSmsPack, hasSmsBonus and storyUnlocked, in the order loadSettings reads them back.
    */
   public final void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("hengbanRms", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeBoolean(GameFlags.hasSmsPack);
         output.writeBoolean(GameFlags.hasSmsBonus);
         output.writeBoolean(storyUnlocked);
         byte[] data = bytes.toByteArray();
         // With no known record a new one is added and its id kept, so later saves overwrite the
         // same record instead of adding more.
         if (this.settingsRecordId < 0) {
            this.settingsRecordId = store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(this.settingsRecordId, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the three unlock flags from the first hengbanRms record that returns data, remembering
    * its id for saveSettings.
    */
   private void loadSettings() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("hengbanRms", true)).getNumRecords() == 0) {
            return;
         }

         RecordEnumeration records = store.enumerateRecords(null, null, false);
         while (records.hasNextElement()) {
            byte[] record;
            // settingsRecordId is assigned before the null check, so it ends up pointing at the
            // last record visited even if none yields data.
            if ((record = store.getRecord(this.settingsRecordId = records.nextRecordId())) != null) {
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream input;
               GameFlags.hasSmsPack = (input = new DataInputStream(bytes)).readBoolean();
               GameFlags.hasSmsBonus = input.readBoolean();
               storyUnlocked = input.readBoolean();
               input.close();
               bytes.close();
               break;
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Builds the entry tables from /sms.fs; any read failure leaves whatever arrays were already
    * assigned, and leaves the rest null.
    */
   private void loadSmsTable() {
      try {
         // Layout: short record count, short section count, then per record a name, one entry
         // (port, code, short step count, short step size) and a boolean flag that announces a
         // second entry.
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(GameUtils.unpackSkipShort(GameUtils.loadResourceBytes("/sms.fs"))));
         this.recordCount = input.readShort();
         this.sectionCount = input.readShort();
         // Each record owns at most two entries, so twice the record count always holds them all
         // before trimming.
         int capacity = this.recordCount << 1;
         this.smsNames = new char[this.recordCount][];
         this.entryIndex = new int[this.recordCount];
         char[][] ports = new char[capacity][];
         char[][] codes = new char[capacity][];
         int[] counts = new int[capacity];
         int[] sizes = new int[capacity];
         int record = 0;

         int slot;
         boolean hasAlternate;
         // slot advances once per entry, not per record; for example three records where only the
         // second has a second entry give entryIndex {0, 1|65536, 3} and four slots.
         for(slot = 0; record < this.recordCount; ++record) {
            this.smsNames[record] = input.readUTF().toCharArray();
            ports[slot] = input.readUTF().toCharArray();
            codes[slot] = input.readUTF().toCharArray();
            counts[slot] = input.readShort();
            sizes[slot] = input.readShort();
            this.entryIndex[record] = slot;
            ++slot;
            if (hasAlternate = input.readBoolean()) {
               ports[slot] = input.readUTF().toCharArray();
               codes[slot] = input.readUTF().toCharArray();
               counts[slot] = input.readShort();
               sizes[slot] = input.readShort();
               // bit 16 marks a record that owns a second entry
               this.entryIndex[record] |= 65536;
               ++slot;
            }
         }

         // All records start unpaid; the arrays below are trimmed to the slots actually filled.
         this.progress = new int[this.recordCount];
         this.smsPorts = new char[slot][];
         System.arraycopy(ports, 0, this.smsPorts, 0, slot);
         this.smsCodes = new char[slot][];
         System.arraycopy(codes, 0, this.smsCodes, 0, slot);
         this.stepCounts = new int[slot];
         System.arraycopy(counts, 0, this.stepCounts, 0, slot);
         this.stepSizes = new int[slot];
         System.arraycopy(sizes, 0, this.stepSizes, 0, slot);
      } catch (Exception e) {
      }

   }

   /**
    * Pages are drawn in priority order: the purchase list, then the result page, or else the
    * progress page or shop, or else the send, message or error box, with the waiting box on top
    * where costing applies.
    */
   public final void draw(Graphics g) {
      if (this.purchaseOpen) {
         drawBackground(g);
         // Rows start at y 52 and step 30 pixels, so the four purchase rows sit at 52, 82, 112 and
         // 142.
         int rowY = 52;
         int index = 0;

         for(int count = this.purchaseNames.length; index < count; ++index) {
            drawRow(g, 45, rowY);
            if (this.purchaseIndex == index) {
               g.setColor(16776959);
            } else {
               g.setColor(12687468);
            }

            this.renderer.drawCharsAnchored(g, this.purchaseNames[index], 160, rowY + 2, 17);
            rowY += 30;
         }

         GameData.mainState.drawSoftKeys(g, null, "购买", "返回");
      }

      // The result page comes from Cost reporting result 3 in remindResult; its soft keys are the
      // confirm pair.
      if (this.resultOpen) {
         drawBackground(g);
         g.setColor(11103574);
         GlyphFont.wrapDrawHeight(g, this.resultText, 35, 50, 240);
         GameData.mainState.drawSoftKeys(g, this.confirmLeftKey, (char[])null, this.confirmRightKey);
         if (this.costing) {
            this.drawWaitingText(g);
         }
      } else if (!this.sendOpen && !this.messageOpen && !this.errorOpen) {
         if (this.progressOpen) {
            drawBackground(g);
            // The text is shifted up one font height per scrolled line, and drawListPage fills
            // renderer.pageCount, which the scroll keys and soft-key choice below rely on.
            this.renderer.drawListPage(g, this.progressText, 35, 50, 115, 50 - this.scrollIndex * GlyphFont.defaultFont.getHeight(), 250, 11103574, 4203265, true);
            // When selectedIndex is 2 and more pages remain, only the right key is offered, so the
            // reader has to scroll to the last page before the send keys appear; handleKey applies
            // the same rule to key -6.
            if (GameData.selectedIndex == 2 && this.renderer.pageCount != 0 && (this.renderer.pageCount == 0 || this.scrollIndex < this.renderer.pageCount - 1)) {
               GameData.mainState.drawSoftKeys(g, (char[])null, (char[])null, this.limitText);
            } else {
               GameData.mainState.drawSoftKeys(g, this.sendLeftKey, (char[])null, this.sendRightKey);
            }

            if (this.costing) {
               this.drawWaitingText(g);
            }
         } else if (this.shopOpen) {
            drawBackground(g);
            g.setColor(8809567);
            g.drawRect(44, 45, 240, 165);
            int rowY = 62;
            int index = 0;

            for(int count = this.shopItems.length; index < count; ++index) {
               drawRow(g, 45, rowY);
               if (this.shopIndex == index) {
                  g.setColor(16776959);
               } else {
                  g.setColor(12687468);
               }

               this.renderer.drawCharsAnchored(g, this.shopItems[index], 160, rowY + 2, 17);
               rowY += 25;
            }

            GameData.mainState.drawSoftKeys(g, null, "确定", "返回");
         }

      } else {
         drawBackground(g);
         // Message and error boxes share messageText and offer only a back key; either one is
         // closed by keys -6, -5 or 53.
         if (this.messageOpen || this.errorOpen) {
            g.setColor(6970711);
            this.renderer.drawListPage(g, this.messageText, 35, 50, 115, 50 - this.scrollIndex * GlyphFont.defaultFont.getHeight(), 250, 11103574, 4203265, true);
            GameData.mainState.drawSoftKeys(g, (char[])null, this.backText, (char[])null);
         } else {
            this.renderer.drawListPage(g, this.confirmText, 35, 50, 115, 50 - this.scrollIndex * GlyphFont.defaultFont.getHeight(), 250, 11103574, 4203265, true);
            if (GameData.selectedIndex == 2 && this.renderer.pageCount != 0 && (this.renderer.pageCount == 0 || this.scrollIndex < this.renderer.pageCount - 1)) {
               GameData.mainState.drawSoftKeys(g, null, null, "返回");
            } else {
               GameData.mainState.drawSoftKeys(g, "发送", null, "返回");
            }

            // The confirm box is laid over the send text; the prompt is centred by halving the
            // spare width, for example a 80-pixel prompt starts at (320 - 80) >> 1 = 120.
            if (this.sendConfirmOpen) {
               int promptWidth = this.renderer.measureText(this.sendPrompt);
               MenuScreen.drawFrameBox(g, 0, 95, 320, 50, 2, 5127994, 7758685);
               g.setColor(16777215);
               this.renderer.drawChars(g, this.sendPrompt, 320 - promptWidth >> 1, 108);
               this.renderer.drawChars(g, this.leftHint, 3, 120);
               this.renderer.drawChars(g, this.rightHint, 293, 120);
            }
         }

         if (this.costing) {
            this.drawWaitingText(g);
         }
      }

   }

   /**
    * Draws a filled box with waitingText centred in it, showing all but the last three characters
    * plus dotFrame of them: frames 0, 1, 2 show 0, 1 and 2 dots.
    */
   private void drawWaitingText(Graphics g) {
      if (this.costing) {
         g.setColor(16777215);
         g.fillRect(108, 118, 104, 15);
         g.setColor(3943975);
         g.fillRect(110, 120, 100, 11);
         g.setColor(16777215);
         // the last three characters are dots, revealed one by one
         this.renderer.drawCentered(g, this.waitingText, 0, this.waitingText.length - 3 + this.dotFrame, 160, 120);
         if (++this.dotFrame >= 3) {
            this.dotFrame = 0;
         }

      }
   }

   /**
    * Routes a key to the first open page in the order progress, error, message, send, result,
    * purchase, shop; only that page reacts.
    */
   public final void handleKey(int key) {
      if (!this.costing) {
         if (this.progressOpen) {
            switch(key) {
            // Key -7 tells Cost to stop continuing, while key -6 below asks it to continue with
            // the next step.
            case -7:
               GameData.costTable.continueCost(false);
               return;
            case -6:
               // Same last-page rule as the soft keys drawn for this page: with selectedIndex 2,
               // sending waits until the final page is reached.
               if (GameData.selectedIndex == 2 && this.renderer.pageCount != 0 && this.scrollIndex < this.renderer.pageCount - 1) {
                  return;
               }

               // first: Cost's thread may answer at once, and its page must not wait behind the box
               this.costing = true;
               GameData.costTable.continueCost(true);
               return;
            // Scrolling stays within 0 to pageCount - 1 and does nothing before drawListPage has
            // set a page count.
            case -2:
            case 56:
               if (this.renderer.pageCount != 0 && this.scrollIndex < this.renderer.pageCount - 1) {
                  ++this.scrollIndex;
               }

               return;
            case -1:
            case 50:
               if (this.renderer.pageCount != 0 && this.scrollIndex > 0) {
                  --this.scrollIndex;
               }

               return;
            default:
            }
         } else if (this.errorOpen) {
            switch(key) {
            case -6:
            case -5:
            case 53:
               this.errorOpen = false;
               // A failed revive purchase (type 7) returns to GameFlags.returnScene; other types
               // resume the waiting script and drop it so it is resumed once only.
               if (this.smsType == 7) {
                  GameData.battleManager.openScene(GameFlags.returnScene);
               } else if (this.callback != null) {
                  this.callback.onResult(0, 0, null);
                  this.callback = null;
               }
            default:
            }
         } else if (this.messageOpen) {
            switch(key) {
            case -6:
            case -5:
            case 53:
               this.messageOpen = false;
               if (this.callback != null) {
                  this.callback.onResult(0, 0, null);
                  this.callback = null;
               }
            default:
            }
         } else if (this.sendOpen) {
            if (this.costing) {
               return;
            }

            // While the confirm box is up, -7 only closes the box and -6 starts the send for types
            // 0 to 7; other keys are ignored.
            if (this.sendConfirmOpen) {
               switch(key) {
               case -7:
                  this.sendConfirmOpen = false;
                  return;
               case -6:
                  switch(this.smsType) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     this.startCost();
                  default:
                     break;
                  }

                  this.sendConfirmOpen = false;
                  return;
               default:
                  return;
               }
            }

            switch(key) {
            // Leaving the send page resumes the waiting script first; only when there is none does
            // type 7 return to its scene.
            case -7:
               this.sendOpen = false;
               if (this.callback != null) {
                  this.callback.onResult(0, 0, null);
                  this.callback = null;
               } else if (this.smsType == 7) {
                  GameData.battleManager.openScene(GameFlags.returnScene);
               }
               break;
            default:
               break;
            // Confirmation opens the yes/no box and resets pagination so the box is drawn from the
            // top.
            case -6:
               if (GameData.selectedIndex == 2 && this.renderer.pageCount != 0 && this.scrollIndex < this.renderer.pageCount - 1) {
                  return;
               }

               this.sendConfirmOpen = true;
               this.renderer.pageCount = 0;
               this.scrollIndex = 0;
               return;
            case -2:
            case 56:
               if (this.renderer.pageCount != 0 && this.scrollIndex < this.renderer.pageCount - 1) {
                  ++this.scrollIndex;
               }

               return;
            case -1:
            case 50:
               if (this.renderer.pageCount != 0 && this.scrollIndex > 0) {
                  --this.scrollIndex;
               }

               return;
            }
         } else if (this.resultOpen) {
            // On the result page -7 continues the cost and -6 gives it up, the reverse of the
            // progress page keys.
            switch(key) {
            case -7:
               // first: Cost's thread may answer at once, and its page must not wait behind the box
               this.costing = true;
               GameData.costTable.continueCost(true);
               return;
            case -6:
               GameData.costTable.giveUpCost();
               return;
            default:
            }
         } else if (this.purchaseOpen) {
            switch(key) {
            case -7:
               this.purchaseOpen = false;
               this.resumeCallback();
               break;
            case -5:
            case 53:
               // The last purchase item needs story progress of at least 155 and may be bought
               // only once, tracked by the hero's last unlocked flag.
               if (GameData.getStatus("progess") < 155 && this.purchaseIndex == this.purchasePrices.length - 1) {
                  GameData.battleManager.dialog.showText("还不能购买此项功能");
                  return;
               }

               if (GameData.hero.unlocked[GameData.hero.unlocked.length - 1] && this.purchaseIndex == this.purchasePrices.length - 1) {
                  GameData.battleManager.dialog.showText("已经购买过了".toCharArray());
                  return;
               }

               // Builds the question from price, currency word and item name, and pendingState 15
               // makes buyItem act once the prompt is answered.
               StringBuffer question;
               (question = new StringBuffer()).append("是否花费").append(this.purchasePrices[this.purchaseIndex]).append("魂").append(this.purchaseNames[this.purchaseIndex]).append("?");
               GameData.battleManager.dialog.showPromptNoDefault(question.toString().toCharArray());
               GameData.battleManager.dialog.pendingState = 15;
               break;
            case -2:
            case 56:
               if (this.purchaseIndex < this.purchaseNames.length - 1) {
                  ++this.purchaseIndex;
               }

               return;
            case -1:
            case 50:
               if (this.purchaseIndex > 0) {
                  --this.purchaseIndex;
               }

               return;
            }
         } else if (this.shopOpen) {
            switch(key) {
            case -7:
               this.shopOpen = false;
               this.resumeCallback();
               break;
            case -5:
            case 53:
               switch(this.shopIndex) {
               case 0:
                  // The item shop needs story progress of at least 115.
                  if (GameData.getStatus("progess") < 115) {
                     GameData.battleManager.dialog.showText("还不能使用.");
                     return;
                  }

                  this.purchaseOpen = false;
                  this.shopOpen = false;
                  // The waiting script is handed to the battle manager so the item shop, rather
                  // than this screen, resumes it.
                  GameData.battleManager.waitingScript = this.callback;
                  this.callback = null;
                  GameData.mainState.openItemShop(new short[]{316, 317, 318, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106});
                  break;
               case 1:
                  this.shopOpen = false;
                  this.purchaseOpen = true;
                  this.purchaseIndex = 0;
                  break;
               case 2:
                  // The pack can be bought once; when not yet owned, the case falls through to
                  // start SMS type 2.
                  if (GameFlags.hasSmsPack) {
                     GameData.battleManager.dialog.showText("已经购买了");
                     return;
                  }
               case 3:
               case 4:
               case 5:
               default:
                  this.selectSmsType(this.shopIndex);
                  break;
               case 6:
                  if (GameData.getStatus("progess") < 155) {
                     GameData.battleManager.dialog.showText("还不能购买此项功能");
                     return;
                  }

                  this.selectSmsType(this.shopIndex);
               }

               return;
            case -2:
            case 56:
               if (this.shopIndex < this.shopItems.length - 1) {
                  ++this.shopIndex;
               }

               return;
            case -1:
            case 50:
               if (this.shopIndex > 0) {
                  --this.shopIndex;
               }

               return;
            }
         }

      }
   }

   /**
    * Maps a purchase type to a record index (0 and 1 to 0, 2 to 3, 3 to 4, 4 to 5, 5 to 1, 6 to 6,
    * 7 to 2) and prepares that record's send.
    */
   public final void selectSmsType(int type) {
      this.smsType = type;
      // Cost's SMS data is reset before any type is chosen, including the type-0 shortcut below.
      GameData.costTable.initSmsData();
      switch(type) {
      case 0:
         // Once the story is unlocked, type 0 only re-marks success and resumes the running
         // script, with no SMS.
         if (storyUnlocked) {
            GameData.setStatus("短代成功", 1);
            if (GameData.runningScript != null) {
               GameData.runningScript.onResult(0, 0, null);
            }

            return;
         }

         this.smsIndex = 0;
         this.prepareSms(this.smsIndex);
         break;
      case 1:
      default:
         this.smsIndex = 0;
         this.prepareSms(this.smsIndex);
         break;
      case 2:
         this.smsIndex = 3;
         this.prepareSms(this.smsIndex);
         break;
      case 3:
         this.smsIndex = 4;
         this.prepareSms(this.smsIndex);
         break;
      case 4:
         this.smsIndex = 5;
         this.prepareSms(this.smsIndex);
         break;
      case 5:
         this.smsIndex = 1;
         this.prepareSms(this.smsIndex);
         break;
      case 6:
         this.smsIndex = 6;
         this.prepareSms(this.smsIndex);
         break;
      case 7:
         this.smsIndex = 2;
         this.prepareSms(this.smsIndex);
      }

   }

   /**
    * Asks Cost to refresh its text for this record with the full price, the amount already paid
    * and the step size, then shows that text.
    */
   private void prepareSms(int index) {
      this.smsIndex = index;
      StringBuffer name = (new StringBuffer()).append(this.smsNames[index]);
      GameData.costTable.flashSmsData(name, index, this.getStepSize(index) * this.getStepCount(index), this.progress[index], this.stepSizes[index]);
      // smsText is assigned only by changeSmsData, so it must have been set before this line runs.
      this.confirmText = this.smsText.toCharArray();
      // With selectedIndex 21 the send page and confirm box are skipped and the cost starts at
      // once.
      if (GameData.selectedIndex == 21) {
         this.startCost();
      } else {
         this.sendOpen = true;
         this.renderer.pageCount = 0;
         this.scrollIndex = 0;
      }

   }

   /**
    * The mask drops the second-entry flag, for example entryIndex 65537 gives slot 1.
    */
   private int getStepSize(int index) {
      return this.stepSizes[this.entryIndex[index] & '\uffff'];
   }

   private int getStepCount(int index) {
      return this.stepCounts[this.entryIndex[index] & '\uffff'];
   }

   private void startCost() {
      this.costing = true;
      this.dotFrame = 0;
      int step = this.getStepSize(this.smsIndex);
      if (this.fixedStep != 0) {
         step = this.fixedStep;
      }

      int remaining = this.getStepSize(this.smsIndex) * this.getStepCount(this.smsIndex) - this.progress[this.smsIndex];
      // The steps still to send are the unpaid amount divided by the step, plus baseCount; for
      // example step size 2, step count 3 and progress 2 give 4 / 2 = 2 steps plus baseCount.
      int count = remaining / step + this.baseCount;
      Cost cost = GameData.costTable;
      int entry = this.entryIndex[this.smsIndex] & '\uffff';
      cost.cost(step, count, this.smsIndex, this.sentCount, this.sectionCount, new String(this.smsCodes[entry]), new StringBuffer("sms://").append(this.smsPorts[entry]).toString());
   }

   private static void drawBackground(Graphics g) {
      GameData.mainState.drawBackground(g);
      GameData.mainState.drawWindow(g, 27, 27, 280, 190);
   }

   /**
    * Draws a 237-pixel row bar with a one-pixel border colour on its top and left edge.
    */
   private static void drawRow(Graphics g, int x, int y) {
      g.setColor(13744020);
      g.fillRect(45, y, 237, 14);
      g.setColor(6637634);
      g.fillRect(46, y + 1, 236, 13);
   }

   /**
    * Writes the same layout loadSmsCount reads, always into record 1.
    */
   private void saveSmsCount() {
      try {
         RecordStore store;
         // A fresh store gets a placeholder so that record 1 exists for setRecord below.
         if ((store = RecordStore.openRecordStore("smsCount", true)).getNumRecords() == 0) {
            byte[] placeholder;
            store.addRecord(placeholder = new byte[2], 0, placeholder.length);
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(bytes)).writeShort(this.progress.length);
         int index = 0;

         for(int count = this.progress.length; index < count; ++index) {
            output.writeShort(this.progress[index]);
         }

         output.writeShort(this.sentCount);
         byte[] data = bytes.toByteArray();
         store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /** Cost reports each step three times: asked (0), asked again (n), sent (n again); only the last is paid. */
   public final void remindProcess(int current, int total, int step) {
      // A nonzero step equal to the previous report is the repeat sent after the second one, so
      // only that report is paid; for example reports 0, 2, 2 count one step at the third.
      if (current != 0 && current == this.lastStep) {
         this.countStep();
      }

      this.lastStep = current;
      this.showProgress();
   }

   /** A step was paid: it counts towards the record's price and the total spent. */
   private void countStep() {
      int index = this.smsIndex;
      // Example with step size 2, step count 3 and no fixed step: progress goes 2, 4, then 6
      // reaches the price and wraps to 0.
      this.progress[index] += this.fixedStep == 0 ? this.getStepSize(index) : this.fixedStep;
      if (this.progress[index] >= this.getStepCount(index) * this.getStepSize(index)) {
         this.progress[index] = 0;
      }

      // sentCount never wraps and is saved with progress on each paid step.
      this.sentCount += this.fixedStep == 0 ? this.getStepSize(index) : this.fixedStep;
      this.saveSmsCount();
   }

   /**
    * Rebuilds the progress text from Cost and switches every other send page off so only the
    * progress page shows.
    */
   private void showProgress() {
      StringBuffer name = (new StringBuffer()).append(this.smsNames[this.smsIndex]);
      GameData.costTable.flashSmsData(name, this.smsIndex, this.getStepSize(this.smsIndex) * this.getStepCount(this.smsIndex), this.progress[this.smsIndex], this.stepSizes[this.smsIndex]);
      this.progressText = this.smsText.toCharArray();
      this.costing = false;
      this.sendOpen = false;
      this.resultOpen = false;
      this.progressOpen = true;
      this.renderer.pageCount = 0;
      this.scrollIndex = 0;
   }

   /**
    * Result 0 grants the purchase, 1, 2 and 4 are failures, and 3 opens the result page with
    * Cost's message.
    */
   public final void remindResult(int result, String message) {
      switch(result) {
      case 0:
         GameData.setStatus("短代成功", 1);
         switch(this.smsType) {
         // Grants per type: 0 story unlock with souls and items, 2 pack flags, 3 stat and skill
         // reset, 4 ten levels, 5 souls, 6 last unlock, 7 full revive with souls and items.
         case 0:
            GameData.setStatus(allPlotTitle, 1);
            storyUnlocked = true;
            GameData.hero.souls += 6000;
            GameData.hero.giveItem(new ItemStack(GameData.getItem((short)318)), 15);
            break;
         case 2:
            GameFlags.hasSmsPack = true;
            GameFlags.hasSmsBonus = true;
            break;
         case 3:
            GameData.hero.resetStats();
            GameData.hero.resetSkills();
            break;
         case 4:
            for(int level = 0; level < 10; ++level) {
               GameData.hero.levelUp();
            }

            break;
         case 5:
            GameData.hero.souls += 20000;
            break;
         case 6:
            GameData.hero.unlocked[GameData.hero.unlocked.length - 1] = true;
            AchievementManager.getInstance().maxLevel = 1;
            break;
         case 7:
            GameData.hero.currentHp = GameData.hero.maxHealth;
            GameData.hero.revive(false);
            GameData.hero.refreshStats();
            GameData.hero.souls += 3000;
            GameData.hero.giveItem(new ItemStack(GameData.getItem((short)318)), 10);
         }

         try {
            // Every type except the story unlock also writes the game into save slot 3; a failing
            // save is ignored.
            if (this.smsType != 0) {
               byte[] saveData = GameData.battleManager.buildSaveData();
               GameData.writeSlot(saveData, 3);
            }
         } catch (Exception e) {
         }

         // Flags and progress are saved for every type, so unlocks survive even if the slot write
         // fails.
         this.saveSettings();
         this.saveSmsCount();
         this.costing = false;
         this.progressOpen = false;
         this.sendOpen = false;
         this.resultOpen = false;
         char[] successText = StringTable.getInstance().getString((short)82);
         if (this.smsType == 0) {
            this.showMessage("开启剧情成功".toCharArray());
         } else {
            this.showMessage(successText);
         }
         break;
      case 1:
      case 2:
      case 4:
         // A failed revive shows the error box instead of a message, and closing it returns to
         // GameFlags.returnScene.
         if (this.smsType == 7) {
            this.shopOpen = false;
            this.sendOpen = false;
            this.messageOpen = false;
            this.errorOpen = false;
            this.progressOpen = false;
            this.resultOpen = false;
            char[] failureText = "短信发送失败，请检查您的手机是否禁止了Java程序发送短信功能；您的手机卡是否有足够的余额".toCharArray();
            this.messageText = failureText;
            this.errorOpen = true;
            this.renderer.pageCount = 0;
            this.scrollIndex = 0;
            return;
         } else if (this.smsType == 0) {
            this.costing = false;
            this.progressOpen = false;
            this.sendOpen = false;
            this.resultOpen = false;
            if (this.callback != null) {
               this.callback.onResult(0, 0, null);
            }

            return;
         }

         this.costing = false;
         this.progressOpen = false;
         this.sendOpen = false;
         this.resultOpen = false;
         this.costing = false;
         this.sendOpen = false;
         // Other failed types show string 135 in a message box.
         this.showMessage(StringTable.getInstance().getString((short)135));
         break;
      case 3:
         this.costing = false;
         this.progressOpen = false;
         this.sendOpen = false;
         this.resultOpen = true;
         this.resultText = message.toCharArray();
         this.renderer.pageCount = 0;
         this.scrollIndex = 0;
      }

   }

   /** The script that opened the screen goes on once the screen is left. */
   private void resumeCallback() {
      if (this.callback != null) {
         this.callback.onResult(0, 0, null);
         this.callback = null;
      }
   }

   private void showMessage(char[] text) {
      this.messageText = text;
      this.messageOpen = true;
      this.renderer.pageCount = 0;
      this.scrollIndex = 0;
   }

   /**
    * Stores the values prepareSms, showProgress and startCost read; call before a send is prepared
    * so smsText is set.
    */
   public final void changeSmsData(int baseCount, String smsText, int fixedStep) {
      this.baseCount = baseCount;
      this.smsText = smsText;
      this.fixedStep = fixedStep;
   }

   /**
    * Applies a soul purchase only when the pending dialog state is 15, as set by the purchase
    * list.
    */
   final void buyItem() {
      switch(GameData.battleManager.dialog.pendingState) {
      case 15:
         // With too few souls nothing is granted and the player is asked instead.
         if (GameData.hero.souls < this.purchasePrices[this.purchaseIndex]) {
            GameData.battleManager.showPrompt("魂不足，是否购买魂？");
            return;
         }

         switch(this.purchaseIndex) {
         case 0:
            GameData.hero.skillPoints += 20;
            GameData.battleManager.dialog.showText("获得20点技能点");
            break;
         case 1:
            GameData.hero.resetSkills();
            GameData.hero.resetStats();
            GameData.battleManager.dialog.showText("已重置");
            break;
         case 2:
            for(int level = 0; level < 10; ++level) {
               GameData.hero.levelUp();
            }

            GameData.battleManager.dialog.showText("阿喀琉斯等级提升10级");
            break;
         case 3:
            GameData.hero.unlocked[GameData.hero.unlocked.length - 1] = true;
            AchievementManager.getInstance().maxLevel = 1;
            GameData.battleManager.dialog.showText("获得最强力佣兵");
         }

         // The price is subtracted after the grant, once per confirmed purchase.
         GameData.hero.souls -= this.purchasePrices[this.purchaseIndex];
      default:
      }
   }
}
