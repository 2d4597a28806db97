package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.FolderIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.PartyIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeCellEditor;
import com.raltaRen.Werks.impl.CampaignTreeCellRenderer;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Pair;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import org.jdesktop.swingworker.SwingWorker;

public class TopLevel extends MyFrame implements KeyListener {
	private static final String MasterTitle = Mapper.res.getString("gmMsg") + " v" + Version.getShortVersionString();

	private Mapper mapper = Mapper.getInstance();

	private HashMap<Long,BaseIcon> iconTable = new HashMap<Long,BaseIcon>();
	public String campaignSN;

	CampaignIcon campaign;

	final CampaignTreeModel tm = new CampaignTreeModel(null,true);

	JMenuItem mapItem;
	public MapDisplay map;
	
	public DnDJTree cTree;

	JTextArea msgText = new JTextArea();
	public JTextArea noteText = new JTextArea();

	public String fileName;

	JToggleButton zoomToggle;
	JToggleButton roundToggle;
	JToggleButton measureToggle;

	BaseIcon adventureRoot;
	BaseIcon mapRoot;
	BaseIcon charRoot;
	BaseIcon npcRoot;
	BaseIcon itemRoot;
	BaseIcon imageRoot;
	BaseIcon soundRoot;
	BaseIcon docRoot;
	BaseIcon movieRoot;
	private BaseIcon clientRoot;
	BaseIcon partyRoot;
	BaseIcon urlRoot;

	private int campaignSID;

	private boolean campaignImported;

	boolean modified;

	public String greetingImage;
	public String greetingSound;
	public String greetingMsg;

	private BaseIcon loadingIcon;
	class CampaignWriter extends SwingWorker<Void,Void> {
		boolean ignore_modified;
		CampaignWriter() {
			this(false);
		}
		CampaignWriter(boolean ignore_modified) {
			this.ignore_modified = ignore_modified;
		}
		protected Void doInBackground() throws Exception {
			// Nothing is written in demo mode, or when the campaign is unmodified, unless the
			// writer was told to ignore the flag.
			if(!Mapper.isDemo2() && (modified || ignore_modified)) {
				mapper.disableInput();
				mapper.startSaving();
				writeCampaignXML();
			}
			return null;
		}
		/**
		 * Runs even when nothing was written, so enableInput and finishSaving can be called
		 * without matching disable and start calls.
		 */
		protected void done() {
			mapper.enableInput();
			mapper.finishSaving();
		}
	}

	private void clearAllData() {
		campaignImported = false;
		greetingSound = null;
		greetingImage = null;
		greetingMsg = null;

		removeQDDs();
		if(Mapper.roundPanel != null) {
			RoundPanel rp = Mapper.roundPanel;
			// Mapper.roundPanel is cleared before rp.endCombat, so any code that runs during
			// teardown already sees no active combat. endCombat uses the same order.
			mapper.removeRoundPanel();
			Mapper.roundPanel = null;
			rp.endCombat();
			roundToggle.setSelected(false);
		}
		// The calendar icon is removed in both branches, but the field is nulled only when
		// calendars are enabled.
		if(Mapper.config.calendarEnabled()) {
			if(mapper.calIcon != null) mapper.removeCalIcon();
			mapper.calIcon = null;
		}
		else if(mapper.calIcon != null)
			mapper.removeCalIcon();

		noteText.setText(null);
		msgText.setText(null);
		removeAllScripts();
		Mapper.clearMapThumbWindow();
		// Fired before map is nulled, so listeners still receive the outgoing map as the old
		// value.
		mapper.firePropertyChange("CurrentMap", map, null);
		Mapper.chatPanel.clearText(false);
		Mapper.iconOverlay.clearIcons(true);
		zoomToggle.setSelected(false);
		removeMapPanes();
		map = null;
		campaignSN = null;
		campaignSID = 0;
		iconTable.clear();
		if(tm.getRoot() != null) freeTree((BaseIcon)tm.getRoot());
		if(cTree != null) cTree.setModel(null);
		ImageCache.clearImageCache();
	}

