/**
 * A box in level pixels; right and bottom lie one past the last column and row.
 */
public class Rect
{
    public int left, top, right, bottom;

    public Rect()
    {
    }
    public Rect( int x, int y, int w, int h )
    {
        set( x, y, w, h );
    }
    public void set( int x, int y, int w, int h )
    {
        left = x;
        top = y;
        right = x + w;
        bottom = y + h;
    }
}
