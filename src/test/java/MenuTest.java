/*
 * Checks that the main menu's keys move the highlight and open each screen, that the help pages
 * turn and wrap, that settings survive a restart, that the records screen shows the saved game's
 * score, and that About opens and Exit saves the game. Each test starts a fresh host and reads the
 * screen through the strings one painted frame draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;

	/** The menu entry drawn highlighted: the shadow text draws each entry five times, the red one once more. */
	static String highlighted(GameDriver game) {
		// The strings are captured from a single paint, so an entry counted six times is the
		// highlighted one. The method returns null when no entry is.
		List<String> text = game.text();
		for (String s : text) {
			if (Collections.frequency(text, s) == 6) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void keysMoveTheHighlightAndEachEntryOpensItsScreen() throws Exception {
		GameDriver game = new GameDriver();
		game.await(1).press(FIRE).await(70);
		// Without a save, the Continue entry is skipped, so the cursor starts on Start.
		assertEquals("without a save the first entry is Start", "1.开始", highlighted(game));
		game.press(UP);
		assertEquals("Continue is skipped: up wraps to the last entry", "6.退出", highlighted(game));
		game.press(DOWN);
		assertEquals("1.开始", highlighted(game));
		game.press(DOWN);
		assertEquals("2.帮助", highlighted(game));
		// Number keys choose an entry directly. These are the states of entries 1 to 5 when no
		// save exists.
		int[] screens = { 71, 74, 75, 111, 76 };
		for (int entry = 1; entry <= 5; entry++) {
			game.press(Canvas.KEY_NUM0 + entry).await(screens[entry - 1]);
			// Each screen goes back to the menu with its own key: KEY_NUM3 on the mode choice,
			// FIRE on the settings, and SOFT1 elsewhere.
			game.press(entry == 1 ? Canvas.KEY_NUM3 : entry == 3 ? FIRE : GameDriver.SOFT1).await(70);
		}
	}

	@Test
	public void helpPagesTurnAndWrapAndBackReturnsToTheMenu() throws Exception {
		GameDriver game = new GameDriver();
		game.await(1).press(FIRE).await(70).press(Canvas.KEY_NUM2).await(74);
		assertTrue(game.text().contains("左软键:菜单"));
		game.press(GameDriver.RIGHT);
		assertEquals(1, game.get("helpPage"));
		// Pages run from 0 to 5: going back from page 1 gives 0, then wraps to 5.
		game.press(LEFT, LEFT);
		assertEquals("pages wrap", 5, game.get("helpPage"));
		assertTrue("last page shows the hints", game.text().contains("3.自动存档 "));
		game.press(GameDriver.SOFT2);
		// From page 5, the page key wraps forward to 0.
		assertEquals("the page key turns the page", 0, game.get("helpPage"));
		game.press(FIRE).await(70);
	}

	@Test
	public void settingsAreKeptInRecordOneAcrossARestart() throws Exception {
		GameDriver game = new GameDriver();
		game.await(1).press(FIRE).await(70).press(Canvas.KEY_NUM3).await(75);
		assertTrue(game.text().contains("开"));
		// LEFT on the first line turns the sound off, and DOWN, LEFT changes the speed on the next
		// line.
		game.press(LEFT);
		assertTrue("sound off", game.text().contains("关"));
		game.press(DOWN, LEFT);
		assertTrue(game.text().contains("普通"));
		game.press(FIRE).await(70);

		// The new host uses the earlier host's record store, so it starts from the settings saved
		// in record 1.
		GameDriver restarted = new GameDriver(game.store());
		restarted.await(1);
		assertEquals(0, restarted.screen.getVolume());
		assertEquals(1, restarted.get("gameSpeed"));
	}

	@Test
	public void recordsShowTheScoreOfTheSavedGame() throws Exception {
		GameDriver game = new GameDriver();
		game.await(1);
		byte[] save = game.save();
		save[9] = 3;
		save[61] = 2;
		game.stats()[19] = 1;
		game.stats()[20] = 990;
		game.call("saveState");
		// With a save, Continue counts as an entry, so key 5 opens the records screen (111)
		// instead of About.
		game.press(FIRE).await(70).press(Canvas.KEY_NUM5).await(111); // with a save, key 5 is the fifth entry
		assertTrue(game.text().contains("1467"));
		// The mode is changed while the records screen is open. The next paint works out the score
		// again, giving 1467 * 13 / 10 = 1907.
		save[0] = 1;
		assertTrue("hard mode adds 30%", game.text().contains("1907"));
	}

	@Test
	public void aboutOpensAndExitSavesTheGame() throws Exception {
		GameDriver game = new GameDriver();
		game.await(1).press(FIRE).await(70).press(Canvas.KEY_NUM5).await(76);
		assertTrue(game.text().contains("客服电话"));
		game.press(FIRE).await(70);
		// The gold is changed just before Exit, so the saved bytes can only match if exitGame
		// writes the save.
		game.stats()[20] = 4321;
		game.press(Canvas.KEY_NUM6);
		byte[] saved = new byte[92];
		assertTrue("exitGame saves since the game is loaded", new RecordStorage("feanor").loadBytes(saved, 2));
		// Stat 20 is stored big-endian at bytes 4 * 20 = 80 to 83 of record 2.
		assertEquals(4321, ((saved[80] & 0xff) << 24) | ((saved[81] & 0xff) << 16) | ((saved[82] & 0xff) << 8) | (saved[83] & 0xff));
	}
}
