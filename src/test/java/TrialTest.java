/*
 * Checks that the game starts for the allowed number of launches and that the next launch shows no
 * game screen.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.RecordStoreManager;

import com.fourthpass.billing.midp.TrialOnLaunches;

public class TrialTest {

	/** A new launch of the phone's app loads Midlet afresh, so its once-per-start flag is clear. */
	static GameDriver launch(RecordStoreManager store) throws Exception {
		// The flag is static, so it stays set within one JVM. It is cleared here to act as a new
		// load of the class.
		Field started = Midlet.class.getDeclaredField("isMasTrialStarted");
		started.setAccessible(true);
		started.set(null, false);
		return new GameDriver(store);
	}

	@Test
	public void afterTheAllowanceOfLaunchesStartAppShowsNoGame() throws Exception {
		GameDriver game = new GameDriver().await(1);
		// The first host counts as launch 1. Each loop pass launches again on the same record
		// store, so the launch count keeps rising.
		for (int launch = 2; launch <= TrialOnLaunches.LAUNCHES_ALLOWED; launch++) {
			game = launch(game.store());
			assertNotNull("launch " + launch, game.screen);
			game.await(1);
		}
		// This is launch LAUNCHES_ALLOWED + 1, which is past the allowance, so startApp creates no
		// canvas.
		assertNull("the trial is used up", launch(game.store()).screen);
	}
}
