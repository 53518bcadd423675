package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One thing on the road of a race (GameScreen3 keeps 30 of them and reuses them): the player's car, the
 * opponents, the traffic, the police, items to collect, barriers and the police's stingers.
 * All numbers are 16.16 fixed point: positions along the track and speeds (units per second) in track units,
 * lateral offsets in road units (0 the centre line, LookupTables.layout[0] the edge of the tarmac,
 * layout[0] + layout[2] the barrier), angles in radians.
 * The race (GameScreen3) moves the player sideways itself (updateRace) and runs the collisions; the
 * Cell drives everything else: speed, gears, nitro, laps and time, the AI, reactions to hits and damage.
 */
final class Cell {

	// flags (hasFlag / setFlag / clearFlag); the type bits come from GameCanvas.actorFlags(kind)
	static final long CAR = 1L;
	static final long TRAFFIC = 2L;
	static final long POLICE = 4L;
	static final long RACER = 8L;
	static final long OBJECT = 16L;
	static final long HEAVY = 32L;
	static final long AGGRESSIVE = 128L;
	static final long KNOCKED_OUT = 1024L;
	static final long OFF_ROAD = 2048L;
	static final long SPIN_PROOF = 1L << 18;
	static final long RAMMER = 1L << 23;
	static final long DAMAGEABLE = 1L << 24;
	static final long ON_MAP = 1L << 27;
	static final long GHOST = 1L << 29;
	/**
	 * Bit 31 as a long: 1L << 31 stays positive, where the int 1 << 31 would be negative and
	 * spread into the upper bits.
	 */
	static final long DESPAWN_BEHIND = 1L << 31;
	static final long BOSS = 1L << 33;
	static final long COLLIDES = 1L << 35;
	static final long HARD_HIT = 1L << 37;
	static final long SOFT_HIT = 1L << 38;
	static final long PUSHER = 1L << 41;

	// status bits (checkFlag), kept by the Cell itself
	static final long IN_CONTACT = 1L;
	/**
	 * These reuse values of the flag bits (IN_CONTACT equals CAR) but live in statusBits, so test
	 * them with checkFlag, never hasFlag.
	 */
	static final long BREAKABLE = 1L << 31;

	// spawn types (kind)
	static final int PLAYER = 0;
	static final int OPPONENT = 3;
	static final int COP = 4;
	static final int ITEM = 32;
	static final int STINGER = 34;

	// AI behaviours (setBehaviour)
	static final int B_NONE = 0;
	static final int B_CRUISE = 1;
	static final int B_LEAD = 2;
	static final int B_PURSUE = 3;
	static final int B_RACE = 10;
	static final int B_RAM = 11;
	static final int B_FLEE = 17;
	static final int B_RETREAT = -1;

	private static final int VIEW = 917504;          // 14.0: the distance the race looks ahead
	private static final int ONE = 65536;
	private static final int POLICE_MODEL = 5;       // car id of the police car (drawn with a siren)

	/** Spawn type: 0 player, 3 opponent, 4/5 police, 6/8 traffic, 7 truck, 30/31 barrier, 32 item, 34 stinger. */
	public int kind;
	/** Stinger state: 0 idle, 1 homing on its target, 2 hit. */
	public int status;
	/** Milliseconds since the last hit (counted up to 1500). */
	public int cooldown;
	/** Hit blink counter (the race clears it once the hit is 1.5 s old). */
	public int flashCounter;
	/** Drawn at all. */
	public boolean visible;

	private final GameScreen3 owner;
	private boolean active;
	private long flags;
	private long statusBits;
	private int mode;

	// identity
	private int modelId;
	private int subKind;
	private int behaviour;
	private int group;
	private int number;
	private int speedClass;
	private int startDelay;
	private int aiState;
	private short spawnIndex = -1;
	private boolean guard;
	private boolean nearPlayer;
	private boolean pursuing;
	private boolean oncoming;
	private boolean pointToPoint;

	// place on the track
	private int position;
	private int segment;
	private int lateral;
	private int lateralVelocity;
	private int lateralPush;
	private int targetLateral;
	private int laneLateral;
	private int altitude;
	private int altitudeSpeed;
	private boolean worldValid;
	/**
	 * World x, world z, heading x, heading z; valid only while worldValid is true, and every
	 * change of position or lateral must clear it.
	 */
	private final int[] world = new int[4];

	// laps and time
	private int laps;
	private boolean lapArmed;
	private boolean finished;
	private boolean started;
	private int lapTime;
	private int lapTimeSum;
	private int racePosition;
	private int odometer;
	private int bonus;

	// driving
	private int speed;
	private int topSpeedRecord;
	private int[] gearTop;
	private int[] gearAccel;
	private int[] gearStart;
	private boolean tablesLoaded;
	private int baseTopSpeed;
	/**
	 * clear() writes these same defaults back (0.6 sideways speed, 0.7 brake, 2.0 drift decay);
	 * change both places together.
	 */
	private int accelFactor = ONE;
	private int steerFactor = ONE;
	private int lateralSpeed = 39321;
	private int brakeFactor = 45875;
	private int driftDecay = 131072;
	private int catchUp;
	private int holdBack;
	private int steerInput;
	private int steerLevel;
	private int steerTimer;
	private boolean braking;
	private boolean accelerating;
	private boolean nitro;
	private int nitroTime;
	private int autopilot;
	private int stuckTicks;

	// damage and reactions
	private int health;
	private int maxHealth;
	private int hitCounter;
	private int sinceDamage;
	private int reaction = -1;
	private int reactionTime;
	private int reactionLength;
	private int reactionSide;
	private int reactionYaw;
	private int yaw;
	private int spinProofTime;
	private int contactTime;
	private int wreckTime;

	// AI links
	private Cell followTarget;
	private Cell overtakeTarget;
	private Cell lastContact;
	private Cell attached;
	private int triggerState;
	private int stingerTimer;

	// rendering
	private int screenX;
	private int screenY;
	private int depth;
	private int clipOffset;
	private boolean onScreen;
	private boolean showEffect = true;
	private final Sprite effect = new Sprite();

	Cell(GameScreen3 owner) {
		this.owner = owner;
	}

	// ------------------------------------------------------------------ spawning and life cycle

	/** Sets this (free) cell up as a thing of spawn type `type`; false if the type cannot be spawned. */
	public final boolean spawn(int type) {
		// An active slot is never reused; deactivate it first.
		if (active) {
			return false;
		}
		GameCanvas engine = owner.engine;
		long typeFlags = engine.actorFlags(type);
		// A stinger is spawned even when its type has no flags.
		if (typeFlags == 0L && type != STINGER) {
			return false;
		}
		if ((typeFlags & OBJECT) != 0L && (typeFlags & COLLIDES) == 0L) {
			// props (gates, checkpoints, start and finish) are drawn through the prop rows, not as cells
			return false;
		}
		// clear() runs first so nothing from the slot's previous occupant leaks into the new one.
		clear();
		kind = type;
		flags = typeFlags;
		active = true;
		visible = true;
		pointToPoint = (owner.getTrackFlags() & 2) != 0;
		switch (type) {
			case PLAYER:
				modelId = engine.getSelectedCar();
				behaviour = B_NONE;
				maxHealth = 200 << 16;
				break;
			case OPPONENT:
				behaviour = B_RACE;
				subKind = OPPONENT;
				maxHealth = 100 << 16;
				break;
			case COP:
			case 5:
				modelId = POLICE_MODEL;
				behaviour = B_PURSUE;
				subKind = 2;
				// Type 5 police are tougher than type 4: 90 against 70 points.
				maxHealth = (type == 5 ? 90 : 70) << 16;
				effect.setAnimation(33, 8);
				effect.setLooping(true);
				break;
			case ITEM:
				behaviour = B_NONE;
				subKind = 5;
				break;
			case STINGER:
				behaviour = B_NONE;
				visible = false;
				break;
			default:
				if ((flags & TRAFFIC) != 0L) {
					behaviour = B_CRUISE;
					subKind = 1;
					modelId = trafficModel(engine);
				} else {
					behaviour = B_NONE;
					subKind = type;
					// Barriers 30 and 31 stay; any other plain object is breakable and onStruck
					// removes it.
					if (type != 30 && type != 31) {
						statusBits |= BREAKABLE;
					}
				}
				break;
		}
		// Items, stingers, traffic and objects leave this with maxHealth 0, so isWarning and
		// hasShield stay false until setMaxHealth.
		health = maxHealth;
		// deactivate repeats these same tests to undo the counts, so RACER and TRAFFIC must not
		// change while the cell is active or the tallies drift.
		if (isRanked()) {
			owner.addRacer();
		}
		if ((flags & TRAFFIC) != 0L) {
			owner.addTraffic();
		}
		return true;
	}

	private static int trafficModel(GameCanvas engine) {
		int[] cars = GameCanvas.getShuffleTable();
		if (cars == null || cars.length == 0) {
			return 0;
		}
		return cars[engine.randomRange(0, cars.length - 1)];
	}

