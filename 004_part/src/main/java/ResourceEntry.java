/**
 * One entry of the packed file index, as read by ImageLoader.loadIndex.
 */
class ResourceEntry
{
    String name; // resource name
    int offset;     // offset in file
    int size;       // size of resource
}
