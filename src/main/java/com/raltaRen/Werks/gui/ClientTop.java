package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

public class ClientTop extends MyFrame implements KeyListener {
	public static String ClientTitle;
	static ClientTop instance;

	private String id_string;
	protected Mapper mapper = Mapper.getInstance();

	JMenu fileMenu;
	JMenuItem editNotesItem;
	JMenuItem viewNotesItem;
	JMenuItem viewMsgsItem;
	JCheckBoxMenuItem masterModeItem;

	public MapDisplay map;

	String localHost;
	public String cacheDir;

	JSplitPane jSplitPane1 = new JSplitPane();
	JPanel leftPane = new JPanel();
	private MapThumbnail mapThumb;
	public JTabbedPane leftTab = new JTabbedPane();
	public JTabbedPane mapPane = new MyTabPane();
	public DnDJTree cTree;
	final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
	public JToolBar toolBar = new MyToolBar("raltaRen.Werks");
	public JTextArea msgText = new JTextArea();
	public JTextArea noteText = new JTextArea();
	public MouseListener treeMouseListener;
	public KeyListener treeKeyListener;
	JToggleButton zoomToggle;
	JToggleButton measureToggle;
	JToggleButton awayToggle;
	JToggleButton chatAsToggle;
	JToggleButton showThreatToggle;
	Thread multicastThread;
	Thread pubGameThread;
	boolean suspend_thread;

	JPanel mtPane;

	int cur_scale;

	JButton openConnectionButton;
	JButton closeConnectionButton;

	JButton browseButton;

	public boolean clientMove;

	public boolean clientHP;

	public boolean clientPendingHP;

	public ClientWorker clientClient;
	private JFrame treeDialog;
	private JFrame iconDialog;
	private JLabel clientMoveLabel;
	private boolean browsingEnabled;

	private ArrayList<Component> externalMapPanes = new ArrayList<Component>();
	private final Map<String, String> cachedFiles = Collections.synchronizedMap(new HashMap<String, String>());
	private BaseIcon chatterID;
	private boolean isAway;
	private boolean isChatting;

	private MulticastSocket multicastSocket;
	protected final List<Game> multicastList = Collections.synchronizedList(new ArrayList<Game>());
	protected final List<Game> pubGameList = Collections.synchronizedList(new ArrayList<Game>());

	private SelectFromListDialog soundsDialog;

	public JPanel diconPanel;
	public JPanel diconParentPanel;

	private EventListenerList listenerList = new EventListenerList();
	private ArrayList scriptList = new ArrayList();

	public long req_charID = -1, last_char_id = -1;

	public boolean waiting_for_startup;

	private Game lastGame;

	private long pingSent;

	private OpenConnectionDialog ocd;

	private IconBrowser iconBrowser;

	private String[] avatarNames;

	private PropertyChangeListener propChange;

	class DummyAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			System.out.println("DUMMY ACTION");
		}
	}

	/**
	 * Tears the frame down. clearAll runs first, while the fields it may use are still set, and
	 * super.dispose runs last.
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
		// ctm is final and cannot be set to null, so its root is cleared instead.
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
		// Stops the multicast job before the thread references are dropped.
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
		// These collections are final, so they are emptied rather than set to null.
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
		instance = null;
		super.dispose();
	}

	public ClientTop() {
		cacheDir = MyProps.getPrefsDir() + "/cache/";
		// The static instance is published before jbInit() and the listeners below, so it is
		// already set while they run.
		instance = this;
		// Lets window events reach processWindowEvent even when no WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		jbInit();
		ImageCache.clearImageCache();
		clientClient = new ClientWorker();

		// A configured session name is kept. Only when none exists is a default made from the last
		// four digits of the current time in milliseconds; for example, a time ending in 5678
		// gives "Player_5678".
		if (Mapper.config.getSessionName() == null) {
			String xx = Long.toString(System.currentTimeMillis());
			Mapper.config.setSessionName("Player_".concat(xx.substring(xx.length() - 4)));
		}
		clientClient.setName(Mapper.config.getSessionName());

		// One listener serves every property registered below. Names without their own branch,
		// such as "IconNode", "HitPointsAdjusted" and "IconCurrentImage", fall through to
		// updateNode.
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
					// Drag points flagged external are not passed to SendMsg; only the others are
					// sent.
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
					// A hidden icon leaves the list. An icon shown again is re-added and then gets
					// its node refreshed.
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
		mapper.addPropertyChangeListener("IconSelected", propChange);
		mapper.addPropertyChangeListener("AddDragPoint", propChange);
		mapper.addPropertyChangeListener("RemDragPoint", propChange);
		mapper.addPropertyChangeListener("IconNode", propChange);
		mapper.addPropertyChangeListener("HitPointsAdjusted", propChange);
		mapper.addPropertyChangeListener("IconHiddden", propChange);
		mapper.addPropertyChangeListener("IconCurrentImage", propChange);
		// Only for the Windows look and feel. It re-applies the look and feel whenever the XP
		// theme setting changes.
		if (Mapper.isWindowsUI) {
			Toolkit.getDefaultToolkit().addPropertyChangeListener("win.xpstyle.themeActive", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					mapper.updateLAF();
				}
			});
		}
	}

	/**
	 * updateComponentTreeUI only reaches the hierarchy it is given. These separate windows are
	 * refreshed one by one, and any that are null are skipped.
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
}
