/*
 * Checks the pause menu, a pause and resume from the host, the hero's death in normal and hard
 * mode, and the ending, by driving the running game with key presses. Each test starts a new host
 * and game through GameDriver.newGame, changes saveData or stats through reflection where a
 * situation has to be forced, then waits for the state the game should reach. A wrong state makes
 * await fail after ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu, death and the ending. */
public class EventsTest {
	static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT;
	static final int SOFT1 = GameDriver.SOFT1, SOFT2 = GameDriver.SOFT2;

	@Test
	public void pauseMenuResumesOpensHelpTogglesSoundAndGoesToTheMainMenu() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		// SOFT1 opens the pause menu in state 84. FIRE on its first entry resumes the map in state
		// 80.
		game.press(SOFT1).await(84).press(FIRE).await(80);
		// The second entry opens state 74, the help screen that MenuTest also opens from the main
		// menu.
		game.press(SOFT1).await(84).press(DOWN, FIRE).await(74);
		// Opened from the pause menu, the help screen returns to the map and not to the main menu
		// at 70.
		game.press(FIRE).await(80);
		// The cursor goes down two entries to the sound line, and LEFT turns the sound off, as it
		// does on the settings screen.
		game.press(SOFT1).await(84).press(DOWN, DOWN, LEFT);
		assertEquals(0, game.screen.getVolume());
		game.press(FIRE).await(80);
		// Byte 0 of record 1 in the "feanor" store holds the sound choice. It is read back from
		// storage, not from the screen.
		byte[] settings = new byte[1];
		new RecordStorage("feanor").loadBytes(settings, 1);
		assertEquals("the sound choice is kept", 0, settings[0]);
		// UP then FIRE picks the entry that goes through state 101. SOFT1 there leads on to the
		// main menu at 70.
		game.press(SOFT1).await(84).press(UP, FIRE).await(101).press(SOFT1).await(70);
	}

	@Test
	public void hostPauseOpensThePauseMenuAndResumeRedraws() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		game.screen.hideNotify(); // the host hides the paused MIDlet's canvas
		game.await(84);
		// The flag is cleared first, so the assertion below can only pass if startApp sets it
		// again.
		GameScreen.exitRequested = false;
		MIDletBridge.getMIDletAccess(game.midlet).startApp();
		assertTrue("the whole screen is redrawn", GameScreen.exitRequested);
		// Resuming leaves the game in the pause menu instead of returning straight to the map.
		assertEquals((byte) 84, game.get("state"));
	}

	@Test
	public void deathInNormalModeRespawnsOnTheSameFloor() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		// saveData[1] is the floor index. It is moved off the starting floor, so a respawn on
		// floor 1 would fail the check below.
		game.save()[1] = 2;
		// Current hit points at 0 kill the hero on the game's next pass, which shows the death
		// state 79.
		game.stats()[19] = 0;
		game.await(79).press(FIRE).await(80);
		assertEquals(2, game.save()[1]);
		// The hero comes back with three quarters of the maximum, using integer division: a
		// maximum of 21 gives 21 * 3 / 4 = 15.
		assertEquals(game.stats()[18] * 3 / 4, game.stats()[19]);
	}

	@Test
	public void deathInHardModeClearsTheSavedGame() throws Exception {
		GameDriver game = new GameDriver().newGame(1);
		// A save must exist in record 2 before the death can be shown to clear it.
		game.call("saveState");
		game.stats()[19] = 0;
		// In hard mode, FIRE on the death screen leads to the main menu (70) and not back to the
		// map.
		game.await(79).press(FIRE).await(70);
		assertEquals(0, game.get("hasSave"));
		byte[] saved = new byte[92];
		new RecordStorage("feanor").loadBytes(saved, 2);
		// Bit 0x20 of byte 10 is the saved-game bit, so it must be off in the stored record as
		// well.
		assertEquals(0, saved[10] & 0x20);
	}

	@Test
	public void theHeartOfDarknessOfferedAtAnAltarRunsTheEndingAndTheScore() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		// The floor is emptied so that nothing interrupts the offering. The altar tile 10 is then
		// placed under the hero at (6, 6).
		MapTest.arena(game);
		((byte[][]) game.get("baseMap"))[6][6] = 10;
		// Bag slot 0 is saveData[24], which now holds item 36.
		game.save()[24] = 36;
		// Status (77), inventory (78), then SOFT2 offers the first slot's item at the altar, which
		// leads to state 82.
		game.press(SOFT2).await(77).press(SOFT1).await(78).press(SOFT2).await(82);
		assertTrue(game.text().contains("黑暗之心一起"));
		game.press(FIRE).await(86).press(DOWN);
		// The ending runs by itself for up to fifteen seconds. This is longer than await's
		// ten-second limit, so the loop waits first.
		for (int i = 0; i < 30 && (Byte) game.get("state") != 111; i++) {
			Thread.sleep(500);
		}
		game.await(111);
		assertTrue("the score screen", game.text().contains("- 分数 -"));
		// Bit 0x10 of saveData[10] stays set after the ending.
		assertEquals("the boss is gone for good", 0x10, game.save()[10] & 0x10);
	}
}