	private void newCampaign(String name) {
		// The new root is built before clearAllData, but nothing uses it until after the old tree
		// has been freed.
		BaseIcon rbi = new BaseIcon("root",false);
		mapper.disableInput();
		clearAllData();
		fileName = null;
		if(Mapper.config.calendarEnabled()) {
			mapper.calIcon = new NewCalIcon2();
			mapper.addCalIcon();
		}
		campaign = new CampaignIcon(name);
		rbi.add(campaign);
		adventureRoot = new AdventureIcon(Mapper.res.getString("adv"),false);
		campaign.add(adventureRoot);
		mapRoot = new MapIcon(Mapper.res.getString("maps"),false);
		campaign.add(mapRoot);
		charRoot = new CharacterIcon(Mapper.res.getString("chars"),false);
		campaign.add(charRoot);
		npcRoot = new CharacterIcon(Mapper.res.getString("npcs"),false);
		// 80*2 is 160, the code that duplicateTree copies as a CharacterIcon.
		npcRoot.setType(80*2);
		campaign.add(npcRoot);
		itemRoot = new ItemIcon(Mapper.res.getString("items"),false);
		campaign.add(itemRoot);
		imageRoot = new ImgIcon(Mapper.res.getString("images"),false);
		campaign.add(imageRoot);
		soundRoot = new SoundIcon(Mapper.res.getString("sounds"),false);
		campaign.add(soundRoot);
		docRoot = new DocIcon(Mapper.res.getString("docs"),false);
		campaign.add(docRoot);
		movieRoot = new MovieIcon(Mapper.res.getString("movies"),false);
		campaign.add(movieRoot);
		urlRoot = new UrlIcon(Mapper.res.getString("urls"),false);
		campaign.add(urlRoot);
		// The party root hangs off the hidden root rather than the campaign, so it sits beside the
		// campaign node.
		partyRoot = new PartyIcon(Mapper.res.getString("parties"),false);
		rbi.add(partyRoot);
		// The tree is built and configured only the first time. Later campaigns just swap the root
		// and reattach the model that clearAllData detached.
		if(tm.getRoot() == null) {
			tm.setRoot(rbi);
			cTree = new DnDJTree(tm,this);
			ToolTipManager.sharedInstance().registerComponent(cTree);
			cTree.putClientProperty("JTree.lineStyle", "Angled");
			cTree.setEditable(true);
			cTree.setRootVisible(false);
			cTree.setShowsRootHandles(true);
			cTree.setCellEditor(new CampaignTreeCellEditor(cTree,true));
			cTree.setCellRenderer(new CampaignTreeCellRenderer());
			cTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		} else {
			tm.setRoot(rbi);
			cTree.setModel(tm);
		}
		if(mapItem != null) mapItem.setEnabled(false);
		iconTable.clear(); // doing a nuke-n-pave
		setModified(false);
		startAutoSave();
		SendMsg.clearAll();
		mapper.enableInput();
	}

	/**
	 * Children are freed depth first. The parent is read before detaching because it decides below
	 * whether the node is disposed.
	 */
	private void freeTree(BaseIcon bi) {
		while(bi.getChildCount() > 0) freeTree((BaseIcon)bi.getFirstChild());
		BaseIcon pbi = (BaseIcon)bi.getParent();
		bi.removeFromParent();
		// A map with a parent map has its icons removed instead of being disposed. Children of a
		// map node are never disposed here.
		if(bi.isMap() && ((MapIcon)bi).getParentMap() != null)
			((MapIcon)bi).getParentMap().removeAllIcons(true);
		else if(pbi == null || (pbi != null && !pbi.isMap()))
			bi.dispose();
	}

	public void addSNpart(String snp) {
		// Null or empty parts are ignored, and the rest are appended in the order they arrive.
		if(snp != null && snp.length() > 0) {
			if(campaignSN == null) campaignSN = snp;
			else campaignSN += snp;
		}
	}

	public void setLoadingIcon(BaseIcon bi) {
		loadingIcon = bi;
	}

