import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from a shared image array, one image per frame. Frames is the game's own tick
 * counter, not the frame number; the frame count given at construction is not needed to draw.
 */
class AnimSprite
{
	int X,Y,Dir,Width,Height,Alive,Moving,Frames;
	int frame=0;

	AnimSprite(int frames,int width,int height)
	{
		Width=width;
		Height=height;
	}

	void setFrame(int f)
	{
		frame=f;
	}

	int getFrame()
	{
		return frame;
	}

	void Draw(DirectGraphics g,Image[] image)
	{
		g.drawImage(image[frame],X,Y,0,0);
	}
}
