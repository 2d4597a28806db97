/*
 * Shows a read-only HTML page in a scrolling JEditorPane, built from a plain path (prefixed with
 * "file:") or a "jar:"/"file:" URL. URL and load errors are shown in a message dialog and leave
 * isHtmlValid false. Activated links go through linkActivated, which sets a wait cursor and queues
 * a PageLoader that loads the page and then requeues itself to restore the cursor.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

public class HtmlPanel extends JPanel implements HyperlinkListener {

	//----------------------------------------------------------------------
	// Variables
	//----------------------------------------------------------------------

	private JEditorPane html;
	private boolean valid = false;

	//----------------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------------

	protected void finalize() throws Throwable {
		html = null;
		super.finalize();
	}

	public HtmlPanel(String fileName) {
		fileName = FileUtil.unfixSpaces(false, fileName);
		this.setLayout(new BorderLayout());
		
		try {
			// The inner catch handles a malformed name; the outer catches handle an IOException
			// from loading the page.
			URL url = null;

			String prefix = "file:";
			try {
				// Plain paths get "file:" in front, e.g. "/docs/a.html" becomes
				// "file:/docs/a.html". Names starting with "jar:" or "file:" are used as they are.
				if(!fileName.startsWith("jar:") && !fileName.startsWith("file:"))
					url = new URL(prefix + fileName);
				else
					url = new URL(fileName);
			} catch (MalformedURLException exc) {
				JOptionPane.showMessageDialog(Mapper.getFrame(),
					exc.toString());
				url = null;
			}

			if(url != null) {
				// This constructor loads the page at once; an IOException skips the rest and valid
				// stays false.
				html = new JEditorPane(url);
				html.setDragEnabled(true);
				html.setEditable(false);
				html.addHyperlinkListener(this);
				JScrollPane scroller = new JScrollPane();
				JViewport vp = scroller.getViewport();
				vp.add(html);
				this.add(scroller, BorderLayout.CENTER);
				// Reached only after the page loaded and the view was added.
				valid = true;
			}
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(),
				e.toString());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(Mapper.getFrame(),
				e.toString());
		}
	}

	//----------------------------------------------------------------------
	// Validation/Validity
	//----------------------------------------------------------------------

	public boolean isHtmlValid() {
		return this.valid;
	}
	
	//----------------------------------------------------------------------
	// Hyperlink Support
	//----------------------------------------------------------------------

	public void hyperlinkUpdate(HyperlinkEvent e) {
           // Only clicks are handled; hover events are ignored.
           if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			linkActivated(e.getURL());
	}
 
	protected void linkActivated(URL u) {
		Cursor oldCursor = html.getCursor();
		Cursor waitCursor =
			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		html.setCursor(waitCursor);
		// The load is queued so the wait cursor is set before setPage runs.
		EventQueue.invokeLater(new PageLoader(u, oldCursor));
	}
 
	// Loads the page, then runs again with a null url to restore the cursor.
	class PageLoader implements Runnable {

		PageLoader(URL u, Cursor c) {
			url = u;
			cursor = c;
		}

		/**
		 * Runs twice: first with a URL to load the page, then with url null to restore the saved
		 * cursor and repaint.
		 */
		public void run() {
			if(url == null) {
				html.setCursor(cursor);
				Container parent = html.getParent();
				parent.repaint();
			} else {
				Document doc = html.getDocument();
				try {
					html.setPage(url);
				} catch(IOException ioe) {
					// On a load failure the previous document is put back and the toolkit beeps.
					html.setDocument(doc);
					getToolkit().beep();
				} finally {
					// Clearing url and requeueing in finally means the restore pass runs whether
					// the load succeeded or failed.
					url = null;
					EventQueue.invokeLater(this);
				}
			}
		}

		URL url;
		Cursor cursor;
	}

}