	private void clear() {
		kind = 0;
		status = 0;
		// 1500 and 10000 stand for "no recent hit", so a fresh cell neither blinks nor ignores its
		// first damage.
		cooldown = 1500;
		flashCounter = 0;
		visible = false;
		flags = 0L;
		statusBits = 0L;
		mode = 0;
		modelId = 0;
		subKind = 0;
		behaviour = B_NONE;
		group = 0;
		number = 0;
		speedClass = 0;
		startDelay = 0;
		aiState = 0;
		spawnIndex = -1;
		guard = false;
		nearPlayer = false;
		pursuing = false;
		oncoming = false;
		pointToPoint = false;
		position = 0;
		segment = 0;
		lateral = 0;
		lateralVelocity = 0;
		lateralPush = 0;
		targetLateral = 0;
		laneLateral = 0;
		altitude = 0;
		altitudeSpeed = 0;
		worldValid = false;
		laps = 0;
		lapArmed = false;
		finished = false;
		started = false;
		lapTime = 0;
		lapTimeSum = 0;
		racePosition = 0;
		odometer = 0;
		bonus = 0;
		speed = 0;
		topSpeedRecord = 0;
		tablesLoaded = false;
		accelFactor = ONE;
		steerFactor = ONE;
		lateralSpeed = 39321;
		brakeFactor = 45875;
		driftDecay = 131072;
		catchUp = 0;
		holdBack = 0;
		steerInput = 0;
		steerLevel = 0;
		steerTimer = 0;
		braking = false;
		accelerating = false;
		nitro = false;
		nitroTime = 0;
		autopilot = 0;
		stuckTicks = 0;
		health = 0;
		maxHealth = 0;
		hitCounter = 0;
		sinceDamage = 10000;
		reaction = -1;
		reactionTime = 0;
		reactionLength = 0;
		reactionSide = 0;
		reactionYaw = 0;
		yaw = 0;
		spinProofTime = 0;
		contactTime = 0;
		wreckTime = 0;
		followTarget = null;
		overtakeTarget = null;
		lastContact = null;
		attached = null;
		triggerState = 0;
		stingerTimer = 0;
		screenX = 0;
		screenY = 0;
		depth = 0;
		clipOffset = 0;
		onScreen = false;
		showEffect = true;
		effect.setActive(false);
	}

	/** In play (its slot is taken). */
	public final boolean isActive() {
		return active;
	}

	/** Frees the slot: leaves the pursuit and the ranking. */
	public final void deactivate() {
		if (!active) {
			return;
		}
		// Must run before clear(): clear resets pursuing, flags and kind, after which the pursuit
		// and the counts could no longer be undone.
		leavePursuit();
		if (isRanked()) {
			owner.removeRacer();
		}
		if ((flags & TRAFFIC) != 0L) {
			owner.removeTraffic();
		}
		clear();
		// clear() leaves active alone, so the slot is only freed here.
		active = false;
	}

	public final void setModelId(int id) {
		modelId = id;
		tablesLoaded = false;
	}

	public final void setPosition(int trackPos, int lateralOffset) {
		position = trackPos;
		lateral = lateralOffset;
		laneLateral = lateralOffset;
		targetLateral = lateralOffset;
		normalise();
		Cell player = owner.player();
		if ((flags & TRAFFIC) != 0L) {
			// traffic on the left half of the road comes the other way
			oncoming = lateralOffset < 0 && kind == 8;
			if (oncoming) {
				subKind = 8;
			}
		}
		// distanceTo(player) < 0 means the player is behind this car.
		if ((flags & POLICE) != 0L && group == 0 && player != null && player != this
				&& distanceTo(player) < 0) {
			// a police car that appears ahead lets the player pass before it becomes solid
			flags |= GHOST;
		}
		lapArmed = false;
		worldValid = false;
		if ((flags & (TRAFFIC | POLICE)) != 0L && group == 0) {
			// traffic and police join the road already moving
			speed = (flags & TRAFFIC) != 0L ? getMaxSpeed()
					: player != null && player != this ? player.speed >> 1 : getMaxSpeed() >> 1;
		}
	}

	/** Acceleration factor (GameCanvas accelFactor). */
	public final void setAccelFactor(int value) {
		// Kept within 0.5 .. 3.0.
		accelFactor = FixedMath.clamp(32768, 196608, value);
	}

	/** Steering factor (GameCanvas steerFactor). */
	public final void setSteerFactor(int value) {
		steerFactor = FixedMath.clamp(32768, 196608, value);
	}

	/** Sideways speed (GameCanvas lateralSpeed, 6.0 .. 10.0), a tenth of it per second. */
	public final void setLateralSpeed(int value) {
		// The value is divided by ten and kept within 0.3 .. 1.2: a setting of 8.0 gives 0.8.
		lateralSpeed = FixedMath.clamp(19660, 78643, value / 10);
	}

	/** Brake factor (GameCanvas brakeFactor, 0.3 .. 1.0). */
	public final void setBrakeFactor(int value) {
		// Kept within 0.3 .. 1.5.
		brakeFactor = FixedMath.clamp(19660, 98304, value);
	}

	/** How fast a slide dies down (GameCanvas driftDecay / aiDriftDecay). */
	public final void setDriftDecay(int value) {
		// Kept within 1.0 .. 4.0.
		driftDecay = FixedMath.clamp(ONE, 262144, value);
	}

	/** 0: get ready for the start (loads the car tables, resets the driving state); 1: items armed, police alerted. */
	public final void setMode(int newMode) {
		mode = newMode;
		if (newMode == 0) {
			loadTables();
			speed = 0;
			nitro = false;
			autopilot = 0;
			started = false;
			// Items stay hidden and pass-through until mode 1 arms them.
			if (kind == ITEM) {
				flags |= GHOST;
				visible = false;
			}
			return;
		}
		if (kind == ITEM) {
			flags &= ~GHOST;
			visible = true;
		} else if ((flags & POLICE) != 0L && behaviour == B_PURSUE) {
			trigger();
		}
	}

	/** Point-to-point rules: the car stops at the end of the track instead of starting a new lap. */
	public final void applySpecialMode() {
		pointToPoint = true;
		lapArmed = false;
	}

	/** Keeps the car on the track: the lap wrap, the end of a point-to-point track and the barriers. */
	public final void checkEdge() {
		TrackPath track = owner.track();
		int length = track == null ? 0 : track.length();
		if (length > 0) {
			if (pointToPoint) {
				if (position >= length) {
					position = length;
					if (!isPlayerControlled()) {
						speed = 0;
					}
				} else if (position < 0) {
					position = 0;
				}
			} else {
				// Loops rather than one subtraction so a jump of more than one lap still lands
				// inside the track.
				while (position >= length) {
					position -= length;
				}
				while (position < 0) {
					position += length;
				}
			}
			segment = track.findSegment(position);
		}
		// Unlike the barrier check in advance, this one applies to the player too.
		int barrier = barrier();
		if (lateral > barrier) {
			lateral = barrier;
			lateralVelocity = 0;
		} else if (lateral < -barrier) {
			lateral = -barrier;
			lateralVelocity = 0;
		}
		worldValid = false;
	}

	public final void setSpawnIndex(short index) {
		spawnIndex = index;
	}

	public final short spawnIndex() {
		return spawnIndex;
	}

	/** A stinger homes on `target` from behind it. */
	public final void attachTo(Cell target) {
		attached = target;
		if (target == null) {
			return;
		}
		status = 1;
		visible = true;
		flags |= ON_MAP;
		// The stinger starts 20.0 behind its target and 8.0 faster.
		position = target.position - 1310720;
		lateral = target.lateral;
		speed = target.speed + 524288;
		normalise();
	}

	/** Speed class of a racer / image frame of an item. */
	public final void setFrame(int value) {
		speedClass = value;
		tablesLoaded = false;
	}

	/** Start delay of a racer in tenths of a second. */
	public final void setStartDelay(int value) {
		// Tenths to milliseconds: 25 gives 2500 ms.
		startDelay = value * 100;
	}

	public final void setState(int value) {
		aiState = value;
	}

	public final int getState() {
		return aiState;
	}

	public final void setNumber(short value) {
		number = value;
	}

	/** Police group: 1 the pursuit leader (mode 3), 2 the escorts (modes 6 and 7), both takedown targets. */
	public final void setGroup(short value) {
		group = value;
		// A grouped car is a takedown target, so it is never made pass-through or dropped for
		// falling behind.
		if (value != 0) {
			flags |= BOSS;
			flags &= ~(GHOST | DESPAWN_BEHIND);
		}
		if (value == 1) {
			behaviour = B_LEAD;
		} else if (value == 2) {
			// escorts ride alongside the player until told to attack (setGuard(false), setBehaviour(11))
			behaviour = B_PURSUE;
			guard = true;
		}
	}

	/** Speed added while the car is behind the player. */
	public final void setCatchUp(int value) {
		catchUp = value;
	}

	/** Speed taken off while the car is well ahead of the player. */
	public final void setHoldBack(int value) {
		holdBack = value;
	}

	/** The player's rubber-band margin: an eighth of the top speed. */
	public final int getRubberBandMargin() {
		return getMaxSpeed() >> 3;
	}

	/** Durability: health and maximum health. */
	public final void setMaxHealth(int value) {
		maxHealth = value << 16;
		health = maxHealth;
		flags |= DAMAGEABLE;
	}

	public final void setSubKind(short value) {
		// sub-kind 0 means "the player's car" to the renderer, so nothing else takes it
		subKind = value == 0 && kind != PLAYER ? kind : value;
		if (kind == PLAYER) {
			behaviour = B_NONE;
		}
	}

	public final int getSubKind() {
		return subKind;
	}

	/** AI behaviour: 1 cruise, 2 lead, 3 pursue, 10 race, 11 ram the player, 17 flee. */
	public final void setBehaviour(short value) {
		behaviour = value;
		if (value == B_RAM || value == B_FLEE) {
			flags |= AGGRESSIVE;
			guard = false;
		}
		if (value == B_RAM) {
			flags |= RAMMER;
			if ((flags & POLICE) != 0L) {
				joinPursuit();
			}
		} else {
			flags &= ~RAMMER;
		}
		if (value == B_FLEE) {
			leavePursuit();
		}
	}

