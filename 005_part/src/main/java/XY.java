/**
 * A screen position: the brick slots and the wing's stops.
 */
class XY
{
	int X,Y;
}
