package racer;

/**
 * One racer's state. Positions are fixed point with 8 fractional bits, frame() advances it one
 * step, and either the AI or the player steers.
 */
class Kart
{
    public World world; // Reference to the current world
    
    public int type; // Index into the character data
    
    public int slip;            // 128 = normal,      lower = slippery/icy
    public int max_velocity;    // Max possible speed
    
    public int angle; // Direction
    public int velocity; // Current speed
    
    public int xpos, ypos; // World position (* 256)
    public int yvel, xvel; // Velocity x and y values
    public int old_xvel, old_yvel;
    public int target_xpos;      // AI variables
    public int target_ypos;
    public int waypoint;         // Where we are going
    
    public int zone;              // Which zone contains the kart
    public int lap;               // Number of laps completed
    public int finished;          // Number of karts that have already finished (set to -1 until Kart has finished)
    
    public int power_up;          // Stores the last power up we found
                                  // 0 = Turbo Boost
                                  // 1 = Gum
                                  // 2 = Eggs

    public boolean ai_controlled;
    
    public boolean vibrating;
    
    public Kart(int kart_type, World w)
    {
        world = w;
        type = kart_type;
        angle = 0;
        velocity = 0;
        max_velocity = 3072;
        
        xpos = ypos = 0;
        xvel = yvel = 0;
        old_xvel = old_yvel = 0;
        
        slip = 128;
        
        vibrating = false;
        
        waypoint = 0;
        
        target_xpos = world.getWaypointX(waypoint);
        target_ypos = world.getWaypointY(waypoint);

        ai_controlled = true;
        // -1 marks an empty slot, and fire() returns at once while it holds.
        power_up = -1;

        zone = 0;
        lap = 0;
        finished = -1;
    }
    
    public void update(Sprite s, int x, int y)
    {
        angle &= 0xFF;
        
        s.setPosition((xpos>>8) - x - 12,(ypos>>8) - y - 17);
        // Sixteen sprite frames, each 16 angle steps wide and centred: angles 248..7 give frame 0,
        // and 8..23 give frame 1.
        s.setFrame(((angle+8) >> 4) & 0x0f);
    }
    
