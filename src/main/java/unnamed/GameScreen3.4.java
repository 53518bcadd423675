package unnamed;

final class GameScreen3 extends GameScreen {
    private static final int quadrantSteps[] = new int[4];

    private static final int pairSteps[] = new int[2];

    private static RandomSource mainScreenLock = new RandomSource();

    private static short curveTable[];

    private static final int scaleFactor = FixedMath.div(65536, FixedMath.mul(131, 5898240));

    private static final short wheelFrames[] = {116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120};
    private static final short bodyFrames[] = {88, 88, 84, 80, 76, 108, 92, 96, 100, 104, 104};
    private static final short bodyShadowFrames[] = {87, 87, 83, 79, 75, 107, 91, 95, 99, 103, 103};
    private static final short bodyLightFrames[] = {90, 90, 86, 82, 78, 110, 94, 98, 102, 106, 106};
    private static final short iconFrames[] = {68, 68, 67, 66, 65, 73, 69, 70, 71, 72, 72};
    private static final short digitFrames[] = {33, 32, 31, 30, 29, 28, 27, 26, 25, 24};

    private int selectorX;
    private int selectorY;

    private int keyStates[];

    private int keyFrames[];
    private int keyOffsets[];
    private int cursorX;
    private int cursorY;

    private int accumulator;

    private int pathZ[];

    private int activeCount;

    private int lastZone = -1;

    private int bonusCount = 0;

    private int comboCount = 0;
    public int curveCategory;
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
    public static int frameIndex = 0;
    public static int bestTimes[];
    private Vector2 touchStart = new Vector2();
    private Vector2 touchEnd = new Vector2();
    private Cell playerCar;
    private Cell activeTiles[];

    private Cell actorsByRank[];
    private int boostCharge;
    private boolean locked;
    private int cooldownTimer;
    private int holdPiece;
    public static int scoreA;
    public static int cameraRange;
    private static int tickA;
    public static int cameraOffset2;
    public static boolean dirty;

    private int phase;
    private int effectTimer;
    private Cell currentTarget;
    private Timer2 curveData;
    public int offsetX;
    public int cameraY;
    private int dragX2;
    private int gridWidth;
    public int gridHeight;
    private int gridCols;
    private int animTimer;
    private int gridCellSize;
    private Cell lastCell;
    private int timeoutTicks;
    private int timeoutCount;
    private int stateCode;
    public int focusIndex;
    private Cell menuCells[] = new Cell[8];

    private int comboCount2;
    private static int flashTimer2 = 0;
    private boolean flashing;
    private static int pulseTicks = 0;

    private static int pulseStep = 0;
    private boolean redrawNeeded;
    private int cooldown2;
    public int dragX;
    private int dragY2;
    public boolean isPaused;
    public static int bonusTotalA;
    public static int bonusMultiplier;

