public class SpriteObject
{
    public int x, y;
    public int mode;
    public AnimatedSprite sprite;
    public int collected;
    public Rect box;

    public void render()
    {
        // A collected value of 0 means shown.
        if( collected == 0 )
            sprite.draw( x - Viewport.cameraX, y - Viewport.cameraY );
    }
    /**
     * Position and box are not copied; the copy starts shown.
     */
    public SpriteObject copy()
    {
        SpriteObject pickup = new SpriteObject();
        pickup.collected = 0;
        pickup.mode = mode;
        pickup.sprite = sprite;
        return pickup;
    }
}
