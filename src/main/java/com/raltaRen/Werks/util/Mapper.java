package com.raltaRen.Werks.util;

import com.raltaRen.Werks.raltaRenWerks;
import com.raltaRen.Werks.comm.BonjourDebug;
import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.AutoDeselectIcon;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.HideThings;
import com.raltaRen.Werks.gui.IconOverlay;
import com.raltaRen.Werks.gui.IqsManager;
import com.raltaRen.Werks.gui.MTWindow;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MyFrame;
import com.raltaRen.Werks.gui.NewCalIcon2;
import com.raltaRen.Werks.gui.ScriptManager;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.ZoomWindow;
import com.raltaRen.Werks.gui.components.GlassComponent;
import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.AboutBox;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.EditMacrosDialog;
import com.raltaRen.Werks.gui.dialogs.LicenseWizard;
import com.raltaRen.Werks.gui.dialogs.PaintDialog;
import com.raltaRen.Werks.gui.dialogs.TutorialsDialog;
import com.raltaRen.Werks.gui.panels.AudioPanel;
import com.raltaRen.Werks.gui.panels.ChatPanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.gui.panels.StatusPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.AutoTargetHandler;
import com.raltaRen.Werks.impl.IconDragHandler;
import com.raltaRen.Werks.impl.License;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;

/**
 * The application core. main sets the static configuration fields and then creates the one Mapper
 * on the event thread; the constructor builds the shared panels and opens the Master's frame
 * (TopLevel) or the Client's frame (ClientTop). Everything the rest of the program shares goes
 * through here: the property-change bus, the status bar, input blocking, the current map, the
 * script registry, the debug output and the evaluation (demo) state.
 */
public class Mapper {

	/* Set by raltaRenWerks.main before the Mapper is created. */
	public static Config config;
	public static double javaVersion;
	public static boolean tokenizerAdded;
	public static Font boldFont;
	public static boolean isWindows, isMac, isLinux, isWindowsUI, isMacUI;

	/** The localised strings, the bundle main loaded. */
	public static ResourceBundle res = raltaRenWerks.res;
	/** The character-sheet definition in use. */
	public static CSParser csp;

	/** The shared Undo; the Master's first menu bar sets it, the Client gets a detached one. */
	public static Undo undo;
	public static RoundPanel roundPanel;
	public static ChatPanel chatPanel;
	public static AudioPanel audioPanel;
	public static IconOverlay iconOverlay;
	public static IconDragHandler iconDragHandler;
	public static ScriptManager sm;
	public static PaintDialog paintDialog;
	/** A comm.BonjourUpdate, only when Bonjour is present; held as Object so no caller needs it. */
	public static Object bonjourUpdate;
	public static boolean haveBonjour;

	/* Map tools and pointers. */
	public static boolean whiteboard, reveal, revealBrush, cone;
	public static double brushSize = 1.0;
	public static boolean gmPointer, clientPointer;
	public static Point gmPoint, clientPoint;
	public static Point2D rawGmPoint, rawClientPoint;
	public static ClientWorker clientPointHolder;
	public static BaseIcon dimNotTarget;
	public static boolean mapTabPressed;
	public static boolean mouseAcquired;
	public static boolean campaignTreeDragInProgress;
	public static boolean noBroadcast;
	/** Screen resolution the maps are scaled for; 0 until one is known. */
	public static int dpi;
	public static Rectangle mapFrameBounds;
	public static File imageDir, chatImageDir;
	public static int imageCount = 1, chatImageCount = 1;

	/* Debug switches. */
	public static boolean vdebug, ddebug, dddebug, dhdebug, dhrounded, sdebug, debugNoMsgs;

	public static Random randomNumber = new Random();
	public static Object script_lock_obj = new Object();
	public static BaseIcon scriptIcon;
	public static Font iconFont, iconBoldFont;
	/** Name colours of hostile, neutral and friendly NPCs. */
	public static Color ib_h_npc = Color.red, ib_n_npc = Color.yellow, ib_f_npc = Color.green;
	public static ArrayList<String> themeList = new ArrayList<String>();

	/* Evaluation (demo) state: demo until a licence key from the licence file verifies. */
	public static boolean has_master_license;
	public static int available_licenses;
	public static int max_licenses;
	private static boolean demo = true;

	public NewCalIcon2 calIcon;
	public boolean measuring;
	public boolean zoom_active;
	public int order_first = 1;
	public MsgButton msgButton;
	/** Names of the Master's spell effects, as a Client received them. */
	public Object[] spellEffectNames;

