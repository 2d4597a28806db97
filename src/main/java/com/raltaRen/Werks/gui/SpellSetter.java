/*
 * Lets the user spend a per-level point budget memorizing spells, in a dialog built over two
 * tables read through CSParser. The constructor copies the level table into spellLevels and the
 * spell table, sorted by its first column, into spells_saved. It then builds one SpellPanel per
 * spell, grouped by level, and works out each level's available points in curs. Selecting a level
 * row fills the lower pane with that level's panels, whose plus and minus buttons change curs
 * through adjustCur and refresh button states through setButtons. Only OK makes showDialog write
 * both tables back, and callers should check hasWork first, since with no level rows spellLevels
 * is never built.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.SpellSetup;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class SpellSetter extends MyDialog {
	private Frame               parent;
	private CSParser            csp;
	private CharSheetDataList   dl;
	private SpellSetup          ss;

	private JTable              level_table = null;
	/**
	 * Copies of the level table rows; the cur column is rewritten as the available count and then
	 * edited through the table model.
	 */
	private Object[]            spellLevels;
	/**
	 * Per level, non-null only when some spell of that level has a null or "--" memorized cell;
	 * such levels take their stored cur value as is instead of deriving it.
	 */
	private Object[]            spellLevelsMem;
	/**
	 * One ArrayList of SpellPanel per level row, in the same order as spellLevels.
	 */
	private Object[]            spells;
	/**
	 * Sorted copies of the spell rows; each SpellPanel holds one of these arrays and overwrites
	 * its memorized cell on accept, so the later setTable sees the new counts.
	 */
	private Object[]            spells_saved;

	private JPanel              spellPanel;
	private JScrollPane         spellSP;
	/**
	 * Selected level row, or -1 when none; SpellPanel.set and adjustCur index curs with it.
	 */
	private int                 idx = -1;
	/**
	 * Available points per level, e.g. max 10 with two spells memorized 2 and 3 times gives 10 - 5
	 * = 5.
	 */
	private int[]               curs;
	/**
	 * Parsed max column per level, 0 when the text does not parse.
	 */
	private int[]               maxs;

	private boolean             accepted = false;
	private boolean             has_work = false;

	/**
	 * Background for every second SpellPanel within a level, picked by the do_back flag that
	 * alternates as panels are built.
	 */
	protected static final Color	bc = ImageCache.getThemeColour("SpellSetupColor", 60, 60, 60);

	@Override protected void finalize() throws Throwable {
		parent = null;
		csp = null;
		dl = null;
		ss = null;
		spellPanel = null;
		spellSP = null;
		level_table = null;
		spellLevels = null;
		spellLevelsMem = null;
		spells = null;
		curs = null;
		maxs = null;
	}

	public SpellSetter(Frame parent, CSParser csp, CharSheetDataList dl, SpellSetup ss) {
		super(parent, true);
		this.parent = parent;
		this.csp = csp;
		this.dl = dl;
		this.ss = ss;
		initComponents();
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents() {
		setTitle(ss.label);
		addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent evt) {
				closeDialog();
			}
		});

		// With no level rows nothing else is built, and hasWork reports false.
		Object[] o = csp.getTableData(dl, ss.spell_level_table);
		has_work = (o != null && o.length > 0);
		if (!has_work) return;

		spellLevels = new Object[o.length];
		spellLevelsMem = new Object[o.length];
		// Rows and String cells are copied into new objects, so edits are made on new arrays
		// rather than on those returned by getTableData until setTable writes them back.
		for (int i=0; i < o.length; i++) {
			Object[] oo = (Object[])o[i];
			Object[] noo = new Object[oo.length];
			for (int j=0; j < oo.length; j++) {
				if (oo[j] != null) {
					if (oo[j] instanceof String)
						noo[j] = new String((String)oo[j]);
					else
						noo[j] = oo[j];
				}
			}
			spellLevels[i] = noo;
		}

		o = csp.getTableData(dl, ss.spell_src_table);
		// Sorts spell rows by their first cell as text; a null row or null first cell counts as
		// the empty string and so sorts first. Panels of each level appear in this order.
		Arrays.sort(o, new Comparator() {
			@Override public int compare(Object o1, Object o2) {
				String s1;
				if (o1 == null || ((Object[])o1)[0] == null)
					s1 = "";
				else
					s1 = ((Object[])o1)[0].toString();
				String s2;
				if (o2 == null || ((Object[])o2)[0] == null)
					s2 = "";
				else
					s2 = ((Object[])o2)[0].toString();
				return s1.compareTo(s2);
			}
		});
		spells_saved = new Object[o.length];
		for (int i=0; i < o.length; i++) {
			Object[] oo = (Object[])o[i];
			Object[] noo = new Object[oo.length];
			for (int j=0; j < oo.length; j++) {
				if (oo[j] != null) {
					if (oo[j] instanceof String)
						noo[j] = new String((String)oo[j]);
					else
						noo[j] = oo[j];
				}
			}
			spells_saved[i] = noo;
		}

		spells = new Object[spellLevels.length];
		curs = new int[spellLevels.length];
		maxs = new int[spellLevels.length];
		// For each level, spells whose level cell matches the level name, ignoring case, are
		// collected.
		for (int i=0; i < spellLevels.length; i++) {
			String sl = (String)((Object[])spellLevels[i])[ss.spell_level_name];
			String sm = (String)((Object[])spellLevels[i])[ss.spell_level_max];
			String sc = (String)((Object[])spellLevels[i])[ss.spell_level_cur];

			ArrayList al = new ArrayList();
			boolean do_back = false;
			int cur = 0;
			try {
				maxs[i] = KInteger.parseInt(sm);
			} catch (NumberFormatException e) {
				maxs[i] = 0;
			}
			boolean memed = false;
			for (int j=0; j < o.length; j++) {
				String smem = (String)((Object[])spells_saved[j])[ss.spell_src_mem];
				String slevel = (String)((Object[])spells_saved[j])[ss.spell_src_level];
				if (slevel!=null && slevel.equalsIgnoreCase(sl)) {
					// A null or "--" memorized cell marks the level and gets no panel of its own.
					if (smem == null || smem.equals("--")) {
						if (spellLevelsMem[i] == null)
							spellLevelsMem[i] = Integer.valueOf(1);
						memed = true;
					} else {
						// Other matching spells get a panel, with alternating backgrounds, and
						// their memorized counts are summed; counts that do not parse are skipped.
						al.add(new SpellPanel((Object[])spells_saved[j], do_back));
						do_back = !do_back;
						try {
							int mem = KInteger.parseInt(smem);
							cur += mem;
						} catch (NumberFormatException e) {
						}
					}
				}
			}
			spells[i] = al;
			// Marked levels keep their cur column (0 if it does not parse); others derive it as
			// max minus the summed counts.
			if (memed) {
				try {
					curs[i] = KInteger.parseInt(sc);
				} catch (NumberFormatException e) {
				}
			} else
				curs[i] = maxs[i] - cur;
			((Object[])spellLevels[i])[ss.spell_level_cur] = Integer.toString(curs[i]);
		}

		// idx is still -1 here, so every panel of every level gets its enable state before any row
		// is selected.
		setButtons();

		// Only columns 0 to 2 exist. Each is named only if it is the level name, max or cur index,
		// and cur is shown as "Available". Only cur accepts setValueAt, which adjustCur uses to
		// refresh the shown count.
		level_table = new JTable(new AbstractTableModel() {
			private String[] colNames = ss.spell_level_table.getColumnNames();
			public String getColumnName(int column) {
				if (column < 0 || column >= colNames.length) return "";

				if (column == ss.spell_level_name || column == ss.spell_level_max)
					 	return colNames[column];
				if (column == ss.spell_level_cur) return "Available";
				return "";
			}
			public int getColumnCount() { return 3; }
			public int getRowCount() { return spellLevels.length; }

			public Object getValueAt(int rowIndex, int column) {
				if (column == ss.spell_level_cur || column == ss.spell_level_name || column == ss.spell_level_max)
					return ((Object[])spellLevels[rowIndex])[column];
				return null;
			}

			@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				if (columnIndex == ss.spell_level_cur) {
					((Object[])spellLevels[rowIndex])[columnIndex] = aValue;
					fireTableCellUpdated(rowIndex, columnIndex);
				}
			}
		});
		level_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		level_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a drag-select are skipped; an empty selection clears
				// the lower pane.
				if (e.getValueIsAdjusting()) return;
					ListSelectionModel tlsm = (ListSelectionModel) e.getSource();
				if (tlsm.isSelectionEmpty())
					setSelectedIndex(-1);
				else {
					setSelectedIndex(tlsm.getMinSelectionIndex());
				}
			}
		});
		JScrollPane sp = new JScrollPane(level_table);
		sp.getVerticalScrollBar().setUnitIncrement(25);

		Dimension d = level_table.getPreferredSize();
		// Sizes the top pane to the whole table plus 25 pixels of height.
		sp.setPreferredSize(new Dimension(d.width, d.height+25));
		getContentPane().add(sp, BorderLayout.NORTH);

		spellPanel = new JPanel();
		spellPanel.setLayout(new BoxLayout(spellPanel, BoxLayout.PAGE_AXIS));

		sp = new JScrollPane(spellPanel);
		sp.getVerticalScrollBar().setUnitIncrement(25);

		spellSP = sp;
		spellSP.setPreferredSize(new Dimension(300, 300));
		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(p, BorderLayout.SOUTH);

		JButton b = new MyButton("OK");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				accepted = true;
				closeDialog();
			}
		});
		p.add(b);
		b = new MyButton("Cancel");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeDialog();
			}
		});
		p.add(b);

		// Selecting the first row fires the listener, which fills the spell pane before the dialog
		// is shown.
		if (spellLevels.length > 0) level_table.addRowSelectionInterval(0,0);
	}

	/**
	 * Escape, on key release, closes the dialog without setting accepted, like Cancel.
	 */
	@Override protected JRootPane createRootPane() {
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				closeDialog();
			}
		};
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		JRootPane rp = new JRootPane();
		rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rp;
	}

	private void closeDialog() {
		setVisible(false);
		dispose();
	}

	public boolean hasWork() { return has_work; }
	/**
	 * Returns true only after OK. Marked levels store curs back into cur; the rest store points
	 * used, maxs minus curs, e.g. max 10 with 4 available stores "6". Each panel then writes its
	 * count into its row in spells_saved before that table is saved.
	 */
	public boolean showDialog() {
   		setVisible(true);
		if (accepted) {
			for (int i=0; i < spellLevels.length; i++) {
				if (spellLevelsMem[i] != null)
					((Object[])spellLevels[i])[ss.spell_level_cur] = Integer.toString(curs[i]);
				else
					((Object[])spellLevels[i])[ss.spell_level_cur] = Integer.toString(maxs[i] - curs[i]);
			}
			csp.setTable(dl, ss.spell_level_table, spellLevels);
			for (int i=0; i < spells.length; i++) {
				Iterator it = ((ArrayList)spells[i]).iterator();
				while (it.hasNext()) {
					((SpellPanel)it.next()).accept();
				}
			}
			csp.setTable(dl, ss.spell_src_table, spells_saved);
		}
		return accepted;
	}

	/**
	 * Replaces the lower pane's contents with the panels of level i, or leaves it empty for -1. An
	 * unbounded maximum width with the preferred height lets BoxLayout stretch each row across the
	 * pane without growing it vertically; the scroll pane is then revalidated and repainted so the
	 * new children are laid out and drawn.
	 */
	private void setSelectedIndex(int i) {
		spellPanel.removeAll();
		idx = i;
		if (i > -1) {
			Iterator it = ((ArrayList)spells[i]).iterator();
			while (it.hasNext()) {
				SpellPanel sp = (SpellPanel)it.next();
				sp.setAlignmentX(JComponent.LEFT_ALIGNMENT);
				spellPanel.add(sp);
				Dimension d = sp.getPreferredSize();
				d.width = Integer.MAX_VALUE;
				sp.setMaximumSize(d);
			}
		}
		spellSP.invalidate();
		spellSP.validate();
		spellSP.repaint();
	}

	/**
	 * With idx -1 every level is updated, idx being set to each level in turn because set reads
	 * curs[idx], then restored to -1; otherwise only the selected level's panels are updated.
	 */
	protected void setButtons() {
		if (idx == -1) {
			for (int i=0; i < spells.length; i++) {
				Iterator it = ((ArrayList)spells[i]).iterator();
				idx = i;
				while (it.hasNext()) {
					SpellPanel sp = (SpellPanel)it.next();
					sp.set();
				}
			}
			idx = -1;
		} else {
			Iterator it = ((ArrayList)spells[idx]).iterator();
			while (it.hasNext()) {
				((SpellPanel)it.next()).set();
			}
		}
	}

	/**
	 * Needs a selected row; a negative delta spends points. Going through the table model fires a
	 * cell update so the Available column repaints.
	 */
	protected void adjustCur(int delta) {
		curs[idx] += delta;
		level_table.getModel().setValueAt(Integer.toString(curs[idx]), idx, ss.spell_level_cur);
	}

	/**
	 * One spell row: memorized count, plus and minus buttons, and name with cost; src is the
	 * shared row array from spells_saved.
	 */
	class SpellPanel extends JPanel {
		private Object[] src;
		private JLabel nameLabel;
		private JLabel memLabel;
		private JButton pButton;
		private JButton mButton;
		private int num_mem=0;
		private int cost=0;

		@Override protected void finalize() throws Throwable {
			memLabel = null;
			pButton = null;
			mButton = null;
		}
		public SpellPanel(Object[] src, boolean do_back) {
			this.src = src;

			String name = (String)src[ss.spell_src_name];
			String desc = (String)src[ss.spell_src_desc];
			String smem = (String)src[ss.spell_src_mem];
			String scost = (String)src[ss.spell_src_cost];

			super.setLayout(new FlowLayout(FlowLayout.LEFT));
			if (do_back) super.setBackground(bc);

			// A memorized count or cost that does not parse stays 0.
			try {
				num_mem = KInteger.parseInt(smem);
			} catch (NumberFormatException e) {
			}

			try {
				cost = KInteger.parseInt(scost);
			} catch (NumberFormatException e) {
			}

			memLabel = new JLabel(Integer.toString(num_mem));
			memLabel.setToolTipText("The number of copies of this spell currently memorized");
			add(memLabel);

			pButton = new MyButton(ImageCache.getIcon("SetupSpellPlusN", "sp_plus_n.png"));
			pButton.setRolloverIcon(ImageCache.getIcon("SetupSpellPlusH", "sp_plus_h.png"));
			pButton.setPressedIcon(ImageCache.getIcon("SetupSpellPlusP", "sp_plus_p.png"));
			pButton.setToolTipText("Memorize this spell");
			pButton.setFocusPainted(false);
			pButton.setBorderPainted(false);
			pButton.setContentAreaFilled(false);
			pButton.setMargin(new Insets(0,0,0,0));
			add(pButton);
			pButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Memorizing one copy spends cost points of the selected level, then all that
					// level's buttons are re-evaluated, since other spells may no longer fit.
					++num_mem;
					memLabel.setText(Integer.toString(num_mem));
					adjustCur(-cost);
					setButtons();
				}
			});

			mButton = new MyButton(ImageCache.getIcon("SetupSpellMinusN", "sp_min_n.png"));
			mButton.setRolloverIcon(ImageCache.getIcon("SetupSpellMinusH", "sp_min_h.png"));
			mButton.setPressedIcon(ImageCache.getIcon("SetupSpellMinusP", "sp_min_p.png"));
			mButton.setToolTipText("Discard a memorized copy of this spell");
			mButton.setFocusPainted(false);
			mButton.setBorderPainted(false);
			mButton.setContentAreaFilled(false);
			mButton.setMargin(new Insets(0,0,0,0));
			add(mButton);
			mButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					--num_mem;
					memLabel.setText(Integer.toString(num_mem));
					adjustCur(cost);
					setButtons();
				}
			});

			nameLabel = new JLabel(name + " (" + cost + ")");
			nameLabel.setToolTipText(desc);
			add(nameLabel);
		}
		/**
		 * Plus is enabled only while the level's available points cover the cost: with 3 available
		 * and cost 2 it is enabled, and after one click 1 remains and it is disabled. Minus is
		 * enabled only while a copy is memorized.
		 */
		public void set() {
			pButton.setEnabled((curs[idx] >= cost) ? true : false);
			mButton.setEnabled((num_mem > 0) ? true : false);
		}
		/**
		 * Called from showDialog after OK only.
		 */
		public void accept() {
			src[ss.spell_src_mem] = Integer.toString(num_mem);
		}
	}
}
