package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.AvatarDialog;
import com.raltaRen.Werks.gui.dialogs.PlayerMapDialog;
import com.raltaRen.Werks.gui.panels.CharSheetPanel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import org.jdesktop.swingworker.SwingWorker;

@SuppressWarnings("serial")
public class TopLevel
extends MyFrame
implements KeyListener
{
	private Mapper mapper = Mapper.getInstance();
	private JMenu fileMenu;
	private Date gameStart = new Date();
	private PlayerMapDialog playerMapDialog;
	JMenuItem mapItem;
	JMenuItem chatHistItem;
	JMenuItem dmNotesItem;
	JMenuItem clientNotesItem;
	JMenuItem viewMsgsItem;
	JMenuItem showOrderItem;
	public MapDisplay map;
	JToggleButton measureToggle;
	private FilterField filterField;
	private HashMap<JMenuBar, Undo> undoMenuTable = new HashMap<JMenuBar, Undo>();
	
	// Opens a campaign in the background while user input is disabled
	class CampaignLoader extends SwingWorker<Void,Void> {
		
		String fn;
		boolean supress_modify;
		
		CampaignLoader() {
			this(null,false);
		}
		
		CampaignLoader(String fn, boolean supress_modify) {
			this.fn = fn;
			this.supress_modify = supress_modify;
		}
		
		/**
		 * Runs off the event thread. Demo3 mode skips the open entirely, and input is disabled
		 * only on that path.
		 */
		@Override
		protected Void doInBackground()
		throws Exception {
			if (!Mapper.isDemo3()) {
				// The modified flag is cleared here, before openCampaignAction sees it, only when
				// the caller asked for it.
				if (supress_modify) {
					modified = false;
				}
				mapper.disableInput();
				openCampaignAction(fn);
			}
			return null;
		}
		
		/**
		 * SwingWorker calls this on the event thread after doInBackground ends, including when it
		 * threw. Input is therefore re-enabled on every path, even in Demo3 mode where it was
		 * never disabled.
		 */
		protected void done() {
			fn = null;
			mapper.enableInput();
		}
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
				// One PlayerMapDialog is created on first use and then reused and brought to the
				// front.
				if (playerMapDialog == null) {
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

}
