/**
 * Holds a level object that SectorGrid registers. update moves type 6 vertically and type 7
 * horizontally within range and carries the player on a type 6. draw shows a moving object once
 * and tiles a static object's area with its sprite; type 3 is not drawn.
 */
public class MovingObject
{
    public AnimatedSprite sprite;
    public int type;
    public int x, y;
    public int width, height;
    public int tilesX, tilesY;
    public Rect bounds;
    public int lastFrame;
    public int[] range;
    public boolean reverse = false;

    public void update()
    {
        if( type == 6 || type == 7 )
        {
            if( type == 6 )
            {
                y = oscillate( y );
                if( RectOps.intersects( new Rect( x, y-2, width, height+2 ) , GameLogic.playerBox ) )
                {
                    // Lifts the player only when the platform top is more than 18 below the
                    // player's y, placing the player 22 above it: platform y 120 and player y 100
                    // give player y 98.
                    if( y > (GameLogic.playerY+18) )
                    {
                        GameLogic.playerY = y - 22;
                    }
                }
            }
            else
            {
                x = oscillate( x );
            }
            bounds.set( x, y, width, height );
        }
    }
    /**
     * Steps one pixel and flips direction only after passing a limit, so v goes one beyond
     * range[1] or below range[0] before turning back.
     */
    public int oscillate( int v )
    {
        if( !reverse )
        {
            v++;
            if( v > range[1] )
                reverse = !reverse;
        }
        else
        {
            v--;
            if( v < range[0] )
                reverse = !reverse;
        }
        return v;
    }
    public void draw()
    {
        if( type == 3 )
            return;
        // Once the break sprite reaches its last frame the object becomes type 3, which is never
        // drawn again.
        if( sprite == PlatformGame.breakSprite && sprite.frameIndex == sprite.frameCount-1 )
            type = 3;
        if( type == 6 || type == 7 )
        {
            sprite.draw( x - Viewport.cameraX, y - Viewport.cameraY );
            return;
        }
        int th = height / tilesY;
        int tw = width / tilesX;
        Rect view = new Rect( 0, 0, 127, 128 );
        int cX = x - Viewport.cameraX;
        for( int i=0; i<tilesX; i++ )
        {
            int cY = y - Viewport.cameraY;
            for( int j = 0; j<tilesY; j++ )
            {
                if( RectOps.intersects( new Rect( cX, cY, width, height ), view ) )
                    sprite.draw( cX, cY );
                cY += th;
            }
            cX += tw;
        }
    }
}
