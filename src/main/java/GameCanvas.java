/*
 * Runs a tile-map dungeon game on a full-screen canvas. gameLoop waits while a paint is in
 * progress, then acts on the byte state: play, death, saving, loading and two timed picture
 * sequences. generateLevel builds a 24x20 tile grid from 16 blocks of 6x5 pattern tiles and then
 * fills 30 monster slots through spawnEntity. Monster slots are kept in parallel 30-entry arrays
 * indexed by slot number, with absoluteMonsterGrid mapping each cell back to its slot.
 * damageEntity handles a kill: loot, experience, boss spawns and level-ups. The player's saved
 * data lives in the playerData byte array and the stats int array, which most methods read and
 * change.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{

	
    
    /**
     * viewWidth and viewHeight bound the view-relative indices that isWalkable uses on baseGrid
     * and eventMap.
     */
    private int viewWidth = 8;
    
    
    private int viewHeight = 9;
    
    /**
     * Columns shown left of the player; with jumpHeight to the right, isInView spans 3 + 1 + 4 = 8
     * columns, equal to viewWidth.
     */
    private int cursorCol = 3;
    
    private int jumpHeight = 4;
    
    /**
     * Rows shown above the player in isInView and isWalkable; it also sets the death flash start,
     * 4 * 16 + 8 = 72.
     */
    private int attackPower = 4;
    
    /**
     * Rows shown below the player; 4 + 1 + 4 = 9 rows, equal to viewHeight.
     */
    private int defensePower = 4;
    Midlet midlet;
    /**
     * In state 80, the value 5 moves one floor up (capped at 29) and 7 moves one floor down
     * (floored at 0); both regenerate the level and reset this to 0.
     */
    private int cursorX;
    
    /**
     * gameLoop sleeps in 10 ms steps while this is true, so its updates do not run during a paint.
     */
    private boolean painting = false;
    
    
    
    /**
     * Makes the floor-9 boss spawn in damageEntity happen at most once.
     */
    private boolean bossSpawned = false;
    
    
    /**
     * Guards the one-time kind-24 spawn on floor 19 in damageEntity, as bossSpawned does for floor
     * 9.
     */
    private boolean showMenu = false;
    private int screenHeight;
    
    
    private boolean eventTriggered = false;
    
    
    private boolean fadingIn = false;
    
    
    /**
     * Set on death to the larger of 72 and screenHeight - 72; state 79 keeps repainting while it
     * is above -2.
     */
    private int flashOffset;
    
    
    private int animTick;
    
    
    /**
     * enemyX holds levelTable column 3 for the slot; when bit 0 is set, isWalkable lets the
     * monster cross tiles of 11 or more.
     */
    private int[] enemyX = new int[30];
    
    
    /**
     * cellCol and cellRow give each slot's cell in tiles; absoluteMonsterGrid holds the reverse
     * mapping.
     */
    private byte[] cellCol = new byte[30];
    
    
    private byte[] cellRow = new byte[30];
    
    
    /**
     * Holds the slot's monster kind, the levelTable row chosen in spawnEntity, and not a hit-point
     * count; damageEntity tests it against kinds 23, 24 and 25.
     */
    private int[] enemyHp = new int[30];
    
    
    /**
     * levelTable column 0; it scales drop amounts, the kill award and energy gain.
     */
    private int[] enemyMaxHp = new int[30];
    
    
    private int[] enemyAtk = new int[30];
    
    
    private int[] defence = new int[30];
    
    
    /**
     * Remaining hit points: loaded from column 9, lowered by damageEntity, and zero once dead;
     * isWalkable treats a cell holding a slot at 0 or less as free.
     */
    private int[] enemyExp = new int[30];
    
    
    /**
     * Also column 9, but it is never lowered, so it keeps the starting value; half of it goes into
     * the energy gain on a kill.
     */
    private int[] enemyGold = new int[30];
    
    
    /**
     * Column 10; it multiplies the award added to stats[17] on a kill.
     */
    private int[] enemyY = new int[30];
    
    
    private int[] enemyType = new int[30];
    
    
    private byte[] dead = new byte[30];
    
    
    /**
     * Set on a kill that leaves a drop to 80 + 3 * (level - 1) / 2; at level 5 that is 80 + 6 =
     * 86.
     */
    private int[] monsterTimer = new int[30];
    
    
    private int[] monsterDamageLatest = new int[30];
    
    
    private int[] itemCount = new int[30];
    
    
    private int[] burnTimer = new int[30];
    
    
    private int[] itemPrice = new int[30];
    
    
    /**
     * Item code rolled by rollDrop2: -1 means nothing; it becomes -3 once the drop has been queued
     * on death.
     */
    private byte[] drop = new byte[30];
    
    
    private short[] dropValue = new short[30];
    
    
    private byte[] itemSlot = new byte[30];
    
    
    /**
     * generateLevel uses equipWeapon as the next slot to spawn, and equipArmor records how many
     * were spawned.
     */
    private byte equipWeapon;
    
    
    private byte equipArmor;
    
    
    /**
     * Number of queued entries that containsPair checks; generateLevel resets it to 0 before
     * building.
     */
    private byte doorState;
    
    
    private int buyPrice;
    
    
    /**
     * Raised by each spawnEntity and lowered by each kill; on floor 9, reaching 0 triggers the
     * boss.
     */
    private byte aliveCount;
    
    
    public static boolean debug = false;
    
    private byte distanceMap[][];
    
    private byte baseGrid[][];
    
    private byte eventMap[][];
    /**
     * Indexed [row][col], 20 rows by 24 columns; spawns need a value below 5, and stair placement
     * needs 0 or 1.
     */
    private byte tiles[][] = new byte[20][24];
    /**
     * Slot number occupying each cell, or -1 if none; generateLevel clears every cell and
     * spawnEntity keeps it in step with cellRow and cellCol.
     */
    private byte absoluteMonsterGrid[][] = new byte[20][24];
    /**
     * State restored by the save sequence (state 93) just before it switches to 80.
     */
    private byte charHeight = 68;
    private byte state = 68;
    private String message;
    private int dialogPortrait;
    private byte battleRound;
    private int turnCount;
    private boolean loaded = false;
    private int animFrame;
    private int bonusMid;
    /**
     * By use, stats[17] is experience toward maxHp, stats[18] maximum HP, stats[19] current HP and
     * stats[21] energy.
     */
    private int[] stats = new int[23];
    /**
     * By use: [1] floor 0..29, [2] and [3] player column and row, [9] level, [10] boss flags 1, 2
     * and 4 plus 0x10, which freezes energy, and [24..59] twelve 3-byte item records.
     */
    private byte[] playerData = new byte[92];
    /**
     * Experience needed for the next level; at level 2 it is (12 + 94 + 226) * 2 * 3 / 12 + 48 =
     * 214.
     */
    private int maxHp;
    private byte dialogSpeaker;
    private int countdown;
    byte bonus;
    private Image bodyImage;
    private int animFrame2 = 0;
    private boolean endingFlag;
    private int scrollOffset;
    /**
     * Picks the ending picture at turn 360: below 5000 gives frame 4, below 9000 gives frame 2,
     * otherwise frame 3.
     */
    private int score;
    /**
     * State 85 advances animFrame2 when turnCount reaches phaseStarts[animFrame2 + 1], for example
     * at 150 from frame 0.
     */
    int phaseStarts[] = {0, 150, 240, 375, 510, 615, 765, 885, 1005, 0, 120, 360, 540};

    
    private void gameLoop()
    {
    	while(this != null){
            // turnCount advances only while dialogOpen is set, and the timed states key off its
            // exact values.
            frameCount++;
	        if(dialogOpen)
	            turnCount++;
	        do{
	        	sleep(10);
	        }
	        while(painting);
	        if(restartRequested)
	            restartGame();
	        else
	        if(state == 80)
	        {
	            // player is dead: revive once with the charm, otherwise pay the death penalty
	            if(stats[19] <= 0)
	                if(playerData[0] == 1 && playerData[60] == 1 && playerData[61] >= 5)
	                {
	            	    // Reviving uses up the charm: [60] becomes 10 and [61] becomes -1, so the
	            	    // check fails next time, and HP is refilled to maximum.
	            	    playerData[60] = 10;
	                    playerData[61] = -1;
	                    stats[19] = stats[18];
	                    placePlayer();
	                    recalculateStats();
	                    saveStats();
	                    message = "\u522B\u5FD8\u4E86\u6211\u5440.";
	                    changeState(80);
	                    sleep(1000);
	                } else
	                {
	                    sleep(100);
	                    playSound(0);
	                    // With chance 1 in level + 1 (1 in 4 at level 3), one of the 12 item
	                    // records, picked at random, is wiped if its first byte is positive.
	                    if(randomInt(playerData[8] + 1) == 0)
	                    {
	                        int i;
	                        if(playerData[24 + (i = randomInt(12)) * 3] > 0)
	                        {
	                            playerData[24 + i * 3] = 0;
	                            playerData[25 + i * 3] = 0;
	                            playerData[26 + i * 3] = 0;
	                        }
	                    }
	                    // Loses a tenth of the threshold in experience, clamped at 0; HP is saved
	                    // as 3/4 of maximum and then zeroed in memory.
	                    stats[17] = Math.max(stats[17] - maxHp * 1 / 10, 0);
	                    stats[19] = stats[18] * 3 / 4;
	                    addEnergy(-1000);
	                    saveStats();
	                    stats[19] = 0;
	                    message = "\u795E\u5440!\u8BA9\u6211\u83B7\u5F97\u65B0\u751F\u5427";
	                    // Starts the flash from whichever screen edge is farther from row 72.
	                    flashOffset = Math.max(attackPower * 16 + 8, screenHeight - (attackPower * 16 + 8));
	                    repaint();
	                    serviceRepaints();
	                    sleep(100);
	                    changeState(79);
	                }
	            if(cursorX == 5)
	            {
	                if(playerData[1] < 29)
	                    playerData[1]++;
	                battleRound = 1;
	                generateLevel();
	                sleep(50);
	                cursorX = 0;
	            } else
	            if(cursorX == 7)
	            {
	                if(playerData[1] > 0)
	                    playerData[1]--;
	                battleRound = 1;
	                generateLevel();
	                sleep(50);
	                cursorX = 0;
	            }
	            repaint();
	            // Toggles animFrame between 0 and 1 every other turn; while it is 12 after a
	            // level-up, it is left alone.
	            if(turnCount % 2 == 0 && animFrame < 2)
	                animFrame = (animFrame + 1) % 2;
	            if(mapChanged)
	            {
	                sleep(500);
	                mapChanged = false;
	            }
	            if(fadingIn)
	                fadingIn = false;
	        } else
	        if(state == 72)
	        {
	            rollAttributes();
	            repaint();
	        } else
	        if(state == 79)
	        {
	            sleep(100);
	            if(flashOffset > -2)
	                repaint();
	        } else
	        if(state == 93)
	        {
	            sleep(100);
	            message = "\u4FDD\u5B58";
	            repaint();
	            serviceRepaints();
	            sleep(100);
	            // The result message is painted with serviceRepaints before message is cleared, so
	            // it shows for at least one frame.
	            if(saveStats())
	                message = "\u4FDD\u5B58\u5B8C\u6BD5";
	            else
	                message = "\u4FDD\u5B58\u5931\u8D25";
	            repaint();
	            serviceRepaints();
	            message = null;
	            sleep(100);
	            state = charHeight;
	            changeState(80);
	        } else
	        if(state == 94)
	        {
	            message = "\u8F7D\u5165\u4E2D...";
	            repaint();
	            serviceRepaints();
	            message = null;
	            // loaded is cleared first, so generateLevel puts the player on the start tile
	            // rather than the tile-5 spot.
	            loadStats();
	            loaded = false;
	            generateLevel();
	            changeState(80);
	        } else
	        if(state == 78)
	        {
	            repaint();
	            sleep(100);
	        } else
	        if(state == 75)
	        {
	            repaint();
	            sleep(200);
	        } else
	        if(state == 1)
	        {
	            repaint();
	            sleep(200);
	        } else
	        if(state == 86)
	        {
	            // ending sequence, the picture shown depends on the score
	            if(turnCount == 120)
	            {
	                animFrame2 = 1;
	                endingFlag = true;
	                scrollOffset = 0;
	            } else
	            if(turnCount == 360)
	            {
	                // For example, a score of 6000 falls in the second band and shows frame 2.
	                if(score < 5000)
	                    animFrame2 = 4;
	                else
	                if(score < 9000)
	                {
	                    animFrame2 = 2;
	                    endingFlag = true;
	                } else
	                {
	                    animFrame2 = 3;
	                    endingFlag = true;
	                }
	                scrollOffset = 0;
	            }
	            // Frames 2 and 3 each switch once more later, to frames 5 and 6.
	            if(animFrame2 == 2 && turnCount == 510)
	                animFrame2 = 5;
	            else
	            if(animFrame2 == 3 && turnCount == 495)
	                animFrame2 = 6;
	            // Scrolls one step every 15 turns, at turns 14, 29, 44 and so on.
	            if(turnCount % 15 == 14)
	                scrollOffset++;
	            repaint();
	            sleep(60);
	        } else
	        if(state == 85)
	        {
	            // At turn 1165 the sequence ends with a new game on a fresh level.
	            if(turnCount == 1165)
	            {
	                loaded = false;
	                newGame();
	                generateLevel();
	                changeState(80);
	            }
	            if(turnCount == phaseStarts[animFrame2 + 1])
	            {
	                animFrame2++;
	                endingFlag = true;
	                scrollOffset = 0;
	            }
	            if(turnCount % 15 == 14)
	                scrollOffset++;
	            repaint();
	            sleep(60);
	        }
	        // Adds a per-pass delay; with the initial frameDelay of 1 this sleeps 100 ms plus a
	        // further 1 ms.
	        if(frameDelay == 2)
	            sleep(5);
	        else
	        if(frameDelay == 1)
	            sleep(100);
	        else
	            sleep(300);
	        sleep(frameDelay);
    	}
    }

    
    /**
     * The change is skipped entirely, not clamped, if it would make energy negative or if flag
     * 0x10 is set; with 300 energy, adding -1000 leaves it at 300.
     */
    private void addEnergy(int i)
    {
        if(stats[21] + i >= 0 && (playerData[10] & 0x10) == 0)
            stats[21] += i;
    }

    
    /**
     * Adds bonuses from the charm, one item code and a level threshold, then caps the gain at the
     * distance between stats[18] and stats[19]; with 50 and 45, healing 10 adds only 5.
     */
    private void healHp(int i)
    {
        if(playerData[60] == 1 && playerData[61] >= 5)
            i += playerData[61] / 3;
        if(playerData[21] == 34)
            i += playerData[22] + 1 + (playerData[23] << 1);
        if(playerData[15] >= 22)
            i += playerData[17] + 1;
        int j = Math.min(Math.abs(stats[18] - stats[19]), i);
        stats[19] += j;
    }

    
    /**
     * Block (blockRow, blockCol) covers 5 rows by 6 columns, and a roll of 0..29 maps to row
     * offset roll / 6 and column offset roll % 6; in block (1, 2), roll 17 gives row 7, column 17.
     */
    private void spawnEntity(int blockRow, int blockCol, byte entity, int kind)
    {
    	int roll = randomInt(30);
        // monster kinds per floor, one column per third of the spawn order
        int table[][] = {
            {
                0, 1, 2
            }, {
                0, 1, 3
            }, {
                1, 2, 3
            }, {
                3, 4, 4
            }, {
                4, 2, 5
            }, {
                5, 6, 5
            }, {
                5, 7, 6
            }, {
                7, 8, 9
            }, {
                8, 8, 9
            }, {
                9, 9, 9
            }, {
                9, 10, 10
            }, {
                10, 11, 12
            }, {
                11, 11, 12
            }, {
                10, 12, 13
            }, {
                13, 12, 11
            }, {
                14, 13, 13
            }, {
                12, 14, 14
            }, {
                13, 14, 13
            }, {
                12, 14, 15
            }, {
                13, 13, 15
            }, {
                14, 15, 16
            }, {
                14, 17, 15
            }, {
                16, 14, 17
            }, {
                16, 17, 18
            }, {
                18, 19, 19
            }, {
                18, 19, 20
            }, {
                20, 20, 21
            }, {
                20, 21, 21
            }, {
                21, 21, 22
            }, {
                21, 22, 22
            }
        };
        // Frees the slot's previous cell before it is moved, unless another entity has taken it since.
        if(absoluteMonsterGrid[cellRow[entity]][cellCol[entity]] == entity)
            absoluteMonsterGrid[cellRow[entity]][cellCol[entity]] = -1;
        int length = cellCol.length;
        byte row = (byte)(5 * blockRow + roll / 6);
        byte col = (byte)(6 * blockCol + roll % 6);
        // Retries until the cell's tile is below 5 and no other entity holds it; the block must
        // contain such a cell or this never returns.
        do
        {
            if(tiles[row][col] < 5 && absoluteMonsterGrid[row][col] < 0)
                break;
            roll = randomInt(30);
            row = (byte)(5 * blockRow + roll / 6);
            col = (byte)(6 * blockCol + roll % 6);
        } while(true);
        // Claims the cell for this slot in both directions before its stats are loaded.
        cellRow[entity] = row;
        cellCol[entity] = col;
        absoluteMonsterGrid[row][col] = entity;
        // A kind of 0 or more is used as given; otherwise the floor's table row is used, with
        // column slot / 10, so slots 0-9, 10-19 and 20-29 each take one column.
        int k = 0;
        if(kind >= 0)
            k = kind;
        else
        {
            int levelIdx;
            if((levelIdx = playerData[1] + entity / (length / 3 + 1)) > 19);
            byte stage = playerData[1];
            k = table[playerData[1]][entity / 10];
        }
        // On floor 29, slot 29 becomes kind 25 while flag 0x10 is clear.
        if(playerData[1] == 29 && entity == 29 && (playerData[10] & 0x10) == 0)
            k = 25;
        enemyHp[entity] = k;
        enemyMaxHp[entity] = (byte)levelTable[k][0];
        enemyAtk[entity] = (byte)levelTable[k][1];
        defence[entity] = (byte)levelTable[k][2];
        enemyX[entity] = (byte)levelTable[k][3];
        enemyType[entity] = (byte)levelTable[k][4];
        monsterTimer[entity] = 0;
        dead[entity] = 0;
        monsterDamageLatest[entity] = 0;
        itemCount[entity] = 0;
        burnTimer[entity] = 0;
        itemPrice[entity] = 0;
        enemyExp[entity] = levelTable[k][9];
        enemyGold[entity] = levelTable[k][9];
        enemyY[entity] = levelTable[k][10];
        // rollDrop2 reads enemyHp and enemyMaxHp, so it must come after they are set.
        rollDrop2(entity);
        aliveCount++;
    }

    
    /**
     * Converts map coordinates to view coordinates; with the player at column 10, column 12
     * becomes 12 - 7 = 5. Returns true when the tile is below 11, or the monster has bit 0, and
     * the cell is empty or its occupant is dead.
     */
    private boolean isWalkable(int row, int col, int monsterIdx)
    {
        int col1 = col - (playerData[2] - cursorCol);
        int row1 = row - (playerData[3] - attackPower);
        if(!inMap(col, row) || col1 < 0 || row1 < 0 || col1 >= viewWidth || row1 >= viewHeight)
            return false;
        byte tile = baseGrid[row1][col1];
        byte monster = eventMap[row1][col1];
        if(tile < 11 || (enemyX[monsterIdx] & 1) != 0)
            if(monster < 0)
                return true;
            else
            if(enemyExp[monster] <= 0)
                return true;
        return false;
    }

    
    /**
     * Call order matters here: clearLevel first, then tiles, stairs and spawns, then finishLevel.
     */
    private void generateLevel()
    {
        clearLevel();
        equipWeapon = 0;
        doorState = 0;
        equipArmor = 0;
        int i = -1;
        // On half of the floors other than 9, 19 and 29, one block from 1 to 14 keeps pattern 0
        // and gets no extra features.
        if(randomInt(2) == 0 && playerData[1] != 9 && playerData[1] != 19 && playerData[1] != 29)
            i = randomInt(14) + 1;
        // the map is built from 4x4 blocks of 6x5 tiles
        for(byte byte0 = 0; byte0 < 16; byte0++)
        {
            int patternIdx = 0;
            if(byte0 != i)
                patternIdx = randomInt(15) + 1;
            for(byte k = 0; k < 30; k++)
            {
                byte tileRow = (byte)(k / 6 + 5 * (byte0 / 4));
                byte tileCol = (byte)(k % 6 + 6 * (byte0 % 4));
                int tile = charToNibble(patternTable[patternIdx].charAt(k));
                // Floors 4, 14 and 24 ignore the patterns: each cell becomes tile 0 with chance
                // 8/9, otherwise tile 2.
                if(playerData[1] % 10 == 4)
                    tiles[tileRow][tileCol] = randomInt(9) != 0 ? (byte)0 : (byte)2;
                else
                {
                    // Pattern tiles 4 and 24 may queue an effect (tile 24 always does) and are
                    // then stored as 4.
                    if(tile == 4 || tile == 24)
                    {
                        if(randomInt(3) == 0 || tile == 24)
                            queueEffect(tileCol, tileRow, (byte)(randomInt(31) + 2), (short)0, (byte)tile, 1);
                        tile = 4;
                    }
                    tiles[tileRow][tileCol] = (byte)tile;
                }
                absoluteMonsterGrid[tileRow][tileCol] = -1;
            }

            // flag limits a block to at most one of the four random features below.
            boolean flag = false;
            byte col = (byte)(byte0 % 4 * 6 + randomInt(6));
            byte row = (byte)(byte0 / 4 * 5 + randomInt(5));
            if(randomInt(10) == 0 && byte0 != i)
            {
                tiles[row][col] = 0;
                byte rollValue = rollDrop(0);
                queueEffect(col, row, (byte)38, (short)rollValue, rollValue != 0 ? (byte)0 : (byte)2, 1);
                flag = true;
            }
            if(randomInt(40) == 0 && byte0 != i && playerData[1] != 29 && !flag)
            {
                tiles[byte0 / 4 * 5 + randomInt(5)][byte0 % 4 * 6 + randomInt(6)] = 10;
                flag = true;
            }
            if(randomInt(10) == 0 && byte0 != i && !flag)
            {
                if(!flag)
                {
                    tiles[byte0 / 4 * 5 + randomInt(5)][byte0 % 4 * 6 + randomInt(6)] = 9;
                    flag = true;
                }
            }
            byte col2 = (byte)(byte0 % 4 * 6 + randomInt(6));
            byte row2 = (byte)(byte0 / 4 * 5 + randomInt(5));
            if(randomInt(30) == 0 && byte0 != i && !flag)
            {
                tiles[row2][col2] = 0;
                queueEffect(col2, row2, (byte)39, (short)rollDrop(1), (byte)randomInt(playerData[9] / 9 + 1), 1);
            }
        }

        // Tile 5 is placed unless this is floor 9 or 19 with its boss flag unset, or floor 29; a
        // boss kill on those floors places tile 5 instead.
        if((playerData[1] != 9 || (playerData[10] & 1) != 0) && (playerData[1] != 19 || (playerData[10] & 2) != 0) && playerData[1] != 29)
        {
        	byte spotX;
            byte spotY;
            do
            {
                spotX = (byte)randomInt(24);
                spotY = (byte)randomInt(20);
            } while(tiles[spotY][spotX] > 1 || containsPair(spotX, spotY));
            tiles[spotY][spotX] = 5;
            if(loaded)
            {
                playerData[2] = spotX;
                playerData[3] = spotY;
            }
        }
        
        byte startX;
        byte startY;
        // Floors above 0 get tile 7 on a random open cell; floor 0 always starts at (1, 1).
        if(playerData[1] > 0)
        {
            do
            {
                startX = (byte)randomInt(24);
                startY = (byte)randomInt(20);
            } while(tiles[startY][startX] > 1 || containsPair(startX, startY));
            tiles[startY][startX] = 7;
        } else
        {
            startY = 1;
            startX = 1;
            tiles[startY][startX] = 0;
        }
        
        if(!loaded)
        {
            playerData[2] = startX;
            playerData[3] = startY;
        }
        int length = cellCol.length;
        // Block (0, 0) is skipped, so each pass spawns 15 slots and two passes fill all 30; the
        // inner bound stops a pass part-way if needed.
        while(equipWeapon < length) 
            for(byte gx = 0; gx < 4; gx++)
                for(byte gy = 0; gy < 4 && equipWeapon < length; gy++)
                    if(gx != 0 || gy != 0)
                    {
                        spawnEntity(gx, gy, equipWeapon, -1);
                        equipWeapon++;
                    }

        equipArmor = equipWeapon;
        finishLevel();
        debug = true;
    }

    
    /**
     * Compares a roll of 0..9999 against cumulative bands. With chances 200 and 100: below 200
     * gives column 6, below 300 column 8, then 2, 3, 1 and 33 up to 405, 34 below 407 at level 7
     * or more, an amount drop below 3000, code 1 below 4000, and otherwise nothing.
     */
    private void rollDrop2(int entity)
    {
        int typeIdx = enemyHp[entity];
        short chanceA = levelTable[typeIdx][5];
        short chanceB = levelTable[typeIdx][7];
        int roll = randomInt(10000);
        dropValue[entity] = 0;
        if(randomInt(100) == 0)
            itemSlot[entity] = 1;
        if(roll < chanceA)
            drop[entity] = (byte)levelTable[typeIdx][6];
        else
        if(roll < chanceA + chanceB)
            drop[entity] = (byte)levelTable[typeIdx][8];
        else
        if(roll < 5 + chanceA + chanceB)
            drop[entity] = 2;
        else
        if(roll < 10 + chanceA + chanceB)
            drop[entity] = 3;
        else
        if(roll < 100 + chanceA + chanceB)
            drop[entity] = 1;
        else
        if(roll < 105 + chanceA + chanceB)
            drop[entity] = 33;
        else
        if(roll < 107 + chanceA + chanceB)
        {
            if(playerData[9] >= 7)
                drop[entity] = 34;
        } else
        if(roll < 3000)
        {
            drop[entity] = 0;
            // For example, on floor 2 with enemyMaxHp 5, randomInt(28) + 5 could give 10, which is
            // stored as 10 + 6 = 16.
            int amount = randomInt((playerData[1] + enemyMaxHp[entity]) * 3 + 7) + enemyMaxHp[entity];
            dropValue[entity] = (short)(amount + amount * 3 / 5);
            itemSlot[entity] = 0;
        } else
        if(roll < 4000)
        {
            drop[entity] = 1;
            itemSlot[entity] = 0;
        } else
        {
            drop[entity] = -1;
        }
        // Codes 5 through 34 get a value from 0 to enemyMaxHp / 7.
        if(drop[entity] >= 5 && drop[entity] < 35)
            dropValue[entity] = (short)(byte)randomInt(enemyMaxHp[entity] / 7 + 1);
    }

	/**
	 * Sums count rolls of 1..sides; (3, 6) gives 3..18, and a count of 0 gives 0.
	 */
	private int sumRolls(int count, int sides) {
        int total = 0;
        for(int n = 0; n < count; n++)
            total += randomInt(sides) + 1;

        return total;
    }

    
    /**
     * Lowers the slot's remaining hit points. At 0 or below, it clears timers, queues the drop,
     * credits experience and energy, sets boss flags and may spawn a boss or level up the player.
     */
    private void damageEntity(int entity, int amount)
    {
        enemyExp[entity] = enemyExp[entity] - amount;
        if(enemyExp[entity] <= 0)
        {
            enemyExp[entity] = 0;
            itemPrice[entity] = 0;
            burnTimer[entity] = 0;
            itemCount[entity] = 0;
            monsterDamageLatest[entity] = 0;
            aliveCount--;
            if(drop[entity] >= 0)
            {
                queueEffect(cellCol[entity], cellRow[entity], drop[entity], dropValue[entity], itemSlot[entity], 1);
                drop[entity] = -3;
                dead[entity] = 1;
                monsterTimer[entity] = (short)(80 + 3 * (playerData[9] - 1) / 2);
            }
            if((playerData[10] & 4) == 0 || enemyHp[entity] != 25)
            {
                // Because << binds after +, this is enemyY * ((6 - level + enemyMaxHp) << 1) * 10
                // / 100; with 20, level 3 and 4 it gives 20 * 14 * 10 / 100 = 28.
                int bonusGold = enemyY[entity] * (6 - playerData[9] + enemyMaxHp[entity] <= 0 ? 1 : 6 - playerData[9] + enemyMaxHp[entity] << 1) * 10 / 100;
                stats[17] += bonusGold;
            }
            // Killing kind 23 or 24 sets its flag and turns its cell into tile 5; kind 25 only
            // sets flag 4.
            if(enemyHp[entity] == 23)
            {
                playerData[10] |= 1;
                tiles[cellRow[entity]][cellCol[entity]] = 5;
            } else
            if(enemyHp[entity] == 24)
            {
                playerData[10] |= 2;
                tiles[cellRow[entity]][cellCol[entity]] = 5;
            } else
            if(enemyHp[entity] == 25)
                playerData[10] |= 4;
            // The floor-9 boss, kind 23, goes into slot 10, inside the block that holds slot 10's
            // last cell.
            if(playerData[1] == 9 && aliveCount == 0 && (playerData[10] & 1) == 0 && !bossSpawned)
            {
                spawnEntity(cellRow[10] / 5, cellCol[10] / 6, (byte)10, 23);
                bossSpawned = true;
                eventTriggered = true;
                message = "\u8C01\u6740\u6B7B\u4E86\u5B69\u5B50\u4EEC\uFF1F";
            }
            // On floor 19, each kill of kind 13 has a 1 in 20 chance of respawning that same slot
            // as kind 24.
            if(playerData[1] == 19 && !showMenu && enemyHp[entity] == 13 && (playerData[10] & 2) == 0 && randomInt(20) == 0)
            {
                spawnEntity(cellRow[entity] / 5, cellCol[entity] / 6, (byte)entity, 24);
                showMenu = true;
                eventTriggered = true;
                message = "\u4E0D\u8981\u6253\u6211\u4E86!";
            }
            // level up once the experience threshold is reached
            if(stats[17] >= maxHp)
            {
                playSound(2);
                stats[17] = 0;
                playerData[9]++;
                // HP gain is (playerData[6] + bonus) / 2 plus 0..2; every fifth level also raises
                // one of playerData[4..7].
                int xp = (playerData[6] + bonus) / 2 + randomInt(3);
                stats[18] += xp;
                stats[19] = stats[18];
                if(playerData[9] % 5 == 0)
                {
                    int slot = randomInt(4);
                    playerData[4 + slot]++;
                }
                message = "\u5347\u7EA7!!";
                animFrame = 12;
                animTick = 3;
                maxHp = 3 * playerData[9] * playerData[9] + 47 * playerData[9] + 226;
                maxHp = maxHp * playerData[9] * (playerData[9] + 1) / 12 + 24 * playerData[9];
                saveStats();
            }
            addEnergy((enemyMaxHp[entity] * 5 + enemyGold[entity] / 2 + (enemyType[entity] << 1) + enemyAtk[entity] * defence[entity]) / 100);
        }
    }

    
    /**
     * Takes column first and then row: columns 0..23, rows 0..19.
     */
    private boolean inMap(int i, int j)
    {
        return 0 <= i && i < 24 && 0 <= j && j < 20;
    }

    
    // Whether one of the first doorState items lies at (x, y).
    private boolean containsPair(byte x, byte y)
    {
        for(int i = 0; i < doorState; i++)
            if(pairKeys[i] == x && pairValues[i] == y)
                return true;
        return false;
    }

    
    /**
     * With the player at column 10, row 8, the view covers columns 7..14 and rows 4..12.
     */
    private boolean isInView(int col, int row)
    {
        if(playerData[2] - cursorCol <= col && col <= playerData[2] + jumpHeight && playerData[3] - attackPower <= row && row <= playerData[3] + defensePower)
            return true;
        else
            return false;
    }

    
    /**
     * State 80 pauses 500 ms once after this is set, then clears it.
     */
    boolean mapChanged = false;
    
    boolean restartRequested = false;
    private int counter = 0;
    private int frameDelay = 1;
	private int frameCount = 0;
    
    boolean dialogOpen;

}
