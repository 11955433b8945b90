/*
 * Draws every screen of a small tile-based role-playing game on a full-screen Nokia canvas, with
 * the byte field state choosing which screen paint renders. The screens are a title, a loading
 * bar, a pause menu, help pages, settings, contact details, the dungeon map, difficulty choice,
 * starting attributes, equipment, a row-closing transition, intro and ending, and several notices
 * and a score page. paint does more than draw: on the map screen it refreshes distanceMap from
 * baseGrid, marks cells hidden by text boxes with 100, and moves a queue of bonus badges. It also
 * fills in item descriptions on the equipment screen and shrinks curtainOffset on the transition
 * screen. On most screens it then draws a bottom bar from gold and level.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state lives in the fields below, and paint both reads it and writes some of it, so other
 * code sees what paint changed once the frame is drawn.
 */
public class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Size of the visible map in 16-pixel tiles; the map loops walk viewHeight rows of viewWidth
	 * columns.
	 */
	private int viewWidth = 8;
	private int viewHeight = 9;
	/**
	 * Cursor position in tiles, turned into pixels with a shift by 4, so cursorCol 3 and cursorY 4
	 * give the point (48, 64).
	 */
	private int cursorCol = 3;
	private int cursorY = 4;
	private int menuCursor = 0;
	/**
	 * Equipment slot under the cursor: -4 to -1 are the four slots on the body picture and 0 to 11
	 * the grid on the right. Its record starts at playerData[24 + selectedSlot * 3].
	 */
	private byte selectedSlot;
	private int attackPower2;
	private int attackTotal;
	private String itemTitle;
	private String itemStats;
	private String dialogTextC;
	private int areaHeight;
	private int gold;
	private int level;
	private int cursorOffset;
	/**
	 * Cleared by the map screen whenever it is found set.
	 */
	private boolean needsRedraw = false;
	/**
	 * True only while the map screen's drawing code runs, and reset at its end.
	 */
	private boolean paintingMap = false;
	/**
	 * When set on the equipment screen, the selected item's title and stats text are rebuilt once
	 * and the flag is cleared.
	 */
	private boolean fightFlag = false;
	private int screenWidth;
	private int screenHeight;
	private int canvasWidth;
	private int canvasBottom;
	/**
	 * Half the gap between the two transition lines, lowered by 2 on each paint of state 79.
	 */
	private int curtainOffset;
	private int stepValue;
	private int[] dropValues = new int[30];
	private byte[] drop = new byte[30];
	public static boolean debug = false;
	/**
	 * Rows are copied from baseGrid on every map frame, then cells under drawn text boxes are set
	 * to 100.
	 */
	private byte[][] distanceMap;
	private byte[][] baseGrid;
	/**
	 * The start value 68 has no case in paint, so only the bottom bar can be drawn until state
	 * changes.
	 */
	private byte state = 68;
	private String dialogText;
	private String message;
	private int dialogPortrait;
	private byte battleTurn;
	private byte currentBattleIndex;
	/**
	 * Only its remainders are read: parity makes the selected item bob, and frameTick % 4 switches
	 * the settings arrows every two frames.
	 */
	private int frameTick;
	/**
	 * Four-stage badge queue: each map frame draws the old, mid and new values, then moves every
	 * value one stage toward old. A value put into bonusLatest is drawn on the next three frames
	 * at cursor y + 2, + 1 and + 0.
	 */
	private int bonusLatest;
	private int bonusNew;
	private int bonusMid;
	private int bonusOld;
	/**
	 * Only stats[20] is read here, as the count shown on the map and as a score term.
	 */
	private int[] stats = new int[23];
	/**
	 * Player record: bytes 4 to 7 are the four attributes shown at start, byte 1 is shown plus one
	 * as the floor number, and from byte 12 each slot uses three bytes. The three bytes are item
	 * id (0 means empty), plus level, and a variant passed to drawSprite.
	 */
	private byte[] playerData = new byte[92];
	/**
	 * Indexed by item id: the base value shown as attack base or defense. The shown code uses it
	 * only for ids in categories 1 to 3, which are all below 33.
	 */
	private static byte[] baseDefenseTable = { 0, 0, 0, 0, 0, 3, 4, 3, 3, 4,
			5, 5, 4, 6, 7, 7, 8, 10, 9, 11, 12, 1, 2, 3, 5, 7, 10, 12, 15, 1, 2,
			3, 5 };
	/**
	 * Indexed by item id: the attack multiplier for category 1, or the attribute bonus for
	 * categories 2 and 3.
	 */
	private static byte[] bonusTable = { 0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 3, 4,
			6, 5, 5, 7, 8, 8, 10, 11, 14, 0, 1, 2, 2, 3, 4, 4, 5, 1, 2, 3, 5 };
	/**
	 * Item category by id: 1 for ids 5 to 20, 2 for ids 21 to 28, 3 for ids 29 to 32; the
	 * equipment screen picks its description text from this.
	 */
	private static byte[] categoryTable = { 8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4,
			4, 4, 4, 5, 6, 6, 7, 7 };
	private Image bgImage;
	private Image imgHud;
	private Image aboutImage;
	private Image[] buttonImages = new Image[4];
	private Image[] imgEnemies = new Image[21];
	private Image bodyImage;
	private Image imgBox;
	private int settingsRow;
	private int frameDelay = 1;

	protected final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private int menuCursor1 = 0;

	/**
	 * Rows of the pause menu; the third row also gets an on/off marker from getVolume.
	 */
	private static final String[] battleMenuItems = new String[] {
			"1.继续 ", "2.帮助 ", "3.声音", "4.主菜单" };

	private int menuCursor2 = 0;

	boolean bossFlag = false;

	/**
	 * Width in pixels of the red fill in the loading bar; the bar's outline is 121 pixels wide, so
	 * 0 to 120 stays inside it.
	 */
	private int loadProgress = 0;
	/**
	 * Chooses which of the two hint strings the intro and ending footers show.
	 */
	boolean dialogOpen;

	public void paint(Graphics g) {

		// Each case draws one screen. Some cases also change fields that later input or the next
		// frame depend on.
		switch (state) {

		case 2:
			drawScene(g);
			break;

		case 1:
			// State 1 covers the area above the buttons with the image imgEnemies[20] in 16-pixel
			// cells. The clip is set for each cell so each copy is cut to exactly 16 by 16.
			for (int col = 0; col < screenWidth; col = col + 16) {
				for (int row = 0; row < areaHeight; row = row + 16) {
					g.setClip(col, row, 16, 16);
					g.drawImage(imgEnemies[20], col, row, Graphics.TOP
							| Graphics.LEFT);
				}
			}
			// The clip from the last cell would hide the buttons, so it is widened to the whole
			// area first.
			g.setClip(0, 0, screenWidth, areaHeight);
			g.drawImage(buttonImages[2], screenWidth, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			g.drawImage(buttonImages[3], 0, screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawImage(buttonImages[0], screenWidth / 2, 25, Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(buttonImages[1], screenWidth / 2, screenHeight,
					Graphics.BOTTOM | Graphics.HCENTER);

			break;

		case 70:
			drawSplash(g);
			g.drawImage(buttonImages[2], screenWidth, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
			g.drawImage(buttonImages[3], 0, screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
			break;

		case 67:
			g.setFont(smallFont);
			g.setColor(255, 255, 255);
			// Loading screen: a white fill, the background, the centered HUD image, then the text
			// and the progress bar.
			g.fillRect(0, 0, screenWidth, getHeight());
			g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(imgHud, canvasWidth / 2, canvasBottom / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			try {
				g.setColor(0x000000);
				g.drawString("载入中，请稍候", screenWidth / 2, screenHeight / 2
						+ 50, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0x000000);
				// The bar is centered for a 120-pixel fill; with screenWidth 176 the outline
				// starts at x 28 and the fill at x 29, one pixel inside.
				g.drawRect((screenWidth - 120) / 2, screenHeight / 2 + 70,
						121, 10);
				g.setColor(0xff0000);
				g.fillRect((screenWidth - 120) / 2 + 1, screenHeight / 2 + 71,
						loadProgress, 9);
			} catch (Exception e) {
				// the loading screen is redrawn on the next frame
			}
			break;

		// States 93 and 94 both draw only the bottom panel.
		case 93:

		case 94:
			drawPanel(g, 0, screenHeight - 32, screenWidth, 22);
			break;

		case 84:
			drawBackground(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Pause menu: a 96 by 67 panel at the bottom with rows 15 pixels apart, starting 64
			// pixels above the bottom edge.
			drawPanel(g, 0, screenHeight - 67, 96, 67);

			for (int i = 0; i < 4; i++) {
				// The row under menuCursor1 is drawn with its two colours swapped, white text on
				// black, to mark the choice.
				if (menuCursor1 == i) {
					drawColoredText(g, battleMenuItems[i], 7,
							screenHeight - 64 + 15 * i, 16777215, 0);
				} else {
					drawColoredText(g, battleMenuItems[i], 7,
							screenHeight - 64 + 15 * i, 0, 16777215);
				}
			}
			// The on/off marker is drawn beside the third row (index 2), the sound row, at x 58.
			drawColoredText(g, "<" + (getVolume() > 0 ? "开" : "关") + ">", 58,
					screenHeight - 64 + 15 * 2, 0, 16777215);
			g.setColor(0, 0, 0);
			break;

		case 77:
			drawStatusPanel(g);
			break;

		case 74:

			drawBackground(g);
			g.setColor(16777215);
			// Help pages, selected by menuCursor2 from 0 to 5. Page 0 is a key diagram built from
			// lines and labels around imgBox.
			if (menuCursor2 == 0) {
				drawShadowText(g, helpTexts[0 + 0], screenWidth / 2,
						screenHeight / 2 - 57, Graphics.HCENTER
								| Graphics.TOP);
				g.setColor(16777215);
				g.drawLine(screenWidth / 2 - 22, screenHeight / 2 - 21 - 15,
						screenWidth / 2 - 28, screenHeight / 2 - 21 - 15);
				g.drawString("菜单", screenWidth / 2 - 60, screenHeight / 2 - 21
						- 20, Graphics.LEFT | Graphics.TOP);
				g.drawLine(screenWidth / 2 + 22, screenHeight / 2 - 21 - 15,
						screenWidth / 2 + 28, screenHeight / 2 - 21 - 15);

				g.drawString("状态", screenWidth / 2 + 55, screenHeight / 2 - 21
						- 20, Graphics.RIGHT | Graphics.TOP);

				g.drawLine(screenWidth / 2, screenHeight / 2 - 21 + 5 + 2,
						screenWidth / 2 + 20, screenHeight / 2 - 21 + 5 + 22);
				g.drawLine(screenWidth / 2 + 20, screenHeight / 2 - 21 + 5 + 22,
						screenWidth / 2 + 28, screenHeight / 2 - 21 + 5 + 22);

				g.drawString("确认", screenWidth / 2 + 55, screenHeight / 2 - 21
						+ 20, Graphics.RIGHT | Graphics.TOP);

				g.drawLine(screenWidth / 2 - 22 - 2, screenHeight / 2 - 21 + 8,
						screenWidth / 2 - 28, screenHeight / 2 - 21 + 8);
				g.drawLine(screenWidth / 2 - 22, screenHeight / 2 - 21 - 6,
						screenWidth / 2 - 22 - 2, screenHeight / 2 - 21 - 6);
				g.drawLine(screenWidth / 2 - 22, screenHeight / 2 - 21 + 22,
						screenWidth / 2 - 22 - 2, screenHeight / 2 - 21 + 22);
				g.drawLine(screenWidth / 2 - 22 - 2, screenHeight / 2 - 21 - 6,
						screenWidth / 2 - 22 - 2, screenHeight / 2 - 21 + 22);
				g.drawString("移动", screenWidth / 2 - 60, screenHeight / 2 - 21
						- 4, Graphics.LEFT | Graphics.TOP);
				g.drawString("攻击", screenWidth / 2 - 60, screenHeight / 2 - 21
						+ 10, Graphics.LEFT | Graphics.TOP);
				g.drawImage(imgBox, screenWidth / 2, screenHeight / 2 - 21 - 20,
						Graphics.HCENTER | Graphics.TOP);
				// Texts 1 to 4 are set in two columns: odd i gives x offset 0 and even i adds 40,
				// and each row is 18 pixels lower.
				for (int i = 1; i < 5; i++) {
					drawShadowText(g, helpTexts[i], screenWidth / 2 - 60 + 40
							* (1 - i % 2), screenHeight / 2 + 18 * i,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			else if (menuCursor2 == 1) {
				// Pages 1, 3, 4 and 5 share a layout: the first text of the range is a centered
				// title, and the rest are left-aligned 18 pixels apart. The ranges are 5 to 12, 20
				// to 26, 27 to 33 and 34 to 40.
				for (int i = 5; i < 13; i++) {
					if (i == 5) {
						drawShadowText(g, helpTexts[i], screenWidth / 2,
								screenHeight / 2 - 57 + 18 * (i - 5),
								Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g, helpTexts[i], screenWidth / 2 - 50,
								screenHeight / 2 - 57 + 18 * (i - 5),
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			else if (menuCursor2 == 2) {
				drawShadowText(g, helpTexts[13], screenWidth / 2,
						screenHeight / 2 - 57, Graphics.HCENTER
								| Graphics.TOP);
				// Shifts all following drawing 25 pixels right for page 2; the matching translate
				// back below must stay, or every later element of this frame is shifted too.
				g.translate(25, 0);
				for (int i = 14; i < 20; i++) {
					drawShadowText(g, helpTexts[i], 5, screenHeight / 2 - 57
							+ 18 * (i - 13), Graphics.LEFT | Graphics.TOP);
				}
				// The three icons are drawn 18 or 20 pixels apart, beside the text rows of page 2.
				g.drawImage(imgEnemies[9], 5, screenHeight / 2 - 39,
						Graphics.LEFT | Graphics.TOP);
				drawSprite(g, 5, screenHeight / 2 - 21, 38, (byte) 0);
				g.drawImage(imgEnemies[10], 5, screenHeight / 2 - 1,
						Graphics.LEFT | Graphics.TOP);
				g.translate(-25, 0);

			} else if (menuCursor2 == 3) {

				for (int i = 20; i < 27; i++) {
					if (i == 20) {
						drawShadowText(g, helpTexts[i], screenWidth / 2,
								screenHeight / 2 - 57 + 18 * (i - 20),
								Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g, helpTexts[i], screenWidth / 2 - 50,
								screenHeight / 2 - 57 + 18 * (i - 20),
								Graphics.LEFT | Graphics.TOP);
					}
				}

			} else if (menuCursor2 == 4) {
				for (int i = 27; i < 34; i++) {
					if (i == 27) {
						drawShadowText(g, helpTexts[i], screenWidth / 2,
								screenHeight / 2 - 57 + 18 * (i - 27),
								Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g, helpTexts[i], screenWidth / 2 - 50,
								screenHeight / 2 - 57 + 18 * (i - 27),
								Graphics.LEFT | Graphics.TOP);
					}
				}
			} else if (menuCursor2 == 5) {
				for (int i = 34; i < 41; i++) {
					if (i == 34) {
						drawShadowText(g, helpTexts[i], screenWidth / 2,
								screenHeight / 2 - 57 + 18 * (i - 34),
								Graphics.HCENTER | Graphics.TOP);
					} else {
						drawShadowText(g, helpTexts[i], screenWidth / 2 - 50,
								screenHeight / 2 - 57 + 18 * (i - 34),
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			// Two green triangles at the bottom corners, one pointing left and one pointing right.
			g.setClip(0, 0, canvasWidth, canvasBottom);

			g.setColor(0xff00);
			g.drawLine(2, screenHeight - 5, 7, screenHeight - 8);
			g.drawLine(2, screenHeight - 5, 7, screenHeight - 2);
			g.drawLine(7, screenHeight - 2, 7, screenHeight - 8);
			g.drawLine(screenWidth - 2, screenHeight - 5, screenWidth - 7,
					screenHeight - 8);
			g.drawLine(screenWidth - 2, screenHeight - 5, screenWidth - 7,
					screenHeight - 2);
			g.drawLine(screenWidth - 7, screenHeight - 2, screenWidth - 7,
					screenHeight - 8);

			break;

		case 75:
			drawBackground(g);
			drawShadowText(g, "- 设置  -", screenWidth / 2, screenHeight / 2
					- 40, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "游戏声音", screenWidth / 2 - 60, screenHeight / 2
					- 5 - 5, Graphics.LEFT | Graphics.TOP);
			drawShadowText(g, "游戏速度", screenWidth / 2 - 60, screenHeight / 2
					+ 25, Graphics.LEFT | Graphics.TOP);
			// settingsRow 0 puts the blinking arrows on the sound row; any other value puts them
			// on the speed row.
			if (settingsRow == 0) {

				if (frameTick % 4 < 2) {
					drawShadowText(g, "<      >", screenWidth / 2 + 25,
							screenHeight / 2 - 5 - 5, Graphics.HCENTER
									| Graphics.TOP);
				} else {
					drawShadowText(g, "<<      >>", screenWidth / 2 + 25,
							screenHeight / 2 - 5 - 5, Graphics.HCENTER
									| Graphics.TOP);

				}
			} else {

				if (frameTick % 4 < 2) {
					drawShadowText(g, "<      >", screenWidth / 2 + 25,
							screenHeight / 2 + 25, Graphics.HCENTER
									| Graphics.TOP);
				} else {
					drawShadowText(g, "<<      >>", screenWidth / 2 + 25,
							screenHeight / 2 + 25, Graphics.HCENTER
									| Graphics.TOP);

				}

			}
			if (getVolume() > 0) {
				drawShadowText(g, "开", screenWidth / 2 + 25, screenHeight / 2
						- 5 - 5, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawShadowText(g, "关", screenWidth / 2 + 25, screenHeight / 2
						- 5 - 5, Graphics.HCENTER | Graphics.TOP);
			}
			// frameDelay 0 and 1 have their own labels, and every other value shows the third
			// label.
			if (frameDelay == 0) {
				drawShadowText(g, "慢", screenWidth / 2 + 25, screenHeight / 2
						+ 25, Graphics.HCENTER | Graphics.TOP);
			} else if (frameDelay == 1) {
				drawShadowText(g, "普通", screenWidth / 2 + 25, screenHeight / 2
						+ 25, Graphics.HCENTER | Graphics.TOP);
			} else {
				drawShadowText(g, "快", screenWidth / 2 + 25, screenHeight / 2
						+ 25, Graphics.HCENTER | Graphics.TOP);
			}
			break;

		case 76:
			drawBackground(g);
			g.setColor(255, 255, 255);
			g.drawString("客服电话", canvasWidth / 2, 30, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("000-00000000", canvasWidth / 2, 48, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("电子邮件", canvasWidth / 2, 66, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("support@games.example", canvasWidth / 2, 84,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("公司主页", canvasWidth / 2, 102, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("www.games.example", canvasWidth / 2, 120,
					Graphics.HCENTER | Graphics.TOP);

			if (aboutImage != null) {
				g.drawImage(aboutImage, canvasWidth / 2, 120 + 18,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;

		case 80:

			// Map screen. It draws tiles, layers, sprites, the cursor, badges, the HUD and text
			// boxes in that order, and records covered cells in distanceMap.
			paintingMap = true;

			if (needsRedraw) {
				needsRedraw = false;
			}
			// Any text on screen sets debug. The flag is cleared again after the grid is drawn,
			// and both branches copy and draw the grid the same way.
			if (message != null || itemTitle != null || itemStats != null
					|| dialogTextC != null)
				debug = true;
			if (debug) {
				for (int r = 0; r < viewHeight; r++) {
					for (int c = 0; c < viewWidth; c++) {
						distanceMap[r][c] = baseGrid[r][c];
						byte tileId = baseGrid[r][c];
						// When the cursor sits on a tile with id 5 to 8 or id 10, dialogTextC gets
						// that tile's label. Other ids leave dialogTextC as it was.
						if (cursorCol == c && cursorY == r) {
							if (tileId > 4 && tileId < 9) {
								dialogTextC = "台阶";
							} else if (tileId == 10) {
								dialogTextC = "祭坛";
							}
						}
						drawTile(g, c * 16, r * 16, tileId);
					}
				}
				debug = false;
			} else {
				for (int r = 0; r < viewHeight; r++) {
					for (int c = 0; c < viewWidth; c++) {
						distanceMap[r][c] = baseGrid[r][c];
						byte tileId = baseGrid[r][c];
						if (cursorCol == c && cursorY == r) {
							if (tileId > 4 && tileId < 9) {
								dialogTextC = "台阶";
							} else if (tileId == 10) {
								dialogTextC = "祭坛";
							}
						}
						drawTile(g, c * 16, r * 16, tileId);
					}
				}
			}

			drawMap(g);

			drawSprites(g);

			// The cursor's tile is drawn again with a full-screen clip before the cursor itself,
			// so that cell shows the tile under the cursor and not the sprites drawn over it.
			g.setClip(0, 0, screenWidth, screenHeight);
			int cursorScreenX = cursorCol << 4;
			int cursorScreenY = cursorY << 4;
			drawTile(g, cursorScreenX, cursorScreenY, baseGrid[cursorY][cursorCol]);
			drawCursor(g, cursorScreenX, cursorScreenY);

			// The three queued badges are drawn one pixel apart at the cursor cell's centre x,
			// cursor x + 8.
			if (bonusOld != 0) {
				drawBadge(g, cursorScreenX + 8, cursorScreenY, bonusOld, 2);
			}
			if (bonusMid != 0) {
				drawBadge(g, cursorScreenX + 8, cursorScreenY + 1, bonusMid, 2);
			}
			if (bonusNew != 0) {
				drawBadge(g, cursorScreenX + 8, cursorScreenY + 2, bonusNew, 2);
			}
			// The queue moves after drawing, so a value set before this frame is first drawn on
			// the next one.
			bonusOld = bonusMid;
			bonusMid = bonusNew;
			bonusNew = bonusLatest;
			bonusLatest = 0;

			drawHud(g);
			// The floor label (floor number playerData[1] + 1) or the count label (stats[20]) is
			// drawn at y 17, which is row 1. Its first three or four cells are marked 100 as
			// covered.
			if (currentBattleIndex == 1) {
				drawShadowText(g,
						"第" + (playerData[1] + 1) + "层",
						2, 17, Graphics.TOP | Graphics.LEFT);
				distanceMap[1][0] = 100;
				distanceMap[1][1] = 100;
				distanceMap[1][2] = 100;
			} else if (currentBattleIndex == 2) {
				drawShadowText(g, "" + stats[20]
						+ "枚", 2, 17, Graphics.TOP | Graphics.LEFT);
				distanceMap[1][0] = 100;
				distanceMap[1][1] = 100;
				distanceMap[1][2] = 100;
				distanceMap[1][3] = 100;
			}
			// Portrait 36 gets a large centered box with four fixed lines and sets debug, which
			// the next map frame reads and clears. Every other portrait gets a one-line banner at
			// y 16, and all of row 1 is marked covered.
			if (dialogText != null) {
				if (dialogPortrait != 36) {
					g.setColor(61, 56, 88);
					g.fillRect((screenWidth - 118) / 2 + 3, 16, 114, 20);
					g.setColor(255, 255, 255);
					g.drawRect((screenWidth - 118) / 2 + 2, 16, 114, 20);
					// Portrait 0 with turn 0 is drawn 4 pixels higher than other portraits.
					if (dialogPortrait == 0 && battleTurn == 0) {
						drawSprite(g, (screenWidth - 115) / 2 + 5, 14,
								dialogPortrait, battleTurn);
					} else
						drawSprite(g, (screenWidth - 115) / 2 + 5, 18,
								dialogPortrait, battleTurn);
					g.drawString(dialogText, screenWidth / 2 + 10, 20,
							Graphics.TOP | Graphics.HCENTER);
					for (int i = 0; i < viewWidth; i++) {
						distanceMap[1][i] = 100;
					}
				} else {
					g.setColor(61, 56, 88);
					g.fillRect((screenWidth - 115) / 2 + 2, screenHeight / 2
							- 45, 111, 90);
					g.setColor(255, 255, 255);
					g.drawRect((screenWidth - 115) / 2 + 1, screenHeight / 2
							- 45, 111, 90);
					drawSprite(g, (screenWidth - 115) / 2 + 10, screenHeight
							/ 2 - 40, dialogPortrait, battleTurn);
					g.drawString(dialogText, screenWidth / 2 + 10,
							screenHeight / 2 - 40, Graphics.TOP
									| Graphics.HCENTER);
					drawShadowText(g, "『只有将黑暗之心", screenWidth / 2,
							screenHeight / 2 - 30 + 10, Graphics.HCENTER
									| Graphics.TOP);
					drawShadowText(g, "献给祭坛，才能", screenWidth / 2,
							screenHeight / 2 - 30 + 16 + 10, Graphics.HCENTER
									| Graphics.TOP);
					drawShadowText(g, "永远去除邪恶力", screenWidth / 2,
							screenHeight / 2 - 30 + 10 + 32, Graphics.HCENTER
									| Graphics.TOP);
					drawShadowText(g, "量......』", screenWidth / 2,
							screenHeight / 2 - 30 + 10 + 48, Graphics.HCENTER
									| Graphics.TOP);
					debug = true;
				}
			}
			// The message box is not drawn over the large portrait-36 box. message wins over
			// dialogTextC when both are set.
			if ((dialogText == null || dialogPortrait != 36)) {
				if (message != null) {
					// Box width is 20 pixels per character plus 10, capped at the screen width. A
					// 2-character text gives 50 pixels, and on a 176-pixel screen the box starts
					// at x 63.
					int j = message.length() * 20 + 10;
					if (j > screenWidth) {
						j = screenWidth;
					}
					int i = (screenWidth - j) / 2;
					g.setColor(61, 56, 88);
					g.fillRect(i + 2, 96, j - 4, 20);
					g.setColor(255, 255, 255);
					g.drawRect(i + 1, 96, j - 4, 20);
					g.setFont(smallFont);
					g.drawString(message, screenWidth / 2, 98, Graphics.TOP
							| Graphics.HCENTER);
					// The box sits at y 96, which is tile row 6, so that row is marked covered.
					for (int k = 0; k < viewWidth; k++) {
						distanceMap[6][k] = 100;
					}
				} else if (dialogTextC != null) {
					int j = dialogTextC.length() * 20 + 10;
					if (j > screenWidth) {
						j = screenWidth;
					}
					int i = (screenWidth - j) / 2;
					g.setColor(61, 56, 88);
					g.fillRect(i + 2, 96, j - 4, 20);
					g.setColor(255, 255, 255);
					g.drawRect(i + 1, 96, j - 4, 20);
					g.drawString(dialogTextC, screenWidth / 2, 98,
							Graphics.TOP | Graphics.HCENTER);
					for (int k = 0; k < viewWidth; k++) {
						distanceMap[6][k] = 100;
					}
				}
			}

			paintingMap = false;

			break;

		case 71:
			drawBackground(g);
			// Difficulty menu: three items screenHeight / 4 apart, with sprite 7 drawn at both
			// sides of the row picked by menuCursor. With screenHeight 208 the rows fall at y 69,
			// 121 and 173.
			drawShadowText(g, "1.普通模式", screenWidth / 2, screenHeight / 2 - 35,
					Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "2.困难模式", screenWidth / 2, screenHeight / 2 - 35
					+ screenHeight / 4, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "3.返回菜单", screenWidth / 2, screenHeight / 2 - 35
					+ screenHeight * 2 / 4, Graphics.HCENTER
					| Graphics.TOP);
			drawSprite(g, 12, screenHeight / 2 - 35 + menuCursor * screenHeight
					/ 4, 7, (byte) 0);
			drawSprite(g, screenWidth - 28, screenHeight / 2 - 35 + menuCursor
					* screenHeight / 4, 7, (byte) 0);
			break;

		case 72:
			// States 72 and 73 draw the same attribute sheet: a 92 by 98 layout centered on
			// screen. Rows are 17 pixels apart and list playerData bytes 4, 6, 5 and 7 in that
			// order.
			int x = (screenWidth - 92) / 2;
			int y = (screenHeight - 98) / 2;
			drawBackground(g);
			drawShadowText(g, "初始参数", x + 31, y + 7, Graphics.TOP
					| Graphics.LEFT);
			// cursorOffset is reset to 0 before drawCursor is called.
			cursorOffset = 0;
			drawCursor(g, x + 4, y + 4);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 151, 222);
			g.drawRect(x, y, 22, 22);
			g.drawRect(x, y + 33, 92, 72);
			drawShadowText(g, "力量    " + playerData[4], screenWidth / 2, y + 36
					+ 17 * 0, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "体力    " + playerData[6], screenWidth / 2, y + 36
					+ 17 * 1, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "敏捷    " + playerData[5], screenWidth / 2, y + 36
					+ 17 * 2, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "智力    " + playerData[7], screenWidth / 2, y + 36
					+ 17 * 3, Graphics.HCENTER | Graphics.TOP);
			break;

		case 73:
			x = (screenWidth - 92) / 2;
			y = (screenHeight - 98) / 2;
			drawBackground(g);
			drawShadowText(g, "初始参数", x + 31, y + 7, Graphics.TOP
					| Graphics.LEFT);
			cursorOffset = 0;
			drawCursor(g, x + 4, y + 4);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0, 151, 222);
			g.drawRect(x, y, 22, 22);
			g.drawRect(x, y + 33, 92, 72);
			drawShadowText(g, "力量    " + playerData[4], screenWidth / 2, y + 36
					+ 17 * 0, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "体力    " + playerData[6], screenWidth / 2, y + 36
					+ 17 * 1, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "敏捷    " + playerData[5], screenWidth / 2, y + 36
					+ 17 * 2, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "智力    " + playerData[7], screenWidth / 2, y + 36
					+ 17 * 3, Graphics.HCENTER | Graphics.TOP);
			break;

		case 78:

			int k = (screenHeight - 12) / 6;
			// positions of the four equipped slots on the body image
			byte[] bArray2 = { 7, 27, 30, 6 };
			// y positions of the four body slots, in the same order as the x positions above.
			byte[] bArray3 = { 27, 37, 67, 60 };
			drawBackground(g);

			g.drawImage(bodyImage, 5, 8, Graphics.TOP | Graphics.LEFT);

			// One pass covers all 16 slots. i from -4 to -1 are the body slots, and i from 0 to 11
			// fill a grid three columns by four rows at the right edge. For i = 5, column 5 / 4 =
			// 1 and row 5 % 4 = 1, giving x = screenWidth - 42 and y = 27.
			for (int i = -4; i < 12; i++) {

				if (i >= 0) {
					int px = screenWidth - 62 + 20 * (i / 4);
					int py = 5 + 22 * (i % 4);

					g.setColor(0x6D6F95);
					g.fillRect(px, py, 16, 16);

					if (selectedSlot == i) {
						g.setColor(0, 151, 222);
					} else {
						g.setColor(35, 23, 61);
					}
					g.drawRect(px - 1, py - 1, 17, 17);
					g.setColor(25, 33, 78);
					g.drawLine(px - 2, py - 2, px + 16, py - 2);
					g.drawLine(px - 2, py - 2, px - 2, py + 16);
					g.setColor(0x497497);
					g.drawLine(px + 16 + 1, py + 16 + 1, px - 1, py + 16 + 1);
					g.drawLine(px + 16 + 1, py + 16 + 1, px + 16 + 1, py - 1);

				} else {

					// Body slots get only a white frame, and only while selected; grid slots
					// always get their own box and bevel.
					if (selectedSlot == i) {
						g.setColor(0xffffff);

						g.drawRect(bArray2[i + 4] - 1, bArray3[i + 4] - 1, 17,
								17);

					}
				}

				// Slot records start at 24 + i * 3, so body slot -4 reads bytes 12 to 14 and grid
				// slot 11 reads bytes 57 to 59. An id of 0 or below leaves the slot empty.
				if (playerData[24 + i * 3] > 0) {
					if (i >= 0) {
						int px = screenWidth - 62 + 20 * (i / 4);
						int py = 5 + 22 * (i % 4);

						drawSprite(g, px, py
								+ (selectedSlot == i ? (frameTick % 2 - 1) : 0),
								playerData[24 + i * 3],
								playerData[26 + i * 3]);
					} else {
						drawSprite(g, bArray2[i + 4],
								bArray3[i + 4]
										+ (selectedSlot == i ? (frameTick % 2 - 1)
												: 0), playerData[24 + i * 3],
								playerData[26 + i * 3]);
					}
				}
			}

			// Builds the selected item's texts once per fightFlag. Categories 1 to 3 fill
			// itemTitle and itemStats; any other category puts its title into message.
			if (fightFlag && playerData[24 + selectedSlot * 3] > 0) {
				if (categoryTable[playerData[24 + selectedSlot * 3]] == 1) { // 进攻

					// Attack range runs from the multiplier up to (base + plus) * multiplier. For
					// item 12 with plus 0 that gives 6 to (4 + 0) * 6 = 24, and for item 5 with
					// plus 2 it gives 1 to (3 + 2) * 1 = 5.
					attackPower2 = bonusTable[playerData[24 + selectedSlot * 3]];
					attackTotal = ((baseDefenseTable[playerData[24 + selectedSlot * 3]]) + playerData[25 + selectedSlot * 3])
							* attackPower2;

					// The "+n" prefix appears only for ids 5 to 32 with a plus level above zero;
					// otherwise the title is the bare name.
					String bonusStr = playerData[24 + selectedSlot * 3] < 5
							|| playerData[24 + selectedSlot * 3] >= 33
							|| playerData[25 + selectedSlot * 3] <= 0 ? ""
							: "+" + playerData[25 + selectedSlot * 3];
					itemTitle = bonusStr
							+ itemNames[playerData[24 + selectedSlot * 3]];
					itemStats = "攻击 : " + attackPower2 + " - " + attackTotal;

				} else if (categoryTable[playerData[24 + selectedSlot * 3]] == 2) { // 防御

					String string4 = playerData[24 + selectedSlot * 3] < 5
							|| playerData[24 + selectedSlot * 3] >= 33
							|| playerData[25 + selectedSlot * 3] <= 0 ? ""
							: "+" + playerData[25 + selectedSlot * 3];
					itemTitle = string4
							+ itemNames[playerData[24 + selectedSlot * 3]];

					// When the slot's third byte is 1 and the table bonus is nonzero, the defense
					// line also shows an attribute bonus: strength of body (体力) for category 2 and
					// agility (敏捷) for category 3.
					if (playerData[26 + selectedSlot * 3] == 1
							&& bonusTable[playerData[24 + selectedSlot * 3]] != 0) {
						itemStats = "防御 : "
								+ (baseDefenseTable[playerData[24 + selectedSlot
										* 3]]) + " 体力 + "
								+ (bonusTable[playerData[24 + selectedSlot * 3]]);
					} else {
						itemStats = "防御 : "
								+ (baseDefenseTable[playerData[24 + selectedSlot
										* 3]]);
					}
				} else if (categoryTable[playerData[24 + selectedSlot * 3]] == 3) { // 防御

					String string4 = playerData[24 + selectedSlot * 3] < 5
							|| playerData[24 + selectedSlot * 3] >= 33
							|| playerData[25 + selectedSlot * 3] <= 0 ? ""
							: "+" + playerData[25 + selectedSlot * 3];
					itemTitle = string4
							+ itemNames[playerData[24 + selectedSlot * 3]];

					if (playerData[26 + selectedSlot * 3] == 1
							&& bonusTable[playerData[24 + selectedSlot * 3]] != 0) {
						itemStats = "防御 : "
								+ (baseDefenseTable[playerData[24 + selectedSlot
										* 3]]) + " 敏捷 + "
								+ (bonusTable[playerData[24 + selectedSlot * 3]]);
					} else {
						itemStats = "防御 : "
								+ (baseDefenseTable[playerData[24 + selectedSlot
										* 3]]);
					}

				} else {
					String string4 = playerData[24 + selectedSlot * 3] < 5
							|| playerData[24 + selectedSlot * 3] >= 33
							|| playerData[25 + selectedSlot * 3] <= 0 ? ""
							: "+" + playerData[25 + selectedSlot * 3];
					message = string4
							+ itemNames[playerData[24 + selectedSlot * 3]];
				}
				fightFlag = false;
			}

			drawPanel(g, 0, screenHeight - 23, 0, 22);
			break;

		case 79:
			// two lines close in on the cursor row, two steps per frame
			g.setColor(0, 0, 0);
			// Nothing clears the screen first, so earlier lines stay and the band closes in. With
			// cursorY 4 and offset 10 the lines fall at 62 and 82, then at 63 and 81, and the
			// offset ends at 8.
			g.drawLine(0, cursorY * 16 + 8 - curtainOffset, screenWidth,
					cursorY * 16 + 8 - curtainOffset);
			g.drawLine(0, cursorY * 16 + 8 + curtainOffset, screenWidth,
					cursorY * 16 + 8 + curtainOffset);
			curtainOffset--;
			g.drawLine(0, cursorY * 16 + 8 - curtainOffset, screenWidth,
					cursorY * 16 + 8 - curtainOffset);
			g.drawLine(0, cursorY * 16 + 8 + curtainOffset, screenWidth,
					cursorY * 16 + 8 + curtainOffset);
			curtainOffset--;
			break;

		case 85:
			// Intro (85) and ending (86) draw their scene, then a 20-pixel black footer whose hint
			// text depends on dialogOpen.
			drawIntroScene(g);

			g.setColor(0);
			g.fillRect(0, screenHeight - 20, screenWidth, 20);
			g.setColor(16777215);
			g.setFont(smallFont);
			if (dialogOpen) {
				g.drawString("按#暂停", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("按#继续", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;

		case 86:
			drawEndingScreen(g);

			g.setColor(0);
			g.fillRect(0, screenHeight - 20, screenWidth, 20);
			g.setColor(16777215);
			g.setFont(smallFont);
			if (dialogOpen) {
				g.drawString("按#暂停", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("按#继续", screenWidth - 2, screenHeight - 2,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;

		case 101:
			// Game-over notice; clearing message here keeps an old message box from showing when
			// the map is drawn again. Anchor 0 means TOP | LEFT in MIDP.
			message = null;
			drawPanel(g, 0, 1, screenWidth, screenHeight);
			g.drawString("游戏结束，", 18, 20, 0);
			g.drawString("返回到标题", 18, 38, 0);
			g.drawString("界面", 18, 54, 0);
			break;

		case 100:

			drawPanel(g, 0, 1, screenWidth, screenHeight);
			g.drawString("保存资料后，", 18, 20, 0);
			g.drawString("结束游戏。", 18, 38, 0);
			break;

		case 81:

			// Two-line warning box centered vertically.
			drawPanel(g, 0, screenHeight / 2 - 22, screenWidth, 40);

			g.drawString("当前宠物", screenWidth / 2, screenHeight / 2 - 22,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("将要消失", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);

			break;

		case 82:
			message = null;
			drawPanel(g, 8, 20, screenWidth - 16, screenHeight - 16);

			drawShadowText(g, "博伊莫斯的", screenWidth / 2, screenHeight / 2 - 30,
					Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "野心跟", screenWidth / 2, screenHeight / 2
					- 30 + 22, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "黑暗之心一起", screenWidth / 2, screenHeight / 2
					- 30 + 22 + 22, Graphics.HCENTER | Graphics.TOP);
			drawShadowText(g, "消失了...", screenWidth / 2, screenHeight / 2 - 30
					+ 22 + 22 + 22, Graphics.HCENTER | Graphics.TOP);

			break;

		case 111: {
			// The constants sum to 381, so score = (playerData[9] - 1) * 381 + playerData[61] *
			// 157 + stats[20] / 99 + 381. With 3, 2 and 500 that is 762 + 314 + 5 + 381 = 1462.
			int score = (playerData[9] - 1) * 381 + playerData[61] * 157
					+ stats[20] / 99 + 385 - 198 + 396 - 202;
			// A nonzero playerData[0] adds 30 percent with integer division: 1462 becomes 1462 +
			// 438 = 1900.
			if (playerData[0] != 0) {
				score += score * 30 / 100;
			}
			int rowHeight = (screenHeight - 12) / 6;
			byte[] slotX = { 7, 27, 30, 6 };
			// These y positions are 20 pixels below the equipment screen's, matching the body
			// picture drawn at y 28 here instead of 8.
			byte[] slotY = { 47, 57, 87, 80 };
			drawBackground(g);
			drawShadowText(g, "- 分数 -", screenWidth / 2, 5, Graphics.HCENTER
					| Graphics.TOP);
			g.drawImage(bodyImage, 5, 28, Graphics.TOP | Graphics.LEFT);
			g.setColor(16777215);
			g.drawString("玩家", screenWidth / 2 + 25, screenHeight / 2 - 30,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("" + score, screenWidth / 2 + 25, screenHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			// Only the four body slots are shown on the score page.
			for (int i = -4; i < 0; i++) {
				if (playerData[24 + i * 3] > 0) {
					drawSprite(g, slotX[i + 4], slotY[i + 4]
							+ (selectedSlot == i ? (frameTick % 2 - 1) : 0),
							playerData[24 + i * 3], playerData[26 + i * 3]);
				}
			}
			break;
		}

		default:
			break;
		}

		try {
			// The loading, help and score screens never get the bottom bar. Elsewhere both values
			// set draw the full bar, gold alone draws the centre button, and gold 0 draws nothing.
			if (state != 67 && state != 74 && state != 111) {
				if ((gold != 0) && (level != 0)) {
					drawBottomBar(g, gold, level);
				} else if ((gold != 0) && (level == 0)) {
					drawCenterButton(g, gold);
				}
			}
		} catch (Exception e) {
			// An exception while drawing the bar is printed and swallowed, so paint still returns
			// normally.
			System.out.println("Exception:e:" + e);
		}
	}
}
