/*
 * Describes one page of the sheet: its name, tab label, icons, tooltip, background image and
 * ordered list of sections, plus the dm_only and hidden flags. Serialization writes the scalar
 * fields, then the section list and the two flags. After those come the tab icon file and then the
 * background file, each only when its name is set.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.FileUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class Page implements Externalizable
{
	private static final long serialVersionUID=4490875L;

	@Override
	protected void finalize() throws Throwable
	{
		name=tab_name=tab_icon=tab_icon_n=tab_icon_h=tab_icon_s=tab_tooltip=background=null;
		if (sections!=null) sections.clear();
		sections=null;
	}

	String name;
	String tab_name;
	String tab_icon,tab_icon_n,tab_icon_h,tab_icon_s;
	String tab_tooltip;
	String background; // filename of background image

	ArrayList sections=new ArrayList();
	boolean dm_only;
	boolean hidden;

	/**
	 * Sections keep the order in which they are added, and that order is what gets serialized.
	 */
	public void addSection(Section s)
	{
		sections.add(s);
	}

	public String toString()
	{
		return("Page: "+name);
	}

	public void readExternal(ObjectInput ois) throws IOException
	{
		try
		{
			name=(String)ois.readObject();
			tab_name=(String)ois.readObject();
			tab_icon=(String)ois.readObject();
			tab_icon_n=(String)ois.readObject();
			tab_icon_h=(String)ois.readObject();
			tab_icon_s=(String)ois.readObject();
			tab_tooltip=(String)ois.readObject();
			background=(String)ois.readObject();
			sections=(ArrayList)ois.readObject();
			dm_only=ois.readBoolean();
			hidden=ois.readBoolean();

			// Files are read in the writer's order, icon before background. Each name read above
			// decides whether that file's bytes are present, and a cache hit replaces the stored
			// name.
			ClientTop ct=ClientTop.getInstance();

			if (tab_icon!=null)
			{
				FileUtil.receiveFile(ois,tab_icon);
				String s=ct.getFileFromCache(tab_icon);
				if (s!=null) tab_icon=s;
			}

			if (background!=null)
			{
				FileUtil.receiveFile(ois,background);
				String s=ct.getFileFromCache(background);
				if (s!=null) background=s;
			}
		}
		catch (ClassNotFoundException ie)
		{
		}
	}

	public void writeExternal(ObjectOutput oos) throws IOException
	{
		oos.writeObject(name);
		oos.writeObject(tab_name);
		oos.writeObject(tab_icon);
		oos.writeObject(tab_icon_n);
		oos.writeObject(tab_icon_h);
		oos.writeObject(tab_icon_s);
		oos.writeObject(tab_tooltip);
		oos.writeObject(background);
		oos.writeObject(sections);
		oos.writeBoolean(dm_only);
		oos.writeBoolean(hidden);

		if (tab_icon!=null)
		{
			FileUtil.sendFile(FileUtil.addContent(tab_icon),false,oos);
		}
		if (background!=null)
		{
			FileUtil.sendFile(FileUtil.addContent(background),false,oos);
		}
	}
}
