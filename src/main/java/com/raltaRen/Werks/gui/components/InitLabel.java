/*
 * Shows the current initiative entry from Mapper.roundPanel as a label centred on the current
 * map's view, with a scaled icon, the initiative value and the name. The constructor builds the
 * content, adds the label to the MapDisplay and registers it for scroll changes, so stateChanged
 * keeps it centred. After 800 ms a one-shot timer hands the label to a FadingLabel, detaches it
 * from the map and starts the fade. abort cancels that hand-off if the timer is still pending and
 * always asks roundPanel to clear its label.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InitLabel extends JLabel implements ChangeListener
{
	/**
	 * One-shot hand-off timer. It stays null when no map is open, so abort then only clears
	 * roundPanel's label.
	 */
	private Timer				t;

	@Override
	protected void finalize() throws Throwable
	{
		md = null;
		if (t != null)
		{
			t.stop();
			t = null;
		}
		super.finalize();
	}

	private MapDisplay			md;
	public InitLabel()
	{
		if ((Mapper.roundPanel == null) || (Mapper.roundPanel.getCurrent() == null))
			setText(null);
		else
		{
			InitWrapper iw = Mapper.roundPanel.getCurrent();
			if (iw.getIcon() != null)
			{
				ImageIcon ii = null;
				// The icon is the start-of-round marker, the unknown-icon placeholder when this
				// instance is not master and the entry's icon is hidden, or otherwise the entry's
				// own image.
				if (iw.isStartOfRound())
					ii = ImageCache.getIcon("StartOfRound", "SOR.png");
				else if (!Boolean.getBoolean("raltaRen.isMaster") && !iw.getIcon().isVisible())
					ii = ImageCache.getIcon("UnknownIcon", "NA.png");
				else
					ii = iw.getIcon().getImage();

				if (ii != null)
				{
					// The longer side is scaled to 80 px and -1 keeps the aspect ratio, so 160x100
					// becomes 80x50 and 100x160 becomes 50x80.
					if (ii.getIconWidth() > ii.getIconHeight())
						setIcon(new ImageIcon(ii.getImage().getScaledInstance(80, -1, Image.SCALE_DEFAULT)));
					else
						setIcon(new ImageIcon(ii.getImage().getScaledInstance(-1, 80, Image.SCALE_DEFAULT)));

				}
			}
			// A start-of-round entry shows only its name. Other entries show the round panel's
			// initiative value above the name.
			if (iw.isStartOfRound())
				setText("<HTML><CENTER><font face=\"Arial\" size=\"64\" color=\"#FF0000\"><font color=\"#00FF00\">" + iw.getName() + "</font></font></CENTER></HTML>");
			else
				setText("<HTML><CENTER><font face=\"Arial\" size=\"64\" color=\"#FF0000\">" + Mapper.roundPanel.getInit() + "<br><font color=\"#00FF00\">" + iw.getName() + "</font></font></CENTER></HTML>");
		}
		setForeground(Color.red);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// With no current map the label is never placed and no timer is created.
		md = Mapper.getCurrentMap();
		if (md == null)
			return;
		Rectangle r = md.getViewRect();
		Dimension d = getPreferredSize();
		md.add(this, 0);
		// Centres on the view rectangle using the preferred size. For a view at x=100 with width
		// 600 and a label 200 wide: 100 + 300 - 100 = 300.
		setLocation(r.x + r.width / 2 - d.width / 2, r.y + r.height / 2 - d.height / 2);
		setBounds(r.x + r.width / 2 - d.width / 2, r.y + r.height / 2 - d.height / 2, d.width, d.height);

		// after a short delay, hand the label over to a fading label and detach it from the map
		t = new Timer(800, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					FadingLabel fl = new FadingLabel(InitLabel.this, false, null);
					md.remove(InitLabel.this);
					md.removeScrollChangeListener(InitLabel.this);
					fl.start();
				}
			});
		t.setRepeats(false);
		md.addScrollChangeListener(this);
		t.start();
	}

	/**
	 * Removes the label before the timer fires. Removal errors are ignored, and roundPanel is told
	 * to clear its label even when the timer had already fired.
	 */
	public void abort()
	{
		if ((t != null) && t.isRunning())
		{
			t.stop();
			try
			{
				md.removeScrollChangeListener(this);
				md.remove(this);
				md.getMap().repaint(getBounds());
			}
			catch (Exception ex)
			{
			}
		}
		if (Mapper.roundPanel != null)
			Mapper.roundPanel.clearInitLabel();
	}

	public void stateChanged(ChangeEvent e)
	{
		// The label is re-centred by its current size, not its preferred size, on each scroll of
		// the map view.
		Rectangle r = md.getViewRect();
		Dimension s = getSize();
		setLocation(r.x + r.width / 2 - s.width / 2, r.y + r.height / 2 - s.height / 2);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Dimension d = getSize();
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0, 0, d.getWidth() - 2, d.getHeight() - 2, 10, 10);

		AlphaComposite saveAC = (AlphaComposite) g2.getComposite();

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The background alpha is the saved alpha reduced by 1 - chatTrans/100 and clamped at 0. A
		// saved alpha of 1.0 with chatTrans 70 gives 0.7. The cast requires the current composite
		// to be an AlphaComposite.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, saveAC.getAlpha() - (1.0f - Mapper.config.chatTrans() * .01f))));

		g2.setPaint(Mapper.config.bgColour());
		g2.fill(rr);

		g2.setComposite(saveAC);

		// Text and icon are painted over the translucent background, before the optional gloss and
		// the outline.
		super.paintComponent(g);

		if (Mapper.dhdebug)
		{
			g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 20), 0, d.height, new Color(255, 255, 255, 100)));
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, Math.min(1.0f, saveAC.getAlpha()))));
			if (Mapper.dhrounded)
				g2.fillOval(-(d.width / 2), -(d.height / 2), d.width * 2, d.height);
			else
				g2.fillRect(2, 2, d.width - 4, d.height / 2 - 2);

			g2.setComposite(saveAC);
		}

		// The yellow rounded outline is drawn last so nothing covers it.
		g2.setPaint(Color.yellow);
		g2.draw(rr);
	}
}
