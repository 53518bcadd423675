package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////// view & hud
final class GameScreen3 extends GameScreen {
    private static final int[] quadrantSteps = new int[4]; // static - temp array for computeScreenPos()
    private static int frameCounter2;
    private static int globalState = 0;
    private static int selectedIndex;
    private final int halfWidth = (engine.getScreenWidth() >> 1) - (engine.getScreenWidth() >> 2);
    private static short[] heightTable;
    private static short[] curveTable;
    private static final int scaleFactor = FixedMath.ratioFixed(65536, FixedMath.scaleFixed(131, 5898240));
    private static final int angleLimit = FixedMath.ratioFixed(5898240, 917504);
    private static int fogScaleBase;
    private static int fogScaleStep;
    private static final short[] buttonIconIds = {116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120};
    private static final short[] badgeIconIds = {68, 68, 67, 66, 65, 73, 69, 70, 71, 72, 72};
    private static final short[] digitGlyphMap = {33, 32, 31, 30, 29, 28, 27, 26, 25, 24};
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
    private int auxValue;
    private int auxLimit;
    private int[] commandQueue;
    private Image backgroundImage;
    private int bonusCount = 0;
    private int bottomRowIndex = 0;
    private int bottomRowCursor = 0;
    private int propRowCursor = 0;
    private int propRowIndex = 0;
    private int[] bestDistance = null;
    private Sprite carSprite;
    private short[] carFrameIds;
    public int poseIndex;
    private int introElapsed;
    private int drift;
    private int moveCounter = 0;
    private boolean flagVisible = false;
    private int flagX = 0;
    private int flagY = 0;
    private Sprite buttonUp;
    private Sprite buttonLeft;
    private Sprite buttonDown;
    private Sprite brakeSprite;
    private Sprite buttonPanelC;
    private Sprite boostSprite;
    public Sprite spotSprite;
    public byte spotMode;
    private static int canvasWidth;
    private static int viewOffsetX;
    private int raceType;
    public static int gameMode;
    private int lapPhase = 0;
    public static int globalCounter = 0;
    private byte flagsByte;
    private int boardLeft;
    private int alertThreshold;
    private static int[][] bestScores;
    public static int[] raceScores;
    private boolean[] collected;
    private int raceTime;
    private int[] cameraPos = {0, 0, 0};
    private Cell playerCar;
    private Cell[] actorList;
    private int[][] cellGrid;
    private Cell[] activeTiles;
    private Cell[] actorsByRank;
    private Cell targetCar1;
    private Cell targetCar2;
    private Cell aheadCar;
    private Cell behindCar;
    private int boostCharge;
    private boolean locked;
    public static int raceCounter;
    public static int bonusTotal;
    public static int bonusTarget;
    public static boolean dirty;
    private Timer2 curveData;
    public int playerScore;
    private int[] axisValues = new int[2];
    public int focusIndex;
    private int collectedCount;
    private int cameraOffset = 0;
    private int crashLevel = 0;
    private int cameraTimer = 0;
    private int messageIndex;
    private static byte idleFrame = 1;
    private int blinkCounter = 0;
    private boolean exitRequested;
    private final int screenWidth = engine.getScreenWidth();
    private final int screenHeight = engine.getScreenHeight();
    private static int needleAngle;
    private short needleRadius;
    public int bonusIndex;
    private int damageAlpha;
    private int dimAlpha;
    private int flashAlpha;
    private int indicatorPhase;
    private int indicatorTicks;
    private int iconFrame;
    private int highlightId;
    public static int raceLimit;
    private static int lifeCount;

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
                if (state.isBusy() || exitRequested || current != 40 && current != 42 && current != 41) {
                    g.setClip(0, 0, canvasWidth, frameCounter2);
                    updateTrackPosition();

                    // background strip, tiled horizontally above the horizon
                    Image background = backgroundImage;
                    int width = background.getWidth();
                    int height = background.getHeight();
                    int top = frameCounter2 - 90 + (FixedMath.scaleFixed(cursorY - 65536, 2097152) + 32768 >> 16);
                    int maxOffset = 0;
                    int[] offsets = keyOffsets;
                    for (int i = 0; i < cursorX; i++) {
                        if (offsets[i] > maxOffset) {
                            maxOffset = offsets[i];
                        }
                    }
                    if (top < frameCounter2 - maxOffset) {
                        top = frameCounter2 - maxOffset;
                    }
                    int skyHeight;
                    if ((skyHeight = top - height) > 0) {
                        g.setColor(colorB);
                        g.fillRect(0, 0, canvasWidth, skyHeight);
                    }
                    int srcX = (bonusCount >> 16) - cameraPos[0];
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
                        keyFrames[0] = 90;
                        keyOffsets[0] = 38 + (drift + 32768 >> 16);
                        cursorX = 1;
                    } else {
                        Timer2 track = curveData;
                        int length = track.getLength();
                        int segments = track.getSegmentCount();
                        int position = moveCounter;
                        int segment = track.findSegment(playerCar.getDistance());
                        int remaining = 917504;
                        int slope = 65536;
                        int base = cursorY - 65536;
                        int count = 0;
                        int span;
                        int next;
                        if ((next = segment + 1) == segments) {
                            span = length - position;
                        } else if ((span = track.getSegmentStart(next) - position) < 0) {
                            span += length;
                        }
                        int[] spans = keyStates;
                        int[] slopes = keyTimers;
                        int[] heights = commandQueue;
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
                            } else if ((span = track.getSegmentStart(next) - position) < 0) {
                                span += length;
                            }
                            slope = heights[segment] - base;
                        }
                        spans[count] = remaining;
                        slopes[count] = slope;
                        count++;
                        cursorX = count;

                        int sum = 0;
                        int entries = cursorX;
                        int[] frames = keyFrames;
                        int[] rowOffsets = keyOffsets;
                        for (int i = 0; i < entries; i++) {
                            int step = slopes[i];
                            int scaled = FixedMath.scaleFixed(spans[i], angleLimit);
                            frames[i] = scaled + 32768 >> 16;
                            sum += FixedMath.scaleFixed(scaled, step);
                            rowOffsets[i] = sum + 32768 >> 16;
                        }
                    }

                    g.setColor(colorA);
                    if (introElapsed < introDuration) {
                        g.fillRect(0, screenHeight - keyOffsets[0], canvasWidth, 90);
                    } else {
                        g.fillRect(0, screenHeight - 90, canvasWidth, 90);
                    }

                    // nearest visible tile
                    int dist = moveCounter;
                    Cell[] rows = activeTiles;
                    int bestDist = -1;
                    int bestRow = -1;
                    int maxDist = bestDistance[0];
                    for (int i = 0; i < 30; i++) {
                        int d;
                        if ((d = distanceAhead(dist, rows[i].getDistance())) <= maxDist && d >= bestDist) {
                            bestDist = d;
                            bestRow = i;
                        }
                    }
                    bottomRowIndex = bestRow;
                    bottomRowCursor = bottomRowIndex;

                    // nearest visible prop
                    dist = moveCounter;
                    int[][] rows2 = cellGrid;
                    bestDist = -1;
                    bestRow = -1;
                    maxDist = bestDistance[0];
                    for (int i = 0; i < 100; i++) {
                        int d;
                        if ((d = distanceAhead(dist, rows2[i][2])) <= maxDist && d >= bestDist) {
                            bestDist = d;
                            bestRow = i;
                        }
                    }
                    propRowIndex = bestRow;
                    propRowCursor = propRowIndex;

                    // road slices, drawn from the farthest segment to the nearest
                    int shift = FixedMath.scaleFixed(FixedMath.scaleFixed(playerCar.getLateralOffset(), heightTable[75] << 15) + 32768, 52428) >> 16;
                    int originX = cameraPos[0] - shift + viewOffsetX;
                    int drawn = 0;
                    int row = 0;
                    int[] distances = bestDistance;
                    int[] segOffsets = keyOffsets;
                    int[] segFrames = keyFrames;
                    int trackLength = curveData.getLength();
                    Image strip = backgroundImage2;
                    int phase = moveCounter;
                    int[] columns = columnHeights;
                    for (int seg = cursorX - 1; seg >= 0; seg--) {
                        int rise1;
                        if ((rise1 = segFrames[seg]) > 0) {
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
                            int acc = rise1;
                            int rows2x = rise1 << 1;
                            int rise2x = rise << 1;
                            int screenY = frameCounter2 - segTop;
                            int endY = screenY + rise;
                            if (rise > 0) {
                                if (rise1 < rise) {
                                    for (; screenY < endY; screenY++) {
                                        drawSlice(g, strip, row, screenY, nextDist, originX, trackLength, phase, columns);
                                        if ((acc += rows2x) >= rise2x) {
                                            if (bottomRowCursor >= 0) {
                                                updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (propRowCursor >= 0) {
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
                                        if (row >= curveTable.length) {
                                            row = curveTable.length - 1;
                                        }
                                        if ((acc += rise2x) > rows2x) {
                                            drawSlice(g, strip, row, screenY, nextDist, originX, trackLength, phase, columns);
                                            screenY++;
                                            acc -= rows2x;
                                        }
                                        if (bottomRowCursor >= 0) {
                                            updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                        }
                                        if (propRowCursor >= 0) {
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
                                if (rise1 < fall) {
                                    for (; screenY > endY; screenY--) {
                                        if ((acc += rows2x) >= fall2x) {
                                            if (bottomRowCursor >= 0) {
                                                updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (propRowCursor >= 0) {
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
                                            if (bottomRowCursor >= 0) {
                                                updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (propRowCursor >= 0) {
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
                                int end = row + rise1;
                                for (; row < end; row++) {
                                    nextDist = 0;
                                    if (row < 89) {
                                        nextDist = distances[row + 1];
                                    }
                                }
                                if (bottomRowCursor >= 0) {
                                    updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                }
                                if (propRowCursor >= 0) {
                                    insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                }
                            }
                            drawn += rise1;
                        }
                    }

                    // tiles and props, merged back to front by depth
                    int tilesLeft = 0;
                    int tileIndex = bottomRowIndex;
                    int propsLeft = 0;
                    int propIndex = propRowIndex;
                    int clipOffset = 0;
                    Cell[] cards = activeTiles;
                    g.setClip(0, 0, canvasWidth, frameCounter2);
                    if (bottomRowIndex >= 0 && (tilesLeft = bottomRowIndex - bottomRowCursor) <= 0) {
                        tilesLeft += cards.length;
                    }
                    if (propRowIndex >= 0 && (propsLeft = propRowIndex - propRowCursor) <= 0) {
                        propsLeft += 100;
                    }
                    while (tilesLeft > 0 || propsLeft > 0) {
                        Cell ring = null;
                        int fogNo = -1;
                        boolean texProcess = true;
                        if (tilesLeft > 0 && propsLeft > 0) {
                            int propDepth = cellGrid[propIndex][6];
                            if (cards[tileIndex].getDepth() <= propDepth) {
                                texProcess = false;
                            }
                        } else if (propsLeft > 0) {
                            texProcess = false;
                        }
                        if (texProcess) {
                            ring = cards[tileIndex];
                            tilesLeft--;
                            if (--tileIndex < 0) {
                                tileIndex += cards.length;
                            }
                        } else {
                            fogNo = propIndex;
                            propsLeft--;
                            if (--propIndex < 0) {
                                propIndex += 100;
                            }
                        }
                        if (ring != null) {
                            if (clipOffset != ring.getClipOffset()) {
                                clipOffset = ring.getClipOffset();
                                g.setClip(0, 0, canvasWidth, frameCounter2 - clipOffset);
                            }
                            if (texProcess && ring.isActive() && ring.isOnScreen()) {
                                if (ring.getKind() == 0) {
                                    // the player's car with its overlays
                                    int cellX = ring.getScreenX();
                                    int cellY = ring.getScreenY();
                                    int pose = poseIndex;
                                    if (buttonUp.isVisible() && flagVisible && buttonUp.frame < 3) {
                                        buttonUp.draw(g, flagX, flagY);
                                    }
                                    carSprite.play(carFrameIds[pose], 4);
                                    carSprite.draw(g, cellX, cellY);
                                    if (brakeSprite.isVisible()) {
                                        short brakeAnim;
                                        if ((brakeAnim = buttonIconIds[pose]) == -1) {
                                            brakeSprite.setEnabled(false);
                                        } else {
                                            brakeSprite.play(brakeAnim, 4);
                                            brakeSprite.draw(g, cellX, cellY);
                                        }
                                    }
                                    if (buttonPanelC.isVisible()) {
                                        buttonPanelC.draw(g, cellX, cellY);
                                    }
                                    if (boostSprite.isVisible()) {
                                        short boostAnim = buttonIconIds[pose];
                                        boostSprite.play(boostAnim, 4);
                                        boostSprite.draw(g, cellX, cellY);
                                    }
                                    if (spotSprite != null && spotSprite.isVisible()) {
                                        spotSprite.play(getSpotAnimation(pose), spotMode == 1 ? 4 : 0);
                                        spotSprite.draw(g, cellX, cellY);
                                    }
                                    short decoLeft;
                                    if (buttonLeft.isVisible() && (decoLeft = badgeIconIds[pose]) >= 0) {
                                        buttonLeft.play(decoLeft, 4);
                                        buttonLeft.draw(g, cellX, cellY);
                                    }
                                    short decoRight;
                                    if (buttonDown.isVisible() && (decoRight = badgeIconIds[pose]) >= 0) {
                                        buttonDown.play(decoRight, 4);
                                        buttonDown.draw(g, cellX, cellY);
                                    }
                                    if (buttonUp.isVisible() && !flagVisible || buttonUp.frame >= 3 && buttonUp.isVisible()) {
                                        buttonUp.draw(g, flagX, flagY);
                                    }
                                    Sprite orbitItem;
                                    if ((orbitItem = playerCar.getEffectSprite()) != null && orbitItem.isVisible()
                                            && Painter.computeOffset(axisValues, carSprite.animation, carSprite.frame, 0)) {
                                        orbitItem.draw(g, playerCar.getScreenX() + axisValues[0], playerCar.getScreenY() + axisValues[1]);
                                    }
                                    continue;
                                }
                                GameCanvas gc2 = engine;
                                if (ring.hasFlag(1L)) {
                                    int type = ring.getModelType();
                                    int lightScale = lookupScaledAlt(ring.getDepth(), ring);
                                    short imageId;
                                    if (ring.getKind() != 8 && ring.getKind() != 10) {
                                        imageId = gc2.getModelImage(type);
                                    } else {
                                        imageId = gc2.getAltModelImage(type);
                                    }
                                    Painter.drawImage(g, imageId, lightScale, ring.getScreenX(), ring.getScreenY());
                                    Sprite orbit;
                                    if (type == 5 && !ring.isCrashed() && (orbit = ring.getEffectSprite()) != null) {
                                        int glyphIndex;
                                        if ((glyphIndex = lightScale >> 1) >= digitGlyphMap.length) {
                                            glyphIndex = digitGlyphMap.length - 1;
                                        }
                                        short trackNo = digitGlyphMap[glyphIndex];
                                        int kind;
                                        if ((kind = ring.getSubState()) != 1 && kind != 2) {
                                            orbit.play(trackNo, 4);
                                            Painter.computeOffset(axisValues, imageId, lightScale, 2);
                                            orbit.draw(g, ring.getScreenX() + axisValues[0], ring.getScreenY() + axisValues[1]);
                                        }
                                    }
                                    continue;
                                }
                                Painter.drawImage(g, -1, lookupScaledAlt(ring.getDepth(), ring), ring.getScreenX(), ring.getScreenY());
                            }
                            continue;
                        }
                        if (fogNo != -1) {
                            int[] fogInfo = cellGrid[fogNo];
                            int type = fogInfo[0];
                            int kind = fogInfo[1];
                            int light = fogInfo[6];
                            int fogRing = fogInfo[4];
                            int fogX = fogInfo[7];
                            int fogY = fogInfo[8];
                            int fogFlags = fogInfo[3];
                            if (type >= 0) {
                                if (kind == 1) {
                                    int fogScale = fogScaleBase + FixedMath.scaleFixed(fogRing << 18, fogScaleStep);
                                    boolean tilted = false;
                                    int clipHeight = 0;
                                    if (type == 128 || type == 129 || type == 130 || type == 126 || type == 127
                                            || type == 137 || type == 138 || type == 134) {
                                        fogScale = fogScaleBase + FixedMath.scaleFixed(fogRing << 19, fogScaleStep);
                                        tilted = true;
                                        if ((clipHeight = fogScale * ((fogY - (screenHeight - 90)) * 100 / 90 + 1) / 4) > fogScale) {
                                            clipHeight = fogScale;
                                        }
                                    }
                                    Painter.drawImage(g, type, 0, fogX, fogY, fogScale, fogScale, fogFlags > 0, tilted, clipHeight);
                                    continue;
                                }
                                // shade frame chosen by depth
                                Painter.drawImage(g, type,
                                        light > 825753 ? 0
                                        : light > 688128 ? 1
                                        : light > 596377 ? 2
                                        : light > 504627 ? 3
                                        : light > 412876 ? 4 : light > 321126 ? 5 : light > 229376 ? 6 : 7, fogX, fogY);
                            }
                        }
                    }

                    if (state.current == 30) {
                        if (gameMode != 1) {
                            if (aheadCar != null && Math.abs(aheadCar.getRelativeDistance()) < 844104) {
                                drawUnit(g, aheadCar);
                                drawSelection(g, aheadCar);
                            }
                            if (dirty) {
                                int[] buf = quadrantSteps;
                                computeScreenPos(buf, playerCar);
                                int markX = buf[0];
                                int markY = buf[1];
                                playerCar.drawPointer(g, markX, markY + 10);
                            }
                            if (behindCar != null && Math.abs(behindCar.getRelativeDistance()) < 422052) {
                                drawUnit(g, behindCar);
                                drawSelection(g, behindCar);
                            }
                            if (targetCar1 != null && Math.abs(targetCar1.getRelativeDistance()) < 422052) {
                                if (engine.getLinkMode() == 0) {
                                    drawTarget(g, targetCar1);
                                }
                                drawSelection(g, targetCar1);
                            }
                            if (targetCar2 != null && Math.abs(targetCar2.getRelativeDistance()) < 422052) {
                                if (engine.getLinkMode() == 0) {
                                    drawTarget(g, targetCar2);
                                }
                                drawSelection(g, targetCar2);
                            }
                        }
                        int[] buf = quadrantSteps;
                        for (int i = 0; i < 30; i++) {
                            if (actorList[i].type == 34 && actorList[i].status != 0) {
                                computeScreenPos(buf, actorList[i]);
                                int iconX = buf[0];
                                int iconY = buf[1] - 10;
                                actorList[i].drawIcon(g, iconX, iconY);
                            }
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    exitRequested = false;
                }
                if (showFog) {
                    int fade = resources.getFade(41, 0);
                    resources.drawOverlay(g, 41, 0, 0, screenWidth, screenHeight, fade, false);
                }
                if (flashAlpha > 0) {
                    resources.drawOverlay(g, 18, 0, 0, screenWidth, screenHeight, flashAlpha, false);
                }
                if (damageAlpha > 0) {
                    resources.drawOverlay(g, 30, 0, 0, screenWidth, screenHeight, damageAlpha, false);
                }
                if (dimAlpha > 0) {
                    resources.drawOverlay(g, 46, 0, 0, screenWidth, screenHeight, dimAlpha, false);
                }
                if (current == 31 || current == 32 || current == 33) {
                    engine.drawHud(g);
                }
                return;
            }

            case 3: // INPUTMETHOD
                return;

            case 5: { // BAR
                int barX = x;
                int barY = y;
                if (messageIndex > 0) {
                    int on = FixedMath.scaleFixed(655360, FixedMath.ratioFixed(boostCharge, 6553600)) >> 16;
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
                if (playerCar.isWarning() && locked) {
                    blinkCounter++;
                    Painter.drawImage(g, 123, blinkCounter % 2, x, y);
                    return;
                }
                blinkCounter = 1;
                if (boostCharge > 0) {
                    Painter.drawImage(g, 123, 0, x, y);
                    return;
                }
                Painter.drawImage(g, 123, idleFrame, x, y);
                return;

            case 13: // REPAINT
                if (engine.getLinkMode() == 0) {
                    if ((focusIndex <= 0 && cameraTimer <= 0 || state.current != 30) && cameraOffset < 10485760) {
                        break;
                    }
                    int offset = cameraOffset;
                    int ratio;
                    if (offset < 0) {
                        ratio = FixedMath.ratioFixed(offset, -10485760);
                    } else {
                        ratio = FixedMath.ratioFixed(offset, 10485760);
                    }
                    int clamped = Math.min(ratio, 65536);
                    int level;
                    if (offset < 0) {
                        level = 50 - (clamped * 50 >> 16);
                    } else {
                        level = 51 + (clamped * 42 >> 16);
                    }
                    if (level > 0 && level < 93 && crashLevel > 0) {
                        level++;
                    }
                    int iconWidth = Painter.getFrameWidth(152, 0) + 2;
                    int barWidth = engine.getWidth() - iconWidth - 25 - 10;
                    int boxW = barWidth / 94 * level;
                    if (cameraOffset >= 10485760 || boxW > barWidth) {
                        boxW = barWidth;
                    }
                    g.setColor(0);
                    g.fillRect(25, engine.getHeight() - 14, iconWidth + barWidth + 2, 14);
                    g.setColor(16777215);
                    g.drawRect(iconWidth + 25, engine.getHeight() - 12, barWidth, 8);
                    g.fillRect(iconWidth + 25, engine.getHeight() - 12, boxW, 8);

                    // blinking frame around the screen
                    if (indicatorTicks >= 3 && indicatorTicks <= 6) {
                        indicatorPhase = 0;
                        if (indicatorTicks == 6) {
                            indicatorTicks = 0;
                        } else {
                            indicatorTicks++;
                        }
                    } else {
                        indicatorPhase = 1;
                        indicatorTicks++;
                    }
                    switch (indicatorPhase) {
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
                    int frame3 = 0;
                    if (cameraOffset > 4915200 && crashLevel > 0) {
                        frame3++;
                    }
                    Painter.drawImage(g, 152, frame3, -3, engine.getHeight() - 3);
                }
                break;

            case 16:
                if (gameMode == 3 && (focusIndex > 0 || focusIndex + collectedCount > 0)) {
                    int iconWidth = Painter.getFrameWidth(62, 0);
                    Buffer buf$ = input.newBuffer();
                    buf$.append(":");
                    buf$.append(collectedCount);
                    buf$.append("/");
                    buf$.append(engine.getTargetCount());
                    if (iconFrame == 0) {
                        iconFrame = 1;
                    } else {
                        iconFrame = 0;
                    }
                    g.setColor(15698960);
                    g.fillRect(x, y, 55, 12);
                    Painter.drawImage(g, 62, iconFrame, x + 10, y + 7);
                    input.drawText(buf$, 1, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                if (engine.getLinkMode() > 0 && (gameMode == 6 && lapPhase == 0 || gameMode == 7)) {
                    int iconWidth = Painter.getFrameWidth(62, 0);
                    Buffer buf$ = input.newBuffer();
                    buf$.append(":");
                    buf$.append(collectedCount);
                    buf$.append("/");
                    buf$.append(engine.getTargetCount());
                    g.setColor(15698960);
                    g.fillRect(x, y, 55, 12);
                    Painter.drawImage(g, 153, iconFrame, x + 6, y + 4);
                    input.drawText(buf$, 1, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                break;

            case 17: { // record
                if (gameMode == 1) {
                    int h = Painter.getFrameHeight(153, 0);
                    int w = Painter.getFrameWidth(153, 0);
                    int[] wins = new int[raceScores.length];
                    int[] type = new int[raceScores.length];
                    int id = raceScores[0];
                    for (int i = 0; i < actorList.length; i++) {
                        if (actorList[i].isRanked() || actorList[i].isQualified()) {
                            wins[i] = raceScores[i];
                            type[i] = actorList[i].getDriverId();
                        }
                    }
                    // sort descending, stepping back after each swap
                    int i = 0;
                    while (i < wins.length) {
                        if (i != 0 && wins[i - 1] < wins[i]) {
                            int tr = wins[i];
                            int t = type[i];
                            wins[i] = wins[i - 1];
                            type[i] = type[i - 1];
                            i--;
                            wins[i] = tr;
                            type[i] = t;
                            continue;
                        }
                        i++;
                    }
                    int spacing = h + (h >> 1);
                    for (i = 0; i < wins.length; i++) {
                        Buffer buf$ = input.newBuffer();
                        buf$.append(wins[i]);
                        if (type[i] == 0) {
                            int rectPos = w + 38 + 3;
                            if (highlightId == id) {
                                g.setColor(15698960);
                            } else {
                                g.setColor(0);
                            }
                            g.fillRect(x, y + i * spacing, rectPos, h);
                            highlightId = id;
                        }
                        Painter.drawImage(g, 153, 0, x, y + i * spacing);
                        input.drawText(buf$, 1, x + w + 38, y + i * spacing, 10);
                    }
                    return;
                }
                if (gameMode != 0 && gameMode != 4 && gameMode != 5) {
                    break;
                }
                byte modeZip = (byte) gameMode;
                int h = Painter.getFrameHeight(153, 0);
                int w = Painter.getFrameWidth(153, 0);
                int spacing = h + (h >> 1);
                int tracks = engine.getMap().length + 1;
                if (modeZip == 4 || modeZip == 5) {
                    tracks = 2;
                }
                int[] wins = new int[tracks];
                int[] types = new int[tracks];
                for (int i = 0; i < tracks; i++) {
                    wins[i] = actorsByRank[tracks - 1 - i].getDistance() >> 14;
                    if ((flagsByte & 2) == 0 && actorsByRank[tracks - 1 - i].getLapCount() > 0) {
                        wins[i] += alertThreshold - boardLeft >> 14;
                    }
                    types[i] = actorsByRank[tracks - 1 - i].getDriverId();
                }
                byte plPos = (byte) playerCar.getRank();
                for (int i = 0; i < tracks; i++) {
                    Buffer buf$ = input.newBuffer();
                    if (i != plPos) {
                        buf$.append(wins[i] - wins[plPos]);
                        buf$.append("M");
                    } else {
                        buf$.append("-----");
                        int rectPos = w + 38 + 3;
                        g.setColor(15698960);
                        g.fillRect(x, y + i * spacing, rectPos, h);
                    }
                    Painter.drawImage(g, 153, 0, x, y + i * spacing);
                    input.drawText(buf$, 1, x + w + 38, y + i * spacing - (h >> 1), 8);
                }
                return;
            }

            case 18: // fuel
                if (gameMode != 7 && gameMode != 3 && gameMode != 6) {
                    byte h = (byte) Painter.getFrameHeight(143, 0);
                    int fuel;
                    if ((fuel = state.current == 28 ? 0
                            : alertThreshold == playerCar.getTrack().getLength()
                            ? playerCar == null ? 0 : playerCar.hasFinished() ? 65536 : FixedMath.ratioFixed(playerCar.getDistance(), playerCar.getTrack().getLength())
                            : playerCar == null ? 0 : playerCar.hasFinished() ? 65536 : FixedMath.ratioFixed(playerCar.getDistance(), alertThreshold)) < 1000 && fuel > 300) {
                        fuel -= 300;
                    }
                    int percent;
                    if ((percent = FixedMath.scaleFixed(fuel, 6553600) >> 16) >= 100) {
                        percent = 100;
                    }
                    Painter.drawImage(g, 143, 0, x + halfWidth, y);
                    g.setColor(3153156);
                    g.fillRect(x, y, halfWidth, h - 1);
                    g.setColor(0);
                    g.drawRect(x, y, halfWidth, h - 1);
                    g.setColor(14579720);
                    g.fillRect(x + 1, y + 1, percent * (halfWidth - 2) / 100, h - 2);
                    Buffer info$ = input.newBuffer();
                    info$.append(percent);
                    info$.append("%");
                    input.drawText(info$, 1, x + (halfWidth >> 3), y + (h >> 1) + 1, 2);
                    return;
                }
                break;

            case 19: // score
                if (gameMode == 2) {
                    Buffer info$ = input.newBuffer();
                    info$.append(": ");
                    info$.append(raceTime / 1000);
                    info$.append(input.getString(53));
                    byte h = (byte) Painter.getFrameHeight(148, 0);
                    int w = 20 + input.getTextWidth(info$, 1) + 3;
                    g.setColor(15698960);
                    g.fillRect(x, y, w, h);
                    Painter.drawImage(g, 148, 0, x, y);
                    input.drawText(info$, 1, x + 20, y, 0);
                    return;
                }
                break;

            case 20:
                g.setColor(16711680);
                if (tickCount < 100) {
                    GameCanvas.drawLine(g, (int) (needleRadius * Math.cos(needleAngle * 0.0174532925)) + x,
                            (int) (needleRadius * Math.sin(needleAngle * 0.0174532925)) + y,
                            (int) ((needleRadius + 7) * Math.cos(needleAngle * 0.0174532925)) + x,
                            (int) ((needleRadius + 7) * Math.sin(needleAngle * 0.0174532925)) + y);
                    return;
                }
                break;

            case 21: { // stat
                int img3 = -1;
                Buffer buf$ = input.newBuffer();
                buf$.append(": ");
                byte w = (byte) Painter.getFrameWidth(148, 0);
                switch (gameMode) {
                    case 1: {
                        img3 = 147;
                        int win = 0;
                        for (int i = 0; i < bestScores[0].length; i++) {
                            if (bestScores[0][i] != 0) {
                                win++;
                            }
                        }
                        buf$.append(win);
                        buf$.append("/");
                        buf$.append(bestScores[0].length);
                        break;
                    }
                    case 2: {
                        img3 = 61;
                        int bonus = 0;
                        for (int i = 0; i < collected.length; i++) {
                            if (collected[i]) {
                                bonus++;
                            }
                        }
                        buf$.append(bonus);
                        buf$.append("/");
                        buf$.append(collected.length);
                        break;
                    }
                    default:
                        break;
                }
                if (img3 != -1) {
                    Painter.drawImage(g, img3, 0, x, y);
                    input.drawText(buf$, 1, x + (w << 1), y, 0);
                    return;
                }
                break;
            }

            case 34:
                if (state.current != 38) {
                    engine.drawHud(g);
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

    public final void setCell(int command, short select) {
        switch (command) {
            case 7:
                engine.adjustPage(1);
                if (GameCanvas.pageIndex < engine.getPageCount() - 1) {
                    resources.refresh();
                    return;
                }
                break;

            case 8:
                engine.adjustPage(-1);
                if (GameCanvas.pageIndex > 0) {
                    resources.refresh();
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
                state.switchTo(29);
                if (gameMode != 5 && gameMode != 4) {
                    gameMode = engine.resolveMode(raceType);
                }
                setMode2(0);
                dirty = false;
                poseIndex = 5;
                return;

            case 27:
                if (isTouchHeld()) {
                    if (engine.isHuman() && engine.isPlayerCar() && state.current == 37 && selectedIndex == 0
                            && LookupTables.codeMap[engine.getActiveIndex()] != -1) {
                        state.queueItem(36);
                        return;
                    }
                    if (!engine.isHuman() && engine.isPlayerCar() && state.current == 37
                            && engine.traffic[engine.getActiveIndex()].length > 0) {
                        if (getAction() > 2 && selectedIndex < getAction()) {
                            lifeCount = selectedIndex;
                            state.queueItem(36);
                            return;
                        }
                        handleBackKey();
                        return;
                    }
                    handleBackKey();
                    return;
                }
                state.queueItem(44);
                return;

            case 28:
                engine.saveProgress();
                handleBackKey();
                return;

            default:
                break;
        }
    }
}
