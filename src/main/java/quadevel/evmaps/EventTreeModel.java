/*
 * Swing tree model that passes its root and allows-children flag straight to DefaultTreeModel; its
 * one override only forwards to the inherited edit handling.
 */
package quadevel.evmaps;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class EventTreeModel
       extends DefaultTreeModel
{
    public EventTreeModel(TreeNode root)
    {
        super(root);
    }

    public  EventTreeModel(TreeNode root, boolean asksAllowsChildren)
    {
        super(root,asksAllowsChildren);
    }


    public void valueForPathChanged(TreePath path, Object newValue)
    {
        super.valueForPathChanged(path, newValue);
    }
}
