/*
 * Extends Hand with a Point2D.Float field; the constructor passes both arguments to Hand.
 */
package quadevel.evmaps;

import java.awt.geom.Point2D;

class PointEvent extends Hand
{
	Point2D.Float point;

	PointEvent(Mapper root, int t)
	{
		super(root, t);
	}

}
