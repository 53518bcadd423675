/*
 * Runs one race from loading to results: it loads a track in timed steps, places the cars,
 * advances the race each tick and draws a pseudo-3D road with scenery and a HUD. Everything is
 * driven by pages: update and enterPage switch on state.current (26 loading, 27 and 28 start, 29
 * race setup, 30 racing, 31 to 33 outro, 34 to 37 results, 39 exit, 40 to 42 pause), and the page
 * system calls back into drawLabel, drawFrame, replaceBlock and runCommand. On page 30, tryDeploy
 * steers the player car in updateRace, moves and collides the 30 pooled actors, spawns traffic and
 * pursuers, and updateZoneSpawns fills the scenery grid as zones come into view. Drawing depends
 * on the state those steps leave: actorsByPosition must stay sorted by track position and propRows
 * by position, because the road drawer walks both from far to near with tileCursor and propCursor.
 * Loading step 2 must finish before page 29 runs, since race setup needs trackPath, the road
 * tables and the sprites made in step 10.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps per-race state in instance fields; the static fields (gameMode, the layout limits, the
 * road tables, the scratch arrays) are shared by every instance, and the public ones among them
 * can be read from outside.
 */
final class GameScreen3 extends GameScreen {

	/**
	 * Shared 4-int scratch: loading uses it as a homogeneous point (x, y, z, w = 1.0) and as
	 * projection output, and the label methods use its first two entries as screen x and y, so its
	 * contents only last until the next such call.
	 */
	private static final int[] scratchPoint = new int[4];
	/**
	 * Separate 2-int output for drawMarker, so placing a marker cannot overwrite a position still
	 * held in scratchPoint.
	 */
	private static final int[] markerPos = new int[2];
	/**
	 * Reused matrix for track-piece placement while loading and for vehicle footprints in the
	 * collision pass; each user calls identity() before building its transform.
	 */
	private static Matrix scratchMatrix = new Matrix();
	/**
	 * Screen y of the horizon; set to the canvas height in the constructor. Road rows are stacked
	 * upward from it and the 3D view is clipped to it.
	 */
	private static int horizonY;
	/**
	 * Random percent drawn when a race is set up on page 29; applyRewards hands it to
	 * engine.scoreA.
	 */
	private static int startRoll = 0;
	/**
	 * Star count of the event captured at race setup; runCommand 27 compares it with raceResult to
	 * decide whether reward page 36 follows.
	 */
	private static int starsAtStart;
	/**
	 * A quarter of the screen width as half minus quarter: for a width of 240 it is 120 - 60 = 60
	 * pixels; used by the progress gauge in drawLabel 18.
	 */
	private final int progressBarWidth = (engine.screenWidth() >> 1) - (engine.screenWidth() >> 2);
	/**
	 * Road width in pixels per road row, 90 rows, row 0 at the horizon and row 89 nearest the
	 * camera; filled by loadTables from resource 77.
	 */
	private static short[] roadWidths;
	/**
	 * Per-row pixel amount drawSlice subtracts from the row's x before drawing; filled by
	 * loadTables together with roadWidths.
	 */
	private static short[] roadHalfWidths;
	/**
	 * Scale for the lateral term in updateRowOffsets, derived from 90.0 (5898240) and the constant
	 * 131.
	 */
	private static final int scaleFactor = FixedMath.div(65536, FixedMath.mul(131, 5898240));
	/**
	 * Road rows per unit of track distance: 90.0 divided by 14.0, about 6.43, so the 14.0
	 * look-ahead fills the 90 rows (buildSlices: 14.0 × 6.43 = 90).
	 */
	private static final int rowsPerUnit = FixedMath.div(5898240, 917504);
	/**
	 * Ratio of the farthest row width to the nearest, roadWidths[0] / roadWidths[89]; it is the
	 * scale drawLabel gives a scattered prop on row 0.
	 */
	private static int farPropScale;
	/**
	 * (1.0 - farPropScale) divided by 89.0 (5832704); drawLabel multiplies it by a shifted row
	 * index and adds farPropScale to size props by their road row.
	 */
	private static int propScaleStep;
	/**
	 * Flame animation id per car pose, indexed by carPose (0 to 10); used for the nitro flame and
	 * the slipstream flame.
	 */
	private static final short[] flamePoses = { 116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120 };
	/**
	 * Beam animation ids per car pose for theme 0; getRowIndex picks this table or one of the
	 * three below by the event theme.
	 */
	private static final short[] beamPoses0 = { 88, 88, 84, 80, 76, 108, 92, 96, 100, 104, 104 };
	private static final short[] beamPoses1 = { 87, 87, 83, 79, 75, 107, 91, 95, 99, 103, 103 };
	private static final short[] beamPoses3 = { 89, 89, 85, 81, 77, 109, 93, 97, 101, 105, 105 };
	private static final short[] beamPoses2 = { 90, 90, 86, 82, 78, 110, 94, 98, 102, 106, 106 };
	/**
	 * Smoke animation id per car pose, shared by both smoke sprites; drawLabel skips a smoke
	 * sprite whose entry is negative.
	 */
	private static final short[] smokePoses = { 68, 68, 67, 66, 65, 73, 69, 70, 71, 72, 72 };
	/**
	 * Siren animation per pair of depth frames: drawLabel indexes it by depthFrame >> 1, clamped
	 * to the last entry.
	 */
	private static final short[] sirenAnims = { 33, 32, 31, 30, 29, 28, 27, 26, 25, 24 };
	/**
	 * Length of the start sequence in ms, set to 3000 on every page-28 tick; while introElapsed is
	 * below it, drawLabel draws the single rising intro slice instead of the track profile.
	 */
	private int introDuration;
	/**
	 * Road texture: each drawn road row is copied from the line of this image with the same row
	 * index, or from its mirror row, by drawSlice.
	 */
	public static Image roadStrip;
	/**
	 * Colours set per theme by selectThemeAndPreloads: the ground colour fills the road band, the
	 * sky colour the area above the backdrop.
	 */
	private int groundColor;
	private int skyColor;
	/**
	 * Road profile slices for the 14.0 ahead, at most 16: track span and height slope of each
	 * slice, then the screen rows it covers and the cumulative rise of its far end; sliceCount
	 * says how many entries are valid.
	 */
	private int[] sliceSpans;
	private int[] sliceSlopes;
	private int[] sliceRows;
	private int[] sliceTops;
	private int sliceCount;
	/**
	 * Road height under the player car from roadHeightAtPlayer; it shifts the backdrop and is the
	 * base the slice slopes are measured against.
	 */
	private int carRoadHeight;
	/**
	 * Horizontal pixel offset per road row: the bend of the road ahead plus a term for the car's
	 * lateral offset.
	 */
	private int[] roadRowOffsets;
	/**
	 * Summed curvature of the 14.0 of track ahead of the view, from computeCurvature; it drives
	 * the row bends and the backdrop scroll.
	 */
	private int curvatureAhead;
	/**
	 * Height and road model per track piece, read in loading step 2.
	 */
	private int[] pieceHeights;
	private int[] pieceModels;
	/**
	 * Number of live rows in propRows, never more than 100.
	 */
	private int propCount;
	/**
	 * Height per track path point, interpolated between the height of its piece and that of the
	 * next piece.
	 */
	private int[] pointHeights;
	/**
	 * Zone behind the view and zone 14.0 ahead at the last updateZoneSpawns call; -1 makes the
	 * first call treat both as new.
	 */
	private int lastZone = -1;
	private int lastZoneAhead = -1;
	/**
	 * Backdrop image drawn above the horizon; preloadStep assigns it for preload entries whose
	 * mask has bit value 64.
	 */
	private Image backgroundImage;
	/**
	 * Backdrop scroll in 16.16 pixels, kept between 0 and the image width by scrollBackdrop.
	 */
	private int backdropScroll = 0;
	/**
	 * Per-frame cursors of the road drawer: the farthest visible actor and prop indices, and the
	 * moving cursors projectActorsInRow and insertEntry walk down from them.
	 */
	private int farTileIndex = 0;
	private int tileCursor = 0;
	private int propCursor = 0;
	private int farPropIndex = 0;
	/**
	 * Track distance seen at each road row, row 0 farthest; rowDistances[0] is the cut-off beyond
	 * which nothing is drawn.
	 */
	private int[] rowDistances = null;
	private Sprite carSprite;
	/**
	 * Car animation id per pose for the selected car, from the engine.
	 */
	private short[] carFrameIds;
	/**
	 * Current car pose from 0 to 10, 5 being straight; set by updateCamera through poseForAngle
	 * and used to pick every car overlay.
	 */
	public int carPose;
	/**
	 * Angle thresholds between neighbouring car poses, set by loadHandling from the brake factor.
	 */
	private int poseLimit1;
	private int poseLimit2;
	private int poseLimit3;
	private int poseLimit4;
	/**
	 * Start-sequence clock, outro clock and the rising road height of the intro.
	 */
	private int introElapsed;
	private int outroElapsed;
	private int introRise;
	/**
	 * Track position 73400 (about 1.12) behind the player car and the car's segment; the road view
	 * starts here.
	 */
	private int viewPosition = 0;
	private int viewSegment = 0;
	/**
	 * Impact star placement: whether it is drawn behind the car during its first three frames, and
	 * its screen position.
	 */
	private boolean starBehindCar = false;
	private int starX = 0;
	private int starY = 0;
	private Sprite impactStar;
	private Sprite rightSmoke;
	private Sprite leftSmoke;
	private Sprite nitroFlame;
	private Sprite slipstreamBurst;
	private Sprite slipstreamFlame;
	public Sprite beamSprite;
	/**
	 * drawLabel passes 4 as the beam's second animation argument when this is 1 and 0 otherwise;
	 * updateRace raises it from 0 to 1 once during a nitro burst.
	 */
	public byte carVariant;
	/**
	 * Canvas size and horizontal centre, copied from the screen size in the constructor.
	 */
	private static int canvasWidth;
	private static int canvasHeight;
	private static int screenCenterX;
	/**
	 * Event index taken at construction; used to look up the event's mode and rewards.
	 */
	private int eventIndex;
	/**
	 * Race mode of the current event (0 to 7); it switches rules, HUD elements and results
	 * throughout the class.
	 */
	public static int gameMode;
	/**
	 * Mode-6 sub-state, changed only through applyState.
	 */
	private int currentState = 0;
	public static int frameIndex = 0;
	/**
	 * Number of track pieces, read as a signed byte; also the number of zones.
	 */
	private byte pieceCount;
	/**
	 * Track flags: value 1 marks a lapped circuit where laps are counted on wrap-around, value 2 a
	 * point-to-point track with start and finish objects.
	 */
	private byte trackFlags;
	/**
	 * Track positions of the start and finish lines and the zones that contain them.
	 */
	private int startLine;
	private int startZone;
	private int finishLine;
	private int finishZone;
	/**
	 * Mode 2 gate order (index c is gate c) and, for mode 1, the object indices of the type-17
	 * targets.
	 */
	private int[] checkpointGates;
	private int[] columnOffsets;
	/**
	 * Mode 1 score tables: one row of per-target points per racer slot, and each slot's running
	 * total.
	 */
	private static int[][] bestScores;
	public static int[] bestTimes;
	/**
	 * Count of targets scored by the player's hits and checkpoints collected.
	 */
	private int activeRow;
	/**
	 * Clock that climbs to 200 ms and then jumps to -200, advanced while targets or checkpoints
	 * are tracked.
	 */
	private int lineCount = 0;
	/**
	 * Mode 2 time per checkpoint in ms: allowances start as a copy of checkpointTimes and carry
	 * leftover time forward; collected marks the gates passed.
	 */
	private int[] checkpointAllowances;
	private int[] checkpointTimes;
	private boolean[] collected;
	/**
	 * Mode 2 time left in ms, counted down by tryDeploy.
	 */
	private int currentValue;
	/**
	 * Heading angle of the player car and the camera angle; their difference picks the car pose.
	 */
	private int cameraTarget;
	private int cameraPosition;
	/**
	 * Whether start and finish line props are placed; false in modes 3, 6 and 7.
	 */
	private boolean spawnLineProps = true;
	/**
	 * Reused footprints of the two actors being tested in the collision pass.
	 */
	private Vector2 footprintA = new Vector2();
	private Vector2 footprintB = new Vector2();
	/**
	 * Random shake offsets; index 0 shifts the backdrop and the road horizontally in drawLabel.
	 */
	private int[] shakeOffsets = { 0, 0, 0 };
	private Cell playerCar;
	/**
	 * Pool of 30 actors built once; actors are switched on and off with spawnActor and deactivate
	 * rather than reallocated.
	 */
	private Cell[] actorList;
	/**
	 * Scenery grid of 100 rows of 10 ints: [0] kind (-1 free), [1] 1 for scattered props, [2]
	 * track position, [3] lateral offset, [4] road row, [5] clip offset, [6] depth, [7] screen x,
	 * [8] screen y, [9] owning zone (-1 free).
	 */
	private int[][] propRows;
	/**
	 * Actors sorted ascending by track position for collisions and drawing, and ranked actors
	 * sorted so the last entry is in first place.
	 */
	private Cell[] actorsByPosition;
	private Cell[] actorsByRank;
	/**
	 * Nearest flag value 4 actors ahead of and behind the player and nearest ranked actors ahead
	 * and behind, refreshed every updateActors call.
	 */
	private Cell policeAhead;
	private Cell policeBehind;
	private Cell racerAhead;
	private Cell racerBehind;
	/**
	 * Nitro charge from 0 to 6553600 (100.0).
	 */
	private int boostCharge;
	private int boostLevel;
	/**
	 * True while nitro is on and the car has a nitro upgrade.
	 */
	private boolean nitroEngaged;
	/**
	 * Runs 1000 ms after addScore changed the charge.
	 */
	private int chargeBonusTimer;
	/**
	 * Time spent above 0.8 speed ratio toward the 3000 ms charge bonus.
	 */
	private int fastTime;
	/**
	 * Signed distance to the nearest ranked actor behind (negative), used for the finish lead.
	 */
	private int racerBehindGap;
	/**
	 * Best lap time of the player; -1 until a lap is completed.
	 */
	private int bestLapTime;
	private byte raceLaps;
	private int hitCooldown;
	private int momentum;
	/**
	 * Lateral layout limits set on page 29 from LookupTables.layout; wallLimit = offRoadLimit +
	 * edgeWidth is where the car hits the wall, outerLimit adds the wall margin.
	 */
	public static int offRoadLimit;
	public static int spawnLateralLimit;
	private static int edgeWidth;
	private static int wallMargin;
	public static int wallLimit;
	public static int inverseWallLimit;
	public static int outerLimit;
	public static int hudHeight;
	/**
	 * True from the first addCell until losePursuers or a new race setup.
	 */
	public static boolean pursuitActive;
	/**
	 * Hit chain: step 1, 3 or 5 for consecutive different targets, the last target, and the 5000
	 * ms before the chain resets.
	 */
	private int hitChainStep;
	private int lastHitTimer;
	private Cell lastHitCar;
	/**
	 * Path built from the track pieces; positions along it are 16.16 distances that wrap at
	 * length().
	 */
	private TrackPath trackPath;
	/**
	 * Axis-aligned floor bounds of each piece, searched by zoneAt.
	 */
	private Bounds[] zoneBounds;
	/**
	 * Sorted gate positions, then each track object's projected lateral offset, track position,
	 * zone and type, and whether a one-time object was already spawned.
	 */
	private int[] checkpointPositions;
	private int[] spawnLaterals;
	private int[] spawnPositions;
	private short[] spawnZones;
	private byte[] spawnTypes;
	private boolean[] spawnUsed;
	/**
	 * Lateral camera target and steering target angle; offsetX (declared further down) is the
	 * steering offset they follow.
	 */
	public int headingOffset;
	public int steerYawTarget;
	private int phase;
	private int steerYaw;
	/**
	 * Handling values from the engine: steering rate, brake factor (also the unit of the lateral
	 * ranges) and return-to-centre rate.
	 */
	private int steerFactor;
	public int brakeFactor;
	private int driftDecay;
	/**
	 * Player track position at the previous race tick, used to measure how far it advanced.
	 */
	private int lastTrackPos;
	/**
	 * Signed steering hold time: negative while bit 1 is held, positive for bit 2.
	 */
	private int steerHoldTime;
	/**
	 * Top speed of the gear two below each index, 0 for the first two gears.
	 */
	private int[] gearBaseSpeeds;
	/**
	 * Car followed for slipstream, timer of the current stage, total time, and stage (0 none, 1
	 * building, 2 boosting).
	 */
	private Cell slipstreamCar;
	private int slipstreamTimer;
	private int slipstreamTime;
	private int slipstreamState;
	/**
	 * Steering bits from the keys, 1 and 2; isFlagSet counts a bit only while the other is clear.
	 */
	private int steerKeys;
	private int[] pointOffset = new int[2];
	/**
	 * Text id of the mode's name, shown by replaceBlock 61.
	 */
	private short modeNameTextId;

	/**
	 * Reused four-corner scratch (x, y, z, w) for piece footprints while loading and for vehicle
	 * boxes.
	 */
	private static int[][] boxCorners = new int[4][4];

	/**
	 * Number of registered pursuers, matching the non-null slots of pursuers.
	 */
	public int cellCount;
	private boolean canRepaint = true;
	/**
	 * Takedown count raised by onKnockout and compared with the engine's takedown goal.
	 */
	private int distance;
	private int cooldown;
	private int retreatTimer;
	/**
	 * Pursuit meter, clamped to ±10485760 (±160.0) and drawn by drawLabel 13.
	 */
	private int cameraOffset = 0;
	/**
	 * Blink clock of the pursuit HUD, positive about half the time, and how long the meter stays
	 * shown after a change.
	 */
	private int pursuitBlinkClock = 0;
	private int pursuitBarTimer = 0;
	private Buffer loadedData;
	private int hitCount;

	/**
	 * Up to 8 registered pursuers; null marks a free slot.
	 */
	private Cell[] pursuers = new Cell[8];
	/**
	 * Menu focus handed out by getPendingId; -1 until first requested.
	 */
	private int menuFocus = -1;
	/**
	 * Preload state: resource mask, ms until the next load, next table entry, and the current
	 * loading step.
	 */
	private long preloadMask;
	private int preloadDelay;
	private int preloadIndex;
	private int loadStep;

	/**
	 * Hides the checkpoint approach hint while the low-time warning shows; cheatFlag also
	 * suppresses checkpoint messages.
	 */
	private static boolean checkpointHintMuted = false;
	private static boolean cheatFlag = false;

	/**
	 * Nitro upgrade level of the selected car; 0 leaves nitro unusable.
	 */
	private int nitroLevel;
	private static byte emptyNitroFrame = 1;

	private int blinkCounter = 0;
	/**
	 * pauseRequested makes reset push the pause page only once; resumed records a return from an
	 * interruption.
	 */
	private boolean pauseRequested;
	private boolean resumed;
	private boolean eventPending;
	private boolean eventHandled;
	private boolean bannerShown = false;

	private Sprite markerSprite;
	/**
	 * Preset collision boxes as min x, min z, max x, max z: wide for kinds 30 and 31 (x ±0.45, z
	 * -0.35 to 0.65), default x ±0.35 and z ±0.25.
	 */
	private static final int[] wideHitBox = { -29491, -22937, 29491, 42598 };
	private static final int[] defaultHitBox = { -22937, -16384, 22937, 16384 };
	/**
	 * Message-script player; update advances it with the elapsed time on the loading, intro, race
	 * and outro pages.
	 */
	private Effects scriptPlayer = new Effects(this, null);
	/**
	 * Screen-shake strength from 0 to 32768 (0.5), decaying in tryDeploy.
	 */
	private int shakeAmount;
	/**
	 * 3000 ms after the race starts; any steering key clears it early.
	 */
	private static int flashTimer2 = 0;
	/**
	 * Latched once speed passes 9.0 without nitro, released below 1.0.
	 */
	private boolean highSpeedLatched;
	/**
	 * Steering ramp and the steer rate built from it, kept between ticks.
	 */
	private static int steerRamp = 0;
	private static int steerRate = 0;
	/**
	 * Set when going off-road triggered a pursuer; clearRedraw resets it.
	 */
	private boolean roadblockPending;
	/**
	 * Steering pull per road-curve step 0 to 3 (0, 0.2, 0.4, 0.65); steerAmount gives it the sign
	 * opposite to the curve.
	 */
	private static final int[] curveSteerTable;

	/**
	 * Range of the random traffic interval in ms, set per traffic level on page 29.
	 */
	private int trafficIntervalMin = 1200;
	private int trafficIntervalMax = 1600;
	private int totalLaps;
	private int trafficLevel;
	/**
	 * 1.0 divided by the total laps; scales the traffic intervals, so more laps give shorter ones.
	 */
	private int lapFraction;
	/**
	 * Traffic block bits: value 1 stops traffic spawns; losePursuers restores the reset value.
	 */
	private int trafficBlockReset;
	private int trafficBlockBits;
	/**
	 * Time and distance left until the next traffic car.
	 */
	private int trafficTimeLeft;
	private int trafficDistanceLeft;
	/**
	 * True while an actor sits about 14.0 ahead of the player, where new cars appear.
	 */
	private boolean spawnPointTaken;
	/**
	 * Distance left until the next pursuer and the range it is drawn from.
	 */
	private int pursuerGap;
	private int pursuerGapMin;
	private int pursuerGapMax;
	private int bgOffsetY;
	private int hitCount2;
	/**
	 * Pursuers spawned so far, capped against the takedown goal in deployPursuer.
	 */
	private int pursuersSpawned;
	/**
	 * Live traffic and racer counts kept by addTraffic/removeTraffic and addRacer/removeRacer;
	 * racerCount - 1 indexes the leader in actorsByRank.
	 */
	private int trafficCount;
	private int racerCount;
	/**
	 * Player's lead over the next racer at the finish in quarters of 1.0 (1.0 gives 4), 0 when the
	 * player is not first.
	 */
	private int finishLead;
	/**
	 * Whole second of play at which the last mode-1 penalty was applied.
	 */
	private static int lastPenaltySecond;
	/**
	 * Which of the three mode-1 target racers (subkinds 10 to 12) have finished.
	 */
	private static boolean[] targetsFinished;
	private final int screenWidth = engine.screenWidth();
	private final int screenHeight = engine.screenHeight();
	/**
	 * Angle in degrees and radius in pixels of the loading arrow in drawLabel 20.
	 */
	private static int arrowAngle;
	private short arrowRadius;
	/**
	 * Blocks a new near-miss bonus for 500 ms after a collision or a near miss.
	 */
	private int nearMissCooldown;
	/**
	 * Set to 1500 or 2500 ms after a hard player hit and counted down in updateRace.
	 */
	public int impactTimer;
	/**
	 * Sideways bounce velocity after hitting a wall or a heavy car, decaying toward 0.
	 */
	private int lateralBounce;
	private int[] dragPoints;
	/**
	 * Clock that cycles through 4000 ms on pages that are not result pages.
	 */
	private int timeLimit;
	/**
	 * Bit set rebuilt by advanceState every tick; stateTimer is ORed into it.
	 */
	private int stateFlags;
	private int stateTimer;
	/**
	 * Time spent on reward page 36.
	 */
	private static int rewardPageTimer;
	/**
	 * Progress is saved only once per instance, on the first result page.
	 */
	private boolean progressSaved;
	private boolean flashFlag;
	/**
	 * Main message, third message and high-priority message, each with its own display timer in
	 * ms.
	 */
	private final Buffer commandNext;
	private int messageTimer;
	private final Buffer thirdMessage;
	private int thirdMessageTimer;
	private final Buffer secondMessage;
	private int secondMessageTimer;
	/**
	 * Phase and tick counter of the blinking screen border in the pursuit HUD.
	 */
	private int borderBlinkPhase;
	private int borderBlinkTicks;
	/**
	 * True on a race tick where the car slides more than 1.5 ranges from the bend's centre; set in
	 * updateRace.
	 */
	public boolean drifting;
	/**
	 * Mode 6 outcome, set by endChallenge.
	 */
	private boolean challengeWon;
	/**
	 * The mode 2 loss voice line plays only once per instance.
	 */
	private boolean lossLinePending;
	private static final Buffer placeholderText;
	/**
	 * After setTransitionHeld, ms until the page state restarts if the hold is still set.
	 */
	private int transitionHoldTimer;
	private boolean transitionHeld;
	/**
	 * Toggling icon frame of the takedown counter, and the player's total on the previous
	 * leaderboard draw.
	 */
	private int counterIconFrame;
	private int lastDrawnScore;
	/**
	 * Rewards granted on page 36 and the reward slot used.
	 */
	public static int rewardsEarned;
	public static int rewardSlot;
	private static int starsBefore;

	/**
	 * Mode-1 penalty state, the loading arrow angle and the fallback dialog text start out here
	 * for every instance of the class.
	 */
	static
	{
		int[] steps = { 0, 16384, 21626, 26214 };
		curveSteerTable = new int[] { 0, 13107, 26214, 42598 };
		lastPenaltySecond = 0;
		targetsFinished = new boolean[] { false, false, false };
		arrowAngle = 60;
		placeholderText = new Buffer("XXX");
		new Buffer(" ");
		new Buffer("/");
	}

