package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

final class GameScreen3 extends GameScreen
{

	private static final int[] quadrantSteps = new int[4];
	private static final int[] pairSteps = new int[2];
	private static Matrix mainScreenLock = new Matrix();
	private static int frameCounter2;
	private static int frameCounter3 = 0;
	private static int frameCount;
	private final int halfWidth = (engine.screenWidth() >> 1) - (engine.screenWidth() >> 2);
	private static short[] profileA;
	private static short[] profileB;
	private static final int scaleFactor = FixedMath.div(65536, FixedMath.mul(131, 5898240));
	private static final int angleLimit = FixedMath.div(5898240, 917504);
	private static int baseSpeed;
	private static int lastHash2;
	private static final short[] frameSetA = { 116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120 };
	private static final short[] frameSetB = { 88, 88, 84, 80, 76, 108, 92, 96, 100, 104, 104 };
	private static final short[] frameSetC = { 87, 87, 83, 79, 75, 107, 91, 95, 99, 103, 103 };
	private static final short[] frameSetD = { 89, 89, 85, 81, 77, 109, 93, 97, 101, 105, 105 };
	private static final short[] frameSetE = { 90, 90, 86, 82, 78, 110, 94, 98, 102, 106, 106 };
	private static final short[] frameSetF = { 68, 68, 67, 66, 65, 73, 69, 70, 71, 72, 72 };
	private static final short[] frameSetG = { 33, 32, 31, 30, 29, 28, 27, 26, 25, 24 };
	private int introDuration;
	public static Image backgroundImage2;
	private int colorA;
	private int colorB;
	private int[] keyStates;
	private int[] keyTimers;
	private int[] keyFrames;
	private int[] keyOffsets;
	private int cursorX;
	private int cursorY;
	private int[] columnHeights;
	private int accumulator;
	private int[] pathY;
	private int[] pathZ;
	private int activeCount;
	private int[] commandQueue;
	private int lastZone = -1;
	private int hoverIndex = -1;
	private Image backgroundImage;
	private int bonusCount = 0;
	private int comboCount = 0;
	private int comboTimer = 0;
	private int bottomRowCursor = 0;
	private int bottomRowIndex = 0;
	private int[] bestDistance = null;
	private Sprite carSprite;
	private short[] carFrameIds;
	public int curveCategory;
	private int gridLeft;
	private int gridTop;
	private int gridRight;
	private int farBound;
	private int introElapsed;
	private int laneCount;
	private int drift;
	private int moveCounter = 0;
	private int dropCounter = 0;
	private boolean flagVisible = false;
	private int flagX = 0;
	private int flagY = 0;
	private Sprite buttonUp;
	private Sprite buttonDown;
	private Sprite buttonLeft;
	private Sprite brakeSprite;
	private Sprite buttonPanelC;
	private Sprite boostSprite;
	public Sprite buttonFire;
	public byte carVariant;
	private static int canvasWidth;
	private static int centerY;
	private static int baseStep;
	private int cursorCol;
	public static int gameMode;
	private int currentState = 0;
	public static int frameIndex = 0;
	private byte flagsByte;
	private byte difficultyByte;
	private int boardLeft;
	private int boardTop;
	private int alertThreshold;
	private int boardBottom;
	private int[] columnHeights2;
	private int[] columnOffsets;
	private static int[][] bestScores;
	public static int[] bestTimes;
	private int activeRow;
	private int lineCount = 0;
	private int[] delayTimes;
	private int[] entityKinds;
	private boolean[] collected;
	private int currentValue;
	private int cameraTarget;
	private int cameraPosition;
	private boolean autoHint = true;
	private Vector2 touchStart = new Vector2();
	private Vector2 touchEnd = new Vector2();
	private int[] cameraPos = { 0, 0, 0 };
	private Cell playerCar;
	private Cell[] actorList;
	private int[][] cellGrid;
	private Cell[] activeTiles;
	private Cell[] actorsByRank;
	private Cell cellHead;
	private Cell cellTail;
	private Cell cellNext;
	private Cell cellPrev;
	private int boostCharge;
	private int boostLevel;
	private boolean locked;
	private int cooldownTimer;
	private int holdPiece;
	private int ghostY;
	private int linesCleared;
	private byte attackRange;
	private int hitCooldown;
	private int momentum;
	public static int tickA;
	public static int tickB;
	private static int tickC;
	private static int tickD;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static boolean cellsActive;
	private int stagePhase;
	private int effectTimer;
	private Cell currentTarget;
	private TrackPath trackPath;
	private Bounds[] effects;
	private int[] effectXs;
	private int[] effectYs;
	private int[] columnOffsets2;
	private short[] effectType;
	private byte[] effectFlags;
	private boolean[] columnFlags;
	public int cameraY;
	public int dragX2;
	private int phase;
	private int dragY;
	private int gridWidth;
	public int gridHeight;
	private int gridCols;
	private int animTimer;
	private int gridCellSize;
	private int[] cellWeights;
	private Cell lastCell;
	private int timeoutTicks;
	private int timeoutCount;
	private int stateCode;
	private int buttonMask;
	private int[] axisValues = new int[2];
	private short currentCommand;

