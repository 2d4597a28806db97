package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DrawnItemDialog;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.dialogs.PaintDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class MapDisplay implements Externalizable {

  private IComponent          icomp;
  protected MapBackground     map;
  public JPopupMenu           menu;
  /**
   * Icons on this map keyed by a Long id. The initiative action works on a copy of these values.
   */
  private final HashMap<Long, BaseIcon> icons = new HashMap<Long, BaseIcon>();
  /**
   * The mouse positions start at -1 until set. menuMouseX and menuMouseY keep the position from
   * when the popup was last built.
   */
  public int                  mouseX = -1;
  public int                  mouseY = -1;
  public int                  menuMouseX = -1;
  public int                  menuMouseY = -1;
  private MapIcon             mapIcon;
  private boolean             setting_order;
  private boolean             centeringEffect;
  private boolean             settingScale;
  private EncounterIcon       enIcon;
  public DrawnItemDialog      diDialog;
  private ArrayList<ScriptObj> scriptList;
  private double              settingScaleKeyPixels;

  /**
   * Builds a new popup on every call and stores it in menu, replacing the previous one. It returns
   * the menu with its invoker set: the map component when tree is null, otherwise the tree. The
   * entries depend on the role (player or master), on whether the map is loaded and current, and
   * on how many tree paths are selected.
   */
  public JPopupMenu createPopupMenu(BaseIcon obi, final KTree tree) {
    boolean single = true;
    final boolean loaded = isLoaded();

    // The click position is copied when the menu is built, so actions chosen later use the point
    // where the menu was opened rather than wherever the mouse has moved since.
    menuMouseX = mouseX;
    menuMouseY = mouseY;

    // A master opening the menu on empty map space gets the map itself as the target. The tree
    // selection is moved to the map too, so tree-based edit actions below act on it.
    if ((obi == null) && isMaster()) {
      TopLevel.getInstance().cTree.setSelectionPath(new TreePath(mapIcon.getPath()));
      obi = mapIcon;
    }

    // Without a tree the menu always counts as a single selection. From the tree, entries that act
    // on one map are only offered when exactly one path is selected.
    if (tree != null) {
      single = (tree.getSelectionPaths().length == 1);
    }

    menu = new JPopupMenu();
    // Players get their own short menu and the method returns at the end of this block, so none of
    // the master entries below are ever built for them.
    if (isPlayer()) {
      if (!centeringEffect()) {
        JMenuItem item = menu.add(new JMenuItem("Center circular effect", ImageCache.getSmallIcon("circle.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startCircularEffect();
          } // actionPerformed
        }); // action listener
        item = menu.add(new JMenuItem("Center square effect", ImageCache.getSmallIcon("square.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startSquareEffect();
          } // actionPerformed
        }); // action listener
        
        if (!Mapper.cone) {
          item = menu.add(new JMenuItem("Cone effect", ImageCache.getSmallIcon("cone.gif")));
        }
        else {
          item = menu.add("Abort cone effect");
        }
        // One listener serves both labels. It reads Mapper.cone again at click time, so it acts on
        // the current cone state, not the one the label was chosen from.
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (Mapper.cone) {
              abortCone();
            }
            else {
              Mapper.cone = true;
              setCursor(Mapper.getInstance().cursor_c);
            }
          }
        });

        menu.add(new MyMenuSeparator());
      } 
      else {
        JMenuItem item = menu.add("Abort center effect");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            abortCircularEffect();
          } // actionPerformed
        }); // action listener
        
        menu.add(new MyMenuSeparator());
      }
      
      // dock option      
      JMenuItem item;
      if (Mapper.config.mapsDocked()) {
        item = menu.add("Undock Map");
      } else {
        item = menu.add("Dock Map");
      }
      // The dock setting is global: it is flipped, saved at once and applied to all maps.
      // setMapPoint is called before the flip.
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setMapPoint();
          Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
          Mapper.config.save();
          ClientTop.getInstance().dockMaps();
        } // actionPerformed
      }); // action listener
      
      item = menu.add("Enter chat message...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.chatPanel.activate();
        } // actionPerformed
      }); // action listener
      
      // Paint tools menu option
      item = menu.add(new JCheckBoxMenuItem("Paint Tools"));
      // The third argument makes the shortcut fire on key release. The modifier is the platform's
      // menu shortcut key.
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                                 Toolkit.getDefaultToolkit()
                                                 .getMenuShortcutKeyMask(),
                                                 true));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          // Checking creates a new paint dialog each time. Unchecking closes it and clears
          // Mapper.paintDialog, whose nullness decides the check mark the next time a menu is
          // built.
          if (cb.isSelected()) {
            Mapper.paintDialog = new PaintDialog(Mapper.getFrame());
            Mapper.paintDialog.setVisible(true);
          } // if
          else {
            if (Mapper.paintDialog != null) {
              Mapper.paintDialog.closeDialog();
              Mapper.paintDialog = null;
            } // if
          } // else
        } // actionPerformed
      }); // action listener
      item.setSelected(Mapper.paintDialog != null);

      // Dice arbitrary roll menu option
      item = menu.add("Roll arbitrary...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
             item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          BaseIcon.arbitraryRoll(null);
        } // actionPerformed
      }); // action listener

      // With scripts present, each gets a submenu with a Start or Stop entry and its own script
      // menu if it has one. Without scripts, only the manager entry is added.
      if ((scriptList != null) && (scriptList.size() > 0)) {
        JMenu sub = (JMenu) menu.add(new JMenu("Scripts"));

        item = sub.add("Script Manager");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The script manager is built on first use and after that only reset to this display.
            // If the scripting classes cannot be loaded, a message is shown and Mapper.sm is left
            // null.
            if (Mapper.sm == null) {
              try {
                Mapper.sm = new ScriptManager(Mapper.getFrame(), MapDisplay.this);
              }
              catch (NoClassDefFoundError ex) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Scripting library missing -- scripting disabled");
              }
            }
            else {
              Mapper.sm.reset(MapDisplay.this);
            }
            Mapper.sm.setVisible(true);
          } // actionPerformed
        }); // action listener
        
        Iterator it = scriptList.iterator();

        while (it.hasNext()) {
          final ScriptObj tso = (ScriptObj) it.next();
          JMenu sub2 = (JMenu) sub.add(new JMenu(tso.getScriptName()));

          if (tso.isRunning()) {
            item = sub2.add("Stop");
          }
          else {
            item = sub2.add("Start");
          }
          // The Start/Stop label is fixed when the menu is built, but the listener asks isRunning
          // again on click and acts on the current state. Any exception from starting or stopping
          // is shown in a message dialog instead of leaving the listener.
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              try {
                if (tso.isRunning()) {
                  tso.stop();
                }
                else {
                  tso.start();
                }
              }
              catch (Exception ex) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Script error:\n" + ex);
              } 
            } // actionPerformed
          }); // action listener
          // A script need not supply a menu; null is skipped.
          JMenu tm = tso.getScriptMenu();
          if (tm != null) {
            sub2.add(tm);
          }
        } // while
      } // if
      else {
        item = menu.add("Script Manager");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (Mapper.sm == null) {
              try {
                Mapper.sm = new ScriptManager(Mapper.getFrame(), MapDisplay.this);
              }
              catch (NoClassDefFoundError ex) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Scripting library missing -- scripting disabled");
              }
            }
            else {
              Mapper.sm.reset(MapDisplay.this);
            }
            Mapper.sm.setVisible(true);
          } // actionPerformed
        }); // action listener
      } // else
      
      // save map image option
      item = menu.add("Save map image (full)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(true, false, false);
        } // actionPerformed
      }); // action listener
      item = menu.add("Save map image (visible)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(false, false, false);
        } // actionPerformed
      }); // action listener
      item = menu.add("Save map image (visible to chat)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Holding Shift while choosing this entry passes true as the third argument.
          saveMapImage(false, true, ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
        } // actionPerformed
      }); // action listener

      if (tree == null) {
        menu.setInvoker(icomp);
      }
      else {
        menu.setInvoker(tree);
      }
      return (menu);
    } // if

    // A non-mutable target only gets "New Map..." (disabled under isDemo3) and, from the tree, the
    // shared edit entries. The method returns before any map-specific entries are added.
    if ((obi != null) && !obi.isMutable()) {
      if (single) {
        JMenuItem item = menu.add("New Map...");
        item.setEnabled(!Mapper.isDemo3());
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newMapAction();
          } // actionPerformed
        }); // action listener
      } // if

      if (tree == null) {
        menu.setInvoker(icomp);
      }
      else {
        TopLevel.getInstance().createPopupEditMenu(tree, obi, menu);
        menu.setInvoker(tree);
      }
      return (menu);
    } // if

    // Only offered while an encounter launch is pending; choosing it just drops the pending
    // encounter icon.
    if (enIcon != null) {
      JMenuItem item = menu.add("Abort Encounter Launch");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          enIcon = null;
        } // actionPerformed
      }); // action listener
    } // if

    // Stopping the marching order is offered here near the top, and starting it only further down
    // while it is not running.
    if (loaded && setting_order) {
      JMenuItem item = menu.add("Stop marching order");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          stopSettingOrder();
        } // actionPerformed
      }); // action listener
    } // if

    if (single) {
      JMenu sub;
      JMenuItem item;
      menu.add(sub = new JMenu("Create"));
      
      // Area effects are only offered on a loaded map while no targeting is in progress.
      if (loaded && !isTargeting()) {
        if (!centeringEffect()) {
          sub.add(item = new JMenuItem("Center circular effect", ImageCache.getSmallIcon("circle.gif")));
                          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              startCircularEffect();
            } // actionPerformed
          }); // action listener
          sub.add(item = new JMenuItem("Center square effect", ImageCache.getSmallIcon("square.gif")));
                          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              startSquareEffect();
            } // actionPerformed
          }); // action listener
          
          if (!Mapper.cone) {
            sub.add(item = new JMenuItem("Cone effect", ImageCache.getSmallIcon("cone.gif")));
          }
          else {
            sub.add(item = new JMenuItem("Abort cone effect"));
          }
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              if (Mapper.cone) {
                abortCone();
              }
              else {
                Mapper.cone = true;
                setCursor(Mapper.getInstance().cursor_c);
              }
            }
          });
        } // if
        else {
          item = sub.add("Abort circular effect");
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              abortCircularEffect();
            } // actionPerformed
          }); // action listener
        } // else
      } // if
      sub.add(item = new JMenuItem("Doc...",
                                   ImageCache.getSmallIcon("DocTreeIcon", "doc.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newDocAction(mapIcon);
        } // actionPerformed
      }); // action listener
      
      // Drawn items and encounters can only be created on the current map.
      if (isCurrent()) {
        sub.add(item = new JMenuItem("Drawn Item...",
                                     ImageCache.getSmallIcon("fhand.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The dialog's item is handed to the map before the dialog is shown, so the map
            // already holds it while it is being edited.
            diDialog = new DrawnItemDialog(TopLevel.getInstance(), map, null,
                                           "New Drawn Item");
            map.setDrawnItem(diDialog.getItem());
            diDialog.setVisible(true);
          } // actionPerformed
        }); // action listener
        sub.add(item = new JMenuItem("Encounter...",
                                     ImageCache.getSmallIcon("EncounterTreeIcon", "encounter.gif")));
                        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newEncounterAction(MapDisplay.this);
          } // actionPerformed
        }); // action listener
      } // if
      
      sub.add(item = new JMenuItem("Folder...",
                                   ImageCache.getSmallIcon("FolderTreeIcon", "folder.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newFolderAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Image...",
                                   ImageCache.getSmallIcon("ImageTreeIcon", "image.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newImageAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Import icon(s)...", ImageCache.getSmallIcon("CharacterTreeIcon", "Character.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Input is disabled while importIcons runs and enabled again once it returns.
          Mapper.getInstance().disableInput();
          TopLevel.getInstance().importIcons(MapDisplay.this,0);
          Mapper.getInstance().enableInput();
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Import Drawn Item...", ImageCache.getSmallIcon("fhand.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.getInstance().disableInput();
          TopLevel.getInstance().importDrawnItem(MapDisplay.this);
          Mapper.getInstance().enableInput();
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Item...",
                                   ImageCache.getSmallIcon("ItemTreeIcon", "Item.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // From the map itself the original menu event is passed on, and the area the popup
          // covered is repainted. From the tree a new event is built with this display as source
          // and "map" as the command.
          if (tree == null) {
            TopLevel.getInstance().newItemAction(e);
            repaint(menu.getBounds());
          }
          else {
            TopLevel.getInstance().newItemAction(new ActionEvent(MapDisplay.this, 0, "map"));
          }
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Item (from Browser)...",
                                   ImageCache.getSmallIcon("ItemTreeIcon", "Item.gif")));
      item.setEnabled(!Mapper.isDemo2());
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The browser is created once and then reused on later clicks.
          if (TopLevel.getInstance().itemBrowser == null) {
            TopLevel.getInstance().itemBrowser = new IconBrowser(TopLevel.getInstance(), 140);
          }
          TopLevel.getInstance().itemBrowser.setVisible(true);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Movie...", ImageCache.getSmallIcon("MovieTreeIcon", "movie.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newMovieAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Note...",
                                   ImageCache.getSmallIcon("NoteTreeIcon", "note.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newNoteAction(mapIcon);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("NPC...",
                                   ImageCache.getSmallIcon("NpcTreeIcon", "NPC.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Same split between map and tree as the Item entry above.
          if (tree == null) {
            TopLevel.getInstance().newNpcAction(e);
            repaint(menu.getBounds());
          }
          else {
            TopLevel.getInstance().newNpcAction(new ActionEvent(MapDisplay.this, 0, "map"));
          }
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("NPC (from Browser)...", ImageCache.getSmallIcon("NpcTreeIcon", "NPC.gif")));
      item.setEnabled(!Mapper.isDemo2());
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (TopLevel.getInstance().npcBrowser == null) {
            TopLevel.getInstance().npcBrowser = new IconBrowser(TopLevel.getInstance(), 160);
          }
          TopLevel.getInstance().npcBrowser.setVisible(true);
        } // actionPerformed
      }); // action listener
      sub.add(item = new JMenuItem("Sound...", ImageCache.getSmallIcon("SoundTreeIcon", "sound2.gif")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().addSoundAction(tree, MapDisplay.this);
        } // actionPerformed
      }); // action listener
     sub.add(item = new JMenuItem("URL...", ImageCache.getSmallIcon("UrlTreeIcon", "url.png")));
                      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newUrlAction(mapIcon);
        } // actionPerformed
      }); // action listener
    } // if

    JMenu sub;
    menu.add(sub = new JMenu("Modify"));

    if (single) {
      JMenuItem item = sub.add("Map Options...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().setGridAction(MapDisplay.this);
        } // actionPerformed
      }); // action listener
      
      item = sub.add("Rename...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().renameAction(mapIcon);
        } // actionPerformed
      }); // action listener
    } // if
    
    JMenuItem item = sub.add("Remove");
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().removeAction(mapIcon);
      } // actionPerformed
    }); // action listener
    
    if (loaded) {
      if (Mapper.roundPanel != null) {
        item = sub.add("Set initiatives...");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Initiatives are set for a copy of every icon on this map, not only the selected
            // ones.
            Collection<BaseIcon> o = icons.values();

            setInitiatives(new ArrayList<BaseIcon>(o));
          } // actionPerformed
        }); // action listener
      } // if
      item = sub.add("Set scale...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The "show next time" choice is saved whether the user answers yes or no, but measuring
          // only starts on yes. With the dialog turned off, measuring starts straight away.
          if (Mapper.config.askScale()) {
            Object[] message = new Object[2];
            JCheckBox cb = new KCheckBox("Show this dialog next time?", true);
            message[0] = "This will turn on the measurement tool.  Measure\na distance on the map.  When you finish, a dialog\nwill open where you can set the map scale\naccording to the distance you measured.\nContinue?";
            message[1] = cb;
            int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, "Set Map Scale", JOptionPane.YES_NO_OPTION);
            Mapper.config.setAskScale(cb.isSelected());
            Mapper.config.save();
            if (r == JOptionPane.YES_OPTION) {
              settingScale = true;
              // The key length is reset to zero before the measurement tool is switched on.
              settingScaleKeyPixels = 0;
              TopLevel.getInstance().toggleMeasurement();
            }
          }
          else {
            settingScale = true;
            settingScaleKeyPixels = 0;
            TopLevel.getInstance().toggleMeasurement();
          }
        } // actionPerformed
      }); // action listener
    } // if
    item = sub.add("Delete...");
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        TopLevel.getInstance().deleteAction(mapIcon, true);
      } // actionPerformed
    }); // action listener
    TopLevel.getInstance().buildMapPartyMenu(this, menu);

    // options submenu
    if (single && loaded) {
      menu.add(sub = new JMenu("Options"));
      if (iconsAreHidden()) {
        item = sub.add("Reveal hidden Icons");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The hidden icons are captured for undo before revealIcons runs, since afterwards
            // none would be left hidden to record.
            Mapper.undo.push(39, new Object[] {getHiddenIcons()});
            revealIcons();
          } // actionPerformed
        }); // action listener
      } // if
      if (iconsAreDead()) {
        item = sub.add("Hide dead Icons");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The dead icons are likewise recorded before they are hidden.
            Mapper.undo.push(54, new Object[] {getDeadIcons(false)});
            hideDeadIcons();
          } // actionPerformed
        }); // action listener
      } // if

      if (iconsAreHidden() || iconsAreDead()) {
        sub.add(new MyMenuSeparator());
      }

      item = sub.add("Freehand region");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          abortTargeting();
          startRevealPath();
        } // actionPerformed
      }); // action listener
      item = sub.add("Polygonal region");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          abortTargeting();
          startRevealPolygon();
        } // actionPerformed
      }); // action listener

      // The GM conceal and reveal entries only appear while obscurement is on.
      if (map.getObscurementOn()) {
        item = sub.add("Conceal All (GM)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
        	// The undo entry holds the hidden area as it stands before obscureAll changes it.
        	Mapper.undo.push(40,
                      new Object[] {this,
                      map.hiddenArea});

            map.obscureAll();
            SendMsg.obscureAll(MapDisplay.this, 1);  // Group Master/GM
          } // actionPerformed
        }); // action listener
        
        item = sub.add("Reveal All (GM)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The rectangle spans the image plus its border. For example, a 1000 by 800 image with
            // a 50 by 40 border gives a 1050 by 840 area starting at the origin.
            map.revealArea(new Rectangle(0, 0,
                                         map.getImageWidth() + map.getMapBorderWidth(),
                                         map.getImageHeight() + map.getMapBorderHeight()), true, false);
            map.repaint(getViewRect());
          } // actionPerformed
        }); // action listener
      } // if

      if (map.client_obscure_on) {
        item = sub.add("Conceal All (Client)");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // While there is no client hidden area this does nothing, not even push an undo entry.
            if (map.clientHiddenArea != null) {
              Mapper.undo.push(40,
                        new Object[] {this,
                        map.clientHiddenArea});
              map.clientObscureAll();
              SendMsg.obscureAll(MapDisplay.this, 2);  // Player
            } // if
          } // actionPerformed
        }); // action listener
      } // if
      // Paint tools menu item
      sub.add(item = new JCheckBoxMenuItem("Paint Tools"));
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                                 Toolkit.getDefaultToolkit()
                                                 .getMenuShortcutKeyMask(),
                                                 true));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          if (cb.isSelected()) {
            Mapper.paintDialog = new PaintDialog(Mapper.getFrame());
            Mapper.paintDialog.setVisible(true);
          } // if
          else {
            if (Mapper.paintDialog != null) {
              Mapper.paintDialog.closeDialog();
              Mapper.paintDialog = null;
            } // if
          } // else
        } // actionPerformed
      }); // action listener
      item.setSelected(Mapper.paintDialog != null);

      sub.add(item = new JCheckBoxMenuItem("Show Obscurement"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          // Both obscurement flags are recorded before either changes, so undo can restore them as
          // a pair.
          Mapper.undo.push(42,
                    new Object[] {this,
                    Boolean.valueOf(map.getObscurementOn()),
                    Boolean.valueOf(map.client_obscure_on)});

          map.setObscure(cb.isSelected());
          // Turning GM obscurement off also forces player obscurement and the reveal brush off and
          // resets the cursor. The message below therefore always sends the player flag as false
          // in that case.
          if (!cb.isSelected()) {
            map.client_obscure_on = false;
            Mapper.revealBrush = false;
            MapDisplay.this.setCursor(Cursor.getDefaultCursor());
          }
          SendMsg.obscureOn(MapDisplay.this, cb.isSelected(),
                            map.client_obscure_on,
                            map.fogOfWar());
          Mapper.getInstance().firePropertyChange("MapObscure");
          Mapper.getInstance().firePropertyChange("PropChanged");
        } // actionPerformed
      }); // action listener
      item.setSelected(map.getObscurementOn());

      sub.add(item = new JCheckBoxMenuItem("Show Player Obscurement"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          Mapper.undo.push(43,
                    new Object[] {this,
                    Boolean.valueOf(map.getObscurementOn()),
                    Boolean.valueOf(map.client_obscure_on)});

          map.setClientObscure(cb.isSelected());

          // The message carries the current GM flag with the new player flag, so the other side
          // receives both flags together.
          SendMsg.obscureOn(MapDisplay.this, map.getObscurementOn(),
                            map.client_obscure_on,
                            map.fogOfWar());
          // After player obscurement changes, the lit area of every icon with a light radius above
          // zero is revealed again for players.
          for (BaseIcon bi : getIcons()) {
            if (bi.getLightRadius() > 0.0D) {
              map.revealClientArea(bi.getLightBrush(), true, false);
            }
          }
          Mapper.getInstance().firePropertyChange("MapPlayerObscure");
        } // actionPerformed
      }); // action listener
      item.setSelected(map.client_obscure_on);
      
      // Fog of war is only offered while player obscurement is on.
      if (map.client_obscure_on) {
        sub.add(item = new JCheckBoxMenuItem("Enable \"Fog of War\""));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();           
            map.setFogOfWar(cb.isSelected());
          } // actionPerformed
        }); // action listener
        item.setSelected(map.fogOfWar());
      }
      
      sub.add(item = new JCheckBoxMenuItem("Show Grid"));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();

          // The previous grid state is recorded before the new one is applied and sent.
          Mapper.undo.push(44,
                    new Object[] {this,
                    Boolean.valueOf(map.getGridOn())});

          map.setGridOn(cb.isSelected());
          SendMsg.gridOn(MapDisplay.this, cb.isSelected());
        } // actionPerformed
      }); // action listener
      item.setSelected(map.getGridOn());

      sub.add(new MyMenuSeparator());

      // Hidden while a marching order is being set; the stop entry appears near the top of the
      // menu instead.
      if (!setting_order) {
        item = sub.add("Set marching order");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startSettingOrder();
          } // actionPerformed
        }); // action listener
      } // if
      
      if (Mapper.config.mapsDocked()) {
        item = sub.add("Undock Maps");
      } else {
        item = sub.add("Dock Maps");
      }
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Same toggle as in the player menu, applied through TopLevel instead of ClientTop.
          setMapPoint();
          Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
          Mapper.config.save();
          TopLevel.getInstance().dockMaps();
        } // actionPerformed
      }); // action listener

      if (loaded) {
        item = sub.add("Unload map");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().unloadMap(MapDisplay.this);
          } // actionPerformed
        }); // action listener
      } // if

      menu.add(sub = new JMenu("Save"));
      item = sub.add("Save map image (full)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(true, false, false);
        } // actionPerformed
      }); // action listener
      item = sub.add("Save map image (visible)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(false, false, false);
        } // actionPerformed
      }); // action listener
      item = sub.add("Save map image (visible to chat)...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          saveMapImage(false, true, ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0));
        } // actionPerformed
      }); // action listener
    } // if

    menu.add(new MyMenuSeparator());

    if (single) {
      item = menu.add("Export map...");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().exportItem(getMapIcon());
        } // actionPerformed
      }); // action listener      
      if (!loaded) {
        item = menu.add("Load map");
        // In the tree, "Load map" is shown in bold.
        if (tree != null) {
          item.setFont(Mapper.boldFont);
        }
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().loadMapAction(null, false);
          } // actionPerformed
        }); // action listener
      } // if
    } // if

    // Dice arbitrary roll menu option
    item = menu.add("Roll arbitrary...");
    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BaseIcon.arbitraryRoll(null);
      } // actionPerformed
    }); // action listener

    createScriptMenu();
    
    if (single && isCurrent()) {
      menu.add(sub = new JMenu("Select"));

      item = sub.add("All Icons on Map");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean first = true;

          // Every icon is visited: living PCs and NPCs are selected and all others are deselected.
          // Focus goes to the first icon that ends up selected.
          for (BaseIcon tbi : getIcons()) {

            // select only living PCs and NPCs
            tbi.setSelected(tbi.isAlive() && (tbi.isPC() || tbi.isNPC()));
            if (tbi.isSelected() && first) {
              tbi.requestFocus();
              first = false;
            }
          } // for
        } // actionPerformed
      }); // action listener

      item = sub.add("All Icons in view");
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          boolean first = true;
          Rectangle r = Mapper.getViewRect();

          // Icons whose bounds miss the current view are deselected, so the result replaces any
          // earlier selection.
          for (BaseIcon tbi : getIcons()) {
            if (tbi.getBounds().intersects(r)) {
              tbi.setSelected(tbi.isAlive() &&
                              (tbi.isPC() || tbi.isNPC()));
            }
            else {
              tbi.setSelected(false);
            }

            if (tbi.isSelected() && first) {
              tbi.requestFocus();
              first = false;
            }
          } // for
        } // actionPerformed
      }); // action listener
    } // if

    if ((tree == null) && loaded) {
      menu.add(new MyMenuSeparator());

      // enter chat message menu option
      item = menu.add("Enter chat message...");
      item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Mapper.chatPanel.activate();
        } // actionPerformed
      }); // action listener
    } // if

    if (single && loaded) {
      // The send submenu only appears when at least one client is listed. Every entry is cast to
      // ClientIcon to reach its worker.
      final ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();

      if (clients.size() > 0) {
        menu.add(new MyMenuSeparator());
        menu.add(sub = new JMenu("Send to..."));

        item = sub.add("All Players");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            SendMsg.map();
          } // actionPerformed
        }); // action listener
        sub.add(new MyMenuSeparator());
        for (BaseIcon tbi : clients) {
          // Each entry is bound to its own client worker, captured as final for its listener.
          final ClientWorker w = ((ClientIcon) tbi).client;

          item = sub.add(w.getName());
          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              SendMsg.mapToSelected(w);
            } // actionPerformed
          }); // action listener
        } // for
      } // if
    } // if

    // The move entries are added only from the tree; the edit entries are appended in both cases.
    if (tree != null) {
      TopLevel.getInstance().createMovePopupMenu(tree, obi, menu);
    }
    TopLevel.getInstance().createPopupEditMenu(tree, obi, menu);

    // The invoker is the component the menu was opened from, the map or the tree, so the popup is
    // shown relative to it.
    if (tree == null) {
      menu.setInvoker(icomp);
    }
    else {
      menu.setInvoker(tree);
    }
    return (menu);
  } // createPopupMenu
  
} // MapDisplay class
