package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.dialogs.GridDialog;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

public class TopLevel extends MyFrame implements KeyListener {
	private Mapper mapper = Mapper.getInstance();
	private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<>());
	final CampaignTreeModel tm = new CampaignTreeModel(null, true);
	JMenuItem dmNotesItem;
	JMenuItem clientNotesItem;
	JMenuItem viewMsgsItem;
	public MapDisplay map;
	public DnDJTree cTree;
	JTextArea msgText = new JTextArea();
	public JTextArea noteText = new JTextArea();
	NotePane dmNoteText;
	BaseIcon partyRoot;

	/**
	 * Opens a separate window for one of three note views: 0 edits the DM notes, 1 shows the
	 * client notes read-only and 2 shows the messages read-only. Any other value leaves the title
	 * null and the centre empty. While the window is open the three menu items stay disabled, and
	 * every way of closing it enables them again and removes the window's menu bar.
	 */
	private void noteActions(int note_type) { 
		JFrame frame = new MyFrame() { 
			@Override 
			protected JRootPane createRootPane() { 
				ActionListener actionListener = new ActionListener() { 
					@Override 
					public void actionPerformed(ActionEvent e) { 
						Mapper.removeMenuBar(getJMenuBar()); 
						
						dmNotesItem.setEnabled(true);
						clientNotesItem.setEnabled(true);
						viewMsgsItem.setEnabled(true); 
						setVisible(false); 
						dispose(); 
					} 
				}; 
				KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false); 
				JRootPane rp = new JRootPane(); 
				rp.registerKeyboardAction(actionListener, stroke, 
						JComponent.WHEN_IN_FOCUSED_WINDOW); 
				return rp; 
			} 
		}; 
		frame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
		// The edit pane starts from the current DM notes, which change only when OK is pressed.
		final NotePane editNotes = new NotePane(frame, dmNoteText.getNotes()); 
		JPanel pp = new JPanel(new BorderLayout()); 
		JPanel pane = new JPanel(new BorderLayout()); 
		JScrollPane scroll = new JScrollPane(); 
		final JTextArea text = new JTextArea(); 
		String title = null; 
		
		Mapper.setMenuBar(frame, false); 
		text.setDragEnabled(true);
		
		// These items stay disabled so that a second notes window cannot be opened from them while
		// this one is showing.
		dmNotesItem.setEnabled(false);
		clientNotesItem.setEnabled(false);
		viewMsgsItem.setEnabled(false); 
		frame.getContentPane().add(pane, null);
		
		frame.addWindowListener(new WindowAdapter() {
			@Override 
			public void windowClosing(WindowEvent evt) { 
				Mapper.removeMenuBar(frame.getJMenuBar()); 
				dmNotesItem.setEnabled(true);
				clientNotesItem.setEnabled(true);
				viewMsgsItem.setEnabled(true); 
				frame.dispose(); 
			} 
		});
		
		text.setRows(20); 
		text.setColumns(60); 
		text.setLineWrap(true); 
		text.setWrapStyleWord(true); 
		scroll.getViewport().add(text, null); 

		switch(note_type) {

		case 0:

			editNotes.setPreferredSize(new Dimension(600, 450)); 
			editNotes.setEnabled(true); 
			pp.add(editNotes, BorderLayout.CENTER); 
			title = "Edit DM Notes"; 
			break; 
		case 1:

			text.setText(noteText.getText()); 
			text.setEditable(false); 
			title = "View Client Notes"; 
			pp.add(scroll, BorderLayout.CENTER); 
			break; 
		case 2:

			text.setText(msgText.getText()); 
			text.setEditable(false); 
			title = "View Messages"; 
			pp.add(scroll, BorderLayout.CENTER); 
			break; 
		} 

		frame.setTitle(title); 

		// Only the read-only views (1 and 2) get the filter field and the save button.
		if(note_type > 0) { 
			JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT)); 
			FilterField ff = new FilterField(20); 
			ff.setTextComponent(text); 
			p.add(ff); 
			JButton b = new MyButton(Mapper.res.getString("saveMsg")+ "..."); 
			b.addActionListener(new ActionListener() { 
				@Override 
				public void actionPerformed(ActionEvent e) {
					File f; 
					// Other platforms get a file chooser filtered to txt files, opened in the
					// content directory. The Mac UI uses its own chooser.
					if(!Mapper.isMacUI) { 
						JFileChooser chooser = new JFileChooser(); 
						ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"}, "Text files"); 
						chooser.addChoosableFileFilter(filter); 
						chooser.setFileFilter(filter); 
						chooser.setCurrentDirectory(new File(Mapper.config.getContentDir())); 
						chooser.setDialogTitle(Mapper.res.getString("saveMsg") + (note_type == 2 ? " messages" : " notes"));

						int retval = chooser.showDialog(frame, Mapper.res.getString("saveMsg")); 
						if(retval != JFileChooser.APPROVE_OPTION) 
							return;
						
						f = chooser.getSelectedFile(); 

					} else { 
						f = FileUtil.macChooseFile(Mapper.res.getString("saveMsg") + (note_type == 2 ? " messages" : " notes"), null, false, new String[]{".txt"}, false, false);
					} 

					if(f == null) return; 
					// The extension is added when it is missing, so "log" is saved as "log.txt".
					if(!f.getPath().endsWith(".txt"))
						f = new File(f.getPath() + ".txt"); 
					try { 
						// An existing file is overwritten, and println adds one newline at the
						// end. Any failure is shown in a dialog instead of being thrown.
						PrintStream ps = new PrintStream(new FileOutputStream(f)); 
						ps.println(text.getText()); 
						ps.flush();
						ps.close(); 
					} catch(Exception ex) { 
						JOptionPane.showMessageDialog(frame, Mapper.res.getString("cdemsg2") + ex); 
					} 
				} 
			});
			p.add(b); 
			pp.add(p, BorderLayout.SOUTH); 
		} 

		pane.add(pp, BorderLayout.CENTER); 
		
		JPanel buttonPanel = new JPanel(); 
		pane.add(buttonPanel, BorderLayout.SOUTH); 

		if(note_type == 0) {
			JButton button = (JButton) buttonPanel.add(new MyButton(Mapper.res.getString("ok")));
			button.addActionListener(new ActionListener() {
				@Override 
				public void actionPerformed(ActionEvent e) { 
					// The notes are written back and PropChanged is fired only here. Cancel and
					// Escape throw the edits away.
					dmNoteText.setNotes(editNotes.getNotes(), true);
					frame.setVisible(false); 
					Mapper.removeMenuBar(frame.getJMenuBar());
					frame.dispose();
					dmNotesItem.setEnabled(true);
					clientNotesItem.setEnabled(true);
					viewMsgsItem.setEnabled(true); 
					Mapper.getInstance().firePropertyChange("PropChanged");
				}
			}); 
			button = (JButton) buttonPanel.add(new MyButton(Mapper.res.getString("cancel"))); 
			button.addActionListener(new ActionListener() { 
				@Override 
				public void actionPerformed(ActionEvent e) { 
					frame.setVisible(false); 
					Mapper.removeMenuBar(frame.getJMenuBar()); 
					frame.dispose(); 
					dmNotesItem.setEnabled(true); 
					clientNotesItem.setEnabled(true); 
					viewMsgsItem.setEnabled(true); 
				} 
			}); 

		} else {
			JButton button = (JButton) buttonPanel.add(new MyButton(Mapper.res.getString("close")));
			button.addActionListener(new ActionListener() {
				@Override 
				public void actionPerformed(ActionEvent e) {
					frame.setVisible(false); 
					Mapper.removeMenuBar(frame.getJMenuBar()); 
					frame.dispose(); 
					dmNotesItem.setEnabled(true); 
					clientNotesItem.setEnabled(true); 
					viewMsgsItem.setEnabled(true); 
				} 
			}); 
		} 

		frame.pack(); 
		frame.setLocationRelativeTo(this); 
		frame.setVisible(true); 
	} 
	
	BaseIcon[] editNode; // node being edited (cut, copy, pasted)

	/**
	 * When rbi is non-null, only rbi is cut. Otherwise the selection of the given tree, or of
	 * cTree, is cut. The icons themselves, not copies, go into editNode and leave the tree at
	 * once. Immutable icons and PCs leave a null slot and stay where they are.
	 */
	public void cutAction(KTree tree, BaseIcon rbi) {

		TreePath[] selPaths; 

		if(rbi == null) {
			if(tree != null)
				selPaths = tree.getSelectionPaths();
			else 
				selPaths = cTree.getSelectionPaths(); 

		} else { 
			selPaths = new TreePath[1]; 
			selPaths[0] = new TreePath(rbi); 
		} 

		if(selPaths == null || selPaths.length < 0) return;

		editNode = new BaseIcon[selPaths.length]; 

		for(int i = 0; i < selPaths.length; i++) { 
			BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent(); 
			
			if(!bi.isMutable()) continue;
			if(bi.isPC()) continue;

			editNode[i] = bi;
			tm.removeNodeFromParent(bi);
			
			// Only types 140 to 190 inclusive are also taken off their map or parent item, lose
			// their sheet panel and party entry, and have pasteCount lowered.
			if(bi.getType() >= 140 && 
					bi.getType() <= 190) { 
				MapDisplay md = bi.getParentMap();
				bi.clearPhantoms();

				if(md != null) { 
					md.removeIcon(bi, false, false);

				} else if(bi.parentIcon != null) {
					bi.parentIcon.removeItem(bi);
				}
				
				bi.removeSheetPanel();

				// Party members are also listed as PartyMemberIcon nodes under partyRoot. The
				// first entry pointing at this icon is removed.
				if(bi.getParty() != null) {
					BaseIcon tbi = null;

					// When partyRoot has no children, tbi stays null and the loop below does not
					// run.
					try{ 
						tbi = (BaseIcon)partyRoot.getFirstChild(); 
					} catch(NoSuchElementException e) {}

					for(; tbi != null; tbi = (BaseIcon)tbi.getNextSibling()) {

						if(tbi.isPartyMember()) { 
							PartyMemberIcon pmi = (PartyMemberIcon)tbi; 
							if(pmi.bi.equals(bi)) { 
								tm.removeNodeFromParent(tbi); 
								break; 
							} 
						} 
					} 
				}

				bi.pasteCount--; 

			} else if(bi.isFolder()) { // folder
				BaseIcon tbi = null; 

				try {
					tbi = (BaseIcon)bi.getFirstChild(); 
				} catch(Exception e) {}

				for(; tbi != null; tbi = (BaseIcon)tbi.getNextSibling()) { 
					MapDisplay md = tbi.getParentMap(); 
					tbi.clearPhantoms();

					if(md != null) { 
						md.removeIcon(tbi, false, false);
					} 
					
					tbi.removeSheetPanel();

					if(tbi.getParty() != null) { 
						BaseIcon ttbi = null; 
						try { 
							ttbi = (BaseIcon)partyRoot.getFirstChild(); 
						} catch(NoSuchElementException e) {} 

						for(; ttbi != null; ttbi = (BaseIcon)ttbi.getNextSibling()) { 
							if(ttbi.isPartyMember()) { 
								
								PartyMemberIcon pmi = (PartyMemberIcon)ttbi; 
								if(pmi.bi.equals(tbi)) {
									tm.removeNodeFromParent(ttbi); 
									break; 
								} 
							} 
						} 
					} 
					tbi.pasteCount--; 
				}
			} 
		} 
	} 

	/**
	 * Each entry is duplicated at copy time, so later edits to the originals do not reach the
	 * clipboard. If any duplicate fails, the whole clipboard is cleared.
	 */
	public void copyAction(KTree tree, BaseIcon bi) { 

		TreePath[] selPaths; 

		if(bi == null) { 
			if(tree != null) 
				selPaths = tree.getSelectionPaths(); 
			else 
				selPaths = cTree.getSelectionPaths(); 
			if(selPaths == null)
				return; 
		} else { 
			selPaths = new TreePath[1]; 
			selPaths[0] = new TreePath(bi); 
		} 

		editNode = new BaseIcon[selPaths.length]; 
		
		for(int i = 0; i < selPaths.length; i++) { 
			bi = (BaseIcon)selPaths[i].getLastPathComponent();

			if(!bi.isMutable()) continue;
			if(bi.isPC()) continue;

			editNode[i] = duplicateTree(bi, null, false, true); 

			if(editNode[i] == null) {
				editNode = null;
				return;
			}
		}
	} 

	/**
	 * Duplicates the selected icons plus bi and pastes them straight away, which replaces the
	 * clipboard. The copies are placed one icon size down and right of the first duplicated icon,
	 * so an icon at (100,100) with size 50 puts them at (150,150).
	 */
	public void dupAction(BaseIcon bi) { 

		ArrayList<BaseIcon> list = getSelectedIcons();


		if(bi != null && !list.contains(bi)) 
			list.add(bi); 


		editNode = new BaseIcon[list.size()]; 
		Point2D p = null;
		double iconSize = 0.0;

		for(int i = 0; i < list.size(); i++) { 
			BaseIcon tbi = (BaseIcon)list.get(i); 

			if(tbi.isMutable() && !tbi.isPC()) {

				editNode[i] = duplicateTree(tbi, null, true, true); 

				if(editNode[i] == null) { 
					editNode = null; 
					return; 
				} 

				if(p == null) {
					p = tbi.getMapLocationCopy();
					iconSize = tbi.getIconSize(); 
				} 

			} 
			// Originals are deselected during the paste and selected again afterwards. Those on
			// the current map also flash "Duplicated".
			tbi.setSelected(false); 

		} 

		if(p != null) p.setLocation(p.getX() + iconSize, p.getY() + iconSize);

		pasteAction(cTree, false, null, true, p); 

		for(BaseIcon tbi : list)  { 
			if(tbi.getParentMap() != null && 
					tbi.getParentMap().isCurrent()) 
				new HPanim(tbi, ImageCache.getThemeColour("DuplicateIconColor", Color.yellow), "Duplicated", 500); 
			tbi.setSelected(true); 
		} 
	} 

	/**
	 * Needs a clipboard whose first slot is non-null, because its hit dice fill every HP field.
	 * The copy count is a dice expression, so "1d4" pastes a random number of times, and a result
	 * of zero or less pastes nothing.
	 */
	private void multiPasteAction() { 
		Object[] message = new Object[4]; 
		String result; 

		HitPointField[] hpf = Mapper.csp.getHPfields(); 


		JCheckBox cb = new KCheckBox("Add paste number to pasted icons?", true); 
		JTextField[] tfs = new JTextField[hpf.length]; 

		message[0] = cb; 
		message[1] = "Enter an optional expression to randomize the hit points of the icons:"; 

		BaseIcon ebi = editNode[0]; 
		String iv = Mapper.csp.getHitDice(ebi.charSheetData()); 
		JPanel pp = new JPanel(); 
		pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS)); 

		for(int i = 0; i < hpf.length; i++) { 

			JPanel p = new JPanel(); 
			String ls = hpf[i].getMaxName(); 

			if(!ls.endsWith(":") && !ls.endsWith(": ")) 
				p.add(new JLabel(ls + ": ")); 
			else
				p.add(new JLabel(ls)); 

			tfs[i] = new JTextField(iv, 20); 
			p.add(tfs[i]); 
			pp.add(p); 
		} 

		message[2] = pp; 

		message[3] = "Enter a number or expression for the number of copies you would like to paste:"; 

		result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
				message, 
				"Paste Multiple Times", 
				JOptionPane.PLAIN_MESSAGE, 
				null, null, null); 
		int nc; 

		if(result == null) return; 

		String[] rhp = new String[hpf.length]; 

		for(int i = 0; i < hpf.length; i++) { 

			String s = tfs[i].getText(); 
			// An empty field becomes null, so that hit point gets -1 at paste time. Other text
			// without braces is wrapped, for example "2d6+3" becomes "{2d6+3}".
			if(s != null && s.length() == 0) s = null; 
			if(s != null && s.indexOf('{') == -1) 
				s = "{" + s + "}"; // add brackets if needed
			if(s != null) rhp[i] = s; 
		} 


		DiceParser dp = new DiceParser(); 
		dp.setPlaySound(false);
		dp.suppressDialog(true);

		if(result.startsWith("{"))
			dp.parse(result, "Multi-Paste"); 
		else
			dp.parse("{" + result + "}", "Multi-Paste"); 

		nc = dp.getIntResult(); 

		if(nc <= 0) return; 

		for(int i = 0; i < nc; i++) 
			pasteAction(cTree, cb.isSelected(), rhp, false, null); 

	} 

	public BaseIcon[] pasteAction(KTree tree, 
			boolean append_num, 
			String[] randomHP) { 
		return pasteAction(tree, append_num, randomHP, true, null); 
	}

	/**
	 * Every clipboard entry is pasted under every selected node. With nothing selected, the
	 * current map's icon is the target. Non-map entries are duplicated on each paste, so the
	 * clipboard can be reused. Map entries are inserted as they are, and the clipboard is then
	 * cleared. The returned array holds the last paste for each slot, and null for skipped slots.
	 */
	public BaseIcon[] pasteAction(KTree tree, 
			boolean append_num, 
			String[] randomHP, 
			boolean reset_menuMouse, 
			Point2D p) { 

		TreePath[] selPaths; 
		BaseIcon[] nbia = null; 

		if(tree != null)
			selPaths = tree.getSelectionPaths(); 
		else 
			selPaths = cTree.getSelectionPaths(); 

		if(selPaths == null && map != null) { 
			selPaths = new TreePath[1]; 
			selPaths[0] = new TreePath(map.getMapIcon()); 
		} 

		if(selPaths == null) return null; 

		BaseIcon nbi = null; 
		boolean null_edit = false; 
		nbia = new BaseIcon[editNode.length]; 

		for(int i = 0; i < selPaths.length; i++) { 
			BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent(); 

			for(int j = 0; j < editNode.length; j++) { 
				BaseIcon ebi = editNode[j]; 

				// entries for skipped (immutable or PC) icons stay empty
				if(ebi == null) continue;

				if(ebi.isMap()) { 
					nbi = ebi;
					null_edit = true;

				} else { 

					nbi = duplicateTree(ebi, null, true, append_num); 


					// Random hit points apply only to NPCs. A field marked -1 is passed through as
					// -1.
					if(nbi.isNPC() && randomHP != null) { 

						int[] nhp = new int[randomHP.length]; 
						DiceParser dp = new DiceParser(); 
						dp.setPlaySound(false);
						dp.suppressDialog(true); 

						for(int jj = 0; jj < nhp.length; jj++) { 
							if(randomHP[jj] != null && randomHP[jj].length() > 0) { 

								if(randomHP[jj].indexOf('{') == -1) {
									dp.parse("{" + randomHP[jj] + "}", null);
								} else { 
									dp.parse(randomHP[jj], null); 
								} 

								nhp[jj] = dp.getIntResult(); 

							} else { 
								nhp[jj] = -1; 
							} 
						} 

						nbi.randomizeHP(nhp); 

					} 

					if(!ebi.isPC()) { 
						// On a map, playable icons, notes and media are added hidden at p. A
						// folder's contents are added recursively. Other types join only the tree.
						// On a non-map target, only item entries are added as sub-items.
						if(bi.isMap()) { 
							if(!nbi.isPlayableIcon() && 
									!nbi.isNote() && 
									!nbi.isMedia()) {

								if(nbi.isFolder()) 
									pasteFolder(bi.getParentMap(), nbi); 

							} else {
								nbi.setVisible(false); 
								bi.getParentMap().AddIcon(nbi, p, false, reset_menuMouse); 
							} 
						} else if(ebi.isItem())  {

							bi.addItem(nbi); 
							bi.setTipText(); 
						} 

						if(nbi.getParty() != null) 
							joinParty(nbi, nbi.getParty()); 
					} 

					if((nbi.isPlayableIcon() || nbi.isNote() || nbi.isMedia()) &&
							nbi.displayCharSheet())
						nbi.addSheetPanel();
				}

				nbia[j] = nbi; 
				tm.insertNodeInto(nbi, bi, bi.getChildCount());
			} 
		} 

		if(null_edit) editNode = null; 

		if(nbi != null) {
			TreePath tp = new TreePath(nbi.getPath());
			cTree.scrollPathToVisible(tp);
		}
		
		return nbia;
	}

	/**
	 * Adds every non-folder icon under folder to md, going into nested folders to any depth.
	 */
	private void pasteFolder(MapDisplay md, BaseIcon folder) { 
		BaseIcon bi = null; 

		try { 
			bi = (BaseIcon)folder.getFirstChild(); 
		} catch(Exception e) {} 

		for(; bi != null; bi = (BaseIcon)bi.getNextSibling()) { 
			if(bi.isFolder()) 
				pasteFolder(md, bi); 
			else 
				md.AddIcon(bi, false); 
		} 
	} 

	/**
	 * With a null imd the current map is used, and without a current map nothing happens.
	 * PropChanged fires after OK even for a map not in mapList, but the further updates run only
	 * for maps in mapList.
	 */
	public void setGridAction(MapDisplay imd) {

		MapDisplay md;
		
		if(imd == null && map != null)
			md = map; 
		else if(imd == null)
			return; 
		else 
			md = imd;
		
		MapBackground mb = md.getMap();

		GridDialog gd;

		try {
			gd = new GridDialog(Mapper.getFrame(), true, mb); 
		} catch(Exception e) {
			Mapper.updateDebug(e);
			return;
		}

		if(gd.showDialog()) {
			Mapper.getInstance().firePropertyChange("PropChanged");

			if(mapList.indexOf(md) == -1) return;
			
			// When neither the image nor the border changed, only obscurement, grid type and fog
			// updates are sent. Otherwise the image is reloaded, the map rescaled, the current map
			// recentred and the change broadcast.
			if(!gd.isImageChanged() && !gd.isBorderChanged()) {
				if(gd.isShowObscureChanged())
					SendMsg.obscureOn(md, mb.getObscurementOn(), mb.client_obscure_on, mb.fogOfWar()); 
					
				// With obscurement off, the reveal brush is switched off and the default cursor
				// restored.
				if(!mb.getObscurementOn() && Mapper.revealBrush) { 
					Mapper.revealBrush = false; 
					map.setCursor(Cursor.getDefaultCursor()); 
				} 
				
				SendMsg.gridType(md);
					
				// Under fog of war, every icon with a positive light radius reveals its area again
				// after the grid change.
				if(mb.fogOfWar()) { 
					for(BaseIcon bi : md.getIcons()) { 
						if(bi.getLightRadius() > 0)
							mb.revealClientArea(bi.getLightBrush(), true, false); 
					} 
				} 
			} else {
				mb.loadImage(md);
				md.scaleMap(mb.getScale(), 100);
				if(md == map) { 
					Util.centerOn(map, map.getMapPoint(), false); 
			
					mapper.firePropertyChange("CurrentMap", null, map);
				} 
				SendMsg.mapChanged(md);
			}

			mb.BuildHexMap(true);
			mb.rebuildDisplay();

			if(md == map) 
				mb.repaint();
		} 
	} 

	/* move single icon to another icon */
	public void moveIcon(BaseIcon sbi, BaseIcon dbi) { 

		if(sbi.getType() < 140 || 
				sbi.getType() > 190)
			return;

		if(sbi.parentIcon != null) 
			sbi.parentIcon.removeItem(sbi); 

		else if(sbi.getParentMap() != null) {
			sbi.getParentMap().removeIcon(sbi, false, false);
		} 
		if(sbi.getParent() != null)
			tm.removeNodeFromParent(sbi);
		tm.insertNodeInto(sbi, dbi, dbi.getChildCount());
		if(dbi.isMutable()) 
			dbi.addItem(sbi); 
		else 
			sbi.setSelected(false); 
	} 

	/* move selected icons to another icon */
	public void moveIcons(BaseIcon dbi) { 
		ArrayList<BaseIcon> list = getSelectedIcons(); 
		for(BaseIcon bi : list) // note sanity check on icon type in move function
			moveIcon(bi, dbi); 
	} 

	/**
	 * Moves each selected node to the end of ai's children, scrolls ai into view and fires
	 * PropChanged.
	 */
	public void moveToAdventure(AdventureIcon ai) {
		TreePath[] selPaths = cTree.getSelectionPaths();
		for(int i = 0; i < selPaths.length; i++) { 
			BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent(); 
			tm.removeNodeFromParent(bi); 
			tm.insertNodeInto(bi, ai, ai.getChildCount()); 
		} 
		cTree.scrollPathToVisible(new TreePath(ai.getPath())); 
		Mapper.getInstance().firePropertyChange("PropChanged"); 
	}
}
