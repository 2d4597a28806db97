package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MapLinkIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class MapDisplay implements Externalizable 
{
	private JScrollPane scrollPane;
	protected MapBackground map;
	private final HashMap<Long, BaseIcon> icons = new HashMap<Long, BaseIcon>();
	int scale;
	public boolean banding;

	private Point mapPoint = new Point();

	GeneralPath selPath;
	GeneralPath polyPath;

	public int scrollDirection = 0;
	int scrollAmtX, scrollAmtY;

	private int fileDPI;

	public float backMute = 1.0f;
	
	private ArrayList<ScriptObj> scriptList;

	public void clearScrollDirection()
	{
		scrollDirection = 0;
		scrollAmtY = 0;
		scrollAmtX = 0;
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * If the mouse is on a scroll area, sets the direction of scroll
	 * with 1,2,4,8 being north, south, east and west, respectively,
	 * and updates the cursor to match.
	 */
	private void setScrollDirection(MouseEvent e)
	{
		Rectangle vr = null;
		try { vr = scrollPane.getViewport().getViewRect(); }
		catch (NullPointerException ex) { return; }

		Cursor c = null;
		int old_sd = scrollDirection;
		scrollDirection = 0;
		scrollAmtY = 0;
		scrollAmtX = 0;

		if (e != null)
		{
			int mx = e.getX(); int my = e.getY();

			if (getMapWidth() > vr.width)
			{
				if (mx <= (vr.x + 20) && mx >= vr.x) 
				{ 
					scrollDirection += 8; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtX = (vr.x + 20) - mx;
				}
				else if (mx >= (vr.x + vr.width - 20) && mx <= (vr.x + vr.width)) 
				{ 
					scrollDirection += 4; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtX = mx - (vr.x + vr.width - 20);
				}
			}

			if (map.getMapHeight() > vr.height)
			{
				if (my <= (vr.y + 20) && my >= vr.y)  
				{ 
					scrollDirection += 1; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtY = (vr.y + 20) - my;
				}
				else if (my >= (vr.y + vr.height - 20) && my <= (vr.y + vr.height)) 
				{ 
					scrollDirection += 2; 
					if (SwingUtilities.isLeftMouseButton(e)) scrollAmtY = my - (vr.y + vr.height - 20);
				}
			}
		}

		switch (scrollDirection)
		{
		case 1: c = Mapper.getInstance().cursor_n; break;
		case 2: c = Mapper.getInstance().cursor_s; break;
		case 4: c = Mapper.getInstance().cursor_e; break;
		case 5: c = Mapper.getInstance().cursor_ne; break;
		case 6: c = Mapper.getInstance().cursor_se; break;
		case 8: c = Mapper.getInstance().cursor_w; break;
		case 9: c = Mapper.getInstance().cursor_nw; break;
		case 10: c = Mapper.getInstance().cursor_sw; break;
		case 0:
		{ if (old_sd != scrollDirection) 
		{
			if (Mapper.revealBrush || Mapper.gmPointer || Mapper.clientPointer)
				c = Mapper.getInstance().cursor_b;
			else
				c = Cursor.getDefaultCursor();
		} 
		break;
		}
		}

		if (c != null && old_sd != scrollDirection && selPath == null && polyPath == null && !banding 
				&& !Mapper.getInstance().isScrolling() && !isTargeting() && !Mapper.getInstance().measuring) 
			setCursor(c);
		else if (Mapper.revealBrush || Mapper.whiteboard)
			setCursor(Mapper.getInstance().cursor_b);
	}

	/**
	 * Scrolls the map in the direction told to by scrollDirection, and in scrollAmt
	 */
	private void scrollMap()
	{
		if (scrollDirection == 0) return;

		Rectangle r = scrollPane.getViewport().getViewRect();
		int mx = r.x; int my = r.y;

		switch (scrollDirection)
		{
		case 1: //north
			my -= scrollAmtY; break;
		case 2: //south
			my += scrollAmtY; break;
		case 4: //east
			mx += scrollAmtX; break;
		case 5: //north-east
			mx += scrollAmtX; my -= scrollAmtY; break;
		case 6: //south-east
			mx += scrollAmtX; my += scrollAmtY; break;
		case 8: //west
			mx -= scrollAmtX; break;
		case 9: //north-west
			mx -= scrollAmtX; my -= scrollAmtY; break;
		case 10: //south-west
			mx -= scrollAmtX; my += scrollAmtY; break;
		}

		int xs, ys;
		try
		{
			xs = getMapWidth() - r.width - r.x;
			ys = getMapHeight() - r.height - r.y;
		}
		catch (NullPointerException ex) { return; }

		if (mx < 0) mx = 0;
		else if (xs < 0) mx = 0;
		else if (mx - r.x > xs) mx = r.x + xs;
		if (my < 0) my = 0;
		else if (ys < 0) my = 0;
		else if (my - r.y > ys) my = r.y + ys;

		setViewPosition(new Point(mx, my));
	}

	public void addScrollChangeListener(ChangeListener c)
	{
		try { scrollPane.getViewport().addChangeListener(c); }
		catch (Exception e) { }
	}

	public void removeScrollChangeListener(ChangeListener c)
	{
		try { scrollPane.getViewport().removeChangeListener(c); }
		catch (Exception e) { }
	}

	public int getMaxHorizontalScroll()
	{
		try { return scrollPane.getHorizontalScrollBar().getMaximum(); }
		catch (Exception e) { return 0; }
	}

	public int getMaxVerticalScroll()
	{
		try { return scrollPane.getVerticalScrollBar().getMaximum(); }
		catch (Exception e) { return 0; }
	}

	public JComponent getScrollComponent()
	{ return scrollPane; }

	public Rectangle getViewRect()
	{
		try { return scrollPane.getViewport().getViewRect(); }
		catch (Exception e) { return new Rectangle(); }
	}

	public Point getViewPosition()
	{
		try { return scrollPane.getViewport().getViewPosition(); }
		catch (Exception e) { return new Point(); }
	}

	public void setViewPosition(Point p)
	{
		try { scrollPane.getViewport().setViewPosition(p); }
		catch (Exception e) {  }
	}


	/**
	 * maps can "link" to other maps - if all map ID's have just been updated, relink these
	 */
	public void repairMapLinks()
	{
		for (BaseIcon bi : getIcons())
		{
			// 240 is the map link icon type
			if (bi.getType() == 240)
			{
				BaseIcon tbi = TopLevel.getInstance().findIconInTree(((MapLinkIcon)bi).getLinkID());
				if (tbi != null) ((MapLinkIcon)bi).setLink((MapIcon)tbi);
			}
		}
	}


	public void addIcon(BaseIcon bi)
	{
		if (bi != null) icons.put(bi.getId(), bi);
	}

	public void readExternal(ObjectInput oi) throws IOException
	{
		Mapper.getInstance().setStatusText("Receiving:  Map");
		try { map = (MapBackground)oi.readObject(); }
		catch (ClassNotFoundException ex) { }
		if (map != null)
		{
			map.setDisplay(this);
			map.setBounds(0,0,getMapWidth(),getMapHeight());
			setPreferredSize(new Dimension(getMapWidth(),getMapHeight()));
			add(map.getComp());
		}

		Mapper.dpi = oi.readInt();

		Mapper.config.setSIUnits(oi.readBoolean());

		int num_icons = oi.readInt();
		Mapper.getInstance().setStatusRange(0, num_icons);

		//put these into the display
		Object[] o = null;
		try { o = (Object[]) oi.readObject(); }
		catch (ClassNotFoundException ex) { }
		if (o != null)
		{
			for (int i = 0; i < o.length; i++)
			{
				BaseIcon bi = (BaseIcon)o[i];
				bi.setParentMap(this);
				bi.setLocation(bi.getScreenLocation());
				bi.setBounds();
				bi.setTipText();
				if (!bi.isHidden()) map.add(bi.getComp(),0);
				icons.put(bi.getId(), bi);
			}
		}

		//set the targets on these icons
		Long l;
		while (true)
		{
			try { l = (Long)oi.readObject(); }
			catch (ClassNotFoundException ex) { break; }
			if (l < 0) break;
			BaseIcon bi = findIcon(l.longValue());
			if (bi == null) continue;
			try { o = (Object[]) oi.readObject(); }
			catch (ClassNotFoundException ex) { break; }
			for (int i = 0; i < o.length; i++)
			{
				l = (Long)o[i];
				if (l > 0) 
				{	
					BaseIcon obi = findIcon(l.longValue());
					if (obi != null) bi.addTargetQuiet(obi);
				}
			}
		}

		scale = oi.readInt();
		try { mapPoint = (Point)oi.readObject(); }
		catch (ClassNotFoundException ex) { }
	}

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		//write all of the object trees out
		oo.writeObject(map);

		if (Mapper.dpi == 0) Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
		oo.writeInt(Mapper.dpi);

		oo.writeBoolean(Mapper.config.siUnits());

		Component[] c = map.getComponents();
		ArrayList<Object> al = new ArrayList<Object>();
		for (int i = c.length - 1; i >= 0; i--)
		{
			if (c[i] instanceof IComponent)
			{
				Object obj = ((IComponent)c[i]).getObject();
				if (obj instanceof BaseIcon)
				{
					//encounter and map link icons are left out here
					if (!(obj instanceof EncounterIcon) && !(obj instanceof MapLinkIcon)) al.add(obj);
				}
			}
		}

		oo.writeInt(al.size()); //num icons
		oo.writeObject(al.toArray()); //icons

		//now write out the targets of each icon
		for (BaseIcon bi : getIcons())
		{
			BaseIcon[] targets = bi.getTargets();
			if (targets == null || targets.length <= 0) continue;

			oo.writeObject(bi.getId()); //the originating icon 
			Object[] o = new Object[targets.length];
			int i = 0;
			for (BaseIcon obi : targets)
				o[i++] = new Long(obi.getId());
			oo.writeObject(o); //the targeted ones
		}
		oo.writeObject(new Long(-1)); //signals that we are finished

		oo.writeInt(scale);
		oo.writeObject(mapPoint);
	}


	/**
	 * The map supports XML files w/ the following top-level tags:
	 * <br>
	 * &lt;dpi&gt;
	 * <br>
	 * &lt;map-back&gt;
	 * <br>
	 * &lt;scale&gt;
	 * <br>
	 * &lt;map-point-x&gt;
	 * <br>
	 * &lt;map-point-y&gt; 
	 */
	public void readXML(XMLReadUtil xml) throws ParseException, Exception
	{
		xml.pushXMLBuffer();

		BaseIcon bi = null;
		String token;
		while ((token = xml.nextToken()) != null)
		{
			// read a sub-object
			if (token.equals("map-back")) 
			{
				map = new MapBackground();
				map.readXML(xml);
				map.setDisplay(this);
				map.setBounds(0,0,getMapWidth(),getMapHeight());
				setPreferredSize(new Dimension(getMapWidth(),getMapHeight()));
				add(map.getComp());
			}
			// read dpi info; adjust if needed
			else if (token.equals("dpi")) 
			{
				fileDPI = xml.tokenValueAsInt();
				Mapper.dpi = Toolkit.getDefaultToolkit().getScreenResolution();
				// fix the icon locations and scale size
				if (Mapper.dpi != fileDPI) 
				{
					double oldMU = map.getMapUnits();
					double newMU = oldMU * ((double) Mapper.dpi / fileDPI);
					map.setMapUnits(map.getScreenUnits(),newMU);
					resetIconLocations(oldMU, newMU);
				}
			}
			// equip an icon based on type
			else if (token.equals("character")) bi = new CharacterIcon();
			else if (token.equals("doc")) bi = new DocIcon();
			else if (token.equals("image")) bi = new ImgIcon();
			else if (token.equals("movie")) bi = new MovieIcon();
			else if (token.equals("sound")) bi = new SoundIcon();
			else if (token.equals("encounter")) bi = new EncounterIcon();
			else if (token.equals("item")) bi = new ItemIcon();
			else if (token.equals("maplink")) bi = new MapLinkIcon();
			else if (token.equals("note")) bi = new NoteIcon();
			else if (token.equals("url")) bi = new UrlIcon();
			// read various display/save size params
			else if (token.equals("scale")) scale = xml.tokenValueAsInt();
			else if (token.equals("map-point-x")) mapPoint.x = xml.tokenValueAsInt();
			else if (token.equals("map-point-y")) mapPoint.y = xml.tokenValueAsInt();
			//read scripts
			else if (token.equals("scripts"))
			{
				xml.pushXMLBuffer();

				if (scriptList == null) scriptList = new ArrayList<ScriptObj>();
				while ((token = xml.nextToken()) != null)
				{
					if (token.equals("script")) 
					{
						ScriptObj so = new ScriptObj();
						so.readXML(xml);
						scriptList.add(so);
					}
					else xml.tokenSkip();
				}

				// check for error
				if (!xml.isValid()) 
					throw new ParseException(xml.getErrorString());

				// done reading sub-script objects; throw away our buffer
				xml.popXMLBuffer();
			}
			else if (token.equals("mute")) backMute = xml.tokenValueAsFloat();
			else xml.tokenSkip(); // unknown tag

			// error check
			if (!xml.isValid()) 
				throw new ParseException(xml.getErrorString());

			// if we had no error and are holding a base icon, read it from a text buffer
			if (bi != null) 
			{
				bi.readXML(xml);
				icons.put(bi.getId(), bi);
				TopLevel.getInstance().addIconToTable(bi);
				bi.setParentMap(this);
				bi.setLocation(bi.getScreenLocation());
				bi.setBounds();
				// put in low index so it shows on top or behind
				if (bi.isVisible() && !bi.isHidden()) map.add(bi.getComp(),0);
				else if (!bi.isHidden()) map.add(bi.getComp(),-1);
				bi = null;
			}
		}
		// check for error
		if (!xml.isValid()) 
			throw new ParseException(xml.getErrorString());

		// done reading map display object; throw away our buffer
		xml.popXMLBuffer();
	}

	public void writeXML(XMLUtil xml) throws IOException
	{
		xml.startBlock("map-display");

		xml.addTag("dpi",Toolkit.getDefaultToolkit().getScreenResolution());
		xml.addTag("scale",scale);
		if (mapPoint != null) 
		{
			xml.addTag("map-point-x",mapPoint.x);
			xml.addTag("map-point-y",mapPoint.y);
		}
		xml.addTag("mute",backMute);
		if (map != null) map.writeXML(xml);
		//write out the icons that are neither phantoms nor shown in the tree
		for (BaseIcon bi : getIcons())
		{
			if (!bi.isPhantom() && !bi.showInTree()) bi.writeXML(xml);
		}
		// write scripts blocks (if needed)
		if (scriptList != null && scriptList.size() > 0)
		{
			xml.startBlock("scripts");
			for (ScriptObj so : scriptList) so.writeXML(xml);
			xml.finishBlock();
		}

		xml.finishBlock();
	}
}
