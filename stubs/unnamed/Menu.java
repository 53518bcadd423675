// Stand-in for the maker's "more games" catalogue (its code and data are not available); nothing opens it.
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a one-page notice that the catalogue is not available; any key closes it.
 * loadData takes the bytes of "/moregames" (absent in this build); setFonts the game's fonts.
 */
public final class Menu {

	private int width;
	private int height;
	private Object[] fonts;
	private byte[] data;
	private boolean showing;
	private boolean running;
	private String title;
	private int elapsed;

	public Menu(int width, int height) {
		setSize(width, height);
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setFonts(Object[] fonts) {
		this.fonts = fonts;
	}

	public final void loadData(byte[] data) {
		this.data = data;
	}

	// Opens the page named name ("mnu": the catalogue's first page)
	public final void open(String name) {
		title = name;
		elapsed = 0;
		showing = true;
		running = true;
	}

	public final boolean isShowing() {
		return showing;
	}

	public final boolean isRunning() {
		return running;
	}

	// One step of the page: the notice closes by itself after ten seconds
	public final void tick() {
		elapsed++;
		if (elapsed > 10000 / 15) {
			close();
		}
	}

	public final void handleKey(int key) {
		close();
	}

	private void close() {
		showing = false;
		running = false;
	}

	// The notice in the game's fonts (title font 2, body font 4) when set, else the system font
	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		Buffer line = new Buffer(data == null ? "More games: not available" : "More games (" + title + ")");
		Buffer hint = new Buffer("Press any key");
		int y = height >> 1;
		if (fonts != null && fonts.length > 4 && fonts[2] != null && fonts[4] != null) {
			ResourceLoader.setGraphics(g);
			ResourceLoader.setFont(fonts[2]);
			ResourceLoader.drawString(line, width >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
			ResourceLoader.setFont(fonts[4]);
			ResourceLoader.drawString(hint, width >> 1, y + 2, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString(line.toString(), width >> 1, y, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString(hint.toString(), width >> 1, y + 2, Graphics.HCENTER | Graphics.TOP);
	}
}
