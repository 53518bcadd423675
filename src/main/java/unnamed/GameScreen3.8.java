package unnamed;
import javax.microedition.lcdui.Graphics;

final class GameScreen3 extends GameScreen {

    public final void dispatchKey(int n) {
        GameCanvas game = engine;
        TextRenderer text = input;
        switch (n) {
            case 26:
                {
                    currentCommand = GameCanvas.mapSprite(gameMode);
                    frameRate = 60;
                    menuFocus = -1;
                    currentFrame = 0;
                    loadIndex = 0;
                    loadDelay = 0;
                    columnHeights = null;
                    keyStates = null;
                    keyTimers = null;
                    keyOffsets = null;
                    keyFrames = null;
                    if (loadedData != null) {
                        loadedData = null;
                    }
                    engine.setRedraw(true);
                    game.resetHandState();
                    return;
                }
            case 27:
                return;
            case 28:
                {
                    short soundId;
                    if ((!engine.isHuman() || !engine.isSlotDone(engine.getCursor())) && (soundId = GameCanvas.mapDirection(gameMode)) != -1) {
                        Effects.play(soundId);
                    }
                    switch (gameMode) {
                        case 4:
                            showMessage(text.acquire(203));
                            return;
                        case 5:
                            showMessage(text.acquire(204));
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 29:
                {
                    state.queueItem(27);
                    cheatFlag = false;
                    debugFlag = false;
                    engine.refreshSelection();
                    reset();
                    setCameraShake(0);
                    tickA = LookupTables.layout[0];
                    tickB = LookupTables.layout[1];
                    tickC = LookupTables.layout[2];
                    tickD = LookupTables.layout[3];
                    hudHeight = LookupTables.layout[4];
                    hudX = tickA + tickC;
                    hudY = (int) (65536.0F * (65536.0F / hudX));
                    hudWidth = tickA + tickC + tickD;
                    crashLevel = 0;
                    cameraTimer = 0;
                    cellsActive = false;
                    hitCount2 = 0;
                    missCount = 0;
                    timeLimit = 0;
                    frameCounter3 = engine.randomPercent();
                    frameCount = GameCanvas.getFlagByte(engine.getCursor());
                    rankIndex = 0;
                    if (playerCar != null) {
                        playerCar.visible = false;
                    }
                    if (gameMode == 2) {
                        for (int i = 0; i < entityKinds.length; i++) {
                            delayTimes[i] = entityKinds[i];
                        }
                        currentValue = delayTimes[0];
                    }
                    distance = 0;
                    GameCanvas canvas = engine;
                    for (int i = 0; i < 30; i++) {
                        if (actorList[i].isActive()) {
                            actorList[i].deactivate();
                        }
                    }
                    int mode = gameMode;
                    marginLeft = canvas.getTier();
                    activeFlag = canvas.getGrade();
                    bonusLevel = 0;
                    bonusCount2 = 0;
                    switch (activeFlag) {
                        case 1:
                            hiThreshold = 7800;
                            loThreshold = 19000;
                            break;
                        case 2:
                            hiThreshold = 6600;
                            loThreshold = 7000;
                            break;
                        case 3:
                            hiThreshold = 4800;
                            loThreshold = 5000;
                            break;
                        default:
                            hiThreshold = 7800;
                            loThreshold = 19000;
                            break;
                    }
                    int[] layerIds = canvas.getIds();
                    byte[] layerSpeeds = engine.getCurveWeights();
                    byte[] layerDelays = engine.getCfgA();
                    byte[] layerFlags = engine.getCurveTypes();
                    int length = layerIds.length;
                    int start = boardLeft;
                    int[] laneY = {19660, -13108, 52428, -45876};
                    int[] laneX = {start, start, start - 65536, start - 65536};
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
                    playerCar.setKind((short) 0);
                    canvas.refreshSelection();
                    if ((difficultyByte & 2) != 0) {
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
                            int position = canvas.getStartSeed();
                            int step = FixedMath.div(canvas.getEndSeed() - position, length - 1 << 16);
                            // Place each layer into a random free slot, spaced evenly along the track
                            for (int i = 0; i < length; i++) {
                                int slot = canvas.randomRange(0, length - 1);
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
                            positions[0] = canvas.getEndSeed();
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
                                actor.setVariant(delays[i]);
                                actor.setKind((short) kinds[i]);
                                actor.setTrackPosition(positions[i]);
                                actor.setState(actor.getState() == 0 ? 1 : 2);
                                if (actor.hasFlag(6)) {
                                    actor.setSpeedX(playerCar.getScale());
                                    actor.setSpeedY(playerCar.getScale());
                                }
                            }
                            if ((difficultyByte & 2) != 0) {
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
                        Cell rival = spawnActor(4, -1, playerX + 2883584, tickB);
                        hitCount2++;
                        rival.setGroup((short) 1);
                        rival.setSpeedX(409600);
                        rival.setSpeedY(409600);
                        rival.setKind((short) 2);
                        if (rival.hasFlag(32L)) {
                            rival.setMaxHealth(90);
                        } else {
                            rival.setMaxHealth(70);
                        }
                    } else if (mode == 7 || mode == 6) {
                        int rowY = tickB;
                        for (int i = 0; i < 3; i++) {
                            Cell rival = spawnActor(4, -1, playerX + 1966080 + (i * 5 << 16), rowY);
                            hitCount2++;
                            missCount++;
                            rival.setGroup((short) 2);
                            rival.setSpeedX(573440);
                            rival.setSpeedY(573440);
                            rival.setKind((short) 11);
                        }
                    }
                    int[] itemIds = canvas.getCfgD();
                    byte[] itemFrames = engine.getCfgC();
                    int itemCount = itemIds.length;
                    for (int i = 0; i < itemCount; i++) {
                        int rowY = tickB;
                        Cell item;
                        (item = spawnActor(32, itemIds[i], playerX + 3932160, rowY)).setFrame(itemFrames[i]);
                        item.setKind((short) 5);
                    }
                    TrackPath trackPath = this.trackPath;
                    boardTop = trackPath.zoneOf(trackPath.findSegment(boardLeft));
                    boardBottom = trackPath.zoneOf(trackPath.findSegment(alertThreshold));
                    if (marginLeft > 0) {
                        bonusStep = FixedMath.div(65536, marginLeft);
                        introTicks = lookupScaled(hiThreshold, loThreshold);
                        outroTicks = lookupScaledAlt(786432, 5324800);
                        lookupScaled(hiThreshold, loThreshold);
                        lookupScaledAlt(786432, 5324800);
                    } else {
                        bonusLevel = 3;
                        bonusCount2 = 3;
                    }
                    int gapBase;
                    int gapSpread = (gapBase = (alertThreshold - boardLeft) / 5) >> 2;
                    fadeOut = gapBase - gapSpread;
                    bgOffsetX = gapBase + gapSpread;
                    fadeIn = lookupRaw(fadeOut, bgOffsetX);
                    curveCategory = 5;
                    int[][] events;
                    if ((events = cellGrid) == null) {
                        events = new int[100][10];
                        cellGrid = events;
                    }
                    for (int i = 0; i < 100; i++) {
                        events[i][0] = -1;
                        events[i][9] = -1;
                    }
                    activeCount = 0;
                    refreshViewport();
                    if (gameMode == 2) {
                        GameCanvas.clearBooleans(collected, false);
                    }
                    if (gameMode == 1) {
                        short number = 1;
                        for (int i = 0; i < actorList.length; i++) {
                            if (actorList[i] != null && actorList[i].isRival()) {
                                System.out.println(new StringBuffer().append("index ").append(number).toString());
                                actorList[i].setNumber(number++);
                            }
                        }
                        if (bestScores != null) {
                            GameCanvas.clearIntMatrix(bestScores, 0);
                            GameCanvas.clearInts(bestTimes, 0);
                            GameCanvas.clearBooleans(bestFlags, false);
                            bestIndex = 0;
                        }
                    }
                    activeRow = 0;
                    if (gameMode != 6 && gameMode != 3 && gameMode != 7) {
                        autoHint = true;
                    } else {
                        autoHint = false;
                    }
                    boostCharge = 6553600;
                    // nitro available (p4 engages it, p6 reads the key, p9 draws the bar): the player car's nitro upgrade level
                    messageTimer = GameCanvas.getProgressC(engine.getCursorIndex());
                    locked = false;
                    cooldownTimer = 0;
                    bannerShown = false;
                    hitCooldown = 0;
                    if (gameMode != 5) {
                        linesCleared = -1;
                        eventPending = false;
                        eventHandled = false;
                    }
                    stagePhase = 1;
                    GameCanvas.clearBooleans(columnFlags, false);
                    buttonMask = 0;
                    cameraY = 0;
                    dragX2 = 0;
                    phase = 0;
                    dragY = 0;
                    cameraPosition = 0;
                    hitCount = 0;
                    buttonUp.setActive(false);
                    buttonFire.setActive(false);
                    buttonDown.setActive(false);
                    buttonLeft.setActive(false);
                    boostSprite.setActive(false);
                    detachCell();
                    initGrid();
                    updateActors(0);
                    rebuildOrder();
                    sortByPriority();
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
                    redrawNeeded = false;
                    stateFlags = 0;
                    idleTimer = 0;
                    commandTimer = 0;
                    flashTimer = 0;
                    setDrawRegion();
                    stateTimer = 0;
                    orFlags(-1);
                    advanceState(0);
                    resetRound();
                    playerCar.reset();
                    updateTrackPosition();
                    accumulator = computeCurvature();
                    updateColumns();
                    introElapsed = 0;
                    if (currentFrame == 100 && !pauseRequested) {
                        engine.setLapTime(engine.getTimer());
                    }
                    engine.clearCompleted(3);
                    engine.clearCompleted(2);
                    engine.clearCompleted(4);
                    engine.clearCompleted(5);
                    engine.clearCompleted(6);
                    return;
                }
            case 30:
                orFlags(131072);
                return;
            case 31:
                if (engine.getGroupIdAt(engine.getCursor()) != 5 && engine.getGroupIdAt(engine.getCursor()) != 2) {
                    switch (computeSteerDirection()) {
                        case 1:
                            Effects.play(10);
                            break;
                        case 2:
                            Effects.play(9);
                            break;
                        case 3:
                            if (game.randomRange(1, 9) % 2 == 0) {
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
                if (enabled && gameMode == 2) {
                    enabled = false;
                    switch (game.randomRange(1, 3)) {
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
                reportedScore = 0;
                if (!engine.isHuman()) {
                    reportedTime = -1;
                    if (computeSteerDirection() >= 3 && reportedRank < 3) {
                        reportedTime = 0;
                        reportedScore++;
                        engine.incrementProgress(engine.levelIds[cursorCol][0], engine.levelFlags[cursorCol][0]);
                    }
                    GameCanvas.addCoins(reportedScore);
                }
                applyRewards();
                return;
            case 40:
                if (state.lastIndex != 30 && state.lastIndex != 28) {
                    break;
                }
                state.resetCursor(state.getFirst(n));
                return;
            case 41:
                GameCanvas.clearSliderStates();
                return;
            case 42:
                if (state.lastIndex == 40) {
                    state.resetCursor(state.getFirst(n));
                }
                break;
            default:
                break;
        }
    }

    public final void selectItem(int n) {
        if (state.getFirst(n) != -1) {
            setQuitting(false);
        }
        if (n == 40) {
            resumed = true;
        }
    }

    public final void updateTick() {}

    public final boolean isFinished() {
        return isPaused();
    }

    public final int getValueAt(int n) {
        switch (n) {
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

    public final int getIndex(int n) {
        if (state.isBusy()) {
            return -5;
        }
        switch (n) {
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

    public final boolean isActive() {
        return pauseFlag;
    }

    public final void refresh() {
        setQuitting(true);
    }

    public final Buffer getBlock(int n) {
        return replaceBlock(n, input.nextBuffer());
    }

    public final Buffer replaceBlock(int n, Buffer message) {
        TextRenderer text = input;
        if (n == 12) {
            text.appendNumber(playerCar.getTopSpeed() >> 12);
            return message;
        }
        if (n == 13) {
            return commandSelect;
        }
        if (n == 34) {
            return commandNext;
        }
        if (n == 47) {
            return commandPrev;
        }
        if (n == 67) {
            if (currentFrame < 100) {
                message = input.acquire(8);
            }
            return message;
        }
        if (n == 33) {
            if (gameMode == 3) {
                if (distance >= engine.getCap()) {
                    message.append(input.acquire(219));
                } else {
                    message.append(input.acquire(220));
                }
            } else if (gameMode == 7) {
                if (distance >= engine.getCap()) {
                    message.append(input.acquire(215));
                } else {
                    message.append(input.acquire(216));
                }
            } else {
                switch (computeSteerDirection()) {
                    case -1:
                        {
                            message.append(input.acquire(206));
                            break;
                        }
                    case 1:
                        {
                            message.append(input.acquire(217));
                            break;
                        }
                    case 2:
                        {
                            message.append(input.acquire(218));
                            break;
                        }
                    case 3:
                        {
                            message.append(input.acquire(207));
                            break;
                        }
                    default:
                        break;
                }
            }
            return message;
        }
        switch (n) {
            case 5:
                return GameCanvas.buildPips(currentFrame, message);
            case 14:
                return input.acquire(62);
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
                    return input.acquire(textId);
                }
            case 16:
                {
                    switch (state.current) {
                        case 43:
                            return input.acquire(59);
                        case 44:
                            return input.acquire(232);
                        case 45:
                            return input.acquire(62);
                        default:
                            return emptyCounter;
                    }
                }
            case 60:
                if (engine.hintTextId != -1) {
                    return input.acquire(engine.hintTextId);
                }
                return message;
            case 61:
                return input.acquire(currentCommand);
            case 62:
                if (engine.statusTextId != -1) {
                    message = input.acquire(engine.statusTextId);
                    if (engine.statusTextId == 133) {
                        StringBuffer buffer = new StringBuffer().append("");
                        message = message.append(new Buffer(buffer.append(100 - engine.getProgress(engine.statusSlot)).toString()));
                    }
                }
                return message;
            default:
                return engine.getLabelText(n, message);
        }
    }

    private void setQuitting(boolean pauseFlag) {
        pauseTimer = 600;
        this.pauseFlag = pauseFlag;
    }

    public final int findIndex(int n) {
        return n;
    }

    public final int measureWidth(int n) {
        return n;
    }

    public final int countRows(int n) {
        int screen = state.current;
        switch (n) {
            case 1:
                if (screen != 30) {
                    return -1;
                }
                break;
            case 2:
                if (screen == 26 && currentFrame < 100) {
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
                    int lineY = top;
                    int lineX = left;
                    if (gameMode != 3 && gameMode != 7) {
                        byte laps = attackRange;
                        Sound.setColor(graphics, 51);
                        graphics.drawLine(lineX, lineY, lineX + width, lineY);
                        graphics.drawLine(lineX, lineY - 2, lineX, lineY + 2);
                        graphics.drawLine(lineX + width, lineY - 2, lineX + width, lineY + 2);
                        int lapLength;
                        int total = lapLength = laps == 1 ? alertThreshold : trackPath.length();
                        if (laps > 1) {
                            // Lap separators along the progress bar
                            int tick = (width + 1) / laps;
                            int tickX = lineX + tick;
                            for (int i = 0; i < laps - 1; i++) {
                                graphics.fillRect(tickX, lineY, 1, 2);
                                tickX += tick;
                            }
                            total *= laps;
                        }
                        if (gameMode == 2 || gameMode == 1) {
                            for (int i = 0; i < effectFlags.length; i++) {
                                if (effectFlags[i] == 17 || effectFlags[i] == 18) {
                                    int markX = lineX + (FixedMath.mul(width << 16, FixedMath.div(columnOffsets2[i], total)) >> 16);
                                    Sound.setColor(graphics, 51);
                                    graphics.fillRect(markX, lineY - 2, 1, 2);
                                }
                            }
                        }
                        int playerX = 0;
                        int count = activeTiles.length;
                        for (int i = 0; i < count; i++) {
                            Cell actor;
                            if ((actor = activeTiles[i]).isActive() && !actor.isHidden() && (actor.hasFlag(8L) || actor.hasFlag(4L) || actor.isPlayerControlled())) {
                                int progress = actor.getTrackPosition();
                                if (laps > 1) {
                                    progress += FixedMath.mul(actor.getLapCount() << 16, lapLength);
                                }
                                int ratio = FixedMath.div(progress, total);
                                int dotX;
                                if ((dotX = lineX + (actor.hasFlag(134217728L) ? FixedMath.mul(width << 16, ratio) >> 16 : 0)) > lineX + width) {
                                    dotX = lineX + width;
                                }
                                if (actor.isPlayerControlled()) {
                                    playerX = dotX;
                                } else {
                                    if (actor.hasFlag(4L)) {
                                        graphics.setColor(255);
                                    } else {
                                        graphics.setColor(16711680);
                                    }
                                    graphics.fillRect(dotX, lineY - 2, 2, 2);
                                }
                            }
                        }
                        if (!playerCar.isHidden()) {
                            // Player marker: a small triangle above the bar
                            graphics.setColor(16776960);
                            graphics.drawLine(playerX, lineY - 3 - 1, playerX, lineY - 1);
                            for (int i = 0; i < 4; i++) {
                                graphics.drawLine(playerX - i, lineY - 3 - 1 - i, playerX + i, lineY - 3 - 1 - i);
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
}
