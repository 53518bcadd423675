package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation player: plays one animation of AnimData at a
 * rate in frames per second, looping or once, and draws its current frame through the image bank.
 */
final class Sprite {

	// image set and image frame shown now (for Sound.computeOffset), -1 when there is nothing to show
	public int animation = -1;
	public int frame;

	private int id = -1;
	private int index;
	private int elapsed;
	private int fps;
	private boolean active;
	private boolean looping = true;

	/**
	 * Plays animation `id` at `fps` frames per second (0 holds the frame). It starts from its first frame
	 * when it is not the animation playing now or the sprite is inactive, and the sprite becomes active;
	 * otherwise it runs on and only the rate changes, so it may be called every frame.
	 */
	void setAnimation(int animationId, int framesPerSecond) {
		fps = framesPerSecond;
		if (animationId != id || !active) {
			id = animationId;
			restart();
		}
	}

	// true: shows the sprite and starts its animation over; false: stops and hides it
	void setActive(boolean on) {
		if (on) {
			restart();
		} else {
			active = false;
		}
	}

	boolean isActive() {
		return active;
	}

	void setLooping(boolean loop) {
		looping = loop;
	}

	private void restart() {
		index = 0;
		elapsed = 0;
		active = true;
		show();
	}

	private void show() {
		if (AnimData.has(id)) {
			animation = AnimData.images[id];
			// Frame numbers are read unsigned, 0-255.
			frame = AnimData.frames[id][index] & 0xFF;
		} else {
			animation = -1;
			frame = 0;
		}
	}

	// Advances an active sprite by dt ms; a sprite that does not loop stops after its last frame
	void update(int dt) {
		if (!active) {
			return;
		}
		if (!AnimData.has(id)) {
			// Without animation data a looping sprite stays active showing nothing; a one-shot one
			// ends at once.
			if (!looping) {
				active = false;
			}
			return;
		}
		// An fps of 0 or less holds the current frame.
		if (fps <= 0) {
			return;
		}
		byte[] hold = AnimData.ticks[id];
		int last = hold.length - 1;
		elapsed += dt;
		int time;
		// Each frame lasts its tick count * 1000 / fps ms, at least 1 ms: 3 ticks at 15 fps is 200
		// ms. A long dt can step over several frames in one call.
		while (elapsed >= (time = Math.max(1, (hold[index] & 0xFF) * 1000 / fps))) {
			elapsed -= time;
			if (index < last) {
				index++;
			} else if (looping) {
				index = 0;
			} else {
				elapsed = 0;
				active = false;
				break;
			}
		}
		show();
	}

	// Draws the current frame at (x, y) plus the animation's offset
	void draw(Graphics g, int x, int y) {
		if (animation >= 0) {
			Sound.drawImage(g, animation, frame, x + AnimData.offsetX[id], y + AnimData.offsetY[id]);
		}
	}
}
