/*
 * Drives the game's front-end menus through the Midlet harness and checks what they show: text
 * blocks by id, pixels from a screen copy, the settings record store, and the career map's event
 * state. The @Before method wipes the records and walks to the main menu before each test, so no
 * test depends on another's progress. Moves go through key(), which waits for the page to be idle
 * before and after each press, because keys sent during a transition are dropped. open() reads the
 * main menu's cursor from the sprite state to step to an item. Pixel indexes take the screen as
 * 240 pixels wide (y * 240 + x).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The front-end menus reached from the main menu. Each test starts a new game (no records) at the main menu. */
public class MenuTest {

	/** Main menu items (tools/make_data.py pages 7/9). */
	private static final int CAREER = 0, GARAGE = 2, OPTIONS = 3, HELP = 4, ABOUT = 5;

	/**
	 * freshGame must run first: toMainMenu waits for the first-start pages (language, page 0, then
	 * the sound prompt, page 1), which appear only when there are no records.
	 */
	@Before
	public void newGameAtTheMainMenu() {
		Midlet.freshGame();
		Midlet.toMainMenu();
	}

	@Test
	public void optionsSwitchMusicAndSoundKeepThemAndChooseTheLanguage() throws Exception {
		// Options is page 12; block 1 carries the music setting and block 2 the sound setting, as
		// the asserts below read them.
		open(OPTIONS, 12);
		assertEquals("Off", Midlet.block(1));
		key(Midlet.FIRE);
		assertEquals("On", Midlet.block(1));
		key(Midlet.DOWN);
		key(Midlet.DOWN);
		key(Midlet.FIRE); // Sound off
		assertEquals("Off", Midlet.block(2));
		// The store is read while Options is still open, so the toggles must already be saved:
		// byte 4 of record 1 holds music and byte 5 sound, 1 for on and 0 for off.
		byte[] record = RecordStore.openRecordStore("nfs12set_3D", false).getRecord(1);
		assertEquals("music on", 1, record[4]);
		assertEquals("sound off", 0, record[5]);

		key(Midlet.DOWN);
		key(Midlet.FIRE); // Language
		// Choosing Language leaves Options; toMainMenu then waits for the language page (0) and
		// the sound prompt, so the test passes only if that choice goes back through the
		// first-start pages.
		Midlet.toMainMenu();
	}

	@Test
	public void helpAndAboutPagesTurnScrollAndShowTheVersion() {
		open(HELP, 14);
		// Block 4 is the page counter: LEFT from 1/7 wraps to 7/7, and two RIGHTs go 7/7 → 1/7 →
		// 2/7.
		assertEquals("1/7", Midlet.block(4));
		key(Midlet.LEFT);
		assertEquals("7/7", Midlet.block(4));
		key(Midlet.RIGHT);
		key(Midlet.RIGHT);
		assertEquals("2/7", Midlet.block(4));
		assertEquals("Career", Midlet.block(64));
		// The frame before scrolling: holding DOWN for 1 s must change it, and holding UP for
		// twice as long must give back the very same pixels, so the scroll has to stop at the top.
		int[] top = Midlet.screen();
		hold(Midlet.DOWN, 1000);
		assertFalse("the text scrolled down", Arrays.equals(top, Midlet.screen()));
		hold(Midlet.UP, 2000);
		assertTrue("the text scrolled back up", Arrays.equals(top, Midlet.screen()));
		key(Midlet.RIGHT_SOFT);
		// The right soft key leaves to the main menu (page 9); the wait keeps the next open() from
		// reading the old page's cursor.
		Midlet.waitForPage(9, 5000);

		open(ABOUT, 13);
		assertEquals("1/3", Midlet.block(69));
		key(Midlet.RIGHT);
		key(Midlet.RIGHT);
		assertEquals("3/3", Midlet.block(69));
		// The assert message is the block's own text, so a failure shows what the version line
		// held.
		assertTrue(Midlet.block(66), Midlet.block(66).startsWith("Version 1.0.0|"));
		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(9, 5000);
	}