	public BaseIcon duplicateTree(BaseIcon bi, BaseIcon pn,
	boolean bump_num, boolean append_num) {
		BaseIcon nbi = null;
		// Only these type codes can be copied. Any other type returns null, so that node and its
		// whole subtree are left out of the copy.
		switch(bi.getType()) {
			case 125:
				nbi = new FolderIcon((FolderIcon)bi); break;
			case 140:
				nbi = new ItemIcon((ItemIcon)bi); break;
			case 160:
				nbi = new CharacterIcon((CharacterIcon)bi); break;
			case 170:
				nbi = new DocIcon((DocIcon)bi); break;
			case 172:
				nbi = new UrlIcon((UrlIcon)bi); break;
			case 177:
				nbi = new MovieIcon((MovieIcon)bi); break;
			case 180:
				nbi = new ImgIcon((ImgIcon)bi); break;
			case 190:
				nbi = new SoundIcon((SoundIcon)bi); break;
			case 230:
				nbi = new EncounterIcon((EncounterIcon)bi); break;
			default:
				System.out.println("2." + Mapper.res.getString("unType") + bi.getType());
				return null;
		}
		nbi.setId();
		if(nbi.getComp() != null) {
			if(Mapper.config.iconTooltipsEnabled())
				ToolTipManager.sharedInstance().registerComponent(nbi.getComp());
			else
				ToolTipManager.sharedInstance().unregisterComponent(nbi.getComp());
		}
		// The counter lives on the source icon, so repeated pastes of the same icon go on
		// numbering from where the last one stopped.
		if(bump_num && bi.isPlayableIcon()) {
			bi.pasteCount++;
			if(bi.pasteCount > 0 && append_num) {
				String name = nbi.currentName();
				if(Mapper.config.prependNums()) {
					char start_char = (char)0;
					// A leading '~' or '!' is removed before the number is parsed and put back in
					// front of the new "#n " prefix.
					if(name.startsWith("~") || name.startsWith("!")) {
						start_char = name.charAt(0);
						name = name.substring(1);
					}
					// With prepended numbers, a name like "#3 Goblin" becomes "Goblin" and raises
					// pasteCount to at least 4. If there is no space after '#', the substring
					// throws, the name is kept whole and the count stays as it was.
					if(name.startsWith("#")) {
						int c = 0;
						int idx = name.indexOf(' ');
						try {
							c = Integer.parseInt(name.substring(1,idx));
							name = name.substring(idx+1);
						} catch(Exception ex) {}
						if(c >= bi.pasteCount) bi.pasteCount = c+1;
					}
					if(start_char != (char)0)
						nbi.setName(Character.toString(start_char)+"#"+bi.pasteCount + " " + name);
					else
						nbi.setName("#"+bi.pasteCount+" "+name);
				} else {
					// With appended numbers, "Goblin  #2" becomes "Goblin" with the spaces before
					// '#' trimmed, and pasteCount rises to at least 3. If the text after '#' is
					// not a number, the name is kept as it is.
					int idx = name.lastIndexOf('#');
					if(idx != -1) {
						int c = 0;
						try {
							c = Integer.parseInt(name.substring(idx+1));
							while(idx > 0 && name.charAt(idx-1) == ' ') idx--;
							name = name.substring(0,idx);
						} catch(Exception ex) {}
						if(c >= bi.pasteCount) bi.pasteCount = c+1;
					}
					nbi.setName(name+" #"+bi.pasteCount);
				}
			}
		}
		// With no parent, the copy is neither registered nor attached, but its children are still
		// attached under it.
		if(pn != null) {
			addIconToTable(nbi);
			pn.add(nbi);
		}
		int j = bi.getChildCount();
		for(int i=0;i<j;i++) {
			BaseIcon child = (BaseIcon)bi.getChildAt(i);
			duplicateTree(child,nbi,bump_num,append_num);
		}
		return nbi;
	}

	public void playSound(boolean send_to_players, String s) {
		File f = new File(FileUtil.addContent(s));
		if(f.exists()) {
			try {
				// A script can veto the sound. The veto message is then taken as a replacement
				// file, and nothing plays if that file does not exist.
				KWScript.fireVetoableChange("SoundEvent",null,s);
			} catch(PropertyVetoException ex) {
				f = new File(FileUtil.addContent(ex.getMessage()));
				if(!f.exists()) return;
			}
			Mapper.audioPanel.playSound(send_to_players,f);
		}
	}

