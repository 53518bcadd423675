package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class GameScreen3 extends GameScreen {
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

    public final void setMode(int elapsed) {
        GameCanvas canvas = engine;
        state.update(elapsed);
        if (pauseTimer > 0) {
            pauseTimer -= elapsed;
            if (pauseTimer <= 0 && pauseFlag) {
                state.restart();
                pauseFlag = false;
            }
        }
        if (state.current == 30) {
            if (!canvas.isCompleted(2) && !canvas.isCompleted(4) && !canvas.isCompleted(5) && !canvas.isCompleted(6)) {
                if (canvas.isCompleted(3)) {
                    state.queueItem(gameMode == 3 ? 33 : 32);
                }
            } else {
                state.queueItem(31);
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
                if (currentFrame < 100) {
                    if (!state.isBusy()) {
                        GameCanvas loader = engine;
                        collectGarbage();
                        switch (hintTimer) {
                            case 0:
                                savedScene = engine.getSaveBlob();
                                currentFrame = 3;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 1:
                                currentFrame = 10;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 2:
                                try {
                                    short trackId = loader.getTrackResourceId();
                                    GameCanvas resources = engine;
                                    Archive archive = resources.getFrontend();
                                    trackPath.clear();
                                    InputStream stream = archive.openStream(trackId);
                                    DataInputStream in = new DataInputStream(stream);
                                    int[] point = quadrantSteps;
                                    int[][] corners = matrix;
                                    flagsByte = in.readByte();
                                    pathY = new int[flagsByte];
                                    pathZ = new int[flagsByte];
                                    effects = new Bounds[flagsByte];
                                    Matrix matrix = mainScreenLock;
                                    for (int segment = 0; segment < flagsByte; segment++) {
                                        int posX = in.readInt();
                                        int posZ = in.readInt();
                                        short angle = in.readShort();
                                        byte segmentFlags = in.readByte();
                                        boolean mirrored = (segmentFlags & 1) != 0;
                                        short model = Mapping.ids[in.readShort()];
                                        pathZ[segment] = model;
                                        matrix.identity();
                                        GameCanvas.translate(matrix, posX, posZ);
                                        if (mirrored) {
                                            GameCanvas.scale(matrix, -65536, 65536, 65536);
                                        }
                                        GameCanvas.rotate(matrix, -(angle << 16), 65536);
                                        pathY[segment] = in.readInt();
                                        int[][] modelPoints = resources.getFrameData(model);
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
                                        int[] modelBounds = resources.getHitBox(model);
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
                                        effects[segment] = new Bounds();
                                        int minX = Math.min(Math.min(corners[0][0], corners[1][0]),
                                                Math.min(corners[2][0], corners[3][0]));
                                        int minZ = Math.min(Math.min(corners[0][2], corners[1][2]),
                                                Math.min(corners[2][2], corners[3][2]));
                                        int maxX = Math.max(Math.max(corners[0][0], corners[1][0]),
                                                Math.max(corners[2][0], corners[3][0]));
                                        int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]),
                                                Math.max(corners[2][2], corners[3][2]));
                                        Bounds bounds = effects[segment];
                                        bounds.minX = minX;
                                        bounds.minZ = minZ;
                                        bounds.maxX = maxX;
                                        bounds.maxZ = maxZ;
                                    }
                                    collectGarbage();
                                    trackPath.build((difficultyByte & 2) == 0, false);
                                    int pointCount = trackPath.size();
                                    commandQueue = new int[pointCount];
                                    int currentSegment = -1;
                                    int nextSegment = -1;
                                    int pointsInSegment = 0;
                                    int pointInSegment = 0;
                                    // Spread each segment's distance evenly over its points
                                    for (int p = 0; p < pointCount; p++) {
                                        if (currentSegment != trackPath.zoneOf(p)) {
                                            nextSegment = ((currentSegment = trackPath.zoneOf(p)) + 1) % flagsByte;
                                            pointInSegment = 0;
                                            pointsInSegment = 0;
                                            int q = p;
                                            while (q < pointCount && currentSegment == trackPath.zoneOf(q)) {
                                                q++;
                                                pointsInSegment++;
                                            }
                                        }
                                        int step = FixedMath.div(pathY[nextSegment] - pathY[currentSegment],
                                                pointsInSegment << 16);
                                        commandQueue[p] = pathY[currentSegment] + step * pointInSegment;
                                        pointInSegment++;
                                    }
                                    short objectCount = in.readShort();
                                    int[] projected = quadrantSteps;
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
                                    effectXs = gateZ;
                                    effectYs = xs;
                                    columnOffsets2 = zs;
                                    effectType = segments;
                                    effectFlags = types;
                                    columnFlags = collected;
                                    int startDistance = 0;
                                    int endDistance = trackPath.length();
                                    if ((difficultyByte & 2) != 0) {
                                        int startIndex = GameCanvas.findByte(23, effectFlags);
                                        startDistance = columnOffsets2[startIndex];
                                        int endIndex = GameCanvas.findByte(24, effectFlags);
                                        endDistance = columnOffsets2[endIndex];
                                        attackRange = 1;
                                    }
                                    boardLeft = startDistance;
                                    alertThreshold = endDistance;
                                    if (gameMode == 1) {
                                        int slots;
                                        bestScores = new int[slots = engine.getIds().length + 1][];
                                        bestTimes = new int[slots];
                                        int count;
                                        if ((count = GameCanvas.countByte(17, effectFlags)) > 0) {
                                            columnOffsets = new int[count];
                                            int index = -1;
                                            for (int g = 0; g < count; g++) {
                                                index = GameCanvas.findByteFrom(17, effectFlags, index + 1);
                                                columnOffsets[g] = index;
                                            }
                                            for (int g = 0; g < bestScores.length; g++) {
                                                bestScores[g] = new int[count];
                                            }
                                        }
                                    }
                                    int checkpointCount;
                                    if (gameMode == 2 && (checkpointCount = GameCanvas.countByte(18, effectFlags)) > 0) {
                                        columnHeights2 = new int[checkpointCount];
                                        for (int c = 0; c < checkpointCount; c++) {
                                            columnHeights2[c] = c;
                                        }
                                        entityKinds = engine.getChoices();
                                        delayTimes = new int[entityKinds.length];
                                        for (int c = 0; c < entityKinds.length; c++) {
                                            delayTimes[c] = entityKinds[c];
                                        }
                                        this.collected = new boolean[checkpointCount];
                                    }
                                    collectableCount = 0;
                                    for (int o = 0; o < effectFlags.length; o++) {
                                        if (effectFlags[o] == 4 || effectFlags[o] == 6) {
                                            collectableCount++;
                                        }
                                    }
                                    collectableCount += engine.getCfgD().length;
                                    if (gameMode == 3 || gameMode == 7 || gameMode == 6) {
                                        collectableCount += 3;
                                    }
                                } catch (IOException e) {}
                                setUpScene();
                                baseSpeed = FixedMath.div(profileA[0] << 16, profileA[89] << 16);
                                lastHash2 = FixedMath.div(65536 - baseSpeed, 5832704);
                                columnHeights = new int[90];
                                keyStates = new int[16];
                                keyTimers = new int[16];
                                keyOffsets = new int[16];
                                keyFrames = new int[16];
                                buildDepthTable();
                                buildSlices();
                                currentFrame = 35;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 3:
                                currentFrame = 40;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 4:
                                if (tickCounterStep(elapsed)) {
                                    nextEventTime = Integer.MAX_VALUE;
                                    hintTimer++;
                                }
                                loadingBarWidth = 2 * currentFrame + 60;
                                break;
                            case 5:
                                engine.clearCompleted(4);
                                currentFrame = 60;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                            case 6:
                                startPhase = 1;
                                currentFrame = 75;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 7:
                                currentFrame = 80;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 8:
                                currentFrame = 85;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 9:
                                currentFrame = 88;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 10:
                                {
                                    GameCanvas assets = engine;
                                    int level = assets.getCursorIndex();
                                    carFrameIds = assets.getFrameC(level);
                                    buttonUp = new Sprite();
                                    buttonUp.setAnimation(74, 16);
                                    buttonUp.setLooping(false);
                                    carSprite = new Sprite();
                                    carSprite.setAnimation(carFrameIds[5], 20);
                                    buttonFire = new Sprite();
                                    buttonDown = new Sprite();
                                    buttonDown.setAnimation(73, 4);
                                    buttonDown.setLooping(false);
                                    buttonLeft = new Sprite();
                                    buttonLeft.setAnimation(73, 4);
                                    buttonLeft.setLooping(false);
                                    boostSprite = new Sprite();
                                    boostSprite.setAnimation(111, 4);
                                    boostSprite.setLooping(false);
                                    brakeSprite = new Sprite();
                                    buttonPanelC = new Sprite();
                                    buttonPanelC.setAnimation(112, 4);
                                    buttonPanelC.setLooping(false);
                                    new Sprite();
                                    banner = new Sprite();
                                    new Sprite();
                                    currentFrame = 90;
                                    loadingBarWidth = 2 * currentFrame + 60;
                                    hintTimer++;
                                    break;
                                }
                            case 11:
                                currentFrame = 93;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 12:
                                currentFrame = 99;
                                loadingBarWidth = 2 * currentFrame + 60;
                                hintTimer++;
                                break;
                            case 13:
                                currentFrame = 100;
                                loadingBarWidth = 2 * currentFrame + 60;
                                break;
                            default:
                                hintTimer = 0;
                                currentFrame = 0;
                                break;
                        }
                        new StringBuffer().append("updateLoadingState: (").append(hintTimer).append(")");
                    }
                }
                eventQueue.update(elapsed, this);
                break;
            case 27:
                if (engine.isMusicEnabled() && GameCanvas.isOptionEnabled()
                        && TrackTable.musicIds[engine.getCurrentEntry() << 1] != -1 && gameMode != 5) {
                    Effects.play(TrackTable.musicIds[engine.getCurrentEntry() << 1]);
                    state.queueItem(28);
                    break;
                }
                state.queueItem(28);
                break;
            case 28:
                {
                    introDuration = 3000;
                    cursorY = interpolateCumulative();
                    introElapsed += elapsed;
                    if (introElapsed < introDuration) {
                        drift = FixedMath.mul(FixedMath.progress(0, introDuration, introElapsed), 3407872);
                    } else {
                        onSelectPressed();
                    }
                    updateIntro();
                    eventQueue.update(elapsed, this);
                    break;
                }
            case 30:
                eventQueue.update(elapsed << 1, this);
                tryDeploy(elapsed);
                break;
            case 31:
            case 32:
            case 33:
                {
                    eventQueue.update(elapsed, this);
                    laneCount += elapsed;
                    if (laneCount < 4000) {
                        outroValue = easeOut(laneCount << 6);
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
                if (engine.stage != 0) {
                    engine.timeLimit -= elapsed;
                    if (engine.stage == 3) {
                        engine.flagged = !engine.flagged;
                    }
                    if (engine.timeLimit <= 0) {
                        engine.timeLimit = 500;
                        switch (engine.stage) {
                            case 1:
                                engine.stage = 2;
                                break;
                            case 2:
                                engine.stage = 3;
                                engine.speedA++;
                                break;
                            case 3:
                                engine.speedB++;
                                engine.flagged = false;
                                if (engine.speedC - engine.speedA > 0) {
                                    engine.stage = 1;
                                    break;
                                }
                                engine.stage = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 39:
                canvas.saveProgress();
                state.queueMove(0, 6);
                break;
            default:
                break;
        }
        advanceState(elapsed);
        if (!isPaused()) {
            if (pausedLatch) {
                pausedLatch = false;
                pauseRequested = false; // back from the pause page: the next interruption pauses again (p1 reset)
            }
            if (idleTimer > 0) {
                idleTimer -= elapsed;
                if (idleTimer < 0) {
                    idleTimer = 0;
                }
            }
            if (commandTimer > 0) {
                commandTimer -= elapsed;
                if (commandTimer < 0) {
                    commandTimer = 0;
                }
            }
            if (flashTimer > 0) {
                flashTimer -= elapsed;
                if (flashTimer < 0) {
                    flashTimer = 0;
                }
            }
            if (hitCooldown > 0) {
                hitCooldown -= elapsed;
            }
            if (crashLevel > 300) {
                crashLevel -= 600;
            } else {
                crashLevel += elapsed;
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

    // Loading step 2: road profiles (resource 77), per-row distances, theme colours and the preload selection
    private void setUpScene() {
        loadTables();
        buildSinTable();
        loadPalette();
    }

    // Per-row road offsets of the curve ahead, without the car term of updateColumns (no car placed yet)
    private void buildDepthTable() {
        int pos = accumulator;
        for (int row = 0; row < 90; row++) {
            columnHeights[row] = pos >> 4;
            pos = (pos >> 1) + (pos >> 2) + (pos >> 3);
        }
    }

    // One flat slice over the whole look-ahead (14.0), laid out as the road drawing lays out its slices
    private void buildSlices() {
        int rows = FixedMath.mul(917504, angleLimit);
        keyStates[0] = 917504;
        keyTimers[0] = 65536;
        keyFrames[0] = rows + 32768 >> 16;
        keyOffsets[0] = FixedMath.mul(rows, keyTimers[0]) + 32768 >> 16;
        cursorX = 1;
    }

    // Start sequence: keeps the road ahead and the scenery in view while the cars wait at the line
    private void updateIntro() {
        accumulator = computeCurvature();
        updateColumns();
        refreshViewport();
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
        if (accumulator != 0 && playerCar.getSpeed() > 0) {
            scrollBackdrop(FixedMath.mul(FixedMath.mul(accumulator << 12, playerCar.getSteer()), FixedMath.mul(dt << 16, 65)));
        }
        accumulator = computeCurvature();
        updateColumns();
        cursorY = interpolateCumulative();
        updateAnimations(dt);
        refreshViewport();
    }

    private int getScore() {
        return playerCar.distanceScore() + playerCar.bonusScore();
    }

    // True while a pause page (40-42) is shown over the race
    private boolean isPaused() {
        int page = state.current;
        return page >= 40 && page <= 42;
    }
}
