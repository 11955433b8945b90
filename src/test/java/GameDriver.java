import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real Midlet in MicroEmulator's headless host, with the record store in memory, and
 * presses keys on the GameScreen it shows, waiting for the game thread between keys.
 */
public class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	final Common emulator;
	final Midlet midlet;
	final GameScreen screen;

	/** A fresh host, with an empty record store. */
	GameDriver() throws Exception {
		this(null);
	}

	/** A new host on the record store of an earlier one, as a restart of the phone keeps it. */
	GameDriver(RecordStoreManager store) throws Exception {
		MIDlet last = MIDletBridge.getCurrentMIDlet();
		if (store != null && last != null) {
			MIDletBridge.getMIDletAccess(last).destroyApp(true); // a restart: the phone closes the game first
		}
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (frame.toString().startsWith("GameScreen.run(")) {
					t.getKey().stop(); // the last test's game loop, which never ends by itself
				}
			}
		}
		MIDletBridge.setCurrentMIDlet(null);
		Headless headless = new Headless();
		emulator = (Common) field(headless, "emulator");
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "Midlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (store != null) {
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		screen = midlet.gameScreen;
	}

	RecordStoreManager store() {
		return emulator.getRecordStoreManager();
	}

	/** Waits until the game shows the given state, failing after ten seconds. */
	GameDriver await(int state) throws Exception {
		for (int i = 0; i < 1000 && ((Number) get("state")).intValue() != state; i++) {
			Thread.sleep(10);
		}
		if (((Number) get("state")).intValue() != state) {
			throw new AssertionError("state " + get("state") + ", expected " + state);
		}
		Thread.sleep(100); // lets enterState finish
		return this;
	}

	/** From the title, through the main menu, mode (0 normal, 1 hard), roll and intro to floor 1. */
	GameDriver newGame(int mode) throws Exception {
		await(1).press(FIRE).await(70).press(FIRE).await(71);
		if (mode == 1) {
			press(DOWN);
		}
		press(FIRE).await(72).press(FIRE).await(73).press(SOFT1).await(85).press(FIRE);
		return await(80);
	}

	/** Presses one key and waits until the game thread has handled it. */
	GameDriver press(int... keys) throws Exception {
		for (int key : keys) {
			screen.keyPressed(key);
			for (int i = 0; i < 1000 && (Boolean) get("dirty"); i++) {
				Thread.sleep(5);
			}
			// what the key sets going (a pick-up on the map, say) finishes in the loop's next pass
			int pass = (Integer) get("menuCursor");
			for (int i = 0; i < 200 && (Integer) get("menuCursor") < pass + 2; i++) {
				Thread.sleep(5);
			}
			frame();
		}
		return this;
	}

	/** Has the display paint a frame now, as the game's loop asks it to; a closed game paints none. */
	void frame() throws InterruptedException {
		Thread paint = new Thread() {
			public void run() {
				screen.repaint();
				screen.serviceRepaints();
			}
		};
		paint.setDaemon(true);
		paint.start();
		paint.join(1000);
	}

	/** Runs one of the game's own methods, as its callers in the game do. */
	Object call(String name) throws Exception {
		java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(screen);
	}

	/** Paints one frame and returns the strings it draws, in order. */
	List<String> text() {
		final List<String> drawn = new ArrayList<String>();
		J2SEMutableImage image = new J2SEMutableImage(screen.getWidth(), screen.getHeight());
		Graphics2D g = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
		g.setClip(0, 0, screen.getWidth(), screen.getHeight());
		screen.paint(new J2SEDisplayGraphics(g, image) {
			public void drawString(String s, int x, int y, int anchor) {
				drawn.add(s);
			}
		});
		return drawn;
	}

	Object get(String name) throws Exception {
		return field(screen, name);
	}

	void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen, value);
	}

	int[] stats() throws Exception {
		return (int[]) get("stats");
	}

	byte[] save() throws Exception {
		return (byte[]) get("saveData");
	}

	static Object field(Object owner, String name) throws Exception {
		Class<?> c = owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}
}
