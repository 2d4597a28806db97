package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The base of all modifications an IconEffect can apply. Each modification
 * has a display name and a token that identifies it.
 */
public abstract class IconEffectBaseMod implements Externalizable
{
	private static final long serialVersionUID = 6873320909L;

	// The display name of this modification
	private String name = "Name";

	// The token identifying this modification
	private String token = "Token";

	protected void finalize() throws Throwable
	{
		name = null;
		token = null;
		super.finalize();
	}

	public IconEffectBaseMod()
	{
	}

	public IconEffectBaseMod(String name, String token)
	{
		this.name = name;
		this.token = token;
	}

	public IconEffectBaseMod(IconEffectBaseMod bm)
	{
		name = bm.name;
		token = bm.token;
	}

	// Modifications are equal when their tokens are equal
	public boolean equals(Object obj)
	{
		if (obj instanceof IconEffectBaseMod)
		{
			IconEffectBaseMod o = (IconEffectBaseMod) obj;
			return token.equals(o.token);
		}
		return false;
	}

	// Consistent with equals, which compares tokens only
	public int hashCode()
	{
		return token == null ? 0 : token.hashCode();
	}

	public void setName(String s)
	{
		name = s;
	}

	public String getName()
	{
		return name;
	}

	public void setToken(String s)
	{
		token = s;
	}

	public String getToken()
	{
		return token;
	}

	/**
	 * An empty string makes getModsString show the token alone.
	 */
	public String getModString(boolean for_tip)
	{
		return "";
	}

	/**
	 * Reads from the current buffer without pushing one. IconEffectBoolMod pushes and pops its
	 * own.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException
	{
		String tok;
		while ((tok = xml.nextToken()) != null)
		{
			if (tok.equals("name"))
			{
				name = xml.tokenValue();
			}
			else
			if (tok.equals("token"))
			{
				token = xml.tokenValue();
			}
			else
				xml.tokenSkip();
		}
		if (!xml.isValid())
			throw new ParseException(xml.getErrorString());
	}

	/**
	 * Writes only the name and token tags. Subclasses wrap them in their own block.
	 */
	public void writeXML(XMLUtil xml) throws IOException
	{
		xml.addTag("name", name);
		xml.addTag("token", token);
	}

	/**
	 * The read order must match writeExternal, name then token.
	 */
	public void readExternal(ObjectInput ois) throws IOException
	{
		try
		{
			name = (String) ois.readObject();
			token = (String) ois.readObject();
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	public void writeExternal(ObjectOutput oos) throws IOException
	{
		oos.writeObject(name);
		oos.writeObject(token);
	}
}