	@Test
	public void garageShowsTheCarsOfTheTableWithTheirStatBars() {
		open(GARAGE, 11);
		assertEquals("Falcon GT", Midlet.block(17));
		// countBarCells divides the count of bar-coloured pixels by 24, so 4 cells means 96 such
		// pixels.
		assertEquals("4 base bars", 4, countBarCells(Midlet.screen()));
		int placed = nameLeft(Midlet.screen());
		// Once the page is idle, placed is the resting x of the name, the baseline for the slide
		// check.
		Midlet.waitIdle(10000);
		int furthest = 0;
		// RIGHT is held by hand rather than through key(), so the loop can sample the name's
		// position while the slide runs; sampling stops once the new name shows and the page is
		// idle, or after 2 s.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(Midlet.RIGHT);
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end && !(Midlet.block(17).equals("Vortex S")
				&& GameCanvas.getInstance().getCurrentScreen().state.isIdle()))
			furthest = Math.max(furthest, nameLeft(Midlet.screen()));
		display.keyReleased(Midlet.RIGHT);
		// With the name resting at x = 60, a sample past 80 is needed: the incoming name was drawn
		// right of where it comes to rest.
		assertTrue("the next car slid in from the right: " + furthest, furthest > placed + 20);
		assertEquals("Vortex S", Midlet.block(17));
		// Five cells means 120 pixels in the bar colour, one cell more than the first car.
		assertEquals("Vortex S handles better", 5, countBarCells(Midlet.screen()));
		key(Midlet.LEFT);
		assertEquals("Falcon GT", Midlet.block(17));
		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(9, 5000);
	}

	@Test
	public void careerMapOpensEventsInTurnAndStartsTheChosenOne() {
		// Career is page 8; FIRE there opens the career map (page 24), and FIRE on a map row opens
		// the event page (22).
		open(CAREER, 8);
		key(Midlet.FIRE); // Career map
		Midlet.waitForPage(24, 5000);
		assertEquals("Tour 1", Midlet.block(9));
		key(Midlet.RIGHT);
		// RIGHT does nothing while the next tour is locked, so block 9, the tour title, stays the
		// same.
		assertEquals("the next tour is locked", "Tour 1", Midlet.block(9));
		key(Midlet.DOWN); // the tour's members are not listed until its header race is won
		key(Midlet.FIRE);
		Midlet.waitForPage(22, 5000);
		assertEquals("event 0, the tour's header", 0, GameCanvas.getInstance().getCurrentEvent());
		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(24, 5000);
		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(8, 5000);

		// Typed on page 8 with no idle waits between keys; the win it records is what opens Tour 2
		// in the asserts below.
		Midlet.type("**00*00##"); // cheat: the first open event (the tour's header race) won with gold
		key(Midlet.FIRE);
		Midlet.waitForPage(24, 5000);
		assertEquals("the map turns to the tour the win opened", "Tour 2", Midlet.block(9));
		key(Midlet.LEFT);
		assertEquals(" : 3/9", Midlet.block(45));
		assertEquals("+++", Midlet.block(55));
		assertEquals("***", Midlet.block(56));
		key(Midlet.DOWN);
		// The second DOWN lands on a locked row; FIRE there must leave the map on page 24, checked
		// after 300 ms.
		key(Midlet.DOWN); // the tour's second member: its first must be won before
		key(Midlet.FIRE);
		Midlet.sleep(300);
		assertEquals(24, Midlet.page());
		key(Midlet.UP);
		key(Midlet.FIRE);
		Midlet.waitForPage(22, 5000);
		assertEquals("event 7, the tour's first member", 7, GameCanvas.getInstance().getCurrentEvent());
		assertEquals("Circuit race", Midlet.block(6));
		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(24, 5000);
		// Event 7 again, then FIRE takes the offered car; page 26 is the race's loading page,
		// shown by a GameScreen3.
		key(Midlet.FIRE);
		Midlet.waitForPage(22, 5000);
		key(Midlet.FIRE);
		Midlet.waitForPage(26, 10000);
		assertTrue(GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen3);
	}

	@Test
	public void careerMapTurnsToTheTourAWinOpens() {
		open(CAREER, 8);
		key(Midlet.FIRE);
		Midlet.waitForPage(24, 5000);
		winRaceFromTheMap(); // event 0, the tour's header: tour 2 opens

		// Pixel (120, 155) is index 155 * 240 + 120 = 37320: it must turn 0xDE7808 while the
		// unlock bar shows and go back to 0, black, once the bar leaves.
		Midlet.waitFor("the unlock message bar", new Midlet.Condition() {
			public boolean holds() {
				return (Midlet.screen()[155 * 240 + 120] & 0xffffff) == 0xDE7808;
			}
		}, 5000);
		assertEquals("the map turned to the new tour", "Tour 2", Midlet.block(9));
		Midlet.waitFor("the message to go", new Midlet.Condition() {
			public boolean holds() {
				return (Midlet.screen()[155 * 240 + 120] & 0xffffff) == 0;
			}
		}, 5000);
		key(Midlet.LEFT);
		assertEquals("Tour 1", Midlet.block(9));
		key(Midlet.RIGHT);
		assertEquals("Tour 2", Midlet.block(9));
		// press() does not wait for idle, so the loop below checks every frame until the page
		// leaves 24; the pixel must stay black, so the message never comes back on the way out.
		Midlet.press(Midlet.RIGHT_SOFT);
		while (Midlet.page() == 24)
			assertEquals("no message on the way out", 0, Midlet.screen()[155 * 240 + 120] & 0xffffff);
		Midlet.waitForPage(8, 5000);
	}

	/** Chooses the highlighted event, takes the offered car and wins the race by the race cheat; back on the map. */
	private static void winRaceFromTheMap() {
		key(Midlet.FIRE);
		Midlet.waitForPage(22, 5000);
		key(Midlet.FIRE);
		Midlet.waitForPage(26, 10000);
		boolean cheated = false;
		// 60 s to get back to the map in all; the screen and page are polled every 50 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!(GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen2 && Midlet.page() == 24)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no way back to the map (page " + Midlet.page() + ")");
			GameScreen screen = GameCanvas.getInstance().getCurrentScreen();
			int page = Midlet.page();
			// Keys are sent only while the race screen is idle, because keys sent during
			// transitions are lost. The cheat is typed once, while racing (page 30), and FIRE
			// steps through loading and results pages 26, 31, 35, 36 and 37 until the front end
			// (GameScreen2) shows the map.
			if (screen instanceof GameScreen3 && screen.state.isIdle()) {
				if (page == 30 && !cheated) {
					Midlet.type("**9461"); // instant gold
					cheated = true;
				} else if (page == 26 || page == 31 || page == 35 || page == 36 || page == 37) {
					Midlet.press(Midlet.FIRE);
				}
			}
			Midlet.sleep(50);
		}
	}

	/** Moves the main-menu cursor to the item and selects it. */
	private static void open(int item, int page) {
		// Entry 1 of the current page's menu list is the cursor. Each DOWN or UP moves it one step
		// toward the item, so from 0 to GARAGE (2) takes two DOWNs.
		SpriteState menu = GameCanvas.getInstance().getCurrentScreen().state;
		int[] list = menu.menuLists[menu.current];
		while (list[1] != item)
			key(list[1] < item ? Midlet.DOWN : Midlet.UP);
		key(Midlet.FIRE);
		Midlet.waitForPage(page, 5000);
	}

	/** Presses the key once the page takes keys, and waits until the game has handled it. */
	private static void key(int code) {
		// Waiting before the press keeps the key from being dropped during a transition; waiting
		// after it lets the caller read the page the key led to.
		Midlet.waitIdle(10000);
		Midlet.press(code);
		Midlet.waitIdle(10000);
	}

	/**
	 * Holds a key for millis with raw press and release, then gives 200 ms for the movement to
	 * settle; unlike key(), it does not wait for idle afterwards.
	 */
	private static void hold(int code, int millis) {
		Midlet.waitIdle(10000);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		Midlet.sleep(millis);
		display.keyReleased(code);
		Midlet.sleep(200);
	}

	/** The left end of the car name on the car page (the row between the "<" and ">" signs). */
	private static int nameLeft(int[] pixels) {
		// Scans columns from x = 20 to 219, each through rows 58–77, and returns the first column
		// with any non-black pixel; returns -1 when the band is all black.
		for (int x = 20; x < 220; x++)
			for (int y = 58; y < 78; y++)
				if ((pixels[y * 240 + x] & 0xffffff) != 0)
					return x;
		return -1;
	}

	/** Stat bar cells drawn in the base colour (GameCanvas.drawBars), 24 pixels a cell. */
	private static int countBarCells(int[] pixels) {
		// Counts every pixel in 0xD94000 on the whole screen and divides by 24, so a partly drawn
		// cell rounds down: 100 such pixels give 4.
		int n = 0;
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xffffff) == 0xD94000)
				n++;
		return n / 24;
	}
}
