import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*
 * Loads images from a packed resource file that starts with an index of names, offsets and sizes.
 */
public class ImageLoader
{
    public Image image;
    private String path;
    private String imageName = ""; // active image name
    private ResourceEntry[] index = new ResourceEntry[0];  // resource index (size = resources number. stored in first 2 bytes of resource file)
    private byte[] data;// data of preloaded part of file
    private byte[] imageData; // data of current image
    private int size;   // size of preloaded part of file
    private int offset; // offset of preloaded part of file
    private boolean preloaded;

    public ImageLoader( String p )
    {
        loadIndex(p);
    }
    /**
     * Linear search by name; an unknown name or any failure returns null and leaves image null.
     */
    public Image loadImage( String name )
    {
        int idx = -1; // resource index in index array
        imageName = name; // set active name
        for (int j = 0; j < index.length; j++)
            if (index[j].name.equals(name)) // search for resource index
            {
                idx = j;
                break;
            }
        image = null;
        imageData = null; // reset imageData
        if( idx == -1 ) // no index, no image
        {
            System.out.println("There is no image with name '"+name+"'");
            return null;
        }
        try
        {
            int i_size = index[idx].size;
            imageData = new byte[i_size];  // create new buffer for data procession
            if( preloaded )  // read from preloaded data, if available
            {
                // Both bounds are strict; the initial offset of minus size always fails the second
                // test, so the first load fills the window.
                if( (index[idx].offset > offset) && (index[idx].offset+i_size < offset + size) ) // check if image in data
                    System.arraycopy( data, index[idx].offset-offset, imageData, 0, i_size );   // copy data into imageData
                else // preloaded data is not appropriate; load new things
                {
                    // The window now starts at the image, so the copy begins at 0; an image larger
                    // than the window throws and is caught as null.
                    loadData(index[idx].offset);
                    System.arraycopy( data, index[idx].offset-offset, imageData, 0, i_size);    // copy data into imageData
                }
            }
            else// read resource per file
            {
                InputStream is = getClass().getResourceAsStream(path);  // get resource data stream
                if( is != null )    // stream returns null when file deleted, etc...
                {
                    try
                    {
                        DataInputStream ds = new DataInputStream( is );
                        ds.skipBytes(index[idx].offset); // skip to resource data
                        ds.readFully(imageData);  // read to buffer appropriate data
                    }
                    finally
                    {
                        is.close();
                    }
                }
                else
                {
                    System.out.println("Resource file '"+path+"' not found");
                }
            }
            // try to load image from data buffer
            image = Image.createImage(imageData, 0, imageData.length); // try to load image from current data buffer
        }
        catch( Exception e ) // catch if something fails
        {
            System.out.println("Exception during image load. Error message is '"+
                    e+"'. If you dont't know the error origin, please, contact developersupport@studio.example");
        }
        return image;
    }
    public Image getImage()
    {
        return image;
    }
    /**
     * Format is a short count, then per entry a length byte, name bytes, int offset and int size;
     * offsets are absolute in the same file.
     */
    private void loadIndex( String p ) //load resources indexes to work properly
    {
        path = p;
        InputStream is = getClass().getResourceAsStream(p); //open file stream
        try
        {
            DataInputStream st = new DataInputStream( is );
            if(  is != null )   //stream returns null when file deleted, etc...
            {
                int indexSize = st.readShort( );
                index = new ResourceEntry[indexSize];
                for( int i=0; i<indexSize; i++ )
                {
                    byte[] bytes = new byte[st.readByte( )];
                    st.readFully( bytes );
                    index[i] = new ResourceEntry();
                    index[i].name = new String( bytes );
                    index[i].offset = st.readInt( );
                    index[i].size = st.readInt( );
                }
                st.close();
            }
            else
            {
                System.out.println("Resource file '"+p+"' not found");
            }
        }
        catch( Exception e ) // catch if something fails
        {
            System.out.println("Exception during resource file load. Error message is '"+
                    e+"'. If you dont't know the error origin, please, contact developersupport@studio.example");
            try
            {
                is.close();
            }
            catch( Exception ex )
            {
            }
        }
    }
    /**
     * s is the window size in bytes; one buffer is reused for every image.
     */
    public void enablePreload( int s )
    {
        preloaded = true;
        size = s;
        data = new byte[size]; // preload buffer, shared between images
        offset = -size; // abnormal offset cause that data is to be loaded in first load
    }
    /**
     * Moves the window to begin at newOffset and refills it from the start of a fresh stream; a
     * failed refill leaves the window empty, as enablePreload does.
     */
    private void loadData( int newOffset )   // load some data to data from position offset with size size
    {
        try
        {
            InputStream is = getClass().getResourceAsStream(path);  // get resource data stream
            offset = newOffset; // set new offset for buffer
            try
            {
                new DataInputStream( is ).skipBytes(offset);   // jump to offset position
                // read preload buffer, which the stream may deliver in pieces, up to the end of the file
                int n = 0, r;
                while( n < size && (r = is.read(data, n, size - n)) > 0 )
                    n += r;
            }
            finally
            {
                is.close(); // close stream
            }
        }
        catch (Exception e)
        {
            offset = -size;
            System.out.println("Exception during file preload");
        }
    }
}
