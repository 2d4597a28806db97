package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree cell editor that only allows editing of mutable icons the user is
 * permitted to rename.
 */
public class CampaignTreeCellEditor extends DefaultTreeCellEditor {
  private JTree myTree;
  /**
   * The last mouse event passed to isCellEditable. It is used for hit-testing mouse events only;
   * other events are checked against the last selected path.
   */
  private MouseEvent me = null;
  private boolean isMaster = true;

    protected void finalize() throws Throwable {
        myTree = null;
        super.finalize();
    }

  /**
   * Constructor for the tree cell editor.
   * 
   * @param tree
   *            The JTree that this editor is being used for.
   * @param isMaster
   *            true if used by the master.
   */
  public CampaignTreeCellEditor(JTree tree, boolean isMaster) {
    super(tree, (DefaultTreeCellRenderer) tree.getCellRenderer());
    myTree = tree;
    this.isMaster = isMaster;
  }

  /**
   * Determine whether the editing can be started. If editing can start
   * immediately, the node under the mouse (or the last selected node for a
   * non-mouse event) decides; otherwise the
   * default behaviour applies.
   * 
   * @param e
   *            The event that should trigger the editing.
   * @return true if the node can be edited; otherwise false.
   */
  public boolean isCellEditable(EventObject e) {
      // If it's a mouse event, then get the x,y coordinates.
      if (e instanceof MouseEvent) {
          me = (MouseEvent)e;
      }
    // Mouse events are hit-tested at their own position; other events use the last selected path.
    if (canEditImmediately(e)) {
      TreePath tp = (e instanceof MouseEvent) ? myTree.getPathForLocation(me.getX(), me.getY())
                                              : lastPath;
      if (tp != null) {
        BaseIcon bi = (BaseIcon)tp.getLastPathComponent();
        if (bi != null) {
			// can only edit mutable icons, and rename has to be unlocked in client
			boolean editable = bi.isMutable() && (isMaster ||
													(!isMaster && bi.isLocalControl() &&
													 bi.isFriendly() && bi.moveOK() &&
													 !Mapper.config.renameLocked()));
            // Editing is only prepared when it will be allowed. A non-editable node returns false
            // without falling back to the default.
            if (editable) prepareForEditing();
            return editable;
        }
      }
    }
    // Default behaviour applies when editing does not start immediately or no node lies under the
    // mouse.
    return super.isCellEditable(e);
  }

  /**
   * Get the component that should be used to edit the tree cell. This method
   * uses the default implementation but then sets the editing icon.
   */
  public Component getTreeCellEditorComponent(JTree tree, Object value,
      boolean isSelected, boolean expanded, boolean leaf, int row) {
    Component c = super.getTreeCellEditorComponent(tree, value, isSelected,
        expanded, leaf, row);

    // Set the editing icon to the current icon for the node.
    BaseIcon bi = (BaseIcon)value;
    // The editor shows the same icon the renderer draws, which requires the tree's renderer to be
    // a CampaignTreeCellRenderer. Its text is currentName() rather than the node's toString.
    editingIcon = ((CampaignTreeCellRenderer) tree.getCellRenderer())
        .getIconForNode(bi);
    ((JTextField) editingComponent).setText(bi.currentName());

    return c;
  }
}
