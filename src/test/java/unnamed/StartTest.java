package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue: start to the main menu, on a first run (no records). */
public class StartTest {

	@Test
	public void firstRunGoesThroughLanguageAndSoundPromptToTheMainMenu() {
		Midlet.start();
		Midlet.waitForPage(0, 20000);
		Midlet.press(Midlet.FIRE);
		Midlet.waitForPage(1, 5000);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.waitForPage(9, 30000);

		SpriteState menu = GameCanvas.getInstance().getCurrentScreen().state;
		int[] list = menu.sequences[menu.current];
		assertEquals(0, list[1]);
		Midlet.press(Midlet.DOWN);
		assertEquals(1, list[1]);
		Midlet.press('8');
		assertEquals(2, list[1]);
		Midlet.press(Midlet.UP);
		assertEquals(1, list[1]);

		Midlet.press('5');
		Midlet.waitFor("a page opened from the menu", new Midlet.Condition() {
			public boolean holds() {
				return Midlet.page() != 9;
			}
		}, 5000);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.waitForPage(9, 5000);
	}
}
