package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen3 extends GameScreen {

    private byte computeSteerDirection() {

        int mode = gameMode;
        int rank, result, count;
        {
            rank = playerCar.getRacePosition();
            result = -1;
            if (playerCar.isWrecked()) {

                result = -1;
            } else {
                switch (mode) {
                    case 0:
                        result = rank == 0 ? 3 : rank == 1 ? 2 : rank == 2 ? 1 : -1;
                        break;
                    case 1:
                        count = 0;
                        rank = bestTimes[0];
                        for (int i = 1; i < bestTimes.length; i++) {
                            if (rank >= bestTimes[i]) {
                                count++;
                            }
                        }
                        switch (count) {
                            case 0:
                                result = -1;
                                break;
                            case 1:
                                result = 1;
                                break;
                            case 2:
                                result = 2;
                                break;
                            case 3:
                                result = 3;
                                break;
                        }
                        break;
                    case 2:
                        if (collected[(collected.length - 1)]) {
                            result = 3;
                        } else {
                            result = -1;
                        }
                        break;
                    case 3:
                        result = distance >= engine.getCap() ? 3 : -1;
                        break;
                    case 4:
                    case 5:
                        if (lapFlag && goalFlag) {
                            result = 3;
                        } else {
                            result = -1;
                            if (!lapFlag && !goalFlag) {
                                result = -1;
                            }
                        }
                        break;
                    case 6:
                        if (confirmed) {
                            result = 3;
                        } else {
                            result = -1;
                        }
                        break;
                    case 7:
                        result = 3;
                        break;
                    default:
                        result = -1;
                        break;
                }
            }
        }
        if (engine.isCompleted(4)) {
            return 3;
        }
        if (engine.isCompleted(5)) {
            return 2;
        }
        if (engine.isCompleted(6)) {
            return 1;
        }

        if (engine.isCompleted(3)) {
            return -1;
        }
        return (byte) result;
    }

    public final void applyBoost() {
        addScore(3);
    }

    public final void addScore(int kind) {
        int amount = 0;
        switch (kind) {
            case 1:
                amount = 655360;
                break;
            case 2:
                amount = 327680;
                ++hitCount;
                break;
            case 3:
                amount = 1310720;
                break;
            case 4:
                if (!playerCar.isNitroOn()) {
                    amount = 655360;
                }
                break;
            case 5:
                amount = 3276800;
        }

        if (amount != 0) {
            amount += boostCharge;
            if (amount > 6553600) {
                amount = 6553600;
            }

            if (amount != boostCharge) {
                cooldownTimer = 1000;
                boostCharge = amount;
            }
        }

    }

    private static void drawSlice(Graphics graphics, Image image, int row, int y, int phase, int x, int wrap, int position, int[] offsets) {
        int mirrorPhase = position + phase;
        if (mirrorPhase > wrap) {
            mirrorPhase -= wrap;
        }

        x += offsets[row];
        phase = 0;
        int width;
        if ((mirrorPhase >> 15 & 1) == 0) {
            x -= profileB[row];
            width = profileA[row];
        } else {
            phase = profileA[89 - row] >> 1;
            x -= profileB[row];
            width = profileA[row];
            row = 89 - row;
        }

        // Left half as is, right half mirrored.
        if (width > 0) {
            graphics.drawRegion(image, phase, row, width / 2, 1, 0, x, y, 20);
            graphics.drawRegion(image, phase, row, width / 2, 1, 2, x + width / 2, y, 20);
        }

    }

    private void updateRing(int row, int screenY, int screenX, int nearDistance, int farDistance, int scale, int startPosition, int[] offs) {
        int start = comboTimer;
        int index = start;
        Cell[] tiles = activeTiles;
        int width = profileA[row] << 15;
        int offset = offs[row];
        int dist = distanceAhead(startPosition, tiles[start].getTrackPosition());
        if (dist < bestDistance[0]) {
            while (dist > nearDistance && dist <= farDistance) {
                Cell ringCell;
                if ((ringCell = tiles[index]).isActive()) {
                    ringCell.setScreenX(screenX + (FixedMath.mul(
                            FixedMath.mul(ringCell.getLateralOffset(), width), 52428) >> 16)
                            + offset);
                    ringCell.setScreenY(screenY);
                    ringCell.setDepth(dist);
                    ringCell.setClipOffset(scale);
                }
                if (--index < 0) {
                    index += tiles.length;
                }
                if (start == index) {
                    break;
                }
                dist = distanceAhead(startPosition, tiles[index].getTrackPosition());
            }
        }
        comboTimer = index;

    }

    public final int getRowIndex(int index) {
        short[] table = frameSetB;
        switch (engine.getKindOf(engine.getCursor())) {
            case 0:
                table = frameSetB;
                break;
            case 1:
                table = frameSetC;
                break;
            case 2:
                table = frameSetE;
                break;
            case 3:
                table = frameSetD;
                break;
            default:
                break;
        }
        return table[index];
    }

    /**
     * Maps a lateral value to a category from 0 to 10, moving at most halfway from the previous category.
     */
    private int classifyLateral(int segmentLen) {

        if ((steerAmount() != 0) && !isFlagSet(2) && !isFlagSet(1)) {
            segmentLen = 0;
        }
        int category;
        if (segmentLen < -farBound) {
            category = 1;
        } else if (segmentLen < -gridRight) {
            category = 2;
        } else if (segmentLen < -gridTop) {
            category = 3;
        } else if (segmentLen < -gridLeft) {
            category = 4;
        } else if (segmentLen <= gridLeft) {
            category = 5;
            if (playerCar.hasFlag(2048L)) {
                if ((playerCar.getLateralOffset() < 0) && (isFlagSet(2))) {
                    category = 6;
                }
                if ((playerCar.getLateralOffset() > 0) && (isFlagSet(1))) {
                    category = 4;
                }
            }
        } else if (segmentLen <= gridTop) {
            category = 6;
        } else if (segmentLen <= gridRight) {
            category = 7;
        } else if (segmentLen <= farBound) {
            category = 8;
        } else {
            category = 9;
        }

        if (isPaused) {
            if (segmentLen < 0) {
                category = 0;
            } else {
                category = 10;
            }
        }

        // Jumps of more than one step are averaged with the previous category.
        if (Math.abs(category - curveCategory) > 1) {
            category = (category + this.curveCategory) >> 1;
        }
        return category;
    }

    /**
     * Maps a value to a category by fixed thresholds; cells with flag 1 use a finer scale.
     */
    private static int classifyCurvature(int value, Cell cell) {
        byte step = 0;
        if (!cell.hasFlag(1L)) {
            step = 0;

            while (true) {
                switch (step) {
                    case 0:
                        if (value <= 734003) {
                            step = 1;
                            continue;
                        }

                        return 0;
                    case 1:
                        if (value <= 614727) {
                            step = 2;
                            continue;
                        }

                        return 1;
                    case 2:
                        if (value <= 486277) {
                            step = 3;
                            continue;
                        }

                        return 2;
                    case 3:
                        if (value <= 348651) {
                            step = 4;
                            continue;
                        }

                        return 3;
                    case 4:
                        if (value <= 247726) {
                            step = 5;
                            continue;
                        }

                        return 4;
                    case 5:
                        if (value <= 165150) {
                            step = 6;
                            continue;
                        }

                        return 5;
                    case 6:
                        if (value <= 73400) {
                            return 7;
                        }

                        return 6;
                }
            }
        } else {
            step = 0;

            while (true) {
                switch (step) {
                    case 0:
                        if (value <= 816578) {
                            step = 1;
                            continue;
                        }

                        return 0;
                    case 1:
                        if (value <= 651427) {
                            step = 2;
                            continue;
                        }

                        return 1;
                    case 2:
                        if (value <= 504627) {
                            step = 3;
                            continue;
                        }

                        return 2;
                    case 3:
                        if (value <= 376176) {
                            step = 4;
                            continue;
                        }

                        return 3;
                    case 4:
                        if (value <= 284426) {
                            step = 5;
                            continue;
                        }

                        return 4;
                    case 5:
                        if (value <= 201850) {
                            step = 6;
                            continue;
                        }

                        return 5;
                    case 6:
                        if (value <= 128450) {
                            step = 7;
                            continue;
                        }

                        return 6;
                    case 7:
                        if (value <= 91750) {
                            step = 8;
                            continue;
                        }

                        return 7;
                    case 8:
                        if (value <= 68812) {
                            step = 9;
                            continue;
                        }

                        return 8;
                    case 9:
                        if (value <= 55050) {
                            step = 10;
                            continue;
                        }

                        return 9;
                    case 10:
                        if (value <= 36700) {
                            step = 11;
                            continue;
                        }

                        return 10;
                    case 11:
                        if (value <= 27525) {
                            return 12;
                        }

                        return 11;
                }
            }
        }
    }

    private int interpolateCumulative() {

        TrackPath map = trackPath;
        int position = playerCar.getTrackPosition();
        int segment = map.findSegment(position);
        int[] values = commandQueue;
        int next = segment + 1;
        int nextStart;
        if (next == map.segmentCount()) {
            nextStart = map.length();
        } else {
            nextStart = map.segmentStart(next);
        }
        int remaining = nextStart - position;

        // Blend towards the next segment's value over the last 7.0 units of the segment.
        if (remaining
                <= 458752) {
            int delta;
            if (segment == map.segmentCount() - 1) {
                delta = values[0] - values[segment];
            } else {
                delta = values[next] - values[segment];
            }

            int blend = FixedMath.mul(delta, FixedMath.div(458752 - remaining, 458752));
            return values[segment] + blend;
        } else {
            return values[segment];
        }
    }

    private int distanceAhead(int from, int to) {
        int diff;
        int result = (diff = to - from) < 0 ? diff + trackPath.length() : diff;
        return result;
    }

}