	private static int[][] matrix = new int[4][4];

	public int cellCount;
	private boolean canRepaint = true;
	private int distance;
	private int cooldown;
	private int retreatTimer;
	private int cameraOffset = 0;
	private int crashLevel = 0;
	private int cameraTimer = 0;
	private Buffer loadedData;
	private int hitCount;

	private Cell[] menuCells = new Cell[8];
	private int menuFocus = -1;
	private long featureFlags;
	private int loadDelay;
	private int loadIndex;
	private int hintTimer;

	private static boolean debugFlag = false;
	private static boolean cheatFlag = false;

	private int messageTimer;
	private static byte messageIndex = 1;

	private int blinkCounter = 0;
	private boolean pauseRequested;
	private boolean resumed;
	private boolean eventPending;
	private boolean eventHandled;
	private boolean bannerShown = false;

	private Sprite banner;
	private static final int[] colorDeltas = { -29491, -22937, 29491, 42598 };
	private static final int[] colorShifts = { -22937, -16384, 22937, 16384 };
	private Effects eventQueue = new Effects(this, null);
	private int frameSkip;
	private static int flashTimer2 = 0;
	private boolean flashing;
	private static int pulseTicks = 0;
	private static int pulseStep = 0;
	private boolean redrawNeeded;
	private static final int[] scaleTable2;

	private int hiThreshold = 1200;
	private int loThreshold = 1600;
	private int marginLeft;
	private int activeFlag;
	private int bonusStep;
	private int bonusCount2;
	private int bonusLevel;
	private int introTicks;
	private int outroTicks;
	private boolean enemyNearby;
	private int fadeIn;
	private int fadeOut;
	private int bgOffsetX;
	private int bgOffsetY;
	private int hitCount2;
	private int missCount;
	private int holdDepth;
	private int bestStreak;
	private int combo;
	private static int bestIndex;
	private static boolean[] bestFlags;
	private final int screenWidth = engine.screenWidth();
	private final int screenHeight = engine.screenHeight();
	private static int frameRate;
	private short fallSpeed;
	private int cooldown2;
	public int dragX;
	private int dragY2;
	private int[] dragPoints;
	private int timeLimit;
	private int stateFlags;
	private int stateTimer;
	private static int rankIndex;
	private boolean dialogOpen;
	private boolean flashFlag;
	private final Buffer commandNext;
	private int commandTimer;
	private final Buffer commandPrev;
	private int flashTimer;
	private final Buffer commandSelect;
	private int idleTimer;
	private int indicatorPhase;
	private int indicatorTicks;
	public boolean isPaused;
	private boolean confirmed;
	private boolean enabled;
	private static final Buffer emptyCounter;
	private int pauseTimer;
	private boolean pauseFlag;
	private int blinkToggle;
	private int lastIndex;
	public static int reportedScore;
	public static int reportedTime;
	private static int reportedRank;

