/*
 * Keeps the camera and runs the per-frame update and draw passes. update scrolls the camera and
 * SectorGrid together by the same steps when the player nears an edge. It then moves actors,
 * dropping those whose move returns false, and updates gathered enemies, waves and regular
 * objects. render clears the 127x128 screen and draws back to front: special then regular objects,
 * waves, effects, enemies, pickups and actors. It removes waves and effects once they report they
 * are finished.
 */
import java.util.Vector;

public class Viewport
{
    public static Vector waves = new Vector(1);
    public static Vector effects = new Vector(1);
    public static Vector actors;
    public static int cameraX;
    public static int cameraY;
    public static String levelName;
    public static int levelWidth;
    public static int levelHeight;

    public static void update()
    {
        // Horizontal scrolling depends on the player state. States 0 to 5 scroll left within 65
        // pixels of the left edge. States 7 to 13 scroll right within 65 of the right edge,
        // counting the 22-pixel player width.
        boolean leftBorder = 65 > GameLogic.playerX-cameraX;
        if( leftBorder && GameLogic.state >= 0 && GameLogic.state <= 5 )
        {
            cameraX -= 3;
            SectorGrid.scrollLeft( 3 );
        }
        boolean rightBorder = 65 > 127-GameLogic.playerX+cameraX-22;
        if( rightBorder && GameLogic.state >= 7 && GameLogic.state <= 13 )
        {
            cameraX += 3;
            SectorGrid.scrollRight( 3 );
        }

        // The camera jumps 25 pixels when the player comes within 5 of the top or bottom edge.
        if( 5 > (GameLogic.playerY-cameraY) )
        {
            cameraY -= 25;
            SectorGrid.scrollUp( 25 );
        }
        if( 5 > (128-GameLogic.playerY+cameraY-22) )
        {
            cameraY += 25;
            SectorGrid.scrollDown( 25 );
        }

        for( int i=0; i<actors.size(); i++ )
        {
            if( !((Creature)actors.elementAt(i)).move() )
                actors.removeElementAt( i-- );
        }
        for( int i=0; i<SectorGrid.activeEnemyCount; i++ )
        {
            SectorGrid.activeEnemies[i].update();
        }
        for( int i=0; i<waves.size(); i++ )
        {
            ((EnemyWave)waves.elementAt(i)).update();
        }
        for( int i=0; i < SectorGrid.regularCount; i++ )
        {
            SectorGrid.regularObjects[i].update();
        }
    }
    public static void render()
    {
        PlatformGame.screenGraphics.setColor( 0 );
        PlatformGame.screenGraphics.fillRect( 0, 0, 127, 128 );

        for( int i = 0; i < SectorGrid.specialCount; i++ )
        {
            SectorGrid.specialObjects[i].draw();
        }

        for( int i = 0; i < SectorGrid.regularCount; i++ )
        {
            SectorGrid.regularObjects[i].draw();
        }


        for( int i=0; i<waves.size(); i++ )
        {
            if( !((EnemyWave)waves.elementAt(i)).isActive() )
                waves.removeElementAt( i-- );
        }
        for( int i=0; i<effects.size(); i++ )
        {
            if( ((ExplosionEffect)effects.elementAt(i)).animate() )
                effects.removeElementAt( i-- );
        }
        for( int i=0; i<SectorGrid.activeEnemyCount; i++ )
        {
            SectorGrid.activeEnemies[i].draw();
        }
        for( int i=0; i<SectorGrid.pickups.size(); i++ )
        {
            ((SpriteObject)SectorGrid.pickups.elementAt(i)).render();
        }
        for( int i=0; i<actors.size(); i++ )
        {
            ((Creature)actors.elementAt(i)).draw();
        }
    }
    public static void centerCamera()
    {
        // Places the player's centre, 11 in from its corner, at screen x 63 and 25 pixels below
        // the vertical middle of the screen.
        cameraX = GameLogic.playerX + 11 - 63;
        cameraY = GameLogic.playerY + 11 - 64 - 25;
    }
}
