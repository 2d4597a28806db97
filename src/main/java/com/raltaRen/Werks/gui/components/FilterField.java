package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.ChatBalloon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Find field. Every change of the text fires "FilterFind" with the text as new value (old value
 * null, so it always fires), and Escape fires "FilterAbort". A list set with setList is filtered
 * to the items containing the text; a table, tree, text component or chat balloon panel gets its
 * first match selected or highlighted, and Enter moves on to the next match. Matching is a
 * case-insensitive substring test on toString().
 */
public class FilterField extends JTextField implements DocumentListener, ActionListener
{
	private static final DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(Color.yellow);

	private JList list;
	/** The list's own model; the filtered models shown instead of it are built from this one. */
	private ListModel fullModel;
	private JTable table;
	private JTree tree;
	private JTextComponent textComponent;
	private JComponent balloonComponent;
	private ChatBalloon currentBalloon;

	public FilterField(int columns)
	{
		super(columns);
		getDocument().addDocumentListener(this);
		addActionListener(this);
		// A key listener rather than a key binding, so an Escape action of the window still runs.
		addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
						firePropertyChange("FilterAbort", null, getText());
				}
			});
	}

	/**
	 * The list's current model is kept as the full set, so call this again after giving the list
	 * new data.
	 */
	public void setList(JList l)
	{
		list = l;
		fullModel = l.getModel();
	}

	public void setTable(JTable t)
	{
		table = t;
	}

	public void setTree(JTree t)
	{
		tree = t;
	}

	/**
	 * Highlights left in the previous component are removed. Null leaves no text component.
	 */
	public void setTextComponent(JTextComponent tc)
	{
		if (textComponent != null)
			textComponent.getHighlighter().removeAllHighlights();
		textComponent = tc;
	}

	/**
	 * c holds the ChatBalloons to search, newest last. The search starts at the newest balloon.
	 */
	public void setChatBalloonComponent(JComponent c)
	{
		balloonComponent = c;
	}

	public void setFind(String s)
	{
		setText(s);
	}

	/**
	 * Applies the current text again, e.g. after the searched items changed.
	 */
	public void refind()
	{
		find(false);
	}

	public void clearFind()
	{
		setText("");
	}

	public void insertUpdate(DocumentEvent e)
	{
		find(false);
	}

	public void removeUpdate(DocumentEvent e)
	{
		find(false);
	}

	public void changedUpdate(DocumentEvent e)
	{
	}

	/**
	 * Enter: the next match after the current one.
	 */
	public void actionPerformed(ActionEvent e)
	{
		find(true);
	}

	private static boolean matches(Object o, String fs)
	{
		return o != null && o.toString().toLowerCase().indexOf(fs) != -1;
	}

	private void find(boolean next)
	{
		String fs = getText().toLowerCase();
		if (list != null)
			filterList(fs);
		if (table != null && fs.length() > 0)
			findRow(fs, next);
		if (tree != null && fs.length() > 0)
			findNode(fs, next);
		if (textComponent != null)
			findText(fs, next);
		if (balloonComponent != null)
			findBalloon(fs, next);
		if (!next)
			firePropertyChange("FilterFind", null, getText());
	}

	/**
	 * An empty text puts the full model back. Otherwise the item equal to the text (ignoring case)
	 * is selected, or else the first match.
	 */
	private void filterList(String fs)
	{
		if (fs.length() == 0)
		{
			list.setModel(fullModel);
			return;
		}
		DefaultListModel m = new DefaultListModel();
		int sel = 0;
		for (int i = 0; i < fullModel.getSize(); i++)
		{
			Object o = fullModel.getElementAt(i);
			if (matches(o, fs))
			{
				if (o.toString().equalsIgnoreCase(fs))
					sel = m.size();
				m.addElement(o);
			}
		}
		list.setModel(m);
		if (m.size() > 0)
		{
			list.setSelectedIndex(sel);
			list.ensureIndexIsVisible(sel);
		}
	}

	private void findRow(String fs, boolean next)
	{
		int n = table.getRowCount();
		int start = next ? table.getSelectedRow() + 1 : 0;
		for (int i = 0; i < n; i++)
		{
			int r = (start + i) % n;
			for (int c = 0; c < table.getColumnCount(); c++)
			{
				if (matches(table.getValueAt(r, c), fs))
				{
					table.changeSelection(r, c, false, false);
					return;
				}
			}
		}
	}

	/**
	 * Nodes are searched depth first in tree order, the hidden root left out.
	 */
	private void findNode(String fs, boolean next)
	{
		TreeModel tm = tree.getModel();
		if (tm == null || tm.getRoot() == null)
			return;
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		addPaths(tm, new TreePath(tm.getRoot()), paths);
		if (!tree.isRootVisible())
			paths.remove(0);
		int start = next ? paths.indexOf(tree.getSelectionPath()) + 1 : 0;
		for (int i = 0; i < paths.size(); i++)
		{
			TreePath p = paths.get((start + i) % paths.size());
			if (matches(p.getLastPathComponent(), fs))
			{
				tree.setSelectionPath(p);
				tree.scrollPathToVisible(p);
				return;
			}
		}
	}

	private static void addPaths(TreeModel tm, TreePath p, ArrayList<TreePath> paths)
	{
		paths.add(p);
		Object o = p.getLastPathComponent();
		for (int i = 0; i < tm.getChildCount(o); i++)
			addPaths(tm, p.pathByAddingChild(tm.getChild(o, i)), paths);
	}

	/**
	 * The match is highlighted and the caret put after it, which scrolls it into view and is where
	 * the next search starts. The search wraps to the top.
	 */
	private void findText(String fs, boolean next)
	{
		textComponent.getHighlighter().removeAllHighlights();
		if (fs.length() == 0)
			return;
		try
		{
			Document doc = textComponent.getDocument();
			String text = doc.getText(0, doc.getLength()).toLowerCase();
			int idx = text.indexOf(fs, next ? textComponent.getCaretPosition() : 0);
			if (idx == -1)
				idx = text.indexOf(fs);
			if (idx == -1)
				return;
			textComponent.getHighlighter().addHighlight(idx, idx + fs.length(), painter);
			textComponent.setCaretPosition(idx + fs.length());
		}
		catch (BadLocationException ex)
		{
		}
	}

	/**
	 * Searches from the newest balloon back to the oldest, wrapping round; Enter goes on to older
	 * balloons.
	 */
	private void findBalloon(String fs, boolean next)
	{
		Component[] cs = balloonComponent.getComponents();
		int start = cs.length - 1;
		if (next && currentBalloon != null)
			start = Arrays.asList(cs).indexOf(currentBalloon) - 1;
		for (Component c : cs)
			((ChatBalloon) c).clearHighlights();
		currentBalloon = null;
		if (fs.length() == 0)
			return;
		for (int i = 0; i < cs.length; i++)
		{
			ChatBalloon cb = (ChatBalloon) cs[(start - i + 2 * cs.length) % cs.length];
			int idx = cb.getText().toLowerCase().indexOf(fs);
			if (idx != -1)
			{
				cb.highlightText(idx, fs, painter);
				cb.scrollRectToVisible(new Rectangle(cb.getSize()));
				currentBalloon = cb;
				return;
			}
		}
	}
}
