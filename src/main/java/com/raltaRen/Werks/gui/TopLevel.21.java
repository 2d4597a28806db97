package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.panels.HtmlPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MapLinkIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

/**
 * Main window that moves, copies and groups campaign icons between maps, folders and the campaign
 * tree, and opens the demo and HTML viewer windows.
 */
public class TopLevel extends MyFrame implements KeyListener
{
   /**
    * Every tree insert and removal in this class goes through this model so the tree view gets
    * notified.
    */
   final CampaignTreeModel tm = new CampaignTreeModel(null, true);
   BaseIcon[] editNode;
   public MapDisplay map;
   public DnDJTree cTree;
   JToggleButton measureToggle;
   /**
    * Entry point for a folder drop; only this call moves folder nodes within the tree.
    */
   public void moveFolder(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      moveFolder(sbi, dbi, loc, false);   // first time called
   }
   /**
    * When recursed is true, the nested folder's children are placed on the destination map but the
    * nested folder node stays where it is. It moves with its top-level folder, and no grouping
    * happens at that level.
    */
   public void moveFolder(BaseIcon sbi, BaseIcon dbi, Point loc, boolean recursed)
   {
      MapDisplay folderParentMap = getFolderParentMap(dbi);
      TreePath[] selPaths = cTree.getSelectionPaths();
      // A given sbi replaces the current selection; with neither, nothing happens.
      if ((selPaths == null) && (sbi == null))
      {
         return;
      }
      else if (sbi != null)
      {
         selPaths = new TreePath[1];
         selPaths[0] = new TreePath(sbi);
      }
      clearOtherSelections(null, false, false);
      BaseIcon bi, tbi;
      for (int i = 0; i < selPaths.length; i++)
      {
         bi = (BaseIcon) selPaths[i].getLastPathComponent();
         if (bi != null && bi.isFolder() && bi.getChildCount() != 0)
         {
            tbi = (BaseIcon) bi.getFirstChild();
            ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
            for ( ; tbi != null; tbi = (BaseIcon) tbi.getNextSibling())
            {
               if (tbi.isFolder())
               {
                  // Nested folders are handled by recursion and are not added to al, so they are
                  // not grouped with this level's icons.
                  moveFolder(tbi, dbi, loc, true);
                  continue;
               }
               if (tbi.getParentMap() != null)
               {
                  MapDisplay md = tbi.getParentMap();
                  // The icon is on a different map than the destination, so it leaves its old map,
                  // or its holder, and joins the destination.
                  if (md != folderParentMap)
                  {
                     tbi.clearPhantoms();
                     if (md != null)
                     {
                        md.removeIcon(tbi, false, false);
                     }
                     else if (tbi.parentIcon != null)
                     {
                        tbi.parentIcon.removeItem(tbi);
                     }
                     if (folderParentMap != null)
                     {
                        // The second argument tells AddIcon whether the icon came from a map
                        // rather than from a holder icon.
                        folderParentMap.AddIcon(tbi, (md != null));
                     }
                     else if (dbi.isMap())
                     {
                        dbi.getParentMap().AddIcon(tbi, (md != null));
                     }
                     // Every moved child gets the same drop point.
                     tbi.setMapLocation(loc);
                  }
                  else if (tbi.parentIcon != null)
                  {
                     tbi.parentIcon.removeItem(tbi);
                     if (folderParentMap != null)
                     {
                        folderParentMap.AddIcon(tbi, (md != null));
                     }
                     else if (dbi.isMap())
                     {
                        dbi.getParentMap().AddIcon(tbi, (md != null));
                     }
                     tbi.setMapLocation(loc);
                  }
               }
               al.add(tbi);
            }
            if (!recursed)
            {
               if (bi.getParent() != null)
               {
                  tm.removeNodeFromParent(bi);
               }
               // Appended as the last child of dbi, which also detaches the whole subtree from its
               // old place.
               tm.insertNodeInto(bi, dbi, dbi.getChildCount());
               // Grouping only happens when at least two icons moved.
               if (al.size() > 1)
               {
                  gatherIcons(al, al.get(0));
               }
            }
         }
      }
      Mapper.getInstance().firePropertyChange("PropChanged");
   }
   /**
    * Moves the selected icons plus sbi under dbi and records one undo entry for the whole move.
    */
   public void moveNodes(BaseIcon sbi, BaseIcon dbi)
   {
      ArrayList<BaseIcon> al = getSelectedIcons();
      Object[] oo = null;
      int i = 0;
      MapDisplay folderParentMap = getFolderParentMap(dbi);
      if (!al.contains(sbi))
      {
         // A null sbi is added as well and is dropped by the filter below.
         al.add(sbi);
      }
      // Sized before filtering, so slots for skipped icons stay null.
      oo = new Object[al.size()];
      for (Iterator<BaseIcon> it = al.iterator(); it.hasNext(); )
      {
         BaseIcon bi = it.next();
         // Skipped: icons that are an ancestor of dbi (so a node can't go into its own subtree),
         // hidden ones, the campaign itself, and types outside 110..190 inclusive.
         if (bi == null || dbi.isNodeAncestor(bi) == true ||
             !bi.showInTree() || bi.isCampaign() || bi.getType() < 110 ||
             bi.getType() > 190)
         {
            it.remove();
            continue;
         }
         // The undo record has to be captured before the node is detached, while its old parent
         // and index can still be read.
         if (bi.getParent() != null)
         {
            oo[i++] = new Object[]{bi, bi.getLocation(),
               bi.getParentMap(), dbi, bi.getParent(),
               new Integer(bi.getParent().getIndex(bi))};
         }
         if (bi.getParentMap() != null)
         {
            MapDisplay md = bi.getParentMap();
            if (md != folderParentMap)
            {
               bi.clearPhantoms();
               if (md != null)
               {
                  md.removeIcon(bi, false, false);
               }
               else if (bi.parentIcon != null)
               {
                  bi.parentIcon.removeItem(bi);
               }
               if (folderParentMap != null)
               {
                  folderParentMap.AddIcon(bi, (md != null));
               }
            }
            else if (bi.parentIcon != null)
            {
               bi.parentIcon.removeItem(bi);
               if (folderParentMap != null)
               {
                  folderParentMap.AddIcon(bi, (md != null));
               }
            }
         }
         if (bi.getParent() != null)
         {
            tm.removeNodeFromParent(bi);
         }
         tm.insertNodeInto(bi, dbi, dbi.getChildCount());
      }
      Mapper.undo.push(47, oo);
      cTree.scrollPathToVisible(new TreePath(dbi.getPath()));
   }
   /**
    * Moves one icon onto the map that holds mi. It accepts maps and types 140..190 inclusive, and
    * returns false when nothing is done.
    */
   public boolean moveCharacterAction(BaseIcon bi, MapIcon mi, Point loc)
   {
      if (bi == null || (!bi.isMap() && (bi.getType() < 140 || bi.getType() > 190)))
      {
         return false;
      }
      if (bi.isMap())
      {
         // A map dropped on an icon of its own map is refused.
         if (bi.getParentMap() == mi.getParentMap())
         {
            return false;
         }
         if (mi.isMutable() == true)
         {
            // On a mutable target, a map is represented by a new link icon, and the map itself
            // stays where it is.
            MapLinkIcon mli = new MapLinkIcon("Link to " + bi.currentName(), true);
            mli.setLink((MapIcon) bi);
            bi = mli;
         }
      }
      // The icon is on a different map, so it is moved there at loc.
      if (bi.getParentMap() != mi.getParentMap() &&
          mi.getParentMap() != null)
      {
         MapDisplay md = bi.getParentMap();
         bi.clearPhantoms();
         if (md != null)
         {
            md.removeIcon(bi, true, (md == mi.getParentMap()));
         }
         else if (bi.parentIcon != null)
         {
            bi.parentIcon.removeItem(bi);
         }
         mi.getParentMap().AddCharacter(bi, loc, (md != null), false);
      }
      else if (mi.isMutable() == true)
      {
         MapDisplay md = mi.getParentMap();
         // With no drop point, the icon goes to the centre of the visible area. For example, a
         // view rect at (100,50) sized 800x600 gives (500,350). A map that isn't current uses
         // (0,0).
         if (loc == null)
         {
            if (md.isCurrent() == true)
            {
               Rectangle vr = md.getMap().viewRect;
               loc = new Point(vr.x + vr.width / 2, vr.y + vr.height / 2);
            }
            else
            {
               loc = new Point(0, 0);
            }
         }
         // Light is revealed with false before the move and with true after it, so both the old
         // and new light positions are passed on.
         if (md.getMap().client_obscure_on == true &&
             bi.getLightRadius() > 0.0)
         {
            md.getMap().revealClientArea(bi.getLightBrush(), false, false);
         }
         bi.setMapLocation(loc);
         bi.setLocation(bi.getScreenLocation());
         SendMsg.moveItem(null, bi);
         if (md.getMap().client_obscure_on == true &&
             bi.getLightRadius() > 0.0)
         {
            md.getMap().revealClientArea(bi.getLightBrush(), true, false);
         }
      }
      if (bi.getParent() != mi)
      {
         if (bi.getParent() != null)
         {
            BaseIcon tbi = (BaseIcon) bi.getParent();
            // The folder's id is kept on the icon only when it leaves a folder.
            if (tbi.isFolder())
            {
               bi.parent_id = tbi.getId();
            }
            tm.removeNodeFromParent(bi);
         }
         // Hidden icons come out of the tree but are not reinserted.
         if (bi.showInTree())
         {
            tm.insertNodeInto(bi, mi, mi.getChildCount());
         }
      }
      return true;
   }
   /**
    * Moves every selected icon onto mi's map and pushes one undo entry, even when none moved.
    */
   public void moveCharacterAction(MapIcon mi, Point loc)
   {
      ArrayList<BaseIcon> al = getSelectedIcons();
      ArrayList undoList = new ArrayList();
      // Loops over an array copy, so removing from al inside the loop is allowed.
      for (BaseIcon bi : al.toArray(new BaseIcon[0]))
      {
         if (moveCharacterAction(bi, mi, loc) == false)
         {
            al.remove(bi);
         }
         else
         {
            if (bi.getParent() != null)
            {
               undoList.add(new Object[]{bi, bi.getLocation(),
                  bi.getParentMap(), mi.getParentMap(),
                  bi.getParent(), Integer.valueOf(bi.getParent().getIndex(bi))});
            }
         }
      }
      Mapper.undo.push(47, undoList.toArray());
      cTree.scrollPathToVisible(new TreePath(mi.getPath()));
      if (al.size() > 1)
      {
         gatherIcons(al, al.get(0));
      }
   }
   public void copyFolder(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      // Only a map can take copies.
      if (!dbi.isMap())
         return;
      TreePath[] selPaths = cTree.getSelectionPaths();
      if ((selPaths == null) && (sbi == null))
      {
         return;
      }
      else if (sbi != null)
      {
         selPaths = new TreePath[1];
         selPaths[0] = new TreePath(sbi);
      }
      clearOtherSelections(null, false, false);
      BaseIcon bi, tbi;
      for (int i = 0; i < selPaths.length; i++)
      {
         bi = (BaseIcon) selPaths[i].getLastPathComponent();
         if (bi != null && bi.isFolder() && bi.getChildCount() != 0)
         {
            // A folder whose contents are already on a map is moved rather than copied.
            if (getFolderParentMap(bi) != null)
            {
               moveFolder(bi, dbi, loc);
            }
            else
            {
               tbi = (BaseIcon) bi.getFirstChild();
               ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
               for ( ; tbi != null; tbi = (BaseIcon) tbi.getNextSibling())
               {
                  if (tbi.isFolder())
                     copyFolder(tbi, dbi, loc);
                  else
                     for (BaseIcon nbi : copyOnlyOneAction(tbi, (MapIcon) dbi, loc))
                        al.add(nbi);
               }
               if (al.size() > 1)
               {
                  gatherIcons(al, al.get(0));
               }
            }
         }
      }
   }
   public void moveParty(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      if (!dbi.isMap())
         return;
      TreePath[] selPaths = cTree.getSelectionPaths();
      if ((selPaths == null) && (sbi == null))
      {
         return;
      }
      else if (sbi != null)
      {
         selPaths = new TreePath[1];
         selPaths[0] = new TreePath(sbi);
      }
      for (int i = 0; i < selPaths.length; i++)
      {
         BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
         if (bi != null && bi.isParty())
         {
            // Dead members are not selected and so are not moved.
            BaseIcon[] o = getPartyMembers(bi.currentName());
            if (o != null && o.length != 0)
            {
               for (BaseIcon tbi : o)
               {
                  if (!tbi.isDead())
                  {
                     tbi.setSelected(true);
                  }
               }
               moveCharacterAction((MapIcon) dbi, loc); // this will automatically gather them too
               gatherParty(o[0]); // if moveCharacterAction doesn't gather them, we will
            }
         }
      }
   }
   public void selectParty(BaseIcon dbi)
   {
      // Unlike moveParty, every member is selected, dead ones included.
      if (!dbi.isParty())
         return;
      for (BaseIcon tbi : getPartyMembers(dbi.currentName()))
      {
         tbi.setSelected(true);
      }
   }
   public void copySoundAction(BaseIcon dbi, BaseIcon bi, Point loc)
   {
      SoundIcon si = new SoundIcon((SoundIcon) bi);
      if (dbi instanceof MapIcon)
      {
         dbi.getParentMap().AddCharacter(si, loc, true, false);
      }
      else
      {
         dbi.addItem(si);
      }
      if (Mapper.config.iconTooltipsEnabled())
      {
         ToolTipManager.sharedInstance().registerComponent(si.getComp());
      }
      else
      {
         ToolTipManager.sharedInstance().unregisterComponent(si.getComp());
      }
      tm.insertNodeInto(si, dbi, dbi.getChildCount());
      cTree.scrollPathToVisible(new TreePath(dbi.getPath()));
   }
   /**
    * Copies sbi and every selected icon under dbi and returns the new copies.
    */
   public ArrayList<BaseIcon> copyOnlyOneAction(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      ArrayList<BaseIcon> list = getSelectedIcons();
      ArrayList<BaseIcon> returnList = new ArrayList<BaseIcon>();
      if (sbi != null && !list.contains(sbi))
      {
         list.add(sbi);
      }
      for (BaseIcon bi : list)
      {
         BaseIcon ni;
         if (bi.isItem())
         {
            ni = new ItemIcon((ItemIcon) bi);
         }
         else if (bi.isDoc())
         {
            ni = new DocIcon((DocIcon) bi);
         }
         else if (bi.isURL())
         {
            ni = new UrlIcon((UrlIcon) bi);
         }
         else if (bi.isImage())
         {
            ni = new ImgIcon((ImgIcon) bi);
         }
         else if (bi.isSound())
         {
            ni = new SoundIcon((SoundIcon) bi);
         }
         else if (bi.isMovie())
         {
            ni = new MovieIcon((MovieIcon) bi);
         }
         else if (bi.isNPC())
         {
            ni = new CharacterIcon((CharacterIcon) bi);
         }
         else
         {
            // An unsupported type ends the whole call, so the rest of the list is not copied.
            // Copies made so far stay in place.
            return returnList;
         }
         // Gives the copy its own id, separate from the source.
         ni.setId();
         returnList.add(ni);
         // pasteCount lives on the source, so repeated copies of one icon get rising numbers.
         bi.pasteCount++;
         if (bi.pasteCount > 0)
         {
            String name = bi.currentName();
            if (Mapper.config.prependNums())
            {
               // Prefix style: for "#3 Goblin" with pasteCount 2, c is 3, pasteCount becomes 4,
               // and the copy is "#4 Goblin". If the name has no space, the parse fails, c stays 0
               // and the name is kept whole.
               if (name.startsWith("#"))
               {
                  // parse the existing number out of the name
                  int c = 0;
                  int idx = name.indexOf(' ');
                  try
                  {
                     c = Integer.parseInt(name.substring(1, idx));
                     name = name.substring(idx + 1);
                  }
                  catch (Exception ex)
                  {
                  }
                  if (c >= bi.pasteCount)
                  {
                     bi.pasteCount = c + 1;
                  }
               }
               ni.setName("#" + bi.pasteCount + " " + name);
            }
            else
            {
               // Suffix style: the number after the last '#' is parsed, and the text before that
               // '#' becomes the base name.
               int idx = name.lastIndexOf('#');
               if (idx != -1)
               {
                  // parse the existing number out of the name
                  int c = 0;
                  try
                  {
                     c = Integer.parseInt(name.substring(idx + 1));
                     name = name.substring(0, idx);
                  }
                  catch (Exception ex)
                  {
                  }
                  if (c >= bi.pasteCount)
                  {
                     bi.pasteCount = c + 1;
                  }
               }
               ni.setName(name + " #" + bi.pasteCount);
            }
         }
         if (Mapper.config.iconTooltipsEnabled())
         {
            ToolTipManager.sharedInstance().registerComponent(ni.getComp());
         }
         else
         {
            ToolTipManager.sharedInstance().unregisterComponent(ni.getComp());
         }
         // A map target places the copy on its map at loc, while any other target holds it as an
         // item.
         if (dbi instanceof MapIcon)
         {
            dbi.getParentMap().AddCharacter(ni, loc, true, false);
         }
         else
         {
            dbi.addItem(ni);
         }
         tm.insertNodeInto(ni, dbi, dbi.getChildCount());
         cTree.scrollPathToVisible(new TreePath(ni.getPath()));
         // The character sheet is set up only after the copy is in the tree.
         if (ni.displayCharSheet())
         {
            ni.setTipText();
            ni.addSheetPanel();
         }
      }
      return returnList;
   }
   public boolean itemToPaste()
   {
      // True once editNode has been set, whatever it holds.
      return (editNode != null);
   }
   /**
    * Flips the measure toggle and applies it; nothing happens when no map is open.
    */
   public void toggleMeasurement()
   {
      if (map != null)
      {
         if (measureToggle.isSelected() == true)
         {
            measureToggle.setSelected(false);
         }
         else
         {
            measureToggle.setSelected(true);
         }
         measureAction();
      }
   }
   JFrame demoFrame;

