/*
 * Runs a tile-based dungeon game on a full-screen canvas. The constructor starts a thread that
 * loads the save, the settings, the images and the sounds, and then loops for as long as the game
 * runs. Each pass of the loop either handles the one key that keyPressed stored, or advances the
 * current state. The screen is chosen by a byte code in state (67 loading, 1 title, 70 main menu,
 * 80 map, 84 pause, 85 and 86 scrolling texts). enterState switches this code, remembers the
 * previous one in nextState, frees or reloads images and sets the two soft-key labels. Game data
 * lives mostly in the 92-byte saveData and in stats, which are stored together as record 2. The
 * whole 24x20 floor in baseMap and occupantIndex is copied after each move into the screen-sized
 * windows mapData and flagGrid that paint draws from.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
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

/**
 * Implements Runnable so that the constructor can start run on its own thread. That thread loads
 * everything and runs the loop. keyPressed, paint and hideNotify are called by the system and
 * share every field with the loop; the loop handles this by waiting on the dirty and drawing
 * flags.
 */
public class GameScreen extends FullCanvas implements Runnable {
	private int level;
	private boolean paused = false;

	/**
	 * Size of the view in 16-pixel cells. The constants only seed these fields. run replaces them
	 * with values computed from the screen size, and sizes mapData, flagGrid and drawnMap from the
	 * new values.
	 */
	private int mapCols = VIEW_COLS;
	private int mapRows = VIEW_ROWS;
	/**
	 * cursorX and cursorY give the view cell the hero is drawn in. marginRight and marginBottom
	 * count the view cells to the right of and below it, so cursorX + 1 + marginRight equals
	 * mapCols.
	 */
	private int cursorX = DRAW_OFF_X;
    private int marginRight = DISPLAY_MARGIN;
    private int cursorY = DRAW_OFF_Y;

    private int marginBottom = BOTTOM_MARGIN;

	/**
	 * The owning MIDlet. exitGame uses it to end the application, and hideNotify tests it before
	 * requesting an exit.
	 */
	Midlet midlet;

    /**
     * Device key stored by keyPressed and read by handleState on the game thread. The dirty flag
     * tells runLoop that a key is waiting.
     */
    private int keyCode;

	private int pendingStairs;

	private int menuIndex = 0;
	/**
	 * Bag slot under the inventory cursor, from -4 to 11. Every slot is read as saveData[24 + slot
	 * * 3], so slots -4..-1 land on bytes 12..23, which hold the four equipped items (weapon,
	 * armour, shoes, accessory triples).
	 */
	private byte selectedSlot;

	private String[] menuItems = new String[5];
	private int menuLength = 5;

	/**
	 * Dice count and highest roll shown in the inventory hint for a weapon. They are filled only
	 * when paint builds that hint.
	 */
	private int attackValue;
	private int attackMax;

	/**
	 * hintLine1 and hintLine2 are the two-line inventory prompt drawn by drawMessageBox.
	 * messageText is the label the map paint sets when the hero stands on a stairs or altar tile.
	 * handleState clears all three, together with message, before it acts on a soft key.
	 */
	private String hintLine1;
	private String hintLine2;
	private String messageText;

   /**
    * Indexes into menuLabels for the two halves of the bottom bar. When a soft key is pressed,
    * handleKeyPress receives this index as its action code, not the device key.
    */
   private int leftSoftKey;
    private int rightSoftKey;

	/**
	 * Facing from the last move: 0 down, 1 left, 2 right, 3 up. drawPlayer adds 0, 3, 6 or 9 to
	 * animFrame to pick the frame in gameImages.
	 */
	private int actionType;

	/**
	 * While actionDone is set, handleState ignores map input. Only the map paint clears it, so
	 * each move is drawn before the next one is taken. drawing is true while paint renders the map
	 * or a scrolling text, and runLoop sleeps until it drops.
	 */
	private boolean actionDone = false;
    private boolean drawing = false;
    private boolean needsRedraw = false;
    private boolean effectActive = false;
	/**
	 * Asks the inventory paint to rebuild hintLine1 and hintLine2 for the selected slot. It is set
	 * on every cursor move and cleared once the text has been built.
	 */
	private boolean hintPending = false;

	/**
	 * Stop the floor-9 and floor-19 bosses from spawning twice on one floor. resetGameState clears
	 * both flags on every new floor.
	 */
	private boolean bossOneSpawned = false;
	private boolean bossTwoSpawned = false;

	/**
	 * Set once the kind-25 greeting has been shown. resetGameState clears it together with the
	 * other per-floor flags.
	 */
	private boolean battleFlag = false;
	/**
	 * Set when a message has to stay readable. handleState then sleeps one second before it
	 * handles the next key, and clears the flag.
	 */
	private boolean hasMessage = false;
	/**
	 * Set by spawnMonsters for one map frame. While it is set, drawSprites takes the hit effect
	 * from another column of bgImage. runLoop clears it after that frame.
	 */
	private boolean flashing = false;

	protected boolean loaded = false;
	 private int screenWidth;
	 private int screenHeight;

	/**
	 * The whole canvas height. screenHeight is this value minus the 13-pixel soft-key bar that
	 * drawTitleBar paints.
	 */
	private int canvasHeight;
	/**
	 * Distance in pixels from the centre of the hero row to each of the two black lines of the
	 * state-79 screen. Each paint of that state shrinks it by 2.
	 */
	private int flashOffset;

	 /**
	  * Number of paints left before drawPlayer resets animFrame to 0. It holds the attack frame
	  * and the level-up frame 12 on screen briefly.
	  */
	 private int animTimer;
	private int damageTotal;

	/**
	 * Parallel arrays with one entry per monster slot, 0 to 29. spawnMonster fills them from the
	 * stageData row of the slot's kind: flag bits, level, damage dice count and sides, hit points,
	 * experience and speed. monsterActive and monsterTimer drive respawning, fleeing and stuns.
	 * The four monsterDamage arrays hold the numbers that float over the monster.
	 */
	private int monsterFlags[] = new int[MONSTER_COUNT];
	private byte monsterCol[] = new byte[MONSTER_COUNT];
	private byte monsterRow[] = new byte[MONSTER_COUNT];
	private int monsterKind[] = new int[MONSTER_COUNT];
	private int monsterLevel[] = new int[MONSTER_COUNT];
	private int monsterDice[] = new int[MONSTER_COUNT];
	private int monsterDiceSides[] = new int[MONSTER_COUNT];
	private int monsterHp[] = new int[MONSTER_COUNT];
	private int monsterMaxHp[] = new int[MONSTER_COUNT];
	private int monsterExp[] = new int[MONSTER_COUNT];
	private int monsterSpeed[] = new int[MONSTER_COUNT];
	private byte monsterActive[] = new byte[MONSTER_COUNT];
	private int monsterTimer[] = new int[MONSTER_COUNT];
	private int monsterDamageNew[] = new int[MONSTER_COUNT];
	private int monsterDamageLow[] = new int[MONSTER_COUNT];
	private int monsterDamageMid[] = new int[MONSTER_COUNT];
	private int monsterDamageHigh[] = new int[MONSTER_COUNT];
	/**
	 * Item id a monster leaves when it dies, chosen by rollMonsterKind. -1 means nothing, and
	 * damageMonster writes -3 once the item has been dropped. monsterBonus and monsterDropFlag are
	 * passed to dropItem as the dropped item's value and ext byte.
	 */
	private byte monsterDrop[] = new byte[MONSTER_COUNT];
	private short monsterBonus[] = new short[MONSTER_COUNT];
	private byte monsterDropFlag[] = new byte[MONSTER_COUNT];
	/**
	 * placedMonsters counts the slots that generateLevel has filled. monsterTotal is the count
	 * that updateMonsters and drawSprites walk.
	 */
	private byte placedMonsters;
	private byte monsterTotal;
	/**
	 * Items lying on the floor, at most ACTION_QUEUE_LEN of them. dropItem appends at itemCount,
	 * and addItem closes the gap when an item is picked up, so the valid entries are 0 to
	 * itemCount - 1.
	 */
	private byte itemCol[] = new byte[ACTION_QUEUE_LEN];
	private byte itemRow[] = new byte[ACTION_QUEUE_LEN];
	private byte itemTypes[] = new byte[ACTION_QUEUE_LEN];
	private short itemCounts[] = new short[ACTION_QUEUE_LEN];
	private byte itemFlags[] = new byte[ACTION_QUEUE_LEN];
	private byte itemCount;
	/**
	 * goldAmount holds the value worked out when a bag item is sold or offered. buyPrice is the
	 * price of the item under the hero, set by drawItems on each map paint.
	 */
	private int goldAmount;
	private int buyPrice;
	/**
	 * baseMap code of the hero's cell, read again on each map action.
	 */
	private byte cellType;
	/**
	 * Index into the item list of the item under the hero, or -1. drawItems recomputes it on every
	 * map paint, so it reflects the last frame drawn.
	 */
	private byte itemCursor;
	/**
	 * Live monster count. spawnMonster adds one and damageMonster takes one away on each kill. The
	 * floor-9 boss appears when it reaches 0.
	 */
	private byte aliveMonsters;

	/**
	 * Static flag. When it is set, the map paint redraws every view cell instead of only the cells
	 * that changed.
	 */
	public static boolean exitRequested = false;

	/**
	 * Screen-sized windows onto the floor, filled by updateView. mapData holds tile codes,
	 * flagGrid holds monster slots or -1, and drawnMap is what the last paint drew, where 100
	 * marks a cell to repaint.
	 */
	private byte mapData[][];
	private byte drawnMap[][];
	private byte flagGrid[][];
	/**
	 * The whole floor, MAP_ROWS by MAP_COLS, indexed [row][col]. baseMap holds tile codes: 0 is
	 * floor, 5 and 7 are stairs, 9 is a one-use reward cell, 10 the offering cell, and codes 11
	 * and up block movement. occupantIndex holds the monster slot on each cell, or -1.
	 */
	private byte baseMap[][] = new byte[MAP_ROWS][MAP_COLS];
	private byte occupantIndex[][] = new byte[MAP_ROWS][MAP_COLS];

	/**
	 * Current state code and the state to go back to. enterState copies state into nextState
	 * before it switches, so a back action can re-enter the screen it came from.
	 */
	private byte state = 68;
	private byte nextState = 68;

	/**
	 * 0 during normal map play, 10 while a sale waits for yes or no, and 11 while a purchase
	 * waits.
	 */
	private byte eventPhase;
	/**
	 * announce is the pickup banner, and eventId and eventState are the id and ext byte of the
	 * item it shows. handleState clears announce at the start of every key.
	 */
	private String announce;
	private String message;
	private int eventId;
	private byte eventState;
	/**
	 * Text in the top left of the map: 1 shows the floor number, 2 the stats[20] count, and 0
	 * shows nothing.
	 */
	private byte battleResult;
	/**
	 * When set, movePlayer runs its whole attack block twice.
	 */
	private boolean attackFlag = false;
	/**
	 * Rolled again on each swing. A critical hit doubles the damage, and a miss clears the flag.
	 */
	private boolean criticalFlag = false;

	/**
	 * Counts passes of the loop. It drives two-phase animations through animTick % 4 and % 2.
	 */
	private int animTick;

	// random object for use throughout the game
	private Random random = new Random();

	// RMS variables
	private RecordStore saveStore = null;
	/**
	 * Built from settingsData bytes 2 to 4, read as a base-100 number.
	 */
	private int saveSlot = 0;

	/**
	 * Decides where a new floor puts the hero. When set, the hero starts on the code-5 stairs.
	 * Otherwise the hero starts on the code-7 stairs, or at column 1, row 1 on floor 0. Stepping
	 * onto a 5 clears the flag and goes one floor deeper; a 7 sets it and goes one floor back.
	 */
	private boolean fixedStartFlag = false;

	/**
	 * Hero frame offset into gameImages. It is 0 and 1 while walking, 2 during an attack, and 12
	 * for the special frame that drawPlayer shows regardless of facing.
	 */
	private int animFrame;
	/**
	 * The last four damage values the hero took, newest first, drawn as floating numbers. -1 marks
	 * a miss.
	 */
	private int heroDamageNew;
	private int heroDamageLow;

	private int heroDamageMid;

	private int heroDamageHigh;

	/**
	 * Only indices 16 to 22 are used, and all of them are saved: 16 the item-37 experience
	 * counter, 17 hero experience, 18 maximum and 19 current hit points, 20 the count spent in
	 * purchases and paid on sales, 21 the counter changed by adjustCoins, and 22 a play counter.
	 */
	private int[] stats = new int[23];

	/**
	 * Saved game record. Byte 0 is the difficulty (0 or 1), 1 the floor (0-29), 2 and 3 the hero's
	 * column and row, 4 to 7 four attributes, 8 a value derived by updateBonuses, 9 the hero
	 * level, 10 flag bits, 11 a charge from 0 to 100, 12-23 the equipped triples, 24-59 the twelve
	 * bag triples, 60-63 item-37 data, and 64-91 stats 16-22.
	 */
	private byte[] saveData = new byte[92];
	/**
	 * Settings record 1: byte 0 is the volume, byte 1 gameSpeed, and bytes 2 to 4 the digits of
	 * saveSlot.
	 */
	private byte[] settingsData = new byte[92];
	/**
	 * Armour and shoe defense plus their upgrade levels, worked out by updateBonuses. Each point
	 * removes 2.5% of the damage a monster deals.
	 */
	private int heroDefense;
	private int heroExpNeeded;

	/**
	 * Weapon effect row in bgImage, from 1 to 4, taken from statusTable codes 4 to 7. It is 0
	 * otherwise.
	 */
	private byte bonusLevel;
	/**
	 * Experience needed for the next item-37 level. The same formula is used in resetGameState,
	 * addItem and drawStatusPanel.
	 */
	private int expNeeded;
	/**
	 * Move counter that cycles 0 to 100. It sets how often hit points regenerate (every fifth
	 * tick) and how often the charge in saveData[11] grows (every tenth).
	 */
	private byte playTicks;

	/**
	 * Bonuses from equipment and the item-37 data, recomputed from saveData by updateBonuses after
	 * each equipment change.
	 */
	byte attack;
	byte armorBonus;
	byte agilityBonus;
	byte accessoryBonus;

	/**
	 * Tables indexed by item id 0 to 32. For a weapon, attackOffsets is the die size before
	 * upgrades and bonusTable the number of dice. For armour and shoes, attackOffsets is the
	 * defense and bonusTable the stat bonus that applies while the item's ext byte is 1.
	 * statusTable is the weapon's effect code read by movePlayer and updateBonuses.
	 */
	private static byte attackOffsets[] = { 0, 0, 0, 0, 0, 3, 4, 3, 3, 4, 5, 5, 4, 6, 7,
		7, 8, 10, 9, 11, 12, 1, 2, 3, 5, 7, 10, 12, 15, 1, 2, 3, 5 };
	private static byte bonusTable[] = { 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 3, 4, 6, 5, 5, 7, 8, 8, 10,
		11, 14, 0, 1, 2, 2, 3, 4, 4, 5, 1, 2, 3, 5 };
	private static byte statusTable[] = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 1, 4, 8, 2, 5, 4, 0, 6, 2, 1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * The kind of each of the 42 item ids, in the order of itemLabels: 1 for weapons (ids 5-20), 2
	 * for armour (21-28) and 3 for shoes (29-32).
	 */
	private static byte itemKinds[] = { 8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 7, 7 };
	private Image logoImage;
	private Image[] titleImages = new Image[4];
	private Image[] tileImages = new Image[21];
	private Image[] monsterImages = new Image[26];

	/**
	 * drawTile reads item icons from heroImage as 16-pixel cells, five per row. cursorImage is the
	 * digit strip used by drawNumber. battleImage holds the item-37 icons used in the status
	 * panel, and bgImage the hit effects.
	 */
	private Image heroImage;

	private Image bgImage;
	private Image battleBgImage;

	private Image uiImage;

	/**
	 * Hero frames: three per facing at offsets 0, 3, 6 and 9, with frame 12 as the special pose.
	 */
	private Image[] gameImages = new Image[13];

	private Image cursorImage;
	private Image barImage;

	private Image battleImage;
	private int frameCounter = 0;

	private int timer;
	private int transitionStep;
	private int bonusScore;
	int levelExp[] = { 0, 150, 240, 375, 510, 615, 765, 885, 1005, 0, 120, 360, 540 };
	int skillCosts[] = { 10, 6, 9, 8, 7, 10, 8, 8, 10 };
	int shopPrices[] = { 8, 16, 10, 9, 1 };
	int stageTimes[] = { 0, 240, 720, 720, 720, 1020, 990 };

	/**
	 * Stream of a .dat file while it is read. It is closed and set back to null afterwards.
	 */
	private InputStream resourceStream = null;
	/**
	 * Running byte offset while images are cut out of the tile or monster buffer, one after
	 * another.
	 */
	private int imageOffset = 0;
	private int[] flagBits = new int[54];
	/**
	 * Settings row under the cursor: 0 for sound, 1 for speed.
	 */
	private int settingsRow;
	private int gameSpeed = 2;
	/**
	 * Has 26 entries, the same as the rows of stageData and the slots of monsterImages. Check those
	 * lengths before adding or removing an entry here.
	 */
	private int[] monsterImageSizes = { 340, 318, 355, 358, 349, 340, 388,
	359, 369, 380, 365, 374, 416, 397, 404, 423, 374, 423, 315, 336, 379, 411, 408, 389,
		400, 386 };
	/**
	 * Byte length of each tile image in tile.dat, in file order. loadResources cuts the 21 images
	 * out of one buffer using these lengths.
	 */
	private int[] tileImageSizes = { 222, 226, 239, 225, 209, 244, 254,
	257, 233, 272, 272, 259, 219, 251, 235, 272, 305, 303, 328, 272, 208 };
	// beginning of game
	private String storyText = "\u5927\u9b54\u738b\u7ed9\u8fd9&\u548c\u5e73\u7684\u8bfa\u5e1d&\u4e9a\u91cc\u5e26\u6765\u4e86&\u8840\u8272\u7684\u6124\u6012&\u4e0e\u6050\u6016\uff0c\u52c7\u58eb&\u4f69\u8bfa\u4e9a\u4e3a\u4e86&\u6253\u5012\u518d\u4e00\u6b21&\u590d\u6d3b\u7684\u90aa\u6076&\u9b54\u9f99\u6cf0\u65af\u592a&\u514b\u6765\u5230\u4e86\u7279&\u52d2\u541b\u7edf\u6cbb\u7684&\u6697\u9ed1\u5e1d\u56fd\u3002&\u4f69\u8bfa\u4e9a\u4e3a\u4e86\u4ece&\u6cf0\u65af\u592a\u514b\u624b&\u91cc\u6551\u51fa\u827e\u6251&\u65cf\u516c\u4e3b\u5f00\u59cb&\u4e86\u5b64\u519b\u594b\u6218&\u7684\u547d\u8fd0......&\u300e\u554a\u554a\u554a\u554a!\u300f&\u4f69\u8bfa\u4e9a\u53cc\u624b\u6301&\u7740\u80fd\u65a9\u4e07\u7269\u7684&\u4f20\u8bf4\u4e2d\u7684\u5229\u5251&'\u57c3\u65af\u5361\u5229\u6ce2'&\u4e00\u6b65\u90fd\u4e0d\u8ba9,&\u52c7\u6562\u7684\u8ddf\u6cf0&\u65af\u592a\u514b\u6218\u6597\u7740\u3002&\u300e\u554a\u554a\u554a\u554a!\u300f&\u6218\u6597\u6301\u7eed\u4e86&\u5f88\u957f\u4e00\u6bb5\u65f6\u95f4,&\u4f69\u8bfa\u4e9a\u7ec8\u4e8e&\u628a\u5251\u63d2\u5728\u4e86&\u7279\u52d2\u541b\u7684\u5fc3\u810f&\u4e0a,\u8840\u50cf\u55b7\u6cc9&\u4f3c\u7684\u6d8c\u51fa\u4f53\u5916\uff0c&\u6cf0\u65af\u592a\u514b\u5012\u4e0b&\u4e86,\u540c\u65f6\u5b83\u5410&\u51fa\u4e86\u51e0\u53e5\u8bdd:&\u300e\u554a\u2026\u5c31\u51ed\u4f60\u4eec&\u4eba\u7c7b\u2026\u4f46\u771f\u6b63\u2026&\u6050\u6016\u7684\u4e3b\u4eba\u2026\u300f&\u300e\u9192\u4e86\u5417\uff1f\u300f&\u300e\u55ef\u2026\u300f&\u300e\u4f60\u662f\u2026?\u300f&\u827e\u6251\u516c\u4e3b\u5fae&\u7b11\u7740\u8d34\u8fd1\u4e86&\u83b7\u5f97\u6700\u7ec8\u80dc&\u5229\u7684\u4f69\u8bfa\u4e9a&\u8ddf\u524d\u3002&\u53ef\u662f......&\u6b63\u5728\u5979\u60f3\u8981&\u79bb\u5f00\u7684\u5239\u90a3&\u95f4&\u300e\u554a\u554a\u554a...\u300f&\u7a81\u7136\uff0c\u65e0\u5c3d\u7684&\u9ed1\u6697\u7a7a\u95f4\u51fa&\u73b0\u4e86\u626d\u66f2\uff0c&\u4e00\u5177\u7ea2\u8272\u7684&\u8eaf\u4f53\u4ece\u7834\u88c2&\u7684\u7a7a\u95f4\u6162\u6162&\u9690\u73b0\u51fa\u6765\u3002&\u6050\u6016\u7684\u4e3b\u5bb0&\u8005......&\u6050\u60e7\u7684\u6c14\u606f&\u5f25\u6f2b\u7740\u6574\u4e2a&\u9b54\u754c&......&\u300e\u6211\u662f\u6cf0\u65af\u592a&\u514b\u7684\u4e3b\u4eba,\u6c38\u8fdc&\u4e0d\u6b7b\u7684\u9b54\u9f99\u795e&\u535a\u4f0a\u83ab\u65af,\u4eba\u7c7b&\u7adf\u7136\u6562\u4fb5\u72af\u6211&?\u300f\u4ece\u9ed1\u6697\u91cc\u51fa&\u73b0\u7684\u9b54\u9b3c\u62ff\u8d77&\u6cf0\u65af\u592a\u514b\u7684\u5c38&\u4f53\u6012\u89c6\u827e\u6251\u516c&\u4e3b\uff0c\u6211\u4eec\u80fd\u611f&\u89c9\u4ece\u9b54\u9b3c\u8eab\u4e0a&\u4f20\u6765\u4e86\u6124\u6012\u7684&\u98a4\u6296\u58f0\u3002\u4f69\u8bfa\u4e9a&\u53c8\u4e00\u6b21\u6321\u5728\u4e86&\u827e\u6251\u516c\u4e3b\u524d\u9762&\u62ff\u8d77\u5b9d\u5251\u8ddf\u535a&\u4f0a\u83ab\u65af\u5bf9\u6297\u8d77\u6765&\u300e\u554a\u554a\u554a!\u300f&\u535a\u4f0a\u83ab\u65af\u968f&\u624b\u7529\u51fa\u4e00\u9053&\u5149\uff0c\u4f69\u8bfa\u4e9a\u50cf&\u5728\u66b4\u98ce\u96e8\u91cc&\u7684\u6811\u53f6\u4f3c\u7684&\u65e0\u52a9\u7684\u98de\u8d70&\u4e86\u3002\u5728\u8fd9\u6218\u6597&\u91cc\u4f69\u8bfa\u4e9a\u4e27&\u5931\u4e86\u6240\u6709\u529b&\u91cf\u3002\u4f20\u8bf4\u4e2d\u7684&\u5b9d\u5251\u4e5f\u65e0\u80fd&\u4e3a\u529b\u7684\u88ab\u7c89&\u788e\u4e86\u3002&\u300e\u54c8\u54c8~\u54c8\u54c8\u300f&\u535a\u4f0a\u83ab\u65af\u8de8\u8fc7&\u4e86\u88ab\u6253\u5012\u5728\u5730&\u4e0a\u7684\u4f69\u8bfa\u4e9a,&\u52ab\u8d70\u4e86\u827e\u6251\u65cf&\u516c\u4e3b,\u6d88\u5931\u5728&\u9ed1\u6697\u4e2d\u3002\u300e\u8be5\u6b7b,&\u4e0d\u51c6\u78b0\u516c\u4e3b\uff01\u300f&\u8270\u96be\u7684\u6276\u8d77\u8eab&\u5b50,\u671b\u7740\u6d88\u5931&\u5728\u9ed1\u6697\u4e2d\u7684\u80cc&\u5f71,\u4f69\u8bfa\u4e9a\u518d\u4e00&\u6b21\u4e0b\u5b9a\u4e86\u8ddf\u6b7b&\u4ea1\u505a\u6597\u4e89\u7684\u51b3&\u5fc3\u3002&\u535a\u4f0a\u83ab\u65af\u7ecf&\u8fc7\u7684\u5730\u65b9\uff0c&\u7b49\u5f85\u4f69\u8bfa\u4e9a&\u7684\u53ea\u6709\u8840\u8165&\u7684\u6495\u6740\u548c\u9ed1&\u8272\u7684\u6b7b\u4ea1\u3002\u4ed6&\u5230\u5e95\u80fd\u4e0d\u80fd&\u6253\u5012\u6709\u65e0\u7a77&\u751f\u547d\u7684\u5927\u9b54\u738b\uff0c&\u800c\u6210\u4e3a\u9884\u8a00&\u4e2d\u7684\u6551\u4e16\u4e3b&\u5462...\u5c11\u5e74\u4f69\u8bfa&\u4e9a\u7684\u53c8\u4e00\u6b21&\u5192\u9669\u7ecf\u5386\u5f00&\u59cb\u4e86...&";
	// when the game ends
	private String endingText = "\u300e\u554a\u554a-!!!&\u6211\u751f\u547d\u7684\u6e90\u6cc9&\u9ed1\u6697\u4e4b\u5fc3!!&\u300f\u300e\u5c06\u4e0d\u80fd\u4ece&\u8fd9\u91cc\u518d\u6b21\u590d\u6d3b,&\u6c38\u8fdc\u6d88\u5931\u5427!\u300f&\u300e\u6211\u7684\u5144\u5f1f\u4eec\u2026&\u628a\u6211\u8fd9\u4e2a\u6028\u6068&\u6c38\u8fdc\u2026\u554a\u554a\u554a&!\u300f\u4e0d\u706d\u7684\u535a&\u4f0a\u83ab\u65af\u5c31\u8fd9&\u6837\u8fce\u63a5\u4e86\u81ea&\u5df1\u7684\u6b7b\u4ea1\u3002&&&&\u300e\u6c42\u6c42\u4f60\uff0c\u9192\u6765&\u5440\uff0c\u516c\u4e3b!\u300f\u4f69&\u8bfa\u4e9a\u770b\u7740\u8eba\u5728&\u796d\u575b\u4e0a\u516c\u4e3b\u4f24&\u5fc3\u7684\u75db\u54ed\u8d77\u6765.&\u5728\u90a3\u4e00\u5239\u90a3\u796d&\u575b\u91cc\u53d1\u51fa\u4e86\u795e&\u5723\u7684\u5149\u73af\u56f4\u7ed5&\u7740\u516c\u4e3b\uff0c\u539f\u5148&\u82cd\u767d\u4e86\u7684\u8138\u6e10&\u6e10\u7684\u7ea2\u6da6\u4e86\u8d77&\u6765\u3002&\u300e\u8fd9\u91cc\u662f\uff1f...&\u4f60\u662f...\u4f69\u8bfa\u4e9a&\uff1f\u300f\u300e\u516c\u4e3b!\u300f&\u770b\u5230\u516c\u4e3b\u590d\u6d3b&\u4f69\u8bfa\u4e9a\u9ad8\u5174\u7684&\u4e00\u4e0b\u5b50\u6293\u4f4f\u4e86&\u516c\u4e3b\u7684\u53cc\u624b\u3002&\u770b\u5230\u516c\u4e3b\u5bb3\u7f9e&\u7684\u6837\u5b50\u4f69\u8bfa\u4e9a&\u7acb\u5373\u653e\u5f00\u624b\uff0c&\u516c\u4e3b\u6bb7\u52e4\u7684\u8ddf&\u4f69\u8bfa\u4e9a\u8bf4&\u300e\u6211\u4eec\u56de\u53bb\u5427\u300f&\u300e\u662f\u2026\u516c\u4e3b\u2026 \u300f&&&&\u5c11\u5e74\u4f69\u8bfa\u4e9a&\u6210\u4e3a\u4e86\u62ef\u6551&\u8bfa\u5e1d\u4e9a\u5927\u9646&\u7684\u82f1\u96c4\u3002\u8bfa\u5e1d&\u4e9a\u7edf\u6cbb\u8005\u827e&\u6251\u65cf\u7684\u56fd\u738b&\u4efb\u547d\u4f69\u8bfa\u4e9a&\u4e3a\u8bfa\u5e1d\u4e9a\u7684&\u5b88\u62a4\u8005\u5e76\u4e14&\u4efb\u547d\u4f69\u8bfa\u4e9a&\u4e3a\u7edf\u5e05\u7740\u8bfa&\u5e1d\u4e9a\u9a91\u58eb\u56e2&\u7684\u56e2\u957f\u3002\u4f5c\u4e3a&\u65b0\u4efb\u7684\u9a91\u58eb&\u56e2\u56e2\u957f,\u4f69\u8bfa\u4e9a&\u53d1\u8a93\u8981\u634d\u536b&\u8bfa\u5e1d\u4e9a\u7684\u548c\u5e73&......&&\u8bfa\u8482\u4e9a\u7684\u56fd&\u738b\u628a\u516c\u4e3b\u6258&\u4ed8\u7ed9\u4f69\u8bfa\u4e9a&\u5e76\u4e14\u5e0c\u671b\u4ed6&\u6210\u4e3a\u8bfa\u5e1d\u4e9a&\u7684\u7edf\u9886\u7edf\u5e05&\u8fd9\u4e2a\u5927\u9646\u3002\u4f69&\u8bfa\u4e9a\u63a5\u53d7\u4e86&\u827e\u6251\u738b\u548c\u516c&\u4e3b\u7684\u6073\u6c42\u5e76&\u6210\u4e3a\u4e86\u8bfa\u5e1d&\u4e9a\u7684\u9886\u5bfc\u8005&\u634d\u536b\u7740\u8fd9\u4e2a&\u5927\u9646\u3002&&";

