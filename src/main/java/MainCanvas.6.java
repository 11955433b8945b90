/*
 * Draws a role-playing game's status screen, intro cutscenes and ending, and works out equipment
 * and pet bonuses and experience rewards from the player's packed stat arrays. It also loads the
 * packed monster pictures and plays MIDI effects. Most state is shared through the byte array
 * _playerStats and the int array _playerValues. applyDefenseModifier fills _defense, the four
 * attribute bonuses, _elementType and _playerStats[8], which drawStatusScreen and calcExp then
 * read, so it has to run first. Cutscene and ending drawing read _sceneIndex, _sceneTimer and
 * _textScroll, and reload the scene picture only while _sceneImageDirty is set.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends FullCanvas implements Runnable{
	Midlet parent;
    private int _softBarBottom;
    private boolean _bCanDraw = false;
    private int _canvasWidth;
    private int _canvasHeight;
    private byte[] _uniqueNpcMonsterIds = new byte[30];
    /**
     * Parallel arrays: entry i of the required and alternate arrays form one pair, and only the
     * first _doorItemCount entries are searched by hasDoorItemPair.
     */
    private byte[] _doorRequiredItems = new byte[30];
    private byte[] _doorAlternateItems = new byte[30];
    private byte _doorItemCount;
    public static boolean _pausedInGame = false;
    private byte[][] _mapData;
    /**
     * Byte state codes are compared directly; hideNotify moves state 80 to 84 and records 80 in
     * _resumeState as the state to return to.
     */
    private byte _gameState = 68;
    private byte _resumeState = 68;
    private String _messageText;
    private int _sceneTimer;
    private Random _random = new Random();
    private int _portraitFrame;
    private int _auxCounter;
    /**
     * Index 16 feeds the pet experience bar, 19 and 18 are shown as a "current / maximum" pair, 17
     * is shown against _nextLevelExp, and 20 is shown alone.
     */
    private int[] _playerValues = new int[23];
    /**
     * Slots read here: 4 to 7 base attributes, 8 the percentage used by calcExp, 9 level, 11 a
     * percentage bar, 12 the _typeTable index, 14/17/20 flags, 15/18 equipment ids with 16/19
     * extra defense, 21 to 23 item kind and values, and 60 to 63 pet sprite column, pet level,
     * bonus kind and bonus amount.
     */
    private byte[] _playerStats = new byte[92];
    private int _defense;
    private int _nextLevelExp;
    /**
     * Either 0 or 1 to 4; see the end of applyDefenseModifier.
     */
    private byte _elementType;
    private int _petExpToNext;
    byte _strengthBonus;
    byte _staminaBonus;
    byte _agilityBonus;
    byte _intelligenceBonus;
    // defense value per equipment id
    private static byte[] _defenseTable = {
    	      0,   0,   0,   0,   0, 3, 4, 3, 3, 4, 5, 5, 4, 6, 7,
    	      7,   8,  10,   9,  11, 12,  1,  2,  3,  5,  7, 10, 12, 15, 1, 2, 3,  5,
    };
    // attribute bonus per equipment id
    private static byte[] _attackBonusTable = {
    	      0,   0,   0,   0,   0, 1, 1, 2, 3, 3, 3, 4, 6, 5, 5,
    	      7,   8,   8,  10,  11,  14,   0,   1,   2,   2,   3,   4,   4,   5, 1, 2, 3,   5,
    };
    /**
     * Indexed by _playerStats[12]; only the values 4 to 7 produce a nonzero _elementType.
     */
    private static byte[] _typeTable = {
    	      0,   0,   0,   0,   0,   0,  0,   0,   8,   3,   1,   4,   8,   2,   5,   4,
    	      0,   6,   2,  1,   7,   0,   0,   0,   0,   0,   0,   0,   0,   0, 0,   0,   0
    };
    // growth type used by calcExp
    private static byte[] _growthTable = {
    	      8,   0,   7,   7,   0,   1,  1,  1,  1,  1,  1,  1,  1,  1,   1,  1,  1,  1,  1,  1,  1,
    	      2,  2,  2,  2,  2,  2,  2,  2,   3,  3,  3,  3,   4,   4,   4,   4,  5,  6,  6,  7,   7
    };
    /**
     * Filled from mon.dat by loadMonsterImages, one slot per entry of _monsterImageSizes.
     */
    private Image[] _monsterImages = new Image[26];
    private Image _petImage;
    private Image[] _softKeyIcons = new Image[15];
    private Image _sceneImage;
    private int _sceneIndex = 0;
    private boolean _sceneImageDirty;
    private int _textScroll;
    private int _sceneX;
    private int _sceneY;
    
    /**
     * Start ticks per scene index; drawCutscene shows scene 2's picture until its entry plus 90
     * and scene 8's until its entry plus 105.
     */
    int[] _sceneTimings = {0, 150, 240, 375, 510, 615, 765, 885, 1005, 0, 120, 360, 540};
    
    private InputStream _resourceStream = null;
    private int _imageOffset = 0;
    
    // byte length of each png packed in mon.dat
    private int[] _monsterImageSizes = {340, 318, 355, 358, 349, 340, 388, 359, 369, 380, 365, 374, 416, 397, 404, 423, 374, 423, 315,
            336, 379, 411, 408, 389, 400, 386};
    // font
    protected final Font smallfont_simsun = Font.getFont(0, 0, 8);
    
    /**
     * Cleared by hideNotify when the canvas is hidden in state 85 or 86.
     */
    boolean _stateActive;
    
    /**
     * At 0, both playSound and stopSound return without touching the player.
     */
    public static int _envVolume;
    
    /**
     * Indexed by playSound, which loads "/" + name + ".mid" from the jar.
     */
    private static final String[] _sndfilenames = {"die",
    "hit",
    "levelup",
    "miss",
    "take"};

    private static Player _snd = null;
    /**
     * Index of the sound held in _snd, or -1 when there is none, so that a repeated index restarts
     * the same Player.
     */
    private static int _oldindex = -1;

    /**
     * Rebuilds every derived bonus from zero, so repeated calls never pile up. Example: weapon id
     * 5 (table defense 3) with +2, and armour id 21 (table defense 1) with +0, gives _defense 3 +
     * 2 + 1 + 0 = 6.
     */
    private void applyDefenseModifier(){
    	_strengthBonus = 0;
    	_staminaBonus = 0;
    	_agilityBonus = 0;
    	_intelligenceBonus = 0;
    	_playerStats[8] = 0;
    	// Item kind 35 adds slot 22 plus three times slot 23 to strength, so 2 and 1 give 5; kind
    	// 33 puts the same sum into slot 8 instead.
    	if (_playerStats[21] == 35)
    	{        
    		_strengthBonus = (byte)(_playerStats[22] + _playerStats[23] * 3);
    	}
    	if (_playerStats[21] == 33)
    	{        
    		_playerStats[8] = (byte) (_playerStats[22] + _playerStats[23] * 3);
    	}
    	_defense = _defenseTable[_playerStats[15]] + _playerStats[16] + _defenseTable[_playerStats[18]] + _playerStats[19];
    	// With flag 17 set, the weapon's _attackBonusTable entry becomes the stamina bonus and
    	// slot 8 rises by one.
    	if (_playerStats[17] == 1)
    	{        
    		_staminaBonus = _attackBonusTable[_playerStats[15]];
    		_playerStats[8]++;
    	}
    	if (_playerStats[20] == 1)
    	{        
    		_agilityBonus = _attackBonusTable[_playerStats[18]];
    		_playerStats[8]++;
    	}
    	if (_playerStats[14] == 1)
    		_playerStats[8]++;
    	// pet bonus
    	if (_playerStats[61] > 0)
    	{
    		// Bonus kind 0 hits only the first test, 1 only the second, 2 only the third, 3 only
    		// intelligence and 4 only defense. Kind 5 passes the first three tests and the
    		// intelligence test (5%5=0, 5%4=1, 5%3=2), so it raises all four attributes but not
    		// defense.
    		if (_playerStats[62] % 5 == 0)
    			_strengthBonus = (byte) (_strengthBonus + _playerStats[63]);
    		if (_playerStats[62] % 4 == 1)
    			_staminaBonus = (byte) (_staminaBonus + _playerStats[63]);
    		if (_playerStats[62] % 3 == 2)
    			_agilityBonus = (byte) (_agilityBonus + _playerStats[63]);
    		if (_playerStats[62] == 3 || _playerStats[62] == 5)
    			_intelligenceBonus = (byte) (_intelligenceBonus + _playerStats[63]);
    		if (_playerStats[62] == 4)
    			_defense += _playerStats[63];
    	}
    	// Type values 4 to 7 map to elements 1 to 4, so 5 gives 2; every other value gives 0.
    	if (_typeTable[_playerStats[12]] < 4 || _typeTable[_playerStats[12]] > 7){
    		_elementType = 0;
    	}else{
    		_elementType = (byte) (_typeTable[_playerStats[12]] - 3);
    	}
    }

    private void drawStatusScreen(Graphics graphics){
    	// The screen below the 12-pixel margin is split into seven rows, so a height of 208 gives
    	// 28-pixel rows.
    	int lineHeight = (_canvasHeight - 12) / 7;
    	int top = 3;
    	String[] petBonusNames = {"\u529b\u91cf", "\u4f53\u529b", "\u654f\u6377", "\u667a\u529b", "\u9632\u5fa1",
    			"\u6240\u6709\u72b6\u6001"};
    	// Pet threshold for level L: t = 7L² + 3L + 28, then t*L*(L+3)/7 + 5L + 24. L=1 gives 38,
    	// then 152/7 = 21, +5 +24 = 50. L=2 gives 62, then 88 + 10 + 24 = 122. L=0 gives 24.
    	_petExpToNext = 7 * _playerStats[61] * _playerStats[61] + 3 * _playerStats[61] + 28;
    	_petExpToNext = _petExpToNext * _playerStats[61] * (_playerStats[61] + 3) / 7 + _playerStats[61] * 5 + 24;
    	drawBackground(graphics);
    	graphics.setColor(255, 255, 255);
    	graphics.drawRect(4, 3, 22, 22);
    	_portraitFrame = 0;
    	drawPlayerPortrait(graphics, 8, 3 + 4);
    	graphics.setClip(0, 0, _canvasWidth, _canvasHeight);
    	graphics.drawString("\u7b49\u7ea7  " + _playerStats[9], 38, 3 + lineHeight * 0, Graphics.TOP | Graphics.LEFT);
    	graphics.drawString("\u9632\u5fa1  " + _defense, _canvasWidth - 4, 3 + lineHeight * 0, Graphics.TOP | Graphics.RIGHT);
    	graphics.drawString("\u91d1\u5e01  " + _playerValues[20] + "\u679a",
    			_canvasWidth - 4, 3 + lineHeight * 1, Graphics.TOP | Graphics.RIGHT);
    	graphics.drawString("\u529b\u91cf " + _playerStats[4] + "+" + _strengthBonus,
    			4, 3 + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
    	graphics.drawString("\u4f53\u529b " + _playerStats[6] + "+" + _staminaBonus,
    			_canvasWidth - 4, 3 + (lineHeight << 1), Graphics.TOP | Graphics.RIGHT);
    	graphics.drawString("\u654f\u6377 " + _playerStats[5] + "+" + _agilityBonus,
    			4, 3 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);
    	graphics.drawString("\u667a\u529b " + _playerStats[7] + "+" + _intelligenceBonus,
    			_canvasWidth - 4, 3 + lineHeight * 3, Graphics.TOP | Graphics.RIGHT);
    	graphics.drawString("\u751f\u547d", 4, 3 + (lineHeight << 2) - 2, Graphics.TOP | Graphics.LEFT);
    	graphics.drawString("\u7ecf\u9a8c\u503c", 4, 3 + lineHeight * 5 - 2, Graphics.TOP | Graphics.LEFT);
    	graphics.drawString("" + _playerValues[19] + " / " + _playerValues[18],
    			_canvasWidth - 4, 3 + 4 * lineHeight, Graphics.TOP | Graphics.RIGHT);
    	graphics.drawString("" + _playerValues[17] + " / " + _nextLevelExp, _canvasWidth - 4,
    			3 + 5 * lineHeight, Graphics.TOP | Graphics.RIGHT);
    	// pet slot
    	graphics.drawRect(4, 3 + 6 * lineHeight, 22, 22);
    	// Pet level 0 draws a placeholder icon, a positive level draws the pet sprite and its
    	// bonus, and a negative level draws only text.
    	if (_playerStats[61] == 0) {
    		drawItemIcon(graphics, 8, 4 + top + 6 * lineHeight, 37, (byte) 0);
    	} else if (_playerStats[61] > 0) {
    		setClip(graphics, 8, 4 + top + lineHeight * 6, 16, 16);
    		// The clip keeps one 16x16 cell. Slot 60 picks the column, and levels above 4 shift
    		// the sheet up 16 pixels to use its second row.
    		graphics.drawImage(_petImage, 8 - _playerStats[60] * 16, 4 + top + 6 * lineHeight - (_playerStats[61] > 4 ? 16 : 0), 0);
    		graphics.setClip(0, 0, _canvasWidth, _canvasHeight);
    		graphics.drawString("\u7b49\u7ea7  " + _playerStats[61], _canvasWidth / 2 + 17,
    				top + lineHeight * 6 - 3, Graphics.TOP | Graphics.HCENTER);
    		// petBonusNames has six entries, so slot 62 must lie in 0 to 5.
    		graphics.drawString("" + petBonusNames[_playerStats[62]] + " +" + _playerStats[63],
    				_canvasWidth / 2 + 17, top + lineHeight * 7 - 3, Graphics.TOP | Graphics.HCENTER);
    	} else if (_playerStats[61] < 0) {
    		graphics.setColor(16777215);
    		graphics.drawString("\u6682\u65e0\u5ba0\u7269", 30, top + 6 * lineHeight + 22, Graphics.LEFT | Graphics.BOTTOM);
    	}
    	// pet experience bar
    	if (_playerStats[61] >= 0) {
    		// The bar fills upward from the bottom of a 21-pixel track; 25 of 50 experience gives
    		// 21*25/50 = 10 pixels.
    		int barHeight = 21 * _playerValues[16] / _petExpToNext;
    		graphics.setColor(0, 0, 0);
    		graphics.fillRect(28, top + lineHeight * 6, 4, 23);
    		graphics.setColor(255, 255, 255);
    		graphics.fillRect(29, 1 + top + lineHeight * 6 + 21 - barHeight, 2, barHeight);
    	}
    	// From pet level 5 up, slot 11 is drawn as a percentage of 21 pixels, so 50 gives 10.
    	if (_playerStats[61] >= 5) {
    		graphics.setColor(0, 0, 0);
    		graphics.fillRect(33, top + lineHeight * 6, 4, 23);
    		graphics.setColor(255, 255, 0);
    		graphics.fillRect(34, 1 + top + lineHeight * 6 + 21 - 21 * _playerStats[11] / 100, 2, 21 * _playerStats[11] / 100);
    	}
    }

    // rolls the starting attributes, keeping strength and intelligence distinct from agility and each other
    private void rollAttributes(){
    	// Agility falls in 12 to 17 and stamina in 10 to 17. The loops below redraw strength, then
    	// intelligence, from 8 possible values until they differ, so they end.
    	_playerStats[5] = (byte) (randomInt(6) + 12);
    	_playerStats[6] = (byte) (randomInt(8) + 10);
    	do {
    		_playerStats[4] = (byte) (randomInt(8) + 10);
    	} while (_playerStats[4] == _playerStats[5]);
    	do {
    		_playerStats[7] = (byte) (randomInt(8) + 10);
    	} while (_playerStats[7] == _playerStats[5] || _playerStats[7] == _playerStats[4]);
    }

    private void sleep(int millis){
    	try {
    		Thread.sleep(millis);
    		return;
    	} catch (Exception e) {
    		return;
    	}
    }

    /**
     * Bound 0 returns 0 rather than dividing by zero; otherwise the result is the absolute random
     * value modulo bound.
     */
    private int randomInt(int bound){
    	if (bound == 0) {
    		return 0;
    	}
    	return Math.abs(_random.nextInt()) % bound;
    }

    /**
     * Returns null if the image cannot be created, so callers draw whatever that yields.
     */
    private Image loadImage(String name){
    	Image image = null;
    	try {
    		image = Image.createImage("/" + name + ".png");
    	} catch (Exception e) {}
    	return image;
    }

    private void setClip(Graphics graphics, int x, int y, int width, int height){
    	graphics.setClip(x, y, width, height);
    }

    /**
     * Four dark copies offset by one pixel, then a white copy on top, give a one-pixel outline.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor){
    	graphics.setFont(smallfont_simsun);
    	graphics.setColor(0, 24, 52);
    	graphics.drawString(text, x + 1, y, anchor);
    	graphics.drawString(text, x - 1, y, anchor);
    	graphics.drawString(text, x, y + 1, anchor);
    	graphics.drawString(text, x, y - 1, anchor);
    	graphics.setColor(255, 255, 255);
    	graphics.drawString(text, x, y, anchor);
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor){
    	graphics.setFont(smallfont_simsun);
    	graphics.setColor(outlineColor);
    	graphics.drawString(text, x - 1, y, 20);
    	graphics.drawString(text, x + 1, y, 20);
    	graphics.drawString(text, x, y - 1, 20);
    	graphics.drawString(text, x, y + 1, 20);
    	graphics.setColor(textColor);
    	graphics.drawString(text, x, y, 20);
    	graphics.setFont(smallfont_simsun);
    }

    /**
     * The bar is 16 pixels tall and ends at _softBarBottom. Icon 0 is drawn in both corners as a
     * frame, with the chosen icons from the 15-entry array on top.
     */
    private void drawSoftKeys(Graphics graphics, int leftIcon, int rightIcon){
    	graphics.setClip(0, 0, _canvasWidth, _softBarBottom + 16);
    	graphics.setColor(0);
    	graphics.fillRect(0, _softBarBottom - 16, _canvasWidth, 16);
    	graphics.setColor(16777215);
    	graphics.drawRect(0, _softBarBottom - 16, _canvasWidth - 1, 15);
    	graphics.drawImage(_softKeyIcons[0], 2, _softBarBottom - 14, Graphics.LEFT | Graphics.TOP);
    	graphics.drawImage(_softKeyIcons[0], _canvasWidth - 2, _softBarBottom - 14, Graphics.RIGHT | Graphics.TOP);
    	graphics.drawImage(_softKeyIcons[leftIcon], 24, _softBarBottom - 12, Graphics.HCENTER | Graphics.TOP);
    	graphics.drawImage(_softKeyIcons[rightIcon], _canvasWidth - 2 - 22, _softBarBottom - 12, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawCenterSoftKey(Graphics graphics, int icon){
    	graphics.setClip(0, 0, _canvasWidth, _softBarBottom);
    	graphics.setColor(0);
    	graphics.fillRect(0, _softBarBottom - 16, _canvasWidth, 16);
    	graphics.setColor(16777215);
    	graphics.drawRect(0, _softBarBottom - 16, _canvasWidth - 1, 15);
    	graphics.drawImage(_softKeyIcons[0], _canvasWidth / 2, _softBarBottom - 14, Graphics.HCENTER | Graphics.TOP);
    	graphics.drawImage(_softKeyIcons[icon], _canvasWidth / 2, _softBarBottom - 12, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The picture area is 120x66, centred and raised 5 pixels. _bCanDraw stays true only while
     * this method runs.
     */
    private void drawCutscene(Graphics graphics){
    	int x = (_canvasWidth - 120) / 2;
    	int y = (_canvasHeight - 70) / 2;
    	_bCanDraw = true;
    	graphics.setColor(0, 0, 0);
    	graphics.fillRect(0, 0, _canvasWidth, _canvasHeight - 20);
    	setClip(graphics, x, y - 5, 120, 66);
    	// Scene 0 draws no picture. Scene 8 reuses picture 4. Other scenes show theirs while the
    	// timer is below 915, or strictly between 975 and 2240.
    	if (_sceneIndex != 0) {
    		if (_sceneIndex == 2) {
    			if (_sceneTimer < _sceneTimings[_sceneIndex] + 90) {
    				drawSceneImage(graphics, _sceneIndex, _sceneImageDirty);
    			}
    		} else if (_sceneIndex == 8) {
    			if (_sceneTimer < _sceneTimings[_sceneIndex] + 105) {
    				drawSceneImage(graphics, 4, _sceneImageDirty);
    			}
    		} else if (_sceneTimer < 915 || _sceneTimer > 975 && _sceneTimer < 2240) {
    			drawSceneImage(graphics, _sceneIndex, _sceneImageDirty);
    		}
    	}
    	graphics.setClip(0, _canvasHeight / 2 + 26 + 2, _canvasWidth, 42);
    	// blinking caption
    	if (_sceneTimer % 15 > 1 && _sceneTimer % 15 < 14) {
    		// Each _textScroll step lifts the caption 44 pixels, two 22-pixel lines.
    		drawMultilineText(graphics, _canvasWidth / 2, _canvasHeight / 2 + 48 - (_textScroll << 1) * 22, _sceneTexts[_sceneIndex], Graphics.BOTTOM | Graphics.HCENTER);
    	}
    	graphics.setClip(0, 0, _canvasWidth, _canvasHeight);
    	_bCanDraw = false;
    }

    // each visual image holds two scenes stacked vertically
    private void drawSceneImage(Graphics graphics, int scene, boolean reload){
    	// Scenes 1 and 2 share visual0, 3 and 4 share visual1, and so on. Odd scenes draw the top
    	// half (offset 0), even scenes the bottom half (66 pixels higher); scenes above 8 draw
    	// nothing.
    	_sceneX = (_canvasWidth - 120) / 2;
    	_sceneY = (_canvasHeight - 70) / 2;
    	if (scene <= 8) {
    		if (reload) {
    			// Dropping the old image and calling the collector before loading the new one
    			// keeps two pictures from being held at once.
    			_sceneImage = null;
    			System.gc();
    			_sceneImage = loadImage("visual" + (scene - 1) / 2);
    		}
    		graphics.drawImage(_sceneImage, _sceneX, _sceneY - (scene + 1) % 2 * 66 - 5, 0);
    	}
    	if (_sceneImageDirty) {
    		_sceneImageDirty = false;
    	}
    }

    // draws text split into lines at '&'
    protected void drawMultilineText(Graphics graphics, int x, int y, String text, int anchor){
    	// "A&B" draws A at y and B at y+22; the loop ends after the segment with no '&', so an
    	// empty text still draws one empty line.
    	int start = 0;
    	int separator = 0;
    	do {
    		try {
    			String line;
    			if ((separator = text.indexOf("&", start)) == -1) {
    				line = text.substring(start, text.length());
    			} else {
    				line = text.substring(start, separator);
    			}
    			graphics.setColor(255, 255, 255);
    			drawShadowText(graphics, line, x, y, anchor, 1);
    			start = separator + 1;
    			y += 22;
    		} catch (Exception e) {
    			System.out.println("Exception:ee:" + e);
    		}
    	} while (separator != -1);
    }

    /**
     * A value of 0 draws grey colours instead of the normal dark outline and white text.
     */
    private void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int enabled){
    	graphics.setFont(smallfont_simsun);
    	if (enabled == 0) {
    		graphics.setColor(50, 74, 102);
    	} else {
    		graphics.setColor(0, 24, 52);
    	}
    	graphics.drawString(text, x + 1, y, anchor);
    	graphics.drawString(text, x - 1, y, anchor);
    	graphics.drawString(text, x, y + 1, anchor);
    	graphics.drawString(text, x, y - 1, anchor);
    	if (enabled == 0) {
    		graphics.setColor(125, 125, 125);
    	} else {
    		graphics.setColor(255, 255, 255);
    	}
    	graphics.drawString(text, x, y, anchor);
    }

    private void drawEnding(Graphics graphics){
    	_sceneX = (_canvasWidth - 120) / 2;
    	_sceneY = (_canvasHeight - 70) / 2;
    	_bCanDraw = true;
    	graphics.setColor(0, 0, 0);
    	graphics.fillRect(0, 0, _canvasWidth, _canvasHeight - 20);
    	setClip(graphics, _sceneX, _sceneY - 5, 120, 66);
    	// Index 0 reuses scene 8's picture and index 1 shows none. Indices 2 and 3 show the top
    	// half and the lower half (66 plus the 5-pixel raise) of ending1, reloaded on each draw.
    	// Index 4 and above show fixed text.
    	if (_sceneIndex == 0) {
    		drawSceneImage(graphics, 8, _sceneImageDirty);
    	} else if (_sceneIndex != 1) {
    		if (_sceneIndex == 2) {
    			_sceneImage = null;
    			System.gc();
    			_sceneImage = loadImage("ending1");
    			graphics.drawImage(_sceneImage, _sceneX, _sceneY - 5, 0);
    		} else if (_sceneIndex == 3) {
    			_sceneImage = null;
    			System.gc();
    			_sceneImage = loadImage("ending1");
    			graphics.drawImage(_sceneImage, _sceneX, _sceneY - 71, 0);
    		} else {
    			drawShadowText(graphics, "\u6e38\u620f\u7ed3\u675f", _canvasWidth / 2, _canvasHeight / 2 - 10, Graphics.BOTTOM | Graphics.HCENTER, 1);
    		}
    	}
    	graphics.setClip(0, _canvasHeight / 2 + 26 + 2, _canvasWidth, 42);
    	// Only indices 0 to 3 have captions, taken from _sceneTexts entries 9 to 12.
    	if (_sceneIndex < 4 && _sceneTimer % 15 > 1 && _sceneTimer % 15 < 14) {
    		drawMultilineText(graphics, _canvasWidth / 2, _canvasHeight / 2 + 48 - (_textScroll << 1) * 22, _sceneTexts[_sceneIndex + 9], Graphics.BOTTOM | Graphics.HCENTER);
    	}
    	graphics.setClip(0, 0, _canvasWidth, _canvasHeight);
    	_bCanDraw = false;
    }

    // loads or releases the monster images packed in mon.dat
    private void loadMonsterImages(boolean load){
    	// The file is read whole and then cut by _monsterImageSizes: image 0 starts at 0, image 1
    	// at 340, image 2 at 658. The 26 sizes total 9756 bytes, which fits the 9797-byte buffer.
    	// Any exception stops decoding and leaves the later slots unchanged.
    	if (load) {
    		_imageOffset = 0;
    		try {
    			_resourceStream = getClass().getResourceAsStream("/mon.dat");
    			byte[] data = new byte[9797];
    			readAll(_resourceStream, data);
    			_resourceStream.close();
    			for (int i = 0; i < 26; i++) {
    				_monsterImages[i] = Image.createImage(data, _imageOffset, _monsterImageSizes[i]);
    				_imageOffset += _monsterImageSizes[i];
    			}
    			return;
    		} catch (Exception e) {
    			return;
    		}
    	}
    	for (int i = 0; i < 26; i++) {
    		_monsterImages[i] = null;
    	}
    	System.gc();
    }

    // One read may return fewer bytes than asked for, so this reads until the buffer is full or
    // the stream ends.
    private static void readAll(InputStream in, byte[] data) throws IOException {
    	int n = 0;
    	int r;
    	while (n < data.length && (r = in.read(data, n, data.length - n)) > 0) {
    		n += r;
    	}
    }

    protected void showNotify(){}

    /**
     * Hiding during play (state 80) sets the pause flag, clears the message and moves to state 84
     * with 80 kept for resuming.
     */
    protected void hideNotify(){
    	if (parent != null) {
    		pauseGame();
    	}
    	if (_gameState == 80) {
    		_messageText = null;
    		_resumeState = 80;
    		setState(84);
    	}
    	if (_gameState == 85 || _gameState == 86) {
    		_stateActive = false;
    	}
    }

    public void pauseGame(){
    	if (_gameState == 80) {
    		_pausedInGame = true;
    	}
    }

    /**
     * Both values must match at the same index; a linear scan over _doorItemCount entries.
     */
    private boolean hasDoorItemPair(byte requiredItem, byte alternateItem){
    	for (int i = 0; i < _doorItemCount; i++) {
    		if (_doorRequiredItems[i] == requiredItem && _doorAlternateItems[i] == alternateItem) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Mode 0 divides the base by 4 and mode 1 by 2. Growth type 1 doubles below 36000, else adds
     * 36000; types 2 and 3 double below 24000, else add 20000; other types ignore steps. Example:
     * base 400, mode 0 gives 100; type 1 with 2 steps gives 400. The result is scaled by (50 +
     * slot 8)/50, so slot 8 = 5 turns 1000 into 1100.
     */
    private int calcExp(int index, int steps, int divisorMode){
    	int exp = _baseExpTable[index] / (4 - 2 * divisorMode);
    	for (int i = 0; i < steps; i++) {
    		if (_growthTable[index] == 1) {
    			if (exp < 36000) {
    				exp = 2 * exp;
    			} else {
    				exp += 36000;
    			}
    		} else if (_growthTable[index] == 2 || _growthTable[index] == 3) {
    			if (exp < 24000) {
    				exp = 2 * exp;
    			} else {
    				exp += 20000;
    			}
    		}
    	}
    	return exp * (50 + _playerStats[8]) / 50;
    }

    public void changeVolume(int volume){
    	// The player is stopped before the new volume is stored, because stopSound does nothing
    	// once the volume is 0.
    	stopSound();
    	_envVolume = volume;
    }

    public void setVolume(int volume){
    	_envVolume = volume;
    }

    public int getVolume(){
    	return _envVolume;
    }

    private void soundHook(){}

    /**
     * A repeated index only restarts the cached Player. A new index closes the old one and creates
     * another from the MIDI file. A negative index or zero volume does nothing, and errors are
     * swallowed.
     */
    private void playSound(int index){
    	if (_envVolume > 0) {
    		try {
    			if (index >= 0) {
    				if (_oldindex != index) {
    					stopSound();
    					_snd = Manager.createPlayer(getClass().getResourceAsStream("/" + _sndfilenames[index] + ".mid"), "audio/midi");
    					_oldindex = index;
    				}
    				_snd.start();
    			}
    			return;
    		} catch (Exception e) {
    			return;
    		}
    	}
    }

    private void stopSound(){
    	if (_envVolume > 0) {
    		try {
    			if (_snd != null) {
    				// Resetting the index makes the next playSound create a fresh Player instead
    				// of starting the closed one.
    				_oldindex = -1;
    				_snd.stop();
    				_snd.close();
    				_snd = null;
    			}
    			return;
    		} catch (Exception e) {
    			return;
    		}
    	}
    }

}
