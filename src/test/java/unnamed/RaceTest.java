package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Career events of modes 0, 1, 2 and 4/5 run the race screen from the career map to their own end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

	/**
	 * The whole class shares the one game started here. The a_ to d_ names fix the test order, and
	 * each test first returns to the career map through backToTheMap in startEvent.
	 */
	@BeforeClass
	public static void toTheCareerMap() {
		Midlet.start();
		Midlet.toMainMenu();
		Midlet.press('5');
		Midlet.waitForPage(8, 10000);
		Midlet.waitIdle(10000);
		Midlet.press('5');
		Midlet.waitForPage(24, 10000);
		Midlet.waitIdle(10000);
		// every event open, then events 0-5 won (gold): career progress 18 of 63 stars, event 6 (24 %) opens
		Midlet.type("**383687##");
		for (int i = 0; i < 6; i++)
			Midlet.type("**00*00##");
		// Checks that the six wins took effect before any event is started.
		assertTrue(GameCanvas.getInstance().isEventWon(5));
	}

	static GameScreen3 race() {
		return (GameScreen3) GameCanvas.getInstance().getCurrentScreen();
	}

	/**
	 * Reads a private field of the current race screen. A missing field, or a screen that is not a
	 * GameScreen3, fails the test with an unchecked exception.
	 */
	static Object field(String name) {
		try {
			java.lang.reflect.Field f = GameScreen3.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(race());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int intField(String name) {
		// Any numeric field type is accepted; a long is cut to int.
		return ((Number) field(name)).intValue();
	}

	static Cell player() {
		return (Cell) field("playerCar");
	}

	/**
	 * Each key event is followed by 80 ms, so a hold and its release are always at least that far
	 * apart.
	 */
	static void hold(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Midlet.sleep(80);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Midlet.sleep(80);
	}

	/** After a failed test: leaves a race (loss key) and its results for the career map. */
	static void backToTheMap() {
		// Does nothing but wait when the front end already shows page 24. After 60 s only the page
		// wait below is left.
		long end = System.currentTimeMillis() + 60000;
		while (!(GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen2 && Midlet.page() == 24) && System.currentTimeMillis() < end) {
			GameScreen s = GameCanvas.getInstance().getCurrentScreen();
			// Keys go only to an idle race screen. Page 30 takes the loss key sequence; any other
			// page takes FIRE.
			if (s instanceof GameScreen3 && s.state.isIdle()) {
				if (Midlet.page() == 30)
					Midlet.type("**5673");
				else
					Midlet.press('5');
			}
			Midlet.sleep(500);
		}
		Midlet.waitForPage(24, 20000);
	}

	/** From the career map: group g (0-6), entry k (0 header, 1.. members), car select, load, OK, countdown, racing. */
	static GameScreen3 startEvent(int group, int entry) {
		backToTheMap();
		Midlet.waitIdle(10000);
		// Seven presses of '4' reach group 0 even from group 6, as long as '4' stops at the first
		// group.
		for (int i = 0; i < 7; i++)
			Midlet.press('4');
		for (int i = 0; i < group; i++)
			Midlet.press('6');
		for (int i = 0; i < entry; i++)
			Midlet.press('8');
		Midlet.press('5');
		Midlet.waitForPage(22, 10000);
		Midlet.waitIdle(10000);
		Midlet.press('5');
		// FIRE goes only once state 26 has loaded fully.
		Midlet.waitFor("the race screen loaded", new Midlet.Condition() {
			public boolean holds() {
				GameScreen s = GameCanvas.getInstance().getCurrentScreen();
				return s instanceof GameScreen3 && s.state.current == 26 && s.loadPercent >= 100;
			}
		}, 60000);
		Midlet.press('5');
		Midlet.waitForPage(28, 20000);
		Midlet.waitForPage(30, 20000);
		return race();
	}

	/** Results of a career event: won/failed page, FIRE -> career results 37 -> FIRE: rewards 36 when earned -> front end (career map). */
	static void throughResultsToTheMap(int endPage) {
		assertEquals(endPage, Midlet.page());
		Midlet.waitIdle(10000);
		Midlet.press('5');
		Midlet.waitForPage(37, 20000);
		Midlet.waitIdle(10000);
		Midlet.press('5');
		// The rewards page 36 shows only when rewards were earned, so either one may come next.
		Midlet.waitFor("the front end or the rewards", new Midlet.Condition() {
			public boolean holds() {
				return GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen2 || Midlet.page() == 36;
			}
		}, 20000);
		if (Midlet.page() == 36) {
			log("rewards page 36");
			Midlet.waitIdle(10000);
			Midlet.press('5');
		}
		Midlet.waitFor("the front end", new Midlet.Condition() {
			public boolean holds() {
				return GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen2;
			}
		}, 20000);
		Midlet.waitForPage(24, 30000);
	}

	/** Races on until one of the pages shows; returns it. */
	static int raceUntil(final int[] pages, int millis) {
		return raceUntil(pages, millis, false);
	}

	/** The same, and with nitro: '2' held while the player is not in front and the charge is over 15.0. */
	static int raceUntil(final int[] pages, int millis, boolean nitro) {
		drive("page " + java.util.Arrays.toString(pages), new Midlet.Condition() {
			public boolean holds() {
				for (int p : pages)
					if (Midlet.page() == p)
						return true;
				return false;
			}
		}, millis, nitro);
		return Midlet.page();
	}

	/**
	 * Drives until the condition holds: steers back towards the middle of the road ('4' left, '6' right) when the car is
	 * off it by over 0.25. Racing (nitro), it also keeps to the inside of a bend ('8' while the bend pulls the car to
	 * the outside at speed) and fires nitro on the straights.
	 */
	static void drive(String what, final Midlet.Condition until, int millis, final boolean nitro) {
		// These are one-element arrays because the anonymous condition can only capture final
		// locals. They hold the next log time, whether '2' and '8' are held, and the steering key
		// held (0 for none).
		final long[] next = { 0 };
		final boolean[] held = { false, false };
		final int[] steering = { 0 };
		try {
			Midlet.waitFor(what, new Midlet.Condition() {
				public boolean holds() {
					if (until.holds())
						return true;
					// Keys are sent only on page 30, the racing page.
					if (Midlet.page() != 30)
						return false;
					Cell c = player();
					int lateral = c.getLateralOffset();
					int bend = nitro ? c.getRoadCurve() : 0; // > 0 a right bend: it pulls the car left (outward)
					// With 16384 standing for 0.25, bend 2 puts the aim at 19660, about 0.3
					// towards the inside.
					int aim = bend * 9830;
					// Without a bend there is a dead band of 0.25 either side of the aim: with aim
					// 0, '6' is held only below -16384.
					int key = lateral < aim - 16384 ? '6' : lateral > aim + 16384 ? '4' : 0;
					if (bend != 0) // the pull is at work while no key is held: steer into the bend until inside the aim
						key = (lateral - aim) * bend > 0 ? 0 : bend > 0 ? '6' : '4';
					// Only changes are sent, so every hold has exactly one release.
					if (key != steering[0]) {
						if (steering[0] != 0)
							release(steering[0]);
						if (key != 0)
							hold(key);
						steering[0] = key;
					}
					// On a straight, nitro fires whatever the place; in a bend, only when not in
					// front (place > 0). 15 << 16 is 15.0.
					boolean fire = nitro && (bend == 0 || c.getRacePosition() > 0) && intField("boostCharge") > 15 << 16;
					if (fire != held[0]) {
						if (fire)
							hold('2');
						else
							release('2');
						held[0] = fire;
					}
					// Brakes only in bends of 2 or more, when the car is over 29491 per bend step
					// outside the aim and above 3/5 of top speed (60 of 100). Multiplying first
					// keeps the fraction in integer division.
					boolean brake = nitro && Math.abs(bend) >= 2 && (lateral - aim) * bend < -(29491 * Math.abs(bend))
							&& c.getSpeed() > c.getMaxSpeed() * 3 / 5;
					if (brake != held[1]) {
						if (brake)
							hold('8');
						else
							release('8');
						held[1] = brake;
					}
					if (System.currentTimeMillis() > next[0]) {
						next[0] = System.currentTimeMillis() + (nitro ? 2000 : 5000);
						log("mode " + GameScreen3.gameMode + " speed " + c.getSpeed() + " pos " + c.getTrackPosition() + " place " + c.getRacePosition() + " boost "
								+ intField("boostCharge") + " time " + intField("currentValue") + " lateral " + c.getLateralOffset() + " offroad " + c.hasFlag(2048L)
								+ " bend " + bend + " brake " + brake);
					}
					return false;
				}
			}, millis);
		} finally {
			// Releases whatever is still held, also on a timeout or a failed assert, so no key
			// stays down into the next test.
			if (held[0])
				release('2');
			if (held[1])
				release('8');
			if (steering[0] != 0)
				release(steering[0]);
		}
	}

	static void log(String s) {
		System.out.println("R1 " + s);
	}

	@Test
	public void a_positionRaceEndsAtTheLineWithAMedalOnlyOnThePodium() {
		startEvent(0, 0); // event 0: position race on circuit 0, three opponents
		assertEquals(0, GameScreen3.gameMode);
		Cell car = player();
		assertTrue("the player starts behind the opponents", car.getRacePosition() > 0);
		int end = raceUntil(new int[] { 31, 32 }, 150000, true);
		assertTrue(car.hasFinished());
		// A podium means places 0 to 2.
		assertEquals("won (31) on the podium, else failed (32)", car.getRacePosition() < 3 ? 31 : 32, end);
		throughResultsToTheMap(end);
	}

	@Test
	public void b_speedTrapRaceEndsWithEveryTrapTimedForThePlayer() {
		startEvent(5, 2); // event 18: speed traps on circuit 1
		assertEquals(1, GameScreen3.gameMode);
		int end = raceUntil(new int[] { 31, 32 }, 150000);
		// Row 0 is the player's, and each of the two trap columns must hold a time.
		int[][] table = (int[][]) field("bestScores");
		int[] traps = (int[]) field("columnOffsets");
		assertEquals(2, traps.length);
		for (int j = 0; j < traps.length; j++)
			assertTrue("trap " + j + " timed for the player", table[0][j] > 0);
		throughResultsToTheMap(end);
	}

	@Test
	public void c_checkpointAddsItsBonusTimeThenTheRaceFailsWhenTimeRunsOut() {
		startEvent(1, 0); // event 1: checkpoints on circuit 1, 40 s, +30 s each
		assertEquals(2, GameScreen3.gameMode);
		// The array is read once, so it follows the game only while the race keeps this same
		// array.
		final boolean[] checkpoints = (boolean[]) field("collected");
		final int[] lowest = { intField("currentValue") };
		drive("the first checkpoint", new Midlet.Condition() {
			public boolean holds() {
				// Tracks the lowest time before the checkpoint, so the bonus is measured against
				// that rather than the start value.
				if (!checkpoints[0])
					lowest[0] = Math.min(lowest[0], intField("currentValue"));
				return checkpoints[0];
			}
		}, 60000, false);
		int after = intField("currentValue");
		log("time before checkpoint " + lowest[0] + " after " + after);
		// Using 25000 rather than 30000 leaves room for the time that runs between the last sample
		// and this read.
		assertTrue("the checkpoint's 30 s added", after > lowest[0] + 25000);
		assertTrue(!checkpoints[1]);
		// '8' is held until the race ends, and the check after the race expects the second
		// checkpoint still not collected.
		hold('8');
		try {
			assertEquals("failed", 32, raceUntil(new int[] { 31, 32 }, 90000));
		} finally {
			release('8');
		}
		assertTrue(!checkpoints[1]);
		throughResultsToTheMap(32);
	}

	@Test
	public void d_duelEndsWithALostLegOrAfterTheSecondLeg() {
		startEvent(2, 0); // event 2: duel on circuit 2
		assertEquals(4, GameScreen3.gameMode);
		int end = raceUntil(new int[] { 31, 32 }, 150000, true);
		// A lost leg 1 (32) goes straight to the results.
		if (end == 31) { // leg 1 won: OK starts leg 2
			Midlet.waitIdle(10000);
			Midlet.press('5');
			Midlet.waitForPage(28, 30000);
			assertEquals("leg 2", 5, GameScreen3.gameMode);
			Midlet.waitForPage(30, 20000);
			end = raceUntil(new int[] { 31, 32 }, 150000, true);
		}
		throughResultsToTheMap(end);
	}
}
