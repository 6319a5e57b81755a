/*
 * Wraps one user object in the gesture editor tree and picks its icon, color, tooltip and font by
 * testing the object's type: Hand, Gesture, SurfaceKeyMap, GlobalFeatureSelector, MacroLibrary, or
 * a String for a macro sub-folder. Every node shares one static JTree and one static expansion
 * list. A node registers itself in the list, and a later expandRegistered call opens each
 * registered path in the shared tree and then empties the list. The model-aware constructors
 * insert the new node as the last child of its parent, and the sibling variant also registers it
 * when that sibling is open.
 */
package quadevel.evmaps;

import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import quadevel.evmaps.options.GlobalFeatureSelector;

/**
 * Tree node of the gesture editor tree; supplies icon, color, font and
 * tooltip for its user object.
 */
public class GestureTreeNode extends DefaultMutableTreeNode {
    /**
     * Static, so calling setTree on any node sets the tree for every node; expansion checks and
     * expandRegistered do nothing until it is set.
     */
    static JTree tree;

    // nodes waiting to be expanded
    static LinkedList expansionList = new LinkedList();	// zero elements

    public JTree getTree()
    {
        return tree;
    }

    public void setTree(JTree t)
    {
        tree = t;
    }

    /**
     * Filled only for SurfaceKeyMap and GlobalFeatureSelector nodes; Gesture and Hand icons are
     * asked for again on every call.
     */
    Icon cachedIcon = null;

    /**
     * A null or String user object is replaced by the new name; a Gesture keeps its object and
     * takes the label instead; any other type ignores the call.
     */
    public void setLabel(String newName)
    {
        Object userObj = getUserObject();
        if ((userObj == null) || (userObj instanceof String))
        {
            setUserObject(newName);
            return;
        }

        if (userObj instanceof Gesture)
            ((Gesture)userObj).setDominantTreeLabel(newName);
    }

    public Icon getNodeIcon()
    {
        Object userObj = getUserObject();
        if (userObj == null)
            return null;
        // Hand is tested before Gesture because a Hand is also a Gesture; its side is resolved
        // first, so with swapped hands the left node shows the right hand's icon.
        if (userObj instanceof Hand)
            return ((Hand)userObj).resolveSideHand().getDominantGesture().
                    getIcon();
        if (userObj instanceof Gesture)
            return ((Gesture)userObj).getDominantGesture().getIcon();

        // If the image resource is missing the cache stays null, so the lookup is retried on each
        // call.
        if (cachedIcon != null)
            return cachedIcon;
        if (userObj instanceof SurfaceKeyMap)
        {
            URL iconURL = getClass().getResource("editor/images/KeyArray20.gif");
            if (iconURL != null)
                cachedIcon = new ImageIcon(iconURL);
        }
        else if (userObj instanceof GlobalFeatureSelector)
        {
            URL iconURL = getClass().getResource("editor/images/CheckedHand20.gif");
            if (iconURL != null)
                cachedIcon = new ImageIcon(iconURL);
        }
        return cachedIcon;
    }

    /**
     * A GlobalFeatureSelector that is unchanged falls through to null, as do types not listed
     * here.
     */
    public Color getNodeColor()
    {
        Object userObj = getUserObject();
        if (userObj instanceof Gesture)
            return ((Gesture)userObj).getHighlightColor();
        else if (userObj instanceof GlobalFeatureSelector)
        {
            if (((GlobalFeatureSelector)userObj).isChanged())
                return Gesture.userHighlight;
        }
        else if (userObj instanceof SurfaceKeyMap)
            return ((SurfaceKeyMap)userObj).getDisplayColor ();
        else if (userObj instanceof MacroLibrary)
            return ((MacroLibrary)userObj).getHighlightColor();
        else if (userObj instanceof String)
        {
            // only two levels deep
            DefaultMutableTreeNode parent = (GestureTreeNode)getParent();
            // A folder name node takes its color from its parent MacroLibrary, looked up by the
            // folder name string.
            if (parent != null)
            {
                userObj = parent.getUserObject();
                if (userObj instanceof MacroLibrary)
                    return ((MacroLibrary)userObj).getFolderColor((String)getUserObject());
            }
        }
        return null;
    }


