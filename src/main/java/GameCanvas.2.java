/*
 * Game screen for a Nokia full-screen canvas: buildView copies the part of the 24-by-20 tile world
 * around the player (column in playerData[2], row in playerData[3]) into the view grids, and the
 * draw methods paint cells, ground items, monsters with rising damage numbers, the player, the
 * status bar, dialogs, menu and title. Ground items live in parallel arrays counted by doorState,
 * and monsters in 30-slot parallel arrays counted by equipArmor. drawItems must run before
 * addItem, because it records in mapLayer which ground item lies under the player, and addItem
 * removes that entry. playerData and stats are shared by nearly every method.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
	private boolean paused = false;

	/**
	 * 玩家脚下物品的下标，-1 为没有
	 */
	private byte mapLayer;

	private int viewWidth = 8; // 横向能看到的格数
	private int viewHeight = 9; // 纵向能看到的格数
	/**
	 * Columns shown left of the player; with jumpHeight on the right this gives viewWidth (3 + 1 +
	 * 4 = 8).
	 */
	private int cursorCol = 3;

	private int jumpHeight = 4;
	/**
	 * Rows shown above the player; with defensePower below this gives viewHeight (4 + 1 + 4 = 9),
	 * so the player sits at view cell (4, 3).
	 */
	private int attackPower = 4;
	private int defensePower = 4;
	private int selectedIndex = 0;
	private int menuIndex;
	private boolean finished;
	private String itemTitle;
	private String itemStats;
	private int lives;

	private boolean needsRedraw = false;
	private boolean inBattle = false;
	/**
	 * 是否已显示过小孩的对话
	 */
	private boolean showHelp = false;
	private boolean eventTriggered = false;
	private boolean fadingIn = false;
	/**
	 * 屏幕宽高
	 */
	private int screenWidth;
	private int screenHeight;
	private int canvasWidth;
	private int canvasBottom;
	private int animTick;
	/**
	 * Per-monster parallel arrays, all indexed by the same slot below equipArmor.
	 */
	private int[] enemyX = new int[30];
	private byte[] cellCol = new byte[30];
	private byte[] cellRow = new byte[30];
	private int[] enemyHp = new int[30];
	private int[] enemyMaxHp = new int[30];
	private int[] enemyExp = new int[30];

	private byte[] dead = new byte[30];
	private int[] monsterTimer = new int[30];
	private int[] monsterDamageLatest = new int[30];
	private int[] itemCount = new int[30];
	private int[] burnTimer = new int[30];
	private int[] itemPrice = new int[30];
	private byte[] drop = new byte[30];
	/**
	 * Number of monster slots in use; loops in updateMonsters and drawMonsters stop here.
	 */
	private byte equipArmor;

	/**
	 * Ground-item parallel arrays holding column, row, tile/name index, amount and overlay flag;
	 * doorState is the count, and entries stay packed because removal shifts later ones down.
	 */
	private byte[] pairKeys = new byte[30];
	private byte[] pairValues = new byte[30];
	private byte[] itemLevels = new byte[30];
	private short[] partyMp = new short[30];
	private byte[] itemKinds = new byte[30];
	private byte doorState;
	private int gold;
	public static boolean debug = false;
	private byte[][] distanceMap;
	private byte[][] baseGrid;
	private byte[][] eventMap;
	private byte[][] tiles = new byte[20][24];
	private byte[][] absoluteMonsterGrid = new byte[20][24];
	private byte state = 68;// 游戏的状态
	private String dialogText;
	private String message;
	private int dialogPortrait;
	private byte battleTurn;

	private boolean needsSave = false;
	private int frameTick;
	private int animFrame;
	/**
	 * 角色数值
	 */
	private int[] stats = new int[23];
	/**
	 * 角色数据
	 */
	private byte[] playerData = new byte[92];

	private int dialogLen;
	private byte dialogSpeaker;
	private int maxMp;
	/**
	 * Category per item index; categories 1 to 3 show the amount with a "+" sign in item texts.
	 */
	private static byte[] categoryTable = {8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2,
			2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 7, 7};
	private Image imgTitle;
	private Image imgBackground;
	private Image[] imgEnemies = new Image[21];
	private Image[] imgItems = new Image[26];
	private Image imgHero;
	private Image imgShadow;
	private Image imgMap;
	private Image[] feanorImages = new Image[13];
	private Image imgFace;
	private Image imgFrame;
	protected final Font smallFont = Font.getFont(0, 0, 8);
	private int panelIndex = 0;
	private int pageIndex = 0;
	private static final String[] mainMenuItems = {"开始", "继续", "帮助", "设置", "记录", "关于", "退出"};
	boolean keyHeld = false;
	boolean restartRequested = false;

	/**
	 * Only one key is buffered: once restartRequested is set, further keys are dropped until the
	 * flag is cleared; states 68 and 67 ignore keys, and state 2 only marks finished.
	 */
	public void keyPressed(int keyCode) {
		if (state == 2) {
			finished = true;
		} else if (state == 68 || state == 67 || restartRequested) {
			return;
		} else {
			restartRequested = true;
			menuIndex = keyCode;
		}
	}

	/**
	 * Returns true when the pickup was applied; kind 0 adds to stats[20], kind 1 adds experience,
	 * any other kind goes into the bag. Any exception is swallowed and the current result is
	 * returned.
	 */
	private boolean addItem(byte kind, short amount, byte level, boolean stackable) {
		int dialogShown = 0;
		boolean okEvent = false;
		int updateStatsFlag = 0;
		try {
			playSound(4);
			if (kind == 0) {
				if (stats[20] + amount > 0) {
					stats[20] += amount;
					saveStats();
				}
				dialogShown = 1;
				okEvent = true;
			} else {
				// Bag slots are three bytes each from playerData[24] (kind, amount, level); a slot
				// is free when its kind byte is zero or less. The loops try slots in the order 0,
				// 4, 8, 1, 5, 9, 2, 6, 10, 3, 7, 11.
				if (kind != 1) {
					// 放入物品栏的第一个空位
					for (byte slot = 0; slot < 4; slot++) {

						for (byte pos = slot; pos < 12; pos = (byte) (pos + 4)) {
							if (playerData[24 + pos * 3] <= 0) {
								playerData[24 + pos * 3] = kind;
								playerData[25 + pos * 3] = (byte) amount;
								playerData[26 + pos * 3] = level;
								if (stackable) {
									dialogShown = 1;
								}
								okEvent = true;
								break;
							}
						}

						if (okEvent) {
							break;
						}

					}
				} else {
					// 增加经验，满则升级
					if (playerData[60] != 10) {
						// The gain is skipped when playerData[60] is 10, but the level-up check
						// below still runs.
						stats[16] += (randomInt(playerData[1]) + 5) * (level + 1);
					}

					if (stats[16] >= maxMp) {
						playerData[61]++;
						if (playerData[61] % 3 == 2) {
							playerData[63]++;
						}
						stats[16] = 0;
						// New threshold for the level in playerData[61]; for level 1: 7+3+28 = 38,
						// then 38*1*4/7 + 5 + 24 = 50; for level 2: 62, then 620/7 + 10 + 24 =
						// 122.
						maxMp = 7 * playerData[61] * playerData[61] + 3 * playerData[61] + 28;
						maxMp = maxMp * playerData[61] * (playerData[61] + 3) / 7 + playerData[61] * 5 + 24;
						recalculateStats();
						updateStatsFlag = 1;
					}
					dialogShown = 1;
					okEvent = true;
				}
			}
			// 从地图上移除脚下的物品
			if (dialogShown == 1) {
				// The ground entry is removed only when dialogShown is set: always for kinds 0 and
				// 1, and for bag items only if stackable is true. Entries after mapLayer shift
				// down one place to keep the arrays packed.
				for (byte i = (byte) (mapLayer + 1); i < doorState; i++) {
					pairKeys[i - 1] = pairKeys[i];
					pairValues[i - 1] = pairValues[i];
					itemLevels[i - 1] = itemLevels[i];
					partyMp[i - 1] = partyMp[i];
					itemKinds[i - 1] = itemKinds[i];
				}
				doorState--;
			}
			if (!okEvent) {
				message = "物品栏已满";
			} else {
				if (kind == 0) {
					dialogText = amount + " " + itemNames[kind];
				} else if (categoryTable[kind] >= 1 && categoryTable[kind] <= 3) {
					dialogText = (amount > 0 ? "+" + amount : "") + itemNames[kind];
				} else {
					dialogText = itemNames[kind];
				}
				dialogPortrait = kind;
				battleTurn = level;
				message = null;
			}
			if (updateStatsFlag != 0) {
				saveStats();
			}
		} catch (Exception e) {

		}
		return okEvent;
	}

	/**
	 * Fills baseGrid and eventMap, both viewHeight by viewWidth, so that view cell (row, col)
	 * shows world cell (row + playerRow - attackPower, col + playerCol - cursorCol).
	 */
	private void buildView() {
		for (int row = 0; row < viewHeight; row++) {
			for (int col = 0; col < viewWidth; col++) {
				int mapY = row + playerData[3] - attackPower;
				int mapX = col + playerData[2] - cursorCol;
				if (inMap(mapX, mapY)) {
					baseGrid[row][col] = tiles[mapY][mapX];
					eventMap[row][col] = absoluteMonsterGrid[mapY][mapX];
				} else {
					// 地图外：边框或黑色
					int tile = 55;
					// Outside the world, row -2 gives 51, row 20 gives 53, row -1 gives 11, and
					// column 24 or -1 gives 52 or 54; any other cell, such as corner (-1, -2),
					// stays 55 (black). eventMap is not written for these cells.
					if (mapX > -1 && mapX < 24) {
						if (mapY == -2) {
							tile = 51;
						} else if (mapY == 20) {
							tile = 53;
						} else if (mapY == -1) {
							tile = 11;
						}
					}
					if (mapY > -2 && mapY < 20) {
						if (mapX == 24) {
							tile = 52;
						} else if (mapX == -1) {
							tile = 54;
						}
					}
					baseGrid[row][col] = (byte) tile;
				}
			}
		}
	}

	/**
	 * Counts down respawn timers of dead monsters and moves those inside the visible window;
	 * clamps stats[19] at zero afterwards.
	 */
	private void updateMonsters() {
		int stat = stats[19];
		for (byte monster = 0; monster < equipArmor; monster++) {
			// When playerData[1] is 9 and bit 0 of playerData[10] is clear, respawn timers do not
			// advance.
			if (playerData[1] == 9 && (playerData[10] & 1) == 0) {

			} else {
				if (dead[monster] == 1) {

					// Timer stops at zero; at zero the monster is respawned every call while
					// dead[monster] stays 1.
					monsterTimer[monster] = monsterTimer[monster] > 0 ? (short) (monsterTimer[monster] - 1) : 0;

					if (monsterTimer[monster] == 0) {
						spawnEntity(cellRow[monster] / 5, cellCol[monster] / 6, monster, -1);
					}
				}
			}
			// 只移动视野内的怪物
			if (playerData[2] - cursorCol <= cellCol[monster] && cellCol[monster] <= playerData[2] + jumpHeight
					&& playerData[3] - attackPower <= cellRow[monster]
					&& cellRow[monster] <= playerData[3] + defensePower && enemyExp[monster] > 0) {
				// Only monsters within cursorCol left, jumpHeight right, attackPower above and
				// defensePower below the player, and with enemyExp above zero, are moved.
				moveMonster(monster);
				if (!showHelp && enemyHp[monster] == 25) {
					message = "小孩有什么事吗？";
					showHelp = true;
					eventTriggered = true;
				}
			}
		}
		if (stats[19] < 0) {
			stats[19] = 0;
		}
	}
	/**
	 * Fills the whole screen with cell 20 in 16-pixel steps.
	 */
	private void drawBackground(Graphics graphics) {
		for (int x = 0; x < screenWidth; x += 16) {
			for (int y = 0; y < screenHeight; y += 16) {
				drawCell(graphics, x, y, 20);
			}
		}
	}
	/**
	 * With a message the box width is its length times 20 plus 10, capped at the screen width and
	 * centred; the x argument is then ignored. For a 5-character message the width is 110.
	 */
	private void drawDialog(Graphics graphics, int x, int y, int w, int h) {
		int boxW;
		if (message != null) {
			if ((boxW = message.length() * 20 + 10) > screenWidth) {
				boxW = screenWidth;
			}
			x = (screenWidth - boxW) / 2;
		} else {
			boxW = w;
		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x, y - 2, boxW - 1, h + 3);
		graphics.setColor(61, 56, 88);
		graphics.fillRect(x + 2, y, boxW - 4, h);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(x + 1, y - 1, boxW - 3, h + 1);

		if (message != null) {
			graphics.setFont(smallFont);

			graphics.drawString(this.message, screenWidth / 2, y + 2, 0x10 | 1);
		}

		// A second panel, 42 pixels high at the bottom, appears only when both itemTitle and
		// itemStats are set; its width comes from itemStats.
		if (itemTitle != null && itemStats != null) {
			int statsW;
			if ((statsW = itemStats.length() * 20 + 10) > screenWidth) {
				statsW = screenWidth;
			}
			int statsX = (screenWidth - statsW) / 2;
			graphics.setColor(61, 56, 88);
			graphics.fillRect(statsX + 2, screenHeight - 42, statsW - 4, 41);
			graphics.setColor(16777215);
			graphics.drawRect(statsX + 1, screenHeight - 42, statsW - 4, 41);

			graphics.setFont(smallFont);
			graphics.drawString(this.itemTitle, screenWidth / 2, screenHeight - 41 + 1, 0x10 | 1);
			graphics.drawString(this.itemStats, screenWidth / 2, screenHeight - 41 + 1 + 20, 0x10 | 1);
		}
	}

	/**
	 * 用数字图片绘制数值，最大 1999，-1 不绘制
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value, int type) {
		byte digitCount = 0;
		// Values above 1999 are capped; -1 draws nothing and leaves the clip unchanged.
		if (value > 1999) {
			value = 1999;
		}
		byte[] digits = new byte[4];
		if (value != -1) {
			int rest = value;
			// Digits are stored least significant first, so d = 0 is the rightmost digit; 37 gives
			// {7, 3} and two digits.
			do {
				digits[digitCount] = (byte) (rest % 10);
				rest /= 10;
				digitCount++;
			} while (rest > 0);
			// Digits step 4 pixels left and are centred by (count - 2) * 4 / 2: one digit moves 2
			// left, three digits 2 right. Each glyph is a 5-by-7 window into imgFace, shifted left
			// by 5 times the digit.
			for (int d = 0; d < digitCount; d++) {
				if (value > 999) {
					// For four-digit values the number moves 1 pixel left, and the thousands digit
					// gets a 4-pixel clip starting 1 pixel further right.
					setClipRect(graphics, x - (d << 2) + (digitCount - 2 << 2) / 2 - 1 + (d == 3 ? 1 : 0), y, 5 - (d == 3 ? 1 : 0), 7);
					graphics.drawImage(imgFace, x - (d << 2) + (digitCount - 2 << 2) / 2 - 5 * digits[d] - 1, y, 0);
				} else {
					setClipRect(graphics, x - (d << 2) + (digitCount - 2 << 2) / 2, y, 5, 7);
					graphics.drawImage(imgFace, x - (d << 2) + (digitCount - 2 << 2) / 2 - 5 * digits[d], y, 0);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
	}

	/**
	 * 从图块图片中裁出一格绘制
	 */
	private void drawTile(Graphics graphics, int x, int y, int tile, byte flag) {
		int w = 16;
		int h = 16;
		// Indexes above 39 map down by 38, so 40 uses the same picture as 2.
		if (tile > 39) {
			tile = 2 + tile - 39 - 1;
		}
		// imgHero is a sheet five 16-pixel cells wide: tile 7 is read from (32, 16).
		int sx = (tile % 5) << 4;
		int sy = (tile / 5) << 4;

		if (x + 16 > screenWidth) {
			w = screenWidth - x;
		}

		if (y + 16 > screenHeight) {
			h = screenHeight - y;
		}

		setClipRect(graphics, x, y, w, h);

		graphics.setColor(255, 255, 255);

		graphics.drawImage(imgHero, x - sx, y - sy, 0);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The 39 test uses the remapped index; imgMap is drawn 10 pixels right without a clip.
		if (flag == 1 && tile != 39) {
			graphics.drawImage(imgMap, x + 10, y, 0);
		}
	}

	/**
	 * Draws one 16-pixel map cell from imgEnemies, clipped at the right and bottom screen edges.
	 */
	private void drawCell(Graphics graphics, int x, int y, int tile) {
		int w = 16;
		int h = 16;

		if (x + 16 > screenWidth) {
			w = screenWidth - x;
		}

		if (y + 16 > screenHeight) {
			h = screenHeight - y;
		}

		// 55 is solid black; 51 to 54 draw the border picture and then black out the top, right,
		// bottom or left half.
		if (tile == 55) {
			graphics.setColor(0);
			graphics.fillRect(x, y, 16, 16);
		} else if (tile > 50) {
			// 地图边框：半格涂黑
			setClipRect(graphics, x, y, w, h);

			graphics.drawImage(imgEnemies[13 + (playerData[1] >= 20 ? 1 : 0)], x, y, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);

			graphics.setColor(0);
			switch (tile) {
				case 51:
					graphics.fillRect(x, y, 16, 8);
					break;
				case 52:

					graphics.fillRect(x + 8, y, 8, 16);
					break;

				case 53:
					graphics.fillRect(x, y + 8, 16, 8);
					break;

				case 54:
					graphics.fillRect(x, y, 8, 16);
					break;

			}
		} else {
			// These five indexes have one picture; other tiles use the next picture when
			// playerData[1] is 20 or more.
			if (tile == 4 || tile == 9 || tile == 10 || tile == 19 || tile == 20) {
				setClipRect(graphics, x, y, w, h);

				graphics.drawImage(imgEnemies[tile], x, y, 0);
			} else {
				setClipRect(graphics, x, y, w, h);

				graphics.drawImage(imgEnemies[tile + (playerData[1] >= 20 ? 1 : 0)], x, y, 0);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the map cell under the sprite, then a frame from imgItems[index]; frames are stacked
	 * vertically, so offset 1 reads 16 pixels down. The clip is left set for the caller to reset.
	 */
	private void drawItemSprite(Graphics graphics, int x, int y, int index, int offset, int tile) {
		int w = 16;
		int h = 16;

		if (x + 16 > screenWidth) {
			w = screenWidth - x;
		}

		if (y + 16 > screenHeight) {
			h = screenHeight - y;
		}

		drawCell(graphics, x, y, tile);
		setClipRect(graphics, x, y, w, h);

		graphics.drawImage(imgItems[index], x, y - (offset << 4), 0);

	}

	private void drawMonsters(Graphics graphics) {
		for (int m = 0; m < equipArmor; m++) {
			if (isInView(cellCol[m], cellRow[m])) {
				// Shift binds looser than the sums, so the whole view column is multiplied by 16.
				int px = cellCol[m] - playerData[2] + cursorCol << 4;
				int py = cellRow[m] - playerData[3] + attackPower << 4;
				// Marks the occupied view cell with 100 in distanceMap.
				distanceMap[cellRow[m] - playerData[3] + attackPower][cellCol[m] - playerData[2] + cursorCol] = 100;
				// A monster with enemyExp 0 and drop -1 is drawn one last time; drop then becomes
				// -2, and the next frame sets needsRedraw and enemyExp -1, so it is skipped from
				// then on.
				if (enemyExp[m] == 0) {
					if (drop[m] == -1) {
						drawItemSprite(graphics, px, py, enemyHp[m], frameTick % 4 < 2 ? 0 : 1, baseGrid[py / 16][px / 16]);
						drop[m]--;
					} else if (drop[m] == -2) {
						needsRedraw = true;
						enemyExp[m]--;
					}
				} else if (enemyExp[m] > 0) {
					// 8 << 2 binds first, so bit 32 of enemyX selects frame 2; otherwise frames 0
					// and 1 alternate every two ticks.
					drawItemSprite(graphics, px, py, enemyHp[m], (enemyX[m] & 8 << 2) != 0 ? 2 : frameTick % 4 < 2 ? 0 : 1, baseGrid[py / 16][px / 16]);
					if (needsSave) {
						animTick = 1;
					}
					if (itemPrice[m] != 0) {
						if (needsSave) {
							setClipRect(graphics, px, py, 16, 16);
							graphics.drawImage(imgShadow, px, py - (dialogSpeaker + 1) * 16, 0);
						}
						drawNumber(graphics, px + 8, py, itemPrice[m], 2);
						inBattle = true;
					}

					if (burnTimer[m] != 0) {
						drawNumber(graphics, px + 8, py + 1, burnTimer[m], 2);
						inBattle = true;
					}
					if (itemCount[m] != 0) {
						setClipRect(graphics, px, py, 16, 16);
						graphics.drawImage(imgShadow, px - 16 - (fadingIn ? 16 : dialogSpeaker * 16), py, 0);
						drawNumber(graphics, px + 8, py + 2, itemCount[m], 2);
						inBattle = true;
					}
					if (monsterDamageLatest[m] != 0) {
						setClipRect(graphics, px, py, 16, 16);
						graphics.drawImage(imgShadow, px - 16 - (fadingIn ? 16 : dialogSpeaker * 16), py, 0);
						inBattle = true;
					}
					// 数字逐帧向前推移
					if (itemPrice[m] != burnTimer[m]) {
						itemPrice[m] = burnTimer[m];
					}
					if (burnTimer[m] != itemCount[m]) {
						burnTimer[m] = itemCount[m];
					}
					if (itemCount[m] != monsterDamageLatest[m]) {
						itemCount[m] = monsterDamageLatest[m];
					}
					if (monsterDamageLatest[m] != 0) {
						monsterDamageLatest[m] = 0;
					}

				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Picks feanorImages[animFrame + 3 * lives] for lives 0 to 3; state 77 and frame 12 use
	 * animFrame alone.
	 */
	private void drawPlayer(Graphics graphics, int x, int y) {
		if (state == 77) {
			graphics.drawImage(feanorImages[animFrame], x, y, 0);
		} else if (animFrame == 12) {
			graphics.drawImage(feanorImages[animFrame], x, y, 0);
		} else if (lives == 0) {
			graphics.drawImage(feanorImages[animFrame], x, y, 0);
		} else if (lives == 1) {
			graphics.drawImage(feanorImages[animFrame + 3], x, y, 0);
		} else if (lives == 2) {
			graphics.drawImage(feanorImages[animFrame + 6], x, y, 0);
		} else if (lives == 3) {
			graphics.drawImage(feanorImages[animFrame + 9], x, y, 0);
		}

		// When animTick counts down from 1, animFrame returns to 0, so drawMonsters setting
		// animTick to 1 resets the frame on the next call.
		if (animTick > 0) {
			if (animTick == 1) {
				animFrame = 0;
			}
			animTick--;
		}
	}

	/**
	 * 绘制地图上的物品，并记下玩家脚下的物品
	 * @param graphics
	 */
	private void drawItems(Graphics graphics) {
		String text = null;
		// Reset each frame so that mapLayer is -1 unless an item lies under the player.
		mapLayer = -1;
		for (int i = 0; i < doorState; i++) {
			if (isInView(pairKeys[i], pairValues[i])) {
				// itemLevels gives the tile and name index, and itemKinds the overlay flag for
				// drawTile.
				drawTile(graphics, pairKeys[i] - playerData[2] + cursorCol << 4,
						pairValues[i] - playerData[3] + attackPower << 4, itemLevels[i], itemKinds[i]);
				distanceMap[pairValues[i] - playerData[3] + attackPower][pairKeys[i] - playerData[2] + cursorCol] = 100;
				// If several items share the player's cell, the last one in the list sets
				// mapLayer, gold and the text.
				if (pairKeys[i] == playerData[2] && pairValues[i] == playerData[3]) {
					mapLayer = (byte) i;
					if (itemKinds[mapLayer] == 24) {
						gold = itemBasePrices[itemLevels[mapLayer]];
					} else {
						gold = itemPrices[itemLevels[mapLayer]];
					}
					// Price is lowered by playerData[8] fiftieths: 100 with playerData[8] = 10
					// gives 80.
					gold = gold * (50 - playerData[8]) / 50;

					if (itemLevels[mapLayer] == 0) {
						text = partyMp[mapLayer] + " " + itemNames[itemLevels[mapLayer]];
					} else if (categoryTable[itemLevels[mapLayer]] >= 1 && categoryTable[itemLevels[mapLayer]] <= 3) {

						text = (partyMp[mapLayer] > 0 ? "+" + partyMp[mapLayer] : "") + itemNames[itemLevels[mapLayer]];

					} else {
						text = itemNames[itemLevels[mapLayer]];
					}
				}
			}
		}
		// A pending message keeps priority over the item name.
		if (message == null) {
			message = text;
		}
	}

	/**
	 * 顶部状态栏绘制
	 * 
	 * @param graphics
	 */
	private void drawStatusBar(Graphics graphics) {
		// dialogLen must be non-zero; it scales stats[17] to the bar width of screenWidth - 25
		// pixels.
		int hpBar = (screenWidth - 25) * stats[17] / dialogLen;
		graphics.drawImage(imgFrame, 2, 1, 0);
		graphics.setColor(0, 0, 0);
		graphics.drawLine(0, 0, screenWidth, 0);

		graphics.drawLine(22, 1, screenWidth - 3, 1);
		graphics.drawLine(21, 2, screenWidth - 2, 2);
		graphics.drawLine(21, 3, screenWidth - 2, 3);
		graphics.drawLine(22, 4, screenWidth - 3, 4);

		if (stats[17] > 0) {
			graphics.setColor(255, 255, 255);
			graphics.drawLine(22, 2, 22 + hpBar, 2);
			graphics.setColor(128, 128, 128);
			graphics.drawLine(22, 3, 22 + hpBar, 3);
		}

		// Bar length grows with stats[18]: 300 gives 20 + 10 = 30. stats[18] must be non-zero for
		// the fill division below.
		int barLen = 20 + stats[18] / 30;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(21, 8, barLen + 3, 6);
		graphics.drawLine(22, 14, 22 + barLen, 14);

		graphics.drawLine(20, 9, 20, 9);
		graphics.drawLine(24 + barLen, 9, 24 + barLen, 9);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(22, 8, 22 + barLen, 8);
		graphics.drawLine(22, 13, 22 + barLen, 13);

		graphics.drawLine(21, 9, 21, 12);
		graphics.drawLine(23 + barLen, 9, 23 + barLen, 12);

		// With barLen 30, stats[19] = 150 and stats[18] = 300, the fill is 15 pixels.
		int fill = barLen * stats[19] / stats[18];
		if (stats[19] > 0) {
			graphics.setColor(153, 51, 51);
			graphics.drawLine(22, 9, 22 + fill, 9);
			graphics.setColor(255, 102, 51);
			graphics.drawLine(22, 10, 22 + fill, 10);
			graphics.setColor(240, 0, 0);
			graphics.drawLine(22, 11, 22 + fill, 11);

			graphics.drawLine(22, 12, 22 + fill, 12);
		}
	}

	/**
	 * 绘制菜单
	 * 
	 * @param graphics
	 */
	private void drawMenu(Graphics graphics) {
		drawBackground(graphics);
		int spacing = (screenHeight - 26) / (2 + pageIndex);

		// Page 1 lists all seven entries as 1 to 7, with panelIndex counting from 0; markers of
		// tile 7 flank the selected one.
		if (pageIndex == 1) {
			for (int item = 0; item < 7; item++) {
				drawShadowText(graphics, item + 1 + "." + mainMenuItems[item], screenWidth / 2, 20 + item * 20, 1 | 0x10);
				if (item == panelIndex) {
					drawTile(graphics, screenWidth / 2 - 46, 17 + item * 20, 7, (byte) 0);
					drawTile(graphics, screenWidth / 2 + 31, 17 + item * 20, 7, (byte) 0);
				}
			}
			return;
		} else {
			// The other page shows six rows numbered 1 to 6; row 1 shows entry 0, so entry 1 never
			// appears, and panelIndex counts from 1.
			for (int item = 1; item < 7; item++) {
				if (item == 1) {
					drawShadowText(graphics, item + "." + mainMenuItems[0], screenWidth / 2, 15 + item * 20, 1 | 0x10);
				} else {
					drawShadowText(graphics, item + "." + mainMenuItems[item], screenWidth / 2, 15 + item * 20, 1 | 0x10);
				}

				if (item == panelIndex) {
					drawTile(graphics, screenWidth / 2 - 46, 12 + item * 20, 7, (byte) 0);
					drawTile(graphics, screenWidth / 2 + 31, 12 + item * 20, 7, (byte) 0);
				}
			}
		}

	}

	/**
	 * 绘制起始界面
	 * 
	 * @param graphics
	 */
	private void drawTitleScreen(Graphics graphics) {
		// Paints white, draws the background image 30 pixels below centre, then covers part of it.
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasBottom);
		graphics.drawImage(imgBackground, this.canvasWidth >> 1, (this.canvasBottom >> 1) + 30, 1 | 0x10);
		graphics.setColor(16777215);

		// 逐步露出下方的图片
		if (selectedIndex < 12) {
			// A 120-pixel band is uncovered 10 pixels per step of selectedIndex: at 4 the white
			// cover starts 40 pixels in and is 80 wide; from 12 on the title image is drawn
			// instead.
			graphics.fillRect((this.canvasWidth - 120) / 2 + selectedIndex * 10, (this.canvasBottom >> 1) + 30,
					(12 - selectedIndex) * 10, 20);
		} else {
			if (selectedIndex >= 12) {
				graphics.drawImage(imgTitle, this.canvasWidth >> 1, (this.canvasBottom >> 1) - 40, 1 | 0x10);
			}
		}
	}

}
