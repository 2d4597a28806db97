package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Main frame. It owns the shared toolbar and the campaign tree that the popup menus built here are
 * attached to.
 */
public class TopLevel extends MyFrame
					  implements KeyListener{
	
	JButton 		openCampaignButton,
					saveCampaignButton;
	public JToolBar		toolBar			= new MyToolBar("raltaRen.Werks");
	public DnDJTree			cTree;
	
	JToggleButton 	zoomToggle,
					confirmToggle,
					measureToggle;
	
	JToggleButton 	awayToggle,
					threatToggle,
					noClientsToggle,
					chatAsToggle;
	JToggleButton pubGameToggle;
	JToggleButton broadcastToggle;
	JToggleButton browseToggle;
	
	BaseIcon	adventureRoot,
				mapRoot;
	
	/**
	 * Builds the toolbar's customization menu. Each checkbox stores its flag, saves the config,
	 * then adds or removes exactly one toolbar button.
	 */
	private JPopupMenu createToolbarMenu() {
		JPopupMenu 	menu	= null;
		JMenuItem	item;
		
		menu = new JPopupMenu();
		
		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("openPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				// The flag is written before the index is computed. The index only reads flags of
				// earlier buttons, so this button's own flag never shifts its position.
				Mapper.config.setShowOpenCampaign(cb.isSelected());
				saveConfig();
				if (Mapper.config.showOpenCampaign()) {
					toolBar.add(openCampaignButton, 0);
				}else {
					toolBar.remove(openCampaignButton);
				}
				// Adding or removing on a showing toolbar does not re-layout it, so without these
				// calls the change stays invisible until some later layout pass.
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		// Setting the state here fires no ActionEvent, so initializing the checkbox neither saves
		// the config nor touches the toolbar.
		item.setSelected(Mapper.config.showOpenCampaign());
		
		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("savePMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowSaveCampaign(cb.isSelected());
				saveConfig();
				if (Mapper.config.showSaveCampaign()) {
					// The insertion index is the number of visible buttons that precede this one
					// in a fixed order: open, save, browse, pubGame, broadcast, away, noClients,
					// one fixed entry, chatAs, threat, confirm, zoom, measure. Every handler must
					// count the same predecessors, or re-shown buttons land out of order.
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					
					toolBar.add(saveCampaignButton, idx);
				}else {
					toolBar.remove(saveCampaignButton);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showSaveCampaign());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("bPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowBrowse(cb.isSelected());
				saveConfig();
				if (Mapper.config.showBrowse()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					
					toolBar.add(browseToggle, idx);
				}else {
					toolBar.remove(browseToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showBrowse());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("pgPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowPubGame(cb.isSelected());
				saveConfig();
				if (Mapper.config.showPubGame()) {
					// Example: open and browse shown, save hidden gives idx 2, so pubGame goes
					// directly after browse.
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					
					toolBar.add(pubGameToggle, idx);
				}else {
					toolBar.remove(pubGameToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showPubGame());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("brPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowBroadcast(cb.isSelected());
				saveConfig();
				if (Mapper.config.showBroadcast()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					
					toolBar.add(broadcastToggle, idx);
				}else {
					toolBar.remove(broadcastToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showBroadcast());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("afkPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowAway(cb.isSelected());
				saveConfig();
				if (Mapper.config.showAway()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;

					toolBar.add(awayToggle, idx);
				}else {
					toolBar.remove(awayToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showAway());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("nccPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowNoClients(cb.isSelected());
				saveConfig();
				if (Mapper.config.showNoClients()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					
					// The toggle is synced before it becomes visible. Selected means clients are
					// not allowed.
					noClientsToggle.setSelected(!Mapper.config.clientsAllowed());
					toolBar.add(noClientsToggle, idx);
				}else {
					toolBar.remove(noClientsToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showNoClients());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("caPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowChatAs(cb.isSelected());
				saveConfig();
				if (Mapper.config.showChatAs()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;

					idx++;	// one fixed toolbar entry precedes the following buttons
					toolBar.add(chatAsToggle, idx);
				}else {
					toolBar.remove(chatAsToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showChatAs());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("taPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowThreatButton(cb.isSelected());
				saveConfig();
				if (Mapper.config.showThreatButton()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					idx++;	// one fixed toolbar entry precedes the following buttons
					if (Mapper.config.showChatAs()) idx++;
					
					toolBar.add(threatToggle, idx);
				}else {
					toolBar.remove(threatToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showThreatButton());
		
		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("ccmPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowConfirm(cb.isSelected());
				saveConfig();
				if (Mapper.config.showConfirm()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					// This is the same fixed entry counted in the chat-as and threat handlers. It
					// is always counted, whatever the flags.
					idx++;
					if (Mapper.config.showChatAs()) idx++;
					if (Mapper.config.showThreatButton()) idx++;
					
					toolBar.add(confirmToggle, idx);
				}else {
					toolBar.remove(confirmToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showConfirm());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("zPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowZoom(cb.isSelected());
				saveConfig();
				if (Mapper.config.showZoom()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					idx++;
					if (Mapper.config.showChatAs()) idx++;
					if (Mapper.config.showThreatButton()) idx++;
					if (Mapper.config.showConfirm()) idx++;
					
					toolBar.add(zoomToggle, idx);
				}else {
					toolBar.remove(zoomToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showZoom());

		menu.add(item = new JCheckBoxMenuItem(Mapper.res.getString("mPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem	cb	= (JCheckBoxMenuItem) e.getSource();
				
				Mapper.config.setShowMeasure(cb.isSelected());
				saveConfig();
				if (Mapper.config.showMeasure()) {
					int idx = 0;
					if (Mapper.config.showOpenCampaign()) idx++;
					if (Mapper.config.showSaveCampaign()) idx++;
					if (Mapper.config.showBrowse()) idx++;
					if (Mapper.config.showPubGame()) idx++;
					if (Mapper.config.showBroadcast()) idx++;
					if (Mapper.config.showAway()) idx++;
					if (Mapper.config.showNoClients()) idx++;
					
					idx++;
					if (Mapper.config.showChatAs()) idx++;
					if (Mapper.config.showThreatButton()) idx++;
					if (Mapper.config.showConfirm()) idx++;
					if (Mapper.config.showZoom()) idx++;

					// Example: only open and zoom shown gives 1 (open) + 1 (fixed entry) + 1
					// (zoom) = 3.
					toolBar.add(measureToggle, idx);
				}else {
					toolBar.remove(measureToggle);
				}
				toolBar.invalidate();
				toolBar.validate();
				toolBar.repaint();
			}
		});
		item.setSelected(Mapper.config.showMeasure());
		
		// The invoker is set so the popup has the toolbar as its owner without being shown first.
		menu.setInvoker(toolBar);

		return menu;
	}
	
	/** Build a basic menu with move targets, party, xp and cut/delete/remove entries
		@return created menu
	*/
	private JPopupMenu createBasicMenu(KTree tree, BaseIcon fbi, boolean enable_cut) {
		JPopupMenu 	menu 	= null;
		JMenu		sub	= null,
					sub2	= null;
		JMenuItem	item;
		BaseIcon	bi;

		menu = new JPopupMenu();
		
		/** Adventures **/
		sub = (JMenu) menu.add(new JMenu(Mapper.res.getString("mtaPMenu")));
		// If adventureRoot is null, getNextNode throws, the exception is swallowed and bi stays
		// null. The loop then does nothing, and the adventures submenu is still added, empty.
		bi	= adventureRoot;
		try {
			bi = (BaseIcon) bi.getNextNode();
		}catch(NullPointerException ex) {}
		for(; bi != null; bi=(BaseIcon) bi.getNextNode()) {
			// Maps are grouped under the most recent adventure seen. Maps met before any adventure
			// are skipped because sub2 is still null.
			if (bi.isAdventure()) {
				sub2 = (JMenu) sub.add(new JMenu(bi.currentName()));
				
			}else if (bi.isMap()) {
				if (sub2 != null) {
					// The listener captures a final copy, because bi keeps moving as the loop
					// advances.
					final BaseIcon icon = bi;
					item = sub2.add(new JMenuItem(bi.currentName()));
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							moveCharacterAction((MapIcon) icon, null);
						}
					});
				}
				
				
			}else if (bi.getType() == 110 && bi.isMutable() == false) {	// adventures done
				// The walk stops at the first immutable type-110 node, so nodes after it are never
				// listed as adventures.
				break;
				
			}
		}
		
		/** Maps **/
		bi	= mapRoot;
		try {
			bi = (BaseIcon) bi.getNextNode();
		}catch(NullPointerException ex) {}
		boolean do_menu = true;
		// The walk stops at the first non-map node after mapRoot. The submenu is created only once
		// a map is found, so no empty maps entry appears.
		for(; bi != null && bi.isMap(); bi=(BaseIcon) bi.getNextNode()) {
			if (do_menu) {
				sub = (JMenu) menu.add(new JMenu(Mapper.res.getString("mtmPMenu")));
				do_menu = false;
			}

			final BaseIcon icon = bi;
			item = sub.add(new JMenuItem(bi.currentName()));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					moveCharacterAction((MapIcon) icon, null);
				}
			});
		}

		// The party submenu is offered only for a given icon.
		if (fbi != null) {
			menu.add(new MyMenuSeparator());

			/** parties **/
			menu.add(sub = new JMenu(Mapper.res.getString("ptyPMenu")));
			
			// new party
			sub.add(item = new JMenuItem(Mapper.res.getString("nPMenu")));
			item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// A null result from newParty means no party was created, and nothing is
						// joined.
						String r = TopLevel.getInstance().newParty();
						if (r != null) 
							TopLevel.getInstance().joinParty(fbi, r);
						
					}
				});
	
			if (fbi.getParty() != null) {
				// leave party
				sub.add(item = new JMenuItem(Mapper.res.getString("rPMenu")));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Joining a null party takes the icon out of its current party.
						TopLevel.getInstance().joinParty(fbi, null);
							
					}
				});
			}
			//
			// build list of parties
			//
			buildPartyMenu(fbi, sub);
			
		}
		//
		// awards/xp
		//
		menu.add(new MyMenuSeparator());
		
		// Award XP is listed even when fbi is null, and awardXP receives fbi as passed.
		menu.add(item = new JMenuItem(Mapper.res.getString("axpPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				awardXP(fbi);
			}
		});

		// Reset is offered only when the icon already has XP.
		if (fbi != null && fbi.hasXP()) {
			menu.add(item = new JMenuItem(Mapper.res.getString("rxpPMenu")));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					resetXP(fbi);
				}
			});
		}
		
		/** deleting **/
		
		menu.add(new MyMenuSeparator());
		
		menu.add(item = new JMenuItem(Mapper.res.getString("cPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cutAction(tree, null);
			}
		});
		// Cut stays in the menu but is disabled when enable_cut is false, so the item positions do
		// not change.
		item.setEnabled(enable_cut);
		
		menu.add(item = new JMenuItem(Mapper.res.getString("delPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteAction(null, true);
			}
		});
		
		menu.add(new MyMenuSeparator());
		
		menu.add(item = new JMenuItem(Mapper.res.getString("remPMenu")));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeAction(null);
			}
		});

		// The invoker is always cTree, whichever tree was passed in. The cut action still works on
		// the passed tree.
		menu.setInvoker(cTree);

		return menu;
	}

	
}
