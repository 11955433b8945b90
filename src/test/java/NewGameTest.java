/*
 * Checks that a new game's rolled attributes stop when the player selects, that normal mode starts
 * on floor 1 with the starting kit and 100 gold, that hard mode is written to the save, and that
 * after a restart on the same record store Continue is the first entry and loads the saved values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
	static final int FIRE = GameDriver.FIRE;

	@Test
	public void normalModeRollsFreezesAndStartsOnFloorOneWithTheStartingKit() throws Exception {
		GameDriver game = new GameDriver();
		// From the title through the menu and mode choice (71) to the rolling screen (72). FIRE
		// stops the roll at 73.
		game.await(1).press(FIRE).await(70).press(FIRE).await(71).press(FIRE).await(72).press(FIRE).await(73);
		byte[] rolled = Arrays.copyOfRange(game.save(), 4, 8);
		// Waiting 200 ms gives a roll that was still running time to change saveData[4..7].
		Thread.sleep(200);
		assertArrayEquals("the roll stops on select", rolled, Arrays.copyOfRange(game.save(), 4, 8));
		game.press(GameDriver.SOFT1).await(85).press(FIRE).await(80);
		byte[] save = game.save();
		assertEquals("normal mode", 0, save[0]);
		assertEquals("floor 1", 0, save[1]);
		assertArrayEquals(rolled, Arrays.copyOfRange(save, 4, 8));
		assertEquals("dagger", 5, save[12]);
		assertEquals("light armour", 21, save[15]);
		assertEquals("holy water", 4, save[24]);
		assertEquals("teleport scroll", 40, save[27]);
		assertEquals("pet egg", 37, save[39]);
		assertEquals(100, game.stats()[20]);
		// Starting hit points are saveData[6] plus 5.
		assertEquals(save[6] + 5, game.stats()[19]);
	}

	@Test
	public void hardModeIsKeptInTheSave() throws Exception {
		GameDriver game = new GameDriver().newGame(1);
		assertEquals(1, game.save()[0]);
	}

	@Test
	public void continueLoadsTheSavedGame() throws Exception {
		GameDriver game = new GameDriver().newGame(0);
		// Values that differ from a new game's, so the checks after the restart can only pass if
		// the save was loaded.
		game.save()[1] = 7;
		game.save()[30] = 9;
		game.stats()[18] = 77;
		game.call("saveState");

		GameDriver restarted = new GameDriver(game.store());
		restarted.await(1).press(FIRE).await(70);
		// Because a save exists, the cursor starts on Continue.
		assertEquals("with a save the cursor starts on Continue", "2.继续", MenuTest.highlighted(restarted));
		restarted.press(FIRE).await(80);
		assertEquals(7, restarted.save()[1]);
		assertEquals(9, restarted.save()[30]);
		assertEquals(77, restarted.stats()[18]);
	}
}
