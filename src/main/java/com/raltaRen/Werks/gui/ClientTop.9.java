package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.FileDialogField;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.dialogs.IconBrowser;
import com.raltaRen.Werks.gui.panels.HtmlPanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class ClientTop extends MyFrame implements KeyListener
{
	// INSTANCE DATA
        protected Mapper mapper = Mapper.getInstance();
	JCheckBoxMenuItem masterModeItem;

	public MapDisplay map;
	public DnDJTree cTree;
	final CampaignTreeModel ctm =
		new CampaignTreeModel(null, false);
	
	JToggleButton measureToggle;
	JToggleButton awayToggle;
	JButton browseButton;

	private boolean browsingEnabled;

	private boolean isAway;
	private boolean isChatting;

	public long req_charID = -1;
	public long last_char_id = -1;

	private IconBrowser iconBrowser;

	public final boolean isChatting()      { return isChatting; }

	public void checkAway() 
	{
		if (isAway)
		{
			// The toggle is cleared first so the button matches the state that is then sent with
			// an announcement.
			awayToggle.setSelected(false);
			setAway(false, true);
		}
	}
	
	public void setAway(boolean b, boolean annc) 
	{
		isAway = b;
		SendMsg.away(b, annc);
	}

	public void setChatting(boolean b)
	{
		// Chatting reuses the away message but never announces it.
		isChatting = b;
		SendMsg.away(b, false);
	}

	public void setMasterMode(boolean from_msg, boolean b)
	{
		// from_msg marks a change that came in by message; only then are the menu item synced and
		// a notice shown.
		if (from_msg) {
			masterModeItem.setEnabled(b);
			masterModeItem.setSelected(b);
		}

		// The mode is stored as the string "true" or "false" in a system property.
		System.setProperty("raltaRen.masterMode",
				   Boolean.toString(b));
		if (map != null) {
			map.checkMasterModeIconVisibility(b);
			map.repaint(Mapper.getViewRect());
		}
		if (from_msg) {
			JOptionPane.showMessageDialog(this, "Master view mode has been " 
							      + (b ? "enabled" : "disabled") + ".");
		}
	}

	public void setBrowsingEnabled(boolean b)
	{
		browsingEnabled = b;
		if (!browsingEnabled)
		{
			browseButton.setIcon(ImageCache.getIcon("BrowseN", "browse_icons_n.png"));
			browseButton.setToolTipText("Icon browsing is disabled");
		}
		else
		{
			browseButton.setIcon(ImageCache.getIcon("BrowseS", "browse_icons_p.png"));
			browseButton.setToolTipText("Icon browsing is enabled");
		}

		browseButton.setEnabled(b);

		// An open browser follows the same enabled state.
		if (iconBrowser != null) {
			iconBrowser.setPickEnabled(b);
		}
	}

	public void browseIcons(BaseIcon[] icons)
	{
		// A null or empty array only shows a notice; no browser is opened.
		if (icons == null || icons.length == 0)
		{
			JOptionPane.showMessageDialog(this, "There are no browsable Icons on the Master.");
			return;
		}

		// The button stays disabled while this browser is open.
		browseButton.setEnabled(false);
		iconBrowser = new IconBrowser(this, 0);
		iconBrowser.addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent evt) 
			{
				// Closing and hiding both restore the button from the current browsingEnabled and
				// drop the reference, so removePickedIcon does nothing once the browser is gone.
				browseButton.setEnabled(browsingEnabled);
				iconBrowser = null;
			}
		});
		iconBrowser.addComponentListener(new ComponentListener()
			{
				public void componentResized(ComponentEvent e) {}
				public void componentMoved(ComponentEvent e) {}
				public void componentShown(ComponentEvent e) {}
				public void componentHidden(ComponentEvent e)
				{
					if (browseButton != null) {
						browseButton.setEnabled(browsingEnabled);
					}
					iconBrowser = null;
				}
			});
		iconBrowser.setIcons(icons);
		iconBrowser.setVisible(true);
	}

	public void removePickedIcon(long id) 
	{
		if (iconBrowser != null) {
			iconBrowser.removeIcon(id);
		}
	}

	public void setAvatar(String id, String avatar) 
	{
		ClientIcon ci = findClientByID(id);
		if (ci != null) {
			ci.client.setAvatar(avatar);
			ci.reloadImage();
			updateNode(ci);
		}
	}

	public ClientIcon findClientByID(String id)
	{
		// Walks every node from the root via getNextNode and returns the first player with this
		// ID, or null.
		for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
		{
			if (bi.isPlayer())
			{
				ClientIcon ci = (ClientIcon) bi;
				if (ci.client.getID().equals(id)) {
					return ci;
				}
			}
		}

		return null;
	}

	public final void sendMessage()
	{
		if (!SendMsg.isMasterConnectionValid())
		{
			JOptionPane.showMessageDialog(Mapper.getFrame(),
						      "Not connected to master!");
			return;
		}
		msgDialog(null);
	}

	public final void msgDialog(BaseIcon ci)
	{
		Object[] message = new Object[5];
		JComboBox cb = new JComboBox();
		JScrollPane sp = new JScrollPane();
		JTextArea tf = new JTextArea();
		String m1 = "Select message recipient:";
		String m2 = "Enter your message:";

		// get our list of remote players
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		if (ci != null) 
		{
			cb.addItem(ci.getName(true));
			al.add(ci);
		}
		else 
		{
			for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
			{
				if (bi.isPlayer()) 
				{
					cb.addItem(bi.getName(true));
					al.add(bi);
				}
			}
		}

		tf.setLineWrap(true);
		tf.setDragEnabled(true);
		tf.setWrapStyleWord(true);
		tf.setRows(7);
		tf.setColumns(30);
		sp.setViewportView(tf);

		FileDialogField fdf = new FileDialogField("Upload file to Master: ", (String) null, 30);
		fdf.setToolTipText("<HTML><center>Specify a file that you would like to send to the Master<br>" +
				   "(only valid for messages sent to the Master)</center></HTML>");

		message[0] = m1;
		message[1] = cb;
		message[2] = m2;
		message[3] = sp;
		message[4] = fdf;

		Focuser.focus(tf);
		int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, "Send Message",
						     JOptionPane.OK_CANCEL_OPTION);
		if (r == JOptionPane.OK_OPTION)
		{
			// The combo entries and al are filled in the same order, so the selected combo index
			// is also the index into al.
			int j = cb.getSelectedIndex();
			ClientIcon cci = (ClientIcon) al.get(j);

			File f = new File(fdf.getValue());
			// The file is attached only when the path names an existing, readable regular file;
			// otherwise the message goes out with no file.
			if (f.exists() && f.isFile() && f.canRead()) {
				SendMsg.message(cci.client.getID(), tf.getText(), fdf.getValue());
			}
			else {
				SendMsg.message(cci.client.getID(), tf.getText(), null);
			}
		}
	}

	public void replaceIconInList(final BaseIcon ibi)
	{
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				doReplaceIconInList(ibi);
			}
		};
		// Tree model changes are handed to the Swing dispatch thread.
		Util.runOnDispatchThread(r);
	}

	public void doReplaceIconInList(BaseIcon ibi)
	{
		for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
		{
			if (bi.getId() == ibi.getId()) 
			{
				// Tracking and the char-sheet display flag live on the tree node, so they are
				// copied to the new icon before it replaces the old one.
				ibi.tracking = bi.tracking;
				ibi.setDisplayCharSheet(bi.displayCharSheet());
				BaseIcon pbi = (BaseIcon) bi.getParent();
				// The old node's index is taken before removal so that the new icon goes back into
				// the same slot under the same parent.
				int idx = pbi.getIndex(bi);
				ctm.removeNodeFromParent(bi);
				ctm.insertNodeInto(ibi, pbi, idx);
				updateNode(ibi);
				return;
			}
		}

		// With no node of this id in the tree, the icon is added only if it is shown, visible and
		// meant for the tree.
		if (!ibi.isHidden() && ibi.isVisible() && ibi.showInTree()) {
			addIconToList(ibi);
		}
	}

	public final void addIconToList(BaseIcon bi)
	{
		// An icon already in the tree is refreshed instead of being added a second time.
		final BaseIcon tbi = findIconInTree(bi.getId());
		if (tbi != null) 
		{
			updateNode(tbi);
			Mapper.iconOverlay.refreshIcon(tbi);
			return;
		}

		if (!bi.showInTree()) {
			return;
		}

		// find the proper place to add the icon...
		try
		{
			ctm.insertNodeInto(bi, (MutableTreeNode) ctm.getRoot(), getLastForType(bi.getType()));
		}
		catch (Exception ex)
		{
			// If the slot lookup or insert for the type fails, the insert is retried with index
			// -1.
			ctm.insertNodeInto(bi, (MutableTreeNode) ctm.getRoot(), -1);
		}
	}

	public final void removeIconFromList(BaseIcon bi)
	{
		if (bi != null) 
		{
			// The node leaves the tree only when it has a parent and is either not a PC or has no
			// parent map; otherwise it stays and is only refreshed.
			if (bi.getParent() != null && (!bi.isPC() || bi.getParentMap() == null)) {
				ctm.removeNodeFromParent(bi);
			}
			else {
				updateNode(bi);
			}

			// Followers are cleared whether or not the node was removed.
			bi.clearFollowers();

			if (Mapper.config.useBonjour()) {
				((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
			}
		}
	}

	public void addCharToList(CharacterIcon ci) 
	{
		addCharToList(ci, true);
	}

	public void addCharToList(final CharacterIcon ci, final boolean doBonjourUpdate)
	{
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				doAddCharToList(ci, doBonjourUpdate);
			}
		};
		Util.runOnDispatchThread(r);
	}

	private void doAddCharToList(CharacterIcon ci, boolean doBonjourUpdate)
	{
		if (!ci.showInTree()) {
			return;
		}

		BaseIcon bi = findIconInTree(ci.getId());
		if (bi != null) 
		{
			// The new icon takes over the char sheet and dice dialog of the node it replaces, and
			// the old node's dialog is cleared so only one icon holds it.
			ci.setCharSheet(bi);
			ci.setDiceDialog(bi.getDiceDialog());
			bi.setDiceDialog(null);

			replaceIconInList(ci);
			return;
		}

		ctm.insertNodeInto(ci, (MutableTreeNode) ctm.getRoot(), getLastForType(ci.getType()));
		// Force a refresh/reload
		ctm.reload();

		// The overlay and Bonjour updates only happen when doBonjourUpdate is set; icons the
		// config lists as removed are marked rather than added to the overlay.
		if (doBonjourUpdate) 
		{
			if (Mapper.config.iconRemoved(ci.getId())) {
				ci.setRemovedFromIT();
			}
			else {
				Mapper.iconOverlay.addIcon(ci);
			}

			if (Mapper.config.useBonjour()) {
				((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
			}
		}
	}

	public final void centerOnAction(BaseIcon bi)
	{
		BaseIcon mbi = null;
		if (bi == null) 
		{
			bi = (BaseIcon) cTree.getLastSelectedPathComponent();
			if (bi == null) {
				return;
			}

			if (map != null) {
				mbi = map.findIcon(bi);
			}
		}
		else {
			if (map != null) {
				mbi = map.findIcon(bi);
			}
		}

		// An icon found on the map but not visible is never centered.
		if (mbi != null && !mbi.isVisible()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Character is not available for centering.");
			return;
		}

		if (mbi != null)
		{
			if (mbi.isPC()) {
				last_char_id = mbi.getId();
			}
			Util.centerOn(mbi, true);
		}
		else 
		{
			if (!bi.isMap()) {
				req_charID = bi.getId();
			}
			else if (mapIsCurrent(bi.getId())) {
				return;
			}

			mapper.disableInput();
			setAway(true, false);

			SendMsg.requestChar(bi.getId());
		}
	}

	public final void measureAction()
	{
		// Without a map, measuring is forced off and the toggle reset.
		if (map == null)
		{
			mapper.measuring = false;
			measureToggle.setSelected(false);
			return;
		}

		mapper.measuring = measureToggle.isSelected();

		if (mapper.measuring) {
			map.setCursor(Mapper.getInstance().cursor_pointing);
		}
		else {
			map.setCursor(Cursor.getDefaultCursor());
		}
	}

	public final void receiveDoc(final DocIcon di, final boolean auto_send)
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				BaseIcon bi;
				for (bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) 
				{
					if (bi.getType() == di.getType()
					    && ((DocIcon)bi).getFileName().equals(di.getFileName())) 
					{
						replaceIconInList(di);
						break;
					}
				}
				
				// The loop breaks on a match, so bi is null here only when no document with this
				// type and file name is already in the tree.
				if (bi == null) 
				{
					ctm.insertNodeInto(di, (MutableTreeNode) ctm.getRoot(), 
							   getLastForType(di.getType()));

					cTree.scrollPathToVisible(new TreePath(di.getPath()));

					// Auto-sent documents are inserted silently, with no chat notice, beep or
					// automatic viewing.
					if (!auto_send)
					{
						String dt;
						
						// Type codes map to a chat label; any other type is reported as "Unknown".
						switch (di.getType())
						{
						case 170:
							dt = "Doc"; break;
						case 177:
							dt = "Movie"; break;
						case 180:
							dt = "Image"; break;
						default:
							dt = "Unknown"; break;
						}
						Mapper.chatPanel.append(null, Mapper.config.getChatColour(),
								      "<i>New " + dt + " received: " 
								      + di.currentName() + "</i>");
						
						// beep at the user if they are not
						// focused on the window 
						// Only beep if that is their preference
						if (!isFocused() && Mapper.config.beepForChat()) {
							Toolkit.getDefaultToolkit().beep();
						}

						if (Mapper.config.viewReceivedDocs())
						{
							viewFile(di, false);
						}
					}
				}
				else
				{
					if (Mapper.config.viewReceivedDocs())
					{
						viewFile((DocIcon) bi, false);
					}
				}
			}
		});
	}

	private void viewImage(String name, String img)
	{
		// A null img means the image is taken from the current tree selection.
		if (img == null)
		{
			BaseIcon ii = (BaseIcon) cTree.getLastSelectedPathComponent();

			if (ii == null) {
				return;
			}

			name = ((ImgIcon) ii).getName(true);
			img  = ((ImgIcon) ii).getFileName();
		}

		new Viewer(name, img);
	}

	public final void viewDoc(final String name, final String doc)
	{
		String cfn = getFileFromCache(doc);
		if (Mapper.vdebug) {
			Mapper.vdebugLog("docName=|" + doc + "|  file=|" + cfn + "|");
		}

		File f = new File(cfn);
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
		}
		else
		{
			final JFrame docFrame = new MyFrame("Document Display - " + name);
			docFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt)
				{
					// The doc frame's menu bar is unregistered on both the window close and the
					// Close button paths.
					Mapper.removeMenuBar(docFrame.getJMenuBar());
					docFrame.dispose();
				}
			});
			Mapper.setMenuBar(docFrame, false);

			JPanel pane = new JPanel(new BorderLayout());
			docFrame.getContentPane().add(pane, null);

			// Only names ending in .htm or .html use the HTML panel; everything else is shown as
			// plain text.
			if (!(doc.endsWith(".htm") || doc.endsWith(".html")))
			{
				if (Mapper.vdebug) {
					Mapper.vdebugLog("opening TEXT viewer");
				}

				JScrollPane scroll = new JScrollPane();
				pane.add(scroll, BorderLayout.CENTER);

				JTextArea t = new JTextArea();
				t.setDragEnabled(true);
				t.setEditable(false);
				t.setWrapStyleWord(true);
				t.setLineWrap(true);
				t.setRows(20);
				t.setColumns(60);

				try
				{
					FileInputStream fis = new FileInputStream(cfn);
					// An empty file gives a zero-length buffer, read returns 0 and the viewer
					// shows empty text.
					byte[] buf = new byte[fis.available()];
					int n;
					while ((n = fis.read(buf)) > 0) {
						t.append(new String(buf, 0, n));
					}
					fis.close();

					scroll.getViewport().add(t, null);
				}
				catch (FileNotFoundException e)
				{
					// On a read error the frame is built but never shown.
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
					return;
				}
				catch (IOException e)
				{
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Error reading doc:\n" + e);
					return;
				}
			}
			else
			{
				if (Mapper.vdebug) {
					Mapper.vdebugLog("opening HTML viewer");
				}
				HtmlPanel hp = new HtmlPanel(cfn);
				hp.setPreferredSize(new Dimension(600, 400));
				hp.setMinimumSize(new Dimension(600, 400));
				pane.add(hp, BorderLayout.CENTER);
			}

			JPanel buttonPanel = new JPanel(true);
			pane.add(buttonPanel, BorderLayout.SOUTH);
			JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					docFrame.setVisible(false);
					Mapper.removeMenuBar(docFrame.getJMenuBar());
					docFrame.dispose();
				}
			});

			docFrame.pack();
			docFrame.setLocationRelativeTo(this);
			docFrame.setVisible(true);
		}
	}

	
}
