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

/** Issue 9: the police modes (3 escape, 6 reach and escape, 7 takedown), raced from the career map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PursuitTest {

	static final int METER_FULL = 10485760; // 160.0: the bust meter's limit
	static final long GHOST = 1L << 29; // Cell flag: a police car that appeared ahead, not yet solid

	/** Start, then open the career as the game's cheats do: all events enabled, the seven tour openers won. */
	@BeforeClass
	public static void openTheCareer() {
		Midlet.start();
		Midlet.waitForPage(0, 20000);
		Midlet.waitIdle(10000);
		Midlet.press('5');
		Midlet.waitForPage(1, 5000);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.waitForPage(9, 30000);
		Midlet.type("**383687##");
		for (int i = 0; i < 7; i++)
			Midlet.type("**00*00##");
		SpriteState menu = screen().state;
		while (menu.sequences[menu.current][1] != 0)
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
			display.keyReleased('8');
		}
		Midlet.waitForPage(33, 1000);
		assertEquals(METER_FULL, meter(race));
		leaveResults();
	}

	@Test
	public void b_pursuitMeterFallsAtSpeedAndPursuersSpawnAheadThenJoinOncePassed() {
		race(6, 1); // event 19: mode 3 on a circuit
		final GameScreen3 race = (GameScreen3) screen();
		Midlet.waitFor("the leader in pursuit", new Midlet.Condition() {
			public boolean holds() {
				return cops(race) == 1;
			}
		}, 30000);
		Midlet.waitFor("the bust meter falling while the car runs at speed", new Midlet.Condition() {
			public boolean holds() {
				return meter(race) < -5 * 65536;
			}
		}, 20000);
		final Cell[] spawned = new Cell[1];
		Midlet.waitFor("a pursuer spawned ahead", new Midlet.Condition() {
			public boolean holds() {
				Cell[] actors = (Cell[]) get(race, "actorList");
				for (int i = 0; i < actors.length; i++)
					if (actors[i].isActive() && actors[i].kind == 4 && actors[i].hasFlag(GHOST)
							&& actors[i].getRelativeDistance() > 0)
						spawned[0] = actors[i];
				return spawned[0] != null;
			}
		}, 40000);
		assertEquals(1, cops(race));
		Midlet.waitFor("the pursuer solid and in pursuit once passed", new Midlet.Condition() {
			public boolean holds() {
				return cops(race) == 2;
			}
		}, 30000);
		assertTrue(!spawned[0].hasFlag(GHOST));
		assertTrue(spawned[0].getRelativeDistance() < 0);
		assertTrue(meter(race) > -METER_FULL);
		Midlet.type("**5673"); // the race's give-up cheat: busted in mode 3
		Midlet.waitForPage(33, 10000);
		leaveResults();
	}

	// ---- helpers

	static GameScreen screen() {
		return GameCanvas.getInstance().getCurrentScreen();
	}

	/** From the career map, picks tour `group`, row `member` (0 = the tour's opener), then the car, and waits for the race. */
	static void race(int group, int member) {
		Midlet.waitForPage(24, 30000);
		idle();
		GameScreen map = screen();
		for (int n = 0; n < 8 && intField(map, "currentPage") != group; n++) {
			Midlet.press(intField(map, "currentPage") < group ? '6' : '4');
			idle();
		}
		for (int n = 0; n < 4 && intField(map, "selectedIndex") != member; n++) {
			Midlet.press('8');
			idle();
		}
		assertEquals(group, intField(map, "currentPage"));
		assertEquals(member, intField(map, "selectedIndex"));
		Midlet.press('5');
		Midlet.waitForPage(22, 10000);
		idle();
		Midlet.press('5');
		Midlet.waitForPage(26, 10000);
		Midlet.waitFor("the race loaded", new Midlet.Condition() {
			public boolean holds() {
				return screen().currentFrame >= 100;
			}
		}, 60000);
		Midlet.press('5');
		Midlet.waitForPage(30, 30000);
	}

	/** From an outro page through the career results (and rewards, if any) back to the career map. */
	static void leaveResults() {
		Midlet.waitForPage(37, 20000);
		idle();
		Midlet.press('5');
		Midlet.waitFor("the next page", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.page() != 37;
			}
		}, 10000);
		if (Midlet.page() == 36) {
			idle();
			Midlet.press('5');
		}
		Midlet.waitFor("the front end", new Midlet.Condition() {
			public boolean holds() {
				return screen() instanceof GameScreen2;
			}
		}, 20000);
		Midlet.waitForPage(24, 30000);
	}

	static int cops(GameScreen3 race) {
		return intField(race, "cellCount");
	}

	static int meter(GameScreen3 race) {
		return intField(race, "cameraOffset");
	}

	static void idle() {
		Midlet.waitFor("an idle page", new Midlet.Condition() {
			public boolean holds() {
				return screen().state.isIdle();
			}
		}, 10000);
	}

	static int intField(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	/** Private race and menu state (the bust meter, pursuers, map cursor) has no accessor: read by reflection. */
	static Object get(Object o, String name) {
		try {
			for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
				}
			}
			throw new IllegalArgumentException(name);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
