/*
 * Auto-hides three parts of the editor or client frame as the mouse moves over it: the campaign
 * tree pane on the left, the toolbar at the top and the docked icon panel at the bottom. Each part
 * has a one-shot hide timer of 1250 ms, started when the pointer moves far enough away, and a show
 * timer of 500 ms, started when the pointer reaches the matching window edge. Moving back across
 * the threshold before a timer fires cancels it. When the tree or toolbar changes visibility, the
 * map view position is shifted by its size.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.MyToolBar;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.Timer;

	/**
	 * attempts to unify the auto-hide stuff for both editor and client
	 */
	public class HideThings
	{
		@Override
		protected void finalize() throws Throwable
		{
			parent = null;
			leftPane = null;
			diconPanel = null;
			toolBar = null;
			jSplitPane1 = null;
			map = null;
		}
		
		private JFrame parent;
		private JPanel leftPane, diconPanel;
		private JToolBar toolBar;
		private JSplitPane jSplitPane1;
		
		private MapDisplay map = null;

		/**
		 * A null timer means none is pending; each timer clears its own field when it fires so a
		 * new one can start.
		 */
		private Timer hideToolbarTimer = null,
					  hideTabTimer = null,
					  hideIconTimer = null;
		
		private Timer showToolbarTimer = null,
					  showTabTimer = null,
					  showIconTimer = null;
		
		/**
		 * Any frame that is not a TopLevel is cast to ClientTop, so other frame types cause a
		 * ClassCastException.
		 */
		public HideThings(JFrame parent)
		{
			this.parent = parent;
			if(parent instanceof TopLevel)
			{
				TopLevel tl = (TopLevel) parent;
				leftPane = tl.leftPane;
				toolBar = tl.toolBar;
				diconPanel = tl.diconPanel;
				jSplitPane1 = tl.jSplitPane1;
			}
			else
			{
				ClientTop ct = (ClientTop) parent;
				leftPane = ct.leftPane;
				toolBar = ct.toolBar;
				diconPanel = ct.diconPanel;
				jSplitPane1 = ct.jSplitPane1;
			}
		}
		
		public void mouseMoved(MouseEvent e)
		{
			// No checks run during an icon drag. The current map is stored so the timer callbacks
			// can scroll it later.
			if(e.getSource() == parent && !Mapper.iconDragHandler.isDragInProgress())
			{
				map = Mapper.getCurrentMap();
				Point p = e.getPoint();
				checkCampaignTab(p);
				checkToolbar(p);
				checkIconToolbar(p);
			}
		}
		
		private void toggleTreeExpand(KeyEvent e, int mode)
		{
			if(parent instanceof TopLevel)
				((TopLevel) parent).toggleTreeExpand(e, mode);
			else
				((ClientTop) parent).toggleTreeExpand(e, mode);
		}
		
		private void checkCampaignTab(Point p)
		{
			if (!Mapper.config.autoHideCampaignTree())
				return;
			if(leftPane.isVisible())
			{
				int i = leftPane.getWidth();
				if(hideTabTimer == null)
				{
					// With a pane width of 200, x above 220 starts hiding and x below 220 cancels
					// it; exactly 220 does neither.
					if(p.x > i+20)
					{
						hideTabTimer = new Timer(1250, new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								// The divider position is read before hiding, while it still
								// reflects the visible pane, and the view x is shifted back by
								// that amount.
								int dl = jSplitPane1.getDividerLocation();
								leftPane.setVisible(false);
								toggleTreeExpand(null, 0);
								hideTabTimer = null;
								if(map != null)
								{
									Rectangle r = Mapper.getViewRect();
									map.setViewPosition(new Point(r.x-dl, r.y));
								}
							}
						});
						hideTabTimer.setRepeats(false);
						hideTabTimer.start();
					}
				}
				else if(p.x < i+20 && hideTabTimer != null)
				{
					hideTabTimer.stop();
					hideTabTimer = null;
				}
			}
			else
			{
				if(showTabTimer == null)
				{
					if(p.x < 20)
					{
						showTabTimer = new Timer(500, new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								showTabTimer = null;
								leftPane.setVisible(true);
								toggleTreeExpand(null, 1);
								if(map != null)
								{
									Rectangle r = Mapper.getViewRect();
									// After showing, the view x is shifted by the divider position
									// again.
									map.setViewPosition(new Point(r.x+jSplitPane1.getDividerLocation(), r.y));
								}
							}
						});
						showTabTimer.setRepeats(false);
						showTabTimer.start();
					}
				}
				else if(p.x > 20 && showTabTimer != null)
				{
					showTabTimer.stop();
					showTabTimer = null;
				}
			}
		}
		
		private void checkToolbar(Point p)
		{
			if (!Mapper.config.autoHideToolBar())
				return;
			if(toolBar.isVisible())
			{
				int i = toolBar.getHeight();
				if(hideToolbarTimer == null)
				{
					// The toolbar hides once the pointer is more than 50 pixels below its bottom
					// edge.
					if(p.y > i+50)
					{
						hideToolbarTimer = new Timer(1250, new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								toolBar.setVisible(false);
								hideToolbarTimer = null;
								if(map != null)
								{
									Rectangle r = Mapper.getViewRect();
									map.setViewPosition(new Point(r.x, r.y-toolBar.getHeight()));
								}
							}
						});
						hideToolbarTimer.setRepeats(false);
						hideToolbarTimer.start();
					}
				}
				else if(p.y < i+50 && hideToolbarTimer != null)
				{
					hideToolbarTimer.stop();
					hideToolbarTimer = null;
				}
			}
			else
			{
				// The strip that reveals the toolbar is 50 pixels high, or 30 on the Mac look and
				// feel.
				int d = 50;
				if(Mapper.isMacUI)
					d = 30;
				if(showToolbarTimer == null)
				{
					if(p.y < d)
					{
						showToolbarTimer = new Timer(500, new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								showToolbarTimer = null;
								// A floating toolbar is put back at the frame's north edge before
								// it is shown.
								if(((MyToolBar)toolBar).isFloating())
								{
									((MyToolBar)toolBar).setFloating(false);
									toolBar.setFloatable(true);
									Mapper.getFrame().add(toolBar, BorderLayout.NORTH);
								}
								toolBar.setVisible(true);
								if(map != null)
								{
									Rectangle r = Mapper.getViewRect();
									map.setViewPosition(new Point(r.x, r.y+toolBar.getHeight()));
								}
							}
						});
						showToolbarTimer.setRepeats(false);
						showToolbarTimer.start();
					}
				}
				else if(p.y > d && showToolbarTimer != null)
				{
					showToolbarTimer.stop();
					showToolbarTimer = null;
				}
			}
		}
		
		private void checkIconToolbar(Point p)
		{
			if (!Mapper.config.autoHideIconToolBar())
				return;
			// Only a docked icon panel is auto-hidden.
			if (Mapper.config.iconsDocked())
			{
				if(diconPanel.isVisible())
				{
					int i = diconPanel.getHeight();
					if(hideIconTimer == null)
					{
						// With a frame height of 800 and a panel height of 100, a pointer above y
						// 680 starts hiding the panel.
						if(p.y < parent.getHeight()-(i+20))
						{
							hideIconTimer = new Timer(1250, new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									diconPanel.setVisible(false);
									hideIconTimer = null;
								}
							});
							hideIconTimer.setRepeats(false);
							hideIconTimer.start();
						}
					}
					else if(p.y > parent.getHeight()-(i+20) && hideIconTimer != null)
					{
						hideIconTimer.stop();
						hideIconTimer = null;
					}
				}
				else
				{
					if(showIconTimer == null)
					{
						// The panel returns when the pointer is within 20 pixels of the frame's
						// bottom.
						if(p.y > parent.getHeight()-20)
						{
							showIconTimer = new Timer(500, new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									diconPanel.setVisible(true);
									showIconTimer = null;
								}
							});
							showIconTimer.setRepeats(false);
							showIconTimer.start();
						}
					}
					else if(p.y < parent.getHeight()-20 && showIconTimer != null)
					{
						showIconTimer.stop();
						showIconTimer = null;
					}
				}
			}
		}
	}
