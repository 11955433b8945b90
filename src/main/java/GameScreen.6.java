import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
   private boolean isLoading = false;
   private int screenX = 3;
   private int screenY = 4;
   private int actionType;
   private boolean actionDone = false;
   private boolean effectActive = false;
   private boolean flashing = false;
   private int screenWidth;
   private int screenHeight;
   private int animTimer;
   /**
    * The 30-slot arrays are parallel, so index i describes one monster, or one item for the item
    * arrays. armorId and itemCount bound the slots in use.
    */
   private int[] monsterFlags = new int[30];
   private byte[] enemyTypes = new byte[30];
   private byte[] enemyLevels = new byte[30];
   private int[] monsterKind = new int[30];
   private int[] monsterHp = new int[30];
   private int[] itemValue = new int[30];
   private int[] monsterAtk = new int[30];
   private int[] monsterDef = new int[30];
   private int[] monsterHitD = new int[30];
   private byte[] buffer30A = new byte[30];
   private byte armorId;
   private byte[] itemIds = new byte[30];
   private byte[] itemCounts2 = new byte[30];
   private byte[] itemTypes = new byte[30];
   private short[] itemCounts = new short[30];
   private byte[] equipFlags = new byte[30];
   private byte itemCount;
   private int buyPrice;
   private byte itemCursor;
   private byte[][] drawnMap;
   private byte[][] mapData;
   private byte stateData = 68;
   private byte currentFrame;
   private String message;
   private boolean attackFlag = false;
   private int animTick;
   private int animFrame;
   private int[] stats = new int[23];
   private byte[] saveData = new byte[92];
   private int bufferLen;
   private byte bonusLevel;
   private static byte[] encounterTable = new byte[]{8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 7, 7};
   private Image bgImage;
   private Image[] mapImages = new Image[13];
   private Image barImage;
   protected final Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
   private int cursor = 0;
   private int hasSave = 0;
   private static final String[] mainMenuLabels = new String[]{"开始", "继续", "帮助", "设置", "记录", "关于", "退出"};
   boolean paused = false;

   private void drawSprites(Graphics graphics) {
      for(int i = 0; i < this.armorId; ++i) {
         if (this.inPlayerView(this.enemyTypes[i], this.enemyLevels[i])) {
            // Cells are 16 pixels and the player's cell sits screenX, screenY cells from the top
            // left. A monster one cell right of the player lands at x = (1 + 3) * 16 = 64.
            int x = (this.enemyTypes[i] - this.saveData[2] + this.screenX) * 16;
            int y = (this.enemyLevels[i] - this.saveData[3] + this.screenY) * 16;
            // mark the cell as occupied on screen
            this.drawnMap[this.enemyLevels[i] - this.saveData[3] + this.screenY][this.enemyTypes[i] - this.saveData[2] + this.screenX] = 100;
            if (this.monsterHp[i] == 0) {
               // A dead slot draws one last frame while buffer30A is -1. At -2 it sets actionDone
               // and drops hp to -1, so no later pass draws it.
               if (this.buffer30A[i] == -1) {
                  this.drawStack(graphics, x, y, this.monsterKind[i], this.animTick % 4 < 2?0:1, this.mapData[y / 16][x / 16]);
                  --this.buffer30A[i];
               } else if (this.buffer30A[i] == -2) {
                  this.actionDone = true;
                  --this.monsterHp[i];
               }
            } else if (this.monsterHp[i] > 0) {
               this.drawStack(graphics, x, y, this.monsterKind[i], (this.monsterFlags[i] & 32) != 0?2:(this.animTick % 4 < 2?0:1), this.mapData[y / 16][x / 16]);
               // With animTimer at 1, drawPlayer resets animFrame to 0 on its next call.
               if (this.attackFlag) {
                  this.animTimer = 1;
               }

               // A number put in itemValue moves one slot per frame through monsterAtk, monsterDef
               // and monsterHitD, drawn at y+2, y+1 and then y, so it rises a pixel each frame. A
               // 12 set in frame 1 shows at y+2 in frame 2, y+1 in frame 3 and y in frame 4, and
               // is gone in frame 5.
               if (this.monsterHitD[i] != 0) {
                  if (this.attackFlag) {
                     this.setClipRect(graphics, x, y, 16, 16);
                     graphics.drawImage(this.bgImage, x, y - (this.bonusLevel + 1) * 16, 0);
                  }

                  this.drawNumber(graphics, x + 8, y, this.monsterHitD[i], 2);
                  this.effectActive = true;
               }

               if (this.monsterDef[i] != 0) {
                  this.drawNumber(graphics, x + 8, y + 1, this.monsterDef[i], 2);
                  this.effectActive = true;
               }

               if (this.monsterAtk[i] != 0) {
                  // The clip limits bgImage to this 16x16 cell, and the image offset picks which
                  // part of the sheet shows through.
                  this.setClipRect(graphics, x, y, 16, 16);
                  graphics.drawImage(this.bgImage, x - 16 - (this.flashing ? 16 : this.bonusLevel * 16), y, 0);
                  this.drawNumber(graphics, x + 8, y + 2, this.monsterAtk[i], 2);
                  this.effectActive = true;
               }

               if (this.itemValue[i] != 0) {
                  this.setClipRect(graphics, x, y, 16, 16);
                  graphics.drawImage(this.bgImage, x - 16 - (this.flashing?16:this.bonusLevel * 16), y, 0);
                  this.effectActive = true;
               }

               // shift the queued hit values one step along
               if (this.monsterHitD[i] != this.monsterDef[i]) {
                  // The copies run from the far end of the queue backwards. Doing them in the
                  // other order would overwrite a value before it moved on.
                  this.monsterHitD[i] = this.monsterDef[i];
               }

               if (this.monsterDef[i] != this.monsterAtk[i]) {
                  this.monsterDef[i] = this.monsterAtk[i];
               }

               if (this.monsterAtk[i] != this.itemValue[i]) {
                  this.monsterAtk[i] = this.itemValue[i];
               }

               if (this.itemValue[i] != 0) {
                  this.itemValue[i] = 0;
               }
            }
         }
      }

      // This undoes the per-sprite clips so that later drawing covers the whole screen.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   private void drawPlayer(Graphics graphics, int x, int y) {
      if (this.stateData == 77) {
         graphics.drawImage(this.mapImages[this.animFrame], x, y, 0);
      } else if (this.animFrame == 12) {
         graphics.drawImage(this.mapImages[this.animFrame], x, y, 0);
      } else if (this.actionType == 0) {
         graphics.drawImage(this.mapImages[this.animFrame], x, y, 0);
      } else if (this.actionType == 1) {
         graphics.drawImage(this.mapImages[this.animFrame + 3], x, y, 0);
      } else if (this.actionType == 2) {
         graphics.drawImage(this.mapImages[this.animFrame + 6], x, y, 0);
      } else if (this.actionType == 3) {
         graphics.drawImage(this.mapImages[this.animFrame + 9], x, y, 0);
      }

      // When the timer reaches 1 the frame is reset, and the countdown then stops at 0.
      if (this.animTimer > 0) {
         if (this.animTimer == 1) {
            this.animFrame = 0;
         }

         --this.animTimer;
      }

   }

   private void drawItems(Graphics graphics) {
      String label = null;
      // itemCursor stays -1 when nothing lies under the player. If several items share that cell,
      // the highest index wins.
      this.itemCursor = -1;

      for(int i = 0; i < this.itemCount; ++i) {
         if (this.inPlayerView(this.itemIds[i], this.itemCounts2[i])) {
            this.drawTile(graphics, (this.itemIds[i] - this.saveData[2] + this.screenX) * 16, (this.itemCounts2[i] - this.saveData[3] + this.screenY) * 16, this.itemTypes[i], this.equipFlags[i]);
            this.drawnMap[this.itemCounts2[i] - this.saveData[3] + this.screenY][this.itemIds[i] - this.saveData[2] + this.screenX] = 100;
            // item lying under the player: remember it and build its label
            if (this.itemIds[i] == this.saveData[2] && this.itemCounts2[i] == this.saveData[3]) {
               this.itemCursor = (byte)i;
               if (this.equipFlags[this.itemCursor] == 24) {
                  this.buyPrice = baseValues[this.itemTypes[this.itemCursor]];
               } else {
                  this.buyPrice = itemValues[this.itemTypes[this.itemCursor]];
               }

               // The price drops by saveData[8] fiftieths, truncated. A price of 100 with
               // saveData[8] at 10 becomes 80.
               this.buyPrice = this.buyPrice * (50 - this.saveData[8]) / 50;
               if (this.itemTypes[this.itemCursor] == 0) {
                  // Type 0 shows its count before the name. Types whose encounterTable entry is 1
                  // to 3 get a "+count" prefix only when the count is positive.
                  label = (new StringBuffer()).append(this.itemCounts[this.itemCursor]).append(" ").append(itemLabels[this.itemTypes[this.itemCursor]]).toString();
               } else if (encounterTable[this.itemTypes[this.itemCursor]] >= 1 && encounterTable[this.itemTypes[this.itemCursor]] <= 3) {
                  label = (new StringBuffer()).append(this.itemCounts[this.itemCursor] > 0?(new StringBuffer()).append("+").append(this.itemCounts[this.itemCursor]).toString():"").append(itemLabels[this.itemTypes[this.itemCursor]]).toString();
               } else {
                  label = itemLabels[this.itemTypes[this.itemCursor]];
               }
            }
         }
      }

      // An existing message takes precedence. label is null when no item is underfoot.
      if (this.message == null) {
         this.message = label;
      }

   }

   private void drawStatusBars(Graphics graphics) {
      // bufferLen must be nonzero, because this division runs even when stats[17] is 0. On a
      // 128-pixel screen the bar spans up to 103 pixels.
      int expWidth = (this.screenWidth - 25) * this.stats[17] / this.bufferLen;
      graphics.drawImage(this.barImage, 2, 1, 0);
      graphics.setColor(0, 0, 0);
      graphics.drawLine(0, 0, this.screenWidth, 0);
      graphics.drawLine(22, 1, this.screenWidth - 3, 1);
      graphics.drawLine(21, 2, this.screenWidth - 2, 2);
      graphics.drawLine(21, 3, this.screenWidth - 2, 3);
      graphics.drawLine(22, 4, this.screenWidth - 3, 4);
      if (this.stats[17] > 0) {
         graphics.setColor(255, 255, 255);
         graphics.drawLine(22, 2, 22 + expWidth, 2);
         graphics.setColor(128, 128, 128);
         graphics.drawLine(22, 3, 22 + expWidth, 3);
      }

      // The bar grows a pixel for every 30 of stats[18], so 300 gives 30 pixels.
      int barWidth = 20 + this.stats[18] / 30;
      graphics.setColor(0, 0, 0);
      graphics.fillRect(21, 8, barWidth + 3, 6);
      graphics.drawLine(22, 14, 22 + barWidth, 11);
      graphics.drawLine(20, 9, 20, 9);
      graphics.drawLine(24 + barWidth, 9, 24 + barWidth, 9);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(22, 8, 22 + barWidth, 8);
      graphics.drawLine(22, 13, 22 + barWidth, 13);
      graphics.drawLine(21, 9, 21, 12);
      graphics.drawLine(23 + barWidth, 9, 23 + barWidth, 12);
      // stats[18] must be nonzero. Multiplying before dividing keeps precision, so 150 of 300
      // fills 15 of 30 pixels.
      int fillWidth = barWidth * this.stats[19] / this.stats[18];
      if (this.stats[19] > 0) {
         graphics.setColor(153, 51, 51);
         graphics.drawLine(22, 9, 22 + fillWidth, 9);
         graphics.setColor(255, 102, 51);
         graphics.drawLine(22, 10, 22 + fillWidth, 10);
         graphics.setColor(240, 0, 0);
         graphics.drawLine(22, 11, 22 + fillWidth, 11);
         graphics.drawLine(22, 12, 22 + fillWidth, 12);
      }

   }

   /**
    * Eight copies offset by one pixel in the outline colour, with the text drawn on top, give a
    * one-pixel border. The clip is set to 128x128, and the shared font is restored at the end.
    */
   private void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchor, Font textFont) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(textFont);
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, anchor);
      graphics.setFont(this.font);
   }

   private void drawMenu(Graphics graphics) {
      this.drawMap(graphics);
      int rowHeight = (this.screenHeight - 26) / (2 + this.hasSave);
      int row;
      if (this.hasSave == 1) {
         for(row = 0; row < 7; ++row) {
            this.drawShadowText(graphics, (new StringBuffer()).append(row + 1).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 10 + row * 15, 17);
            if (row == this.cursor) {
               // Redrawing in red over the shadow text marks the selected row. Anchor 17 is
               // HCENTER | TOP.
               graphics.setColor(16711680);
               graphics.drawString((new StringBuffer()).append(row + 1).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 10 + row * 15, 17);
            }
         }
      } else {
         // without a save the "continue" entry is skipped
         for(row = 1; row < 7; ++row) {
            // Without a save, row 1 shows "start" numbered 1 and later rows keep their own labels.
            // So the cursor runs from 1 to 6 here, and 0 is never highlighted.
            if (row == 1) {
               this.drawShadowText(graphics, (new StringBuffer()).append(row).append(".").append(mainMenuLabels[0]).toString(), this.screenWidth / 2, 5 + row * 15, 17);
            } else {
               this.drawShadowText(graphics, (new StringBuffer()).append(row).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 5 + row * 15, 17);
            }

            if (row == this.cursor) {
               graphics.setColor(16711680);
               if (row == 1) {
                  graphics.drawString((new StringBuffer()).append(row).append(".").append(mainMenuLabels[0]).toString(), this.screenWidth / 2, 5 + row * 15, 17);
               } else {
                  graphics.drawString((new StringBuffer()).append(row).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 5 + row * 15, 17);
               }
            }
         }
      }

   }

}
