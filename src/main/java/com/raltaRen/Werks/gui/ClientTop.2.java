package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeCellEditor;
import com.raltaRen.Werks.impl.CampaignTreeCellRenderer;
import com.raltaRen.Werks.impl.CampaignTreeModel;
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

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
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
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ClientTop extends MyFrame implements KeyListener {
    public static String ClientTitle;
    private String id_string;

    protected Mapper mapper = Mapper.getInstance();
    public MapDisplay map;
    String localHost;      // name of local machine, where we are running
    JSplitPane jSplitPane1 = new JSplitPane();
    JPanel leftPane = new JPanel();
    private MapThumbnail mapThumb;
    public JTabbedPane leftTab = new JTabbedPane();
    public JTabbedPane mapPane = new MyTabPane();
    public DnDJTree cTree;                 // the campaign tree
    final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
    public JToolBar toolBar = new MyToolBar("raltaRen.Werks");    // toolbar for controlling map movements
    public JTextArea msgText = new JTextArea();                        // master's message texts
    public JTextArea noteText = new JTextArea();

    public MouseListener treeMouseListener;
    public KeyListener treeKeyListener;

    JToggleButton zoomToggle;
    JToggleButton measureToggle;
    JToggleButton awayToggle;
    JToggleButton chatAsToggle;
    JToggleButton showThreatToggle;

    JPanel mtPane;
    JButton openConnectionButton;
    JButton closeConnectionButton;
    JButton browseButton;
    private JLabel clientMoveLabel;
    private BaseIcon chatterID;

    public JPanel diconPanel;
    public JPanel diconParentPanel;

    /**
     * Does nothing useful. It only occupies the tree key bindings set up further down.
     */
    class DummyAction extends AbstractAction {
      @Override
      public void actionPerformed(ActionEvent e) {
        System.out.println("DUMMY ACTION");
      }
    }

    private void jbInit() {
        try {
          localHost = InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e) {
          JOptionPane.showMessageDialog(null,"OS Problem - Could not determine local host name");
          localHost = "unknown";
        }
        catch(IndexOutOfBoundsException e) {
          JOptionPane.showMessageDialog(null,"OS Problem - Could not determine local host name");
          localHost = "unknown";
        }

        // Unique per run of this client: the host name followed by the start time in milliseconds.
        // For example, "alpha" and 123456 give "alpha123456". The tree mouse listener compares it
        // with client IDs.
        id_string = localHost + System.currentTimeMillis();

        getContentPane().setLayout(new BorderLayout());
        this.setSize(new Dimension(1024,768));
        ClientTitle = "raltaRen.Werks Player v" + Version.getShortVersionString();
        setTitle(ClientTitle);
        setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());

        // Runs before the first Mapper.config read below.
        loadConfig();

        mapThumb = new MapThumbnail();
        Mapper.setIconFont();

        this.setJMenuBar(createMenuBar());
        toolBar.setRollover(true);


        //this sets some visual components to what is most esthetically pleasing
        //when running the different Apple JVMs
        final boolean specialMac =  Mapper.isMac && MyProps.hasAppleProps();

        JButton b = new MyButton(ImageCache.getIcon("ConnectToMasterN","connect_n.png"));
        b.setFocusable(false);
        b.setRolloverIcon(ImageCache.getIcon("ConnectToMasterH","connect_h.png"));
        b.setPressedIcon(ImageCache.getIcon("ConnectToMasterP","connect_p.png"));
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        if(!specialMac)
          b.setMargin(new Insets(0,0,0,0));
        else
          b.setMargin(new Insets(0,0,0,2));
        openConnectionButton = b;
        b.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            openConnection(true);
          }
        });
        b.setToolTipText("Connect to a master");
        // The listener is attached whether or not config shows the button, so the field is always
        // usable.
        if(Mapper.config.showOpenConnect())
          toolBar.add(b);

        b = new MyButton(ImageCache.getIcon("DisconnectFromMasterN","disconnect_n.png"));
        b.setFocusable(false);
        b.setRolloverIcon(ImageCache.getIcon("DisconnectFromMasterH","disconnect_h.png"));
        b.setPressedIcon(ImageCache.getIcon("DisconnectFromMasterP","disconnect_p.png"));
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        if(!specialMac)
          b.setMargin(new Insets(0,0,0,0));
        else
          b.setMargin(new Insets(0,0,0,2));
        b.setEnabled(false);
        closeConnectionButton = b;
        b.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The connection is closed only when checkCharSheetEdit(false) returns true.
            if(checkCharSheetEdit(false))
              closeConnection();
          }
        });
        b.setToolTipText("Close connection");
        if(Mapper.config.showCloseConnect())
          toolBar.add(b);

        // Unlike its neighbours, this button is added regardless of config and always starts
        // disabled.
        browseButton = b = new MyButton(ImageCache.getIcon("BrowseN","browse_icons_n.png"));
        b.setFocusable(false);
        b.setRolloverIcon(ImageCache.getIcon("BrowseH","browse_icons_h.png"));
        b.setPressedIcon(ImageCache.getIcon("BrowseP","browse_icons_p.png"));
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        if(!specialMac)
          b.setMargin(new Insets(0,0,0,0));
        else
          b.setMargin(new Insets(0,0,0,2));
        b.setEnabled(false);
        b.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            SendMsg.browseIcons();
          }
        });
        b.setEnabled(false);
        b.setToolTipText("Icon browsing is disabled");
        toolBar.add(b);

        awayToggle = new JToggleButton(ImageCache.getIcon("AwayFromKeyboardN","away_from_keyboard_n.png"));
        awayToggle.setFocusable(false);
        awayToggle.setRolloverIcon(ImageCache.getIcon("AwayFromKeyboardH","away_from_keyboard_h.png"));
        awayToggle.setPressedIcon(ImageCache.getIcon("AwayFromKeyboardP","away_from_keyboard_p.png"));
        awayToggle.setSelectedIcon(ImageCache.getIcon("AwayFromKeyboardS","away_from_keyboard_p.png"));
        if(!specialMac) {
          awayToggle.setFocusPainted(false);
          awayToggle.setBorderPainted(false);
          awayToggle.setContentAreaFilled(false);
        }
        awayToggle.setMargin(new Insets(0,0,0,0));
        awayToggle.setEnabled(false);
        awayToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            setAway(awayToggle.isSelected(), true);
          }
        });
        awayToggle.setToolTipText("Tell everyone you are away from your keyboard");
        if(Mapper.config.showAway())
          toolBar.add(awayToggle);

        clientMoveLabel = new JLabel(ImageCache.getIcon("ClientParticipationN","player_participation_n.png"));
        clientMoveLabel.setToolTipText("Player participation is disabled");
        toolBar.add(clientMoveLabel);

        chatAsToggle = new JToggleButton(ImageCache.getIcon("ChatAsN","chat_as_n.png"));
        chatAsToggle.setFocusable(false);
        chatAsToggle.setRolloverIcon(ImageCache.getIcon("ChatAsH","chat_as_n.png"));
        chatAsToggle.setPressedIcon(ImageCache.getIcon("ChatAsP","chat_as_n.png"));
        chatAsToggle.setSelectedIcon(ImageCache.getIcon("ChatAsS","chat_as_s.png"));
        if(!specialMac) {
          chatAsToggle.setFocusPainted(false);
          chatAsToggle.setBorderPainted(false);
          chatAsToggle.setContentAreaFilled(false);
        }
        // Unlike the other toggles, chatAs is drawn flat on Apple JVMs as well.
        chatAsToggle.setFocusPainted(false);
        chatAsToggle.setBorderPainted(false);
        chatAsToggle.setContentAreaFilled(false);
        chatAsToggle.setMargin(new Insets(0,0,0,0));
        chatAsToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Exactly one selected icon that is not already the chatter becomes the chatter. No
            // selection, several selected icons, or clicking again with the chatter selected all
            // clear it.
            ArrayList<BaseIcon> al = getSelectedIcons();
            if(al != null && al.size() == 1 && al.get(0) != chatterID)
              setChatter(al.get(0));
            else
              setChatter(null);
          }
        });
        chatAsToggle.setToolTipText("Not currently chatting as an icon.");
        if(Mapper.config.showChatAs())
          toolBar.add(chatAsToggle);

        showThreatToggle = new JToggleButton(ImageCache.getIcon("ShowThreatN","threatened_area_n.png"));
        showThreatToggle.setFocusable(false);
        showThreatToggle.setRolloverIcon(ImageCache.getIcon("ShowThreatH","threatened_area_h.png"));
        showThreatToggle.setPressedIcon(ImageCache.getIcon("ShowThreatP","threatened_area_p.png"));
        showThreatToggle.setSelectedIcon(ImageCache.getIcon("ShowThreatS","threatened_area_p.png"));
        if(!specialMac) {
          showThreatToggle.setFocusPainted(false);
          showThreatToggle.setBorderPainted(false);
          showThreatToggle.setContentAreaFilled(false);
        }
        showThreatToggle.setMargin(new Insets(0,0,0,0));
        showThreatToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JToggleButton tb = (JToggleButton)e.getSource();
            // Saved to config at once. A repaint happens only if a map is open.
            Mapper.config.setShowThreat(tb.isSelected());
            Mapper.config.save();
            if(map != null)
              map.repaint();
          }
        });
        showThreatToggle.setToolTipText("Toggle displaying threatened area");
        // setSelected fires no ActionEvent, so restoring the saved state neither saves the config
        // again nor repaints.
        showThreatToggle.setSelected(Mapper.config.showThreat());
        if(Mapper.config.showThreatButton())
          toolBar.add(showThreatToggle);

        zoomToggle = new JToggleButton(ImageCache.getIcon("ZoomMapN","map_zoom_n.png"));
        zoomToggle.setFocusable(false);
        zoomToggle.setRolloverIcon(ImageCache.getIcon("ZoomMapH","map_zoom_h.png"));
        zoomToggle.setPressedIcon(ImageCache.getIcon("ZoomMapP","map_zoom_p.png"));
        zoomToggle.setSelectedIcon(ImageCache.getIcon("ZoomMapS","map_zoom_p.png"));
        if(!specialMac) {
          zoomToggle.setFocusPainted(false);
          zoomToggle.setBorderPainted(false);
          zoomToggle.setContentAreaFilled(false);
        }
        zoomToggle.setMargin(new Insets(0,0,0,0));
        zoomToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
                zoomAction();
          }
        });
        zoomToggle.setToolTipText("Zoom out to show the full map  (O)");
        if(Mapper.config.showZoom())
          toolBar.add(zoomToggle);
        zoomToggle.setEnabled(false);

        measureToggle = new JToggleButton(ImageCache.getIcon("MeasureN","measure_n.png"));
        measureToggle.setFocusable(false);
        measureToggle.setRolloverIcon(ImageCache.getIcon("MeasureH","measure_h.png"));
        measureToggle.setPressedIcon(ImageCache.getIcon("MeasureP","measure_p.png"));
        measureToggle.setSelectedIcon(ImageCache.getIcon("MeasureS","measure_p.png"));
        if(!specialMac) {
          measureToggle.setFocusPainted(false);
          measureToggle.setBorderPainted(false);
          measureToggle.setContentAreaFilled(false);
        }
        measureToggle.setMargin(new Insets(0,0,0,0));
        measureToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            measureAction();
          }
        });
        measureToggle.setToolTipText("Measure distances on the map");
        if(Mapper.config.showMeasure())
          toolBar.add(measureToggle);
        measureToggle.setEnabled(false);


        toolBar.add(mapper.msgButton);

        // A hidden toolbar lives in the popup layer, invisible and not floatable, instead of in
        // the frame's north edge.
        if(Mapper.config.hideToolbar()) {
          ((MyToolBar)toolBar).setFloating(true);
          toolBar.setVisible(false);
          toolBar.setFloatable(false);
          getLayeredPane().add(toolBar,JLayeredPane.POPUP_LAYER);
        }
        else
          add(toolBar, BorderLayout.NORTH);

        leftPane.setLayout(new BorderLayout());
        leftPane.add(leftTab , BorderLayout.CENTER);
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(Mapper.audioPanel, BorderLayout.NORTH);
        mapper.addStatusPanel(jp,BorderLayout.SOUTH);
        leftPane.add(jp, BorderLayout.SOUTH);

        jSplitPane1.setContinuousLayout(true);
        jSplitPane1.setDividerSize(5);
        jSplitPane1.setOneTouchExpandable(true);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        JPanel pp1 = new JPanel(new BorderLayout());
        JPanel pp2 = new JPanel(new BorderLayout());
        JPanel pp3 = new JPanel(new BorderLayout());
        mtPane = pp3;
        // The thumbnail and zoom window are placed here only when config asks for it. mtPane is
        // kept either way.
        if(Mapper.config.thumbInIT()) {
          pp3.add(mapThumb, BorderLayout.WEST);
          pp3.add(mapper.getZoomWindow(), BorderLayout.EAST);
        }
        pp2.add(pp3,BorderLayout.WEST);
        diconPanel = pp2;
        diconParentPanel = pp1;
        pp2.add(Mapper.iconOverlay, BorderLayout.CENTER);
        pp1.add(jSplitPane1, BorderLayout.CENTER);
        // Called only after diconPanel and diconParentPanel are set and the split pane sits in
        // pp1.
        setIconLocation(Mapper.config.iconsDocked());
        mainPanel.add(pp1, BorderLayout.CENTER);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        //set up campaign tree panel

        JPanel tab1 = new JPanel();
        tab1.setLayout(new BorderLayout());
        JScrollPane tabScroll1 = new JScrollPane();
        tab1.add(tabScroll1,BorderLayout.CENTER);

        // The model is built with a null root, so the root must exist before the tree is created.
        // It stays hidden (setRootVisible(false) below).
        ctm.setRoot(new BaseIcon("root"));
        cTree = new DnDJTree(ctm, this);
        ToolTipManager.sharedInstance().registerComponent(cTree);

        cTree.setEditable (true);
        cTree.setRootVisible(false);
        cTree.setCellEditor (new CampaignTreeCellEditor (cTree, false));
        cTree.setCellRenderer (new CampaignTreeCellRenderer());
        // allow multiple items to be selected
        cTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tabScroll1.getViewport().add(cTree, null);

        msgText.setEditable (false);
        msgText.setDragEnabled(true);
        msgText.setLineWrap(true);
        msgText.setWrapStyleWord (true);
        msgText.setRows(10);
        msgText.setColumns(60);

        noteText.setEditable (false);
        noteText.setDragEnabled(true);
        noteText.setLineWrap(true);
        noteText.setWrapStyleWord (true);
        noteText.setRows(20);
        noteText.setColumns(60);

        leftTab.addMouseListener(new MouseAdapter() {
                  public void mousePressed(MouseEvent e) {
                    if(e.isPopupTrigger()) {
                      e.consume();
                      Util.showMenu(e,createCDockMenu());
                    }
                  }
                  public void mouseClicked(MouseEvent e) {
                  }
                  public void mouseReleased(MouseEvent e) {
                    if(e.isPopupTrigger()) {
                      e.consume();
                      Util.showMenu(e,createCDockMenu());
                    }
                  }
                });

        leftTab.add(tab1, "Campaign");
        Mapper.loadScripts();
        // Runs after the Campaign tab exists and the scripts are loaded.
        setTreeLocation(Mapper.config.treeDocked());
        mapPane.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
            // middle or right button while the left button is held closes the tab's character sheet
            if((e.getButton() == 2 || e.getButton() == 3) && ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)) {
              Component c = mapPane.getSelectedComponent();
              if(c instanceof IComp) {
                BaseIcon bi = (BaseIcon)((IComp)c).getCompParent();
                if(bi != null)
                  bi.removeCharSheet();
              }
            }
            else if(e.isPopupTrigger()) {
              Util.showMenu(e,createTabMenu());
              return;
            }
          }

          public void mouseClicked(MouseEvent e) {

          }

          public void mouseReleased(MouseEvent e) {
            // The middle- or right-click with the left button held is the close-sheet gesture.
            // Leaving it out here keeps that chord from also opening the tab menu on release.
            if(e.isPopupTrigger() && !((e.getButton() == 2 || e.getButton() == 3) && ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0))) {
              Util.showMenu(e,createTabMenu());
              return;
            }
          }
        });

        if(Mapper.config.chatDocked())
          Mapper.iconOverlay.addChatPanel(Mapper.chatPanel.getPanel(true));

        jSplitPane1.setRightComponent(mapPane);
        // restore the saved divider location, or fit it to the map thumbnail
        if(!Mapper.config.treeHidden()) {
          // A saved location is used only if it is positive and the tree is docked. Otherwise the
          // divider sits 50 pixels past the thumbnail size: a 150-pixel thumbnail gives 200. A
          // hidden tree keeps the split pane's default.
          if(Mapper.config.getDividerLocation() > 0 && Mapper.config.treeDocked())
            jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
          else if(Mapper.config.treeDocked())
            jSplitPane1.setDividerLocation(mapThumb.getThumbSize()+50);
        }
        // The session name is appended to the static title built earlier.
        setTitle(ClientTitle+" [" + Mapper.config.getSessionName() + "]");


        treeMouseListener = new MouseAdapter() {

          @Override
          public void mousePressed(MouseEvent e) {
            KTree tr = (KTree)e.getSource();

            // get the tree path under the mouse
            TreePath selPath = tr.getPathForLocation(e.getX() ,e.getY());
            // A click on empty tree space clears the selection and does nothing else.
            if (selPath == null) {
              // user clicked out side of tree contents - deselected all of them
              clearSelectedIcons();
              return;
            }

            TreePath[] selPaths = tr.getSelectionPaths();
            // Nothing selected yet, so the clicked row is selected first. This guarantees selPaths
            // is non-empty for everything below.
            if (selPaths == null) {
              tr.setSelectionPath(selPath);
              selPaths = tr.getSelectionPaths();
            }
            // This is the last selected path, which need not be the row under the mouse. The map
            // keeps this one icon when other selections are dropped.
            BaseIcon lbi = (BaseIcon) selPaths[selPaths.length-1].getLastPathComponent();
            // The platform's multi-select modifier keeps the existing map selection: Ctrl
            // elsewhere, Command (meta) on Mac. Without it, the map drops every selected icon but
            // lbi.
            if (( !Mapper.isMac  &&  !e.isControlDown()) || (Mapper.isMac && !e.isMetaDown()) )
            {
              // if neither control key is pressed
              if (map != null)
                map.deselectAllBut(lbi);
            }

            // go through all selected items and mark them as selected
            for (int i = 0; i < selPaths.length; i++)
            {
              BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
              if (!bi.isSelected())
                bi.setSelected(true);
            }

            BaseIcon bi = lbi;


            //If right click, do a menu event.  If left double click, act on the icon
            if (!bi.checkLock()) {
            	lbi.setSelected(false);
              return;
            }
            // Types 110 and 140 to 160 act only on exactly two clicks. The playable types 140 to
            // 160 toggle the quick display on three or more clicks, and only when moveOK and
            // sheetIsPublic both hold. Types 170 to 180 act on every click count of two or more.
            if (!e.isPopupTrigger() && (e.getClickCount() >= 2 ) && SwingUtilities.isLeftMouseButton(e))
            {
              switch (bi.getType()) {
                case 110:   // map
                  if(e.getClickCount() == 2)
                    centerOnAction(null);
                 break;

                case 140:
                case 150:
                case 160:
                  if(e.getClickCount() == 2)
                    centerOnAction(null);
                  else {
                    if (bi.moveOK() && bi.sheetIsPublic())
                    {
                      bi.showQDD(!bi.qddVisible());
                    }
                  }
                  break;

                case 170: {   // document
                  viewDoc(bi.getName(false), ((DocIcon)bi).getFileName());
                  break;
                }
                case 172:     // url
                {
                  ((UrlIcon)bi).loadURL();
                  break;
                }
                case 177:     // movie
                	viewMovie(((DocIcon)bi).getFileName(),true);
                    break;
                case 180:     // image
                  viewImage(bi.getName(true), ((ImgIcon)bi).getFileName());
                  break;

                case 200:     // another client
                  // A double click on our own client icon is ignored. Only icons whose client ID
                  // differs from id_string open a message dialog.
                  if(!((ClientIcon)bi).client.getID().equals(id_string)) {
                    BaseIcon fbi = bi;
                    // The dialog is opened after the current mouse event has finished dispatching.
                    SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                        msgDialog(fbi);
                      }
                    });
                  }
                  break;

                default:
                  break;
              }
            }
            else if (e.isPopupTrigger())
            {
              JPopupMenu menu = null;
              if(selPaths != null) {
                // search through already selected and don't change if found
                boolean found = false;
                for(int i = 0; i < selPaths.length; i++) {
                  if(selPaths[i].equals(selPath)) {
                    found = true;
                    break;
                  }
                }
                if(!found)
                  tr.setSelectionPath(selPath);
              }
              else
                tr.setSelectionPath(selPath);
              // The menu is chosen from the last entry of the selection captured before any
              // reselection just above. The order of checks matters for an icon that answers true
              // to several of them: PC, media or URL wins over map, then player, then playable
              // icon.
              bi = (BaseIcon) selPaths[selPaths.length-1].getLastPathComponent();
              if (bi.isPC() || bi.isMedia() || bi.isURL())
                menu = bi.createPopupMenu(tr);
              else if (bi.isMap()) {
                menu = createMapMenu(bi);
              }
              else if(bi.isPlayer())
                menu = createClientMenu(bi);
              else if (bi.isPlayableIcon())
                menu = createIconMenu(bi);

              if(menu != null)
                Util.showMenu(e,menu);
              return;
            }

          }

          @Override
          public void mouseClicked(MouseEvent e) {
            // Whether press or release is the popup trigger depends on the platform, so both are
            // routed through mousePressed. That reruns the selection logic for the click.
            if(e.isPopupTrigger()) {
              mousePressed(e);
              return;
            }
          }

          // this can throw the popup menu also
          @Override
          public void mouseReleased(MouseEvent e) {
            if(e.isPopupTrigger()) {
              mousePressed(e);
              return;
            }
          }
        }; // end of mouse listener

        // mirror the tree selection onto the icons
        cTree.addTreeSelectionListener (new TreeSelectionListener () {

          // Keeps each icon's selected flag in step with the tree, including changes made from the
          // keyboard. Added paths are set, removed paths cleared.
          public void valueChanged (TreeSelectionEvent e) {
            TreePath tp[] = e.getPaths();
            if (tp != null) {
              for(int i = 0; i < tp.length; i++) {
                BaseIcon bi = (BaseIcon) tp[i].getLastPathComponent();
                if (e.isAddedPath(i))
                  bi.setSelected(true);
                else
                  bi.setSelected(false);
              }
            }
          }
        }
          );

        // put the menu-shortcut tree navigation keystrokes into dummy actions
        InputMap im = cTree.getInputMap();
        DummyAction dummyAction = new DummyAction();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),false),
            dummyAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),false),
            dummyAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),false),
            dummyAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(),false),
            dummyAction);

        treeKeyListener = new  KeyAdapter () {
          @Override
          public void keyPressed(KeyEvent e) {

            // When the keyboard is disabled in config, every tree key shortcut is ignored.
            if(Mapper.config.keyboardDisabled())
              return;

            int key = e.getKeyCode();

            switch(key) {
              case KeyEvent.VK_UP:
              case KeyEvent.VK_KP_UP:
                // The menu shortcut key is Command on Mac and Ctrl elsewhere.
                if(( (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0))
                {
                  e.consume ();
                  cTree.moveUpAction();
                }
                break;

              case KeyEvent.VK_DOWN:
              case KeyEvent.VK_KP_DOWN:
                if(( (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0))
                {
                  e.consume ();
                  cTree.moveDownAction();
                }
                break;

              case KeyEvent.VK_HOME:
                if(((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0))
                {
                  e.consume ();
                  cTree.moveFirstAction();
                }
                break;

              case KeyEvent.VK_END:
                if(((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0))
                {
                  e.consume ();
                  cTree.moveLastAction();
                }
                break;

              case KeyEvent.VK_ENTER:
              case KeyEvent.VK_T:
                // Only an unmodified Enter or T opens chat, and only while a map exists.
                if(map != null && e.getModifiers() == 0) {
                  e.consume();
                  Mapper.chatPanel.activate();
                }
                break;


              default:
                break;
            }  // end of switch

          } // end of key pressed

          public void keyReleased (KeyEvent e) {

            if(Mapper.config.keyboardDisabled())
              return;

            int key = e.getKeyCode();

            // An unmodified D toggles the quick display of the last selected icon. It uses the
            // same conditions as a triple click on a playable icon.
            if (key == KeyEvent.VK_D && e.getModifiers() == 0)
            {
              BaseIcon bi = (BaseIcon) cTree.getLastSelectedPathComponent();
              if (bi != null  &&  bi.moveOK() && bi.sheetIsPublic())
              {
                bi.showQDD(!bi.qddVisible());
              }
            }
          }
        };

        cTree.addMouseListener(treeMouseListener);
        cTree.addKeyListener(treeKeyListener);

        toolBar.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
            if(e.isPopupTrigger())
              Util.showMenu(e,createToolbarMenu());
          }
          public void mouseClicked(MouseEvent e) {
          }
          public void mouseReleased(MouseEvent e) {
            if(e.isPopupTrigger())
              Util.showMenu(e,createToolbarMenu());
          }
        });

        // The frame also handles its own key events through this class's KeyListener methods.
        addKeyListener(this);
        // Plugins are set up only after all UI pieces and listeners exist. The multicast job
        // starts last.
        mapper.setupPlugins(this);

        startMulticastJob();

      }


}