	// ------------------------------------------------------------------ the frame

	/** One frame of simulation. */
	public final void advance(int dt) {
		if (!active) {
			return;
		}
		// dt in ms times 64 is about dt / 1000 in 16.16: a 16 ms frame gives sec = 1024, about
		// 0.0156 s.
		int sec = dt << 6;
		onScreen = false;
		worldValid = false;
		if (!tablesLoaded) {
			loadTables();
		}
		// The lap clock only runs while the race state is 30, and stops for good once the car has
		// finished.
		boolean racing = owner.state.current == 30;
		if (racing && !finished) {
			started = true;
			lapTime += dt;
		}
		// Racers do not count the hit cooldown up; it stays where the last hit left it.
		if (cooldown < 1500 && !isRacer()) {
			cooldown += dt;
		}
		if (sinceDamage < 10000) {
			sinceDamage += dt;
		}
		if (contactTime > 0) {
			contactTime -= dt;
			if (contactTime <= 0) {
				statusBits &= ~IN_CONTACT;
				lastContact = null;
			}
		}
		if (spinProofTime > 0) {
			spinProofTime -= dt;
			if (spinProofTime <= 0) {
				flags &= ~SPIN_PROOF;
			}
		}
		// Reactions update before driving because the drive code tests isSpinning and isCrashed,
		// which can end this frame.
		updateReaction(dt);
		updateAltitude(sec);

		if (kind == STINGER) {
			driveStinger(dt, sec);
		} else if (kind == PLAYER) {
			drivePlayer(dt, sec, racing);
		} else if ((flags & CAR) != 0L) {
			driveAI(dt, sec, racing);
		} else if (speed != 0) {
			// a knocked object slides to a stop
			speed -= FixedMath.mul(FixedMath.mul(speed, 196608), sec) + FixedMath.mul(ONE, sec);
			if (speed < 0) {
				speed = 0;
			}
		}
		// The drive code can deactivate the cell; clear() has already reset it, so integrating now
		// would move a freed slot.
		if (!active) {
			// it left the race this frame
			return;
		}

		// integrate
		if (speed != 0) {
			int step = FixedMath.mul(speed, sec);
			// Oncoming traffic runs against the track, while the odometer always counts the
			// distance as positive.
			position += oncoming ? -step : step;
			odometer += step >= 0 ? step : -step;
		}
		if (kind != PLAYER) {
			// The player's sideways movement is left to the race.
			lateral += FixedMath.mul(lateralVelocity + lateralPush, sec);
		}
		if (lateralPush != 0) {
			// With the default drift decay of 2.0 and a 16 ms frame the push loses 1/16 of itself
			// each frame.
			int decay = FixedMath.mul(lateralPush, FixedMath.mul(driftDecay << 1, sec));
			// A push too small to produce any decay is cleared rather than left to linger.
			if (decay == 0) {
				lateralPush = 0;
			} else if (Math.abs(decay) >= Math.abs(lateralPush)) {
				lateralPush = 0;
			} else {
				lateralPush -= decay;
			}
		}
		normalise();
		if (kind != PLAYER && (flags & CAR) != 0L) {
			int barrier = barrier();
			if (lateral > barrier) {
				lateral = barrier;
				lateralVelocity = 0;
			} else if (lateral < -barrier) {
				lateral = -barrier;
				lateralVelocity = 0;
			}
		}
		// Below 0.125 a car counts as stuck; the counter restarts as soon as it moves faster.
		if (speed < 8192 && (flags & CAR) != 0L) {
			stuckTicks++;
		} else {
			stuckTicks = 0;
		}
		// The player's record is never raised here; only setTopSpeed and reset change it.
		if (speed > topSpeedRecord && kind != PLAYER) {
			topSpeedRecord = speed;
		}
		updateEffect(dt);
	}

	private void drivePlayer(int dt, int sec, boolean racing) {
		int top = currentTopSpeed();
		accelerating = false;
		if (nitro) {
			nitroTime += dt;
		}
		// autopilot > 0 comes from speedUp, < 0 from slowDown; both set the speed themselves, so
		// only the steering is cleared here.
		if (autopilot > 0) {
			// outro: speedUp() did the work; keep the lane
			steerInput = 0;
		} else if (autopilot < 0) {
			steerInput = 0;
		} else if (isWrecked() || isCrashed() || isSpinning()) {
			// out of control: the car slides to a stop
			speed -= FixedMath.mul(FixedMath.mul(speed, 98304), sec) + FixedMath.mul(32768, sec);
		} else if (racing && !finished) {
			if (braking) {
				int decel = FixedMath.mul(getMaxSpeed(), brakeFactor);
				speed -= FixedMath.mul(decel, sec);
				if (speed < 0) {
					speed = 0;
				}
			} else if (speed < top) {
				accelerating = true;
				int accel = gearAcceleration(speed);
				if (nitro) {
					// Nitro: half as much again plus a quarter of the top speed per second.
					accel = (accel * 3 >> 1) + (getMaxSpeed() >> 2);
				}
				if (owner.isCellFinished()) {
					accel += accel >> 1;
				}
				speed += FixedMath.mul(accel, sec);
				if (speed > top) {
					speed = top;
				}
			}
			if (steerInput != 0 && speed > (getMaxSpeed() >> 1)) {
				// steering scrubs off a little speed
				speed -= FixedMath.mul(FixedMath.mul(speed, 1966), sec);
			}
		} else if (!racing) {
			// not racing (intro, results): coast down
			speed -= FixedMath.mul(FixedMath.mul(speed, 32768), sec);
		}
		if (speed > top) {
			// over the limit (off-road, nitro gone): drag back to it
			speed -= FixedMath.mul(FixedMath.mul(speed - top, 131072), sec);
		}
		if (speed < 0) {
			speed = 0;
		}
		// Outside the race, speeds below 0.0625 snap to zero so the car really stops.
		if (!racing && speed < 4096) {
			speed = 0;
		}
	}

	private void driveAI(int dt, int sec, boolean racing) {
		Cell player = owner.player();
		if (isWrecked()) {
			wreckTime += dt;
			speed -= FixedMath.mul(FixedMath.mul(speed, 196608), sec);
			if (speed < 4096) {
				speed = 0;
			}
			lateralVelocity = 0;
			// Wreck timer over 4 s and more than 20.0 from the player.
			if (wreckTime > 4000 && (flags & RACER) == 0L
					&& (player == null || Math.abs(getRelativeDistance()) > 1310720)) {
				// wrecked police and traffic are cleared away once out of sight; wrecked racers stay in the ranking
				deactivate();
			}
			return;
		}
		// The start delay only counts down once the race runs, and the racer stays put until it
		// reaches zero.
		if (startDelay > 0 && racing && (flags & RACER) != 0L) {
			startDelay -= dt;
			speed = 0;
			return;
		}
		if (player != null && player != this && (flags & RACER) == 0L) {
			// out of the player's world: free the slot
			int rel = getRelativeDistance();
			// Retreating cars go at 28.0 from the player, DESPAWN_BEHIND cars at 60.0, either way.
			if ((behaviour == B_RETREAT && Math.abs(rel) > 1835008)
					|| ((flags & DESPAWN_BEHIND) != 0L && Math.abs(rel) > 3932160)) {
				deactivate();
				return;
			}
		}
		int target = targetSpeed(player, racing);
		pickLane(player);
		if (followTarget != null) {
			// Follow links are dropped once the other car is gone or more than about 51.2 away.
			if (!followTarget.active || Math.abs(distanceTo(followTarget)) > 3355443) {
				followTarget = null;
			} else {
				int gap = distanceTo(followTarget);
				if (oncoming) {
					gap = -gap;
				}
				boolean chasing = followTarget.kind == PLAYER && (flags & POLICE) != 0L;
				// Slower car less than 3.0 ahead and within 0.6 sideways.
				if (!chasing && sameDirection(this, followTarget) && gap > 0 && gap < 196608
						&& Math.abs(lateralDistanceTo(followTarget)) < 39321 && followTarget.speed < target) {
					// close behind a slower car: match its speed unless overtaking; a racer goes round it and
					// only holds back while the two still overlap
					if (behaviour == B_RACE) {
						// Within 0.35 sideways and 1.5 ahead.
						if (Math.abs(lateralDistanceTo(followTarget)) < 22937 && gap < 98304) {
							target = followTarget.speed;
						}
					} else if (behaviour == B_FLEE) {
						// a car that flees overtakes it
						overtakeTarget = followTarget;
					} else if (overtakeTarget != followTarget) {
						target = followTarget.speed;
					}
				}
			}
		}
		if (overtakeTarget != null) {
			int gap = distanceTo(overtakeTarget);
			// Dropped once the car is 2.0 past it or the target is 51.2 ahead; the car heads back
			// to its own lane.
			if (!overtakeTarget.active || gap < -131072 || gap > 3355443) {
				overtakeTarget = null;
				targetLateral = laneLateral;
			}
		}
		if (isCrashed() || isSpinning()) {
			target = 0;
		}
		accelerating = speed < target;
		if (speed < target) {
			int accel = aiAcceleration();
			speed += FixedMath.mul(accel, sec);
			if (speed > target) {
				speed = target;
			}
			braking = false;
		} else if (speed > target) {
			// Slows by its own top speed every second.
			int decel = FixedMath.mul(getMaxSpeed(), ONE);
			speed -= FixedMath.mul(decel, sec);
			if (speed < target) {
				speed = target;
			}
			// Only shows as braking while more than 0.5 above the target after this step.
			braking = speed - target > 32768;
		}
		if (speed < 0) {
			speed = 0;
		}
		// steer toward the chosen lateral
		int want = FixedMath.mul(targetLateral - lateral, 196608);
		int limit = FixedMath.mul(lateralSpeed, steerFactor);
		if (nearPlayer && (flags & RACER) != 0L) {
			limit += limit >> 2;
		}
		if (want > limit) {
			want = limit;
		} else if (want < -limit) {
			want = -limit;
		}
		// Sideways speed changes by four times the cap per second, so it reaches the cap from rest
		// in a quarter second.
		int change = FixedMath.mul(limit << 2, sec);
		if (lateralVelocity < want) {
			lateralVelocity = Math.min(want, lateralVelocity + change);
		} else if (lateralVelocity > want) {
			lateralVelocity = Math.max(want, lateralVelocity - change);
		}
		if (isCrashed() || isSpinning()) {
			lateralVelocity = 0;
		}
		// Steering level from sideways speed: beyond 0.1 it is ±1, beyond 0.4 ±2.
		steerLevel = lateralVelocity > 6553 ? (lateralVelocity > 26214 ? 2 : 1)
				: lateralVelocity < -6553 ? (lateralVelocity < -26214 ? -2 : -1) : 0;
		// slipstream behind this car
		if (player != null && player != this && (flags & (RACER | TRAFFIC)) != 0L && !owner.isCellActive()) {
			int ahead = getRelativeDistance();
			// 0.3 .. 6.0 ahead of the player, within 0.2 sideways, player above half its top
			// speed.
			if (ahead > 19660 && ahead < 393216 && Math.abs(relativeLateral()) < 13107
					&& player.speed > (player.getMaxSpeed() >> 1) && sameDirection(this, player)) {
				owner.attachCell(this);
			}
		}
		if ((flags & POLICE) != 0L) {
			police(dt, player);
		}
		// More than 60.0 ahead of the player.
		if (behaviour == B_FLEE && player != null && getRelativeDistance() > 3932160) {
			// the last target got away
			behaviour = B_CRUISE;
			owner.endChallenge(false);
		}
	}

