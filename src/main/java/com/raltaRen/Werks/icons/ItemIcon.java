/*
 * An item icon (type T_Item) on a MapDisplay, extending BaseIcon with one extra flag,
 * show_in_full_desc, and its own context menu. Mouse press and release use the lock state,
 * targeting or pickup mode and the buttons held to decide whether to show the menu from
 * createPopupMenu, toggle the quick dice display, open the editor or hand the event to BaseIcon.
 * The flag goes through every copy path: the copy constructor, shallowClone, clone, binary
 * externalization and XML. The tooltip is rebuilt after the copies and after the XML read. Binary
 * read and write carry the flag only when mutable and isIcon are both true, so writer and reader
 * must agree on those two fields.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ItemIcon
  extends BaseIcon
{
  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  @Override
  protected void setType() {
    // Sets the type to T_Item, clears onlyOne and sets hostility to neutral.
    type = T_Item;
    onlyOne = false;
    hostile = HT_Neutral;
  }

  /**
   * Stored per item and written to XML as the "show-in-full" tag; setShowInFullDesc also refreshes
   * the tooltip of the containing icon.
   */
  public boolean show_in_full_desc = false;

  /**
   * Creates a CharSheet for this icon and registers icomp as its own key listener before building
   * the tooltip.
   */
  public ItemIcon(String img, MapDisplay md) {
    super(img, md);
    isIcon = true;
    charSheet = new CharSheet(this, true);
    icomp.addKeyListener(icomp);
    setTipText();
  }

  private static final long serialVersionUID = 1010750L;

  public ItemIcon(ItemIcon oi) {
    super(oi);
    isIcon = true;
    // The flag is copied after the BaseIcon copy, and setTipText runs after that, so the tooltip
    // reflects the copied value.
    show_in_full_desc = oi.show_in_full_desc;
    icomp.addKeyListener(icomp);
    setTipText();
  }

  public ItemIcon(String s, boolean b) {
    super(s, b);
    isIcon = true;
    // A CharSheet is created only when b is true; this constructor does not build the tooltip.
    if (b)
      charSheet = new CharSheet(this, true);
    icomp.addKeyListener(icomp);
  }

  public ItemIcon() {
    this(null, null);
  }

  public void shallowClone(ItemIcon oi) {
    // Copies the flag after the BaseIcon copy, then rebuilds the tooltip; clone below follows the
    // same order.
    super.shallowClone(oi);
    show_in_full_desc = oi.show_in_full_desc;
    setTipText();
  }

  public void clone(ItemIcon oi) {
    super.clone(oi);
    show_in_full_desc = oi.show_in_full_desc;
    setTipText();
  }

  @Override
  public void mousePressed(MouseEvent e) {
    // Returns only when both lock checks fail and the press is not a plain left press during
    // targeting. For example, a left press on a locked icon while the map is targeting skips the
    // lock check, so the icon can still be picked as a target.
    if (!checkLockQuiet() && (e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e) || !parentMap.isTargeting()) && !checkLock())
      return;
    // Counts the buttons held down. A chord of more than one button is ignored, except on a Mac
    // while targeting.
    int buttons = 0;
    if (SwingUtilities.isLeftMouseButton(e))
      buttons++;
    if (SwingUtilities.isRightMouseButton(e))
      buttons++;
    if (SwingUtilities.isMiddleMouseButton(e))
      buttons++;
    if (isDragged() || (buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting())))
      return;
    else if (e.isPopupTrigger() && e.getClickCount() == 1) {
      if (parentMap.isTargeting()) {
        if (isMaster() || isVisible())
          parentMap.abortTargeting();
      } else if (parentMap.isPickup()) {
        parentMap.abortPickup();
      } else {
        if (isMaster()) {
          TopLevel.getInstance().clearOtherSelections(this, e.isShiftDown(), true);
          // With shift held the selection is left unchanged. Without shift, other icons are
          // deselected only if this one was not already selected, so right-clicking inside a group
          // keeps the group selected.
          if (!e.isShiftDown()) {
            if (!selected)
              parentMap.deselectAllBut(this);
            setSelected(true);
          }
          TopLevel.getInstance().enableEditMenuItems();
        } else {
          // On a client, only this icon ends up selected.
          parentMap.deselectAllBut(this);
          setSelected(true);
        }
        Util.showMenu(e, createPopupMenu(e, null));
      }
    } else {
      super.mousePressed(e);
    }
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (!checkLockQuiet() && (e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e) || !parentMap.isTargeting()) && !checkLock())
      return;
    int buttons = 0;
    if (SwingUtilities.isLeftMouseButton(e))
      buttons++;
    if (SwingUtilities.isRightMouseButton(e))
      buttons++;
    if (SwingUtilities.isMiddleMouseButton(e))
      buttons++;
    // Unlike mousePressed, dragging does not return early here; only the popup branch requires
    // that no drag took place.
    if (buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting()))
      return;
    else if (e.isPopupTrigger() && e.getClickCount() == 1 && !isDragged()) {
      if (parentMap.isTargeting()) {
        if (isMaster() || isVisible())
          parentMap.abortTargeting();
      } else if (parentMap.isPickup()) {
        parentMap.abortPickup();
      } else {
        if (isMaster()) {
          if (!e.isShiftDown()) {
            if (!selected)
              parentMap.deselectAllBut(this);
            setSelected(true);
          }
          TopLevel.getInstance().enableEditMenuItems();
        } else {
          parentMap.deselectAllBut(this);
          setSelected(true);
        }
        Util.showMenu(e, createPopupMenu(e, null));
      }
    } else if (isPhantom()) {
      super.mouseReleased(e);
    } else if (isMaster() && e.getClickCount() > 1 && SwingUtilities.isMiddleMouseButton(e)) {
      super.mouseReleased(e);
      editIcon();
    } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1 && (isMaster() || (!isMaster() && isFriendly() && isLocalControl() && diceOK()))) {
      endDrag(e);
      showQDD(!qddVisible());
    } else {
      super.mouseReleased(e);
    }
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    // Locked icons ignore drags.
    if (!locked)
      super.mouseDragged(e);
  }

  @Override
  public JPopupMenu createPopupMenu(MouseEvent e, KTree tree) {
    Mapper.getInstance().handlePopupMenu();
    JMenuItem item;
    // Clients get the menu built by ClientTop; everything below is the master's menu.
    if (!isMaster())
      return ClientTop.getInstance().createIconMenu(this);
    boolean single;
    // Decides whether the menu acts on one icon. From a tree it uses that tree's selection; for an
    // icon not on the current map it uses cTree; otherwise it counts the icons selected on the
    // map. With three icons selected on the map, single is false and the single-icon entries such
    // as "Chat as" are left out.
    if (tree != null)
      single = (tree.getSelectionPaths().length == 1);
    else if (parentMap == null || parentMap != Mapper.getCurrentMap())
      single = (TopLevel.getInstance().cTree.getSelectionPaths().length == 1);
    else
      single = (parentMap.countSelectedIcons() == 1);
    menu = new JPopupMenu();
    // Non-mutable icons get only library actions (browse, import, new item, new folder, sort) plus
    // the tree edit menu, and return here.
    if (!mutable) {
      if (single) {
        menu.add(item = new JMenuItem("Browse..."));
        item.setEnabled(!Mapper.isDemo2());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The browser is created on first use and then reused.
            if (TopLevel.getInstance().itemBrowser == null)
              TopLevel.getInstance().itemBrowser = new IconBrowser(TopLevel.getInstance(), T_Item);
            TopLevel.getInstance().itemBrowser.setVisible(true);
          }
        });
        menu.add(item = new JMenuItem("Import Item(s)..."));
        item.setEnabled(!Mapper.isDemo2());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Input is disabled while importing and enabled again afterwards.
            Mapper.getInstance().disableInput();
            TopLevel.getInstance().importIcons(null, type);
            Mapper.getInstance().enableInput();
          }
        });
        menu.add(item = new JMenuItem("New Item..."));
        item.setEnabled(!Mapper.isDemo3());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newItemAction(e);
          }
        });
        menu.add(item = new JMenuItem("New Folder..."));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newFolderAction(ItemIcon.this);
          }
        });
        // The sort entry appears only when TopLevel reports that icons of this type can be sorted.
        if (TopLevel.getInstance().hasIconsToSort(type)) {
          menu.add(item = new JMenuItem("Sort Items"));
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              TopLevel.getInstance().sortIcons(type);
            }
          });
        }
      }
      if (tree != null) {
        if (isMaster())
          TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
        menu.setInvoker(tree);
      } else {
        menu.setInvoker(icomp);
      }
      return menu;
    }
    // Shift held when the menu opens: only the Modify menu is built, for this icon, now selected.
    if (e != null && e.isShiftDown()) {
      menu.setLabel("Modify");
      setSelected(true);
      createModifyMenu(menu, single, true);
      if (tree != null)
        menu.setInvoker(tree);
      else
        menu.setInvoker(icomp);
      return menu;
    }
    if (hasPendingHP()) {
      menu.add(item = new JMenuItem("Apply Pending HP Adjustments..."));
      item.setAccelerator(KeyStroke.getKeyStroke('X'));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          applyPendingHP();
        }
      });
      menu.add(new MyMenuSeparator());
    }
    createTargetMenu(menu);
    menu.add(new MyMenuSeparator());
    if (single) {
      // Offers "Chat as" when this icon is not the current chatter, and "Stop chatting" when it
      // is.
      if (!equals(TopLevel.getInstance().getChatter())) {
        menu.add(item = new JMenuItem("Chat as " + currentName() + "..."));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().setChatter(ItemIcon.this);
            Mapper.chatPanel.activate();
          }
        });
      } else {
        item = menu.add("Stop chatting as " + currentName());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().setChatter(null);
          }
        });
      }
      menu.add(new MyMenuSeparator());
    }
    if (single && hasVisibleItems())
      createInventoryMenu(menu);
    createEditTablesMenu(menu, single);
    createXpMenu(menu, single);
    createLocationMenu(menu, tree, single);
    createModifyMenu(menu, single);
    JMenu sub;
    menu.add(sub = new JMenu("Options"));
    if (single && (isMaster() || (isFriendly() && isLocalControl()))) {
      createCurrentImageMenu(sub);
      createCurrentNameMenu(sub);
    }
    createDropShadowItem(sub);
    createFaceMenu(sub);
    createHostileItem(sub, tree);
    createHeldItem(sub, tree);
    sub.add(item = new JCheckBoxMenuItem("Locked"));
    // Pushes one undo entry for the whole selection, then sets the lock from the checkbox on each
    // icon of item type and sends it. Icons of other types are recorded but left unchanged.
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
        Object[] oo = getIconsForMenu();
        if (oo != null) {
          Mapper.undo.push(Undo.UT_IconLocked, oo);
          for (int i = 0; i < oo.length; i++) {
            BaseIcon abi = (BaseIcon) oo[i];
            if (abi != null && abi.type == T_Item) {
              abi.locked = cb.isSelected();
              SendMsg.itemLocked(abi);
            }
          }
        }
      }
    });
    item.setSelected(locked);
    createOnlyOneItem(sub, tree);
    // The sheet entries appear only when this icon has a sheet.
    if (charSheet != null) {
      item = sub.add(new JCheckBoxMenuItem("Public character sheet"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
          BaseIcon[] bis = getIconsForMenu();
          
          if (bis != null) {
            Mapper.undo.push(Undo.UT_IconPublicSheet,  bis);
            for (BaseIcon abi : bis) {
              if (abi != null) {
                // Only NPCs and items in the selection change their public-sheet setting.
                if (abi.isNPC() || abi.isItem())
                  abi.setPublicSheet(cb.isSelected());
              }
            }
          }
        }
      });
      item.setSelected(sheetIsPublic());
      sub.add(item = new JCheckBoxMenuItem("Show Character Sheet"));
      item.setAccelerator(KeyStroke.getKeyStroke('N'));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showCharSheet(((JCheckBoxMenuItem) e.getSource()).isSelected());
        }
      });
      item.setSelected(displayCharSheet());
    }
    createShowFullDescItem(sub, tree);
    createShowInTreeItem(sub, tree);
    // Hidden icons get no visibility entry.
    if (!hidden)
      createVisibilityItem(sub, tree);
    menu.add(sub = new JMenu("Party"));
    sub.add(item = new JMenuItem("New..."));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A null result from newParty joins nothing.
        String r = TopLevel.getInstance().newParty();
        if (r != null)
          TopLevel.getInstance().joinParty(ItemIcon.this, r);
      }
    });
    if (getParty() != null) {
      sub.add(item = new JMenuItem("Remove"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Joining a null party removes the icon from its party.
          TopLevel.getInstance().joinParty(ItemIcon.this, null);
        }
      });
    }
    TopLevel.getInstance().buildPartyMenu(this, sub);
    createDiceMenu(menu, single);
    // A play entry is offered only for a non-empty sound file, and createPlayMenu may return null.
    if (single && getSoundFile() != null && getSoundFile().length() > 0) {
      item = createPlayMenu(menu, this);
      if (item != null)
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (!BaseIcon.isMaster())
              ClientTop.getInstance().playSound(getSoundFile());
            else
              TopLevel.getInstance().playSound(true, getSoundFile());
          }
        });
    }
    createScriptMenu(menu);
    if (showInTree())
      TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
    if (tree != null && showInTree())
      TopLevel.getInstance().createMovePopupMenu(tree, this, menu);
    // Pickup and drop entries appear only on the map, not in a tree, and only for a single icon.
    if (tree == null && single && showInTree()) {
      menu.add(item = new JMenuItem("Pick up Icon..."));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          parentMap.startPickup(ItemIcon.this);
        }
      });
      BaseIcon[] items = getItems();
      if (items.length > 0) {
        sub = (JMenu) menu.add(new JMenu("Drop item..."));
        // "All" is added only when there are at least two items; it reads getItems again when
        // clicked, so it drops whatever is held at that moment.
        if (items.length > 1) {
          sub.add(item = new JMenuItem("All"));
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              BaseIcon[] titems = getItems();
              for (BaseIcon tbi : titems)
                TopLevel.getInstance().dropIcon(ItemIcon.this, tbi);
            }
          });
          sub.add(new MyMenuSeparator());
        }
        for (BaseIcon tbi : items) {
          // A final copy is made so each anonymous listener drops its own item.
          final BaseIcon fbi = tbi;
          JMenuItem titem = sub.add(new JMenuItem(fbi.toString()));
          titem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              TopLevel.getInstance().dropIcon(ItemIcon.this, fbi);
            }
          });
        }
      }
    }
    // Gather, front and back actions appear only when this icon's map is the current map.
    if (parentMap != null && parentMap == Mapper.getCurrentMap()) {
      menu.add(new MyMenuSeparator());
      // Gather moves the selected icons onto this icon and needs at least two icons selected.
      if (parentMap.countSelectedIcons() > 1) {
        menu.add(item = new JMenuItem("Gather selected icons"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().gatherIcons(parentMap.getSelectedIconArray(), ItemIcon.this);
          }
        });
      }
      if (single) {
        menu.add(item = new JMenuItem("Bring to Front"));
        item.setAccelerator(KeyStroke.getKeyStroke('F'));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            parentMap.bringToFront(ItemIcon.this.icomp);
          }
        });
        menu.add(item = new JMenuItem("Send to Back"));
        item.setAccelerator(KeyStroke.getKeyStroke('B'));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            parentMap.sendToBack(ItemIcon.this.icomp);
          }
        });
      }
    }
    if (tree != null) {
      menu.setInvoker(tree);
    } else {
      menu.setInvoker(icomp);
    }
    return menu;
  }

  public boolean getShowInFullDesc() {
    return show_in_full_desc;
  }

  public void setShowInFullDesc(boolean b) {
    // Refreshes the tooltip of parentIcon, if there is one, not this icon's own.
    show_in_full_desc = b;
    if (parentIcon != null)
      parentIcon.setTipText();
  }

  @Override
  public void readExternal(ObjectInput oi) throws IOException {
    super.readExternal(oi);
    // Must mirror writeExternal exactly. If mutable or isIcon differ between writer and reader,
    // the stream falls out of step.
    if (mutable && isIcon)
      show_in_full_desc = oi.readBoolean();
  }

  @Override
  public void writeExternal(ObjectOutput oo) throws IOException {
    super.writeExternal(oo);
    if (mutable && isIcon)
      oo.writeBoolean(show_in_full_desc);
  }

  @Override
  public void readXML(XMLReadUtil xml) throws ParseException, Exception {
    // Parses the same buffered block twice. This first pass looks only for "show-in-full", then
    // the buffer is pushed again for BaseIcon. The flag is set true whenever the tag is present,
    // and its value is read and discarded. A missing tag leaves the previous value in place.
    String buf = xml.tokenValue();
    xml.pushXMLBuffer(buf);
    String token;
    while ((token = xml.nextToken()) != null) {
      if (token.equals("show-in-full")) {
        show_in_full_desc = true;
        xml.tokenValue();
      } else {
        xml.tokenSkip();
      }
    }
    // Checks the first pass before re-parsing; an invalid block throws ParseException with the
    // reader's error text.
    if (!xml.isValid())
      throw new ParseException(xml.getErrorString());
    xml.popXMLBuffer();
    xml.pushXMLBuffer(buf);
    super.readXML(xml);
    xml.popXMLBuffer();
    setTipText();
    icomp.addKeyListener(icomp);
  }

  @Override
  public void writeXML(XMLUtil xml) throws IOException {
    xml.startBlock("item");
    // The flag tag comes before the base fields only for mutable icons; both branches then close
    // the "item" block.
    if (mutable && isIcon) {
      xml.addTag("show-in-full", show_in_full_desc);
      super.writeXML(xml);
      xml.finishBlock();
    } else {
      super.writeXML(xml);
      xml.finishBlock();
    }
  }

}
