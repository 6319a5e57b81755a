/*
 * Draws rows of the gesture tree: after the default setup, a GestureTreeNode value supplies its
 * own icon and font and, when the row is not selected, a background color.
 * getTreeCellRendererComponent stores that color in backgroundOverride, and the next paint call
 * swaps it in briefly.
 */
package quadevel.evmaps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MapTreeCellRenderer extends DefaultTreeCellRenderer {
	
      /**
       * Set for each row, so it must be reset at the start of every call.
       */
      Color backgroundOverride;

      public Component getTreeCellRendererComponent(
                          JTree tree,
                          Object value,
                          boolean sel,
                          boolean expanded,
                          boolean leaf,
                          int row,
                          boolean hasFocus) {
        super.getTreeCellRendererComponent(
                        tree, value, sel,   expanded, leaf, row,  hasFocus);
        
        // The renderer component is shared by all rows, so a color left over from the last row
        // would otherwise paint this one.
        backgroundOverride = null;
        
        if (value instanceof GestureTreeNode) {
        	GestureTreeNode gt = (GestureTreeNode) value;
        	Icon icon = null;
        	
        	if (leaf)
        		icon =	gt.getClosedIcon();
        	else if (expanded)
        		icon =	gt.getLeafIcon();
        	else 
        		icon =	gt.getOpenIcon();
        	if (icon != null)
        		setIcon (icon);
        	
        	// if selected, keep the default color; otherwise override the background color
        	if (! sel) 
        		backgroundOverride = gt.getNodeColor();
        	
        	// The node derives its font from the current font and whether the row is expanded.
        	Font f = gt.deriveNodeFont (getFont(), expanded);
        	setFont(f);
        	
        }
        
        return this;
   }

   /* paints with the override background color swapped in, then restores the previous one */
   public void paint (Graphics g)
   {
   	if (backgroundOverride != null)
   	{
   		// The default non-selection color is saved and restored afterwards, so rows without an
   		// override still paint with it.
   		Color save = getBackgroundNonSelectionColor ();
   		setBackgroundNonSelectionColor (backgroundOverride);

		super.paint (g);
			
    	setBackgroundNonSelectionColor (save);
   	}
   	else
   	{
		super.paint (g);
   	}
   }
}
