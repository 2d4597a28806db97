package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MapDisplay implements Externalizable {

	private IComponent icomp;			// the outside-facing component
    private JScrollPane scrollPane;

    protected MapBackground map;
    
	/**
	 * A map of IDs to icons.
	 */
    private final HashMap<Long,BaseIcon>	icons  = new HashMap<>();

	//This point stores the current (X, Y) screen coords of the mouse
    public int mouseX = -1;
    public int mouseY = -1;
	public int menuMouseX = -1, menuMouseY =-1;
	/** Centre of the view when the map was last displayed. */
	private Point mapPoint = new Point();
	
	/**
	 * This variable holds the coordinates of the corners of the square drawn by
	 * the user to wipe away fog of war.
	 */
	Rectangle2D.Double brect;

	/**
	 * A thread-safe list of the icons that are currently doing the targeting.
	 */
	private final List<BaseIcon> targeters = Collections.synchronizedList(new ArrayList<>());

	/**
	 * The flag used to indicate that the player is setting someone's party leader.
	 * It is false if <code>targeters</code> are targeters or if the player
	 * isn't doing anything.
	 */
	public boolean settingLeader;
	
	/** The flag used to indicate if user is doing square or circle */
	private boolean revealSquare; 

	/** The path drawn when the user is doing an irregular freehand shape to wipe away fog of war. */
	  GeneralPath selPath;

	  /** The path drawn when the user is doing a polygon with mouse clicks to wipe away fog of war. */
	  GeneralPath polyPath;

	/** Flag used to track whether the user is setting the order for DrawnItems. */
	private boolean setting_order;
	
	/** Indicates that mouse dragging should draw a freehand selection on the map. */
	private boolean doingFreehand;
	
	/** Indicates that mouse-clicking should draw a polygon on the map. */
	private boolean doingPolygon;

	
	//This point stores the previous X, Y location of the potential target location 
	// used by right click measurement
	public int tmX = -1;
	public int tmY = -1;
	
	/** The flag used to indicate whether we're doing a circular effect. */
	private boolean centeringEffect;
	
    JLabel measureLabel; // floating label used for measuring

	private BaseIcon potentialTarget;

	private BaseIcon firstTargeter;// The object that started this targeting effort.
  
	//This stores a count of the number of targets added with the current targeting effort.
	private int targetsAdded;
	
	/** 
	 * Constrains the given rectangle to contain whole numbers of squares.
	 */
	public void constrainToWholeUnits(Rectangle2D.Double r) {
	    Point2D p;
		// Width and height are rounded up, either to whole grid squares or to whole units. For
		// example, with a scaled grid size of 5, a measured width of 12 becomes ceil(12/5) = 3
		// squares, which is 15. The top-left corner is kept.
		if (Mapper.csp.useSquares()) {
			double	dw = Math.ceil(measureDistance(r.getWidth()) / map.getScaledGridSize());
			double	dh = Math.ceil(measureDistance(r.getHeight()) / map.getScaledGridSize());
		    p = computeScreenLocation(dw * map.getScaledGridSize(), dh * map.getScaledGridSize());
		} else {
			double	dw = Math.ceil(measureDistance(r.getWidth()));
			double	dh = Math.ceil(measureDistance(r.getHeight()));
			p = computeScreenLocation(dw, dh);
		}
		r.setFrame(r.getX(), r.getY(), p.getX(), p.getY());
	}

	/**
	 * Positions the floating label for the current rectangle being drawn
	 * and sets its text to show the width and height of the rectangle.
	 */
    public void updateFloatingLabelForRect(Point p) {
		// The label is created lazily. If creation leaves it null, or no rectangle is being drawn,
		// nothing is shown.
		if (measureLabel == null)
			createFloatingLabel();
		if (measureLabel == null || brect == null)
			return;
		String		ms;
		double		dw = measureDistance(brect.getWidth());
		double		dh = measureDistance(brect.getHeight());
		
		// With squares on, only the square counts are shown.
		if (!Mapper.csp.useSquares()) {
			ms = measureSize(brect.getWidth(), brect.getHeight());
        } else {
            ms = "";
        }
        if (Mapper.config.useChatFontSize()) {
            measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: "+Mapper.config.getChatFontSize()+"px;\">"
                               + ms
                               + squares(dw, dh) + "</body></html>"
                );
        } else {
            measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">"
                               + ms
                               + squares(dw, dh) + "</font></body></html>"
                );
        }
		Rectangle vr = scrollPane.getViewport().getViewRect();

		Dimension md = measureLabel.getSize();
		// The 16-pixel offset keeps the label from sitting under the cursor.
		p.x += 16;
		p.y += 16;
		// The right edge is clamped to the map width first and then to the viewport. The bottom
		// edge is clamped only to the viewport.
		if (p.x + md.width > getMapWidth()) {
			p.x = getMapWidth() - md.width;
		} else if (p.x + md.width > vr.x + vr.width) {
			p.x = vr.x + vr.width - md.width;
		} else if (p.x < 0) {
			p.x = 0;
		}
		if (p.y + md.height > vr.y + vr.height) {
			p.y = vr.y + vr.height - md.height;
		} else if (p.y < 0) {
			p.y = 0;
		}
		
		measureLabel.setBounds(p.x, p.y, measureLabel.getPreferredSize().width, measureLabel.getPreferredSize().height);
		measureLabel.setLocation(p);
		// The label is added to the map only once, the first time it is shown.
		if (!measureLabel.isVisible()) {
			map.add(measureLabel);
			measureLabel.setVisible(true);
		}
	}

	/**
	* start the square fog dispel effect
	*/
	public void startSquareEffect() {
		revealSquare = true;
		startCircularEffect();
	}

	/**
     * Prepares the mapPane for the circular fog dispel effect.
     */
    public void startCircularEffect() {
    	centeringEffect = true;
    	Mapper.revealBrush = true;
    	Mapper.reveal = true;
		setCursor(Mapper.getInstance().cursor_ce);
		createFloatingLabel();
		map.repaint(getRevealBrushBounds());
		updateFloatingLabelForSize();
    }

    /**
     * Turns the current reveal brush into a drawn item on the map and
     * leaves the circular effect mode.
     */
    public void finishCircularEffect() {
		// The brush shape is captured before abortCircularEffect(), which leaves the reveal-brush
		// mode and repaints the brush area.
		DrawnItem	di = new DrawnItem(new GeneralPath(getRevealBrush()), map);
		abortCircularEffect();
		SendMsg.drawnItem(this, null, di);
		if (isMaster()) {
			Mapper.undo.push(29, new Object[] {this, di});
			map.addDrawnItem(di);
			// Only the master records undo and adds the item locally, placing it behind the other
			// components.
			sendToBack(di.getComp());
		}
    }

    /**
     * Undoes the prepartion for doing a circular effect on the map. 
     */
    public void abortCircularEffect() {
    	// The floating label is removed even when no circular effect is active.
    	removeFloatingLabel();
    	if (!centeringEffect) {
			return;
		}
		revealSquare = false;
    	centeringEffect = false;
    	Mapper.revealBrush = false;
		setCursor(Cursor.getDefaultCursor());
		map.repaint(getRevealBrushBounds());
    }

    /**
     * Enter 'measure cones' mode.
     */
    public void startCone() {
    	Mapper.cone = true;
    	// Both cone points start at the mouse, so the cone has no size until the mouse moves.
    	map.cp1 = new Point(mouseX, mouseY);
    	map.cp2 = new Point(mouseX, mouseY);
    	startMeasuring(new Point(mouseX, mouseY));
		setCursor(Mapper.getInstance().cursor_c);
    }

    /**
     * Exit 'measure cones' mode.
     */
    public void abortCone() {
        if (!Mapper.cone) {
            return;
        }
        Rectangle r = map.getConeBounds();
        finishMeasuring();
    	map.cp1 = null;
    	map.cp2 = null;
    	Mapper.cone = false;
    	if (r != null) {
    		map.repaint(r);
    	}
		setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Repaint the area around the mouse, the previous target location and all targeters.
     */
    private void repaintTargetArea() {
		if (targeters.size() > 0) {
			// This is a 40x40 box centred on the mouse, joined with the same box at the previous
			// spot so the old indicator is erased. The current spot then becomes the previous one.
			Rectangle r = new Rectangle(mouseX - 20, mouseY - 20, 40, 40);
			if (tmX != -1) {
				r = r.union(new Rectangle(tmX - 20, tmY - 20, 40, 40));
			}
			tmX = mouseX;
			tmY = mouseY;
			// A synchronized list must be locked by hand while it is iterated.
			synchronized(targeters) {
				for (final BaseIcon bi : targeters) {
					r = r.union(bi.getBorderedImageBounds());
				}
			}
			map.repaint(r);
		}
    }

    // This method returns the targeters as an array, or null if there are none
    public BaseIcon[] getTargeters() {
	  // This returns null rather than an empty array, so callers must check for it.
	  if(targeters.size() > 0)
		return targeters.toArray(new BaseIcon[0]);
	  else 
		return null;
    }

    /**
	 * @return the number of objects that are targeters.
	 */
	public int getNumTargeters() {
		return targeters.size();
	}
	
    // This method sets the flag used to indicate the player is trying to
	// assign targets.
	public void startTargeting(final BaseIcon bi) {
		targetsAdded = 0;
		targeters.clear();
		if (isPlayer()) {
			targeters.addAll(ClientTop.getInstance().getSelectedIcons());
		} else {
			targeters.addAll(getSelectedIconArray());
		}
		if (targeters.size() > 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			repaintTargetArea();
			// The given icon is used as first targeter even if it is not among the selected
			// targeters.
			if (bi != null) {
				firstTargeter = bi;
			} else {
				firstTargeter = targeters.get(0);
			}
			Point cp = firstTargeter.getCentre();
			// -1 means the mouse position is unknown, so measuring starts from the first
			// targeter's centre instead.
			if (mouseX > -1 && mouseY > -1) {
				tmX = mouseX;
				tmY = mouseY;
			} else {
				tmX = cp.x;
				tmY = cp.y;
			}
			startMeasuring(cp);
			measureDistance(new Point(tmX, tmY), map.getScale());
			if (potentialTarget != null) {
				potentialTarget.setCursor(getCursor());
			}
		}
	}

	public void checkMasterModeIconVisibility(final boolean b) {
		for (final BaseIcon bi : getIcons()) {
			// Only icons that are not visible have their component shown or hidden.
			if (!bi.isVisible()) {
				bi.getComp().setVisible(b);
			}
		}
	}
	
	/**
	 * @return the number of targets added in the targeting mode selected by startTargeting().
	 */
	public int getTargetsAdded() {
		return targetsAdded;
	}
	
	/**
	 * Are any icons within this MapDisplay making targets?
	 */
	public boolean isTargeting() {
		return targeters.size() > 0;
	}

	/**
	 * Is a given icon making targets?
	 */
	public boolean isTargeting(final BaseIcon bi) {
		return targeters.contains(bi);
	}
	
	/**
	 * Target an icon with another icon (or set or clear it as leader),
	 * announcing the change in chat on the master and sending it on.
	 */
	public void addTarget(final BaseIcon sbi, final BaseIcon tbi, final boolean from_action) {
		if (settingLeader) {
			// Choosing the current leader again clears the leader instead of setting it.
			final boolean leader = tbi.equals(sbi.getLeader());
			sbi.setLeader(leader ? null : tbi);
			if (isMaster()) {
				ChatMsg	msg = new ChatMsg();
						
				msg.setIcon(sbi);
				msg.setMasterMsg(RollDice.biNameStart + sbi.getName(false) + "</span>" + (leader? " no longer " : " ") + "follows " + tbi.getName(false) + ".");
				// Players see the message only when both icons are visible.
				msg.setToPlayers(sbi.isVisible() && tbi.isVisible());
				msg.setToMaster(true);
				msg.send();
			}
		} else {
			final boolean targets = sbi.targets(tbi);
			final boolean added	  = sbi.addTarget(tbi, from_action);
			if (added) {
				targetsAdded++;
			} else if (targets && targetsAdded > 0) {
				targetsAdded--;
			}
			if (isMaster()) {
				// This is true only when the target state changed: it targeted before and was not
				// added, or it was newly added. Otherwise nothing is announced.
				if ((targets && !added) || (!targets && added)) {
					final ChatMsg	msg = new ChatMsg();
							final StringBuilder	sb  = new StringBuilder();
							
						msg.setIcon(sbi);
						sb.append(RollDice.biNameStart).append(sbi.getName(false)).append("</span>");
						if (!added) {
								sb.append(" no longer");
						}
						sb.append(" targets ").append(RollDice.biNameStart).append(tbi.getName(false)).append("</span>").append(".");
						if (added) {
								sb.append("  Distance: ");
								sb.append(sbi.getParentMap().measureDistance(sbi, tbi));
						}
					msg.setMasterMsg(sb.toString());
					msg.setToPlayers(sbi.isVisible() && tbi.isVisible());
					msg.setToMaster(true);
					msg.send();
				}
				if (added) {
					SendMsg.addTarget(sbi, tbi);
				}
			} else {
					// A non-master always sends the change, while the master sends only additions.
					SendMsg.addTarget(sbi, tbi);
			}
		}
	}
	
	
	/**
	 * Target an icon (or remove an existing target) with every current targeter.
	 */
	public void addTarget(final BaseIcon bi) {
	    Object[] o = null;
	    try {
			int i = 0;
			if (isMaster()) {
				// The undo array is only made on the master, so o stays null elsewhere and no undo
				// entry is pushed.
				o = new Object[targeters.size()];
			}
			synchronized (targeters) {
				for (final BaseIcon tbi : targeters) {
					if (isMaster()) {
						// Each undo entry is a {targeter, target} pair, in list order.
						o[i] = new Object[] {tbi, bi};
					}
					// Only the first targeter passes from_action as true.
					addTarget(tbi, bi, (i==0));
					i++;
				}
			}
	    } catch (final NullPointerException npe) {
		  
	    }
	  if (isMaster() && o != null) {
		  if (settingLeader) {
			  Mapper.undo.push(50, o);
		  } else {
			  Mapper.undo.push(23, o);
		  }
	  }
	 }
	/*
	 * Makes bi target every selected icon other than itself.
	 */
	public void addTargets(final BaseIcon bi) {
		for (final BaseIcon tbi : getSelectedIconArray()) {
			// Icons are compared by identity, so an icon never targets itself.
			if (tbi != bi) {
				addTarget(bi, tbi, false);
			}
		}
	}

    /**
     * This method clears the flag used to indicate we're assigning targets.
     */
    public void abortTargeting() {
    	if (targeters.size() > 0) {
			// The repaint has to come before the targeters are cleared, because
			// repaintTargetArea() does nothing once the list is empty and the old lines would stay
			// on screen.
			repaintTargetArea();
			
			settingLeader = false;
			targeters.clear();
			firstTargeter = null;
			finishMeasuring();

			// reset the cursor
			if (Mapper.getInstance().isScrolling()) {
				setCursor(Mapper.getInstance().cursor_grab);
			} else {
				setCursor(Cursor.getDefaultCursor());
			}
    	}
		if (potentialTarget != null) {
			if (potentialTarget.isSelected()) {
				potentialTarget.setCursor(Mapper.getInstance().cursor_grab);
			} else {
				potentialTarget.setCursor(Mapper.getInstance().cursor_open_hand);
			}
		}
		// The chat panel is shown again only if it was force-hidden other than by key.
		if (Mapper.chatPanel.isHidden() && Mapper.chatPanel.isHiddenForced()) {
			if (!Mapper.chatPanel.isHiddenForcedByKey()) {
				Mapper.chatPanel.setHidden(false, true);
			}
		}
		// This clears a pending key acquire.
		if (Mapper.mouseAcquired) {
			// message to clear the key acquire.
			Mapper.getInstance().firePropertyChange("MapClickUpdate", this, null);
		}
    }

    /**
     * Start drawing a region on the map to be dispelled or hidden.
     */
    public void startRevealPath() {
        // A new path is started only if none is in progress, and it begins at the current mouse
        // position.
        if (!doingFreehand) {
        	setCursor(Mapper.getInstance().cursor_da);
            selPath = new GeneralPath();
            selPath.moveTo(mouseX, mouseY);
        }
    }
    
    /**
     * Start drawing a polygon on the map to be dispelled or hidden.
     */
    public void startRevealPolygon() {
        if (!doingPolygon) {
        	setCursor(Mapper.getInstance().cursor_da);
        	polyPath = new GeneralPath();
        }
    }
    
    /**
	 * Enters order-setting mode.
	 */
	public void startSettingOrder() {
		// Numbering restarts at 1 only when the mode is entered.
		if (!setting_order) {
			Mapper.config.setShowOrder(true);
			Mapper.getInstance().order_first = 1;
			TopLevel.getInstance().showOrderItem.setSelected(true);
			setting_order = true;
		}
	}

	public void stopSettingOrder() {
		setting_order = false;
	}

	public boolean isSettingOrder() {
		return setting_order;
	}

	public boolean isDoingPolygon() {
		return doingPolygon;
	}
	
// This method asks the user for a semi transparency level for the icons
	public void setItemOpacity(final BaseIcon obi) {
		final ArrayList<BaseIcon> al = getSelectedIconArray();
		final Object[] message = new Object[3];
		final JPanel panel = new JPanel();
		final JSlider amtSlider = new JSlider();
		final String m1 = "Enter the opacity value for the selected icons";
		final String m2 = "(higher values are less transparent)";
		// The original opacities are stored by list index, and the restore loop relies on that
		// same order.
		final int[] orig_o = new int[al.size()];
			
	  // load the original opacity of the icons
		Iterator<BaseIcon> it = al.iterator();
		int i=0;
		BaseIcon bi;
		while (it.hasNext()) {
			bi = it.next();
			orig_o[i++] = bi.getOpacity();
		}
		
	// add slider to panel
		panel.setLayout(new BorderLayout());
		panel.add(amtSlider, BorderLayout.CENTER);
		amtSlider.setOpaque(false);
	  
	// lay out slider numbers 10-100
		amtSlider.setMinimum(10);
		amtSlider.setMaximum(100);
		// The slider only holds 10 to 100, so an opacity outside that range is shown at the
		// nearest end.
		amtSlider.setValue(obi.getOpacity());
		amtSlider.setMajorTickSpacing(10);
		amtSlider.setPaintTicks(true);
		amtSlider.setMinorTickSpacing(5);
		amtSlider.setPaintLabels(true);
		
	// add event handler for changes in slider value
		amtSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent evt) {
				int v = amtSlider.getValue();
				Iterator<BaseIcon> iit = al.iterator();
				BaseIcon bbi;
				while (iit.hasNext()) {
					bbi = iit.next();
					// This is a live preview. The final value is applied again below with true.
					bbi.setOpacity(v, false);
				}
			}
		});
		
		message[0] = m1;
		message[1] = m2;
		message[2] = panel;
		
	// prompt user for whether or not to keep the change in opacity
		final int r = KOptionPane.showConfirmDialog(TopLevel.getInstance(), message, "Set Item Opacity", 2);
		
	// add to undo stack
		if (r == 0) {
			final Object[] oo = new Object[2];
			final Object[] iob = new Object[al.size()];

			for (i = 0; i < orig_o.length; i++) {
				iob[i] = Integer.valueOf(orig_o[i]);
			}
			oo[0] = al.toArray();
			oo[1] = iob;
			Mapper.undo.push(19, oo);
		}
		
		// set icons to old or new opacity depending on what user selected	  
		for (i = 0; i < al.size(); i++) {
			bi = al.get(i);
			int nv;
			if (r == 0) {
				nv = amtSlider.getValue();
			} else {
				nv = orig_o[i];
			}	 
			bi.setOpacity(nv, true);
		}
	}
	
	/**
	 * The given Point itself is kept, so later changes to it show here.
	 */
	public void setMapPoint(final Point p)			{ mapPoint = p; }
	public void setMapPoint() {
		final Rectangle r = getViewRect();
		if (r != null) {
			// This is the viewport centre. For example, x 100 and width 800 give 500. With no view
			// rect the old point is kept.
			mapPoint.x = r.x + r.width / 2;
			mapPoint.y = r.y + r.height / 2;
		}
	}

	public void undisplay() {
		// The centre is saved before the map is taken down.
		setMapPoint();
		deselectAllBut(null);
		icomp.removeHierarchyBoundsListener(boundsListener);
		clearAllClientMove();
		map.undisplay();
	}

	public void loadMapImage() {
		deselectAllBut(null);
		
		map.loadImage(this);
		// The preferred size follows the loaded image's size.
		setPreferredSize(new Dimension(getMapWidth(), getMapHeight()));
		
		for (final BaseIcon bi : getIcons()) {
			bi.loadImage();
		}
		// The listener is added only when maps are not docked, but undisplay() removes it either
		// way.
		if (!Mapper.config.mapsDocked()) {
			icomp.addHierarchyBoundsListener(boundsListener);
		}
	}

      /**
       * Determine the bounds of the current map.
       * 
       * @return the map bounds.
       */
      public Rectangle getMapBounds() {
		final Rectangle r = new Rectangle(0, 0, getMapWidth(), getMapHeight());
		// The bounds always start at 0,0 and are clipped to the parent's size.
		final Rectangle b = getParent().getBounds();
        
  		if (b.width < r.width) {
        	r.width = b.width;
        }
        if (b.height < r.height) {
        	r.height = b.height;
        }
    	return r;
    }
    

	public void AddIcon(final BaseIcon icon, final boolean from_map) {
		AddIcon(icon, from_map, true);
	}
	
	public void AddIcon(final BaseIcon icon, final boolean from_map, final boolean reset_menuMouse) {
		AddIcon(icon, null, from_map, reset_menuMouse);
	}
	
	public void AddIcon(final BaseIcon icon, final Point2D p, final boolean from_map, final boolean reset_menuMouse) {
		icon.setParentMap(this);
		icon.setBounds();
		if (!icon.isHidden()) {
			map.add(icon.getComp(), 0);
			icon.repaintFull();
		}
		if (isMaster()) {
			if (p != null) {
				icon.setMapLocation(p);
			} else if (menuMouseX < 0) {
				if (!icon.isPhantom()) {
					if (isCurrent()) {
						icon.setMapLocation(map.viewRect.x + (map.viewRect.width / 2), map.viewRect.y + (map.viewRect.height / 2));
					} else {
						icon.setMapLocation(0, 0);
					}
				}
			} else {
				if (!icon.isPhantom()) {
					icon.setMapLocation(menuMouseX, menuMouseY);
				}
			}
			
			icon.setLocation(icon.getScreenLocation());

			// Clearing the menu position keeps the next add from reusing it.
			if (reset_menuMouse) {
				menuMouseY = -1;
				menuMouseX = -1;
			}
		}
		
		// An icon with the same id replaces the earlier entry.
		icons.put(icon.getId(), icon);
		if (isMaster()) {
			if (!icon.isPhantom()) {
				SendMsg.newItem(this, icon, from_map);
				SendMsg.moveItem(null, icon);
			}
		} else {
			if (icon.isVisible() && icon.showInTree() && !icon.isPhantom()) {
				ClientTop.getInstance().addIconToList(icon);
			}
			icon.setLocation(icon.getScreenLocation());
			if (icon.isVisible()) {
				icon.repaintFull();
			}
		}
		
		if (!Mapper.config.iconTooltipsEnabled() && icon.getComp() != null) {
			final BaseIcon ficon = icon;
			// The tooltip unregistration runs later on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ToolTipManager.sharedInstance().unregisterComponent(ficon.getComp());
				}
			});
		}
		Mapper.getInstance().firePropertyChange(icon, "AddIcon");
		Mapper.getInstance().firePropertyChange("PropChanged");
	}


    /**
     * Add an icon loaded from a file to the map.
     * 
     * @param icon The icon to be added.
     */
    public void AddIconFromFile(final BaseIcon icon) {
    	if (icon.isFolder()) {
    		return;
    	}
        icon.setParentMap(this);
		icon.setLocation(icon.getScreenLocation());
		   
		icon.setBounds();
		if (icon.isVisible() && !icon.isHidden()) {
			map.add(icon.getComp(), 0);
		} else if (!icon.isHidden()) {
            map.add(icon.getComp(), 0);
		} else if (icon.isDead()) {
			map.addHiddenIcon(icon);
		}
		// On an id clash the icon calls setId() before it is stored.
		if (icons.get(icon.getId()) == null) {
			icons.put(icon.getId(), icon);
		} else {
            icon.setId();
            icons.put(icon.getId(), icon);
        }
	}
    
    
	  public void AddCharacter(final BaseIcon icon, final Point loc, final boolean from_map, final boolean same_map) {
	    
	    icon.setParentMap(this);
	    icon.setBounds();
	    if (!icon.isHidden()) {
	    	map.add(icon.getComp());
	    }
	    if (isMaster()) {
	    	if (loc != null) {
	    	  	icon.setMapLocation(loc);
	    	} else {
		    	if (isCurrent()) {
		    		icon.setMapLocation(map.viewRect.x + (map.viewRect.width / 2), map.viewRect.y + (map.viewRect.height / 2));
		    	} else {
		    		icon.setMapLocation(0, 0);
		    	}
	    	}
	    	icon.setLocation(icon.getScreenLocation());
	    }
	    
	    icons.put(icon.getId(), icon);
	    // A PC arriving from a map onto this same map is not sent again.
	    if (isMaster() && (!from_map || !icon.isPC() || (!same_map))) {
	      SendMsg.newItem(this, icon, from_map);
	    }
	    
	    if (!icon.isHidden()) {
	    	bringToFront(icon.getComp());
	    }

	    // Icons that give light reveal their area for clients while client obscuring is on.
	    if ((map.client_obscure_on) && (icon.getLightRadius() > 0)) {
			map.revealClientArea(icon.getLightBrush(), true, false);
	    }
	    
		Mapper.getInstance().firePropertyChange(icon, "PropChanged");
	  }

	/**
	 * Find and return the icon with the same ID as the given icon.
	 */
	public BaseIcon findIcon(final BaseIcon bi) {
		if (bi != null) {
			return findIcon(bi.getId());
		}
		return null;
	}

	
	/**
	 * Find and return an icon with the specified ID, looking among the
	 * hidden icons if it isn't on the map.
	 */
	public BaseIcon findIcon(final long id) {
		BaseIcon bi = icons.get(id);
	    
	    // The lookup falls back to the hidden icons.
	    if (bi == null && map != null) {
	    	bi = map.findHiddenIcon(id);
	    }
	    return bi;
	  }
	  
	  
	public boolean trackIcon(final BaseIcon bi, final boolean track) {
		boolean fi;

		// An unknown icon returns false and changes nothing. Turning tracking on clears it on
		// every other icon. The result is true only if a visible icon with that id is found.
		if (bi != null && icons.containsKey(bi.getId())) {
			fi = false;
			bi.tracking = false;
			for (final BaseIcon oi : getIcons()) {
				if (oi.getId() == bi.getId() && oi.isVisible()) {
					oi.tracking = track;
					bi.tracking = track;
					fi = true;
				} else if (track) {
					oi.tracking = false;
				}
			}
		} else {
			fi = false;
		}
		return fi;
	  }

}
