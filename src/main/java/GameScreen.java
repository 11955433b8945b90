import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas, from the Nokia UI API, draws over the whole display with no command area. Runnable
 * lets an instance run as the body of a thread.
 */
public class GameScreen extends FullCanvas implements Runnable {
	private int level;
	private boolean paused = false;

	private int mapCols = 8;
	private int mapRows = 9;
	private int cursorX = 3;
    private int marginRight = 4;
    private int cursorY = 4;

    private int frameDelay = 4;

	Midlet midlet;

    private int keyCode;

	private int lives;

	private int menuIndex = 0;
	private byte selectedSlot;

	/**
	 * menuLength must not exceed the length of menuItems, which is 5, or indexing past it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] menuItems = new String[5];
	private int menuLength = 5;

	private int attackValue;
	private int cursorY2;

	private String hintLine1;
	private String hintLine2;
	private String messageText;

    private int bgHeight;
   private int mapY;
    private int mapWidth;

	private int actionType;

	private boolean actionDone = false;
    private boolean drawing = false;
    private boolean needsRedraw = false;
    private boolean effectActive = false;
	private boolean flagX = false;

	private boolean bossOneSpawned = false;
	private boolean bossTwoSpawned = false;

	private boolean battleFlag = false;
	private boolean hasMessage = false;
	private boolean flashing = false;

	protected boolean loaded = false;
	 private int screenWidth;
	 private int screenHeight;

	private int animPhase;
	private int canvasHeight;
	private int flashOffset;

	 private int animTimer;
	private int damageTotal;

	/**
	 * These arrays are parallel: slot i in each describes the same entry, so all must stay 30
	 * long. A byte counter such as placedMonsters or aliveMonsters can hold up to 127, which
	 * covers 30.
	 */
	private int monsterFlags[] = new int[30];
	/**
	 * Byte elements hold only -128 to 127.
	 */
	private byte enemyTypes[] = new byte[30];
	private byte enemyLevels[] = new byte[30];
	private int monsterKind[] = new int[30];
	private int enemyAtk[] = new int[30];
	private int enemyDef[] = new int[30];
	private int enemySpeed[] = new int[30];
	private int monsterHp[] = new int[30];
	private int enemyY[] = new int[30];
	private int enemyFrame[] = new int[30];
	private int monsterSpeed[] = new int[30];
	private byte monsterActive[] = new byte[30];
	private int monsterTimer[] = new int[30];
	private int itemValue[] = new int[30];
	private int monsterAtk[] = new int[30];
	private int monsterDef[] = new int[30];
	private int monsterHitD[] = new int[30];
	private byte buffer30A[] = new byte[30];
	private short monsterBonus[] = new short[30];
	private byte monsterFlag[] = new byte[30];
	private byte placedMonsters;
	private byte armorId;
	/**
	 * Parallel item arrays with 30 slots. Entries of the same index belong together.
	 */
	private byte itemIds[] = new byte[30];
	private byte itemCounts2[] = new byte[30];
	private byte itemTypes[] = new byte[30];
	private short itemCounts[] = new short[30];
	private byte equipFlags[] = new byte[30];
	private byte itemCount;
	private int goldAmount;
	private int buyPrice;
	private byte cellType;
	private byte itemCursor;
	private byte aliveMonsters;

	/**
	 * Static, so the flag is shared by every instance and outlives any single screen.
	 */
	public static boolean exitRequested = false;

	/**
	 * These three grids stay null until assigned, so any access before that throws
	 * NullPointerException. baseMap and occupantIndex are allocated at 20 by 24 from the start.
	 */
	private byte mapData[][];
	private byte drawnMap[][];
	private byte flagGrid[][];
	private byte baseMap[][] = new byte[20][24];
	private byte occupantIndex[][] = new byte[20][24];

	/**
	 * Both fields start equal, so no state change is pending at construction.
	 */
	private byte state = 68;
	private byte nextState = 68;

	private byte eventPhase;
	private String announce;
	private String message;
	private int eventId;
	private byte eventState;
	private byte battleResult;
	private boolean attackFlag = false;
	private boolean criticalFlag = false;

	private int animTick;

	// random object for use throughout the game
	private Random random = new Random();

	// RMS variables
	private RecordStore saveStore = null;
	private int saveSlot = 0;

	private boolean fixedStartFlag = false;

	private int animFrame;
	private int dialogLength;
	private int dirY;

	private int lastRollC;

	private int kills;

	private int[] stats = new int[23];

