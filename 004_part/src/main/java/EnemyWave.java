/**
 * Runs one blast made of six staggered copies of the blast sprite around a start point. update,
 * called each game tick, starts the copies on a fixed schedule and applies the 40x40 box to the
 * player and to the enemies SectorGrid gathered. isActive, called while rendering, draws the
 * playing copies and returns false when the wave is over, so Viewport drops it.
 */
public class EnemyWave
{
    public int startX, startY;
    public int ticks;
    public AnimatedSprite[] sprites;
    /**
     * Per-copy draw offsets from the start point, indexed by copy; the loops read only the first
     * six entries.
     */
    public static int[] offsetsX = new int[]{0,6,4,18,-10,-15,0};
    public static int[] offsetsY = new int[]{0,-14,15,10,18,-12,0};
    public Rect bounds;

    /**
     * A 40x40 hit box centred on the start point; the six blastSprite copies keep separate frames
     * and wait until their tick.
     */
    public EnemyWave( int startX, int startY )
    {
        bounds = new Rect( startX-20, startY-20, 40, 40 );
        this.startX = startX;
        this.startY = startY;
        sprites = new AnimatedSprite[6];
        for( int i=0; i<6; i++ )
        {
            sprites[i] = PlatformGame.blastSprite.copy();
            sprites[i].playing = false;
        }
        PlatformGame.vibrate( 300 );
        PlatformGame.playSequence( PlatformGame.TONE_MELODY );
    }
    public void update()
    {
        ticks++;
        if( ticks == 1 )
            sprites[0].playing = true;
        if( ticks == 3 )
            sprites[1].playing = true;
        if( ticks == 4 )
            sprites[2].playing = true;
        if( ticks == 5 )
            sprites[3].playing = true;
        if( ticks == 6 )
        {
            sprites[4].playing = true;
            sprites[5].playing = true;
        }
        if( RectOps.intersects(GameLogic.playerBox, bounds) )
            GameLogic.die();
        for( int i=0; i<SectorGrid.activeEnemyCount; i++ )
        {
            if( RectOps.intersects( SectorGrid.activeEnemies[i].box, bounds ) )
                SectorGrid.activeEnemies[i].takeHit();
        }
    }
    public boolean isActive()
    {
        int lX = startX - Viewport.cameraX;
        int lY = startY - Viewport.cameraY;
        for( int i = 0; i<6; i++ )
        {
            AnimatedSprite s = sprites[i];
            if( s.playing )
            {
                s.draw(  lX + offsetsX[i], lY + offsetsY[i] );
                // Stops a copy one draw before its last frame would advance: with frameDelay 2 the
                // last frame shows once instead of twice. The wave counts as over as soon as copy
                // 5 stops.
                if( s.frameIndex == s.frameCount-1 && s.tick == s.frameDelay-1 )
                {
                    s.playing = false;
                    if( i== 5 )
                        return false;
                }
            }
        }
        return true;
    }
}
