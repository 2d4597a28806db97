package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.PartyIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Maintains the campaign tree (tm), the id-to-icon table and the party folders, and moves icons
 * between maps and tree folders.
 */
@SuppressWarnings("serial")
public class TopLevel extends MyFrame implements KeyListener 
{
	private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();
	final CampaignTreeModel tm = new CampaignTreeModel(null, true);
	public MapDisplay map;
	public DnDJTree cTree;
	
	BaseIcon adventureRoot;
	BaseIcon mapRoot;
	BaseIcon charRoot;
	BaseIcon npcRoot;
	BaseIcon itemRoot;
	BaseIcon imageRoot;
	BaseIcon soundRoot;
	BaseIcon docRoot;
	BaseIcon movieRoot;
	private BaseIcon clientRoot;
	BaseIcon partyRoot;
	BaseIcon urlRoot;
	private BaseIcon loadingIcon;

	/**
	 * Party (character group) related: removes the icons from their current party
	 * and, if s is not null, adds them to the party named s.
	 */
	public void joinParty(BaseIcon obi, String s)
	{
		// The clicked icon always takes part even when it is not in the selection.
		ArrayList<BaseIcon> al = getSelectedIcons();
		if (!al.contains(obi)) { al.add(obi); }
		for (BaseIcon bi : al)
		{
			if (bi.getParty() != null) // leaving party
			{
				BaseIcon pi = null;
				// getFirstChild throws when the node has no children, so an empty party folder
				// leaves pi null and skips the loop.
				try { pi = (BaseIcon)partyRoot.getFirstChild(); }
				catch (java.util.NoSuchElementException nse) { } // ignore
				for ( ; pi != null; pi = (BaseIcon)pi.getNextSibling())
				{
					if (pi.toString().equals(bi.getParty()))
					{
						BaseIcon pmi = null;
						try { pmi = (BaseIcon)pi.getFirstChild(); }
						catch (java.util.NoSuchElementException nse) { } // ignore
						for ( ; pmi != null; pmi = (BaseIcon)pmi.getNextSibling())
						{
							// Membership nodes are matched by display name, so renaming an icon
							// while in a party leaves its member node behind.
							if (pmi.toString().equals(bi.currentName()))
							{
								tm.removeNodeFromParent(pmi);
								break;
							}
						}
						bi.setParty(null);
						break;
					}
				}
			}
		}
		// A null party name means leave only: every icon has been taken out of its old party at
		// this point.
		if (s == null) { return; }
		BaseIcon bi;
		// Party folders are matched on toString, while buildPartyMenu compares currentName; both
		// must give the party name.
		try { bi = (BaseIcon) partyRoot.getFirstChild(); }
		catch (java.util.NoSuchElementException nse) { bi = null; } // ignore
		for ( ; bi != null; bi = (BaseIcon)bi.getNextSibling())
		{
			if (bi.toString().equals(s))
			{
				for (BaseIcon tbi : al)
				{
					tm.insertNodeInto(new PartyMemberIcon(tbi, false), bi, bi.getChildCount());
					tbi.setParty(s);
				}
				return;
			}
		}
		// No folder has this name yet, so a new party is created at the top of the party folder.
		bi = new PartyIcon(s, true);
		tm.insertNodeInto(bi, partyRoot, 0);
		for (BaseIcon tbi : al)
		{
			tm.insertNodeInto(new PartyMemberIcon(tbi, false), bi, bi.getChildCount());
			tbi.setParty(s);
		}
	}
	
