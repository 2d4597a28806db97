/*
 * Keeps a bounded undo/redo history of map and icon edits and adds the matching Undo, Redo and, in
 * master mode, Cut, Copy and Paste items to a menu. Callers record a change through a public push
 * before applying it; push snapshots the affected objects' current state into an entry on the undo
 * stack and clears redo history. undoAction pops an entry from either stack, pushes a snapshot of
 * the present state onto the opposite stack, and then writes the saved state back, broadcasting it
 * through SendMsg for the types that do so, so the same code serves both undo and redo. The two
 * stacks are static and so shared by all instances, each is capped at MaxLevels entries, and
 * nothing is recorded when master mode is off.
 */
package com.raltaRen.Werks.util;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapArea;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.panels.MyEditPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.Stack;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Each instance owns the menu items it adds and the cut, copy and paste timestamps, while the
 * history it records into lives in the static stacks shared by every instance.
 */
public class Undo {
  /**
   * Master mode comes from the system property raltaRen.isMaster. It is read on every call, so any
   * change takes effect immediately.
   */
  private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }
  /**
   * push checks this first and returns, so a non-master session keeps no history at all.
   */
  private static boolean isPlayer() { return !isMaster(); }

  /**
   * Upper bound on entries per stack; push drops the oldest entry once a stack grows past it.
   */
  public static final int MaxLevels = 10;
  /**
   * Type codes run from 1 to 55 without gaps because each one is also the 1-based index of its
   * menu label in types; for example UT_ShowGrid is 44 and its label is types[43], "Show Grid".
   */
  public static final int UT_MoveIcons = 1;
  public static final int UT_IconVisibility = 2;
  public static final int UT_IconHidden = 3;
  public static final int UT_IconHeld = 4;
  public static final int UT_IconAnimate = 5;
  public static final int UT_IconLocked = 6;
  public static final int UT_IconHostile = 7;
  public static final int UT_IconShowDesc = 8;
  public static final int UT_IconShowCond = 9;
  public static final int UT_IconShowCS = 10;
  public static final int UT_IconAdjustHP = 11;
  public static final int UT_IconEdit = 12;
  public static final int UT_IconMarchingOrder = 13;
  public static final int UT_IconAddItem = 14;
  public static final int UT_IconDropItem = 15;
  public static final int UT_IconRename = 16;
  public static final int UT_IconEffects = 17;
  public static final int UT_IconRotation = 18;
  public static final int UT_IconOpacity = 19;
  public static final int UT_IconXP = 20;
  public static final int UT_IconDelete = 21;
  public static final int UT_IconCreate = 22;
  public static final int UT_AddTarget = 23;
  public static final int UT_RemoveTarget = 24;
  public static final int UT_CreateDrawnItem = 25;
  public static final int UT_DeleteDrawnItem = 26;
  public static final int UT_EditDrawnItem = 27;
  public static final int UT_CreateConeEffect = 28;
  public static final int UT_CreateCircularEffect = 29;
  public static final int UT_LockDrawnItem = 30;
  public static final int UT_ClearAllTargets = 31;
  public static final int UT_RevealArea = 32;
  public static final int UT_ConcealArea = 33;
  public static final int UT_MapEdit = 34;
  public static final int UT_MapRename = 35;
  public static final int UT_Remove = 36;
  public static final int UT_MapScale = 37;
  public static final int UT_MapDelete = 38;
  public static final int UT_RevealHiddenIcons = 39;
  public static final int UT_ObscureAllGM = 40;
  public static final int UT_ObscureAllClient = 41;
  public static final int UT_ShowObscurement = 42;
  public static final int UT_ShowClientObscurement = 43;
  public static final int UT_ShowGrid = 44;
  public static final int UT_RandomizeHP = 45;
  public static final int UT_MoveDrawnItem = 46;
  public static final int UT_IconLocation = 47;
  public static final int UT_IconPublicSheet = 48;
  public static final int UT_IconUserState = 49;
  public static final int UT_SetLeader = 50;
  public static final int UT_IconAltitude = 51;
  public static final int UT_IconFace = 52;
  public static final int UT_IconShowInTree = 53;
  public static final int UT_HideDeadIcons = 54;
  public static final int UT_IconBlurryState = 55;

  /**
   * Labels that follow "Undo " or "Redo " in the menu text, looked up as types[type-1]; a new type
   * code needs its label at the matching position here, or the menu shows the wrong text or the
   * lookup runs past the end.
   */
  private static String types[] = {
       "Move Icon(s)"                //  1
      ,"Icon Visibility"             //  2
      ,"Hide Icon(s)"                //  3
      ,"Icon Incapacitated"          //  4
      ,"Icon Animate"                //  5
      ,"Icon Locked"                 //  6
      ,"Icon Hostile"                //  7
      ,"Show Description"            //  8
      ,"Show Condition"              //  9
      ,"Show Character Sheet"        // 10
      ,"Adjust Hit Points"           // 11
      ,"Icon Edit"                   // 12
      ,"Marching Order"              // 13
      ,"Pickup Item"                 // 14
      ,"Drop Item"                   // 15
      ,"Icon Rename"                 // 16
      ,"Icon Effects"                // 17
      ,"Rotation"                    // 18
      ,"Opacity"                     // 19
      ,"Add Experience"              // 20
      ,"Delete Icon"                 // 21
      ,"Create Icon"                 // 22
      ,"Add Target"                  // 23
      ,"Remove Target"               // 24
      ,"Create Drawn Item"           // 25
      ,"Delete Drawn Item"           // 26
      ,"Edit Drawn Item"             // 27
      ,"Create Cone Effect"          // 28
      ,"Create Circular Effect"      // 29
      ,"Lock Drawn Item"             // 30
      ,"Clear All Targets"           // 31
      ,"Reveal Area"                 // 32
      ,"Conceal Area"                // 33
      ,"Map Edit"                    // 34
      ,"Map Rename"                  // 35
      ,"Remove Icon(s)"              // 36
      ,"Map Scale"                   // 37
      ,"Map Delete"                  // 38
      ,"Reveal Hidden Icons"         // 39
      ,"Conceal All (GM)"            // 40
      ,"Conceal All (Player)"        // 41
      ,"Show Obscurement"            // 42
      ,"Show Player Obscurement"     // 43
      ,"Show Grid"                   // 44
      ,"Randomize Hit Points"        // 45
      ,"Move Drawn Item"             // 46
      ,"Icon Location"               // 47
      ,"Public character sheet"      // 48
      ,"Icon User State"             // 49
      ,"Set Leader"                  // 50
      ,"Altitude"                    // 51
      ,"Face"                        // 52
      ,"Show In Tree"                // 53
      ,"Hide dead Icons"             // 54
      ,"Icon Blurry State"           // 55
  };

  /**
   * Entries are Object arrays with the boxed type code at index 0 and type-specific data after it;
   * because Stack is a Vector, index 0 of the stack is the oldest entry, which is what the
   * MaxLevels trim in push removes.
   */
  private static Stack undoStack = new Stack();
  /**
   * Receives the inverse of each undone entry; a new action recorded through the public push
   * methods empties it.
   */
  private static Stack redoStack = new Stack();

  /**
   * cutItem, copyItem and pasteItem are created only when master mode is on while the constructor
   * runs; the undo and redo items always exist.
   */
  private JMenuItem undoItem,redoItem,cutItem,copyItem,pasteItem;

  /**
   * Time of the last accepted cut, copy and paste; a request within 500 ms of it is dropped
   * without updating the time, so with an accepted cut at 1000 ms, one at 1300 ms is ignored and
   * one at 1600 ms goes through.
   */
  private long cutWhen = 0;
  private long copyWhen = 0;
  private long pasteWhen = 0;

  protected void finalize() throws Throwable {
    cutItem = null;
    copyItem = null;
    pasteItem = null;
    undoItem = null;
    redoItem = null;
    super.finalize();
  }

  /**
   * Adds Undo and Redo, each disabled until an entry exists, then a separator, and in master mode
   * Cut, Copy, Paste and a second separator. Each accelerator pairs a letter with the platform's
   * menu shortcut modifier and fires on key release, since the last argument to getKeyStroke is
   * true.
   */
  public Undo(JMenu menu) {
    undoItem = menu.add(new JMenuItem("Nothing To Undo"));
    undoItem.setAccelerator(KeyStroke.getKeyStroke (
                                     KeyEvent.VK_Z
                                   , Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                                   , true));
    undoItem.setEnabled(false);
    undoItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Focus is read when the item fires: if a TextField, a JTextComponent or a MyEditPane owns
        // it, the shortcut is left to that component and the map history is not touched.
        Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(e.getSource() == undoItem && !(focus instanceof MyEditPane) && !(focus instanceof TextField)
                                     && !(focus instanceof JTextComponent)) {
          // Undo pops from undoStack, and undoAction pushes the inverse entry onto redoStack.
          undoAction(undoStack);
        }
      }
    });
    redoItem = menu.add(new JMenuItem("Nothing to Redo"));
    redoItem.setAccelerator(KeyStroke.getKeyStroke (
                                     KeyEvent.VK_Y
                                   , Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                                   , true));
    redoItem.setEnabled(false);
    undoItem.setEnabled(false);
    redoItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(e.getSource() == redoItem && !(focus instanceof MyEditPane) && !(focus instanceof TextField)
                                     && !(focus instanceof JTextComponent)) {
          // Redo reuses undoAction with redoStack, which pushes the inverse entry back onto
          // undoStack.
          undoAction(redoStack);
        }
      }
    });
    menu.add(new MyMenuSeparator());
    // Master mode is sampled once here, so switching it later neither adds nor removes these
    // items.
    if(isMaster()) {
      cutItem = menu.add(new JMenuItem("Cut"));
      cutItem.setAccelerator(KeyStroke.getKeyStroke (
                                       KeyEvent.VK_X
                                     , Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                                     , true));
      cutItem.setEnabled(false);
      cutItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
          if(e.getSource() == cutItem && !(focus instanceof MyEditPane) && !(focus instanceof TextField)
                                      && !(focus instanceof JTextComponent)) {
            long when = System.currentTimeMillis();  // ignore repeats within 500 ms
            if((when - cutWhen) < 500) return;
            cutWhen = when;
            TopLevel.getInstance().cutAction(null, null);
          }
        }
      });
      copyItem = menu.add(new JMenuItem("Copy"));
      copyItem.setAccelerator(KeyStroke.getKeyStroke (
                                       KeyEvent.VK_C
                                     , Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                                     , true));
      copyItem.setEnabled(false);
      copyItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
          if(e.getSource() == copyItem && !(focus instanceof MyEditPane) && !(focus instanceof TextField)
                                       && !(focus instanceof JTextComponent)) {
            long when = System.currentTimeMillis();  // ignore repeats within 500 ms
            if((when - copyWhen) < 500) return;
            copyWhen = when;
            TopLevel.getInstance().copyAction(null, null);
          }
        }
      });
      pasteItem = menu.add(new JMenuItem("Paste"));
      pasteItem.setAccelerator(KeyStroke.getKeyStroke (
                                       KeyEvent.VK_V
                                     , Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
                                     , true));
      pasteItem.setEnabled(false);
      pasteItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
          if(e.getSource() == pasteItem && !(focus instanceof MyEditPane) && !(focus instanceof TextField)
                                        && !(focus instanceof JTextComponent)) {
            long when = System.currentTimeMillis();  // ignore repeats within 500 ms
            if((when - pasteWhen) < 500) return;
            pasteWhen = when;
            TopLevel.getInstance().pasteAction(null, true, null);
          }
        }
      });
      menu.add(new MyMenuSeparator());
    }
  }

  /**
   * These three work on items that exist only when the constructor ran in master mode, so they are
   * for callers running in master mode.
   */
  public void enableCut(boolean b) { cutItem.setEnabled(b); }
  public void enableCopy(boolean b) { copyItem.setEnabled(b); }
  public void enablePaste(boolean b) { pasteItem.setEnabled(b); }

  /**
   * Pops the top entry of stack, which must not be empty since Stack.pop throws
   * EmptyStackException on an empty stack. It then snapshots the present state of the same objects
   * onto the opposite stack with doClear false, so that history survives, and applies the saved
   * state. Because every entry stores the state to restore, one method handles both directions.
   */
  private void undoAction(Stack stack) {
    Object o[] = (Object [])stack.pop();
    int type = (Integer)o[0];
    TopLevel tl = TopLevel.getInstance();
    Stack ostack;
    // ostack receives the inverse entry: it is the redo history while undoing and the undo history
    // while redoing.
    if(stack == undoStack) ostack = redoStack;
    else ostack = undoStack;
    switch (type) {
      case UT_MoveIcons:
      {
        // Each saved element is {icon, map location}. The first loop keeps those pairs in oa2 and
        // replaces oa's elements with the bare icons, the form push expects, so the pushed entry
        // holds each icon's location before it is moved back.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        MapDisplay md = null;
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          oa2[i] = oa3;
          oa[i] = bi;
        }
        push(ostack, false, type, oa);  // Don't clear redo stack here...
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          Point2D p = (Point2D)oa3[1];
          // Each icon's map location is restored, its screen position is recomputed from it and
          // the move is broadcast; md ends as the last icon's map, the only one repainted
          // afterwards.
          md = bi.getParentMap();
          bi.clearPhantoms();
          bi.setMapLocation(p);
          bi.setLocation(bi.getScreenLocation());
          SendMsg.moveItem(null, bi);
        }
        if(md != null && md.isCurrent()) md.repaint(md.getViewRect());
      }
      break;
      case UT_IconVisibility:
      {
        // Same pattern as the move case with {icon, Boolean visible} pairs: oa becomes bare icons
        // for push, which records each icon's current visibility, and the saved flags are then
        // applied from oa2.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            boolean b = (Boolean)oa3[1];
            bi.setVisible(b);
          }
        }
      }
      break;
      case UT_IconHidden:
      {
        // Same pairing as the visibility case, restoring the hidden flag.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            boolean b = (Boolean)oa3[1];
            bi.setHidden(b);
          }
        }
      }
      break;
      case UT_IconHeld:
      {
        // Same pairing again, restoring the held flag.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            boolean b = (Boolean)oa3[1];
            bi.setHeld(b);
          }
        }
      }
      break;
      case UT_IconLocked:
      {
        // Only T_Item icons take part, matching the filter push uses when recording, and the flag
        // is written straight to the locked field.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() == BaseIcon.T_Item) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() == BaseIcon.T_Item) {
            boolean b = (Boolean)oa3[1];
            bi.locked = b;
          }
        }
      }
      break;
      case UT_IconHostile:
      {
        // Non-item icons only; the saved value is the Integer from getHostility, restored with
        // setHostile.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) {
            int j = (Integer)oa3[1];
            bi.setHostile(j);
          }
        }
      }
      break;
      case UT_IconShowDesc:
      {
        // Non-item icons only, as in push; the saved flag is restored with setFullDesc.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) {
            boolean b = (Boolean)oa3[1];
            bi.setFullDesc(b);
          }
        }
      }
      break;
      case UT_IconShowCond:
      {
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) {
            boolean b = (Boolean)oa3[1];
            bi.setShowCondition(b);
          }
        }
      }
      break;
      case UT_IconShowCS:
      {
        // Only icons whose sheet is not being edited are handed to push, and added records whether
        // any qualified; with none, nothing is pushed and the opposite stack keeps its previous
        // top.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        boolean added = false;
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.isIcon()) {
            if(!bi.editingCharSheet()) {
              oa[i] = bi;
              added = true;
            }
          }
        }
        if(added) push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.isIcon()) {
            boolean b = (Boolean)oa3[1];
            // The sheet changes only when the saved flag differs from the current one: a saved
            // false with the sheet shown clears the flag and removes the sheet, and a saved true
            // with it hidden adds the panel and refreshes the tip text.
            if(bi.displayCharSheet() != b) {
              bi.setDisplayCharSheet(b);
              if(bi.displayCharSheet()) { bi.addSheetPanel(); bi.setTipText(); }
              else bi.removeCharSheet();
            }
          }
        }
      }
      break;
      case UT_IconAdjustHP:
      {
        // Saved values are the Integer arrays returned by getCurHP; recording accepts any isIcon
        // icon, but restoring is limited to playable icons, which are repainted after setCurHP.
        Object[] oa = (Object[])o[1];
        Object[] oa3;
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.isIcon()) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.isPlayableIcon()) {
            Integer[] oi = (Integer[])oa3[1];
            bi.setCurHP(oi);
            bi.repaint();
          }
        }
      }
      break;
      case UT_IconMarchingOrder:
      {
        // Single-icon entry {type, icon, order}; push reads the icon's present order before the
        // saved one is set back.
        int mo = (Integer)o[2];
        BaseIcon bi = (BaseIcon)o[1];
        push(ostack, false, type, bi);
        bi.setMarchingOrder(mo);
      }
      break;
      case UT_IconRename:
      {
        // push records the current name before setName runs, and for a party icon renameParty
        // receives that current name as the old one, so it must run before setName.
        String name = (String)o[2];
        BaseIcon bi = (BaseIcon)o[1];
        push(ostack, false, type, bi);
	  if(bi.getType() == BaseIcon.T_Party)
	    tl.renameParty(bi.currentName(), name);
        bi.setName(name);
        // Except for maps, updateIcon runs on the icon and then on each ancestor reached through
        // parentIcon until that is null.
        if(bi.getType() != BaseIcon.T_Map) while(bi != null) { bi.updateIcon(); bi = bi.parentIcon; }
      }
      break;
      case UT_IconRotation:
      {
        Object[] oa =(Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            int r = (Integer)oa3[1];
            bi.setRotation(r, true);
          }
        }
      }
      break;
      case UT_IconOpacity:
      {
        // Unlike the other per-icon cases, push takes opacity as {icons, values} and pairs them
        // itself, so this builds the icon array and a parallel array of current opacities in which
        // index i of both refers to the same icon.
        Object[] ba;
        Object[] oa = (Object[]) o[1];
        Object[] oa2 = new Object[oa.length];
        Object[] oa3 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          ba = (Object[])oa[i];
          oa2[i] = ba;
          BaseIcon bi = (BaseIcon)ba[0];
          oa[i] = bi;
          oa3[i] = new Integer(bi.getOpacity());
        }
        push(ostack, false, type, new Object[] { oa, oa3 });
        for(int i = 0; i < oa2.length; ++i) {
          ba = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)ba[0];
          int r = (Integer)ba[1];
          bi.setOpacity(r, true);
        }
      }
      break;
      case UT_AddTarget:
      case UT_RemoveTarget:
      {
        // Elements are {targeting icon, target icon}. The array goes to the opposite stack
        // unchanged, and both types in both directions make the same addTarget call.
        Object[] oa = (Object[])o[1];
        push(ostack, false, type, oa);
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          BaseIcon tbi = (BaseIcon)oa3[0];
          BaseIcon bi = (BaseIcon)oa3[1];
          tbi.addTarget(bi, false);
        }
      }
      break;
      case UT_CreateDrawnItem:
      case UT_CreateConeEffect:
      case UT_CreateCircularEffect:
      {
        // Entry is {map display, drawn item}. An entry from undoStack removes the item, and one
        // from redoStack adds it back to the map and broadcasts it; the same pair is pushed either
        // way, so the next pop does the opposite.
        MapDisplay md = (MapDisplay)o[1];
        DrawnItem di = (DrawnItem)o[2];
        push(ostack, false, type, new Object[]{md, di});
        if(stack == undoStack) di.removeDrawnItem(false);
        else { md.getMap().addDrawnItem(di); SendMsg.drawnItem(md, null, di); }
      }
      break;
      case UT_EditDrawnItem:
      {
        MapDisplay md = (MapDisplay)o[1];
        DrawnItem odi = (DrawnItem)o[2];
        DrawnItem ndi = (DrawnItem)o[3];
        // Entry is {display, old item, new item}. Pushing the two items swapped means the next pop
        // removes whatever is now shown and restores the other: undo removes the new item and adds
        // the old, then redo removes the old and adds the new.
        push(ostack, false, type, new Object[]{md, ndi, odi});
        ndi.removeDrawnItem(false);
        md.getMap().addDrawnItem(odi);
        SendMsg.drawnItem(md, ndi, odi);
      }
      break;
      case UT_MoveDrawnItem:
      {
        MapDisplay md = (MapDisplay)o[1];
        DrawnItem sdi = (DrawnItem)o[2];
        DrawnItem edi = (DrawnItem)o[3];
        // swap the geometry of the start and end items
        DrawnItem tdi = new DrawnItem(sdi);
        // tdi has to be copied before sdi is overwritten, or edi would get its own geometry back.
        // After the swap, edi, the item placed on the map, carries the saved geometry and sdi
        // holds the geometry edi had, ready for the reverse swap.
        sdi.copyGeometry(edi);
        edi.removeDrawnItem(false);
        edi.copyGeometry(tdi);
        push(ostack, false, type, new Object[]{md, sdi, edi});
        md.getMap().addDrawnItem(edi);
        SendMsg.drawnItem(md, null, edi);
      }
      break;
      case UT_LockDrawnItem:
      {
        DrawnItem di = (DrawnItem)o[1];
        boolean lb = (Boolean)o[2];
        // The pushed entry holds the lock state read before setLocked changes it.
        push(ostack, false, type, new Object[]{di, di.isLocked()});
        di.setLocked(lb);
      }
      break;
      case UT_ClearAllTargets:
      {
        // Elements are {icon, array of its former targets}; each target is added back with
        // addTarget, and the same array is pushed to the opposite stack.
        Object[] oa =(Object[])o[1];
        push(ostack, false, type, oa);
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          Object[] oa4 = (Object[])oa3[1];
          for(int j = 0; j < oa4.length; ++j) bi.addTarget((BaseIcon)oa4[j], false);
        }
      }
      break;
      case UT_RevealArea:
      case UT_ConcealArea:
      case UT_ObscureAllGM:
      {
        // Entry is {display, hidden area}. The current hidden area is captured before
        // setHiddenArea replaces it, and the new one is broadcast; the false flag here contrasts
        // with true in the client-area case.
        MapDisplay md = (MapDisplay)o[1];
        MapArea ma = (MapArea)o[2];
        push(ostack, false, type, new Object[]{md, md.getMap().getHiddenArea()});
        md.getMap().setHiddenArea(ma);
        SendMsg.area(ma, false);
      }
      break;
      case UT_ObscureAllClient:
      {
        // Same as the area cases but for the client hidden area, with the broadcast flag set to
        // true.
        MapDisplay md = (MapDisplay)o[1];
        MapArea ma = (MapArea)o[2];
        o[2] = md.getMap().getClientHiddenArea();
        push(ostack, false, type, new Object[]{md, md.getMap().getClientHiddenArea()});
        md.getMap().setClientHiddenArea(ma);
        SendMsg.area(ma, true);
      }
      break;
      // push builds no entry for these types, so none of them come from push; if one is popped it
      // is dropped, with nothing pushed and nothing changed.
      case UT_MapEdit:
        break;
      case UT_MapRename:
        break;
      case UT_Remove:
      case UT_IconLocation:
      {
        // Each element is {icon, Point, target display, origin display or another value, tree
        // parent, child index}, and null elements or null icons are skipped. The first loop builds
        // the inverse from the current location, the two display slots exchanged, and the icon's
        // present tree parent and index, so applying it moves the icon back.
        Object[] oa =(Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        MapDisplay md = null;
        MapDisplay omd = null;
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          if(oa3 == null || oa3[0] == null) continue;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            Point p = (Point)oa3[1];
            md = (MapDisplay)oa3[2];
            if(oa3[3] instanceof MapDisplay) omd = (MapDisplay)oa3[3];
            else omd = null;
            BaseIcon rn = (BaseIcon)oa3[4];
            int idx = (Integer)oa3[5];
            oa2[i] = new Object[]{bi,bi.getLocation(),omd!=null?omd:oa3[3],md,bi.getParent(),new Integer(bi.getParent().getIndex(bi))};
          }
        }
        push(ostack, false, type, oa2);
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          if(oa3 == null || oa3[0] == null) continue;
          BaseIcon bi = (BaseIcon)oa3[0];
          Point p = (Point)oa3[1];
          md = (MapDisplay)oa3[2];
          if(oa3[3] instanceof MapDisplay) omd = (MapDisplay)oa3[3];
          else omd = null;
          BaseIcon rn = (BaseIcon)oa3[4];
          int idx = (Integer)oa3[5];
          // The same display on both sides means a move within one map. Otherwise the icon leaves
          // omd and is added to md at p, and either side may be missing; an origin value that is
          // not a display, for instance, only adds the icon to md.
          if(omd != null && omd == md) {
            bi.setMapLocation(p);
            bi.setLocation(bi.getScreenLocation());
          } else {
            if(omd != null) omd.removeIcon(bi, md != null, omd == md);
            if(md != null) md.AddCharacter(bi, p, omd != null, false);
          }
          // The tree node is detached and reinserted under rn at idx, restoring its place in the
          // tree model whether or not its parent changed.
          tl.getTreeModel().removeNodeFromParent(bi);
          tl.getTreeModel().insertNodeInto(bi, rn, idx);
        }
        // Only the display of the last processed element is repainted, with the target preferred
        // over the origin.
        if(md != null && md.isCurrent()) md.repaint(md.getViewRect());
        else if(omd != null && omd.isCurrent()) omd.repaint(omd.getViewRect());
      }
      break;
      case UT_IconDropItem:
        break;
      case UT_IconPublicSheet:
      {
        // Non-item icons only; the saved flag comes from sheetIsPublic and is restored with
        // setPublicSheet.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null && bi.getType() != BaseIcon.T_Item) {
            boolean b = (Boolean)oa3[1];
            bi.setPublicSheet(b);
          }
        }
      }
      break;
      case UT_SetLeader:
      {
        // Elements are {follower, leader}, and each is a toggle: if bi is already tbi's leader the
        // leader is cleared, otherwise bi is set. Pushing the unchanged array lets the next pop
        // flip it back.
        Object[] oa = (Object[]) o[1];
        push(ostack, false, type, oa);
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          BaseIcon tbi = (BaseIcon)oa3[0];
          BaseIcon bi = (BaseIcon)oa3[1];
          boolean leader = bi.equals(tbi.getLeader());
          tbi.setLeader(leader ? null : bi);
        }
      }
      break;
      case UT_IconUserState:
      {
        // Boolean user state per icon, using the same pairing as the other per-icon cases.
        Object[] oa = (Object[]) o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            boolean b = (Boolean)oa3[1];
            bi.setUserState(b);
          }
        }
      }
      break;
      case UT_IconAnimate:
        break;
      case UT_IconAltitude:
      {
        // Integer altitude per icon, paired and restored the same way.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            int alt = (Integer)oa3[1];
            bi.setAltitude(alt);
          }
        }
      }
      break;
      case UT_IconFace:
      {
        // Integer face per icon from getFace, restored with the second argument true.
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            int ia = (Integer)oa3[1];
            bi.setFace(ia, true);
          }
        }
      }
      break;
      case UT_IconShowInTree:
      {
        Object[] oa = (Object[])o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            boolean b = (Boolean)oa3[1];
            // && binds tighter than ||, so the icon is skipped when it is null, immutable or
            // hidden, or when it is neither T_Item nor T_NPC; push only checks mutability and the
            // hidden state when recording.
            if(bi == null || !bi.isMutable() || bi.isHidden() || bi.getType() != BaseIcon.T_Item &&
                                                                 bi.getType() != BaseIcon.T_NPC) continue;
            bi.setShowInTree(b);
          }
        }
      }
      break;
      case UT_MapScale:
      {
        // Entry is {display, screen units, map units}. The old map units are read before
        // setMapUnits so that resetIconLocations receives both the old and the new units.
        MapDisplay md = (MapDisplay)o[1];
        Double su = (Double)o[2];
        Double mu = (Double)o[3];
        double oldMU = md.getMap().getMapUnits();
        push(ostack, false, type, new Object[]{md, new Double(md.getMap().getScreenUnits()), new Double(oldMU)});
        md.getMap().setMapUnits(su.doubleValue(), mu.doubleValue());
        md.resetIconLocations(oldMU, mu);
      }
      break;
      case UT_MapDelete:
        break;
      case UT_RevealHiddenIcons:
      case UT_HideDeadIcons:
      {
        // The saved data is just the icon array, and each icon's hidden flag is flipped. It is
        // wrapped in a one-element array because push stores oa[0], so the opposite entry holds
        // the same icons and the next pop flips them back.
        Object[] oa = (Object[]) o[1];
        push(ostack, false, type, new Object[]{ oa });
        for(int i = 0; i < oa.length; ++i) {
          BaseIcon bi = (BaseIcon)oa[i];
          bi.setHidden(!bi.isHidden());
        }
      }
      break;
      case UT_ShowObscurement:
      {
        MapDisplay md = (MapDisplay)o[1];
        boolean ob = (Boolean)o[2];
        boolean cob = (Boolean)o[3];
        // The current GM and client obscurement flags are pushed before both are set; the
        // broadcast also carries the map's fog-of-war setting, and the two property changes are
        // fired on the Mapper instance.
        push(ostack, false, type, new Object[]{ md
                                                   , new Boolean(md.getMap().getObscurementOn())
                                                   , new Boolean(md.getMap().getClientObscurementOn()) });
        md.getMap().setObscure(ob);
        md.getMap().setClientObscure(cob);
        SendMsg.obscureOn(md, ob, cob, md.getMap().fogOfWar());
        Mapper.getInstance().firePropertyChange("MapObscure");
        Mapper.getInstance().firePropertyChange("PropChanged");
      }
      break;
      case UT_ShowClientObscurement:
      {
        MapDisplay md = (MapDisplay)o[1];
        boolean cob = (Boolean)o[2];
        // Only the client flag is saved and restored; the broadcast pairs it with the map's
        // current GM flag.
        push(ostack, false, type, new Object[]{ md, new Boolean(md.getMap().getClientObscurementOn()) });
        md.getMap().setClientObscure(cob);
        SendMsg.obscureOn(md, md.getMap().getObscurementOn(), cob, md.getMap().fogOfWar());
        Mapper.getInstance().firePropertyChange("MapObscure");
        Mapper.getInstance().firePropertyChange("PropChanged");
      }
      break;
      case UT_ShowGrid:
      {
        MapDisplay md = (MapDisplay)o[1];
        boolean gb = (Boolean)o[2];
        // Pushes the current grid flag, then sets and broadcasts the saved one.
        push(ostack, false, type, new Object[]{ md, new Boolean(md.getMap().getGridOn()) });
        md.getMap().setGridOn(gb);
        SendMsg.gridOn(md, gb);
      }
      break;
      case UT_RandomizeHP:
      {
        Object[] oa = (Object[]) o[1];
        // The opposite entry pairs each icon with its present getMaxHP value; the saved Integer
        // array is then unboxed element by element into the int array that randomizeHP takes.
        Object[] oa5 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          oa5[i] = new Object[]{ bi, bi.getMaxHP() };
        }
        push(ostack, false, type, oa5);
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          Integer[] nhp = (Integer[])oa3[1];
          int[] ohp = new int[nhp.length];
          BaseIcon bi = (BaseIcon)oa3[0];
          for(int j = 0; j < nhp.length; ++j) ohp[j] = nhp[j];
          bi.randomizeHP(ohp);
        }
      }
      break;
      case UT_IconXP:
        break;
      case UT_IconCreate:
        break;
      case UT_IconDelete:
        break;
      case UT_IconBlurryState:
      {
        // Boolean blurry state per icon, using the same pairing as the other per-icon cases.
        Object[] oa = (Object[]) o[1];
        Object[] oa2 = new Object[oa.length];
        for(int i = 0; i < oa.length; ++i) {
          Object[] oa3 = (Object[])oa[i];
          oa2[i] = oa3;
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) oa[i] = bi;
        }
        push(ostack, false, type, oa);
        for(int i = 0; i < oa2.length; ++i) {
          Object[] oa3 = (Object[])oa2[i];
          BaseIcon bi = (BaseIcon)oa3[0];
          if(bi != null) {
            boolean b = (Boolean)oa3[1];
            bi.setBlurryState(b);
          }
        }
      }
      break;
      case UT_IconEdit:
        break;
      case UT_IconEffects:
        break;
      default:
        break;
    }
    String label;
    boolean isUndo = true;
    // Refreshes the label of the stack just popped: an empty stack gives "Nothing to Undo" or
    // "Nothing to Redo" and disables the item, otherwise the label names the new top, so a top of
    // type 44 after an undo reads "Undo Show Grid". The opposite label was already set when push
    // added the inverse entry.
    if(stack == undoStack) label = "Undo";
    else { label = "Redo"; isUndo = false; }
    if(stack.empty()) tl.setUndoText(isUndo, "Nothing to " + label, false);
    else {
      o = (Object [])stack.peek();
      tl.setUndoText(isUndo, label + " " + types[(Integer)o[0]-1], true);
    }
  }

  /**
   * Empties both stacks; since they are shared, the history of every Undo instance is lost, while
   * only this instance's items are reset.
   */
  public void purge() {
    undoStack.clear();
    undoItem.setText("Nothing to Undo");
    undoItem.setEnabled(false);
    redoPurge();
  }

  /**
   * Also called by push whenever a new action is recorded with doClear set.
   */
  public void redoPurge() {
    redoStack.clear();
    redoItem.setText("Nothing to Redo");
    redoItem.setEnabled(false);
  }

  /**
   * Public entry points for recording a new action. They must be called before the change is
   * applied, since push reads the current state for most types, and they clear redo history; for
   * UT_IconOpacity the caller passes {icons, original values} instead.
   */
  public void push(int type, Object[] o) { push(undoStack, true, type, o); }
  /**
   * Used by the single-icon types, marching order and rename.
   */
  public void push(int type, BaseIcon bi) { push(undoStack, true, type, bi); }

  /**
   * Sets the text and enabled state of the undo item when is_undo is true, otherwise of the redo
   * item.
   */
  public void setUndoText(boolean is_undo, String text, boolean enable) {
    JMenuItem mi;
    if(is_undo) mi = undoItem;
    else mi = redoItem;
    mi.setText(text);
    mi.setEnabled(enable);
  }

  /**
   * Builds an entry for type from obj and pushes it onto stack. obj is a BaseIcon for the
   * marching-order and rename types and an Object array for the rest; oa3 is a fresh array of the
   * same length for the snapshot pairs, and its slots stay null for icons a case filters out.
   */
  public void push(Stack stack, boolean doClear, int type, Object obj) {
    if(isPlayer()) return;
    BaseIcon bi = null;
    Object[] entry = null;
    Object[] oa = null, oa3 = null;
    TopLevel tl = TopLevel.getInstance();
    // PropChanged fires on every master-mode call, even one that ends up recording nothing.
    Mapper.getInstance().firePropertyChange("PropChanged");
    if(obj instanceof BaseIcon) bi = (BaseIcon) obj;
    else if(obj instanceof Object[]) { oa = (Object[])obj; oa3 = new Object[oa.length]; }
    switch (type) {
    case UT_MoveIcons:
    {
      BaseIcon nbi;
      for(int i = 0; i < oa.length; ++i) {
        nbi = (BaseIcon)oa[i];
        Point2D pp = nbi.getMapLocation();
        // A new Point2D.Double is stored, so the entry does not share the object returned by
        // getMapLocation.
        oa3[i] = new Object[]{ nbi, new Point2D.Double(pp.getX(), pp.getY()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
    } break;
    case UT_IconVisibility:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, new Boolean (bi.isVisible()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconHidden:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, new Boolean(bi.isHidden()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconHeld:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, new Boolean(bi.isHeld()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconLocked:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        // The type filters in these cases match the ones undoAction applies when it restores.
        if(bi != null && bi.getType() == BaseIcon.T_Item)
          oa3[i] = new Object[]{ bi, new Boolean(bi.locked) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconHostile:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null && bi.getType() != BaseIcon.T_Item)
          oa3[i] = new Object[]{ bi, new Integer(bi.getHostility()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconShowDesc:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null && bi.getType() != BaseIcon.T_Item)
          oa3[i] = new Object[]{ bi, new Boolean(bi.showFullDesc()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconShowCond:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null && bi.getType() != BaseIcon.T_Item)
          oa3[i] = new Object[]{ bi, new Boolean(bi.showCondition()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconShowCS:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null && bi.isIcon()) oa3[i] = new Object[]{ bi, new Boolean(bi.displayCharSheet()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconAdjustHP:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null && bi.isIcon()) oa3[i] = new Object[]{ bi, bi.getCurHP() };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconMarchingOrder:
      entry = new Object[]{ new Integer(type), bi, new Integer(bi.getMarchingOrder()) };
      break;
    case UT_IconRename:
      entry = new Object[]{ new Integer(type), bi, bi.currentName() };
      break;
    case UT_IconRotation:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, new Integer(bi.getRotation()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconOpacity:
    {
      // Callers pass {icons, original opacities} with matching indices, and each pair takes its
      // value from the second array rather than from the icon.
      Object[] oa5 = (Object[]) oa[1];
      oa = (Object[]) oa[0];
      oa3 = new Object[oa.length];
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        oa3[i] = new Object[]{ bi, oa5[i] }; // Icon, original Opacity
      }
      entry = new Object[]{ new Integer(type), oa3 };
    } break;
    // These types take ready-made tuples from the caller and store the array itself without
    // copying; their element layouts are the ones undoAction unpacks.
    case UT_AddTarget:
    case UT_RemoveTarget:
    case UT_ClearAllTargets:
    case UT_Remove:
    case UT_RandomizeHP:
    case UT_IconLocation:
    case UT_SetLeader:
      entry = new Object[]{ new Integer(type), oa };
      break;
    case UT_CreateDrawnItem:
    case UT_CreateConeEffect:
    case UT_CreateCircularEffect:
      entry = new Object[]{ new Integer(type), oa[0], oa[1] };
      break;
    case UT_EditDrawnItem:
    case UT_MoveDrawnItem:
      entry = new Object[]{ new Integer(type), oa[0], oa[1], oa[2] };
      break;
    case UT_LockDrawnItem:
      entry = new Object[]{ new Integer(type), oa[0], oa[1] };
      break;
    case UT_ObscureAllGM:
    case UT_ObscureAllClient:
    case UT_RevealArea:
    case UT_ConcealArea:
      // The area is stored as a new MapArea built from the given one, or as null when there is
      // none.
      if(oa[1] != null)
        entry = new Object[]{ new Integer(type), oa[0], new MapArea((MapArea)oa[1]) };
      else entry = new Object[]{ new Integer(type), oa[0], null };
      break;
    case UT_MapScale:
      // The caller supplies the screen and map units to restore; none are read from the map here.
      entry = new Object[]{ new Integer(type), oa[0], oa[1], oa[2] };
      break;
    case UT_RevealHiddenIcons:
    case UT_HideDeadIcons:
    {
      entry = new Object[]{ new Integer(type), oa[0] };
    break;
    }
    case UT_ShowClientObscurement:
      entry = new Object[]{ new Integer(type), oa[0], oa[1] };
      break;
    case UT_ShowObscurement:
      entry = new Object[]{ new Integer(type), oa[0], oa[1], oa[2] };
      break;
    case UT_ShowGrid:
      entry = new Object[]{ new Integer(type), oa[0], oa[1] };
      break;
    case UT_IconPublicSheet:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null && bi.getType() != BaseIcon.T_Item)
          oa3[i] = new Object[]{ bi, new Boolean(bi.sheetIsPublic()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconUserState:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, new Boolean(bi.isUserState()) };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconAltitude:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, bi.getAltitude() };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconFace:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, bi.getFace() };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconShowInTree:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        // Only mutable, non-hidden icons are recorded; undoAction additionally requires T_Item or
        // T_NPC.
        if(bi != null && bi.isMutable() && !bi.isHidden()) oa3[i] = new Object[]{ bi, bi.showInTree() };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    case UT_IconBlurryState:
      for(int i = 0; i < oa.length; ++i) {
        bi = (BaseIcon)oa[i];
        if(bi != null) oa3[i] = new Object[]{ bi, bi.isBlurryState() };
      }
      entry = new Object[]{ new Integer(type), oa3 };
      break;
    default: break;
    }
    // entry stays null for types without a case here, such as UT_MapEdit, which leaves both stacks
    // and both labels unchanged.
    if(entry != null) {
      String label;
      boolean isUndo = true;
      // doClear is true only through the public push methods, so a fresh action drops redo history
      // while the pushes made by undoAction keep it.
      if(stack == undoStack) { label = "Undo "; if(doClear) redoPurge(); }
      else { isUndo = false; label = "Redo "; }
      tl.setUndoText(isUndo, label + types[type-1], true);
      stack.push(entry);
      // Keeps at most MaxLevels entries: the eleventh push makes the size 11, and remove(0) drops
      // the oldest entry at the bottom of the stack, leaving 10.
      if(stack.size() > MaxLevels) stack.remove(0);
    }
  }
}
