/*
 * Checks message bars, hint scripts and cheat codes as one run. The tests run in name order and
 * share the static canvas and the game's state, so each test starts where the previous one
 * stopped: a starts the game and types the cheats, b opens event 1's hint from the map, c races
 * that event, and d and e race event 0. Bar state comes from GameCanvas's private static arrays by
 * reflection, with slot 0 holding the current bar's state, text id and kind. Keys are phone
 * digits: '5' selects, and '2', '4' and '6' move.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Message bars, scripted hints (resource 180) and cheat codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {

	/**
	 * Set only by the first test; run on its own, any later test fails on a null canvas.
	 */
	static GameCanvas canvas;

	/**
	 * Reads a static int array of GameCanvas by name; any reflection failure is rethrown
	 * unchecked.
	 */
	static int[] slider(String name) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return (int[]) f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With o null, this reads a static field.
	 */
	static Object field(Class c, Object o, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Types a key sequence, each key once the page is idle (keys are dropped during transitions). */
	static void typeIdle(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			Midlet.waitIdle(10000);
			Midlet.press(keys.charAt(i));
		}
	}

	/** From a result page, on through the results (FIRE) to the event map. */
	static void backToTheMap() {
		// The condition also acts: each poll that finds an idle page other than the map presses
		// '5', stepping through the result pages. It holds only on the front-end map once that map
		// is idle, polled every 20 ms for up to 60 s.
		Midlet.waitFor("the event map", new Midlet.Condition() {
			public boolean holds() {
				GameScreen screen = canvas.getCurrentScreen();
				if (screen == null) // between the race and the front end
					return false;
				if (screen.state.isIdle() && Midlet.page() != 24)
					Midlet.press('5');
				return screen instanceof GameScreen2 && Midlet.page() == 24 && screen.state.isIdle();
			}
		}, 60000);
	}

	static void raceEvent(int event) {
		// Steps the map's event cursor one event at a time toward event, waiting for idle after
		// each step; then takes the event and its car and waits until racing on page 30.
		while (canvas.getCurrentEvent() != event) {
			Midlet.press(canvas.getCurrentEvent() < event ? '6' : '4');
			Midlet.waitIdle(10000);
		}
		Midlet.press('5');
		Midlet.waitForIdlePage(22);
		Midlet.press('5');
		Midlet.waitForRace();
	}

	static int medal() {
		return ((GameScreen3) canvas.getCurrentScreen()).medal();
	}

	@Test
	public void a_frontEndCheatsCompleteTheNextEventAndUnlockEveryEvent() {
		canvas = Midlet.start();
		Midlet.toMainMenu();
		assertEquals(0, canvas.firstUnwonEvent());
		int last = 20; // 21 events (tools/make_data.py)
		assertFalse(canvas.isEventOpen(last));

		typeIdle("**00*00##");
		assertTrue(canvas.isEventWon(0));
		assertEquals(1, canvas.firstUnwonEvent());
		// This cheat opens every event; the loop checks all 21 ids, 0 to 20.
		typeIdle("**383687##");
		for (int i = 0; i <= last; i++)
			assertTrue(canvas.isEventOpen(i));
	}

	@Test
	public void b_mapHintLocksTheKeysInAModalBarThatAKeyDismisses() {
		// List 9 is the main menu; '2' moves its cursor (entry 1) up until it reaches Career, item
		// 0.
		while (canvas.getCurrentScreen().state.menuLists[9][1] != 0)
			Midlet.press('2');
		Midlet.press('5');
		Midlet.waitForIdlePage(8);
		Midlet.press('5');
		Midlet.waitForIdlePage(24); // on event 1, the tour the cheat's win opened: its first visit has hint script 26
		assertEquals(1, canvas.getCurrentEvent());
		Midlet.press('5');
		Midlet.waitFor("the hint bar", new Midlet.Condition() {
			public boolean holds() {
				return slider("sliderState")[0] == 4;
			}
		}, 5000);
		assertEquals(25, Midlet.page());
		assertEquals(531, slider("sliderIds")[0]);
		assertEquals(0, slider("sliderKind")[0]); // dismissed by a key
		assertEquals(Boolean.TRUE, field(GameCanvas.class, null, "autoSlide")); // modal: the page waits
		assertEquals(Boolean.TRUE, field(GameScreen2.class, null, "keyLocked"));
		// A second later, the bar is still up and the page has not changed: a bar of kind 0 does
		// not time out.
		Midlet.sleep(1000);
		assertEquals(4, slider("sliderState")[0]);
		assertEquals(25, Midlet.page());

		Midlet.press('5');
		Midlet.waitForIdlePage(22);
		// The same key that closes the bar lets the page go on to 22; the bar's state is back to 0
		// and the keys are unlocked.
		assertEquals(0, slider("sliderState")[0]);
		assertEquals(Boolean.FALSE, field(GameScreen2.class, null, "keyLocked"));
	}

	@Test
	public void c_raceIntroBarIsTimedAndTheSilverCheatWins() {
		Midlet.press('5');
		Midlet.waitForPage(26, 10000);
		Midlet.waitFor("the race loaded", new Midlet.Condition() {
			public boolean holds() {
				return canvas.getCurrentScreen().loadPercent >= 100;
			}
		}, 60000);
		Midlet.press('5');
		Midlet.waitFor("the mode intro bar", new Midlet.Condition() {
			public boolean holds() {
				return slider("sliderState")[0] == 4;
			}
		}, 10000);
		assertEquals(501, slider("sliderIds")[0]); // event 1: checkpoints
		assertEquals(1, slider("sliderKind")[0]); // timed
		// A kind-1 bar leaves by itself, and racing (page 30) follows.
		Midlet.waitFor("the intro bar gone by itself", new Midlet.Condition() {
			public boolean holds() {
				return slider("sliderState")[0] == 0;
			}
		}, 10000);
		assertEquals(30, Midlet.page());

		Midlet.type("**9462");
		Midlet.waitForPage(31, 5000);
		// Silver is medal 2; in the tests below, bronze gives 1 and the loss cheat gives 0.
		assertEquals(2, medal());
		backToTheMap();
	}

	@Test
	public void d_bronzeCheatInAPositionRaceGetsTheThirdPlaceLine() {
		raceEvent(0);
		Midlet.type("**9463");
		Midlet.waitForPage(31, 5000);
		assertEquals(1, medal());
		Midlet.waitFor("the result bar", new Midlet.Condition() {
			public boolean holds() {
				return slider("sliderState")[0] == 4;
			}
		}, 5000);
		assertEquals(507, slider("sliderIds")[0]); // "Third place. ..."
		backToTheMap();
	}

	@Test
	public void e_loseCheatEndsTheRaceLost() {
		raceEvent(0);
		Midlet.type("**5673");
		// A lost race ends on page 32, not on the medal page 31; as the last test, it does not go
		// back to the map.
		Midlet.waitForPage(32, 5000);
		assertEquals(0, medal());
	}
}
