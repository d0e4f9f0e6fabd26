/*
 * Holds one projectile fired by a kart, with its position and velocity in fixed point with 8
 * fractional bits and a frame countdown that keeps it active while nonzero. Each update moves it
 * one step and places its sprite in screen space relative to the camera.
 */
package racer;

/*****************************************************************************
 * Weapon
 *****************************************************************************/
class Weapon {
    public Kart parent;
    public Sprite sprite;
    public int xpos, ypos;
    public int xvel, yvel;
    /**
     * Remaining lifetime in updates; zero means inactive.
     */
    public int frames;

    //*************************************************************************
    // Constructor
    //*************************************************************************
    public Weapon(Sprite sprite) {
        parent = null;
        this.sprite = sprite;
        xpos   = 0;
        ypos   = 0;
        xvel   = 0;
        yvel   = 0;
        frames = 0;
    }
    
    //*************************************************************************
    // update
    //*************************************************************************
    public void update(int cameraX, int cameraY) {
        if (frames == 0) {
            sprite.setPosition(-8, -8); 
            return;
        }
        frames--;
        xpos += xvel;
        // Vertical velocity is halved each step. E.g. xpos 2560 is pixel 10, and with cameraX 2
        // the sprite's x becomes 10 - 2 - 4 = 4.
        ypos += yvel >> 1;
        sprite.setPosition((xpos >> 8) - cameraX - 4,
                           (ypos >> 8) - cameraY - 4);
    }
    
}
