package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////// view & hud
final class GameScreen3 extends GameScreen {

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
                    g.setClip(0, 0, canvasWidth, frameCounter2);
                    updateTrackPosition();

                    // background strip, tiled horizontally above the horizon
                    Image background = backgroundImage;
                    int width = background.getWidth();
                    int height = background.getHeight();
                    int top = frameCounter2 - 90 + (FixedMath.mul(cursorY - 65536, 2097152) + 32768 >> 16);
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
                        TrackPath track = trackPath;
                        int length = track.length();
                        int segments = track.segmentCount();
                        int position = moveCounter;
                        int segment = track.findSegment(playerCar.getTrackPosition());
                        int remaining = 917504;
                        int slope = 65536;
                        int base = cursorY - 65536;
                        int count = 0;
                        int span;
                        int next;
                        if ((next = segment + 1) == segments) {
                            span = length - position;
                        } else if ((span = track.segmentStart(next) - position) < 0) {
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
                            } else if ((span = track.segmentStart(next) - position) < 0) {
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
                            int scaled = FixedMath.mul(spans[i], angleLimit);
                            frames[i] = scaled + 32768 >> 16;
                            sum += FixedMath.mul(scaled, step);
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
                        if ((d = distanceAhead(dist, rows[i].getTrackPosition())) <= maxDist && d >= bestDist) {
                            bestDist = d;
                            bestRow = i;
                        }
                    }
                    comboCount = bestRow;
                    comboTimer = comboCount;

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
                    bottomRowIndex = bestRow;
                    bottomRowCursor = bottomRowIndex;

