package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class MapDisplay implements Externalizable
{
	private JScrollPane scrollPane;

	protected MapBackground map;
	
	Point			measurePoint1, measurePoint2;
    ArrayList<Point> measureList;
	Rectangle		 measureRect;
	long			 lastDrag = 0L;            
	int				oscale;
	private boolean	settingScale;
	private String	scaleDistance;
    
    JLabel			measureLabel;
    
    private BaseIcon		potentialTarget;
    private BaseIcon		firstTargeter;

    private DragTimer     dragTimer;
	/**
	 * Sets the height of the ceiling.
	 * @param height Ceiling height.
	 */
	public void setCeiling(int height)
	{
		map.setCeiling(height);
	}

	/**
	 * Starts a distance measurement at the given screen point.
	 * 
	 * @param p Start point in screen coordinates.
	 */
	public void startMeasuring(Point p)
	{
		if (p == null)
			return;
		// While targeting, the existing point list is kept and the start point is not appended to
		// it.
		if (!isTargeting())
			measureList = new ArrayList<Point>();
			
		Point pp = new Point(p);
				
		if (map.snapOn() && !settingScale)
		{
			// Snapping works in map coordinates, so the point goes to the map, is snapped, and
			// comes back to screen coordinates.
			Point2D sp1 = map.snapPoint(this.computeMapLocation(new Point2D.Double(pp.x, pp.y)));
			Point2D sp2 = this.computeScreenLocation(sp1);
			pp.x = (int) sp2.getX();
			pp.y = (int) sp2.getY();
		}
		measurePoint1 = pp;
		measurePoint2 = new Point(measurePoint1);
		if (!isTargeting())
			measureList.add(measurePoint1);
		measureRect = new Rectangle();
		measureLabel = new MeasureLabel();
		if (isTargeting())
			measureLabel.setForeground(ImageCache.getThemeColour("TargetingColor", Color.white));

		// The label is placed at the unsnapped point p, not the snapped pp.
		measureLabel.setBounds(p.x, p.y, measureLabel.getPreferredSize().width + 2, measureLabel.getPreferredSize().height);
		oscale = map.getScale();
		if (!settingScale)
		{
	    	// When the timer fires, a label with text fades out; an empty label is simply removed.
	    	new RemTimer(this, new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
	    			RemTimer rt = (RemTimer) e.getSource();
	    			removeFloatingLabel();
	    			if (map != null)
	    			{
	    				JLabel l = rt.getLabel();
	    				if (l.getText() != null && l.getText().length() > 0)
	    				{
		    				FadingLabel fl = new FadingLabel(l, false, null);
		    				map.remove(l);
		    				fl.start();
	    				}
	    				else
	    					map.remove(l);
	    			}
	    		}
	    	});
		}
		
		if (!settingScale && !isTargeting())
		{
			// No drag timer is started while a drawn item is selected or cone mode is on.
			if (map == null || map.selectedDrawn != null || Mapper.cone)
				return;
			
			dragTimer = new DragTimer(this, Mapper.config.intDragDelay(), new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
					DragTimer dt = (DragTimer) e.getSource();
					long ct = System.currentTimeMillis();
					long lt = lastDrag;
	    			if (measureList == null || map == null)
	    			{
	    				dt.stop();
	    				return;
	    			}
	    			// Adds a point only once the drag delay has passed since lastDrag, so a pause
	    			// in dragging becomes a corner of the path.
	    			if (ct - lt < Mapper.config.intDragDelay())
	    				return;
	    			Point ll = measurePoint2;
	    			// Skip the point if it equals the last one, so a still cursor does not add
	    			// duplicate zero-length segments.
	    			if (measureList.size() > 0)
	    			{
	    				Point lp = measureList.get(measureList.size() - 1);
	    					if (lp.equals(ll))
	    						return;
	    			}
	    			if (map != null)
	    			{
		    			// Store a copy, because measurePoint2 is changed in place by later
		    			// measureDistance calls.
		    			measureList.add(new Point(measurePoint2.x, measurePoint2.y));
		    			dt.flash();
		    		}
	    			else 
	    				dt.stop();
	    		}
	    	});
			dragTimer.start();
		}
	}

	/**
	 * Distance must be in pixels
	 * @param len Length in pixels.
	 * @return Distance in map units
	 */
	public double measureDistance(double len)
	{
		double	l;

		// The master re-reads the screen resolution and broadcasts it whenever it differs from the
		// shared value.
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			SendMsg.dpi();
		}
		if (map.getScale() != 100)
		l = len / map.getRawScale();
		else
			l = len;
		// Pixels become screen units through the DPI, then map units. For example, with 1 screen
		// unit per 5 map units at 96 DPI, 96 px gives 5.
		return (l / (map.getScreenUnits() * getDPI())) * map.getMapUnits();
	}
	
	public double doubleMeasureDistance(BaseIcon sbi, BaseIcon tbi)
	{
		Rectangle2D sb = sbi.getMapBounds();
		double sbcx = sb.getX() + sb.getWidth() / 2;
		double sbcy = sb.getY() + sb.getHeight() / 2;
		Rectangle2D tb = tbi.getMapBounds();
		double tbcx = tb.getX() + tb.getWidth() / 2;
		double tbcy = tb.getY() + tb.getHeight() / 2;
		double mw, mh, c = 0;
		Point2D sp = null;
		Point2D tp = null;
		// With snapping off, measure between the points where the centre line leaves each icon's
		// bounds. Otherwise, or if no edge point is found, centre to centre is used.
		if (!map.snapOn())
		{
			sp = map.interRect(new Line2D.Double(sbcx, sbcy, tbcx, tbcy), sb);
			tp = map.interRect(new Line2D.Double(tbcx, tbcy, sbcx, sbcy), tb);
		}
		if (sp != null && tp != null)
		{
			mw = Math.abs(sp.getX() - tp.getX());
			mh = Math.abs(sp.getY() - tp.getY());
		}
		else
		{
			mw = Math.abs(sbcx - tbcx);
			mh = Math.abs(sbcy - tbcy);
		}
		// On a square grid at ground level, a diagonal step counts as one square, so the larger
		// axis is the distance.
		if (Mapper.csp.useSquares() && sbi.getAltitude() == 0 && tbi.getAltitude() == 0)
			c = Math.max(mh, mw);
		else
			c = Math.sqrt(Math.pow(mh, 2) + Math.pow(mw, 2));
		
		// Factor in any altitude difference.
		if (sbi.getAltitude() != 0 || tbi.getAltitude() != 0)
		{
			if (Mapper.csp.useSquares())
				c += Math.abs(sbi.getAltitude() - tbi.getAltitude()) * map.getScaledGridSize();				
			else
			{
				// Go from map coordinates to scaled pixels.
				double mh2 = Math.abs(sbi.getAltitude() - tbi.getAltitude());
				// The altitude difference is turned into scaled pixels so it can be combined with
				// the planar distance.
				mh2 = this.computeScreenLocation(new Point2D.Double(mh2, 0)).getX();
				c = Math.sqrt(Math.pow(mh2, 2) + Math.pow(c, 2));
			}
		}
		return c;
	}
	
	public double measureRoundedDistance(BaseIcon sbi, BaseIcon tbi)
	{
		double mi, ft, d_in;
		int    in;

		double r = doubleMeasureDistance(sbi, tbi);
		
		if (Mapper.config.siUnits())
			return r;
		
		if (r > 5280)
			mi = Math.floor(r / 5280);
		else
			mi = 0;
		// Rounds to the nearest inch. For example, 10.3 gives 10 ft and round(3.6) = 4 in, so
		// 10.333 is returned.
		ft = Math.floor(r - (mi * 5280));
		
		d_in = r - (mi * 5280) - ft;
		in = (int) Math.round(12 * d_in);
		
		return ft + (double) in / 12;
	}

	public String squares(double w, double h)
	{
		if (Mapper.csp.useSquares())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("W: ");
			sb.append(squares(w, false));
			sb.append(", H: ");
			sb.append(squares(h, false));
			return sb.toString();
		}
		return "";
	}
	
	public String squares(double r)
	{
		return squares(r, true);
	}
	
	
	public String squares(double r, boolean enclose)
	{
		if (Mapper.csp.useSquares())
		{
			// Two decimals of the fraction are kept. At .98 or above it rounds up to the next
			// square; otherwise only the tenths digit is shown. So 2.47 gives "2.4 squares" and
			// 2.985 gives "3 squares".
			double dis = r / map.getScaledGridSize();
			int squares = (int) Math.floor(dis);
			String s;
			
			String open = " (";
			String close = ")";
			if (!enclose)
			{
				open = "";
				close = "";
			}
			int rem = (int) ((dis - squares) * 100);
			if (rem >= 98)
			{
				rem = 0;
				squares++;
			}
			else
				rem /= 10;
			
			
			// The labels are HTML, so "<" has to be escaped.
			if (squares < 1)
				s = open + "&lt; 1 square" + close;
			else if (rem > 0 && !map.snapOn())
				s = open + squares + '.' + rem + " squares" + close;
			else
			{
				s = open + squares + " square" + (squares > 1 ? "s" : "") + close;
			}
			
			return s;
		}
		return "";
	}
	
	public String measureDistance(BaseIcon sbi, BaseIcon tbi)
	{
		double	r = 0;
		int	mi = 0, ft = 0, in = 0;
		double km = 0;
		double m = 0;
		String	s; 
		Point p2 = tbi.getCentre();

		r = doubleMeasureDistance(sbi, tbi);
		
		
		if (!Mapper.csp.useSquares())
		{
			if (Mapper.config.siUnits())
			{
				if (r > 1000)
					km = Math.floor(r / 1000);
				else
					km = 0;
				
				m = r - (km * 1000);
				
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				if (km > 0)
				{
					s = nf.format(km) + " km, " + nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
			}
			else
			{
				if (r > 5280)
					mi = (int) Math.floor(r / 5280);
				else
					mi = 0;
				ft = (int) Math.floor(r - (mi * 5280));
				
				double d_in = r - (mi * 5280) - ft;
				in = (int) Math.round(12 * d_in);
				// Rounding can give 12 inches, which carries into the feet. For example, 3.99 ft
				// becomes 4'00".
				if (in == 12)
				{
					in = 0;
					ft++;
				}
				
				if (mi > 0) {
					s = mi + " mi., " + ft + "'";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = ft + "'" + (in < 10 ? "0" : "") + in+"\"";
					if (settingScale)
						scaleDistance = s;
				}
			}
		}
		else
		{
			s = squares(r, false);
			if (settingScale)
				scaleDistance = s;
		}
	
		if (measureLabel != null)
		{
			if (Mapper.config.useChatFontSize())
				measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: " + Mapper.config.getChatFontSize() + "px;\">" + s + "</body></html>");
			else
				measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">" + s + "</font></body></html>");
			Rectangle vr = scrollPane.getViewport().getViewRect();
			Dimension md = measureLabel.getSize();

			Point pp = new Point(p2);
			pp.x += 16;
			pp.y += 16;

			// The label sits 16 px right of and below the point and is clamped to stay inside the
			// visible part of the viewport.
			if (pp.x + md.width > vr.x + vr.width)
				pp.x = vr.x + vr.width - md.width;
			else if (pp.x < 0)
				pp.x = 0;

			if (pp.y + md.height > vr.y + vr.height)
				pp.y = vr.y + vr.height - md.height;
			else if (pp.y < 0)
				pp.y = 0;

			measureLabel.setBounds(pp.x, pp.y, measureLabel.getPreferredSize().width, measureLabel.getPreferredSize().height);
			measureLabel.setLocation(pp);
			// The label is added to the map only the first time it becomes visible.
			if (!measureLabel.isVisible())
			{
				map.add(measureLabel);
				measureLabel.setVisible(true);
			}
		}
		
		return s;
	}
	
	/**
	 * 
	 * @param mp1			Start point of measurement.
	 * @param mp2			End point of measurement.
	 * @param mr			Container for rectangle of measurement.
	 * @param ml			Measurement label.
	 * @param p				Location of cursor in screen coordinates.  This may be the same object
	 * 						as op.  Do not modify this object!
	 * @param op			Location of label in screen coordinates. This may be the same object
	 *						as p.  Do not modify this object!
	 * @param oscale		Scale at which the points were recorded.
	 * @param mscale		Current map scale.
	 * @return						The distance to display in the measure label.
	 */
	public String measureDistance(Point mp1, Point mp2, Rectangle mr, JLabel ml, Point p, Point op, int oscale, int mscale)
	{
		double l, r = 0;
		String s;       // string for measure distance label.
		
		if (mp2 == null || p == null)
			return null;
		
		if (mr == null)
			mr = new Rectangle();
		
		// No snapping while the map scale is being set.
		if (map.snapOn() && !settingScale)
		{
			Point2D sp1 = map.snapPoint(this.computeMapLocation(new Point2D.Double(p.x, p.y)));
			Point2D sp2 = this.computeScreenLocation(sp1);
			// mp2 is the caller's point and is updated in place to the (possibly snapped) cursor
			// position.
			mp2.x = (int) sp2.getX();
			mp2.y = (int) sp2.getY();
		}
		else
		{
			mp2.x = p.x;
			mp2.y = p.y;
		}
		// Pixel lengths are divided by the map scale to get unscaled lengths.
	
		Point tp = new Point(p);
		if (isMaster() && Toolkit.getDefaultToolkit().getScreenResolution() != Mapper.dpi)
		{
			Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
			SendMsg.dpi();
		}
		
		// The path is walked backwards from the cursor through each recorded point, and the
		// segment lengths are summed. mr ends as the union of all segment rectangles.
		if (measureList != null)
		{
			ListIterator<Point>		it = measureList.listIterator(measureList.size());
			while (it.hasPrevious())
			{
				Rectangle tmr = new Rectangle();	// temporary measure rectangle
				Point pp = it.previous();
				
				// Stored points are rescaled in place, so they stay valid for the new scale on
				// later calls.
				if (mscale != oscale)
					scalePoint(oscale, mscale, pp);

				if (tp.x < pp.x)
					tmr.setRect(tp.getX(), 0, pp.getX() - tp.getX(), 0);
				else
					tmr.setRect(pp.getX(), 0, tp.getX() - pp.getX(), 0);
				if (tp.y < pp.y)
					tmr.setRect(tmr.getX(), tp.getY(), tmr.getWidth(), pp.getY() - tp.getY());
				else
					tmr.setRect(tmr.getX(), pp.getY(), tmr.getWidth(), tp.getY() - pp.getY());

				// While the scale is being set, mr is reset to the current segment before the
				// union.
				if (settingScale)
				{
					mr.x = tmr.x;
					mr.y = tmr.y;
					mr.width = tmr.width;
					mr.height = tmr.height;
				}
	
				// Screen lengths are divided by the scale fraction. For example, 200 px at scale
				// 200 is 100 unscaled px.
				if (mscale != 100)
					l = (Math.sqrt(Math.pow(tmr.height, 2) + Math.pow(tmr.width, 2)) / (mscale * .01));
				else
					l = Math.sqrt(Math.pow(tmr.height, 2) + Math.pow(tmr.width, 2));
				r += ((l / (map.getScreenUnits() * getDPI())) * map.getMapUnits());
				
				Rectangle rr = mr.union(tmr);
				mr.setRect(rr.getX(), rr.getY(), rr.getWidth(), rr.getHeight());
				tp = pp;
			}
		}
		else
		{
			// Without a point list, the distance is a single straight segment from mp1 to the
			// cursor.
			if (mscale != oscale)
				scalePoint(oscale, mscale, mp1);
			if (p.x < mp1.x)
			{
				mr.width = mp1.x - p.x;
				mr.x = p.x;
			}
			else
			{
				mr.x = mp1.x;
				mr.width = p.x - mp1.x;
			}
			if (p.y < mp1.y)
			{
				mr.height = mp1.y - p.y;
				mr.y = p.y;
			}
			else
			{
				mr.y = mp1.y;
				mr.height = p.y - mp1.y;
			}

			if (mscale != 100)
				l = (Math.sqrt(Math.pow(mr.height, 2) + Math.pow(mr.width, 2)) / (mscale * .01));
			else
				l = Math.sqrt(Math.pow(mr.height, 2) + Math.pow(mr.width, 2));
			r = ((l / (map.getScreenUnits() * getDPI())) * map.getMapUnits());
		}

		s = distanceToString(r);
	
		if (ml != null)
		{
			if (Mapper.cone)
			{
				if (Mapper.config.useChatFontSize())
					measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: " + Mapper.config.getChatFontSize() + "px;\">" + s + " (size: "
						+ (Mapper.brushSize * 2.0) + this.squares(Mapper.brushSize * 2.0) + ")" + "</body></html>");
				else
					ml.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">" + s + " (size: "
							+ (Mapper.brushSize * 2.0) + this.squares(Mapper.brushSize * 2.0) + ")" + "</font></body></html>");
			}
			else
			{
				if (Mapper.config.useChatFontSize())
					measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: Arial; font-size: " + Mapper.config.getChatFontSize() + "px;\">" + s + "</body></html>");
				else
					ml.setText("<html><body topmargin=\"0\" marginheight=\"0\"><font FACE=\"Arial\">" + s + "</font></body></html>");
			}
			
			Rectangle vr = scrollPane.getViewport().getViewRect();
			Dimension md = ml.getSize();

			Point pp = new Point(op);
			pp.x += 16;
			pp.y += 16;
			
			if (pp.x + md.width > vr.x + vr.width)
				pp.x = vr.x + vr.width - md.width;
			else if (pp.x < 0)
				pp.x = 0;
	
			if (pp.y + md.height > vr.y + vr.height)
				pp.y = vr.y + vr.height - md.height;
			else if (pp.y < 0)
				pp.y = 0;
	
			// Size and shape the measurement label.
			ml.setBounds(pp.x, pp.y, ml.getPreferredSize().width, ml.getPreferredSize().height);
			ml.setLocation(pp);
			if (!ml.isVisible())
			{
				map.add(ml);
				ml.setVisible(true);
			}
		}
		return s;			
	}

	public double measureTotalDistance(BaseIcon bi, ArrayList<Point2D> list)
	{
		if (list == null || list.isEmpty())
			return 0;
		
		// Walks backwards from the icon's centre through the list in map coordinates. On a square
		// grid each leg costs its larger axis.
		ListIterator<Point2D>		it = list.listIterator(list.size());
		double c, r = 0;
		Point2D p = bi.getMapLocationCopy(); // Map coordinates!
		double xyi = (double) bi.getIconSize() / 2;  // Adjust for anchor to top left of drawing rather than centre.
		p.setLocation(p.getX() + xyi, p.getY() + xyi);
		Rectangle2D mr = new Rectangle2D.Double();	// measure rectangle
		
		while (it.hasPrevious())
		{
			Point2D pp = it.previous();
	
			if (p.getX() < pp.getX())
				mr.setRect(p.getX(), 0, pp.getX() - p.getX(), 0);
			else
				mr.setRect(pp.getX(), 0, p.getX() - pp.getX(), 0);
			if (p.getY() < pp.getY())
				mr.setRect(mr.getX(), p.getY(), mr.getWidth(), pp.getY() - p.getY());
			else
				mr.setRect(mr.getX(), pp.getY(), mr.getWidth(), p.getY() - pp.getY());
				
			if (Mapper.csp.useSquares())
				c = Math.max(mr.getHeight(), mr.getWidth());
			else
				c = Math.sqrt(Math.pow(mr.getHeight(), 2) + Math.pow(mr.getWidth(), 2));
			r += c;
			p = pp;
		}
		return r;			
	}

	public String distanceToString(double r)
	{
		String s;
		
		if (!Mapper.csp.useSquares())
		{
			// A distance of zero returns early with an explicit zero in the current unit system.
			if (r == 0)
			{
				if (Mapper.config.siUnits())
					return "0 m";
				else
					return "0'0\"";
			}

			int	mi = 0, ft = 0, in = 0;
			double km = 0;
			double m = 0;
			
			if (Mapper.config.siUnits())
			{
				// Kilometres are split out only above 1000. For example, 1500 gives "1 km, 500 m"
				// and exactly 1000 gives "1,000 m".
				if (r > 1000)
					km = Math.floor(r / 1000);
				else
					km = 0;
				
				m = r - (km * 1000);
				
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(2);
				if (km > 0)
				{
					s = nf.format(km) + " km, " + nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = nf.format(m) + " m";
					if (settingScale)
						scaleDistance = s;
				}
			}
			else
			{
				// Miles are split out only above 5280 ft, and the inches are then dropped from the
				// text.
				if (r > 5280)
					mi = (int) Math.floor(r / 5280);
				else
					mi = 0;
				ft = (int) Math.floor(r - (mi * 5280));
				
				double d_in = r - (mi * 5280) - ft;
				in = (int) Math.round(12 * d_in);
				if (in == 12)
				{
					in = 0;
					ft++;
				}
				
				if (mi > 0) {
					s = mi + " mi., " + ft + "'";
					if (settingScale)
						scaleDistance = s;
				}
				else
				{
					s = ft + "'" + (in < 10 ? "0" : "") + in+"\"";
					if (settingScale)
						scaleDistance = s;
				}
			}
			s += squares(r);
		}
		else
		{
			s = squares(r, false);
			if (settingScale)
				scaleDistance = s;
		}
		
		return s;
	}

	public String measureDistance(Point np, int mscale)
	{
		Point2D sp1, sp2;
		String s = null;
		// Keep an unsnapped copy for placing the label, because np itself is snapped in place
		// below.
		Point op = new Point(np);
    	
		if (map.snapOn() && !this.settingScale)
		{
			sp1 = map.snapPoint(this.computeMapLocation(new Point2D.Double(np.x, np.y)));
			sp2 = this.computeScreenLocation(sp1);
			np.x = (int) sp2.getX();
			np.y = (int) sp2.getY();
		}

		// When both a targeter and a target are set, their edge-to-edge distance takes priority
		// over the drawn measurement.
		if (firstTargeter != null && potentialTarget != null)
			s = this.measureDistance(firstTargeter, potentialTarget);
		else
			s = this.measureDistance(this.measurePoint1, this.measurePoint2, this.measureRect, this.measureLabel, np, op, this.oscale, mscale);
	
		// Remember the current scale so the next call rescales the stored points only by the
		// change since this call.
		this.oscale = mscale;
		return s;
	}
	
}
