/*
 * Runs a tile-based game on a full-screen canvas from its own thread. run() sizes a view grid from
 * the screen in 16-pixel tiles, plays a timed splash, loads its images while painting a progress
 * counter, and then hands control to the game loop. processKey() is a state machine that switches
 * on the byte state and on the last key code in menuIndex. Soft keys go to handleKeyCode first;
 * other keys move between menu, settings, inventory and map states through changeState. charHeight
 * holds the state to return to from shared sub-screens, and playerData and stats hold the player
 * values that initPlayer and resetRun set up before play.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Implements Runnable; run() holds the whole startup sequence and ends only when the game loop
 * returns or throws.
 */
public class MainCanvas extends FullCanvas implements Runnable {

    private boolean paused = false;

    // visible map size in 16-pixel tiles
    private int viewWidth = 8;

    /**
     * Rows of tiles, rounded up like viewWidth; run() replaces both defaults with values computed
     * from the screen size.
     */
    private int viewHeight = 9;

    // tiles between the view edge and the player's tile
    private int cursorCol = 3;

    /**
     * run() sets this to viewWidth - cursorCol - 1, the number of columns to the right of the
     * player's column.
     */
    private int jumpHeight = 4;

    /**
     * Rows above the player's tile, so baseGrid[cursorY][cursorCol] is the player's cell in the
     * view grids.
     */
    private int cursorY = 4;

    /**
     * Rows below the player's tile, set by run() to viewHeight - cursorY - 1.
     */
    private int maxScrollY = 4;

    Midlet instance;

    /**
     * Splash frame counter; run() keeps showing frames while it is at most 20.
     */
    private int splashFrame = 0;

    // last key code received
    private int menuIndex;

    private int cursorX;

    /**
     * Entry 0 to 2 on state 71; entries 0 and 1 are stored in playerData[0], and entry 2 goes back
     * to the menu.
     */
    private int choiceIndex = 0;

    /**
     * Inventory slot in state 78; the twelve slots sit four to a row, each three bytes wide in
     * playerData starting at index 24.
     */
    private byte selectedSlot;

    /**
     * When true, it cuts the splash loop in run() short.
     */
    private boolean finished;

    private String itemTitle;

    private String itemStats;

    private String messageLine3;

    private int gold;

    private int level;

    private int lives;

    /**
     * While true, state 80 ignores input and skips its tick counters.
     */
    private boolean needsRedraw = false;

    private boolean fightFlag = false;

    private boolean bossSpawned = false;

    private boolean showMenu = false;

    private boolean showHelp = false;

    private boolean eventTriggered = false;

    private int screenWidth;

    private int screenHeight;

    private int spareCounter;

    private int viewScale;

    /**
     * Per-entity arrays of 30 entries; resetRun zeroes the four int arrays but leaves the byte and
     * short arrays below untouched.
     */
    private int[] monsterDamageLatest = new int[30];

    private int[] itemCount = new int[30];

    private int[] burnTimer = new int[30];

    private int[] itemPrice = new int[30];

    private byte[] drop = new byte[30];

    /**
     * itemLevels, partyMp and itemKinds are indexed by mapLayer and supply an entity's values to
     * applyItem in state 80.
     */
    private byte[] itemLevels = new byte[30];

    private short[] partyMp = new short[30];

    private byte[] itemKinds = new byte[30];

    private int buyPrice;

    private byte direction;

    private byte mapLayer;

    private byte aliveCount;

    public static boolean debug = false;

    /**
     * distanceMap, baseGrid and eventMap are created in run() with one cell per visible tile, the
     * first index running over viewHeight.
     */
    private byte[][] distanceMap;

    private byte[][] baseGrid;

    private byte[][] eventMap;

    /**
     * Whole map; the player's cell is tiles[playerData[3]][playerData[2]].
     */
    private byte[][] tiles = new byte[20][24];

    /**
     * Current screen; processKey switches on it, and most transitions go through changeState.
     */
    private byte state = 68;

    // state to return to after a sub-screen
    private byte charHeight = 68;

    /**
     * State 80 reads input only while this is 0; the buy branch sets it to 11.
     */
    private byte statusTimer;

    private String dialogText;

    private String message;

    private byte battleRound;

    private int frameTick;

    private boolean loaded = false;

    private int animFrame;

    private int bonusLatest;

    private int bonusNew;

    private int bonusMid;

    private int bonusOld;

