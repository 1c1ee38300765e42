/*
 * Cycles through an array of frame images, drawing the current one on the shared screen graphics
 * and moving to the next after frameDelay drawing calls, wrapping to frame 0 after the last. A
 * copy shares the frame array but keeps its own tick and frame index, so copies animate
 * independently.
 */
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    public int frameDelay = 1;
    public int tick;
    public Image[] frames;
    public boolean playing = true;
    public int frameIndex;
    public int frameCount;

    public void draw( int x, int y )
    {
        if( !playing )
            return;
        PlatformGame.screenGraphics.drawImage(frames[frameIndex], x, y, 0 );
        tick++;
        // With frameDelay 3 the frame changes on every third draw: tick runs 1, 2, 3 and then
        // resets to 0. A stopped sprite returns early, so its tick does not advance.
        if( tick == frameDelay )
        {
            if( frameIndex != frameCount-1 )
                frameIndex++;
            else
                frameIndex = 0;
            tick = 0;
        }
    }
    public final int getHeight()
    {
        return frames[frameIndex].getHeight();
    }
    public final int getWidth()
    {
        return frames[frameIndex].getWidth();
    }
    public AnimatedSprite copy()
    {
        AnimatedSprite fp = new AnimatedSprite( frames );
        fp.frameDelay = frameDelay;
        return fp;
    }
    public AnimatedSprite( Image[] frms )
    {
        frameCount = frms.length;
        frames = frms;
    }
    public AnimatedSprite( int frameCount )
    {
        this.frameCount = frameCount;
        frames = new Image[frameCount];
    }
}
