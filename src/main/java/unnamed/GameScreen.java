/*
 * Abstract base for game screens: subclasses supply lifecycle, input, paint, paging and block
 * access, while this class holds the shared components and a static text cache used by every
 * screen. loadText has the subclass's replaceBlock fill the primary buffer, appends the result to
 * the emptied secondary buffer, then wraps that into the shared line table. The static getters
 * expose both results. Building any screen reallocates the table and resets the cached id, so the
 * next loadText always rebuilds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen implements Lifecycle, KeyHandler, Pausable, Selectable, Drawable {

    /* Компоненты */
    protected final GameCanvas engine;
    protected final TextRenderer textRenderer;
    protected final SpriteState state;
    protected final FrameScript layoutScript;

    /* Общее состояние */
    protected int loadPercent;
    
    /* Общие поля */
    public static int cachedTextId = -1;

    private static Buffer primaryCache = new Buffer(1000);
    private static Buffer secondaryCache = new Buffer(1000);
    private static short[] keyBuffer = null;

    /**
     * Consumes the input when either the flags hit flagMask or the key hits keyMask; e.g. key 0x04
     * with keyMask 0x04 returns true even with flags 0, after resetting hand state and clearing
     * the keyMask bits.
     */
    public final boolean handleKeyMask(int key, int flags, int keyMask, int flagMask) {
        if ((flags & flagMask) != 0 || (key & keyMask) != 0) {
            this.engine.resetHandState();
            this.engine.clearFlags(keyMask);
            return true;
        }

        return false;
    }

    protected GameScreen(GameCanvas gameCanvas, TextRenderer textSource, SpriteState spriteState, FrameScript frameScript) {
        this.engine = gameCanvas;
        this.textRenderer = textSource;
        this.state = spriteState;
        this.layoutScript = frameScript;

        // The table is static, so each new screen replaces the one all screens share, and -1 makes
        // the next loadText rebuild even for a previously cached id.
        keyBuffer = new short[255];
        keyBuffer[0] = 0;
        cachedTextId = -1;
    }

    public abstract void init();
    public abstract void reset();

    public abstract void pause();
    public abstract void resume();

    public abstract void paint(Graphics g);

    public abstract void handleKeys(int index, int[] values);
    public abstract void update(int elapsed);
    public abstract void enterPage(int key);
    public abstract void onPageReady(int item);
    public abstract void onSegmentDone();
    public abstract boolean isScreenPaused();
    public abstract int getEntryMode(int index);
    public abstract int getExitMode(int index);
    public abstract boolean isTransitionHeld();
    public abstract void holdTransition();

    public abstract void runCommand(int command, short value);
    public abstract Buffer getBlock(int index);
    public abstract Buffer replaceBlock(int index, Buffer buffer);

    public abstract int getNestedFrameTime(int menuId);
    public abstract int mapFrameId(int menuId);

    public abstract int mapListId(int buttonKey);
    public abstract void drawFrame(Graphics graphics, int item, int left, int top, int right, int bottom);
    public abstract void drawLabel(Graphics graphics, int item, int x, int y);

    public abstract boolean isEnabled(int key);

    // Rebuilds the cached text and its line table only when the id changes
    public final void loadText(int id, int width) {
        // Both buffers are emptied first so the new block does not follow leftover text.
        if (cachedTextId != id) {
            primaryCache.setLength(0);
            secondaryCache.setLength(0);
            secondaryCache = secondaryCache.append(replaceBlock(id, primaryCache));
            // Zeroes the line table before wrap fills it from the new text, width and the 124
            // value.
            GameCanvas.clearShorts(keyBuffer, 0);
            ResourceLoader.wrap(secondaryCache, keyBuffer, width, (short) 124);
        }
        cachedTextId = id;
        // This check runs on every call, so these ids reset indexes even when the text was cached.
        if (id == 17 || id == 37 || id == 38 || id == 47 || id == 34 || id == 3 || id == 13) {
            GameCanvas.resetIndexes();
        }
    }

    /**
     * Only state 3 can match; the menu entry read has stride 4 after an offset of 4, e.g. step 2
     * reads index 12, and its value 21, 22 or 23 must pair with id 37, 38 or 17.
     */
    public final boolean matchesCurrent(int id) {
        switch (state.current) {
            case 3: {
                int current = state.current;
                int step = state.menuLists[current][1];
                switch (state.menuLists[current][4 + (step << 2)]) {
                    case 21:
                        return id == 37;
                    case 22:
                        return id == 38;
                    case 23:
                        return id == 17;
                    default:
                        return false;
                }
            }
            default:
                break;
        }
        return false;
    }

    public static void drawScrollArrows(Graphics g, int upX, int upY, int downX, int downY, boolean showUp, boolean showDown) {

        // Image 144 draws frame 0 for the up arrow and frame 1 for the down arrow.
        if (showUp) Sound.drawImage(g, 144, 0, upX, upY);
        if (showDown) Sound.drawImage(g, 144, 1, downX, downY);

    }

    /* Геттеры */
    public static Buffer getCachedText() {
        // Returns the shared buffer itself, which the next rebuilding loadText refills.
        return secondaryCache;
    }

    public static short[] getLineTable() {
        return keyBuffer;
    }

}
