/*
 * Holds one notes-tab definition and moves its notes between XML and a CharSheetData holder.
 * readData gathers each note element's title and text into two-element arrays and stores them in
 * the holder. writeData writes them back under a block named by the tag. The definition itself
 * travels by Java serialization: both stream methods keep one field order, and the tab icon's file
 * bytes follow the fields.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class Note implements Externalizable
{
	private static final long serialVersionUID=1342536L;
	String name=null;
	String tag=null;
	String tab_icon,tab_icon_n,tab_icon_h,tab_icon_s;
	boolean dm_only;
	boolean hidden;

	@Override
	protected void finalize() throws Throwable
	{
		name=null;
		tag=null;
		tab_icon=tab_icon_n=tab_icon_h=tab_icon_s=null;
	}

	public String getTag()
	{
		return(tag);
	}

	/**
	 * Each pushXMLBuffer is paired with a popXMLBuffer, with the validity check between them, so
	 * malformed input raises ParseException before the pop.
	 */
	public void readData(XMLReadUtil xml,CharSheetData csd) throws ParseException
	{
		xml.pushXMLBuffer();

		String token;
		ArrayList al=new ArrayList();
		while ((token=xml.nextToken())!=null)
		{
			if (token.equals("note"))
			{
				xml.pushXMLBuffer();

				String title=null;
				String note=null;
				while ((token=xml.nextToken())!=null)
				{
					if (token.equals("title"))
						title=xml.tokenValue();
					else if (token.equals("text"))
						note=xml.tokenValue();
					else
						xml.tokenSkip();
				}

				if (!xml.isValid()) throw new ParseException(xml.getErrorString());
				xml.popXMLBuffer();

				// A note with no title element is dropped even when it has text.
				if (title!=null) al.add(new Object[] {title,note});
			}
			else
				xml.tokenSkip();
		}

		if (!xml.isValid()) throw new ParseException(xml.getErrorString());
		xml.popXMLBuffer();

		csd.setData(al.toArray());
	}

	public void writeData(XMLUtil xml,CharSheetData csd) throws IOException
	{
		Object[] d=csd.getData();
		// Without data not even the enclosing tag block is written.
		if (d==null) return;

		xml.startBlock(tag);
		for (int j=0;j<d.length;j++)
		{
			Object[] o=(Object[])d[j];
			String title=(String)o[0];
			String text=(String)o[1];
			// For example, title "" with text "x" is still written, while title null with text ""
			// is not.
			if ((title==null)||(title.length()<=0))
				if ((text==null)||(text.length()<=0)) continue; // skip if both null or empty

			xml.startBlock("note");
			xml.addTag("title",CSParser.procData(title,false));
			xml.addTag("text",CSParser.procData(text,true));
			xml.finishBlock();
		}
		xml.finishBlock();
	}

	public boolean equals(Object o)
	{
		if (o instanceof Note)
		{
			Note n=(Note)o;
			// Equality rests on the tag alone, and a Note whose tag is null equals nothing, not
			// even itself.
			return((n.tag!=null) && (n.tag.equals(tag)));
		}

		return(false);
	}

	@Override
	public String toString()
	{
		return(tag);
	}

	public void readExternal(ObjectInput oi) throws IOException
	{
		try
		{
			name=(String)oi.readObject();
			tag=(String)oi.readObject();
			tab_icon=(String)oi.readObject();
			tab_icon_n=(String)oi.readObject();
			tab_icon_h=(String)oi.readObject();
			tab_icon_s=(String)oi.readObject();
			dm_only=oi.readBoolean();
			hidden=oi.readBoolean();

			// The file is read only when the icon name just read is non-null, matching the
			// writer's condition; the name is then replaced by the cache's result when it has one.
			if (tab_icon!=null)
			{
				FileUtil.receiveFile(oi,tab_icon);
				String s=ClientTop.getInstance().getFileFromCache(tab_icon);
				if (s!=null) tab_icon=s;
			}
		}
		catch (ClassNotFoundException ie)
		{
		}
	}

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeObject(name);
		oo.writeObject(tag);
		oo.writeObject(tab_icon);
		oo.writeObject(tab_icon_n);
		oo.writeObject(tab_icon_h);
		oo.writeObject(tab_icon_s);
		oo.writeBoolean(dm_only);
		oo.writeBoolean(hidden);

		if (tab_icon!=null)
		{
			FileUtil.sendFile(FileUtil.addContent(tab_icon),false,oo);
		}
	}
}
