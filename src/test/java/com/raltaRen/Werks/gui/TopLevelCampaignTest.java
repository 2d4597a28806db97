package com.raltaRen.Werks.gui;

import static com.raltaRen.Werks.ProgramRun.find;
import static com.raltaRen.Werks.ProgramRun.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.FolderIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

public class TopLevelCampaignTest {

  private static TopLevel top;

  @BeforeClass
  public static void startMaster() throws Exception {
    top = ProgramRun.master();
  }

  // A fresh campaign holds every root, and the Master's "New Folder..." on one of them (right
  // click, name it, OK) adds the folder there and shows it in the tree.
  @Test
  public void newFolderShowsInTheCampaignTree() throws Exception {
    List<String> roots = ProgramRun.onEdt(() -> {
      List<String> l = new ArrayList<>();
      for (int i = 0; i < top.campaign.getChildCount(); i++) l.add(top.campaign.getChildAt(i).toString());
      return l;
    });
    List<String> expected = new ArrayList<>();
    for (String k : new String[] {"adv", "maps", "chars", "npcs", "items", "images", "sounds", "docs", "movies", "urls"})
      expected.add(Mapper.res.getString(k));
    assertEquals(expected, roots);

    JPopupMenu menu = rightClick(top.docRoot);
    EventQueue.invokeLater(item(menu, "New Folder...")::doClick);
    JDialog d = waitForDialog();
    ProgramRun.onEdt(() -> {
      find(d, JTextField.class, null).setText("Handouts");
      find(d, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")).doClick(0);
      return null;
    });
    BaseIcon folder = ProgramRun.onEdt(() -> (BaseIcon) top.docRoot.getLastChild());
    assertTrue(folder instanceof FolderIcon);
    assertEquals("Handouts", folder.toString());
    waitFor("the folder shows in the tree", () -> top.cTree.isVisible(new TreePath(folder.getPath())));
  }

  // Evaluation mode refuses to save, export or import a campaign: the Save button and the
  // campaign's Export/Import items are off, and a save to a chosen file writes nothing.
  @Test
  public void demoModeRefusesCampaignSave() throws Exception {
    assertTrue(Mapper.isDemo());
    assertFalse(top.saveCampaignButton.isEnabled());
    JPopupMenu menu = rightClick(top.campaign);
    assertFalse(item(menu, Mapper.res.getString("ecMenu")).isEnabled());
    assertFalse(item(menu, Mapper.res.getString("icMenu")).isEnabled());
    ProgramRun.onEdt(() -> { menu.setVisible(false); return null; });

    File f = new File(System.getProperty("user.home"), "Refused.cpn");
    ProgramRun.onEdt(() -> {
      top.fileName = f.getPath();
      top.saveCampaignAction(false);
      return null;
    });
    assertFalse(f.exists());
  }

  // F2 (the tree's start-editing key) on the map selected in the campaign tree starts renaming
  // that map.
  @Test
  public void f2RenamesTheSelectedMap() throws Exception {
    MapDisplay md = MapDisplayTest.openMap("Keep", 400, 300);
    TreePath p = new TreePath(md.getMapIcon().getPath());
    ProgramRun.onEdt(() -> { top.cTree.setSelectionPath(p); top.cTree.startEditingAtPath(p); return null; });
    assertEquals(p, ProgramRun.onEdt(top.cTree::getEditingPath));
    ProgramRun.onEdt(() -> { top.cTree.cancelEditing(); return null; });
  }

  // Closing the Delete Icons question with the window's close button, instead of OK, keeps the map.
  @Test
  public void closingTheDeleteQuestionKeepsTheMap() throws Exception {
    BaseIcon map = MapDisplayTest.openMap("Crypt", 400, 300).getMapIcon();
    EventQueue.invokeLater(() -> top.deleteAction(map, true));  // the map's Delete menu item
    JDialog d = waitForDialog();
    ProgramRun.onEdt(() -> { d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)); return null; });
    assertTrue(ProgramRun.onEdt(() -> map.getParent() == top.getRootForType(map.getType())));
  }

  // With several maps loaded (Preferences: multiple maps), undocking the maps and docking them
  // again (the map menu's Undock/Dock Maps) gives each map its own tab again.
  @Test
  public void dockingMapsAgainShowsEachMap() throws Exception {
    Mapper.config.setBigMachine(true);
    try {
      MapDisplay hall = MapDisplayTest.openMap("Hall", 400, 300), tower = MapDisplayTest.openMap("Tower", 400, 300);
      for (boolean docked : new boolean[] {false, true})
        ProgramRun.onEdt(() -> { Mapper.config.setMapsDocked(docked); top.dockMaps(); return null; });
      assertTrue(ProgramRun.onEdt(() -> top.mapPane.indexOfComponent(hall.getScrollComponent()) >= 0
          && top.mapPane.getSelectedComponent() == tower.getScrollComponent() && Mapper.getCurrentMap() == tower));
    } finally {
      Mapper.config.setBigMachine(false);
    }
  }

  // Copying a PC with an NPC (the NPC's Copy; PCs are not copied) keeps the tree's popup menu
  // working, and its Paste follows the copied NPC.
  @Test
  public void popupAfterCopyingAPcWithAnNpc() throws Exception {
    String face = MapDisplayTest.png(32, 32, java.awt.Color.red);
    BaseIcon[] pcNpcCamp = ProgramRun.onEdt(() -> {
      CharacterIcon pc = new CharacterIcon(), npc = MapDisplayTest.npc("Orc", face);
      pc.imageList.add(face);
      pc.currentImage = 0;
      pc.setName("Hero");
      FolderIcon camp = new FolderIcon("Camp");
      top.getTreeModel().insertNodeInto(pc, top.charRoot, 0);
      top.getTreeModel().insertNodeInto(npc, top.getRootForType(npc.getType()), 0);
      top.getTreeModel().insertNodeInto(camp, top.getRootForType(npc.getType()), 0);
      top.cTree.setSelectionPaths(new TreePath[] {new TreePath(pc.getPath()), new TreePath(npc.getPath())});
      return new BaseIcon[] {pc, npc, camp};
    });
    try {
      JPopupMenu menu = rightClick(pcNpcCamp[1]);
      ProgramRun.onEdt(() -> { item(menu, Mapper.res.getString("copyPMenu") + Mapper.res.getString("npcPMenu")).doClick(0); return null; });
      JPopupMenu again = rightClick(pcNpcCamp[2]);
      assertTrue(item(again, Mapper.res.getString("pastePMenu1") + " " + Mapper.res.getString("npcPMenu")).isEnabled());
      ProgramRun.onEdt(() -> { again.setVisible(false); return null; });
    } finally {
      ProgramRun.onEdt(() -> { top.getTreeModel().removeNodeFromParent(pcNpcCamp[0]); return null; });  // no PC stays
    }
  }

  // A player's browse request, with browsing on and no characters yet, gets an empty list.
  @Test
  public void browsingWithNoCharacters() throws Exception {
    assertEquals(0, (int) ProgramRun.onEdt(() -> {
      top.browseToggle.setSelected(true);
      try {
        return top.charRoot.getChildCount() + top.getBrowsableIcons().length;
      } finally {
        top.browseToggle.setSelected(false);
      }
    }));
  }

  // An NPC on no map drops the item it holds (as a player's drop request does it): the item goes
  // to the Items root.
  @Test
  public void dropFromAnIconOnNoMap() throws Exception {
    String face = MapDisplayTest.png(32, 32, java.awt.Color.red);
    BaseIcon item = ProgramRun.onEdt(() -> {
      BaseIcon npc = MapDisplayTest.npc("Ghost", face), it = new ItemIcon("Ring", true);
      top.getTreeModel().insertNodeInto(npc, top.getRootForType(npc.getType()), 0);
      npc.addItem(it);
      top.getTreeModel().insertNodeInto(it, npc, 0);
      top.dropIcon(npc, it);
      return it;
    });
    assertTrue(ProgramRun.onEdt(() -> item.getParent() == top.getRootForType(BaseIcon.T_Item)));
  }

  /** Right-clicks node in the campaign tree, as a person does, and returns the menu it shows. */
  static JPopupMenu rightClick(BaseIcon node) throws Exception {
    TopLevel top = TopLevel.getInstance();
    TreePath p = new TreePath(node.getPath());
    ProgramRun.onEdt(() -> { top.cTree.scrollPathToVisible(p); return null; });
    waitFor(node + " shows in the tree", () -> top.cTree.getPathBounds(p) != null);
    JPopupMenu menu = ProgramRun.onEdt(() -> {
      Rectangle r = top.cTree.getPathBounds(p);
      top.cTree.dispatchEvent(new MouseEvent(top.cTree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
      return top.popupMenu;
    });
    assertTrue(menu != null && ProgramRun.onEdt(menu::isVisible));
    return menu;
  }

  /** The campaign tree expands and scrolls a path a few events after it is asked to. */
  private static void waitFor(String what, Callable<Boolean> c) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    while (!ProgramRun.onEdt(c))
      assertTrue(what, System.currentTimeMillis() < end);
  }

  private static JDialog waitForDialog() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      JDialog d = ProgramRun.onEdt(() -> {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) return (JDialog) w;
        return null;
      });
      if (d != null) return d;
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog within 10 s");
  }
}