                    // road slices, drawn from the farthest segment to the nearest
                    int shift = FixedMath.mul(FixedMath.mul(playerCar.getLateralOffset(), profileA[75] << 15) + 32768, 52428) >> 16;
                    int originX = cameraPos[0] - shift + baseStep;
                    int drawn = 0;
                    int row = 0;
                    int[] distances = bestDistance;
                    int[] segOffsets = keyOffsets;
                    int[] segFrames = keyFrames;
                    int trackLength = trackPath.length();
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
                                            if (comboTimer >= 0) {
                                                updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (bottomRowCursor >= 0) {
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
                                        if (row >= profileB.length) {
                                            row = profileB.length - 1;
                                        }
                                        if ((acc += rise2x) > rows2x) {
                                            drawSlice(g, strip, row, screenY, nextDist, originX, trackLength, phase, columns);
                                            screenY++;
                                            acc -= rows2x;
                                        }
                                        if (comboTimer >= 0) {
                                            updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                        }
                                        if (bottomRowCursor >= 0) {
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
                                            if (comboTimer >= 0) {
                                                updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (bottomRowCursor >= 0) {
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
                                            if (comboTimer >= 0) {
                                                updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                            }
                                            if (bottomRowCursor >= 0) {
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
                                if (comboTimer >= 0) {
                                    updateRing(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                }
                                if (bottomRowCursor >= 0) {
                                    insertEntry(row, screenY, originX, nextDist, prevDist, hidden, phase, columns);
                                }
                            }
                            drawn += rise1;
                        }
                    }

                    // tiles and props, merged back to front by depth
                    int tilesLeft = 0;
                    int tileIndex = comboCount;
                    int propsLeft = 0;
                    int propIndex = bottomRowIndex;
                    int clipOffset = 0;
                    Cell[] cards = activeTiles;
                    g.setClip(0, 0, canvasWidth, frameCounter2);
                    if (comboCount >= 0 && (tilesLeft = comboCount - comboTimer) <= 0) {
                        tilesLeft += cards.length;
                    }
                    if (bottomRowIndex >= 0 && (propsLeft = bottomRowIndex - bottomRowCursor) <= 0) {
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
                                    int pose = curveCategory;
                                    if (buttonUp.isActive() && flagVisible && buttonUp.frame < 3) {
                                        buttonUp.draw(g, flagX, flagY);
                                    }
                                    carSprite.setAnimation(carFrameIds[pose], 4);
                                    carSprite.draw(g, cellX, cellY);
                                    if (brakeSprite.isActive()) {
                                        short brakeAnim;
                                        if ((brakeAnim = frameSetA[pose]) == -1) {
                                            brakeSprite.setActive(false);
                                        } else {
                                            brakeSprite.setAnimation(brakeAnim, 4);
                                            brakeSprite.draw(g, cellX, cellY);
                                        }
                                    }
                                    if (buttonPanelC.isActive()) {
                                        buttonPanelC.draw(g, cellX, cellY);
                                    }
                                    if (boostSprite.isActive()) {
                                        short boostAnim = frameSetA[pose];
                                        boostSprite.setAnimation(boostAnim, 4);
                                        boostSprite.draw(g, cellX, cellY);
                                    }
                                    if (buttonFire != null && buttonFire.isActive()) {
                                        buttonFire.setAnimation(getRowIndex(pose), carVariant == 1 ? 4 : 0);
                                        buttonFire.draw(g, cellX, cellY);
                                    }
                                    short decoLeft;
                                    if (buttonLeft.isActive() && (decoLeft = frameSetF[pose]) >= 0) {
                                        buttonLeft.setAnimation(decoLeft, 4);
                                        buttonLeft.draw(g, cellX, cellY);
                                    }
                                    short decoRight;
                                    if (buttonDown.isActive() && (decoRight = frameSetF[pose]) >= 0) {
                                        buttonDown.setAnimation(decoRight, 4);
                                        buttonDown.draw(g, cellX, cellY);
                                    }
                                    if (buttonUp.isActive() && !flagVisible || buttonUp.frame >= 3 && buttonUp.isActive()) {
                                        buttonUp.draw(g, flagX, flagY);
                                    }
                                    Sprite orbitItem;
                                    if ((orbitItem = playerCar.getEffectSprite()) != null && orbitItem.isActive()
                                            && Sound.computeOffset(axisValues, carSprite.animation, carSprite.frame, 0)) {
                                        orbitItem.draw(g, playerCar.getScreenX() + axisValues[0], playerCar.getScreenY() + axisValues[1]);
                                    }
                                    continue;
                                }
                                GameCanvas gc2 = engine;
                                if (ring.hasFlag(1L)) {
                                    int type = ring.getModelId();
                                    int lightScale = classifyCurvature(ring.getDepth(), ring);
                                    short imageId;
                                    if (ring.getKind() != 8 && ring.getKind() != 10) {
                                        imageId = gc2.getModelImage(type);
                                    } else {
                                        imageId = gc2.getAltModelImage(type);
                                    }
                                    Sound.drawImage(g, imageId, lightScale, ring.getScreenX(), ring.getScreenY());
                                    Sprite orbit;
                                    if (type == 5 && !ring.isCrashed() && (orbit = ring.getEffectSprite()) != null) {
                                        int glyphIndex;
                                        if ((glyphIndex = lightScale >> 1) >= frameSetG.length) {
                                            glyphIndex = frameSetG.length - 1;
                                        }
                                        short trackNo = frameSetG[glyphIndex];
                                        int kind;
                                        if ((kind = ring.getSubState()) != 1 && kind != 2) {
                                            orbit.setAnimation(trackNo, 4);
                                            Sound.computeOffset(axisValues, imageId, lightScale, 2);
                                            orbit.draw(g, ring.getScreenX() + axisValues[0], ring.getScreenY() + axisValues[1]);
                                        }
                                    }
                                    continue;
                                }
                                Sound.drawImage(g, -1, classifyCurvature(ring.getDepth(), ring), ring.getScreenX(), ring.getScreenY());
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
                                    int fogScale = baseSpeed + FixedMath.mul(fogRing << 18, lastHash2);
                                    boolean tilted = false;
                                    int clipHeight = 0;
                                    if (type == 128 || type == 129 || type == 130 || type == 126 || type == 127
                                            || type == 137 || type == 138 || type == 134) {
                                        fogScale = baseSpeed + FixedMath.mul(fogRing << 19, lastHash2);
                                        tilted = true;
                                        if ((clipHeight = fogScale * ((fogY - (screenHeight - 90)) * 100 / 90 + 1) / 4) > fogScale) {
                                            clipHeight = fogScale;
                                        }
                                    }
                                    Sound.drawImage(g, type, 0, fogX, fogY, fogScale, fogScale, fogFlags > 0, tilted, clipHeight);
                                    continue;
                                }
                                // shade frame chosen by depth
                                Sound.drawImage(g, type,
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
                            if (cellNext != null && Math.abs(cellNext.getRelativeDistance()) < 844104) {
                                drawPositionLabel(g, cellNext);
                                drawActorLabel(g, cellNext);
                            }
                            if (cellsActive) {
                                int[] buf = quadrantSteps;
                                labelPosition(buf, playerCar);
                                int markX = buf[0];
                                int markY = buf[1];
                                playerCar.drawPointer(g, markX, markY + 10);
                            }
                            if (cellPrev != null && Math.abs(cellPrev.getRelativeDistance()) < 422052) {
                                drawPositionLabel(g, cellPrev);
                                drawActorLabel(g, cellPrev);
                            }
                            if (cellHead != null && Math.abs(cellHead.getRelativeDistance()) < 422052) {
                                if (engine.getLinkMode() == 0) {
                                    drawMarker(g, cellHead);
                                }
                                drawActorLabel(g, cellHead);
                            }
                            if (cellTail != null && Math.abs(cellTail.getRelativeDistance()) < 422052) {
                                if (engine.getLinkMode() == 0) {
                                    drawMarker(g, cellTail);
                                }
                                drawActorLabel(g, cellTail);
                            }
                        }
                        int[] buf = quadrantSteps;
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
                    int fade = resources.findTypeTwoAtLeast(41, 0);
                    resources.drawFrame(g, 41, 0, 0, screenWidth, screenHeight, fade, false);
                }
                if (idleTimer > 0) {
                    resources.drawFrame(g, 18, 0, 0, screenWidth, screenHeight, idleTimer, false);
                }
                if (commandTimer > 0) {
                    resources.drawFrame(g, 30, 0, 0, screenWidth, screenHeight, commandTimer, false);
                }
                if (flashTimer > 0) {
                    resources.drawFrame(g, 46, 0, 0, screenWidth, screenHeight, flashTimer, false);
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
                if (messageTimer > 0) {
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
                if (playerCar.isWarning() && locked) {
                    blinkCounter++;
                    Sound.drawImage(g, 123, blinkCounter % 2, x, y);
                    return;
                }
                blinkCounter = 1;
                if (boostCharge > 0) {
                    Sound.drawImage(g, 123, 0, x, y);
                    return;
                }
                Sound.drawImage(g, 123, messageIndex, x, y);
                return;

            case 13: // REPAINT
                if (engine.getLinkMode() == 0) {
                    if ((cellCount <= 0 && cameraTimer <= 0 || state.current != 30) && cameraOffset < 10485760) {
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
                    if (level > 0 && level < 93 && crashLevel > 0) {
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
                    Sound.drawImage(g, 152, frame3, -3, engine.getHeight() - 3);
                }
                break;

            case 16:
                if (gameMode == 3 && (cellCount > 0 || cellCount + distance > 0)) {
                    int iconWidth = Sound.getFrameWidth(62, 0);
                    Buffer buf$ = input.nextBuffer();
                    buf$.appendString(":");
                    buf$.append(distance);
                    buf$.appendString("/");
                    buf$.append(engine.getCap());
                    if (blinkToggle == 0) {
                        blinkToggle = 1;
                    } else {
                        blinkToggle = 0;
                    }
                    g.setColor(15698960);
                    g.fillRect(x, y, 55, 12);
                    Sound.drawImage(g, 62, blinkToggle, x + 10, y + 7);
                    input.drawBuffer(buf$, 1, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                if (engine.getLinkMode() > 0 && (gameMode == 6 && currentState == 0 || gameMode == 7)) {
                    int iconWidth = Sound.getFrameWidth(62, 0);
                    Buffer buf$ = input.nextBuffer();
                    buf$.appendString(":");
                    buf$.append(distance);
                    buf$.appendString("/");
                    buf$.append(engine.getCap());
                    g.setColor(15698960);
                    g.fillRect(x, y, 55, 12);
                    Sound.drawImage(g, 153, blinkToggle, x + 6, y + 4);
                    input.drawBuffer(buf$, 1, x + iconWidth + 8, y + 6, 6);
                    return;
                }
                break;

            case 17: { // record
                if (gameMode == 1) {
                    int h = Sound.getFrameHeight(153, 0);
                    int w = Sound.getFrameWidth(153, 0);
                    int[] wins = new int[bestTimes.length];
                    int[] type = new int[bestTimes.length];
                    int id = bestTimes[0];
                    for (int i = 0; i < actorList.length; i++) {
                        if (actorList[i].isEnemy() || actorList[i].hasFinished()) {
                            wins[i] = bestTimes[i];
                            type[i] = actorList[i].ownerIndex();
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
                        Buffer buf$ = input.nextBuffer();
                        buf$.append(wins[i]);
                        if (type[i] == 0) {
                            int rectPos = w + 38 + 3;
                            if (lastIndex == id) {
                                g.setColor(15698960);
                            } else {
                                g.setColor(0);
                            }
                            g.fillRect(x, y + i * spacing, rectPos, h);
                            lastIndex = id;
                        }
                        Sound.drawImage(g, 153, 0, x, y + i * spacing);
                        input.drawBuffer(buf$, 1, x + w + 38, y + i * spacing, 10);
                    }
                    return;
                }
                if (gameMode != 0 && gameMode != 4 && gameMode != 5) {
                    break;
                }
                byte modeZip = (byte) gameMode;
                int h = Sound.getFrameHeight(153, 0);
                int w = Sound.getFrameWidth(153, 0);
                int spacing = h + (h >> 1);
                int tracks = engine.getIds().length + 1;
                if (modeZip == 4 || modeZip == 5) {
                    tracks = 2;
                }
                int[] wins = new int[tracks];
                int[] types = new int[tracks];
                for (int i = 0; i < tracks; i++) {
                    wins[i] = actorsByRank[tracks - 1 - i].getTrackPosition() >> 14;
                    if ((difficultyByte & 2) == 0 && actorsByRank[tracks - 1 - i].getLapCount() > 0) {
                        wins[i] += alertThreshold - boardLeft >> 14;
                    }
                    types[i] = actorsByRank[tracks - 1 - i].ownerIndex();
                }
                byte plPos = (byte) playerCar.getRacePosition();
                for (int i = 0; i < tracks; i++) {
                    Buffer buf$ = input.nextBuffer();
                    if (i != plPos) {
                        buf$.append(wins[i] - wins[plPos]);
                        buf$.appendString("M");
                    } else {
                        buf$.appendString("-----");
                        int rectPos = w + 38 + 3;
                        g.setColor(15698960);
                        g.fillRect(x, y + i * spacing, rectPos, h);
                    }
                    Sound.drawImage(g, 153, 0, x, y + i * spacing);
                    input.drawBuffer(buf$, 1, x + w + 38, y + i * spacing - (h >> 1), 8);
                }
                return;
            }

            case 18: // fuel
                if (gameMode != 7 && gameMode != 3 && gameMode != 6) {
                    byte h = (byte) Sound.getFrameHeight(143, 0);
                    int fuel;
                    if ((fuel = state.current == 28 ? 0
                            : alertThreshold == playerCar.getTrack().length()
                            ? playerCar == null ? 0 : playerCar.hasFinished() ? 65536 : FixedMath.div(playerCar.getTrackPosition(), playerCar.getTrack().length())
                            : playerCar == null ? 0 : playerCar.hasFinished() ? 65536 : FixedMath.div(playerCar.getTrackPosition(), alertThreshold)) < 1000 && fuel > 300) {
                        fuel -= 300;
                    }
                    int percent;
                    if ((percent = FixedMath.mul(fuel, 6553600) >> 16) >= 100) {
                        percent = 100;
                    }
                    Sound.drawImage(g, 143, 0, x + halfWidth, y);
                    g.setColor(3153156);
                    g.fillRect(x, y, halfWidth, h - 1);
                    g.setColor(0);
                    g.drawRect(x, y, halfWidth, h - 1);
                    g.setColor(14579720);
                    g.fillRect(x + 1, y + 1, percent * (halfWidth - 2) / 100, h - 2);
                    Buffer info$ = input.nextBuffer();
                    info$.append(percent);
                    info$.appendString("%");
                    input.drawBuffer(info$, 1, x + (halfWidth >> 3), y + (h >> 1) + 1, 2);
                    return;
                }
                break;

            case 19: // score
                if (gameMode == 2) {
                    Buffer info$ = input.nextBuffer();
                    info$.appendString(": ");
                    info$.append(currentValue / 1000);
                    info$.append(input.acquire(53));
                    byte h = (byte) Sound.getFrameHeight(148, 0);
                    int w = 20 + input.measureBuffer(info$, 1) + 3;
                    g.setColor(15698960);
                    g.fillRect(x, y, w, h);
                    Sound.drawImage(g, 148, 0, x, y);
                    input.drawBuffer(info$, 1, x + 20, y, 0);
                    return;
                }
                break;

            case 20:
                g.setColor(16711680);
                if (currentFrame < 100) {
                    GameCanvas.drawArrow(g, (int) (fallSpeed * Math.cos(frameRate * 0.0174532925)) + x,
                            (int) (fallSpeed * Math.sin(frameRate * 0.0174532925)) + y,
                            (int) ((fallSpeed + 7) * Math.cos(frameRate * 0.0174532925)) + x,
                            (int) ((fallSpeed + 7) * Math.sin(frameRate * 0.0174532925)) + y);
                    return;
                }
                break;

            case 21: { // stat
                int img3 = -1;
                Buffer buf$ = input.nextBuffer();
                buf$.appendString(": ");
                byte w = (byte) Sound.getFrameWidth(148, 0);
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
                        buf$.appendString("/");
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
                        buf$.appendString("/");
                        buf$.append(collected.length);
                        break;
                    }
                    default:
                        break;
                }
                if (img3 != -1) {
                    Sound.drawImage(g, img3, 0, x, y);
                    input.drawBuffer(buf$, 1, x + (w << 1), y, 0);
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

    public final void setCell(int command, short select) {
        switch (command) {
            case 7:
                engine.stepPageIndex(1);
                if (GameCanvas.pageIndex < engine.getPageCount() - 1) {
                    resources.reset();
                    return;
                }
                break;

            case 8:
                engine.stepPageIndex(-1);
                if (GameCanvas.pageIndex > 0) {
                    resources.reset();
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
                state.queueAttack(29);
                if (gameMode != 5 && gameMode != 4) {
                    gameMode = engine.getGroupIdAt(cursorCol);
                }
                applyState(0);
                cellsActive = false;
                curveCategory = 5;
                return;

            case 27:
                if (isTouchHeld()) {
                    if (engine.isHuman() && engine.isPlayerCar() && state.current == 37 && frameCount == 0
                            && LookupTables.codeMap[engine.getCursor()] != -1) {
                        state.queueItem(36);
                        return;
                    }
                    if (!engine.isHuman() && engine.isPlayerCar() && state.current == 37
                            && engine.levelIds[engine.getCursor()].length > 0) {
                        if (computeSteerDirection() > 2 && frameCount < computeSteerDirection()) {
                            reportedRank = frameCount;
                            state.queueItem(36);
                            return;
                        }
                        checkQuit();
                        return;
                    }
                    checkQuit();
                    return;
                }
                state.queueItem(44);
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
    private boolean isTouchHeld() {
        int page = state.current;
        return page >= 31 && page <= 37;
    }
}
