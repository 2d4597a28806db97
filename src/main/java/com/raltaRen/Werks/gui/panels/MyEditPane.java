/*
 * Rich-text editor pane that adds Ctrl/Command shortcuts for bold, italic, underline, undo and
 * redo, and converts between its styled document and a small tag set of <P>, <B>, <I> and <U>.
 * readDocument parses those tags into character attributes as it inserts text, and getDocAsHTML
 * walks the element tree to write them back. Undo history exists only while the pane is enabled:
 * setEnabled creates or drops the UndoManager that MyUndoListener, UndoAction and RedoAction
 * share.
 */
package com.raltaRen.Werks.gui.panels;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.swing.undo.UndoManager;

public class MyEditPane extends JEditorPane
{
	/**
	 * Null whenever the pane is disabled; it is created only in setEnabled(true), and edits made
	 * while it is null are not recorded.
	 */
	protected UndoManager undo = null;

    @Override
    protected void finalize() throws Throwable {
		undo 	= null;

        super.finalize();
    }

	public MyEditPane()
	{
        setEditorKit(new RTFEditorKit());
		InputMap im = getInputMap();
		// The platform menu shortcut mask is Ctrl on most systems and Command on macOS.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_B, mask);
        im.put(ks, new StyledEditorKit.BoldAction());
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_I, mask);
        im.put(ks, new StyledEditorKit.ItalicAction());
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_U, mask);
        im.put(ks, new StyledEditorKit.UnderlineAction());
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask);
		im.put(ks, new UndoAction());
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask);
		im.put(ks, new RedoAction());
		Document doc = getDocument();
		doc.addUndoableEditListener(new MyUndoListener());
	}
	
	/**
	 * The listener is added again because setDocument replaces the document that the no-argument
	 * constructor registered it on.
	 */
	public MyEditPane(Document doc)
	{
		this();
		setDocument(doc);
		doc.addUndoableEditListener(new MyUndoListener());
	}

    /**
     * Goes through readDocument, so tags in s become formatting rather than literal text.
     */
    public void insert(String s, int pos)
    {
        readDocument(s, pos);
    }

	/**
	 * Returns the plain text without formatting; the cast assumes the document is a
	 * DefaultStyledDocument.
	 */
	public String getText()
	{
		DefaultStyledDocument doc = (DefaultStyledDocument) getDocument();
		try {
			return doc.getText(0, doc.getLength());
		}
		catch (BadLocationException e) {
			return "";
		}
	}

	/**
	 * The undo state is updated before the early return. Repeated enabling keeps the existing
	 * history, and disabling discards it.
	 */
	public void setEnabled(boolean b)
	{		
		if (b && (undo == null))
			undo = new UndoManager();
		else if (!b && (undo != null))
			undo = null;
		if (b == isEnabled())
			return;			
		setBackground(b ? java.awt.Color.white : java.awt.Color.lightGray);
		super.setEnabled(b);
	}

	/**
	 * Walks every element depth-first. On a leaf, a bold, italic or underline attribute set to
	 * true opens its tag, any other value closes the matching open tag, and a leaf with no
	 * attributes closes all of them. The leaf's text follows with newlines removed. Each branch
	 * element closes an open <P> or opens a new one once output exists. For example, a bold leaf
	 * "Hi" at the start yields "<P><B>Hi". Returns null only when there is no document.
	 */
	public String getDocAsHTML()
	{
		DefaultStyledDocument doc = (DefaultStyledDocument) getDocument();
		if (doc != null) {
			ElementIterator ei = new ElementIterator(doc);
			StringBuilder sb = new StringBuilder();
			Element elm;
			boolean par = false;
			boolean bold = false;
			boolean italic = false;
			boolean underline = false;
			while ((elm = ei.next()) != null) {
				if (elm.isLeaf()) {
					if (elm.getAttributes() != null) {
						AttributeSet ats = elm.getAttributes();
						Enumeration names = ats.getAttributeNames();
						boolean has_attr = false;
						while (names.hasMoreElements()) {
                            Object key = names.nextElement();	
							Object attr = ats.getAttribute(key);
							String name = key.toString();
							has_attr = true;

							if ((attr != null) && attr.toString().equals("true")) {
                                if (name.equals("bold")) {
                                    if (!par) {
                                        par = true;
                                        sb.append("<P>");
                                    }
                                    sb.append("<B>");
                                    bold = true;
                                }
								else if (name.equals("italic")) {
                                    if (!par) {
                                        par = true;
                                        sb.append("<P>");
                                    }
									sb.append("<I>");
									italic = true;
                                }
								else if (name.equals("underline")) {
                                    if (!par) {
                                        par = true;
                                        sb.append("<P>");
                                    }
									sb.append("<U>");
									underline = true;
                                }
                            }
							else {
                                if (name.equals("bold") && bold) {
									sb.append("</B>");
									bold = false;
                                }
								else if (name.equals("italic") && italic) {
									sb.append("</I>");
									italic = false;
								}
								else if (name.equals("underline") && underline) {
									sb.append("</U>");
									underline = false;
								}
							}
						}
						if (!has_attr) {
							if (bold) {
								sb.append("</B>");
								bold = false;
							}
							if (italic) {
								sb.append("</I>");
								italic = false;
							}
							if (underline) {
								sb.append("</U>");
								underline = false;
							}
						}
					}
					try {
						// Newlines are stripped because paragraph breaks are expressed by the <P>
						// tags instead.
						String s = doc.getText(elm.getStartOffset(), elm.getEndOffset() - elm.getStartOffset());
						s = s.replaceAll("\n", "");
						if (s.length() > 0) {
							if (!par) {
									par = true;
									sb.append("<P>");
							}
							sb.append(s);
						}
						else
                            if (!par)
							    sb.append("<P></P>");
					}
					catch (BadLocationException e) {};
				}
				else {
					// A non-leaf element toggles the paragraph state: it closes an open paragraph,
					// or opens one if output already exists.
					if (par && (sb.length() > 0)) {
						sb.append("</P>");
						par = !par;
					}
                    else 
						if (sb.length() > 0) {
							sb.append("<P>");
							par = !par;
						}
				}
			}
			// Closes a paragraph left open by the last element.
			if (par)
				sb.append("</P>");
			return sb.toString();
		}
		return null;
	}

    public void readDocument(String s)
    {
        // Appends at the end of the current document.
        readDocument(s, getDocument().getLength());
    }

	/**
	 * Inserts text one character at a time at pos, using one shared attribute set. <B>, <I> and
	 * <U> switch the matching style on, and the closing tags switch it off. <P> inserts a newline
	 * unless pos is 0, and </P> is dropped. Only uppercase tags are recognised; any other '<' is
	 * inserted literally. For example, "a<B>b</B>" at 0 inserts a plain 'a' at 0 and a bold 'b' at
	 * 1.
	 */
	public void readDocument(String text, int pos)
	{
		if (text == null || text.length() == 0)
			return;

        DefaultStyledDocument doc = (DefaultStyledDocument) getDocument();

		char[] bytes = text.toCharArray();
		SimpleAttributeSet sas = new SimpleAttributeSet();
		char ch;
		for (int i=0; i<bytes.length; i++) {
			// only look for a tag if enough characters follow
			if (bytes[i] == '<' && i + 2 < bytes.length) {
				ch = bytes[i+1];
				if ((bytes[i+2] == '>') && ((ch == 'B') || (ch == 'I') || (ch == 'U'))) {
					if (ch == 'B')
						StyleConstants.setBold(sas, true);
					else if (ch == 'I')
						StyleConstants.setItalic(sas, true);
					else StyleConstants.setUnderline(sas, true);
					i += 2;
					continue;
				}
				else if ((bytes[i+2] == '>') && (ch == 'P')) {
					i += 2;
                    // Skipping the newline at position 0 stops a leading <P> from creating an
                    // empty first line.
                    if (pos > 0) try {
						doc.insertString(pos, "\n", sas);
                        pos++;
                    }
                    catch (BadLocationException ignore) {}
					continue;
				}
				else if ((ch == '/') && i + 3 < bytes.length) {
					ch = bytes[i+2];
					if ((bytes[i+3] == '>') && ((ch == 'B') || (ch == 'I') || (ch == 'U'))) {
						if (ch == 'B')
							StyleConstants.setBold(sas, false);
						else if (ch == 'I')
							StyleConstants.setItalic(sas, false);
						else StyleConstants.setUnderline(sas, false);
						i += 3;
						continue;
					}
					else if ((bytes[i+3] == '>') && (ch == 'P')) {
						i += 3;
						continue;
					}
				}
			}
			try {
                doc.insertString(pos, new String(bytes, i, 1), sas);
                // pos advances only after a successful insert, so a failed character does not
                // leave a gap.
                pos++;
            }
            catch (BadLocationException ignore) {}
		}
	}

	/**
	 * Does nothing while undo is null; CannotUndoException when the history is empty is swallowed.
	 */
	class UndoAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			if (undo != null) {
				try {
					undo.undo();
				}
				catch (javax.swing.undo.CannotUndoException e1) {
				}
			}
		}
	}

	/**
	 * Mirrors UndoAction for redo, also doing nothing while undo is null.
	 */
	class RedoAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			if (undo != null) {
				try {
					undo.redo();
				}
				catch (javax.swing.undo.CannotRedoException e1) {
				}
			}
		}
	}

    /**
     * Records each document edit into the shared undo manager, but only while one exists.
     */
    protected class MyUndoListener implements UndoableEditListener
	{
		public void undoableEditHappened(UndoableEditEvent e)
		{
			if (undo != null)
				undo.addEdit(e.getEdit());
		}
    }
}