	public Cursor cursor_b = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	public Cursor cursor_c = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	public Cursor cursor_ce = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	public Cursor cursor_da = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	public Cursor cursor_grab = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	public Cursor cursor_open_hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public Cursor cursor_pointing = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public Cursor cursor_n = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	public Cursor cursor_s = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	public Cursor cursor_e = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
	public Cursor cursor_w = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
	public Cursor cursor_ne = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
	public Cursor cursor_nw = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
	public Cursor cursor_se = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
	public Cursor cursor_sw = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);

	private static Mapper instance;
	private static final ArrayList<ScriptObj> scripts = new ArrayList<ScriptObj>();
	private static XMLUtil scriptXML;
	private static XMLReadUtil scriptXMLRead;
	private static boolean fakeRoll, fakeResetSuppressed;
	private static MTWindow mapThumbWindow;
	private static BonjourDebug bonjourDebug;
	/** Directory of the Master's own spell-effect images, under the working dir. */
	private static final String spellEffectDir = "effects";
	private static final String updateURL = "http://games.example/scripts/get_build.pl";

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final GlassComponent glass = new GlassComponent();
	private final Object savingLock = new Object();
	private boolean saving;
	private boolean scrolling;
	private boolean scaleMapPoint = true;
	private boolean mapItemsHidden;
	private StatusPanel statusPanel;
	private ZoomWindow zoomWindow;
	private IqsManager iqsManager;
	private AutoTargetHandler autoTarget;
	private AutoDeselectIcon autoDeselect;
	private HideThings hideThings;
	private Thread pingThread;
	private JFrame roundFrame, calFrame;
	private IconOverlay floatingToolbar;
	private JMenu scriptMenu;
	private final ArrayList<JMenuItem> pluginItems = new ArrayList<JMenuItem>();

	public static Mapper getInstance() { return instance; }

	private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }

	public Mapper(String[] args) {
		instance = this;
		System.setProperty("raltaRen.newRenderMode", Boolean.toString(config.newRenderMode()));
		themeList.add("New Style (built-in)");
		themeList.add("Old Style (built-in)");
		loadLicense();
		haveBonjour = classExists("com.apple.dnssd.DNSSD");

		csp = new CSParser();
		try {
			csp.loadDefinition(MyProps.getWorkingDir() + "/" + config.getDef());
		} catch (Exception ex) {
			csp.setErrorString(ex.toString());
		}
		final String defError = csp.isValid() ? null : csp.getErrorString();
		csp.setContentDir(config.getContentDir());
		setIconFont();

		// The frames put these into their layout while they are being built.
		if (!isMaster())
			undo = new Undo(new JMenu());
		chatPanel = new ChatPanel();
		chatPanel.setup();
		audioPanel = new AudioPanel(false);
		iconOverlay = new IconOverlay();
		iconDragHandler = new IconDragHandler();
		msgButton = new MsgButton();
		zoomWindow = new ZoomWindow();
		iqsManager = new IqsManager();
		autoTarget = new AutoTargetHandler();
		autoTarget.setEnabled(config.autoTarget());
		autoDeselect = new AutoDeselectIcon();
		autoDeselect.setEnabled(config.autoDeselectIcons());
		if (haveBonjour) {
			bonjourUpdate = new BonjourUpdate();
			bonjourDebug = new BonjourDebug();
			bonjourDebug.register();
		}

		final MyFrame frame;
		if (isMaster())
			frame = new TopLevel();
		else
			frame = new ClientTop();
		frame.setGlassPane(glass);
		hideThings = new HideThings(frame);
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				// HideThings wants moves in the frame's own coordinates, with the frame as source.
				MouseEvent me = (MouseEvent) e;
				if (me.getID() == MouseEvent.MOUSE_MOVED && me.getSource() instanceof Component
					&& SwingUtilities.getWindowAncestor((Component) me.getSource()) == frame)
					hideThings.mouseMoved(SwingUtilities.convertMouseEvent((Component) me.getSource(), me, frame));
			}
		}, AWTEvent.MOUSE_MOTION_EVENT_MASK);
		// The chat macros' function keys count wherever the focus is in the frame or in a chat
		// field; the frame's own released keys already go to handleCommonKeys through its keyReleased.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				KeyEvent ke = (KeyEvent) e;
				if (ke.getID() == KeyEvent.KEY_RELEASED && ke.getKeyCode() >= KeyEvent.VK_F1 && ke.getKeyCode() <= KeyEvent.VK_F12
					&& ke.getComponent() != frame && (SwingUtilities.isDescendingFrom(ke.getComponent(), frame) || chatPanel.focused()))
					handleCommonKeys(ke);
			}
		}, AWTEvent.KEY_EVENT_MASK);

		if (config.getFrameBounds() != null)
			frame.setBounds(config.getFrameBounds());
		else
			frame.setLocationRelativeTo(null);
		frame.setVisibleAnimated(true);
		raltaRenWerks.disposeOfOptionDialog();
		if (frame instanceof TopLevel) {
			disableInput();
			((TopLevel) frame).autoLoad();
			if (isDemo())
				((TopLevel) frame).demoMsg();
		}
		if (defError != null) {
			updateDebug("Character sheet definition: " + defError);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(frame, getResource("defErr1") + defError);
				}
			});
		}
	}

	private static boolean classExists(String name) {
		try {
			return Class.forName(name) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	public static String getResource(String key) {
		return res.getString(key);
	}

	/** The live main frame: the Master's TopLevel or the Client's ClientTop, null before it exists. */
	public static JFrame getFrame() {
		return isMaster() ? TopLevel.getInstance() : ClientTop.getInstance();
	}

	public static MapDisplay getCurrentMap() {
		if (isMaster())
			return (TopLevel.getInstance() == null) ? null : TopLevel.getInstance().map;
		return (ClientTop.getInstance() == null) ? null : ClientTop.getInstance().map;
	}

	/** Only the Master switches between maps; a Client shows the one map the Master sends. */
	public static void setCurrentMap(MapDisplay md) {
		if (isMaster() && TopLevel.getInstance() != null)
			TopLevel.getInstance().setCurrentMap(md);
	}

	public static Rectangle getViewRect() {
		MapDisplay md = getCurrentMap();
		return (md == null) ? null : md.getViewRect();
	}

	//------------------------------------------------------------------ property changes

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public void firePropertyChange(String propertyName) {
		firePropertyChange(this, propertyName, null, null);
	}

	public void firePropertyChange(Object source, String propertyName) {
		firePropertyChange(source, propertyName, null, null);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		firePropertyChange(this, propertyName, oldValue, newValue);
	}

	public void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
	}

	//------------------------------------------------------------------ status bar and input

	public void addStatusPanel(JPanel p, String where) {
		statusPanel = new StatusPanel();
		p.add(statusPanel, where);
	}

	public void setStatusText(String s) {
		if (statusPanel != null)
			statusPanel.setText(s);
	}

	public void setStatusValue(int i) {
		if (statusPanel != null)
			statusPanel.setValue(i);
	}

	public void setStatusRange(int min, int max) {
		if (statusPanel != null)
			statusPanel.setRange(min, max);
	}

	public void bumpStatusValue(int i) {
		if (statusPanel != null)
			statusPanel.setValue(statusPanel.getValue() + i);
	}

	public void resetStatus() {
		if (statusPanel != null)
			statusPanel.reset();
	}

	/** The glass pane takes every mouse and key event until enableInput. */
	public void disableInput() {
		glass.setVisible(true);
	}

	public void enableInput() {
		glass.setVisible(false);
	}

	public boolean inputIsDisabled() {
		return glass.isVisible();
	}

	public MyToolBar getToolBar() {
		JToolBar tb = isMaster() ? TopLevel.getInstance().toolBar : ClientTop.getInstance().toolBar;
		return (MyToolBar) tb;
	}

	public void showConnectionMessage(final String msg, final boolean modal) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				KOptionPane.showMessageDialog(getFrame(), msg, res.getString("name"), JOptionPane.INFORMATION_MESSAGE, modal);
			}
		});
	}

	public void showGreeting(String image, String sound, String msg) {
		if (sound != null && new File(sound).exists())
			audioPanel.playSound(new File(sound));
		// Owned by the active window, so a modal dialog (the greeting editor's Preview) does not block it.
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		KOptionPane.showMessageDialog(owner != null ? owner : getFrame(), msg, "Welcome", JOptionPane.PLAIN_MESSAGE, false,
			(image == null) ? null : ImageCache.getIcon(image));
	}

	//------------------------------------------------------------------ menus

	/**
	 * The menu bar is copied onto other frames where the platform shows it at the top of the
	 * screen, or always when asked to (separate map frames).
	 */
	public static void setMenuBar(JFrame f, boolean always) {
		if (!always && !isMacUI)
			return;
		if (isMaster())
			f.setJMenuBar(TopLevel.getInstance().createMenuBar());
		else
			f.setJMenuBar(ClientTop.getInstance().createMenuBar());
	}

	public static void removeMenuBar(JMenuBar mb) {
		if (isMaster() && TopLevel.getInstance() != null)
			TopLevel.getInstance().removeMenuBar(mb);
	}

	public void buildHelpMenu(JMenuBar menuBar) {
		JMenu menu = menuBar.add(new JMenu("Help"));
		menu.setMnemonic(KeyEvent.VK_H);
		JMenuItem mi = menu.add(new JMenuItem("Tutorials..."));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new TutorialsDialog(getFrame(), "Tutorials").setVisible(true);
			}
		});
		mi = menu.add(new JMenuItem("Check for Updates..."));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {
					public void run() { checkForUpdate(true); }
				}).start();
			}
		});
		mi = menu.add(new JMenuItem("Install License..."));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { new LicenseWizard(); }
		});
		if (isMaster()) {
			mi = menu.add(new JMenuItem("About raltaRen.Werks..."));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { openAbout(); }
			});
		}
	}

	public void openAbout() {
		AboutBox ab = new AboutBox(getFrame());
		ab.setLocationRelativeTo(getFrame());
		ab.setVisible(true);
	}

	public void editMacros() {
		new EditMacrosDialog(getFrame()).showDialog();
	}

	public void addScriptMenuItem(JMenuItem mi) {
		if (scriptMenu == null) {
			scriptMenu = new JMenu("Scripting");
			getFrame().getJMenuBar().add(scriptMenu);
		}
		scriptMenu.add(mi);
		getFrame().getJMenuBar().revalidate();
	}

	public void removeScriptMenuItem(JMenuItem mi) {
		if (scriptMenu == null)
			return;
		scriptMenu.remove(mi);
		if (scriptMenu.getMenuComponentCount() == 0) {
			getFrame().getJMenuBar().remove(scriptMenu);
			scriptMenu = null;
		}
		getFrame().getJMenuBar().revalidate();
		getFrame().getJMenuBar().repaint();
	}

	private static JTabbedPane campaignTabs() {
		return isMaster() ? TopLevel.getInstance().ctabPane : ClientTop.getInstance().leftTab;
	}

	public void addScriptCampaignTab(String title, javax.swing.Icon icon, Component c, String tip) {
		campaignTabs().addTab(title, icon, c, tip);
	}

	public void removeScriptCampaignTab(Component c) {
		campaignTabs().remove(c);
	}

	public void configureScriptCampaignTab(String title, javax.swing.Icon icon, Component c, String tip) {
		JTabbedPane tp = campaignTabs();
		int idx = tp.indexOfComponent(c);
		if (idx == -1)
			return;
		tp.setTitleAt(idx, title);
		tp.setIconAt(idx, icon);
		tp.setToolTipTextAt(idx, tip);
	}

	/** No plug-in registers menu items in this version, so the Plug-Ins menu stays out. */
	public void setupPlugins(JFrame f) {
	}

	public boolean hasMenuPlugins() {
		return !pluginItems.isEmpty();
	}

	public void setupMenuPlugins(JMenu menu) {
		for (JMenuItem mi : pluginItems)
			menu.add(mi);
	}

	//------------------------------------------------------------------ look and docking

	public void updateLAF() {
		System.setProperty("raltaRen.newRenderMode", Boolean.toString(config.newRenderMode()));
		SwingUtilities.updateComponentTreeUI(getFrame());
		if (isMaster())
			TopLevel.getInstance().updateLAF();
		else
			ClientTop.getInstance().updateLAF();
	}

	public static void setIconFont() {
		iconFont = new Font("Arial", Font.PLAIN, config.getFontSize());
		iconBoldFont = iconFont.deriveFont(Font.BOLD);
	}

	public void handleHideToolbar() {
		JFrame f = getFrame();
		JToolBar tb = getToolBar();
		if (config.hideToolbar()) {
			f.getContentPane().remove(tb);
			((MyToolBar) tb).setFloating(true);
			tb.setVisible(false);
			tb.setFloatable(false);
			f.getLayeredPane().add(tb, JLayeredPane.POPUP_LAYER);
		} else {
			f.getLayeredPane().remove(tb);
			((MyToolBar) tb).setFloating(false);
			tb.setFloatable(true);
			tb.setVisible(true);
			f.getContentPane().add(tb, BorderLayout.NORTH);
		}
		f.validate();
		f.repaint();
	}

	public void handleHideIconToolbar() {
		JFrame d = isMaster() ? TopLevel.getInstance().getIconDialog() : ClientTop.getInstance().getIconDialog();
		JPanel p = isMaster() ? TopLevel.getInstance().getIconPanel() : ClientTop.getInstance().getIconPanel();
		if (d != null)
			d.setVisible(!config.hideIconToolbar());
		else
			p.setVisible(!config.hideIconToolbar());
	}

	/** Stores the bounds of the floating windows Mapper owns. */
	public void setDialogBounds() {
		if (calFrame != null)
			config.setCalBounds(calFrame.getBounds());
		if (roundFrame != null)
			config.setRoundBounds(roundFrame.getBounds());
	}

	private JFrame floatingFrame(String title, JComponent c, Rectangle bounds) {
		JFrame f = new MyFrame(title);
		setMenuBar(f, false);
		f.getContentPane().add(c, BorderLayout.CENTER);
		f.pack();
		if (bounds != null)
			f.setBounds(bounds);
		else
			f.setLocationRelativeTo(getFrame());
		f.setVisible(true);
		return f;
	}

	private void closeFloatingFrame(JFrame f) {
		f.setVisible(false);
		f.getContentPane().removeAll();
		removeMenuBar(f.getJMenuBar());
		f.dispose();
	}

	/** Shows the combat tracker docked at the side of the frame or in its own window. */
	public void addRoundPanel() {
		removeRoundPanel();
		if (roundPanel == null || !config.useBigRP())
			return;
		if (config.roundDocked()) {
			getFrame().getContentPane().add(roundPanel, BorderLayout.EAST);
			getFrame().validate();
		} else
			roundFrame = floatingFrame("Combat", roundPanel, config.getRoundBounds());
	}

	public void removeRoundPanel() {
		if (roundFrame != null) {
			config.setRoundBounds(roundFrame.getBounds());
			closeFloatingFrame(roundFrame);
			roundFrame = null;
		}
		if (roundPanel != null && roundPanel.getParent() != null) {
			roundPanel.getParent().remove(roundPanel);
			getFrame().validate();
			getFrame().repaint();
		}
	}

	/** Shows the calendar docked in the toolbar or in its own window. */
	public void addCalIcon() {
		removeCalIcon();
		if (calIcon == null)
			return;
		if (config.calDocked()) {
			getToolBar().add(calIcon.getComp());
			getToolBar().revalidate();
		} else
			calFrame = floatingFrame("Calendar", calIcon.getComp(), config.getCalBounds());
	}

	public void removeCalIcon() {
		if (calFrame != null) {
			config.setCalBounds(calFrame.getBounds());
			closeFloatingFrame(calFrame);
			calFrame = null;
		}
		if (calIcon != null && calIcon.getComp() != null && calIcon.getComp().getParent() != null) {
			java.awt.Container p = calIcon.getComp().getParent();
			p.remove(calIcon.getComp());
			p.validate();
			p.repaint();
		}
	}

	/** Docks a character sheet as a tab beside the maps. */
	public void addCharSheet(BaseIcon bi) {
		JTabbedPane tp = isMaster() ? TopLevel.getInstance().mapPane : ClientTop.getInstance().mapPane;
		tp.addTab(bi.currentName(), bi.getIconImage(), bi.getCharSheetComp());
		tp.setSelectedComponent(bi.getCharSheetComp());
	}

	/** Toggles a floating icon palette over the frame at the pointer. */
	public void createFloatingToolbar(String type) {
		JLayeredPane lp = getFrame().getLayeredPane();
		if (floatingToolbar != null) {
			lp.remove(floatingToolbar);
			lp.repaint(floatingToolbar.getBounds());
			floatingToolbar.dispose();
			floatingToolbar = null;
			return;
		}
		floatingToolbar = new IconOverlay(true, type);
		floatingToolbar.initIcons();
		floatingToolbar.setSize(floatingToolbar.getPreferredSize());
		Point p = MouseInfo.getPointerInfo().getLocation();
		SwingUtilities.convertPointFromScreen(p, lp);
		floatingToolbar.setLocation(Math.max(0, p.x - floatingToolbar.getWidth() / 2), Math.max(0, p.y));
		lp.add(floatingToolbar, JLayeredPane.POPUP_LAYER);
		floatingToolbar.setVisible(true);
	}

	public static void createMapThumbWindow() {
		if (mapThumbWindow != null)
			clearMapThumbWindow();
		else
			mapThumbWindow = new MTWindow();
	}

	public static void clearMapThumbWindow() {
		if (mapThumbWindow != null) {
			mapThumbWindow.setVisible(false);
			mapThumbWindow.dispose();
			mapThumbWindow = null;
		}
	}

	public static void toggleIconTooltips() {
		for (BaseIcon bi : getIcons()) {
			if (bi.getComp() == null)
				continue;
			if (config.iconTooltipsEnabled())
				ToolTipManager.sharedInstance().registerComponent(bi.getComp());
			else
				ToolTipManager.sharedInstance().unregisterComponent(bi.getComp());
		}
	}

	//------------------------------------------------------------------ icons and selection

	public static BaseIcon findIcon(long id) {
		if (isMaster())
			return TopLevel.getInstance().findIconInTree(id);
		return ClientTop.getInstance().findIcon(id);
	}

	public static ArrayList<BaseIcon> getIcons() {
		return isMaster() ? TopLevel.getInstance().getIcons() : ClientTop.getInstance().getIcons();
	}

	public static ArrayList<BaseIcon> getSelectedIcons() {
		return isMaster() ? TopLevel.getInstance().getSelectedIcons() : ClientTop.getInstance().getSelectedIcons();
	}

	public static boolean iconsSelected() {
		return isMaster() ? TopLevel.getInstance().iconsSelected() : ClientTop.getInstance().iconsSelected();
	}

	public static BaseIcon getChatter() {
		return isMaster() ? TopLevel.getInstance().getChatter() : ClientTop.getInstance().getChatter();
	}

	public static BaseIcon getCurrentDiceDialogIcon() {
		DiceDialog dd = DiceDialog.getCurrentDialog();
		return (dd == null) ? null : dd.getIcon();
	}

	/** Keeps the listed icons selected while their popup menu is open. */
	public void handlePopupMenu() {
		autoDeselect.handlePopupMenu(getSelectedIcons());
	}

	public void enableAutoTarget(boolean b) {
		autoTarget.setEnabled(b);
	}

	public void enableAutoDeselectIcons(boolean b) {
		autoDeselect.setEnabled(b);
	}

	public void viewXP(final BaseIcon bi) {
		final XPAward[] xpa = bi.getPendingXP();
		final String[] names = {"Amount", "Reason", "Date"};
		JTable table = new JTable(new AbstractTableModel() {
			public int getRowCount() { return xpa.length; }
			public int getColumnCount() { return names.length; }
			public String getColumnName(int c) { return names[c]; }
			public Object getValueAt(int r, int c) { return xpa[r].getColumn(c); }
			public boolean isCellEditable(int r, int c) { return isMaster(); }
			public void setValueAt(Object v, int r, int c) { xpa[r].setColumn(c, v); }
		});
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new java.awt.Dimension(400, 200));
		int r = KOptionPane.showConfirmDialog(getFrame(), sp, "Experience Awards - " + bi.currentName(),
			isMaster() ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION);
		if (isMaster() && r == JOptionPane.OK_OPTION) {
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
			bi.setPendingXP(xpa);
			SendMsg.xp(bi);
			firePropertyChange(bi, "PropChanged");
		}
	}

	//------------------------------------------------------------------ quick stats

	public IconQuickStat getIQS() {
		if (isMaster())
			return TopLevel.getInstance().getIQS();
		MapDisplay md = getCurrentMap();
		return (md == null) ? null : md.getIQS();
	}

	/** Applies a changed quick-stat setting: the manager shows or removes the quick stat. */
	public void createIQS() {
		iqsManager.refreshIQS(null);
	}

	public void setFontSizeIQS() {
		iqsManager.checkFontSize();
	}

	public Rectangle boundsIQS() {
		return iqsManager.getBounds();
	}

	public Rectangle boundsMini() {
		if (roundPanel != null && roundPanel.mini != null && roundPanel.mini.isVisible())
			return roundPanel.mini.getBounds();
		return null;
	}

	public boolean isMouseInIQS() {
		Point p = iqsManager.getLocationOnScreen();
		Rectangle b = iqsManager.getBounds();
		if (p == null || b == null)
			return false;
		return new Rectangle(p, b.getSize()).contains(MouseInfo.getPointerInfo().getLocation());
	}

	public boolean mapItemsHidden() {
		return mapItemsHidden;
	}

	//------------------------------------------------------------------ keys, scrolling, zoom

	/**
	 * Keys both frames handle on release. Returns false when the keyboard is switched off, so the
	 * caller does nothing more with the key.
	 */
	public boolean handleCommonKeys(KeyEvent e) {
		if (config.keyboardDisabled())
			return false;
		int key = e.getKeyCode();
		if (key == KeyEvent.VK_SPACE && isScrolling()) {
			e.consume();
			setScrolling(false);
			if (getCurrentMap() != null)
				getCurrentMap().setCursor(Cursor.getDefaultCursor());
		} else if (key == KeyEvent.VK_BACK_QUOTE && e.getModifiers() == 0) {
			// hide or show everything floating over the map: chat, quick stats, dice panels
			e.consume();
			mapItemsHidden = !mapItemsHidden;
			firePropertyChange("MapItems", Boolean.valueOf(!mapItemsHidden), Boolean.valueOf(mapItemsHidden));
		} else if (key >= KeyEvent.VK_F1 && key <= KeyEvent.VK_F12) {
			// chat macros: F1 to F12, Shift, Ctrl and Alt adding 12, 24 and 48 (as EditMacrosDialog)
			String m = config.getMacro(key - KeyEvent.VK_F1 + (e.isShiftDown() ? 12 : 0)
				+ (e.isControlDown() ? 24 : 0) + (e.isAltDown() ? 48 : 0));
			if (m != null && m.length() > 0) {
				e.consume();
				chatPanel.sendChat(m);
			}
		}
		return true;
	}

	public static boolean keyOnTree(KeyEvent e) {
		return e.getSource() instanceof JTree;
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public void setScrolling(boolean b) {
		scrolling = b;
	}

	public Point getMapPoint() {
		return getCurrentMap().getMapPoint();
	}

	/** Marks the centre of the current view as the point zooming keeps in place. */
	public void setMapPoint() {
		if (getCurrentMap() != null)
			getCurrentMap().setMapPoint();
	}

	public void setMapPoint(Point p) {
		if (getCurrentMap() != null)
			getCurrentMap().setMapPoint(p);
	}

	/** While false, rescaling keeps the map point instead of the point under the mouse. */
	public void scaleMapPoint(boolean b) {
		scaleMapPoint = b;
	}

	public boolean getScaleMapPoint() {
		return scaleMapPoint;
	}

	public ZoomWindow getZoomWindow() {
		return zoomWindow;
	}

	/** Mouse-wheel zoom; with fine set, in steps a tenth the size. */
	public void zoom(int amt, boolean fine) {
		zoomWindow.animateZoom(fine ? amt / 10 : amt, null);
	}

	public void zoomIn(boolean big) {
		zoom(big ? 10 * ZoomWindow.DefaultZoom : ZoomWindow.DefaultZoom, false);
	}

	public void zoomOut(boolean big) {
		zoom(big ? -10 * ZoomWindow.DefaultZoom : -ZoomWindow.DefaultZoom, false);
	}

	/** Zooms by amt percent, ending centred on p (in the new scale). */
	public void zoomTo(int amt, Point p) {
		zoomWindow.animateZoom(amt, p);
	}

	/** Zooms by amt percent. */
	public void setZoom(int amt) {
		zoomWindow.zoom(amt);
	}

	//------------------------------------------------------------------ saving and network

	public void startSaving() {
		synchronized (savingLock) {
			saving = true;
		}
	}

	public void finishSaving() {
		synchronized (savingLock) {
			saving = false;
			savingLock.notifyAll();
		}
	}

	/** Network readers wait here so no message is processed while the campaign is written. */
	public void waitForSaving() {
		synchronized (savingLock) {
			while (saving) {
				try {
					savingLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Pings the other side every 10 seconds; the Master then checks its clients' ping times. */
	public synchronized void startPingThread() {
		if (pingThread != null)
			return;
		pingThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						return;
					}
					SendMsg.ping();
					if (isMaster())
						SendMsg.pingTimes();
				}
			}
		});
		pingThread.setName("PingJob");
		pingThread.setDaemon(true);
		pingThread.setPriority(Thread.MIN_PRIORITY);
		pingThread.start();
	}

	/** Reads the newest build number offered and tells the user when it is newer than this one. */
	public void checkForUpdate(boolean report) {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(updateURL).openStream()))) {
			String s = br.readLine();
			br.close();
			int build = Integer.parseInt(s.trim());
			if (build > Version.getBuildNumber())
				showConnectionMessage("A newer version of raltaRen.Werks (build " + build + ") is available.", false);
			else if (report)
				showConnectionMessage("raltaRen.Werks is up to date.", false);
		} catch (Exception ex) {
			vdebugLog(ex);
			if (report)
				showConnectionMessage("Could not check for updates: " + ex, false);
		}
	}

	public static void stopBonjourDebug() {
		if (bonjourDebug != null) {
			bonjourDebug.stop();
			bonjourDebug = null;
		}
	}

	//------------------------------------------------------------------ chat and messages

	/** A character's chat filter (a field of its sheet) is not applied to the text in this version. */
	public String filterChatText(String filter, String msg) {
		return msg;
	}

	/** Toolbar button that queues incoming messages and shows them one at a time. */
	public class MsgButton extends MyButton {
		private final LinkedList<Object[]> queue = new LinkedList<Object[]>();

		public MsgButton() {
			super("0");
			setToolTipText("Messages waiting");
			setEnabled(false);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { pushAction(); }
			});
		}

		/** sender is a ClientWorker on the Master and the sender's id on a Client. */
		public synchronized void addMessage(Object sender, String msg, String file) {
			queue.add(new Object[] {sender, msg, file});
			update();
		}

		public synchronized boolean messagesWaiting() {
			return !queue.isEmpty();
		}

		public void pushAction() {
			final Object[] m;
			synchronized (this) {
				if (queue.isEmpty())
					return;
				m = queue.removeFirst();
				update();
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (isMaster())
						TopLevel.getInstance().showNewMessage(m[0], (String) m[1], (String) m[2]);
					else
						ClientTop.getInstance().showNewMessage((String) m[0], (String) m[1]);
				}
			});
		}

		private void update() {
			final int n = queue.size();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setText(Integer.toString(n));
					setEnabled(n > 0);
				}
			});
		}
	}

	//------------------------------------------------------------------ dice

	public static boolean fakeRoll() {
		return fakeRoll;
	}

	/** A reset to false is ignored while a roll in progress holds the fake state. */
	public static void setFakeRoll(boolean b) {
		if (!b && fakeResetSuppressed)
			return;
		boolean old = fakeRoll;
		fakeRoll = b;
		if (instance != null)
			instance.firePropertyChange("FakeRoll", Boolean.valueOf(old), Boolean.valueOf(b));
	}

	public static void suppressFakeReset(boolean b) {
		fakeResetSuppressed = b;
	}

	//------------------------------------------------------------------ spell effects

	/** The Master's spell-effect images: one {name, path} entry per image in the effects dir. */
	public static Object[] getExternalSpellEffects() {
		ArrayList<Object[]> al = new ArrayList<Object[]>();
		File[] files = new File(MyProps.getWorkingDir(), spellEffectDir).listFiles();
		if (files != null) {
			for (File f : files) {
				String n = f.getName();
				if (f.isFile() && n.indexOf('.') > 0)
					al.add(new Object[] {n.substring(0, n.lastIndexOf('.')), f.getAbsolutePath()});
			}
		}
		return al.toArray();
	}

	/** The image for an effect name (any case), or null if the name is not one of the effects. */
	public static String mapSpellEffectName(String s) {
		for (Object o : getExternalSpellEffects()) {
			Object[] e = (Object[]) o;
			if (((String) e[0]).equalsIgnoreCase(s))
				return (String) e[1];
		}
		return null;
	}

	//------------------------------------------------------------------ scripts

	/** Registers every script in the scripts dir that can run on this side. */
	public static void loadScripts() {
		scripts.clear();
		File[] files = new File(MyProps.getWorkingDir(), "scripts").listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (!f.isFile() || !f.getName().endsWith(".kws"))
				continue;
			try {
				ScriptObj so = new ScriptObj(f.getName());
				if (isMaster() ? so.forMaster() : so.forClient())
					scripts.add(so);
			} catch (NoClassDefFoundError ex) {
				updateDebug("Scripting library missing -- scripts not loaded.");
				return;
			} catch (Exception ex) {
				updateDebug("Could not load script " + f.getName() + ": " + ex);
			}
		}
	}

	public static void addScript(ScriptObj so) {
		if (getScriptID(so.getFileName()) == -1)
			scripts.add(so);
	}

	public static void removeScript(ScriptObj so) {
		for (Iterator<ScriptObj> it = scripts.iterator(); it.hasNext(); ) {
			if (it.next().equals(so)) {
				it.remove();
				return;
			}
		}
	}

	public static ScriptObj getScript(String fileName) {
		if (fileName == null)
			return null;
		String fn = fileName.replace('\\', '/');
		for (ScriptObj so : scripts) {
			if (fn.equals(so.getFileName()))
				return so;
		}
		return null;
	}

	public static ArrayList<ScriptObj> getScripts() {
		return scripts;
	}

	/** The id of the registered script loaded from fileName, or -1. */
	public static long getScriptID(String fileName) {
		ScriptObj so = getScript(fileName);
		return (so == null) ? -1 : so.getID();
	}

	/** Points the registered scripts at the definition now in use. */
	public static void fixScriptsCSP() {
		for (ScriptObj so : scripts)
			so.setCSP(csp);
	}

	public static void setScriptXML(XMLUtil xml) { scriptXML = xml; }

	public static XMLUtil getScriptXML() { return scriptXML; }

	public static void clearScriptXML() { scriptXML = null; }

	public static void setScriptXMLRead(XMLReadUtil xml) { scriptXMLRead = xml; }

	public static XMLReadUtil getScriptXMLRead() { return scriptXMLRead; }

	public static void clearScriptXMLRead() { scriptXMLRead = null; }

	//------------------------------------------------------------------ debug output

	/** Writes to the debug output and tells the debug listeners. */
	public static void updateDebug(String s) {
		System.out.println(s);
		if (instance != null)
			instance.firePropertyChange("DebugUpdate", null, s);
	}

	public static void updateDebug(Throwable t) {
		t.printStackTrace();
		if (instance != null)
			instance.firePropertyChange("DebugUpdate", null, t);
	}

	public static void vdebugLog(String s) {
		System.out.println(s);
	}

	public static void vdebugLog(Throwable t) {
		t.printStackTrace();
	}

	private static File debugFile() {
		return new File(MyProps.getPrefsDir(), MyProps.getDebugFile());
	}

	public static void viewJavaOutput() {
		viewJavaOutput(debugFile(), null);
	}

	/**
	 * Shows the text of f in a window. The text is read before this returns, so the caller may
	 * delete the file afterwards.
	 */
	public static void viewJavaOutput(File f, Object owner) {
		final String text;
		try {
			text = new String(Files.readAllBytes(f.toPath()));
		} catch (Exception ex) {
			updateDebug(ex);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame jf = new MyFrame("Java Output");
				JTextArea ta = new JTextArea(text);
				ta.setEditable(false);
				jf.getContentPane().add(new JScrollPane(ta), BorderLayout.CENTER);
				jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				jf.setSize(640, 480);
				jf.setLocationRelativeTo(getFrame());
				jf.setVisible(true);
			}
		});
	}

	/** Opens the debug file in the editor named by the raltaRen.editor property. */
	public static void editDebug() {
		try {
			Runtime.getRuntime().exec(new String[] {System.getProperty("raltaRen.editor"), debugFile().getAbsolutePath()});
		} catch (Exception ex) {
			updateDebug(ex);
		}
	}

	//------------------------------------------------------------------ outside programs

	/** Shows a file path or URL in the system browser; false if that could not be done. */
	public static boolean openBrowser(String s) {
		try {
			URI uri = (s.indexOf("://") > 0) ? new URI(s) : new File(s).toURI();
			Desktop.getDesktop().browse(uri);
			return true;
		} catch (Exception ex) {
			vdebugLog(ex);
			return false;
		}
	}

	/** Plays a movie with the configured player, or with the system's own. */
	public static void playMovie(String path) {
		try {
			if (config.getMoviePlayer() != null)
				Runtime.getRuntime().exec(new String[] {config.getMoviePlayer(), path});
			else
				Desktop.getDesktop().open(new File(path));
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(getFrame(), "Movie could not be played:\n" + path + "\n" + ex);
		}
	}

	//------------------------------------------------------------------ evaluation (demo) mode

	/**
	 * Reads the licence file (MyProps.getLicFile in the prefs dir). Each line holds one entry the
	 * way the licence wizard collects it, tab separated: type code, key and serial number, or key
	 * and serial number for a multi-licence. License's verify methods take the serial number (the
	 * name) first, then the key. Only entries that License verifies count; without one the program
	 * stays in evaluation mode.
	 */
	private static void loadLicense() {
		boolean master = false, client = false;
		File f = new File(MyProps.getPrefsDir(), MyProps.getLicFile());
		if (f.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line;
				while ((line = br.readLine()) != null) {
					String[] s = line.trim().split("\t");
					if (s.length == 2) {
						int n = License.verifyMC2key(s[1], s[0]);
						if (n > 0) {
							master = client = true;
							max_licenses += n;
						}
					} else if (s.length == 3) {
						if (s[0].equals("1") && License.verifyMCkey(s[2], s[1]))
							master = client = true;
						else if (s[0].equals("2") && License.verifyMOkey(s[2], s[1]))
							master = true;
						else if (s[0].equals("3") && License.verifyCOkey(s[2], s[1]))
							client = true;
						else if (s[0].equals("4") && License.verifyRkey(s[2], s[1]))
							master = client = true;
					}
				}
				br.close();
			} catch (Exception ex) {
				updateDebug(ex);
			}
		}
		has_master_license = master;
		available_licenses = max_licenses;
		demo = isMaster() ? !master : !client;
	}

	public static boolean isDemo() {
		return demo;
	}

	public static boolean isDemo2() {
		return demo;
	}

	public static boolean isDemo3() {
		return demo;
	}

	/** A Client whose licensed Master confirmed it on reconnecting leaves evaluation mode. */
	public static void noDemo() {
		demo = false;
	}
}