	public void startCombat() {
		if(Mapper.roundPanel == null) {
			roundToggle.setSelected(true);
			playSound(true,Mapper.csp.combatStartSound());
			if(Mapper.config.anncEvents()) {
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setMasterMsg("Combat has begun!");
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
			// The round panel is created before the event fires, so listeners receive it.
			Mapper.roundPanel = new RoundPanel(0);
			if(Mapper.config.useBigRP()) mapper.addRoundPanel();
			SendMsg.roundPanel(null);
			fireEvent(new CombatEvent(Mapper.roundPanel,1,
				0,Mapper.roundPanel.getInit()));
		}
	}

	public void endCombat() {
		if(Mapper.roundPanel != null) {
			RoundPanel rp = Mapper.roundPanel;
			mapper.removeRoundPanel();
			Mapper.roundPanel = null;
			rp.endCombat();
			if(Mapper.config.anncEvents()) {
				ChatMsg msg = new ChatMsg();
				msg.setIgnoreChatter(true);
				msg.setMasterMsg("Combat has finished.");
				msg.setToMaster(true);
				msg.setToPlayers(true);
				msg.send();
			}
			fireEvent(new CombatEvent(rp,2,-1,-100000));
			mapper.firePropertyChange("CombatEnded");
			roundToggle.setSelected(false);
		}
	}

	public void measureAction() {
		// With no map, measuring is forced off and the toggle is cleared.
		if(map == null) {
			mapper.measuring = false;
			measureToggle.setSelected(false);
			return;
		}
		// Returns when the toggle already matches, so the pickup, targeting and banding aborts run
		// only on a real change.
		if(mapper.measuring == measureToggle.isSelected()) return;
		mapper.measuring = measureToggle.isSelected();
		map.abortPickup();
		map.abortTargeting();
		map.cleanupAfterBanding();
		if(mapper.measuring) {
			map.setCursor(Mapper.getInstance().cursor_pointing);
		} else {
			map.setCursor(Cursor.getDefaultCursor());
		}
	}

	private void roundAction(ActionEvent e) {
		if(roundToggle.isSelected()) {
			startCombat();
		} else {
			if(Mapper.roundPanel != null) {
				// shift-click ends combat without asking
				if((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0
				&& Mapper.roundPanel.getRound() != 0) {
					// The confirmation is asked only after the first round has started. Only an
					// explicit No keeps combat running; closing the dialog ends it.
					int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),Mapper.res.getString("endCombat1"),Mapper.res.getString("endCombat2"),JOptionPane.YES_NO_OPTION);
					if(r == JOptionPane.NO_OPTION) {
						roundToggle.setSelected(true);
						return;
					}
				}
				endCombat();
			}
		}
	}

/***************************** MESSAGING STUFF ************************/
	public void SendMessageToClient(String id, String msg) {
		BaseIcon bi = findClientNode(id);
		if(bi != null) {
			SendMsg.message(bi,msg);
			addMsgText(null,msg);
		}
	}
	public void sendMessageAction(final BaseIcon bi) {
		if(bi != null) {
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String r = msgDialog(bi.currentName());
				if(r != null) {
					SendMsg.message(bi,r);
					addMsgText(null,r);
				}
			}
			});
		}
	}
	private void disconnectAllClients() {
		// The client list is taken before clientRoot is dropped.
		ArrayList<BaseIcon> clients = getClients();
		clientRoot = null; // let it get GCed now
		for(BaseIcon bi : clients) {
			((ClientIcon)bi).client.disconnect();
		}
	}
	private void sendMessageToAllAction() {
		String r = msgDialog("all");
		if(r == null) return;
		for(BaseIcon bi : getClients())
			SendMsg.message(bi,r);
		addMsgText(null,r);
	}

