import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends FullCanvas implements Runnable {
  private boolean paused = false;
  Midlet midlet;
  private int bgHeight;
  private boolean drawing = false;
  private int screenWidth;
  private int screenHeight;
  private int animPhase;
  private byte[] buffer30A = new byte[30];
  private byte[] itemIds = new byte[30];
  private byte[] itemCounts2 = new byte[30];
  private byte itemCount;
  public static boolean exitRequested = false;
  private byte[][] drawnMap;
  private byte state = 68;
  private byte nextState = 68;
  private String message;
  private Random random = new Random();
  private int animFrame;
  private int lastRollC;
  private int[] stats = new int[23];
  private byte[] saveData = new byte[92];
  private int bufferPos;
  private int bufferLen;
  private byte bonusLevel;
  private int expNeeded;
  byte attack;
  byte armorBonus;
  byte agilityBonus;
  byte accessoryBonus;
  private static byte[] attackOffsets = new byte[]{0, 0, 0, 0, 0, 3, 4, 3,
                                                   3, 4, 5, 5, 4, 6, 7, 7,
                                                   8, 10, 9, 11, 12, 1, 2, 3,
                                                   5, 7, 10, 12, 15, 1, 2, 3, 5};
  private static byte[] bonusTable = new byte[]{0, 0, 0, 0, 0, 1, 1, 2,
                                                3, 3, 3, 4, 6, 5, 5, 7,
                                                8, 8, 10, 11, 14, 0, 1, 2,
                                                2, 3, 4, 4, 5, 1, 2, 3, 5};
  private static byte[] statusTable = new byte[]{0, 0, 0, 0, 0, 0, 0, 0,
                                                 8, 3, 1, 4, 8, 2, 5, 4,
                                                 0, 6, 2, 1, 7, 0, 0, 0,
                                                 0, 0, 0, 0, 0, 0, 0, 0, 0};
  private static byte[] encounterTable = new byte[]{8, 0, 7, 7, 0, 1, 1, 1,
                                                    1, 1, 1, 1, 1, 1, 1, 1,
                                                    1, 1, 1, 1, 1, 2, 2, 2,
                                                    2, 2, 2, 2, 2, 3, 3, 3,
                                                    3, 4, 4, 4, 4, 5, 6, 6, 7, 7};
  private Image[] itemImages = new Image[26];
  private Image battleImage;
  private InputStream resourceStream = null;
  private int imageOffset = 0;
  private int[] enemyStats = new int[]{340, 318, 355, 358, 349, 340, 388, 359,
                                       369, 380, 365, 374, 416, 397, 404, 423,
                                       374, 423, 315, 336, 379, 411, 408, 389, 400, 386};
  protected final Font font = Font.getFont(0, 0, 8);
  private boolean finished = false;
  private byte[] buffer = null;
  private byte[] keyBuffer = new byte[5];
  public int lineCount = 127;
  /**
   * Field initialisers run in order, so screenHeight is still 0 here. Both scroll positions
   * therefore start at 0.
   */
  public int defaultY = screenHeight;
  public int defaultSpeed = 8;
  public int helpLineCount = 78;
  public boolean helpFinished = false;
  public int helpScrollY = screenHeight;
  boolean aborted;
  public static int soundVolume;
  private static final String[] soundNames = new String[]{"die", "hit", "levelup", "miss", "take"};
  protected static int[] soundLengths = new int[]{35, 23, 33, 31, 21};
  protected Sound[] sounds = new Sound[GameScreen.soundNames.length];
  protected int currentSound = -1;
  private static RecordStore recordStore;
  private static String saveStoreName = "feanor";

  private void updateBonuses() {
    // Everything is rebuilt from saveData on each call, so calling this repeatedly never
    // accumulates bonuses. saveData[8] is also reset, then recounted by each equipped flag below.
    this.attack = 0;
    this.armorBonus = 0;
    this.agilityBonus = 0;
    this.accessoryBonus = 0;
    this.saveData[8] = 0;
    if (this.saveData[21] == 35) {
      this.attack = (byte) (this.saveData[22] + this.saveData[23] * 3);
    }

    if (this.saveData[21] == 33) {
      this.saveData[8] = (byte) (this.saveData[22] + this.saveData[23] * 3);
    }

    // saveData[15] and saveData[18] index the 33-entry tables, so they must stay within 0..32.
    // This sum is shown beside the 防御 label on the status panel.
    this.bufferPos = attackOffsets[this.saveData[15]] + this.saveData[16] + attackOffsets[this.saveData[18]] + this.saveData[19];
    if (this.saveData[17] == 1) {
      this.armorBonus = bonusTable[this.saveData[15]];
      ++this.saveData[8];
    }

    if (this.saveData[20] == 1) {
      this.agilityBonus = bonusTable[this.saveData[18]];
      ++this.saveData[8];
    }

    if (this.saveData[14] == 1) {
      ++this.saveData[8];
    }

    if (this.saveData[61] > 0) {
      if (this.saveData[62] % 5 == 0) {
        this.attack = (byte) (this.attack + this.saveData[63]);
      }

      if (this.saveData[62] % 4 == 1) {
        this.armorBonus = (byte) (this.armorBonus + this.saveData[63]);
      }

      if (this.saveData[62] % 3 == 2) {
        this.agilityBonus = (byte) (this.agilityBonus + this.saveData[63]);
      }

      // The pet bonus type in saveData[62] selects stats by remainders. 0 raises attack, 1 armor,
      // 2 agility, 3 accessory and 4 the defense sum. Type 5 matches four tests (5%5==0, 5%4==1,
      // 5%3==2 and ==5), so it adds saveData[63] to attack, armor, agility and accessory.
      if (this.saveData[62] == 3 || this.saveData[62] == 5) {
        this.accessoryBonus = (byte) (this.accessoryBonus + this.saveData[63]);
      }

      if (this.saveData[62] == 4) {
        this.bufferPos += this.saveData[63];
      }
    }

    // Only table values 4..7 produce a level, mapped to 1..4. Every other value gives 0.
    if (statusTable[this.saveData[12]] >= 4 && statusTable[this.saveData[12]] <= 7) {
      this.bonusLevel = (byte) (statusTable[this.saveData[12]] - 3);
    } else {
      this.bonusLevel = 0;
    }

  }

  private void drawStatusPanel(Graphics graphics) {
    // Row height. For a 208-pixel-high screen, (208 - 12) / 7 = 28.
    int i = (this.screenHeight - 12) / 7;
    int i1 = 3;
    String[] array = new String[]{"力量", "体力", "敏捷", "智力", "防御", "所有状态"};
    this.expNeeded = 7 * this.saveData[61] * this.saveData[61] + 3 * this.saveData[61] + 28;
    // Experience needed for the next pet level. At level 1: 7 + 3 + 28 = 38, then 38 * 1 * 4 / 7 =
    // 21, then 21 + 5 + 24 = 50. At level 0 the result is 24.
    this.expNeeded = this.expNeeded * this.saveData[61] * (this.saveData[61] + 3) / 7 + this.saveData[61] * 5 + 24;
    this.drawMap(graphics);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(4, 3, 22, 22);
    this.animFrame = 0;
    this.drawPlayer(graphics, 8, 3 + 4);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.drawString("等级" + this.saveData[9], 30, 3 + i * 0, 4 | 16);
    graphics.drawString("防御" + this.bufferPos, this.screenWidth, 3 + i * 0, 8 | 16);
    graphics.drawString("金币  " + this.stats[20] + "枚", 30, 3 + i * 1, 4 | 16);
    graphics.drawString("力量" + this.saveData[4] + "+" + this.attack, 0, 3 + (i << 1), 4 | 16);
    graphics.drawString("体力" + this.saveData[6] + "+" + this.armorBonus, this.screenWidth, 3 + (i << 1), 8 | 16);
    graphics.drawString("敏捷" + this.saveData[5] + "+" + this.agilityBonus, 0, 3 + i * 3, 4 | 16);
    graphics.drawString("智力" + this.saveData[7] + "+" + this.accessoryBonus, this.screenWidth, 3 + i * 3, 8 | 16);
    graphics.drawString("生命", 0, 3 + (i << 2), 4 | 16);
    graphics.drawString("经验", 0, 3 + i * 5, 4 | 16);
    graphics.drawString("" + this.stats[19] + '/' + this.stats[18], 30, 3 + 4 * i, 4 | 16);
    graphics.drawString("" + this.stats[17] + '/' + this.bufferLen, 30, 3 + 5 * i, 4 | 16);
    graphics.drawRect(4, 3 + 6 * i, 22, 22);
    if (this.saveData[61] == 0) {
      this.drawTile(graphics, 8, 4 + i1 + 6 * i, 37, (byte) 0);
    } else if (this.saveData[61] > 0) {
      this.setClipRect(graphics, 8, 4 + i1 + i * 6, 16, 16);
      // Selects a 16-pixel frame: the column comes from saveData[60], and levels above 4 use the
      // second row. The clip set just before this hides the neighbouring frames and is reset
      // straight after.
      graphics.drawImage(this.battleImage, 8 - this.saveData[60] * 16, 4 + i1 + 6 * i - (this.saveData[61] > 4 ? 16 : 0), 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawString("等级  " + this.saveData[61], this.screenWidth / 2 + 17, i1 + i * 6 - 2, 16 | 1);
      graphics.drawString("" + array[this.saveData[62]] + " +" + this.saveData[63], this.screenWidth / 2 + 17, i1 + i * 7 - 2, 16 | 1);
    } else if (this.saveData[61] < 0) {
      graphics.setColor(16777215);
      graphics.drawString("暂无宠物", 30, i1 + 6 * i + 22, 4 | 32);
    }

    if (this.saveData[61] >= 0) {
      // Bar height runs from 0 to 21 pixels while stats[16] does not exceed expNeeded.
      int i2 = 21 * this.stats[16] / this.expNeeded;
      graphics.setColor(0, 0, 0);
      graphics.fillRect(28, i1 + i * 6, 4, 23);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(29, 1 + i1 + i * 6 + 21 - i2, 2, i2);
    }

    if (this.saveData[61] >= 5) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(33, i1 + i * 6, 4, 23);
      graphics.setColor(255, 255, 0);
      // saveData[11] is treated as a percentage, so 100 fills all 21 pixels.
      graphics.fillRect(34, 1 + i1 + i * 6 + 21 - 21 * this.saveData[11] / 100, 2, 21 * this.saveData[11] / 100);
    }

  }

  private void rollAttributes() {
    // Agility ranges over 12..17 and vitality over 10..17.
    this.saveData[5] = (byte) (this.randomInt(6) + 12);
    this.saveData[6] = (byte) (this.randomInt(8) + 10);

    do {
      this.saveData[4] = (byte) (this.randomInt(8) + 10);
    } while (this.saveData[4] == this.saveData[5]);

    // The loops end because eight values are available. Strength differs from agility, and
    // intelligence differs from both, while vitality may repeat either.
    do {
      this.saveData[7] = (byte) (this.randomInt(8) + 10);
    } while (this.saveData[7] == this.saveData[5] || this.saveData[7] == this.saveData[4]);

  }

  private void sleep(int i) {
    try {
      Thread.sleep(i);
    } catch (Exception exception) {
      ;
    }

  }

  private int randomInt(int i) {
    // A bound of 0 returns 0 instead of dividing by zero.
    return i == 0 ? 0 : Math.abs(this.random.nextInt()) % i;
  }

  private Image loadImage(String s) {
    Image image = null;

    try {
      image = Image.createImage('/' + s + ".png");
    } catch (Exception exception) {
      // A missing image ends the game, and null is returned.
      this.exitGame();
    }

    return image;
  }

  public Image readImage(InputStream inputstream) {
    int i;
    try {
      // The length header is five ASCII digits, so "01234" gives 1234 bytes. Any failure returns
      // null.
      inputstream.read(this.keyBuffer);
      i = Integer.parseInt(new String(this.keyBuffer));
      this.buffer = new byte[i];
      inputstream.read(this.buffer);
      return Image.createImage(this.buffer, 0, i);
    } catch (Exception exception) {
      return null;
    }
  }

  private void setClipRect(Graphics graphics, int i, int j, int k, int l) {
    graphics.setClip(i, j, k, l);
  }

  private void drawShadowText(Graphics graphics, String s, int i, int j, int k) {
    graphics.setFont(this.font);
    graphics.setColor(0, 24, 52);
    graphics.drawString(s, i + 1, j, k);
    graphics.drawString(s, i - 1, j, k);
    graphics.drawString(s, i, j + 1, k);
    graphics.drawString(s, i, j - 1, k);
    graphics.setColor(255, 255, 255);
    graphics.drawString(s, i, j, k);
  }

  private void drawOutlinedText(Graphics graphics, String s, int i, int j, int k, int l) {
    graphics.setFont(this.font);
    graphics.setColor(k);
    graphics.drawString(s, i - 1, j, 4 | 16);
    graphics.drawString(s, i + 1, j, 4 | 16);
    graphics.drawString(s, i, j - 1, 4 | 16);
    graphics.drawString(s, i, j + 1, 4 | 16);
    graphics.setColor(l);
    graphics.drawString(s, i, j, 4 | 16);
  }

  private void drawTitleBar(Graphics graphics, int i, int j) {
    graphics.setClip(0, 0, this.screenWidth, this.bgHeight + 16);
    graphics.setColor(0);
    graphics.fillRect(0, this.bgHeight - 13, this.screenWidth, 13);
    graphics.setColor(16777215);
    graphics.drawRect(0, this.bgHeight - 13, this.screenWidth - 1, 13);
    graphics.setFont(this.font);
    graphics.drawString(menuLabels[i], 3, this.bgHeight - 1, 4 | 32);
    graphics.drawString(menuLabels[j], this.screenWidth - 3, this.bgHeight - 1, 8 | 32);
  }

  private void drawCredits(Graphics graphics) {
    this.drawing = true;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int i = -1;

    // Each line of the text ends with '&'; lines fade out towards the screen edges
    for (int j = 0; j < this.lineCount; ++j) {
      int k = this.defaultY + j * 15;
      int l;
      // Lines are brightest between 20% and 70% of the height, dimmer out to 10% and 84%, and
      // darkest beyond that.
      if (k >= this.screenHeight / 10 && k <= this.screenHeight * 84 / 100) {
        if (k >= this.screenHeight / 5 && k <= this.screenHeight * 70 / 100) {
          l = 65280;
        } else {
          l = 49152;
        }
      } else {
        l = 32768;
      }

      this.finished = false;
      graphics.setColor(l);
      String s = this.storyText;
      int i1 = i + 1;
      // storyText needs at least lineCount '&' separators. If one is missing, indexOf returns -1
      // and substring throws.
      i = this.storyText.indexOf("&", i1);
      graphics.drawString(s.substring(i1, i), this.animPhase / 2 - 5, k, 1 | 16);
    }

    graphics.setColor(16777215);
    graphics.drawString("按", this.screenWidth - 1, this.screenHeight - 50, 8 | 32);
    graphics.drawString("#", this.screenWidth - 3, this.screenHeight - 35, 8 | 32);
    // A speed of 0 means scrolling is paused, and the hint switches to the resume label.
    if (this.defaultSpeed != 0) {
      graphics.drawString("暂", this.screenWidth - 1, this.screenHeight - 20, 8 | 32);
      graphics.drawString("停", this.screenWidth - 1, this.screenHeight - 5, 8 | 32);
    } else {
      graphics.drawString("继", this.screenWidth - 1, this.screenHeight - 20, 8 | 32);
      graphics.drawString("续", this.screenWidth - 1, this.screenHeight - 5, 8 | 32);
    }

    this.defaultY -= this.defaultSpeed;
    // Scrolling ends once the last 15-pixel line has moved a full line above the top edge.
    if (this.defaultY + this.lineCount * 15 < -15) {
      this.finished = true;
    }

    this.drawing = false;
  }

  protected void drawMultiline(Graphics graphics, int i, int j, String s, int k) {
    int l = 0;

    do {
      int i1 = s.indexOf("&", l);
      String s1;
      if (i1 == -1) {
        s1 = s.substring(l, s.length());
      } else {
        s1 = s.substring(l, i1);
      }

      graphics.setColor(255, 255, 255);
      this.drawTextWithShadow(graphics, s1, i, j, k, 1);
      l = i1 + 1;
      j += 17;
    } while (l != 0);

  }

  private void drawTextWithShadow(Graphics graphics, String s, int i, int j, int k, int l) {
    graphics.setFont(this.font);
    // A style of 0 draws dimmed grey text. Any other value draws white text on a dark outline.
    if (l == 0) {
      graphics.setColor(50, 74, 102);
    } else {
      graphics.setColor(0, 24, 52);
    }

    graphics.drawString(s, i + 1, j, k);
    graphics.drawString(s, i - 1, j, k);
    graphics.drawString(s, i, j + 1, k);
    graphics.drawString(s, i, j - 1, k);
    if (l == 0) {
      graphics.setColor(125, 125, 125);
    } else {
      graphics.setColor(255, 255, 255);
    }

    graphics.drawString(s, i, j, k);
  }

  private void drawHelp(Graphics graphics) {
    this.drawing = true;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int i = -1;

    for (int j = 0; j < this.helpLineCount; ++j) {
      int k = this.helpScrollY + j * 15;
      int l;
      if (k >= this.screenHeight / 10 && k <= this.screenHeight * 84 / 100) {
        if (k >= this.screenHeight / 5 && k <= this.screenHeight * 70 / 100) {
          l = 65280;
        } else {
          l = 49152;
        }
      } else {
        l = 32768;
      }

      graphics.setColor(l);
      String s = this.endingText;
      int i1 = i + 1;
      i = this.endingText.indexOf("&", i1);
      graphics.drawString(s.substring(i1, i), this.animPhase / 2 - 5, k, 1 | 16);
    }

    graphics.setColor(16777215);
    graphics.drawString("按", this.screenWidth - 1, this.screenHeight - 50, 8 | 32);
    graphics.drawString("#", this.screenWidth - 3, this.screenHeight - 35, 8 | 32);
    if (this.defaultSpeed != 0) {
      graphics.drawString("暂", this.screenWidth - 1, this.screenHeight - 20, 8 | 32);
      graphics.drawString("停", this.screenWidth - 1, this.screenHeight - 5, 8 | 32);
    } else {
      graphics.drawString("继", this.screenWidth - 1, this.screenHeight - 20, 8 | 32);
      graphics.drawString("续", this.screenWidth - 1, this.screenHeight - 5, 8 | 32);
    }

    this.helpScrollY -= this.defaultSpeed;
    if (this.helpScrollY + this.helpLineCount * 15 < -15) {
      this.helpFinished = true;
    }

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.drawing = false;
  }

  private void loadMonImages(boolean flag) {
    if (flag) {
      this.imageOffset = 0;

      try {
        this.resourceStream = this.getClass().getResourceAsStream("/mon.dat");
        // The 26 lengths in enemyStats must together fit in this buffer. An exception leaves the
        // remaining images null.
        byte[] abyte0 = new byte[9797];
        this.resourceStream.read(abyte0);
        this.resourceStream.close();

        // The images are stored back to back; each entry gives one image's byte length
        for (int i = 0; i < 26; ++i) {
          this.itemImages[i] = Image.createImage(abyte0, this.imageOffset, this.enemyStats[i]);
          this.imageOffset += this.enemyStats[i];
        }
      } catch (Exception exception) {
        ;
      }

    } else {
      // Releasing the references lets the collector reclaim the image memory.
      for (int j = 0; j < 26; ++j) {
        this.itemImages[j] = null;
      }

      System.gc();
    }
  }

  protected void showNotify() {
  }

  protected void hideNotify() {
    if (this.midlet != null) {
      this.requestExit();
    }

    // Saves 80 in nextState before switching to 84, so play can return to it.
    if (this.state == 80) {
      this.message = null;
      this.nextState = 80;
      this.enterState(84);
    }

    if (this.state == 1) {
      this.aborted = true;
    }

    // Setting the speed to 0 pauses the scrolling text while the screen is hidden.
    if (this.state == 85 || this.state == 86) {
      this.defaultSpeed = 0;
    }

  }

  public void requestExit() {
    // An exit request only takes effect in state 80.
    if (this.state == 80) {
      exitRequested = true;
    }

  }

  private boolean containsPair(byte byte0, byte byte1) {
    // Only the first itemCount entries are live.
    for (int i = 0; i < this.itemCount; ++i) {
      if (this.itemIds[i] == byte0 && this.itemCounts2[i] == byte1) {
        return true;
      }
    }

    return false;
  }

  private int computeValue(int i, int j, int k) {
    // k must be 0 or 1: 0 takes a quarter of the base value and 1 a half. k == 2 would divide by
    // zero.
    int l = this.itemValues[i] / (4 - 2 * k);

    // Each step doubles the value until it reaches a cap, then adds a fixed amount instead. For a
    // category-1 entry starting at 20000 with j = 2, the value goes 40000, then 76000. Other
    // categories are unchanged by j.
    for (int i1 = 0; i1 < j; ++i1) {
      if (encounterTable[i] == 1) {
        if (l < 36000) {
          l *= 2;
        } else {
          l += 36000;
        }
      } else if (encounterTable[i] == 2 || encounterTable[i] == 3) {
        if (l < 24000) {
          l *= 2;
        } else {
          l += 20000;
        }
      }
    }

    // saveData[8] adds 2% per point. For example, 5 points scale 1000 to 1000 * 55 / 50 = 1100.
    return l * (50 + this.saveData[8]) / 50;
  }

  public void setVolume(int i) {
    // Changing the volume stops the current sound first. setSoundLevel does not.
    this.stopSound();
    soundVolume = i;
  }

  public void setSoundLevel(int i) {
    soundVolume = i;
  }

  public int getVolume() {
    return soundVolume;
  }

  private void loadSounds() {
    for (int i = 0; i < GameScreen.soundNames.length; ++i) {
      this.sounds[i] = new Sound(readResourceBytes("/" + GameScreen.soundNames[i] + ".ott", GameScreen.soundLengths[i]), 1);
    }

  }

  protected static byte[] readResourceBytes(String s, int i) {
    byte[] abyte0 = new byte[i];

    try {
      // The path starts with '/', so it resolves the same from any class. The length must match
      // the file. A shorter file leaves zero bytes at the end, and a missing one returns null.
      InputStream inputstream = s.getClass().getResourceAsStream(s);
      inputstream.read(abyte0);
      inputstream.close();
      return abyte0;
    } catch (Exception exception) {
      return null;
    }
  }

  private void playSound(int i) {
    try {
      if (soundVolume > 0) {
        this.sounds[i].play(1);
      }

      // The index is recorded even at volume 0, so stopSound still issues a stop.
      this.currentSound = i;
    } catch (Exception exception) {
      ;
    }

  }

  private void stopSound() {
    try {
      if (this.currentSound != -1) {
        this.sounds[this.currentSound].stop();
        this.currentSound = -1;
      }
    } catch (Exception exception) {
      ;
    }

  }

  public void refresh() {
    this.repaint();
    this.serviceRepaints();
  }

  public boolean saveStats(int[] ai, int i) {
    int j = ai.length;
    if (j <= 0) {
      return false;
    } else {
      byte[] abyte0 = new byte[4 * j];

      int k;
      for (k = 0; k < j; ++k) {
        this.packInt(ai[k], abyte0, 4 * k);
      }

      try {
        recordStore = RecordStore.openRecordStore(saveStoreName, false);
        recordStore.setRecord(i, abyte0, 0, abyte0.length);
        recordStore.closeRecordStore();
        return true;
      } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
        // No store yet: create it and add records until the requested id exists
        try {
          if (recordStore != null) {
            try {
              recordStore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception) {
              ;
            }

            recordStore = null;
          }

          k = 0;
          recordStore = RecordStore.openRecordStore(saveStoreName, true);

          // addRecord returns increasing ids, so every id up to i is filled with copies of the
          // same bytes. The loop stops once the returned id reaches i. This path returns false
          // even though the record now holds the data.
          while (k < i) {
            k = recordStore.addRecord(abyte0, 0, abyte0.length);
          }

          recordStore.closeRecordStore();
          return false;
        } catch (RecordStoreException recordstoreexception_1) {
          recordstoreexception_1.printStackTrace();
        }
      } catch (InvalidRecordIDException invalidrecordidexception) {
        try {
          if (recordStore != null) {
            try {
              recordStore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception_2) {
              ;
            }

            recordStore = null;
          }

          k = 0;
          recordStore = RecordStore.openRecordStore(saveStoreName, true);

          while (k < i) {
            k = recordStore.addRecord(abyte0, 0, abyte0.length);
          }

          recordStore.closeRecordStore();
          return false;
        } catch (RecordStoreException recordstoreexception_3) {
          recordstoreexception_3.printStackTrace();
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }

      return false;
    }
  }

  public boolean loadStats(int[] ai, int i) {
    int j = ai.length;
    if (j <= 0) {
      return false;
    } else {
      try {
        recordStore = RecordStore.openRecordStore(saveStoreName, false);
        byte[] abyte0 = recordStore.getRecord(i);
        recordStore.closeRecordStore();

        // The record must hold at least 4 * ai.length bytes. A shorter record throws an index
        // exception, which the RecordStoreException handler does not catch.
        for (int k = 0; k < j; ++k) {
          ai[k] = this.unpackInt(abyte0, 4 * k);
        }

        System.gc();
        return true;
      } catch (RecordStoreException recordstoreexception) {
        return false;
      }
    }
  }

  // Little-endian: lowest byte first
  private void packInt(int i, byte[] abyte0, int j) {
    // Writes 300 as 44, 1, 0, 0. The arithmetic shift keeps negative values intact across all four
    // bytes.
    for (int k = 0; k < 4; ++k) {
      abyte0[j] = (byte) (i & 255);
      i >>= 8;
      ++j;
    }

  }

  /**
   * Reverses packInt by reading the four bytes from the highest offset down. Each byte is masked
   * with & 255 because a Java byte is signed. Without the mask, a stored byte of -56 would be
   * sign-extended to 0xFFFFFFC8 and overwrite the higher bits. For example, bytes 44, 1, 0, 0 read
   * back as 0x0000012C = 300.
   */
  private int unpackInt(byte[] abyte0, int i) {
    int j = 0;
    i += 3;

    for (int k = 0; k < 4; ++k) {
      j = j << 8 | abyte0[i] & 255;
      --i;
    }

    return j;
  }

  public boolean saveRecord(byte[] abyte0, int i) {
    try {
      recordStore = RecordStore.openRecordStore(saveStoreName, false);
      recordStore.setRecord(i, abyte0, 0, abyte0.length);
      recordStore.closeRecordStore();
      return true;
    } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
      // No store yet: create it and add records until the requested id exists
      try {
        if (recordStore != null) {
          try {
            recordStore.closeRecordStore();
          } catch (RecordStoreException recordstoreexception) {
            ;
          }

          recordStore = null;
        }

        int j = 0;
        recordStore = RecordStore.openRecordStore(saveStoreName, true);

        while (j < i) {
          j = recordStore.addRecord(abyte0, 0, abyte0.length);
        }

        recordStore.closeRecordStore();
        return false;
      } catch (RecordStoreException recordstoreexception_1) {
        recordstoreexception_1.printStackTrace();
      }
    } catch (InvalidRecordIDException invalidrecordidexception) {
      try {
        if (recordStore != null) {
          try {
            recordStore.closeRecordStore();
          } catch (RecordStoreException recordstoreexception_2) {
            ;
          }

          recordStore = null;
        }

        int k = 0;
        recordStore = RecordStore.openRecordStore(saveStoreName, true);

        while (k < i) {
          k = recordStore.addRecord(abyte0, 0, abyte0.length);
        }

        recordStore.closeRecordStore();
        return false;
      } catch (RecordStoreException recordstoreexception_3) {
        recordstoreexception_3.printStackTrace();
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    return false;
  }

  public boolean loadRecord(byte[] abyte0, int i) {
    int j = abyte0.length;
    if (j <= 0) {
      return false;
    } else {
      try {
        recordStore = RecordStore.openRecordStore(saveStoreName, false);
        byte[] abyte1 = recordStore.getRecord(i);
        recordStore.closeRecordStore();

        // Copies only abyte0.length bytes, so the stored record must be at least that long. Any
        // extra bytes are ignored.
        for (int k = 0; k < j; ++k) {
          abyte0[k] = abyte1[k];
        }

        System.gc();
        return true;
      } catch (RecordStoreException recordstoreexception) {
        return false;
      }
    }
  }
}
