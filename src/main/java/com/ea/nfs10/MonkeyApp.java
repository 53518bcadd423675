/*
 * MIDlet entry point: the first start creates the single GameCanvas, shows it full screen and
 * starts its timer. Later starts resume that canvas, and pause and destroy are passed on to it.
 */
package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class MonkeyApp extends MIDlet {

	protected final void startApp() {
		GameCanvas canvas = GameCanvas.getInstance();
		// Null only before the first start; getInstance is read again because init creates the
		// canvas.
		if (canvas == null) {
			GameCanvas.init(this);
			canvas = GameCanvas.getInstance();
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.layout();
			canvas.startTimer();
		} else {
			canvas.showNotify();
		}
	}

	protected final void pauseApp() {
		GameCanvas.getInstance().pause();
	}

	protected final void destroyApp(boolean unconditional) {
		GameCanvas.getInstance().pauseGame();
	}
}