   public void demoMsg()
   {
      // Only one demo window exists; a second call brings it back to the front.
      if (demoFrame != null)
      {
         demoFrame.setState(Frame.NORMAL);
         demoFrame.setVisible(true);
         return;
      }
      demoFrame = new MyFrame("raltaRen.Werks Demo Mode");
      demoFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
      Mapper.setMenuBar(demoFrame, false);
      demoFrame.setLayout(new BorderLayout());
      HtmlPanel hp = new HtmlPanel(getClass().getResource("/icons/demo.html").toString());
      hp.setPreferredSize(new Dimension(600, 400));
      hp.setMinimumSize(new Dimension(600, 400));
      demoFrame.add(hp, BorderLayout.CENTER);
      JPanel buttonPanel = new JPanel();
      demoFrame.add(buttonPanel, BorderLayout.SOUTH);
      JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
      button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The button and the window close do the same cleanup. Clearing the field lets the
            // next call build a fresh window.
            Mapper.removeMenuBar(demoFrame.getJMenuBar());
            demoFrame.setVisible(false);
            demoFrame.dispose();
            demoFrame = null;
         }
      });
      demoFrame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent evt)
         {
            Mapper.removeMenuBar(demoFrame.getJMenuBar());
            demoFrame.dispose();
            demoFrame = null;
         }
      });
      demoFrame.pack();
      demoFrame.setLocationRelativeTo(this);
      demoFrame.setVisible(true);
   }
   String htmlDir;
   JFrame htmlFrame;

   /**
    * Opens a chosen HTML file in a viewer window. Returns true when a viewer window is showing.
    */
   private boolean htmlHelp()
   {
      if (htmlFrame != null)
      {
         htmlFrame.setState(Frame.NORMAL);
         htmlFrame.setVisible(true);
         return true;
      }
      File f;
      // Mac uses FileUtil's own chooser, while other platforms use a Swing chooser.
      if (Mapper.isMacUI == false)
      {
         JFileChooser chooser = new JFileChooser();
         ExampleFileFilter filter = new ExampleFileFilter(new String[]
         {
            "htm", "html"
         }, "HTML Files");
         chooser.setFileFilter(filter);
         chooser.setDialogTitle("Open HTML file");
         // The last file opened is preselected, and its folder opens the chooser.
         if (htmlDir != null)
         {
            chooser.setCurrentDirectory(new File(htmlDir));
            chooser.setSelectedFile(new File(htmlDir));
         }
         else
         {
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
         }
         int rc = chooser.showOpenDialog(Mapper.getFrame());
         if (rc != JFileChooser.APPROVE_OPTION)
         {
            if (htmlFrame != null)
            {
               return true;
            }
            return false;
         }
         f = chooser.getSelectedFile();
      }
      else
      {
         f = FileUtil.macChooseFile("Open HTML file", htmlDir, true, new String[]
         {
            ".html", ".htm"
         }, false, false);
      }
      if (f != null)
      {
         // Remembered so the next chooser starts at this file.
         htmlDir = f.getPath();
         htmlFrame = new MyFrame("View File: " + htmlDir);
         htmlFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
         Mapper.setMenuBar(htmlFrame, false);
         JPanel groupPanel = new JPanel(new BorderLayout());
         htmlFrame.add(groupPanel, null);
         HtmlPanel htmlPanel = new HtmlPanel(htmlDir);
         htmlPanel.setPreferredSize(new Dimension(600, 400));
         htmlPanel.setMinimumSize(new Dimension(600, 400));
         groupPanel.add(htmlPanel, BorderLayout.CENTER);
         JPanel buttonPanel = new JPanel();
         groupPanel.add(buttonPanel, BorderLayout.SOUTH);
         JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
         button.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               Mapper.removeMenuBar(htmlFrame.getJMenuBar());
               htmlFrame.setVisible(false);
               htmlFrame.dispose();
               htmlFrame = null;
            }
         });
         htmlFrame.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent evt)
            {
               Mapper.removeMenuBar(htmlFrame.getJMenuBar());
               htmlFrame.dispose();
               htmlFrame = null;
            }
         });
         htmlFrame.pack();
         htmlFrame.setLocationRelativeTo(this);
         htmlFrame.setVisible(true);
         return true;
      }
      if (htmlFrame != null)
      {
         return true;
      }
      return false;
   }
}
