/*
 * Checks pause and resume, run in name order on one shared game. Test a starts the game, turns the
 * music on and pauses the MIDlet at the main menu. Test b goes on into a race and hides the
 * canvas, and test c uses the pause page that the race then shows. Pause and start go through the
 * emulator's MIDlet access object, and hide and show straight to the canvas. Race time comes from
 * the player car's private field by reflection, to show that it stands still while paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pausing the MIDlet or hiding the canvas stops sound and pauses the screen; resuming picks up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	/**
	 * Set by test a and used by the later tests, which fail if run alone.
	 */
	static GameCanvas canvas;

	static void pauseMidlet() {
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	static void startMidlet() {
		try {
			MIDletBridge.getMIDletAccess().startApp();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Valid only while the current screen is a race (GameScreen3); on any other screen, the
	 * reflective read fails and is rethrown unchecked.
	 */
	static int elapsed() {
		try {
			java.lang.reflect.Field f = GameScreen3.class.getDeclaredField("playerCar");
			f.setAccessible(true);
			return ((Cell) f.get(canvas.getCurrentScreen())).getElapsed();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void a_frontEndPauseStopsTheMusicAndResumeStartsItAgain() {
		canvas = Midlet.start();
		Midlet.toMainMenu();
		// Three '8's move the cursor from Career (0) to Options (3), which opens on page 12.
		Midlet.type("888");
		Midlet.press('5');
		Midlet.waitForIdlePage(12);
		Midlet.press('5'); // Music: on
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.waitForIdlePage(9);
		final SoundManager sound = SoundManager.getInstance();
		// playing[0] is 0 while the menu tune plays and -1 when it is stopped, as the asserts here
		// use it.
		assertEquals(0, sound.playing[0]);

		pauseMidlet();
		assertTrue(canvas.isPaused());
		assertEquals(-1, sound.playing[0]);
		startMidlet();
		Midlet.waitFor("the menu music again", new Midlet.Condition() {
			public boolean holds() {
				return !canvas.isPaused() && sound.playing[0] == 0;
			}
		}, 5000);
		SpriteState menu = canvas.getCurrentScreen().state;
		int item = menu.menuLists[9][1];
		Midlet.press('8');
		// After the resume, one key moves the cursor by exactly one and the page stays 9, so input
		// works again.
		assertEquals(item + 1, menu.menuLists[9][1]);
		Midlet.sleep(300);
		assertEquals(9, Midlet.page());
	}

	@Test
	public void b_hiddenRaceOpensThePausePageAndContinuePicksUpTheRace() {
		while (canvas.getCurrentScreen().state.menuLists[9][1] != 2)
			Midlet.press('2');
		Midlet.press('5'); // the Garage first
		Midlet.waitForIdlePage(11);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.waitForIdlePage(9);
		while (canvas.getCurrentScreen().state.menuLists[9][1] != 0)
			Midlet.press('2');
		Midlet.press('5');
		Midlet.waitForIdlePage(8);
		Midlet.press('5');
		Midlet.waitForIdlePage(24);
		Midlet.sleep(500);
		Midlet.press('5');
		Midlet.waitForIdlePage(22);
		Midlet.press('5');
		Midlet.waitForRace();
		Midlet.sleep(500);

		assertEquals(-1, SoundManager.getInstance().playing[0]); // the menu music stopped at the race setup (page 29)

		canvas.hideNotify();
		assertTrue(canvas.isPaused());
		// While hidden, the race time must not move over 300 ms, and the page stays 30 until
		// showNotify.
		int time = elapsed();
		Midlet.sleep(300);
		assertEquals(time, elapsed());
		assertEquals(30, Midlet.page());

		canvas.showNotify();
		Midlet.waitForIdlePage(40);
		SpriteState state = canvas.getCurrentScreen().state;
		// The pause page (40) is pushed over the race: the entry under the top of the page stack
		// is 30, the page that Continue goes back to.
		assertEquals(30, state.stack[state.depth - 2]);
		Midlet.sleep(300);
		assertEquals(time, elapsed());
		Midlet.press('5'); // continue
		Midlet.waitForIdlePage(30);
		Midlet.sleep(300);
		assertTrue(elapsed() > time);
	}

	@Test
	public void c_pausePageSwitchesSoundRestartsTheRaceAndSavesAndExits() {
		pauseMidlet();
		startMidlet();
		Midlet.waitForIdlePage(40);
		boolean soundOn = GameCanvas.isSoundOn();
		Midlet.type("888"); // to Sound
		Midlet.press('5');
		assertEquals(!soundOn, GameCanvas.isSoundOn());
		assertEquals(40, Midlet.page());

		int time = elapsed();
		// Restart asks for confirmation on page 43; after yes, the race reloads, and its time
		// starts below the value read before.
		Midlet.type("22"); // to Restart
		Midlet.press('5');
		Midlet.waitForIdlePage(43);
		Midlet.press('5'); // yes
		Midlet.waitFor("the restart", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.page() != 43 && Midlet.page() != 40;
			}
		}, 5000);
		Midlet.waitForPage(30, 30000);
		assertTrue(elapsed() < time);

		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.waitForIdlePage(40);
		SpriteState state = canvas.getCurrentScreen().state;
		// Pause menu list 40: '8' moves down to item 4, save and exit, whose confirmation is page
		// 44.
		while (state.menuLists[40][1] != 4)
			Midlet.press('8');
		Midlet.press('5');
		Midlet.waitForIdlePage(44);
		Midlet.press('5'); // yes: save and exit
		Midlet.waitFor("the front end", new Midlet.Condition() {
			public boolean holds() {
				return canvas.getCurrentScreen() instanceof GameScreen2;
			}
		}, 20000);
		Midlet.waitForIdlePage(24);
		assertEquals("the map back on the first tour, whose opener was raced", 0, canvas.getCurrentEvent());
	}
}