    /**
     * stats[18] and stats[19] start equal in initPlayer, and stats[22] is set to 1 at startup and
     * then raised by the state 80 tick counter.
     */
    private int[] stats = new int[23];

    /**
     * [0] holds the state 71 choice, [2] and [3] index the player's map cell, 24 to 59 hold twelve
     * 3-byte slots, and [60] and [61] are set just after them.
     */
    private byte[] playerData = new byte[92];

    private int dialogLen;

    private byte dialogSpeaker;

    private int countdown;

    private byte textLines;

    byte attackBonus;

    private Image imgTitle;

    private Image bgImage;

    private Image imgBackground;

    private Image imgHud;

    private Image[] imgEnemies = new Image[21];

    private Image imgHero;

    private Image imgShadow;

    private Image imgMap;

    private Image bodyImage;

    private Image[] feanorImages = new Image[13];

    private Image imgFace;

    private Image imgFrame;

    private Image petImage;

    private Image[] iconImages = new Image[15];

    private InputStream dataStream = null;

    /**
     * Read offset while tile.dat is sliced into separate images.
     */
    private int dataPos = 0;

    private int[] extraData = new int[54];

    private int curStage;

    /**
     * Cycles through 0, 1 and 2 from row 1 of the state 75 settings screen.
     */
    private int frameDelay = 1;

    // byte lengths of the images packed one after another in /tile.dat
    private int[] stageHeights = {222, 226, 239, 225, 209, 244, 254, 257, 233, 272, 272, 259, 219, 251, 235, 272, 305, 303, 328,
            272, 208};

    /**
     * Row 0 to 3 of the state 84 menu; row 2 is the volume toggle.
     */
    private int menuCursor = 0;

    /**
     * Main menu entry, 0 to 6 when pageIndex is 1 and 1 to 6 otherwise.
     */
    private int panelIndex = 0;

    private int pageIndex = 0;

    /**
     * Position 0 to 5 on state 74, wrapping in both directions.
     */
    private int keypadCursor = 0;

    boolean restartRequested = false;

    // loading progress shown while the assets load
    private int encounterCount = 0;

    /**
     * Toggled with '#' (key code 35) in states 85 and 86; run() sets it true just before the game
     * loop starts.
     */
    boolean dialogOpen;

    /**
     * Static start level, applied by resetRun through applyStartLevel.
     */
    public static int startLevel;

