/*
 * Holds one chat message: its text, colour, an optional label file, and a map_image flag. It can
 * be stored two ways, by Java externalization or as a chat-msg XML block, and both write only the
 * text, colour and label. The label is written through FileUtil.stripContent and read back through
 * the client's file cache or FileUtil.addContent, so map_image is not part of either form.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileUtil;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChatText implements Externalizable
{
	private static final long serialVersionUID = (long)33680721;
	
	public String txt;
	public String label;
	public Color c;
	public boolean map_image;
	
	protected void finalize()
	throws Throwable
	{
		txt = null;
		label = null;
		c = null;
	}
	
	/**
	 * Externalization needs this public no-argument constructor to build the object before
	 * readExternal fills it.
	 */
	public ChatText()
	{
	}
	
	/**
	 * The special argument is not stored, and map_image is set to false.
	 */
	public ChatText(boolean special,String txt, Color c, String label)
	{
		this(txt, c, label, false);
	}
	
	public ChatText(String txt, Color c, String label, boolean map_image)
	{
		this.txt = txt;
		this.c = c;
		this.label = label;
		this.map_image = map_image;
	}
	
	/**
	 * Read an instance of this object from a stream
	 * @param oi stream
	 * @throws IOException error
	 */
	public void readExternal(ObjectInput oi)
	throws IOException
	{
		try
		{
			// Reads in the same order writeExternal writes: text, colour, then label. A
			// ClassNotFoundException is swallowed, which leaves the fields read so far set.
			txt = (String)oi.readObject();
			c = (Color)oi.readObject();
			label = ClientTop.getInstance().getFileFromCache((String)oi.readObject());
		}
		catch(ClassNotFoundException nx)
		{
		}
	}
	
	/**
	 * Write an instance of this object to a stream
	 * @param oo stream
	 * @throws IOException error
	 */
	public void writeExternal(ObjectOutput oo)
	throws IOException
	{
		oo.writeObject(txt);
		oo.writeObject(c);
		oo.writeObject(FileUtil.stripContent(label));
	}
	
	public void readXML(XMLReadUtil xml)
	throws ParseException
	{
		xml.pushXMLBuffer();
		String token;
		// Unrecognised tags are skipped, so extra elements in the block are tolerated.
		while((token = xml.nextToken()) != null)
		{
			if(token.equals("text"))
               txt = xml.tokenValue();
            else if(token.equals("color"))
               c = XMLUtil.readColour(xml.tokenValue());
            else if(token.equals("label"))
               label = FileUtil.addContent(xml.tokenValue());
            else
               xml.tokenSkip();
		}
		
		if(!xml.isValid())
			throw new ParseException(xml.getErrorString());
		
		xml.popXMLBuffer();
	}
	
	/**
	 * Writes this object to an xml file
	 * @param xml tree
	 * @throws IOException i/o error
	 */
	public void writeXML(XMLUtil xml)
	throws IOException
	{
		xml.startBlock("chat-msg");
		xml.addTag("text",txt);
		xml.addTag("color",c);
		xml.addTag("label",FileUtil.stripContent(label));
		xml.finishBlock();
	}
}
