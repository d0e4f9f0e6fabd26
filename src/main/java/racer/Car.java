/*
 * Simulates one kart in 1/256-pixel fixed point. Each update call steers an AI kart toward its
 * current waypoint center and applies throttle, friction and drag to speed and velocity. It then
 * resolves hits with effect sprites, other karts and the surface reported by race.getResistance,
 * and advances waypoint and lap progress. draw maps the 0..255 angle to one of 16 sprite frames,
 * and usePowerUp spends the power-up collected on surface type 3.
 */
package racer;

import com.siemens.mp.game.Vibrator;

class Car {
    public RaceScreen race;
    public int drag;
    public int index;
    public int angle;
    public int speed;
    public int maxSpeed;
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int prevVx;
    public int prevVy;
    public int triggerIndex;
    public int triggerX;
    public int triggerY;
    public boolean isAi;
    public int powerUp;
    public int phase;
    public int lap;
    public int finishPlace;
    public boolean hitWall;
    
    /** Creates a new instance of Car */
    public Car(int index, RaceScreen race) {
	this.race = race;
	this.index = index;
	// CAR
	angle = 0; // 0..255
	speed = 0;
	maxSpeed = 3072;
	x = 0;
	y = 0;
	vx = 0;
	vy = 0;
	prevVx = 0;
	prevVy = 0;
	drag = 128;
	hitWall = false;

	triggerIndex = 0; // position we are targeting
	triggerX = race.getWayZoneCenterX(triggerIndex);
	triggerY = race.getWayZoneCenterY(triggerIndex);
	// AI
	isAi = true;
	powerUp = -1;
	
	// Laps
	phase = 0;
	lap = 0;
	finishPlace = -1;

    }
    
    public void draw(ImageStrip vehicleSprite, int cameraX, int cameraY) {
	angle = angle & 0xff;
	vehicleSprite.setOffset((x >> 8) - cameraX - 12, (y >> 8) - cameraY - 17);
	
	// Frames are 16 angle units wide and rounded to the nearest: angle 250 gives (258 >> 4) & 15 =
	// 0, the same frame as angle 5.
	vehicleSprite.setFrame(((angle + 8) >> 4) & 15);
    }
    
