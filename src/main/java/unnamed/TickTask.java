/*
 * Timer step of the game loop: each run hands the milliseconds since the previous run to the
 * canvas update and repaints the canvas, or cancels itself and ends the MIDlet once the canvas is
 * no longer active.
 */
package unnamed;

import java.util.TimerTask;

final class TickTask extends TimerTask {

	private final GameCanvas canvas;
	private long lastTime = System.currentTimeMillis();

	TickTask(GameCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	public final void run() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastTime);
		// Updated on every run, paused ones included, so the first update after a pause gets one
		// tick's time rather than the whole pause.
		lastTime = now;
		if (!GameCanvas.isActiveOf(canvas)) {
			cancel();
			GameCanvas.getAppOf(canvas).notifyDestroyed();
		} else if (!GameCanvas.isPausedOf(canvas)) {
			canvas.update(elapsed);
			// A repaint starts only when no earlier one is still marked as painting.
			if (!GameCanvas.isPainting()) {
				GameCanvas.markPainting();
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
	}
}