	private int targetSpeed(Cell player, boolean racing) {
		int max = getMaxSpeed();
		int rel = getRelativeDistance();
		int target;
		switch (behaviour) {
			case B_CRUISE:
				target = max;
				if (finished) {
					target = max * 3 / 5;
				}
				break;
			case B_RACE:
				if (!started) {
					// on the grid until the start
					target = 0;
					break;
				}
				if (!racing || finished) {
					target = max * 3 / 5;
					break;
				}
				target = max;
				if (player != null && player != this && !player.finished) {
					// rubber band: stay in touch with the player
					if (rel < -1310720) {
						target += catchUp != 0 ? catchUp : max / 5;
					} else if (rel < -131072) {
						target += catchUp != 0 ? catchUp >> 1 : max >> 3;
					} else if (rel > 983040) {
						target -= holdBack != 0 ? holdBack >> 1 : max / 10;
					}
				}
				// An escort's speed follows the player's, whatever the rubber band gave.
				if (guard && player != null) {
					target = player.speed;
				}
				break;
			case B_LEAD:
			case B_PURSUE:
				if (player == null) {
					target = max;
					break;
				}
				if ((flags & GHOST) != 0L || triggerState == 1) {
					// waiting ahead for the player to go by
					target = triggerState == 1 ? 0 : player.speed >> 1;
				} else if (guard) {
					// escort: hold station next to the player
					target = player.speed + (rel < -32768 ? max >> 4 : rel > 32768 ? -(max >> 4) : 0);
				} else if (rel < 0) {
					target = player.speed + (catchUp != 0 ? catchUp : max >> 3);
				} else if (rel < 196608) {
					target = player.speed;
				} else {
					target = player.speed * 3 >> 2;
				}
				// Never more than 1.25 times the car's top speed.
				if (target > max + (max >> 2)) {
					target = max + (max >> 2);
				}
				break;
			case B_RAM:
				if (player == null) {
					target = max;
					break;
				}
				// Behind: catches up as the pursuit does; ahead: a sixteenth of top speed slower
				// than the player, so the player comes up to it.
				target = rel < 0 ? player.speed + (catchUp != 0 ? catchUp : max >> 3) : player.speed - (max >> 4);
				if (guard) {
					target = player.speed;
				}
				break;
			case B_FLEE:
				// flat out, which the player's nitro beats
				target = max;
				break;
			case B_RETREAT:
				target = max >> 2;
				break;
			default:
				target = 0;
				break;
		}
		if ((flags & OFF_ROAD) != 0L) {
			// Off the road the target drops to 5/8.
			target = target * 5 >> 3;
		}
		return target < 0 ? 0 : target;
	}

	private void pickLane(Cell player) {
		// AI cars keep 0.1 inside the edge of the tarmac.
		int edge = roadEdge() - 6553;
		switch (behaviour) {
			case B_RACE:
				if (overtakeTarget != null && overtakeTarget.active) {
					int centre = overtakeTarget.lateral;
					int left = centre - 32768;
					int right = centre + 32768;
					// Passes 0.5 to the nearer side of the target, as long as that side is inside
					// the road; otherwise takes the one that is.
					targetLateral = Math.abs(left - lateral) < Math.abs(right - lateral) && left > -edge ? left
							: right < edge ? right : left;
				} else if (followTarget != null && followTarget.active && distanceTo(followTarget) < 262144
						&& distanceTo(followTarget) > -ONE) {
					// a car just ahead or alongside: go round it on the roomier side
					targetLateral = followTarget.lateral > 0 ? followTarget.lateral - 36044 : followTarget.lateral + 36044;
				} else {
					targetLateral = laneLateral;
				}
				break;
			case B_PURSUE:
			case B_LEAD:
			case B_RAM:
				if (player != null && player != this && (flags & GHOST) == 0L) {
					int rel = getRelativeDistance();
					// Only while the player is between 14.0 behind and 6.0 ahead.
					if (rel > -VIEW && rel < 393216) {
						targetLateral = player.lateral;
						if (guard) {
							// escorts ride alongside
							targetLateral = player.lateral + (lateral >= player.lateral ? 32768 : -32768);
						}
					}
				} else if (triggerState == 1 && player != null) {
					targetLateral = player.lateral;
				}
				break;
			default:
				if (overtakeTarget != null && overtakeTarget.active) {
					// Keeps 0.6 to the side of the car it passes.
					targetLateral = overtakeTarget.lateral > lateral ? overtakeTarget.lateral - 39321
							: overtakeTarget.lateral + 39321;
				} else {
					targetLateral = laneLateral;
				}
				break;
		}
		// Every behaviour's lane ends up clamped to the road.
		if (targetLateral > edge) {
			targetLateral = edge;
		} else if (targetLateral < -edge) {
			targetLateral = -edge;
		}
	}

	private void police(int dt, Cell player) {
		if (player == null || player == this) {
			return;
		}
		int rel = getRelativeDistance();
		// Once the player is more than 1.0 past the block.
		if (triggerState == 1 && rel < -ONE) {
			// the player went past the road block: chase
			triggerState = 2;
			owner.clearRedraw();
		}
		if ((flags & GHOST) == 0L && !pursuing && !guard && behaviour != B_RETREAT && behaviour != B_FLEE
				&& Math.abs(rel) < VIEW && owner.state.current == 30) {
			joinPursuit();
		}
		if ((behaviour == B_RAM || behaviour == B_LEAD) && pursuing && rel < 0 && rel > -1310720) {
			// a police car close behind throws a stinger now and then
			stingerTimer += dt;
			// At most one stinger every 15 s.
			if (stingerTimer > 15000) {
				stingerTimer = 0;
				owner.spawnProjectile(player, 0);
			}
		}
		if (behaviour == B_RAM || (behaviour == B_PURSUE && mode == 1)) {
			flags |= RAMMER;
		}
	}

	private void joinPursuit() {
		if (!pursuing && (flags & POLICE) != 0L && !isWrecked()) {
			pursuing = true;
			owner.addCell(this);
		}
	}

	private void leavePursuit() {
		if (pursuing) {
			pursuing = false;
			owner.removeCell(this);
		}
	}

	private void driveStinger(int dt, int sec) {
		Cell target = attached;
		if (target == null || !target.active) {
			deactivate();
			return;
		}
		if (status == 1) {
			int gap = distanceTo(target);
			// Closes at 8.0 while more than 2.0 behind, then at 2.0; the sideways speed is four
			// times the sideways gap.
			speed = target.speed + (gap > 131072 ? 524288 : 131072);
			int want = FixedMath.mul(target.lateral - lateral, 262144);
			lateralVelocity = want;
			// Hits when within 0.5 of the target and 0.4 sideways.
			if (gap < 32768 && Math.abs(lateralDistanceTo(target)) < 26214) {
				status = 2;
				stingerTimer = 0;
				// over the stinger: a skid, a burst tyre's worth of speed and some damage
				target.playReaction(15, target.lateral >= 0 ? 1 : 0);
				target.addDamage(6);
				// The target loses 3/8 of its speed.
				target.speed -= target.speed * 3 >> 3;
			} else if (gap < -262144) {
				// missed
				status = 0;
			}
		} else {
			speed = target.speed >> 1;
			lateralVelocity = 0;
			stingerTimer += dt;
			// A stinger that hit goes after 0.6 s; a missed one (status 0) goes the next frame.
			if (stingerTimer > 600 || status == 0) {
				deactivate();
			}
		}
	}

