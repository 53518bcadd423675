package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game's MIDlet in MicroEmulator headless, in this JVM, and drives it by key codes. */
final class Midlet {

	static final int LEFT_SOFT = -22, RIGHT_SOFT = -21, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** Starts com.ea.nfs10.MonkeyApp on the game's device; record stores in memory unless a folder is given. */
	static GameCanvas start() {
		Headless.main(new String[] { "--device", "device/device.xml", "--propertiesjad", "nfs10.jad",
				"--usesystemclassloader", "--rms", "memory", "com.ea.nfs10.MonkeyApp" });
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return GameCanvas.getInstance() != null && GameCanvas.getInstance().getCurrentScreen() != null;
			}
		}, 20000);
		return GameCanvas.getInstance();
	}

	static int page() {
		GameScreen screen = GameCanvas.getInstance().getCurrentScreen();
		return screen == null ? -1 : screen.state.current;
	}

	static void waitForPage(final int page, int millis) {
		waitFor("page " + page, new Condition() {
			public boolean holds() {
				return page() == page;
			}
		}, millis);
	}

	static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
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
