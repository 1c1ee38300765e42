import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

/**
 * A sprite with one image of its own, or shared with another through Copy.
 */
class Sprite
{
	int X,Y,Width,Height,Alive,Moving,Frames;
	Image image;

	void CreateImage(String name)
	{
		try
		{
			image=Image.createImage(name);
			Width=image.getWidth();
			Height=image.getHeight();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	void Copy(Sprite s)
	{
		image=s.image;
		Width=s.Width;
		Height=s.Height;
	}

	void Draw(DirectGraphics g)
	{
		g.drawImage(image,X,Y,0,0);
	}
}
