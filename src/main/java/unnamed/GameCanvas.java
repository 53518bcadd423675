/*
 * Central Canvas singleton of the game: it owns the frame loop, key input, the pop-up menu, three
 * sliding text bars, sound and music, the persisted settings and career progress, and the car,
 * track and event tables read from archive entries. init(app) builds the one instance, whose
 * constructor loads the tables, the settings record and the progress record. layout() must run
 * before painting, since it creates the menu, sizes the bars and queues the first screen.
 * startTimer schedules a TickTask every 15 ms; keyPressed and keyReleased only queue signed key
 * bits, which update folds into held masks before it swaps in any screen requested through
 * setPendingScreen, feeds the screen its input and time, and steps the bars. paint draws either
 * the running menu or the current screen, and update and paint are both synchronized on this
 * object, so a screen swap never interleaves with drawing.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Listener, KeyMap, Lifecycle, LookupTables,
		Drawable, CanvasConstants {
	/**
	 * True only while a menu object exists and reports itself showing; the menu is null before
	 * initMenu and right after update tears a screen down.
	 */
	public final boolean isMenuShown() {
		if (this.menu != null && this.menu.isShowing())
			return true;
		return false;
	}

	/**
	 * Creates the menu at most once per menu object: it returns while one exists, which is why
	 * update sets menu to null on a screen swap so the next GameScreen2 gets a fresh one. Slot 2
	 * of the font table takes the text store's first font, and slots 0, 1, 3 and 4 take its
	 * second.
	 */
	private void initMenu() {
		if (this.menu != null)
			return;
		this.menu = new Menu(getWidth(), getHeight());
		Object[] fonts = this.textStore.getFonts();
		Object[] resRef = new Object[5];
		resRef[2] = fonts[0];
		resRef[4] = fonts[1];
		resRef[0] = fonts[1];
		resRef[1] = fonts[1];
		resRef[3] = fonts[1];
		this.menu.setFonts(resRef);
		// The menu's data comes from a classpath resource, not from the archive; if the resource
		// is missing, loadData receives null.
		this.menu.loadData(loadResource("/moregames"));
		this.menu.setFonts(resRef);
		sleepBriefly();
	}

	/**
	 * Returns a new array holding the bytes delivered by one read call, at most 10000, or null
	 * when the resource is absent, the stream is at its end at once, or an IOException is thrown.
	 */
	private static byte[] loadResource(String path) {
	  InputStream stream;
	  int read;
		byte[] buf = new byte[10000];
	  // The Buffer instance only supplies a Class through which the resource path is resolved.
	  Buffer owner = new Buffer("");
		byte[] result = null;
	  try {
	    if ((stream = owner.getClass().getResourceAsStream(path)) != null
	    		&& (read = stream.read(buf)) != -1) {
	      result = new byte[read];
	      System.arraycopy(buf, 0, result, 0, read);
	    }
	    if (stream != null) stream.close();
	  } catch (IOException e) {}
	  return result;
	}

	/**
	 * true swaps the game out for the menu: images with screenTable mask 2 are released and
	 * preloadTable mask-16 assets loaded before the menu opens; false reverses both steps and
	 * restarts music. menu must be non-null, so initMenu has to have run.
	 */
	public final void setPaused(boolean flag) {
		if (flag) {
			releaseImageRange(2);
			sleepBriefly();
			preloadAssets(16L);
			// The menu is resized on every open, so a size change since layout is picked up.
			this.menu.setSize(getWidth(), getHeight());
			this.menu.open("mnu");
		} else {
			releaseAssets(16L, 0);
			sleepBriefly();
			loadImageRange(2);
			// menuOpen is cleared before playMusic because playMusic only records the track while
			// the menu is open; in this order track 0 actually starts.
			this.menuOpen = false;
			this.musicTrack = 0;
			playMusic(this.musicTrack);
		}
	}

	public final Archive getArchive() {
		return this.archive;
	}

	public final SoundManager getSoundManager() {
		return this.soundManager;
	}

	private MonkeyApp app;
	/**
	 * Set by startTimer, cleared by pauseGame and deactivate; paint draws the current screen only
	 * while it is true.
	 */
	private boolean active;
	private GameScreen currentScreen;
	/**
	 * Set by pause (and so by hideNotify), cleared by resume and layout; pause returns at once
	 * when it is already set, and showNotify resumes and restarts the timer only when it is set.
	 */
	private boolean paused;
	/**
	 * Until layout has run, paint fills the whole canvas with a flat color instead of drawing a
	 * screen.
	 */
	private boolean layoutDone;
	private Menu menu;
	/**
	 * While true and the menu is running, update ticks the menu instead of the game and paint
	 * draws nothing but the menu.
	 */
	boolean menuOpen;
	private Archive archive;
	/**
	 * Index into KeyMap.soundIds of the music last requested, or -1 for none; playMusic and
	 * stopMusicIf keep it in step with what the sound manager plays.
	 */
	private int musicTrack;
	private SoundManager soundManager;
	private Random random;
	private TextRenderer textStore;
	private SpriteState hud;
	private FrameScript spriteSheet;
	/**
	 * When set by setRedraw(false), the end of the next update runs one sleepBriefly pause and
	 * clears it.
	 */
	private boolean redrawPending;
	private static GameCanvas instance = null;

	/**
	 * Must run before getInstance or the static random(), both of which read instance and see null
	 * until then.
	 */
	public static void init(MonkeyApp app) {
		instance = new GameCanvas(app);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * The order of steps matters: the archive exists before the sound manager and Sound are
	 * pointed at it, the tables load before buildSlotTable and resetProgress read their sizes, and
	 * the sprite sheet exists before the image loads and the HUD that use it.
	 */
	private GameCanvas(MonkeyApp app) {
		this.menu = null;
		this.menuOpen = false;
    new Buffer(256);
    // Text ids of the about pages: getLabelText case 66 shows the entry at aboutPage, formatting
    // the app version into the last one, and stepAboutPage wraps over the array's length.
    this.menuModes = new int[] { 21, 22, 23 };
		ResourceLoader.init(app);
		this.app = app;
		this.active = false;
		this.keyBuffer = new int[8];
		keyCount = 0;
		this.redrawPending = false;
		this.archive = new Archive();
		this.textStore = new TextRenderer();
		SoundManager manager = SoundManager.getInstance();
		this.soundManager = manager;
		// The sound manager starts disabled; cycleMusic is where the code here enables it again.
		manager.setEnabled(false);
		this.soundManager.setChannel(0);
		manager.setArchive(this.archive);
		this.musicTrack = -1;
		// -1 marks no stored language; layout passes the first screen the argument 0 whenever
		// ResourceLoader.getLanguageIndex returns -1 for this value, otherwise 1.
		this.language = -1;
		this.random = new Random();
		this.layoutDone = false;
    short count;
    // Counts the id/mask pairs of preloadTable up to its -1 terminator, stepping over every second
    // entry: the table holds 30 pairs, so preloadCount becomes 30.
    for (count = 0; preloadTable[count << 1] != -1L; count++) {
    }
    this.preloadCount = count;
		Sound.init(this.archive);
		initSounds();
		Sound.loadPalette(this.archive);
		Sound.loadCommon(this.archive);
		// buildSlotTable must follow loadTrackTable, since it reads groupSize and eventModes from
		// it, and loadSpriteTable must come before resetProgress, which sizes progressTable from
		// carNameIds.
		loadItemTable();
		loadMapTable();
		loadSpriteTable();
		loadLevelTable();
		loadTrackTable();
		buildSlotTable();
		
	    // Settings record 1 holds the int 173, the music flag, the sound flag and the language
	    // byte, in the order saveSettings writes them. Any other leading int resets and rewrites
	    // the record; a missing store resets the values without writing; any other exception
	    // leaves the static defaults and language -1.
	    DataInputStream in = null;
	    RecordStore rs = null;
	    ByteArrayInputStream bais = null;
	    try
	    {
	      rs = RecordStore.openRecordStore("nfs12set_3D", false);
	      byte[] data = rs.getRecord(1);
	      bais = new ByteArrayInputStream(data);
	      in = new DataInputStream(bais);
	      
			  if (in.readInt() == 173)
			  {
			    musicOn = in.readBoolean();
				    musicOn = false;
				    soundOn = in.readBoolean();
			          
				    this.language = in.readByte();
			  }
				else
				{
				  resetSettings();
				  saveSettings();
			  }
		  }
		  catch (RecordStoreNotFoundException e)
		  {
		    resetSettings();
		  }
			catch (Exception e) {}
	    // Each close has its own try, so one failure cannot skip the rest; if opening failed, in
	    // and bais are still null and the exception from closing them is swallowed here.
	    try
	    {
	      in.close();
	    }
			catch (Exception e) {}
	    try
	    {
	      bais.close();
	    }
			catch (Exception e) {}
	    if (rs != null)
			{
	      try
	      {
	        rs.closeRecordStore();
	      }
				catch (Exception e) {}
			}
		// resetProgress runs first so that every progress array exists with base values;
		// loadProgress then overwrites them only when a compatible record is found.
		resetProgress();
		loadProgress();
		// Mask 1 selects the pairs 38/1 and 79/1025; 1025 also carries the 0x400 bit, so entry 79
		// is loaded as an image into GameScreen3.roadStrip while 38 goes through Sound.load.
		preloadAssets(1L);
		this.textStore.initWrap();
		// The sprite sheet is created before loadImageRange and the HUD, both of which use it.
		this.spriteSheet = new FrameScript(new DataInputStream(this.archive.openStream(49)),
				this.textStore);
		// Mask 41 is 32 + 8 + 1, which intersects all four screenTable masks (8, 1, 8, 34), so
		// images 1, 50, 41 and 51 are all loaded.
		loadImageRange(41);
		AnimData.load(new DataInputStream(this.archive.openStream(17)));
		this.hud = new SpriteState(new DataInputStream(this.archive.openStream(43)),
				this.spriteSheet);
	}

	/**
	 * Runs after construction once the canvas size is known: it readies the text store, queues the
	 * first screen, creates and sizes the menu and derives the bar geometry from width and height.
	 * For a 176 x 208 canvas: slideStep 29, slideStepB 39, rightLimit 156, edgeX 169, barHeight
	 * 100 * 208 / 336 = 61, and the three bar rows start at 0, 104 - 30 = 74 and 208 - (61 + 20) =
	 * 127.
	 */
	public final synchronized void layout() {
		this.textStore.prepare();
		int screenType = 1;
		if (ResourceLoader.getLanguageIndex(this.language) == -1)
			screenType = 0;
		setPendingScreen(0, screenType);
		initMenu();
    this.menu.setSize(getWidth(), getHeight());
		this.slideStep = (getWidth() / 6);
		this.slideStepB = (this.slideStep + 10);
		this.fullWidth = getWidth();
		this.rightLimit = (getWidth() - 20);
		this.edgeX = (getWidth() - 7);
		int margin = (getHeight() / 10);
		this.barHeight = (100 * getHeight() / 336);
		this.rowY[0] = 0;
		this.rowY[1] = ((getHeight() >> 1) - (this.barHeight >> 1));
		this.rowY[2] = (getHeight() - (this.barHeight + margin));
		getHeight();
		getWidth();
		// Clearing paused here means the first showNotify after layout neither calls resume nor
		// starts the timer.
		this.paused = false;
		this.layoutDone = true;
	}

	/**
	 * Stops screen drawing, calls the screen's resume(), writes both records and stops every
	 * sound; the timer is not cancelled, and startTimer sets active again.
	 */
	public final void pauseGame() {
		this.active = false;
		if (this.currentScreen != null)
			this.currentScreen.resume();
		saveSettings();
		saveProgress();
		setRedraw(true);
		this.soundManager.stopAll();
	}

	/**
	 * Platform callback when the canvas becomes visible; only after a pause does it reset input
	 * through resume and restart the frame timer.
	 */
	public final void showNotify() {
		if (this.paused) {
			resume();
			startTimer();
		}
		sleepBriefly();
	}

	public final void hideNotify() {
		pause();
	}

	/**
	 * frameTimer is static, so at most one timer from this method is live: a previous one is
	 * cancelled first. The new TickTask runs at once and then every 15 ms.
	 */
	public final void startTimer() {
		this.active = true;
		if (frameTimer != null) {
			frameTimer.cancel();
			frameTimer = null;
			sleepBriefly();
		}
		frameTimer = new Timer();
		frameTimer.schedule(new TickTask(this), 0L, 15L);
	}

	/**
	 * Runs one frame: queued key events become held bits, a pending screen swap is carried out,
	 * the screen receives input and time, and the three bars advance. A press and a release queued
	 * in the same frame still reach the screen: the press pass sets the bit again after the
	 * release pass cleared it, the bit is held while handleKeys runs, and clearFlags(released)
	 * removes it at the end.
	 */
	public final synchronized void update(int elapsed) {
		// Releases are applied before presses so that a tap shorter than a frame still shows up as
		// held for this one frame.
		for (int i = keyCount - 1; i >= 0; i--) {
			if (keyBuffer[i] < 0) {
				heldKeyMask &= ~(-keyBuffer[i]);
				// Releasing a key with bit 131072 (code -21), 262144 (code -22) or 524288 clears
				// every flag bit at once.
				if ((-keyBuffer[i] == 131072) || (-keyBuffer[i] == 262144) || (-keyBuffer[i] == 524288)) {
					heldFlagMask = 0;
				}
			}
		}
		for (int i = keyCount - 1; i >= 0; i--) {
			if (keyBuffer[i] > 0) {
				heldKeyMask |= keyBuffer[i];
				// Pressing the key with code -22 sets flag bit 1 and the one with code -21 flag
				// bit 2, except while hud.current is 26 or 6.
				if (keyBuffer[i] == 262144) {
					if (hud.current != 26) {
						if (hud.current != 6) {
							heldFlagMask |= 1;
						}
					}
				} else if (keyBuffer[i] == 131072) {
					if (hud.current != 26) {
						if (hud.current != 6) {
							heldFlagMask |= 2;
						}
					}
				}
			}
		}
		int released = 0;
		// The first pass of the outer loop gathers every release bit into released and zeroes each
		// queued entry, so later passes see only zeros.
		for (int i = 1; i <= 18; i++) {
			for (int j = 0; j < keyCount; j++) {
				if (keyBuffer[j] < 0)
					released |= -keyBuffer[j];
				else if ((released == 1 << i) && (keyBuffer[j] > 0)) {
					released &= ~keyBuffer[j];
				}
				keyBuffer[j] = 0;
			}
		}
		// Emptying the queue lets keyPressed and keyReleased fill it again from index 0 for the
		// next frame.
		keyCount = 0;
		// Zero or negative elapsed skips the game step; only the release bits and a pending redraw
		// pause are still handled.
		if (elapsed > 0) {
			int step = elapsed;

			// tickTotal counts frames with positive elapsed; idleTicks sums their milliseconds and
			// is reset by playSoundFx.
			tickTotal++;

			idleTicks += elapsed;

			boolean menuTicked;
			// While the menu runs it takes the whole frame: no screen swap, no screen update and
			// no bar movement.
			if ((menuOpen) && (menu.isRunning())) {
				menu.tick();
				menuTicked = true;
			} else {
				menuTicked = false;
			}
			if (!menuTicked) {
				// Caps the step so a stall is not replayed at once: 400 ms elapsed advances the
				// game by 150.
				if (elapsed > 150) {
					step = 150;
				}
				if (step < 0) {
					step = 50;
				}

				// A swap requested through setPendingScreen happens here, inside the synchronized
				// update, so paint never sees a half-built screen.
				if (pendingScreenType != -1) {
					int type = pendingScreenType;
					int arg = pendingScreenArg;

					if (currentScreen != null) {
						// Mask 14 matches screenTable masks 8, 8 and 34, so images 1, 41 and 51
						// are released while image 50 (mask 1) stays.
						releaseImageRange(14);
						menuOpen = false;
						// Dropping the menu forces initMenu to build a new one for the next
						// GameScreen2.
						menu = null;
						sleepBriefly();
						currentScreen.resume();
						currentScreen = null;
						spriteSheet.setStage(null);
						hud.restart();
						hud.owner = null;
					}
					setRedraw(true);
					// Type 0 builds a GameScreen2 after restoring currentEvent from
					// lastCareerEvent and gives it a menu; type 1 builds a GameScreen3 without
					// one.
					switch (type) {
					case 0:
						currentEvent = (byte)lastCareerEvent;
						currentScreen = new GameScreen2(this, textStore, hud, spriteSheet);
						initMenu();
						break;
					case 1:
						currentScreen = new GameScreen3(this, textStore, hud, spriteSheet);
						break;
					default:
						break;
					}

					spriteSheet.setStage(currentScreen);
					// The new screen is handed to the sprite sheet and the HUD, and arg goes to
					// the HUD through push and startPageEntry.
					hud.owner = currentScreen;
					hud.depth = 0;
					hud.push(arg);
					hud.startPageEntry(arg);
					currentScreen.init();
					// Keys held across the swap are dropped so they do not act on the new screen.
					heldKeyMask = 0;
					resetHandState();
					repaint();
					// -1 marks the request as done so the swap runs once.
					pendingScreenType = -1;
					pendingScreenArg = -1;
				}
				if (this.currentScreen != null) {
					// Element 1 carries the held key bits from mapKeyToFlag, element 0 the flag
					// bits 1 and 2.
					this.inputFlags[1] = this.heldKeyMask;
					this.inputFlags[0] = this.heldFlagMask;
					this.currentScreen.handleKeys(0, this.inputFlags);
					// While autoSlide is set the screen still receives keys but its update is
					// skipped, freezing the game behind the bar.
					if (!autoSlide) {
						this.currentScreen.update(step);
					}
				}
				if (!currentScreen.isScreenPaused()) {
					// Each bar runs a state machine: 1 arms it, 2 slides the empty bar in by
					// slideStep per frame, 3 slides the text in by slideStepB, 4 holds the text, 5
					// slides out by slideStep and 0 is idle; 6 pages through text too long for one
					// bar. With rightLimit 156 and slideStep 29 the offsets in state 2 run 127,
					// 98, 69, 40, 11, -18, so state 3 starts on the sixth frame.
					for (int i = 0; i < 3; i++) {
						// Every bar's timer counts down every frame whatever its state; only
						// states 4 and 6 read it.
						sliderTimer[i] -= step;
						switch (sliderState[i]) {
						case 1:
							setSliderState(i, 2);
							break;
						case 2:
							sliderOffset[i] -= slideStep;
							if (sliderOffset[i] < 0)
								setSliderState(i, 3);
							break;
						case 3:
							sliderOffset[i] -= slideStepB;
							if (sliderOffset[i] < 0)
								setSliderState(i, 4);
							break;
						case 4:
							// Kind 0 waits in state 4 for its key and kind 1 for its timer to run
							// out; kind 2 never leaves on its own here, as its key only clears
							// autoSlide so the game moves on under the bar.
							if (sliderKind[i] == 0) {
								if ((i == 0) && 
										(consumeFlag(sliderKey[i]))) {
									setSliderState(i, 5);
								}
							} else if (sliderKind[i] == 1) {
								if (sliderTimer[i] < 0) {
									setSliderState(i, 5);
								}
							} else if ((i == 0) && 
									(consumeFlag(sliderKey[i]))) {
								autoSlide = false;
							}

							break;
						case 5:
							sliderOffset[i] += slideStep;
							if (sliderOffset[i] > rightLimit) {
								setSliderState(i, 0);
							}
							break;

						// In state 6, progress, the first wrapped line shown, advances by one page
						// of stepSize lines per key press or, for other kinds, each frame once the
						// timer has run out; drawSliders moves the bar to state 5 when progress
						// reaches the line count.
						case 6:
							if (sliderKind[i] == 0) {
								if (consumeFlag(sliderKey[i])) {
									progress += stepSize;
								}
							} else if (sliderTimer[i] < 0) {
								progress += stepSize;
							}
							break;
						default:
						}
					}
				}
			}
		}
		// Release bits are removed only after the screen has seen this frame's held mask.
		clearFlags(released);
		// The pause requested through setRedraw(false) happens here, after the frame's work.
		if (this.redrawPending) {
			sleepBriefly();
			this.redrawPending = false;
		}
	}

	/**
	 * Marks the canvas inactive so paint stops drawing the screen, and silences all sound; unlike
	 * pauseGame it saves nothing.
	 */
	public final void deactivate() {
		this.active = false;
		this.soundManager.stopAll();
	}

	/**
	 * Idempotent through paused: the flag bits and held keys are cleared, the screen is reset and
	 * sounds stop once per pause.
	 */
	public final void pause() {
		if (this.paused)
			return;
		resetHandState();
		this.heldKeyMask = 0;
		if (this.currentScreen != null)
			this.currentScreen.reset();
		this.soundManager.stopAll();
		this.paused = true;
	}

	/**
	 * Clears paused and every input state, including events still queued, so presses made before
	 * the canvas was hidden are not replayed.
	 */
	public final void resume() {
		this.paused = false;
		if (this.currentScreen != null)
			this.currentScreen.pause();
		resetHandState();
		this.heldKeyMask = 0;
		keyCount = 0;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public final int screenWidth() {
		return getWidth();
	}

	public final int screenHeight() {
		return getHeight();
	}

	/**
	 * Draws the running menu alone, or, once the menu has finished, restores the game through
	 * setPaused(false) and draws the game in the same call. Before layout the canvas is filled
	 * with one color; after it the current screen draws only while active, with the backdrop frame
	 * drawn first when requestRedraw asked for it.
	 */
	public final synchronized void paint(Graphics g) {
    boolean menuPainted;
		if (this.menuOpen) {
			if (this.menu.isRunning()) {
				this.menu.paint(g);
				painting = false;
				menuPainted = true;
			} else {
				setPaused(false);
				this.menuOpen = false;
				menuPainted = false;
			}
		} else {
			menuPainted = false;
		}
		if (menuPainted) {
			return;
		}
		// Resource and text drawing below use the Graphics passed in here, so it is set before
		// anything is drawn.
		ResourceLoader.setGraphics(g);

		if (!this.layoutDone) {
			Sound.setColor(g, 44);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if ((this.currentScreen != null) && (this.active)) {
			if (this.backdropDirty) {
				int height = getHeight();
				// A GameScreen2 gets backdrop frame 19 and any other screen frame 20, stretched
				// over the whole canvas.
				if ((currentScreen instanceof GameScreen2)) {
					spriteSheet.drawFrame(g, 19, 0, 0, getWidth(), height, 0,
							false);
				} else {
					spriteSheet.drawFrame(g, 20, 0, 0, getWidth(), height, 0,
							false);
				}
				this.backdropDirty = false;
			}
			this.currentScreen.paint(g);
		}
		// painting is set by markPainting and cleared at the end of each paint, and also after a
		// menu frame.
		painting = false;
	}

  /**
   * Turns a key code into one bit: digit keys 0 to 9 give 1 to 512, # gives 1024 and * 2048, FIRE
   * 4096, UP 8192, DOWN 16384, LEFT 32768 and RIGHT 65536, and codes -21 and -22 give 131072 and
   * 262144. getGameAction is asked only for codes not matched above, so a digit key yields its
   * digit bit; 0 means unmapped and callers drop it.
   */
  private int mapKeyToFlag(int key)
  {
    switch (key)
    {
    case -22:	return 262144;
    case -21:	return 131072;
    case KEY_POUND:	return 1024;	// #
    case KEY_STAR:	return 2048;	// *
    case KEY_NUM0:	return 1;
    case KEY_NUM1:	return 2;
    case KEY_NUM2:	return 4;
    case KEY_NUM3:	return 8;
    case KEY_NUM4:	return 16;
    case KEY_NUM5:	return 32;
    case KEY_NUM6:	return 64;
    case KEY_NUM7:	return 128;
    case KEY_NUM8:	return 256;
    case KEY_NUM9:	return 512;
    default:
      switch (getGameAction(key))
      {
      case UP:		return 8192;
      case LEFT:	return 32768;
      case RIGHT:	return 65536;
      case DOWN:	return 16384;
      case FIRE:	return 4096;
      default:	return 0;
      }
    }
  }

	/**
	 * Returns true only when the last pressed key's bit lies in mask, and then clears lastKeyFlag,
	 * so a single press can satisfy at most one check.
	 */
	private boolean consumeFlag(int mask) {
		boolean hit = false;
		if ((this.lastKeyFlag & mask) != 0) {
			hit = true;
			this.lastKeyFlag = 0;
		}
		return hit;
	}

	/**
	 * Ignores keys while hud.current is 2 to 6, hands them to the open menu, and ignores them
	 * while the HUD is busy unless a bar holds the game; otherwise queues the key's bit for update
	 * and advances the key-sequence rows with the raw key code.
	 */
	public final synchronized void keyPressed(int key) {
	  int handled;
		switch (this.hud.current) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			handled = 1;
			break;
		default:
			handled = 0;
		}
		if (handled != 0)
			return;
		if (menuOpen) {
			menu.handleKey(key);
			handled = 1;
		} else {
			handled = 0;
		}
		if (handled != 0)
			return;
		if ((this.hud.isBusy()) && (!autoSlide))
			return;
		int flag = mapKeyToFlag(key);
		this.lastKeyFlag = flag;
		// With 8 events already queued the press is dropped and the sequences are not advanced
		// either.
		if ((flag != 0) && (keyCount < this.keyBuffer.length)) {
			this.keyBuffer[(keyCount++)] = flag;

			// each combo row keeps its current match position in element 0
			byte combo = 0;
			while (combo < comboSequences.length) {
				int[] s = comboSequences[combo];
				int endIndex = s.length - 1;

				int a = s[0];

				// A wrong key resets the row to 0 without testing it against the first entry, so
				// after a row has matched two entries, a key equal to its first entry but not its
				// third leaves it at 0, not 1.
				if (s[(a + 1)] == key) {
					a++;
					// endIndex is the length minus one because element 0 holds the position;
					// reaching it means every entry matched, and the row is rewound so it can be
					// entered again.
					if (a == endIndex) {
						boolean enabled = false;
						s[0] = 0;
						// Row 0 sets its flag only on a GameScreen2 and rows 3 to 6 only on a
						// GameScreen3; row 1 instead marks the first unwon event won with 3 stars
						// and sets no flag, and row 2 sets nothing.
						switch (combo) {
						case 0:
							if ((currentScreen instanceof GameScreen2))
								enabled = true;
							break;
						case 1:
							{
								int slot;
								if ((slot = firstUnwonEvent()) != -1) {
									markEventWon(slot);
									awardStars(slot, (byte)3);
								}
								break;
							}
						case 3:
						case 4:
						case 5:
						case 6:
							if ((currentScreen instanceof GameScreen3))
								enabled = true;
							break;
						default:
							break;
						}
						// cheatOn[0] opens every event in isEventOpen and makes getByteCode return
						// -1.
						if (enabled) {
							cheatOn[combo] = true;
							playSoundIfEnabled();
						}
					} else {
						s[0] = a;
					}
				} else
					s[0] = 0;
				combo++;
			}
		}
	}

	/**
	 * A release is queued as the negated bit, which update tells apart by sign; it is dropped when
	 * 8 events are already queued.
	 */
	public final synchronized void keyReleased(int key) {
	  int flag = mapKeyToFlag(key);
		if ((flag != 0) && (keyCount < this.keyBuffer.length))
			this.keyBuffer[(keyCount++)] = (-flag);
	}

	public final void clearFlags(int mask) {
		this.heldKeyMask &= ~mask;
	}

	/**
	 * Clears the flag bits and held bit 524288; the other held bits stay.
	 */
	public final void resetHandState() {
		this.heldFlagMask = 0;
		clearFlags(524288);
	}

	/**
	 * Writes the decimal form of value into buf from index 0 and sets its length, replacing what
	 * buf held; leading zeros are skipped by scanning places from 10^9 down. For -305 the scan
	 * first finds digit 3 at place 100, writes '-' then '3', then '0' and '5', giving length 4.
	 */
	public final void appendInt(int value, boolean unused, Buffer buf) {
		this.textStore.getText(3);
    boolean negative = value < 0;
    int rest = negative ? -value : value; 
    int len = 0;
    if (rest == 0) {
      buf.setCharAt(0, '0');
      len = 1;
    } else {
      int started = 0;
      for (int place = 1000000000; place > 0; place /= 10) {
        int digit = rest / place;
        if ((digit != 0) || (started != 0)) {
          if (negative && (started == 0)) {
            buf.setCharAt(0, '-');
            len++;
          }
          started = 1;
          buf.setCharAt(len, (char)(digit + '0'));
          len++;
        }
        rest -= digit * place;
      }
    }
    buf.setLength(len);
	}

	public static void resetIndexes() {
    FrameScript.cachedFileId = -1;
    GameScreen.cachedTextId = -1;
  }

  /**
   * Writes exactly three characters: one '+' per medal, then '*' for the rest; 2 gives "++*",
   * while 0 or any value outside 1 to 3 gives "***".
   */
  private static void appendMedals(byte medals, Buffer buf) {
    switch (medals) {
    case 1:
      buf.append(plusText);
      buf.append(starText);
      buf.append(starText);
      break;
    case 2:
      buf.append(plusText);
      buf.append(plusText);
      buf.append(starText);
      break;
    case 3:
      buf.append(plusText);
      buf.append(plusText);
      buf.append(plusText);
      break;
    default:
      buf.append(starText);
      buf.append(starText);
      buf.append(starText);
    }
  }

  /**
   * Draws five slanted cells 5 px apart, each a quadrilateral 3 px wide and 8 px tall whose bottom
   * edge sits 5 px left of its top; cells below base take the first color, cells below upgraded
   * the second, the rest the third. Cell 2 at x 10, y 0 has corners (20,0), (23,0), (18,8) and
   * (15,8).
   */
  public static void drawBars(Graphics g, int x, int y, int base, int upgraded, int cells, boolean unused)
  {
    int[] corners = new int[8];
    for (int n = 0; n < 5; n++)
    {
      int left = x + n * 5;
      corners[0] = (left);
      corners[1] = (y);
      corners[2] = (left + 3);
      corners[3] = (y);
      corners[4] = (left + 3 - 5);
      corners[5] = (y + 8);
      corners[6] = (left - 5);
      corners[7] = (y + 8);
      if (n < base)
      {
				g.setColor(0xD94000);
      }
      else if (n < upgraded)
      {
				g.setColor(0xE17A08);
      }
      else
			{
				g.setColor(0x3D3D3D);
			}
      // fan of triangles around the first corner
      for (int t = 2; t < corners.length - 2; t += 2)
      {
        // With t = 2 and t = 4 the fan draws triangles (0,1,2) and (0,2,3) of the four corners,
        // which together cover the whole cell.
        g.fillTriangle(0 + corners[0], 0 + corners[1], 0 + corners[t], 0 + corners[t + 1], 0 + corners[t + 2], 0 + corners[t + 3]);
      }
    }
	}

	/**
	 * Timed bar: kind 1, which leaves state 4 once duration milliseconds of frames have been
	 * counted down.
	 */
	public final void startSlide(int textId, int label, int side, int duration, boolean holdGame) {
		beginSlide(textId, label, side, 1, duration, holdGame);
	}

	/**
	 * Key bar: kind 0, which leaves state 4 when a press of a key in keyMask reaches bar 0.
	 */
	public final void startSlideBack(int textId, int label, int side, int keyMask, boolean holdGame) {
		beginSlide(textId, label, side, 0, keyMask, holdGame);
	}

	/**
	 * Bar that always holds the game and never leaves state 4 by itself; a key in keyMask only
	 * releases the game.
	 */
	public final void startSlideForced(int textId, int label, int side, int keyMask) {
		beginSlide(textId, label, side, 2, keyMask, true);
	}

	/**
	 * Fills bar 0 only, replacing whatever it showed; state 1 lets the next update start the
	 * slide. Lines per page start at baseStep 3 and drop to 2 when three lines of font 1 would not
	 * fit: with a 21 px line and barHeight 61, 63 > 61 gives 2.
	 */
	private void beginSlide(int textId, int label, int side, int kind, int keyOrTime, boolean holdGame) {
		this.stepSize = this.baseStep;
		if (this.textStore.lineHeight(1) * this.stepSize > this.barHeight)
			this.stepSize -= 1;
    sliderIds[0] = textId;
    sliderLabel[0] = label;
    sliderSide[0] = side;
    sliderAux[0] = -1;
    sliderKind[0] = kind;
    if ((kind == 0) || (kind == 2))
      sliderKey[0] = keyOrTime;
    else
      sliderTimer[0] = keyOrTime;
    sliderState[0] = 1;
    autoSlide = holdGame;
    if (sliderSprites[0] == null) {
      sliderSprites[0] = new Sprite();
    }
    // Clearing lastKeyFlag keeps a key pressed before the bar appeared from dismissing it at once.
    this.lastKeyFlag = 0;
	}

	public static void clearSliderStates() {
		for (int i = 0; i < 3; i++)
			sliderState[i] = 0;
	}

	/**
	 * States 2 and 3 put the bar at rightLimit, the far end of its slide; states 4, 5 and 6 put it
	 * at rest at offset 0. Entering 0 clears autoSlide, so a finished bar always hands the frame
	 * back to the game.
	 */
	public final void setSliderState(int slider, int state) {
		switch (state) {
		case 0:
			autoSlide = false;
			break;
		case 2:
			sliderOffset[slider] = this.rightLimit;
			break;
		case 3:
			sliderOffset[slider] = this.rightLimit;
			break;
		case 4:
			sliderOffset[slider] = 0;
			break;
		case 5:
			sliderOffset[slider] = 0;
			break;
		case 6:
			sliderOffset[slider] = 0;
		}

		sliderState[slider] = state;
	}

	/**
	 * Looks at bar 0 only, the one the startSlide methods fill.
	 */
	public static boolean isSliderIdle() {
		if (sliderState[0] == 0)
			return true;
		return false;
	}

	/**
	 * Draws each bar by its state: states 2 and 5 an empty bar offset by sliderOffset, 3 a resting
	 * bar with the text sliding in, 4 the text, 6 one page of it; side 0 bars enter from the left
	 * edge, side 1 from the right. Visible bars also get a label tab, and an extra frame appears
	 * at the bottom right while bar 0 waits for a key.
	 */
	public final void drawSliders(Graphics g) {
		int k = 0;

    for (int j = 0; j < 3; j++)
    {
      boolean visible = true;
      
      int n, i;
      int m;
      switch (sliderState[j])
      {
			case 0:		visible = false;																									break;
	    case 1:		visible = false;																									break;
	    case 2:
      case 5:
        // For side 0 the bar's x is -offset - 1, so it slides in from the left; for side 1 it is
        // fullWidth + offset - width, which equals the offset, so it slides in from the right.
        if (sliderSide[j] == 0)
        {
          m = 1;
          i = 0 - sliderOffset[j];
          k = 0 - sliderOffset[j];
        }
        else
        {
          m = getWidth();
          i = fullWidth + sliderOffset[j];
          k = fullWidth + sliderOffset[j];
        }
        g.setColor(0x000000);
				g.fillRect(i - m, rowY[j], getWidth(), barHeight);
        g.setColor(0xDE7808);
        g.drawRect(i - m, rowY[j], getWidth(), barHeight);
        break;
      case 3:
        if (sliderSide[j] == 0)
        {
          m = 1;
          i = 0;
          k = 0;
          // Only the text moves in state 3: it starts offset pixels right of its resting x of 7
          // for side 0, or offset pixels left of 0 for side 1.
          n = 7 + sliderOffset[j];
        }
        else
        {
          m = getWidth();
          i = fullWidth;
          k = fullWidth;
          n = -sliderOffset[j];
        }
        g.setColor(0x000000);
				g.fillRect(i - m, rowY[j], getWidth(), barHeight);
        g.setColor(0xDE7808);
        g.drawRect(i - m, rowY[j], getWidth(), barHeight);
        // Text wrapping to more lines than fit is clipped to its first page; shorter text is drawn
        // as one label.
        if (textStore.wrapText(ResourceLoader.loadString(sliderIds[j], null), 1, edgeX) > stepSize) {
					textStore.drawClipped(1, n, rowY[j] + 4, 20, 0, stepSize);
				} else {
	    spriteSheet.drawLabel(ResourceLoader.loadString(sliderIds[j], null), 20, n, rowY[j] + 4, n + edgeX);
			}
        break;
      case 4:
        if (sliderSide[j] == 0)
        {
          m = 1;
          i = 0;
          k = 0;
          n = 7;
        }
        else
        {
          m = getWidth();
          i = fullWidth;
          k = fullWidth;
          n = 5;
        }
        g.setColor(0x000000);
				g.fillRect(i - m, rowY[j], getWidth(), barHeight);
        g.setColor(0xDE7808);
        g.drawRect(i - m, rowY[j], getWidth(), barHeight);
				// Text longer than one page switches the bar to state 6 with progress 0, and this
				// frame draws no text; kind 2 bars never page and keep showing the label.
				if ((textStore.wrapText(ResourceLoader.loadString(sliderIds[j], null), 1, edgeX) > stepSize)
						&& (sliderKind[j] != 2)) {
          this.progress = 0;
          setSliderState(j, 6);
        }
        else {
					 spriteSheet.drawLabel(ResourceLoader.loadString(sliderIds[j], null), 20, n, rowY[j] + 4, n + edgeX);
        }
        
        break;
      case 6:
        if (sliderSide[j] == 0)
        {
          m = 1;
          i = 0;
          k = 0;
          n = 7;
        }
        else
        {
          m = getWidth();
          i = fullWidth;
          k = fullWidth;
          n = 5;
        }
        g.setColor(0x000000);
				g.fillRect(i - m, rowY[j], getWidth(), barHeight);
        g.setColor(0xDE7808);
        g.drawRect(i - m, rowY[j], getWidth(), barHeight);

				// The wrapped line count is recomputed every frame; once progress reaches it, the
				// bar starts sliding out.
				i = textStore.wrapText(ResourceLoader.loadString(sliderIds[j], null), 1, edgeX);
        if (this.progress < i) {
					textStore.drawClipped(1, n, rowY[j] + 4, 20, this.progress, this.stepSize);
        }
				else {
          setSliderState(j, 5);
				}
        break;
      default:
        break;
      }

			if (visible) {
	      int labelId;
	      // Label values come in pairs that share one text id; any other value, 0 included, uses
	      // text 24.
	      switch (sliderLabel[j]) {
	      case 1:
	      case 2:
	        labelId = 147;		break;
	      case 3:
	      case 4:
	        labelId = 149;		break;
	      case 5:
	      case 6:
	        labelId = 151;		break;
	      case 7:
	      case 8:
	        labelId = 148;		break;
	      case 9:
	      case 10:
	        labelId = 150;		break;
	      case 11:
	      case 12:
	        labelId = 152;		break;
	      default:
	        labelId = 24;
	      }

	      i = labelId;
				// The tab sits one text line plus 10 px below the bar's top; bar 0's tab moves 38
				// px down at x 2, bar 2's moves 39 px up and ends flush with the right edge, and
				// bar 1's keeps the x computed above.
				m = rowY[j] + textStore.lineHeight(1) + 10;
				n = textStore.measureText(i) + 4;
        if (j == 0) {
					k = 2;
          m += 38;
        } else if (j == 2) {
					k = getWidth() - n + 2;
          m -= 39;
        }
				g.setColor(0xDE7808);
        g.fillRect(k - 2, m, n, textStore.lineHeight(1));
				g.setColor(0xDE7808);
        textStore.drawText(i, 1, k, m, 4);
      }
    }
    // The extra frame is drawn while bar 0 is waiting for a key.
    if (shouldDrawOverlay()) {
			spriteSheet.drawFrame(g, 10, getWidth() - 25, getHeight() - 25, getWidth(), getHeight(), 0, false);
    }
	}

	/**
	 * True while bar 0 is active and of kind 0, which leaves state 4 only on a key press.
	 */
	public static boolean shouldDrawOverlay() {
		if ((sliderState[0] != 0) && (sliderKind[0] == 0))
			return true;
		return false;
	}

  /**
   * Fills a triangle whose tip is (tipX, tipY) and whose base is 6 units wide, centred on (baseX,
   * baseY) across the base-to-tip direction. The difference vector is scaled by 65536 and divided
   * by len (FixedMath.sqrt of the squared length shifted right by 8), then turned a quarter turn
   * to get the base direction; a len of 0 draws nothing.
   */
  public static void drawArrow(Graphics g, int baseX, int baseY, int tipX, int tipY)
  {
    int dx = baseX - tipX;
    int dy = baseY - tipY;
    int len;
    if ((len = FixedMath.sqrt(dx * dx + dy * dy) >> 8) != 0)
    {
      dx = (dx << 16) / len;
      dy = (dy << 16) / len;
      int t = dx;
      dx = -dy;
      dy = t;
      
      g.fillTriangle(baseX + (dx * -3 >> 16), baseY + (dy * -3 >> 16), baseX + (dx * 3 >> 16), baseY + (dy * 3 >> 16), tipX, tipY);
    }
  }

	/**
	 * The backdrop is drawn on the next paint in which a screen is active, and the flag clears
	 * then.
	 */
	public final void requestRedraw() {
		this.backdropDirty = true;
	}

	/**
	 * Requests garbage collection, yields and sleeps 15 ms, ignoring interruption; the callers
	 * here use it around image and sound loading and releasing, and each call blocks its thread
	 * for at least that long.
	 */
	private static void sleepBriefly() {
		System.gc();
		Thread.yield();
		try {
			Thread.sleep(15L);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * true runs the pause now and cancels any deferred one; false defers it to the end of the next
	 * update.
	 */
	public final void setRedraw(boolean flag) {
		if (flag) {
			sleepBriefly();
			this.redrawPending = false;
			return;
		}
		this.redrawPending = true;
	}

	public final GameScreen getCurrentScreen() {
		return this.currentScreen;
	}

	/**
	 * Static, so any code can request a swap; the next update with positive elapsed and no running
	 * menu carries it out.
	 */
	public static void setPendingScreen(int type, int arg) {
		pendingScreenType = type;
		pendingScreenArg = arg;
	}

	/**
	 * Returns a value from min to max inclusive, swapping reversed bounds: (5, 2) yields 2 to 5.
	 * max + 1 - min must stay a positive int.
	 */
	public final int randomRange(int min, int max) {
		if (min > max) {
			int tmp = max;
			max = min;
			min = tmp;
		}
		return min + this.random.nextInt(max + 1 - min);
	}

	public final int randomPercent() {
		return randomRange(0, 99);
	}

	public final void playSoundIfEnabled() {
		if (soundOn)
			this.soundManager.playFeedback();
	}

	public static boolean isSoundOn() {
		return soundOn;
	}

	// The music option that cycleMusic toggles
	public static boolean isMusicOn() {
		return musicOn;
	}

	/**
	 * Turning sound on plays the feedback sound at once as a sample; the new value is written to
	 * the settings record either way.
	 */
	public final void setSoundEnabled(boolean flag) {
		soundOn = flag;
		if (flag)
			playSoundIfEnabled();
		saveSettings();
	}

	public final boolean isCheatOn(int cheat) {
		return this.cheatOn[cheat];
	}

	public final void clearCheat(int cheat) {
		this.cheatOn[cheat] = false;
	}

	/**
	 * modeCycle toggles between 0 and 1 in either direction: stepping back from 0 gives -1, and
	 * adding 2 makes 1. State 0 turns music off; state 1 turns it on and plays sound 1 on the main
	 * channel as a sample when no track is set, else restarts the current track. Each change is
	 * saved.
	 */
	public final void cycleMusic(boolean forward) {
		int step = 1;
		if (!forward)
			step = -1;
		this.modeCycle += step;
		if (this.modeCycle < 0)
			this.modeCycle += 2;
		this.modeCycle %= 2;
		switch (this.modeCycle) {
		case 0:
			musicOn = false;
			this.soundManager.setEnabled(musicOn);
			this.fxPending = false;
			this.musicPlaying = false;
			this.modeCycle = 0;
			saveSettings();
			break;
		case 1:
			musicOn = true;
			this.soundManager.setEnabled(musicOn);
			if (this.musicTrack == -1) {
				// fxPending lets playSoundFx play the sample even while sound effects are off.
				this.fxPending = true;
				playSoundFx(1, true);
				this.fxPending = false;
			} else {
				this.fxPending = false;
				// musicPlaying is cleared first because playMusic refuses to start while it is
				// set.
				this.musicPlaying = false;
				playMusic(this.musicTrack);
			}
			this.modeCycle = 1;
			saveSettings();
			break;
		case 2:
			musicOn = true;
			this.soundManager.setEnabled(musicOn);
			this.fxPending = true;
			this.musicPlaying = false;
			playSoundFx(1, true);
			this.modeCycle = 2;
			saveSettings();
		}
	}

	/**
	 * Loads each index whose soundIds entry is not -1; the index itself, not the entry, is passed
	 * to the sound manager.
	 */
	private void initSounds() {
		for (int i = 0; i < KeyMap.soundIds.length; i++) {
			if (KeyMap.soundIds[i] == -1)
				continue;
			this.soundManager.load(i);
		}
	}

	public final void playSound(int id) {
		playSoundFx(id, false);
	}

	/**
	 * Ignores ids past the end of soundIds or with a negative entry, and ignores everything while
	 * sound is off unless fxPending is set. Plays once, on channel 0 for the main channel or 1
	 * otherwise, and restarts the idleTicks count.
	 */
	private void playSoundFx(int id, boolean mainChannel) {
		if ((KeyMap.soundIds.length <= id)
				|| (KeyMap.soundIds[id] < 0)
				|| (!this.fxPending && !soundOn)) {
			return;
		}
		sleepBriefly();
		this.soundManager.setLoopCount(1);
		this.soundManager.setChannel(mainChannel ? 0 : 1);
		this.soundManager.play(id);
		this.idleTicks = 0;
	}

	/**
	 * While paused or with the menu open it only records the track. Otherwise a call is ignored
	 * while music plays or a sample is pending, so switching tracks needs stopMusic first; a
	 * different recorded track is stopped before the new one loops on channel 0, and -1 just
	 * resets the loop count to 1.
	 */
	public final void playMusic(int track) {
		if ((this.paused) || (this.menuOpen)) {
			this.musicPlaying = false;
			this.musicTrack = track;
			return;
		}
		if ((this.musicPlaying) || (this.fxPending)) {
  		return;
  	}
		if (this.musicTrack != track) {
      if (this.musicTrack != -1) {
  			this.soundManager.stop(this.musicTrack);
      }
  	}
		this.musicTrack = track;
    if (track == -1) {
			this.soundManager.setLoopCount(1);
      return;
    }
    if ((KeyMap.soundIds.length <= track)
				|| (KeyMap.soundIds[track] >= 0)
				&& (musicOn)) {
      sleepBriefly();
			this.soundManager.setLoopCount(-1);
			this.soundManager.setChannel(0);
			this.soundManager.play(track);
			this.musicPlaying = true;
    }
	}

	public final void stopMusic() {
		stopMusicIf(false);
	}

	/**
	 * Without force nothing happens unless music is playing; with force the recorded track is
	 * stopped even if musicPlaying was already cleared. Either way musicTrack ends as -1, so a
	 * later playMusic has nothing old to stop.
	 */
	public final void stopMusicIf(boolean force) {
		if ((!force) && (!this.musicPlaying))
			return;
		this.musicPlaying = false;
		if (this.musicTrack != -1) {
			this.soundManager.stop(this.musicTrack);
			this.musicTrack = -1;
			sleepBriefly();
		}
	}

	/**
	 * Walks the preloadTable pairs and loads every entry whose mask shares a bit with mask:
	 * entries with bit 0x400 become GameScreen3.roadStrip through Archive.loadImage, the others go
	 * through Sound.load. A failed Sound.load is retried every 16 ms after a garbage collection
	 * until it reports success, so the caller blocks until then.
	 */
	private void preloadAssets(long mask) {
		for (int i = 0; preloadTable[(i << 1)] != -1L; i++)
			if ((preloadTable[((i << 1) + 1)] & mask) != 0L)
				if ((preloadTable[((i << 1) + 1)] & 0x400) != 0L) {
					GameScreen3.roadStrip = Archive.loadImage((int)preloadTable[(i << 1)]);
				} else {
					int id = (int)preloadTable[(i << 1)];
					boolean loaded = Sound.load(archive, id);
					while (!loaded) {
						try {
							Thread.sleep(16L);
							System.gc();
							loaded = Sound.load(archive, id);
						}
						catch (InterruptedException e) {
						}
					}
				}
	}

	/**
	 * Unloads through Sound.unload every preloadTable entry whose mask shares a bit with mask,
	 * 0x400 entries included.
	 */
	public static void releaseAssets(long mask, int unused) {
		int i = 0;
		while (preloadTable[(i << 1)] != -1L) {
			if ((preloadTable[((i << 1) + 1)] & mask) != 0L) {
				Sound.unload((int)preloadTable[(i << 1)], 0);
			}
			i++;
		}
	}

	/**
	 * screenTable holds id/mask pairs ended by -1; each id whose mask shares a bit with mask is
	 * loaded into the sprite sheet, with a sleepBriefly pause before each load.
	 */
	public final void loadImageRange(int mask) {
		sleepBriefly();
		for (int i = 0; screenTable[i] != -1; i += 2) {
			if ((screenTable[(i + 1)] & mask) == 0)
				continue;
			sleepBriefly();
			this.spriteSheet.loadImage(screenTable[i]);
		}
	}

	/**
	 * Same walk as loadImageRange, releasing instead, with one pause after all releases.
	 */
	public final void releaseImageRange(int mask) {
		for (int i = 0; screenTable[i] != -1; i += 2) {
			if ((screenTable[(i + 1)] & mask) == 0)
				continue;
			this.spriteSheet.releaseImage(screenTable[i]);
		}
		sleepBriefly();
	}

	/**
	 * The clear helpers zero every element and ignore their second argument.
	 */
	public static final void clearBooleans(boolean[] array, boolean unused) {
		for (int i = 0; i < array.length; i++)
			array[i] = false;
	}

	public static final void clearShorts(short[] array, int unused) {
		for (int i = 0; i < array.length; i++)
			array[i] = 0;
	}

	public static final void clearInts(int[] array, int unused) {
		for (int i = 0; i < array.length; i++)
			array[i] = 0;
	}

	public static final void clearIntMatrix(int[][] matrix, int unused) {
		for (int i = 0; i < matrix.length; i++)
			clearInts(matrix[i], 0);
	}

	public static final int findByte(int value, byte[] array) {
		return findByteFrom(value, array, 0);
	}

	/**
	 * Returns the first index at or after start whose byte equals value, or -1; each byte widens
	 * to int before the compare, so values outside -128 to 127 never match.
	 */
	public static final int findByteFrom(int value, byte[] array, int start) {
		for (int i = start; i < array.length; i++)
			if (array[i] == value)
				return i;
		return -1;
	}

	public static final int countByte(int value, byte[] array) {
		int count = 0;
		for (int j = 0; j < array.length; j++)
			if (array[j] == value)
				count++;
		return count;
	}

	/**
	 * Returns an independent copy, or null for null; refreshSelection scales such copies so the
	 * loaded gear tables stay untouched.
	 */
	private static int[] copyArray(int[] source) {
		int[] copy = null;
		if (source == null)
			return null;
		copy = new int[source.length];
		System.arraycopy(source, 0, copy, 0, source.length);
		return copy;
	}

	/**
	 * Defaults: music off, sound on, no language.
	 */
	private void resetSettings() {
		musicOn = false;
		soundOn = true;
		this.language = -1;
	}

	/**
	 * Restores a new career: arrays are allocated once and then reused, cheats, stars, coins and
	 * won events are cleared, and each car's five upgrade levels are set to its base values.
	 * refreshEnabledSlots then snapshots which events are open, so markEventWon later reports only
	 * events that open after this point.
	 */
	public final void resetProgress() {
		int carCount = this.carNameIds.length;

		byte b = 0;
		if (this.cheatOn == null) {
			this.cheatOn = new boolean[7];
		}
		b = 0;
		while (b < 7) {
			this.cheatOn[b] = false;
			b += 1;
		}
		hintUsed = false;
		musicEnabled = true;
		lastStage = 0;
		pickedCar = 0;
		this.wonEventMask = 0;
		if (eventStars == null) {
			eventStars = new byte[this.eventCount];
		}
		for (int j = 0; j < eventStars.length; j++) {
			eventStars[j] = 0;
		}
		if (progressTable == null) {
			progressTable = new byte[carCount][5];
		}
		coinTotal = 0;
		for (int k = 0; k < carCount; k++) {
			// Columns 0 to 4 are the levels applyUpgrade raises and refreshSelection reads: top
			// speed, acceleration and nitro, then the valueG and valueI levels.
			progressTable[k][0] = (byte)this.baseTopSpeedLevels[k];
			progressTable[k][1] = (byte)this.baseAccelLevels[k];
			progressTable[k][2] = (byte)this.baseNitroLevels[k];
			progressTable[k][3] = (byte)this.valueG[k];
			progressTable[k][4] = (byte)this.valueI[k];
		}
		this.completionShown = false;
		refreshEnabledSlots();
		this.lastCareerEvent = 0;
	}

	/**
	 * Reads progress record 1: int 0xAD (173, the value saveProgress writes), the event count
	 * byte, music and hint flags, stage and picked-car bytes, five level bytes per car, the coin
	 * byte, the won-event mask, one star byte per event and the completion flag. A different
	 * marker or event count resets and rewrites the record; a missing store resets without
	 * writing.
	 */
	private void loadProgress() {
    DataInputStream in = null;
    RecordStore rs = null;
    ByteArrayInputStream bais = null;
		try {
      rs =
        RecordStore.openRecordStore("nfs12dat_3D", false);
      byte[] data = rs.getRecord(1);
      bais = new ByteArrayInputStream(data);
      in = new DataInputStream(bais);

			int version = in.readInt();
			byte entries = in.readByte();
			if (version == 0xAD && entries == this.eventCount) {
				musicEnabled = in.readBoolean();
				hintUsed = in.readBoolean();
				lastStage = in.readByte();
				pickedCar = in.readByte();
				int n = this.carNameIds.length;
				for (int k = 0; k < n; k++) {
					for (int p = 0; p < 5; p++) {
						progressTable[k][p] = in.readByte();
					}
				}
				coinTotal = in.readByte();
				this.wonEventMask = in.readInt();
				for (int p = 0; p < this.eventCount; p++) {
					eventStars[p] = in.readByte();
				}
				this.completionShown = in.readBoolean();
				// The open-event snapshot is rebuilt from the loaded won mask.
				refreshEnabledSlots();
      } else {
      	resetProgress();
      	saveProgress();
			}

		} catch (RecordStoreNotFoundException e) {
			resetProgress();
    } catch (Exception e) {
    }

    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
      }
    }

    if (bais != null) {
      try {
        bais.close();
      } catch (Exception e) {
      }
    }

    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
	}

  /**
   * Writes the same four fields the constructor reads, creating the store when absent; the first
   * save adds record 1 and later ones overwrite it. Returns false if any write, store or close
   * step threw, true otherwise.
   */
  public final boolean saveSettings()
  {
    boolean failed = false;

    RecordStore rs = null;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    try
    {
      out.writeInt(173);
      out.writeBoolean(musicOn);
      out.writeBoolean(soundOn);
      out.writeByte(this.language);
      
      byte[] data = bos.toByteArray();
      
      rs = RecordStore.openRecordStore("nfs12set_3D", true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
	      rs.setRecord(1, data, 0, data.length);
      }
    }
    catch (Exception e)
    {
      failed = true;
    }
    try
    {
      out.close();
    }
    catch (Exception e)
    {
      failed = true;
    }
    try
    {
      bos.close();
    }
    catch (Exception e)
    {
      failed = true;
    }
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception e)
      {
        failed = true;
      }
    }
    if (!failed) {
      return true;
    }
    return false;
  }

  /**
   * Writes the layout loadProgress reads, in the same order, to record 1 of the progress store;
   * returns false if any step threw.
   */
  public final boolean saveProgress()
  {
    boolean failed = false;

    RecordStore rs = null;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bos);
    try
    {
      int n = this.carNameIds.length;
      out.writeInt(173);
      out.writeByte(this.eventCount);
      out.writeBoolean(musicEnabled);
      out.writeBoolean(hintUsed);
      out.writeByte(lastStage);
      out.writeByte(pickedCar);
      for (int i = 0; i < n; i++)
      {
        for (int j = 0; j < 5; j++)
        {
          out.writeByte(progressTable[i][j]);
        }
      }
      out.writeByte(coinTotal);
      out.writeInt(this.wonEventMask);
      for (int i = 0; i < this.eventCount; i++)
      {
        out.writeByte(eventStars[i]);
      }
      out.writeBoolean(this.completionShown);
      byte[] data = bos.toByteArray();
      rs = RecordStore.openRecordStore("nfs12dat_3D", true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    }
    catch (Exception e)
    {
      failed = true;
    }
    try
    {
      out.close();
    }
    catch (Exception e)
    {
      failed = true;
    }
    try
    {
      bos.close();
    }
    catch (Exception e)
    {
      failed = true;
    }
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      } catch (Exception e) {
        failed = true;
      }
    }
    if (!failed) {
      return true;
    }
    return false;
  }

	public final int getLanguage() {
		return this.language;
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	/**
	 * musicEnabled lives in the progress record, separate from the musicOn setting.
	 */
	public final void disableMusic() {
		musicEnabled = false;
		saveProgress();
	}

	public final void setLanguage(int slot) {
    this.language = slot;
		saveProgress();
	}

	/**
	 * Raises one level of a car by one, up to that car's maximum for the stat (the max tables for
	 * columns 0 to 2, valueH and valueJ for 3 and 4), and saves in every case. A level of 4 with a
	 * maximum of 5 becomes 5; the next call leaves it at 5.
	 */
	public final void applyUpgrade(int car, int stat) {
    byte next = (byte)(progressTable[car][stat] + 1);
    byte maxValue;
    switch (stat) {
    case 0:
      maxValue = (byte)maxTopSpeedLevels[car];
      break;
    case 1:
      maxValue = (byte)maxAccelLevels[car];
      break;
    case 2:
      maxValue = (byte)maxNitroLevels[car];
      break;
    case 3:
      maxValue = (byte)valueH[car];
      break;
    case 4:
      maxValue = (byte)valueJ[car];
      break;
    default:
      maxValue = 5;
    }
    if (next <= maxValue) {
      progressTable[car][stat] = next;
    }
    saveProgress();
  }

	public final void markHintUsed() {
		hintUsed = true;
		saveProgress();
	}

	public static byte getPickedCar() {
		return pickedCar;
	}

	public static void setPickedCar(byte level) {
		pickedCar = level;
	}

	/**
	 * Sums the star bytes of every event.
	 */
	public final int getTotalStars() {
		int total = 0;
		for (int i = 0; i < this.eventCount; i++) {
			total += eventStars[i];
		}
		return total;
	}

	/**
	 * Adds the stars of the group's header event, whose index equals group, to those of its
	 * members: a header with 1 star and members with 3, 2 and 0 give 6.
	 */
	public final int getTourStars(int group) {
		int total = eventStars[group];
		for (int k = 0; k < this.groupMembers[group].length; k++) {
			int member = this.groupMembers[group][k];
			total += eventStars[member];
		}
		return total;
	}

  /**
   * v[index] = max(v[index],value), then saves the progress record.
   */
  public final void awardStars(int index, byte value)
  {
    if (eventStars[index] < value)
    {
      eventStars[index] = value;
    }
    // The record is written even when the stars did not rise.
    saveProgress();
  }

  /**
   * @param index
   * @return eventStars[index]
   */
  public static byte getEventStars(int index)
  {
    return eventStars[index];
  }

	public final void setLapTime(int time) {
		this.lapTime = time;
	}

	public final byte[] getCarChoices() {
		return this.carChoices;
	}

	public final void setCarChoices(byte[] blob) {
		this.carChoices = blob;
	}

  /**
   * Loads the item table from archive entry 78; each entry is
   * {byte}{short id}{byte type}{int}.
   */
  private void loadItemTable()
  {
    try
    {
      InputStream is = this.archive.openStream(78);
      DataInputStream dis = new DataInputStream(is);
      // The stream is read twice: first for the count to size the arrays, then again from the
      // start, skipping that byte. Only the text ids and type bytes are kept; the other fields are
      // read to advance.
      this.trackCount = dis.readByte();
      dis.close();
      System.gc();
      
      byte[] ids = new byte[this.trackCount];
      short[] textIds = new short[this.trackCount];
      byte[] types = new byte[this.trackCount];
      int[] dummys = new int[this.trackCount];
      is = this.archive.openStream(78);
      dis = new DataInputStream(is);
      dis.readByte();
      for (int i = 0; i < this.trackCount; i++)
      {
        ids[i] = dis.readByte();
        textIds[i] = dis.readShort();
        types[i] = dis.readByte();
        dummys[i] = dis.readInt();
      }
      dis.close();
      this.trackNameIds = textIds;
      this.trackFlags = types;
    }
    catch (IOException e)
    {
    }
  }

	public final int getCurrentTrack() {
		return this.currentTrack;
	}

	public final short getTrackNameId() {
		return this.trackNameIds[this.currentTrack];
	}

	// Name text id of the track that event index runs on
	public final short getEventTrackNameId(int index) {
		return this.trackNameIds[this.eventTracks[index]];
	}

	public final byte getTrackFlags(int index) {
		return this.trackFlags[index];
	}

	/**
	 * Appends 17 cells, percent * 17 / 100 of them filled: 50 gives 8 bars and 9 braces. Above 100
	 * the filled count exceeds 17 and no braces follow.
	 */
	public static Buffer buildPips(int percent, Buffer buf) {
  	int filled = percent * 17 / 100;
  	for (int k = 0; k < filled; k++) {
		  buf.append(GameCanvas.barText);
  	}
  	for (int k = filled; k < 17; k++) {
		  buf.append(GameCanvas.braceText);
  	}
  	return buf;
  }

  /**
   * Entry 76 holds a count byte, then per entry four ints for the box, a count byte, and per point
   * three ints and a byte, each point stored as a four-int row. On an IOException both fields keep
   * their previous values.
   */
  private void loadMapTable()
  {
    try
    {
      InputStream is = this.archive.openStream(76);
      DataInputStream dis = new DataInputStream(is);
      
      byte trackNo = dis.readByte();
      int[][] frameBoxes = new int[trackNo][4];
      int[][][] frameData = new int[trackNo][][];
      
      for (byte i = 0; i < trackNo; i++)
      {
        frameBoxes[i][0] = dis.readInt();
        frameBoxes[i][1] = dis.readInt();
        frameBoxes[i][2] = dis.readInt();
        frameBoxes[i][3] = dis.readInt();
        byte dataNo = dis.readByte();
        frameData[i] = new int[dataNo][4];
        for (byte j = 0; j < dataNo; j++)
        {
          frameData[i][j][0] = dis.readInt();
          frameData[i][j][1] = dis.readInt();
          frameData[i][j][2] = dis.readInt();
          frameData[i][j][3] = dis.readByte();
        }
      }
      dis.close();
      this.roadModelBoxes = frameBoxes;
      this.roadModelPoints = frameData;
    }
    catch (IOException e) {
    	return;
    }
  }

	public final int[] getRoadModelBox(int index) {
		return this.roadModelBoxes[index];
	}

	public final int[][] getRoadModelPoints(int index) {
		return this.roadModelPoints[index];
	}

  /**
   * Archive entry 2 holds an unsigned count byte and one fixed-layout record per car; some fields
   * are read only to advance the stream. Each collision box's x corners (entries 0 and 2) and y
   * corners (1 and 3) pass through FixedMath.mul with different factors, cars 4, 5 and 6 using
   * another x factor; length and width are then the y and x spans of the scaled box. On any
   * exception the fields keep their previous values.
   */
  private void loadSpriteTable()
  {
    DataInputStream dis = null;
    try
    {
      InputStream is = this.archive.openStream(2);
      dis = new DataInputStream(is);
      
      int spriteNo = dis.readUnsignedByte();
      System.gc();
      
      byte[] spriteIds = new byte[spriteNo];
      short[] maxSpeeds = new short[spriteNo];
      short[] speedLevel = new short[spriteNo];
      int[] widths = new int[spriteNo];
      int[] heights = new int[spriteNo];
      short[] grips = new short[spriteNo];
      short[] weights = new short[spriteNo];
      short[][] feats = new short[spriteNo][];
      short[] typeIds = new short[spriteNo];
      short[] rates = new short[spriteNo];
      int[] prices = new int[spriteNo];
      int[][] collidorBoxes = new int[spriteNo][];
      int[] boxHeights = new int[spriteNo];
      int[] boxWidths = new int[spriteNo];
      int[] anims = new int[spriteNo];
      int[] visuals = new int[spriteNo];
      int[] avgSpeedUps = new int[spriteNo];
      int[] spurtPowers = new int[spriteNo];
      int[] spurtTimes = new int[spriteNo];
      int[] hitTimes = new int[spriteNo];
      int[] brakePowers = new int[spriteNo];
      int[] handlings = new int[spriteNo];
      int[] recoverTimes = new int[spriteNo];
      int[] speedPenaltys = new int[spriteNo];
      int[] avgSpeeds = new int[spriteNo];
      int[] visuals2 = new int[spriteNo];
      int[] ghostValues = new int[spriteNo];
      byte[] gearCounts = new byte[spriteNo];
      int[][] gearAccels = new int[spriteNo][];
      int[][] gearStarts = new int[spriteNo][];
      int[][] gearTops = new int[spriteNo][];

      for (int i = 0; i < spriteNo; i++)
      {
        spriteIds[i] = (byte)i;
        maxSpeeds[i] = dis.readShort();
        speedLevel[i] = dis.readShort();
        widths[i] = dis.readInt();
        heights[i] = dis.readInt();
        grips[i] = dis.readShort();
        weights[i] = dis.readShort();
        short[] carFeats = new short[11];
        for (int j = 0; j < 11; j++)
        {
          carFeats[j] = dis.readShort();
        }
        feats[i] = carFeats;
        typeIds[i] = dis.readShort();
        rates[i] = dis.readShort();
        prices[i] = dis.readInt();
        
        int[] box = new int[4];
        for (int j = 0; j < 4; j++)
        {
          if ((j == 0) || (j == 2))
          {
            if ((i == 4) || (i == 6) || (i == 5)) {
              box[j] = FixedMath.mul(dis.readInt(), 65536);
            } else {
              box[j] = FixedMath.mul(dis.readInt(), 85196);
            }
          }
          else {
            box[j] = FixedMath.mul(dis.readInt(), 131072);
          }
        }
        collidorBoxes[i] = box;
  			boxHeights[i] = (box[3] - box[1]);
        boxWidths[i] = (box[2] - box[0]);
        anims[i] = dis.readInt();
        visuals[i] = dis.readInt();
        avgSpeedUps[i] = dis.readInt();
        spurtPowers[i] = dis.readInt();
        spurtTimes[i] = dis.readInt();
        hitTimes[i] = dis.readInt();
        brakePowers[i] = dis.readInt();
        handlings[i] = dis.readInt();
        recoverTimes[i] = dis.readInt();
        speedPenaltys[i] = dis.readInt();
        avgSpeeds[i] = dis.readInt();
        visuals2[i] = (2 * dis.readInt());
        ghostValues[i] = dis.readInt();
  			byte gears = dis.readByte();
  			gearCounts[i] = gears;
  			gearAccels[i] = new int[gears];
  			gearStarts[i] = new int[gears];
  			gearTops[i] = new int[gears];
        // Gear tops are shifted left by 12; the first gear starts at 0 and each later gear's start
        // derives from the top of the gear below it.
        for (int j = 0; j < gears; j++)
        {
          gearAccels[i][j] = dis.readInt();
        	gearTops[i][j] = dis.readInt() << 12;
          if (j == 0)
          {
        		gearStarts[i][j] = 0;
        	} else {
        		gearStarts[i][j] = FixedMath.mul(gearTops[i][(j - 1)], 54613);
        	}
        }
      }
      dis.close();
      this.carNameIds = speedLevel;
      this.xFix = widths;
      this.yFix = heights;
      this.rearImageIds = grips;
      this.frontImageIds = weights;
      this.poseAnimIds = feats;
      this.carFlags = prices;
      this.collisionBoxes = collidorBoxes;
      this.carLengths = boxHeights;
      this.carWidths = boxWidths;
      this.baseTopSpeedLevels = anims;
      this.maxTopSpeedLevels = visuals;
      this.baseAccelLevels = avgSpeedUps;
      this.maxAccelLevels = spurtPowers;
      this.baseNitroLevels = spurtTimes;
      this.maxNitroLevels = hitTimes;
      this.valueG = brakePowers;
      this.valueH = handlings;
      this.valueI = recoverTimes;
      this.valueJ = speedPenaltys;
      this.aiDriftDecays = ghostValues;
      this.gearCounts = gearCounts;
      this.gearAccels = gearAccels;
      this.gearStarts = gearStarts;
      this.gearTops = gearTops;
    }
    catch (Exception e) {
    	return;
    }
  }

  /**
   * Reward types 0 to 4 map to text ids 274 to 278; other values give -1.
   */
  private static int getRewardTextId(int index) {
		switch (index) {
		case 0:
			return 274;
		case 1:
			return 275;
		case 2:
			return 276;
		case 3:
			return 277;
		case 4:
			return 278;
		}
		return -1;
	}

	/**
	 * A negative index is clamped to 0.
	 */
	public final short getCarNameId(int index) {
		if (index < 0) {
			index = 0;
		}
		return this.carNameIds[index];
	}

	/**
	 * Bit 8 of the car's flag word marks it as collectible for reshuffle.
	 */
	private boolean isCollectible(int index) {
		if ((this.carFlags[index] & 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The index wraps before it is used, so any number of calls stays inside shuffleTable.
	 */
	public final int nextShuffled() {
		this.shuffleIndex %= shuffleTable.length;
		return shuffleTable[(this.shuffleIndex++)];
	}

	// A random collectible car (flag bit 8): reshuffles, then takes the first of the shuffle
	public static byte random() {
		// Uses the singleton, so init must have run.
		instance.reshuffle();
		return (byte) instance.nextShuffled();
	}

	public static int[] getShuffleTable() {
		return shuffleTable;
	}

  /**
   * Collects the indices of collectible cars, shuffles them with 128 random swaps and copies the
   * first shuffleTable.length of them into shuffleTable; there must be at least that many
   * collectible cars.
   */
  public final void reshuffle()
  {
    int carCount = this.carNameIds.length;
    int count = 0;
    for (int k = 0; k < carCount; k++) {
      if (isCollectible(k)) {
        count++;
      }
    }
    int[] cars = new int[count];
    int pos = 0;
    for (int n = 0; n < carCount; n++) {
      if (isCollectible(n))
      {
        cars[pos] = n;
        pos++;
      }
    }
    for (int p = 0; p < 128; p++) {
      int q = randomRange(0, cars.length - 1);
      int r = randomRange(0, cars.length - 1);
      if (q != r)
      {
        int s = cars[q];
        cars[q] = cars[r];
        cars[r] = s;
      }
    }
    for (int n = 0; n < shuffleTable.length; n++) {
      shuffleTable[n] = cars[n];
    }
  }

	public final short getRearImageId(int index) {
		return this.rearImageIds[index];
	}

	public final short getFrontImageId(int index) {
		return this.frontImageIds[index];
	}

	public final short[] getPoseAnimIds(int index) {
		return this.poseAnimIds[index];
	}

	/**
	 * Widening to long before the shift keeps the 20-bit shift from overflowing int.
	 */
	public final long getFixedX(int index) {
		return (long) this.xFix[index] << 20;
	}

	public final long getFixedY(int index) {
		return (long) this.yFix[index] << 20;
	}

	public final int[] getCollisionBox(int index) {
		return this.collisionBoxes[index];
	}

	public final int getCarWidth(int index) {
		return this.carWidths[index];
	}

	public final int getCarLength(int index) {
		return this.carLengths[index];
	}

	public final int getBaseAccelLevel(int index) {
		return this.baseAccelLevels[index];
	}

	public final int getBaseNitroLevel(int index) {
		return this.baseNitroLevels[index];
	}

	public final int getValueI(int index) {
		return this.valueI[index];
	}

	public final int getValueG(int index) {
		return this.valueG[index];
	}

	public static int getAccelLevel(int index) {
		return progressTable[index][1];
	}

	public static int getNitroLevel(int index) {
		return progressTable[index][2];
	}

	public static int getProgressE(int index) {
		return progressTable[index][4];
	}

	public static int getProgressD(int index) {
		return progressTable[index][3];
	}

	public final byte getGearCount() {
		return this.gearCounts[this.selectedCar];
	}

	public final byte getGearCountAt(int index) {
		return this.gearCounts[index];
	}

	public final int getGearTop(int car, byte gear) {
		return this.gearTops[car][gear];
	}

	/**
	 * Levels in valueI are 1-based: level 1 reads easingSteps[0].
	 */
	public final int getBaseSteerFactor() {
	  int i = this.selectedCar;
		i = this.valueI[i];
		return LookupTables.easingSteps[(i - 1)];
	}

  /**
   * Entry 68, read twice like the item table: per track a short resource id, a theme byte, a short
   * music id and an int lap length.
   */
  private void loadLevelTable()
  {
    try
    {
      InputStream is = this.archive.openStream(68);
      DataInputStream dis = new DataInputStream(is);
      
      byte lvlNo = dis.readByte();
      dis.close();
      System.gc();
      
      this.trackResourceIds = new short[lvlNo];
      this.trackThemes = new short[lvlNo];
      this.trackMusicIds = new short[lvlNo];
      this.trackLapLengths = new int[lvlNo];
      
      is = this.archive.openStream(68);
      dis = new DataInputStream(is);
      
      lvlNo = dis.readByte();
      for (int i = 0; i < lvlNo; i++)
      {
        this.trackResourceIds[i] = dis.readShort();
        this.trackThemes[i] = dis.readByte();
        this.trackMusicIds[i] = dis.readShort();
        this.trackLapLengths[i] = dis.readInt();
      }
      dis.close();
    }
    catch (Exception e) {
    	return;
    }
  }

	public final int getTrackTheme(int index) {
		return this.trackThemes[index];
	}

	public final int getTrackLapLength(int index) {
		return this.trackLapLengths[index];
	}

	public final int getSelectedCar() {
		return this.selectedCar;
	}

	public final void setSelectedCar(int index) {
		this.selectedCar = index;
	}

  /**
   * Entry 42, read twice, its count also becoming eventCount. Each event has fixed fields followed
   * by five counted lists: opponents (kind byte, car short, speed-class byte, delay byte), allowed
   * cars (shorts kept as bytes), checkpoint times, rewards (car short, unsigned type byte) and
   * items (frame byte, id short, spare byte).
   */
  private void loadTrackTable()
  {
    try
    {
      InputStream is = this.archive.openStream(42);
      DataInputStream dis = new DataInputStream(is);
      
      byte count = dis.readByte();
      this.eventCount = count;
      dis.close();
      System.gc();
      
      this.eventModes = new byte[count];
      this.eventTracks = new byte[count];
      this.eventThemes = new byte[count];
      this.requiredProgress = new int[count];
      this.rates = new int[count];
      this.limits = new int[count];
      this.takedownGoals = new int[count];
      this.lapCounts = new byte[count];
      this.trafficLevels = new byte[count];
      this.aiLevels = new byte[count];
      this.flags = new byte[count];
      this.timers = new int[count];
      this.opponentCars = new int[count][];
      this.opponentKinds = new byte[count][];
      this.opponentSpeedClasses = new byte[count][];
      this.opponentDelays = new byte[count][];
      this.eventItemIds = new int[count][];
      this.eventItemFrames = new byte[count][];
      this.eventItemSpares = new byte[count][];
      this.allowedCars = new byte[count][];
      this.checkpointTimes = new int[count][];
      this.rewardCars = new int[count][];
      this.rewardTypes = new byte[count][];
      this.linkModes = new int[count];
      this.opponentFirstStarts = new int[count];
      this.opponentLastStarts = new int[count];
      this.groupSize = new int[count];
      this.groupMembers = new byte[count][];
      this.distinctModeEvents = new byte[count][];
      this.carChoiceModes = new int[count];
      this.prerequisites = new int[count];
      this.ownerGroups = new int[count];
      
      is = this.archive.openStream(42);
      dis = new DataInputStream(is);
      
      dis.readByte();
      for (int i = 0; i < count; i++)
      {
        this.eventModes[i] = dis.readByte();
        this.eventTracks[i] = (byte)dis.readShort();
        this.eventThemes[i] = dis.readByte();
        this.requiredProgress[i] = dis.readInt();
        this.rates[i] = dis.readInt();
        this.limits[i] = dis.readInt();
        this.takedownGoals[i] = dis.readInt();
        this.lapCounts[i] = dis.readByte();
        this.trafficLevels[i] = dis.readByte();
        this.aiLevels[i] = dis.readByte();
        this.flags[i] = dis.readByte();
  			this.timers[i] = dis.readInt();
  			this.linkModes[i] = dis.readInt();
  			this.groupSize[i] = dis.readInt();
        this.opponentFirstStarts[i] = dis.readInt();
        this.opponentLastStarts[i] = dis.readInt();
        this.carChoiceModes[i] = dis.read();
  			this.prerequisites[i] = dis.readShort();
  			this.ownerGroups[i] = dis.readShort();
  			byte curvesNo = dis.readByte();
        this.opponentCars[i] = new int[curvesNo];
        this.opponentKinds[i] = new byte[curvesNo];
        this.opponentSpeedClasses[i] = new byte[curvesNo];
        this.opponentDelays[i] = new byte[curvesNo];
        for (int j = 0; j < curvesNo; j++)
        {
          this.opponentKinds[i][j] = dis.readByte();
          this.opponentCars[i][j] = dis.readShort();
          this.opponentSpeedClasses[i][j] = dis.readByte();
          this.opponentDelays[i][j] = dis.readByte();
        }
        byte subsetsNo = dis.readByte();
        this.allowedCars[i] = new byte[subsetsNo];
        for (int j = 0; j < subsetsNo; j++)
        {
          this.allowedCars[i][j] = (byte)dis.readShort();
        }
        byte choicesNo = dis.readByte();
        this.checkpointTimes[i] = new int[choicesNo];
        for (int j = 0; j < choicesNo; j++)
        {
          this.checkpointTimes[i][j] = dis.readInt();
        }
        byte lvlNo = dis.readByte();
  			// rewardCount accumulates the rewards of all events.
  			this.rewardCount += lvlNo;
        this.rewardCars[i] = new int[lvlNo];
        this.rewardTypes[i] = new byte[lvlNo];
        for (int j = 0; j < lvlNo; j++)
        {
          this.rewardCars[i][j] = dis.readShort();
          this.rewardTypes[i][j] = (byte)dis.read();
        }
        byte cfgNo = dis.readByte();
        this.eventItemIds[i] = new int[cfgNo];
        this.eventItemFrames[i] = new byte[cfgNo];
        this.eventItemSpares[i] = new byte[cfgNo];
        for (int j = 0; j < cfgNo; j++)
        {
          this.eventItemFrames[i][j] = dis.readByte();
  				this.eventItemIds[i][j] = dis.readShort();
  				this.eventItemSpares[i][j] = dis.readByte();
        }
      }
      dis.close();
    }
    catch (Exception e) {
    	return;
    }
  }

	/**
	 * Events 0 to 6 are group headers; group i's members are the consecutive events starting at 7
	 * plus the sizes of the groups before it. With sizes 3 and 4 for groups 0 and 1, group 0 owns
	 * events 7 to 9 and group 1 events 10 to 13.
	 */
	private void buildSlotTable() {
		for (int i = 0; i < 7; i++) {
			int start = 7;
			for (int j = 0; j < i; j++)
				start += groupSize[j];
			int count = this.groupSize[i];
			int uniqueCount = i == 6 ? 0 : 1;
			this.groupMembers[i] = new byte[count];
			for (int j = 0; j < count; j++) {
				int idx = start + j;
				this.groupMembers[i][j] = (byte)idx;
				boolean isNew = true;
				for (int k = 0; k < j; k++)
					if ((this.eventModes[i] != this.eventModes[idx]) &&
							(this.eventModes[this.groupMembers[i][k]] != this.eventModes[idx])) continue;
					else {
						isNew = false;
						break;
					}
				if (isNew) {
					uniqueCount++;
				}
			}
			// distinctModeEvents lists the header (except for group 6) followed by each member
			// whose event mode is not yet in the list, in member order.
			this.distinctModeEvents[i] = new byte[uniqueCount];
			int pos = 0;
			if (i != 6) {
				this.distinctModeEvents[i][0] = (byte)i;
				pos++;
			}
			for (int j = 0; j < count; j++) {
				int idx = start + j;
				boolean isUnique = true;
				for (int k = 0; k < pos; k++)
					if (this.eventModes[this.distinctModeEvents[i][k]] == this.eventModes[idx]) {
						isUnique = false;
						break;
					}
				if (isUnique) {
					this.distinctModeEvents[i][(pos++)] = (byte)idx;
				}
			}
		}
	}

	public final byte getThemeOf(int index) {
		return this.eventThemes[index];
	}

	public static int getTourNumberTextId(int index) {
		return LookupTables.tourNumberTextIds[index];
	}

	public static int getTourNameTextId(int index) {
		return LookupTables.tourNameTextIds[index];
	}

	public final byte getEventModeAt(int index) {
		return this.eventModes[index];
	}

	public static short getModeIntroEffect(int index) {
		switch (index) {
		case 0:
			return 0;
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 3;
		case 4:
			return 5;
		case 5:
			return 6;
		}
		return -1;
	}

  /**
   * Text 24 is the fallback id for modes without a name, here and in the other lookups.
   */
  public static short getModeNameTextId(int id)
  {
    switch (id)
    {
    case 0:
      return 183;
    case 1:
      return 185;
    case 2:
      return 186;
    case 3:
      return 187;
    case 4:
      return 189;
    case 6:
    case 7:
      return 187;
    }
    return 24;
  }

  public static short getModeShortNameTextId(int id)
  {
    switch (id)
    {
    case 0:
    	return 139;
    case 1:
      return 140;
    case 2:
      return 141;
    case 4:
      return 142;
    case 6:
    case 7:
      return 143;
    case 3:
      return 143;
    }
    return 24;
  }

	public static int identity(int value) {
		return value;
	}

	/**
	 * The start positions are stored 1-based; these return them 0-based.
	 */
	public final int getSpanMinusA(int index) {
		return this.opponentFirstStarts[index] - 1;
	}

	public final int getSpanMinusB(int index) {
		return this.opponentLastStarts[index] - 1;
	}

	public final int getGroupSize(int group) {
		return this.groupSize[group];
	}

	/**
	 * Indices 7 and above are not groups and give -1.
	 */
	public final int getGroupMember(int group, int member) {
		if (group < 7) {
			return this.groupMembers[group][member];
		}
		return -1;
	}

	public final int getDistinctModeEvent(int group, int pos) {
		if (group < 7) {
			return this.distinctModeEvents[group][pos];
		}
		return -1;
	}

	public final int getDistinctModeCount(int group) {
		if (group < 7) {
			return this.distinctModeEvents[group].length;
		}
		return 0;
	}

	public final int getOwnerGroupOf(int index) {
		return this.ownerGroups[index];
	}

	public final byte getEventMode() {
		byte b = this.currentEvent;
		b = this.eventModes[b];
		return b;
	}

	public final int getRequiredProgress() {
		return this.requiredProgress[this.currentEvent];
	}

	public final int getRequiredProgress(int index) {
		return this.requiredProgress[index];
	}

	// Career completion in percent: the stars (medals) won over the stars of all events
	public final int getCareerPercent() {
		int max = getMaxStars();
		if (max <= 0) {
			return 0;
		}
		// Integer division rounds down: 40 stars of 63 give 4000 / 63 = 63.
		return getTotalStars() * 100 / max;
	}

	// Stars of the whole career: three (gold) per event
	public final int getMaxStars() {
		return 3 * this.eventCount;
	}

	// True once an event of the career has been won (main menu 7 with its extra item, else 9)
	public final boolean hasWonEvent() {
		return this.wonEventMask != 0;
	}

	// Career map paging over the seven groups, stopping at the ends
	public final int getNextGroup(int page) {
		if (page + 1 < 7) {
			return page + 1;
		}
		return page;
	}

	public final int getPrevGroup(int page) {
		if (page > 0) {
			return page - 1;
		}
		return page;
	}

	public final int getRate() {
		return this.rates[this.currentEvent];
	}

	public final int getLimit() {
		return this.limits[this.currentEvent];
	}

	public final int getTakedownGoal() {
		return this.takedownGoals[this.currentEvent];
	}

	public final int getTotalLaps() {
		return this.lapCounts[this.currentEvent];
	}

	public final int getTrafficLevel() {
		return this.trafficLevels[this.currentEvent];
	}

	public final int getAiLevel() {
		return this.aiLevels[this.currentEvent];
	}

	public final int getTimer() {
		return this.timers[this.currentEvent];
	}

	public final int getCarChoiceMode() {
		return this.carChoiceModes[this.currentEvent];
	}

	/**
	 * Mode 0 returns the event's list itself, mode 1 a new array with the selected car first, and
	 * any other mode null.
	 */
	public final byte[] getAllowedCars() {
		byte b = this.currentEvent;
		if (this.carChoiceModes[b] == 0) {
			return this.allowedCars[b];
		}

		if (this.carChoiceModes[b] == 1) {
			byte[] withIndex = new byte[this.allowedCars[b].length + 1];
			withIndex[0] = (byte)this.selectedCar;
			System.arraycopy(this.allowedCars[b], 0, withIndex, 1, this.allowedCars[b].length);
			return withIndex;
		}

		return null;
	}

	public final int[] getCheckpointTimes() {
		return this.checkpointTimes[this.currentEvent];
	}

	public final int[] getOpponentCars() {
		return this.opponentCars[this.currentEvent];
	}

	public final byte[] getOpponentKinds() {
		return this.opponentKinds[this.currentEvent];
	}

	public final byte[] getOpponentSpeedClasses() {
		return this.opponentSpeedClasses[this.currentEvent];
	}

	public final byte[] getOpponentDelays() {
		return this.opponentDelays[this.currentEvent];
	}

	public final void applyIds() {
		copyArray(this.opponentCars[this.currentEvent]);
	}

	public final int[] getEventItemIds() {
		return this.eventItemIds[this.currentEvent];
	}

	public final byte[] getEventItemFrames() {
		return this.eventItemFrames[this.currentEvent];
	}

	/**
	 * setSelectedCar must be called before this, since refreshSelection derives the handling
	 * values from the selected car.
	 */
	public final void setState(int type, int event) {
		this.gameType = type;
		this.currentEvent = (byte)event;
		refreshSelection();
	}

  /**
   * Copies the selected car's gear tables and derives its handling: career events (gameType 3) use
   * the upgrade levels in progressTable, other events the car's base levels, and levels are
   * 1-based indices into the LookupTables arrays. Each gear's acceleration is scaled by the blend
   * value and its top by the ramp value; carStarts refers to the loaded array itself.
   */
  public final void refreshSelection()
  {
    int i = this.selectedCar;
    this.aiDriftDecay = this.aiDriftDecays[i];
    i = this.selectedCar;
    this.carStarts = this.gearStarts[i];
    i = this.selectedCar;
    this.carAccels = copyArray(this.gearAccels[i]);
    i = this.selectedCar;
    this.carTops = copyArray(this.gearTops[i]);
    int blend;
    int ramp;
    if (isCareerEvent())
    {
      // Column 2 drives accelFactor, column 4 steering, lateral speed, braking and drift, column 1
      // the blend, column 0 the ramp and column 3 the nitro drain.
      this.accelFactor = LookupTables.growthTable[progressAt(2)];
      this.steerFactor = LookupTables.easingSteps[progressAt(4)];
      this.lateralSpeed = LookupTables.scaleTable[progressAt(4)];
      this.brakeFactor = LookupTables.scaleSteps[progressAt(4)];
      this.driftDecay = LookupTables.decayTable[progressAt(4)];
      blend = LookupTables.blendTable[progressAt(1)];
      ramp = LookupTables.rampTable[progressAt(0)];
      byte gears = getGearCount();
      for (byte j = 0; j < gears; j = (byte)(j + 1))
      {
        this.carAccels[j] = FixedMath.mul(this.carAccels[j], blend);
        this.carTops[j] = FixedMath.mul(this.carTops[j], ramp);
      }
      this.nitroDrain = LookupTables.sizeSteps[progressAt(3)];
      return;
    }
    this.accelFactor = LookupTables.growthTable[(baseNitroLevels[selectedCar] - 1)];
    this.steerFactor = getBaseSteerFactor();
    this.lateralSpeed = LookupTables.scaleTable[(valueI[selectedCar] - 1)];
    this.brakeFactor = LookupTables.scaleSteps[(valueI[selectedCar] - 1)];
    this.driftDecay = LookupTables.decayTable[(valueI[selectedCar] - 1)];
    
    blend = LookupTables.blendTable[(baseAccelLevels[selectedCar] - 1)];
    ramp = LookupTables.rampTable[(baseTopSpeedLevels[selectedCar] - 1)];
    
    byte gears = getGearCount();
    for (byte j = 0; j < gears; j = (byte)(j + 1))
    {
      this.carAccels[j] = FixedMath.mul(this.carAccels[j], blend);
      this.carTops[j] = FixedMath.mul(this.carTops[j], ramp);
    }
    this.nitroDrain = LookupTables.sizeSteps[(valueG[selectedCar] - 1)];
  }

	public final int getNitroDrain() {
		return this.nitroDrain;
	}

	public final int getDriftDecay() {
		return this.driftDecay;
	}

	public final int getLateralSpeed() {
		return this.lateralSpeed;
	}

	public final int getAiDriftDecay() {
		return this.aiDriftDecay;
	}

	public final int[] getCarAccels() {
		return this.carAccels;
	}

	public final int[] getCarStarts() {
		return this.carStarts;
	}

	public final int[] getCarTops() {
		return this.carTops;
	}

	public final int getAccelFactor() {
		return this.accelFactor;
	}

	public final int getSteerFactor() {
		return this.steerFactor;
	}

	public final int getBrakeFactor() {
		return this.brakeFactor;
	}

	/**
	 * Turns the selected car's 1-based level into an index; a level of 0 would yield -1.
	 */
	private int progressAt(int stat) {
		int i = this.selectedCar;
		i = progressTable[i][stat] - 1;
		return i;
	}

  /**
   * A level of 0 or less returns 65536 instead of reading rampTable.
   */
  public static int getTopSpeedFactor(int unused, int car) {
    int j;
    if ((j = progressTable[car][0] - 1) >= 0) {
      return LookupTables.rampTable[j];
    }
    return 65536;
  }

	public static int getCoinTotal() {
		return coinTotal;
	}

	/**
	 * coinTotal is a byte and wraps: 120 plus 10 gives -126.
	 */
	public static void addCoins(int amount) {
		coinTotal = (byte)(coinTotal + amount);
	}

	public final int getRewardCount() {
		return this.rewardCount;
	}

	public final boolean isCareerEvent() {
		if (this.gameType == 3) {
			return true;
		}
		return false;
	}

	public final int getGameType() {
		return this.gameType;
	}

	public final boolean isRaceMode() {
		if (this.gameType == 1) {
			return true;
		}
		return false;
	}

	public final byte getCurrentEvent() {
		return this.currentEvent;
	}

	/**
	 * Events 0 to 6 are the group headers, as buildSlotTable lays them out.
	 */
	public final boolean isTourHeader() {
		if (this.currentEvent < 7) {
			return true;
		}
		return false;
	}

	/**
	 * A header is its own group; other events name their group in ownerGroups.
	 */
	public final byte getCurrentGroup() {
		byte b;
		if (this.currentEvent >= 7) {
			b = this.currentEvent;
			b = (byte)this.ownerGroups[b];
		} else {
			b = this.currentEvent;
		}
		return b;
	}

	/**
	 * Selects the event's track and stops music if it is playing before the HUD queues the next
	 * screen.
	 */
	public final void startEvent(int index) {
		this.currentTrack = this.eventTracks[index];
		stopMusicIf(false);
		this.hud.queueScreen(1, 26);
	}

  public static void playTone(Synth synth, int id, int vol)
  {
    synth.play(id, 0, vol, 0);
  }
  
  public static void playToneAlt(Synth synth, int id, int vol)
  {
    synth.playShort(id, 0, vol);
  }
  
  public static void playToneWithArgs(Synth synth, int first, int last, int volume)
  {
    synth.playRange(first, last, volume);
  }
  
  public static void playTones(Synth synth, int[] pairs)
  {
    synth.playSequence(pairs);
  }

	/**
	 * Each event owns one bit of an int, so slots 0 to 31 map to distinct bits; a negative slot is
	 * ignored. Events open now but not open at the last check are recorded in newlyOpened and
	 * marked known, and a newly opened header also becomes GameScreen2.openedGroup, the last one
	 * winning. When none opens, newlyOpened keeps its previous value until clearNewlyOpened.
	 */
	public final void markEventWon(int slotId) {
		if (slotId >= 0) {
			this.wonEventMask |= 1 << slotId;
			int count = 0;
			for (int i = 0; i < eventCount; i++)
				if ((!knownOpen[i]) && (isEventOpen(i))) {
					count++;
				}
			if (count > 0) {
				newlyOpened = new int[count];
				count = 0;
				for (int i = 0; i < eventCount; i++)
					if ((!knownOpen[i]) && (isEventOpen(i))) {
						knownOpen[i] = true;
						newlyOpened[(count++)] = i;
						boolean isEnemy = i < 7;

						if (isEnemy)
							GameScreen2.openedGroup = i;
					}
			}
		}
	}

	public final boolean isEventWon(int slot) {
		if ((this.wonEventMask & 1 << slot) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * -1 once every event is won.
	 */
	public final int firstUnwonEvent() {
		for (int i = 0; i < this.eventCount; i++) {
			if (!isEventWon(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 while cheat 0 is on or for an index outside 0 to 6.
	 */
	public final byte getByteCode(int index) {
		if (cheatOn[0]) {
			return -1;
		}
		if ((index >= 7) || (index < 0)) {
			return -1;
		}
		return LookupTables.byteCodes[index];
	}

	public final boolean isCompletionShown() {
		return this.completionShown;
	}

	public final void markCompletionShown() {
		this.completionShown = true;
	}

  /**
   * Return whether this slot was activated/unlocked.
   */
  public final boolean isEventOpen(int index)
  {
    if (cheatOn[0])
    {
      return true;
    }
    int slotNeeded;
    // -1 means no prerequisite; otherwise the event opens once that event is won.
    if ((slotNeeded = this.prerequisites[index]) != -1)
    {
      if (!isEventWon(slotNeeded))
      {
        return false;
      }
    }
    return true;
  }

	/**
	 * Snapshot that markEventWon compares against to find events opened since.
	 */
	private void refreshEnabledSlots() {
		this.knownOpen = new boolean[this.eventCount];
		for (int i = 0; i < this.eventCount; i++)
			this.knownOpen[i] = isEventOpen(i);
	}

	public final int[] getNewlyOpened() {
		return this.newlyOpened;
	}

	public final void clearNewlyOpened() {
		this.newlyOpened = null;
	}

	/**
	 * Unknown ids give a new placeholder buffer "XXX".
	 */
	public final Buffer getTitleText(int id) {
		switch (id) {
		default:
			return new Buffer("XXX");
		case 17:
			return this.textStore.getText(66);
		case 18:
			return this.textStore.getText(69);
		}
	}

  /**
   * Some cases append to buf and return it, others return a text-store buffer or a new one and
   * leave buf alone, so callers must use the returned buffer; unknown ids and unhandled modes end
   * in a new "XXX" buffer.
   */
  public final Buffer getLabelText(int labelId, Buffer buf)
  {
    Buffer text;
    byte event;
    switch (labelId) {
    default:
      break;
    case 26:
    case 29:
    case 30:
    case 31:
      buf.appendString(" ");
      return buf;
    case 15:
      buf.append(this.textStore.getText(227));
      return buf;
    case 16:
      buf.append(this.textStore.getText(226));
      return buf;
    case 1:
      // Label 1 names the music mode from modeCycle, label 2 the sound setting.
      switch (this.modeCycle) {
      default: 
      case 0: 
        text = this.textStore.getText(9);
        break;
      case 1: 
        text = this.textStore.getText(14);
        break;
      case 2: 
        text = this.textStore.getText(15);
      }
      return text;
    case 2:
      text = (soundOn) ? 
        textStore.getText(10) : 
        textStore.getText(9);
      
      return text;
    case 39:
      if (isTourHeader()) {
        buf.appendString(" ");
      } else {
        // Reward lines read GameScreen3.rewardSlot for the first reward; the second reward's lines
        // appear only when the event has more than one reward car and GameScreen3.rewardsEarned
        // exceeds 1.
        buf.append(this.textStore.getText(getRewardTextId(this.rewardTypes[this.currentEvent][GameScreen3.rewardSlot])));
      }
      return buf;
    case 40:
      if (isTourHeader()) {
        buf.appendString(" ");
      } else if (this.rewardCars[this.currentEvent].length > 1) {
        if (GameScreen3.rewardsEarned > 1) {
          buf.append(this.textStore.getText(getRewardTextId(this.rewardTypes[this.currentEvent][1])));
        } else {
          buf.appendString(" ");
        }
      } else {
        buf.appendString(" ");
      }
      return buf;
    case 41:
      buf.append(plusText);
      return buf;
    case 42:
      if (isTourHeader()) {
        buf.append(this.textStore.getText(202));
      } else {
        buf.appendString(" ");
      }
      return buf;
    case 43:
      if (isTourHeader()) {
        buf.appendString(" ");
      } else if (this.rewardCars[this.currentEvent].length > 0) {
        buf.append(this.textStore.getText(236));
      } else {
        buf.appendString(" ");
      }
      return buf;
    case 44:
      if (isTourHeader()) {
        buf.appendString(" ");
      } else if (this.rewardCars[this.currentEvent].length > 1) {
        if (GameScreen3.rewardsEarned > 1) {
          buf.append(this.textStore.getText(236));
        } else {
          buf.appendString(" ");
        }
      } else {
        buf.appendString(" ");
      }
      return buf;
    case 51:
      if (isTourHeader()) {
        buf.append(this.textStore.getText(LookupTables.groupTextIds[this.currentEvent]));
      } else {
        buf.appendString(" ");
      }
      return buf;
    case 52:
      if (isTourHeader()) {
        buf.appendString(" ");
      } else {
        buf.append(this.textStore.getText(getCarNameId(this.rewardCars[this.currentEvent][GameScreen3.rewardSlot])));
      }
      return buf;
    case 53:
      if (isTourHeader()) {
        buf.appendString(" ");
      } else if (this.rewardCars[this.currentEvent].length > 1) {
        if (GameScreen3.rewardsEarned > 1) {
          buf.append(this.textStore.getText(getCarNameId(this.rewardCars[this.currentEvent][1])));
        } else {
          buf.appendString(" ");
        }
      } else {
        buf.appendString(" ");
      }
      return buf;
    case 64:
      {
        // Help pages show two lines each, idx and idx + 1. In a GameScreen3 the first two pages
        // (idx below 4) are shared and the third comes from the pair at 4 + 2 * gameMode, so
        // gameMode 1 on page 2 shows entries 6 and 7; mode 6 has no third page. Elsewhere pages
        // walk keyCodesA, and an index past its end shows text 24.
        int idx = helpPage << 1;
        int textId;
        if (this.currentScreen instanceof GameScreen3) {
          if (GameScreen3.gameMode != 6) {
            textId = idx < 4 ? LookupTables.keyCodesB[idx] : LookupTables.keyCodesB[4 + (GameScreen3.gameMode << 1)];
          } else if (idx < 4) {
            textId = LookupTables.keyCodesB[idx];
          } else {
            textId = 24;
          }
        } else if (idx < LookupTables.keyCodesA.length) {
          textId = LookupTables.keyCodesA[idx];
        } else {
          textId = 24;
        }
        return buf.append(this.textStore.getText(textId));
      }
    case 65:
      {
        int idx = (helpPage << 1) + 1;
        int textId;
        if (this.currentScreen instanceof GameScreen3) {
          if (GameScreen3.gameMode != 6) {
            textId = idx <= 4 ? LookupTables.keyCodesB[idx] : LookupTables.keyCodesB[4 + (GameScreen3.gameMode << 1) + 1];
          } else if (idx <= 4) {
            textId = LookupTables.keyCodesB[idx];
          } else {
            textId = 24;
          }
        } else if (idx < LookupTables.keyCodesA.length) {
          textId = LookupTables.keyCodesA[idx];
        } else {
          textId = 24;
        }
        return buf.append(this.textStore.getText(textId));
      }
    case 66:
      // The last about page is a template into which the MIDlet-Version application property is
      // formatted.
      if (GameCanvas.aboutPage == menuModes.length - 1) {
        Buffer template = ResourceLoader.loadString(menuModes[aboutPage], null);
        text = template.format(new Buffer[] { new Buffer(instance.app.getAppProperty("MIDlet-Version")) });
      } else {
        text = ResourceLoader.loadString(menuModes[GameCanvas.aboutPage], null);
      }
      return text;
    case 67:
      return ResourceLoader.loadString(8, null);
    case 55:
    case 56:
    case 57:
    case 58:
    case 59:
      // Labels 55 to 59 show medals: 55 for the group header, 56 to 59 for members 0 to 3, blank
      // for members the group does not have. On a header event whose group is not yet won they
      // stay blank.
      if ((isTourHeader()) && (!this.isEventWon(getCurrentGroup())))
        buf.appendString(" ");
      else {
        event = getCurrentGroup();
        int n = this.groupSize[event];
        if (labelId == 55) {
          appendMedals(eventStars[event], buf);
        } else if (n > labelId - 56) {
          int j = getGroupMember(event, labelId - 56);
          appendMedals(eventStars[j], buf);
        } else {
          buf.appendString(" ");
        }
      }
      return buf;
    case 69:
      // Page counters read as current/total, with the page shown 1-based.
      return buf.appendString(new StringBuffer().append(GameCanvas.aboutPage + 1).append("/").append(menuModes.length).toString());

    case 23:
      return this.textStore.getText(45);
    case 4:
      return buf.appendString(new StringBuffer().append(GameCanvas.helpPage + 1).append("/").append(getHelpPageCount()).toString());
    case 7:
      if (isCareerEvent()) {
        // In career events the medals shown are scoreC + scoreB, with appendMedals' rules for 0
        // and values above 3.
        appendMedals((byte)(scoreC + scoreB), buf);
      }
      return buf;
    case 27:
      event = this.currentEvent;
      switch (this.eventModes[event]) {
      case 1: 
        buf.append(this.textStore.getText(214));
        return buf;
      case 6: 
        buf.appendString(" ");
        return buf;
      case 0: 
      case 2: 
      case 3: 
      case 4: 
      case 7: 
        buf.append(this.textStore.getText(194));
        return buf;
      default:
        break;
      }
      break;
    case 6:
      return this.textStore.getText(getModeNameTextId(this.eventModes[this.currentEvent]));
    case 28:
      event = this.currentEvent;
      
      switch (this.eventModes[event]) {
      default: 
        buf.appendString(" ");
        return buf;
      case 6: 
        buf.appendString(" ");
        return buf;
      case 1: 
        buf.append(GameScreen3.bestTimes[0]);
        return buf;
      case 0: 
      case 2: 
      case 3: 
      case 4: 
      case 7: 
        {
          // Formats lapTime in milliseconds as [hh:]mm, text 2, ss, text 4, tenths, with two-digit
          // padding; -1 shows text 6. This case clears buf first. 83450 ms gives minutes 1,
          // seconds 23 and tenths 4, so "01" + text 2 + "23" + text 4 + "4".
          int time = this.lapTime;
          if (time == -1) {
            buf.append(this.textStore.getText(6));
          } else {
            boolean negative = false;
            if (time < 0) {
              time = -time;
              negative = true;
            }
            int seconds = time / 1000;
            int minutes = seconds / 60;
            int hours = minutes / 60;
            int millis = time % 1000;
            seconds %= 60;
            minutes %= 60;
            int tenths = millis / 100;
            Buffer digits = this.textStore.nextBuffer();
            buf.setLength(0);
            if (negative) {
              buf.setCharAt(0, '-');
              buf.setLength(1);
            }
            if (hours > 0) {
              appendInt(hours, false, digits);
              if (digits.length() == 1) {
                buf.setCharAt(buf.length(), '0');
                buf.setLength(buf.length() + 1);
              }
              buf.append(digits);
              buf.setCharAt(buf.length(), ':');
              buf.setLength(buf.length() + 1);
            }
            appendInt(minutes, false, digits);
            if (digits.length() == 1) {
              buf.setCharAt(buf.length(), '0');
              buf.setLength(buf.length() + 1);
            }
            buf.append(digits);
            
            buf.append(this.textStore.getText(2));
            
            appendInt(seconds, false, digits);
            if (digits.length() == 1) {
              buf.setCharAt(buf.length(), '0');
              buf.setLength(buf.length() + 1);
            }
            buf.append(digits);
            
            appendInt(tenths, false, digits);
            
            buf.append(this.textStore.getText(4));
            
            int len;
            if ((len = digits.length()) <= 0) {
              int pad;
              for (pad = 0; pad + len <= 0; pad++)
                buf.setCharAt(buf.length() + pad, '0');
              buf.setLength(buf.length() + pad);
            }
            buf.append(digits);
          }
          return buf;
        }
      }
    case 32:
      {
        // Needs a GameScreen3 as the current screen, since its medal() is read right away.
        GameScreen3 screen = (currentScreen instanceof GameScreen3) ? 
          (GameScreen3)currentScreen : null;
        
        byte medal = screen.medal();
        event = this.currentEvent;
        
        switch (this.eventModes[event]) {
        default: 
          buf.appendString(" ");
          break;
        case 3: 
          if (medal == 0) {
            buf.append(this.textStore.getText(252));
          } else {
            buf.append(this.textStore.getText(260));
          }
          break;
        case 6: 
          if (medal == 0) {
            buf.append(this.textStore.getText(199));
          } else {
            buf.append(this.textStore.getText(200));
          }
          break;
        case 7: 
          if (medal == 0) {
            buf.append(this.textStore.getText(196));
          } else {
            buf.append(this.textStore.getText(195));
          }
          break;
        case 4: 
          if (medal == 0) {
            buf.append(this.textStore.getText(197));
          } else {
            buf.append(this.textStore.getText(198));
          }
          break;
        }
        
        return buf;
      }
    case 36:
      {
        // The value comes back in a new buffer; buf is left untouched.
        int left = 100 - scoreD - scoreB;
        return new Buffer(String.valueOf(left));
      }
    }
    return new Buffer("XXX");
  }

  public static void resetAboutPage() {
    aboutPage = 0;
  }

	/**
	 * Adding the length before the modulo keeps the result non-negative for delta down to minus
	 * the length: from page 0 with 3 pages, -1 gives 2.
	 */
	public final void stepAboutPage(int delta) {
		aboutPage = (aboutPage + menuModes.length + delta) % menuModes.length;
	}

	public static void resetHelpPage() {
		helpPage = 0;
	}

	/**
	 * A GameScreen3 has 3 help pages, or 2 in gameMode 6; elsewhere each page takes two keyCodesA
	 * entries. The wrap works as in stepAboutPage.
	 */
	public final void stepHelpPage(int delta) {
		if ((this.currentScreen instanceof GameScreen3)) {
			if (GameScreen3.gameMode == 6) {
				helpPage = ((helpPage + 2 + delta) % 2);
			} else {
				helpPage = ((helpPage + 3 + delta) % 3);
			}
		} else {
			helpPage = ((helpPage + (LookupTables.keyCodesA.length >> 1) + delta) % (LookupTables.keyCodesA.length >> 1));
		}
	}

	public final int getHelpPageCount() {
		if ((this.currentScreen instanceof GameScreen3)) {
			if (GameScreen3.gameMode == 6) {
				return 2;
			}
			return 3;
		}
		return LookupTables.keyCodesA.length >> 1;
	}

	public final int getReturnPage() {
		return this.pageCounter;
	}

	public final void setReturnPage(int value) {
		this.pageCounter = value;
	}

  /**
   * Static accessors through which code outside the class reads the canvas's private state.
   */
  static boolean isActiveOf(GameCanvas canvas) {
    return canvas.active;
  }

	static MonkeyApp getAppOf(GameCanvas canvas) {
    return canvas.app;
  }

	static boolean isPausedOf(GameCanvas canvas) {
    return canvas.paused;
  }

	static boolean isPainting() {
    return painting;
  }

	/**
	 * Always returns true; paint clears the flag again at its end.
	 */
	static boolean markPainting() {
    painting = true;
    return true;
  }

	public int lastCareerEvent = 0;
	private int rewardCount = 0;
	public int previousStars = 0;
	public int scoreB = 0;
	public int scoreC = 0;
	public int scoreA = 0;
	public int scoreD = 0;
	public boolean starBlink = false;
	public int starAnimTimer = 500;
	public byte starAnimStage = 0;
	public int starsAnimated;
	public int starsShown;
	public int starsGained;
	/**
	 * One timer for the whole class; startTimer cancels and replaces it.
	 */
	private static Timer frameTimer = null;
	private static boolean painting = false;
	public static int tickTotal = 0;
	/**
	 * Bits from mapKeyToFlag for keys currently held, rebuilt by update from the queued events.
	 */
	private int heldKeyMask;
	/**
	 * Flag bits: 1 for code -22 and 2 for code -21, cleared together on a release of either.
	 */
	private int heldFlagMask;
	/**
	 * Up to 8 queued key events per frame: a positive bit for a press, its negation for a release.
	 */
	private int[] keyBuffer;
	private int[] inputFlags = new int[2];
	private static int keyCount;
	/**
	 * Bit of the most recent press, consumed by consumeFlag.
	 */
	private int lastKeyFlag;

	private static final Buffer starText = new Buffer("*");
	private static final Buffer plusText = new Buffer("+");
	private int barHeight;
	private int rightLimit;
	private int slideStep;
	private int slideStepB;
	private int fullWidth;
	/**
	 * Top y of the three bar rows: top, middle and bottom of the canvas.
	 */
	private int[] rowY = new int[3];
	private int edgeX;
	/**
	 * Per-bar state, index 0 to 2; beginSlide only ever fills bar 0.
	 */
	private static int[] sliderIds;
	private static int[] sliderLabel;
	private static int[] sliderSide;
	private static int[] sliderAux;
	private static int[] sliderState;
	private static int[] sliderKind;
	private static int[] sliderTimer;
	private static int[] sliderKey;
	private static int[] sliderOffset;
	private static Sprite[] sliderSprites;
	/**
	 * While true, update feeds the screen keys but skips its update, and keyPressed accepts keys
	 * even while the HUD is busy.
	 */
	private static boolean autoSlide;
	/**
	 * First wrapped line shown by a paging bar in state 6.
	 */
	private int progress;
	private int baseStep = 3;
	private int stepSize;
	private boolean backdropDirty;
	/**
	 * -1 means no swap pending; setPendingScreen sets both, and update resets them after the swap.
	 */
	private static int pendingScreenType;
	private static int pendingScreenArg;
	/**
	 * One flag per key-sequence row, 7 in all; resetProgress clears them.
	 */
	private boolean[] cheatOn;
	private static final int[][] comboSequences;
	private boolean fxPending = false;
	private int modeCycle = 0;
	/**
	 * Milliseconds of frames since the last effect or sample started.
	 */
	private int idleTicks;
  private boolean musicPlaying = false;

  private static short[] screenTable;

	/**
	 * Number of id/mask pairs in preloadTable, counted in the constructor.
	 */
	public final short preloadCount;

	public static final long[] preloadTable;

	/**
	 * Music and sound settings, static and stored in the settings record.
	 */
	private static boolean musicOn;
	private static boolean soundOn;
	private int language;
	private static int[] shuffleTable;
	private int shuffleIndex = 0;
	/**
	 * Progress-record flag, independent of musicOn; disableMusic clears it.
	 */
	private static boolean musicEnabled;
  public static boolean hintUsed;
	private static byte pickedCar;
	/**
	 * Per car, five upgrade levels in columns 0 to 4.
	 */
	private static byte[][] progressTable;
	private static byte coinTotal;
	private int lapTime;
	/**
	 * Stars per event, 0 to 3; awardStars only raises them.
	 */
	private static byte[] eventStars;
	private static byte lastStage;
	private int currentTrack;
	private byte trackCount;
	private short[] trackNameIds;
	private byte[] trackFlags;
	public int gameType;
	public byte currentEvent;
	private int driftDecay;
	private int lateralSpeed;
	private int aiDriftDecay;
	private int nitroDrain;
	private int[] carAccels;
	private int[] carTops;
	private int[] carStarts;
	private int accelFactor;
	private int steerFactor;
	private int brakeFactor;
  private static final Buffer braceText;
  private static final Buffer barText;
	private int[][] roadModelBoxes;
	private int[][][] roadModelPoints;
	private byte[] carChoices;
	private short[] carNameIds;
	private int[] xFix;
	private int[] yFix;
	private short[] rearImageIds;
	private short[] frontImageIds;
	private short[][] poseAnimIds;
	private int[] carFlags;
	private int[][] collisionBoxes;
	private int[] carWidths;
	private int[] carLengths;
	private int[] baseTopSpeedLevels;
	private int[] maxTopSpeedLevels;
	private int[] baseAccelLevels;
	private int[] maxAccelLevels;
	private int[] baseNitroLevels;
	private int[] maxNitroLevels;
	private int[] valueG;
	private int[] valueH;
	private int[] valueI;
	private int[] valueJ;
	private int[] aiDriftDecays;
	private byte[] gearCounts;
	private int[][] gearAccels;
	private int[][] gearTops;
	private int[][] gearStarts;
	private short[] trackResourceIds;
	private short[] trackThemes;
	private short[] trackMusicIds;
	private int[] trackLapLengths;
	private int selectedCar;
	private byte eventCount;
	private byte[] eventModes;
	private byte[] eventTracks;
	private byte[] eventThemes;
	private int[] requiredProgress;
	private int[] rates;
	private int[] limits;
	private int[] takedownGoals;
	private byte[] lapCounts;
	private byte[] trafficLevels;
	private byte[] aiLevels;
	private byte[] flags;
	private int[] timers;
	private int[] linkModes;
	private int[] opponentFirstStarts;
	private int[] opponentLastStarts;
	private int[] carChoiceModes;
	private int[][] opponentCars;
	private byte[][] opponentKinds;
	private byte[][] opponentSpeedClasses;
	private byte[][] opponentDelays;
	private int[][] eventItemIds;
	private byte[][] eventItemFrames;
	private byte[][] eventItemSpares;
	private byte[][] allowedCars;
	private int[][] checkpointTimes;
	public int[][] rewardCars;
	public byte[][] rewardTypes;
	private int[] prerequisites;
	private int[] ownerGroups;
	private int[] groupSize;
	private byte[][] groupMembers;
	private byte[][] distinctModeEvents;
	/**
	 * Bit i is set once event i is won.
	 */
	private int wonEventMask;
	private boolean completionShown;
	/**
	 * Which events were open at the last snapshot or markEventWon.
	 */
	private boolean[] knownOpen;
	private int[] newlyOpened = null;

	private static int aboutPage;
  private int[] menuModes;

	public static int helpPage;

	private int pageCounter;

	static
	{
		new Buffer("*");
		new Buffer("_");

    sliderIds = new int[3];
    sliderLabel = new int[3];
    sliderSide = new int[3];
    sliderAux = new int[3];
    sliderState = new int[3];
    sliderKind = new int[3];
    sliderTimer = new int[3];
    sliderKey = new int[3];
    sliderOffset = new int[3];
    sliderSprites = new Sprite[3];
		autoSlide = false;
    
    // key code sequences; element 0 holds the current match position
    comboSequences = new int[][] {
      { 0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35 }, 
      { 0, 42, 42, 48, 48, 42, 48, 48, 35, 35 }, 
      { 0, 42, 42, 57, 52, 54, 35 }, 
      { 0, 42, 42, 53, 54, 55, 51 }, 
      { 0, 42, 42, 57, 52, 54, 49 },
      { 0, 42, 42, 57, 52, 54, 50 },
      { 0, 42, 42, 57, 52, 54, 51 } };

    // Four image id/mask pairs ended by -1, walked by loadImageRange and releaseImageRange.
    screenTable = new short[] {
      1, 8,
      50, 1,
      41, 8,
      51, 34, -1 };

    // Id/mask pairs ended by -1; the masks are bit sets that the preload, release and car-image
    // lookups test.
    preloadTable = new long[] { 
      44L, 4L, 
      45L, 824633720832L, 
      38L, 1L, 
      79L, 1025L, 
      75L, 2112L, 
      72L, 8256L, 
      69L, 65600L, 
      73L, 131136L, 
      70L, 4160L, 
      74L, 16448L, 
      71L, 32832L, 
      6L, 3145728L, 
      8L, 1048576L, 
      3L, 50331648L, 
      5L, 16777216L, 
      10L, 12884901888L, 
      12L, 4294967296L, 
      13L, 805306368L, 
      15L, 268435456L, 
      9L, 134217728L, 
      7L, 2097152L, 
      4L, 33554432L, 
      11L, 8589934592L, 
      14L, 536870912L, 
      52L, 137438953472L, 
      16L, 34359738368L, 
      67L, 4L, 
      40L, 4L, 
      47L, 4L, 
      39L, 549755813888L, -1L };

    // One slot, so reshuffle keeps a single car and random() returns that car.
    shuffleTable = new int[1];
    musicEnabled = true;
    braceText = new Buffer("{");
    barText = new Buffer("|");
    aboutPage = 0;
    helpPage = 0;
	}

	// GameScreen3.selectThemeAndPreloads: the preload mask that brings in car k's image set:
	// the preloadTable mask of the entry holding the car's rear image (rearImageIds, table 2); ids without
	// such an entry fall back to the set bit 20 + k (preloadTable bits 20-39 are the race sprite sets).
	public final long getCarPreloadMask(int k) {
		// An index outside the car table skips the search and falls back to its bit directly.
		if (k >= 0 && k < this.rearImageIds.length) {
			for (int i = 0; preloadTable[i << 1] != -1L; i++) {
				if (preloadTable[i << 1] == this.rearImageIds[k]) {
					return preloadTable[(i << 1) + 1];
				}
			}
		}
		// k = 0 gives 1 << 20 = 1048576.
		return 1L << (20 + k);
	}

	// GameScreen3 loading step 2: archive id of the current event's track file
	// (table 68 trackResourceIds, indexed by the track = currentTrack).
	public final short getTrackResourceId() {
		return this.trackResourceIds[this.currentTrack];
	}

	// GameScreen3 bust meter gate and HUD: link mode of the current event (table 42 linkModes):
	// 0 = pursuit events with the bust meter, 1 = escort/pursuit-link events (modes 6/7).
	public final int getLinkMode() {
		return this.linkModes[this.currentEvent];
	}

	// (GameScreen3 static-obstacle collision, called with the obstacle's spawn type Cell.kind): the share of the
	// car's speed the object takes away (16.16). Above 0.5 the car bumps back (reaction 6); above 0 the car is damaged and
	// the object is struck. LookupTables.dampingFactors by type from 30: 30 barrier 0.8, 31 wide barrier 0.7,
	// 32 item 0 (no bump: the item is collected through Cell.setLastContact), 33-35 0.1/0.7/0.7. Other types: 0.
	public final int obstacleHardness(int type) {
		int i = type - 30;
		// Types below 30 or past the end of dampingFactors yield 0.
		if (i < 0 || i >= LookupTables.dampingFactors.length) {
			return 0;
		}
		return LookupTables.dampingFactors[i];
	}


	// (GameScreen3.applyRewards writes, replaceBlock 60/62 reads): what the result page says about the next event.
	// statusTextId: text id of the line (133 "Career progress needed: " + number, 135 "New event unlocked!"), -1 none;
	// statusSlot: that event's index; hintTextId: text id of its track name (getEventTrackNameId(statusSlot)), -1 none.
	public int statusTextId = -1;
	public int statusSlot = -1;
	public int hintTextId = -1;

	// (GameScreen3.replaceBlock 62: text 133 + (100 - getProgressToward(statusSlot))): the career progress towards opening event
	// index on a 100 scale: 100 once getCareerPercent() reaches the event's cost (career % needed), else 100 minus the
	// percent still missing, so the page shows how many career percent are needed.
	public final int getProgressToward(int index) {
		// An event needing 40 with a career at 25 has 15 missing, so this returns 85.
		int missing = getRequiredProgress(index) - getCareerPercent();
		if (missing <= 0) {
			return 100;
		}
		return 100 - missing;
	}

	// (GameScreen3 race setup, opponents placed evenly from the first to the last start position): table 42 opponentFirstStarts/opponentLastStarts of
	// the current event, 16.16 track distance.
	public final int getOpponentFirstStart() {
		return this.opponentFirstStarts[this.currentEvent];
	}

	public final int getOpponentLastStart() {
		return this.opponentLastStarts[this.currentEvent];
	}

	// (GameScreen3.drawLabel 1 draws every car cell with it; labelPosition lifts labels by its frame height): image-bank
	// set of car model k seen from behind. The car sets are the preloadTable entries selected by getCarPreloadMask(k) (bit 20 + k);
	// the model's own set is the one whose mask is that bit alone, else the first set that holds the bit.
	public final short getModelImage(int model) {
		long bit = getCarPreloadMask(model);
		int any = -1;
		// An exact mask match returns at once even if a partial match came earlier; with no match
		// at all the result is -1.
		for (int i = 0; preloadTable[i << 1] != -1L; i++) {
			long mask = preloadTable[(i << 1) + 1];
			if (mask == bit) {
				return (short) preloadTable[i << 1];
			}
			if (any == -1 && (mask & bit) != 0L) {
				any = (int) preloadTable[i << 1];
			}
		}
		return (short) any;
	}

	// (GameScreen3.drawLabel 1, cells of sub-kind 8/10 drawn from the front): the set a model shares with its partner model
	// (a mask with getCarPreloadMask(k) and another car bit); a model without one is drawn with its own set.
	public final short getAltModelImage(int model) {
		long bit = getCarPreloadMask(model);
		for (int i = 0; preloadTable[i << 1] != -1L; i++) {
			long mask = preloadTable[(i << 1) + 1];
			// The first entry that shares the bit while holding other bits too wins.
			if ((mask & bit) != 0L && mask != bit) {
				return (short) preloadTable[i << 1];
			}
		}
		return getModelImage(model);
	}

	// Flag word of a spawn type (Cell.kind). Cell.spawn(type) starts from it; GameScreen3 updateZoneSpawns
	// spawns a track object only when bit 0x10 (static prop, drawn through the prop rows instead) is clear.
	// Bits: 1 car, 2 traffic, 4 police, 8 opponent racer, 16 static prop/object, 32 heavy, 1<<24 damageable,
	// 1<<27 shown on the progress map, 1<<31 despawns when far behind the player, 1<<35 collides, 1<<41 pushes others aside.
	// 0 = not a spawnable type (except 34, the projectile).
	public final long actorFlags(int type) {
		switch (type) {
		case 0: // the player
			return 1L | (1L << 24) | (1L << 27) | (1L << 35);
		case 3: // opponent racer
			return 1L | 8L | (1L << 24) | (1L << 27) | (1L << 35);
		case 4: // police car
			return 1L | 4L | (1L << 24) | (1L << 27) | (1L << 31) | (1L << 35);
		case 5: // heavy police (SUV)
			return 1L | 4L | 32L | (1L << 24) | (1L << 27) | (1L << 31) | (1L << 35);
		case 6: // traffic placed on the track
		case 8: // traffic spawned ahead of the player
			return 1L | 2L | (1L << 31) | (1L << 35);
		case 7: // truck
			return 1L | 2L | 32L | (1L << 31) | (1L << 35) | (1L << 41);
		case 17: // speed-trap gate (prop)
		case 18: // checkpoint (prop)
		case 23: // start line (prop)
		case 24: // finish line (prop)
			return 16L;
		case 30: // barrier
		case 31: // wide barrier
			return 16L | (1L << 35);
		case 32: // item to collect
			return 16L | (1L << 35);
		case 34: // projectile (stinger): moves on its own, no flags (Cell.spawn accepts it by type)
			return 0L;
		default:
			return 0L;
		}
	}

	// Matrix operations used by the race (GameScreen3 track loader, computeFootprint).
	// Each post-multiplies m (m = m * op), so the operation given last acts on a point first. 16.16 throughout.

	// m = m * translation by (x, 0, z)
	public static void translate(Matrix m, int x, int z) {
		// The matrix is 3 x 4, row-major in m.m; each row r gains a[r]*x + a[r+2]*z in its
		// translation column, with no y term since the y shift is 0. Products are taken in long
		// before the shift to avoid int overflow.
		int[] a = m.m;
		for (int r = 0; r < 12; r += 4) {
			a[r + 3] += (int) (((long) a[r] * x + (long) a[r + 2] * z) >> 16);
		}
	}

	// m = m * scale (sx, sy, sz); a negative factor mirrors
	public static void scale(Matrix m, int sx, int sy, int sz) {
		int[] a = m.m;
		for (int r = 0; r < 12; r += 4) {
			// Column 0 of every row scales by sx, column 1 by sy and column 2 by sz; the
			// translation column is left alone.
			a[r] = (int) ((long) a[r] * sx >> 16);
			a[r + 1] = (int) ((long) a[r + 1] * sy >> 16);
			a[r + 2] = (int) ((long) a[r + 2] * sz >> 16);
		}
	}

	// m = m * rotation about the Y axis by `degrees` (16.16 degrees) times axisY (16.16, 65536 = the +Y axis,
	// negative turns the other way): x' = x cos - z sin, z' = x sin + z cos
	public static void rotate(Matrix m, int degrees, int axisY) {
		// The angle is degrees times axisY, then times FixedMath.PI over 180 << 16, turning 16.16
		// degrees into the scale FixedMath.PI uses.
		int angle = (int) ((long) FixedMath.mul(degrees, axisY) * FixedMath.PI / (180L << 16));
		int c = FixedMath.cos(angle);
		int s = FixedMath.sin(angle);
		int[] a = m.m;
		for (int r = 0; r < 12; r += 4) {
			// x and z are kept before the writes so both new columns use the old values.
			int x = a[r];
			int z = a[r + 2];
			a[r] = (int) (((long) x * c + (long) z * s) >> 16);
			a[r + 2] = (int) (((long) z * c - (long) x * s) >> 16);
		}
	}

	// v = m * v in place; v = {x, y, z, w} (w = 65536 for a point, 0 for a direction; w is kept)
	public static void transform(Matrix m, int[] v) {
		int[] a = m.m;
		long x = v[0];
		long y = v[1];
		long z = v[2];
		// w multiplies the translation column, so a direction with w = 0 is only rotated and
		// scaled; v[3] is never written.
		long w = v[3];
		v[0] = (int) ((a[0] * x + a[1] * y + a[2] * z + a[3] * w) >> 16);
		v[1] = (int) ((a[4] * x + a[5] * y + a[6] * z + a[7] * w) >> 16);
		v[2] = (int) ((a[8] * x + a[9] * y + a[10] * z + a[11] * w) >> 16);
	}
}