    private void update3(int elapsed) {
        int dt = elapsed;

        Cell car = playerCar;

        if (!isFlagSet(1) && !isFlagSet(2)) {
            pulseTicks = 0;
        } else {
            int ratio = FixedMath.mul(FixedMath.mul(58982, gridWidth), dt << 6);
            pulseTicks += ratio;
            pulseStep = (gridWidth >> 1) + pulseTicks;
            if (pulseStep > (gridWidth << 1))
                pulseStep = gridWidth << 1;
        }

        // camera follow
        int dtq = dt << 6;
        int steer = playerCar.speedRatio();
        int step = pulseStep;
        int gridCols = this.gridCols;
        int offX = offsetX;
        int camY = cameraY;

        int steerAmt = FixedMath.mul(52428, steer);
        int center = steerCenter();
        int gridHeight = this.gridHeight;

        int invSteer = FixedMath.mul(65536 - steerAmt, engine.steerFactor());
        int h2 = Math.min(FixedMath.mul(this.gridHeight, invSteer), gridHeight);
        int rangeY = Math.max(h2 << 4, 16384);
        int halfRange = rangeY << 1;
        if (halfRange > (gridHeight << 3))
            halfRange = gridHeight << 3;

        isPaused = false;

        int dir = playerCar.trackDistance() - animTimer;
        animTimer = playerCar.trackDistance();
        if (dir > 0) {
            int delta = FixedMath.mul(center, FixedMath.div(dir, 87381));
            if (isFlagSet(1) || isFlagSet(2))
                delta >>= 3;
            offX += delta;
            camY += delta;
            if (offX < -halfRange + center) offX = -halfRange + center;
            if (offX > halfRange + center) offX = halfRange + center;
        }

        boolean playerMoving = !(!playerCar.hasFlag(1024L) || playerCar.speed() > 0);
        if (!playerMoving) {
            if (isFlagSet(1)) {
                int d = FixedMath.mul(step, dtq);
                if (offX > 0) offX -= (d << 1);
                else offX -= d;
                if (offX < -halfRange + center) offX = -halfRange + center;
            } else if (isFlagSet(2)) {
                int d = FixedMath.mul(step, dtq);
                if (offX < 0) offX += (d << 1);
                else offX += d;
                if (offX > halfRange + center) offX = halfRange + center;
            } else if (offX != center) {
                if (offX > center) {
                    offX -= FixedMath.mul(gridCols, dtq);
                    if (offX < center) offX = center;
                } else {
                    offX += FixedMath.mul(gridCols, dtq);
                    if (offX > center) offX = center;
                }
            }
        }

        int offXfrac = Math.abs(FixedMath.mul(offsetX, invSteer));
        if (playerCar.hasFlag(1024L) && offXfrac > 13107) {
            if (cameraY > offsetX) {
                offX -= FixedMath.mul(step, dtq);
                if (offX < -halfRange + center) offX = -halfRange + center;
            } else if (cameraY < offsetX) {
                offX += FixedMath.mul(step, dtq);
                if (offX > halfRange + center) offX = halfRange + center;
            }
        }

        // hitting the road edge
        Cell ped = playerCar;
        int pedTurn = ped.lateralPos();
        if (pedTurn >= cameraOffset2 || pedTurn <= -cameraOffset2) {
            if (pedTurn >= cameraOffset2) {
                flashHint(cameraOffset2 + 16384);
                dragY2 = -6553;
            } else {
                flashHint(-(cameraOffset2 + 16384));
                dragY2 = 6553;
            }
            offX += FixedMath.mul(-offX, invSteer);
            int bleedPut = FixedMath.mul(ped.speed(), 64225);
            if (120 * 1024 < bleedPut)
                ped.setSpeed(bleedPut);
        }

        offsetX = offX;
        dragX2 = -(offX >> 3);
        if (center != 0
                && (offX < -rangeY * 3 / 2 + center || offX > rangeY * 3 / 2 + center)) {
            int diff = FixedMath.mul(FixedMath.mul(step, dtq), steerAmt) << 3;

            isPaused = true;
            if (cameraY < (-rangeY >> 1) + center) {
                camY += diff;
                if (camY > (-rangeY >> 1) + center)
                    camY = (-rangeY >> 1) + center;
            } else if (cameraY > (rangeY >> 1) + center) {
                camY -= diff;
                if (camY < (rangeY >> 1) + center)
                    camY = (rangeY >> 1) + center;
            } else {
                diff = FixedMath.mul(FixedMath.mul(step, dtq), 65536 - steerAmt);
                if (cameraY > offsetX) {
                    camY -= diff;
                    if (camY < (-rangeY >> 1) + center)
                        camY = (-rangeY >> 1) + center;
                } else if (cameraY < offsetX) {
                    camY += diff;
                    if (camY > (rangeY >> 1) + center)
                        camY = (rangeY >> 1) + center;
                }
            }
        } else {
            int diff = FixedMath.mul(FixedMath.mul(step, dtq), 65536 - steerAmt) << 1;
            if (cameraY > offsetX) {
                camY -= diff;
                if (camY < -rangeY + center) camY = -rangeY + center;
            } else if (cameraY < offsetX) {
                camY += diff;
                if (camY > rangeY + center) camY = rangeY + center;
            }
        }
        if (!isFlagSet(1) && !isFlagSet(2) && !isPaused)
            camY = camY * 3 / 4;
        cameraY = camY;

        playerCar.applySteering();

        // lateral movement of the player car
        Cell ped2 = playerCar;
        int dtq2 = dt << 6;
        int steer2 = ped2.speedRatio();
        int drift = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(cameraY, this.gridHeight), steer2), 131072), dtq2);
        int cur = ped2.lateralPos();
        int newDeg = ped2.hasReducedDrift() ? (cur + (drift >> 2)) : (cur + (drift >> 1));
        newDeg += FixedMath.mul(ped2.lateralPush(), dtq2);

        if (dragY2 != 0) {
            newDeg += FixedMath.mul(dragY2, dtq2) >> 1;
            if (dragY2 > 0) {
                dragY2 -= FixedMath.mul(19660, dtq2) >> 1;
                if (dragY2 < 0) {
                    dragY2 = 0;
                }
            } else {
                dragY2 += FixedMath.mul(19660, dtq2) >> 1;
                if (dragY2 > 0) {
                    dragY2 = 0;
                }
            }
        }

        int maxDeg = cameraOffset2;
        if (newDeg < -maxDeg)
            newDeg = -maxDeg;
        else if (newDeg > maxDeg)
            newDeg = maxDeg;

        ped2.setLateralVelocity(FixedMath.div(newDeg - cur, dtq2));
        scroll(ped2.lateralVelocity());

        ped2.setLateralPos(newDeg);
        boolean offRoad = (newDeg < -scoreA || newDeg > scoreA) && tickA != 0;
        if (offRoad) {
            ped2.setFlag(2048L);
            if (focusIndex > 0 && !redrawNeeded) {
                for (int k = 0; k < 8; k++) {
                    Cell cell = menuCells[k];
                    if (cell != null && cell.distanceAhead() > 0) {
                        cell.trigger();
                        redrawNeeded = true;
                        break;
                    }
                }
            }
        } else {
            ped2.clearFlag(2048L);
        }

        timeout: {
            if (timeoutTicks > 0) {
                timeoutCount += dt;
                timeoutTicks -= dt;
                if (stateCode == 1) {
                    int lv = lastCell.distanceAhead();
                    int dv = Math.abs(lastCell.relativeLateral());
                    if (lv < 0 || lv > 393216 || dv > 13107) {
                        detachCell();
                        break timeout;
                    }
                }
                if (timeoutTicks <= 0) {
                    switch (stateCode) {
                        case 1:
                            stateCode = 2;
                            timeoutTicks = 3000;
                            boostSprite.setVisible(true);
                            buttonPanelC.setAnimation(112, 16);
                            break;
                        case 2:
                            detachCell();
                            break;
                    }
                } else {
                    switch (stateCode) {
                        case 1:
                            boostSprite.update(dt);
                            break;
                        case 2:
                            boostSprite.update(dt);
                            break;
                    }
                }
            }
        }

        // nitro charge
        int dtq3 = dt << 6;

        if (cooldownTimer > 0) {
            cooldownTimer -= dt;
            if (cooldownTimer < 0) {
                cooldownTimer = 0;
            }
        }

        if (playerCar.isNitroOn() && !locked && comboCount2 > 0) {
            locked = true;
        } else if (!playerCar.isNitroOn()) {
            if (locked) {
                locked = false;
            }
            int cb = boostCharge;
            if (cb < 6553600) {
                if (isPaused) {
                    cb += FixedMath.mul(586547, dtq3);
                } else if (playerCar.speedRatio() > 52428) {
                    holdPiece += dt;
                    if (holdPiece > 3000) {
                        cb += 655360;
                        holdPiece = 0;
                    }
                } else {
                    holdPiece = 0;
                }
                if (cb > 6553600) {
                    cb = 6553600;
                }
                boostCharge = cb;
            }
        } else {
            boostCharge -= FixedMath.mul(engine.nitroDrain(), dtq3);
            holdPiece = 0;
            if (boostCharge < 0) {
                boostCharge = 0;
                playerCar.setNitro(false);
            }
        }

        int steer3 = playerCar.speedRatio();
        boolean key1 = playerCar.isNitroOn();
        boolean key2 = key1 && steer3 > 39321;
        if (key1 && !buttonFire.isVisible()) {
            buttonFire.setVisible(true);
        } else if (!key1 && buttonFire.isVisible()) {
            buttonFire.update(dt);
            if (!buttonFire.isVisible())
                buttonFire.setVisible(false);
        } else if (key1 && playerCar.isNitroBurst()) {
            buttonFire.update(dt);
            if (!buttonFire.isVisible() && carVariant == 0)
                carVariant++;
        }

        if (key2 && !brakeSprite.isVisible()) {
            brakeSprite.setVisible(true);
        } else if (!key2 && brakeSprite.isVisible()) {
            brakeSprite.setVisible(false);
        } else if (key2) {
            brakeSprite.update(dt);
        }

        // skid indicators
        Cell car2 = playerCar;
        int speed = car2.steerDirection();
        int deg = car2.lateralPos();

        boolean noCtrlR = false, focusL = false, noCtrlL = false, focusR = false;

        if (!car2.isCrashed() && !car2.isSpinning()) {
            if (deg >= -scoreA && deg <= scoreA) {
                if (car2.isBraking() && !car2.isAccelerating() && car2.speedRatio() < 13107) {
                    noCtrlL = true;
                    focusR = true;
                } else if (isPaused) {
                    noCtrlL = true;
                    focusR = true;
                } else if (speed != 0 && car2.speed() > 368640) {
                    if (speed > 1 && isFlagSet(1)) {
                        focusR = true;
                    } else if (speed < -1 && isFlagSet(2)) {
                        noCtrlL = true;
                    }
                }
            } else {
                if (car2.speed() > 122880) {
                    if (deg < -scoreA) {
                        int over = -scoreA - deg;
                        noCtrlR = true;
                        if (over > 19660) focusL = true;
                    } else {
                        int over = deg - scoreA;
                        focusL = true;
                        if (over > 19660) noCtrlR = true;
                    }
                }
            }
        } else if (car2.isSpinning()) {
            noCtrlL = true;
            focusR = true;
        }

        boolean turningL = noCtrlR || focusL;
        boolean turningR = noCtrlL || focusR;
        if (turningL && !buttonLeft.isVisible()) buttonLeft.setVisible(true);
        if (turningR && !turningL && !buttonDown.isVisible()) buttonDown.setVisible(true);
        if (!turningL && buttonLeft.isVisible()) buttonLeft.setVisible(false);
        if ((!turningR || turningL) && buttonDown.isVisible()) buttonDown.setVisible(false);
        buttonDown.update(dt);
        buttonLeft.update(dt);

        int gc = gridCellSize;
        if (isFlagSet(1)) {
            if (gc > 0) {
                gc = 0;
            }
            gc = gc - FixedMath.mul(65536, dtq3);
        } else if (isFlagSet(2)) {
            if (gc < 0) {
                gc = 0;
            }
            gc = gc + FixedMath.mul(65536, dtq3);
        } else {
            gc = 0;
        }
        gridCellSize = gc;

        int vol = car.speed();
        if (vol > car.topSpeed()) {
            car.setTopSpeed(vol);
        }

        if (vol > 589824 && !flashing && !locked) {
            flashing = true;
        } else if (flashing && vol < 65536) {
            flashing = false;
        }

        if (flashTimer2 > 0) {
            flashTimer2 -= dt;
            if (isFlagSet(1) || isFlagSet(2)) {
                flashTimer2 = 0;
            }
        }

        if (dragX > 0)
            dragX -= dt;

        updateActors(dt);
        sortByPriority();
        if (actorsByRank != null && !playerCar.isFinished())
            sortByRank();

        // collisions between neighbouring actors
        GameCanvas eng = engine;
        Cell[] tiles = activeTiles;
        int tiles_count = tiles.length;
        outer:
        for (int i = 0; i < tiles_count; i++) {
            Cell a = tiles[i];
            if (!a.isActive()) continue;

            if (!a.hasFlag(16L) && a.hasFlag(34359738368L) && !a.hasFlag(536870912L)) {
                int tries = 0;
                int nbr = 0;

                while (nbr < 6) {
                    int j = i + tries + 1;
                    if (j >= tiles_count) j -= tiles_count;
                    if (j == i) break;
                    Cell b = tiles[j];
                    if (b.isActive() && b.hasFlag(34359738368L) && !b.hasFlag(536870912L)) {
                        boolean xferTrack = true;
                        nbr++;

                        Cell f = a;
                        Cell g = b;

                        boolean collision = false;
                        if (f.isCollidable() && g.isCollidable()) {
                            if ((f.altitude() <= 58982) && (g.altitude() <= 58982)) {
                                int delta = f.distanceTo(g);
                                if (delta <= 157286 && delta >= 0) {
                                    if (Math.abs(f.lateralDistanceTo(g)) > 58982) {
                                        collision = false;
                                    } else {
                                        drawTrack(f, touchStart);
                                        drawTrack(g, touchEnd);
                                        collision = Vector2.intersects(touchStart, touchEnd);
                                    }
                                }
                            }
                        }

                        if (collision) {
                            if (a.isPlayerControlled() || b.isPlayerControlled()) {
                                if (a.isRival()
                                        || b.isRival()
                                        || b.hasFlag(2199023255552L)
                                        || a.hasFlag(2199023255552L)) {
                                    eng.playSoundIfEnabled();
                                }
                                cooldown2 = 500;
                            }

                            if (b.hasFlag(16L)) {
                                // static obstacle
                                int contactId = b.typeId();
                                xferTrack = a.isPlayerControlled()
                                        || (a.hasFlag(1L) && !a.isPlayerControlled() && contactId != 31 && contactId != 30);
                                if (xferTrack) {
                                    Cell me = b;
                                    Cell crash = a;

                                    crash.setColliding(true);
                                    me.setColliding(true);

                                    int hardness = engine.obstacleHardness(me.typeId());
                                    int keep = 0x10000 - hardness;
                                    int reward = hardness > 0 ? 72089 : 0;
                                    Cell pl = playerCar;
                                    if (crash == pl) {
                                        triggerShake();
                                    }
                                    int energy = crash.speed();
                                    int left = (crash == pl && me.checkFlag(2147483648L))
                                            ? energy
                                            : Math.max(0, FixedMath.mul(energy, keep));
                                    int give = Math.max(0, FixedMath.mul(left, reward));
                                    crash.setSpeed(left);
                                    me.setSpeed(give);

                                    if (hardness > 32768) {
                                        crash.playReaction(6, 1);
                                    }
                                    if (hardness > 0) {
                                        crash.addDamage(8);
                                        me.onStruck();
                                    }

                                    flashHint((crash.lateralPos() + me.lateralPos()) >> 1);
                                }
                            } else {
                                // another actor
                                Cell other = b;
                                Cell main = a;
                                Cell playerCar = this.playerCar;

                                boolean slow = (main.isRival() || other.isRival());

                                int firstSize = main.width();
                                int firstRadius = main.length();
                                int firstAngle = main.lateralPos();
                                int otherSize = other.width();
                                int otherRadius = other.length();
                                int otherAngle = other.lateralPos();
                                int tt = curveData.length();

                                int diffXUnorm = other.lanePos() - main.lanePos();
                                int diffYUnorm = other.trackPos() - main.trackPos();

                                int collisionForward = otherAngle > firstAngle ? 1 : 0;

                                boolean smashie = (main.isLarge() || other.isLarge());

                                // the track wraps around
                                if (Math.abs(diffYUnorm) > tt >> 1) {
                                    if (diffYUnorm > 0) {
                                        diffYUnorm -= tt;
                                    } else {
                                        diffYUnorm += tt;
                                    }
                                }

                                boolean involvesPlayer = (main == playerCar)
                                        || (other == playerCar);

                                main.setColliding(true);
                                other.setColliding(true);

                                Cell hit;
                                if (main.isPlayerControlled()) {
                                    hit = other;
                                } else {
                                    hit = main;
                                }

                                if ((main.isPlayerControlled() || other.isPlayerControlled()) && !buttonUp.isVisible()) {
                                    flagX = main.screenX() + other.screenX() >> 1;
                                    if (main.isPlayerControlled()) {
                                        flagVisible = true;
                                        flagY = other.screenY();
                                    } else if (other.isPlayerControlled()) {
                                        flagVisible = false;
                                        flagY = other.screenY() - 12;
                                    }
                                    buttonUp.setAnimation(74, 16);
                                    buttonUp.setVisible(true);
                                }

                                int reaction;
                                if (Math.abs(diffXUnorm) < firstSize + otherSize >> 1
                                        && Math.abs(diffYUnorm) > firstRadius + otherRadius >> 1) {
                                    // hit from behind or head-on
                                    Cell aa = main;
                                    Cell bb = other;

                                    int mainAngle = aa.lateralPos();
                                    int bbAngle = bb.lateralPos();
                                    int mainInd;
                                    int bbInd;
                                    int facing;
                                    int bbFacing;

                                    if (Cell.sameDirection(aa, bb)) {
                                        mainInd = 6;
                                        if (engine.level() < 40) {
                                            bbInd = 5;
                                        } else {
                                            bbInd = 6;
                                        }
                                        facing = (bbAngle > mainAngle) ? 1 : 0;
                                        bbFacing = facing;
                                        if (aa.hasFlag(2L) && bb.speed() > bb.maxSpeed() >> 2) {
                                            mainInd = 18;
                                        }
                                        if (bb.hasFlag(2L) && aa.speed() > aa.maxSpeed() >> 2) {
                                            bbInd = 18;
                                        }
                                    } else {
                                        mainInd = 6;
                                        bbInd = 7;
                                        facing = (bbAngle < mainAngle) ? 1 : 0;
                                        bbFacing = facing == 0 ? 1 : 0;
                                        if (aa.hasFlag(4L) && aa.kind != 5) {
                                            mainInd = 17;
                                        }
                                    }
                                    if (aa.hasFlag(2199023255552L) || bb.hasFlag(2199023255552L)) {
                                        mainInd = 7;
                                        bbInd = 7;
                                        facing = (bbAngle < mainAngle) ? 1 : 0;
                                        bbFacing = facing == 0 ? 1 : 0;
                                    }

                                    if (aa.hasFlag(8388608L) || bb.hasFlag(8388608L)) {
                                        if (aa.hasFlag(8388608L)) {
                                            faceTowards(aa, bb);
                                            mainInd = -1;
                                        }
                                        if (bb.hasFlag(8388608L)) {
                                            faceTowards(bb, aa);
                                            bbInd = -1;
                                        }
                                    }

                                    if (mainInd != -1) aa.playReaction(mainInd, facing);
                                    if (bbInd != -1) bb.playReaction(bbInd, bbFacing);

                                    reaction = aa == this.playerCar ? mainInd : bbInd;

                                    Cell xfer = other;
                                    Cell hero = main;
                                    int hl = hero.speed();
                                    int monster = xfer.speed();
                                    Cell playerCar3 = this.playerCar;

                                    if (hero == playerCar3)
                                        triggerShake();

                                    int a16;
                                    int a32;

                                    if (!hero.hasFlag(2199023255552L) && !xfer.hasFlag(2199023255552L)) {
                                        if (!hero.hasFlag(8388608L) && !xfer.hasFlag(8388608L)) {
                                            if (Cell.sameDirection(hero, xfer)) {
                                                a16 = FixedMath.mul(hl, 6553);
                                                a32 = -FixedMath.mul(hl, 65536);
                                            } else {
                                                if (hero == playerCar3) {
                                                    triggerShake();
                                                }
                                                a16 = Math.max(0, FixedMath.mul(monster, 58982));
                                                a32 = monster + Math.max(0, FixedMath.mul(hl, 3276));
                                                if (xfer != playerCar3) {
                                                    int f1 = hero.lateralPos();
                                                    int f2 = xfer.lateralPos();
                                                    int pd = Math.min(FixedMath.div(Math.abs(f1 - f2), 19660), 65536);
                                                    if (f1 > f2) xfer.setLateralPush(-FixedMath.mul(216268, pd));
                                                    else xfer.setLateralPush(FixedMath.mul(216268, pd));
                                                }
                                            }
                                        } else {
                                            Cell pusher;
                                            Cell pushed;
                                            int pushSpeed;
                                            if (hero.hasFlag(8388608L)) {
                                                pusher = hero;
                                                pushed = xfer;
                                                pushSpeed = monster;
                                            } else {
                                                pusher = xfer;
                                                pushed = hero;
                                                pushSpeed = hl;
                                            }
                                            int strong = FixedMath.mul(pushSpeed, 52428);
                                            int weak = FixedMath.mul(pushSpeed, 36044);
                                            int pusherSpeed;
                                            if (Cell.sameDirection(pusher, pushed)) {
                                                pusherSpeed = -strong;
                                            } else {
                                                pusherSpeed = strong + FixedMath.mul(weak, 19660);
                                            }
                                            int f1 = pusher.lateralPos();
                                            int f2 = pushed.lateralPos();
                                            int side = FixedMath.mul(144179, FixedMath.mul(pushSpeed, 10485));
                                            if (f1 > f2) {
                                                pusher.setLateralPush(side);
                                            } else {
                                                pusher.setLateralPush(-side);
                                            }
                                            if (hero == pusher) {
                                                a16 = pusherSpeed;
                                                a32 = weak;
                                            } else {
                                                a16 = weak;
                                                a32 = pusherSpeed;
                                            }
                                        }
                                    } else {
                                        Cell pusher;
                                        Cell pushed;
                                        int pushedSpeed;
                                        int ownSpeed;
                                        if (hero.hasFlag(2199023255552L)) {
                                            pusher = hero;
                                            pushed = xfer;
                                            pushedSpeed = monster;
                                            ownSpeed = hl;
                                        } else {
                                            pusher = xfer;
                                            pushed = hero;
                                            pushedSpeed = hl;
                                            ownSpeed = monster;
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
                                        int f1 = pusher.lateralPos();
                                        int f2 = pushed.lateralPos();
                                        int force = FixedMath.clamp(26214, 144179, FixedMath.mul(pushedSpeed, 10485));
                                        if (f1 < f2) {
                                            pushed.setLateralPush(pushed.lateralPush() + force);
                                        } else {
                                            pushed.setLateralPush(pushed.lateralPush() - force);
                                        }
                                        System.out.println(new StringBuffer().append("forceF ").append(force).toString());
                                        if (hero == pusher) {
                                            a16 = pusherSpeed;
                                            a32 = postOtherSpeed;
                                        } else {
                                            a16 = postOtherSpeed;
                                            a32 = pusherSpeed;
                                        }
                                    }
                                    hero.setSpeed(a16);
                                    xfer.setSpeed(a32);

                                    // head-on: put the one behind back past the other
                                    if (!Cell.sameDirection(hero, xfer)) {
                                        if (hero.trackDistance() < xfer.trackDistance()) {
                                            xfer.setTrackDistance(hero.trackDistance() + (hero.bodyLength() + 6553));
                                            xfer.syncTrackPosition();
                                        } else {
                                            hero.setTrackDistance(xfer.trackDistance() + (xfer.bodyLength() + 6553));
                                            hero.syncTrackPosition();
                                        }
                                    }
                                } else {
                                    // side by side
                                    int steerDir = main.steerDirection();
                                    int fangle = main.lateralPos();
                                    int sangle = other.lateralPos();
                                    int ll2x = main.lateralVelocity();
                                    int ll2y = other.lateralVelocity();
                                    int valAbs = Math.abs(ll2x);
                                    int llAb = Math.abs(ll2y);
                                    int dra = Math.abs(ll2x - ll2y);

                                    Cell smaller;
                                    Cell larger;
                                    if (fangle > sangle) {
                                        smaller = other;
                                        larger = main;
                                    } else {
                                        smaller = main;
                                        larger = other;
                                    }

                                    Cell mother = null;
                                    if (steerDir < 0) mother = smaller;
                                    else if (steerDir > 0) mother = larger;

                                    int mercy;
                                    if (dra < 65536) mercy = 0;
                                    else if (dra < 131072) mercy = 1;
                                    else mercy = 2;

                                    int a16merche = mercy;
                                    int a16sndInd = mercy;

                                    if (valAbs > llAb) {
                                        a16merche--;
                                    } else if (llAb > valAbs) {
                                        a16sndInd--;
                                    }

                                    if (mother != null && engine.level() < 40 && mother.speed() > 327680 && mercy < 2) {
                                        if (main == mother) {
                                            a16merche = 2;
                                        } else {
                                            a16sndInd = 2;
                                        }
                                    }

                                    if (main.hasFlag(8388608L)) {
                                        faceTowards(main, other);
                                    } else if (other.hasFlag(8388608L)) {
                                        faceTowards(other, main);
                                    } else {
                                        int i1;
                                        int i2;
                                        if (main == smaller) {
                                            i1 = 1;
                                            i2 = 0;
                                        } else {
                                            i1 = 0;
                                            i2 = 1;
                                        }
                                        if (a16merche != -1) {
                                            main.playReaction(a16merche, i1);
                                        }
                                        if (a16sndInd != -1) {
                                            other.playReaction(a16sndInd, i2);
                                        }
                                    }

                                    reaction = mercy;

                                    Cell pl = this.playerCar;
                                    Cell nuu = main == pl ? other : main;
                                    boolean playerInvolved = (main == pl || other == pl);
                                    boolean gameChallenge = (main.isLarge() || other.isLarge());
                                    boolean playerIsCar = nuu.isLarge() && nuu.hasFlag(16777216L);

                                    if (playerInvolved && gameChallenge) {
                                        int pld = pl.speed();
                                        int push = playerIsCar ? 58982 : 45875;
                                        int player2 = main == pl ? fangle : sangle;
                                        int nuu2 = main == pl ? sangle : fangle;
                                        if (pld > 122880) {
                                            if (player2 > nuu2) dragY2 = push;
                                            else dragY2 = -push;
                                        }
                                    }

                                    int halfMain = firstSize >> 1;
                                    int halfOther = otherSize >> 1;
                                    if (fangle < sangle) {
                                        if (main == pl) {
                                            if (!playerIsCar && other.hasFlag(2199023255552L)) {
                                                separateUnits(main, fangle, halfMain, other, halfOther, true);
                                            } else {
                                                separateUnits(other, sangle, halfOther, main, halfMain, false);
                                            }
                                        } else if (other == pl) {
                                            if (!playerIsCar && main.hasFlag(2199023255552L)) {
                                                separateUnits(other, sangle, halfOther, main, halfMain, false);
                                            } else {
                                                separateUnits(main, fangle, halfMain, other, halfOther, true);
                                            }
                                        } else {
                                            int plAngle = pl.lateralPos();
                                            if (Math.abs(plAngle - fangle) < Math.abs(plAngle - sangle)) {
                                                separateUnits(main, fangle, halfMain, other, halfOther, true);
                                            } else {
                                                separateUnits(other, sangle, halfOther, main, halfMain, false);
                                            }
                                        }
                                    } else if (main == pl) {
                                        if (!playerIsCar && other.hasFlag(2199023255552L)) {
                                            separateUnits(main, fangle, halfMain, other, halfOther, false);
                                        } else {
                                            separateUnits(other, sangle, halfOther, main, halfMain, true);
                                        }
                                    } else if (other == pl) {
                                        if (playerIsCar || !main.hasFlag(2199023255552L)) {
                                            separateUnits(main, fangle, halfMain, other, halfOther, false);
                                        } else {
                                            separateUnits(other, sangle, halfOther, main, halfMain, true);
                                        }
                                    } else {
                                        int plAngle = pl.lateralPos();
                                        if (Math.abs(plAngle - fangle) < Math.abs(plAngle - sangle)) {
                                            separateUnits(main, fangle, halfMain, other, halfOther, false);
                                        } else {
                                            separateUnits(other, sangle, halfOther, main, halfMain, true);
                                        }
                                    }

                                    main.setLateralVelocity(0);
                                    other.setLateralVelocity(0);

                                    if (involvesPlayer) {
                                        if (!smashie && !slow) {
                                            if (hit.speed() > this.playerCar.maxSpeed() * 9 / 10) {
                                                hit.playReaction(16, 1);
                                                hit.setFlag(137438953472L);
                                                dragX = 2500;
                                            } else {
                                                hit.playReaction(15, collisionForward);
                                                if (hit.speed() > (this.playerCar.maxSpeed() << 3) / 10) {
                                                    dragX = 1500;
                                                    hit.setFlag(274877906944L);
                                                }
                                            }
                                        }

                                        if (hit.hasFlag(16777216L) && !smashie && !slow) {
                                            if (hit.speed() > this.playerCar.maxSpeed() * 9 / 10 && !hit.hasFlag(262144L)) {
                                                hit.playReaction(engine.level() < 50 ? 3 : 4, collisionForward);
                                                dragX = 2500;
                                                hit.setFlag(137438953472L);
                                            } else if (hit.speed() > this.playerCar.maxSpeed() * 7 / 10
                                                    && hit.health() >= hit.maxHealth() * 10 / 100
                                                    && !hit.hasFlag(262144L)) {
                                                hit.playReaction(15, collisionForward);
                                                dragX = 1500;
                                                hit.setFlag(274877906944L);
                                            } else {
                                                dragX = 1500;
                                                hit.setFlag(274877906944L);
                                                hit.playReaction(2, collisionForward);
                                            }
                                        }
                                    }
                                }

                                if (!slow) {
                                    if (Cell.sameDirection(main, other)) {
                                        other.registerHit(reaction, false);
                                        main.registerHit(reaction, false);
                                    } else {
                                        if (other.trackDistance() < main.trackDistance()) {
                                            boolean perfonly = other.hasFlag(32L);
                                            if (main == this.playerCar) {
                                                if (other.hasFlag(16777216L)) {
                                                    main.registerHit(reaction, perfonly);
                                                }
                                            } else if (!main.hasFlag(16777216L)) {
                                                main.registerHit(reaction, perfonly);
                                            } else {
                                                other.registerHit(reaction, perfonly);
                                            }
                                        } else {
                                            boolean perfonly = main.hasFlag(32L);
                                            if (other == this.playerCar) {
                                                if (main.hasFlag(16777216L)) {
                                                    other.registerHit(reaction, perfonly);
                                                }
                                            } else if (other.hasFlag(16777216L)) {
                                                main.registerHit(reaction, perfonly);
                                            } else {
                                                other.registerHit(reaction, perfonly);
                                            }
                                        }
                                    }
                                }

                                Cell target = main == playerCar ? other : main;

                                if (target != currentTarget) {
                                    if (currentTarget != null && phase < 5) {
                                        phase += 2;
                                    } else if (phase == 5) {
                                        phase = 1;
                                    }
                                    effectTimer = 5000;
                                    currentTarget = target;
                                }

                                if (!target.isWrecked()) {
                                    if (target.isRival()) {
                                        addScore(4);
                                    } else {
                                        addScore(6);
                                    }
                                }
                            }

                            if (xferTrack) {
                                a.setLastContact(b);
                                b.setLastContact(a);
                            }
                        } else if (cooldown2 <= 0) {
                            // near miss at high speed
                            boolean snd = false;
                            if (a.isPlayerControlled() && !b.checkFlag(1L) && !b.isWrecked()) {
                                if (a.speed() >= 3145728) {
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
                                        int dep;
                                        if (Cell.sameDirection(a, b)) {
                                            dep = a.speed() + b.speed();
                                        } else {
                                            dep = Math.abs(a.speed() - b.speed());
                                        }
                                        snd = dep > 3145728;
                                    }
                                }
                            }

                            if (snd) {
                                addScore(1);
                                cooldown2 = 500;
                            }
                        }
                    }
                    tries++;
                }

                int disA = 0;
                int disB = 0;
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
                            if (j >= tiles_count) {
                                j -= tiles_count;
                            }
                            if (j == i) {
                                continue outer;
                            }
                            Cell b = tiles[j];
                            if (b.hasFlag(1L)) {
                                int d2 = a.distanceTo(b);
                                int d3 = Math.abs(b.lateralDistanceTo(a));
                                if (d2 > -471859 && d2 < 3355443 && d3 < 419430) {
                                    if (a.hasFlag(12L)) {
                                        if (!b.hasFlag(12L) && !b.isPlayerControlled()) {
                                            if (b.hasFlag(2L)) {
                                                int sp = Math.abs(a.lateralDistanceTo(b));
                                                if (a.overtakeTarget() == null) {
                                                    a.setOvertakeTarget(b);
                                                    disB = sp;
                                                } else if (sp < disB) {
                                                    a.setOvertakeTarget(b);
                                                    disB = sp;
                                                }
                                            }
                                        } else if (a.followTarget() == null) {
                                            a.setFollowTarget(b);
                                            disA = d3;
                                        } else if (d3 < disA) {
                                            a.setFollowTarget(b);
                                            disA = d3;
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
                    int cmass = 0;
                    int z = 0;
                    while (cmass < 6) {
                        int j = i - (z + 1);
                        if (j < 0) {
                            j += tiles_count;
                        }
                        if (j == i) {
                            break;
                        }
                        Cell b = tiles[j];
                        if (b.hasFlag(1L)) {
                            cmass++;
                            int d2 = b.distanceTo(a);
                            int d3 = Math.abs(b.lateralDistanceTo(a));
                            if (d2 > 0 && d2 < 3355443 && d3 < 419430) {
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
}
