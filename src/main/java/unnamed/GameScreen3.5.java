package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen3 extends GameScreen
{
    private void smoothScroll(int dt)
    {
        Cell car;
        cameraTarget = FixedMath.wrapAngle(FixedMath.atan2((car = this.playerCar).getDirX(), car.getDirY()));
        int btarget = dragX2 - dragY;
        int nextScroll;
        if (dragY != 0)
        {
            nextScroll = 80;
        }
        else
        {
            nextScroll = 200;
        }
        if (btarget < 0)
        {
            nextScroll = -nextScroll;
        }
        int offset = FixedMath.mul(nextScroll, dt << 16);
        if (nextScroll > 0 && offset > btarget || nextScroll < 0 && offset < btarget)
        {
            offset = btarget;
        }
        dragY += offset;
        int c = dragY + car.getLateralCenter();
        cameraPosition = FixedMath.wrapAngle(cameraTarget + c);
        curveCategory = classifyLateral(FixedMath.wrapAngle(cameraTarget - cameraPosition));
    }

    public final void clearRedraw()
    {
        redrawNeeded = false;
    }

    private int steerAmount()
    {
        int direction;
        if ((direction = playerCar.getSteer()) == 0)
        {
            return 0;
        }
        int magnitude = scaleTable2[Math.abs(direction)];

        return direction > 0 ? -magnitude : magnitude;
    }

    private Cell spawnActor(int type, int slot, int heading, int lateral)
    {
        Cell spawned = null;
        GameScreen3 visualId3 = this;
        int nextScroll;
        int offset = 0;
        // find the first actor slot that is not alive
        while (true)
        {
            if (offset >= visualId3.actorList.length)
            {
                nextScroll = -1;
                break;
            }
            if (!visualId3.actorList[offset].isActive())
            {
                nextScroll = offset;
                break;
            }
            offset++;
        }
        int j = nextScroll;
        if (nextScroll != -1 && actorList[j].canSpawn(type))
        {
            spawned = actorList[j];
            if (slot != -1)
            {
                spawned.setSlot(slot);
            }
            Cell cell = spawned;
            GameScreen visualId2 = this;
            if (cell.isPlayerControlled())
            {
                GameCanvas visualId = visualId2.engine;
                cell.setStart(visualId.getGrowthValue());
                cell.setEnd(visualId.getEasingValue());
                cell.setStep(visualId.getScaleValue());
                cell.setLimit(visualId.getScaleStep());
                cell.setSpan(visualId.getDecayValue());
            }
            else if (cell.hasFlag(1L))
            {
                GameCanvas visualId = visualId2.engine;
                cell.setStart(visualId.getGrowthValue());
                cell.setEnd(visualId.getEasingValue());
                cell.setStep(visualId.getScaleValue());
                cell.setLimit(visualId.getScaleStep());
                cell.setSpan(visualId.getGhostValue());
            }
            spawned.setPosition(heading, lateral);
            Cell cell2 = spawned;

            switch (type)
            {
                case 6:
                    cell2.setBehaviour((short) 1);
                    break;

                default:
                    break;
            }
            if (spawned.isEnemy() && heading >= 0)
            {
                spawned.checkEdge();
            }
        }
        return spawned;
    }

    private final int lookupScaled(int a, int b)
    {
        return FixedMath.mul(engine.randomRange(a, b), bonusStep);
    }

    private final int lookupScaledAlt(int a, int b)
    {
        return FixedMath.mul(engine.randomRange(a, b), bonusStep);
    }

    private int lookupRaw(int a, int b)
    {
        return engine.randomRange(a, b);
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
        enemyNearby = false;
        for (int i = 0; i < actorList.length; i++)
        {
            Cell actor;
            if ((actor = actorList[i]).isActive())
            {
                int prevPos = actor.getTrackPosition();
                actor.advance(dt);
                if (actor.isActive())
                {
                    if (actor.isRival())
                    {
                        if (actor.getLapCount() < 2 || (difficultyByte & 2) == 0)
                        {
                            if (actor.getLapCount() > 0 && (difficultyByte & 2) == 0)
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
                        actor.setCounter(0);
                    }
                    int rank = actor.getTrackPosition();
                    Cell actorRef = actor;
                    GameScreen3 self = this;
                    if (attackRange > 0 && actorRef.isEnemy() && !actorRef.hasFinished() && ((self.difficultyByte & 1) != 0 && actorRef.isGrounded() && prevPos > rank + 1310720 || (self.difficultyByte & 2) != 0 && rank >= self.alertThreshold))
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
                                self.onActorDone(actorRef);
                            }
                        }
                        else if (gameMode == 2)
                        {
                            int count = 0;
                            for (int j = 0; j < self.collected.length; j++)
                            {
                                if (self.collected[j])
                                {
                                    count++;
                                }
                            }
                            if (count >= self.collected.length)
                            {
                                self.onActorDone(actorRef);
                            }
                        }
                        else
                        {
                            self.onActorDone(actorRef);
                        }
                    }
                    if (prevPos > rank << 1 || (self.difficultyByte & 2) != 0)
                    {
                        actorRef.checkEdge();
                    }
                    if (!actorRef.isGrounded() && actorRef.hasFinished() && actorRef.getStuckTicks() > 2)
                    {
                        actorRef.setLapArmed(true);
                    }
                    if (columnOffsets == null && columnHeights2 == null)
                    {
                        if (columnOffsets == null && columnHeights2 == null && actor.isPlayerControlled())
                        {
                            smoothScroll(dt);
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
                                    int limit = columnOffsets2[columnOffsets[j]] - 1638400;
                                    if (prevPos < limit && rank >= limit)
                                    {
                                        showText(267, true);
                                    }
                                    limit = columnOffsets2[columnOffsets[j]] - 131072;
                                    if (prevPos < limit && rank >= limit)
                                    {
                                        addHitScore(j, actor.getSpeed(), actor);
                                    }
                                }
                            }
                            smoothScroll(dt);
                        }
                        else if (actor.isPlayerControlled() && gameMode == 2)
                        {
                            lineCount += dt;
                            lineCount = lineCount > 200 ? -200 : lineCount;
                            boolean[] flags = collected;
                            for (int j = 0; j < collected.length; j++)
                            {
                                boolean piece = flags[j];

                                debugFlag = false;
                                if (!piece)
                                {
                                    if (currentValue / 1000 <= 0)
                                    {
                                        onTimeUp();
                                    }
                                    if (currentValue / 1000 <= 10)
                                    {
                                        debugFlag = true;
                                        Buffer buffer = input.nextBuffer();
                                        input.appendNumber(currentValue / 1000);
                                        input.appendBuffer(input.acquire(53));
                                        queueHighPriority(buffer);
                                    }
                                    int limit = effectXs[columnHeights2[j]] - 1638400;
                                    if (prevPos < limit && rank >= limit && !debugFlag && !cheatFlag)
                                    {
                                        showText(269, true);
                                    }
                                    int limit2 = effectXs[columnHeights2[j]] - 131072;
                                    if (prevPos < limit2 && rank >= limit2)
                                    {
                                        GameScreen3 self2 = this;
                                        if (j + 1 < self2.delayTimes.length)
                                        {
                                            self2.delayTimes[j + 1] = self2.delayTimes[j + 1] + self2.currentValue;
                                            self2.currentValue = self2.delayTimes[j + 1];
                                        }
                                        self2.collected[j] = true;
                                        debugFlag = false;
                                        self2.activeRow++;
                                        if (!cheatFlag)
                                        {
                                            Buffer buffer = self2.input.nextBuffer();
                                            self2.input.appendNumber(self2.currentValue / 1000);
                                            self2.input.appendBuffer(new Buffer(" "));
                                            self2.input.appendBuffer(self2.input.acquire(52));
                                            self2.commandTimer = 0;
                                            self2.queueHighPriority(buffer);
                                        }
                                    }
                                }
                            }
                            smoothScroll(dt);
                        }
                        if (actor.isRival() && gameMode == 1)
                        {
                            int[] scores = bestScores[actor.scoreSlot()];
                            for (int j = 0; j < columnOffsets.length; j++)
                            {
                                if (scores[j] <= 0)
                                {
                                    int limit = columnOffsets2[columnOffsets[j]] - 131072;
                                    if (prevPos < limit && rank >= limit)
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
                        if (actor.isEnemy())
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
                        if (engine.getCap() > 0 && distance >= engine.getCap() && actor.kind == 4)
                        {
                            if (abs > 917504)
                            {
                                actor.setNearPlayer(false);
                                actor.turnAround();
                                if (gameMode == 7)
                                {
                                    GameScreen3 self2 = this;
                                    if (distance + 1 >= self2.engine.getCap())
                                    {
                                        self2.state.queueItem(31);
                                        self2.showText(195, true);
                                    }
                                    else
                                    {
                                        self2.state.queueItem(32);
                                        self2.showText(196, true);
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
                            enemyNearby = true;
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
            Cell ahead = nearestFwd;
            Cell behind = nearestBack;
            GameScreen3 self = this;
            if (engine.getLinkMode() == 0 && self.cellCount > 0)
            {
                int unit = 131072;
                Cell nearest;
                if (behind != null && ahead != null)
                {
                    nearest = Math.abs(behind.getRelativeDistance()) < Math.abs(ahead.getRelativeDistance()) ? behind : ahead;
                }
                else if (behind != null)
                {
                    nearest = behind;
                }
                else
                {
                    nearest = ahead;
                }
                if (nearest != null)
                {
                    if (self.playerCar.getSpeed() < self.playerCar.getMaxSpeed() * 3 / 4)
                    {
                        self.advanceScroll(dt * unit / 1000);
                    }
                    else
                    {
                        self.advanceScroll(-(dt * unit / 600));
                    }
                    if (self.playerCar.getSpeed() < 163840 && Math.abs(nearest.getRelativeDistance()) < 196608)
                    {
                        self.advanceScroll(dt * unit / 300);
                    }
                    if (self.cameraOffset >= 10485760)
                    {
                        self.state.queueItem(33);
                    }
                    else if (self.cameraOffset <= -10485760)
                    {
                        self.resetCells();
                    }
                    if (self.cellCount >= 2)
                    {
                        for (int j = 0; j < self.actorList.length; j++)
                        {
                            Cell other;
                            if ((other = self.actorList[j]).isActive() && other.hasFlag(4L) && other.getRelativeDistance() < -655360 && (other != behind || ahead != null)
                                    && gameMode != 3)
                            {
                                self.removeCell(other);
                                other.turnAround();
                            }
                        }
                    }
                }
            }
        }
        cellHead = nearestFwd;
        cellTail = nearestBack;
        cellNext = nearestFwdAll;
        cellPrev = nearestBackAll;
        ghostY = backAllBest;
    }

    public final void holdCount()
    {
        holdDepth++;
    }

    public final void releaseHold()
    {
        holdDepth--;
    }

    public final void pushLayer()
    {
        bestStreak++;
    }

    public final void popLayer()
    {
        bestStreak--;
    }

    private void deployPursuer(int dt)
    {
        int pulseRamp = dt << 6;
        GameCanvas canvas = engine;
        Cell pCar;
        int depth = (pCar = this.playerCar).getTrackPosition();
        int speed;
        int guard = FixedMath.mul(speed = pCar.getSpeed(), pulseRamp);
        TrackPath track;
        int segIdx = (track = pCar.getTrack()).findSegment(depth + 917504);
        int teleportDist = track.valueAt(track.indexAt(segIdx));
        boolean laneClear = !enemyNearby && (teleportDist & 2) == 0;

        fadeIn -= guard;
        if (laneClear && speed > 245760)
        {
            int trailDist = canvas.getCap();
            if (fadeIn <= 0)
            {
                if (retreatTimer >= 0)
                {
                    retreatTimer -= dt;
                }
                if (missCount <= trailDist + 2 && missCount - distance <= 2)
                {
                    canvas.randomPercent();
                    int hs = track.segmentStart(segIdx);
                    GameScreen3 self = this;
                    int kind = engine.randomRange(0, tickB);
                    self.hitCount2++;
                    Cell pursuer = self.spawnActor(4, -1, hs, kind);
                    if (pursuer != null) pursuer.setBehaviour((short) 3);
                    hitCount2++;
                    missCount++;
                    lookupScaled(hiThreshold, loThreshold);
                    lookupScaledAlt(786432, 5324800);
                    fadeIn = lookupRaw(fadeOut, bgOffsetX);
                    sortByPriority();
                }
            }
        }
    }

    private void onActorDone(Cell cell)
    {
        cell.detachFromList();
        cell.setLapArmed(false);
        int gMode = gameMode;
        int laps = cell.getLapCount();
        boolean isCarrier = cell == playerCar;
        if (gMode == 1 && cell.isRival() && playerCar.hasFinished())
        {
            switch (cell.getKind())
            {
                case 10:
                    bestFlags[0] = true;
                    break;
                case 11:
                    bestFlags[1] = true;
                    break;
                case 12:
                    bestFlags[2] = true;
                    break;

                default:
                    break;
            }
        }
        int timer = cell.getTime();
        if (laps > 0)
        {
            cell.setZ(cell.getZ() + timer);
            cell.reset();
        }
        if ((gMode != 3 && gMode != 7 && gMode != 6) && laps >= attackRange)
        {
            cell.cancelTrack();
        }
        if (isCarrier && laps != 0 && (gMode != 3 && gMode != 7 && gMode != 6))
        {
            if (linesCleared <= 0 || timer < linesCleared)
            {
                linesCleared = timer;
            }
            if (cell.hasFinished())
            {
                resetRound();
                GameScreen3 self = this;
                combo = actorsByRank != null && self.actorsByRank[self.bestStreak - 1] == self.playerCar && self.ghostY != -2147483647 ? -self.ghostY >> 14 : 0;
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
                            setModeFlag(combo > 0);
                            Buffer buffer = input.nextBuffer();
                            input.appendBuffer(input.acquire(198));
                            commandTimer = 0;
                            queueHighPriority(buffer);
                            state.queueItem(31);
                        }
                        break;
                    default:
                        finishRace();
                        break;
                }
            }
            if (gMode == 1)
            {
                if (computeSteerDirection() == -1)
                {
                    state.queueItem(32);
                    return;
                }
                state.queueItem(31);
                return;
            }
            if (gMode == 2)
            {
                if (computeSteerDirection() == -1)
                {
                    state.queueItem(32);
                    return;
                }
                state.queueItem(31);
                return;
            }
        }
        else if (!isCarrier && cell.hasFinished() && state.current == 30)
        {
            switch (gameMode)
            {
                case 4:
                case 5:
                {
                    setModeFlag(false);
                    Buffer buffer = input.nextBuffer();
                    input.appendBuffer(input.acquire(197));
                    commandTimer = 0;
                    queueHighPriority(buffer);
                    state.queueItem(32);
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void spawnWave(int lane, int from, int to, int reserved)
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
                queueEvent(kind, true, i, j == 0 ? spread : -spread, lane);
                j++;
            }
            i += step;
        }
    }

    // rows are taken from the end of the grid downwards
    private void queueEvent(int kind, boolean initial, int position, int offset, int lane)
    {
        if (activeCount >= 100)
        {
            return;
        }
        int idx = 99 - activeCount;
        int[] row;
        (row = cellGrid[idx])[0] = kind;
        row[1] = 1;
        row[2] = position;
        row[3] = offset;
        row[4] = 0;
        row[5] = 0;
        row[6] = 0;
        row[7] = 0;
        row[8] = 0;
        row[9] = lane;
        activeCount++;
    }

    // fills rows backwards from the cursor while their distance stays within (minDist, maxDist]
    private void insertEntry(int column, int value, int base, int minDist, int maxDist, int tag, int origin, int[] offsets)
    {
        int start;
        int row = start = bottomRowCursor;
        int[][] grid;
        int[] target = (grid = cellGrid)[start];
        int scaled = profileA[column] << 15;
        int columnOffset = offsets[column];
        int dist;
        if ((dist = distanceAhead(origin, target[2])) < bestDistance[0])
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
        bottomRowCursor = row;
    }

    private void rebuildOrder()
    {
        int idx = 0;
        for (int i = 0; i < actorList.length; i++)
        {
            Cell entry = actorList[actorList.length - i - 1];
            activeTiles[i] = entry;
            if (actorsByRank != null && entry.isEnemy())
            {
                actorsByRank[idx] = entry;
                idx++;
            }
        }
    }

    private void sortByPriority()
    {
        Cell[] row;
        int limit = (row = activeTiles).length;
        limit--;
        for (boolean changed = false; !changed; --limit)
        {
            changed = true;
            for (int j = 0; j < limit; j++)
            {
                int rankA = row[j].getTrackPosition();
                if (row[j + 1].getTrackPosition() < rankA)
                {
                    Cell temp = row[j];
                    row[j] = row[j + 1];
                    row[j + 1] = temp;
                    changed = false;
                }
            }
        }
    }

    private void sortByRank()
    {
        Cell[] row;
        int length = (row = actorsByRank).length;
        int limit = length - 1;
        for (boolean changed = false; !changed; --limit)
        {
            changed = true;
            for (int j = 0; j < limit; j++)
            {
                int previousRank = row[j].getTrackPosition();
                int currentRank = row[j + 1].getTrackPosition();
                int previousLap = row[j].getLapCount();
                int currentLap = row[j + 1].getLapCount();
                boolean previousBlocked = row[j].hasFinished();
                boolean currentBlocked = row[j + 1].hasFinished();
                GameScreen3 self = this;
                boolean swapIt;
                if (previousBlocked && !currentBlocked)
                {
                    swapIt = true;
                }
                else if (previousBlocked || !currentBlocked)
                {
                    if ((self.difficultyByte & 1) != 0)
                    {
                        if (currentLap < previousLap)
                        {
                            swapIt = true;
                        }
                        else if (previousLap == currentLap && currentRank < previousRank)
                        {
                            swapIt = true;
                        }
                        else
                        {
                            swapIt = false;
                        }
                    }
                    else if (currentRank < previousRank)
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
                    Cell temp = row[j];
                    row[j] = row[j + 1];
                    row[j + 1] = temp;
                    changed = false;
                }
            }
        }
        int before = playerCar.getRacePosition();
        for (int j = 0; j < length; j++)
        {
            row[j].setRacePosition(length - j - 1);
        }
        if (before != playerCar.getRacePosition())
        {
            orFlags(stateTimer);
        }
    }
}
