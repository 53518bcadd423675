package unnamed;
import javax.microedition.lcdui.Image;

final class GameScreen3 extends GameScreen {
	private static final int[] pairBuffer = new int[2];
	private static Matrix      transform  = new Matrix();
	private static int         savedCount;
	private static int         savedIndex;
	private static short[]     slopeTable;
	private static final int   SLOPE_SCALE = FixedMath.div(65536, FixedMath.mul(131, 5898240));
	private static final short[] NEAR_ROWS = {116, 116, 115, 114, 113, 111, 117, 118, 119, 120, 120, 120};
	private static final short[] FAR_ROWS  = {87, 87, 83, 79, 75, 107, 91, 95, 99, 103, 103};
	private int            horizon;
	private int[]          columnOffsets;
	private int            curvature;
	private int[]          auxOffsets;
	private Image          backdrop;
	private int            backdropScroll  = 0;
	private int            verticalScroll  = 0;
	private Sprite         driveAnimation;
	public int             status;
	private int            viewPosition    = 0;
	private int            viewSegment     = 0;
	private Sprite         effectAnimation;
	private Sprite         overlayAnimation;
	public Sprite          animation;
	public byte            flags;
	private static int     slopeFactor;
	public static int      gameMode;
	private int            bonusLevel      = 0;
	public static int      tick            = 0;
	public static int[]    bestTimes;
	private int            currentValue;
	private int[]          shakeOffsets    = {0, 0, 0};
	private Vehicle        playerCar;
	private int            rumbleTimer;
	private int            zlocal;
	public static int      cameraRange;
	public static int      cameraOffset;
	public static boolean  dirty;
	private int            phase;
	private int            messageTimer;
	private Vehicle        messageTarget;
	private Track          track;
	private int            playerTilt;
	private static int[][] corners         = new int[4][4];
	private int            distance;
	private int            finishDelay;
	private boolean        lapFlag;
	private boolean        goalFlag;
	private static final int[] WIDE_BOUNDS   = {-29491, -22937, 29491, 42598};
	private static final int[] NARROW_BOUNDS = {-22937, -16384, 22937, 16384};
	private int            shakeAmount;
	private int            spawnDelayMin   = 1200;
	private int            spawnDelayMax   = 1600;
	private int            activeFlag;
	private int            trafficFlags;
	private int            introTime;
	private int            outroTime;
	private boolean        enemyNearby;
	private static int     bestIndex;
	private static boolean[] bestFlags;
	private int            cooldown;
	public static int      selection;

