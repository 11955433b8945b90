import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {

	private int level;
	private int mapCols = 8;
	private int mapRows = 9;
	private int cursorX = 3;
	private int marginRight = 4;
	private int cursorY = 4;
	private int frameDelay = 4;
	Midlet midlet;

	private int menuIndex = 0;
	private byte selectedSlot;
	private int viewHeight;
	private int mapY;
	private int mapWidth;

	private int actionType;
	private boolean actionDone = false;
	private boolean flagX = false;
	private boolean bossOneSpawned = false;
	private boolean bossTwoSpawned = false;
	private boolean battleFlag = false;

	private int screenWidth;
	private int screenHeight;
	private int canvasWidth;
	private int canvasHeight;
	private int animTimer;

	/**
	 * Sized 30 to match the per-monster reset loop in resetGameState.
	 */
	private int[] enemyY = new int[30];
	private int[] itemValue = new int[30];
	private int[] monsterAtk = new int[30];
	private int[] monsterDef = new int[30];
	private int[] monsterHitD = new int[30];
	private byte[] itemTypes = new byte[30];
	private byte[] equipFlags = new byte[30];
	private int goldAmount;
	private int buyPrice;
	private byte cellType;
	private byte itemCursor;
	private byte aliveMonsters;
	public static boolean exitRequested = false;
	private byte[][] drawnMap;
	private byte[][] mapData;
	private byte[][] flagGrid;
	private byte[][] baseMap = new byte[20][24];
	private byte state = 68;
	private byte nextState = 68;
	private byte eventPhase;
	private String announce;
	private String message;
	private byte battleResult;
	private int animTick;
	private int animFrame;
	private int dialogLength;
	private int dirY;
	private int lastRollC;
	private int kills;

	private int[] stats = new int[23];
	private byte[] saveData = new byte[92];
	private int bufferLen;
	private byte bonusLevel;
	private int expNeeded;
	private byte armorSlot;

	private Image logoImage;
	private Image[] titleImages = new Image[4];
	private Image menuImage;
	private Image bgImage;
	private Image battleBgImage;
	private Image uiImage;
	private Image[] tileImages = new Image[13];
	private Image cursorImage;
	private Image barImage;
	private Image battleImage;
	private int frameCounter = 0;
	private int timer;
	private int transitionStep;
	private int bonusScore;
	private InputStream resourceStream = null;
	private int helpPage;
	private int gameOverStep = 0;
	private int introDone = 0;
	private int hasSave = 0;
	private int helpPage2 = 0;

	private static final String[] helpLines = {"<<\u952e\u76d8\u64cd\u4f5c>>", "2,4,6,8\u548c\u65b9\u5411\u952e:",
			"\u79fb\u52a8,\u653b\u51fb", "5\u952e:", "\u6361\u8d77\u9053\u5177,\u786e\u8ba4\u7b49", "<<\u53c2\u6570>>",
			"\u5305\u62ec\uff1a\u7b49\u7ea7;\u9632\u5fa1;", "\u529b\u91cf(\u653b\u51fb\u80fd\u529b);",
			"\u4f53\u529b(\u751f\u547d\u4e0a\u5347\u503c);", "\u654f\u6377(\u653b\u51fb\u9891\u7387);",
			"\u667a\u529b(\u9632\u5fa1\u80fd\u529b);", "\u751f\u547d\u548c\u7ecf\u9a8c\u503c\u3002", " ",
			"<<\u6218\u6597>>", ":\u6cc9\u773c,\u968f\u673a\u5956\u52b1", ":\u5b9d\u7bb1,\u83b7\u5f97\u5b9d\u7269",
			":\u796d\u575b.\u5728\u8fd9\u91cc\u6709", "\u673a\u4f1a\u9047\u5230\u7279\u522b\u4e8b\u4ef6.",
			"\u5ba0\u7269:\u63d0\u9ad8\u7ecf\u9a8c\u503c", "\u5e76\u63d0\u5347\u4eba\u7269\u5c5e\u6027.",
			"<<\u5546\u5e97>>", "\u5728\u5546\u5e97\u91cc\u8d2d\u4e70\u7269\u54c1",
			"\u7684\u65f6\u5019,\u4ed8\u7ed9\u5546\u5e97\u8001", "\u677f\u4e00\u5b9a\u7684\u91d1\u5e01.",
			"\u5356\u88c5\u5907\u7684\u65f6\u5019\u5546\u5e97", "\u8001\u677f\u81ea\u5df1\u8ba1\u7b97\u4ef7\u683c",
			"\u8fdb\u884c\u6536\u8d2d\u3002", "<<\u5ba0\u7269>>", "\u88c5\u5907\u86cb\u7684\u65f6\u5019",
			"\u5ba0\u7269\u5f00\u59cb\u57f9\u80b2.", "\u5403\u4e86\u4ed9\u8c46\u53ef\u4ee5",
			"\u4f7f\u5ba0\u7269\u6210\u957f.", "\u88c5\u5907\u522b\u7684\u5ba0\u7269\u7684\u8bdd",
			"\u5f97\u4e22\u5f03\u539f\u5148\u7684\u5ba0\u7269.", "<<\u63d0\u793a>>",
			"1.\u53d6\u6863\u8fdb\u5165\u6e38\u620f", "\u6216\u91cd\u65b0\u8fd4\u56de\u67d0\u4e00\u5c42",
			"\u65f6\u5730\u56fe\u5c06\u968f\u673a\u751f\u6210", "2.\u5347\u7ea7\u65f6\u5c5e\u6027\u6709",
			"\u53ef\u80fd\u5e76\u4e0d\u589e\u957f", "3.\u81ea\u52a8\u5b58\u6863 "};

	private static final String[] itemLabels = {
		"金币", "仙豆", "力量卷轴", "防御卷轴", "神水", "匕首", "铁剑", "青铜剑",
		"半月刀", "海魂剑", "凌风剑", "破魂", "八荒", "斩马刀", "修罗刀", "降魔刀",
		"青龙刀", "魔血剑", "三刃弋", "逍遥枪", "无机棍", "轻盔甲", "青铜甲", "银盔甲",
		"战神盔甲", "天魔神甲", "圣战宝甲", "霓裳羽衣", "圣骑士甲", "布鞋", "皮鞋",
		"银鞋", "黄金鞋", "绿叶手套", "幽灵手套", "能力手套", "黑暗之心", "宠物蛋",
		"宝箱", "神秘刀", "移动卷轴", "火焰卷轴"
	};
	
	/**
	 * Indexed by item type, in parallel with itemLabels and baseValues, which hold 42 entries
	 * each.
	 */
	private int[] itemValues = {
		-4, 3, 4500, 3000, 10, 10, 30, 70, 150, 300, 500, 1000,
		3000, 7000, 15000, 27000, 34000, 41000, 69000, 57000, 90000,
		10, 20, 100, 1000, 5000, 10000, 20000, 70000, 50, 200, 1000,
		10000, 1000, 1000, 1000, 0, 100, 50, -4, 10, 100
	};
	
	private static final int[] baseValues = {
		-4, 3, 9000, 6000, 10, 50, 120, 230, 400, 820, 2400, 5500,
		9500, 13500, 21500, 32500, 40500, 47500, 75500, 62500, 96500,
		75, 750, 3750, 5500, 9500, 14500, 24500, 74500, 750, 4700, 5500,
		14500, 3000, 3000, 3000, 0, 100, 50, -4, 20, 200
	};
	boolean inTransition = false;
	private boolean finished = false;
	boolean eventFlag = false;
	boolean dialogFlag = false;
	private int tickCounter = 0;
	int keyCount;
	private int scrollOffset = 0;
	private boolean soundOn = true;
	private int blinkCounter = 0;
	private int delayCounter = 0;
	private byte[] buffer = null;
	private byte[] smallBuffer = new byte[5];
	public int lineCount = 127;
	/**
	 * Field initializers run before the constructor sets screenHeight, so these start at 0 until
	 * enterState resets them.
	 */
	public int defaultY = screenHeight;
	public int defaultSpeed = 8;
	public int helpLineCount = 78;
	public boolean helpFinished = false;
	public int helpScrollY = screenHeight;
	boolean aborted;
	public static int difficulty;
	public static int soundVolume;

	private int[] eventSounds = {0, 2, 3, 4};

	private static final String[] soundNames = {"die", "hit", "levelup", "miss", "take"};
	protected static int[] soundLengths = {35, 23, 33, 31, 21};
	protected Sound[] sounds = new Sound[soundNames.length];
	protected int currentSound = -1;

	private static RecordStore recordStore;
	private static String saveStoreName = "feanor";
	
	GameScreen(Midlet midlet) {
		difficulty = 2;
		soundVolume = 1;
		level = 39;
		this.midlet = midlet;
		canvasWidth = getWidth();
		viewHeight = getHeight();
		canvasHeight = getHeight();
		screenWidth = canvasWidth;
		// bottom 13 pixels are left for the status bar
		screenHeight = canvasHeight - 13;
		state = 68;
		if (state == 68) {
			new Thread(this).start();
		}
	}
	
	/**
	 * The save is loaded before the grid is sized. Any exception ends this thread without starting
	 * the game loop.
	 */
	public void run() {
		try {
			loadSave();
			// Round up so a partly visible tile still gets a column or row: a width of 176 gives
			// 11 columns, a height of 195 gives 13 rows.
			mapCols = screenWidth / 16 + ((screenWidth % 16 > 0) ? 1 : 0);
			mapRows = screenHeight / 16 + ((screenHeight % 16 > 0) ? 1 : 0);
			// Cells between the screen edge and the centred cursor cell. A width of 176 gives (176
			// - 16) / 16 / 2 = 5.
			cursorX = (screenWidth - 16) / 16 / 2;
			cursorY = (screenHeight - 16) / 16 / 2;
			// Columns to the right of the cursor: 11 - 5 - 1 = 5 for a width of 176.
			marginRight = mapCols - cursorX - 1;
			frameDelay = mapRows - cursorY - 1;
			drawnMap = new byte[mapRows][mapCols];
			mapData = new byte[mapRows][mapCols];
			flagGrid = new byte[mapRows][mapCols];
			logoImage = loadImage("montelogobbox");
			state = 67;
			stats[22] = 1;
			loadProgress();
			if( loadResources()) {
				enterState(1);
				runLoop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	private boolean enterState(int newState) {
		// No change is made while a transition is flagged. The caller learns this only from the
		// false result.
		if(inTransition) {
			return false;
		}
		else {
			// nextState keeps the state being left, which the back keys (2 and 8) return to.
			nextState = state;
			state = (byte) newState;
			// leaving the full-screen states 85/86 reloads the game graphics they freed
			if(nextState == 85 || nextState == 86) {
				try {
					resourceStream = getClass().getResourceAsStream("/game.dat");
					uiImage = readImage(resourceStream);
					battleBgImage = readImage(resourceStream);
					barImage = readImage(resourceStream);
					tileImages[0] = readImage(resourceStream);
					tileImages[1] = readImage(resourceStream);
					tileImages[10] = readImage(resourceStream);
					tileImages[11] = readImage(resourceStream);
					tileImages[12] = readImage(resourceStream);
					tileImages[2] = readImage(resourceStream);
					tileImages[3] = readImage(resourceStream);
					tileImages[4] = readImage(resourceStream);
					tileImages[5] = readImage(resourceStream);
					tileImages[6] = readImage(resourceStream);
					tileImages[7] = readImage(resourceStream);
					tileImages[8] = readImage(resourceStream);
					tileImages[9] = readImage(resourceStream);
					menuImage = readImage(resourceStream);
					cursorImage = readImage(resourceStream);
					battleImage = readImage(resourceStream);
					bgImage = readImage(resourceStream);
					buffer = null;
					resourceStream.close();
					resourceStream = null;
					System.gc();
				} catch (Exception e) {
				}
				System.gc();
			}
			else if(nextState == 76) {
				logoImage = null;
				System.gc();
			}
			else if(nextState == 1) {
				releaseTitle();
				titleImages[2] = null;
				titleImages[3] = null;
				titleImages[0] = null;
				titleImages[1] = null;
				System.gc();
			}
			else if(nextState == 70) {
				titleImages[2] = null;
				titleImages[3] = null;
				System.gc();
			}
			else if(nextState == 84) {
				closeGameOver();
			}
			// Frees every game image before the full-screen states 85 and 86 so they have memory
			// to work with. The branch above reloads them on the way out.
			if(newState == 86 || newState == 85) {
				tileImages[0] = null;
				tileImages[1] = null;
				tileImages[2] = null;
				tileImages[3] = null;
				tileImages[4] = null;
				tileImages[5] = null;
				tileImages[6] = null;
				tileImages[7] = null;
				tileImages[8] = null;
				tileImages[9] = null;
				tileImages[10] = null;
				tileImages[11] = null;
				tileImages[12] = null;
				battleImage = null;
				bgImage = null;
				barImage = null;
				cursorImage = null;
				battleBgImage = null;
				menuImage = null;
				uiImage = null;
				System.gc();
				if(newState == 85) {
					defaultY = screenHeight;
					defaultSpeed = 8;
					transitionStep = 9;
				}
				else if(newState == 86) {
					// The constant tail 385 - 198 + 396 - 202 adds 381, so the score is 381 *
					// saveData[9] + 157 * saveData[61] + stats[20] / 99. With 3, 2 and 990 that is
					// 1143 + 314 + 10 = 1467.
					bonusScore = (saveData[9] - 1) * 381 + saveData[61] * 157 + stats[20] / 99 + 385 - 198 + 396 - 202;
					if(saveData[0] != 0) {
						// A 30% bonus using integer division: 1467 becomes 1467 + 440 = 1907.
						bonusScore += (bonusScore * 30) / 100;
					}
					transitionStep = 4;
				}
				frameCounter = 0;
				animTick = 0;
				timer = 0;
				if(newState == 85) {
					if(finished) {
						setNextScreen(0, 0);
					}
					else {
						setNextScreen(1, 2);
					}
				}
				else if(newState == 86) {
					helpScrollY = screenHeight;
					defaultSpeed = 8;
					setNextScreen(14, 0);
				}
			}
			else if(newState == 1) {
				if (nextState == 67) {
					this.logoImage = null;
					System.gc();
				}
				this.titleImages[0] = this.loadImage("title_5");
				System.gc();
				this.titleImages[1] = this.loadImage("title_6");
				this.titleImages[2] = this.loadImage("title_3");
				System.gc();
				this.titleImages[3] = this.loadImage("title_4");
				System.gc();
				this.setNextScreen(9, 0);
			}
			else if(newState == 70) {
				this.loadMonImages(false);
				this.titleImages[2] = this.loadImage("title_3");
				System.gc();
				this.titleImages[3] = this.loadImage("title_4");
				System.gc();
				this.loadSave();
				// Bit 32 of saveData[10] records that a saved game exists.
				if ((this.saveData[10] & 32) != 0) {
					this.hasSave = 1;
					this.introDone = 1;
				} else {
					this.hasSave = 0;
					this.introDone = 1;
				}

				this.setNextScreen(14, 0);
			}
			else if(newState == 71) {
				this.menuIndex = 0;
				this.setNextScreen(14, 0);
			}
			else if(newState == 84) {
				this.gameOverStep = 0;
				this.setNextScreen(14, 0);
			}
			else if(newState == 72) {
				this.rollAttributes();
				this.setNextScreen(14, 2);
			}
			else if(newState == 79) {
				this.setNextScreen(14, 0);
			}
			else if(newState == 80) {
				if (this.eventPhase == 0) {
					this.battleResult = 1;
					this.setNextScreen(9, 10);
				} else if (this.eventPhase == 10 || this.eventPhase == 11) {
					this.setNextScreen(7, 8);
				}
				exitRequested = true;
				actionDone = true;
			}
			else if(newState == 81 || newState == 73) {
				this.repaint();
				this.serviceRepaints();
				this.setNextScreen(7, 8);
			}
			else if(newState == 77) {
				if (this.saveData[11] == 100) {
					this.setNextScreen(11, 12);
				} else {
					this.setNextScreen(11, 6);
				}
			}
			else if(newState == 78) {
				this.flagX = true;
				this.setNextScreen(10, 13);
			}
			else if(newState == 100 || newState == 101) {
				this.setNextScreen(7, 8);
			}
			else if(newState == 82) {
				this.setNextScreen(14, 0);
			}
			else if(newState == 111) {
				this.setNextScreen(14,0);
			}
			else if(newState == 74) {
				System.gc();
				this.helpPage2 = 0;
				this.setNextScreen(14,3);
			}
			else if(newState == 75) {
				this.helpPage = 0;
				this.setNextScreen(14, 0);
			}
			else if(newState == 76) {
				this.logoImage = this.loadImage("montelogobbox");
				this.setNextScreen(14, 0);
			}
			
			this.repaint();
			return true;
		}
	}
	
	/**
	 * Digits give their value, except that '0' becomes 2 whenever randomInt(9) returns 0. 'f'
	 * gives 15 plus twice randomInt(2). Any other character gives ch - 'a' + 10, so 'a' is 10 and
	 * 'e' is 14.
	 */
	private int decodeChar(char ch) {
		int num;
		if(ch <= 57) {
			if (ch == 48) {
				if(randomInt(9) == 0) {
					num = 2;
				}
				else {
					num = 0;
				}
			}
			else {
				num = ch - 48;
			}
		}
		else if(ch == 102) {
			num = 15 + (randomInt(2) << 1);
		}
		else {
			num = ch - 97 + 10;
		}
		return num;
	}
	
	public boolean handleKeyPress(int keyCode) {
		boolean handled = false;
	
		if (keyCode == 6) {
			if (this.state == 77) {
				this.enterState(80);
				handled = true;
			}
		} else if (keyCode == 14) {
			if (this.state == 82) {
				this.enterState(86);
				handled = true;
			}
		} else if (keyCode == 3) {
			if(this.state == 74) {
				// Help pages cycle through 0 to 5 and then wrap to 0.
				this.helpPage2 = (this.helpPage2 < 5) ? this.helpPage2 + 1 : 0;
				this.repaint();
				handled = true;
			}
		} else if (keyCode == 2) {
			if(this.state == 74) {
				;
			}
			else if (this.state == 71) {
				this.enterState(70);
				handled = true;
			} else if (this.nextState == 84) {
				this.enterState(80);
				handled = true;
			} else if (this.state == 111) {
				this.enterState(70);
				handled = true;
			} else if (this.state != 72 && this.state != 85) {
				this.enterState(this.nextState);
				handled = true;
			} else {
				this.enterState(70);
				handled = true;
			}
		} else if (keyCode == 13) {
			this.updateBonuses();
			int i = 0;
			// The row comes from saveData[3] and the column from saveData[2].
			this.cellType = this.baseMap[this.saveData[3]][this.saveData[2]];
			// Inventory slots are three bytes each from index 24, so slot n uses 24 + 3n to 26 +
			// 3n. The first byte is the item type, and 0 means the slot is empty.
			if (this.saveData[24 + this.selectedSlot * 3] > 0) {
				this.goldAmount = this.computeValue(
					this.saveData[24 + this.selectedSlot * 3],
					this.saveData[25 + this.selectedSlot * 3],
					this.saveData[26 + this.selectedSlot * 3]
				);
				// Above 45000 the price becomes 45000 plus a tenth of the whole value, not of the
				// excess: 60000 becomes 51000.
				if (this.goldAmount > 45000) {
					this.goldAmount = 45000 + this.goldAmount / 10;
				}
				
				if (this.goldAmount >= 0) {
					if (this.cellType == 4) {
						this.message = "" + this.goldAmount + "出售";
						this.eventPhase = 10;
					} else if (this.cellType == 10) {
						// The chance scales with the item's value: value / 100 out of 100000.
						if (this.randomInt(100000) <= this.itemValues[this.saveData[24 + this.selectedSlot * 3]] / 100) {
							this.adjustCoins(1000);
							this.queueAction(this.saveData[2], this.saveData[3], (byte)35, 
									(short)(this.randomInt(5) + 1), (byte)1, 1);
							this.message = "借给你神赋的力量";
						} else if (this.randomInt(10000) < this.saveData[8] << 1) {
							this.adjustCoins(100);
							this.queueAction(this.saveData[2], this.saveData[3], 
									this.saveData[24 + this.selectedSlot * 3], 
									(short)this.saveData[25 + this.selectedSlot * 3], 
									(byte)1, 0);
						} else if (this.saveData[24 + this.selectedSlot * 3] == 36) {
							this.saveData[10] |= 0x10;
							this.adjustCoins(1000);
							// Flags the branch for item 36, which later sets an animation and
							// moves on to state 82 after state 80.
							i = 1;
						} else {
							this.adjustCoins(10);
							this.advanceHealing(this.stats[18]);
							this.message = "神的保护..";
						}
						// On cell type 10 the slot is emptied whatever the outcome above.
						this.saveData[24 + this.selectedSlot * 3] = 0;
						this.saveData[25 + this.selectedSlot * 3] = 0;
						this.saveData[26 + this.selectedSlot * 3] = 0;
					} else {
						this.message = null;
						this.queueAction(this.saveData[2], this.saveData[3],
								this.saveData[24 + this.selectedSlot * 3],
								(short)this.saveData[25 + this.selectedSlot * 3],
								this.saveData[26 + this.selectedSlot * 3], 0);
					}
					
					if(i != 0) {
						this.animFrame = 12;
						this.animTimer = 3;
					}
					
					this.enterState(80);
					// Phase 10 waits for the sale to be confirmed with key 7, which saves itself.
					// Saving here would happen before the player confirms.
					if(this.eventPhase != 10) {
						this.serviceRepaints();
						this.saveState();
					}
					
					if (i != 0) {
						this.enterState(82);
					}
				}
					
				handled = true;
			}
		} else if(keyCode == 9) {
			if (this.state == 1) {
				this.enterState(70);
				handled = true;
			} else {
				this.message = null;
				this.nextState = 80;
				this.enterState(84);
				handled = true;
			}
		} else if (keyCode == 10) {
			this.enterState(77);
			handled = true;
		} else if (keyCode == 11) {
			this.enterState(78);
			handled = true;
		} else if (keyCode == 12) {
			// Works only when saveData[11] is 100, and clears it after use, so it fires once. The
			// sleep blocks the calling thread for a second.
			if (this.saveData[11] == 100) {
				if (this.saveData[60] == 0) {
					this.spawnMonsters(1);
					this.message = "火焰圣灵的力量呀！";
				} else if (this.saveData[60] == 2) {
					this.stats[19] = this.stats[18];
					this.placePlayer();
					this.message = "幻想的力量呀！";
				}
	
				this.saveData[11] = 0;
				this.enterState(80);
				handled = true;
				this.sleep(1000);
			}
		} else if (keyCode == 8) {
			if (this.state == 80) {
				if (this.eventPhase == 10 || this.eventPhase == 11) {
					
						this.message = null;
						this.eventPhase = 0;
						this.enterState(80);
						handled = true;
					
				}
			} else if (this.nextState == 84) {
				this.enterState(80);
				handled = true;
			} else {
				this.enterState(this.nextState);
				handled = true;
			}
		} else if (keyCode == 7) {
			if (this.state == 100) {
				this.exitGame();
			} else if (this.state == 101) {
				this.enterState(70);
				handled = true;
			} else if (this.state == 81) {
				this.useItem();
				this.enterState(77);
				handled = true;
			} else if (this.state == 73) {
				this.helpPage2 = 0;
				this.enterState(85);
				handled = true;
			} else if (this.eventPhase == 10) {
				this.stats[20] += this.goldAmount;
				this.saveState();
				this.queueAction(this.saveData[2], this.saveData[3],
						this.saveData[24 + this.selectedSlot * 3], (short)0, (byte)0, 0);
				this.message = "" + this.goldAmount + "卖.";
				this.eventPhase = 0;
				this.enterState(80);
				handled = true;
			} else if (this.eventPhase == 11) {
				// Gold is taken only if addItem accepts the item, but the game is saved either
				// way.
				if (this.stats[20] >= this.buyPrice) {
					this.message = "" + this.buyPrice + "买.";
					// Items flagged 24 get random extras: a second byte of randomInt(4) for types
					// 5 and up, and a 1-in-randomInt(10) chance of a third byte of 1 for types 2
					// and up.
					if (this.equipFlags[this.itemCursor] == 24) {
						if (this.addItem(this.itemTypes[this.itemCursor], 
								this.itemTypes[this.itemCursor] >= 5 ? (short)this.randomInt(4) : (short)0, 
								this.randomInt(10) == 0 && this.itemTypes[this.itemCursor] >= 2 ? (byte)1 : (byte)0, 
								true)) {
							this.stats[20] -= this.buyPrice;
						}
						this.saveState();
					} else {
						if (this.addItem(this.itemTypes[this.itemCursor], (short)0, (byte)0, true)) {
							this.stats[20] -= this.buyPrice;
						}
						this.saveState();
					}
				} else {
					this.message = "金币不够了";
				}
				this.eventPhase = 0;
				this.enterState(80);
				handled = true;
			} else {
				this.enterState(70);
				handled = true;
			}
		}
		
		return handled;
	}
	
	private void setNextScreen(int y, int width) {
		inTransition = true;
		mapY = y;
		mapWidth = width;
		inTransition = false;
	}
	
	private void initNewGame() {
		int i;
		for(i = 1; i < 23; ++i) {
			// Bytes 4 to 8 keep their values, and every other byte from 1 to 22 is cleared.
			if(i < 4 || i > 8) {
				this.saveData[i] = 0;
			}
		}

		// All 12 slots are written, filling 24 to 59. Slots 0, 4 and 8 start with item 4 and a
		// random third byte of 0 or 1.
		for(i = 0; i < 12; ++i) {
			if(i % 4 == 0) {
				this.saveData[24 + i * 3] = 4;
			} else if(i == 1) {
				this.saveData[24 + i * 3] = 40;
			} else if(i == 5) {
				this.saveData[24 + i * 3] = 37;
			} else {
				this.saveData[24 + i * 3] = 0;
			}

			this.saveData[25 + i * 3] = 0;
			if(i % 4 == 0) {
				this.saveData[26 + i * 3] = (byte)this.randomInt(2);
			} else {
				this.saveData[26 + i * 3] = 0;
			}
		}

		this.saveData[9] = 1;
		this.saveData[12] = 5;
		this.saveData[14] = 1;
		this.saveData[15] = 21;
		this.saveData[60] = 10;
		this.saveData[61] = -1;
		this.stats[16] = 0;
		this.stats[17] = 0;
		// stats[19] starts equal to stats[18], which is saveData[6] + 5.
		this.stats[18] = this.saveData[6] + 5;
		this.stats[19] = this.stats[18];
		this.stats[20] = 100;
		this.stats[21] = 200000;
		this.stats[22] = 1;
		this.updateBonuses();
	}
	
	private void resetGameState() {
		this.animFrame = 0;
		this.actionType = 0;
		this.animTick = 0;
		this.armorSlot = 0;
		this.bonusLevel = 0;
		// Depends only on saveData[9], and each product is taken before the division. A value of 1
		// gives 276 * 2 / 12 + 24 = 70. A value of 2 gives 332 * 6 / 12 + 48 = 214.
		this.bufferLen = 3 * this.saveData[9] * this.saveData[9] + 47 * this.saveData[9] + 226;
		this.bufferLen = this.bufferLen * this.saveData[9] * (this.saveData[9] + 1) / 12 + 24 * this.saveData[9];
		// A new game sets saveData[61] to -1. Then 32 * -1 * 2 / 7 truncates to -9, and -9 - 5 +
		// 24 = 10. A value of 0 gives 24, and 1 gives 152 / 7 + 5 + 24 = 50.
		this.expNeeded = 7 * this.saveData[61] * this.saveData[61] + 3 * this.saveData[61] + 28;
		this.expNeeded = this.expNeeded * this.saveData[61] * (this.saveData[61] + 3) / 7 + this.saveData[61] * 5 + 24;
		this.kills = 0;
		this.lastRollC = 0;
		this.dirY = 0;
		this.dialogLength = 0;

		// Clears all 30 per-monster entries so nothing from the previous floor carries over.
		for(int i = 0; i < 30; ++i) {
			itemValue[i] = 0;
			monsterAtk[i] = 0;
			monsterDef[i] = 0;
			monsterHitD[i] = 0;
		}

		this.aliveMonsters = 0;
		this.selectedSlot = 0;
		this.message = null;
		this.announce = null;
		this.bossOneSpawned = false;
		this.bossTwoSpawned = false;
		this.battleFlag = false;
		this.updateBonuses();
		this.setSoundLevel(soundVolume);
	}
	
	protected void exitGame() {
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}
}