	static
	{
		int[] steps = { 0, 16384, 21626, 26214 };
		scaleTable2 = new int[] { 0, 13107, 26214, 42598 };
		bestIndex = 0;
		bestFlags = new boolean[] { false, false, false };
		frameRate = 60;
		emptyCounter = new Buffer("XXX");
		new Buffer(" ");
		new Buffer("/");
	}

	// Reads the 90-entry profile tables from resource 77.
	private final void loadTables()
	{
		try
		{
			InputStream stream = engine.getFrontend().openStream(77);
			DataInputStream data = new DataInputStream(stream);
			byte tableCount = data.readByte();
			for (int t = 0; t < tableCount; t++)
			{
				short[] values = new short[90];
				for (int k = 0; k < 90; k++)
				{
					values[k] = data.readShort();
				}
				switch (t)
				{
					case 0:
						profileA = values;
						break;
					case 1:
						profileB = values;
						break;
					case 2:
						profileA = values;
						break;
					case 3:
						profileB = values;
						break;
					default:
						break;
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	public static void initDefaults()
	{
		frameIndex = 40000;
		Effects.play(21);
	}

	private void applyState(int newState)
	{
		switch (gameMode)
		{
			case 6:
				switch (newState)
				{
					case 1:
						Effects.play(23);
						for (int i = 0; i < 30; i++)
						{
							if (actorList[i].kind == 4)
							{
								actorList[i].setBehaviour((short) 11);
							}
							if (actorList[i].kind == 32)
							{
								actorList[i].setMode(1);
							}
						}
						this.currentState = newState;
						return;
					case 2:
						Effects.play(24);
						this.currentState = newState;
						return;
					default:
						this.currentState = newState;
						return;
				}
			default:
				break;
		}
		this.currentState = newState;
	}

	public static int getMode()
	{
		return gameMode;
	}

	public final byte getDifficulty()
	{
		return difficultyByte;
	}

	public final int getPhase()
	{
		return phase;
	}

	public final void attachCell(Cell cell)
	{
		this.lastCell = cell;
		stateCode = 1;
		timeoutTicks = 2000;
		timeoutCount = 0;
		boostSprite.setActive(true);
	}

	public final void detachCell()
	{
		this.lastCell = null;
		stateCode = 0;
		timeoutTicks = 0;
		timeoutCount = 0;
		boostSprite.setActive(false);
		buttonPanelC.setActive(false);
	}

	public final boolean isCellActive()
	{
		return stateCode != 0;
	}

	public final boolean isCellFinished()
	{
		return stateCode == 2;
	}

	public final boolean isFlagSet(int flag)
	{
		int other = (flag == 1) ? 2 : 1;
		return (buttonMask & flag) != 0 && (buttonMask & other) == 0;
	}

	private void advanceScroll(int amount)
	{
		cameraOffset += amount;
		setCameraShake(cameraOffset);
	}

	public final void addCell(Cell cell)
	{
		boolean added = false;
		cellsActive = true;
		if (canRepaint)
		{
			canRepaint = true;
		}
		if (cellCount < 8)
		{
			for (int j = 0; j < 8; j++)
			{
				if (menuCells[j] == null)
				{
					menuCells[j] = cell;
					cellCount++;
					added = true;
					break;
				}
			}
		}
		if (!added)
		{
			return;
		}
		if (cameraOffset < 0 || cellCount == 1)
		{
			setCameraShake(0);
			crashLevel = 0;
		}
	}

	public final void removeCell(Cell cell)
	{
		for (int j = 0; j < 8; j++)
		{
			if (menuCells[j] == cell)
			{
				menuCells[j] = null;
				cellCount--;
				return;
			}
		}
	}

	private void resetCells()
	{
		for (int j = 0; j < 8; j++)
		{
			if (menuCells[j] != null)
			{
				menuCells[j].turnAround();
				menuCells[j] = null;
			}
		}
		cellsActive = false;
		cellCount = 0;
		hitCount2 = 0;
		bonusLevel = bonusCount2;
		showText(260, true);
	}

	public final Cell[] getCells()
	{
		return menuCells;
	}

	public GameScreen3(GameCanvas canvas, TextRenderer display, SpriteState spriteState, FrameScript frameScript)
	{
		super(canvas, display, spriteState, frameScript);
		engine.screenHeight();
		engine.screenHeight();
		fallSpeed = 30;
		dragPoints = new int[4];
		timeLimit = 4000;
		flashFlag = false;
		commandNext = new Buffer(32);
		commandPrev = new Buffer(32);
		commandSelect = new Buffer(32);
		new Buffer(32);
		confirmed = false;
		enabled = true;
		blinkToggle = 0;
		lastIndex = -1;

		gameMode = canvas.getGroupIdCur();
		cursorCol = engine.getCursor();
		applyState(0);
		attackRange = 1;

		difficultyByte = canvas.getItemType(canvas.getCurrentEntry());

		trackPath = new TrackPath();
		if (actorList == null)
		{
			Cell[] cells = new Cell[30];
			for (int i = 0; i < 30; i++)
				cells[i] = new Cell(this);
			actorList = cells;
			activeTiles = new Cell[30];
		}
		setCameraShake(0);

		GameScreen3 screen = this;
		canvasWidth = screenWidth;
		centerY = screen.screenHeight;
		baseStep = 0 + (canvasWidth >> 1);
		screen.setDrawRegion();
		frameCounter2 = centerY;
	}

	public final void init()
	{
		frameRate = 60;
		currentCommand = GameCanvas.mapSprite(gameMode);
		state.queueAttack(26);
	}

	private final int getPendingId()
	{
		if (menuFocus != -1)
		{
			return menuFocus;
		}
		engine.clearPending();
		menuFocus = 0;
		return menuFocus;
	}

	private static void collectGarbage()
	{
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException e)
		{
		}
	}

	private void loadPalette()
	{
		featureFlags = 4L;
		engine.refreshSelection();
		GameCanvas canvas = engine;
		switch (engine.getKindOf(engine.getCursor()))
		{
			case 0:
				featureFlags |= 2048L;
				colorA = 5922145;
				colorB = 8891358;
				break;
			case 1:
				featureFlags |= 4096L;
				colorA = 12485467;
				colorB = 13540208;
				break;
			case 2:
				featureFlags |= 8192L;
				colorA = 5922145;
				colorB = 3349582;
				break;
			case 3:
				featureFlags |= 16384L;
				colorA = 12485467;
				colorB = 9479859;
				break;
			case 4:
				featureFlags |= 32768L;
				colorA = 12043727;
				colorB = 7306382;
				break;
			case 5:
				featureFlags |= 65536L;
				colorA = 5922145;
				colorB = 202308;
				break;
			case 6:
				featureFlags |= 131072L;
				colorA = 5922145;
				colorB = 9612730;
				break;
		}
		int levelKind = canvas.getCursorIndex();
		featureFlags |= canvas.bitFor(levelKind);
		if (engine.getGrade() > 0)
		{
			featureFlags |= canvas.bitFor(6);
			featureFlags |= 274877906944L;
		}
		if (engine.getLimit() > 0)
		{
			featureFlags |= canvas.bitFor(5);
			featureFlags |= 549755813888L;
		}
		int[] unlocked;
		if ((unlocked = canvas.getIds()).length > 0)
		{
			for (int j = 0; j < unlocked.length; j++)
			{
				featureFlags |= canvas.bitFor(unlocked[j]);
			}
		}
		canvas.reshuffle();
		int[] extra = canvas.getCfgD();
		int[] defaults = GameCanvas.getShuffleTable();
		for (int j = 0; j < extra.length; j++)
		{
			featureFlags |= canvas.bitFor(extra[j]);
		}
		for (int j = 0; j < defaults.length; j++)
		{
			featureFlags |= canvas.bitFor(defaults[j]);
		}
	}

	// Loads the next resource enabled by featureFlags; true once progress reaches 50.
	private boolean tickCounterStep(int delta)
	{
		Archive archive = engine.getFrontend();
		if (loadDelay <= 0)
		{
			int found = 0;
			while (found <= 0 && loadIndex < engine.preloadCount)
			{
				int index = loadIndex << 1;
				int entryId = (int) GameCanvas.preloadTable[index];
				long entryMask = GameCanvas.preloadTable[index + 1];
				boolean fail = false;
				if ((entryMask & featureFlags) != 0L)
				{
					if ((entryMask & 64L) != 0L)
					{
						backgroundImage = Archive.loadImage(entryId);
						if (backgroundImage != null)
						{
							found++;
						}
						else
						{
							fail = true;
						}
					}
					else
					{
						if (Sound.load(archive, entryId))
						{
							found++;
						}
						else
						{
							fail = true;
						}
					}
				}
				if (!fail)
				{
					loadIndex++;
				}
				else break; // a failed load (low memory) is retried on a later tick, not in a tight loop
				currentFrame = 40 + 10 * loadIndex / engine.preloadCount;
			}
			loadDelay = 64;
		}
		else
		{
			loadDelay -= delta;
		}
		if (currentFrame == 50)
		{
			return true;
		}
		return false;
	}

	private void buildSinTable()
	{
		int span = FixedMath.atan2(1114112, 65536) - 17157;
		int[] table = new int[90];
		for (int j = 0; j < 90; j++)
		{
			int angle = 17157 + j * span / 90;
			table[89 - j] = FixedMath.div(FixedMath.sin(angle), FixedMath.cos(angle));
		}
		bestDistance = table;
	}

	private void resetRound()
	{
		GameCanvas.clearInts(cameraPos, 0);
		frameSkip = 0;
		laneCount = 0; outroDone = false; // the outro clock restarts on every outro page (31-33 call resetRound on entry)
		phase = 0;
		dragY = 0;
		cameraPosition = cameraTarget;
		buttonMask = 0;
		setScrollFlags(0);
		playerCar.setDisplay(false);
		buttonFire.setActive(false);
		buttonDown.setActive(false);
		buttonLeft.setActive(false);
		boostSprite.setActive(false);
		brakeSprite.setActive(false);
		buttonPanelC.setActive(false);
	}

	// Sets the backdrop's horizontal scroll (16.16 pixels); resetRound puts it back to 0
	private void setScrollFlags(int offset)
	{
		bonusCount = offset;
	}

	private final void initGrid()
	{
		GameCanvas canvas = engine;
		Cell car = this.playerCar;
		gridWidth = canvas.getEasingValue();
		gridHeight = canvas.getScaleStep();
		gridCols = canvas.getDecayValue();
		int unit = gridHeight >> 4;
		gridLeft = 512;
		gridTop = unit + (unit << 1);
		gridRight = gridTop + (unit << 1);
		farBound = gridRight + (unit << 2);
		int[] heights = new int[canvas.getKind()];
		heights[0] = 0;
		heights[1] = 0;
		for (int j = 2; j < heights.length; j++)
		{
			heights[j] = car.getValue(j - 2);
		}
		cellWeights = heights;
		int[] scaled = new int[canvas.getKind()];
		for (int j = 0; j < scaled.length; j++)
		{
			scaled[j] = FixedMath.div(65536, car.getValue(j) - cellWeights[j]);
		}
	}

	public final void reset()
	{
		if (pauseRequested)
		{
			return;
		}
		engine.clearSelectionIf(true);
		switch (state.current)
		{
			case 28:
			case 30:
			case 31:
			case 32:
			case 33:
				pauseRequested = true;
				state.queueSkill(40);
				break;
		}
	}

	public final void pause()
	{
		resumed = true;
		switch (state.current)
		{
			case 26:
				if (hintTimer <= 3)
				{
					hintTimer = 0;
					return;
				}
				hintTimer--;
				break;
		}
	}

	public final void resume()
	{
		GameCanvas canvas = engine;
		canvas.getSoundManager().stopAll();
		Effects.reset();
		GameCanvas.clearSliderStates();
		GameCanvas.releaseAssets(-4L, 0);
		canvas.setRedraw(false);
	}

}