	/**
	 * Sized to match stats: 23 ints at 4 bytes each is 92 bytes, so if stats is written as 4-byte
	 * ints it fills this buffer exactly. Changing either length breaks that match.
	 */
	private byte[] saveData = new byte[92];
	private byte[] bufferB = new byte[92];
	private int bufferPos;
	private int bufferLen;

	private byte bonusLevel;
	private int expNeeded;
	private byte armorSlot;

	byte attack;
	byte armorBonus;
	byte agilityBonus;
	byte accessoryBonus;

	/**
	 * attackOffsets, bonusTable and statusTable all have 33 entries. One index into all three
	 * stays in bounds only while their lengths stay equal.
	 */
	private static byte attackOffsets[] = { 0, 0, 0, 0, 0, 3, 4, 3, 3, 4, 5, 5, 4, 6, 7,
		7, 8, 10, 9, 11, 12, 1, 2, 3, 5, 7, 10, 12, 15, 1, 2, 3, 5 };
	private static byte bonusTable[] = { 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 3, 4, 6, 5, 5, 7, 8, 8, 10,
		11, 14, 0, 1, 2, 2, 3, 4, 4, 5, 1, 2, 3, 5 };
	private static byte statusTable[] = { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 1, 4, 8, 2, 5, 4, 0, 6, 2, 1, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Has 42 entries and values repeat. A uniform random index therefore weights each value by its
	 * count: 1 appears 16 times in 42 and 5 only once.
	 */
	private static byte encounterTable[] = { 8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 7, 7 };
	private Image logoImage;
	private Image[] titleImages = new Image[4];
	private Image[] tileImages = new Image[21];
	private Image[] itemImages = new Image[26];

	private Image heroImage;

	private Image bgImage;
	private Image battleBgImage;

	private Image uiImage;

	private Image[] tileImages2 = new Image[13];

	private Image cursorImage;
	private Image barImage;

	private Image battleImage;
	private int frameCounter = 0;

	private int timer;
	private int transitionStep;
	private int bonusScore;
	/**
	 * Has 13 entries, with 0 at indices 0 and 9.
	 */
	int levelExp[] = { 0, 150, 240, 375, 510, 615, 765, 885, 1005, 0, 120, 360, 540 };
	int skillCosts[] = { 10, 6, 9, 8, 7, 10, 8, 8, 10 };
	int shopPrices[] = { 8, 16, 10, 9, 1 };
	int stageTimes[] = { 0, 240, 720, 720, 720, 1020, 990 };

	/**
	 * Null until a resource is opened.
	 */
	private InputStream resourceStream = null;
	private int imageOffset = 0;
	private int[] flagBits = new int[54];
	private int helpPage;
	private int difficulty2 = 2;
	/**
	 * Has 26 entries, the same as the rows of stageData and the slots of itemImages. Check those
	 * lengths before adding or removing an entry here.
	 */
	private int[] enemyStats = { 340, 318, 355, 358, 349, 340, 388,
	359, 369, 380, 365, 374, 416, 397, 404, 423, 374, 423, 315, 336, 379, 411, 408, 389,
		400, 386 };
	/**
	 * Has 21 entries, the same as the slots of tileImages.
	 */
	private int[] partyStats = { 222, 226, 239, 225, 209, 244, 254,
	257, 233, 272, 272, 259, 219, 251, 235, 272, 305, 303, 328, 272, 208 };
	// beginning of game
	private String storyText = "\u5927\u9b54\u738b\u7ed9\u8fd9&\u548c\u5e73\u7684\u8bfa\u5e1d&\u4e9a\u91cc\u5e26\u6765\u4e86&\u8840\u8272\u7684\u6124\u6012&\u4e0e\u6050\u6016\uff0c\u52c7\u58eb&\u4f69\u8bfa\u4e9a\u4e3a\u4e86&\u6253\u5012\u518d\u4e00\u6b21&\u590d\u6d3b\u7684\u90aa\u6076&\u9b54\u9f99\u6cf0\u65af\u592a&\u514b\u6765\u5230\u4e86\u7279&\u52d2\u541b\u7edf\u6cbb\u7684&\u6697\u9ed1\u5e1d\u56fd\u3002&\u4f69\u8bfa\u4e9a\u4e3a\u4e86\u4ece&\u6cf0\u65af\u592a\u514b\u624b&\u91cc\u6551\u51fa\u827e\u6251&\u65cf\u516c\u4e3b\u5f00\u59cb&\u4e86\u5b64\u519b\u594b\u6218&\u7684\u547d\u8fd0......&\u300e\u554a\u554a\u554a\u554a!\u300f&\u4f69\u8bfa\u4e9a\u53cc\u624b\u6301&\u7740\u80fd\u65a9\u4e07\u7269\u7684&\u4f20\u8bf4\u4e2d\u7684\u5229\u5251&'\u57c3\u65af\u5361\u5229\u6ce2'&\u4e00\u6b65\u90fd\u4e0d\u8ba9,&\u52c7\u6562\u7684\u8ddf\u6cf0&\u65af\u592a\u514b\u6218\u6597\u7740\u3002&\u300e\u554a\u554a\u554a\u554a!\u300f&\u6218\u6597\u6301\u7eed\u4e86&\u5f88\u957f\u4e00\u6bb5\u65f6\u95f4,&\u4f69\u8bfa\u4e9a\u7ec8\u4e8e&\u628a\u5251\u63d2\u5728\u4e86&\u7279\u52d2\u541b\u7684\u5fc3\u810f&\u4e0a,\u8840\u50cf\u55b7\u6cc9&\u4f3c\u7684\u6d8c\u51fa\u4f53\u5916\uff0c&\u6cf0\u65af\u592a\u514b\u5012\u4e0b&\u4e86,\u540c\u65f6\u5b83\u5410&\u51fa\u4e86\u51e0\u53e5\u8bdd:&\u300e\u554a\u2026\u5c31\u51ed\u4f60\u4eec&\u4eba\u7c7b\u2026\u4f46\u771f\u6b63\u2026&\u6050\u6016\u7684\u4e3b\u4eba\u2026\u300f&\u300e\u9192\u4e86\u5417\uff1f\u300f&\u300e\u55ef\u2026\u300f&\u300e\u4f60\u662f\u2026?\u300f&\u827e\u6251\u516c\u4e3b\u5fae&\u7b11\u7740\u8d34\u8fd1\u4e86&\u83b7\u5f97\u6700\u7ec8\u80dc&\u5229\u7684\u4f69\u8bfa\u4e9a&\u8ddf\u524d\u3002&\u53ef\u662f......&\u6b63\u5728\u5979\u60f3\u8981&\u79bb\u5f00\u7684\u5239\u90a3&\u95f4&\u300e\u554a\u554a\u554a...\u300f&\u7a81\u7136\uff0c\u65e0\u5c3d\u7684&\u9ed1\u6697\u7a7a\u95f4\u51fa&\u73b0\u4e86\u626d\u66f2\uff0c&\u4e00\u5177\u7ea2\u8272\u7684&\u8eaf\u4f53\u4ece\u7834\u88c2&\u7684\u7a7a\u95f4\u6162\u6162&\u9690\u73b0\u51fa\u6765\u3002&\u6050\u6016\u7684\u4e3b\u5bb0&\u8005......&\u6050\u60e7\u7684\u6c14\u606f&\u5f25\u6f2b\u7740\u6574\u4e2a&\u9b54\u754c&......&\u300e\u6211\u662f\u6cf0\u65af\u592a&\u514b\u7684\u4e3b\u4eba,\u6c38\u8fdc&\u4e0d\u6b7b\u7684\u9b54\u9f99\u795e&\u535a\u4f0a\u83ab\u65af,\u4eba\u7c7b&\u7adf\u7136\u6562\u4fb5\u72af\u6211&?\u300f\u4ece\u9ed1\u6697\u91cc\u51fa&\u73b0\u7684\u9b54\u9b3c\u62ff\u8d77&\u6cf0\u65af\u592a\u514b\u7684\u5c38&\u4f53\u6012\u89c6\u827e\u6251\u516c&\u4e3b\uff0c\u6211\u4eec\u80fd\u611f&\u89c9\u4ece\u9b54\u9b3c\u8eab\u4e0a&\u4f20\u6765\u4e86\u6124\u6012\u7684&\u98a4\u6296\u58f0\u3002\u4f69\u8bfa\u4e9a&\u53c8\u4e00\u6b21\u6321\u5728\u4e86&\u827e\u6251\u516c\u4e3b\u524d\u9762&\u62ff\u8d77\u5b9d\u5251\u8ddf\u535a&\u4f0a\u83ab\u65af\u5bf9\u6297\u8d77\u6765&\u300e\u554a\u554a\u554a!\u300f&\u535a\u4f0a\u83ab\u65af\u968f&\u624b\u7529\u51fa\u4e00\u9053&\u5149\uff0c\u4f69\u8bfa\u4e9a\u50cf&\u5728\u66b4\u98ce\u96e8\u91cc&\u7684\u6811\u53f6\u4f3c\u7684&\u65e0\u52a9\u7684\u98de\u8d70&\u4e86\u3002\u5728\u8fd9\u6218\u6597&\u91cc\u4f69\u8bfa\u4e9a\u4e27&\u5931\u4e86\u6240\u6709\u529b&\u91cf\u3002\u4f20\u8bf4\u4e2d\u7684&\u5b9d\u5251\u4e5f\u65e0\u80fd&\u4e3a\u529b\u7684\u88ab\u7c89&\u788e\u4e86\u3002&\u300e\u54c8\u54c8~\u54c8\u54c8\u300f&\u535a\u4f0a\u83ab\u65af\u8de8\u8fc7&\u4e86\u88ab\u6253\u5012\u5728\u5730&\u4e0a\u7684\u4f69\u8bfa\u4e9a,&\u52ab\u8d70\u4e86\u827e\u6251\u65cf&\u516c\u4e3b,\u6d88\u5931\u5728&\u9ed1\u6697\u4e2d\u3002\u300e\u8be5\u6b7b,&\u4e0d\u51c6\u78b0\u516c\u4e3b\uff01\u300f&\u8270\u96be\u7684\u6276\u8d77\u8eab&\u5b50,\u671b\u7740\u6d88\u5931&\u5728\u9ed1\u6697\u4e2d\u7684\u80cc&\u5f71,\u4f69\u8bfa\u4e9a\u518d\u4e00&\u6b21\u4e0b\u5b9a\u4e86\u8ddf\u6b7b&\u4ea1\u505a\u6597\u4e89\u7684\u51b3&\u5fc3\u3002&\u535a\u4f0a\u83ab\u65af\u7ecf&\u8fc7\u7684\u5730\u65b9\uff0c&\u7b49\u5f85\u4f69\u8bfa\u4e9a&\u7684\u53ea\u6709\u8840\u8165&\u7684\u6495\u6740\u548c\u9ed1&\u8272\u7684\u6b7b\u4ea1\u3002\u4ed6&\u5230\u5e95\u80fd\u4e0d\u80fd&\u6253\u5012\u6709\u65e0\u7a77&\u751f\u547d\u7684\u5927\u9b54\u738b\uff0c&\u800c\u6210\u4e3a\u9884\u8a00&\u4e2d\u7684\u6551\u4e16\u4e3b&\u5462...\u5c11\u5e74\u4f69\u8bfa&\u4e9a\u7684\u53c8\u4e00\u6b21&\u5192\u9669\u7ecf\u5386\u5f00&\u59cb\u4e86...&";
	// when the game ends
	private String endingText = "\u300e\u554a\u554a-!!!&\u6211\u751f\u547d\u7684\u6e90\u6cc9&\u9ed1\u6697\u4e4b\u5fc3!!&\u300f\u300e\u5c06\u4e0d\u80fd\u4ece&\u8fd9\u91cc\u518d\u6b21\u590d\u6d3b,&\u6c38\u8fdc\u6d88\u5931\u5427!\u300f&\u300e\u6211\u7684\u5144\u5f1f\u4eec\u2026&\u628a\u6211\u8fd9\u4e2a\u6028\u6068&\u6c38\u8fdc\u2026\u554a\u554a\u554a&!\u300f\u4e0d\u706d\u7684\u535a&\u4f0a\u83ab\u65af\u5c31\u8fd9&\u6837\u8fce\u63a5\u4e86\u81ea&\u5df1\u7684\u6b7b\u4ea1\u3002&&&&\u300e\u6c42\u6c42\u4f60\uff0c\u9192\u6765&\u5440\uff0c\u516c\u4e3b!\u300f\u4f69&\u8bfa\u4e9a\u770b\u7740\u8eba\u5728&\u796d\u575b\u4e0a\u516c\u4e3b\u4f24&\u5fc3\u7684\u75db\u54ed\u8d77\u6765.&\u5728\u90a3\u4e00\u5239\u90a3\u796d&\u575b\u91cc\u53d1\u51fa\u4e86\u795e&\u5723\u7684\u5149\u73af\u56f4\u7ed5&\u7740\u516c\u4e3b\uff0c\u539f\u5148&\u82cd\u767d\u4e86\u7684\u8138\u6e10&\u6e10\u7684\u7ea2\u6da6\u4e86\u8d77&\u6765\u3002&\u300e\u8fd9\u91cc\u662f\uff1f...&\u4f60\u662f...\u4f69\u8bfa\u4e9a&\uff1f\u300f\u300e\u516c\u4e3b!\u300f&\u770b\u5230\u516c\u4e3b\u590d\u6d3b&\u4f69\u8bfa\u4e9a\u9ad8\u5174\u7684&\u4e00\u4e0b\u5b50\u6293\u4f4f\u4e86&\u516c\u4e3b\u7684\u53cc\u624b\u3002&\u770b\u5230\u516c\u4e3b\u5bb3\u7f9e&\u7684\u6837\u5b50\u4f69\u8bfa\u4e9a&\u7acb\u5373\u653e\u5f00\u624b\uff0c&\u516c\u4e3b\u6bb7\u52e4\u7684\u8ddf&\u4f69\u8bfa\u4e9a\u8bf4&\u300e\u6211\u4eec\u56de\u53bb\u5427\u300f&\u300e\u662f\u2026\u516c\u4e3b\u2026 \u300f&&&&\u5c11\u5e74\u4f69\u8bfa\u4e9a&\u6210\u4e3a\u4e86\u62ef\u6551&\u8bfa\u5e1d\u4e9a\u5927\u9646&\u7684\u82f1\u96c4\u3002\u8bfa\u5e1d&\u4e9a\u7edf\u6cbb\u8005\u827e&\u6251\u65cf\u7684\u56fd\u738b&\u4efb\u547d\u4f69\u8bfa\u4e9a&\u4e3a\u8bfa\u5e1d\u4e9a\u7684&\u5b88\u62a4\u8005\u5e76\u4e14&\u4efb\u547d\u4f69\u8bfa\u4e9a&\u4e3a\u7edf\u5e05\u7740\u8bfa&\u5e1d\u4e9a\u9a91\u58eb\u56e2&\u7684\u56e2\u957f\u3002\u4f5c\u4e3a&\u65b0\u4efb\u7684\u9a91\u58eb&\u56e2\u56e2\u957f,\u4f69\u8bfa\u4e9a&\u53d1\u8a93\u8981\u634d\u536b&\u8bfa\u5e1d\u4e9a\u7684\u548c\u5e73&......&&\u8bfa\u8482\u4e9a\u7684\u56fd&\u738b\u628a\u516c\u4e3b\u6258&\u4ed8\u7ed9\u4f69\u8bfa\u4e9a&\u5e76\u4e14\u5e0c\u671b\u4ed6&\u6210\u4e3a\u8bfa\u5e1d\u4e9a&\u7684\u7edf\u9886\u7edf\u5e05&\u8fd9\u4e2a\u5927\u9646\u3002\u4f69&\u8bfa\u4e9a\u63a5\u53d7\u4e86&\u827e\u6251\u738b\u548c\u516c&\u4e3b\u7684\u6073\u6c42\u5e76&\u6210\u4e3a\u4e86\u8bfa\u5e1d&\u4e9a\u7684\u9886\u5bfc\u8005&\u634d\u536b\u7740\u8fd9\u4e2a&\u5927\u9646\u3002&&";

	private boolean firstRun = true;

	private static final String[] menuLabels = {"", "\u8df3\u8fc7", "\u8fd4\u56de", "\u7ffb\u9875", "\u9ad8\u5206\u699c", "", "\u5173\u95ed", "\u662f", "\u5426", "\u83dc\u5355", "\u72b6\u6001", "\u88c5\u5907", "\u6fc0\u6d3b", "\u4e22\u5f03", "\u786e\u5b9a"};

	/**
	 * Arguments 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL in MIDP's Font constants.
	 */
	protected final Font font = Font.getFont(0, 0, 8);

	/**
	 * Each row holds 11 shorts and there are 26 rows. Every value must stay within the short range
	 * of -32768 to 32767, and the last row already reaches 30000. Larger numbers need a wider
	 * type.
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
	 * Each of the 16 rows is exactly 30 characters, the same as the 30-slot arrays below. A row of
	 * any other length breaks that match.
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

	private int gameOverStep = 0;

	private static final String[] pauseMenuLabels =
	{
	"\u7ee7\u7eed ", "\u5e2e\u52a9 ", "\u58f0\u97f3", "\u4e3b\u83dc\u5355" };

	private int introDone = 0;

	private int hasSave = 0;

	private static final String[] mainMenuLabels =
	{
	"\u5f00\u59cb", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u8bb0\u5f55", "\u5173\u4e8e",
			"\u9000\u51fa" };

	private int helpPage2 = 0;
}