	public void buildPartyMenu(final BaseIcon fbi, JMenu sub)
	{
		JMenuItem item;
		BaseIcon bi = null;
		try { bi = (BaseIcon) partyRoot.getFirstChild(); }
		catch (java.util.NoSuchElementException nse) { } // ignore
		// Party actions (select, gather, award XP) are offered only to icons that already belong
		// to a party.
		if (fbi.getParty() != null)
		{
			sub.add(item = new JMenuItem(Mapper.res.getString("saPMenu")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					for (BaseIcon tbi : iconTable.values())
					{
						if (tbi.getParty() != null && tbi.getParty().equals(fbi.getParty()) &&
							tbi.getParentMap() == map) 
						{ tbi.setSelected(true); }
					}
				}
			});
			if (fbi.getParentMap() == map && map != null)
			{
				sub.add(item = new JMenuItem(Mapper.res.getString("gather")));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						gatherParty(fbi);
					}
				});
			}
			sub.add(item = new JMenuItem(Mapper.res.getString("axpPMenu")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					awardPartyXP(fbi.getParty());
				}
			});
		}
		// With no party folders there is nothing to move to or join.
		if (bi == null) { return; }
		if (map != null && fbi.getParty() != null)
		{
			sub.add(new MyMenuSeparator());
			sub.add(item = new JMenuItem(Mapper.res.getString("mtcmPMenu")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Collected first because moving an icon changes its parent map while
					// iconTable is being read.
					ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
					for (BaseIcon tbi : iconTable.values())
					{
						if (tbi.getParty() != null && tbi.getParty().equals(fbi.getParty()) &&
							tbi.getParentMap() != map) 
						{ al.add(tbi); }
					}
					for (BaseIcon ttbi : al)
					{
						if (ttbi.getParentMap() != null)
						{
							ttbi.clearPhantoms();
							ttbi.getParentMap().removeIcon(ttbi, true, ttbi.getParentMap() == map);
						}
						// The tree node is moved only after AddIcon, because the destination
						// folder comes from the icon's new parent map.
						map.AddIcon(ttbi, true);
						MapIcon mn = ttbi.getParentMap().getMapIcon();
						tm.removeNodeFromParent(ttbi);
						if (mn != null) { tm.insertNodeInto(ttbi, mn, mn.getChildCount()); }
					}
				}
			});
		}
		boolean do_sep = true;
		for ( ; bi != null; bi = (BaseIcon)bi.getNextSibling())
		{
			// The icon's own party is left out of the join list; the separator is added once,
			// before the first join entry.
			if (bi.isParty() && !bi.currentName().equals(fbi.getParty()))
			{
				if (do_sep) { do_sep = false; sub.add(new MyMenuSeparator()); }
				final String party_name = bi.currentName();
				sub.add(item = new JMenuItem(Mapper.res.getString("join") + bi.currentName()));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						ArrayList al = getSelectedIcons();
						Iterator it = al.iterator();
						while (it.hasNext())
						{
							joinParty((BaseIcon)it.next(), party_name);
						}
					}
				});
			}
		}
	}
	
	public void gatherIcons(ArrayList<BaseIcon> al, BaseIcon fbi)
	{
		// Lays the icons out in a near-square grid. For 5 icons, f = sqrt(5) ≈ 2.236, cols =
		// ceil(2.236) = 3 and rows = ceil(5/3) = 2. An empty list gives NaN, which casts to 0, so
		// no icon is placed.
		double t = (double)al.size();
		double f = Math.sqrt(t);
		int cols = (int)Math.ceil(t/f);
		int rows = (int)Math.ceil(t/(double)cols);
		// Tallest icon so far. It is not reset for each row, so every row steps down by the
		// largest size seen up to that point.
		double my = 0.0;
		Rectangle r = null;
		if (!fbi.isPlayableIcon())
		{
			// use the first playable icon that is placed on a map as the anchor
			fbi = null;
			for (BaseIcon ttbi : al) 
			{ if (ttbi.isPlayableIcon() && ttbi.getMapLocation() != null) { fbi = ttbi; break; } }
		}
		if (fbi == null) { return; }
		// The anchor position is read before the loop. gatherParty puts the anchor first, so it
		// keeps its own spot and the others line up to its right and below.
		Point2D p = fbi.getMapLocation();
		Iterator it = al.iterator();
		double xa = p.getX(), sy = p.getY();
		for (int i = 0; i < rows && it.hasNext(); i++)
		{
			double sx = xa;
			for (int j = 0; j < cols && it.hasNext(); j++)
			{
				BaseIcon tbi = (BaseIcon)it.next();
				double isize = tbi.getIconSize();
				if (isize > my) { my = isize; }
				tbi.setMapLocation(new Point2D.Double(sx, sy));
				tbi.setLocation(tbi.getScreenLocation());
				if (r == null) { r = BaseIcon.computeRepaintArea(tbi); }
				else { r = r.union(BaseIcon.computeRepaintArea(tbi)); }
				tbi.setSelected(true);
				SendMsg.moveItem(null, tbi);
				// Half a unit of spacing between neighbours.
				sx += isize + 0.5;
			}
			sy += my + 0.5;
		}
		// One repaint of the union of the old and new areas of all moved icons.
		if (r != null) { map.getMap().repaint(r); }
	}

	public void gatherParty(final BaseIcon fbi)
	{
		if (map == null) { return; }
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		MapIcon mn = map.getMapIcon();
		for (BaseIcon tbi : iconTable.values())
		{
			// Only top-level party members that are alive are gathered. Carried items have a
			// parentIcon and are skipped.
			if (tbi.getParty() != null && tbi.getParty().equals(fbi.getParty()) &&
				tbi.parentIcon == null // don't get items
				&& !tbi.isDead())
			{
				// The anchor goes first so gatherIcons leaves it where it stands.
				if (tbi.equals(fbi)) { al.add(0, tbi); }
				else { al.add(tbi); }
			}
		}
		for (BaseIcon bi : al)
		{
			if (bi.getParentMap() != map)
			{
				tm.removeNodeFromParent(bi);
				tm.insertNodeInto(bi, mn, mn.getChildCount());
				if (bi.getParentMap() != null)
				{
					bi.clearPhantoms();
					bi.getParentMap().removeIcon(bi, true, false);
				}
				map.AddIcon(bi, true);
			}
		}
		gatherIcons(al, fbi);
	}
	
	public void buildMapPartyMenu(final MapDisplay fmd, JPopupMenu menu)
	{
		JMenu sub;
		JMenuItem item;
		BaseIcon bi = null;
		
		try { bi = (BaseIcon) partyRoot.getFirstChild(); }
		catch (java.util.NoSuchElementException nse) { } // ignore
		if (bi == null) { return; }
		
		menu.add(sub = new JMenu(Mapper.res.getString("moveParty")));
		for ( ; bi != null; bi = (BaseIcon)bi.getNextSibling())
		{
			// The menu text is the party name; the listener reads it back through getText.
			item = new JMenuItem(bi.currentName(), ImageCache.getSmallIcon("party.gif"));
			sub.add(item);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JMenuItem tmi = (JMenuItem)e.getSource();
					BaseIcon[] o = getPartyMembers(tmi.getText());
					// Dead members are skipped. The last living one becomes the anchor that
					// gatherParty groups the others around.
					if (o == null || o.length == 0) { return; }
					BaseIcon last_bi = null;
					for (BaseIcon tbi : o)
					{
						if (tbi.isDead()) { continue; }
						last_bi = tbi;
						if (tbi.getParentMap() != null)
						{
							tbi.clearPhantoms();
							tbi.getParentMap().removeIcon(tbi, true, tbi.getParentMap() == fmd);
						}
						fmd.AddIcon(tbi, true);
						MapIcon mn = tbi.getParentMap().getMapIcon();
						tm.removeNodeFromParent(tbi);
						if (mn != null) { tm.insertNodeInto(tbi, mn, mn.getChildCount()); }
					}
					if (last_bi != null) { gatherParty(last_bi); }
				}
			});
		}
	}

	public void removeAction(BaseIcon bi)
	{
		TreePath[] selPaths;
		Object[] oo = null;
		if (bi == null)
		{
			selPaths = cTree.getSelectionPaths();
		}
		else
		{
			selPaths = new TreePath[1];
			selPaths[0] = new TreePath(bi);
		}
		if (selPaths == null || selPaths.length == 0) { return; }
		
		// Undo record per icon: icon, screen location, parent map, null, tree parent, index under
		// that parent. The entry stays null for icons deleted because they have no root folder.
		oo = new Object[selPaths.length];
		for (int i = 0; i < selPaths.length; i++)
		{
			bi = (BaseIcon)selPaths[i].getLastPathComponent();
			BaseIcon rn = getRootForType(bi.getType());
			// An icon with a positive parent_id goes back under that icon if it is still known,
			// not under the root folder for its type.
			if (bi.parent_id > 0L)
			{
				BaseIcon trn = findIconInTree(bi.parent_id);
				if (trn != null) { rn = trn; }
			}
			if (rn == null) { deleteAction(bi, true); continue; }
			oo[i] = new Object[]{bi, bi.getLocation(), bi.getParentMap(), 
								 null, bi.getParent(), Integer.valueOf(bi.getParent()!=null?bi.getParent().getIndex(bi):0)};
			if (bi.getParentMap() != null) 
			{ 
				bi.clearPhantoms();
				bi.getParentMap().removeIcon(bi, false, false); 
			}
			else
			{
				bi.setSelected(false);
			}
			tm.removeNodeFromParent(bi);
			tm.insertNodeInto(bi, rn, rn.getChildCount());
		}
		Mapper.undo.push(36, oo);
		// Scrolls to the last icon handled only.
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
	}
	
	public BaseIcon getRootForType(int type)
	{
		// Type codes that are not listed give null, which removeAction and deleteAction treat as
		// having no root folder.
		BaseIcon rn = null;
		switch (type)
		{
			case 150:
				rn = charRoot;
				break;
			case 160:
				rn = npcRoot;
				break;
			case 180:
				rn = imageRoot;
				break;
			case 177:
				rn = movieRoot;
				break;
			case 172:
				rn = urlRoot;
				break;
			case 110:
				rn = mapRoot;
				break;
			case 140:
				rn = itemRoot;
				break;
			case 190:
				rn = soundRoot;
				break;
			case 170:
				rn = docRoot;
				break;
			case 200:
				rn = clientRoot;
				break;
			case 120:
				rn = adventureRoot;
				break;
			case 210:
				rn = partyRoot;
				break;
		}
		return rn;
	}
	
	public boolean iconsSelected()
	{
		TreePath[] selPaths = cTree.getSelectionPaths();
		if (selPaths == null || selPaths.length <= 0) { return false; }
		return true;
	}
	
	private MapDisplay getFolderParentMap(BaseIcon pbi)
	{
		MapDisplay folderParentMap = null;
		if (pbi == null || !pbi.isFolder()) { return folderParentMap; }
		// find parent map, if any
		for (BaseIcon bi = (BaseIcon)pbi.getParent();
			 bi != null; bi = (BaseIcon)bi.getParent())
		{
			if (bi.isMap() && bi.isMutable())
			{
				folderParentMap = bi.getParentMap();
				break;
			}
		}
		return folderParentMap;
	}
	
	public BaseIcon getAdventureForMap(MapDisplay md)
	{
		MapIcon mi;
		if (md != null)
		{
			mi = md.getMapIcon();
			return mi;
		}
		return null;
	}
	
	public BaseIcon findIconInTree(long id)
	{
		// The icon that is still loading is matched before the table, since it may not be in the
		// table yet.
		if (loadingIcon != null && loadingIcon.getId() == id) { return loadingIcon; }
		return (BaseIcon)iconTable.get(id);
	}

	public void addIconToTree(BaseIcon bi, boolean add_selection)
	{
		MapIcon mi = null;
		// An icon without a parent map throws here and is left out of the tree.
		try { mi = (MapIcon)bi.getParentMap().getMapIcon(); }
		catch (NullPointerException npe) { }
		if (mi != null)
		{
			tm.insertNodeInto(bi, mi, mi.getChildCount());
			TreePath tp = new TreePath(bi.getPath());
			cTree.scrollPathToVisible(tp);
			if (add_selection) { cTree.addSelectionPath(tp); }
		}
	}

	public void removeIconFromTree(BaseIcon bi)
	{
		this.iconTable.remove(Long.valueOf(bi.getId()));
		// Detached nodes are skipped, since DefaultTreeModel rejects removing a node that has no
		// parent.
		if (bi.getParent() != null) { tm.removeNodeFromParent(bi); }
	}

	public void addIconToTable(BaseIcon bi)
	{
		iconTable.put(Long.valueOf(bi.getId()), bi);
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void removeIconFromTable(BaseIcon bi)
	{
		iconTable.remove(Long.valueOf(bi.getId()));
	}
	
	public void pickupIcon(BaseIcon picker, BaseIcon bi)
	{
		if (picker == null || bi == null) { return; }
		bi.setShowInTree(true);
		bi.clearPhantoms();
		map.removeIcon(bi, false, false);
		// A picked-up icon becomes an item, so it leaves its party first.
		if (bi.getParty() != null)
		{
			joinParty(bi, null);
		}
		picker.addItem(bi);
		tm.removeNodeFromParent(bi);
		tm.insertNodeInto(bi, picker, picker.getChildCount());
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
	}

	public void dropIcon(BaseIcon dropper, BaseIcon bi)
	{
		if (bi == null) { return; }
		dropper.removeItem(bi);
		MapDisplay destMap = dropper.getParentMap();
		if (destMap != null) { dropper.getParentMap().AddIcon(bi, false); }
		tm.removeNodeFromParent(bi);
		BaseIcon dn;
		if (destMap != null)
		{ dn = destMap.getMapIcon(); }
		else
		{ dn = getRootForType(140); }
		tm.insertNodeInto(bi, dn, dn.getChildCount());
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
		Point2D pp = dropper.getMapLocation();
		double d = bi.getIconSize();
		// Placed one icon width to the left of the dropper, then snapped to the map grid.
		bi.setMapLocation(new Point2D.Double(pp.getX() - d, pp.getY()));
		bi.setMapLocation(destMap.getMap().snapPoint(bi));
		bi.setLocation(bi.getScreenLocation());
		SendMsg.moveItem(null, bi);
	}

	public void sndDeleteAction(final KTree tree)
	{
		int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), 
									 	      Mapper.res.getString("delSnd1"),
									 	      Mapper.res.getString("delSnd2"),
									 	      JOptionPane.YES_NO_OPTION);
		if (r == JOptionPane.NO_OPTION) { return; }
		final BaseIcon bi = (BaseIcon)tree.getLastSelectedPathComponent();
		tm.removeNodeFromParent(bi);
	}

	/**
	 * Deletes the given icon, or the selected icons if bi is null.
	 * @param confirm if true, ask the user first and offer to move the icons back
	 *                to their root folder instead
	 */
	public void deleteAction(BaseIcon bi, boolean confirm)
	{
		ArrayList<BaseIcon> al = null;
		if (bi == null)
		{
			al = getSelectedIcons();
			if (al == null || al.isEmpty()) { return; }
		}
		else
		{
			al = new ArrayList<BaseIcon>();
			al.add(bi);
		}
		boolean do_remove = false;
		BaseIcon rrbi = null;
		if (confirm)
		{
			Object[] options, message = new Object[1];
			String s = Mapper.res.getString("delIcon1") + "\n";
			Iterator it = al.iterator();
			int i = 0, size = al.size();
			boolean can_remove = false;
			while (it.hasNext())
			{
				BaseIcon tbi = (BaseIcon)it.next();
				BaseIcon rbi = getRootForType(tbi.getType());
				// The "move back" option is offered only if at least one icon sits outside the
				// root folder for its type.
				can_remove = can_remove || (rbi != null && rbi != tbi.getParent());
				s += tbi.currentName();
				if (i < size-1) { s += ", "; }
				i++;
				// A line break after every fifth name keeps the dialog narrow.
				if (i % 5 == 0) { s += "\n"; }
			}
			message[0] = s;
			if (can_remove)
			{
				options = new Object[]{Mapper.res.getString("ok"), 
									   Mapper.res.getString("rPMenu"),
									   Mapper.res.getString("cancel")};
			}
			else
			{
				options = new Object[]{Mapper.res.getString("ok"), 
									   Mapper.res.getString("cancel")};
			}
			int r = KOptionPane.showOptionDialog(Mapper.getFrame(),
					   message,
					   Mapper.res.getString("delIcon2"),
					   JOptionPane.DEFAULT_OPTION,
					   JOptionPane.PLAIN_MESSAGE,
					   null,
					   options,
					   options[0]);	
			// Button indexes follow the options array. With three buttons, 1 means move back and 2
			// means cancel. With two buttons, 1 means cancel.
			if (r == 2 || (r == 1 && options.length == 2)) { return; }
			if (r == 1 && options.length == 3) { do_remove = true; }
		}
		Iterator it = al.iterator();
		while (it.hasNext())
		{
			bi = (BaseIcon)it.next();
			switch (bi.getType())
			{
				case 110:
					if (do_remove) { removeAction(bi); }
					else
					{
						unloadMap(bi.getParentMap());
						// move PCs back to their root; drop the other children
						if (bi.getChildCount() > 0)
						{
			        		int cc = bi.getChildCount();
			        		BaseIcon bbi = null, nbi;
							try { bbi = (BaseIcon)bi.getFirstChild(); }
							catch (java.util.NoSuchElementException nse) { } // ignore
			                // The next sibling is read before the child is handled, because
			                // removeAction moves it out of this map node. cc bounds the loop.
			                for (int ii = 1; ii <= cc && bbi != null; ii++) 
			                {
			                    nbi = (BaseIcon)bbi.getNextSibling();
			    				bbi.removeSheetPanel();
			                    if (bbi.isPC()) { removeAction(bbi); }
			                    else
			                    {
									iconTable.remove(Long.valueOf(bbi.getId()));
									Mapper.iconOverlay.removeIcon(bbi);
			                    }
			                    bbi = nbi;
			        		}
						}
						final BaseIcon fbi = bi;
						// dispose and the property event run after the current event has been
						// handled.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								Mapper.getInstance().firePropertyChange("PropChanged");
								fbi.dispose();
							}
						});
					}
					break;
				case 150:
				case 160:
				case 180:
				case 177:
				case 172:
				case 170:
				case 140:
				case 190:
				case 175:
				case 230:
				case 240:
					if (do_remove) { removeAction(bi); }
					else
					{
						bi.removeSheetPanel();
						joinParty(bi, null);
						Mapper.iconOverlay.removeIcon(bi);
						if (Mapper.roundPanel != null)
						{ Mapper.roundPanel.removeIcon((BaseIcon)bi); }
						bi.clearPhantoms();
						if (bi.parentIcon != null) { bi.parentIcon.removeItem(bi); }
						else if (bi.getParentMap() != null)
						{ bi.getParentMap().removeIcon(bi, false, false); }
						else { SendMsg.removeItem(null, bi, false, false); }
					}	
					break;
				case 120:
					if (bi.getChildCount() > 0)
					{
						int cc = bi.getChildCount();
						BaseIcon bbi = null, nbi;
						try { bbi = (BaseIcon)bi.getFirstChild(); }
						catch (java.util.NoSuchElementException nse) { } // ignore
						for (int ii = 1; ii <= cc && bbi != null; ii++)
						{
							nbi = (BaseIcon)bbi.getNextSibling();
							removeAction(bbi);
							bbi = nbi;
						}
					}
					break;
				case 210:
					BaseIcon[] bia = getPartyMembers(bi.currentName());
					for (BaseIcon pbi : bia)
					{
						pbi.setParty(null);
					}
					break;
			}
			// Nodes are detached directly, with no model events, so the reload below is what
			// updates the view. Only the last parent seen is reloaded.
			if (bi != null && !do_remove)
			{
				iconTable.remove(Long.valueOf(bi.getId()));
				if (bi.showInTree())
				{
					rrbi = (BaseIcon)bi.getParent();
					if (rrbi != null) { bi.removeFromParent(); }
				}
			}
		}
		if (rrbi != null) { tm.reload(rrbi); }
		else if (bi != null && bi.showInTree()) { tm.reload(); }
	}

}
