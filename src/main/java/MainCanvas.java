/*
 * Holds the state of a full-screen game canvas that also implements Runnable, so one object can be
 * both the drawing surface and the body of a Thread. The fields fall into groups: view and cursor
 * geometry, mode flags, several 30-element arrays of equal length, two byte grids of 20 by 24,
 * constant lookup tables, image slots, escaped story strings and four system fonts. Fields with
 * initializers take those values when an instance is built. Fields without one hold Java's zero,
 * false or null until something assigns them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas from the Nokia UI API is a Canvas that covers the whole display. Implementing
 * Runnable lets this same instance be passed to a Thread alongside its painting role.
 */
public class MainCanvas extends FullCanvas implements Runnable
{

    private int counter;
    private boolean paused = false;
    /**
     * These start as small integers. A view of 8 by 9 is smaller than either dimension of the 20
     * by 24 grids declared further down.
     */
    private int viewWidth = 8;
    private int viewHeight = 9;
    private int cursorCol = 3;
    private int jumpHeight = 4;
    private int cursorY = 4;
    private int maxScrollY = 4;
    Midlet midlet;
    private int selectedIndex = 0;
    private int keyCode;
    private int selectedItem;
    private int scrollY = 0;
    private byte selectedSlot;
    private boolean finished;
    /**
     * menuCount starts equal to menuItems.length. Keeping it at 5 or less keeps every index below
     * it inside the array, and a larger count would reach past the last element.
     */
    private String menuItems[] = new String[5];
    private int menuCount = 5;
    private int attackPower2;
    private int attackTotal;
    private String dialogTextA;
    private String dialogTextB;
    private String dialogTextC;
    private int areaHeight;
    private int gold;
    private int level;
    private int moveDir;
    private boolean needsRedraw = false;
    private boolean painting = false;
    private boolean running = false;
    private boolean inBattle = false;
    private boolean fightFlag = false;
    private boolean bossSpawned = false;
    private boolean showMenu = false;
    private boolean showHelp = false;
    private boolean eventTriggered = false;
    private boolean fadingIn = false;
    protected boolean loading = false;
    private int screenWidth;
    private int screenHeight;
    private int canvasWidth;
    private int canvasBottom;
    private int flashOffset;
    private int animTick;
    private int savedState;
    /**
     * Every array from enemyX through itemSlot, and pairKeys through slotLevel, has exactly 30
     * slots. Any index from 0 to 29 is valid in each of them, and 30 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private int enemyX[] = new int[30];
    private byte cellCol[] = new byte[30];
    private byte cellRow[] = new byte[30];
    private int enemyHp[] = new int[30];
    private int enemyMaxHp[] = new int[30];
    private int enemyAtk[] = new int[30];
    private int defence[] = new int[30];
    private int enemyExp[] = new int[30];
    private int enemyGold[] = new int[30];
    private int enemyY[] = new int[30];
    private int enemyType[] = new int[30];
    private byte dead[] = new byte[30];
    private int monsterTimer[] = new int[30];
    private int monsterDamageLatest[] = new int[30];
    private int itemCount[] = new int[30];
    private int burnTimer[] = new int[30];
    private int itemPrice[] = new int[30];
    private byte drop[] = new byte[30];
    /**
     * A short holds only -32768 to 32767, so a larger int stored here through a cast wraps around.
     */
    private short dropValue[] = new short[30];
    private byte itemSlot[] = new byte[30];
    private byte equipWeapon;
    private byte equipArmor;
    private byte pairKeys[] = new byte[30];
    private byte pairValues[] = new byte[30];
    private byte slotTypes[] = new byte[30];
    private short partyMp[] = new short[30];
    /**
     * Byte storage limits each entry to -128 to 127. An int outside that range wraps when cast in.
     */
    private byte slotLevel[] = new byte[30];
    private byte doorState;
    private int pendingValue;
    private int buyPrice;
    private byte direction;
    private byte itemIndex;
    private byte aliveCount;
    /**
     * Being public and static, this one flag is shared by every instance and can be read or
     * changed from any class without a reference to a canvas.
     */
    public static boolean debug = false;
    /**
     * No arrays are allocated for these three grids here, so each stays null and its size is
     * undecided until it is assigned.
     */
    private byte distanceMap[][];
    private byte itemMap[][];
    private byte eventMap[][];
    /**
     * The first index runs 0 to 19 and the second 0 to 23. absoluteMonsterGrid has the same shape,
     * so the same index pair is valid in both grids.
     */
    private byte mapGrid[][] = new byte[20][24];
    private byte absoluteMonsterGrid[][] = new byte[20][24];
    /**
     * Both state and returnState begin at 68. As bytes, they cannot hold values above 127.
     */
    private byte state = 68;
    private byte returnState = 68;
    private byte mapStyle;
    private  String messageA;
    private String message;
    private int dialogPortrait;
    private byte battleTurn;
    private byte actionState;
    private boolean needsSave = false;
    private boolean busy = false;
    private int frameTick;
    /**
     * The no-argument constructor picks its own seed, so the numbers differ from run to run unless
     * setSeed is called.
     */
    private Random random = new Random();
    /**
     * Stays null until a store is opened through RecordStore.openRecordStore, so any use before
     * then has to deal with a null reference.
     */
    private RecordStore saveStore = null;
    private int playTime = 0;
    private boolean loaded = false;
    private int animFrame;
    private int fightTimer;
    private int stunTimer;
    private int ticks;
    private int bonusOld;
    /**
     * stats has 23 entries. config and dialogFlags share a length of 92, so an index valid in one
     * is valid in the other.
     */
    private int stats[] = new int[23];
    private byte config[] = new byte[92];
    private byte dialogFlags[] = new byte[92];
    private int armor;
    private int dialogLen;
    private byte dialogSpeaker;
    private int countdown;
    private byte textLines;
    byte attackBonus;
    byte bonus;
    byte defenseBonus;
    byte intelligenceBonus;
    /**
     * Static, so one copy is shared by all instances. This table, bonusTable and elementTable each
     * have 33 entries, so indices 0 to 32 are valid in all three.
     */
    private static byte baseDefenseTable[] = {
        0, 0, 0, 0, 0, 3, 4, 3, 3, 4, 
        5, 5, 4, 6, 7, 7, 8, 10, 9, 11, 
        12, 1, 2, 3, 5, 7, 10, 12, 15, 1, 
        2, 3, 5
    };
    private static byte bonusTable[] = {
        0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 
        3, 4, 6, 5, 5, 7, 8, 8, 10, 11, 
        14, 0, 1, 2, 2, 3, 4, 4, 5, 1, 
        2, 3, 5
    };
    private static byte elementTable[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 
        1, 4, 8, 2, 5, 4, 0, 6, 2, 1, 
        7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0
    };
    /**
     * Has 42 entries, more than the 33 in the three tables above. Indices 33 to 41 therefore exist
     * only here and would overflow those tables.
     */
    private static byte categoryTable[] = {
        8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
        1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 
        3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 
        7, 7
    };
    private Image imgTitle;
    private Image boxImage;
    private Image imgBackground;
    private Image imgHud;
    private Image aboutImage;
    /**
     * Each image array starts with every element null, holding 4, 21, 26, 13 and 15 slots
     * respectively. Drawing a slot before it is filled would pass a null Image.
     */
    private Image buttonImages[] = new Image[4];
    private Image tileImages[] = new Image[21];
    private Image imgItems[] = new Image[26];
    private Image itemImage;
    private Image slashImage;
    private Image borderImage;
    private Image bodyImage;
    private Image feanorImages[] = new Image[13];
    private Image numberImage;
    private Image expImage;
    private Image petImage;
    private Image iconImages[] = new Image[15];
    private Image bigImage;
    private Image imgBox;
    private int animFrame2 = 0;
    private boolean endingFlag;
    private int scrollOffset;
    private int exitCode;
    private int fadeLevel;
    private int flashTime;
    private int score;
    /**
     * Unlike the static tables, offsetTable and the three tables after it are non-static and
     * package-private. Each instance has its own copy, and same-package code can change the
     * entries. offsetTable has 13 entries, the same count as storyTexts. Its values rise from 0 to
     * 1005, then start again at 0 and rise to 540.
     */
    int offsetTable[] = {
        0, 150, 240, 375, 510, 615, 765, 885, 1005, 0, 
        120, 360, 540
    };
    /**
     * lengthTable has 9 entries, sizeTable 5 and startTable 7, so each needs its own index bound.
     */
    int lengthTable[] = {
        10, 6, 9, 8, 7, 10, 8, 8, 10
    };
    int sizeTable[] = {
        8, 16, 10, 9, 1
    };
    int startTable[] = {
        0, 240, 720, 720, 720, 1020, 990
    };
    /**
     * resourceStream starts null and dataPos starts at 0. Reading has to begin only after a stream
     * is assigned.
     */
    private InputStream resourceStream = null;
    private int dataPos = 0;
    /**
     * Holds 54 ints, all 0 at construction.
     */
    private int flags[] = new int[54];
    private int menuSub;
    /**
     * menuCursor begins at 1, while selectedIndex and scrollY begin at 0.
     */
    private int menuCursor = 1;
    /**
     * Has 26 entries, the same number as imgItems has slots.
     */
    private int imageSizes[] = {
        340, 318, 355, 358, 349, 340, 388, 359, 369, 380, 
        365, 374, 416, 397, 404, 423, 374, 423, 315, 336, 
        379, 411, 408, 389, 400, 386
    };
    /**
     * Has 21 entries, the same number as tileImages has slots.
     */
    private int stageHeights[] = {
        222, 226, 239, 225, 209, 244, 254, 257, 233, 272, 
        272, 259, 219, 251, 235, 272, 305, 303, 328, 272, 
        208
    };
    /**
     * The 13 entries are written as Unicode escapes, with '&' characters separating the segments
     * inside each string.
     */
    private String storyTexts[] = {
        "\u5927\u9b54\u738b\u7ed9\u8fd9&\u548c\u5e73\u7684\u8bfa\u5e1d&\u4e9a\u91cc\u5e26\u6765\u4e86&\u8840\u8272\u7684\u6124\u6012&\u4e0e\u6050\u6016\uff0c\u52c7\u58eb&\u4f69\u8bfa\u4e9a\u4e3a\u4e86&\u6253\u5012\u518d\u4e00\u6b21&\u590d\u6d3b\u7684\u90aa\u6076&\u9b54\u9f99\u6cf0\u65af\u592a&\u514b\u6765\u5230\u4e86\u7279&\u52d2\u541b\u7edf\u6cbb\u7684&\u6697\u9ed1\u5e1d\u56fd\u3002&\u4f69\u8bfa\u4e9a\u4e3a\u4e86\u4ece&\u6cf0\u65af\u592a\u514b\u624b&\u91cc\u6551\u51fa\u827e\u6251&\u65cf\u516c\u4e3b\u5f00\u59cb&\u4e86\u5b64\u519b\u594b\u6218&\u7684\u547d\u8fd0......",
        "\u300e\u54c8\u554a\u554a\u554a\u554a!\u300f&\u4f69\u8bfa\u4e9a\u53cc\u624b\u6301&\u7740\u80fd\u65a9\u4e07\u7269\u7684&\u4f20\u8bf4\u4e2d\u7684\u5229\u5251&'\u57c3\u65af\u5361\u5229\u6ce2'&\u4e00\u6b65\u90fd\u4e0d\u8ba9,&\u52c7\u6562\u7684\u8ddf\u6cf0&\u65af\u592a\u514b\u6218\u6597\u7740\u3002",
        "\u300e\u5475\u554a\u554a\u554a\u554a~!\u300f&\u6218\u6597\u6301\u7eed\u4e86&\u5f88\u957f\u4e00\u6bb5\u65f6\u95f4\uff0c&\u4f69\u8bfa\u4e9a\u7ec8\u4e8e&\u628a\u5251\u63d2\u5728\u4e86&\u7279\u52d2\u541b\u7684\u5fc3\u810f&\u4e0a\uff0c\u8840\u50cf\u55b7\u6cc9&\u4f3c\u7684\u6d8c\u51fa\u4f53\u5916\uff0c&\u6cf0\u65af\u592a\u514b\u5012\u4e0b\u4e86.&\u5012\u4e0b\u7684\u540c\u65f6\u5b83\u5410&\u51fa\u4e86\u51e0\u53e5\u8bdd\u3002&\u300e\u963f\u963f\u963f\u2026\u5c31\u51ed\u4f60\u4eec&\u4eba\u7c7b\u2026\u4f46\u771f\u6b63\u2026&\u6050\u6016\u7684\u4e3b\u4eba\u5c06\u2026\u300f",
        "\u300e\u9192\u4e86\u5417\uff1f\u300f&\u300e\u55ef\u2026\u300f&\u300e\u4f60\u662f\u2026?\u300f&\u827e\u6251\u516c\u4e3b\u5fae&\u7b11\u7740\u8d34\u8fd1\u4e86&\u83b7\u5f97\u6700\u7ec8\u80dc&\u5229\u7684\u4f69\u8bfa\u4e9a&\u8ddf\u524d\u3002&\u53ef\u662f......&\u6b63\u5728\u5979\u60f3\u8981&\u79bb\u5f00\u7684\u5239\u90a3&\u95f4",
        "\u300e\u963f\u963f\u963f...\u300f&\u7a81\u7136\uff0c\u65e0\u5c3d\u7684&\u9ed1\u6697\u7a7a\u95f4\u51fa&\u73b0\u4e86\u626d\u66f2\uff0c&\u4e00\u5177\u7ea2\u8272\u7684&\u8eaf\u4f53\u4ece\u7834\u88c2&\u7684\u7a7a\u95f4\u6162\u6162&\u9690\u73b0\u51fa\u6765\u3002&\u6050\u6016\u7684\u4e3b\u5bb0&\u8005......&\u6050\u60e7\u7684\u6c14\u606f&\u5f25\u6f2b\u7740\u6574\u4e2a&\u9b54\u754c&......",
        "\u300e\u6211\u662f\u6cf0\u65af\u592a&\u514b\u7684\u4e3b\u4eba,\u6c38\u8fdc&\u4e0d\u6b7b\u7684\u9b54\u9f99\u795e&\u535a\u4f0a\u83ab\u65af\uff0c\u4eba\u7c7b&\u7adf\u7136\u6562\u4fb5\u72af\u6211&?\u300f\u4ece\u9ed1\u6697\u91cc\u51fa&\u73b0\u7684\u9b54\u9b3c\u62ff\u8d77&\u6cf0\u65af\u592a\u514b\u7684\u5c38&\u4f53\u6012\u89c6\u827e\u6251\u516c&\u4e3b\uff0c\u6211\u4eec\u80fd\u611f&\u89c9\u4ece\u9b54\u9b3c\u8eab\u4e0a&\u4f20\u6765\u4e86\u6124\u6012\u7684&\u98a4\u6296\u58f0\u3002\u4f69\u8bfa\u4e9a&\u53c8\u4e00\u6b21\u6321\u5728\u4e86&\u827e\u6251\u516c\u4e3b\u524d\u9762&\u62ff\u8d77\u5b9d\u5251\u8ddf\u535a&\u4f0a\u83ab\u65af\u5bf9\u6297\u8d77\u6765",
        "\u300e\u963f\u554a\u554a\u554a!\u300f&\u535a\u4f0a\u83ab\u65af\u968f&\u624b\u7529\u51fa\u4e00\u9053&\u5149\uff0c\u4f69\u8bfa\u4e9a\u50cf&\u5728\u66b4\u98ce\u96e8\u91cc&\u7684\u6811\u53f6\u4f3c\u7684&\u65e0\u52a9\u7684\u98de\u8d70&\u4e86\u3002\u5728\u8fd9\u6218\u6597&\u91cc\u4f69\u8bfa\u4e9a\u4e27&\u5931\u4e86\u6240\u6709\u529b&\u91cf\u3002\u4f20\u8bf4\u4e2d\u7684&\u5b9d\u5251\u4e5f\u65e0\u80fd&\u4e3a\u529b\u7684\u88ab\u7c89&\u788e\u4e86\u3002",
        "\u300e\u54c8\u54c8~\u963f\u54c8\u54c8\u300f&\u535a\u4f0a\u83ab\u65af\u8de8\u8fc7&\u4e86\u88ab\u6253\u5012\u5728\u5730&\u4e0a\u7684\u4f69\u8bfa\u4e9a\uff0c&\u7136\u540e\u52ab\u8d70\u4e86\u827e&\u6251\u516c\u4e3b\u6d88\u5931\u5728&\u9ed1\u6697\u4e2d\u3002\u300e\u8be5\u6b7b\uff0c&\u4e0d\u51c6\u78b0\u516c\u4e3b\uff01\u300f&\u8270\u96be\u7684\u6276\u8d77\u8eab&\u5b50\uff0c\u671b\u7740\u6d88\u5931&\u5728\u9ed1\u6697\u4e2d\u7684\u80cc&\u5f71,\u4f69\u8bfa\u4e9a\u518d\u4e00&\u6b21\u4e0b\u5b9a\u4e86\u8ddf\u6b7b&\u4ea1\u505a\u6597\u4e89\u7684\u51b3&\u5fc3\u3002",
        "\u535a\u4f0a\u83ab\u65af\u7ecf&\u8fc7\u7684\u5730\u65b9\uff0c&\u7b49\u5f85\u4f69\u8bfa\u4e9a&\u7684\u53ea\u6709\u8840\u8165&\u7684\u6495\u6740\u548c\u9ed1&\u8272\u7684\u6b7b\u4ea1\u3002\u4ed6&\u5230\u5e95\u80fd\u4e0d\u80fd&\u6253\u5012\u6709\u65e0\u7a77&\u751f\u547d\u7684\u5927\u9b54\u738b\uff0c&\u800c\u6210\u4e3a\u9884\u8a00&\u4e2d\u7684\u6551\u4e16\u4e3b&\u5462...\u5c11\u5e74\u4f69\u8bfa&\u4e9a\u7684\u53c8\u4e00\u6b21&\u5192\u9669\u7ecf\u5386\u5f00&\u59cb\u4e86",
        "\u300e\u963f\u554a-!!!&\u6211\u751f\u547d\u7684\u6e90&\u6cc9\u9ed1\u6697\u4e4b\u5fc3!!&!\u300f\u300e\u5c06\u4e0d\u80fd\u4ece&\u8fd9\u91cc\u518d\u4e00\u6b21\u590d\u6d3b\uff0c&\u6c38\u8fdc\u6d88\u5931\u5427!\u300f&\u300e\u6211\u7684\u5144\u5f1f\u4eec\u2026&\u628a\u6211\u8fd9\u4e2a\u6028\u6068&\u6c38\u8fdc\u2026\u963f\u554a\u554a&!\u300f\u4e0d\u706d\u7684\u535a&\u4f0a\u83ab\u65af\u5c31\u8fd9&\u6837\u8fce\u63a5\u4e86\u81ea&\u5df1\u7684\u6b7b\u4ea1\u3002",
        "\u300e\u6c42\u6c42\u4f60\uff0c\u9192\u6765\u5440\uff0c&\u516c\u4e3b!\u300f\u4f69\u8bfa\u4e9a&\u770b\u7740\u8eba\u5728\u796d\u575b&\u4e0a\u516c\u4e3b\u4f24\u5fc3\u7684&\u75db\u54ed\u8d77\u6765.&\u5728\u90a3\u4e00\u5239\u90a3\u796d&\u575b\u91cc\u53d1\u51fa\u4e86\u795e&\u5723\u7684\u5149\u73af\u56f4\u7ed5&\u7740\u516c\u4e3b\uff0c\u539f\u5148&\u82cd\u767d\u4e86\u7684\u8138\u6e10&\u6e10\u7684\u7ea2\u6da6\u4e86\u8d77&\u6765\u3002&\u300e\u8fd9\u91cc\u662f\uff1f...&\u4f60\u662f...\u4f69\u8bfa\u4e9a\uff1f\u300f&\u300e\u516c\u4e3b!!\u300f&\u770b\u5230\u516c\u4e3b\u590d\u6d3b&\u4f69\u8bfa\u4e9a\u9ad8\u5174\u7684&\u4e00\u4e0b\u5b50\u6293\u4f4f\u4e86&\u516c\u4e3b\u7684\u53cc\u624b\u3002&\u770b\u5230\u516c\u4e3b\u5bb3\u7f9e&\u7684\u6837\u5b50\u4f69\u8bfa\u4e9a&\u7acb\u5373\u653e\u5f00\u624b\uff0c&\u516c\u4e3b\u6bb7\u52e4\u7684\u8ddf&\u4f69\u8bfa\u4e9a\u8bf4&\u300e\u6211\u4eec\u56de\u53bb\u5427.\u300f&\u300e\u662f\u2026\u516c\u4e3b\u2026 \u300f",
        "\u5c11\u5e74\u4f69\u8bfa\u4e9a&\u6210\u4e3a\u4e86\u62ef\u6551&\u8bfa\u5e1d\u4e9a\u5927\u9646&\u7684\u82f1\u96c4\u3002\u8bfa\u5e1d&\u4e9a\u7edf\u6cbb\u8005\u827e&\u6251\u65cf\u7684\u914b\u957f&\u4efb\u547d\u4f69\u8bfa\u4e9a&\u4e3a\u8bfa\u5e1d\u4e9a\u7684&\u5b88\u62a4\u8005\u5e76\u4e14&\u4efb\u547d\u4f69\u8bfa\u4e9a&\u4e3a\u7edf\u5e05\u7740\u8bfa&\u5e1d\u4e9a\u9a91\u58eb\u56e2&\u7684\u56e2\u957f\u3002\u4f5c\u4e3a&\u65b0\u4efb\u7684\u9a91\u58eb&\u56e2\u56e2\u957f\uff0c\u4f69\u8bfa\u4e9a&\u53d1\u8a93\u8981\u634d\u536b&\u8bfa\u5e1d\u4e9a\u7684\u548c\u5e73&......",
        "\u5c11\u5e74\u4f69\u8bfa\u4e9a&\u4ed6\u662f\u62ef\u6551\u8fc7&\u8fd9\u8bfa\u5e1d\u4e9a\u5927&\u9646\u7684\u82f1\u96c4\u3002\u914b&\u957f\u628a\u516c\u4e3b\u6258&\u4ed8\u7ed9\u4f69\u8bfa\u4e9a&\u5e76\u4e14\u5e0c\u671b\u4ed6&\u6210\u4e3a\u8bfa\u5e1d\u4e9a&\u7684\u7edf\u9886\u7edf\u5e05&\u8fd9\u4e2a\u5927\u9646\u3002\u4f69&\u8bfa\u4e9a\u63a5\u53d7\u4e86&\u827e\u6251\u738b\u548c\u516c&\u4e3b\u7684\u6073\u6c42\u5e76&\u6210\u4e3a\u4e86\u8bfa\u5e1d&\u4e9a\u7684\u9886\u5bfc\u8005&\u634d\u536b\u7740\u8fd9\u4e2a&\u5927\u9646\u3002"
    };
    /**
     * Starts true, unlike most flags here, which start false.
     */
    private boolean musicOn = true;
    /**
     * Only the reference is final and shared; the 15 elements, indices 0 to 14, can still be
     * reassigned.
     */
    private static final String[] menuLabels = {
        "", "\u8DF3\u8FC7", "\u8FD4\u56DE", "\u7FFB\u9875", "\u9AD8\u5206\u699C", "", 
        "\u5173\u95ED", "\u662F", "\u5426", "\u83DC\u5355", "\u72B6\u6001", "\u88C5\u5907", "\u6FC0\u6D3B", 
        "\u4E22\u5F03", "\u786E\u5B9A"
    };
    /**
     * Font.getFont takes face, style and size. Face 0 is FACE_SYSTEM and style 0 is STYLE_PLAIN.
     * Size 8 is SIZE_SMALL, so this is the small plain system font.
     */
    protected final Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Size 0 is SIZE_MEDIUM, so tinyFont is the medium-sized plain system font.
     */
    protected final Font tinyFont = Font.getFont(0, 0, 0);
    /**
     * Size 16 is SIZE_LARGE, so mediumFont is the large plain system font. boldFont matches it
     * except for style 1, which is STYLE_BOLD.
     */
    protected final Font mediumFont = Font.getFont(0, 0, 16);
    protected final Font boldFont = Font.getFont(0, 1, 16);

}