	// Reads the 90-entry profile tables from resource 77.
	private final void loadTables()
	{
		// Any IOException is swallowed; tables assigned before it keep their new contents and the
		// others keep what they held before.
		try
		{
			InputStream stream = engine.getArchive().openStream(77);
			DataInputStream data = new DataInputStream(stream);
			// Format: one byte with the table count, then 90 big-endian shorts per table as
			// DataInputStream reads them.
			byte tableCount = data.readByte();
			for (int t = 0; t < tableCount; t++)
			{
				short[] values = new short[90];
				for (int k = 0; k < 90; k++)
				{
					values[k] = data.readShort();
				}
				// Tables 0 and 2 both go to roadWidths and 1 and 3 to roadHalfWidths, so a later
				// table replaces an earlier one; tables from index 4 on are read and dropped.
				switch (t)
				{
					case 0:
						roadWidths = values;
						break;
					case 1:
						roadHalfWidths = values;
						break;
					case 2:
						roadWidths = values;
						break;
					case 3:
						roadHalfWidths = values;
						break;
					default:
						break;
				}
			}
			data.close();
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
		// Only mode 6 has side effects: state 1 plays script 23, sends every kind-4 actor into
		// behaviour 11 and puts kind-32 actors in mode 1; state 2 plays script 24. Every path
		// stores the new state.
		switch (gameMode)
		{
			case 6:
				switch (newState)
				{
					case 1:
						Effects.play(23);
						// Walks all 30 pooled actors, active or not.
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

	public final byte getTrackFlags()
	{
		return trackFlags;
	}

	public final int getPhase()
	{
		return phase;
	}

	public final void attachCell(Cell cell)
	{
		// Starts slipstream stage 1 for 2000 ms; updateRace then checks that the car stays 0 to
		// 6.0 ahead and within 0.2 sideways, switches to stage 2 for 3000 ms and finally calls
		// detachCell.
		this.slipstreamCar = cell;
		slipstreamState = 1;
		slipstreamTimer = 2000;
		slipstreamTime = 0;
		slipstreamFlame.setActive(true);
	}

	public final void detachCell()
	{
		this.slipstreamCar = null;
		slipstreamState = 0;
		slipstreamTimer = 0;
		slipstreamTime = 0;
		slipstreamFlame.setActive(false);
		slipstreamBurst.setActive(false);
	}

	public final boolean isCellActive()
	{
		return slipstreamState != 0;
	}

	public final boolean isCellFinished()
	{
		return slipstreamState == 2;
	}

	public final boolean isFlagSet(int flag)
	{
		// Example: steerKeys 3 (both held) gives false for either flag, so opposite keys cancel;
		// steerKeys 1 gives isFlagSet(1) true and isFlagSet(2) false.
		int other = (flag == 1) ? 2 : 1;
		return (steerKeys & flag) != 0 && (steerKeys & other) == 0;
	}

	private void movePursuitMeter(int amount)
	{
		// setPursuitMeter clamps the new sum to ±160.0 and shows the bar for another 3000 ms.
		cameraOffset += amount;
		setPursuitMeter(cameraOffset);
	}

	public final void addCell(Cell cell)
	{
		boolean added = false;
		// Pursuit counts as active even when all 8 slots are taken and the cell is not stored.
		pursuitActive = true;
		if (canRepaint)
		{
			canRepaint = true;
		}
		if (cellCount < 8)
		{
			// Stores the cell in the first free slot; presence is not checked, so the same cell
			// added twice takes two slots.
			for (int j = 0; j < 8; j++)
			{
				if (pursuers[j] == null)
				{
					pursuers[j] = cell;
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
		// The first pursuer, or any new one while the meter is below zero, restarts the meter at 0
		// and the blink clock.
		if (cameraOffset < 0 || cellCount == 1)
		{
			setPursuitMeter(0);
			pursuitBlinkClock = 0;
		}
	}

	public final void removeCell(Cell cell)
	{
		for (int j = 0; j < 8; j++)
		{
			// Only the first matching slot is cleared; an unknown cell changes nothing.
			if (pursuers[j] == cell)
			{
				pursuers[j] = null;
				cellCount--;
				return;
			}
		}
	}

	private void losePursuers()
	{
		// Runs when the meter falls to -160.0: each registered pursuer turns around and is
		// dropped, the counts reset, traffic blocking returns to its reset value and text 260 is
		// shown.
		for (int j = 0; j < 8; j++)
		{
			if (pursuers[j] != null)
			{
				pursuers[j].turnAround();
				pursuers[j] = null;
			}
		}
		pursuitActive = false;
		cellCount = 0;
		hitCount2 = 0;
		trafficBlockBits = trafficBlockReset;
		showText(260, true);
	}

	public final Cell[] getCells()
	{
		return pursuers;
	}

	public GameScreen3(GameCanvas canvas, TextRenderer display, SpriteState spriteState, FrameScript frameScript)
	{
		super(canvas, display, spriteState, frameScript);
		engine.screenHeight();
		engine.screenHeight();
		arrowRadius = 30;
		// dragPoints is allocated here because setDrawRegion writes its four entries at the end of
		// the constructor.
		dragPoints = new int[4];
		timeLimit = 4000;
		flashFlag = false;
		// Message buffers created once and refilled in place by showMessage and queueHighPriority.
		commandNext = new Buffer(32);
		thirdMessage = new Buffer(32);
		secondMessage = new Buffer(32);
		new Buffer(32);
		challengeWon = false;
		lossLinePending = true;
		counterIconFrame = 0;
		lastDrawnScore = -1;

		gameMode = canvas.getEventMode();
		eventIndex = engine.getCurrentEvent();
		applyState(0);
		raceLaps = 1;

		trackFlags = canvas.getTrackFlags(canvas.getCurrentTrack());

		trackPath = new TrackPath();
		// The 30-actor pool is built only once per instance; actorsByPosition later holds the same
		// cells in sorted order.
		if (actorList == null)
		{
			Cell[] cells = new Cell[30];
			for (int i = 0; i < 30; i++)
				cells[i] = new Cell(this);
			actorList = cells;
			actorsByPosition = new Cell[30];
		}
		setPursuitMeter(0);

		// Screen size and centre x go into statics the road drawer reads; the horizon starts at
		// the bottom of the canvas.
		canvasWidth = screenWidth;
		canvasHeight = screenHeight;
		screenCenterX = 0 + (canvasWidth >> 1);
		setDrawRegion();
		horizonY = canvasHeight;
	}

	public final void init()
	{
		arrowAngle = 60;
		modeNameTextId = GameCanvas.getModeNameTextId(gameMode);
		// Opens the loading page 26; the loading steps then run one per tick from update.
		state.queueGoTo(26);
	}

	private final int getPendingId()
	{
		// The first call after enterPage(26) set menuFocus to -1 clears the engine's newly-opened
		// mark and fixes the focus at 0; later calls return it unchanged.
		if (menuFocus != -1)
		{
			return menuFocus;
		}
		engine.clearNewlyOpened();
		menuFocus = 0;
		return menuFocus;
	}

	private static void collectGarbage()
	{
		// Called before each loading step and after the track pieces are read; sleeps 100 ms after
		// requesting collection, ignoring an interruption.
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException e)
		{
		}
	}

	private void selectThemeAndPreloads()
	{
		// Bit value 4 is always requested; each theme adds one bit from 2048 (theme 0) to 131072
		// (theme 6) and sets the ground and sky colours. An unknown theme adds no bit and keeps
		// the previous colours.
		preloadMask = 4L;
		engine.refreshSelection();
		switch (engine.getThemeOf(engine.getCurrentEvent()))
		{
			case 0:
				preloadMask |= 2048L;
				groundColor = 5922145;
				skyColor = 8891358;
				break;
			case 1:
				preloadMask |= 4096L;
				groundColor = 12485467;
				skyColor = 13540208;
				break;
			case 2:
				preloadMask |= 8192L;
				groundColor = 5922145;
				skyColor = 3349582;
				break;
			case 3:
				preloadMask |= 16384L;
				groundColor = 12485467;
				skyColor = 9479859;
				break;
			case 4:
				preloadMask |= 32768L;
				groundColor = 12043727;
				skyColor = 7306382;
				break;
			case 5:
				preloadMask |= 65536L;
				groundColor = 5922145;
				skyColor = 202308;
				break;
			case 6:
				preloadMask |= 131072L;
				groundColor = 5922145;
				skyColor = 9612730;
				break;
		}
		// Adds the resource bits of every car that can appear: the player's, model 6 plus 1L << 38
		// when traffic is on, model 5 plus 1L << 39 when engine.getLimit() is positive, each
		// opponent, each event item and each shuffled model.
		int carModel = engine.getSelectedCar();
		preloadMask |= engine.getCarPreloadMask(carModel);
		if (engine.getTrafficLevel() > 0)
		{
			preloadMask |= engine.getCarPreloadMask(6);
			preloadMask |= 274877906944L;
		}
		if (engine.getLimit() > 0)
		{
			preloadMask |= engine.getCarPreloadMask(5);
			preloadMask |= 549755813888L;
		}
		int[] opponentModels;
		if ((opponentModels = engine.getOpponentCars()).length > 0)
		{
			for (int j = 0; j < opponentModels.length; j++)
			{
				preloadMask |= engine.getCarPreloadMask(opponentModels[j]);
			}
		}
		// engine.reshuffle() runs before the event item ids and the shuffle table are read.
		engine.reshuffle();
		int[] itemIds = engine.getEventItemIds();
		int[] shuffledModels = GameCanvas.getShuffleTable();
		for (int j = 0; j < itemIds.length; j++)
		{
			preloadMask |= engine.getCarPreloadMask(itemIds[j]);
		}
		for (int j = 0; j < shuffledModels.length; j++)
		{
			preloadMask |= engine.getCarPreloadMask(shuffledModels[j]);
		}
	}

	// Loads the next resource enabled by preloadMask; true once progress reaches 50.
	private boolean preloadStep(int delta)
	{
		Archive archive = engine.getArchive();
		// Work happens only once the delay has run out; each pass loads at most one resource and
		// then waits 64 ms of elapsed time before the next.
		if (preloadDelay <= 0)
		{
			int found = 0;
			// Entries whose mask shares no bit with preloadMask are stepped over without loading,
			// so one pass may walk past many entries before its single load.
			while (found <= 0 && preloadIndex < engine.preloadCount)
			{
				// preloadTable holds pairs: the resource id at 2i and its mask at 2i + 1.
				int index = preloadIndex << 1;
				int entryId = (int) GameCanvas.preloadTable[index];
				long entryMask = GameCanvas.preloadTable[index + 1];
				boolean fail = false;
				if ((entryMask & preloadMask) != 0L)
				{
					// Mask bit value 64 marks an image, which becomes the backdrop (the last one
					// loaded wins); every other entry is loaded as a sound.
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
					preloadIndex++;
				}
				else break; // a failed load (low memory) is retried on a later tick, not in a tight loop
				// Progress maps the table index onto 40 to 50: with 20 entries and preloadIndex
				// 10, 40 + 10 × 10 / 20 = 45.
				loadPercent = 40 + 10 * preloadIndex / engine.preloadCount;
			}
			preloadDelay = 64;
		}
		else
		{
			preloadDelay -= delta;
		}
		// Exactly 50 is reached only when preloadIndex equals preloadCount.
		if (loadPercent == 50)
		{
			return true;
		}
		return false;
	}

	private void buildRowDistances()
	{
		// Angles run evenly from 17157 up to the angle FixedMath.atan2 gives for 17.0 and 1.0, one
		// per row; table[89 - j] stores their tangent (sin / cos), so row 0 gets the value of the
		// largest angle and row 89 that of the smallest.
		int span = FixedMath.atan2(1114112, 65536) - 17157;
		int[] table = new int[90];
		for (int j = 0; j < 90; j++)
		{
			int angle = 17157 + j * span / 90;
			table[89 - j] = FixedMath.div(FixedMath.sin(angle), FixedMath.cos(angle));
		}
		rowDistances = table;
	}

	private void resetRound()
	{
		// Clears shake, the outro clock, steering and key bits, and switches off every overlay
		// sprite of the player car; called at the player's finish and on entering pages 29 and 31
		// to 33.
		GameCanvas.clearInts(shakeOffsets, 0);
		shakeAmount = 0;
		outroElapsed = 0; outroDone = false; // the outro clock restarts on every outro page (31-33 call resetRound on entry)
		phase = 0;
		steerYaw = 0;
		// The camera snaps to its target so no steering lag carries over.
		cameraPosition = cameraTarget;
		steerKeys = 0;
		setBackdropScroll(0);
		playerCar.setEffectShown(false);
		beamSprite.setActive(false);
		rightSmoke.setActive(false);
		leftSmoke.setActive(false);
		slipstreamFlame.setActive(false);
		nitroFlame.setActive(false);
		slipstreamBurst.setActive(false);
	}

	// Sets the backdrop's horizontal scroll (16.16 pixels); resetRound puts it back to 0
	private void setBackdropScroll(int offset)
	{
		backdropScroll = offset;
	}

	private final void loadHandling()
	{
		steerFactor = engine.getSteerFactor();
		brakeFactor = engine.getBrakeFactor();
		driftDecay = engine.getDriftDecay();
		// Pose thresholds from the brake factor: unit = brake / 16, then 3, 5 and 9 units; a brake
		// factor of 1.0 (65536) gives 12288, 20480 and 36864, while the first threshold stays 512.
		int unit = brakeFactor >> 4;
		poseLimit1 = 512;
		poseLimit2 = unit + (unit << 1);
		poseLimit3 = poseLimit2 + (unit << 1);
		poseLimit4 = poseLimit3 + (unit << 2);
		int[] heights = new int[engine.getGearCount()];
		heights[0] = 0;
		heights[1] = 0;
		for (int j = 2; j < heights.length; j++)
		{
			heights[j] = playerCar.getGearTopSpeed(j - 2);
		}
		gearBaseSpeeds = heights;
		int[] scaled = new int[engine.getGearCount()];
		for (int j = 0; j < scaled.length; j++)
		{
			scaled[j] = FixedMath.div(65536, playerCar.getGearTopSpeed(j) - gearBaseSpeeds[j]);
		}
	}

	public final void reset()
	{
		if (pauseRequested)
		{
			return;
		}
		engine.stopMusicIf(true);
		switch (state.current)
		{
			case 28:
			case 30:
			case 31:
			case 32:
			case 33:
				pauseRequested = true;
				state.queuePush(40);
				break;
		}
	}

	public final void pause()
	{
		resumed = true;
		switch (state.current)
		{
			case 26:
				if (loadStep <= 3)
				{
					loadStep = 0;
					return;
				}
				loadStep--;
				break;
		}
	}

	public final void resume()
	{
		engine.getSoundManager().stopAll();
		Effects.reset();
		GameCanvas.clearSliderStates();
		GameCanvas.releaseAssets(-4L, 0);
		engine.setRedraw(false);
	}

    public int outroValue;
    private byte[] savedScene;
    private int nextEventTime;
    private int startPhase;
    private boolean resultShown;
    private boolean outroDone = false;
    private int collectableCount;
    private static int loadingBarWidth;
    private boolean submitPending;
    private boolean pausedLatch;

    public final void update(int elapsed) {
        state.update(elapsed);
        if (transitionHoldTimer > 0) {
            transitionHoldTimer -= elapsed;
            if (transitionHoldTimer <= 0 && transitionHeld) {
                state.restart();
                transitionHeld = false;
            }
        }
        if (state.current == 30) {
            if (!engine.isCheatOn(2) && !engine.isCheatOn(4) && !engine.isCheatOn(5) && !engine.isCheatOn(6)) {
                if (engine.isCheatOn(3)) {
                    state.queueReplace(gameMode == 3 ? 33 : 32);
                }
            } else {
                state.queueReplace(31);
            }
        }
        if (submitPending) {
            switch (state.current) {
                case 28:
                case 30:
                case 31:
                case 32:
                case 33:
                    engine.setLapTime(getScore());
                    submitPending = false;
                    resultShown = false;
                    break;
                default:
                    break;
            }
        }
        switch (state.current) {
            case 26:
                if (loadPercent < 100) {
                    if (!state.isBusy()) {
                        collectGarbage();
                        switch (loadStep) {
                            case 0:
                                savedScene = engine.getCarChoices();
                                loadPercent = 3;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 1:
                                loadPercent = 10;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 2:
                                try {
                                    short trackId = engine.getTrackResourceId();
                                    Archive archive = engine.getArchive();
                                    trackPath.clear();
                                    InputStream stream = archive.openStream(trackId);
                                    DataInputStream in = new DataInputStream(stream);
                                    int[] point = scratchPoint;
                                    int[][] corners = boxCorners;
                                    pieceCount = in.readByte();
                                    pieceHeights = new int[pieceCount];
                                    pieceModels = new int[pieceCount];
                                    zoneBounds = new Bounds[pieceCount];
                                    Matrix matrix = scratchMatrix;
                                    for (int segment = 0; segment < pieceCount; segment++) {
                                        int posX = in.readInt();
                                        int posZ = in.readInt();
                                        short angle = in.readShort();
                                        byte segmentFlags = in.readByte();
                                        boolean mirrored = (segmentFlags & 1) != 0;
                                        short model = Mapping.ids[in.readShort()];
                                        pieceModels[segment] = model;
                                        matrix.identity();
                                        GameCanvas.translate(matrix, posX, posZ);
                                        if (mirrored) {
                                            GameCanvas.scale(matrix, -65536, 65536, 65536);
                                        }
                                        GameCanvas.rotate(matrix, -(angle << 16), 65536);
                                        pieceHeights[segment] = in.readInt();
                                        int[][] modelPoints = engine.getRoadModelPoints(model);
                                        for (int p = 0; p < modelPoints.length; p++) {
                                            System.arraycopy(modelPoints[p], 0, point, 0, 3);
                                            point[3] = 65536;
                                            GameCanvas.transform(matrix, point);
                                            int heading = -modelPoints[p][3];
                                            if (mirrored) {
                                                heading = -heading;
                                            }
                                            trackPath.addPoint(point[0], point[1], point[2], heading, segmentFlags, segment);
                                        }
                                        // Transform the four corners of the model's footprint
                                        int[] modelBounds = engine.getRoadModelBox(model);
                                        corners[0][0] = modelBounds[0];
                                        corners[0][1] = 0;
                                        corners[0][2] = modelBounds[1];
                                        corners[0][3] = 65536;
                                        corners[1][0] = modelBounds[0];
                                        corners[1][1] = 0;
                                        corners[1][2] = modelBounds[3];
                                        corners[1][3] = 65536;
                                        corners[2][0] = modelBounds[2];
                                        corners[2][1] = 0;
                                        corners[2][2] = modelBounds[1];
                                        corners[2][3] = 65536;
                                        corners[3][0] = modelBounds[2];
                                        corners[3][1] = 0;
                                        corners[3][2] = modelBounds[3];
                                        corners[3][3] = 65536;
                                        GameCanvas.transform(matrix, corners[0]);
                                        GameCanvas.transform(matrix, corners[1]);
                                        GameCanvas.transform(matrix, corners[2]);
                                        GameCanvas.transform(matrix, corners[3]);
                                        zoneBounds[segment] = new Bounds();
                                        int minX = Math.min(Math.min(corners[0][0], corners[1][0]),
                                                Math.min(corners[2][0], corners[3][0]));
                                        int minZ = Math.min(Math.min(corners[0][2], corners[1][2]),
                                                Math.min(corners[2][2], corners[3][2]));
                                        int maxX = Math.max(Math.max(corners[0][0], corners[1][0]),
                                                Math.max(corners[2][0], corners[3][0]));
                                        int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]),
                                                Math.max(corners[2][2], corners[3][2]));
                                        Bounds bounds = zoneBounds[segment];
                                        bounds.minX = minX;
                                        bounds.minZ = minZ;
                                        bounds.maxX = maxX;
                                        bounds.maxZ = maxZ;
                                    }
                                    collectGarbage();
                                    trackPath.build((trackFlags & 2) == 0, false);
                                    int pointCount = trackPath.size();
                                    pointHeights = new int[pointCount];
                                    int currentSegment = -1;
                                    int nextSegment = -1;
                                    int pointsInSegment = 0;
                                    int pointInSegment = 0;
                                    // Spread each segment's distance evenly over its points
                                    for (int p = 0; p < pointCount; p++) {
                                        if (currentSegment != trackPath.zoneOf(p)) {
                                            nextSegment = ((currentSegment = trackPath.zoneOf(p)) + 1) % pieceCount;
                                            pointInSegment = 0;
                                            pointsInSegment = 0;
                                            int q = p;
                                            while (q < pointCount && currentSegment == trackPath.zoneOf(q)) {
                                                q++;
                                                pointsInSegment++;
                                            }
                                        }
                                        int step = FixedMath.div(pieceHeights[nextSegment] - pieceHeights[currentSegment],
                                                pointsInSegment << 16);
                                        pointHeights[p] = pieceHeights[currentSegment] + step * pointInSegment;
                                        pointInSegment++;
                                    }
                                    short objectCount = in.readShort();
                                    int[] projected = scratchPoint;
                                    int[] xs = new int[objectCount];
                                    int[] zs = new int[objectCount];
                                    byte[] types = new byte[objectCount];
                                    byte[] gateTypes = new byte[objectCount];
                                    int[] gateX = new int[objectCount];
                                    int[] gateZ = new int[objectCount];
                                    int gateCount = 0;
                                    short[] segments = new short[objectCount];
                                    boolean[] collected = new boolean[objectCount];
                                    for (int o = 0; o < objectCount; o++) {
                                        int objX = in.readInt();
                                        int objZ = in.readInt();
                                        types[o] = (byte) Mapping.ids[in.readShort()];
                                        byte objSegment;
                                        if ((objSegment = zoneAt(objX, objZ, -1)) != -1) {
                                            segments[o] = objSegment;
                                            trackPath.project(projected, objX, objZ, objSegment, false);
                                            xs[o] = projected[0];
                                            zs[o] = projected[1];
                                            collected[o] = false;
                                            if (types[o] == 18) {
                                                gateTypes[gateCount] = types[o];
                                                gateX[gateCount] = xs[o];
                                                gateZ[gateCount] = zs[o];
                                                gateCount++;
                                            }
                                        }
                                    }
                                    for (int j = 0; j < gateCount; j++) {
                                        for (int k = j + 1; k < gateCount; k++) {
                                            if (j < objectCount && k < objectCount && gateZ[k] <= gateZ[j]) {
                                                int tmpZ = gateZ[k];
                                                gateZ[k] = gateZ[j];
                                                gateZ[j] = tmpZ;
                                                int tmpX = gateX[k];
                                                gateX[k] = gateX[j];
                                                gateX[j] = tmpX;
                                            }
                                        }
                                    }
                                    checkpointPositions = gateZ;
                                    spawnLaterals = xs;
                                    spawnPositions = zs;
                                    spawnZones = segments;
                                    spawnTypes = types;
                                    spawnUsed = collected;
                                    int startDistance = 0;
                                    int endDistance = trackPath.length();
                                    if ((trackFlags & 2) != 0) {
                                        int startIndex = GameCanvas.findByte(23, spawnTypes);
                                        startDistance = spawnPositions[startIndex];
                                        int endIndex = GameCanvas.findByte(24, spawnTypes);
                                        endDistance = spawnPositions[endIndex];
                                        raceLaps = 1;
                                    }
                                    startLine = startDistance;
                                    finishLine = endDistance;
                                    if (gameMode == 1) {
                                        int slots;
                                        bestScores = new int[slots = engine.getOpponentCars().length + 1][];
                                        bestTimes = new int[slots];
                                        int count;
                                        if ((count = GameCanvas.countByte(17, spawnTypes)) > 0) {
                                            columnOffsets = new int[count];
                                            int index = -1;
                                            for (int g = 0; g < count; g++) {
                                                index = GameCanvas.findByteFrom(17, spawnTypes, index + 1);
                                                columnOffsets[g] = index;
                                            }
                                            for (int g = 0; g < bestScores.length; g++) {
                                                bestScores[g] = new int[count];
                                            }
                                        }
                                    }
                                    int checkpointCount;
                                    if (gameMode == 2 && (checkpointCount = GameCanvas.countByte(18, spawnTypes)) > 0) {
                                        checkpointGates = new int[checkpointCount];
                                        for (int c = 0; c < checkpointCount; c++) {
                                            checkpointGates[c] = c;
                                        }
                                        checkpointTimes = engine.getCheckpointTimes();
                                        checkpointAllowances = new int[checkpointTimes.length];
                                        for (int c = 0; c < checkpointTimes.length; c++) {
                                            checkpointAllowances[c] = checkpointTimes[c];
                                        }
                                        this.collected = new boolean[checkpointCount];
                                    }
                                    collectableCount = 0;
                                    for (int o = 0; o < spawnTypes.length; o++) {
                                        if (spawnTypes[o] == 4 || spawnTypes[o] == 6) {
                                            collectableCount++;
                                        }
                                    }
                                    collectableCount += engine.getEventItemIds().length;
                                    if (gameMode == 3 || gameMode == 7 || gameMode == 6) {
                                        collectableCount += 3;
                                    }
                                    in.close();
                                } catch (IOException e) {}
                                setUpScene();
                                farPropScale = FixedMath.div(roadWidths[0] << 16, roadWidths[89] << 16);
                                propScaleStep = FixedMath.div(65536 - farPropScale, 5832704);
                                roadRowOffsets = new int[90];
                                sliceSpans = new int[16];
                                sliceSlopes = new int[16];
                                sliceTops = new int[16];
                                sliceRows = new int[16];
                                buildDepthTable();
                                buildSlices();
                                loadPercent = 35;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 3:
                                loadPercent = 40;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 4:
                                if (preloadStep(elapsed)) {
                                    nextEventTime = Integer.MAX_VALUE;
                                    loadStep++;
                                }
                                loadingBarWidth = 2 * loadPercent + 60;
                                break;
                            case 5:
                                engine.clearCheat(4);
                                loadPercent = 60;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                            case 6:
                                startPhase = 1;
                                loadPercent = 75;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 7:
                                loadPercent = 80;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 8:
                                loadPercent = 85;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 9:
                                loadPercent = 88;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 10:
                                {
                                    int carModel = engine.getSelectedCar();
                                    carFrameIds = engine.getPoseAnimIds(carModel);
                                    impactStar = new Sprite();
                                    impactStar.setAnimation(74, 16);
                                    impactStar.setLooping(false);
                                    carSprite = new Sprite();
                                    carSprite.setAnimation(carFrameIds[5], 20);
                                    beamSprite = new Sprite();
                                    rightSmoke = new Sprite();
                                    rightSmoke.setAnimation(73, 4);
                                    rightSmoke.setLooping(false);
                                    leftSmoke = new Sprite();
                                    leftSmoke.setAnimation(73, 4);
                                    leftSmoke.setLooping(false);
                                    slipstreamFlame = new Sprite();
                                    slipstreamFlame.setAnimation(111, 4);
                                    slipstreamFlame.setLooping(false);
                                    nitroFlame = new Sprite();
                                    slipstreamBurst = new Sprite();
                                    slipstreamBurst.setAnimation(112, 4);
                                    slipstreamBurst.setLooping(false);
                                    new Sprite();
                                    markerSprite = new Sprite();
                                    new Sprite();
                                    loadPercent = 90;
                                    loadingBarWidth = 2 * loadPercent + 60;
                                    loadStep++;
                                    break;
                                }
                            case 11:
                                loadPercent = 93;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 12:
                                loadPercent = 99;
                                loadingBarWidth = 2 * loadPercent + 60;
                                loadStep++;
                                break;
                            case 13:
                                loadPercent = 100;
                                loadingBarWidth = 2 * loadPercent + 60;
                                break;
                            default:
                                loadStep = 0;
                                loadPercent = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
                    }
                }
                scriptPlayer.update(elapsed, this);
                break;
            case 27:
                if (engine.isMusicEnabled() && GameCanvas.isMusicOn()
                        && TrackTable.musicIds[engine.getCurrentTrack() << 1] != -1 && gameMode != 5) {
                    Effects.play(TrackTable.musicIds[engine.getCurrentTrack() << 1]);
                    state.queueReplace(28);
                    break;
                }
                state.queueReplace(28);
                break;
            case 28:
                {
                    introDuration = 3000;
                    carRoadHeight = roadHeightAtPlayer();
                    introElapsed += elapsed;
                    if (introElapsed < introDuration) {
                        introRise = FixedMath.mul(FixedMath.progress(0, introDuration, introElapsed), 3407872);
                    } else {
                        onSelectPressed();
                    }
                    updateIntro();
                    scriptPlayer.update(elapsed, this);
                    break;
                }
            case 30:
                scriptPlayer.update(elapsed << 1, this);
                tryDeploy(elapsed);
                break;
            case 31:
            case 32:
            case 33:
                {
                    scriptPlayer.update(elapsed, this);
                    outroElapsed += elapsed;
                    if (outroElapsed < 4000) {
                        outroValue = easeOut(outroElapsed << 6);
                        if (gameMode == 3 && state.current == 31) {
                            playerCar.speedUp(1024L);
                        } else {
                            playerCar.slowDown(1024L);
                        }
                        moveCamera(elapsed);
                        updateActors(elapsed);
                        outroDone = false;
                        break;
                    }
                    if (!outroDone) {
                        outroDone = true;
                        onSelectPressed();
                    }
                    break;
                }
            case 37:
                if (engine.starAnimStage != 0) {
                    engine.starAnimTimer -= elapsed;
                    if (engine.starAnimStage == 3) {
                        engine.starBlink = !engine.starBlink;
                    }
                    if (engine.starAnimTimer <= 0) {
                        engine.starAnimTimer = 500;
                        switch (engine.starAnimStage) {
                            case 1:
                                engine.starAnimStage = 2;
                                break;
                            case 2:
                                engine.starAnimStage = 3;
                                engine.starsAnimated++;
                                break;
                            case 3:
                                engine.starsShown++;
                                engine.starBlink = false;
                                if (engine.starsGained - engine.starsAnimated > 0) {
                                    engine.starAnimStage = 1;
                                    break;
                                }
                                engine.starAnimStage = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 39:
                engine.saveProgress();
                state.queueScreen(0, 6);
                break;
            default:
                break;
        }
        advanceState(elapsed);
        if (!isPaused()) {
            if (pausedLatch) {
                pausedLatch = false;
                pauseRequested = false; // back from the pause page: the next interruption pauses again (reset)
            }
            if (secondMessageTimer > 0) {
                secondMessageTimer -= elapsed;
                if (secondMessageTimer < 0) {
                    secondMessageTimer = 0;
                }
            }
            if (messageTimer > 0) {
                messageTimer -= elapsed;
                if (messageTimer < 0) {
                    messageTimer = 0;
                }
            }
            if (thirdMessageTimer > 0) {
                thirdMessageTimer -= elapsed;
                if (thirdMessageTimer < 0) {
                    thirdMessageTimer = 0;
                }
            }
            if (hitCooldown > 0) {
                hitCooldown -= elapsed;
            }
            if (pursuitBlinkClock > 300) {
                pursuitBlinkClock -= 600;
            } else {
                pursuitBlinkClock += elapsed;
            }
            if (pursuitBarTimer > 0) {
                pursuitBarTimer -= elapsed;
            }
            return;
        }
        if (!pausedLatch) {
            pausedLatch = true;
        }
    }

    private void setPursuitMeter(int offset) {
        cameraOffset = Math.min(offset, 10485760);
        cameraOffset = Math.max(cameraOffset, -10485760);
        pursuitBarTimer = 3000;
    }

    private int getPlayTime() {
        return playerCar.getElapsed() / 1000;
    }

    // Loading step 2: road profiles (resource 77), per-row distances, theme colours and the preload selection
    private void setUpScene() {
        loadTables();
        buildRowDistances();
        selectThemeAndPreloads();
    }

    // Per-row road offsets of the curve ahead, without the car term of updateRowOffsets (no car placed yet)
    private void buildDepthTable() {
        int pos = curvatureAhead;
        for (int row = 0; row < 90; row++) {
            roadRowOffsets[row] = pos >> 4;
            pos = (pos >> 1) + (pos >> 2) + (pos >> 3);
        }
    }

    // One flat slice over the whole look-ahead (14.0), laid out as the road drawing lays out its slices
    private void buildSlices() {
        int rows = FixedMath.mul(917504, rowsPerUnit);
        sliceSpans[0] = 917504;
        sliceSlopes[0] = 65536;
        sliceRows[0] = rows + 32768 >> 16;
        sliceTops[0] = FixedMath.mul(rows, sliceSlopes[0]) + 32768 >> 16;
        sliceCount = 1;
    }

    // Start sequence: keeps the road ahead and the scenery in view while the cars wait at the line
    private void updateIntro() {
        curvatureAhead = computeCurvature();
        updateRowOffsets();
        updateZoneSpawns();
    }

    // Ease-out of a 16.16 time: 1 - (1 - t)^2, t clamped to 0..1.0
    private static int easeOut(int t) {
        if (t <= 0) {
            return 0;
        }
        if (t >= 65536) {
            return 65536;
        }
        int rest = 65536 - t;
        return 65536 - FixedMath.mul(rest, rest);
    }

    // Outro: the view follows the player car (road bend, horizon, backdrop, sprites, scenery) while the cars run on
    private void moveCamera(int dt) {
        if (curvatureAhead != 0 && playerCar.getSpeed() > 0) {
            scrollBackdrop(FixedMath.mul(FixedMath.mul(curvatureAhead << 12, playerCar.getRoadCurve()), FixedMath.mul(dt << 16, 65)));
        }
        curvatureAhead = computeCurvature();
        updateRowOffsets();
        carRoadHeight = roadHeightAtPlayer();
        updateAnimations(dt);
        updateZoneSpawns();
    }

    private int getScore() {
        return playerCar.distanceScore() + playerCar.bonusScore();
    }

    // True while a pause page (40-42) is shown over the race
    private boolean isPaused() {
        int page = state.current;
        return page >= 40 && page <= 42;
    }
	private int            rumbleTimer;
	private int            directionTime;
	private int            finishDelay;
	private boolean        lapFlag;
	private boolean        goalFlag;
	public static int      selection;

	private void tryDeploy(int dt) {
		if (nearMissCooldown > 0) {
			nearMissCooldown -= dt;
		}
		if (playerCar.getDirection() == 0) {
			if (directionTime < 0) {
				directionTime = 0;
			}
			directionTime += dt;
		} else {
			if (directionTime > 0) {
				directionTime = 0;
			}
			directionTime -= dt;
		}
		if (gameMode == 1) {
			boolean anyFlag = false;
			for (int i = 0; i < targetsFinished.length; i++) {
				if (targetsFinished[i]) {
					anyFlag = true;
					break;
				}
			}
			if (anyFlag && getPlayTime() != lastPenaltySecond) {
				lastPenaltySecond = getPlayTime();
				bestTimes[0] -= 5;
				for (int i = 1; i < bestTimes.length; i++) {
					if (!targetsFinished[i - 1]) {
						bestTimes[i] -= 5;
					}
				}
			}
		}
		if (state.current != 30) {
			return;
		}
		if (gameMode == 3) {
			if (distance >= engine.getTakedownGoal()) {
				if (finishDelay <= 0) {
					if (distance >= engine.getTakedownGoal()) {
						state.queueReplace(31);
						showText(219, true);
					} else {
						state.queueReplace(32);
						showText(220, true);
					}
				}
				finishDelay -= dt;
			} else {
				deployPursuer(dt);
			}
		} else if (gameMode == 6) {
			deployPursuer(dt);
			if (distance >= engine.getTakedownGoal() && currentState == 0) {
				applyState(1);
			}
		} else if (gameMode == 7) {
			if (distance <= engine.getTakedownGoal()) {
				deployPursuer(dt);
				if (pursuitActive) {
					GameCanvas.getInstance().randomRange(-13127, 13127);
					GameCanvas.getInstance().randomRange(-13127, 13127);
					rumbleTimer -= dt;
					if (playerCar.getSpeed() < 40960 && rumbleTimer < 0) {
						playerCar.playRandomReaction(15);
						rumbleTimer = 400;
					}
				}
			}
		} else if (gameMode == 2) {
			currentValue -= dt;
		}
		if (trafficLevel != 0) {
			int step = dt << 6;
			boolean blocked = (trafficBlockBits & 1) != 0;
			int position = playerCar.getTrackPosition();
			int speed;
			int travelled = FixedMath.mul(speed = playerCar.getSpeed(), step);
			TrackPath carTrack;
			int segment = (carTrack = playerCar.getTrack()).findSegment(position + 917504);
			int segmentValue = carTrack.flagsAt(carTrack.indexAt(segment));
			boolean open = !spawnPointTaken && (segmentValue & 2) == 0;
			if (!blocked && open) {
				// slow cars count down by time, fast cars by distance covered
				if (speed < 737280) {
					trafficTimeLeft -= dt;
				} else {
					trafficDistanceLeft -= travelled;
				}
				if (trafficTimeLeft <= 0 || trafficDistanceLeft <= 0) {
					spawnActor(8, -1, position + 917504, engine.randomRange(-spawnLateralLimit, spawnLateralLimit));
					trafficTimeLeft = randomTrafficTime(trafficIntervalMin, trafficIntervalMax);
					trafficDistanceLeft = randomTrafficDistance(786432, 5324800);
				}
				sortByPosition();
			}
		}
		updateRace(dt);
		int scrollStep = FixedMath.mul(dt << 16, 65);
		if (curvatureAhead != 0 && playerCar.getSpeed() > 0) {
			scrollBackdrop(FixedMath.mul(FixedMath.mul(curvatureAhead << 12, playerCar.getRoadCurve()), scrollStep));
		}
		curvatureAhead = computeCurvature();
		updateRowOffsets();
		carRoadHeight = roadHeightAtPlayer();
		updateAnimations(dt);
		int shakeStep = dt << 6;
		if (shakeAmount > 0) {
			shakeAmount -= shakeStep;
			shakeAmount = Math.max(0, shakeAmount);
			int amplitude = FixedMath.lerp(0, 32768, shakeAmount);
			for (int i = 0; i < 3; i++) {
				shakeOffsets[i] = engine.randomRange(-amplitude >> 14, amplitude >> 14);
			}
		}
		updateZoneSpawns();
		if (lastHitTimer > 0) {
			lastHitTimer -= dt;
			if (lastHitTimer < 0) {
				lastHitCar = null;
				lastHitTimer = 0;
				hitChainStep = 1;
			}
		}
	}

	private void setModeFlag(boolean value) {
		switch (gameMode) {
			case 4:
				this.lapFlag = value;
				return;
			case 5:
				goalFlag = value;
				break;
			default:
				break;
		}
	}

	private void updateTrackPosition() {
		viewPosition = playerCar.getTrackPosition() - 73400;
		if (viewPosition < 0) {
			viewPosition += trackPath.length();
		}
		viewSegment = playerCar.getSegmentIndex();
	}

	// Scrolls the backdrop horizontally, wrapping around its width
	private void scrollBackdrop(int delta) {
		backdropScroll += delta;
		int width = backgroundImage.getWidth() << 16;
		while (backdropScroll < 0) {
			backdropScroll += width;
		}
		while (backdropScroll >= width) {
			backdropScroll -= width;
		}
	}

	// Builds per-column road offsets from the curvature ahead and the car's angle
	private void updateRowOffsets() {
		int pos = this.curvatureAhead;
		int baseHeading = FixedMath.mul(FixedMath.mul(playerCar.getLateralOffset(), roadWidths[75] << 15) + 32768, 52428) >> 16;
		int slope = screenCenterX * baseHeading;
		for (int column = 0; column < 90; column++) {
			int offset = 0;
			if (baseHeading != 0) {
				offset = FixedMath.mul((90 - column) * slope, scaleFactor) >> 16;
			}
			roadRowOffsets[column] = (pos >> 4) + offset;
			pos = (pos >> 1) + (pos >> 2) + (pos >> 3);
		}
	}

	// Sums the curvature of the track stretch ahead of the view position
	private int computeCurvature() {
		int sum = 0;
		int remaining = 917504;
		int position = this.viewPosition;
		int segment = this.viewSegment;
		int count = trackPath.segmentCount();
		int gap;
		if ((gap = trackPath.segmentStart(segment + 1) - position) < 0) {
			gap += trackPath.length();
		}
		while (gap < remaining) {
			int length;
			if ((length = trackPath.segmentStart(segment + 1) - position) < 0) {
				length += trackPath.length();
			}
			int curve = trackPath.curveAt(segment);
			remaining -= length;
			sum += curve * (length >> 11);
			position += length;
			if (++segment >= count) {
				segment -= count;
				position -= trackPath.length();
			}
			if ((gap = trackPath.segmentStart(segment + 1) - position) < 0) {
				gap += trackPath.length();
			}
		}
		return sum + trackPath.curveAt(segment) * (remaining >> 11);
	}

	private void updateAnimations(int dt) {
		if ((!playerCar.isBraking() || playerCar.getSpeed() != 0) && (playerCar.isAccelerating() || playerCar.getSpeed() > 0)) {
			carSprite.update(dt);
		}
		if (impactStar.isActive()) {
			impactStar.update(dt);
		}
		if (slipstreamBurst.isActive()) {
			slipstreamBurst.update(dt);
		}
	}

	// Computes the vehicle's tilted, axis-aligned box, then rotates it to the heading and stores its corners
	private void computeFootprint(Cell vehicle, Vector2 quad) {
		int heading = FixedMath.atan2(vehicle.getDirX(), vehicle.getDirY());
		int[] bounds;
		if (vehicle.hasFlag(1L)) {
			bounds = engine.getCollisionBox(vehicle.getModelId());
		} else {
			int[] presetBounds = new int[4];
			switch (vehicle.kind) {
				case 30:
				case 31:
					presetBounds[0] = wideHitBox[0];
					presetBounds[1] = wideHitBox[1];
					presetBounds[2] = wideHitBox[2];
					presetBounds[3] = wideHitBox[3];
					break;
				default:
					presetBounds[0] = defaultHitBox[0];
					presetBounds[1] = defaultHitBox[1];
					presetBounds[2] = defaultHitBox[2];
					presetBounds[3] = defaultHitBox[3];
					break;
			}
			bounds = presetBounds;
		}
		int[][] box = boxCorners;
		box[0][0] = bounds[0];
		box[0][1] = 0;
		box[0][2] = bounds[3];
		box[0][3] = 65536;
		box[1][0] = bounds[2];
		box[1][1] = 0;
		box[1][2] = bounds[3];
		box[1][3] = 65536;
		box[2][0] = bounds[2];
		box[2][1] = 0;
		box[2][2] = bounds[1];
		box[2][3] = 65536;
		box[3][0] = bounds[0];
		box[3][1] = 0;
		box[3][2] = bounds[1];
		box[3][3] = 65536;
		int tilt;
		if (vehicle == playerCar) {
			tilt = steerYaw + vehicle.getYaw();
		} else {
			tilt = vehicle.getBank() + vehicle.getYaw();
			if (vehicle.hasFlag(16L)) {
				tilt -= FixedMath.acos(0);
			}
		}
		int scaleX = 65536;
		if (Math.abs(tilt) > 6553) {
			scaleX = 55705;
		}
		Matrix matrix = scratchMatrix;
		matrix.identity();
		GameCanvas.scale(matrix, scaleX, 65536, 65536);
		GameCanvas.rotate(matrix, FixedMath.toRotation(tilt), 65536);
		for (byte corner = 0; corner < 4; corner++) {
			GameCanvas.transform(matrix, box[corner]);
		}
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int i = 0; i < 4; i++) {
			if (box[i][0] < minX) {
				minX = box[i][0];
			}
			if (box[i][0] > maxX) {
				maxX = box[i][0];
			}
			if (box[i][2] < minZ) {
				minZ = box[i][2];
			}
			if (box[i][2] > maxZ) {
				maxZ = box[i][2];
			}
		}
		box[0][0] = minX;
		box[0][1] = 0;
		box[0][2] = maxZ;
		box[0][3] = 65536;
		box[1][0] = maxX;
		box[1][1] = 0;
		box[1][2] = maxZ;
		box[1][3] = 65536;
		box[2][0] = maxX;
		box[2][1] = 0;
		box[2][2] = minZ;
		box[2][3] = 65536;
		box[3][0] = minX;
		box[3][1] = 0;
		box[3][2] = minZ;
		box[3][3] = 65536;
		matrix.identity();
		GameCanvas.translate(matrix, vehicle.getX(), vehicle.getY());
		GameCanvas.rotate(matrix, FixedMath.toRotation(heading), 65536);
		for (byte corner = 0; corner < 4; corner++) {
			GameCanvas.transform(matrix, box[corner]);
			quad.setCorner(corner, box[corner]);
		}
	}

	private void startShake() {
		if (shakeAmount > 0) {
			return;
		}
		shakeAmount = 32768;
	}

	public final void handleMessage(int type, Effects player) {
		switch (type) {
			case 3:
				{
					int id = Effects.readShort();
					int speaker = Effects.readByte();
					Effects.readByte();
					int side = Effects.readByte();
					int kind = Effects.readByte();
					int duration = Effects.readInt();
					switch (kind) {
						case 0:
							engine.startSlideBack(id, speaker, side, 266272, false);
							return;
						case 1:
							engine.startSlideBack(id, speaker, side, 266272, true);
							return;
						case 2:
							engine.startSlide(id, speaker, side, duration, false);
							return;
						case 3:
							engine.startSlide(id, speaker, side, duration, true);
							return;
						case 4:
							engine.startSlideForced(id, speaker, side, 266272);
							break;
						default:
							break;
					}
					return;
				}
			case 4:
				{
					int id = Effects.readByte();
					engine.setSliderState(id, 5);
					break;
				}
			default:
				break;
		}
	}

    public int offsetX;

    private void updateRace(int dt) {
        if (!isFlagSet(1) && !isFlagSet(2)) {
            steerRamp = 0;
        } else {
            int ratio = FixedMath.mul(FixedMath.mul(58982, steerFactor), dt << 6);
            steerRamp += ratio;
            steerRate = (steerFactor >> 1) + steerRamp;
            if (steerRate > (steerFactor << 1))
                steerRate = steerFactor << 1;
        }

        // camera follow
        int dtq = dt << 6;
        int speedRatio = playerCar.speedRatio();
        int offX = offsetX;
        int camY = headingOffset;

        int steerAmt = FixedMath.mul(52428, speedRatio);
        int center = steerAmount();

        int invSteer = FixedMath.mul(65536 - steerAmt, engine.getSteerFactor());
        int h2 = Math.min(FixedMath.mul(brakeFactor, invSteer), brakeFactor);
        int rangeY = Math.max(h2 << 4, 16384);
        int offsetLimit = rangeY << 1;
        if (offsetLimit > (brakeFactor << 3))
            offsetLimit = brakeFactor << 3;

        drifting = false;

        int advanced = playerCar.getTrackPosition() - lastTrackPos;
        lastTrackPos = playerCar.getTrackPosition();
        if (advanced > 0) {
            int delta = FixedMath.mul(center, FixedMath.div(advanced, 87381));
            if (isFlagSet(1) || isFlagSet(2))
                delta >>= 3;
            offX += delta;
            camY += delta;
            if (offX < -offsetLimit + center) offX = -offsetLimit + center;
            if (offX > offsetLimit + center) offX = offsetLimit + center;
        }

        boolean knockedOutStopped = !(!playerCar.hasFlag(1024L) || playerCar.getSpeed() > 0);
        if (!knockedOutStopped) {
            if (isFlagSet(1)) {
                int d = FixedMath.mul(steerRate, dtq);
                if (offX > 0) offX -= (d << 1);
                else offX -= d;
                if (offX < -offsetLimit + center) offX = -offsetLimit + center;
            } else if (isFlagSet(2)) {
                int d = FixedMath.mul(steerRate, dtq);
                if (offX < 0) offX += (d << 1);
                else offX += d;
                if (offX > offsetLimit + center) offX = offsetLimit + center;
            } else if (offX != center) {
                if (offX > center) {
                    offX -= FixedMath.mul(driftDecay, dtq);
                    if (offX < center) offX = center;
                } else {
                    offX += FixedMath.mul(driftDecay, dtq);
                    if (offX > center) offX = center;
                }
            }
        }

        int offXfrac = Math.abs(FixedMath.mul(offsetX, invSteer));
        if (playerCar.hasFlag(1024L) && offXfrac > 13107) {
            if (headingOffset > offsetX) {
                offX -= FixedMath.mul(steerRate, dtq);
                if (offX < -offsetLimit + center) offX = -offsetLimit + center;
            } else if (headingOffset < offsetX) {
                offX += FixedMath.mul(steerRate, dtq);
                if (offX > offsetLimit + center) offX = offsetLimit + center;
            }
        }

        // hitting the road edge
        int lateral = playerCar.getLateralOffset();
        if (lateral >= wallLimit || lateral <= -wallLimit) {
            if (lateral >= wallLimit) {
                showImpactStar(wallLimit + 16384);
                lateralBounce = -6553;
            } else {
                showImpactStar(-(wallLimit + 16384));
                lateralBounce = 6553;
            }
            offX += FixedMath.mul(-offX, invSteer);
            int slowedSpeed = FixedMath.mul(playerCar.getSpeed(), 64225);
            if (120 * 1024 < slowedSpeed)
                playerCar.setSpeed(slowedSpeed);
        }

        offsetX = offX;
        steerYawTarget = -(offX >> 3);
        if (center != 0
                && (offX < -rangeY * 3 / 2 + center || offX > rangeY * 3 / 2 + center)) {
            int diff = FixedMath.mul(FixedMath.mul(steerRate, dtq), steerAmt) << 3;

            drifting = true;
            if (headingOffset < (-rangeY >> 1) + center) {
                camY += diff;
                if (camY > (-rangeY >> 1) + center)
                    camY = (-rangeY >> 1) + center;
            } else if (headingOffset > (rangeY >> 1) + center) {
                camY -= diff;
                if (camY < (rangeY >> 1) + center)
                    camY = (rangeY >> 1) + center;
            } else {
                diff = FixedMath.mul(FixedMath.mul(steerRate, dtq), 65536 - steerAmt);
                if (headingOffset > offsetX) {
                    camY -= diff;
                    if (camY < (-rangeY >> 1) + center)
                        camY = (-rangeY >> 1) + center;
                } else if (headingOffset < offsetX) {
                    camY += diff;
                    if (camY > (rangeY >> 1) + center)
                        camY = (rangeY >> 1) + center;
                }
            }
        } else {
            int diff = FixedMath.mul(FixedMath.mul(steerRate, dtq), 65536 - steerAmt) << 1;
            if (headingOffset > offsetX) {
                camY -= diff;
                if (camY < -rangeY + center) camY = -rangeY + center;
            } else if (headingOffset < offsetX) {
                camY += diff;
                if (camY > rangeY + center) camY = rangeY + center;
            }
        }
        if (!isFlagSet(1) && !isFlagSet(2) && !drifting)
            camY = camY * 3 / 4;
        headingOffset = camY;

        playerCar.applySteering();

        // lateral movement of the player car
        int driftSpeedRatio = playerCar.speedRatio();
        int drift = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(headingOffset, brakeFactor), driftSpeedRatio), 131072), dtq);
        int oldLateral = playerCar.getLateralOffset();
        int newLateral = playerCar.hasReducedDrift() ? (oldLateral + (drift >> 2)) : (oldLateral + (drift >> 1));
        newLateral += FixedMath.mul(playerCar.lateralPush(), dtq);

        if (lateralBounce != 0) {
            newLateral += FixedMath.mul(lateralBounce, dtq) >> 1;
            if (lateralBounce > 0) {
                lateralBounce -= FixedMath.mul(19660, dtq) >> 1;
                if (lateralBounce < 0) {
                    lateralBounce = 0;
                }
            } else {
                lateralBounce += FixedMath.mul(19660, dtq) >> 1;
                if (lateralBounce > 0) {
                    lateralBounce = 0;
                }
            }
        }

        if (newLateral < -wallLimit)
            newLateral = -wallLimit;
        else if (newLateral > wallLimit)
            newLateral = wallLimit;

        playerCar.setLateralVelocity(FixedMath.div(newLateral - oldLateral, dtq));
        scrollBackdrop(playerCar.getLateralVelocity());

        playerCar.setLateralOffset(newLateral);
        boolean offRoad = (newLateral < -offRoadLimit || newLateral > offRoadLimit) && edgeWidth != 0;
        if (offRoad) {
            playerCar.setFlag(2048L);
            if (cellCount > 0 && !roadblockPending) {
                for (int k = 0; k < 8; k++) {
                    Cell cell = pursuers[k];
                    if (cell != null && cell.getRelativeDistance() > 0) {
                        cell.trigger();
                        roadblockPending = true;
                        break;
                    }
                }
            }
        } else {
            playerCar.clearFlag(2048L);
        }

        timeout: {
            if (slipstreamTimer > 0) {
                slipstreamTime += dt;
                slipstreamTimer -= dt;
                if (slipstreamState == 1) {
                    int relDistance = slipstreamCar.getRelativeDistance();
                    int relLateral = Math.abs(slipstreamCar.relativeLateral());
                    if (relDistance < 0 || relDistance > 393216 || relLateral > 13107) {
                        detachCell();
                        break timeout;
                    }
                }
                if (slipstreamTimer <= 0) {
                    switch (slipstreamState) {
                        case 1:
                            slipstreamState = 2;
                            slipstreamTimer = 3000;
                            slipstreamFlame.setActive(true);
                            slipstreamBurst.setAnimation(112, 16);
                            break;
                        case 2:
                            detachCell();
                            break;
                    }
                } else {
                    switch (slipstreamState) {
                        case 1:
                            slipstreamFlame.update(dt);
                            break;
                        case 2:
                            slipstreamFlame.update(dt);
                            break;
                    }
                }
            }
        }

        // nitro charge
        if (chargeBonusTimer > 0) {
            chargeBonusTimer -= dt;
            if (chargeBonusTimer < 0) {
                chargeBonusTimer = 0;
            }
        }

        if (playerCar.isNitroOn() && !nitroEngaged && nitroLevel > 0) {
            nitroEngaged = true;
        } else if (!playerCar.isNitroOn()) {
            if (nitroEngaged) {
                nitroEngaged = false;
            }
            int charge = boostCharge;
            if (charge < 6553600) {
                if (drifting) {
                    charge += FixedMath.mul(586547, dtq);
                } else if (playerCar.speedRatio() > 52428) {
                    fastTime += dt;
                    if (fastTime > 3000) {
                        charge += 655360;
                        fastTime = 0;
                    }
                } else {
                    fastTime = 0;
                }
                if (charge > 6553600) {
                    charge = 6553600;
                }
                boostCharge = charge;
            }
        } else {
            boostCharge -= FixedMath.mul(engine.getNitroDrain(), dtq);
            fastTime = 0;
            if (boostCharge < 0) {
                boostCharge = 0;
                playerCar.setNitro(false);
            }
        }

        int nitroSpeedRatio = playerCar.speedRatio();
        boolean nitroOn = playerCar.isNitroOn();
        boolean nitroFast = nitroOn && nitroSpeedRatio > 39321;
        if (nitroOn && !beamSprite.isActive()) {
            beamSprite.setActive(true);
        } else if (!nitroOn && beamSprite.isActive()) {
            beamSprite.update(dt);
            if (!beamSprite.isActive())
                beamSprite.setActive(false);
        } else if (nitroOn && playerCar.isNitroBurst()) {
            beamSprite.update(dt);
            if (!beamSprite.isActive() && carVariant == 0)
                carVariant++;
        }

        if (nitroFast && !nitroFlame.isActive()) {
            nitroFlame.setActive(true);
        } else if (!nitroFast && nitroFlame.isActive()) {
            nitroFlame.setActive(false);
        } else if (nitroFast) {
            nitroFlame.update(dt);
        }

        // skid indicators
        int carSteer = playerCar.steerDirection();
        int skidLateral = playerCar.getLateralOffset();

        boolean noCtrlR = false, focusL = false, noCtrlL = false, focusR = false;

        if (!playerCar.isCrashed() && !playerCar.isSpinning()) {
            if (skidLateral >= -offRoadLimit && skidLateral <= offRoadLimit) {
                if (playerCar.isBraking() && !playerCar.isAccelerating() && playerCar.speedRatio() < 13107) {
                    noCtrlL = true;
                    focusR = true;
                } else if (drifting) {
                    noCtrlL = true;
                    focusR = true;
                } else if (carSteer != 0 && playerCar.getSpeed() > 368640) {
                    if (carSteer > 1 && isFlagSet(1)) {
                        focusR = true;
                    } else if (carSteer < -1 && isFlagSet(2)) {
                        noCtrlL = true;
                    }
                }
            } else {
                if (playerCar.getSpeed() > 122880) {
                    if (skidLateral < -offRoadLimit) {
                        int over = -offRoadLimit - skidLateral;
                        noCtrlR = true;
                        if (over > 19660) focusL = true;
                    } else {
                        int over = skidLateral - offRoadLimit;
                        focusL = true;
                        if (over > 19660) noCtrlR = true;
                    }
                }
            }
        } else if (playerCar.isSpinning()) {
            noCtrlL = true;
            focusR = true;
        }

        boolean turningL = noCtrlR || focusL;
        boolean turningR = noCtrlL || focusR;
        if (turningL && !leftSmoke.isActive()) leftSmoke.setActive(true);
        if (turningR && !turningL && !rightSmoke.isActive()) rightSmoke.setActive(true);
        if (!turningL && leftSmoke.isActive()) leftSmoke.setActive(false);
        if ((!turningR || turningL) && rightSmoke.isActive()) rightSmoke.setActive(false);
        rightSmoke.update(dt);
        leftSmoke.update(dt);

        int gc = steerHoldTime;
        if (isFlagSet(1)) {
            if (gc > 0) {
                gc = 0;
            }
            gc = gc - FixedMath.mul(65536, dtq);
        } else if (isFlagSet(2)) {
            if (gc < 0) {
                gc = 0;
            }
            gc = gc + FixedMath.mul(65536, dtq);
        } else {
            gc = 0;
        }
        steerHoldTime = gc;

        int speed = playerCar.getSpeed();
        if (speed > playerCar.getTopSpeed()) {
            playerCar.setTopSpeed(speed);
        }

        if (speed > 589824 && !highSpeedLatched && !nitroEngaged) {
            highSpeedLatched = true;
        } else if (highSpeedLatched && speed < 65536) {
            highSpeedLatched = false;
        }

        if (flashTimer2 > 0) {
            flashTimer2 -= dt;
            if (isFlagSet(1) || isFlagSet(2)) {
                flashTimer2 = 0;
            }
        }

        if (impactTimer > 0)
            impactTimer -= dt;

        updateActors(dt);
        sortByPosition();
        if (actorsByRank != null && !playerCar.hasFinished())
            sortByRank();

        // collisions between neighbouring actors
        Cell[] tiles = actorsByPosition;
        int tileCount = tiles.length;
        outer:
        for (int i = 0; i < tileCount; i++) {
            Cell a = tiles[i];
            if (!a.isActive()) continue;

            if (!a.hasFlag(16L) && a.hasFlag(34359738368L) && !a.hasFlag(536870912L)) {
                int tries = 0;
                int neighbours = 0;

                while (neighbours < 6) {
                    int j = i + tries + 1;
                    if (j >= tileCount) j -= tileCount;
                    if (j == i) break;
                    Cell b = tiles[j];
                    if (b.isActive() && b.hasFlag(34359738368L) && !b.hasFlag(536870912L)) {
                        boolean recordContact = true;
                        neighbours++;

                        boolean collision = false;
                        if (a.isCollidable() && b.isCollidable()) {
                            if ((a.altitude() <= 58982) && (b.altitude() <= 58982)) {
                                int delta = a.distanceTo(b);
                                if (delta <= 157286 && delta >= 0) {
                                    if (Math.abs(a.lateralDistanceTo(b)) > 58982) {
                                        collision = false;
                                    } else {
                                        computeFootprint(a, footprintA);
                                        computeFootprint(b, footprintB);
                                        collision = Vector2.intersects(footprintA, footprintB);
                                    }
                                }
                            }
                        }

                        if (collision) {
                            if (a.isPlayerControlled() || b.isPlayerControlled()) {
                                if (a.isRacer()
                                        || b.isRacer()
                                        || b.hasFlag(2199023255552L)
                                        || a.hasFlag(2199023255552L)) {
                                    engine.playSoundIfEnabled();
                                }
                                nearMissCooldown = 500;
                            }

                            if (b.hasFlag(16L)) {
                                // static obstacle
                                int kind = b.kind;
                                recordContact = a.isPlayerControlled()
                                        || (a.hasFlag(1L) && !a.isPlayerControlled() && kind != 31 && kind != 30);
                                if (recordContact) {
                                    a.setColliding(true);
                                    b.setColliding(true);

                                    int hardness = engine.obstacleHardness(b.kind);
                                    int keep = 0x10000 - hardness;
                                    int reward = hardness > 0 ? 72089 : 0;
                                    if (a == playerCar) {
                                        startShake();
                                    }
                                    int energy = a.getSpeed();
                                    int left = (a == playerCar && b.checkFlag(2147483648L))
                                            ? energy
                                            : Math.max(0, FixedMath.mul(energy, keep));
                                    int give = Math.max(0, FixedMath.mul(left, reward));
                                    a.setSpeed(left);
                                    b.setSpeed(give);

                                    if (hardness > 32768) {
                                        a.playReaction(6, 1);
                                    }
                                    if (hardness > 0) {
                                        a.addDamage(8);
                                        b.onStruck();
                                    }

                                    showImpactStar((a.getLateralOffset() + b.getLateralOffset()) >> 1);
                                }
                            } else {
                                // another actor
                                boolean racerInvolved = (a.isRacer() || b.isRacer());

                                int firstSize = a.width();
                                int firstRadius = a.bodyLength();
                                int firstAngle = a.getLateralOffset();
                                int otherSize = b.width();
                                int otherRadius = b.bodyLength();
                                int otherAngle = b.getLateralOffset();
                                int trackLength = trackPath.length();

                                int diffXUnorm = b.getLateralOffset() - a.getLateralOffset();
                                int diffYUnorm = b.getTrackPosition() - a.getTrackPosition();

                                int collisionForward = otherAngle > firstAngle ? 1 : 0;

                                boolean heavyInvolved = (a.isHeavy() || b.isHeavy());

                                // the track wraps around
                                if (Math.abs(diffYUnorm) > trackLength >> 1) {
                                    if (diffYUnorm > 0) {
                                        diffYUnorm -= trackLength;
                                    } else {
                                        diffYUnorm += trackLength;
                                    }
                                }

                                boolean involvesPlayer = (a == playerCar)
                                        || (b == playerCar);

                                a.setColliding(true);
                                b.setColliding(true);

                                Cell hit;
                                if (a.isPlayerControlled()) {
                                    hit = b;
                                } else {
                                    hit = a;
                                }

                                if ((a.isPlayerControlled() || b.isPlayerControlled()) && !impactStar.isActive()) {
                                    starX = a.getScreenX() + b.getScreenX() >> 1;
                                    if (a.isPlayerControlled()) {
                                        starBehindCar = true;
                                        starY = b.getScreenY();
                                    } else if (b.isPlayerControlled()) {
                                        starBehindCar = false;
                                        starY = b.getScreenY() - 12;
                                    }
                                    impactStar.setAnimation(74, 16);
                                    impactStar.setActive(true);
                                }

                                int reaction;
                                if (Math.abs(diffXUnorm) < firstSize + otherSize >> 1
                                        && Math.abs(diffYUnorm) > firstRadius + otherRadius >> 1) {
                                    // hit from behind or head-on
                                    int angleA = a.getLateralOffset();
                                    int angleB = b.getLateralOffset();
                                    int reactionA;
                                    int reactionB;
                                    int facingA;
                                    int facingB;

                                    if (Cell.sameDirection(a, b)) {
                                        reactionA = 6;
                                        if (engine.getAiLevel() < 40) {
                                            reactionB = 5;
                                        } else {
                                            reactionB = 6;
                                        }
                                        facingA = (angleB > angleA) ? 1 : 0;
                                        facingB = facingA;
                                        if (a.hasFlag(2L) && b.getSpeed() > b.getMaxSpeed() >> 2) {
                                            reactionA = 18;
                                        }
                                        if (b.hasFlag(2L) && a.getSpeed() > a.getMaxSpeed() >> 2) {
                                            reactionB = 18;
                                        }
                                    } else {
                                        reactionA = 6;
                                        reactionB = 7;
                                        facingA = (angleB < angleA) ? 1 : 0;
                                        facingB = facingA == 0 ? 1 : 0;
                                        if (a.hasFlag(4L) && a.kind != 5) {
                                            reactionA = 17;
                                        }
                                    }
                                    if (a.hasFlag(2199023255552L) || b.hasFlag(2199023255552L)) {
                                        reactionA = 7;
                                        reactionB = 7;
                                        facingA = (angleB < angleA) ? 1 : 0;
                                        facingB = facingA == 0 ? 1 : 0;
                                    }

                                    if (a.hasFlag(8388608L) || b.hasFlag(8388608L)) {
                                        if (a.hasFlag(8388608L)) {
                                            faceTowards(a, b);
                                            reactionA = -1;
                                        }
                                        if (b.hasFlag(8388608L)) {
                                            faceTowards(b, a);
                                            reactionB = -1;
                                        }
                                    }

                                    if (reactionA != -1) a.playReaction(reactionA, facingA);
                                    if (reactionB != -1) b.playReaction(reactionB, facingB);

                                    reaction = a == playerCar ? reactionA : reactionB;

                                    int speedA = a.getSpeed();
                                    int speedB = b.getSpeed();

                                    if (a == playerCar)
                                        startShake();

                                    int newSpeedA;
                                    int newSpeedB;

                                    if (!a.hasFlag(2199023255552L) && !b.hasFlag(2199023255552L)) {
                                        if (!a.hasFlag(8388608L) && !b.hasFlag(8388608L)) {
                                            if (Cell.sameDirection(a, b)) {
                                                newSpeedA = FixedMath.mul(speedA, 6553);
                                                newSpeedB = -FixedMath.mul(speedA, 65536);
                                            } else {
                                                if (a == playerCar) {
                                                    startShake();
                                                }
                                                newSpeedA = Math.max(0, FixedMath.mul(speedB, 58982));
                                                newSpeedB = speedB + Math.max(0, FixedMath.mul(speedA, 3276));
                                                if (b != playerCar) {
                                                    int f1 = a.getLateralOffset();
                                                    int f2 = b.getLateralOffset();
                                                    int pd = Math.min(FixedMath.div(Math.abs(f1 - f2), 19660), 65536);
                                                    if (f1 > f2) b.setLateralPush(-FixedMath.mul(216268, pd));
                                                    else b.setLateralPush(FixedMath.mul(216268, pd));
                                                }
                                            }
                                        } else {
                                            Cell pusher;
                                            Cell pushed;
                                            int pushSpeed;
                                            if (a.hasFlag(8388608L)) {
                                                pusher = a;
                                                pushed = b;
                                                pushSpeed = speedB;
                                            } else {
                                                pusher = b;
                                                pushed = a;
                                                pushSpeed = speedA;
                                            }
                                            int strong = FixedMath.mul(pushSpeed, 52428);
                                            int weak = FixedMath.mul(pushSpeed, 36044);
                                            int pusherSpeed;
                                            if (Cell.sameDirection(pusher, pushed)) {
                                                pusherSpeed = -strong;
                                            } else {
                                                pusherSpeed = strong + FixedMath.mul(weak, 19660);
                                            }
                                            int f1 = pusher.getLateralOffset();
                                            int f2 = pushed.getLateralOffset();
                                            int side = FixedMath.mul(144179, FixedMath.mul(pushSpeed, 10485));
                                            if (f1 > f2) {
                                                pusher.setLateralPush(side);
                                            } else {
                                                pusher.setLateralPush(-side);
                                            }
                                            if (a == pusher) {
                                                newSpeedA = pusherSpeed;
                                                newSpeedB = weak;
                                            } else {
                                                newSpeedA = weak;
                                                newSpeedB = pusherSpeed;
                                            }
                                        }
                                    } else {
                                        Cell pusher;
                                        Cell pushed;
                                        int pushedSpeed;
                                        int ownSpeed;
                                        if (a.hasFlag(2199023255552L)) {
                                            pusher = a;
                                            pushed = b;
                                            pushedSpeed = speedB;
                                            ownSpeed = speedA;
                                        } else {
                                            pusher = b;
                                            pushed = a;
                                            pushedSpeed = speedA;
                                            ownSpeed = speedB;
                                        }
                                        int gain = FixedMath.mul(pushedSpeed, 3276);
                                        int postOtherSpeed = FixedMath.mul(pushedSpeed, -9830);
                                        System.out.println(new StringBuffer().append("postOtherSpeed ").append(postOtherSpeed)
                                                .toString());
                                        int pusherSpeed;
                                        if (Cell.sameDirection(pusher, pushed)) {
                                            pusherSpeed = ownSpeed - gain;
                                        } else {
                                            pusherSpeed = ownSpeed + gain;
                                        }
                                        int f1 = pusher.getLateralOffset();
                                        int f2 = pushed.getLateralOffset();
                                        int force = FixedMath.clamp(26214, 144179, FixedMath.mul(pushedSpeed, 10485));
                                        if (f1 < f2) {
                                            pushed.setLateralPush(pushed.lateralPush() + force);
                                        } else {
                                            pushed.setLateralPush(pushed.lateralPush() - force);
                                        }
                                        System.out.println(new StringBuffer().append("forceF ").append(force).toString());
                                        if (a == pusher) {
                                            newSpeedA = pusherSpeed;
                                            newSpeedB = postOtherSpeed;
                                        } else {
                                            newSpeedA = postOtherSpeed;
                                            newSpeedB = pusherSpeed;
                                        }
                                    }
                                    a.setSpeed(newSpeedA);
                                    b.setSpeed(newSpeedB);

                                    // head-on: put the one behind back past the other
                                    if (!Cell.sameDirection(a, b)) {
                                        if (a.getTrackPosition() < b.getTrackPosition()) {
                                            b.setTrackPosition(a.getTrackPosition() + (a.bodyLength() + 6553));
                                            b.syncTrackPosition();
                                        } else {
                                            a.setTrackPosition(b.getTrackPosition() + (b.bodyLength() + 6553));
                                            a.syncTrackPosition();
                                        }
                                    }
                                } else {
                                    // side by side
                                    int steerDir = a.steerDirection();
                                    int fangle = a.getLateralOffset();
                                    int sangle = b.getLateralOffset();
                                    int velocityA = a.getLateralVelocity();
                                    int velocityB = b.getLateralVelocity();
                                    int velocityAbsA = Math.abs(velocityA);
                                    int velocityAbsB = Math.abs(velocityB);
                                    int velocityGap = Math.abs(velocityA - velocityB);

                                    Cell smaller;
                                    Cell larger;
                                    if (fangle > sangle) {
                                        smaller = b;
                                        larger = a;
                                    } else {
                                        smaller = a;
                                        larger = b;
                                    }

                                    Cell steeredInto = null;
                                    if (steerDir < 0) steeredInto = smaller;
                                    else if (steerDir > 0) steeredInto = larger;

                                    int severity;
                                    if (velocityGap < 65536) severity = 0;
                                    else if (velocityGap < 131072) severity = 1;
                                    else severity = 2;

                                    int reactionA = severity;
                                    int reactionB = severity;

                                    if (velocityAbsA > velocityAbsB) {
                                        reactionA--;
                                    } else if (velocityAbsB > velocityAbsA) {
                                        reactionB--;
                                    }

                                    if (steeredInto != null && engine.getAiLevel() < 40 && steeredInto.getSpeed() > 327680 && severity < 2) {
                                        if (a == steeredInto) {
                                            reactionA = 2;
                                        } else {
                                            reactionB = 2;
                                        }
                                    }

                                    if (a.hasFlag(8388608L)) {
                                        faceTowards(a, b);
                                    } else if (b.hasFlag(8388608L)) {
                                        faceTowards(b, a);
                                    } else {
                                        int facingA;
                                        int facingB;
                                        if (a == smaller) {
                                            facingA = 1;
                                            facingB = 0;
                                        } else {
                                            facingA = 0;
                                            facingB = 1;
                                        }
                                        if (reactionA != -1) {
                                            a.playReaction(reactionA, facingA);
                                        }
                                        if (reactionB != -1) {
                                            b.playReaction(reactionB, facingB);
                                        }
                                    }

                                    reaction = severity;

                                    Cell opponent = a == playerCar ? b : a;
                                    boolean playerInvolved = (a == playerCar || b == playerCar);
                                    boolean heavyContact = (a.isHeavy() || b.isHeavy());
                                    boolean heavyDamageable = opponent.isHeavy() && opponent.hasFlag(16777216L);

                                    if (playerInvolved && heavyContact) {
                                        int carSpeed = playerCar.getSpeed();
                                        int push = heavyDamageable ? 58982 : 45875;
                                        int carLateral = a == playerCar ? fangle : sangle;
                                        int opponentLateral = a == playerCar ? sangle : fangle;
                                        if (carSpeed > 122880) {
                                            if (carLateral > opponentLateral) lateralBounce = push;
                                            else lateralBounce = -push;
                                        }
                                    }

                                    int halfMain = firstSize >> 1;
                                    int halfOther = otherSize >> 1;
                                    if (fangle < sangle) {
                                        if (a == playerCar) {
                                            if (!heavyDamageable && b.hasFlag(2199023255552L)) {
                                                separateSideways(a, fangle, halfMain, b, halfOther, true);
                                            } else {
                                                separateSideways(b, sangle, halfOther, a, halfMain, false);
                                            }
                                        } else if (b == playerCar) {
                                            if (!heavyDamageable && a.hasFlag(2199023255552L)) {
                                                separateSideways(b, sangle, halfOther, a, halfMain, false);
                                            } else {
                                                separateSideways(a, fangle, halfMain, b, halfOther, true);
                                            }
                                        } else {
                                            int plAngle = playerCar.getLateralOffset();
                                            if (Math.abs(plAngle - fangle) < Math.abs(plAngle - sangle)) {
                                                separateSideways(a, fangle, halfMain, b, halfOther, true);
                                            } else {
                                                separateSideways(b, sangle, halfOther, a, halfMain, false);
                                            }
                                        }
                                    } else if (a == playerCar) {
                                        if (!heavyDamageable && b.hasFlag(2199023255552L)) {
                                            separateSideways(a, fangle, halfMain, b, halfOther, false);
                                        } else {
                                            separateSideways(b, sangle, halfOther, a, halfMain, true);
                                        }
                                    } else if (b == playerCar) {
                                        if (heavyDamageable || !a.hasFlag(2199023255552L)) {
                                            separateSideways(a, fangle, halfMain, b, halfOther, false);
                                        } else {
                                            separateSideways(b, sangle, halfOther, a, halfMain, true);
                                        }
                                    } else {
                                        int plAngle = playerCar.getLateralOffset();
                                        if (Math.abs(plAngle - fangle) < Math.abs(plAngle - sangle)) {
                                            separateSideways(a, fangle, halfMain, b, halfOther, false);
                                        } else {
                                            separateSideways(b, sangle, halfOther, a, halfMain, true);
                                        }
                                    }

                                    a.setLateralVelocity(0);
                                    b.setLateralVelocity(0);

                                    if (involvesPlayer) {
                                        if (!heavyInvolved && !racerInvolved) {
                                            if (hit.getSpeed() > playerCar.getMaxSpeed() * 9 / 10) {
                                                hit.playReaction(16, 1);
                                                hit.setFlag(137438953472L);
                                                impactTimer = 2500;
                                            } else {
                                                hit.playReaction(15, collisionForward);
                                                if (hit.getSpeed() > (playerCar.getMaxSpeed() << 3) / 10) {
                                                    impactTimer = 1500;
                                                    hit.setFlag(274877906944L);
                                                }
                                            }
                                        }

                                        if (hit.hasFlag(16777216L) && !heavyInvolved && !racerInvolved) {
                                            if (hit.getSpeed() > playerCar.getMaxSpeed() * 9 / 10 && !hit.hasFlag(262144L)) {
                                                hit.playReaction(engine.getAiLevel() < 50 ? 3 : 4, collisionForward);
                                                impactTimer = 2500;
                                                hit.setFlag(137438953472L);
                                            } else if (hit.getSpeed() > playerCar.getMaxSpeed() * 7 / 10
                                                    && hit.health() >= hit.maxHealth() * 10 / 100
                                                    && !hit.hasFlag(262144L)) {
                                                hit.playReaction(15, collisionForward);
                                                impactTimer = 1500;
                                                hit.setFlag(274877906944L);
                                            } else {
                                                impactTimer = 1500;
                                                hit.setFlag(274877906944L);
                                                hit.playReaction(2, collisionForward);
                                            }
                                        }
                                    }
                                }

                                if (!racerInvolved) {
                                    if (Cell.sameDirection(a, b)) {
                                        b.registerHit(reaction, false);
                                        a.registerHit(reaction, false);
                                    } else {
                                        if (b.getTrackPosition() < a.getTrackPosition()) {
                                            boolean heavy = b.hasFlag(32L);
                                            if (a == playerCar) {
                                                if (b.hasFlag(16777216L)) {
                                                    a.registerHit(reaction, heavy);
                                                }
                                            } else if (!a.hasFlag(16777216L)) {
                                                a.registerHit(reaction, heavy);
                                            } else {
                                                b.registerHit(reaction, heavy);
                                            }
                                        } else {
                                            boolean heavy = a.hasFlag(32L);
                                            if (b == playerCar) {
                                                if (a.hasFlag(16777216L)) {
                                                    b.registerHit(reaction, heavy);
                                                }
                                            } else if (b.hasFlag(16777216L)) {
                                                a.registerHit(reaction, heavy);
                                            } else {
                                                b.registerHit(reaction, heavy);
                                            }
                                        }
                                    }
                                }

                                Cell target = a == playerCar ? b : a;

                                if (target != lastHitCar) {
                                    if (lastHitCar != null && hitChainStep < 5) {
                                        hitChainStep += 2;
                                    } else if (hitChainStep == 5) {
                                        hitChainStep = 1;
                                    }
                                    lastHitTimer = 5000;
                                    lastHitCar = target;
                                }

                                if (!target.isWrecked()) {
                                    if (target.isRacer()) {
                                        addScore(4);
                                    } else {
                                        addScore(6);
                                    }
                                }
                            }

                            if (recordContact) {
                                a.setLastContact(b);
                                b.setLastContact(a);
                            }
                        } else if (nearMissCooldown <= 0) {
                            // near miss at high speed
                            boolean closeCall = false;
                            if (a.isPlayerControlled() && !b.checkFlag(1L) && !b.isWrecked()) {
                                if (a.getSpeed() >= 3145728) {
                                    boolean near = false;
                                    if (a.isCollidable() && b.isCollidable()) {
                                        if (Math.abs(a.distanceTo(b)) > 157286) {
                                            near = false;
                                        } else if (Math.abs(a.lateralDistanceTo(b)) > 367001) {
                                            near = false;
                                        } else {
                                            near = true;
                                        }
                                    }

                                    if (near) {
                                        int closingSpeed;
                                        if (!Cell.sameDirection(a, b)) {
                                            closingSpeed = a.getSpeed() + b.getSpeed();
                                        } else {
                                            closingSpeed = Math.abs(a.getSpeed() - b.getSpeed());
                                        }
                                        closeCall = closingSpeed > 3145728;
                                    }
                                }
                            }

                            if (closeCall) {
                                addScore(1);
                                nearMissCooldown = 500;
                            }
                        }
                    }
                    tries++;
                }

                int followGap = 0;
                int overtakeGap = 0;
                if (a.hasFlag(1L)
                        && a.altitude() < 58982
                        && (a.followTarget() == null || a.overtakeTarget() == null)
                        && a.hasFlag(14L)) {
                    if (a.searchDirection() == 0) {
                        // search forward until the list wraps around
                        int z = 0;
                        while (true) {
                            if (a.hasFlag(2L) && a.followTarget() != null) {
                                continue outer;
                            }
                            int j = i + z + 1;
                            if (j >= tileCount) {
                                j -= tileCount;
                            }
                            if (j == i) {
                                continue outer;
                            }
                            Cell b = tiles[j];
                            if (b.hasFlag(1L)) {
                                int gap = a.distanceTo(b);
                                int sideGap = Math.abs(b.lateralDistanceTo(a));
                                if (gap > -471859 && gap < 3355443 && sideGap < 419430) {
                                    if (a.hasFlag(12L)) {
                                        if (!b.hasFlag(12L) && !b.isPlayerControlled()) {
                                            if (b.hasFlag(2L)) {
                                                int lateralGap = Math.abs(a.lateralDistanceTo(b));
                                                if (a.overtakeTarget() == null) {
                                                    a.setOvertakeTarget(b);
                                                    overtakeGap = lateralGap;
                                                } else if (lateralGap < overtakeGap) {
                                                    a.setOvertakeTarget(b);
                                                    overtakeGap = lateralGap;
                                                }
                                            }
                                        } else if (a.followTarget() == null) {
                                            a.setFollowTarget(b);
                                            followGap = sideGap;
                                        } else if (sideGap < followGap) {
                                            a.setFollowTarget(b);
                                            followGap = sideGap;
                                        }
                                    } else if (a.hasFlag(2L)) {
                                        a.setFollowTarget(b);
                                    }
                                }
                            }
                            z++;
                        }
                    }

                    // search backward among the next few actors
                    int checked = 0;
                    int z = 0;
                    while (checked < 6) {
                        int j = i - (z + 1);
                        if (j < 0) {
                            j += tileCount;
                        }
                        if (j == i) {
                            break;
                        }
                        Cell b = tiles[j];
                        if (b.hasFlag(1L)) {
                            checked++;
                            int gap = b.distanceTo(a);
                            int sideGap = Math.abs(b.lateralDistanceTo(a));
                            if (gap > 0 && gap < 3355443 && sideGap < 419430) {
                                a.setFollowTarget(b);
                                break;
                            }
                        }
                        z++;
                    }
                }
            }
        }
    }
    private void updateCamera(int dt)
    {
        cameraTarget = FixedMath.wrapAngle(FixedMath.atan2(playerCar.getDirX(), playerCar.getDirY()));
        int gap = steerYawTarget - steerYaw;
        int rate;
        if (steerYaw != 0)
        {
            rate = 80;
        }
        else
        {
            rate = 200;
        }
        if (gap < 0)
        {
            rate = -rate;
        }
        int offset = FixedMath.mul(rate, dt << 16);
        if (rate > 0 && offset > gap || rate < 0 && offset < gap)
        {
            offset = gap;
        }
        steerYaw += offset;
        int c = steerYaw + playerCar.getViewYaw();
        cameraPosition = FixedMath.wrapAngle(cameraTarget + c);
        carPose = poseForAngle(FixedMath.wrapAngle(cameraTarget - cameraPosition));
    }

    public final void clearRedraw()
    {
        roadblockPending = false;
    }

    private int steerAmount()
    {
        int direction;
        if ((direction = playerCar.getRoadCurve()) == 0)
        {
            return 0;
        }
        int magnitude = curveSteerTable[Math.abs(direction)];

        return direction > 0 ? -magnitude : magnitude;
    }

    private Cell spawnActor(int type, int slot, int trackPos, int lateral)
    {
        Cell spawned = null;
        int freeSlot;
        int i = 0;
        // find the first actor slot that is not alive
        while (true)
        {
            if (i >= actorList.length)
            {
                freeSlot = -1;
                break;
            }
            if (!actorList[i].isActive())
            {
                freeSlot = i;
                break;
            }
            i++;
        }
        if (freeSlot != -1 && actorList[freeSlot].spawn(type))
        {
            spawned = actorList[freeSlot];
            if (slot != -1)
            {
                spawned.setModelId(slot);
            }
            if (spawned.isPlayerControlled())
            {
                spawned.setAccelFactor(engine.getAccelFactor());
                spawned.setSteerFactor(engine.getSteerFactor());
                spawned.setLateralSpeed(engine.getLateralSpeed());
                spawned.setBrakeFactor(engine.getBrakeFactor());
                spawned.setDriftDecay(engine.getDriftDecay());
            }
            else if (spawned.hasFlag(1L))
            {
                spawned.setAccelFactor(engine.getAccelFactor());
                spawned.setSteerFactor(engine.getSteerFactor());
                spawned.setLateralSpeed(engine.getLateralSpeed());
                spawned.setBrakeFactor(engine.getBrakeFactor());
                spawned.setDriftDecay(engine.getAiDriftDecay());
            }
            spawned.setPosition(trackPos, lateral);

            switch (type)
            {
                case 6:
                    spawned.setBehaviour((short) 1);
                    break;

                default:
                    break;
            }
            if (spawned.isRanked() && trackPos >= 0)
            {
                spawned.checkEdge();
            }
        }
        return spawned;
    }

    private final int randomTrafficTime(int low, int high)
    {
        return FixedMath.mul(engine.randomRange(low, high), lapFraction);
    }

    private final int randomTrafficDistance(int low, int high)
    {
        return FixedMath.mul(engine.randomRange(low, high), lapFraction);
    }

    private int randomPursuerGap(int low, int high)
    {
        return engine.randomRange(low, high);
    }

    private final void updateActors(int dt)
    {
        Cell nearestFwd = null;
        Cell nearestBack = null;
        Cell nearestFwdAll = null;
        Cell nearestBackAll = null;
        int fwdBest = Integer.MAX_VALUE;
        int backBest = Integer.MIN_VALUE;
        int fwdAllBest = Integer.MAX_VALUE;
        int backAllBest = Integer.MIN_VALUE;
        spawnPointTaken = false;
        for (int i = 0; i < actorList.length; i++)
        {
            Cell actor;
            if ((actor = actorList[i]).isActive())
            {
                int prevPos = actor.getTrackPosition();
                actor.advance(dt);
                if (actor.isActive())
                {
                    if (actor.isRacer())
                    {
                        if (actor.getLapCount() < 2 || (trackFlags & 2) == 0)
                        {
                            if (actor.getLapCount() > 0 && (trackFlags & 2) == 0)
                            {
                                if (actor.cooldown < 1500)
                                {
                                    actor.cooldown += dt;
                                }
                            }
                        }
                        else if (actor.cooldown < 1500)
                        {
                            actor.cooldown += dt;
                        }
                    }
                    if (actor.cooldown >= 1500)
                    {
                        actor.flashCounter = 0;
                        actor.setHitCounter(0);
                    }
                    int newPos = actor.getTrackPosition();
                    if (raceLaps > 0 && actor.isRanked() && !actor.hasFinished() && ((trackFlags & 1) != 0 && actor.isLapArmed() && prevPos > newPos + 1310720 || (trackFlags & 2) != 0 && newPos >= finishLine))
                    {
                        if (gameMode == 1)
                        {
                            int count = 0;
                            for (int j = 0; j < bestScores[0].length; j++)
                            {
                                if (bestScores[0][j] != 0)
                                {
                                    count++;
                                }
                            }
                            if (count >= bestScores[0].length)
                            {
                                onActorDone(actor);
                            }
                        }
                        else if (gameMode == 2)
                        {
                            int count = 0;
                            for (int j = 0; j < collected.length; j++)
                            {
                                if (collected[j])
                                {
                                    count++;
                                }
                            }
                            if (count >= collected.length)
                            {
                                onActorDone(actor);
                            }
                        }
                        else
                        {
                            onActorDone(actor);
                        }
                    }
                    if (prevPos > newPos << 1 || (trackFlags & 2) != 0)
                    {
                        actor.checkEdge();
                    }
                    if (!actor.isLapArmed() && actor.hasFinished() && actor.getStuckTicks() > 2)
                    {
                        actor.setLapArmed(true);
                    }
                    if (columnOffsets == null && checkpointGates == null)
                    {
                        if (columnOffsets == null && checkpointGates == null && actor.isPlayerControlled())
                        {
                            updateCamera(dt);
                        }
                    }
                    else
                    {
                        if (actor.isPlayerControlled() && gameMode == 1)
                        {
                            lineCount += dt;
                            lineCount = lineCount > 200 ? -200 : lineCount;
                            int[] scores = bestScores[0];
                            for (int j = 0; j < columnOffsets.length; j++)
                            {
                                if (scores[j] <= 0)
                                {
                                    int limit = spawnPositions[columnOffsets[j]] - 1638400;
                                    if (prevPos < limit && newPos >= limit)
                                    {
                                        showText(267, true);
                                    }
                                    limit = spawnPositions[columnOffsets[j]] - 131072;
                                    if (prevPos < limit && newPos >= limit)
                                    {
                                        addHitScore(j, actor.getSpeed(), actor);
                                    }
                                }
                            }
                            updateCamera(dt);
                        }
                        else if (actor.isPlayerControlled() && gameMode == 2)
                        {
                            lineCount += dt;
                            lineCount = lineCount > 200 ? -200 : lineCount;
                            boolean[] flags = collected;
                            for (int j = 0; j < collected.length; j++)
                            {
                                boolean done = flags[j];

                                checkpointHintMuted = false;
                                if (!done)
                                {
                                    if (currentValue / 1000 <= 0 && state.current == 30)
                                    {
                                        onTimeUp();
                                    }
                                    if (currentValue / 1000 <= 10)
                                    {
                                        checkpointHintMuted = true;
                                        Buffer buffer = textRenderer.nextBuffer();
                                        textRenderer.appendNumber(currentValue / 1000);
                                        textRenderer.appendBuffer(textRenderer.getText(53));
                                        queueHighPriority(buffer);
                                    }
                                    int limit = checkpointPositions[checkpointGates[j]] - 1638400;
                                    if (prevPos < limit && newPos >= limit && !checkpointHintMuted && !cheatFlag)
                                    {
                                        showText(269, true);
                                    }
                                    int limit2 = checkpointPositions[checkpointGates[j]] - 131072;
                                    if (prevPos < limit2 && newPos >= limit2)
                                    {
                                        if (j + 1 < checkpointAllowances.length)
                                        {
                                            checkpointAllowances[j + 1] = checkpointAllowances[j + 1] + currentValue;
                                            currentValue = checkpointAllowances[j + 1];
                                        }
                                        collected[j] = true;
                                        checkpointHintMuted = false;
                                        activeRow++;
                                        if (!cheatFlag)
                                        {
                                            Buffer buffer = textRenderer.nextBuffer();
                                            textRenderer.appendNumber(currentValue / 1000);
                                            textRenderer.appendBuffer(new Buffer(" "));
                                            textRenderer.appendBuffer(textRenderer.getText(52));
                                            messageTimer = 0;
                                            queueHighPriority(buffer);
                                        }
                                    }
                                }
                            }
                            updateCamera(dt);
                        }
                        if (actor.isRacer() && gameMode == 1)
                        {
                            int[] scores = bestScores[actor.scoreSlot()];
                            for (int j = 0; j < columnOffsets.length; j++)
                            {
                                if (scores[j] <= 0)
                                {
                                    int limit = spawnPositions[columnOffsets[j]] - 131072;
                                    if (prevPos < limit && newPos >= limit)
                                    {
                                        addHitScore(j, actor.getSpeed(), actor);
                                    }
                                }
                            }
                        }
                    }
                    if (!actor.isPlayerControlled())
                    {
                        int pos = actor.getRelativeDistance();
                        int abs = Math.abs(actor.getRelativeDistance());
                        if (!actor.isAirborne())
                        {
                            actor.setNearPlayer(abs < 917504);
                        }
                        if (actor.hasFlag(4L))
                        {
                            if (pos >= 0 && (pos < fwdBest || nearestFwd == null))
                            {
                                nearestFwd = actor;
                                fwdBest = pos;
                            }
                            else if (pos < 0 && (pos > backBest || nearestBack == null))
                            {
                                nearestBack = actor;
                                backBest = pos;
                            }
                        }
                        if (actor.isRanked())
                        {
                            if (pos >= 0 && (pos < fwdAllBest || nearestFwdAll == null))
                            {
                                nearestFwdAll = actor;
                                fwdAllBest = pos;
                            }
                            else if (pos < 0 && (pos > backAllBest || nearestBackAll == null))
                            {
                                nearestBackAll = actor;
                                backAllBest = pos;
                            }
                            if (gameMode == 3 && cellCount > 0)
                            {
                                if (abs > 917504)
                                {
                                    actor.setNearPlayer(false);
                                    actor.turnAround();
                                }
                                else
                                {
                                    actor.setGuard(false);
                                    actor.setBehaviour((short) 11);
                                    actor.setFlag(128L);
                                }
                            }
                        }
                        if (engine.getTakedownGoal() > 0 && distance >= engine.getTakedownGoal() && actor.kind == 4)
                        {
                            if (abs > 917504)
                            {
                                actor.setNearPlayer(false);
                                actor.turnAround();
                                if (gameMode == 7)
                                {
                                    if (distance + 1 >= engine.getTakedownGoal())
                                    {
                                        state.queueReplace(31);
                                        showText(195, true);
                                    }
                                    else
                                    {
                                        state.queueReplace(32);
                                        showText(196, true);
                                    }
                                }
                            }
                            else
                            {
                                actor.setGuard(false);
                                actor.setBehaviour((short) 11);
                                actor.setFlag(128L);
                            }
                        }
                        if (actor.hasFlag(1L) && pos > 0 && Math.abs(pos - 917504) < 65536)
                        {
                            spawnPointTaken = true;
                        }
                        if (actor.hasFlag(2147483648L) && pos < -1835008)
                        {
                            actor.turnAround();
                        }
                        if (!playerCar.isLastLap() && actor.hasFlag(2147483648L) && pos < 0 && actor.hasFlag(536870912L))
                        {
                            actor.clearFlag(536870912L);
                        }
                    }
                    actor.setColliding(false);
                }
            }
        }
        if (state.current == 30)
        {
            if (engine.getLinkMode() == 0 && cellCount > 0)
            {
                int unit = 131072;
                Cell nearest;
                if (nearestBack != null && nearestFwd != null)
                {
                    nearest = Math.abs(nearestBack.getRelativeDistance()) < Math.abs(nearestFwd.getRelativeDistance()) ? nearestBack : nearestFwd;
                }
                else if (nearestBack != null)
                {
                    nearest = nearestBack;
                }
                else
                {
                    nearest = nearestFwd;
                }
                if (nearest != null)
                {
                    if (playerCar.getSpeed() < playerCar.getMaxSpeed() * 3 / 4)
                    {
                        movePursuitMeter(dt * unit / 1000);
                    }
                    else
                    {
                        movePursuitMeter(-(dt * unit / 600));
                    }
                    if (playerCar.getSpeed() < 163840 && Math.abs(nearest.getRelativeDistance()) < 196608)
                    {
                        movePursuitMeter(dt * unit / 300);
                    }
                    if (cameraOffset >= 10485760)
                    {
                        state.queueReplace(33);
                    }
                    else if (cameraOffset <= -10485760)
                    {
                        losePursuers();
                    }
                    if (cellCount >= 2)
                    {
                        for (int j = 0; j < actorList.length; j++)
                        {
                            Cell other;
                            if ((other = actorList[j]).isActive() && other.hasFlag(4L) && other.getRelativeDistance() < -655360 && (other != nearestBack || nearestFwd != null)
                                    && gameMode != 3)
                            {
                                removeCell(other);
                                other.turnAround();
                            }
                        }
                    }
                }
            }
        }
        policeAhead = nearestFwd;
        policeBehind = nearestBack;
        racerAhead = nearestFwdAll;
        racerBehind = nearestBackAll;
        racerBehindGap = backAllBest;
    }

    public final void addTraffic()
    {
        trafficCount++;
    }

    public final void removeTraffic()
    {
        trafficCount--;
    }

    public final void addRacer()
    {
        racerCount++;
    }

    public final void removeRacer()
    {
        racerCount--;
    }

    private void deployPursuer(int dt)
    {
        int seconds = dt << 6;
        int position = playerCar.getTrackPosition();
        int speed;
        int travelled = FixedMath.mul(speed = playerCar.getSpeed(), seconds);
        TrackPath track;
        int segment = (track = playerCar.getTrack()).findSegment(position + 917504);
        int pointFlags = track.flagsAt(track.indexAt(segment));
        boolean laneClear = !spawnPointTaken && (pointFlags & 2) == 0;

        pursuerGap -= travelled;
        if (laneClear && speed > 245760)
        {
            int takedownGoal = engine.getTakedownGoal();
            if (pursuerGap <= 0)
            {
                if (retreatTimer >= 0)
                {
                    retreatTimer -= dt;
                }
                if (pursuersSpawned <= takedownGoal + 2 && pursuersSpawned - distance <= 2)
                {
                    engine.randomPercent();
                    int spawnAt = track.segmentStart(segment);
                    int lateral = engine.randomRange(0, spawnLateralLimit);
                    hitCount2++;
                    Cell pursuer = spawnActor(4, -1, spawnAt, lateral);
                    if (pursuer != null) pursuer.setBehaviour((short) 3);
                    hitCount2++;
                    pursuersSpawned++;
                    randomTrafficTime(trafficIntervalMin, trafficIntervalMax);
                    randomTrafficDistance(786432, 5324800);
                    pursuerGap = randomPursuerGap(pursuerGapMin, pursuerGapMax);
                    sortByPosition();
                }
            }
        }
    }

    private void onActorDone(Cell cell)
    {
        cell.dropLinks();
        cell.setLapArmed(false);
        int mode = gameMode;
        int laps = cell.getLapCount();
        boolean isPlayer = cell == playerCar;
        if (mode == 1 && cell.isRacer() && playerCar.hasFinished())
        {
            switch (cell.getSubKind())
            {
                case 10:
                    targetsFinished[0] = true;
                    break;
                case 11:
                    targetsFinished[1] = true;
                    break;
                case 12:
                    targetsFinished[2] = true;
                    break;

                default:
                    break;
            }
        }
        int lapTime = cell.getTime();
        if (laps > 0)
        {
            cell.setLapTimeSum(cell.getLapTimeSum() + lapTime);
            cell.reset();
        }
        if ((mode != 3 && mode != 7 && mode != 6) && laps >= raceLaps)
        {
            cell.stopRacing();
        }
        if (isPlayer && laps != 0 && (mode != 3 && mode != 7 && mode != 6))
        {
            if (bestLapTime <= 0 || lapTime < bestLapTime)
            {
                bestLapTime = lapTime;
            }
            if (cell.hasFinished())
            {
                resetRound();
                finishLead = actorsByRank != null && actorsByRank[racerCount - 1] == playerCar && racerBehindGap != -2147483647 ? -racerBehindGap >> 14 : 0;
                if (gameMode == 0)
                {
                    playerCar.setFlag(34359738368L);
                }
                switch (gameMode)
                {
                    case 3:
                    case 6:
                    case 7:
                        break;
                    case 4:
                    case 5:
                        if (state.current == 30)
                        {
                            setModeFlag(finishLead > 0);
                            Buffer buffer = textRenderer.nextBuffer();
                            textRenderer.appendBuffer(textRenderer.getText(198));
                            messageTimer = 0;
                            queueHighPriority(buffer);
                            state.queueReplace(31);
                        }
                        break;
                    default:
                        finishRace();
                        break;
                }
            }
            if (mode == 1)
            {
                if (raceResult() == -1)
                {
                    state.queueReplace(32);
                    return;
                }
                state.queueReplace(31);
                return;
            }
            if (mode == 2)
            {
                if (raceResult() == -1)
                {
                    state.queueReplace(32);
                    return;
                }
                state.queueReplace(31);
                return;
            }
        }
        else if (!isPlayer && cell.hasFinished() && state.current == 30)
        {
            switch (gameMode)
            {
                case 4:
                case 5:
                {
                    setModeFlag(false);
                    Buffer buffer = textRenderer.nextBuffer();
                    textRenderer.appendBuffer(textRenderer.getText(197));
                    messageTimer = 0;
                    queueHighPriority(buffer);
                    state.queueReplace(32);
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void scatterScenery(int lane, int from, int to, int reserved)
    {
        int step = 78643;
        int i = from;
        while (i <= to - step / 2)
        {
            int j = 0;
            while (j <= 1)
            {
                step = engine.randomRange(275251, 360448);
                int roll = engine.randomRange(0, 100);
                int spread = engine.randomRange(65536, 157286);
                int kind;
                if (roll < 25)
                {
                    kind = 132;
                }
                else if (roll < 50)
                {
                    kind = 133;
                }
                else if (roll < 75)
                {
                    kind = 131;
                }
                else
                {
                    spread = 78643;
                    kind = 141;
                }
                addSceneryRow(kind, true, i, j == 0 ? spread : -spread, lane);
                j++;
            }
            i += step;
        }
    }

    // rows are taken from the end of the grid downwards
    private void addSceneryRow(int kind, boolean initial, int position, int offset, int lane)
    {
        if (propCount >= 100)
        {
            return;
        }
        int idx = 99 - propCount;
        int[] row;
        (row = propRows[idx])[0] = kind;
        row[1] = 1;
        row[2] = position;
        row[3] = offset;
        row[4] = 0;
        row[5] = 0;
        row[6] = 0;
        row[7] = 0;
        row[8] = 0;
        row[9] = lane;
        propCount++;
    }

    // fills rows backwards from the cursor while their distance stays within (minDist, maxDist]
    private void insertEntry(int column, int value, int base, int minDist, int maxDist, int tag, int origin, int[] offsets)
    {
        int start;
        int row = start = propCursor;
        int[][] grid;
        int[] target = (grid = propRows)[start];
        int scaled = roadWidths[column] << 15;
        int columnOffset = offsets[column];
        int dist;
        if ((dist = distanceAhead(origin, target[2])) < rowDistances[0])
        {
            for (; dist > minDist && dist <= maxDist; dist = distanceAhead(origin, (target = grid[row])[2]))
            {
                int lateral;
                int shift = FixedMath.mul(lateral = target[3], scaled);
                if (lateral != 0)
                {
                    if (shift > 0)
                    {
                        shift += column << 18;
                    }
                    else
                    {
                        shift -= column << 18;
                    }
                }
                target[7] = base + (FixedMath.mul(shift, 52428) >> 16) + columnOffset;
                target[8] = value;
                target[6] = dist;
                target[5] = tag;
                target[4] = column;
                if (--row < 0)
                {
                    row += 100;
                }
                if (start == row)
                {
                    break;
                }
            }
        }
        propCursor = row;
    }

    private void rebuildOrder()
    {
        int idx = 0;
        for (int i = 0; i < actorList.length; i++)
        {
            Cell entry = actorList[actorList.length - i - 1];
            actorsByPosition[i] = entry;
            if (actorsByRank != null && entry.isRanked())
            {
                actorsByRank[idx] = entry;
                idx++;
            }
        }
    }

    private void sortByPosition()
    {
        Cell[] tiles;
        int limit = (tiles = actorsByPosition).length;
        limit--;
        for (boolean changed = false; !changed; --limit)
        {
            changed = true;
            for (int j = 0; j < limit; j++)
            {
                int position = tiles[j].getTrackPosition();
                if (tiles[j + 1].getTrackPosition() < position)
                {
                    Cell temp = tiles[j];
                    tiles[j] = tiles[j + 1];
                    tiles[j + 1] = temp;
                    changed = false;
                }
            }
        }
    }

    private void sortByRank()
    {
        Cell[] ranked;
        int length = (ranked = actorsByRank).length;
        int limit = length - 1;
        for (boolean changed = false; !changed; --limit)
        {
            changed = true;
            for (int j = 0; j < limit; j++)
            {
                int previousPosition = ranked[j].getTrackPosition();
                int currentPosition = ranked[j + 1].getTrackPosition();
                int previousLap = ranked[j].getLapCount();
                int currentLap = ranked[j + 1].getLapCount();
                boolean previousFinished = ranked[j].hasFinished();
                boolean currentFinished = ranked[j + 1].hasFinished();
                boolean swapIt;
                if (previousFinished && !currentFinished)
                {
                    swapIt = true;
                }
                else if (previousFinished || !currentFinished)
                {
                    if ((trackFlags & 1) != 0)
                    {
                        if (currentLap < previousLap)
                        {
                            swapIt = true;
                        }
                        else if (previousLap == currentLap && currentPosition < previousPosition)
                        {
                            swapIt = true;
                        }
                        else
                        {
                            swapIt = false;
                        }
                    }
                    else if (currentPosition < previousPosition)
                    {
                        swapIt = true;
                    }
                    else
                    {
                        swapIt = false;
                    }
                }
                else
                {
                    swapIt = false;
                }
                if (swapIt)
                {
                    Cell temp = ranked[j];
                    ranked[j] = ranked[j + 1];
                    ranked[j + 1] = temp;
                    changed = false;
                }
            }
        }
        int before = playerCar.getRacePosition();
        for (int j = 0; j < length; j++)
        {
            ranked[j].setRacePosition(length - j - 1);
        }
        if (before != playerCar.getRacePosition())
        {
            orFlags(stateTimer);
        }
    }

  private void updateZoneSpawns() {

    int trackPos = playerCar.getTrackPosition();
    int segmentBehind = trackPath.findSegment(trackPos - 73400);
    int segmentAhead   = trackPath.findSegment(trackPos - 73400 + 917504);

    int pointBehind = trackPath.indexAt(segmentBehind);
    int pointAhead = trackPath.indexAt(segmentAhead);

    int zone = trackPath.zoneOf(pointBehind);
    int zoneAhead = trackPath.zoneOf(pointAhead);

    boolean segChanged = false;

    if (zone != lastZone) {

      int oldZone = lastZone;

      Cell[]      actors = actorList;

      // drop actors spawned by the zone that was left behind
      for (int i = 0; i < actors.length; i++) {

        Cell   actor = actors[i];
        short  spawnIndex = actor.spawnIndex();

        if (actor.isActive() && actor.hasFlag(16L) && spawnIndex >= 0 && spawnZones[spawnIndex] == oldZone) {
          actor.deactivate();
        }
      }

      if (oldZone >= 0) {

        int[][] grid   = propRows;
        int     count = propCount;

        for (int i = 0; i < 100; i++) {

          int[] row = grid[i];
          if (row[9] == oldZone) {
            row[0] = -1;
            row[2] = 0;
            row[9] = -1;
            count--;
          }
        }

        propCount = count;
      }

      segChanged = true;
    }

    lastZone = zone;

    if (zoneAhead != lastZoneAhead) {

      int tableLen = spawnLaterals.length;

      for (int i = 0; i < tableLen; i++) {

        if (spawnZones[i] == zoneAhead && (engine.actorFlags(spawnTypes[i]) & 0x10) == 0
            && (!(spawnTypes[i] == 4 || spawnTypes[i] == 6) || !spawnUsed[i])) {

          if (gameMode == 1 && spawnTypes[i] == 17) {
            addSceneryRow(140, true, spawnPositions[i], 0, zoneAhead);
          } else if (gameMode == 2 && spawnTypes[i] == 18) {
            addSceneryRow(125, true, spawnPositions[i], 0, zoneAhead);
          }

          Cell spawnedUnit = spawnActor(spawnTypes[i], -1, spawnPositions[i], spawnLaterals[i]);
          if (spawnedUnit != null) {
            spawnedUnit.setSpawnIndex((short) i);
            spawnUsed[i] = true;
          }
        }
      }

      if (actorsByPosition != null && actorsByPosition[0] != null) {
        sortByPosition();
      }

      byte zoneCount = pieceCount;
      byte trackKind = engine.getThemeOf(engine.getCurrentEvent());
      int startPos = trackPath.zoneStart(zoneAhead);
      int endPos = trackPath.zoneStart((zoneAhead + 1) % zoneCount);

      int span = endPos - startPos;
      if (span < 0) {
        span = trackPath.length() - startPos;
      }

      switch (trackKind) {

        case 0:
          {
            int pos = startPos;

            int xOffset = FixedMath.mul(91749, 72089);
            int side = 0;
            int step = 209715;

            while (pos <= endPos - step / 2) {

              side = Math.abs(1 - side);

              int roll = engine.randomRange(0, 100);

              int kind;
              if (roll < 30) {
                kind = 130;
              } else if (roll < 80) {
                kind = (engine.randomRange(0, 1) == 0) ? 130 : 129;
              } else if (roll < 90) {
                kind = 128;
              } else {
                kind = 129;
              }

              int offset = side == 0 ? xOffset : -xOffset;
              addSceneryRow(kind, true, pos, offset, zoneAhead);

              step = engine.randomRange(275251, 367001);
              pos += step;
            }
          }
          break;

        case 1:
          {
            scatterScenery(zoneAhead, startPos, endPos, span);
          }
          break;

        case 2:
          {

            int xOffset = FixedMath.mul(91749, 72089);
            int side = 0;
            int step = 209715;
            int pos = startPos;

            while (pos <= endPos - step / 2) {

              side = Math.abs(1 - side);

              int roll = engine.randomRange(0, 100);

              int kind;
              if (roll < 30) {
                kind = 134;
              } else if (roll < 60) {
                kind = 127;
              } else if (roll < 80) {
                kind = (engine.randomRange(0, 1) == 0) ? 134 : 126;
              } else {
                kind = 126;
              }

              int offset = side == 0 ? xOffset : -xOffset;
              addSceneryRow(kind, true, pos, offset, zoneAhead);

              step = engine.randomRange(275251, 367001);
              pos += step;
            }
          }
          break;

        case 3:
          {
            scatterScenery(zoneAhead, startPos, endPos, span);
          }
          break;

        case 4:
          {

            int step = 78643;
            int pos = startPos;
            int toggle = 1;

            while (pos <= endPos) {

              for (int s = 0; s <= 1; s++) {

                step = engine.randomRange(144179, 235929);
                // roll is drawn but not used, it keeps the random sequence in step
                engine.randomRange(0, 100);

                int spread = engine.randomRange(65536, 157286);
                int kind = engine.randomRange(0, 1) == 0 ? 135 : 136;

                toggle = toggle == 0 ? 1 : 0;
                if (toggle != 0) {
                  int offset = s == 0 ? spread : -spread;
                  addSceneryRow(kind, true, pos, offset, zoneAhead);
                }
              }

              pos += step;
            }
          }
          break;

        case 5:
          {

            int xOffset = FixedMath.mul(91749, 72089);
            int side = 0;
            int step = 209715;
            int pos = startPos;

            while (pos <= endPos - step / 2) {

              side = Math.abs(1 - side);

              // roll is drawn but not used, it keeps the random sequence in step
              engine.randomRange(0, 100);

              int kind = (engine.randomRange(0, 1) == 0) ? 126 : 127;

              int offset = side == 0 ? xOffset : -xOffset;
              addSceneryRow(kind, true, pos, offset, zoneAhead);

              step = engine.randomRange(275251, 367001);
              pos += step;
            }
          }
          break;

        case 6:
          {
            int pos = startPos;

            int posMax = FixedMath.mul(91749, 72089);
            int negMax = -posMax;
            int side = 0;

            while (pos <= endPos) {

              side = Math.abs(1 - side);

              int roll = engine.randomRange(0, 100);
              int kind;

              if (roll < 20) {
                kind = 137;
              } else if (roll < 40) {
                kind = 138;
              } else if (roll < 47) {
                kind = 128;
              } else if (roll < 55) {
                kind = 129;
              } else if (roll < 65) {
                kind = 130;
              } else if (engine.randomRange(0, 1) == 0) {
                kind = 137;
              } else {
                kind = 138;
              }

              int offset = side == 0 ? posMax : negMax;

              addSceneryRow(kind, true, pos, offset, zoneAhead);
              pos += engine.randomRange(275251, 367001);
            }
          }
          break;

        default:
          break;
      }

      if (gameMode != 2) {

        int spawnPos = -1;

        if (startZone == zoneAhead && (trackFlags & 2) == 0 && playerCar.isRacing()) {
          spawnPos = startLine;
        } else if (finishZone == zoneAhead && finishLine != trackPath.length()) {
          spawnPos = finishLine;
        }

        if (spawnPos != -1 && spawnLineProps) {
          if (gameMode != 1) {
            addSceneryRow(139, true, spawnPos, 0, zoneAhead);
          } else {
            addSceneryRow(140, true, spawnPos, 0, zoneAhead);
          }
        }
      }

      segChanged = true;
    }

    lastZoneAhead = zoneAhead;

    if (segChanged) {

      int[][] table = propRows;

      boolean sorted = false;

      while (!sorted) {
        sorted = true;

        for (int j = 0; j < 99; j++) {

          int[] row    = table[j];
          int[] rowNxt = table[j + 1];

          if (row[2] > rowNxt[2]) {
            int[] tmp = row;
            table[j]     = rowNxt;
            table[j + 1] = tmp;
            sorted = false;
          }
        }
      }
    }
  }

  public final void paint(Graphics g) {

    int st = state.current;

    if (st != 29 && st != 27) {
      state.draw(g, 0, 0, screenWidth, screenHeight, false);
    }
  }

  public final void handleKeys(int mode, int[] keys) {

    state.handleInput(0, keys);
    layoutScript.setScrollFlags(0, keys);

    if (state.isBusy()) {
      return;
    }

    int heldKeys = keys[1];
    int heldFlags = keys[0];

    switch (state.current) {

      case 26:
        if ((heldKeys == 262144 || heldKeys == 4096 || heldKeys == 32) && loadPercent >= 100) {
          onSelectPressed();
          return;
        }
        break;

      case 27:
        return;

      case 30:
        {
          if (playerCar.isCrashed()) {
            return;
          }

          playerCar.resetInput();
          playerCar.setBraking(false);
          steerKeys = 0;

          if (hasBit(32784, heldKeys)) {
            steerKeys |= 1;
          }
          if (hasBit(65600, heldKeys)) {
            steerKeys |= 2;
          }

          boolean boosting = boostCharge > 655360
              && nitroLevel > 0
              && state.current == 30;

          if (boosting) {
            if ((heldKeys & 8196) != 0) {
              if (!playerCar.isNitroOn()) {
                playerCar.setNitro(true);
              }
            } else if (boostCharge > 0) {
              playerCar.setNitro(false);
            }
          }

          if (hasBit(16640, heldKeys)) {
            playerCar.setBraking(true);
          }
        }
        return;

      case 36:
      case 37:
        if (handleKeyMask(heldKeys, heldFlags, 4128, 1)) {
          onSelectPressed();
        }
        break;

      default:
        break;
    }
  }

  private static boolean hasBit(int mask, int value) {
    return (mask & value) != 0;
  }

  private final void separateSideways(Cell first, int firstPos, int firstHalf, Cell second, int secondHalf, boolean firstLeads) {

    int separation = firstLeads ? firstPos + firstHalf + secondHalf : firstPos - firstHalf - secondHalf;
    int accel      = FixedMath.mul(524288, Math.min(65536, FixedMath.mul(Math.abs(first.getSpeed() - second.getSpeed()), 13429)));

    if (second != playerCar) {

      if (firstLeads) {
        first.setLateralOffset(firstPos);
        second.setLateralOffset(separation);
        second.push(accel);
      } else {
        first.setLateralOffset(firstPos);
        second.setLateralOffset(separation);
        second.push(-accel);
      }
    }

    if (first.distanceTo(second) < first.bodyLength() + second.bodyLength() >> 2) {

      int aFront = first.getLateralOffset();
      int bBack  = second.getTargetLateral();
      int frontHalf = FixedMath.mul(firstHalf, 98304);
      int backHalf  = FixedMath.mul(secondHalf, 98304);

      if (firstLeads) {
        if (aFront + frontHalf > bBack - backHalf) {
          second.setLateralOffset(aFront + frontHalf + backHalf);
        }
      } else {
        if (aFront - frontHalf < bBack + backHalf) {
          second.setLateralOffset(aFront - frontHalf - backHalf);
        }
      }
    }
  }

  private static void faceTowards(Cell cell, Cell other) {

    int cellOffset     = cell.getLateralOffset();
    int otherOffset    = other.getLateralOffset();
    int range       = other.turnRange();

    if (!Cell.sameDirection(cell, other)) {
      range -= cell.turnRange();
    }

    int magnitude   = Math.min(range, 614400);
    int steerAmount = FixedMath.mul(229376, FixedMath.div(magnitude, 614400));

    if (cellOffset > otherOffset) {
      cell.steer(-steerAmount);
    } else if (cellOffset < otherOffset) {
      cell.steer(steerAmount);
    }

    cell.setDrift(0, 0);
  }

  private void showImpactStar(int dir) {
    if (!impactStar.isActive()) {
      starX = playerCar.getScreenX() + (dir > 0 ? 0x14 : -0x14);
      starY = playerCar.getScreenY() - 0x14;
      impactStar.setAnimation(0x4a, 16);
      impactStar.setActive(true);
    }
  }

  public final Cell spawnProjectile(Cell target, int type) {

    Cell actor = spawnActor(34, -1, 0, 0);
    if (actor != null) {
      actor.attachTo(target);
    }

    return actor;
  }

  private final void setDrawRegion() {

    dragPoints[2] = screenWidth;
    dragPoints[3] = 0;
    dragPoints[0] = screenWidth;
    dragPoints[1] = screenHeight - dragPoints[3];

    textRenderer.lineHeight(1);
  }

  private final void orFlags(int flags) {

    if (flags == -1) {
      flags &= 0xffdffdff | stateTimer;
    }

    stateFlags |= flags;
  }

  private final void advanceState(int elapsed) {

    switch (state.current) {

      case 26:
        stateFlags = 0;
        orFlags(262144);
        return;

      case 28:
        stateFlags = 0;
        orFlags(393216);
        return;

      case 31:
        stateFlags = 0;
        orFlags(131072);
        return;

      case 36:
        rewardPageTimer += elapsed;
        stateFlags = 0;
        orFlags(262144);

        if (rewardsEarned == 2) {
          if (rewardPageTimer >= 4000 && (rewardPageTimer < 4000 || rewardPageTimer >= 8000)) {
            rewardPageTimer = 16000;
            return;
          }
        } else if (rewardPageTimer >= 4000) {
          rewardPageTimer = 16000;
        }
        return;

      case 39:
        stateFlags = 0;
        return;

      default:
        orFlags(16);
        orFlags(1);

        if (!isResultState()) {
          timeLimit -= elapsed;
          if (timeLimit < 0) {
            timeLimit += 4000;
          }
        }

        stateTimer = 512;
        orFlags(stateTimer);

        stateFlags &= ~2;

        if (playerCar != null) {
          orFlags(4);
        }
        return;
    }
  }

  private boolean isResultState() {

    switch (state.current) {

      case 34:
      case 35:
      case 36:
      case 37:
      case 40:
      case 41:
      case 42:
      case 43:
      case 45:
        // save once when a result screen is first reached
        if (!progressSaved) {
          engine.saveProgress();
          progressSaved = true;
        }
        return true;

      default:
        return false;
    }
  }

  private void queueHighPriority(Buffer msg) {
    if (messageTimer <= 0) {
      secondMessage.setLength(0);
      secondMessage.append(msg);
      secondMessageTimer = 3000;
    }
  }

  private void showMessage(Buffer msg) {
    commandNext.setLength(0);
    commandNext.append(msg);
    messageTimer = 3000;
    secondMessageTimer = 0;
  }

  private void showText(int textId, boolean urgent) {
    Buffer line = textRenderer.nextBuffer();
    textRenderer.appendText(textId);
    showMessage(line);
  }

  private void addHitScore(int slot, int damage, Cell target) {

    int base   = damage >> 12;
    int points = base > 0 ? base : 1;

    if (target.hasShield()) {
      if (target.shieldLevel() <= 0) {
        points += engine.randomRange(13, 16);
      } else {
        points -= engine.randomRange(6, 9);
      }
    }

    int scoreSlot = target.scoreSlot();
    if (scoreSlot != -1) {
      bestScores[scoreSlot][slot] = points;
      bestTimes[scoreSlot] += points;
    }

    if (target.ownerIndex() == 0) {
      activeRow++;
      Buffer line = textRenderer.nextBuffer();
      textRenderer.appendNumber(points);
      textRenderer.appendBuffer(new Buffer(" "));
      textRenderer.appendBuffer(textRenderer.getText(247));
      messageTimer = 0;
      queueHighPriority(line);
    }
  }

  private final void labelPosition(int[] out, Cell actor) {

    if (actor.kind == 34) {
      out[0] = actor.getScreenX();
      out[1] = actor.getScreenY();
      return;
    }

    out[0] = actor.getScreenX();
    int modelId = actor.getModelId();
    int lift  = Sound.getFrameHeight(engine.getModelImage(modelId), depthFrame(actor.getDepth(), actor)) + 3;
    out[1] = actor.getScreenY() - lift;
  }

  private final void drawPositionLabel(Graphics g, Cell actor) {

    int[] pos = scratchPoint;
    if (actor == racerBehind) {
      rearLabelPosition(pos, actor);
    } else {
      labelPosition(pos, actor);
    }

    int x = pos[0];
    int y = pos[1];
    Sound.drawImage(g, 121, 0, x, y);

    int place = actor.getRacePosition() + 1;
    Buffer line = textRenderer.nextBuffer();
    engine.appendInt(place, false, line);
    textRenderer.drawBuffer(line, 1, x + 1, y + 1, 33);
  }

  // places the label on the radar strip at the bottom unless the actor is close behind the player
  private void rearLabelPosition(int[] out, Cell actor) {

    int bottom = screenHeight - Sound.getFrameHeight(121, 0);
    int dx     = actor.getLateralOffset() - playerCar.getLateralOffset();
    int offset = FixedMath.mul(roadWidths[89] << 15, dx) + 32768 >> 16;

    int x = (canvasWidth >> 1) + offset;
    if (x < 0) {
      x = 0;
    } else if (x >= 0 + canvasWidth) {
      x = 0 + canvasWidth - 1;
    }

    if (playerCar.getTrackPosition() - actor.getTrackPosition() < 73400) {
      labelPosition(out, actor);
      return;
    }

    out[0] = x;
    out[1] = bottom;
  }

  private final void drawActorLabel(Graphics g, Cell actor) {

    if (pursuitActive) {
      int[] pos = scratchPoint;
      if (actor == racerBehind) {
        rearLabelPosition(pos, actor);
      } else {
        labelPosition(pos, actor);
      }
      actor.drawLabel(g, pos[0], pos[1] + 2);
    }
  }

  private void drawMarker(Graphics g, Cell actor) {

    int[] pos = markerPos;
    if (actor != racerBehind && actor != policeBehind) {
      labelPosition(pos, actor);
    } else {
      rearLabelPosition(pos, actor);
    }

    int x = pos[0];
    int y = pos[1];

    if (markerSprite.isActive()) {
      markerSprite.draw(g, x, y);
      return;
    }

    markerSprite.setAnimation(142, 4);
  }

  private byte zoneAt(int x, int y, int layer) {

    for (byte i = 0; i < pieceCount; i++) {
      Bounds rect = zoneBounds[i];
      if (x >= rect.minX && x <= rect.maxX && y >= rect.minZ && y <= rect.maxZ) {
        return i;
      }
    }

    return -1;
  }

  public final Cell player() {
    return playerCar;
  }

  public final TrackPath track() {
    return trackPath;
  }

  public final void onKnockout(Cell victim) {

    distance++;
    cooldown = 3500;
    notifyEvent(5);
    victim.setFlag(1024L);
    victim.onKnockedOut();

    if ((gameMode == 3 || gameMode == 7) && engine.getTakedownGoal() - distance <= 1) {
      for (int i = 0; i < actorList.length; i++) {
        if (actorList[i] != null && actorList[i].hasFlag(8589934592L)) {
          actorList[i].setBehaviour((short) 17);
          Effects.play(19);
        }
      }
    }
  }

  public final void onPlayerWrecked() {
    notifyEvent(7);
    state.queueReplace(31);
  }

  // Race events for the message-script player (resource 180): 5 = an opponent knocked out (script 14, takedown),
  // 7 = the player wrecked (script 15). A script replaces the one running; other events have no script.
  private void notifyEvent(int event) {
    switch (event) {
      case 5:
        Effects.play(14);
        return;
      case 7:
        Effects.play(15);
        return;
      default:
        return;
    }
  }

  private void checkQuit() {
    if (state.isIdle()) {
      engine.saveProgress();
      state.queueScreen(0, 6);
    }
  }

  private void finishRace() {

    if (isRaceWon()) {
      state.queueReplace(31);
    } else {
      state.queueReplace(32);
    }

    byte medal = raceResult();

    if (gameMode != 3 && gameMode != 7) {
      switch (medal) {
        case 1:
          showText(223, true);
          break;
        case 2:
          showText(222, true);
          break;
        case 3:
          if (gameMode == 2) {
            showText(207, true);
            break;
          }
          showText(221, true);
          break;
        default:
          showText(224, true);
          break;
      }
    }

    checkpointHintMuted = true;
  }

  public final void endChallenge(boolean won) {

    if (won) {
      state.queueReplace(31);
      showText(200, true);
      challengeWon = true;
      return;
    }

    state.queueReplace(32);
    showText(199, true);
    challengeWon = false;
  }

  public final void onTimeUp() {
    state.queueReplace(32);
    showText(257, true);
  }

  public final void onSelectPressed() {

    switch (state.current) {

      case 26:
        state.queueGoTo(29);
        return;

      case 28:
        flashTimer2 = 3000;
        state.queueReplace(30);
        return;

      case 31:
      case 32:
      case 33:
        {
          if (gameMode != 4 && gameMode != 5) {
            if (engine.isCareerEvent()) {
              state.queueReplace(37);
              return;
            }
            state.queueReplace(35);
            break;
          }

          int next;
          if (engine.isCareerEvent()) {
            next = 37;
          } else {
            next = 35;
          }

          switch (gameMode) {
            case 4:
              if (lapFlag) {
                gameMode = 5;
                state.queueGoTo(29);
                return;
              }
              gameMode = 4;
              break;
            case 5:
              if (!lapFlag && !goalFlag) {
                gameMode = 5;
                break;
              }
              if (lapFlag && goalFlag) {
                gameMode = 4;
                break;
              }
              gameMode = 5;
              break;
            default:
              return;
          }

          state.queueReplace(next);
          return;
        }

      default:
        break;
    }
  }

  public final byte medal() {

    int result = 0;

    switch (raceResult()) {
      case 1:
        result = 1;
        break;
      case 2:
        result = 2;
        break;
      case 3:
        result = 3;
        break;
      default:
        break;
    }

    return (byte) result;
  }

  private void applyRewards() {

    engine.setLapTime(playerCar.distanceScore() + playerCar.bonusScore());

    if (engine.isCareerEvent()) {

      byte track = engine.getCurrentEvent();
      if (isRaceWon()) {
        engine.markEventWon(engine.getCurrentEvent());
      }

      engine.previousStars = GameCanvas.getEventStars(track);
      engine.awardStars(track, medal());

      engine.starsGained = 0;
      engine.starsShown  = 0;
      engine.starsAnimated  = 0;
      engine.scoreA = startRoll;

      if (GameCanvas.getEventStars(track) - engine.previousStars > 0) {
        engine.starsGained = GameCanvas.getEventStars(track) - engine.previousStars;
        engine.starsShown  = engine.previousStars;
      } else {
        engine.starsGained = 0;
        if (!isRaceWon()) {
          engine.previousStars = 0;
        }
      }

      int nextTrack = engine.firstUnwonEvent();
      engine.statusTextId  = -1;
      engine.hintTextId  = -1;
      engine.statusSlot = nextTrack;

      if (nextTrack < 7 && nextTrack != -1) {
        if (engine.getRequiredProgress(nextTrack) > engine.getCareerPercent()) {
          engine.statusTextId = 133;
          engine.hintTextId = engine.getEventTrackNameId(nextTrack);
        } else {
          engine.statusTextId = 135;
          engine.hintTextId = engine.getEventTrackNameId(nextTrack);
        }
      }

      if (engine.starsGained > 0) {
        engine.starAnimStage = 1;
      } else {
        engine.starAnimStage = 0;
      }
    }

    engine.saveProgress();
  }

  private boolean isRaceWon() {

    if (engine.isCheatOn(3)) {
      return false;
    }
    if (engine.isCheatOn(2)) {
      return true;
    }
    if (engine.isCheatOn(4)) {
      return true;
    }
    if (engine.isCheatOn(5)) {
      return true;
    }
    if (engine.isCheatOn(6)) {
      return true;
    }

    return raceResult() != -1;
  }

    private byte raceResult() {

        int mode = gameMode;
        int rank, result, count;
        {
            rank = playerCar.getRacePosition();
            result = -1;
            if (playerCar.isWrecked()) {

                result = -1;
            } else {
                switch (mode) {
                    case 0:
                        result = rank == 0 ? 3 : rank == 1 ? 2 : rank == 2 ? 1 : -1;
                        break;
                    case 1:
                        count = 0;
                        rank = bestTimes[0];
                        for (int i = 1; i < bestTimes.length; i++) {
                            if (rank >= bestTimes[i]) {
                                count++;
                            }
                        }
                        switch (count) {
                            case 0:
                                result = -1;
                                break;
                            case 1:
                                result = 1;
                                break;
                            case 2:
                                result = 2;
                                break;
                            case 3:
                                result = 3;
                                break;
                        }
                        break;
                    case 2:
                        if (collected[(collected.length - 1)]) {
                            result = 3;
                        } else {
                            result = -1;
                        }
                        break;
                    case 3:
                        result = distance >= engine.getTakedownGoal() ? 3 : -1;
                        break;
                    case 4:
                    case 5:
                        if (lapFlag && goalFlag) {
                            result = 3;
                        } else {
                            result = -1;
                            if (!lapFlag && !goalFlag) {
                                result = -1;
                            }
                        }
                        break;
                    case 6:
                        if (challengeWon) {
                            result = 3;
                        } else {
                            result = -1;
                        }
                        break;
                    case 7:
                        result = 3;
                        break;
                    default:
                        result = -1;
                        break;
                }
            }
        }
        if (engine.isCheatOn(4)) {
            return 3;
        }
        if (engine.isCheatOn(5)) {
            return 2;
        }
        if (engine.isCheatOn(6)) {
            return 1;
        }

        if (engine.isCheatOn(3)) {
            return -1;
        }
        return (byte) result;
    }

    public final void applyBoost() {
        addScore(3);
    }

    public final void addScore(int kind) {
        int amount = 0;
        switch (kind) {
            case 1:
                amount = 655360;
                break;
            case 2:
                amount = 327680;
                ++hitCount;
                break;
            case 3:
                amount = 1310720;
                break;
            case 4:
                if (!playerCar.isNitroOn()) {
                    amount = 655360;
                }
                break;
            case 5:
                amount = 3276800;
        }

        if (amount != 0) {
            amount += boostCharge;
            if (amount > 6553600) {
                amount = 6553600;
            }

            if (amount != boostCharge) {
                chargeBonusTimer = 1000;
                boostCharge = amount;
            }
        }

    }

    private static void drawSlice(Graphics graphics, Image image, int row, int y, int phase, int x, int wrap, int position, int[] offsets) {
        int mirrorPhase = position + phase;
        if (mirrorPhase > wrap) {
            mirrorPhase -= wrap;
        }

        x += offsets[row];
        phase = 0;
        int width;
        if ((mirrorPhase >> 15 & 1) == 0) {
            x -= roadHalfWidths[row];
            width = roadWidths[row];
        } else {
            phase = roadWidths[89 - row] >> 1;
            x -= roadHalfWidths[row];
            width = roadWidths[row];
            row = 89 - row;
        }

        // Left half as is, right half mirrored.
        if (width > 0) {
            graphics.drawRegion(image, phase, row, width / 2, 1, 0, x, y, 20);
            graphics.drawRegion(image, phase, row, width / 2, 1, 2, x + width / 2, y, 20);
        }

    }

    private void projectActorsInRow(int row, int screenY, int screenX, int nearDistance, int farDistance, int scale, int startPosition, int[] offs) {
        int start = tileCursor;
        int index = start;
        Cell[] tiles = actorsByPosition;
        int width = roadWidths[row] << 15;
        int offset = offs[row];
        int dist = distanceAhead(startPosition, tiles[start].getTrackPosition());
        if (dist < rowDistances[0]) {
            while (dist > nearDistance && dist <= farDistance) {
                Cell ringCell;
                if ((ringCell = tiles[index]).isActive()) {
                    ringCell.setScreenX(screenX + (FixedMath.mul(
                            FixedMath.mul(ringCell.getLateralOffset(), width), 52428) >> 16)
                            + offset);
                    ringCell.setScreenY(screenY);
                    ringCell.setDepth(dist);
                    ringCell.setClipOffset(scale);
                }
                if (--index < 0) {
                    index += tiles.length;
                }
                if (start == index) {
                    break;
                }
                dist = distanceAhead(startPosition, tiles[index].getTrackPosition());
            }
        }
        tileCursor = index;

    }

    public final int getRowIndex(int index) {
        short[] table = beamPoses0;
        switch (engine.getThemeOf(engine.getCurrentEvent())) {
            case 0:
                table = beamPoses0;
                break;
            case 1:
                table = beamPoses1;
                break;
            case 2:
                table = beamPoses2;
                break;
            case 3:
                table = beamPoses3;
                break;
            default:
                break;
        }
        return table[index];
    }

    /**
     * Maps a lateral value to a category from 0 to 10, moving at most halfway from the previous category.
     */
    private int poseForAngle(int angle) {

        if ((steerAmount() != 0) && !isFlagSet(2) && !isFlagSet(1)) {
            angle = 0;
        }
        int category;
        if (angle < -poseLimit4) {
            category = 1;
        } else if (angle < -poseLimit3) {
            category = 2;
        } else if (angle < -poseLimit2) {
            category = 3;
        } else if (angle < -poseLimit1) {
            category = 4;
        } else if (angle <= poseLimit1) {
            category = 5;
            if (playerCar.hasFlag(2048L)) {
                if ((playerCar.getLateralOffset() < 0) && (isFlagSet(2))) {
                    category = 6;
                }
                if ((playerCar.getLateralOffset() > 0) && (isFlagSet(1))) {
                    category = 4;
                }
            }
        } else if (angle <= poseLimit2) {
            category = 6;
        } else if (angle <= poseLimit3) {
            category = 7;
        } else if (angle <= poseLimit4) {
            category = 8;
        } else {
            category = 9;
        }

        if (drifting) {
            if (angle < 0) {
                category = 0;
            } else {
                category = 10;
            }
        }

        // Jumps of more than one step are averaged with the previous category.
        if (Math.abs(category - carPose) > 1) {
            category = (category + this.carPose) >> 1;
        }
        return category;
    }

    /**
     * Maps a value to a category by fixed thresholds; cells with flag 1 use a finer scale.
     */
    private static int depthFrame(int value, Cell cell) {
        byte step = 0;
        if (!cell.hasFlag(1L)) {
            step = 0;

            while (true) {
                switch (step) {
                    case 0:
                        if (value <= 734003) {
                            step = 1;
                            continue;
                        }

                        return 0;
                    case 1:
                        if (value <= 614727) {
                            step = 2;
                            continue;
                        }

                        return 1;
                    case 2:
                        if (value <= 486277) {
                            step = 3;
                            continue;
                        }

                        return 2;
                    case 3:
                        if (value <= 348651) {
                            step = 4;
                            continue;
                        }

                        return 3;
                    case 4:
                        if (value <= 247726) {
                            step = 5;
                            continue;
                        }

                        return 4;
                    case 5:
                        if (value <= 165150) {
                            step = 6;
                            continue;
                        }

                        return 5;
                    case 6:
                        if (value <= 73400) {
                            return 7;
                        }

                        return 6;
                }
            }
        } else {
            step = 0;

            while (true) {
                switch (step) {
                    case 0:
                        if (value <= 816578) {
                            step = 1;
                            continue;
                        }

                        return 0;
                    case 1:
                        if (value <= 651427) {
                            step = 2;
                            continue;
                        }

                        return 1;
                    case 2:
                        if (value <= 504627) {
                            step = 3;
                            continue;
                        }

                        return 2;
                    case 3:
                        if (value <= 376176) {
                            step = 4;
                            continue;
                        }

                        return 3;
                    case 4:
                        if (value <= 284426) {
                            step = 5;
                            continue;
                        }

                        return 4;
                    case 5:
                        if (value <= 201850) {
                            step = 6;
                            continue;
                        }

                        return 5;
                    case 6:
                        if (value <= 128450) {
                            step = 7;
                            continue;
                        }

                        return 6;
                    case 7:
                        if (value <= 91750) {
                            step = 8;
                            continue;
                        }

                        return 7;
                    case 8:
                        if (value <= 68812) {
                            step = 9;
                            continue;
                        }

                        return 8;
                    case 9:
                        if (value <= 55050) {
                            step = 10;
                            continue;
                        }

                        return 9;
                    case 10:
                        if (value <= 36700) {
                            step = 11;
                            continue;
                        }

                        return 10;
                    case 11:
                        if (value <= 27525) {
                            return 12;
                        }

                        return 11;
                }
            }
        }
    }

    private int roadHeightAtPlayer() {

        int position = playerCar.getTrackPosition();
        int segment = trackPath.findSegment(position);
        int[] values = pointHeights;
        int next = segment + 1;
        int nextStart;
        if (next == trackPath.segmentCount()) {
            nextStart = trackPath.length();
        } else {
            nextStart = trackPath.segmentStart(next);
        }
        int remaining = nextStart - position;

        // Blend towards the next segment's value over the last 7.0 units of the segment.
        if (remaining
                <= 458752) {
            int delta;
            if (segment == trackPath.segmentCount() - 1) {
                delta = values[0] - values[segment];
            } else {
                delta = values[next] - values[segment];
            }

            int blend = FixedMath.mul(delta, FixedMath.div(458752 - remaining, 458752));
            return values[segment] + blend;
        } else {
            return values[segment];
        }
    }

    private int distanceAhead(int from, int to) {
        int diff;
        int result = (diff = to - from) < 0 ? diff + trackPath.length() : diff;
        return result;
    }


    public final void enterPage(int screen) {
        switch (screen) {
            case 26:
                {
                    modeNameTextId = GameCanvas.getModeNameTextId(gameMode);
                    arrowAngle = 60;
                    menuFocus = -1;
                    loadPercent = 0;
                    preloadIndex = 0;
                    preloadDelay = 0;
                    roadRowOffsets = null;
                    sliceSpans = null;
                    sliceSlopes = null;
                    sliceTops = null;
                    sliceRows = null;
                    if (loadedData != null) {
                        loadedData = null;
                    }
                    engine.setRedraw(true);
                    engine.resetHandState();
                    return;
                }
            case 27:
                return;
            case 28:
                {
                    short soundId;
                    if ((!engine.isTourHeader() || !engine.isEventWon(engine.getCurrentEvent())) && (soundId = GameCanvas.getModeIntroEffect(gameMode)) != -1) {
                        Effects.play(soundId);
                    }
                    switch (gameMode) {
                        case 4:
                            showMessage(textRenderer.getText(203));
                            return;
                        case 5:
                            showMessage(textRenderer.getText(204));
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 29:
                {
                    state.queueReplace(27);
                    cheatFlag = false;
                    checkpointHintMuted = false;
                    engine.refreshSelection();
                    reset();
                    setPursuitMeter(0);
                    offRoadLimit = LookupTables.layout[0];
                    spawnLateralLimit = LookupTables.layout[1];
                    edgeWidth = LookupTables.layout[2];
                    wallMargin = LookupTables.layout[3];
                    hudHeight = LookupTables.layout[4];
                    wallLimit = offRoadLimit + edgeWidth;
                    inverseWallLimit = (int) (65536.0F * (65536.0F / wallLimit));
                    outerLimit = offRoadLimit + edgeWidth + wallMargin;
                    pursuitBlinkClock = 0;
                    pursuitBarTimer = 0;
                    pursuitActive = false;
                    hitCount2 = 0;
                    pursuersSpawned = 0;
                    timeLimit = 0;
                    startRoll = engine.randomPercent();
                    starsAtStart = GameCanvas.getEventStars(engine.getCurrentEvent());
                    rewardPageTimer = 0;
                    if (playerCar != null) {
                        playerCar.visible = false;
                    }
                    if (gameMode == 2) {
                        for (int i = 0; i < checkpointTimes.length; i++) {
                            checkpointAllowances[i] = checkpointTimes[i];
                        }
                        currentValue = checkpointAllowances[0];
                    }
                    distance = 0;
                    for (int i = 0; i < 30; i++) {
                        if (actorList[i].isActive()) {
                            actorList[i].deactivate();
                        }
                    }
                    int mode = gameMode;
                    totalLaps = engine.getTotalLaps();
                    trafficLevel = engine.getTrafficLevel();
                    trafficBlockBits = 0;
                    trafficBlockReset = 0;
                    switch (trafficLevel) {
                        case 1:
                            trafficIntervalMin = 7800;
                            trafficIntervalMax = 19000;
                            break;
                        case 2:
                            trafficIntervalMin = 6600;
                            trafficIntervalMax = 7000;
                            break;
                        case 3:
                            trafficIntervalMin = 4800;
                            trafficIntervalMax = 5000;
                            break;
                        default:
                            trafficIntervalMin = 7800;
                            trafficIntervalMax = 19000;
                            break;
                    }
                    int[] layerIds = engine.getOpponentCars();
                    byte[] layerSpeeds = engine.getOpponentSpeedClasses();
                    byte[] layerDelays = engine.getOpponentDelays();
                    byte[] layerFlags = engine.getOpponentKinds();
                    int length = layerIds.length;
                    int[] laneY = {19660, -13108, 52428, -45876};
                    int[] laneX = {startLine, startLine, startLine - 65536, startLine - 65536};
                    int playerY = laneY[1];
                    int playerX = laneX[1];
                    switch (mode) {
                        case 5:
                            playerX += 52428;
                            break;
                        case 7:
                            length = 0;
                            break;
                        default:
                            break;
                    }
                    playerCar = spawnActor(0, -1, playerX, playerY);
                    playerCar.setFrame(0);
                    playerCar.setNumber((short) 0);
                    playerCar.setSubKind((short) 0);
                    engine.refreshSelection();
                    if ((trackFlags & 2) != 0) {
                        playerCar.applySpecialMode();
                    }
                    if (length > 0) {
                        int[] positions = new int[length];
                        int[] ids = new int[length];
                        int[] speeds = new int[length];
                        int[] delays = new int[length];
                        byte[] kinds = new byte[length];
                        if (length > 1) {
                            for (int i = 0; i < length; i++) {
                                positions[i] = -1;
                            }
                            int position = engine.getOpponentFirstStart();
                            int step = FixedMath.div(engine.getOpponentLastStart() - position, length - 1 << 16);
                            // Place each layer into a random free slot, spaced evenly along the track
                            for (int i = 0; i < length; i++) {
                                int slot = engine.randomRange(0, length - 1);
                                while (positions[slot] != -1) {
                                    if (++slot == length) {
                                        slot = 0;
                                    }
                                }
                                positions[slot] = position;
                                ids[slot] = layerIds[i];
                                speeds[slot] = layerSpeeds[i];
                                delays[slot] = layerDelays[i];
                                kinds[slot] = layerFlags[i];
                                position += step;
                            }
                        } else {
                            positions[0] = engine.getOpponentLastStart();
                            ids[0] = layerIds[0];
                            speeds[0] = layerSpeeds[0];
                            delays[0] = layerDelays[0];
                            kinds[0] = layerFlags[0];
                        }
                        int lane = 0;
                        int i = 0;
                        while (i < length) {
                            // Lane 1 is the player's lane
                            if (lane == 1) {
                                lane++;
                            }
                            Cell actor;
                            if (mode == 4) {
                                actor = spawnActor(3, ids[i], laneX[lane] + 65536, laneY[lane]);
                            } else if (mode == 5) {
                                actor = spawnActor(3, ids[i], laneX[lane], laneY[lane]);
                            } else {
                                actor = spawnActor(3, ids[i], laneX[1], laneY[lane]);
                            }
                            if (actor != null) {
                                actor.setFrame(speeds[i]);
                                actor.setStartDelay(delays[i]);
                                actor.setSubKind(kinds[i]);
                                actor.setTrackPosition(positions[i]);
                                actor.setState(actor.getState() == 0 ? 1 : 2);
                                if (actor.hasFlag(6)) {
                                    actor.setCatchUp(playerCar.getRubberBandMargin());
                                    actor.setHoldBack(playerCar.getRubberBandMargin());
                                }
                            }
                            if ((trackFlags & 2) != 0) {
                                actor.applySpecialMode();
                            }
                            i++;
                            lane++;
                        }
                        if (actorsByRank == null) {
                            actorsByRank = new Cell[length + 1];
                        }
                    }
                    if (mode == 3) {
                        Cell rival = spawnActor(4, -1, playerX + 2883584, spawnLateralLimit);
                        hitCount2++;
                        rival.setGroup((short) 1);
                        rival.setCatchUp(409600);
                        rival.setHoldBack(409600);
                        rival.setSubKind((short) 2);
                        if (rival.hasFlag(32L)) {
                            rival.setMaxHealth(90);
                        } else {
                            rival.setMaxHealth(70);
                        }
                    } else if (mode == 7 || mode == 6) {
                        for (int i = 0; i < 3; i++) {
                            Cell rival = spawnActor(4, -1, playerX + 1966080 + (i * 5 << 16), spawnLateralLimit);
                            hitCount2++;
                            pursuersSpawned++;
                            rival.setGroup((short) 2);
                            rival.setCatchUp(573440);
                            rival.setHoldBack(573440);
                            rival.setSubKind((short) 11);
                        }
                    }
                    int[] itemIds = engine.getEventItemIds();
                    byte[] itemFrames = engine.getEventItemFrames();
                    int itemCount = itemIds.length;
                    for (int i = 0; i < itemCount; i++) {
                        Cell item;
                        (item = spawnActor(32, itemIds[i], playerX + 3932160, spawnLateralLimit)).setFrame(itemFrames[i]);
                        item.setSubKind((short) 5);
                    }
                    startZone = trackPath.zoneOf(trackPath.findSegment(startLine));
                    finishZone = trackPath.zoneOf(trackPath.findSegment(finishLine));
                    if (totalLaps > 0) {
                        lapFraction = FixedMath.div(65536, totalLaps);
                        trafficTimeLeft = randomTrafficTime(trafficIntervalMin, trafficIntervalMax);
                        trafficDistanceLeft = randomTrafficDistance(786432, 5324800);
                        randomTrafficTime(trafficIntervalMin, trafficIntervalMax);
                        randomTrafficDistance(786432, 5324800);
                    } else {
                        trafficBlockBits = 3;
                        trafficBlockReset = 3;
                    }
                    int gapBase;
                    int gapSpread = (gapBase = (finishLine - startLine) / 5) >> 2;
                    pursuerGapMin = gapBase - gapSpread;
                    pursuerGapMax = gapBase + gapSpread;
                    pursuerGap = randomPursuerGap(pursuerGapMin, pursuerGapMax);
                    carPose = 5;
                    int[][] props;
                    if ((props = propRows) == null) {
                        props = new int[100][10];
                        propRows = props;
                    }
                    for (int i = 0; i < 100; i++) {
                        props[i][0] = -1;
                        props[i][9] = -1;
                    }
                    propCount = 0;
                    updateZoneSpawns();
                    if (gameMode == 2) {
                        GameCanvas.clearBooleans(collected, false);
                    }
                    if (gameMode == 1) {
                        short number = 1;
                        for (int i = 0; i < actorList.length; i++) {
                            if (actorList[i] != null && actorList[i].isRacer()) {
                                System.out.println(new StringBuffer().append("index ").append(number).toString());
                                actorList[i].setNumber(number++);
                            }
                        }
                        if (bestScores != null) {
                            GameCanvas.clearIntMatrix(bestScores, 0);
                            GameCanvas.clearInts(bestTimes, 0);
                            GameCanvas.clearBooleans(targetsFinished, false);
                            lastPenaltySecond = 0;
                        }
                    }
                    activeRow = 0;
                    if (gameMode != 6 && gameMode != 3 && gameMode != 7) {
                        spawnLineProps = true;
                    } else {
                        spawnLineProps = false;
                    }
                    boostCharge = 6553600;
                    // nitro available (updateRace engages it, handleKeys reads the key, drawLabel 5 draws the bar): the player car's nitro upgrade level
                    nitroLevel = GameCanvas.getNitroLevel(engine.getSelectedCar());
                    nitroEngaged = false;
                    chargeBonusTimer = 0;
                    bannerShown = false;
                    hitCooldown = 0;
                    if (gameMode != 5) {
                        bestLapTime = -1;
                        eventPending = false;
                        eventHandled = false;
                    }
                    hitChainStep = 1;
                    GameCanvas.clearBooleans(spawnUsed, false);
                    steerKeys = 0;
                    headingOffset = 0;
                    steerYawTarget = 0;
                    phase = 0;
                    steerYaw = 0;
                    cameraPosition = 0;
                    hitCount = 0;
                    impactStar.setActive(false);
                    beamSprite.setActive(false);
                    rightSmoke.setActive(false);
                    leftSmoke.setActive(false);
                    slipstreamFlame.setActive(false);
                    detachCell();
                    loadHandling();
                    updateActors(0);
                    rebuildOrder();
                    sortByPosition();
                    if (actorsByRank != null) {
                        sortByRank();
                    }
                    for (int i = 0; i < actorList.length; i++) {
                        Cell actor;
                        if ((actor = actorList[i]).isActive()) {
                            actor.setMode(0);
                        }
                    }
                    cameraPosition = cameraTarget;
                    roadblockPending = false;
                    stateFlags = 0;
                    secondMessageTimer = 0;
                    messageTimer = 0;
                    thirdMessageTimer = 0;
                    setDrawRegion();
                    stateTimer = 0;
                    orFlags(-1);
                    advanceState(0);
                    resetRound();
                    playerCar.reset();
                    updateTrackPosition();
                    curvatureAhead = computeCurvature();
                    updateRowOffsets();
                    introElapsed = 0;
                    if (loadPercent == 100 && !pauseRequested) {
                        engine.setLapTime(engine.getTimer());
                    }
                    engine.clearCheat(3);
                    engine.clearCheat(2);
                    engine.clearCheat(4);
                    engine.clearCheat(5);
                    engine.clearCheat(6);
                    return;
                }
            case 30:
                orFlags(131072);
                return;
            case 31:
                if (engine.getEventModeAt(engine.getCurrentEvent()) != 5 && engine.getEventModeAt(engine.getCurrentEvent()) != 2) {
                    switch (raceResult()) {
                        case 1:
                            Effects.play(10);
                            break;
                        case 2:
                            Effects.play(9);
                            break;
                        case 3:
                            if (engine.randomRange(1, 9) % 2 == 0) {
                                Effects.play(8);
                                break;
                            }
                            Effects.play(7);
                            break;
                        default:
                            break;
                    }
                } else {
                    Effects.play(8);
                }
                resetRound();
                return;
            case 32:
                if (lossLinePending && gameMode == 2) {
                    lossLinePending = false;
                    switch (engine.randomRange(1, 3)) {
                        case 1:
                            Effects.play(11);
                            break;
                        case 2:
                            Effects.play(12);
                            break;
                        case 3:
                            Effects.play(13);
                            break;
                        default:
                            break;
                    }
                }
                resetRound();
                return;
            case 33:
                resetRound();
                showText(252, true);
                return;
            case 34:
            case 35:
            case 37:
                applyRewards();
                return;
            case 36:
                rewardsEarned = 0;
                if (!engine.isTourHeader()) {
                    rewardSlot = -1;
                    if (raceResult() >= 3 && starsBefore < 3) {
                        rewardSlot = 0;
                        rewardsEarned++;
                        engine.applyUpgrade(engine.rewardCars[eventIndex][0], engine.rewardTypes[eventIndex][0]);
                    }
                    GameCanvas.addCoins(rewardsEarned);
                }
                applyRewards();
                return;
            case 40:
                if (state.previousPage != 30 && state.previousPage != 28) {
                    break;
                }
                state.resetCursor(state.getListId(screen));
                return;
            case 41:
                GameCanvas.clearSliderStates();
                return;
            case 42:
                if (state.previousPage == 40) {
                    state.resetCursor(state.getListId(screen));
                }
                break;
            default:
                break;
        }
    }

    public final void onPageReady(int screen) {
        if (state.getListId(screen) != -1) {
            setTransitionHeld(false);
        }
        if (screen == 40) {
            resumed = true;
        }
    }

    public final void onSegmentDone() {}

    public final boolean isScreenPaused() {
        return isPaused();
    }

    public final int getEntryMode(int screen) {
        switch (screen) {
            case 26:
                return -4;
            case 27:
            case 30:
                return -1;
            case 40:
                if (pauseRequested) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return -2;
    }

    public final int getExitMode(int screen) {
        if (state.isBusy()) {
            return -5;
        }
        switch (screen) {
            case 27:
            case 28:
            case 30:
            case 43:
            case 44:
                return -1;
            default:
                return -3;
        }
    }

    public final boolean isTransitionHeld() {
        return transitionHeld;
    }

    public final void holdTransition() {
        setTransitionHeld(true);
    }

    public final Buffer getBlock(int id) {
        return replaceBlock(id, textRenderer.nextBuffer());
    }

    public final Buffer replaceBlock(int id, Buffer message) {
        if (id == 12) {
            textRenderer.appendNumber(playerCar.getTopSpeed() >> 12);
            return message;
        }
        if (id == 13) {
            return secondMessage;
        }
        if (id == 34) {
            return commandNext;
        }
        if (id == 47) {
            return thirdMessage;
        }
        if (id == 67) {
            if (loadPercent < 100) {
                message = textRenderer.getText(8);
            }
            return message;
        }
        if (id == 33) {
            if (gameMode == 3) {
                if (distance >= engine.getTakedownGoal()) {
                    message.append(textRenderer.getText(219));
                } else {
                    message.append(textRenderer.getText(220));
                }
            } else if (gameMode == 7) {
                if (distance >= engine.getTakedownGoal()) {
                    message.append(textRenderer.getText(215));
                } else {
                    message.append(textRenderer.getText(216));
                }
            } else {
                switch (raceResult()) {
                    case -1:
                        {
                            message.append(textRenderer.getText(206));
                            break;
                        }
                    case 1:
                        {
                            message.append(textRenderer.getText(217));
                            break;
                        }
                    case 2:
                        {
                            message.append(textRenderer.getText(218));
                            break;
                        }
                    case 3:
                        {
                            message.append(textRenderer.getText(207));
                            break;
                        }
                    default:
                        break;
                }
            }
            return message;
        }
        switch (id) {
            case 5:
                return GameCanvas.buildPips(loadPercent, message);
            case 14:
                return textRenderer.getText(62);
            case 15:
                {
                    if (state.current != 43 && state.current != 44 && state.current != 45) {
                        return message;
                    }
                    int textId = -1;
                    switch (state.current) {
                        case 43:
                            textId = 63;
                            if (gameMode == 5) {
                                textId = 61;
                            }
                            break;
                        case 44:
                            textId = 64;
                            if (gameMode == 5) {
                                textId = 239;
                            }
                            break;
                        case 45:
                            textId = 68;
                            break;
                        default:
                            break;
                    }
                    return textRenderer.getText(textId);
                }
            case 16:
                {
                    switch (state.current) {
                        case 43:
                            return textRenderer.getText(59);
                        case 44:
                            return textRenderer.getText(232);
                        case 45:
                            return textRenderer.getText(62);
                        default:
                            return placeholderText;
                    }
                }
            case 60:
                if (engine.hintTextId != -1) {
                    return textRenderer.getText(engine.hintTextId);
                }
                return message;
            case 61:
                return textRenderer.getText(modeNameTextId);
            case 62:
                if (engine.statusTextId != -1) {
                    message = textRenderer.getText(engine.statusTextId);
                    if (engine.statusTextId == 133) {
                        StringBuffer buffer = new StringBuffer().append("");
                        message = message.append(new Buffer(buffer.append(100 - engine.getProgressToward(engine.statusSlot)).toString()));
                    }
                }
                return message;
            default:
                return engine.getLabelText(id, message);
        }
    }

    private void setTransitionHeld(boolean held) {
        transitionHoldTimer = 600;
        this.transitionHeld = held;
    }

    public final int mapFrameId(int n) {
        return n;
    }

    public final int mapListId(int n) {
        return n;
    }

    public final int getNestedFrameTime(int n) {
        int screen = state.current;
        switch (n) {
            case 1:
                if (screen != 30) {
                    return -1;
                }
                break;
            case 2:
                if (screen == 26 && loadPercent < 100) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public final void drawFrame(Graphics graphics, int item, int left, int top, int right, int bottom) {
        switch (item) {
            case 1:
                if (!GameCanvas.shouldDrawOverlay()) {
                    int width = right - left;
                    if (gameMode != 3 && gameMode != 7) {
                        byte laps = raceLaps;
                        Sound.setColor(graphics, 51);
                        graphics.drawLine(left, top, left + width, top);
                        graphics.drawLine(left, top - 2, left, top + 2);
                        graphics.drawLine(left + width, top - 2, left + width, top + 2);
                        int lapLength;
                        int total = lapLength = laps == 1 ? finishLine : trackPath.length();
                        if (laps > 1) {
                            // Lap separators along the progress bar
                            int tick = (width + 1) / laps;
                            int tickX = left + tick;
                            for (int i = 0; i < laps - 1; i++) {
                                graphics.fillRect(tickX, top, 1, 2);
                                tickX += tick;
                            }
                            total *= laps;
                        }
                        if (gameMode == 2 || gameMode == 1) {
                            for (int i = 0; i < spawnTypes.length; i++) {
                                if (spawnTypes[i] == 17 || spawnTypes[i] == 18) {
                                    int markX = left + (FixedMath.mul(width << 16, FixedMath.div(spawnPositions[i], total)) >> 16);
                                    Sound.setColor(graphics, 51);
                                    graphics.fillRect(markX, top - 2, 1, 2);
                                }
                            }
                        }
                        int playerX = 0;
                        int count = actorsByPosition.length;
                        for (int i = 0; i < count; i++) {
                            Cell actor;
                            if ((actor = actorsByPosition[i]).isActive() && !actor.isHidden() && (actor.hasFlag(8L) || actor.hasFlag(4L) || actor.isPlayerControlled())) {
                                int progress = actor.getTrackPosition();
                                if (laps > 1) {
                                    progress += FixedMath.mul(actor.getLapCount() << 16, lapLength);
                                }
                                int ratio = FixedMath.div(progress, total);
                                int dotX;
                                if ((dotX = left + (actor.hasFlag(134217728L) ? FixedMath.mul(width << 16, ratio) >> 16 : 0)) > left + width) {
                                    dotX = left + width;
                                }
                                if (actor.isPlayerControlled()) {
                                    playerX = dotX;
                                } else {
                                    if (actor.hasFlag(4L)) {
                                        graphics.setColor(255);
                                    } else {
                                        graphics.setColor(16711680);
                                    }
                                    graphics.fillRect(dotX, top - 2, 2, 2);
                                }
                            }
                        }
                        if (!playerCar.isHidden()) {
                            // Player marker: a small triangle above the bar
                            graphics.setColor(16776960);
                            graphics.drawLine(playerX, top - 3 - 1, playerX, top - 1);
                            for (int i = 0; i < 4; i++) {
                                graphics.drawLine(playerX - i, top - 3 - 1 - i, playerX + i, top - 3 - 1 - i);
                            }
                        }
                        break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void drawLabel(Graphics g, int stage, int x, int y) {
        switch (stage) {
            case 1: {
                int current = state.current;
                boolean found = false;
                for (int i = 0; i < state.depth; i++) {
                    if (state.stack[i] == 30) {
                        found = true;
                        break;
                    }
                }
                boolean showFog = !found;
                if (state.isBusy() || pauseRequested || current != 40 && current != 42 && current != 41) {
                    g.setClip(0, 0, canvasWidth, horizonY);
                    updateTrackPosition();

                    // background strip, tiled horizontally above the horizon
                    Image background = backgroundImage;
                    int width = background.getWidth();
                    int height = background.getHeight();
                    int top = horizonY - 90 + (FixedMath.mul(carRoadHeight - 65536, 2097152) + 32768 >> 16);
                    int maxOffset = 0;
                    int[] offsets = sliceTops;
                    for (int i = 0; i < sliceCount; i++) {
                        if (offsets[i] > maxOffset) {
                            maxOffset = offsets[i];
                        }
                    }
                    if (top < horizonY - maxOffset) {
                        top = horizonY - maxOffset;
                    }
                    int skyHeight;
                    if ((skyHeight = top - height) > 0) {
                        g.setColor(skyColor);
                        g.fillRect(0, 0, canvasWidth, skyHeight);
                    }
                    int srcX = (backdropScroll >> 16) - shakeOffsets[0];
                    while (srcX < 0) {
                        srcX += width;
                    }
                    while (srcX >= width) {
                        srcX -= width;
                    }
                    int destX = 0;
                    do {
                        g.drawRegion(background, srcX, 0, width - srcX, height, 0, destX, top, 36);
                        destX += width - srcX;
                        srcX = 0;
                    } while (destX < canvasWidth);

                    // road profile of the segments ahead
                    if (introElapsed < introDuration) {
                        sliceRows[0] = 90;
                        sliceTops[0] = 38 + (introRise + 32768 >> 16);
                        sliceCount = 1;
                    } else {
                        TrackPath track = trackPath;
                        int length = track.length();
                        int segments = track.segmentCount();
                        int position = viewPosition;
                        int segment = track.findSegment(playerCar.getTrackPosition());
                        int remaining = 917504;
                        int slope = 65536;
                        int base = carRoadHeight - 65536;
                        int count = 0;
                        int span;
                        int next;
                        if ((next = segment + 1) == segments) {
                            span = length - position;
                        } else if ((span = track.segmentStart(next) - position) < 0) {
                            span += length;
                        }
                        int[] spans = sliceSpans;
                        int[] slopes = sliceSlopes;
                        int[] heights = pointHeights;
                        while (span <= remaining) {
                            spans[count] = span;
                            slopes[count] = slope;
                            count++;
                            remaining -= span;
                            position += span;
                            if (++segment >= segments) {
                                segment -= segments;
                                position -= length;
                            }
                            if ((next = segment + 1) == segments) {
                                span = length - position;
                            } else if ((span = track.segmentStart(next) - position) < 0) {
                                span += length;
                            }
                            slope = heights[segment] - base;
                        }
                        spans[count] = remaining;
                        slopes[count] = slope;
                        count++;
                        sliceCount = count;

                        int sum = 0;
                        int entries = sliceCount;
                        int[] frames = sliceRows;
                        int[] rowOffsets = sliceTops;
                        for (int i = 0; i < entries; i++) {
                            int step = slopes[i];
                            int scaled = FixedMath.mul(spans[i], rowsPerUnit);
                            frames[i] = scaled + 32768 >> 16;
                            sum += FixedMath.mul(scaled, step);
                            rowOffsets[i] = sum + 32768 >> 16;
                        }
                    }

                    g.setColor(groundColor);
                    if (introElapsed < introDuration) {
                        g.fillRect(0, screenHeight - sliceTops[0], canvasWidth, 90);
                    } else {
                        g.fillRect(0, screenHeight - 90, canvasWidth, 90);
                    }

                    // nearest visible tile
                    int dist = viewPosition;
                    Cell[] tiles = actorsByPosition;
                    int bestDist = -1;
                    int bestRow = -1;
                    int maxDist = rowDistances[0];
                    for (int i = 0; i < 30; i++) {
                        int d;
                        if ((d = distanceAhead(dist, tiles[i].getTrackPosition())) <= maxDist && d >= bestDist) {
                            bestDist = d;
                            bestRow = i;
                        }
                    }
                    farTileIndex = bestRow;
                    tileCursor = farTileIndex;

                    // nearest visible prop
                    dist = viewPosition;
                    int[][] props = propRows;
                    bestDist = -1;
                    bestRow = -1;
                    maxDist = rowDistances[0];
                    for (int i = 0; i < 100; i++) {
                        int d;
                        if ((d = distanceAhead(dist, props[i][2])) <= maxDist && d >= bestDist) {
                            bestDist = d;
                            bestRow = i;
                        }
                    }
                    farPropIndex = bestRow;
                    propCursor = farPropIndex;

                    // road slices, drawn from the farthest segment to the nearest
                    int shift = FixedMath.mul(FixedMath.mul(playerCar.getLateralOffset(), roadWidths[75] << 15) + 32768, 52428) >> 16;
                    int originX = shakeOffsets[0] - shift + screenCenterX;
                    int drawn = 0;
                    int row = 0;
                    int[] distances = rowDistances;
                    int[] segOffsets = sliceTops;
                    int[] segFrames = sliceRows;
                    int trackLength = trackPath.length();
                    Image strip = roadStrip;
                    int phase = viewPosition;
                    int[] columns = roadRowOffsets;
                    for (int seg = sliceCount - 1; seg >= 0; seg--) {
                        int segRows;
                        if ((segRows = segFrames[seg]) > 0) {
                            int prevDist = distances[row];
                            int nextDist = 0;
                            if (row < 89) {
                                nextDist = distances[row + 1];
                            }
                            int segTop = segOffsets[seg];
                            int hidden = 0;
                            if (seg > 0) {
                                for (int p = seg - 1; p >= 0; p--) {
                                    if (segOffsets[p] > segOffsets[seg]) {
                                        hidden = segOffsets[p];
                                    }
                                }
                            }
                            row = drawn;
                            int below = 0;
                            if (seg > 0) {
                                below = segOffsets[seg - 1];
                            }
                            int rise = segTop - below;
                            int acc = segRows;
                            int rows2x = segRows << 1;
                            int rise2x = rise << 1;
                            int screenY = horizonY - segTop;
                            int endY = screenY + rise;
                            if (rise > 0) {
                                if (segRows < rise) {
                                    for (; screenY < endY; screenY++) {
                                        drawSlice(g, strip, row, screenY, nextDist, originX, trackLength, phase, columns);
                                        if ((acc += rows2x) >= rise2x) {
                                            if (tileCursor >= 0) {
                                                projectActorsInRow(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (propCursor >= 0) {
                                                insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            acc -= rise2x;
                                            row++;
                                            prevDist = nextDist;
                                            if (row < 89) {
                                                nextDist = distances[row + 1];
                                            } else {
                                                nextDist = 0;
                                            }
                                        }
                                    }
                                } else {
                                    while (screenY < endY) {
                                        if (row >= roadHalfWidths.length) {
                                            row = roadHalfWidths.length - 1;
                                        }
                                        if ((acc += rise2x) > rows2x) {
                                            drawSlice(g, strip, row, screenY, nextDist, originX, trackLength, phase, columns);
                                            screenY++;
                                            acc -= rows2x;
                                        }
                                        if (tileCursor >= 0) {
                                            projectActorsInRow(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                        }
                                        if (propCursor >= 0) {
                                            insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                        }
                                        row++;
                                        prevDist = nextDist;
                                        if (row < 89) {
                                            nextDist = distances[row + 1];
                                            continue;
                                        }
                                        nextDist = 0;
                                    }
                                }
                            } else if (rise < 0) {
                                int fall = -rise;
                                int fall2x = fall << 1;
                                if (segRows < fall) {
                                    for (; screenY > endY; screenY--) {
                                        if ((acc += rows2x) >= fall2x) {
                                            if (tileCursor >= 0) {
                                                projectActorsInRow(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (propCursor >= 0) {
                                                insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            acc -= fall2x;
                                            row++;
                                            prevDist = nextDist;
                                            if (row < 89) {
                                                nextDist = distances[row + 1];
                                            } else {
                                                nextDist = 0;
                                            }
                                        }
                                    }
                                } else {
                                    while (screenY > endY) {
                                        if ((acc += fall2x) > rows2x) {
                                            if (tileCursor >= 0) {
                                                projectActorsInRow(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (propCursor >= 0) {
                                                insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            screenY--;
                                            acc -= rows2x;
                                        }
                                        row++;
                                        prevDist = nextDist;
                                        if (row < 89) {
                                            nextDist = distances[row + 1];
                                            continue;
                                        }
                                        nextDist = 0;
                                    }
                                }
                            } else if (rise == 0) {
                                int end = row + segRows;
                                for (; row < end; row++) {
                                    nextDist = 0;
                                    if (row < 89) {
                                        nextDist = distances[row + 1];
                                    }
                                }
                                if (tileCursor >= 0) {
                                    projectActorsInRow(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                }
                                if (propCursor >= 0) {
                                    insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                }
                            }
                            drawn += segRows;
                        }
                    }

                    // tiles and props, merged back to front by depth
                    int tilesLeft = 0;
                    int tileIndex = farTileIndex;
                    int propsLeft = 0;
                    int propIndex = farPropIndex;
                    int clipOffset = 0;
                    g.setClip(0, 0, canvasWidth, horizonY);
                    if (farTileIndex >= 0 && (tilesLeft = farTileIndex - tileCursor) <= 0) {
                        tilesLeft += tiles.length;
                    }
                    if (farPropIndex >= 0 && (propsLeft = farPropIndex - propCursor) <= 0) {
                        propsLeft += 100;
                    }
                    while (tilesLeft > 0 || propsLeft > 0) {
                        Cell tile = null;
                        int propNo = -1;
                        boolean takeTile = true;
                        if (tilesLeft > 0 && propsLeft > 0) {
                            int propDepth = propRows[propIndex][6];
                            if (tiles[tileIndex].getDepth() <= propDepth) {
                                takeTile = false;
                            }
                        } else if (propsLeft > 0) {
                            takeTile = false;
                        }
                        if (takeTile) {
                            tile = tiles[tileIndex];
                            tilesLeft--;
                            if (--tileIndex < 0) {
                                tileIndex += tiles.length;
                            }
                        } else {
                            propNo = propIndex;
                            propsLeft--;
                            if (--propIndex < 0) {
                                propIndex += 100;
                            }
                        }
                        if (tile != null) {
                            if (clipOffset != tile.getClipOffset()) {
                                clipOffset = tile.getClipOffset();
                                g.setClip(0, 0, canvasWidth, horizonY - clipOffset);
                            }
                            if (takeTile && tile.isActive() && tile.isOnScreen()) {
                                if (tile.getSubKind() == 0) {
                                    // the player's car with its overlays
                                    int cellX = tile.getScreenX();
                                    int cellY = tile.getScreenY();
                                    int pose = carPose;
                                    if (impactStar.isActive() && starBehindCar && impactStar.frame < 3) {
                                        impactStar.draw(g, starX, starY);
                                    }
                                    carSprite.setAnimation(carFrameIds[pose], 4);
                                    carSprite.draw(g, cellX, cellY);
                                    if (nitroFlame.isActive()) {
                                        short brakeAnim;
                                        if ((brakeAnim = flamePoses[pose]) == -1) {
                                            nitroFlame.setActive(false);
                                        } else {
                                            nitroFlame.setAnimation(brakeAnim, 4);
                                            nitroFlame.draw(g, cellX, cellY);
                                        }
                                    }
                                    if (slipstreamBurst.isActive()) {
                                        slipstreamBurst.draw(g, cellX, cellY);
                                    }
                                    if (slipstreamFlame.isActive()) {
                                        short boostAnim = flamePoses[pose];
                                        slipstreamFlame.setAnimation(boostAnim, 4);
                                        slipstreamFlame.draw(g, cellX, cellY);
                                    }
                                    if (beamSprite != null && beamSprite.isActive()) {
                                        beamSprite.setAnimation(getRowIndex(pose), carVariant == 1 ? 4 : 0);
                                        beamSprite.draw(g, cellX, cellY);
                                    }
                                    short decoLeft;
                                    if (leftSmoke.isActive() && (decoLeft = smokePoses[pose]) >= 0) {
                                        leftSmoke.setAnimation(decoLeft, 4);
                                        leftSmoke.draw(g, cellX, cellY);
                                    }
                                    short decoRight;
                                    if (rightSmoke.isActive() && (decoRight = smokePoses[pose]) >= 0) {
                                        rightSmoke.setAnimation(decoRight, 4);
                                        rightSmoke.draw(g, cellX, cellY);
                                    }
                                    if (impactStar.isActive() && !starBehindCar || impactStar.frame >= 3 && impactStar.isActive()) {
                                        impactStar.draw(g, starX, starY);
                                    }
                                    Sprite orbitItem;
                                    if ((orbitItem = playerCar.getEffectSprite()) != null && orbitItem.isActive()
                                            && Sound.computeOffset(pointOffset, carSprite.animation, carSprite.frame, 0)) {
                                        orbitItem.draw(g, playerCar.getScreenX() + pointOffset[0], playerCar.getScreenY() + pointOffset[1]);
                                    }
                                    continue;
                                }
                                if (tile.hasFlag(1L)) {
                                    int type = tile.getModelId();
                                    int lightScale = depthFrame(tile.getDepth(), tile);
                                    short imageId;
                                    if (tile.getSubKind() != 8 && tile.getSubKind() != 10) {
                                        imageId = engine.getModelImage(type);
                                    } else {
                                        imageId = engine.getAltModelImage(type);
                                    }
                                    Sound.drawImage(g, imageId, lightScale, tile.getScreenX(), tile.getScreenY());
                                    Sprite orbit;
                                    if (type == 5 && !tile.isCrashed() && (orbit = tile.getEffectSprite()) != null) {
                                        int glyphIndex;
                                        if ((glyphIndex = lightScale >> 1) >= sirenAnims.length) {
                                            glyphIndex = sirenAnims.length - 1;
                                        }
                                        short orbitAnim = sirenAnims[glyphIndex];
                                        int subState;
                                        if ((subState = tile.getSirenState()) != 1 && subState != 2) {
                                            orbit.setAnimation(orbitAnim, 4);
                                            Sound.computeOffset(pointOffset, imageId, lightScale, 2);
                                            orbit.draw(g, tile.getScreenX() + pointOffset[0], tile.getScreenY() + pointOffset[1]);
                                        }
                                    }
                                    continue;
                                }
                                Sound.drawImage(g, -1, depthFrame(tile.getDepth(), tile), tile.getScreenX(), tile.getScreenY());
                            }
                            continue;
                        }
                        if (propNo != -1) {
                            int[] prop = propRows[propNo];
                            int type = prop[0];
                            int kind = prop[1];
                            int depth = prop[6];
                            int propRow = prop[4];
                            int propX = prop[7];
                            int propY = prop[8];
                            int lateral = prop[3];
                            if (type >= 0) {
                                if (kind == 1) {
                                    int scale = farPropScale + FixedMath.mul(propRow << 18, propScaleStep);
                                    boolean tilted = false;
                                    int clipHeight = 0;
                                    if (type == 128 || type == 129 || type == 130 || type == 126 || type == 127
                                            || type == 137 || type == 138 || type == 134) {
                                        scale = farPropScale + FixedMath.mul(propRow << 19, propScaleStep);
                                        tilted = true;
                                        if ((clipHeight = scale * ((propY - (screenHeight - 90)) * 100 / 90 + 1) / 4) > scale) {
                                            clipHeight = scale;
                                        }
                                    }
                                    Sound.drawImage(g, type, 0, propX, propY, scale, scale, lateral > 0, tilted, clipHeight);
                                    continue;
                                }
                                // shade frame chosen by depth
                                Sound.drawImage(g, type,
                                        depth > 825753 ? 0
                                        : depth > 688128 ? 1
                                        : depth > 596377 ? 2
                                        : depth > 504627 ? 3
                                        : depth > 412876 ? 4 : depth > 321126 ? 5 : depth > 229376 ? 6 : 7, propX, propY);
                            }
                        }
                    }

                    if (state.current == 30) {
                        if (gameMode != 1) {
                            if (racerAhead != null && Math.abs(racerAhead.getRelativeDistance()) < 844104) {
                                drawPositionLabel(g, racerAhead);
                                drawActorLabel(g, racerAhead);
                            }
                            if (pursuitActive) {
                                int[] buf = scratchPoint;
                                labelPosition(buf, playerCar);
                                int markX = buf[0];
                                int markY = buf[1];
                                playerCar.drawPointer(g, markX, markY + 10);
                            }
                            if (racerBehind != null && Math.abs(racerBehind.getRelativeDistance()) < 422052) {
                                drawPositionLabel(g, racerBehind);
                                drawActorLabel(g, racerBehind);
                            }
                            if (policeAhead != null && Math.abs(policeAhead.getRelativeDistance()) < 422052) {
                                if (engine.getLinkMode() == 0) {
                                    drawMarker(g, policeAhead);
                                }
                                drawActorLabel(g, policeAhead);
                            }
                            if (policeBehind != null && Math.abs(policeBehind.getRelativeDistance()) < 422052) {
                                if (engine.getLinkMode() == 0) {
                                    drawMarker(g, policeBehind);
                                }
                                drawActorLabel(g, policeBehind);
                            }
                        }
                        int[] buf = scratchPoint;
                        for (int i = 0; i < 30; i++) {
                            if (actorList[i].kind == 34 && actorList[i].status != 0) {
                                labelPosition(buf, actorList[i]);
                                int iconX = buf[0];
                                int iconY = buf[1] - 10;
                                actorList[i].drawIcon(g, iconX, iconY);
                            }
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    pauseRequested = false;
                }
                if (showFog) {
                    int fade = layoutScript.nextStopTime(41, 0);
                    layoutScript.drawFrame(g, 41, 0, 0, screenWidth, screenHeight, fade, false);
                }
                if (secondMessageTimer > 0) {
                    layoutScript.drawFrame(g, 18, 0, 0, screenWidth, screenHeight, secondMessageTimer, false);
                }
                if (messageTimer > 0) {
                    layoutScript.drawFrame(g, 30, 0, 0, screenWidth, screenHeight, messageTimer, false);
                }
                if (thirdMessageTimer > 0) {
                    layoutScript.drawFrame(g, 46, 0, 0, screenWidth, screenHeight, thirdMessageTimer, false);
                }
                if (current == 31 || current == 32 || current == 33) {
                    engine.drawSliders(g);
                }
                return;
            }

            case 3: // INPUTMETHOD
                return;

            case 5: { // BAR
                int barX = x;
                int barY = y;
                if (nitroLevel > 0) {
                    int on = FixedMath.mul(655360, FixedMath.div(boostCharge, 6553600)) >> 16;
                    barX += 5;
                    barY += 5;
                    for (int i = 0; i < 10; i++) {
                        if (i < on && on >= 0) {
                            g.setColor(1489663);
                        } else {
                            g.setColor(0);
                        }
                        g.fillRect(barX - i * 3, barY, 2, 6);
                    }
                }
                return;
            }

            case 6:
                if (playerCar.isWarning() && nitroEngaged) {
                    blinkCounter++;
                    Sound.drawImage(g, 123, blinkCounter % 2, x, y);
                    return;
                }
                blinkCounter = 1;
                if (boostCharge > 0) {
                    Sound.drawImage(g, 123, 0, x, y);
                    return;
                }
                Sound.drawImage(g, 123, emptyNitroFrame, x, y);
                return;

            case 13: // REPAINT
                if (engine.getLinkMode() == 0) {
                    if ((cellCount <= 0 && pursuitBarTimer <= 0 || state.current != 30) && cameraOffset < 10485760) {
                        break;
                    }
                    int offset = cameraOffset;
                    int ratio;
                    if (offset < 0) {
                        ratio = FixedMath.div(offset, -10485760);
                    } else {
                        ratio = FixedMath.div(offset, 10485760);
                    }
                    int clamped = Math.min(ratio, 65536);
                    int level;
                    if (offset < 0) {
                        level = 50 - (clamped * 50 >> 16);
                    } else {
                        level = 51 + (clamped * 42 >> 16);
                    }
                    if (level > 0 && level < 93 && pursuitBlinkClock > 0) {
                        level++;
                    }
                    int iconWidth = Sound.getFrameWidth(152, 0) + 2;
                    int barWidth = engine.getWidth() - iconWidth - 25 - 10;
                    int boxW = barWidth * level / 94;
                    if (cameraOffset >= 10485760 || boxW > barWidth) {
                        boxW = barWidth;
                    }
                    g.setColor(0);
                    g.fillRect(25, engine.getHeight() - 14, iconWidth + barWidth + 2, 14);
                    g.setColor(16777215);
                    g.drawRect(iconWidth + 25, engine.getHeight() - 12, barWidth, 8);
                    g.fillRect(iconWidth + 25, engine.getHeight() - 12, boxW, 8);

                    // blinking frame around the screen
                    if (borderBlinkTicks >= 3 && borderBlinkTicks <= 6) {
                        borderBlinkPhase = 0;
                        if (borderBlinkTicks == 6) {
                            borderBlinkTicks = 0;
                        } else {
                            borderBlinkTicks++;
                        }
                    } else {
                        borderBlinkPhase = 1;
                        borderBlinkTicks++;
                    }
                    switch (borderBlinkPhase) {
                        case 0:
                            g.setColor(1097215);
                            g.drawRect(0, 0, engine.getWidth() - 1, engine.getHeight() - 1);
                            g.drawRect(1, 1, engine.getWidth() - 3, engine.getHeight() - 3);
                            g.setColor(16711680);
                            g.fillRect(engine.getWidth() >> 1, 0, engine.getWidth() >> 1, 2);
                            g.fillRect(engine.getWidth() >> 1, engine.getHeight() - 2, engine.getWidth() >> 1, 2);
                            g.fillRect(engine.getWidth() - 2, 0, 2, engine.getHeight());
                            break;
                        case 1:
                            g.setColor(16711680);
                            g.drawRect(0, 0, engine.getWidth() - 1, engine.getHeight() - 1);
                            g.drawRect(1, 1, engine.getWidth() - 3, engine.getHeight() - 3);
                            g.setColor(1097215);
                            g.fillRect(engine.getWidth() >> 1, 0, engine.getWidth() >> 1, 2);
                            g.fillRect(engine.getWidth() >> 1, engine.getHeight() - 2, engine.getWidth() >> 1, 2);
                            g.fillRect(engine.getWidth() - 2, 0, 2, engine.getHeight());
                            break;
                        default:
                            break;
                    }
                    int iconFrame = 0;
                    if (cameraOffset > 4915200 && pursuitBlinkClock > 0) {
                        iconFrame++;
                    }
                    Sound.drawImage(g, 152, iconFrame, -3, engine.getHeight() - 3);
                }
                break;

            case 16:
                if (gameMode == 3 && (cellCount > 0 || cellCount + distance > 0)) {
                    int iconWidth = Sound.getFrameWidth(62, 0);
                    Buffer text = textRenderer.nextBuffer();
                    text.appendString(":");
                    text.append(distance);
                    text.appendString("/");
                    text.append(engine.getTakedownGoal());
                    if (counterIconFrame == 0) {
                        counterIconFrame = 1;
                    } else {
                        counterIconFrame = 0;
                    }
                    g.setColor(15698960);
                    g.fillRect(x, y, 55, 12);
                    Sound.drawImage(g, 62, counterIconFrame, x + 10, y + 7);
                    textRenderer.drawBuffer(text, 1, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                if (engine.getLinkMode() > 0 && (gameMode == 6 && currentState == 0 || gameMode == 7)) {
                    int iconWidth = Sound.getFrameWidth(62, 0);
                    Buffer text = textRenderer.nextBuffer();
                    text.appendString(":");
                    text.append(distance);
                    text.appendString("/");
                    text.append(engine.getTakedownGoal());
                    g.setColor(15698960);
                    g.fillRect(x, y, 55, 12);
                    Sound.drawImage(g, 153, counterIconFrame, x + 6, y + 4);
                    textRenderer.drawBuffer(text, 1, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                break;

            case 17: { // record
                if (gameMode == 1) {
                    int h = Sound.getFrameHeight(153, 0);
                    int w = Sound.getFrameWidth(153, 0);
                    int[] wins = new int[bestTimes.length];
                    int[] owners = new int[bestTimes.length];
                    int id = bestTimes[0];
                    for (int i = 0; i < actorList.length; i++) {
                        if (actorList[i].isRanked() || actorList[i].hasFinished()) {
                            wins[i] = bestTimes[i];
                            owners[i] = actorList[i].ownerIndex();
                        }
                    }
                    // sort descending, stepping back after each swap
                    int i = 0;
                    while (i < wins.length) {
                        if (i != 0 && wins[i - 1] < wins[i]) {
                            int score = wins[i];
                            int owner = owners[i];
                            wins[i] = wins[i - 1];
                            owners[i] = owners[i - 1];
                            i--;
                            wins[i] = score;
                            owners[i] = owner;
                            continue;
                        }
                        i++;
                    }
                    int spacing = h + (h >> 1);
                    for (i = 0; i < wins.length; i++) {
                        Buffer text = textRenderer.nextBuffer();
                        text.append(wins[i]);
                        if (owners[i] == 0) {
                            int rectWidth = w + 38 + 3;
                            if (lastDrawnScore == id) {
                                g.setColor(15698960);
                            } else {
                                g.setColor(0);
                            }
                            g.fillRect(x, y + i * spacing, rectWidth, h);
                            lastDrawnScore = id;
                        }
                        Sound.drawImage(g, 153, 0, x, y + i * spacing);
                        textRenderer.drawBuffer(text, 1, x + w + 38, y + i * spacing, 10);
                    }
                    return;
                }
                if (gameMode != 0 && gameMode != 4 && gameMode != 5) {
                    break;
                }
                byte mode = (byte) gameMode;
                int h = Sound.getFrameHeight(153, 0);
                int w = Sound.getFrameWidth(153, 0);
                int spacing = h + (h >> 1);
                int racers = engine.getOpponentCars().length + 1;
                if (mode == 4 || mode == 5) {
                    racers = 2;
                }
                int[] metres = new int[racers];
                int[] owners = new int[racers];
                for (int i = 0; i < racers; i++) {
                    metres[i] = actorsByRank[racers - 1 - i].getTrackPosition() >> 14;
                    if ((trackFlags & 2) == 0 && actorsByRank[racers - 1 - i].getLapCount() > 0) {
                        metres[i] += finishLine - startLine >> 14;
                    }
                    owners[i] = actorsByRank[racers - 1 - i].ownerIndex();
                }
                byte playerPos = (byte) playerCar.getRacePosition();
                for (int i = 0; i < racers; i++) {
                    Buffer text = textRenderer.nextBuffer();
                    if (i != playerPos) {
                        text.append(metres[i] - metres[playerPos]);
                        text.appendString("M");
                    } else {
                        text.appendString("-----");
                        int rectWidth = w + 38 + 3;
                        g.setColor(15698960);
                        g.fillRect(x, y + i * spacing, rectWidth, h);
                    }
                    Sound.drawImage(g, 153, 0, x, y + i * spacing);
                    textRenderer.drawBuffer(text, 1, x + w + 38, y + i * spacing - (h >> 1), 8);
                }
                return;
            }

            case 18: // fuel
                if (gameMode != 7 && gameMode != 3 && gameMode != 6) {
                    byte h = (byte) Sound.getFrameHeight(143, 0);
                    int fuel;
                    if ((fuel = state.current == 28 ? 0
                            : finishLine == playerCar.getTrack().length()
                            ? playerCar == null ? 0 : playerCar.hasFinished() ? 65536 : FixedMath.div(playerCar.getTrackPosition(), playerCar.getTrack().length())
                            : playerCar == null ? 0 : playerCar.hasFinished() ? 65536 : FixedMath.div(playerCar.getTrackPosition(), finishLine)) < 1000 && fuel > 300) {
                        fuel -= 300;
                    }
                    int percent;
                    if ((percent = FixedMath.mul(fuel, 6553600) >> 16) >= 100) {
                        percent = 100;
                    }
                    Sound.drawImage(g, 143, 0, x + progressBarWidth, y);
                    g.setColor(3153156);
                    g.fillRect(x, y, progressBarWidth, h - 1);
                    g.setColor(0);
                    g.drawRect(x, y, progressBarWidth, h - 1);
                    g.setColor(14579720);
                    g.fillRect(x + 1, y + 1, percent * (progressBarWidth - 2) / 100, h - 2);
                    Buffer text = textRenderer.nextBuffer();
                    text.append(percent);
                    text.appendString("%");
                    textRenderer.drawBuffer(text, 1, x + (progressBarWidth >> 3), y + (h >> 1) + 1, 2);
                    return;
                }
                break;

            case 19: // score
                if (gameMode == 2) {
                    Buffer text = textRenderer.nextBuffer();
                    text.appendString(": ");
                    text.append(currentValue / 1000);
                    text.append(textRenderer.getText(53));
                    byte h = (byte) Sound.getFrameHeight(148, 0);
                    int w = 20 + textRenderer.measureBuffer(text, 1) + 3;
                    g.setColor(15698960);
                    g.fillRect(x, y, w, h);
                    Sound.drawImage(g, 148, 0, x, y);
                    textRenderer.drawBuffer(text, 1, x + 20, y, 0);
                    return;
                }
                break;

            case 20:
                g.setColor(16711680);
                if (loadPercent < 100) {
                    GameCanvas.drawArrow(g, (int) (arrowRadius * Math.cos(arrowAngle * 0.0174532925)) + x,
                            (int) (arrowRadius * Math.sin(arrowAngle * 0.0174532925)) + y,
                            (int) ((arrowRadius + 7) * Math.cos(arrowAngle * 0.0174532925)) + x,
                            (int) ((arrowRadius + 7) * Math.sin(arrowAngle * 0.0174532925)) + y);
                    return;
                }
                break;

            case 21: { // stat
                int icon = -1;
                Buffer text = textRenderer.nextBuffer();
                text.appendString(": ");
                byte w = (byte) Sound.getFrameWidth(148, 0);
                switch (gameMode) {
                    case 1: {
                        icon = 147;
                        int win = 0;
                        for (int i = 0; i < bestScores[0].length; i++) {
                            if (bestScores[0][i] != 0) {
                                win++;
                            }
                        }
                        text.append(win);
                        text.appendString("/");
                        text.append(bestScores[0].length);
                        break;
                    }
                    case 2: {
                        icon = 61;
                        int bonus = 0;
                        for (int i = 0; i < collected.length; i++) {
                            if (collected[i]) {
                                bonus++;
                            }
                        }
                        text.append(bonus);
                        text.appendString("/");
                        text.append(collected.length);
                        break;
                    }
                    default:
                        break;
                }
                if (icon != -1) {
                    Sound.drawImage(g, icon, 0, x, y);
                    textRenderer.drawBuffer(text, 1, x + (w << 1), y, 0);
                    return;
                }
                break;
            }

            case 34:
                if (state.current != 38) {
                    engine.drawSliders(g);
                    return;
                }
                break;

            default:
                break;
        }
    }

    public final boolean isEnabled(int index) {
        return true;
    }

    public final void runCommand(int command, short select) {
        switch (command) {
            case 7:
                engine.stepHelpPage(1);
                if (GameCanvas.helpPage < engine.getHelpPageCount() - 1) {
                    layoutScript.reset();
                    return;
                }
                break;

            case 8:
                engine.stepHelpPage(-1);
                if (GameCanvas.helpPage > 0) {
                    layoutScript.reset();
                }
                break;

            case 12: // S_BACKLOGON
                engine.setRedraw(true);
                return;

            case 13: // S_BACKLOGOFF
                engine.setRedraw(false);
                return;

            case 14:
                engine.setSoundEnabled(!GameCanvas.isSoundOn());
                return;

            case 26:
                state.queueGoTo(29);
                if (gameMode != 5 && gameMode != 4) {
                    gameMode = engine.getEventModeAt(eventIndex);
                }
                applyState(0);
                pursuitActive = false;
                carPose = 5;
                return;

            case 27:
                if (isResultPage()) {
                    if (engine.isTourHeader() && engine.isCareerEvent() && state.current == 37 && starsAtStart == 0
                            && LookupTables.codeMap[engine.getCurrentEvent()] != -1) {
                        state.queueReplace(36);
                        return;
                    }
                    if (!engine.isTourHeader() && engine.isCareerEvent() && state.current == 37
                            && engine.rewardCars[engine.getCurrentEvent()].length > 0) {
                        if (raceResult() > 2 && starsAtStart < raceResult()) {
                            starsBefore = starsAtStart;
                            state.queueReplace(36);
                            return;
                        }
                        checkQuit();
                        return;
                    }
                    checkQuit();
                    return;
                }
                state.queueReplace(44);
                return;

            case 28:
                engine.saveProgress();
                checkQuit();
                return;

            default:
                break;
        }
    }

    // True once the race is over (a result page 31-37 is up): "continue" then goes on to the rewards or back to the
    // menus; during the race (pause menu) it asks first (dialog 44).
    private boolean isResultPage() {
        int page = state.current;
        return page >= 31 && page <= 37;
    }
}
