/*
 * Simulates the player's car on a looping track made of segments, and draws the cockpit overlay.
 * update runs each step in a fixed order. updateForces sets damping, turnFactor and targetSpeed
 * from the current segment. updateSteering turns input and slope into forces, and
 * integrateVelocity turns those forces into lateralVel, swayRate and speed. updateTilt picks the
 * steering-wheel pose, then updatePosition advances along the segments, settles the height and
 * calls updateView and placeSprites. Most quantities are fixed-point with 8 fractional bits, time
 * steps are divided by 1024, and state is shared through static fields of RallyCanvas and its
 * track.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Racer {

	/**
	 * Cockpit sprites. They must be assigned before draw, updateView or placeSprites run.
	 * placeSprites positions every part relative to downPart, and releaseSprites nulls all five.
	 */
	public BitmapFont downPart;
	public BitmapFont leftPart;
	public BitmapFont upPart;
	public BitmapFont handsPart;
	public BitmapFont cleanerPart;

	/**
	 * segIndex and segOffset locate the car along the track. segRemainder holds segOffset with 8
	 * fractional bits, so offset 40 is stored as 10240.
	 */
	public int segIndex;
	public int segOffset;
	public int segRemainder;
	public int lateralOffset;
	public int leanOffset;
	public int centerOffset;
	public int height;
	public int pitch;
	public int clearance;
	public int roadHeight;
	public int fracOffset;
	public int segBase;
	public int worldPos;
	public int groundY;

	public int jumpHeight;

	public int slideForce;
	public int drive;
	public int steerAccum;
	public int steerLimitLeft;
	public int steerLimitRight;
	public int lateralForce;
	public int lateralPush;
	public int steerRate;
	public int topSpeed;
	public int targetSpeed;
	public int lateralVel;

	public int swayRate;
	public int speed;
	public int lateralDamp;
	public int swayDamp;
	public int turnFactor;
	public int slopePull;
	public int wheelTurn;

	public int trackId;
	public int trackLength;
	public int lapCount;
	public int checkpointTime;

	public short mass;
	public short bounceDamp;
	/**
	 * 0 is the countdown, 1 is racing, 2 is finished after the last lap, and 3 is out after the
	 * third crash.
	 */
	public byte state;

	/**
	 * Cycles 0, 1, 2 through track.checkpoints, and reaching index 0 counts a lap.
	 */
	public byte checkpointIndex;
	public byte crashCount;
	public byte heightOffset;

	public boolean grounded;
	public boolean airborne;
	public boolean crashFlag;

	public byte hitType;
	/**
	 * 0 is centred, 1..3 is one side and 4..6 the other. updateTilt moves it one step per update
	 * toward targetTilt.
	 */
	public byte tiltLevel;
	public byte edgeHit;
	public byte targetTilt;
	public byte flickerFrame;
	public byte flickerDir;
	public byte cameraHeight;
	public byte offTrackSide;

	public short prevSegment = -1;
	public boolean leftWarning;
	public boolean rightWarning;
	public byte leftBlink;
	public byte rightBlink;

	/**
	 * Per track, two times in raceIndex units (1024 per second). A time at or below the first
	 * gives result 3, and at or below the second gives 2. For example, 189440 is 185 s, shown as
	 * 03'05''000.
	 */
	public static int[][] medalThresholds = {
		{189440, 192512},
		{190464, 194560},
		{180224, 183296},
		{178176, 182272},
		{177152, 180224},
		{180224, 183296}
	};

	/**
	 * Starts at offset 40 of segment 0, 50 units up and airborne, so the car drops onto the road.
	 * The limits are given in whole units and shifted to 8 fractional bits. It reads
	 * RallyCanvas.track, so the track must exist first.
	 */
	public Racer(int mass, int maxSpeed, int steerLimit, int steerMax, boolean withController) {
		segRemainder = segOffset = 40;
		segRemainder <<= 8;
		segBase = 0;
		height = 50;
		checkpointTime = -1;
		this.mass = (short)mass;
		bounceDamp = 192;
		state = 0;
		checkpointIndex = 1;
		crashCount = 0;
		crashFlag = false;
		steerLimitLeft = steerLimit << 8;
		steerLimitRight = steerMax << 8;
		topSpeed = maxSpeed << 8;
		targetSpeed = topSpeed;
		airborne = true;
		targetTilt = 0;
		tiltLevel = 0;
		flickerFrame = 0;
		flickerDir = 1;
		trackId = RallyCanvas.track.cosStep;
		trackLength = RallyCanvas.track.sinStep;
		cameraHeight = (byte)-128;
	}

	public void releaseSprites() {
		downPart.release();
		downPart = null;
		leftPart.release();
		leftPart = null;
		upPart.release();
		upPart = null;
		handsPart.release();
		handsPart = null;
		cleanerPart.release();
		cleanerPart = null;
	}

	/**
	 * Parts are drawn back to front, so later parts overlap earlier ones.
	 */
	public void draw(Graphics g) {
		downPart.setFrame(0);
		downPart.draw(g);
		leftPart.setFrame(0);
		leftPart.draw(g);
		upPart.setFrame(0);
		upPart.draw(g);
		// The wiper is drawn twice, the second copy shifted right and down. This moves
		// cleanerPart, so placeSprites must reset it before the next draw.
		cleanerPart.setFrame(flickerFrame);
		cleanerPart.draw(g);
		cleanerPart.x = cleanerPart.x + (cleanerPart.width - 4);
		cleanerPart.y = cleanerPart.y + 1;
		cleanerPart.draw(g);

		// A fresh random bit each draw makes the hands jitter. tiltLevel 0 uses frame 0, 1..3 uses
		// animMode 0 with frame 1 or 2, and 4..6 uses animMode 2 with the same frames.
		int f = GameData.randomInt() & 1;
		if(tiltLevel == 0) {
			handsPart.animMode = f == 0 ? 0 : 2;
			handsPart.setFrame(0);
		} else if(tiltLevel < 4) {
			handsPart.animMode = 0;
			handsPart.setFrame(1 + f);
		} else {
			handsPart.animMode = 2;
			handsPart.setFrame(1 + f);
		}
		handsPart.draw(g);
	}

	/**
	 * All three factors start from the low byte of track.baseDamp, and the current segment's kerb
	 * or grip values are added depending on which side the car is on. The car is off track when
	 * |lateralOffset| exceeds scrollWidth/2.
	 */
	public void updateForces() {
		int maxDamp = 256;
		lateralDamp = RallyCanvas.track.baseDamp & 255;
		swayDamp = RallyCanvas.track.baseDamp & 255;
		turnFactor = RallyCanvas.track.baseDamp & 255;

		if(grounded) {
			if(lateralOffset < -RallyCanvas.track.scrollWidth / 2) {
				// Holding the key toward the road cuts the extra kerb damping from twice the kerb
				// value to one eighth of it.
				if(!RallyCanvas.rightHeld) {
					lateralDamp = lateralDamp + ((RallyCanvas.track.segments[segIndex].leftKerb & 255) << 1);
				} else {
					lateralDamp = lateralDamp + ((RallyCanvas.track.segments[segIndex].leftKerb & 255) / 8);
				}
				turnFactor = turnFactor + ((RallyCanvas.track.segments[segIndex].leftKerb & 255) + 40);
				offTrackSide = 1;
			} else if(lateralOffset > RallyCanvas.track.scrollWidth / 2) {
				if(!RallyCanvas.leftHeld) {
					lateralDamp = lateralDamp + ((RallyCanvas.track.segments[segIndex].rightKerb & 255) << 1);
				} else {
					lateralDamp = lateralDamp + ((RallyCanvas.track.segments[segIndex].rightKerb & 255) / 8);
				}
				turnFactor = turnFactor + ((RallyCanvas.track.segments[segIndex].rightKerb & 255) + 40);
				offTrackSide = 2;
			} else {
				offTrackSide = 0;
				if(lateralOffset < 0) {
					lateralDamp = lateralDamp + ((RallyCanvas.track.segments[segIndex].leftGrip & 255) << 1);
					turnFactor = turnFactor + (RallyCanvas.track.segments[segIndex].leftGrip & 255);
				} else {
					lateralDamp = lateralDamp + ((RallyCanvas.track.segments[segIndex].rightGrip & 255) << 1);
					turnFactor = turnFactor + (RallyCanvas.track.segments[segIndex].rightGrip & 255);
				}

				// Wet weather lowers lateral damping by 5 but keeps it at least 1.
				if(Track.weatherType != 0) {
					lateralDamp -= 5;
					if(lateralDamp <= 0) {
						lateralDamp = 1;
					}
				}
			}
		}

		// Rough surfaces are scaled by 4/3, so 96 becomes 128.
		if(turnFactor >= 64) {
			turnFactor <<= 2;
			turnFactor /= 3;
		}
		// integrateVelocity multiplies by (256 - damp)/256, so these caps keep that factor
		// non-negative, and lateralDamp at least halves nothing beyond 128.
		if(lateralDamp > maxDamp / 2) {
			lateralDamp = maxDamp / 2;
		}
		if(swayDamp > maxDamp) {
			swayDamp = maxDamp;
		}
		if(turnFactor > maxDamp) {
			turnFactor = maxDamp;
		}

		// Only at speed 7680 (30 whole units) or more: hitType 2 means off track and 1 means a
		// rough surface. Both shake the view in updateView.
		hitType = 0;
		if(speed >= 7680) {
			if(offTrackSide != 0) {
				hitType = 2;
				RallyCanvas.pendingIcon = 4;
			} else if(turnFactor >= 64) {
				hitType = 1;
				RallyCanvas.pendingIcon = 4;
				if(RallyCanvas.soundOn) {
					RallyCanvas.connection.play(GameData.soundMud[0], 0);
				}
			} else if(turnFactor < 32 && grounded && RallyCanvas.soundOn) {
				RallyCanvas.connection.play(GameData.soundWater[0], 0);
			}
		}

		int bank = RallyCanvas.track.segments[segIndex].angle;
		// Negative angles are wrapped by sineTableLen so they index the upper part of the table.
		if(bank < 0) {
			bank += RallyCanvas.track.sineTableLen;
		}

		// turnFactor 256 gives target speed 0. sineTable entries are fractions of 32768.
		targetSpeed = topSpeed * (maxDamp - turnFactor) / maxDamp;
		// Example: topSpeed 25600 and turnFactor 64 give 19200. A sine entry of 8192 then removes
		// 4800, leaving 14400.
		targetSpeed -= targetSpeed * RallyCanvas.track.sineTable[bank] >> 15;
	}

	/**
	 * When grounded and not out, chooses targetTilt from steering keys, lateral force and
	 * wheelTurn. It then steps tiltLevel and finally sets edgeHit.
	 */
	public void updateTilt() {
		if(!grounded || state == 3) {
			// nothing
		} else if(state == 2) {
			targetTilt = 0;
			// Once the finished car has stopped and no transition is running, transition 3 is
			// requested.
			if(RallyCanvas.transitionLength == 0 && speed == 0) {
				RallyCanvas.setPendingTransition(3, 1000000, false);
			}
		} else {
			int speedLevel;
			int forceLevel;
			int laneLevel;

			if(RallyCanvas.rightHeld) {
				if(slopePull >= 0) {
					if(speed >= 7680) {
						targetTilt = 1;
					} else {
						targetTilt = 0;
					}
				} else {
					// Example: at half of topSpeed speedLevel is 1; lateralForce at
					// steerLimitRight gives 3, capped to 2; (1+2)/2 = 1, so targetTilt is 2.
					speedLevel = speed * 3 / topSpeed;
					if(speedLevel >= 3) {
						speedLevel = 2;
					}
					forceLevel = 0;
					if(lateralForce >= 0) {
						forceLevel = lateralForce * 3 / steerLimitRight;
					}
					if(forceLevel >= 3) {
						forceLevel = 2;
					}
					laneLevel = (speedLevel + forceLevel) / 2;
					targetTilt = (byte)(1 + laneLevel);
				}
			} else if(RallyCanvas.leftHeld) {
				if(slopePull <= 0) {
					if(speed >= 7680) {
						targetTilt = 4;
					} else {
						targetTilt = 0;
					}
				} else {
					speedLevel = speed * 3 / topSpeed;
					if(speedLevel >= 3) {
						speedLevel = 2;
					}
					forceLevel = 0;
					if(lateralForce <= 0) {
						forceLevel = -lateralForce * 3 / steerLimitRight;
					}
					if(forceLevel >= 3) {
						forceLevel = 2;
					}
					laneLevel = (speedLevel + forceLevel) / 2;
					targetTilt = (byte)(4 + laneLevel);
				}
			} else {
				targetTilt = 0;
			}

			// Each 256 of wheelTurn adds one step and forces the matching side, clamped to 3 or 6.
			if(wheelTurn > 0) {
				int turnLevel = wheelTurn / 256;
				if(targetTilt == 0) {
					targetTilt = 1;
				}
				targetTilt += turnLevel;
				if(targetTilt >= 4) {
					targetTilt = 3;
				}
			} else if(wheelTurn < 0) {
				int turnLevel = -wheelTurn / 256;
				if(targetTilt == 0) {
					targetTilt = 4;
				}
				targetTilt += turnLevel;
				if(targetTilt >= 7) {
					targetTilt = 6;
				}
			}
		}

		// Switching sides unwinds through 0. From tiltLevel 2 toward 5 the sequence is 1, 0, 4, 5.
		if(targetTilt >= 4 && targetTilt < 7) {
			if(tiltLevel == 0) {
				tiltLevel = 4;
			} else if(tiltLevel >= 4 && tiltLevel < 7) {
				if(tiltLevel < targetTilt) {
					tiltLevel++;
				} else if(tiltLevel > targetTilt) {
					tiltLevel--;
				}
			} else if(tiltLevel == 1) {
				tiltLevel = 0;
			} else {
				tiltLevel--;
			}
		} else if(targetTilt >= 1 && targetTilt < 4) {
			if(tiltLevel == 0) {
				tiltLevel = 1;
			} else if(tiltLevel >= 1 && tiltLevel < 4) {
				if(tiltLevel < targetTilt) {
					tiltLevel++;
				} else if(tiltLevel > targetTilt) {
					tiltLevel--;
				}
			} else if(tiltLevel == 4) {
				tiltLevel = 0;
			} else {
				tiltLevel--;
			}
		} else if(tiltLevel == 4 || tiltLevel == 1) {
			tiltLevel = 0;
		} else if(tiltLevel != 0) {
			tiltLevel--;
		}

		// A segment angle beyond ±5 on the ground, or swayRate beyond ±4096 in the air, sets
		// edgeHit to 1 or 2. updateView turns this into ±2 pitch.
		edgeHit = 0;
		if(grounded) {
			if(RallyCanvas.track.segments[segIndex].angle > 5) {
				edgeHit = 1;
				return;
			}
			if(RallyCanvas.track.segments[segIndex].angle < -5) {
				edgeHit = 2;
				return;
			}
		} else {
			if(swayRate > 4096) {
				edgeHit = 1;
				return;
			}
			if(swayRate < -4096) {
				edgeHit = 2;
			}
		}
	}

	public void updateSteering(int dt) {
		if(offTrackSide == 0) {
			// Opposes the segment's baseDelta in proportion to speed and mass, and is zero off
			// track.
			slopePull = -(RallyCanvas.track.segments[segIndex].baseDelta * speed / 256) * mass / 1024;
		} else {
			slopePull = 0;
		}

		slideForce = 0;
		if(state == 1 && grounded) {
			if(RallyCanvas.rightHeld) {
				// A turn key pushes sideways at speed/48. With a slope the sign is forced to match
				// the key; on low grip (turnFactor under 32) the push is scaled down.
				slideForce = speed / 48;
				if(slopePull != 0) {
					if(slideForce < 0) {
						slideForce = -slideForce;
					}
				} else if(turnFactor < 32) {
					slideForce = slideForce * turnFactor / 32;
				}
			} else if(RallyCanvas.leftHeld) {
				slideForce = -speed / 48;
				if(slopePull != 0) {
					if(slideForce > 0) {
						slideForce = -slideForce;
					}
				} else if(turnFactor < 32) {
					slideForce = slideForce * turnFactor / 32;
				}
			}
		}

		// On low grip part of the push moves into wheelTurn. For example, turnFactor 0 and
		// slideForce 100 move 50 to wheelTurn and leave 50.
		if(turnFactor < 32) {
			int slideShare = slideForce * (32 - turnFactor) / 64;
			wheelTurn = wheelTurn + slideShare;
			slideForce -= slideShare;
		}

		// wheelTurn decays to 4/5 each step and snaps to zero inside ±16. While it is nonzero it
		// cancels slideForce.
		wheelTurn <<= 2;
		wheelTurn /= 5;
		if(wheelTurn > -16 && wheelTurn < 16) {
			wheelTurn = 0;
		}
		if(wheelTurn != 0) {
			slideForce = 0;
		}

		lateralForce = slideForce + slopePull;
		if(lateralForce >= -16 && lateralForce <= 16) {
			lateralForce = 0;
		}
		if(state != 1) {
			lateralForce = 0;
		}

		int bank = RallyCanvas.track.segments[segIndex].angle;
		if(bank < 0) {
			bank += RallyCanvas.track.sineTableLen;
		}

		drive = 0;
		// lateralPush feeds swayRate, which updatePosition adds to height, so this gravity term,
		// scaled by the track's 15-bit cosine of the bank, pulls the car down.
		lateralPush = drive - (RallyCanvas.track.gravity * 256 * RallyCanvas.track.cosine(bank) >> 15);

		// jumpHeight was set by the previous updatePosition. The upward impulse grows with
		// speed/topSpeed and is divided by dt, and airborne keeps the height from snapping to the
		// road.
		if(grounded && jumpHeight != 0 && speed > 7680) {
			lateralPush += jumpHeight * speed / topSpeed * 256 * 1024 / dt * 7 / 10;
			airborne = true;
		}

		// steerAccum acts as throttle. Down or not racing ramps it toward -steerLimitLeft,
		// otherwise it ramps toward steerLimitRight, each limit being reached over 1024 time
		// units. Reversing direction first resets it to 0.
		if(RallyCanvas.downHeld || state != 1) {
			if(steerAccum > 0) {
				steerAccum = 0;
			}
			steerAccum -= steerLimitLeft * dt / 1024;
			if(steerAccum < -steerLimitLeft) {
				steerAccum = -steerLimitLeft;
			}
		} else {
			if(steerAccum < 0) {
				steerAccum = 0;
			}
			steerAccum += (steerLimitRight * dt) / 1024;
			if(steerAccum > steerLimitRight) {
				steerAccum = steerLimitRight;
			}
		}

		int maxPush;
		if(grounded) {
			// maxPush is the acceleration that would reach targetSpeed in one step, so taking the
			// lesser of it and steerAccum keeps speed from overshooting. mass*dt must be nonzero.
			maxPush = (targetSpeed - speed) * 1024 / (mass * dt);

			if(maxPush > steerLimitRight) {
				maxPush = steerLimitRight;
			}
			if(maxPush < -steerLimitRight) {
				maxPush = -steerLimitRight;
			}
			steerRate = steerAccum;
			if(steerRate > maxPush) {
				steerRate = maxPush;
			}
		} else {
			steerRate = 0;
		}
	}

	/**
	 * Each velocity gains mass*force*dt/1024 and is then scaled by (256 - damp)/256, so
	 * lateralDamp 128 halves lateralVel. speed is only floored at zero.
	 */
	public void integrateVelocity(int frameMs) {
		lateralVel += mass * lateralForce * frameMs / 1024;
		lateralVel = lateralVel * (256 - lateralDamp) / 256;

		if(state != 1) {
			lateralVel = 0;
		}

		swayRate += mass * lateralPush * frameMs / 1024;
		swayRate = swayRate * (256 - swayDamp) / 256;

		speed += mass * steerRate * frameMs / 1024;
		if(speed < 0) {
			speed = 0;
		}
	}

	/**
	 * Advances along the segments, moves sideways, settles height on the road, sets jumpHeight for
	 * the next step and counts crashes.
	 */
	public void updatePosition(int dt) {
		int oldSeg = segIndex;
		int segOldOffset = segOffset;
		segRemainder += speed * dt / 1024;
		segOffset = segRemainder / 256;
		// Several segments may be crossed in one step. segBase accumulates each segment's
		// baseDelta and is wrapped into [0, sineTableLen). Segment lengths must be positive, since
		// they are also divisors.
		while(segOffset >= RallyCanvas.track.segments[segIndex].length) {
			segRemainder -= RallyCanvas.track.segments[segIndex].length * 256;
			segOffset = segRemainder / 256;
			segBase += RallyCanvas.track.segments[segIndex].baseDelta;
			segIndex++;
			if(segIndex >= RallyCanvas.track.segments.length) {
				segIndex = 0;
			}
		}
		while(segOffset < 0) {
			segBase -= RallyCanvas.track.segments[segIndex].baseDelta;
			segIndex--;
			if(segIndex < 0) {
				segIndex = RallyCanvas.track.segments.length - 1;
			}
			segRemainder += RallyCanvas.track.segments[segIndex].length * 256;
			segOffset = segRemainder / 256;
		}
		while(segBase < 0) {
			segBase += RallyCanvas.track.sineTableLen;
		}
		while(segBase >= RallyCanvas.track.sineTableLen) {
			segBase -= RallyCanvas.track.sineTableLen;
		}
		// Interpolates baseDelta across the current segment, so worldPos moves smoothly and stays
		// in [0, sineTableLen).
		fracOffset = RallyCanvas.track.segments[segIndex].baseDelta * segOffset / RallyCanvas.track.segments[segIndex].length;
		worldPos = segBase + fracOffset;
		while(worldPos < 0) {
			worldPos += RallyCanvas.track.sineTableLen;
		}
		while(worldPos >= RallyCanvas.track.sineTableLen) {
			worldPos -= RallyCanvas.track.sineTableLen;
		}

		// Any nonzero lateralVel moves at least one unit, so small velocities still drift.
		int latMovement = lateralVel * dt / 1024 / 256;
		if(latMovement == 0) {
			if(lateralVel < 0) {
				latMovement = -1;
			}
			if(lateralVel > 0) {
				latMovement = 1;
			}
		}
		lateralOffset += latMovement;
		// Clamped to ±(scrollWidth+30)/2, which is 15 units beyond the off-track threshold.
		if(lateralOffset < -(RallyCanvas.track.scrollWidth + 30) / 2) {
			lateralOffset = -(RallyCanvas.track.scrollWidth + 30) / 2;
		} else if(lateralOffset > (RallyCanvas.track.scrollWidth + 30) / 2) {
			lateralOffset = (RallyCanvas.track.scrollWidth + 30) / 2;
		}

		height = height + swayRate * dt / 1024 / 256;
		roadHeight = computeRoadHeight();
		// On landing the car snaps to the road. A vertical speed above the threshold bounces back
		// at bounceDamp/256 of its value (192 gives 75%); otherwise the car settles.
		if(!airborne || height <= roadHeight) {
			height = roadHeight;
			int settleThreshold = 3 * mass * RallyCanvas.track.gravity * 1024 / dt;
			if(airborne && (swayRate < -settleThreshold || swayRate > settleThreshold)) {
				swayRate = -swayRate * bounceDamp >> 8;
			} else {
				swayRate = 0;
				airborne = false;
			}
		}

		if(!airborne) {
			grounded = true;
		} else {
			grounded = false;
		}

		// Crossing three quarters of the old segment measures the drop in angle to the next
		// segment. For example, angles 8 then 3 give jumpHeight 5, and drops of 2 or less are
		// ignored.
		int kickPoint = RallyCanvas.track.segments[oldSeg].length * 3 / 4;
		boolean crossedSeg = (segIndex != oldSeg && segOldOffset <= kickPoint) || (segIndex == oldSeg && segOldOffset <= kickPoint && segOffset > kickPoint);
		jumpHeight = 0;
		if(crossedSeg) {
			int nextSeg = segIndex;
			if(oldSeg == nextSeg) {
				nextSeg++;
				if(nextSeg >= RallyCanvas.track.segments.length) {
					nextSeg = 0;
				}
			}
			if(RallyCanvas.track.segments[oldSeg].angle >= 0
					&& RallyCanvas.track.segments[oldSeg].angle > RallyCanvas.track.segments[nextSeg].angle) {
				if(RallyCanvas.track.segments[nextSeg].angle >= 0) {
					jumpHeight = RallyCanvas.track.segments[oldSeg].angle - RallyCanvas.track.segments[nextSeg].angle;
				} else {
					jumpHeight = RallyCanvas.track.segments[oldSeg].angle;
				}
				if(jumpHeight <= 2) {
					jumpHeight = 0;
				}
			}
		}

		// updateView must come first, since placeSprites uses the leanOffset and pitch it sets.
		updateView(dt);
		placeSprites();

		// crashFlag makes one off-track episode count once, and it clears only after more than
		// 1024 ms back on track. The third crash ends the race with state 3.
		if(offTrackSide != 0) {
			if(!crashFlag) {
				RallyCanvas.stateStartTime = System.currentTimeMillis();
				crashCount++;
				crashFlag = true;
				if(crashCount != 3) {
					RallyCanvas.setPendingTransition(8, 2048, false);
				} else {
					state = 3;
					RallyCanvas.setPendingTransition(2, 1000000, false);
					if(RallyCanvas.soundOn) {
						RallyCanvas.connection.play(GameData.midiFinish[0], 0);
					}
				}
			}
		} else if(System.currentTimeMillis() - RallyCanvas.stateStartTime > 1024L) {
			crashFlag = false;
		}
	}

	public void update(int dt) {
		// Game A puts the car back on the road unless the race is finished or lost.
		if(state != 2 && state != 3 && RallyCanvas.gameAHeld) {
			RallyCanvas.gameAHeld = false;
			reset();
		}

		updateForces();
		updateSteering(dt);
		integrateVelocity(dt);
		updateTilt();
		updatePosition(dt);

		// Interpolates the angle between this segment and the next by segOffset, with the next
		// index wrapping to 0.
		groundY = RallyCanvas.track.segments[segIndex].angle
				+ (RallyCanvas.track.segments[(segIndex + 1) % RallyCanvas.track.segments.length].angle - RallyCanvas.track.segments[segIndex].angle)
				* segOffset / RallyCanvas.track.segments[segIndex].length;

		updateCheckpoints(dt);

		rightWarning = false;
		leftWarning = false;
		// Stops at the first rival actually touched. leftWarning and rightWarning are set by any rival
		// within 30 units along the same segment, on the side it is on, even without lateral contact.
		for(int rivalIndex = 0; rivalIndex < RallyCanvas.trafficCars.length; rivalIndex++) {
			if(handleRivalCollision(RallyCanvas.trafficCars[rivalIndex])) {
				break;
			}
		}
	}

	/**
	 * Contact needs the same segment and both offsets within 30. Moving toward the rival sideways
	 * reverses lateralVel fourfold, clamped to ±1.5 topSpeed. It returns true on contact even when
	 * no velocity changed.
	 */
	public boolean handleRivalCollision(TrafficCar r) {
		int margin = 30;
		int dispatchTraffic = 0;
		if(segIndex == r.segIndex) {
			int dsp = r.segOffset - segOffset;
			if(dsp > -margin && dsp < margin) {
				int dlat = r.lateralOffset - lateralOffset;
				if(dlat <= 0) {
					leftWarning = true;
				} else {
					rightWarning = true;
				}
				if(dlat > -margin && dlat < margin) {
					if(lateralVel > 0 && dlat > 0 || lateralVel < 0 && dlat < 0) {
						lateralVel = -lateralVel << 2;
						if(lateralVel > topSpeed * 3 / 2) {
							lateralVel = topSpeed * 3 / 2;
						}
						if(lateralVel < -topSpeed * 3 / 2) {
							lateralVel = -topSpeed * 3 / 2;
						}
						dispatchTraffic = 1;
					}

					if(speed >= 0 && dsp >= 0 || speed <= 0 && dsp <= 0) {
						// Bounces off the rival's speed by eight times the difference. For
						// example, rival 5000 and own 6000 give -3000, floored to 0.
						speed = r.speed - (speed - r.speed << 3);
						if(speed < 0) {
							speed = 0;
						}
						if(speed >= topSpeed) {
							speed = topSpeed;
						}
						dispatchTraffic = 1;
					}

					if(RallyCanvas.vibrationOn && dispatchTraffic == 1) {
						vibrate(100, 100);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * raceIndex advances by dt unless finished. In state 0 it counts down with transitions 4, 5
	 * and 6 each 1024 units, and at 4096 racing starts and the clock restarts from 0.
	 */
	public void updateCheckpoints(int dt) {
		if(state != 2) {
			RallyCanvas.raceIndex += dt;
		}

		if(state == 0) {
			if(RallyCanvas.raceIndex >= 4096) {
				state = 1;
				RallyCanvas.raceIndex = 0;
				RallyCanvas.setPendingTransition(1, 1024, false);
				RallyCanvas.pendingIcon = 8;
			} else if(RallyCanvas.raceIndex >= 3072) {
				RallyCanvas.setPendingTransition(6, 1024, false);
			} else if(RallyCanvas.raceIndex >= 2048) {
				RallyCanvas.setPendingTransition(5, 1024, false);
			} else if(RallyCanvas.raceIndex >= 1024) {
				RallyCanvas.setPendingTransition(4, 1024, false);
			}
		}

		// The half-track window keeps a low-numbered checkpoint from matching while the car is
		// still far around the lap.
		if(segIndex >= RallyCanvas.track.checkpoints[checkpointIndex]
				&& segIndex - RallyCanvas.track.checkpoints[checkpointIndex] < RallyCanvas.track.segments.length / 2) {
			checkpointTime = RallyCanvas.raceIndex;
			if(checkpointIndex == 0) {
				lapCount++;
				if(lapCount >= RallyCanvas.track.lapCount) {
					RallyCanvas.stateStartTime = System.currentTimeMillis();
					state = 2;
					RallyCanvas.statusText = formatTime(RallyCanvas.raceIndex);
				}
			}

			checkpointIndex++;
			if(checkpointIndex >= 3) {
				checkpointIndex = 0;
			}
		}
	}

	/**
	 * ts is in 1/1024 s. For example, 189440 gives 3 minutes, 5 seconds and 0 ms, formatted as
	 * 03'05''000; zero gives dashes.
	 */
	public static String formatTime(int ts) {
		if(ts == 0) {
			return "--------";
		}

		StringBuffer sb = new StringBuffer(16);

		int minutes = ts / 61440;
		int seconds = ts - (minutes * 60 << 10) >> 10;
		int milis = ((ts - (minutes * 60 << 10) - (seconds << 10)) * 1000) >> 10;

		if(minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes).append('\'');
		if(seconds < 10) {
			sb.append('0');
		}
		sb.append(seconds).append('\'').append('\'');
		if(milis < 100) {
			sb.append('0');
		}
		if(milis < 10) {
			sb.append('0');
		}
		sb.append(milis);

		return sb.toString();
	}

	/**
	 * Linear height between this segment's height and the next one's, with the last segment
	 * blending into segment 0.
	 */
	public int computeRoadHeight() {
		int nextSeg = segIndex + 1;
		if(nextSeg >= RallyCanvas.track.segments.length) {
			nextSeg = 0;
		}
		return RallyCanvas.track.segments[segIndex].height + segOffset
				* (RallyCanvas.track.segments[nextSeg].height - RallyCanvas.track.segments[segIndex].height) / RallyCanvas.track.segments[segIndex].length;
	}

	public void updateView(int dt) {
		// tiltLevel 1..3 gives 8, 16 or 24, and 4..6 gives -8, -16 or -24.
		if(tiltLevel < 1) {
			leanOffset = 0;
		} else if(tiltLevel < 4) {
			leanOffset = tiltLevel << 3;
		} else {
			leanOffset = -(tiltLevel - 4 + 1) << 3;
		}

		centerOffset = lateralOffset - leanOffset;
		pitch = swayRate / 16384;

		if(edgeHit == 1) {
			pitch = pitch + 2;
		} else if(edgeHit == 2) {
			pitch = pitch - 2;
		}

		clearance = height - roadHeight;
		// Fails if downPart is null, so sprites must be loaded before update.
		heightOffset = (byte)(downPart.height - 7);

		// In wet weather flickerFrame bounces 0, 1, 2, 1, 0 as the wiper frame drawn by draw; in
		// dry weather it stays 0.
		if(Track.weatherType != 0) {
			if(flickerDir == 1) {
				if(flickerFrame == 2) {
					flickerFrame--;
					flickerDir = 0;
				} else {
					flickerFrame++;
				}
			} else if(flickerFrame == 0) {
				flickerFrame++;
				flickerDir = 1;
			} else {
				flickerFrame--;
			}
		} else {
			flickerFrame = 0;
		}

		// A rough surface or off-track jolts pitch randomly, and off-track also vibrates.
		if(hitType == 1 || hitType == 2) {
			pitch -= GameData.randomInt() % 3 - 1;
			if(hitType == 2) {
				vibrate(100, 100);
			}
		}
	}

	/**
	 * Anchors downPart near the screen bottom and places the other parts from it. It halves a
	 * non-negative leanOffset in place, so it should run once per updateView.
	 */
	public void placeSprites() {
		if(leanOffset >= 0) {
			leanOffset /= 2;
		}
		downPart.x = RallyCanvas.centerX - downPart.width / 2 - leanOffset + leftPart.width / 2;
		if(downPart.x > RallyCanvas.screenX + leftPart.width) {
			downPart.x = RallyCanvas.screenX + leftPart.width;
		}

		downPart.y = RallyCanvas.screenY + RallyCanvas.screenHeight - downPart.height - pitch + 4;
		// The panel may sink with pitch but never rises above its bottom-aligned position.
		if(downPart.y < RallyCanvas.screenY + RallyCanvas.screenHeight - downPart.height) {
			downPart.y = RallyCanvas.screenY + RallyCanvas.screenHeight - downPart.height;
		}

		leftPart.x = downPart.x - leftPart.width;
		leftPart.y = downPart.y + downPart.height - leftPart.height;
		if(leftPart.y > RallyCanvas.screenY) {
			leftPart.y = RallyCanvas.screenY;
		}

		upPart.x = downPart.x;
		upPart.y = leftPart.y;

		cleanerPart.x = downPart.x + 32;
		cleanerPart.y = downPart.y - cleanerPart.height;

		handsPart.x = downPart.x + 4;
		handsPart.y = downPart.y + downPart.height - handsPart.height;
	}

	/**
	 * Recentres the car 50 above the last road height, keeping its segment position, the race
	 * clock and the crash count.
	 */
	public void reset() {
		steerAccum = 0;
		drive = 0;
		slideForce = 0;
		steerRate = 0;
		lateralPush = 0;
		lateralForce = 0;
		speed = 0;
		swayRate = 0;
		lateralVel = 0;
		lateralOffset = 0;
		height = roadHeight + 50;
		grounded = false;
		airborne = true;
		wheelTurn = 0;
		targetTilt = 0;
		tiltLevel = 0;
		offTrackSide = 0;
	}

	public void vibrate(int frequency, int duration) {
		if(RallyCanvas.vibrationOn) {
			try {
				// Any exception from vibration is swallowed, so the game keeps running without it.
				Display.getDisplay(RallyCanvas.game).vibrate(duration);
			} catch(Exception ignored) {
			}
		}
	}

	/**
	 * time 0 means no recorded time and gives 0.
	 */
	public static int resultOf(int trackIndex, int time) {
		if(time != 0) {
			if(time <= medalThresholds[trackIndex][0]) {
				return 3;
			} else if(time <= medalThresholds[trackIndex][1]) {
				return 2;
			} else {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Counts tracks, of six, whose stored entry in table 0 earns result 3.
	 */
	public static int completedCount() {
		int count = 0;
		for(int trackIndex = 0; trackIndex < 6; trackIndex++) {
			if(GameData.getTableEntry(0, trackIndex) != 0 && resultOf(trackIndex, GameData.getTableEntry(0, trackIndex)) == 3) {
				count++;
			}
		}
		return count;
	}
}