    /**
     * Startup sequence: layout, splash, asset load, then the game loop, with any exception printed
     * rather than rethrown.
     */
    public void run() {
        try {
            // loadStats runs first, and screenWidth and screenHeight must hold the canvas size by
            // the time the next lines read them.
            loadStats();
            // Rounds up so a partial tile at the edge is still covered; a 176 by 208 screen gives
            // 11 by 13 tiles.
            viewWidth = screenWidth / 16 + ((screenWidth % 16) > 0 ? 1 : 0);
            viewHeight = screenHeight / 16 + ((screenHeight % 16) > 0 ? 1 : 0);
            // For 176 wide, (176-16)/16/2 = 5, which leaves 11-5-1 = 5 columns on the right; for
            // 208 high the player's row is 6, with 6 rows below it.
            cursorCol = (screenWidth - 16) / 16 / 2;
            cursorY = (screenHeight - 16) / 16 / 2;
            jumpHeight = viewWidth - cursorCol - 1;
            maxScrollY = viewHeight - cursorY - 1;
            // The three view grids depend on the sizes just computed, so they are built here
            // rather than at their declarations.
            distanceMap = new byte[viewHeight][viewWidth];
            baseGrid = new byte[viewHeight][viewWidth];
            eventMap = new byte[viewHeight][viewWidth];
            imgHud = loadImage("logo");
            imgTitle = loadImage("monternet");
            bgImage = loadImage("bbox");
            imgBackground = loadImage("slogan");
            // A key press in state 2 switches to state 1 in processKey, but this loop still runs
            // until frame 20 or until finished is set.
            state = 2;
            // At most 21 frames, 100 ms apart; splashFrame is a field, so the loop starts from
            // whatever value it already holds.
            for (; splashFrame <= 20 && !finished; splashFrame++) {
                repaint();
                sleep(100);
            }
            // Releases the splash-only images and requests collection before the large asset load.
            imgTitle = null;
            imgBackground = null;
            System.gc();
            // State 67 is shown while loading.
            state = 67;
            stats[22] = 1;
            loadProgress();
            // Play starts only if loadAssets returns true; on false, run() ends without entering
            // the game loop.
            if (loadAssets()) {
                changeState(1);
                try {
                    dialogOpen = true;
                    gameLoop();
                } catch (Exception e) {
                    // A failure inside the loop is printed, and run() then returns.
                    System.out.println("Exception:e:" + e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up a new character in playerData and stats, then recomputes the derived values.
     */
    private void initPlayer() {
        // Clears indices 1 to 3 and 9 to 22, keeping index 0 (the state 71 choice) and indices 4
        // to 8.
        for (byte index = 1; index < 23; index++) {
            if (index < 4 || index > 8) {
                playerData[index] = 0;
            }
        }

        // Slot bytes sit at 24+3*slot. Slots 0, 4 and 8 get 4, slot 1 gets 40, slot 5 gets 37 and
        // the rest get 0. The second byte is always cleared, and the third is random only for
        // slots 0, 4 and 8.
        for (byte slot = 0; slot < 12; slot++) {
            if (slot % 4 == 0) {
                playerData[24 + 3 * slot] = 4;
            } else if (slot == 1) {
                playerData[24 + 3 * slot] = 40;
            } else if (slot == 5) {
                playerData[24 + 3 * slot] = 37;
            } else {
                playerData[24 + 3 * slot] = 0;
            }
            playerData[25 + 3 * slot] = 0;
            if (slot % 4 == 0) {
                playerData[26 + 3 * slot] = (byte) randomInt(2);
            } else {
                playerData[26 + 3 * slot] = 0;
            }
        }

        playerData[9] = 1;
        playerData[12] = 5;
        playerData[14] = 1;
        playerData[15] = 21;
        playerData[60] = 10;
        playerData[61] = -1;
        stats[16] = 0;
        stats[17] = 0;
        // Built from the kept playerData[6] plus 5, and stats[19] starts equal to it.
        stats[18] = playerData[6] + 5;
        stats[19] = stats[18];
        stats[20] = 100;
        stats[21] = 200000;
        stats[22] = 1;
        // Runs last so that it sees every value set above.
        recalculateStats();
    }

    /**
     * Clears per-run counters, text and the 30-entry int arrays, then recomputes stats and applies
     * startLevel.
     */
    private void resetRun() {
        animFrame = 0;
        lives = 0;
        frameTick = 0;
        textLines = 0;
        dialogSpeaker = 0;
        // A two-step polynomial in playerData[9] using int arithmetic. For playerData[9] = 1:
        // 3+47+226 = 276, then 276*1*2/12 + 24 = 70.
        dialogLen = 3 * playerData[9] * playerData[9] + 47 * playerData[9] + 226;
        dialogLen = (dialogLen * playerData[9] * (playerData[9] + 1)) / 12 + 24 * playerData[9];
        // The same pattern in playerData[61], with Java division truncating toward zero. For the
        // -1 set by initPlayer: 7-3+28 = 32, then 32*(-1)*2/7 = -9, and -9-5+24 = 10.
        countdown = 7 * playerData[61] * playerData[61] + 3 * playerData[61] + 28;
        countdown = (countdown * playerData[61] * (playerData[61] + 3)) / 7 + 5 * playerData[61] + 24;
        bonusOld = 0;
        bonusMid = 0;
        bonusNew = 0;
        bonusLatest = 0;
        // Only the four int arrays are zeroed here; drop, itemLevels, partyMp and itemKinds keep
        // their contents.
        for (int i = 0; i < 30; i++) {
            monsterDamageLatest[i] = 0;
            itemCount[i] = 0;
            burnTimer[i] = 0;
            itemPrice[i] = 0;
        }

        aliveCount = 0;
        selectedSlot = 0;
        message = null;
        dialogText = null;
        bossSpawned = false;
        showMenu = false;
        showHelp = false;
        // applyStartLevel runs after recalculateStats, so it sees the refreshed values.
        recalculateStats();
        applyStartLevel(startLevel);
    }

    /**
     * Loads images in groups and raises encounterCount from 20 to 120 as progress between them.
     * Any exception returns false, and images loaded before the failure stay assigned.
     */
    private boolean loadAssets() {
        System.gc();
        // serviceRepaints after repaint forces the progress frame to paint before the next
        // blocking load starts.
        repaint();
        serviceRepaints();
        dataPos = 0;
        System.gc();
        loadMonsterImages(true);
        System.gc();
        try {
            reserved();
            Class ownClass = getClass();
            dataStream = ownClass.getResourceAsStream("/tile.dat");
            // 5305 is the sum of the 21 stageHeights entries, so the buffer holds every packed
            // image.
            byte tileData[] = new byte[5305];
            readAll(dataStream, tileData);
            dataStream.close();
            encounterCount = 20;
            repaint();
            serviceRepaints();
            dataPos = 0;
            // dataPos walks the buffer: image 0 covers bytes 0 to 221, image 1 starts at 222, and
            // so on.
            for (int i = 0; i < 21; i++) {
                imgEnemies[i] = Image.createImage(tileData, dataPos, stageHeights[i]);
                dataPos += stageHeights[i];
            }

            encounterCount = 50;
            repaint();
            serviceRepaints();
            System.gc();
            imgHero = loadImage("item");
            System.gc();
            encounterCount = 60;
            repaint();
            serviceRepaints();
            imgMap = loadImage("brmark");
            bodyImage = loadImage("body");
            System.gc();
            encounterCount = 65;
            repaint();
            serviceRepaints();
            feanorImages[0] = loadImage("feanor0");
            feanorImages[1] = loadImage("feanor1");
            encounterCount = 70;
            repaint();
            serviceRepaints();
            System.gc();
            feanorImages[2] = loadImage("feanor2");
            feanorImages[3] = loadImage("feanor3");
            encounterCount = 75;
            repaint();
            serviceRepaints();
            System.gc();
            feanorImages[4] = loadImage("feanor4");
            feanorImages[5] = loadImage("feanor5");
            encounterCount = 80;
            repaint();
            serviceRepaints();
            System.gc();
            feanorImages[6] = loadImage("feanor6");
            feanorImages[7] = loadImage("feanor7");
            encounterCount = 85;
            repaint();
            serviceRepaints();
            System.gc();
            feanorImages[8] = loadImage("feanor8");
            feanorImages[9] = loadImage("feanor9");
            encounterCount = 90;
            repaint();
            serviceRepaints();
            System.gc();
            feanorImages[10] = loadImage("feanor10");
            feanorImages[11] = loadImage("feanor11");
            feanorImages[12] = loadImage("feanor12");
            encounterCount = 95;
            repaint();
            serviceRepaints();
            System.gc();
            imgFace = loadImage("num");
            imgFrame = loadImage("exphp");
            encounterCount = 100;
            repaint();
            serviceRepaints();
            System.gc();
            petImage = loadImage("pet");
            imgShadow = loadImage("slash");
            encounterCount = 105;
            repaint();
            serviceRepaints();
            System.gc();
            iconImages[0] = loadImage("com_0");
            iconImages[1] = loadImage("com_1");
            iconImages[2] = loadImage("com_2");
            iconImages[3] = loadImage("com_3");
            encounterCount = 109;
            repaint();
            serviceRepaints();
            System.gc();
            iconImages[4] = loadImage("com_4");
            iconImages[5] = loadImage("com_5");
            iconImages[6] = loadImage("com_6");
            iconImages[7] = loadImage("com_7");
            iconImages[8] = loadImage("com_8");
            encounterCount = 115;
            repaint();
            serviceRepaints();
            System.gc();
            iconImages[9] = loadImage("com_9");
            iconImages[10] = loadImage("com_10");
            iconImages[11] = loadImage("com_11");
            System.gc();
            iconImages[12] = loadImage("com_12");
            iconImages[13] = loadImage("com_13");
            iconImages[14] = loadImage("com_14");
            encounterCount = 120;
            repaint();
            serviceRepaints();
            System.gc();
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }

    /**
     * Handles the key code in menuIndex for the current state, reading and writing shared fields
     * and switching screens through changeState.
     */
    private void processKey() {
        // After an event, the next key first waits one second and is then handled as usual.
        if(eventTriggered) {
            sleep(1000);
            eventTriggered = false;
        }
        dialogText = null;
        // Soft keys -6 and -7 go to handleKeyCode first, with gold or level; if it returns true
        // the key is consumed and nothing below runs. The text lines are cleared either way.
        if(menuIndex == -6) {
            message = null;
            itemTitle = null;
            itemStats = null;
            messageLine3 = null;
            boolean handled = handleKeyCode(gold);
            // Cleared before the early return as well, so both normal exits leave restartRequested
            // false.
            restartRequested = false;
            if(handled)
                return;
        } else if(menuIndex == -7) {
            message = null;
            itemTitle = null;
            itemStats = null;
            messageLine3 = null;
            boolean handled = handleKeyCode(level);
            restartRequested = false;
            if(handled)
                return;
        }
        switch(state) {
        default:
            break;

        // Any key skips the rest of the splash.
        case 2: // '\002'
            changeState(1);
            break;

        case 1: // '\001'
            // -5 or '5' (code 53) confirms, and most screens below accept both.
            if(menuIndex == -5 || menuIndex == 53) {
                changeState(70);
                repaint();
            }
            break;

        case 70: // 'F'
            // number keys pick a main menu entry directly
            if(pageIndex == 1 && menuIndex >= 49 && menuIndex <= 55) {
                // With pageIndex 1, keys '1' to '7' map to entries 0 to 6; otherwise '1' to '6'
                // map to 1 to 6. menuIndex is rewritten to -5 so the confirm branch runs in the
                // same call.
                panelIndex = menuIndex - 49;
                menuIndex = -5;
            } else if(menuIndex >= 49 && menuIndex <= 54) {
                panelIndex = menuIndex - 49 + 1;
                menuIndex = -5;
            }
            // Wraps within the page's range: with pageIndex 0, stepping back from 1 gives 6, and
            // stepping forward from 6 gives 1.
            if(menuIndex == -3 || menuIndex == -1) {
                if(pageIndex == 1)
                    panelIndex = panelIndex <= 0 ? 6 : panelIndex - 1;
                else
                    panelIndex = panelIndex <= 1 ? 6 : panelIndex - 1;
                repaint();
            } else if(menuIndex == -4 || menuIndex == -2) {
                if(pageIndex == 1)
                    panelIndex = panelIndex >= 6 ? 0 : panelIndex + 1;
                else
                    panelIndex = panelIndex >= 6 ? 1 : panelIndex + 1;
                repaint();
            } else if(menuIndex == -5) {
                switch(panelIndex) {
                default:
                    break;

                case 0: // '\0'
                    changeState(71);
                    break;

                case 1: // '\001'
                    // Sets state directly instead of going through changeState.
                    if(pageIndex == 1)
                        state = 94;
                    else
                        changeState(71);
                    break;

                case 2: // '\002'
                    changeState(74);
                    break;

                case 3: // '\003'
                    changeState(75);
                    break;

                case 4: // '\004'
                    changeState(111);
                    break;

                case 5: // '\005'
                    // viewScale keeps the current state (70) when entry 5 opens state 76.
                    viewScale = state;
                    changeState(76);
                    break;

                case 6: // '\006'
                    exitMidlet();
                    break;
                }
            }
            break;

        case 71: // 'G'
            // Keys '1' to '3' select an entry and confirm it at once.
            if(menuIndex >= 49 && menuIndex <= 51) {
                choiceIndex = menuIndex - 49;
                menuIndex = -5;
            }
            if(menuIndex == -3 || menuIndex == -1) {
                choiceIndex = choiceIndex <= 0 ? 2 : choiceIndex - 1;
                repaint();
            } else if(menuIndex == -4 || menuIndex == -2) {
                choiceIndex = choiceIndex >= 2 ? 0 : choiceIndex + 1;
                repaint();
            } else if(menuIndex == -5) {
                // Choices 0 and 1 are stored in playerData[0], which state 79 later tests; choice
                // 2 returns to the menu.
                if(choiceIndex != 2) {
                    playerData[0] = (byte)choiceIndex;
                    changeState(72);
                } else {
                    changeState(70);
                }
            }
            break;

        case 72: // 'H'
            if(menuIndex == -5 || menuIndex == -6) {
                // Records 72 as the return state for the next screen.
                charHeight = state;
                changeState(73);
            }
            break;

        case 82: // 'R'
            if(menuIndex == -5 || menuIndex == 53) {
                changeState(86);
                repaint();
            }
            break;

        case 74: // 'J'
            if(menuIndex == -3) {
                // Horizontal keys cycle through 0 to 5 with wraparound.
                keypadCursor = keypadCursor > 0 ? keypadCursor - 1 : 5;
                repaint();
            } else if(menuIndex == -4) {
                keypadCursor = keypadCursor < 5 ? keypadCursor + 1 : 0;
                repaint();
            } else if(menuIndex == -5 || menuIndex == 53)
                if(charHeight != 84)
                    changeState(charHeight);
                else
                    changeState(80);
            // Repaints after every key, including after a state change.
            repaint();
            break;

        case 75: // 'K'
            // Vertical keys swap between row 0 (volume) and row 1 (frameDelay).
            if(menuIndex == -1 || menuIndex == -2)
                curStage = curStage <= 0 ? 1 : 0;
            else if(menuIndex == -3) {
                // Volume toggles between 0 and 1, and any level above 0 becomes 0. Left cycles
                // frameDelay 2, 1, 0, 2; right, below, cycles it the other way.
                if(curStage == 0)
                    setVolume(getVolume() <= 0 ? 1 : 0);
                else if(frameDelay == 2)
                    frameDelay = 1;
                else if(frameDelay == 1)
                    frameDelay = 0;
                else
                    frameDelay = 2;
            } else if(menuIndex == -4) {
                if(curStage == 0)
                    setVolume(getVolume() <= 0 ? 1 : 0);
                else
                if(frameDelay == 2)
                    frameDelay = 0;
                else if(frameDelay == 1)
                    frameDelay = 2;
                else
                    frameDelay = 1;
            } else if(menuIndex == -5 || menuIndex == 53) {
                // Settings are saved before returning to the state held in charHeight.
                saveProgress();
                changeState(charHeight);
            }
            repaint();
            break;

        case 85: // 'U'
            // '#' toggles dialogOpen without leaving the screen.
            if(menuIndex == 35)
                dialogOpen = !dialogOpen;
            if(menuIndex == -5 || menuIndex == 53 || menuIndex == -6) {
                // Starts a new game: loaded is cleared, the player is set up, a level is built,
                // and play begins in state 80.
                loaded = false;
                initPlayer();
                generateLevel();
                changeState(80);
            }
            break;

        case 86: // 'V'
            if(menuIndex == 35)
                dialogOpen = !dialogOpen;
            if(menuIndex == -5 || menuIndex == 53) {
                changeState(111);
                repaint();
            }
            break;

        case 111: 
            if(menuIndex == -5 || menuIndex == 53)
                changeState(70);
            break;

        case 76: // 'L'
            if(menuIndex == -5 || menuIndex == 53) {
                changeState(70);
                repaint();
            }
            break;

        case 84: // 'T'
            try {
                // Number keys are shortcuts: '1' resumes, '2' opens settings that return to 80,
                // '3' highlights row 2 and toggles volume, and '4' opens state 101, which returns
                // here.
                if(menuIndex == 49) {
                    changeState(80);
                } else

                if(menuIndex == 50) {
                    charHeight = 80;
                    changeState(74);
                } else

                if(menuIndex == 51) {
                    menuCursor = 2;
                    setVolume(getVolume() <= 0 ? 1 : 0);
                } else

                if(menuIndex == -3) {
                    // Horizontal keys toggle volume only while row 2 is highlighted.
                    if(menuCursor == 2)
                        setVolume(getVolume() <= 0 ? 1 : 0);
                } else

                if(menuIndex == -4) {
                    if(menuCursor == 2)
                        setVolume(getVolume() <= 0 ? 1 : 0);
                } else

                if(menuIndex == 52) {
                    charHeight = state;
                    changeState(101);
                } else

                if(menuIndex == -1) {
                    // Vertical keys move through rows 0 to 3 with wraparound.
                    menuCursor = menuCursor <= 0 ? 3 : menuCursor - 1;
                } else

                if(menuIndex == -2) {
                    menuCursor = menuCursor < 3 ? menuCursor + 1 : 0;
                } else

                if(menuIndex == -5)
                    switch(menuCursor) {
                    default:
                        break;

                    // Rows 0 and 2 both resume play.
                    case 0: // '\0'
                        changeState(80);
                        break;

                    case 1: // '\001'
                        charHeight = 80;
                        changeState(74);
                        break;

                    case 2: // '\002'
                        changeState(80);
                        break;

                    case 3: // '\003'
                        charHeight = state;
                        changeState(101);
                        break;
                    }
                // Every key here repaints; an exception is printed and the state is kept.
                repaint();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            break;

        case 77: // 'M'
            // Only soft key -7 leaves this screen, and it has already been offered to
            // handleKeyCode at the top.
            if(menuIndex == -7) {
                message = null;
                refreshTarget();
                changeState(80);
            }
            break;

        case 78: // 'N'
            // Item text is cleared on every key in this screen.
            message = null;
            itemTitle = null;
            itemStats = null;
            messageLine3 = null;
            if(menuIndex == -1 || menuIndex == 50) {
                // The column is slot % 4. Left from column 0 jumps to column 3 of the same row (4
                // becomes 7), and right from column 3 jumps back (7 becomes 4).
                if((selectedSlot + 4) % 4 == 0)
                    selectedSlot += 3;
                else
                    selectedSlot--;
                fightFlag = true;
            } else if(menuIndex == -2 || menuIndex == 56) {
                if((selectedSlot + 4) % 4 == 3)
                    selectedSlot -= 3;
                else
                    selectedSlot++;
                fightFlag = true;
            } else if(menuIndex == -3 || menuIndex == 52) {
                if(selectedSlot >= 0)
                    selectedSlot -= 4;
                else
                    selectedSlot += 12;
                fightFlag = true;
            } else if(menuIndex == -4 || menuIndex == 54) {
                if(selectedSlot <= 7)
                    selectedSlot += 4;
                else
                    selectedSlot -= 12;
                fightFlag = true;
            } else if(menuIndex == -5 || menuIndex == 53 || menuIndex == -6) {
                byte item;
                // item is read before useSlot, so the checks below use the slot's value from
                // before the use.
                if((item = playerData[24 + selectedSlot * 3]) == 37) {
                    // Item 37 opens state 77 only when playerData[60] is 10; otherwise state 81
                    // opens, with this state as its return.
                    if(playerData[60] == 10) {
                        useSlot();
                        changeState(77);
                    } else {
                        charHeight = state;
                        changeState(81);
                    }
                } else {
                    useSlot();
                    // Items 1 to 4 and above 39 return to the map after use; any other item keeps
                    // the inventory open.
                    if(item > 0 && item < 5 || item > 39) {
                        refreshTarget();
                        changeState(80);
                    }
                }
                // Set after every navigation key and every confirm in this screen.
                fightFlag = true;
            }
            break;

        case 79: // 'O'
            animFrame = 0;
            // When playerData[0] is 0, the player continues on a new level with stats[19] at three
            // quarters of stats[18]; for example, 20 gives 15.
            if(playerData[0] == 0) {
                loaded = false;
                stats[19] = (stats[18] * 3) / 4;
                generateLevel();
                message = "\u55ef..\u55ef..\u8FD9\u91CC\u662F\uFF1F";
                changeState(80);
            } else {
                // Subtracts 32 only when bit 0x20 is set, so it clears just that bit without
                // borrowing from higher bits.
                if((playerData[10] & 0x20) != 0)
                    playerData[10] -= 32;
                saveStats();
                changeState(70);
            }
            break;

        case 80: // 'P'
            // Reset on every key and raised to 2 below when the current tile is 4.
            battleRound = 0;
            messageLine3 = null;
            // Input and the tick counters are handled only when no redraw is pending.
            if(!needsRedraw) {
                // textLines runs 1 to 100 and then 0, a cycle of 101 calls. At each 1, stats[22]
                // rises by one unless stats[22]+1 is not positive, in which case addEnergy(-10000)
                // runs instead.
                if(textLines < 100) {
                    textLines++;
                    if(textLines == 1)
                        if(stats[22] + 1 > 0)
                            stats[22]++;
                        else
                            addEnergy(-10000);
                } else {
                    textLines = 0;
                }
                // playerData[11] rises at 9, 19 and so on up to 99, ten times per cycle and capped
                // at 100, but only when playerData[61] is at least 5 and playerData[60] is not 1.
                if(playerData[61] >= 5 && playerData[60] != 1 && textLines % 10 == 9 && playerData[11] < 100)
                    playerData[11]++;
                message = null;
                if(statusTimer == 0) {
                    if(menuIndex == -3 || menuIndex == -4 || menuIndex == -1 || menuIndex == -2 || menuIndex == 52 || menuIndex == 54 || menuIndex == 50 || menuIndex == 56) {
                        // Arrow keys and keypad '2', '4', '6' and '8' share moves, and lives
                        // records the facing: 1 for -3/'4', 2 for -4/'6', 0 for -2/'8', and 3 for
                        // -1/'2'.
                        if(menuIndex == -3 || menuIndex == 52)
                            lives = 1;
                        else
                        if(menuIndex == -4 || menuIndex == 54)
                            lives = 2;
                        else
                        if(menuIndex == -2 || menuIndex == 56)
                            lives = 0;
                        else
                        if(menuIndex == -1 || menuIndex == 50)
                            lives = 3;
                        // After moving, the tile under the player's new cell is read into
                        // direction.
                        movePlayer(menuIndex);
                        advanceTurn();
                        refreshTarget();
                        direction = tiles[playerData[3]][playerData[2]];
                        needsRedraw = true;
                    } else
                    if(menuIndex == -5 || menuIndex == 53 || menuIndex == -6) {
                        // Confirm reads the tile under the player and refreshes the target before
                        // choosing an action.
                        direction = tiles[playerData[3]][playerData[2]];
                        refreshTarget();
                        // A non-negative mapLayer selects an entry in the 30-entry entity arrays.
                        if(mapLayer >= 0) {
                            // Tile 4 with a nonzero entity type shows buyPrice and sets
                            // statusTimer to 11, which blocks input until it returns to 0.
                            if(direction == 4 && itemLevels[mapLayer] != 0) {
                                statusTimer = 11;
                                message = String.valueOf(buyPrice) + "\u4E70";
                                changeState(80);
                            } else {
                                // Type 39 on tile 5 or 7 sets loaded and cursorX like the plain
                                // tile branch below; on any other tile it needs the strength test.
                                if(itemLevels[mapLayer] == 39) {
                                    if(direction == 5 || direction == 7) {
                                        if(direction == 5)
                                            loaded = false;
                                        else
                                            loaded = true;
                                        cursorX = direction;
                                    } else
                                    if(playerData[4] + attackBonus + playerData[9] + 3 > ((int)partyMp[mapLayer] + 10 << 1) + 3 * itemKinds[mapLayer]) {
                                        addEnergy(100);
                                        applyItem((byte)partyMp[mapLayer], (short)itemKinds[mapLayer], (byte)1, true);
                                    } else {
                                        message = "\u7F3A\u5C11\u529B\u91CF!";
                                    }
                                } else
                                if(itemLevels[mapLayer] == 38) {
                                    // Type 38 passes its value as the second argument when
                                    // itemKinds is 2, and as the first otherwise.
                                    addEnergy(50);
                                    if(itemKinds[mapLayer] == 2)
                                        applyItem((byte)0, partyMp[mapLayer], (byte)0, true);
                                    else
                                        applyItem((byte)partyMp[mapLayer], (short)0, (byte)0, true);
                                } else {
                                    applyItem(itemLevels[mapLayer], partyMp[mapLayer], itemKinds[mapLayer], true);
                                }
                                needsRedraw = true;
                            }
                        } else
                        if(direction == 9) {
                            // Tile 9 makes one roll: below 550 it only shows a message. From 550
                            // to 949 it adds energy and refills stats[19] to stats[18], and 948 or
                            // 949 also raise stats[18] first. At 950 and above it adds energy and
                            // applies item 37.
                            int roll;
                            if((roll = randomInt(1000)) < 550)
                                message = "\u5495\u549A\u5495\u549A";
                            else
                            if(roll < 950) {
                                message = "\u554A~\u597D\u559D\u5440\uFF01";
                                addEnergy(50);
                                if(roll > 947) {
                                    addEnergy(100);
                                    stats[18]++;
                                    message = "\u5947\u602A\u7684\u529B\u91CF!";
                                }
                                stats[19] = stats[18];
                            } else {
                                addEnergy(100);
                                applyItem((byte)37, (short)0, (byte)randomInt(1), false);
                            }
                            // The tile is cleared in both the view grid at the player's cell and
                            // the map, so it works only once.
                            baseGrid[cursorY][cursorCol] = 0;
                            tiles[playerData[3]][playerData[2]] = 0;
                            needsRedraw = true;
                        } else
                        if(direction == 5 || direction == 7) {
                            // Tiles 5 and 7 set loaded, true only for 7, and store the tile value
                            // in cursorX.
                            if(direction == 5)
                                loaded = false;
                            else
                                loaded = true;
                            cursorX = direction;
                            needsRedraw = true;
                        } else {
                            needsRedraw = true;
                        }
                    }
                    // Uses the field direction, which keeps its earlier value when this key was
                    // neither a move nor a confirm.
                    if(direction == 4)
                        battleRound = 2;
                }
            }
            int i = (playerData[9] - 1) * 381 + playerData[61] * 157 + stats[20] / 99 + 385 - 198 + 396 - 202;
            if(playerData[0] != 0)
                i += (i * 30) / 100;
            break;
        }
        // Every key that reaches the end clears restartRequested.
        restartRequested = false;
    }

}
