/*
 * Loads the shared image table and then one level from resource streams, filling the static state
 * the rest of the game reads. The constructor needs images loaded first, because sprite frames are
 * looked up by index in it. It reads, in a fixed order: the header, sprites, objects, player
 * start, state sprites, enemy templates and enemy placements. It registers objects and enemies in
 * SectorGrid and finally hands fixed sprite slots to PlatformGame and the effects. setProgress
 * reports a loading percentage between steps.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class LevelLoader
{
    public static AnimatedSprite[] sprites;
    public static Image[] images;
    public static ImageLoader resources;

    /**
     * serviceRepaints blocks until the pending paint has run, so the new percentage appears even
     * while loading keeps this thread busy.
     */
    public static void setProgress( int n )
    {
        PlatformGame.progress = n;
        PlatformGame.canvas.repaint();
        PlatformGame.canvas.serviceRepaints();
    }
    public static void loadImages()
    {
        System.gc();
        resources =  new ImageLoader( "/r/res");
        // An 80000-byte window of the packed file is read at once, and images inside it are copied
        // from memory; an image outside the window reloads it from that image's offset.
        resources.enablePreload(80000);
        System.gc();
        try
        {
            // The names file holds a short count, then a length byte and the bytes of each name; a
            // name's position becomes the image index that level sprite records refer to.
            DataInputStream st = new DataInputStream( PlatformGame.instance.getClass().getResourceAsStream( "/r/s" ) );
            short n = st.readShort( );
            images = new Image[n];
            System.gc();
            for( int i=0; i<n; i++ )
            {
                Image image = resources.loadImage( readString(st) );
                if( image != null )
                    images[i] = Image.createImage( image );
                // Images fill 0 to 74 percent; for example, image 10 of 40 shows 18.
                setProgress( 75*i/n );
                System.gc();
            }
            st.close();
            // The loader and its buffer are dropped once all images are read; an image that fails
            // to load stays null, and a caught exception leaves later slots null.
            resources = null;
        }
        catch( Exception ex )
        {
        }
    }
    public LevelLoader( int levelIndex )
    {
        // Level files are named by their number under /Levels/, for example /Levels/3.
        DataInputStream st = new DataInputStream( getClass().getResourceAsStream( ( "/Levels/" ) + ( levelIndex ) ) );
        try
        {
            Viewport.levelName = readString( st );

            PlatformGame.progress = 0;
            PlatformGame.canvas.repaint();
            PlatformGame.canvas.serviceRepaints();
            // The size is set before SectorGrid.init, which sizes its cell grid from it.
            Viewport.levelWidth = st.readInt();
            Viewport.levelHeight = st.readInt();
            System.gc();
            SectorGrid.init();
            System.gc();
            short spriteCount = st.readShort( );
            sprites = new AnimatedSprite[spriteCount];
            setProgress( 5 );
            for( int i=0; i<spriteCount; i++ )
            {
                // Sprite record: a delay byte, a frame count byte, then one short image index for
                // each frame.
                byte delay = st.readByte( );
                sprites[i] = new AnimatedSprite( st.readByte( ) );
                for( int j =0; j<sprites[i].frameCount; j++ )
                    sprites[i].frames[j] = images[st.readShort( )];
                sprites[i].frameDelay = delay;
            }

            setProgress( 15 );
            short objectsCount = st.readShort( );
            System.gc();
            PlatformGame.shotPickups = 0;
            {PlatformGame.lifePickups = 0; PlatformGame.shotCrates = 0; PlatformGame.lifeCrates = 0;}
            for( int i=0; i<objectsCount; i++ )
            {
                MovingObject o = new MovingObject();
                // Object record: a type byte, a sprite index short, x and y ints, then width and
                // height shorts.
                o.type = st.readByte( );
                // Counted before the difficulty swap, so on difficulty 2 type-5 objects still add
                // to lifeCrates but become inert type 3.
                if( o.type == 4 )
                    PlatformGame.shotCrates++;
                if( o.type == 5 )
                    PlatformGame.lifeCrates++;
                if( o.type == 5 && PlatformGame.difficulty == 2 )
                    o.type = 3;
                o.sprite = sprites[st.readShort( )];
                o.x = st.readInt();
                o.y = st.readInt();
                o.width = st.readShort( );
                o.height = st.readShort( );
                // The full area is registered in list 0 before types 6 and 7 shrink to one sprite
                // below, so a moving platform is found in every cell of its travel range.
                SectorGrid.register( o.x, o.y, o.width, o.height, 0, o );
                // These are the tile counts MovingObject.draw uses; for example, a 64-wide area
                // with a 16-wide sprite gives 4 columns.
                o.tilesX = o.width / o.sprite.getWidth();
                o.tilesY = o.height / o.sprite.getHeight();
                o.bounds = new Rect( o.x, o.y, o.width, o.height );
                // Type 6 travels vertically and type 7 horizontally; range holds the lowest and
                // highest position. For example, y 100, height 80 and sprite height 16 give a
                // range of 100 to 164.
                if( o.type == 6 || o.type == 7 )
                {
                    o.range = new int[2];
                    if( o.type == 6 )
                    {
                        o.range[0] = o.y;
                        o.range[1] = o.y + o.height - o.sprite.getHeight();
                        o.height = o.sprite.getHeight();
                    }
                    else
                    {
                        o.range[0] = o.x;
                        o.range[1] = o.x + o.width - o.sprite.getWidth();
                        o.width = o.sprite.getWidth();
                    }
                }
                setProgress( 15 + 15*i / objectsCount );
            }
            st.readByte( ); // skipped
            GameLogic.playerX = st.readInt();
            GameLogic.playerY = st.readInt();
            // These are copies, so their frame counters do not disturb the shared sprites.
            GameLogic.stateSprites = new AnimatedSprite[st.readByte( )];
            for( int i = 0; i < GameLogic.stateSprites.length; i++ )
            {
                GameLogic.stateSprites[i] = sprites[st.readShort( )].copy();
                setProgress( 30 + 10*i / GameLogic.stateSprites.length );
            }
            Viewport.centerCamera();
            Enemy[] enemies;
            // When the group count is 0 or less, no enemy data is read.
            short enemyGroupCount = st.readByte( );
            if( enemyGroupCount > 0 )
            {
                enemies = new Enemy[enemyGroupCount];
                for( int i = 0; i<enemyGroupCount; i++ )
                {
                    enemies[i] = new Enemy();
                    // Width and height come from the last listed frame sprite, since each pass
                    // overwrites them.
                    enemies[i].frames = new AnimatedSprite[st.readByte( )];
                    for( int j = 0; j < enemies[i].frames.length; j++ )
                    {
                        short resId = st.readShort( );
                        enemies[i].frames[j] = sprites[resId].copy();
                        enemies[i].width = sprites[resId].getWidth();
                        enemies[i].height = sprites[resId].getHeight();
                    }
                    setProgress( 40 + 20*i / enemyGroupCount );
                }
                PlatformGame.enemyCount = st.readByte();
                System.gc();
                for( int i=0; i<PlatformGame.enemyCount; i++ )
                {
                    // Placement record: a template index byte, a kind byte, x and y ints, then a
                    // count byte and that many bound ints. Kind 2 takes two hits.
                    Enemy e = (Enemy)enemies[st.readByte( )].copy();
                    e.kind = st.readByte( );
                    e.hitsLeft = 1;
                    if( e.kind == 2 )
                        e.hitsLeft = 2;
                    e.x = st.readInt();
                    e.y = st.readInt();
                    e.bounds = new int[st.readByte( )];
                    for( int j=0; j<e.bounds.length; j++ )
                        e.bounds[j] = st.readInt();
                    // With one bound, the enemy is registered at that x and moved onto it; state 3
                    // is set when it started to the left of it. With more bounds, the span from
                    // bounds[0] to bounds[1] plus its width is registered: bounds 100 and 300 with
                    // width 20 cover x 100 to 320.
                    if( e.bounds.length == 1 )
                    {
                        SectorGrid.register( e.bounds[0], e.y, e.width, e.height, 1, e );
                        if( e.x < e.bounds[0] )
                            e.state = 3;
                        e.x = e.bounds[0];
                    }
                    else
                    {
                        SectorGrid.register( e.bounds[0], e.y, e.bounds[1]-e.bounds[0]+e.width, e.height, 1, e );
                    }
                    setProgress( 60 + 15*i / PlatformGame.enemyCount );
                }
                enemies = null;
                System.gc();
            }
            st.close();
        }
        catch (Exception e)
        {
            // A read failure ends loading part-way, and the slot assignments below still run on
            // whatever sprites were read.
            System.out.println( e.getMessage() );
            e.printStackTrace();
            try
            {
                st.close();
            }
            catch( Exception ex )
            {
            }
        }
        System.gc();
        // Fixed slots read sprite indexes up to 11, so a level's sprite list needs at least 12
        // entries.
        PlatformGame.defaultSprite = sprites[2];
        PlatformGame.shotIcon = sprites[7];
        PlatformGame.rocketSprite = sprites[5];
        PlatformGame.blastSprite = sprites[1];
        ExplosionEffect.sprite = sprites[0];
        PlatformGame.gunIcon = sprites[4];
        PlatformGame.rocketIcon = sprites[3];
        PlatformGame.lifeIcon = sprites[6];
        PlatformGame.breakSprite = sprites[10];
        PlatformGame.lifePickup = new SpriteObject();
        PlatformGame.lifePickup.sprite = sprites[11];
        PlatformGame.lifePickup.mode = 0;
        PlatformGame.shotPickup = new SpriteObject();
        PlatformGame.shotPickup.sprite = PlatformGame.shotIcon;
        PlatformGame.shotPickup.mode = 1;
        sprites = null;
        PlatformGame.awaitingKey = true;
        System.gc();
    }

    public static final String readString( DataInputStream st ) throws Exception
    {
        // A string is a length byte followed by that many bytes, decoded with the platform default
        // charset.
        int strLen = st.readByte();
        byte[] bytes = new byte[strLen];
        st.readFully( bytes, 0, bytes.length );
        return new String( bytes );
    }
}
