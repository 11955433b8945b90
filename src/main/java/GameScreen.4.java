import com.nokia.mid.ui.FullCanvas;

public class GameScreen extends FullCanvas implements Runnable {
	private static final int MONSTER_COUNT = 30, ACTION_QUEUE_LEN = 30, VIEW_COLS = 8, VIEW_ROWS = 9, MAP_COLS = 24, MAP_ROWS = 20, DISPLAY_MARGIN = 4, DRAW_OFF_X = 3, DRAW_OFF_Y = 4, FRAME_TIME = 4;

	private int mapCols = VIEW_COLS;
	private int mapRows = VIEW_ROWS;
	/**
	 * The hero is drawn at view column 3, row 4.
	 */
	private int cursorX = DRAW_OFF_X;
	private int marginRight = DISPLAY_MARGIN;

	private int cursorY = DRAW_OFF_Y;
	private int frameDelay = FRAME_TIME;

	private boolean bossOneSpawned = false, bossTwoSpawned = false;
	private boolean hasMessage = false;
	private int animTimer;
	private int[] monsterFlags = new int[MONSTER_COUNT];
	private byte[] enemyTypes = new byte[MONSTER_COUNT];
	private byte[] enemyLevels = new byte[MONSTER_COUNT];
	private int[] monsterKind = new int[MONSTER_COUNT];
	private int[] enemyAtk = new int[MONSTER_COUNT];
	private int[] enemyDef = new int[MONSTER_COUNT];
	private int[] enemySpeed = new int[MONSTER_COUNT];
	private int[] monsterHp = new int[MONSTER_COUNT];
	private int[] enemyY = new int[MONSTER_COUNT];
	private int[] enemyFrame = new int[MONSTER_COUNT];
	private int[] monsterSpeed = new int[MONSTER_COUNT];
	private byte[] monsterActive = new byte[MONSTER_COUNT];
	private int[] monsterTimer = new int[MONSTER_COUNT];
	private int[] itemValue = new int[MONSTER_COUNT];
	private int[] monsterAtk = new int[MONSTER_COUNT];
	private int[] monsterDef = new int[MONSTER_COUNT];
	private int[] monsterHitD = new int[MONSTER_COUNT];
	private byte[] buffer30A = new byte[MONSTER_COUNT];
	private short[] monsterBonus = new short[MONSTER_COUNT];
	private byte[] monsterFlag = new byte[MONSTER_COUNT];
	private byte placedMonsters, armorId;
	private byte[] itemTypes = new byte[ACTION_QUEUE_LEN];
	private byte itemCount, aliveMonsters;
	public static boolean exitRequested = false;
	private byte[][] drawnMap;
	private byte[][] mapData;
	private byte[][] flagGrid;
	private byte[][] baseMap = new byte[20][24];
	/**
	 * -1 marks an empty cell; otherwise it holds a monster slot.
	 */
	private byte[][] occupantIndex = new byte[MAP_ROWS][MAP_COLS];
	private byte state = 68;
	private String message;
	private int eventId;
	private boolean attackFlag = false;
	private boolean criticalFlag = false;
	private boolean fixedStartFlag = false;
	private int animFrame;
	private int dialogLength;
	private int dirY, lastRollC;
	private int oldestRoll;
	/**
	 * stats[17] is experience, [18] max HP, [19] current HP.
	 */
	private int[] stats = new int[23];
	/**
	 * saveData[1] is the stage 0-29, [2] and [3] the hero's map column and row, [9] the level,
	 * [10] bits set by boss kills, and [12] the index into the three tables below.
	 */
	private byte[] saveData = new byte[92];
	private int bufferPos;
	private int bufferLen;
	private int expNeeded;
	private byte armorSlot;
	byte attack;
	byte armorBonus;
	byte agilityBonus;
	byte accessoryBonus;
	/**
	 * All three tables are indexed by saveData[12] and must keep the same length, 33.
	 */
	private static byte[] attackOffsets = { 0, 0, 0, 0, 0, 3, 4, 3, 3, 4, 5, 5, 4, 6, 7, 7, 8, 10, 9, 11, 12, 1, 2, 3,
			5, 7, 10, 12, 15, 1, 2, 3, 5 };
	private static byte[] bonusTable = { 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 3, 4, 6, 5, 5, 7, 8, 8, 10, 11, 14, 0, 1, 2, 2, 3,
			4, 4, 5, 1, 2, 3, 5 };
	private static byte[] statusTable = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 1, 4, 8, 2, 5, 4, 0, 6, 2, 1, 7, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };
	private int[] flagBits = new int[54];

	private byte[] buffer = null;

	/**
	 * Zones are 5 rows by 6 columns, with zoneRow and zoneCol each 0-3. slot picks a zone cell
	 * row-major. enemyLevels holds the map row and enemyTypes the column.
	 */
	private void spawnMonster(int zoneRow, int zoneCol, byte index, int forcedKind) {
		int slot = randomInt(MONSTER_COUNT);
		int[][] typeTable = { 
				{ 0, 1, 2 }, { 0, 1, 3 }, { 1, 2, 3 }, { 3, 4, 4 }, { 4, 2, 5 }, { 5, 6, 5 }, { 5, 7, 6 },
				{ 7, 8, 9 }, { 8, 8, 9 }, { 9, 9, 9 }, { 9, 10, 10 }, { 10, 11, 12 }, { 11, 11, 12 }, { 10, 12, 13 },
				{ 13, 12, 11 }, { 14, 13, 13 }, { 12, 14, 14 }, { 13, 14, 13 }, { 12, 14, 15 }, { 13, 13, 15 },
				{ 14, 15, 16 }, { 14, 17, 15 }, { 16, 14, 17 }, { 16, 17, 18 }, { 18, 19, 19 }, { 18, 19, 20 },
				{ 20, 20, 21 }, { 20, 21, 21 }, { 21, 21, 22 }, { 21, 22, 22 } 
				};

		// Clears the slot's previous cell first; a fresh slot still holds 0, 0.
		occupantIndex[enemyLevels[index]][enemyTypes[index]] = -1;
		
		int monsterCount = enemyTypes.length;
		byte x, y;
		
		x = (byte)(5 * zoneRow + slot / 6);
		y = (byte)(6 * zoneCol + slot % 6);

		// pick another cell of the zone until a walkable one is found
		while (baseMap[x][y] >= 5) {
			// Never ends if all 30 cells of the zone are 5 or more.
			slot = randomInt(30);

			x = (byte) (5 * zoneRow + slot / 6);
			y = (byte) (6 * zoneCol + slot % 6);
		}
		enemyLevels[index] = x;
		enemyTypes[index] = y;

		occupantIndex[x][y] = index;

		int kind;
		if (forcedKind < 0) {
			int level = saveData[1] + index / (monsterCount / 3 + 1);
			if (level > 19) {
			}
			byte stage = saveData[1];

			// index/10 picks column 0-2, so slots 0-9, 10-19 and 20-29 use successive entries.
			// saveData[1] must be 0-29.
			kind = typeTable[saveData[1]][index / 10];
		} else {
			kind = forcedKind;
		}

		// On stage 29, slot 29 is kind 25 while bit 0x10 of saveData[10] is clear.
		if (saveData[1] == 29 && index == 29 && (saveData[10] & 0x10) == 0) {
			kind = 25;
		}
		monsterKind[index] = kind;
		enemyAtk[index] = (byte) stageData[kind][0];
		enemyDef[index] = (byte) stageData[kind][1];
		enemySpeed[index] = (byte) stageData[kind][2];
		monsterFlags[index] = (byte) stageData[kind][3];
		monsterSpeed[index] = (byte) stageData[kind][4];
		monsterTimer[index] = 0;
		monsterActive[index] = 0;
		itemValue[index] = 0;
		monsterAtk[index] = 0;
		monsterDef[index] = 0;
		monsterHitD[index] = 0;

		monsterHp[index] = stageData[kind][9];
		enemyY[index] = stageData[kind][9];
		enemyFrame[index] = stageData[kind][10];

		rollMonsterKind(index);

		aliveMonsters++;
	}

	private boolean isFreeCell(int row, int col, int index) {
		// dx and dy are view-relative, so cells outside the 8 by 9 view count as blocked. A dead
		// occupant does not block.
		int dx = col - (saveData[2] - cursorX);
		int dy = row - (saveData[3] - cursorY);

		if (!inBounds(col, row)) {
			return false;
		}
		if (dx < 0 || dy < 0 || dx >= mapCols || dy >= mapRows) {
			return false;
		}

		byte mapCell = mapData[dy][dx];
		byte occupant = flagGrid[dy][dx];

		// walls block unless the monster can pass through them
		if (mapCell >= 11 && (monsterFlags[index] & 1) == 0) {
			return false;
		}
		if (occupant < 0) {
			return true;
		}
		if (monsterHp[occupant] <= 0) {
			return true;
		}
		return false;
	}

	private void generateLevel() {
		int skip = -1;

		resetGameState();

		itemCount = 0;
		placedMonsters = 0;
		armorId = 0;

		// Except on stages 9, 19 and 29, half the time one zone from 1-14 gets pattern 0 and no
		// features. Zones 0 and 15 are never picked.
		if (randomInt(2) == 0 && saveData[1] != 9 && saveData[1] != 19 && saveData[1] != 29) {
			skip = randomInt(14) + 1;
		}

		for (byte group = 0; group < 16; group++)
		{
			int patternIndex;
			if (group != skip) {
				patternIndex = randomInt(15) + 1;
			} else {
				patternIndex = 0;
			}
		
			for (byte k = 0; k < 30; k++) {
				// 16 zones of 5 by 6 tile the 20 by 24 map; pattern char k fills zone row k/6,
				// column k%6.
				byte cellRow = (byte) (k / 6 + 5 * (group / 4));
				byte cellCol = (byte) (k % 6 + 6 * (group % 4));

				int cell = decodeChar(patternRows[patternIndex].charAt(k));

				// Stages ending in 4 ignore patterns: about one cell in nine becomes 2, and
				// nothing is queued.
				if (saveData[1] % 10 == 4) {
					baseMap[cellRow][cellCol] = randomInt(9) == 0 ? (byte) 2 : (byte) 0;
				} else {
					// Tile 24 always queues and tile 4 one time in three; both are stored as 4.
					if (cell == 4 || cell == 24) {
						if (randomInt(3) == 0 || cell == 24) {
							queueAction(cellCol, cellRow, (byte) (randomInt(31) + 2), (short) 0, (byte) cell, 1);
						}
						cell = 4;
					}
					baseMap[cellRow][cellCol] = (byte) cell;
				}
				occupantIndex[cellRow][cellCol] = -1;
			}

			// At most one of features 38, 10, 9 and 39 per zone.
			int placed = 0;

			byte px = (byte) (group % 4 * 6 + randomInt(6));

			byte py = (byte) (group / 4 * 5 + randomInt(5));

			if (randomInt(10) == 0 && group != skip) {

				baseMap[py][px] = 0;
				byte drop = rollDrop(0);

				queueAction(px, py, (byte) 38, (short) drop, (drop == 0 ? (byte) 2 : (byte) 0), 1);

				placed = 1;
			}
			if (randomInt(40) == 0 && group != skip && saveData[1] != 29 && placed == 0) {
				baseMap[group / 4 * 5 + randomInt(5)][group % 4 * 6 + randomInt(6)] = 10;
				placed = 1;
			}
			if (randomInt(10) == 0 && group != skip && placed == 0) {
				if (placed == 0) {
					baseMap[group / 4 * 5 + randomInt(5)][group % 4 * 6 + randomInt(6)] = 9;
					placed = 1;
				}
			}

			byte qx = (byte) (group % 4 * 6 + randomInt(6));
			byte qy = (byte) (group / 4 * 5 + randomInt(5));

			if (randomInt(30) == 0 && group != skip && placed == 0) {
				baseMap[qy][qx] = 0;

				queueAction(qx, qy, (byte) 39, (short) rollDrop(1), (byte) randomInt(saveData[9] / 9 + 1), 1);
			}
		}

		// Tile 5 is withheld on stage 9 until bit 1, on stage 19 until bit 2, and always on stage
		// 29.
		if (!(saveData[1] == 9 && (saveData[10] & 1) == 0)) {
			if (!(saveData[1] == 19 && (saveData[10] & 2) == 0)) {
				if (saveData[1] == 29) {
				} else {
					byte gx;
					byte gy;

					do {
						gx = (byte) randomInt(24);
						gy = (byte) randomInt(20);
					} while (baseMap[gy][gx] > 1 || (inBounds(gx, gy)));

					baseMap[gy][gx] = 5;

					if (fixedStartFlag) {
						saveData[2] = gx;
						saveData[3] = gy;
					}
				}
			}
		}
		byte gx;
		byte gy;

		if (saveData[1] > 0) {

			do {
				gx = (byte) randomInt(24);
				gy = (byte) randomInt(20);
			} while (baseMap[gy][gx] > 1 || (inBounds(gx, gy)));

			baseMap[gy][gx] = 7;
		} else {
			gy = 1;
			gx = 1;

			baseMap[gy][gx] = 0;
		}

		// Without fixedStartFlag the hero starts on tile 7, or at (1,1) on stage 0.
		if (!fixedStartFlag) {
			saveData[2] = gx;
			saveData[3] = gy;
		}

		int monsterCount = enemyTypes.length;

		// spread the monsters over all zones except the top-left one
		while (placedMonsters < monsterCount) {

			byte zx, zy;
			// 15 zones share 30 slots, so two passes give each zone two monsters. The break only
			// leaves the inner loop.
			for (zx = 0; zx < 4; zx++) {
				for (zy = 0; zy < 4; zy++) {
					if (!(zx == 0 && zy == 0)) {
						if (placedMonsters < monsterCount) {
							spawnMonster(zx, zy, placedMonsters, -1);
							placedMonsters++;

						} else {
							break;
						}
					}
				}
			}
		}

		armorId = placedMonsters;

		updateView();

		exitRequested = true;
	}

	private void rollMonsterKind(int index) {
		int kind = monsterKind[index];
		short dropA = stageData[kind][5];
		short dropB = stageData[kind][7];
		// roll is 0-9999. Columns 5 and 7 are chances per 10000 for the items in columns 6 and 8.
		// Fixed bands of 5, 5, 90, 5 and 2 follow, then item 0 up to 3000, item 1 up to 4000, else
		// -1 for no drop. Example: dropA+dropB = 500 gives item 0 for rolls 607-2999.
		int roll = randomInt(10000);

		monsterBonus[index] = 0;

		if (randomInt(100) == 0) {
			monsterFlag[index] = 1;
		}
		if (roll < dropA) {
			buffer30A[index] = (byte) stageData[kind][6];
		} else if (roll < dropA + dropB) {
			buffer30A[index] = (byte) stageData[kind][8];
		} else if (roll < 5 + dropA + dropB) {
			buffer30A[index] = 2;
		} else if (roll < 10 + dropA + dropB) {
			buffer30A[index] = 3;
		} else if (roll < 100 + dropA + dropB) {
			buffer30A[index] = 1;
		} else if (roll < 105 + dropA + dropB) {
			buffer30A[index] = 33;
		} else if (roll < 107 + dropA + dropB) {
			// Below level 7 this band leaves buffer30A unchanged.
			if (saveData[9] >= 7) {
				buffer30A[index] = 34;
			}
		} else {
			if (roll < 3000) {
				buffer30A[index] = 0;

				int extra = randomInt((saveData[1] + enemyAtk[index]) * 3 + 7) + enemyAtk[index];

				// The bonus is 8/5 of extra, so 10 gives 16.
				monsterBonus[index] = (short) (extra + 3 * extra / 5);
				monsterFlag[index] = 0;
			} else if (roll < 4000) {
				buffer30A[index] = 1;
				monsterFlag[index] = 0;
			} else {
				buffer30A[index] = -1;
			}
		}
		if (buffer30A[index] >= 5 && buffer30A[index] < 35) {
			// Items 5-34 get a bonus of 0 to enemyAtk/7, so enemyAtk 14 gives 0-2.
			monsterBonus[index] = (short) (byte) randomInt(enemyAtk[index] / 7 + 1);
		}
	}

	/**
	 * Each die gives 1 to sides, so 3 dice of 6 give 3-18; count 0 gives 0.
	 */
	private int sumRolls(int count, int sides) {
		int sum = 0;
		for (int k = 0; k < count; k++) {
			sum += randomInt(sides) + 1;
		}
		return sum;
	}

	private void damageMonster(int index, int amount) {
		monsterHp[index] = monsterHp[index] - amount;

		if (monsterHp[index] <= 0) {
			monsterHp[index] = 0;
			monsterHitD[index] = 0;
			monsterDef[index] = 0;
			monsterAtk[index] = 0;
			itemValue[index] = 0;

			aliveMonsters--;

			// A negative drop means none; -3 marks it dropped.
			if (buffer30A[index] >= 0) {
				queueAction(enemyTypes[index], enemyLevels[index], buffer30A[index], monsterBonus[index],
						monsterFlag[index], 1);

				buffer30A[index] = -3;
				monsterActive[index] = 1;
				// Level 5 gives 80+3*4/2 = 86.
				monsterTimer[index] = (short) (80 + 3 * (saveData[9] - 1) / 2);
			}

		

				// Kind 25 gives experience only while bit 4 is clear; the bit is set below, so
				// only its first kill counts.
				if ((saveData[10] & 4) == 0 || monsterKind[index] != 25) {
					// Example: enemyFrame 50, level 3, enemyAtk 5 give (6-3+5)<<1 = 16, so
					// 50*160/100 = 80. A sum that is not positive makes the factor 1.
					int expGain = enemyFrame[index] * ((6 - saveData[9] + enemyAtk[index] > 0
							? (6 - saveData[9] + enemyAtk[index] << 1)
							: 1) * 10) / 100;

					stats[17] += expGain;
				}

				if (monsterKind[index] == 23) {
					saveData[10] |= 1;
					// Tile 5 on the boss's cell, with bit 1 or 2, is what generateLevel withholds
					// on stages 9 and 19.
					baseMap[enemyLevels[index]][enemyTypes[index]] = 5;
				} else if (monsterKind[index] == 24) {
					saveData[10] |= 2;
					baseMap[enemyLevels[index]][enemyTypes[index]] = 5;
				} else {
					if (monsterKind[index] == 25) {
						saveData[10] |= 4;
					}
				}
			 // Reuses slot 10 in the zone that slot last stood in. spawnMonster counts it alive
			 // again.
			 if (saveData[1] == 9 && aliveMonsters == 0 && (saveData[10] & 1) == 0 && !bossOneSpawned) {
				spawnMonster(enemyLevels[10] / 5, enemyTypes[10] / 6, (byte) 10, 23);
				bossOneSpawned = true;

				hasMessage = true;

				message = "谁杀死了孩子们？";
			}  if (saveData[1] == 19 && !bossTwoSpawned && monsterKind[index] == 13 && (saveData[10] & 2) == 0
					&& randomInt(20) == 0) {
				// Reuses the slot just killed.
				spawnMonster(enemyLevels[index] / 5, enemyTypes[index] / 6, (byte) index, 24);
				bossTwoSpawned = true;

				hasMessage = true;

				message = "不要打我了!";
			} if (stats[17] >= bufferLen) {
				// Checked only on a kill, so at most one level per kill, and leftover experience
				// is lost.
				playSound(2);

				stats[17] = 0;

				saveData[9]++;

				int gain = (saveData[6] + armorBonus) / 2 + randomInt(3);

				stats[18] += gain;
				stats[19] = stats[18];

				// Every fifth level raises one of saveData[4..7] at random.
				if (saveData[9] % 5 == 0) {
					int pick = randomInt(4);

					saveData[4 + pick]++;

				}

				message = "升级!!";

				animFrame = 12;

				animTimer = 3;

				// Next threshold for level L is (3L²+47L+226)*L*(L+1)/12 + 24L; L = 2 gives
				// 332*6/12+48 = 214.
				bufferLen = 3 * saveData[9] * saveData[9] + 47 * saveData[9] + 226;
				bufferLen = bufferLen * saveData[9] * (saveData[9] + 1) / 12 + 24 * saveData[9];

				saveState();
			}
			adjustCoins(
					(enemyAtk[index] * 5 + enemyY[index] / 2 + (monsterSpeed[index] << 1) + enemyDef[index] * enemySpeed[index]) / 100);
		}
	}

	private boolean inBounds(int x, int y) {
		if (0 <= x && x < MAP_COLS && 0 <= y && y < MAP_ROWS) {
			return true;
		}
		return false;
	}

	private boolean inPlayerView(int x, int y) {
		// 3 columns left to 4 right and 4 rows up to 4 down give 8 by 9, matching mapCols and
		// mapRows.
		if (saveData[2] - cursorX <= x && x <= saveData[2] + marginRight && saveData[3] - cursorY <= y
				&& y <= saveData[3] + frameDelay) {
			return true;
		}
		return false;
	}

	private void movePlayer(int dir) {
		int nx = saveData[2];
		int ny = saveData[3];

		boolean canMove = true;
		int dxStep = 0;
		int dyStep = 0;
		int hitX = 0;
		int hitY = 0;

		if (dir == -3 || dir == 52) {
			dxStep = -1;
			nx--;
		}

		if (dir == -4 || dir == 54) {
			dxStep = 1;
			nx++;
		}
	
		if (dir == -1 || dir == 50) {
			dyStep = -1;
			ny--;
		}
		if (dir == -2 || dir == 56) {
			dyStep = 1;
			ny++;
		}

		// A step off the map does nothing, not even healing. mapData and flagGrid are
		// view-relative and the hero sits at (cursorX, cursorY).
		if (inBounds(nx, ny)) {
			if (mapData[cursorY + dyStep][cursorX + dxStep] >= 11) {
				
				canMove = false;
			} else
			{
				int attempt = 0;
				// With attackFlag the whole attack runs twice.
				do {
					int hits = 0;
					int extraHits = 0;

					byte target;

					// The weapon's statusTable entry picks an effect: 2 hits up to three cells, 1
					// also hits two cells ahead, and 8 may set the target's timer, which holds it
					// still. Effect 8 applies only when enemyAtk is below 20, with chance
					// saveData[5]*5 in 10000.
					if ((target = flagGrid[cursorY + dyStep][cursorX + dxStep]) >= 0 && monsterHp[target] > 0) {
						if (statusTable[saveData[12]] == 2) {
							hits = 3;
						} else if (statusTable[saveData[12]] == 1) {
							extraHits = 2;
						} else if (statusTable[saveData[12]] == 8
								&& enemyAtk[target] < 20) {
							if (randomInt(10000) < saveData[5] * 5) {
								monsterTimer[target] = saveData[8];
							}
						} 

						
						do {
							if (monsterHp[target] > 0) {
								if (animFrame != 2) {
									animFrame = 2;

									animTimer = 1;
								}

								// Per mille. Example: saveData[4]+attack = 20 and saveData[14] = 1
								// give 30+20+70 = 120, a 12% chance.
								criticalFlag = randomInt(1000) < (saveData[4] + attack >= 18
										? (30 + (saveData[4] + attack - 18) * 10)
										: 0) + saveData[14] * 70;

								int dmg = 0;
								// Per mille; it may pass 1000 or fall below 0. Example: level 5
								// against enemyAtk 7 with an agility sum of 10 gives 400-80+100 =
								// 420.
								int hitChance = 400 + (saveData[9] - enemyAtk[target]) * 40
										+ (saveData[5] + agilityBonus + saveData[13]) * 10 + saveData[14] * 70;

								if (randomInt(1000) < hitChance) {

									// The dice sum is at least 1. Example: dice 6, strength sum
									// 10, agility sum 10 give 6*12*15/225 = 4.
									dmg = Math.max(sumRolls(bonusTable[saveData[12]],
											attackOffsets[saveData[12]] + saveData[13]), 1) * (saveData[4] + attack + 2)
											* (saveData[5] + agilityBonus + 5) * (criticalFlag ? 2 : 1) / 225;

									if (saveData[4] + attack >= 20) {
										dmg = dmg * 13 / 10;
									}

									if (statusTable[saveData[12]] == 3 && (monsterFlags[target] & 16) != 0) {
										dmg = dmg * 3 / 2;
									}
								}
								// Shifts the last four damage values one place: itemValue holds
								// the newest, then monsterAtk, monsterDef and monsterHitD. -1
								// marks a miss.
								monsterHitD[target] = monsterDef[target];
								monsterDef[target] = monsterAtk[target];
								monsterAtk[target] = itemValue[target];

								if (dmg > 0) {
									if (dmg > 1999) {
										dmg = 1999;
									}
									itemValue[target] = dmg;

									if (attackFlag) {
										playSound(1);
									} else {
										playSound(1);
									}
									damageMonster(target, dmg);
								} else {
									playSound(3);
									itemValue[target] = -1;
									criticalFlag = false;
								}

								canMove = false;
							}
							hits--;
							extraHits--;
							
							// sweep: also hit the cells beside the target
							if (hits == 2) {
								// At hits 2 and 1 the cells beside the hero, across the move
								// direction, are tried. An empty cell lowers hits at once, so the
								// second side is tried in the same pass.
								if (dxStep != 0) {
									hitX = cursorX;
									hitY = cursorY + 1;
								}
								if (dyStep != 0) {
									hitX = cursorX + 1;
									hitY = cursorY;
								}
								if ((target = flagGrid[hitY][hitX]) < 0) {
									hits--;
								}
							}

							if (hits == 1) {
								if (dxStep != 0) {
									hitX = cursorX;
									hitY = cursorY - 1;
								}
								if (dyStep != 0) {
									hitX = cursorX - 1;
									hitY = cursorY;
								}
								if ((target = flagGrid[hitY][hitX]) < 0) {
									hits--;
								}
							}

							// reach: also hit the cell behind the target
							if (extraHits == 1) {
								if (dxStep != 0) {
									hitX = cursorX + 2 * dxStep;
									hitY = cursorY;
								}
								if (dyStep != 0) {
									hitX = cursorX;
									hitY = cursorY + 2 * dyStep;
								}
								if ((target = flagGrid[hitY][hitX]) < 0) {
									extraHits--;
								}
							}
						} while (hits > 0 || extraHits > 0);
					}
				} while (attackFlag && ++attempt < 2);
			}

			if (canMove) {
				saveData[2] = (byte) nx;
				saveData[3] = (byte) ny;
			}

			if (armorSlot % 5 == 4) {
				advanceHealing((saveData[6] + armorBonus) / 5);
			}
		}
	}
	private void moveMonster(byte index) {
        int steps = 1;
        int step = 1;
        int threshold = (saveData[5] + agilityBonus - 4) / 3;

        boolean slow = false;
        // A monster faster than threshold moves twice unless saveData[15] is 27. A slower one
        // loses each step with chance (threshold-speed)*10%; threshold 5 against speed 3 gives
        // 20%.
        if (monsterSpeed[index] > threshold && saveData[15] != 27) steps = 2;
        else if (monsterSpeed[index] < threshold) slow = true;

        // enemyY holds max HP, since it comes from the same stageData column as monsterHp. Bit 64
        // heals max/50 per turn, capped at max.
        if ((monsterFlags[index] & 64) != 0) {
            monsterHp[index] = Math.min(monsterHp[index] + enemyY[index] / 50, enemyY[index]);
        }

        if (monsterHp[index] > 0) {
            // Below a fifth of max HP (under 20 of 100), bit 2 flees, bit 4 reverses steps, and
            // bit 8 sets state 4, which deals 1.5 times damage.
            if (monsterHp[index] < enemyY[index] / 5) {
                if ((monsterFlags[index] & 2) != 0 && monsterTimer[index] <= 0) {
                    monsterActive[index] = 3;
                    monsterTimer[index] = 2;
                } else if ((monsterFlags[index] & 4) != 0) {
                    step = -1;
                } else if ((monsterFlags[index] & 8) != 0) {
                    monsterActive[index] = 4;
                }
            }

            if (monsterTimer[index] > 0) {
                steps = 0;
                monsterTimer[index]--;
            }

            // Checked after the timer so a fleeing monster still takes one step, even with its
            // timer just set to 2. Step -1 sends that step away from the hero, and state 5 stops
            // it repeating.
            if (monsterActive[index] == 3) {
                steps = 1;

                step = -1;
                monsterActive[index] = 5;
            }
        } else steps = 0;

        for (int stepNo = 0; stepNo < steps; ++stepNo) {
            byte heroX = saveData[2];
            byte heroY = saveData[3];

            int mx = enemyTypes[index];
            int my = enemyLevels[index];

            int oldX = mx;
            int oldY = my;

            boolean move = true;

            if (slow && move) {
                if (randomInt(100) < (threshold - monsterSpeed[index]) * 10) move = false;
            }

            if (move) {
                // Chases along the axis with the larger distance, and a tie goes either way 50/50.
                int diff = Math.abs(mx - saveData[2]) - Math.abs(my - saveData[3]);
                if (diff == 0) {
                    if (randomInt(100) < 50) diff = 1;
                }

                if (diff > 0) {
                    if (mx > heroX && isFreeCell(my, mx - step, index)) mx -= step;
                    else if (mx < heroX && isFreeCell(my, mx + step, index)) mx +=  step;
                    else if (my > heroY && isFreeCell(my - step, mx, index)) my -=  step;
                    else if (my < heroY && isFreeCell(my + step, mx, index)) my += step;

                    else {
                        if (randomInt(100) < 50) {
                            if (isFreeCell(my - step, mx, index)) my -= step;
                            else if (isFreeCell(my + step, mx, index)) my +=  step;
                        } else {
                            if (isFreeCell(my + step, mx, index)) my += step;
                            else if (isFreeCell(my - step, mx, index)) my -= step;
                        }
                    }
                } else {
                    if (my > heroY && isFreeCell(my - step, mx, index)) my -= step;
                    else if (my < heroY && isFreeCell(my + step, mx, index)) my += step;
                    else if (mx > heroX && isFreeCell(my, mx - step, index)) mx -= step;
                    else if (mx < heroX && isFreeCell(my, mx + step, index)) mx +=  step;
                    else if (randomInt(100) < 50) {
                        if (isFreeCell(my, mx - step, index)) mx -= step;
                        else if (isFreeCell(my, mx + step, index)) mx +=  step;
                    } else {
                        if (isFreeCell(my, mx + step, index)) mx +=  step;
                        else if (isFreeCell(my, mx - step, index)) mx -=  step;
                    }
                }

                // Reaching the hero's cell is an attack, and the monster keeps its cell.
                if (mx == heroX && my == heroY) {
                    if ((monsterFlags[index] & 32) != 0) monsterFlags[index] = monsterFlags[index] - 32 + 2;
                    int dmg = 0;
                    // Per mille, and never below enemyAtk - bufferPos.
                    int hitChance = 900 + (enemyAtk[index] - saveData[9]) * 50 - (3 * (saveData[7] + accessoryBonus) + (bufferPos << 1) + 3 * saveData[8]) * 10;

                    // shift the history of damage dealt to the player
                    oldestRoll = lastRollC;

                    lastRollC = dirY;
                    dirY = dialogLength;
                    if (hitChance < enemyAtk[index] - bufferPos) hitChance = enemyAtk[index] - bufferPos;

                    if (randomInt(1000) < hitChance) {
                        // Each point of bufferPos cuts damage by 2.5%; 8 leaves 80%. The result is
                        // at least a random 0-2.
                        dmg = Math.max(Math.max(sumRolls(enemyDef[index], enemySpeed[index]), 1) * (1000 - 25 * bufferPos) / 1000, randomInt(3));

                        if (monsterActive[index] == 4) dmg = 3 * dmg / 2;

                        if (saveData[15] == 28) dmg = dmg * 8 / 10;

                        dialogLength = dmg;
                    } else dialogLength = -1;

                    // A miss leaves dmg at 0, so HP is unchanged, and records -1.
                    stats[19] -= dmg;
                } else if ((mx >= 6 || my >= 5 || saveData[1] != 0) && (monsterFlags[index] & 32) == 0) {
                    byte cellMap = mapData[my - (saveData[3] - cursorY)][mx - (saveData[2] - cursorX)];
                    byte cellFlag = flagGrid[my - (saveData[3] - cursorY)][mx - (saveData[2] - cursorX)];

                    // When no direction was free, mx and my still name the monster's own live
                    // cell, so this skips the write. A monster with bit 1 passes walls and bodies.
                    // Old and new cells must both lie inside the view, or the flagGrid indices go
                    // out of range.
                    if ((cellMap >= 11 || (cellFlag >= 0 && monsterHp[cellFlag] > 0)) && (monsterFlags[index] & 1) == 0) continue;
                    enemyTypes[index] = (byte) mx;
                    enemyLevels[index] = (byte) my;

                    occupantIndex[oldY][oldX] = -1;
                    flagGrid[oldY - (saveData[3] - cursorY)][oldX - (saveData[2] - cursorX)] = -1;

                    occupantIndex[my][mx] = index;
                    flagGrid[my - (saveData[3] - cursorY)][mx - (saveData[2] - cursorX)] = index;
                }
            }
        }
    }

}
