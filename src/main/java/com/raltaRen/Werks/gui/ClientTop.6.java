package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.AvatarDialog;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.CharSheetPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class ClientTop extends MyFrame implements KeyListener {

	protected Mapper mapper = Mapper.getInstance();

	JMenu fileMenu;
	JMenuItem editNotesItem, viewNotesItem, viewMsgsItem;
	JCheckBoxMenuItem masterModeItem;

	public MapDisplay map;

	public String cacheDir;

	JSplitPane jSplitPane1 = new JSplitPane();
	JPanel leftPane = new JPanel();

	final CampaignTreeModel ctm = new CampaignTreeModel(null, false);

	private JFrame treeDialog;
	private JFrame iconDialog;

	// cache list
	private final Map<String, String> cachedFiles = Collections
			.synchronizedMap(new HashMap<String, String>());

	private SelectFromListDialog soundsDialog;

	private void saveCachedFileList() {
		// cacheDir is joined without a separator, so it must already end with one.
		File f = new File(cacheDir + "cache.lst");
		try {
			FileOutputStream fos = new FileOutputStream(f);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// Iterating a synchronizedMap needs the map's own lock, or another thread's change can
			// break the loop.
			synchronized (cachedFiles) {
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				for (Map.Entry<String, String> e : cachedFiles.entrySet()) {
					keys.add(e.getKey());
					values.add(e.getValue());
				}
				// Keys and values go out as two parallel arrays filled in the same iteration.
				// Index i of one belongs with index i of the other, and a reader must read keys
				// first.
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
		int r = 0;
		boolean ask_about_edit = false;

		// empty tree
		if (ctm.getRoot() == null) {
			return true;
		}

		// Walks every node from the root through getNextNode and stops at the first sheet being
		// edited.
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

		// Only an explicit No cancels. Closing the dialog any other way counts as continuing.
		if (r == JOptionPane.NO_OPTION) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Disconnect, save window settings and exit
	 */
	public final boolean fileExit_actionPerformed(final ActionEvent e) {

		// A refusal here returns before anything is disconnected or saved, so the window stays as
		// it was.
		if (!checkCharSheetEdit(true)) {
			return false;
		}

		// disconnect the network connection before exiting
		SendMsg.closeMasterConnection();

		Mapper.config.setFrameBounds(getBounds());
		mapper.setDialogBounds();

		// A detached tree window stores its bounds instead of a divider position. Only one of the
		// three is saved.
		if (treeDialog != null) {
			Mapper.config.setTreeLocation(treeDialog.getBounds());
		} else if (!leftPane.isVisible()) {
			// While the left pane is hidden, the current divider position is the collapsed one.
			// The last divider location keeps the width the user chose.
			Mapper.config.setDividerLocation(jSplitPane1.getLastDividerLocation());
		} else {
			Mapper.config.setDividerLocation(jSplitPane1.getDividerLocation());
		}

		if (iconDialog != null) {
			Mapper.config.setIconLocation(iconDialog.getBounds());
		}
		Mapper.config.save();

		// Bonjour publishing stops only after the config is saved, and only when Bonjour is
		// present.
		if (Mapper.haveBonjour) {
			((BonjourUpdate) Mapper.bonjourUpdate).stopCharSheetPublish();
			Mapper.stopBonjourDebug();
		}

		// on Mac, fade the window out and then quit
		if (Mapper.isMac && Mapper.javaVersion > 1.50120 && MyProps.hasAppleProps()) {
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
			// Start fraction 1.0 run BACKWARD drives Window.alpha from 1 down to 0 over 1000 ms.
			// The window goes fully transparent before System.exit runs.
			animator.setStartFraction(1.0f);
			animator.setStartDirection(Animator.Direction.BACKWARD);
			// Alpha is set to the start value before start() so the first frame does not jump from
			// some other opacity.
			getRootPane().putClientProperty("Window.alpha", Float.valueOf(animator.getStartFraction()));
			animator.start();
			// Returns false even though the exit goes ahead. The process ends later, in end(),
			// once the one-second fade has finished, so callers must not count on anything after
			// this returning.
			return false;
		}
		System.exit(0);
		return true;
	}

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

		// With the Mac UI, radio menu items borrow the checkbox check icon.
		if (Mapper.isMacUI) {
			UIManager.put("RadioButtonMenuItem.checkIcon", UIManager.get("CheckBoxMenuItem.checkIcon"));
		}

		fileMenu = menuBar.add(new JMenu("File"));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		JMenuItem mi;

		mi = fileMenu.add(new JMenuItem("Connect..."));
		// The final true makes each accelerator fire on key release rather than key press.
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
				// Disconnect does nothing without a valid master connection or when the user keeps
				// the edits.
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

		mi = fileMenu.add(new JMenuItem("New character sheet..."));
		mi.setMnemonic(KeyEvent.VK_N);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				CharSheetPanel csp = new CharSheetPanel();
				// A sheet is added only if it ended up valid. Otherwise the new panel is dropped.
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
				// Outside the Mac UI, a JFileChooser limited to XML opens in the content
				// directory. With the Mac UI, FileUtil.macChooseFile is used instead. A null file
				// means the user cancelled.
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

		// About and Exit are left out of the File menu when Mapper.isMac is set.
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
		menu.setMnemonic(KeyEvent.VK_E);

		mi = menu.add(new JMenuItem(Mapper.res.getString("avMenu")));
		mi.setMnemonic(KeyEvent.VK_A);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (!SendMsg.isMasterConnectionValid()) {
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Not connected to a master!");
				} else {
					new AvatarDialog(ClientTop.this).showDialog();
				}
			}
		});

		mi = menu.add(new JMenuItem("Chat Macros..."));
		mi.setMnemonic(KeyEvent.VK_M);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Frame and dialog bounds are written together with the edited macros, so saving
				// the config does not lose the current window layout.
				Mapper.getInstance().editMacros();
				Mapper.config.setFrameBounds(getBounds());
				mapper.setDialogBounds();
				Mapper.config.save();
			}
		});

		// The editor item appears only off Mac and only when the raltaRen.editor system property is
		// set.
		if (!Mapper.isMac && System.getProperty("raltaRen.editor", null) != null) {
			menu.add(mi = new JMenuItem(Mapper.res.getString("joMenu")));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					Mapper.editDebug();
				}
			});
		}

		mi = menu.add(new JMenuItem("Notes..."));
		// Kept in fields so these items can still be reached after the menu is built.
		editNotesItem = mi;
		mi.setMnemonic(KeyEvent.VK_N);
		// Shortcut+Shift+N edits notes, Shortcut+N views notes, and Shortcut+Alt+N creates a note.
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
				// Modifier bit 0x10 opens the description dialog even while a character sheet is
				// locked. Without it, the dialog opens only when no sheet is locked.
				if (((e.getModifiers() & 0x10) != 0) || !editingCharSheet()) {
					Descriptions.showDescDialog(Mapper.getFrame());
				}
			}
		});

		masterModeItem = (JCheckBoxMenuItem) menu.add(new JCheckBoxMenuItem("Master mode"));
		masterModeItem.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				setMasterMode(false, masterModeItem.isSelected());
			}
		});
		// Master mode starts disabled. Toggling it passes the new check state to setMasterMode.
		masterModeItem.setEnabled(false);

		mi = menu.add(new JMenuItem("Messages..."));
		viewMsgsItem = mi;
		mi.setMnemonic(KeyEvent.VK_M);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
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
				// The sound names are fetched on the event thread. Only the display is deferred
				// with invokeLater. Once the dialog exists it is shown again instead of fetching
				// again.
				if (soundsDialog == null) {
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
				// The script manager is built on first use. If its library is absent,
				// NoClassDefFoundError leaves Mapper.sm null, so the next click tries again. An
				// existing manager is reset before it is shown.
				if (Mapper.sm == null) {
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

		// The Plug-Ins menu is added only when plugins exist, and it goes before Help.
		if (mapper.hasMenuPlugins()) {
			JMenu pluginMenu = menuBar.add(new JMenu("Plug-Ins"));
			pluginMenu.setMnemonic(KeyEvent.VK_P);
			mapper.setupMenuPlugins(pluginMenu);
		}

		mapper.buildHelpMenu(menuBar);

		return menuBar;
	}

	/**
	 * Tests csIsLocked, not editingCharSheet as checkCharSheetEdit does. A null root ends the loop
	 * at once and gives false.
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

}
