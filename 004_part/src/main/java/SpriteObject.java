public class SpriteObject
{
    public int x, y;
    public int mode;
    public AnimatedSprite sprite;
    public int visible;
    public Rect cell;

    public void render()
    {
        // A visible value of 0 means shown.
        if( visible == 0 )
            sprite.draw( x - Viewport.cameraX, y - Viewport.cameraY );
    }
    /**
     * Position and cell are not copied; the copy starts shown.
     */
    public SpriteObject copy()
    {
        SpriteObject effect = new SpriteObject();
        effect.visible = 0;
        effect.mode = mode;
        effect.sprite = sprite;
        return effect;
    }
}