	private void updateAltitude(int sec) {
		if (altitude > 0 || altitudeSpeed > 0) {
			altitude += FixedMath.mul(altitudeSpeed, sec);
			// Gravity of 20.0 per second squared.
			altitudeSpeed -= FixedMath.mul(1310720, sec);
			if (altitude <= 0) {
				altitude = 0;
				altitudeSpeed = 0;
			}
		}
	}

	private void updateEffect(int dt) {
		if ((flags & POLICE) != 0L) {
			boolean on = showEffect && !isWrecked() && behaviour != B_RETREAT;
			if (on && !effect.isActive()) {
				effect.setAnimation(33, 8);
			} else if (!on && effect.isActive()) {
				effect.setActive(false);
			}
		} else if (kind == PLAYER) {
			// smoke from a badly damaged engine
			boolean on = showEffect && isWarning();
			if (on && !effect.isActive()) {
				effect.setAnimation(73, 12);
				effect.setLooping(true);
			} else if (!on && effect.isActive()) {
				effect.setActive(false);
			}
		}
		if (effect.isActive()) {
			effect.update(dt);
		}
	}

	// ------------------------------------------------------------------ car tables

	private void loadTables() {
		GameCanvas engine = owner.engine;
		int gears;
		int[] top;
		int[] accel;
		int[] start;
		if (kind == PLAYER) {
			top = engine.getCarTops();
			accel = engine.getCarAccels();
			start = engine.getCarStarts();
			gears = engine.getGearCount();
			// Any missing player table drops to the single fallback gear below.
			if (top == null || accel == null || start == null) {
				gears = 0;
			} else {
				gears = Math.min(gears, Math.min(top.length, Math.min(accel.length, start.length)));
			}
		} else {
			gears = carGears(engine, modelId);
			top = new int[gears];
			accel = new int[gears];
			start = new int[gears];
			for (int g = 0; g < gears; g++) {
				top[g] = engine.getGearTop(modelId, (byte) g);
				// Each gear starts at about 0.83 of the gear below's top speed.
				start[g] = g == 0 ? 0 : FixedMath.mul(top[g - 1], 54613);
			}
			for (int g = 0; g < gears; g++) {
				// an AI car pulls through each gear in about a second
				accel[g] = FixedMath.div(top[g] - start[g], 72089);
			}
		}
		// No usable gears: one gear to 20.0 with 5.0 acceleration, so gearTop is never empty.
		if (gears <= 0) {
			gears = 1;
			top = new int[] { 1310720 };
			accel = new int[] { 327680 };
			start = new int[] { 0 };
		}
		gearTop = new int[gears];
		gearAccel = new int[gears];
		gearStart = new int[gears];
		for (int g = 0; g < gears; g++) {
			// A top speed of 1.0 or less is replaced by (gear + 1) × 5.0.
			gearTop[g] = top[g] > ONE ? top[g] : (g + 1) * 327680;
			if (g > 0 && gearTop[g] <= gearTop[g - 1]) {
				// each gear must reach further than the one before (loadHandling divides by the difference)
				gearTop[g] = gearTop[g - 1] + ONE;
			}
			// Without table acceleration a gear gets a quarter of its top speed per second.
			int a = accel[g] > 0 ? FixedMath.mul(accel[g], accelFactor) : FixedMath.div(gearTop[g], 262144);
			// whatever the table says, a gear pulls through in 0.5 .. 20 s
			int low = gearTop[g] / 20;
			int high = gearTop[g] << 1;
			gearAccel[g] = a < low ? low : a > high ? high : a;
			gearStart[g] = start[g];
		}
		int best = gearTop[gears - 1];
		if (kind != PLAYER) {
			if ((flags & TRAFFIC) != 0L) {
				// traffic cruises at 40 .. 55 % of the car's top speed
				best = FixedMath.mul(best, engine.randomRange(26214, 36044));
			} else if ((flags & RACER) != 0L) {
				// opponents: speed class 0 .. 5 from 84 % to 104 %, AI level 0 .. 100 (GameCanvas.getAiLevel) -4 % .. +4 %
				int cls = speedClass < 0 ? 0 : speedClass > 5 ? 5 : speedClass;
				int level = engine.getAiLevel();
				level = level < 0 ? 0 : level > 100 ? 100 : level;
				// Class 3 at AI level 75: 0.84 + 0.12 + 0.02, about 0.98 of the top speed.
				best = FixedMath.mul(best, 55050 + cls * 2621 + (level - 50) * 52);
				Cell player = owner.player();
				// Only when the player's tables are loaded first; otherwise the car keeps the
				// class-only speed.
				if (player != null && player != this && player.tablesLoaded) {
					// a race against the player's car: 95 % .. 104 % of its top speed by class, +-2 % by AI level
					best = FixedMath.mul(player.baseTopSpeed, 62259 + cls * 1966 + (level - 50) * 26);
				}
			} else if ((flags & POLICE) != 0L) {
				// the police car is as fast as the player's, whatever the car: one that flees is kept up with and caught
				// with the nitro
				Cell player = owner.player();
				if (player != null && player != this && player.tablesLoaded) {
					best = player.getMaxSpeed();
				}
			}
		}
		baseTopSpeed = best;
		tablesLoaded = true;
	}

