package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.PrefsDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class TopLevel extends MyFrame implements KeyListener {

  private Mapper mapper = Mapper.getInstance();
  private final List<MapDisplay> mapList =
    Collections.synchronizedList(new ArrayList<MapDisplay>()); // list of open maps
  private JSplitPane dchatPanel; // docked chat panel
  public JPanel diconPanel; // docked icon panel

  private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();

  JMenuItem chatHistItem;

  public JToolBar toolBar = new MyToolBar("raltaRen.Werks");
  public MapDisplay map; // the currently selected map
  JPanel mtPane; // mapThumb pane
  private MapThumbnail mapThumb; // map display thumbnail

  public final JTabbedPane mapPane = new MyTabPane(); // pane of maps

  JPanel leftPane = new JPanel(); // left pane

  JToggleButton confirmToggle;
  JToggleButton playerParticipationToggle;

  // shows the preferences dialog and applies any changed settings
  public void prefsAction() {
    // Every later check compares cfg with Mapper.config and acts only where the two differ, so cfg
    // must be taken before the dialog runs.
    Config cfg = new Config(Mapper.config);
    // Set by any branch that has already refreshed the map, so later branches skip a second
    // repaint. Branches that do not check it can still refresh again.
    boolean map_painted = false;
    PrefsDialog pd = new PrefsDialog(Mapper.getFrame());
    // Cancelling returns here, so nothing is saved and nothing is applied.
    if (!pd.showDialog()) {
      return;
    }
    saveConfig();
    // A null old content directory skips this block, even if a new one was chosen.
    if (cfg.getContentDir() != null && !cfg.getContentDir().equals(Mapper.config.getContentDir())) {
      // Content directory has been changed, create the new directories in the new directory
      Mapper.config.setCampaignDir("campaigns");
      Mapper.config.setDocDir("docs");
      Mapper.config.setImageDir("images");
      // Built from the image directory, so setImageDir must run first. For example, "images" gives
      // "images/items".
      Mapper.config.setItemDir(
          Mapper.config.getImageDir()
              + "/"
              + "items");
      Mapper.config.setMapDir("maps");
      Mapper.config.setSoundDir("sounds");
      Mapper.config.setTextureDir("textures");
      Mapper.config.setMovieDir("movies");
      Mapper.config.setReceiveDir("Received Files");

      // mkdir creates only the last path level and its result is ignored. The items directory is
      // created after images because it lives inside it.
      File f = new File(Mapper.config.getCampaignDir());
      if (!f.exists()) { // campaigns directory
        f.mkdir();
      }
      f = new File(Mapper.config.getDocDir());
      if (!f.exists()) { // docs directory
        f.mkdir();
      }
      f = new File(Mapper.config.getImageDir());
      if (!f.exists()) { // images directory
        f.mkdir();
      }
      f = new File(Mapper.config.getItemDir());
      if (!f.exists()) { // items directory
        f.mkdir();
      }
      f = new File(Mapper.config.getMapDir());
      if (!f.exists()) { // maps directory
        f.mkdir();
      }
      f = new File(Mapper.config.getSoundDir());
      if (!f.exists()) { // sounds directory
        f.mkdir();
      }
      f = new File(Mapper.config.getTextureDir());
      if (!f.exists()) { // textures directory
        f.mkdir();
      }
      f = new File(Mapper.config.getMovieDir());
      if (!f.exists()) { // movies directory
        f.mkdir();
      }
      f = new File(Mapper.config.getReceiveDir());
      if (!f.exists()) { // received files directory
        f.mkdir();
      }
    }
    // Set on every confirmed dialog, whether or not the option changed.
    System.setProperty("raltaRen.alwaysResolve", Boolean.toString(Mapper.config.alwaysResolve()));
    if (cfg.getIOIconSize() != Mapper.config.getIOIconSize()) {
      Mapper.iconOverlay.initIcons();
    }
    if (cfg.newRenderMode() != Mapper.config.newRenderMode()) {
      mapper.updateLAF();
    }
    if (Mapper.config.useBonjour()) {
      ((BonjourUpdate) Mapper.bonjourUpdate).masterUpdate();
    }
    // The unit change runs first and sets map_painted, so the names-hidden branch below does not
    // refresh the map a second time.
    if (cfg.siUnits() != Mapper.config.siUnits() && map != null) {
      // unit system changed: recalculate the screen units before dealing with map fonts
      Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
      SendMsg.dpi();
      map.fontSizeChanged();
      map_painted = true;
      map.getMap().setMapUnits(map.getMap().getScreenUnits(), map.getMap().getMapUnits(), true);
    }
    if (cfg.namesHidden() != Mapper.config.namesHidden() && map != null && !map_painted) {
      map_painted = true;
      map.fontSizeChanged();
      map.repaint();
    }
    // Neither check looks at map_painted, so fontSizeChanged may run twice when units also
    // changed.
    if (cfg.getFontSize() != Mapper.config.getFontSize()
        || cfg.iconBoxes() != Mapper.config.iconBoxes()) {
      if (cfg.getFontSize() != Mapper.config.getFontSize()) {
        Mapper.setIconFont();
      }

      if (map != null) {
        map.fontSizeChanged();
        map_painted = true;
      }
    }

    if (cfg.showHealthBar() != Mapper.config.showHealthBar()
        && map != null
        && !map_painted) { // toggle health bar
      map_painted = true;
      map.repaint();
    }

    if (cfg.useIconBorder() != Mapper.config.useIconBorder() && map != null && !map_painted) {
      map_painted = true;
      map.repaint();
    }

    if (cfg.useGradient() != Mapper.config.useGradient() && map != null && !map_painted) {
      map_painted = true;
      map.repaint();
    }

    // Both toggles are resynced on every confirmed dialog, not only on a change.
    confirmToggle.setSelected(Mapper.config.usePhantoms());
    playerParticipationToggle.setSelected(Mapper.config.clientMove());
    // Acts only when client movement was switched off.
    if (cfg.clientMove() != Mapper.config.clientMove() && !Mapper.config.clientMove() && map != null) {
      // clients may no longer move their icons
      map_painted = true;
      map.clearAllClientMove();
    }
    // chat font changed
    if ((cfg.getChatFontSize() != Mapper.config.getChatFontSize()
            || cfg.getChatFont() != Mapper.config.getChatFont())
        && map != null
        && !map_painted) {
      map_painted = true;
      Mapper.chatPanel.repaint();
    }
    // Runs on every confirmed dialog while clients are disallowed. Each entry from getClients is
    // cast to ClientIcon.
    if (!Mapper.config.clientsAllowed()) {
      // clients are not allowed, disconnect all open clients
      for (BaseIcon tbi : this.getClients()) {
        ((ClientIcon) tbi).client.disconnect();
      }
    }
    if (cfg.treeDocked() != Mapper.config.treeDocked()) {
      setTreeLocation(Mapper.config.treeDocked());
    }
    if (cfg.iconsDocked() != Mapper.config.iconsDocked()) {
      setIconLocation(Mapper.config.iconsDocked());
    }
    if (cfg.useBigRP() != Mapper.config.useBigRP() || cfg.roundDocked() != Mapper.config.roundDocked()) {
      mapper.addRoundPanel();
    }

    if (cfg.treeHidden() != Mapper.config.treeHidden()) {
      // Passes 0 when the tree is hidden and 1 when it is shown.
      toggleTreeExpand(
          null, Mapper.config.treeHidden() ? 0 : 1);
    }
    if (cfg.hideIconToolbar() != Mapper.config.hideIconToolbar()) {
      mapper.handleHideIconToolbar();
    }
    if (cfg.hideToolbar() != Mapper.config.hideToolbar()) {
      mapper.handleHideToolbar();
    }
    if (cfg.chatDocked() != Mapper.config.chatDocked()) {
      if (Mapper.config.chatDocked()) {
        // A docked chat uses a removal delay of 0 and an undocked one uses 5.
        Mapper.config.setChatRemovalDelay(0);
        dchatPanel.setBottomComponent(Mapper.chatPanel.getPanel(true));
        // The saved divider is used only when it lies strictly between 0 and the maximum.
        // Otherwise the divider goes a quarter of the view height above the maximum, for example
        // 800 - 600/4 = 650.
        if (Mapper.config.getChatDividerLocation() > 0
            && Mapper.config.getChatDividerLocation() < dchatPanel.getMaximumDividerLocation()) {
          dchatPanel.setDividerLocation(Mapper.config.getChatDividerLocation());
        } else {
          dchatPanel.setDividerLocation(
              dchatPanel.getMaximumDividerLocation() - Mapper.getViewRect().height / 4);
        }
      } else { // !Mapper.config.chatDocked()
        Mapper.config.setChatRemovalDelay(5);
        dchatPanel.remove(Mapper.chatPanel.getPanel(false));
        dchatPanel.setDividerLocation(dchatPanel.getMaximumDividerLocation());
      }
      // Lays the split pane out again after its bottom component was swapped.
      dchatPanel.invalidate();
      dchatPanel.validate();
      dchatPanel.repaint();
      // The chat history menu item is enabled only while chat is undocked.
      chatHistItem.setEnabled(!Mapper.config.chatDocked());
      Mapper.chatPanel.setDocked(Mapper.config.chatDocked());
    }
    // Runs on every confirmed dialog while bigMachine is off, not only when the setting changes.
    if (!Mapper.config.bigMachine()) {
      // not a big machine: keep only the current map open
      MapDisplay[] maps = mapList.toArray(new MapDisplay[] {});
      mapList.clear();
      for (MapDisplay md : maps) {
        if (md != map) { // remove maps other than map we're currently displaying
          // Exceptions from removing the tab are swallowed so that undisplay still runs.
          try {
            mapPane.remove(md.getScrollComponent());
          } catch (ArrayIndexOutOfBoundsException e1) {
          } catch (Exception e2) {
          }
          md.undisplay();
        }
      }
      // If no map is selected, the list ends up empty.
      if (map != null) {
        mapList.add(map); // keep the visible map
      }
    }
    if (cfg.renderQuality() != Mapper.config.renderQuality() && map != null && !map_painted) {
      // needs to rebuild the displayed pictures
      map.getMap().rebuildDisplay();
      map.getMap().repaint(map.getViewRect());
      map_painted = true;
    }
    // Null-safe in both directions, and two nulls count as unchanged.
    if (((cfg.getChatColour() != null && !cfg.getChatColour().equals(Mapper.config.getChatColour()))
            || (Mapper.config.getChatColour() != null
                && !Mapper.config.getChatColour().equals(cfg.getChatColour())))
        && map != null
        && Mapper.chatPanel.isVisible()
        && !map_painted) {
      Mapper.chatPanel.repaint();
      map_painted = true;
    }
    // Client options are sent on every confirmed dialog.
    SendMsg.clientOptions(null);
    if (cfg.autosaveDelay() != Mapper.config.autosaveDelay()) {
      startAutoSave();
    }
    // Turning auto-hide off brings back a bar that is currently hidden.
    if (cfg.autoHideToolBar() != Mapper.config.autoHideToolBar()
        && !Mapper.config.autoHideToolBar()
        && !toolBar.isVisible()) {
      toolBar.setVisible(true);
    }

    if (cfg.autoHideCampaignTree() != Mapper.config.autoHideCampaignTree()
        && !Mapper.config.autoHideCampaignTree()
        && !leftPane.isVisible()) {
      leftPane.setVisible(true);
    }

    if (cfg.autoHideIconToolBar() != Mapper.config.autoHideIconToolBar()
        && !Mapper.config.autoHideIconToolBar()
        && !diconPanel.isVisible()) {
      diconPanel.setVisible(true);
    }

    if (cfg.charSheetsDocked() != Mapper.config.charSheetsDocked()) {
      dockCharSheets();
    }

    if (cfg.mapsDocked() != Mapper.config.mapsDocked()) {
      dockMaps();
    }

    if (cfg.calDocked() != Mapper.config.calDocked()) {
      mapper.addCalIcon();
    }

    if (!cfg.getSessionName().equals(Mapper.config.getSessionName())) {
      setSessionName(cfg.getSessionName(), Mapper.config.getSessionName());
    }

    // Any change to the port, the multicast port or Bonjour restarts the server.
    if (cfg.getServerPort() != Mapper.config.getServerPort()
        || cfg.getMulticastPort() != Mapper.config.getMulticastPort()
        || cfg.useBonjour() != Mapper.config.useBonjour()) {
      startServer();
    }
    if (cfg.calendarEnabled() != Mapper.config.calendarEnabled()) {
      if (Mapper.config.calendarEnabled()) {
        // The calendar icon is created once and reused when the calendar is enabled again.
        if (mapper.calIcon == null) {
          mapper.calIcon = new NewCalIcon2();
        }
        mapper.addCalIcon();
      } else {
        if (mapper.calIcon != null) {
          mapper.removeCalIcon();
        }
      }
      // The calendar state is broadcast in both directions.
      SendMsg.calendar(null);
    }
    if (Mapper.config.bgColour() != cfg.bgColour()) {
      // chat background colour changed
      Mapper.chatPanel.histRefresh();
    }

    if (Mapper.config.atkColour() != cfg.atkColour()
        || Mapper.config.useAtkColour() != cfg.useAtkColour()
        || Mapper.config.dmgColour() != cfg.dmgColour()
        || Mapper.config.useDmgColour() != cfg.useDmgColour()
        || Mapper.config.emColour() != cfg.emColour()
        || Mapper.config.useEmColour() != cfg.useEmColour()
        || Mapper.config.healColour() != cfg.healColour()
        || Mapper.config.useHealColour() != cfg.useHealColour()
        || Mapper.config.rollColour() != cfg.rollColour()
        || Mapper.config.useRollColour() != cfg.useRollColour()
        || Mapper.config.spellColour() != cfg.spellColour()
        || Mapper.config.useSpellColour() != cfg.useSpellColour()
        || Mapper.config.useExprColour() != cfg.useExprColour()) {
      SendMsg.chatColours(null);
    }
    if ((cfg.dpTabsOnLeft() != Mapper.config.dpTabsOnLeft()
        || cfg.dicePanelDocked() != Mapper.config.dicePanelDocked()
        || cfg.useChatFontSize() != Mapper.config.useChatFontSize()
        || cfg.getChatFontSize() != Mapper.config.getChatFontSize())) {
      resetQDDtabs();
      mapper.setFontSizeIQS();
    }
    if (cfg.thumbInIT() != Mapper.config.thumbInIT()) {
      if (!Mapper.config.thumbInIT()) {
        mtPane.remove(mapThumb);
        // The thumbnail goes WEST and the zoom window EAST. The parent is laid out again after
        // either change.
        mtPane.remove(mapper.getZoomWindow());
      } else {
        mtPane.add(mapThumb, BorderLayout.WEST);
        mtPane.add(mapper.getZoomWindow(), BorderLayout.EAST);
      }
      mtPane.getParent().invalidate();
      mtPane.getParent().validate();
      mtPane.getParent().repaint();
    }
    // Null-safe comparison, so a description file being set or cleared both trigger a reload.
    if ((Mapper.config.getDescriptionFile() != null
            && !Mapper.config.getDescriptionFile().equals(cfg.getDescriptionFile()))
        || (cfg.getDescriptionFile() != null
            && !cfg.getDescriptionFile().equals(Mapper.config.getDescriptionFile()))) {
      loadDescFile();
    }
    if (cfg.iconTooltipsEnabled() != Mapper.config.iconTooltipsEnabled()) {
      Mapper.toggleIconTooltips();
    }
    if (cfg.ioTipsEnabled() != Mapper.config.ioTipsEnabled()) {
      Mapper.iconOverlay.setTooltips(Mapper.config.ioTipsEnabled());
    }
    // These round-panel steps are skipped while no round panel exists.
    if (Mapper.roundPanel != null && cfg.groupAttacks() != Mapper.config.groupAttacks()) {
      SendMsg.roundPanelChanged();
      Mapper.roundPanel.setupAttacks();
    }
    if (cfg.useIQS() != Mapper.config.useIQS()) {
      mapper.createIQS();
    }
    if (Mapper.roundPanel != null
        && cfg.useMiniRP() != Mapper.config.useMiniRP()) {
      if (Mapper.config.useMiniRP()) {
        Mapper.roundPanel.recreateMini();
      } else {
        Mapper.roundPanel.destroyMini();
      }
    }
    if (Mapper.roundPanel != null
        && (cfg.getMiniBefore() != Mapper.config.getMiniBefore()
            || cfg.getMiniAfter() != Mapper.config.getMiniAfter())) {
      Mapper.roundPanel.recreateMini();
    }
    // Both settings are applied on every confirmed dialog.
    mapper.enableAutoTarget(Mapper.config.autoTarget());
    mapper.enableAutoDeselectIcons(Mapper.config.autoDeselectIcons());
  }
  /**
   * Only playable icons in iconTable are affected.
   */
  private void removeQDDs(){
        for (BaseIcon bi : iconTable.values()) {
          if (bi.isPlayableIcon())
            bi.removeQDD();
        }
  }
  private void resetQDDs(){
    // Icons are collected on the calling thread, and replaceQDD then runs on the dispatch thread
    // over that fixed list.
    final ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : iconTable.values()) {
          if (bi.isPlayableIcon())
            al.add(bi);
        }
        Runnable r = new Runnable() {
          public void run() {
            for (BaseIcon bi : al) {
              bi.replaceQDD();
            }
          }
        };
        Util.runOnDispatchThread(r);
  }
  // rebuild tabs
  private void resetQDDtabs() {
    // This snapshot keeps later changes to iconTable out of the deferred rebuild.
    final ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
    for (BaseIcon bi : iconTable.values()) {
      if (bi.isPlayableIcon()) al.add(bi);
    }
    Runnable r =
        new Runnable() {
          public void run() {
            // The icon of the current dice dialog is read before the rebuild so that its dialog
            // can be reselected afterwards. When no icon is current, nothing is reselected.
            BaseIcon dbi = Mapper.getCurrentDiceDialogIcon();
            for (BaseIcon bi : al) {
              bi.rebuildDiceList();
              bi.resetQDD();
            }
            if (dbi != null) DiceDialog.setCurrentDialog(dbi.getDiceDialog());
          }
        };
    Util.runOnDispatchThread(r);
  }

}
