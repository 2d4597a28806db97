package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Class which defines a linked map icon.
 * Double-clicking the icon in a master map loads the linked map.
 * The icon itself is never made visible.
 */
public class MapLinkIcon extends BaseIcon {
  private static final long serialVersionUID = -9119433L;

  /**
   * The map that this icon is a link to
   */
  private MapIcon linkedMap = null;

  /**
   * The linked map's ID (for finding map later)
   */
  private long linkID = 0;

  /**
   Clears the map references before finalization.
  */
  protected void finalize() throws Throwable {
    parentMap = null;
    linkedMap = null;
    super.finalize();
  }

  /**
   * Clears the map references before disposing.
   */
  public void dispose() {
    parentMap = null;
    linkedMap = null;
    super.dispose();
  }

  protected void setType() {
    type = T_MapLink;
    isIcon = true;
    hostile = HT_Neutral;
    // Link icons are left out of the tree unless changed later.
    setShowInTree(false);
  }

  public MapLinkIcon() {
    setShowCondition(false);
    setTipText();
  }
  public MapLinkIcon(String name) {
    super(name);
    setShowCondition(false);
    setTipText();
  }
  public MapLinkIcon(String name, boolean loading) {
    super(name, loading);
    setShowCondition(false);
    setTipText();
  }

  /**
   * Utility Copy Constructor
   */
  public MapLinkIcon(MapLinkIcon source) {
    super(source);
    // linkedMap and linkID are not copied, so the copy starts with no link.
    if (source.parentMap!= null)
      parentMap= source.parentMap;

    setTipText();
  }

  /**
   * Override to make sure the tree node is also changed.
   */
  public void setName(String s) {
    super.setName(s);

    // Only master icons have a tree node to refresh.
    if (isMaster())
      TopLevel.getInstance().updateNode(this);

    setTipText();
  }

  /**
   * Change the map that's being linked to by this object
   *
   */
  public void setLink(MapIcon newmap) {
      linkedMap = newmap;
      setTipText();
  }

  /**
  * Get a reference to the map icon that this icon is linked to
  *  @return A reference to the map icon that is linked
  */
  public MapIcon getLink() {
      return(linkedMap);
  }

  /**
   * Returns the linked map's ID as read from XML.
   */
  public long getLinkID() {
      return(linkID);
  }

  /**
     Override to handle popup menus
  */
  public void mousePressed(MouseEvent e) {
    if (isMaster() && e.isPopupTrigger()) {
      // While targeting or picking up, a right-click cancels that mode instead of opening the
      // menu.
      if (parentMap.isTargeting()) {
        parentMap.abortTargeting();
      }
      else if (parentMap.isPickup()) {
        parentMap.abortPickup();
      }
      else {
        // Without Shift, right-clicking an icon that is already selected keeps the rest of the
        // selection; otherwise only this icon stays selected.
        if (!e.isShiftDown()) {
          if (!selected)
            parentMap.deselectAllBut(this);

          setSelected(true);
        }
        else
          setSelected(!selected);

        TopLevel.getInstance().enableEditMenuItems();

        Util.showMenu(e, createPopupMenu(null));
      }
    }
    else
      super.mousePressed(e);
  }

