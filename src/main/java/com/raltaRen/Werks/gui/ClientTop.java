/*
 * Runs the main window of the player client: the menus, the toolbar, the campaign tree on the left
 * and the tab pane holding the map and character sheets. The constructor calls jbInit, which
 * builds the window and, as its last step, starts background threads that collect announced games
 * into multicastList and pubGameList. openConnection connects on a worker thread and then pauses
 * that discovery. Mapper property events and methods such as setMap, addIconToList and
 * removeIconFromList keep the tree model ctm matched to the icons of the current map. cachedFiles
 * maps received files to their local copies and is saved per game directory. clearAll tears
 * everything down by queuing ordered steps on the event dispatch thread, and fireEvent passes
 * script events to the registered listeners.
 */
package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.MasterConnection;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.FileDialogField;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.components.RotateWindow;
import com.raltaRen.Werks.gui.dialogs.AvatarDialog;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.dialogs.PrefsDialog;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.CharSheetPanel;
import com.raltaRen.Werks.gui.panels.HtmlPanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeCellEditor;
import com.raltaRen.Werks.impl.CampaignTreeCellRenderer;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.msgs.MsgConnect;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.script.pub.CalendarEvent;
import com.raltaRen.Werks.script.pub.CalendarListener;
import com.raltaRen.Werks.script.pub.ClientEvent;
import com.raltaRen.Werks.script.pub.ClientListener;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.script.pub.CombatListener;
import com.raltaRen.Werks.script.pub.IconEvent;
import com.raltaRen.Werks.script.pub.IconListener;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.script.pub.MapEvent;
import com.raltaRen.Werks.script.pub.MapListener;
import com.raltaRen.Werks.script.pub.ScriptEvent;
import com.raltaRen.Werks.script.pub.ScriptListener;
import com.raltaRen.Werks.util.BrowserLauncher;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * Main client frame. It owns the map tab pane and the campaign tree model, runs the game discovery
 * threads, and dispatches script events to registered listeners.
 * Main client window: holds the map display, the left tab pane with the tree, the map tab pane and
 * the toolbar, and builds the popup menus shown over them.
 */
public class ClientTop extends MyFrame implements KeyListener {
	/**
	 * Base window title built in jbInit; setSessionName and closeConnection append the session
	 * name in brackets.
	 */
	public static String ClientTitle;
	/**
	 * Set by the constructor before jbInit runs, returned by getInstance and cleared at the end of
	 * dispose.
	 */
	static ClientTop instance;

	/**
	 * Local host name followed by the start time in milliseconds. addClient, controlIcon and the
	 * tree double-click handler compare client IDs against it to tell this client's own entry
	 * apart from other players.
	 */
	private String id_string;
	/**
	 * Shared Mapper singleton; dispose sets the field to null, so code that may run after dispose
	 * calls Mapper.getInstance() instead.
	 */
	protected Mapper mapper = Mapper.getInstance();

	JMenu fileMenu;
	JMenuItem editNotesItem;
	JMenuItem viewNotesItem;
	JMenuItem viewMsgsItem;
	JCheckBoxMenuItem masterModeItem;

	/**
	 * Map now shown, or null when there is none. setMap replaces it and clearAll and dispose clear
	 * it, so almost every method tests it for null before use.
	 */
	public MapDisplay map;

	String localHost;      // name of local machine, where we are running
	/**
	 * Always ends in a slash because callers append file names such as cache.lst straight onto it.
	 * It starts as the shared cache folder and createCacheDir switches it to a per-game subfolder.
	 */
	public String cacheDir;

	/**
	 * The left side holds leftPane while the tree is docked; the right side always holds mapPane.
	 */
	JSplitPane jSplitPane1 = new JSplitPane();
	JPanel leftPane = new JPanel();
	private MapThumbnail mapThumb;
	public JTabbedPane leftTab = new JTabbedPane();
	public JTabbedPane mapPane = new MyTabPane();
	public DnDJTree cTree;                 // the campaign tree
	/**
	 * Tree model whose hidden placeholder root holds players, maps and icons as its children. It
	 * is final, so dispose empties it with setRoot(null) instead of dropping it.
	 */
	final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
	/**
	 * Built once; createToolbarMenu adds and removes its buttons at computed positions, so the
	 * order in which jbInit adds them matters.
	 */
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
	/**
	 * Setting this field to null is the stop signal: the multicast loop runs only while it is
	 * non-null.
	 */
	Thread multicastThread;
	/**
	 * Same stop-signal pattern as multicastThread, for the loop that reads the public game list.
	 */
	Thread pubGameThread;
	/**Don't finish threads, just suspend execution.**/
	boolean suspend_thread;

	JPanel mtPane;

	/**
	 * Scale saved by zoomAction before it zooms out to the minimum, and restored when the zoom
	 * toggle is released.
	 */
	int cur_scale;

	JButton openConnectionButton;
	JButton closeConnectionButton;

	JButton browseButton;

	/**
	 * Set only through enableClientMove; hpOK also needs clientHP to be true.
	 */
	public boolean clientMove;

	public boolean clientHP;

	public boolean clientPendingHP;

	/**
	 * Local client record. Its name follows the session name, and controlIcon gives it to icons
	 * whose controller ID equals id_string.
	 */
	public ClientWorker clientClient;
	/**
	 * Floating frame that holds leftPane while the tree is undocked, otherwise null.
	 */
	private JFrame treeDialog;
	/**
	 * Floating frame that holds diconPanel while the icon toolbar is undocked, otherwise null.
	 */
	private JFrame iconDialog;
	private JLabel clientMoveLabel;
	/**
	 * Last value given to setBrowsingEnabled; the IconBrowser listeners use it to restore the
	 * browse button when the browser closes.
	 */
	private boolean browsingEnabled;

	/**
	 * Tabs added through addMapPanel. clearAll removes every other tab from mapPane but keeps
	 * these.
	 */
	private ArrayList<Component> externalMapPanes = new ArrayList<Component>();
	/**
	 * Maps a real file name to the path of its local cached copy. The map is synchronized, but
	 * iterating over it still needs a lock on the map, as saveCachedFileList and getCachedFiles
	 * take.
	 */
	private final Map<String, String> cachedFiles = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Icon the player is currently chatting as; null means chatting under the session name.
	 */
	private BaseIcon chatterID;
	private boolean isAway;
	private boolean isChatting;

	private MulticastSocket multicastSocket;
	/**
	 * Games found on the local network, written by the multicast thread and addMulticastGame and
	 * read by OpenConnectionDialog. Iteration locks the list itself.
	 */
	protected final List<Game> multicastList = Collections.synchronizedList(new ArrayList<Game>());
	/**
	 * Games from the public list, replaced in full by each successful fetch of the public-game
	 * thread.
	 */
	protected final List<Game> pubGameList = Collections.synchronizedList(new ArrayList<Game>());

	/**
	 * Open sound-name list dialog; the Get sound names menu item shows this one again instead of
	 * asking the master a second time.
	 */
	private SelectFromListDialog soundsDialog;

	public JPanel diconPanel;
	public JPanel diconParentPanel;

	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Raw list of ScriptObj entries; scriptAssigned and removeScript match entries with equals.
	 */
	private ArrayList scriptList = new ArrayList();

	/* char id of the last character loaded */
	public long req_charID = -1, last_char_id = -1;

	/**
	 * Set true after connecting when a character is to be reloaded; the startup timer in
	 * openConnection waits until it is false again.
	 */
	public boolean waiting_for_startup;

	/**
	 * Game of the last successful connection; openConnection(false) reuses it to reconnect.
	 */
	private Game lastGame;

	/**
	 * Time at which an unanswered ping was sent, or 0 when no ping is outstanding;
	 * updateMasterPing resets it to 0.
	 */
	private long pingSent;

	/**
	 * Connection dialog while it is open, so clearMulticastList and addMulticastGame can rebuild
	 * its list.
	 */
	private OpenConnectionDialog ocd;

	private IconBrowser iconBrowser;

	private String[] avatarNames;

	/**
	 * Single listener registered with Mapper for several icon property names in the constructor.
	 */
	private PropertyChangeListener propChange;

