/*
 * A full-screen Nokia canvas that runs a dungeon game as a state machine keyed by byte codes in
 * state, and it also acts as the Runnable for its own worker thread. changeState frees the images
 * of the screen being left, loads those of the next screen and sets the soft-key action pair
 * through setSoftKeys. handleAction turns those action numbers into navigation, sales, purchases,
 * drops and altar offerings. Player progress is shared through the gameData bytes and the stats
 * ints, which the action handlers change before calling saveProgress.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The constructor starts a thread with this object as its Runnable, so the canvas is both the
 * drawing surface and the work loop.
 */
public class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Set to 39 by the constructor.
     */
    private int               maxLevel;
    Midlet                    midlet;
    /**
     * Reset to 0 each time state 71 is entered.
     */
    private int               settingsCursor = 0;
    /**
     * Chooses the three-byte inventory group at gameData[24 + selectedSlot * 3]; the first byte of
     * the group is the item type, and 0 means the slot is empty.
     */
    private byte              selectedSlot;         // 当前选中的装备栏
    private int               screenHeight;
    /**
     * Action numbers for the two soft keys; they are only written through setSoftKeys and match
     * the action codes that handleAction receives, e.g. 7 and 8 for confirm and cancel.
     */
    private int               leftSoftKey;
    private int               rightSoftKey;
    /**
     * Set together with fullRedraw whenever state 80 is entered.
     */
    private boolean           mapRedraw = false;
    /**
     * Set on entering state 78.
     */
    private boolean           statsDirty = false;
    private int               viewWidth;
    private int               viewHeight;
    private int               screenWidth;
    /**
     * For example, a 208-pixel-tall screen gives a play height of 192, because the constructor
     * subtracts 16 for the soft-key bar.
     */
    private int               playHeight;           // 屏幕高度减去底部软键栏
    private int               effectFrames;
    /**
     * The three shop arrays are parallel, with 30 entries each, all indexed by shopCursor; a kind
     * of 24 makes a purchase roll a random value and flag for the item.
     */
    private int[]             shopItemValues = new int[30];
    private byte[]            shopItemTypes = new byte[30];
    private byte[]            shopItemKinds = new byte[30];
    /**
     * Computed by action 13 from the selected slot and held until action 7 confirms the sale.
     */
    private int               salePrice;
    /**
     * Read by action 7 while valid is 11; the purchase goes ahead only when stats[20] is at least
     * this value.
     */
    private int               buyPrice;
    /**
     * The tileMap cell under the player, read as tileMap[gameData[3]][gameData[2]]; action 13
     * treats 4 as a shop and 10 as an altar.
     */
    private byte              currentTile;
    private byte              shopCursor;
    /**
     * Static, so it is shared across instances; set on every entry to state 80.
     */
    public static boolean     fullRedraw = false;
    private byte[][]          levelMap;
    /**
     * Indexed as [row][column], where gameData[3] is the row (0 to 19) and gameData[2] is the
     * column (0 to 23).
     */
    private byte[][]          tileMap = new byte[20][24];
    /**
     * The constructor starts the worker thread only while this is 68.
     */
    private byte              state = 68;
    /**
     * changeState overwrites this with the old state on each successful switch, so any value
     * assigned just before a changeState call is replaced.
     */
    private byte              previousState = 68;
    private byte              valid;                // 0=普通, 10=出售确认, 11=购买确认
    private String            message;
    private byte              hudPage;
    private int               scrollOffset;
    private int               effectType;
    private int               levelIndex;
    /**
     * stats[20] is the coin balance: sales add salePrice and purchases subtract buyPrice.
     * stats[18] is the amount passed to hurtPlayer at the altar and is copied into stats[19]
     * before castIllusion.
     */
    private int[]             stats = new int[23];
    /**
     * Key bytes are: [2] and [3], the player column and row; [8], which scales the altar chance;
     * [9] and [61], which feed the score; [10], a flag byte where bit 0x10 is set by offering type
     * 36 and bit 0x20 picks the page; [11], where 100 enables action 12; [24..], the slot triples;
     * and [60], which picks the effect of action 12.
     */
    private byte[]            gameData = new byte[92];
    private Image             splashImage;
    private Image             backgroundImage;
    private Image             logoImage;
    private Image             aboutImage;
    /**
     * All four are loaded on entering state 1; only the first two are cleared on leaving it.
     */
    private Image[]           titleImages = new Image[4];
    private Image             itemImage;
    private Image             slashImage;
    private Image             bodyImage;
    /**
     * Frames feanor0 to feanor12, reloaded on leaving state 85 or 86 and cleared on entering
     * either of them.
     */
    private Image[]           heroImages = new Image[13];
    private Image             petImage;
    private Image             overlayImage;
    private Image             keypadImage;
    private int               animFrame = 0;
    private boolean           gameOver;
    private int               tickCount;
    private int               endingPhase;
    private int               score;
    private int               recordsCursor;
    /**
     * 26 rows, each holding 11 shorts.
     */
    short[][] monsterTable = {{1, 1, 2, 0, 2, 400, 21, 20, 7, 7, 9}, {1, 1, 3, 0, 3, 250, 6, 20, 22, 12, 14},
            {2, 2, 2, 2, 3, 200, 1, 40, 7, 25, 23}, {3, 1, 3, 1, 4, 200, 7, 20, 8, 35, 28},
            {4, 2, 3, 16, 3, 100, 22, 30, 29, 50, 37}, {5, 2, 4, 2, 4, 200, 40, 10, 33, 73, 50},
            {6, 3, 3, 32, 3, 250, 8, 20, 9, 67, 56}, {7, 2, 4, 17, 5, 100, 4, 15, 24, 57, 65},
            {8, 4, 5, 82, 4, 150, 23, 15, 10, 80, 77}, {9, 5, 4, 8, 4, 200, 41, 10, 2, 87, 94},
            {11, 4, 7, 66, 4, 100, 30, 5, 25, 156, 134}, {12, 4, 8, 17, 5, 100, 4, 5, 12, 220, 280},
            {14, 3, 10, 32, 5, 50, 24, 3, 13, 308, 274}, {16, 5, 8, 1, 5, 100, 8, 7, 31, 338, 320},
            {17, 7, 7, 66, 4, 50, 29, 5, 34, 370, 387}, {19, 8, 7, 8, 5, 100, 9, 3, 15, 528, 401},
            {21, 8, 9, 34, 3, 50, 11, 5, 26, 577, 545}, {23, 9, 10, 16, 6, 70, 30, 3, 16, 614, 680},
            {25, 9, 12, 1, 6, 50, 4, 4, 17, 840, 700}, {27, 10, 12, 17, 7, 50, 10, 7, 27, 978, 950},
            {28, 10, 16, 32, 5, 50, 30, 5, 32, 1176, 1077}, {30, 12, 18, 8, 5, 30, 13, 2, 20, 1300, 1220},
            {33, 12, 12, 8, 8, 30, 25, 2, 28, 1378, 1404}, {11, 6, 6, 9, 4, 9950, 3, 50, 14, 900, 2000},
            {21, 10, 9, 12, 6, 9950, 3, 50, 35, 1508, 7777}, {37, 12, 12, 9, 12, 10000, 36, 10000, 36, 9999, 30000}};
    // 地图模板，每个字符由 decodeMapCell 解析
    private static final String[] mapPatterns = {"hhhhhhhojo4hh4o44hh4444h000000", "0000000ff0000f00ff00000000ff00",
            "f0000000f000f00ff00fff00000000", "000000000ff0ff0000000f0f00ff00", "0f000000f0000ff0f0000f00000000",
            "f00f000f00000ffff000f000000000", "0f0000000f0000f000f000f000ff00", "000f00f0000000f0f0f0ff000000f0",
            "00f000000000000f000f00000f0000", "0f00000ff0f0000f0000f0f0000000", "00f00f00000f00ff000f00f00f0000",
            "0f000000000f00f000000f000f0000", "0f0f000000000000f000f0f00f0000", "000ff0f0000000f0000000f00ff000",
            "00000f00ff000000f0f000f000f000", "0000f00f00000f00f0000f00ff0000"};
    /**
     * Reset to 0 on each entry to state 84.
     */
    private int               menuCursor = 0;
    private static final String[] battleMenuItems = {"1.\u7ee7\u7eed ", "2.\u5e2e\u52a9 ", "3.\u58f0\u97f3",
            "4.\u4e3b\u83dc\u5355"};
    /**
     * Entering state 70 always sets this to 1.
     */
    private int               panelIndex = 0;
    /**
     * Entering state 70 sets this to 1 when bit 0x20 of gameData[10] is set, and to 0 otherwise.
     */
    private int               pageIndex = 0;
    private static final String[] mainMenuItems = {"\u5f00\u59cb", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u8bbe\u7f6e",
            "\u8bb0\u5f55", "\u5173\u4e8e", "\u9000\u51fa"};
    /**
     * Action 3 in state 74 steps it through 0 to 5 and wraps to 0; it is also reset on entering
     * state 74 and by action 7 in state 73.
     */
    private int               keypadCursor = 0;     // 帮助页翻页位置
    // ============================================================
    // 帮助面板文本
    // ============================================================
    private static final String[] helpTexts = {"<<\u952e\u76d8\u64cd\u4f5c>>", "2,4,6,8 \u548c \u65b9\u5411\u952e:",
            "\u79fb\u52a8,\u653b\u51fb", "5 \u548c\u4e2d\u95f4\u952e:", "\u6361\u8d77\u9053\u5177,\u786e\u8ba4",
            "<<\u53c2\u6570>>", "(1)\u7b49\u7ea7;           ", "(2)\u9632\u5fa1\u529b;         ",
            "(3)\u529b\u91cf(\u653b\u51fb\u80fd\u529b);  ", "(4)\u4f53\u529b(\u751f\u547d\u4e0a\u5347\u503c);",
            "(5)\u654f\u6377(\u653b\u51fb\u9891\u7387);  ", "(6)\u667a\u529b(\u9632\u5fa1\u80fd\u529b);  ",
            "(7)\u751f\u547d\u548c\u7ecf\u9a8c\u503c.  ", "<<\u6218\u6597>>",
            "    :\u6cc9\u773c,\u968f\u673a\u5956\u52b1", "    :\u5b9d\u7bb1,\u83b7\u5f97\u5b9d\u7269",
            "    :\u796d\u575b,\u5728\u8fd9\u91cc\u6709  ", "\u673a\u4f1a\u9047\u5230\u7279\u522b\u4e8b\u4ef6.",
            "\u5ba0\u7269:\u63d0\u5347\u4eba\u7269\u5c5e\u6027", "\u5e76\u63d0\u9ad8\u7ecf\u9a8c\u503c",
            "<<\u5546\u5e97>>", "\u5728\u5546\u5e97\u91cc\u8d2d\u4e70\u7269\u54c1",
            "\u7684\u65f6\u5019,\u4ed8\u7ed9\u5546\u5e97 ", "\u8001\u677f\u4e00\u5b9a\u7684\u91d1\u989d. ",
            "\u5356\u88c5\u5907\u7684\u65f6\u5019\u5546\u5e97", "\u8001\u677f\u81ea\u5df1\u8ba1\u7b97\u4ef7\u683c",
            "\u6536\u8d2d.          ", "<<\u5ba0\u7269>>", "\u88c5\u5907\u86cb\u7684\u65f6\u5019\u5ba0",
            "\u7269\u5f00\u59cb\u57f9\u80b2.     ", "\u5403\u4e86\u4ed9\u8c46\u53ef\u4ee5\u4f7f",
            "\u5ba0\u7269\u6210\u957f.       ", "\u5982\u679c\u88c5\u5907\u522b\u7684\u5ba0\u7269",
            "\u5fc5\u987b\u4e22\u5f03\u539f\u5148\u7684.", "<<\u63d0\u793a>>", "1.\u53d6\u6863\u8fdb\u5165\u6e38\u620f",
            "\u6216\u91cd\u65b0\u8fd4\u56de\u67d0\u4e00\u5c42", "\u65f6\u5730\u56fe\u5c06\u968f\u673a\u751f\u6210",
            "2.\u5347\u7ea7\u65f6\u5c5e\u6027\u6709", "\u53ef\u80fd\u5e76\u4e0d\u589e\u957f",
            "3.\u81ea\u52a8\u5b58\u6863"};
    // ============================================================
    // 物品名称表
    // ============================================================
    private static final String[] itemNames = {"\u91d1\u5e01", "\u4ed9\u8c46", "\u529b\u91cf\u5377\u8f74",
            "\u9632\u5fa1\u5377\u8f74", "\u795e\u6c34", "\u5315\u9996", "\u94c1\u5251", "\u9752\u94dc\u5251",
            "\u534a\u6708\u5200", "\u6d77\u9b42\u5251", "\u51cc\u98ce\u5251", "\u7834\u9b42", "\u516b\u8352",
            "\u65a9\u9a6c\u5200", "\u4fee\u7f57\u5200", "\u964d\u9b54\u5200", "\u9752\u9f99\u5200",
            "\u9b54\u8840\u5251", "\u4e09\u5203\u5f0b", "\u900d\u9065\u67aa", "\u65e0\u673a\u68cd",
            "\u8f7b\u76d4\u7532", "\u9752\u94dc\u7532", "\u94f6\u76d4\u7532", "\u6218\u795e\u76d4\u7532",
            "\u5929\u9b54\u795e\u7532", "\u5723\u6218\u5b9d\u7532", "\u9713\u88f3\u7fbd\u8863",
            "\u5723\u9a91\u58eb\u7532", "\u5e03\u978b", "\u76ae\u978b", "\u94f6\u978b", "\u9ec4\u91d1\u978b",
            "\u7eff\u53f6\u624b\u5957", "\u5e7d\u7075\u624b\u5957", "\u80fd\u529b\u624b\u5957",
            "\u9ed1\u6697\u4e4b\u5fc3", "\u5ba0\u7269\u86cb", "\u5b9d\u7bb1", "\u795e\u79d8\u5200",
            "\u79fb\u52a8\u5377\u8f74", "\u706b\u7130\u5377\u8f74"};
    /**
     * 42 entries, one per itemNames entry, indexed by item type. The altar uses value / 100 as a
     * win threshold; Java integer division makes the -4 entries give a threshold of 0.
     */
    private int[] itemPrices = {
        -4, 3, 4500, 3000, 10, 10, 30, 70, 150, 300, 500, 1000, 3000, 7000, 15000,
        27000, 34000, 41000, 69000, 57000, 90000, 10, 20, 100, 1000, 5000, 10000,
        20000, 70000, 50, 200, 1000, 10000, 1000, 1000, 1000, 0, 100, 50, -4, 10, 100
    };
    // 商店价格表，顺序与 itemNames 对齐
    private static final int[] itemBasePrices = {
        -4, 3, 9000, 6000, 10, 50, 120, 230, 400, 820, 2400, 5500, 9500, 13500, 21500,
        32500, 40500, 47500, 75500, 62500, 96500, 75, 750, 3750, 5500, 9500, 14500, 24500, 74500, 750, 4700, 5500,
        14500, 3000, 3000, 3000, 0, 100, 50, -4, 20, 200
    };
    /**
     * 设置软键期间为 true，此时 changeState 不切换状态
     */
    boolean                   softKeysLocked = false;
    /**
     * Command type 4 is Command.OK; commandAction compares against these two references to tell
     * the soft keys apart.
     */
    private Command           leftCommand = new Command("", 4, 0);
    private Command           rightCommand = new Command("", 4, 0);
    /**
     * The record store is opened under the fixed name "Feanor2".
     */
    private RecordStorage     saveStore = new RecordStorage("Feanor2");
    boolean                   soundEnabled = false;
    boolean                   vibrationEnabled = false;
    private int               delayTicks = 0;
    private int               blinkTicks = 0;
    private boolean           showCursor = true;
    private int               scrollX = 0;
    private int               scrollY = 0;
    /**
     * Set to true each time the ending screens 85 or 86 are entered.
     */
    boolean                   muted;
    /**
     * Static and reset to 3 by each constructor call.
     */
    public static int         difficulty;
    /**
     * Static and reset to 2 by each constructor call.
     */
    public static int         gameSpeed;
    private int[]             volumeSteps = {0, 2, 3, 4};
    private static final String[] soundNames = {"die", "hit", "levelup", "miss", "take"};
    private static Player     currentPlayer = null;
    private static int        currentSound = -1;

    /**
     * 解析地图字符：'0' 有 1/9 的概率变为 2，数字返回其数值，
     * 'f' 随机返回 15 或 17，其余小写字母 'a' 起从 10 开始计。
     *
     * @param c 字符
     * @return int
     */
    private int decodeMapCell(char c) {
        // Every character up to '9', not only digits, takes this branch.
        if ((c <= '9')) {
            if (c == '0') {
                // A '0' cell becomes 2 only when randomInt(9) returns 0, so the same pattern can
                // decode differently on each call.
                if (randomInt(9) == 0) {
                    return 2;
                } else {
                    return 0;
                }
            } else {
                // Digits map to their value, so '4' gives 4.
                return (c - '0');
            }
        } else {
            if (c == 'f') {
                // randomInt(2) shifted left by one adds 0 or 2, giving 15 or 17.
                return 15 + (randomInt(2) << 1);
            } else {
                // Letters count from 'a' as 10: 'h' gives 17, 'j' gives 19 and 'o' gives 24. An
                // 'h' therefore matches one of the two 'f' outcomes.
                return c - 'a' + 10;
            }
        }
    }
    /**
     * 处理命令。
     *
     * @param c 指令
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d) {
        // Both commands are forwarded to keyPressed with the Nokia soft-key codes, -6 for the left
        // key and -7 for the right key, so command input and key input share one path.
        if (c == leftCommand) {
            System.out.println("commandAction:c == cmdLeft");
            keyPressed(-6);
        } else if (c == rightCommand) {
            System.out.println("commandAction:c == cmdRight");
            keyPressed(-7);
        }
    }
    /**
     * 处理菜单动作。
     *
     * @param action 动作编号
     * @return 是否已处理
     */
    public boolean handleAction(int action) {
        // A return of false means the action was not used in the current state.
        boolean ret = false;
        if (action == 6) {
            // Action 6 only leaves state 77 for state 80.
            if (state == 77) {
                changeState(80);
                ret = true;
            }
        } else if (action == 14) {
            // Action 14 in state 82 does nothing, so it returns false.
            if (state == 82) {
            }
        } else if (action == 3) {
            if (state == 74) {
                keypadCursor = (keypadCursor < 5) ? (keypadCursor + 1) : 0;
                repaint();
                ret = true;
            }
        } else if (action == 2) {
            // The checks run in order. For example, state 74 with previousState 84 fails the
            // second test (state is 74) and reaches the fourth, so it returns to 84. States 85 and
            // 72 fall through to state 70.
            if (state == 71) {
                changeState(70);
            } else if (state != 74 && previousState == 84) {
                changeState(80);
            } else if (state == 111) {
                changeState(70);
            } else if ((state != 85) && (state != 72)) {
                changeState(previousState);
            } else {
                changeState(70);
            }
            ret = true;
        } else if (action == 13) {
            // locatePlayer runs before gameData[2] and gameData[3] are read as the player
            // position.
            locatePlayer();
            boolean specialFlag = false;
            currentTile = tileMap[gameData[3]][gameData[2]];
            // An empty slot (type 0 or negative) skips everything and leaves ret false.
            if (gameData[24 + selectedSlot * 3] > 0) {
                salePrice = itemValue(gameData[24 + selectedSlot * 3], gameData[25 + selectedSlot * 3],
                        gameData[26 + selectedSlot * 3]);
                // Values above 45000 are compressed: 60000 becomes 45000 + 6000 = 51000.
                if (salePrice > 45000) {
                    salePrice = 45000 + salePrice / 10;
                }
                // A negative value blocks the sale, offering or drop, but ret is still set to true
                // below.
                if (salePrice >= 0) {
                    if (currentTile == 4) {
                        // 在商店里：等待确认出售
                        message = new StringBuffer().append(salePrice).append("\u51fa\u552e").toString();
                        // valid 10 makes the changeState(80) below show the 7/8 soft keys and skip
                        // the save until action 7 or 8 resolves it.
                        valid = 10;
                    } else if (currentTile == 10) {
                        // 在祭坛上献出物品
                        if (randomInt(100000) <= itemPrices[gameData[24 + selectedSlot * 3]] / 100) {
                            gainExperience(1000);
                            queueEffect(gameData[2], gameData[3], (byte) 35, (short) (randomInt(5) + 1), (byte) 1, 1);
                            message = "\u501f\u7ed9\u4f60\u795e\u8d4b\u7684\u529b\u91cf";
                        } else if (randomInt(10000) < (gameData[8] << 1)) {
                            gainExperience(100);
                            queueEffect(gameData[2], gameData[3], gameData[24 + selectedSlot * 3],
                                    (short) gameData[25 + selectedSlot * 3], (byte) 1, 0);
                        } else if (gameData[24 + selectedSlot * 3] == 36) {
                            // Offering type 36 sets bit 0x10 of gameData[10] and arms specialFlag,
                            // which later routes to state 82.
                            gameData[10] |= 0x10;
                            gainExperience(1000);
                            specialFlag = true;
                        } else {
                            gainExperience(10);
                            hurtPlayer(stats[18]);
                            message = "\u795e\u7684\u4fdd\u62a4..";
                        }
                        // Every altar branch consumes the offered item by zeroing the whole
                        // triple.
                        gameData[24 + selectedSlot * 3] = 0;
                        gameData[25 + selectedSlot * 3] = 0;
                        gameData[26 + selectedSlot * 3] = 0;
                    } else {
                        // 把物品丢在脚下
                        message = null;
                        // The drop places the slot's three bytes under the player; the slot is not
                        // cleared here.
                        queueEffect(gameData[2], gameData[3], gameData[24 + selectedSlot * 3],
                                (short) gameData[25 + selectedSlot * 3], gameData[26 + selectedSlot * 3], 0);
                    }
                    if (specialFlag) {
                        // These are set before the state changes so that state 82 starts with
                        // effect 12 running for 3 frames.
                        effectType = 12;
                        effectFrames = 3;
                    }
                    changeState(80);
                    if (valid != 10) {
                        // The repaint queued by changeState is flushed before saving; a pending
                        // sale (valid 10) is not saved yet.
                        serviceRepaints();
                        saveProgress();
                    }
                    if (specialFlag) {
                        changeState(82);
                    }
                }
                ret = true;
            }
        } else if (action == 9) {
            if (state != 1) {
                message = null;
                previousState = 80;
                // Opens state 84 with the message cleared. changeState then overwrites
                // previousState with the state being left, so the 80 assigned above does not last.
                changeState(84);
                ret = true;
            }
        } else if (action == 10) {
            changeState(77);
            ret = true;
        } else if (action == 11) {
            changeState(78);
            ret = true;
        } else if (action == 12) {
            // Only works while gameData[11] is 100, the same condition that makes changeState(77)
            // offer action 12. gameData[60] values other than 0 or 2 just use up the charge.
            if (gameData[11] == 100) {
                if (gameData[60] == 0) {
                    spawnMonsters(1);
                    message = "\u706b\u7130\u5723\u7075\u7684\u529b\u91cf\u5440\uff01";
                } else if (gameData[60] == 2) {
                    stats[19] = stats[18];
                    castIllusion();
                    message = "\u5e7b\u60f3\u7684\u529b\u91cf\u5440\uff01";
                }
                gameData[11] = 0;
                changeState(80);
                ret = true;
                // The pause comes after the state switch, so the new screen has been requested
                // before the one-second wait.
                sleep(1000);
            }
        } else if (action == 8) {
            // In state 80, action 8 only cancels a pending sale or purchase; with no pending
            // confirmation it returns false.
            if (state == 80) {
                if ((valid == 10) || (valid == 11)) {
                    message = null;
                    valid = 0;
                    changeState(80);
                    ret = true;
                }
            } else if (previousState == 84) {
                changeState(80);
                ret = true;
            } else {
                changeState(previousState);
                ret = true;
            }
        } else if (action == 7) {
            if (state == 100) {
                // In state 100, action 7 exits without setting ret.
                exitMidlet();
            } else if (state == 101) {
                changeState(70);
                ret = true;
            } else if (state == 81) {
                applyChoice();
                changeState(77);
                ret = true;
            } else if (state == 73) {
                keypadCursor = 0;
                changeState(85);
                ret = true;
            } else if (valid == 10) {
                // 确认出售
                stats[20] += salePrice;
                saveProgress();
                queueEffect(gameData[2], gameData[3], gameData[24 + selectedSlot * 3], (short) 0, (byte) 0, 0);
                message = new StringBuffer().append(salePrice).append("\u5356.").toString();
                valid = 0;
                changeState(80);
                ret = true;
            } else if (valid == 11) {
                // 确认购买
                if (stats[20] >= buyPrice) {
                    message = new StringBuffer().append(buyPrice).append("\u4e70.").toString();
                    // A kind of 24 rolls a value of randomInt(4) for types 5 and above, and a
                    // 1-in-10 flag for types 2 and above. Coins are deducted only if addItem
                    // accepts the item, but progress is saved either way.
                    if (shopItemKinds[shopCursor] == 24) {
                        if (addItem(shopItemTypes[shopCursor],
                                shopItemTypes[shopCursor] >= 5 ? (short) randomInt(4) : (short) 0,
                                randomInt(10) == 0 && shopItemTypes[shopCursor] >= 2 ? (byte) 1 : (byte) 0, true)) {
                            stats[20] -= buyPrice;
                        }
                        saveProgress();
                    } else {
                        if (addItem(shopItemTypes[shopCursor], (short) 0, (byte) 0, true)) {
                            stats[20] -= buyPrice;
                        }
                        saveProgress();
                    }
                } else {
                    // With too few coins nothing is bought, and valid still drops back to 0.
                    message = "\u91d1\u5e01\u4e0d\u591f\u4e86";
                }
                valid = 0;
                changeState(80);
                ret = true;
            } else {
                // Any other state, with no pending confirmation, returns to state 70.
                changeState(70);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The lock is held only across the two assignments; a changeState call made while it is held
     * returns false and leaves the state unchanged.
     */
    private void setSoftKeys(int left, int right) {
        softKeysLocked = true;
        this.leftSoftKey = left;
        this.rightSoftKey = right;
        softKeysLocked = false;
    }

    /**
     * Works in two passes: first it frees or reloads memory based on the state being left, then it
     * sets up the state being entered. It returns false only when softKeysLocked is true.
     */
    private boolean changeState(int newState) {
        if (softKeysLocked) {
            return false;
        }
        previousState = state;
        state = (byte) newState;

        // 释放上一个状态的资源，或在离开结束画面时重新载入游戏图片
        if ((previousState != 85) && (previousState != 86)) {
            if (previousState == 74) {
                keypadImage = null;
                System.gc();
            } else if (previousState == 76) {
                aboutImage = null;
                System.gc();
            } else if (previousState == 1) {
                releaseTitle();
                titleImages[0] = null;
                titleImages[1] = null;
                System.gc();
            } else if (previousState == 84) {
                // Leaving state 84 calls closeDialog.
                closeDialog();
            }
        } else {
            overlayImage = null;
            System.gc();
            heroImages[0] = loadImage("feanor0");
            heroImages[1] = loadImage("feanor1");
            System.gc();
            heroImages[2] = loadImage("feanor2");
            heroImages[3] = loadImage("feanor3");
            System.gc();
            heroImages[4] = loadImage("feanor4");
            heroImages[5] = loadImage("feanor5");
            System.gc();
            heroImages[6] = loadImage("feanor6");
            heroImages[7] = loadImage("feanor7");
            System.gc();
            heroImages[8] = loadImage("feanor8");
            heroImages[9] = loadImage("feanor9");
            System.gc();
            heroImages[10] = loadImage("feanor10");
            heroImages[11] = loadImage("feanor11");
            heroImages[12] = loadImage("feanor12");
            System.gc();
            bodyImage = loadImage("body");
            loadExtraImages(true);
            System.gc();
            itemImage = loadImage("item");
            System.gc();
            petImage = loadImage("pet");
            slashImage = loadImage("slash");
            System.gc();
        }

        if ((newState != 85) && (newState != 86)) {
            if (newState == 1) {
                // Only the path from state 67 releases the logo and splash images.
                if (previousState == 67) {
                    logoImage = null;
                    splashImage = null;
                    System.gc();
                }
                titleImages[0] = loadImage("title_1");
                System.gc();
                titleImages[1] = loadImage("title_2");
                titleImages[2] = loadImage("title_3");
                System.gc();
                titleImages[3] = loadImage("title_4");
                System.gc();
                setSoftKeys(9, 0);
            } else if (newState == 70) {
                // The save is loaded before bit 0x20 of gameData[10] is tested, so the page index
                // reflects the stored data.
                loadSave();
                if ((gameData[10] & 0x20) != 0) {
                    pageIndex = 1;
                    panelIndex = 1;
                } else {
                    pageIndex = 0;
                    panelIndex = 1;
                }
                setSoftKeys(14, 0);
            } else if (newState == 71) {
                settingsCursor = 0;
                setSoftKeys(14, 0);
            } else if (newState == 84) {
                menuCursor = 0;
                setSoftKeys(14, 0);
            } else if (newState == 72) {
                prepareOptions();
                setSoftKeys(14, 2);
            } else if (newState == 79) {
                setSoftKeys(14, 0);
            } else if (newState == 80) {
                // A valid value other than 0, 10 or 11 leaves the previous soft keys in place.
                if (valid == 0) {
                    hudPage = 1;
                    setSoftKeys(9, 10);
                } else if ((valid == 10) || (valid == 11)) {
                    setSoftKeys(7, 8);
                }
                fullRedraw = true;
                mapRedraw = true;
            } else if ((newState != 81) && (newState != 73)) {
                if (newState == 77) {
                    // Offers action 12 on the right key only when the same gameData[11] == 100
                    // condition that handleAction checks is met.
                    if (gameData[11] == 100) {
                        setSoftKeys(11, 12);
                    } else {
                        setSoftKeys(11, 6);
                    }
                } else if (newState == 78) {
                    statsDirty = true;
                    setSoftKeys(10, 13);
                } else if ((newState != 100) && (newState != 101)) {
                    if (newState == 82) {
                        setSoftKeys(14, 0);
                    } else if (newState == 111) {
                        setSoftKeys(14, 0);
                    } else if (newState == 74) {
                        System.gc();
                        keypadImage = loadImage("keypad");
                        System.gc();
                        keypadCursor = 0;
                    } else if (newState == 75) {
                        recordsCursor = 0;
                        setSoftKeys(14, 0);
                    } else if (newState == 76) {
                        aboutImage = loadImage("about");
                        setSoftKeys(14, 0);
                    }
                } else {
                    setSoftKeys(7, 8);
                }
            } else {
                repaint();
                serviceRepaints();
                setSoftKeys(7, 8);
            }
        } else {
            // 进入结束画面前释放游戏图片
            muted = true;
            heroImages[0] = null;
            heroImages[1] = null;
            heroImages[2] = null;
            heroImages[3] = null;
            heroImages[4] = null;
            heroImages[5] = null;
            heroImages[6] = null;
            heroImages[7] = null;
            heroImages[8] = null;
            heroImages[9] = null;
            heroImages[10] = null;
            heroImages[11] = null;
            heroImages[12] = null;
            loadExtraImages(false);
            petImage = null;
            slashImage = null;
            itemImage = null;
            bodyImage = null;
            System.gc();
            if (newState == 85) {
                endingPhase = 9;
            } else if (newState == 86) {
                // The constants add up to 381. For example, gameData[9] = 5, gameData[61] = 2 and
                // stats[20] = 990 give 1524 + 314 + 10 + 381 = 2229. A nonzero gameData[0] adds
                // 2229 * 30 / 100 = 668, for a score of 2897.
                score = (gameData[9] - 1) * 381
                        + gameData[61] * 157
                        + stats[20] / 99 + 385 - 198 + 396 - 202;
                if (gameData[0] != 0) {
                    score += score * 30 / 100;
                }
                endingPhase = 4;
                gameOver = true;
            }
            // The animation counters restart for both ending screens.
            animFrame = 0;
            scrollOffset = 0;
            tickCount = 0;
            if (newState == 85) {
                setSoftKeys(1, 2);
            } else if (newState == 86) {
                setSoftKeys(14, 0);
            }
        }
        repaint();
        return true;
    }

    protected void exitMidlet() {
        // destroyApp is called before notifyDestroyed, following the MIDlet rule that the
        // application cleans up before it reports itself destroyed.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    MainCanvas(Midlet midlet) {
        // These are static, so every new canvas resets the shared settings.
        difficulty = 3;
        gameSpeed = 2;
        maxLevel = 39;
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Subtracts 16 pixels for the soft-key bar; the view initially covers the whole play area.
        playHeight = getHeight() - 16;
        viewWidth = screenWidth;
        viewHeight = playHeight;
        state = 68;
        // state was just set to 68, so the check always passes and the worker thread is always
        // started.
        if (state == 68) {
            new Thread(this).start();
        }
    }
}
