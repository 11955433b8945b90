import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void trialPassesAndLoadingRunsToTheTitle() throws Exception {
		GameDriver game = new GameDriver();
		assertNotNull("startApp creates the canvas", game.screen);
		game.await(1);
		assertEquals(110, game.get("loadProgress"));
		assertNotNull("title art loaded", ((Object[]) game.get("titleImages"))[0]);
	}
}