    public String getNodeToolTip()
    {
        Object userObj = getUserObject();
        if (userObj instanceof Gesture)
            return ((Gesture)userObj).getToolTipText();
        if (userObj instanceof GlobalFeatureSelector)
            return "Enable or disable global feature sets";
        if (userObj instanceof SurfaceKeyMap)
            return "Expand to edit surface keys";
        if (userObj instanceof MacroLibrary)
            return "Expand to view macro library";
        if (userObj instanceof String)
            return "Expand to view macro sub-folder";
        return null;
    }

    // derives a bold font for Hands, non-gesture nodes and nodes with descendants
    public Font deriveNodeFont(Font baseFont, boolean hasDescendants)
    {
        Object userObject = getUserObject();
        // Example: a leaf ChordSettings node is plain, and the same node with children is bold; a
        // Hand, a null object and any non-gesture object are always bold.
        if ((userObject == null) ||
                ((userObject instanceof Gesture) &&
                        (!(userObject instanceof Hand)) &&
                        (!hasDescendants)))
        {
            if (baseFont.isPlain())
                return baseFont;
            else
                return baseFont.deriveFont(Font.PLAIN);
        }
        if (baseFont.isBold())
            return baseFont;
        return baseFont.deriveFont(Font.BOLD);
    }

    /**
     * The leaf, open and closed icons are all the same, so a node looks the same whether it is
     * expanded or not.
     */
    public Icon getLeafIcon()
    {
        return getNodeIcon();
    }

    public Icon getOpenIcon()
    {
        return getNodeIcon();
    }
    public Icon getClosedIcon()
    {
        return getNodeIcon();
    }

    // sometimes nodes should remain expanded across structural changes
    // this only works if a JTree has been set
    public boolean isNodeExpanded()
    {
        // The answer comes from the shared tree's current state, so a node that is not in that
        // tree reports false.
        if (tree != null)
            return (tree.isExpanded(new TreePath(getPath())));
        return false;
    }


    public void registerForExpansion()
    {
        // The list may hold the same node twice, and it is then expanded twice.
        expansionList.add(this);
    }

    static public void clearExpansionList()
    {
        expansionList.clear();
    }

    static public void expandRegistered()
    {
        // When no tree is set the nodes are skipped, but the list is still cleared at the end.
        Iterator iter = expansionList.iterator();
        while (iter.hasNext())
        {
            DefaultMutableTreeNode oneNode = (GestureTreeNode)iter.next();
            if (tree != null)
            	tree.expandPath(new TreePath(oneNode.getPath()));
        }	    
        clearExpansionList();
    }

    // default constructor
    public GestureTreeNode()
    {
        super();
    }

    public GestureTreeNode(Object userObject)
    {
        super(userObject);
    }

    public GestureTreeNode(Object userObject, GestureTreeNode parentNode,
                           EventTreeModel mainTreeModel)
    {
        super(userObject);
        if ((parentNode != null) && (mainTreeModel != null))
        {
            // Using the child count as the index appends the node after all of its current
            // siblings.
            int parentIndex = mainTreeModel.getChildCount(parentNode);
            mainTreeModel.insertNodeInto(this, parentNode, parentIndex);
        }
    }

    // automatically register for expansions
    public GestureTreeNode(Object userObject, GestureTreeNode parentNode,
                           EventTreeModel mainTreeModel, GestureTreeNode sibling)
    {
        // Registering only adds the node to the list, so the actual expansion waits for
        // expandRegistered, which runs after the node is in the tree.
        this(userObject, parentNode, mainTreeModel);
        if ((sibling != null) && (sibling.isNodeExpanded()))
            registerForExpansion(); // expand the new node
    }
}
