/*
 * Makes a java.awt.geom.Area that can be saved and restored, both through Java serialization and
 * through the program's XML utilities. Because Area itself is not Serializable, writeObject walks
 * the area's PathIterator and writes the winding rule, then each segment's type and coordinates.
 * readObject replays that stream into a GeneralPath and adds it to this area. writeXML and readXML
 * do the same walk and rebuild, using nested blocks instead of raw ints and floats. Each writer
 * and its reader must stay in step: every segment type carries the same number of coordinates in
 * the same order.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class MapArea extends java.awt.geom.Area implements Serializable
{
	private static final long serialVersionUID = -6688684682491437179L;

	/**
	 *  Constructs a new, empty Area.
	 */
	public MapArea() {
	    super();
	}
	
	/**
	 *  Constructs a new Area object from the specified Shape.
	 *
	 * @param  s  The <code>Shape</code> object that defines the
	 * <code>MapArea</code> object.
	 * @see Area#Area(Shape)
	 */
	public MapArea(Shape s) {
	    super(s);
	}

	/**
	 * Constructs a new <code>MapArea</code> object from the same
	 * coordinate set as the specified <code>MapArea</code> object.
	 *
	 * @param a The specified <code>MapArea</code> object
	 * @see Area#Area(Area)
	 */
	public MapArea(MapArea a) {
	    super(a);
	}
	
	/**
	 * Constructs a new <code>MapArea</code> object covering the
	 * specified rectangle.
	 * 
	 * @param r The rectangle that defines the <code>MapArea</code> object
	 * @see Area#Area(Shape)
	 */
	public MapArea(Rectangle r) {
	    super(r);
	}
	
	
	
	/**
	 * Area is not Serializable, so deserialization runs its no-argument constructor first. This
	 * area therefore starts empty and only gains the shape through the final add. The stream
	 * layout is the one writeObject produces.
	 */
	private void readObject(ObjectInputStream ois) throws IOException
	{
		int seg;
		GeneralPath gp = new GeneralPath();
		float [] pts = new float[6];
		
		// Any winding value other than WIND_EVEN_ODD falls back to the non-zero rule.
		if (ois.readInt() == PathIterator.WIND_EVEN_ODD)
		    gp.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		else
		    gp.setWindingRule(GeneralPath.WIND_NON_ZERO);
		
		// The -1 sentinel written by writeObject ends the loop; segment types run from 0 to 4, so
		// it cannot be mistaken for one.
		while ((seg = ois.readInt()) != -1) {
			Arrays.fill(pts, 0.0F);
			
			// Each case reads exactly as many floats as writeObject wrote for that type: two for a
			// move or line, four for a quad, six for a cubic and none for a close. For example, a
			// line to (5,3) arrives as the int 1 followed by 5.0 and 3.0.
			switch (seg) {
			case PathIterator.SEG_MOVETO:
				pts[0] = ois.readFloat();
				pts[1] = ois.readFloat();
				
				gp.moveTo(pts[0], pts[1]);
				break;
				
			case PathIterator.SEG_LINETO:
				pts[0] = ois.readFloat();
				pts[1] = ois.readFloat();
				
				gp.lineTo(pts[0], pts[1]);
				break;
				
			case PathIterator.SEG_QUADTO:
				pts[0] = ois.readFloat();
				pts[1] = ois.readFloat();
                pts[2] = ois.readFloat();
                pts[3] = ois.readFloat();
                gp.quadTo(pts[0], pts[1], pts[2], pts[3]);
				break;
				
			case PathIterator.SEG_CUBICTO:
				pts[0] = ois.readFloat();
				pts[1] = ois.readFloat();
                pts[2] = ois.readFloat();
                pts[3] = ois.readFloat();
                pts[4] = ois.readFloat();
                pts[5] = ois.readFloat();
                gp.curveTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
				break;
				
			case PathIterator.SEG_CLOSE:
				gp.closePath();
				break;
			}
		}
		
		// A union with the still-empty area makes this area the decoded shape.
		add(new Area(gp));
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		PathIterator pi = getPathIterator(null);
		float [] pts = new float[6];
		
		// The winding rule goes first because readObject reads it before any segment.
		oos.writeInt(pi.getWindingRule());
		
		while (!pi.isDone()) {
			Arrays.fill(pts, 0.0F);
			int seg = pi.currentSegment(pts);
			oos.writeInt(seg);
			
			// SEG_CLOSE matches no case, so only its type int is written, which is what readObject
			// expects.
			switch (seg) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				oos.writeFloat(pts[0]);
				oos.writeFloat(pts[1]);
				break;

			case PathIterator.SEG_QUADTO:
				oos.writeFloat(pts[0]);
				oos.writeFloat(pts[1]);
				oos.writeFloat(pts[2]);
				oos.writeFloat(pts[3]);
				break;
			
			case PathIterator.SEG_CUBICTO:
				oos.writeFloat(pts[0]);
				oos.writeFloat(pts[1]);
				oos.writeFloat(pts[2]);
				oos.writeFloat(pts[3]);
				oos.writeFloat(pts[4]);
				oos.writeFloat(pts[5]);
				break;
			}
			
			pi.next();
		}
		
		// end-of-path marker
		oos.writeInt(-1);
	}
	
	/**
	 * Reads the winding tag and each segment block from the current XML buffer, then adds the
	 * rebuilt path to this area. Tokens with other names are skipped. An invalid reader state
	 * after any loop raises ParseException before the matching pop.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException {
		xml.pushXMLBuffer();
		
		int idx;
		int seg;
		String test;
		GeneralPath gp = new GeneralPath();
		float [] pts = new float[6];
		
		while((test = xml.nextToken()) != null) {
			if (test.equals("winding")) {
			    if (xml.tokenValueAsInt() == PathIterator.WIND_EVEN_ODD)
				    gp.setWindingRule(GeneralPath.WIND_EVEN_ODD);
				else
				    gp.setWindingRule(GeneralPath.WIND_NON_ZERO);
			}
			
			else if (test.equals("segment")) {
				xml.pushXMLBuffer();
				// These are per-segment defaults: a block without a type tag is taken as type 0, a
				// move-to, and any coordinate not given stays 0.0.
				idx = seg = 0;
				Arrays.fill(pts, 0.0F);
				
				while((test = xml.nextToken()) != null) {
					if (test.equals("type"))
						seg = xml.tokenValueAsInt();
					
					else if (test.equals("points")) {
						xml.pushXMLBuffer();
						idx = 0;
						
						while((test = xml.nextToken()) != null) {
							// Point values fill pts in document order, so they must keep
							// writeXML's x1, y1, x2, y2 ordering.
							if (test.equals("point"))
								pts[idx++] = xml.tokenValueAsFloat();
							
							else
								xml.tokenSkip();
						}
						
						if (!xml.isValid())
							throw new ParseException(xml.getErrorString());
						
						xml.popXMLBuffer();
					}
					
					else
						xml.tokenSkip();
				}
				
				if (!xml.isValid())
					throw new ParseException(xml.getErrorString());
				
				xml.popXMLBuffer();
				
				// The segment is appended only after its whole block is read, so the type and
				// points tags may come in either order inside it.
				switch (seg) {
				case PathIterator.SEG_MOVETO:
					gp.moveTo(pts[0], pts[1]);
					break;
					
				case PathIterator.SEG_LINETO:
					gp.lineTo(pts[0], pts[1]);
					break;
					
				case PathIterator.SEG_QUADTO:
	                gp.quadTo(pts[0], pts[1], pts[2], pts[3]);
					break;
					
				case PathIterator.SEG_CUBICTO:
	                gp.curveTo(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
					break;
					
				case PathIterator.SEG_CLOSE:
					gp.closePath();
					break;
				}
			}
			
			else
				xml.tokenSkip();
		}
		
		if (!xml.isValid())
			throw new ParseException(xml.getErrorString());
		
		xml.popXMLBuffer();
		// The union adds the decoded path to any shape this area already holds rather than
		// replacing it.
		add(new Area(gp));
	}
	
	/**
	 * Writes this area as one block named client-hidden-area when client_area is true, otherwise
	 * hidden-area. The block holds a winding tag and one segment block per path segment, in the
	 * layout readXML expects.
	 */
	public void writeXML(boolean client_area, XMLUtil xml) throws IOException
	{
		if (client_area)
		    xml.startBlock("client-hidden-area");
		else
		    xml.startBlock("hidden-area");
		
		PathIterator pi = getPathIterator(null);
		float [] pts = new float[6];
		
		xml.addTag("winding", pi.getWindingRule());
		
		while (!pi.isDone()) {
			Arrays.fill(pts, 0.0F);
			int seg = pi.currentSegment(pts);
			
			xml.startBlock("segment");
			xml.addTag("type", seg);
			
			// A close segment matches no case and gets only its type tag, with no points block.
			switch (seg) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				xml.startBlock("points");
                xml.addTag("point", pts[0]);
                xml.addTag("point", pts[1]);
				xml.finishBlock();
				break;

			case PathIterator.SEG_QUADTO:
				xml.startBlock("points");
                xml.addTag("point", pts[0]);
                xml.addTag("point", pts[1]);
                xml.addTag("point", pts[2]);
                xml.addTag("point", pts[3]);
				xml.finishBlock();
				break;
			
			case PathIterator.SEG_CUBICTO:
				xml.startBlock("points");
                xml.addTag("point", pts[0]);
                xml.addTag("point", pts[1]);
                xml.addTag("point", pts[2]);
                xml.addTag("point", pts[3]);
                xml.addTag("point", pts[4]);
                xml.addTag("point", pts[5]);
				xml.finishBlock();
				break;
			}
			
			xml.finishBlock();
			pi.next();
		}
		
		xml.finishBlock();
	}
}
