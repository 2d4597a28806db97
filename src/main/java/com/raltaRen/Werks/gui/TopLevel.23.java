package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.dialogs.PlayerMapDialog;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import org.jdesktop.swingworker.SwingWorker;

public class TopLevel extends MyFrame implements KeyListener {

	private static final String MasterTitle = Mapper.res.getString("gmMsg")
												+ " v" + Version.getShortVersionString();

	private Mapper mapper = Mapper.getInstance();

	private Timer autoSaveTimer;

	private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<MapDisplay>());
	//These are maps that are actually loaded but may not be visible.

	private JFrame treeDialog;
	private JFrame iconDialog;
	private ArrayList<Component> externalMapPanes = new ArrayList<Component>();
	private JSplitPane dchatPanel;
	private JSplitPane clientPane;
	public JPanel diconPanel;

	private boolean loadingDemo;

	private ProgressMonitor loadPM;

	private PlayerMapDialog playerMapDialog;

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

	JMenuItem mapItem;

	JSplitPane jSplitPane1 = new JSplitPane();

	public MapDisplay map;
	public final JTabbedPane mapPane = new MyTabPane();
	JPanel leftPane = new JPanel();
	public String fileName;

	final CampaignTreeModel tm = new CampaignTreeModel(null, true);

	private ChangeListener mapListener;

	private boolean campaignImported;

	boolean modified;

	class LoadedMap {
		long id;
		boolean current;
		Rectangle bounds;
		MapDisplay md;
	}

	class CampaignLoader extends SwingWorker<Void, Void> {
		String fn;
		boolean supress_modify;

		CampaignLoader() { this(null, false); }

		CampaignLoader(String fn, boolean supress_modify) {
			this.fn = fn;
			this.supress_modify = supress_modify;
		}

		protected Void doInBackground() throws Exception {
			if (!Mapper.isDemo3()) {
				if (supress_modify) modified = false;
				mapper.disableInput();
				openCampaignAction(fn);
			}
			return null;
		}

		/**
		 * done runs on the event thread and re-enables input even if the load failed.
		 */
		protected void done() {
			fn = null;
			mapper.enableInput();
		}
	}

	class CampaignWriter extends SwingWorker<Void, Void> {
		boolean ignore_modified;

		CampaignWriter() { this(false); }

		CampaignWriter(boolean ignore_modified) {
			this.ignore_modified = ignore_modified;
		}

		protected Void doInBackground() throws Exception {
			if (!Mapper.isDemo2() && (modified || ignore_modified)) {
				mapper.disableInput();
				mapper.startSaving();
				writeCampaignXML();
			}
			return null;
		}

		protected void done() {
			mapper.enableInput();
			mapper.finishSaving();
		}
	}

}
