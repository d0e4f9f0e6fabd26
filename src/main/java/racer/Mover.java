package racer;

class Mover {
    // Mover relation
    public Car owner = null;

    // Mover state
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * Frames left to move; at 0 the view is parked and the position stops changing.
     */
    public int ticksLeft;

    // Mover view
    public ImageStrip view;

    // Create a new mover
    public Mover(ImageStrip view) {
        // Create a new mover with no motion
        this.view = view;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        ticksLeft = 0;
    }

    // Update this mover
    public void advance(int cameraX, int cameraY) {
        // Move the view off screen once the mover has no ticks left
        if(ticksLeft == 0) {
            view.setOffset(500, 500);
            return;
        }
        ticksLeft--;

        // Move object
        posX += velX;
        // Vertical speed counts at half rate.
        posY += (velY >> 1);

        // Update view
        view.setOffset((posX >> 8) - cameraX - 4, (posY >> 8) - cameraY - 4);
    }
}