	private boolean firstRun = true;

	/**
	 * Soft-key labels, indexed by the action codes that handleKeyPress handles. Entries 0 and 5
	 * are empty, and drawTitleBar draws no bar while the left code is 0.
	 */
	private static final String[] menuLabels = {"", "\u8df3\u8fc7", "\u8fd4\u56de", "\u7ffb\u9875", "\u9ad8\u5206\u699c", "", "\u5173\u95ed", "\u662f", "\u5426", "\u83dc\u5355", "\u72b6\u6001", "\u88c5\u5907", "\u6fc0\u6d3b", "\u4e22\u5f03", "\u786e\u5b9a"};

	/**
	 * The one small system font used for all text.
	 */
	protected final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * One row per monster kind, 26 rows. Columns: 0 level, 1 dice count, 2 dice sides, 3 flag
	 * bits, 4 speed, 5 chance of the first drop out of 10000, 6 its item id, 7 chance of the
	 * second drop, 8 its item id, 9 hit points, 10 experience. Row 25 has a first-drop chance of
	 * 10000, so that kind always drops item 36.
	 */
	short stageData[][] = {
			{1, 1, 2, 0, 2, 400, 21, 20, 7, 7, 9},
			{1, 1, 3, 0, 3, 250, 6, 20, 22, 12, 14},
			{2, 2, 2, 2, 3, 200, 1, 40, 7, 25, 23},
			{3, 1, 3, 1, 4, 200, 7, 20, 8, 35, 28},
			{4, 2, 3, 16, 3, 100, 22, 30, 29, 50, 37},
			{5, 2, 4, 2, 4, 200, 40, 10, 33, 73, 50},
			{6, 3, 3, 32, 3, 250, 8, 20, 9, 67, 56},
			{7, 2, 4, 17, 5, 100, 4, 15, 24, 57, 65},
			{8, 4, 5, 82, 4, 150, 23, 15, 10, 80, 77},
			{9, 5, 4, 8, 4, 200, 41, 10, 2, 87, 94},
			{11, 4, 7, 66, 4, 100, 30, 5, 25, 156, 134},
			{12, 4, 8, 17, 5, 100, 4, 5, 12, 220, 280},
			{14, 3, 10, 32, 5, 50, 24, 3, 13, 308, 274},
			{16, 5, 8, 1, 5, 100, 8, 7, 31, 338, 320},
			{17, 7, 7, 66, 4, 50, 29, 5, 34, 370, 387},
			{19, 8, 7, 8, 5, 100, 9, 3, 15, 528, 401},
			{21, 8, 9, 34, 3, 50, 11, 5, 26, 577, 545},
			{23, 9, 10, 16, 6, 70, 30, 3, 16, 614, 680},
			{25, 9, 12, 1, 6, 50, 4, 4, 17, 840, 700},
			{27, 10, 12, 17, 7, 50, 10, 7, 27, 978, 950},
			{28, 10, 16, 32, 5, 50, 30, 5, 32, 1176, 1077},
			{30, 12, 18, 8, 5, 30, 13, 2, 20, 1300, 1220},
			{33, 12, 12, 8, 8, 30, 25, 2, 28, 1378, 1404},
			{11, 6, 6, 9, 4, 9950, 3, 50, 14, 900, 2000},
			{21, 10, 9, 12, 6, 9950, 3, 50, 35, 1508, 7777},
			{37, 12, 12, 9, 12, 10000, 36, 10000, 36, 9999, 30000}
	};

	/**
	 * Sixteen 30-character layouts, each a 5-row by 6-column zone read row by row through
	 * decodeChar. Row 0 is used only for the one zone that generateLevel may leave to a fixed
	 * layout.
	 */
	private static final String[] patternRows =
	{
	"hhhhhhhojo4hh4o44hh4444h000000", "0000000ff0000f00ff00000000ff00",
			"f0000000f000f00ff00fff00000000", "000000000ff0ff0000000f0f00ff00",
			"0f000000f0000ff0f0000f00000000", "f00f000f00000ffff000f000000000",
			"0f0000000f0000f000f000f000ff00", "000f00f0000000f0f0f0ff000000f0",
			"00f000000000000f000f00000f0000", "0f00000ff0f0000f0000f0f0000000",
			"00f00f00000f00ff000f00f00f0000", "0f000000000f00f000000f000f0000",
			"0f0f000000000000f000f0f00f0000", "000ff0f0000000f0000000f00ff000",
			"00000f00ff000000f0f000f000f000", "0000f00f00000f00f0000f00ff0000" };

	/**
	 * Pause menu row, 0 to 3. Row 2 is the sound toggle, which left and right change.
	 */
	private int gameOverStep = 0;

	private static final String[] pauseMenuLabels =
	{
	"\u7ee7\u7eed ", "\u5e2e\u52a9 ", "\u58f0\u97f3", "\u4e3b\u83dc\u5355" };

	/**
	 * Main menu selection. With a save it runs 0 to 6. Without a save the "continue" row is hidden
	 * and it runs 1 to 6, with row 1 standing for a new game.
	 */
	private int introDone = 0;

	/**
	 * 1 when the save's saveData[10] has bit 0x20 set, which adds the continue entry to the main
	 * menu.
	 */
	private int hasSave = 0;

	private static final String[] mainMenuLabels =
	{
	"\u5f00\u59cb", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u8bb0\u5f55", "\u5173\u4e8e",
			"\u9000\u51fa" };

	private int helpPage = 0;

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

	/**
	 * Display names of the 42 item ids. The array index is the item id.
	 */
	private static final String[] itemLabels = {
		"金币", "仙豆", "力量卷轴", "防御卷轴", "神水", "匕首", "铁剑", "青铜剑",
		"半月刀", "海魂剑", "凌风剑", "破魂", "八荒", "斩马刀", "修罗刀", "降魔刀",
		"青龙刀", "魔血剑", "三刃弋", "逍遥枪", "无机棍", "轻盔甲", "青铜甲", "银盔甲",
		"战神盔甲", "天魔神甲", "圣战宝甲", "霓裳羽衣", "圣骑士甲", "布鞋", "皮鞋",
		"银鞋", "黄金鞋", "绿叶手套", "幽灵手套", "能力手套", "黑暗之心", "宠物蛋",
		"宝箱", "神秘刀", "移动卷轴", "火焰卷轴"
	};
	
	/**
	 * Base value of each item id. drawItems uses it as the price of floor items, and computeValue
	 * builds sale values from it.
	 */
	private int[] itemValues = {
		-4, 3, 4500, 3000, 10, 10, 30, 70, 150, 300, 500, 1000,
		3000, 7000, 15000, 27000, 34000, 41000, 69000, 57000, 90000,
		10, 20, 100, 1000, 5000, 10000, 20000, 70000, 50, 200, 1000,
		10000, 1000, 1000, 1000, 0, 100, 50, -4, 10, 100
	};
	
	/**
	 * Purchase price used instead of itemValues for floor items whose flag byte is 24.
	 */
	private static final int[] baseValues = {
		-4, 3, 9000, 6000, 10, 50, 120, 230, 400, 820, 2400, 5500,
		9500, 13500, 21500, 32500, 40500, 47500, 75500, 62500, 96500,
		75, 750, 3750, 5500, 9500, 14500, 24500, 74500, 750, 4700, 5500,
		14500, 3000, 3000, 3000, 0, 100, 50, -4, 20, 200
	};
	/**
	 * Set while setSoftKeys writes the two labels. enterState refuses to switch and returns false
	 * while it is set.
	 */
	boolean inTransition = false;
	/**
	 * For the story scroll, drawCredits sets this once the last line has left the screen. While it
	 * is set, the state-85 paint shows the initialising screen.
	 */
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
	/**
	 * Number of '&'-separated lines of storyText that drawCredits draws.
	 */
	public int lineCount = 127;
	/**
	 * Field initialisers run before the constructor sets screenHeight, so this and helpScrollY
	 * start at 0. enterState sets the real starting positions.
	 */
	public int defaultY = screenHeight;
	/**
	 * Pixels per paint for both scrolling texts: 8 normal, 16 fast, 0 paused.
	 */
	public int defaultSpeed = 8;
	/**
	 * Number of '&'-separated lines of endingText that drawHelp draws.
	 */
	public int helpLineCount = 78;
	public boolean helpFinished = false;
	public int helpScrollY = screenHeight;
	/**
	 * Set by hideNotify while the title shows. releaseTitle clears it.
	 */
	boolean aborted;
	/**
	 * Static. 0 mutes and 1 plays. It is kept in settings byte 0.
	 */
	public static int soundVolume;

	private int[] eventSounds = {0, 2, 3, 4};

	/**
	 * Each name loads "/name.ott", reading the matching byte count from soundLengths. playSound
	 * takes the index: 0 die, 1 hit, 2 level up, 3 miss, 4 take.
	 */
	private static final String[] soundNames = {"die", "hit", "levelup", "miss", "take"};
	protected static int[] soundLengths = {35, 23, 33, 31, 21};
	protected Sound[] sounds = new Sound[soundNames.length];
	/**
	 * Index of the last sound started, or -1. stopSound uses it to stop that sound.
	 */
	protected int currentSound = -1;

	/**
	 * Static handle shared by every record helper. Each helper opens it, uses it and closes it
	 * within one call. Records live in the store named by saveStoreName.
	 */
	private static RecordStore recordStore;
	private static String saveStoreName = "feanor";
	
	GameScreen(Midlet midlet) {
		gameSpeed = 2;
		soundVolume = 1;
		level = 39;
		this.midlet = midlet;
		// The canvas size is read here so that run can size the view from it.
		screenWidth = getWidth();
		canvasHeight = getHeight();
		// bottom 13 pixels are left for the status bar
		screenHeight = canvasHeight - 13;
		state = 68;
		if (state == 68) {
			// The loading thread is started last, so run sees the screen sizes set above.
			new Thread(this).start();
		}
	}
	
