package unnamed;
import javax.microedition.lcdui.Graphics;

final class GameScreen3 extends GameScreen {
    private static final int[] rectBuffer = new int[4];
    private static final int[] pointBuffer = new int[2];
    private static RandomSource random = new RandomSource();
    private static int tickCount;
    private static int randomSeed = 0;
    private static int slotBonus;
    private static short[] shortTable;
    // Fixed-point reciprocal of the track scale
    private static final int inverseScale = MathUtil.divide(65536, MathUtil.multiply(131, 5898240));
    private static final short[] animFrames = {116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120};
    private static final short[] leftFrames = {87, 87, 83, 79, 75, 107, 91, 95, 99, 103, 103};
    private static final short[] rightFrames = {90, 90, 86, 82, 78, 110, 94, 98, 102, 106, 106};
    private int stateTimer;
    private int[] segmentStarts;
    private int[] segmentEnds;
    private int[] segmentWidths;
    private int[] segmentHeights;
    private int[] segmentValues;
    private int amplitude;
    private int rowCount;
    private int[] rowBuffer;
    private int offsetX = 0;
    private int offsetY = 0;
    public int phase;
    private int elapsed;
    private Widget buttonUp;
    private Widget buttonDown;
    private Widget buttonLeft;
    private Widget boostSprite;
    public Widget buttonFire;
    public byte displayMode;
    private int slotIndex;
    public static int gameMode;
    private byte flags;
    private int startPosition;
    private int startColumn;
    private int endPosition;
    private int endColumn;
    private static int[][] trackRecords;
    public static int[] recordTotals;
    private int bonusCount;
    private int[] currentValues;
    private int[] initialValues;
    private boolean[] checkpointFlags;
    private int currentValue;
    private int baseSpeed;
    private int speed;
    private boolean rankingEnabled = true;
    private Cell player;
    private Cell[] actors;
    private int[][] eventTable;
    private Cell[] mapActors;
    private Cell[] ranking;
    private int cameraDistance;
    private boolean braking;
    private int brakeTimer;
    private int targetIndex;
    private byte lapCount;
    private int bonusTimer;
    public static int layoutX;
    public static int layoutY;
    private static int layoutWidth;
    private static int layoutMargin;
    public static int layoutRight;
    public static int layoutScale;
    public static int layoutEnd;
    public static int layoutExtra;
    public static boolean layoutDirty;
    private int multiplier;
    private Map map;
    private int[] markerPositions;
    private byte[] markerTypes;
    private boolean[] markerHit;
    public int points;
    public int penalties;
    private int comboCount;
    private int comboTimer;
    public int lastResult;
    private int collisionCount;
    private short titleTextId;
    private int collected;
    private int scrollX = 0;
    private int scrollY = 0;
    private Message statusMessage;
    private int hitTimer;
    private int selectedRow;
    private int selectedColumn;
    private int selectedIndex;
    private static boolean introShown = false;
    private static boolean outroShown = false;
    private boolean replayMode;
    private boolean exitRequested;
    private boolean boostUsed;
    private boolean boostReady;
    private boolean crashed;
    private boolean finished;
    private int minInterval = 1200;
    private int maxInterval = 1600;
    private int lapTotal;
    private int trackMode;
    private int lapFraction;
    private int obstacleStage;
    private int pickupStage;
    private int nextObstacle;
    private int nextPickup;
    private int nextGap;
    private int minGap;
    private int maxGap;
    private int rivalCount;
    private int escortCount;
    private static int recordCount;
    private static boolean[] recordFlags;
    private static int frameDelay;
    private int distance;
    private int lapTimer;
    private int lastLap;
    private static int warningTimer;
    private final Message lapMessage;
    private int lapValue;
    private final Message timeMessage;
    private int timeValue;
    private final Message speedMessage;
    private int speedValue;
    private boolean cheerPending;
    private static final Message emptyMessage;
    private int messageTimer;
    private boolean pauseFlag;
    public static int rewardCount;
    public static int rewardIndex;
    private static int rewardsTaken;

