/*
 * Splits the level into 127x128 cells, each with two lists filled by register while a level loads:
 * list 0 for objects and list 1 for enemies. The camera is tracked as a cell index plus an offset
 * inside that cell. setPosition sets both; each scroll method shifts the offset and, when it
 * crosses a cell edge, moves one cell and calls gatherNearby. gatherNearby copies the contents of
 * the 2x2 block starting at the current cell into the fixed arrays that Viewport updates and
 * draws.
 */
import java.util.Vector;

public class SectorGrid
{
    public static int cellCountX;
    public static int cellCountY;
    public static int cellX;
    public static int cellY;
    public static int offsetX;
    public static int offsetY;
    /**
     * Indexed as [cell x][cell y][list]; list 0 holds MovingObject entries and list 1 holds Enemy
     * entries.
     */
    public static Vector[][][] cells;
    /**
     * Filled by gatherNearby: type 2 objects go to specialObjects, which are drawn first, and the
     * rest to regularObjects, which are also updated. The counts give the number of valid entries.
     */
    public static MovingObject[] regularObjects;
    public static MovingObject[] specialObjects;
    public static Enemy[] activeEnemies;
    public static Vector pickups = new Vector(0);
    public static int activeEnemyCount;
    public static int regularCount;
    public static int specialCount;
    public static int frameId;

    public static void init()
    {
        regularObjects = new MovingObject[20];
        activeEnemies = new Enemy[20];
        specialObjects = new MovingObject[20];

        // One cell more than the level divides into: width 300 gives 3 columns, covering x up to
        // 381.
        cellCountX = Viewport.levelWidth / 127 + 1;
        cellCountY = Viewport.levelHeight / 128 + 1;
        cells = new Vector[cellCountX][cellCountY][2];
        for( int i=0; i<cellCountX; i++ )
        {
            for( int j=0; j<cellCountY; j++ )
            {
                cells[i][j][0] = new Vector(0);
                cells[i][j][1] = new Vector(0);
            }
        }
        System.gc();
    }
    public static void register( int ax, int ay, int w, int h, int list, Object o )
    {
        Rect objectBounds = new Rect( ax, ay, w, h );
        Rect sectorBounds = new Rect();
        // Every cell is tested, so an object spanning several cells is added to each of them.
        for( int i=0; i<cellCountX; i++ )
        {
            for( int j=0; j<cellCountY; j++ )
            {
                sectorBounds.set( i * 127, j * 128,
                        127, 128 );
                if( RectOps.intersects(sectorBounds, objectBounds) )
                    cells[i][j][list].addElement(o);
            }
        }
    }
    public static void setPosition( int ax, int ay )
    {
        // For example, x 300 gives cell 2 and offset 46.
        cellX = ax / 127;
        cellY = ay / 128;
        offsetX = ax - cellX * 127;
        offsetY = ay - cellY * 128;
        gatherNearby();
    }
    public static void scrollLeft(int dX)
    {
        // A call moves at most one cell, so a step must not exceed the cell size.
        offsetX -= dX;
        if( offsetX < 0 )
        {
            offsetX += 127;
            cellX--;
            gatherNearby();
        }
    }
    public static void scrollRight(int dX)
    {
        offsetX += dX;
        if( offsetX > 127 )
        {
            offsetX -= 127;
            cellX++;
            gatherNearby();
        }
    }
    public static void scrollUp(int dY)
    {
        offsetY -= dY;
        if( offsetY < 0 )
        {
            offsetY += 128;
            cellY--;
            gatherNearby();
        }
    }
    public static void scrollDown(int dY)
    {
        offsetY += dY;
        if( offsetY > 128 )
        {
            offsetY -= 128;
            cellY++;
            gatherNearby();
        }
    }
    public static void gatherNearby()
    {
        try
        {
            specialCount = 0;
            activeEnemyCount = 0;
            regularCount = 0;
            // A new stamp marks entries already taken in this pass, so an object held in two of
            // the four cells is gathered once.
            frameId++;
            for( int i=0; i<2; i++ )
            {
                // Only the current cell and the ones right of and below it are read; a 127x128
                // screen can span at most that 2x2 block.
                int xx = cellX+i;
                if( xx < cellCountX && xx >= 0 )
                {
                    Vector[][] ox = cells[xx];
                    for( int j=0; j<2; j++ )
                    {
                        int yy = cellY + j;
                        if( yy < cellCountY && yy >= 0 )
                        {
                            Vector p = ox[yy][0];
                            Vector e = ox[yy][1];
                            for( int k=0; k<p.size(); k++ )
                            {
                                MovingObject po = ((MovingObject)p.elementAt(k));
                                if( po.lastFrame != frameId )
                                {
                                    if( po.type == 2 )
                                    {
                                        specialObjects[specialCount] = po;
                                        specialCount++;
                                    }
                                    else
                                    {
                                        regularObjects[regularCount] = po;
                                        regularCount++;
                                    }
                                    po.lastFrame = frameId;
                                }
                            }
                            for( int k=0; k<e.size(); k++ )
                            {
                                Enemy eo = (Enemy)e.elementAt(k);
                                if(  eo.lastFrame != frameId )
                                {
                                    // The arrays hold 20 entries; an overflow throws, and the
                                    // empty catch ends the pass keeping what was already gathered;
                                    // the count moves only after a store succeeds.
                                    activeEnemies[activeEnemyCount] = eo;
                                    activeEnemyCount++;
                                    // Enemy.lastFrame holds the gathering stamp here.
                                    eo.lastFrame = frameId;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch( Exception ex )
        {
        }
    }
}
