import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    private boolean paused = false;

    // visible window around the hero, in tiles
    private int viewCols = 8;
    private int viewRows = 9;
    private int viewLeft = 3;
    private int viewRight = 4;
    private int viewTop = 4;
    private int viewBottom = 4;

    // input
    private int keyCode;
    private byte currentFrom;
    private String keyA;
    private String keyB;
    private boolean viewChanged = false;
    private boolean childMet = false;
    private boolean dialogOpen = false;
    private boolean flashing = false;
    protected boolean loaded = false;

    // core state
    private int screenWidth;
    private int screenHeight;
    private int animTimer;

    // monsters
    private int[] monsterFlags = new int[30];
    private byte[] monsterX = new byte[30];
    private byte[] monsterY = new byte[30];
    private int[] monsterTypes = new int[30];
    private int[] monsterHp = new int[30];
    private byte[] monsterStates = new byte[30];
    private int[] monsterTimers = new int[30];
    private int[] monsterDamage = new int[30];
    private byte[] monsterExtras = new byte[30];
    private byte monsterCursor;

    // dropped items
    private byte[] dropTypes = new byte[30];
    private byte[] dropStates = new byte[30];
    private byte[] dropCodes = new byte[30];
    private short[] dropValues = new short[30];
    private byte[] dropExts = new byte[30];
    private byte dropCount;
    private byte selectedDrop;

    public static boolean gameRunning = false;

    // map layers
    private byte[][] mapData;
    private byte[][] viewTiles;
    private byte[][] viewMonsters;
    private byte[][] matrix = new byte[20][24];
    private byte[][] monsterMap = new byte[20][24];

    private byte gameState = 68;
    private String itemLabel;
    private String message;
    private int lastItemCode;
    private byte lastItemExt;
    private byte playerState;
    private boolean finished = false;
    private int saveSlot = 0;
    private int animFrame;
    private int tickCount;

    // persistent data buffers
    private int[] stats = new int[23];
    private byte[] stage = new byte[92];
    private byte[] bufferB = new byte[92];
    private int expRequired;

    private static byte[] bundleFlag = {8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3,
            3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 7, 7};

    private Image[] tileImages = new Image[21];
    private Image[] itemImages = new Image[26];
    private Image heroImage;
    private Image battleBgImage;
    private Image cursorImage;
    private int difficulty = 2;
    protected final Font font = Font.getFont(0, 0, 8);
    boolean gunsPressed = false;
    boolean dirty = false;
    private byte[] recordData = null;

    // weighted random item roll; mode 0 draws from the full table
    private byte rollDrop(int count) {
        // Each item id n takes weights[n - 1]. A weight of -1 never uses up any of the roll and,
        // if hit, gives the fallback code (0 in mode 0, otherwise 5).
        int[] weights = {0, 500, 50, 100, 2000, 1000, 700, 500, 400,
            300, 280, 120, 160, 110, 60, 20, 5, -1, -1, -1, 1000, 600,
            220, 160, 80, 20, 5, -1, 600, 100, 5, -1, -1, -1, -1, -1, 500, -1, -1, 1000, 500};
        int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 21, 22, 23, 24, 25, 29, 30, 33, 34, 35, 36, 37, 38, 39, 40,
            41, 13, 14, 15, 16, 17, 26, 27, 31, 32, 18, 19, 20, 28};
        int num;
        if (count == 0) {
            num = randomInt(100000);
        } else {
            num = randomInt(9420);
        }
        int t;
        // Mode 0 scans a longer stretch of ids as stage[9] grows: the first 28 ids below 13, 37
        // below 26, then all 41.
        if (stage[9] < 13) {
            t = 28;
        } else if (stage[9] < 26) {
            t = 37;
        } else {
            t = 41;
        }
        for (int i = count == 0 ? 0 : 4; i < (count == 0 ? t : 20); i++) {
            // Each threshold is lowered by (30 - stage[9]) * 3, while num still drops by the full
            // weight. At stage[9] = 10 every item is 60 points less likely and the fallback more
            // likely. At 30 there is no change.
            if (num < (weights[ids[i] - 1] - (30 - stage[9]) * 3)) {
                return weights[ids[i] - 1] == -1 ? (byte) (count == 0 ? 0 : 5) : (byte) ids[i];
            }
            if (weights[ids[i] - 1] != -1) {
                num = num - weights[ids[i] - 1];
            }
        }
        return (byte) (count == 0 ? 0 : 5);
    }

    /**
     * Big-endian int packed at bytes 4i..4i+3 of stage. i = 16..22 covers bytes 64..91, the last
     * 28 bytes of the 92-byte buffer, so single-byte fields at 64 and above get overwritten on
     * save.
     */
    private int readInt(int i) {
        return ((stage[0 + (i << 2)] & 0xFF) << 24)
                | ((stage[1 + (i << 2)] & 0xFF) << 16)
                | ((stage[2 + (i << 2)] & 0xFF) << 8)
                | (stage[3 + (i << 2)] & 0xFF);
    }

    private boolean loadSave() {
        loaded = true;
        try {
            if (loadRecord(stage, 2)) {
                for (int i = 16; i <= 22; i++) {
                    stats[i] = readInt(i);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void writeInt(int data, int i) {
        stage[0 + (i << 2)] = (byte) ((data >> 24) & 0xFF);
        stage[1 + (i << 2)] = (byte) ((data >> 16) & 0xFF);
        stage[2 + (i << 2)] = (byte) ((data >> 8) & 0xFF);
        stage[3 + (i << 2)] = (byte) ((data >> 0) & 0xFF);
    }

    protected boolean saveState() {
        for (int i = 16; i <= 22; i++) {
            writeInt(stats[i], i);
        }
        // The 0x20 flag is only ever set here, never cleared, so it stays once stats[19] has been
        // positive.
        if (stats[19] > 0) {
            stage[10] |= 0x20;
        }
        saveRecord(stage, 2);
        return true;
    }

    private boolean saveProgress() {
        bufferB[0] = (byte) getVolume();
        bufferB[1] = (byte) difficulty;
        saveRecord(bufferB, 1);
        return true;
    }

    private boolean loadProgress() {
        if (loadRecord(bufferB, 1)) {
            setSoundLevel((int) bufferB[0]);
            difficulty = bufferB[1];
            // Three bytes read as two-digit groups: 1, 2, 3 gives 10203.
            saveSlot = bufferB[2] * 10000 + bufferB[3] * 100 + bufferB[4];
        }
        return true;
    }

    /**
     * Retries until it hits a cell below 11, so the map must hold at least one such cell or this
     * never returns.
     */
    private void placePlayer() {
        while (true) {
            // place hero by random
            byte x = (byte) randomInt(24);
            byte y = (byte) randomInt(20);
            if (matrix[y][x] < 11) {
                stage[2] = (byte) x;
                stage[3] = (byte) y;
                updateView();
                updateMonsters();
                playerState = 1;
                viewChanged = true;
                break;
            }
        }
    }

    private void spawnMonsters(int count) {
        flashing = true;
        for (byte row = 0; row < viewRows; row++) {
            for (byte col = 0; col < viewCols; col++) {
                int mapY = row + stage[3] - viewTop;
                byte index;
                if (inBounds(col + stage[2] - viewLeft, mapY) && (index = viewMonsters[row][col]) >= 0
                        && (monsterFlags[index] & 1) == 0) {
                    // Damage falls in [10, stage[8] * 10 * (count + 1) + 10). Only visible, in-map
                    // cells holding a monster index with flag bit 0 clear are hit.
                    int hp = randomInt(stage[8] * 10 * (count + 1)) + 10;
                    monsterDamage[index] = hp;
                    damageMonster(index, hp);
                }
            }
        }
        gunsPressed = true;
    }

    private void useItem() {
        byte code = stage[24 + currentFrom * 3];
        byte state = stage[26 + currentFrom * 3];
        int newType = 100;
        int targetSlot = -1;
        // Descending thresholds out of 10000 used for the stage[63] roll below.
        int[] p = {10000, 4000, 1000, 100, 40, 10, 3};

        // equipment: swap with the matching equipped slot
        if (code >= 5 && code < 37) {
            if (currentFrom < 0) {
                for (int i = 0; i < 12; i++) {
                    if (stage[24 + i * 3] <= 0) {
                        targetSlot = i;
                        break;
                    }
                }
                if (targetSlot == -1) {
                    message = "\u91d1\u5e01\u4e0d\u591f\u4e86";
                }
            }
            // For codes 5..36 bundleFlag is always 1..4, so newType picks equipped slot 0..3. The
            // item being put on and the one taken off trade places, so nothing is lost.
            if (bundleFlag[code] == 1) {
                newType = 0;
            } else if (bundleFlag[code] == 2) {
                newType = 1;
            } else if (bundleFlag[code] == 3) {
                newType = 2;
            } else if (bundleFlag[code] == 4) {
                newType = 3;
            }
            if (targetSlot >= 0) {
                currentFrom = (byte) targetSlot;
            }
            byte originCode = stage[12 + newType * 3];
            byte originState = stage[12 + newType * 3 + 1];
            byte originExt = stage[12 + newType * 3 + 2];

            stage[12 + newType * 3] = stage[24 + currentFrom * 3];
            stage[12 + newType * 3 + 1] = stage[24 + currentFrom * 3 + 1];
            stage[12 + newType * 3 + 2] = stage[24 + currentFrom * 3 + 2];

            stage[24 + currentFrom * 3] = originCode;
            stage[24 + currentFrom * 3 + 1] = originState;
            stage[24 + currentFrom * 3 + 2] = originExt;
        } else {
            if (code == 4) {
                if (state == 0) {
                    advanceHealing(randomInt(10) + 5 * (stage[1] + 1));
                } else {
                    adjustCoins(100);
                    if (stats[18] == stats[19]) {
                        stats[18]++;
                    }
                    stats[19] = stats[18];
                }
            } else if (code == 2 || code == 3) {
                int slot;
                // slot is the level byte of an equipped triple (13, 16 or 19), with the code at
                // slot - 1. Code 3 picks slot 16 or 19 at random but takes the occupied one if the
                // pick is empty.
                if (code == 3) {
                    if ((byte) randomInt(2) == 0) {
                        if (stage[15] > 0) {
                            slot = 16;
                        } else {
                            slot = 19;
                        }
                    } else {
                        if (stage[18] > 0) {
                            slot = 19;
                        } else {
                            slot = 16;
                        }
                    }
                } else {
                    slot = 13;
                }
                byte typeCode = stage[slot];
                if (stage[slot - 1] <= 0) {
                    message = "\u6ce8\u91ca\u6d88\u5931";
                } else if (randomInt(1000) < Math.max(1000 - ((typeCode - 5 >= 0 ? 1 : 0) * (800 + (typeCode - 5) * 50)), stage[8])) {
                    // level up
                    adjustCoins(100);
                    stage[slot]++;
                    if (state == 1) {
                        adjustCoins(500);
                        stage[slot] += randomInt(2);
                        if (randomInt(1000) < 3) {
                            stage[slot]++;
                        }
                    }
                    message = "+" + stage[slot] + itemNames[stage[slot - 1]];
                } else {
                    // On failure, stage[8] / 500 is the chance to keep the item. Otherwise the
                    // whole equipped triple is wiped.
                    if (randomInt(500) < (stage[8])) {
                        message = "\u62a4\u8eab\u7b26";
                    } else {
                        stage[slot - 1] = 0;
                        stage[slot] = 0;
                        stage[slot + 1] = 0;
                        message = "\u88c5\u5907\u5c06\u8981\u6d88\u5931";
                    }
                }
            } else if (code == 37) {
                // 50 matches the level-1 value of the formula in addItem, so a reset starts the
                // curve over.
                expRequired = 50;

                stage[60] = (byte) randomInt(3);
                stage[61] = 0;
                stage[11] = 0;
                stats[16] = 0;

                int x = 0;
                // 17 in 1000 give 4, 3 in 1000 give 5, the rest 0..3.
                if ((x = randomInt(1000)) < 17) {
                    stage[62] = 4;
                } else if (x < 20) {
                    stage[62] = 5;
                } else {
                    stage[62] = (byte) randomInt(4);
                }
                int bigP = randomInt(10000);
                // p is descending and bigP < 10000, so stage[63] ends as the count of thresholds
                // above bigP, 1..7. bigP = 50 gives 4.
                for (byte i = 0; i < 7; i++) {
                    if (bigP < p[i]) {
                        stage[63] = (byte) (i + 1);
                    }
                }

            } else if (code == 40) {
                if (state == 1) {
                    stats[19] = stats[18];
                }
                placePlayer();
            } else if (code == 41) {
                spawnMonsters(state);
            }
            if (bundleFlag[code] == 7) {
                animFrame = 12;
                animTimer = 3;
            }
            // Consumed items are cleared from the bag. Equipment skips this because it was
            // swapped.
            stage[24 + currentFrom * 3] = 0;
            stage[25 + currentFrom * 3] = 0;
            stage[26 + currentFrom * 3] = 0;
        }
        updateBonuses();

        if (code != 1) {
            saveState();
        }

    }

    // queue a dropped item; remove == 0 also clears the selected bag slot
    private void queueAction(byte type, byte state, byte code, short value, byte ext, int remove) {

        // With 30 entries queued, further drops are silently discarded and the bag slot is left
        // untouched.
        if (dropCount < 30) {
            dropTypes[dropCount] = type;
            dropStates[dropCount] = state;
            dropCodes[dropCount] = code;

            if (code == 38) {
                if (ext != 2) {
                    dropValues[dropCount] = value;
                } else {
                    // With stage[1] = 4 this gives 23 + [0, 14), so 23..36.
                    dropValues[dropCount] = (short) (randomInt((stage[1] + 10)) + stage[1] * 5 + 3);
                }
            } else {
                dropValues[dropCount] = value;
            }

            dropExts[dropCount] = ext;

            dropCount++;

            if (remove == 0) {
                stage[24 + currentFrom * 3] = 0;
                stage[25 + currentFrom * 3] = 0;
                stage[26 + currentFrom * 3] = 0;

                updateBonuses();// remove from bag

            }

        }
    }

    // add this bundle to bag
    private boolean addItem(byte code, short value, byte ext, boolean delete) {
        boolean one = false;
        boolean two = false;
        boolean up = false;
        try {
            playSound(4);
            /**
             * stage fields - coins
             */
            if (code == 0) {
                // Coins change only if the total stays above zero. Otherwise they are unchanged,
                // but the drop is still consumed.
                if (stats[20] + value > 0) {
                    stats[20] += value;
                    saveState();
                }
                one = true;
                two = true;
            } /**
             * stage fields - exp
             */
            else if (code == 1) {
                if (stage[60] != 10) {
                    // No exp is gained while stage[60] is 10. ext scales the gain: ext 1 doubles
                    // it.
                    int delta = (randomInt(stage[1]) + 5) * (1 + ext);
                    stats[16] += delta;
                }
                if (stats[16] >= expRequired) {
                    stage[61]++;
                    if (stage[61] % 3 == 2) {
                        stage[63]++;
                    }

                    // Surplus exp above the threshold is dropped, not carried over.
                    stats[16] = 0;
                    // Level 1 gives 38, then 38 * 1 * 4 / 7 + 29 = 50. Level 2 gives 62, then 620
                    // / 7 + 34 = 122.
                    expRequired = 7 * stage[61] * stage[61] + 3 * stage[61] + 28;
                    expRequired = expRequired * stage[61] * (stage[61] + 3) / 7 + 5 * stage[61] + 24;
                    updateBonuses();
                    up = true;
                }
                one = true;
                two = true;
            } else {
                // Fills the first empty bag slot in the order 0, 4, 8, 1, 5, 9, ..., 11.
                for (byte i = 0; i < 4; i++) {
                    for (byte j = (byte) (i); j < 12; j += 4) {
                        if (stage[24 + j * 3] > 0) {
                            continue;
                        }
                        stage[24 + j * 3] = code;
                        stage[24 + j * 3 + 1] = (byte) value;
                        stage[24 + j * 3 + 2] = ext;
                        if (delete) {
                            one = true;
                        }

                        two = true;
                        break;
                    }
                    if (two) {
                        break;
                    }
                }
            }

            // Removes the entry at selectedDrop by shifting later entries down. Coins and exp
            // always remove it; a bag item only removes it when delete is set.
            if (one == true) {
                for (byte b = (byte) (selectedDrop + 1); b < dropCount; b++) { // fill up
                    dropTypes[b - 1] = dropTypes[b];
                    dropStates[b - 1] = dropStates[b];
                    dropCodes[b - 1] = dropCodes[b];
                    dropValues[b - 1] = dropValues[b];
                    dropExts[b - 1] = dropExts[b];
                }
                dropCount--;
            }

            // two is false only when the bag had no empty slot.
            if (!two) {
                message = "\u7f3a\u4e4f\u5b58\u8d27";
            } else {
                if (code == 0) {
                    itemLabel = value + " " + itemNames[code];
                } else if (bundleFlag[code] >= 1 && bundleFlag[code] <= 3) {
                    itemLabel = (value > 0 ? "+" + value : "") + itemNames[code];
                } else {
                    itemLabel = itemNames[code];
                }

                lastItemCode = code;
                lastItemExt = ext;

                message = null;
            }
            if (up != false) {
                saveState();
            }

        } catch (Exception e) {
        }
        // Any exception is swallowed and reports whatever was reached, possibly after partial
        // changes.
        return two;
    }

    public void keyPressed(int keyCode) {
        // Stores only the first key until dirty is cleared elsewhere. Keys are ignored in states
        // 68 and 67, and 68 is the starting state.
        if (gameState != 68 && gameState != 67 && !dirty) {
            dirty = true;
            this.keyCode = keyCode;
        }
    }

    private void updateView() {
        for (int y = 0; y < viewRows; y++) {
            for (int x = 0; x < viewCols; x++) {
                int mapY = y + stage[3] - viewTop;
                int mapX = x + stage[2] - viewLeft;
                if (inBounds(mapX, mapY)) {
                    viewTiles[y][x] = matrix[mapY][mapX];
                    viewMonsters[y][x] = monsterMap[mapY][mapX];
                } else {
                    // Off-map cells: 11 for the row just above the map, 51 two rows above, 53 just
                    // below, 52 and 54 for the right and left columns, and 55 (black) elsewhere.
                    // The column test runs second, so on row -1 the side codes win at the corners.
                    int z = 55;
                    if (mapX > -1 && mapX < 24) {
                        if (mapY == -2) {
                            z = 51;
                        } else if (mapY == 20) {
                            z = 53;
                        } else if (mapY == -1) {
                            z = 11;
                        }
                    }
                    if (mapY > -2 && mapY < 20) {
                        if (mapX == 24) {
                            z = 52;
                        } else if (mapX == -1) {
                            z = 54;
                        }
                    }
                    viewTiles[y][x] = (byte) z;
                }
            }
        }
    }

    private void updateMonsters() {
        int liIdx = stats[19];
        for (byte i = 0; i < monsterCursor; i++) {
            if ((stage[1] != 9 || (stage[10] & 1) != 0) && monsterStates[i] == 1) {
                monsterTimers[i] = monsterTimers[i] > 0 ? (short) (monsterTimers[i] - 1) : 0;
                if (monsterTimers[i] == 0) {
                    spawnMonster(monsterY[i] / 5, monsterX[i] / 6, i, -1);
                }
            }

            // Inclusive window matching the view: viewLeft + viewRight + 1 = 8 columns and viewTop
            // + viewBottom + 1 = 9 rows, with the hero at column 3, row 4.
            if (stage[2] - viewLeft <= monsterX[i]
                    && monsterX[i] <= stage[2] + viewRight
                    && stage[3] - viewTop <= monsterY[i]
                    && monsterY[i] <= stage[3] + viewBottom
                    && monsterHp[i] > 0) {
                moveMonster(i);
                // childMet makes this dialog appear once per game.
                if (!childMet && monsterTypes[i] == 25) {
                    message = "\u5c0f\u5b69\u6709\u4ec0\u4e48\u4e8b\u5417\uff1f";
                    childMet = true;
                    dialogOpen = true;
                }
            }
        }

        if (stats[19] < 0) {
            stats[19] = 0;
        }
    }

    private void drawMap(Graphics g) {
        for (int x = 0; x < screenWidth; x += 16) {
            for (int y = 0; y < screenHeight; y += 16) {
                drawCell(g, x, y, 20);
            }
        }
    }

    private void drawMessageBox(Graphics g, int x, int y, int w, int h) {
        int boxWidth;
        if (message != null) {
            // 15 px per character plus 10 px of padding, capped at screen width and centred.
            boxWidth = message.length() * 15 + 10;
            if (boxWidth > screenWidth) {
                boxWidth = screenWidth;
            }
            x = (screenWidth - boxWidth) / 2;
        } else {
            boxWidth = w;
        }

        // draw border
        g.setColor(0, 0, 0);
        g.drawRect(x, y - 2, boxWidth - 1, h + 3);
        g.setColor(61, 56, 88);
        g.fillRect(x + 2, y, boxWidth - 4, h);
        g.setColor(255, 255, 255);
        g.drawRect(x + 1, y - 1, boxWidth - 3, h + 1);

        if (message != null) {
            g.setFont(font);
            g.drawString(message, screenWidth / 2, y + 2, Graphics.HCENTER | Graphics.TOP);

        }

        // two-line prompt at the bottom of the screen
        if (keyA != null && keyB != null) {
            int promptWidth = keyB.length() * 15 + 10;
            if (promptWidth > screenWidth) {
                promptWidth = screenWidth;
            }
            int promptX = (screenWidth - promptWidth) / 2;

            g.setColor(61, 56, 88);
            g.fillRect(promptX + 2, screenHeight - 32, promptWidth - 4, 31);
            g.setColor(0xffffff);
            g.drawRect(promptX + 1, screenHeight - 32, promptWidth - 4, 31);

            g.setFont(font);
            g.drawString(keyA, screenWidth / 2, screenHeight - 31 + 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(keyB, screenWidth / 2, screenHeight - 31 + 1 + 15, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawNumber(Graphics g, int x, int y, int n, int type) {
        byte num[] = new byte[4], numbers = 0;
        // Values are capped at 1999 for display. -1 means draw nothing.
        if (n > 1999) {
            n = 1999;
        }
        if (n == -1) {
            return;
        }
        int temp = n;
        // Digits are stored least significant first and drawn right to left, 4 px apart. 42 gives
        // num = {2, 4}.
        do {
            num[numbers] = (byte) (temp % 10);
            temp /= 10;
            numbers++;
        } while (temp > 0);
        for (int i = 0; i < numbers; i++) {
            if (n > 999) {
                // reserve slot for more than 999
                setClipRect(g, x - (i << 2) + ((numbers - 2) << 2) / 2 - 1 + (i == 3 ? 1 : 0), y, 5 - (i == 3 ? 1 : 0), 7);
                // cursorImage is a strip of 5 px wide digits. The clip shows one, chosen by
                // shifting the image 5 * digit to the left.
                g.drawImage(cursorImage, x - (i << 2) + ((numbers - 2) << 2) / 2 - 5 * num[i] - 1, y, 0);
            } else {
                setClipRect(g, x - (i << 2) + ((numbers - 2) << 2) / 2, y, 5, 7);
                g.drawImage(cursorImage, x - (i << 2) + ((numbers - 2) << 2) / 2 - 5 * num[i], y, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawTile(Graphics g, int x, int y, int index, byte type) {
        try {
            int sw = 16, sh = 16;
            // Indices above 39 map down by 38, so 40 becomes 2.
            if (index > 39) {
                index = 2 + index - 39 - 1;
            }
            // The sheet is 5 tiles of 16 px per row. Index 7 gives tx = 32, ty = 16.
            int tx = index % 5 << 4, ty = index / 5 << 4;

            // Tiles at the right or bottom edge are clipped to the remaining width or height.
            if (x + 16 > screenWidth) {
                sw = screenWidth - x;
            }
            if (y + 16 > screenHeight) {
                sh = screenHeight - y;
            }

            setClipRect(g, x, y, sw, sh);
            g.setColor(255, 255, 255);
            g.drawImage(heroImage, x - tx, y - ty, 0);

            g.setClip(0, 0, screenWidth, screenHeight);

            if (type == 1 && index != 39) {
                g.drawImage(battleBgImage, x + 10, y, 0);
            }
        } catch (Exception e) {
        }
    }

    private void drawCell(Graphics g, int x, int y, int index) {
        int sw = 16, sh = 16;

        if (x + 16 > screenWidth) {
            sw = screenWidth - x;
        }
        if (y + 16 > screenHeight) {
            sh = screenHeight - y;
        }

        if (index == 55) { // black grid
            g.setColor(0);
            g.fillRect(x, y, 16, 16);
        } // border
        else if (index > 50) { // draw border
            // draw ground first
            setClipRect(g, x, y, sw, sh);
            // Border cells draw ground first, using image 14 instead of 13 once stage[1] reaches
            // 20, then black out the outer half.
            g.drawImage(tileImages[13 + (stage[1] >= 20 ? 1 : 0)], x, y, 0);
            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0);
            switch (index) {
                case 51: // top
                    g.fillRect(x, y, 16, 8);
                    break;
                case 52: // right
                    g.fillRect(x + 8, y, 8, 16);
                    break;
                case 53: // bottom
                    g.fillRect(x, y + 8, 16, 8);
                    break;
                case 54: // left
                    g.fillRect(x, y, 8, 16);
                    break;
            }
        } else {
            switch (index) {
                // These tiles have no alternate image. Others use the next image when stage[1] >=
                // 20.
                case 4:
                case 9:
                case 10:
                case 19:
                case 20:
                    setClipRect(g, x, y, sw, sh);
                    g.drawImage(tileImages[index], x, y, 0);
                    break;
                default:
                    setClipRect(g, x, y, sw, sh);
                    g.drawImage(tileImages[index + (stage[1] >= 20 ? 1 : 0)], x, y, 0);
                    break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawStack(Graphics g, int x, int y, int index, int type, int blockIndex) {
        int sw = 16, sh = 16;

        if (x + 16 > screenWidth) {
            sw = screenWidth - x;
        }
        if (y + 16 > screenHeight) {
            sh = screenHeight - y;
        }

        this.drawCell(g, x, y, blockIndex);
        setClipRect(g, x, y, sw, sh);
        // itemImages are vertical strips, with each type 16 px lower.
        g.drawImage(itemImages[index], x, y - (type << 4), 0); // type * 16
    }
}
