package unnamed;
import javax.microedition.lcdui.Graphics;

final class GameScreen3 extends GameScreen {

  private void refreshViewport() {

    TrackPath viewTimer = trackPath;

    int trackPos = playerCar.getTrackPosition();
    int camOffsetA = viewTimer.findSegment(trackPos - 73400);
    int camViewA   = viewTimer.findSegment(trackPos - 73400 + 917504);

    int segIdx1 = viewTimer.indexAt(camOffsetA);
    int segIdx2 = viewTimer.indexAt(camViewA);

    int segment1 = viewTimer.zoneOf(segIdx1);
    int segment2 = viewTimer.zoneOf(segIdx2);

    boolean segChanged = false;

    if (segment1 != lastZone) {

      int oldZone = lastZone;

      GameScreen3 self = this;
      Cell[]      actors = actorList;

      // drop actors spawned by the zone that was left behind
      for (int i = 0; i < actors.length; i++) {

        Cell   unit = actors[i];
        short  tile = unit.spawnIndex();

        if (unit.isActive() && unit.hasFlag(16L) && tile >= 0 && self.effectType[tile] == oldZone) {
          unit.deactivate();
        }
      }

      if (oldZone >= 0) {

        int[][] grid   = self.cellGrid;
        int     gcount = self.activeCount;

        for (int i = 0; i < 100; i++) {

          int[] cell = grid[i];
          if (cell[9] == oldZone) {
            cell[0] = -1;
            cell[2] = 0;
            cell[9] = -1;
            gcount--;
          }
        }

        self.activeCount = gcount;
      }

      segChanged = true;
    }

    lastZone = segment1;

    if (segment2 != hoverIndex) {

      GameScreen3 field1 = this;
      GameCanvas  canvas = engine;

      int tableLen = field1.effectYs.length;

      for (int i = 0; i < tableLen; i++) {

        if (field1.effectType[i] == segment2 && (canvas.actorFlags(field1.effectFlags[i]) & 0x10) == 0
            && (!(field1.effectFlags[i] == 4 || field1.effectFlags[i] == 6) || !field1.columnFlags[i])) {

          if (gameMode == 1 && field1.effectFlags[i] == 17) {
            field1.queueEvent(140, true, field1.columnOffsets2[i], 0, segment2);
          } else if (gameMode == 2 && field1.effectFlags[i] == 18) {
            field1.queueEvent(125, true, field1.columnOffsets2[i], 0, segment2);
          }

          Cell spawnedUnit = field1.spawnActor(field1.effectFlags[i], -1, field1.columnOffsets2[i], field1.effectYs[i]);
          if (spawnedUnit != null) {
            spawnedUnit.setSpawnIndex((short) i);
            field1.columnFlags[i] = true;
          }
        }
      }

      if (field1.activeTiles != null && field1.activeTiles[0] != null) {
        field1.sortByPriority();
      }

      GameScreen3 ctx = field1;

      TrackPath t = ctx.trackPath;
      byte phase = ctx.flagsByte;
      byte steerDir = ctx.engine.getKindOf(ctx.engine.getCursor());
      int startPos = t.zoneStart(segment2);
      int endPos = t.zoneStart((segment2 + 1) % phase);

      int span = endPos - startPos;
      if (span < 0) {
        span = t.length() - startPos;
      }

      switch (steerDir) {

        case 0:
          {
            GameScreen3 ctx2 = ctx;
            int pos = startPos;

            int xOffset = FixedMath.mul(91749, 72089);
            int side = 0;
            int step = 209715;

            while (pos <= endPos - step / 2) {

              side = Math.abs(1 - side);

              int roll = ctx2.engine.randomRange(0, 100);

              int typeIdA;
              if (roll < 30) {
                typeIdA = 130;
              } else if (roll < 80) {
                typeIdA = (ctx2.engine.randomRange(0, 1) == 0) ? 130 : 129;
              } else if (roll < 90) {
                typeIdA = 128;
              } else {
                typeIdA = 129;
              }

              int xWithOffset = side == 0 ? xOffset : -xOffset;
              ctx2.queueEvent(typeIdA, true, pos, xWithOffset, segment2);

              step = ctx2.engine.randomRange(275251, 367001);
              pos += step;
            }
          }
          break;

        case 1:
          {
            GameScreen3 ctx3 = ctx;
            ctx3.spawnWave(segment2, startPos, endPos, span);
          }
          break;

        case 2:
          {
            GameScreen3 ctx4 = ctx;

            int xOffset2 = FixedMath.mul(91749, 72089);
            int side2 = 0;
            int step2 = 209715;
            int pos2 = startPos;

            while (pos2 <= endPos - step2 / 2) {

              side2 = Math.abs(1 - side2);

              int roll2 = ctx4.engine.randomRange(0, 100);

              int typeIdB;
              if (roll2 < 30) {
                typeIdB = 134;
              } else if (roll2 < 60) {
                typeIdB = 127;
              } else if (roll2 < 80) {
                typeIdB = (ctx4.engine.randomRange(0, 1) == 0) ? 134 : 126;
              } else {
                typeIdB = 126;
              }

              int xWithOffset2 = side2 == 0 ? xOffset2 : -xOffset2;
              ctx4.queueEvent(typeIdB, true, pos2, xWithOffset2, segment2);

              step2 = ctx4.engine.randomRange(275251, 367001);
              pos2 += step2;
            }
          }
          break;

        case 3:
          {
            GameScreen3 ctx5 = ctx;
            ctx5.spawnWave(segment2, startPos, endPos, span);
          }
          break;

        case 4:
          {
            GameScreen3 ctx6 = ctx;

            int step3 = 78643;
            int pos3 = startPos;
            int toggle = 1;

            while (pos3 <= endPos) {

              for (int s = 0; s <= 1; s++) {

                step3 = ctx6.engine.randomRange(144179, 235929);
                // roll is drawn but not used, it keeps the random sequence in step
                ctx6.engine.randomRange(0, 100);

                int amt = ctx6.engine.randomRange(65536, 157286);
                int typeId4 = ctx6.engine.randomRange(0, 1) == 0 ? 135 : 136;

                toggle = toggle == 0 ? 1 : 0;
                if (toggle != 0) {
                  int xPos = s == 0 ? amt : -amt;
                  ctx6.queueEvent(typeId4, true, pos3, xPos, segment2);
                }
              }

              pos3 += step3;
            }
          }
          break;

        case 5:
          {
            GameScreen3 ctx7 = ctx;

            int xOffset4 = FixedMath.mul(91749, 72089);
            int side4 = 0;
            int step4 = 209715;
            int pos4 = startPos;

            while (pos4 <= endPos - step4 / 2) {

              side4 = Math.abs(1 - side4);

              // roll is drawn but not used, it keeps the random sequence in step
              ctx7.engine.randomRange(0, 100);

              int typeIdC = (ctx7.engine.randomRange(0, 1) == 0) ? 126 : 127;

              int xPos4 = side4 == 0 ? xOffset4 : -xOffset4;
              ctx7.queueEvent(typeIdC, true, pos4, xPos4, segment2);

              step4 = ctx7.engine.randomRange(275251, 367001);
              pos4 += step4;
            }
          }
          break;

        case 6:
          {
            GameScreen3 ctx8 = ctx;
            int position = startPos;

            int posMax = FixedMath.mul(91749, 72089);
            int negMax = -posMax;
            int side5 = 0;

            while (position <= endPos) {

              side5 = Math.abs(1 - side5);

              int roll6 = ctx8.engine.randomRange(0, 100);
              int typeId;

              if (roll6 < 20) {
                typeId = 137;
              } else if (roll6 < 40) {
                typeId = 138;
              } else if (roll6 < 47) {
                typeId = 128;
              } else if (roll6 < 55) {
                typeId = 129;
              } else if (roll6 < 65) {
                typeId = 130;
              } else if (ctx8.engine.randomRange(0, 1) == 0) {
                typeId = 137;
              } else {
                typeId = 138;
              }

              int xPos3 = side5 == 0 ? posMax : negMax;

              ctx8.queueEvent(typeId, true, position, xPos3, segment2);
              position += ctx8.engine.randomRange(275251, 367001);
            }
          }
          break;

        default:
          break;
      }

      if (gameMode != 2) {

        int spawnPos = -1;

        if (boardTop == segment2 && (difficultyByte & 2) == 0 && playerCar.isRacing()) {
          spawnPos = boardLeft;
        } else if (boardBottom == segment2 && alertThreshold != trackPath.length()) {
          spawnPos = alertThreshold;
        }

        if (spawnPos != -1 && autoHint) {
          if (gameMode != 1) {
            queueEvent(139, true, spawnPos, 0, segment2);
          } else {
            queueEvent(140, true, spawnPos, 0, segment2);
          }
        }
      }

      segChanged = true;
    }

    hoverIndex = segment2;

    if (segChanged) {

      int[][] table = cellGrid;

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

  public final void applyLayout(int mode, int[] keys) {

    state.handleInput(0, keys);
    resources.setScrollFlags(0, keys);

    if (state.isBusy()) {
      return;
    }

    int keyHash = keys[1];
    int keyPress = keys[0];

    switch (state.current) {

      case 26:
        if ((keyHash == 262144 || keyHash == 4096 || keyHash == 32) && currentFrame >= 100) {
          onSelectPressed();
          return;
        }
        break;

      case 27:
        return;

      case 30:
        {
          Cell     player = playerCar;
          GameScreen3 screen = this;

          if (player.isCrashed()) {
            return;
          }

          player.resetInput();
          player.setBraking(false);
          screen.buttonMask = 0;

          if (hasBit(32784, keyHash)) {
            screen.buttonMask |= 1;
          }
          if (hasBit(65600, keyHash)) {
            screen.buttonMask |= 2;
          }

          boolean boosting = screen.boostCharge > 655360
              && screen.messageTimer > 0
              && screen.state.current == 30;

          if (boosting) {
            if ((keyHash & 8196) != 0) {
              if (!player.isNitroOn()) {
                player.setNitro(true);
              }
            } else if (screen.boostCharge > 0) {
              screen.playerCar.setNitro(false);
            }
          }

          if (hasBit(16640, keyHash)) {
            player.setBraking(true);
          }
        }
        return;

      case 36:
      case 37:
        if (handleKeyMask(keyHash, keyPress, 4128, 1)) {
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

  private final void separateUnits(Cell first, int firstPos, int firstHalf, Cell second, int secondHalf, boolean firstLeads) {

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
      int bBack  = second.targetLaneX();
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

    int cellVal     = cell.getLateralOffset();
    int otherVal    = other.getLateralOffset();
    int range       = other.turnRange();

    if (!Cell.sameDirection(cell, other)) {
      range -= cell.turnRange();
    }

    int magnitude   = Math.min(range, 614400);
    int steerAmount = FixedMath.mul(229376, FixedMath.div(magnitude, 614400));

    if (cellVal > otherVal) {
      cell.steer(-steerAmount);
    } else if (cellVal < otherVal) {
      cell.steer(steerAmount);
    }

    cell.setDrift(0, 0);
  }

  private void flashHint(int dir) {
    if (!buttonUp.isActive()) {
      flagX = playerCar.getScreenX() + (dir > 0 ? 0x14 : -0x14);
      flagY = playerCar.getScreenY() - 0x14;
      buttonUp.setAnimation(0x4a, 16);
      buttonUp.setActive(true);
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

    int w = screenWidth;
    int h = screenHeight;

    dragPoints[2] = screenWidth;
    dragPoints[3] = 0;
    dragPoints[0] = w;
    dragPoints[1] = h - dragPoints[3];

    input.lineWidth(1);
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
        rankIndex += elapsed;
        stateFlags = 0;
        orFlags(262144);

        if (reportedScore == 2) {
          if (rankIndex >= 4000 && (rankIndex < 4000 || rankIndex >= 8000)) {
            rankIndex = 16000;
            return;
          }
        } else if (rankIndex >= 4000) {
          rankIndex = 16000;
        }
        return;

      case 39:
        stateFlags = 0;
        return;

      default:
        orFlags(16);
        orFlags(1);

        if (!isNetworkState()) {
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

  private boolean isNetworkState() {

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
        if (!dialogOpen) {
          engine.saveProgress();
          dialogOpen = true;
        }
        return true;

      default:
        return false;
    }
  }

  private void queueHighPriority(Buffer msg) {
    if (commandTimer <= 0) {
      commandSelect.setLength(0);
      commandSelect.append(msg);
      idleTimer = 3000;
    }
  }

  private void showMessage(Buffer msg) {
    commandNext.setLength(0);
    commandNext.append(msg);
    commandTimer = 3000;
    idleTimer = 0;
  }

  private void showText(int textId, boolean urgent) {
    Buffer line = input.nextBuffer();
    input.appendText(textId);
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
      Buffer line = input.nextBuffer();
      input.appendNumber(points);
      input.appendBuffer(new Buffer(" "));
      input.appendBuffer(input.acquire(247));
      commandTimer = 0;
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
    int label = actor.getModelId();
    int lift  = Sound.getFrameHeight(engine.getModelImage(label), classifyCurvature(actor.getDepth(), actor)) + 3;
    out[1] = actor.getScreenY() - lift;
  }

  private final void drawPositionLabel(Graphics g, Cell actor) {

    int[] pos = quadrantSteps;
    if (actor == cellPrev) {
      radarPosition(pos, actor);
    } else {
      labelPosition(pos, actor);
    }

    int x = pos[0];
    int y = pos[1];
    Sound.drawImage(g, 121, 0, x, y);

    int place = actor.getRacePosition() + 1;
    Buffer line = input.nextBuffer();
    engine.appendInt(place, false, line);
    input.drawBuffer(line, 1, x + 1, y + 1, 33);
  }

  // places the label on the radar strip at the bottom unless the actor is close behind the player
  private void radarPosition(int[] out, Cell actor) {

    int bottom = screenHeight - Sound.getFrameHeight(121, 0);
    int dx     = actor.getLateralOffset() - playerCar.getLateralOffset();
    int offset = FixedMath.mul(profileA[89] << 15, dx) + 32768 >> 16;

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

    if (cellsActive) {
      int[] pos = quadrantSteps;
      if (actor == cellPrev) {
        radarPosition(pos, actor);
      } else {
        labelPosition(pos, actor);
      }
      actor.drawLabel(g, pos[0], pos[1] + 2);
    }
  }

  private void drawMarker(Graphics g, Cell actor) {

    int[] pos = pairSteps;
    if (actor != cellPrev && actor != cellTail) {
      labelPosition(pos, actor);
    } else {
      radarPosition(pos, actor);
    }

    int x = pos[0];
    int y = pos[1];

    if (banner.isActive()) {
      banner.draw(g, x, y);
      return;
    }

    banner.setAnimation(142, 4);
  }

  private byte zoneAt(int x, int y, int layer) {

    for (byte i = 0; i < flagsByte; i++) {
      Bounds rect = effects[i];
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

    if ((gameMode == 3 || gameMode == 7) && engine.getIds().length - distance <= 1) {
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
    state.queueItem(31);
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
      state.queueMove(0, 6);
    }
  }

  private void finishRace() {

    if (isRaceWon()) {
      state.queueItem(31);
    } else {
      state.queueItem(32);
    }

    GameScreen3 screen = this;
    byte rank = computeSteerDirection();

    if (gameMode != 3 && gameMode != 7) {
      switch (rank) {
        case 1:
          screen.showText(223, true);
          break;
        case 2:
          screen.showText(222, true);
          break;
        case 3:
          if (gameMode == 2) {
            screen.showText(207, true);
            break;
          }
          screen.showText(221, true);
          break;
        default:
          screen.showText(224, true);
          break;
      }
    }

    debugFlag = true;
  }

  public final void endChallenge(boolean won) {

    if (won) {
      state.queueItem(31);
      showText(200, true);
      confirmed = true;
      return;
    }

    state.queueItem(32);
    showText(199, true);
    confirmed = false;
  }

  public final void onTimeUp() {
    state.queueItem(32);
    showText(257, true);
  }

  public final void onSelectPressed() {

    switch (state.current) {

      case 26:
        state.queueAttack(29);
        return;

      case 28:
        flashTimer2 = 3000;
        state.queueItem(30);
        return;

      case 31:
      case 32:
      case 33:
        {
          if (gameMode != 4 && gameMode != 5) {
            if (engine.isPlayerCar()) {
              state.queueItem(37);
              return;
            }
            state.queueItem(35);
            break;
          }

          GameScreen3 screen = this;
          int next;
          if (engine.isPlayerCar()) {
            next = 37;
          } else {
            next = 35;
          }

          switch (gameMode) {
            case 4:
              if (screen.lapFlag) {
                gameMode = 5;
                screen.state.queueAttack(29);
                return;
              }
              gameMode = 4;
              break;
            case 5:
              if (!screen.lapFlag && !screen.goalFlag) {
                gameMode = 5;
                break;
              }
              if (screen.lapFlag && screen.goalFlag) {
                gameMode = 4;
                break;
              }
              gameMode = 5;
              break;
            default:
              return;
          }

          screen.state.queueItem(next);
          return;
        }

      default:
        break;
    }
  }

  public final byte medal() {

    int result = 0;

    switch (computeSteerDirection()) {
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

    GameCanvas canvas = engine;
    Cell player = playerCar;
    canvas.setLapTime(player.distanceScore() + player.bonusScore());

    if (canvas.isPlayerCar()) {

      byte track = canvas.getCursor();
      if (isRaceWon()) {
        canvas.markSlotDone(engine.getCursor());
      }

      canvas.counter = GameCanvas.getFlagByte(track);
      canvas.raiseFlag(track, medal());

      engine.speedC = 0;
      engine.speedB  = 0;
      engine.speedA  = 0;
      engine.scoreA = frameCounter3;

      if (GameCanvas.getFlagByte(track) - engine.counter > 0) {
        engine.speedC = GameCanvas.getFlagByte(track) - engine.counter;
        engine.speedB  = engine.counter;
      } else {
        engine.speedC = 0;
        if (!isRaceWon()) {
          canvas.counter = 0;
        }
      }

      int nextTrack = engine.firstFreeSlot();
      engine.statusTextId  = -1;
      engine.hintTextId  = -1;
      engine.statusSlot = nextTrack;

      if (nextTrack < 7 && nextTrack != -1) {
        if (engine.getCost(nextTrack) > engine.getProgress()) {
          engine.statusTextId = 133;
          engine.hintTextId = engine.getItemId(nextTrack);
        } else {
          engine.statusTextId = 135;
          engine.hintTextId = engine.getItemId(nextTrack);
        }
      }

      if (engine.speedC > 0) {
        engine.stage = 1;
      } else {
        engine.stage = 0;
      }
    }

    canvas.saveProgress();
  }

  private boolean isRaceWon() {

    if (engine.isCompleted(3)) {
      return false;
    }
    if (engine.isCompleted(2)) {
      return true;
    }
    if (engine.isCompleted(4)) {
      return true;
    }
    if (engine.isCompleted(5)) {
      return true;
    }
    if (engine.isCompleted(6)) {
      return true;
    }

    return computeSteerDirection() != -1;
  }
}
