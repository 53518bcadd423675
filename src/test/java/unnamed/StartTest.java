package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start to the main menu, on a first run (no records) and on a later start. */
public class StartTest {

	@Test
	public void firstRunGoesThroughLanguageAndSoundPromptToTheMainMenu() {
		Midlet.freshGame();
		Midlet.toMainMenu();

		SpriteState menu = GameCanvas.getInstance().getCurrentScreen().state;
		// list[1] holds the cursor row; DOWN and '8' both move it down.
		int[] list = menu.menuLists[menu.current];
		assertEquals(0, list[1]);
		Midlet.press(Midlet.DOWN);
		assertEquals(1, list[1]);
		Midlet.press('8');
		assertEquals(2, list[1]);
		Midlet.press(Midlet.UP);
		assertEquals(1, list[1]);

		Midlet.press('5');
		// On a first run the main menu is page 9, so any other page means FIRE opened something,
		// and RIGHT_SOFT must lead back to 9.
		Midlet.waitFor("a page opened from the menu", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.page() != 9;
			}
		}, 5000);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(9, 5000);
	}

	@Test
	public void laterStartSkipsTheLanguagePage() {
		Midlet.freshGame();
		Midlet.toMainMenu();
		Midlet.type("**00*00##"); // cheat: the first event won (saved with the progress)
		Midlet.press(Midlet.UP); // the list wraps: from Career up to Exit
		Midlet.press(Midlet.FIRE);
		Midlet.waitForPage(20, 5000);

		final javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
		// Exit ends the MIDlet, which shows as the bridge no longer returning this instance.
		Midlet.waitFor("the game to end itself", new Midlet.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != game;
			}
		}, 10000);

		Midlet.restart(); // a new start with the records the game saved (GameCanvas.instance cleared: a new process)
		assertTrue(MIDletBridge.getCurrentMIDlet() != game);
		// A later start shows page 1, and LEFT_SOFT goes on to the menu without the language page.
		assertEquals("the start page", 1, Midlet.page());
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.waitForPage(7, 30000); // the main menu of a player who has won an event
	}
}
