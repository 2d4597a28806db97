package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.MasterConnection;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ClientTop extends MyFrame implements KeyListener {
	public static String ClientTitle;

	static ClientTop instance;

	protected Mapper mapper = Mapper.getInstance();

	JMenuItem editNotesItem;

	JMenuItem viewNotesItem;

	JMenuItem viewMsgsItem;

	public MapDisplay map;

	String localHost;

	public String cacheDir;

	public JTabbedPane mapPane = new MyTabPane();

	public DnDJTree cTree;

	final CampaignTreeModel ctm = new CampaignTreeModel(null, false);

	public JToolBar toolBar = new MyToolBar("raltaRen.Werks");


	public JTextArea msgText = new JTextArea();

	public JTextArea noteText = new JTextArea();

	JToggleButton zoomToggle, measureToggle;

	JToggleButton awayToggle;

	boolean suspend_thread;

	JButton closeConnectionButton;

	private ArrayList<Component> externalMapPanes = new ArrayList<Component>();
	
	/**
	 * The map is wrapped in a synchronized view because it is used both from the dispatch thread
	 * and from methods that can run on the connection thread.
	 */
	private final Map<String, String> cachedFiles = 
	      Collections.synchronizedMap(new HashMap<String, String>());

	private SelectFromListDialog soundsDialog;

	/**
	 * -1 means no character request is pending.
	 */
	public long req_charID = -1;

	/* char id of the last character loaded */
	public long last_char_id = -1;

	public boolean waiting_for_startup;
	
	private Game lastGame;

	private OpenConnectionDialog ocd;

	private String[] avatarNames;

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

	public final JPopupMenu createClientMenu(final BaseIcon obi) {
		JPopupMenu menu = null;

		// The client's own entry, sessionName@localHost, gets no menu. Callers must handle the
		// null.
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


	private void loadConfig() {
		File f = new File("c.cfg");
		if (f.exists() && f.isFile()) {
			FileInputStream fis;
			ObjectInputStream ois;
			try {
				fis = new FileInputStream(f);
				ois = new ObjectInputStream(fis);
			} catch (Exception e) {
				// If the file cannot even be opened as an object stream, it is deleted without
				// saving, so the current config values are left as they are.
				f.delete();
				return;
			}

			Config cfg = Mapper.config;

			// The reads must follow the exact order and types of the stored format. The discarded
			// reads skip fields this config no longer uses, but they still advance the stream, so
			// removing one would shift every later field.
			try {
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
					cfg.setMacros((String[]) ((String[]) ois.readObject()));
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
				f.delete();
				cfg.save();
				return;
			}
			// we got here, so everything worked
			f.delete();
			cfg.save();
		}
	}

	public final void awardXP() {
		ArrayList al = getSelectedIcons();
		Iterator it = al.iterator();
		while (it.hasNext()) {
			BaseIcon bi = (BaseIcon) it.next();
			// Only icons under local control receive XP. The others are removed from the selection
			// before the dialog opens.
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

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, Mapper.res.getString("xpClient"), -1, -1, null, options, options[0]);

		// 0 is the first option, "ok". Closing the dialog or choosing cancel awards nothing.
		if (r == 0) {
			it = al.iterator();

			int xp = 0;
			try {
				xp = KInteger.parseInt(f1.getText());
			} catch (NumberFormatException e) {
				return;
			}
			// One award object, with a single timestamp, is sent to every selected icon.
			XPAward xpa = new XPAward(f2.getText(), xp, new Date().toString());
			while (it.hasNext()) {
				BaseIcon bi = (BaseIcon) it.next();
				SendMsg.xp(bi, xpa);
			}
		}
	}


	public final void clearAll(final boolean clear_cache, final Object lock_obj) {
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

		editNotesItem.setEnabled(false);
		viewNotesItem.setEnabled(false);
		viewMsgsItem.setEnabled(false);

		if (soundsDialog != null) {
			soundsDialog.setVisible(false);
			soundsDialog.dispose();
			soundsDialog = null;
		}

		mapper.firePropertyChange("CurrentMap", map, null);	

		Mapper.clearMapThumbWindow();

		Descriptions.clearDescTable();

		if (Mapper.roundPanel != null) {
			Mapper.getInstance().removeRoundPanel();
			Mapper.roundPanel.dispose();
			Mapper.roundPanel = null;
		}

		if (mapper.calIcon != null) {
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


		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (mapPane != null) {
					int i = mapPane.getTabCount();

					// Tabs are removed from the highest index down, so removing one never shifts
					// the indices still to be visited. Panes listed in externalMapPanes are kept.
					while (i > 0) {
						i--;
						Component mc = mapPane.getComponentAt(i);
						if (!externalMapPanes.contains(mc))
							mapPane.remove(i);
					}

				}
			}
		});

		if (map != null) {
			// The map is captured before the field is nulled, so the deferred icon removal still
			// has a reference to it.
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
				ctm.setRoot(new BaseIcon("root"));
			}
		});

		// queued last, so the waiting caller is woken only after the work above has run
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (lock_obj != null) {
					synchronized(lock_obj) {
						lock_obj.notifyAll();
					}
				}
			}
		});


		// The caller blocks until the last queued runnable has run. Pass a lock only from a thread
		// other than the dispatch thread, because waiting on the dispatch thread would block the
		// very runnables being waited for.
		if (lock_obj != null) {
			synchronized(lock_obj) {
				try {
					lock_obj.wait();
				} catch (InterruptedException e1) {
				}
			}
		}

	}

	private void purgeCache() {
		// Purging is refused while a master connection exists, so the cache of a running game is
		// never deleted underneath it.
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
				// Only visible subfolders are offered. Names starting with "." are skipped.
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
					message, "Delete Cached Files", -1, -1, null, options, options[0]);

			if (r != 0)
				return;

			// delete the selected ones
			for (JCheckBox cb : al) {
				if (cb.isSelected()) {
					FileUtil.deleteDir(new File(MyProps.getPrefsDir(), "cache/" + cb.getText()));
				}
			}

			// The in-memory list is cleared even if nothing was selected, so it no longer points
			// at files that may have been deleted.
			cachedFiles.clear();
		}
	}

	private void freeTree(BaseIcon bi) {
		if (bi != null) {
			// Each recursive call detaches its node from the parent, so the child count drops and
			// the loop ends. Children are freed before their parent.
			while (bi.getChildCount() > 0)
				freeTree((BaseIcon) bi.getFirstChild());
			bi.removeFromParent();
			bi.removeQDD();
			// remove any char sheet panel
			if (bi.displayCharSheet())
				bi.removeSheetPanel();
			bi.removeIconRename();
			if (bi.isMap() && ((MapIcon) bi).getParentMap() != null)
				((MapIcon) bi).getParentMap().removeAllIcons(true);
		}
	}

	public final void closeConnection() {
		MasterConnection masterConn = SendMsg.getMasterConnection();
		if (masterConn != null) {
			// The connection is detached before it is closed, so getMasterConnection() already
			// returns null while shutdown and clearAll run.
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
			// A lock object is used only when off the dispatch thread, so clearAll can block there
			// until the queued cleanup has finished.
			clearAll(true, EventQueue.isDispatchThread() ? null : new Object());
			mapper.enableInput();
		}
	}

	public final void createCacheDir(Game game) {
		// A worked example: game ID 42 gives <prefsDir>/cache/42/. The trailing slash is part of
		// the value, and later paths append file names directly to it.
		cacheDir = MyProps.getPrefsDir() + "/cache/" + game.getID() + "/";

		File f = new File(cacheDir);
		if (f.exists()) {
			if (!f.isDirectory()) {
				File fn = new File(cacheDir + ".bk");
				f.renameTo(fn);
				f = new File(cacheDir);
				f.mkdirs();
			} else {
				// The saved file list is loaded only when the directory already existed. A new
				// directory starts with the current map contents.
				loadCachedFileList();
			}
		} else // need to make it
			f.mkdirs();
		if (!f.exists())
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not create cache directory: " + cacheDir);
	}

	public final void reopenConnection() {
		// Reconnection happens only when autoReconnect is set, and it never shows the dialog.
		if (Mapper.config.autoReconnect()) {
			Runnable r = new Runnable() {
				public void run() {
					openConnection(false);
				}
			};
			Util.runOnDispatchThread(r);
		}
	}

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
			// The connection is opened on a separate thread so the dispatch thread stays free
			// while it connects.
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					// If the user refuses in the char sheet edit check, the new connection is
					// abandoned and the current one stays open.
					if (SendMsg.isMasterConnectionValid()) {
						if (!checkCharSheetEdit(false))
							return;
						closeConnection();
					}

					mapper.disableInput();

					final MasterConnection newConn = new MasterConnection(game);

					if (newConn.openConnection()) {
						SendMsg.setMasterConnection(newConn);

						lastGame = game;
						lastGame.bumpConnects();
						lastGame.setConnected(true);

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

						suspend_thread = true;
						Mapper.getInstance().startPingThread();
						
						// A value of -1 means no character has been loaded, so nothing is
						// requested.
						if (last_char_id != -1) {
							waiting_for_startup = true;

							// request the last loaded character once startup has finished
							Timer startupTimer = new Timer(1000, new ActionListener() {
								public void actionPerformed(ActionEvent ae) {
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


	private void loadCachedFileList() {
		File f = new File(cacheDir + "cache.lst");
		if (f.exists() && f.isFile()) {
			// The map is cleared before reading. Any failure, including a ClassCastException that
			// is ignored without a message, leaves it empty or partly filled.
			cachedFiles.clear();
			try {
				FileInputStream fis = new FileInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fis);
				// keys and values are parallel arrays. If values is shorter, the resulting index
				// error is caught as "Unknown".
				String [] keys = (String []) ois.readObject();
				String [] values = (String []) ois.readObject();
				ois.close();
				for (int i = 0; i < keys.length; i++)
					cachedFiles.put(keys[i], values[i]);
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
}