  /**
     Override to handle double clicks/popup menus
  */
  public void mouseReleased(MouseEvent e) {
    if (isMaster()) {
      if (e.isPopupTrigger()) {
        if (parentMap.isTargeting()) {
          parentMap.abortTargeting();
        }
        else if (parentMap.isPickup()) {
          parentMap.abortPickup();
        }
        else {
          setSelected(true);
          Util.showMenu(e, createPopupMenu(null));
        }
      }
      else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
        // The first click of the double-click may have started a drag, so end it before loading
        // the map.
        endDrag(e);  // clean up drag
        TopLevel.getInstance().loadMapAction(linkedMap, false);
      }
      else
        super.mouseReleased(e);
    }
    else
      super.mouseReleased(e);
  }

  /**
   Generates the tip text for this icon.
   */
  public void setTipText() {
    // The tip stays null when hidden or not master, which clears any existing tooltip.
    String tip= null;

    if (!hidden && isMaster()) {
        tip = "<html><center>" + getName(false);

        if (linkedMap != null) {
            tip+= "<p>Link to map " + linkedMap.currentName();
        }

        tip+= "</center></html>";
    }

    setToolTipText(tip);
  }

  /**
   * Deliberately empty, so no caller can show the component; getVisibility reports isMaster()
   * instead.
   */
  public void setVisible(boolean visible) {
    // never visible
  }

  public boolean getVisibility() {
    return isMaster();
  }

  /**
   * Sets this icon's hidden state, and repaints the icon's bounds when shown.
   */
  public void setHidden(boolean hid) {
    super.setHidden(hid);
    // Assumes parentMap is set; only repaint when the icon becomes shown.
    if (!hidden) {
      parentMap.getMap().repaint(getBounds());
    }
  }

  /**
   * Create the right-click popup menu for this icon.
   *
   * @param tree         The tree node for which to generate the menu
   * @return             JPopupMenu for the popup menu.
   */
  public JPopupMenu createPopupMenu(final KTree tree) {
    JMenuItem item;
    JMenu sub;
    boolean single= true;

    // Count the selection from the tree if given, else the loaded map, else the global selection;
    // a non-master icon always counts as single.
    if (tree!= null)
      single= tree.getSelectionPaths().length == 1;
    else {
      if (!isMaster())
        single= true;
      else if (parentMap != null && parentMap.isLoaded())
        single= parentMap.countSelectedIcons() == 1;
      else if (isMaster())
        single= TopLevel.getInstance().countSelectedIcons() == 1;
    }

    // Replaces the menu field on every call.
    menu= new JPopupMenu();

    if (single) {

        item= menu.add(new JMenuItem("Load linked map"));
        item.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().loadMapAction(linkedMap, false);
          }
        });


    }
    menu.add(new MyMenuSeparator());

    menu.add( sub= new JMenu("Modify") );
    if (single) {
      item= sub.add(new JMenuItem("Rename..."));
      item.addActionListener( new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().renameAction(MapLinkIcon.this);
        }
      });
    }

    if (parentMap != null) {
      item= sub.add(new JMenuItem("Opacity..."));
      item.addActionListener( new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          parentMap.setItemOpacity(MapLinkIcon.this);
        }
      });

      sub.add(new MyMenuSeparator());
    }

    // Delete is offered even for multiple selections; deleteAction works on the current selection.
    item= sub.add(new JMenuItem("Delete..."));
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    item.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().deleteAction(null, true);
      }
    });

    if (parentMap != null || parentIcon != null) {
      menu.add( sub= new JMenu("Options") );

      // The hidden option applies only to top-level icons shown in the tree.
      if (showInTree() && parentIcon == null)
        createHiddenItem(sub, tree);

      createShowInTreeItem(sub, tree);
    }

    if (tree != null && showInTree())
       TopLevel.getInstance().createMovePopupMenu(tree, this, menu);

    // Arrange items only make sense on the map currently on screen.
    if (parentMap != null && parentMap == Mapper.getCurrentMap()) {
      menu.add(new MyMenuSeparator());

      if (parentMap.countSelectedIcons() > 1) {
        item= menu.add(new JMenuItem("Gather selected icons"));
        item.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().gatherIcons(parentMap.getSelectedIconArray(),
                                                 MapLinkIcon.this);
          }
        });
      }

      if (single) {
        item= menu.add( new JMenuItem("Bring to Front") );
        item.setAccelerator(KeyStroke.getKeyStroke('F'));
        item.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            parentMap.bringToFront(icomp);
          }
        });

        item= menu.add(new JMenuItem("Send to Back"));
        item.setAccelerator(KeyStroke.getKeyStroke('B'));
        item.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            parentMap.sendToBack(icomp);
          }
        });
      }
    }

    if (tree != null)
      menu.setInvoker(tree);
    else
      menu.setInvoker(icomp);

    return menu;
  }

  //------------------------ IO Handling -------------------------------------//

  public void readXML(XMLReadUtil xml) throws ParseException, Exception {
    String tag;
    String embedded;

    // The block's content is read once as a string so it can be parsed twice: first by the base
    // class, then for this class's own tags.
    embedded = xml.tokenValue();
    xml.pushXMLBuffer(embedded);

    super.readXML(xml);

    // Re-push the same content so the loop below scans from the start; the base class has already
    // consumed the first buffer.
    xml.popXMLBuffer();
    xml.pushXMLBuffer(embedded);

    while ((tag= xml.nextToken()) != null) {
      if (tag.equals("linked-map"))
        linkID = xml.tokenValueAsLong();
      else
        xml.tokenSkip(); // skip all other known tags
    }

    if (!xml.isValid()) {
      throw new ParseException(xml.getErrorString());
    }

    xml.popXMLBuffer();
  }

  public void writeXML(XMLUtil xml) throws IOException {

    xml.startBlock("maplink");

    // Only a resolved link is written; a bare linkID with no linkedMap produces no linked-map tag.
    if (linkedMap != null) {
        xml.addTag("linked-map", linkedMap.id);
    }

    super.writeXML(xml);

    xml.finishBlock();
  }
} // end of MapLinkIcon
