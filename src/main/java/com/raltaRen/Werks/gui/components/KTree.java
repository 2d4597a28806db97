/*
 * A JTree with 18-pixel rows and actions that reorder the selected nodes among their siblings.
 * Each action then calls showPath to reload the parent and to scroll to and select the last node
 * handled, and fires "PropChanged" on Mapper. The casts require a DefaultTreeModel made of
 * DefaultMutableTreeNode nodes.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class KTree extends JTree
{
    public KTree()
    {
    	super();
    	setRowHeight(18);
    }

    public KTree(DefaultTreeModel root)
    {
    	super(root);
    	setRowHeight(18);
    }


	/**
	 * Two tasks run through Util.runOnDispatchThread, reloading first, so the scroll and selection
	 * act on the refreshed structure.
	 */
	private final void showPath(TreeNode n, TreePath tp)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				((DefaultTreeModel) getModel()).reload(n);
			}
		};
		Util.runOnDispatchThread(r);
		r = new Runnable()
		{
			public void run()
			{
				scrollPathToVisible(tp);
				setSelectionPath(tp);
			}
		};
		Util.runOnDispatchThread(r);
	}

	public final void moveFirstAction()
	{
		TreePath[] selPaths = getSelectionPaths();
		DefaultMutableTreeNode n = null;
		if (selPaths != null)
		{
			for (int i = 0; i < selPaths.length; i++)
			{
				n = (DefaultMutableTreeNode) selPaths[i].getLastPathComponent();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.getParent();
				if (node == null)
					continue;
				// insert detaches the node from its parent first. With children [A,B,C] and B then
				// C selected, B gives [B,A,C] and C gives [C,B,A], so the last one handled ends up
				// first.
				node.insert(n, 0);
			}
			// n is the node from the last selected path, and it is the one shown and selected.
			showPath(n.getParent(), new TreePath(n.getPath()));
			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	public final void moveFirstAction(DefaultMutableTreeNode n)
	{
		if (n != null)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.getParent();
			if(node != null)
			{
				node.insert(n, 0);
				showPath(n.getParent(), new TreePath(n.getPath()));
				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		}
	}

	public final void moveLastAction()
	{
		TreePath[] selPaths = getSelectionPaths();
		DefaultMutableTreeNode n = null;
		if (selPaths != null)
		{
			for (int i = 0; i < selPaths.length; i++)
			{
				n = (DefaultMutableTreeNode) selPaths[i].getLastPathComponent();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.getParent();
				if (node == null)
					continue;
				// The index is computed before insert removes the node. With 4 children it is 3,
				// which is the end once 3 remain.
				node.insert(n, node.getChildCount() - 1);
			}
			showPath(n.getParent(), new TreePath(n.getPath()));
			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	public final void moveLastAction(DefaultMutableTreeNode n)
	{
		if (n != null)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.getParent();
			if(node != null)
			{
				node.insert(n, node.getChildCount() - 1);
				showPath(n.getParent(), new TreePath(n.getPath()));
				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		}
	}

	public final void moveUpAction()
	{
		TreePath[] selPaths = getSelectionPaths();
		DefaultMutableTreeNode n = null;
		if (selPaths != null)
		{
			for (int j = 0; j < selPaths.length; j++)
			{
				n = (DefaultMutableTreeNode) selPaths[j].getLastPathComponent();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.getParent();
				if (node == null)
					continue;
				// Reinserting at i-1 after the removal moves the node up one slot. With [A,B,C],
				// moving C (i=2) gives [A,C,B]. The first child stays put.
				int i = node.getIndex(n);
				if (i != 0)
				{
					i--;
					node.insert(n, i);
				}
			}
			showPath(n.getParent(), new TreePath(n.getPath()));
			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}

	public final void moveDownAction()
	{
		TreePath[] selPaths = getSelectionPaths();
		DefaultMutableTreeNode n = null;
		if (selPaths != null)
		{
			for (int j = 0; j < selPaths.length; j++)
			{
				n = (DefaultMutableTreeNode) selPaths[j].getLastPathComponent();
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) n.getParent();
				if (node == null)
					continue;
				int i = node.getIndex(n);
				// With [A,B,C], moving A (i=0) inserts it at 1 among [B,C], giving [B,A,C]. The
				// last child stays put.
				if (i < node.getChildCount() - 1)
				{
					i++;
					node.insert(n, i);
				}
			}
			showPath(n.getParent(), new TreePath(n.getPath()));
			Mapper.getInstance().firePropertyChange("PropChanged");
		}
	}
}
