/*
 * Starts a fresh host and checks that the trial lets the game run, that loading reaches the title
 * with its art, and that readImage can build an image from bytes that arrive in two separate
 * reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void trialPassesAndLoadingRunsToTheTitle() throws Exception {
		GameDriver game = new GameDriver();
		assertNotNull("startApp creates the canvas", game.screen);
		game.await(1);
		assertEquals(110, game.get("loadProgress"));
		assertNotNull("title art loaded", ((Object[]) game.get("titleImages"))[0]);

		// an image whose bytes come in two reads, as a packed resource may give them
		byte[] png = new byte[105];
		// Reads the first 105 bytes of a bundled PNG.
		new DataInputStream(LaunchTest.class.getResourceAsStream("/title_3.png")).readFully(png);
		// A five-digit length header "00105" comes before the first 50 bytes. ISO-8859-1 maps each
		// byte to one character and back, so the bytes pass through the String unchanged.
		InputStream first = new ByteArrayInputStream(("00105" + new String(png, 0, 50, "ISO-8859-1")).getBytes("ISO-8859-1"));
		// SequenceInputStream reads from one stream at a time, so readImage gets at most 55 bytes
		// in one read and must keep reading.
		assertNotNull(game.screen.readImage(new SequenceInputStream(first, new ByteArrayInputStream(png, 50, 55))));
	}
}