/***************************** LOAD/SAVE STUFF ************************/
	private boolean hasDemo(String fileName) {
		return "defs/3rdEdition.xml".equals(fileName)
		 || "defs/4thEdition.xml".equals(fileName);
	}
	private void selectDemoCampaign() {
		if(campaign != null && modified && !Mapper.isDemo2()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),Mapper.res.getString("mod1"),Mapper.res.getString("mod2"),JOptionPane.YES_NO_OPTION);
			if(r == JOptionPane.NO_OPTION) return;
		}
		ArrayList<Pair<String>> defs = new ArrayList<Pair<String>>();
		// The list is copied, so removing non-demo entries leaves the configured list unchanged.
		defs.addAll(Mapper.config.getDefs());
		for(Iterator<Pair<String>> it=defs.iterator();it.hasNext();) {
			Pair<String> p = it.next();
			if(!hasDemo(p.getSecond())) it.remove();
		}
		if(defs.size() > 0) {
			final JComboBox defCombo = new JComboBox<Object>(defs.toArray());
			defCombo.setEditable(false);
			Object[] options = {Mapper.res.getString("ok"),Mapper.res.getString("cancel")};
			JPanel p = new JPanel(new BorderLayout());
			JLabel l = new JLabel(Mapper.res.getString("ldc2"));
			p.add(l,BorderLayout.NORTH);
			p.add(Box.createVerticalStrut(10),BorderLayout.CENTER);
			p.add(defCombo,BorderLayout.SOUTH);
			int r = KOptionPane.showOptionDialog(Mapper.getFrame(),p,Mapper.res.getString("ldc1"),JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
			if(r != JOptionPane.OK_OPTION) return;
			final String defID = defs.get(defCombo.getSelectedIndex()).getSecond();
			// The demo is loaded off the event thread.
			new SwingWorker<Void,Void>() {
				protected Void doInBackground() throws Exception {
					loadDemoCampaign(defID);
					return null;
				}
			}.execute();
		}
	}
	private void newCampaignAction() {
		if(campaign != null && modified) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(),Mapper.res.getString("mod1"),Mapper.res.getString("mod2"),JOptionPane.YES_NO_OPTION);
			if(r == JOptionPane.NO_OPTION) return;
		}
		ArrayList<Pair<String>> defs = Mapper.config.getDefs();
		if(defs.size() > 0) {
			final JComboBox defCombo = new JComboBox<Object>(defs.toArray());
			defCombo.setEditable(false);
			int i=0;
			for(Pair<String> p : defs) {
				if(p.getSecond().equals(Mapper.config.getDef())) {
					defCombo.setSelectedIndex(i);
					break;
				}
				i++;
			}
			Object[] options = {Mapper.res.getString("ok"),Mapper.res.getString("cancel")};
			Object[] message = new Object[4];
			JLabel l = new JLabel(Mapper.res.getString("nc1"));
			message[0] = l;
			message[1] = defCombo;
			l = new JLabel(Mapper.res.getString("nc2"));
			message[2] = l;
			final JTextField tf = new JTextField(Mapper.res.getString("mod2"));
			message[3] = tf;
			// Queued so that focus and selection are applied once the dialog is showing.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tf.selectAll();
				tf.requestFocus();
			}
			});
			int r = KOptionPane.showOptionDialog(Mapper.getFrame(),message,Mapper.res.getString("mod2"),JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
			if(r != JOptionPane.OK_OPTION) return;
			int idx = defCombo.getSelectedIndex();
			String sd = defs.get(idx).getSecond();
			if(!sd.equals(Mapper.config.getDef())) {
				String old_def = Mapper.config.getDef();
				CSParser old_csp = Mapper.csp;
				removeQDDs();
				Mapper.config.setDef(sd);
				Mapper.config.save();
				Mapper.csp = new CSParser();
				try {
					Mapper.csp.loadDefinition(MyProps.getWorkingDir() + "/" + Mapper.config.getDef());
				} catch(Exception ex) {
					Mapper.csp.setErrorString(ex.toString());
				}
				// If the new definition fails to load, the old definition and parser are restored
				// and the config is saved again. Only a successful switch disposes the old parser.
				if(!Mapper.csp.isValid()) {
					String err = Mapper.csp.getErrorString();
					Mapper.config.setDef(old_def);
					Mapper.config.save();
					Mapper.csp = old_csp;
					JOptionPane.showMessageDialog(Mapper.getFrame(),Mapper.res.getString("defErr1")+err);
				} else if(old_csp != null)
					old_csp.dispose();
				// Runs whether or not the switch succeeded, so the title and description follow
				// whichever parser is now active.
				Mapper.csp.setContentDir(Mapper.config.getContentDir());
				setTitle(MasterTitle + " - " + Mapper.csp.getID());
				loadDescFile();
			}
			newCampaign(tf.getText());
		}
	}
	public void saveCampaignAction(boolean in_thread) {
		// An imported or unnamed campaign always asks for a file. The imported flag clears only
		// once a name is chosen.
		if(fileName == null || campaignImported) {
			fileName = loadSaveDialog(false,false);
			if(fileName != null) campaignImported = false;
		}
		if(fileName != null) {
			// A threaded save passes true, so it writes even an unmodified campaign.
			if(in_thread) (new CampaignWriter(true)).execute();
			else {
				mapper.disableInput();
				writeCampaignXML();
				mapper.enableInput();
			}
		}
	}

	private void saveCampaignAsAction() {
		if(!Mapper.isDemo2()) {
			String f;
			f = loadSaveDialog(false,false);
			if(f != null) {
				fileName = f;
				if(fileName != null) campaignImported = false;
				(new CampaignWriter(true)).execute();
			}
		}
	}
/***************************** END LOAD/SAVE STUFF ************************/

/***************************** NEW ADVENTURE STUFF ************************/
	private void newAdventureAction() {
		String result = "";
		// An empty name asks again, and Cancel returns null and aborts.
		while(result.length() == 0) {
			result = (String)JOptionPane.showInputDialog(Mapper.getFrame(),
				Mapper.res.getString("newAdv1"),
				Mapper.res.getString("newAdv2"),
				JOptionPane.PLAIN_MESSAGE,
				null,
				null,
				null);
			if(result == null) return;
		}
		BaseIcon bi = new AdventureIcon(result);
		tm.insertNodeInto(bi, adventureRoot, adventureRoot.getChildCount());
		cTree.scrollPathToVisible(new TreePath(bi.getPath()));
		Mapper.getInstance().firePropertyChange("PropChanged");
	}
/***************************** END NEW ADVENTURE STUFF ************************/
}