	/**
	 * No-op action bound in the tree's InputMap to the menu-shortcut navigation keys, which
	 * overrides the tree's own actions for them; it only prints a line if it ever runs.
	 */
	class DummyAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			System.out.println("DUMMY ACTION");
		}
	}

	/**
	 * Tears down the frame. clearAll(true, null) queues its work on the event thread without
	 * waiting, so those queued tasks may run after the fields below are already null, which is why
	 * they test toolBar and mapPane for null.
	 */
	public void dispose() {
		clearAll(true, null);
		id_string = null;
		mapper = null;
		lastGame = null;

		fileMenu = null;
		editNotesItem = null;
		viewNotesItem = null;
		viewMsgsItem = null;

		localHost = null;
		cacheDir = null;

		jSplitPane1 = null;
		leftPane = null;
		mapThumb = null;
		leftTab = null;
		mapPane = null;
		cTree = null;
		// ctm is final, so its contents are dropped by giving it no root.
		ctm.setRoot(null);
		iconBrowser = null;
		toolBar = null;
		msgText = null;
		noteText = null;
		treeMouseListener = null;
		treeKeyListener = null;
		zoomToggle = null;
		measureToggle = null;
		awayToggle = null;
		chatAsToggle = null;
		showThreatToggle = null;
		// Runs before the thread fields are nulled, because it reads them to find and stop the
		// threads.
		stopMulticastJob();
		multicastThread = null;
		pubGameThread = null;
		mtPane = null;

		openConnectionButton = null;
		closeConnectionButton = null;

		clientClient = null;
		// the mapper field has already been cleared above
		Mapper.getInstance().calIcon = null;

		treeDialog = null;
		iconDialog = null;
		clientMoveLabel = null;

		browseButton = null;

		externalMapPanes = null;
		cachedFiles.clear();
		chatterID = null;
		multicastSocket = null;
		multicastList.clear();
		pubGameList.clear();
		soundsDialog = null;
		diconPanel = null;
		diconParentPanel = null;
		listenerList = null;
		avatarNames = null;
		// instance is cleared last, just before the superclass dispose, so getInstance keeps
		// returning this frame while the clean-up above runs.
		instance = null;
		super.dispose();
	}

	/**
	 * Builds the frame, sets up the local client record and registers for icon property events
	 * from Mapper.
	 */
	public ClientTop() {
		cacheDir = MyProps.getPrefsDir() + "/cache/";
		// Assigned before jbInit so getInstance() already returns this frame while the window is
		// being built.
		instance = this;
		// Lets the processWindowEvent override receive window events such as WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		jbInit();
		// Starts from an empty image cache so images of an earlier session are not reused.
		ImageCache.clearImageCache();
		clientClient = new ClientWorker();

		// Without a stored session name one is made from the last four digits of the current time
		// in milliseconds; for example 1700000012345 gives "Player_2345".
		if (Mapper.config.getSessionName() == null) {
			String xx = Long.toString(System.currentTimeMillis());
			Mapper.config.setSessionName("Player_".concat(xx.substring(xx.length() - 4)));
		}
		clientClient.setName(Mapper.config.getSessionName());

		// Routes icon events from Mapper. Selection changes add or remove the tree selection,
		// drag-point changes made on this client are sent to the master, hiding removes a node
		// from the tree while unhiding adds it back, and every other registered name just
		// refreshes the node.
		propChange = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String propName = evt.getPropertyName();
				if ("IconSelected".equals(propName)) {
					// Update the tree node
					BaseIcon bi = (BaseIcon) evt.getSource();
					if (bi.isSelected()) {
						addSelectNodeForIcon(bi);
					} else {
						removeSelectNodeForIcon(bi, false);
					}
				} else if ("AddDragPoint".equals(propName)) {
					DragPointProperty dpp = (DragPointProperty) evt.getNewValue();
					// External drag points came from the master, so only local ones are sent on,
					// which stops them being echoed back.
					if (!dpp.isExternal()) {
						SendMsg.addDragPoint(null, dpp.getIcon(), dpp.getPoint());
					}
				} else if ("RemDragPoint".equals(propName)) {
					DragPointProperty dpp = (DragPointProperty) evt.getNewValue();
					if (!dpp.isExternal()) {
						SendMsg.removeDragPoint(null, dpp.getIcon());
					}
				} else if ("IconHiddden".equals(propName)) {
					BaseIcon bi = (BaseIcon) evt.getSource();
					if (bi.isHidden()) {
						removeIconFromList(bi);
					} else {
						addIconToList(bi);
						updateNode(bi);
					}
				} else {
					updateNode((BaseIcon) evt.getSource());
				}
			}
		};
		// The names registered here must match those tested in propChange exactly, including the
		// spelling "IconHiddden".
		mapper.addPropertyChangeListener("IconSelected", propChange);
		mapper.addPropertyChangeListener("AddDragPoint", propChange);
		mapper.addPropertyChangeListener("RemDragPoint", propChange);
		mapper.addPropertyChangeListener("IconNode", propChange);
		mapper.addPropertyChangeListener("HitPointsAdjusted", propChange);
		mapper.addPropertyChangeListener("IconHiddden", propChange);
		mapper.addPropertyChangeListener("IconCurrentImage", propChange);
		// On the Windows look and feel, a change of the desktop theme refreshes the look and feel
		// through Mapper.
		if (Mapper.isWindowsUI) {
			Toolkit.getDefaultToolkit().addPropertyChangeListener("win.xpstyle.themeActive", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					mapper.updateLAF();
				}
			});
		}
	}

	/**
	 * Floating frames are not inside this frame's component tree, so a look-and-feel change has to
	 * be applied to each of them separately.
	 */
	public void updateLAF() {
		if (treeDialog != null) {
			SwingUtilities.updateComponentTreeUI(treeDialog);
		}
		if (iconDialog != null) {
			SwingUtilities.updateComponentTreeUI(iconDialog);
		}
		if (map != null && map.diDialog != null) {
			SwingUtilities.updateComponentTreeUI(map.diDialog);
		}
	}

    /**
     * Builds the whole window in a fixed order: host ID, saved configuration, menu bar, toolbar,
     * panels, tree, listeners, plug-ins and finally the discovery threads.
     */
    private void jbInit() {
        try {
          // The host name goes into id_string and the own-entry test in createClientMenu; on
          // failure the name "unknown" is used.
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

        // For example host "myhost" at time 1700000000000 gives "myhost1700000000000".
        id_string = localHost + System.currentTimeMillis();

        getContentPane().setLayout(new BorderLayout());
        this.setSize(new Dimension(1024,768));
        ClientTitle = "raltaRen.Werks Player v" + Version.getShortVersionString();
        setTitle(ClientTitle);
        setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());

        // Runs before any toolbar button is made, because each button's visibility and the docking
        // choices below are read from the configuration this may import.
        loadConfig();

        // Must exist before the panel layout below, which puts it into mtPane and uses its size
        // for the divider.
        mapThumb = new MapThumbnail();
        Mapper.setIconFont();

        this.setJMenuBar(createMenuBar());
        toolBar.setRollover(true);


        //this sets some visual components to what is most esthetically pleasing
        //when running the different Apple JVMs
        final boolean specialMac =  Mapper.isMac && MyProps.hasAppleProps();

        // Each toolbar button is always created, even if hidden, so createToolbarMenu can add it
        // to the toolbar later.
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
        if(Mapper.config.showOpenConnect())
          toolBar.add(b);

        // Starts disabled; openConnection enables it after connecting and closeConnection disables
        // it again.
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
            // Disconnects only when no character sheet is being edited or the user agrees to drop
            // the edits.
            if(checkCharSheetEdit(false))
              closeConnection();
          }
        });
        b.setToolTipText("Close connection");
        if(Mapper.config.showCloseConnect())
          toolBar.add(b);

        // Always added to the toolbar, unlike the optional buttons, so createToolbarMenu counts it
        // as a fixed slot; setBrowsingEnabled turns it on and changes its icon.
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

        // Enabled only while connected; pressing it announces the away state to the master through
        // setAway.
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

        // Label, not a button, that shows whether player participation is on; it always takes a
        // fixed toolbar slot.
        clientMoveLabel = new JLabel(ImageCache.getIcon("ClientParticipationN","player_participation_n.png"));
        clientMoveLabel.setToolTipText("Player participation is disabled");
        toolBar.add(clientMoveLabel);

        // Stays enabled; its action decides whether to start or stop chatting as an icon.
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
        chatAsToggle.setFocusPainted(false);
        chatAsToggle.setBorderPainted(false);
        chatAsToggle.setContentAreaFilled(false);
        chatAsToggle.setMargin(new Insets(0,0,0,0));
        chatAsToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Starts chatting as the selected icon only when exactly one icon is selected and it
            // is not already the chatter; any other case, including pressing it again, returns to
            // chatting as self.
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
        // The state is saved to the configuration at once and the map redrawn to show or hide
        // threatened areas.
        showThreatToggle.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JToggleButton tb = (JToggleButton)e.getSource();
            Mapper.config.setShowThreat(tb.isSelected());
            Mapper.config.save();
            if(map != null)
              map.repaint();
          }
        });
        showThreatToggle.setToolTipText("Toggle displaying threatened area");
        showThreatToggle.setSelected(Mapper.config.showThreat());
        if(Mapper.config.showThreatButton())
          toolBar.add(showThreatToggle);

        // Disabled until a connection exists; the O key in its tip is handled outside this class.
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

        // Disabled until a connection exists; measureAction puts the state into mapper.measuring.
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

        // With the toolbar hidden it sits, invisible and not floatable, in the popup layer of the
        // layered pane instead of at the top of the frame.
        if(Mapper.config.hideToolbar()) {
          ((MyToolBar)toolBar).setFloating(true);
          toolBar.setVisible(false);
          toolBar.setFloatable(false);
          getLayeredPane().add(toolBar,JLayeredPane.POPUP_LAYER);
        }
        else
          add(toolBar, BorderLayout.NORTH);

        // The tab pane fills leftPane; the audio panel and the status panel sit below it.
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

        // pp1 holds the split pane in its centre and gets the icon panel at its bottom from
        // setIconLocation; pp2, kept as diconPanel, holds pp3 and the icon overlay; pp3, kept as
        // mtPane, holds the map thumbnail and zoom window when thumbInIT is set.
        JPanel pp1 = new JPanel(new BorderLayout());
        JPanel pp2 = new JPanel(new BorderLayout());
        JPanel pp3 = new JPanel(new BorderLayout());
        mtPane = pp3;
        if(Mapper.config.thumbInIT()) {
          pp3.add(mapThumb, BorderLayout.WEST);
          pp3.add(mapper.getZoomWindow(), BorderLayout.EAST);
        }
        pp2.add(pp3,BorderLayout.WEST);
        diconPanel = pp2;
        diconParentPanel = pp1;
        pp2.add(Mapper.iconOverlay, BorderLayout.CENTER);
        pp1.add(jSplitPane1, BorderLayout.CENTER);
        // Called only after diconPanel and diconParentPanel are assigned, since it moves
        // diconPanel into or out of diconParentPanel.
        setIconLocation(Mapper.config.iconsDocked());
        mainPanel.add(pp1, BorderLayout.CENTER);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        //set up campaign tree panel

        JPanel tab1 = new JPanel();
        tab1.setLayout(new BorderLayout());
        JScrollPane tabScroll1 = new JScrollPane();
        tab1.add(tabScroll1,BorderLayout.CENTER);

        // Placeholder root; it is hidden below and every real entry is added as its child.
        ctm.setRoot(new BaseIcon("root"));
        cTree = new DnDJTree(ctm, this);
        ToolTipManager.sharedInstance().registerComponent(cTree);

        // A custom editor and renderer show the BaseIcon nodes.
        cTree.setEditable (true);
        cTree.setRootVisible(false);
        cTree.setCellEditor (new CampaignTreeCellEditor (cTree, false));
        cTree.setCellRenderer (new CampaignTreeCellRenderer());
        // allow multiple items to be selected
        cTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tabScroll1.getViewport().add(cTree, null);

        // Read-only store of received messages; showNewMessage appends to it and noteActions(2)
        // shows it.
        msgText.setEditable (false);
        msgText.setDragEnabled(true);
        msgText.setLineWrap(true);
        msgText.setWrapStyleWord (true);
        msgText.setRows(10);
        msgText.setColumns(60);

        // Read-only store of player notes; noteActions(0) and noteActions(1) copy its text into
        // their windows.
        noteText.setEditable (false);
        noteText.setDragEnabled(true);
        noteText.setLineWrap(true);
        noteText.setWrapStyleWord (true);
        noteText.setRows(20);
        noteText.setColumns(60);

        // The popup is tried on both press and release because platforms differ on which of the
        // two is the popup trigger.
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
        // Runs before setTreeLocation moves leftPane, possibly into a floating frame.
        Mapper.loadScripts();
        // Needs leftPane and the split pane to be ready, because it places leftPane into one of
        // them.
        setTreeLocation(Mapper.config.treeDocked());
        mapPane.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
            // middle or right button while the left button is held closes the tab's character sheet
            if((e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3) && ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)) {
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

          // Release shows the tab menu unless it is the same chord that closed a character sheet
          // on press.
          public void mouseReleased(MouseEvent e) {
            if(e.isPopupTrigger() && !((e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3) && ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0))) {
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
          // A saved divider position above 0 is restored; otherwise it is set to the thumbnail
          // size plus 50, for example 150 for a thumbnail size of 100.
          if(Mapper.config.getDividerLocation() > 0 && Mapper.config.treeDocked())
            jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
          else if(Mapper.config.treeDocked())
            jSplitPane1.setDividerLocation(mapThumb.getThumbSize()+50);
        }
        setTitle(ClientTitle+" [" + Mapper.config.getSessionName() + "]");


        // Handles clicks in the campaign tree: it mirrors the tree selection onto icons, acts on
        // double clicks and shows the context menu that fits the clicked icon.
        treeMouseListener = new MouseAdapter() {

          @Override
          public void mousePressed(MouseEvent e) {
            // The event source is used, not cTree, so the same listener works for any KTree it is
            // attached to.
            KTree tr = (KTree)e.getSource();

            // get the tree path under the mouse
            TreePath selPath = tr.getPathForLocation(e.getX() ,e.getY());
            if (selPath == null) {
              // user clicked out side of tree contents - deselected all of them
              clearSelectedIcons();
              return;
            }

            // With nothing selected yet, the clicked row becomes the selection so the code below
            // has at least one path.
            TreePath[] selPaths = tr.getSelectionPaths();
            if (selPaths == null) {
              tr.setSelectionPath(selPath);
              selPaths = tr.getSelectionPaths();
            }
            // lbi is the last entry of the selection, which the map keeps selected when other
            // icons are deselected.
            BaseIcon lbi = (BaseIcon) selPaths[selPaths.length-1].getLastPathComponent();
            // Mac uses the Meta (Command) key and other platforms the Control key to add to a
            // selection.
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
            	// An icon that fails checkLock is deselected again and gets no further handling.
            	lbi.setSelected(false);
              return;
            }
            // Double-click actions run only for the left button and never for a popup trigger.
            if (!e.isPopupTrigger() && (e.getClickCount() >= 2 ) && SwingUtilities.isLeftMouseButton(e))
            {
              switch (bi.getType()) {
                case BaseIcon.T_Map:   // map
                  if(e.getClickCount() == 2)
                    centerOnAction(null);
                 break;

                case BaseIcon.T_Item:
                case BaseIcon.T_Character:
                case BaseIcon.T_NPC:
                  // A double click centres on the icon; three or more clicks toggle its quick dice
                  // display when the icon may be moved and its sheet is public.
                  if(e.getClickCount() == 2)
                    centerOnAction(null);
                  else {
                    if (bi.moveOK() && bi.sheetIsPublic())
                    {
                      bi.showQDD(!bi.qddVisible());
                    }
                  }
                  break;

                case BaseIcon.T_Doc: {   // document
                  // Documents open in their own viewer window using the name shown in the tree and
                  // the cached file name.
                  viewDoc(bi.getName(false), ((DocIcon)bi).getFileName());
                  break;
                }
                case BaseIcon.T_Url:     // url
                {
                  ((UrlIcon)bi).loadURL();
                  break;
                }
                case BaseIcon.T_Movie:     // movie
                	viewMovie(((DocIcon)bi).getFileName(),true);
                    break;
                case BaseIcon.T_Image:     // image
                  viewImage(bi.getName(true), ((ImgIcon)bi).getFileName());
                  break;

                case BaseIcon.T_Client:     // another client
                  // Clicking this client's own entry does nothing; for other clients the message
                  // dialog opens after the mouse handling has finished.
                  if(!((ClientIcon)bi).client.getID().equals(id_string)) {
                    BaseIcon fbi = bi;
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
                // A right click outside the current selection makes the clicked row the only
                // selection, so the menu matches the row under the mouse.
                if(!found) {
                  tr.setSelectionPath(selPath);
                  selPaths = new TreePath[] { selPath };
                }
              }
              else
                tr.setSelectionPath(selPath);
              // The menu is chosen from the last entry of the selection as it stands after the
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

          // Some platforms report the popup trigger on click or release, so both are sent through
          // mousePressed.
          @Override
          public void mouseClicked(MouseEvent e) {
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

          // Copies each added or removed tree path onto the icon's selected flag, keeping icons
          // matched to the tree selection.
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
        // The menu-shortcut arrow, Home and End strokes are bound to the no-op action so the key
        // listener below can use them to reorder nodes.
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

        // Keys on the tree: the menu-shortcut key with arrows, Home or End moves the selected
        // node, and Enter or T opens the chat.
        treeKeyListener = new  KeyAdapter () {
          @Override
          public void keyPressed(KeyEvent e) {

            // Keyboard handling can be switched off entirely in the configuration.
            if(Mapper.config.keyboardDisabled())
              return;

            int key = e.getKeyCode();

            switch(key) {
              case KeyEvent.VK_UP:
              case KeyEvent.VK_KP_UP:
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
                // Enter or T without modifiers opens chat only when a map exists; the event is
                // consumed so it does not reach the tree as well.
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

            // D with no modifiers toggles the quick dice display of the last selected node, under
            // the same rule as the triple click.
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

        // Right-clicking the toolbar opens the menu that chooses which buttons are shown.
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

        // The frame listens to its own keys; see keyPressed and keyReleased.
        addKeyListener(this);
        mapper.setupPlugins(this);

        // Discovery starts last, once the window and configuration are ready.
        startMulticastJob();

      }

    /**
     * Stops discovery: the threads end because their fields become null, and closing the socket
     * ends a blocking receive.
     */
    private void stopMulticastJob() {
        if (Mapper.haveBonjour) {
            ((BonjourUpdate)Mapper.bonjourUpdate).finish();
        }
        // Cleared so the next started loop polls at the normal rate.
        suspend_thread = false;
        if (multicastThread != null) {
            multicastThread = null;
            // The socket is taken into a local and the field cleared first, so the thread sees
            // null and does not use the socket again.
            MulticastSocket ms = multicastSocket;
            multicastSocket = null;
            if (ms != null) {
                try {
                    ms.close();
                    // Gives the multicast thread a moment to leave its loop after its socket
                    // closes.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        // Interrupting wakes the public-game thread from its sleep so it notices the null field
        // and ends.
        if (pubGameThread != null) {
            Thread t = pubGameThread;
            pubGameThread = null;
            t.interrupt();
        }
    }

    /**
     * Restarts discovery from scratch; prefsAction calls it again when the multicast port or the
     * discovery mode changes.
     */
    private void startMulticastJob() {
        stopMulticastJob();
        // The multicast listener runs only when useBonjour is off; the public-list thread further
        // below always starts.
        if (!Mapper.config.useBonjour()) {
            Runnable r = new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    InetAddress group = null;
                    try {
                        group = InetAddress.getByName("228.5.6.7");
                        multicastSocket = new MulticastSocket(Mapper.config.getMulticastPort());
                        multicastSocket.joinGroup(group);
                    } catch (IOException ex) {
                        // If the socket cannot be made, the user is told and the thread ends
                        // without starting its loop.
                        JOptionPane.showMessageDialog(
                                Mapper.getFrame(),
                                "Error creating multicast socket:\n" +
                                ex + "\nPerhaps try a different port.");
                        return;
                    }
                    Game game;
                    int lidx, idx, sleep_time;
                    while (multicastThread != null) {
                        // Polls every 3000 ms, or every 30000 ms while suspended; openConnection
                        // suspends discovery once connected.
                        sleep_time = 3000;
                        if (suspend_thread) {
                            sleep_time *= 10;
                        } else {
                            multicastList.clear();
                            try {
                                // Datagrams longer than 1000 bytes are cut to fit the buffer.
                                byte[] buf = new byte[1000];
                                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                                multicastSocket.receive(dp);
                                game = new Game();
                                // The receive time lets setupGames drop games not heard from for
                                // more than 7 seconds.
                                game.setTime(System.currentTimeMillis());
                                game.setHost(dp.getAddress().getHostAddress());
                                game.setLocal(true);

                                // Tab-terminated fields in order: port, description, game system,
                                // current players, maximum players, locked flag, then an optional
                                // version and ID. For example "5000\tMy game\tSys\t2\t6\tfalse\t"
                                // gives port 5000, 2 of 6 players and not locked.
                                String msg = new String(dp.getData(), 0, dp.getLength());
                                // lidx marks the start of the current field and idx the tab that
                                // ends it; each step moves lidx past that tab.
                                lidx = 0;
                                idx = msg.indexOf('\t', lidx);
                                // port
                                try {
                                    game.setPort(Integer.parseInt(msg.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                } catch (Exception eeee) {
                                    // malformed packet, skip it
                                    continue;
                                }
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // desc
                                game.setDesc(msg.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // game
                                game.setGameSystem(msg.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // current players
                                try {
                                    game.setCurPlayers(Integer.parseInt(msg.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // max players
                                try {
                                    game.setMaxPlayers(Integer.parseInt(msg.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // password
                                game.setLocked(msg.substring(lidx, idx).equals("true"));
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // version
                                if (idx > -1) {
                                    try {
                                        game.setVersion(Integer.parseInt(
                                                        msg.substring(lidx, idx)));
                                    } catch (NumberFormatException NFEe) {
                                    }
                                    lidx = idx + 1;
                                }
                                idx = msg.indexOf('\t', lidx);
                                // id
                                if (idx > -1) {
                                    game.setID(msg.substring(lidx, idx));
                                    lidx = idx + 1;
                                }
                                // Lets the configuration refresh its stored server entry with the
                                // newly announced details.
                                Mapper.config.updateServerFromList(game);
                                multicastList.add(game);
                            } catch (IndexOutOfBoundsException | NumberFormatException malformed) {
                                // malformed packet, skip it
                            } catch (IOException exz) {
                                if (multicastSocket != null) {
                                    try {
                                        multicastSocket.leaveGroup(group);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                        try {
                            Thread.sleep(sleep_time);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Reached after stopMulticastJob clears the thread field; the socket leaves
                    // the group and closes if it is still set.
                    if (multicastSocket != null) {
                        try {
                            multicastSocket.leaveGroup(group);
                            multicastSocket.close();
                            multicastSocket = null;
                        } catch (IOException e) {
                        }
                    }
                }
            };
            multicastThread = new Thread(r);
            // All discovery threads run at minimum priority so they do not compete with the user
            // interface.
            multicastThread.setPriority(Thread.MIN_PRIORITY);
            multicastThread.setName("MulticastJob");
            multicastThread.start();
        }

        // Fetches the public game list every 5000 ms, or every 50000 ms while suspended.
        Runnable r = new Runnable() {
            public void run() {
                int lidx, idx, olidx, oidx, sleep_time;
                String msg, msg2;
                Game game;
                while (pubGameThread != null) {
                    sleep_time = 5000;
                    if (suspend_thread) {
                        sleep_time *= 10;
                    } else {
                        try {
                            URL url =
                                new URL("http://games.example/scripts/get_ml2.pl");

                            // Any URL or I/O error skips this round and keeps the last list.
                            InputStream is = url.openStream();
                            // The whole response is read to the end before it is parsed.
                            try {
                                msg = new String(is.readAllBytes());
                            } finally {
                                is.close();
                            }

                            olidx = 0;
                            // The list is emptied only after a full response has been read, so a
                            // failed fetch leaves the previous games in place.
                            pubGameList.clear();
                            // One game per newline-terminated line; text after the last newline is
                            // ignored.
                            while ((oidx = msg.indexOf('\n', olidx)) != -1) {
                                msg2 = msg.substring(olidx, oidx);
                                game = new Game();
                                lidx = 0;
                                olidx = oidx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // host
                                game.setHost(msg2.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // port
                                try {
                                    game.setPort(Integer.parseInt(msg2.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // desc
                                game.setDesc(msg2.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // game
                                game.setGameSystem(msg2.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // current players
                                try {
                                    game.setCurPlayers(Integer.parseInt(msg2.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // max players
                                try {
                                    game.setMaxPlayers(Integer.parseInt(msg2.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // password
                                game.setLocked(msg2.substring(lidx, idx).equals("true"));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // version
                                if (idx > -1) {
                                    try {
                                        game.setVersion(
                                            Integer.parseInt(msg2.substring(lidx, idx)));
                                    } catch (NumberFormatException NFEe) {
                                    }
                                    lidx = idx + 1;
                                }
                                idx = msg2.indexOf('\t', lidx);
                                // online
                                if (idx > -1) {
                                    try {
                                        game.setOnline(Integer.parseInt(
                                            msg2.substring(lidx, idx)) == 1);
                                    } catch (NumberFormatException NFEe) {
                                    }
                                    lidx = idx + 1;
                                }
                                idx = msg2.indexOf('\t', lidx);
                                // id
                                if (idx > -1) {
                                    game.setID(msg2.substring(lidx, idx));
                                    lidx = idx + 1;
                                }
                                Mapper.config.updateServerFromList(game);
                                pubGameList.add(game);
                            }
                        } catch (MalformedURLException MUEe) {
                        } catch (IOException IOEe) {
                        } catch (IndexOutOfBoundsException | NumberFormatException malformed) {
                            // malformed list entry, skip the rest
                        }
                    }
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        pubGameThread = new Thread(r);
        pubGameThread.setPriority(Thread.MIN_PRIORITY);
        pubGameThread.setName("PublicGameJob");
        pubGameThread.start();

        // The update check runs on its own thread after a 3 second delay, so it starts after the
        // discovery threads.
        if (Mapper.config.checkForUpdates()) {
            // we do this last
            r = new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    Mapper.getInstance().checkForUpdate(false);
                }
            };
            Thread upthread = new Thread(r);
            upthread.setPriority(Thread.MIN_PRIORITY);
            upthread.setName("UpdateJob");
            upthread.start();
        }
    }

    /**
     * Listeners of all six kinds share listenerList; the class given here is the key fireEvent
     * matches on.
     */
    public final void addClientEventListener(ClientListener l) {
        listenerList.add(ClientListener.class, l);
    }

    /**
     * Ignores null and calls made after dispose, when listenerList is null.
     */
    public void removeClientEventListener(ClientListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(ClientListener.class, l);
    }

    public final void addMapEventListener(MapListener l) {
        listenerList.add(MapListener.class, l);
    }

    public void removeMapEventListener(MapListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(MapListener.class, l);
    }

    public final void addCalendarEventListener(CalendarListener l) {
        listenerList.add(CalendarListener.class, l);
    }

    public void removeCalendarEventListener(CalendarListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(CalendarListener.class, l);
    }

    public final void addScriptListener(ScriptListener l) {
        listenerList.add(ScriptListener.class, l);
    }

    public void removeScriptListener(ScriptListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(ScriptListener.class, l);
    }

    public final void addCombatListener(CombatListener l) {
        listenerList.add(CombatListener.class, l);
    }

    public void removeCombatListener(CombatListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(CombatListener.class, l);
    }

    public final void addIconListener(IconListener l) {
        listenerList.add(IconListener.class, l);
    }

    public void removeIconListener(IconListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(IconListener.class, l);
    }

    /**
     * Public entry point, sending the event to this frame's own listener list.
     */
    public void fireEvent(EventObject event) {
        fireEvent(event, listenerList);
    }

    /**
     * The listener array alternates class and listener, so the loop starts at length minus 2 and
     * steps by 2; with [ClientListener.class, a, MapListener.class, b], i is 2 and then 0. A
     * ClientEvent reaches only a, and listeners are called last-registered first.
     */
    private void fireEvent(EventObject event, EventListenerList l) {
        if (event == null) {
            return;
        }
        // Guaranteed to return a non-null array
        Object[] listeners = l.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if ((event instanceof ClientEvent) &&
                (listeners[i] == ClientListener.class)) {
                ((ClientListener)listeners[i + 1]).clientAction(
                    (ClientEvent)event);
            } else if ((event instanceof MapEvent) &&
                (listeners[i] == MapListener.class)) {
                ((MapListener)listeners[i + 1]).mapAction(
                    (MapEvent)event);
            } else if ((event instanceof CalendarEvent) &&
                (listeners[i] == CalendarListener.class)) {
                ((CalendarListener)listeners[i + 1]).calendarAction(
                    (CalendarEvent)event);
            } else if ((event instanceof ScriptEvent) &&
                (listeners[i] == ScriptListener.class)) {
                ((ScriptListener)listeners[i + 1]).scriptAction((ScriptEvent)event);
            } else if ((event instanceof CombatEvent) &&
                (listeners[i] == CombatListener.class)) {
                ((CombatListener)listeners[i + 1]).combatAction((CombatEvent)event);
            } else if ((event instanceof IconEvent) &&
                (listeners[i] == IconListener.class)) {
                ((IconListener)listeners[i + 1]).iconAction((IconEvent)event);
            }
        }
    }

    /**
     * Returns the live list, not a copy; changes the caller makes show up here.
     */
    public ArrayList getScripts() {
        return scriptList;
    }

    public void setScripts(ArrayList al) {
        scriptList = al;
    }

    /**
     * Finds a match with ScriptObj.equals, not by identity.
     */
    public boolean scriptAssigned(ScriptObj so) {
        ScriptObj tso;
        Iterator it = scriptList.iterator();
        while (it.hasNext()) {
            tso = (ScriptObj)it.next();
            if (tso.equals(so)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and disposes only the first equal entry.
     */
    public void removeScript(ScriptObj so) {
        ScriptObj tso;
        Iterator it = scriptList.iterator();
        while (it.hasNext()) {
            tso = (ScriptObj)it.next();
            if (tso.equals(so)) {
                it.remove();
                tso.dispose();
                return;
            }
        }
    }

    /**
     * Three cases: no map and no icon means a global script, whose file is deleted; a map means
     * the map drops it and the file is kept; otherwise every playable icon in the tree drops it
     * and the file is deleted.
     */
    public void deleteScript(ScriptObj so, MapDisplay md, BaseIcon bi) {
        Mapper.removeScript(so);
        String scriptDir = MyProps.getWorkingDir() + "/scripts";
        if (md == null && bi == null) {
            // global script
            removeScript(so);
            File f = new File(scriptDir, so.getFileName());
            if (f.exists()) {
                f.delete();
            }
            return;
        } else if (md != null) {
            // map script
            md.removeScript(so);
            return;
        }
        // icon script
        BaseIcon tbi = null;
        for (tbi = (BaseIcon)ctm.getRoot(); tbi != null; tbi = (BaseIcon)tbi.getNextNode()) {
            if (tbi.isPlayableIcon()) {
                tbi.removeScript(so);
            }
        }
        File f = new File(scriptDir, so.getFileName());
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Null or empty cacheFileName is ignored. A different file already recorded under realFileName
     * is deleted.
     * The new entry is stored with realFileName as key, and the list is saved after each change.
     */
    public final void addFileToCache(String cacheFileName, String realFileName) {
        // For example adding ("c/2.png", "a.png") while "a.png" maps to "c/1.png" deletes c/1.png,
        // stores the new path and saves the list. Adding the same pair again deletes nothing.
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        String s = cachedFiles.get(realFileName);
        if (s != null && !s.equals(cacheFileName)) {
            File f = new File(s);
            f.delete();
        }
        cachedFiles.put(realFileName, cacheFileName);
        saveCachedFileList();
    }

    /**
     * Null or empty names give null, as does a name with no entry.
     */
    public final String getFileFromCache(String n) {
        if (n == null || n.length() <= 0) {
            return null;
        }
        try {
            return cachedFiles.get(n);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The component is recorded at once, but the tab is added later on the event thread, so this
     * may be called from any thread.
     */
    public final void addMapPanel(String title, Icon icon, Component component, String tip) {
        if (!externalMapPanes.contains(component)) {
            externalMapPanes.add(component);
            SwingUtilities.invokeLater(
                new Runnable(){
                public void run() {
                    mapPane.addTab(title, icon, component, tip);
                }
            }
            );
        }
    }

    /**
     * Only components added through addMapPanel are removed; the tab goes away on the event
     * thread.
     */
    public final void removeMapPanel(Component component) {
        if (externalMapPanes.contains(component)) {
            externalMapPanes.remove(component);
            SwingUtilities.invokeLater(
                new Runnable(){
                public void run() {
                    mapPane.remove(component);
                }
            }
            );
        }
    }

    /**
     * While connected the shared parser is used; otherwise the parser of the selected character
     * sheet tab is used, or null when another kind of tab is selected.
     */
    public CSParser getCurrentCSP() {
        if (SendMsg.getMasterConnection() != null) {
            return Mapper.csp;
        }
        Component c = mapPane.getSelectedComponent();
        if (c instanceof CharSheetPanel) {
            return ((CharSheetPanel)c).getCSP();
        }
        return null;
    }

    /**
     * Silently ignores components that were not added through addMapPanel.
     */
    public final void configureMapPanel(String title, Icon icon, Component component, String tip) {
        if (!externalMapPanes.contains(component)) {
            return;
        }
        int idx = mapPane.indexOfComponent(component);
        mapPane.setIconAt(idx, icon);
        mapPane.setTitleAt(idx, title);
        mapPane.setToolTipTextAt(idx, tip);
    }

    /**
     * With the raltaRen.calendar property set to "Day 3" the result is "==== Day 3 (Real: <date>)
     * ====\n"; without it, "==== <date> ====\n".
     */
    public final String getDate() {
        String real_date = new Date().toString();
        String cal_date = System.getProperty("raltaRen.calendar");
        if (cal_date != null && cal_date.length() > 0) {
            real_date = " (Real: " + real_date + ")";
        } else {
            cal_date = "";
        }
        return ("==== " + cal_date + real_date + " ====\n");
    }

    /**
     * obj needs at least three slots: the full result text, the result and whether the expression
     * had dice. A fourth slot, if present, gets the integer result.
     */
    public final void parseExpr(boolean play_sound, String expr, Object[] obj) {
        DiceParser dp = new DiceParser();
        if (!play_sound) {
            dp.setPlaySound(false);
        }
        dp.parse(expr, "Plug-in");
        obj[0] = dp.getFullResult();
        obj[1] = dp.getResult();
        obj[2] = dp.hasDice();
        if (obj.length == 4) {
            obj[3] = Integer.valueOf(dp.getIntResult());
        }
    }

    public final void parseExpr(String expr, Object[] obj) {
        parseExpr(true, expr, obj);
    }

    /**
     * Each item toggles one optional button, saves the choice and puts the button back at a
     * position worked out from the buttons before it.
     */
    private JPopupMenu createToolbarMenu() {
        JPopupMenu menu = null;
        menu = new JPopupMenu();
        JMenuItem item;
        menu.add(item = new JCheckBoxMenuItem("Open connection"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowOpenConnect(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showOpenConnect()) {
                    // Open connection is always the first slot when shown.
                    toolBar.add(openConnectionButton, 0);
                } else {
                    toolBar.remove(openConnectionButton);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showOpenConnect());

        menu.add(item = new JCheckBoxMenuItem("Close connection"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowCloseConnect(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showCloseConnect()) {
                    // Close connection goes after Open connection when that is shown, so at index
                    // 1 or 0.
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    toolBar.add(closeConnectionButton, idx);
                } else {
                    toolBar.remove(closeConnectionButton);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showCloseConnect());

        menu.add(item = new JCheckBoxMenuItem("Away from keyboard"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowAway(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showAway()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    // This unconditional step counts the browse button, which is always present;
                    // with open, close and browse shown, Away goes to index 3.
                    idx++;
                    toolBar.add(awayToggle, idx);
                } else {
                    toolBar.remove(awayToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showAway());

        menu.add(item = new JCheckBoxMenuItem("Chat as"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowChatAs(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showChatAs()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    // The second unconditional step counts the participation label; with all
                    // earlier buttons shown, Chat as goes to index 5.
                    idx++;
                    toolBar.add(chatAsToggle, idx);
                } else {
                    toolBar.remove(chatAsToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showChatAs());

        menu.add(item = new JCheckBoxMenuItem("Threatened area"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowThreatButton(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showThreatButton()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showChatAs()) {
                        idx++;
                    }
                    // With every earlier button shown, the threat toggle goes to index 6.
                    toolBar.add(showThreatToggle, idx);
                } else {
                    toolBar.remove(showThreatToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showThreatButton());

        menu.add(item = new JCheckBoxMenuItem("Zoom"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowZoom(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showZoom()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showChatAs()) {
                        idx++;
                    }
                    if (Mapper.config.showThreatButton()) {
                        idx++;
                    }
                    // Zoom also counts the threat button, so with all shown it goes to index 7.
                    toolBar.add(zoomToggle, idx);
                } else {
                    toolBar.remove(zoomToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showZoom());

        menu.add(item = new JCheckBoxMenuItem("Measure"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
                Mapper.config.setShowMeasure(cb.isSelected());
                Mapper.config.save();

                if (Mapper.config.showMeasure()) {
                    int idx = 0;
                    if (Mapper.config.showOpenConnect()) {
                        idx++;
                    }
                    if (Mapper.config.showCloseConnect()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showAway()) {
                        idx++;
                    }
                    idx++;
                    if (Mapper.config.showChatAs()) {
                        idx++;
                    }
                    if (Mapper.config.showThreatButton()) {
                        idx++;
                    }
                    if (Mapper.config.showZoom()) {
                        idx++;
                    }
                    // Measure counts every earlier button, at most index 8.
                    toolBar.add(measureToggle, idx);
                } else {
                    toolBar.remove(measureToggle);
                }

                toolBar.invalidate();
                toolBar.validate();
                toolBar.repaint();
            }
        });
        item.setSelected(Mapper.config.showMeasure());

        // The toolbar is the invoker so the menu is placed relative to it.
        menu.setInvoker(toolBar);
        return menu;
    }

    /**
     * Builds the context menu for a playable icon. Most entries need the icon to be friendly and
     * under local control, and several appear only when exactly one row is selected in the tree.
     */
    final public JPopupMenu createIconMenu(final BaseIcon obi) {
        JPopupMenu menu = null;
        boolean single = true;
        try {
            // single stays true if nothing is selected, because getSelectionPaths() then returns
            // null and the exception is caught.
            single = (cTree.getSelectionPaths().length == 1);
        } catch (NullPointerException npe) {}
        menu = new JPopupMenu();

        // apply pending hp
        if (obi.hasPendingHP() && obi.pendingHpOK()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Apply Pending HP Adjustments..."));
            item.setAccelerator(KeyStroke.getKeyStroke('X'));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.applyPendingHP();
                }
            });
            menu.add(new MyMenuSeparator());
        }

        // targetting
        obi.createTargetMenu(menu);
        // The separator is added only when the target menu or the pending-HP entry put something
        // above it.
        if (menu.getComponentCount() > 0) {
            menu.add(new MyMenuSeparator());
        }

        // hit points
        if (obi.hpOK()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Adjust Hit Points..."));
            item.setAccelerator(KeyStroke.getKeyStroke('-'));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.adjustHpAction();
                }
            });
            // The adjustment history entry appears only when there is a history to show.
            if (obi.hasHpHistory()) {
                menu.add(item = new JMenuItem("Hit Point Adjustments..."));
                item.setAccelerator(KeyStroke.getKeyStroke('='));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        obi.editHpHistory();
                    }
                });
            }
        }

        // Experience can be awarded only when clients may award it; awardXP works on the whole
        // selection.
        if (obi.isFriendly() && obi.isLocalControl() && Mapper.config.clientsAwardXP()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Award Experience"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    awardXP();
                }
            });
        }

        // center on icon item
        if (single) {
            JMenuItem item;
            // Item icons get "Center on item"; every other icon kind, PCs included, gets "Center
            // on NPC".
            if (obi.isItem()) {
                menu.add(item = new JMenuItem("Center on item"));
            } else {
                menu.add(item = new JMenuItem("Center on NPC"));
            }
            item.setFont(Mapper.boldFont);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    centerOnAction(obi);
                }
            });
        }

        // current image and current name
        if (obi.isFriendly() && obi.isLocalControl()) {
            if (single) {
                obi.createCurrentImageMenu(menu);
                obi.createCurrentNameMenu(menu);
            }
            obi.createFaceMenu(menu);
        }

        // inventory
        if (single && obi.hasVisibleItems()) {
            obi.createInventoryMenu(menu);
            // drop item...
            if (single && obi.isFriendly() && obi.isLocalControl() && obi.hasVisibleItems()) {
                JMenu sub = (JMenu)menu.add(new JMenu("Drop item..."));
                BaseIcon[] items = obi.getItems();
                // "All" appears only when there is more than one item; it reads the item list
                // again when chosen.
                if (items.length > 1) {
                    JMenuItem item;
                    sub.add(item = new JMenuItem("All"));
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            BaseIcon[] titems = obi.getItems();
                            for (BaseIcon tbi : titems) {
                                SendMsg.dropItem(obi, tbi);
                            }
                        }
                    });
                    sub.add(new MyMenuSeparator());
                }
                for (BaseIcon bi : items) {
                    // An ItemIcon is listed when it shows in the full description; any other item
                    // is listed when it is visible.
                    if ((bi instanceof ItemIcon && ((ItemIcon) bi).show_in_full_desc)
                            || (!(bi instanceof ItemIcon) && bi.isVisible())) {
                        final BaseIcon fbi = bi;
                        JMenuItem ccitem = sub.add(new JMenuItem(bi.currentName()));
                        ccitem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                SendMsg.dropItem(obi, fbi);
                            }
                        });
                    }
                }
            }
        }

        // edit tables
        if (single && obi.diceOK() && Mapper.csp.hasEditableTables()) {
            JMenu esub;
            menu.add(esub = new JMenu("Edit tables"));
            for (EditableTable et : Mapper.csp.getEditableTables()) {
                JMenuItem item = esub.add(et.getLabel() + "...");
                // A shortcut of 0 means the table has no accelerator.
                if (et.getKeyboardShortcut() != 0) {
                    item.setAccelerator(KeyStroke.getKeyStroke(et.getKeyboardShortcut()));
                }
                final EditableTable fet = et;
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        obi.editTable(fet);
                    }
                });
            }
        }

        // gather icons
        if (!single && obi.moveOK()) {
            JMenuItem item = menu.add(new JMenuItem("Gather selected Icons"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (map != null) {
                        gatherIcons(map.getSelectedIconArray(), obi);
                    }
                }
            });
        }

        // playback sound(s)
        if (single && obi.isFriendly() && obi.isLocalControl() && obi.getSoundFile() != null && obi.getSoundFile().length() > 0) {
            JMenuItem item = obi.createPlayMenu(menu, obi);
            if (item != null) {
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        playSound(true, true, obi.getSoundFile());
                    }
                });
            }
        }

        // Dice panel
        obi.createDiceMenu(menu, true);

        if (obi.isFriendly() && obi.isLocalControl()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("Rotation..."));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    new RotateWindow(Mapper.getFrame(), obi);
                }
            });
        }

        obi.createScriptMenu(menu);

        // Needs an active round panel and the clientDone setting; both entries move the icon's
        // initiative to the current count.
        if (obi.isFriendly() && obi.isLocalControl() && (Mapper.roundPanel != null) && Mapper.config.clientDone()) {
            JMenuItem item = menu.add(new JMenuItem("Set initiative to now (before)"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // An icon not yet in the round reports an old initiative of 0.
                    InitWrapper iw = Mapper.roundPanel.getIconInit(obi);
                    int old_init = 0;
                    if (iw != null) old_init = iw.getInit();
                    ChatMsg msg = new ChatMsg();
                    msg.setIcon(obi);
                    msg.setSpecial(true);
                    msg.setMasterMsg(obi.currentName() + "'s initiative changed from " + old_init +  " to " + Mapper.roundPanel.getInit());
                    msg.setToMaster(true);
                    msg.setToPlayers(true);
                    msg.send();
                    // The chat announcement goes out before the change is sent; the nudge puts the
                    // icon just before or just after the current turn.
                    SendMsg.initiative(obi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.BEFORE);
                }
            });
            item = menu.add(new JMenuItem("Set initiative to now (after)"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    InitWrapper iw = Mapper.roundPanel.getIconInit(obi);
                    int old_init = 0;
                    if (iw != null) old_init = iw.getInit();
                    ChatMsg msg = new ChatMsg();
                    msg.setIcon(obi);
                    msg.setSpecial(true);
                    msg.setMasterMsg(obi.currentName() + "'s initiative changed from " + old_init +  " to " + Mapper.roundPanel.getInit());
                    msg.setToMaster(true);
                    msg.setToPlayers(true);
                    msg.send();
                    SendMsg.initiative(obi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.AFTER);
                }
            });
        }

        // temporary modifiers
        if (obi.isFriendly() && obi.isLocalControl() && obi.sheetIsPublic() && Mapper.csp.hasTempModTable()) {
            JMenuItem item = menu.add(new JMenuItem("Set temporary modifiers..."));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.editModifiers();
                }
            });
        }

        // char sheet
        if (obi.sheetIsPublic() && obi.isLocalControl() && obi.isFriendly()) {
            JCheckBoxMenuItem citem;
            menu.add(citem = new JCheckBoxMenuItem("Show character sheet"));
            citem.setAccelerator(KeyStroke.getKeyStroke('N'));
            citem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    obi.showCharSheet(((JCheckBoxMenuItem) e.getSource()).isSelected());
                }
            });
            // The check mark shows whether the sheet is already displayed; choosing it shows or
            // hides the sheet.
            citem.setSelected(obi.displayCharSheet());
        }

        if (single && obi.hasXP() && obi.isFriendly() && obi.isLocalControl()) {
            JMenuItem item;
            menu.add(item = new JMenuItem("View Experience Awards..."));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Mapper.getInstance().viewXP(obi);
                }
            });
        }

        menu.setInvoker(cTree);
        return menu;
    }

    /**
     * One item flips the tree between docked and floating.
     */
    private JPopupMenu createCDockMenu() {
        JPopupMenu menu = null;
        menu = new JPopupMenu();
        JMenuItem item;
        if (Mapper.config.treeDocked()) {
            menu.add(item = new JMenuItem("Undock"));
        } else {
            menu.add(item = new JMenuItem("Dock"));
        }
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTreeLocation(!Mapper.config.treeDocked());
                // Saving is queued until after setTreeLocation has stored the new docking state
                // and bounds.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Mapper.config.save();
                    }
                });
            }
        });

        menu.setInvoker(leftTab);
        return menu;
    }

    /**
     * A character sheet tab gets close and undock entries, a map tab gets the undock-maps entry,
     * and other tabs get no menu (null).
     */
    private JPopupMenu createTabMenu() {
        JPopupMenu menu = null;

        Component c = mapPane.getSelectedComponent();
        if (c instanceof IComp) {
            menu = new JPopupMenu();
            JMenuItem item;
            menu.add(item = new JMenuItem("Close Character Sheet"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    IComp ic = (IComp) mapPane.getSelectedComponent();
                    BaseIcon bi = (BaseIcon) ic.getCompParent();
                    bi.removeCharSheet();
                }
            });
            menu.add(item = new JMenuItem("Undock character sheets"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Mapper.config.setCharSheetsDocked(!Mapper.config.charSheetsDocked());
                    Mapper.config.save();
                    dockCharSheets();
                }
            });

            menu.setInvoker(c);
        } else if (c instanceof JScrollPane) {
            menu = new JPopupMenu();
            JMenuItem item;
            menu.add(item = new JMenuItem(Mapper.res.getString("udmPMenu")));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The map point is stored before the docking change is saved and dockMaps
                    // moves the map.
                    map.setMapPoint();
                    Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
                    Mapper.config.save();
                    dockMaps();
                }
            });
        }

        return menu;
    }

	/**
	 * Builds the single-entry menu for a map node. The entry centres on the selected node rather
	 * than on obi, which holds for a right click because that click selects the row first.
	 */
	public final JPopupMenu createMapMenu(final BaseIcon obi) {
		JPopupMenu menu = null;

		menu = new JPopupMenu();

		JMenuItem item;


		// it's a map icon

		item = new JMenuItem("Jump to Map");
		menu.add(item);
		item.setFont(Mapper.boldFont);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						centerOnAction(null);
					}
				});
			}
		});
		menu.setInvoker(cTree);

		return menu;
	}

	/**
	 * Returns null for this client's own entry, recognised by the name "<session>@<host>", such as
	 * "Player_2345@myhost".
	 */
	public final JPopupMenu createClientMenu(final BaseIcon obi) {
		JPopupMenu menu = null;

		if (obi.currentName().equals(Mapper.config.getSessionName() + "@" + localHost))
			return null;

		menu = new JPopupMenu();

		JMenuItem item;

		item = new JMenuItem("Send message");
		menu.add(item);
		item.setFont(Mapper.boldFont);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						msgDialog(obi);
					}
				});
			}
		});

		menu.setInvoker(cTree);

		return menu;
	}

	public static ClientTop getInstance() {
		return instance;
	}


	/**
	 * Imports settings from an older "c.cfg" file in the working directory: values are read in a
	 * fixed order, copied into the configuration and saved, and then the file is deleted. The
	 * reads must keep the order in which the values were written.
	 */
	private void loadConfig() {
		File f = new File("c.cfg");
		if (f.exists() && f.isFile()) {
			FileInputStream fis = null;
			ObjectInputStream ois;
			try {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
			} catch (Exception e) {
				try {
					if (fis != null)
						fis.close();
				} catch (Exception e2) {
				}
				// A file that cannot be opened as an object stream is deleted and nothing is
				// imported.
				f.delete();
				return;
			}

			Config cfg = Mapper.config;

			try {
				// The first object and the boolean after the session name are read only to move
				// past them.
				ois.readObject();
				cfg.setSessionName((String) ois.readObject());
				ois.readBoolean();
				try {
					cfg.setRoundDocked(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setTreeDocked(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					if (ois.readBoolean())
						cfg.setTreeLocation((Rectangle) ois.readObject());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setServerPort(ois.readInt());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setChatRemovalDelay(ois.readInt());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setChatColour((Color) ois.readObject());
				} catch (Exception e) {
					throw e;
				}
				// Another value read and discarded to keep the following reads aligned.
				ois.readInt();
				try {
					cfg.setFontSize(ois.readInt());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setIconBoxes(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setChatFontSize(ois.readInt());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setCharSheetsDocked(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setRenderQuality(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				// Read and discarded to keep the following reads aligned.
				try {
					ois.readInt();
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setSoundsOn(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setShowHealthBar(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setMacros((String[]) ois.readObject());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setFrameBounds((Rectangle) ois.readObject());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setChatDocked(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				try {
					cfg.setNamesHidden(ois.readBoolean());
				} catch (Exception e) {
					throw e;
				}
				// Last value in the file, read and discarded.
				try {
					ois.readBoolean();
				} catch (Exception e) {
					throw e;
				}
				try {
					ois.close();
					fis.close();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				// an exception occurred part way through; keep what was read
				// and drop the old config file
				try {
					ois.close();
					fis.close();
				} catch (Exception e2) {
				}
				// After a partial read the values already applied are kept and saved, and the file
				// is deleted so the import is not tried again.
				f.delete();
				cfg.save();
				return;
			}
			// we got here, so everything worked
			f.delete();
			cfg.save();
		}
	}

	/**
	 * Awards experience to the selected icons that this client controls, after asking for an
	 * amount and a description.
	 */
	public final void awardXP() {
		ArrayList al = getSelectedIcons();
		// Icons under other control are removed from the list before the dialog appears.
		Iterator it = al.iterator();
		while (it.hasNext()) {
			BaseIcon bi = (BaseIcon) it.next();
			if (!bi.isLocalControl()) {
				it.remove();
			}
		}

		Object[] message = new Object[1];
		Object[] options = { Mapper.res.getString("ok"), Mapper.res.getString("cancel") };

		JPanel p = new JPanel();
		JPanel p2 = new JPanel();
		JPanel p3 = new JPanel();
		JPanel p4 = new JPanel();
		JTextField f1 = new JTextField("0", 10);
		JTextField f2 = new JTextField(30);
		p.setLayout(new BorderLayout());
		p2.setLayout(new BorderLayout());
		p3.setLayout(new BorderLayout());
		p4.setLayout(new BorderLayout());
		p.add(new JLabel(Mapper.res.getString("xpDef2")), BorderLayout.NORTH);
		JLabel l = new JLabel(Mapper.res.getString("amt"));
		l.setPreferredSize(f1.getPreferredSize());
		p2.add(l, BorderLayout.WEST);
		p2.add(new JLabel(Mapper.res.getString("desc")), BorderLayout.CENTER);
		p4.add(p2, BorderLayout.NORTH);
		p3.add(f1, BorderLayout.WEST);
		p3.add(f2, BorderLayout.CENTER);
		p4.add(p3, BorderLayout.SOUTH);
		p.add(p4, BorderLayout.CENTER);
		message[0] = p;

		Focuser.focus(f1);

		// Result 0 is the OK button; any other result, including closing the dialog, awards
		// nothing.
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, Mapper.res.getString("xpClient"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

		if (r == 0) {
			it = al.iterator();

			int xp = 0;
			try {
				// An amount that does not parse cancels the whole award without a message.
				xp = KInteger.parseInt(f1.getText());
			} catch (NumberFormatException e) {
				return;
			}
			// One award with the description, amount and current date is sent for every remaining
			// icon.
			XPAward xpa = new XPAward(f2.getText(), xp, new Date().toString());
			while (it.hasNext()) {
				BaseIcon bi = (BaseIcon) it.next();
				SendMsg.xp(bi, xpa);
			}
		}
	}


	/**
	 * Resets the client after a disconnect. Some steps run at once, and the rest are queued on the
	 * event thread in this order: clear the overlay, remove map tabs, remove map icons, free the
	 * tree and caches, reset the toolbar state, and install a new root. When lock_obj is non-null
	 * the caller waits until all of that has run.
	 */
	public final void clearAll(final boolean clear_cache, final Object lock_obj) {
		// Discovery goes back to the normal poll rate.
		suspend_thread = false;
		lastGame = null;
		avatarNames = null;

		if (Mapper.haveBonjour)
			((BonjourUpdate) Mapper.bonjourUpdate).finish();

		if (Mapper.paintDialog != null) {
			Mapper.paintDialog.closeDialog();
			Mapper.paintDialog = null;
		}

		noteText.setText(null);
		msgText.setText(null);

		// The note and message items work only while connected.
		editNotesItem.setEnabled(false);
		viewNotesItem.setEnabled(false);
		viewMsgsItem.setEnabled(false);

		if (soundsDialog != null) {
			soundsDialog.setVisible(false);
			soundsDialog.dispose();
			soundsDialog = null;
		}

		// Announces to Mapper listeners that there is no current map.
		mapper.firePropertyChange("CurrentMap", map, null);	

		Mapper.clearMapThumbWindow();

		Descriptions.clearDescTable();

		if (Mapper.roundPanel != null) {
			Mapper.getInstance().removeRoundPanel();
			Mapper.roundPanel.dispose();
			Mapper.roundPanel = null;
		}

		if (mapper.calIcon != null) {
			// The calendar icon is taken off the toolbar only while the toolbar still exists,
			// which is not the case during dispose.
			if (toolBar != null)
				mapper.removeCalIcon();
			mapper.calIcon.dispose();
			mapper.calIcon = null;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Mapper.iconOverlay.clearIcons(true);
			}
		});


		// Runs backwards so removing tab i leaves the indices still to be visited unchanged; tabs
		// from addMapPanel are kept.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (mapPane != null) {
					int i = mapPane.getTabCount();

					while (i > 0) {
						i--;
						Component mc = mapPane.getComponentAt(i);
						if (!externalMapPanes.contains(mc))
							mapPane.remove(i);
					}

				}
			}
		});

		// The map is marked and detached now so other code sees no map at once; its icons are
		// removed later on the event thread.
		if (map != null) {
			final MapDisplay fmap = map;
			map.setAboutToDispose();
			map = null;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fmap.removeAllIcons(true);
				}
			});
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {	
				Mapper.iconDragHandler.clear();
				BaseIcon tbi = (BaseIcon) ctm.getRoot();
				// Detaches every node of the old tree and closes its sheets and dialogs before a
				// new root is set.
				freeTree(tbi);


				if (clear_cache) {
					cachedFiles.clear();
					ImageCache.clearImageCache();
				}
			}
		});


		SwingUtilities.invokeLater(new Runnable() {
			public void run() {	
				if (toolBar != null) {
					enableClientMove(false);
					setChatter(null);
				}
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The new empty root goes in after freeTree has run, since both are queued on the
				// same thread.
				ctm.setRoot(new BaseIcon("root"));
			}
		});

		// queued last, so the waiting caller is woken only after the work above has run
		final boolean[] done = new boolean[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (lock_obj != null) {
					synchronized(lock_obj) {
						done[0] = true;
						lock_obj.notifyAll();
					}
				}
			}
		});


		// The loop covers both a notify that arrives before the wait starts and spurious wake-ups.
		// Waiting here on the dispatch thread would block the queue that sets the flag, so callers
		// there pass null.
		if (lock_obj != null) {
			synchronized(lock_obj) {
				try {
					while (!done[0])
						lock_obj.wait();
				} catch (InterruptedException e1) {
				}
			}
		}

	}

	/**
	 * Lets the user delete whole per-game cache folders; refused while connected because the
	 * current folder would be in use.
	 */
	private void purgeCache() {
		if (SendMsg.getMasterConnection() != null) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), 
					"You can only purge cache folders when you are\nnot connected to a game.");
			return;
		}

		File f = new File(MyProps.getPrefsDir(), "cache");
		if (f.exists() && f.isDirectory()) {
			JPanel pp = new JPanel(new BorderLayout());
			JPanel p = new JPanel(new GridLayout(0, 1));
			JScrollPane sp = new JScrollPane(pp);

			ArrayList<JCheckBox> al = new ArrayList<JCheckBox>();

			pp.add(p, BorderLayout.NORTH);

			for (File tf : f.listFiles()) {
				// Only folders are offered, and names starting with a dot are skipped.
				if (tf.isDirectory() && !tf.getName().startsWith(".")) {
					JCheckBox cb = new KCheckBox(tf.getName());
					al.add(cb);
					p.add(cb);
				}
			}

			if (al.isEmpty()) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), 
						"There are no cache folders to purge.");
				return;
			}

			sp.setPreferredSize(new Dimension(300, 200));

			Object[] options = {"Delete Selected", "Cancel"};
			Object[] message = {sp};

			int r = JOptionPane.showOptionDialog(Mapper.getFrame(), 
					message, "Delete Cached Files", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

			if (r != 0)
				return;

			// delete the selected ones
			for (JCheckBox cb : al) {
				if (cb.isSelected()) {
					FileUtil.deleteDir(new File(MyProps.getPrefsDir(), "cache/" + cb.getText()));
				}
			}

			// Lookups are cleared after any deletion, including the case where no box was checked.
			cachedFiles.clear();
		}
	}

	/**
	 * Depth-first teardown: each child is freed before its parent, and the parent is then detached
	 * and its sheet, rename editor and dice display removed.
	 */
	private void freeTree(BaseIcon bi) {
		if (bi != null) {
			// Freeing a child removes it from this node, so always taking the first child
			// eventually empties the list.
			while (bi.getChildCount() > 0)
				freeTree((BaseIcon) bi.getFirstChild());
			bi.removeFromParent();
			bi.removeQDD();
			// remove any char sheet panel
			if (bi.displayCharSheet())
				bi.removeSheetPanel();
			bi.removeIconRename();
			// A map node also clears every icon from its map.
			if (bi.isMap() && ((MapIcon) bi).getParentMap() != null)
				((MapIcon) bi).getParentMap().removeAllIcons(true);
		}
	}

	/**
	 * Does nothing unless connected. The master connection is cleared first, so later sends see no
	 * connection while teardown runs.
	 */
	public final void closeConnection() {
		MasterConnection masterConn = SendMsg.getMasterConnection();
		if (masterConn != null) {
			SendMsg.setMasterConnection(null);
			saveCachedFileList();
			masterConn.closeConnection();
			closeConnectionButton.setEnabled(false);
			setTitle(ClientTitle + " [" + Mapper.config.getSessionName() + "]");
			awayToggle.setEnabled(false);
			zoomToggle.setEnabled(false);
			measureToggle.setEnabled(false);
			mapper.resetStatus();
			setBrowsingEnabled(false);
			// Passes a lock only off the dispatch thread, so the caller waits for the queued
			// clean-up only where waiting cannot block it.
			clearAll(true, EventQueue.isDispatchThread() ? null : new Object());
			// Input is enabled again after clean-up, since openConnection disables it while
			// connecting.
			mapper.enableInput();
		}
	}

	/**
	 * For a game with ID "x/y" the folder becomes "<prefs>/cache/x_y/". An existing folder has its
	 * cache list loaded.
	 */
	public final void createCacheDir(Game game) {
		cacheDir = MyProps.getPrefsDir() + "/cache/" + safeCacheName(game.getID()) + "/";

		File f = new File(cacheDir);
		if (f.exists()) {
			// A plain file in the way is renamed with ".bk" appended so the folder can be made.
			if (!f.isDirectory()) {
				File fn = new File(cacheDir + ".bk");
				f.renameTo(fn);
				f = new File(cacheDir);
				f.mkdirs();
			} else {
				loadCachedFileList();
			}
		} else // need to make it
			f.mkdirs();
		if (!f.exists())
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not create cache directory: " + cacheDir);
	}

	/**
	 * Turns a game ID into a single safe folder name: both kinds of slash become '_', "." becomes
	 * "_" and ".." becomes "__", and a null ID becomes "null".
	 */
	private static String safeCacheName(String id) {
		String s = String.valueOf(id).replace('/', '_').replace('\\', '_');
		if (s.equals(".") || s.equals(".."))
			s = s.replace('.', '_');
		return s;
	}

	/**
	 * Only with auto-reconnect on; it reuses lastGame through openConnection(false) on the event
	 * thread.
	 */
	public final void reopenConnection() {
		if (Mapper.config.autoReconnect()) {
			Runnable r = new Runnable() {
				public void run() {
					openConnection(false);
				}
			};
			Util.runOnDispatchThread(r);
		}
	}

	/**
	 * Chooses the game from the dialog or, without a dialog, uses lastGame; the connecting itself
	 * runs on a new thread so the user interface stays responsive.
	 */
	public final void openConnection(boolean show_dialog) {
		Game nextGame = null;

		if (show_dialog) {
			ocd = new OpenConnectionDialog();
			if (ocd.showDialog())
				nextGame = ocd.getGame();
			ocd = null;
		}
		else if (lastGame != null)
			nextGame = lastGame;

		if (nextGame != null) {
			final Game game = nextGame;
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					// An existing connection is closed first, unless the user chooses to keep
					// unsaved sheet edits.
					if (SendMsg.isMasterConnectionValid()) {
						if (!checkCharSheetEdit(false))
							return;
						closeConnection();
					}

					// Input stays off while connecting; it is turned back on in the failure branch
					// here, or by other code after a successful start.
					mapper.disableInput();

					final MasterConnection newConn = new MasterConnection(game);

					if (newConn.openConnection()) {
						SendMsg.setMasterConnection(newConn);

						lastGame = game;
						lastGame.bumpConnects();
						lastGame.setConnected(true);

						// The game is added to the saved servers and its list entry refreshed
						// before the configuration is saved.
						Mapper.config.addServerHost(lastGame);
						Mapper.config.updateServerInList(lastGame);

						Mapper.config.save();

						mapper.setStatusText("Connected to master.");

						closeConnectionButton.setEnabled(true);
						zoomToggle.setEnabled(true);
						measureToggle.setEnabled(true);
						awayToggle.setEnabled(true);

						editNotesItem.setEnabled(true);
						viewNotesItem.setEnabled(true);
						viewMsgsItem.setEnabled(true);

						// Once connected, discovery polls ten times less often.
						suspend_thread = true;
						Mapper.getInstance().startPingThread();
						
						// If a character was loaded in an earlier session, it is requested again
						// after startup finishes.
						if (last_char_id != -1) {
							waiting_for_startup = true;

							// request the last loaded character once startup has finished
							Timer startupTimer = new Timer(1000, new ActionListener() {
								public void actionPerformed(ActionEvent ae) {
									// The timer fires every 1000 ms and does nothing until
									// waiting_for_startup is false; it then requests the character
									// once and stops.
									if (waiting_for_startup)
										return;

									final Timer source = (Timer) ae.getSource();  
									
									req_charID = last_char_id;
									SendMsg.requestChar(last_char_id);
									source.stop();
								}
							});
							startupTimer.start();
						}
					} else {
						// No error dialog when the user cancelled the connection.
						if (!newConn.userCancelled()) {
							JOptionPane.showMessageDialog(
									ClientTop.this,
									"Failed to connect: " + newConn.getErrorMsg());
						}
						Mapper.config.save();
						mapper.enableInput();
					}
				}
			});
			t.start();
		}
	}


	/**
	 * Reads the two parallel arrays written by saveCachedFileList and pairs keys[i] with
	 * values[i].
	 */
	private void loadCachedFileList() {
		File f = new File(cacheDir + "cache.lst");
		if (f.exists() && f.isFile()) {
			cachedFiles.clear();
			try {
				FileInputStream fis = new FileInputStream(f);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					String [] keys = (String []) ois.readObject();
					String [] values = (String []) ois.readObject();
					ois.close();
					for (int i = 0; i < keys.length; i++)
						cachedFiles.put(keys[i], values[i]);
				} finally {
					fis.close();
				}
			} catch (ClassCastException e) {
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "FileNotFound: " + e);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "I/O: " + e);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Unknown: " + e);
			}
		}
	}

	/**
	 * Writes all keys and then all values as two string arrays in the same entry order, so index i
	 * of each array belongs to the same entry.
	 */
	private void saveCachedFileList() {
		File f = new File(cacheDir + "cache.lst");
		try {
			FileOutputStream fos = new FileOutputStream(f);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// The synchronized map has to be locked by hand while its entry set is iterated.
			synchronized (cachedFiles) {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				for (Map.Entry<String, String> e : cachedFiles.entrySet()) {
					keys.add(e.getKey());
					values.add(e.getValue());
				}
				oos.writeObject(keys.toArray(new String[0]));
				oos.writeObject(values.toArray(new String[0]));
			}
			oos.flush();
			oos.close();
		} catch (final FileNotFoundException e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "FileNotFound: "
					+ e);
		} catch (final IOException e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "I/O: " + e);
		} catch (final Exception e) {
			// Catch all other remotely possible errors
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Unknown: " + e);
		}
	}

	/**
	 * Asks whether to abandon character sheets that are being edited.
	 * 
	 * @return true to continue
	 */
	public final boolean checkCharSheetEdit(final boolean on_exit) {
		// Returns true at once when no node is editing a sheet; otherwise it asks, with a question
		// that depends on on_exit.
		int r = 0;
		boolean ask_about_edit = false;

		// empty tree
		if (ctm.getRoot() == null) {
			return true;
		}

		// A pre-order walk over the whole tree, stopping at the first node being edited.
		for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi
				.getNextNode()) {
			if (bi.editingCharSheet()) {
				ask_about_edit = true;
				break;
			}
		}

		if (!ask_about_edit) {
			return true;
		}

		if (on_exit) {
			r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					"At least one character sheet is\n" + "currently being edited.\n" + "Quit anyway?",
					"Abandon Edits?", JOptionPane.YES_NO_OPTION);
		} else {
			r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					"At least one character sheet is\n" + "currently being edited.\n" + "Disconnect anyway?",
					"Abandon Edits?", JOptionPane.YES_NO_OPTION);
		}

		// Only an explicit Yes continues. Closing the dialog counts as No.
		if (r != JOptionPane.YES_OPTION) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Disconnect, save window settings and exit
	 */
	public final boolean fileExit_actionPerformed(final ActionEvent e) {

		// Quitting stops here if the user keeps unsaved sheet edits.
		if (!checkCharSheetEdit(true)) {
			return false;
		}

		// disconnect the network connection before exiting
		SendMsg.closeMasterConnection();

		// Frame and dialog bounds go into the configuration before it is saved for the last time.
		Mapper.config.setFrameBounds(getBounds());
		mapper.setDialogBounds();

		if (treeDialog != null) {
			Mapper.config.setTreeLocation(treeDialog.getBounds());
		} else if (!leftPane.isVisible()) {
			Mapper.config.setDividerLocation(jSplitPane1.getLastDividerLocation());
		} else {
			Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
		}

		if (iconDialog != null) {
			Mapper.config.setIconLocation(iconDialog.getBounds());
		}
		Mapper.config.save();

		if (Mapper.haveBonjour) {
			((BonjourUpdate) Mapper.bonjourUpdate).stopCharSheetPublish();
			Mapper.stopBonjourDebug();
		}

		// on Mac, fade the window out and then quit
		if (Mapper.isMac && Mapper.javaVersion > 1.50120 && MyProps.hasAppleProps()) {
			// Fades the window by animating "Window.alpha" over 1000 ms; the animation runs
			// backwards from fraction 1, and the program exits when it ends.
			Animator animator = new Animator(1000, new TimingTarget() {
				public void timingEvent(final float fraction) {
					getRootPane().putClientProperty("Window.alpha", Float.valueOf(fraction));
				}

				public void begin() {}

				public void end() {
					System.exit(0);
				}

				public void repeat() {}
			});
			animator.setStartFraction(1.0f);
			animator.setStartDirection(Animator.Direction.BACKWARD);
			getRootPane().putClientProperty("Window.alpha", Float.valueOf(animator.getStartFraction()));
			animator.start();
			// false tells the caller that exiting is left to the end of the animation.
			return false;
		}
		System.exit(0);
		return true;
	}

	/**
	 * Window closing goes through fileExit_actionPerformed and never reaches the superclass, so
	 * refusing to quit keeps the window open.
	 */
	@Override
	protected final void processWindowEvent(final WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			fileExit_actionPerformed(null);
		} else {
			super.processWindowEvent(e);
		}
	}

	// Menu

	/**
	 * Set up the menu bar
	 */
	public final JMenuBar createMenuBar() {
		// ************************FILE MENU*******************************
		final JMenuBar menuBar = new JMenuBar();

		// On the Mac look and feel, radio menu items use the check-box icon.
		if (Mapper.isMacUI) {
			UIManager.put("RadioButtonMenuItem.checkIcon", UIManager.get("CheckBoxMenuItem.checkIcon"));
		}

		fileMenu = menuBar.add(new JMenu("File"));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		JMenuItem mi;

		// The default cursor is restored on the map before a dialog opens, here and in several
		// items below.
		mi = fileMenu.add(new JMenuItem("Connect..."));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask(), true));
		mi.setMnemonic(KeyEvent.VK_C);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				openConnection(true);
			}
		});

		mi = fileMenu.add(new JMenuItem("Disconnect"));
		mi.setMnemonic(KeyEvent.VK_D);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Disconnects only when connected and no sheet edits would be lost.
				if (SendMsg.isMasterConnectionValid() && checkCharSheetEdit(false)) {
					closeConnection();
				}
			}
		});

		fileMenu.add(new MyMenuSeparator());

		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveChatHist"), ImageCache.getIcon(
				"SaveChatHistoryTextMenu", "save.gif")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				Mapper.chatPanel.saveText();
			}
		});

		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveChatHistHTML"), ImageCache.getIcon(
				"SaveChatHistoryHtmlMenu", "save.gif")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				Mapper.chatPanel.saveHTML(false);
			}
		});

		fileMenu.add(new MyMenuSeparator());

		// A new sheet becomes a tab through addMapPanel, so clearAll keeps it.
		mi = fileMenu.add(new JMenuItem("New character sheet..."));
		mi.setMnemonic(KeyEvent.VK_N);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				CharSheetPanel csp = new CharSheetPanel();
				if (csp.isSheetValid()) {
					addMapPanel(csp.getFileName(), null, csp, csp.getFullFileName());
				}
			}
		});

		mi = fileMenu.add(new JMenuItem("Open character sheet..."));
		mi.setMnemonic(KeyEvent.VK_O);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				File f;
				// Mac uses the native chooser from FileUtil; other platforms use a Swing chooser
				// filtered to XML and opened in the content folder.
				if (!Mapper.isMacUI) {
					JFileChooser chooser = new JFileChooser();
					ExampleFileFilter filter = new ExampleFileFilter(new String[] {
						"xml"
					}, "XML files");
					chooser.addChoosableFileFilter(filter);
					chooser.setFileFilter(filter);
					chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
					chooser.setDialogTitle("Load local character sheet");

					int retval = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("openMsg"));
					if (retval != JFileChooser.APPROVE_OPTION) {
						return;
					}

					f = chooser.getSelectedFile();
				} else {
					f = FileUtil.macChooseFile("Load local character sheet", null, true,
							new String[] {
								".xml"
							}, false, false);
				}

				if (f != null) {
					CharSheetPanel csp = new CharSheetPanel(f);
					if (csp.isSheetValid()) {
						addMapPanel(csp.getFileName(), null, csp, csp.getFullFileName());
					}
				}
			}
		});

		fileMenu.add(new MyMenuSeparator());

		mi = fileMenu.add(new JMenuItem("Purge Cache..."));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				purgeCache();
			}
		});

		fileMenu.add(new MyMenuSeparator());

		// About and Exit are left out on Mac.
		if (!Mapper.isMac) {
			mi = fileMenu.add(new JMenuItem("About..."));
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, Toolkit.getDefaultToolkit()
					.getMenuShortcutKeyMask()
					| Event.SHIFT_MASK, true));
			mi.setMnemonic(KeyEvent.VK_A);
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					if (map != null) {
						map.setCursor(Cursor.getDefaultCursor());
					}
					mapper.openAbout();
				}
			});
		}

		if (!Mapper.isMac) {
			fileMenu.add(new MyMenuSeparator());
			mi = fileMenu.add(new JMenuItem("Exit"));
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit()
					.getMenuShortcutKeyMask(), true));
			mi.setMnemonic('x');
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					if (map != null) {
						map.setCursor(Cursor.getDefaultCursor());
					}
					fileExit_actionPerformed(null);
				}
			});
		}

		// *********************EDIT MENU************************
		JMenu menu = menuBar.add(new JMenu("Edit"));
		// Edit menu: avatar, chat macros, an optional editor entry, notes and preferences.
		menu.setMnemonic(KeyEvent.VK_E);

		mi = menu.add(new JMenuItem(Mapper.res.getString("avMenu")));
		mi.setMnemonic(KeyEvent.VK_A);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (!SendMsg.isMasterConnectionValid()) {
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to a master!");
				} else {
					// The avatar dialog opens only while connected.
					new AvatarDialog(ClientTop.this).showDialog();
				}
			}
		});

		mi = menu.add(new JMenuItem("Chat Macros..."));
		mi.setMnemonic(KeyEvent.VK_M);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				Mapper.getInstance().editMacros();
				// After macros are edited the frame bounds are stored too, since the configuration
				// is saved here.
				Mapper.config.setFrameBounds(getBounds());
				mapper.setDialogBounds();
				Mapper.config.save();
			}
		});

		// The editor item appears only off Mac and only when the raltaRen.editor system property is
		// set.
		if (!Mapper.isMac && System.getProperty("raltaRen.editor", null) != null) {
			// Editor entry, present only under the condition described above.
			menu.add(mi = new JMenuItem(Mapper.res.getString("joMenu")));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					Mapper.editDebug();
				}
			});
		}

		mi = menu.add(new JMenuItem("Notes..."));
		// Kept in a field so clearAll, openConnection and the note windows can enable or disable
		// it.
		editNotesItem = mi;
		mi.setMnemonic(KeyEvent.VK_N);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask()
				| Event.SHIFT_MASK, true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				editNoteAction();
			}
		});
		// Preferences are left out on Mac.
		if (!Mapper.isMac) {
			menu.add(new MyMenuSeparator());
			mi = menu.add(new JMenuItem("Preferences..."));
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit()
					.getMenuShortcutKeyMask(), true));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					prefsAction();
				}
			});
		}
		// *********************VIEW MENU************************
		menu = menuBar.add(new JMenu("View"));
		// View menu: chat history, dice, descriptions, master mode, messages, notes and Java
		// output.
		menu.setMnemonic(KeyEvent.VK_V);

		mi = menu.add(new JMenuItem("Chat History..."));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask(), true));
		mi.setMnemonic(KeyEvent.VK_C);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				Mapper.chatPanel.showHistory();
			}
		});

		mi = menu.add(new JMenuItem("Custom Dice..."));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				viewDice();
			}
		});

		mi = menu.add(new JMenuItem("Description..."));
		mi.setMnemonic(KeyEvent.VK_D);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				// When chosen with mouse button 1 the dialog always opens; through its accelerator
				// it opens only when no character sheet is locked for editing.
				if (((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) || !editingCharSheet()) {
					Descriptions.showDescDialog(Mapper.getFrame());
				}
			}
		});

		// Starts disabled; setMasterMode called from a master message enables it and sets its
		// check mark.
		masterModeItem = (JCheckBoxMenuItem) menu.add(new JCheckBoxMenuItem("Master mode"));
		masterModeItem.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				setMasterMode(false, masterModeItem.isSelected());
			}
		});
		masterModeItem.setEnabled(false);

		mi = menu.add(new JMenuItem("Messages..."));
		viewMsgsItem = mi;
		mi.setMnemonic(KeyEvent.VK_M);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Type 2 opens the read-only message window.
				noteActions(2);
			}
		});

		mi = menu.add(new JMenuItem("Notes..."));
		viewNotesItem = mi;
		mi.setMnemonic(KeyEvent.VK_N);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				// Type 1 opens the read-only notes window.
				noteActions(1);
			}
		});

		menu.add(new MyMenuSeparator());

		mi = menu.add(new JMenuItem("Java output..."));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				Mapper.viewJavaOutput();
			}
		});

		// *********************ACTION MENU************************
		menu = menuBar.add(new JMenu("Actions"));
		// Actions menu: create note, sound names, script manager and send message.
		menu.setMnemonic(KeyEvent.VK_A);

		mi = menu.add(new JMenuItem("Create note..."));
		mi.setMnemonic(KeyEvent.VK_C);
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit()
				.getMenuShortcutKeyMask()
				| Event.ALT_MASK, true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				newNoteAction();
			}
		});

		mi = menu.add(new JMenuItem("Get sound names..."));
		mi.setMnemonic(KeyEvent.VK_G);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (soundsDialog == null) {
					// The name request runs in the action, then the dialog is built on a later
					// event so the click handling ends first.
					final Object[] sns = SendMsg.requestSoundNames();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showSoundFileNames(sns);
						}
					});
				} else if (soundsDialog != null) {
					soundsDialog.setVisible(true);
				}
			}
		});

		menu.add(new MyMenuSeparator());

		mi = menu.add(new JMenuItem("Script Manager"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (Mapper.sm == null) {
					// The manager is made on first use; if its scripting library cannot be loaded
					// the user is told and nothing opens. Later uses reset the existing manager.
					try {
						Mapper.sm = new ScriptManager(Mapper.getFrame());
					} catch (NoClassDefFoundError ex) {
						JOptionPane.showMessageDialog(Mapper.getFrame(),
								"Scripting library missing -- scripting disabled");
						return;
					}
				} else {
					Mapper.sm.reset();
				}
				Mapper.sm.setVisible(true);
			}
		});

		menu.add(new MyMenuSeparator());

		mi = menu.add(new JMenuItem("Send Message..."));
		mi.setMnemonic(KeyEvent.VK_M);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				sendMessage();
			}
		});

		// The plug-in menu is added only when plug-ins supply menu entries.
		if (mapper.hasMenuPlugins()) {
			JMenu pluginMenu = menuBar.add(new JMenu("Plug-Ins"));
			pluginMenu.setMnemonic(KeyEvent.VK_P);
			mapper.setupMenuPlugins(pluginMenu);
		}

		mapper.buildHelpMenu(menuBar);

		return menuBar;
	}

	/**
	 * A pre-order walk that reports true as soon as any node has its sheet locked.
	 */
	public boolean editingCharSheet() {
		for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi
				.getNextNode()) {
			if (bi.csIsLocked()) {
				return true;
			}
		}
		return false;
	}

    /**
     * Snapshots the configuration before the preferences dialog and, if the user accepts, compares
     * each setting with the snapshot and applies only the changes.
     */
    public final void prefsAction() {
        Config cfg = new Config(Mapper.config);
        PrefsDialog pd = new PrefsDialog(Mapper.getFrame());
        // Ensures at most one of the plain map repaints below runs, however many display settings
        // changed.
        boolean map_painted = false;
        if (pd.showDialog()) {
            Mapper.config.setFrameBounds(getBounds());
            mapper.setDialogBounds();

            if(iconDialog != null) {
                Mapper.config.setIconLocation(iconDialog.getBounds());
            }
            Mapper.config.save();
            if(cfg.getIOIconSize() != Mapper.config.getIOIconSize()) {
                Mapper.iconOverlay.initIcons();
            }

            // Publishes the always-resolve setting as a system property for code that reads it
            // from there.
            System.setProperty("raltaRen.alwaysResolve", Boolean.toString(Mapper.config.alwaysResolve()));
            // Discovery restarts only when its port or its mode changed.
            if(cfg.getMulticastPort() != Mapper.config.getMulticastPort() || cfg.useBonjour() != Mapper.config.useBonjour()) {
                startMulticastJob();
            }
            if(cfg.treeDocked() != Mapper.config.treeDocked()) {
                setTreeLocation(Mapper.config.treeDocked());
            }
            if(cfg.iconsDocked() != Mapper.config.iconsDocked()) {
                setIconLocation(Mapper.config.iconsDocked());
            }
            if(cfg.treeHidden() != Mapper.config.treeHidden()) {
                // Mode 0 hides the tree and mode 1 shows it.
                toggleTreeExpand(null, ((Mapper.config.treeHidden()) ? 0 : 1));
            }
            if(cfg.hideIconToolbar() != Mapper.config.hideIconToolbar()) {
                mapper.handleHideIconToolbar();
            }
            if(cfg.hideToolbar() != Mapper.config.hideToolbar()) {
                mapper.handleHideToolbar();
            }

            if(cfg.useBigRP() != Mapper.config.useBigRP() || cfg.roundDocked() != Mapper.config.roundDocked()) {
                mapper.addRoundPanel();
            }
            if(cfg.newRenderMode() != Mapper.config.newRenderMode()) {
                mapper.updateLAF();
            }
            if(cfg.chatDocked() != Mapper.config.chatDocked()) {
                // Docked chat gets a removal delay of 0 and floating chat a delay of 5, and the
                // chat panel moves to match.
                if(Mapper.config.chatDocked()) {
                    Mapper.config.setChatRemovalDelay(0);
                    Mapper.iconOverlay.addChatPanel(Mapper.chatPanel.getPanel(true));
                } else {
                    Mapper.config.setChatRemovalDelay(5);
                    Mapper.iconOverlay.removeChatPanel();
                }
                Mapper.chatPanel.setDocked(Mapper.config.chatDocked());
            }
            if(cfg.autoHideToolBar() != Mapper.config.autoHideToolBar()) {
                // Turning auto-hide off shows the bar again if it was hidden.
                if(!Mapper.config.autoHideToolBar() && !toolBar.isVisible()) {
                    toolBar.setVisible(true);
                }
            }
            if(cfg.autoHideCampaignTree() != Mapper.config.autoHideCampaignTree()) {
                if(!Mapper.config.autoHideCampaignTree() && !leftPane.isVisible()) {
                    leftPane.setVisible(true);
                }
            }
            if(cfg.autoHideIconToolBar() != Mapper.config.autoHideIconToolBar()) {
                if(!Mapper.config.autoHideIconToolBar() && !diconPanel.isVisible()) {
                    diconPanel.setVisible(true);
                }
            }

            if(cfg.namesHidden() != Mapper.config.namesHidden() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }
            if(cfg.useGradient() != Mapper.config.useGradient() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }
            if(cfg.useIconBorder() != Mapper.config.useIconBorder() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }

            // A font size change resets the icon font, and either change lets the map re-lay its
            // labels, which also counts as the repaint.
            if(cfg.getFontSize() != Mapper.config.getFontSize() || cfg.iconBoxes() != Mapper.config.iconBoxes()) {
                if(cfg.getFontSize() != Mapper.config.getFontSize()) {
                    Mapper.setIconFont();
                }
                if(map != null) {
                    map.fontSizeChanged();
                    map_painted = true;
                }
            }
            if(cfg.showHealthBar() != Mapper.config.showHealthBar() && map != null && !map_painted) {
                map_painted = true;
                map.repaint();
            }

            if((cfg.getChatFontSize() != Mapper.config.getChatFontSize() ||
                    cfg.getChatFont() != Mapper.config.getChatFont()) && map != null && !map_painted) {
                map_painted = true;
                Mapper.chatPanel.repaint();
            }
            if(cfg.charSheetsDocked() != Mapper.config.charSheetsDocked()) {
                dockCharSheets();
            }
            if(cfg.mapsDocked() != Mapper.config.mapsDocked()) {
                dockMaps();
            }

            if(cfg.calDocked() != Mapper.config.calDocked()) {
                mapper.addCalIcon();
            }
            // Render quality rebuilds the map image and repaints only the visible area.
            if((cfg.renderQuality() != Mapper.config.renderQuality()) && map != null && !map_painted) {
                map.getMap().rebuildDisplay();
                map.getMap().repaint(map.getMap().getViewRect());
                map_painted = true;
            }
            if(!cfg.getChatColour().equals(Mapper.config.getChatColour()) && map != null && Mapper.chatPanel.isVisible() && !map_painted) {
                Mapper.chatPanel.repaint();
                map_painted = true;
            }
            // A new session name updates the title and the local client and is sent to the master.
            if(!cfg.getSessionName().equals(Mapper.config.getSessionName())) {
                setSessionName();
            }
            if(cfg.autoReconnect() != Mapper.config.autoReconnect()) {
                SendMsg.autoReconnect(Mapper.config.autoReconnect());
            }
            if(Mapper.config.bgColour() != cfg.bgColour()) {
                Mapper.chatPanel.histRefresh();
            }
            if(cfg.useIQS() != Mapper.config.useIQS()) {
                mapper.createIQS();
            }

            // move quick tools and dice panel?
            if(cfg.dpTabsOnLeft() != Mapper.config.dpTabsOnLeft() ||
                    cfg.dicePanelDocked() != Mapper.config.dicePanelDocked() ||
                    cfg.getChatFontSize() != Mapper.config.getChatFontSize() ||
                    cfg.useChatFontSize() != Mapper.config.useChatFontSize()) {
                // Dice panel, tab or chat font changes rebuild the quick dice tabs of every icon.
                resetQDDtabs();
                mapper.setFontSizeIQS();
            }
            // The thumbnail and zoom window move into or out of mtPane, and its parent is laid out
            // again.
            if(cfg.thumbInIT() != Mapper.config.thumbInIT()) {
                if(!Mapper.config.thumbInIT()) {
                    mtPane.remove(mapThumb);
                    mtPane.remove(mapper.getZoomWindow());
                } else {
                    mtPane.add(mapThumb, BorderLayout.WEST);
                    mtPane.add(mapper.getZoomWindow(), BorderLayout.EAST);
                }
                mtPane.getParent().invalidate();
                mtPane.getParent().validate();
                mtPane.getParent().repaint();
            }

            if(cfg.iconTooltipsEnabled() != Mapper.config.iconTooltipsEnabled()) {
                Mapper.toggleIconTooltips();
            }
            if(cfg.ioTipsEnabled() != Mapper.config.ioTipsEnabled()) {
                Mapper.iconOverlay.setTooltips(Mapper.config.ioTipsEnabled());
            }
            // The mini round display is rebuilt or removed only when a round panel exists.
            if(Mapper.roundPanel != null && cfg.useMiniRP() != Mapper.config.useMiniRP()) {
                if(Mapper.config.useMiniRP()) {
                    Mapper.roundPanel.recreateMini();
                } else {
                    Mapper.roundPanel.destroyMini();
                }
            }
            if(Mapper.roundPanel != null && (cfg.getMiniBefore() != Mapper.config.getMiniBefore() || cfg.getMiniAfter() != Mapper.config.getMiniAfter())) {
                Mapper.roundPanel.recreateMini();
            }

            // These two are applied on every accepted dialog, changed or not.
            mapper.enableAutoTarget(Mapper.config.autoTarget());
            mapper.enableAutoDeselectIcons(Mapper.config.autoDeselectIcons());
        }
    }

    /**
     * Docking puts leftPane back into the split pane and closes the floating frame after saving
     * its bounds; undocking saves the divider and moves leftPane into a new frame.
     */
    private void setTreeLocation(boolean dt) {
        final ClientTop me = this;
        Mapper.config.setTreeDocked(dt);
        if(Mapper.config.treeDocked()) {
            if(treeDialog != null) {
                Mapper.config.setTreeLocation(treeDialog.getBounds());
                treeDialog.setVisible(false);
                Mapper.removeMenuBar(treeDialog.getJMenuBar());
                treeDialog.dispose();
                treeDialog = null;
            }
            Mapper.audioPanel.setFloating(false);
            jSplitPane1.setLeftComponent(leftPane);
            // The saved divider is restored only when the divider is not at 0.
            if(jSplitPane1.getDividerLocation() > 0) {
                jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
            }
            leftPane.setVisible(!Mapper.config.treeHidden());
        } else {
            Rectangle r = getBounds();
            if(jSplitPane1.getDividerLocation() > 0) {
                Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
            }
            jSplitPane1.remove(leftPane);
            jSplitPane1.setLeftComponent(null);
            treeDialog = new MyFrame("Campaign");
            Mapper.setMenuBar(treeDialog, false);
            // Closing the floating frame docks the tree again and saves the configuration
            // afterwards.
            treeDialog.addWindowListener( new WindowAdapter()  {
                public void windowClosing(WindowEvent evt) {
                    me.setTreeLocation(true);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            Mapper.config.save();
                        }
                    });
                }
            } );
            Mapper.audioPanel.setFloating(true);
            treeDialog.getContentPane().add(leftPane);
            treeDialog.pack();
            treeDialog.getBounds();
            // Saved bounds are reused; otherwise the frame opens at the main window's top-left
            // corner.
            if(Mapper.config.getTreeLocation() != null) {
                treeDialog.setBounds(Mapper.config.getTreeLocation());
            } else {
                treeDialog.setLocation(r.x, r.y);
            }
            treeDialog.setVisible(true);
        }
    }

    /**
     * Same docking pattern as setTreeLocation for the icon toolbar, which docks at the bottom of
     * diconParentPanel.
     */
    public final void setIconLocation(boolean dt) {
        Mapper.config.setIconsDocked(dt);
        if(Mapper.config.iconsDocked()) {
            if(iconDialog != null) {
                Mapper.config.setIconLocation(iconDialog.getBounds());
                iconDialog.setVisible(false);
                Mapper.removeMenuBar(iconDialog.getJMenuBar());
                iconDialog.dispose();
                iconDialog = null;
            }
            diconParentPanel.add(diconPanel, BorderLayout.SOUTH);
            // When docked the toolbar's visibility follows hideIconToolbar; when floating the
            // panel stays visible and the frame's visibility follows it instead.
            diconPanel.setVisible(!Mapper.config.hideIconToolbar());
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
        } else {
            Rectangle r = getBounds();
            if(jSplitPane1.getDividerLocation() > 0) {
                Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
            }
            diconParentPanel.remove(diconPanel);
            diconPanel.setVisible(true);
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
            final ClientTop me = this;
            iconDialog = new MyFrame("Icon Toolbar");
            Mapper.setMenuBar(iconDialog, false);
            iconDialog.addWindowListener( new WindowAdapter()  {
                public void windowClosing(WindowEvent evt) {
                    me.setIconLocation(true);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            Mapper.config.save();
                        }
                    });
                }
            } );

            iconDialog.getContentPane().add(diconPanel);
            iconDialog.pack();
            iconDialog.getBounds();
            if(Mapper.config.getIconLocation() != null) {
                iconDialog.setBounds(Mapper.config.getIconLocation());
            } else {
                iconDialog.setLocation(r.x, r.y);
            }
            iconDialog.setVisible(!Mapper.config.hideIconToolbar());
        }
    }

    public CampaignTreeModel getTreeModel() {
        return ctm;
    }

    public JFrame getIconDialog() {
        return iconDialog;
    }

    public JPanel getIconPanel() {
        return diconPanel;
    }

    /**
     * Returns an insertion index just after the last tree node of the given type, counting the
     * root as 0 in pre-order. With root, A(1), B(2), C(2), type 2 gives 3, which places a new
     * child after C; a type not present gives 3, the end. This holds when every node is a direct
     * child of the root.
     */
    public final int getLastForType(int type) {
        int ln = -1, c = 0;
        BaseIcon bi = (BaseIcon) ctm.getRoot();
        while (bi != null) {
            if(bi.getType() == type) {
                ln = c;
            }
            bi = (BaseIcon) bi.getNextNode();
            c++;
        }
        if(ln == -1) {
            return c - 1;
        }
        return ln;
    }

    /**
     * Scrolls the node into view on the event thread, then refreshes its row and repaints the
     * icon.
     */
    public final void showNode(final BaseIcon bi) {
        if (bi != null) {
            final TreePath tp = new TreePath(bi.getPath());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cTree.scrollPathToVisible(tp);
                }
            });
            updateNode(bi);
            bi.repaint();
        }
    }

    /**
     * The model update is queued on the event thread, so this can be called from any thread;
     * errors in it are ignored.
     */
    public final void updateNode(final BaseIcon bi) {
        if (bi != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        ctm.nodeChanged(bi);
                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    /**
     * Searches the current map first, then the tree including carried items, then the round panel,
     * and returns the first match or null.
     */
    public final BaseIcon findIcon(long id) {
        BaseIcon bi = null;
        if (map != null) {
            bi = map.findIcon(id);
        }
        if(bi == null) {
            bi = findIconInTree(id);
        }
        if(bi == null && Mapper.roundPanel != null) {
            bi = Mapper.roundPanel.findIcon(id);
        }
        return bi;
    }

    /**
     * Also checks each node's carried items, so an item inside an inventory is found by its ID.
     */
    public final BaseIcon findIconInTree(long id) {
        BaseIcon bi = null;
        bi = (BaseIcon) ctm.getRoot();
        while (bi != null) {
            if (bi.getId() == id) {
                return bi;
            }
            for (BaseIcon tbi : bi.getItems()) {
                if(tbi.getId() == id) {
                    return tbi;
                }
            }
            bi = (BaseIcon) bi.getNextNode();
        }
        return null;
    }

    /**
     * Adds the icon's path to the tree selection unless it is already there; null clears all
     * selection instead.
     */
    public final void addSelectNodeForIcon(BaseIcon bi) {
        if (bi == null) {
            clearSelectedIcons();
            Mapper.iconOverlay.repaint();
            return;
        }
        TreePath[] selPaths = cTree.getSelectionPaths();
        TreePath tp = new TreePath(bi.getPath());
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                if (selPaths[i].equals(tp)) return;
            }
        }
        cTree.addSelectionPath(tp);
    }

    /**
     * Clearing the tree selection deselects the selected nodes through the selection listener; the
     * walk then clears every node's flag.
     */
    public void clearSelectedIcons() {
        BaseIcon bi = (BaseIcon) ctm.getRoot();
        cTree.clearSelection();
        while (bi != null) {
            bi.setSelected(false);
            bi = (BaseIcon) bi.getNextNode();
        }
    }

    /**
     * With only_if_alone true, nothing is removed while more than one row is selected.
     */
    final public void removeSelectNodeForIcon(final BaseIcon bi, boolean only_if_alone) {
        if (bi == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearSelectedIcons();
                }
            });
            return;
        }
        TreePath[] selPaths = cTree.getSelectionPaths();
        TreePath tp = new TreePath(bi.getPath());
        if (selPaths != null && !(selPaths.length > 1 && only_if_alone)) {
            for (int i = 0; i < selPaths.length; i++) {
                if (selPaths[i].equals(tp)) {
                    cTree.removeSelectionPath(tp);
                    return;
                }
            }
        }
    }

    /**
     * Unlike addSelectNodeForIcon, this replaces the whole selection with the one icon and scrolls
     * to it.
     */
    final public void selectNodeForIcon(BaseIcon bi) {
        if (bi == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clearSelectedIcons();
                }
            });
            Mapper.iconOverlay.repaint();
            return;
        }
        TreePath[] selPaths = cTree.getSelectionPaths();
        TreePath tp = new TreePath(bi.getPath());
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                if (selPaths[i].equals(tp)) return;
            }
        }
        cTree.scrollPathToVisible(tp);
        cTree.setSelectionPath(tp);
        Mapper.iconOverlay.repaint();
    }

    /**
     * Reapplies the stored removed and included ID lists to the tree after a map change.
     */
    private void setIcons() {
        for (Long l : Mapper.config.getRemovedIconList()) {
            for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                if (l.longValue() == bi.getId()) {
                    bi.setRemovedFromIT();
                }
            }
        }
        for (Long l : Mapper.config.getIncludedIconList()) {
            for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                if (bi.getId() == l.longValue()) {
                    bi.setIncludeInIT();
                }
            }
        }
    }

    /**
     * Moves the ID from the removed list to the included list, and saves only when it was not
     * already included.
     */
    final public void setIconDrop(BaseIcon bi) {
        for (long l : Mapper.config.getRemovedIconList()) {
            if (l == bi.getId()) {
                Mapper.config.removeRemovedIcon(l);
                break;
            }
        }
        for (Long l : Mapper.config.getIncludedIconList()) {
            if (l == bi.getId()) {
                return;
            }
        }
        Mapper.config.addIncludedIcon(bi.getId());
        Mapper.config.save();
    }

    /**
     * The reverse of setIconDrop: the ID moves from the included list to the removed list.
     */
    final public void setIconRemoved(BaseIcon bi) {
        for (long l : Mapper.config.getIncludedIconList()) {
            if (l == bi.getId()) {
                Mapper.config.removeIncludedIcon(l);
                break;
            }
        }
        for (long l : Mapper.config.getRemovedIconList()) {
            if (l == bi.getId()) {
                return;
            }
        }
        Mapper.config.addRemovedIcon(bi.getId());
        Mapper.config.save();
    }

    public boolean iconIncluded(BaseIcon bi) {
        for (long l : Mapper.config.getIncludedIconList()) {
            if (l == bi.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean iconRemoved(BaseIcon bi) {
        for (long l : Mapper.config.getRemovedIconList()) {
            if (l == bi.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Union of the tree's selected playable icons and the map's selected icons, without
     * duplicates, tree entries first.
     */
    public ArrayList<BaseIcon> getSelectedIcons() {
        ArrayList<BaseIcon> list = new ArrayList<BaseIcon>();
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (bi != null) {
                    if (bi.isSelected() && bi.isPlayableIcon()) {
                        list.add(bi);
                    }
                }
            }
        }
        if (map != null) {
            for (BaseIcon abi : map.getSelectedIconArray()) {
                boolean found = false;
                for (BaseIcon bi : list) {
                    if (bi.equals(abi)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.add(abi);
                }
            }
        }
        return list;
    }

    /**
     * True if the tree selection holds a friendly, locally controlled playable icon; otherwise the
     * map decides.
     */
    public final boolean iconsSelected() {
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (        bi != null && bi.isFriendly() && bi.isLocalControl() && bi.isPlayableIcon()) {
                    return true;
                }
            }
        }
        if(map != null) {
            return map.iconsSelected();
        }
        return false;
    }

    public final boolean iconSelectedInTree(BaseIcon obi) {
        if (obi == null)
            return false;
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (bi != null && bi.equals(obi))
                    return true;
            }
        }
        return false;
    }

    /**
     * The map's playable icons first, then every tree node not already in the list, the
     * placeholder root included.
     */
    public ArrayList<BaseIcon> getIcons() {
        ArrayList<BaseIcon> list = new ArrayList<BaseIcon>();
        if (map != null) {
            for (BaseIcon bi : map.getIcons()) {
                if (bi.isPlayableIcon())
                    list.add(bi);
            }
        }
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (!list.contains(bi))
                list.add(bi);
        }
        return list;
    }

    /**
     * Collects consecutive player nodes starting at the root and following sibling links, stopping
     * at the first node that is not a player.
     */
    public ArrayList<BaseIcon> getClients() {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        BaseIcon bi = null;
        try {
            bi = (BaseIcon) ctm.getRoot();
        } catch (Exception ex) {
        }
        for (; bi != null && bi.isPlayer(); bi = (BaseIcon) bi.getNextSibling())
            al.add(bi);
        return al;
    }

    public final void dockMaps() {
        if (map != null)
            map.dockMap();
    }

    /**
     * Runs on the event thread; nodes are collected first and docked afterwards, so docking does
     * not change the tree during the walk.
     */
    private void dockCharSheets() {
        Runnable r = new Runnable() {
            public void run() {
                java.util.List<BaseIcon> al = new ArrayList<BaseIcon>();
                for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    if (bi.diceOK() && bi.displayCharSheet())
                        al.add(bi);
                }
                for (BaseIcon tbi : al) {
                    tbi.dockCharSheet();
                }
            }
        };
        Util.runOnDispatchThread(r);
    }

    /**
     * Sends a new note to the master and, if the box is ticked, also posts it as chat to the
     * master and players.
     */
    private void newNoteAction() {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to master!");
            return;
        }
        Object[] message = new Object[3];
        JTextArea txt = new JTextArea();
        JScrollPane sp = new JScrollPane();
        String m1 = "Enter a new note:";
        KCheckBox cb = new KCheckBox("Issue note as chat message");
        txt.setLineWrap(true);
        txt.setDragEnabled(true);
        txt.setWrapStyleWord(true);
        txt.setRows(10);
        txt.setColumns(60);
        sp.getViewport().add(txt, null);
        message[0] = m1;
        message[1] = sp;
        message[2] = cb;
        // Message type -1 is passed straight to KOptionPane.
        int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message,
                "Create New Note", JOptionPane.OK_CANCEL_OPTION, -1);
        if (r == JOptionPane.OK_OPTION && txt.getText() != null) {
            SendMsg.note(txt.getText());
            if (cb.isSelected()) {
                ChatMsg msg = new ChatMsg();
                msg.setMasterMsg("Player note: " + txt.getText());
                msg.setToMaster(true);
                msg.setToPlayers(true);
                msg.send();
            }
        }
    }

    /**
     * Shows the ten custom dice slots 0 to 9 as read-only fields.
     */
    public final void viewDice() {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to master!");
            return;
        }
        Object[] options = {"Close"};
        Object[] message = new Object[2];
        JTextField[] tf = new JTextField[10];
        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        for (int i = 0; i < 10; i++) {
            JPanel p2 = new JPanel();
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            p2.add(new JLabel(Integer.toString(i) + ": "));
            tf[i] = new JTextField(Mapper.config.getDie(i), 30);
            tf[i].setEditable(false);
            p2.add(tf[i]);
            p1.add(p2);
        }
        message[0] = "View Custom Dice";
        message[1] = p1;

        KOptionPane.showOptionDialog(Mapper.getFrame(), message,
                "View Dice",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
    }

    /**
     * Only asks the master to lock the notes; no window is opened here.
     */
    private void editNoteAction() {
        if (!SendMsg.isMasterConnectionValid())
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to a master!");
        else
            SendMsg.lockNote();
    }

    /**
     * note_type 0 edits the notes, 1 views them and 2 views messages. The three menu items stay
     * disabled while the window is open, and every way of closing it enables them again.
     */
    public final void noteActions(final int note_type) {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to a master!");
            return;
        }

        // Escape in this window releases the note lock and closes it, like the window close
        // button.
        final JFrame frame = new MyFrame() {
            // Escape closes the window and releases the note lock
            protected JRootPane createRootPane() {
                ActionListener actionListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SendMsg.unlockNote();
                        Mapper.removeMenuBar(getJMenuBar());
                        editNotesItem.setEnabled(true);
                        viewNotesItem.setEnabled(true);
                        viewMsgsItem.setEnabled(true);
                        setVisible(false);
                        dispose();
                    }
                };
                KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
                JRootPane rp = new JRootPane();
                rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
                return rp;
            }
        };
        final JPanel pp = new JPanel(new BorderLayout());
        JPanel p, b;
        JPanel pane = new JPanel(new BorderLayout());
        final JTextArea txt = new JTextArea();
        JScrollPane sp = new JScrollPane();
        String title = null;
        Mapper.setMenuBar(frame, false);

        switch (note_type) {
            case 0:
                title = "Edit Player Notes";
                txt.setText(noteText.getText());
                break;

            case 1:
                title = "View Player Notes";
                txt.setText(noteText.getText());
                txt.setEditable(false);
                break;

            case 2:
                title = "View Messages";
                txt.setText(msgText.getText());
                txt.setEditable(false);
                break;

            default:
                break;
        }

        txt.setDragEnabled(true);
        editNotesItem.setEnabled(false);
        viewNotesItem.setEnabled(false);
        viewMsgsItem.setEnabled(false);
        frame.setTitle(title);
        frame.getContentPane().add(pane, null);
        frame.addWindowListener(new WindowAdapter() {
            // Intercept user use of system-menu close
            public void windowClosing(WindowEvent evt) {
                SendMsg.unlockNote();
                Mapper.removeMenuBar(frame.getJMenuBar());
                editNotesItem.setEnabled(true);
                viewNotesItem.setEnabled(true);
                viewMsgsItem.setEnabled(true);
                frame.dispose();
            }
        });
        txt.setLineWrap(true);
        txt.setWrapStyleWord(true);
        txt.setRows(20);
        txt.setColumns(60);
        sp.getViewport().add(txt, null);
        pp.add(sp, BorderLayout.CENTER);

        p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // The filter field searches the text area.
        FilterField ff = new FilterField(20);
        ff.setTextComponent(txt);
        p.add(ff);
        JButton b1 = new MyButton("Save...");
        b1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File f;
                if (!Mapper.isMacUI) {
                    JFileChooser chooser = new JFileChooser();

                    ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"},
                            "Text files");
                    ExampleFileView fileView = new ExampleFileView();

                    chooser.setFileView(fileView);
                    chooser.addChoosableFileFilter(filter);
                    chooser.setFileFilter(filter);
                    chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
                    chooser.setDialogTitle("Save " + ((note_type == 2) ? "messages" : "notes"));
                    int retval = chooser.showDialog(frame, Mapper.res.getString("saveMsg"));

                    if (retval != JFileChooser.APPROVE_OPTION)
                        return;
                    f = chooser.getSelectedFile();
                } else {
                    f = FileUtil.macChooseFile("Save " + ((note_type == 2) ? "message" : "notes"),
                            null, false, new String[]{".txt"}, false, false);
                }
                if (f == null)
                    return;
                // A name without ".txt" gets it appended, so "notes" is saved as "notes.txt".
                if (!f.getPath().endsWith(".txt"))
                    f = new File(f.getPath() + ".txt");
                try {
                    PrintStream ps = new PrintStream(new FileOutputStream(f));

                    ps.println(txt.getText());
                    ps.flush();
                    ps.close();
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(frame, "Error saving file: " + ex);
                }
            }
        });
        p.add(b1);
        pp.add(p, BorderLayout.SOUTH);
        pane.add(pp, BorderLayout.CENTER);

        b = new JPanel(true);
        pane.add(b, BorderLayout.SOUTH);
        // Only the edit window sends changes: OK replaces the note and unlocks it, while Cancel
        // only unlocks.
        if (note_type == 0) {
            JButton button = (JButton) b.add(new MyButton("OK"));

            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SendMsg.replaceNote(txt.getText());

                    SendMsg.unlockNote();
                    frame.setVisible(false);
                    Mapper.removeMenuBar(frame.getJMenuBar());
                    editNotesItem.setEnabled(true);
                    viewNotesItem.setEnabled(true);
                    viewMsgsItem.setEnabled(true);
                }
            });
            button = (JButton) b.add(new MyButton("Cancel"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    SendMsg.unlockNote();
                    frame.setVisible(false);
                    Mapper.removeMenuBar(frame.getJMenuBar());
                    frame.dispose();
                    editNotesItem.setEnabled(true);
                    viewNotesItem.setEnabled(true);
                    viewMsgsItem.setEnabled(true);
                }
            });
        }
        else {
            JButton button = (JButton) b.add(new MyButton("Close"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    frame.setVisible(false);
                    Mapper.removeMenuBar(frame.getJMenuBar());
                    frame.dispose();
                    editNotesItem.setEnabled(true);
                    viewNotesItem.setEnabled(true);
                    viewMsgsItem.setEnabled(true);
                }
            });
        }
        frame.pack();
        frame.setLocationRelativeTo(this);
        frame.setVisible(true);
    }

    /**
     * Pressing the toggle saves the current scale and zooms to the map's minimum scale; releasing
     * it restores the saved scale and centres on the tracked character. Both need a connection and
     * a map, and the toggle resets otherwise.
     */
    public final void zoomAction() {
        if (!SendMsg.isMasterConnectionValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to master!");
            zoomToggle.setSelected(false);
            return;
        }
        if (map == null) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "No map to zoom!");
            zoomToggle.setSelected(false);
            return;
        }
        // The map point is scaled out before the scale change and back in after it, around the
        // rescale.
        mapper.scaleMapPoint(false);
        if (zoomToggle.isSelected()) {
            mapper.setMapPoint();
            cur_scale = map.getMap().getScale();
            map.scaleMap(cur_scale, map.getMap().getMinScale());
        }
        else {
            map.scaleMap(map.getMap().getScale(), cur_scale);
            centerOnTrackedCharacter();
        }
        mapper.scaleMapPoint(true);
        map.repaint();
    }

    /**
     * Lays the movable, visible icons that are on a map out in a grid starting at fbi's map
     * location. The grid is sized from the list before filtering: 5 icons give ceil(sqrt 5) = 3
     * columns and ceil(5/3) = 2 rows.
     */
    public final void gatherIcons(ArrayList al, BaseIcon fbi) {
        double t = al.size();
        double f = Math.sqrt(t);
        int cols = (int) Math.ceil(t / f);
        int rows = (int) Math.ceil(t / cols);
        int i, j;
        double my = 0;
        Rectangle r = new Rectangle();
        Point2D p = fbi.getMapLocation();
        Iterator it = al.iterator();

        while (it.hasNext()) {
            BaseIcon tbi = (BaseIcon) it.next();

            // Icons that cannot move, are on no map or are hidden are dropped before placement.
            if (!tbi.moveOK() || tbi.getParentMap() == null || !tbi.isVisible())
                it.remove();
        }
        it = al.iterator();

        double xa = p.getX(), sx, sy = p.getY();

        for (i = 0; i < rows && it.hasNext(); i++) {
            sx = xa;
            for (j = 0; j < cols && it.hasNext(); j++) {
                BaseIcon tbi = (BaseIcon) it.next();
                double isize = tbi.getIconSize();

                // my holds the largest icon size seen so far across all rows and sets the row
                // spacing.
                if (isize > my)
                    my = isize;
                tbi.setMapLocation(new Point2D.Double(sx, sy));
                tbi.setLocation(tbi.getScreenLocation());
                r = r.union(BaseIcon.computeRepaintArea(tbi));
                tbi.setSelected(true);
                SendMsg.moveItem(null, tbi);
                // Each next icon is placed its own size plus 0.5 to the right; each row goes down
                // by my plus 0.5.
                sx += isize + .5;
            }
            sy += my + .5;
        }
        // One repaint covers the union of all moved icons' areas.
        map.repaint(r);
    }

    /**
     * Centres on the first node in the tree that has tracking set, if the map agrees to track it.
     */
    private void centerOnTrackedCharacter() {
        BaseIcon bi = (BaseIcon) ctm.getRoot();

        while (bi != null) {
            if (!bi.tracking)
                bi = (BaseIcon) bi.getNextNode();
            else {
                if (map.trackIcon(bi, true) && bi.tracking)
                    centerOnAction(bi);
                break;
            }
        }
    }

    /**
     * Puts the map's scroll pane in the first tab.
     */
    public void dockMap() {
        mapPane.insertTab("Map - " + map.getName(),
                null, map.getScrollComponent(), null, 0);
    }


    public void setSessionName() {
        setSessionName(null);
    }

    /**
     * Set this client's name
     * @param name Name to set, or null
     */
    public void setSessionName(String name) {
        if (name != null)
            Mapper.config.setSessionName(name);
        setTitle(ClientTitle + " [" + Mapper.config.getSessionName() + "]");
        clientClient.setName(Mapper.config.getSessionName());
        SendMsg.name(Mapper.config.getSessionName());
    }

    /**
     * True only when the ID is in the tree and equals the current map's ID.
     */
    public boolean mapIsCurrent(long id) {
        BaseIcon bi = findIconInTree(id);

        return (bi != null && map != null && bi.getId() == map.getId());
    }

    /**
     * Adds a map node only when no node with that ID exists.
     */
    public void addMapIcon(long id, String name) {
        if (findIconInTree(id) == null)
            addIconToList(new MapIcon(id, name));
    }

    /**
     * Makes md the current map: it moves tracking to md, swaps the map tab, drops tree nodes that
     * belong to the old map, merges md's icons into the tree, then loads the image and optionally
     * centres.
     */
    public void setMap(MapDisplay md, final boolean do_centre) {
        BaseIcon bi;

        // Finds the tracked node in the tree and gives tracking to md's copy of that icon.
        for (bi = (BaseIcon) ctm.getRoot(); bi != null && !bi.tracking; bi = (BaseIcon) bi.getNextNode()) {}
        if (bi != null && bi.tracking) {
            bi = md.findIcon(bi);
            if (bi != null)
                bi.tracking = true;
        }
        // An open quick dice display is hidden before its icon may leave the tree.
        if (Mapper.getCurrentDiceDialogIcon() != null)
            Mapper.getCurrentDiceDialogIcon().showQDD(false);
        boolean had_map = false;
        if (map != null) {
            had_map = true;
            map.setAboutToDispose();
            mapper.firePropertyChange("CurrentMap", map, null);
            Mapper.clearMapThumbWindow();
            // With docked maps the old first tab is replaced by the new map's scroll pane.
            if (Mapper.config.mapsDocked()) {
                if (mapPane.getTabCount() > 0)
                    mapPane.removeTabAt(0);
                mapPane.insertTab("Map - " + md.getName(), null, md.getScrollComponent(), null, 0);
            }
            map.removeAllIcons(false);
        }
        map = md;
        bi = (BaseIcon) ctm.getRoot();
        while (bi != null) {
            // Players, base-type nodes, PCs and maps stay, as do documents already sent; all other
            // nodes leave the tree.
            boolean toss = true;

            // Keep players, type 100 items, PCs and maps
            if (!bi.isPlayer() && bi.getType() != BaseIcon.T_Base &&
                    !bi.isPC() && !bi.isMap()) {
                // Keep documents that have been sent
                if (bi instanceof DocIcon && ((DocIcon) bi).sent)
                    toss = false;
            }
            else
                toss = false;
            if (toss) {
                bi.removeSheetPanel();
                bi.removeIconRename();
                bi.setDiceDialog(null);
                // The next node is read before removal, because a detached node no longer leads on
                // through the tree.
                BaseIcon tbi = (BaseIcon) bi.getNextNode();
                ctm.removeNodeFromParent(bi);
                bi = tbi;
            }
            else
                bi = (BaseIcon) bi.getNextNode();
        }
        if (map != null) {
            for (BaseIcon tbi : map.getIcons()) {
                BaseIcon obi = findIconInTree(tbi.getId());

                // An icon already in the tree is replaced by the map's copy, which takes over its
                // sheet and tracking flag; new icons are added only when visible, not hidden and
                // meant for the tree.
                if (obi != null) {
                    ctm.removeNodeFromParent(obi);
                    tbi.cloneCharSheet(obi);
                    tbi.tracking = obi.tracking;
                    addIconToList(tbi);
                }
                else {
                    if (!tbi.isHidden() && tbi.isVisible() && tbi.showInTree())
                        addIconToList(tbi);
                }
                if (Mapper.roundPanel != null)
                    Mapper.roundPanel.checkInit(tbi);
                if (Mapper.config.iconTooltipsEnabled())
                    tbi.setTipText();
            }
        }
        zoomToggle.setSelected(false);
        map.loadMapImage();
        if (Mapper.config.mapsDocked()) {
            // On the first map the tab goes in front, and the selected index moves up by one so
            // the same tab stays selected.
            if (!had_map) {
                int idx = mapPane.getSelectedIndex();

                try {
                    mapPane.insertTab("Map - " + md.getName(),
                            null, map.getScrollComponent(), null, 0);
                } catch (Exception ex) {
                }
                if (idx != -1)
                    mapPane.setSelectedIndex(idx + 1);
            }
        }
        else
            map.dockMap();
        // Listeners hear of the new map only after the tree and tabs are updated.
        mapper.firePropertyChange("CurrentMap", null, map);
        setIcons();
        if (map != null)
            map.getMap().fixHiddenIcons();
        if (do_centre) {
            // Centring, overlay setup and turning input back on run together on the event thread.
            Runnable r = new Runnable() {
                public void run() {
                    if (map != null) {
                        Util.centerOn(map, map.getMapPoint(), false);
                        centerOnTrackedCharacter();
                    }
                    Mapper.iconOverlay.initIcons();
                    mapper.enableInput();
                }
            };
            Util.runOnDispatchThread(r);
        }
        Runnable r = new Runnable() {
            public void run() {
                ctm.reload();
            }
        };
        Util.runOnDispatchThread(r);
        mapper.resetStatus();
    }

    public final MapDisplay getMap() {
        return map;
    }

    /**
     * Gives a fixed message when not connected, otherwise whoever the master reports holds the
     * sheet lock.
     */
    public final String getCsLocker(long id) {
        if (!SendMsg.isMasterConnectionValid())
            return "No connection to master";
        return SendMsg.charSheetLocker(id);
    }

    public final boolean isAway() {
        return isAway;
    }

	public final boolean isChatting()      { return isChatting; }

	/**
	 * Ends the away state and tells the master, if the user was away.
	 */
	public void checkAway() 
	{
		if (isAway)
		{
			awayToggle.setSelected(false);
			setAway(false, true);
		}
	}
	
	/**
	 * annc true sends it as an away change; setChatting uses the same message with annc false.
	 */
	public void setAway(boolean b, boolean annc) 
	{
		isAway = b;
		SendMsg.away(b, annc);
	}

	/**
	 * Sent as the away message with annc false, which clientAway on other clients takes as the
	 * chatting state.
	 */
	public void setChatting(boolean b)
	{
		isChatting = b;
		SendMsg.away(b, false);
	}

	/**
	 * from_msg true means the master changed it, so the menu item is enabled and checked to match
	 * and a notice is shown; the property and the map's icon visibility change in both cases.
	 */
	public void setMasterMode(boolean from_msg, boolean b)
	{
		if (from_msg) {
			masterModeItem.setEnabled(b);
			masterModeItem.setSelected(b);
		}

		System.setProperty("raltaRen.masterMode",
				   Boolean.toString(b));
		if (map != null) {
			map.checkMasterModeIconVisibility(b);
			map.repaint(Mapper.getViewRect());
		}
		if (from_msg) {
			JOptionPane.showMessageDialog(this, "Master view mode has been " 
							      + (b ? "enabled" : "disabled") + ".");
		}
	}

	/**
	 * Changes the button's icon, tooltip and enabled state, and whether an open browser may pick
	 * icons.
	 */
	public void setBrowsingEnabled(boolean b)
	{
		browsingEnabled = b;
		if (!browsingEnabled)
		{
			browseButton.setIcon(ImageCache.getIcon("BrowseN", "browse_icons_n.png"));
			browseButton.setToolTipText("Icon browsing is disabled");
		}
		else
		{
			browseButton.setIcon(ImageCache.getIcon("BrowseS", "browse_icons_p.png"));
			browseButton.setToolTipText("Icon browsing is enabled");
		}

		browseButton.setEnabled(b);

		if (iconBrowser != null) {
			iconBrowser.setPickEnabled(b);
		}
	}

	/**
	 * Opens a new browser for the icons; the button stays disabled until the browser is closed or
	 * hidden, which restores it from browsingEnabled.
	 */
	public void browseIcons(BaseIcon[] icons)
	{
		if (icons == null || icons.length == 0)
		{
			JOptionPane.showMessageDialog(this, "There are no browsable Icons on the Master.");
			return;
		}

		browseButton.setEnabled(false);
		iconBrowser = new IconBrowser(this, 0);
		iconBrowser.addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent evt) 
			{
				browseButton.setEnabled(browsingEnabled);
				iconBrowser = null;
			}
		});
		iconBrowser.addComponentListener(new ComponentListener()
			{
				public void componentResized(ComponentEvent e) {}
				public void componentMoved(ComponentEvent e) {}
				public void componentShown(ComponentEvent e) {}
				public void componentHidden(ComponentEvent e)
				{
					if (browseButton != null) {
						browseButton.setEnabled(browsingEnabled);
					}
					iconBrowser = null;
				}
			});
		iconBrowser.setIcons(icons);
		iconBrowser.setVisible(true);
	}

	public void removePickedIcon(long id) 
	{
		if (iconBrowser != null) {
			iconBrowser.removeIcon(id);
		}
	}

	/**
	 * Unknown client IDs are ignored.
	 */
	public void setAvatar(String id, String avatar) 
	{
		ClientIcon ci = findClientByID(id);
		if (ci != null) {
			ci.client.setAvatar(avatar);
			ci.reloadImage();
			updateNode(ci);
		}
	}

	/**
	 * Linear search of the tree's player nodes by client ID.
	 */
	public ClientIcon findClientByID(String id)
	{
		for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
		{
			if (bi.isPlayer())
			{
				ClientIcon ci = (ClientIcon) bi;
				if (ci.client.getID().equals(id)) {
					return ci;
				}
			}
		}

		return null;
	}

	public final void sendMessage()
	{
		if (!SendMsg.isMasterConnectionValid())
		{
			JOptionPane.showMessageDialog(Mapper.getFrame(),
						      "Not connected to master!");
			return;
		}
		msgDialog(null);
	}

	/**
	 * With a client given, the list offers only that client; otherwise every player in the tree.
	 * The combo box index matches the position in al.
	 */
	public final void msgDialog(BaseIcon ci)
	{
		Object[] message = new Object[5];
		JComboBox cb = new JComboBox();
		JScrollPane sp = new JScrollPane();
		JTextArea tf = new JTextArea();
		String m1 = "Select message recipient:";
		String m2 = "Enter your message:";

		// get our list of remote players
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		if (ci != null) 
		{
			cb.addItem(ci.getName(true));
			al.add(ci);
		}
		else 
		{
			for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
			{
				if (bi.isPlayer()) 
				{
					cb.addItem(bi.getName(true));
					al.add(bi);
				}
			}
		}

		tf.setLineWrap(true);
		tf.setDragEnabled(true);
		tf.setWrapStyleWord(true);
		tf.setRows(7);
		tf.setColumns(30);
		sp.setViewportView(tf);

		FileDialogField fdf = new FileDialogField("Upload file to Master: ", (String) null, 30);
		fdf.setToolTipText("<HTML><center>Specify a file that you would like to send to the Master<br>" +
				   "(only valid for messages sent to the Master)</center></HTML>");

		message[0] = m1;
		message[1] = cb;
		message[2] = m2;
		message[3] = sp;
		message[4] = fdf;

		Focuser.focus(tf);
		int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, "Send Message",
						     JOptionPane.OK_CANCEL_OPTION);
		if (r == JOptionPane.OK_OPTION)
		{
			int j = cb.getSelectedIndex();
			ClientIcon cci = (ClientIcon) al.get(j);

			File f = new File(fdf.getValue());
			// The file is attached only when the path names an existing readable file.
			if (f.exists() && f.isFile() && f.canRead()) {
				SendMsg.message(cci.client.getID(), tf.getText(), fdf.getValue());
			}
			else {
				SendMsg.message(cci.client.getID(), tf.getText(), null);
			}
		}
	}

	/**
	 * Runs the replacement on the event thread.
	 */
	public void replaceIconInList(final BaseIcon ibi)
	{
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				doReplaceIconInList(ibi);
			}
		};
		Util.runOnDispatchThread(r);
	}

	/**
	 * Puts ibi in place of the node with the same ID, at the same index under the same parent,
	 * keeping its tracking and sheet display flags; with no such node it adds ibi like a new icon.
	 */
	public void doReplaceIconInList(BaseIcon ibi)
	{
		for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
		{
			if (bi.getId() == ibi.getId()) 
			{
				ibi.tracking = bi.tracking;
				ibi.setDisplayCharSheet(bi.displayCharSheet());
				BaseIcon pbi = (BaseIcon) bi.getParent();
				int idx = pbi.getIndex(bi);
				ctm.removeNodeFromParent(bi);
				ctm.insertNodeInto(ibi, pbi, idx);
				updateNode(ibi);
				return;
			}
		}

		if (!ibi.isHidden() && ibi.isVisible() && ibi.showInTree()) {
			addIconToList(ibi);
		}
	}

	/**
	 * An icon already in the tree is only refreshed, and icons not meant for the tree are skipped.
	 * New icons go after the last node of the same type.
	 */
	public final void addIconToList(BaseIcon bi)
	{
		final BaseIcon tbi = findIconInTree(bi.getId());
		if (tbi != null) 
		{
			updateNode(tbi);
			Mapper.iconOverlay.refreshIcon(tbi);
			return;
		}

		if (!bi.showInTree()) {
			return;
		}

		// find the proper place to add the icon...
		try
		{
			ctm.insertNodeInto(bi, (MutableTreeNode) ctm.getRoot(), getLastForType(bi.getType()));
		}
		catch (Exception ex)
		{
			// If the computed index fails, insertion falls back to index -1.
			ctm.insertNodeInto(bi, (MutableTreeNode) ctm.getRoot(), -1);
		}
	}

	public final void removeIconFromList(BaseIcon bi)
	{
		if (bi != null) 
		{
			// A PC still on a map keeps its node and only has it refreshed; other icons leave the
			// tree.
			if (bi.getParent() != null && (!bi.isPC() || bi.getParentMap() == null)) {
				ctm.removeNodeFromParent(bi);
			}
			else {
				updateNode(bi);
			}

			bi.clearFollowers();

			if (Mapper.config.useBonjour()) {
				((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
			}
		}
	}

	public void addCharToList(CharacterIcon ci) 
	{
		addCharToList(ci, true);
	}

	/**
	 * Runs on the event thread; doBonjourUpdate false skips both the icon overlay and the
	 * BonjourUpdate refresh.
	 */
	public void addCharToList(final CharacterIcon ci, final boolean doBonjourUpdate)
	{
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				doAddCharToList(ci, doBonjourUpdate);
			}
		};
		Util.runOnDispatchThread(r);
	}

	private void doAddCharToList(CharacterIcon ci, boolean doBonjourUpdate)
	{
		if (!ci.showInTree()) {
			return;
		}

		BaseIcon bi = findIconInTree(ci.getId());
		if (bi != null) 
		{
			// An existing node passes its sheet and dice dialog to the new object, which then
			// replaces it.
			ci.setCharSheet(bi);
			ci.setDiceDialog(bi.getDiceDialog());
			bi.setDiceDialog(null);

			replaceIconInList(ci);
			return;
		}

		ctm.insertNodeInto(ci, (MutableTreeNode) ctm.getRoot(), getLastForType(ci.getType()));
		// Force a refresh/reload
		ctm.reload();

		if (doBonjourUpdate) 
		{
			// Characters the user removed from the icon toolbar stay out of the overlay.
			if (Mapper.config.iconRemoved(ci.getId())) {
				ci.setRemovedFromIT();
			}
			else {
				Mapper.iconOverlay.addIcon(ci);
			}

			if (Mapper.config.useBonjour()) {
				((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
			}
		}
	}

	/**
	 * With no icon given, the last selected tree node is used. An icon on the current map is
	 * centred at once; otherwise it is requested from the master while input is off and the user
	 * is marked away quietly, unless it is the map already shown.
	 */
	public final void centerOnAction(BaseIcon bi)
	{
		BaseIcon mbi = null;
		if (bi == null) 
		{
			bi = (BaseIcon) cTree.getLastSelectedPathComponent();
			if (bi == null) {
				return;
			}

			if (map != null) {
				mbi = map.findIcon(bi);
			}
		}
		else {
			if (map != null) {
				mbi = map.findIcon(bi);
			}
		}

		if (mbi != null && !mbi.isVisible()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Character is not available for centering.");
			return;
		}

		if (mbi != null)
		{
			// Remembers the last centred PC so openConnection can request it again after a
			// reconnect.
			if (mbi.isPC()) {
				last_char_id = mbi.getId();
			}
			Util.centerOn(mbi, true);
		}
		else 
		{
			if (!bi.isMap()) {
				// req_charID records the requested character; map requests do not set it.
				req_charID = bi.getId();
			}
			else if (mapIsCurrent(bi.getId())) {
				return;
			}

			mapper.disableInput();
			setAway(true, false);

			SendMsg.requestChar(bi.getId());
		}
	}

	/**
	 * Without a map, measuring is switched off and the toggle cleared; otherwise the cursor shows
	 * the mode.
	 */
	public final void measureAction()
	{
		if (map == null)
		{
			mapper.measuring = false;
			measureToggle.setSelected(false);
			return;
		}

		mapper.measuring = measureToggle.isSelected();

		if (mapper.measuring) {
			map.setCursor(Mapper.getInstance().cursor_pointing);
		}
		else {
			map.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Runs on the event thread. A document of the same type and file name replaces the existing
	 * node; otherwise it is inserted, announced in chat unless sent automatically, and may cause a
	 * beep or open in a viewer.
	 */
	public final void receiveDoc(final DocIcon di, final boolean auto_send)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				BaseIcon bi;
				for (bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
				{
					if (bi.getType() == di.getType()
					    && ((DocIcon)bi).getFileName().equals(di.getFileName())) 
					{
						replaceIconInList(di);
						break;
					}
				}
				
				// bi is null only when the loop ran to the end without a match.
				if (bi == null) 
				{
					ctm.insertNodeInto(di, (MutableTreeNode) ctm.getRoot(), 
							   getLastForType(di.getType()));

					cTree.scrollPathToVisible(new TreePath(di.getPath()));

					if (!auto_send)
					{
						String dt;
						
						switch (di.getType())
						{
						case BaseIcon.T_Doc:
							dt = "Doc"; break;
						case BaseIcon.T_Movie:
							dt = "Movie"; break;
						case BaseIcon.T_Image:
							dt = "Image"; break;
						default:
							dt = "Unknown"; break;
						}
						Mapper.chatPanel.append(null, Mapper.config.getChatColour(),
								      "<i>New " + dt + " received: " 
								      + di.currentName() + "</i>");
						
						// beep at the user if they are not
						// focused on the window 
						// Only beep if that is their preference
						if (!isFocused() && Mapper.config.beepForChat()) {
							Toolkit.getDefaultToolkit().beep();
						}

						if (Mapper.config.viewReceivedDocs())
						{
							viewFile(di, false);
						}
					}
				}
				else
				{
					if (Mapper.config.viewReceivedDocs())
					{
						viewFile((DocIcon) bi, false);
					}
				}
			}
		});
	}

	/**
	 * With a null file the selected tree node is used, and it must be an ImgIcon.
	 */
	private void viewImage(String name, String img)
	{
		if (img == null)
		{
			BaseIcon ii = (BaseIcon) cTree.getLastSelectedPathComponent();

			if (ii == null) {
				return;
			}

			name = ((ImgIcon) ii).getName(true);
			img  = ((ImgIcon) ii).getFileName();
		}

		new Viewer(name, img);
	}

	/**
	 * Looks up the cached copy of the document; names ending in ".htm" or ".html" open in an HTML
	 * panel and anything else as plain text.
	 */
	public final void viewDoc(final String name, final String doc)
	{
		String cfn = getFileFromCache(doc);
		if (Mapper.vdebug) {
			Mapper.vdebugLog("docName=|" + doc + "|  file=|" + cfn + "|");
		}

		File f = new File(cfn);
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
		}
		else
		{
			final JFrame docFrame = new MyFrame("Document Display - " + name);
			docFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt)
				{
					Mapper.removeMenuBar(docFrame.getJMenuBar());
					docFrame.dispose();
				}
			});
			Mapper.setMenuBar(docFrame, false);

			JPanel pane = new JPanel(new BorderLayout());
			docFrame.getContentPane().add(pane, null);

			if (!(doc.endsWith(".htm") || doc.endsWith(".html")))
			{
				if (Mapper.vdebug) {
					Mapper.vdebugLog("opening TEXT viewer");
				}

				JScrollPane scroll = new JScrollPane();
				pane.add(scroll, BorderLayout.CENTER);

				JTextArea t = new JTextArea();
				t.setDragEnabled(true);
				t.setEditable(false);
				t.setWrapStyleWord(true);
				t.setLineWrap(true);
				t.setRows(20);
				t.setColumns(60);

				try
				{
					FileInputStream fis = new FileInputStream(cfn);
					// The buffer is sized from available() and reading repeats until read returns
					// 0 or less.
					byte[] buf = new byte[fis.available()];
					int n;
					while ((n = fis.read(buf)) > 0) {
						t.append(new String(buf, 0, n));
					}
					fis.close();

					scroll.getViewport().add(t, null);
				}
				catch (FileNotFoundException e)
				{
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
					return;
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Error reading doc:\n" + e);
					return;
				}
			}
			else
			{
				if (Mapper.vdebug) {
					Mapper.vdebugLog("opening HTML viewer");
				}
				HtmlPanel hp = new HtmlPanel(cfn);
				hp.setPreferredSize(new Dimension(600, 400));
				hp.setMinimumSize(new Dimension(600, 400));
				pane.add(hp, BorderLayout.CENTER);
			}

			JPanel buttonPanel = new JPanel(true);
			pane.add(buttonPanel, BorderLayout.SOUTH);
			JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					docFrame.setVisible(false);
					Mapper.removeMenuBar(docFrame.getJMenuBar());
					docFrame.dispose();
				}
			});

			docFrame.pack();
			docFrame.setLocationRelativeTo(this);
			docFrame.setVisible(true);
		}
	}

    /**
     * Plays a cached movie in the internal player when internal is set and a player is configured
     * or on Mac; otherwise writes a temporary HTML page in the working directory that embeds the
     * file and opens it in a browser.
     */
    public final void viewMovie(String doc, boolean internal) {
        String cfn = getFileFromCache(doc);
        if (Mapper.vdebug) {
            Mapper.vdebugLog("docName=|" + doc + "|  file=|" + cfn + "|");
        }
        File f = new File(cfn);
        if (!f.exists()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Movie could not be found:\n" + doc);
            return;
        }
        if (internal && (Mapper.config.getMoviePlayer() != null || Mapper.isMac)) {
            Mapper.playMovie(cfn);
            return;
        }
        File tf = null;
        try {
            tf = File.createTempFile("mov", ".html", new File(System.getProperty("user.dir")));
            PrintStream ps = new PrintStream(new FileOutputStream(tf));
            String s = FileUtil.fixSpaces(true, cfn);
            ps.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
            ps.println("<html>");
            ps.println("<body bgcolor=\"#FFFFFF\">");
            ps.println("<p>");

            // Files ending in ".swf" get one kind of object and embed block; every other movie
            // gets the other.
            if (s.endsWith(".swf")) {
                ps.println("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\" height=\"100%\" width=\"100%\">");
                ps.println("<param name=\"movie\" value=\"file://" + s + "\">");
                ps.println("<param name=\"quality\" value=\"best\">");
                ps.println("<param name=\"play\" value=\"true\">");
                ps.println("<embed height=\"100%\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" src=\"file://" + s + "\" type=\"application/x-shockwave-flash\" width=\"100%\" quality=\"best\" play=\"true\">");
            } else {
                ps.println("<object classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\" height=\"104%\" width=\"100%\" align=\"middle\">");
                ps.println("<param name=\"src\" value=\"file://" + s + "\">");
                ps.println("<param name=\"autoplay\" value=\"false\">");
                ps.println("<param name=\"controller\" value=\"true\">");
                ps.println("<embed align=\"middle\" height=\"104%\" pluginspage=\"http://www.apple.com/quicktime/download/\" src=\"file://" + s + "\" type=\"video/quicktime\" width=\"100%\" controller=\"true\" autoplay=\"false\">");
            }
            ps.println("</object></p>");
            ps.println("</body>");
            ps.println("</html>");
            ps.flush();
            ps.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving file: " + e);
        }
        if (tf != null) {
            // The temporary page is deleted when the program exits.
            tf.deleteOnExit();
            if (!Mapper.openBrowser(tf.getAbsolutePath())) {
                BrowserLauncher.openURL("file://" + tf.getAbsolutePath());
            }
        }
    }

    /**
     * Sends each document type to its viewer; sound files play locally only, looked up in the
     * cache.
     */
    public final void viewFile(DocIcon di, boolean internal) {
        switch (di.getType()) {
            case BaseIcon.T_Doc:
                viewDoc(di.getName(true), di.getFileName());
                break;
            case BaseIcon.T_Movie:
                viewMovie(di.getFileName(), internal);
                break;
            case BaseIcon.T_Image:
                viewImage(di.getName(true), di.getFileName());
                break;
            case BaseIcon.T_Sound:
                playSound(false, false, getFileFromCache(di.getFileName()));
                break;
        }
    }

    /**
     * Shows the master's sound names, sorted and stripped of their content prefix. Choosing one
     * plays it; any other property change from the dialog clears the stored dialog.
     */
    public final void showSoundFileNames(Object[] s) {
        LinkedList<String> list = new LinkedList<String>();
        if (s != null) {
            Arrays.sort(s);
            for (int i = 0; i < s.length; i++) {
                list.add(FileUtil.stripContent((String) s[i]));
            }
        }
        soundsDialog = new SelectFromListDialog(this, false, "Sound Files on the Master", list);
        soundsDialog.setButtonLabel("Play");
        soundsDialog.setDragEnabled(true);
        soundsDialog.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("AddItem".equals(evt.getPropertyName())) {
                    String fn = (String) evt.getNewValue();
                    if (fn != null) {
                        playSound(fn);
                    }
                } else {
                    soundsDialog = null;
                }
            }
        });
        soundsDialog.setVisible(true);
    }

    /**
     * Shows a received message and logs it to msgText. With a known sender the buttons are Reply,
     * Next and Close (0, 1, 2); for a system message they are Next and Close (0, 1). Reply opens a
     * message dialog to the sender.
     */
    public final void showNewMessage(String sender, String msg) {
        Object[] message = new Object[2];
        JScrollPane sp = new JScrollPane();
        JTextArea tf = new JTextArea();
        tf.setLineWrap(true);
        tf.setDragEnabled(true);
        tf.setWrapStyleWord(true);
        tf.setRows(4);
        tf.setColumns(60);
        tf.setEditable(false);
        tf.setText(msg);
        sp.setViewportView(tf);
        final Object[] options;
        final ClientIcon ci = findClientByID(sender);
        if (ci != null) {
            message[0] = "Message received from " + ci.getName(true) + ":";
            options = new Object[]{"Reply", "Next", "Close"};
        } else {
            message[0] = "System Message:";
            options = new Object[]{"Next", "Close"};
        }
        message[1] = sp;
        int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, "New Message Received", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (ci != null) {
            msgText.append(ci.getName(true) + ": " + msg);
        } else {
            msgText.append("System Message: " + msg);
        }
        if (r == 0 && ci != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    msgDialog(ci);
                }
            });
        } else if ((r == 1 || (r == 0 && ci == null)) && mapper.msgButton.messagesWaiting()) {
            mapper.msgButton.pushAction();
        }
    }

    public final BaseIcon getChatter() {
        return chatterID;
    }

    /**
     * Sets the chatter without refreshing the tree, toggle or chat colour.
     */
    public final void setChatterQuiet(BaseIcon bi) {
        chatterID = bi;
    }

    /**
     * Refreshes the old chatter's node, then shows the new one, updates the toggle's state and
     * tooltip, and resets the chat colour.
     */
    public final void setChatter(BaseIcon bi) {
        BaseIcon ci = chatterID;
        chatterID = bi;
        if (ci != null) {
            updateNode(ci);
            ci.repaint();
        }
        if (chatterID != null) {
            showNode(chatterID);
            chatAsToggle.setSelected(true);
            chatAsToggle.setToolTipText("Chatting as " + chatterID.currentName());
            Mapper.chatPanel.setChatColour();
        } else {
            chatAsToggle.setSelected(false);
            chatAsToggle.setToolTipText("Not currently chatting as an icon");
            Mapper.chatPanel.setChatColour();
        }
    }

    /**
     * The chatter's own colour if it has one, otherwise the configured chat colour.
     */
    public Color getChatColour() {
        Color cc;
        if (chatterID == null || chatterID.getChatColour() == null) {
            cc = Mapper.config.getChatColour();
        } else {
            cc = chatterID.getChatColour();
        }
        return cc;
    }

    public final void sendChatMsg(boolean special, Color c, String msg, boolean toAll) {
        sendChatMsg(null, false, special, c, msg, msg, toAll);
    }

    /**
     * Colour comes from the chatter, then c, then the configuration. The chatter, if set, takes
     * the place of bi as sender and always counts as chatting as an icon.
     */
    public final void sendChatMsg(BaseIcon bi, boolean chat_as, boolean special, Color c, String dmMsg, String cMsg, boolean toAll) {
        Color cc;
        if (chatterID == null || chatterID.getChatColour() == null) {
            if (c != null) {
                cc = c;
            } else {
                cc = Mapper.config.getChatColour();
            }
        } else {
            cc = chatterID.getChatColour();
        }
        SendMsg.chatMsg((chatterID != null ? chatterID : bi), (chatterID != null || chat_as), special, cc, dmMsg, cMsg, toAll);
    }

    /**
     * On the event thread, every mutable icon rebuilds its dice list and quick dice display, then
     * the dialog that was current is made current again.
     */
    private void resetQDDtabs() {
        if (ctm.getRoot() != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    BaseIcon dbi = Mapper.getCurrentDiceDialogIcon();
                    for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                        if (bi.isMutable()) {
                            bi.rebuildDiceList();
                            bi.resetQDD();
                        }
                    }
                    if (dbi != null) {
                        DiceDialog.setCurrentDialog(dbi.getDiceDialog());
                    }
                }
            });

        }
    }

    /**
     * Ignores this client's own entry and clients already in the tree, then inserts the new client
     * and fires ClientAdded.
     */
    public final void addClient(ClientIcon ci) {
        if (ci.client.getID().equals(id_string)) {
            return;
        }
        ci.setTipText();
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer() && ((ClientIcon) bi).client.getID().equals(ci.client.getID())) {
                return;
            }
        }
        ctm.insertNodeInto(ci, (MutableTreeNode) ctm.getRoot(), getLastForType(ci.getType()));
        cTree.scrollPathToVisible(new TreePath(ci.getPath()));
        fireEvent(new ClientEvent(this, ci.client.getID(), ClientEvent.ClientAdded), listenerList);
    }

    /**
     * A stored avatar not among the offered names is cleared, as it is when no names are offered.
     */
    public void setAvatarNames(String[] names) {
        avatarNames = names;
        if (avatarNames == null || avatarNames.length == 0) {
            Mapper.config.setAvatar(null);
            return;
        }
        boolean found = false;
        String avatar = Mapper.config.getAvatar();
        for (String s : avatarNames) {
            if (s.equals(avatar)) {
                found = true;
                break;
            }
        }
        if (!found) {
            Mapper.config.setAvatar(null);
        }
    }

    public String[] getAvatarNames() {
        return avatarNames;
    }

    /**
     * An empty ID releases control, this client's ID gives control to the local client, and
     * another known client takes control while the local sheet, rename editor and dice display are
     * removed.
     */
    public final void controlIcon(BaseIcon cbi, String id) {
        if (id.length() == 0) {
            cbi.releaseController(null);
            return;
        }
        if (id.equals(id_string)) {
            cbi.setIconController(clientClient);
            return;
        }
        BaseIcon bi = findClientByID(id);
        if (bi != null) {
            cbi.setIconController(((ClientIcon) bi).client);
            if (cbi.displayCharSheet()) {
                cbi.removeSheetPanel();
            }
            cbi.removeIconRename();
            cbi.removeQDD();
        }
    }

    /**
     * Opens a separate socket to the master, sends a file header, the file's name and its
     * contents, then waits for a boolean reply before reporting success in chat.
     */
    public final void sendFileToMaster(String file) {
        Socket socket = null;
        try {
            socket = new Socket(SendMsg.getMasterConnection().getHost(), SendMsg.getMasterConnection().getPort());
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
            oos.writeObject(new MsgConnect(MsgConnect.File));
            oos.flush();
            oos.writeObject(new File(file).getName());
            FileUtil.sendFile(file, true, oos);
            ois.readBoolean();
            socket.close();
            Mapper.chatPanel.append(null, Mapper.config.getChatColour(), Mapper.config.getSessionName() + ": File send complete: " + file);
        } catch (Exception e) {
            Mapper.getInstance().showConnectionMessage("File send error:\n" + file, false);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Resets the description table to the given names with empty texts, then lets each node
     * rebuild its quick dice display.
     */
    public final void setDescNames(String[] o) {
        if (Descriptions.hasDescFile()) {
            Descriptions.clearDescTable();
        } else {
            Descriptions.createDescTable();
        }
        for (int i = 0; i < o.length; i++) {
            Descriptions.addDescription(o[i], "");
        }
        Descriptions.setHasDescFile();
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            bi.replaceQDD();
        }
    }

    /**
     * On the event thread, removes the first player with that ID and fires ClientRemoved.
     */
    public final void removeClient(String s) {
        Runnable r = new Runnable() {
            public void run() {
                for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    if (bi.isPlayer() && ((ClientIcon) bi).client.getID().equals(s)) {
                        ctm.removeNodeFromParent(bi);
                        fireEvent(new ClientEvent(this, ((ClientIcon) bi).client.getID(), ClientEvent.ClientRemoved), listenerList);
                        return;
                    }
                }
            }
        };
        Util.runOnDispatchThread(r);
    }

    /**
     * Called repeatedly. While a ping is outstanding it checks silence: over 240 seconds closes,
     * over the threshold reconnects when auto-reconnect is on, and over half the threshold warns.
     * With a threshold of 60, 45 seconds warns and 70 reconnects. Otherwise it sends a new ping.
     */
    public final void sendMasterPing() {
        if (!SendMsg.isMasterConnectionValid()) {
            return;
        }
        if (pingSent != 0) {
            long s = SendMsg.getMasterConnection().secondsSinceLastMsg();
            if (s > 240) {
                // We've had no messages from the master in more than four minutes -- close the
                // connection
                String str = "WARNING: No messages in more than four minutes -- closing connection.";
                mapper.setStatusText(str);
                closeConnection();
            } else if (Mapper.config.autoReconnect() && s > Mapper.config.getReconnectThreshold()) {
                SendMsg.getMasterConnection().reconnect(null);
            } else if (s > Mapper.config.getReconnectThreshold() / 2) {
                String str = "WARNING: " + s + " seconds since the last message from the Master.";
                mapper.setStatusText(str);
            }
            return;
        }
        pingSent = System.currentTimeMillis();
        SendMsg.ping();
    }

    /**
     * The first player whose ID starts with "master" gets the round-trip times and the outstanding
     * ping is cleared.
     */
    public final void updateMasterPing(long pe) {
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer() && ((ClientIcon) bi).client.getID().startsWith("master")) {
                ((ClientIcon) bi).client.setPingTimes(pingSent, pe);
                pingSent = 0;
                updateNode(bi);
                break;
            }
        }
    }

    /**
     * Each entry is {client ID, ping time}. The first search notes the first player node (fc) and
     * the first non-player after the players (lc), so later searches cover only that block of
     * players.
     */
    public final void processPingStats(Object[] o) {
        BaseIcon fc = null, lc = null;
        for (int i = 0; i < o.length; i++) {
            Object[] oo = (Object[]) o[i];
            String s = (String) oo[0];
            long pt = (Long) oo[1];
            BaseIcon bi;
            if (fc == null) {
                bi = (BaseIcon) ctm.getRoot();
            } else {
                bi = fc;
            }
            for (; bi != null && bi != lc; bi = (BaseIcon) bi.getNextNode()) {
                if (bi.isPlayer()) {
                    if (fc == null) {
                        fc = bi;
                    }
                    ClientWorker cw = ((ClientIcon) bi).client;
                    if (cw.getID().equals(s)) {
                        cw.setPingTime(pt);
                        updateNode(bi);
                        break;
                    }
                } else if (fc != null && lc == null) {
                    lc = bi;
                    break;
                }
            }
        }
    }

    /**
     * annc true sets away and fires ClientAway or ClientBack; false only sets the chatting flag.
     */
    public final void clientAway(String s, boolean b, boolean annc) {
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer()) {
                ClientIcon ci = (ClientIcon) bi;
                if (ci.client.getID().equals(s)) {
                    if (annc) {
                        ci.client.setAway(b);
                        fireEvent(new ClientEvent(this, s, b ? ClientEvent.ClientAway : ClientEvent.ClientBack), listenerList);
                    } else {
                        ci.client.setChatting(b);
                    }
                    updateNode(bi);
                    return;
                }
            }
        }
    }

    /**
     * Renames both the tree node and its client record.
     */
    public final void renameClient(String id, String new_name) {
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer()) {
                ClientIcon ci = (ClientIcon) bi;
                if (ci.client.getID().equals(id)) {
                    ci.setName(new_name);
                    ci.client.setName(new_name);
                    updateNode(ci);
                    return;
                }
            }
        }
    }

    /**
     * -1 ends combat: the round panel is removed and closed, and listeners are told; any other
     * value updates an existing round panel and fires RoundChanged.
     */
    public final void setRound(int rd) {
        if (rd == -1) {
            if (Mapper.roundPanel != null) {
                RoundPanel rp = Mapper.roundPanel;
                mapper.removeRoundPanel();
                Mapper.roundPanel = null;
                rp.endCombat();
            }
            fireEvent(new CombatEvent(this, CombatEvent.CombatEnded, -1, -100000));
            mapper.firePropertyChange("CombatEnded");
        } else if (Mapper.roundPanel != null) {
            Mapper.roundPanel.setRound(rd);
            fireEvent(new CombatEvent(Mapper.roundPanel, CombatEvent.RoundChanged, rd, Mapper.roundPanel.getInit()));
        }
    }

    public final void setEvent(String s) {
        if (Mapper.roundPanel != null) {
            Mapper.roundPanel.setEvent(s);
        }
    }

    /**
     * An existing local file is played, and a script may veto with a replacement path. A
     * replacement not found locally is requested from the master. A name with no local file is
     * sent to the master instead.
     */
    public final void playSound(String s) {
        if (s != null && s.length() > 0) {
            File f = new File(s);
            if (f.exists()) {
                try {
                    KWScript.fireVetoableChange("SoundEvent", null, s);
                } catch (PropertyVetoException ex) {
                    f = new File(ex.getMessage());
                    if (!f.exists()) {
                        SendMsg.sound(false, false, ex.getMessage());
                    }
                }
                Mapper.audioPanel.playSound(f);
            } else {
                SendMsg.sound(false, false, s);
            }
        }
    }

    /**
     * A script veto replaces the path. The sound plays locally only when it exists and toMaster is
     * false; with toMaster it is sent through SendMsg.sound.
     */
    public final void playSound(boolean toMaster, boolean toClients, String s) {
        File f;
        if (s != null && s.length() > 0) {
            f = new File(s);
            try {
                KWScript.fireVetoableChange("SoundEvent", null, s);
            } catch (PropertyVetoException ex) {
                s = ex.getMessage();
                f = new File(s);
            }
            if (f.exists() && !toMaster) {
                Mapper.audioPanel.playSound(f);
            }
            if (toMaster) {
                SendMsg.sound(toClients, toMaster, s);
            }
        }
    }

    /**
     * Switching participation off also clears every client move on the map.
     */
    public final void enableClientMove(boolean b) {
        clientMove = b;
        if (!clientMove) {
            clientMoveLabel.setIcon(ImageCache.getIcon("ClientParticipationN", "player_participation_n.png"));
            clientMoveLabel.setToolTipText("Player participation is disabled");
        } else {
            clientMoveLabel.setIcon(ImageCache.getIcon("ClientParticipationS", "player_participation_p.png"));
            clientMoveLabel.setToolTipText("Player participation is enabled");
        }
        if (!clientMove && map != null) {
            map.clearAllClientMove();
        }
    }

    /**
     * Hit points are available only while participation is on and client HP is allowed.
     */
    public final boolean hpOK() {
        return clientMove && clientHP;
    }

    public final boolean pendingHpOK() {
        return clientPendingHP;
    }

    /**
     * Repaints only on a real change and only while threat display is on.
     */
    public final void showNpcThreat(boolean b) {
        if (Mapper.config.showNpcThreat() != b) {
            Mapper.config.setShowNpcThreat(b);
            if (Mapper.config.showThreat() && map != null) {
                map.repaint(map.getMap().getViewRect());
            }
        }
    }

    /**
     * Flips the measure toggle and applies it, only while a map exists.
     */
    public final void toggleMeasurement() {
        if (map != null) {
            if (measureToggle.isSelected()) {
                measureToggle.setSelected(false);
            } else {
                measureToggle.setSelected(true);
            }
            measureAction();
        }
    }

    // Each entry is {key, size of the cached file in bytes}.
    public final Object[] getCachedFiles() {
        // Reads each file's length while the map is locked; a missing file reports a length of 0.
        ArrayList<Object[]> al = new ArrayList<Object[]>();

        synchronized (cachedFiles) {
            for (Map.Entry<String, String> e : cachedFiles.entrySet()) {
                File f = new File(e.getValue());
                al.add(new Object[]{e.getKey(), new Long(f.length())});
            }
        }
        return al.toArray();
    }

    public String getID() {
        return id_string;
    }

    /**
     * Mode -1 toggles the docked tree, shifting the map view by the divider width so the map stays
     * in place; mode 0 hides it when the divider is at 5 or more; mode 1 shows it when at 5 or
     * less, using preferred sizes if no useful last position is known. The hidden state is then
     * stored.
     */
    public void toggleTreeExpand(KeyEvent e, int mode) {
        if (!Mapper.config.treeDocked()) {
            return;
        }
        int i = jSplitPane1.getDividerLocation();

        if (mode == -1) {
            if (e != null) {
                e.consume();
            }

            if (!leftPane.isVisible()) {
                leftPane.setVisible(true);
            }
            boolean hide = false;
            // A divider at 10 pixels or less counts as closed, so the toggle opens it at its last
            // position.
            if (i <= 10) {
                jSplitPane1.setDividerLocation(jSplitPane1.getLastDividerLocation());
            } else {
                jSplitPane1.setDividerLocation(0);
                jSplitPane1.setLastDividerLocation(i);
                leftPane.setVisible(false);
                hide = true;
            }
            if (map != null) {
                Rectangle r = Mapper.getViewRect();
                if (hide) {
                    map.setViewPosition(new Point(r.x - i, r.y));
                } else {
                    map.setViewPosition(new Point(r.x + jSplitPane1.getDividerLocation(), r.y));
                }
            }
        } else if (mode == 0 && i >= 5) {
            jSplitPane1.setDividerLocation(0);
            jSplitPane1.setLastDividerLocation(i);
            leftPane.setVisible(false);
        } else if (mode == 1 && i <= 5) {
            int j = jSplitPane1.getLastDividerLocation();
            leftPane.setVisible(true);

            if (j <= 5) {
                jSplitPane1.resetToPreferredSizes();
            } else {
                jSplitPane1.setDividerLocation(jSplitPane1.getLastDividerLocation());
            }
        }
        Mapper.config.setTreeHidden(!leftPane.isVisible());
    }

    public Object[] getClientList() {
        ArrayList<String> al = new ArrayList<String>();

        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer()) {
                al.add(((ClientIcon) bi).client.getID());
            }
        }
        return al.toArray();
    }

    /**
     * Works only while the map tab is selected. Space on the focused map starts scrolling once;
     * Enter or T opens the hidden chat when the frame or map has focus.
     */
    public void keyPressed(KeyEvent e) {
        if (Mapper.config.keyboardDisabled()) {
            return;
        }

        int key = e.getKeyCode();
        if (map == null || mapPane.getSelectedComponent() != map.getScrollComponent()) {
            return;
        }
        if (key == KeyEvent.VK_SPACE) {
            if (map.getComp().hasFocus()) {
                if (!mapper.isScrolling()) {
                    e.consume();
                    mapper.setScrolling(true);
                }
            }
        } else if ((key == KeyEvent.VK_ENTER || key == KeyEvent.VK_T) && !Mapper.chatPanel.isVisible()) {
            if (hasFocus() || map.getComp().hasFocus()) {
                e.consume();
                Mapper.chatPanel.activate();
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Key releases are passed to Mapper's shared handler.
     */
    public void keyReleased(KeyEvent e) {
        mapper.handleCommonKeys(e);
    }

    /**
     * Modal dialog listing local, saved and public games; choosing one that is not connected, or
     * entering one by hand, sets the game and closes the dialog.
     */
    class OpenConnectionDialog extends MyDialog {
        private boolean accepted;
        private boolean initFailed;
        private Game sel_game;
        private Game[] games;
        private JPanel cpane;
        /**
         * Each Game row is the source of its own action; choosing a connected game is ignored.
         */
        private ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sel_game = (Game) e.getSource();
                if (!sel_game.isConnected()) {
                    accepted = true;
                    closeDialog();
                } else {
                    sel_game = null;
                }
            }
        };

        @Override
        protected void finalize() throws Throwable {
            sel_game = null;
            games = null;
            buttonListener = null;
            cpane = null;
        }

        public OpenConnectionDialog() {
            super(Mapper.getFrame(), true);

            initComponents();
            setTitle("Open Connection");
            pack();
            setLocationRelativeTo(ClientTop.this);
        }

        /**
         * Escape closes the dialog without choosing a game.
         */
        @Override
        protected JRootPane createRootPane() {
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeDialog();
                }
            };
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
            JRootPane rp = new JRootPane();

            rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            return rp;
        }

        private void initComponents() {
            cpane = new JPanel();
            cpane.setLayout(new BoxLayout(cpane, BoxLayout.Y_AXIS));

            JScrollPane sp = new JScrollPane(cpane);
            sp.setPreferredSize(new Dimension(400, 300));
            sp.getVerticalScrollBar().setUnitIncrement(20);

            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton b = new MyButton("Connect Manually");
            b.setToolTipText("Create a manual connection to a Master");
            // Makes a user game from the typed host and port and can add it to the saved servers.
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String host;
                    int port;
                    boolean add;
                    Object message[] = new Object[4];
                    Object options[] = {"OK", "Cancel"};

                    JTextField tf = new JTextField(15);
                    JPanel p = new JPanel();

                    JTextField pf = new JTextField(Integer.toString(Mapper.config.getServerPort()), 5);

                    p.add(new JLabel("The connection port number:"));
                    p.add(Box.createHorizontalStrut(20));
                    p.add(pf);

                    message[0] = new JLabel("Enter the address to connect to:");
                    message[1] = tf;
                    message[2] = p;
                    message[3] = new JCheckBox("Add to favorites", true);
                    Focuser.focus(tf);

                    int r = KOptionPane.showOptionDialog(
                            Mapper.getFrame(),
                            message,
                            "Manual Connection",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            options,
                            options[0]);

                    if (r == 0) {
                        host = tf.getText();
                        add = ((JCheckBox) message[3]).isSelected();
                        port = 0;
                        try {
                            // A port that does not parse stays 0.
                            port = Integer.parseInt(pf.getText());
                        } catch (NumberFormatException e1) {
                        }

                        sel_game = new Game();
                        sel_game.setUser(true);
                        sel_game.setID(host);
                        sel_game.setPort(port);
                        sel_game.setHost(host);
                        sel_game.setDesc(host + ":" + port);
                        sel_game.setGameSystem("Unknown at this time");
                        sel_game.setVersion(Version.getBuildNumber());
                        accepted = true;
                        if (add) {
                            Mapper.config.addServerHost(sel_game);
                        }
                        closeDialog();
                    }
                }
            });
            p.add(b);
            b = new MyButton("Refresh");
            b.setToolTipText("Refresh the list of games");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setupGames();
                    cpane.invalidate();
                    cpane.validate();
                    cpane.repaint();
                }
            });
            p.add(b);
            // With useBonjour the local list is emptied and the BonjourUpdate service connects; a
            // failure stops showDialog from opening.
            if (Mapper.config.useBonjour()) {
                multicastList.clear();
                if (Mapper.haveBonjour) {
                    initFailed = ((BonjourUpdate) Mapper.bonjourUpdate).clientConnect();
                }
            }
            getContentPane().add(p, BorderLayout.NORTH);
            getContentPane().add(sp, BorderLayout.CENTER);
            setupGames();
            JPanel pp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

            b = new MyButton("Close");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    closeDialog();
                }
            });

            pp.add(b);
            getContentPane().add(pp, BorderLayout.SOUTH);
            pack();
        }

        /**
         * Rebuilds the rows from announced games, saved user servers that are not removed, and
         * public games, sorted with alternating shading.
         */
        private void setupGames() {
            cpane.removeAll();
            ArrayList<Game> glist = new ArrayList<Game>();

            if (multicastList.size() > 0) {
                long l = System.currentTimeMillis();
                Game tgames[] = multicastList.toArray(new Game[0]);

                // drop announced games not heard from for more than 7 seconds
                for (Game game : tgames) {
                    // Announced games not heard from in the last 7000 ms are dropped.
                    if (l - game.getTime() > 7000) {
                        multicastList.remove(game);
                    }
                }
                if (!multicastList.isEmpty()) {
                    synchronized (multicastList) {
                        for (Iterator i = multicastList.iterator(); i.hasNext();) {
                            Game g = (Game) i.next();

                            // A game is marked connected when it equals the game of the live
                            // connection.
                            g.setConnected(SendMsg.isMasterConnectionValid() == true
                                    && SendMsg.getMasterConnection().getGame().equals(g) == true ? true : false);
                            glist.add(g);
                        }
                    }
                }
            }
            Game bros[] = Mapper.config.serverHostList();

            if (bros != null && bros.length > 0) {
                for (Game b : bros) {
                    if (b.getUser() && !b.removed()) {
                        glist.add(b);
                    }
                }
            }
            if (pubGameList.size() > 0) {
                synchronized (pubGameList) {
                    for (Iterator i = pubGameList.iterator(); i.hasNext();) {
                        glist.add((Game) i.next());
                    }
                }
            }

            games = new Game[glist.size()];
            boolean odd = false;

            games = glist.toArray(games);
            // Sorting uses Game's own ordering.
            Arrays.sort(games);
            for (int i = 0; i < games.length; i++) {
                games[i].clearMouse();
                games[i].setOdd(odd);
                odd = !odd;
                games[i].addActionListener(buttonListener);
                games[i].setup();
                cpane.add(games[i]);
            }
            cpane.invalidate();
            cpane.validate();
            cpane.repaint();
        }

        /**
         * Also stops the BonjourUpdate service when that service is present.
         */
        private void closeDialog() {
            setVisible(false);
            dispose();
            if (Mapper.haveBonjour) {
                ((BonjourUpdate) Mapper.bonjourUpdate).finish();
            }
        }

        /**
         * Blocks until the modal dialog closes, with main input off meanwhile; the result is
         * whether a game was chosen.
         */
        public boolean showDialog() {
            if (initFailed == true) {
                return false;
            }
            mapper.disableInput();
            setVisible(true);
            mapper.enableInput();
            return accepted;
        }

        public Game getGame() {
            return sel_game;
        }
    }

    /**
     * Empties the announced games and rebuilds the open dialog's list.
     */
    public void clearMulticastList() {
        multicastList.clear();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (ocd != null) {
                    ocd.setupGames();
                }
            }
        });
    }

    /**
     * A game with the same host, port and locked flag is ignored; a new one goes first and the
     * open dialog is refreshed.
     */
    public void addMulticastGame(Game game) {
        synchronized (multicastList) {
            for (Iterator i = multicastList.iterator(); i.hasNext();) {
                Game g = (Game) i.next();

                if (g.getHost().equals(game.getHost()) && g.getPort() == game.getPort()
                        && g.getLocked() == game.getLocked()) {
                    return;
                }
            }
        }
        Mapper.config.updateServerFromList(game);
        multicastList.add(0, game);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (ocd != null) {
                    ocd.setupGames();
                }
            }
        });
    }
}
