package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.IComp;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;
import org.jdesktop.swingworker.SwingWorker;

public class TopLevel extends MyFrame implements KeyListener
{
    private Mapper mapper = Mapper.getInstance();
    final CampaignTreeModel tm = new CampaignTreeModel(null, true);
    public MapDisplay map;
    public JTabbedPane ctabPane = new JTabbedPane();
    public final JTabbedPane mapPane = new MyTabPane();
    public DnDJTree cTree;
    BaseIcon adventureRoot;
    BaseIcon mapRoot;

    /**
     * Holds one Undo per menu bar, so setUndoText can reach every one of them.
     */
    private HashMap<JMenuBar, Undo> undoMenuTable = new HashMap<JMenuBar, Undo>();

    /**
     * An immutable node gets only the new/import items, and only for a single selection; otherwise
     * this returns null. A mutable node with several items selected still gets the edit, move and
     * delete entries.
     */
    private JPopupMenu createAdventureMenu(KTree tree, final BaseIcon bi, boolean single)
    {
        JPopupMenu menu=null;
        JMenuItem item;
        menu=new JPopupMenu();
    	if (!bi.isMutable())
    	{
    		if (single)
    		{
    			menu.add(item=new JMenuItem(Mapper.res.getString("naPMenu")));
    	    	item.addActionListener(new ActionListener()
    	    	{
    	            @Override
					public void actionPerformed(ActionEvent e)
    	            {
    	            	newAdventureAction();
    	            }
    	        });
    			menu.add(item=new JMenuItem(Mapper.res.getString("nfPMenu")));
    	    	item.addActionListener(new ActionListener()
    	    	{
    	            @Override
					public void actionPerformed(ActionEvent e)
    	            {
    	            	newFolderAction(bi);
    	            }
    	        });
    			menu.add(item=new JMenuItem(Mapper.res.getString("iaPMenu")));
    	    	item.addActionListener(new ActionListener()
    	    	{
    	            @Override
					public void actionPerformed(ActionEvent e)
    	            {
    	            	mapper.disableInput();
					importAdventure(); 
    	            	mapper.enableInput();
    	            }
    	        });
    	
    	        menu.setInvoker(cTree);
    	        return menu;
    		}
    		return null;
    	}

		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("ndPMenu")));
			// Items blocked by the demo checks are still shown, just disabled.
			item.setEnabled(!Mapper.isDemo());
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	newDocAction(bi);
			        }
			   });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nfPMenu")));
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newFolderAction(bi);
	            }
	        });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("niPMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newImageAction(bi);	
	            }
	        });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nmPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
				newMapAction();
	            }
	        });
		}
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nmovPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newMovieAction(bi);
	            }
	        });
		}
		
        if (single)
        {
        	menu.add(new MyMenuSeparator());
        }

		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("imPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	mapper.disableInput();
				importMap(bi); 
	            	mapper.enableInput();
	            }
	        });
		}
		
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("xaPMenu")));
			item.setEnabled(!Mapper.isDemo3());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	mapper.disableInput();
				exportItem(bi);
	            	mapper.enableInput();
	            }
	        });
		}
		
		// The edit entries are added for single and multiple selections alike.
		createPopupEditMenu(tree,bi,menu);
	        
        menu.add(new MyMenuSeparator());
        
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("renPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	renameAction(null);
			        }
			   });
		}

        createMovePopupMenu(tree,bi,menu);
        
        menu.add(new MyMenuSeparator());
        
        menu.add(item=new JMenuItem(Mapper.res.getString("delPMenu")));
        item.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
            	deleteAction(bi, true);
            }
        });

        menu.setInvoker(cTree);
        return menu;
    }
    /**
     * Always returns a menu, even when nothing was added to it (several items selected on an
     * immutable node).
     */
    private JPopupMenu createCampaignMenu(final BaseIcon bi, boolean single)
    {
        JPopupMenu menu=null;
        JMenuItem item;
        menu=new JPopupMenu();

        if (single)
        {
			menu.add(item=new JMenuItem(Mapper.res.getString("ecMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	// Export runs on a worker thread, so input is disabled and re-enabled off the
	            	// event thread. Import below runs on the event thread.
	            	new SwingWorker<Void, Void> ()
	            	{
						@Override
						protected Void doInBackground() throws Exception
						{
		            		mapper.disableInput();
		            		exportCampaign();
		            		mapper.enableInput();
						return null;
						}
	            	}.execute();
	            }
	        });
	        
	    	menu.add(item=new JMenuItem(Mapper.res.getString("icMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	mapper.disableInput();
	            	importCampaign();
	            	mapper.enableInput();
	            }
	        });
		}
	    
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("ncMenu")));
			item.setEnabled(!Mapper.isDemo2());
	    	item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	newCampaignAction();
	            }
	        });
		}
			
		if (single)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("nfPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	newFolderAction(bi);
			        }
			   });
		}
		
        if (bi.isMutable())
        {
            if (single)
            {
	       	    menu.add(item=new JMenuItem(Mapper.res.getString("renPMenu")));
	       	    item.addActionListener(new ActionListener()
	       	    {
	                    @Override
						public void actionPerformed(ActionEvent e)
	                    {
	                    	renameAction(null);
	                    }
	               });
            }
        }
        menu.setInvoker(cTree);
        return menu;
    }
    /**
     * bi must be a ClientIcon. This returns null for an immutable node or a multiple selection.
     */
    public JPopupMenu createClientMenu(final BaseIcon bi, boolean single)
    {
		if (!bi.isMutable())
		{
			return null;
		}

		JPopupMenu menu=null;
		if (single)
		{
	        menu=new JPopupMenu();
	        JMenuItem item;
	        // The label shows the client's current master mode. Both labels call the same action.
	        if (((ClientIcon)bi).client.masterMode())
	        {
	            item = menu.add(new JMenuItem(Mapper.res.getString("mmPMenu2")));
	        }
	        else
	        {
	            item = menu.add(new JMenuItem(Mapper.res.getString("mmPMenu1")));
	        }
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	SendMsg.enableMasterMode(bi);
	            }
	        });
	        menu.add(item=new JMenuItem(Mapper.res.getString("smPMenu")));
			item.setFont(Mapper.boldFont);
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	sendMessageAction(bi);
	            }
	        });
	
			menu.add(item=new JMenuItem(Mapper.res.getString("scmPMenu")));
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	SendMsg.mapToSelected(bi);
	            }
	        });
	        menu.add(item=new JMenuItem(Mapper.res.getString("dconPMenu")));
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	disconnectAction(bi);
	            }
	        });
		
	        menu.add(item=new JMenuItem(Mapper.res.getString("dconbPMenu")));
	        item.addActionListener(new ActionListener()
	        {
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
				disconnectBlockAction(bi);
	            }
	        });
		
			menu.setInvoker(cTree);
			return menu;
        }
        return null;
    }
    /**
     * This returns null for an immutable party or a multiple selection.
     */
    private JPopupMenu createPartyMenu(final BaseIcon bi, boolean single)
    {
		if (!bi.isMutable())
		{
			return null;
		}

		JPopupMenu menu=null;
		JMenuItem item;
		if (single)
		{
			menu=new JPopupMenu();
			menu.add(item=new JMenuItem(Mapper.res.getString("axpPMenu")));
			item.addActionListener(new ActionListener()
			{
			    @Override
				public void actionPerformed(ActionEvent e)
			    {
			        awardPartyXP(bi.currentName());
			    }
			});
			menu.add(item=new JMenuItem(Mapper.res.getString("saPMenu")));
			item.addActionListener(new ActionListener()
			{
			    @Override
				public void actionPerformed(ActionEvent e)
			    {
			        selectParty(bi);
			    }
			});
			// The entry exists only if a map is loaded when the menu is built. The listener reads
			// map again when it is clicked.
			if (map!=null)
			{
				menu.add(item=new JMenuItem(Mapper.res.getString("mtcmPMenu")));
				item.setFont(Mapper.boldFont);
				item.addActionListener(new ActionListener()
				{
				        @Override
						public void actionPerformed(ActionEvent e)
				        {
				        	moveParty(null,map.getMapIcon(),null);
				        }
				   });
			}
			menu.add(item=new JMenuItem(Mapper.res.getString("renPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	renameAction(bi);
			        }
			   });
			            		
			menu.add(item=new JMenuItem(Mapper.res.getString("delPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
			        	deleteAction(bi, true);
			        }
			   });
			            		
			menu.setInvoker(cTree);
			return menu;
    	}
    	return null;
    }
    private JPopupMenu createPartyMemberMenu(final BaseIcon bi, boolean single)
    {
		JPopupMenu menu = null;
		if (single)
		{
			menu=new JPopupMenu();
			JMenuItem item;
			menu.add(item=new JMenuItem(Mapper.res.getString("rfpPMenu")));
			item.addActionListener(new ActionListener()
			{
			        @Override
					public void actionPerformed(ActionEvent e)
			        {
		        		// remove from party
		        		((PartyMemberIcon)bi).bi.setParty(null);
		        		tm.removeNodeFromParent(bi);
			        }
			   });
			menu.setInvoker(cTree);
			return menu;
    	}
    	return null;
    }
    private JPopupMenu createCDockMenu()
    {
        JPopupMenu menu=null;
        JMenuItem item;
        menu=new JPopupMenu();
        // The label shows the current docking state, and the action switches to the other state.
        if (Mapper.config.treeDocked())
        {
        	menu.add(item=new JMenuItem(Mapper.res.getString("udockPMenu")));
        }
        else
        {
        	menu.add(item=new JMenuItem(Mapper.res.getString("dockPMenu")));
        }
        item.addActionListener(new ActionListener()
        {
            @Override
			public void actionPerformed(ActionEvent e)
            {
                setTreeLocation(!Mapper.config.treeDocked());
                // Saving is queued, so it runs after events that are already pending, including
                // any that setTreeLocation posts.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
					public void run()
                    {
                        saveConfig();
                    }
                });
            }
        });
        menu.setInvoker(ctabPane);
        return menu;
    }
    /**
     * Returns a menu only for a component tab whose owner has a parent, or for a map scroll pane.
     * Otherwise it returns null.
     */
    private JPopupMenu createTabMenu()
    {
    	JPopupMenu menu=null;
        JMenuItem item;
        Component c=mapPane.getSelectedComponent();
        if (c instanceof IComp)
        {
        	BaseIcon tbi=(BaseIcon)(((IComp)c).getCompParent());
        	if (tbi.getParent()!=null)
        	{
                menu=new JPopupMenu();
                menu.add(item=new JMenuItem(Mapper.res.getString("ccsPMenu")));
                item.addActionListener(new ActionListener()
                {
                    @Override
		        		public void actionPerformed(ActionEvent e)
		        		{
			        		// The selected tab is read again when the item is clicked, not taken
			        		// from c.
			        		IComp ic=(IComp)mapPane.getSelectedComponent();
			    			BaseIcon bi=(BaseIcon)(ic.getCompParent());
			    			bi.removeCharSheet();
		                }
	                });
        		menu.add(item=new JMenuItem(Mapper.res.getString("ucsPMenu")));
        		item.addActionListener(new ActionListener()
        		{
                    @Override
	        		public void actionPerformed(ActionEvent e)
	        		{
	        			// The flag is switched and saved before dockCharSheets runs, so the new
	        			// docking state is what it applies.
	        			Mapper.config.setCharSheetsDocked(!Mapper.config.charSheetsDocked());
	        			Mapper.config.save();
	        			dockCharSheets();
                }
	       	   });
        	}
        }
        else if (c instanceof JScrollPane)
        {
        	menu=new JPopupMenu();
            menu.add(item=new JMenuItem(Mapper.res.getString("umPMenu")));
            item.addActionListener(new ActionListener()
            {
            	@Override
				public void actionPerformed(ActionEvent e)
            	{
            		unloadMap(map);
            	}
            });
            menu.add(item=new JMenuItem(Mapper.res.getString("udmPMenu")));
            item.addActionListener(new ActionListener()
            {
    			@Override
				public void actionPerformed(ActionEvent e)
    			{
    				// As with character sheets, the map docking flag is switched and saved before
    				// dockMaps runs.
    				Mapper.config.setMapsDocked(!Mapper.config.mapsDocked());
    				Mapper.config.save();
    				dockMaps();
    			}
            });
        }
        if (menu!=null)
        {
        	menu.setInvoker(c);
        }
        return menu;
    }
	public void createMovePopupMenu(final KTree tree, BaseIcon bi, JPopupMenu menu)
	{
		JMenuItem item;
		
		menu.add(new MyMenuSeparator());
		JMenu sub=(JMenu)menu.add(new JMenu(Mapper.res.getString("soPMenu")));

		sub.add(item=new JMenuItem(Mapper.res.getString("firstPMenu")));
		// The menu shortcut mask is the platform's menu modifier key. The true argument makes the
		// shortcut fire on key release.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveFirstAction();
	            }
	        });
		
		sub.add(item=new JMenuItem(Mapper.res.getString("lastPMenu")));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_END, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveLastAction();
	            }
	        });
		
		sub.add(item=new JMenuItem(Mapper.res.getString("upPMenu")));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveUpAction();
	            }
	        });
		
		sub.add(item=new JMenuItem(Mapper.res.getString("downPMenu")));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), true));
		item.addActionListener(new ActionListener()
	    	{
	            @Override
				public void actionPerformed(ActionEvent e)
	            {
	            	tree.moveDownAction();
	            }
	        });
		
	}
	public void createMoveToAdventurePopup(BaseIcon obi, JMenu menu)
	{
		JMenu sub=null;
		JMenu sub2=null;
		JMenuItem item;
		// The move-to-current-map entry is offered only for playable icons or types 170 to 190,
		// only while a map is loaded, and only if the clicked icon is not already on that map.
		if ((obi.isPlayableIcon() || (obi.getType()>=170 && obi.getType()<=190)) && map!=null && obi.getParentMap()!=map)
		{
			menu.add(item=new JMenuItem(Mapper.res.getString("mtcmPMenu")));
			    item.addActionListener(new ActionListener()
			    {
			    	@Override
					public void actionPerformed(ActionEvent e)
			    	{
			    		TreePath[] selPaths=cTree.getSelectionPaths();
			    		BaseIcon n=(BaseIcon)cTree.getLastSelectedPathComponent();
			    		Object[] moo=null;
			    		Object[] loo=null;
			    		BaseIcon abi;
			    		// look for the tree node of the current map
			    		for (abi=(BaseIcon)tm.getRoot(); abi!=null && (!abi.isMap() || abi.getParentMap()!=map); abi=(BaseIcon)abi.getNextNode())
			    		{
			    		}
			    		// remember the old positions for undo
			    		for (int i=0; i<selPaths.length; i++)
			    		{
			    			// abi is reassigned here, so each pass works on one selected node. moo
			    			// and loo are indexed by selection position, so slots belonging to the
			    			// other group stay null.
			    			abi=(BaseIcon)selPaths[i].getLastPathComponent();
			    			if (abi.getParentMap()==map)
			    			{
			    				if (moo==null)
			    				{
			    					moo=new Object[selPaths.length];
			    				}
			    				// The snapshot is taken before anything moves, so the parent and
			    				// child index recorded here are the old position that undo
			    				// restores.
			    				moo[i]=new Object[] {abi,abi.getParentMap(),map,new Integer(abi.getParent().getIndex(abi))};
			    			}
			    			else
			    			{
			    				if (loo==null)
			    				{
			    					loo=new Object[selPaths.length];
			    				}
			    				loo[i]=new Object[] {abi,abi.getLocation(),abi.getParentMap(),map,new Integer(abi.getParent().getIndex(abi))};
			    			}
			    		}
			    		// Icons already on the map and icons coming from elsewhere are pushed as
			    		// two separate undo records. A record is pushed only if its group is
			    		// non-empty.
			    		if (moo!=null)
			    		{
			    			Mapper.undo.push(1,moo);
			    		}
			    		if (loo!=null)
			    		{
			    			Mapper.undo.push(47,loo);
			    		}
			    		for (int i=0; i<selPaths.length; i++)
			    		{
			    			abi=(BaseIcon)selPaths[i].getLastPathComponent();
			    			// map is read again when the item is clicked, not when the menu was
			    			// built.
			    			if (abi.getParentMap()==map && map!=null)
			    			{
			    				// already on this map: center it in the view
			    				Rectangle r=map.getViewRect();
			    				// The repaint area is computed before setMapLocation, so it covers
			    				// the old spot that moveIcon must clear.
			    				Rectangle r2=BaseIcon.computeRepaintArea(abi);
			    				// The icon goes to the centre of the visible area. For example, a
			    				// view at (100,40) sized 800x600 puts it at (500,340).
			    				abi.setMapLocation(r.x+r.width/2,r.y+r.height/2);
			    				map.moveIcon(abi,r2);
			    				SendMsg.moveItem(null,abi);
			    			}
			    			else
			    			{
			    				if (abi.isPC())
			    				{
			    					MapDisplay md=abi.getParentMap();
			    					// Phantoms are cleared and the icon is detached from its old
			    					// map or parent icon before it is added to the current map, so
			    					// it is never held by both.
			    					abi.clearPhantoms();
			    					if (md!=null)
			    					{
			    						md.removeIcon(abi,true,false);
			    					}
			    					else if (abi.parentIcon!=null)
			    					{
			    						abi.parentIcon.removeItem(abi);
			    					}
			    					map.AddCharacter((CharacterIcon)abi,null,(md!=null),(md==map));
			    				}
			    				else
			    				{
			    					abi.clearPhantoms();
			    					if (abi.getParentMap()!=null)
			    					{
			    						abi.getParentMap().removeIcon(abi,true,false);
			    					}
			    					else if (abi.parentIcon!=null)
			    					{
			    						abi.parentIcon.removeItem(abi);
			    					}
			    					map.AddIcon(abi,false);
			    				}
			    				// The tree node follows the icon and is appended as the last child
			    				// of the current map's node.
			    				tm.removeNodeFromParent(abi);
			    				MapIcon mi=map.getMapIcon();
			    				tm.insertNodeInto(abi,mi,mi.getChildCount());
			    			}
			    		}
			    		// n is the last selected node, read before the moves, so the view scrolls
			    		// to it at its new position.
			    		cTree.scrollPathToVisible(new TreePath(n.getPath()));
			    	}
			   });
		}
		// If adventureRoot is null, the caught exception leaves bi null and the adventure loop is
		// skipped.
		BaseIcon bi=adventureRoot;
		try
		{
			bi=(BaseIcon)bi.getNextNode();
		}
		catch (NullPointerException e)
		{
			
		}
		// Walks the nodes that follow adventureRoot in order. Each adventure opens a submenu, and
		// the maps after it are listed under that adventure. Maps found before any adventure are
		// left out because sub2 is still null.
		while (bi!=null)
		{
			if (bi.isAdventure())
			{
				if (sub==null)
					sub=(JMenu)menu.add(new JMenu(Mapper.res.getString("mtaPMenu")));
				sub2=(JMenu)sub.add(new JMenu(bi.currentName()));
			}
			else if (bi.isMap())
			{
				if (sub2!=null)
				{
					final BaseIcon fbi=bi;
					item=(JMenuItem)sub2.add(new JMenuItem(bi.currentName()));
				    item.addActionListener(new ActionListener()
				    {
				    	@Override
						public void actionPerformed(ActionEvent e)
				    	{
				    		moveCharacterAction((MapIcon)fbi,null);
				    	}
				   });
				}
			}
			else if (bi.getType()==110 && !bi.isMutable())
			{
				break;
			}
			bi=(BaseIcon)bi.getNextNode();
		}
		
		// If mapRoot is null, bi stays null and no map submenu is built.
		bi=mapRoot;
		try
		{
			bi=(BaseIcon)bi.getNextNode();
		}
		catch (NullPointerException e)
		{
			
		}
		sub=null;
		while (bi!=null)
		{
			if (bi.isMap())
			{
				if (sub==null)
					sub=(JMenu)menu.add(new JMenu(Mapper.res.getString("mtmPMenu")));
				final BaseIcon fbi=bi;
				item=(JMenuItem)sub.add(new JMenuItem(bi.currentName()));
			    item.addActionListener(new ActionListener()
			    {
			    	@Override
					public void actionPerformed(ActionEvent e)
			    	{
				    	moveCharacterAction((MapIcon)fbi,null);
				    }
			   });
			}
			// After the first node this walks siblings only, so nodes nested below them are not
			// offered.
			bi=(BaseIcon)bi.getNextSibling();
		}
	}
	/**
	 * Updates the Undo of every registered menu bar, so all of them show the same text. If none
	 * are registered, this does nothing.
	 */
	public void setUndoText(boolean is_undo, String s, boolean enable)
	{
		Iterator it=undoMenuTable.values().iterator();
		while (it.hasNext())
		{
			Undo u=(Undo)it.next();
			u.setUndoText(is_undo,s,enable);
		}
	}
}
