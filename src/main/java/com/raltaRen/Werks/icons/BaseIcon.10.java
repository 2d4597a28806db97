package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.RotateWindow;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MenuUtil;
import com.raltaRen.Werks.util.Util;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for a map icon. The create...Menu methods each add their own entries to a popup menu,
 * depending on the icon's type, its map and the current selection.
 */
public class BaseIcon extends DefaultMutableTreeNode implements
  Externalizable, KeyListener, ImageObserver, PropertyChangeListener {

  public int pasteCount;
  int type;
  boolean mutable = true;
  public ArrayList<String> imageList = new ArrayList<String>();
  public int currentImage = -1;
  protected Object[] names;
  protected int current_name;
  MapDisplay parentMap;
  /**
   * Synchronized list. Iterating it still needs a lock on the list itself, which is why the menu
   * loop below holds synchronized (targetList).
   */
  private final List<BaseIcon> targetList = Collections.synchronizedList(new ArrayList<BaseIcon>());
  private ArrayList<XPAward> xpList = new ArrayList<XPAward>();

  /**
   * -1 means this icon follows no leader. Any other value is looked up through getLeader().
   */
  private long leader = -1L;

  /**
   * Target, Follow and stop-following entries. Nothing is added unless the icon can move and is
   * under local control.
   */
  public final void createTargetMenu(final JPopupMenu menu) {
    if (!moveOK() || !isLocalControl()) return;
    if (parentMap != null && parentMap.isCurrent()) {
      JMenuItem item;
      menu.add(item = new JMenuItem("Target..."));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          parentMap.startTargeting(BaseIcon.this);
        }
      });
    }
    // Adding targets needs at least one other selected icon besides the one the targets go to.
    if (parentMap != null && parentMap.countSelectedIcons() > 1) {
      JMenuItem item;
      menu.add(item = new JMenuItem("Add Targets"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          parentMap.addTargets(BaseIcon.this);
        }
      });
    }
    if (targetList.size() > 0) {
      JMenu sub = (JMenu) menu.add(new JMenu("Remove Target..."));
      if (targetList.size() > 1) {
        JMenuItem item;
        sub.add(item = new JMenuItem("All"));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            BaseIcon[] icons = getIconsForMenu();
            ArrayList<Object> oo = null;
            // Only the master records undo data. The list stays null otherwise, and that null is
            // what the later checks test.
            if (isMaster()) oo = new ArrayList<Object>();
            for (BaseIcon bi : icons) {
              // Each selected icon is changed only if it is mutable and the user is master, master
              // mode is set, or the icon is friendly.
              if (bi.isMutable() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || bi.isFriendly())) {
                // The target array is copied before clearTargetList(), so the undo entry keeps the
                // targets that were removed.
                if (oo != null) oo.add(new Object[]{bi, bi.targetList.toArray()});
                bi.clearTargetList();
              }
            }
            if (oo != null) Mapper.undo.push(31, oo.toArray());
          }
        });
        sub.add(new MyMenuSeparator());
      }
      synchronized (targetList) {
        for (final BaseIcon tbi : targetList) {
          final BaseIcon fbi = tbi;  //needed so local var is final
          // Each current target gets a checkbox labelled with its current name.
          final JCheckBoxMenuItem citem = (JCheckBoxMenuItem) sub.add(new JCheckBoxMenuItem(tbi.currentName()));
          citem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // By the time the listener runs the click has already toggled the box, so checked
              // means add and unchecked means remove.
              JCheckBoxMenuItem cmi = (JCheckBoxMenuItem) e.getSource();
              BaseIcon[] icons = getIconsForMenu();
              ArrayList<Object> oo = null;
              if (isMaster()) oo = new ArrayList<Object>();
              for (BaseIcon abi : icons) {
                if (abi.mutable && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || abi.isFriendly())) {
                  // The master changes targets directly. Others send the change as a message and
                  // record no undo.
                  if (oo != null) {
                    oo.add(new Object[]{abi, fbi});
                    if (cmi.isSelected())
                      abi.addTarget(fbi, true);
                    else
                      abi.removeTarget(fbi);
                  } else {
                    if (cmi.isSelected())
                      SendMsg.addTarget(abi, fbi);
                    else
                      SendMsg.removeTarget(abi, fbi);
                  }
                }
              }
              // The undo code differs between add and remove, so the entry reverses the action
              // that was taken.
              if (oo != null) {
                if (cmi.isSelected())
                  Mapper.undo.push(23, oo.toArray());
                else
                  Mapper.undo.push(24, oo.toArray());
              }
            }
          });
          // Every listed entry is already a target, so each box starts checked and the first click
          // removes it.
          citem.setSelected(true);
        }
      }
    }
    if (parentMap != null && parentMap.isCurrent()) {
      JMenuItem item;
      menu.add(item = new JMenuItem("Follow..."));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The flag is set before targeting starts, so the pick that follows can be told apart
          // from the plain Target... action.
          parentMap.settingLeader = true;
          parentMap.startTargeting(BaseIcon.this);
        }
      });
    }
    if (leader != -1) {
      // The stored leader may not resolve to an icon. In that case the label reads "unknown", but
      // the entry still clears the leader.
      BaseIcon bi = getLeader();
      JMenuItem item;
      if (bi != null) {
        menu.add(item = new JMenuItem("Stop following " + bi.currentName()));
      } else {
        menu.add(item = new JMenuItem("Stop following unknown"));
      }
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setLeader(-1L);
        }
      });
    }
  }

  /**
   * Lists images only when there is more than one. Each thumbnail's longer side is scaled to 50
   * px.
   */
  public final void createCurrentImageMenu(final JComponent menu) {
    if (imageList.size() > 1) {
      JMenu sub = (JMenu) menu.add(new JMenu("Current image..."));

      // Counts images so a nested "More..." submenu starts after every tenth. For 25 images that
      // gives 10, then 10 in "More...", then 5 in a further "More...".
      int i = 0;
      for (String s : imageList) {
        ImageIcon tmpIcon = ImageCache.loadImage(s, 0);
        // An image that fails to load falls back to the cached NA icon, so the entry still has a
        // picture.
        if (tmpIcon == null) {
          tmpIcon = ImageCache.getIcon("UnknownIcon", "NA.png");
        }
        final JCheckBoxMenuItem cb;
        // A size of -1 keeps the aspect ratio. For example, 200x100 becomes 50x25 and 100x200
        // becomes 25x50.
        if (tmpIcon.getIconWidth() > tmpIcon.getIconHeight())
          cb = new JCheckBoxMenuItem(new ImageIcon(tmpIcon.getImage().getScaledInstance(50, -1, 1)));
        else
          cb = new JCheckBoxMenuItem(new ImageIcon(tmpIcon.getImage().getScaledInstance(-1, 50, 1)));
        // currentImage starts at -1, which leaves every box unchecked until an image is chosen.
        cb.setSelected(i == currentImage);

        final int ci = i;

        sub.add(cb);
        cb.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Only checking a box changes the image. Unchecking the current one does nothing.
            if (cb.isSelected()) {
              setCurrentImage(ci, true);
            }
          }
        });
        // start a nested submenu every ten images
        if (++i % 10 == 0) sub = (JMenu) sub.add(new JMenu("More..."));
      }
    }
  }

  public final void createCurrentNameMenu(final JComponent menu) {
    // names must be non-null and hold Strings, because each entry is cast below. A single name
    // gets no menu.
    if (names.length > 1) {
      JMenu sub = (JMenu) menu.add(new JMenu("Current name..."));

      for (int i = 0; i < names.length; i++) {
        String s = (String) names[i];
        final JCheckBoxMenuItem cb = new JCheckBoxMenuItem(s);
        cb.setSelected(i == current_name);

        final int ci = i;
        sub.add(cb);
        cb.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (cb.isSelected()) {
              setCurrentName(ci);
            }
          }
        });
      }
    }
  }

  public final void createLocationMenu(final JPopupMenu menu, KTree tree, boolean single) {
    JMenu sub;
    JMenuItem item;
    menu.add(sub = new JMenu("Location"));
    // Centering is offered only for a single icon on the map currently shown.
    if (single && parentMap != null && parentMap == Mapper.getCurrentMap()) {
      item = sub.add(new JMenuItem("Center on " + typeToString(type)));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Util.centerOn(BaseIcon.this, true);
        }
      });
    }
    if (parentMap != null && showInTree()) {
      item = sub.add(new JMenuItem("Remove from Map"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Removes every selected icon on the map, not just this one. Icons of type 150 are also
          // sent a removeChar message.
          ArrayList al = parentMap.getSelectedIconArray();
          for (int i = 0; i < al.size(); i++) {
            BaseIcon abi = (BaseIcon) al.get(i);
            TopLevel.getInstance().removeAction(abi);
            if (abi.type == 150) SendMsg.removeChar(abi);
            abi.repaintFull();
          }
        }
      });
    }
    if (showInTree())
      TopLevel.getInstance().createMoveToAdventurePopup(this, sub);
  }

  public void createXpMenu(final JPopupMenu menu, boolean single) {
    // Icons that are not playable get no Experience menu at all.
    if (!isPlayableIcon()) return;
    JMenu sub;
    JMenuItem item;
    menu.add(sub = new JMenu("Experience"));
    MenuUtil mu = new MenuUtil(sub);
    item = mu.add("Award");
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().awardXP(BaseIcon.this);
      }
    });
    if (isNPC() || isItem()) {
      for (String pn : TopLevel.getInstance().getPartyNames()) {
        item = mu.add("Award to " + pn);
        final String fpn = pn;
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Adds up the XP of the selected NPCs and items, plus this icon when it is not
            // selected. Selected icons of 100 and 50 and this unselected one of 30 give 180.
            int amt = 0;
            for (BaseIcon tbi : TopLevel.getInstance().getSelectedIcons()) {
              if (!tbi.isNPC() && !tbi.isItem()) continue;
              amt += tbi.getTotalXPasInt();
            }
            // The check keeps this icon from being counted twice when it is already in the
            // selection.
            if (!isSelected()) amt += getTotalXPasInt();
            TopLevel.getInstance().awardPartyXP(fpn, amt);
          }
        });
      }
    }
    if (xpList != null && xpList.size() > 0) {
      item = mu.add("Reset");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().resetXP(BaseIcon.this);
        }
      });
      if (single) {
        item = mu.add("View/edit...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Mapper.getInstance().viewXP(BaseIcon.this);
          }
        });
      }
    }
  }

  public void createEditTablesMenu(final JPopupMenu menu, boolean single) {
    if (single) {
      if (Mapper.csp.hasEditableTables()) {
        JMenu sub;
        JMenuItem item;
        menu.add(sub = new JMenu("Edit tables"));
        for (EditableTable et : Mapper.csp.getEditableTables()) {
          //create a menu item for each table
          item = sub.add(et.getLabel() + "...");
          //keyboard shortcut accelerator
          if (et.getKeyboardShortcut() != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(et.getKeyboardShortcut()));
          }
          final EditableTable fet = et;
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              editTable(fet);
            }
          });
        }
      }
    }
  }

  public void createModifyMenu(JPopupMenu menu, boolean single) {
    createModifyMenu(menu, single, false);
  }

  public void createModifyMenu(JPopupMenu menu, boolean single, boolean own_menu) {
    MenuUtil mu;
    if (own_menu) { //caller has created their own top-level menu
      mu = new MenuUtil(menu);
    } else { //otherwise we add a "modify" menu
      JMenu sub;
      menu.add(sub = new JMenu("Modify"));
      mu = new MenuUtil(sub);
    }

    // Types 140 to 169 get the hit point, conversion, edit, effects and initiative entries.
    if (type >= 140 && type < 170) {

      JMenuItem item = mu.add("Adjust Hit Points...");
      item.setAccelerator(KeyStroke.getKeyStroke('-'));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          adjustHpAction();
        }
      });

      //hit point history
      if (single && hpOK() && hasHpHistory()) {
        item = mu.add("Hit Point Adjustments...");
        item.setAccelerator(KeyStroke.getKeyStroke('='));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            editHpHistory();
          }
        });
      }

      if (Mapper.csp.hasAltitudeField()) {
        item = mu.add("Altitude...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setAltitude();
          }
        });
      }

      // Type 150 offers both NPC conversions. Type 160 offers the opposite disposition plus PC.
      // Both casts require a CharacterIcon.
      if (type == 150) {
        item = mu.add("Convert to NPC (hostile)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ((CharacterIcon) BaseIcon.this).convertIcons(true, true, true);
          }
        });
        item = mu.add("Convert to NPC (friendly)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ((CharacterIcon) BaseIcon.this).convertIcons(true, true, false);
          }
        });
      } else if (type == 160) {
        if (isHostile()) {
          item = mu.add("Convert to NPC (friendly)");
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              ((CharacterIcon) BaseIcon.this).convertIcons(true, false, false);
            }
          });
        } else {
          item = mu.add("Convert to NPC (hostile)");
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              ((CharacterIcon) BaseIcon.this).convertIcons(true, false, true);
            }
          });
        }
        item = mu.add("Convert to PC");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ((CharacterIcon) BaseIcon.this).convertIcons(false, false, false);
          }
        });
      }

      //char editor
      if (single) {
        item = mu.add("Edit...");
        // KeyEvent.VK_E with SHIFT_DOWN_MASK, so Shift+E opens the editor and plain E opens
        // Effects below.
        item.setAccelerator(KeyStroke.getKeyStroke(69, 64));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            editIcon();
          }
        });
      }
      item = mu.add("Effects...");
      item.setAccelerator(KeyStroke.getKeyStroke(69, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          editEffects();
        }
      });

      item = mu.add("Export...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().exportIcons();
        }
      });

      if (Mapper.roundPanel != null) {
        item = mu.add("Clear Initiative");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // With a map, the action applies to the map's selection. Without one, it applies to
            // this icon alone.
            if (parentMap != null) {
              MapDisplay.clearInitiatives(parentMap.getSelectedIconArray());
            } else {
              ArrayList<BaseIcon> l = new ArrayList<BaseIcon>();
              l.add(BaseIcon.this);
              MapDisplay.clearInitiatives(l);
            }
          }
        });
        item = mu.add("Initiative...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (parentMap != null) {  //single or multiple
              MapDisplay.setInitiatives(parentMap.getSelectedIconArray());
            } else {
              ArrayList<BaseIcon> l = new ArrayList<BaseIcon>();
              l.add(BaseIcon.this);
              MapDisplay.setInitiatives(l);
            }
          }
        });
        item = mu.add("Initiative to now (before)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ArrayList<BaseIcon> al = null;
            if (parentMap != null) {  //single or multiple
              al = parentMap.getSelectedIconArray();
            } else {
              al = new ArrayList<BaseIcon>();
              al.add(BaseIcon.this);
            }
            for (BaseIcon bi : al) {
              // The master sets initiative directly. Others send it as a message. BEFORE and AFTER
              // place the icon around the current initiative.
              if (isMaster())
                Mapper.roundPanel.setIconInit(bi,
                  Mapper.roundPanel.getInit(),
                  RoundPanel.Nudge.BEFORE);
              else
                SendMsg.initiative(bi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.BEFORE);
            }
          }
        });
        item = mu.add("Initiative to now (after)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ArrayList<BaseIcon> al = null;
            if (parentMap != null) {  //single or multiple
              al = parentMap.getSelectedIconArray();
            } else {
              al = new ArrayList<BaseIcon>();
              al.add(BaseIcon.this);
            }
            for (BaseIcon bi : al) {
              if (isMaster())
                Mapper.roundPanel.setIconInit(bi,
                  Mapper.roundPanel.getInit(),
                  RoundPanel.Nudge.AFTER);
              else
                SendMsg.initiative(bi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.AFTER);
            }
          }
        });
      }

      if (single) {
        item = mu.add("Marching order...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            String r = (String) JOptionPane.showInputDialog(
              Mapper.getFrame(),
              "Enter Marching Order:",
              "Set Marching Order",
              JOptionPane.PLAIN_MESSAGE,
              null, null, Integer.toString(getMarchingOrder()));
            //make sure they pressed ok
            if (r != null) {
              // The undo snapshot is taken before the order changes. Input that is not a number
              // leaves the order as it was.
              Mapper.undo.push(13, BaseIcon.this);
              try {
                setMarchingOrder(Integer.parseInt(r));
              } catch (NumberFormatException ignore) {
              }
              if (Mapper.config.showOrder()) repaint();
            }
          }
        });
        item = mu.add("New Item...");
        item.setEnabled(!Mapper.isDemo3());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newItemAction(new ActionEvent(BaseIcon.this, 0, "fudge"));
          }
        });
      }
    }

    if (isURL() && single) {
      JMenuItem item = mu.add("Change URL...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String result = (String) JOptionPane.showInputDialog(Mapper.getFrame(),
            Mapper.res.getString("url1"),
            Mapper.res.getString("url3"),
            JOptionPane.PLAIN_MESSAGE,
            null, null, ((UrlIcon) BaseIcon.this).getURL());
          // Cancel or an empty entry leaves the URL unchanged.
          if (result != null && result.length() > 0) {
            ((UrlIcon) BaseIcon.this).setURL(result);
          }
        }
      });
    }

    if (parentMap != null && isPlayableIcon()) {
      JMenuItem item = mu.add("Opacity...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          parentMap.setItemOpacity(BaseIcon.this);
        }
      });
    }
    // Only types 160 and 140 can have their hit points randomized or their paste count reset.
    if ((type == 160 || type == 140) && Mapper.csp.randomizeHP()) {
      JMenuItem item = mu.add("Randomize Hit Points...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doRandomizeHP();
        }
      });
    }
    if (single) {
      JMenuItem item = mu.add("Rename...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().renameAction(BaseIcon.this);
        }
      });
      if (type >= 140 && type < 170) {
        item = mu.add("Replace...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().replaceIcon(BaseIcon.this);
          }
        });
      }
    }
    if (type == 160 || type == 140) {
      JMenuItem item = mu.add("Reset paste count");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Resets the paste count on every selected icon of type 160 or 140, not only this one.
          Iterator it = Mapper.getSelectedIcons().iterator();
          while (it.hasNext()) {
            BaseIcon bi = (BaseIcon) it.next();
            if (bi.type == 160 || bi.type == 140) bi.pasteCount = 0;
          }
        }
      });
    }
    if (type >= 140 && type < 170) {
      JMenuItem item = mu.add("Rotation...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          new RotateWindow(TopLevel.getInstance(), BaseIcon.this);
        }
      });

      if (Mapper.csp.hasScaleField()) {
        item = mu.add("Scale...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setScale();
          }
        });
      }

      if (Mapper.csp.hasSizeField()) {
        item = mu.add("Size...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setSize();
          }
        });
      }

      if (Mapper.csp.hasTempModTable()) {
        item = mu.add("Temporary modifiers...");
        item.setAccelerator(KeyStroke.getKeyStroke('T'));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            editModifiers();
          }
        });
      }
    }

    //delete event
    mu.addSeparator();
    JMenuItem item = mu.add("Delete...");
    // Key code 127 is KeyEvent.VK_DELETE, with no modifiers.
    item.setAccelerator(KeyStroke.getKeyStroke(127, 0));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().deleteAction(null, true);
      }
    });
  }
}
