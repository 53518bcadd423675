package unnamed;

final class GameScreen3 extends GameScreen {

    public int offsetX;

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
        int center = steerAmount();
        int gridHeight = this.gridHeight;

        int invSteer = FixedMath.mul(65536 - steerAmt, engine.getEasingValue());
        int h2 = Math.min(FixedMath.mul(this.gridHeight, invSteer), gridHeight);
        int rangeY = Math.max(h2 << 4, 16384);
        int halfRange = rangeY << 1;
        if (halfRange > (gridHeight << 3))
            halfRange = gridHeight << 3;

        isPaused = false;

        int dir = playerCar.getTrackPosition() - animTimer;
        animTimer = playerCar.getTrackPosition();
        if (dir > 0) {
            int delta = FixedMath.mul(center, FixedMath.div(dir, 87381));
            if (isFlagSet(1) || isFlagSet(2))
                delta >>= 3;
            offX += delta;
            camY += delta;
            if (offX < -halfRange + center) offX = -halfRange + center;
            if (offX > halfRange + center) offX = halfRange + center;
        }

        boolean playerMoving = !(!playerCar.hasFlag(1024L) || playerCar.getSpeed() > 0);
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
        int pedTurn = ped.getLateralOffset();
        if (pedTurn >= hudX || pedTurn <= -hudX) {
            if (pedTurn >= hudX) {
                flashHint(hudX + 16384);
                dragY2 = -6553;
            } else {
                flashHint(-(hudX + 16384));
                dragY2 = 6553;
            }
            offX += FixedMath.mul(-offX, invSteer);
            int bleedPut = FixedMath.mul(ped.getSpeed(), 64225);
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
        int cur = ped2.getLateralOffset();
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

        int maxDeg = hudX;
        if (newDeg < -maxDeg)
            newDeg = -maxDeg;
        else if (newDeg > maxDeg)
            newDeg = maxDeg;

        ped2.setLateralVelocity(FixedMath.div(newDeg - cur, dtq2));
        scrollBackdrop(ped2.getLateralVelocity());

        ped2.setLateralOffset(newDeg);
        boolean offRoad = (newDeg < -tickA || newDeg > tickA) && tickC != 0;
        if (offRoad) {
            ped2.setFlag(2048L);
            if (cellCount > 0 && !redrawNeeded) {
                for (int k = 0; k < 8; k++) {
                    Cell cell = menuCells[k];
                    if (cell != null && cell.getRelativeDistance() > 0) {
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
                    int lv = lastCell.getRelativeDistance();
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
                            boostSprite.setActive(true);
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

        if (playerCar.isNitroOn() && !locked && messageTimer > 0) {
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
            boostCharge -= FixedMath.mul(engine.getSizeStep(), dtq3);
            holdPiece = 0;
            if (boostCharge < 0) {
                boostCharge = 0;
                playerCar.setNitro(false);
            }
        }

        int steer3 = playerCar.speedRatio();
        boolean key1 = playerCar.isNitroOn();
        boolean key2 = key1 && steer3 > 39321;
        if (key1 && !buttonFire.isActive()) {
            buttonFire.setActive(true);
        } else if (!key1 && buttonFire.isActive()) {
            buttonFire.update(dt);
            if (!buttonFire.isActive())
                buttonFire.setActive(false);
        } else if (key1 && playerCar.isNitroBurst()) {
            buttonFire.update(dt);
            if (!buttonFire.isActive() && carVariant == 0)
                carVariant++;
        }

        if (key2 && !brakeSprite.isActive()) {
            brakeSprite.setActive(true);
        } else if (!key2 && brakeSprite.isActive()) {
            brakeSprite.setActive(false);
        } else if (key2) {
            brakeSprite.update(dt);
        }

        // skid indicators
        Cell car2 = playerCar;
        int speed = car2.getSteer();
        int deg = car2.getLateralOffset();

        boolean noCtrlR = false, focusL = false, noCtrlL = false, focusR = false;

        if (!car2.isCrashed() && !car2.isSpinning()) {
            if (deg >= -tickA && deg <= tickA) {
                if (car2.isBraking() && !car2.isAccelerating() && car2.speedRatio() < 13107) {
                    noCtrlL = true;
                    focusR = true;
                } else if (isPaused) {
                    noCtrlL = true;
                    focusR = true;
                } else if (speed != 0 && car2.getSpeed() > 368640) {
                    if (speed > 1 && isFlagSet(1)) {
                        focusR = true;
                    } else if (speed < -1 && isFlagSet(2)) {
                        noCtrlL = true;
                    }
                }
            } else {
                if (car2.getSpeed() > 122880) {
                    if (deg < -tickA) {
                        int over = -tickA - deg;
                        noCtrlR = true;
                        if (over > 19660) focusL = true;
                    } else {
                        int over = deg - tickA;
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
        if (turningL && !buttonLeft.isActive()) buttonLeft.setActive(true);
        if (turningR && !turningL && !buttonDown.isActive()) buttonDown.setActive(true);
        if (!turningL && buttonLeft.isActive()) buttonLeft.setActive(false);
        if ((!turningR || turningL) && buttonDown.isActive()) buttonDown.setActive(false);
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

        int vol = car.getSpeed();
        if (vol > car.getTopSpeed()) {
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
        if (actorsByRank != null && !playerCar.hasFinished())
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
                                        computeFootprint(f, touchStart);
                                        computeFootprint(g, touchEnd);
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
                                int contactId = b.kind;
                                xferTrack = a.isPlayerControlled()
                                        || (a.hasFlag(1L) && !a.isPlayerControlled() && contactId != 31 && contactId != 30);
                                if (xferTrack) {
                                    Cell me = b;
                                    Cell crash = a;

                                    crash.setColliding(true);
                                    me.setColliding(true);

                                    int hardness = engine.obstacleHardness(me.kind);
                                    int keep = 0x10000 - hardness;
                                    int reward = hardness > 0 ? 72089 : 0;
                                    Cell pl = playerCar;
                                    if (crash == pl) {
                                        startShake();
                                    }
                                    int energy = crash.getSpeed();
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

                                    flashHint((crash.getLateralOffset() + me.getLateralOffset()) >> 1);
                                }
                            } else {
                                // another actor
                                Cell other = b;
                                Cell main = a;
                                Cell playerCar = this.playerCar;

                                boolean slow = (main.isRival() || other.isRival());

                                int firstSize = main.width();
                                int firstRadius = main.bodyLength();
                                int firstAngle = main.getLateralOffset();
                                int otherSize = other.width();
                                int otherRadius = other.bodyLength();
                                int otherAngle = other.getLateralOffset();
                                int tt = trackPath.length();

                                int diffXUnorm = other.getLateralOffset() - main.getLateralOffset();
                                int diffYUnorm = other.getTrackPosition() - main.getTrackPosition();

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

                                if ((main.isPlayerControlled() || other.isPlayerControlled()) && !buttonUp.isActive()) {
                                    flagX = main.getScreenX() + other.getScreenX() >> 1;
                                    if (main.isPlayerControlled()) {
                                        flagVisible = true;
                                        flagY = other.getScreenY();
                                    } else if (other.isPlayerControlled()) {
                                        flagVisible = false;
                                        flagY = other.getScreenY() - 12;
                                    }
                                    buttonUp.setAnimation(74, 16);
                                    buttonUp.setActive(true);
                                }

                                int reaction;
                                if (Math.abs(diffXUnorm) < firstSize + otherSize >> 1
                                        && Math.abs(diffYUnorm) > firstRadius + otherRadius >> 1) {
                                    // hit from behind or head-on
                                    Cell aa = main;
                                    Cell bb = other;

                                    int mainAngle = aa.getLateralOffset();
                                    int bbAngle = bb.getLateralOffset();
                                    int mainInd;
                                    int bbInd;
                                    int facing;
                                    int bbFacing;

                                    if (Cell.sameDirection(aa, bb)) {
                                        mainInd = 6;
                                        if (engine.getRankValue() < 40) {
                                            bbInd = 5;
                                        } else {
                                            bbInd = 6;
                                        }
                                        facing = (bbAngle > mainAngle) ? 1 : 0;
                                        bbFacing = facing;
                                        if (aa.hasFlag(2L) && bb.getSpeed() > bb.getMaxSpeed() >> 2) {
                                            mainInd = 18;
                                        }
                                        if (bb.hasFlag(2L) && aa.getSpeed() > aa.getMaxSpeed() >> 2) {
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
                                    int hl = hero.getSpeed();
                                    int monster = xfer.getSpeed();
                                    Cell playerCar3 = this.playerCar;

                                    if (hero == playerCar3)
                                        startShake();

                                    int a16;
                                    int a32;

                                    if (!hero.hasFlag(2199023255552L) && !xfer.hasFlag(2199023255552L)) {
                                        if (!hero.hasFlag(8388608L) && !xfer.hasFlag(8388608L)) {
                                            if (Cell.sameDirection(hero, xfer)) {
                                                a16 = FixedMath.mul(hl, 6553);
                                                a32 = -FixedMath.mul(hl, 65536);
                                            } else {
                                                if (hero == playerCar3) {
                                                    startShake();
                                                }
                                                a16 = Math.max(0, FixedMath.mul(monster, 58982));
                                                a32 = monster + Math.max(0, FixedMath.mul(hl, 3276));
                                                if (xfer != playerCar3) {
                                                    int f1 = hero.getLateralOffset();
                                                    int f2 = xfer.getLateralOffset();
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
                                            int f1 = pusher.getLateralOffset();
                                            int f2 = pushed.getLateralOffset();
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
                                        int f1 = pusher.getLateralOffset();
                                        int f2 = pushed.getLateralOffset();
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
                                        if (hero.getTrackPosition() < xfer.getTrackPosition()) {
                                            xfer.setTrackPosition(hero.getTrackPosition() + (hero.bodyLength() + 6553));
                                            xfer.syncTrackPosition();
                                        } else {
                                            hero.setTrackPosition(xfer.getTrackPosition() + (xfer.bodyLength() + 6553));
                                            hero.syncTrackPosition();
                                        }
                                    }
                                } else {
                                    // side by side
                                    int steerDir = main.getSteer();
                                    int fangle = main.getLateralOffset();
                                    int sangle = other.getLateralOffset();
                                    int ll2x = main.getLateralVelocity();
                                    int ll2y = other.getLateralVelocity();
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

                                    if (mother != null && engine.getRankValue() < 40 && mother.getSpeed() > 327680 && mercy < 2) {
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
                                        int pld = pl.getSpeed();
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
                                            int plAngle = pl.getLateralOffset();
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
                                        int plAngle = pl.getLateralOffset();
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
                                            if (hit.getSpeed() > this.playerCar.getMaxSpeed() * 9 / 10) {
                                                hit.playReaction(16, 1);
                                                hit.setFlag(137438953472L);
                                                dragX = 2500;
                                            } else {
                                                hit.playReaction(15, collisionForward);
                                                if (hit.getSpeed() > (this.playerCar.getMaxSpeed() << 3) / 10) {
                                                    dragX = 1500;
                                                    hit.setFlag(274877906944L);
                                                }
                                            }
                                        }

                                        if (hit.hasFlag(16777216L) && !smashie && !slow) {
                                            if (hit.getSpeed() > this.playerCar.getMaxSpeed() * 9 / 10 && !hit.hasFlag(262144L)) {
                                                hit.playReaction(engine.getRankValue() < 50 ? 3 : 4, collisionForward);
                                                dragX = 2500;
                                                hit.setFlag(137438953472L);
                                            } else if (hit.getSpeed() > this.playerCar.getMaxSpeed() * 7 / 10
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
                                        if (other.getTrackPosition() < main.getTrackPosition()) {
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
                                    if (currentTarget != null && stagePhase < 5) {
                                        stagePhase += 2;
                                    } else if (stagePhase == 5) {
                                        stagePhase = 1;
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
                                        int dep;
                                        if (!Cell.sameDirection(a, b)) {
                                            dep = a.getSpeed() + b.getSpeed();
                                        } else {
                                            dep = Math.abs(a.getSpeed() - b.getSpeed());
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
