package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.dialogs.PlayerMapDialog;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.script.pub.CalendarEvent;
import com.raltaRen.Werks.script.pub.CalendarListener;
import com.raltaRen.Werks.script.pub.ClientEvent;
import com.raltaRen.Werks.script.pub.ClientListener;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.script.pub.CombatListener;
import com.raltaRen.Werks.script.pub.IconEvent;
import com.raltaRen.Werks.script.pub.IconListener;
import com.raltaRen.Werks.script.pub.MapEvent;
import com.raltaRen.Werks.script.pub.MapListener;
import com.raltaRen.Werks.script.pub.ScriptEvent;
import com.raltaRen.Werks.script.pub.ScriptListener;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Undo;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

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
  String sessionName = Mapper.res.getString("defMasterName");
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
}