    public final void onStateEnter(int n) {
        GameCanvas game = engine;
        TextSource text = input;
        switch (n) {
            case 26:
                {
                    titleTextId = GameCanvas.getTitleId(gameMode);
                    frameDelay = 60;
                    selectedIndex = -1;
                    currentState = 0;
                    selectedColumn = 0;
                    selectedRow = 0;
                    segmentValues = null;
                    segmentStarts = null;
                    segmentEnds = null;
                    segmentHeights = null;
                    segmentWidths = null;
                    if (statusMessage != null) {
                        statusMessage = null;
                    }
                    engine.setLoaded(true);
                    game.resetKeys();
                    return;
                }
            case 27:
                return;
            case 28:
                {
                    short soundId;
                    if ((!engine.isPlayerTurn() || !engine.isSilent()) && (soundId = GameCanvas.findCode(gameMode)) != -1) {
                        Effects.play(soundId);
                    }
                    switch (gameMode) {
                        case 4:
                            showMessage(text.getText(203));
                            return;
                        case 5:
                            showMessage(text.getText(204));
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 29:
                {
                    menu.setScreen(27);
                    outroShown = false;
                    introShown = false;
                    engine.initGame();
                    reset();
                    setCameraShake(0);
                    layoutX = LookupTables.layout[0];
                    layoutY = LookupTables.layout[1];
                    layoutWidth = LookupTables.layout[2];
                    layoutMargin = LookupTables.layout[3];
                    layoutExtra = LookupTables.layout[4];
                    layoutRight = layoutX + layoutWidth;
                    layoutScale = (int) (65536.0F * (65536.0F / layoutRight));
                    layoutEnd = layoutX + layoutWidth + layoutMargin;
                    scrollX = 0;
                    scrollY = 0;
                    layoutDirty = false;
                    rivalCount = 0;
                    escortCount = 0;
                    distance = 0;
                    randomSeed = engine.nextRandom();
                    slotBonus = GameCanvas.slotValue(engine.getCurrentSlot());
                    warningTimer = 0;
                    if (player != null) {
                        player.visible = false;
                    }
                    if (gameMode == 2) {
                        for (int i = 0; i < initialValues.length; i++) {
                            currentValues[i] = initialValues[i];
                        }
                        currentValue = currentValues[0];
                    }
                    collected = 0;
                    GameCanvas canvas = engine;
                    for (int i = 0; i < 30; i++) {
                        if (actors[i].isActive()) {
                            actors[i].restoreState();
                        }
                    }
                    int mode = gameMode;
                    lapTotal = canvas.getLapCount();
                    trackMode = canvas.getTrackMode();
                    pickupStage = 0;
                    obstacleStage = 0;
                    switch (trackMode) {
                        case 1:
                            minInterval = 7800;
                            maxInterval = 19000;
                            break;
                        case 2:
                            minInterval = 6600;
                            maxInterval = 7000;
                            break;
                        case 3:
                            minInterval = 4800;
                            maxInterval = 5000;
                            break;
                        default:
                            minInterval = 7800;
                            maxInterval = 19000;
                            break;
                    }
                    int[] layerIds = canvas.getLayerIds();
                    byte[] layerSpeeds = engine.getLayerSpeeds();
                    byte[] layerDelays = engine.getLayerDelays();
                    byte[] layerFlags = engine.getLayerFlags();
                    int length = layerIds.length;
                    int start = startPosition;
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
                    player = spawnActor(0, -1, playerX, playerY);
                    player.setFrame(0);
                    player.setNumber((short) 0);
                    player.setKind((short) 0);
                    canvas.refreshSelection();
                    if ((flags & 2) != 0) {
                        player.applySpecialMode();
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
                            int step = MathUtil.divide(canvas.getEndSeed() - position, length - 1 << 16);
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
                                actor.setIndex(positions[i]);
                                actor.setState(actor.getState() == 0 ? 1 : 2);
                                if (actor.hasFlag(6)) {
                                    actor.setSpeedX(player.getScale());
                                    actor.setSpeedY(player.getScale());
                                }
                            }
                            if ((flags & 2) != 0) {
                                actor.applySpecialMode();
                            }
                            i++;
                            lane++;
                        }
                        if (ranking == null) {
                            ranking = new Cell[length + 1];
                        }
                    }
                    if (mode == 3) {
                        Cell rival = spawnActor(4, -1, playerX + 2883584, layoutY);
                        rivalCount++;
                        rival.setGroup((short) 1);
                        rival.setSpeedX(409600);
                        rival.setSpeedY(409600);
                        rival.setKind((short) 2);
                        if (rival.hasBit(32L)) {
                            rival.setSize(90);
                        } else {
                            rival.setSize(70);
                        }
                    } else if (mode == 7 || mode == 6) {
                        int rowY = layoutY;
                        for (int i = 0; i < 3; i++) {
                            Cell rival = spawnActor(4, -1, playerX + 1966080 + (i * 5 << 16), rowY);
                            rivalCount++;
                            escortCount++;
                            rival.setGroup((short) 2);
                            rival.setSpeedX(573440);
                            rival.setSpeedY(573440);
                            rival.setKind((short) 11);
                        }
                    }
                    int[] itemIds = canvas.getItemIds();
                    byte[] itemFrames = engine.getItemOffsets();
                    int itemCount = itemIds.length;
                    for (int i = 0; i < itemCount; i++) {
                        int rowY = layoutY;
                        Cell item;
                        (item = spawnActor(32, itemIds[i], playerX + 3932160, rowY)).setFrame(itemFrames[i]);
                        item.setKind((short) 5);
                    }
                    Map map = this.map;
                    startColumn = map.columnStart(map.toColumn(startPosition));
                    endColumn = map.columnStart(map.toColumn(endPosition));
                    if (lapTotal > 0) {
                        lapFraction = MathUtil.divide(65536, lapTotal);
                        nextObstacle = randomInterval(minInterval, maxInterval);
                        nextPickup = randomOffset(786432, 5324800);
                        randomInterval(minInterval, maxInterval);
                        randomOffset(786432, 5324800);
                    } else {
                        pickupStage = 3;
                        obstacleStage = 3;
                    }
                    int gapBase;
                    int gapSpread = (gapBase = (endPosition - startPosition) / 5) >> 2;
                    minGap = gapBase - gapSpread;
                    maxGap = gapBase + gapSpread;
                    nextGap = randomGap(minGap, maxGap);
                    phase = 5;
                    int[][] events;
                    if ((events = eventTable) == null) {
                        events = new int[100][10];
                        eventTable = events;
                    }
                    for (int i = 0; i < 100; i++) {
                        events[i][0] = -1;
                        events[i][9] = -1;
                    }
                    rowCount = 0;
                    refreshViewport();
                    if (gameMode == 2) {
                        GameCanvas.fill(checkpointFlags, false);
                    }
                    if (gameMode == 1) {
                        short number = 1;
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] != null && actors[i].isPlayer()) {
                                System.out.println(new StringBuffer().append("index ").append(number).toString());
                                actors[i].setNumber(number++);
                            }
                        }
                        if (trackRecords != null) {
                            GameCanvas.fill(trackRecords, 0);
                            GameCanvas.fill(recordTotals, 0);
                            GameCanvas.fill(recordFlags, false);
                            recordCount = 0;
                        }
                    }
                    bonusCount = 0;
                    if (gameMode != 6 && gameMode != 3 && gameMode != 7) {
                        rankingEnabled = true;
                    } else {
                        rankingEnabled = false;
                    }
                    cameraDistance = 6553600;
                    braking = false;
                    brakeTimer = 0;
                    crashed = false;
                    bonusTimer = 0;
                    if (gameMode != 5) {
                        targetIndex = -1;
                        boostUsed = false;
                        boostReady = false;
                    }
                    multiplier = 1;
                    GameCanvas.fill(markerHit, false);
                    collisionCount = 0;
                    points = 0;
                    penalties = 0;
                    comboCount = 0;
                    comboTimer = 0;
                    speed = 0;
                    hitTimer = 0;
                    buttonUp.showA(false);
                    buttonFire.showA(false);
                    buttonDown.showA(false);
                    buttonLeft.showA(false);
                    boostSprite.showA(false);
                    detachCell();
                    initGrid();
                    updateActors(0);
                    rebuildOrder();
                    sortSpriteSlots();
                    if (ranking != null) {
                        sortByRank();
                    }
                    for (int i = 0; i < actors.length; i++) {
                        Cell actor;
                        if ((actor = actors[i]).isActive()) {
                            actor.setMode(0);
                        }
                    }
                    speed = baseSpeed;
                    finished = false;
                    lapTimer = 0;
                    speedValue = 0;
                    lapValue = 0;
                    timeValue = 0;
                    setDrawRegion();
                    lastLap = 0;
                    orFlags(-1);
                    advanceState(0);
                    resetRound();
                    player.reset();
                    updateTrackPosition();
                    amplitude = computeAmplitude();
                    updateColumns();
                    elapsed = 0;
                    if (currentState == 100 && !replayMode) {
                        engine.startTimer(getTimeLimit());
                    }
                    engine.prepare(3);
                    engine.prepare(2);
                    engine.prepare(4);
                    engine.prepare(5);
                    engine.prepare(6);
                    return;
                }
            case 30:
                orFlags(131072);
                return;
            case 31:
                if (engine.getSlotState(engine.getCurrentSlot()) != 5 && engine.getSlotState(engine.getCurrentSlot()) != 2) {
                    switch (getPlace()) {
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
                if (cheerPending && gameMode == 2) {
                    cheerPending = false;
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
                sendCommand(252, true);
                return;
            case 34:
            case 35:
            case 37:
                refreshTurn();
                return;
            case 36:
                rewardCount = 0;
                if (!engine.isPlayerTurn()) {
                    rewardIndex = -1;
                    if (getAction() >= 3 && rewardsTaken < 3) {
                        rewardIndex = 0;
                        rewardCount++;
                        engine.setSlotState(engine.bonusKeys[slotIndex][0], engine.bonusValues[slotIndex][0]);
                    }
                    GameCanvas.applyBonus(rewardCount);
                }
                refreshTurn();
                return;
            case 40:
                if (menu.lastScreen != 30 && menu.lastScreen != 28) {
                    break;
                }
                menu.select(menu.getSelection(n));
                return;
            case 41:
                GameCanvas.closeDialog();
                return;
            case 42:
                if (menu.lastScreen == 40) {
                    menu.select(menu.getSelection(n));
                }
                break;
            default:
                break;
        }
    }

    public final void selectItem(int n) {
        if (menu.getSelection(n) != -1) {
            setQuitting(false);
        }
        if (n == 40) {
            exitRequested = true;
        }
    }

    public final void onHide() {}

    public final boolean canPause() {
        return isPausable();
    }

    public final int getValueAt(int n) {
        switch (n) {
            case 26:
                return -4;
            case 27:
            case 30:
                return -1;
            case 40:
                if (replayMode) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return -2;
    }

    public final int getIndex(int n) {
        if (menu.isBusy()) {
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

    public final boolean hasPauseFlag() {
        return pauseFlag;
    }

    public final void refresh() {
        setQuitting(true);
    }

    public final Message getBlock(int n) {
        return replaceBlock(n, input.emptyText());
    }

    public final Message replaceBlock(int n, Message message) {
        TextSource text = input;
        if (n == 12) {
            text.setArgument(player.getX() >> 12);
            return message;
        }
        if (n == 13) {
            return speedMessage;
        }
        if (n == 34) {
            return lapMessage;
        }
        if (n == 47) {
            return timeMessage;
        }
        if (n == 67) {
            if (currentState < 100) {
                message = MessageFactory.create(8, null);
            }
            return message;
        }
        if (n == 33) {
            if (gameMode == 3) {
                if (collected >= engine.getTargetScore()) {
                    message.append(input.getText(219));
                } else {
                    message.append(input.getText(220));
                }
            } else if (gameMode == 7) {
                if (collected >= engine.getTargetScore()) {
                    message.append(input.getText(215));
                } else {
                    message.append(input.getText(216));
                }
            } else {
                switch (getPlace()) {
                    case -1:
                        {
                            message.append(input.getText(206));
                            break;
                        }
                    case 1:
                        {
                            message.append(input.getText(217));
                            break;
                        }
                    case 2:
                        {
                            message.append(input.getText(218));
                            break;
                        }
                    case 3:
                        {
                            message.append(input.getText(207));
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
                return GameCanvas.formatProgress(currentState, message);
            case 14:
                return input.getText(62);
            case 15:
                {
                    if (menu.screen != 43 && menu.screen != 44 && menu.screen != 45) {
                        return message;
                    }
                    int textId = -1;
                    switch (menu.screen) {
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
                    return input.getText(textId);
                }
            case 16:
                {
                    switch (menu.screen) {
                        case 43:
                            return input.getText(59);
                        case 44:
                            return input.getText(232);
                        case 45:
                            return input.getText(62);
                        default:
                            return emptyMessage;
                    }
                }
            case 60:
                if (engine.hintTextId != -1) {
                    return input.getText(engine.hintTextId);
                }
                return message;
            case 61:
                return input.getText(titleTextId);
            case 62:
                if (engine.statusTextId != -1) {
                    message = input.getText(engine.statusTextId);
                    if (engine.statusTextId == 133) {
                        StringBuffer buffer = new StringBuffer().append("");
                        message = message.concat(new Message(buffer.append(100 - engine.getProgress(engine.statusSlot)).toString()));
                    }
                }
                return message;
            default:
                return engine.formatMessage(n, message);
        }
    }

    private void setQuitting(boolean pauseFlag) {
        messageTimer = 600;
        this.pauseFlag = pauseFlag;
    }

    public final int findIndex(int n) {
        return n;
    }

    public final int measureWidth(int n) {
        return n;
    }

    public final int countRows(int n) {
        int screen = menu.screen;
        switch (n) {
            case 1:
                if (screen != 30) {
                    return -1;
                }
                break;
            case 2:
                if (screen == 26 && currentState < 100) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public final void drawOverlay(Graphics graphics, int item, int left, int top, int right, int bottom) {
        switch (item) {
            case 1:
                if (GameCanvas.isMapVisible()) {
                    int width = right - left;
                    int lineY = top;
                    int lineX = left;
                    if (gameMode != 3 && gameMode != 7) {
                        byte laps = lapCount;
                        Palette.setColor(graphics, 51);
                        graphics.drawLine(lineX, lineY, lineX + width, lineY);
                        graphics.drawLine(lineX, lineY - 2, lineX, lineY + 2);
                        graphics.drawLine(lineX + width, lineY - 2, lineX + width, lineY + 2);
                        int lapLength;
                        int total = lapLength = laps == 1 ? endPosition : map.trackLength();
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
                            for (int i = 0; i < markerTypes.length; i++) {
                                if (markerTypes[i] == 17 || markerTypes[i] == 18) {
                                    int markX = lineX + (MathUtil.multiply(width << 16, MathUtil.divide(markerPositions[i], total)) >> 16);
                                    Palette.setColor(graphics, 51);
                                    graphics.fillRect(markX, lineY - 2, 1, 2);
                                }
                            }
                        }
                        int playerX = 0;
                        int count = mapActors.length;
                        for (int i = 0; i < count; i++) {
                            Cell actor;
                            if ((actor = mapActors[i]).isActive() && !actor.isHidden() && (actor.hasBit(8L) || actor.hasBit(4L) || actor.isControlled())) {
                                int progress = actor.getDistance();
                                if (laps > 1) {
                                    progress += MathUtil.multiply(actor.getLap() << 16, lapLength);
                                }
                                int ratio = MathUtil.divide(progress, total);
                                int dotX;
                                if ((dotX = lineX + (actor.hasBit(134217728L) ? MathUtil.multiply(width << 16, ratio) >> 16 : 0)) > lineX + width) {
                                    dotX = lineX + width;
                                }
                                if (actor.isControlled()) {
                                    playerX = dotX;
                                } else {
                                    if (actor.hasBit(4L)) {
                                        graphics.setColor(255);
                                    } else {
                                        graphics.setColor(16711680);
                                    }
                                    graphics.fillRect(dotX, lineY - 2, 2, 2);
                                }
                            }
                        }
                        if (!player.isHidden()) {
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
