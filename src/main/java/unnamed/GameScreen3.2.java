package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GameScreen3 extends GameScreen {
    private static final int[] pointBuffer = new int[4];
    private static Matrix placementMatrix = new Matrix();
    private static int auxCounter;
    private static int auxState;
    private static short[] depthTable;
    private static final int baseScale = FixedMath.div(65536, FixedMath.mul(131, 5898240));
    private static int depthRatio;
    private static int depthStep;
    private static final short[] shadeLevels = {116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120};
    private int introDuration;
    private int[] sliceStarts;
    private int[] sliceEnds;
    private int[] sliceHeights;
    private int[] sliceWidths;
    private int introOffset;
    private int[] depthRows;
    private int rowCount;
    private int[] segmentDistances;
    private int[] segmentModels;
    private int segmentCursor;
    private int[] pointDistances;
    private Animation trackAnimation;
    private short[] levelAssets;
    public int outroValue;
    private int introElapsed;
    private int outroElapsed;
    private int introScale;
    private Animation flagAnimation;
    private Animation leftLightAnimation;
    private Animation rightLightAnimation;
    private Animation effectAnimation;
    private Animation smokeAnimation;
    private Animation sparkAnimation;
    public Animation hudAnimation;
    public byte resultCode;
    public static int currentMode;
    public static int raceCount = 0;
    private byte segmentCount;
    private byte trackFlags;
    private int trackStart;
    private int trackEnd;
    private int[] checkpointOrder;
    private int[] gatePositions;
    private static int[][] gateTimes;
    public static int[] playerScores;
    private int selectedGate;
    private int[] itemCounts;
    private int[] itemIds;
    private boolean[] checkpointsTaken;
    private Cell playerCar;
    private byte lapMode;
    private int flashTimer;
    public static int scoreDistance;
    public static int scoreTime;
    public static int scoreBonus;
    public static int scoreHits;
    public static int scoreCoins;
    public static int scoreRank;
    private TrackPath trackPath;
    private Bounds[] segmentBounds;
    private int[] sortedGateZ;
    private int[] objectX;
    private int[] objectZ;
    private short[] objectSegments;
    private byte[] objectTypes;
    private boolean[] objectCollected;
    public int scoreValue;
    public int bonusValue;
    private static int[][] cornerBuffer = new int[4][4];
    public int penaltyValue;
    private int cameraOffset = 0;
    private int pulseTimer = 0;
    private int cameraTimer = 0;
    private SceneState savedScene;
    private int nextEventTime;
    private int loadStep;
    private int startPhase;
    private boolean resultShown;
    private boolean outroDone = false;
    private Animation overlayAnimation;
    private SoundPlayer soundPlayer = new SoundPlayer(this, null);
    private int collectableCount;
    private static int loadingBarWidth;
    public int lapValue;
    private boolean submitPending;
    private boolean pausedLatch;
    private int hintTimer;
    private int warningTimer;
    private int bannerTimer;
    public boolean finished;
    private int resumeDelay;
    private boolean resumePending;

    public final void update(int elapsed) {
        GameCanvas canvas = engine;
        screenState.update(elapsed);
        if (resumeDelay > 0) {
            resumeDelay -= elapsed;
            if (resumeDelay <= 0 && resumePending) {
                screenState.resume();
                resumePending = false;
            }
        }
        if (screenState.current == 30) {
            if (!canvas.isPressed(2) && !canvas.isPressed(4) && !canvas.isPressed(5) && !canvas.isPressed(6)) {
                if (canvas.isPressed(3)) {
                    screenState.setState(currentMode == 3 ? 33 : 32);
                }
            } else {
                screenState.setState(31);
            }
        }
        if (submitPending) {
            switch (screenState.current) {
                case 28:
                case 30:
                case 31:
                case 32:
                case 33:
                    engine.submitScore(getScore());
                    submitPending = false;
                    resultShown = false;
                    break;
                default:
                    break;
            }
        }
        switch (screenState.current) {
            case 26:
                if (loadProgress < 100) {
                    if (!screenState.isTransitioning()) {
                        GameCanvas loader = engine;
                        collectGarbage();
                        switch (loadStep) {
                            case 0:
                                savedScene = sceneSource.capture();
                                loadProgress = 3;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 1:
                                loadProgress = 10;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 2:
                                try {
                                    short trackId = loader.getTrackResourceId();
                                    GameCanvas resources = engine;
                                    ResourceArchive archive = resources.getResources();
                                    trackPath.clear();
                                    InputStream stream = archive.open(trackId);
                                    DataInputStream in = new DataInputStream(stream);
                                    int[] point = pointBuffer;
                                    int[][] corners = cornerBuffer;
                                    segmentCount = in.readByte();
                                    segmentDistances = new int[segmentCount];
                                    segmentModels = new int[segmentCount];
                                    segmentBounds = new Bounds[segmentCount];
                                    Matrix matrix = placementMatrix;
                                    for (int segment = 0; segment < segmentCount; segment++) {
                                        int posX = in.readInt();
                                        int posZ = in.readInt();
                                        short angle = in.readShort();
                                        byte segmentFlags = in.readByte();
                                        boolean mirrored = (segmentFlags & 1) != 0;
                                        short model = Mapping.ids[in.readShort()];
                                        segmentModels[segment] = model;
                                        matrix.identity();
                                        GameCanvas.translate(matrix, posX, posZ);
                                        if (mirrored) {
                                            GameCanvas.scale(matrix, -65536, 65536, 65536);
                                        }
                                        GameCanvas.rotate(matrix, -(angle << 16), 65536);
                                        segmentDistances[segment] = in.readInt();
                                        int[][] modelPoints = resources.getModelPoints(model);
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
                                        int[] modelBounds = resources.getModelBounds(model);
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
                                        segmentBounds[segment] = new Bounds();
                                        int minX = Math.min(Math.min(corners[0][0], corners[1][0]),
                                                Math.min(corners[2][0], corners[3][0]));
                                        int minZ = Math.min(Math.min(corners[0][2], corners[1][2]),
                                                Math.min(corners[2][2], corners[3][2]));
                                        int maxX = Math.max(Math.max(corners[0][0], corners[1][0]),
                                                Math.max(corners[2][0], corners[3][0]));
                                        int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]),
                                                Math.max(corners[2][2], corners[3][2]));
                                        Bounds bounds = segmentBounds[segment];
                                        bounds.minX = minX;
                                        bounds.minZ = minZ;
                                        bounds.maxX = maxX;
                                        bounds.maxZ = maxZ;
                                    }
                                    collectGarbage();
                                    trackPath.build((trackFlags & 2) == 0, false);
                                    int pointCount = trackPath.size();
                                    pointDistances = new int[pointCount];
                                    int currentSegment = -1;
                                    int nextSegment = -1;
                                    int pointsInSegment = 0;
                                    int pointInSegment = 0;
                                    // Spread each segment's distance evenly over its points
                                    for (int p = 0; p < pointCount; p++) {
                                        if (currentSegment != trackPath.segmentOf(p)) {
                                            nextSegment = ((currentSegment = trackPath.segmentOf(p)) + 1) % segmentCount;
                                            pointInSegment = 0;
                                            pointsInSegment = 0;
                                            int q = p;
                                            while (q < pointCount && currentSegment == trackPath.segmentOf(q)) {
                                                q++;
                                                pointsInSegment++;
                                            }
                                        }
                                        int step = FixedMath.div(segmentDistances[nextSegment] - segmentDistances[currentSegment],
                                                pointsInSegment << 16);
                                        pointDistances[p] = segmentDistances[currentSegment] + step * pointInSegment;
                                        pointInSegment++;
                                    }
                                    short objectCount = in.readShort();
                                    int[] projected = pointBuffer;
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
                                        if ((objSegment = findSegment(objX, objZ, -1)) != -1) {
                                            segments[o] = (short) objSegment;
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
                                    int gates = gateCount;
                                    for (int j = 0; j < gates; j++) {
                                        for (int k = j + 1; k < gates; k++) {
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
                                    sortedGateZ = gateZ;
                                    objectX = xs;
                                    objectZ = zs;
                                    objectSegments = segments;
                                    objectTypes = types;
                                    objectCollected = collected;
                                    int startDistance = 0;
                                    int endDistance = trackPath.length();
                                    if ((trackFlags & 2) != 0) {
                                        int startIndex = GameCanvas.indexOf(23, objectTypes);
                                        startDistance = objectZ[startIndex];
                                        int endIndex = GameCanvas.indexOf(24, objectTypes);
                                        endDistance = objectZ[endIndex];
                                        lapMode = 1;
                                    }
                                    trackStart = startDistance;
                                    trackEnd = endDistance;
                                    if (currentMode == 1) {
                                        int slots;
                                        gateTimes = new int[slots = engine.getPlayers().length + 1][];
                                        playerScores = new int[slots];
                                        int count;
                                        if ((count = GameCanvas.countOf(17, objectTypes)) > 0) {
                                            gatePositions = new int[count];
                                            int index = -1;
                                            for (int g = 0; g < count; g++) {
                                                index = GameCanvas.indexOfFrom(17, objectTypes, index + 1);
                                                gatePositions[g] = index;
                                            }
                                            for (int g = 0; g < gateTimes.length; g++) {
                                                gateTimes[g] = new int[count];
                                            }
                                        }
                                    }
                                    int checkpointCount;
                                    if (currentMode == 2 && (checkpointCount = GameCanvas.countOf(18, objectTypes)) > 0) {
                                        checkpointOrder = new int[checkpointCount];
                                        for (int c = 0; c < checkpointCount; c++) {
                                            checkpointOrder[c] = c;
                                        }
                                        itemIds = engine.getItemIds();
                                        itemCounts = new int[itemIds.length];
                                        for (int c = 0; c < itemIds.length; c++) {
                                            itemCounts[c] = itemIds[c];
                                        }
                                        checkpointsTaken = new boolean[checkpointCount];
                                    }
                                    collectableCount = 0;
                                    for (int o = 0; o < objectTypes.length; o++) {
                                        if (objectTypes[o] == 4 || objectTypes[o] == 6) {
                                            collectableCount++;
                                        }
                                    }
                                    collectableCount += engine.getExtraCount();
                                    if (currentMode == 3 || currentMode == 7 || currentMode == 6) {
                                        collectableCount += 3;
                                    }
                                } catch (IOException e) {}
                                setUpScene();
                                depthRatio = FixedMath.div(depthTable[0] << 16, depthTable[89] << 16);
                                depthStep = FixedMath.div(65536 - depthRatio, 5832704);
                                depthRows = new int[90];
                                sliceStarts = new int[16];
                                sliceEnds = new int[16];
                                sliceWidths = new int[16];
                                sliceHeights = new int[16];
                                buildDepthTable();
                                buildSlices();
                                loadProgress = 35;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 3:
                                loadProgress = 40;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 4:
                                if (advanceLoading(elapsed)) {
                                    nextEventTime = Integer.MAX_VALUE;
                                    loadStep++;
                                }
                                loadingBarWidth = 2 * loadProgress + 60;
                                break;
                            case 5:
                                engine.prepare(4);
                                loadProgress = 60;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                            case 6:
                                startPhase = 1;
                                loadProgress = 75;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 7:
                                loadProgress = 80;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 8:
                                loadProgress = 85;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 9:
                                loadProgress = 88;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 10:
                                {
                                    GameCanvas assets = engine;
                                    int level = assets.getLevelIndex();
                                    levelAssets = assets.getAnimationSet(level);
                                    flagAnimation = new Animation();
                                    flagAnimation.load(74, 16);
                                    flagAnimation.setLooping(false);
                                    trackAnimation = new Animation();
                                    trackAnimation.load(levelAssets[5], 20);
                                    hudAnimation = new Animation();
                                    leftLightAnimation = new Animation();
                                    leftLightAnimation.load(73, 4);
                                    leftLightAnimation.setLooping(false);
                                    rightLightAnimation = new Animation();
                                    rightLightAnimation.load(73, 4);
                                    rightLightAnimation.setLooping(false);
                                    sparkAnimation = new Animation();
                                    sparkAnimation.load(111, 4);
                                    sparkAnimation.setLooping(false);
                                    effectAnimation = new Animation();
                                    smokeAnimation = new Animation();
                                    smokeAnimation.load(112, 4);
                                    smokeAnimation.setLooping(false);
                                    new Animation();
                                    overlayAnimation = new Animation();
                                    new Animation();
                                    loadProgress = 90;
                                    loadingBarWidth = 2 * loadProgress + 60;
                                    loadStep++;
                                    break;
                                }
                            case 11:
                                loadProgress = 93;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 12:
                                loadProgress = 99;
                                loadingBarWidth = 2 * loadProgress + 60;
                                loadStep++;
                                break;
                            case 13:
                                loadProgress = 100;
                                loadingBarWidth = 2 * loadProgress + 60;
                                break;
                            default:
                                loadStep = 0;
                                loadProgress = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")");
                    }
                }
                loadingIndicator.update(elapsed);
                break;
            case 27:
                if (engine.isMusicEnabled() && engine.hasTrackMusic()
                        && TrackTable.musicIds[engine.getTrackIndex() << 1] != -1 && currentMode != 5) {
                    SoundPlayer.playTrack(TrackTable.musicIds[engine.getTrackIndex() << 1]);
                    screenState.setState(28);
                    break;
                }
                screenState.setState(28);
                break;
            case 28:
                {
                    introDuration = 3000;
                    introOffset = getIntroOffset();
                    introElapsed += elapsed;
                    if (introElapsed < introDuration) {
                        introScale = FixedMath.mul(FixedMath.progress(0, introDuration, introElapsed), 3407872);
                    } else {
                        nextPhase();
                    }
                    updateIntro();
                    soundPlayer.update(elapsed, this);
                    break;
                }
            case 30:
                soundPlayer.update(elapsed << 1, this);
                updateRace(elapsed);
                break;
            case 31:
            case 32:
            case 33:
                {
                    soundPlayer.update(elapsed, this);
                    outroElapsed += elapsed;
                    if (outroElapsed < 4000) {
                        outroValue = easeOut(outroElapsed << 6);
                        if (currentMode == 3 && screenState.current == 31) {
                            playerCar.speedUp(1024L);
                        } else {
                            playerCar.slowDown(1024L);
                        }
                        moveCamera(elapsed);
                        moveOpponents(elapsed);
                        outroDone = false;
                        break;
                    }
                    if (!outroDone) {
                        outroDone = true;
                        nextPhase();
                    }
                    break;
                }
            case 37:
                if (engine.animPhase != 0) {
                    engine.animTimer -= elapsed;
                    if (engine.animPhase == 3) {
                        engine.flash = !engine.flash;
                    }
                    if (engine.animTimer <= 0) {
                        engine.animTimer = 500;
                        switch (engine.animPhase) {
                            case 1:
                                engine.animPhase = 2;
                                break;
                            case 2:
                                engine.animPhase = 3;
                                engine.shownCount++;
                                break;
                            case 3:
                                engine.completedCount++;
                                engine.flash = false;
                                if (engine.totalCount - engine.shownCount > 0) {
                                    engine.animPhase = 1;
                                    break;
                                }
                                engine.animPhase = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 39:
                canvas.finishRace();
                screenState.transition(0, 6);
                break;
            default:
                break;
        }
        updateEffects(elapsed);
        if (!isPaused()) {
            if (pausedLatch) {
                pausedLatch = false;
            }
            if (bannerTimer > 0) {
                bannerTimer -= elapsed;
                if (bannerTimer < 0) {
                    bannerTimer = 0;
                }
            }
            if (hintTimer > 0) {
                hintTimer -= elapsed;
                if (hintTimer < 0) {
                    hintTimer = 0;
                }
            }
            if (warningTimer > 0) {
                warningTimer -= elapsed;
                if (warningTimer < 0) {
                    warningTimer = 0;
                }
            }
            if (flashTimer > 0) {
                flashTimer -= elapsed;
            }
            if (pulseTimer > 300) {
                pulseTimer -= 600;
            } else {
                pulseTimer += elapsed;
            }
            if (cameraTimer > 0) {
                cameraTimer -= elapsed;
            }
            return;
        }
        if (!pausedLatch) {
            pausedLatch = true;
        }
    }

    private void setCameraShake(int offset) {
        cameraOffset = Math.min(offset, 10485760);
        cameraOffset = Math.max(cameraOffset, -10485760);
        cameraTimer = 3000;
    }

    private int getPlayTime() {
        return playerCar.getElapsed() / 1000;
    }
}