	private static int carGears(GameCanvas engine, int car) {
		try {
			return engine.getGearCountAt(car);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private int gearIndex(int v) {
		for (int g = 0; g < gearTop.length; g++) {
			if (v < gearTop[g]) {
				return g;
			}
		}
		// At or above the last gear's top speed the last gear is used.
		return gearTop.length - 1;
	}

	private int gearAcceleration(int v) {
		int g = gearIndex(v);
		int accel = gearAccel[g];
		if (v < gearStart[g]) {
			// below the gear's band: a little weaker
			accel -= accel >> 2;
		}
		return accel;
	}

	private int aiAcceleration() {
		if (!tablesLoaded) {
			loadTables();
		}
		int accel = gearAccel[gearIndex(speed)];
		if (behaviour == B_RAM || behaviour == B_FLEE) {
			accel += accel >> 1;
		}
		return accel;
	}

	private int currentTopSpeed() {
		int top = getMaxSpeed();
		if (nitro) {
			// The factors multiply: a top speed of 40.0 gives 50.0 on nitro, 31.25 with nitro off
			// the road.
			top += top >> 2;
		}
		if (kind == PLAYER && owner.isCellFinished()) {
			top += top / 10;
		}
		if ((flags & OFF_ROAD) != 0L) {
			top = top * 5 >> 3;
		}
		// Below a quarter of the health the top speed drops by an eighth.
		if (health < (maxHealth >> 2) && maxHealth > 0) {
			top -= top >> 3;
		}
		return top;
	}

	/** Gear `gear`'s top speed. */
	public final int getGearTopSpeed(int gear) {
		if (!tablesLoaded) {
			loadTables();
		}
		if (gear < 0) {
			return 0;
		}
		if (gear >= gearTop.length) {
			return gearTop[gearTop.length - 1];
		}
		return gearTop[gear];
	}

	// ------------------------------------------------------------------ track position, laps, time

	private void normalise() {
		TrackPath track = owner.track();
		int length = track == null ? 0 : track.length();
		if (length <= 0) {
			return;
		}
		if (pointToPoint) {
			if (position >= length) {
				position = length;
			} else if (position < 0) {
				position = 0;
			}
		} else {
			while (position >= length) {
				position -= length;
			}
			while (position < 0) {
				position += length;
			}
			// The counter arms in the band from half to three quarters of the lap (50 .. 75 on a
			// lap of 100); a step that skips the band does not arm it.
			if (!lapArmed && position >= (length >> 1) && position < length - (length >> 2)) {
				// past half the lap: the next time over the line counts
				lapArmed = true;
			}
		}
		segment = track.findSegment(position);
	}

	private int wrapDelta(int d) {
		TrackPath track = owner.track();
		int length = track == null ? 0 : track.length();
		if (length > 0 && !pointToPoint) {
			int half = length >> 1;
			// Brings the difference into -half .. half, so the shorter way round the lap is used.
			while (d > half) {
				d -= length;
			}
			while (d < -half) {
				d += length;
			}
		}
		return d;
	}

	public final int getTrackPosition() {
		return position;
	}

	public final void setTrackPosition(int value) {
		position = value;
		worldValid = false;
	}

	/** Wraps the position set by setTrackPosition and finds its segment again. */
	public final void syncTrackPosition() {
		normalise();
		worldValid = false;
	}

	public final int getSegmentIndex() {
		return segment;
	}

	public final TrackPath getTrack() {
		return owner.track();
	}

	public final int getLapCount() {
		return laps;
	}

	/** On the last lap of the race (the event's laps: GameCanvas.getTotalLaps()). */
	public final boolean isLastLap() {
		int total = owner.engine.getTotalLaps();
		if (total <= 0) {
			// not a lap race
			return false;
		}
		// laps counts completed laps, so the last lap starts when laps reaches total - 1.
		return laps >= total - 1;
	}

	/** The lap counter is armed: the car went past half the lap since it last crossed the line. */
	public final boolean isLapArmed() {
		return lapArmed;
	}

	/** false: the race saw this car cross the line (counts the lap); true: arm the counter again. */
	public final void setLapArmed(boolean armed) {
		// The lap only counts when armed, which stops a second count while the car is still on the
		// line.
		if (!armed && !finished && (pointToPoint ? laps == 0 : lapArmed)) {
			// a point-to-point track has one "lap": start to finish
			laps++;
		}
		lapArmed = armed;
	}

	public final int getStuckTicks() {
		return stuckTicks;
	}

	public final boolean hasFinished() {
		return finished;
	}

	/** The race is over for this car: it cruises on. */
	public final void stopRacing() {
		if (finished) {
			return;
		}
		finished = true;
		nitro = false;
		if (behaviour == B_RACE) {
			behaviour = B_CRUISE;
		}
	}

	/** At the line: drops the links to other cars. */
	public final void dropLinks() {
		followTarget = null;
		overtakeTarget = null;
		lastContact = null;
		// A stinger keeps its target; without one driveStinger deactivates it.
		attached = kind == STINGER ? attached : null;
	}

	/** Current lap time in ms. */
	public final int getTime() {
		return lapTime;
	}

	/** Time of the completed laps in ms. */
	public final int getLapTimeSum() {
		return lapTimeSum;
	}

	public final void setLapTimeSum(int value) {
		lapTimeSum = value;
	}

	/** Starts the lap clock again. */
	public final void reset() {
		lapTime = 0;
		// The race totals reset only for the player and only on lap 0.
		if (kind == PLAYER && laps == 0) {
			lapTimeSum = 0;
			odometer = 0;
			bonus = 0;
			topSpeedRecord = 0;
		}
	}

	/** Race time in ms. */
	public final int getElapsed() {
		return lapTimeSum + lapTime;
	}

	public final boolean isRacing() {
		return started && !finished && active;
	}

	public final int getRacePosition() {
		return racePosition;
	}

	public final void setRacePosition(int place) {
		racePosition = place;
	}

	/** How far this car is ahead of the player along the track (negative: behind). */
	public final int getRelativeDistance() {
		Cell player = owner.player();
		if (player == null || player == this) {
			return 0;
		}
		return wrapDelta(position - player.position);
	}

	/** The other cell's track position minus this one's (wrapped). */
	public final int distanceTo(Cell other) {
		return wrapDelta(other.position - position);
	}

	public final int lateralDistanceTo(Cell other) {
		return other.lateral - lateral;
	}

	/** Both drive the same way along the track. */
	public static boolean sameDirection(Cell a, Cell b) {
		return a.oncoming == b.oncoming;
	}

	/** 0: driving with the track; 1: against it (oncoming, or turned round by a spin). */
	public final int getDirection() {
		if (oncoming) {
			return 1;
		}
		int angle = FixedMath.wrapAngle(yaw);
		// Turned more than a quarter turn away from the track's direction.
		return angle > FixedMath.HALF_PI || angle < -FixedMath.HALF_PI ? 1 : 0;
	}

	// ------------------------------------------------------------------ sideways

	public final int getLateralOffset() {
		return lateral;
	}

	public final void setLateralOffset(int value) {
		lateral = value;
		worldValid = false;
	}

	/** The lateral the AI steers to. */
	public final int getTargetLateral() {
		return targetLateral;
	}

	public final int getLateralVelocity() {
		return lateralVelocity;
	}

	public final void setLateralVelocity(int value) {
		lateralVelocity = value;
	}

	public final int lateralPush() {
		return lateralPush;
	}

	public final void setLateralPush(int value) {
		lateralPush = value;
	}

	/** Adds a sideways shove. */
	public final void push(int amount) {
		lateralPush += amount;
	}

	/** Lateral offset from the player. */
	public final int relativeLateral() {
		Cell player = owner.player();
		if (player == null || player == this) {
			return 0;
		}
		return lateral - player.lateral;
	}

	/** Yaw of the car against the track for the camera: steering, sliding and spinning. */
	public final int getViewYaw() {
		return FixedMath.wrapAngle(yaw + getBank());
	}

	/** A steering impulse (sideways speed) from the AI. */
	public final void steer(int amount) {
		// A quarter of the impulse, scaled by steerFactor; the result stays within twice
		// lateralSpeed either way.
		lateralVelocity += FixedMath.mul(amount, steerFactor) >> 2;
		int limit = lateralSpeed << 1;
		if (lateralVelocity > limit) {
			lateralVelocity = limit;
		} else if (lateralVelocity < -limit) {
			lateralVelocity = -limit;
		}
		steerLevel = amount > 0 ? 2 : amount < 0 ? -2 : 0;
	}

	/** Sets the slide: sideways speed and slide yaw (0, 0 stops sliding). */
	public final void setDrift(int velocity, int slideYaw) {
		lateralPush = velocity;
		// A running reaction keeps control of the yaw.
		if (reaction < 0) {
			yaw = slideYaw;
		}
	}

	/** Steering authority: grows with speed. */
	public final int turnRange() {
		return FixedMath.mul(speed, steerFactor);
	}

	/** Bend of the road at the car, -3 .. 3 (negative left): the race pulls the car outward by it. */
	public final int getRoadCurve() {
		TrackPath track = owner.track();
		int curve = track == null ? 0 : track.curveAt(segment);
		return curve < -3 ? -3 : curve > 3 ? 3 : curve;
	}

	/** Steering level -3 .. 3 (negative left). */
	public final int steerDirection() {
		return steerLevel;
	}

	/** Reads the player's steering keys from the race (isFlagSet 1 left, 2 right). */
	public final void applySteering() {
		int input = 0;
		if (!isCrashed() && !isSpinning() && autopilot == 0) {
			if (owner.isFlagSet(1)) {
				input = -1;
			} else if (owner.isFlagSet(2)) {
				input = 1;
			}
		}
		steerInput = input;
		// Counts 16 per call, whatever the frame time; the level moves one step every 5 calls, so
		// 0 to ±3 takes 15 calls.
		steerTimer += 16;
		if (steerTimer >= 80) {
			steerTimer = 0;
			int goal = input * 3;
			if (steerLevel < goal) {
				steerLevel++;
			} else if (steerLevel > goal) {
				steerLevel--;
			}
		}
	}

	/** Less sideways slip: braking, slow, or not in control. */
	public final boolean hasReducedDrift() {
		// Below 0.3 of the top speed.
		return braking || speedRatio() < 19660 || isSpinning() || isCrashed();
	}

	// ------------------------------------------------------------------ speed, input, nitro

	public final int getSpeed() {
		return speed;
	}

	public final void setSpeed(int value) {
		speed = value < 0 ? 0 : value;
	}

	/** The car's top speed (top gear; an AI car's is scaled by its class). */
	public final int getMaxSpeed() {
		if (!tablesLoaded) {
			loadTables();
		}
		return baseTopSpeed;
	}

	/** Speed / top speed. */
	public final int speedRatio() {
		int max = getMaxSpeed();
		if (max <= 0) {
			return 0;
		}
		return FixedMath.div(speed, max);
	}

	/** Best speed reached. */
	public final int getTopSpeed() {
		return topSpeedRecord;
	}

	public final void setTopSpeed(int value) {
		topSpeedRecord = value;
	}

	/** Outro autopilot: speeds up toward the top speed by rate/65536 of the gap per call. */
	public final void speedUp(long rate) {
		autopilot = 1;
		braking = false;
		nitro = false;
		int top = getMaxSpeed();
		if (speed < top) {
			// Computed in long because the gap times the rate can exceed int; the extra 256 makes
			// the last small gap close.
			speed += (int) (((long) (top - speed) * rate) >> 16) + 256;
			if (speed > top) {
				speed = top;
			}
		}
		accelerating = true;
	}

	/** Outro autopilot: slows down by rate/65536 of the speed per call. */
	public final void slowDown(long rate) {
		autopilot = -1;
		nitro = false;
		// Long for the same reason; the extra 128 brings the speed to zero instead of leaving a
		// small remainder.
		speed -= (int) (((long) speed * rate) >> 16) + 128;
		if (speed < 0) {
			speed = 0;
		}
		braking = speed > 0;
		accelerating = false;
	}

	public final boolean isAccelerating() {
		return accelerating;
	}

	public final boolean isBraking() {
		return braking;
	}

	/** The brake key. */
	public final void setBraking(boolean on) {
		braking = on;
	}

	/** Within the player's range (the AI drives harder there). */
	public final void setNearPlayer(boolean near) {
		nearPlayer = near;
	}

	/** Thrown up by a crash. */
	public final boolean isAirborne() {
		// More than 0.1 off the ground.
		return altitude > 6553;
	}

	/** Clears the steering and brake input of the frame. */
	public final void resetInput() {
		steerInput = 0;
		braking = false;
	}

	public final boolean isNitroOn() {
		return nitro;
	}

	public final void setNitro(boolean on) {
		if (on && !nitro) {
			nitroTime = 0;
		}
		nitro = on;
	}

	/** The first half second of a nitro shot. */
	public final boolean isNitroBurst() {
		return nitro && nitroTime < 500;
	}

	// ------------------------------------------------------------------ flags and kinds

	public final boolean hasFlag(long mask) {
		return (flags & mask) != 0L;
	}

	public final void setFlag(long mask) {
		// Only bits not already set start a reaction; HARD_HIT and SOFT_HIT are cleared when the
		// reaction ends.
		long added = mask & ~flags;
		flags |= mask;
		if ((added & HARD_HIT) != 0L && (flags & SPIN_PROOF) == 0L) {
			playReaction(16, reactionSide);
		}
		if ((added & SOFT_HIT) != 0L && (flags & SPIN_PROOF) == 0L && reaction < 0) {
			// a glancing hit: a short wobble
			playReaction(1, reactionSide);
		}
	}

	public final void clearFlag(long mask) {
		flags &= ~mask;
	}

	/** Status bits the Cell keeps: IN_CONTACT (just touched something), BREAKABLE (objects). */
	public final boolean checkFlag(long mask) {
		return (statusBits & mask) != 0L;
	}

	public final boolean isPlayerControlled() {
		return kind == PLAYER && active;
	}

	/** An opponent racer. */
	public final boolean isRacer() {
		return (flags & RACER) != 0L;
	}

	/** Takes part in the race ranking (the player and the opponents). */
	public final boolean isRanked() {
		return active && (kind == PLAYER || (flags & RACER) != 0L);
	}

	/** Big vehicle (trucks, heavy police). */
	public final boolean isHeavy() {
		return (flags & HEAVY) != 0L;
	}

	public final boolean isCollidable() {
		// 0.9 off the ground or higher clears other cars.
		return active && (flags & GHOST) == 0L && altitude < 58982 && kind != STINGER && visible;
	}

	/** In a wreck, or knocked out. */
	public final boolean isCrashed() {
		return reaction == 4 || (flags & KNOCKED_OUT) != 0L;
	}

	public final boolean isSpinning() {
		return reaction == 3 || reaction == 15 || reaction == 16;
	}

	/** Knocked out. */
	public final boolean isWrecked() {
		return (flags & KNOCKED_OUT) != 0L;
	}

	/** Heavy damage. */
	public final boolean isWarning() {
		// Below 30 % of the maximum.
		return maxHealth > 0 && health < maxHealth * 3 / 10;
	}

	public final boolean isHidden() {
		return !active || !visible;
	}

	/** Has armour that speed-trap hits wear down. */
	public final boolean hasShield() {
		return (flags & DAMAGEABLE) != 0L && maxHealth > 0;
	}

	/** Armour left (health above half). */
	public final int shieldLevel() {
		// Negative once the health is below half.
		return health - (maxHealth >> 1);
	}

	/** Row in the score tables (the number set by setNumber), -1 if the car is not scored. */
	public final int scoreSlot() {
		if (kind == PLAYER) {
			return 0;
		}
		return (flags & RACER) != 0L && number > 0 ? number : -1;
	}

	/** Whose car: 0 the player's, else the racer number. */
	public final int ownerIndex() {
		// Without a number a car is named by 1 + its model id.
		return kind == PLAYER ? 0 : number > 0 ? number : 1 + modelId;
	}

	/** Car id (table 2) of the model. */
	public final int getModelId() {
		return modelId;
	}

	/** Police siren state: 0 on, 1 stopped (gave up), 2 wrecked. */
	public final int getSirenState() {
		if (isWrecked()) {
			return 2;
		}
		if (behaviour == B_RETREAT || !showEffect) {
			return 1;
		}
		return 0;
	}

	// ------------------------------------------------------------------ collisions, damage, AI links

	public final int altitude() {
		return altitude;
	}

	/** Width in road units. */
	public final int width() {
		// 0.55 for heavy vehicles, else 0.4.
		return (flags & HEAVY) != 0L ? 36044 : 26214;
	}

	/** Length in track units (from the car's collision box). */
	public final int bodyLength() {
		if ((flags & CAR) == 0L) {
			// Objects: 0.8.
			return 52428;
		}
		int len;
		try {
			len = owner.engine.getCarLength(modelId);
		} catch (RuntimeException e) {
			len = 0;
		}
		// Lengths outside 0.6 .. 3.0 fall back to 1.5 (heavy) or 1.1.
		if (len < 39321 || len > 196608) {
			len = (flags & HEAVY) != 0L ? 98304 : 72089;
		}
		return len;
	}

	/** In contact (the race sets it on a collision; the race clears it every frame): no near-miss bonus while it lasts. */
	public final void setColliding(boolean on) {
		if (on) {
			statusBits |= IN_CONTACT;
			contactTime = 800;
		} else if (contactTime <= 0) {
			statusBits &= ~IN_CONTACT;
		}
	}

	/** The cell this one last touched; an item touched by the player is collected. */
	public final void setLastContact(Cell other) {
		lastContact = other;
		contactTime = 800;
		statusBits |= IN_CONTACT;
		if (other == null) {
			return;
		}
		// An item only counts while it is visible, which happens from mode 1 on.
		if (kind == ITEM && other.kind == PLAYER && visible) {
			if (mode == 1) {
				// the armed target (mode 6, once the escorts are down) reached
				owner.endChallenge(true);
			}
			owner.applyBoost();
			other.bonus += 250;
			// Return at once: deactivate has cleared this cell.
			deactivate();
			return;
		}
		if ((flags & POLICE) != 0L && other.kind == PLAYER && !pursuing && (flags & GHOST) == 0L) {
			// touching the police starts a pursuit
			trigger();
		}
	}

	/**
	 * Reacts to a hit. reaction: 0 .. 2 side bumps (light .. hard), 3 spin, 4 roll/wreck, 5/6 rear bumps,
	 * 7 head-on, 15 skid, 16 full spin, 17 police ram, 18 swerve; side 0/1 picks the way the car turns.
	 */
	public final void playReaction(int id, int side) {
		if (!active) {
			return;
		}
		// While spin-proof, a spin becomes a hard side bump.
		if ((id == 3 || id == 15 || id == 16) && (flags & SPIN_PROOF) != 0L) {
			id = 2;
		}
		// Side 0 turns one way (-1), any other value the other (+1).
		int sign = side != 0 ? 1 : -1;
		int length;
		int swing;
		switch (id) {
			case 0:
				length = 250;
				swing = 3276;
				break;
			case 1:
				length = 400;
				swing = 6553;
				speed -= speed >> 5;
				break;
			case 2:
				length = 500;
				swing = 13107;
				speed -= speed >> 4;
				break;
			case 3:
				length = 1200;
				swing = FixedMath.TWO_PI;
				speed = speed >> 1;
				break;
			case 4:
				length = 2000;
				swing = FixedMath.TWO_PI;
				speed = speed * 3 >> 3;
				altitudeSpeed = 262144;
				// 6554 is just above the isAirborne threshold, so a roll counts as airborne at
				// once; at 4.0 up and 20.0 gravity it peaks after 0.2 s, 0.4 high.
				altitude = altitude < 6554 ? 6554 : altitude;
				break;
			case 5:
				length = 250;
				swing = 3276;
				break;
			case 6:
				length = 400;
				swing = 6553;
				break;
			case 7:
				length = 800;
				swing = 19660;
				break;
			case 15:
				length = 700;
				swing = 39321;
				speed -= speed >> 3;
				break;
			case 16:
				length = 1500;
				swing = FixedMath.TWO_PI;
				speed = speed * 3 >> 3;
				break;
			case 17:
				length = 600;
				swing = 13107;
				break;
			case 18:
				length = 700;
				swing = 26214;
				lateralPush += sign * 52428;
				break;
			default:
				length = 300;
				swing = 3276;
				break;
		}
		// The speed loss above happens even when a stronger reaction is running and this one is
		// refused.
		if (reaction >= 0 && reactionTime > 0 && severity(reaction) > severity(id)) {
			// a stronger reaction is already running
			return;
		}
		reaction = id;
		reactionLength = length;
		reactionTime = length;
		reactionSide = side;
		reactionYaw = sign * swing;
		if (id == 3 || id == 15 || id == 16 || id == 4) {
			// no second spin straight after this one
			flags |= SPIN_PROOF;
			// Spin-proof lasts the reaction plus 2 s.
			spinProofTime = length + 2000;
		}
		if (speed < 0) {
			speed = 0;
		}
	}

	private static int severity(int id) {
		switch (id) {
			case 4:
				return 5;
			case 3:
			case 16:
				return 4;
			case 15:
			case 7:
				return 3;
			case 2:
			case 17:
			case 18:
				return 2;
			default:
				return 1;
		}
	}

	private void updateReaction(int dt) {
		if (reaction < 0) {
			if (yaw != 0 && !isWrecked()) {
				// Outside a reaction the yaw shrinks by a quarter each frame and snaps to 0 below
				// 256.
				yaw -= yaw >> 2;
				if (Math.abs(yaw) < 256) {
					yaw = 0;
				}
			}
			return;
		}
		reactionTime -= dt;
		if (reactionTime <= 0) {
			reaction = -1;
			reactionTime = 0;
			flags &= ~(HARD_HIT | SOFT_HIT);
			if (!isWrecked()) {
				yaw = 0;
			}
			return;
		}
		// Fraction of the reaction done, 0 .. 1.
		int done = FixedMath.div(reactionLength - reactionTime, reactionLength);
		// playReaction uses exactly ±TWO_PI for the full turns (3, 4, 16), so this test picks them
		// out.
		if (reactionYaw == FixedMath.TWO_PI || reactionYaw == -FixedMath.TWO_PI) {
			// a full turn
			yaw = FixedMath.wrapAngle(FixedMath.mul(reactionYaw, done));
		} else {
			// a wobble: out and back
			int swing = done < 32768 ? done << 1 : (ONE - done) << 1;
			yaw = FixedMath.mul(reactionYaw, swing);
		}
	}

	/** A reaction turning a random way (rumble). */
	public final void playRandomReaction(int id) {
		playReaction(id, owner.engine.randomRange(0, 1));
	}

	/** Damage from driving into an object or a stinger (repeats within 0.4 s, while still touching, are ignored). */
	public final void addDamage(int amount) {
		// Ignored within 400 ms of the last damage.
		if (sinceDamage < 400) {
			return;
		}
		damage(amount);
	}

	private void damage(int amount) {
		if ((flags & DAMAGEABLE) == 0L || maxHealth <= 0 || isWrecked()) {
			return;
		}
		// amount is in whole points.
		health -= amount << 16;
		flashCounter++;
		cooldown = 0;
		sinceDamage = 0;
		showEffect = true;
		if (health <= 0) {
			health = 0;
			knockOut();
		}
	}

	public final int health() {
		return health;
	}

	public final int maxHealth() {
		return maxHealth;
	}

	/** A static object was driven into: a breakable one goes. */
	public final void onStruck() {
		flashCounter++;
		if ((statusBits & BREAKABLE) != 0L) {
			Cell player = owner.player();
			if (player != null) {
				player.bonus += 50;
			}
			deactivate();
		}
	}

	/** Counts a collision: damage by the reaction it caused (doubled by a heavy attacker). */
	public final void registerHit(int hitReaction, boolean heavy) {
		hitCounter++;
		flashCounter++;
		cooldown = 0;
		// The hit still counts for the combo and the blink even when it does no damage.
		if (sinceDamage < 400) {
			// still in contact from the last hit (the race reports a touch every frame): no new damage
			return;
		}
		int damage;
		switch (hitReaction) {
			case 0:
				damage = 2;
				break;
			case 1:
				damage = 5;
				break;
			case 2:
				damage = 9;
				break;
			case 3:
			case 4:
			case 15:
			case 16:
				damage = 20;
				break;
			case 7:
				damage = 15;
				break;
			default:
				damage = 4;
				break;
		}
		if (heavy) {
			damage <<= 1;
		}
		if (hitCounter > 2) {
			// a string of hits in quick succession hurts more
			damage += Math.min(hitCounter, 6);
		}
		if (kind == PLAYER) {
			// the player's car is built to take it, a string of hits too
			damage = (damage + 1) >> 1;
		}
		Cell player = owner.player();
		if (player != null && player != this && lastContact == player) {
			// The player scores ten points per point of damage dealt.
			player.bonus += damage * 10;
		}
		damage(damage);
	}

	private void knockOut() {
		Cell player = owner.player();
		// The player's wreck is handled here; for any other car it is handed to the race.
		if (kind == PLAYER) {
			flags |= KNOCKED_OUT;
			playReaction(4, reactionSide);
			nitro = false;
			owner.onPlayerWrecked();
			return;
		}
		if (player != null && lastContact == player) {
			player.bonus += 1000;
			owner.applyBoost();
		}
		owner.onKnockout(this);
	}

	/** Knocked out (the race has set KNOCKED_OUT): the car crashes and stops. */
	public final void onKnockedOut() {
		flags |= KNOCKED_OUT;
		flags &= ~(RAMMER | AGGRESSIVE);
		leavePursuit();
		playReaction(4, reactionSide);
		wreckTime = 0;
		nitro = false;
		behaviour = B_NONE;
		guard = false;
	}

	/** Hit combo counter. */
	public final void setHitCounter(int value) {
		hitCounter = value;
	}

	/** Escort formation: ride alongside the player. */
	public final void setGuard(boolean on) {
		guard = on;
	}

	/** Gives up: stops chasing or racing, falls back and leaves once out of sight. */
	public final void turnAround() {
		leavePursuit();
		behaviour = B_RETREAT;
		flags &= ~(RAMMER | AGGRESSIVE);
		guard = false;
		triggerState = 0;
		Cell player = owner.player();
		// VIEW is 14.0.
		if (player != null && Math.abs(getRelativeDistance()) > VIEW) {
			// already out of sight: gone at once (the race ends a takedown event on a police car this far away, once)
			deactivate();
		}
	}

	/** Police: the player did something (went off the road, touched it): block or chase now. */
	public final void trigger() {
		if ((flags & POLICE) == 0L || isWrecked()) {
			return;
		}
		flags &= ~GHOST;
		// More than 1.0 ahead and not yet triggered: block the road; a second trigger, or a car
		// level with or behind the player, chases.
		if (getRelativeDistance() > ONE && triggerState == 0) {
			// ahead: stop and block the road
			triggerState = 1;
		} else {
			triggerState = 2;
			owner.clearRedraw();
		}
		if (behaviour == B_RETREAT || behaviour == B_NONE || behaviour == B_CRUISE) {
			behaviour = B_PURSUE;
		}
		joinPursuit();
	}

	public final Cell followTarget() {
		return followTarget;
	}

	public final void setFollowTarget(Cell target) {
		// Self-links are dropped.
		followTarget = target == this ? null : target;
	}

	public final Cell overtakeTarget() {
		return overtakeTarget;
	}

	public final void setOvertakeTarget(Cell target) {
		overtakeTarget = target == this ? null : target;
	}

	/** 0: look for cars ahead in track order; 1: behind (the car drives against the track). */
	public final int searchDirection() {
		return oncoming ? 1 : 0;
	}

	/** Distance covered, in whole track units. */
	public final int distanceScore() {
		return odometer >> 16;
	}

	/** Points for takedowns, hits, items and broken objects. */
	public final int bonusScore() {
		return bonus;
	}

	/** Shows or stops the effect sprite (siren, damage smoke); stopped smoke comes back with the next damage. */
	public final void setEffectShown(boolean on) {
		showEffect = on;
		if (!on) {
			effect.setActive(false);
		}
	}

	// ------------------------------------------------------------------ rendering

	public final int getScreenX() {
		return screenX;
	}

	public final void setScreenX(int x) {
		screenX = x;
		onScreen = true;
	}

	public final int getScreenY() {
		return screenY;
	}

	public final void setScreenY(int y) {
		screenY = y;
		onScreen = true;
	}

	public final int getDepth() {
		return depth;
	}

	public final void setDepth(int value) {
		depth = value;
	}

	/** Rows hidden by a hill in front of the car. */
	public final void setClipOffset(int value) {
		clipOffset = value;
	}

	public final int getClipOffset() {
		return clipOffset;
	}

	/** Projected on the screen this frame. */
	public final boolean isOnScreen() {
		return onScreen && visible && active;
	}

	/** Siren (police) or damage smoke (player); null if the car has none. */
	public final Sprite getEffectSprite() {
		if ((flags & POLICE) != 0L || kind == PLAYER) {
			return effect;
		}
		return null;
	}

	private void locate() {
		// Cached until a position or lateral change clears worldValid.
		if (worldValid) {
			return;
		}
		TrackPath track = owner.track();
		if (track != null && track.length() > 0) {
			track.locate(world, position, lateral);
		} else {
			world[0] = lateral;
			world[1] = position;
			world[2] = 0;
			world[3] = ONE;
		}
		// Oncoming traffic faces the other way.
		if (oncoming) {
			world[2] = -world[2];
			world[3] = -world[3];
		}
		worldValid = true;
	}

	/** World x. */
	public final int getX() {
		locate();
		return world[0];
	}

	/** World z. */
	public final int getY() {
		locate();
		return world[1];
	}

	/** Heading vector x. */
	public final int getDirX() {
		locate();
		return world[2];
	}

	/** Heading vector z. */
	public final int getDirY() {
		locate();
		return world[3];
	}

	/** Yaw from changing lanes (radians). */
	public final int getBank() {
		// Sideways over forward speed, within ±0.3 rad; 0 at or below 1.0, where the ratio would
		// be huge.
		int bank = speed > ONE ? FixedMath.div(lateralVelocity, speed) : 0;
		if (bank > 19660) {
			bank = 19660;
		} else if (bank < -19660) {
			bank = -19660;
		}
		return bank;
	}

	/** Yaw from a hit or a spin (radians). */
	public final int getYaw() {
		return yaw;
	}

	/** Small marker over an opponent (red) or police car (blue). */
	public final void drawLabel(Graphics g, int x, int y) {
		if (!active) {
			return;
		}
		int color = (flags & POLICE) != 0L ? 0x3060ff : (flags & RACER) != 0L ? 0xff3020 : 0xffffff;
		// Blinks yellow on odd blink counts.
		if (isWarning() && (flashCounter & 1) != 0) {
			color = 0xffff00;
		}
		g.setColor(color);
		for (int i = 0; i < 4; i++) {
			// Four shrinking lines: a 7-pixel downward triangle above (x, y).
			g.drawLine(x - 3 + i, y - 4 + i, x + 3 - i, y - 4 + i);
		}
	}

	/** The player's marker: a yellow arrow pointing down at (x, y). */
	public final void drawPointer(Graphics g, int x, int y) {
		g.setColor(0xffff00);
		for (int i = 0; i < 5; i++) {
			g.drawLine(x - 4 + i, y - 5 + i, x + 4 - i, y - 5 + i);
		}
		g.setColor(0);
		g.drawLine(x - 5, y - 6, x + 5, y - 6);
	}

	/** A stinger's warning icon: a blinking red/white diamond. */
	public final void drawIcon(Graphics g, int x, int y) {
		if (status == 0) {
			return;
		}
		// Flips every 150 ms.
		boolean blink = ((lapTime + stingerTimer) / 150 & 1) == 0;
		g.setColor(status == 2 || blink ? 0xff2020 : 0xffffff);
		for (int i = 0; i < 4; i++) {
			g.drawLine(x - i, y - 3 + i, x + i, y - 3 + i);
			g.drawLine(x - i, y + 3 - i, x + i, y + 3 - i);
		}
	}

	private int roadEdge() {
		return LookupTables.layout[0];
	}

	private int barrier() {
		return LookupTables.layout[0] + LookupTables.layout[2];
	}
}
