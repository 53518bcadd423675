package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator headless, in this JVM, and drives it by key codes. */
final class Midlet {

	/**
	 * Negative codes are the navigation and soft keys. Number keys are sent as their characters,
	 * for example '5' = 53.
	 */
	static final int LEFT_SOFT = -22, RIGHT_SOFT = -21, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** Starts com.ea.nfs10.MonkeyApp on the game's device; record stores in memory unless a folder is given. */
	static GameCanvas start() {
		// "--rms memory" keeps the record stores in memory for this JVM only; freshGame deletes
		// them between tests.
		Headless.main(new String[] { "--device", "device/device.xml", "--propertiesjad", "nfs10.jad",
				"--usesystemclassloader", "--rms", "memory", "com.ea.nfs10.MonkeyApp" });
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return GameCanvas.getInstance() != null && GameCanvas.getInstance().getCurrentScreen() != null;
			}
		}, 20000);
		return GameCanvas.getInstance();
	}

	/**
	 * Ends the running game as the phone does (MicroEmulator calls destroyApp; the game saves its records), unless it
	 * ended itself, and starts it again in the same emulator, so with the same record stores. GameCanvas keeps itself
	 * in a static singleton that a new process would not have: it is cleared here (reflection) to stand for the new
	 * process.
	 */
	static GameCanvas restart() {
		stop();
		try {
			// Without clearing it, the wait below would see the old canvas at once and return it,
			// before the new MIDlet had made its own.
			java.lang.reflect.Field instance = GameCanvas.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return GameCanvas.getInstance() != null && GameCanvas.getInstance().getCurrentScreen() != null;
			}
		}, 20000);
		return GameCanvas.getInstance();
	}

	/** Ends the running game as the phone does (destroyApp through MicroEmulator), unless it ended itself. */
	static void stop() {
		final javax.microedition.midlet.MIDlet old = MIDletBridge.getCurrentMIDlet();
		if (old instanceof com.ea.nfs10.MonkeyApp) {
			try {
				MIDletBridge.getMIDletAccess(old).destroyApp(true);
			} catch (javax.microedition.midlet.MIDletStateChangeException e) {
				throw new RuntimeException(e);
			}
			// the game's own tick then calls notifyDestroyed and MicroEmulator's launcher takes over
			waitFor("the game to end", new Condition() {
				public boolean holds() {
					// The game counts as ended once MicroEmulator holds a different current MIDlet
					// than before destroyApp.
					return MIDletBridge.getCurrentMIDlet() != old;
				}
			}, 20000);
		}
	}

	static int page() {
		GameScreen screen = GameCanvas.getInstance().getCurrentScreen();
		// -1 while there is no screen, for example between the race and the front end.
		return screen == null ? -1 : screen.state.current;
	}

	static void waitForPage(final int page, int millis) {
		waitFor("page " + page, new Condition() {
			public boolean holds() {
				return page() == page;
			}
		}, millis);
	}

	/** A first start: the language page (FIRE), the sound prompt (left soft key: sound on), then the main menu. */
	static void toMainMenu() {
		// Page 0 is the language page, 1 the sound prompt, 9 the main menu. Each key waits for
		// idle, since keys are dropped during transitions.
		waitForPage(0, 20000);
		waitIdle(10000);
		press(FIRE);
		waitForPage(1, 20000);
		waitIdle(10000);
		press(LEFT_SOFT);
		waitForPage(9, 30000);
		waitIdle(10000);
	}

	/** A game on a new phone: the first start in this JVM, or a restart after the record stores are deleted. */
	static void freshGame() {
		// The first call starts the emulator. Later calls stop the game before deleting the
		// stores, so that the game's save on exit cannot write them back.
		if (GameCanvas.getInstance() == null) {
			start();
		} else {
			stop();
			MIDletBridge.getRecordStoreManager().deleteStores();
			restart();
		}
	}

	/** Waits for the page, with its transitions done (keys are ignored while they run). */
	static void waitForIdlePage(int page) {
		waitForPage(page, 10000);
		waitIdle(10000);
	}

	/** From the loading page: the race loaded, OK, on to racing (page 30). */
	static void waitForRace() {
		waitForPage(26, 10000);
		waitFor("the race loaded", new Condition() {
			public boolean holds() {
				return GameCanvas.getInstance().getCurrentScreen().loadPercent >= 100;
			}
		}, 60000);
		press('5');
		waitForPage(30, 30000);
	}

	/** Waits until the page takes keys (no entry/exit animation or transition pending). */
	static void waitIdle(int millis) {
		waitFor("the page to take keys", new Condition() {
			public boolean holds() {
				GameScreen screen = GameCanvas.getInstance().getCurrentScreen();
				return screen != null && screen.state.isIdle();
			}
		}, millis);
	}

	/**
	 * The pixels (RGB) the phone's screen shows, row by row; width = the canvas width. The game paints straight into the
	 * screen image, so a copy is taken again until two in a row agree (a whole frame), at most 20 times.
	 */
	static int[] screen() {
		int[] last = screenNow();
		// At most 21 grabs. If no two in a row agree, the last grab is returned even if it is
		// torn.
		for (int i = 0; i < 20; i++) {
			int[] now = screenNow();
			if (java.util.Arrays.equals(now, last))
				return now;
			last = now;
		}
		return last;
	}

	private static int[] screenNow() {
		java.awt.Image shown = ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
				.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		int w = GameCanvas.getInstance().getWidth(), h = GameCanvas.getInstance().getHeight();
		java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(w, h,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		// For TYPE_INT_RGB, getRGB sets the alpha byte to 0xff, so callers mask with 0xffffff
		// before comparing colours.
		return copy.getRGB(0, 0, w, h, null, 0, w);
	}

	/** What a dynamic text block of the page on screen shows. */
	static String block(int id) {
		return string(GameCanvas.getInstance().getCurrentScreen().getBlock(id));
	}

	/** Text `id` of the string table (tools/strings.txt). */
	static String text(int id) {
		return string(ResourceLoader.loadString(id, null));
	}

	static String string(Buffer text) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
			s.append(text.charAt(i));
		return s.toString();
	}

	static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// Pauses after the press and after the release keep them apart, so the game handles each
		// as its own event.
		sleep(80);
		display.keyReleased(keyCode);
		sleep(80);
	}

	static void type(String keys) {
		for (int i = 0; i < keys.length(); i++)
			press(keys.charAt(i));
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition, int millis) {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms. On timeout the failure names what was awaited and the page shown.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (page " + page() + ")");
			sleep(20);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
