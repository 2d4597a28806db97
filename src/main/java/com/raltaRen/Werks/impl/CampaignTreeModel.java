/*
 * Keeps a Swing tree of BaseIcon nodes, and when built as the master model it copies every node
 * insert and removal into TopLevel's icon table. Renames typed into the tree come in through
 * valueForPathChanged. On the master side the rename records an undo entry first and then
 * refreshes icons up the parent chain. On the other side it either refreshes the chain or sends
 * the icon out through SendMsg.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CampaignTreeModel extends DefaultTreeModel {

   /**
    * Picks master or non-master behaviour in all three overrides; it is set only in the
    * constructor.
    */
   private boolean isMaster;

   public CampaignTreeModel(TreeNode newRoot, boolean isM) {
      super(newRoot);
      isMaster = isM;
   }

   public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
      super.insertNodeInto(newChild, parent, index);
      // Precondition on the master model: the inserted child must be a BaseIcon, or this cast
      // throws after the tree insert has already happened.
      if (isMaster) {
         TopLevel.getInstance().addIconToTable((BaseIcon) newChild);
      }
   }

   public void removeNodeFromParent(MutableTreeNode node) {
      // Nodes with no parent, such as the root or a detached node, are ignored, so the table keeps
      // them too.
      if (node != null && node.getParent() != null) {
         super.removeNodeFromParent(node);
         if (isMaster) {
            TopLevel.getInstance().removeIconFromTable((BaseIcon) node);
         }
      }
   }

   public void valueForPathChanged(TreePath path, Object newValue) {
      // Assumes the edited path ends at a BaseIcon; immutable icons drop the edit.
      BaseIcon bi = (BaseIcon) path.getLastPathComponent();
      if (bi.isMutable()) {
         if (isMaster) {
            // 16: rename undo action
            Mapper.undo.push(Undo.UT_IconRename, bi);
            // Party renames must run before setName, because renameParty is given the old name
            // from currentName.
            if (bi.isParty()) {
               TopLevel.getInstance().renameParty(bi.currentName(), (String) newValue);
            }
            bi.setName((String) newValue);
            // Map icons skip both nodeChanged and the ancestor refresh.
            if (!bi.isMap()) {
               nodeChanged(bi);
               // Walks parentIcon to the top so each ancestor redraws, e.g. renaming a token
               // inside a group on a map updates all three.
               while (bi != null) {
                  bi.updateIcon();
                  bi = bi.parentIcon;
               }
            }
         }
         else {
            // The rename is applied only when moveOK allows it; otherwise the edit is dropped.
            if (bi.moveOK()) {
               bi.setName((String) newValue);
               nodeChanged(bi);
               // Icons on a parent map refresh locally up the chain, while icons with no parent
               // map are sent out as an updated item instead.
               if (bi.getParentMap() != null) {
                  while (bi != null) {
                     bi.updateIcon();
                     bi = bi.parentIcon;
                  }
               }
               else {
                  SendMsg.updatedItem(bi);
               }
            }
         }
      }
   }
}
