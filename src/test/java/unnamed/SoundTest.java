package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Music on channel 0 (looped) and effects on channel 1, each only while its option is on; no audio device needed. */
public class SoundTest {

	@Test
	public void menuMusicLoopsOnChannelZeroAndEffectsPlayOnChannelOneWhileTheirOptionsAreOn() {
		Midlet.start();
		Midlet.toMainMenu();
		SoundManager sound = SoundManager.getInstance();

		// first run: music option off, so nothing plays, not even the menu effects
		Midlet.press('8');
		// A value of -1 on a channel means nothing plays there.
		assertEquals(-1, sound.playing[0]);
		assertEquals(-1, sound.playing[1]);

		Midlet.press('8');
		Midlet.press('8');
		Midlet.press('5');
		Midlet.waitForPage(12, 5000);
		Midlet.press('5'); // Music: on
		assertEquals(0, sound.playing[0]);
		// loopCount keeps the count of the last play: -1 for the looped music, 1 for an effect.
		assertEquals(-1, sound.loopCount);

		Midlet.press('8'); // cursor move effect
		assertEquals(3, sound.playing[1]);
		assertEquals(1, sound.loopCount);
		assertEquals(0, sound.playing[0]);

		Midlet.press('8');
		Midlet.press('5'); // Sound off: its select effect still plays
		assertEquals(1, sound.playing[1]);
		assertEquals(false, GameCanvas.isSoundOn());
		// With Sound off, the back key plays nothing, so channel 1 still shows the select effect's
		// 1.
		Midlet.press(Midlet.RIGHT_SOFT); // no back effect now
		Midlet.waitForPage(9, 5000);
		assertEquals(1, sound.playing[1]);
		assertEquals(0, sound.playing[0]);

		Midlet.press('5');
		Midlet.waitForPage(12, 5000);
		SpriteState options = GameCanvas.getInstance().getCurrentScreen().state;
		// Moves the cursor up to row 0, wherever the page opened it.
		while (options.menuLists[12][1] != 0)
			Midlet.press('2');
		Midlet.press('5'); // Music: off stops everything
		assertEquals(-1, sound.playing[0]);
		assertEquals(false, GameCanvas.isMusicOn());
	}
}
