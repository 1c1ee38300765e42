/**
 * Static rectangle helpers that work on the edge fields of Rect.
 */
public class RectOps
{
    static boolean intersects(Rect r1, Rect r2)
    {
        // Rectangles whose edges only touch do not intersect: r1.right equal to r2.left gives
        // false.
        if( r1.right > r2.left && r2.right > r1.left &&
                r1.top < r2.bottom && r2.top < r1.bottom )
        {
            return true;
        }
        return false;
    }
    static Rect intersection(Rect rect1, Rect rect2)
    {
        int lL = rect1.left, lT = rect1.top,
                lR = rect1.right, lB = rect1.bottom;
        if( rect2.left > rect1.left )
            lL = rect2.left;
        if( rect2.top > rect1.top )
            lT = rect2.top;
        if( rect2.right < rect1.right )
            lR = rect2.right;
        if( rect2.bottom < rect1.bottom )
            lB = rect2.bottom;
        return new Rect( lL, lT, lR-lL, lB-lT );
    }
    static int compareEdges( Rect r1, Rect r2 )
    {
        // Builds a bit mask of equal edges: 1 left, 2 right, 4 top, 8 bottom; the same left and
        // top give 5.
        int ret = 0;
        if( r2.left == r1.left )
            ret += 1;
        if( r2.right == r1.right )
            ret += 2;
        if( r2.top == r1.top )
            ret += 4;
        if( r2.bottom == r1.bottom )
            ret += 8;
        return ret;
    }
}
