/*
 * Shows one map icon's dice expressions as a floating Swing panel. It holds a setup tab, one tab
 * of roll buttons per top-level expression list, append, target, broadcast and fake controls, and
 * an optional pending-damage tab. setVisible hands placement to one of two routines on the
 * dispatch thread. Those routines either dock the panel over the current map (on the map itself,
 * or on the frame's layered pane in debug placement) or host it in a static shared frame.
 * createDiceTabs and removeDiceTabs build and tear down the tabs, and reload rebuilds them while
 * keeping the selected tab and scroll position. Listeners registered on the Mapper instance track
 * icon, hit point and visibility events, and dispose must remove them again.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.DotField;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MyFrame;
import com.raltaRen.Werks.gui.QddImage;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.FadingLabelGlobal;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyPopDownMenu;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.gui.components.RollButton;
import com.raltaRen.Werks.gui.panels.AdjustHPpane;
import com.raltaRen.Werks.gui.panels.ApplyDamagePanel;
import com.raltaRen.Werks.gui.panels.RollPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.SpringUtilities;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ColorUIResource;

import org.jdesktop.animation.timing.TimingTarget;

public class DiceDialog extends JPanel
	implements MouseListener, MouseMotionListener, ChangeListener, PropertyChangeListener, ActionListener
	{
	/**
	 * When true, the docked panel goes on the main frame's layered pane and locations are stored
	 * relative to the frame; when false it goes on the map and locations are stored relative to
	 * the map's view rectangle.
	 */
	public static boolean DEBUG_PLACEMENT = false;
	private static final int ScrollIncrement = 10;
	/**
	 * The three broadcast tooltips are chosen in initComponents, in propertyChange on a
	 * NoBroadcast event and in the Broadcast action, with the global-off text taking precedence.
	 */
	private static final String BroadcastOn = "Rolls will be seen by all.";
	private static final String BroadcastOff = "Rolls will not be seen.";
	private static final String BroadcastGlobalOff = "Rolls will not be seen (globally disabled).";
	/**
	 * Icon whose expressions are shown; dispose nulls it, and actionPerformed treats a null icon
	 * as a reason to hide and dispose.
	 */
	protected BaseIcon pbi;
	/**
	 * Map the panel is docked on; it stays null while the panel lives in the shared frame, and the
	 * drag and placement code returns early or catches the null case.
	 */
	private MapDisplay md;
	private JToggleButton addToggle, targetToggle;
	private KCheckBox showCsCB, fakeCB, hideUnavailableCB, hideStowedCB;
	private JCheckBox broadcastCB;
	private JTextField addText, atkText, targetText;
	private AdjustHPpane adjHPpane;
	private JTabbedPane tabPane;
	/**
	 * One entry per toggle check box in the roll tabs, as {tab panel, toggle, expression}; it is
	 * cleared on every tab rebuild and handed out through getSpecialList.
	 */
	private ArrayList<Object[]> specList = new ArrayList<Object[]>();
	/**
	 * Entries are {pool key, DotField}; the list exists only when the sheet has a mod pool, and
	 * createDiceTabs resets every field to the pool's available count with nothing spent.
	 */
	private ArrayList<Object[]> modPoolList;
	private CombinedRollsPane combinedRolls;
	/**
	 * One-shot timer that ends a type-ahead search; it fires actionPerformed with the Timer as
	 * source, which drops both the timer and keyBuf so the next key starts a fresh search.
	 */
	private Timer keyTimer;
	/**
	 * Static, so every instance shares one undocked frame; removeOther strips any DiceDialog from
	 * it before another is added.
	 */
	private static MyFrame dummyFrame;
	private StringBuilder keyBuf;
	private JScrollPane pendingHpTab;
	private JPanel pendingPanel;
	private JLabel nameLabel;
	private ApplyDamagePanel applyDamagePanel;
	private int dragMouseX, dragMouseY;
	/**
	 * Set by a right-button release while docked and cleared only by clearLocationPoint, which
	 * also drops the stored location.
	 */
	private static boolean location_pending_delete;
	private PropertyChangeListener propListener;
	/**
	 * One column panel per roll tab that was actually added, in tab order; because the setup tab
	 * is index 0, tab i maps to entry i - 1, and the pending tab, which comes last, has no entry.
	 */
	private ArrayList<JPanel> rollPanelList = new ArrayList<JPanel>();
	/**
	 * One holder per filter field, so Ctrl+F can find the filter of the active tab and FilterFind
	 * can find which column of roll panels to filter.
	 */
	private ArrayList<FilterHolder> filterList = new ArrayList<FilterHolder>();
	private static final int SORT_ASCENDING = 1, SORT_DESCENDING = 2;
	/**
	 * Set by a left press while docked; sizeRight and sizeBottom record which edge band was hit,
	 * and mouseReleased clears sizing and dragging.
	 */
	private boolean sizing,	dragging, sizeRight, sizeBottom;
	/**
	 * Static current panel; setCurrentDialog swaps it and announces the change, and the shared
	 * frame's close handler reads it.
	 */
	private static DiceDialog currentDialog;
	private PropertyChangeListener changeListener;
	/**
	 * True after the sort popup is cancelled, so the click that dismissed it is not treated as a
	 * lazy roll; the next mouseClicked clears it.
	 */
	private boolean menuCancelled;
	/**
	 * While true, setVisibleImmediate ignores all calls, so the panel stays hidden for the whole
	 * icon drag.
	 */
	private boolean hiddenByIconDrag;
	private boolean hiddenByMouse;
	/**
	 * 60-second one-shot timer that drops the icon's qdd when the panel stays hidden; see
	 * resetDisposeTimer.
	 */
	private Timer disposeTimer;

	private static boolean isMaster() {
		// Boolean.getBoolean is true only when the system property is exactly "true", ignoring
		// case; an unset property makes this client a player.
		return Boolean.getBoolean("raltaRen.isMaster");
		}
	private static boolean isPlayer() {
		return !isMaster();
		}

	// roll panels: single left click rolls (lazy roll mode), popup trigger offers sorting
	private MouseListener sortMouseListener = new MouseListener() {
		public void mouseClicked(MouseEvent e) {
			// In lazy roll mode a single plain left click on a RollPanel clicks its first enabled
			// RollButton; if there is none, the click does nothing.
			if (!menuCancelled && Mapper.config.lazyRoll()) {
				if (!e.isPopupTrigger() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
					RollPanel trp = (RollPanel) e.getSource();
					for (Component c : trp.getComponents()) {
						if (c instanceof RollButton && ((RollButton) c).isEnabled()) {
							((RollButton) c).doClick();
							return;
							}
						}
					}
				return;
				}
			// Reached when lazy roll is off or the previous popup was cancelled; clearing the flag
			// lets the next click roll again.
			menuCancelled = false;
			}
		public void mousePressed(MouseEvent e) {
			// Popup triggers fire on press on some platforms and on release on others, so both
			// handlers check; a plain press only takes the keyboard focus for type-ahead.
			if (e.isPopupTrigger())
				Util.showMenu(e, createSortMenu());
			else
				requestFocus();
			}
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				Util.showMenu(e, createSortMenu());
			else
				requestFocus();
			}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		};

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
		}

	/**
	 * Undoes the registrations made in the constructor and in the setVisible routines, stops both
	 * timers, disposes the roll panels and filters, then nulls the component fields; after this
	 * the instance is not shown again.
	 */
	public void dispose() {
		removeMouseListener(this);
		removeMouseMotionListener(this);
		if (disposeTimer != null) {
			disposeTimer.stop();
			disposeTimer = null;
			}
		// Same master test as the constructor, so only the master has FakeRoll and NoBroadcast
		// listeners to remove.
		if (isMaster()) {
			Mapper.getInstance().removePropertyChangeListener("FakeRoll", this);
			Mapper.getInstance().removePropertyChangeListener("NoBroadcast", this);
			}

		// Calls the JPanel setVisible directly, skipping the overridden one, so no dock animation,
		// frame handling or dispatch-thread hop happens during teardown.
		super.setVisible(false);
		if (keyTimer != null) {
			keyTimer.stop();
			keyTimer = null;
			}
		keyBuf = null;
		pbi = null;
		pendingHpTab = null;
		pendingPanel = null;
		applyDamagePanel = null;
		combinedRolls = null;
		addText = null;
		atkText = null;
		nameLabel = null;
		addToggle = null;
		targetToggle = null;
		fakeCB = null;
		broadcastCB = null;
		showCsCB = null;
		hideUnavailableCB = null;
		hideStowedCB = null;
		adjHPpane = null;
		// Must run before rollPanelList and filterList are nulled, because it walks both lists to
		// dispose their contents.
		removeDiceTabs(false);
		tabPane = null;
		rollPanelList = null;
		filterList = null;
		if (changeListener != null) {
			Mapper.getInstance().removePropertyChangeListener("HitPointsAdjusted", changeListener);
			Mapper.getInstance().removePropertyChangeListener("IconStatus", changeListener);
			Mapper.getInstance().removePropertyChangeListener("ClearPendingHitPoints", changeListener);
			Mapper.getInstance().removePropertyChangeListener("PendingHitPoints", changeListener);
			Mapper.getInstance().removePropertyChangeListener("IconNode", changeListener);
			Mapper.getInstance().removePropertyChangeListener("IconChange", changeListener);
			changeListener = null;
			}
		if (modPoolList != null) {
			modPoolList.clear();
			modPoolList = null;
			}
		if (specList != null) {
			specList.clear();
			specList = null;
			}
		if (propListener != null) {
			Mapper.getInstance().removePropertyChangeListener("MapItems", propListener);
			Mapper.getInstance().removePropertyChangeListener("IconDragStart", propListener);
			Mapper.getInstance().removePropertyChangeListener("IconDragEnd", propListener);
			propListener = null;
			}
		}

	/**
	 * pbi is set before initComponents because the header colour, name label, setup tab and roll
	 * tabs all read it; super.setVisible(false) starts the panel hidden without running placement
	 * logic.
	 */
	public DiceDialog(BaseIcon npbi) {
		pbi = npbi;
		setOpaque(false);
		initComponents();
		super.setVisible(false);
		if (isMaster()) {
			Mapper.getInstance().addPropertyChangeListener("FakeRoll", this);
			Mapper.getInstance().addPropertyChangeListener("NoBroadcast", this);
			}
		changeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Events carry an icon as source, and every change is ignored unless it concerns
				// this panel's current icon.
				if (pbi == null || pbi != (BaseIcon) evt.getSource())
					return;
				if ("ClearPendingHitPoints".equals(evt.getPropertyName())) {
					removePendingTab();
					return;
					}
				else if ("PendingHitPoints".equals(evt.getPropertyName())) {
					updatePendingTab();
					return;
					}
				else if ("HitPointsAdjusted".equals(evt.getPropertyName())) {
                    // The qdd is rebuilt only when the HP pane exists, the viewer is master or the
                    // icon shows its condition, and the pane reports edited values.
                    if (adjHPpane != null && (isMaster() || pbi.showCondition()) && adjHPpane.valuesChanged())
                        pbi.recreateQDD();
					return;
					}
				else if ("IconStatus".equals(evt.getPropertyName())) {
					// Keeps the character sheet check enabled only for the master or a public
					// sheet, and syncs its selection only while it is enabled.
					if (showCsCB.isEnabled() != (isMaster() || pbi.sheetIsPublic()))
						showCsCB.setEnabled(isMaster() || pbi.sheetIsPublic());
					if (showCsCB.isEnabled() && showCsCB.isSelected() != pbi.displayCharSheet())
						showCsCB.setSelected(pbi.displayCharSheet());
					adjustHpOkay();
					}
				else if ("IconNode".equals(evt.getPropertyName()) || "IconChange".equals(evt.getPropertyName())) {
					// The shared frame records the icon it was last shown for in the "pbi" client
					// property, so its title is changed only when it belongs to this icon.
					if (dummyFrame != null) {
						BaseIcon tbi = (BaseIcon) dummyFrame.getClientProperty("pbi");
						if (tbi != null && tbi == pbi) {
							dummyFrame.setTitle("Dice expressions for " + pbi.currentName());
							}
						}
					if (pbi != null)
						nameLabel.setText(pbi.currentName());
					}
				}
			};
		Mapper.getInstance().addPropertyChangeListener("HitPointsAdjusted", changeListener);
		Mapper.getInstance().addPropertyChangeListener("IconStatus", changeListener);
		Mapper.getInstance().addPropertyChangeListener("ClearPendingHitPoints", changeListener);
		Mapper.getInstance().addPropertyChangeListener("PendingHitPoints", changeListener);
		Mapper.getInstance().addPropertyChangeListener("IconNode", changeListener);
		Mapper.getInstance().addPropertyChangeListener("IconChange", changeListener);

		propListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// All of these events matter only when docked; the listener is added when the
				// docked panel is shown and removed when it is hidden.
				if (!Mapper.config.dicePanelDocked()) return;
				if ("MapItems".equals(evt.getPropertyName())) {
					Object ov = evt.getOldValue();
					// The old value of MapItems must be a Boolean: true shows the panel and false
					// hides it, handing focus back to the selected icon unless the map is in
					// targeting mode.
					if (ov == null || !(ov instanceof Boolean))
						return;
					boolean b = ((Boolean) ov).booleanValue();
					setVisibleImmediate(b, false);
					if (!b && pbi.isSelected() && !pbi.getParentMap().isTargeting()) {
						pbi.requestFocus();
					  }
					}
				else if ("IconDragStart".equals(evt.getPropertyName())) {
					// The hide has to come before the flag is set, and on drag end the flag has to
					// be cleared before the show, because setVisibleImmediate does nothing while
					// the flag is true.
					setVisibleImmediate(false, false);
					hiddenByIconDrag = true;
					}
				else if ("IconDragEnd".equals(evt.getPropertyName())) {
					hiddenByIconDrag = false;
					setVisibleImmediate(true, false);
					}
				}
			};
		}

	/**
	 * Removes every DiceDialog from the shared frame's content pane, including this one; callers
	 * re-add the panel themselves, and dummyFrame must not be null.
	 */
	private void removeOther() {
		Component[] cc = dummyFrame.getContentPane().getComponents();
		for (Component c : cc) {
			if (c instanceof DiceDialog)
				dummyFrame.getContentPane().remove(c);
			}
			
		}
	private JPopupMenu createSortMenu() {
		JPopupMenu m = new JPopupMenu();
		// Cancelling marks the next click as a dismissal so that mouseClicked does not lazily roll
		// on it.
		m.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
				menuCancelled = true;
				}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			});

		JMenuItem mi = m.add(new JMenuItem("Sort Ascending"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuCancelled = false;
				sortPanels(SORT_ASCENDING);
				}
			});
		mi = m.add(new JMenuItem("Sort Descending"));
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menuCancelled = false;
				sortPanels(SORT_DESCENDING);
				}
			});
		return m;
		}

	private void sortPanels(int direction) {
		// The selected tab index minus one selects the column, because the setup tab occupies
		// index 0 and has no entry in rollPanelList.
		JPanel p = rollPanelList.get(tabPane.getSelectedIndex() - 1);
		ArrayList<Component> al = new ArrayList<Component>();
		// strip out struts 
		for (Component cc : p.getComponents()) {
			if (cc instanceof RollPanel)
				al.add(cc);
			}
		Component[] c = al.toArray(new Component[0]);
		// Arrays.sort uses the natural ordering, so every RollPanel must be Comparable with the
		// others.
		Arrays.sort(c);
		p.removeAll();
		// struts are only re-added after visible panels
		if (direction == SORT_ASCENDING) {
			// Struts are added back only after visible panels, so panels hidden by a filter leave
			// no gap; descending order walks the same sorted array backwards.
			for (Component cc : c) {
				p.add(cc);
				if (cc.isVisible())
					p.add(Box.createVerticalStrut(2));
				}
			}
		else {
			for (int i = c.length - 1; i >= 0; i--) {
				p.add(c[i]);
				if (c[i].isVisible())
					p.add(Box.createVerticalStrut(2));
				}
			}
		p.repaint();
		}

	public static DiceDialog getCurrentDialog() {
		return currentDialog;
		}

	public static void setCurrentDialog(DiceDialog dd) {
		// The old and new icons (either may be null) travel in the DiceDialogPanel event; a chat
		// panel that was force-hidden is shown again first.
		BaseIcon obi = null, nbi = null;
		DiceDialog old = currentDialog;
		currentDialog = dd;
		if (old != null)
			obi = old.getIcon();
		if (dd != null)
			nbi = dd.getIcon();
		if (Mapper.chatPanel.isHidden() && Mapper.chatPanel.isHiddenForced())
			Mapper.chatPanel.setHidden(false, true);
		Mapper.getInstance().firePropertyChange("DiceDialogPanel", obi, nbi);
		}

	public static boolean locationPendingDelete() {
		return location_pending_delete;
		}

	public void clearLocationPoint() {
		Mapper.config.setDDlocation(null);
		location_pending_delete = false;
		}
	
	public void setLocationPoint() {
		// Example: panel at (500, 320) with the map view at (400, 300) stores (100, 20), which
		// stateChanged later adds back onto the view origin; outside debug mode md must be set.
		if (DEBUG_PLACEMENT)
			Mapper.config.setDDlocation(getLocation());
		else {
			Rectangle r = md.getViewRect();
			Point p = getLocation();
			p.x -= r.x;
			p.y -= r.y;
			Mapper.config.setDDlocation(p);
			}
		}

	public boolean hideUnavailableRolls() {
		return pbi.hideRolls();
		}
	public boolean hideStowed() {
		return pbi.hideStowed();
		}

	/**
	 * Handles keys forwarded to the panel: Ctrl shortcuts, Escape, the '.' toggle and a type-ahead
	 * search that scrolls to the matching roll.
	 */
	public void addLookKey(KeyEvent evt) {
		int keyCode = evt.getKeyCode();
		// Meta, Enter, Tab, Space and backslash are left for other handlers and are not consumed.
		if (evt.isMetaDown() || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB || keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_BACK_SLASH) {
			return;
			}
		if (evt.isControlDown()) {
			if (keyCode == KeyEvent.VK_CONTROL) {
				evt.consume();
				return;
				}
			// Ctrl+F focuses only the filter whose tab panel is the selected tab; if no filter
			// belongs to it, the event is left unconsumed.
			if (keyCode == KeyEvent.VK_F) {
				// handle this on the active panel only
				for (FilterHolder f : filterList) {
					if (f.tabPanel == tabPane.getSelectedComponent()) {
						evt.consume();
						f.filter.requestFocus();
						}
					}
				return;
				}
			// Ctrl+digit selects a tab by its 1-based number: KeyEvent.getKeyText gives "2" for
			// Ctrl+2, so n is 2 and tab 1, the first roll tab, is selected. Non-digit keys leave n
			// at -1.
			int n = -1;
			try {
				n = Integer.parseInt(KeyEvent.getKeyText(keyCode));
				}
			catch(NumberFormatException e) {}
			if (n > -1 && n <= tabPane.getTabCount() ) {
				tabPane.setSelectedIndex(n - 1);
				evt.consume();
				}
			// Any Ctrl combination ends the type-ahead; only Ctrl+Escape goes on to the Escape
			// handling below.
			keyBuf = null;
			if (keyCode != KeyEvent.VK_ESCAPE)
				return;
			}
		if (keyCode == KeyEvent.VK_ESCAPE) {
			evt.consume();
			// first see if the qdd is showing - if so turn it off first
			if (!pbi.showQDD(false))
				{
				// if it wasn't showing, we're dealing with the dialog showing in a frame
				super.setVisible(false);
				dispose();
				}
			return;
			}
		char key = evt.getKeyChar();
		if (keyBuf == null)
			keyBuf = new StringBuilder();
		// A '.' typed with an empty buffer toggles hide-unavailable, syncs the setup check box and
		// rebuilds the tabs, instead of starting a search.
		if (key == '.' && keyBuf.length() == 0) {
			pbi.setHideRolls(!pbi.hideRolls());
			hideUnavailableCB.setSelected(hideUnavailableRolls());
			reload();
			return;
			}

		keyBuf.append(key);
		// The first key arms the timer at 750 ms, and later keys restart it at 250 ms; once it
		// fires, actionPerformed nulls it, so the next key gets 750 ms again.
		if (keyTimer != null) {
			keyTimer.setDelay(250);
			keyTimer.restart();
			}
		else {
			keyTimer = new Timer(750, this);
			keyTimer.setRepeats(false);
			keyTimer.start();
			}

		String key_buf = keyBuf.toString().toLowerCase();
		// For the setup tab the index lookup asks for entry -1 and throws; the exception leaves p
		// null, so no search runs there.
		JScrollPane sp = findScrollPane((Container) tabPane.getComponent(tabPane.getSelectedIndex()));
		JPanel p = null;
		try {
			p = rollPanelList.get(tabPane.getSelectedIndex() - 1);
			}
		catch (Exception err) { } // no roll panel list for the selected tab - ignore
		if (p == null)
			return;
		boolean found = false;
		for (Component c : p.getComponents()) {
			if (c instanceof RollPanel) {
				RollPanel rp = (RollPanel) c;
				// The first pass asks each RollPanel for a match with true and the second with
				// false, so a panel matching on the first pass wins even if a panel above it
				// matches only loosely.
				if (rp.matches(key_buf, true)) {
					// exact match: scroll to it and focus its first button
					sp.getViewport().setViewPosition(rp.getLocation());
					rp.focusFirstButton();
					found = true;
					break;
					}
				}
			}
		if (!found) {
			for (Component c : p.getComponents()) {
				if (c instanceof RollPanel) {
					RollPanel rp = (RollPanel) c;
					if (rp.matches(key_buf, false)) {
						// otherwise fall back to a non-exact match
						sp.getViewport().setViewPosition(rp.getLocation());
						rp.focusFirstButton();
						found = true;
						break;
						}
					}
				}
			}
		evt.consume();
		}

	/**
	 * Called as the map's scroll listener while docked, so the panel keeps its place in the
	 * visible view. Without a stored location it sits centred at the bottom: with a view 800 wide
	 * and a panel 300 wide the offset is 250.
	 */
	public void stateChanged(ChangeEvent e) {
		if (md == null)
			return;
		Rectangle r = md.getViewRect();
		Dimension s = getSize();
		Point loc = Mapper.config.getDDlocation();
		if (loc == null) {
			int loff = (r.width - s.width) / 2;
			setLocation(r.x + loff, r.y + r.height - s.height);
			}
		else {
			// r.x + loc.x < r.x is simply loc.x < 0. Example: view 800 wide, panel 300 wide,
			// stored x 600 gives 900 > 800, so x becomes 500, and setLocationPoint stores the
			// clamped value.
			if (r.x + loc.x < r.x) {
				loc.x = 0;
				}
			else if (r.x + loc.x + s.width> (r.x + r.width)) {
				loc.x = (r.x + r.width) - s.width - r.x;
				}
			if (r.y + loc.y < r.y) {
				loc.y = 0;
				}
			else if (r.y + loc.y + s.height > (r.y + r.height)) {
				loc.y = (r.y + r.height) - s.height - r.y;
				}
			setLocation(r.x + loc.x, r.y + loc.y);
			setLocationPoint();
			}
		}
		
	public void setAddToggle(boolean b) {
		// Returns early when nothing changes; outside the Mac look the selected state is shown red
		// on white and clearing it restores the UIManager toggle colours.
		if (b == addToggle.isSelected())
			return;
		if (b) {
			if (!Mapper.isMacUI) {
				addToggle.setBackground(Color.red);
				addToggle.setForeground(Color.white);
				}
			}
		else {
			if (!Mapper.isMacUI) {
				addToggle.setBackground((ColorUIResource)UIManager.get("ToggleButton.background"));
				addToggle.setForeground((ColorUIResource)UIManager.get("ToggleButton.foreground"));
				}
			}
		addToggle.setSelected(b);
		}

	public void setTargetToggle(boolean b) {
		if (b == targetToggle.isSelected())
			return;
		if (b) {
			if (!Mapper.isMacUI) {
				targetToggle.setBackground(Color.red);
				targetToggle.setForeground(Color.white);
				}
			}
		else {
			if (!Mapper.isMacUI) {
				targetToggle.setBackground((ColorUIResource)UIManager.get("ToggleButton.background"));
				targetToggle.setForeground((ColorUIResource)UIManager.get("ToggleButton.foreground"));
				}
			}
		targetToggle.setSelected(b);
		}

	/**
	 * createDiceTabs calls this first after the tabs are cleared, so the setup tab is always index
	 * 0; each rebuild creates new check boxes, a new HP pane and a new mod-pool list.
	 */
	private void createSetupTab() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));

		JPanel p2 = new JPanel(new GridLayout(0, 2));
		p2.setOpaque(false);
		p.add(p2);

		showCsCB = new KCheckBox("Show character sheet", pbi.displayCharSheet());
		showCsCB.setOpaque(false);
		showCsCB.setToolTipText("Toggle displaying this icon's character sheet.");
		showCsCB.setActionCommand("ShowCS");
		showCsCB.addActionListener(this);
		showCsCB.setEnabled(isMaster() || pbi.sheetIsPublic());
		p2.add(showCsCB);

		hideUnavailableCB = new KCheckBox("Hide unavailable rolls", hideUnavailableRolls());
		hideUnavailableCB.setOpaque(false);
		hideUnavailableCB.setToolTipText("Toggle hiding unavailable rolls.");
		hideUnavailableCB.setActionCommand("HideUnavailable");
		hideUnavailableCB.addActionListener(this);
		p2.add(hideUnavailableCB);

		hideStowedCB = new KCheckBox("Hide stowed", hideStowed());
		hideStowedCB.setOpaque(false);
		hideStowedCB.setToolTipText("Toggle hiding rolls for stowed items.");
		hideStowedCB.setActionCommand("HideStowed");
		hideStowedCB.addActionListener(this);
		p2.add(hideStowedCB);

		JPanel px = new JPanel(new BorderLayout());
		px.setOpaque(false);
		p.add(px);
		// The HP pane exists only when the sheet defines HP fields; adjustHpOkay then enables it
		// for the master or a qualified player.
		if (Mapper.csp.countHPfields() > 0) {
			adjHPpane = new AdjustHPpane(pbi);
			adjHPpane.setOpaque(false);
			px.add(adjHPpane, BorderLayout.NORTH);
			adjustHpOkay();
			}

		if (Mapper.csp.hasModPool()) {
			JPanel mppane = new JPanel(new BorderLayout());
			Object[] o = Mapper.csp.getModPool();
			JPanel mpp = new JPanel();
			mppane.setOpaque(false);
			mpp.setOpaque(false);
			mpp.setLayout(new BoxLayout(mpp, BoxLayout.Y_AXIS));
			modPoolList = new ArrayList<Object[]>();
			// One row per mod pool, each with a DotField that starts at the pool's available count
			// and a value of 0; the pool key and field are kept in modPoolList.
			for (int i = 0; i < o.length; i++) {
				JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT));
				pp.setOpaque(false);
				pp.add(new JLabel(Mapper.csp.getModPoolName(o[i])));
				DotField df = new DotField(Mapper.csp.getModPoolAvailable(pbi.charSheetData(), o[i]), 0);
				pp.add(df);
				modPoolList.add(new Object[] {o[i], df});
				mpp.add(pp);
				}
			mppane.add(mpp, BorderLayout.CENTER);
			p.add(mppane);

			}
		JScrollPane sp = new JScrollPane(p);
		sp.getVerticalScrollBar().setUnitIncrement(ScrollIncrement);
		sp.getViewport().setOpaque(false);
		sp.setOpaque(false);
		tabPane.addTab(null, ImageCache.getIcon("Setup_n.png"), sp, "Setup");
		}

	private JPopupMenu createTabMenu() {
		// Returns null for the setup tab or when nothing is selected, so no menu is shown there.
		if (tabPane.getSelectedIndex() < 1)
			return null;
		JPopupMenu menu = new JPopupMenu();
		JMenuItem item = menu.add(new JMenuItem("Edit source table(s)"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Shows the sheet and commits any edit in progress, fetches the tab's components
				// by its TabName property, and stops with the sheet still shown if editing cannot
				// begin. A cancelled table dialog reverts, then the sheet is committed and hidden.
				pbi.showCharSheet(true);
				if (pbi.editingCharSheet())
					pbi.commitCharSheet();
				JComponent cc = (JComponent) tabPane.getSelectedComponent();
				String tabName = (String) cc.getClientProperty("TabName");
				ArrayList<JComponent> al = Mapper.csp.getExpressionTab(pbi.charSheetData(), tabName);
				if (!pbi.editCharSheet())
					return;
				if (al.size() > 0) {
					boolean r = new EditTableDialog(al, Mapper.csp.getTabName(tabPane.getSelectedIndex())).showDialog();
					if (!r)
						pbi.revertCharSheet();
					}
				pbi.commitCharSheet();
				pbi.showCharSheet(false);
				}
			});
		menu.setInvoker(tabPane);
		return menu;
		}

	/**
	 * Builds the header with the close button and icon name on a tinted rounded strip, the row of
	 * append, target, broadcast and fake controls, the optional combined-rolls pane, and then the
	 * tabs.
	 */
	private void initComponents() {

		setBorder(BorderFactory.createEmptyBorder(4, 3, 4, 4));
		setLayout(new BorderLayout());

		if (Mapper.config.dpTabsOnLeft())
			tabPane = new JTabbedPane(JTabbedPane.LEFT);
		else
			tabPane = new JTabbedPane();
		tabPane.setBackground(new Color(255, 255, 255, 0));
		tabPane.setOpaque(false);
		tabPane.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				e.consume();
				Util.showMenu(e, createTabMenu());
				}
			}
		public void mouseClicked(MouseEvent e) {
			}
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				e.consume();
				Util.showMenu(e, createTabMenu());
				}
			}
			}
			);
		add(tabPane, BorderLayout.CENTER);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		add(topPanel, BorderLayout.NORTH);

		JPanel tpp = new JPanel(new BorderLayout()) {
			// Fills a rounded rectangle with the semi-transparent background colour set below,
			// adds a highlight band when dhdebug is on, draws the themed border, and restores the
			// caller's antialiasing hint.
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				Object rho = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				Dimension d = getSize();
				RoundRectangle2D.Double rr = new RoundRectangle2D.Double(1, 1, d.getWidth() - 3, d.getHeight() - 2, 10, 10);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setPaint(getBackground());
				g2.fill(rr);
				// we draw a semi-transparent white area in this toolbar indicating minimal highlighting of the toolbar
				if (Mapper.dhdebug) {
					g2.setPaint(new GradientPaint(0.0f, 0.0f, new Color(255, 255, 255, 20), 0.0f, d.height, new Color(255, 255, 255, 100)));
					if (Mapper.dhrounded)
						g2.fillOval(-(d.width / 2), -(d.height / 2), d.width * 2, d.height);
					else
						g2.fillRect(2, 2, d.width - 4, d.height / 2);
					}
				g2.setPaint(ImageCache.getThemeColour("RollBorderColor", Color.gray));
				g2.draw(rr);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, rho);
				}
			};
		tpp.setOpaque(false);
		Color c;
		// The header tint follows the icon's side: friendly, hostile or neutral theme colour, each
		// with its own default.
		if (pbi.isFriendly())
			c = ImageCache.getThemeColour("FriendlyIconColor", Color.blue);
		else if (pbi.isHostile())
			c = ImageCache.getThemeColour("HostileIconColor", Color.red);
		else
			c = ImageCache.getThemeColour("NeutralIconColor", Color.darkGray);
		// Alpha 128 keeps the side colour at about half opacity over the panel background.
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
		tpp.setBackground(c);
		topPanel.add(tpp, BorderLayout.NORTH);
		JButton b = new MyButton(ImageCache.getIcon("DicePanelCloseN", "dp_close_n.png"));
		tpp.add(b, BorderLayout.WEST);
		b.setFocusable(false);
		b.setRolloverIcon(ImageCache.getIcon("DicePanelCloseH", "dp_close_h.png"));
		b.setPressedIcon(ImageCache.getIcon("DicePanelCloseP", "dp_close_p.png"));
		b.setFocusPainted(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new java.awt.Insets(0, 0, 0, 0));
		b.setToolTipText("Close the dice panel");
		b.setActionCommand("Close");
		b.addActionListener(this);
		nameLabel = new JLabel(pbi.currentName(), JLabel.CENTER);
		tpp.add(nameLabel, BorderLayout.CENTER);

		JPanel pp = new JPanel(new BorderLayout());
		pp.setOpaque(false);
		topPanel.add(pp, BorderLayout.SOUTH);

		JPanel bp = new JPanel();
		bp.setOpaque(false);
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		pp.add(bp, BorderLayout.NORTH);

		// Combining appears only when the sheet allows more than one combined roll.
		if (Mapper.csp.getMaxCombinedRolls() > 1) {
			combinedRolls = new CombinedRollsPane(this, Mapper.csp.getMaxCombinedRolls());
			pp.add(combinedRolls, BorderLayout.SOUTH);
			}

		JPanel ppx;
		if (Mapper.csp.includeAttackAppend()) {
			ppx = new JPanel(new BorderLayout());
			ppx.setOpaque(false);
			bp.add(ppx);
			ppx.add(new JLabel("Atk Append:"), BorderLayout.WEST);
			atkText = new JTextField(3);
			atkText.setToolTipText("Append value to the next ATTACK roll");
			atkText.setMaximumSize(atkText.getPreferredSize());
			ppx.add(atkText, BorderLayout.CENTER);
			}
		if (Mapper.csp.includeTargetValue()) {
			ppx = new JPanel(new BorderLayout());
			ppx.setOpaque(false);
			bp.add(ppx);
			targetToggle = new MyToggleButton("Target:");
			targetToggle.setToolTipText("<HTML>The target value that the roll is trying to beat.<br>You must specify this not as a literal value,<br>but as a greater-than/less-than range.  For<br>example: <b>&gt;10</b> indicates that a roll<br>greater than or equal to ten will succeed.<br>This should not be used for attacks, since<br>the program already handles those types of rolls.</HTML>");
			targetToggle.setActionCommand("Target");
			targetToggle.addActionListener(this);
			ppx.add(targetToggle, BorderLayout.WEST);
			targetText = new JTextField(3);
			targetText.setMaximumSize(targetText.getPreferredSize());
			targetText.setActionCommand("TargetText");
			targetText.addActionListener(this);
			targetText.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) { }
				public void keyTyped(KeyEvent e) {
					setTargetToggle(true);
					}
				public void keyReleased(KeyEvent e) { }
				});
			ppx.add(targetText, BorderLayout.CENTER);
			}

		ppx = new JPanel(new BorderLayout());
		ppx.setOpaque(false);
		bp.add(ppx);
		addToggle = new MyToggleButton("Append:");
		addToggle.setToolTipText("Append value to the next roll (of any type).");
		addToggle.setActionCommand("Add");
		addToggle.addActionListener(this);
		ppx.add(addToggle, BorderLayout.WEST);
		addText = new JTextField(3);
		addText.setMaximumSize(addText.getPreferredSize());
		addText.setActionCommand("AddText");
		addText.addActionListener(this);
		addText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) { }
			public void keyTyped(KeyEvent e) {
				// keyTyped fires before the character reaches the field, so a letter or digit
				// counts as one more: an empty field plus '5' gives 0 + 1 > 0 and turns the toggle
				// on.
				setAddToggle((addText.getText().length() + (Character.isLetterOrDigit(e.getKeyChar()) ? 1 : 0) > 0));
				}
			public void keyReleased(KeyEvent e) { }
			});
		ppx.add(addText, BorderLayout.CENTER);
		// Disabled when broadcasting is globally off; its state comes from the icon and is written
		// back to it by the Broadcast action.
		broadcastCB = new JCheckBox(ImageCache.getIcon("BroadcastCheckIconN", "broadcast_n.png"), pbi.getBroadcast());
		broadcastCB.setSelectedIcon(ImageCache.getIcon("BroadcastCheckIconS", "broadcast_s.png"));
		broadcastCB.setEnabled(!Mapper.noBroadcast);
		broadcastCB.setToolTipText(Mapper.noBroadcast ? BroadcastGlobalOff : (pbi.getBroadcast() ? BroadcastOn : BroadcastOff));
		broadcastCB.setOpaque(false);
		broadcastCB.setActionCommand("Broadcast");
		broadcastCB.addActionListener(this);
		broadcastCB.setFocusable(false);
		bp.add(broadcastCB);

		if (isMaster()) {
			// Only the master gets the fake-roll check, and propertyChange keeps it in step with
			// Mapper.fakeRoll on FakeRoll events.
			fakeCB = new KCheckBox("Fake", Mapper.fakeRoll());
			fakeCB.setToolTipText("Fake the next roll");
			fakeCB.setOpaque(false);
			fakeCB.setFocusable(false);
			fakeCB.setActionCommand("Fake");
			fakeCB.addActionListener(this);
			bp.add(fakeCB);
			}
		createDiceTabs();
		}

	public void setIcon(BaseIcon bi) {
		// The old panels and filters are disposed while the previous icon is still set, and then
		// the tabs are built for the new one.
		removeDiceTabs(false);
		pbi = bi;
		createDiceTabs();
		if (adjHPpane != null)
		  adjHPpane.setIcon(bi);
		}

	public boolean combineRolls() {
		return (combinedRolls != null && combinedRolls.combined());
		}
	public void addCombineExpression(DiceExpression de) {
		if (combinedRolls != null)
			combinedRolls.addExpression(de);
		}

	public BaseIcon getIcon() {
		return pbi;
		}

	public MapDisplay getMap() {
		return md;
		}

	private boolean adjustHpOkay() {
		// The master may adjust any icon; a player also needs the client's HP permission and a
		// friendly icon that shows its condition. The pane is enabled or disabled only when its
		// state differs.
		boolean sel_ok = pbi.isIcon();
		boolean ok = (isMaster() && sel_ok) || (isPlayer() && ClientTop.getInstance().hpOK() && pbi.isIcon() && pbi.isFriendly() && pbi.showCondition());
		if (adjHPpane != null && adjHPpane.isEnabled() != ok)
			adjHPpane.setEnabled(ok);
		return ok;
		}

	// this one isn't added as a panel to the roll tabs
	private void createPendingTab() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		JButton b;
		JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pp.setOpaque(false);
		pp.add(b = new MyButton("Apply"));
		b.setFocusable(false);
		b.setActionCommand("ApplyPending");
		b.addActionListener(this);
		pp.add(b = new MyButton("Discard"));
		b.setFocusable(false);
		b.setActionCommand("DiscardPending");
		b.addActionListener(this);
		p.add(pp);
		applyDamagePanel = new ApplyDamagePanel(pbi, false);
		p.add(applyDamagePanel);
		pendingPanel = p;
		pendingHpTab = new JScrollPane(p);
		pendingHpTab.getVerticalScrollBar().setUnitIncrement(ScrollIncrement);
		pendingHpTab.getViewport().setOpaque(false);
		pendingHpTab.setOpaque(false);
		Dimension dd = pendingHpTab.getPreferredSize();
		pendingHpTab.setPreferredSize(new Dimension(Math.max(dd.width, 250), 112)); // fixed height
		tabPane.addTab(null, ImageCache.getBigIcon("pdamage.gif"), pendingHpTab, "Pending damage");
		tabPane.invalidate();
		tabPane.validate();
		tabPane.repaint();
		}

	private synchronized void removePendingTab() {
		// Schedules work unless auto-apply is on and no tab exists; the dispatched runnable checks
		// again, because several remove events can be queued before one runs.
		if (!Mapper.config.autoApplyDamage() || pendingHpTab != null) {
			Runnable r = new Runnable() {
				public void run() {
					if (pendingHpTab != null) { //race condition, we could get more than one remove event
						tabPane.remove(pendingHpTab);
						// Index 1 is the first roll tab, if there is one.
						if (tabPane.getTabCount() > 1)
							tabPane.setSelectedIndex(1);
						pendingHpTab = null;
						pendingPanel = null;
						tabPane.invalidate();
						tabPane.validate();
						tabPane.repaint();
						}
					}
				};
			Util.runOnDispatchThread(r);
			}
		}

	private synchronized void updatePendingTab() {
		// Does nothing under auto-apply; otherwise it creates the tab if it is missing, or swaps
		// in a fresh ApplyDamagePanel built from the icon's current pending values.
		if (Mapper.config.autoApplyDamage())
			return;
		Runnable r = new Runnable() {
			public void run() {
				if (pendingHpTab == null) {
					createPendingTab();
					return;
					}
				if (applyDamagePanel != null)
					pendingPanel.remove(applyDamagePanel);
				applyDamagePanel = new ApplyDamagePanel(pbi, false);
				pendingPanel.add(applyDamagePanel);
				pendingHpTab.invalidate();
				pendingHpTab.validate();
				pendingHpTab.repaint();
				}
			};
		Util.runOnDispatchThread(r);
		}

	/**
	 * Roll panels are disposed before their tabs go away, and filters drop their listeners; pass
	 * do_paint false when tabs are rebuilt right afterwards, as reload and setIcon do.
	 */
	private void removeDiceTabs(boolean do_paint) {
		// dispose the existing roll panels
		if (rollPanelList != null) {
			for (JPanel jp : rollPanelList) {
				for (Component c : jp.getComponents()) {
					if (c instanceof RollPanel)
						((RollPanel) c).dispose();
					}
				}
			}
		if (filterList != null) {
			for (FilterHolder f : filterList)
				f.dispose();
			filterList.clear();
			}
		if (tabPane != null)
			tabPane.removeAll();
		pendingHpTab = null;
		pendingPanel = null;
		if (do_paint) {
			tabPane.invalidate();
			tabPane.validate();
			tabPane.repaint();
			}
		}

	/**
	 * Tab order is setup, then one tab per top-level expression list, then the pending tab; when
	 * the icon has no dice list, only the setup tab is built.
	 */
	private void createDiceTabs() {
		createSetupTab();
		ArrayList<DiceExpression> diceList = null;
		if (pbi != null) {
			diceList = pbi.getDiceList();
			if (diceList == null)
				return;
			specList.clear();
			rollPanelList.clear();
			// Brings each pool field to the icon's current available count with nothing spent.
			if (modPoolList != null && modPoolList.size() > 0) {
				Iterator it = modPoolList.iterator();
				while (it.hasNext()) {
					Object[] mob = (Object[]) it.next();
					DotField df = (DotField) mob[1];
					int nm = Mapper.csp.getModPoolAvailable(pbi.charSheetData(), mob[0]);
					df.setMax(nm);
					df.setValue(0);
					}
				}
			for (DiceExpression de : diceList) {
				if (de.getType() == DiceExpression.T_ExprList) { // tab
					createDiceTab(de);
					}
				}
			// the pending damage tab goes after the roll tabs
			if (pbi.hasPendingHP() && pbi.pendingHpOK())
				createPendingTab();
			Dimension d = tabPane.getPreferredSize();
			// don't allow more than one tabrun
			while (tabPane.getTabRunCount() > 1) {
				d.width += 20;
				tabPane.setSize(d);
				}
			tabPane.setPreferredSize(d);
			// Index 1 is the first roll tab, or the pending tab when there are no roll tabs.
			if (tabPane.getTabCount() > 1)
				tabPane.setSelectedIndex(1);
			tabPane.invalidate();
			tabPane.validate();
			tabPane.repaint();
			}
		else {
			// make sure we clear any filters
			removeDiceTabs(true);
			}
		}

	/**
	 * Builds one roll tab: a header strip holding hit-modifier toggles and the tab's own controls,
	 * above a scrolling column of RollPanels. The tab is added only if a control or a roll panel
	 * was added, and hit toggles alone do not count.
	 */
	private void createDiceTab(DiceExpression de) {
		RollPanel initPanel = null;
		String icon = de.getIcon();
		ImageIcon ii = null;
		// A bundled big icon is tried first, then a local image found under the content path.
		if (icon != null && icon.length() > 0) {
			ii = ImageCache.getBigIcon(icon);
			if (ii == null)
				ii = ImageCache.loadLocalImage(FileUtil.addContent(icon), 2);
			}
		JPanel tabp = new JPanel(new BorderLayout());
		tabp.setOpaque(false);
		// Read back by the tab menu's "Edit source table(s)" action to fetch this tab's tables.
		tabp.putClientProperty("TabName", de.getTitle());
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JPanel bp = new JPanel();
		bp.setOpaque(false);
		bp.setLayout(new BoxLayout(bp, BoxLayout.Y_AXIS));
		p.add(bp, BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(p);
		sp.setOpaque(false);
		sp.getVerticalScrollBar().setUnitIncrement(ScrollIncrement);
		sp.setPreferredSize(new Dimension(250, 150));
		sp.getViewport().setOpaque(false);
		tabp.add(sp, BorderLayout.CENTER);
		Object[] hit_list = null;
		JPanel tbp = null;
		boolean added = false;
		// if we have to-hit modifiers, create them at the top of the tab
		if (de.hasHitList()) {
			ArrayList<JToggleButton> toggleList = new ArrayList<JToggleButton>();
			Object[] o = de.getHitList();
			ButtonGroup g = new ButtonGroup();
			tbp = new JPanel(new SpringLayout());
			tbp.setOpaque(false);
			tabp.add(tbp, BorderLayout.NORTH);
			hit_list = new Object[o.length];
			for (int i = 0; i < o.length; i++) {
				Field f = (Field) o[i];
				JToggleButton tb;
				// The native segmented style is used only when the Mac flag, the version test and
				// Apple properties all hold; other cases get compact MyToggleButtons.
				if (Mapper.isMac && !(Mapper.javaVersion < 1.5013) && MyProps.hasAppleProps()) {
					if (f.name.endsWith(":"))
						tb = new JToggleButton(f.name.substring(0, f.name.length() - 1));
					else
						tb = new JToggleButton(f.name);
					toggleList.add(tb);
					}
				else {
					if (f.name.endsWith(":"))
						tb = new MyToggleButton(f.name.substring(0, f.name.length() - 1));
					else
						tb = new MyToggleButton(f.name);
					tb.setOpaque(false);
					tb.setMargin(new Insets(2, 2, 2, 2));
					tb.setMaximumSize(tb.getPreferredSize());
					}
				if (o.length > 1)
					tbp.add(tb);
				g.add(tb);
				hit_list[i] = new Object[] { tb, f };
				if (i == 0)
					tb.setSelected(true);
				}
			if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps()) {
				// One row, with one column per component in the strip.
				SpringUtilities.makeCompactGrid(tbp, 1, tbp.getComponentCount(), 3, 0, 0, 2); //for mac
				if (toggleList.size() == 1) {
					toggleList.get(0).setForeground(Color.white);
					toggleList.get(0).putClientProperty("JButton.buttonType", "segmentedTextured");
					toggleList.get(0).putClientProperty("JButton.segmentPosition", "only");
					toggleList.get(0).putClientProperty("JComponent.sizeVariant", "small");
					}
				else {
					for (JToggleButton jtb : toggleList) {
						jtb.setForeground(Color.white);
						jtb.putClientProperty("JButton.buttonType", "segmentedTextured");
						jtb.putClientProperty("JComponent.sizeVariant", "small");
						if (jtb == toggleList.get(0))
							jtb.putClientProperty("JButton.segmentPosition", "first");
						else if (jtb == toggleList.get(toggleList.size() - 1))
							jtb.putClientProperty("JButton.segmentPosition", "last");
						else jtb.putClientProperty("JButton.segmentPosition", "middle");
						}
					}
				}
			else  // this one for others
				SpringUtilities.makeCompactGrid(tbp, 1, tbp.getComponentCount(), 3, 0, 3, 2);
			}
		if (de.getButtonList() != null) {
			ArrayList<JToggleButton> toggleList = new ArrayList<JToggleButton>();
			// Each header entry sets added and lazily creates the strip; toggles are registered in
			// specList, buttons and combo items roll through the "Roll" command using their DiEx
			// property, and filters are registered in filterList.
			for (DiceExpression tde : de.getButtonList()) {
				int type = tde.getType();
				if (type == DiceExpression.T_Toggle) {
					// add in a toggle button
					added = true;
					if (tbp == null) {
						tbp = new JPanel(new SpringLayout());
						tbp.setOpaque(false);
						tabp.add(tbp, BorderLayout.NORTH);
						}
					// Title priority is the script title for this icon, then the static title,
					// then the plain title; it is wrapped in html so it may contain markup.
					String title = tde.getStaticTitleFromScript(pbi, 0);
					if (title == null) {
						title = tde.getStaticTitle();
						if (title == null)
							title = tde.getTitle();
						}

					JToggleButton tb;
					if (Mapper.isMac && !(Mapper.javaVersion < 1.5013) && MyProps.hasAppleProps()) {
						// Both branches build the same check box; the Mac branch only records it
						// for the segmented styling applied after the loop.
						tb = new KCheckBox("<html>" + title + "</html>");
						toggleList.add(tb);
						}
					else {
						tb = new KCheckBox("<html>" + title + "</html>");
						tb.setOpaque(false);
						}
					tb.setToolTipText(tde.getTooltip());
					tb.setFocusable(false);
					if (Mapper.isMac && !(Mapper.javaVersion < 1.5013) && MyProps.hasAppleProps())
						tb.setMargin(new Insets(0, 0, 0, 0));
					else
						tb.setMargin(new Insets(0, 0, 0, 2));

					tb.setIconTextGap(0);
					tbp.add(tb);
					specList.add(new Object[] { tabp, tb, tde });
					}
				else if (type == DiceExpression.T_Button) {
					// add in a choose-rolltype button
					added = true;
					if (tbp == null) {
						tbp = new JPanel(new SpringLayout());
						tbp.setOpaque(false);
						tabp.add(tbp, BorderLayout.NORTH);
						}
					String title = tde.getStaticTitleFromScript(pbi, 0);
					if (title == null) {
						title = tde.getStaticTitle();
						if (title == null)
							title = tde.getTitle();
						}

					JButton b = new MyButton("<html>" + title + "</html>");
					if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps()) {
						b.setForeground(Color.white);
						b.putClientProperty("JButton.buttonType", "segmentedTextured");
						b.putClientProperty("JButton.segmentPosition", "only");
						b.putClientProperty("JComponent.sizeVariant", "small");
						}
					b.setToolTipText(tde.getTooltip());
					b.setFocusable(false);
					b.setActionCommand("Roll");
					b.putClientProperty("DiEx", tde);
					b.addActionListener(this);
					b.setEnabled(tde.isAvailable());
					tbp.add(b);
					}
				else if (type == DiceExpression.T_Combo) {
					// add in a roll selection combo
					added = true;
					if (tbp == null) {
						tbp = new JPanel (new SpringLayout());
						tbp.setOpaque(false);
						tabp.add(tbp, BorderLayout.NORTH);
						}

					if (tde.getTitle() != null)
					  tbp.add(new JLabel(tde.getTitle())); // don't print html tags here!

					MyPopDownMenu pdm = new MyPopDownMenu();
					tbp.add(pdm);
					if (tde.getCombo().getFirstLabel() != null)
						pdm.setToolTipText(tde.getCombo().getFirstLabel());
					else
						pdm.setToolTipText("Select");
					for (DiceExpression ttde : tde.getCombo().getExprList()) {
						// Master-only expressions are left out of the menu for players.
						if (ttde.dmOnly() && !isMaster())
							continue;

						String title = ttde.getStaticTitleFromScript(pbi, 0);
						if (title == null) {
							title = ttde.getStaticTitle();
							if (title == null)
								title = ttde.getTitle();
							}
						// The inline span forces black text on the menu item whatever the theme
						// foreground is.
						JMenuItem mi = new JMenuItem("<html><span style=\"color: #000000;\">" + title + "</span></html>");
						mi.setActionCommand("Roll");
						mi.putClientProperty("DiEx", ttde);
						mi.addActionListener(this);
						pdm.add(mi);
						}
					}
				else if (type == DiceExpression.T_Filter) {
					// add a filter field for this tab's roll panels
					added = true;
					if (tbp == null) {
						tbp = new JPanel(new SpringLayout());
						tbp.setOpaque(false);
						tabp.add(tbp, BorderLayout.NORTH);
						}
					FilterField ff = tde.getFilter();
					ff.setOpaque(false);
					tbp.add(ff);
					FilterHolder fh = new FilterHolder();
					fh.tabPanel = tabp;
					fh.filter = ff;
					fh.parent = bp;
					// The panel listens for FilterFind and FilterAbort from the field;
					// FilterHolder.dispose removes both listeners.
					ff.addPropertyChangeListener("FilterFind", this);
					ff.addPropertyChangeListener("FilterAbort", this);
					filterList.add(fh);
					}
				else if (type == DiceExpression.T_SpellSetup) {
					// add in a spell setup button
					added = true;
					if (tbp == null) {
						tbp = new JPanel(new SpringLayout());
						tbp.setOpaque(false);
						tabp.add(tbp, BorderLayout.NORTH);
						}
					String title = tde.getStaticTitleFromScript(pbi, 0);
					if (title == null) {
						title = tde.getStaticTitle();
						if (title == null)
							title = tde.getTitle();
						}

					JButton b = new MyButton("<html>" + title + "</html>");
					if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps()) {
						b.setForeground(Color.white);
						b.putClientProperty("JButton.buttonType", "segmentedTextured");
						b.putClientProperty("JButton.segmentPosition", "only");
						b.putClientProperty("JComponent.sizeVariant", "small");
						}
					b.setFocusable(false);
					tbp.add(b);
					b.setActionCommand("SpellSetup");
					b.putClientProperty("DiEx", tde);
					b.addActionListener(this);
					}
				}

			// check for single or grouped last item and set corners to round if needed and colour text white
			if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps()) {
				if (toggleList.size() == 1) {
					JToggleButton tjb = toggleList.get(0);
					tjb.setForeground(Color.white);
					tjb.putClientProperty("JButton.buttonType", "segmentedTextured");
					tjb.putClientProperty("JButton.segmentPosition", "only");
					tjb.putClientProperty("JComponent.sizeVariant", "small");
					}
				else if (toggleList.size() > 1) {
					for (JToggleButton jtb : toggleList) {
						jtb.setForeground(Color.white);
						jtb.putClientProperty("JButton.buttonType", "segmentedTextured");
						jtb.putClientProperty("JComponent.sizeVariant", "small");
						jtb.putClientProperty("JButton.segmentPosition", "middle");
						}
					toggleList.get(0).putClientProperty("JButton.segmentPosition", "first");
					toggleList.get(toggleList.size() - 1).putClientProperty("JButton.segmentPosition", "last");
					}
				}
			if (tbp != null) {
				if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps())
					SpringUtilities.makeCompactGrid(tbp, 1, tbp.getComponentCount(), 3, 0, 0, 2);
				else
					SpringUtilities.makeCompactGrid(tbp, 1, tbp.getComponentCount(), 3, 0, 3, 2);
				}
			}
		// Each kept expression receives the tab's hit list and damage and reduce lists, so it can
		// roll on its own.
		if (de.getExpressionList() != null) {
			// pass all the hit modifiers into each expression, so that it's standalone wrt being able to apply them.
			// similarly for damage modifiers
			for (DiceExpression tde : de.getExpressionList()) {
				// Entries with no expression are skipped unless they are nested lists.
				if (tde.getType() != DiceExpression.T_ExprList && !tde.hasExpr())
					continue;
				// Stowed entries are skipped when hiding stowed. When hiding unavailable, an entry
				// stays if it is available or, for multi-roll entries, if any sub-expression is
				// available.
				if (!hideStowed() || !tde.isStowed()) {
					if (hideUnavailableRolls()) {
						boolean should_be_visible = tde.isAvailable();
						if (tde.getNumberOfRolls() > 1) {
							for (DiceExpression ttde : tde.getExpressionList()) {
								if (ttde.isAvailable()) {
									should_be_visible = true;
									break;
									}
								}
							}
						if (!should_be_visible)
							continue;
						}
					tde.setHitList(hit_list);
					tde.setDamageList(de.getDamageList());
					tde.setHitReduceList(de.getHitReduceList());
					tde.setDamageReduceList(de.getDamageReduceList());
					RollPanel trp = new RollPanel(this, tde);
					trp.addMouseListener(sortMouseListener);
					// Initiative, when the sheet asks for special handling, is held back from this
					// tab and put at the top of the first roll tab, without a strut.
					if (tde.isInit() && Mapper.csp.specialInitHandling()) {
						// if there is an initiative field in the character sheet, we want to add this as the very first entry, for
						// easy reference.
						initPanel = trp;
						}
					else {
						bp.add(trp);
						bp.add(Box.createVerticalStrut(2));
						added = true;
						}
					}
				}
			}
		if (added) {
			tabPane.addTab(de.useName() ? de.getTitle() : null, ii, tabp, de.getTooltip());
			rollPanelList.add(bp);
			}
		// If no roll tab has been added yet, the held initiative panel is dropped.
		if (initPanel != null && rollPanelList.size() > 0) {
			rollPanelList.get(0).add(initPanel, 0);
			}
		}

	/**
	 * Looks only at the component itself and its direct children: the setup and pending tabs are
	 * scroll panes themselves, while roll tabs hold theirs inside the BorderLayout tab panel.
	 */
	private JScrollPane findScrollPane(Container p) {
		if (p instanceof JScrollPane)
			return (JScrollPane) p;
		Component[] c = p.getComponents();
		if (c != null) {
			for (int i = 0; i < c.length; i++) {
				if (c[i] instanceof JScrollPane) {
					return (JScrollPane) c[i];
					}
				}
			}
		return null;
		}

	public void reload() {
		// Edited HP values make this rebuild the qdd instead of the tabs; no selected tab is
		// treated the same way.
		if (adjHPpane != null && (isMaster() || pbi.showCondition()) && adjHPpane.valuesChanged()) {
			pbi.recreateQDD();
			return;
			}
		int idx = tabPane.getSelectedIndex();
		if (idx == -1) {
			pbi.recreateQDD(); // force re-create on qdd as well
			return;
			} // erroneous, don't try to proceed
		JScrollPane sp = findScrollPane((Container) tabPane.getComponent(idx));
		int  scroll_pos = 0;
		if (sp != null)
			scroll_pos = sp.getVerticalScrollBar().getValue();
	
		// Full rebuild; the old tab index and scroll value are restored afterwards, and the
		// exception raised when fewer tabs now exist is ignored.
		removeDiceTabs(false);
		createDiceTabs();
		try {
			tabPane.setSelectedIndex(idx);
			sp = findScrollPane((Container) tabPane.getComponent(idx));
			if (sp != null)
			sp.getVerticalScrollBar().setValue(scroll_pos);
			}
		catch (Exception e) {}
		}

	public boolean addToRoll() {
		return (addToggle.isSelected());
		}

	public String getAddToRoll() {
		return addText.getText().trim();
		}

	public String getAddToAttack() {
		// The attack and target fields exist only when the sheet includes them; without them these
		// getters return an empty string and isTargetted returns false.
		return (atkText != null ? atkText.getText().trim() : "");
		}

	public boolean isTargetted() {
		if (targetToggle != null)
			return targetToggle.isSelected();
		return false;
		}

	public String getTargetText() {
		return (targetText != null ? targetText.getText().trim() : "");
		}

	public JPanel getSelectedTab() {
		return (JPanel) tabPane.getSelectedComponent();
		}
	public ArrayList getModPoolList() {
		return modPoolList;
		}
	public ArrayList<Object[]> getSpecialList() {
		return specList;
		}

	/**
	 * Sends a special message that always goes to the master and goes to players only when
	 * broadcast is true.
	 */
	public static void chatMsg(BaseIcon bi, Color c, String dmMsg, String cMsg, String fcMsg, boolean broadcast) {
		ChatMsg msg = new ChatMsg();
		msg.setIcon(bi);
		msg.setSpecial(true);
		msg.setColor(c);
		msg.setMasterMsg(dmMsg);
		msg.setPlayerMsg(cMsg);
		msg.setToMaster(true);
		msg.setToPlayers(broadcast);
		msg.send();
		}
	
	/**
	 * The timer is created once; showing the panel stops it and hiding restarts it. Example:
	 * hidden and not shown again within 60 s, the icon's qdd is removed, unless the round panel
	 * lists the icon as active.
	 */
	private void resetDisposeTimer() {
		if (disposeTimer == null) {
			disposeTimer = new Timer(60000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!isVisible() && pbi != null && (Mapper.roundPanel == null || Mapper.roundPanel.getIconInit(pbi) == null || !Mapper.roundPanel.getIconInit(pbi).isActive()))
						pbi.removeQDD();
					}
				});
			disposeTimer.setRepeats(false);
			}
		if (isVisible())
			disposeTimer.stop();
		else
			disposeTimer.restart();
		}

	@Override
	public void setVisible(final boolean b) {
		if (b == isVisible())
			return;
		Runnable r = new Runnable() {
			public void run() {
				if (DEBUG_PLACEMENT)
					DEBUG_setVisible(b);
				else
					ORIG_setVisible(b);
				}
			};
		Util.runOnDispatchThread(r);
		}
	
	public boolean hiddenByMouse() {
		return hiddenByMouse;
		}
	
	public void setVisibleImmediate(boolean b, boolean hiddenByMouse) {
		// Plain show or hide with no animation and no placement; hiddenByMouse is true only for a
		// hide with the flag set, and nothing happens during an icon drag.
		if (!hiddenByIconDrag) {
			this.hiddenByMouse = !b && hiddenByMouse;
			super.setVisible(b);
			resetDisposeTimer();
			}
		}
	
	public static Rectangle getFrameBounds() {
		if (dummyFrame != null)
			return dummyFrame.getBounds();
		return null;
		}
	
	/**
	 * Debug placement: docked panels go on the frame's POPUP_LAYER in frame coordinates; undocked
	 * panels go in the shared frame.
	 */
	private void DEBUG_setVisible(boolean b) {
		md = Mapper.getCurrentMap();
		if (Mapper.config.dicePanelDocked()) {
			if (b) {
				if (dummyFrame != null) {
					removeOther();
					dummyFrame.setVisible(false);
					}
				Mapper.getFrame().getLayeredPane().add(this, JLayeredPane.POPUP_LAYER);
				Rectangle r = null;
				Dimension s = getSize();
				if ( md != null)
					r = md.getViewRect();
				// Size comes from config, else the current size, else the preferred size when the
				// panel has never been laid out; it is then capped to the map view.
				if (Mapper.config.getDDsize() != null) {
					s = Mapper.config.getDDsize();
					}
				else {
					if (s.height == 0)
						s = getPreferredSize();
					}
				if ( r != null && r.height > 0) {
					s.width = Math.min(r.width, s.width);
					s.height = Math.min(r.height, s.height);
					}
				Point loc = Mapper.config.getDDlocation();
				// Without a usable stored location, the panel is centred on the pointer in frame
				// coordinates and kept on the frame. Example: pointer at (100, 80), panel 300×200
				// gives x = max(0, -50) = 0 and y = max(0, -20) = 0.
				if (loc == null || loc.x < 0 || loc.y < 0 ) {
					// not integrated with the map, advisable that we don't place this off screen.  Just place it beneath the cursor, or as close as possible to that.
					Point mloc = MouseInfo.getPointerInfo().getLocation();
					mloc.x -= Mapper.getFrame().getX();
					mloc.y -= Mapper.getFrame().getY();
					int x = Math.max(0, mloc.x - s.width / 2);
					int y = Math.max(0, mloc.y - s.height / 2);
					if (x + s.width > Mapper.getFrame().getWidth())
						x = Mapper.getFrame().getWidth() - s.width;
					if (y + s.height > Mapper.getFrame().getHeight())
						y = Mapper.getFrame().getHeight() - s.height;
					setBounds(x, y, s.width, s.height);
					}
				else setBounds(loc.x, loc.y, s.width, s.height);
				Mapper.getInstance().addPropertyChangeListener("MapItems", propListener);
				Mapper.getInstance().addPropertyChangeListener("IconDragStart", propListener);
				Mapper.getInstance().addPropertyChangeListener("IconDragEnd", propListener);
				super.setVisible(b);
				invalidate();
				validate();
				repaint();
				}
			else if (dummyFrame != null) {
				removeOther();
				dummyFrame.setVisible(false);
				super.setVisible(b);
				}
			else {
				Mapper.getInstance().removePropertyChangeListener("MapItems", propListener);
				Mapper.getInstance().removePropertyChangeListener("IconDragStart", propListener);
				Mapper.getInstance().removePropertyChangeListener("IconDragEnd", propListener);
				md = null;
				// Starts a fade before the panel is hidden and taken off the layered pane.
				new FadingLabelGlobal(this, false, null).start();
				super.setVisible(b);
				Mapper.getFrame().getLayeredPane().remove(this);
				}
			}
		else { // not docked: show in a separate frame
			super.setVisible(b);
			md = null;
			if (b) {
				if (dummyFrame == null) {
					dummyFrame = new MyFrame("Dice expressions for " + pbi.currentName());
					dummyFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
					dummyFrame.add(this, BorderLayout.CENTER);
					dummyFrame.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent evt) {
							Mapper.removeMenuBar(dummyFrame.getJMenuBar());
							pbi.showQDD(false);
							if (pbi.isSelected()) 
								pbi.requestFocus();
							}
						}
						);
					
					// if no dicebounds have been stored, centre on screen
					if (Mapper.config.getDiceBounds() == null) {
						Rectangle screenSize = Mapper.getFrame().getBounds();
						Dimension frameSize = dummyFrame.getSize();
						if (frameSize.height > screenSize.height) {
							frameSize.height = screenSize.height;
							}
						if (frameSize.width > screenSize.width) {
							frameSize.width = screenSize.width;
							}
						dummyFrame.setLocation(screenSize.x + (screenSize.width - frameSize.width) / 2, screenSize.y + (screenSize.height - frameSize.height) / 2);
						}
					}
				else {
					dummyFrame.setTitle("Dice expressions for " + pbi.currentName());
					removeOther();
					dummyFrame.add(this, BorderLayout.CENTER);
					}
				dummyFrame.pack();
				if (Mapper.config.getDiceBounds() != null) {
					dummyFrame.setBounds(Mapper.config.getDiceBounds());
					}
					
				// Records which icon the frame now shows, so the IconNode and IconChange handler
				// renames only its own frame.
				dummyFrame.putClientProperty("pbi", pbi);
				Mapper.setMenuBar(dummyFrame, false);
				Focuser.focus(tabPane);
				dummyFrame.setVisible(true);
				}
			else if (dummyFrame != null) {
				removeOther();
				Mapper.removeMenuBar(dummyFrame.getJMenuBar()); // might have been set with the master frame as well
				dummyFrame.setVisible(false);
				Mapper.config.setDiceBounds(getFrameBounds());
				}
			}
		resetDisposeTimer();
		}

	/**
	 * Normal placement: a docked panel is added to the current map and revealed through a QddImage
	 * animation; undocked it uses the shared frame.
	 */
	private void ORIG_setVisible(boolean b) {
		MapDisplay map = Mapper.getCurrentMap();
		// The map has gone away while the panel was on it: detach the scroll listener and the
		// component, ignoring a null inside the map.
		if (map == null && md != null) {
		// no map - here the invocation of setVisible(false) will try to remove a scrollchangelistener that has previously been attached to a map
		try {
			md.removeScrollChangeListener(this);
			md.remove(this);
			}
		catch (NullPointerException npe) {}
		}

		if (map != null && Mapper.config.dicePanelDocked()) {
			if (b) {
				// Docking disposes the shared frame and drops it, so the next undocked show
				// creates a new one.
				if (dummyFrame != null) {
					removeOther();
					dummyFrame.setVisible(false);
					dummyFrame.dispose();
					dummyFrame = null;
					}
				// Index 0 puts the panel on top of the map's other children.
				map.add(this, 0);
				md = map;
				Rectangle r = md.getViewRect();
				Dimension s = getSize();
				if (Mapper.config.getDDsize() != null)
					s = Mapper.config.getDDsize();
				else if (s.height == 0)
					s = getPreferredSize();
				if ( r != null && r.height > 0) {
					s.width = Math.min(r.width, s.width);
					s.height = Math.min(r.height, s.height);
					}
				Point loc = Mapper.config.getDDlocation();
				if (loc == null) {
					int loff = (r.width - s.width) / 2;
					setBounds(r.x + loff, r.y + r.height, s.width, s.height);
					}
				else {
					if (r.x + loc.x < r.x) {
						loc.x = 0;
						}
					else if (r.x + loc.x + s.width> (r.x + r.width)) {
						loc.x = (r.x + r.width) - s.width - r.x;
						}
					if (r.y + loc.y < r.y) {
						loc.y = 0;
						}
					else if (r.y + loc.y + s.height > (r.y + r.height)) {
						loc.y = (r.y + r.height) - s.height - r.y;
						}
					setBounds(r.x + loc.x, r.y + r.height, s.width, s.height);
					}
				// The panel is shown and laid out only so that createImageFromComponent can
				// capture it, and is then taken off the map; the animation's end callback
				// registers the dock listeners and mouse handlers, shows the panel and enables
				// input again.
				super.setVisible(b);
				invalidate();
				validate();
				repaint();
				BufferedImage img = FadingLabel.createImageFromComponent(this, false);
				map.remove(this);
				new QddImage(this, img, b).start(new TimingTarget() {
				public void begin() { }
				public void timingEvent(float f) { }
				public void end() {
					Mapper.getInstance().addPropertyChangeListener("MapItems", propListener);
					Mapper.getInstance().addPropertyChangeListener("IconDragStart", propListener);
					Mapper.getInstance().addPropertyChangeListener("IconDragEnd", propListener);
					addMouseListener(DiceDialog.this);
					addMouseMotionListener(DiceDialog.this);
					DiceDialog.super.setVisible(true);
					Mapper.getInstance().enableInput();
					}
				public void repeat() { }
				});
				}
			else if (dummyFrame != null) {
				removeOther();
				dummyFrame.setVisible(false);
				super.setVisible(b);
				}
			else {
				// When hiding, listeners go first so no drag or MapItems event acts on a panel
				// that is fading out; the snapshot is taken while the panel is still visible.
				Mapper.getInstance().removePropertyChangeListener("MapItems", propListener);
				Mapper.getInstance().removePropertyChangeListener("IconDragStart", propListener);
				Mapper.getInstance().removePropertyChangeListener("IconDragEnd", propListener);
				removeMouseListener(this);
				removeMouseMotionListener(this);
				QddImage qdi = new QddImage(this, FadingLabel.createImageFromComponent(this, false), b);
				qdi.start(new TimingTarget() {
				public void begin() { 
					// Hiding in begin makes isVisible false before any later check of the panel's
					// state, and end detaches it from the map.
					DiceDialog.super.setVisible(false); // make sure this has happened before the next qdd dialog is polled
					}
				public void timingEvent(float f) { }
				public void end() {
					if (md != null) {
						try {
							md.removeScrollChangeListener(DiceDialog.this);
							md.remove(DiceDialog.this);
							}
						catch (NullPointerException e) {}
						}
					}
				public void repeat() { }
				});
				}
			}
		else {
			super.setVisible(b);
			md = null;
			if (b) {
				if (dummyFrame == null) {
					dummyFrame = new MyFrame("Dice expressions for " + pbi.currentName());
					dummyFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
					dummyFrame.add(this, BorderLayout.CENTER);
					dummyFrame.addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent evt) {
							Mapper.removeMenuBar(dummyFrame.getJMenuBar());
							// Closing the frame hides the qdd of the current dialog's icon and not
							// a fixed one, since the shared frame may have been reused for another
							// icon.
							DiceDialog dd = getCurrentDialog();
							if (dd != null) {
								BaseIcon tbi = dd.getIcon();
								if (tbi != null) {
									tbi.showQDD(false);
									if (tbi.isSelected()) 
										tbi.requestFocus();
									}
								}
							}
						}
						);
					
					// if no dicebounds have been stored, centre on screen
					if (Mapper.config.getDiceBounds() == null) {
						Rectangle screenSize = Mapper.getFrame().getBounds();
						Dimension frameSize = dummyFrame.getSize();
						if (frameSize.height > screenSize.height) {
							frameSize.height = screenSize.height;
							}
						if (frameSize.width > screenSize.width) {
							frameSize.width = screenSize.width;
							}
						dummyFrame.setLocation(screenSize.x + (screenSize.width - frameSize.width) / 2, screenSize.y + (screenSize.height - frameSize.height) / 2);
						}
					}
				else {
					dummyFrame.setTitle("Dice expressions for " + pbi.currentName());
					removeOther();
					dummyFrame.add(this, BorderLayout.CENTER);
					}
				dummyFrame.pack();
				if (Mapper.config.getDiceBounds() != null) {
					dummyFrame.setBounds(Mapper.config.getDiceBounds());
					}
					
				dummyFrame.putClientProperty("pbi", pbi);
				Mapper.setMenuBar(dummyFrame, false);
				Focuser.focus(tabPane);
				dummyFrame.setVisible(true);
				}
			else if (dummyFrame != null) {
				removeOther();
				Mapper.removeMenuBar(dummyFrame.getJMenuBar()); // might have been set with the master frame as well
				// Bounds are saved before the frame is hidden.
				Mapper.config.setDiceBounds(getFrameBounds());
				dummyFrame.setVisible(false);
				}
			}
		resetDisposeTimer();
		}

	public void doshow(boolean b) {
		// Plain visibility change, with none of the placement, listener or dispose-timer handling.
		super.setVisible(b);
		}

	// rounded panel background
	protected void paintComponent(java.awt.Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		AlphaComposite saveAC = null;
		Dimension d = getSize();
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0,  0,  d.getWidth() - 1, d.getHeight() - 1, 10, 10);
		if (!isOpaque()) {
			saveAC =(AlphaComposite) g2.getComposite();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.0f, saveAC.getAlpha() - 0.5f)));
			}
		
		if (Boolean.getBoolean("raltaRen.newRenderMode"))
			g2.setPaint(ImageCache.getThemeColour("DicePanelBackground", Color.black));
		else
			g2.setPaint(Color.white);
		g2.fill(rr);
		if (saveAC != null)
			g2.setComposite(saveAC);
		g2.setPaint(Color.yellow);
		g2.draw(rr);
		}

	/**
	 * While its toggle is on, expressions passed to addCombineExpression are collected, up to the
	 * maximum given to the constructor, and Roll! rolls them merged as one. Turning the toggle
	 * off, or rolling, resets it.
	 */
	class CombinedRollsPane extends JPanel {
		private DiceDialog parent = null;
		private DiceExpression exprs[] = null;
		private JToggleButton combineTB = null;
		private JTextField combineText = null;
		private JButton rollButton = null;
		private int idx = 0;

		@Override
		protected void finalize() throws Throwable {
			exprs = null;
			combineTB = null;
			combineText = null;
			rollButton = null;
			}

		public CombinedRollsPane(DiceDialog tdd, int max) {
			parent = tdd;
			exprs = new DiceExpression[max];
			setLayout(new FlowLayout(FlowLayout.LEFT));
			if (Boolean.getBoolean("raltaRen.newRenderMode"))
				setOpaque(false);
			combineTB = new MyToggleButton("Combine rolls:");
			combineTB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!combineTB.isSelected())
						reset();
					}
				});
			add(combineTB);
			combineText = new JTextField(10);
			combineText.setEditable(false);
			add(combineText);
			rollButton = new MyButton("Roll!");
			rollButton.setFocusable(false);
			rollButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Shift keeps the panel open and sets ignore-suppress on the first collected
					// expression; otherwise the close-after-roll setting may hide the qdd first.
					boolean shifted = ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
					if (!shifted && Mapper.config.closeAfterRoll())
						parent.pbi.showQDD(false);
					exprs[0].setIgnoreSuppress(shifted);
					RollDice rd = new RollDice(DiceExpression.mergeExprs(exprs), parent.pbi);
					rd.setDiceDialog(parent);
					rd.rollDice(true);
					reset();
					}
				});
			rollButton.setEnabled(false);
			add(rollButton);
			}

		private void reset() {
			combineTB.setSelected(false);
			combineText.setText(null);
			rollButton.setEnabled(false);
			idx = 0;
			for (int i = 0; i < exprs.length; i++)
				exprs[i] = null;
			}
		public boolean combined() {
			return combineTB.isSelected();
			}
		public void addExpression(DiceExpression de) {
			// Further expressions are ignored once full; the first one enables Roll!. Example:
			// adding A then B gives idx 2 and the text "A+B".
			if (idx >= exprs.length)
				return;
			exprs[idx] = de;
			if (idx == 0)
				rollButton.setEnabled(true);
			if (idx + 1 <= exprs.length)
				idx++;
			String s = new String();
			for (int i = 0; i < idx; i++) {
				s = s + exprs[i].getRawTitle();
				if (i < idx - 1)
					s = s + "+";
				}
			combineText.setText(s);
			}
		}
		/**
		 * Links a filter field to its tab panel and to the column of RollPanels it shows or hides.
		 */
		class FilterHolder {
			JPanel tabPanel;
			JPanel parent;
			FilterField filter;
			public void dispose() {
				filter.removePropertyChangeListener("FilterFind", DiceDialog.this);
				filter.removePropertyChangeListener("FilterAbort", DiceDialog.this);
				tabPanel = null;
				parent = null;
				filter = null;
				}
			}

	/**
	 * FakeRoll syncs the fake check, FilterAbort handles Escape in a filter, and FilterFind
	 * filters roll panels; NoBroadcast, the other event registered here, falls to the last branch.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("FakeRoll".equals(evt.getPropertyName())) {
			fakeCB.setSelected(Mapper.fakeRoll());
			}
		else if ("FilterAbort".equals(evt.getPropertyName())) {
			if (!pbi.showQDD(false)) {
				// only destroy this if the qdd is not showing - if it's showing, we killed the filter by hitting esc when the qdd had focus
				super.setVisible(false);
				dispose();
				}
			}
		else if ("FilterFind".equals(evt.getPropertyName())) {
			FilterHolder f = null;
			for (FilterHolder fh : filterList) {
				if (fh.filter == evt.getSource()) {
					f = fh;
					break;
					}
				}
			if (f == null)
				return;
			// Matching is a case-insensitive substring test on the panel title: "SWO" shows "Long
			// Sword" and hides "Axe"; an empty string shows every panel.
			String fs= ((String) evt.getNewValue()).toLowerCase();
			for (Component c : f.parent.getComponents()) {
				if (c instanceof RollPanel) {
					RollPanel trp = (RollPanel) c;
					if (fs != null && fs.length() > 0)
						trp.setVisible(trp.getTitle().toLowerCase().indexOf(fs) != -1);
					else
						trp.setVisible(true);
					}
				}
			f.parent.invalidate();
			f.parent.validate();
			}
		else {
			broadcastCB.setEnabled(!Mapper.noBroadcast);
			if (Mapper.noBroadcast)
				broadcastCB.setToolTipText(BroadcastGlobalOff);
			else if (broadcastCB.isSelected())
				broadcastCB.setToolTipText(BroadcastOn);
			else
				broadcastCB.setToolTipText(BroadcastOff);
			}
		}

	public void actionPerformed(ActionEvent e) {
		// Events arriving after dispose find pbi null and simply hide the panel again.
		if (pbi == null) {
			super.setVisible(false);
			dispose();
			return;
			}
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if (src instanceof Timer) {
			// clear keybuffer
			keyTimer = null;
			keyBuf = null;
			}
		else if ("Roll".equals(cmd)) {
			DiceExpression tde = (DiceExpression) ((JComponent) src).getClientProperty("DiEx");
			if (tde != null) {
            	// Shift-click sets ignore-suppress on the expression for this roll.
            	tde.setIgnoreSuppress((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
                RollDice rd = new RollDice(tde, pbi);
                rd.setDiceDialog(this);
            	rd.rollDice(true);
				}
			}
        else if ("ShowCS".equals(cmd)) {
        	if (showCsCB.isSelected())
				pbi.addSheetPanel();
			else
				pbi.removeCharSheet();
            }
		else if ("HideUnavailable".equals(cmd)) {
			pbi.setHideRolls(hideUnavailableCB.isSelected());
			reload();
			}
		else if ("HideStowed".equals(cmd)) {
			pbi.setHideStowed(hideStowedCB.isSelected());
			reload();
			}
		else if ("Close".equals(cmd)) {
			((JButton) e.getSource()).setEnabled(false);
			if (!pbi.showQDD(false)) {
				// qdd not showing so we assume player/master show dialog showing
				super.setVisible(false);
				dispose();
				return;
				}
			((JButton) e.getSource()).setEnabled(true);
			if (pbi.isSelected()) 
				pbi.requestFocus();
			}
		else if ("Target".equals(cmd)) {
			setTargetToggle(targetToggle.isSelected());
			}
		else if ("TargetText".equals(cmd)) {
			String ats = targetText.getText();
			if (ats != null && ats.length() != 0)
				setTargetToggle(true);
			else
				setTargetToggle(false);
			}
		else if ("Add".equals(cmd)) {
			setAddToggle(addToggle.isSelected());
			}
		else if ("AddText".equals(cmd)) {
			String ats = addText.getText();
			if (ats != null && ats.length() != 0)
				setAddToggle(true);
			else
				setAddToggle(false);
			}
		else if ("Broadcast".equals(cmd)) {
			pbi.setBroadcast(broadcastCB.isSelected());
			if (pbi.getBroadcast())
				broadcastCB.setToolTipText(BroadcastOn);
			else
				broadcastCB.setToolTipText(BroadcastOff);
			}
		else if ("Fake".equals(cmd)) {
			Mapper.setFakeRoll(fakeCB.isSelected());
			}
		else if ("ApplyPending".equals(cmd)) {
			int[] dmg = applyDamagePanel.getDamage();
			// The pending damage is sent as applied; the master also pushes an undo entry and
			// changes the icon's HP locally before the tab is removed.
			SendMsg.clearPending(pbi, true, dmg, applyDamagePanel.reduceAmount());
			if (isMaster()) {
				Mapper.undo.push(Undo.UT_IconAdjustHP, new Object[] {pbi});
				pbi.adjustCurHP(null, dmg, applyDamagePanel.reduceAmount());
				}
			removePendingTab();
			}
		else if ("DiscardPending".equals(cmd)) {
			// Discarding sends a not-applied clear with zero damage.
			SendMsg.clearPending(pbi, false, new int[] {0}, null);
			removePendingTab();
			}
		else if ("SpellSetup".equals(cmd)) {
			DiceExpression tde = (DiceExpression) ((JComponent) src).getClientProperty("DiEx");
			if (tde != null) {
				// The sheet is locked only while spells are set up. An unchanged sheet stops here;
				// otherwise the sheet is sent, a player's change is announced to the master, and
				// the dice list is rebuilt. Lock failure names the current locker.
				if (pbi.lockCharacterSheet()) {
					Mapper.csp.setupSpells(Mapper.getFrame(), pbi.charSheetData(), tde.getSpellSetup());
					pbi.unlockCharacterSheet();
					if (!Mapper.csp.isModified(pbi.charSheetData()))
						return;
					SendMsg.charSheet(null,  pbi);
					if (isPlayer()) {
						ChatMsg msg = new ChatMsg();
						msg.setIcon(pbi);
						msg.setSpecial(true);
						msg.setMasterMsg("Spells were set up for " + pbi.currentName());
						msg.send();
						}
					pbi.rebuildDiceList();
					}
				else
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not lock character sheet for spell setup:\n" + pbi.getCharacterSheetLocker());
				}
			}
		}

	public void mouseClicked(MouseEvent e) { }

	public void mouseEntered(MouseEvent e) { }

	/**
	 * The cursor is left alone during a resize so it does not flicker back while the edge is being
	 * dragged.
	 */
	public void mouseExited(MouseEvent e) {
		if (!sizing)
			setCursor(Cursor.getDefaultCursor());
		}

	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e) && Mapper.config.dicePanelDocked()) {
			dragMouseX = e.getX();
			dragMouseY = e.getY();
			// An 8 px band on the right and bottom edges resizes and the rest drags. Example:
			// width 300 and a press at x 295 gives 295 > 292, so sizeRight.
			if (dragMouseX <= getWidth() - 8 && dragMouseY <= getHeight() - 8) {
				sizing = false;
				dragging = true;
				}
			else {
				sizing = true;
				dragging = false;
				sizeRight = dragMouseX > (getWidth() - 8);
				sizeBottom = dragMouseY > (getHeight() - 8);
				}
			}
		}

	public void mouseReleased(MouseEvent e) {
		sizing = dragging = false;
		// A left release stores the location relative to the map view (or the frame in debug
		// mode); a right release only marks the stored location for deletion.
		if (SwingUtilities.isLeftMouseButton(e) && Mapper.config.dicePanelDocked()) {
			// set this point based on the map, not the frame
			if (DEBUG_PLACEMENT) {
				// this is relative to the frame
				Mapper.config.setDDlocation(getLocation());
				}
			else {
				if (md == null)
					return;
				Point p = getLocation();
				Rectangle r = md.getViewRect();
				p.x -= r.x;
				p.y -= r.y;
				Mapper.config.setDDlocation(p);
				}
			}
		else if (SwingUtilities.isRightMouseButton(e) && Mapper.config.dicePanelDocked()) {
			location_pending_delete = true;
			}
		}

	public void mouseDragged(MouseEvent e) {
		if (!Mapper.config.dicePanelDocked())
			return;
		Rectangle r;
		Point p = getLocation();
		if (dragging) {
			if (DEBUG_PLACEMENT) // bounded by the entire frame
				r = new Rectangle(0, 0, Mapper.getFrame().getWidth(), Mapper.getFrame().getHeight());
			else {
				try {
					r = md.getViewRect();
					}
				catch (NullPointerException npe) {
					return;
					}
				}
			// The press point stays fixed in panel coordinates as the panel moves, so the mouse's
			// offset from it is the drag distance; the new position is clamped inside the view or
			// the frame.
			p.x = p.x + e.getX() - dragMouseX;
			p.y = p.y + e.getY() - dragMouseY;
			if (p.x < r.x) {
				p.x = r.x;
				}
			else if (p.x + getWidth() > r.x + r.width) {
				p.x = r.x + r.width - getWidth();
				}
			if (p.y < r.y) {
				p.y = r.y;
				}
			else if (p.y + getHeight() > r.y + r.height) {
				p.y = r.y + r.height - getHeight();
				}
			setLocation(p);			
			}
		else if (sizing) {
			Dimension s = getSize();
			int deltaX = e.getX() - dragMouseX;
			int deltaY = e.getY() - dragMouseY;
			if (sizeRight) {
				s.width += deltaX;
				}
			if (sizeBottom) {
				s.height += deltaY;
				}
			// Size never drops below 50×50 and is saved to config each step; the reference point
			// moves to the mouse because resizing does not move the origin.
			s.width = Math.max(s.width, 50);
			s.height = Math.max(s.height, 50);
			setSize(s);
			Mapper.config.setDDsize(s);
			dragMouseX = e.getX();
			dragMouseY = e.getY();
			invalidate();
			validate();
			}
		}

	public void mouseMoved(MouseEvent e) {
		Point p = e.getPoint();
		// The resize cursor is chosen from the same 8 px edge bands that mousePressed uses.
		if (p.x > getWidth() - 8 || p.y > getHeight() - 8) {
			boolean east, south;
			east = p.x > getWidth() - 8;
			south = p.y > getHeight() - 8;
			if (south && east) {
				setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
				}
			else if (south) {
				setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				}
			else { 
				setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				}
			}
		else {
			if (!sizing) {
				setCursor(Cursor.getDefaultCursor());
				}
			}
		}

	}
