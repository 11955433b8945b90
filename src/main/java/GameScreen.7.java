import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that paints one screen for each value of state. Map cells are 16 pixels
 * square.
 */
public class GameScreen extends FullCanvas implements Runnable{
	Midlet midlet;
	
	private boolean paused = false;
	boolean flagY = false;
	private boolean flagX = false;
	public static boolean fullRedraw = false;
	private boolean drawing = false;
	private boolean actionDone = false;
	private boolean finished = false;
	
	private Image logoImage;
	private Image[] titleImages = new Image[4];
	private Image[] tileImages = new Image[21];
	private Image jiuImage;
	
	private int screenWidth;
	private int screenHeight;
	private int bgHeight;
	private int animPhase;
	private int canvasHeight;
	private int animTick;
	private int animTimer;
	private int difficulty2 = 2;
	private int loadProgress = 0;
	private int actionType;
	
	private int mapH = 9;
	private int mapW = 8;
	private int cursorX = 3;
	private int cursorY = 4;
	private int kills;
	private int lastRollC;
	private int dirY;
	private int dirX;
	private int attackValue;
	private int cursorY2;
	private int flashOffset;
	private int mapY;
	private int mapWidth;
	private byte selectedSlot;
	private int helpPage;
	private int helpPage2 = 0;
	private int menuIndex = 0;
	private int gameOverStep = 0;
	
	private String announce;
	private String message;
	private String messageText;
	private String hintLine1;
	private String hintLine2;
	
	/**
	 * paint has no case for state 68, so only the title bar step can draw in that state.
	 */
	private byte state = 68;
	private byte battleResult;
	private byte eventState;
	private byte extraState;
	
	private byte buffer30A[] = new byte[30];
	
	private byte[][] drawnMap;
	private byte[][] mapData;
	private int eventId;
	
	private int[] stats = new int[23];
	private byte[] saveData = new byte[92];
	
	/**
	 * These tables are indexed by item id; the inventory hint in paint reads them.
	 */
	private static byte[] attackOffsets = {
		0, 0, 0, 0, 0, 3, 4, 3, 3, 4, 5, 5, 4, 6, 7, 
			7, 8, 10, 9, 11, 12, 1, 2, 3, 5, 7, 10, 12, 15, 1, 
			2, 3, 5 
	};
	private static byte[] bonusTable = {
		0, 0, 0, 0, 0, 1, 1, 2, 3, 3, 3, 4, 6, 5, 5, 7, 
			8, 8, 10, 11, 14, 0, 1, 2, 2, 3, 4, 4, 5, 1, 2, 
			3, 5 
	};
	private static byte[] encounterTable = {
		8, 0, 7, 7, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
			1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 
			3, 3, 3, 4, 4, 4, 4, 5, 6, 6, 7, 7 
	};
	
	private static final String[] menuItems = {"继续 ","帮助 ","声音","主菜单"};
	
