/*
 * Represents a player character or NPC token on a map and supplies its context menus, type
 * conversions and persistence. Mouse presses and releases decide whether a popup is shown, and
 * createPopupMenu builds one of four menus: a folder/template menu for non-mutable tree nodes, a
 * player-side menu, a full master menu, or a phantom move-review menu. The class adds one piece of
 * state to its base class, an optional special note, which is copied in the clone methods, carried
 * through readExternal/writeExternal and readXML/writeXML, and shown via setTipText. setNPC,
 * setNPCfriendly and convertIcons switch an icon between character and NPC behaviour by rewriting
 * a fixed group of flags.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.RotateWindow;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class CharacterIcon extends BaseIcon
{
  private static final long serialVersionUID = 33750L;

          /**
           * Optional note on this icon. Empty strings are stored as null by setSpecialNote and
           * both clone methods, so null is the only "no note" value.
           */
          String specialNote = null;

  /**
   * Releases resources through dispose() before the superclass finalizer runs, so the note
   * reference is dropped along with the base class state.
   */
  @Override
  protected void finalize() throws Throwable{
    dispose();
    super.finalize();
  }

  @Override
  public void dispose() {
    super.dispose();
    specialNote = null;
  }

  /**
   * Marks this icon as a player character that stays on the map when dead; setNPC and
   * setNPCfriendly later overwrite both values.
   */
  @Override
  protected void setType(){
    type = T_Character;
    removeWhenDead = false;
  }

  /**
   * No-argument construction with no image or map: builds a character sheet, makes the sheet
   * public and shows condition and full description. The component is registered as its own key
   * listener.
   */
  public CharacterIcon()
  {
    super(null,null);
    charSheet = new CharSheet(this,true);
    isIcon = true;
    showFullDesc = true;
    publicSheet = true;
    show_cond = true;
    icomp.addKeyListener(icomp);
  }

  /**
   * Construction on a given map with an image: like the no-argument form, but also makes the icon
   * visible and refreshes the tooltip. setShowCondition(true) is used here instead of setting the
   * flag directly.
   */
  public CharacterIcon(String img, MapDisplay md)
  {
    super(img,md);
    isIcon = true;
    charSheet = new CharSheet(this,true);
    showFullDesc = true;
    this.setShowCondition(true);
    publicSheet = true;
    visible = true;
    setTipText();
    icomp.addKeyListener(icomp);
  }

  /**
   * Copy constructor, a full clone that keeps the special note.
   */
  public CharacterIcon(CharacterIcon ci)
  {
    clone(ci, false);
  }

  /**
   * Copy constructor for a phantom (a move-preview copy): with the flag true, the note is dropped
   * and the sheet panel is removed by clone.
   */
  public CharacterIcon(CharacterIcon ci, boolean about_to_be_phantom)
  {
    clone(ci, about_to_be_phantom);
  }

  /**
   * The boolean decides whether a public character sheet is created. When it is false, charSheet
   * and publicSheet keep whatever the base constructor set.
   */
  public CharacterIcon(String s,boolean b)
  {
    super(s,b);
    if (b)
    {
      charSheet = new CharSheet(this,true);
      publicSheet = true;
    }
    isIcon = true;
    icomp.addKeyListener(icomp);
  }

  /**
   * Copies the base fields shallowly, then the note. An empty note from the source becomes null
   * here.
   */
  public void shallowClone(CharacterIcon ci)
  {
    super.shallowClone(ci);
    if (ci.specialNote != null && ci.specialNote.length() > 0) specialNote = ci.specialNote;
    else specialNote = null;
  }

  public void clone(CharacterIcon ci)
  {
    clone(ci, false);
  }

  /**
   * Full copy from ci. old_public is captured before super.clone overwrites publicSheet, so a
   * change from public to private can be detected afterwards.
   */
  public void clone(CharacterIcon ci, boolean about_to_be_phantom)
  {
    boolean old_public = publicSheet;
    super.clone(ci, about_to_be_phantom);
    // Phantoms never carry the note. Example: cloning with about_to_be_phantom true leaves
    // specialNote null even if ci has a note.
    if (about_to_be_phantom == false && ci.specialNote != null && ci.specialNote.length() > 0)
      specialNote = ci.specialNote;
    else specialNote = null;
    // The sheet panel is removed for a phantom, or on a non-master side when this clone just made
    // a public sheet private (old true, new false). Then a player no longer keeps a sheet they may
    // no longer see.
    if (about_to_be_phantom || (!isMaster()
                                && publicSheet != old_public && publicSheet == false))
      removeSheetPanel();
    setTipText();
  }

  /**
   * Turns this icon into a hostile, hidden NPC. It hides the full description, condition and
   * sheet, allows several copies, marks it for removal when dead, and notifies Mapper listeners
   * with "PropChanged".
   */
  public void setNPC()
  {
    type = T_NPC;
    hostile = HT_Hostile;
    showFullDesc = false;
    onlyOne = false;
    visible = false;
    publicSheet = false;
    removeWhenDead = true;
    setShowCondition(false);
    Mapper.getInstance().firePropertyChange("PropChanged");
  }

  /**
   * Friendly variant of setNPC. Description, sheet and condition stay public. Visibility is not
   * touched, so a visible icon stays visible.
   */
  public void setNPCfriendly()
  {
    type = T_NPC;
    hostile = HT_Friendly;
    showFullDesc = true;
    onlyOne = false;
    publicSheet = true;
    removeWhenDead = true;
    setShowCondition(true);
    Mapper.getInstance().firePropertyChange("PropChanged");
  }

  /**
   * Handles a press on the icon. The second, non-quiet checkLock() is only consulted when the
   * quiet check fails and the press is a popup trigger or not the left button. Plain left presses
   * therefore still reach the base handler while locked.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    if(!checkLockQuiet() && (e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e)) && !checkLock())
      return;

    // Counts the buttons held. A chord such as left+right gives 2 and is ignored, except on a Mac
    // while targeting.
    int buttons = 0;
    if(SwingUtilities.isLeftMouseButton(e))
      buttons++;
    if(SwingUtilities.isRightMouseButton(e))
      buttons++;
    if(SwingUtilities.isMiddleMouseButton(e))
      buttons++;

    // Presses during a drag are ignored entirely; the base class only sees single-button,
    // non-drag, non-popup presses.
    if(!isDragged() && (buttons <= 1 || (Mapper.isMac && parentMap.isTargeting()))) {
      if(e.isPopupTrigger() && e.getClickCount() == 1) {
        // A popup click while targeting cancels targeting instead of opening a menu. The condition
        // reduces to: master, master-mode system property set to "true", or the icon is visible.
        // Pickup mode is cancelled the same way.
        if(parentMap.isTargeting()) {
          if((isMaster() || Boolean.getBoolean("raltaRen.masterMode")) || !isMaster() && isVisible())
            parentMap.abortTargeting();
          return;
        }
        else if(parentMap.isPickup()) {
          parentMap.abortPickup();
          return;
        }

        // On the master side, the selection is cleared elsewhere first, and edit menu items are
        // enabled after selecting. Shift leaves the selection to clearOtherSelections.
        if(isMaster()) {
          TopLevel.getInstance().clearOtherSelections(this,e.isShiftDown(),true);
          if(!e.isShiftDown()) {
            if(!selected)
              parentMap.deselectAllBut(this);
            setSelected(true);
          }
          TopLevel.getInstance().enableEditMenuItems();
        }
        else if(!isPhantom()) {
          if(!e.isShiftDown()) {
            if(!selected)
              parentMap.deselectAllBut(this);
            setSelected(true);
          }
          else
            setSelected(!selected);
        }
        Util.showMenu(e,createPopupMenu(e,null));
      }
      else
        super.mousePressed(e);
    }
  }

  /**
   * Release handling repeats the press lock and chord checks, because some platforms report popup
   * triggers on release rather than on press.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    if(!checkLockQuiet() && (e.isPopupTrigger() || !SwingUtilities.isLeftMouseButton(e)) && !checkLock())
      return;
    int buttons = 0;
    if(SwingUtilities.isLeftMouseButton(e))
      buttons++;
    if(SwingUtilities.isRightMouseButton(e))
      buttons++;
    if(SwingUtilities.isMiddleMouseButton(e))
      buttons++;
    if(buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting()))
      return;
    // The popup path matches mousePressed, except that here a Shift-click on the master side also
    // toggles selection and phantom icons are not excluded.
    if(e.isPopupTrigger() && e.getClickCount() == 1 && !isDragged()) {
      if(parentMap.isTargeting()) {
        if((isMaster() || Boolean.getBoolean("raltaRen.masterMode")) || !isMaster() && isVisible())
          parentMap.abortTargeting();
        return;
      }
      else if(parentMap.isPickup()) {
        parentMap.abortPickup();
        return;
      }
      if(isMaster()) {
        if(!e.isShiftDown()) {
          if(!selected)
            parentMap.deselectAllBut(this);
          setSelected(true);
        }
        TopLevel.getInstance().enableEditMenuItems();
      }
      else {
        if(!e.isShiftDown()) {
          if(!selected)
            parentMap.deselectAllBut(this);
          setSelected(true);
        }
        else
          setSelected(!selected);
      }
      Util.showMenu(e,createPopupMenu(e,null));
    }
    else if(isPhantom())
      super.mouseReleased(e);
    else if(isMaster() && e.getClickCount() > 1 && SwingUtilities.isMiddleMouseButton(e)) {
      super.mouseReleased(e);
      editIcon();
    }
    else if(e.getClickCount() == 2 && !isDragged() && !parentMap.isTargeting()) {
      if(SwingUtilities.isLeftMouseButton(e)
         && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (!isMaster() && isFriendly() && isLocalControl() && diceOK())))
      {
	endDrag(e);
        showQDD(!qddVisible());
      }
      else super.mouseReleased(e);
    }
    else super.mouseReleased(e);
  }

  /**
   * Builds the context menu either for the map component (tree null) or for a tree node. The menu
   * is stored in the inherited menu field and also returned. It returns null for a client's
   * phantom.
   */
  @Override
  public JPopupMenu createPopupMenu(MouseEvent e,KTree tree) {
    // single means exactly one icon is selected, which gates per-icon items.
    // JTree.getSelectionPaths returns null on an empty selection, so the NullPointerException is
    // caught and single stays true.
    boolean single = true;
    menu = new JPopupMenu();
    Mapper.getInstance().handlePopupMenu();
    if(isMaster()) {
      // The selection source is chosen in order: the tree passed in, then the current map's
      // selected icons, then the master tree.
      if(tree != null)
        single = tree.getSelectionPaths().length == 1;
      else if(parentMap != null && parentMap == Mapper.getCurrentMap())
        single = parentMap.countSelectedIcons() == 1;
      else
        try { single = TopLevel.getInstance().cTree.getSelectionPaths().length == 1; } catch(NullPointerException exc) { }
    }
    else {
      // Client side: phantoms get no menu, and NPC menus are built entirely by ClientTop.
      if(isPhantom())
        return null;
      else if(type == T_NPC)
        return ClientTop.getInstance().createIconMenu(this);
      else
        try { single = ClientTop.getInstance().cTree.getSelectionPaths().length == 1; } catch(NullPointerException exc) { }
    }
    // Non-mutable icons are tree folders/templates, so they get only browse, create, import and
    // sort actions. Nothing below this block applies to them.
    if(!mutable) {
      if(type == T_NPC) {
        if(single) {
          JMenuItem item = menu.add("Browse...");
          item.setEnabled(!Mapper.isDemo2());
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            // The NPC browser is created lazily on first use and reused afterwards.
            if(TopLevel.getInstance().npcBrowser == null) TopLevel.getInstance().npcBrowser = new IconBrowser(TopLevel.getInstance(),T_NPC);
            TopLevel.getInstance().npcBrowser.setVisible(true);
          } });
          item = menu.add("New Folder...");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newFolderAction(CharacterIcon.this);
          } });
          item = menu.add("New NPC...");
          item.setEnabled(!Mapper.isDemo2());
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().newNpcAction(e);
          } });
          item = menu.add("Import NPC(s)...");
          item.setEnabled(!Mapper.isDemo2());
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            // Input is disabled around the import so the user cannot act while icons are loading.
            Mapper.getInstance().disableInput();
            TopLevel.getInstance().importIcons(null,type);
            Mapper.getInstance().enableInput();
          } });
          if(TopLevel.getInstance().hasIconsToSort(type)) {
            item = menu.add("Sort NPCs");
            item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
              TopLevel.getInstance().sortIcons(type);
            } });
          }
        }
      }
      else { // player characters
        JMenuItem item = menu.add("Import Character(s)...");
        item.setEnabled(!Mapper.isDemo2());
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          Mapper.getInstance().disableInput();
          TopLevel.getInstance().importIcons(null,type);
          Mapper.getInstance().enableInput();
        } });
        item = menu.add("New Character...");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newCharAction();
        } });
        // New Character is enabled only with a single selection and outside demo mode. Its
        // listener was attached just above.
        item.setEnabled(single && !Mapper.isDemo());
        item = menu.add("New Folder...");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().newFolderAction(CharacterIcon.this);
        } });
        if(TopLevel.getInstance().hasIconsToSort(type)) {
          item = menu.add("Sort Characters");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().sortIcons(type);
          } });
        }
      }
      return menu;
    }
    // Player-side menu. Each item checks the matching permission method (diceOK, moveOK, hpOK,
    // isLocalControl, and so on), so a player only sees actions allowed for this icon. The block
    // returns before the master section.
    if(!isMaster()) {
      if(hasPendingHP() && pendingHpOK()) {
        JMenuItem item = menu.add("Apply Pending HP Adjustments...");
        item.setAccelerator(KeyStroke.getKeyStroke('X'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          applyPendingHP();
        } });
        menu.add(new MyMenuSeparator());
      }
      JMenuItem item;
      if(diceOK()) {
        if(!qddVisible())
          item = menu.add("Open dice panel");
        else
          item = menu.add("Close dice panel");
        item.setAccelerator(KeyStroke.getKeyStroke('D'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          showQDD(!qddVisible());
        } });
        menu.add(new MyMenuSeparator());
      }
      if(parentMap != null && parentMap.isLoaded() && moveOK()) {
        createTargetMenu(menu);
        menu.add(new MyMenuSeparator());
      }
      if(single) {
        // Control is offered only when the icon is free. The release path both releases locally
        // and tells the server through SendMsg.releaseIcon.
        if(moveOK() && !controlled()) {
          item = menu.add("Control icon");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            controlIcon(ClientTop.getInstance().clientClient);
          } });
          menu.add(new MyMenuSeparator());
        }
        else if(isLocalControl() && controlled()) {
          item = menu.add("Stop controlling icon");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            releaseController(ClientTop.getInstance().clientClient);
            SendMsg.releaseIcon(id);
          } });
          menu.add(new MyMenuSeparator());
        }
      }
      if(hpOK()) {
        item = menu.add("Adjust Hit Points...");
        item.setAccelerator(KeyStroke.getKeyStroke('-'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          adjustHpAction();
        } });
	if(hasHpHistory()) {
	  menu.add(item = new JMenuItem("Hit Point Adjustments..."));
	  item.setAccelerator(KeyStroke.getKeyStroke('='));
	  item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
	    editHpHistory();
	  } });
	}
      }
      if(isFriendly() && isLocalControl() && showInTree() && Mapper.config.clientsAwardXP()) {
        item = menu.add("Award Experience");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          ClientTop.getInstance().awardXP();
        } });
      }
      if(single && isFriendly() && isLocalControl()) {
        // The check state mirrors whether this icon is the current client chatter. Unchecking it
        // clears the chatter rather than restoring a previous one.
        item = menu.add(new JCheckBoxMenuItem("Chat as " + currentName()));
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) { 
            JCheckBoxMenuItem cb = (JCheckBoxMenuItem)e.getSource();
            if(cb.isSelected()) {
              ClientTop.getInstance().setChatter(CharacterIcon.this);
              Mapper.chatPanel.activate();
            }
            else ClientTop.getInstance().setChatter(null);
          }
        });
        item.setSelected(this.equals(ClientTop.getInstance().getChatter()));
      }
      if(single && isFriendly() && isLocalControl()) {
        createCurrentImageMenu(menu);
        createCurrentNameMenu(menu);
        createFaceMenu(menu);
      }
      if(hasVisibleItems()) {
        createInventoryMenu(menu);
        if(single && isFriendly() && isLocalControl() && hasVisibleItems()) {
          JMenu sub;
          menu.add(sub = new JMenu("Drop item..."));
          BaseIcon[] items = getItems();
          // "All" appears only when there are at least two items. At click time it re-reads
          // getItems() and sends a drop for every entry.
          if(items.length > 1) {
            item = sub.add("All");
            item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
              BaseIcon[] titems = getItems();
              for(BaseIcon tbi: titems)
                SendMsg.dropItem(CharacterIcon.this,tbi);
            } });
            sub.add(new MyMenuSeparator());
          }
          for(BaseIcon bi: items) {
            // Individual entries list ItemIcons only when show_in_full_desc is set, and other
            // icons only when visible.
            if((bi instanceof ItemIcon && ((ItemIcon)bi).show_in_full_desc)
               || (!(bi instanceof ItemIcon) && bi.isVisible()))
            {
              // A final copy is needed so the anonymous listener can capture the loop variable.
              final BaseIcon fbi = bi; // closure
              item = sub.add(fbi.currentName());
              item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
                SendMsg.dropItem(CharacterIcon.this,fbi);
              } });
            }
	  }
        }
      }
      if(single && diceOK() && Mapper.csp.hasEditableTables()) {
        JMenu esub;
        menu.add(esub = new JMenu("Edit tables"));
        for(EditableTable et: Mapper.csp.getEditableTables()) {
          item = esub.add(et.getLabel() + "...");
          // A shortcut value of 0 means the table has no accelerator.
          if(et.getKeyboardShortcut() != 0)
            item.setAccelerator(KeyStroke.getKeyStroke(et.getKeyboardShortcut()));
          final EditableTable fet = et; // closure
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            editTable(fet);
          } });
        }
      }
      if(!single && moveOK()) {
        item = menu.add("Gather selected Icons");
	item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          ClientTop.getInstance().gatherIcons(parentMap.getSelectedIconArray(),CharacterIcon.this);
        } });
      }
      if(showCondition() && moveOK() && (isMaster() || Mapper.config.clientsEditEffects())) {
        item = menu.add("Modify Effects...");
        item.setAccelerator(KeyStroke.getKeyStroke('E'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          editEffects();
        } });
      }
      if(single && isFriendly() && isLocalControl()
         && getSoundFile() != null && getSoundFile().length() > 0)
      {
        item = createPlayMenu(menu,this);
        if(item != null) {
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            ClientTop.getInstance().playSound(true,true,getSoundFile());
          } });
        }
      }
      createDiceMenu(menu,single);
      if(single && parentMap != null && parentMap.isLoaded() && moveOK()) {
        item = menu.add("Rotation...");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
	  new RotateWindow(ClientTop.getInstance(),CharacterIcon.this);
	} });
      }
      createScriptMenu(menu);
      // Offered only when a round panel exists and the client setting allows it. Each item
      // announces the change in chat to master and players, then sends the new initiative with a
      // BEFORE or AFTER nudge.
      if(isFriendly() && isLocalControl() && Mapper.roundPanel != null && Mapper.config.clientDone()) {
        item = menu.add("Set initiative to now (before)");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
	  InitWrapper iw = Mapper.roundPanel.getIconInit(CharacterIcon.this);
	  // With no initiative entry for this icon, the announced old value falls back to 0. Example:
	  // not yet in the round, current init 15, chat says "changed from 0 to 15".
	  int old_init = 0;
	  if(iw != null) old_init = iw.getInit();
          ChatMsg msg = new ChatMsg();
          msg.setIcon(CharacterIcon.this);
          msg.setSpecial(true);
          msg.setMasterMsg(currentName() + "'s initiative changed from " + old_init + " to " + Mapper.roundPanel.getInit());
          msg.setToMaster(true);
          msg.setToPlayers(true);
          msg.send();
	  SendMsg.initiative(CharacterIcon.this,Mapper.roundPanel.getInit(),RoundPanel.Nudge.BEFORE);
	} });
        item = menu.add("Set initiative to now (after)");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
	  InitWrapper iw = Mapper.roundPanel.getIconInit(CharacterIcon.this);
	  int old_init = 0;
	  if(iw != null) old_init = iw.getInit();
          ChatMsg msg = new ChatMsg();
          msg.setIcon(CharacterIcon.this);
          msg.setSpecial(true);
          msg.setMasterMsg(currentName() + "'s initiative changed from " + old_init + " to " + Mapper.roundPanel.getInit());
          msg.setToMaster(true);
          msg.setToPlayers(true);
          msg.send();
	  SendMsg.initiative(CharacterIcon.this,Mapper.roundPanel.getInit(),RoundPanel.Nudge.AFTER);
	} });
      }
      if(publicSheet && Mapper.csp.hasTempModTable() && isFriendly() && isLocalControl() && moveOK()) {
        item = menu.add("Set temporary modifiers...");
        item.setAccelerator(KeyStroke.getKeyStroke('T'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          editModifiers();
        } });
      }
      if(publicSheet && isLocalControl()) {
	item = menu.add(new JCheckBoxMenuItem("Show character sheet"));
	item.setAccelerator(KeyStroke.getKeyStroke('N'));
	item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          showCharSheet(((JCheckBoxMenuItem)(e.getSource())).isSelected());
	} });
	item.setSelected(displayCharSheet());
      }
      if(single) {
	item = menu.add(new JCheckBoxMenuItem("Track character"));
	item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
	  JCheckBoxMenuItem cb = (JCheckBoxMenuItem)(e.getSource());
	  BaseIcon bi = CharacterIcon.this;
	  // Centers the view only when trackIcon reports success and tracking is now on, so unchecking
	  // does not move the view.
	  if(parentMap != null && bi != null && parentMap.trackIcon(bi,cb.isSelected()) && bi.tracking)
	    ClientTop.getInstance().centerOnAction(bi);
	} });
        item.setSelected(tracking);
        if(isFriendly() && isLocalControl() && hasXP()) {
          item = menu.add("View Experience...");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            Mapper.getInstance().viewXP(CharacterIcon.this);
          } });
        }
      }
      // The invoker is set so the popup is anchored to the tree or to the icon component that
      // requested it.
      if(tree != null) menu.setInvoker(tree);
      else menu.setInvoker(icomp);
      return menu;
    }
    // Master menu. The pending-fake-roll entry is shown whenever fakes are queued, even for
    // phantoms.
    if(hasPendingFake()) {
      JMenuItem item = menu.add("Clear pending fake roll(s)" + peekPendingFakes());
      item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        setPendingFake(null,true);
      } });
    }
    // The full master menu is only for a real icon with no outstanding phantom moves. Otherwise
    // the code falls through to the move-review menu at the end.
    if(!isPhantom() && getFirstPhantom() == null) {
      if(hasPendingHP()) {
        JMenuItem item = menu.add("Apply Pending HP Adjustments...");
        item.setAccelerator(KeyStroke.getKeyStroke('X'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          applyPendingHP();
        } });
        menu.add(new MyMenuSeparator());
      }
      createTargetMenu(menu);
      menu.add(new MyMenuSeparator());
      JMenuItem item;
      // Three control states: free (take control), controlled here (release), controlled by
      // someone else (revoke, then clear the controller locally).
      if(!controlled()) {
        item = menu.add("Control icon");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          controlIcon(TopLevel.getInstance().masterClient);
        } });
      }
      else if(isLocalControl()) {
        item = menu.add("Stop controlling icon");
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          releaseController(TopLevel.getInstance().masterClient);
        } });
      }
      else {
        item = menu.add("Revoke control by " + getControllerName());
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().revokeController(CharacterIcon.this);
          releaseController(null);
        } });
      }
      
      if(single) {
        if(!this.equals(TopLevel.getInstance().getChatter())) {
          item = menu.add("Chat as " + currentName() + "...");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().setChatter(CharacterIcon.this);
            Mapper.chatPanel.activate();
          } });
        }
        else {
          item = menu.add("Stop chatting as " + currentName());
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().setChatter(null);
          } });
        }
        menu.add(new MyMenuSeparator());
      }
      if(single && hasVisibleItems())
        createInventoryMenu(menu);
      createEditTablesMenu(menu,single);
      createXpMenu(menu,single);
      createLocationMenu(menu,tree,single);
      createModifyMenu(menu,single);
      JMenu sub;
      menu.add(sub = new JMenu("Options"));
      if(single) {
        createCurrentImageMenu(sub);
        createCurrentNameMenu(sub);
      }
      createDropShadowItem(sub);
      createFaceMenu(sub);
      createHostileItem(sub,tree);
      createHeldItem(sub,tree);
      createOnlyOneItem(sub,tree);
      // Pushes an undo record for the whole menu selection before changing anything. Only NPCs and
      // items are changed; player characters keep their sheet setting.
      item = sub.add(new JCheckBoxMenuItem("Public character sheet"));
      item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        JCheckBoxMenuItem cb = (JCheckBoxMenuItem)(e.getSource());
        BaseIcon[] bis = getIconsForMenu();
        if(bis != null) {
          Mapper.undo.push(Undo.UT_IconPublicSheet,bis);
          for(BaseIcon abi: bis) {
            if(abi != null && (abi.isNPC() || abi.isItem()))
              abi.setPublicSheet(cb.isSelected());
          }
        }
      } });
      item.setSelected(sheetIsPublic());
      // Applies the check state to every icon returned by getIconsForMenu. No undo record is
      // pushed here.
      item = sub.add(new JCheckBoxMenuItem("Remove when dead"));
      item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        JCheckBoxMenuItem cb = (JCheckBoxMenuItem)(e.getSource());
        getIconsForMenu();
        for(BaseIcon abi: getIconsForMenu()) {
          if(abi != null)
            abi.setRemoveWhenDead(cb.isSelected());
        }
      } });
      item.setSelected(removeWhenDead());
      if(charSheet != null) {
        item = sub.add(new JCheckBoxMenuItem("Show Character Sheet"));
        item.setAccelerator(KeyStroke.getKeyStroke('N'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          showCharSheet(((JCheckBoxMenuItem)(e.getSource())).isSelected());
        } });
        item.setSelected(displayCharSheet());
      }
      item = sub.add(new JCheckBoxMenuItem("Show Condition"));
      item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        JCheckBoxMenuItem cb = (JCheckBoxMenuItem)(e.getSource());
        Object[] oo = getIconsForMenu();
        if(oo != null) {
          Mapper.undo.push(Undo.UT_IconShowCond,oo);
          for(int i = 0;i < oo.length;++i) {
            BaseIcon abi = (BaseIcon)oo[i];
            // Only icons whose type value lies between T_Item and T_NPC inclusive are changed, and
            // the undo record is pushed first.
            if(abi != null && abi.type >= T_Item && abi.type <= T_NPC)
              abi.setShowCondition(cb.isSelected());
          }
        }
      } });
      item.setSelected(showCondition());
      createShowFullDescItem(sub,tree);
      if(type == T_NPC)
        createShowInTreeItem(sub,tree);
      if(!hidden)
        createVisibilityItem(sub,tree);
      menu.add(sub = new JMenu("Party"));
      item = sub.add("New...");
      item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        // newParty returns null when no party is created, in which case nothing is joined.
        String r = TopLevel.getInstance().newParty();
        if(r != null)
          TopLevel.getInstance().joinParty(CharacterIcon.this,r);
      } });
      if(getParty() != null) {
        item = sub.add("Remove from " + getParty());
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          TopLevel.getInstance().joinParty(CharacterIcon.this,null);
        } });
      }
      TopLevel.getInstance().buildPartyMenu(this,sub);
      createDiceMenu(menu,single);
      if(single && getSoundFile() != null && getSoundFile().length() > 0) {
        item = createPlayMenu(menu,this);
        if(item != null) {
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            // The sound plays through the client or master top level, depending on which side
            // built the menu.
            if(!isMaster())
              ClientTop.getInstance().playSound(getSoundFile());
            else
              TopLevel.getInstance().playSound(true,getSoundFile());
          } });
        }
      }
      createScriptMenu(menu);
      // From the tree, move actions are added. From the map with a single selection, pickup and
      // drop actions are offered instead.
      if(tree != null) {
        if(showInTree())
          TopLevel.getInstance().createMovePopupMenu(tree,this,menu);
      }
      else if(single) {
        menu.add(new MyMenuSeparator());
        if(showInTree()) {
          item = menu.add("Pick up Icon...");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            parentMap.startPickup(CharacterIcon.this);
          } });
        }
        BaseIcon[] items = getItems();
        if(items.length > 0) {
          menu.add(sub = new JMenu("Drop item..."));
          if(items.length > 1) {
            item = sub.add("All");
            item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
              for(BaseIcon bi: getItems())
                TopLevel.getInstance().dropIcon(CharacterIcon.this,bi);
            } });
            sub.add(new MyMenuSeparator());
          }
          for(BaseIcon tbi: items) {
            final BaseIcon bi = tbi; // closure
            item = sub.add(bi.currentName());
            item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
              TopLevel.getInstance().dropIcon(CharacterIcon.this,bi);
            } });
          }
        }
      }
      // The edit submenu is added only for NPCs that appear in the tree.
      if(type == T_NPC && showInTree())
        TopLevel.getInstance().createPopupEditMenu(tree,this,menu);
      if(parentMap != null && parentMap == Mapper.getCurrentMap()) {
        menu.add(new MyMenuSeparator());
        // Gather is offered only when more than one icon is selected on the current map.
        if(parentMap.countSelectedIcons() > 1) {
          item = menu.add("Gather selected icons");
          item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
            TopLevel.getInstance().gatherIcons(parentMap.getSelectedIconArray(),CharacterIcon.this);
          } });
        }
        item = menu.add("Bring to Front");
        item.setAccelerator(KeyStroke.getKeyStroke('F'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          // Acts on every icon selected in the master tree, not just this one. Non-mutable icons,
          // non-icons and icons on unloaded maps are skipped.
          TreePath[] selPaths = TopLevel.getInstance().cTree.getSelectionPaths();
          if(selPaths == null) return;
          for(int i = 0;i < selPaths.length;++i) {
            BaseIcon abi = (BaseIcon)selPaths[i].getLastPathComponent();
            if(abi.mutable && abi.isIcon && abi.getParentMap() != null && abi.getParentMap().isLoaded())
              abi.getParentMap().bringToFront(abi.getComp());
          }
        } });
        item = menu.add("Send to Back");
        item.setAccelerator(KeyStroke.getKeyStroke('B'));
        item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
          TreePath[] selPaths = TopLevel.getInstance().cTree.getSelectionPaths();
          if(selPaths == null) return;
          for(int i = 0;i < selPaths.length;++i) {
            BaseIcon abi = (BaseIcon)selPaths[i].getLastPathComponent();
            if(abi.mutable && abi.isIcon && abi.getParentMap() != null && abi.getParentMap().isLoaded())
              abi.getParentMap().sendToBack(abi.getComp());
          }
        } });
      }
      if(tree == null) menu.setInvoker(icomp);
      else menu.setInvoker(tree);
      return menu;
    }
    // Move-review menu for phantoms. Accepting or rejecting a single step moves the real icon to
    // this phantom's map location, broadcasts it with SendMsg.moveItem and clears all phantoms. On
    // the real icon, these items only clear the phantoms.
    JMenuItem item = menu.add("Accept move to here");
    item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
      if(isPhantom()) {
        BaseIcon bi = getRealPhantom();
        bi.setMapLocation(getMapLocation());
        bi.setLocation(bi.getScreenLocation());
        SendMsg.moveItem(null,bi);
        bi.clearPhantoms();
        bi.repaintFull();
      }
      else clearPhantoms();
    } });
    item = menu.add("Accept all moves");
    item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
      // Keeps the real icon where it already is and discards every phantom.
      if(isPhantom())
        getRealPhantom().clearPhantoms();
      else clearPhantoms();
    } });
    menu.add(new MyMenuSeparator());
    item = menu.add("Reject moves beyond here");
    item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
      if(isPhantom()) {
        BaseIcon bi = getRealPhantom();
        bi.setMapLocation(getMapLocation());
        bi.setLocation(bi.getScreenLocation());
        SendMsg.moveItem(null,bi);
        bi.clearPhantoms();
        bi.repaintFull();
      }
      else clearPhantoms();
    } });
    // Returns the real icon to its first phantom's map location, broadcasts the move and clears
    // all phantoms. Screen location is recomputed from the map location before sending.
    item = menu.add("Reject all moves");
    item.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
      if(isPhantom()) {
        BaseIcon bi = getRealPhantom();
        BaseIcon obi = bi.getFirstPhantom();
        bi.setMapLocation(obi.getMapLocation());
        bi.setLocation(bi.getScreenLocation());
        SendMsg.moveItem(null,bi);
        bi.clearPhantoms();
      }
      else {
        BaseIcon obi = getFirstPhantom();
        setMapLocation(obi.getMapLocation());
        setLocation(getScreenLocation());
        SendMsg.moveItem(null,CharacterIcon.this);
        clearPhantoms();
      }
    } });
    return menu;
  }

  public CharacterIcon(String img) { this(img,null); }

  public String getSpecialNote() { return specialNote; }

  /**
   * Normalizes "" to null so the tooltip, serialization and clones see the same "no note" state.
   * Example: setSpecialNote("") then writeExternal writes false with no object.
   */
  public void setSpecialNote(String s)
  {
    if(s != null && s.length() == 0) s = null;
    specialNote = s;
    setTipText();
  }

  /**
   * Converts every selected character or NPC. With toNPC false, icons that are already characters
   * are skipped. Types other than T_Character and T_NPC are ignored, and the casts rely on those
   * icons being CharacterIcons.
   */
  public void convertIcons(boolean toNPC,boolean fromPC,boolean toHostile) {
    ArrayList al = Mapper.getSelectedIcons();
    Iterator it = al.iterator();
    Rectangle r = null;
    while(it.hasNext()) {
      BaseIcon bi = (BaseIcon)it.next();
      if((bi.type == T_Character || bi.type == T_NPC) && (toNPC || bi.type != T_Character)) {
        // The repaint area is taken both before and after updateIcon and unioned, so the old and
        // new appearance are both redrawn. Example: areas (0,0,10,10) and (5,5,10,10) give
        // (0,0,15,15).
        if(r == null) r = computeRepaintArea(bi);
        else r = r.union(computeRepaintArea(bi));
        if(toNPC) {
          if(toHostile && fromPC) {
            // The icon is removed from the overlay, and its visibility is saved and restored
            // because setNPC forces visible false.
            Mapper.iconOverlay.removeIcon(bi);
            boolean v = bi.isVisible();
            ((CharacterIcon)bi).setNPC();
            bi.setVisibilityQuiet(v);
            // typeChanged is set only when converting from a player character, not when changing
            // an existing NPC's hostility.
            bi.typeChanged = true;
          }
          else if(toHostile && !fromPC) {
            Mapper.iconOverlay.removeIcon(bi);
            boolean v = bi.isVisible();
            ((CharacterIcon)bi).setNPC();
            bi.setVisibilityQuiet(v);
          }
          else if(!toHostile && fromPC) {
            ((CharacterIcon)bi).setNPCfriendly();
            bi.typeChanged = true;
          }
          else if(!toHostile && !fromPC) {
            ((CharacterIcon)bi).setNPCfriendly();
          }
        }
        else {
          // Conversion back to a character sets the flags directly and adds the icon to the
          // overlay, with hostility choosing public or hidden details.
          bi.type = T_Character;
          bi.removeWhenDead = false;
          if(toHostile) {
            bi.hostile = HT_Hostile;
            bi.showFullDesc = false;
            bi.publicSheet = false;
            bi.setShowCondition(false);
          }
          else {
            bi.hostile = HT_Friendly;
            bi.showFullDesc = true;
            bi.publicSheet = true;
            bi.setShowCondition(true);
          }
          Mapper.iconOverlay.addIcon(bi);
        }
        bi.updateIcon();
        if(r == null) r = computeRepaintArea(bi);
        else r = r.union(computeRepaintArea(bi));
      }
    }
    // One repaint of the combined area, skipped when nothing matched or this icon has no map.
    if(r != null && parentMap != null)
      parentMap.getMap().repaint(r);
  }

  /**
   * Reads the base data and then, for mutable map icons only, a presence flag followed by the
   * note. The order must match writeExternal exactly. A class lookup failure leaves the note null.
   */
  @Override
  public void readExternal(ObjectInput oi) throws IOException
  {
    super.readExternal(oi);
    if(!mutable || !isIcon) return;
    if(oi.readBoolean()) {
      try { specialNote = (String)oi.readObject(); } catch(ClassNotFoundException e) { specialNote = null; }
    }
  }

  @Override
  public void writeExternal(ObjectOutput oo) throws IOException
  {
    super.writeExternal(oo);
    if(!mutable || !isIcon) return;
    oo.writeBoolean(specialNote != null);
    if(specialNote != null) oo.writeObject(specialNote);
  }

  /**
   * Reads the same element buffer twice. The first pass takes only special-note and npc and skips
   * everything else; then the buffer is pushed again for super.readXML. setNPC defaults are
   * therefore applied before the base pass runs.
   */
  @Override
  public void readXML(XMLReadUtil xml) throws ParseException,Exception {
    String buf = xml.tokenValue();
    xml.pushXMLBuffer(buf);
    String token;
    while((token = xml.nextToken()) != null) {
      if(token.equals("special-note")) {
        specialNote = xml.tokenValue();
      }
      else if(token.equals("npc")) {
        setNPC();
      }
      else xml.tokenSkip();
    }
    // The validity check runs before popping, so a malformed element stops the read before the
    // base pass.
    if(!xml.isValid())
      throw new ParseException(xml.getErrorString());
    xml.popXMLBuffer();
    xml.pushXMLBuffer(buf);
    super.readXML(xml);
    xml.popXMLBuffer();
    // The tooltip and key listener are set up after both passes, so they reflect the loaded data.
    setTipText();
    icomp.addKeyListener(icomp);
  }

  /**
   * Writes a character block: the npc flag, then the special note, then the base data nested
   * inside the same block.
   */
  @Override
  public void writeXML(XMLUtil xml) throws IOException {
    xml.startBlock("character");
    xml.addTag("npc",type == T_NPC);
    xml.addTag("special-note",specialNote);
    if(!mutable) {
      super.writeXML(xml);
      xml.finishBlock();
      return;
    }
    super.writeXML(xml);
    xml.finishBlock();
  }
}
