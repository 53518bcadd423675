package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen3 extends GameScreen {
	private int            rumbleTimer;
	private int            zlocal;
	private int            finishDelay;
	private boolean        lapFlag;
	private boolean        goalFlag;
	public static int      selection;

	private void tryDeploy(int dt) {
		if (cooldown2 > 0) {
			cooldown2 -= dt;
		}
		if (playerCar.getDirection() == 0) {
			if (zlocal < 0) {
				zlocal = 0;
			}
			zlocal += dt;
		} else {
			if (zlocal > 0) {
				zlocal = 0;
			}
			zlocal -= dt;
		}
		if (gameMode == 1) {
			boolean anyFlag = false;
			for (int i = 0; i < bestFlags.length; i++) {
				if (bestFlags[i]) {
					anyFlag = true;
					break;
				}
			}
			if (anyFlag && getPlayTime() != bestIndex) {
				bestIndex = getPlayTime();
				bestTimes[0] -= 5;
				for (int i = 1; i < bestTimes.length; i++) {
					if (!bestFlags[i - 1]) {
						bestTimes[i] -= 5;
					}
				}
			}
		}
		if (state.current != 30) {
			return;
		}
		if (gameMode == 3) {
			if (distance >= engine.getCap()) {
				if (finishDelay <= 0) {
					if (distance >= engine.getCap()) {
						state.queueItem(31);
						showText(219, true);
					} else {
						state.queueItem(32);
						showText(220, true);
					}
				}
				finishDelay -= dt;
			} else {
				deployPursuer(dt);
			}
		} else if (gameMode == 6) {
			deployPursuer(dt);
			if (distance >= engine.getCap() && currentState == 0) {
				applyState(1);
			}
		} else if (gameMode == 7) {
			if (distance <= engine.getCap()) {
				deployPursuer(dt);
				if (cellsActive) {
					GameCanvas.getInstance().randomRange(-13127, 13127);
					GameCanvas.getInstance().randomRange(-13127, 13127);
					rumbleTimer -= dt;
					if (playerCar.getSpeed() < 40960 && rumbleTimer < 0) {
						playerCar.triggerEffect(15);
						rumbleTimer = 400;
					}
				}
			}
		} else if (gameMode == 2) {
			currentValue -= dt;
		}
		if (activeFlag != 0) {
			int step = dt << 6;
			GameCanvas canvas = engine;
			Cell car = playerCar;
			boolean blocked = (bonusLevel & 1) != 0;
			int position = car.getTrackPosition();
			int speed;
			int travelled = FixedMath.mul(speed = car.getSpeed(), step);
			TrackPath carTrack;
			int segment = (carTrack = car.getTrack()).findSegment(position + 917504);
			int segmentValue = carTrack.valueAt(carTrack.indexAt(segment));
			boolean open = !enemyNearby && (segmentValue & 2) == 0;
			if (!blocked && open) {
				// slow cars count down by time, fast cars by distance covered
				if (speed < 737280) {
					introTicks -= dt;
				} else {
					outroTicks -= travelled;
				}
				if (introTicks <= 0 || outroTicks <= 0) {
					spawnActor(8, -1, position + 917504, canvas.randomRange(-tickB, tickB));
					introTicks = lookupScaled(hiThreshold, loThreshold);
					outroTicks = lookupScaledAlt(786432, 5324800);
				}
				sortByPriority();
			}
		}
		update3(dt);
		int scrollStep = FixedMath.mul(dt << 16, 65);
		if (accumulator != 0 && playerCar.getSpeed() > 0) {
			scrollBackdrop(FixedMath.mul(FixedMath.mul(accumulator << 12, playerCar.getSteer()), scrollStep));
		}
		accumulator = computeCurvature();
		updateColumns();
		cursorY = interpolateCumulative();
		updateAnimations(dt);
		int shakeStep = dt << 6;
		if (frameSkip > 0) {
			frameSkip -= shakeStep;
			frameSkip = Math.max(0, frameSkip);
			int amplitude = FixedMath.lerp(0, 32768, frameSkip);
			for (int i = 0; i < 3; i++) {
				cameraPos[i] = engine.randomRange(-amplitude >> 14, amplitude >> 14);
			}
		}
		refreshViewport();
		if (effectTimer > 0) {
			effectTimer -= dt;
			if (effectTimer < 0) {
				currentTarget = null;
				effectTimer = 0;
				stagePhase = 1;
			}
		}
	}

	private void setModeFlag(boolean value) {
		switch (gameMode) {
			case 4:
				this.lapFlag = value;
				return;
			case 5:
				goalFlag = value;
				break;
			default:
				break;
		}
	}

	private void updateTrackPosition() {
		TrackPath trig = trackPath;
		moveCounter = playerCar.getTrackPosition() - 73400;
		if (moveCounter < 0) {
			moveCounter += trig.length();
		}
		dropCounter = playerCar.getSegmentIndex();
	}

	// Scrolls the backdrop horizontally, wrapping around its width
	private void scrollBackdrop(int delta) {
		bonusCount += delta;
		int width = backgroundImage.getWidth() << 16;
		while (bonusCount < 0) {
			bonusCount += width;
		}
		while (bonusCount >= width) {
			bonusCount -= width;
		}
	}

	// Builds per-column road offsets from the curvature ahead and the car's angle
	private void updateColumns() {
		int pos = this.accumulator;
		int baseHeading = FixedMath.mul(FixedMath.mul(playerCar.getLateralOffset(), profileA[75] << 15) + 32768, 52428) >> 16;
		int slope = baseStep * baseHeading;
		for (int column = 0; column < 90; column++) {
			int offset = 0;
			if (baseHeading != 0) {
				offset = FixedMath.mul((90 - column) * slope, scaleFactor) >> 16;
			}
			columnHeights[column] = (pos >> 4) + offset;
			pos = (pos >> 1) + (pos >> 2) + (pos >> 3);
		}
	}

	// Sums the curvature of the track stretch ahead of the view position
	private int computeCurvature() {
		TrackPath path = this.trackPath;
		int sum = 0;
		int remaining = 917504;
		int position = this.moveCounter;
		int segment = this.dropCounter;
		int count = path.segmentCount();
		int gap;
		if ((gap = path.segmentStart(segment + 1) - position) < 0) {
			gap += path.length();
		}
		while (gap < remaining) {
			int length;
			if ((length = path.segmentStart(segment + 1) - position) < 0) {
				length += path.length();
			}
			int curve = path.curveAt(segment);
			remaining -= length;
			sum += curve * (length >> 11);
			position += length;
			if (++segment > count) {
				segment -= count;
				position -= path.length();
			}
			if ((gap = path.segmentStart(segment + 1) - position) < 0) {
				gap += path.length();
			}
		}
		return sum + path.curveAt(segment) * (remaining >> 11);
	}

	private void updateAnimations(int dt) {
		if ((!playerCar.isBraking() || playerCar.getSpeed() != 0) && (playerCar.isAccelerating() || playerCar.getSpeed() > 0)) {
			carSprite.update(dt);
		}
		if (buttonUp.isActive()) {
			buttonUp.update(dt);
		}
		if (buttonPanelC.isActive()) {
			buttonPanelC.update(dt);
		}
	}

	// Computes the vehicle's tilted, axis-aligned box, then rotates it to the heading and stores its corners
	private void computeFootprint(Cell vehicle, Vector2 quad) {
		int heading = FixedMath.atan2(vehicle.getDirX(), vehicle.getDirY());
		int[] bounds;
		if (vehicle.hasFlag(1L)) {
			bounds = engine.getPointTable(vehicle.getModelId());
		} else {
			int type = vehicle.kind;
			int[] box = new int[4];
			switch (type) {
				case 30:
				case 31:
					box[0] = colorDeltas[0];
					box[1] = colorDeltas[1];
					box[2] = colorDeltas[2];
					box[3] = colorDeltas[3];
					break;
				default:
					box[0] = colorShifts[0];
					box[1] = colorShifts[1];
					box[2] = colorShifts[2];
					box[3] = colorShifts[3];
					break;
			}
			bounds = box;
		}
		int[][] box = matrix;
		box[0][0] = bounds[0];
		box[0][1] = 0;
		box[0][2] = bounds[3];
		box[0][3] = 65536;
		box[1][0] = bounds[2];
		box[1][1] = 0;
		box[1][2] = bounds[3];
		box[1][3] = 65536;
		box[2][0] = bounds[2];
		box[2][1] = 0;
		box[2][2] = bounds[1];
		box[2][3] = 65536;
		box[3][0] = bounds[0];
		box[3][1] = 0;
		box[3][2] = bounds[1];
		box[3][3] = 65536;
		int tilt;
		if (vehicle == playerCar) {
			tilt = dragY + vehicle.getTiltOffset();
		} else {
			tilt = vehicle.getBank() + vehicle.getTiltOffset();
			if (vehicle.hasFlag(16L)) {
				tilt -= FixedMath.acos(0);
			}
		}
		int scaleX = 65536;
		if (Math.abs(tilt) > 6553) {
			scaleX = 55705;
		}
		Matrix matrix = mainScreenLock;
		matrix.identity();
		GameCanvas.scale(matrix, scaleX, 65536, 65536);
		GameCanvas.rotate(matrix, FixedMath.toRotation(tilt), 65536);
		for (byte corner = 0; corner < 4; corner++) {
			GameCanvas.transform(matrix, box[corner]);
		}
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int i = 0; i < 4; i++) {
			if (box[i][0] < minX) {
				minX = box[i][0];
			}
			if (box[i][0] > maxX) {
				maxX = box[i][0];
			}
			if (box[i][2] < minZ) {
				minZ = box[i][2];
			}
			if (box[i][2] > maxZ) {
				maxZ = box[i][2];
			}
		}
		box[0][0] = minX;
		box[0][1] = 0;
		box[0][2] = maxZ;
		box[0][3] = 65536;
		box[1][0] = maxX;
		box[1][1] = 0;
		box[1][2] = maxZ;
		box[1][3] = 65536;
		box[2][0] = maxX;
		box[2][1] = 0;
		box[2][2] = minZ;
		box[2][3] = 65536;
		box[3][0] = minX;
		box[3][1] = 0;
		box[3][2] = minZ;
		box[3][3] = 65536;
		matrix.identity();
		GameCanvas.translate(matrix, vehicle.getX(), vehicle.getY());
		GameCanvas.rotate(matrix, FixedMath.toRotation(heading), 65536);
		for (byte corner = 0; corner < 4; corner++) {
			GameCanvas.transform(matrix, box[corner]);
			quad.setCorner(corner, box[corner]);
		}
	}

	private void startShake() {
		if (frameSkip > 0) {
			return;
		}
		frameSkip = 32768;
	}

	public final void handleMessage(int type, Effects player) {
		switch (type) {
			case 3:
				{
					int id = Effects.readShort();
					int first = Effects.readByte();
					Effects.readByte();
					int second = Effects.readByte();
					int kind = Effects.readByte();
					int value = Effects.readInt();
					switch (kind) {
						case 0:
							engine.startSlideBack(id, first, second, 266272, false);
							return;
						case 1:
							engine.startSlideBack(id, first, second, 266272, true);
							return;
						case 2:
							engine.startSlide(id, first, second, value, false);
							return;
						case 3:
							engine.startSlide(id, first, second, value, true);
							return;
						case 4:
							engine.startSlideForced(id, first, second, 266272);
							break;
						default:
							break;
					}
					return;
				}
			case 4:
				{
					int id = Effects.readByte();
					engine.setSliderState(id, 5);
					break;
				}
			default:
				break;
		}
	}
}
