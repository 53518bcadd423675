package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Career progress, rewards and the saved records. A restart is Midlet.restart(): destroyApp through
 * MicroEmulator, GameCanvas.instance cleared (reflection, stands for the new process), the MIDlet started again in the
 * same emulator, so with the record stores the game left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

	/**
	 * The record stores the game reads and writes; each keeps its data as record 1.
	 */
	private static final String SETTINGS = "nfs12set_3D", PROGRESS = "nfs12dat_3D";

	@Test
	public void a_wonEventsTheirUpgradeAndTheSoundOptionSurviveARestart() throws Exception {
		newGameAtTheMainMenu();
		GameCanvas game = GameCanvas.getInstance();
		assertTrue("a new game has sound on", GameCanvas.isSoundOn());
		key('5'); // Career
		Midlet.waitForPage(8, 5000);
		key('5'); // Continue
		Midlet.waitForPage(24, 5000);
		winWithTheCheat(); // event 0, the first group's header race: the map turns to the group it opens
		assertEquals("the opener's reward", Midlet.text(202) + " Street Rookies", reward);
		Midlet.waitFor("the map on group 1", new Midlet.Condition() {
			public boolean holds() {
				return GameCanvas.getInstance().getCurrentEvent() == 1;
			}
		}, 10000);
		key('4');
		key('8'); // its first member race, event 7, opened by the win
		winWithTheCheat();
		assertEquals("event 7's reward: car 0, first upgrade", 2, upgrade(0, 0));
		assertEquals("coins", 1, GameCanvas.getCoinTotal());

		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(8, 5000);
		key(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(7, 5000); // the main menu of a started career
		menuItem(3); // Options
		Midlet.waitForPage(12, 5000);
		menuItem(2); // Sound off
		assertFalse(GameCanvas.isSoundOn());

		game = Midlet.restart();
		// Page 1 rather than 0 shows the saved language was read back.
		assertEquals("language kept: the start goes to the sound prompt", 1, Midlet.page());
		assertFalse("sound option kept", GameCanvas.isSoundOn());
		assertEquals("gold kept for event 0", 3, GameCanvas.getEventStars(0));
		assertEquals("gold kept for event 7", 3, GameCanvas.getEventStars(7));
		assertTrue(game.isEventWon(0) && game.isEventWon(7) && !game.isEventWon(8));
		assertTrue("event 8 open", game.isEventOpen(8));
		assertTrue("group 1 open", game.isEventOpen(1));
		assertFalse("group 2 still shut", game.isEventOpen(2));
		assertEquals("upgrade kept", 2, upgrade(0, 0));
		assertEquals("coins kept", 1, GameCanvas.getCoinTotal());
		// 600 / 63 is 9 with integer division.
		assertEquals("career progress", 6 * 100 / 63, game.getCareerPercent());
	}

	@Test
	public void b_medalsKeepTheBestAndEachDoneEventOpensTheNextAndANewTourOnTheMap() throws Exception {
		newGameAtTheMainMenu();
		GameCanvas game = GameCanvas.getInstance();

		// Awards keep the highest: 2 then 1 leaves 2.
		game.awardStars(7, (byte) 2);
		game.awardStars(7, (byte) 1);
		assertEquals("silver kept over bronze", 2, GameCanvas.getEventStars(7));
		// Read back at once, so each award is written to the store straight away.
		assertEquals("saved", 2, progressRecord()[medalOffset() + 7]);
		game.awardStars(7, (byte) 3);
		game.awardStars(0, (byte) 1);
		game.awardStars(9, (byte) 2); // event 9 is group 1's
		assertEquals(3, GameCanvas.getEventStars(7));
		// 3 for event 7 plus 1 for event 0; event 9 counts only for group 1.
		assertEquals("stars of group 0: header + members", 4, game.getTourStars(0));
		assertEquals("stars of group 1", 2, game.getTourStars(1));
		assertEquals("all stars", 6, game.getTotalStars());

		assertFalse(game.isEventOpen(1));
		game.markEventWon(0);
		assertArrayEquals("tour 0's header opens tour 1 and its own first member", new int[] { 1, 7 }, game.getNewlyOpened());
		assertEquals("the new tour", 1, GameScreen2.openedGroup);
		assertFalse("a member needs the one before", game.isEventOpen(8));
		game.markEventWon(7);
		assertArrayEquals(new int[] { 8 }, game.getNewlyOpened());

		key('5'); // Career
		Midlet.waitForPage(8, 5000);
		key('5');
		Midlet.waitForPage(24, 5000);
		Midlet.waitIdle(10000);
		assertEquals("the map shows the new group", 1, game.getCurrentEvent());
		// After the map has shown the new group, openedGroup is back to -1.
		assertEquals("the unlock is shown once", -1, GameScreen2.openedGroup);
	}

	@Test
	public void c_recordsOfAnotherVersionAreResetAndSavedAndMissingOnesStartFresh() throws Exception {
		newGameAtTheMainMenu();
		GameCanvas game = GameCanvas.getInstance();
		game.markEventWon(0);
		game.awardStars(0, (byte) 3);
		game.setSoundEnabled(false);
		int medals = medalOffset();

		// records as another version of the game left them: all in place but the version number
		byte[] progress = progressRecord();
		// Byte 3 is the low byte of the version int that opens the record; 173 is the current one.
		progress[3] = (byte) 172;
		byte[] settings = record(SETTINGS);
		settings[3] = (byte) 172;
		// The game is stopped first, so the altered records are what the restart reads.
		Midlet.stop();
		write(PROGRESS, progress);
		write(SETTINGS, settings);
		game = Midlet.restart();
		assertEquals("no medal", 0, GameCanvas.getEventStars(0));
		assertFalse(game.isEventWon(0));
		assertTrue("sound back to on", GameCanvas.isSoundOn());
		assertEquals("no language: the language page", 0, Midlet.page());
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(progressRecord()));
		assertEquals("progress saved fresh", 173, saved.readInt());
		// The reset record keeps the length of the current layout.
		assertEquals(progress.length, progressRecord().length);
		assertEquals(0, progressRecord()[medals]);
		assertEquals("settings saved fresh", 173, new DataInputStream(new ByteArrayInputStream(record(SETTINGS))).readInt());

		// a progress record for another number of events: reset as well
		key(Midlet.FIRE);
		Midlet.waitForPage(1, 5000);
		game.markEventWon(0);
		game.awardStars(0, (byte) 3);
		progress = progressRecord();
		// Byte 4 holds the medal count; one less makes a record for another number of events.
		progress[4]--;
		Midlet.stop();
		write(PROGRESS, progress);
		game = Midlet.restart();
		assertEquals(0, GameCanvas.getEventStars(0));
		// The reset writes the current count back.
		assertEquals(progress[4] + 1, progressRecord()[4]);

		// no records at all (a new phone): a new game, whatever the last one held
		game.markEventWon(0);
		game.awardStars(0, (byte) 3);
		game.setSoundEnabled(false);
		Midlet.stop();
		MIDletBridge.getRecordStoreManager().deleteStores();
		game = Midlet.restart();
		assertEquals(0, Midlet.page());
		assertEquals(0, GameCanvas.getEventStars(0));
		assertFalse(game.isEventWon(0));
		assertTrue(GameCanvas.isSoundOn());
	}

	/** What the rewards page (36) of the last winWithTheCheat showed for a tour opener (blocks 42 and 51), else null. */
	private static String reward;

	/** From the career map on the chosen event: car select, race, the gold cheat, results and rewards, back to the map. */
	private static void winWithTheCheat() {
		key('5');
		Midlet.waitForPage(22, 10000);
		key('5');
		Midlet.waitFor("the race loaded", new Midlet.Condition() {
			public boolean holds() {
				GameScreen s = GameCanvas.getInstance().getCurrentScreen();
				// Only once the race screen is in state 26 with loading at 100 does the test press
				// on.
				return s instanceof GameScreen3 && s.state.current == 26 && s.loadPercent >= 100;
			}
		}, 60000);
		key('5');
		Midlet.waitForPage(30, 20000);
		Midlet.type("**9461");
		Midlet.waitForPage(37, 20000);
		key('5'); // on to the rewards (page 36) where earned, else out
		Midlet.waitFor("the rewards or the front end", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.page() == 36 || GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen2;
			}
		}, 20000);
		reward = null;
		if (Midlet.page() == 36) {
			reward = Midlet.block(42) + " " + Midlet.block(51);
			key('5');
		}
		Midlet.waitFor("the front end", new Midlet.Condition() {
			public boolean holds() {
				return GameCanvas.getInstance().getCurrentScreen() instanceof GameScreen2;
			}
		}, 20000);
		// After the front end appears, the career map (page 24) still has to come up.
		Midlet.waitForPage(24, 30000);
	}

	private static void newGameAtTheMainMenu() {
		Midlet.freshGame();
		Midlet.toMainMenu();
	}

	private static void menuItem(int item) {
		SpriteState menu = GameCanvas.getInstance().getCurrentScreen().state;
		int[] list = menu.menuLists[menu.current];
		// list is read again after every key, so the loop follows the cursor as it moves.
		while (list[1] != item)
			key(list[1] < item ? Midlet.DOWN : Midlet.UP);
		key(Midlet.FIRE);
	}

	/** GameCanvas.progressTable[car][category] (private; getAccelLevel, getNitroLevel, getProgressD and getProgressE read categories 1-4, none reads 0). */
	private static int upgrade(int car, int category) throws Exception {
		java.lang.reflect.Field table = GameCanvas.class.getDeclaredField("progressTable");
		table.setAccessible(true);
		// The field is static, hence get(null).
		return ((byte[][]) table.get(null))[car][category];
	}

	private static void key(int code) {
		// Waiting for idle before and after each press keeps a key from landing on a page still
		// changing.
		Midlet.waitIdle(10000);
		Midlet.press(code);
		Midlet.waitIdle(10000);
	}

	/** Where the medals start in the progress record: they are the byte count (byte 4) bytes before the bonus flag. */
	private static int medalOffset() throws Exception {
		byte[] progress = progressRecord();
		// Example: a 100-byte record with byte 4 = 63 has its medals from byte 36.
		return progress.length - 1 - progress[4];
	}

	private static byte[] progressRecord() throws Exception {
		return record(PROGRESS);
	}

	private static byte[] record(String name) throws Exception {
		// false: the store must already exist; a missing one throws.
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	private static void write(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}
}
