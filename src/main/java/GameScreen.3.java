import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

	private int cursorX = 3, cursorY = 4; // 光标坐标
	private int keyCode; // 按键
	private int lives;
	private int menuIndex = 0;// 菜单
	private byte selectedSlot;
	private String hintLine1;
	private String hintLine2;

	private String messageText;
	private int mapY;

	private int mapWidth;
	private int actionType;
	private boolean actionDone = false;
	// 是否正在繪製
	private boolean drawing = false;
	private boolean flagX = false;
	private boolean hasMessage = false;

	private boolean flashing = false;

	private int screenHeight;
	private int flashOffset;
	private int animTimer;

	private int damageTotal;

	private int[] enemyY = new int[30];
	private byte[] buffer30A = new byte[30];
	private byte[] itemTypes = new byte[30];
	private short[] itemCounts = new short[30];
	private byte[] equipFlags = new byte[30];

	private int buyPrice;

	private byte cellType;
	private byte itemCursor;

	private byte[][] drawnMap;
	private byte[][] mapData;
	private byte[][] baseMap = new byte[20][24]; // base 地圖

	/** Game status ************************/
	private byte state = 68;
	private byte nextState = 68;
	private byte eventPhase;

	private String announce;
	private String message; // 信息
	private byte battleResult;

	private int animTick;
	private boolean fixedStartFlag = false;
	private int animFrame;
	private int dirY;
	private int[] stats = new int[23];
	private byte[] saveData = new byte[92];
	private int bufferLen;
	private byte armorSlot;
	byte attack; // 攻击

	private Image[] tileImages = new Image[21]; // 底色图
	private Image heroImage;
	private Image bgImage;
	private Image battleBgImage;
	private Image uiImage;
	private Image[] tileImages2 = new Image[13];
	private Image cursorImage;
	private Image barImage;
	private Image battleImage;

	private InputStream resourceStream = null;
	// temporarily record an offset for images and other reading.
	private int imageOffset = 0;

	private int[] flagBits = new int[54];

	private int helpPage;
	private int difficulty2 = 2;

	// byte length of each image stored in tile.dat
	private int[] partyStats = { 222, 226, 239, 225, 209, 244, 254, 257, 233, 272,
			272, 259, 219, 251, 235, 272, 305, 303, 328, 272, 208 };

	private int gameOverStep = 0;
	private int mainMenuIndex = 0;
	private int hasSave = 0;
	private int helpPage2 = 0;
	private boolean finished = false;
	boolean bossDefeated = false;
	boolean dirty = false;

	private int loadProgress = 0;
	private int menuCursor = 0;
	private byte[] tempBuffer = null;
	public int defaultSpeed = 8;
	public boolean helpFinished = false;

	private boolean loadResources() {
		loadSounds();
		System.gc();
		loadProgress = 10;
		repaint();
		serviceRepaints();
		imageOffset = 0;

		System.gc();
		System.gc();

		/*
		 * Load the tile images from .dat file through a buffer
		 */
		try {
			resourceStream = getClass().getResourceAsStream("/tile.dat");

			// The size equals the sum of the 21 lengths in partyStats (222 + 226 + ... + 208 =
			// 5305), so the whole file is read in one call.
			byte[] tileData = new byte[5305];

			resourceStream.read(tileData);

			resourceStream.close();
			resourceStream = null;
			System.gc();

			loadProgress = 20;
			repaint();
			serviceRepaints();

			imageOffset = 0;
			// Each image starts where the previous one ended, so the order of partyStats must
			// match the file. Image 0 covers bytes 0..221, and image 2 starts at 222 + 226 = 448.
			for (int i = 0; i < 21; i++) {
				tileImages[i] = Image.createImage(tileData, imageOffset, partyStats[i]);
				imageOffset += partyStats[i];
			}

			loadProgress = 50;
			repaint();
			serviceRepaints();

			System.gc();

		} catch (Exception e) {
		}

		/*
		 * Load the other image files 其他图片
		 */
		try {

			resourceStream = getClass().getResourceAsStream("/game.dat");

			loadProgress = 60;
			repaint();
			serviceRepaints();

			uiImage = readImage(resourceStream);
			battleBgImage = readImage(resourceStream);
			barImage = readImage(resourceStream);

			loadProgress = 70;
			repaint();
			serviceRepaints();

			// game.dat is read one image after another, so these calls must stay in file order.
			// Indices 10 to 12 come straight after index 1 in the file.
			tileImages2[0] = readImage(resourceStream);
			tileImages2[1] = readImage(resourceStream);
			tileImages2[10] = readImage(resourceStream);
			tileImages2[11] = readImage(resourceStream);
			tileImages2[12] = readImage(resourceStream);
			tileImages2[2] = readImage(resourceStream);
			tileImages2[3] = readImage(resourceStream);
			tileImages2[4] = readImage(resourceStream);
			tileImages2[5] = readImage(resourceStream);
			tileImages2[6] = readImage(resourceStream);
			tileImages2[7] = readImage(resourceStream);
			tileImages2[8] = readImage(resourceStream);
			tileImages2[9] = readImage(resourceStream);

			loadProgress = 85;
			repaint();
			serviceRepaints();

			heroImage = readImage(resourceStream);
			
			loadProgress = 100;
			repaint();
			serviceRepaints();
			cursorImage = readImage(resourceStream);
			battleImage = readImage(resourceStream);
			bgImage = readImage(resourceStream);

			loadProgress = 110;
			repaint();
			serviceRepaints();

			resourceStream.close();
			resourceStream = null;

			System.gc();

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private void handleState() {
		// A pending message stays on screen for one second before the next key is handled.
		if (hasMessage) {
			sleep(1000);
			hasMessage = false;
		}

		announce = null;

		/**
		 * If the key pressed is the software key
		 */
		if (keyCode == -6) { // soft 1
			message = null;
			hintLine1 = null;
			hintLine2 = null;
			messageText = null;

			// The soft keys go to handleKeyPress first. The state's own handling below runs only
			// when that call returns false.
			boolean handled = handleKeyPress(mapY);
			dirty = false;// 更新完毕
			if (handled) {
				return;
			}

		} else if (keyCode == -7) { // soft 2
			message = null;
			hintLine1 = null;
			hintLine2 = null;
			messageText = null;

			boolean handled = handleKeyPress(mapWidth);
			dirty = false;// 更新完毕
			if (handled) {
				return;
			}
		}
		/**
		 * Handle key events in the current game state
		 */
		switch (state) {

		case 1:

			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
				enterState(70);
				repaint();
			}
			break;

		case 70: // main menu

			// With a save, keys 1 to 7 pick entries 0 to 6. Without one, entry 0 is skipped and
			// keys 1 to 6 pick entries 1 to 6.
			if (hasSave == 1
					&& (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7)) {
				mainMenuIndex = keyCode - Canvas.KEY_NUM1;
				// Turning the key into -5 makes the select branch below act on the entry at once.
				keyCode = -5;
			} else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM6) {
				mainMenuIndex = keyCode - Canvas.KEY_NUM1 + 1;
				keyCode = -5;
			}

			if (keyCode == -3 || keyCode == -1) {
				if (hasSave == 1)
					mainMenuIndex = (mainMenuIndex > 0) ? (mainMenuIndex - 1)
							: 6;
				else
					mainMenuIndex = (mainMenuIndex > 1) ? (mainMenuIndex - 1)
							: 6;
				repaint();
			} else if (keyCode == -4 || keyCode == -2) {
				if (hasSave == 1)
					mainMenuIndex = (mainMenuIndex < 6) ? (mainMenuIndex + 1)
							: 0;
				else
					mainMenuIndex = (mainMenuIndex < 6) ? (mainMenuIndex + 1)
							: 1;
				repaint();
			} else if (keyCode == -5 || keyCode == -6) {

				switch (mainMenuIndex) {

				case 0:
					enterState(71);
					break;

				case 4:
					enterState(111);

					break;
				case 1:
					if (hasSave == 1) {
						state = 94;
					} else {
						enterState(71);
					}
					break;

				case 2:
					enterState(74);
					break;

				case 3:
					enterState(75);
					break;

				case 5:
					damageTotal = state;
					enterState(76);
					break;

				case 6:
					exitGame();
					break;

				}
			}
			break;

		case 71:
			if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3) {
				menuIndex = keyCode - Canvas.KEY_NUM1;
				keyCode = -5;
			}

			if (keyCode == -3 || keyCode == -1) { // up
				menuIndex = ((menuIndex > 0) ? (menuIndex - 1) : 2);
				repaint();
			} else if (keyCode == -4 || keyCode == -2) { // down
				menuIndex = ((menuIndex < 2) ? (menuIndex + 1) : 0);
				repaint();
			} else if (keyCode == -5 || keyCode == -6) { // ok
				if (menuIndex == 2) {
					enterState(70);
				} else {
					// saveData[0] keeps the choice. Zero sends state 79 into a new level, and any
					// other value saves and returns to the main menu.
					saveData[0] = (byte) menuIndex;
					enterState(72);
				}
			}
			break;

		case 72:
			if (keyCode == -5 || keyCode == -6) {
				nextState = state;
				enterState(73);
			}
			break;

		case 74:
			if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				helpPage2 = ((helpPage2 > 0) ? helpPage2 - 1 : 5);
				repaint();
			} else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				helpPage2 = ((helpPage2 < 5) ? helpPage2 + 1 : 0);
				repaint();
			} else if (keyCode == -5 || keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
				// Help opened from state 84 returns to the map, not to 84.
				if (nextState == 84)
					enterState(80);
				else
					enterState(nextState);
			}
			repaint();
			break;

		case 75:

			if (keyCode == -1 || keyCode == -2) {
				// Page 0 toggles the volume. Page 1 cycles difficulty2 through 2, 1, 0, which sets
				// the loop delay at the end of runLoop.
				helpPage = ((helpPage > 0) ? 0 : 1);
			} else if (keyCode == -3) {
				if (helpPage == 0)
					setVolume((getVolume() > 0 ? 0 : 1));
				else {
					difficulty2 = (difficulty2 == 2 ? 1 : (difficulty2 == 1 ? 0
							: 2));
				}
			} else if (keyCode == -4) {
				if (helpPage == 0)
					setVolume((getVolume() > 0 ? 0 : 1));
				else
					difficulty2 = (difficulty2 == 2) ? 0
							: (difficulty2 == 1 ? 2 : 1);
			} else if (keyCode == -5 || keyCode == -6) {
				saveProgress();
				enterState(nextState);
			}
			repaint();
			break;

		case 76:
			if (keyCode == -5 || keyCode == -6) {
				enterState(70);
				repaint();
			}
			break;

		case 77:
			if (keyCode == -7) { // soft2
				message = null;
				updateMonsters();
				enterState(80);
			}
			break;

		case 78:

			message = null;
			hintLine1 = null;
			hintLine2 = null;
			messageText = null;

			if (!(keyCode == -1 || keyCode == Canvas.KEY_NUM2)) {
				if (!(keyCode == -2 || keyCode == Canvas.KEY_NUM8)) {
					if (!(keyCode == -3 || keyCode == Canvas.KEY_NUM4)) {
						if (!(keyCode == -4 || keyCode == Canvas.KEY_NUM6)) {

							if (keyCode == -5 || keyCode == Canvas.KEY_NUM5
									|| keyCode == -6) {
								// Each of the 12 inventory slots takes three bytes from
								// saveData[24], so slot 5 starts at 24 + 15 = 39.
								byte slotItem = saveData[24 + selectedSlot
										* 3];
								if (slotItem == 0x25) {
									if (saveData[60] == 10) {
										useItem();
										enterState(77);
									} else {
										nextState = state;
										enterState(81);
									}
								} else {
									useItem();
									if ((slotItem > 0 && slotItem < 5)
											|| slotItem > 39) {
										updateMonsters();
										enterState(80);
									}
								}
								flagX = true;
							}
							break;
						} else {
							if (selectedSlot <= 7)
								selectedSlot += 4;
							else
								selectedSlot -= 12;
						}
					} else {
						if (selectedSlot >= 0)
							selectedSlot -= 4;
						else
							selectedSlot += 12;
					}
				} else {
					if ((selectedSlot + 4) % 4 == 3)
						selectedSlot -= 3;
					else
						selectedSlot++;
				}
			} else {
				if ((selectedSlot + 4) % 4 == 0)
					selectedSlot += 3;
				else
					selectedSlot--;
			}
			flagX = true;
			break;

		case 79:

			animFrame = 0;

			if (saveData[0] == 0) {
				fixedStartFlag = false;
				stats[19] = stats[18] * 3 / 4;

				generateLevel();

				message = "嗯..嗯..这里是？";
				enterState(80);

			} else {
				// Subtracting 32 only when bit 0x20 is set clears just that bit.
				if ((saveData[10] & 0x20) != 0) {
					saveData[10] -= 32;
				}

				saveState();

				enterState(70);

			}
			break;

		case 80: // map

			battleResult = 0;
			messageText = null;

			if (!actionDone) {

				// armorSlot counts 1..100 and then wraps to 0. stats[22] goes up once per cycle,
				// when the count reaches 1.
				if (armorSlot < 100) {
					armorSlot++;
					if (armorSlot == 1) {
						// This is false only when stats[22] is Integer.MAX_VALUE. The counter then
						// stays put and coins drop by 10000 instead.
						if ((stats[22] + 1) > 0) {
							stats[22]++;
						} else {
							adjustCoins(-10000);
						}

					}
				} else {
					armorSlot = 0;
				}

				// This raises saveData[11] by one every tenth tick, up to 100.
				if (saveData[61] >= 5 && saveData[60] != 1 && armorSlot % 10 == 9
						&& saveData[11] < 100) {
					saveData[11] += 1;
				}

				message = null;

				if (eventPhase == 0) {

					if (keyCode == -3 || keyCode == -4 || keyCode == -1
							|| keyCode == -2 || keyCode == Canvas.KEY_NUM4
							|| keyCode == Canvas.KEY_NUM6
							|| keyCode == Canvas.KEY_NUM2
							|| keyCode == Canvas.KEY_NUM8) {

						if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
							actionType = 1; // left
						} else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
							actionType = 2; // right
						} else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
							actionType = 0; // down
						} else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
							actionType = 3; // up
						}

						movePlayer(keyCode);
						updateView();
						updateMonsters();

						// The cell is read after movePlayer, so it is the cell the player now
						// stands on (row saveData[3], column saveData[2]).
						cellType = baseMap[saveData[3]][saveData[2]];
						actionDone = true;

					} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5
							|| keyCode == -6) { // fire pressed

						cellType = baseMap[saveData[3]][saveData[2]];

						updateMonsters();

						// A negative itemCursor means no item is under the cursor, so only the
						// cell itself can react.
						if (itemCursor < 0) {

							if (cellType == 5 || cellType == 7) {

								if (cellType == 5) {
									fixedStartFlag = false;
								} else {
									fixedStartFlag = true;
								}

								// lives is set to 5 or 7 here and consumed by runLoop. 5 moves
								// saveData[1] up to at most 29, and 7 moves it down to at least 0.
								lives = cellType;

							} else if (cellType == 9) {

								// roll is 0..999. Below 550 (55%) only a message shows. 550..949
								// (40%) gives 50 coins and full health, and 948 or 949 also give
								// 100 more coins and +1 to stats[18]. 950..999 (5%) gives 100
								// coins and item 37.
								int roll = randomInt(1000);
								if (roll < 550) {
									message = "咕咚咕咚";
								} else if (roll < 950) {
									message = "啊~好喝呀！";
									adjustCoins(50);
									if (roll > 947) {
										adjustCoins(100);
										stats[18]++;
										message = "奇怪的力量!";
									}
									stats[19] = stats[18];
								} else {
									adjustCoins(100);
									addItem((byte) 37, (short) 0,
											(byte) randomInt(1), false);
								}

								// The cell is cleared in both maps so it cannot be used twice.
								mapData[cursorY][cursorX] = 0;
								baseMap[saveData[3]][saveData[2]] = 0;

							}
							actionDone = true;

						} else {
							if (cellType == 4
									&& itemTypes[itemCursor] != 0) {
								eventPhase = 11;

								message = new StringBuffer().append(buyPrice)
										.append("买").toString();
								enterState(80);

							} else {

								if (itemTypes[itemCursor] == 39) {
									if (cellType != 5 && cellType != 7) {
										// An example: itemCounts 5 and equipFlags 2 need
										// saveData[4] + attack + saveData[9] + 3 > (5 + 10) * 2 +
										// 2 * 3 = 36.
										if (saveData[4] + attack + saveData[9] + 3 > (itemCounts[itemCursor]+10)*2 + equipFlags[itemCursor]*3) {
											adjustCoins(100);
											addItem((byte) itemCounts[itemCursor],
													(short) equipFlags[itemCursor], (byte) 1, true);
										}else{
											message = "缺少力量!";
										}
									} else {
										if (cellType == 5) {
											fixedStartFlag = false;
										} else {
											fixedStartFlag = true;
										}

										lives = cellType;
									}
								} else if (itemTypes[itemCursor] == 38) {
									adjustCoins(50);
									if (equipFlags[itemCursor] == 2) {
										addItem((byte) 0,
												itemCounts[itemCursor],
												(byte) 0, true);
									} else {
										addItem((byte) itemCounts[itemCursor],
												(short) 0,
												(byte) 0, true);
									}
								} else {

									addItem(itemTypes[itemCursor],
											itemCounts[itemCursor],
											equipFlags[itemCursor],
											true);
								}

								actionDone = true;

							}
						}

					}

					if (cellType == 4) {
						battleResult = 2;
					}
				}
			}

			int rating = (saveData[9] - 1) * 381 + saveData[61] * 157 + stats[20] / 99 + 385 - 198 + 396 - 202;
			if (saveData[0] != 0) {
				int bonusRating = rating + rating * 30 / 100;
			}
			break;

		case 82:
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				enterState(86);
				repaint();
			}
			break;

		case 84:
			try {
				if (keyCode == -3 && gameOverStep == 2) {
					setVolume((getVolume() > 0 ? 0 : 1));
				} else if (keyCode == -4 && gameOverStep == 2) {
					setVolume((getVolume() > 0 ? 0 : 1));
				} else if (keyCode == -1) {
					// gameOverStep wraps within 0..3. Left and right change the volume only on
					// step 2.
					gameOverStep = ((gameOverStep > 0) ? gameOverStep - 1 : 3);
				} else if (keyCode == -2) {
					gameOverStep = ((gameOverStep < 3) ? gameOverStep + 1 : 0);
				} else if (keyCode == -5 || keyCode == -6) {
					switch (gameOverStep) {
					case 0:
						enterState(80);
						break;
					case 1:
						nextState = 80;
						enterState(74);
						break;
					case 2:
						enterState(80);
						break;
					case 3:
						nextState = state;
						enterState(101);
						break;
					}
				}
				repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 85:
			if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
				if (defaultSpeed != 0)
					defaultSpeed = 8;
			}
			if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
				if (defaultSpeed != 0)
					defaultSpeed = 16;
			}
			// # switches between 0 and 8. Up and down pick 8 or 16 only while the value is not 0.
			if (keyCode == Canvas.KEY_POUND) {
				if (defaultSpeed == 8 || defaultSpeed == 16)
					defaultSpeed = 0;
				else if (defaultSpeed == 0)
					defaultSpeed = 8;
			}
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
				// finished is set and the screen is painted before the slow setup below, so that
				// state is shown during it.
				finished = true;
				repaint();
				serviceRepaints();
				fixedStartFlag = false;
				initNewGame();
				generateLevel();
				loadMonImages(true);
				finished = false;
				enterState(80);
			}
			break;
		case 86:
			if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
				if (defaultSpeed != 0)
					defaultSpeed = 8;
			}
			if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
				if (defaultSpeed != 0)
					defaultSpeed = 16;
			}
			if (keyCode == Canvas.KEY_POUND) {
				if (defaultSpeed == 8 || defaultSpeed == 16)
					defaultSpeed = 0;
				else if (defaultSpeed == 0)
					defaultSpeed = 8;
			}
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
				enterState(111);
				repaint();
			}
			break;
		case 111:
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
				enterState(70);
			}
			break;

		default:
			break;
		}

		dirty = false;
	}

	private void runLoop() {
		while (this != null) {

			System.gc();
			menuCursor += 1;
			animTick += 1;

			sleep(10);
			// State is left alone while a paint is running.
			while (drawing) {
				sleep(10);
			}
			// Keys are handled only once dirty is set, and never in the start state 68.
			if (state != 68 && dirty) {
				handleState();
			} else {
				switch (state) {

				case 2:
					repaint();
					serviceRepaints();
					break;

				case 80:

					if (stats[19] <= 0) {

						// This is a one-time rescue: the player is fully healed, and saveData[60]
						// and saveData[61] are changed so the condition cannot hold again.
						if (saveData[0] == 1
								&& saveData[60] == 1 && saveData[61] >= 5) {
							saveData[60] = 10;
							saveData[61] = -1;

							stats[19] = stats[18];

							placePlayer();
							updateBonuses();
							saveState();

							message = "别忘了我呀.";
							enterState(80);
							sleep(1000);

						} else {
							sleep(100);
							playSound(0);

							// There is a 1 in saveData[8] + 1 chance of emptying one random slot.
							// All three of its bytes are zeroed.
							if (randomInt(saveData[8] + 1) == 0) {
								int slot = randomInt(12);
								if (saveData[24 + slot * 3] > 0) {
									saveData[24 + slot * 3] = 0;
									saveData[25 + slot * 3] = 0;
									saveData[26 + slot * 3] = 0;

								}
							}
							// stats[17] loses a tenth of bufferLen but never goes below 0.
							stats[17] =  Math.max(stats[17] - (bufferLen * 1 / 10), 0);
							// The save keeps 3/4 of the maximum (stats[18] 40 gives 30). stats[19]
							// is then set back to 0 until state 79 restores it.
							stats[19] = stats[18] * 3 / 4;

							adjustCoins(-1000);

							saveState();
							stats[19] = 0;

							message = "神呀!让我获得新生吧";
							// This is the larger distance from the player row's centre to the top
							// or bottom edge. cursorY 4 on a 208-pixel screen gives max(72, 136) =
							// 136.
							flashOffset = Math.max(cursorY * 16 + 8,
									screenHeight - (cursorY * 16 + 8));

							repaint();
							serviceRepaints();
							sleep(100);
							enterState(79);
						}
					}
					if (lives == 5) {
						if (saveData[1] < 29) {
							saveData[1] += 1;
						}
						battleResult = 1;
						generateLevel();
						sleep(50);
						lives = 0;

					} else if (lives == 7) {
						if (saveData[1] > 0) {
							saveData[1] -= 1;
						}

						battleResult = 1;
						generateLevel();
						sleep(50);
						lives = 0;
					}

					repaint();

					if (animTick % 2 == 0 && animFrame < 2) {
						animFrame = (animFrame + 1) % 2;
					}

					if (bossDefeated) {
						sleep(500);
						bossDefeated = false;
					}

					if (flashing)
						flashing = false;

					break;

				case 72:
					rollAttributes();
					repaint();
					break;
					
				case 79: {
					
					sleep(100);
					// State 79 keeps repainting only while flashOffset is above -2.
					if (flashOffset > -2) {
						repaint();
					}
					break;
				}

				case 93:
					sleep(100);
					message = "保存";
					repaint();
					serviceRepaints();

					sleep(100);
					
					if (saveState()) {
						message = "保存完毕";
					} else {
						message = "保存失败";
					}

					repaint();
					serviceRepaints();
					message = null;
					sleep(100);
					state = nextState;
					enterState(80);
					break;
				case 94: {
					message = "载入中...";
					repaint();
					serviceRepaints();
					message = null;
					loadSave();
					fixedStartFlag = false;
					generateLevel();

					loadMonImages(true);

					enterState(80);
				}
					break;
					
				case 78:
					repaint();
					sleep(100);
					break;
				case 75:
					repaint();
					sleep(200);
					break;
				case 1:
					repaint();
					sleep(200);
					break;
				case 86:

					if (helpFinished) {
						enterState(111);
						helpFinished = false;
					}
					repaint();
					serviceRepaints();
					break;
				case 85:

					if (finished) {

						fixedStartFlag = false;
						finished = false;
						initNewGame();
						generateLevel();
						loadMonImages(true);

						enterState(80);
					}

					repaint();
					serviceRepaints();
					break;

				default:
					break;

				}
			}

			// difficulty2 2, 1 and 0 pause 5, 100 and 300 ms, and the sleep after this adds 2, 1
			// or 0 ms more.
			if (difficulty2 == 2)
				sleep(5);
			else if (difficulty2 == 1)
				sleep(100);
			else
				sleep(300);
			sleep(difficulty2);
		}
	}

	private void adjustCoins(int delta) {
		// A change that would make coins negative is dropped whole, not clamped: 30 coins with -50
		// stays 30. Bit 0x10 of saveData[10] blocks every change.
		if (stats[21] + delta >= 0 && (saveData[10] & 0x10) == 0) {
			stats[21] += delta;
		}
	}

	private void advanceHealing(int delta) {
		if ((saveData[60] == 1) && (saveData[61] >= 5)) {
			delta += saveData[61] / 3;
		}

		if (saveData[21] == 34) {
			// saveData[23] counts double here.
			delta += (saveData[22] + 1 + (saveData[23] << 1));
		}
		if (saveData[15] >= 22) {
			delta += (saveData[17] + 1);
		}

		// The gain is capped at the gap to the maximum. With a maximum of 50, a current value of
		// 45 and a delta of 8, only 5 is added.
		delta = Math.min(Math.abs(stats[18] - stats[19]), delta);
		stats[19] += delta;
		
	}

}
