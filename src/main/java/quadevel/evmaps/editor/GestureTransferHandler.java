/*
 * Supports copy-only transfer of gestures and events into an event list, as a drag or as copy and
 * paste. The handler serves as its own Transferable: createTransferable clears both held values,
 * stores either the gesture selected in a JTree or the event selected in an EventListPanel, and
 * returns itself. importData reads those values back through the flavors and appends them to the
 * target list. Only an EventListPanel accepts imports.
 */
package quadevel.evmaps.editor;

import quadevel.evmaps.FWEvent;
import quadevel.evmaps.Gesture;
import quadevel.evmaps.GestureTreeNode;
import quadevel.evmaps.Macro;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;

public class GestureTransferHandler extends TransferHandler
  implements Transferable
{
  /**
   * Flavor type is the runtime class of Gesture.emptyGesture, and the event flavor is the
   * superclass of FWEvent.BLANK_CHORD_MODIFIER's class.
   */
  private static final DataFlavor gestureFlavor = new DataFlavor(Gesture.emptyGesture.getClass(), "QuadeVel Gesture");

  private static final DataFlavor eventFlavor = new DataFlavor(FWEvent.BLANK_CHORD_MODIFIER.getClass().getSuperclass(), "QuadeVel Event");

  private static final DataFlavor[] supportedFlavors = { gestureFlavor, eventFlavor };
  /**
   * At most one of event and gesture is set by createTransferable; the other is null.
   */
  private FWEvent event;
  private Gesture gesture;

  public int getSourceActions(JComponent component)
  {
    // Sources are only copied, never moved.
    return COPY;
  }

  public boolean canImport(JComponent component, DataFlavor[] flavors) {
    // A tree never accepts imports; an event list accepts data offered in either flavor.
    if (!(component instanceof JTree)) {
      if ((component instanceof EventListPanel)) {
        int i = flavors.length;
        for (int j = 0; j < i; j++) {
          if ((flavors[j].equals(gestureFlavor)) || 
            (flavors[j].equals(eventFlavor))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public Transferable createTransferable(JComponent component) {
    this.gesture = null;
    this.event = null;

    if ((component instanceof JTree)) {
      JTree tree = (JTree)component;

      // The cast requires every selected tree node to be a GestureTreeNode; with no selection
      // there is nothing to export.
      GestureTreeNode node = (GestureTreeNode)tree.getLastSelectedPathComponent();

      if (node == null) {
        return null;
      }
      Object userObject = node.getUserObject();
      // Nodes whose user object is not a Gesture, such as folder names, yield no transfer.
      if ((userObject instanceof Gesture)) {
        this.gesture = ((Gesture)userObject);
        return this;
      }
    }
    else if ((component instanceof EventListPanel)) {
      this.event = ((FWEvent)((EventListPanel)component).getSelectedValue());

      if (this.event != null) {
        return this;
      }
    }
    return null;
  }

  public boolean importData(JComponent component, Transferable data)
  {
    try
    {
      // When the data is this handler, these reads return the fields it already holds, so the
      // values are unchanged.
      if (data.isDataFlavorSupported(gestureFlavor))
        this.gesture = ((Gesture)data.getTransferData(gestureFlavor));
      else {
        this.gesture = null;
      }
      if (data.isDataFlavorSupported(eventFlavor))
        this.event = ((FWEvent)data.getTransferData(eventFlavor));
      else {
        this.event = null;
      }

      if ((component instanceof JTree)) {
        return false;
      }
      else if ((component instanceof EventListPanel)) {
        EventListPanel list = (EventListPanel)component;
        // Priority: a Macro is added as a reference, any other gesture has a clone of its event
        // list appended, and only when no gesture is present is a single event appended.
        if ((this.gesture instanceof Macro))
        {
          list.addMacroRef((Macro)this.gesture);
        }
        else if (this.gesture != null) {
          list.appendEvents(this.gesture.getEventListClone());
        }
        else if (this.event != null) {
          list.appendEvent(this.event);
        }

        // Returns true for an event list even when neither a gesture nor an event was present.
        return true;
      }
    } catch (UnsupportedFlavorException e) {
    }
    catch (IOException e) {
    }
    return false;
  }

  public Object getTransferData(DataFlavor flavor) {
    // Flavors are matched by reference against the static instances, not by equals.
    if (flavor == gestureFlavor) return this.gesture;
    if (flavor == eventFlavor) return this.event;
    return null;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return supportedFlavors;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return (flavor.equals(gestureFlavor)) || 
      (flavor.equals(eventFlavor));
  }
}