    public void update(int throttle, int friction, int turnAmount) {
	int maxTurn;
	
	prevVx = vx;
	prevVy = vy;
	
	if (isAi) {
	    int ndx = triggerX - x;
	    
	    // sinTable[angle + 64] is a quarter turn ahead, so the table needs 320 entries. y
	    // distances are doubled here, while y moves only vy >> 1 per step.
	    int a2 = GameResources.approxAngle(-ndx, (y - triggerY) << 1, GameResources.sinTable[angle],
		    -GameResources.sinTable[angle + 64] << 1);
	    
	    // The byte cast wraps the difference into -128..127 so the kart turns the short way: a2 10
	    // and angle 250 give -240, which wraps to +16.
	    byte delta = (byte)(a2 - angle);
	    
	    if (delta < -16) {
		delta = -16;
	    } else if (delta > 16) {
		delta = 16;
	    }
	    angle += delta;
	}
	
	for (int i = 0; i < 4; i++) {
	    if (race.effectSprites[i].ticksLeft != 0 && race.effectSprites[i].owner != this) {
		// Subtraction binds before the shift, so dx is in whole pixels; a car under about 8.5
		// pixels (squared 72) from an active sprite it doesn't own is stopped, and the sprite is
		// used up.
		int dx = x - race.effectSprites[i].posX >> 8;
		int dy = y - race.effectSprites[i].posY >> 8;
		if (dx * dx + dy * dy < 72) {
		    vy = 0;
		    vx = 0;
		    speed = 0;
		    friction = 0;
		    race.effectSprites[i].ticksLeft = 0;
		    break;
		}
	    }
        }
	speed += throttle;
	
	// friction is out of 256, so 256 keeps speed and 0, as after a sprite hit, stops it.
	speed = (speed * friction) >> 8;
	
	if (speed < 0) {
	    speed = 0;
	} else if (speed > maxSpeed) {
	    // Speed above maxSpeed, such as after a doubling power-up, isn't clipped but loses one
	    // eighth of the excess each step: 4096 becomes 3968.
	    speed -= (speed - maxSpeed) >> 3;
	}
	    
	angle += turnAmount;
	
	angle = angle & 0xff;
	maxTurn = 256 - drag;
	
	// Old velocity keeps drag/256 times friction/256 of itself while new thrust is scaled by the
	// remaining (256 - drag)/256, so velocity settles toward a value proportional to speed.
	vx = ((vx * drag) * friction) >> 16;
	vy = ((vy * drag) * friction) >> 16;
	
	vx += (GameResources.sinTable[angle] * speed * maxTurn) >> 16;
	vy += (-(GameResources.sinTable[angle + 64]) * speed * maxTurn) >> 16;
	
	for (int i = 0; i < 4; i++) {
	    if (race.karts[i] != this) {
		// This kart's next position is tested against the other karts' current positions; any kart
		// within 6 pixels zeroes the velocity before the move.
		int dx = x + vx - race.karts[i].x >> 8;
		int dy = y + vy - race.karts[i].y >> 8;
		if (dx * dx + dy * dy < 36) {
		    vy = 0;
		    vx = 0;
		    if (GameResources.vibrationOn) {
			// Vibrates when this kart is the player or when the kart hit is karts[0].
			if (!isAi || i == 0) {
			    Vibrator.triggerVibrator(25);
			}
		    }
		    break;
		}
	    }
	}
	x += vx;
	// y advances by only half of vy, matching the doubled y distances used for steering.
	y += vy >> 1;
	
	// surface type under the car
	int stype = race.getResistance(x, y);
	if (stype != 0 && stype != 3) {
	    // On a non-plain surface the car backs off half the step and re-tests; if that spot is
	    // still type 2 the half step is restored so case 2 can undo the whole move exactly, back
	    // to the position before this update.
	    x -= vx >> 1;
	    y -= vy >> 2;
	    stype = race.getResistance(x, y);
	    if (stype == 2) {
		x += vx >> 1;
		y += vy >> 2;
	    }
	}
	
	switch (stype) {
	    case 0:
		hitWall = false;
		break;
		
	    case 1:
		// Rough surface keeps three quarters of the velocity; hitWall lets the vibration fire once
		// until the car is back on type 0 or 3.
		vy =  (vy * 192) >> 8;
		vx = (vx * 192) >> 8;
		if (!hitWall && GameResources.vibrationOn && !isAi) {
		    hitWall = true;
		    Vibrator.triggerVibrator(25);
		}
		break;
		
	    case 2:
		x -= vx;
		y -= vy >> 1;
		vx = 0;
		vy = 0;
		if (!hitWall && GameResources.vibrationOn && !isAi) {
		    hitWall = true;
		    Vibrator.triggerVibrator(50);
		}
		break;
		
	    case 3:
		if (GameResources.soundOn) {
		    if (GameResources.soundOn && !isAi) {
			race.beepMelody.play();
		    }
		}
		
		if (GameResources.gameMode == 0) {
		    // Only gameMode 0 hands out a random power-up 0, 1 or 2; other modes always give
		    // power-up 0.
		    powerUp = Math.abs(GameResources.random.nextInt()) % 3;
		} else {
		    powerUp = 0;
		}
		hitWall = false;
		break;
	}
	
	// Waypoints wrap, so after the last one the target is waypoint 0 again.
	int newTrig = (triggerIndex + 1) % race.numWaypoints;
	
	if (race.inWayZone(triggerIndex, x, y)) {
	    triggerIndex = newTrig;
	    triggerX = race.getWayZoneCenterX(triggerIndex);
	    triggerY = race.getWayZoneCenterY(triggerIndex);
	}
	
	// Phase only advances through the three zones in order. lap grows only when gameMode is 0.
	int newPhase = (phase + 1) % 3;
	if (race.inLapZone(newPhase, x, y)) {
	    phase = newPhase;
	    if (phase == 0) {
		if (GameResources.gameMode == 0) {
		    lap++;
		}
		// finishPlace is set once, from the race's running finish counter, when lap reaches
		// lapCount.
		if (lap == GameResources.lapCount && finishPlace == -1) {
		    if (GameResources.soundOn && !isAi) {
			race.fanfareMelody.play();
		    }
		    finishPlace = race.finishCount++;
		}
		if (!isAi) {
		    // For the player, raceTime holds the lap just completed, so it is compared with the
		    // best and then restarted.
		    if (race.raceTime < race.fastestLap) {
			race.fastestLap = race.raceTime;
			race.fastestTimer = 20;
		    }
		    race.raceTime = 0;
		    race.freezeTime = 28;
		    if (finishPlace != -1) {
			race.computeFinishPlaces();
		    }
		}
	    }
	}
    }
    
    void usePowerUp() {
	if (powerUp != -1) {
	    switch (powerUp) {
		case 0:
		    // Doubling may push speed past maxSpeed; update then bleeds off the excess over the
		    // following steps.
		    speed = speed << 1;
		    
		    break;
		    
		case 1:
		    race.createGum(this);
		    break;
		    
		case 2:
		    race.fireEgg(this);
		    break;
	    }
	    // The power-up is spent even if its value matches no case.
	    powerUp = -1;
	}
    }
    
    public int distanceSquaredToTarget() {
	// Player karts report 0; for AI the result is in whole pixels squared, from positions shifted
	// down by 8.
	if (!isAi) {
	    return 0;
	}
	int dx = triggerX - x >> 8;
	int dy = triggerY - y >> 8;
	return dx * dx + dy * dy;
    }
}
