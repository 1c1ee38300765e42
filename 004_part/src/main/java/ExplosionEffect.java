/**
 * Animates an explosion as five draws of one shared sprite along fixed offset paths from a world
 * point. Each path step lasts two animate calls; from the 18th call on, the step stays at the last
 * entry, the sprite rewinds to frame 0 and loops counts down. With loops 50 the effect returns
 * true on call 67.
 */
public class ExplosionEffect
{
    public int loops = 50;
    public int x, y;
    public int frame;
    public static AnimatedSprite sprite;
    public int scale;
    public static int dx1[] = {-2,4,10,17,24,30,37,44,50};
    public static int dy1[] = {-24,-34,-43,-39,-35,-30,-22,-13,-4};
    public static int dx2[] = {-2,10,4,13,22,31,39,41, 42};
    public static int dy2[] = {-17,-25,-32,-25,-18,-11,-4,-4,-4};
    public static int dx3[] = {-2,1,4,7,9,11,13,14,15};
    public static int dy3[] = {-8,-15,-22,-29,-20,-12,-4,-4,-4};
    public static int dx4[] = {6,10,15,20,25,29, 30, 31, 33};
    public static int dy4[] = {-20,-20,-20,-15,-10, -4, -4, -4, -4};
    public static int dx5[] = {6,9,12,17,21,21,22,22,23};
    public static int dy5[] = {-10,-11,-12,-8,-4,-4,-4,-4,-4};


    public ExplosionEffect(int _x, int _y)
    {
        x = _x;
        y = _y;
    }
    public boolean animate()
    {
        int lX = x - Viewport.cameraX;
        int lY = y - Viewport.cameraY;
        // frame runs 0 to 17, so f runs 0 to 8 over the nine table entries; for example, frame 7
        // gives f 3. Only the x offsets are multiplied by scale.
        int f = frame>>1;
        sprite.draw(  dx1[f]*scale + lX, dy1[f] + lY );
        sprite.draw(  dx2[f]*scale + lX, dy2[f] + lY );
        sprite.draw(  dx3[f]*scale + lX, dy3[f] + lY );
        sprite.draw(  dx4[f]*scale + lX, dy4[f] + lY );
        sprite.draw(  dx5[f]*scale + lX, dy5[f] + lY );
        frame++;
        if( frame == 18 )
        {
            frame--;
            sprite.frameIndex = 0;
            loops--;
            if( loops == 0 )
                return true;
        }
        return false;
    }
}
