package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconFind;
import com.raltaRen.Werks.gui.dialogs.PaintDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class MapDisplay implements Externalizable {
	
	private IComponent 		icomp;
	protected MapBackground map;
	public int 				mouseX = -1, mouseY = -1;

	public boolean settingLeader;
	
	Point measurePoint2;

	private boolean revealSquare;
	ArrayList <Point> measureList;
	
	GeneralPath selPath, polyPath;
	Point2D firstPolyPoint;
	private boolean doingFreehand, doingPolygon;
	private boolean centeringEffect;
	private boolean settingScale, zoom_from_band;
	private boolean select_from_band;
	public float backMute = 1.0F;
	private Timer zoomTimer;
	private DragTimer dragTimer;
	private IconFind iconFind;

	
    /*************************************************
     * 
     * KEYBOARD LISTENER
     * 
     *************************************************/

	public void keyReleased(KeyEvent e) {
		// Events already consumed by another listener are ignored.
		if (e.isConsumed())
			return;
		int key = e.getKeyCode();
		TopLevel tl = TopLevel.getInstance();
		
		// give drawn item special keys first choice
        if (map.drawnItemKey(e))
        	return;
		
		switch (key) {
		
		case KeyEvent.VK_MINUS:
		case KeyEvent.VK_UNDERSCORE:
			// Muting moves in 0.1 steps between about 0.1 and about 1.9. Float steps can drift
			// slightly from exact tenths.
			if (backMute > 0.1F) {
				e.consume();
				backMute -= 0.1F;
				map.adjustMuting(backMute);
			}
			break;
		case KeyEvent.VK_EQUALS:
		case KeyEvent.VK_PLUS:
			if (e.isShiftDown()) {
				// make even brighter with SHIFT + "+"
				if (backMute < 1.9F) {
					e.consume();
					backMute += 0.1F;
					map.adjustMuting(backMute);					
				}
			}
			else {
				// Plain + or = resets to 1.0, and does nothing when the value is already there.
				if (backMute != 1.0F) {
					e.consume();
					backMute = 1.0F;
					map.adjustMuting(backMute);
				}				
			}
			break;
			
		// E = erase mode while painting, otherwise E or SHIFT + E = grid settings (master only)
		case KeyEvent.VK_E:
			if (Mapper.paintDialog != null && map.paintEnabled() && !e.isShiftDown()) {
				e.consume();
				Mapper.paintDialog.setEraseMode();
				
			}
			else if ((e.getModifiers() == 0 || e.isShiftDown()) && isMaster()) {
				tl = TopLevel.getInstance();
				tl.setGridAction(this);
			}
			break;
			// C = paint colour while painting, otherwise toggle the conceal brush
			// SHIFT + C = square conceal brush
		case KeyEvent.VK_C:
			// With the paint dialog open, C only sets the paint colour and the event is left
			// unconsumed.
			if (Mapper.paintDialog != null && !e.isControlDown() && !e.isMetaDown()) {
				Mapper.paintDialog.setPaintColour();
				break;
			}
			if (isMaster() && !Mapper.chatPanel.isVisible() && map.getObscurementOn() && 
					!e.isControlDown() && !e.isMetaDown() && !Mapper.gmPointer && !Mapper.whiteboard) {
				e.consume();
				// If the brush is already on in reveal mode, C switches it to conceal and keeps it
				// on. Only a press while already concealing turns it off.
				if (Mapper.revealBrush) {
					if (!Mapper.reveal) {
						Mapper.revealBrush = !Mapper.revealBrush;
						removeFloatingLabel();
					}
				}
				else
				  Mapper.revealBrush = true;
				if (Mapper.revealBrush)
					setCursor(Mapper.getInstance().cursor_b);
				else
					setCursor(Cursor.getDefaultCursor());
				Mapper.reveal = false;
				// Square or round shape follows Shift on every press, even when the on/off state
				// doesn't change.
				revealSquare = e.isShiftDown();
				tl.setStatusText("Conceal brush: "+(Mapper.revealBrush ? "on" : "off")+
						" (size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2)+")");
				if (Mapper.revealBrush)
					updateFloatingLabelForSize();
				map.repaint(getRevealBrushBounds());
			}	
			break;
			// SHIFT + F = find icons
		case KeyEvent.VK_F:
			if (e.isShiftDown()) {
				e.consume();
				if (iconFind != null)
					iconFind.dispose();
				iconFind = new IconFind(this);
			}
			break;
		case KeyEvent.VK_2:
			if (e.isShiftDown()) {
				// The offset stays within 0.01 to 0.25. Locked icons and icons without a drop
				// shadow are not marked or repainted.
				if (BaseIcon.DropShadowOffset < 0.25) {
					BaseIcon.DropShadowOffset += 0.01;
					BaseIcon [] icons = getIcons();
					for (BaseIcon bi: icons)
						if (bi.useDropShadow() && !bi.locked) {
							bi.bounds_set = false;
							bi.repaint();
						}
				}
			}
			break;
		case KeyEvent.VK_1:
			if (e.isShiftDown()) {
				if (BaseIcon.DropShadowOffset > 0.01) {
					BaseIcon.DropShadowOffset -= 0.01;
					BaseIcon [] icons = getIcons();
					for (BaseIcon bi: icons)
						if (bi.useDropShadow() && !bi.locked) {
							bi.bounds_set = false;
							bi.repaint();
						}
				}
			}
			break;
			
			
			// Ctrl + P (Cmd + P on Mac) = paint dialog
			// P = pointer
		case KeyEvent.VK_P:
			// && binds tighter than ||, so this means Ctrl without Meta when not on Mac, or Meta
			// without Ctrl on Mac.
			if (e.isControlDown() && !e.isMetaDown() && !Mapper.isMac || e.isMetaDown() && Mapper.isMac && !e.isControlDown()) {
				if (Mapper.paintDialog == null) {
					Mapper.paintDialog = new PaintDialog(Mapper.getFrame());
					Mapper.paintDialog.setVisible(true);
				}
				else {
					// Whiteboard state is read before the dialog is closed, so the repaint
					// decision reflects the state while it was open.
					boolean need_repaint = Mapper.whiteboard;
					Mapper.paintDialog.closeDialog();
					Mapper.paintDialog = null;
					if (need_repaint)
						map.repaint(getRevealBrushBounds());
				}
				break;
			}
			if (e.getModifiers() == 0 && !Mapper.revealBrush && !Mapper.whiteboard){
				e.consume();
				// Any running measurement is ended first, so the pointer and measuring are never
				// toggled on together here.
				if (Mapper.getInstance().measuring) {
					// kill measurement
					if (isPlayer())
						ClientTop.getInstance().toggleMeasurement();
					else 
						TopLevel.getInstance().toggleMeasurement();
				}
				if (isMaster()) {
					Mapper.gmPointer = !Mapper.gmPointer;
					if (Mapper.gmPointer)
						setCursor(Mapper.getInstance().cursor_b);
					else {
						setCursor(Cursor.getDefaultCursor());
						// This repaints a 12 by 12 pixel box centred on the mouse. At (100, 50) it
						// covers 94 to 106 by 44 to 56.
						map.repaint(new Rectangle(mouseX-6, mouseY-6, 12, 12));
					}
					tl.setStatusText("Pointer: "+(Mapper.gmPointer ? "on" : "off"));
				    SendMsg.pointer(this);
				}
				else {
				    if (Mapper.clientPointer) {
				    	SendMsg.releaseClientPointer();
				    	Mapper.clientPointer = false;
				    	setCursor(Cursor.getDefaultCursor());
				    }
					else {
						// A null result grants the pointer, and a non-empty result names the
						// current holder. Any other result changes nothing and shows nothing.
						String s = SendMsg.requestClientPointer();
						if (s == null) {
							Mapper.clientPointer = true;
							setCursor(Mapper.getInstance().cursor_b);
							SendMsg.pointer(this);
						}
						else if (s.length() > 0)
							JOptionPane.showMessageDialog(Mapper.getFrame(), "Player pointer already in use by "+s);
					}
					Mapper.getInstance().setStatusText("Pointer: "+(Mapper.clientPointer ? "on" : "off"));
				}
			}
			break;
			// A = zoom to combatants, pressed twice quickly = zoom to the current combatant
			// SHIFT + A = zoom to icons
		case KeyEvent.VK_A:
			e.consume();
			if (e.isShiftDown()) {
				if (Mapper.roundPanel != null)
					zoomToIcons(false);
				else
					zoomToIcons(true);
			}
			else if (Mapper.roundPanel != null) {
				// If no icons are in the initiative list, this falls back to zooming to icons.
				if (Mapper.roundPanel.countIconsInInit() > 0) {
					if (zoomTimer == null) {
						// wait briefly for a second press before zooming to all combatants
						zoomTimer = new Timer(200, new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// The field is cleared when the single-press timer fires, so the
								// next A press starts a fresh timer instead of counting as a
								// double press.
								MapDisplay.this.zoomTimer = null;
								MapDisplay.this.zoomToCombatants();
							}
						});
						zoomTimer.setRepeats(false);
						zoomTimer.start();
					}
					else {
						// A second A press within 200 ms lands here. The timer is stopped before
						// being dropped so the pending zoomToCombatants never fires after zoomTo.
						zoomTimer.stop();
						zoomTimer = null;
						zoomTo(Mapper.roundPanel.getCurrent());
					}
				}
				else
					zoomToIcons(true);
			}
			else
				zoomToIcons(false);
			break;
			// B = paint mode
		case KeyEvent.VK_B:
			if (Mapper.paintDialog != null && map.paintEnabled()) {
				e.consume();
				Mapper.paintDialog.setPaintMode();
			}
			break;
		case KeyEvent.VK_D:
			if (e.getModifiers() == 0) {
				e.consume();
				BaseIcon.arbitraryRoll(null);
			}
			break;
			// M = toggle measurement
		case KeyEvent.VK_M:
			// M is ignored while a brush is active. Otherwise targeting, pickup, banding and any
			// pointer are cleared before measurement toggles.
			if (Mapper.revealBrush)
				break;
			abortTargeting();
			abortPickup();
			cleanupAfterBanding();
			if (isPlayer()) {
				if (Mapper.clientPointer) {
					SendMsg.releaseClientPointer();
					Mapper.clientPointer = false;
					setCursor(Cursor.getDefaultCursor());
				}
				ClientTop.getInstance().toggleMeasurement();
			}
			else {
				if (Mapper.gmPointer) {
					Mapper.gmPointer = false;
					setCursor(Cursor.getDefaultCursor());
					SendMsg.pointer(this);
				}
				TopLevel.getInstance().toggleMeasurement();
			}
			e.consume();
			break;
	    case KeyEvent.VK_L:			
	    case KeyEvent.VK_S:
	    	// L or S is consumed only while select_from_band is set, and it clears that flag.
	    	if (select_from_band && (e.getModifiers() == 0 || e.isShiftDown())) {
	    		e.consume();
	    		select_from_band = false;  
	    	}
	    	break;
			// R = toggle the reveal brush
			// SHIFT + R = square reveal brush
		case KeyEvent.VK_R:
			if (isMaster() && !Mapper.chatPanel.isVisible() && map.getObscurementOn() && 
					!e.isControlDown() && !e.isMetaDown() && !Mapper.gmPointer && !Mapper.whiteboard) {
				e.consume();
				// Mirror of the C key: R on a conceal brush switches it to reveal, and only R on a
				// reveal brush turns it off.
				if (Mapper.revealBrush) {
					if (Mapper.reveal) {
						Mapper.revealBrush = !Mapper.revealBrush;
						removeFloatingLabel();
					}
				}
				else
				  Mapper.revealBrush = true;
				if (Mapper.revealBrush)
					setCursor(Mapper.getInstance().cursor_b);
				else
					setCursor(Cursor.getDefaultCursor());
				Mapper.reveal = true;
				revealSquare = e.isShiftDown();
				tl.setStatusText("Reveal brush: "+(Mapper.revealBrush ? "on" : "off")+
						" (size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2)+")");
				if (Mapper.revealBrush)
					updateFloatingLabelForSize();
				map.repaint(getRevealBrushBounds());
			}
			break;
	    case KeyEvent.VK_LEFT:
    		// shift-left rotates -60 degrees
	        if (e.isShiftDown() && !e.isControlDown()) {
				e.consume();
				ArrayList al;
	        	if (isPlayer())
	    			al = ClientTop.getInstance().getSelectedIcons();
	        	else
	        		al = getSelectedIconArray();
	        	Iterator it = al.iterator();
	        	while (it.hasNext()) {
	        		BaseIcon bi = (BaseIcon) it.next();
	        		// Non-friendly icons are rotated only by the master, or when the system
	        		// property raltaRen.masterMode is "true".
	        		if (!bi.isFriendly() && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
	        			continue;
	        		int r = bi.getRotation();
	        		bi.setRotation(r - 60, true);
	        	}
	        }
			else if (e.isControlDown() && settingScale && map.getGridOn()) {
	    		e.consume();
	    		if (e.isShiftDown())
	    			adjustKeyGridOffsetX(true);
	    		else
	    			adjustScaleByKey(false);
			}
	        break;
    	case KeyEvent.VK_UP:
			// Shift+Up zooms unless the grid scale is being set. Ctrl+Up is always consumed but
			// acts only with Shift during scale setting.
			if (e.isShiftDown() && (!settingScale || !map.getGridOn())) {
				e.consume();
	    		Mapper.getInstance().zoomIn(e.isControlDown());
	    	}
			else if (e.isControlDown()) {
				e.consume();
        		if (e.isShiftDown() && settingScale && map.getGridOn())
        			adjustKeyGridOffsetY(true);
			}			
	    	break;
    	case KeyEvent.VK_DOWN:
			if (e.isShiftDown() && (!settingScale || !map.getGridOn())) {
				e.consume();
   	    		Mapper.getInstance().zoomOut(e.isControlDown());
    	    }
			else if (e.isControlDown() && e.isShiftDown() && settingScale && map.getGridOn()) {
				e.consume();
				adjustKeyGridOffsetY(false);
			}
        	break;
    	case KeyEvent.VK_RIGHT:
    		// shift-right rotates 60 degrees
	        if (e.isShiftDown() && !e.isControlDown()) {
				e.consume();
				ArrayList al;
	        	if (isPlayer())
	    			al = ClientTop.getInstance().getSelectedIcons();
	        	else
	        		al = getSelectedIconArray();
	        	Iterator it = al.iterator();
	        	while (it.hasNext()) {
	        		BaseIcon bi = (BaseIcon) it.next();
	        		if (!bi.isFriendly() && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
	        			continue;
	        		int r = bi.getRotation();
	        		bi.setRotation(r + 60, true);
	        	}
	        }
			else if (e.isControlDown() && settingScale && map.getGridOn()) {
	    		e.consume();
	    		if (e.isShiftDown())
	        		adjustKeyGridOffsetX(false);
	    		else
	    			adjustScaleByKey(true);
			}	        
	        break;
			// SPACE = add a measurement point while measuring
		case KeyEvent.VK_SPACE:
			// Outside measuring, Space goes to the targeting handler instead.
			if (!Mapper.getInstance().measuring) {
				handleTargetingKey(false, e);
				break;
			}
			if (measureList != null) {	
				e.consume();
				// A copy is stored so later moves of measurePoint2 don't shift points already in
				// the list.
				measureList.add(new Point(measurePoint2.x, measurePoint2.y));
				if (dragTimer != null) {
					dragTimer.flash();
				}
			}
			break;
	    case KeyEvent.VK_SHIFT:
			if (isTargeting()) {
		       	settingLeader = false;
		       	repaintTargetArea();
			}
	    	break;
	    case KeyEvent.VK_ALT:
    		if (Mapper.getInstance().isScrolling())
    			handleScrollKey(false, e);
    	    break; 
	    case KeyEvent.VK_ESCAPE:
	    	// Escape is handled only for events from this display's component, and is then always
	    	// consumed.
	    	if (!e.isConsumed() && e.getSource() == icomp) {
	    		if (isMaster()) {
	    			if (isTargeting())
	    				abortTargeting();
	    			else if (selPath != null && !doingFreehand || polyPath != null && !doingPolygon)
	    				cleanupAfterBanding();
	    		}
	    		else if (isTargeting())
	    			abortTargeting();
	    		e.consume();
	    	}
	    	break;
	    	// , or [ = smaller cone or brush
	    case KeyEvent.VK_COMMA:
	    case KeyEvent.VK_OPEN_BRACKET:
	    	if (Mapper.cone) {
	    		// The bounds are taken before shrinking so the repaint also clears the larger old
	    		// outline.
	    		Rectangle or = map.getConeBounds();
	    		e.consume();
	    		// Steps shrink with size: 1 above 10, 0.5 down to 1, 0.25 below that, stopping at
	    		// 0.25. For example, 10.0 becomes 9.5 and 1.0 becomes 0.75.
	    		if (Mapper.brushSize > 10.0)
	    			Mapper.brushSize -= 1.0;
	    		else if (Mapper.brushSize > 1.0)
	    			Mapper.brushSize -= 0.5;
	    		else if (Mapper.brushSize > 0.25)
	    			Mapper.brushSize -= 0.25;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		measureDistance(new Point(mouseX, mouseY), map.getScale());
	    		map.repaint(or);
	    	}
	    	else if (!Mapper.chatPanel.isVisible() && 
	    			(Mapper.revealBrush && map.getObscurementOn() || Mapper.whiteboard || centeringEffect())) {
	    		Rectangle or = getRevealBrushBounds();
	    		e.consume();
	    		if (Mapper.brushSize > 10.0)
	    			Mapper.brushSize -= 1.0;
	    		else if (Mapper.brushSize > 1.0)
	    			Mapper.brushSize -= 0.5;
	    		else if (Mapper.brushSize > 0.25)
	    			Mapper.brushSize -= 0.25;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		updateFloatingLabelForSize();
	    		if (Mapper.revealBrush || Mapper.whiteboard)
	    			map.repaint(or);
	    	}
	    	break;
	    	// . or ] = larger cone or brush, otherwise reveal polygon handling
	    case KeyEvent.VK_PERIOD:
	    case KeyEvent.VK_CLOSE_BRACKET:
	    	if (Mapper.cone) {
	    		e.consume();
	    		// Growth uses the same steps, and there is no upper limit: 0.75 becomes 1.0, then
	    		// 1.5, and 10.0 becomes 11.0.
	    		if (Mapper.brushSize < 1.0)
	    			Mapper.brushSize += 0.25;
	    		else if (Mapper.brushSize < 10.0)
	    			Mapper.brushSize += 0.5;
	    		else
	    			Mapper.brushSize += 1.0;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		measureDistance(new Point(mouseX, mouseY), map.getScale());
	    		map.repaint(map.getConeBounds());
	    	}
	    	else if (!Mapper.chatPanel.isVisible() && 
	    			(Mapper.revealBrush && map.getObscurementOn() || Mapper.whiteboard || centeringEffect())) {
	    		e.consume();
	    		if (Mapper.brushSize < 1.0)
	    			Mapper.brushSize += 0.25;
	    		else if (Mapper.brushSize < 10.0)
	    			Mapper.brushSize += 0.5;
	    		else
	    			Mapper.brushSize += 1.0;
	    		Mapper.getInstance().setStatusText("Size: "+(Mapper.brushSize*2) + squares(Mapper.brushSize*2));
	    		updateFloatingLabelForSize();
	    		if (Mapper.revealBrush || Mapper.whiteboard)
	    			map.repaint(getRevealBrushBounds());
	    	}
	    	else if (!doingPolygon) {
	    		e.consume();
	    		if (polyPath == null)
	    			startRevealPolygon();
	    		else
	    			cleanupAfterBanding();
	    	}
	    	else {
	    		// add a polygon point; without modifiers snap to the last or first point when close
	    		Point2D lp = polyPath.getCurrentPoint();
	    		float mx = mouseX;
	    		float my = mouseY;
	    		if (e.getModifiersEx() == 0) {
	    			// Each axis snaps on its own, preferring the last point over the first, when
	    			// within 10 pixels. With the last x at 200 and the mouse at 207, x becomes
	    			// 200.
	    			if (Math.abs(lp.getX() - mx) < 10.0)
	    				mx = (float) lp.getX();
	    			else if (Math.abs(firstPolyPoint.getX() - mx) < 10.0)
	    				mx = (float) firstPolyPoint.getX();
	    			if (Math.abs(lp.getY() - my) < 10.0)
	    				my = (float) lp.getY();
	    			else if (Math.abs(firstPolyPoint.getY() - my) < 10.0)
	    				my = (float) firstPolyPoint.getY();
	    		}
	    		polyPath.lineTo(mx, my);
	    		createBandingMenu().show(icomp, mouseX, mouseY);
	    	}
	    	break;
	    	// / = close chat, CTRL + / = toggle icon tooltips
	    case KeyEvent.VK_SLASH:
	    	if (!e.isMetaDown()) {
	    		e.consume();
	    		if (e.isControlDown()) {
	    			Mapper.config.setIconTooltipsEnabled(!Mapper.config.iconTooltipsEnabled());
	    			Mapper.toggleIconTooltips();
	    			Mapper.config.save();
	    		}
	    		else
	    			Mapper.chatPanel.forceRemove(true);
	    	}
	    	break;
	    	// 0 = save map image, CTRL + 0 = toggle master/player view for saved images
	    case KeyEvent.VK_0:
	    	e.consume();
	    	if (isMaster() && (e.isControlDown() || e.isMetaDown())) {
	    		// Boolean.getBoolean reads the system property, so clearing it and setting it to
	    		// "true" flips the mode.
	    		if (Boolean.getBoolean("playerViewSave")) {
	    			System.clearProperty("playerViewSave");
	    			Mapper.getInstance().setStatusText("Map image mode: Master View");
	    		}
	    		else {
	    			System.setProperty("playerViewSave", "true");
	    			Mapper.getInstance().setStatusText("Map image mode: Player View");
	    		}
	    	}
	    	else
	    		saveMapImage(false, true, e.isShiftDown());
	    	break;
	    	// SHIFT + 8 = toggle mini round panel
	    case KeyEvent.VK_8:
	    	if (e.isShiftDown() && Mapper.roundPanel != null && Mapper.config.useMiniRP() 
	    			&& Mapper.roundPanel.mini != null) {
	    		Mapper.roundPanel.mini.setVisible(!Mapper.roundPanel.mini.isVisible());
	    		e.consume();
	    	}
	    	break;
	    	// SHIFT + Z = enter zoom percent
	    case KeyEvent.VK_SEMICOLON:
	    case KeyEvent.VK_Z:
	    	// A plain Z only clears zoom_from_band. Shift+Z prompts only when that flag is clear.
	    	if (e.getModifiers() == 0) {
	    		zoom_from_band = false;
	    		e.consume();
	    	}
	    	else if (e.isShiftDown() && !zoom_from_band) {
	    		e.consume();
	    		String rs = (String) JOptionPane.showInputDialog(Mapper.getFrame(), "Enter Zoom percent:", 
	    				"Set Zoom", JOptionPane.PLAIN_MESSAGE, null, null, null);
	    		if (rs != null) {
	    			int z = 0;
	    			try {
	    				// Non-numeric input leaves z at 0, which the check below ignores.
	    				z = Integer.parseInt(rs);
	    			} catch (NumberFormatException ex) {}
	    			if (z > 0) {
	    				// zoom by the difference to the clamped target scale
	    				z = Math.max(map.getMinScale(), Math.min(z, 5000)) - map.getScale();
	    				Mapper.getInstance().setZoom(z);
	    			}
	    		}
	    	}
	    	break;
	    case KeyEvent.VK_O:
	    	if (e.getModifiers() == 0) {
	    		e.consume();
	    		if (isMaster()) {
	    			TopLevel.getInstance().zoomToggle.setSelected(!TopLevel.getInstance().zoomToggle.isSelected());
	    			TopLevel.getInstance().zoomAction();
	    		}
	    		else {
	    			ClientTop.getInstance().zoomToggle.setSelected(!ClientTop.getInstance().zoomToggle.isSelected());
	    			ClientTop.getInstance().zoomAction();
	    		}
	    	}
	    	break;
		case KeyEvent.VK_Q:
		case KeyEvent.VK_QUOTE:
			if (e.getModifiers() == 0) {
				e.consume();
				Mapper.createMapThumbWindow();
			}
			break;
		case KeyEvent.VK_X:
			if (e.isControlDown() || e.isMetaDown())
				break;
			e.consume();
			if (isMaster())
				TopLevel.getInstance().setChatter(null);
			else
				ClientTop.getInstance().setChatter(null);
			break;
		case KeyEvent.VK_MULTIPLY:
			if (Mapper.roundPanel != null && Mapper.config.useMiniRP() && Mapper.roundPanel.mini != null) {
				Mapper.roundPanel.mini.setVisible(!Mapper.roundPanel.mini.isVisible());
				e.consume();
			}
			break;
		// backspace = remove the last measurement point while measuring, otherwise same as delete
		case KeyEvent.VK_BACK_SPACE:
            if (Mapper.getInstance().measuring) {
            	// At least one point always stays in the list. Backspace on a single point does
            	// nothing and is not consumed.
            	if (measureList != null && measureList.size() > 1) {
            		measureList.remove(measureList.size() - 1);
            		e.consume();
            	    repaint(Mapper.getViewRect());
            	}           	
            	break;
            }
		// Backspace falls through to here when no measurement is running, so outside measuring it
		// acts like Delete, and Shift changes the flag passed to deleteAction.
		case KeyEvent.VK_DELETE:
			if (isMaster() && !Mapper.chatPanel.isVisible()) {
				e.consume();
				// delete the selected drawn item, otherwise pass on to the top level delete
				if (map.selectedDrawn != null)
					map.selectedDrawn.removeDrawnItem(true);
				else
					tl.deleteAction(null, !e.isShiftDown());
			}
			break;
		case KeyEvent.VK_TAB:
			// Releasing Tab ends the tab-held state and removes any dimming of non-targets.
			if (Mapper.mapTabPressed) {
				Mapper.mapTabPressed = false;
				if (Mapper.dimNotTarget != null) {
					Mapper.dimNotTarget = null;
					map.repaint(Mapper.getViewRect());
				}
			}
			break;
    	default:
    		// Keys not handled above go to the map, when one is set.
    		if (map != null)
    			map.keyReleased(e);
    		break;
    	}
	}	
}