    /**
     * accel is added to velocity, friction scales it by friction/256 (256 keeps it all), and steer
     * is added to the angle.
     */
    public void frame(int accel, int friction, int steer)
    {
        int shade;
        int collision;
        int nextwaypoint;
        int nextzone;
        int dx,dy;

        old_xvel = xvel;
        old_yvel = yvel;

        // Check for ai steering
        if(ai_controlled)
        {
            // Simply home in on locations
            int target_angle;
            int diff_angle;
                        
            // The y terms are doubled to match ypos advancing by only half of yvel below.
            target_angle = Globals.getAngle(-(target_xpos-xpos), (ypos-target_ypos) << 1,Globals.SIN[angle], -(Globals.SIN[angle+64]) << 1);
            // Wrap the difference into a signed byte so the shortest turn is taken
            diff_angle = (byte)(target_angle - angle);
            // Turning is limited to 16 of the 256 angle steps per frame.
            if(diff_angle < -16) diff_angle = -16;
            else if(diff_angle > 16) diff_angle = 16;
            angle += diff_angle;
        }

        int index = 0;

        // Only the first power-up in range counts each frame. In range means dx * dx + dy * dy <
        // 72 in whole units, about 8.5 apart.
        while(index < 4)
        {
            // Check the power ups hit the karts (Except for their creator)
            if(world.weapons[index].frames != 0 && world.weapons[index].parent != this)
            {
                dx = (xpos - world.weapons[index].xpos)>>8;
                dy = (ypos - world.weapons[index].ypos)>>8;
                if((dx*dx) + (dy*dy) < 24*3)
                {
                    // Stop the kart immediately
                    xvel = yvel = velocity = 0;
                    
                    // Zero friction keeps velocity and the carried xvel/yvel at zero for the rest
                    // of this frame, whatever accel is.
                    friction = 0;
                    
                    // Reduce the lifetime of the power up (which will destroy the gum if it is hit)
                    world.weapons[index].frames = 0;
                    
                    break;
                }
            }
            ++index;
        }

        // Update the velocity based on the acceleration and max speed
        velocity += accel;
        // Example: velocity 1000 with friction 240 becomes 937.
        velocity = (velocity * friction)>>8;
        
        // Above max_velocity the excess shrinks by 1/8 per frame, so 6144 with a max of 3072 drops
        // to 5760.
        if(velocity < 0)
            // Can't go backwards
            velocity = 0;
        else if(velocity > max_velocity)
            // Speed drops quickly
            velocity -=  (velocity-max_velocity) >>3;

        // Update the angle
        angle += steer;
        angle &= 0xFF;
        
        // Update the velocities
        shade = 256 - slip;
        // slip/256 of the previous velocity is kept and shade/256 of the heading term is added.
        // With slip 128 and friction 256, the old velocity is halved before half the heading term
        // is added.
        xvel = (xvel*slip*friction)>>16;
        yvel = (yvel*slip*friction)>>16;
        xvel += (Globals.SIN[angle]*velocity*shade)>>16;
        yvel += (-Globals.SIN[(angle+64)]*velocity*shade)>>16;

        // Check collision with other karts
        index = 0;
        while(index<4)
        {
            // Find another kart that isn't us
            if(world.karts[index] != this)
            {
                // Tests this kart's next position against the others' current positions. Closer
                // than 6 units (squared distance < 36) stops only this kart.
                dx = (xpos+xvel - world.karts[index].xpos)>>8;
                dy = (ypos+(yvel >> 1) - world.karts[index].ypos)>>8;
                
                if((dx*dx) + (dy*dy) < 36)
                {
                    xvel = 0;
                    yvel = 0;
                    break;
                }
            }
            ++index;
        }
        
        // Update the position
        xpos += xvel;
        // Vertical movement runs at half rate, and the back-off steps below use the same halving.
        ypos += (yvel >> 1);

        // Look for collision using the center of the sprite
        collision = world.getCollision(xpos,ypos);
        
        // Look for collision using the back of the sprite
        // (0 = free, 1 = grass, 2 = barrier, 3 = power up)
        if((collision != 0) && (collision != 3))
        {
            // Only move half the distance (to prevent "hops" while moving around)
            xpos -= (xvel >> 1);
            // yvel >> 2 is half of the yvel >> 1 step just taken, matching the halved x step.
            ypos -= (yvel >> 2);
            
            collision = world.getCollision(xpos,ypos);

            // Re-adding the half step returns the kart to the new position, so case 2 below undoes
            // the whole move.
            if(collision == 2)
            {
                // If in the barrier, move forward again
                xpos += (xvel >> 1);
                ypos += (yvel >> 2);
            }

        }

        switch(collision)
        {
            case 0:
                vibrating = false;
                break;

            case 1:
                // Reduce the speed and amount we moved
                xvel = (xvel*0xc0) >> 8;
                yvel = (yvel*0xc0) >> 8;

                // Start vibrations
                if(!vibrating && Globals.mVibration && !ai_controlled)
                {
                    vibrating = true;
                }
                break;

            case 2:
                xpos -= xvel;
                ypos -= (yvel>>1);
                xvel = 0;
                yvel = 0;

                // Begin vibrating
                if(!vibrating && Globals.mVibration && !ai_controlled)
                {
                    vibrating = true;
                }

                break;

            case 3:
                if(Globals.mSound && !ai_controlled)
                {
                }

                if(Globals.mMode == Globals.GAMEMODE_GRAND_PRIX)
                {
                    // Select a random power up
                    power_up = Math.abs(Globals.mRand.nextInt()) % 3;
                }
                else
                {
                    // In time trial, allow turbo boost only
                    power_up = 0;
                }

                // Stop vibrations
                vibrating = false;
                break;

            default:
                break;
        }
        
        // Check for reaching a waypoint
        nextwaypoint = (waypoint+1) % world.num_waypoints;
        if(world.inWaypoint(waypoint,xpos,ypos))
        {
            waypoint = nextwaypoint;
            target_xpos = world.getWaypointX(waypoint);
            target_ypos = world.getWaypointY(waypoint);
        }        
        
        // Check for entering a new zone
        nextzone = (zone+1) % 3;
        if(world.inZone(nextzone, xpos, ypos))
        {
            zone = nextzone;
            // Re-entering zone 0 is the finish line. Laps are counted only in Grand Prix mode.
            if(zone == 0)
            {
                // Finish line
                if(Globals.mMode == Globals.GAMEMODE_GRAND_PRIX) 
                    ++lap;
                
                // If finished the race
                if(lap == Globals.mNumLaps)
                {
                    // finished is set only once. Each kart takes the current world.finish_position
                    // and bumps it for the next kart.
                    if(finished == -1)
                    {
                        // For the first time, get the finish position
                        finished = world.finish_position++;
                    }
                }

                // Lap timing, the fastest lap and the freeze apply only to the player's kart.
                if(!ai_controlled)
                {
                    // User's kart, so freeze the screen
                    if(world.laptime < world.fastest_lap)
                    {
                        world.fastest_lap = world.laptime;
                        world.fastest_timer = 20;
                    }
                    
                    // Reset lap timer
                    world.laptime = 0;
                    
                    //Freeze the kart
                    world.freeze_time = 28;
                    
                    // Runs on every finish-line crossing of the player's kart once it has a finish
                    // place.
                    if(finished != -1)
                        // Recalculate kart's positions since one more has finished
                        world.calculatePositions();
                }
            }
        }
        
    }
    
    /**
     * Squared distance in whole units to the AI target, so no square root is needed: 3 and 4 units
     * apart give 25. Always 0 for the player's kart.
     */
    public int distanceToTarget()
    {
        if(!ai_controlled) 
            return 0;
        
        int dx,dy;
        
        dx = (target_xpos - xpos)>>8;
        dy = (target_ypos - ypos)>>8;
        return (dx*dx)+(dy*dy);
    }

    // Allow player to "fire" the power up
    // This will activate the power up and empty the "slot"
    void fire()
    {
        if(power_up == -1)
            // No power up to fire
            return;
        
        switch(power_up)
        {
            case 0:
                // Turbo doubles the current speed. The excess over max_velocity then decays by 1/8
                // per frame in frame().
                velocity = velocity << 1;
                break;
            case 1:
                world.createGum(this);
                break;
            case 2:
                world.fireEgg(this);
                break;
        }
        
        // The slot is emptied after any code, including codes the switch does not handle.
        power_up = -1;
    }
}
