package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeCellRenderer;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import org.jdesktop.swingworker.SwingWorker;

public class TopLevel extends MyFrame implements KeyListener {
  private static final String MasterTitle = Mapper.res.getString("gmMsg") +
    " v" + Version.getShortVersionString();
  private Mapper mapper = Mapper.getInstance();

  // all maps known to this frame
  private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<MapDisplay>());

  JButton openCampaignButton;
  JButton saveCampaignButton;
  private JSplitPane dchatPanel;
  private JSplitPane clientPane;
  public JPanel diconParentPanel;
  public JPanel diconPanel;
  private CampaignTreeModel ctm;
  public JToolBar toolBar = new MyToolBar("raltaRen.Werks");

  // BIG GUI STUFF
  JSplitPane jSplitPane1 = new JSplitPane();
  public MapDisplay map;
  JPanel mtPane;
  private MapThumbnail mapThumb;
  public JTabbedPane ctabPane = new JTabbedPane();
  public final JTabbedPane mapPane = new MyTabPane();
  JPanel leftPane = new JPanel();
  public DnDJTree cTree;
  KTree clientTree;
  JTextArea msgText = new JTextArea();
  public JTextArea noteText = new JTextArea();

  public MouseListener treeMouseListener;
  public KeyListener treeKeyListener;

  JToggleButton zoomToggle;
  JToggleButton confirmToggle;
  JToggleButton roundToggle;
  JToggleButton measureToggle;
  JToggleButton awayToggle;
  JToggleButton threatToggle;
  JToggleButton noClientsToggle;
  JToggleButton chatAsToggle;
  JToggleButton playerParticipationToggle;
  JToggleButton pubGameToggle;
  JToggleButton broadcastToggle;
  JToggleButton browseToggle;

  String hostName;
  private BaseIcon clientRoot;

  JPopupMenu popupMenu;

  private BaseIcon chatterID;

  private ChangeListener mapListener;

  private FilterField filterField;

  /**
   * Bound to keys to suppress their default tree action. It does nothing but print.
   */
  class DummyAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      System.out.println("DUMMY ACTION");
    }
  }

  /**
   * Opens a campaign off the event thread, with input disabled for the duration. The no-argument
   * form passes a null file name and leaves the modified flag alone.
   */
  class CampaignLoader extends SwingWorker<Void, Void> {
    String fn;
    boolean supress_modify;

    CampaignLoader() {
      this(null, false);
    }

    CampaignLoader(final String fn, final boolean supress_modify) {
      this.fn = fn;
      this.supress_modify = supress_modify;
    }

    @Override
    protected Void doInBackground() throws Exception {
      // When isDemo3 is true nothing is loaded, but done() still re-enables input.
      if (!Mapper.isDemo3()) {
        if (supress_modify) {
          // When requested, the modified flag is cleared before the campaign is opened.
          modified = false;
        }
        mapper.disableInput();
        openCampaignAction(fn);
      }
      return null;
    }

    /**
     * done() runs on the event thread once doInBackground ends, even if it threw. Input is
     * therefore always re-enabled.
     */
    @Override
    protected void done() {
      // The file name is cleared so a finished loader does not keep it.
      fn = null;
      mapper.enableInput();
    }
  }

  /** Initializes the GUI.
   */
  private void initComponents() throws Exception {
    getContentPane().setLayout(new BorderLayout());

    setTitle(MasterTitle + " - " + Mapper.csp.getID());

    // If the local host name cannot be found, the user is told and "unknown" is used instead.
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      JOptionPane.showMessageDialog(null,
                                    Mapper.res.getString("osErr1"));
      hostName = "unknown";
    } catch (IndexOutOfBoundsException e) {
      JOptionPane.showMessageDialog(null,
                                    Mapper.res.getString("osErr1"));
      hostName = "unknown";
    }

    this.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
    toolBar.setRollover(true);
    JButton tbb;
    // On a Mac with the Apple properties present, toolbar buttons get a 2-pixel right margin and
    // the toggles keep their default focus, border and fill painting.
    boolean specialMac = Mapper.isMac && MyProps.hasAppleProps();
    openCampaignButton = tbb = new MyButton(ImageCache.getIcon("OpenCampaignN", "open_campaign_n.png"));
    tbb.setFocusable(false);
    tbb.setRolloverIcon(ImageCache.getIcon("OpenCampaignH", "open_campaign_h.png"));
    tbb.setPressedIcon(ImageCache.getIcon("OpenCampaignP", "open_campaign_p.png"));
    tbb.setFocusPainted(false);
    tbb.setBorderPainted(false);
    tbb.setContentAreaFilled(false);
    if (!specialMac) {
      tbb.setMargin(new Insets(0, 0, 0, 0));
    } else {
      tbb.setMargin(new Insets(0, 0, 0, 2));
    }
    tbb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The demo check is made again at click time, in addition to the enabled state set below.
        if (!Mapper.isDemo2()) new CampaignLoader().execute();
      }
    }
    );
    tbb.setToolTipText(Mapper.res.getString("openTT"));
    tbb.setEnabled(!Mapper.isDemo());
    if (Mapper.config.showOpenCampaign()) toolBar.add(tbb);

    saveCampaignButton = tbb = new MyButton(ImageCache.getIcon("SaveCampaignN", "save_campaign_n.png"));
    tbb.setFocusable(false);
    tbb.setRolloverIcon(ImageCache.getIcon("SaveCampaignH", "save_campaign_h.png"));
    tbb.setPressedIcon(ImageCache.getIcon("SaveCampaignP", "save_campaign_p.png"));
    tbb.setFocusPainted(false);
    tbb.setBorderPainted(false);
    tbb.setContentAreaFilled(false);
    if (!specialMac) {
      tbb.setMargin(new Insets(0, 0, 0, 0));
    } else {
      tbb.setMargin(new Insets(0, 0, 0, 2));
    }
    tbb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveCampaignAction(true);
      }
    }
    );
    tbb.setToolTipText(Mapper.res.getString("saveTT"));
    tbb.setEnabled(!Mapper.isDemo3());
    if (Mapper.config.showSaveCampaign()) toolBar.add(tbb);

    browseToggle = new JToggleButton(ImageCache.getIcon("BrowseN", "browse_icons_n.png"));
    browseToggle.setFocusable(false);
    browseToggle.setRolloverIcon(ImageCache.getIcon("BrowseH", "browse_icons_h.png"));
    browseToggle.setPressedIcon(ImageCache.getIcon("BrowseP", "browse_icons_p.png"));
    browseToggle.setSelectedIcon(ImageCache.getIcon("BrowseS", "browse_icons_p.png"));
    if (!specialMac) {
      browseToggle.setFocusPainted(false);
      browseToggle.setBorderPainted(false);
      browseToggle.setContentAreaFilled(false);
    }
    browseToggle.setMargin(new Insets(0, 0, 0, 0));
    browseToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Announces the change to the master and to the players, then pushes the new client
        // options.
        ChatMsg msg = new ChatMsg();
        msg.setSpecial(true);
        msg.setMasterMsg("==== <b>Player Icon browsing has been <i>" +
                         (browseToggle.isSelected() ? "ENABLED" : "DISABLED") + ".</i></b> ====");
        msg.setToMaster(true);
        msg.setToPlayers(true);
        msg.send();
        // send this option to the clients
        SendMsg.clientOptions(null);
      }
    }
    );
    browseToggle.setToolTipText(Mapper.res.getString("browseTT"));
    if (Mapper.config.showBrowse()) toolBar.add(browseToggle);

    pubGameToggle = new JToggleButton(ImageCache.getIcon("PublicGameN", "public_game_n.png"));
    pubGameToggle.setFocusable(false);
    pubGameToggle.setRolloverIcon(ImageCache.getIcon("PublicGameH", "public_game_h.png"));
    pubGameToggle.setPressedIcon(ImageCache.getIcon("PublicGameP", "public_game_p.png"));
    pubGameToggle.setSelectedIcon(ImageCache.getIcon("PublicGameS", "public_game_p.png"));
    if (!specialMac) {
      pubGameToggle.setFocusPainted(false);
      pubGameToggle.setBorderPainted(false);
      pubGameToggle.setContentAreaFilled(false);
    }
    pubGameToggle.setMargin(new Insets(0, 0, 0, 0));
    pubGameToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Mapper.config.setPublicGame(pubGameToggle.isSelected());
        saveConfig();
      }
    }
    );
    pubGameToggle.setToolTipText(Mapper.res.getString("pgTT"));
    pubGameToggle.setSelected(Mapper.config.publicGame());
    if (Mapper.config.showPubGame()) toolBar.add(pubGameToggle);

    broadcastToggle = new JToggleButton(ImageCache.getIcon("BroadcastN", "disable_broadcast_n.png"));
    broadcastToggle.setFocusable(false);
    broadcastToggle.setRolloverIcon(ImageCache.getIcon("BroadcastH", "disable_broadcast_h.png"));
    broadcastToggle.setPressedIcon(ImageCache.getIcon("BroadcastP", "disable_broadcast_p.png"));
    broadcastToggle.setSelectedIcon(ImageCache.getIcon("BroadcastS", "disable_broadcast_p.png"));
    if (!specialMac) {
      broadcastToggle.setFocusPainted(false);
      broadcastToggle.setBorderPainted(false);
      broadcastToggle.setContentAreaFilled(false);
    }
    broadcastToggle.setMargin(new Insets(0, 0, 0, 0));
    broadcastToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The flag is set before the event is fired, so listeners read the new value.
        Mapper.noBroadcast = broadcastToggle.isSelected();
        mapper.firePropertyChange("NoBroadcast");
      }
    }
    );
    broadcastToggle.setToolTipText(Mapper.res.getString("brTT"));
    broadcastToggle.setSelected(Mapper.noBroadcast);
    if (Mapper.config.showBroadcast()) toolBar.add(broadcastToggle);

    awayToggle = new JToggleButton(ImageCache.getIcon("AwayFromKeyboardN", "away_from_keyboard_n.png"));
    awayToggle.setFocusable(false);
    awayToggle.setRolloverIcon(ImageCache.getIcon("AwayFromKeyboardH", "away_from_keyboard_h.png"));
    awayToggle.setPressedIcon(ImageCache.getIcon("AwayFromKeyboardP", "away_from_keyboard_p.png"));
    awayToggle.setSelectedIcon(ImageCache.getIcon("AwayFromKeyboardS", "away_from_keyboard_p.png"));
    if (!specialMac) {
      awayToggle.setFocusPainted(false);
      awayToggle.setBorderPainted(false);
      awayToggle.setContentAreaFilled(false);
    }
    awayToggle.setMargin(new Insets(0, 0, 0, 0));
    awayToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        setClientAway(null, awayToggle.isSelected(), true);
      }
    }
    );
    awayToggle.setToolTipText(Mapper.res.getString("awayTT"));
    if (Mapper.config.showAway()) toolBar.add(awayToggle);

    noClientsToggle = new JToggleButton(ImageCache.getIcon("NoClientsN", "no_players_n.png"));
    noClientsToggle.setFocusable(false);
    noClientsToggle.setRolloverIcon(ImageCache.getIcon("NoClientsH", "no_players_h.png"));
    noClientsToggle.setPressedIcon(ImageCache.getIcon("NoClientsP", "no_players_p.png"));
    noClientsToggle.setSelectedIcon(ImageCache.getIcon("NoClientsS", "no_players_p.png"));
    if (!specialMac) {
      noClientsToggle.setFocusPainted(false);
      noClientsToggle.setBorderPainted(false);
      noClientsToggle.setContentAreaFilled(false);
    }
    noClientsToggle.setMargin(new Insets(0, 0, 0, 0));
    noClientsToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The toggle is inverted: selected means clients are not allowed. The initial state below
        // is negated in the same way.
        Mapper.config.setClientsAllowed(!noClientsToggle.isSelected());
        saveConfig();
      }
    }
    );
    noClientsToggle.setSelected(!Mapper.config.clientsAllowed());
    noClientsToggle.setToolTipText(Mapper.res.getString("ncTT"));
    if (Mapper.config.showNoClients()) toolBar.add(noClientsToggle);

    playerParticipationToggle = new JToggleButton(ImageCache.getIcon("ClientParticipationN", "player_participation_n.png"));
    JToggleButton ctb = playerParticipationToggle;
    ctb.setFocusable(false);
    ctb.setRolloverIcon(ImageCache.getIcon("ClientParticipationH", "player_participation_h.png"));
    ctb.setPressedIcon(ImageCache.getIcon("ClientParticipationP", "player_participation_p.png"));
    ctb.setSelectedIcon(ImageCache.getIcon("ClientParticipationS", "player_participation_p.png"));
    if (!specialMac) {
      ctb.setFocusPainted(false);
      ctb.setBorderPainted(false);
      ctb.setContentAreaFilled(false);
    }
    ctb.setMargin(new Insets(0, 0, 0, 0));
    ctb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JToggleButton tb = (JToggleButton) e.getSource();
        Mapper.config.setClientMove(tb.isSelected());
        // Pending client moves are cleared whenever client participation changes.
        if (map != null) map.clearAllClientMove();
        saveConfig();
        SendMsg.clientOptions(null);
      }
    }
    );
    ctb.setToolTipText(Mapper.res.getString("cpTT"));
    ctb.setSelected(Mapper.config.clientMove());
    toolBar.add(ctb);

    chatAsToggle = new JToggleButton(ImageCache.getIcon("ChatAsN", "chat_as_n.png"));
    chatAsToggle.setFocusable(false);
    chatAsToggle.setRolloverIcon(ImageCache.getIcon("ChatAsH", "chat_as_n.png"));
    chatAsToggle.setPressedIcon(ImageCache.getIcon("ChatAsP", "chat_as_n.png"));
    chatAsToggle.setSelectedIcon(ImageCache.getIcon("ChatAsS", "chat_as_p.png"));
    if (!specialMac) {
      chatAsToggle.setFocusPainted(false);
      chatAsToggle.setBorderPainted(false);
      chatAsToggle.setContentAreaFilled(false);
    }
    chatAsToggle.setMargin(new Insets(0, 0, 0, 0));
    chatAsToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ArrayList<BaseIcon> al = getSelectedIcons();
        // With exactly one icon selected that is not already the chatter, that icon becomes the
        // chatter. Any other case, including a second press with the same icon, clears the
        // chatter.
        if (al != null && al.size() == 1 && al.get(0) != chatterID) setChatter(al.get(0));
        else setChatter(null);
      }
    }
    );
    chatAsToggle.setToolTipText(Mapper.res.getString("ncaTT"));
    if (Mapper.config.showChatAs()) toolBar.add(chatAsToggle);

    threatToggle = ctb = new JToggleButton(ImageCache.getIcon("ShowThreatN", "threatened_area_n.png"));
    ctb.setFocusable(false);
    ctb.setRolloverIcon(ImageCache.getIcon("ShowThreatH", "threatened_area_h.png"));
    ctb.setPressedIcon(ImageCache.getIcon("ShowThreatP", "threatened_area_p.png"));
    ctb.setSelectedIcon(ImageCache.getIcon("ShowThreatS", "threatened_area_p.png"));
    if (!specialMac) {
      ctb.setFocusPainted(false);
      ctb.setBorderPainted(false);
      ctb.setContentAreaFilled(false);
    }
    ctb.setMargin(new Insets(0, 0, 0, 0));
    ctb.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JToggleButton tb = (JToggleButton) e.getSource();
        Mapper.config.setShowThreat(tb.isSelected());
        saveConfig();
        if (map != null) map.repaint();
      }
    }
    );
    ctb.setToolTipText(Mapper.res.getString("taTT"));
    ctb.setSelected(Mapper.config.showThreat());
    if (Mapper.config.showThreatButton()) toolBar.add(ctb);

    confirmToggle = new JToggleButton(ImageCache.getIcon("ConfirmMoveN", "confirm_move_n.png"));
    confirmToggle.setFocusable(false);
    confirmToggle.setRolloverIcon(ImageCache.getIcon("ConfirmMoveH", "confirm_move_h.png"));
    confirmToggle.setPressedIcon(ImageCache.getIcon("ConfirmMoveP", "confirm_move_p.png"));
    confirmToggle.setSelectedIcon(ImageCache.getIcon("ConfirmMoveS", "confirm_move_p.png"));
    if (!specialMac) {
      confirmToggle.setFocusPainted(false);
      confirmToggle.setBorderPainted(false);
      confirmToggle.setContentAreaFilled(false);
    }
    confirmToggle.setMargin(new Insets(0, 0, 0, 0));
    confirmToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Mapper.config.setUsePhantoms(confirmToggle.isSelected());
        saveConfig();
        SendMsg.clientOptions(null);
        // Turning confirmation off also clears pending client moves.
        if (!confirmToggle.isSelected() && map != null) map.clearAllClientMove();
      }
    }
    );
    confirmToggle.setToolTipText(Mapper.res.getString("confirmTT"));
    confirmToggle.setSelected(Mapper.config.usePhantoms());
    if (Mapper.config.showConfirm()) toolBar.add(confirmToggle);

    zoomToggle = new JToggleButton(ImageCache.getIcon("ZoomMapN", "map_zoom_n.png"));
    zoomToggle.setFocusable(false);
    zoomToggle.setRolloverIcon(ImageCache.getIcon("ZoomMapH", "map_zoom_h.png"));
    zoomToggle.setPressedIcon(ImageCache.getIcon("ZoomMapP", "map_zoom_p.png"));
    zoomToggle.setSelectedIcon(ImageCache.getIcon("ZoomMapS", "map_zoom_p.png"));
    if (!specialMac) {
      zoomToggle.setFocusPainted(false);
      zoomToggle.setBorderPainted(false);
      zoomToggle.setContentAreaFilled(false);
    }
    zoomToggle.setMargin(new Insets(0, 0, 0, 0));
    zoomToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        zoomAction();
      }
    }
    );
    zoomToggle.setToolTipText(Mapper.res.getString("zoomTT"));
    if (Mapper.config.showZoom()) toolBar.add(zoomToggle);

    measureToggle = new JToggleButton(ImageCache.getIcon("MeasureN", "measure_n.png"));
    measureToggle.setFocusable(false);
    measureToggle.setRolloverIcon(ImageCache.getIcon("MeasureH", "measure_h.png"));
    measureToggle.setPressedIcon(ImageCache.getIcon("MeasureP", "measure_p.png"));
    measureToggle.setSelectedIcon(ImageCache.getIcon("MeasureS", "measure_p.png"));
    if (!specialMac) {
      measureToggle.setFocusPainted(false);
      measureToggle.setBorderPainted(false);
      measureToggle.setContentAreaFilled(false);
    }
    measureToggle.setMargin(new Insets(0, 0, 0, 0));
    measureToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        measureAction();
      }
    }
    );
    measureToggle.setToolTipText(Mapper.res.getString("measureTT"));
    if (Mapper.config.showMeasure()) toolBar.add(measureToggle);

    roundToggle = new JToggleButton(ImageCache.getIcon("BattleBarN", "combat_n.png"));
    roundToggle.setFocusable(false);
    roundToggle.setRolloverIcon(ImageCache.getIcon("BattleBarH", "combat_h.png"));
    roundToggle.setPressedIcon(ImageCache.getIcon("BattleBarP", "combat_p.png"));
    roundToggle.setSelectedIcon(ImageCache.getIcon("BattleBarS", "combat_p.png"));
    if (!specialMac) {
      roundToggle.setFocusPainted(false);
      roundToggle.setBorderPainted(false);
      roundToggle.setContentAreaFilled(false);
    }
    roundToggle.setMargin(new Insets(0, 0, 0, 0));
    roundToggle.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        roundAction(e);
      }
    }
    );
    roundToggle.setToolTipText(Mapper.res.getString("rpTT"));
    toolBar.add(roundToggle);

    toolBar.add(mapper.msgButton);

    jSplitPane1.setContinuousLayout(true);
    jSplitPane1.setDividerSize(5);
    jSplitPane1.setOneTouchExpandable(true);
    mapThumb = new MapThumbnail();
    // cTree is not assigned in this method, yet it is added to the scroll pane below. These calls
    // must leave it set by then.
    loadDescFile();
    newCampaign(Mapper.res.getString("campaign"));

    JScrollPane tabScroll = new JScrollPane();
    tabScroll.getViewport().add(cTree, null);
    JPanel tab = new JPanel(new BorderLayout());
    tab.add(tabScroll, BorderLayout.CENTER);
    filterField = new FilterField(20);
    filterField.setTree(cTree);
    tab.add(filterField, BorderLayout.NORTH);

    clientPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
    clientPane.setDividerSize(5);
    clientPane.setTopComponent(tab);
    tabScroll = new JScrollPane();
    // Root of the client tree, which is hidden by setRootVisible(false).
    BaseIcon rbi = new BaseIcon("root", false);
    clientRoot = rbi;
    // create model
    ctm = new CampaignTreeModel(rbi, true);
    clientTree = new DnDJTree(ctm, this);

    ToolTipManager.sharedInstance().registerComponent(clientTree);
    clientTree.setEditable(false);
    clientTree.setRootVisible(false);
    clientTree.setCellRenderer(new CampaignTreeCellRenderer());

    tabScroll.getViewport().add(clientTree, null);
    clientTree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        TreePath selPath = clientTree.getPathForLocation(e.getX(), e.getY());
        if (selPath == null) return;
        BaseIcon bi = (BaseIcon)selPath.getLastPathComponent();
        if (e.isPopupTrigger()) {
          Util.showMenu(e, createClientMenu(bi, true));
        } else {
          // mousePressed is also called from mouseReleased. The MOUSE_RELEASED test means a double
          // click sends the message once, on release, and not on the press.
          if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && e.getID() ==
              MouseEvent.MOUSE_RELEASED) {
            sendMessageAction(bi);
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // Popups are triggered on press on some platforms and on release on others, so both events
        // are forwarded.
        if (e.isPopupTrigger()) mousePressed(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() || e.getClickCount() == 2) mousePressed(e);
      }

    }
    );
    clientPane.setBottomComponent(tabScroll);
    // Runs every 750 ms until the campaign split pane is on screen, then restores the saved
    // divider. A saved value is used only if it is above 100 and below the pane's maximum;
    // otherwise the divider goes to the maximum. After setting the saved value it returns without
    // stopping, so the next tick checks that the layout kept the value. The timer stops only once
    // the location matches or the fallback is applied.
    Timer tt2 = new Timer(750, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        if (!clientPane.isShowing()) return;
        Timer tt = (Timer)evt.getSource();
        if (Mapper.config.getClientDividerLocation() > 100 &&
            Mapper.config.getClientDividerLocation() <
            clientPane.getMaximumDividerLocation()) {
          if (clientPane.getDividerLocation() !=
              Mapper.config.getClientDividerLocation()) {
            clientPane.setDividerLocation(Mapper.config.getClientDividerLocation());
            return;
          }
        } else {
          clientPane.setDividerLocation(clientPane.getMaximumDividerLocation());
        }
        tt.stop();
      }
    }
    );
    tt2.start();

    ctabPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
          e.consume();
          Util.showMenu(e, createCDockMenu());
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          e.consume();
          Util.showMenu(e, createCDockMenu());
        }
      }
    }
    );
    ctabPane.add(clientPane, Mapper.res.getString("campaign"));

    Mapper.loadScripts();
    this.setJMenuBar(createMenuBar());
    // A hidden toolbar is put on the popup layer, invisible and not floatable, and not in the
    // NORTH slot.
    if (Mapper.config.hideToolbar()) {
      ((MyToolBar)toolBar).setFloating(true);

      toolBar.setVisible(false);
      toolBar.setFloatable(false);
      getLayeredPane().add(toolBar, JLayeredPane.POPUP_LAYER);
    } else {
      this.add(toolBar, BorderLayout.NORTH);
    }

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    JPanel pp1 = new JPanel(new BorderLayout());
    JPanel pp2 = new JPanel(new BorderLayout());
    JPanel pp3 = new JPanel(new BorderLayout());
    mtPane = pp3;
    // MapThumbnail
    if (Mapper.config.thumbInIT()) {
      pp3.add(mapThumb, BorderLayout.WEST);
      pp3.add(mapper.getZoomWindow(), BorderLayout.EAST);
    }
    pp2.add(pp3, BorderLayout.WEST);
    pp2.add(Mapper.iconOverlay, BorderLayout.CENTER);
    pp1.add(jSplitPane1, BorderLayout.CENTER);
    diconPanel = pp2;
    diconParentPanel = pp1;
    setIconLocation(Mapper.config.iconsDocked());
    mainPanel.add(pp1, BorderLayout.CENTER);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    msgText.setEditable(false);
    msgText.setDragEnabled(true);
    msgText.setLineWrap(true);
    msgText.setWrapStyleWord(true);
    noteText.setEditable(false);
    noteText.setDragEnabled(true);
    noteText.setLineWrap(true);
    noteText.setWrapStyleWord(true);

    // Shared mouse handler for campaign trees. The source is cast to KTree, so it must only be
    // attached to KTree instances.
    treeMouseListener = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        KTree tree = (KTree)e.getSource();
          TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
          if (map != null) {
            map.mouseY = map.mouseX = -1;
          }
          // A click on empty tree space clears the selection on the map, in the other trees and in
          // this tree.
          if (selPath == null) {
            if (map != null) {
              map.deselectAllBut(null);
            }
            clearOtherSelections(null, false, false);
            tree.clearSelection();
            enableEditMenuItems();
            return;
          }
          TreePath[] selPaths = tree.getSelectionPaths();
          // Nothing was selected, so the clicked path is selected first. From here on selPaths is
          // non-null and contains at least one path.
          if (selPaths == null) {
            tree.setSelectionPath(selPath);
            selPaths = tree.getSelectionPaths();
          }
          if (tree == cTree) enableEditMenuItems();
          if (e.isPopupTrigger()) {
            boolean found = false;
            for (int i = 0; i < selPaths.length; i++) {
              if (selPaths[i].equals(selPath)) {
                found = true;
                break;
              }
            }
            // Right-clicking an item outside the current selection replaces the selection with
            // that item, so the menu acts on what was clicked.
            if (!found) {
              tree.setSelectionPath(selPath);
              selPaths = tree.getSelectionPaths();
            }
            if (selPaths.length > 1) {
              BaseIcon bi;
              int type = -1;
              boolean same_type = true;
              boolean has_char = false;
              boolean all_icons = true;
              for (int i = 0; i < selPaths.length; i++) {
                bi = (BaseIcon)selPaths[i].getLastPathComponent();
                // One immutable item in a multi-selection means no menu is shown at all. This
                // return leaves mousePressed entirely.
                if (!bi.isMutable()) return;
                // Types 150 and 160, PCs and NPCs never mark the selection as mixed.
                if (type == -1) type = bi.getType();
                else if (type != bi.getType() && type != 150 &&
                         type != 160 &&
                         !bi.isPC() && !bi.isNPC()) {
                  same_type = false;
                }
                if (bi.isPC()) has_char = true;
                if (!bi.isPlayableIcon()) all_icons = false;
              }
              if (!same_type) {
                // A mixed selection gets the basic menu. The clicked icon is passed only if every
                // selected item is playable. The last argument is false when any PC is selected.
                bi = all_icons ?
                    (BaseIcon)selPath.getLastPathComponent() : null;
                Util.showMenu(e, createBasicMenu(tree, bi, !has_char));
                return;
              }
            }
            BaseIcon bi = (BaseIcon)selPath.getLastPathComponent();
            if (selPaths.length == 1 && map != null) {
              map.deselectAllBut(bi);
            }
            if (bi.isMutable() && !bi.isMap() && !bi.isCampaign()) {
              bi.setSelected(true);
            }
            // Reset so a case that yields no menu does not show the previous one.
            popupMenu = null;
            switch (bi.getType()) {
              case 110: // map
                if (bi.getParentMap() == null) {
                  popupMenu = MapDisplay.createStaticPopupMenu(bi, tree);
                } else {
                  popupMenu = bi.getParentMap().createPopupMenu(bi, tree);
                }
                break;
              case 120: // adventure
                popupMenu = createAdventureMenu(tree, bi, selPaths.length == 1);
                break;
              case 130: // campaign
                popupMenu = createCampaignMenu(bi, selPaths.length == 1);
                break;
              case 210: // party
                popupMenu = createPartyMenu(bi, selPaths.length == 1);
                break;
              case 220: // party member
                popupMenu = createPartyMemberMenu(bi, selPaths.length == 1);
                break;
              default:
                popupMenu = bi.createPopupMenu(tree);
                break;
            }
            if (popupMenu != null) {
              Util.showMenu(e, popupMenu);
            }
          } else if (SwingUtilities.isLeftMouseButton(e)) {
            // select items if not already selected
            BaseIcon lbi = (BaseIcon)selPath.getLastPathComponent();
            for (int i = 0; i < selPaths.length; i++) {
              BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent();
              if (!bi.isMap() && !bi.isSelected() && bi.isMutable()) {
                bi.setSelected(true);
              }
              if (bi == lbi) lbi = null;
            }
            if (lbi != null) {
              lbi.setSelected(false);
              lbi = null;
            }
            BaseIcon bi = (BaseIcon)selPath.getLastPathComponent();
            // Immutable items ignore clicks from here on, except party members.
            if (!bi.isMutable() && !bi.isPartyMember()) return;
            // The actions below run only on a double click.
            if (e.getClickCount() != 2) return;
            switch (bi.getType()) {
              case 110: // map
                if (bi.getParentMap() != null) {
                  loadMapAction(null, false);
                }
                break;
              case 125: { // folder
                MapDisplay md = getFolderParentMap(bi);
                if (md != null) {
                  final BaseIcon fbi = bi;
                  loadMapAction(md.getMapIcon(), false);
                  // to wait until map is actually loaded
                  SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                      md.zoomTo(fbi);
                    }
                  }
                  );
                }
                break;
              }
              case 140:
                if (e.isShiftDown()) {
                  bi.editIcon();
                  bi.updateIcon();
                } else {
                  MapDisplay md = bi.getParentMap();
                  if (md != map && md != null) {
                    // An unloaded map is given the icon's centre as its view point before loading,
                    // so it opens there. A map that is already loaded is centred after the switch
                    // instead.
                    boolean loaded = md.isLoaded();
                    if (!loaded) md.setMapPoint(bi.getCentre());
                    loadMapAction(bi.getParentMap().getMapIcon(), false);
                    if (loaded) Util.centerOn(bi, true);
                  } else {
                    if (bi.getParentMap() != null) {
                      Util.centerOn(bi, true);
                    } else {
                      // With no parent map, a double click toggles the character sheet on or off.
                      if (!bi.displayCharSheet()) bi.addSheetPanel();
                      else if (bi.displayCharSheet()) bi.removeSheetPanel();
                    }
                  }
                }
                break;
              case 150:
              case 160:
                if (e.isShiftDown()) {
                  bi.editIcon();
                  bi.updateIcon();
                } else {
                  if (bi.getParentMap() != null) {
                    if (bi.getParentMap() != map) {
                      bi.getParentMap().setMapPoint(bi.getCentre());
                      loadMapAction(bi.getParentMap().getMapIcon(), false);
                    } else {
                      Util.centerOn(bi, true);
                    }
                  } else {
                    if (!bi.displayCharSheet()) bi.addSheetPanel();
                    else if (bi.displayCharSheet()) bi.removeSheetPanel();
                  }
                }
                break;
              case 170: // document
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  viewDoc(FileUtil.addContent(((DocIcon)bi).getFileName()));
                }
                break;
              case 180: // image
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  viewImage(FileUtil.addContent
                        (((ImgIcon)bi).getFileName()));
                }
                break;
              case 177: // movie
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  viewMovie(FileUtil.addContent(((DocIcon)bi).getFileName()),
                                     false);
                }
                break;
              case 230: // encounter
                if (!e.isShiftDown()) {
                  if (bi.getParentMap() != null) {
                    if (bi.getParentMap() != map) {
                      bi.getParentMap().setMapPoint(bi.getCentre());
                      loadMapAction(bi.getParentMap().getMapIcon(), false);
                    } else {
                      Util.centerOn(bi, true);
                    }
                  }
                } else {
                  ((EncounterIcon)bi).editEncounter(false);
                }
                break;
              case 175: // note
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  ((NoteIcon)bi).viewNote();
                }
                break;
              case 172: // url
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  ((UrlIcon)bi).loadURL();
                }
                break;
              case 190: // sound
                playSound(true, ((SoundIcon)bi).getSoundFile());
                break;
              case 220: // party member
                // A party member stands for another icon, and the navigation acts on that icon.
                bi = ((PartyMemberIcon)bi).bi;
                if (bi.getParentMap() == map && map != null) {
                  Util.centerOn(bi, true);
                } else {
                  tree.scrollPathToVisible(new TreePath(bi.getPath()));
                }
                break;
              case 240:
                if (bi.getParentMap() != null) {
                  if (bi.getParentMap() != map) {
                    bi.getParentMap().setMapPoint(bi.getCentre());
                    loadMapAction(bi.getParentMap().getMapIcon(), false);
                  } else {
                    Util.centerOn(bi, true);
                  }
                }
                break;
              default:
                break;
            }
          }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) mousePressed(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        // A plain left-button release with no Shift and no Ctrl (Meta on the Mac) collapses the
        // selection to the released-on item, on the map and in other trees. Releasing over empty
        // space clears it.
        if (e.isPopupTrigger()) {
          mousePressed(e);
        } else {
          // deselect things
          if (SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown() &&
              (!Mapper.isMac && !e.isControlDown() ||
               Mapper.isMac && !e.isMetaDown())) {
            KTree tree = (KTree)e.getSource();
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
            BaseIcon lbi = null;
            if (selPath != null) lbi = (BaseIcon)selPath.getLastPathComponent();
            if (map != null) map.deselectAllBut(lbi);
            clearOtherSelections(lbi, false, false);
          }
        }
      }
    };
    // Keeps each icon's selected flag equal to the tree selection. The checks skip setSelected
    // when the flag already matches.
    cTree.addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e) {
        TreePath[] tp = e.getPaths();
        if (tp != null) {
          for (int i = 0; i < tp.length; i++) {
            BaseIcon bi = (BaseIcon)tp[i].getLastPathComponent();
            if (e.isAddedPath(i)) {
              if (!bi.isSelected()) bi.setSelected(true);
            } else {
              if (bi.isSelected()) bi.setSelected(false);
            }
          }
        }
      }
    }
    );
    // The menu shortcut key plus Up, Down, Home or End is bound to a no-op. This keeps the tree's
    // own selection moves off those keys, which the key listener below uses to reorder items.
    InputMap im = cTree.getInputMap();
    DummyAction dummyAction = new DummyAction();
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                                  Toolkit.getDefaultToolkit().
                                  getMenuShortcutKeyMask(), false),
           dummyAction);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
                                  Toolkit.getDefaultToolkit().
                                  getMenuShortcutKeyMask(), false),
           dummyAction);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
                                  Toolkit.getDefaultToolkit().
                                  getMenuShortcutKeyMask(), false),
           dummyAction);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,
                                  Toolkit.getDefaultToolkit().
                                  getMenuShortcutKeyMask(), false),
           dummyAction);
    treeKeyListener = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (Mapper.config.keyboardDisabled()) return;
        KTree tree = (KTree)e.getSource();
        int key = e.getKeyCode();

        switch (key) {
          case KeyEvent.VK_BACK_SPACE:
          case KeyEvent.VK_DELETE:
            // Consumed so the tree does not also act on Backspace or Delete. Holding Shift passes
            // false as the second argument.
            e.consume();
            deleteAction(null, !e.isShiftDown());
            return;
          case KeyEvent.VK_ENTER:
            if (map != null) {
              map.keyPressed(e);
            }
            return;
          case KeyEvent.VK_UP:
          case KeyEvent.VK_KP_UP:
            // The menu shortcut mask is Ctrl on most platforms and Command on the Mac. Without it
            // the arrow keys fall through to normal tree navigation.
            if ((e.getModifiers() & Toolkit.getDefaultToolkit().
                 getMenuShortcutKeyMask()) != 0) {
              e.consume();
              tree.moveUpAction();
            }
            return;
          case KeyEvent.VK_DOWN:
          case KeyEvent.VK_KP_DOWN:
            if ((e.getModifiers() & Toolkit.getDefaultToolkit().
                 getMenuShortcutKeyMask()) != 0) {
              e.consume();
              tree.moveDownAction();
            }
            return;
          case KeyEvent.VK_HOME:
            if ((e.getModifiers() & Toolkit.getDefaultToolkit().
                 getMenuShortcutKeyMask()) != 0) {
              e.consume();
              tree.moveFirstAction();
            }
            return;
          case KeyEvent.VK_END:
            if ((e.getModifiers() & Toolkit.getDefaultToolkit().
                 getMenuShortcutKeyMask()) != 0) {
              e.consume();
              tree.moveLastAction();
            }
            return;
          default:
            return;
        }
      }

      @Override
      public void keyTyped(KeyEvent e) {
      }

      @Override
      public void keyReleased(KeyEvent e) {
        if (Mapper.config.keyboardDisabled()) return;
        KTree tree = (KTree)e.getSource();
        int key = e.getKeyCode();
        // T opens the chat only when a map is loaded and neither Ctrl nor Meta is held, which
        // leaves shortcut combinations alone.
        if (key == KeyEvent.VK_T && map != null && !e.isControlDown() &&
            !e.isMetaDown()) {
          e.consume();
          Mapper.chatPanel.activate();
        } else if (key == KeyEvent.VK_D) {
          BaseIcon bi =
              (BaseIcon)tree.getLastSelectedPathComponent();
          if (bi != null && bi.isMutable()) {
            bi.showQDD(!bi.qddVisible());
          }
        } else if (key == KeyEvent.VK_N && e.isAltDown()) {
          BaseIcon bi =
              (BaseIcon)tree.getLastSelectedPathComponent();
          if (bi != null && bi.canContainFolder()) {
            newFolderAction(bi);
          }
        }
      }
    };
    cTree.addMouseListener(treeMouseListener);
    cTree.addKeyListener(treeKeyListener);

    toolBar.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) Util.showMenu(e, createToolbarMenu());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) Util.showMenu(e, createToolbarMenu());
      }
    }
    );

    this.addKeyListener(this);

    mapListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        JScrollPane sp = null;
        // The selected tab is not always a scroll pane, for example a sheet tab. In that case
        // nothing happens and the current map stays as it was.
        try {
          sp = (JScrollPane)mapPane.getSelectedComponent();
        } catch (ClassCastException ee) {
          return;
        }
        // Tab changes only switch the current map when bigMachine is set.
        if (!Mapper.config.bigMachine()) return;
        if (sp != null) {
          // Before switching away, the old map stores its view point and drops its selection.
          if (map != null && map.getScrollComponent() != sp) {
            map.setMapPoint();
            map.deselectAllBut(null);
          }
          // Iterates over an array copy of the synchronized list, so no lock is held while
          // setCurrentMap runs and other threads may change the list meanwhile.
          MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
          for (MapDisplay md : maps) {
            if (md.getScrollComponent() == sp) {
              setCurrentMap(md);
              md.requestFocus();
              return;
            }
          }
        }
      }
    };
    mapPane.addChangeListener(mapListener);
    mapPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // A middle or right click while the left button is held closes the current tab. A sheet
        // tab removes its sheet, but only if its icon still has a parent. A map tab unloads the
        // current map.
        if ((e.getButton() == MouseEvent.BUTTON2 ||
             e.getButton() == MouseEvent.BUTTON3) &&
            (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
          Component c = mapPane.getSelectedComponent();
          if (c instanceof IComp) {
            BaseIcon bi = (BaseIcon)((IComp)c).getCompParent();
            if (bi != null && bi.getParent() != null) {
              bi.removeCharSheet();
            }
          } else if (c instanceof JScrollPane) {
            unloadMap(map);
          }
        } else {
          if (e.isPopupTrigger()) {
            e.consume();
            Util.showMenu(e, createTabMenu());
          }
        }
      }

      @Override
      public void mouseClicked(MouseEvent e) {
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        // The same chord is excluded here, so closing a tab never opens the tab menu as well.
        if (e.isPopupTrigger() &&
            (e.getButton() != MouseEvent.BUTTON2 &&
             e.getButton() != MouseEvent.BUTTON3 ||
             (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0)) {
          e.consume();
          Util.showMenu(e, createTabMenu());
        }
      }
    }
    );

    leftPane.setLayout(new BorderLayout());
    JPanel tpa = new JPanel(new BorderLayout());
    tpa.add(ctabPane, BorderLayout.CENTER);
    JPanel jp = new JPanel(new BorderLayout());
    jp.add(Mapper.audioPanel, BorderLayout.NORTH);
    mapper.addStatusPanel(jp, BorderLayout.SOUTH);
    tpa.add(jp, BorderLayout.SOUTH);
    leftPane.add(tpa, BorderLayout.CENTER);
    setTreeLocation(Mapper.config.treeDocked());
    dchatPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
    dchatPanel.setDividerSize(5);
    dchatPanel.setTopComponent(mapPane);
    if (Mapper.config.chatDocked()) {
      Mapper.iconOverlay.addChatPanel(Mapper.chatPanel.getPanel(true));
      Mapper.chatPanel.getPanel(true);
      // A one-shot timer that attaches the docked chat panel 500 ms after start-up and restores
      // its divider. A saved location is used only if it is above 0 and below the split pane's
      // maximum; anything else puts the divider at the maximum.
      Timer timer = new Timer(500, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
          Timer tt = (Timer)evt.getSource();
          dchatPanel.setBottomComponent(Mapper.chatPanel.getPanel(true));
          if (Mapper.config.getChatDividerLocation() > 0 &&
              Mapper.config.getChatDividerLocation() <
              dchatPanel.getMaximumDividerLocation()) {
            dchatPanel.setDividerLocation(Mapper.config.getChatDividerLocation());
          } else {
            dchatPanel.setDividerLocation(dchatPanel.
                                          getMaximumDividerLocation());
          }
          tt.stop();
        }
      }
      );
      timer.start();
    }
    jSplitPane1.setRightComponent(dchatPanel);

    // restore the saved tree divider location
    if (!Mapper.config.treeHidden()) {
      // If the tree is hidden, the divider is left alone. A docked tree uses its saved location
      // when that is above 0, and 130 otherwise.
      if (Mapper.config.getDividerLocation() > 0 && Mapper.config.treeDocked()) {
        jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
      } else if (Mapper.config.treeDocked()) {
        jSplitPane1.setDividerLocation(130);
      }
    }

    mapper.setupPlugins(this);
    // The fixed 1024×768 size replaces the size computed by pack.
    pack();
    this.setSize(new Dimension(1024, 768));
  }
}
