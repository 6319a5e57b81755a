package quadevel.evmaps;

import java.awt.geom.Point2D;

/**
 * location of a finger (used in key region layout)
 */
class Finger {
  Point2D.Float position;	// current position
  Point2D.Float origin;
  Point2D.Float scratch;
  boolean pending;
  float scale;	// finger size
  int index;		// finger index 1-5, thumb to pinky
  int hand;		// -1 left, 1 right, 0 either, 2 both
  String name;		// finger name
  
    
  void setOrigin(float x, float y)
  {
    origin = new Point2D.Float(x, y);
  }

    
  // application of a general translation/rotation
  // translation: tx, ty
  // rotate about :  xorg, yorg
  // rotation value:  theta
  public void transform(float xShift, float yShift, 
                        float theta, float xorg, float yorg, 
                        float xScale, float yScale)
  {
    // Converts to polar form about (xorg, yorg), adds theta, then shifts. Scaling is applied last,
    // about the origin (0,0) rather than the pivot.
    double alpha = Math.atan2(position.y - yorg, position.x - xorg);
    double radius = Math.sqrt((position.y - yorg)*(position.y - yorg) +
                              (position.x - xorg)*(position.x - xorg));
    position.x = (float)(radius * Math.cos (alpha + theta) + xShift + xorg) * xScale;
    position.y = (float)(radius * Math.sin (alpha + theta) + yShift + yorg) * yScale;
  }	
    
  Finger() 
  {
    position = new Point2D.Float();
    origin = new Point2D.Float();
    scratch = new Point2D.Float();	
    pending = false;
    scale = 1.0f;
    hand = index = 0;
  }
    
  Finger(int iFinger, int side, float f, float x, float y)
  {
    // A negative index is stored as its absolute value. Only 1-5 get a name; any other index
    // leaves name null.
    index = Math.abs(iFinger);	// 1 = thumb ... 5 = pinky
    if (index == 1)
      name = new String("thumb");
    else if (index == 2)
      name = new String("index");
    else if (index == 3)
      name = new String("middle");
    else if (index == 4)
      name = new String("fourth");
    else if (index == 5)
      name = new String("pinky");
		
    hand = side;
    scratch = new Point2D.Float();
    pending = false;
    position = new Point2D.Float(x, y);
    origin = new Point2D.Float();		
    scale = f;
  }
}