	public void run() {
		try {
			// The save is read first, so saveData and stats are already filled when the title and
			// the menu test them.
			loadSave();
			// Rounds up to whole cells. On a 128x128 canvas, screenHeight is 115, which gives 8
			// columns and 7 + 1 = 8 rows. cursorX is (128 - 16) / 16 / 2 = 3, cursorY is 99 / 16 /
			// 2 = 3, and both margins are 8 - 3 - 1 = 4.
			mapCols = screenWidth / 16 + ((screenWidth % 16 > 0) ? 1 : 0);
			mapRows = screenHeight / 16 + ((screenHeight % 16 > 0) ? 1 : 0);
			cursorX = (screenWidth - 16) / 16 / 2;
			cursorY = (screenHeight - 16) / 16 / 2;
			marginRight = mapCols - cursorX - 1;
			marginBottom = mapRows - cursorY - 1;
			// The view arrays get their size only here, so nothing may use mapData, flagGrid or
			// drawnMap before this point.
			drawnMap = new byte[mapRows][mapCols];
			mapData = new byte[mapRows][mapCols];
			flagGrid = new byte[mapRows][mapCols];
			// Logo for the state-67 loading screen. Entering state 1 from 67 drops it again.
			logoImage = loadImage("montelogobbox");
			state = 67;
			stats[22] = 1;
			// Reads settings record 1, which holds the volume and game speed.
			loadProgress();
			// loadResources returns false if tile.dat or game.dat cannot be read. The thread then
			// ends without reaching the title.
			if( loadResources()) {
				enterState(1);
				runLoop();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Switches to newState. It first tidies up after the state being left, then prepares the new
	 * one, and ends with a repaint. Screens reached by setting state directly, such as 94, skip
	 * all of this.
	 */
	private boolean enterState(int newState) {
		if(inTransition) {
			return false;
		}
		else {
			// The state being left becomes nextState, which back actions and handleState return
			// to.
			nextState = state;
			state = (byte) newState;
			// leaving the full-screen states 85/86 reloads the game graphics they freed
			if(nextState == 85 || nextState == 86) {
				try {
					// Same order as in loadResources. readImage takes images off the stream one
					// after another, so only the order ties each image to its field.
					resourceStream = getClass().getResourceAsStream("/game.dat");
					uiImage = readImage(resourceStream);
					battleBgImage = readImage(resourceStream);
					barImage = readImage(resourceStream);
					gameImages[0] = readImage(resourceStream);
					gameImages[1] = readImage(resourceStream);
					gameImages[10] = readImage(resourceStream);
					gameImages[11] = readImage(resourceStream);
					gameImages[12] = readImage(resourceStream);
					gameImages[2] = readImage(resourceStream);
					gameImages[3] = readImage(resourceStream);
					gameImages[4] = readImage(resourceStream);
					gameImages[5] = readImage(resourceStream);
					gameImages[6] = readImage(resourceStream);
					gameImages[7] = readImage(resourceStream);
					gameImages[8] = readImage(resourceStream);
					gameImages[9] = readImage(resourceStream);
					heroImage = readImage(resourceStream);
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
				// Leaving the about screen drops its logo.
				logoImage = null;
				System.gc();
			}
			else if(nextState == 1) {
				// Leaving the title drops all four title images. Entering state 70 loads images 2
				// and 3 again.
				releaseTitle();
				titleImages[2] = null;
				titleImages[3] = null;
				titleImages[0] = null;
				titleImages[1] = null;
				System.gc();
			}
			else if(nextState == 70) {
				// Leaving the main menu drops its two corner images.
				titleImages[2] = null;
				titleImages[3] = null;
				System.gc();
			}
			else if(nextState == 84) {
				closeGameOver();
			}
			// Both scrolling texts free every map graphic first, to make room. The branch above
			// reloads them when the text is left.
			if(newState == 86 || newState == 85) {
				gameImages[0] = null;
				gameImages[1] = null;
				gameImages[2] = null;
				gameImages[3] = null;
				gameImages[4] = null;
				gameImages[5] = null;
				gameImages[6] = null;
				gameImages[7] = null;
				gameImages[8] = null;
				gameImages[9] = null;
				gameImages[10] = null;
				gameImages[11] = null;
				gameImages[12] = null;
				battleImage = null;
				bgImage = null;
				barImage = null;
				cursorImage = null;
				battleBgImage = null;
				heroImage = null;
				uiImage = null;
				System.gc();
				if(newState == 85) {
					// The story scroll starts at the bottom of the screen at 8 pixels per paint.
					defaultY = screenHeight;
					defaultSpeed = 8;
					transitionStep = 9;
				}
				else if(newState == 86) {
					// Same score as state 111 draws. The four constants add up to 381. Level 1,
					// saveData[61] 0 and a stats[20] of 990 give 0 + 0 + 10 + 381 = 391, and hard
					// mode adds 30%, giving 391 + 117 = 508.
					bonusScore = (saveData[9] - 1) * 381 + saveData[61] * 157 + stats[20] / 99 + 385 - 198 + 396 - 202;
					if(saveData[0] != 0) {
						bonusScore += (bonusScore * 30) / 100;
					}
					transitionStep = 4;
				}
				frameCounter = 0;
				animTick = 0;
				timer = 0;
				if(newState == 85) {
					// While finished is set both labels are 0, so no soft-key bar is drawn over
					// the initialising screen.
					if(finished) {
						setSoftKeys(0, 0);
					}
					else {
						setSoftKeys(1, 2);
					}
				}
				else if(newState == 86) {
					helpScrollY = screenHeight;
					defaultSpeed = 8;
					setSoftKeys(14, 0);
				}
			}
			else if(newState == 1) {
				// Coming straight from loading (67) also drops the logo.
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
				this.setSoftKeys(9, 0);
			}
			else if(newState == 70) {
				// Monster images are freed for the menu. Starting or resuming calls
				// loadMonImages(true) to load them again.
				this.loadMonImages(false);
				this.titleImages[2] = this.loadImage("title_3");
				System.gc();
				this.titleImages[3] = this.loadImage("title_4");
				System.gc();
				// The save is read again so that hasSave follows bit 0x20 of saveData[10], which
				// saveState sets while the hero is alive.
				this.loadSave();
				if ((this.saveData[10] & 32) != 0) {
					this.hasSave = 1;
					this.introDone = 1;
				} else {
					this.hasSave = 0;
					this.introDone = 1;
				}

				this.setSoftKeys(14, 0);
			}
			else if(newState == 71) {
				this.menuIndex = 0;
				this.setSoftKeys(14, 0);
			}
			else if(newState == 84) {
				this.gameOverStep = 0;
				this.setSoftKeys(14, 0);
			}
			else if(newState == 72) {
				// Rolls at once. runLoop's case 72 keeps rolling again on every pass until the
				// player confirms.
				this.rollAttributes();
				this.setSoftKeys(14, 2);
			}
			else if(newState == 79) {
				this.setSoftKeys(14, 0);
			}
			else if(newState == 80) {
				// In normal play the floor number is shown. During a sale or purchase (phases 10
				// and 11) the soft keys become yes and no.
				if (this.eventPhase == 0) {
					this.battleResult = 1;
					this.setSoftKeys(9, 10);
				} else if (this.eventPhase == 10 || this.eventPhase == 11) {
					this.setSoftKeys(7, 8);
				}
				// Both flags make the next map paint draw the whole view. Map input stays blocked
				// until that paint has run.
				exitRequested = true;
				actionDone = true;
			}
			else if(newState == 81 || newState == 73) {
				// Confirmation screens are drawn at once, before the soft keys change.
				this.repaint();
				this.serviceRepaints();
				this.setSoftKeys(7, 8);
			}
			else if(newState == 77) {
				// The right soft key offers activation (12) only while the charge in saveData[11]
				// is full.
				if (this.saveData[11] == 100) {
					this.setSoftKeys(11, 12);
				} else {
					this.setSoftKeys(11, 6);
				}
			}
			else if(newState == 78) {
				this.hintPending = true;
				this.setSoftKeys(10, 13);
			}
			else if(newState == 100 || newState == 101) {
				this.setSoftKeys(7, 8);
			}
			else if(newState == 82) {
				this.setSoftKeys(14, 0);
			}
			else if(newState == 111) {
				this.setSoftKeys(14,0);
			}
			else if(newState == 74) {
				System.gc();
				this.helpPage = 0;
				this.setSoftKeys(14,3);
			}
			else if(newState == 75) {
				this.settingsRow = 0;
				this.setSoftKeys(14, 0);
			}
			else if(newState == 76) {
				this.logoImage = this.loadImage("montelogobbox");
				this.setSoftKeys(14, 0);
			}
			
			this.repaint();
			return true;
		}
	}
	
	/**
	 * Maps one pattern character to a tile code, with some randomness. '1' to '9' give their
	 * value. '0' gives floor 0, or code 2 with a 1 in 9 chance. 'f' gives 15 or 17.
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
			// Other letters count from 'a' as 10, so 'h' gives 17, 'j' 19 and 'o' 24.
			// generateLevel treats the codes 4 and 24 as item spots.
			num = ch - 97 + 10;
		}
		return num;
	}
	
	/**
	 * Runs the action code behind a soft key, taken from leftSoftKey or rightSoftKey, and reports
	 * whether it acted. If it did not, handleState passes the raw key on to the switch for the
	 * current state.
	 */
	public boolean handleKeyPress(int keyCode) {
		boolean handled = false;
	
		// Action 6 closes the status screen (77) and returns to the map.
		if (keyCode == 6) {
			if (this.state == 77) {
				this.enterState(80);
				handled = true;
			}
		} else if (keyCode == 14) {
			// Action 14 on the state-82 screen starts the ending scroll (86).
			if (this.state == 82) {
				this.enterState(86);
				handled = true;
			}
		} else if (keyCode == 3) {
			// Action 3 turns to the next of the six help pages and wraps from 5 to 0.
			if(this.state == 74) {
				this.helpPage = (this.helpPage < 5) ? this.helpPage + 1 : 0;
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
			// Action 13 sells, offers or drops the selected bag item, depending on the tile under
			// the hero. Bonuses are refreshed first because computeValue reads saveData[8].
			this.updateBonuses();
			int i = 0;
			this.cellType = this.baseMap[this.saveData[3]][this.saveData[2]];
			// Only a slot that holds an item can be sold, offered or dropped.
			if (this.saveData[24 + this.selectedSlot * 3] > 0) {
				this.goldAmount = this.computeValue(
					this.saveData[24 + this.selectedSlot * 3],
					this.saveData[25 + this.selectedSlot * 3],
					this.saveData[26 + this.selectedSlot * 3]
				);
				// Values above 45000 keep only a tenth of the excess: 60000 becomes 45000 + 6000 =
				// 51000.
				if (this.goldAmount > 45000) {
					this.goldAmount = 45000 + this.goldAmount / 10;
				}
				
				if (this.goldAmount >= 0) {
					// On a cell of code 4 the sale waits for confirmation in phase 10. Action 7
					// completes it and action 8 cancels it.
					if (this.cellType == 4) {
						this.message = "" + this.goldAmount + "出售";
						this.eventPhase = 10;
					} else if (this.cellType == 10) {
						// Chance of (value / 100 + 1) in 100000. An item valued 34000 succeeds 341
						// times in 100000 and places a new item 35 on the floor with value 1 to 5.
						if (this.randomInt(100000) <= this.itemValues[this.saveData[24 + this.selectedSlot * 3]] / 100) {
							this.adjustCoins(1000);
							this.dropItem(this.saveData[2], this.saveData[3], (byte)35, 
									(short)(this.randomInt(5) + 1), (byte)1, 1);
							this.message = "借给你神赋的力量";
						} else if (this.randomInt(10000) < this.saveData[8] << 1) {
							this.adjustCoins(100);
							this.dropItem(this.saveData[2], this.saveData[3], 
									this.saveData[24 + this.selectedSlot * 3], 
									(short)this.saveData[25 + this.selectedSlot * 3], 
									(byte)1, 0);
						} else if (this.saveData[24 + this.selectedSlot * 3] == 36) {
							this.saveData[10] |= 0x10;
							this.adjustCoins(1000);
							i = 1;
						} else {
							this.adjustCoins(10);
							this.advanceHealing(this.stats[18]);
							this.message = "神的保护..";
						}
						// The offered item leaves the bag in every outcome of the offering cell.
						this.saveData[24 + this.selectedSlot * 3] = 0;
						this.saveData[25 + this.selectedSlot * 3] = 0;
						this.saveData[26 + this.selectedSlot * 3] = 0;
					} else {
						// Anywhere else the item is put on the floor under the hero. remove 0
						// tells dropItem to also empty the selected bag slot.
						this.message = null;
						this.dropItem(this.saveData[2], this.saveData[3],
								this.saveData[24 + this.selectedSlot * 3],
								(short)this.saveData[25 + this.selectedSlot * 3],
								this.saveData[26 + this.selectedSlot * 3], 0);
					}
					
					if(i != 0) {
						// The special hero frame is held for three paints.
						this.animFrame = 12;
						this.animTimer = 3;
					}
					
					// The game is saved unless a sale is waiting. Cancelling a sale leaves the bag
					// as it was, so there is nothing new to save.
					this.enterState(80);
					if(this.eventPhase != 10) {
						this.serviceRepaints();
						this.saveState();
					}
					
					// i is set only by offering item 36, which leads on to the state-82 screen.
					if (i != 0) {
						this.enterState(82);
					}
				}
					
				handled = true;
			}
		} else if(keyCode == 9) {
			// Action 9 opens the main menu from the title, and the pause menu anywhere else.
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
			// Action 10 opens the status screen and action 11 the inventory.
			this.enterState(77);
			handled = true;
		} else if (keyCode == 11) {
			this.enterState(78);
			handled = true;
		} else if (keyCode == 12) {
			// Action 12 uses the full charge. saveData[60] picks the effect: 0 damages every
			// visible monster, and 2 restores hit points and moves the hero to a random open cell.
			if (this.saveData[11] == 100) {
				if (this.saveData[60] == 0) {
					this.spawnMonsters(1);
					this.message = "火焰圣灵的力量呀！";
				} else if (this.saveData[60] == 2) {
					this.stats[19] = this.stats[18];
					this.placePlayer();
					this.message = "幻想的力量呀！";
				}
	
				// Using the charge empties it, whatever the effect was.
				this.saveData[11] = 0;
				this.enterState(80);
				handled = true;
				// The pause keeps the message on screen before the loop goes on.
				this.sleep(1000);
			}
		} else if (keyCode == 8) {
			// Action 8 means no. On the map it cancels a waiting sale or purchase and goes back to
			// phase 0.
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
			// Action 7 means yes, and its meaning depends on the state: quit (100), back to the
			// title (101), replacing the current item-37 data (81), confirming the rolled
			// attributes (73), or completing a sale or purchase.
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
				this.helpPage = 0;
				this.enterState(85);
				handled = true;
			} else if (this.eventPhase == 10) {
				// Completes the sale: goldAmount is credited, the item goes onto the floor with
				// value 0 and ext 0, and the bag slot is emptied by dropItem with remove 0.
				this.stats[20] += this.goldAmount;
				this.saveState();
				this.dropItem(this.saveData[2], this.saveData[3],
						this.saveData[24 + this.selectedSlot * 3], (short)0, (byte)0, 0);
				this.message = "" + this.goldAmount + "卖.";
				this.eventPhase = 0;
				this.enterState(80);
				handled = true;
			} else if (this.eventPhase == 11) {
				// A purchase needs stats[20] to cover buyPrice, the discounted price that
				// drawItems set for the item under the hero.
				if (this.stats[20] >= this.buyPrice) {
					this.message = "" + this.buyPrice + "买.";
					// Items with flag 24 get extras when bought. Ids 5 and up get an upgrade of 0
					// to 3, and ids 2 and up get ext 1 with a 1 in 10 chance.
					if (this.itemFlags[this.itemCursor] == 24) {
						if (this.addItem(this.itemTypes[this.itemCursor], 
								this.itemTypes[this.itemCursor] >= 5 ? (short)this.randomInt(4) : (short)0, 
								this.randomInt(10) == 0 && this.itemTypes[this.itemCursor] >= 2 ? (byte)1 : (byte)0, 
								true)) {
							// The price is paid only if addItem found room in the bag.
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
	
	/**
	 * Sets both labels while inTransition is raised, so enterState cannot switch state halfway
	 * through.
	 */
	private void setSoftKeys(int left, int right) {
		inTransition = true;
		leftSoftKey = left;
		rightSoftKey = right;
		inTransition = false;
	}
	
	/**
	 * Starts a new character from the attributes rolled in state 72. It clears saveData bytes 1 to
	 * 22 except 4 to 8 and fills the bag with starting items. The floor itself comes from the
	 * generateLevel call that follows.
	 */
	private void initNewGame() {
		int i;
		for(i = 1; i < 23; ++i) {
			if(i < 4 || i > 8) {
				this.saveData[i] = 0;
			}
		}

		// Slots 0, 4 and 8 (the top row) get item 4 with ext 0 or 1. Slot 1 gets item 40 and slot
		// 5 item 37; every other slot is emptied.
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

		// Level 1 with weapon 5 (ext 1) and armour 21 equipped. saveData[61] = -1 marks that no
		// item 37 is in use, and saveData[60] = 10 stops the item-37 experience from growing.
		this.saveData[9] = 1;
		this.saveData[12] = 5;
		this.saveData[14] = 1;
		this.saveData[15] = 21;
		this.saveData[60] = 10;
		this.saveData[61] = -1;
		this.stats[16] = 0;
		this.stats[17] = 0;
		// Maximum hit points start at the vitality attribute plus 5, and the hero starts at full
		// health.
		this.stats[18] = this.saveData[6] + 5;
		this.stats[19] = this.stats[18];
		this.stats[20] = 100;
		this.stats[21] = 200000;
		this.stats[22] = 1;
		this.updateBonuses();
	}
	
	/**
	 * Clears per-floor state before generateLevel builds a floor. It also recomputes both
	 * experience thresholds from the saved levels, since a loaded save does not store them.
	 */
	private void resetGameState() {
		this.animFrame = 0;
		this.actionType = 0;
		this.animTick = 0;
		this.playTicks = 0;
		this.bonusLevel = 0;
		// Level 1 needs 3 + 47 + 226 = 276, then 276 * 1 * 2 / 12 + 24 = 70. Level 2 needs 332 * 2
		// * 3 / 12 + 48 = 214.
		this.heroExpNeeded = 3 * this.saveData[9] * this.saveData[9] + 47 * this.saveData[9] + 226;
		this.heroExpNeeded = this.heroExpNeeded * this.saveData[9] * (this.saveData[9] + 1) / 12 + 24 * this.saveData[9];
		// With saveData[61] = 1 this gives 38, then 38 * 1 * 4 / 7 + 5 + 24 = 21 + 29 = 50.
		this.expNeeded = 7 * this.saveData[61] * this.saveData[61] + 3 * this.saveData[61] + 28;
		this.expNeeded = this.expNeeded * this.saveData[61] * (this.saveData[61] + 3) / 7 + this.saveData[61] * 5 + 24;
		this.heroDamageHigh = 0;
		this.heroDamageMid = 0;
		this.heroDamageLow = 0;
		this.heroDamageNew = 0;

		// Clears the floating damage numbers of all 30 monster slots.
		for(int i = 0; i < 30; ++i) {
			monsterDamageNew[i] = 0;
			monsterDamageLow[i] = 0;
			monsterDamageMid[i] = 0;
			monsterDamageHigh[i] = 0;
		}

		this.aliveMonsters = 0;
		this.selectedSlot = 0;
		this.message = null;
		this.announce = null;
		this.bossOneSpawned = false;
		this.bossTwoSpawned = false;
		this.battleFlag = false;
		this.updateBonuses();
		// The volume is applied again after each floor change.
		this.setSoundLevel(soundVolume);
	}
	
	/**
	 * notifyDestroyed tells the platform that the MIDlet has ended. destroyApp is run first so the
	 * MIDlet can tidy up.
	 */
	protected void exitGame() {
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
	}

	/**
	 * Called by enterState when the title (state 1) is left, before it drops the title images. A
	 * hide that came while the title showed no longer applies.
	 */
	private void releaseTitle() {
		aborted = false;
	}

	/**
	 * Called by enterState when the pause menu (state 84) is left. The sound setting chosen there
	 * is kept in record 1, as the settings screen keeps it.
	 */
	private void closeGameOver() {
		saveProgress();
	}
	/**
	 * Set by spawnMonsters. runLoop then sleeps 500 ms once, so the burst stays on screen.
	 */
	boolean bossDefeated = false;
	/**
	 * Set by keyPressed when a key is waiting. handleState clears it, and keyPressed ignores keys
	 * until then.
	 */
	boolean dirty = false;

	/**
	 * Width in pixels of the red fill of the loading bar, from 10 to 110 inside a box 111 pixels
	 * wide. The method of the same name loads the settings record.
	 */
	private int loadProgress = 0;
	private int menuCursor = 0;
	private byte[] tempBuffer = null;

	/**
	 * Loads sounds, tile images and game images, repainting the loading bar between steps. It
	 * returns false on the first failure so that run stops.
	 */
	private boolean loadResources() {
		// Sounds are loaded first. A sound that fails leaves its Sound built from a null array,
		// and playSound ignores errors.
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

			// The size equals the sum of the 21 lengths in tileImageSizes (222 + 226 + ... + 208 =
			// 5305), so the buffer holds the whole file.
			byte[] tileData = new byte[5305];

			readAll(resourceStream, tileData);

			resourceStream.close();
			resourceStream = null;
			System.gc();

			loadProgress = 20;
			repaint();
			serviceRepaints();

			imageOffset = 0;
			// Each image starts where the previous one ended, so the order of tileImageSizes must
			// match the file. Image 0 covers bytes 0..221, and image 2 starts at 222 + 226 = 448.
			for (int i = 0; i < 21; i++) {
				tileImages[i] = Image.createImage(tileData, imageOffset, tileImageSizes[i]);
				imageOffset += tileImageSizes[i];
			}

			loadProgress = 50;
			repaint();
			serviceRepaints();

			System.gc();

		} catch (Exception e) {
			return false;
		}

		/*
		 * Load the other image files 其他图片
		 */
		try {

			// Each image in game.dat is a five-byte decimal length followed by the image bytes.
			// readImage reads one at a time, so the order of the fields below must match the file.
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

			gameImages[0] = readImage(resourceStream);
			gameImages[1] = readImage(resourceStream);
			gameImages[10] = readImage(resourceStream);
			gameImages[11] = readImage(resourceStream);
			gameImages[12] = readImage(resourceStream);
			gameImages[2] = readImage(resourceStream);
			gameImages[3] = readImage(resourceStream);
			gameImages[4] = readImage(resourceStream);
			gameImages[5] = readImage(resourceStream);
			gameImages[6] = readImage(resourceStream);
			gameImages[7] = readImage(resourceStream);
			gameImages[8] = readImage(resourceStream);
			gameImages[9] = readImage(resourceStream);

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

			// The stream is closed once all 20 images are read, and the last read buffer is
			// released by the gc call below.
			resourceStream.close();
			resourceStream = null;

			System.gc();

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Handles the one key that keyPressed stored, for the current state. runLoop calls it only
	 * while dirty is set. dirty is cleared at the end, or straight after a soft-key action that
	 * was handled.
	 */
	private void handleState() {
		// A pending message gets one second of screen time before the key is acted on.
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

			boolean handled = handleKeyPress(leftSoftKey);
			dirty = false;// 更新完毕
			if (handled) {
				return;
			}

		} else if (keyCode == -7) { // soft 2
			message = null;
			hintLine1 = null;
			hintLine2 = null;
			messageText = null;

			boolean handled = handleKeyPress(rightSoftKey);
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

			// -5 is the select key. Select, 5 or the left soft key leave the title for the main
			// menu.
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
				enterState(70);
				repaint();
			}
			break;

		case 70: // main menu

			// Number keys jump straight to a row and then act as select. With a save, keys 1 to 7
			// map to rows 0 to 6. Without one, keys 1 to 6 map to rows 1 to 6.
			if (hasSave == 1
					&& (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM7)) {
				introDone = keyCode - Canvas.KEY_NUM1;
				keyCode = -5;
			} else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM6) {
				introDone = keyCode - Canvas.KEY_NUM1 + 1;
				keyCode = -5;
			}

			// -1 and -3 are up and left, -2 and -4 down and right. The selection wraps around:
			// 0..6 with a save, 1..6 without.
			if (keyCode == -3 || keyCode == -1) {
				if (hasSave == 1)
					introDone = (introDone > 0) ? (introDone - 1)
							: 6;
				else
					introDone = (introDone > 1) ? (introDone - 1)
							: 6;
				repaint();
			} else if (keyCode == -4 || keyCode == -2) {
				if (hasSave == 1)
					introDone = (introDone < 6) ? (introDone + 1)
							: 0;
				else
					introDone = (introDone < 6) ? (introDone + 1)
							: 1;
				repaint();
			} else if (keyCode == -5 || keyCode == -6) {

				switch (introDone) {

				case 0:
					enterState(71);
					break;

				case 4:
					enterState(111);

					break;
				case 1:
					if (hasSave == 1) {
						// Resuming sets state directly without enterState, so runLoop's case 94
						// shows the loading text, reads the save and builds the floor.
						state = 94;
					} else {
						// Without a save, row 1 stands for a new game and opens difficulty
						// selection.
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
			// Keys 1 to 3 pick a row directly and act as select.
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
					// Rows 0 and 1 are stored as the difficulty in saveData[0]. Row 2 goes back to
					// the main menu.
					saveData[0] = (byte) menuIndex;
					enterState(72);
				}
			}
			break;

		case 72:
			if (keyCode == -5 || keyCode == -6) {
				// nextState is set to the roll screen so that backing out of the confirmation (73)
				// returns to rolling.
				nextState = state;
				enterState(73);
			}
			break;

		case 74:
			// Left and right, or 4 and 6, turn the help pages and wrap over 0 to 5.
			if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				helpPage = ((helpPage > 0) ? helpPage - 1 : 5);
				repaint();
			} else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				helpPage = ((helpPage < 5) ? helpPage + 1 : 0);
				repaint();
			} else if (keyCode == -5 || keyCode == -6 || keyCode == Canvas.KEY_NUM5) {
				// Help opened from the pause menu returns to the map.
				if (nextState == 84)
					enterState(80);
				else
					enterState(nextState);
			}
			repaint();
			break;

		case 75:

			if (keyCode == -1 || keyCode == -2) {
				// Page 0 toggles the volume. Page 1 cycles gameSpeed through 2, 1, 0, which sets
				// the loop delay at the end of runLoop.
				settingsRow = ((settingsRow > 0) ? 0 : 1);
			} else if (keyCode == -3) {
				if (settingsRow == 0)
					setVolume((getVolume() > 0 ? 0 : 1));
				else {
					// Left steps gameSpeed 2, 1, 0, 2. The right branch below steps the other way:
					// 2, 0, 1, 2.
					gameSpeed = (gameSpeed == 2 ? 1 : (gameSpeed == 1 ? 0
							: 2));
				}
			} else if (keyCode == -4) {
				if (settingsRow == 0)
					setVolume((getVolume() > 0 ? 0 : 1));
				else
					gameSpeed = (gameSpeed == 2) ? 0
							: (gameSpeed == 1 ? 2 : 1);
			} else if (keyCode == -5 || keyCode == -6) {
				// Confirming writes volume and speed to settings record 1 before going back.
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
			// Reached only when the right soft key's action was not handled, for example action 12
			// while the charge is below 100. The monsters still get a turn.
			if (keyCode == -7) { // soft2
				message = null;
				updateMonsters();
				enterState(80);
			}
			break;

		case 78:

			// The inventory clears every text line on each key, and paint rebuilds the hint when
			// hintPending is set.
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
								// Fire uses the selected item. Item 37 asks for confirmation (81)
								// while other item-37 data is active, because using it replaces
								// saveData[60..63].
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
									// Ids 1 to 4 and ids above 39 are used up on the spot and cost
									// a turn, so the monsters move and play returns to the map.
									// Equipping keeps the inventory open.
									if ((slotItem > 0 && slotItem < 5)
											|| slotItem > 39) {
										updateMonsters();
										enterState(80);
									}
								}
								hintPending = true;
							}
							break;
						} else {
							// Right moves one column across; from the last column (slots 8-11) it
							// goes to the equipped slots -4..-1. For example, 9 becomes -3.
							if (selectedSlot <= 7)
								selectedSlot += 4;
							else
								selectedSlot -= 12;
						}
					} else {
						// Left moves one column back; from the equipped slots it wraps to the last
						// column. For example, 0 becomes -4 and -1 becomes 11.
						if (selectedSlot >= 0)
							selectedSlot -= 4;
						else
							selectedSlot += 12;
					}
				} else {
					// Down moves to the next row and wraps within the column. Adding 4 keeps the
					// remainder non-negative for slots -4..-1, so -1 becomes -4.
					if ((selectedSlot + 4) % 4 == 3)
						selectedSlot -= 3;
					else
						selectedSlot++;
				}
			} else {
				// Up moves to the row above and wraps within the column, so 0 becomes 3 and -4
				// becomes -1.
				if ((selectedSlot + 4) % 4 == 0)
					selectedSlot += 3;
				else
					selectedSlot--;
			}
			hintPending = true;
			break;

		case 79:

			// Entered after the hit points run out. Any key ends the line animation and resolves
			// the death.
			animFrame = 0;

			// In normal mode (0) the hero returns on a fresh copy of the same floor with three
			// quarters of the maximum hit points.
			if (saveData[0] == 0) {
				fixedStartFlag = false;
				stats[19] = stats[18] * 3 / 4;

				generateLevel();

				message = "嗯..嗯..这里是？";
				enterState(80);

			} else {
				// In hard mode the save loses bit 0x20, so the main menu no longer offers to
				// continue it.
				if ((saveData[10] & 0x20) != 0) {
					saveData[10] -= 32;
				}

				saveState();

				enterState(70);

			}
			break;

		case 80: // map

			// Each map key clears the top-left text and the tile label. Paint shows them again if
			// they still apply.
			battleResult = 0;
			messageText = null;

			if (!actionDone) {

				// playTicks counts 1..100 and then wraps to 0. stats[22] goes up once per cycle,
				// when the count reaches 1.
				if (playTicks < 100) {
					playTicks++;
					if (playTicks == 1) {
						// The +1 test catches the wrap at the largest int. At that point stats[22]
						// stays where it is and adjustCoins(-10000) runs instead.
						if ((stats[22] + 1) > 0) {
							stats[22]++;
						} else {
							adjustCoins(-10000);
						}

					}
				} else {
					playTicks = 0;
				}

				// The charge grows by 1 every ten ticks, up to 100, once saveData[61] reaches 5
				// and saveData[60] is not 1.
				if (saveData[61] >= 5 && saveData[60] != 1 && playTicks % 10 == 9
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

						// movePlayer changes the hero's map position first. updateView then
						// recentres mapData and flagGrid, because moveMonster reads those windows
						// using the hero's new position.
						movePlayer(keyCode);
						updateView();
						updateMonsters();

						cellType = baseMap[saveData[3]][saveData[2]];
						actionDone = true;

					} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5
							|| keyCode == -6) { // fire pressed

						// Fire acts on the cell under the hero. The monsters get their turn before
						// the action.
						cellType = baseMap[saveData[3]][saveData[2]];

						updateMonsters();

						if (itemCursor < 0) {

							// With nothing lying there, only stairs (5 and 7) and the reward cell
							// (9) react to fire.
							if (cellType == 5 || cellType == 7) {

								if (cellType == 5) {
									fixedStartFlag = false;
								} else {
									fixedStartFlag = true;
								}

								// pendingStairs is set to 5 or 7 here and consumed by runLoop. 5 moves
								// saveData[1] up to at most 29, and 7 moves it down to at least 0.
								pendingStairs = cellType;

							} else if (cellType == 9) {

								// Roll out of 1000. Below 550 only a message shows. From 550 to
								// 949 the hero is healed fully, and 948 and 949 also raise maximum
								// hit points by one. From 950 on, the hero gets a new item 37.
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

								// The reward cell is used up: it turns to floor in both the view
								// and the floor map.
								mapData[cursorY][cursorX] = 0;
								baseMap[saveData[3]][saveData[2]] = 0;

							}
							actionDone = true;

						} else {
							// On a cell of code 4, any item except id 0 is for sale, and
							// confirmation waits in phase 11.
							if (cellType == 4
									&& itemTypes[itemCursor] != 0) {
								eventPhase = 11;

								message = new StringBuffer().append(buyPrice)
										.append("买").toString();
								enterState(80);

							} else {

								// Item 39 holds the item id in itemCounts and its upgrade in
								// itemFlags. Opening it needs enough strength and gives that item
								// with ext 1. On stairs it works as the stairs instead.
								if (itemTypes[itemCursor] == 39) {
									if (cellType != 5 && cellType != 7) {
										// An example: itemCounts 5 and itemFlags 2 need
										// saveData[4] + attack + saveData[9] + 3 > (5 + 10) * 2 +
										// 2 * 3 = 36.
										if (saveData[4] + attack + saveData[9] + 3 > (itemCounts[itemCursor]+10)*2 + itemFlags[itemCursor]*3) {
											adjustCoins(100);
											addItem((byte) itemCounts[itemCursor],
													(short) itemFlags[itemCursor], (byte) 1, true);
										}else{
											message = "缺少力量!";
										}
									} else {
										if (cellType == 5) {
											fixedStartFlag = false;
										} else {
											fixedStartFlag = true;
										}

										pendingStairs = cellType;
									}
								} else if (itemTypes[itemCursor] == 38) {
									// Item 38 with flag 2 gives itemCounts as an amount of id 0.
									// Otherwise itemCounts is the id of the item it holds.
									adjustCoins(50);
									if (itemFlags[itemCursor] == 2) {
										addItem((byte) 0,
												itemCounts[itemCursor],
												(byte) 0, true);
									} else {
										addItem((byte) itemCounts[itemCursor],
												(short) 0,
												(byte) 0, true);
									}
								} else {

									// Any other item goes into the bag as it lies. addItem removes
									// it from the floor only if there was room.
									addItem(itemTypes[itemCursor],
											itemCounts[itemCursor],
											itemFlags[itemCursor],
											true);
								}

								actionDone = true;

							}
						}

					}

					// Standing on a cell of code 4 shows the stats[20] count in the top left.
					if (cellType == 4) {
						battleResult = 2;
					}
				}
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
				// Left and right change anything only on the sound row (2), and both toggle the
				// volume.
				if (keyCode == -3 && gameOverStep == 2) {
					setVolume((getVolume() > 0 ? 0 : 1));
				} else if (keyCode == -4 && gameOverStep == 2) {
					setVolume((getVolume() > 0 ? 0 : 1));
				} else if (keyCode == -1) {
					gameOverStep = ((gameOverStep > 0) ? gameOverStep - 1 : 3);
				} else if (keyCode == -2) {
					gameOverStep = ((gameOverStep < 3) ? gameOverStep + 1 : 0);
				} else if (keyCode == -5 || keyCode == -6) {
					// Select acts on the row: 0 resumes, 1 opens help (which returns to the map),
					// 2 resumes, and 3 asks whether to quit to the title.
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
			// Up plays the story at normal speed and down at double speed. Neither changes
			// anything while the scroll is paused with # (speed 0).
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
			// Select skips the story. finished is set first so the initialising screen is painted
			// while the new game is built.
			if (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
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
			// Same speed keys as the story scroll. Select skips to the score screen.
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

		// Clearing dirty last lets keyPressed store the next key.
		dirty = false;
	}

	/**
	 * The game loop, which has no exit. Each pass waits for any paint to finish, then either
	 * handles the stored key or advances the current state. It then sleeps according to gameSpeed.
	 */
	private void runLoop() {
		while (this != null) {

			System.gc();
			menuCursor += 1;
			animTick += 1;

			sleep(10);
			// paint raises drawing while it renders the map or a scroll. Waiting here keeps the
			// state from changing mid-frame.
			while (drawing) {
				sleep(10);
			}
			// A pending key takes the whole pass. Timed work below runs only on passes without
			// one.
			if (state != 68 && dirty) {
				handleState();
			} else {
				switch (state) {

				case 2:
					repaint();
					serviceRepaints();
					break;

				case 80:

					// The hero's hit points ran out on the last turn.
					if (stats[19] <= 0) {

						// Once per item-37 use: in hard mode, with saveData[60] = 1 at level 5 or
						// more, the hero is revived and moved, and the item-37 data is reset to
						// "none".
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

							// Chance of 1 in (saveData[8] + 1) that one random bag slot is
							// emptied. An empty slot means nothing is lost.
							if (randomInt(saveData[8] + 1) == 0) {
								int slot = randomInt(12);
								if (saveData[24 + slot * 3] > 0) {
									saveData[24 + slot * 3] = 0;
									saveData[25 + slot * 3] = 0;
									saveData[26 + slot * 3] = 0;

								}
							}
							// stats[17] loses a tenth of heroExpNeeded but never goes below 0.
							stats[17] =  Math.max(stats[17] - (heroExpNeeded * 1 / 10), 0);
							// The save is written with three quarters of the maximum hit points,
							// so it counts as alive (bit 0x20). The hit points are then set to 0
							// for the state-79 screen.
							stats[19] = stats[18] * 3 / 4;

							adjustCoins(-1000);

							saveState();
							stats[19] = 0;

							message = "神呀!让我获得新生吧";
							// The lines start at whichever screen edge is further from the middle
							// of the hero row. With cursorY 3 and screenHeight 115 the middle is
							// at 56, which gives max(56, 59) = 59.
							flashOffset = Math.max(cursorY * 16 + 8,
									screenHeight - (cursorY * 16 + 8));

							repaint();
							serviceRepaints();
							sleep(100);
							enterState(79);
						}
					}
					// Stairs are handled here, after the key pass, so the new floor is built
					// outside handleState.
					if (pendingStairs == 5) {
						if (saveData[1] < 29) {
							saveData[1] += 1;
						}
						battleResult = 1;
						generateLevel();
						sleep(50);
						pendingStairs = 0;

					} else if (pendingStairs == 7) {
						if (saveData[1] > 0) {
							saveData[1] -= 1;
						}

						battleResult = 1;
						generateLevel();
						sleep(50);
						pendingStairs = 0;
					}

					repaint();

					// Walking frames alternate 0 and 1 on even passes. Frame 2 (attack) and frame
					// 12 are left for animTimer to reset.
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
					
					// The wipe is redrawn only until the lines meet. After that the screen waits
					// for a key.
					sleep(100);
					if (flashOffset > -2) {
						repaint();
					}
					break;
				}

				// Shows the saving text, saves, shows the result, and returns to the map.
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
					// state is set back first, so the enterState below records that screen as
					// nextState.
					state = nextState;
					enterState(80);
					break;
				case 94: {
					// Reads the save, builds a new floor around it and reloads the monster images
					// before entering the map.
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

					// drawHelp sets helpFinished once the ending text has scrolled off, which
					// moves on to the score screen.
					if (helpFinished) {
						enterState(111);
						helpFinished = false;
					}
					repaint();
					serviceRepaints();
					break;
				case 85:

					// drawCredits sets finished when the story has scrolled off. The new game then
					// starts just as if the player had skipped.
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

			// gameSpeed 2, 1 and 0 pause 5, 100 and 300 ms, and the sleep after this adds 2, 1
			// or 0 ms more.
			if (gameSpeed == 2)
				sleep(5);
			else if (gameSpeed == 1)
				sleep(100);
			else
				sleep(300);
			// Adds another 0 to 2 ms, one per gameSpeed step.
			sleep(gameSpeed);
		}
	}

	/**
	 * Changes stats[21] unless the result would be negative, and never after bit 0x10 is set. For
	 * example, 500 with a delta of -1000 stays at 500.
	 */
	private void adjustCoins(int delta) {
		if (stats[21] + delta >= 0 && (saveData[10] & 0x10) == 0) {
			stats[21] += delta;
		}
	}

	/**
	 * Restores hit points by delta plus equipment extras, up to the maximum. With a maximum of 50,
	 * current 45 and a delta of 12, only 5 is added.
	 */
	private void advanceHealing(int delta) {
		if ((saveData[60] == 1) && (saveData[61] >= 5)) {
			delta += saveData[61] / 3;
		}

		// Accessory 34 adds its upgrade + 1 + ext * 2, and armour ids from 22 up add their ext +
		// 1.
		if (saveData[21] == 34) {
			delta += (saveData[22] + 1 + (saveData[23] << 1));
		}
		if (saveData[15] >= 22) {
			delta += (saveData[17] + 1);
		}

		delta = Math.min(Math.abs(stats[18] - stats[19]), delta);
		stats[19] += delta;
		
	}
	/**
	 * The floor is MAP_COLS by MAP_ROWS cells, split into 4x4 zones of 6 columns by 5 rows.
	 * MONSTER_COUNT and ACTION_QUEUE_LEN size the monster and floor-item arrays. The other
	 * constants only seed the view fields.
	 */
	private static final int MONSTER_COUNT = 30, ACTION_QUEUE_LEN = 30, VIEW_COLS = 8, VIEW_ROWS = 9, MAP_COLS = 24, MAP_ROWS = 20, DISPLAY_MARGIN = 4, DRAW_OFF_X = 3, DRAW_OFF_Y = 4, BOTTOM_MARGIN = 4;

	/**
	 * Zones are 5 rows by 6 columns, with zoneRow and zoneCol each 0-3. slot picks a zone cell
	 * row-major. monsterRow holds the map row and monsterCol the column.
	 */
	private void spawnMonster(int zoneRow, int zoneCol, byte index, int forcedKind) {
		// slot 0 to 29 picks one of the 30 cells of the zone, row by row.
		int slot = randomInt(MONSTER_COUNT);
		// One row per floor, 0 to 29. Each row gives three kinds: for the first ten slots, for
		// slots 10-19 and for slots 20-29. On floor 3, slot 15 gets {3, 4, 4}[1] = 4.
		int[][] typeTable = { 
				{ 0, 1, 2 }, { 0, 1, 3 }, { 1, 2, 3 }, { 3, 4, 4 }, { 4, 2, 5 }, { 5, 6, 5 }, { 5, 7, 6 },
				{ 7, 8, 9 }, { 8, 8, 9 }, { 9, 9, 9 }, { 9, 10, 10 }, { 10, 11, 12 }, { 11, 11, 12 }, { 10, 12, 13 },
				{ 13, 12, 11 }, { 14, 13, 13 }, { 12, 14, 14 }, { 13, 14, 13 }, { 12, 14, 15 }, { 13, 13, 15 },
				{ 14, 15, 16 }, { 14, 17, 15 }, { 16, 14, 17 }, { 16, 17, 18 }, { 18, 19, 19 }, { 18, 19, 20 },
				{ 20, 20, 21 }, { 20, 21, 21 }, { 21, 21, 22 }, { 21, 22, 22 } 
				};

		// Clears the slot's previous cell first, unless another monster has taken it since (on a
		// new floor, or after this one died); a fresh slot still holds 0, 0.
		if (occupantIndex[monsterRow[index]][monsterCol[index]] == index)
			occupantIndex[monsterRow[index]][monsterCol[index]] = -1;
		
		byte x, y;
		
		x = (byte)(5 * zoneRow + slot / 6);
		y = (byte)(6 * zoneCol + slot % 6);

		// pick another cell of the zone until a walkable one that no other monster holds is found
		while (baseMap[x][y] >= 5 || occupantIndex[x][y] >= 0) {
			// Never ends if no cell of the zone is both below 5 and free.
			slot = randomInt(30);

			x = (byte) (5 * zoneRow + slot / 6);
			y = (byte) (6 * zoneCol + slot % 6);
		}
		monsterRow[index] = x;
		monsterCol[index] = y;

		occupantIndex[x][y] = index;

		int kind;
		// Bosses pass their kind in, while normal spawns take it from the floor's row in
		// typeTable.
		if (forcedKind < 0) {
			kind = typeTable[saveData[1]][index / 10];
		} else {
			kind = forcedKind;
		}

		// Slot 29 on floor 29 becomes kind 25 until bit 0x10 is set.
		if (saveData[1] == 29 && index == 29 && (saveData[10] & 0x10) == 0) {
			kind = 25;
		}
		monsterKind[index] = kind;
		// These values are narrowed to byte. The hit points and experience below are copied
		// without narrowing, since they reach 30000.
		monsterLevel[index] = (byte) stageData[kind][0];
		monsterDice[index] = (byte) stageData[kind][1];
		monsterDiceSides[index] = (byte) stageData[kind][2];
		monsterFlags[index] = (byte) stageData[kind][3];
		monsterSpeed[index] = (byte) stageData[kind][4];
		monsterTimer[index] = 0;
		monsterActive[index] = 0;
		monsterDamageNew[index] = 0;
		monsterDamageLow[index] = 0;
		monsterDamageMid[index] = 0;
		monsterDamageHigh[index] = 0;

		monsterHp[index] = stageData[kind][9];
		monsterMaxHp[index] = stageData[kind][9];
		monsterExp[index] = stageData[kind][10];

		// Chooses the item this monster will leave. It must run after monsterKind and monsterLevel
		// are set, because it reads both.
		rollMonsterKind(index);

		aliveMonsters++;
	}

	/**
	 * Whether a monster may step onto a map cell. The cell is turned into view coordinates, and
	 * cells off the map or outside the view count as blocked, so monsters only move while they are
	 * in view. With the hero at column 10 and cursorX 3, column 8 is view column 1.
	 */
	private boolean isFreeCell(int row, int col, int index) {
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
		// An empty cell, or one whose occupant is dead, is free. The hero's cell holds no
		// occupant, which lets moveMonster turn a step onto it into an attack.
		if (occupant < 0) {
			return true;
		}
		if (monsterHp[occupant] <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a floor. It fills 16 zones from the patterns, scatters extras, places stairs and the
	 * hero, and spawns 30 monsters. It then projects the view. resetGameState runs first and the
	 * floor-item list is emptied, so nothing carries over from the previous floor.
	 */
	private void generateLevel() {
		int skip = -1;

		resetGameState();

		itemCount = 0;
		placedMonsters = 0;
		monsterTotal = 0;

		// On floors other than 9, 19 and 29, there is an even chance that one zone from 1 to 14
		// uses the fixed pattern 0 and gets no extras.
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
				// Zone group covers rows 5 * (group / 4) onwards and columns 6 * (group % 4)
				// onwards. Cell k of 30 is row k / 6 and column k % 6 within it.
				byte cellRow = (byte) (k / 6 + 5 * (group / 4));
				byte cellCol = (byte) (k % 6 + 6 * (group % 4));

				int cell = decodeChar(patternRows[patternIndex].charAt(k));

				// Floors 4, 14 and 24 ignore the patterns. They are open floor, with each cell a
				// code 2 with a 1 in 9 chance.
				if (saveData[1] % 10 == 4) {
					baseMap[cellRow][cellCol] = randomInt(9) == 0 ? (byte) 2 : (byte) 0;
				} else {
					// Code 4 drops a random item from id 2 to 32 with a 1 in 3 chance. Code 24
					// always drops one. The code is stored as the item's flag byte (24 means
					// priced with baseValues), and the cell becomes code 4.
					if (cell == 4 || cell == 24) {
						if (randomInt(3) == 0 || cell == 24) {
							dropItem(cellCol, cellRow, (byte) (randomInt(31) + 2), (short) 0, (byte) cell, 1);
						}
						cell = 4;
					}
					baseMap[cellRow][cellCol] = (byte) cell;
				}
				occupantIndex[cellRow][cellCol] = -1;
			}

			int placed = 0;

			byte px = (byte) (group % 4 * 6 + randomInt(6));

			byte py = (byte) (group / 4 * 5 + randomInt(5));

			// Each zone gets at most one of these extras, in order of precedence: item 38 (1 in
			// 10), an offering cell 10 (1 in 40, never on floor 29), or a reward cell 9 (1 in 10).
			// Item 39 (1 in 30) is placed only if none of the others was.
			if (randomInt(10) == 0 && group != skip) {

				baseMap[py][px] = 0;
				byte drop = rollDrop(0);

				// rollDrop(0) returning 0 becomes flag 2, and dropItem then fills in an amount of
				// id 0 instead of an item id.
				dropItem(px, py, (byte) 38, (short) drop, (drop == 0 ? (byte) 2 : (byte) 0), 1);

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

				// Item 39 holds an item id from rollDrop(1) and an upgrade from 0 to level / 9.
				dropItem(qx, qy, (byte) 39, (short) rollDrop(1), (byte) randomInt(saveData[9] / 9 + 1), 1);
			}
		}

		// The code-5 stairs are missing on floor 9 until bit 1 is set, on floor 19 until bit 2 is
		// set, and always on floor 29. damageMonster places them where the bosses of kinds 23 and
		// 24 fall.
		if (!(saveData[1] == 9 && (saveData[10] & 1) == 0)) {
			if (!(saveData[1] == 19 && (saveData[10] & 2) == 0)) {
				if (saveData[1] == 29) {
				} else {
					byte gx;
					byte gy;

					// Searches random cells until it finds code 0 or 1 with no item on it.
					do {
						gx = (byte) randomInt(24);
						gy = (byte) randomInt(20);
					} while (baseMap[gy][gx] > 1 || (hasItemAt(gx, gy)));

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

		// Floors above 0 get a code-7 stairs. Floor 0 instead starts the hero at column 1, row 1,
		// forced open, inside the zone that gets no monsters.
		if (saveData[1] > 0) {

			do {
				gx = (byte) randomInt(24);
				gy = (byte) randomInt(20);
			} while (baseMap[gy][gx] > 1 || (hasItemAt(gx, gy)));

			baseMap[gy][gx] = 7;
		} else {
			gy = 1;
			gx = 1;

			baseMap[gy][gx] = 0;
		}

		if (!fixedStartFlag) {
			saveData[2] = gx;
			saveData[3] = gy;
		}

		// Each pass fills the 15 zones other than (0, 0), so the 30 monsters need two passes:
		// slots 0-14 and 15-29.
		int monsterCount = monsterCol.length;

		// spread the monsters over all zones except the top-left one
		while (placedMonsters < monsterCount) {

			byte zx, zy;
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

		// The view is projected only after everything is placed, so paint sees the finished floor.
		monsterTotal = placedMonsters;

		updateView();

		exitRequested = true;
	}

	/**
	 * Chooses what a monster will drop from one roll out of 10000, in bands. Kind 0 with chance
	 * 400 and then 20: rolls 0-399 give item 21, 400-419 item 7, 420-424 item 2, 425-429 item 3,
	 * 430-519 item 1, 520-524 item 33 and 525-526 item 34. Past the bands, a roll below 3000 gives
	 * id 0 and a roll below 4000 gives item 1. Anything higher gives nothing.
	 */
	private void rollMonsterKind(int index) {
		int kind = monsterKind[index];
		short dropA = stageData[kind][5];
		short dropB = stageData[kind][7];
		int roll = randomInt(10000);

		monsterBonus[index] = 0;

		// A 1 in 100 chance of ext 1 on the dropped item. The id 0 and item 1 results below clear
		// it again.
		if (randomInt(100) == 0) {
			monsterDropFlag[index] = 1;
		}
		if (roll < dropA) {
			monsterDrop[index] = (byte) stageData[kind][6];
		} else if (roll < dropA + dropB) {
			monsterDrop[index] = (byte) stageData[kind][8];
		} else if (roll < 5 + dropA + dropB) {
			monsterDrop[index] = 2;
		} else if (roll < 10 + dropA + dropB) {
			monsterDrop[index] = 3;
		} else if (roll < 100 + dropA + dropB) {
			monsterDrop[index] = 1;
		} else if (roll < 105 + dropA + dropB) {
			monsterDrop[index] = 33;
		} else if (roll < 107 + dropA + dropB) {
			// Below level 7 this band leaves monsterDrop unchanged.
			if (saveData[9] >= 7) {
				monsterDrop[index] = 34;
			}
		} else {
			if (roll < 3000) {
				monsterDrop[index] = 0;

				// Amount of id 0: extra plus three fifths of it, so an extra of 10 gives 16. The
				// range grows with the floor and the monster's level.
				int extra = randomInt((saveData[1] + monsterLevel[index]) * 3 + 7) + monsterLevel[index];

				monsterBonus[index] = (short) (extra + 3 * extra / 5);
				monsterDropFlag[index] = 0;
			} else if (roll < 4000) {
				monsterDrop[index] = 1;
				monsterDropFlag[index] = 0;
			} else {
				monsterDrop[index] = -1;
			}
		}
		if (monsterDrop[index] >= 5 && monsterDrop[index] < 35) {
			// Items 5-34 get a bonus of 0 to monsterLevel/7, so monsterLevel 14 gives 0-2.
			monsterBonus[index] = (short) randomInt(monsterLevel[index] / 7 + 1);
		}
	}

	/**
	 * Total of count rolls of 1 to sides. A count of 0 returns 0.
	 */
	private int sumRolls(int count, int sides) {
		int sum = 0;
		for (int k = 0; k < count; k++) {
			sum += randomInt(sides) + 1;
		}
		return sum;
	}

	/**
	 * Applies damage, and on a kill deals with drops, experience, bosses, levelling and stats[21].
	 * A dead slot with a drop comes back later through updateMonsters.
	 */
	private void damageMonster(int index, int amount) {
		monsterHp[index] = monsterHp[index] - amount;

		if (monsterHp[index] <= 0) {
			monsterHp[index] = 0;
			monsterDamageHigh[index] = 0;
			monsterDamageMid[index] = 0;
			monsterDamageLow[index] = 0;
			monsterDamageNew[index] = 0;

			aliveMonsters--;

			// Only monsters with a drop are set to respawn. monsterActive 1 starts the timer that
			// updateMonsters counts down. At level 5 it runs 80 + 3 * 4 / 2 = 86 turns.
			if (monsterDrop[index] >= 0) {
				dropItem(monsterCol[index], monsterRow[index], monsterDrop[index], monsterBonus[index],
						monsterDropFlag[index], 1);

				monsterDrop[index] = -3;
				monsterActive[index] = 1;
				monsterTimer[index] = (short) (80 + 3 * (saveData[9] - 1) / 2);
			}

		

				// Kind 25 gives no experience once bit 4 is set.
				if ((saveData[10] & 4) == 0 || monsterKind[index] != 25) {
					// Example: monsterExp 50, level 3, monsterLevel 5 give (6-3+5)<<1 = 16, so
					// 50*160/100 = 80. A sum that is not positive makes the factor 1.
					int expGain = monsterExp[index] * ((6 - saveData[9] + monsterLevel[index] > 0
							? (6 - saveData[9] + monsterLevel[index] << 1)
							: 1) * 10) / 100;

					stats[17] += expGain;
				}

				// Bosses 23 and 24 set their bit in saveData[10] and leave the code-5 stairs where
				// they fell. Kind 25 sets bit 4.
				if (monsterKind[index] == 23) {
					saveData[10] |= 1;
					baseMap[monsterRow[index]][monsterCol[index]] = 5;
				} else if (monsterKind[index] == 24) {
					saveData[10] |= 2;
					baseMap[monsterRow[index]][monsterCol[index]] = 5;
				} else {
					if (monsterKind[index] == 25) {
						saveData[10] |= 4;
					}
				}
			 // On floor 9 the boss appears in slot 10's zone once every monster is dead. On floor
			 // 19, each kind-13 kill has a 1 in 20 chance to turn that slot into boss 24.
			 if (saveData[1] == 9 && aliveMonsters == 0 && (saveData[10] & 1) == 0 && !bossOneSpawned) {
				spawnMonster(monsterRow[10] / 5, monsterCol[10] / 6, (byte) 10, 23);
				bossOneSpawned = true;

				hasMessage = true;

				message = "谁杀死了孩子们？";
			}  if (saveData[1] == 19 && !bossTwoSpawned && monsterKind[index] == 13 && (saveData[10] & 2) == 0
					&& randomInt(20) == 0) {
				spawnMonster(monsterRow[index] / 5, monsterCol[index] / 6, (byte) index, 24);
				bossTwoSpawned = true;

				hasMessage = true;

				message = "不要打我了!";
			} if (stats[17] >= heroExpNeeded) {
				playSound(2);

				stats[17] = 0;

				saveData[9]++;

				int gain = (saveData[6] + armorBonus) / 2 + randomInt(3);

				stats[18] += gain;
				stats[19] = stats[18];

				if (saveData[9] % 5 == 0) {
					int pick = randomInt(4);

					saveData[4 + pick]++;

				}

				message = "升级!!";

				animFrame = 12;

				animTimer = 3;

				heroExpNeeded = 3 * saveData[9] * saveData[9] + 47 * saveData[9] + 226;
				heroExpNeeded = heroExpNeeded * saveData[9] * (saveData[9] + 1) / 12 + 24 * saveData[9];

				saveState();
			}
			// Reward worked out from the monster's stats. Kind 10 gives (55 + 78 + 8 + 28) / 100 =
			// 1.
			adjustCoins(
					(monsterLevel[index] * 5 + monsterMaxHp[index] / 2 + (monsterSpeed[index] << 1) + monsterDice[index] * monsterDiceSides[index]) / 100);
		}
	}

	/**
	 * Whether a column and row lie on the 24x20 floor.
	 */
	private boolean inBounds(int x, int y) {
		if (0 <= x && x < MAP_COLS && 0 <= y && y < MAP_ROWS) {
			return true;
		}
		return false;
	}

	/**
	 * Whether a map cell falls inside the view around the hero, margins included.
	 */
	private boolean inPlayerView(int x, int y) {
		if (saveData[2] - cursorX <= x && x <= saveData[2] + marginRight && saveData[3] - cursorY <= y
				&& y <= saveData[3] + marginBottom) {
			return true;
		}
		return false;
	}

	/**
	 * One hero turn in a direction (soft arrows or 4, 6, 2, 8). Walking into a live monster
	 * attacks it instead of moving. Cells of code 11 and up block movement. Moves off the floor
	 * are ignored.
	 */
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

		if (inBounds(nx, ny)) {
			// The target is checked in view coordinates, one cell from the hero's view cell.
			if (mapData[cursorY + dyStep][cursorX + dxStep] >= 11) {
				
				canMove = false;
			} else
			{
				int attempt = 0;
				do {
					int hits = 0;
					int extraHits = 0;

					byte target;

					// The weapon's statusTable entry picks an effect: 2 hits up to three cells, 1
					// also hits two cells ahead, and 8 may set the target's timer, which holds it
					// still. Effect 8 applies only when monsterLevel is below 20, with chance
					// saveData[5]*5 in 10000.
					if ((target = flagGrid[cursorY + dyStep][cursorX + dxStep]) >= 0 && monsterHp[target] > 0) {
						if (statusTable[saveData[12]] == 2) {
							hits = 3;
						} else if (statusTable[saveData[12]] == 1) {
							extraHits = 2;
						} else if (statusTable[saveData[12]] == 8
								&& monsterLevel[target] < 20) {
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

								// Critical chance per mille. With strength plus attack at 20: 30 +
								// 20 = 50, plus 70 for a weapon ext of 1, giving 120, or 12%.
								criticalFlag = randomInt(1000) < (saveData[4] + attack >= 18
										? (30 + (saveData[4] + attack - 18) * 10)
										: 0) + saveData[14] * 70;

								int dmg = 0;
								// Per mille; it may pass 1000 or fall below 0. Example: level 5
								// against monsterLevel 7 with an agility sum of 10 gives 400-80+100 =
								// 420.
								int hitChance = 400 + (saveData[9] - monsterLevel[target]) * 40
										+ (saveData[5] + agilityBonus + saveData[13]) * 10 + saveData[14] * 70;

								if (randomInt(1000) < hitChance) {

									// Dice from bonusTable, die size from attackOffsets plus the
									// weapon's upgrade, at least 1. Weapon 5 rolling 2, with
									// strength 12 and agility 14, gives 2 * 14 * 19 / 225 = 2.
									dmg = Math.max(sumRolls(bonusTable[saveData[12]],
											attackOffsets[saveData[12]] + saveData[13]), 1) * (saveData[4] + attack + 2)
											* (saveData[5] + agilityBonus + 5) * (criticalFlag ? 2 : 1) / 225;

									if (saveData[4] + attack >= 20) {
										dmg = dmg * 13 / 10;
									}

									// Effect 3 deals half as much again to monsters with flag bit
									// 16.
									if (statusTable[saveData[12]] == 3 && (monsterFlags[target] & 16) != 0) {
										dmg = dmg * 3 / 2;
									}
								}
								// Shifts the last four damage values one place: monsterDamageNew
								// holds the newest, then monsterDamageLow, monsterDamageMid and
								// monsterDamageHigh. -1 marks a miss.
								monsterDamageHigh[target] = monsterDamageMid[target];
								monsterDamageMid[target] = monsterDamageLow[target];
								monsterDamageLow[target] = monsterDamageNew[target];

								if (dmg > 0) {
									// Capped at 1999, the most that drawNumber shows.
									if (dmg > 1999) {
										dmg = 1999;
									}
									monsterDamageNew[target] = dmg;

									if (attackFlag) {
										playSound(1);
									} else {
										playSound(1);
									}
									damageMonster(target, dmg);
								} else {
									playSound(3);
									monsterDamageNew[target] = -1;
									criticalFlag = false;
								}

								// An attack uses up the move, even when it misses.
								canMove = false;
							}
							hits--;
							extraHits--;
							
							// sweep: also hit the cells beside the target
							if (hits == 2) {
								// Sweep: for horizontal facing, the cells checked are directly
								// below and above the hero's own cell; for vertical facing, those
								// to its right and left. A side with no occupant uses up its hit
								// at once.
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
								// Reach: the cell two steps ahead of the hero. If it is empty, the
								// extra hit is used up.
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

			// Every fifth tick the hero regenerates (vitality + armorBonus) / 5, whether the turn
			// was a move or an attack.
			if (playTicks % 5 == 4) {
				advanceHealing((saveData[6] + armorBonus) / 5);
			}
		}
	}
	/**
	 * One monster turn. Speed against the hero's agility sets the number of steps (0 to 2). Low
	 * hit points may trigger the kind's flee, retreat or enrage. Each step moves toward the hero
	 * along the longer axis, and a step onto the hero's cell is an attack instead.
	 */
	private void moveMonster(byte index) {
        int steps = 1;
        int step = 1;
        // With agility 16 and no bonus the threshold is 4. Faster monsters take two steps unless
        // armour 27 is worn. Slower ones skip each step with a chance of (threshold - speed) *
        // 10%.
        int threshold = (saveData[5] + agilityBonus - 4) / 3;

        boolean slow = false;
        if (monsterSpeed[index] > threshold && saveData[15] != 27) steps = 2;
        else if (monsterSpeed[index] < threshold) slow = true;

        // monsterMaxHp comes from the same stageData column as monsterHp. Bit 64 heals max/50 per
        // turn, capped at max.
        if ((monsterFlags[index] & 64) != 0) {
            monsterHp[index] = Math.min(monsterHp[index] + monsterMaxHp[index] / 50, monsterMaxHp[index]);
        }

        if (monsterHp[index] > 0) {
            // Below a fifth of maximum hit points, flag bit 2 flees for one step (then marks 5 so
            // it happens once). Bit 4 walks away from the hero, and bit 8 enrages for half as much
            // damage again.
            if (monsterHp[index] < monsterMaxHp[index] / 5) {
                if ((monsterFlags[index] & 2) != 0 && monsterTimer[index] <= 0) {
                    monsterActive[index] = 3;
                    monsterTimer[index] = 2;
                } else if ((monsterFlags[index] & 4) != 0) {
                    step = -1;
                } else if ((monsterFlags[index] & 8) != 0) {
                    monsterActive[index] = 4;
                }
            }

            // A timer above 0 holds the monster still. It is set by weapon effect 8 and by
            // fleeing.
            if (monsterTimer[index] > 0) {
                steps = 0;
                monsterTimer[index]--;
            }

            if (monsterActive[index] == 3) {
                steps = 1;

                step = -1;
                monsterActive[index] = 5;
            }
        } else steps = 0;

        for (int stepNo = 0; stepNo < steps; ++stepNo) {
            byte heroX = saveData[2];
            byte heroY = saveData[3];

            int mx = monsterCol[index];
            int my = monsterRow[index];

            int oldX = mx;
            int oldY = my;

            boolean move = true;

            if (slow && move) {
                if (randomInt(100) < (threshold - monsterSpeed[index]) * 10) move = false;
            }

            if (move) {
                // Distance on the column axis minus distance on the row axis. Ties are settled by
                // a coin flip, so the monster closes the larger gap first. If both ways are
                // blocked, it sidesteps at random.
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

                if (mx == heroX && my == heroY) {
                    // Contact removes bit 32 and adds 2 to the flags. A bit-32 monster does not
                    // leave its cell until that happens.
                    if ((monsterFlags[index] & 32) != 0) monsterFlags[index] = monsterFlags[index] - 32 + 2;
                    int dmg = 0;
                    // Per mille, and never below monsterLevel - heroDefense.
                    int hitChance = 900 + (monsterLevel[index] - saveData[9]) * 50 - (3 * (saveData[7] + accessoryBonus) + (heroDefense << 1) + 3 * saveData[8]) * 10;

                    // shift the history of damage dealt to the player
                    heroDamageHigh = heroDamageMid;

                    heroDamageMid = heroDamageLow;
                    heroDamageLow = heroDamageNew;
                    if (hitChance < monsterLevel[index] - heroDefense) hitChance = monsterLevel[index] - heroDefense;

                    if (randomInt(1000) < hitChance) {
                        // Each point of heroDefense cuts damage by 2.5%; 8 leaves 80%. The result is
                        // at least a random 0-2.
                        dmg = Math.max(Math.max(sumRolls(monsterDice[index], monsterDiceSides[index]), 1) * (1000 - 25 * heroDefense) / 1000, randomInt(3));

                        if (monsterActive[index] == 4) dmg = 3 * dmg / 2;

                        // Armour 28 takes a fifth off after the other factors.
                        if (saveData[15] == 28) dmg = dmg * 8 / 10;

                        heroDamageNew = dmg;
                    } else heroDamageNew = -1;

                    stats[19] -= dmg;
                } else if ((mx >= 6 || my >= 5 || saveData[1] != 0) && (monsterFlags[index] & 32) == 0) {
                    byte cellMap = mapData[my - (saveData[3] - cursorY)][mx - (saveData[2] - cursorX)];
                    byte cellFlag = flagGrid[my - (saveData[3] - cursorY)][mx - (saveData[2] - cursorX)];

                    // The target is tested again in view coordinates. A wall or a live monster
                    // skips this step without moving.
                    if ((cellMap >= 11 || (cellFlag >= 0 && monsterHp[cellFlag] > 0)) && (monsterFlags[index] & 1) == 0) continue;
                    monsterCol[index] = (byte) mx;
                    monsterRow[index] = (byte) my;

                    // Both grids are updated together, so flagGrid stays a faithful window onto
                    // occupantIndex between calls to updateView.
                    occupantIndex[oldY][oldX] = -1;
                    flagGrid[oldY - (saveData[3] - cursorY)][oldX - (saveData[2] - cursorX)] = -1;

                    occupantIndex[my][mx] = index;
                    flagGrid[my - (saveData[3] - cursorY)][mx - (saveData[2] - cursorX)] = index;
                }
            }
        }
    }
    private byte[] monsterExtras = new byte[30];
    private int tickCount;
    private byte[] recordData = null;

    // weighted random item roll; mode 0 draws from the full table
    private byte rollDrop(int count) {
        // weights is indexed by item id minus 1. -1 marks an id that can never be drawn. ids sets
        // the order the draw checks them in.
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
        // Mode 0 scans a longer stretch of ids as saveData[9] grows: the first 28 ids below 13, 37
        // below 26, then all 41.
        if (saveData[9] < 13) {
            t = 28;
        } else if (saveData[9] < 26) {
            t = 37;
        } else {
            t = 41;
        }
        for (int i = count == 0 ? 0 : 4; i < (count == 0 ? t : 20); i++) {
            // Each threshold is lowered by (30 - saveData[9]) * 3, while num still drops by the full
            // weight. At saveData[9] = 10 every item is 60 points less likely and the fallback more
            // likely. At 30 there is no change.
            if (num < (weights[ids[i] - 1] - (30 - saveData[9]) * 3)) {
                // At saveData[9] = 30 the threshold is not lowered. In mode 1 a draw of 2500
                // misses id 5 (weight 2000), leaves 500, and falls on id 6 (weight 1000).
                return weights[ids[i] - 1] == -1 ? (byte) (count == 0 ? 0 : 5) : (byte) ids[i];
            }
            if (weights[ids[i] - 1] != -1) {
                num = num - weights[ids[i] - 1];
            }
        }
        return (byte) (count == 0 ? 0 : 5);
    }

    /**
     * Big-endian int packed at bytes 4i..4i+3 of saveData. i = 16..22 covers bytes 64..91, the last
     * 28 bytes of the 92-byte buffer, so single-byte fields at 64 and above get overwritten on
     * save.
     */
    private int readInt(int i) {
        return ((saveData[0 + (i << 2)] & 0xFF) << 24)
                | ((saveData[1 + (i << 2)] & 0xFF) << 16)
                | ((saveData[2 + (i << 2)] & 0xFF) << 8)
                | (saveData[3 + (i << 2)] & 0xFF);
    }

    /**
     * Fills saveData from record 2 and unpacks stats 16-22 from its tail. If the record is
     * missing, the store is untouched and saveData keeps its current bytes. It reports false only
     * on other errors.
     */
    private boolean loadSave() {
        loaded = true;
        try {
            if (loadRecord(saveData, 2)) {
                for (int i = 16; i <= 22; i++) {
                    stats[i] = readInt(i);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Packs an int big-endian into saveData bytes 4i to 4i + 3, the inverse of readInt.
     */
    private void writeInt(int data, int i) {
        saveData[0 + (i << 2)] = (byte) ((data >> 24) & 0xFF);
        saveData[1 + (i << 2)] = (byte) ((data >> 16) & 0xFF);
        saveData[2 + (i << 2)] = (byte) ((data >> 8) & 0xFF);
        saveData[3 + (i << 2)] = (byte) ((data >> 0) & 0xFF);
    }

    /**
     * Packs stats 16-22 into the tail of saveData and writes record 2. A live hero sets bit 0x20,
     * which the main menu reads as "a save can be continued".
     */
    protected boolean saveState() {
        for (int i = 16; i <= 22; i++) {
            writeInt(stats[i], i);
        }
        if (stats[19] > 0) {
            saveData[10] |= 0x20;
        }
        saveRecord(saveData, 2);
        return true;
    }

    /**
     * Writes the volume and speed to record 1. saveSlot's bytes 2-4 are written back as they were
     * read.
     */
    private boolean saveProgress() {
        settingsData[0] = (byte) getVolume();
        settingsData[1] = (byte) gameSpeed;
        saveRecord(settingsData, 1);
        return true;
    }

    /**
     * Reads record 1 if it exists and applies the volume and speed. Without it the field defaults
     * stay.
     */
    private boolean loadProgress() {
        if (loadRecord(settingsData, 1)) {
            setSoundLevel(settingsData[0]);
            gameSpeed = settingsData[1];
            saveSlot = settingsData[2] * 10000 + settingsData[3] * 100 + settingsData[4];
        }
        return true;
    }

    /**
     * Moves the hero to a random cell whose code is below 11, trying until one is found. Monsters
     * on the cell are not checked. The view and the monsters are updated, and the next paint
     * redraws everything.
     */
    private void placePlayer() {
        while (true) {
            // place hero by random
            byte x = (byte) randomInt(24);
            byte y = (byte) randomInt(20);
            if (baseMap[y][x] < 11) {
                saveData[2] = (byte) x;
                saveData[3] = (byte) y;
                updateView();
                updateMonsters();
                battleResult = 1;
                actionDone = true;
                break;
            }
        }
    }

    /**
     * Damages every visible monster that lacks flag bit 1. count comes from the scroll's ext byte,
     * or is 1 when the charge is used.
     */
    private void spawnMonsters(int count) {
        flashing = true;
        for (byte row = 0; row < mapRows; row++) {
            for (byte col = 0; col < mapCols; col++) {
                int mapY = row + saveData[3] - cursorY;
                byte index;
                if (inBounds(col + saveData[2] - cursorX, mapY) && (index = flagGrid[row][col]) >= 0
                        && (monsterFlags[index] & 1) == 0) {
                    // Damage falls in [10, saveData[8] * 10 * (count + 1) + 10). Only visible, in-map
                    // cells holding a monster index with flag bit 0 clear are hit.
                    int hp = randomInt(saveData[8] * 10 * (count + 1)) + 10;
                    monsterDamageNew[index] = hp;
                    damageMonster(index, hp);
                }
            }
        }
        bossDefeated = true;
    }

    /**
     * Uses the selected bag item. Ids 5 to 36 swap places with the equipped item of their kind.
     * Other ids take effect and are removed. Afterwards the bonuses are recomputed and, except for
     * id 1, the game is saved.
     */
    private void useItem() {
        byte code = saveData[24 + selectedSlot * 3];
        // This local is the item's ext byte. It hides the state field within this method.
        byte state = saveData[26 + selectedSlot * 3];
        int newType = 100;
        int targetSlot = -1;
        // Descending thresholds out of 10000 used for the saveData[63] roll below.
        int[] p = {10000, 4000, 1000, 100, 40, 10, 3};

        // equipment: swap with the matching equipped slot
        if (code >= 5 && code < 37) {
            // Using an equipped slot moves its item into the first empty bag slot. With a full bag
            // the slot stays where it is, so the swap puts the item back in its own place.
            if (selectedSlot < 0) {
                for (int i = 0; i < 12; i++) {
                    if (saveData[24 + i * 3] <= 0) {
                        targetSlot = i;
                        break;
                    }
                }
                if (targetSlot == -1) {
                    message = "\u91d1\u5e01\u4e0d\u591f\u4e86";
                }
            }
            // For codes 5..36 itemKinds is always 1..4, so newType picks equipped slot 0..3. The
            // item being put on and the one taken off trade places, so nothing is lost.
            if (itemKinds[code] == 1) {
                newType = 0;
            } else if (itemKinds[code] == 2) {
                newType = 1;
            } else if (itemKinds[code] == 3) {
                newType = 2;
            } else if (itemKinds[code] == 4) {
                newType = 3;
            }
            if (targetSlot >= 0) {
                selectedSlot = (byte) targetSlot;
            }
            byte originCode = saveData[12 + newType * 3];
            byte originState = saveData[12 + newType * 3 + 1];
            byte originExt = saveData[12 + newType * 3 + 2];

            saveData[12 + newType * 3] = saveData[24 + selectedSlot * 3];
            saveData[12 + newType * 3 + 1] = saveData[24 + selectedSlot * 3 + 1];
            saveData[12 + newType * 3 + 2] = saveData[24 + selectedSlot * 3 + 2];

            saveData[24 + selectedSlot * 3] = originCode;
            saveData[24 + selectedSlot * 3 + 1] = originState;
            saveData[24 + selectedSlot * 3 + 2] = originExt;
        } else {
            if (code == 4) {
                if (state == 0) {
                    // Item 4 with ext 0 heals a random 0-9 plus 5 per floor, so 15 to 24 on floor
                    // 2. With ext 1 it heals fully, and adds 1 to the maximum if the hero was
                    // already at full health.
                    advanceHealing(randomInt(10) + 5 * (saveData[1] + 1));
                } else {
                    adjustCoins(100);
                    if (stats[18] == stats[19]) {
                        stats[18]++;
                    }
                    stats[19] = stats[18];
                }
            } else if (code == 2 || code == 3) {
                int slot;
                // Id 2 upgrades the weapon (upgrade byte 13, id in 12). Id 3 picks armour (16) or
                // shoes (19) at random, switching to the other if the chosen one is not worn.
                if (code == 3) {
                    if ((byte) randomInt(2) == 0) {
                        if (saveData[15] > 0) {
                            slot = 16;
                        } else {
                            slot = 19;
                        }
                    } else {
                        if (saveData[18] > 0) {
                            slot = 19;
                        } else {
                            slot = 16;
                        }
                    }
                } else {
                    slot = 13;
                }
                byte typeCode = saveData[slot];
                if (saveData[slot - 1] <= 0) {
                    // Fails outright if nothing is worn in that place.
                    message = "\u6ce8\u91ca\u6d88\u5931";
                } else if (randomInt(1000) < Math.max(1000 - ((typeCode - 5 >= 0 ? 1 : 0) * (800 + (typeCode - 5) * 50)), saveData[8])) {
                    // level up
                    adjustCoins(100);
                    saveData[slot]++;
                    if (state == 1) {
                        adjustCoins(500);
                        saveData[slot] += randomInt(2);
                        if (randomInt(1000) < 3) {
                            saveData[slot]++;
                        }
                    }
                    message = "+" + saveData[slot] + itemLabels[saveData[slot - 1]];
                } else {
                    // On failure, saveData[8] / 500 is the chance to keep the item. Otherwise the
                    // whole equipped triple is wiped.
                    if (randomInt(500) < (saveData[8])) {
                        message = "\u62a4\u8eab\u7b26";
                    } else {
                        saveData[slot - 1] = 0;
                        saveData[slot] = 0;
                        saveData[slot + 1] = 0;
                        message = "\u88c5\u5907\u5c06\u8981\u6d88\u5931";
                    }
                }
            } else if (code == 37) {
                // Item 37 starts the item-37 track again: effect 0-2 in saveData[60], level 0, an
                // empty charge and zero experience. saveData[62] is the kind of bonus (4 with 17
                // in 1000, 5 with 3 in 1000, else 0-3), and saveData[63] its size.
                expNeeded = 50;

                saveData[60] = (byte) randomInt(3);
                saveData[61] = 0;
                saveData[11] = 0;
                stats[16] = 0;

                int x = 0;
                if ((x = randomInt(1000)) < 17) {
                    saveData[62] = 4;
                } else if (x < 20) {
                    saveData[62] = 5;
                } else {
                    saveData[62] = (byte) randomInt(4);
                }
                int bigP = randomInt(10000);
                // p is descending and bigP < 10000, so saveData[63] ends as the count of thresholds
                // above bigP, 1..7. bigP = 50 gives 4.
                for (byte i = 0; i < 7; i++) {
                    if (bigP < p[i]) {
                        saveData[63] = (byte) (i + 1);
                    }
                }

            } else if (code == 40) {
                if (state == 1) {
                    // Item 40 with ext 1 also heals fully before the hero is moved.
                    stats[19] = stats[18];
                }
                placePlayer();
            } else if (code == 41) {
                spawnMonsters(state);
            }
            // Ids 2, 3, 40 and 41 (itemKinds 7) show the special hero frame for three paints.
            if (itemKinds[code] == 7) {
                animFrame = 12;
                animTimer = 3;
            }
            saveData[24 + selectedSlot * 3] = 0;
            saveData[25 + selectedSlot * 3] = 0;
            saveData[26 + selectedSlot * 3] = 0;
        }
        updateBonuses();

        // Every id except 1 saves the game at once.
        if (code != 1) {
            saveState();
        }

    }

    // queue a dropped item; remove == 0 also clears the selected bag slot
    private void dropItem(byte col, byte row, byte code, short value, byte ext, int remove) {

        // Adds to the floor list, which holds at most ACTION_QUEUE_LEN items. When the list is
        // full the item is not added, and the bag slot is not emptied either.
        if (itemCount < ACTION_QUEUE_LEN) {
            itemCol[itemCount] = col;
            itemRow[itemCount] = row;
            itemTypes[itemCount] = code;

            if (code == 38) {
                if (ext != 2) {
                    itemCounts[itemCount] = value;
                } else {
                    // With saveData[1] = 4 this gives 23 + [0, 14), so 23..36.
                    itemCounts[itemCount] = (short) (randomInt((saveData[1] + 10)) + saveData[1] * 5 + 3);
                }
            } else {
                itemCounts[itemCount] = value;
            }

            itemFlags[itemCount] = ext;

            itemCount++;

            if (remove == 0) {
                saveData[24 + selectedSlot * 3] = 0;
                saveData[25 + selectedSlot * 3] = 0;
                saveData[26 + selectedSlot * 3] = 0;

                updateBonuses();// remove from bag

            }

        }
    }

    // add this bundle to bag
    private boolean addItem(byte code, short value, byte ext, boolean delete) {
        // taken means the floor entry at itemCursor should be removed, and stored that the item
        // was accepted. up means the item-37 track levelled up.
        boolean taken = false;
        boolean stored = false;
        boolean up = false;
        try {
            playSound(4);
            /**
             * saveData fields - coins
             */
            if (code == 0) {
                // Id 0 adds value to stats[20] if the total stays positive, and saves.
                if (stats[20] + value > 0) {
                    stats[20] += value;
                    saveState();
                }
                taken = true;
                stored = true;
            } /**
             * saveData fields - exp
             */
            else if (code == 1) {
                if (saveData[60] != 10) {
                    // No exp is gained while saveData[60] is 10. ext scales the gain: ext 1 doubles
                    // it.
                    int delta = (randomInt(saveData[1]) + 5) * (1 + ext);
                    stats[16] += delta;
                }
                // Item-37 level up: when saveData[61] reaches 2, 5, 8 and so on, saveData[63] also
                // grows, and the threshold is worked out again for the new level.
                if (stats[16] >= expNeeded) {
                    saveData[61]++;
                    if (saveData[61] % 3 == 2) {
                        saveData[63]++;
                    }

                    stats[16] = 0;
                    expNeeded = 7 * saveData[61] * saveData[61] + 3 * saveData[61] + 28;
                    expNeeded = expNeeded * saveData[61] * (saveData[61] + 3) / 7 + 5 * saveData[61] + 24;
                    updateBonuses();
                    up = true;
                }
                taken = true;
                stored = true;
            } else {
                // Fills the first empty bag slot in the order 0, 4, 8, 1, 5, 9, 2, 6, 10, 3, 7,
                // 11. Paint lays slot i out at column i / 4, row i % 4, so this fills the grid row
                // by row.
                for (byte i = 0; i < 4; i++) {
                    for (byte j = i; j < 12; j += 4) {
                        if (saveData[24 + j * 3] > 0) {
                            continue;
                        }
                        saveData[24 + j * 3] = code;
                        saveData[24 + j * 3 + 1] = (byte) value;
                        saveData[24 + j * 3 + 2] = ext;
                        if (delete) {
                            taken = true;
                        }

                        stored = true;
                        break;
                    }
                    if (stored) {
                        break;
                    }
                }
            }

            // Removes the entry at itemCursor by shifting later entries down. Coins and exp
            // always remove it; a bag item only removes it when delete is set.
            if (taken == true) {
                for (byte b = (byte) (itemCursor + 1); b < itemCount; b++) { // fill up
                    itemCol[b - 1] = itemCol[b];
                    itemRow[b - 1] = itemRow[b];
                    itemTypes[b - 1] = itemTypes[b];
                    itemCounts[b - 1] = itemCounts[b];
                    itemFlags[b - 1] = itemFlags[b];
                }
                itemCount--;
            }

            // stored is false only when the bag had no empty slot.
            if (!stored) {
                message = "\u7f3a\u4e4f\u5b58\u8d27";
            } else {
                if (code == 0) {
                    // The banner shows the amount for id 0, a "+upgrade" prefix for weapons,
                    // armour and shoes with an upgrade above 0, and just the name otherwise.
                    announce = value + " " + itemLabels[code];
                } else if (itemKinds[code] >= 1 && itemKinds[code] <= 3) {
                    announce = (value > 0 ? "+" + value : "") + itemLabels[code];
                } else {
                    announce = itemLabels[code];
                }

                eventId = code;
                eventState = ext;

                message = null;
            }
            if (up != false) {
                saveState();
            }

        } catch (Exception e) {
        }
        return stored;
    }

    /**
     * Stores one key at a time. Presses that arrive before handleState has taken the last one are
     * dropped, and all keys are ignored during loading (67 and 68).
     */
    public void keyPressed(int keyCode) {
        if (state != 68 && state != 67 && !dirty) {
            dirty = true;
            this.keyCode = keyCode;
        }
    }

    /**
     * Copies the floor around the hero into mapData and flagGrid. Off-map cells get border codes:
     * with the hero at (0, 0) and the hero cell at view (3, 3), view (3, 1) is map row -2 and gets
     * code 51, view (3, 2) is row -1 and gets wall 11, view (2, 3) is column -1 and gets 54, and
     * view (0, 0) gets black 55.
     */
    private void updateView() {
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                int mapY = y + saveData[3] - cursorY;
                int mapX = x + saveData[2] - cursorX;
                if (inBounds(mapX, mapY)) {
                    mapData[y][x] = baseMap[mapY][mapX];
                    flagGrid[y][x] = occupantIndex[mapY][mapX];
                } else {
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
                    mapData[y][x] = (byte) z;
                }
            }
        }
    }

    /**
     * Advances respawn timers, then gives every live monster inside the view a turn. Monsters out
     * of view do not move.
     */
    private void updateMonsters() {
        for (byte i = 0; i < monsterTotal; i++) {
            // Dead slots marked 1 come back in their old zone when the timer ends. On floor 9 this
            // waits until the boss is dead, so the floor can be cleared.
            if ((saveData[1] != 9 || (saveData[10] & 1) != 0) && monsterActive[i] == 1) {
                monsterTimer[i] = monsterTimer[i] > 0 ? (short) (monsterTimer[i] - 1) : 0;
                if (monsterTimer[i] == 0) {
                    spawnMonster(monsterRow[i] / 5, monsterCol[i] / 6, i, -1);
                }
            }

            // Inclusive window matching the view: cursorX + marginRight + 1 = 8 columns and cursorY
            // + marginBottom + 1 = 9 rows, with the hero at column 3, row 4.
            if (saveData[2] - cursorX <= monsterCol[i]
                    && monsterCol[i] <= saveData[2] + marginRight
                    && saveData[3] - cursorY <= monsterRow[i]
                    && monsterRow[i] <= saveData[3] + marginBottom
                    && monsterHp[i] > 0) {
                moveMonster(i);
                // battleFlag makes this dialog appear once per game.
                if (!battleFlag && monsterKind[i] == 25) {
                    message = "\u5c0f\u5b69\u6709\u4ec0\u4e48\u4e8b\u5417\uff1f";
                    battleFlag = true;
                    hasMessage = true;
                }
            }
        }

        // Monster hits may push the hit points below 0. They are held at 0 so the bars and the
        // death check see a clean value.
        if (stats[19] < 0) {
            stats[19] = 0;
        }
    }

    /**
     * Fills the whole view with tile 20 as the backdrop for menus.
     */
    private void drawMap(Graphics g) {
        for (int x = 0; x < screenWidth; x += 16) {
            for (int y = 0; y < screenHeight; y += 16) {
                drawCell(g, x, y, 20);
            }
        }
    }

    /**
     * Centres a box sized to message at about 15 pixels per character, plus 10. A 4-character
     * message gets a 70-pixel box. Without a message the box is w wide at x.
     */
    private void drawMessageBox(Graphics g, int x, int y, int w, int h) {
        int boxWidth;
        if (message != null) {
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
        if (hintLine1 != null && hintLine2 != null) {
            int promptWidth = hintLine2.length() * 15 + 10;
            if (promptWidth > screenWidth) {
                promptWidth = screenWidth;
            }
            int promptX = (screenWidth - promptWidth) / 2;

            g.setColor(61, 56, 88);
            g.fillRect(promptX + 2, screenHeight - 32, promptWidth - 4, 31);
            g.setColor(0xffffff);
            g.drawRect(promptX + 1, screenHeight - 32, promptWidth - 4, 31);

            g.setFont(font);
            g.drawString(hintLine1, screenWidth / 2, screenHeight - 31 + 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(hintLine2, screenWidth / 2, screenHeight - 31 + 1 + 15, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws a number from 0 to 1999 centred near x, using 5-pixel digits cut from cursorImage.
     * Misses are stored as -1 and draw nothing.
     */
    private void drawNumber(Graphics g, int x, int y, int n, int type) {
        byte num[] = new byte[4], numbers = 0;
        if (n > 1999) {
            n = 1999;
        }
        if (n == -1) {
            return;
        }
        int temp = n;
        // Digits are collected least significant first. For 45, num holds 5 and then 4, and the
        // digits are drawn 4 pixels apart from right to left.
        do {
            num[numbers] = (byte) (temp % 10);
            temp /= 10;
            numbers++;
        } while (temp > 0);
        for (int i = 0; i < numbers; i++) {
            if (n > 999) {
                // reserve slot for more than 999
                setClipRect(g, x - (i << 2) + ((numbers - 2) << 2) / 2 - 1 + (i == 3 ? 1 : 0), y, 5 - (i == 3 ? 1 : 0), 7);
                g.drawImage(cursorImage, x - (i << 2) + ((numbers - 2) << 2) / 2 - 5 * num[i] - 1, y, 0);
            } else {
                setClipRect(g, x - (i << 2) + ((numbers - 2) << 2) / 2, y, 5, 7);
                g.drawImage(cursorImage, x - (i << 2) + ((numbers - 2) << 2) / 2 - 5 * num[i], y, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws an item icon from heroImage, a sheet of 16-pixel cells five to a row. Index 7 sits at
     * (32, 16). Ids 40 and 41 reuse the icons of 2 and 3. Type 1 adds a marker to the right,
     * except for id 39.
     */
    private void drawTile(Graphics g, int x, int y, int index, byte type) {
        try {
            int sw = 16, sh = 16;
            if (index > 39) {
                index = 2 + index - 39 - 1;
            }
            int tx = index % 5 << 4, ty = index / 5 << 4;

            // The clip is trimmed where a cell runs past the right or bottom edge of the play
            // area.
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

        // 55 is the black cell for areas beyond the border.
        if (index == 55) { // black grid
            g.setColor(0);
            g.fillRect(x, y, 16, 16);
        } // border
        else if (index > 50) { // draw border
            // draw ground first
            setClipRect(g, x, y, sw, sh);
            // Border cells draw ground first, using image 14 instead of 13 once saveData[1] reaches
            // 20, then black out the outer half.
            g.drawImage(tileImages[13 + (saveData[1] >= 20 ? 1 : 0)], x, y, 0);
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
                // These tiles have no alternate image. Others use the next image when saveData[1] >=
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
                    g.drawImage(tileImages[index + (saveData[1] >= 20 ? 1 : 0)], x, y, 0);
                    break;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the cell's tile under the monster, then the monster frame, clipped to the cell.
     */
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
        // monsterImages are vertical strips, with each type 16 px lower.
        g.drawImage(monsterImages[index], x, y - (type << 4), 0); // type * 16
    }
   private boolean isLoading = false;
   private byte currentFrame;

   /**
    * Draws every visible monster and its floating numbers, and marks its cells in drawnMap as 100.
    * The next partial redraw then repaints those cells, which clears sprites that have moved.
    */
   private void drawSprites(Graphics graphics) {
      for(int i = 0; i < this.monsterTotal; ++i) {
         if (this.inPlayerView(this.monsterCol[i], this.monsterRow[i])) {
            // Cells are 16 pixels and the player's cell sits cursorX, cursorY cells from the top
            // left. A monster one cell right of the player lands at x = (1 + 3) * 16 = 64.
            int x = (this.monsterCol[i] - this.saveData[2] + this.cursorX) * 16;
            int y = (this.monsterRow[i] - this.saveData[3] + this.cursorY) * 16;
            // mark the cell as occupied on screen
            this.drawnMap[this.monsterRow[i] - this.saveData[3] + this.cursorY][this.monsterCol[i] - this.saveData[2] + this.cursorX] = 100;
            if (this.monsterHp[i] == 0) {
               // A dead slot draws one last frame while monsterDrop is -1. At -2 it sets actionDone
               // and drops hp to -1, so no later pass draws it.
               if (this.monsterDrop[i] == -1) {
                  this.drawStack(graphics, x, y, this.monsterKind[i], this.animTick % 4 < 2?0:1, this.mapData[y / 16][x / 16]);
                  --this.monsterDrop[i];
               } else if (this.monsterDrop[i] == -2) {
                  this.actionDone = true;
                  --this.monsterHp[i];
               }
            } else if (this.monsterHp[i] > 0) {
               // Bit-32 monsters show frame 2. The others alternate frames 0 and 1 every two
               // passes.
               this.drawStack(graphics, x, y, this.monsterKind[i], (this.monsterFlags[i] & 32) != 0?2:(this.animTick % 4 < 2?0:1), this.mapData[y / 16][x / 16]);
               if (this.attackFlag) {
                  this.animTimer = 1;
               }

               // A number put in monsterDamageNew moves one slot per frame through monsterDamageLow,
               // monsterDamageMid and monsterDamageHigh, drawn at y+2, y+1 and then y, so it rises a
               // pixel each frame. A 12 set in frame 1 shows at y+2 in frame 2, y+1 in frame 3 and y
               // in frame 4, and is gone in frame 5.
               if (this.monsterDamageHigh[i] != 0) {
                  if (this.attackFlag) {
                     this.setClipRect(graphics, x, y, 16, 16);
                     graphics.drawImage(this.bgImage, x, y - (this.bonusLevel + 1) * 16, 0);
                  }

                  this.drawNumber(graphics, x + 8, y, this.monsterDamageHigh[i], 2);
                  this.effectActive = true;
               }

               if (this.monsterDamageMid[i] != 0) {
                  this.drawNumber(graphics, x + 8, y + 1, this.monsterDamageMid[i], 2);
                  this.effectActive = true;
               }

               if (this.monsterDamageLow[i] != 0) {
                  this.setClipRect(graphics, x, y, 16, 16);
                  graphics.drawImage(this.bgImage, x - 16 - (this.flashing ? 16 : this.bonusLevel * 16), y, 0);
                  this.drawNumber(graphics, x + 8, y + 2, this.monsterDamageLow[i], 2);
                  this.effectActive = true;
               }

               if (this.monsterDamageNew[i] != 0) {
                  this.setClipRect(graphics, x, y, 16, 16);
                  graphics.drawImage(this.bgImage, x - 16 - (this.flashing?16:this.bonusLevel * 16), y, 0);
                  this.effectActive = true;
               }

               // shift the queued hit values one step along
               if (this.monsterDamageHigh[i] != this.monsterDamageMid[i]) {
                  this.monsterDamageHigh[i] = this.monsterDamageMid[i];
               }

               if (this.monsterDamageMid[i] != this.monsterDamageLow[i]) {
                  this.monsterDamageMid[i] = this.monsterDamageLow[i];
               }

               if (this.monsterDamageLow[i] != this.monsterDamageNew[i]) {
                  this.monsterDamageLow[i] = this.monsterDamageNew[i];
               }

               if (this.monsterDamageNew[i] != 0) {
                  this.monsterDamageNew[i] = 0;
               }
            }
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Picks the frame for the facing. The status screen (77) and frame 12 ignore the facing. When
    * animTimer runs out, the frame falls back to 0.
    */
   private void drawPlayer(Graphics graphics, int x, int y) {
      if (this.state == 77) {
         graphics.drawImage(this.gameImages[this.animFrame], x, y, 0);
      } else if (this.animFrame == 12) {
         graphics.drawImage(this.gameImages[this.animFrame], x, y, 0);
      } else if (this.actionType == 0) {
         graphics.drawImage(this.gameImages[this.animFrame], x, y, 0);
      } else if (this.actionType == 1) {
         graphics.drawImage(this.gameImages[this.animFrame + 3], x, y, 0);
      } else if (this.actionType == 2) {
         graphics.drawImage(this.gameImages[this.animFrame + 6], x, y, 0);
      } else if (this.actionType == 3) {
         graphics.drawImage(this.gameImages[this.animFrame + 9], x, y, 0);
      }

      if (this.animTimer > 0) {
         if (this.animTimer == 1) {
            this.animFrame = 0;
         }

         --this.animTimer;
      }

   }

   /**
    * Draws the floor items that are in view and marks their cells for repaint. It also finds the
    * item under the hero, sets its price and builds a label shown as the message when no other
    * message is up.
    */
   private void drawItems(Graphics graphics) {
      String label = null;
      this.itemCursor = -1;

      for(int i = 0; i < this.itemCount; ++i) {
         if (this.inPlayerView(this.itemCol[i], this.itemRow[i])) {
            this.drawTile(graphics, (this.itemCol[i] - this.saveData[2] + this.cursorX) * 16, (this.itemRow[i] - this.saveData[3] + this.cursorY) * 16, this.itemTypes[i], this.itemFlags[i]);
            this.drawnMap[this.itemRow[i] - this.saveData[3] + this.cursorY][this.itemCol[i] - this.saveData[2] + this.cursorX] = 100;
            // item lying under the player: remember it and build its label
            if (this.itemCol[i] == this.saveData[2] && this.itemRow[i] == this.saveData[3]) {
               this.itemCursor = (byte)i;
               if (this.itemFlags[this.itemCursor] == 24) {
                  this.buyPrice = baseValues[this.itemTypes[this.itemCursor]];
               } else {
                  this.buyPrice = itemValues[this.itemTypes[this.itemCursor]];
               }

               // The price drops by saveData[8] fiftieths: 300 with saveData[8] = 2 becomes 300 *
               // 48 / 50 = 288.
               this.buyPrice = this.buyPrice * (50 - this.saveData[8]) / 50;
               if (this.itemTypes[this.itemCursor] == 0) {
                  // Type 0 shows its count before the name. Types whose itemKinds entry is 1
                  // to 3 get a "+count" prefix only when the count is positive.
                  label = (new StringBuffer()).append(this.itemCounts[this.itemCursor]).append(" ").append(itemLabels[this.itemTypes[this.itemCursor]]).toString();
               } else if (itemKinds[this.itemTypes[this.itemCursor]] >= 1 && itemKinds[this.itemTypes[this.itemCursor]] <= 3) {
                  label = (new StringBuffer()).append(this.itemCounts[this.itemCursor] > 0?(new StringBuffer()).append("+").append(this.itemCounts[this.itemCursor]).toString():"").append(itemLabels[this.itemTypes[this.itemCursor]]).toString();
               } else {
                  label = itemLabels[this.itemTypes[this.itemCursor]];
               }
            }
         }
      }

      if (this.message == null) {
         this.message = label;
      }

   }

   /**
    * The top strip shows the experience line and, under it, the hit-point bar. The bar grows with
    * the maximum: 20 + max / 30.
    */
   private void drawStatusBars(Graphics graphics) {
      // heroExpNeeded must be nonzero, because this division runs even when stats[17] is 0. On a
      // 128-pixel screen the bar spans up to 103 pixels.
      int expWidth = (this.screenWidth - 25) * this.stats[17] / this.heroExpNeeded;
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

      int barWidth = 20 + this.stats[18] / 30;
      graphics.setColor(0, 0, 0);
      graphics.fillRect(21, 8, barWidth + 3, 6);
      graphics.drawLine(22, 14, 22 + barWidth, 14);
      graphics.drawLine(20, 9, 20, 9);
      graphics.drawLine(24 + barWidth, 9, 24 + barWidth, 9);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(22, 8, 22 + barWidth, 8);
      graphics.drawLine(22, 13, 22 + barWidth, 13);
      graphics.drawLine(21, 9, 21, 12);
      graphics.drawLine(23 + barWidth, 9, 23 + barWidth, 12);
      // With a maximum of 60 the bar is 22 pixels. 30 hit points fill 22 * 30 / 60 = 11 of them.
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
    * Draws text with an eight-way outline in outlineColor and the text on top. The clip is set to
    * the 128x128 top-left area first.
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

   /**
    * Draws the main menu over the backdrop. The selected row is drawn again in red over its
    * shadowed white copy.
    */
   private void drawMenu(Graphics graphics) {
      this.drawMap(graphics);
      int row;
      if (this.hasSave == 1) {
         for(row = 0; row < 7; ++row) {
            this.drawShadowText(graphics, (new StringBuffer()).append(row + 1).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 10 + row * 15, 17);
            if (row == this.introDone) {
               graphics.setColor(16711680);
               graphics.drawString((new StringBuffer()).append(row + 1).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 10 + row * 15, Graphics.HCENTER | Graphics.TOP);
            }
         }
      } else {
         // without a save the "continue" entry is skipped
         for(row = 1; row < 7; ++row) {
            // Without a save, row 1 shows the first label and the continue label is skipped.
            if (row == 1) {
               this.drawShadowText(graphics, (new StringBuffer()).append(row).append(".").append(mainMenuLabels[0]).toString(), this.screenWidth / 2, 5 + row * 15, 17);
            } else {
               this.drawShadowText(graphics, (new StringBuffer()).append(row).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 5 + row * 15, 17);
            }

            if (row == this.introDone) {
               graphics.setColor(16711680);
               if (row == 1) {
                  graphics.drawString((new StringBuffer()).append(row).append(".").append(mainMenuLabels[0]).toString(), this.screenWidth / 2, 5 + row * 15, Graphics.HCENTER | Graphics.TOP);
               } else {
                  graphics.drawString((new StringBuffer()).append(row).append(".").append(mainMenuLabels[row]).toString(), this.screenWidth / 2, 5 + row * 15, Graphics.HCENTER | Graphics.TOP);
               }
            }
         }
      }

   }
	boolean flagY = false;
	private byte extraState;

	/**
	 * Draws the current state. The map state (80) draws incrementally using drawnMap. The soft-key
	 * bar is added last.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case 67:
			g.setFont(font);
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, getHeight());
			// Colours are 0xRRGGBB, so 16777215 is white and 16711680 is red.
			g.drawImage(logoImage, screenWidth / 2 - 41,
					screenHeight / 2 - 50, Graphics.LEFT | Graphics.TOP);
			try {
				g.setColor(0);
				g.drawString("载入中，请稍候", screenWidth / 2,
						screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0);
				// Progress bar: a 111-pixel frame filled up to loadProgress pixels.
				g.drawRect((screenWidth - 110) / 2, screenHeight / 2 + 40, 111, 10);
				g.setColor(16711680);
				g.fillRect((screenWidth - 110) / 2 + 1, screenHeight / 2 + 41, loadProgress, 9);
			} catch (Exception e) {
			}
			break;
		case 71:
			drawMap(g);
			drawShadowText(g, "1.普通模式", screenWidth / 2,screenHeight / 2 - 35, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "2.困难模式", screenWidth / 2,
					screenHeight / 2 - 35 + screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "3.返回菜单", screenWidth / 2,
					screenHeight / 2 - 35 + (screenHeight << 1) / 4, Graphics.HCENTER | Graphics.TOP);
			// Arrow icons mark the chosen difficulty row on both sides. The rows are a quarter of
			// the screen apart.
			drawTile(g, 12, screenHeight / 2 - 35 + menuIndex * screenHeight / 4, 7, (byte) 0);
			drawTile(g, screenWidth - 28, screenHeight / 2 - 35 +
					menuIndex * screenHeight / 4, 7, (byte) 0);
			break;
		case 70:
			drawMenu(g);
			g.drawImage(titleImages[2], screenWidth, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			g.drawImage(titleImages[3], 0, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			break;
		case 72:
		case 73:
			// Centres a 92x98 panel showing the four rolled attributes. runLoop rerolls them while
			// state is 72.
			int a = (screenWidth - 92) / 2;
			int b = (screenHeight - 98) / 2;
			drawMap(g);
			drawShadowText(g, "初始参数",
					a + 31, b + 7, Graphics.LEFT | Graphics.TOP);
			// Facing down, so the portrait uses the base frame.
			actionType = 0;
			drawPlayer(g, a + 4, b + 4);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0,151,222);
			g.drawRect(a, b, 22, 22);
			g.drawRect(a + 5, b + 33, 82, 69);
			drawShadowText(g, "力量    " + saveData[4],
					screenWidth / 2, b + 36 + 0, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "体力    " + saveData[6],
					screenWidth / 2, b + 36 + 17, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "敏捷    " + saveData[5],
					screenWidth / 2, b + 36 + 34, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "智力    " + saveData[7],
					screenWidth / 2, b + 36 + 51, Graphics.HCENTER | Graphics.TOP);
			break;
		case 74:
			drawMap(g);
			g.setColor(16777215);
			g.translate(0, 3);
			// helpPage picks one of six pages of helpLines: 0..4, 5..12, 13..19, 20..26, 27..33
			// and 34..40. Each page centres its first line and left-aligns the rest 50 pixels left
			// of centre, 16 pixels apart.
			if (helpPage ==0) {
				drawShadowText(g,
						helpLines[0], screenWidth / 2, screenHeight / 2 - 57, Graphics.HCENTER | Graphics.TOP);
				drawShadowText(g, "左软键:菜单",
						screenWidth / 2 - 50, screenHeight / 2 - 57 + 16, Graphics.LEFT | Graphics.TOP);
				drawShadowText(g, "右软键:状态",
						screenWidth / 2 - 50, screenHeight / 2 - 57 + 32, Graphics.LEFT | Graphics.TOP);
				for (int i = 1; i < 5; i++)
					drawShadowText(g, helpLines[i],
							screenWidth / 2 - 50, screenHeight / 2 - 57 + (i + 2) * 16, Graphics.LEFT | Graphics.TOP);
			}else if (helpPage ==1){
				for (int i = 5; i < 13; i++) {
					if (i == 5) {
						drawShadowText(g,
								helpLines[i], screenWidth / 2, screenHeight / 2 - 57 + (i - 5) * 16, Graphics.HCENTER | Graphics.TOP);
					} else
						drawShadowText(g, helpLines[i],
								screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 5) * 16, Graphics.LEFT | Graphics.TOP);
				}
			} else if (helpPage ==2) {
				drawShadowText(g,
						helpLines[13], screenWidth / 2, screenHeight / 2 - 57, Graphics.HCENTER | Graphics.TOP);
				for (int i = 14; i < 20; i++) {
					if ((i == 14) || (i == 15) || (i == 16)) {
						drawShadowText(g, helpLines[i],
								screenWidth / 2 - 50 + 16, screenHeight / 2 - 57 + (i - 13) * 16, Graphics.LEFT | Graphics.TOP);
					} else {
						drawShadowText(g, helpLines[i],
								screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 13) * 16, Graphics.LEFT | Graphics.TOP);
					}
				}
				g.drawImage(tileImages[9],
						screenWidth / 2 - 50, screenHeight / 2 - 57 + 18, Graphics.LEFT | Graphics.TOP);
				drawTile(g, screenWidth / 2 - 50, screenHeight / 2 - 57 + 34, 38, (byte) 0);
				g.drawImage(tileImages[10], screenWidth / 2 - 50, screenHeight / 2 - 57 + 50, Graphics.LEFT | Graphics.TOP);
			} else if (helpPage ==3) {
				for (int i = 20; i < 27; i++) {
					if (i == 20) {
						drawShadowText(g, helpLines[i],
								screenWidth / 2, screenHeight / 2 - 57 + (i - 20) * 16, Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g,
								helpLines[i], screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 20) * 16, Graphics.LEFT | Graphics.TOP);
					}
				}
			} else if (helpPage ==4) {
				for (int i = 27; i < 34; i++)
					if (i == 27) {
						drawShadowText(g, helpLines[i],
								screenWidth / 2, screenHeight / 2 - 57 + (i - 27) * 16, Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g,
							helpLines[i], screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 27) * 16, Graphics.LEFT | Graphics.TOP);
					}
			} else if (helpPage ==5) {
				for (int i = 34; i < 41; i++)
					if (i == 34) {
						drawShadowText(g, helpLines[i],
								screenWidth / 2, screenHeight / 2 - 57 + (i - 34) * 16, Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g,
								helpLines[i], screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 34) * 16, Graphics.LEFT | Graphics.TOP);
					}
			}
			g.translate(0, -3);
			// The page arrows are clipped to screenWidth by canvasHeight, not to the screen.
			g.setClip(0, 0, screenWidth, canvasHeight);
			// page arrows in the bottom corners
			g.setColor(65280);
			g.drawLine(2, screenHeight -5, 7, screenHeight - 8);
			g.drawLine(2, screenHeight - 5, 7, screenHeight - 2);
			g.drawLine(7, screenHeight - 2, 7, screenHeight - 8);
			g.drawLine(screenWidth - 2, screenHeight - 5, screenWidth - 7, screenHeight - 8);
			g.drawLine(screenWidth - 2, screenHeight - 5, screenWidth - 7, screenHeight - 2);
			g.drawLine(screenWidth - 7, screenHeight - 2, screenWidth - 7, screenHeight - 8);
			break;
		case 76:
			drawMap(g);
			g.setColor(16777215);
			g.drawString("客服电话", screenWidth / 2, 19, Graphics.HCENTER | Graphics.TOP);
			g.drawString("000-00000000", screenWidth / 2, 31, Graphics.HCENTER | Graphics.TOP);
			g.drawString("电子邮件", screenWidth / 2, 42, Graphics.HCENTER | Graphics.TOP);
			g.drawString("support@publisher.example", screenWidth / 2, 54, Graphics.HCENTER | Graphics.TOP);
			g.drawString("公司主页", screenWidth / 2, 65, Graphics.HCENTER | Graphics.TOP);
			g.drawString("www.publisher.example", screenWidth / 2, 77, Graphics.HCENTER | Graphics.TOP);
			drawOutlinedText(g,
					"Studio", 14, 90, 16777215, 16711680,20, font);
			drawOutlinedText(g,
					"（示例发行）", 54, 90, 0, 16777215,20, font);
			break;
		case 77:
			drawStatusPanel(g);
			break;
		case 75:
			drawMap(g);
			drawShadowText(g, "- 设置  -", screenWidth / 2, screenHeight / 2 - 40, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "声音", screenWidth / 2 - 50, screenHeight / 2 - 5 - 5, Graphics.LEFT | Graphics.TOP);
			drawShadowText(g, "游戏速度", 8, screenHeight / 2 + 25, Graphics.LEFT | Graphics.TOP);
			if (settingsRow ==0) {
				// The arrows change shape every two ticks. settingsRow 0 puts them on the sound row;
				// any other value puts them on the speed row.
				if (animTick % 4 <2)
					drawShadowText(g, "<    >", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, Graphics.HCENTER | Graphics.TOP);
				else
					drawShadowText(g, "<<    >>", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, Graphics.HCENTER | Graphics.TOP);
			}
			else if (animTick % 4 <2)
				drawShadowText(g, "<    >", screenWidth / 2 + 25, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
			else {
				drawShadowText(g, "<<    >>", screenWidth / 2 + 25, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
			}
			if (getVolume()>0) {
				drawShadowText(g, "开", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawShadowText(g, "关", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, Graphics.HCENTER | Graphics.TOP);
			}
			// gameSpeed shows slow for 0, normal for 1 and fast for any other value; it starts
			// at 2.
			if (gameSpeed ==0)
				drawShadowText(g, "慢", screenWidth / 2 + 25, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
			else if (gameSpeed ==1)
				drawShadowText(g, "普通", screenWidth / 2 + 25, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
			else {
				drawShadowText(g, "快", screenWidth / 2 + 25, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.TOP);
			}
			break;
		case 78:
			// Inventory: the equipped slots sit at fixed points inside uiImage, and the 12 bag
			// slots form a 3-column, 4-row grid on the right. The selected item bobs by one pixel.
			int rowHeight = (screenHeight - 12) / 6;
			byte[] arrayX = {7, 27, 30, 6};
			byte[] arrayY = {27, 37, 67, 60};
			drawMap(g);
			g.drawImage(uiImage, 5, 8, 0);
			// slots -4..-1 are the equipped items, 0..11 the inventory grid
			int i = -4;
			while (i < 12) {
				if (i >= 0) {
					int x = screenWidth - 62 + i / 4 * 20;
					int y = 5 + i % 4 * 22;
					g.setColor(109, 111, 149);
					g.fillRect(x, y, 16, 16);
					if (selectedSlot ==i)
						g.setColor(0, 151, 222);
					else {
						g.setColor(35, 23, 61);
					}
					g.drawRect(x - 1, y-1 , 17, 17);
					g.setColor(25, 33, 78);
					g.drawLine(x - 2, y - 2, x + 16, y - 2);
					g.drawLine(x - 2, y - 2, x - 2, y + 16);
					g.setColor(73, 116, 151);
					g.drawLine(x + 16 + 1, y + 16 + 1, x - 1, y + 16 + 1);
					g.drawLine(x + 16 + 1, y + 16 + 1, x + 16 + 1, y - 1);
				} else if (selectedSlot == i) {
					g.setColor(255, 255, 255);
					g.drawRect(arrayX[i + 4] - 1, arrayY[i + 4] - 1, 17, 17);
				}
				if (saveData[24 + i * 3] > 0) {
					if (i >= 0)
						drawTile(g, screenWidth - 62 + i / 4 * 20, 5 + i % 4 * 22 + (
								selectedSlot == i ? animTick % 2 - 1 : 0),saveData[24 + i * 3],saveData[24 + i * 3 + 2]);
					else {
						drawTile(g,arrayX[(i + 4)], arrayY[(i + 4)] + (
								selectedSlot == i ? animTick % 2 - 1 : 0),saveData[24 + i * 3],saveData[24 + i * 3 + 2]);
					}
				}

				i++;
			}
			if ((hintPending) && (saveData[24 + selectedSlot * 3] > 0)) {
				// Each slot is three bytes starting at saveData[24 + slot*3]: the item id, the
				// upgrade level, and a byte also passed to drawTile. Slots -4..11 cover bytes
				// 12..59. itemKinds maps ids 33..41 to 4..7, so attackOffsets and bonusTable
				// (33 entries) are only read here for ids below 33.
				if (itemKinds[saveData[24 + selectedSlot * 3]] == 1) {
					// Weapon hint: bonusTable dice of attackOffsets + upgrade sides. Weapon 5 at
					// +1 shows 1 to (3 + 1) * 1 = 4.
					attackValue = bonusTable[saveData[24 + selectedSlot * 3]];
					attackMax = ((attackOffsets[saveData[24 + selectedSlot * 3]]
							+ saveData[25 + selectedSlot * 3]) * attackValue);
					String str = saveData[24 + selectedSlot * 3] >= 5
							&& saveData[24 + selectedSlot * 3] < 33
							&& saveData[25 + selectedSlot * 3] > 0 ? "+"
							+ saveData[25 + selectedSlot * 3] : "";
					hintLine1 = str + itemLabels[saveData[24 + selectedSlot * 3]];
					hintLine2 = "攻击 : " + attackValue + " - " + attackMax;
				} else if (itemKinds[saveData[24 + selectedSlot * 3]] ==2) {
					String str = saveData[24 + selectedSlot * 3] >= 5
							&& saveData[24 + selectedSlot * 3] < 33
							&& saveData[25 + selectedSlot * 3] > 0 ? "+"
							+ saveData[25 + selectedSlot * 3] : "";
					hintLine1 = str + itemLabels[saveData[24 + selectedSlot * 3]];
					// Armour and shoes show their defense, plus the stat bonus while their ext
					// byte is 1.
					if ((saveData[26 + selectedSlot * 3] ==1) && (bonusTable[saveData[24 + selectedSlot * 3]] != 0))
						hintLine2 = "防御 : " + attackOffsets[saveData[24 + selectedSlot * 3]]
								+ " 体力 + " + bonusTable[saveData[24 + selectedSlot * 3]];
					else {
						hintLine2 = "防御 : " + attackOffsets[saveData[24 + selectedSlot * 3]];
					}
				} else if (itemKinds[saveData[24 + selectedSlot * 3]] == 3) {
					String str = saveData[24 + selectedSlot * 3] >= 5
							&& saveData[24 + selectedSlot * 3] < 33
							&& saveData[25 + selectedSlot * 3] > 0 ? "+"
							+ saveData[25 + selectedSlot * 3] : "";
					hintLine1 = str + itemLabels[saveData[24 + selectedSlot * 3]];
					if ((saveData[26 + selectedSlot * 3] ==1) && (bonusTable[saveData[24 + selectedSlot * 3]] != 0))
						hintLine2 = "防御 : " + attackOffsets[saveData[24 + selectedSlot * 3]] +
								" 敏捷 + " + bonusTable[saveData[24 + selectedSlot * 3]];
					else {
						hintLine2 = "防御 : " + attackOffsets[saveData[24 + selectedSlot * 3]];
					}
				} else {
					String str = saveData[24 + selectedSlot * 3] >= 5 &&
							saveData[24 + selectedSlot * 3] < 33 && saveData[25 + selectedSlot * 3] > 0 ? "+"
							+ saveData[25 + selectedSlot * 3] : "";
					message = str + itemLabels[saveData[24 + selectedSlot * 3]];
				}
				
				// The hint text is built once per request, and clearing hintPending keeps later repaints
				// from rebuilding it.
				hintPending = false;
			}
			drawMessageBox(g, 0, screenHeight - 23, 0, 17);
			break;
		case 111:
			// Same formula as enterState uses for bonusScore, recomputed on each paint from the
			// current save.
			int score = (saveData[9] - 1) * 381 + saveData[61] * 157 +
					stats[20] / 99 + 385 - 198 + 396 - 202;
			if (saveData[0] != 0)
				score += score * 30 / 100;
			rowHeight = (screenHeight - 12) / 6;
			arrayX = new byte[] {7, 27, 30, 6};
			// The same equipped-slot points as the inventory, 20 pixels lower, under a uiImage
			// drawn 20 pixels lower.
			arrayY = new byte[] {47, 57, 87, 80};
			drawMap(g);
			drawShadowText(g, "- 分数 -", screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(uiImage, 5, 28, 0);
			g.setColor(16777215);
			g.drawString("玩家", screenWidth / 2 + 25, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);
			g.drawString(score+"", screenWidth / 2 + 25, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			for (i = -4; i < 0; i++) {
				if (saveData[24 + i * 3] > 0)
					drawTile(g,arrayX[(i + 4)],arrayY[(i + 4)] + (
							selectedSlot == i ? animTick % 2 - 1 : 0), saveData[24 + i * 3],saveData[24 + i * 3 + 2]);
			}
			break;
		case 82:
			message = null;
			drawMessageBox(g, 8, 20, screenWidth - 16, screenHeight -16);
			drawShadowText(g, "博伊莫斯的", screenWidth / 2,screenHeight / 2 - 30, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "野心跟", screenWidth / 2,screenHeight / 2 - 30 + 17, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "黑暗之心一起",screenWidth / 2, screenHeight / 2 - 30 + 34, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "消失了...", screenWidth / 2, screenHeight / 2 - 30 + 51, Graphics.HCENTER | Graphics.TOP);
			break;
		case 81:
			drawMessageBox(g, 0, screenHeight / 2 - 17,screenWidth, 30);
			g.drawString("当前宠物", screenWidth / 2, screenHeight / 2 - 17, Graphics.HCENTER | Graphics.TOP);
			g.drawString("将要消失", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			break;
		case 1:
			// Tiles tile 20 over the whole canvas, including the bar area, one clipped cell at a
			// time.
			for (i = 0; i < screenWidth; i += 16)
				for (int j = 0; j < canvasHeight; j += 16) {
					g.setClip(i, j, 16, 16);
					g.drawImage(tileImages[20], i,j, 0);
				}
			g.setClip(0, 0, screenWidth, canvasHeight);
			g.drawImage(titleImages[2], screenWidth, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			g.drawImage(titleImages[3], 0, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(titleImages[0], screenWidth / 2 + 3, 1, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(titleImages[1], screenWidth / 2, 45, Graphics.HCENTER | Graphics.BOTTOM);
			break;
		case 94:
		case 93:
			drawMessageBox(g, 0, screenHeight - 32, screenWidth, 17);
			break;
		case 80:
			
				// Raised for the whole frame so runLoop waits until the map is drawn.
				drawing = true;
				if (actionDone) {
					actionDone = false;
				}
				// Any text on screen forces a full redraw, so the box is drawn over fresh cells.
				if(message!=null||hintLine1!=null||hintLine2!=null||messageText!=null){
					exitRequested=true;
				}
				if (exitRequested) {
					for (i = 0; i < mapRows; i++)
						for (int j = 0; j < mapCols; j++) {
							drawnMap[i][j] = mapData[i][j];
							byte tile = mapData[i][j];
							// Standing on stairs (5 to 8) or code 10 sets the tile label shown
							// below.
							if ((cursorX == j) && (cursorY == i)) {
								if ((tile > 4) && (tile < 9))
									messageText = "台阶";
								else if (tile ==10) {
									messageText = "祭坛";
								}
							}
							drawCell(g, j << 4, i << 4, tile);
						}
				} else {
					// only redraw cells that changed or were marked dirty (100)
					for (i = 0; i < mapRows; i++)
						for (int j = 0; j < mapCols; j++) {
							// Partial redraw: only cells whose code changed since the last frame,
							// or that were marked 100, are drawn again.
							if ((drawnMap[i][j] != mapData[i][j]) || (drawnMap[i][j] ==100)) {
								drawnMap[i][j] = mapData[i][j];
								byte tile = mapData[i][j];
								if ((cursorX == j) && (cursorY == i)) {
									if ((tile > 4) && (tile < 9))
										messageText = "台阶";
									else if (tile ==10) {
										messageText = "祭坛";
									}
								}
								drawCell(g, j << 4, i << 4, tile);
							}
						}
				}
				drawItems(g);
				drawSprites(g);
				g.setClip(0, 0, screenWidth, screenHeight);
				int x = cursorX << 4;
				int y = cursorY << 4;
				// The hero's cell is redrawn before the hero, since the cell loop may have skipped
				// it.
				drawCell(g, x, y, mapData[cursorY][cursorX]);
				drawPlayer(g, x, y);
				if (heroDamageHigh !=0)
					drawNumber(g, x + 8, y, heroDamageHigh, 2);
				if (heroDamageMid !=0)
					drawNumber(g, x + 8, y + 1, heroDamageMid,2);
				if (heroDamageLow !=0)
					drawNumber(g, x + 8, y + 2, heroDamageLow, 2);
				// shift the floating numbers one frame along
				heroDamageHigh = heroDamageMid;
				heroDamageMid = heroDamageLow;
				heroDamageLow = heroDamageNew;
				heroDamageNew = 0;
				drawStatusBars(g);
				// The text in the top left covers view row 1. Marking those cells 100 makes the
				// next frame wipe it.
				if (battleResult ==1) {
					drawShadowText(g, "第" + (saveData[1] + 1) + "层",2, 17,
							Graphics.TOP | Graphics.LEFT);
					drawnMap[1][0] = 100;
					drawnMap[1][1] = 100;
					drawnMap[1][2] = 100;
				} else if (battleResult ==2) {
					drawShadowText(g, stats[20] + "枚",
							2, 17, Graphics.TOP | Graphics.LEFT);
					drawnMap[1][0] = 100;
					drawnMap[1][1] = 100;
					drawnMap[1][2] = 100;
					drawnMap[1][3] = 100;
				}
				if (announce !=null) {
					// Item 36 gets a large centred box with four lines of text. Other items get a
					// one-line banner across view row 1, which is then marked for repaint.
					if (eventId != 36) {
						g.setColor(61, 56, 88);
						g.fillRect( (screenWidth - 118) / 2 + 3, 16, 114, 15);
						g.setColor(16777215);
						g.drawRect( (screenWidth - 118) / 2 + 2, 16, 114, 15);
						if (eventId ==0) {
							if (eventState ==0)
								drawTile(g, (screenWidth - 115) / 2 + 5, 12, eventId,eventState);
							else {
								drawTile(g, (screenWidth - 115) / 2 + 5, 16, eventId,eventState);
							}
						}
						else drawTile(g, (screenWidth - 115) / 2 + 5, 16, eventId,eventState);
						g.drawString(announce,screenWidth / 2 + 10, 18, Graphics.TOP | Graphics.HCENTER);
						for (i = 0; i < mapCols; i++)
							drawnMap[1][i] = 100;
					} else {
						g.setColor(61, 56, 88);
						g.fillRect( (screenWidth - 115) / 2 + 2, screenHeight / 2 - 45, 111, 90);
						g.setColor(16777215);
						g.drawRect( (screenWidth - 115) / 2 + 1, screenHeight / 2 - 45, 111, 90);
						drawTile(g, (screenWidth - 115) / 2 + 10, screenHeight / 2 - 40,
								eventId, eventState);
						g.drawString(announce, screenWidth / 2 + 10, screenHeight / 2 - 40,Graphics.TOP | Graphics.HCENTER);
						drawShadowText(g, "『只有将黑暗之",
								screenWidth / 2, screenHeight / 2 - 30 + 10, Graphics.HCENTER | Graphics.TOP);
						drawShadowText(g, "心献给祭坛，才",
								screenWidth / 2, screenHeight / 2 - 30 + 16 + 10, Graphics.HCENTER | Graphics.TOP);
						drawShadowText(g, "能永远去除邪恶",
								screenWidth / 2, screenHeight / 2 - 30 + 10 + 32, Graphics.HCENTER | Graphics.TOP);
						drawShadowText(g, "力量...』",
								screenWidth / 2, screenHeight / 2 - 30 + 10 + 48, Graphics.HCENTER | Graphics.TOP);

						exitRequested = true;
					}
				}
				if ((announce ==null) || (eventId != 36)) {
					// The message, or else the tile label, is drawn at y 96 across view row 6, and
					// the row is marked for repaint.
					if (message !=null) {
						int n = message.length() * 15 + 10;
						if (n > screenWidth)
							n = screenWidth;
						int x2 = (screenWidth - n) / 2;
						g.setColor(61, 56, 88);
						g.fillRect( x2 + 2, 96,n - 4, 15);
						g.setColor(16777215);
						g.drawRect( x2 + 1, 96,n - 4, 15);
						g.setFont(font);
						g.drawString(message, screenWidth / 2, 98, Graphics.TOP | Graphics.HCENTER);
						for (i = 0; i < mapCols; i++)
							drawnMap[6][i] = 100;
					} else if (messageText !=null) {
						int n =messageText.length() * 15 + 10;
						if (n > screenWidth)
							n = screenWidth;
						int x3 = (screenWidth - n) / 2;
						g.setColor(61, 56, 88);
						g.fillRect( x3 + 2, 96, n - 4, 20);
						g.setColor(16777215);
						g.drawRect( x3 + 1, 96, n - 4, 20);
						g.drawString(messageText,screenWidth / 2, 98, Graphics.TOP | Graphics.HCENTER);
						for (i = 0; i < mapCols; i++)
							drawnMap[6][i] = 100;
					}
				}
				drawing = false;

			
			break;
		case 79:
			// Each paint draws two black lines at the middle of the hero row plus and minus
			// flashOffset, moving 1 pixel inward twice. Since nothing clears them, the screen
			// fills in from the edges.
			g.setColor(0, 0, 0);
			g.drawLine(0, cursorY * 16 + 8 - flashOffset, screenWidth, cursorY * 16 + 8 - flashOffset);
			g.drawLine(0, cursorY * 16 + 8 + flashOffset, screenWidth, cursorY * 16 + 8 + flashOffset);
			flashOffset -= 1;
			g.drawLine(0, cursorY * 16 + 8 - flashOffset, screenWidth, cursorY * 16 + 8 - flashOffset);
			g.drawLine(0, cursorY * 16 + 8 + flashOffset, screenWidth, cursorY * 16 + 8 + flashOffset);
			flashOffset -= 1;
			break;
		case 86:
			drawHelp(g);
			break;
		case 84:
			drawMap(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Pause menu over the backdrop. The selected row is drawn white on black, and the
			// sound row shows on or off at x 48.
			drawMessageBox(g, 0, screenHeight - 61, 96, 82);
			for (i = 0; i < 4; i++) {
				if (gameOverStep ==i)
					drawOutlinedText(g, pauseMenuLabels[i], 10, screenHeight - 60 + 15 * i, 16777215, 0);
				else {
					drawOutlinedText(g, pauseMenuLabels[i], 10, screenHeight - 60 + 15 * i, 0, 16777215);
				}
			}
			drawOutlinedText(g, "<<" + (getVolume()>0 ? "开" : "关") + ">>", 48,screenHeight - 60 + 30, 0, 16777215);
			g.setColor(0, 0, 0);
			break;
		case 85:
			drawCredits(g);
			// Once the story has ended or been skipped, a black initialising screen covers the
			// scroll until the new game starts.
			if (finished) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("正在初始化...", screenWidth / 2, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		case 101:
			message = null;
			drawMessageBox(g, 0, 1, screenWidth, screenHeight);
			g.drawString("游戏结束，", 18, 20, 0);
			g.drawString("返回到标题", 18, 33, 0);
			g.drawString("界面", 18, 46, 0);
			break;
		case 100:
			drawMessageBox(g, 0, 1, screenWidth, screenHeight);
			g.drawString("保存资料后，", 18, 20, 0);
			g.drawString("结束游戏。", 18, 33, 0);
		}
		// The title bar is drawn over every state except 2 and 67, and only while leftSoftKey is nonzero.
		if ((state != 2) && (state != 67)){
			if(leftSoftKey!=0)
				drawTitleBar(g, leftSoftKey, rightSoftKey);
		}
	}
  private byte[] keyBuffer = new byte[5];

  /**
   * Recomputes the equipment bonuses, defense and saveData[8] from the equipped triples and the
   * item-37 data. Call it after any change to saveData bytes 12-23 or 60-63.
   */
  private void updateBonuses() {
    this.attack = 0;
    this.armorBonus = 0;
    this.agilityBonus = 0;
    this.accessoryBonus = 0;
    this.saveData[8] = 0;
    // Accessory 35 adds its upgrade + ext * 3 to attack. Accessory 33 puts the same amount into
    // saveData[8].
    if (this.saveData[21] == 35) {
      this.attack = (byte) (this.saveData[22] + this.saveData[23] * 3);
    }

    if (this.saveData[21] == 33) {
      this.saveData[8] = (byte) (this.saveData[22] + this.saveData[23] * 3);
    }

    // Armour 21 (defense 1) at +2 with shoes 29 (defense 1) at +0 gives 1 + 2 + 1 + 0 = 4.
    this.heroDefense = attackOffsets[this.saveData[15]] + this.saveData[16] + attackOffsets[this.saveData[18]] + this.saveData[19];
    // Each of armour, shoes and weapon with ext 1 adds one to saveData[8]. Armour and shoes also
    // give their bonusTable value.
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

    // saveData[62] chooses where saveData[63] goes: 0 to attack, 1 to vitality, 2 to agility, 3 to
    // intelligence, 4 to defense. Through the modulo tests, 5 goes to attack, vitality, agility
    // and intelligence together.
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

      if (this.saveData[62] == 3 || this.saveData[62] == 5) {
        this.accessoryBonus = (byte) (this.accessoryBonus + this.saveData[63]);
      }

      if (this.saveData[62] == 4) {
        this.heroDefense += this.saveData[63];
      }
    }

    // Weapon effects 4 to 7 pick bgImage rows 1 to 4.
    if (statusTable[this.saveData[12]] >= 4 && statusTable[this.saveData[12]] <= 7) {
      this.bonusLevel = (byte) (statusTable[this.saveData[12]] - 3);
    } else {
      this.bonusLevel = 0;
    }

  }

  /**
   * Status screen: the level, defense, stats[20] count, the four attributes with their bonuses,
   * hit points and experience. Below them are the item-37 icon, level and bonus, with vertical
   * bars for its experience and, from level 5, its charge.
   */
  private void drawStatusPanel(Graphics graphics) {
    int i = (this.screenHeight - 12) / 7;
    int i1 = 3;
    String[] array = new String[]{"力量", "体力", "敏捷", "智力", "防御", "所有状态"};
    // Recomputed here because saveData[61] may have changed since expNeeded was last set. The
    // experience bar below divides by it.
    this.expNeeded = 7 * this.saveData[61] * this.saveData[61] + 3 * this.saveData[61] + 28;
    this.expNeeded = this.expNeeded * this.saveData[61] * (this.saveData[61] + 3) / 7 + this.saveData[61] * 5 + 24;
    this.drawMap(graphics);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(4, 3, 22, 22);
    this.animFrame = 0;
    this.drawPlayer(graphics, 8, 3 + 4);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.drawString("等级" + this.saveData[9], 30, 3 + i * 0, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("防御" + this.heroDefense, this.screenWidth, 3 + i * 0, Graphics.RIGHT | Graphics.TOP);
    graphics.drawString("金币  " + this.stats[20] + "枚", 30, 3 + i * 1, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("力量" + this.saveData[4] + "+" + this.attack, 0, 3 + (i << 1), Graphics.LEFT | Graphics.TOP);
    graphics.drawString("体力" + this.saveData[6] + "+" + this.armorBonus, this.screenWidth, 3 + (i << 1), Graphics.RIGHT | Graphics.TOP);
    graphics.drawString("敏捷" + this.saveData[5] + "+" + this.agilityBonus, 0, 3 + i * 3, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("智力" + this.saveData[7] + "+" + this.accessoryBonus, this.screenWidth, 3 + i * 3, Graphics.RIGHT | Graphics.TOP);
    graphics.drawString("生命", 0, 3 + (i << 2), Graphics.LEFT | Graphics.TOP);
    graphics.drawString("经验", 0, 3 + i * 5, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("" + this.stats[19] + '/' + this.stats[18], 30, 3 + 4 * i, Graphics.LEFT | Graphics.TOP);
    graphics.drawString("" + this.stats[17] + '/' + this.heroExpNeeded, 30, 3 + 5 * i, Graphics.LEFT | Graphics.TOP);
    graphics.drawRect(4, 3 + 6 * i, 22, 22);
    if (this.saveData[61] == 0) {
      this.drawTile(graphics, 8, 4 + i1 + 6 * i, 37, (byte) 0);
    } else if (this.saveData[61] > 0) {
      this.setClipRect(graphics, 8, 4 + i1 + i * 6, 16, 16);
      // The icon column comes from saveData[60]. From level 5 on, the icon comes from the row
      // above.
      graphics.drawImage(this.battleImage, 8 - this.saveData[60] * 16, 4 + i1 + 6 * i - (this.saveData[61] > 4 ? 16 : 0), 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.drawString("等级  " + this.saveData[61], this.screenWidth / 2 + 17, i1 + i * 6 - 2, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("" + array[this.saveData[62]] + " +" + this.saveData[63], this.screenWidth / 2 + 17, i1 + i * 7 - 2, Graphics.TOP | Graphics.HCENTER);
    } else if (this.saveData[61] < 0) {
      graphics.setColor(16777215);
      graphics.drawString("暂无宠物", 30, i1 + 6 * i + 22, Graphics.LEFT | Graphics.BOTTOM);
    }

    if (this.saveData[61] >= 0) {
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
      // The charge bar is 21 pixels at 100, so a charge of 50 fills 10 pixels.
      graphics.fillRect(34, 1 + i1 + i * 6 + 21 - 21 * this.saveData[11] / 100, 2, 21 * this.saveData[11] / 100);
    }

  }

  /**
   * Rolls agility 12 to 17 and vitality 10 to 17. Strength 10 to 17 is rerolled until it differs
   * from agility, and intelligence until it differs from both.
   */
  private void rollAttributes() {
    this.saveData[5] = (byte) (this.randomInt(6) + 12);
    this.saveData[6] = (byte) (this.randomInt(8) + 10);

    do {
      this.saveData[4] = (byte) (this.randomInt(8) + 10);
    } while (this.saveData[4] == this.saveData[5]);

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

  /**
   * Returns a value from 0 to i - 1, or 0 when i is 0.
   */
  private int randomInt(int i) {
    return i == 0 ? 0 : Math.abs(this.random.nextInt()) % i;
  }

  /**
   * Loads "/name.png". If that fails, the application exits.
   */
  private Image loadImage(String s) {
    Image image = null;

    try {
      image = Image.createImage('/' + s + ".png");
    } catch (Exception exception) {
      this.exitGame();
    }

    return image;
  }

  /**
   * Reads a five-byte ASCII decimal length and then that many image bytes: a header of "00512"
   * reads 512 bytes. It returns null on any error, and the stream is then out of step for later
   * images.
   */
  public Image readImage(InputStream inputstream) {
    int i;
    try {
      readAll(inputstream, this.keyBuffer);
      i = Integer.parseInt(new String(this.keyBuffer));
      this.buffer = new byte[i];
      readAll(inputstream, this.buffer);
      return Image.createImage(this.buffer, 0, i);
    } catch (Exception exception) {
      return null;
    }
  }

  // One read may return fewer bytes than asked for, so this reads until the buffer is full or the
  // stream ends.
  private static void readAll(InputStream inputstream, byte[] abyte0) throws IOException {
    int i = 0;
    int j;
    while (i < abyte0.length && (j = inputstream.read(abyte0, i, abyte0.length - i)) > 0) {
      i += j;
    }
  }

  private void setClipRect(Graphics graphics, int i, int j, int k, int l) {
    graphics.setClip(i, j, k, l);
  }

  /**
   * Draws text with a dark four-way shadow, then in white, using the given anchor.
   */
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

  /**
   * Like the eight-way version but with four offsets, anchored at the top left, and with no clip
   * change.
   */
  private void drawOutlinedText(Graphics graphics, String s, int i, int j, int k, int l) {
    graphics.setFont(this.font);
    graphics.setColor(k);
    graphics.drawString(s, i - 1, j, Graphics.LEFT | Graphics.TOP);
    graphics.drawString(s, i + 1, j, Graphics.LEFT | Graphics.TOP);
    graphics.drawString(s, i, j - 1, Graphics.LEFT | Graphics.TOP);
    graphics.drawString(s, i, j + 1, Graphics.LEFT | Graphics.TOP);
    graphics.setColor(l);
    graphics.drawString(s, i, j, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws the bottom 13-pixel bar with the left and right soft-key labels. The clip is widened
   * past screenHeight first.
   */
  private void drawTitleBar(Graphics graphics, int i, int j) {
    graphics.setClip(0, 0, this.screenWidth, this.canvasHeight + 16);
    graphics.setColor(0);
    graphics.fillRect(0, this.canvasHeight - 13, this.screenWidth, 13);
    graphics.setColor(16777215);
    graphics.drawRect(0, this.canvasHeight - 13, this.screenWidth - 1, 13);
    graphics.setFont(this.font);
    graphics.drawString(menuLabels[i], 3, this.canvasHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
    graphics.drawString(menuLabels[j], this.screenWidth - 3, this.canvasHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
  }

  /**
   * Draws lineCount lines of storyText, 15 pixels apart from defaultY, coloured brighter toward
   * the middle of the screen. It then moves them up by defaultSpeed and sets finished once the
   * last line is above -15. On a 115-pixel screen at speed 8 this takes about 255 paints.
   */
  private void drawCredits(Graphics graphics) {
    this.drawing = true;
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    int i = -1;

    // Each line of the text ends with '&'; lines fade out towards the screen edges
    for (int j = 0; j < this.lineCount; ++j) {
      // Bright green between 20% and 70% of the screen height, mid green between 10% and 84%, and
      // dark green elsewhere.
      int k = this.defaultY + j * 15;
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

      this.finished = false;
      graphics.setColor(l);
      String s = this.storyText;
      // Each line runs from just after the previous '&' up to the next one, so storyText needs at
      // least lineCount separators.
      int i1 = i + 1;
      i = this.storyText.indexOf("&", i1);
      graphics.drawString(s.substring(i1, i), this.screenWidth / 2 - 5, k, Graphics.HCENTER | Graphics.TOP);
    }

    graphics.setColor(16777215);
    graphics.drawString("按", this.screenWidth - 1, this.screenHeight - 50, Graphics.RIGHT | Graphics.BOTTOM);
    graphics.drawString("#", this.screenWidth - 3, this.screenHeight - 35, Graphics.RIGHT | Graphics.BOTTOM);
    if (this.defaultSpeed != 0) {
      graphics.drawString("暂", this.screenWidth - 1, this.screenHeight - 20, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.drawString("停", this.screenWidth - 1, this.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    } else {
      graphics.drawString("继", this.screenWidth - 1, this.screenHeight - 20, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.drawString("续", this.screenWidth - 1, this.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    this.defaultY -= this.defaultSpeed;
    if (this.defaultY + this.lineCount * 15 < -15) {
      this.finished = true;
    }

    this.drawing = false;
  }

  /**
   * Draws each '&'-separated piece 17 pixels below the last. For "a&b" it draws "a", then "b", and
   * stops when indexOf returns -1 and l wraps back to 0.
   */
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

  /**
   * l = 0 draws greyed text on a lighter shadow. Any other value draws white on dark.
   */
  private void drawTextWithShadow(Graphics graphics, String s, int i, int j, int k, int l) {
    graphics.setFont(this.font);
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

  /**
   * Same scroll as drawCredits, but for endingText, helpLineCount and helpScrollY. It sets
   * helpFinished when done, and both scrolls share defaultSpeed.
   */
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
      graphics.drawString(s.substring(i1, i), this.screenWidth / 2 - 5, k, Graphics.HCENTER | Graphics.TOP);
    }

    graphics.setColor(16777215);
    graphics.drawString("按", this.screenWidth - 1, this.screenHeight - 50, Graphics.RIGHT | Graphics.BOTTOM);
    graphics.drawString("#", this.screenWidth - 3, this.screenHeight - 35, Graphics.RIGHT | Graphics.BOTTOM);
    if (this.defaultSpeed != 0) {
      graphics.drawString("暂", this.screenWidth - 1, this.screenHeight - 20, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.drawString("停", this.screenWidth - 1, this.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    } else {
      graphics.drawString("继", this.screenWidth - 1, this.screenHeight - 20, Graphics.RIGHT | Graphics.BOTTOM);
      graphics.drawString("续", this.screenWidth - 1, this.screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
    }

    this.helpScrollY -= this.defaultSpeed;
    if (this.helpScrollY + this.helpLineCount * 15 < -15) {
      this.helpFinished = true;
    }

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    this.drawing = false;
  }

  /**
   * true loads all 26 monster images from mon.dat, which are stored back to back. false frees them
   * for the menu.
   */
  private void loadMonImages(boolean flag) {
    if (flag) {
      this.imageOffset = 0;

      try {
        this.resourceStream = this.getClass().getResourceAsStream("/mon.dat");
        // The 26 lengths in monsterImageSizes must together fit in this buffer. An exception leaves the
        // remaining images null.
        byte[] abyte0 = new byte[9797];
        readAll(this.resourceStream, abyte0);
        this.resourceStream.close();

        // The images are stored back to back; each entry gives one image's byte length
        for (int i = 0; i < 26; ++i) {
          this.monsterImages[i] = Image.createImage(abyte0, this.imageOffset, this.monsterImageSizes[i]);
          this.imageOffset += this.monsterImageSizes[i];
        }
      } catch (Exception exception) {
        ;
      }

    } else {
      for (int j = 0; j < 26; ++j) {
        this.monsterImages[j] = null;
      }

      System.gc();
    }
  }

  protected void showNotify() {
  }

  /**
   * Called when the canvas is hidden. During play the pause menu opens, on the title aborted is
   * set, and the scrolling texts are paused.
   */
  protected void hideNotify() {
    if (this.midlet != null) {
      this.requestExit();
    }

    if (this.state == 80) {
      this.message = null;
      this.nextState = 80;
      this.enterState(84);
    }

    if (this.state == 1) {
      this.aborted = true;
    }

    if (this.state == 85 || this.state == 86) {
      this.defaultSpeed = 0;
    }

  }

  /**
   * While on the map, forces a full redraw when the canvas is next painted.
   */
  public void requestExit() {
    if (this.state == 80) {
      exitRequested = true;
    }

  }

  /**
   * Whether any floor item lies at the cell. generateLevel uses it to keep stairs off items.
   */
  private boolean hasItemAt(byte col, byte row) {
    for (int i = 0; i < this.itemCount; ++i) {
      if (this.itemCol[i] == col && this.itemRow[i] == row) {
        return true;
      }
    }

    return false;
  }

  /**
   * Sale value of item i with upgrade j and ext k. The base is a quarter of itemValues, or a half
   * for ext 1. Each upgrade doubles it up to a cap and then adds a fixed amount. Id 9 at +2, ext 0
   * and saveData[8] = 2: 75, 150, 300, then 300 * 52 / 50 = 312.
   */
  private int computeValue(int i, int j, int k) {
    int l = this.itemValues[i] / (4 - 2 * k);

    for (int i1 = 0; i1 < j; ++i1) {
      if (itemKinds[i] == 1) {
        if (l < 36000) {
          l *= 2;
        } else {
          l += 36000;
        }
      } else if (itemKinds[i] == 2 || itemKinds[i] == 3) {
        if (l < 24000) {
          l *= 2;
        } else {
          l += 20000;
        }
      }
    }

    return l * (50 + this.saveData[8]) / 50;
  }

  /**
   * Stops the playing sound before it changes the level, so muting takes effect at once.
   */
  public void setVolume(int i) {
    this.stopSound();
    soundVolume = i;
  }

  /**
   * Sets the level without stopping anything. Loading settings and starting a floor use it.
   */
  public void setSoundLevel(int i) {
    soundVolume = i;
  }

  public int getVolume() {
    return soundVolume;
  }

  /**
   * Builds one Sound per name from the bundled data. The constructor's second argument is the
   * format code.
   */
  private void loadSounds() {
    for (int i = 0; i < GameScreen.soundNames.length; ++i) {
      this.sounds[i] = new Sound(readResourceBytes("/" + GameScreen.soundNames[i] + ".ott", GameScreen.soundLengths[i]), 1);
    }

  }

  /**
   * Reads exactly i bytes of a resource, or returns null if it is missing. The class of s is
   * String, and the leading '/' makes the path absolute.
   */
  protected static byte[] readResourceBytes(String s, int i) {
    byte[] abyte0 = new byte[i];

    try {
      InputStream inputstream = s.getClass().getResourceAsStream(s);
      readAll(inputstream, abyte0);
      inputstream.close();
      return abyte0;
    } catch (Exception exception) {
      return null;
    }
  }

  /**
   * Plays sound i once if the volume is on. currentSound is recorded even when muted.
   */
  private void playSound(int i) {
    try {
      if (soundVolume > 0) {
        this.sounds[i].play(1);
      }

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

  /**
   * Repaints and waits for the paint to finish.
   */
  public void refresh() {
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * Packs ints little-endian into record i. If the store or record is missing, it creates the
   * store and adds copies until the id exists; on a fresh store, i = 2 adds records 1 and 2. In
   * that case it returns false even though the data was written.
   */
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

  /**
   * Reads record i back into ai using the same little-endian layout as saveStats.
   */
  public boolean loadStats(int[] ai, int i) {
    int j = ai.length;
    if (j <= 0) {
      return false;
    } else {
      try {
        recordStore = RecordStore.openRecordStore(saveStoreName, false);
        byte[] abyte0 = recordStore.getRecord(i);
        recordStore.closeRecordStore();

        for (int k = 0; k < j; ++k) {
          ai[k] = this.unpackInt(abyte0, 4 * k);
        }

        System.gc();
        return true;
      } catch (RecordStoreException recordstoreexception) {
        // getRecord may fail after the store was opened, so it is closed again
        try {
          recordStore.closeRecordStore();
        } catch (Exception exception) {
          ;
        }

        return false;
      }
    }
  }

  // Little-endian: lowest byte first
  private void packInt(int i, byte[] abyte0, int j) {
    for (int k = 0; k < 4; ++k) {
      abyte0[j] = (byte) (i & 255);
      i >>= 8;
      ++j;
    }

  }

  /**
   * Reads bytes i + 3 down to i, the reverse of packInt: the bytes 04 03 02 01 give 0x01020304.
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

  /**
   * Writes the bytes to record i, using the same create-and-fill path as saveStats when the store
   * or record is missing.
   */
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

  /**
   * Copies the first abyte0.length bytes of record i into abyte0. It returns false if the store or
   * record is missing, leaving abyte0 as it was.
   */
  public boolean loadRecord(byte[] abyte0, int i) {
    int j = abyte0.length;
    if (j <= 0) {
      return false;
    } else {
      try {
        recordStore = RecordStore.openRecordStore(saveStoreName, false);
        byte[] abyte1 = recordStore.getRecord(i);
        recordStore.closeRecordStore();

        for (int k = 0; k < j; ++k) {
          abyte0[k] = abyte1[k];
        }

        System.gc();
        return true;
      } catch (RecordStoreException recordstoreexception) {
        // getRecord may fail after the store was opened, so it is closed again
        try {
          recordStore.closeRecordStore();
        } catch (Exception exception) {
          ;
        }

        return false;
      }
    }
  }
}
