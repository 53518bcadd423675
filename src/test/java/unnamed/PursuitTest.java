package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The police modes (3 escape, 6 reach and escape, 7 takedown), raced from the career map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PursuitTest {

	/**
	 * 16.16 fixed point: 160 × 65536 = 10485760. Distances and offsets below use the same scale,
	 * so 65536 is 1.0.
	 */
	static final int METER_FULL = 10485760; // 160.0: the bust meter's limit
	static final long GHOST = 1L << 29; // Cell flag: a police car that appeared ahead, not yet solid

	/** Start, then open the career as the game's cheats do: all events enabled, the seven tour openers won. */
	@BeforeClass
	public static void openTheCareer() {
		Midlet.start();
		Midlet.toMainMenu();
		// The first cheat enables every event. Each typing of the second wins one more event,
		// seven in all.
		Midlet.type("**383687##");
		for (int i = 0; i < 7; i++)
			Midlet.type("**00*00##");
		SpriteState menu = screen().state;
		while (menu.menuLists[menu.current][1] != 0)
			Midlet.press('2');
		Midlet.press('5');
		Midlet.waitForPage(8, 5000);
		Midlet.press('5');
		Midlet.waitForPage(24, 10000);
	}

	@Test
	public void a_escapeIsBustedWhenTheCarStopsWithThePoliceAround() {
		race(6, 1); // event 19: mode 3 on a circuit
		final GameScreen3 race = (GameScreen3) screen();
		Midlet.waitFor("the pursuit leader joining", new Midlet.Condition() {
			public boolean holds() {
				return cops(race) > 0;
			}
		}, 40000);
		// brake while police pursue (the meter only moves then), drive on to meet the next pursuer otherwise
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		long end = System.currentTimeMillis() + 90000;
		boolean braking = false;
		try {
			while (Midlet.page() == 30 && System.currentTimeMillis() < end) {
				// The brake key changes only when pursuit starts or stops, so it is not pressed
				// again on each pass.
				if (cops(race) > 0 != braking) {
					braking = !braking;
					if (braking)
						display.keyPressed('8');
					else
						display.keyReleased('8');
				}
				Midlet.sleep(100);
			}
		} finally {
			// Released even when the loop throws, so the key is not left held for the next test.
			display.keyReleased('8');
		}
		// Page 33 is the busted end, reached with the meter at its limit.
		Midlet.waitForPage(33, 1000);
		assertEquals(METER_FULL, meter(race));
		leaveResults();
	}

	@Test
	public void b_pursuitMeterFallsAtSpeedPursuersSpawnAheadAndJoinOncePassedAndTakedownsWin() {
		race(6, 1); // event 19: mode 3 on a circuit
		final GameScreen3 race = (GameScreen3) screen();
		// the waits before the hunt only keep the car on the road (contact or a curve may leave it off the road, too slow)
		assertEquals("the leader in pursuit", 30, hunt(race, false, new Midlet.Condition() {
			public boolean holds() {
				return cops(race) == 1;
			}
		}, 30000));
		assertEquals("the bust meter falling while the car runs at speed", 30, hunt(race, false, new Midlet.Condition() {
			public boolean holds() {
				// -5 × 65536 = -327680: the meter at -5.0.
				return meter(race) < -5 * 65536;
			}
		}, 20000));
		final Cell[] spawned = new Cell[1];
		// The last matching ghost found ahead is kept, for the checks after it has been passed.
		assertEquals("a pursuer spawned ahead", 30, hunt(race, false, new Midlet.Condition() {
			public boolean holds() {
				Cell[] actors = (Cell[]) get(race, "actorList");
				for (int i = 0; i < actors.length; i++)
					if (actors[i].isActive() && actors[i].kind == 4 && actors[i].hasFlag(GHOST)
							&& actors[i].getRelativeDistance() > 0)
						spawned[0] = actors[i];
				return spawned[0] != null;
			}
		}, 40000));
		// A ghost does not count as a pursuer: the count is still 1.
		assertEquals(1, cops(race));
		assertEquals("the pursuer solid and in pursuit once passed", 30, hunt(race, false, new Midlet.Condition() {
			public boolean holds() {
				return cops(race) == 2;
			}
		}, 30000));
		assertTrue(!spawned[0].hasFlag(GHOST));
		assertTrue(spawned[0].getRelativeDistance() < 0);
		assertTrue(meter(race) > -METER_FULL);
		wins(race, 19, 219); // the cap of takedowns (3): "You escaped!"
	}

	@Test
	public void c_takedownIsWonWhenTheLastEscortFleesAndIsCaughtWithTheNitro() {
		race(5, 1); // event 17: mode 7, three escorts to knock out (cap 3)
		assertEquals(7, GameScreen3.gameMode);
		final GameScreen3 race = (GameScreen3) screen();
		hunt(race, true, new Midlet.Condition() {
			public boolean holds() {
				return fleeing(race);
			}
		}, 180000);
		// The race's "distance" field holds the takedowns done.
		assertEquals("the last target flees only when one takedown is left", 2, intField(race, "distance"));
		// a wreck stopped in the lane just ahead of it (the car held just past them): it goes round, not waits. Staged
		// clear of the wreck (contact under 2.4 apart hurts it every tick), at full health, as a brush while going round
		// may knock out a fleer that the hunt has worn down
		Cell car = (Cell) get(race, "playerCar"), fleer = null, wreck = null;
		Cell[] actors = (Cell[]) get(race, "actorList");
		for (int i = 0; i < actors.length; i++)
			if (actors[i].isActive() && actors[i].kind == 4)
				if (actors[i].isWrecked()) {
					if (wreck == null || Math.abs(actors[i].getRelativeDistance()) < Math.abs(wreck.getRelativeDistance()))
						wreck = actors[i]; // the one just made
				} else if (intField(actors[i], "behaviour") == 17)
					fleer = actors[i];
		int position = car.getTrackPosition(), lateral = car.getLateralOffset();
		fleer.setMaxHealth(fleer.maxHealth() >> 16);
		// Set ten times, 20 ms apart, so ticks in between cannot move them off their spots. The
		// wreck is 1.0 behind the stopped car and the fleer 4.0 behind it, 3.0 short of the wreck.
		for (int i = 0; i < 10; i++) {
			car.setSpeed(0);
			wreck.setTrackPosition(position - 65536);
			fleer.setTrackPosition(position - 4 * 65536);
			wreck.syncTrackPosition();
			fleer.syncTrackPosition();
			wreck.setLateralOffset(lateral);
			fleer.setLateralOffset(lateral);
			wreck.setSpeed(0);
			fleer.setSpeed(0);
			Midlet.sleep(20);
		}
		// The car is held still for up to 10 s while the fleer goes round the wreck.
		for (long end = System.currentTimeMillis() + 10000; fleer.distanceTo(wreck) > 0 && System.currentTimeMillis() < end;) {
			car.setSpeed(0);
			Midlet.sleep(20);
		}
		assertTrue("past the wreck", wreck.isActive() && fleer.distanceTo(wreck) < 0);
		// each time it gets away ahead of the car (which stood while it went round, or was thrown wide and left slow), it is
		// put just ahead of the car in the lane held, at the car's speed, for the nitro to catch; so is the other escort if
		// it flees too (when a pursuer was one of the takedowns), the one furthest ahead first
		final Cell[] quarry = new Cell[1];
		Midlet.Condition away = new Midlet.Condition() {
			public boolean holds() {
				quarry[0] = quarry(race);
				return quarry[0] != null && intField(quarry[0], "behaviour") == 17 && quarry[0].getRelativeDistance() > 6 * 65536;
			}
		};
		// hunt returns 30 only when `away` held during the race, so each pass restages the quarry.
		// The loop ends when the race leaves page 30 or the 180 s run out.
		for (long end = System.currentTimeMillis() + 180000; hunt(race, true, away, (int) (end - System.currentTimeMillis())) == 30;)
			synchronized (GameCanvas.getInstance()) { // between two ticks (the race's update holds the canvas)
				car.setLateralOffset(lateral);
				// 3 × 65536 = 196608: the quarry is put 3.0 ahead, within reach of the nitro.
				quarry[0].setTrackPosition(car.getTrackPosition() + 3 * 65536);
				quarry[0].syncTrackPosition();
				quarry[0].setLateralOffset(lateral);
				quarry[0].setSpeed(car.getSpeed());
				log("staged");
			}
		wins(race, 17, 195); // "Takedowns done - you win!"
	}

	@Test
	public void d_reachAndEscapeArmsTheTargetOnceTheEscortsAreDownAndReachingItWins() {
		race(6, 2); // event 20: mode 6, cap 3 takedowns
		assertEquals(6, GameScreen3.gameMode);
		final GameScreen3 race = (GameScreen3) screen();
		final Cell target = item(race);
		// Kind 32 is the reach target. It stays hidden until the escorts are down.
		assertTrue("the target waits unseen", target != null && !target.visible);
		hunt(race, true, new Midlet.Condition() {
			public boolean holds() {
				// The hunt stops once currentState becomes 1; by then 3 takedowns are done and the
				// target must be visible.
				return intField(race, "currentState") == 1;
			}
		}, 180000);
		assertEquals(30, Midlet.page());
		assertEquals(3, intField(race, "distance"));
		assertTrue("armed", target.visible);
		wins(race, 20, 200); // "Target reached!"
	}

	/** Hunts on to the race's end: won (31) with the text, gold, and the event done when back on the map. */
	static void wins(GameScreen3 race, int event, int text) {
		assertEquals("won", 31, hunt(race, true, null, 180000));
		// The race's next-command text must equal that string table entry.
		assertEquals(Midlet.text(text), Midlet.string((Buffer) get(race, "commandNext")));
		leaveResults();
		assertEquals("gold", 3, GameCanvas.getEventStars(event));
		assertTrue(GameCanvas.getInstance().isEventWon(event));
	}

	static Cell item(GameScreen3 race) {
		Cell[] actors = (Cell[]) get(race, "actorList");
		for (int i = 0; i < actors.length; i++)
			if (actors[i].isActive() && actors[i].kind == 32)
				return actors[i];
		return null;
	}

	static boolean fleeing(GameScreen3 race) {
		Cell[] actors = (Cell[]) get(race, "actorList");
		for (int i = 0; i < actors.length; i++)
			if (actors[i].isActive() && actors[i].kind == 4 && intField(actors[i], "behaviour") == 17)
				return true;
		return false;
	}

	/**
	 * Rams the police ('4'/'6' towards the quarry, '8' to let one behind come up, '2' the nitro after one that flees), or
	 * drives to the armed target, until the race leaves page 30 or the condition (if any) holds; returns the page. Without
	 * `ram`, only steers the car back onto the road.
	 */
	static int hunt(GameScreen3 race, boolean ram, Midlet.Condition until, int millis) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int held = 0;
		boolean braking = false, nitro = false;
		long end = System.currentTimeMillis() + millis, next = 0, resend = 0;
		try {
			while (Midlet.page() == 30 && !(until != null && until.holds())) {
				if (System.currentTimeMillis() > end) {
					Midlet.type("**5673"); // the loss key, so that the next test starts from the map
					leaveResults();
					throw new AssertionError("the race still on after " + millis + " ms");
				}
				Cell car = (Cell) get(race, "playerCar"), cop = ram ? quarry(race) : null, target = ram ? item(race) : null, waiting = null, wreck = null;
				Cell[] actors = (Cell[]) get(race, "actorList");
				boolean bosses = false;
				for (int i = 0; i < actors.length; i++) {
					Cell a = actors[i];
					int rel = a.getRelativeDistance();
					bosses |= a.isActive() && a.kind == 4 && a.hasFlag(Cell.BOSS) && !a.isWrecked();
					if (a.isActive() && a.kind == 4 && a.hasFlag(GHOST) && rel > 0 && rel < 14 * 65536)
						waiting = a; // a pursuer ahead: it joins once passed
					if (a.isActive() && a.kind == 4 && a.isWrecked() && Math.abs(rel) < 2 * 65536
							&& Math.abs(a.getLateralOffset() - car.getLateralOffset()) < 32768)
						wreck = a; // touching it hurts the car alone
				}
				// With ram, the car aims at the road's centre. Without it, it aims at its own
				// offset, so it steers only when more than 0.6 out. For example, an offset of 0.8
				// (52429) is clamped to 39321, d is -13108, and '4' is held.
				int aim = ram ? 0 : car.getLateralOffset(), top = car.getMaxSpeed(), speed = car.getSpeed(), charge = intField(race, "boostCharge");
				boolean brake = false, fire = false, flees = cop != null && intField(cop, "behaviour") == 17;
				if (target != null && target.visible) {
					aim = target.getLateralOffset();
					// 15 << 16 = 983040: the nitro fires only with more than 15.0 charge.
					fire = charge > 15 << 16;
				} else if (flees) {
					// as fast as the car: let it come and run into the back of the car, close up with the nitro when ahead
					int rel = cop.getRelativeDistance();
					aim = cop.getLateralOffset();
					brake = rel < 0 && wreck == null && (rel > -4 * 65536 || speed > cop.getSpeed() - top / 8);
					// 19660 is about 0.3: the nitro fires only when the fleer is ahead by more
					// than that.
					fire = rel > 19660 && charge > 15 << 16;
				} else if (cop != null && Math.abs(cop.getRelativeDistance()) < 14 * 65536) { // further away, a pursuer gives up
					aim = cop.getLateralOffset();
					// keep it in range (left over 14.0 behind, a pursuer gives up) and let it run into the back of the car,
					// stopped while the car can take it; the escorts or the pursuit leader first, so that one alone flees
					int rel = cop.getRelativeDistance();
					// Brakes only for a quarry behind with no wreck close by, and only for a boss
					// while bosses remain. Within 4.0 behind, it brakes while the car's health is
					// above a fifth or its speed is above 2/5 of the top speed; further back, only
					// above 3/5.
					brake = rel < 0 && wreck == null && (cop.hasFlag(Cell.BOSS) || !bosses)
							&& (rel > -4 * 65536 ? car.health() > car.maxHealth() / 5 || speed > top * 2 / 5 : speed > top * 3 / 5);
				} else if (ram) {
					// an escort left far behind keeps coming (modes 6 and 7): let it catch up; pass a waiting pursuer slowly
					brake = cop != null && cop.getRelativeDistance() < 0 && speed > top * 3 / 5 || waiting != null && speed > top / 3;
				}
				// 39321 is 0.6 and 9830 about 0.15. Within 0.15 of the aim no steering key is
				// held, so the car does not swing from side to side.
				int d = Math.max(-39321, Math.min(39321, aim)) - car.getLateralOffset(); // aim no further out than 0.6
				int want = d > 9830 ? '6' : d < -9830 ? '4' : 0;
				// A key is pressed or released only when the wanted one changes, and the old key
				// is let go first.
				if (want != held) {
					if (held != 0)
						display.keyReleased(held);
					if (want != 0)
						display.keyPressed(want);
					held = want;
				}
				if (brake != braking) {
					braking = brake;
					if (brake)
						display.keyPressed('8');
					else
						display.keyReleased('8');
				}
				if (fire != nitro) {
					nitro = fire;
					if (fire)
						display.keyPressed('2');
					else
						display.keyReleased('2');
				}
				if (System.currentTimeMillis() > resend) { // a key pressed while a message holds the page is not taken: again
					resend = System.currentTimeMillis() + 300;
					for (int key : new int[] { held, braking ? '8' : 0, nitro ? '2' : 0 })
						if (key != 0)
							display.keyPressed(key);
				}
				// Logs the car and all active police every 3 s.
				if (System.currentTimeMillis() > next) {
					next = System.currentTimeMillis() + 3000;
					StringBuilder b = new StringBuilder();
					for (int i = 0; i < actors.length; i++)
						if (actors[i].isActive() && actors[i].kind == 4)
							b.append(" [rel " + (actors[i].getRelativeDistance() >> 16) + " lat " + (actors[i].getLateralOffset() * 100 >> 16) + " hp " + (actors[i].health() >> 16)
									+ " b " + intField(actors[i], "behaviour") + (actors[i].hasFlag(GHOST) ? " ghost" : "") + (actors[i].isWrecked() ? " wrecked" : "") + "]");
					log("pos " + (car.getTrackPosition() >> 16) + " speed " + (car.getSpeed() >> 16) + " hp " + (car.health() >> 16) + " lat " + (car.getLateralOffset() * 100 >> 16) + " takedowns "
							+ intField(race, "distance") + " meter " + (meter(race) >> 16) + " cops " + cops(race) + " state " + intField(race, "currentState") + b);
				}
				Midlet.sleep(40);
			}
		} finally {
			Midlet.sleep(40); // a key pressed and let go within one tick of the game stays held
			if (held != 0)
				display.keyReleased(held);
			display.keyReleased('8');
			display.keyReleased('2');
		}
		return Midlet.page();
	}

	/**
	 * The police car to ram: of those that flee the one furthest ahead, else the nearest of the takedown targets
	 * (escorts, the pursuit leader: taken first, so that one alone flees when one takedown is left), else of the other
	 * solid ones.
	 */
	static Cell quarry(GameScreen3 race) {
		Cell[] actors = (Cell[]) get(race, "actorList");
		Cell best = null;
		int bestRank = 0;
		for (int i = 0; i < actors.length; i++) {
			Cell a = actors[i];
			// Wrecks, ghosts and police with behaviour -1 are never chosen.
			if (!a.isActive() || a.kind != 4 || a.isWrecked() || intField(a, "behaviour") == -1 || a.hasFlag(GHOST))
				continue;
			// Rank 2 is for one that flees, 1 for a boss within 14.0, 0 for the rest. Ties among
			// fleers go to the one furthest ahead, other ties to the nearest.
			int rank = intField(a, "behaviour") == 17 ? 2 : a.hasFlag(Cell.BOSS) && Math.abs(a.getRelativeDistance()) < 14 * 65536 ? 1 : 0;
			if (best == null || rank > bestRank || rank == bestRank && (rank == 2 ? a.getRelativeDistance() > best.getRelativeDistance()
					: Math.abs(a.getRelativeDistance()) < Math.abs(best.getRelativeDistance()))) {
				best = a;
				bestRank = rank;
			}
		}
		return best;
	}

	static void log(String s) {
		System.out.println("P9 " + s);
	}

	// ---- helpers

	static GameScreen screen() {
		return GameCanvas.getInstance().getCurrentScreen();
	}

	/**
	 * Kept so that leaveResults can check that the map returns to the tour raced.
	 */
	static int group;

	/** From the career map, picks tour `group`, row `member` (0 = the tour's opener), then the car, and waits for the race. */
	static void race(int group, int member) {
		if (Midlet.page() >= 31 && Midlet.page() <= 37 && screen() instanceof GameScreen3) // left so by a failed test
			leaveResults();
		PursuitTest.group = group;
		Midlet.waitForPage(24, 30000);
		Midlet.waitIdle(10000);
		GameScreen map = screen();
		// At most 8 and 4 presses. The asserts below fail if the cursor did not get there.
		for (int n = 0; n < 8 && intField(map, "currentPage") != group; n++) {
			Midlet.press(intField(map, "currentPage") < group ? '6' : '4');
			Midlet.waitIdle(10000);
		}
		for (int n = 0; n < 4 && intField(map, "selectedIndex") != member; n++) {
			Midlet.press('8');
			Midlet.waitIdle(10000);
		}
		assertEquals(group, intField(map, "currentPage"));
		assertEquals(member, intField(map, "selectedIndex"));
		Midlet.press('5');
		Midlet.waitForPage(22, 10000);
		Midlet.waitIdle(10000);
		Midlet.press('5');
		Midlet.waitForPage(26, 10000);
		Midlet.waitFor("the race loaded", new Midlet.Condition() {
			public boolean holds() {
				return screen().loadPercent >= 100;
			}
		}, 60000);
		Midlet.press('5');
		Midlet.waitForPage(30, 30000);
	}

	/** From an outro page through the career results (and rewards, if any) back to the career map, on the tour raced. */
	static void leaveResults() {
		try {
			Midlet.waitForPage(37, 10000); // the outro goes on to the results by itself
		} catch (AssertionError stillOn) {
			Midlet.press('5'); // or by OK
			Midlet.waitForPage(37, 10000);
		}
		Midlet.waitIdle(10000);
		Midlet.press('5');
		Midlet.waitFor("the next page", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.page() != 37;
			}
		}, 10000);
		// Page 36, when shown, needs one more OK before the front end.
		if (Midlet.page() == 36) {
			Midlet.waitIdle(10000);
			Midlet.press('5');
		}
		Midlet.waitFor("the front end", new Midlet.Condition() {
			public boolean holds() {
				return screen() instanceof GameScreen2;
			}
		}, 20000);
		Midlet.waitForIdlePage(24);
		assertEquals("the map on the tour raced", group, GameCanvas.getInstance().getCurrentEvent());
	}

	static int cops(GameScreen3 race) {
		// The number of police in pursuit is read from cellCount.
		return intField(race, "cellCount");
	}

	static int meter(GameScreen3 race) {
		// The bust meter is read from cameraOffset.
		return intField(race, "cameraOffset");
	}

	static int intField(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	/** Private race and menu state (the bust meter, pursuers, map cursor) has no accessor: read by reflection. */
	static Object get(Object o, String name) {
		try {
			// getDeclaredField sees only a class's own fields, so superclasses are searched too.
			// The first match, from the subclass up, wins.
			for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
				}
			}
			// Thrown when no class in the chain declares the field.
			throw new IllegalArgumentException(name);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
