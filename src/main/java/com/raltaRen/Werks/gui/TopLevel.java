package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.EffectList;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.AvatarDialog;
import com.raltaRen.Werks.gui.dialogs.AwardPartyXpDialog;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.EditIconDialog;
import com.raltaRen.Werks.gui.dialogs.EditIconEffectsDialog;
import com.raltaRen.Werks.gui.dialogs.GridDialog;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.dialogs.PlayerMapDialog;
import com.raltaRen.Werks.gui.dialogs.PrefsDialog;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.CharSheetPanel;
import com.raltaRen.Werks.gui.panels.HtmlPanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.FolderIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MapLinkIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.PartyIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.CampaignTreeCellEditor;
import com.raltaRen.Werks.impl.CampaignTreeCellRenderer;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.msgs.MsgMsg;
import com.raltaRen.Werks.msgs.MsgNote;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.parser.XMLparser;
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
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Pair;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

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
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingworker.SwingWorker;

/**
 * Main frame. It owns the shared toolbar and the campaign tree that the popup menus built here are
 * attached to.
 *
 * Main frame. It tracks the loaded maps and the current map, and creates campaign tree nodes in
 * response to menu actions.
 *
 * Main window state for one campaign. Tree nodes and icons share the BaseIcon type, and the
 * numeric type codes used below are the same set in every switch; keep them in step when adding
 * one.
 *
 * Maintains the campaign tree (tm), the id-to-icon table and the party folders, and moves icons
 * between maps and tree folders.
 *
 * Main window that moves, copies and groups campaign icons between maps, folders and the campaign
 * tree, and opens the demo and HTML viewer windows.
 */
@SuppressWarnings("serial")
public class TopLevel
  extends MyFrame
  implements KeyListener
{
  /**
   * The most recently constructed frame. The constructor sets it and dispose clears it, so
   * getInstance returns null once the frame has been disposed.
   */
  static TopLevel instance;
  private final static String kw = "raltaRen." + "Werks";
  private final static String MasterTitle = Mapper.res.getString("gmMsg") + " v" + Version.getShortVersionString();
  private Mapper mapper = Mapper.getInstance();

  private Timer autoSaveTimer;

  Thread multicastThread;
  Thread anncThread;

  private InetAddress multiGroup;
  private boolean multicastError;
  private JMenu fileMenu;
  /**
   * Synchronized because maps are added and read from more than one place. Readers take a toArray
   * snapshot rather than iterating the list directly.
   */
  private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<MapDisplay>());

  JButton openCampaignButton;
  JButton saveCampaignButton;
  private JFrame treeDialog;
  private JFrame iconDialog;
  private Thread serverThread;
  private ServerSocket serverSocket;
  private MulticastSocket multicastSocket;
  private ArrayList<Component> externalMapPanes = new ArrayList<>();

  private static final String kw_e = "EVALUATION";

  private JSplitPane dchatPanel;
  private JSplitPane clientPane;
  public JPanel diconParentPanel;
  public JPanel diconPanel;
  private HashMap<Long, BaseIcon> iconTable = new HashMap<>();
  private boolean exportingCampaign;
  private boolean loadingDemo;
  private Date gameStart = new Date();
  private long import_cur_map_id = -1;



  private ArrayList<LoadedMap> loadedMapList;

  private Timer restartTimer;

  /**
   * Holds one map's id, current flag, window bounds and display together in a single record.
   */
  class LoadedMap
  {
    long id;
    boolean current;
    Rectangle bounds;
    MapDisplay md;
  }

  private ProgressMonitor loadPM;
  private File exportDir;
  private PlayerMapDialog playerMapDialog;
  final String dummy5 = "io";

  public final String campaignID = "KW_Campaign";
  public final String xCampaignID = "KW_XCampaign";
  public final String xAdventureID = "KW_XAdventure";
  public final String xMapID = "KW_XMap";
  public final String xIconID = "KW_XIcon";
  final String csnE1 = "C";
  public String campaignSN;
  CampaignIcon campaign;
  final CampaignTreeModel tm = new CampaignTreeModel(null, true);
  private CampaignTreeModel ctm;


  JMenuItem mapItem;
  JMenuItem serItem;
  JMenuItem chatHistItem;
  JMenuItem dmNotesItem;
  JMenuItem clientNotesItem;
  JMenuItem viewMsgsItem;
  JMenuItem showOrderItem;
  BaseIcon[] editNode;
  public JToolBar toolBar = new MyToolBar("raltaRen.Werks");
  final String csnE2 = "am";
  JSplitPane jSplitPane1 = new JSplitPane();
  public MapDisplay map;
  JPanel mtPane;
  private MapThumbnail mapThumb;
  public JTabbedPane ctabPane = new JTabbedPane();
  public final JTabbedPane mapPane = new MyTabPane();
  final String dummy1 = "g";

  final String csnE3 = "pa";
  JPanel leftPane = new JPanel();
  final String csnE4 = "ign ";
  public DnDJTree cTree;
  KTree clientTree;
  final String dummy2 = "G";
  public boolean ignoreAllMissingFiles;
  JTextArea msgText = new JTextArea();
  public JTextArea noteText = new JTextArea();
  NotePane dmNoteText;
  public String fileName;
  String htmlDir;
  public MouseListener treeMouseListener;
  public KeyListener treeKeyListener;
  final String csnE5 = "SN ";
  long last_id;
  JFrame htmlFrame;
  JFrame demoFrame;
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
  int last_scale;
  int new_scale;
  public ClientWorker exportClient;
  public ClientWorker masterClient;
  final String dummy3 = "th";
  final String csnE6 = "Er";
  String sessionName = Mapper.config.getSessionName();
  String hostName;

  BaseIcon adventureRoot;
  BaseIcon mapRoot;
  BaseIcon charRoot;
  BaseIcon npcRoot;
  BaseIcon itemRoot;
  BaseIcon imageRoot;
  BaseIcon soundRoot;
  BaseIcon docRoot;
  BaseIcon movieRoot;
  private BaseIcon clientRoot;
  private final List<BaseIcon> playerList = Collections.synchronizedList(new ArrayList<BaseIcon>());
  BaseIcon partyRoot;
  BaseIcon urlRoot;

  JPopupMenu popupMenu;
  final String csnE7 = "ror";
  private BaseIcon chatterID;
  private boolean ignoreChatter;
  public BaseIcon rollerID;
  final String dummy4 = "and";
  public DrawnItem copyDrawnItem;
  private ChangeListener mapListener;
  private FilterField filterField;
  private int campaignSID;
  private boolean campaignImported;
  private boolean isAway, isChatting;
  boolean modified;

  private SelectFromListDialog showSoundsDialog;
  public String greetingImage;
  public String greetingSound;
  public String greetingMsg;
  private EventListenerList listenerList = new EventListenerList();
  private ArrayList<ScriptObj> scriptList = new ArrayList<>();
  private BaseIcon loadingIcon;
  public IconBrowser npcBrowser;
  public IconBrowser itemBrowser;

  /**
   * Placeholder action that only prints to the console.
   */
  class DummyAction
    extends AbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      System.out.println("DUMMY ACTION");
    }
  }

  /**
   * Nulls the mapper link first, then stops the server before releasing the rest. Clearing
   * instance just before super.dispose means code reached from the frame's own teardown already
   * sees no instance.
   */
  public void dispose()
  {
    mapper.calIcon = null;
    mapper = null;

    stopServer();

    multiGroup = null;
    fileMenu = null;
    mapList.clear();
    if (undoMenuTable != null)
    {
      undoMenuTable.clear();
      undoMenuTable = null;
    }

    openCampaignButton = null;
    saveCampaignButton = null;
    treeDialog = null;
    iconDialog = null;
    externalMapPanes = null;
    dchatPanel = null;
    clientPane = null;
    diconParentPanel = null;
    diconPanel = null;
    iconTable = null;
    campaign = null;
    npcBrowser = null;
    itemBrowser = null;
    // The dialog is hidden and disposed here because nulling the field alone would leave its
    // window open.
    if (playerMapDialog != null)
    {
      playerMapDialog.setVisible(false);
      playerMapDialog.dispose();
      playerMapDialog = null;
    }
    // tm is final and assigned at construction, so the tree is always freed here.
    if (tm != null)
    {
      freeTree((BaseIcon) tm.getRoot());
    }
    ctm = null;
    mapItem = null;
    serItem = null;
    chatHistItem = null;
    dmNotesItem = null;
    clientNotesItem = null;
    viewMsgsItem = null;
    showOrderItem = null;
    editNode = null;

    toolBar = null;
    jSplitPane1 = null;
    map = null;
    mtPane = null;
    mapThumb = null;
    ctabPane = null;
    leftPane = null;

    cTree = null;
    clientTree = null;
    msgText = null;
    noteText = null;
    dmNoteText = null;
    fileName = null;
    htmlDir = null;
    treeMouseListener = null;
    treeKeyListener = null;
    htmlFrame = null;
    demoFrame = null;
    zoomToggle = null;
    browseToggle = null;
    confirmToggle = null;
    roundToggle = null;
    measureToggle = null;
    awayToggle = null;
    threatToggle = null;
    noClientsToggle = null;
    chatAsToggle = null;
    pubGameToggle = null;
    broadcastToggle = null;
    exportClient = null;
    masterClient = null;
    sessionName = null;
    hostName = null;
    adventureRoot = null;
    mapRoot = null;
    charRoot = null;
    npcRoot = null;
    itemRoot = null;
    imageRoot = null;
    soundRoot = null;
    clientRoot = null;
    docRoot = null;
    movieRoot = null;
    partyRoot = null;
    urlRoot = null;
    popupMenu = null;
    chatterID = null;
    rollerID = null;
    copyDrawnItem = null;
    mapListener = null;
    showSoundsDialog = null;
    greetingImage = null;
    greetingSound = null;
    greetingMsg = null;
    // After this point the remove*Listener methods return early. The add*Listener methods and
    // fireEvent rely on this list and must not be called after dispose.
    listenerList = null;
    scriptList = null;
    loadingIcon = null;

    instance = null;

    super.dispose();
  }

  public void updateLAF()
  {
    if (treeDialog != null)
    {
      SwingUtilities.updateComponentTreeUI(treeDialog);
    }
    if (iconDialog != null)
    {
      SwingUtilities.updateComponentTreeUI(iconDialog);
    }
    // toArray on a synchronized list copies under its lock, so other threads changing mapList
    // cannot disturb this loop.
    MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
    for (MapDisplay md : maps)
    {
      if (md.diDialog != null)
      {
        SwingUtilities.updateComponentTreeUI(md.diDialog);
      }
    }
  }

  /**
   * Returns the first non-null quick stat, in mapList order, or null if no map has one.
   */
  public IconQuickStat getIQS()
  {
    MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
    for (MapDisplay md : maps)
    {
      IconQuickStat iqs = md.getIQS();
      if (iqs != null)
        return iqs;
    }

    return null;
  }

  public static TopLevel getInstance() { return instance; }

  public TopLevel()
  {
    // Set first so that code run from initComponents can already reach the frame through
    // getInstance.
    instance = this;

    // receive window events
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    System.setProperty("importRoot", "");

    // A failure in initComponents is only logged. Construction carries on, and later steps may see
    // a partly built frame.
    try
    {
      initComponents();
    } catch (Exception e)
    { Mapper.updateDebug(e); }

    dmNoteText = new NotePane(this);

    if (Mapper.config.getLastExportDir() != null)
    {
      exportDir = new File(Mapper.config.getLastExportDir());
    }

    System.setProperty("reallyLoading", "true");

    startServer();

    // periodically restart the server unless there is still at least one client running
    int restartPeriod = Math.max(0, Integer.getInteger("raltaRen.serverRestartPeriod", 60));
    if (restartPeriod > 0)
    {
      // The delay is 60000 ms per minute, so 60 gives 3,600,000 ms. The product is an int, which
      // keeps it in range only up to 35791 minutes.
      restartTimer = new Timer(60000 * restartPeriod, new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            // This runs on the event thread. The server is restarted only while no clients are
            // counted, so connected clients are never cut off.
            if (countClients() == 0)
            {
              startServer();
            }
          }
        });
      restartTimer.start();
    }

    // Built after startServer, from the session name, host name and configured avatar as they
    // stand at that point.
    masterClient = new ClientWorker();
    masterClient.setName(sessionName);
    masterClient.setHostName(hostName);
    masterClient.setAvatar(Mapper.config.getAvatar());

    // A single listener serves every property name registered below. Names without their own
    // branch, such as PropChanged and IconNode, fall through to the final branch.
    propChange = new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        String propName = evt.getPropertyName();
        if ("IconSelected".equals(propName))
        {
          selectNodeForIcon((BaseIcon) evt.getSource());
        }
        else if ("AddDragPoint".equals(propName))
        {
          final DragPointProperty dpp = (DragPointProperty) evt.getNewValue();
          SendMsg.addDragPoint(dpp.getWorker(), dpp.getIcon(), dpp.getPoint());
        }
        else if ("RemDragPoint".equals(propName))
        {
          final DragPointProperty dpp = (DragPointProperty) evt.getNewValue();
          SendMsg.removeDragPoint(dpp.getWorker(), dpp.getIcon());
        }
        else if ("IconHiddden".equals(propName))
        {
          final BaseIcon bi = (BaseIcon) evt.getSource();
          updateNode(bi);
          SendMsg.itemHidden(bi, false);
        }
        else if ("IconSize".equals(propName))
        {
          final BaseIcon bi = (BaseIcon) evt.getSource();
          SendMsg.iconSize(bi, bi.getIconSize());
        }
        else if ("IconScale".equals(propName))
        {
          final BaseIcon bi = (BaseIcon) evt.getSource();
          SendMsg.iconScale(bi, bi.getIconScale());
        }
        else if ("IconState".equals(propName))
        {
          BaseIcon bi = (BaseIcon) evt.getSource();
          final String state = (String) evt.getNewValue();
          // The new value picks which state flag is sent. A state other than held, user or blur is
          // ignored.
          if ("held".equals(state))
            SendMsg.itemHeld(bi, bi.isHeld());
          else if ("user".equals(state))
            SendMsg.itemUserState(bi, bi.isUserState());
          else if ("blur".equals(state))
            SendMsg.itemBlurryState(bi, bi.isBlurryState());
        }
        else
        {
          // Any other change marks the campaign modified. The tree node is refreshed only when the
          // source is an icon.
          Object o = evt.getSource();
          setModified(true);
          if (o != null && o instanceof BaseIcon)
          {
            updateNode((BaseIcon) o);
          }
        }
      }

    };
    mapper.addPropertyChangeListener("PropChanged", propChange);
    mapper.addPropertyChangeListener("IconSelected", propChange);
    mapper.addPropertyChangeListener("AddDragPoint", propChange);
    mapper.addPropertyChangeListener("RemDragPoint", propChange);
    mapper.addPropertyChangeListener("IconNode", propChange);
    mapper.addPropertyChangeListener("IconHiddden", propChange);
    mapper.addPropertyChangeListener("IconState", propChange);
    mapper.addPropertyChangeListener("IconSize", propChange);
    mapper.addPropertyChangeListener("IconScale", propChange);

    // The listener is only added on the Windows look and feel, where a theme switch fires this
    // property.
    if (Mapper.isWindowsUI)
    {
      Toolkit.getDefaultToolkit().addPropertyChangeListener("win.xpstyle.themeActive", new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          // update the look and feel on a separate thread
          Thread t = new Thread(new Runnable()
          {
            public void run()
            {
              mapper.updateLAF();
            }
          });
          t.start();
        }
      });
    }

  }

  public void addClientEventListener(ClientListener l)
  { listenerList.add(ClientListener.class, l); }

  public void removeClientEventListener(ClientListener l)
  {
    // Null tolerated both for the listener and for a list already cleared by dispose. The same
    // guard appears in each remove method below.
    if (l == null || listenerList == null)
    { return; }

    listenerList.remove(ClientListener.class, l);
  }

  public void addMapEventListener(MapListener l)
  { listenerList.add(MapListener.class, l); }

  public void removeMapEventListener(MapListener l)
  {
    if (l == null || listenerList == null)
    { return; }

    listenerList.remove(MapListener.class, l);
  }

  public void addCalendarEventListener(CalendarListener l)
  { listenerList.add(CalendarListener.class, l); }

  public void removeCalendarEventListener(CalendarListener l)
  {
    if (l == null || listenerList == null)
    { return; }

    listenerList.remove(CalendarListener.class, l);
  }

  public void addScriptListener(ScriptListener l)
  { listenerList.add(ScriptListener.class, l); }

  public void removeScriptListener(ScriptListener l)
  {
    if (l == null || listenerList == null)
    { return; }

    listenerList.remove(ScriptListener.class, l);
  }

  public void addCombatListener(CombatListener l)
  { listenerList.add(CombatListener.class, l); }

  public void removeCombatListener(CombatListener l)
  {
    if (l == null || listenerList == null)
    { return; }

    listenerList.remove(CombatListener.class, l);
  }

  public void addIconListener(IconListener l)
  { listenerList.add(IconListener.class, l); }

  public void removeIconListener(IconListener l)
  {
    if (l == null || listenerList == null)
    { return; }

    listenerList.remove(IconListener.class, l);
  }

  public void fireEvent(EventObject event)
  { fireEvent(event, listenerList); }

  /**
   * A null event returns at once. Each event reaches only listeners registered under its matching
   * type; an event of any other type reaches none.
   */
  private void fireEvent(EventObject event, EventListenerList l)
  {
    if (event == null)
    { return; }

    // Guaranteed to return a non-null array
    Object[] listeners = l.getListenerList();

    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (event instanceof ClientEvent && listeners[i] == ClientListener.class)
      {
        ((ClientListener) listeners[i + 1]).clientAction((ClientEvent) event);
      }
      else if (event instanceof MapEvent && listeners[i] == MapListener.class)
      {
        ((MapListener) listeners[i + 1]).mapAction((MapEvent) event);
      }
      else if (event instanceof CalendarEvent && listeners[i] == CalendarListener.class)
      {
        ((CalendarListener) listeners[i + 1]).calendarAction((CalendarEvent) event);
      }
      else if (event instanceof ScriptEvent && listeners[i] == ScriptListener.class)
      {
        ((ScriptListener) listeners[i + 1]).scriptAction((ScriptEvent) event);
      }
      else if (event instanceof CombatEvent && listeners[i] == CombatListener.class)
      {
        ((CombatListener) listeners[i + 1]).combatAction((CombatEvent) event);
      }
      else if (event instanceof IconEvent && listeners[i] == IconListener.class)
      {
        ((IconListener) listeners[i + 1]).iconAction((IconEvent) event);
      }
    }
  }

  public ArrayList<ScriptObj> getScripts()
  {
    return scriptList;
  }

  public void setScripts(ArrayList<ScriptObj> al)
  {
    scriptList = al;
  }

  /**
   * Matches by equals, not identity.
   */
  public boolean scriptAssigned(ScriptObj so)
  {
    for (ScriptObj tso : scriptList)
    {
      if (tso.equals(so))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Removes and disposes only the first equal script. Later duplicates stay in the list.
   */
  public void removeScript(ScriptObj so)
  {
    for (Iterator it = scriptList.iterator(); it.hasNext(); )
    {
      ScriptObj tso = (ScriptObj) it.next();
      if (tso.equals(so))
      {
        it.remove();
        tso.dispose();
        return;
      }
    }
  }

  /**
   * Each script is disposed before the list is cleared. The list object itself is kept.
   */
  public void removeAllScripts()
  {
    for (ScriptObj so : scriptList)
    {
      so.dispose();
    }

    scriptList.clear();
  }

  /**
   * With neither md nor bi, the script is treated as campaign-wide: it is dropped from scriptList
   * and its file is deleted. Otherwise only mutable icons are touched. A non-null md takes
   * precedence over bi, and md itself is only checked for null.
   */
  public void deleteScript(ScriptObj so, MapDisplay md, BaseIcon bi)
  {
    // remove from mapper
    Mapper.removeScript(so);

    String scriptDir = MyProps.getWorkingDir() + "/" + "scripts";
    if (md == null && bi == null)
    {
      removeScript(so);

      // now delete it
      File f = new File(scriptDir, so.getFileName());
      if (f.exists())
      {
        f.delete();
      }

      return;
    }

    for (BaseIcon tbi : iconTable.values())
    {
      if (tbi.isMutable())
      {
        // The script is stripped from every map, not only md.
        if (md != null)
        {
          // any maps with this script
          if (tbi.isMap())
          {
            ((MapIcon) tbi).getParentMap().removeScript(so);
          }
        }
        else if (bi != null)
        {
          // The script is stripped from every playable icon, not only bi.
          if (tbi.isPlayableIcon())
          {
            tbi.removeScript(so);
          }
        }
      }
    }

    // now delete it
    File f = new File(scriptDir, so.getFileName());
    // The result of delete is ignored, so a file that cannot be removed stays in place without
    // notice.
    if (f.exists())
    {
      f.delete();
    }
  }

  /**
   * Campaign-wide scripts load first, before any map or icon script. Maps and icons then follow in
   * HashMap order, which is not defined.
   */
  private void startScripts()
  {
    setStatusText("Starting scripts...");

    for (ScriptObj so : scriptList)
    {
      so.loadStart();
    }

    for (BaseIcon bi : iconTable.values())
    {
      // start the map's scripts
      if (bi.isMap())
      {
        ((MapIcon) bi).getParentMap().startScripts();
      }
      else if (bi.isPlayableIcon())
      {
        // start icon script
        bi.startScripts();
      }
    }
  }

  /**
   * One Undo per menu bar. Dispose clears the table and sets it to null.
   */
  private HashMap<JMenuBar, Undo> undoMenuTable = new HashMap<>();


  public ArrayList<InitWrapper> oldInits;
  private PropertyChangeListener propChange;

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

	// load the xml description file for skills/spells/items/feats
	private void loadDescFile() {
		// The table is emptied or created first so that a reload never mixes in entries from an
		// earlier file.
		if (Descriptions.hasDescFile())
			Descriptions.clearDescTable();
		else
			Descriptions.createDescTable();
		if (Mapper.config.getDescriptionFile() == null || Mapper.config.getDescriptionFile().length() == 0) {		// no description file selected
			String df = Mapper.csp.descFile();		// have one?
			if ((df == null) || (df.length() == 0)) {
				Descriptions.setHasDescFile();
				SendMsg.descNames(null);
				resetQDDs();
				return;
			}
			// With no file configured but one supplied by csp, the default system name is stored,
			// and the branch below then loads csp's file.
			Mapper.config.setDescriptionFile(Mapper.res.getString("defGameSystem"));
		}

		String cdf = Mapper.config.getDescriptionFile();			// load the file
		XMLparser xp = null;
		String tcdf;
		if (cdf.equals(Mapper.res.getString("defGameSystem"))
				&& Mapper.csp.descFile() != null) {
			tcdf = Mapper.csp.descFile();
			xp = new XMLparser(new File(FileUtil.addContent(tcdf)));
		}
		else if (cdf.equals(Mapper.res.getString("defGameSystem"))) {
			Descriptions.setHasDescFile();
			SendMsg.descNames(null);
			resetQDDs();
			return;		// default system has no file
		}
		else {
			tcdf = cdf;
			xp = new XMLparser(new File(FileUtil.addContent(cdf)));
		}
		if (xp != null && xp.isValid()) {
			String buf = xp.getToken("descriptions");
			if (buf == null) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("noDesc") + tcdf);
				Descriptions.setHasDescFile();
				SendMsg.descNames(null);
				resetQDDs();
				return;
			}

			// Every section search starts from reset(), because getToken moves the parser forward;
			// sections may appear in any order.
			xp.reset();
			buf = xp.getToken("descriptions");		// move to xml descriptions section
			if (buf != null) {
				XMLparser xp2 = new XMLparser(xp.getTokenValue(buf));
				String token;
				while ((token = xp2.nextToken()) != null) {
					if (token.equals("description")) {		// load each description
						XMLparser xp3 = new XMLparser(xp2.nextTokenValue());
						String n = null;
						String d = null;
						// The dm-only tag only needs to be present; its value is never read.
						boolean dm_only = false;
						while ((token = xp3.nextToken()) != null) {
							if (token.equals("name"))
								n = xp3.nextTokenValue();
							else if (token.equals("desc"))
								d = xp3.nextTokenValue();
							else if (token.equals("dm-only"))
								dm_only = true;
							else
								xp3.nextTokenSkip();
						}
						// An entry missing its name or desc is skipped silently, unlike the
						// sections below, which stop the load.
						if (n != null && d != null)
							Descriptions.addDescription(n, d, dm_only);
					} 
					else
						xp2.nextTokenSkip();
				}
			}

			// item and skill descriptions
			xp.reset();
			buf = xp.getToken("item-descriptions");		// move to item-descriptions section directly
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "item")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					// An empty name or desc ends the whole load. Entries added so far stay, but
					// setHasDescFile and descNames are not called on this path.
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidItem"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("skill-descriptions");		// do the same for skills
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "skill")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidSkill"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("spell-descriptions-3rd");		// do the same for 3rd spells
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "spell")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidSpell"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("spell-descriptions-2nd");		// do the same for 2nd spells
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "spell")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalideSpell"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("spell-descriptions");		// do the same for generic spells
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "spell")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidSpell"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("feat-descriptions");		// same for feats
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "feat")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidFeat"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			xp.reset();		// reset xml
			buf = xp.getToken("prof-descriptions");		// same for proficiencies
			if (buf != null) {
				String val;
				while ((val = xp.getToken(buf, "proficiency")) != null) {
					String n = xp.getTokenValue(val, "name");
					String d = xp.getTokenValue(val, "desc");
					if (n.length() <= 0 || d.length() <= 0) {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("invalidProf"));
						resetQDDs();
						return;
					}
					Descriptions.addDescription(n, d);
				}
			}
			
			Descriptions.setHasDescFile();
			SendMsg.descNames(null);
			resetQDDs();
			return;
		}
		// The parse error is shown only for a file the user chose; the default system with no file
		// stays silent.
		if ((!cdf.equals(Mapper.res.getString("defGameSystem"))) && (xp != null))
			JOptionPane.showMessageDialog(Mapper.getFrame(), xp.getErrorString());
		Descriptions.setHasDescFile();
		SendMsg.descNames(null);	// send nothing; we have no descriptions
		resetQDDs();
	}
	
	/**
	 * Each resource is cleared before it is closed, so its worker loop sees null and ends instead
	 * of treating the close as an error. The 100 ms sleeps give those threads time to notice.
	 */
	private void stopServer() {
		if (serverThread != null) {
			// Nulling this first makes the blocked accept() fail with the loop's null check
			// already false, so no error dialog appears.
			serverThread = null;
			ServerSocket ss = serverSocket;
			serverSocket = null;
			if (ss != null) {
				try {
					ss.close();
					Thread.sleep(100);
				} 
				catch (IOException | InterruptedException e) {}
			}
		}
		if (Mapper.config.useBonjour())
			((BonjourUpdate)Mapper.bonjourUpdate).stopMaster();
		if (multicastThread != null) {
			multicastThread = null;
			MulticastSocket ms = multicastSocket;
			multicastSocket = null;
			if (ms != null) {
				try {
					ms.close();
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {}
			}
		}
		// Interrupting cuts short the announce thread's 10 second sleep, so it sees it is no longer
		// anncThread and exits at once instead of possibly announcing once more.
		if (anncThread != null) {
			Thread t = anncThread;
			anncThread = null;
			if (t != null)
				t.interrupt();	// make sure to wake up the thread if it's sleeping
		}
	}

	// get the local port the server is running on (for bonjour)
	public int getServerPort() {
		if (serverSocket != null)
			return serverSocket.getLocalPort();
		// -1 means no server socket is open.
		return -1;
	}
	
	// process new client connection
	private void acceptClient(Socket s) {
		if (s == null)
			return;
		ClientWorker cw = new ClientWorker(s);
		if (cw.isValid()) {
			// A client whose ID already has an icon is a reconnect. The new worker takes over the
			// old one's state and replaces it on the icon; otherwise it is set up as new.
			BaseIcon cbi = findClientNode(cw.getID());
			if (cbi != null) {
				cw.reset(((ClientIcon)cbi).client);
				((ClientIcon)cbi).client = cw;
			}
			else
				cw.setup();
			cw.start();
		}
	}

	// start server going to accept client connections 
	// also start multicast thread
	private void startServer() {
		// Restarting first stops the old server, multicast and announce threads, so only one of
		// each runs.
		stopServer();
		Runnable r;
		try {
			if (Mapper.config.useBonjour())
				serverSocket = new ServerSocket(0);			// port chosen by the system when using bonjour
			else
				serverSocket = new ServerSocket(Mapper.config.getServerPort());		// zeroconf not used so use port specified by mstr
		} catch (IOException e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("portErr1") + "\n" + e + "\n" + Mapper.res.getString("portErr2"));
			// If the port cannot be bound, none of the threads below start: no multicast, update
			// check, announce or ping thread.
			return;
		}

		r = new Runnable() {		// thread to listen for client connections
			public void run() {
				while (TopLevel.this.serverThread != null && TopLevel.this.serverSocket != null) {
					try {
						Socket s = TopLevel.this.serverSocket.accept();
						// stopServer may have nulled the socket while accept() was blocked; a
						// connection accepted then is not handed to acceptClient.
						if (TopLevel.this.serverSocket != null)
							TopLevel.this.acceptClient(s);
					} catch (IOException e) {
						if (TopLevel.this.serverThread != null && TopLevel.this.serverSocket != null)
							JOptionPane.showMessageDialog(null, Mapper.res.getString("gErr1") + e);
					}
				}
				if(TopLevel.this.serverSocket != null){
					try {
						TopLevel.this.serverSocket.close();
					} 
					catch (IOException e) {}
				}
			}
		};
		serverThread = new Thread(r);
		serverThread.setPriority(Thread.MIN_PRIORITY);
		serverThread.setName("ServerJob");
		serverThread.start();

		if (Mapper.config.useBonjour())
			((BonjourUpdate)Mapper.bonjourUpdate).masterConnect();
		else {		// use multicast if not using zeroconf/bonjour
			r = new Runnable() {
				public void run() {
					while (TopLevel.this.multicastThread == Thread.currentThread()) {
						if (TopLevel.this.multicastSocket == null && !multicastError) {
							try {
								TopLevel.this.multiGroup = InetAddress.getByName("228.5.6.7");
								TopLevel.this.multicastSocket = new MulticastSocket(Mapper.config.getMulticastPort());
								TopLevel.this.multicastSocket.joinGroup(TopLevel.this.multiGroup); // must join the multicasting group
							} 
							catch (IOException ex) {
								JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("portErr3") + "\n" + ex + "\n" + Mapper.res.getString("portErr2"));
								TopLevel.this.multicastError = true;
								return;		// kill thread
							}
						}
						else if (TopLevel.this.multicastError) {	// keep waiting in case the network opens
							try { 
								Thread.sleep(3000);
							} catch (InterruptedException e) {}			// should continue loop
							continue;
						}

						String gd = Mapper.config.gameDesc();
						String msg;
						if (Mapper.config.useBonjour() && TopLevel.this.serverSocket != null)
							msg = Integer.toString(TopLevel.this.serverSocket.getLocalPort());
						else
							msg = Integer.toString(Mapper.config.getServerPort());
							// This runs after either branch, so the port is always followed by a
							// tab.
							msg +=  "\t";
						if (gd == null || gd.length() == 0) {
							gd = Mapper.csp.gameDesc();
							if (gd==null || gd.length()==0)
								gd = "No description";
						}					
						// Fields are tab-separated, each ending with a tab, the last one included.
						// For example, with port 4000 and no descriptions set, the packet starts
						// "4000\tNo description\t" and continues with the ID, client count,
						// licenses, password flag, build number and master ID.
						msg += (Mapper.isDemo() ? Mapper.res.getString("demoMsg") + " - " : "") + gd + "\t"
						+ Mapper.csp.getID() + "\t"		// code
						+ TopLevel.this.countClients() + "\t"
						+ Mapper.available_licenses + "\t"
						+ Mapper.config.usePassword() + "\t" 			// password required yes or no
						+ Version.getBuildNumber() + "\t"
						+ Mapper.config.getMasterID() + "\t";

						// getBytes() uses the platform default charset, so receivers decode with
						// whatever charset they assume.
						byte[] data = msg.getBytes();
						DatagramPacket dp = new DatagramPacket(data, data.length, TopLevel.this.multiGroup, 
								Mapper.config.getMulticastPort());
						try {
							TopLevel.this.multicastSocket.send(dp);
						} 
						catch (IOException exz) {
							if(TopLevel.this.multicastSocket != null){
								TopLevel.this.multicastSocket.close();
							}
							TopLevel.this.multicastSocket = null;		// so it'll reopen on next iteration
						}
						try {
							Thread.sleep(3000);			// send every 3 seconds
						} catch (InterruptedException e) {}
					}
				}
			};
			multicastError = false;		// a failed open at an earlier start is tried again
			multicastThread = new Thread(r);
			multicastThread.setPriority(Thread.MIN_PRIORITY);
			multicastThread.setName("MulticastJob");
			multicastThread.start();
		}
		
		// start thread to check for updates once after a short pause
		if (Mapper.config.checkForUpdates()) {
			r = new Runnable() {
				public void run() {
					try {
						// The update check runs once, 3 seconds after start; an interrupt only
						// shortens the wait.
						Thread.sleep(3000);
					} 
					catch (InterruptedException e) {}
					Mapper.getInstance().checkForUpdate(false);
				}
			};
			Thread upthread = new Thread(r);
			upthread.setPriority(Thread.MIN_PRIORITY);
			upthread.setName("UpdateJob");
			upthread.start();
		}
		
		// start thread to announce public game
		r = new Runnable() {
			public void run() {
				while (TopLevel.this.anncThread == Thread.currentThread()) {
					// Checked on every cycle, so turning public play on or off takes effect within
					// 10 seconds without restarting the server.
					if(Mapper.config.publicGame()){
						try {
							String msg = "http://games.example/scripts/addup_mstr_2.pl?";
							String gd = Mapper.config.gameDesc();
							if (gd == null || gd.length() == 0) {
								gd = Mapper.csp.gameDesc();
								if (gd == null || gd.length() == 0) {
									gd = "No description";
								}
							}
							msg += "port=" + Mapper.config.getServerPort()
							+"&port2=" + 9999
							+ "&desc=" + gd.replace("%", "%25").replace("#", "%23").replace('&', ' ')
							+ "&sys=" + Mapper.csp.getID().replace('&', ' ')
							+ "&clients=" + TopLevel.this.countClients()
							+ "&lics=" + Mapper.available_licenses
							+ "&pw=" + Mapper.config.usePassword()
							+ "&ver=" + Version.getBuildNumber()
							+ "&upmax=" + Mapper.config.getMaxUp()
							+ "&id=" + Mapper.config.getMasterID();

							// encode spaces for the URL
							msg = FileUtil.fixSpaces(false, msg);

							URL url = new URL(msg);
							InputStream is = url.openStream();
							byte[] b;
							try {
								b = is.readAllBytes();
							} finally {
								is.close();
							}
							msg = new String(b);
							if(msg.length()>0){
								// The final character is dropped before comparing, so a reply of
								// "done" plus one trailing character counts as success.
								msg = msg.substring(0, msg.length()-1);
								if(!msg.equals("done")){
									JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("pgErr1"));
								}
							}
							else
								JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("pgErr1"));
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}
					}					
					try {
						Thread.sleep(10000);			// announce every 10 seconds
					} catch (InterruptedException e) {}
				}
			}
		};
		anncThread = new Thread(r);
		anncThread.setPriority(Thread.MIN_PRIORITY);
		anncThread.setName("PublicGameJob");
		anncThread.start();

		mapper.startPingThread();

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
                else if (type != bi.getType() && type != BaseIcon.T_Character &&
                         type != BaseIcon.T_NPC &&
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
              case BaseIcon.T_Map: // map
                if (bi.getParentMap() == null) {
                  popupMenu = MapDisplay.createStaticPopupMenu(bi, tree);
                } else {
                  popupMenu = bi.getParentMap().createPopupMenu(bi, tree);
                }
                break;
              case BaseIcon.T_Adventure: // adventure
                popupMenu = createAdventureMenu(tree, bi, selPaths.length == 1);
                break;
              case BaseIcon.T_Campaign: // campaign
                popupMenu = createCampaignMenu(bi, selPaths.length == 1);
                break;
              case BaseIcon.T_Party: // party
                popupMenu = createPartyMenu(bi, selPaths.length == 1);
                break;
              case BaseIcon.T_PartyMember: // party member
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
              case BaseIcon.T_Map: // map
                if (bi.getParentMap() != null) {
                  loadMapAction(null, false);
                }
                break;
              case BaseIcon.T_Folder: { // folder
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
              case BaseIcon.T_Item:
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
              case BaseIcon.T_Character:
              case BaseIcon.T_NPC:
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
              case BaseIcon.T_Doc: // document
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  viewDoc(FileUtil.addContent(((DocIcon)bi).getFileName()));
                }
                break;
              case BaseIcon.T_Image: // image
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  viewImage(FileUtil.addContent
                        (((ImgIcon)bi).getFileName()));
                }
                break;
              case BaseIcon.T_Movie: // movie
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  viewMovie(FileUtil.addContent(((DocIcon)bi).getFileName()),
                                     false);
                }
                break;
              case BaseIcon.T_Encounter: // encounter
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
              case BaseIcon.T_Note: // note
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  ((NoteIcon)bi).viewNote();
                }
                break;
              case BaseIcon.T_Url: // url
                if (bi.getParentMap() != null && bi.getParentMap() == map) {
                  Util.centerOn(bi, true);
                } else {
                  ((UrlIcon)bi).loadURL();
                }
                break;
              case BaseIcon.T_Sound: // sound
                playSound(true, ((SoundIcon)bi).getFileName());
                break;
              case BaseIcon.T_PartyMember: // party member
                // A party member stands for another icon, and the navigation acts on that icon.
                bi = ((PartyMemberIcon)bi).bi;
                if (bi.getParentMap() == map && map != null) {
                  Util.centerOn(bi, true);
                } else {
                  tree.scrollPathToVisible(new TreePath(bi.getPath()));
                }
                break;
              case BaseIcon.T_MapLink:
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

    /**
     * True if any icon holds a local character-sheet lock. Also true if keyboard focus is inside a
     * MultiList or ListPanel, found by walking up from the focus owner through its parents.
     */
    public boolean editingCharSheet() {
        for (BaseIcon bi : iconTable.values()) {
            if (bi.localCharSheetLock())
                return true;
        }

        for (Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();c != null;c = c.getParent()) {
            if (c instanceof MultiList || c instanceof ListPanel)
                return true;
        }

        return false;
    }

    public boolean fileExit_actionPerformed(ActionEvent e) {
        // The prompts are skipped with no campaign, in demo mode 2, or when the raltaRen.fastExit
        // system property is true. False means the user chose to stay. Anything but Yes on the
        // abandon prompt, and Cancel or closing the save prompt, stop the exit.
        if (campaign != null && !Mapper.isDemo2() && !Boolean.getBoolean("raltaRen.fastExit")) {
            if (editingCharSheet()) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("csed") + Mapper.res.getString("qMsg"), Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
                if (r != JOptionPane.YES_OPTION)
                    return false;
            }

            if (modified) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("cMod"), Mapper.res.getString("save"), JOptionPane.YES_NO_CANCEL_OPTION);
                if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION)
                    return false;

                if (r == JOptionPane.YES_OPTION)
                    saveCampaignAction(false);
            }
        }

        saveConfig();

        if (Mapper.isDemo3())
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("evalMsg"));

        disconnectAllClients();

        if (Mapper.haveBonjour) {
            ((BonjourUpdate) Mapper.bonjourUpdate).stopCharSheetPublish();
            ((BonjourUpdate) Mapper.bonjourUpdate).stopMaster();
            Mapper.stopBonjourDebug();
        }

        // Fade the window out and exit once the animation ends
        if (Mapper.isMac && (Mapper.javaVersion > 1.5012) && MyProps.hasAppleProps()) {
            Animator animator = new Animator(1000, new TimingTarget() {
                public void timingEvent(float fraction) {
                    getRootPane().putClientProperty("Window.alpha", fraction);
                }

                public void begin() {
                }

                public void end() {
                    System.exit(0);
                }

                public void repeat() {
                }
            });

            // Starting at fraction 1.0 and running backward makes the alpha fall from 1 to 0.
            // Setting the start alpha first keeps the first frame from showing a different
            // opacity.
            animator.setStartFraction(1.0f);
            animator.setStartDirection(Animator.Direction.BACKWARD);
            getRootPane().putClientProperty("Window.alpha", animator.getStartFraction());
            animator.start();
            return false;
        }

        System.exit(0);
        return true;
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // WINDOW_CLOSING is not passed to super, so the frame's default close operation never
        // runs. Closing always goes through the exit logic, which may return without exiting.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            mapper.disableInput();
            fileExit_actionPerformed(null);
            mapper.enableInput();
        } else {
            super.processWindowEvent(e);
        }
    }

    public void autoLoad() {
        // Only the most recent file is tried, and only if it exists as a regular file. Otherwise
        // the demo loads when raltaRen.autoLoadDemo is set, or input is re-enabled directly.
        if (!Mapper.isDemo2() && Mapper.config.autoLoad() && Mapper.config.recentFiles().size() > 0) {
            String fn = Mapper.config.recentFiles().get(0);

            if (fn != null && fn.length() > 0) {
                File f = new File(fn);

                if (f.exists() && f.isFile()) {
                    (new CampaignLoader(fn, true)).execute();
                    return;
                }
            }
        }

        if (Boolean.getBoolean("raltaRen.autoLoadDemo")) {
            (new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    loadDemoCampaign(null);
                    return null;
                }
            }).execute();
        } else {
            System.clearProperty("reallyLoading");
            mapper.enableInput();
        }
    }

    public void addMapPane(MapDisplay md) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                mapPane.insertTab(md.getMapIcon().toString(), null, md.getScrollComponent(), null, 0);
                mapPane.setSelectedIndex(0);
                setCurrentMap(md);
                // The second invokeLater defers centring and focus until the tab change is
                // processed. map is checked again because it may have been cleared by then.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (map != null) {
                            Util.centerOn(map, map.getMapPoint(), false);
                            map.requestFocus();
                        }
                    }
                });
            }

        });
    }

    public void addMapPanel(String title, Icon icon, Component component, String tip) {
        // externalMapPanes keeps a component from being added twice. Remove and configure only act
        // on components registered here.
        if (!externalMapPanes.contains(component)) {
            externalMapPanes.add(component);
            mapPane.addTab(title, icon, component, tip);
        }
    }

    public void removeMapPanel(Component component) {
        if (externalMapPanes.contains(component)) {
            externalMapPanes.remove(component);
            // Failures while removing the tab are ignored. The component is already unregistered
            // from externalMapPanes at this point.
            try {
                mapPane.remove(component);
            } catch (ArrayIndexOutOfBoundsException ae) {
            } catch (Exception ex) {
            }
        }
    }

    public boolean showDmRolls() {
        return Mapper.config.showDmRolls();
    }

    public void configureMapPanel(String title, Icon icon, Component component, String tip) {
        if (!externalMapPanes.contains(component))
            return;

        int idx = mapPane.indexOfComponent(component);
        mapPane.setIconAt(idx, icon);
        mapPane.setTitleAt(idx, title);
        mapPane.setToolTipTextAt(idx, tip);
    }

    public void setSessionName(String oldName, String newName) {
        Mapper.config.setSessionName(newName);
        sessionName = newName;
        masterClient.setName(newName);
        // Clients are renamed by their name@host identifiers.
        SendMsg.renameClient(oldName + '@' + hostName, newName + '@' + hostName);
    }

    public void setStatusText(String s) {
        mapper.setStatusText(s);
        // A new status text also resets the progress value to 0.
        mapper.setStatusValue(0);
    }

    private void dockCharSheets() {
        Runnable r = new Runnable() {
            public void run() {
                // Matching icons are collected first and docked afterwards, so docking never runs
                // while iconTable is being iterated.
                ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
                for (BaseIcon bi : iconTable.values()) {
                    if (bi.isIcon() && bi.displayCharSheet())
                        al.add(bi);
                }

                for (BaseIcon bi : al) {
                    bi.dockCharSheet();
                }
            }
        };

        Util.runOnDispatchThread(r);
    }

    public void dockMaps() {
        // Iterating an array snapshot avoids holding the synchronized list while each map docks.
        MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
        for (MapDisplay md : maps) {
            md.setMapPoint();
            md.dockMap();
        }
    }

    private void setTreeLocation(boolean dt) {
        // The docked flag is stored before branching, so the config reflects the requested state.
        // Docking saves the floating frame's bounds before disposing it.
        Mapper.config.setTreeDocked(dt);

        if (Mapper.config.treeDocked()) {
            if (treeDialog != null) {
                Mapper.config.setTreeLocation(treeDialog.getBounds());
                treeDialog.setVisible(false);
                Mapper.removeMenuBar(treeDialog.getJMenuBar());
                treeDialog.dispose();
                treeDialog = null;
            }

            Mapper.audioPanel.setFloating(false);
            leftPane.setPreferredSize(new Dimension(Mapper.config.getDividerLocation(),
                    leftPane.getPreferredSize().height));
            jSplitPane1.setLeftComponent(leftPane);
            jSplitPane1.setDividerLocation(Mapper.config.getDividerLocation());
            leftPane.setVisible(!Mapper.config.treeHidden());
        } else {
            Rectangle r = getBounds();
            // A divider location of 0 or less is not saved, so an unlaid-out or collapsed pane
            // does not overwrite the stored width.
            if (jSplitPane1.getDividerLocation() > 0)
                Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());

            jSplitPane1.remove(leftPane);
            jSplitPane1.setLeftComponent(null);
            treeDialog = new MyFrame(Mapper.res.getString("campaign"));

            Mapper.setMenuBar(treeDialog, false);
            treeDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    setTreeLocation(true);
                    // The close handler re-docks the panel right away and saves the config on a
                    // later event-queue turn.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            saveConfig();
                        }
                    });
                }
            });

            Mapper.audioPanel.setFloating(true);
            treeDialog.getContentPane().add(leftPane);
            treeDialog.pack();
            treeDialog.getBounds();

            // The floating frame reopens at its saved bounds, or else at the main frame's top-left
            // corner.
            if (Mapper.config.getTreeLocation() != null) {
                treeDialog.setBounds(Mapper.config.getTreeLocation());
            } else {
                treeDialog.setLocation(r.x, r.y);
            }

            treeDialog.setVisible(true);
        }
    }

    public void setIconLocation(boolean dt) {
        Mapper.config.setIconsDocked(dt);
        if (Mapper.config.iconsDocked()) {
            if (iconDialog != null) {
                Mapper.config.setIconLocation(iconDialog.getBounds());
                iconDialog.setVisible(false);
                Mapper.removeMenuBar(iconDialog.getJMenuBar());
                iconDialog.dispose();
                iconDialog = null;
            }

            diconParentPanel.add(diconPanel, BorderLayout.SOUTH);
            diconPanel.setVisible(!Mapper.config.hideIconToolbar());
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
        } else {
            Rectangle r = this.getBounds();
            diconParentPanel.remove(diconPanel);
            // The toolbar is made visible before it moves into its own frame. Whether it shows is
            // then decided by the frame's visibility.
            diconPanel.setVisible(true);
            diconParentPanel.invalidate();
            diconParentPanel.validate();
            diconParentPanel.repaint();
            iconDialog = new MyFrame(Mapper.res.getString("iconTB"));
            iconDialog.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
            Mapper.setMenuBar(iconDialog, false);
            iconDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    setIconLocation(true);
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            saveConfig();
                        }
                    });
                }
            });

            iconDialog.getContentPane().add(diconPanel);
            iconDialog.pack();
            iconDialog.getBounds();
            if (Mapper.config.getIconLocation() != null) {
                iconDialog.setBounds(Mapper.config.getIconLocation());
            } else {
                iconDialog.setLocation(r.x, r.y);
            }

            iconDialog.setVisible(!Mapper.config.hideIconToolbar());
        }
    }

    public void adjustEffects(int mins) {
        // Effect durations are not adjusted while a round panel exists.
        if (Mapper.roundPanel != null)
            return;

        // Minutes are scaled by 60 over the round duration. For example, 2 minutes with a round
        // duration of 6 gives 2 × 10 = 20. Only mutable icons are adjusted.
        double seconds = mins * (60.0 / Mapper.csp.roundDuration());
        for (BaseIcon bi : getIcons()) {
            if (bi.isMutable())
                bi.bumpEffectDuration(seconds);
        }
    }

    private String loadSaveDialog(boolean open, boolean export) {
        // Export on the Mac UI uses the native chooser and always returns a path ending in .kwc.
        if (Mapper.isMacUI && export) {
            String fn = null;
            if (fileName != null) {
                File f = new File(fileName);
                fn = f.getName();
                if (export && fn.endsWith(".cpn"))
                    fn = fn.replace(".cpn", ".kwc");
            }
            File f = FileUtil.macChooseFile(Mapper.res.getString("exportCampaign"), exportDir, fn, false, new String[]{".kwc"}, false, false);
            if (f != null) {
                exportDir = f.getParentFile();
                Mapper.config.setLastExportDir(exportDir.getAbsolutePath());
                if (f.getName().endsWith(".kwc"))
                    return f.getPath();
                else
                    return f.getPath() + ".kwc";
            }
        } else {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter;

            if (export)
                filter = new ExampleFileFilter(new String[]{"kwc"}, Mapper.res.getString("kwc"));
            else
                filter = new ExampleFileFilter(new String[]{"cpn", "gcpn"}, Mapper.res.getString("cpn"));

            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);

            // The suggested export name swaps the campaign extension for .kwc. For example, a.cpn
            // becomes a.kwc and a.gcpn becomes a.kwc.
            if (export) {
                if (fileName != null) {
                    String s = fileName;
                    if (s.endsWith(".cpn"))
                        s = s.substring(0, s.length() - 4) + ".kwc";
                    else if (s.endsWith(".gcpn"))
                        s = s.substring(0, s.length() - 5) + ".kwc";

                    chooser.setSelectedFile(new File(s));
                }

                if (exportDir == null || !exportDir.exists() || !exportDir.isDirectory())
                    chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
                else
                    chooser.setCurrentDirectory(exportDir);
            } else {
                File f = new File(Mapper.config.getCampaignDir());

                // If the stored campaign directory is missing, the chooser opens in its parent
                // instead.
                if (f.exists() && f.isDirectory())
                    chooser.setCurrentDirectory(f);
                else
                    chooser.setCurrentDirectory(f.getParentFile());

                if (fileName != null)
                    chooser.setSelectedFile(new File(f.getAbsolutePath() + "/" + fileName));
            }

            int retval = JFileChooser.CANCEL_OPTION;

            // The directory-change listener is attached only for open or save, and is removed once
            // the dialog closes.
            if (!export) {
                chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);
            }

            if (open) {
                chooser.setDialogTitle(Mapper.res.getString("loadCampaign"));
                retval = chooser.showOpenDialog(Mapper.getFrame());
            } else if (export) {
                chooser.setDialogTitle(Mapper.res.getString("exportCampaign"));
                retval = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("export"));
            } else {
                chooser.setDialogTitle(Mapper.res.getString("saveCampaign"));
                retval = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
            }

            if (!export)
                chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            if (retval == JFileChooser.APPROVE_OPTION) {
                File f = chooser.getSelectedFile();
                if (f != null) {
                    // Open and save only accept files within the content area. Export accepts any
                    // location.
                    if (!open && export || FileUtil.withinContent(f)) {
                        if (!export) {
                            Mapper.config.setCampaignDir(f.getParent());

                            // Save appends .cpn unless the name already ends with it. Open returns
                            // the chosen path unchanged.
                            if (!open) {
                                String s = f.toString();
                                if (!s.endsWith(".cpn"))
                                    return s + ".cpn";
                                else
                                    return s;
                            } else {
                                return f.toString();
                            }
                        } else {
                            exportDir = f.getParentFile();
                            Mapper.config.setLastExportDir(exportDir.getAbsolutePath());
                            // Every .gcpn or .cpn occurrence in the path is removed before .kwc is
                            // ensured. For example, x.cpn becomes x.kwc.
                            String s = f.toString().replaceAll("\\.gcpn", "");
                            s = s.replaceAll("\\.cpn", "");
                            if (!s.endsWith(".kwc"))
                                return s + ".kwc";
                            else
                                return s;
                        }
                    } else {
                        JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
                    }
                }
            }
        }

        // Null means the dialog was cancelled or the file was rejected.
        return null;
    }

    public void setCurrentMap(MapDisplay md) {
        // md must not be null when it differs from the current map, because its map icon is read
        // below.
        if (map == md)
            return;

        MapDisplay old_map = map;
        map = md;

        mapper.firePropertyChange("CurrentMap", old_map, map);
        Mapper.getInstance().firePropertyChange("PropChanged");

        // An active zoom toggle is switched off and zoomAction is run on the newly current map.
        if (zoomToggle.isSelected()) {
            zoomToggle.setSelected(false);
            zoomAction();
        }

        updateNode(map.getMapIcon());
    }

    public ClientWorker findClient(ObjectOutput oos) {
        // getClients returns a copy, so the lookups below iterate safely while playerList changes.
        // Every entry in playerList is cast to ClientIcon.
        for (BaseIcon bi : getClients()) {
            if (((ClientIcon) bi).client.matchConnection(oos))
                return ((ClientIcon) bi).client;
        }

        return null;
    }

    public ClientWorker findClient(String id) {
        BaseIcon bi = findClientNode(id);
        if (bi != null)
            return ((ClientIcon) bi).client;
        return null;
    }

    public BaseIcon findClientNode(ClientWorker w) {
        for (BaseIcon bi : getClients()) {
            if (((ClientIcon) bi).client == w)
                return bi;
        }

        return null;
    }

    public BaseIcon findClientNode(String id) {
        for (BaseIcon bi : getClients()) {
            if (((ClientIcon) bi).client.getID().equals(id))
                return bi;
        }

        return null;
    }

    public boolean findClientByExactName(String id) {
        // Names match ignoring case, and the master's own name counts. Clients with a reconnect in
        // progress are skipped, so their old names do not block reuse.
        if (masterClient.getName().equalsIgnoreCase(id))
            return true;

        for (BaseIcon bi : getClients()) {
            ClientWorker cw = ((ClientIcon) bi).client;
            if (!cw.reconnectInProgress() && cw.getName().equalsIgnoreCase(id))
                return true;
        }

        return false;
    }

    public BaseIcon findClientByName(String id) {
        for (BaseIcon bi : getClients()) {
            // This is a prefix match against the lower-cased name, so id must already be lower
            // case. The first match in list order wins.
            if (((ClientIcon) bi).client.getName().toLowerCase().startsWith(id))
                return bi;
        }

        return null;
    }

    public CampaignTreeModel getTreeModel() {
        return tm;
    }

    public ArrayList<BaseIcon> getClients() {
        return new ArrayList<BaseIcon>(playerList);
    }

    public Object[] getClientList() {
        ArrayList<String> al = new ArrayList<String>();
        for (BaseIcon bi : getClients()) {
            al.add(((ClientIcon) bi).client.getID());
        }

        return al.toArray();
    }

    private ArrayList<BaseIcon> browseInto(BaseIcon bi) {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();

        // The walk runs across the siblings and recurses into folders, collecting only PCs.
        for (;bi != null;bi = (BaseIcon) bi.getNextSibling()) {
            if (bi.isPC()) {
                al.add(bi);
            } else if (bi.isFolder()) {
                // An empty folder's getFirstChild throws NoSuchElementException, which is treated
                // as having no children.
                try {
                    al.addAll(browseInto((BaseIcon) bi.getFirstChild()));
                } catch (NoSuchElementException e) {
                }
            }
        }

        return al;
    }

    public BaseIcon[] getBrowsableIcons() {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();

        // The tree model is locked while the character tree is walked. When player browsing is
        // off, or there are no characters, an empty array is returned.
        synchronized (tm) {
            if (isPlayerBrowsingEnabled() && charRoot.getChildCount() > 0)
                al = browseInto((BaseIcon) charRoot.getFirstChild());
        }

        return al.toArray(new BaseIcon[0]);
    }

    public void removeIconFromCache(BaseIcon tbi) {
        for (BaseIcon bi : getClients()) {
            ((ClientIcon) bi).client.removeIconFromCache(tbi.getId());
        }
    }

    public void clearCachedIcons() {
        for (BaseIcon bi : getClients()) {
            ((ClientIcon) bi).client.clearIconCache();
        }
    }

    public boolean isAway() {
        return isAway;
    }

    public boolean isChatting() {
        return isChatting;
    }

    public void checkAway() {
        // Clears the away state and announces the master's return.
        if (isAway) {
            awayToggle.setSelected(false);
            setClientAway(null, false, true);
        }
    }

    public void setClientAway(ClientWorker c, boolean b, boolean annc) {
        String id;

        // A null c means the master. For a client, annc selects the away flag and otherwise the
        // chatting flag. For the master, the away flag is always set.
        if (c != null) {
            id = c.getID();
            BaseIcon bi;
            // A client not found in the tree gets no local state change, but the message below is
            // still sent.
            if ((bi = findClientNode(c)) != null) {
                if (annc)
                    c.setAway(b);
                else
                    c.setChatting(b);
                updateClientNode(bi);
            }
        } else {
            masterClient.setAway(b);
            id = masterClient.getID();
            isAway = b;
        }

        if (annc) {
            ChatMsg msg = new ChatMsg();
            msg.setIgnoreChatter(true);
            msg.setCw(c);
            msg.setMasterMsg(Mapper.res.getString("awayMsg1")
                    + (b ? Mapper.res.getString("awayMsg2") : Mapper.res.getString("awayMsg3"))
                    + Mapper.res.getString("awayMsg4"));
            msg.setToMaster(true);
            msg.setToPlayers(true);
            msg.send();

            // Event code 3 marks going away and 4 marks coming back.
            fireEvent(new ClientEvent(this, id, b ? ClientEvent.ClientAway : ClientEvent.ClientBack), listenerList);
        }

        SendMsg.clientAway(id, b, annc);
    }

    public void setChatting(boolean b) {
        masterClient.setChatting(b);
        isChatting = b;
        // Chatting state goes out through the same away message with no announcement.
        SendMsg.clientAway(masterClient.getID(), b, false);
    }

    public void setClientName(ClientWorker c, String nn) {
        // The tree node and the rename broadcast use "name@host", for example "Ann@lanbox", while
        // the worker itself stores only the bare name.
        String new_name = nn + "@" + c.getHostName();
        c.setName(nn);
        BaseIcon bi;
        // If the client has no node yet, only the worker and the broadcast are updated.
        if ((bi = findClientNode(c)) != null) {
            bi.setName(new_name);
            updateClientNode(bi);
        }
        SendMsg.renameClient(c.getID(), new_name);
    }

    public void removeClient(ClientWorker c) {
        BaseIcon bi = findClientNode(c);
        if (bi != null) {
            if (Mapper.config.anncEvents()) {
                ChatMsg msg = new ChatMsg();
                msg.setIgnoreChatter(true);
                msg.setCw(c);
                msg.setSpecial(true);
                msg.setMasterMsg("/em " + Mapper.res.getString("bye1")
                        + " on " + new Date().toString());
                msg.setToMaster(true);
                msg.setToPlayers(true);
                msg.send();
            }
            playerList.remove(bi);
            if (bi.getParent() != null) {
                ctm.removeNodeFromParent(bi);
            }
            SendMsg.removeClient(c);
            fireEvent(new ClientEvent(this, c.getID(),
                    ClientEvent.ClientRemoved), listenerList);
            // The restart timer runs again only once the last client has left. sendStartupInfo
            // stops it when a client connects.
            if (countClients() == 0 && restartTimer != null) {
                restartTimer.restart();
            }
            if (Mapper.config.useBonjour()) {
                ((BonjourUpdate) Mapper.bonjourUpdate).masterUpdate();
            }
            // Locks and control are released by matching the ClientWorker, not the node, so
            // disposing the node first does not affect the loop.
            bi.dispose(); // clean up any references
            for (BaseIcon tbi : iconTable.values()) {
                if (tbi.csLockedBy(c)) {
                    tbi.unlockCharacterSheet();
                }
                if (tbi.getController() == c) {
                    tbi.releaseController(c);
                }
            }
            if (Mapper.clientPointHolder == c) {
                // server-side pointer control, get rid of that pointer
                SendMsg.clientPointer(c, null);
                Mapper.clientPointHolder = null;
                // The repaint area is a 14x14 square centred on the old pointer. For a point
                // (100,50) it is (93,43,14,14). It must be computed before clientPoint is cleared.
                Rectangle r = new Rectangle();
                r.setRect(Mapper.clientPoint.x - 7, Mapper.clientPoint.y - 7,
                        14, 14);
                Mapper.clientPoint = null;
                Mapper.rawClientPoint = null;
                if (c.getMap() != null) {
                    c.getMap().getMap().repaint(r);
                }
            }
        }
    }

    /**
     * Falls back to the shared default bounds when no saved layout exists or the display is not in
     * it.
     */
    public Rectangle getMapFrameBounds(MapDisplay md) {
        if (loadedMapList != null) {
            for (LoadedMap ld : loadedMapList) {
                if (ld.md == md) {
                    return ld.bounds;
                }
            }
        }
        return Mapper.mapFrameBounds;
    }

    private void initialLoadMaps() {
        if (loadedMapList != null) {
            MapIcon cur_map = null;
            long default_cur = -1;
            for (LoadedMap ld : loadedMapList) {
                BaseIcon bi = findIconInTree(ld.id);
                if (bi == null) {
                    continue;
                }
                // Each saved id is expected to refer to a MapIcon, because the cast is unchecked.
                ld.md = ((MapIcon) bi).getParentMap();
                if (Mapper.config.bigMachine()) {
                    loadMap((MapIcon) bi);
                }
                // This ends as the last listed map that still exists in the tree. If none is found
                // it stays -1 and postLoad receives -1.
                default_cur = ld.id;
                if (ld.current) {
                    // don't break, keep going to get parent map instances for file loads
                    cur_map = (MapIcon) bi;
                }
            }
            if (cur_map != null) {
                long id = -1;
                // With bigMachine every listed map was already loaded in the loop, so postLoad
                // gets -1 instead of an id.
                if (Mapper.config.bigMachine()) {
                    // already loaded above, get map
                    map = cur_map.getParentMap();
                } else {
                    id = cur_map.getId();
                }
                postLoad(id);
                mapPane.setSelectedComponent(cur_map.getParentMap()
                        .getScrollComponent());
                setCurrentMap(cur_map.getParentMap());
            } else {
                // force load of a map - last one in our list
                postLoad(default_cur);
            }
        } else {
            if (import_cur_map_id != -1) {
                // our top map is the one we just imported
                postLoad(import_cur_map_id);
                // Reset so the imported map is made current only once.
                import_cur_map_id = -1;
            }
        }
    }

    public boolean validGreeting() {
        // Any one of message, image or sound is enough for a greeting to count.
        return (greetingMsg != null || greetingImage != null || greetingSound != null);
    }

    /**
     * c may be null. In that case no client node is created, the timer is untouched, and only the
     * messages called with c are sent.
     */
    public void sendStartupInfo(ClientWorker c) {
        final ClientIcon ci;
        if (c != null) {
            ci = new ClientIcon(c);
            if (restartTimer != null) {
                restartTimer.stop();
            }
        } else {
            ci = null;
        }
        SendMsg.avatars(c);
        SendMsg.calendar(c);
        SendMsg.clientList(c);
        SendMsg.charList(c);
        SendMsg.clientOptions(c);
        SendMsg.roundPanel(c);
        SendMsg.chatColours(c);
        if (c != null) {
            SendMsg.addClient(c);
        }
        if (c != null) {
            SendMsg.effects(c);
            SendMsg.spellEffects(c);
            SendMsg.greeting(c);
            SendMsg.descNames(c);
            SendMsg.customDice(c);
        }
        String str = noteText.getText();
        // The shared note is queued only for a real client and only when it is non-empty.
        if ((str != null) && (str.length() > 0) && c != null) {
            c.addToQueue(new MsgNote(str, false));
        }
        SendMsg.docImages(c);
        if (Mapper.gmPointer) {
            SendMsg.pointer(map);
        }
        if (Mapper.clientPointer) {
            SendMsg.clientPointer(c, Mapper.rawClientPoint);
        }
        SendMsg.chatHistory(c);
        if (ci != null) {
            setStatusText(Mapper.res.getString("client1") + c.getHostName());
            if (Mapper.config.anncEvents()) {
                ChatMsg msg = new ChatMsg();
                msg.setIgnoreChatter(true);
                msg.setCw(c);
                msg.setSpecial(true);
                msg.setMasterMsg("/em " + Mapper.res.getString("hello1")
                        + " on " + new Date().toString());
                msg.setToMaster(true);
                msg.setToPlayers(true);
                msg.send();
            }
            fireEvent(new ClientEvent(this, c.getID(),
                    ClientEvent.ClientAdded), listenerList);
            if (Mapper.config.useBonjour()) {
                ((BonjourUpdate) Mapper.bonjourUpdate).masterUpdate();
            }
            // The client is sent the map holding the most visible, unhidden, living PCs. For
            // example, with A=3 and B=2 it gets A. Ties go to whichever map the HashMap yields
            // first, because only a strictly larger count replaces the choice.
            if (c.needsMap()) {
                HashMap<MapDisplay, Integer> maps = new HashMap<MapDisplay, Integer>();
                for (BaseIcon bi : getIcons()) {
                    if (bi.isPC() && bi.getParentMap() != null
                            && !bi.isHidden() && bi.isVisible() && bi.isAlive()) {
                        Integer i = maps.get(bi.getParentMap());
                        if (i == null) {
                            maps.put(bi.getParentMap(), 1);
                        } else {
                            maps.put(bi.getParentMap(), i + 1);
                        }
                    }
                }
                MapDisplay md = null;
                int count = 0;
                for (Map.Entry<MapDisplay, Integer> s : maps.entrySet()) {
                    if (s.getValue() > count) {
                        md = s.getKey();
                        count = s.getValue();
                    }
                }
                if (md != null) {
                    SendMsg.reqMap(c, md);
                }
            }
        }

        // startupFinished follows every other startup message for this client.
        SendMsg.startupFinished(c);
        if (ci != null) {
            // add the client's node to the player list and client tree on the dispatch thread
            Runnable r = new Runnable() {
                public void run() {
                    playerList.add(ci);
                    ctm.insertNodeInto(ci, clientRoot,
                            clientRoot.getChildCount());
                    clientTree.scrollPathToVisible(new TreePath(ci.getPath()));
                }
            };
            Util.runOnDispatchThread(r);
        }
    }

    public int countClients() {
        return getClients().size();
    }

    public boolean isPlayerBrowsingEnabled() {
        return browseToggle.isSelected();
    }

    public boolean isNoteLocked() {
        for (BaseIcon bi : getClients()) {
            // Every entry from getClients is cast to ClientIcon. A node of another type would
            // throw ClassCastException.
            ClientIcon ci = (ClientIcon) bi;
            if (ci.client.hasNoteLock()) {
                return true;
            }
        }
        return false;
    }

    public int countUnlicensedClients() {
        int i = 0;
        for (BaseIcon bi : getClients()) {
            ClientIcon ci = (ClientIcon) bi;
            if (ci.client.isUnlicensed()) {
                i++;
            }
        }
        return i;
    }

    public void importAdventure() {
        File f;
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "kwa"
            }, Mapper.res.getString("kwa"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("importAdv1"));
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            int rc = chooser.showOpenDialog(Mapper.getFrame());
            // In demo mode the import is abandoned even after the user approves a file.
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo2()) {
                return;
            }
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res
                    .getString("importAdv1"), null, true, new String[] {
                        ".kwa"
                    }, false, true);
        }
        if (f == null || !f.exists() || f.isDirectory() || !f.canRead()) {
            return;
        }
        setStatusText(Mapper.res.getString("importAdv2") + f.getName() + "...");
        String tfn = f.getName();
        // The name is treated as having an extension only when the last dot is within its final
        // four characters. For "cave.kwa" (length 8, dot at 4) the root becomes
        // "/Imported/<importAdv3>/cave". Otherwise the root is empty and files go straight into
        // the content directory.
        if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
            System.setProperty(
                    "importRoot",
                    "/Imported/" + Mapper.res.getString("importAdv3") + "/"
                            + tfn.substring(0, tfn.lastIndexOf('.')));
        } else {
            System.setProperty("importRoot", "");
        }
        // importRoot is a system property, so it is read back below to build outdir. The finally
        // block resets it so a later import never inherits this archive's root.
        try {
            ZipFile zf = new ZipFile(f);
            File outdir = new File(Mapper.config.getContentDir()
                    + System.getProperty("importRoot"));
            StringBuilder sb = new StringBuilder();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                InputStream in = zf.getInputStream(entry);
                // The export_data entry is collected as text rather than written to disk. It is
                // parsed only after every other entry has been extracted.
                if (pathname.equals("export_data")) {
                    sb.append(new String(in.readAllBytes()));
                    continue;
                }
                File outFile = new File(outdir, pathname);
                // skip entries that would land outside the import directory
                if (!outFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                Date archiveTime = new Date(entry.getTime());
                File parent = new File(outFile.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(outFile);
                byte[] buf = new byte[4196];
                int rd;
                while ((rd = in.read(buf)) != -1) {
                    out.write(buf, 0, rd);
                }
                out.close();
                // Each extracted file keeps the modification time stored in the archive.
                outFile.setLastModified(archiveTime.getTime());
            }
            zf.close();
            if (sb.length() > 0) {
                XMLReadUtil xml = new XMLReadUtil(sb.toString());
                xml.setFileName(f.getName());
                String token;
                while ((token = xml.nextToken()) != null) {
                    if (token.equals("raltaRen-Werks-Adventure")) {
                        try {
                            readTree(adventureRoot, false, xml);
                        } catch (Exception ex) {
                            // A "Load cancelled" message is treated as a user cancel and shows no
                            // error. Any other failure is reported but does not stop the scan for
                            // further tokens.
                            if (!"Load cancelled".equals(ex.getMessage())) {
                                mapper.showConnectionMessage(Mapper.res
                                        .getString("io") + ex, false);
                            }
                        }
                        // The progress monitor is closed after each adventure block, whether
                        // readTree succeeded or threw.
                        if (loadPM != null) {
                            loadPM.close();
                            loadPM = null;
                        }
                    } else {
                        xml.tokenSkip();
                    }
                }
                if (!xml.isValid()) {
                    mapper.showConnectionMessage(Mapper.res.getString("io")
                            + xml.getErrorString(), false);
                }
            }
            // Listeners and icon overlays are refreshed even when the archive held no export_data.
            Mapper.getInstance().firePropertyChange("PropChanged");
            Mapper.iconOverlay.initIcons();

            Runnable r = new Runnable() {
                public void run() {
                    tm.reload(adventureRoot);
                }
            };
            Util.runOnDispatchThread(r);
        } catch (Exception ex) {
            Mapper.updateDebug(ex);
            mapper.showConnectionMessage(
                    Mapper.res.getString("io") + ex, false);
        } finally {
            System.setProperty("importRoot", "");
        }
    }

    public void importMap(BaseIcon obi) {
        final BaseIcon mn;
        if (obi != null) {
            mn = obi;
        } else {
            mn = mapRoot;
        }
        File f;
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "kwm"
            }, Mapper.res.getString("kwm"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("importMap1"));
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            int rc = chooser.showOpenDialog(Mapper.getFrame());
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo2()) {
                return;
            }
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res
                    .getString("importMap1"), null, true, new String[] {
                        ".kwm"
                    }, false, true);
        }
        if (f == null || !f.exists() || f.isDirectory() || !f.canRead()) {
            return;
        }
        String tfn = f.getName();
        // Same extension rule as importAdventure, but maps go directly under "/Imported/<name>"
        // with no extra resource segment.
        if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
            System.setProperty(
                    "importRoot",
                    "/Imported/" + tfn.substring(0, tfn.lastIndexOf('.')));
        } else {
            System.setProperty("importRoot", "");
        }
        try {
            ZipFile zf = new ZipFile(f);
            File outdir = new File(Mapper.config.getContentDir()
                    + System.getProperty("importRoot"));
            StringBuilder sb = new StringBuilder();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                InputStream in = zf.getInputStream(entry);
                if (pathname.equals("export_data")) {
                    sb.append(new String(in.readAllBytes()));
                    continue;
                }
                File outFile = new File(outdir, pathname);
                // skip entries that would land outside the import directory
                if (!outFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                Date archiveTime = new Date(entry.getTime());
                File parent = new File(outFile.getParent());
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(outFile);
                byte[] buf = new byte[8192];
                int rd;
                while ((rd = in.read(buf)) != -1) {
                    out.write(buf, 0, rd);
                }
                out.close();
                outFile.setLastModified(archiveTime.getTime());
            }
            zf.close();
            if (sb.length() > 0) {
                XMLReadUtil xml = new XMLReadUtil(sb.toString());
                xml.setFileName(f.getName());
                String token;
                while ((token = xml.nextToken()) != null) {
                    if (token.equals("raltaRen-Werks-Map")) {
                        try {
                            // Imported maps are attached under the given node, or under mapRoot
                            // when none was passed.
                            readTree(mn, false, xml);
                        } catch (Exception ex) {
                            if (!"Load cancelled".equals(ex.getMessage())) {
                                Mapper.updateDebug(ex);
                                mapper.showConnectionMessage(Mapper.res
                                        .getString("io") + ex, false);
                            }
                        }
                        if (loadPM != null) {
                            loadPM.close();
                            loadPM = null;
                        }
                    } else {
                        xml.tokenSkip();
                    }
                }
                if (!xml.isValid()) {
                    mapper.showConnectionMessage(Mapper.res.getString("io")
                            + xml.getErrorString(), false);
                }
            }
            Mapper.getInstance().firePropertyChange("PropChanged");
            Mapper.iconOverlay.initIcons();
            final BaseIcon fmn = mn;
            Runnable r = new Runnable() {
                public void run() {
                    tm.reload(fmn);
                }
            };
            Util.runOnDispatchThread(r);
        } catch (IOException ex) {
            Mapper.updateDebug(ex);
            mapper.showConnectionMessage(
                    Mapper.res.getString("io") + ex, false);
        } finally {
            System.setProperty("importRoot", "");
        }
    }

    public boolean hasIconsToSort(int type) {
        BaseIcon bi = getRootForType(type);
        // Uses the same threshold as sortIcons: at least two children are needed for sorting to
        // change anything.
        if (bi != null && bi.getChildCount() >= 2) {
            return true;
        }
        return false;
    }

    public void sortIcons(BaseIcon bir) {
        // A node with fewer than two children returns at once. The children of an only child are
        // therefore left in their current order.
        if (bir == null || bir.getChildCount() < 2) {
            return;
        }
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (int i = 0; i < bir.getChildCount(); i++) {
            al.add((BaseIcon) bir.getChildAt(i));
        }
        // Children are detached and re-added in sorted order, and each one's subtree is sorted
        // first. compareTo is case-sensitive, so "Zed" sorts before "abc".
        bir.removeAllChildren();
        BaseIcon[] o = al.toArray(new BaseIcon[0]);
        Arrays.sort(o, new Comparator<BaseIcon>() {
            public int compare(BaseIcon bi1, BaseIcon bi2) {
                return bi1.currentName().compareTo(bi2.currentName());
            }
        });
        for (int i = 0; i < o.length; i++) {
            sortIcons(o[i]);
            bir.add(o[i]);
        }
    }

    public void revalidateTree() {
        Runnable r = new Runnable() {
            public void run() {
                tm.reload();
            }
        };
        // The model reload runs on the dispatch thread, since the tree is changed from other
        // threads.
        Util.runOnDispatchThread(r);
    }

    public void sortIcons(int type) {
        final BaseIcon bi = getRootForType(type);
        sortIcons(bi);
        Runnable r = new Runnable() {
            public void run() {
                // Only the sorted root is reloaded. If getRootForType returns null, nothing is
                // sorted and reload receives null.
                tm.reload(bi);
            }
        };
        Util.runOnDispatchThread(r);
    }

	public void importIcons(MapDisplay md, int type) {
		BaseIcon rbi = null;
		JFileChooser chooser = new JFileChooser();
		ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwi" }, Mapper.res.getString("kwi"));
		// A map display takes precedence over type. Only types 160, 150 and 140 pick a tree root;
		// any other type returns before a dialog is shown.
		if (md != null) {
			rbi = md.getMapIcon();
		} else if (type == BaseIcon.T_NPC) {
			rbi = npcRoot;
		} else if (type == BaseIcon.T_Character) {
			rbi = charRoot;
		} else if (type == BaseIcon.T_Item) {
			rbi = itemRoot;
		} else {
			return;
		}
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setDialogTitle(Mapper.res.getString("importIcon1"));
		chooser.setMultiSelectionEnabled(true);
		// The stored import dir is the path of a previously chosen file, not a folder, so the
		// chooser opens in its parent.
		final File ff = new File(Mapper.config.getImportDir());
		if (ff.exists() && ff.isDirectory()) {
			chooser.setCurrentDirectory(ff);
		} else {
			chooser.setCurrentDirectory(ff.getParentFile());
		}
		int result = chooser.showOpenDialog(Mapper.getFrame());

		// When isDemo2 is true, nothing is imported even after the user approves the dialog.
		if (result == JFileChooser.APPROVE_OPTION && !Mapper.isDemo2()) {
			File[] files = chooser.getSelectedFiles();

			if (files.length > 0) {
				// Only the first selected file's path is stored for the next import.
				Mapper.config.setImportDir(files[0].getPath());
			}
			for (int i = 0; i < files.length; i++) {
				if (!files[i].exists() || files[i].isDirectory() || !files[i].canRead()) {
					continue;
				}
				String tfn = files[i].getName();

				// The extension test measures from the last dot, so "goblins.kwi" gives 11 - 7 = 4
				// and files land under "/Imported/goblins". A name like "a.jpeg" gives 5, so
				// importRoot is empty and files go straight into the content dir.
				if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
					// importRoot is a JVM-wide system property. It is cleared after the file loop
					// and on the error return, so a later import does not inherit this file's
					// folder.
					System.setProperty("importRoot", "/Imported/" + tfn.substring(0, tfn.lastIndexOf('.')));
				} else {
					System.setProperty("importRoot", "");
				}
				try {
					ZipFile zf = new ZipFile(files[i]);
					File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
					StringBuilder sb = new StringBuilder();
					for (Enumeration e = zf.entries(); e.hasMoreElements();) {
						ZipEntry entry = (ZipEntry) e.nextElement();
						if (entry.isDirectory()) {
							continue;
						}
						String pathname = entry.getName(); // destination file
						// name
						InputStream in = zf.getInputStream(entry);
						// The "export_data" entry is never written to disk. Its text is collected
						// and parsed only after every other entry in the archive has been
						// extracted.
						if (pathname.equals("export_data")) {
							sb.append(new String(in.readAllBytes()));
							continue;
						}
						File tname = new File(pathname); // zip used / as path
						// separator
						File outFile = new File(outdir, tname.getName());
						Date archiveTime = new Date(entry.getTime());

						// outFile's parent is always outdir; the first extracted file creates
						// "Imported/<name>" if it is missing.
						File parent = new File(outFile.getParent());
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}

						// Write file to disk
						FileOutputStream out = new FileOutputStream(outFile);
						int count;
						byte[] buf = new byte[4196];
						while ((count = in.read(buf)) != -1) {
							out.write(buf, 0, count);
						}
						out.close();
						// The extracted file keeps the timestamp stored in the archive rather than
						// the extraction time.
						outFile.setLastModified(archiveTime.getTime());
					}
					zf.close();
					// An archive without "export_data" still has its files extracted, but no icons
					// are read.
					if (sb.length() > 0) {
						XMLReadUtil xml = new XMLReadUtil(sb.toString());
						xml.setFileName(files[i].getName());

						String token;
						while ((token = xml.nextToken()) != null) {
							// Each icon block is read into the chosen root, and every other
							// top-level token is skipped.
							if (token.equals("raltaRen-Werks-Icon")) {
								try {
									readTree(rbi, true, xml);
								} catch (Exception ex) {
									// A cancelled load is silent; other read errors are logged and
									// shown, and the loop moves on to the next token.
									if (!ex.getMessage().equals("Load cancelled")) {
										Mapper.updateDebug(ex);
										mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
									}
								}
								// The progress monitor is closed after each icon block, so the
								// next block starts without one.
								if (loadPM != null) {
									loadPM.close();
									loadPM = null;
								}
							} else {
								xml.tokenSkip();
							}
						}
						if (!xml.isValid()) {
							mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);
						}
					}
				} catch (Exception ex) {
					Mapper.updateDebug(ex);
					mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
					System.setProperty("importRoot", "");
					// One failing archive stops the whole batch and skips the property change and
					// tree refresh below.
					return;
				}

			}
			Mapper.getInstance().firePropertyChange("PropChanged");
			System.setProperty("importRoot", "");
			Mapper.csp.setConvertTag(null);
			Mapper.iconOverlay.initIcons();
			final BaseIcon finalParent = rbi;

			Runnable r = new Runnable() {
				public void run() {
					tm.reload(finalParent);
				}
			};
			// The tree model is reloaded on the dispatch thread, and only below the root the icons
			// were added to.
			Util.runOnDispatchThread(r);
			if (md != null && md.isCurrent()) {
				md.repaint(Mapper.getViewRect());
			}
		}
	}

	public void importDrawnItem(MapDisplay md) {
		md.getMapIcon();
		JFileChooser chooser = new JFileChooser();
		ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwd" }, Mapper.res.getString("kwd"));
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setDialogTitle(Mapper.res.getString("importDI1"));
		final File ff = new File(Mapper.config.getImportDir());
		if (ff.exists() && ff.isDirectory()) {
			chooser.setCurrentDirectory(ff);
		} else {
			chooser.setCurrentDirectory(ff.getParentFile());
		}

		int result = chooser.showOpenDialog(Mapper.getFrame());

		if (result == JFileChooser.APPROVE_OPTION && !Mapper.isDemo2()) {
			File file = chooser.getSelectedFile();
			// The path is stored before the file is checked, so an unreadable choice still moves
			// the next dialog's start folder.
			Mapper.config.setImportDir(file.getPath());

			if (!file.exists() || file.isDirectory() || !file.canRead()) {
				return;
			}
			String tfn = file.getName();
			if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
				System.setProperty("importRoot", "/Imported/" + tfn.substring(0, tfn.lastIndexOf('.')));
			} else {
				System.setProperty("importRoot", "");
			}
			try {
				ZipFile zf = new ZipFile(file);
				File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
				StringBuilder sb = new StringBuilder();
				for (Enumeration e = zf.entries(); e.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					if (entry.isDirectory()) {
						continue;
					}
					String pathname = entry.getName(); // destination file name
					InputStream in = zf.getInputStream(entry);
					if (pathname.equals("export_data")) {
						sb.append(new String(in.readAllBytes()));
						continue;
					}
					File tname = new File(pathname); // zip used / as path
					// separator
					File outFile = new File(outdir, tname.getName());
					Date archiveTime = new Date(entry.getTime());

					File parent = new File(outFile.getParent());
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}

					// Write file to disk
					FileOutputStream out = new FileOutputStream(outFile);
					int count;
					byte[] buf = new byte[4196];
					while ((count = in.read(buf)) != -1) {
						out.write(buf, 0, count);
					}
					out.close();
					outFile.setLastModified(archiveTime.getTime());
				}
				zf.close();
				if (sb.length() > 0) {
					XMLReadUtil xml = new XMLReadUtil(sb.toString());
					xml.setFileName(file.getName());

					String token;
					while ((token = xml.nextToken()) != null) {
						// Drawn items take the target map's current raw scale before they are
						// added to it.
						if (token.equals("drawn-item")) {
							DrawnItem di = new DrawnItem();
							di.readXML(xml);
							di.setRenderScale(md.getMap().getRawScale());
							md.getMap().addDrawnItem(di, false);
						} else {
							xml.tokenSkip();
						}
					}
					if (!xml.isValid()) {
						mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);
					}
				}
			} catch (Exception ex) {
				Mapper.updateDebug(ex);
				mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
				System.setProperty("importRoot", "");
				return;
			}
			Mapper.getInstance().firePropertyChange("PropChanged");
			System.setProperty("importRoot", "");
			Mapper.csp.setConvertTag(null);
			// md is dereferenced throughout this method, so it must be non-null.
			if (md.isCurrent()) {
				md.repaint(Mapper.getViewRect());
			}
		}
	}

	public void exportItem(BaseIcon bi) {
		File file;
		if (!Mapper.isMacUI) {
			JFileChooser chooser = new JFileChooser();
			ExampleFileFilter filter;

			if (bi instanceof AdventureIcon) {
				filter = new ExampleFileFilter(new String[] { "kwa" }, Mapper.res.getString("kwa"));
			} else {
				filter = new ExampleFileFilter(new String[] { "kwm" }, Mapper.res.getString("kwm"));
			}
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));

			if (bi instanceof AdventureIcon) {
				chooser.setDialogTitle(Mapper.res.getString("exportAdv"));
			} else {
				chooser.setDialogTitle(Mapper.res.getString("exportMap"));
			}

			if (bi instanceof AdventureIcon) {
				chooser.setSelectedFile(new File(Mapper.config.getContentDir() + "/" + bi.getName(false) + ".kwa"));
			} else {
				chooser.setSelectedFile(new File(Mapper.config.getContentDir() + "/" + bi.getName(false) + ".kwm"));
			}

			int result = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = chooser.getSelectedFile();
		} else {
			String name = bi.currentName();
			if (bi instanceof AdventureIcon) {
				name = name + ".kwa";
			} else {
				name = name + ".kwm";
			}
			if (bi instanceof AdventureIcon) {
				file = FileUtil.macChooseFile(Mapper.res.getString("exportAdv"), name, false, new String[] { ".kwa" }, false,
						true);
			} else {
				file = FileUtil.macChooseFile(Mapper.res.getString("exportMap"), name, false, new String[] { ".kwm" }, false,
						true);
			}
		}
		if (file == null) {
			return;
		}
		// The extension is added if missing. An icon that is neither an adventure nor a map is
		// written under the chosen name unchanged.
		if (bi instanceof AdventureIcon && !file.getPath().endsWith(".kwa")) {
			file = new File(file.getPath() + ".kwa");
		} else if (bi instanceof MapIcon && !file.getPath().endsWith(".kwm")) {
			file = new File(file.getPath() + ".kwm");
		}

		// Overwrite is confirmed only on the non-Mac path. Only Yes overwrites; No or closing the
		// prompt keeps the file.
		if (file.exists() && !Mapper.isMacUI) {
			int result = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"),
					Mapper.res.getString("fae"), JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// setExporting(false) at the end runs after every catch branch, so the flag is cleared on
		// both success and failure.
		setExporting(true);
		try {
			XMLUtil xml = new XMLUtil(file.getAbsolutePath(), XMLUtil.ZipFile);
			// The entry name must stay "export_data"; the import methods read only an entry with
			// that name.
			xml.addEntry("export_data");
			if (bi instanceof AdventureIcon) {
				xml.startBlock("raltaRen-Werks-Adventure");
			} else {
				xml.startBlock("raltaRen-Werks-Map");
			}

			xml.addTag("def-name", Mapper.config.getDef());

			// find the node that follows bi's subtree, where writing stops
			BaseIcon pathIcon = bi;
			while (pathIcon != null && pathIcon.getNextSibling() == null) {
				pathIcon = (BaseIcon) pathIcon.getParent();
			}

			// writeTree writes from bi until it reaches this node, which limits the output to bi's
			// subtree.
			writeTree(xml, bi, (BaseIcon) pathIcon.getNextSibling());

			xml.finishBlock();
			xml.closeEntry();
			xml.writeFiles();
			xml.finish();
		} catch (FileNotFoundException e) {
			Mapper.updateDebug(e);
			JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("fnf") + e);
		} catch (IOException e) {
			Mapper.updateDebug(e);
			JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("io") + e);
		} catch (Exception e) {
			Mapper.updateDebug(e);
			JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("unknown") + e);
		}
		setExporting(false);
	}

	public void exportIcons() {
		TreePath selPaths[] = cTree.getSelectionPaths();

		File file;
		File pf = new File(Mapper.config.getContentDir());

		JFileChooser chooser = null;
		if (!Mapper.isMacUI) {
			chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwi" }, Mapper.res.getString("kwi"));
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(pf);
			chooser.setDialogTitle(Mapper.res.getString("exportIcon"));
		}

		try {
			setExporting(true);
			for (int i = 0; i < selPaths.length; i++) {
				BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
				// Only icons that are both mutable and playable are exported; the others are
				// skipped without a prompt.
				if (!bi.isMutable() || !bi.isPlayableIcon()) {
					continue;
				}

				if (!Mapper.isMacUI) {
					// Every exported icon gets its own save dialog, prefilled with its name in the
					// last folder used.
					chooser.setSelectedFile(new File(pf.toString() + "/" + bi.getName(false) + ".kwi"));

					int result = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
					if (result != JFileChooser.APPROVE_OPTION) {
						continue;
					}
					file = chooser.getSelectedFile();
				} else {
					file = FileUtil.macChooseFile(Mapper.res.getString("exportIcon"), pf, bi.getName(false) + ".kwi", false,
							new String[] { ".kwi" }, false, true);
				}

				if (file == null) {
					continue;
				}
				if (!file.getPath().endsWith(".kwi")) {
					file = new File(file.getPath() + ".kwi");
				}

				if (file.exists() && !Mapper.isMacUI) {
					int result = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"),
							Mapper.res.getString("fae"), JOptionPane.YES_NO_OPTION);
					if (result != JOptionPane.YES_OPTION) {
						continue;
					}
				}

				// save the location for future icon export
				pf = file.getParentFile();
				// Each icon has its own try block, so one failed write is reported and the
				// remaining icons are still exported.
				try {
					XMLUtil xml = new XMLUtil(file.getAbsolutePath(), XMLUtil.ZipFile);
					xml.addEntry("export_data");
					xml.startBlock("raltaRen-Werks-Icon");

					xml.addTag("def-name", Mapper.config.getDef());

					bi.writeXML(xml);

					xml.finishBlock();
					xml.closeEntry();
					xml.writeFiles();
					xml.finish();

				} catch (FileNotFoundException e) {
					Mapper.updateDebug(e);
					JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("fnf") + e);
				} catch (IOException e) {
					Mapper.updateDebug(e);
					JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("io") + e);
				} catch (Exception e) {
					Mapper.updateDebug(e);
					JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("unknown") + e);
				}
			}
		} catch (Exception exx) {
			Mapper.updateDebug(exx);
		} finally {
			setExporting(false);
		}
	}

	public void exportDrawnItem(DrawnItem di) {
		File file;
		File pf = new File(Mapper.config.getContentDir());

		JFileChooser chooser = null;
		if (!Mapper.isMacUI) {
			chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwd" }, Mapper.res.getString("kwd"));
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(pf);
			chooser.setDialogTitle(Mapper.res.getString("exportDI"));
		}

		try {
			setExporting(true);
			if (!Mapper.isMacUI) {
				chooser.setSelectedFile(new File(pf.toString() + "/" + di.getName() + ".kwd"));
				int result = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
				if (result != JFileChooser.APPROVE_OPTION) {
					setExporting(false);
					return;
				}
				file = chooser.getSelectedFile();
			} else {
				file = FileUtil.macChooseFile(Mapper.res.getString("exportDI"), pf, di.getName() + ".kwd", false,
						new String[] { ".kwd" }, false, true);
			}

			if (file == null) {
				setExporting(false);
				return;
			}
			if (!file.getPath().endsWith(".kwd")) {
				file = new File(file.getPath() + ".kwd");
			}

			if (file.exists() && !Mapper.isMacUI) {
				int result = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"),
						Mapper.res.getString("fae"), JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					setExporting(false);
					return;
				}
			}
			try {
				XMLUtil xml = new XMLUtil(file.getAbsolutePath(), XMLUtil.ZipFile);
				// No wrapping block is written here. importDrawnItem looks for "drawn-item" tokens
				// directly inside "export_data".
				xml.addEntry("export_data");

				di.writeXML(xml);

				xml.closeEntry();
				xml.writeFiles();
				xml.finish();

			} catch (FileNotFoundException e) {
				Mapper.updateDebug(e);
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("fnf") + e);
			} catch (IOException e) {
				Mapper.updateDebug(e);
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("io") + e);
			} catch (Exception e) {
				Mapper.updateDebug(e);
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("unknown") + e);
			}
		} catch (Exception exx) {
			Mapper.updateDebug(exx);
		} finally {
			setExporting(false);
		}
	}

	private boolean openCampaignXML(String f) throws ParseException, Exception {
		// Campaign files are gzip-compressed XML.
		return openCampaignXML(f, new GZIPInputStream(new FileInputStream(f)));
	}

	private boolean openCampaignXML(String f, GZIPInputStream gz) throws ParseException, Exception {
		XMLReadUtil xml = new XMLReadUtil(new XMLparser(gz));
		// The stream is closed right after the parser is built, so xml must not read from gz after
		// this point.
		gz.close();
		if (!xml.isValid()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Error loading campaign: " + xml.getErrorString());
			return false;
		}
		xml.setFileName(f);

		// create the tree and root objects
		urlRoot = movieRoot = docRoot = soundRoot = imageRoot = itemRoot = npcRoot = charRoot = mapRoot = null;
		loadedMapList = null;
		final BaseIcon rootIcon = new BaseIcon("root", false);
		String token;
		while ((token = xml.nextToken()) != null) {
			if (token.equals("raltaRen-Werks-Campaign")) {
				// The campaign is read into a fresh root. The visible model is untouched until
				// setRoot runs on the dispatch thread.
				readTree(rootIcon, false, xml);
			} else {
				xml.tokenSkip();
			}
		}
		if (!xml.isValid()) {
			// A parse error is thrown before messages are cleared or any model is swapped, so the
			// open campaign stays as it was.
			throw new ParseException(xml.getErrorString());
		}
		SendMsg.clearAll();

		// All runnables posted below share one event queue and run in posting order: roots, then
		// the tree model, maps, round panel, scripts, and finally input is enabled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				tm.setRoot(rootIcon);
				createRoots();
				buildPartyNode();
			}
		});

		if (Mapper.config.calendarEnabled()) {
			if (mapper.calIcon == null) {
				// The calendar icon is created once and reused on later loads.
				mapper.calIcon = new NewCalIcon2();
			}
			mapper.addCalIcon();
		} else if (!Mapper.config.calendarEnabled()) {
			mapper.removeCalIcon();
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cTree.setModel(tm);
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initialLoadMaps();
			}
		});

		if (Mapper.roundPanel != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					roundToggle.setSelected(true);
					if (Mapper.config.useBigRP()) {
						mapper.addRoundPanel();
					}
				}
			});
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				startScripts();
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Mapper.iconOverlay.initIcons();
				// map is null when no map is open, and then nothing is scrolled.
				if (map != null) {
					cTree.scrollPathToVisible(new TreePath(map.getMapIcon().getPath()));
				}
				mapper.enableInput();
				setStatusText("Game On!");
			}
		});

		// This returns true before any of the posted tasks have run.
		return true;
	}

    /**
     * Imports only the mutable player characters from a gzipped campaign, plus the mutable child
     * icons that hang off them. Returns -1 if the stream does not parse, otherwise the number of
     * characters added. A cancel or a definition refusal throws an Exception whose message is
     * exactly "Load cancelled", and callers match on that text.
     */
    private int importCampaignPCs(String f, GZIPInputStream gz) throws ParseException, Exception {
        XMLReadUtil xml = new XMLReadUtil(new XMLparser(gz));
        // The parser has read the whole stream by this point, so the stream can be closed before
        // any tokens are walked.
        gz.close();
        if (!xml.isValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Error loading campaign: " + xml.getErrorString());
            return -1;
        } else {
            xml.setFileName(f);
        }
        String token;
        int count = 0;

        // This property is set only while the tokens are walked, and it is cleared after the outer
        // loop.
        System.setProperty("reallyLoading", "true");
        while ((token = xml.nextToken()) != null) {
            if (token.equals("raltaRen-Werks-Campaign")) {
                // Pushing scopes nextToken to the children of this block. The inner loop ends at
                // the block's end, and popXMLBuffer returns to the outer level.
                xml.pushXMLBuffer();
                // The progress range is the length of the pushed buffer, so getBufferPos maps
                // straight onto it.
                loadPM = new ProgressMonitor(this, "Loading Campaign Characters...", "Initializing", 0, xml.getBufferLen());
                loadPM.setMillisToDecideToPopup(100);
                while ((token = xml.nextToken()) != null && !loadPM.isCanceled()) {
                    loadPM.setProgress(xml.getBufferPos());
                    BaseIcon bi = null;
                    if (token.equals("def-name")) {
                        loadPM.setNote("Processing definition");
                        String s = xml.tokenValue();
                        // A definition that checkDef rejects ends the whole import rather than
                        // skipping one entry.
                        if (!checkDef(false, null, s, xml.getFileName())) {
                            throw new Exception("Load cancelled");
                        }
                    } else if (token.equals("character")) {
                        bi = new CharacterIcon();
                    } else if (token.equals("item")) {
                        bi = new ItemIcon();
                    } else if (token.equals("image")) {
                        bi = new ImgIcon();
                    } else if (token.equals("sound")) {
                        bi = new SoundIcon();
                    } else if (token.equals("doc")) {
                        bi = new DocIcon();
                    } else if (token.equals("note")) {
                        bi = new NoteIcon();
                    } else if (token.equals("movie")) {
                        bi = new MovieIcon();
                    } else if (token.equals("url")) {
                        bi = new UrlIcon();
                    } else {
                        xml.tokenSkip();
                    }
                    if (!xml.isValid()) {
                        throw new ParseException(xml.getErrorString());
                    }
                    if (bi == null) {
                        continue;
                    }
                    bi.readXML(xml);
                    // If the id is already in iconTable, the icon gets a new id so that the one
                    // already loaded keeps its entry.
                    BaseIcon tbi = iconTable.get(bi.getId());
                    if (tbi != null) {
                        bi.setId();
                    }
                    // Only mutable PCs go under charRoot and into the overlay. Other icons are
                    // read only to consume their XML and are then dropped.
                    if (bi.isMutable() && bi.isPC()) {
                        count++;
                        loadPM.setNote("Processing " + bi.currentName());
                        addIconToTable(bi);
                        charRoot.add(bi);
                        if (bi.getParty() != null) {
                            joinParty(bi, bi.getParty());
                        }
                        // Imported characters never open their sheet on arrival.
                        if (bi.displayCharSheet()) {
                            bi.setDisplayCharSheet(false);
                        }
                        Mapper.iconOverlay.addIcon(bi);
                    } else if (bi.isMutable() && bi.temp_parent != 0) {
                        BaseIcon pbi = iconTable.get(bi.temp_parent);
                        if (pbi != null) {
                            pbi.addItem(bi);
                            if (bi.showInTree()) {
                                pbi.add(bi);
                            }
                        }
                    }
                }
                if (!loadPM.isCanceled()) {
                    loadPM.close();
                } else {
                    throw new Exception("Load cancelled");
                }
                if (!xml.isValid()) {
                    throw new ParseException(xml.getErrorString());
                }
                xml.popXMLBuffer();
            } else {
                xml.tokenSkip();
            }
        }
        System.clearProperty("reallyLoading");
        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }
        return count;
    }

    /**
     * Merges note data from a campaign into the current one. The count is the number of note
     * blocks handled, not the number of individual DM notes, and it is -1 if the stream does not
     * parse.
     */
    private int importCampaignNotes(String f, GZIPInputStream gz) throws ParseException, Exception {
        XMLReadUtil xml = new XMLReadUtil(new XMLparser(gz));
        gz.close();
        if (!xml.isValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Error loading campaign: " + xml.getErrorString());
            return -1;
        } else {
            xml.setFileName(f);
        }
        String token;
        int count = 0;
        while ((token = xml.nextToken()) != null) {
            if (token.equals("raltaRen-Werks-Campaign")) {
                xml.pushXMLBuffer();
                loadPM = new ProgressMonitor(this, "Loading Campaign Notes...", "Initializing", 0, xml.getBufferLen());
                loadPM.setMillisToDecideToPopup(100);
                while ((token = xml.nextToken()) != null && !loadPM.isCanceled()) {
                    loadPM.setProgress(xml.getBufferPos());
                    if (token.equals("dm-note")) {
                        dmNoteText.addNote(true, "DM Notes", xml.tokenValue());
                        count++;
                    } else if (token.equals("dm-notes")) {
                        xml.pushXMLBuffer();
                        ArrayList al = new ArrayList();
                        while ((token = xml.nextToken()) != null) {
                            if (token.equals("note")) {
                                xml.pushXMLBuffer();
                                String title = null, note = null;
                                while ((token = xml.nextToken()) != null) {
                                    if (token.equals("title")) {
                                        title = xml.tokenValue();
                                    } else if (token.equals("text")) {
                                        note = xml.tokenValue();
                                    } else {
                                        xml.tokenSkip();
                                    }
                                }
                                if (!xml.isValid()) {
                                    throw new ParseException(xml.getErrorString());
                                }
                                xml.popXMLBuffer();
                                // A note with no title is dropped even if it has text.
                                if (title != null) {
                                    al.add(new Object[]{title, note});
                                }
                            } else {
                                xml.tokenSkip();
                            }
                        }
                        if (!xml.isValid()) {
                            throw new ParseException(xml.getErrorString());
                        }
                        xml.popXMLBuffer();
                        // This replaces the DM note list with the notes from the file rather than
                        // adding to it.
                        dmNoteText.setNotes(al.toArray(), false);
                        count++;
                    } else if (token.equals("notes")) {
                        // Player notes are appended on a new line, so existing text is kept.
                        noteText.setText(noteText.getText() + "\n" + xml.tokenValue());
                        count++;
                    } else {
                        xml.tokenSkip();
                    }
                    if (!xml.isValid()) {
                        throw new ParseException(xml.getErrorString());
                    }
                }
                if (!loadPM.isCanceled()) {
                    loadPM.close();
                } else {
                    throw new Exception("Load cancelled");
                }
                if (!xml.isValid()) {
                    throw new ParseException(xml.getErrorString());
                }
                xml.popXMLBuffer();
            } else {
                xml.tokenSkip();
            }
        }
        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }
        return count;
    }

    /**
     * Writes the campaign to a temp file first. The target file and its backups are touched only
     * after the whole write has succeeded, and the temp file is deleted on any later failure.
     */
    private void writeCampaignXML() {
        if (map != null) {
            // The current map position is stored even in demo mode, which returns without writing.
            map.setMapPoint();
        }
        if (Mapper.isDemo()) {
            return;
        }

        boolean write_failed = true;
        File f = null;
        mapper.setStatusText("Saving campaign...");
        try {
            // The temp file is created in the campaign folder, or in the content folder if that is
            // missing, so the final rename stays on the same disk where possible.
            f = new File(Mapper.config.getCampaignDir());
            if (f.exists() && f.isDirectory()) {
                f = File.createTempFile("kwc", "tcpn", f);
            } else {
                f = new File(Mapper.config.getContentDir());
                if (f.exists() && f.isDirectory()) {
                    f = File.createTempFile("kwc", "tcpn", f);
                } else {
                    mapper.setStatusText(null);
                    mapper.showConnectionMessage(Mapper.res.getString("cpnErr"), false);
                    return;
                }
            }
            XMLUtil xml = new XMLUtil(f.getAbsolutePath(), XMLUtil.GZipFile);
            xml.startBlock("raltaRen-Werks-Campaign");
            xml.addTag("def-name", Mapper.config.getDef());
            xml.addTag("greeting-image", FileUtil.fixForExport(greetingImage));
            xml.addTag("greeting-sound", FileUtil.fixForExport(greetingSound));
            xml.addTag("greeting-msg", greetingMsg);
            xml.addTag("notes", noteText.getText());
            if (mapper.calIcon != null) {
                mapper.calIcon.writeXML(xml);
            }
            synchronized (tm) {
                for (BaseIcon bi = (BaseIcon) tm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    // The root, players, parties and party members are not written here.
                    if (bi == (BaseIcon) tm.getRoot() || bi.isPlayer() || bi.isParty()
                            || bi.isPartyMember()) {
                        continue;
                    }
                    // Campaign icons are written with mutable lowered, and it is raised again
                    // after each successful write.
                    if (bi.isCampaign()) {
                        bi.setMutable(false);
                    }
                    try {
                        bi.writeXML(xml);
                    } catch (Exception bex) {
                        Mapper.updateDebug(bex);
                        xml.finish();
                        mapper.showConnectionMessage(Mapper.res.getString("unknown") + bex, false);
                        return;
                    }
                    if (bi.isCampaign()) {
                        bi.setMutable(true);
                    }
                }
                // Targets are written in a second pass, after every icon, so each targeter and
                // target id refers to an icon already in the file.
                for (BaseIcon bi = (BaseIcon) tm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    if (!bi.isMap()) {
                        continue;
                    }
                    for (BaseIcon tbi : bi.getParentMap().getIcons()) {
                        BaseIcon[] targets = tbi.getTargets();
                        if (targets == null || targets.length <= 0) {
                            continue;
                        }
                        xml.startBlock("target-info");
                        xml.addTag("targeter", tbi.getId());
                        xml.startBlock("targets");
                        for (BaseIcon obi : targets) {
                            xml.addTag("target", obi.getId());
                        }
                        xml.finishBlock();
                        xml.finishBlock();
                    }
                }
            }
            if (Mapper.roundPanel != null) {
                Mapper.roundPanel.writeXML(xml);
            }

            Object[] dmNotes = dmNoteText.getNotes();
            if (dmNotes != null && dmNotes.length > 0) {
                xml.startBlock("dm-notes");
                for (Object oo : dmNotes) {
                    Object[] notes = (Object[]) oo;
                    String title = (String) notes[0];
                    String text = (String) notes[1];
                    // A note whose title and text are both empty is not saved.
                    if ((title != null && title.length() > 0) || (text != null && text.length() > 0)) {
                        xml.startBlock("note");
                        xml.addTag("title", CSParser.procData(title, false));
                        xml.addTag("text", CSParser.procData(text, true));
                        xml.finishBlock();
                    }
                }
                xml.finishBlock();
            }

            if (mapList.size() > 0) {
                xml.startBlock("loaded-maps");

                // The array snapshot lets the synchronized list be walked without holding its
                // lock.
                MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
                for (MapDisplay md : maps) {
                    xml.startBlock("loaded-map");
                    xml.addTag("map-id", md.getMapIcon().getId());
                    xml.addTag("current", map == md);
                    if (md.getFrame() != null) {
                        xml.addTag("bounds", md.getFrame().getBounds());
                    }
                    xml.finishBlock();
                }
                xml.finishBlock();
            }

            if (Mapper.config.saveChat()) {
                Object[] o = (Object[]) Mapper.chatPanel.getChatHistory();
                if (o != null && o.length > 0) {
                    xml.startBlock("chat-history");

                    for (Object oo : o) {
                        ChatText ct = (ChatText) oo;
                        ct.writeXML(xml);
                    }

                    xml.finishBlock();
                }
                ChatText[] l = Mapper.chatPanel.getClientChatHistory();
                if (l != null && l.length > 0) {
                    xml.startBlock("client-chat-history");

                    for (ChatText ct : l) {
                        ct.writeXML(xml);
                    }

                    xml.finishBlock();
                }
            }

            if (scriptList != null && scriptList.size() > 0) {
                xml.startBlock("scripts");
                for (ScriptObj so : scriptList) {
                    so.writeXML(xml);
                }
                xml.finishBlock();
            }

            xml.finishBlock();

            xml.finish();
            write_failed = false;
        } catch (FileNotFoundException e) {
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("fnf") + e, false);
        } catch (IOException e) {
            Mapper.updateDebug("campaignDir=|" + Mapper.config.getCampaignDir() + "|");
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("io") + e, false);
        } catch (Exception e) {
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("unknown") + e, false);
        } catch (java.lang.Throwable e) {
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("unknown") + e, false);
        }
        if (write_failed) {
            return;
        }

        // This makes the name end in ".cpn", which the substring below relies on.
        if (fileName != null) {
            fileName = fileName.replaceAll("gcpn", "");
            if (!fileName.endsWith(".cpn")) {
                fileName += ".cpn";
            }
        }
        File ff;
        // An imported or unnamed campaign goes to autosave.cpn in the campaign folder.
        if (fileName == null || campaignImported) {
            ff = new File(Mapper.config.getCampaignDir() + "/autosave.cpn");
        } else {
            ff = new File(fileName);
        }
        // Rotates backups from the highest number down, so each rename target is already free.
        // With maxBackups 3: _bak3 is deleted, _bak2 becomes _bak3, _bak1 becomes _bak2, and then
        // the current file becomes _bak1.
        if (ff.exists() && fileName != null) {
            String s = ff.getPath().substring(0, ff.getPath().lastIndexOf(".cpn"));
            for (int i = Mapper.config.maxBackups(); i > 0; i--) {
                File fff = new File(s + "_bak" + i + ".cpn");
                if (fff.exists()) {
                    if (i == Mapper.config.maxBackups()) {
                        if (!fff.delete()) {
                            mapper.showConnectionMessage(Mapper.res.getString("asErr1"), false);
                            f.delete();
                            return;
                        }
                    } else if (!fff.renameTo(new File(s + "_bak" + (i + 1) + ".cpn"))) {
                        mapper.showConnectionMessage(Mapper.res.getString("asErr2"), false);
                        f.delete();
                        return;
                    }
                }
            }
            if (!ff.renameTo(new File(s + "_bak1.cpn"))) {
                mapper.showConnectionMessage(Mapper.res.getString("asErr3"), false);
                f.delete();
                return;
            }
        }
        // The temp file takes the target's name only now. If the rename fails the temp file is
        // removed and the modified flag stays set.
        if (!f.renameTo(ff)) {
            mapper.showConnectionMessage(Mapper.res.getString("asErr2"), false);
            f.delete();
        } else {
            // A successful save clears the imported state, so later saves go to fileName instead
            // of the autosave.
            campaignImported = false;
            setModified(false);
            saveConfig();
            mapper.setStatusText("Campaign saved.");
        }
    }

    /**
     * Loads a .kwi archive, extracts its files, reads its icon tree into sbi's map (or the current
     * map if sbi has none) and then deletes sbi.
     */
    public void replaceIcon(BaseIcon sbi) {
        BaseIcon bi = null;

        File f;
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"kwi"}, Mapper.res.getString("kwi"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("replaceIcon1"));
            chooser.setMultiSelectionEnabled(false);
            File ff = new File(Mapper.config.getImportDir());
            // setImportDir below stores the chosen file's path, not its folder. In that case the
            // chooser opens in the file's parent.
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(ff.getParentFile());
            }
            int rc = chooser.showOpenDialog(Mapper.getFrame());

            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo2()) {
                return;
            }

            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("replaceIcon1"), Mapper.config.getImportDir(), true,
                    new String[]{".kwi"}, false, true);
        }
        if (f == null) {
            return;
        }
        if (!f.exists() || f.isDirectory() || f.canRead() == false) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("readErr1"));
            return;
        }
        // Remembers the chosen file's path for the next chooser.
        Mapper.config.setImportDir(f.getPath());

        try {
            ZipFile zf = new ZipFile(f);
            File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
            StringBuilder sb = new StringBuilder();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                byte[] buf;
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                InputStream in = zf.getInputStream(entry);
                // The export_data entry holds the icon XML and is kept in memory. Every other
                // entry is written to disk.
                if (pathname.equals("export_data")) {
                    sb.append(new String(in.readAllBytes()));
                } else {
                    File outFile = new File(outdir, pathname);
                    // entries must not be written outside the import folder
                    if (!outFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    Date archiveTime = new Date(entry.getTime());
                    // Parent folders are created on demand, so entries can arrive in any order.
                    File parent = new File(outFile.getParent());
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    FileOutputStream out = new FileOutputStream(outFile);
                    buf = new byte[4196];
                    int rd;
                    while ((rd = in.read(buf)) != -1) {
                        out.write(buf, 0, rd);
                    }
                    out.close();
                    // Extracted files keep the archive's timestamps rather than the time they were
                    // extracted.
                    outFile.setLastModified(archiveTime.getTime());
                }
            }
            zf.close();
            if (sb.length() > 0) {
                XMLReadUtil xml = new XMLReadUtil(sb.toString());
                xml.setFileName(f.getName());
                String token;
                while ((token = xml.nextToken()) != null) {
                    if (token.equals("raltaRen-Werks-Icon")) {
                        try {
                            if (sbi.getParentMap() != null) {
                                readTree(sbi.getParentMap().getMapIcon(), true, xml);
                            } else {
                                readTree(map.getMapIcon(), true, xml);
                            }
                        } catch (Exception ex) {
                            // A user cancel is not reported as an error.
                            if (!ex.getMessage().equals("Load cancelled")) {
                                Mapper.updateDebug(ex);
                                mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
                            }
                        }
                        // Any progress monitor left open by readTree is closed after each icon
                        // block.
                        if (loadPM != null) {
                            loadPM.close();
                            loadPM = null;
                        }
                    } else {
                        xml.tokenSkip();
                    }
                }
                if (!xml.isValid()) {
                    mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);
                }
            }
            Mapper.iconOverlay.initIcons();
            // The tree model is reloaded on the Swing event thread.
            Runnable r = new Runnable() {

                public void run() {
                    tm.reload(map.getMapIcon());
                }
            };
            Util.runOnDispatchThread(r);
            Mapper.csp.setConvertTag(null);
            // The old icon is removed only after the replacement has been read.
            deleteAction(sbi, false);
        } catch (Exception ex) {
            Mapper.updateDebug(ex);
            mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
        } finally {
            // importRoot is cleared on every exit, so later paths are not resolved under this
            // import's folder.
            System.setProperty("importRoot", "");
        }
    }

  // -----------------------------------------------------------
  // Creates any missing top-level roots after the adventure root
  // and rebuilds the icon table from the whole tree.
  private void createRoots  () 

  {
    // Requires adventureRoot to be set and already attached to a parent.
    BaseIcon rn = (BaseIcon) adventureRoot.getParent ();
    int      idx = rn.getIndex (adventureRoot) + 1;

    if (mapRoot == null) 

    {
      mapRoot = new MapIcon (Mapper.res.getString ("maps"),false);
      tm.insertNodeInto (mapRoot, rn, idx);
    }

    if (charRoot == null) 

    {
      // Each missing root goes right after the previous root, giving the fixed order adventure,
      // maps, chars, npcs, items, images, sounds, docs, movies, urls.
      idx = rn.getIndex (mapRoot) + 1;
      charRoot = new CharacterIcon( Mapper.res.getString ("chars"),false);
      tm.insertNodeInto (charRoot, rn, idx);
    }

    if (npcRoot == null) 

    {
      idx = rn.getIndex (charRoot) + 1;
      npcRoot = new CharacterIcon( Mapper.res.getString ("npcs"),false);
      // Type 160 is the code readTree maps back to npcRoot, so a saved and reloaded tree finds
      // this root again.
      npcRoot.setType (BaseIcon.T_NPC);
      tm.insertNodeInto (npcRoot, rn, idx);
    }

    if (itemRoot == null) 

    {
      idx = rn.getIndex (npcRoot) + 1;
      itemRoot = new ItemIcon( Mapper.res.getString ("items"),false);
      tm.insertNodeInto (itemRoot, rn, idx);
    }

    if (imageRoot == null) 

    {
      idx = rn.getIndex (itemRoot) + 1;
      imageRoot = new ImgIcon( Mapper.res.getString ("images"),false);
      tm.insertNodeInto (imageRoot, rn, idx);
    }

    if (soundRoot == null) 

    {
      idx = rn.getIndex (imageRoot) + 1;
      soundRoot = new SoundIcon( Mapper.res.getString ("sounds"),false);
      tm.insertNodeInto (soundRoot, rn, idx);
    }

    if (docRoot == null) 

    {
      idx = rn.getIndex (soundRoot) + 1;
      docRoot = new DocIcon( Mapper.res.getString ("docs"),false);
      tm.insertNodeInto (docRoot, rn, idx);
    }

    if (movieRoot == null) 

    {
      idx = rn.getIndex (docRoot) + 1;
      movieRoot = new MovieIcon( Mapper.res.getString ("movies"),false);
      tm.insertNodeInto (movieRoot, rn, idx);
    }

    if (urlRoot == null) 

    {
      idx = rn.getIndex (movieRoot) + 1;
      urlRoot = new UrlIcon( Mapper.res.getString ("urls"),false);
      tm.insertNodeInto (urlRoot, rn, idx);
    }

    // Rebuilt from scratch by walking every node from the model root, so entries for removed icons
    // do not survive.
    iconTable.clear ();
    for (BaseIcon bi = (BaseIcon) tm.getRoot (); bi != null; bi = (BaseIcon) bi.getNextNode ()) 

    {
      addIconToTable (bi);
    }
  }

  // ----------------------------------------------------------------
  // Finishes setup once the campaign tree is built: repairs map links,
  // adds sheet panels, opens the given map and announces the game start.
  private void postLoad (long map_id)
  {
    if (mapItem != null) 
    {
      mapItem.setEnabled (false);
    }
    BaseIcon bi;
    for (bi = (BaseIcon) tm.getRoot (); bi != null; bi = (BaseIcon) bi.getNextNode ()) 

    {
      if (bi.isMap()) 

        ((MapIcon) bi).getParentMap().repairMapLinks();
      else if (bi.isPlayableIcon ()) 

      {
        if (bi.displayCharSheet()) 

          bi.addSheetPanel();

      }
    }
    // -1 means no map is to be opened.
    if (map_id != -1) {
      bi = findIconInTree (map_id);
      if (bi != null) {
        // map_id must name a MapIcon; another icon type fails the cast.
        loadMapAction ((MapIcon) bi, true);
      }
    }
    if (Mapper.roundPanel != null) {
      // Deferred to the Swing event thread.
      SwingUtilities.invokeLater (new Runnable () {
        public void run () {
          Mapper.roundPanel.recreateMini ();
        }
      });
    }
    // gameStart is reset after loading, so the announced time is when setup finished.
    sendStartupInfo (null);
    gameStart = new Date ();
    if (Mapper.config.anncEvents()) 

    {
      ChatMsg msg = new ChatMsg ();
      msg.setIgnoreChatter (true);
      msg.setMasterMsg ("==== <b><i>" + Mapper.res.getString("gss") + gameStart.toString () + "</i></b> ====");
      msg.setToMaster (true);
      msg.setToPlayers (true);
      msg.send ();
    }
  }

  // ------------------------------------------------------------
  // This method is passed a boolean, a reference to an
  // object, a definition name and the name of the file that
  // uses that definition.  If the current definition
  // matches the definition passed, return true.
  // If o is not an empty array and o[0] is a Boolean then
  // the user was previously asked to confirm what to do.
  // In this case return what we found the first time.
  public boolean checkDef (boolean allow_switch, Object[] o, String cdef, String fileName)

  {
    if (cdef.equals (Mapper.config.getDef ())) 

      return true;

    // A Boolean in o[0] is a remembered answer from an earlier dialog. It is returned without
    // asking again.
    if (o != null && o.length > 0 && o[0] != null && o[0]instanceof Boolean) 

      return (Boolean) o[0];

    String old_def = Mapper.config.getDef ();
    CSParser     old_csp = Mapper.csp;
    // message[1] stays null when o is null, so the dialog then shows no checkbox.
    Object       message [] = new Object [2];

    message [0] = Mapper.res.getString("file1")+fileName + "\n" + Mapper.res.getString("usesDef")+cdef+ "\n" + Mapper.res.getString("whatDo");
    if (o != null) 
      message [1] = new KCheckBox ("Apply to all");

    Object options[];

    // With switching allowed, the choices are 0 switch, 1 convert, 2 cancel. Otherwise they are 0
    // convert, 1 cancel. Closing the dialog gives -1 and ends at return false.
    if (allow_switch ) 

      options = new Object [] {Mapper.res.getString("switch"), Mapper.res.getString("conv"),Mapper.res.getString("canLoad")};
    else
      options = new Object [] {Mapper.res.getString("conv"), Mapper.res.getString("canLoad")};

    int r = JOptionPane.showOptionDialog (Mapper.getFrame(),message,Mapper.res.getString("defConflict"),JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,null, options,options[0]);

    // Stores the checkbox state in the caller's array for later calls.
    if (o != null) 
      o [0] = ((JCheckBox) message [1]).isSelected ();

    if (r == 0 && allow_switch) 

    {
      File dfile = new File (MyProps.getWorkingDir (), cdef);

      if (dfile.exists ()) 

      {
        // The new definition is installed before validation. On failure both the config and the
        // parser are put back.
        Mapper.config.setDef(cdef);
        Mapper.csp = new CSParser ();
        try 

        {
          Mapper.csp.loadDefinition (dfile.toString ());
        } 

        catch (Exception ex) {
          Mapper.csp.setErrorString (ex.toString ());
        }

        if (!Mapper.csp.isValid ()) 

        {
          String err = Mapper.csp.getErrorString ();
          Mapper.config.setDef(old_def);
          Mapper.csp = old_csp;
          JOptionPane.showMessageDialog (Mapper.getFrame(),Mapper.res.getString("defErr1")+err);
          return false;
        }
        // The old parser is disposed only once the new one is valid.
        if (old_csp != null) 
          old_csp.dispose ();

        Mapper.csp.setContentDir (Mapper.config.getContentDir ());
        setTitle (MasterTitle+" - "+ Mapper.csp.getID ());
        loadDescFile ();
        saveConfig ();
        SendMsg.csDef (null);
        return true;  // and if the def loaded, get out of here
      } 

      else 

      {
        boolean okay = false;

        if (cdef.endsWith (".kwdef")) 

        {
          // Cuts at the first ".kwd", for example "fantasy.kwdef" becomes "fantasy.xml". This name
          // is loaded as given, not from the working directory.
          cdef = cdef.substring (0, cdef.indexOf (".kwd")) + ".xml";  // convert kwdef to xml
          Mapper.config.setDef(cdef);
          Mapper.csp = new CSParser ();
          try 

          {
            Mapper.csp.loadDefinition (cdef);
          } 

          catch (Exception ex) {
            Mapper.csp.setErrorString (ex.toString ());
          }

          if (Mapper.csp.isValid ()) 

          {
            okay = true;
            Mapper.csp.setContentDir (Mapper.config.getContentDir ());
            if (old_csp != null) 
              old_csp.dispose ();

          }
        }
        if (!okay) 

        {
          JOptionPane.showMessageDialog (Mapper.getFrame(),cdef + "?  "+ Mapper.res.getString("fnf2"));
          return false;
        }
      }
    } 

    else if (r == 1 && allow_switch || r == 0 && !allow_switch) 

    {
      Object opt2[] = new Object [] {Mapper.res.getString("conv"),Mapper.res.getString("canLoad")};
      Object msg[] = new Object []{Mapper.res.getString("convMsg")};

      int r2 = JOptionPane.showOptionDialog (Mapper.getFrame(),msg,Mapper.res.getString("confConv"),JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null, opt2,opt2[0]);

      if (r2 == 0) 

      {
        // Only a valid definition in the working directory supplies a convert tag. A load or
        // validity failure returns false.
        File dfile = new File (MyProps.getWorkingDir (), cdef);
        if (dfile.exists ()) 

        {
          CSParser csp = new CSParser ();
          try 

          {
            csp.loadDefinition (dfile.toString ());
          } catch (Exception ex) {
            return false;
          }
          if (!csp.isValid ()) 

            return false;

          // The current parser keeps running and is tagged with the file's definition tag.
          Mapper.csp.setConvertTag (csp.getDefTag ());
        }
        return true;
      }
    }
    return false;
  }

  // ------------------------------------------------------
  // Reads the campaign tree, or icons being imported, from xml and
  // attaches them below rbi.  Throws if the user cancels the load
  // or rejects the definition check.
  public void readTree (BaseIcon rbi,boolean importing_icons, XMLReadUtil xml) throws ParseException, Exception

  {
    // In demo mode, nothing is read unless loadingDemo is set.
    if (Mapper.isDemo2() && !loadingDemo) 

      return;

    xml.pushXMLBuffer();

    BaseIcon bi = null;
    String token;
    // Keyed by the ids read from this file only. Parent, owner and duplicate lookups cannot see
    // icons loaded by an earlier read.
    HashMap<Long,BaseIcon>  ticons = new HashMap<>();

    // Progress runs from 0 to the buffer length and tracks the read position.
    loadPM = new ProgressMonitor (this,"Loading Campaign...","Initializing",0,xml.getBufferLen ());
    loadPM.setMillisToDecideToPopup (100);

    // The loop exits on cancel. The check after the loop turns that into an exception.
    while ((token = xml.nextToken ()) != null && !loadPM.isCanceled ()) 

    {
      loadPM.setProgress (xml.getBufferPos ());

      if (token.equals ("def-name")) 

      {
        loadPM.setNote ("Processing definition");
        String s = xml.tokenValue ();
        // With o null there is no apply-to-all box. Switching is offered only for a full load, not
        // while importing.
        if (!checkDef (!importing_icons,null,s,xml.getFileName ())) 

          throw new Exception ("Load cancelled");

      }

      else if (token.equals ("calendar")) 

      {
        loadPM.setNote ("Processing calendar");
        mapper.calIcon = new NewCalIcon2 ();
        mapper.calIcon.readXML (xml);

      }

      else if (token.equals ("greeting-image")) 
      {
        greetingImage = FileUtil.addContent (xml.tokenValue ());
      }

      else if (token.equals ("greeting-sound")) 
      {
        greetingSound = FileUtil.addContent (xml.tokenValue ());
      }

      else if (token.equals ("greeting-msg")) 
      {
        greetingMsg = xml.tokenValue ();
      } 

      else if (token.equals ("campaign")) 
        bi = new CampaignIcon ();
      else if (token.equals ("adventure")) 
        bi = new AdventureIcon ();
      else if (token.equals ("map")) 
        bi = new MapIcon ();
      else if (token.equals ("character")) 
        bi = new  CharacterIcon () ;
      else if (token.equals ("item")) 
        bi = new ItemIcon ();
      else if (token.equals ("image")) 
        bi = new ImgIcon ();
      else if (token.equals ("sound")) 
        bi = new SoundIcon  ();
      else if (token.equals ("doc")) 
        bi = new DocIcon ();
      else if (token.equals ("note")) 
        bi = new NoteIcon ();
      else if (token.equals ("movie")) 
        bi = new MovieIcon ();
      else if (token.equals ("url")) 
        bi = new UrlIcon ();
      else if (token.equals ("maplink")) 
        bi = new MapLinkIcon ();
      else if (token.equals ("folder")) 
        bi = new FolderIcon ();

      else if (token.equals ("target-info")) 

      {
        loadPM.setNote ("Processing targeting information");
        xml.pushXMLBuffer();
        BaseIcon tbi = null;

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("targeter")) 

          {
            // The targeter must already be in the tree. If it is missing, tbi stays null and the
            // first target throws.
            tbi = findIconInTree (xml.tokenValueAsLong ());

            continue;

          }

          else if (token.equals ("targets")) 

          {
            xml.pushXMLBuffer();
            while ((token = xml.nextToken ()) != null) 

            {
              if (token.equals ("target")) 

              {
                long l = xml.tokenValueAsLong ();
                BaseIcon xbi = findIconInTree (l);
                // Throws when either end of the target link is missing.
                if (xbi != null && tbi != null) 

                  tbi.addTargetQuiet(xbi);

                else
                  throw new ParseException ("Could not find target: "+l);

                continue;
              }
              xml.tokenSkip();
            }
            if (!xml.isValid()) 

              throw new ParseException (xml.getErrorString());

            xml.popXMLBuffer();

            continue;
          }
          xml.tokenSkip();
        }
        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();

      }

      else if (token.equals ("battle-bar")) 

      {
        loadPM.setNote ("Processing combat information");
        Mapper.roundPanel = new RoundPanel();
        Mapper.roundPanel.readXML(xml);
      }

      else if (token.equals("dm-note")) 

      {
        dmNoteText.addNote(true,"DM Notes",xml.tokenValue());
      }

      else if (token.equals("dm-notes")) 

      {
        xml.pushXMLBuffer();
        ArrayList al = new ArrayList();
        while ((token = xml.nextToken()) != null) 

        {
          if (token.equals("note")) 

          {
            xml.pushXMLBuffer();
            String title = null,note = null;
            while ((token = xml.nextToken()) != null) 

            {
              if (token.equals("title")) 

              {
                title = xml.tokenValue();
                continue;
              }

              else if (token.equals("text")) 

                note = xml.tokenValue();

              else
                xml.tokenSkip();
            }
            if (!xml.isValid()) 

              throw new ParseException (xml.getErrorString());

            xml.popXMLBuffer();

            // Notes without a title are dropped. A titled note may carry a null text.
            if (title != null) 

              al.add(new Object[]{title,note});

            continue;
          }
          xml.tokenSkip();
        }
        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();

        dmNoteText.setNotes(al.toArray(),true);

      }

      else if (token.equals ("notes")) 

      {
        noteText.setText (xml.tokenValue ());
      } 

      else if (token.equals ("loaded-maps")) 

      {
        xml.pushXMLBuffer();
        // Loaded maps are appended across reads, never cleared here. The current and md fields are
        // not set by this block.
        if (loadedMapList == null) 

          loadedMapList = new ArrayList<> ();
        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("loaded-map")) 

          {
            LoadedMap ld = new LoadedMap ();
            xml.pushXMLBuffer();

            while ((token = xml.nextToken ()) != null) 

            {
              if (token.equals ("map-id")) 

              {
                // Without a map-id element, id stays 0.
                ld.id = xml.tokenValueAsLong ();
                continue;
              }

              else if (token.equals ("bounds")) 

              {
                ld.bounds = Mapper.config.readRect (xml);
                continue;
              }

              xml.tokenSkip();

            }

            if (!xml.isValid()) 

              throw new ParseException (xml.getErrorString());

            xml.popXMLBuffer();
            loadedMapList.add (ld);
            continue;
          }

          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
      } 

      else if (token.equals ("cur-map")) 

      {
        // Only recorded here; the map is not opened by this read.
        import_cur_map_id = xml.tokenValueAsLong ();
      } 

      else if (token.equals ("chat-history")) 

      {
        loadPM.setNote ("Processing chat history");
        xml.pushXMLBuffer();
        ArrayList<ChatText>  al = new ArrayList<> ();

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("chat-msg")) 

          {
            ChatText ct = new ChatText ();
            ct.readXML (xml);
            al.add (ct);
            continue;
          }

          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
        Mapper.chatPanel.setChatHistory (al.toArray ());
      } 

      else if (token.equals ("client-chat-history")) 

      {
        loadPM.setNote ("Processing player chat history");
        xml.pushXMLBuffer();
        ArrayList<ChatText>  al = new ArrayList<> ();

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("chat-msg")) 

          {
            ChatText ct = new ChatText ();
            ct.readXML (xml);
            al.add (ct);

            continue;

          }
          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
        Mapper.chatPanel.setClientChatHistory (al.toArray (new ChatText [0]));

      } 

      else if (token.equals ("scripts")) 

      {
        loadPM.setNote ("Processing scripts");
        xml.pushXMLBuffer();
        if (scriptList == null) 

          scriptList = new  ArrayList<> ();

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("script")) 

          {
            ScriptObj so = new ScriptObj ();
            so.readXML (xml);
            scriptList.add (so);

            continue;
          }
          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
      }

      else if (token.equals ("encounter-npcs")) 

      {
        loadPM.setNote ("Processing encounters");
        xml.pushXMLBuffer();
        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("character")) 

          {
            // Requires npcRoot to be set already, so an npc root must precede this block in the
            // file.
            bi = new CharacterIcon ();
            bi.readXML (xml);
            addIconToTable (bi);
            npcRoot.add (bi);
            continue;
          }

          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
        // Reset so the generic icon step below does not read or attach this NPC a second time;
        // encounter NPCs have already gone under npcRoot.
        bi = null;

      }



      else 
        xml.tokenSkip();

      // Checked after every top-level token, so a parse error stops the load before the icon is
      // attached.
      if (!xml.isValid()) 

        throw new ParseException (xml.getErrorString());

      if (bi != null) 

      {
        bi.readXML (xml);

        BaseIcon tbi = ticons.get (bi.getId ());
        // A repeated id within one file gets a fresh id. Children naming the old id in
        // temp_parent_node still resolve to the first icon stored under it.
        if (tbi != null)           

          bi.setId ();               // duplicate id, give this icon a new one

        ticons.put (bi.getId (),bi);
        // Immutable icons are the fixed roots. Their type code selects the root field they fill:
        // 110 maps, 120 adventure, 140 items, 150 chars, 160 npcs, 170 docs, 172 urls, 177 movies,
        // 180 images, 190 sounds.
        if (!bi.isMutable ()) 

        {
          switch (bi.getType ()) 

          {

            case BaseIcon.T_Map: 
              mapRoot = bi; 
              break;

            case BaseIcon.T_Adventure: 
              adventureRoot = bi; 
              break;

            case BaseIcon.T_Item: 
              itemRoot = bi; 
              break;

            case BaseIcon.T_Character: 
              charRoot = bi; 
              break;

            case BaseIcon.T_NPC: 
              npcRoot = bi; 
              break;

            case BaseIcon.T_Doc: 
              docRoot = bi; 
              break;

            case BaseIcon.T_Url: 
              urlRoot = bi; 
              break;

            case BaseIcon.T_Movie: 
              movieRoot = bi; 
  			break;

            case BaseIcon.T_Image: 
              imageRoot = bi; 
              break;

            case BaseIcon.T_Sound: 
              soundRoot = bi; 
              break; 

          }

          rbi.add (bi);
          // Later fixed roots are attached under the campaign icon instead of under the original
          // rbi.
          if (bi.isCampaign ()) 

          {
            rbi = bi;
            bi.setMutable (true);
          }
        } else 

        {
          loadPM.setNote ("Processing "+bi.currentName ());
          addIconToTable (bi);

          // temp_parent names the owning icon, which receives this one through addItem.
          // temp_parent_node, below, names the tree or map parent.
          if (bi.temp_parent != 0) 

          {
            BaseIcon pbi = ticons.get (bi.temp_parent);
            if (pbi != null) 

              pbi.addItem (bi);
          }

          BaseIcon pbi = ticons.get (bi.temp_parent_node);
          if (pbi != null) 

          {
            if (pbi.isMap()) 

            {
              pbi.getParentMap().AddIconFromFile (bi);
              // Imported icons are placed at the map's last mouse position. They are announced
              // with newItem, then moveItem.
              if (importing_icons) 

              {
                bi.setMapLocation(new Point (pbi.getParentMap().iconMouseX,pbi.getParentMap().iconMouseY));
                bi.setLocation(bi.getScreenLocation ());
                SendMsg.newItem(pbi.getParentMap(),bi,false);
                SendMsg.moveItem(null,bi);
              }
            }

            else if (pbi.isFolder()) 

            {
              MapDisplay  folderParentMap = getFolderParentMap(pbi);
              if (folderParentMap != null) 

                folderParentMap.AddIconFromFile (bi);

            }
            // Tree membership is separate from map placement, so an icon that is not shown in the
            // tree is still placed on its map.
            if (bi.showInTree ()) 

              pbi.add (bi);

          } 

          else if (rbi != null) 

          {  // add the icon to the root node and, if the root is a map, to that map too
            if (rbi.isMap()) 

            {
              rbi.getParentMap().AddIconFromFile (bi);
              if (importing_icons) 

              {
                bi.setMapLocation(new Point (rbi.getParentMap().iconMouseX,rbi.getParentMap().iconMouseY));
                bi.setLocation(bi.getScreenLocation ());
                SendMsg.newItem(rbi.getParentMap(),bi,false);
                SendMsg.moveItem(null,bi);
              }
            }

            if (bi.showInTree ()) 
              rbi.add (bi);
          }

          // Sheet panels are added here only when importing. For a full load, postLoad adds them
          // in its walk over the whole tree.
          if (importing_icons) 

          {
            if (bi.displayCharSheet()) 
              bi.addSheetPanel();
          }
        }
        bi = null;
      }
    }
    // On cancel the buffer pushed at the start is not popped before the exception.
    if (!loadPM.isCanceled ()) 

    {
      loadPM.close ();
      if (!xml.isValid()) 

        throw new ParseException (xml.getErrorString());

      xml.popXMLBuffer();
    } 

    else
      throw new Exception ("Load cancelled");

  }
	
	/**
	 * This walks nodes in getNextNode order from rbi up to, but not including, endNode. Players,
	 * parties and party members are never written.
	 */
	public void writeTree(XMLUtil xml, BaseIcon rbi, BaseIcon endNode) throws IOException {
		BaseIcon bi = rbi;
		while (bi != null && bi != endNode) {
			if (bi.isPlayer() || bi.isParty() || bi.isPartyMember()) {
				bi = (BaseIcon) bi.getNextNode();
				continue;
			}
			// The campaign node is made immutable only while it writes itself, then made mutable
			// again.
			if (bi.isCampaign()) {
				bi.setMutable(false);
			}
			bi.writeXML(xml);
			if (bi.isCampaign()) {
				bi.setMutable(true);
			}
			bi = (BaseIcon) bi.getNextNode();
		}
		// Targeting links are written in a second pass, after every node has been written.
		for (bi = rbi; bi != null && bi != endNode; bi = (BaseIcon) bi.getNextNode()) {
			if (bi.isMap()) {
				for (BaseIcon tbi : bi.getParentMap().getIcons()) {
					BaseIcon[] targets = tbi.getTargets();
					if (targets != null && targets.length > 0) {
						xml.startBlock("target-info");
						xml.addTag("targeter", tbi.getId());
						xml.startBlock("targets");
						for (BaseIcon obi : targets)
							xml.addTag("target", obi.getId());
						xml.finishBlock();
						xml.finishBlock();
					}
				}
			}
		}
		// Encounter NPCs are added only for a normal save, not an export. Each entry of the NPC
		// list is an array whose first element is the icon id. Ids not found in the tree are
		// skipped. An NPC used by several encounters is written once per use.
		if (!exportingCampaign) {
			ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
			for (bi = rbi; bi != null && bi != endNode; bi = (BaseIcon) bi.getNextNode()) {
				if (bi.isMap()) {
					for (BaseIcon tbi : bi.getParentMap().getIcons()) { 
						if (tbi.isEncounter()) {
							Object[] o = ((EncounterIcon) tbi).getNpcList();
							for (int i = 0; i < o.length; i++) {
								Object[] oo = (Object[]) o[i];
								BaseIcon ttbi = findIconInTree((Long) oo[0]);
								if (ttbi != null)
									al.add(ttbi);
							}
						}
					}
				}
			}
			if (al.size() > 0) {
				xml.startBlock("encounter-npcs");
				for (BaseIcon bbi : al)
					bbi.writeXML(xml);
				xml.finishBlock();
			}
		}
	}

	/**
	 * When failed is true, modified ends up false; a successful load leaves it true. The
	 * "reallyLoading" and "importRoot" properties set by prepForImport are cleared here.
	 */
	private void campaignEnd(boolean failed) {

		if (loadPM != null) {
			loadPM.close();
			loadPM = null;
		}

		Mapper.csp.setConvertTag(null);
		Mapper.fixScriptsCSP();
		FileUtil.clearLocateDirs();
		System.clearProperty("reallyLoading");
		mapper.resetStatus();
		System.setProperty("importRoot", "");
        ignoreAllMissingFiles = false;
        setModified(!failed);
        saveConfig();
        startAutoSave();

        if (Mapper.config.useBonjour())
        	((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
	}

	/**
	 * Autosave is stopped before the data is cleared, so no save runs against a half-empty
	 * campaign.
	 */
	private void prepForImport(File f) {

		stopAutoSave();

		String tfn = f.getName();
		// Only an extension of up to three characters is stripped. For "game.kwc", 8 - 4 = 4, so
		// fileName is "game" and content goes under "/Imported/game".
		if ((tfn.length() - tfn.lastIndexOf('.')) <= 4)
            fileName = tfn.substring(0, tfn.lastIndexOf('.'));
		else
			fileName = null;

        if (fileName != null)
        	System.setProperty("importRoot", "/Imported/" + fileName);
        else
        	System.setProperty("importRoot", "");

		clearAllData();
    	urlRoot = null;
    	movieRoot = null;
    	docRoot = null;
    	soundRoot = null;
    	imageRoot = null;
    	itemRoot = null;
    	npcRoot = null;
    	charRoot = null;
    	mapRoot = null;
    	adventureRoot = null;
		loadedMapList = null;
		System.setProperty("reallyLoading", "true");
		
        setStatusText(Mapper.res.getString("importCamp2") + f.getName() + "...");
	}

	private void importCampaignXML(File f) throws ZipException, IOException {

		prepForImport(f);

        ZipFile zf = new ZipFile(f);
        // This depends on the "importRoot" property that prepForImport has just set, so
        // prepForImport must run first.
        File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
        StringBuilder sb = new StringBuilder();
        Enumeration e = zf.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            if (entry.isDirectory())
                continue;
            String pathname = entry.getName();
            InputStream in = zf.getInputStream(entry);

            // The campaign data entry is gathered in memory for parsing instead of being written
            // to disk.
            if (pathname.equals("export_data")) {
                sb.append(new String(in.readAllBytes()));
            } else {
            	File outFile = new File(outdir, pathname);
            	// Entries whose path resolves outside the import directory are skipped, not
            	// written.
            	if (!isInsideDir(outdir, outFile))
            		continue;

            	Date archiveTime = new Date(entry.getTime());

            	File parent = new File(outFile.getParent());

            	if (parent != null && !parent.exists()) {
                	parent.mkdirs();
            	}
            	FileOutputStream out = null;
            	int rd;
            	byte[] buf = new byte[4196];
            	// If the stream cannot be opened at the entry's full path, the file is retried by
            	// its bare name directly under the import directory. If that also fails, the error
            	// is logged and the entry is dropped.
            	try {
                	out = new FileOutputStream(outFile);
            	} catch (IOException ex) {
            		// try filename without any directory info
            		outFile = new File(outdir, outFile.getName());
            		try {
            			out = new FileOutputStream(outFile);
            		} catch (IOException exx) {
            			Mapper.updateDebug(exx);
            		}
            	}
            	if (out != null) {
            		while ((rd = in.read(buf)) != -1)
                    	out.write(buf, 0, rd);
                	out.close();
                	// This keeps the archive's timestamp on the extracted file.
                	outFile.setLastModified(archiveTime.getTime());
            	}
            }
        }

      	zf.close();

    	// parse the exported campaign data
        BaseIcon rbi = new BaseIcon("root", false);
        if (sb.length() > 0) {
        	XMLReadUtil xml = new XMLReadUtil(sb.toString());
        	String token;
            while ((token = xml.nextToken()) != null) {
                if (token.equals("raltaRen-Werks-Campaign")) {
                    try {
                        readTree(rbi, false, xml);
                    } catch (Exception ex) {
                    	// A cancelled load is not reported to the user. Any other failure is
                    	// shown, and parsing goes on with the next token.
                    	if (!"Load cancelled".equals(ex.getMessage())) {
                    		if (Mapper.vdebug)
                        		Mapper.updateDebug(ex);
                        	mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
                    	}
                    }
                    // The progress monitor is closed after each campaign block, whether reading
                    // succeeded or not.
                    if (loadPM != null) {
                    	loadPM.close();
                    	loadPM = null;
                    }
                } else
                	xml.tokenSkip();
            }
            if (!xml.isValid())
                mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);

            // The import counts as a modification, so the user is prompted to save it.
            campaignEnd(false);

            SendMsg.clearAll();
            final BaseIcon frbi = rbi;
            // The runnables below are queued on the one event queue and run in this order: tree
            // root, tree model, round panel, scripts, maps, then the final status and input
            // re-enable.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	tm.setRoot(frbi);
                	try {
		            	createRoots();
		            	buildPartyNode();
                	} catch (Exception e) {
		            	newCampaign(Mapper.res.getString("campaign"));
                	}
                }
            });
        	if (Mapper.config.calendarEnabled()) {
            	if (mapper.calIcon == null)
            		mapper.calIcon = new NewCalIcon2();
            	mapper.addCalIcon();
        	} else
        		if (!Mapper.config.calendarEnabled())
            		mapper.removeCalIcon();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	cTree.setModel(tm);
                }
            });
        	SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	if (Mapper.roundPanel != null) {
                		roundToggle.setSelected(true);
                		if (Mapper.config.useBigRP())
                			mapper.addRoundPanel();
                	}
                }
            });
        	EventQueue.invokeLater(new Runnable() {
        		public void run() {
        			startScripts();
        		}
        });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	initialLoadMaps();
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	mapper.resetStatus();
                	startAutoSave();
                	Mapper.iconOverlay.initIcons();
                	if (map != null)
                		cTree.scrollPathToVisible(new TreePath(map.getMapIcon().getPath()));
                	mapper.enableInput();
                	setStatusText("Game On!");
                }
            });
            campaignImported = true;
        } else {
        	campaignEnd(false);
            SendMsg.clearAll();
	        newCampaign(Mapper.res.getString("campaign"));
        }
	}

	/**
	 * Both paths are made canonical first, so ".." parts and links are resolved before comparing.
	 * The prefix gets a trailing separator so that "/c/game2" is not taken as inside "/c/game";
	 * the directory itself is not counted as inside it.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

    /**
     * Each early return after the prompts restarts the autosave stopped here.
     */
    public void importCampaign() {
    	stopAutoSave();
		// In Demo2 mode the unsaved-changes and locked-sheet prompts are skipped.
		if (campaign != null && !Mapper.isDemo2()) {
			if (modified) {
				int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("cmodMsg") , Mapper.res.getString("cmodT"), JOptionPane.YES_NO_OPTION);
				if (r != JOptionPane.YES_OPTION) {
					startAutoSave();
					return;
				}
			}
			boolean ask_about_edit = false;
			// A single locked character sheet is enough to ask before it is discarded.
			for (BaseIcon bi : iconTable.values()) {
				if (bi.csIsLocked()) {
					ask_about_edit = true;
					break;
				}
			}
			if (ask_about_edit) {
				int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("csed") + Mapper.res.getString("lMsg") , Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
				if (r != JOptionPane.YES_OPTION) {
					startAutoSave();
					return;
				}
			}
		}
        File f;
        if (!Mapper.isMacUI) {
    		JFileChooser chooser = new JFileChooser();
    		ExampleFileFilter filter = new ExampleFileFilter(new String[]{"kwc"}, Mapper.res.getString("kwc"));
    		chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
    		chooser.setDialogTitle(Mapper.res.getString("importCamp1"));
    		if (exportDir != null && exportDir.exists() && exportDir.isDirectory())
    			chooser.setCurrentDirectory(exportDir);
    		else
    			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
    		int rc = chooser.showOpenDialog(Mapper.getFrame());
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo3()) {
            	startAutoSave();
            	return;
            }
            f = chooser.getSelectedFile();
        } else
        	f = FileUtil.macChooseFile(Mapper.res.getString("importCamp1"), exportDir, null, true, new String[] { ".kwc" }, false, true);
        if (f == null) {
        	startAutoSave();
        	return;
        }
        
        if (f.exists() && !f.isDirectory() && f.canRead()) {
        	// The chosen folder is remembered and stored in the config as the start folder for the
        	// next import.
        	exportDir = f.getParentFile();
       		Mapper.config.setLastExportDir(exportDir.getAbsolutePath());
       		
       		try {
           		importCampaignXML(f);
       		} catch (Exception ex) {
       			// A failed import is not marked modified, and it leaves an empty campaign with
       			// input enabled.
       			Mapper.updateDebug(ex);
                campaignEnd(true);
       			mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
        		newCampaign(Mapper.res.getString("campaign"));
        		mapper.enableInput();
       		}
            return;
        } else {
        	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("readErr1"));
        	startAutoSave();
        }
    }

    /**
     * This mirrors the exporting state in a system property that other code can read.
     */
    private void setExporting(boolean b) {
    	System.setProperty("Exporting", Boolean.valueOf(b).toString());
    }

    public void exportCampaign() {
        String fn = loadSaveDialog(false, true);

        if (fn != null && !Mapper.isDemo2()) {
            File f = new File(fn);
            // The overwrite question is asked only outside the Mac UI.
            if (f.exists() && !Mapper.isMacUI) {
            	int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"), Mapper.res.getString("owMsg2"), JOptionPane.YES_NO_OPTION);
            	if (r != JOptionPane.YES_OPTION)
            		return;
        	}
        	stopAutoSave();
            setStatusText(Mapper.res.getString("exportCamp1") + f.getName() + "...");
        	// This flag makes writeTree leave out the encounter NPC block during an export.
        	exportingCampaign = true;
    		setExporting(true);
            try {
            	// Campaign data goes into an archive entry named "export_data"; importCampaignXML
            	// reads that same name back.
            	XMLUtil xml = new XMLUtil(f.getAbsolutePath(), XMLUtil.ZipFile);
            	xml.addEntry("export_data");
            	xml.startBlock("raltaRen-Werks-Campaign");
            	xml.addTag("def-name", Mapper.config.getDef());
            	if (mapper.calIcon != null)
            		mapper.calIcon.writeXML(xml);
            	// The tag holds the path as it will be in the export, and the file itself is added
            	// to the archive.
            	xml.addTag("greeting-image", FileUtil.fixForExport(greetingImage));
            	xml.addFile(greetingImage);
                xml.addTag("greeting-sound", FileUtil.fixForExport(greetingSound));
                xml.addFile(greetingSound);
                xml.addTag("greeting-msg", greetingMsg);
            	// The tree is locked for the whole walk, so its nodes cannot change between the
            	// node pass and the target pass.
            	synchronized (tm) {
            		BaseIcon bi = (BaseIcon) tm.getRoot();
            		while (bi != null) {
            			// Unlike writeTree, the tree root itself is skipped here.
            			if (bi == tm.getRoot() || bi.isPlayer() || bi.isParty() || bi.isPartyMember()) {
                			bi = (BaseIcon) bi.getNextNode();
            				continue;
            			}
            			if (bi.isCampaign()) {
        					bi.setMutable(false);
        				}
        				bi.writeXML(xml);
        				if (bi.isCampaign()) {
        					bi.setMutable(true);
        				}
            			bi = (BaseIcon) bi.getNextNode();
            		}
            		for (bi = (BaseIcon) tm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            			if (bi.isMap()) {
            				for (BaseIcon tbi : bi.getParentMap().getIcons()) { 
            					BaseIcon[] targets = tbi.getTargets();
            					if (targets != null && targets.length > 0) {
            						xml.startBlock("target-info");
            						xml.addTag("targeter", tbi.getId());
            						xml.startBlock("targets");
            						for (BaseIcon obi : targets)
            							xml.addTag("target", obi.getId());
            						xml.finishBlock();
            						xml.finishBlock();
            					}
            				}
            			}
            		}
            	}
            	if (Mapper.roundPanel != null)
            		Mapper.roundPanel.writeXML(xml);
            	
            	Object[] dmNotes = dmNoteText.getNotes();
            	if (dmNotes != null && dmNotes.length > 0) {
            		xml.startBlock("dm-notes");
            		for (Object oo : dmNotes) {
            			Object[] notes = (Object[]) oo;
            			String title = (String) notes[0];
            			String text = (String) notes[1];
            			// A note is written only when its title or text is non-empty. Element 0 is
            			// the title and element 1 the text.
            			if ((title != null && title.length() > 0) || (text != null && text.length() > 0)) {
            				xml.startBlock("note");
            				xml.addTag("title", CSParser.procData(title, false));
            				xml.addTag("text", CSParser.procData(text, true));
            				xml.finishBlock();
            			}
            		}
            		xml.finishBlock();
            	}
            	xml.addTag("notes", noteText.getText());
            	if (mapList.size() > 0) {
            		xml.startBlock("loaded-maps");
            		// Iterating over an array copy keeps the synchronized list from being changed
            		// during the loop.
            		MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
            		for (MapDisplay md : maps) {
            			xml.startBlock("loaded-map");
            			xml.addTag("map-id", md.getMapIcon().getId());
            			// Exactly the map on display is flagged as current.
            			xml.addTag("current", (map == md));
            			if (md.getFrame() != null)
            				xml.addTag("bounds", md.getFrame().getBounds());
            			xml.finishBlock();
            		}
            		xml.finishBlock();
            	}
            	if (Mapper.config.saveChat()) {
            		Object[] o = (Object[]) Mapper.chatPanel.getChatHistory();
            		if (o != null && o.length > 0) {
            			xml.startBlock("chat-history");
            			for (Object oo : o)
            				((ChatText) oo).writeXML(xml);
            			xml.finishBlock();
            		}
            		ChatText[] l = Mapper.chatPanel.getClientChatHistory();
            		if (l != null && l.length > 0) {
            			xml.startBlock("client-chat-history");
            			for (ChatText ct : l)
            				ct.writeXML(xml);
            			xml.finishBlock();
            		}
            	}
            	if (scriptList != null && scriptList.size() > 0) {
            		xml.startBlock("scripts");
            		for (ScriptObj so : scriptList)
            			so.writeXML(xml);
            		xml.finishBlock();
            	}
            	xml.finishBlock();
            	xml.closeEntry();
            	xml.writeFiles();
            	xml.finish();
            } catch (FileNotFoundException e) {
            	Mapper.updateDebug(e);
            	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("fnf") + e);
            } catch (IOException e) {
            	Mapper.updateDebug(e);
            	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("io") + e);
            } catch (Exception e) {
    			Mapper.updateDebug(e);
            	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("unknown") + e);
            }

        	// These resets run after every outcome, because all exceptions are caught above.
        	exportingCampaign = false;
        	setExporting(false);
        	mapper.resetStatus();
        	startAutoSave();
            FileUtil.clearRemapList();
            setStatusText(Mapper.res.getString("exportCamp2") + f.getName() + ".");
        }
    }
    
	private void removeRecentItems() {
		for (Component c : fileMenu.getPopupMenu().getComponents()) {
			// Every item this class adds is tagged with "recentItem", so a rebuild removes only
			// those. getComponents returns a copy, so removing inside the loop is allowed.
			if (c instanceof JComponent && ((JComponent) c).getClientProperty("recentItem") != null)
				fileMenu.remove(c);
		}
	}    
	
	private void buildRecentMenu() {
        
		removeRecentItems();

        if (Mapper.config.recentFiles().size() > 0 && !Mapper.isDemo2()) {
        	ArrayList<String> al = new ArrayList<String>();
        	// An array copy is iterated because entries are removed from the config list during
        	// the loop.
        	String[] recentFiles = Mapper.config.recentFiles().toArray(new String[0]);
        	for (String n : recentFiles) {
        		File f = new File(n);
            	// Missing files and repeated paths are dropped from the stored recent list as well
            	// as the menu.
            	if (!f.exists() || al.contains(n)) {
            		Mapper.config.recentFiles().remove(n);
            	} else {
            		final String fn = n;
            		JMenuItem mi;
            		mi = fileMenu.add(new JMenuItem(f.getName(), ImageCache.getIcon("OpenCampaignMenu",
							"open.gif")));
            		mi.putClientProperty("recentItem", mi);
            		mi.addActionListener(new ActionListener() {
            			public void actionPerformed(ActionEvent e) {
            				new CampaignLoader(fn, false).execute();
            			}
            		});
            		al.add(n);
            	}
        	}
        }
        if (!Mapper.isMac) {
        	MyMenuSeparator sep = new MyMenuSeparator();
			// The separator and Exit item are tagged as well, so each rebuild replaces them
			// instead of adding another pair.
			sep.putClientProperty("recentItem", sep);
            fileMenu.add(sep);
        	JMenuItem mi = fileMenu.add(new JMenuItem(Mapper.res.getString("exitMenu")));
        	mi.putClientProperty("recentItem", mi);
            // The final true makes the shortcut fire on key release.
            mi.setAccelerator(KeyStroke.getKeyStroke(
                     KeyEvent.VK_Q, Toolkit. getDefaultToolkit().getMenuShortcutKeyMask(),
                     true));
            mi.setMnemonic('x');
            mi.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
                    if (map != null)
                    	map.setCursor(Cursor.getDefaultCursor());
            		mapper.disableInput();
                	fileExit_actionPerformed(null);
                	mapper.enableInput();
            	}
            });
        }
	}
	
	/**
	 * Only the undo handler registered for this menu bar is dropped.
	 */
	public void removeMenuBar(JMenuBar m) {
			undoMenuTable.remove(m);
	}
	
	/**
	 * Builds a complete menu bar each time it is called. Items whose state other code updates are
	 * kept in fields, and the edit menu's Undo is recorded per bar in undoMenuTable.
	 */
	public JMenuBar createMenuBar() {
		JMenuBar menuBar = null;
		JMenuItem mi;
		MapBackground mbg = null;
		JMenu menu;
		menuBar = new JMenuBar();
		// With no map yet, mbg stays null, and map options is created disabled.
		if (map != null) {
			mbg = map.getMap();
		}
		fileMenu = menuBar.add(new JMenu(Mapper.res.getString("fileMenu")));
		fileMenu.setMnemonic('F');
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("ncMenu")));
		// The final true binds the shortcut to key release rather than key press. The other
		// accelerators here use the same setting.
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.setMnemonic('N');
		mi.setEnabled(!Mapper.isDemo2());
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				// A mouse click sets BUTTON1_MASK and always starts a new campaign. The keyboard
				// shortcut does so only when no character sheet is being edited.
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ||
						!editingCharSheet()) {
					newCampaignAction();
				}
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("ocMenu"),ImageCache.getIcon("OpenCampaignMenu","open.gif")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.setMnemonic('O');
		mi.setEnabled(!Mapper.isDemo2());
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				if (!Mapper.isDemo()) {
					if (map != null) {
						map.setCursor(Cursor.getDefaultCursor());
					}
					new CampaignLoader().execute();
				}
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("odcMenu"),ImageCache.getIcon("OpenCampaignMenu","open.gif")));
		mi.setMnemonic('D');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				selectDemoCampaign();
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("icMenu"),ImageCache.getIcon("ImportCampaignMenu","open.gif")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						// Input stays disabled while the import runs on the worker thread. The
						// same pattern is used for the other import and export items.
						mapper.disableInput();
						importCampaign();
						mapper.enableInput();
						return null;
					}
				}.execute();
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("lccMenu"),ImageCache.getIcon("ImportCampaignMenu","open.gif")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						mapper.disableInput();
						importCampaignPCs();
						mapper.enableInput();
						return null;
					}
				}.execute();
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("lcnMenu"),ImageCache.getIcon("ImportCampaignMenu","open.gif")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						mapper.disableInput();
						importCampaignNotes();
						mapper.enableInput();
						return null;
					}
				}.execute();
			}
		});
		fileMenu.add(new MyMenuSeparator());
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveMsg"),ImageCache.getIcon("SaveCampaignMenu","save.gif")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.setMnemonic('S');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				saveCampaignAction(true);
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveAsMsg"),ImageCache.getIcon("SaveCampaignAsMenu","save.gif")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()|KeyEvent.SHIFT_MASK, true));
		mi.setMnemonic('A');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Save As is ignored while a text component has focus. This applies to both the
				// shortcut and a menu click.
				Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (!(c instanceof JTextComponent)) {
					saveCampaignAsAction();
				}
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("ecMenu"),ImageCache.getIcon("ExportCampaignMenu","save.gif")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						mapper.disableInput();
						exportCampaign();
						mapper.enableInput();
						return null;
					}
				}.execute();
			}
		});
		fileMenu.add(new MyMenuSeparator());
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("icdMenu"),ImageCache.getIcon("ImportDiceMenu","open.gif")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importDice();
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("ecdMenu"),ImageCache.getIcon("ExportDiceMenu","save.gif")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportDice();
			}
		});
		fileMenu.add(new MyMenuSeparator());
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveChatHist"),ImageCache.getIcon("SaveChatHistoryTextMenu","save.gif")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Mapper.chatPanel.saveText();
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveChatHistHTML"),ImageCache.getIcon("SaveChatHistoryHtmlMenu","save.gif")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Mapper.chatPanel.saveHTML(false);
			}
		});
		mi = fileMenu.add(new JMenuItem(Mapper.res.getString("saveClientHTML"),ImageCache.getIcon("SaveClientChatHistoryHtmlMenu","save.gif")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Mapper.chatPanel.saveHTML(true);
			}
		});
		fileMenu.add(new MyMenuSeparator());
		mi = fileMenu.add(new JMenuItem("New character sheet..."));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CharSheetPanel csp = new CharSheetPanel();
				// A sheet is added as a map panel only if CharSheetPanel reports it valid.
				if (csp.isSheetValid()) {
					addMapPanel(csp.getFileName(),null,csp,csp.getFullFileName());
				}
			}
		});
		mi = fileMenu.add(new JMenuItem("Open character sheet..."));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File f;
				// Non-Mac UIs use a Swing chooser limited to XML and opened in the content
				// directory. The Mac path uses FileUtil. Either path can yield no file, so the
				// null check below covers both.
				if (!Mapper.isMacUI) {
					JFileChooser chooser = new JFileChooser();
					ExampleFileFilter filter = new ExampleFileFilter(new String[]{"xml"}, "XML files");
					chooser.addChoosableFileFilter(filter);
					chooser.setFileFilter(filter);
					chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
					chooser.setDialogTitle("Load local character sheet");
					int retval = chooser.showDialog(Mapper.getFrame(),Mapper.res.getString("openMsg"));
					if (retval != JFileChooser.APPROVE_OPTION) {
						return;
					}
					f = chooser.getSelectedFile();
				} else {
					f = FileUtil.macChooseFile("Load local character sheet",null,true,new String[]{".xml"},false,false);
				}
				if (f == null) {
					return;
				}
				CharSheetPanel csp = new CharSheetPanel(f);
				if (csp.isSheetValid()) {
					addMapPanel(csp.getFileName(),null,csp,csp.getFullFileName());
				}
			}
		});
		fileMenu.add(new MyMenuSeparator());
		buildRecentMenu();
		menu = menuBar.add(new JMenu(Mapper.res.getString("editMenu")));
		menu.setMnemonic('E');
		// Each menu bar gets its own Undo bound to its edit menu. The first one built also becomes
		// the global Mapper.undo, and later bars never replace it.
		Undo undo = new Undo(menu);
		undoMenuTable.put(menuBar,undo);
		if (Mapper.undo == null) {
			Mapper.undo = undo;
		}
		mi = menu.add(new JMenuItem(Mapper.res.getString("avMenu")));
		mi.setMnemonic('A');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new AvatarDialog(TopLevel.this).showDialog();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("baMenu")));
		mi.setMnemonic('M');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editBlockedAddresses();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("cmMenu")));
		mi.setMnemonic('M');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Mapper.getInstance().editMacros();
				saveConfig();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("cdMenu")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editDice();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("dnMenu")));
		dmNotesItem = mi;
		mi.setMnemonic('D');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				noteActions(0);
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("efxMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editEffects();
			}
		});
		menu.add(mi = new JMenuItem(Mapper.res.getString("gcMenu")));
		mi.setMnemonic('G');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				greetingAction(true);
			}
		});
		menu.add(mi = new JMenuItem(Mapper.res.getString("ggMenu")));
		mi.setMnemonic('G');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				greetingAction(false);
			}
		});
		if (!Mapper.isMac) {
			// This debug item exists only off Mac and only when the raltaRen.editor system property
			// is set.
			if (System.getProperty("raltaRen.editor",null) != null) {
				menu.add(mi = new JMenuItem(Mapper.res.getString("joMenu")));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Mapper.editDebug();
					}
				});
			}
		}
		mi = mapItem = menu.add(new JMenuItem(Mapper.res.getString("moMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setGridAction(null);
			}
		});
		if (mbg == null) {
			mi.setEnabled(false);
		}
		menu.add(new MyMenuSeparator());
		mi = menu.add(new JMenuItem(Mapper.res.getString("fMenu")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any pickup, targeting, banding or measuring in progress on the map is ended
				// before focus moves to the filter field. This assumes measureToggle is set
				// whenever map is non-null.
				if (map != null)
				{
					map.abortPickup();
					map.abortTargeting();
					map.cleanupAfterBanding();
					if (measureToggle.isSelected()) {
						measureToggle.setSelected(false);
						map.finishMeasuring();
					}
				}
				toggleTreeExpand(null,1);
				filterField.requestFocus();
			}
		});
		// Preferences gets its own item and shortcut only when not on a Mac.
		if (!Mapper.isMac) {
			menu.add(new MyMenuSeparator());
			mi = menu.add(new JMenuItem(Mapper.res.getString("pMenu")));
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
			mi.addActionListener(new ActionListener() {
				@Override
			  public void actionPerformed(ActionEvent e) {
					prefsAction();				
				}
			});
		}
		menu = menuBar.add(new JMenu(Mapper.res.getString("vMenu")));
		menu.setMnemonic('V');
		chatHistItem = mi = menu.add(new JMenuItem(Mapper.res.getString("chMenu")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.setMnemonic('C');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Mapper.chatPanel.showHistory();
			}
		});
		// Chat history is disabled while the chat is docked.
		mi.setEnabled(!Mapper.config.chatDocked());
		mi = menu.add(new JMenuItem(Mapper.res.getString("cnMenu")));
		clientNotesItem = mi;
		mi.setMnemonic('N');
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				noteActions(1);
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("dMenu")));
		mi.setMnemonic('D');
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (Mapper.dddebug) {
					System.out.println("1.");
				}
				if (map != null) {
					map.setCursor(Cursor.getDefaultCursor());
				}
				// Text fields and tables keep the keystroke for themselves
				Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (c == null || !(c instanceof JTextComponent || c instanceof JTable)) {
					if (Mapper.dddebug) {
						System.out.println("2.");
					}
					Descriptions.showDescDialog(Mapper.getFrame());
				}
				if (Mapper.dddebug) {
					System.out.println("3.");
				}
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("hfMenu")));
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				htmlHelp();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("msgMenu")));
		viewMsgsItem = mi;
		mi.setMnemonic('M');
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				noteActions(2);
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("opmvMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A PlayerMapDialog is created on first use and again once closed (closing disposes
				// it and drops its listeners); an open one is brought to the front.
				if (playerMapDialog == null || !playerMapDialog.isDisplayable()) {
					playerMapDialog = new PlayerMapDialog();
				}
				playerMapDialog.setVisible(true);
				playerMapDialog.toFront();
			}
		});
		menu.add(mi = new JMenuItem(Mapper.res.getString("ssnMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSoundFileNames();
			}
		});
		menu.add(new MyMenuSeparator());
		mi = menu.add(new JMenuItem(Mapper.res.getString("joMenu")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Mapper.viewJavaOutput();
			}
		});
		menu = menuBar.add(new JMenu(Mapper.res.getString("actMenu")));
		menu.setMnemonic('A');
		mi = menu.add(new JMenuItem(Mapper.res.getString("agrtMenu")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Elapsed time since gameStart, split with strict ">" tests. For example,
				// 3,725,500 ms gives 1 hour (125,500 left), 2 minutes (5,500 left) and 5 seconds.
				// Leftover milliseconds are dropped, and a value exactly equal to a unit stays in
				// the next smaller unit.
				long l = System.currentTimeMillis() - gameStart.getTime();
				int days = 0;
				int hours = 0;
				int minutes = 0;
				int seconds = 0;
				if (l > 86400000L) {
					days = (int) (l / 86400000L);
					l -= days * 86400000L;
				}
				if (l > 3600000L) {
					hours = (int) (l / 3600000L);
					l -= (long) (hours * 3600000);
				}
				if (l > 60000L) {
					minutes = (int) (l / 60000L);
					l -= (long) (minutes * 60000);
				}
				if (l > 1000L) {
					seconds = (int) (l / 1000L);
				}
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setSpecial(true);
				// Zero days, hours or minutes are left out of the text, but seconds always appear,
				// so the sample above reads "1 hour, 2 minutes and 5 seconds".
				String day_str = days > 0 ? days + " day" + (days != 1 ? "s, " : ", ") : "";
				String hour_str = hours > 0 ? hours + " hour" + (hours != 1 ? "s, " : ", ") : "";
				String min_str = minutes > 0 ? minutes + " minute" + (minutes != 1 ? "s " : " ") : "";
				String sec_str = seconds + " second" + (seconds != 1 ? "s " : " ");
				msg.setMasterMsg("==== <b><i>" + Mapper.res.getString("gsrt") + day_str + hour_str + min_str + "and " + sec_str + "</i></b>====");
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("bcMenu")));
		mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Combat starts only when no round panel exists, so repeating the shortcut does
				// nothing during combat.
				if (Mapper.roundPanel == null) {
					startCombat();
				}
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("smtaMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessageToAllAction();
			}
		});
		mi = menu.add(new JMenuItem(Mapper.res.getString("sitaMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendImage();
			}
		});
		menu.add(new MyMenuSeparator());
		mi = menu.add(new JMenuItem(Mapper.res.getString("smMenu")));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// ScriptManager is created on first use. If its library classes are missing,
				// NoClassDefFoundError is caught, a message is shown and Mapper.sm stays null, so
				// the next click tries again. An existing manager is reset before being shown.
				if (Mapper.sm == null) {
					try {
						Mapper.sm = new ScriptManager(Mapper.getFrame());
					} catch (NoClassDefFoundError ex) {
						JOptionPane.showMessageDialog(Mapper.getFrame(),"Scripting library missing -- scripting disabled");
						return;
					}
				} else {
					Mapper.sm.reset();
				}
				Mapper.sm.setVisible(true);
			}
		});
		menu.add(new MyMenuSeparator());
		// This UIManager change is global. It must come before the check box item is created for
		// that item to use the check icon.
		if (Mapper.isMacUI) {
			UIManager.put("RadioButtonMenuItem.checkIcon",UIManager.get("CheckBoxMenuItem.checkIcon"));
		}
		menu.add(mi = new JCheckBoxMenuItem(Mapper.res.getString("smoMenu")));
		showOrderItem = mi;
		mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				Mapper.config.setShowOrder(cb.isSelected());
				saveConfig();
				if (map != null) {
					map.displayMarchingOrder();
				}
			}
		});
		// The initial state is set after the listener is added. setSelected does not fire an
		// ActionEvent, so building the menu neither saves config nor redraws the marching order.
		mi.setSelected(Mapper.config.showOrder());
		// The plugin menu is added only when plugins exist, and always before the help menu.
		if (mapper.hasMenuPlugins()) {
			JMenu pluginMenu = menuBar.add(new JMenu(Mapper.res.getString("piMenu")));
			pluginMenu.setMnemonic('P');
			mapper.setupMenuPlugins(pluginMenu);
		}
		mapper.buildHelpMenu(menuBar);
		return menuBar;
	}
	
	/**
	 * Builds the toolbar's customization menu. Each checkbox stores its flag, saves the config,
	 * then adds or removes exactly one toolbar button.
	 */
	private JPopupMenu createToolbarMenu() {
		JPopupMenu 	menu	= null;
		JMenuItem	item;
		
		menu = new JPopupMenu();
		
		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("openPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				// The flag is written before the index is computed. The index only reads flags of
				// earlier buttons, so this button's own flag never shifts its position.
				Mapper.config.setShowOpenCampaign(cb.isSelected());
				saveConfig();
				if (Mapper.config.showOpenCampaign()) {
					toolBar.add(openCampaignButton, 0);
				}else {
					toolBar.remove(openCampaignButton);
				}
				// Adding or removing on a showing toolbar does not re-layout it, so without these
				// calls the change stays invisible until some later layout pass.
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		// Setting the state here fires no ActionEvent, so initializing the checkbox neither saves
		// the config nor touches the toolbar.
		item.setSelected(Mapper.config.showOpenCampaign());
		
		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("savePMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowSaveCampaign(cb.isSelected());
				saveConfig();
				if (Mapper.config.showSaveCampaign()) {
					// The insertion index is the number of visible buttons that precede this one
					// in a fixed order: open, save, browse, pubGame, broadcast, away, noClients,
					// one fixed entry, chatAs, threat, confirm, zoom, measure. Every handler must
					// count the same predecessors, or re-shown buttons land out of order.
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					
					toolBar.add(saveCampaignButton, idx);
				}else {
					toolBar.remove(saveCampaignButton);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showSaveCampaign());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("bPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowBrowse(cb.isSelected());
				saveConfig();
				if (Mapper.config.showBrowse()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					
					toolBar.add(browseToggle, idx);
				}else {
					toolBar.remove(browseToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showBrowse());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("pgPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowPubGame(cb.isSelected());
				saveConfig();
				if (Mapper.config.showPubGame()) {
					// Example: open and browse shown, save hidden gives idx 2, so pubGame goes
					// directly after browse.
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					
					toolBar.add(pubGameToggle, idx);
				}else {
					toolBar.remove(pubGameToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showPubGame());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("brPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowBroadcast(cb.isSelected());
				saveConfig();
				if (Mapper.config.showBroadcast()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					
					toolBar.add(broadcastToggle, idx);
				}else {
					toolBar.remove(broadcastToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showBroadcast());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("afkPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowAway(cb.isSelected());
				saveConfig();
				if (Mapper.config.showAway()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;

					toolBar.add(awayToggle, idx);
				}else {
					toolBar.remove(awayToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showAway());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("nccPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowNoClients(cb.isSelected());
				saveConfig();
				if (Mapper.config.showNoClients()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					
					// The toggle is synced before it becomes visible. Selected means clients are
					// not allowed.
					noClientsToggle.setSelected(!Mapper.config.clientsAllowed());
					toolBar.add(noClientsToggle, idx);
				}else {
					toolBar.remove(noClientsToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showNoClients());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("caPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowChatAs(cb.isSelected());
				saveConfig();
				if (Mapper.config.showChatAs()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;

					idx++;	// one fixed toolbar entry precedes the following buttons
					toolBar.add(chatAsToggle, idx);
				}else {
					toolBar.remove(chatAsToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showChatAs());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("taPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowThreatButton(cb.isSelected());
				saveConfig();
				if (Mapper.config.showThreatButton()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					idx++;	// one fixed toolbar entry precedes the following buttons
					if (Mapper.config.showChatAs()) idx++;
					
					toolBar.add(threatToggle, idx);
				}else {
					toolBar.remove(threatToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showThreatButton());
		
		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("ccmPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowConfirm(cb.isSelected());
				saveConfig();
				if (Mapper.config.showConfirm()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					// This is the same fixed entry counted in the chat-as and threat handlers. It
					// is always counted, whatever the flags.
					idx++;
					if (Mapper.config.showChatAs()) idx++;
					if (Mapper.config.showThreatButton()) idx++;
					
					toolBar.add(confirmToggle, idx);
				}else {
					toolBar.remove(confirmToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showConfirm());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("zPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowZoom(cb.isSelected());
				saveConfig();
				if (Mapper.config.showZoom()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					idx++;
					if (Mapper.config.showChatAs()) idx++;
					if (Mapper.config.showThreatButton()) idx++;
					if (Mapper.config.showConfirm()) idx++;
					
					toolBar.add(zoomToggle, idx);
				}else {
					toolBar.remove(zoomToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showZoom());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("mPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowMeasure(cb.isSelected());
				saveConfig();
				if (Mapper.config.showMeasure()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					idx++;
					if (Mapper.config.showChatAs()) idx++;
					if (Mapper.config.showThreatButton()) idx++;
					if (Mapper.config.showConfirm()) idx++;
					if (Mapper.config.showZoom()) idx++;

					// Example: only open and zoom shown gives 1 (open) + 1 (fixed entry) + 1
					// (zoom) = 3.
					toolBar.add(measureToggle, idx);
				}else {
					toolBar.remove(measureToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showMeasure());
		
		// The invoker is set so the popup has the toolbar as its owner without being shown first.
		menu.setInvoker(toolBar);

		return menu;
	}
	
	/** Build a basic menu with move targets, party, xp and cut/delete/remove entries
		@return created menu
	*/
	private JPopupMenu createBasicMenu(KTree tree, BaseIcon fbi, boolean enable_cut) {
		JPopupMenu 	menu 	= null;
		JMenu		sub	= null,
					sub2	= null;
		JMenuItem	item;
		BaseIcon	bi;

		menu = new JPopupMenu();
		
		/** Adventures **/
		sub = (JMenu) menu.add(new JMenu(Mapper.res.getString("mtaPMenu")));
		// If adventureRoot is null, getNextNode throws, the exception is swallowed and bi stays
		// null. The loop then does nothing, and the adventures submenu is still added, empty.
		bi	= adventureRoot;
		try {
			bi = (BaseIcon) bi.getNextNode();
		}catch(NullPointerException ex) {}
		for(; bi != null; bi=(BaseIcon) bi.getNextNode()) {
			// Maps are grouped under the most recent adventure seen. Maps met before any adventure
			// are skipped because sub2 is still null.
			if (bi.isAdventure()) {
				sub2 = (JMenu) sub.add(new JMenu(bi.currentName()));
				
			}else if (bi.isMap()) {
				if (sub2 != null) {
					// The listener captures a final copy, because bi keeps moving as the loop
					// advances.
					final BaseIcon icon = bi;
					item = sub2.add(new JMenuItem(bi.currentName()));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							moveCharacterAction((MapIcon) icon, null);
						}
					});
				}
				
				
			}else if (bi.getType() == BaseIcon.T_Map && bi.isMutable() == false) {	// adventures done
				// The walk stops at the first immutable type-110 node, so nodes after it are never
				// listed as adventures.
				break;
				
			}
		}
		
		/** Maps **/
		bi	= mapRoot;
		try {
			bi = (BaseIcon) bi.getNextNode();
		}catch(NullPointerException ex) {}
		boolean do_menu = true;
		// The walk stops at the first non-map node after mapRoot. The submenu is created only once
		// a map is found, so no empty maps entry appears.
		for(; bi != null && bi.isMap(); bi=(BaseIcon) bi.getNextNode()) {
			if (do_menu) {
				sub = (JMenu) menu.add(new JMenu(Mapper.res.getString("mtmPMenu")));
				do_menu = false;
			}

			final BaseIcon icon = bi;
			item = sub.add(new JMenuItem(bi.currentName()));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					moveCharacterAction((MapIcon) icon, null);
				}
			});
		}

		// The party submenu is offered only for a given icon.
		if (fbi != null) {
			menu.add(new MyMenuSeparator());

			/** parties **/
			menu.add(sub = new JMenu(Mapper.res.getString("ptyPMenu")));
			
			// new party
			sub.add(item = new JMenuItem(Mapper.res.getString("nPMenu")));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A null result from newParty means no party was created, and nothing is
						// joined.
						String r = TopLevel.getInstance().newParty();
						if (r != null) 
							TopLevel.getInstance().joinParty(fbi, r);
						
					}
				});
	
			if (fbi.getParty() != null) {
				// leave party
				sub.add(item = new JMenuItem(Mapper.res.getString("rPMenu")));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Joining a null party takes the icon out of its current party.
						TopLevel.getInstance().joinParty(fbi, null);
							
					}
				});
			}
			//
			// build list of parties
			//
			buildPartyMenu(fbi, sub);
			
		}
		//
		// awards/xp
		//
		menu.add(new MyMenuSeparator());
		
		// Award XP is listed even when fbi is null, and awardXP receives fbi as passed.
		menu.add(item = new JMenuItem(Mapper.res.getString("axpPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				awardXP(fbi);
			}
		});

		// Reset is offered only when the icon already has XP.
		if (fbi != null && fbi.hasXP()) {
			menu.add(item = new JMenuItem(Mapper.res.getString("rxpPMenu")));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resetXP(fbi);
				}
			});
		}
		
		/** deleting **/
		
		menu.add(new MyMenuSeparator());
		
		menu.add(item = new JMenuItem(Mapper.res.getString("cPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cutAction(tree, null);
			}
		});
		// Cut stays in the menu but is disabled when enable_cut is false, so the item positions do
		// not change.
		item.setEnabled(enable_cut);
		
		menu.add(item = new JMenuItem(Mapper.res.getString("delPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAction(null, true);
			}
		});
		
		menu.add(new MyMenuSeparator());
		
		menu.add(item = new JMenuItem(Mapper.res.getString("remPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeAction(null);
			}
		});

		// The invoker is always cTree, whichever tree was passed in. The cut action still works on
		// the passed tree.
		menu.setInvoker(cTree);

		return menu;
	}

    /**
     * An immutable node gets only the new/import items, and only for a single selection; otherwise
     * this returns null. A mutable node with several items selected still gets the edit, move and
     * delete entries.
     */
    private JPopupMenu createAdventureMenu(KTree tree, final BaseIcon bi, boolean single)
    {
        JPopupMenu menu=null;
        JMenuItem item;
        menu=new JPopupMenu();
    	if (!bi.isMutable())
    	{
    		if (single)
    		{
    			menu.add(item=new JMenuItem(Mapper.res.getString("naPMenu")));
    	    	item.addActionListener(new ActionListener()
    	    	{
    	            @Override
					public void actionPerformed(ActionEvent e)
    	            {
    	            	newAdventureAction();
    	            }
    	        });
    			menu.add(item=new JMenuItem(Mapper.res.getString("nfPMenu")));
    	    	item.addActionListener(new ActionListener()
    	    	{
    	            @Override
					public void actionPerformed(ActionEvent e)
    	            {
    	            	newFolderAction(bi);
    	            }
    	        });
    			menu.add(item=new JMenuItem(Mapper.res.getString("iaPMenu")));
    	    	item.addActionListener(new ActionListener()
    	    	{
    	            @Override
					public void actionPerformed(ActionEvent e)
    	            {
    	            	mapper.disableInput();
					importAdventure(); 
    	            	mapper.enableInput();
    	            }
    	        });
    	
    	        menu.setInvoker(cTree);
    	        return menu;
    		}
    		return null;
    	}

		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("ndPMenu")));
			// Items blocked by the demo checks are still shown, just disabled.
			item.setEnabled(!Mapper.isDemo());
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	newDocAction(bi);
			        }
			   });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nfPMenu")));
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newFolderAction(bi);
	            }
	        });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("niPMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newImageAction(bi);	
	            }
	        });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nmPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
				newMapAction();
	            }
	        });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nmovPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newMovieAction(bi);
	            }
	        });
		}
		
        if (single)
        {
        	menu.add(new MyMenuSeparator());
        }

		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("imPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	mapper.disableInput();
				importMap(bi); 
	            	mapper.enableInput();
	            }
	        });
		}
		
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("xaPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	mapper.disableInput();
				exportItem(bi);
	            	mapper.enableInput();
	            }
	        });
		}
		
		// The edit entries are added for single and multiple selections alike.
		createPopupEditMenu(tree,bi,menu);
	        
        menu.add(new MyMenuSeparator());
        
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("renPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	renameAction(null);
			        }
			   });
		}

        createMovePopupMenu(tree,bi,menu);
        
        menu.add(new MyMenuSeparator());
        
        menu.add(item=new JMenuItem(Mapper.res.getString("delPMenu")));
        item.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
            	deleteAction(bi, true);
            }
        });

        menu.setInvoker(cTree);
        return menu;
    }
    /**
     * Always returns a menu, even when nothing was added to it (several items selected on an
     * immutable node).
     */
    private JPopupMenu createCampaignMenu(final BaseIcon bi, boolean single)
    {
        JPopupMenu menu=null;
        JMenuItem item;
        menu=new JPopupMenu();

        if (single)
        {
			menu.add(item=new JMenuItem(Mapper.res.getString("ecMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	// Export runs on a worker thread, so input is disabled and re-enabled off the
	            	// event thread. Import below runs on the event thread.
	            	new SwingWorker<Void, Void> ()
	            	{
						@Override
						protected Void doInBackground() throws Exception
						{
		            		mapper.disableInput();
		            		exportCampaign();
		            		mapper.enableInput();
						return null;
						}
	            	}.execute();
	            }
	        });
	        
	    	menu.add(item=new JMenuItem(Mapper.res.getString("icMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	mapper.disableInput();
	            	importCampaign();
	            	mapper.enableInput();
	            }
	        });
		}
	    
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("ncMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newCampaignAction();
	            }
	        });
		}
			
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nfPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	newFolderAction(bi);
			        }
			   });
		}
		
        if (bi.isMutable())
        {
            if (single)
            {
	       	    menu.add(item=new JMenuItem(Mapper.res.getString("renPMenu")));
	       	    item.addActionListener(new ActionListener()
	       	    {
	                    @Override
						public void actionPerformed(ActionEvent e)
	                    {
	                    	renameAction(null);
	                    }
	               });
            }
        }
        menu.setInvoker(cTree);
        return menu;
    }
    /**
     * bi must be a ClientIcon. This returns null for an immutable node or a multiple selection.
     */
    public JPopupMenu createClientMenu(final BaseIcon bi, boolean single)
    {
		if (!bi.isMutable())
		{
			return null;
		}

		JPopupMenu menu=null;
		if (single)
		{
	        menu=new JPopupMenu();
	        JMenuItem item;
	        // The label shows the client's current master mode. Both labels call the same action.
	        if (((ClientIcon)bi).client.masterMode())
	        {
	            item = menu.add(new JMenuItem(Mapper.res.getString("mmPMenu2")));
	        }
	        else
	        {
	            item = menu.add(new JMenuItem(Mapper.res.getString("mmPMenu1")));
	        }
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	SendMsg.enableMasterMode(bi);
	            }
	        });
	        menu.add(item=new JMenuItem(Mapper.res.getString("smPMenu")));
			item.setFont(Mapper.boldFont);
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	sendMessageAction(bi);
	            }
	        });
	
			menu.add(item=new JMenuItem(Mapper.res.getString("scmPMenu")));
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	SendMsg.mapToSelected(bi);
	            }
	        });
	        menu.add(item=new JMenuItem(Mapper.res.getString("dconPMenu")));
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	disconnectAction(bi);
	            }
	        });
		
	        menu.add(item=new JMenuItem(Mapper.res.getString("dconbPMenu")));
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
				disconnectBlockAction(bi);
	            }
	        });
		
			menu.setInvoker(cTree);
			return menu;
        }
        return null;
    }
    /**
     * This returns null for an immutable party or a multiple selection.
     */
    private JPopupMenu createPartyMenu(final BaseIcon bi, boolean single)
    {
		if (!bi.isMutable())
		{
			return null;
		}

		JPopupMenu menu=null;
		JMenuItem item;
		if (single)
		{
			menu=new JPopupMenu();
			menu.add(item=new JMenuItem(Mapper.res.getString("axpPMenu")));
			item.addActionListener(new ActionListener()
			{
			    @Override
				public void actionPerformed(ActionEvent e)
			    {
			        awardPartyXP(bi.currentName());
			    }
			});
			menu.add(item=new JMenuItem(Mapper.res.getString("saPMenu")));
			item.addActionListener(new ActionListener()
			{
			    @Override
				public void actionPerformed(ActionEvent e)
			    {
			        selectParty(bi);
			    }
			});
			// The entry exists only if a map is loaded when the menu is built. The listener reads
			// map again when it is clicked.
			if (map!=null)
			{
				menu.add(item=new JMenuItem(Mapper.res.getString("mtcmPMenu")));
				item.setFont(Mapper.boldFont);
				item.addActionListener(new ActionListener()
				{
				        @Override
						public void actionPerformed(ActionEvent e)
				        {
				        	moveParty(null,map.getMapIcon(),null);
				        }
				   });
			}
			menu.add(item=new JMenuItem(Mapper.res.getString("renPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	renameAction(bi);
			        }
			   });
			            		
			menu.add(item=new JMenuItem(Mapper.res.getString("delPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	deleteAction(bi, true);
			        }
			   });
			            		
			menu.setInvoker(cTree);
			return menu;
    	}
    	return null;
    }
    private JPopupMenu createPartyMemberMenu(final BaseIcon bi, boolean single)
    {
		JPopupMenu menu = null;
		if (single)
		{
			menu=new JPopupMenu();
			JMenuItem item;
			menu.add(item=new JMenuItem(Mapper.res.getString("rfpPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
		        		// remove from party
		        		((PartyMemberIcon)bi).bi.setParty(null);
		        		tm.removeNodeFromParent(bi);
			        }
			   });
			menu.setInvoker(cTree);
			return menu;
    	}
    	return null;
    }
    private JPopupMenu createCDockMenu()
    {
        JPopupMenu menu=null;
        JMenuItem item;
        menu=new JPopupMenu();
        // The label shows the current docking state, and the action switches to the other state.
        if (Mapper.config.treeDocked())
        {
        	menu.add(item=new JMenuItem(Mapper.res.getString("udockPMenu")));
        }
        else
        {
        	menu.add(item=new JMenuItem(Mapper.res.getString("dockPMenu")));
        }
        item.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                setTreeLocation(!Mapper.config.treeDocked());
                // Saving is queued, so it runs after events that are already pending, including
                // any that setTreeLocation posts.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
					public void run()
                    {
                        saveConfig();
                    }
                });
            }
        });
        menu.setInvoker(ctabPane);
        return menu;
    }
    /**
     * Returns a menu only for a component tab whose owner has a parent, or for a map scroll pane.
     * Otherwise it returns null.
     */
    private JPopupMenu createTabMenu()
    {
    	JPopupMenu menu=null;
        JMenuItem item;
        Component c=mapPane.getSelectedComponent();
        if (c instanceof IComp)
        {
        	BaseIcon tbi=(BaseIcon)(((IComp)c).getCompParent());
        	if (tbi.getParent()!=null)
        	{
                menu=new JPopupMenu();
                menu.add(item=new JMenuItem(Mapper.res.getString("ccsPMenu")));
                item.addActionListener(new ActionListener()
                {
                    @Override
		        		public void actionPerformed(ActionEvent e)
		        		{
			        		// The selected tab is read again when the item is clicked, not taken
			        		// from c.
			        		IComp ic=(IComp)mapPane.getSelectedComponent();
			    			BaseIcon bi=(BaseIcon)(ic.getCompParent());
			    			bi.removeCharSheet();
		                }
	                });
        		menu.add(item=new JMenuItem(Mapper.res.getString("ucsPMenu")));
        		item.addActionListener(new ActionListener()
        		{
                    @Override
	        		public void actionPerformed(ActionEvent e)
	        		{
	        			// The flag is switched and saved before dockCharSheets runs, so the new
	        			// docking state is what it applies.
	        			Mapper.config.setCharSheetsDocked(!Mapper.config.charSheetsDocked());
	        			Mapper.config.save();
	        			dockCharSheets();
                }
	       	   });
        	}
        }
        else if (c instanceof JScrollPane)
        {
        	menu=new JPopupMenu();
            menu.add(item=new JMenuItem(Mapper.res.getString("umPMenu")));
            item.addActionListener(new ActionListener()
            {
            	@Override
				public void actionPerformed(ActionEvent e)
            	{
            		unloadMap(map);
            	}
            });
            menu.add(item=new JMenuItem(Mapper.res.getString("udmPMenu")));
            item.addActionListener(new ActionListener()
            {
    			@Override
				public void actionPerformed(ActionEvent e)
    			{
    				// As with character sheets, the map docking flag is switched and saved before
    				// dockMaps runs.
    				Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
    				Mapper.config.save();
    				dockMaps();
    			}
            });
        }
        if (menu!=null)
        {
        	menu.setInvoker(c);
        }
        return menu;
    }
	public void createMovePopupMenu(final KTree tree, BaseIcon bi, JPopupMenu menu)
	{
		JMenuItem item;
		
		menu.add(new MyMenuSeparator());
		JMenu sub=(JMenu)menu.add(new JMenu(Mapper.res.getString("soPMenu")));

		sub.add(item=new JMenuItem(Mapper.res.getString("firstPMenu")));
		// The menu shortcut mask is the platform's menu modifier key. The true argument makes the
		// shortcut fire on key release.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveFirstAction();
	            }
	        });
		
		sub.add(item=new JMenuItem(Mapper.res.getString("lastPMenu")));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveLastAction();
	            }
	        });
		
		sub.add(item=new JMenuItem(Mapper.res.getString("upPMenu")));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveUpAction();
	            }
	        });
		
		sub.add(item=new JMenuItem(Mapper.res.getString("downPMenu")));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveDownAction();
	            }
	        });
		
	}
	public void createMoveToAdventurePopup(BaseIcon obi, JMenu menu)
	{
		JMenu sub=null;
		JMenu sub2=null;
		JMenuItem item;
		// The move-to-current-map entry is offered only for playable icons or types 170 to 190,
		// only while a map is loaded, and only if the clicked icon is not already on that map.
		if ((obi.isPlayableIcon() || (obi.getType()>=BaseIcon.T_Doc && obi.getType()<=BaseIcon.T_Sound)) && map!=null && obi.getParentMap()!=map)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("mtcmPMenu")));
			    item.addActionListener(new ActionListener()
			    {
			    	@Override
					public void actionPerformed(ActionEvent e)
			    	{
			    		TreePath[] selPaths=cTree.getSelectionPaths();
			    		BaseIcon n=(BaseIcon)cTree.getLastSelectedPathComponent();
			    		Object[] moo=null;
			    		Object[] loo=null;
			    		BaseIcon abi;
			    		// look for the tree node of the current map
			    		for (abi=(BaseIcon)tm.getRoot(); abi!=null && (!abi.isMap() || abi.getParentMap()!=map); abi=(BaseIcon)abi.getNextNode())
			    		{
			    		}
			    		// remember the old positions for undo
			    		for (int i=0; i<selPaths.length; i++)
			    		{
			    			// abi is reassigned here, so each pass works on one selected node. moo
			    			// and loo are indexed by selection position, so slots belonging to the
			    			// other group stay null.
			    			abi=(BaseIcon)selPaths[i].getLastPathComponent();
			    			if (abi.getParentMap()==map)
			    			{
			    				if (moo==null)
			    				{
			    					moo=new Object[selPaths.length];
			    				}
			    				// The snapshot is taken before anything moves, so the parent and
			    				// child index recorded here are the old position that undo
			    				// restores.
			    				moo[i]=new Object[] {abi,abi.getParentMap(),map,new Integer(abi.getParent().getIndex(abi))};
			    			}
			    			else
			    			{
			    				if (loo==null)
			    				{
			    					loo=new Object[selPaths.length];
			    				}
			    				loo[i]=new Object[] {abi,abi.getLocation(),abi.getParentMap(),map,new Integer(abi.getParent().getIndex(abi))};
			    			}
			    		}
			    		// Icons already on the map and icons coming from elsewhere are pushed as
			    		// two separate undo records. A record is pushed only if its group is
			    		// non-empty.
			    		if (moo!=null)
			    		{
			    			Mapper.undo.push(Undo.UT_MoveIcons,moo);
			    		}
			    		if (loo!=null)
			    		{
			    			Mapper.undo.push(Undo.UT_IconLocation,loo);
			    		}
			    		for (int i=0; i<selPaths.length; i++)
			    		{
			    			abi=(BaseIcon)selPaths[i].getLastPathComponent();
			    			// map is read again when the item is clicked, not when the menu was
			    			// built.
			    			if (abi.getParentMap()==map && map!=null)
			    			{
			    				// already on this map: center it in the view
			    				Rectangle r=map.getViewRect();
			    				// The repaint area is computed before setMapLocation, so it covers
			    				// the old spot that moveIcon must clear.
			    				Rectangle r2=BaseIcon.computeRepaintArea(abi);
			    				// The icon goes to the centre of the visible area. For example, a
			    				// view at (100,40) sized 800x600 puts it at (500,340).
			    				abi.setMapLocation(r.x+r.width/2,r.y+r.height/2);
			    				map.moveIcon(abi,r2);
			    				SendMsg.moveItem(null,abi);
			    			}
			    			else
			    			{
			    				if (abi.isPC())
			    				{
			    					MapDisplay md=abi.getParentMap();
			    					// Phantoms are cleared and the icon is detached from its old
			    					// map or parent icon before it is added to the current map, so
			    					// it is never held by both.
			    					abi.clearPhantoms();
			    					if (md!=null)
			    					{
			    						md.removeIcon(abi,true,false);
			    					}
			    					else if (abi.parentIcon!=null)
			    					{
			    						abi.parentIcon.removeItem(abi);
			    					}
			    					map.AddCharacter((CharacterIcon)abi,null,(md!=null),(md==map));
			    				}
			    				else
			    				{
			    					abi.clearPhantoms();
			    					if (abi.getParentMap()!=null)
			    					{
			    						abi.getParentMap().removeIcon(abi,true,false);
			    					}
			    					else if (abi.parentIcon!=null)
			    					{
			    						abi.parentIcon.removeItem(abi);
			    					}
			    					map.AddIcon(abi,false);
			    				}
			    				// The tree node follows the icon and is appended as the last child
			    				// of the current map's node.
			    				tm.removeNodeFromParent(abi);
			    				MapIcon mi=map.getMapIcon();
			    				tm.insertNodeInto(abi,mi,mi.getChildCount());
			    			}
			    		}
			    		// n is the last selected node, read before the moves, so the view scrolls
			    		// to it at its new position.
			    		cTree.scrollPathToVisible(new TreePath(n.getPath()));
			    	}
			   });
		}
		// If adventureRoot is null, the caught exception leaves bi null and the adventure loop is
		// skipped.
		BaseIcon bi=adventureRoot;
		try
		{
			bi=(BaseIcon)bi.getNextNode();
		}
		catch (NullPointerException e)
		{
			
		}
		// Walks the nodes that follow adventureRoot in order. Each adventure opens a submenu, and
		// the maps after it are listed under that adventure. Maps found before any adventure are
		// left out because sub2 is still null.
		while (bi!=null)
		{
			if (bi.isAdventure())
			{
				if (sub==null)
					sub=(JMenu)menu.add(new JMenu(Mapper.res.getString("mtaPMenu")));
				sub2=(JMenu)sub.add(new JMenu(bi.currentName()));
			}
			else if (bi.isMap())
			{
				if (sub2!=null)
				{
					final BaseIcon fbi=bi;
					item=sub2.add(new JMenuItem(bi.currentName()));
				    item.addActionListener(new ActionListener()
				    {
				    	@Override
						public void actionPerformed(ActionEvent e)
				    	{
				    		moveCharacterAction((MapIcon)fbi,null);
				    	}
				   });
				}
			}
			else if (bi.getType()==BaseIcon.T_Map && !bi.isMutable())
			{
				break;
			}
			bi=(BaseIcon)bi.getNextNode();
		}
		
		// If mapRoot is null, bi stays null and no map submenu is built.
		bi=mapRoot;
		try
		{
			bi=(BaseIcon)bi.getNextNode();
		}
		catch (NullPointerException e)
		{
			
		}
		sub=null;
		while (bi!=null)
		{
			if (bi.isMap())
			{
				if (sub==null)
					sub=(JMenu)menu.add(new JMenu(Mapper.res.getString("mtmPMenu")));
				final BaseIcon fbi=bi;
				item=sub.add(new JMenuItem(bi.currentName()));
			    item.addActionListener(new ActionListener()
			    {
			    	@Override
					public void actionPerformed(ActionEvent e)
			    	{
				    	moveCharacterAction((MapIcon)fbi,null);
				    }
			   });
			}
			// After the first node this walks siblings only, so nodes nested below them are not
			// offered.
			bi=(BaseIcon)bi.getNextSibling();
		}
	}
	/**
	 * Updates the Undo of every registered menu bar, so all of them show the same text. If none
	 * are registered, this does nothing.
	 */
	public void setUndoText(boolean is_undo, String s, boolean enable)
	{
		Iterator it=undoMenuTable.values().iterator();
		while (it.hasNext())
		{
			Undo u=(Undo)it.next();
			u.setUndoText(is_undo,s,enable);
		}
	}

    /**
     * Enables Cut/Copy on every registered Undo menu set and Paste on Mapper.undo. Cut/Copy ends
     * up following the type of the last selected node, except that any immutable node forces both
     * off and stops the scan. With no selection, both are off.
     */
    public void enableEditMenuItems() {
        TreePath[] selPaths = cTree.getSelectionPaths();
        boolean en = false;
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (bi != null) {
                    if (!bi.isMutable()) {
                        en = false;
                        break;
                    }
                    switch (bi.getType()) {
                        case BaseIcon.T_Map:
                        case BaseIcon.T_Item:
                        case BaseIcon.T_NPC:
                        case BaseIcon.T_Doc:
                        case BaseIcon.T_Url:
                        case BaseIcon.T_Movie:
                        case BaseIcon.T_Image:
                        case BaseIcon.T_Sound:
                        case BaseIcon.T_Encounter:
                            en = true;
                            break;
                        default:
                            en = false;
                            break;
                    }
                }
            }
            // Every menu bar in undoMenuTable gets the same Cut/Copy state, so each window's Edit
            // menu matches.
            Iterator it = undoMenuTable.values().iterator();
            while (it.hasNext()) {
                Undo u = (Undo)it.next();
                u.enableCut(en);
                u.enableCopy(en);
            }
        } else {
            Iterator it = undoMenuTable.values().iterator();
            while (it.hasNext()) {
                Undo u = (Undo)it.next();
                u.enableCut(false);
                u.enableCopy(false);
            }
        }
        // Find out if Paste should be enabled
        BaseIcon ebi = firstEditNode();
        if (ebi != null) {
            en = false;
            BaseIcon bi;
            if (selPaths != null && selPaths.length == 1) {
                bi = (BaseIcon)selPaths[0].getLastPathComponent();
            } else {
                bi = null;
            }
            switch (ebi.getType()) {
                case BaseIcon.T_Map:
                    en = bi != null && (bi.isAdventure() || (bi.getType() == BaseIcon.T_Map && !bi.isMutable()));
                    break;
                case BaseIcon.T_Item:
                    en = (map != null || bi != null);
                    break;
                case BaseIcon.T_NPC:
                    en = (bi != null && (bi.isMap() || (bi.getType() == BaseIcon.T_NPC && !bi.isMutable()))) || map != null;
                    break;
                case BaseIcon.T_Doc:
                    en = (bi != null && (bi.isMap() || bi.isAdventure() || (bi.getType() == BaseIcon.T_Doc && !bi.isMutable()))) || map != null;
                    break;
                case BaseIcon.T_Url:
                    en = (bi != null && (bi.isMap() || bi.isAdventure() || (bi.getType() == BaseIcon.T_Url && !bi.isMutable()))) || map != null;
                    break;
                case BaseIcon.T_Movie:
                    en = (bi != null && (bi.isMap() || bi.isAdventure() || (bi.getType() == BaseIcon.T_Movie && !bi.isMutable()))) || map != null;
                    break;
                case BaseIcon.T_Image:
                    en = (bi != null && (bi.isAdventure() || bi.isMap() || (bi.getType() == BaseIcon.T_Image && !bi.isMutable())))
                         || map != null;
                    break;
                case BaseIcon.T_Sound:
                    en = (bi != null && (bi.isMap() || (bi.getType() == BaseIcon.T_Sound && !bi.isMutable()))) || map != null;
                    break;
                case BaseIcon.T_Encounter:
                    en = (bi != null && bi.isMap()) || map != null;
                    break;
            }
            // Paste goes through the shared Mapper.undo, not the per-menu-bar table used for
            // Cut/Copy.
            Mapper.undo.enablePaste(en);
        } else {
            Mapper.undo.enablePaste(false);
        }
    }
    /**
     * Adds the edit part of a tree node's popup menu. The type label tstr is appended to each item
     * text. Unlisted types keep an empty label and have Cut/Copy disabled.
     */
    public void createPopupEditMenu(final KTree tree, final BaseIcon bi, JPopupMenu menu) {
        boolean en = false;
        String tstr = "";
        switch (bi.getType()) {
            case BaseIcon.T_Map:
                tstr = Mapper.res.getString("mapPMenu");
                en = true;
                break;
            case BaseIcon.T_Folder:
                tstr = Mapper.res.getString("folderPMenu");
                en = true;
                break;
            case BaseIcon.T_Item:
                tstr = Mapper.res.getString("itemPMenu");
                en = true;
                break;
            case BaseIcon.T_NPC:
                tstr = Mapper.res.getString("npcPMenu");
                en = true;
                break;
            case BaseIcon.T_Doc:
                tstr = Mapper.res.getString("docPMenu");
                en = true;
                break;
            case BaseIcon.T_Url:
                tstr = Mapper.res.getString("urlPMenu");
                en = true;
                break;
            case BaseIcon.T_Movie:
                tstr = Mapper.res.getString("movPMenu");
                en = true;
                break;
            case BaseIcon.T_Image:
                tstr = Mapper.res.getString("imgPMenu");
                en = true;
                break;
            case BaseIcon.T_Sound:
                tstr = Mapper.res.getString("sndPMenu");
                en = true;
                break;
            case BaseIcon.T_Encounter:
                tstr = Mapper.res.getString("encPMenu");
                en = true;
                break;
            default:
                en = false;
                break;
        }
        menu.add(new MyMenuSeparator());

        JMenuItem item;
        menu.add(item = new JMenuItem(Mapper.res.getString("cutPMenu") + tstr));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cutAction(tree, null);
            }
        });
        item.setEnabled(en && bi.isMutable());
        menu.add(item = new JMenuItem(Mapper.res.getString("copyPMenu") + tstr));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyAction(tree, null);
            }
        });
        // Map and folder nodes can be cut but never copied, even when their type is otherwise
        // editable.
        if (bi.isMap() || bi.isFolder())
            item.setEnabled(false);
        else
            item.setEnabled(en && bi.isMutable());

        // Duplicate is offered only for a mutable NPC that already sits on a map.
        if (bi.isNPC() && bi.isMutable() && bi.getParentMap() != null) {
            menu.add(item = new JMenuItem(Mapper.res.getString("dupPMenu") + tstr));
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_DOWN_MASK, true));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dupAction(null);
                }
            });
        }

        String str = Mapper.res.getString("pastePMenu1");
        menu.add(item = new JMenuItem(str));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pasteAction(tree, true, null);
            }
        });
        // Paste is enabled from the first clipboard node's type against the node the menu was
        // opened on. An empty clipboard leaves it disabled.
        BaseIcon ebi = firstEditNode();
        if (ebi != null) {
            boolean allow_multi = false;
            switch (ebi.getType()) {
                case BaseIcon.T_Map:
                    str += " " + Mapper.res.getString("mapPMenu");
                    item.setEnabled(bi.isAdventure() || bi.isFolder() || (bi.getType() == BaseIcon.T_Map && !bi.isMutable()));
                    break;
                case BaseIcon.T_Folder:
                    str += " " + Mapper.res.getString("folderPMenu");
                    if (bi.isAdventure() || bi.isMap() || bi.isFolder())
                        item.setEnabled(true);
                    else
                        item.setEnabled(false);
                    break;
                case BaseIcon.T_Item:
                    str += " " + Mapper.res.getString("itemPMenu");
                    if (bi.isMap() || bi.isFolder() || bi.isNPC() || bi.isPC() || bi.isItem())
                        item.setEnabled(true);
                    else
                        item.setEnabled(false);
                    // Multi-paste is allowed only when the target is not a folder.
                    allow_multi = !bi.isFolder();
                    break;
                case BaseIcon.T_NPC:
                    str += " " + Mapper.res.getString("npcPMenu");
                    item.setEnabled(bi.isMap() || bi.isFolder() || (bi.getType() == BaseIcon.T_NPC && !bi.isMutable()));
                    allow_multi = !bi.isFolder();
                    break;
                case BaseIcon.T_Doc:
                    str += " " + Mapper.res.getString("docPMenu");
                    item.setEnabled(bi.isMap() || bi.isAdventure() || bi.isFolder() || (bi.getType() == BaseIcon.T_Doc && !bi.isMutable()));
                    break;
                case BaseIcon.T_Url:
                    str += " " + Mapper.res.getString("urlPMenu");
                    item.setEnabled(bi.isMap() || bi.isAdventure() || bi.isFolder() || (bi.getType() == BaseIcon.T_Url && !bi.isMutable()));
                    break;
                case BaseIcon.T_Movie:
                    str += " " + Mapper.res.getString("movPMenu");
                    item.setEnabled(bi.isMap() || bi.isAdventure() || bi.isFolder() || (bi.getType() == BaseIcon.T_Movie && !bi.isMutable()));
                    break;
                case BaseIcon.T_Image:
                    str += " " + Mapper.res.getString("imgPMenu");
                    item.setEnabled(bi.isAdventure() || bi.isMap() || bi.isFolder() || (bi.getType() == BaseIcon.T_Image && !bi.isMutable()));
                    break;
                case BaseIcon.T_Sound:
                    str += " " + Mapper.res.getString("sndPMenu");
                    item.setEnabled(bi.isMap() || bi.isFolder() || (bi.getType() == BaseIcon.T_Sound && !bi.isMutable()));
                    break;
                case BaseIcon.T_Encounter:
                    str += " " + Mapper.res.getString("encPMenu");
                    item.setEnabled(bi.isMap());
                    break;
            }
            item.setText(str);
            // Multi-paste is added only when normal paste is possible, and it reuses the same
            // label.
            if (item.isEnabled() && allow_multi) {
                menu.add(item = new JMenuItem(Mapper.res.getString("multiPMenu") + str));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        multiPasteAction();
                    }
                });
            }
        } else
            item.setEnabled(false);
        // Keeps the Edit menu's Paste in step with what this popup just decided.
        Mapper.undo.enablePaste(item.isEnabled());
        // Paste Drawn Item needs a copied item and a map node whose parent map is the map on
        // display.
        if (copyDrawnItem != null && bi.isMap() && bi.getParentMap() == map && map != null) {
            menu.add(item = new JMenuItem(Mapper.res.getString("pdiPMenu")));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A fresh copy is made each time, so copyDrawnItem stays usable for further
                    // pastes. The lock flag is copied separately.
                    DrawnItem di = new DrawnItem(copyDrawnItem);
                    di.setLocked(copyDrawnItem.isLocked());
                    map.getMap().addDrawnItem(di);
                    // The copy goes to the last mouse position on the map, behind other
                    // components, and is then sent to others.
                    di.moveTo(map.iconMouseX, map.iconMouseY);
                    map.sendToBack(di.getComp());
                    SendMsg.drawnItem(map, null, di);
                }
            });
        }
    }
    /**
     * The map's count is used only when there is no tree. With a tree but no selection, the result
     * is 0.
     */
    public int countSelectedIcons() {
        if (cTree != null) {
            TreePath[] selPaths = cTree.getSelectionPaths();
            if (selPaths != null)
                return selPaths.length;
        } else if (map != null) {
            return map.countSelectedIcons();
        }
        return 0;
    }
    /**
     * Only player characters that are placed on a map.
     */
    public Object[] getCharacterIcons() {
        ArrayList<BaseIcon> al = new ArrayList<>();
        for (BaseIcon bi : iconTable.values())
            if (bi.isPC() && bi.getParentMap() != null)
                al.add(bi);
        return al.toArray();
    }
    /**
     * Tree icons come first, then map icons not already listed. contains() is linear, so cost
     * grows with both counts.
     */
    public ArrayList<BaseIcon> getIcons() {
        ArrayList<BaseIcon> list = new ArrayList<>();
        for (BaseIcon bi : iconTable.values()) {
            if (bi.isPlayableIcon())
                list.add(bi);
        }
        if (map != null) {
            for (BaseIcon tbi : map.getIcons()) {
                if (tbi.isPlayableIcon() && !list.contains(tbi))
                    list.add(tbi);
            }
        }
        return list;
    }
    /**
     * Map icons come from getIconsNotInTree, so unlike getIcons no duplicate check is made here.
     */
    public ArrayList<BaseIcon> getAffectedIcons() {
        ArrayList<BaseIcon> list = new ArrayList<>();
        for (BaseIcon bi : iconTable.values()) {
            if (bi.isPlayableIcon() && bi.isAlive() && bi.isAffected())
                list.add(bi);
        }
        if (map != null) {
            for (BaseIcon tbi : map.getIconsNotInTree()) {
                if (tbi.isPlayableIcon() && tbi.isAlive() && tbi.isAffected())
                    list.add(tbi);
            }
        }
        return list;
    }
    /**
     * Tree nodes must be mutable, marked selected and of an icon, folder, party, map or adventure
     * kind. The map's selection is then appended without duplicates.
     */
    public ArrayList<BaseIcon> getSelectedIcons() {
        ArrayList<BaseIcon> bList = new ArrayList<>();
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i=0; i<selPaths.length; i++) {
                BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent();
                if (bi.isMutable() && bi.isSelected() && (bi.isIcon() || bi.isFolder() || bi.isParty() || bi.isMap() || bi.isAdventure()))
                    bList.add(bi);
            }
        }
        if (map != null) {
            for (BaseIcon abi : map.getSelectedIconArray()) {
                if (!bList.contains(abi))
                    bList.add(abi);
            }
        }
        return bList;
    }
    public void showNode(BaseIcon bi) {
        if (bi == null)
            return;
        TreePath tp = new TreePath(bi.getPath());
        cTree.scrollPathToVisible(tp);
        updateNode(bi);
        bi.repaint();
    }
    public boolean isModified() {
        return modified;
    }
    /**
     * Returns early when nothing changes, so repeated calls don't queue tree updates.
     * windowModified is the root pane client property for the window's unsaved-changes marker.
     */
    private void setModified(boolean b) {
        if (b == modified)
            return;
        modified = b;
        updateNode(campaign);

        getRootPane().putClientProperty("windowModified", b);
    }

    /* Any function that wants to update the tree nodes in
     * the event queue thread should do so with this function.
     */
    public void updateNode(final BaseIcon bi) {
        // Nodes without a parent are not updated
        if (bi != null && bi.getParent() != null) {
            Runnable r = new Runnable() {
                public void run() {
                    tm.nodeChanged(bi);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }
    /**
     * Unlike updateNode, this does not skip nodes without a parent.
     */
    public void updateClientNode(final BaseIcon bi) {
        if (bi != null) {
            Runnable r = new Runnable() {
                public void run() {
                    ctm.nodeChanged(bi);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }
    /**
     * With shifted true nothing is cleared. With only_other_maps, only map nodes and nodes on a
     * different parent map than obi are cleared; when obi is null, that means only map nodes.
     */
    public void clearOtherSelections(BaseIcon obi, boolean shifted, boolean only_other_maps) {
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths == null)
            return;
        for (int i=0; i<selPaths.length; i++) {
            BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent();
            if (bi != obi && !shifted &&
                (!only_other_maps || (bi.isMap() || (obi != null && bi.getParentMap() != obi.getParentMap())))) {
                cTree.removeSelectionPath(selPaths[i]);
                bi.setSelected(false);
            }
        }
    }
    // Reloads the tree model from the given node
    public void reloadTree(TreeNode bi) {
        tm.reload(bi);
    }
    public void selectNodeForIcon(BaseIcon bi) {
        if (bi == null) {
            cTree.clearSelection();
            return;
        }
        // Icons whose root is not this tree model's root are ignored. The tree selection is made
        // to match the icon's own selected flag.
        if (bi.getRoot() != null && bi.getRoot() == tm.getRoot()) {
            TreePath tp = new TreePath(bi.getPath());
            if (bi.isSelected()) {
                cTree.scrollPathToVisible(tp);
                cTree.addSelectionPath(tp);
            } else
                cTree.removeSelectionPath(tp);
        }
    }

    private boolean validAvatarName(File f) {
        String s = f.getName();
        return !s.startsWith(".") && (s.endsWith(".gif") || s.endsWith(".jpg") || s.endsWith(".png"));
    }
    private boolean validSoundName(File f) {
        String s = f.getName();
        return !s.startsWith(".") && (s.endsWith(".wav") || s.endsWith(".au") || s.endsWith(".mp3") || s.endsWith(".ogg"));
    }

    /**
     * Recursively collects sound files as paths built from s, for example s "snd" and a file a.wav
     * in sub dir x gives "snd/x/a.wav". Names starting with a dot are skipped.
     */
    public ArrayList<String> getFileNames(String s, File f) {
        ArrayList<String> al = new ArrayList<String>();
        File[] ff = f.listFiles();
        for (int i=0; i<ff.length; i++)
            if (ff[i].isFile() && validSoundName(ff[i]))
                al.add(s+"/"+ff[i].getName());
            else if (ff[i].isDirectory())
                al.addAll(getFileNames(s+"/"+ff[i].getName(), ff[i]));

        return al;
    }

    public ArrayList<String> getAvatarNames() {
        String s = Mapper.config.getAvatarDir();
        return getAvatarNames(s, new File(s));
    }
    /**
     * Same walk as getFileNames but for image files. A missing or non-directory path gives an
     * empty list.
     */
    public ArrayList<String> getAvatarNames(String s, File f) {
        ArrayList<String> al = new ArrayList<String>();
        if (!f.exists() || !f.isDirectory())
            return al;
        File[] ff = f.listFiles();
        for (int i=0; i<ff.length; i++)
            if (ff[i].isFile() && validAvatarName(ff[i]))
                al.add(s+"/"+ff[i].getName());
            else if (ff[i].isDirectory())
                al.addAll(getAvatarNames(s+"/"+ff[i].getName(), ff[i]));

        return al;
    }
    /**
     * The dialog is cached and only shown again while it exists. Any property change other than
     * AddItem drops the cache, so the next call rescans the directory.
     */
    private void showSoundFileNames() {
        if (showSoundsDialog != null) {
            showSoundsDialog.setVisible(true);
            return;
        }
        String s = Mapper.config.getSoundDir();
        File f = new File(s);
        if (!f.exists() || !f.isDirectory())
            JOptionPane.showMessageDialog(this, Mapper.res.getString("sndNFound"));
        else {
            Object[] o = getFileNames(s, f).toArray();
            if (o.length == 0) {
                JOptionPane.showMessageDialog(this, Mapper.res.getString("sndEmpty"));
                return;
            }

            LinkedList<String> list = new LinkedList<String>();

            // Sort the names
            Arrays.sort(o);
            for (int i=0; i<o.length; i++) {
                list.add(FileUtil.stripContent((String)o[i]));
            }
            showSoundsDialog = new SelectFromListDialog(this, false, Mapper.res.getString("sfTitle"), list);
            showSoundsDialog.setButtonLabel("Play");
            showSoundsDialog.setDragEnabled(true);
            showSoundsDialog.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("AddItem".equals(evt.getPropertyName())) {
                        String fn = (String)evt.getNewValue();
                        if (fn != null) {
                            playSound(false, fn);
                        }
                    } else {
                        showSoundsDialog = null;
                    }
                }
            });
            showSoundsDialog.setVisible(true);
        }
    }
    /**
     * When client chat is off, the sender gets a NAK. A destination ID that matches no client is
     * dropped without reply.
     */
    public void forwardMessage(ClientWorker c, String dest, String msg) {
        if (!Mapper.config.clientChat()) {
            SendMsg.nakMsg(c);
            return;
        }
        for (BaseIcon bi : getClients()) {
            ClientWorker w = ((ClientIcon)bi).client;
            if (dest.equals(w.getID())) {
                w.addToQueue(new MsgMsg(c.getID(), msg));
                return;
            }
        }
    }
    /**
     * The note gets a header with the client name and the date line, is sent out, and is also
     * appended to the local notes.
     */
    public void forwardNote(ClientWorker c, String msg) {
        String s = "\n==== "+c.getName()+" ====\n";
        s += getDate();
        s += msg;
        SendMsg.notes(s, true);

        noteText.append(s);
    }
    /**
     * "/em" needs no trailing space, so any word starting with it counts. The other forms need the
     * space.
     */
    public boolean hasEmote(String s) {
        return s.startsWith("/em") || s.startsWith("/he ") || s.startsWith("/she ") || s.startsWith("/me ");
    }
    /**
     * With a calendar date set, for example cal "X", the result is "==== X (<realDate text><now>)
     * ====\n". Without one, it is "==== <now> ====\n".
     */
    public String getDate() {
        String real_date, cal_date;
        real_date = (new Date()).toString();
        cal_date = "";
        if (Mapper.config.calendarEnabled()) {
            cal_date = System.getProperty("raltaRen.calendar");
        }
        if (cal_date == null || cal_date.length() <= 0) {
            cal_date = "";
        } else {
            real_date = " ("+Mapper.res.getString("realDate")+real_date+")";
        }
        return "==== "+cal_date+real_date+" ====\n";

    }
    /**
     * obj needs at least three slots: full result, result, has-dice. A fourth slot gets the
     * integer result only when the length is exactly 4.
     */
    public void parseExpr(boolean play_sound, String expr, Object[] obj) {
        DiceParser dp = new DiceParser();
        if (!play_sound)
            dp.setPlaySound(false);
        dp.setIgnoreSuppress(true);
        dp.parse(expr, "Plug-in");
        obj[0] = dp.getFullResult();
        obj[1] = dp.getResult();
        obj[2] = dp.hasDice();
        if (obj.length == 4)
            obj[3] = new Integer(dp.getIntResult());
    }
    public void parseExpr(String expr, Object[] obj) {
        parseExpr(true, expr, obj);
    }

    /**
     * Falls back to the configured colour while the chatter is ignored, when there is none, or
     * when it has no colour of its own.
     */
    public Color getChatColour() {
        if (!ignoreChatter && chatterID != null && chatterID.getChatColour() != null)
            return chatterID.getChatColour();
        return Mapper.config.getChatColour();
    }

    public void ignoreChatter(boolean b) {
        ignoreChatter = b;
    }

    public BaseIcon getChatter() {
        return chatterID;
    }
    /**
     * Changes the chatter without refreshing nodes, the toggle or the chat colour.
     */
    public void setChatterQuiet(BaseIcon bi) {
        chatterID = bi;
    }
    public void setChatter(BaseIcon bi) {
        // The previous chatter is refreshed so its node redraws after the switch.
        BaseIcon ci = chatterID;
        chatterID = bi;
        if (ci != null) {
            updateNode(ci);
            ci.repaint();
        }
        if (chatterID != null) {
            showNode(chatterID);
            chatAsToggle.setSelected(true);
            chatAsToggle.setToolTipText(Mapper.res.getString("chatAs1") + chatterID.currentName());
            Mapper.chatPanel.setChatColour();
        } else {
            chatAsToggle.setSelected(false);
            chatAsToggle.setToolTipText(Mapper.res.getString("chatAs2"));
            Mapper.chatPanel.setChatColour();
        }
    }
    /**
     * For input like "/Bob hi", the word after the slash is lowercased ("bob") and looked up as a
     * client name first. The master, gm and dm prefixes are tried only after that. Input without a
     * leading slash or without a space gives null.
     */
    public ClientWorker findWhisperer(String s) {
        if (!s.startsWith("/") || s.indexOf(' ') == -1)
            return null;
        String ss = s.substring(1, s.indexOf(' ')).toLowerCase();
        BaseIcon bi = findClientByName(ss);
        if (bi != null)
            return ((ClientIcon)bi).client;
        if (ss.startsWith("master") || ss.startsWith("gm") || ss.startsWith("dm"))
            return masterClient;

        return null;
    }

	public void masterChatMsg(boolean special, Color c, String cmsg, boolean toAll) {
		ChatMsg msg = new ChatMsg();
		msg.setSpecial(special);
		msg.setColor(c);
		msg.setMasterMsg( cmsg);
		msg.setToMaster( true);
		msg.setToPlayers( toAll);
		msg.send();
	}

	public void masterChatMsg(ClientWorker cw, BaseIcon bi, boolean chat_as, boolean special, Color c, String msg, boolean toAll) throws Exception {

		if ((msg == null) || (msg.length() == 0)) {
			return;
		}

		if (cw == null) {
			throw new Exception("ERROR -- no message issuer");
		}
		ClientWorker whisper_to;
		boolean old_ignore_chatter = ignoreChatter;
		if (msg.startsWith("/ooc ")) {
			msg = msg.substring(5);
			ignoreChatter( true);
		}

		// is this a whispered message?
		whisper_to = findWhisperer(msg);
		if (whisper_to != null) {
			toAll = false; // a whisper is never sent to all
			msg = msg.substring(msg.indexOf(' ') + 1);
		}
		// calc message colour
		if ((cw.getChatColour() != null) && (c == null)) {
			c = cw.getChatColour();
		}

		StringBuilder sb = new StringBuilder();
		boolean hasEmote = hasEmote( msg);
		if (hasEmote) {
			msg = msg.substring(msg.indexOf(' '));
			if (Mapper.config.emColour() != null) {
				c = Mapper.config.emColour();
			}
		}
		if (!hasEmote) {
			sb.append("[");
		}
		if (hasEmote || special) {
			sb.append("<i><u>");
		}
		if ((bi != null) && chat_as) {
			sb.append("<span style=\"color:#");
			sb.append(ColourUtil.toHex(ImageCache.getThemeColour("IconNameInChatColor", Color.white)));
			sb.append(";\">");
			sb.append(bi.getName(false));
			sb.append("</span> (");
			sb.append(cw.getName());
			sb.append(")");
		} else {
			sb.append(cw.getName());
		}
		if (!toAll) {
			if (whisper_to == null) {
				sb.append(" <b>").append(Mapper.res.getString("toGmOnly")).append("</b>");
			} else {
				sb.append(" <b>(to ");
				sb.append(whisper_to.getName());
				sb.append(" only)</b>");
			}
		}
		if (hasEmote || special) {
			sb.append("</u></i>");
		}
		if (!hasEmote) {
			sb.append("] ");
		}

		if (bi != null) {
			msg = Mapper.getInstance().filterChatText(bi.getChatFilter(), msg);
		} else if ((chatterID != null) && (!ignoreChatter)) {
			msg = Mapper.getInstance().filterChatText(chatterID.getChatFilter(), msg);
		}
		sb.append(msg);

		if (c == null) {
			c = Mapper.config.getChatColour();
		}
		Mapper.chatPanel.append(cw, (((chatterID != null) && (!ignoreChatter)) ? chatterID : bi), c, sb.toString());
		ignoreChatter(old_ignore_chatter);
	}

	public void forwardChatMsg(boolean special, Color c, String cmsg, boolean toAll, boolean toMaster) {
		ChatMsg msg = new ChatMsg();
		msg.setSpecial(special);
		msg.setColor(c);
		msg.setMasterMsg( cmsg);
		msg.setToMaster( toMaster);
		msg.setToPlayers( toAll);
		msg.send();
	}

	public void playerChatMsg(ClientWorker cw, BaseIcon bi, boolean chat_as, boolean special, Color c, String msg, boolean toAll) throws Exception {

		if ((msg == null) || (msg.length() == 0)) {
			return;
		}

		if (cw == null) {
			throw new Exception("ERROR -- no message issuer");
		}
		StringBuilder masterMsg = new StringBuilder(), playerMsg = new StringBuilder();
		ClientWorker whisper_to;
		boolean old_ignore_chatter = ignoreChatter;
		if (msg.startsWith("/ooc ")) {
			msg = msg.substring(5);
			bi = null;
			ignoreChatter( true);
		}
		// is this a whispered message?
		whisper_to = findWhisperer(msg);
		if (whisper_to != null) {
			toAll = false; // a whisper is never sent to all
			msg = msg.substring(msg.indexOf(' ') + 1);
		}

		// calc message colour
		if ((cw.getChatColour() != null) && (c == null)) {
			c = cw.getChatColour();
		}

		boolean hasEmote = hasEmote( msg);
		if (hasEmote) {
			msg = msg.substring(msg.indexOf(' '));
			if (Mapper.config.emColour() != null) {
				c = Mapper.config.emColour();
			}
		}
		if (!hasEmote) {
			masterMsg.append("[");
			playerMsg.append("[");
		}
		if (hasEmote || special) {
			masterMsg.append("<i><u>");
			playerMsg.append("<i><u>");
		}
		if ((bi != null) && chat_as) {
			masterMsg.append(bi.getName(false)).append(" (").append(cw.getName()).append(")");
			playerMsg.append(bi.getName(true)).append(" (").append(cw.getName()).append(")");
		} else {
			masterMsg.append(cw.getName());
			playerMsg.append(cw.getName());
		}
		if (!toAll) {
			if (whisper_to == null) {
				masterMsg.append(" <B>").append(Mapper.res.getString("toGmOnly")).append("</B>");
				playerMsg.append(" <B>").append(Mapper.res.getString("toGmOnly")).append("</B>");
			} else {
				masterMsg.append(" <B>(to ").append(whisper_to.getName()).append(" only)</B>");
				playerMsg.append(" <B>(to ").append(whisper_to.getName()).append(" only)</B>");
			}
		}
		if (hasEmote || special) {
			masterMsg.append("</u></i>");
			playerMsg.append("</u></i>");
		}
		if (!hasEmote) {
			masterMsg.append("] ");
			playerMsg.append("] ");
		}

		if (bi != null) {
			msg = Mapper.getInstance().filterChatText(bi.getChatFilter(), msg);
		} else if ((chatterID != null) && (!ignoreChatter)) {
			msg = Mapper.getInstance().filterChatText(chatterID.getChatFilter(), msg);
		}
		masterMsg.append(msg);
		playerMsg.append(msg);

		if (c == null) {
			c = Mapper.config.getChatColour();
		}
		if (toAll) {
			SendMsg.chatMsg(cw, null, bi, c, playerMsg.toString());
		} else if (whisper_to != null) {
			if (cw != null) {
				SendMsg.chatMsg(whisper_to, cw, bi, c, playerMsg.toString());
			}
			SendMsg.chatMsg(cw, whisper_to, bi, c, playerMsg.toString());
		} else if ((cw != null) && Mapper.config.returnRollMsgs()) {
			SendMsg.chatMsg(this.masterClient, cw, bi, c, playerMsg.toString());
		}

		if (toAll) {
			Mapper.chatPanel.clientAppend(cw, bi, special, c, masterMsg.toString());
		}
		ignoreChatter(old_ignore_chatter);
		if ((!this.isFocused()) && Mapper.config.beepForChat()) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public void revokeController(BaseIcon bi) {
		if (bi != null) {
			ChatMsg msg = new ChatMsg();
			msg.setIgnoreChatter(true);
			msg.setSpecial( true);
			msg.setIcon( bi);
			msg.setMasterMsg( bi.getControllerName() + Mapper.res.getString("revokeControl1") + bi.currentName() + " " + Mapper.res.getString("revokeControl2"));
			msg.setToMaster( true);
			msg.setToPlayers( true);
			msg.send();
		}
	}

	public void addMsgText(Object c, String r) {
		String s;
		if (c == null) {
			s = sessionName + ": " + r + "\n";
		} else if (c instanceof ClientWorker) {
			s = ((ClientWorker)c).getName() + ": " + r + "\n";
		} else {
			s = ((String)c) + ": " + r + "\n";
		}
		msgText.append(s);
	}

	private String msgDialog(String sender) {
		Object[] message = new Object[2];
		JScrollPane sp = new JScrollPane();
		JTextArea tf = new JTextArea();
		String m1 = Mapper.res.getString("eMsg1")+ sender + ":";

		tf.setLineWrap(true);
		tf.setDragEnabled(true);
		tf.setWrapStyleWord(true);
		tf.setRows(7);
		tf.setColumns(30);
		sp.setViewportView(tf);
		message[0] = m1;
		message[1] = sp;

		Focuser.focus(tf);
		int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res.getString("sendMsg"), JOptionPane.OK_CANCEL_OPTION);
		if (r == JOptionPane.OK_OPTION) {
			return(tf.getText());
		} else {
			return(null);
		}
	}

	public void showNewMessage(Object sender, final String msg, final String file) {
		Object[] message = new Object[3];
		JScrollPane sp = new JScrollPane();
		JTextArea tf = new JTextArea();
		String m1;
		Object[] options;
		String name;
		KCheckBox cb;

		tf.setLineWrap(true);
		tf.setDragEnabled(true);
		tf.setWrapStyleWord(true);
		tf.setColumns(60);
		tf.setRows(4);
		tf.setEditable(false);
		tf.setText(msg);
		sp.setViewportView(tf);
		if (sender instanceof ClientWorker) {
			options = new Object[3];
			options[0] = Mapper.res.getString("reply");
			options[1] = Mapper.res.getString("next");
			options[2] = Mapper.res.getString("close");
			name = ((ClientWorker)sender).getName();
			m1 = Mapper.res.getString("rcvMsg1") + name + ":";
			if ((file != null) && (file.length() > 0)) {
				JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
				p.setBorder(new TitledBorder("Attached File"));
				cb = new KCheckBox(new File(file).getName());
				cb.setToolTipText("Select the toggle to receive this file");
				p.add(cb);
				message[2] = p;
			} else {
				cb = null;
			}
		} else {
			cb = null;
			options = new Object[1];
			options[0] = Mapper.res.getString("close");
			name = ((String)sender);
			m1 = Mapper.res.getString("rcvMsg2") + name + ":";
		}
		message[0] = m1;
		message[1] = sp;

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, Mapper.res.getString("rcvMsg3"), JOptionPane.DEFAULT_OPTION, 
			JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		addMsgText(sender, msg);
		final boolean accept;
		if (cb != null) {
			accept = cb.isSelected();
		} else {
			accept = false;
		}
		if ((r == JOptionPane.YES_OPTION) && (sender instanceof ClientWorker)) {
			final KCheckBox fcb = cb;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String rs = msgDialog(name);
					if ((rs != null) && (rs.length() > 0)) {
						SendMsg.message((ClientWorker)sender, rs);
						addMsgText(null, rs);
						if (cb != null) {
							if (accept) {
								SendMsg.acceptFile((ClientWorker)sender, file);
							} else if (fcb != null) {
								SendMsg.rejectFile((ClientWorker)sender, file);
							}
						}
					}
				}
			});
		} else if (r == JOptionPane.NO_OPTION) {
			if (cb != null) {
				if (accept) {
				 	SendMsg.acceptFile((ClientWorker)sender, file);
				} else {
				 	SendMsg.rejectFile((ClientWorker)sender, file);
				}
			}
			if (mapper.msgButton.messagesWaiting()) {
				mapper.msgButton.pushAction();
			}
		} else {
			if (cb != null) {
				if (accept) {
				 	SendMsg.acceptFile((ClientWorker)sender, file);
				} else {
				 	SendMsg.rejectFile((ClientWorker)sender, file);
				}
			}
		}
	}

	public void resetLocks(ClientWorker old_cw, ClientWorker new_cw) {
		for (BaseIcon bi : this.iconTable.values()) {
			bi.checkLocks(old_cw, new_cw);
		}
	}

	private void disconnectAction(BaseIcon bi) {
		if ((bi != null) && bi.isPlayer()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), 
				Mapper.res.getString("dc1"), Mapper.res.getString("dc2"), JOptionPane.YES_NO_OPTION);
			if (r != JOptionPane.YES_OPTION) {
				return;
			}
			ClientWorker cw = ((ClientIcon)bi).client;
			boolean ask_about_edit = false;
			for (BaseIcon tbi : this.iconTable.values()) {
				if (cw.getName().equals(tbi.getCharacterSheetLocker())) {
					ask_about_edit = true;
					break;
				}
			}
			if (ask_about_edit) {
				r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					Mapper.res.getString("ccsed"),
					Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
				if (r != JOptionPane.YES_OPTION) {
					return;
				}
			} 
			cw.disconnect();
		}
	}

	private void disconnectBlockAction(BaseIcon bi) {
		if ((bi != null) && bi.isPlayer()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), 
				Mapper.res.getString("dbc1"), Mapper.res.getString("dbc2"), JOptionPane.YES_NO_OPTION);
			if (r != JOptionPane.YES_OPTION) {
				return;
			}
			ClientWorker cw = ((ClientIcon)bi).client;
			boolean ask_about_edit = false;
			for (BaseIcon tbi : this.iconTable.values()) {
				if (cw.getName().equals(tbi.getCharacterSheetLocker())) {
					ask_about_edit = true;
					break;
				}
			}
			if (ask_about_edit) {
				r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					Mapper.res.getString("ccsed"),
					Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
				if (r != JOptionPane.YES_OPTION) {
					return;
				}
			} 
			Mapper.config.addBlockedAddress(cw.getHostName());
			saveConfig();
			cw.disconnect();
		}
	}

	private void xpDialog(ArrayList<String[]> al, String str) {
		Object o = MyDialog.getPrivateClientProperty("XPImmed");
		JCheckBox cb = new KCheckBox(
			"Apply the award immediately.",
			((o != null) && (o instanceof Boolean) && ((Boolean)o).booleanValue())
		);
		MultiList ml = new MultiList(new String[] { Mapper.res.getString("name"), Mapper.res.getString("award"), Mapper.res.getString("reason") }, new int[] { 10, 5, 20 }, al.toArray());
		Object[] message = new Object[1];
		Object[] options = new Object[] { Mapper.res.getString("ok"), Mapper.res.getString("cancel") };
		JPanel p = new JPanel(new BorderLayout());
		JTextPane ta = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		ta.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();
		ta.setEditable(false);
		try {
			kit.insertHTML(doc, 0, str, 0, 0, HTML.Tag.BODY);
			ta.setCaretPosition( 0);
		}
		catch (Exception ex) {
			Mapper.updateDebug(ex);
			return;
		}
		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(400,100));
		p.add(sp, BorderLayout.NORTH);
		p.add(ml, BorderLayout.CENTER);
		p.add(cb, BorderLayout.SOUTH);
		message[0] = p;

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message,
			Mapper.res.getString("xpTitle"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE, null, options, options[0] );
		if (r == JOptionPane.YES_OPTION) {
			Object[] v = ml.getValues();
			MyDialog.putPrivateClientProperty("XPImmed", cb.isSelected());
			for (int i = 0; i < v.length; i++) {
				Object[] s = (Object[])v[i];
				int xpa;
				try {
					xpa = KInteger.parseInt(s[1].toString());
				} catch (NumberFormatException e) {
					xpa = 0;
				}
				if (xpa != 0) {
					String date = new Date().toString();
					// award goes to the first playable icon with a matching name
					for (BaseIcon bi : this.iconTable.values()) {
						if (bi.currentName().equalsIgnoreCase(s[0].toString()) && bi.isPlayableIcon()) {
							if (cb.isSelected()) {
								bi.applyXP(s[2].toString(), xpa, date);
							} else {
								bi.addPendingXP( new XPAward(s[2].toString(), s[1].toString(), date));
							}
							break;
						}
					}
				}
			}
		}
	}

	public void awardXP(BaseIcon bi) {
		ArrayList<BaseIcon> al = getSelectedIcons();
		if (!al.contains(bi)) {
			al.add(bi);
		}
		ArrayList<String[]> al2 = new ArrayList<String[]>();
		for (BaseIcon tbi : al) {
			if (tbi.isPlayableIcon()) {
				al2.add(new String[] { tbi.currentName(), "0", Mapper.res.getString("none") });
			}
		}
		xpDialog(al2, Mapper.res.getString("xpDef"));
	}

	public void awardPartyXP(String party) {
		awardPartyXP( party, 0);
	}

	public void awardPartyXP(String party, int amt) {
		BaseIcon tbi = null;
		try {
			tbi = (BaseIcon)partyRoot.getFirstChild();
		} catch (NoSuchElementException e) {
		}
		while ((tbi != null) && !tbi.toString().equalsIgnoreCase(party)) {
			tbi = (BaseIcon)tbi.getNextSibling();
		}
		if ((tbi == null) || !party.equalsIgnoreCase(tbi.currentName())) {
			return;
		}
		AwardPartyXpDialog xpd = new AwardPartyXpDialog(this, Mapper.res.getString("xpParty"), party, getPartyMembers(party));
		xpd.setAmount( amt);
		xpd.showDialog();
	}

	public void resetXP(BaseIcon bi) {
		ArrayList<BaseIcon> al = getSelectedIcons();
		if (!al.contains(bi)) {
			al.add(bi);
		}
		for (BaseIcon tbi : al) {
			if (tbi.isPlayableIcon()) {
				tbi.resetCurrentXP();
			}
		}
	}

	public void centerOnAction(ActionEvent e) {
		BaseIcon bi = (BaseIcon)cTree.getLastSelectedPathComponent();
		if (bi != null) {
			Util.centerOn(bi, true);
		}
	}

	public void renameAction(BaseIcon obi) {
		BaseIcon bi = null;
		if (obi == null) {
			bi = (BaseIcon)cTree.getLastSelectedPathComponent();
		} else {
			bi = obi;
		}
		if (bi != null) {
			String result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
				Mapper.res.getString("ren1"), 
				Mapper.res.getString("ren2"), 
				JOptionPane.PLAIN_MESSAGE, null, null, bi.currentName());
			if (result != null) {
				Mapper.undo.push(Undo.UT_IconRename, bi);
				if (bi.isParty()) {
					renameParty(bi.currentName(), result);
				}
				bi.setName(result);
				if (!bi.isMap()) {
					while (bi != null) {
						bi.updateIcon();
						bi = bi.parentIcon;
					}
				}
			}
		}
	}
	public void sndRenameAction(KTree tree) {
		BaseIcon bi = (BaseIcon)tree.getLastSelectedPathComponent();
		if (bi != null) {
			String result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
				Mapper.res.getString("ren1"), 
				Mapper.res.getString("ren3"), 
				JOptionPane.PLAIN_MESSAGE, null, null, bi.currentName());
			if (result != null) {
				bi.setName(result);
			}
		}
	}

	public String newParty() {
		String result = null;
		result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
			Mapper.res.getString("ren4"), 
			Mapper.res.getString("newParty"), 
			JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (result != null) {
			BaseIcon bi = null;
			try {
				bi = (BaseIcon)partyRoot.getFirstChild();
			} catch (NoSuchElementException e) {
			}
			while (bi != null) { 
				if (bi.toString().equalsIgnoreCase(result)) {
					result = bi.toString();
					break;
				}
				bi = (BaseIcon)bi.getNextSibling();
			}
		}
		return(result);
	}

	/**
	 * Party (character group) related: removes the icons from their current party
	 * and, if s is not null, adds them to the party named s.
	 */
	public void joinParty(BaseIcon obi, String s)
	{
		// The clicked icon always takes part even when it is not in the selection.
		ArrayList<BaseIcon> al = getSelectedIcons();
		if (!al.contains(obi)) { al.add(obi); }
		for (BaseIcon bi : al)
		{
			if (bi.getParty() != null) // leaving party
			{
				BaseIcon pi = null;
				// getFirstChild throws when the node has no children, so an empty party folder
				// leaves pi null and skips the loop.
				try { pi = (BaseIcon)partyRoot.getFirstChild(); }
				catch (java.util.NoSuchElementException nse) { } // ignore
				for ( ; pi != null; pi = (BaseIcon)pi.getNextSibling())
				{
					if (pi.toString().equals(bi.getParty()))
					{
						BaseIcon pmi = null;
						try { pmi = (BaseIcon)pi.getFirstChild(); }
						catch (java.util.NoSuchElementException nse) { } // ignore
						for ( ; pmi != null; pmi = (BaseIcon)pmi.getNextSibling())
						{
							// Membership nodes are matched by display name, so renaming an icon
							// while in a party leaves its member node behind.
							if (pmi.toString().equals(bi.currentName()))
							{
								tm.removeNodeFromParent(pmi);
								break;
							}
						}
						bi.setParty(null);
						break;
					}
				}
			}
		}
		// A null party name means leave only: every icon has been taken out of its old party at
		// this point.
		if (s == null) { return; }
		BaseIcon bi;
		// Party folders are matched on toString, while buildPartyMenu compares currentName; both
		// must give the party name.
		try { bi = (BaseIcon) partyRoot.getFirstChild(); }
		catch (java.util.NoSuchElementException nse) { bi = null; } // ignore
		for ( ; bi != null; bi = (BaseIcon)bi.getNextSibling())
		{
			if (bi.toString().equals(s))
			{
				for (BaseIcon tbi : al)
				{
					tm.insertNodeInto(new PartyMemberIcon(tbi, false), bi, bi.getChildCount());
					tbi.setParty(s);
				}
				return;
			}
		}
		// No folder has this name yet, so a new party is created at the top of the party folder.
		bi = new PartyIcon(s, true);
		tm.insertNodeInto(bi, partyRoot, 0);
		for (BaseIcon tbi : al)
		{
			tm.insertNodeInto(new PartyMemberIcon(tbi, false), bi, bi.getChildCount());
			tbi.setParty(s);
		}
	}
	
	public void buildPartyMenu(final BaseIcon fbi, JMenu sub)
	{
		JMenuItem item;
		BaseIcon bi = null;
		try { bi = (BaseIcon) partyRoot.getFirstChild(); }
		catch (java.util.NoSuchElementException nse) { } // ignore
		// Party actions (select, gather, award XP) are offered only to icons that already belong
		// to a party.
		if (fbi.getParty() != null)
		{
			sub.add(item = new JMenuItem(Mapper.res.getString("saPMenu")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					for (BaseIcon tbi : iconTable.values())
					{
						if (tbi.getParty() != null && tbi.getParty().equals(fbi.getParty()) &&
							tbi.getParentMap() == map) 
						{ tbi.setSelected(true); }
					}
				}
			});
			if (fbi.getParentMap() == map && map != null)
			{
				sub.add(item = new JMenuItem(Mapper.res.getString("gather")));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						gatherParty(fbi);
					}
				});
			}
			sub.add(item = new JMenuItem(Mapper.res.getString("axpPMenu")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					awardPartyXP(fbi.getParty());
				}
			});
		}
		// With no party folders there is nothing to move to or join.
		if (bi == null) { return; }
		if (map != null && fbi.getParty() != null)
		{
			sub.add(new MyMenuSeparator());
			sub.add(item = new JMenuItem(Mapper.res.getString("mtcmPMenu")));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Collected first because moving an icon changes its parent map while
					// iconTable is being read.
					ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
					for (BaseIcon tbi : iconTable.values())
					{
						if (tbi.getParty() != null && tbi.getParty().equals(fbi.getParty()) &&
							tbi.getParentMap() != map) 
						{ al.add(tbi); }
					}
					for (BaseIcon ttbi : al)
					{
						if (ttbi.getParentMap() != null)
						{
							ttbi.clearPhantoms();
							ttbi.getParentMap().removeIcon(ttbi, true, ttbi.getParentMap() == map);
						}
						// The tree node is moved only after AddIcon, because the destination
						// folder comes from the icon's new parent map.
						map.AddIcon(ttbi, true);
						MapIcon mn = ttbi.getParentMap().getMapIcon();
						tm.removeNodeFromParent(ttbi);
						if (mn != null) { tm.insertNodeInto(ttbi, mn, mn.getChildCount()); }
					}
				}
			});
		}
		boolean do_sep = true;
		for ( ; bi != null; bi = (BaseIcon)bi.getNextSibling())
		{
			// The icon's own party is left out of the join list; the separator is added once,
			// before the first join entry.
			if (bi.isParty() && !bi.currentName().equals(fbi.getParty()))
			{
				if (do_sep) { do_sep = false; sub.add(new MyMenuSeparator()); }
				final String party_name = bi.currentName();
				sub.add(item = new JMenuItem(Mapper.res.getString("join") + bi.currentName()));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						ArrayList al = getSelectedIcons();
						Iterator it = al.iterator();
						while (it.hasNext())
						{
							joinParty((BaseIcon)it.next(), party_name);
						}
					}
				});
			}
		}
	}
	
	public void gatherIcons(ArrayList<BaseIcon> al, BaseIcon fbi)
	{
		// Lays the icons out in a near-square grid. For 5 icons, f = sqrt(5) ≈ 2.236, cols =
		// ceil(2.236) = 3 and rows = ceil(5/3) = 2. An empty list gives NaN, which casts to 0, so
		// no icon is placed.
		double t = (double)al.size();
		double f = Math.sqrt(t);
		int cols = (int)Math.ceil(t/f);
		int rows = (int)Math.ceil(t/(double)cols);
		// Tallest icon so far. It is not reset for each row, so every row steps down by the
		// largest size seen up to that point.
		double my = 0.0;
		Rectangle r = null;
		if (!fbi.isPlayableIcon())
		{
			// use the first playable icon that is placed on a map as the anchor
			fbi = null;
			for (BaseIcon ttbi : al) 
			{ if (ttbi.isPlayableIcon() && ttbi.getMapLocation() != null) { fbi = ttbi; break; } }
		}
		if (fbi == null) { return; }
		// The anchor position is read before the loop. gatherParty puts the anchor first, so it
		// keeps its own spot and the others line up to its right and below.
		Point2D p = fbi.getMapLocation();
		Iterator it = al.iterator();
		double xa = p.getX(), sy = p.getY();
		for (int i = 0; i < rows && it.hasNext(); i++)
		{
			double sx = xa;
			for (int j = 0; j < cols && it.hasNext(); j++)
			{
				BaseIcon tbi = (BaseIcon)it.next();
				double isize = tbi.getIconSize();
				if (isize > my) { my = isize; }
				tbi.setMapLocation(new Point2D.Double(sx, sy));
				tbi.setLocation(tbi.getScreenLocation());
				if (r == null) { r = BaseIcon.computeRepaintArea(tbi); }
				else { r = r.union(BaseIcon.computeRepaintArea(tbi)); }
				tbi.setSelected(true);
				SendMsg.moveItem(null, tbi);
				// Half a unit of spacing between neighbours.
				sx += isize + 0.5;
			}
			sy += my + 0.5;
		}
		// One repaint of the union of the old and new areas of all moved icons.
		if (r != null) { map.getMap().repaint(r); }
	}

	public void gatherParty(final BaseIcon fbi)
	{
		if (map == null) { return; }
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		MapIcon mn = map.getMapIcon();
		for (BaseIcon tbi : iconTable.values())
		{
			// Only top-level party members that are alive are gathered. Carried items have a
			// parentIcon and are skipped.
			if (tbi.getParty() != null && tbi.getParty().equals(fbi.getParty()) &&
				tbi.parentIcon == null // don't get items
				&& !tbi.isDead())
			{
				// The anchor goes first so gatherIcons leaves it where it stands.
				if (tbi.equals(fbi)) { al.add(0, tbi); }
				else { al.add(tbi); }
			}
		}
		for (BaseIcon bi : al)
		{
			if (bi.getParentMap() != map)
			{
				tm.removeNodeFromParent(bi);
				tm.insertNodeInto(bi, mn, mn.getChildCount());
				if (bi.getParentMap() != null)
				{
					bi.clearPhantoms();
					bi.getParentMap().removeIcon(bi, true, false);
				}
				map.AddIcon(bi, true);
			}
		}
		gatherIcons(al, fbi);
	}
	
	public void buildMapPartyMenu(final MapDisplay fmd, JPopupMenu menu)
	{
		JMenu sub;
		JMenuItem item;
		BaseIcon bi = null;
		
		try { bi = (BaseIcon) partyRoot.getFirstChild(); }
		catch (java.util.NoSuchElementException nse) { } // ignore
		if (bi == null) { return; }
		
		menu.add(sub = new JMenu(Mapper.res.getString("moveParty")));
		for ( ; bi != null; bi = (BaseIcon)bi.getNextSibling())
		{
			// The menu text is the party name; the listener reads it back through getText.
			item = new JMenuItem(bi.currentName(), ImageCache.getSmallIcon("party.gif"));
			sub.add(item);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JMenuItem tmi = (JMenuItem)e.getSource();
					BaseIcon[] o = getPartyMembers(tmi.getText());
					// Dead members are skipped. The last living one becomes the anchor that
					// gatherParty groups the others around.
					if (o == null || o.length == 0) { return; }
					BaseIcon last_bi = null;
					for (BaseIcon tbi : o)
					{
						if (tbi.isDead()) { continue; }
						last_bi = tbi;
						if (tbi.getParentMap() != null)
						{
							tbi.clearPhantoms();
							tbi.getParentMap().removeIcon(tbi, true, tbi.getParentMap() == fmd);
						}
						fmd.AddIcon(tbi, true);
						MapIcon mn = tbi.getParentMap().getMapIcon();
						tm.removeNodeFromParent(tbi);
						if (mn != null) { tm.insertNodeInto(tbi, mn, mn.getChildCount()); }
					}
					if (last_bi != null) { gatherParty(last_bi); }
				}
			});
		}
	}

	public void removeAction(BaseIcon bi)
	{
		TreePath[] selPaths;
		Object[] oo = null;
		if (bi == null)
		{
			selPaths = cTree.getSelectionPaths();
		}
		else
		{
			selPaths = new TreePath[1];
			selPaths[0] = new TreePath(bi);
		}
		if (selPaths == null || selPaths.length == 0) { return; }
		
		// Undo record per icon: icon, screen location, parent map, null, tree parent, index under
		// that parent. The entry stays null for icons deleted because they have no root folder.
		oo = new Object[selPaths.length];
		for (int i = 0; i < selPaths.length; i++)
		{
			bi = (BaseIcon)selPaths[i].getLastPathComponent();
			BaseIcon rn = getRootForType(bi.getType());
			// An icon with a positive parent_id goes back under that icon if it is still known,
			// not under the root folder for its type.
			if (bi.parent_id > 0L)
			{
				BaseIcon trn = findIconInTree(bi.parent_id);
				if (trn != null) { rn = trn; }
			}
			if (rn == null) { deleteAction(bi, true); continue; }
			oo[i] = new Object[]{bi, bi.getLocation(), bi.getParentMap(), 
								 null, bi.getParent(), Integer.valueOf(bi.getParent()!=null?bi.getParent().getIndex(bi):0)};
			if (bi.getParentMap() != null) 
			{ 
				bi.clearPhantoms();
				bi.getParentMap().removeIcon(bi, false, false); 
			}
			else
			{
				bi.setSelected(false);
			}
			tm.removeNodeFromParent(bi);
			tm.insertNodeInto(bi, rn, rn.getChildCount());
		}
		Mapper.undo.push(Undo.UT_Remove, oo);
		// Scrolls to the last icon handled only.
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
	}
	
	public BaseIcon getRootForType(int type)
	{
		// Type codes that are not listed give null, which removeAction and deleteAction treat as
		// having no root folder.
		BaseIcon rn = null;
		switch (type)
		{
			case BaseIcon.T_Character:
				rn = charRoot;
				break;
			case BaseIcon.T_NPC:
				rn = npcRoot;
				break;
			case BaseIcon.T_Image:
				rn = imageRoot;
				break;
			case BaseIcon.T_Movie:
				rn = movieRoot;
				break;
			case BaseIcon.T_Url:
				rn = urlRoot;
				break;
			case BaseIcon.T_Map:
				rn = mapRoot;
				break;
			case BaseIcon.T_Item:
				rn = itemRoot;
				break;
			case BaseIcon.T_Sound:
				rn = soundRoot;
				break;
			case BaseIcon.T_Doc:
				rn = docRoot;
				break;
			case BaseIcon.T_Client:
				rn = clientRoot;
				break;
			case BaseIcon.T_Adventure:
				rn = adventureRoot;
				break;
			case BaseIcon.T_Party:
				rn = partyRoot;
				break;
		}
		return rn;
	}
	
	public boolean iconsSelected()
	{
		TreePath[] selPaths = cTree.getSelectionPaths();
		if (selPaths == null || selPaths.length <= 0) { return false; }
		return true;
	}
	
	private MapDisplay getFolderParentMap(BaseIcon pbi)
	{
		MapDisplay folderParentMap = null;
		if (pbi == null || !pbi.isFolder()) { return folderParentMap; }
		// find parent map, if any
		for (BaseIcon bi = (BaseIcon)pbi.getParent();
			 bi != null; bi = (BaseIcon)bi.getParent())
		{
			if (bi.isMap() && bi.isMutable())
			{
				folderParentMap = bi.getParentMap();
				break;
			}
		}
		return folderParentMap;
	}
	
	public BaseIcon getAdventureForMap(MapDisplay md)
	{
		MapIcon mi;
		if (md != null)
		{
			mi = md.getMapIcon();
			return mi;
		}
		return null;
	}
	
	public BaseIcon findIconInTree(long id)
	{
		// The icon that is still loading is matched before the table, since it may not be in the
		// table yet.
		if (loadingIcon != null && loadingIcon.getId() == id) { return loadingIcon; }
		return iconTable.get(id);
	}

	public void addIconToTree(BaseIcon bi, boolean add_selection)
	{
		MapIcon mi = null;
		// An icon without a parent map throws here and is left out of the tree.
		try { mi = bi.getParentMap().getMapIcon(); }
		catch (NullPointerException npe) { }
		if (mi != null)
		{
			tm.insertNodeInto(bi, mi, mi.getChildCount());
			TreePath tp = new TreePath(bi.getPath());
			cTree.scrollPathToVisible(tp);
			if (add_selection) { cTree.addSelectionPath(tp); }
		}
	}

	public void removeIconFromTree(BaseIcon bi)
	{
		this.iconTable.remove(Long.valueOf(bi.getId()));
		// Detached nodes are skipped, since DefaultTreeModel rejects removing a node that has no
		// parent.
		if (bi.getParent() != null) { tm.removeNodeFromParent(bi); }
	}

	public void addIconToTable(BaseIcon bi)
	{
		iconTable.put(Long.valueOf(bi.getId()), bi);
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void removeIconFromTable(BaseIcon bi)
	{
		iconTable.remove(Long.valueOf(bi.getId()));
	}
	
	public void pickupIcon(BaseIcon picker, BaseIcon bi)
	{
		if (picker == null || bi == null) { return; }
		bi.setShowInTree(true);
		bi.clearPhantoms();
		map.removeIcon(bi, false, false);
		// A picked-up icon becomes an item, so it leaves its party first.
		if (bi.getParty() != null)
		{
			joinParty(bi, null);
		}
		picker.addItem(bi);
		tm.removeNodeFromParent(bi);
		tm.insertNodeInto(bi, picker, picker.getChildCount());
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
	}

	public void dropIcon(BaseIcon dropper, BaseIcon bi)
	{
		if (bi == null) { return; }
		dropper.removeItem(bi);
		MapDisplay destMap = dropper.getParentMap();
		if (destMap != null) { dropper.getParentMap().AddIcon(bi, false); }
		tm.removeNodeFromParent(bi);
		BaseIcon dn;
		if (destMap != null)
		{ dn = destMap.getMapIcon(); }
		else
		{ dn = getRootForType(BaseIcon.T_Item); }
		tm.insertNodeInto(bi, dn, dn.getChildCount());
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
		// An item dropped by an icon on no map is not placed.
		if (destMap == null) { return; }
		Point2D pp = dropper.getMapLocation();
		double d = bi.getIconSize();
		// Placed one icon width to the left of the dropper, then snapped to the map grid.
		bi.setMapLocation(new Point2D.Double(pp.getX() - d, pp.getY()));
		bi.setMapLocation(destMap.getMap().snapPoint(bi));
		bi.setLocation(bi.getScreenLocation());
		SendMsg.moveItem(null, bi);
	}

	public void sndDeleteAction(final KTree tree)
	{
		int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), 
									 	      Mapper.res.getString("delSnd1"),
									 	      Mapper.res.getString("delSnd2"),
									 	      JOptionPane.YES_NO_OPTION);
		if (r != JOptionPane.YES_OPTION) { return; }
		final BaseIcon bi = (BaseIcon)tree.getLastSelectedPathComponent();
		tm.removeNodeFromParent(bi);
	}

	/**
	 * Deletes the given icon, or the selected icons if bi is null.
	 * @param confirm if true, ask the user first and offer to move the icons back
	 *                to their root folder instead
	 */
	public void deleteAction(BaseIcon bi, boolean confirm)
	{
		ArrayList<BaseIcon> al = null;
		if (bi == null)
		{
			al = getSelectedIcons();
			if (al == null || al.isEmpty()) { return; }
		}
		else
		{
			al = new ArrayList<BaseIcon>();
			al.add(bi);
		}
		boolean do_remove = false;
		BaseIcon rrbi = null;
		if (confirm)
		{
			Object[] options, message = new Object[1];
			String s = Mapper.res.getString("delIcon1") + "\n";
			Iterator it = al.iterator();
			int i = 0, size = al.size();
			boolean can_remove = false;
			while (it.hasNext())
			{
				BaseIcon tbi = (BaseIcon)it.next();
				BaseIcon rbi = getRootForType(tbi.getType());
				// The "move back" option is offered only if at least one icon sits outside the
				// root folder for its type.
				can_remove = can_remove || (rbi != null && rbi != tbi.getParent());
				s += tbi.currentName();
				if (i < size-1) { s += ", "; }
				i++;
				// A line break after every fifth name keeps the dialog narrow.
				if (i % 5 == 0) { s += "\n"; }
			}
			message[0] = s;
			if (can_remove)
			{
				options = new Object[]{Mapper.res.getString("ok"), 
									   Mapper.res.getString("rPMenu"),
									   Mapper.res.getString("cancel")};
			}
			else
			{
				options = new Object[]{Mapper.res.getString("ok"), 
									   Mapper.res.getString("cancel")};
			}
			int r = KOptionPane.showOptionDialog(Mapper.getFrame(),
					   message,
					   Mapper.res.getString("delIcon2"),
					   JOptionPane.DEFAULT_OPTION,
					   JOptionPane.PLAIN_MESSAGE,
					   null,
					   options,
					   options[0]);	
			// Button indexes follow the options array. With three buttons, 1 means move back and 2
			// means cancel. With two buttons, 1 means cancel.
			if (r == JOptionPane.CLOSED_OPTION || r == 2 || (r == 1 && options.length == 2)) { return; }
			if (r == 1 && options.length == 3) { do_remove = true; }
		}
		Iterator it = al.iterator();
		while (it.hasNext())
		{
			bi = (BaseIcon)it.next();
			switch (bi.getType())
			{
				case BaseIcon.T_Map:
					if (do_remove) { removeAction(bi); }
					else
					{
						unloadMap(bi.getParentMap());
						// move PCs back to their root; drop the other children
						if (bi.getChildCount() > 0)
						{
			        		int cc = bi.getChildCount();
			        		BaseIcon bbi = null, nbi;
							try { bbi = (BaseIcon)bi.getFirstChild(); }
							catch (java.util.NoSuchElementException nse) { } // ignore
			                // The next sibling is read before the child is handled, because
			                // removeAction moves it out of this map node. cc bounds the loop.
			                for (int ii = 1; ii <= cc && bbi != null; ii++) 
			                {
			                    nbi = (BaseIcon)bbi.getNextSibling();
			    				bbi.removeSheetPanel();
			                    if (bbi.isPC()) { removeAction(bbi); }
			                    else
			                    {
									iconTable.remove(Long.valueOf(bbi.getId()));
									Mapper.iconOverlay.removeIcon(bbi);
			                    }
			                    bbi = nbi;
			        		}
						}
						final BaseIcon fbi = bi;
						// dispose and the property event run after the current event has been
						// handled.
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								Mapper.getInstance().firePropertyChange("PropChanged");
								fbi.dispose();
							}
						});
					}
					break;
				case BaseIcon.T_Character:
				case BaseIcon.T_NPC:
				case BaseIcon.T_Image:
				case BaseIcon.T_Movie:
				case BaseIcon.T_Url:
				case BaseIcon.T_Doc:
				case BaseIcon.T_Item:
				case BaseIcon.T_Sound:
				case BaseIcon.T_Note:
				case BaseIcon.T_Encounter:
				case BaseIcon.T_MapLink:
					if (do_remove) { removeAction(bi); }
					else
					{
						bi.removeSheetPanel();
						joinParty(bi, null);
						Mapper.iconOverlay.removeIcon(bi);
						if (Mapper.roundPanel != null)
						{ Mapper.roundPanel.removeIcon(bi); }
						bi.clearPhantoms();
						if (bi.parentIcon != null) { bi.parentIcon.removeItem(bi); }
						else if (bi.getParentMap() != null)
						{ bi.getParentMap().removeIcon(bi, false, false); }
						else { SendMsg.removeItem(null, bi, false, false); }
					}	
					break;
				case BaseIcon.T_Adventure:
					if (bi.getChildCount() > 0)
					{
						int cc = bi.getChildCount();
						BaseIcon bbi = null, nbi;
						try { bbi = (BaseIcon)bi.getFirstChild(); }
						catch (java.util.NoSuchElementException nse) { } // ignore
						for (int ii = 1; ii <= cc && bbi != null; ii++)
						{
							nbi = (BaseIcon)bbi.getNextSibling();
							removeAction(bbi);
							bbi = nbi;
						}
					}
					break;
				case BaseIcon.T_Party:
					BaseIcon[] bia = getPartyMembers(bi.currentName());
					for (BaseIcon pbi : bia)
					{
						pbi.setParty(null);
					}
					break;
			}
			// Nodes are detached directly, with no model events, so the reload below is what
			// updates the view. Only the last parent seen is reloaded.
			if (bi != null && !do_remove)
			{
				iconTable.remove(Long.valueOf(bi.getId()));
				if (bi.showInTree())
				{
					rrbi = (BaseIcon)bi.getParent();
					if (rrbi != null) { bi.removeFromParent(); }
				}
			}
		}
		if (rrbi != null) { tm.reload(rrbi); }
		else if (bi != null && bi.showInTree()) { tm.reload(); }
	}
	class CampaignWriter extends SwingWorker<Void,Void> {
		boolean ignore_modified;
		CampaignWriter() {
			this(false);
		}
		CampaignWriter(boolean ignore_modified) {
			this.ignore_modified = ignore_modified;
		}
		protected Void doInBackground() throws Exception {
			// Nothing is written in demo mode, or when the campaign is unmodified, unless the
			// writer was told to ignore the flag.
			if(!Mapper.isDemo2() && (modified || ignore_modified)) {
				mapper.disableInput();
				mapper.startSaving();
				writeCampaignXML();
			}
			return null;
		}
		/**
		 * Runs even when nothing was written, so enableInput and finishSaving can be called
		 * without matching disable and start calls.
		 */
		protected void done() {
			mapper.enableInput();
			mapper.finishSaving();
		}
	}

	private void clearAllData() {
		campaignImported = false;
		greetingSound = null;
		greetingImage = null;
		greetingMsg = null;

		removeQDDs();
		if(Mapper.roundPanel != null) {
			RoundPanel rp = Mapper.roundPanel;
			// Mapper.roundPanel is cleared before rp.endCombat, so any code that runs during
			// teardown already sees no active combat. endCombat uses the same order.
			mapper.removeRoundPanel();
			Mapper.roundPanel = null;
			rp.endCombat();
			roundToggle.setSelected(false);
		}
		// The calendar icon is removed in both branches, but the field is nulled only when
		// calendars are enabled.
		if(Mapper.config.calendarEnabled()) {
			if(mapper.calIcon != null) mapper.removeCalIcon();
			mapper.calIcon = null;
		}
		else if(mapper.calIcon != null)
			mapper.removeCalIcon();

		noteText.setText(null);
		msgText.setText(null);
		removeAllScripts();
		Mapper.clearMapThumbWindow();
		// Fired before map is nulled, so listeners still receive the outgoing map as the old
		// value.
		mapper.firePropertyChange("CurrentMap", map, null);
		Mapper.chatPanel.clearText(false);
		Mapper.iconOverlay.clearIcons(true);
		zoomToggle.setSelected(false);
		removeMapPanes();
		map = null;
		campaignSN = null;
		campaignSID = 0;
		iconTable.clear();
		if(tm.getRoot() != null) freeTree((BaseIcon)tm.getRoot());
		if(cTree != null) cTree.setModel(null);
		ImageCache.clearImageCache();
	}

	private void newCampaign(String name) {
		// The new root is built before clearAllData, but nothing uses it until after the old tree
		// has been freed.
		BaseIcon rbi = new BaseIcon("root",false);
		mapper.disableInput();
		clearAllData();
		fileName = null;
		if(Mapper.config.calendarEnabled()) {
			mapper.calIcon = new NewCalIcon2();
			mapper.addCalIcon();
		}
		campaign = new CampaignIcon(name);
		rbi.add(campaign);
		adventureRoot = new AdventureIcon(Mapper.res.getString("adv"),false);
		campaign.add(adventureRoot);
		mapRoot = new MapIcon(Mapper.res.getString("maps"),false);
		campaign.add(mapRoot);
		charRoot = new CharacterIcon(Mapper.res.getString("chars"),false);
		campaign.add(charRoot);
		npcRoot = new CharacterIcon(Mapper.res.getString("npcs"),false);
		// 80*2 is 160, the code that duplicateTree copies as a CharacterIcon.
		npcRoot.setType(80*2);
		campaign.add(npcRoot);
		itemRoot = new ItemIcon(Mapper.res.getString("items"),false);
		campaign.add(itemRoot);
		imageRoot = new ImgIcon(Mapper.res.getString("images"),false);
		campaign.add(imageRoot);
		soundRoot = new SoundIcon(Mapper.res.getString("sounds"),false);
		campaign.add(soundRoot);
		docRoot = new DocIcon(Mapper.res.getString("docs"),false);
		campaign.add(docRoot);
		movieRoot = new MovieIcon(Mapper.res.getString("movies"),false);
		campaign.add(movieRoot);
		urlRoot = new UrlIcon(Mapper.res.getString("urls"),false);
		campaign.add(urlRoot);
		// The party root hangs off the hidden root rather than the campaign, so it sits beside the
		// campaign node.
		partyRoot = new PartyIcon(Mapper.res.getString("parties"),false);
		rbi.add(partyRoot);
		// The tree is built and configured only the first time. Later campaigns just swap the root
		// and reattach the model that clearAllData detached.
		if(tm.getRoot() == null) {
			tm.setRoot(rbi);
			cTree = new DnDJTree(tm,this);
			ToolTipManager.sharedInstance().registerComponent(cTree);
			cTree.putClientProperty("JTree.lineStyle", "Angled");
			cTree.setEditable(true);
			cTree.setRootVisible(false);
			cTree.setShowsRootHandles(true);
			cTree.setCellEditor(new CampaignTreeCellEditor(cTree,true));
			cTree.setCellRenderer(new CampaignTreeCellRenderer());
			cTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else {
			tm.setRoot(rbi);
			cTree.setModel(tm);
		}
		if(mapItem != null) mapItem.setEnabled(false);
		iconTable.clear(); // doing a nuke-n-pave
		setModified(false);
		startAutoSave();
		SendMsg.clearAll();
		mapper.enableInput();
	}

	/**
	 * Children are freed depth first. The parent is read before detaching because it decides below
	 * whether the node is disposed.
	 */
	private void freeTree(BaseIcon bi) {
		while(bi.getChildCount() > 0) freeTree((BaseIcon)bi.getFirstChild());
		BaseIcon pbi = (BaseIcon)bi.getParent();
		bi.removeFromParent();
		// A map with a parent map has its icons removed instead of being disposed. Children of a
		// map node are never disposed here.
		if(bi.isMap() && ((MapIcon)bi).getParentMap() != null)
			((MapIcon)bi).getParentMap().removeAllIcons(true);
		else if(pbi == null || (pbi != null && !pbi.isMap()))
			bi.dispose();
	}

	public void addSNpart(String snp) {
		// Null or empty parts are ignored, and the rest are appended in the order they arrive.
		if(snp != null && snp.length() > 0) {
			if(campaignSN == null) campaignSN = snp;
			else campaignSN += snp;
		}
	}

	public void setLoadingIcon(BaseIcon bi) {
		loadingIcon = bi;
	}

	public BaseIcon duplicateTree(BaseIcon bi, BaseIcon pn,
	boolean bump_num, boolean append_num) {
		BaseIcon nbi = null;
		// Only these type codes can be copied. Any other type returns null, so that node and its
		// whole subtree are left out of the copy.
		switch(bi.getType()) {
			case BaseIcon.T_Folder:
				nbi = new FolderIcon((FolderIcon)bi); break;
			case BaseIcon.T_Item:
				nbi = new ItemIcon((ItemIcon)bi); break;
			case BaseIcon.T_NPC:
				nbi = new CharacterIcon((CharacterIcon)bi); break;
			case BaseIcon.T_Doc:
				nbi = new DocIcon((DocIcon)bi); break;
			case BaseIcon.T_Url:
				nbi = new UrlIcon((UrlIcon)bi); break;
			case BaseIcon.T_Movie:
				nbi = new MovieIcon((MovieIcon)bi); break;
			case BaseIcon.T_Image:
				nbi = new ImgIcon((ImgIcon)bi); break;
			case BaseIcon.T_Sound:
				nbi = new SoundIcon((SoundIcon)bi); break;
			case BaseIcon.T_Encounter:
				nbi = new EncounterIcon((EncounterIcon)bi); break;
			default:
				System.out.println("2." + Mapper.res.getString("unType") + bi.getType());
				return null;
		}
		nbi.setId();
		if(nbi.getComp() != null) {
			if(Mapper.config.iconTooltipsEnabled())
				ToolTipManager.sharedInstance().registerComponent(nbi.getComp());
			else
				ToolTipManager.sharedInstance().unregisterComponent(nbi.getComp());
		}
		// The counter lives on the source icon, so repeated pastes of the same icon go on
		// numbering from where the last one stopped.
		if(bump_num && bi.isPlayableIcon()) {
			bi.pasteCount++;
			if(bi.pasteCount > 0 && append_num) {
				String name = nbi.currentName();
				if(Mapper.config.prependNums()) {
					char start_char = (char)0;
					// A leading '~' or '!' is removed before the number is parsed and put back in
					// front of the new "#n " prefix.
					if(name.startsWith("~") || name.startsWith("!")) {
						start_char = name.charAt(0);
						name = name.substring(1);
					}
					// With prepended numbers, a name like "#3 Goblin" becomes "Goblin" and raises
					// pasteCount to at least 4. If there is no space after '#', the substring
					// throws, the name is kept whole and the count stays as it was.
					if(name.startsWith("#")) {
						int c = 0;
						int idx = name.indexOf(' ');
						try {
							c = Integer.parseInt(name.substring(1,idx));
							name = name.substring(idx+1);
						} catch(Exception ex) {}
						if(c >= bi.pasteCount) bi.pasteCount = c+1;
					}
					if(start_char != (char)0)
						nbi.setName(Character.toString(start_char)+"#"+bi.pasteCount + " " + name);
					else
						nbi.setName("#"+bi.pasteCount+" "+name);
				} else {
					// With appended numbers, "Goblin  #2" becomes "Goblin" with the spaces before
					// '#' trimmed, and pasteCount rises to at least 3. If the text after '#' is
					// not a number, the name is kept as it is.
					int idx = name.lastIndexOf('#');
					if(idx != -1) {
						int c = 0;
						try {
							c = Integer.parseInt(name.substring(idx+1));
							while(idx > 0 && name.charAt(idx-1) == ' ') idx--;
							name = name.substring(0,idx);
						} catch(Exception ex) {}
						if(c >= bi.pasteCount) bi.pasteCount = c+1;
					}
					nbi.setName(name+" #"+bi.pasteCount);
				}
			}
		}
		// With no parent, the copy is neither registered nor attached, but its children are still
		// attached under it.
		if(pn != null) {
			addIconToTable(nbi);
			pn.add(nbi);
		}
		int j = bi.getChildCount();
		for(int i=0;i<j;i++) {
			BaseIcon child = (BaseIcon)bi.getChildAt(i);
			duplicateTree(child,nbi,bump_num,append_num);
		}
		return nbi;
	}

	public void playSound(boolean send_to_players, String s) {
		File f = new File(FileUtil.addContent(s));
		if(f.exists()) {
			try {
				// A script can veto the sound. The veto message is then taken as a replacement
				// file, and nothing plays if that file does not exist.
				KWScript.fireVetoableChange("SoundEvent",null,s);
			} catch(PropertyVetoException ex) {
				f = new File(FileUtil.addContent(ex.getMessage()));
				if(!f.exists()) return;
			}
			Mapper.audioPanel.playSound(send_to_players,f);
		}
	}

	public void startCombat() {
		if(Mapper.roundPanel == null) {
			roundToggle.setSelected(true);
			playSound(true,Mapper.csp.combatStartSound());
			if(Mapper.config.anncEvents()) {
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setMasterMsg("Combat has begun!");
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
			// The round panel is created before the event fires, so listeners receive it.
			Mapper.roundPanel = new RoundPanel(0);
			if(Mapper.config.useBigRP()) mapper.addRoundPanel();
			SendMsg.roundPanel(null);
			fireEvent(new CombatEvent(Mapper.roundPanel,CombatEvent.CombatStarted,
				0,Mapper.roundPanel.getInit()));
		}
	}

	public void endCombat() {
		if(Mapper.roundPanel != null) {
			RoundPanel rp = Mapper.roundPanel;
			mapper.removeRoundPanel();
			Mapper.roundPanel = null;
			rp.endCombat();
			if(Mapper.config.anncEvents()) {
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setMasterMsg("Combat has finished.");
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
			fireEvent(new CombatEvent(rp,CombatEvent.CombatEnded,-1,-100000));
			mapper.firePropertyChange("CombatEnded");
			roundToggle.setSelected(false);
		}
	}

	public void measureAction() {
		// With no map, measuring is forced off and the toggle is cleared.
		if(map == null) {
			mapper.measuring = false;
			measureToggle.setSelected(false);
			return;
		}
		// Returns when the toggle already matches, so the pickup, targeting and banding aborts run
		// only on a real change.
		if(mapper.measuring == measureToggle.isSelected()) return;
		mapper.measuring = measureToggle.isSelected();
		map.abortPickup();
		map.abortTargeting();
		map.cleanupAfterBanding();
		if(mapper.measuring) {
			map.setCursor(Mapper.getInstance().cursor_pointing);
		} else {
			map.setCursor(Cursor.getDefaultCursor());
		}
	}

	private void roundAction(ActionEvent e) {
		if(roundToggle.isSelected()) {
			startCombat();
		} else {
			if(Mapper.roundPanel != null) {
				// shift-click ends combat without asking
				if((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0
				&& Mapper.roundPanel.getRound() != 0) {
					// The confirmation is asked only after the first round has started. Only an
					// explicit Yes ends combat; No or closing the dialog keeps it running.
					int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),Mapper.res.getString("endCombat1"),Mapper.res.getString("endCombat2"),JOptionPane.YES_NO_OPTION);
					if(r != JOptionPane.YES_OPTION) {
						roundToggle.setSelected(true);
						return;
					}
				}
				endCombat();
			}
		}
	}

/***************************** MESSAGING STUFF ************************/
	public void SendMessageToClient(String id, String msg) {
		BaseIcon bi = findClientNode(id);
		if(bi != null) {
			SendMsg.message(bi,msg);
			addMsgText(null,msg);
		}
	}
	public void sendMessageAction(final BaseIcon bi) {
		if(bi != null) {
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String r = msgDialog(bi.currentName());
				if(r != null) {
					SendMsg.message(bi,r);
					addMsgText(null,r);
				}
			}
			});
		}
	}
	private void disconnectAllClients() {
		// The client list is taken before clientRoot is dropped.
		ArrayList<BaseIcon> clients = getClients();
		clientRoot = null; // let it get GCed now
		for(BaseIcon bi : clients) {
			((ClientIcon)bi).client.disconnect();
		}
	}
	private void sendMessageToAllAction() {
		String r = msgDialog("all");
		if(r == null) return;
		for(BaseIcon bi : getClients())
			SendMsg.message(bi,r);
		addMsgText(null,r);
	}

/***************************** LOAD/SAVE STUFF ************************/
	private boolean hasDemo(String fileName) {
		return "defs/3rdEdition.xml".equals(fileName)
		 || "defs/4thEdition.xml".equals(fileName);
	}
	private void selectDemoCampaign() {
		if(campaign != null && modified && !Mapper.isDemo2()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),Mapper.res.getString("mod1"),Mapper.res.getString("mod2"),JOptionPane.YES_NO_OPTION);
			if(r != JOptionPane.YES_OPTION) return;
		}
		ArrayList<Pair<String>> defs = new ArrayList<Pair<String>>();
		// The list is copied, so removing non-demo entries leaves the configured list unchanged.
		defs.addAll(Mapper.config.getDefs());
		for(Iterator<Pair<String>> it=defs.iterator();it.hasNext();) {
			Pair<String> p = it.next();
			if(!hasDemo(p.getSecond())) it.remove();
		}
		if(defs.size() > 0) {
			final JComboBox defCombo = new JComboBox<Object>(defs.toArray());
			defCombo.setEditable(false);
			Object[] options = {Mapper.res.getString("ok"),Mapper.res.getString("cancel")};
			JPanel p = new JPanel(new BorderLayout());
			JLabel l = new JLabel(Mapper.res.getString("ldc2"));
			p.add(l,BorderLayout.NORTH);
			p.add(Box.createVerticalStrut(10),BorderLayout.CENTER);
			p.add(defCombo,BorderLayout.SOUTH);
			int r = KOptionPane.showOptionDialog(Mapper.getFrame(),p,Mapper.res.getString("ldc1"),JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
			if(r != JOptionPane.OK_OPTION) return;
			final String defID = defs.get(defCombo.getSelectedIndex()).getSecond();
			// The demo is loaded off the event thread.
			new SwingWorker<Void,Void>() {
				protected Void doInBackground() throws Exception {
					loadDemoCampaign(defID);
					return null;
				}
			}.execute();
		}
	}
	private void newCampaignAction() {
		if(campaign != null && modified) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),Mapper.res.getString("mod1"),Mapper.res.getString("mod2"),JOptionPane.YES_NO_OPTION);
			if(r != JOptionPane.YES_OPTION) return;
		}
		ArrayList<Pair<String>> defs = Mapper.config.getDefs();
		if(defs.size() > 0) {
			final JComboBox defCombo = new JComboBox<Object>(defs.toArray());
			defCombo.setEditable(false);
			int i=0;
			for(Pair<String> p : defs) {
				if(p.getSecond().equals(Mapper.config.getDef())) {
					defCombo.setSelectedIndex(i);
					break;
				}
				i++;
			}
			Object[] options = {Mapper.res.getString("ok"),Mapper.res.getString("cancel")};
			Object[] message = new Object[4];
			JLabel l = new JLabel(Mapper.res.getString("nc1"));
			message[0] = l;
			message[1] = defCombo;
			l = new JLabel(Mapper.res.getString("nc2"));
			message[2] = l;
			final JTextField tf = new JTextField(Mapper.res.getString("mod2"));
			message[3] = tf;
			// Queued so that focus and selection are applied once the dialog is showing.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tf.selectAll();
				tf.requestFocus();
			}
			});
			int r = KOptionPane.showOptionDialog(Mapper.getFrame(),message,Mapper.res.getString("mod2"),JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
			if(r != JOptionPane.OK_OPTION) return;
			int idx = defCombo.getSelectedIndex();
			String sd = defs.get(idx).getSecond();
			if(!sd.equals(Mapper.config.getDef())) {
				String old_def = Mapper.config.getDef();
				CSParser old_csp = Mapper.csp;
				removeQDDs();
				Mapper.config.setDef(sd);
				Mapper.config.save();
				Mapper.csp = new CSParser();
				try {
					Mapper.csp.loadDefinition(MyProps.getWorkingDir() + "/" + Mapper.config.getDef());
				} catch(Exception ex) {
					Mapper.csp.setErrorString(ex.toString());
				}
				// If the new definition fails to load, the old definition and parser are restored
				// and the config is saved again. Only a successful switch disposes the old parser.
				if(!Mapper.csp.isValid()) {
					String err = Mapper.csp.getErrorString();
					Mapper.config.setDef(old_def);
					Mapper.config.save();
					Mapper.csp = old_csp;
					JOptionPane.showMessageDialog(Mapper.getFrame(),Mapper.res.getString("defErr1")+err);
				} else if(old_csp != null)
					old_csp.dispose();
				// Runs whether or not the switch succeeded, so the title and description follow
				// whichever parser is now active.
				Mapper.csp.setContentDir(Mapper.config.getContentDir());
				setTitle(MasterTitle + " - " + Mapper.csp.getID());
				loadDescFile();
			}
			newCampaign(tf.getText());
		}
	}
	public void saveCampaignAction(boolean in_thread) {
		// An imported or unnamed campaign always asks for a file. The imported flag clears only
		// once a name is chosen.
		if(fileName == null || campaignImported) {
			fileName = loadSaveDialog(false,false);
			if(fileName != null) campaignImported = false;
		}
		if(fileName != null) {
			// A threaded save passes true, so it writes even an unmodified campaign.
			if(in_thread) (new CampaignWriter(true)).execute();
			else {
				mapper.disableInput();
				writeCampaignXML();
				mapper.enableInput();
			}
		}
	}

	private void saveCampaignAsAction() {
		if(!Mapper.isDemo2()) {
			String f;
			f = loadSaveDialog(false,false);
			if(f != null) {
				fileName = f;
				if(fileName != null) campaignImported = false;
				(new CampaignWriter(true)).execute();
			}
		}
	}
/***************************** END LOAD/SAVE STUFF ************************/

/***************************** NEW ADVENTURE STUFF ************************/
	private void newAdventureAction() {
		String result = "";
		// An empty name asks again, and Cancel returns null and aborts.
		while(result.length() == 0) {
			result = (String)JOptionPane.showInputDialog(Mapper.getFrame(),
				Mapper.res.getString("newAdv1"),
				Mapper.res.getString("newAdv2"),
				JOptionPane.PLAIN_MESSAGE,
				null,
				null,
				null);
			if(result == null) return;
		}
		BaseIcon bi = new AdventureIcon(result);
		tm.insertNodeInto(bi, adventureRoot, adventureRoot.getChildCount());
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

/***************************** END NEW ADVENTURE STUFF ************************/
    
    public void loadMap(MapIcon mi) {
      MapDisplay md = mi.getParentMap();
      // mapList does not check for duplicates, so loading the same map twice adds it twice.
      mapList.add(md);
      try {
        md.loadMapImage();
        if (Mapper.config.mapsDocked()) {
            mapPane.addTab(mi.toString(), md.getScrollComponent());
        } else {
            md.dockMap();
        }
      } catch (OutOfMemoryError e) {
        JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("noMem"));
      }
      setStatusText(Mapper.res.getString("loadMap") + mi);
      md.setBounds();

      // Center the docked map once the tab has been laid out
      if (Mapper.config.mapsDocked()) { 
        final MapDisplay fmd = md;
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            Util.centerOn(fmd, fmd.getMapPoint(), false);
          }
       });
      }
    }


    /**
     * Shows the given map, or the map selected in the campaign tree when imi is null.
     */
    public void loadMapAction(MapIcon imi, final boolean from_campaign_load) {

        // With no argument the map comes from the tree selection. If nothing is selected, or the
        // selection is not a MapIcon, the call returns quietly.
        if (imi == null) {
            Object o = cTree.getLastSelectedPathComponent();
            if (o == null ||
                    !(o instanceof MapIcon)) {
                return;
            }
            imi = (MapIcon)o;
        } else {
            cTree.scrollPathToVisible(new TreePath(imi.getPath()));
        }

        // Asking for the map that is already current does nothing, apart from the tree scroll
        // above.
        if (map != imi.getParentMap()) {
            MapDisplay tmd = null;
            
            // The array is a snapshot of the synchronized list, so the loop is not disturbed by
            // adds or removes made while it runs.
            MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
            
            for (int i = 0; i < maps.length; i++) {
                tmd = maps[i];
                
                // A map that is already loaded is only brought forward and focused. Its image is
                // not reloaded and no CurrentMap change is fired.
                if (tmd == imi.getParentMap()) {
                    setCurrentMap(tmd);
                    
                    updateNode(tmd.getMapIcon());
                    
                    if (Mapper.config.mapsDocked()) {
                        mapPane.setSelectedComponent(map.getScrollComponent());
                    } else {
                        map.showMap();
                    }
                    
                    map.requestFocus();
                    
                    return;
                }
            }
            
            // Listeners get the old map with a null new value before the new map is announced.
            // Zoom is switched off through zoomAction so its side effects run, not just the toggle
            // state.
            if (map != null) {
                mapper.firePropertyChange("CurrentMap", map, null);
                Mapper.clearMapThumbWindow();
                if (zoomToggle.isSelected()) {
                    zoomToggle.setSelected(false);
                    zoomAction();
                }
                
                // Unless the machine is configured as big, the outgoing map is unloaded and
                // dropped from mapList and the tab pane. On a big machine it stays in mapList, so
                // a later switch back finds it in the loop above without reloading its image.
                if (!Mapper.config.bigMachine()) {
                    if (Mapper.getCurrentDiceDialogIcon() != null) {
                        Mapper.getCurrentDiceDialogIcon().showQDD(false);
                    }
                    mapList.remove(map);
                    map.undisplay();
                    
                    // Either exception is swallowed so a failed tab removal cannot stop the map
                    // switch.
                    try {
                        mapPane.remove(map.getScrollComponent());
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // OK
                    } catch (IllegalArgumentException e) {
                      // OK
                    }
                    map = null;
                }
            }

            final MapDisplay fmd = imi.getParentMap();
            // The current map stays null from here until the deferred load below finishes, so code
            // that runs in between sees no current map.
            map = null;
            mapList.add(fmd);
            
            updateNode(imi);
            
            // Loading is deferred to a later event. Input stays disabled from the start of the
            // load until the nested runnable below has centered the map.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    mapper.disableInput();

                    try {
                        fmd.loadMapImage();
                        if (Mapper.config.mapsDocked()) {
                            // New tabs go in at index 0 and are selected, so the most recently
                            // loaded map is the leftmost tab.
                            mapPane.insertTab(fmd.getMapIcon().toString(), null, fmd.getScrollComponent(), null, 0);
                            mapPane.setSelectedIndex(0);
                        } else {
                            fmd.dockMap();
                        }  
                    } catch (OutOfMemoryError e) {
                        JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("noMem"));
                    }

                    // The map becomes current even when its image ran out of memory, after the
                    // message has been shown.
                    map = fmd;

                    if (mapItem != null) {
                      mapItem.setEnabled(true);
                    }
                    
                    setStatusText(Mapper.res.getString("loadMap") + map.getMapIcon());

                    map.setBounds();

                    // Centering and focus wait one more event so the newly inserted tab has been
                    // laid out. map is checked again because another action may have cleared it
                    // before this runs.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (map != null) {
                              Util.centerOn(map, map.getMapPoint(), true);
                              
                              map.requestFocus();
                              mapper.firePropertyChange("CurrentMap", null, map);
                            }

                            mapper.enableInput();

                            // A map opened as part of loading a campaign does not mark the
                            // campaign as modified. Only a user-driven switch does.
                            if (!from_campaign_load) {
                              setModified(true);
                            }
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Creates a new map through the grid dialog and adds it under the selected tree node.
     */
    
    public void newMapAction() {
        
        if (Mapper.isDemo3()) { return; }
        
        BaseIcon bi = (BaseIcon)cTree.getLastSelectedPathComponent();
        MapBackground mb = new MapBackground();

        // Have to nullify the current map
        
        MapDisplay tmap = map;
        map = null;

        // The previous map is put back on every way out of this method: when the dialog fails to
        // build, when it is cancelled, and before the old map is torn down on success.
        GridDialog gd;
        
        try {               
            gd = new GridDialog(Mapper.getFrame(), true, mb);
        } catch (Exception e) {
            Mapper.updateDebug(e);
            map = tmap;
            return;
        }
        
        if (gd.showDialog()) {
            
            // The old map is restored first so it can be undisplayed and taken out of mapList and
            // the tab pane.
            map = tmap;

            if (map != null) {
                Mapper.chatPanel.abort();
                
                if (zoomToggle.isSelected()) {
                    zoomToggle.setSelected(false);
                    zoomAction();
                }
                
                if (!Mapper.config.bigMachine()) {
                    map.undisplay();
                    
                    synchronized(mapPane) {
                        try {
                            mapPane.remove(map.getScrollComponent());
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // OK
                        } catch (IllegalArgumentException e) {
                          // OK
                        }
                    }
                    
                    mapList.remove(map);
                }
            }
            
            map = new MapDisplay();
            mapList.add(map);
            mb.loadImage(map);
            map.setMap(mb);

            Util.centerOn(map, map.getMapPoint(), false);
            
            mapper.firePropertyChange("CurrentMap", null, map);
            
            // The map name is the image file name without its extension, for example "Castle.JPG"
            // becomes "Castle" and "Keep.jpeg" becomes "Keep". The test ignores case but the cut
            // is made on the original name. Other extensions are kept, so "plan.bmp" stays
            // "plan.bmp".
            String min = new File(mb.getImageName()).getName();
            
            String lmin = min.toLowerCase();
            
            if ((lmin.endsWith(".jpg")) ||
                    (lmin.endsWith(".gif")) ||
                    (lmin.endsWith(".png"))) {
                min = min.substring(0, min.length() - 4);
            } else if (lmin.endsWith(".jpeg")) {
                min = min.substring(0, min.length() - 5);
            }
            
            MapIcon mi = new MapIcon(min);
            mi.setParentMap(map);
            
            map.setMapIcon(mi);

            synchronized(mapPane) {
                // The new map always gets tab 0 and is selected.
                mapPane.insertTab(map.getMapIcon().toString(), null, map.getScrollComponent(), null, 0);
                mapPane.setSelectedIndex(0);
            }
            
            // The new map node is appended as the last child of the node that was selected when
            // the action started.
            tm.insertNodeInto(mi, bi, bi.getChildCount());
            
            TreePath tp = new TreePath(mi.getPath());            
            cTree.scrollPathToVisible(tp);
            cTree.setSelectionPath(tp);

            if (mapItem != null) {
              mapItem.setEnabled(true);
            }
            
            Mapper.getInstance().firePropertyChange("PropChanged");
            
            if (Mapper.roundPanel != null) {
                Mapper.roundPanel.recreateMini();
            }
            
            // Focus is requested after the pending tab and tree updates have been handled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    map.requestFocus();
                }
            });

        } else {
            map = tmap;
        }
    }
    
    public void newCharAction() {
        
        if (Mapper.isDemo2()) { return; }
        
        CharacterIcon ci = new CharacterIcon();
        
        ci.setDisplayCharSheet(true);
        
        EditIconDialog cd = new EditIconDialog(Mapper.getFrame(), ci,
                Mapper.res.getString("newChar"));

        // The character is added only when the edit dialog is confirmed.
        if (cd.showDialog()) {
            Mapper.iconOverlay.addIcon(ci);
            addIcon(null, ci);
        }
    }
    
    public void newFolderAction(BaseIcon bi) {
        
        String r = (String)JOptionPane.showInputDialog(Mapper.getFrame(), Mapper.res.getString("fol1"),
                Mapper.res.getString("fol2"), JOptionPane.PLAIN_MESSAGE, null, null, "Folder");
        
        // A cancelled dialog returns null and an empty name is refused, so neither creates a
        // folder.
        if (r != null && r.length() > 0) {
            FolderIcon fi = new FolderIcon(r, true);
            
            tm.insertNodeInto(fi, bi, bi.getChildCount());
            
            showNode(fi);
            
            Mapper.getInstance().firePropertyChange("PropChanged");
        }
    }
    
    public void newDocAction(BaseIcon bi) {
        
        File f;
        
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            // Add a custom file filter and make it the selected one
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "htm", "html", "txt" }, Mapper.res.getString("htmlType"));
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            // Add file previewer
            chooser.setAccessory(new FilePreviewer(chooser));
            
            File ff = new File(Mapper.config.getDocDir());
            
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }
            
            chooser.setDialogTitle(Mapper.res.getString("selDoc"));
            
            // The directory listener is attached only while the chooser is open and is removed as
            // soon as it returns.
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(Mapper.getFrame());
            
            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            // 0 is JFileChooser.APPROVE_OPTION. Cancel or an error leaves the tree unchanged.
            if (retval != JFileChooser.APPROVE_OPTION) {
                return;
            }
            
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("selDoc"),
    			Mapper.config.getDocDir(), true,
    			new String[] { ".htm", ".html", ".txt" }, true, true);    
        }
        
        // A null choice or a file that does not exist is ignored without a message.
        if (f != null && f.exists()) {
            
            // Files outside the content directory are refused with an error. The remembered
            // document directory changes only for an accepted file.
            if (FileUtil.withinContent(f)) {
                Mapper.config.setDocDir(f.getParent());
                
                DocIcon di = new DocIcon(f.getName());
                di.setFileName(f.getPath());
                
                tm.insertNodeInto(di, bi, bi.getChildCount());
                
                TreePath tp = new TreePath(di.getPath());
                cTree.scrollPathToVisible(tp);

                // A document added under a map node is also placed on that map.
                if (bi instanceof MapIcon) {
                  bi.getParentMap().AddIcon(di, false);
                }

            } else {
                JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
            }
        }
    }
    
    public void newUrlAction(BaseIcon bi) {
        
        Object [] message = new Object[1];
        
        JPanel p = new JPanel();
        
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(new JLabel(Mapper.res.getString("url0")));
        
        final JTextField nameText = new JTextField("URL");
        
        p.add(nameText);
        
        p.add(new JLabel(Mapper.res.getString("url1")));
        
        JTextField urlText = new JTextField();
        
        p.add(urlText);
        
        message[0] = p;
        
        // This is queued before the modal dialog opens, so it runs inside the dialog's event loop.
        // The preset name is then selected and typing replaces it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                nameText.selectAll();
                nameText.requestFocus();
            }
        });
        
        int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res.getString("url2"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        
        
        // A name and a URL are both required. A blank field, Cancel or closing the dialog adds
        // nothing.
        if (r == JOptionPane.OK_OPTION
                && nameText.getText().length() > 0 && urlText.getText().length() > 0) {
            
            UrlIcon di = new UrlIcon(nameText.getText(), true);
            di.setURL(urlText.getText());
            
            tm.insertNodeInto(di, bi, bi.getChildCount());
            
            TreePath tp = new TreePath(di.getPath());
            
            cTree.scrollPathToVisible(tp);

            if (bi instanceof MapIcon) {
                bi.getParentMap().AddIcon(di, false);
            }
            
        }
    }
    
    public void newNoteAction(BaseIcon bi) {
        
        Object[] message = new Object[4];
        
        JTextField tf = new JTextField();
        
        JTextArea txt = new JTextArea();
        JScrollPane sp = new JScrollPane();
        
        txt.setLineWrap(true);
        txt.setDragEnabled(true);
        txt.setWrapStyleWord(true);
        txt.setRows(10);
        txt.setColumns(60);
        sp.getViewport().add(txt, null);
        
        message[0] = Mapper.res.getString("nnote1");
        message[1] = tf;
        message[2] = Mapper.res.getString("nnote2");
        message[3] = sp;
        
        Focuser.focus(tf);
        
        int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res.getString("nnote3"),
                JOptionPane.OK_CANCEL_OPTION);
        
        // A note is created only when both its name and its text are non-empty.
        if (r == JOptionPane.OK_OPTION && txt.getText().length() > 0 && tf.getText().length() > 0) {
            
            NoteIcon ni = new NoteIcon();
            
            ni.setName(tf.getText());
            ni.setNote(txt.getText());
            
            tm.insertNodeInto(ni, bi, bi.getChildCount());
            
            TreePath tp = new TreePath(ni.getPath());
            cTree.scrollPathToVisible(tp);

            if (bi instanceof MapIcon) {
                bi.getParentMap().AddIcon(ni, false);
            }
        }
    }
    
    public void newImageAction(BaseIcon bi) {
        
        if (Mapper.isDemo2()) { return; }
        
        File f;
        
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            // Add a custom file filter and make it the selected one
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "gif", "jpe", "jpg", "png" }, Mapper.res.getString("imgType"));
            
            ExampleFileView fileView = new ExampleFileView();
            
            fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
            fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
            fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
            fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
            
            chooser.setFileView(fileView);
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            // Add file previewer
            chooser.setAccessory(new FilePreviewer(chooser));
            
            File ff = new File(Mapper.config.getImageDir());
            
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }
            
            chooser.setDialogTitle(Mapper.res.getString("imgTitle"));
            
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(Mapper.getFrame());
            
            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            if (retval != JFileChooser.APPROVE_OPTION) {
                return;
            }

            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("imgTitle"),
    			Mapper.config.getImageDir(), true,
    			new String[] { ".gif", ".jpe", ".jpg", ".jpeg", ".png" }, true, true);
        }
        
        if (f != null && f.exists()) {
            
            // Same rule as for documents: only files inside the content directory are added, and
            // only they update the remembered image directory.
            if (FileUtil.withinContent(f)) {
                Mapper.config.setImageDir(f.getParent());
                
                ImgIcon imi = new ImgIcon(f.getName());
                imi.setFileName(f.getPath());
                
                tm.insertNodeInto(imi, bi, bi.getChildCount());
                TreePath tp = new TreePath(imi.getPath());
                cTree.scrollPathToVisible(tp);

                if (bi instanceof MapIcon) {
                  bi.getParentMap().AddIcon(imi, false);
                }
            } else {
                JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
            }
        }
    }
    
    public void newMovieAction(BaseIcon bi) {
        
        if (Mapper.isDemo2()) { return; }
        
        File f;

        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            // Add a custom file filter and make it the selected one
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "mov", "mpg", "mpeg", "avi", "swf" }, Mapper.res.getString("movType"));
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            File ff = new File(Mapper.config.getMovieDir());
            
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }
            
            chooser.setDialogTitle(Mapper.res.getString("movTitle"));
            
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(Mapper.getFrame());
            
            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            if (retval != JFileChooser.APPROVE_OPTION) {
                return;
            }

            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("movTitle"),
    			Mapper.config.getMovieDir(), true,
    			new String[] { ".mov", ".mpg", ".mpeg", ".avi", ".swf" },
    			true, true);
        }

        if (f != null && f.exists()) {
            
            // Same rule as for documents: only files inside the content directory are added, and
            // only they update the remembered movie directory.
            if (FileUtil.withinContent(f)) {
                Mapper.config.setMovieDir(f.getParent());
                
                MovieIcon imi = new MovieIcon(f.getName());
                imi.setFileName(f.getPath());
                
                tm.insertNodeInto(imi, bi, bi.getChildCount());
                
                TreePath tp = new TreePath(imi.getPath());
                cTree.scrollPathToVisible(tp);

                if (bi instanceof MapIcon) {
                  bi.getParentMap().AddIcon(imi, false);
                }
            } else {
                JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
            }
        }
    }
    
    public void newEncounterAction(MapDisplay md) {
        
        // A null display is ignored. The encounter is attached under that display's map icon and
        // placed on that display.
        if (Mapper.isDemo2() || md == null) { return; }
        
        BaseIcon bi = md.getMapIcon();

        EncounterIcon ei = new EncounterIcon(Mapper.res.getString("enTitle"), true);
        
        // Backing out of the encounter editor creates nothing.
        if (!ei.editEncounter(true)) {
            return;
        }
        
        tm.insertNodeInto(ei, bi, bi.getChildCount());
        
        TreePath tp = new TreePath(ei.getPath());
        cTree.scrollPathToVisible(tp);            

        md.AddIcon(ei, false);
    }
    
    public void editDice() {
        
        Object[] options = { Mapper.res.getString("ok"), Mapper.res.getString("cancel") };
        Object[] message = new Object[3];
        // One text field per die slot, indices 0 through 9.
        JTextField[] tf = new JTextField[10];

        JPanel p1 = new JPanel();
        
        JLabel l = new JLabel(Mapper.res.getString("diceDef"));
        
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        
        for (int i = 0; i < 10; ++i) {
            JPanel p2 = new JPanel();
            
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            
            p2.add(new JLabel(Integer.toString(i) + ": "));
            
            tf[i] = new JTextField(Mapper.config.getDie(i), 30);
            
            p2.add(tf[i]);
            
            p1.add(p2);
        }
        
        message[0] = l;
        message[1] = Mapper.res.getString("edDice1");
        message[2] = p1;
        
        int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, Mapper.res.getString("edDice2"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
        
        // The options are custom, so the result is the index of the clicked button. "ok" is index
        // 0, which equals OK_OPTION. Cancel gives 1 and closing the dialog gives -1.
        if (r != JOptionPane.OK_OPTION) return;

        // All ten slots are stored exactly as typed, empty ones included.
        for (int i = 0; i < 10; ++i) {
          Mapper.config.setDie(i, tf[i].getText());
        }
        
        saveConfig();
        SendMsg.customDice(null);
    }
    
    // Used to export custom dice definitions to a text file.
    
    public void exportDice() {
        
        File f;

        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            ExampleFileFilter filter = new ExampleFileFilter(new String[] { "txt" }, Mapper.res.getString("textType"));
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            chooser.setDialogTitle(Mapper.res.getString("ecdTitle"));
            
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            
            int rc = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
            
            if (rc != JFileChooser.APPROVE_OPTION) { return; }
            
            // Demo mode stops here, after the chooser was approved and before anything is written.
            if (Mapper.isDemo()) { return; }
            
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("ecdTitle"),
    			null, false, new String[] { ".txt" }, false, true);    
        }
        
        if (f == null) { return; }
        
        mapper.disableInput();
        
        // The check is case sensitive, so "dice" becomes "dice.txt" and "dice.TXT" becomes
        // "dice.TXT.txt".
        if (!f.getPath().endsWith(".txt")) {
            f = new File(f.getPath() + ".txt");
        }
        
        try {
            PrintStream ps = new PrintStream(new FileOutputStream(f));
            
            ps.println("# raltaRen.Werks Custom Dice File");
            ps.println("#");
            ps.println("# Format: Index{tab}Dice Expression");
            ps.println("#");
            ps.println("# Lines that begin with a `#' are ignored");
            ps.println("#");
            ps.println("# Index must be >= 0 and < 10");
            ps.println("#");

            // Only slots with a non-empty definition are written, one "index TAB expression" line
            // each. For example, slot 3 holding "2d6" gives the line "3\t2d6".
            for (int i = 0; i < 10; ++i) {
              if (Mapper.config.getDie(i) != null && Mapper.config.getDie(i).length() > 0) {
                ps.println(i + "\t" + Mapper.config.getDie(i));
              }
            }

            ps.flush();
            ps.close();
            
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdeMsg1"));
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdeMsg2") + e);
        }
        
        mapper.enableInput();
    }

    /**
     * Import Custom Dice.
     */
    public void importDice() {
        Object[] options = {Mapper.res.getString("ok"), Mapper.res.getString("cancel")};
        Object[] message = new Object[1];
        message[0] = Mapper.res.getString("cdiMsg1");
        int r = JOptionPane.showOptionDialog(Mapper.getFrame(), message,
                Mapper.res.getString("cdiMsg2"), JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // r is 0 only for the OK button. Cancel gives 1 and closing the dialog gives -1.
        if (r != 0)
            return;
        if (Mapper.isDemo3())
            return;
        File f;
        if (Mapper.isMacUI) {
            f = FileUtil.macChooseFile(Mapper.res.getString("cdiMsg2"), null, true,
                    new String[]{".txt"}, false, false);
        } else {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"},
                    Mapper.res.getString("textType"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("cdiMsg2"));
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            int rc = chooser.showOpenDialog(Mapper.getFrame());
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo())
                return;
            f = chooser.getSelectedFile();
        }
        if (f == null)
            return;
        // Input stays disabled while the file is read. Because the catch swallows every exception,
        // it is re-enabled after both success and failure.
        mapper.disableInput();
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String str;
            while ((str = br.readLine()) != null) {
                // Lines starting with '#' and empty lines are skipped.
                if (str.startsWith("#") || str.length() == 0)
                    continue;
                // Only lines of the form "<index>TAB<value>" are used, with an index from 0 to 9.
                // For example, "3\t2d6" calls setDie(3, "2d6"). Everything after the first tab is
                // the value, so "3\t2d6\tx" gives "2d6\tx". A later line with the same index calls
                // setDie again.
                int idx = str.indexOf('\t');
                if (idx == -1)
                    continue;
                int i;
                try {
                    i = Integer.parseInt(str.substring(0, idx));
                } catch (NumberFormatException ex) {
                    continue;
                }
                if (i < 0 || i > 9)
                    continue;
                Mapper.config.setDie(i, str.substring(idx + 1));
            }
            br.close();
            // The dice are saved before being sent with SendMsg.customDice.
            saveConfig();
            SendMsg.customDice(null);
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdiMsg3"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdiMsg4") + e);
        }
        mapper.enableInput();
    }

    /**
     * Edit icon effects.
     */
    public void editEffects() {
        ArrayList<IconEffect> al = new ArrayList<IconEffect>();
        // The dialog edits a list of new IconEffect objects, and csp is only updated when the
        // dialog is confirmed.
        for (IconEffect ie : Mapper.csp.effects())
            al.add(new IconEffect(ie));
        EffectList mi = new EffectList(al, null);
        Dimension d = mi.getSize();
        // The effect list is capped at 300 pixels high so the dialog stays a bounded size.
        if (d.height > 300) {
            d.height = 300;
            mi.setSize(d);
        }
        EditIconEffectsDialog eifd = new EditIconEffectsDialog(Mapper.getFrame(), Mapper.res
                .getString("ee"), mi, false);
        if (!eifd.showDialog())
            return;
        al = new ArrayList<IconEffect>();
        al.addAll(Arrays.asList(mi.getValues()));
        Mapper.csp.setEffects(al);
        Mapper.csp.saveEffects();
        SendMsg.effects(null);
    }

    /**
     * Edit blocked addresses list.
     */
    public void editBlockedAddresses() {
        Object[] message = new Object[2];
        ListPanel lp = new ListPanel(Mapper.config.getBlockedAddresses());
        String str = Mapper.res.getString("ebaDesc");
        JTextPane ta = new JTextPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        ta.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument) ta.getStyledDocument();
        ta.setEditable(false);
        try {
            // If the description HTML cannot be inserted, the dialog is not shown at all.
            kit.insertHTML(doc, 0, str, 0, 0, HTML.Tag.BODY);
            // Keeps the description scrolled to its start.
            ta.setCaretPosition(0);
        } catch (Exception ex) {
            Mapper.updateDebug(ex);
            return;
        }
        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(500, 180));
        message[0] = sp;
        message[1] = lp;
        int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res
                .getString("ebaMsg"), JOptionPane.OK_CANCEL_OPTION);
        if (r != JOptionPane.OK_OPTION)
            return;
        // Cancel leaves the blocked list and the saved config untouched.
        Mapper.config.setBlockedAddresses(lp.getValues());
        saveConfig();
    }

    /**
     * Edit PC. PC will be the icon currently selected in cTree.
     */
    public void editCharAction() {
        BaseIcon bi = (BaseIcon) cTree.getLastSelectedPathComponent();
        // A selection that is not a PC is ignored.
        if (bi.isPC()) {
            bi.editIcon();
            bi.updateIcon();
        }
    }

    /**
     * Add an icon to the campaign.
     * 
     * @param bi the new icon
     */
    public void addIcon(ActionEvent e, BaseIcon bi) {
        BaseIcon pbi = null;
        boolean from_encounter = false;
        // The action command picks the parent. With "fudge" the source is the parent icon. With
        // "map" the map's icon is the parent. With "encounter" the parent is the root for type
        // 160, and no sheet panel is added.
        if (e != null) {
            String ac = e.getActionCommand();
            if (ac.equals("fudge")) {
                pbi = (BaseIcon) e.getSource();
            } else if (ac.equals("map")) {
                MapDisplay md = (MapDisplay) e.getSource();
                // Resets the stored mouse position to -1 on the source map.
                md.mouseY = -1;
                md.mouseX = -1;
                pbi = md.getMapIcon();
            } else if (ac.equals("encounter")) {
                pbi = getRootForType(BaseIcon.T_NPC);
                from_encounter = true;
            } else {
                pbi = (BaseIcon) cTree.getLastSelectedPathComponent();
                if (pbi == null && map != null)
                    pbi = map.getMapIcon();
            }
        } else {
            // Without an event, a PC goes under the tree selection and anything else goes under
            // the current map's icon.
            if (bi.isPC())
                pbi = (BaseIcon) cTree.getLastSelectedPathComponent();
            else
                pbi = map.getMapIcon();
        }
        // If no parent was found, the root for the icon's own type is used. If there is no such
        // root either, nothing is inserted.
        if (pbi == null) {
            pbi = getRootForType(bi.getType());
            if (pbi == null) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not place new icon!");
                return;
            }
        }
        // insert into tree
        tm.insertNodeInto(bi, pbi, pbi.getChildCount());
        TreePath tp = new TreePath(bi.getPath());
        cTree.scrollPathToVisible(tp);
        if (bi.isIcon() && !from_encounter && bi.displayCharSheet())
            bi.addSheetPanel();
        if (bi != null) {
            // insert into the parent map
            if (pbi.isMap()) {
                try {
                    pbi.getParentMap().AddIcon(bi, false);
                } catch (NullPointerException e1) {
                }
            }
            // add to a mutable parent
            else if (pbi.isMutable())
                pbi.addItem(bi);
        }

        // With Bonjour enabled, peers get the updated character sheets after every insertion.
        if (Mapper.config.useBonjour())
            ((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
    }

    /**
     * Add a new NPC to the campaign.
     */
    public void newNpcAction(ActionEvent e) {
        if (Mapper.isDemo3())
            return;
        CharacterIcon ni = new CharacterIcon();
        ni.setNPC();
        EditIconDialog cd = new EditIconDialog(Mapper.getFrame(), ni, Mapper.res
                .getString("cnnMsg"));
        // The NPC is only added when the dialog is confirmed. Its tooltip is set after insertion.
        if (cd.showDialog()) {
            addIcon(e, ni);
            ni.setTipText();
        }
    }

    /**
     * Edit NPC. If bi is null, then the icon currently selected in cTree will be the
     * NPC.
     */
    public void editNpcAction(BaseIcon bi) {
        // With no icon given, the tree selection is used. A selection that is not an NPC is
        // ignored.
        if (bi == null)
            bi = (BaseIcon) cTree.getLastSelectedPathComponent();
        if (bi.isNPC()) {
            bi.editIcon();
            bi.updateIcon();
        }
    }

    /**
     * Add a new Item to the campaign.
     */
    public void newItemAction(ActionEvent e) {
        if (Mapper.isDemo2())
            return;
        ItemIcon ii = new ItemIcon();
        EditIconDialog cid = new EditIconDialog(Mapper.getFrame(), ii, Mapper.res
                .getString("cniMsg"));
        if (cid.showDialog()) {
            addIcon(e, ii);
        }
    }

    /**
     * Create tree of parties.
     */
    private void buildPartyNode() {
        BaseIcon bi = (BaseIcon) tm.getRoot();
        partyRoot = new PartyIcon(Mapper.res.getString("parties"), false);
        bi.add(partyRoot);
        // partyRoot is appended as the last child of the tree root, so this walk stops when it
        // reaches partyRoot and never scans the party nodes it is building.
        while (bi != null && bi != partyRoot) {
            if (bi.getParty() != null) {
                BaseIcon tbi = null;
                try {
                    // An empty party root throws here, leaving tbi null so a new group is created.
                    tbi = (BaseIcon) partyRoot.getFirstChild();
                } catch (NoSuchElementException e) {
                }
                // Parties are matched by the group node's display text. The first icon seen with a
                // party name creates its group, and each later icon is added under the same group.
                while (tbi != null && !tbi.toString().equals(bi.getParty()))
                    tbi = (BaseIcon) tbi.getNextSibling();
                if (tbi == null) {
                    tbi = new PartyIcon(bi.getParty(), true);
                    partyRoot.add(tbi);
                } else
                    tbi.setMutable(true);
                tbi.add(new PartyMemberIcon(bi, false));
            }
            bi = (BaseIcon) bi.getNextNode();
        }
    }

    /**
     * Count the number of party members for a party.
     * 
     * @param  pn party name
     * @return    number of party members
     */
    public int countPartyMembers(String pn) {
        int c = 0;
        for (BaseIcon bi : iconTable.values()) {
            // Dead icons are not counted.
            if (!bi.isDead() && pn.equals(bi.getParty()))
                c++;
        }
        return c;
    }

    /**
     * Return names of all defined parties.
     * 
     * @return party names
     */
    public String[] getPartyNames() {
        ArrayList<String> al = new ArrayList<>();
        BaseIcon bi = null;
        try {
            bi = (BaseIcon) partyRoot.getFirstChild();
        } catch (NoSuchElementException e) {
        }
        // Collection stops at the first node that is not a mutable party.
        while (bi != null && bi.isParty() && bi.isMutable()) {
            al.add(bi.currentName());
            bi = (BaseIcon) bi.getNextSibling();
        }
        return al.toArray(new String[0]);
    }

    /**
     * Get party members.
     * 
     * @param  pn Name of party
     * @return    Party members
     */
    public BaseIcon[] getPartyMembers(String pn) {
        ArrayList<BaseIcon> al = new ArrayList<>();
        // A null party name gives an empty array.
        if (pn != null) {
            for (BaseIcon bi : iconTable.values()) {
                if (!bi.isDead() && pn.equals(bi.getParty()))
                    al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    /**
     * Update all icons in a party.
     */
    public void renameParty(String oldName, String newName) {
        for (BaseIcon bi : iconTable.values()) {
            if (bi == partyRoot)
                break;
            if (bi.getParty() != null && bi.getParty().equals(oldName))
                bi.setParty(newName);
        }
    }

    /**
     * Open a campaign. Checks if there are locked character sheets, and abandons changes
     * if called for.
     * 
     * @param f file to open; if null or empty, the user is asked to choose one
     */
    private void openCampaignAction(String f) {

        // Autosave stays stopped while loading. Every path that keeps the current campaign
        // restarts it.
        stopAutoSave();

        // check for modifications
        if (campaign != null && !Mapper.isDemo2()) {
            if (modified) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res
                        .getString("cmodMsg"), Mapper.res.getString("cmodT"),
                        JOptionPane.YES_NO_OPTION);
                // Answering No keeps the current campaign unchanged.
                if (r != JOptionPane.YES_OPTION) {
                    startAutoSave();
                    System.clearProperty("reallyLoading");
                    return;
                }
            }
            // if locked character sheets - abandon changes?
            boolean ask_about_edit = false;
            for (BaseIcon bi : iconTable.values()) {
                if (bi.csIsLocked()) {
                    ask_about_edit = true;
                    break;
                }
            }
            if (ask_about_edit) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res
                        .getString("csed")
                        + Mapper.res.getString("lMsg"), Mapper
                        .res.getString("abandon"), JOptionPane.YES_NO_OPTION);
                if (r != JOptionPane.YES_OPTION) {
                    startAutoSave();
                    System.clearProperty("reallyLoading");
                    return;
                }
            }
        }

        if (f == null || f.length() == 0) {
            f = loadSaveDialog(true, false);
            if (Mapper.isDemo3()) {
                System.clearProperty("reallyLoading");
                return;
            }
        }
        if (f == null) {
            startAutoSave();
            System.clearProperty("reallyLoading");
            return;
        }

        // The property is set before clearAllData and is cleared on each early return above.
        System.setProperty("reallyLoading", "true");

        if (Mapper.isDemo2()) {
            System.clearProperty("reallyLoading");
            return;
        }
        clearAllData();
        mapRoot = null;

        // check whether the file is gzip-compressed
        boolean gzipped = false;
        // Constructing a GZIPInputStream reads the gzip header and throws an IOException when the
        // header is missing or the file cannot be opened, so gzipped is true only for a readable
        // gzip file.
        try {
            GZIPInputStream gz = new GZIPInputStream(new FileInputStream(f));
            gz.close();
            gzipped = true;
        } catch (IOException e1) {
            // A file that is not gzip or cannot be read is reported, and handled below as a failed
            // load, since the data is already cleared.
            Mapper.updateDebug(e1);
            mapper.showConnectionMessage("Load error: " + e1, false);
        }
        boolean b = false;
        if (gzipped) {
            try {
                b = openCampaignXML(f);
            } catch (Exception ex) {
                // A null message is always reported. Otherwise "Load cancelled" and "progress" are
                // not reported, because && binds tighter than ||.
                if (ex.getMessage() == null || !ex.getMessage().equals("Load cancelled")
                        && !ex.getMessage().equals("progress")) {
                    Mapper.updateDebug(ex);
                    mapper.showConnectionMessage("Load error: " + ex, false);
                }
            }
        }
        // A failed load leaves a fresh campaign named "Campaign" in place of the data that
        // clearAllData removed. The calendar icon is then added or removed to match the
        // config.
        if (!b) {
            // loading failed: start a new campaign
            campaignEnd(true);
            newCampaign("Campaign");
            // The tree model reload is queued behind pending Swing events instead of running
            // during this call.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    tm.reload();
                }
            });
            if (Mapper.config.calendarEnabled()) {
                if (mapper.calIcon == null)
                    mapper.calIcon = new NewCalIcon2();
                mapper.addCalIcon();
            } else if (!Mapper.config.calendarEnabled())
                mapper.removeCalIcon();
        } else {
            // fileName changes only after a successful load, and the modified flag is cleared.
            fileName = f;
            campaignEnd(false);
            setModified(false);
        }
        FileUtil.clearLocateDirs();
        return;
    }

    /**
     * Import characters from another campaign.
     */
    private void importCampaignPCs() {
        if (JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("lccInfo"),
                Mapper.res.getString("lccTitle"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        stopAutoSave();
        String fn = loadSaveDialog(true, false);
        if (Mapper.isDemo3() || fn == null) {
            startAutoSave();
            return;
        }

        File f = new File(fn);
        if (!f.exists()) {
            startAutoSave();
            return;
        }
        try {
            // The constructor throws an IOException for a file that is not gzip, and this shows
            // the import error dialog.
            GZIPInputStream gz = new GZIPInputStream(new FileInputStream(f));
            int numImported = 0;
            try {
                numImported = importCampaignPCs(fn, gz);
            } catch (Exception ex) {
                if (ex.getMessage() == null || !ex.getMessage().equals("Load cancelled")
                        && !ex.getMessage().equals("progress")) {
                    Mapper.updateDebug(ex);
                    mapper.showConnectionMessage("Load error: " + ex, false);
                }
            } finally {
                // The loading flag is cleared whether the import succeeds or throws.
                System.clearProperty("reallyLoading");
            }
            FileUtil.clearLocateDirs();
            // The character tree is reloaded and the campaign marked modified only when at least
            // one character was imported.
            if (numImported > 0) {
                tm.reload(charRoot);
                setModified(true);
                JOptionPane.showMessageDialog(this, "Loaded " + numImported + " characters.", Mapper.res
                        .getString("lccTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, Mapper.res.getString("lccErr"), Mapper.res
                    .getString("lccErrTitle"), JOptionPane.ERROR_MESSAGE);
        }
        startAutoSave();
    }

    /**
     * Import notes.
     */
    private void importCampaignNotes() {
        if (JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("lcnInfo"),
                Mapper.res.getString("lcnTitle"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        stopAutoSave();
        String fn = loadSaveDialog(true, false);
        if (Mapper.isDemo3() || fn == null) {
            startAutoSave();
            return;
        }
        File f = new File(fn);
        if (!f.exists()) {
            startAutoSave();
            return;
        }
        try {
            GZIPInputStream gz = new GZIPInputStream(new FileInputStream(f));
            int numImported = 0;
            try {
                numImported = importCampaignNotes(fn, gz);
            } catch (Exception ex) {
                if (ex.getMessage() == null || !ex.getMessage().equals("Load cancelled")
                        && !ex.getMessage().equals("progress")) {
                    Mapper.updateDebug(ex);
                    mapper.showConnectionMessage("Load error: " + ex, false);
                }
            }
            // Imported notes are marked as a modification and sent with SendMsg.notes.
            if (numImported > 0) {
                setModified(true);
                SendMsg.notes(noteText.getText(), false);
                JOptionPane.showMessageDialog(this, "Notes loaded.", Mapper.res.getString("lcnTitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, Mapper.res.getString("lcnErr"), Mapper.res
                    .getString("lcnErrTitle"), JOptionPane.ERROR_MESSAGE);
        }
        startAutoSave();
    }

	/**
	 * Opens a separate window for one of three note views: 0 edits the DM notes, 1 shows the
	 * client notes read-only and 2 shows the messages read-only. Any other value leaves the title
	 * null and the centre empty. While the window is open the three menu items stay disabled, and
	 * every way of closing it enables them again and removes the window's menu bar.
	 */
	private void noteActions(int note_type) { 
		JFrame frame = new MyFrame() { 
			@Override 
			protected JRootPane createRootPane() { 
				ActionListener actionListener = new ActionListener() { 
					@Override 
					public void actionPerformed(ActionEvent e) { 
						Mapper.removeMenuBar(getJMenuBar()); 
						
						dmNotesItem.setEnabled(true);
						clientNotesItem.setEnabled(true);
						viewMsgsItem.setEnabled(true); 
						setVisible(false); 
						dispose(); 
					} 
				}; 
				KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false); 
				JRootPane rp = new JRootPane(); 
				rp.registerKeyboardAction(actionListener, stroke, 
						JComponent.WHEN_IN_FOCUSED_WINDOW); 
				return rp; 
			} 
		}; 
		frame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
		// The edit pane starts from the current DM notes, which change only when OK is pressed.
		final NotePane editNotes = new NotePane(frame, dmNoteText.getNotes()); 
		JPanel pp = new JPanel(new BorderLayout()); 
		JPanel pane = new JPanel(new BorderLayout()); 
		JScrollPane scroll = new JScrollPane(); 
		final JTextArea text = new JTextArea(); 
		String title = null; 
		
		Mapper.setMenuBar(frame, false); 
		text.setDragEnabled(true);
		
		// These items stay disabled so that a second notes window cannot be opened from them while
		// this one is showing.
		dmNotesItem.setEnabled(false);
		clientNotesItem.setEnabled(false);
		viewMsgsItem.setEnabled(false); 
		frame.getContentPane().add(pane, null);
		
		frame.addWindowListener(new WindowAdapter() {
			@Override 
			public void windowClosing(WindowEvent evt) { 
				Mapper.removeMenuBar(frame.getJMenuBar()); 
				dmNotesItem.setEnabled(true);
				clientNotesItem.setEnabled(true);
				viewMsgsItem.setEnabled(true); 
				frame.dispose(); 
			} 
		});
		
		text.setRows(20); 
		text.setColumns(60); 
		text.setLineWrap(true); 
		text.setWrapStyleWord(true); 
		scroll.getViewport().add(text, null); 

		switch(note_type) {

		case 0:

			editNotes.setPreferredSize(new Dimension(600, 450)); 
			editNotes.setEnabled(true); 
			pp.add(editNotes, BorderLayout.CENTER); 
			title = "Edit DM Notes"; 
			break; 
		case 1:

			text.setText(noteText.getText()); 
			text.setEditable(false); 
			title = "View Client Notes"; 
			pp.add(scroll, BorderLayout.CENTER); 
			break; 
		case 2:

			text.setText(msgText.getText()); 
			text.setEditable(false); 
			title = "View Messages"; 
			pp.add(scroll, BorderLayout.CENTER); 
			break; 
		} 

		frame.setTitle(title); 

		// Only the read-only views (1 and 2) get the filter field and the save button.
		if(note_type > 0) { 
			JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT)); 
			FilterField ff = new FilterField(20); 
			ff.setTextComponent(text); 
			p.add(ff); 
			JButton b = new MyButton(Mapper.res.getString("saveMsg")+ "..."); 
			b.addActionListener(new ActionListener() { 
				@Override 
				public void actionPerformed(ActionEvent e) {
					File f; 
					// Other platforms get a file chooser filtered to txt files, opened in the
					// content directory. The Mac UI uses its own chooser.
					if(!Mapper.isMacUI) { 
						JFileChooser chooser = new JFileChooser(); 
						ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"}, "Text files"); 
						chooser.addChoosableFileFilter(filter); 
						chooser.setFileFilter(filter); 
						chooser.setCurrentDirectory(new File(Mapper.config.getContentDir())); 
						chooser.setDialogTitle(Mapper.res.getString("saveMsg") + (note_type == 2 ? " messages" : " notes"));

						int retval = chooser.showDialog(frame, Mapper.res.getString("saveMsg")); 
						if(retval != JFileChooser.APPROVE_OPTION) 
							return;
						
						f = chooser.getSelectedFile(); 

					} else { 
						f = FileUtil.macChooseFile(Mapper.res.getString("saveMsg") + (note_type == 2 ? " messages" : " notes"), null, false, new String[]{".txt"}, false, false);
					} 

					if(f == null) return; 
					// The extension is added when it is missing, so "log" is saved as "log.txt".
					if(!f.getPath().endsWith(".txt"))
						f = new File(f.getPath() + ".txt"); 
					try { 
						// An existing file is overwritten, and println adds one newline at the
						// end. Any failure is shown in a dialog instead of being thrown.
						PrintStream ps = new PrintStream(new FileOutputStream(f)); 
						ps.println(text.getText()); 
						ps.flush();
						ps.close(); 
					} catch(Exception ex) { 
						JOptionPane.showMessageDialog(frame, Mapper.res.getString("cdemsg2") + ex); 
					} 
				} 
			});
			p.add(b); 
			pp.add(p, BorderLayout.SOUTH); 
		} 

		pane.add(pp, BorderLayout.CENTER); 
		
		JPanel buttonPanel = new JPanel(); 
		pane.add(buttonPanel, BorderLayout.SOUTH); 

		if(note_type == 0) {
			JButton button = (JButton) buttonPanel.add(new MyButton(Mapper.res.getString("ok")));
			button.addActionListener(new ActionListener() {
				@Override 
				public void actionPerformed(ActionEvent e) { 
					// The notes are written back and PropChanged is fired only here. Cancel and
					// Escape throw the edits away.
					dmNoteText.setNotes(editNotes.getNotes(), true);
					frame.setVisible(false); 
					Mapper.removeMenuBar(frame.getJMenuBar());
					frame.dispose();
					dmNotesItem.setEnabled(true);
					clientNotesItem.setEnabled(true);
					viewMsgsItem.setEnabled(true); 
					Mapper.getInstance().firePropertyChange("PropChanged");
				}
			}); 
			button = (JButton) buttonPanel.add(new MyButton(Mapper.res.getString("cancel"))); 
			button.addActionListener(new ActionListener() { 
				@Override 
				public void actionPerformed(ActionEvent e) { 
					frame.setVisible(false); 
					Mapper.removeMenuBar(frame.getJMenuBar()); 
					frame.dispose(); 
					dmNotesItem.setEnabled(true); 
					clientNotesItem.setEnabled(true); 
					viewMsgsItem.setEnabled(true); 
				} 
			}); 

		} else {
			JButton button = (JButton) buttonPanel.add(new MyButton(Mapper.res.getString("close")));
			button.addActionListener(new ActionListener() {
				@Override 
				public void actionPerformed(ActionEvent e) {
					frame.setVisible(false); 
					Mapper.removeMenuBar(frame.getJMenuBar()); 
					frame.dispose(); 
					dmNotesItem.setEnabled(true); 
					clientNotesItem.setEnabled(true); 
					viewMsgsItem.setEnabled(true); 
				} 
			}); 
		} 

		frame.pack(); 
		frame.setLocationRelativeTo(this); 
		frame.setVisible(true); 
	} 

	/**
	 * When rbi is non-null, only rbi is cut. Otherwise the selection of the given tree, or of
	 * cTree, is cut. The icons themselves, not copies, go into editNode and leave the tree at
	 * once. Immutable icons and PCs leave a null slot and stay where they are.
	 */
	public void cutAction(KTree tree, BaseIcon rbi) {

		TreePath[] selPaths; 

		if(rbi == null) {
			if(tree != null)
				selPaths = tree.getSelectionPaths();
			else 
				selPaths = cTree.getSelectionPaths(); 

		} else { 
			selPaths = new TreePath[1]; 
			selPaths[0] = new TreePath(rbi); 
		} 

		if(selPaths == null || selPaths.length < 0) return;

		editNode = new BaseIcon[selPaths.length]; 

		for(int i = 0; i < selPaths.length; i++) { 
			BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent(); 
			
			if(!bi.isMutable()) continue;
			if(bi.isPC()) continue;

			editNode[i] = bi;
			tm.removeNodeFromParent(bi);
			
			// Only types 140 to 190 inclusive are also taken off their map or parent item, lose
			// their sheet panel and party entry, and have pasteCount lowered.
			if(bi.getType() >= BaseIcon.T_Item && 
					bi.getType() <= BaseIcon.T_Sound) { 
				MapDisplay md = bi.getParentMap();
				bi.clearPhantoms();

				if(md != null) { 
					md.removeIcon(bi, false, false);

				} else if(bi.parentIcon != null) {
					bi.parentIcon.removeItem(bi);
				}
				
				bi.removeSheetPanel();

				// Party members are also listed as PartyMemberIcon nodes under partyRoot. The
				// first entry pointing at this icon is removed.
				if(bi.getParty() != null) {
					BaseIcon tbi = null;

					// When partyRoot has no children, tbi stays null and the loop below does not
					// run.
					try{ 
						tbi = (BaseIcon)partyRoot.getFirstChild(); 
					} catch(NoSuchElementException e) {}

					for(; tbi != null; tbi = (BaseIcon)tbi.getNextSibling()) {

						if(tbi.isPartyMember()) { 
							PartyMemberIcon pmi = (PartyMemberIcon)tbi; 
							if(pmi.bi.equals(bi)) { 
								tm.removeNodeFromParent(tbi); 
								break; 
							} 
						} 
					} 
				}

				bi.pasteCount--; 

			} else if(bi.isFolder()) { // folder
				BaseIcon tbi = null; 

				try {
					tbi = (BaseIcon)bi.getFirstChild(); 
				} catch(Exception e) {}

				for(; tbi != null; tbi = (BaseIcon)tbi.getNextSibling()) { 
					MapDisplay md = tbi.getParentMap(); 
					tbi.clearPhantoms();

					if(md != null) { 
						md.removeIcon(tbi, false, false);
					} 
					
					tbi.removeSheetPanel();

					if(tbi.getParty() != null) { 
						BaseIcon ttbi = null; 
						try { 
							ttbi = (BaseIcon)partyRoot.getFirstChild(); 
						} catch(NoSuchElementException e) {} 

						for(; ttbi != null; ttbi = (BaseIcon)ttbi.getNextSibling()) { 
							if(ttbi.isPartyMember()) { 
								
								PartyMemberIcon pmi = (PartyMemberIcon)ttbi; 
								if(pmi.bi.equals(tbi)) {
									tm.removeNodeFromParent(ttbi); 
									break; 
								} 
							} 
						} 
					} 
					tbi.pasteCount--; 
				}
			} 
		} 
	} 

	/**
	 * Each entry is duplicated at copy time, so later edits to the originals do not reach the
	 * clipboard. If any duplicate fails, the whole clipboard is cleared.
	 */
	public void copyAction(KTree tree, BaseIcon bi) { 

		TreePath[] selPaths; 

		if(bi == null) { 
			if(tree != null) 
				selPaths = tree.getSelectionPaths(); 
			else 
				selPaths = cTree.getSelectionPaths(); 
			if(selPaths == null)
				return; 
		} else { 
			selPaths = new TreePath[1]; 
			selPaths[0] = new TreePath(bi); 
		} 

		editNode = new BaseIcon[selPaths.length]; 
		
		for(int i = 0; i < selPaths.length; i++) { 
			bi = (BaseIcon)selPaths[i].getLastPathComponent();

			if(!bi.isMutable()) continue;
			if(bi.isPC()) continue;

			editNode[i] = duplicateTree(bi, null, false, true); 

			if(editNode[i] == null) {
				editNode = null;
				return;
			}
		}
	} 

	/**
	 * Duplicates the selected icons plus bi and pastes them straight away, which replaces the
	 * clipboard. The copies are placed one icon size down and right of the first duplicated icon,
	 * so an icon at (100,100) with size 50 puts them at (150,150).
	 */
	public void dupAction(BaseIcon bi) { 

		ArrayList<BaseIcon> list = getSelectedIcons();


		if(bi != null && !list.contains(bi)) 
			list.add(bi); 


		editNode = new BaseIcon[list.size()]; 
		Point2D p = null;
		double iconSize = 0.0;

		for(int i = 0; i < list.size(); i++) { 
			BaseIcon tbi = list.get(i); 

			if(tbi.isMutable() && !tbi.isPC()) {

				editNode[i] = duplicateTree(tbi, null, true, true); 

				if(editNode[i] == null) { 
					editNode = null; 
					return; 
				} 

				if(p == null) {
					p = tbi.getMapLocationCopy();
					iconSize = tbi.getIconSize(); 
				} 

			} 
			// Originals are deselected during the paste and selected again afterwards. Those on
			// the current map also flash "Duplicated".
			tbi.setSelected(false); 

		} 

		if(p != null) p.setLocation(p.getX() + iconSize, p.getY() + iconSize);

		pasteAction(cTree, false, null, true, p); 

		for(BaseIcon tbi : list)  { 
			if(tbi.getParentMap() != null && 
					tbi.getParentMap().isCurrent()) 
				new HPanim(tbi, ImageCache.getThemeColour("DuplicateIconColor", Color.yellow), "Duplicated", 500); 
			tbi.setSelected(true); 
		} 
	} 

	/**
	 * Needs a clipboard holding an icon, because the first icon's hit dice fill every HP field.
	 * The copy count is a dice expression, so "1d4" pastes a random number of times, and a result
	 * of zero or less pastes nothing.
	 */
	private void multiPasteAction() { 
		Object[] message = new Object[4]; 
		String result; 

		HitPointField[] hpf = Mapper.csp.getHPfields(); 


		JCheckBox cb = new KCheckBox("Add paste number to pasted icons?", true); 
		JTextField[] tfs = new JTextField[hpf.length]; 

		message[0] = cb; 
		message[1] = "Enter an optional expression to randomize the hit points of the icons:"; 

		BaseIcon ebi = firstEditNode(); 
		String iv = Mapper.csp.getHitDice(ebi.charSheetData()); 
		JPanel pp = new JPanel(); 
		pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS)); 

		for(int i = 0; i < hpf.length; i++) { 

			JPanel p = new JPanel(); 
			String ls = hpf[i].getMaxName(); 

			if(!ls.endsWith(":") && !ls.endsWith(": ")) 
				p.add(new JLabel(ls + ": ")); 
			else
				p.add(new JLabel(ls)); 

			tfs[i] = new JTextField(iv, 20); 
			p.add(tfs[i]); 
			pp.add(p); 
		} 

		message[2] = pp; 

		message[3] = "Enter a number or expression for the number of copies you would like to paste:"; 

		result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
				message, 
				"Paste Multiple Times", 
				JOptionPane.PLAIN_MESSAGE, 
				null, null, null); 
		int nc; 

		if(result == null) return; 

		String[] rhp = new String[hpf.length]; 

		for(int i = 0; i < hpf.length; i++) { 

			String s = tfs[i].getText(); 
			// An empty field becomes null, so that hit point gets -1 at paste time. Other text
			// without braces is wrapped, for example "2d6+3" becomes "{2d6+3}".
			if(s != null && s.length() == 0) s = null; 
			if(s != null && s.indexOf('{') == -1) 
				s = "{" + s + "}"; // add brackets if needed
			if(s != null) rhp[i] = s; 
		} 


		DiceParser dp = new DiceParser(); 
		dp.setPlaySound(false);
		dp.suppressDialog(true);

		if(result.startsWith("{"))
			dp.parse(result, "Multi-Paste"); 
		else
			dp.parse("{" + result + "}", "Multi-Paste"); 

		nc = dp.getIntResult(); 

		if(nc <= 0) return; 

		for(int i = 0; i < nc; i++) 
			pasteAction(cTree, cb.isSelected(), rhp, false, null); 

	} 

	public BaseIcon[] pasteAction(KTree tree, 
			boolean append_num, 
			String[] randomHP) { 
		return pasteAction(tree, append_num, randomHP, true, null); 
	}

	/**
	 * Every clipboard entry is pasted under every selected node. With nothing selected, the
	 * current map's icon is the target. Non-map entries are duplicated on each paste, so the
	 * clipboard can be reused. Map entries are inserted as they are, and the clipboard is then
	 * cleared. The returned array holds the last paste for each slot, and null for skipped slots.
	 */
	public BaseIcon[] pasteAction(KTree tree, 
			boolean append_num, 
			String[] randomHP, 
			boolean reset_menuMouse, 
			Point2D p) { 

		TreePath[] selPaths; 
		BaseIcon[] nbia = null; 

		if(tree != null)
			selPaths = tree.getSelectionPaths(); 
		else 
			selPaths = cTree.getSelectionPaths(); 

		if(selPaths == null && map != null) { 
			selPaths = new TreePath[1]; 
			selPaths[0] = new TreePath(map.getMapIcon()); 
		} 

		if(selPaths == null) return null; 

		BaseIcon nbi = null; 
		boolean null_edit = false; 
		nbia = new BaseIcon[editNode.length]; 

		for(int i = 0; i < selPaths.length; i++) { 
			BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent(); 

			for(int j = 0; j < editNode.length; j++) { 
				BaseIcon ebi = editNode[j]; 

				// entries for skipped (immutable or PC) icons stay empty
				if(ebi == null) continue;

				if(ebi.isMap()) { 
					nbi = ebi;
					null_edit = true;

				} else { 

					nbi = duplicateTree(ebi, null, true, append_num); 


					// Random hit points apply only to NPCs. A field marked -1 is passed through as
					// -1.
					if(nbi.isNPC() && randomHP != null) { 

						int[] nhp = new int[randomHP.length]; 
						DiceParser dp = new DiceParser(); 
						dp.setPlaySound(false);
						dp.suppressDialog(true); 

						for(int jj = 0; jj < nhp.length; jj++) { 
							if(randomHP[jj] != null && randomHP[jj].length() > 0) { 

								if(randomHP[jj].indexOf('{') == -1) {
									dp.parse("{" + randomHP[jj] + "}", null);
								} else { 
									dp.parse(randomHP[jj], null); 
								} 

								nhp[jj] = dp.getIntResult(); 

							} else { 
								nhp[jj] = -1; 
							} 
						} 

						nbi.randomizeHP(nhp); 

					} 

					if(!ebi.isPC()) { 
						// On a map, playable icons, notes and media are added hidden at p. A
						// folder's contents are added recursively. Other types join only the tree.
						// On a non-map target, only item entries are added as sub-items.
						if(bi.isMap()) { 
							if(!nbi.isPlayableIcon() && 
									!nbi.isNote() && 
									!nbi.isMedia()) {

								if(nbi.isFolder()) 
									pasteFolder(bi.getParentMap(), nbi); 

							} else {
								nbi.setVisible(false); 
								bi.getParentMap().AddIcon(nbi, p, false, reset_menuMouse); 
							} 
						} else if(ebi.isItem())  {

							bi.addItem(nbi); 
							bi.setTipText(); 
						} 

						if(nbi.getParty() != null) 
							joinParty(nbi, nbi.getParty()); 
					} 

					if((nbi.isPlayableIcon() || nbi.isNote() || nbi.isMedia()) &&
							nbi.displayCharSheet())
						nbi.addSheetPanel();
				}

				nbia[j] = nbi; 
				tm.insertNodeInto(nbi, bi, bi.getChildCount());
			} 
		} 

		if(null_edit) editNode = null; 

		if(nbi != null) {
			TreePath tp = new TreePath(nbi.getPath());
			cTree.scrollPathToVisible(tp);
		}
		
		return nbia;
	}

	/**
	 * Adds every non-folder icon under folder to md, going into nested folders to any depth.
	 */
	private void pasteFolder(MapDisplay md, BaseIcon folder) { 
		BaseIcon bi = null; 

		try { 
			bi = (BaseIcon)folder.getFirstChild(); 
		} catch(Exception e) {} 

		for(; bi != null; bi = (BaseIcon)bi.getNextSibling()) { 
			if(bi.isFolder()) 
				pasteFolder(md, bi); 
			else 
				md.AddIcon(bi, false); 
		} 
	} 

	/**
	 * With a null imd the current map is used, and without a current map nothing happens.
	 * PropChanged fires after OK even for a map not in mapList, but the further updates run only
	 * for maps in mapList.
	 */
	public void setGridAction(MapDisplay imd) {

		MapDisplay md;
		
		if(imd == null && map != null)
			md = map; 
		else if(imd == null)
			return; 
		else 
			md = imd;
		
		MapBackground mb = md.getMap();

		GridDialog gd;

		try {
			gd = new GridDialog(Mapper.getFrame(), true, mb); 
		} catch(Exception e) {
			Mapper.updateDebug(e);
			return;
		}

		if(gd.showDialog()) {
			Mapper.getInstance().firePropertyChange("PropChanged");

			if(mapList.indexOf(md) == -1) return;
			
			// When neither the image nor the border changed, only obscurement, grid type and fog
			// updates are sent. Otherwise the image is reloaded, the map rescaled, the current map
			// recentred and the change broadcast.
			if(!gd.isImageChanged() && !gd.isBorderChanged()) {
				if(gd.isShowObscureChanged())
					SendMsg.obscureOn(md, mb.getObscurementOn(), mb.client_obscure_on, mb.fogOfWar()); 
					
				// With obscurement off, the reveal brush is switched off and the default cursor
				// restored.
				if(!mb.getObscurementOn() && Mapper.revealBrush) { 
					Mapper.revealBrush = false; 
					map.setCursor(Cursor.getDefaultCursor()); 
				} 
				
				SendMsg.gridType(md);
					
				// Under fog of war, every icon with a positive light radius reveals its area again
				// after the grid change.
				if(mb.fogOfWar()) { 
					for(BaseIcon bi : md.getIcons()) { 
						if(bi.getLightRadius() > 0)
							mb.revealClientArea(bi.getLightBrush(), true, false); 
					} 
				} 
			} else {
				mb.loadImage(md);
				md.scaleMap(mb.getScale(), 100);
				if(md == map) { 
					Util.centerOn(map, map.getMapPoint(), false); 
			
					mapper.firePropertyChange("CurrentMap", null, map);
				} 
				SendMsg.mapChanged(md);
			}

			mb.BuildHexMap(true);
			mb.rebuildDisplay();

			if(md == map) 
				mb.repaint();
		} 
	} 

	/* move single icon to another icon */
	public void moveIcon(BaseIcon sbi, BaseIcon dbi) { 

		if(sbi.getType() < BaseIcon.T_Item || 
				sbi.getType() > BaseIcon.T_Sound)
			return;

		if(sbi.parentIcon != null) 
			sbi.parentIcon.removeItem(sbi); 

		else if(sbi.getParentMap() != null) {
			sbi.getParentMap().removeIcon(sbi, false, false);
		} 
		if(sbi.getParent() != null)
			tm.removeNodeFromParent(sbi);
		tm.insertNodeInto(sbi, dbi, dbi.getChildCount());
		if(dbi.isMutable()) 
			dbi.addItem(sbi); 
		else 
			sbi.setSelected(false); 
	} 

	/* move selected icons to another icon */
	public void moveIcons(BaseIcon dbi) { 
		ArrayList<BaseIcon> list = getSelectedIcons(); 
		for(BaseIcon bi : list) // note sanity check on icon type in move function
			moveIcon(bi, dbi); 
	} 

	/**
	 * Moves each selected node to the end of ai's children, scrolls ai into view and fires
	 * PropChanged.
	 */
	public void moveToAdventure(AdventureIcon ai) {
		TreePath[] selPaths = cTree.getSelectionPaths();
		for(int i = 0; i < selPaths.length; i++) { 
			BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent(); 
			tm.removeNodeFromParent(bi); 
			tm.insertNodeInto(bi, ai, ai.getChildCount()); 
		} 
		cTree.scrollPathToVisible(new TreePath(ai.getPath())); 
		Mapper.getInstance().firePropertyChange("PropChanged"); 
	}
   /**
    * Entry point for a folder drop; only this call moves folder nodes within the tree.
    */
   public void moveFolder(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      moveFolder(sbi, dbi, loc, false);   // first time called
   }
   /**
    * When recursed is true, the nested folder's children are placed on the destination map but the
    * nested folder node stays where it is. It moves with its top-level folder, and no grouping
    * happens at that level.
    */
   public void moveFolder(BaseIcon sbi, BaseIcon dbi, Point loc, boolean recursed)
   {
      MapDisplay folderParentMap = getFolderParentMap(dbi);
      TreePath[] selPaths = cTree.getSelectionPaths();
      // A given sbi replaces the current selection; with neither, nothing happens.
      if ((selPaths == null) && (sbi == null))
      {
         return;
      }
      else if (sbi != null)
      {
         selPaths = new TreePath[1];
         selPaths[0] = new TreePath(sbi);
      }
      clearOtherSelections(null, false, false);
      BaseIcon bi, tbi;
      for (int i = 0; i < selPaths.length; i++)
      {
         bi = (BaseIcon) selPaths[i].getLastPathComponent();
         if (bi != null && bi.isFolder() && bi.getChildCount() != 0)
         {
            tbi = (BaseIcon) bi.getFirstChild();
            ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
            for ( ; tbi != null; tbi = (BaseIcon) tbi.getNextSibling())
            {
               if (tbi.isFolder())
               {
                  // Nested folders are handled by recursion and are not added to al, so they are
                  // not grouped with this level's icons.
                  moveFolder(tbi, dbi, loc, true);
                  continue;
               }
               if (tbi.getParentMap() != null)
               {
                  MapDisplay md = tbi.getParentMap();
                  // The icon is on a different map than the destination, so it leaves its old map,
                  // or its holder, and joins the destination.
                  if (md != folderParentMap)
                  {
                     tbi.clearPhantoms();
                     if (md != null)
                     {
                        md.removeIcon(tbi, false, false);
                     }
                     else if (tbi.parentIcon != null)
                     {
                        tbi.parentIcon.removeItem(tbi);
                     }
                     if (folderParentMap != null)
                     {
                        // The second argument tells AddIcon whether the icon came from a map
                        // rather than from a holder icon.
                        folderParentMap.AddIcon(tbi, (md != null));
                     }
                     else if (dbi.isMap())
                     {
                        dbi.getParentMap().AddIcon(tbi, (md != null));
                     }
                     // Every moved child gets the same drop point.
                     tbi.setMapLocation(loc);
                  }
                  else if (tbi.parentIcon != null)
                  {
                     tbi.parentIcon.removeItem(tbi);
                     if (folderParentMap != null)
                     {
                        folderParentMap.AddIcon(tbi, (md != null));
                     }
                     else if (dbi.isMap())
                     {
                        dbi.getParentMap().AddIcon(tbi, (md != null));
                     }
                     tbi.setMapLocation(loc);
                  }
               }
               al.add(tbi);
            }
            if (!recursed)
            {
               if (bi.getParent() != null)
               {
                  tm.removeNodeFromParent(bi);
               }
               // Appended as the last child of dbi, which also detaches the whole subtree from its
               // old place.
               tm.insertNodeInto(bi, dbi, dbi.getChildCount());
               // Grouping only happens when at least two icons moved.
               if (al.size() > 1)
               {
                  gatherIcons(al, al.get(0));
               }
            }
         }
      }
      Mapper.getInstance().firePropertyChange("PropChanged");
   }
   /**
    * Moves the selected icons plus sbi under dbi and records one undo entry for the whole move.
    */
   public void moveNodes(BaseIcon sbi, BaseIcon dbi)
   {
      ArrayList<BaseIcon> al = getSelectedIcons();
      Object[] oo = null;
      int i = 0;
      MapDisplay folderParentMap = getFolderParentMap(dbi);
      if (!al.contains(sbi))
      {
         // A null sbi is added as well and is dropped by the filter below.
         al.add(sbi);
      }
      // Sized before filtering, so slots for skipped icons stay null.
      oo = new Object[al.size()];
      for (Iterator<BaseIcon> it = al.iterator(); it.hasNext(); )
      {
         BaseIcon bi = it.next();
         // Skipped: icons that are an ancestor of dbi (so a node can't go into its own subtree),
         // hidden ones, the campaign itself, and types outside 110..190 inclusive.
         if (bi == null || dbi.isNodeAncestor(bi) == true ||
             !bi.showInTree() || bi.isCampaign() || bi.getType() < BaseIcon.T_Map ||
             bi.getType() > BaseIcon.T_Sound)
         {
            it.remove();
            continue;
         }
         // The undo record has to be captured before the node is detached, while its old parent
         // and index can still be read.
         if (bi.getParent() != null)
         {
            oo[i++] = new Object[]{bi, bi.getLocation(),
               bi.getParentMap(), dbi, bi.getParent(),
               new Integer(bi.getParent().getIndex(bi))};
         }
         if (bi.getParentMap() != null)
         {
            MapDisplay md = bi.getParentMap();
            if (md != folderParentMap)
            {
               bi.clearPhantoms();
               if (md != null)
               {
                  md.removeIcon(bi, false, false);
               }
               else if (bi.parentIcon != null)
               {
                  bi.parentIcon.removeItem(bi);
               }
               if (folderParentMap != null)
               {
                  folderParentMap.AddIcon(bi, (md != null));
               }
            }
            else if (bi.parentIcon != null)
            {
               bi.parentIcon.removeItem(bi);
               if (folderParentMap != null)
               {
                  folderParentMap.AddIcon(bi, (md != null));
               }
            }
         }
         if (bi.getParent() != null)
         {
            tm.removeNodeFromParent(bi);
         }
         tm.insertNodeInto(bi, dbi, dbi.getChildCount());
      }
      Mapper.undo.push(Undo.UT_IconLocation, oo);
      cTree.scrollPathToVisible(new TreePath(dbi.getPath()));
   }
   /**
    * Moves one icon onto the map that holds mi. It accepts maps and types 140..190 inclusive, and
    * returns false when nothing is done.
    */
   public boolean moveCharacterAction(BaseIcon bi, MapIcon mi, Point loc)
   {
      if (bi == null || (!bi.isMap() && (bi.getType() < BaseIcon.T_Item || bi.getType() > BaseIcon.T_Sound)))
      {
         return false;
      }
      if (bi.isMap())
      {
         // A map dropped on an icon of its own map is refused.
         if (bi.getParentMap() == mi.getParentMap())
         {
            return false;
         }
         if (mi.isMutable() == true)
         {
            // On a mutable target, a map is represented by a new link icon, and the map itself
            // stays where it is.
            MapLinkIcon mli = new MapLinkIcon("Link to " + bi.currentName(), true);
            mli.setLink((MapIcon) bi);
            bi = mli;
         }
      }
      // The icon is on a different map, so it is moved there at loc.
      if (bi.getParentMap() != mi.getParentMap() &&
          mi.getParentMap() != null)
      {
         MapDisplay md = bi.getParentMap();
         bi.clearPhantoms();
         if (md != null)
         {
            md.removeIcon(bi, true, (md == mi.getParentMap()));
         }
         else if (bi.parentIcon != null)
         {
            bi.parentIcon.removeItem(bi);
         }
         mi.getParentMap().AddCharacter(bi, loc, (md != null), false);
      }
      else if (mi.isMutable() == true)
      {
         MapDisplay md = mi.getParentMap();
         // With no drop point, the icon goes to the centre of the visible area. For example, a
         // view rect at (100,50) sized 800x600 gives (500,350). A map that isn't current uses
         // (0,0).
         if (loc == null)
         {
            if (md.isCurrent() == true)
            {
               Rectangle vr = md.getMap().viewRect;
               loc = new Point(vr.x + vr.width / 2, vr.y + vr.height / 2);
            }
            else
            {
               loc = new Point(0, 0);
            }
         }
         // Light is revealed with false before the move and with true after it, so both the old
         // and new light positions are passed on.
         if (md.getMap().client_obscure_on == true &&
             bi.getLightRadius() > 0.0)
         {
            md.getMap().revealClientArea(bi.getLightBrush(), false, false);
         }
         bi.setMapLocation(loc);
         bi.setLocation(bi.getScreenLocation());
         SendMsg.moveItem(null, bi);
         if (md.getMap().client_obscure_on == true &&
             bi.getLightRadius() > 0.0)
         {
            md.getMap().revealClientArea(bi.getLightBrush(), true, false);
         }
      }
      if (bi.getParent() != mi)
      {
         if (bi.getParent() != null)
         {
            BaseIcon tbi = (BaseIcon) bi.getParent();
            // The folder's id is kept on the icon only when it leaves a folder.
            if (tbi.isFolder())
            {
               bi.parent_id = tbi.getId();
            }
            tm.removeNodeFromParent(bi);
         }
         // Hidden icons come out of the tree but are not reinserted.
         if (bi.showInTree())
         {
            tm.insertNodeInto(bi, mi, mi.getChildCount());
         }
      }
      return true;
   }
   /**
    * Moves every selected icon onto mi's map and pushes one undo entry, even when none moved.
    */
   public void moveCharacterAction(MapIcon mi, Point loc)
   {
      ArrayList<BaseIcon> al = getSelectedIcons();
      ArrayList undoList = new ArrayList();
      // Loops over an array copy, so removing from al inside the loop is allowed.
      for (BaseIcon bi : al.toArray(new BaseIcon[0]))
      {
         if (moveCharacterAction(bi, mi, loc) == false)
         {
            al.remove(bi);
         }
         else
         {
            if (bi.getParent() != null)
            {
               undoList.add(new Object[]{bi, bi.getLocation(),
                  bi.getParentMap(), mi.getParentMap(),
                  bi.getParent(), Integer.valueOf(bi.getParent().getIndex(bi))});
            }
         }
      }
      Mapper.undo.push(Undo.UT_IconLocation, undoList.toArray());
      cTree.scrollPathToVisible(new TreePath(mi.getPath()));
      if (al.size() > 1)
      {
         gatherIcons(al, al.get(0));
      }
   }
   public void copyFolder(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      // Only a map can take copies.
      if (!dbi.isMap())
         return;
      TreePath[] selPaths = cTree.getSelectionPaths();
      if ((selPaths == null) && (sbi == null))
      {
         return;
      }
      else if (sbi != null)
      {
         selPaths = new TreePath[1];
         selPaths[0] = new TreePath(sbi);
      }
      clearOtherSelections(null, false, false);
      BaseIcon bi, tbi;
      for (int i = 0; i < selPaths.length; i++)
      {
         bi = (BaseIcon) selPaths[i].getLastPathComponent();
         if (bi != null && bi.isFolder() && bi.getChildCount() != 0)
         {
            // A folder whose contents are already on a map is moved rather than copied.
            if (getFolderParentMap(bi) != null)
            {
               moveFolder(bi, dbi, loc);
            }
            else
            {
               tbi = (BaseIcon) bi.getFirstChild();
               ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
               for ( ; tbi != null; tbi = (BaseIcon) tbi.getNextSibling())
               {
                  if (tbi.isFolder())
                     copyFolder(tbi, dbi, loc);
                  else
                     for (BaseIcon nbi : copyOnlyOneAction(tbi, (MapIcon) dbi, loc))
                        al.add(nbi);
               }
               if (al.size() > 1)
               {
                  gatherIcons(al, al.get(0));
               }
            }
         }
      }
   }
   public void moveParty(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      if (!dbi.isMap())
         return;
      TreePath[] selPaths = cTree.getSelectionPaths();
      if ((selPaths == null) && (sbi == null))
      {
         return;
      }
      else if (sbi != null)
      {
         selPaths = new TreePath[1];
         selPaths[0] = new TreePath(sbi);
      }
      for (int i = 0; i < selPaths.length; i++)
      {
         BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
         if (bi != null && bi.isParty())
         {
            // Dead members are not selected and so are not moved.
            BaseIcon[] o = getPartyMembers(bi.currentName());
            if (o != null && o.length != 0)
            {
               for (BaseIcon tbi : o)
               {
                  if (!tbi.isDead())
                  {
                     tbi.setSelected(true);
                  }
               }
               moveCharacterAction((MapIcon) dbi, loc); // this will automatically gather them too
               gatherParty(o[0]); // if moveCharacterAction doesn't gather them, we will
            }
         }
      }
   }
   public void selectParty(BaseIcon dbi)
   {
      // Unlike moveParty, every member is selected, dead ones included.
      if (!dbi.isParty())
         return;
      for (BaseIcon tbi : getPartyMembers(dbi.currentName()))
      {
         tbi.setSelected(true);
      }
   }
   public void copySoundAction(BaseIcon dbi, BaseIcon bi, Point loc)
   {
      SoundIcon si = new SoundIcon((SoundIcon) bi);
      if (dbi instanceof MapIcon)
      {
         dbi.getParentMap().AddCharacter(si, loc, true, false);
      }
      else
      {
         dbi.addItem(si);
      }
      if (Mapper.config.iconTooltipsEnabled())
      {
         ToolTipManager.sharedInstance().registerComponent(si.getComp());
      }
      else
      {
         ToolTipManager.sharedInstance().unregisterComponent(si.getComp());
      }
      tm.insertNodeInto(si, dbi, dbi.getChildCount());
      cTree.scrollPathToVisible(new TreePath(dbi.getPath()));
   }
   /**
    * Copies sbi and every selected icon under dbi and returns the new copies.
    */
   public ArrayList<BaseIcon> copyOnlyOneAction(BaseIcon sbi, BaseIcon dbi, Point loc)
   {
      ArrayList<BaseIcon> list = getSelectedIcons();
      ArrayList<BaseIcon> returnList = new ArrayList<BaseIcon>();
      if (sbi != null && !list.contains(sbi))
      {
         list.add(sbi);
      }
      for (BaseIcon bi : list)
      {
         BaseIcon ni;
         if (bi.isItem())
         {
            ni = new ItemIcon((ItemIcon) bi);
         }
         else if (bi.isDoc())
         {
            ni = new DocIcon((DocIcon) bi);
         }
         else if (bi.isURL())
         {
            ni = new UrlIcon((UrlIcon) bi);
         }
         else if (bi.isImage())
         {
            ni = new ImgIcon((ImgIcon) bi);
         }
         else if (bi.isSound())
         {
            ni = new SoundIcon((SoundIcon) bi);
         }
         else if (bi.isMovie())
         {
            ni = new MovieIcon((MovieIcon) bi);
         }
         else if (bi.isNPC())
         {
            ni = new CharacterIcon((CharacterIcon) bi);
         }
         else
         {
            // An unsupported type ends the whole call, so the rest of the list is not copied.
            // Copies made so far stay in place.
            return returnList;
         }
         // Gives the copy its own id, separate from the source.
         ni.setId();
         returnList.add(ni);
         // pasteCount lives on the source, so repeated copies of one icon get rising numbers.
         bi.pasteCount++;
         if (bi.pasteCount > 0)
         {
            String name = bi.currentName();
            if (Mapper.config.prependNums())
            {
               // Prefix style: for "#3 Goblin" with pasteCount 2, c is 3, pasteCount becomes 4,
               // and the copy is "#4 Goblin". If the name has no space, the parse fails, c stays 0
               // and the name is kept whole.
               if (name.startsWith("#"))
               {
                  // parse the existing number out of the name
                  int c = 0;
                  int idx = name.indexOf(' ');
                  try
                  {
                     c = Integer.parseInt(name.substring(1, idx));
                     name = name.substring(idx + 1);
                  }
                  catch (Exception ex)
                  {
                  }
                  if (c >= bi.pasteCount)
                  {
                     bi.pasteCount = c + 1;
                  }
               }
               ni.setName("#" + bi.pasteCount + " " + name);
            }
            else
            {
               // Suffix style: the number after the last '#' is parsed, and the text before that
               // '#' becomes the base name.
               int idx = name.lastIndexOf('#');
               if (idx != -1)
               {
                  // parse the existing number out of the name
                  int c = 0;
                  try
                  {
                     c = Integer.parseInt(name.substring(idx + 1));
                     name = name.substring(0, idx);
                  }
                  catch (Exception ex)
                  {
                  }
                  if (c >= bi.pasteCount)
                  {
                     bi.pasteCount = c + 1;
                  }
               }
               ni.setName(name + " #" + bi.pasteCount);
            }
         }
         if (Mapper.config.iconTooltipsEnabled())
         {
            ToolTipManager.sharedInstance().registerComponent(ni.getComp());
         }
         else
         {
            ToolTipManager.sharedInstance().unregisterComponent(ni.getComp());
         }
         // A map target places the copy on its map at loc, while any other target holds it as an
         // item.
         if (dbi instanceof MapIcon)
         {
            dbi.getParentMap().AddCharacter(ni, loc, true, false);
         }
         else
         {
            dbi.addItem(ni);
         }
         tm.insertNodeInto(ni, dbi, dbi.getChildCount());
         cTree.scrollPathToVisible(new TreePath(ni.getPath()));
         // The character sheet is set up only after the copy is in the tree.
         if (ni.displayCharSheet())
         {
            ni.setTipText();
            ni.addSheetPanel();
         }
      }
      return returnList;
   }
   public boolean itemToPaste()
   {
      // True once editNode has been set, whatever it holds.
      return (editNode != null);
   }
   /**
    * The first icon on the clipboard, or null if none: skipped (immutable or PC) icons leave null
    * slots in editNode.
    */
   private BaseIcon firstEditNode()
   {
      if (editNode != null)
         for (BaseIcon ebi : editNode)
            if (ebi != null) return ebi;
      return null;
   }
   /**
    * Flips the measure toggle and applies it; nothing happens when no map is open.
    */
   public void toggleMeasurement()
   {
      if (map != null)
      {
         if (measureToggle.isSelected() == true)
         {
            measureToggle.setSelected(false);
         }
         else
         {
            measureToggle.setSelected(true);
         }
         measureAction();
      }
   }

   public void demoMsg()
   {
      // Only one demo window exists; a second call brings it back to the front.
      if (demoFrame != null)
      {
         demoFrame.setState(Frame.NORMAL);
         demoFrame.setVisible(true);
         return;
      }
      demoFrame = new MyFrame("raltaRen.Werks Demo Mode");
      demoFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
      Mapper.setMenuBar(demoFrame, false);
      demoFrame.setLayout(new BorderLayout());
      HtmlPanel hp = new HtmlPanel(getClass().getResource("/icons/demo.html").toString());
      hp.setPreferredSize(new Dimension(600, 400));
      hp.setMinimumSize(new Dimension(600, 400));
      demoFrame.add(hp, BorderLayout.CENTER);
      JPanel buttonPanel = new JPanel();
      demoFrame.add(buttonPanel, BorderLayout.SOUTH);
      JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
      button.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The button and the window close do the same cleanup. Clearing the field lets the
            // next call build a fresh window.
            Mapper.removeMenuBar(demoFrame.getJMenuBar());
            demoFrame.setVisible(false);
            demoFrame.dispose();
            demoFrame = null;
         }
      });
      demoFrame.addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent evt)
         {
            Mapper.removeMenuBar(demoFrame.getJMenuBar());
            demoFrame.dispose();
            demoFrame = null;
         }
      });
      demoFrame.pack();
      demoFrame.setLocationRelativeTo(this);
      demoFrame.setVisible(true);
   }

   /**
    * Opens a chosen HTML file in a viewer window. Returns true when a viewer window is showing.
    */
   private boolean htmlHelp()
   {
      if (htmlFrame != null)
      {
         htmlFrame.setState(Frame.NORMAL);
         htmlFrame.setVisible(true);
         return true;
      }
      File f;
      // Mac uses FileUtil's own chooser, while other platforms use a Swing chooser.
      if (Mapper.isMacUI == false)
      {
         JFileChooser chooser = new JFileChooser();
         ExampleFileFilter filter = new ExampleFileFilter(new String[]
         {
            "htm", "html"
         }, "HTML Files");
         chooser.setFileFilter(filter);
         chooser.setDialogTitle("Open HTML file");
         // The last file opened is preselected, and its folder opens the chooser.
         if (htmlDir != null)
         {
            chooser.setCurrentDirectory(new File(htmlDir));
            chooser.setSelectedFile(new File(htmlDir));
         }
         else
         {
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
         }
         int rc = chooser.showOpenDialog(Mapper.getFrame());
         if (rc != JFileChooser.APPROVE_OPTION)
         {
            if (htmlFrame != null)
            {
               return true;
            }
            return false;
         }
         f = chooser.getSelectedFile();
      }
      else
      {
         f = FileUtil.macChooseFile("Open HTML file", htmlDir, true, new String[]
         {
            ".html", ".htm"
         }, false, false);
      }
      if (f != null)
      {
         // Remembered so the next chooser starts at this file.
         htmlDir = f.getPath();
         htmlFrame = new MyFrame("View File: " + htmlDir);
         htmlFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
         Mapper.setMenuBar(htmlFrame, false);
         JPanel groupPanel = new JPanel(new BorderLayout());
         htmlFrame.add(groupPanel, null);
         HtmlPanel htmlPanel = new HtmlPanel(htmlDir);
         htmlPanel.setPreferredSize(new Dimension(600, 400));
         htmlPanel.setMinimumSize(new Dimension(600, 400));
         groupPanel.add(htmlPanel, BorderLayout.CENTER);
         JPanel buttonPanel = new JPanel();
         groupPanel.add(buttonPanel, BorderLayout.SOUTH);
         JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
         button.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               Mapper.removeMenuBar(htmlFrame.getJMenuBar());
               htmlFrame.setVisible(false);
               htmlFrame.dispose();
               htmlFrame = null;
            }
         });
         htmlFrame.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent evt)
            {
               Mapper.removeMenuBar(htmlFrame.getJMenuBar());
               htmlFrame.dispose();
               htmlFrame = null;
            }
         });
         htmlFrame.pack();
         htmlFrame.setLocationRelativeTo(this);
         htmlFrame.setVisible(true);
         return true;
      }
      if (htmlFrame != null)
      {
         return true;
      }
      return false;
   }

	/**
	 * Shows a document in its own frame: text in a wrapping read-only area, HTML through
	 * HtmlPanel. A missing file only shows a message.
	 */
	private void viewDoc(String doc) {
		File f = new File(doc);
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
			return;
		}
		final JFrame docFrame = new MyFrame("Document Display - " + f.getName());
		docFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				// The menu bar registered by Mapper.setMenuBar must be removed on both close
				// paths, window close and the Close button.
				Mapper.removeMenuBar(docFrame.getJMenuBar());
				docFrame.setVisible(false);
				docFrame.dispose();
			}
		});
		Mapper.setMenuBar(docFrame, false);
		JPanel pane = new JPanel(new BorderLayout());
		docFrame.add(pane);
		// The extension test is case-sensitive, so ".HTML" or ".HTM" files are shown as plain
		// text.
		if (!doc.endsWith(".htm") && !doc.endsWith(".html")) {
			JScrollPane scroll = new JScrollPane();
			pane.add(scroll, BorderLayout.CENTER);
			JTextArea t = new JTextArea();
			t.setEditable(false);
			t.setDragEnabled(true);
			t.setWrapStyleWord(true);
			t.setLineWrap(true);
			t.setRows(20);
			t.setColumns(60);
			try {
				FileInputStream fis = new FileInputStream(doc);
				// The buffer is sized from available(). For an empty file it has length 0, read
				// returns 0 and the loop ends at once, leaving the area empty.
				byte[] buf = new byte[fis.available()];
				int n;
				// Each chunk is decoded on its own with the platform default charset.
				while ((n = fis.read(buf)) > 0)
					t.append(new String(buf, 0, n));
				fis.close();
				// The text area joins the viewport only after the whole file was read; on a read
				// error the method returns before the frame is shown.
				scroll.getViewport().add(t, null);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
				return;
			} catch (IOException e) {
				Mapper.updateDebug(e);
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Error reading doc:\n" + e);
				return;
			}
		} else {
			HtmlPanel hp = new HtmlPanel(doc);
			if (!hp.isHtmlValid())
				return;
			hp.setPreferredSize(new Dimension(600, 400));
			hp.setMinimumSize(new Dimension(600, 400));
			pane.add(hp, BorderLayout.CENTER);
		}
		JPanel buttonPanel = new JPanel();
		pane.add(buttonPanel, BorderLayout.SOUTH);
		// now make close button
		JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				docFrame.setVisible(false);
				Mapper.removeMenuBar(docFrame.getJMenuBar());
				docFrame.dispose();
			}
		});
		docFrame.pack();
		docFrame.setLocationRelativeTo(this);
		docFrame.setVisible(true);
	}

	public void viewMovie(String doc, boolean internal) {
		File f = new File(doc);
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Movie could not be found:\n" + doc);
			return;
		}
		// The internal player is used only when asked for and either a player is configured or on
		// the Mac; otherwise the movie is wrapped in a temporary HTML page and opened in a
		// browser.
		if (internal && (Mapper.config.getMoviePlayer() != null || Mapper.isMac)) {
			Mapper.playMovie(doc);
		} else {
			File tf = null;
			try {
				// The page is written into the content directory and deleted when the JVM exits,
				// not when the browser closes.
				tf = File.createTempFile("mov", ".html", new File(Mapper.config.getContentDir()));
				PrintStream ps = new PrintStream(new FileOutputStream(tf));
				String s = FileUtil.fixSpaces(true, doc);
				ps.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
				ps.println("<html>");
				ps.println("<body bgcolor=\"#FFFFFF\">");
				ps.println("<p>");
				// Only ".swf" gets the Flash markup; every other extension is written as
				// QuickTime.
				if (s.endsWith(".swf")) { // shockwave
					ps
							.println("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\" height=\"100%\" width=\"100%\">");
					ps.println("<param name=\"movie\" value=\"file://" + s + "\">");
					ps.println("<param name=\"quality\" value=\"best\">");
					ps.println("<param name=\"play\" value=\"true\">");
					ps
							.println("<embed height=\"100%\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" src=\"file://"
									+ s + "\" type=\"application/x-shockwave-flash\" width=\"100%\" quality=\"best\" play=\"true\">");
				} else { // assume quicktime
					ps
							.println("<object classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\" height=\"104%\" width=\"100%\" align=\"middle\">");
					ps.println("<param name=\"src\" value=\"file://" + s + "\">");
					ps.println("<param name=\"autoplay\" value=\"false\">");
					ps.println("<param name=\"controller\" value=\"true\">");
					ps
							.println("<embed align=\"middle\" height=\"104%\" pluginspage=\"http://www.apple.com/quicktime/download/\" src=\"file://"
									+ s + "\" type=\"video/quicktime\" width=\"100%\" controller=\"true\" autoplay=\"false\">");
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
				tf.deleteOnExit();
				// BrowserLauncher is the fallback when Mapper.openBrowser reports failure.
				if (!Mapper.openBrowser(tf.getAbsolutePath()))
					BrowserLauncher.openURL("file://" + tf.getAbsolutePath());
			}
		}
	}

	private void viewImage(String img) {
		new Viewer(img);
	}

	/**
	 * Type values other than the four cases are ignored. Only the sound case passes the bare file
	 * name, without FileUtil.addContent.
	 */
	public void viewFile(DocIcon di, boolean internal) {
		switch (di.getType()) {
		case BaseIcon.T_Doc:
			viewDoc(FileUtil.addContent(di.getFileName()));
			break;
		case BaseIcon.T_Movie:
			viewMovie(FileUtil.addContent(di.getFileName()), internal);
			break;
		case BaseIcon.T_Image:
			viewImage(FileUtil.addContent(di.getFileName()));
			break;
		case BaseIcon.T_Sound:
			playSound(true, di.getFileName());
			break;
		}
	}

	private void sendImage() {
		File f;
		// The Mac UI uses the native chooser; every other platform gets a Swing chooser with image
		// filter, icons and preview.
		if (!Mapper.isMacUI) {
			JFileChooser chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "gif", "jpe", "jpg", "png" }, "Image Files");
			ExampleFileView fileView = new ExampleFileView();
			fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
			fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
			fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
			fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
			chooser.setFileView(fileView);
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setAccessory(new FilePreviewer(chooser));
			File ff = new File(Mapper.config.getImageDir());
			if (ff.exists() && ff.isDirectory()) {
				chooser.setCurrentDirectory(ff);
			} else {
				chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
			}
			chooser.setDialogTitle("Select Image to Send");
			// The shared FileUtil.pcl listener is attached only while the dialog is open and
			// detached right after.
			chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
			int retval = chooser.showOpenDialog(Mapper.getFrame());
			chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
			if (retval != JFileChooser.APPROVE_OPTION)
				return;
			f = chooser.getSelectedFile();
		} else {
			f = FileUtil.macChooseFile("Select Image to Send", null, true,
					new String[] { ".gif", ".jpe", ".jpg", ".jpeg", ".png" }, true, false);
		}
		if (f != null && f.exists()) {
			// Files outside the content directory are refused with the "dlErr" message; the image
			// directory is remembered only for accepted files.
			if (FileUtil.withinContent(f)) {
				ImgIcon ii = new ImgIcon();
				ii.setFileName(f.toString());
				Mapper.config.setImageDir(f.getParent());
				SendMsg.docImage(null, ii);
			} else {
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
			}
		}
	}

	/**
	 * Toggle on: remember the current scale, mark the map point and zoom to the minimum scale.
	 * Toggle off: scale back to the remembered scale. With no map the toggle is reset and nothing
	 * changes.
	 */
	public void zoomAction() {
		if (map == null) {
			zoomToggle.setSelected(false);
			return;
		}
		// scaleMapPoint(false) and scaleMapPoint(true) bracket the rescale in both directions.
		mapper.scaleMapPoint(false);
		if (zoomToggle.isSelected()) {
			mapper.setMapPoint();
			last_scale = map.getMap().getScale();
			new_scale = map.getMap().getMinScale();
			map.scaleMap(last_scale, new_scale);
		} else {
			map.scaleMap(new_scale, last_scale);
		}
		mapper.scaleMapPoint(true);
		map.repaint();
	} // zoomAction()

	/**
	 * Adds one or more audio files as SoundIcon children of the target icon: the map icon when md
	 * is given, otherwise the tree selection.
	 */
	public void addSoundAction(KTree tree, MapDisplay md) {
		JFileChooser chooser = new JFileChooser();
		WavPreviewer wp = new WavPreviewer(chooser);
		ExampleFileFilter filter = new ExampleFileFilter(new String[] { "au", "mp3", "ogg", "wav" }, "Audio files");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setAccessory(wp);
		File ff = new File(Mapper.config.getSoundDir());
		if (ff.exists() && ff.isDirectory()) {
			chooser.setCurrentDirectory(ff);
		} else {
			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
		}
		chooser.setDialogTitle("Add Audio File(s)");
		chooser.setMultiSelectionEnabled(true);

		// disable "send sound when played" option
		boolean ss = Mapper.config.sendSounds();
		// Restored at setSendSounds(ss) whatever the dialog returns, after the preview sound is
		// stopped.
		Mapper.config.setSendSounds(false);
		BaseIcon bi;

		if (md == null) {
			bi = (BaseIcon) tree.getLastSelectedPathComponent();
		} else {
			bi = md.getMapIcon();
		}

		chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
		int retval = chooser.showOpenDialog(Mapper.getFrame());
		chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
		wp.ap.stopSound();
		Mapper.config.setSendSounds(ss); // restore
		if (retval != JFileChooser.APPROVE_OPTION)
			return;
		File[] f = chooser.getSelectedFiles();
		// check for outside files
		for (int i = 0; i < f.length; i++) {
			if (!FileUtil.withinContent(f[i])) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f[i]);
				return;
			}
		}

		// With several files the remembered sound directory is the parent of the first one.
		Mapper.config.setSoundDir(f[0].getParent());
		SoundIcon si = null;
		for (int i = 0; i < f.length; i++) {
			si = new SoundIcon(f[i].getName());
			si.setSoundFile(f[i]);
			// Each new icon goes after the current last child, so files keep their selection
			// order.
			tm.insertNodeInto(si, bi, bi.getChildCount());
			if (md != null) {
				md.AddIcon(si, false);
			} else {
				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		}
		// Only the last inserted icon is scrolled into view, and only when a tree was passed.
		if (si != null && tree != null) {
			tree.scrollPathToVisible(new TreePath(si.getPath()));
		}
	}

	/**
	 * Edits either the campaign greeting fields or the general greeting in the config. Option
	 * index 0 is Okay, 1 is Clear, and anything else, including closing the dialog, keeps the old
	 * values.
	 */
	private void greetingAction(boolean for_campaign) {
		Object[] options = { "Okay", "Clear", "Cancel" };
		Object[] message = new Object[2];

		JPanel p1 = new JPanel(), pp = new JPanel(), p2 = new JPanel(new BorderLayout());
		JLabel l1 = new JLabel("Image:"), l2 = new JLabel("Sound:"), l3 = new JLabel("Message:");
		final JTextField imgText = new JTextField(), sndText = new JTextField();
		JButton b1 = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif")), b2 = new MyButton("Preview"), b3 = new MyButton(
				"Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
		final JScrollPane sp = new JScrollPane();
		final JTextArea msgTextA = new JTextArea();
		msgTextA.setDragEnabled(true);

		pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		imgText.setColumns(20);
		imgText.setMaximumSize(imgText.getPreferredSize());
		sndText.setColumns(20);
		sndText.setMaximumSize(sndText.getPreferredSize());
		p1.add(l1);
		p1.add(imgText);
		p1.add(b1);
		pp.add(p1);
		p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		p1.add(l2);
		p1.add(sndText);
		p1.add(b3);
		pp.add(p1);
		p2.add(l3, BorderLayout.NORTH);
		p2.add(sp, BorderLayout.CENTER);
		p2.add(b2, BorderLayout.SOUTH);

		b1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f;
				if (!Mapper.isMacUI) {
					JFileChooser chooser = new JFileChooser();
					ExampleFileFilter filter = new ExampleFileFilter(new String[] { "gif", "jpe", "jpg", "png" }, "Image Files");
					ExampleFileView fileView = new ExampleFileView();
					fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
					fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
					fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
					fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
					chooser.setFileView(fileView);
					chooser.addChoosableFileFilter(filter);
					chooser.setFileFilter(filter);
					chooser.setDialogTitle("Select a Greeting Image");
					chooser.setAccessory(new FilePreviewer(chooser));
					File ff = new File(Mapper.config.getImageDir());
					if (ff.exists() && ff.isDirectory()) {
						chooser.setCurrentDirectory(ff);
					} else {
						chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
					}

					chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
					int retval = chooser.showOpenDialog(Mapper.getFrame());
					chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
					if (retval != JFileChooser.APPROVE_OPTION)
						return;
					f = chooser.getSelectedFile();
				} else {
					f = FileUtil.macChooseFile("Select a Greeting Image", Mapper.config.getImageDir(), true, new String[] { ".gif",
							".jpe", ".jpg", ".jpeg", ".png" }, true, false);
				}
				if (f != null && f.exists()) {
					if (FileUtil.withinContent(f)) {
						Mapper.config.setImageDir(f.getParent());
						imgText.setText(f.getPath());
					} else {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
					}
				}
			}
		});
		b2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The message is wrapped in <HTML> tags so the preview renders it as HTML.
				mapper.showGreeting(imgText.getText(), sndText.getText(), "<HTML>" + msgTextA.getText() + "</HTML>");
			}
		});
		b3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f;
				if (!Mapper.isMacUI) {
					JFileChooser chooser = new JFileChooser();
					ExampleFileFilter filter = new ExampleFileFilter(new String[] { "au", "mp3", "ogg", "wav" }, "Audio files");
					chooser.addChoosableFileFilter(filter);
					chooser.setFileFilter(filter);
					chooser.setDialogTitle("Select a Greeting Sound");
					chooser.setAccessory(new WavPreviewer(chooser));
					File ff = new File(Mapper.config.getSoundDir());
					if (ff.exists() && ff.isDirectory()) {
						chooser.setCurrentDirectory(ff);
					} else {
						chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
					}
					chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
					int retval = chooser.showOpenDialog(Mapper.getFrame());
					chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
					if (retval != JFileChooser.APPROVE_OPTION)
						return;
					f = chooser.getSelectedFile();
				} else {
					f = FileUtil.macChooseFile("Select a Greeting Sound", Mapper.config.getSoundDir(), true, new String[] { ".au",
							".mp3", ".ogg", ".wav" }, true, false);
				}
				// Only null is checked here; the image chooser above also requires the file to
				// exist.
				if (f != null) {
					if (FileUtil.withinContent(f)) {
						Mapper.config.setSoundDir(f.getParent());
						sndText.setText(f.getPath());
					} else {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
					}
				}
			}
		});
		msgTextA.setLineWrap(true);
		msgTextA.setWrapStyleWord(true);
		msgTextA.setRows(6);
		msgTextA.setColumns(60);
		sp.setViewportView(msgTextA);

		if (for_campaign) {
			imgText.setText(greetingImage);
			sndText.setText(greetingSound);
			msgTextA.setText(greetingMsg);
		} else {
			imgText.setText(Mapper.config.getGreetingImage());
			sndText.setText(Mapper.config.getGreetingSound());
			msgTextA.setText(Mapper.config.getGreeting());
		}

		message[0] = pp;
		message[1] = p2;
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, for_campaign ? "Edit Campaign Greeting" : "Edit General Greeting",
				-1, -1, null, options, options[0]);
		if (r == JOptionPane.OK_OPTION) {
			if (for_campaign) {
				greetingImage = imgText.getText();
				// For the campaign, empty fields become null; the general greeting below stores
				// the raw text, empty strings included.
				if (greetingImage != null && greetingImage.length() == 0)
					greetingImage = null;
				greetingSound = sndText.getText();
				if (greetingSound != null && greetingSound.length() == 0)
					greetingSound = null;
				greetingMsg = msgTextA.getText();
				if (greetingMsg != null && greetingMsg.length() == 0)
					greetingMsg = null;
			} else {
				Mapper.config.setGreetingImage(imgText.getText());
				Mapper.config.setGreetingSound(sndText.getText());
				Mapper.config.setGreeting(msgTextA.getText());
			}
		} else if (r == 1) { // clear
			if (for_campaign) {
				greetingImage = null;
				greetingSound = null;
				greetingMsg = null;
			} else {
				Mapper.config.setGreetingImage(null);
				Mapper.config.setGreetingSound(null);
				Mapper.config.setGreeting(null);
			}
		}
		// The config is saved and "PropChanged" fired even when the dialog was cancelled.
		if (!for_campaign)
			saveConfig();
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

	public void saveConfig() {
		mapper.setDialogBounds();
		if (playerMapDialog != null) { playerMapDialog.setBounds(); }

		// Only campaigns opened from a file go into the recent list, so imported campaigns and
		// runs with a non-empty importRoot property are never recorded.
		if (fileName != null && !campaignImported
				&& System.getProperty("importRoot").length() == 0) {
			boolean in_list = false;
			int i = 0;
			// Backslashes become slashes so the same file matches its recent-list entry whichever
			// separator it was opened with.
			fileName = fileName.replace('\\', '/');
			for (String fn : Mapper.config.recentFiles()) {
				in_list = fn.equals(fileName);
				if (in_list) break;
				i++;
			}
			// New entries go first and the list is capped at 10 by dropping the oldest. An
			// existing entry moves to the front, e.g. saving c with [a, b, c] gives [c, a, b].
			if (!in_list) {
				Mapper.config.recentFiles().add(0, fileName);
				if (Mapper.config.recentFiles().size() > 10) {
					Mapper.config.recentFiles().remove(Mapper.config.recentFiles().size() - 1);
				}
			}
			else {
				if (i != 0) {
					String fn = Mapper.config.recentFiles().remove(i);
					Mapper.config.recentFiles().add(0, fn);
				}
			}
		}

		Mapper.config.setFrameBounds(getBounds());
		if (treeDialog != null)
			Mapper.config.setTreeLocation(treeDialog.getBounds());
		else {
			// A hidden tree leaves the divider at 0, so the position from before hiding is stored
			// instead; otherwise the tree would come back zero-width.
			if (!leftPane.isVisible())
				Mapper.config.setDividerLocation(jSplitPane1.getLastDividerLocation());
			else
				Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
		}
		if (iconDialog != null)
			Mapper.config.setIconLocation(iconDialog.getBounds());
		mapper.setDialogBounds();

		try {
			Mapper.config.setClientDividerLocation(clientPane.getDividerLocation());
			Mapper.config.setChatDividerLocation(dchatPanel.getDividerLocation());
		}
		catch (NullPointerException npe) {
			//chat client isn't active yet.  Nothing to do.
		}

		Mapper.config.save();
		// The recent menu is rebuilt later on the event thread, after the recent list above has
		// changed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { buildRecentMenu(); }
		});
	}

	public JFrame getIconDialog() { return iconDialog; }
	public JPanel getIconPanel() { return diconPanel; }

	private void stopAutoSave() {
		if (autoSaveTimer != null) autoSaveTimer.stop();
	}

	private void startAutoSave() {
		if (Mapper.isDemo()) return;
		// The timer is stopped first so a running timer never fires with the old delay. A delay of
		// zero or less leaves autosave off.
		stopAutoSave();
		if (Mapper.config.autosaveDelay() <= 0) return;
		if (autoSaveTimer == null) {
			autoSaveTimer
				= new Timer((int)Mapper.config.autosaveDelay(), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// While input is disabled, a tick does nothing; loading and saving both
						// disable input, so an autosave never overlaps them.
						if (!Mapper.isDemo3() && !Mapper.getInstance().inputIsDisabled()) {
							new CampaignWriter().execute();
						}
					}
				});
		}
		else {
			autoSaveTimer.setDelay((int)Mapper.config.autosaveDelay());
		}
		// A restart makes a changed delay count from now, not from the last tick.
		if (autoSaveTimer.isRunning()) autoSaveTimer.restart();
		else autoSaveTimer.start();
	}

	public void unloadMap(MapDisplay md) {
		if (md == null) return;
		if (Mapper.getCurrentDiceDialogIcon() != null) {
			Mapper.getCurrentDiceDialogIcon().showQDD(false);
		}
		mapList.remove(md);
		mapper.firePropertyChange(md, "AboutToDisposeMap", null, null);
		synchronized (mapPane) {
			try {
				mapPane.remove(md.getScrollComponent());
			}
			catch (ArrayIndexOutOfBoundsException e) { }
			catch (IllegalArgumentException iae) { }
		}
		if (md == map) {
			if (mapItem != null) mapItem.setEnabled(false);
			map.undisplay();
			map = null;
			mapper.firePropertyChange("CurrentMap", map, null);
			Mapper.clearMapThumbWindow();
		}
		updateNode(md.getMapIcon());  //last as md doesn't get removed from tree
		try {
			JScrollPane sp;
			synchronized (mapPane) {  //may not be necessary here?
				sp = (JScrollPane)mapPane.getSelectedComponent();
			}
			// After the removal, whichever loaded map owns the now-selected tab becomes the
			// current map. A copy is iterated so the synchronized list is not held during the
			// property change.
			MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
			for (MapDisplay tmd : maps) {
				if (tmd.getScrollComponent() == sp) {
					MapDisplay old_map = map;
					map = tmd;
					mapper.firePropertyChange("CurrentMap", old_map, map);
					updateNode(tmd.getMapIcon());
				}
			}
		}
		catch (ClassCastException cce) {
		    //boogered our maps...all gone
		}
	}

	public void loadDemoCampaign(String def) {
		//find the campaign folder, create it if missing, and copy the demo into it
		stopAutoSave();
		// Every return path below ends with enableInput to balance this call.
		mapper.disableInput();
		clearAllData();
		if (def == null) def = Mapper.config.getDef();
		String demoName;
		// Only two definitions ship a demo; any other switches to the 3rd edition one.
		if (def.equals("defs/3rdEdition.xml")) {
			demoName = "demo-3rd.kwc";
		}
		else if (def.equals("defs/4thEdition.xml")) {
			demoName = "demo-4e.kwc";
		}
		else {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "There is no demo campaign for this definition.\n"
											+ "The program will switch to a definition with a demo.");
			def = "defs/3rdEdition.xml";
			demoName = "demo-3rd.kwc";
		}
		File f = new File(Mapper.config.getCampaignDir());
		if (!f.exists() && !f.mkdirs()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(),
							"Campaign folder missing and could not be created!");
			campaignEnd(true);
			mapper.enableInput();
			return;
		}

		//demo needs creation
		f = new File(f, demoName);
		// The definition is reloaded only when it changes. Load exceptions are ignored here and
		// caught through isValid instead.
		if (!def.equals(Mapper.config.getDef())) {
			Mapper.config.setDef(def);
			Mapper.csp = new CSParser();
			try {
				Mapper.csp.loadDefinition(MyProps.getWorkingDir() + "/" + def);
			}
			catch (Exception e) {	
			}
			if (!Mapper.csp.isValid()) {
				JOptionPane.showMessageDialog(Mapper.getFrame(),
								"No definition found.  Check installation!");
				campaignEnd(true);
				mapper.enableInput();
				return;
			}
			Mapper.csp.setContentDir(Mapper.config.getContentDir());
			if (Mapper.isDemo()) setTitle("raltaRen.Werks (EVALUATION Master) v"
							+ Version.getShortVersionString() + " - " + Mapper.csp.getID());
			else setTitle(MasterTitle + " - " + Mapper.csp.getID());
		}
		try {
			// The bundled demo is copied into the campaign folder as a file, then imported and
			// deleted afterwards.
			InputStream is = getClass().getResource("/demo/" + demoName).openStream();
			FileOutputStream fos = new FileOutputStream(f);
			int rc;
			byte b[] = new byte[64535];
			while ((rc = is.read(b)) != -1) {
				fos.write(b, 0, rc);
			}
			fos.close();
			loadingDemo = true;
			importCampaignXML(f);
			// With no file name and the imported flag set, the demo is not added to the recent
			// list.
			fileName = null;
			campaignEnd(false);
			setModified(!Mapper.isDemo());
			campaignImported = true;
		}
		catch (Exception ex) {
			Mapper.updateDebug(ex);
			campaignEnd(true);
			newCampaign("Campaign");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { tm.reload(); }
			});
			if (Mapper.config.calendarEnabled()) {
				if (mapper.calIcon == null) mapper.calIcon = new NewCalIcon2();
				mapper.addCalIcon(); 
			}
			else if (!Mapper.config.calendarEnabled()) {
				mapper.removeCalIcon();
			}
		}
		if (loadPM != null) {
			loadPM.close();
			loadPM = null;
		}
		loadingDemo = false;
		f.delete();
		mapper.enableInput();
	}

	public void removeMapPanes() {
		// The listener is detached so removing tabs fires no selection changes. Tabs go from the
		// last down so indexes stay valid, and external panes are kept.
		mapPane.removeChangeListener(mapListener);
		int i = mapPane.getTabCount();
		while (i > 0) {
			i--;
			try {
				if (!externalMapPanes.contains(mapPane.getComponentAt(i))) {
					mapPane.removeTabAt(i);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
		}
		mapList.clear();
		mapPane.addChangeListener(mapListener);
	}

	public boolean mapLoaded(MapDisplay md) { return mapList.contains(md); }

	public void keyPressed(KeyEvent e) {
		if (Mapper.config.keyboardDisabled()) return;
		int key = e.getKeyCode();
		if (map != null && mapPane.getSelectedComponent() == map.getScrollComponent()) {
			if (key == KeyEvent.VK_SPACE && map.getComp().hasFocus()) {
				if (!mapper.isScrolling()) {
					e.consume();
					mapper.setScrolling(true);
				}
			}
			else if (key == KeyEvent.VK_ENTER && !Mapper.chatPanel.isVisible()
								&& (hasFocus() || map.getComp().hasFocus())) {
				e.consume();
				Mapper.chatPanel.activate();
			}
		}
	}

	public void keyTyped(KeyEvent e) { }

	//mode -1 toggles the docked tree, 0 hides it, 1 shows it
	public void toggleTreeExpand(KeyEvent e, int mode) {
		if (!Mapper.config.treeDocked()) return;
		int i = jSplitPane1.getDividerLocation();
		if (mode == -1) {
			if (e != null) e.consume();
			if (!leftPane.isVisible()) leftPane.setVisible(true);
			boolean hide = false;
			// A divider at or below 10 counts as collapsed. With no usable earlier position, the
			// preferred sizes are used.
			if (i <= 10) {
				int j = jSplitPane1.getLastDividerLocation();
				if (j <= 10) jSplitPane1.resetToPreferredSizes();
				else jSplitPane1.setDividerLocation(jSplitPane1.getLastDividerLocation());
			}
			else {
				jSplitPane1.setDividerLocation(0);
				// The old position is kept as the last location, so showing the tree again
				// restores its width.
				jSplitPane1.setLastDividerLocation(i);
				hide = true;
				leftPane.setVisible(false);
			}
			// The view is shifted by the divider change so the map stays put on screen, e.g.
			// hiding a 200-wide tree with the view at x 500 moves it to 300.
			if (map != null) {
				Rectangle r = Mapper.getViewRect();
				if (hide) {
					map.setViewPosition(new Point(r.x - i, r.y));
				}
				else {
					map.setViewPosition(new Point(
						r.x + jSplitPane1.getDividerLocation(), r.y));
				}
			}
		}
		else if (mode == 0 && i >= 10) {
			jSplitPane1.setDividerLocation(0);
			jSplitPane1.setLastDividerLocation(i);
			leftPane.setVisible(false);
		}
		else if (mode == 1 && i <= 10) {
			int j = jSplitPane1.getLastDividerLocation();
			leftPane.setVisible(true);
			if (j <= 10) jSplitPane1.resetToPreferredSizes();
			else jSplitPane1.setDividerLocation(jSplitPane1.getLastDividerLocation());
		}
		Mapper.config.setTreeHidden(!leftPane.isVisible());
	}

	public void keyReleased(KeyEvent e) {
		if (!mapper.handleCommonKeys( e ) || e.isConsumed()) return;
		int key = e.getKeyCode();
		// Delete or Backspace on the tree deletes the selection unless the map takes the key for a
		// drawn item; Shift passes false.
		if (Mapper.keyOnTree( e ) && key != KeyEvent.VK_NUMPAD4 && key != KeyEvent.VK_NUMPAD5) {
			if (key == KeyEvent.VK_DELETE || key == KeyEvent.VK_BACK_SPACE) {
				if (map != null && map.getMap().drawnItemKey(e)) return;
				e.consume();
				deleteAction(null, !e.isShiftDown());
			}
		}
	}
}