	private void tryDeploy(int dt) {
		if (cooldown > 0) {
			cooldown -= dt;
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
			if (distance >= engine.getTrackLength()) {
				if (finishDelay <= 0) {
					if (distance >= engine.getTrackLength()) {
						state.queueItem(31);
						sendCommand(219, true);
					} else {
						state.queueItem(32);
						sendCommand(220, true);
					}
				}
				finishDelay -= dt;
			} else {
				updateRace(dt);
			}
		} else if (gameMode == 6) {
			updateRace(dt);
			if (distance >= engine.getTrackLength() && bonusLevel == 0) {
				setMode2(1);
			}
		} else if (gameMode == 7) {
			if (distance <= engine.getTrackLength()) {
				updateRace(dt);
				if (dirty) {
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
			Vehicle car = playerCar;
			boolean blocked = (trafficFlags & 1) != 0;
			int position = car.getPosition();
			int speed;
			int travelled = FixedMath.mul(speed = car.getSpeed(), step);
			Track carTrack;
			int segment = (carTrack = car.getTrack()).findSegment(position + 917504);
			int segmentValue = carTrack.valueAt(carTrack.indexAt(segment));
			boolean open = !enemyNearby && (segmentValue & 2) == 0;
			if (!blocked && open) {
				// slow cars count down by time, fast cars by distance covered
				if (speed < 737280) {
					introTime -= dt;
				} else {
					outroTime -= travelled;
				}
				if (introTime <= 0 || outroTime <= 0) {
					spawnActor(8, -1, segment, canvas.randomRange(-cameraRange, cameraRange));
					introTime = lookupScaled(spawnDelayMin, spawnDelayMax);
					outroTime = lookupScaledAlt(786432, 5324800);
				}
				sortByPriority();
			}
		}
		update3(dt);
		int scrollStep = FixedMath.mul(dt << 16, 65);
		if (curvature != 0 && playerCar.getSpeed() > 0) {
			scrollBackdrop(FixedMath.mul(FixedMath.mul(curvature << 12, playerCar.getSteer()), scrollStep));
		}
		curvature = computeCurvature();
		updateColumns();
		horizon = computeHorizon();
		updateAnimations(dt);
		int shakeStep = dt << 6;
		if (shakeAmount > 0) {
			shakeAmount -= shakeStep;
			shakeAmount = Math.max(0, shakeAmount);
			int amplitude = FixedMath.lerp(0, 32768, shakeAmount);
			for (int i = 0; i < 3; i++) {
				shakeOffsets[i] = engine.randomRange(-amplitude >> 14, amplitude >> 14);
			}
		}
		refreshViewport();
		if (messageTimer > 0) {
			messageTimer -= dt;
			if (messageTimer < 0) {
				messageTarget = null;
				messageTimer = 0;
				phase = 1;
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
		Track trig = track;
		viewPosition = playerCar.getPosition() - 73400;
		if (viewPosition < 0) {
			viewPosition += trig.length();
		}
		viewSegment = playerCar.getSegmentIndex();
	}

	// Scrolls the backdrop horizontally, wrapping around its width
	private void scrollBackdrop(int delta) {
		backdropScroll += delta;
		int width = backdrop.getWidth() << 16;
		while (backdropScroll < 0) {
			backdropScroll += width;
		}
		while (backdropScroll >= width) {
			backdropScroll -= width;
		}
	}

	// Builds per-column road offsets from the curvature ahead and the car's angle
	private void updateColumns() {
		int pos = this.curvature;
		int baseHeading = FixedMath.mul(FixedMath.mul(playerCar.getAngle(), slopeTable[75] << 15) + 32768, 52428) >> 16;
		int slope = slopeFactor * baseHeading;
		for (int column = 0; column < 90; column++) {
			int offset = 0;
			if (baseHeading != 0) {
				offset = FixedMath.mul((90 - column) * slope, SLOPE_SCALE) >> 16;
			}
			columnOffsets[column] = (pos >> 4) + offset;
			pos = (pos >> 1) + (pos >> 2) + (pos >> 3);
		}
	}

	// Sums the curvature of the track stretch ahead of the view position
	private int computeCurvature() {
		Track path = this.track;
		int sum = 0;
		int remaining = 917504;
		int position = this.viewPosition;
		int segment = this.viewSegment;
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
		if ((!playerCar.isHolding() || playerCar.getSpeed() != 0) && (playerCar.isAccelerating() || playerCar.getSpeed() > 0)) {
			driveAnimation.update(dt);
		}
		if (effectAnimation.isActive()) {
			effectAnimation.update(dt);
		}
		if (overlayAnimation.isActive()) {
			overlayAnimation.update(dt);
		}
	}

	// Computes the vehicle's tilted, axis-aligned box, then rotates it to the heading and stores its corners
	private void computeFootprint(Vehicle vehicle, Quad quad) {
		int heading = FixedMath.atan2(vehicle.getDirX(), vehicle.getDirY());
		int[] bounds;
		if (vehicle.hasFlag(1L)) {
			bounds = engine.getBounds(vehicle.getModelId());
		} else {
			int type = vehicle.getType();
			int[] box = new int[4];
			switch (type) {
				case 30:
				case 31:
					box[0] = WIDE_BOUNDS[0];
					box[1] = WIDE_BOUNDS[1];
					box[2] = WIDE_BOUNDS[2];
					box[3] = WIDE_BOUNDS[3];
					break;
				default:
					box[0] = NARROW_BOUNDS[0];
					box[1] = NARROW_BOUNDS[1];
					box[2] = NARROW_BOUNDS[2];
					box[3] = NARROW_BOUNDS[3];
					break;
			}
			bounds = box;
		}
		int[][] box = corners;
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
			tilt = playerTilt + vehicle.getTiltOffset();
		} else {
			tilt = vehicle.getBank() + vehicle.getTiltOffset();
			if (vehicle.hasFlag(16L)) {
				tilt -= FixedMath.baseAngle(0);
			}
		}
		int scaleX = 65536;
		if (Math.abs(tilt) > 6553) {
			scaleX = 55705;
		}
		Matrix matrix = transform;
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
		if (shakeAmount > 0) {
			return;
		}
		shakeAmount = 32768;
	}

	public final void handleMessage(int type, MessageReader reader) {
		switch (type) {
			case 3:
				{
					int id = MessageReader.nextId();
					int first = MessageReader.nextByte();
					MessageReader.nextByte();
					int second = MessageReader.nextByte();
					int kind = MessageReader.nextByte();
					int value = MessageReader.nextValue();
					switch (kind) {
						case 0:
							engine.spawnStatic(id, first, second, 266272, false);
							return;
						case 1:
							engine.spawnStatic(id, first, second, 266272, true);
							return;
						case 2:
							engine.spawnTimed(id, first, second, value, false);
							return;
						case 3:
							engine.spawnTimed(id, first, second, value, true);
							return;
						case 4:
							engine.spawnDefault(id, first, second, 266272);
							break;
						default:
							break;
					}
					return;
				}
			case 4:
				{
					int id = MessageReader.nextByte();
					engine.setObjectState(id, 5);
					break;
				}
			default:
				break;
		}
	}
}
