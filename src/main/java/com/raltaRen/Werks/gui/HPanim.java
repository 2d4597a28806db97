/*
 * Shows short-lived floating labels over a map: a hit-point change, an image, or a message bubble.
 * Every constructor builds a MeasureLabel, adds it to the map display and calls makeScaler.
 * makeScaler grows the label over 300 ms, then makeAnimator drifts it for the set duration, then
 * fadeOff fades it over 500 ms and removeMsg detaches it. The static animList allows one hit-point
 * animation per icon, and msgMap keeps one message bubble per icon id, stacking up to four
 * messages. Zoom, ChatHidden and HitPointsAdjusted events reposition, fade or update a running
 * label.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

	public class HPanim implements PropertyChangeListener
	{
		/**
		 * Milliseconds the drift phase lasts unless a message constructor is given a positive
		 * duration.
		 */
		public static final int DefaultDuration = 1500;
		
		@Override
		protected void finalize() throws Throwable
		{
			dispose();
		}
		public void dispose()
		{
			bi = null;
			label = null;
			md = null;
			amt = null;
			msg = null;
			d = null;
		}
		
		private MapDisplay md;
		private BaseIcon bi;
		private MeasureLabel label;
		private Dimension d;
		private int[] amt;
		private boolean dir_up;
		private boolean is_msg, has_image;
		private int duration = DefaultDuration;
		private String msg;
		private int msgCount;
		
		private int current_x, current_y;
		
		/**
		 * Pixel offsets subtracted from the icon position; with f=0 the hit label starts at x=15,
		 * y=-5 and with f=1 at x=-10, y=9.
		 */
		private static final int start_x = 15, start_y = -5, end_x = -10, end_y = 9;
		private static final int msg_start_y = -5, msg_end_y = 30;
		
		/**
		 * Icons that already have a running hit-point label; a second request for the same icon is
		 * dropped.
		 */
		private static List<BaseIcon> animList = Collections.synchronizedList(new ArrayList<BaseIcon>());
		/**
		 * Running message bubbles keyed by icon id, with a null key for bubbles not tied to any
		 * icon.
		 */
		private static Map<Long, HPanim> msgMap = Collections.synchronizedMap(new HashMap<Long, HPanim>());
		
		/**
		 * Image form; if the map is not loaded it returns with no label and nothing registered.
		 * The label goes into md.getMap(), which is why removeMsg checks getIcon() to pick the
		 * container.
		 */
		public HPanim(BaseIcon pbi, boolean is_hit, ImageIcon icon)
		{
			md = pbi.getParentMap();
			if(md == null || !md.isLoaded())
				return;
			bi = pbi;
			dir_up = is_hit;
			has_image = true;
			label = new MeasureLabel(icon);
			label.setVisible(true);
			d = label.getPreferredSize();
			label.setBounds(0, 0, d.width, d.height);
			md.getMap().add(label, 0);
			md.addPropertyChangeListener("Zoom", this);
			makeScaler();
		}
		/**
		 * a "speech bubble" to show what messages an icon is issuing
		 */
		public HPanim(BaseIcon pbi, Color colour, String msg, int duration)
		{
			// If the icon's own map is not loaded, the bubble falls back to the current map and
			// drops the icon, so it sits at the view's top-left corner.
			if(pbi != null)
			{
				md = pbi.getParentMap();
				if(md == null || !md.isLoaded())
				{
					pbi = null;
					md = Mapper.getCurrentMap();
				}
			}
			else
				md = Mapper.getCurrentMap();
			if(md == null || !md.isLoaded())
				return;
			if(msg == null || msg.length() == 0)
				return;
			if(duration > 0)
				this.duration = duration;
			bi = pbi;
			is_msg = true;
			// A newer message merges into the existing bubble for the same id, and that bubble is
			// removed at once without fading.
			HPanim panim = msgMap.get(bi != null ? bi.getId() : null);
			if(panim != null)
			{
				// With four messages held, the text up to and including the first "<br><br>" (8
				// characters) is cut: "a<br><br>b<br><br>c<br><br>d" plus e becomes b, c, d, e,
				// and the count stays 4.
				if(panim.msgCount >= 4)
				{
					// drop the oldest message and append the new one
					this.msg = panim.msg.substring(panim.msg.indexOf("<br><br>") + 8)+"<br><br>"+msg;
					msgCount = 4;
				}
				else
				{
					this.msg = panim.msg + "<br><br>" + msg;
					msgCount = panim.msgCount + 1;
				}
				panim.removeMsg();
			}
			else
			{
				this.msg = msg;
				msgCount = 1;
			}
			label = new MeasureLabel(setText(colour, this.msg));
			label.setVisible(true);
			d = label.getPreferredSize();
			label.setBounds(0, 0, d.width, d.height);
			md.addPropertyChangeListener("Zoom", this);
			md.add(label, 0);
			msgMap.put(pbi != null ? pbi.getId() : null, this);
			makeScaler();
		}
		public HPanim(BaseIcon pbi, int[] amt)
		{
			// Adjustments for an icon already animating arrive through the HitPointsAdjusted
			// listener instead.
			if(animList.contains(pbi))
				return;
			md = pbi.getParentMap();
			if(md == null || !md.isLoaded())
				return;
			Mapper.getInstance().addPropertyChangeListener("HitPointsAdjusted", this);
			md.addPropertyChangeListener("Zoom", this);
			bi = pbi;
			this.amt = amt;
			animList.add(bi);
			// setText() may set dir_up, so it must run before makeScaler reads the direction.
			label = new MeasureLabel(setText());
			label.setVisible(true);
			d = label.getPreferredSize();
			label.setBounds(0, 0, d.width, d.height);
			md.add(label, 0);
			makeScaler();
		}

		/**
		 * Places the label at its starting offset, then scales it from 0 to 1 in 300 ms; when that
		 * ends the cached image is freed and the drift starts.
		 */
		private void makeScaler()
		{
			label.makeImage();
			float f;
			if(dir_up)
				f = 1.0f;
			else
				f = 0;
			Mapper.getInstance().addPropertyChangeListener("ChatHidden", this);
			if(is_msg)
			{
				current_x = 0;
				// Messages never set dir_up, so f is 0 and a bubble starts at y offset -5.
				current_y = (int) (start_y + ((msg_end_y - msg_start_y)*f));
			}
			else
			{
				current_x = (int) (start_x + ((end_x-start_x)*f));
				current_y = (int) (start_y + ((end_y-start_y)*f));
			}
			updateLabelLocation();
			
			Animator animator = new Animator(300, new TimingTarget() {
		        public void begin() {}
		        public void repeat() {}
		        public void timingEvent(float fraction) 
		        {
		        	if (label.getScale() != fraction)
		        	{
		        		label.setScale(fraction);
						Mapper.getInstance().firePropertyChange("MapPaintRegion", null, label.getBounds());
		        	}
		        }
		        public void end()
		        {
		        	label.freeImage();
		        	makeAnimator();
		        }
			});
			animator.setStartFraction(0.0f);
			animator.setStartDirection(Animator.Direction.FORWARD);
			animator.setAcceleration(0.5f);
			animator.start();
			// Only image labels are announced with MapAddAnim, matching the MapRemoveAnim sent in
			// removeMsg.
			if(label.getIcon() != null)
				Mapper.getInstance().firePropertyChange("MapAddAnim", null, label);
		}
		/**
		 * Interpolates the offset between the start and end constants; when dir_up is set it runs
		 * backward from 1 to 0, so healing moves the other way.
		 */
		private void makeAnimator()
		{
			Animator animator = new Animator(duration, new TimingTarget() {
		        public void begin() {}
		        public void repeat() {}
		        public void timingEvent(float fraction) 
		        {
		        	if(is_msg)
					{
						current_x = 0;
						current_y = (int) (msg_start_y + ((msg_end_y - msg_start_y)*fraction));
					}
					else
					{
		        		// For example, fraction 0.5 gives x = (int)(15 - 12.5) = 2 and y =
		        		// (int)(-5 + 7) = 2.
		        		current_x = (int) (start_x + ((end_x-start_x)*fraction));
		        		current_y = (int) (start_y + ((end_y-start_y)*fraction));
					}
					// Once the label has lost its parent or there is no view, this jumps to the
					// fade, which itself returns early for a detached label.
					if(!updateLabelLocation())
						end();
		        }
		        public void end()
		        {
		        	fadeOff();
		        }
			});
			if(dir_up)
			{
				animator.setStartFraction(1.0f);
				animator.setStartDirection(Animator.Direction.BACKWARD);
			}
			else
			{
				animator.setStartFraction(0.0f);
				animator.setStartDirection(Animator.Direction.FORWARD);
			}
			if(is_msg)
				animator.setDeceleration(1.0f);
			else
			{
				animator.setAcceleration(0.5f);
				animator.setDeceleration(0.5f);
			}
			animator.start();
		}
		
		/**
		 * adjust the label's location to be inside the current map visible region
		 * @return false if there is no view or the label is no longer shown
		 */
		private boolean updateLabelLocation()
		{
			// Subtracts the offsets from the icon's point, then clamps into the view; with view x
			// 100, width 400 and label width 80, a point at x 450 becomes 420.
			Rectangle r = Mapper.getViewRect();
			if(r == null || label == null || label.getParent() == null)
				return false;
			if(bi != null)
			{
				Point p;
				if(is_msg)
				{
					p = bi.getCentre();
					p.x -= (d.width/2 + current_x);
				}
				else
				{
					p = bi.getLocation();
					p.x -= (d.width/2 + current_x);
				}
				// Image labels are centred vertically on the point, while text labels sit wholly
				// above it.
				if(has_image)
					p.y -= (d.height/2 + current_y);
				else p.y -= (d.height + current_y);
				if(p.x < r.x)
					p.x = r.x;
				else if(p.x + label.getWidth() > r.x + r.width)
					p.x = r.x + r.width - label.getWidth();
				if(p.y < r.y)
					p.y = r.y;
				else if(p.y + label.getHeight() > r.y + r.height)
					p.y = r.y + r.height - label.getHeight();
				label.setLocation(p);
			}
			else
				label.setLocation(r.x, r.y);
			Mapper.getInstance().firePropertyChange("MapPaintRegion", null, label.getBounds());
			return true;
		}
		
		/**
		 * Unregisters every listener this instance may have added and removes the label from
		 * whichever container its constructor used. The MapRemoveAnim event is deferred to the
		 * event queue.
		 */
		private void removeMsg()
		{
			msgMap.remove(bi != null ? bi.getId() : null);
			Mapper.getInstance().removePropertyChangeListener("HitPointsAdjusted", this);
			Mapper.getInstance().removePropertyChangeListener("ChatHidden", this);
			try
			{
				md.removePropertyChangeListener("Zoom", this);
				if(label.getIcon() != null)
					md.getMap().remove(label);
				else
					md.remove(label);
				md.repaint(label.getBounds());
			}
			catch(Exception exx)
			{
				exx.printStackTrace();
			}
			label.setVisible(false);
			if(label.getIcon() != null)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						Mapper.getInstance().firePropertyChange("MapRemoveAnim", null, label);
					}
				});
			}
		}
		
		/**
		 * In count-down mode a non-negative value shows as blue "+n" and a negative one as red;
		 * otherwise the signs swap. For example, {5,-3} in count-down mode gives "+5, -3" with
		 * dir_up set by the 5.
		 */
		private String setText()
		{
			StringBuilder sb = new StringBuilder("<HTML><font face=\"arial\">");
			boolean set = false;
			for(int i=0; i<amt.length; i++)
			{
				if (Mapper.csp.hpsCountDown())
				{
					if(amt[i] >= 0)
					{
						sb.append("<font size=\"+2\" color=\"#00AAFF\">+"+amt[i]+"</font>");
						if (amt[i] > 0 && !set)
						{
							dir_up = true;
						}
					}
					else
						sb.append("<font size=\"+2\" color=\"FF0000\">"+amt[i]+"</font>");
				}
				else
				{
					if (amt[i] >= 0)
						sb.append("<font size=\"+2\" color=\"FF0000\">"+amt[i]+"</font>");
					else
					{
						sb.append("<font size=\"+2\" color=\"#00AAFF\">+"+(-amt[i])+"</font>");
						if (amt[i] < 0 && !set)
						{
							dir_up = true;
						}
					}
				}
				if(i < amt.length-1)
					sb.append(", ");
			}
			sb.append("</font></HTML>");
			return sb.toString();
		}
		
		private String setText(Color colour, String msg)
		{
			// The font size comes from the chat setting, and the colour defaults to #00AAFF when
			// none is given.
			StringBuilder sb = new StringBuilder("<HTML><body style=\"font-family: Arial; font-size: "+Mapper.config.getChatFontSize()+"px;");
			if(colour != null)
				sb.append("color:#"+ColourUtil.toHex(colour)+";\">"+msg);
			else
				sb.append("color:#00AAFF;\">"+msg);
			sb.append("</body></HTML>");
			return sb.toString();
		}
		
		/**
		 * Fades opacity from 1 to 0 over 500 ms, then frees the icon's animList slot and detaches
		 * the label.
		 */
		private void fadeOff()
		{
			if(label == null || label.getParent() == null)
				return;
			Animator anim = new Animator(500, new TimingTarget() {
		        public void begin() {}
		        public void repeat() {}
				public void timingEvent(float fraction)
				{
					label.setOpacity(fraction);
					label.repaint();
					Mapper.getInstance().firePropertyChange("MapPaintRegion", null, label.getBounds());
				}
				public void end()
				{
					animList.remove(bi);
					removeMsg();
				}
			});
			anim.setStartFraction(1.0f);
			anim.setStartDirection(Animator.Direction.BACKWARD);
			anim.start();
		}
		
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("Zoom".equals(evt.getPropertyName()))
				updateLabelLocation();
			else if("ChatHidden".equals(evt.getPropertyName()))
			{
				// Only a true value, meaning chat became hidden, fades the label early.
				if((Boolean) evt.getNewValue())
					fadeOff();
			}
			else if(evt.getSource() == bi)
			{
				// Other events count only when sent by this icon; equal-length arrays are added
				// element by element, so amt {5} with adj {3} becomes {8} and the label is
				// resized. Arrays of another length are ignored.
				int[] adj = (int[]) evt.getNewValue();
				if(adj == null || adj.length == 0)
					return;
				if(adj.length == amt.length)
				{
					for(int i=0; i<amt.length; i++)
						amt[i] += adj[i];
					label.setText(setText());
					d = label.getPreferredSize();
					label.setBounds(0, 0, d.width, d.height);
				}
			}
		}
	}