	protected final Font font = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case 67:
			g.setFont(font);
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, getHeight());
			// Anchors use the Graphics constants 1 HCENTER, 4 LEFT, 8 RIGHT, 16 TOP and 32 BOTTOM.
			// Colours are 0xRRGGBB, so 16777215 is white and 16711680 is red.
			g.drawImage(logoImage, screenWidth / 2 - 41,
					screenHeight / 2 - 50, 4 | 16);
			try {
				g.setColor(0);
				g.drawString("载入中，请稍候", screenWidth / 2,
						screenHeight / 2 + 20, 1 | 16);
				g.setColor(0);
				g.drawRect((screenWidth - 110) / 2, screenHeight / 2 + 40, 111, 10);
				g.setColor(16711680);
				// The outline is 111 wide, so a loadProgress of 110 fills the bar.
				g.fillRect((screenWidth - 110) / 2 + 1, screenHeight / 2 + 41, loadProgress, 9);
			} catch (Exception e) {
			}
			break;
		case 71:
			drawMap(g);
			drawShadowText(g, "1.普通模式", screenWidth / 2,screenHeight / 2 - 35, 1 | 16);
			drawShadowText(g, "2.困难模式", screenWidth / 2,
					screenHeight / 2 - 35 + screenHeight / 4, 1 | 16);
			drawShadowText(g, "3.返回菜单", screenWidth / 2,
					screenHeight / 2 - 35 + (screenHeight << 1) / 4, 1 | 16);
			// The markers on both sides follow menuIndex; rows start at screenHeight/2-35 and are
			// screenHeight/4 apart.
			drawTile(g, 12, screenHeight / 2 - 35 + menuIndex * screenHeight / 4, 7, (byte) 0);
			drawTile(g, screenWidth - 28, screenHeight / 2 - 35 +
					menuIndex * screenHeight / 4, 7, (byte) 0);
			break;
		case 70:
			drawMenu(g);
			g.drawImage(titleImages[2], screenWidth, screenHeight,
					8 | 32);
			g.drawImage(titleImages[3], 0, screenHeight,
					4 | 32);
			break;
		case 72:
		case 73:
			int a = (screenWidth - 92) / 2;
			int b = (screenHeight - 98) / 2;
			drawMap(g);
			drawShadowText(g, "初始参数",
					a + 31, b + 7, 4 | 16);
			// Painting this panel resets actionType to 0 before the portrait is drawn.
			actionType = 0;
			drawPlayer(g, a + 4, b + 4);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0,151,222);
			g.drawRect(a, b, 22, 22);
			g.drawRect(a + 5, b + 33, 82, 69);
			// The stats are drawn in the order saveData[4], [6], [5], [7], not in index order.
			drawShadowText(g, "力量    " + saveData[4],
					screenWidth / 2, b + 36 + 0, 1 | 16);
			drawShadowText(g, "体力    " + saveData[6],
					screenWidth / 2, b + 36 + 17, 1 | 16);
			drawShadowText(g, "敏捷    " + saveData[5],
					screenWidth / 2, b + 36 + 34, 1 | 16);
			drawShadowText(g, "智力    " + saveData[7],
					screenWidth / 2, b + 36 + 51, 1 | 16);
			break;
		case 74:
			drawMap(g);
			g.setColor(16777215);
			// The help text is shifted down 3 pixels, and the shift is undone before the arrows
			// are drawn.
			g.translate(0, 3);
			// helpPage2 picks one of six pages of helpTexts: 0..4, 5..12, 13..19, 20..26, 27..33
			// and 34..40. Each page centres its first line and left-aligns the rest 50 pixels left
			// of centre, 16 pixels apart.
			if (helpPage2 ==0) {
				drawShadowText(g,
						helpTexts[0], screenWidth / 2, screenHeight / 2 - 57, 1 | 16);
				drawShadowText(g, "左软键:菜单",
						screenWidth / 2 - 50, screenHeight / 2 - 57 + 16, 4 | 16);
				drawShadowText(g, "右软键:状态",
						screenWidth / 2 - 50, screenHeight / 2 - 57 + 32, 4 | 16);
				for (int i = 1; i < 5; i++)
					drawShadowText(g, helpTexts[i],
							screenWidth / 2 - 50, screenHeight / 2 - 57 + (i + 2) * 16, 4 | 16);
			}else if (helpPage2 ==1){
				for (int i = 5; i < 13; i++) {
					if (i == 5) {
						drawShadowText(g,
								helpTexts[i], screenWidth / 2, screenHeight / 2 - 57 + (i - 5) * 16, 1 | 16);
					} else
						drawShadowText(g, helpTexts[i],
								screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 5) * 16, 4 | 16);
				}
			} else if (helpPage2 ==2) {
				drawShadowText(g,
						helpTexts[13], screenWidth / 2, screenHeight / 2 - 57, 1 | 16);
				for (int i = 14; i < 20; i++) {
					if ((i == 14) || (i == 15) || (i == 16)) {
						drawShadowText(g, helpTexts[i],
								screenWidth / 2 - 50 + 16, screenHeight / 2 - 57 + (i - 13) * 16, 4 | 16);
					} else {
						drawShadowText(g, helpTexts[i],
								screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 13) * 16, 4 | 16);
					}
				}
				g.drawImage(tileImages[9],
						screenWidth / 2 - 50, screenHeight / 2 - 57 + 18, 4 | 16);
				drawTile(g, screenWidth / 2 - 50, screenHeight / 2 - 57 + 34, 38, (byte) 0);
				g.drawImage(tileImages[10], screenWidth / 2 - 50, screenHeight / 2 - 57 + 50, 4 | 16);
			} else if (helpPage2 ==3) {
				for (int i = 20; i < 27; i++) {
					if (i == 20) {
						drawShadowText(g, helpTexts[i],
								screenWidth / 2, screenHeight / 2 - 57 + (i - 20) * 16, 1 | 16);
					} else {
						drawShadowText(g,
								helpTexts[i], screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 20) * 16, 4 | 16);
					}
				}
			} else if (helpPage2 ==4) {
				for (int i = 27; i < 34; i++)
					if (i == 27) {
						drawShadowText(g, helpTexts[i],
								screenWidth / 2, screenHeight / 2 - 57 + (i - 27) * 16, 1 | 16);
					} else {
						drawShadowText(g,
							helpTexts[i], screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 27) * 16, 4 | 16);
					}
			} else if (helpPage2 ==5) {
				for (int i = 34; i < 41; i++)
					if (i == 34) {
						drawShadowText(g, helpTexts[i],
								screenWidth / 2, screenHeight / 2 - 57 + (i - 34) * 16, 1 | 16);
					} else {
						drawShadowText(g,
								helpTexts[i], screenWidth / 2 - 50, screenHeight / 2 - 57 + (i - 34) * 16, 4 | 16);
					}
			}
			g.translate(0, -3);
			// The page arrows are clipped to animPhase by canvasHeight, not to the screen.
			g.setClip(0, 0, animPhase, canvasHeight);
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
			g.drawString("客服电话", animPhase / 2, 19, 1 | 16);
			g.drawString("000-00000000", animPhase / 2, 31, 1 | 16);
			g.drawString("电子邮件", animPhase / 2, 42, 1 | 16);
			g.drawString("support@publisher.example", animPhase / 2, 54, 1 | 16);
			g.drawString("公司主页", animPhase / 2, 65, 1 | 16);
			g.drawString("www.publisher.example", animPhase / 2, 77, 1 | 16);
			drawOutlinedTextClipped(g,
					"Studio", 14, 90, 16777215, 16711680,20, font);
			drawOutlinedTextClipped(g,
					"（示例发行）", 54, 90, 0, 16777215,20, font);
			break;
		case 77:
			drawStatusPanel(g);
			break;
		case 75:
			drawMap(g);
			drawShadowText(g, "- 设置  -", screenWidth / 2, screenHeight / 2 - 40, 1 | 16);
			drawShadowText(g, "声音", screenWidth / 2 - 50, screenHeight / 2 - 5 - 5, 4 | 16);
			drawShadowText(g, "游戏速度", 8, screenHeight / 2 + 25, 4 | 16);
			if (helpPage ==0) {
				// The arrows change shape every two ticks. helpPage 0 puts them on the sound row;
				// any other value puts them on the speed row.
				if (animTick % 4 <2)
					drawShadowText(g, "<    >", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, 1 | 16);
				else
					drawShadowText(g, "<<    >>", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, 1 | 16);
			}
			else if (animTick % 4 <2)
				drawShadowText(g, "<    >", screenWidth / 2 + 25, screenHeight / 2 + 25, 1 | 16);
			else {
				drawShadowText(g, "<<    >>", screenWidth / 2 + 25, screenHeight / 2 + 25, 1 | 16);
			}
			if (getVolume()>0) {
				drawShadowText(g, "开", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, 1 | 16);
			} else {
				drawShadowText(g, "关", screenWidth / 2 + 25, screenHeight / 2 - 5 - 5, 1 | 16);
			}
			// difficulty2 shows slow for 0, normal for 1 and fast for any other value; it starts
			// at 2.
			if (difficulty2 ==0)
				drawShadowText(g, "慢", screenWidth / 2 + 25, screenHeight / 2 + 25, 1 | 16);
			else if (difficulty2 ==1)
				drawShadowText(g, "普通", screenWidth / 2 + 25, screenHeight / 2 + 25, 1 | 16);
			else {
				drawShadowText(g, "快", screenWidth / 2 + 25, screenHeight / 2 + 25, 1 | 16);
			}
			break;
		case 78:
			int rowHeight = (screenHeight - 12) / 6;
			byte[] arrayX = {7, 27, 30, 6};
			byte[] arrayY = {27, 37, 67, 60};
			drawMap(g);
			g.drawImage(jiuImage, 5, 8, 0);
			// slots -4..-1 are the equipped items, 0..11 the inventory grid
			int i = -4;
			while (i < 12) {
				if (i >= 0) {
					// Inventory slots 0..11 fill three columns of four. Slot 5 is in column 1, row
					// 1, at (screenWidth-42, 27).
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
			if ((flagX) && (saveData[24 + selectedSlot * 3] > 0)) {
				// Each slot is three bytes starting at saveData[24 + slot*3]: the item id, the
				// upgrade level, and a byte also passed to drawTile. Slots -4..11 cover bytes
				// 12..59. encounterTable maps ids 33..41 to 4..7, so attackOffsets and bonusTable
				// (33 entries) are only read here for ids below 33.
				if (encounterTable[saveData[24 + selectedSlot * 3]] == 1) {
					// The attack range runs from bonusTable[id] to (attackOffsets[id] + level) *
					// bonusTable[id]. Id 7 at level 1 gives 2 - (3+1)*2 = 8.
					attackValue = bonusTable[saveData[24 + selectedSlot * 3]];
					cursorY2 = ((attackOffsets[saveData[24 + selectedSlot * 3]]
							+ saveData[25 + selectedSlot * 3]) * attackValue);
					// Only ids 5..32 with a positive level get a "+N" prefix.
					String str = saveData[24 + selectedSlot * 3] >= 5
							&& saveData[24 + selectedSlot * 3] < 33
							&& saveData[25 + selectedSlot * 3] > 0 ? "+"
							+ saveData[25 + selectedSlot * 3] : "";
					hintLine1 = str + itemLabels[saveData[24 + selectedSlot * 3]];
					hintLine2 = "攻击 : " + attackValue + " - " + cursorY2;
				} else if (encounterTable[saveData[24 + selectedSlot * 3]] ==2) {
					String str = saveData[24 + selectedSlot * 3] >= 5
							&& saveData[24 + selectedSlot * 3] < 33
							&& saveData[25 + selectedSlot * 3] > 0 ? "+"
							+ saveData[25 + selectedSlot * 3] : "";
					hintLine1 = str + itemLabels[saveData[24 + selectedSlot * 3]];
					// The stat bonus is shown only when the third slot byte is 1 and the item's
					// bonus is nonzero.
					if ((saveData[26 + selectedSlot * 3] ==1) && (bonusTable[saveData[24 + selectedSlot * 3]] != 0))
						hintLine2 = "防御 : " + attackOffsets[saveData[24 + selectedSlot * 3]]
								+ " 体力 + " + bonusTable[saveData[24 + selectedSlot * 3]];
					else {
						hintLine2 = "防御 : " + attackOffsets[saveData[24 + selectedSlot * 3]];
					}
				} else if (encounterTable[saveData[24 + selectedSlot * 3]] == 3) {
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
				
				// The hint text is built once per request, and clearing flagX keeps later repaints
				// from rebuilding it.
				flagX = false;
			}
			drawMessageBox(g, 0, screenHeight - 23, 0, 17);
			break;
		case 111:
			// Score is saveData[9]*381 + saveData[61]*157 + stats[20]/99, because the -381 and the
			// trailing constants (385-198+396-202 = 381) cancel. Example: 3, 2 and 990 give
			// 1143+314+10 = 1467. A nonzero saveData[0] adds 30% by integer division, so 1467 +
			// 440 = 1907.
			int score = (saveData[9] - 1) * 381 + saveData[61] * 157 +
					stats[20] / 99 + 385 - 198 + 396 - 202;
			if (saveData[0] != 0)
				score += score * 30 / 100;
			rowHeight = (screenHeight - 12) / 6;
			arrayX = new byte[] {7, 27, 30, 6};
			arrayY = new byte[] {47, 57, 87, 80};
			drawMap(g);
			drawShadowText(g, "- 分数 -", screenWidth / 2, 5, 1 | 16);
			g.drawImage(jiuImage, 5, 28, 0);
			g.setColor(16777215);
			g.drawString("玩家", screenWidth / 2 + 25, screenHeight / 2 - 30, 1 | 16);
			g.drawString(score+"", screenWidth / 2 + 25, screenHeight / 2, 1 | 16);
			for (i = -4; i < 0; i++) {
				if (saveData[24 + i * 3] > 0)
					drawTile(g,arrayX[(i + 4)],arrayY[(i + 4)] + (
							selectedSlot == i ? animTick % 2 - 1 : 0), saveData[24 + i * 3],saveData[24 + i * 3 + 2]);
			}
			break;
		case 82:
			message = null;
			drawMessageBox(g, 8, 20, screenWidth - 16, screenHeight -16);
			drawShadowText(g, "博伊莫斯的", screenWidth / 2,screenHeight / 2 - 30, 1 | 16);
			drawShadowText(g, "野心跟", screenWidth / 2,screenHeight / 2 - 30 + 17, 1 | 16);
			drawShadowText(g, "黑暗之心一起",screenWidth / 2, screenHeight / 2 - 30 + 34, 1 | 16);
			drawShadowText(g, "消失了...", screenWidth / 2, screenHeight / 2 - 30 + 51, 1 | 16);
			break;
		case 81:
			drawMessageBox(g, 0, screenHeight / 2 - 17,screenWidth, 30);
			g.drawString("当前宠物", screenWidth / 2, screenHeight / 2 - 17, 1 | 16);
			g.drawString("将要消失", screenWidth / 2, screenHeight / 2, 1 | 16);
			break;
		case 1:
			for (i = 0; i < screenWidth; i += 16)
				for (int j = 0; j < bgHeight; j += 16) {
					// Clipping each 16x16 cell keeps only the top-left 16x16 of tileImages[20]
					// visible as the background tile.
					g.setClip(i, j, 16, 16);
					g.drawImage(tileImages[20], i,j, 0);
				}
			g.setClip(0, 0, screenWidth, bgHeight);
			g.drawImage(titleImages[2], screenWidth, screenHeight,
					8 | 32);
			g.drawImage(titleImages[3], 0, screenHeight,
					4 | 32);
			g.drawImage(titleImages[0], screenWidth / 2 + 3, 1, 1 | 16);
			g.drawImage(titleImages[1], screenWidth / 2, 45, 1 | 32);
			break;
		case 94:
		case 93:
			drawMessageBox(g, 0, screenHeight - 32, screenWidth, 17);
			break;
		case 80:
			
				drawing = true;
				if (actionDone) {
					actionDone = false;
				}
				// Any text overlay forces a full map redraw, so the box from the last frame is
				// painted over.
				if(message!=null||hintLine1!=null||hintLine2!=null||messageText!=null){
					fullRedraw=true;
				}
				// drawnMap holds the tile last painted in each 16-pixel cell. The value 100 marks
				// a cell dirty, so the partial pass repaints it even when the tile is unchanged.
				if (fullRedraw) {
					for (i = 0; i < mapH; i++)
						for (int j = 0; j < mapW; j++) {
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
				} else {
					// only redraw cells that changed or were marked dirty (100)
					for (i = 0; i < mapH; i++)
						for (int j = 0; j < mapW; j++) {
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
				// The cursor cell is repainted after items and sprites so the player is drawn on a
				// clean tile.
				drawCell(g, x, y, mapData[cursorY][cursorX]);
				drawPlayer(g, x, y);
				if (kills !=0)
					drawNumber(g, x + 8, y, kills, 2);
				if (lastRollC !=0)
					drawNumber(g, x + 8, y + 1, lastRollC,2);
				if (dirY !=0)
					drawNumber(g, x + 8, y + 2, dirY, 2);
				// shift the floating numbers one frame along
				kills = lastRollC;
				lastRollC = dirY;
				dirY = dirX;
				dirX = 0;
				drawStatusBars(g);
				if (battleResult ==1) {
					drawShadowText(g, "第" + (saveData[1] + 1) + "层",2, 17,
							16 | 4);
					// The label at y 17 lies in map row 1, and marking these cells dirty erases it
					// on the next partial redraw.
					drawnMap[1][0] = 100;
					drawnMap[1][1] = 100;
					drawnMap[1][2] = 100;
				} else if (battleResult ==2) {
					drawShadowText(g, stats[20] + "枚",
							2, 17, 16 | 4);
					drawnMap[1][0] = 100;
					drawnMap[1][1] = 100;
					drawnMap[1][2] = 100;
					drawnMap[1][3] = 100;
				}
				if (announce !=null) {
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
						g.drawString(announce,screenWidth / 2 + 10, 18, 16 | 1);
						// The banner spans y 16..31, which is exactly map row 1.
						for (i = 0; i < mapW; i++)
							drawnMap[1][i] = 100;
					} else {
						g.setColor(61, 56, 88);
						g.fillRect( (screenWidth - 115) / 2 + 2, screenHeight / 2 - 45, 111, 90);
						g.setColor(16777215);
						g.drawRect( (screenWidth - 115) / 2 + 1, screenHeight / 2 - 45, 111, 90);
						drawTile(g, (screenWidth - 115) / 2 + 10, screenHeight / 2 - 40,
								eventId, eventState);
						g.drawString(announce, screenWidth / 2 + 10, screenHeight / 2 - 40,16 | 1);
						drawShadowText(g, "『只有将黑暗之",
								screenWidth / 2, screenHeight / 2 - 30 + 10, 1 | 16);
						drawShadowText(g, "心献给祭坛，才",
								screenWidth / 2, screenHeight / 2 - 30 + 16 + 10, 1 | 16);
						drawShadowText(g, "能永远去除邪恶",
								screenWidth / 2, screenHeight / 2 - 30 + 10 + 32, 1 | 16);
						drawShadowText(g, "力量...』",
								screenWidth / 2, screenHeight / 2 - 30 + 10 + 48, 1 | 16);

						// This panel covers many rows, so the whole map is redrawn next frame
						// instead of marking single cells.
						fullRedraw = true;
					}
				}
				if ((announce ==null) || (eventId != 36)) {
					if (message !=null) {
						// The box is 15 pixels per character plus 10, capped at the screen width;
						// four characters give 70.
						int n = message.length() * 15 + 10;
						if (n > screenWidth)
							n = screenWidth;
						int x2 = (screenWidth - n) / 2;
						g.setColor(61, 56, 88);
						g.fillRect( x2 + 2, 96,n - 4, 15);
						g.setColor(16777215);
						g.drawRect( x2 + 1, 96,n - 4, 15);
						g.setFont(font);
						g.drawString(message, screenWidth / 2, 98, 16 | 1);
						// The box starts at y 96, which is map row 6 (96 / 16).
						for (i = 0; i < mapW; i++)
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
						g.drawString(messageText,screenWidth / 2, 98, 16 | 1);
						for (i = 0; i < mapW; i++)
							drawnMap[6][i] = 100;
					}
				}
				drawing = false;

			
			break;
		case 79:
			g.setColor(0, 0, 0);
			// Each paint draws two pairs of black lines around the cursor row centre
			// (cursorY*16+8) and steps flashOffset down by 2, so the lines close in on that
			// centre.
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
			drawMessageBox(g, 0, screenHeight - 61, 96, 82);
			for (i = 0; i < 4; i++) {
				// The selected entry is drawn with its two colours swapped.
				if (gameOverStep ==i)
					drawOutlinedText(g, menuItems[i], 10, screenHeight - 60 + 15 * i, 16777215, 0);
				else {
					drawOutlinedText(g, menuItems[i], 10, screenHeight - 60 + 15 * i, 0, 16777215);
				}
			}
			// The sound setting sits beside the third entry, 30 pixels (two rows of 15) down.
			drawOutlinedText(g, "<<" + (getVolume()>0 ? "开" : "关") + ">>", 48,screenHeight - 60 + 30, 0, 16777215);
			g.setColor(0, 0, 0);
			break;
		case 85:
			drawCredits(g);
			if (finished) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("正在初始化...", screenWidth / 2, screenHeight - 10, 32 | 1);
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
		// The title bar is drawn over every state except 2 and 67, and only while mapY is nonzero.
		if ((state != 2) && (state != 67)){
			if(mapY!=0)
				drawTitleBar(g, mapY, mapWidth);
		}
	}
	
}
